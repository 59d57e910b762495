/*
 * Callback for a tap or long press on an item, identified by its path.
 */
package com.alrinor.post;

public interface IImgSCMClick {
    void OnClick(String path);

    void OnLongClick(String path);
}
