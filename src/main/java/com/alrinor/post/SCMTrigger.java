/*
 * Parses an HTML string with Jsoup on a background thread and appends each video element's src to
 * the shared video list, with its poster URL appended to the parallel string list at the same
 * index. A src is skipped when it doesn't end in ".mp4" in any letter case, or when a stored URL
 * already contains it. Both lists belong to the caller and are changed off the UI thread.
 */
package com.alrinor.post;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SCMTrigger extends AsyncTask<String, Void, String> {

    private ProgressDialog progressDialog;
    private boolean isRun = true;
    private ArrayList<String> list;
    private ArrayList<VideoUrlFSCMData> listVideo;

    public SCMTrigger(ArrayList<String> list, ArrayList<VideoUrlFSCMData> listVideo) {
        this.list = list;
        this.listVideo = listVideo;
    }

    @Override
    protected String doInBackground(String... params) {
        Document doc = Jsoup.parse(params[0]);
        Elements videos = doc.select("video");
        for (Element link : videos) {
            String src = link.attr("src");
            boolean isFound = false;
            for (VideoUrlFSCMData videoUrlFSCMData : listVideo) {
                // Substring test: src "a.mp4" counts as found when "cdn/a.mp4" is already stored.
                if (videoUrlFSCMData.getUrl().contains(src)) {
                    isFound = true;
                    break;
                }
            }
            if (!isFound && src.toLowerCase().endsWith(".mp4")) {
                VideoUrlFSCMData videoUrlFSCMDataN = new VideoUrlFSCMData();
                videoUrlFSCMDataN.setUrl(src);
                listVideo.add(videoUrlFSCMDataN);
                String poster = link.attr("poster");
                // Added even when the element has no poster, since Jsoup then returns an empty
                // string, which keeps both lists the same length.
                list.add(poster);

            }
        }
        return "some message";
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(String result) {
        // Cleared once parsing ends; isRun() reports it.
        isRun = false;
    }

    public boolean isRun() {
        return isRun;
    }

}
