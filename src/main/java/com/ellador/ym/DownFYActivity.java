/*
 * Loads the address passed in the intent's "url" extra into a WebView and, as resources load,
 * pulls the page's HTML back through a JavaScript bridge named HTMLOUT so it can be scanned for
 * videos. onLoadResource calls getHtmlContent only while isRun is false. getHtmlContent sets the
 * flag, and the FYTrigger started from processHTML clears it when it finishes, so only one scan
 * runs at a time. Each scan appends into the list and videolist fields owned by this activity.
 * Each creation also advances a stored open counter that decides when an interstitial is loaded.
 */
package com.ellador.ym;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

public class DownFYActivity extends AppCompatActivity {
    private boolean isRun;
    private ArrayList<String> list = new ArrayList<String>();
    private ArrayList<VideoUrlFYData> videolist = new ArrayList<VideoUrlFYData>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_down_fy);
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);


        String url = this.getIntent().getExtras().getString("url");

        // Replaces the plain client set just above, so once the previous scan has finished the
        // page is rescanned after each resource load.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onLoadResource(WebView view, String url) {
                if (!isRun) {
                    getHtmlContent(view);
                }

                super.onLoadResource(view, url);
            }


        });

        webView.loadUrl(url);


        addClickCountInterstitial();

    }

    private void getHtmlContent(WebView view) {
        isRun=true;
        view.getSettings().setJavaScriptEnabled(true);

        // hand the page's HTML over to the JavaScript interface
        view.loadUrl("javascript:HTMLOUT.processHTML(document.documentElement.outerHTML);");
    }

    class MyJavaScriptInterface {
        @JavascriptInterface
        public void processHTML(String html) {
            FYTrigger fyTrigger = new FYTrigger(list,videolist) {
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    // Clearing the activity's flag here lets the next resource load start a new
                    // scan.
                    isRun = false;
                }
            };
            fyTrigger.execute(html);
        }
    }


    /**
     * Loads an interstitial when the count stored under "dopened" is a multiple of 3, so on the
     * 1st, 4th and 7th open; the count is reset to 0 before it nears Integer.MAX_VALUE.
     */
    private boolean addClickCountInterstitial() {
        boolean showInterstitial=false;
        SharedPreferences settings = getSharedPreferences("videodownload", Context.MODE_PRIVATE);

        int opened = settings.getInt("dopened", 0);

        if (opened % 3 == 0) {
            AdFYmob.createLoadInterstitial(this,null);
        }

        opened++;
        if (opened >= Integer.MAX_VALUE - 100)
            opened = 0;

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("dopened", opened);

        editor.commit();
        return showInterstitial;
    }
}
