/*
 * Runs an in-app browser that watches the resources a page loads and collects direct video links
 * into a shared list, then lets the user download them to a local folder. WebViewClient callbacks
 * spot links by file suffix or host, resolve playlists or JSON metadata through JsonTriggF tasks,
 * and record each hit in videolist. The same callbacks fill the static fileSizeMap with size,
 * poster and title per url, using background threads. The most recent hit is kept in downloadUrl,
 * and the floating button's icon shows whether one exists. Picking an entry in the caught-videos
 * list starts DownloadFileAsync, which writes the file under an IFDDownloader folder and posts a
 * notification.
 */
package com.torvevik.cm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Three panels (browser, caught videos, downloaded files) share one screen; only one is made
 * visible at a time by the button handlers and showWebView.
 */
public class WebFActivity extends AppCompatActivity {
    private WebView webView;
    /**
     * True while an HTML scan started by getHtmlContent is in flight; the FTrigger callback in
     * MyJavaScriptInterface resets it, so at most one scan runs at a time.
     */
    private boolean isRun;
    /**
     * Ids whose metadata request is pending in getDailyJson; an id is removed when its request
     * completes, so the same page is not fetched twice at once.
     */
    private ArrayList<String> listDailyControl = new ArrayList<String>();
    private ArrayList<String> list = new ArrayList<String>();
    /**
     * Every caught video url in order of discovery; the caught-videos adapter is built over this
     * same list, so additions appear after notifyDataSetChanged.
     */
    private ArrayList<VideoUrlFData> videolist = new ArrayList<VideoUrlFData>();
    private EditText txtSearch;
    private LinearLayout lyWebView, lyDownloaded, lyVideos;
    FVideoAdapter adapter;
    private ProgressDialog barProgressDialog;
    /**
     * Target path of the current download, set in doInBackground and read afterwards by
     * onPostExecute for the notification.
     */
    private String currentimagepath;
    private ArrayList<String> listImagespath;
    private String pathfolder;
    /**
     * Latest caught video url, or null when none; each place that sets it also switches the button
     * icon to yesdown, and each reset sets nodown.
     */
    private String downloadUrl;
    private ImageButton fab;
    /**
     * Default user agent, cached on first use so applyUserAgent can restore it after switching to
     * the fixed one.
     */
    private String userAgent;
    /**
     * Extra data per video url (length, poster, title), static and shared across threads; every
     * write in this class is inside synchronized(fileSizeMap).
     */
    public static HashMap<String, UrlExtFData> fileSizeMap = new HashMap<>();

    /**
     * Wires up the views and callbacks first and loads the start url last, because the
     * WebViewClient callbacks already use txtSearch, fab and the layouts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_f);
        // Start address passed by the launching activity under the "URL" extra.
        String url = getIntent().getStringExtra("URL");

        fab = (ImageButton) findViewById(R.id.fab);
        fab.setImageResource(R.mipmap.nodown);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // With nothing caught the button does nothing; otherwise it opens the
                    // caught-videos panel and highlights the current link.
                    if (downloadUrl != null) {
                        lyWebView.setVisibility(View.GONE);
                        lyDownloaded.setVisibility(View.VISIBLE);
                        lyVideos.setVisibility(View.GONE);
                        hideKeyboard(WebFActivity.this);
                        {
                            loadCaughtVideos();
                            ListView listView = (ListView) findViewById(R.id.listview);
                            FVideoAdapter videoAdapter = (FVideoAdapter) listView.getAdapter();
                            // indexOfVideo uses the same contains test as the duplicate checks, so
                            // it finds the entry that was recorded for this url.
                            int index = indexOfVideo(downloadUrl);
                            videoAdapter.setSelectedIndex(index);
                            listView.setSelection(index);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        webView = (WebView) findViewById(R.id.webView);
        // The page calls back into MyJavaScriptInterface under the name HTMLOUT, which
        // getHtmlContent relies on.
        webView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
        // Enable javascript
        webView.getSettings().setJavaScriptEnabled(true);

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progresbar);
        // onLoadResource is the main capture point: each loaded resource url is classed by suffix
        // or host and, on a match, becomes downloadUrl and is added to videolist once.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                // Starts one scan of the page markup per batch of resource loads; further loads
                // are skipped until the scan finishes.
                if (!isRun)
                    getHtmlContent(view);
                if (url.toLowerCase().endsWith(".mp4")) {
                    fab.setImageResource(R.mipmap.yesdown);
                    downloadUrl = url;
                    {
                        boolean isFound = false;
                        // A url counts as already caught when an existing entry contains it as a
                        // substring, so a new url that is part of an older one is not added twice.
                        for (VideoUrlFData videoUrlFData : videolist) {
                            if (videoUrlFData.getUrl().contains(url)) {
                                isFound = true;
                                break;
                            }
                        }
                        if (!isFound) {
                            VideoUrlFData videoUrlFDataN = new VideoUrlFData();
                            videoUrlFDataN.setUrl(url);
                            videolist.add(videoUrlFDataN);
                        }
                    }
                    getFileLength(url);
                } else if (url.toLowerCase().contains(".fbcdn.net/") && url.toLowerCase().contains(".mp4?")) {
                    fab.setImageResource(R.mipmap.yesdown);
                    downloadUrl = url;
                    int index = url.indexOf("&bytestart=");
                    if (index != -1) {
                        downloadUrl = url.substring(0, index);
                    }
                    {
                        boolean isFound = false;
                        for (VideoUrlFData videoUrlFData : videolist) {
                            if (videoUrlFData.getUrl().contains(downloadUrl)) {
                                isFound = true;
                                break;
                            }
                        }
                        if (!isFound) {
                            VideoUrlFData videoUrlFDataN = new VideoUrlFData();
                            videoUrlFDataN.setUrl(downloadUrl);
                            videolist.add(videoUrlFDataN);
                        }
                    }
                    getFileLength(downloadUrl);
                } else if (url.toLowerCase().contains(".cdninstagram.com/") && url.toLowerCase().contains(".mp4?")) {
                    fab.setImageResource(R.mipmap.yesdown);
                    downloadUrl = url;
                    {
                        boolean isFound = false;
                        for (VideoUrlFData videoUrlFData : videolist) {
                            if (videoUrlFData.getUrl().contains(url)) {
                                isFound = true;
                                break;
                            }
                        }
                        if (!isFound) {
                            VideoUrlFData videoUrlFDataN = new VideoUrlFData();
                            videoUrlFDataN.setUrl(url);
                            videolist.add(videoUrlFDataN);
                        }
                    }
                    getFileLength(url);
                } else if (url.toLowerCase().endsWith(".m3u8")) {
                    JsonTriggF httpTrigger = new JsonTriggF(url) {
                        @Override
                        protected void onPostExecute(String result) {
                            try {
                                String[] dizi = result.split("\n");
                                // Lines are scanned from the last one backwards and the first
                                // variant ending in ".mp4.m3u8" wins; the loop breaks after it.
                                for (int i = dizi.length - 1; i >= 0; i--) {
                                    String baseUrl = dizi[i];
                                    if (baseUrl.contains(".mp4.m3u8")) {
                                        baseUrl = baseUrl.replace(".mp4.m3u8", ".mp4");
                                        String[] diziUrl = url.split("/");
                                        String newUrl = url.replace(diziUrl[diziUrl.length - 1], "") + baseUrl;

                                        fab.setImageResource(R.mipmap.yesdown);
                                        downloadUrl = newUrl;
                                        {
                                            boolean isFound = false;
                                            for (VideoUrlFData videoUrlData : videolist) {
                                                if (videoUrlData.getUrl().contains(newUrl)) {
                                                    isFound = true;
                                                    break;
                                                }
                                            }
                                            if (!isFound) {
                                                VideoUrlFData videoUrlFDataN = new VideoUrlFData();
                                                videoUrlFDataN.setUrl(newUrl);
                                                videolist.add(videoUrlFDataN);
                                            }
                                        }
                                        getFileLength(newUrl);
                                        break;
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            super.onPostExecute(result);
                        }
                    };
                    httpTrigger.execute();
                }
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Keeps the address field in step with every navigation, including link clicks and
                // back steps.
                txtSearch.setText(url);
                // Blocked addresses are refused by stepping back at once, and none of the capture
                // state below is reset for them.
                if (isYtoube(url, WebFActivity.this)) {
                    Toast.makeText(WebFActivity.this, getString(R.string.notsupported), Toast.LENGTH_LONG).show();
                    webView.goBack();
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    applyUserAgent(view, url);
                    {
                        // A new page starts with no caught link, so the button goes back to nodown
                        // until a resource matches again.
                        fab.setImageResource(R.mipmap.nodown);
                        downloadUrl = null;
                    }
                    {
                        // For matching pages whose path ends in ".../video/<id>", the last segment
                        // is taken as the id; for example ".../video/x7ab" requests metadata for
                        // "x7ab".
                        if (isDaily(url, WebFActivity.this)) {
                            String[] dizi = url.split("/");
                            if (dizi.length >= 2 && "video".equals(dizi[dizi.length - 2])) {
                                getDailyJson(dizi[dizi.length - 1]);
                            }
                        }
                    }
                    super.onPageStarted(view, url, icon);
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Matching player requests are sent to getVim, which reads the player's JSON for a
                // direct mp4 link; the request itself still loads normally.
                if (url != null && url.contains("player.vimeo.com/video")) {
                    getVim(url);
                }
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                progressBar.setVisibility(View.GONE);
                super.onReceivedError(view, request, error);
            }
        });

        txtSearch = (EditText) findViewById(R.id.txtSearch);
        txtSearch.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                // Only the Enter key going down is handled; returning true for it keeps the field
                // from also handling the key.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    String str = txtSearch.getText().toString();
                    if (isYtoube(str, WebFActivity.this)) {
                        Toast.makeText(WebFActivity.this, getString(R.string.notsupported), Toast.LENGTH_LONG).show();
                    } else {
                        result = true;
                        if (str.toLowerCase().startsWith("http") || str.toLowerCase().startsWith("www")) {
                            webView.loadUrl(str.toLowerCase().startsWith("www") ? "http://" + str : str);
                        } else {
                            // Uri.encode keeps spaces and escapes the rest, then spaces become
                            // "+"; for example "cat & dog" turns into "cat+%26+dog".
                            str = Uri.encode(str, " ").replace(" ", "+");
                            String url = String.format("http://google.com/search?tbm=vid&q=%s -youtube -site:youtube.com", str);
                            webView.loadUrl(url);
                        }
                        hideKeyboard(WebFActivity.this);
                    }
                }
                return result;
            }
        });

        ImageButton btBack = (ImageButton) findViewById(R.id.btBack);
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // onPageStarted also rewrites the address field once the earlier page begins
                    // to load.
                    if (webView != null && webView.canGoBack()) {
                        webView.goBack();
                        if (txtSearch != null) {
                            txtSearch.setText(webView.getUrl());
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        lyWebView = (LinearLayout) findViewById(R.id.lyWebView);
        lyDownloaded = (LinearLayout) findViewById(R.id.lyDownloaded);
        lyVideos = (LinearLayout) findViewById(R.id.lyVideos);

        ImageButton btBrowser = (ImageButton) findViewById(R.id.btBrowser);
        ImageButton btVideos = (ImageButton) findViewById(R.id.btVideos);
        ImageButton btDownloaded = (ImageButton) findViewById(R.id.btDownloaded);

        btBrowser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    showWebView();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        btDownloaded.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    lyWebView.setVisibility(View.GONE);
                    lyDownloaded.setVisibility(View.VISIBLE);
                    lyVideos.setVisibility(View.GONE);

                    // The browser is paused while another panel is shown; showWebView resumes it.
                    webView.pauseTimers();
                    webView.onPause();

                    hideKeyboard(WebFActivity.this);
                    {
                        loadCaughtVideos();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        btVideos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    webView.pauseTimers();
                    webView.onPause();

                    hideKeyboard(WebFActivity.this);
                    {
                        // Stored files are shown by MediasFActivity rather than in this screen.
                        Intent intent = new Intent(getBaseContext(), MediasFActivity.class);
                        startActivity(intent);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // The user agent must be set before the first load so the first request already carries
        // the right header.
        applyUserAgent(webView, url);
        webView.loadUrl(url);
        txtSearch.setText(url);
        lyWebView.setVisibility(View.VISIBLE);
        lyDownloaded.setVisibility(View.GONE);
        lyVideos.setVisibility(View.GONE);

        View rootView = getWindow().getDecorView().getRootView();
        AdFmob.createLoadBanner(this, rootView);
        // Counts this opening and may trigger a full-screen ad; see addClickCountInterstitial.
        addClickCountInterstitial();
    }

    /**
     * On KitKat and later, addresses containing the JsonTriggF.s6 + JsonTriggF.s4 fragment get a
     * fixed mobile user agent; all others get the system default back. The setting is only written
     * when it differs from the current one.
     */
    private void applyUserAgent(WebView webView, String url) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (url.contains(JsonTriggF.s6 + JsonTriggF.s4)) {
                String newUA = "Mozilla/5.0 (Linux; Android 4.0.4; Galaxy Nexus Build/IMM76B) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19";
                String currentUA = webView.getSettings().getUserAgentString();
                if (!newUA.equals(currentUA)) {
                    webView.getSettings().setUserAgentString(newUA);
                }
            } else {
                // Cached once; the later null check guards against getDefaultUserAgent returning
                // nothing.
                if (userAgent == null) {
                    userAgent = WebSettings.getDefaultUserAgent(this);
                }
                if (userAgent != null) {
                    String currentUA = webView.getSettings().getUserAgentString();
                    if (!userAgent.equals(currentUA)) {
                        webView.getSettings().setUserAgentString(userAgent);
                    }
                }
            }
        }
    }

    /**
     * Returns to the browser panel and resumes the WebView timers paused when another panel was
     * opened.
     */
    private void showWebView() {
        lyWebView.setVisibility(View.VISIBLE);
        lyDownloaded.setVisibility(View.GONE);
        lyVideos.setVisibility(View.GONE);

        txtSearch.requestFocus();
        webView.resumeTimers();
        webView.onResume();

        // Clears the caught link, as onPageStarted does, so the button stays inactive until a new
        // match.
        fab.setImageResource(R.mipmap.nodown);
        downloadUrl = null;
    }

    // Position of the captured video whose url matches, or -1
    private int indexOfVideo(String url) {
        for (int i = 0; i < videolist.size(); i++) {
            if (videolist.get(i).getUrl().contains(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads the content length of url on a new thread and stores it in fileSizeMap; the caller
     * does not wait, so the length shows up later.
     */
    public void getFileLength(final String url) {
        try {
            Thread thread;
            Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        URL url_ = new URL(url);
                        URLConnection urlConnection = url_.openConnection();
                        urlConnection.connect();
                        // URLConnection reports -1 when the server sends no length, and that value
                        // is stored as is.
                        int fileLength = urlConnection.getContentLength();
                        // Updates the existing entry when one exists, so poster and title written
                        // earlier by getDailyJson or getVim are kept.
                        synchronized (fileSizeMap) {
                            if (fileSizeMap.containsKey(url)) {
                                fileSizeMap.get(url).setFileLength(fileLength);
                            } else {
                                UrlExtFData urlExtFData = new UrlExtFData();
                                urlExtFData.setFileLength(fileLength);
                                fileSizeMap.put(url, urlExtFData);
                            }
                        }
                        ((HttpURLConnection) urlConnection).disconnect();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            thread = new Thread(runnable);
            thread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a metadata request from the JsonTriggF.s1 + JsonTriggF.s3 fragments and the video id,
     * and records the mp4 link it returns along with poster and title.
     */
    private void getDailyJson(final String dailyName) {
        String url = "https://www." + JsonTriggF.s1 + JsonTriggF.s3 + ".com/player/metadata/video/" + dailyName + "?embedder=http%3A%2F%2Fwww." + JsonTriggF.s1 + JsonTriggF.s3 + ".com%2F&integration=inline";
        // A request already pending for this id is not sent again.
        if (!listDailyControl.contains(dailyName)) {
            listDailyControl.add(dailyName);
            JsonTriggF jsonTriggF = new JsonTriggF(url) {
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    try {
                        JSONObject reader = new JSONObject(result);
                        String posterUrl = reader.getString("poster_url");
                        String title = reader.getString("title");
                        JSONObject jsonObject = reader.getJSONObject("qualities");
                        JSONArray jsonArray = null;
                        // Only the array under the last key the iterator returns is kept; earlier
                        // quality groups are overwritten.
                        Iterator<String> iter = jsonObject.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            jsonArray = jsonObject.getJSONArray(key);
                        }
                        if (jsonArray != null) {
                            // The array is scanned from its end and the first entry whose type is
                            // "video/mp4" is used, then the loop stops.
                            for (int i = jsonArray.length() - 1; i >= 0; i--) {
                                JSONObject jObject = jsonArray.getJSONObject(i);
                                if (("video/mp4").equals(jObject.getString("type"))) {
                                    String url = jObject.getString("url");
                                    fab.setImageResource(R.mipmap.yesdown);
                                    downloadUrl = url;
                                    {
                                        boolean isFound = false;
                                        for (VideoUrlFData videoUrlData : videolist) {
                                            if (videoUrlData.getUrl().contains(downloadUrl)) {
                                                isFound = true;
                                                break;
                                            }
                                        }
                                        if (!isFound) {
                                            VideoUrlFData videoUrlFDataN = new VideoUrlFData();
                                            videoUrlFDataN.setUrl(downloadUrl);
                                            videolist.add(videoUrlFDataN);
                                        }
                                    }
                                    synchronized (fileSizeMap) {
                                        if (fileSizeMap.containsKey(url)) {
                                            fileSizeMap.get(url).setPosterUrl(posterUrl);
                                            fileSizeMap.get(url).setTitle(title);
                                        } else {
                                            UrlExtFData urlExtFData = new UrlExtFData();
                                            urlExtFData.setPosterUrl(posterUrl);
                                            urlExtFData.setTitle(title);
                                            fileSizeMap.put(url, urlExtFData);
                                        }
                                    }
                                    getFileLength(url);
                                    break;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Runs whether or not parsing failed, so the id can be requested again on a
                    // later visit.
                    listDailyControl.remove(dailyName);
                }
            };
            jsonTriggF.execute();
        }
    }

    /**
     * Fetches the player JSON at url_ and records the first progressive file if its mime is
     * "video/mp4", with poster and title from the "video" object.
     */
    private void getVim(final String url_) {
        JsonTriggF jsonTriggF = new JsonTriggF(url_) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                try {
                    JSONObject reader = new JSONObject(result);
                    JSONArray jsonArray = reader.getJSONObject("request").getJSONObject("files").getJSONArray("progressive");
                    // Only index 0 is checked; if that entry is not mp4, nothing is recorded even
                    // when later entries are.
                    if (jsonArray.length() > 0) {
                        JSONObject jObject = jsonArray.getJSONObject(0);
                        JSONObject jsonObjectVideo = reader.getJSONObject("video");
                        String posterUrl = jsonObjectVideo.getJSONObject("thumbs").getString("base");
                        String title = jsonObjectVideo.getString("title");
                        if (("video/mp4").equals(jObject.getString("mime"))) {
                            String url = jObject.getString("url");
                            fab.setImageResource(R.mipmap.yesdown);
                            downloadUrl = url;
                            {
                                boolean isFound = false;
                                for (VideoUrlFData videoUrlData : videolist) {
                                    if (videoUrlData.getUrl().contains(downloadUrl)) {
                                        isFound = true;
                                        break;
                                    }
                                }
                                if (!isFound) {
                                    VideoUrlFData videoUrlFDataN = new VideoUrlFData();
                                    videoUrlFDataN.setUrl(downloadUrl);
                                    videolist.add(videoUrlFDataN);
                                }
                            }
                            synchronized (fileSizeMap) {
                                if (fileSizeMap.containsKey(url)) {
                                    fileSizeMap.get(url).setPosterUrl(posterUrl);
                                    fileSizeMap.get(url).setTitle(title);
                                } else {
                                    UrlExtFData urlExtFData = new UrlExtFData();
                                    urlExtFData.setPosterUrl(posterUrl);
                                    urlExtFData.setTitle(title);
                                    fileSizeMap.put(url, urlExtFData);
                                }
                            }
                            getFileLength(url);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        jsonTriggF.execute();
    }

    public static boolean isDaily(String str, Context context) {
        String v = JsonTriggF.s1 + JsonTriggF.s3;
        return str.toLowerCase().startsWith("http://" + v) ||
                str.toLowerCase().startsWith("https://www." + v) ||
                str.toLowerCase().startsWith("https://" + v) ||
                str.toLowerCase().startsWith("http://www." + v);
    }

    /**
     * Same four prefix checks as isDaily, using the JsonTriggF.s11 + JsonTriggF.s10 fragment.
     */
    public static boolean isVim(String str, Context context) {
        String v = JsonTriggF.s11 + JsonTriggF.s10;
        return str.toLowerCase().startsWith("http://" + v) ||
                str.toLowerCase().startsWith("https://www." + v) ||
                str.toLowerCase().startsWith("https://" + v) ||
                str.toLowerCase().startsWith("http://www." + v);
    }

    /**
     * Same prefix checks plus the "m." variants, eight in all, for the JsonTriggF.s9 +
     * JsonTriggF.s8 fragment.
     */
    public static boolean isYtoube(String str, Context context) {
        boolean result = false;
        // Any exception, such as a null str, is caught and reported as false, so callers never see
        // it throw.
        try {
            String v = JsonTriggF.s9 + JsonTriggF.s8;
            if (str.toLowerCase().startsWith("http://" + v) ||
                    str.toLowerCase().startsWith("https://www." + v) ||
                    str.toLowerCase().startsWith("https://" + v) ||
                    str.toLowerCase().startsWith("http://www." + v)||
                    str.toLowerCase().startsWith("http://m." + v) ||
                    str.toLowerCase().startsWith("https://www.m." + v) ||
                    str.toLowerCase().startsWith("https://m." + v) ||
                    str.toLowerCase().startsWith("http://www.m." + v)) {
                result = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * The adapter is built and attached on the first call only; later calls just refresh it, as
     * videolist is shared with it.
     */
    private void loadCaughtVideos() {
        if (adapter == null) {
            adapter = new FVideoAdapter(this, videolist);
            adapter.setCustomEventListener(new IImgFClick() {
                @Override
                public void OnClick(String url) {
                    try {
                        // The file name comes from the url: without ".mp4", the last 16 characters
                        // after their last slash, so ".../dir/file_01.jpg" gives "file_01.jpg".
                        if (!url.contains(".mp4")) {
                            String fileName = url;
                            fileName = fileName.substring(Math.max(0, fileName.length() - 16));
                            fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                            startDownload(url, fileName);
                        } else {
                            String fileName = url;
                            // For these hosts the query string is cut off before taking the last
                            // path segment, so ".../v/abc.mp4?efg=1" becomes "abc.mp4".
                            if (url.contains(".fbcdn.net/")) {
                                String[] dizi = fileName.split("\\?");
                                if (dizi.length > 0) {
                                    fileName = dizi[0];
                                }
                            } else if (url.contains(".cdninstagram.com/")) {
                                String[] dizi = fileName.split("\\?");
                                if (dizi.length > 0) {
                                    fileName = dizi[0];
                                }
                            } else if (url.contains(JsonTriggF.s1 + JsonTriggF.s3)) {
                                fileName = fileName + ".mp4";
                            }
                            fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                            startDownload(url, fileName);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void OnLongClick(String url) {
                }
            });
            adapter.notifyDataSetChanged();
            ListView listView = (ListView) findViewById(R.id.listview);
            {
                // Highlights the current link, if any, when the list is first shown.
                if (downloadUrl != null) {
                    int index = indexOfVideo(downloadUrl);
                    adapter.setSelectedIndex(index);
                }
            }
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Injects a javascript: url that passes the page's full outer HTML to HTMLOUT.processHTML;
     * isRun is set first so onLoadResource does not start a second scan.
     */
    private void getHtmlContent(WebView view) {
        isRun = true;
        WebSettings webSettings = view.getSettings();
        webSettings.setJavaScriptEnabled(true);
        view.loadUrl("javascript:HTMLOUT.processHTML(document.documentElement.outerHTML);");
    }

    class MyJavaScriptInterface {
        /**
         * Receives the page markup from the injected script and hands it, with list and videolist,
         * to an FTrigger task. When that task finishes, isRun is cleared so the next resource load
         * can start a new scan, and the button turns active if any video was caught.
         */
        @JavascriptInterface
        public void processHTML(String html) {
            FTrigger trigger = new FTrigger(list, videolist) {
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    isRun = false;
                    if (videolist.size() > 0) {
                        fab.setImageResource(R.mipmap.yesdown);
                    }
                }
            };
            trigger.execute(html);
        }
    }

    /**
     * Back goes through the browser history first and also returns to the browser panel; with no
     * history left the activity closes normally.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
            txtSearch.setText(webView.getUrl());
            showWebView();
        } else {
            super.onBackPressed();
        }
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Uses external storage when mounted, otherwise app-private storage, as the download folder,
     * and fills the grid with its files. A tap opens a file and a long press shares it.
     */
    private void loadVideos() {
        try {
            boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            if (isSDPresent) {
                File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "IFDDownloader");
                if (!folder.exists()) {
                    folder.mkdir();
                }
                pathfolder = Environment.getExternalStorageDirectory() + File.separator + "IFDDownloader";
            } else {
                File folder = new File(getApplication().getFilesDir() + File.separator + "IFDDownloader/");
                if (!folder.exists()) {
                    folder.mkdir();
                }
                pathfolder = getApplication().getFilesDir() + File.separator + "IFDDownloader/";
            }
            Picasso.with(getApplicationContext()).setLoggingEnabled(true);
            GridView gv = (GridView) findViewById(R.id.grid_view);
            // getAllImages is called twice, so both adapter lists come from separate directory
            // reads; each call also replaces listImagespath.
            FVideoListAdapter adapter2 = new FVideoListAdapter(this, getAllImages(pathfolder), getAllImages(pathfolder));
            adapter2.notifyDataSetChanged();
            gv.setAdapter(adapter2);

            {
                Toast.makeText(this, getString(R.string.longpress), Toast.LENGTH_LONG).show();
            }
            {
                gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                    }
                });

                gv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                        return true;
                    }
                });
            }
            adapter2.setCustomEventListener(new IImgFClick() {
                @Override
                public void OnClick(String url) {
                    try {
                        openImage(Uri.parse(url).getPath());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Wraps the one long-pressed path in a list of file Uris for repostImage.
                @Override
                public void OnLongClick(String url) {
                    ArrayList<Uri> fotodizimiz = new ArrayList<Uri>();
                    String[] filePaths = {url};
                    for (String file : filePaths) {
                        File fileIn = new File(file);
                        Uri u = Uri.fromFile(fileIn);
                        fotodizimiz.add(u);
                    }
                    repostImage(fotodizimiz);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public ArrayList<String> getAllImages(String path) {
        ArrayList<String> liste;
        try {
            liste = new ArrayList<>();
            listImagespath = new ArrayList<String>();
            File directory = new File(path);
            if (directory.isDirectory()) {
                File[] files = directory.listFiles();
                for (int i = 0; i < files.length; i++) {
                    liste.add("file://" + files[i].getAbsolutePath());
                    listImagespath.add(files[i].getAbsolutePath());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            liste = new ArrayList<>();
        }
        return liste;
    }

    public void openImage(String filePath) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);

            if (filePath.substring(filePath.length() - 3).equals("mp4")) {
                intent.setDataAndType(Uri.fromFile(new File(filePath)), "video/mp4");
            } else {
                intent.setDataAndType(Uri.fromFile(new File(filePath)), "image/*");
            }

            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the system chooser to share the given file Uris, sent as EXTRA_STREAM with
     * ACTION_SEND_MULTIPLE.
     */
    public boolean repostImage(ArrayList<Uri> fotodizimiz) {
        Intent paylas = new Intent();
        paylas.setAction(Intent.ACTION_SEND_MULTIPLE);

        paylas.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fotodizimiz);

        if (listImagespath.toString().substring(listImagespath.toString().length() - 3).equals("mp4")) {
            paylas.setDataAndType(Uri.fromFile(new File(listImagespath.toString())), "video/mp4");
        } else {
            paylas.setDataAndType(Uri.fromFile(new File(listImagespath.toString())), "image/*");
        }

        startActivity(Intent.createChooser(paylas, getString(R.string.appsshare)));
        return true;
    }

    /**
     * Runs DownloadFileAsync with the url as argument 0 and the file name as argument 1.
     */
    private void startDownload(String url, String filename) {
        new DownloadFileAsync().execute(url, filename);
    }

    /**
     * Compares canonical paths, so ".." steps and links are resolved first; a name like "../x"
     * lands outside the folder and yields false.
     */
    private static boolean isInsideFolder(File folder, String path) throws IOException {
        String base = folder.getCanonicalPath() + File.separator;
        // The separator added to base keeps a sibling such as "IFDDownloaderX" from counting as
        // inside.
        return new File(path).getCanonicalPath().startsWith(base);
    }

    /**
     * Posts a notification that opens the saved file in a viewer, typed by the same "mp4" suffix
     * test as openImage.
     */
    public void showNotification(String filepath) {
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(filepath));

        if (filepath.substring(filepath.length() - 3).equals("mp4")) {
            notificationIntent.setDataAndType(Uri.parse("file://" + filepath), "video/mp4");
        } else {
            notificationIntent.setDataAndType(Uri.parse("file://" + filepath), "image/*");
        }

        PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
        Notification mNotification = new Notification.Builder(this)
                .setContentTitle(getString(R.string.succesful))
                .setContentText(getString(R.string.downloaddirectory))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(intent)
                .setSound(soundUri)
                .build();

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // A fixed id of 0 means each new download notification replaces the previous one.
        notificationManager.notify(0, mNotification);
    }

    /**
     * Downloads aurl[0] into the download folder under the name aurl[1], showing a progress dialog
     * that cannot be cancelled.
     */
    class DownloadFileAsync extends AsyncTask<String, String, String> {

        /**
         * Message of the failure, if any; onPostExecute shows it instead of the success
         * notification.
         */
        private String error;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            barProgressDialog = new ProgressDialog(WebFActivity.this);

            barProgressDialog.setTitle(getString(R.string.downloading));
            barProgressDialog.setMessage(getString(R.string.downloadprogress));
            barProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            barProgressDialog.setProgress(0);
            barProgressDialog.setMax(100);
            barProgressDialog.show();
            barProgressDialog.setCancelable(false);
        }

        @Override
        protected String doInBackground(String... aurl) {
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(aurl[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // Total byte count from the server, or -1 when unknown; progress then stays at 0.
                int lengthOfFile = connection.getContentLength();
                input = new BufferedInputStream(connection.getInputStream());
                {
                    boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
                    if (isSDPresent) {
                        File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "IFDDownloader/");
                        if (!folder.exists()) {
                            folder.mkdir();
                        }
                        currentimagepath = Environment.getExternalStorageDirectory() + File.separator + "IFDDownloader/" + aurl[1];
                        // Names that resolve outside the folder are refused before any file is
                        // created.
                        if (!isInsideFolder(folder, currentimagepath)) {
                            input.close();
                            throw new IOException("Invalid file name: " + aurl[1]);
                        }
                        output = new FileOutputStream(currentimagepath);
                    } else {
                        File folder = new File(getApplication().getFilesDir() + File.separator + "IFDDownloader/");
                        if (!folder.exists()) {
                            folder.mkdir();
                        }
                        currentimagepath = getApplication().getFilesDir() + File.separator + "IFDDownloader/" + aurl[1];
                        if (!isInsideFolder(folder, currentimagepath)) {
                            input.close();
                            throw new IOException("Invalid file name: " + aurl[1]);
                        }
                        output = new FileOutputStream(currentimagepath);
                    }
                }
                // Copies in 1024-byte chunks while updating the percentage shown in the dialog.
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // total is a long so total * 100 does not overflow for large files; for
                    // example 512000 of 2048000 bytes gives 25.
                    int x = lengthOfFile > 0 ? (int) ((total * 100) / lengthOfFile) : 0;
                    barProgressDialog.setProgress(x);
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                // Some exceptions carry no message, so toString is used instead.
                error = e.getMessage() != null ? e.getMessage() : e.toString();
                try {
                    if (input != null)
                        input.close();
                    if (output != null) {
                        output.close();
                        // The partial file is deleted only when the output stream was opened,
                        // meaning the file already exists.
                        new File(currentimagepath).delete();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Always dismisses the dialog first, then shows either the stored error or the success
         * notification.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                try {
                    barProgressDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (error != null) {
                    Toast.makeText(WebFActivity.this, error, Toast.LENGTH_LONG).show();
                } else {
                    try {
                        showNotification(currentimagepath);
                    } catch (Exception ex) {
                        Toast.makeText(WebFActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                        ex.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * pauseTimers and resumeTimers act on every WebView in the process, not just this one.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.resumeTimers();
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.pauseTimers();
            webView.onPause();
        }
    }

    /**
     * Releases the WebView's resources when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
        }
    }

    /**
     * Keeps an open count in preferences and asks for an interstitial when count % 7 == 1, that is
     * on the 2nd, 9th, 16th opening (stored counts 1, 8, 15).
     */
    private boolean addClickCountInterstitial() {
        boolean result = false;
        SharedPreferences countSettings = getSharedPreferences("videodownload2", Context.MODE_PRIVATE);
        int count = countSettings.getInt("opened2", 0);
        if (count % 7 == 1) {
            AdFmob.createLoadInterstitial(this, null);
        }
        // The count restarts at 0 before it can get near Integer.MAX_VALUE.
        if (count + 1 < Integer.MAX_VALUE - 100) {
            count++;
        } else {
            count = 0;
        }
        SharedPreferences.Editor editor = countSettings.edit();
        editor.putInt("opened2", count);
        // commit writes the new count synchronously, so it is saved before onCreate goes on.
        editor.commit();
        return result;
    }
}
