/*
 * Runs as an AsyncTask that parses an HTML string with jsoup and appends newly found .mp4 videos
 * to two lists owned by the caller. For each video element whose src is not already contained in a
 * listed URL and ends in .mp4, it adds a VideoUrlFData with that src and the element's poster
 * attribute, keeping the two lists in the same order. The lists are changed on the background
 * thread. isRun stays true until onPostExecute.
 */
package com.torvevik.cm;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FTrigger extends AsyncTask<String, Void, String> {
    private ProgressDialog progressDialog;
    private boolean isRun = true;
    private ArrayList<String> list;
    private ArrayList<VideoUrlFData> listVideo;

    public FTrigger(ArrayList<String> list, ArrayList<VideoUrlFData> listVideo) {
        this.list = list;
        this.listVideo = listVideo;
    }


    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(final String... params) {
        // params[0] must be the full HTML text to scan.
        Document doc = Jsoup.parse(params[0]);
        Elements links = doc.select("video");
        for (Element link : links) {
            String src = link.attr("src");

            boolean isFound = false;
            for (VideoUrlFData videoInList : listVideo) {
                // The match uses contains, so a src that is a substring of a stored URL counts as
                // found; a src of "" (jsoup's value for a missing attribute) matches any stored
                // URL.
                if (videoInList.getUrl().contains(src)) {
                    isFound = true;
                    break;
                }
            }
            if (!isFound) {

                // Case-insensitive suffix test: "clip.MP4" is accepted, while "clip.mp4?x=1" is
                // not.
                if (src.toLowerCase().endsWith(".mp4")) {
                    VideoUrlFData videoUrlFDataN = new VideoUrlFData();
                    videoUrlFDataN.setUrl(src);
                    listVideo.add(videoUrlFDataN);
                    String poster = link.attr("poster");
                    // Added even when empty, as jsoup returns "" for a missing poster, so list and
                    // listVideo keep the same indices.
                    list.add(poster);

                }
            }

        }

        // onPostExecute here ignores this value.
        return "some message";
    }


    @Override
    protected void onPostExecute(final String result) {
        isRun = false;
    }

    /**
     * Reports whether onPostExecute has run yet.
     */
    public boolean isRun() {
        return isRun;
    }
}
