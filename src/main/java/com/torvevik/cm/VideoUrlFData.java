package com.torvevik.cm;

/**
 * One caught video: its address and the row that shows it.
 */
public class VideoUrlFData {
    private String url;
    private int position;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
