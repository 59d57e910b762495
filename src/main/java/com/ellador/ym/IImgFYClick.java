/*
 * Callbacks that receive a row's file URI on tap or long press.
 */
package com.ellador.ym;

public interface IImgFYClick {
    void OnClick(String file_url);
    void OnLongClick(String file_url);
}
