/*
 * Loads the page named by the launching intent's "url" extra into a WebView, and as the page loads
 * resources, injects script that passes the whole page HTML to a Java bridge. The bridge runs an
 * SCMTrigger over that HTML, which appends newly found .mp4 sources and their poster URLs to this
 * activity's two lists. The isRun flag allows one extraction at a time: it is set before the
 * injection and cleared when parsing ends, so later resource loads start a fresh scan. Each
 * creation also advances a saved open counter that decides when an interstitial is shown.
 */
package com.alrinor.post;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

public class DownSCMActivity extends AppCompatActivity {
    /**
     * True from the moment extraction is requested until the parse task finishes; onLoadResource
     * checks it.
     */
    private boolean isRun;
    /**
     * Both lists are handed to every SCMTrigger this activity starts, so results build up across
     * scans; list holds poster URLs at the same index as their entries in videolist.
     */
    private ArrayList<String> list = new ArrayList<>();
    private ArrayList<VideoUrlFSCMData> videolist = new ArrayList<>();

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_down_scm);
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // Requires the launching intent to carry a "url" string extra.
        String url = getIntent().getExtras().getString("url");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                // This callback fires for each resource the page loads, so without the flag every
                // image or script would inject another scan.
                if (!isRun) {
                    getHtmlContent(view);
                }
                super.onLoadResource(view, url);
            }
        });
        webView.loadUrl(url);
        addClickCountInterstitial();
    }

    // Hands the page's HTML to the HTMLOUT interface for parsing
    @SuppressLint("SetJavaScriptEnabled")
    private void getHtmlContent(WebView view) {
        // Set before injecting so resource loads that arrive before the bridge replies don't queue
        // duplicate scans.
        isRun = true;
        view.getSettings().setJavaScriptEnabled(true);
        // Runs inside the page and calls processHTML on the object registered as HTMLOUT with
        // document.documentElement.outerHTML.
        view.loadUrl("javascript:HTMLOUT.processHTML(document.documentElement.outerHTML);");
    }

    class MyJavaScriptInterface {
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void processHTML(String html) {
            SCMTrigger trigger = new SCMTrigger(list, videolist) {
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    // Re-arms extraction so the next resource load scans again and catches videos
                    // the page added after this scan.
                    isRun = false;
                }
            };
            trigger.execute(html);
        }
    }

    // Shows an interstitial on every third opening
    private boolean addClickCountInterstitial() {
        boolean res = false;
        SharedPreferences settings = getSharedPreferences("videodownload", Context.MODE_PRIVATE);
        int count = settings.getInt("dopened", 0);
        // With the stored count starting at 0, openings counted 0, 3, 6 and so on show the ad,
        // which makes the first opening one of them.
        if (count % 3 == 0) {
            AdSCMmob.createLoadInterstitial(this, null);
        }
        count = count + 1;
        // Resets long before count + 1 could overflow the int.
        if (count >= Integer.MAX_VALUE - 100) {
            count = 0;
        }
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("dopened", count);
        editor.commit();
        return res;
    }
}
