/*
 * Loads the page whose address arrives in the intent extra "url" into a WebView and scans its HTML
 * for videos. Each time the page loads a resource and no scan is pending, it injects JavaScript
 * that hands the whole document HTML back through the "HTMLOUT" bridge to processHTML. processHTML
 * starts an FTrigger that adds new .mp4 sources and their posters to this activity's two lists.
 * The isRun flag is set before the injection and cleared when that FTrigger finishes, so one scan
 * must complete before the next can start. Each creation also counts activity openings and may
 * request an interstitial.
 */
package com.torvevik.cm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

public class DownFActivity extends AppCompatActivity {

    /**
     * True from the moment the HTML is requested until the FTrigger's onPostExecute runs; while
     * true, further resource loads start no new scan.
     */
    private boolean isRun = false;
    /**
     * Poster URLs, appended in step with videolist by FTrigger; both lists live as long as the
     * activity, so later scans skip videos already found.
     */
    private ArrayList<String> list = new ArrayList<String>();
    private ArrayList<VideoUrlFData> videolist = new ArrayList<VideoUrlFData>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_down_f);
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        String url = getIntent().getExtras().getString("url");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                // onLoadResource fires for every subresource of the page, so without this flag
                // each image or script load would start another parse.
                if (!isRun)
                    getHtmlContent(view);
                super.onLoadResource(view, url);
            }
        });
        webView.loadUrl(url);

        addClickCountInterstitial();
    }

    private void getHtmlContent(WebView v) {
        isRun = true;
        v.getSettings().setJavaScriptEnabled(true);
        // A javascript: URL runs in the page context and calls the bridge object registered under
        // the name "HTMLOUT" in onCreate.
        v.loadUrl("javascript:HTMLOUT.processHTML(document.documentElement.outerHTML);");
    }

    class MyJavaScriptInterface {
        @JavascriptInterface
        public void processHTML(final String html) {
            FTrigger trigger = new FTrigger(list, videolist) {
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    isRun = false;
                }
            };
            trigger.execute(html);
        }
    }

    private boolean addClickCountInterstitial() {
        boolean result = false;
        // Opening counter: the ad is requested when the stored count is 0, 3, 6 and so on, so on
        // the first opening and every third after it.
        SharedPreferences settings = getSharedPreferences("videodownload", Context.MODE_PRIVATE);
        int count = settings.getInt("dopened", 0);
        if (count % 3 == 0)
            AdFmob.createLoadInterstitial(this, null);

        count++;
        // Wraps the counter back to 0 before it can overflow int.
        if (count >= Integer.MAX_VALUE - 100)
            count = 0;
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("dopened", count);
        editor.commit();
        return result;
    }
}
