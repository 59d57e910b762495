/*
 * Callbacks for a tap and a long press on a media item, each receiving that item's URL.
 */
package com.torvevik.cm;

public interface IImgFClick {
    public void OnClick(String url);
    public void OnLongClick(String url);
}
