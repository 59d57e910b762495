package com.alrinor.post;

/**
 * What is known of one caught video's address: its content length in bytes, poster and title.
 */
public class UrlExtFYDataSCM {
    private int fileLength;
    private String posterUrl;
    private String title;

    public int getFileLength() {
        return fileLength;
    }

    public void setFileLength(int fileLength) {
        this.fileLength = fileLength;
    }

    public String getPosterUrl() {
        return posterUrl;
    }

    public void setPosterUrl(String posterUrl) {
        this.posterUrl = posterUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
