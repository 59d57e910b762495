/*
 * Parses an HTML string with Jsoup on a background thread and collects the sources of video
 * elements whose src ends in ".mp4", compared case-insensitively, into the caller's lists. Each
 * accepted source adds one VideoUrlFYData to listVideo and its poster attribute to list in the
 * same step, so both lists grow together and keep the same order.
 */
package com.ellador.ym;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FYTrigger extends AsyncTask<String, Void, String> {
    private boolean isRun=true;
    private ArrayList<String> list;
    private ArrayList<VideoUrlFYData> listVideo;
    private ProgressDialog progressDialog;
    public FYTrigger(ArrayList<String> list,ArrayList<VideoUrlFYData> listVideo){
        this.list=list;
        this.listVideo=listVideo;

    }


    @Override
    protected String doInBackground(String... strings) {
        Document doc = Jsoup.parse(strings[0]);
        Elements links = doc.select("video");
        for (Element link : links) {
            String src = link.attr("src");

            // A source is skipped when any stored URL already contains it, so rescanning the same
            // page adds nothing new.
            boolean isFound=false;
            for (VideoUrlFYData videoUrlFYData:
                    listVideo) {
                if(videoUrlFYData.getUrl().contains(src)){
                    isFound=true;
                    break;
                }
            }

            if(isFound)
                continue;

            if(src.toLowerCase().endsWith(".mp4")) {
                VideoUrlFYData videoUrlFYDataN = new VideoUrlFYData();
                videoUrlFYDataN.setUrl(src);
                listVideo.add(videoUrlFYDataN);

                String poster = link.attr("poster");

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


        // isRun starts true and turns false only here, so isRun() reports whether the task has
        // finished.
        isRun=false;
    }

    public boolean isRun(){
        return  isRun;
    }
}
