/*
 * Runs one blocking HTTP GET on an AsyncTask thread and hands the body back only as the task's
 * result, since onPostExecute does nothing with it.
 */
package com.ellador.ym;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches urlPath with a plain GET and returns the response body as text, or an empty text when
 * the fetch fails. The execute() arguments are not read.
 */
public class JsonTriggFY extends AsyncTask<String, Void, String> {
    public static String s1 = "daily";
    public static String s2 = "ins";
    public static String s3 = "motion";
    public static String s4 = "book";
    public static String s5 = "tagram";
    public static String s6 = "face";
    public static String s7 = "goog";
    public static String s8 = "tube";
    public static String s9 = "you";
    public static String s10 = "eo";
    public static String s11 = "vim";

    private String urlPath;

    public JsonTriggFY(String urlPath) {
        this.urlPath = urlPath;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... strings) {

        StringBuilder result = new StringBuilder();
        HttpURLConnection urlConnection = null;
        try {
            // A malformed urlPath, a network error or an HTTP error status, which makes
            // getInputStream throw, all land in the catch below.
            URL url = new URL(urlPath);
            urlConnection = (HttpURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            // Bytes are decoded with the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            // readLine drops the line break, so it is added back.
            while ((line = reader.readLine()) != null) {
                // A body a\r\nb comes back as a\nb\n: every line, the last one included, ends in a
                // single \n.
                result.append(line).append("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Clears any lines read before the failure, so a failed fetch never returns a partial
            // body.
            result.setLength(0);
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return result.toString();
    }


    @Override
    protected void onPostExecute(String result) {

    }

    }
