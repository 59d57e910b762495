/*
 * Runs an in-app browser that watches what a page loads for video addresses and lets the user save
 * those videos into an "FRepost" folder. The WebViewClient callbacks spot candidates in three
 * ways: directly from resource URLs, by fetching a playlist, or by fetching JSON metadata through
 * JsonTriggerFSCM subclasses. Each hit is appended to videolist, stored in downloadUrl and lights
 * the fab icon, and a background thread records its size in the static fileSizeMap. Three layouts
 * are swapped by visibility (browser, caught videos, videos), and the WebView is paused while the
 * browser layout is hidden. Choosing a caught video derives a file name and runs
 * DownloadFileAsync, which streams the file to disk under a progress dialog and then posts a
 * notification.
 */
package com.alrinor.post;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.util.LruCache;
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

public class WebFSCMActivity extends AppCompatActivity {
    private WebView webView;
    private ImageButton fab;
    private ProgressDialog barProgressDialog;
    /**
     * Handed to SCMTrigger together with videolist when page HTML is processed; this class reads
     * it nowhere else.
     */
    private ArrayList<String> list;
    private ArrayList<String> listImagespath;
    /**
     * True from the moment getHtmlContent injects its script until the SCMTrigger started by
     * processHTML finishes, so onLoadResource starts at most one HTML extraction at a time.
     */
    private boolean isRun;
    private String defaultUserAgent;
    /**
     * Ids whose metadata request is still pending; getDailyJson adds an id before the request and
     * removes it in the callback.
     */
    private ArrayList<String> listDailyControl=new ArrayList<String>();
    /**
     * Target path of the latest download, set in doInBackground and read afterwards both to delete
     * a partial file and to build the success notification.
     */
    private String currentimagepath;
    /**
     * Most recently detected video address for the current page; null means nothing was detected
     * yet. onPageStarted and showWebView reset it, and the fab click does nothing while it is
     * null.
     */
    private String downloadUrl;
    private EditText txtSearch;
    private LinearLayout lyWebView,lyDownloaded,lyVideos;
    /**
     * Every video caught in this activity across pages; this class only appends to it, after a
     * contains-based duplicate check.
     */
    private ArrayList<VideoUrlFSCMData> videolist;
    /**
     * Static and keyed by video URL, so it is shared by all instances and written from
     * getFileLength threads and from metadata callbacks; every write in this class holds the map's
     * own lock.
     */
    public static HashMap<String,UrlExtFYDataSCM> fileSizeMap=new HashMap<String,UrlExtFYDataSCM>();
    private String pathfolder;
    /**
     * Bitmap cache whose budget is counted in kilobytes; created in onCreate and handed out by
     * getMemoryCache.
     */
    private LruCache<String, Bitmap> mMemoryCache;

    SCMVideoAdapter adapter;
    public WebFSCMActivity() {
        super();
        list=new ArrayList<String>();
        videolist=new ArrayList<VideoUrlFSCMData>();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_web_fscm);
        // Read once; onCreate later passes it to applyUserAgent and loads it as the first page.
        final String url = getIntent().getStringExtra("URL");


         fab = (ImageButton) findViewById(R.id.fab);
        // The fab starts in the "nothing to download" state and switches to the yesdown icon
        // whenever a detection path finds a video.
        fab.setImageResource(R.mipmap.nodown);
         fab.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 try {
                     if(downloadUrl!=null)
                     {

                         lyWebView.setVisibility(View.GONE);
                         lyDownloaded.setVisibility(View.VISIBLE);
                         lyVideos.setVisibility(View.GONE);

                         webView.pauseTimers();
                         webView.onPause();
                         hideKeyboard(WebFSCMActivity.this);
                         // loadCaughtVideos must run before the adapter is read below, because on
                         // its first call it creates the adapter and attaches it to the list view;
                         // otherwise getAdapter would return null.
                         loadCaughtVideos();

                         ListView mainListView = (ListView) findViewById(R.id.listview);
                         SCMVideoAdapter videoAdapter = (SCMVideoAdapter) mainListView.getAdapter();
                         // Highlights and scrolls to the entry for the video detected last, so the
                         // caught list opens on it.
                         int index=indexOfVideo(downloadUrl);
                         videoAdapter.setSelectedIndex(index);
                         mainListView.setSelection(index);
                     }



                 } catch (Exception e) {
                     e.printStackTrace();
                 }
             }
         });


        // Heap limit in kilobytes, so that it matches the kilobyte units returned by sizeOf. For a
        // 256 MB heap: 262144 KB, giving a 32768 KB cache.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };


        webView = (WebView) findViewById(R.id.webView);
        // Exposes MyJavaScriptInterface to page scripts as the global HTMLOUT. getHtmlContent
        // relies on it by loading a javascript: URL that calls HTMLOUT.processHTML, which only
        // works with JavaScript enabled.
        webView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
        webView.getSettings().setJavaScriptEnabled(true);

        final ProgressBar progressBar= (ProgressBar) findViewById(R.id.progresbar);

        webView.setWebViewClient(new WebViewClient() {


            @Override
            public void onLoadResource(WebView view, String url) {
                // Runs for every resource a page loads. The isRun guard means the first resource
                // load starts an HTML extraction, and later loads skip it until that extraction
                // clears the flag.
                if (!isRun) {
                    getHtmlContent(view);
                }

                // Four detection branches are tried in order and the first match wins. Each one
                // lights the fab, sets downloadUrl, appends to videolist unless an existing entry
                // already contains the URL, and starts a size lookup.
                if (url.toLowerCase().endsWith(".mp4")  )
                {
                    fab.setImageResource(R.mipmap.yesdown);
                    downloadUrl=url;



                    boolean isFound=false;
                    for(VideoUrlFSCMData videoUrlFSCMData:videolist)
                    {
                        // The duplicate test is a substring test, so a new URL that is part of a
                        // longer stored URL counts as already caught.
                        if(videoUrlFSCMData.getUrl().contains(url))
                        {
                            isFound=true;
                            break;
                        }
                    }
                    if(!isFound)
                    {
                        VideoUrlFSCMData videoUrlFSCMDataN=new VideoUrlFSCMData();
                        videoUrlFSCMDataN.setUrl(url);
                        videolist.add(videoUrlFSCMDataN);
                    }
                    getFileLength(url);
                }
                else if( url.toLowerCase().contains(".fbcdn.net/") && url.toLowerCase().contains(".mp4?")  ) {
                    fab.setImageResource(R.mipmap.yesdown);
                    downloadUrl = url;
                    int index=downloadUrl.indexOf("&bytestart=");
                    if(index!=-1)
                    {
                        downloadUrl=url.substring(0,index);
                    }

                    boolean isFound=false;
                    for(VideoUrlFSCMData videoUrlFSCMData:videolist)
                    {
                        if(videoUrlFSCMData.getUrl().contains(downloadUrl))
                        {
                            isFound=true;
                            break;
                        }
                    }
                    if(!isFound)
                    {
                        VideoUrlFSCMData videoUrlFSCMDataN=new VideoUrlFSCMData();
                        videoUrlFSCMDataN.setUrl(downloadUrl);
                        videolist.add(videoUrlFSCMDataN);
                    }
                    getFileLength(downloadUrl);
                }
                else if( url.toLowerCase().contains(".cdninstagram.com/") && url.toLowerCase().contains(".mp4?")  ) {
                    fab.setImageResource(R.mipmap.yesdown);
                    // Unlike the previous branch, this one keeps the loaded URL whole, query
                    // string included.
                    downloadUrl = url;
                    boolean isFound=false;
                    for(VideoUrlFSCMData videoUrlFSCMData:videolist)
                    {
                        if(videoUrlFSCMData.getUrl().contains(url))
                        {
                            isFound=true;
                            break;
                        }
                    }
                    if(!isFound)
                    {
                        VideoUrlFSCMData videoUrlFSCMDataN=new VideoUrlFSCMData();
                        videoUrlFSCMDataN.setUrl(url);
                        videolist.add(videoUrlFSCMDataN);
                    }
                    getFileLength(url);
                }
                else if ( url.toLowerCase().endsWith(".m3u8") ) {
                    // A playlist is not itself downloadable, so its text is fetched and searched
                    // for a variant that can be turned into an .mp4 address; the fab changes only
                    // if such a line is found.
                    JsonTriggerFSCM httpTrigger = new JsonTriggerFSCM(url) {
                        @Override
                        protected void onPostExecute(String result) {

                            try {
                                // A null result makes split throw inside the try, so the failure
                                // is only logged and nothing is detected.
                                String[] dizi = result.split("\n");
                                for (int i = dizi.length - 1; i >= 0; i--) {
                                    String s = dizi[i];
                                    if (s.contains(".mp4.m3u8")) {
                                        s = s.replace(".mp4.m3u8", ".mp4");
                                        String[] diziUrl = url.split("/");
                                        String newUrl = url.replace(diziUrl[diziUrl.length - 1], "") + s;
                                        fab.setImageResource(R.mipmap.yesdown);
                                        downloadUrl = newUrl;
                                        boolean isFound=false;
                                        for(VideoUrlFSCMData videoUrlFSCMData:videolist)
                                        {
                                            if(videoUrlFSCMData.getUrl().contains(newUrl))
                                            {
                                                isFound=true;
                                                break;
                                            }
                                        }
                                        if(!isFound)
                                        {
                                            VideoUrlFSCMData videoUrlFSCMDataN=new VideoUrlFSCMData();
                                            videoUrlFSCMDataN.setUrl(newUrl);
                                            videolist.add(videoUrlFSCMDataN);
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
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The address box follows every navigation start, including redirects and back
                // navigations.
                txtSearch.setText(url);
                // For a blocked host, the callback leaves right after going back: the progress
                // bar, the user agent and downloadUrl stay untouched, and super.onPageStarted is
                // not called.
                if (isYtoube(url,WebFSCMActivity.this))
                {
                    Toast.makeText(WebFSCMActivity.this, getString(R.string.notsupported), Toast.LENGTH_LONG).show();
                    webView.goBack();
                }
                else
                {
                    progressBar.setVisibility(View.VISIBLE);
                    // The user agent is re-applied on each navigation because applyUserAgent
                    // chooses it per URL.
                    applyUserAgent(view,url);
                    fab.setImageResource(R.mipmap.nodown);
                    // Clears detection for the new page, so the fab reflects only videos found
                    // after this point.
                    downloadUrl=null;
                    if (isDaily(url,WebFSCMActivity.this))
                    {
                        // Only paths whose next-to-last segment is "video" are treated as a video
                        // page. Example: ".../video/abc123" splits into segments ending "video",
                        // "abc123", and the id "abc123" is looked up.
                        String[] dizi=url.split("/");
                        if (dizi.length>=2 && "video".equals(dizi[dizi.length-2]))
                        {
                            getDailyJson(dizi[dizi.length-1]);
                        }
                    }
                    super.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (url != null&&url.contains("player.vimeo.com/video"))
                {
                    getVim(url);
                }
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The progress bar is hidden both when loading finishes and on a load error, so a
                // failed page does not leave it spinning.
                progressBar.setVisibility(View.GONE);

                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                progressBar.setVisibility(View.GONE);
                super.onReceivedError(view, request, error);
            }
        });


        txtSearch= (EditText) findViewById(R.id.txtSearch);
        txtSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled=false;
                // Only the ENTER key-down is handled; other keys return false so the EditText
                // processes them as normal typing.
                if(event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    String str=txtSearch.getText().toString();
                    if (isYtoube(str,WebFSCMActivity.this))
                    {
                        Toast.makeText(WebFSCMActivity.this, getString(R.string.notsupported), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Text starting with neither "http" nor "www" becomes a video search, with
                        // spaces turned into '+' and other reserved characters escaped. For example,
                        // "cat video" becomes q=cat+video. Text starting with "www" is loaded over http.
                        if (!str.toLowerCase().startsWith("http") && !str.toLowerCase().startsWith("www"))
                        {
                            str=Uri.encode(str," ").replace(" ","+");
                            String url=String.format("http://google.com/search?tbm=vid&q=%s -youtube -site:youtube.com",str);
                            webView.loadUrl(url);
                        }
                        else
                            webView.loadUrl(str.toLowerCase().startsWith("www") ? "http://"+str : str);
                        // The keyboard is hidden and the key is consumed only when a URL was
                        // actually loaded; blocked input leaves both as they are.
                        hideKeyboard(WebFSCMActivity.this);
                        handled=true;
                    }


                }
                return handled;
            }
        });
        ImageButton btBack = (ImageButton) findViewById(R.id.btBack);
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (webView != null && webView.canGoBack()) {
                        webView.goBack();
                        // onPageStarted will also rewrite the box once the back navigation
                        // actually starts.
                        if (txtSearch != null)
                            txtSearch.setText(webView.getUrl());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // These layouts are looked up after listeners that use them were attached; the listeners
        // run only on later clicks and page events, by which time the fields are set.
        lyWebView= (LinearLayout) findViewById(R.id.lyWebView);
        lyDownloaded= (LinearLayout) findViewById(R.id.lyDownloaded);
        lyVideos= (LinearLayout) findViewById(R.id.lyVideos);

        ImageButton btBrowser = (ImageButton) findViewById(R.id.btBrowser);
        ImageButton btVideos = (ImageButton) findViewById(R.id.btVideos);
        ImageButton btDownloaded = (ImageButton) findViewById(R.id.btDownloaded);

        btBrowser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showWebView();

            }
        });
        btDownloaded.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same switch to the caught-videos layout as the fab, but it selects no entry.
                try
                {
                    lyWebView.setVisibility(View.GONE);
                    lyDownloaded.setVisibility(View.VISIBLE);
                    lyVideos.setVisibility(View.GONE);

                    webView.pauseTimers();
                    webView.onPause();
                    hideKeyboard(WebFSCMActivity.this);
                    loadCaughtVideos();
                }   catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });
        btVideos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try
                {
                    // The browser is paused before leaving; this activity's onResume restarts it
                    // when the user comes back.
                    webView.pauseTimers();
                    webView.onPause();
                    hideKeyboard(WebFSCMActivity.this);
                    Intent myIntent = new Intent(getBaseContext(), MediasFSCMActivity.class);
                    startActivity(myIntent);
                }   catch (Exception ex){
                    ex.printStackTrace();
                }

            }
        });


        // The "URL" extra must be present. applyUserAgent calls url.contains, so a null extra
        // throws there. The user-agent string is chosen before the first load is requested.
        applyUserAgent(webView,url);
        webView.loadUrl(url);
        txtSearch.setText(url);

        // Starts on the browser layout with the other two hidden.
        lyWebView.setVisibility(View.VISIBLE);
        lyDownloaded.setVisibility(View.GONE);
        lyVideos.setVisibility(View.GONE);


        View vRoot = this.getWindow().getDecorView().getRootView();
        AdSCMmob.createLoadBanner(this, vRoot);
        // Counts this activity's openings in shared preferences; the return value is ignored.
        addClickCountInterstitial();
    }

    /**
     * Gives callers the bitmap cache built in onCreate; it is null before onCreate has run.
     */
    public LruCache<String, Bitmap> getMemoryCache() {
        return mMemoryCache;
    }

    /**
     * Does nothing below KitKat. For URLs that contain s6+s4, it forces the fixed mobile
     * user-agent string shown. For any other URL it restores the platform default, which is
     * fetched once and cached in defaultUserAgent. In both cases the setting is written only when
     * it differs, so settings are not rewritten on every page.
     */
    private void applyUserAgent(WebView webView,String url) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if(!url.contains(JsonTriggerFSCM.s6+JsonTriggerFSCM.s4)) {
                if(defaultUserAgent == null) {
                    defaultUserAgent = WebSettings.getDefaultUserAgent(this);
                }

                if(defaultUserAgent != null && !defaultUserAgent.equals(webView.getSettings().getUserAgentString())) {
                    webView.getSettings().setUserAgentString(defaultUserAgent);
                }
            } else {
                if(!"Mozilla/5.0 (Linux; Android 4.0.4; Galaxy Nexus Build/IMM76B) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19".equals(webView.getSettings().getUserAgentString())) {
                    webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 4.0.4; Galaxy Nexus Build/IMM76B) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19");
                }
            }
        }
    }
    /**
     * Shows the browser layout again, restarts the WebView and clears detection state, so the fab
     * shows nodown until the next video is found even if the current page had one.
     */
    private void showWebView() {
        try
        {
            lyWebView.setVisibility(View.VISIBLE);
            lyDownloaded.setVisibility(View.GONE);
            lyVideos.setVisibility(View.GONE);
            txtSearch.requestFocus();
            webView.resumeTimers();
            webView.onResume();
            fab.setImageResource(R.mipmap.nodown);
            downloadUrl=null;
        }   catch (Exception ex){
            ex.printStackTrace();
        }
    }
    // Position of the captured video whose url matches, or -1
    private int indexOfVideo(String url) {
        for (int i = 0; i < videolist.size(); i++) {
            // Matching is by substring, in the same way as the duplicate checks, so this returns
            // the first entry whose URL contains the given one.
            if (videolist.get(i).getUrl().contains(url)) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Starts a new thread on each call to read the Content-Length of url, which is -1 when the
     * server gives none. The value is stored in fileSizeMap, updating an existing entry so that a
     * title and poster stored by the metadata callbacks are kept. The cast for disconnect fails
     * for non-HTTP URLs, and that is only logged after the size was already stored.
     */
    public void getFileLength(final String url)
    {
        try
        {

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL url_ = new URL(url);
                        URLConnection connection = url_.openConnection();
                        connection.connect();
                        int lengthOfFile = connection.getContentLength();
                        // Locks the map because these threads and the UI-thread metadata callbacks
                        // write to it concurrently.
                        synchronized (fileSizeMap) {
                            if (fileSizeMap.containsKey(url))
                                fileSizeMap.get(url).setFileLength(lengthOfFile);
                            else {
                                UrlExtFYDataSCM urlExtFYDataSCM = new UrlExtFYDataSCM();
                                urlExtFYDataSCM.setFileLength(lengthOfFile);
                                fileSizeMap.put(url, urlExtFYDataSCM);
                            }
                        }
                        ((HttpURLConnection) connection).disconnect();
                    }   catch (Exception ex){
                        ex.printStackTrace();
                    }



                }
            });

            thread.start();

        }   catch (Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Builds the metadata URL for the id dailyName from JsonTriggerFSCM.s1+s3. The listDailyControl check
     * stops a second request for the same id while one is pending.
     */
    private void getDailyJson(final String dailyName)
    {
        String url_="https://www."+JsonTriggerFSCM.s1+JsonTriggerFSCM.s3+".com/player/metadata/video/"+dailyName+
                "?embedder=http%3A%2F%2Fwww."+JsonTriggerFSCM.s1+JsonTriggerFSCM.s3 +".com%2F&integration=inline";
        // The id is marked before the request starts, so later page starts for the same id within
        // the request's lifetime do not start another request.
        if (!listDailyControl.contains(dailyName))
        {
            listDailyControl.add(dailyName);
            JsonTriggerFSCM jsonTriggerFSCM=new JsonTriggerFSCM(url_) {
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    try
                    {
                        JSONObject reader = new JSONObject(result);
                        String posterUrl=reader.getString("poster_url");
                        String title=reader.getString("title");
                        JSONObject jsonObject=reader.getJSONObject("qualities");
                        JSONArray jsonArray=null;

                        // After the loop, jsonArray holds the array of the last key the iterator
                        // returned; with no keys it stays null and nothing is detected.
                        Iterator<String> keys = jsonObject.keys();
                        while( keys.hasNext() )
                        {
                            String key = keys.next();
                            // Loop through keys
                            jsonArray = jsonObject.getJSONArray(key);// get the array
                        }



                        if (jsonArray!=null)
                        {
                            // Walks the array from the end and takes the first entry whose type is
                            // "video/mp4", then stops.
                            for (int i=jsonArray.length()-1;i>=0;i--)
                            {
                                JSONObject jObject = jsonArray.getJSONObject(i);
                                if ("video/mp4".equals(jObject.getString("type")))
                                {
                                    String url=jObject.getString("url");
                                    fab.setImageResource(R.mipmap.yesdown);
                                    downloadUrl=url;

                                    boolean isFound=false;
                                    for(VideoUrlFSCMData videoUrlData:videolist)
                                    {
                                        if(videoUrlData.getUrl().contains(downloadUrl))
                                        {
                                            isFound=true;
                                            break;
                                        }
                                    }
                                    if(!isFound)
                                    {
                                        VideoUrlFSCMData videoUrlFSCMDataN=new VideoUrlFSCMData();
                                        videoUrlFSCMDataN.setUrl(downloadUrl);
                                        videolist.add(videoUrlFSCMDataN);
                                    }
                                    // Stores the title and poster under the same URL key that
                                    // getFileLength uses, merging into any existing entry so a
                                    // size already fetched is kept.
                                    synchronized (fileSizeMap) {
                                        if (fileSizeMap.containsKey(url)) {
                                            fileSizeMap.get(url).setPosterUrl(posterUrl);
                                            fileSizeMap.get(url).setTitle(title);

                                        } else {
                                            UrlExtFYDataSCM urlExtFYDataSCM = new UrlExtFYDataSCM();
                                            urlExtFYDataSCM.setPosterUrl(posterUrl);
                                            urlExtFYDataSCM.setTitle(title);
                                            fileSizeMap.put(url, urlExtFYDataSCM);
                                        }
                                    }
                                    getFileLength(url);
                                    break;
                                }
                            }

                        }
                    }   catch (Exception ex){
                        ex.printStackTrace();
                    }
                    // Runs after the try block, so the id is released even when parsing fails, and
                    // a later visit can request it again.
                    listDailyControl.remove(dailyName);
                }
            };
            jsonTriggerFSCM.execute();
        }

    }
    /**
     * Parses the player config as request.files.progressive. Only the first progressive entry is
     * considered, and only when its mime is "video/mp4"; the title and thumbnail base come from
     * the "video" object. An empty array or a different mime leaves detection unchanged.
     */
    private void getVim(String url_)
    {
       JsonTriggerFSCM jsonTriggerFSCM=new JsonTriggerFSCM(url_) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                try
                {
                    JSONObject reader = new JSONObject(result);
                    JSONArray jsonArray=reader.getJSONObject("request").getJSONObject("files").getJSONArray("progressive");
                    if(jsonArray.length()>0)
                    {
                        JSONObject jObject = jsonArray.getJSONObject(0);
                        JSONObject jsonObjectVideo=reader.getJSONObject("video");
                        String posterUrl=jsonObjectVideo.getJSONObject("thumbs").getString("base");
                        String title=jsonObjectVideo.getString("title");


                        if ("video/mp4".equals(jObject.getString("mime"))) {
                            String url = jObject.getString("url");
                            fab.setImageResource(R.mipmap.yesdown);
                            downloadUrl = url;

                            boolean isFound=false;
                            for(VideoUrlFSCMData videoUrlData:videolist)
                            {
                                if(videoUrlData.getUrl().contains(downloadUrl))
                                {
                                    isFound=true;
                                    break;
                                }
                            }
                            if(!isFound)
                            {
                                VideoUrlFSCMData videoUrlFSCMDataN=new VideoUrlFSCMData();
                                videoUrlFSCMDataN.setUrl(downloadUrl);
                                videolist.add(videoUrlFSCMDataN);
                            }

                            synchronized (fileSizeMap) {
                                if (fileSizeMap.containsKey(url)) {
                                    fileSizeMap.get(url).setPosterUrl(posterUrl);
                                    fileSizeMap.get(url).setTitle(title);

                                } else {
                                    UrlExtFYDataSCM urlExtFYDataSCM = new UrlExtFYDataSCM();
                                    urlExtFYDataSCM.setPosterUrl(posterUrl);
                                    urlExtFYDataSCM.setTitle(title);
                                    fileSizeMap.put(url, urlExtFYDataSCM);
                                }
                            }
                            getFileLength(url);
                        }



                    }
                }   catch (Exception ex){
                    ex.printStackTrace();
                }


            }
        };
        jsonTriggerFSCM.execute();
    }
    public static boolean isDaily(String url,Context context)
    {
        boolean found=false;
        String host=JsonTriggerFSCM.s1+JsonTriggerFSCM.s3;

        if(url.toLowerCase().startsWith("http://"+host))
            found=true;
        else if (url.toLowerCase().startsWith("https://www."+host))
            found=true;
        else if (url.toLowerCase().startsWith("https://"+host))
            found=true;
        else if (url.toLowerCase().startsWith("http://www."+host))
            found=true;
        return found;
    }

    /**
     * Same four-prefix test as isDaily, against the host s11+s10.
     */
    public static boolean isVim(String url,Context context)
    {
        boolean found=false;
        String host=JsonTriggerFSCM.s11+ JsonTriggerFSCM.s10;

        if(url.toLowerCase().startsWith("http://"+host))
            found=true;
        else if (url.toLowerCase().startsWith("https://www."+host))
            found=true;
        else if (url.toLowerCase().startsWith("https://"+host))
            found=true;
        else if (url.toLowerCase().startsWith("http://www."+host))
            found=true;
        return found;
    }

    /**
     * Like isDaily, but it also accepts "m." forms. Because of the try block, a null url returns
     * false instead of throwing.
     */
    public static boolean isYtoube(String url,Context context)
    {
        boolean found=false;
        try
        {
            String host=JsonTriggerFSCM.s9+ JsonTriggerFSCM.s8;

            if(url.toLowerCase().startsWith("http://"+host))
                found=true;
            else if (url.toLowerCase().startsWith("https://www."+host))
                found=true;
            else if (url.toLowerCase().startsWith("https://"+host))
                found=true;
            else if (url.toLowerCase().startsWith("http://www."+host))
                found=true;

            else if(url.toLowerCase().startsWith("http://m."+host))
                found=true;
            else if (url.toLowerCase().startsWith("https://www.m."+host))
                found=true;
            else if (url.toLowerCase().startsWith("https://m."+host))
                found=true;
            else if (url.toLowerCase().startsWith("http://www.m."+host))
                found=true;

        }   catch (Exception ex){
            ex.printStackTrace();
        }

        return found;
    }

    /**
     * The first call builds the adapter over videolist, wires its click listener, preselects the
     * detected video and attaches it to the list view. Later calls only notify the existing
     * adapter so that it redraws.
     */
    private void loadCaughtVideos() {
        if ( adapter == null) {
            // Init the list view if its the first run

            adapter = new SCMVideoAdapter(this,videolist);
            adapter.setCustomEventListener(new IImgSCMClick() {
                @Override
                public void OnClick(String url) {
                    try {
                        String fileName=url;
                        // For a URL without ".mp4", the file name is its last 16 characters, or
                        // the whole URL when shorter, after the last "/" among them. For example,
                        // ".../p/abcdefghijklmnop" gives "abcdefghijklmnop".
                        if (!fileName.contains(".mp4"))
                        {
                            fileName = url;
                            fileName = fileName.substring(Math.max(0, fileName.length() - 16));
                            fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                            startDownload(url, fileName);
                        }
                        else
                        {
                            fileName = url;
                            if (fileName.contains(".fbcdn.net/") )
                            {
                                String[] dizi=fileName.split("\\?");
                                if (dizi.length>0)
                                    fileName=dizi[0];

                            }
                            else if (fileName.contains(".cdninstagram.com/") )
                            {
                                String[] dizi=fileName.split("\\?");
                                if (dizi.length>0)
                                    fileName=dizi[0];
                            }
                            else if(fileName.contains(JsonTriggerFSCM.s1+JsonTriggerFSCM.s3))
                            {
                                fileName=fileName+".mp4";
                            }
                            fileName=fileName.substring(fileName.lastIndexOf("/")+1);
                            startDownload(url, fileName);

                        }



                    }     catch (Exception ex){
                        ex.printStackTrace();
                    }
                }

                @Override
                public void OnLongClick(String url) {


                }
            });
            adapter.notifyDataSetChanged();

            ListView mainListView = (ListView) this.findViewById(R.id.listview);
            // Selection is set only when a video was detected on the current page; otherwise the
            // adapter keeps its default.
            if (downloadUrl!=null)
            {
                int index=indexOfVideo(downloadUrl);
                adapter.setSelectedIndex(index);
            }

            mainListView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

    }
    /**
     * Sets isRun first, so the resource loads that follow do not inject again. The javascript: URL
     * runs in the current page and hands the whole document's outerHTML to processHTML.
     */
    private void getHtmlContent(WebView webView) {
        isRun=true;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("javascript:HTMLOUT.processHTML(document.documentElement.outerHTML);");
    }


    @Override
    public void onBackPressed() {
        // Back first leaves the caught-videos layout, then walks WebView history (also making sure
        // the browser is shown), and only when neither applies asks whether to exit.
        if (lyWebView.getVisibility()==View.GONE)
            showWebView();
        else if(webView.canGoBack()) {
            webView.goBack();
            txtSearch.setText(webView.getUrl());
            showWebView();

        }   else {

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:

                            try
                            {
                                // The outer class's back handling is called here because
                                // onBackPressed in this class would only show the dialog again.
                                WebFSCMActivity.super.onBackPressed();
                            }   catch (Exception ex){
                                ex.printStackTrace();
                            }



                            break;

                        case DialogInterface.BUTTON_NEGATIVE:

                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Do you want exit?").setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener).show();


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
        // Flag 0 hides the keyboard whether it was opened by the user or by the system.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Picks the same folder that DownloadFileAsync writes to: FRepost on external storage when it
     * is mounted, otherwise in internal files. It then fills the grid with that folder's files. A
     * tap opens the file in a viewer and a long press shares it; the grid's own long-click handler
     * only consumes the event.
     */
    private void loadVideos()
    {
        try
        {
            boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            if (isSDPresent)
            {
                File folder=new File(Environment.getExternalStorageDirectory() + File.separator + "FRepost");
                if(!folder.exists()){
                    folder.mkdir();
                }
                pathfolder=Environment.getExternalStorageDirectory() + File.separator + "FRepost";
            }
            else
            {
                File folder=new File(getApplication().getFilesDir() + File.separator + "FRepost/");
                if(!folder.exists()){
                    folder.mkdir();
                }
                pathfolder=getApplication().getFilesDir() + File.separator + "FRepost/";
            }



            Picasso.with(getApplicationContext()).setLoggingEnabled(true);
            GridView gv = (GridView) findViewById(R.id.grid_view);
            // getAllImages runs twice here, and each call rebuilds listImagespath, so that field
            // ends up holding the second call's paths.
            final SCMVideoListAdapter adapter = new SCMVideoListAdapter(this, getAllImages(pathfolder),getAllImages(pathfolder));
            adapter.notifyDataSetChanged();
            gv.setAdapter( adapter);

            Toast.makeText(this,getString(R.string.longpress), Toast.LENGTH_LONG).show();

            gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v,
                                        int position, long id) {


                }
            });

            gv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int i, long l) {
                    return true;
                }
            });

            adapter.setCustomEventListener(new IImgSCMClick() {
                @Override
                public void OnClick(String url) {
                    try
                    {
                        openImage(Uri.parse(url).getPath());
                    }   catch (Exception ex){
                        ex.printStackTrace();
                    }
                }

                @Override
                public void OnLongClick(String url) {
                    ArrayList<Uri> fotodizimiz=new ArrayList<Uri>();
                      // A single path is wrapped into a one-element array so the loop builds the
                      // Uri list that repostImage expects.
                      String[] filePaths =new String[]{url};
                        for (String file : filePaths) {
                            File fileIn = new File(file);
                            Uri u = Uri.fromFile(fileIn);
                            fotodizimiz.add(u);
                        }
                    repostImage(fotodizimiz);
                }
            });
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }
    public ArrayList<String> getAllImages(String path)
    {
        ArrayList<String> list;
        try
        {
            list=new ArrayList<String>();
            listImagespath =new ArrayList<String>();

            File f = new File(path);
            if (f.isDirectory())
            {
                File[] listFile = f.listFiles();
                for (int i = 0; i < listFile.length; i++)
                {
                    list.add("file://" + listFile[i].getAbsolutePath());
                    listImagespath.add(listFile[i].getAbsolutePath());
                }

            }

        }   catch (Exception ex){
            ex.printStackTrace();
            list=new ArrayList<String>();
        }



        return list;
    }
    public void openImage(String filePath) {
        try
        {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            if (filePath.substring(filePath.length()-3).equals("mp4"))
            {
                intent.setDataAndType(Uri.fromFile(new File(filePath)), "video/mp4");
            }
            else
            {
                intent.setDataAndType(Uri.fromFile(new File(filePath)), "image/*");
            }
            startActivity(intent);
        } catch (Exception ex){
            ex.printStackTrace();
            Toast.makeText(this,ex.getMessage(), Toast.LENGTH_LONG).show();
        }




    }

    public boolean repostImage(ArrayList<Uri> fotodizimiz)
    {
        Intent paylas = new Intent();
        paylas.setAction(Intent.ACTION_SEND_MULTIPLE);
        paylas.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fotodizimiz);
        // The MIME type for the share is chosen from the printed form of listImagespath.
        if (listImagespath.toString().substring(listImagespath.toString().length()-3).equals("mp4"))
        {
            paylas.setDataAndType(Uri.fromFile(new File(listImagespath.toString())), "video/mp4");
        }
        else
        {
            paylas.setDataAndType(Uri.fromFile(new File(listImagespath.toString())), "image/*");
        }
        // Wrapped in a chooser so the user picks the target app each time; the method returns true
        // whatever is picked.
        startActivity(Intent.createChooser(paylas, getString(R.string.appsshare)));
        return true;
    }
    private void startDownload(String url,String filename) {
        // Arguments are passed as [url, file name] and read by position in doInBackground.
        new DownloadFileAsync().execute(url, filename);
    }
    public void showNotification(String filepath)
    {

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent notificationIntent =new Intent(Intent.ACTION_VIEW , Uri.parse(filepath));
        if (filepath.substring(filepath.length()-3).equals("mp4"))
        {
            notificationIntent.setDataAndType(Uri.parse("file://"+filepath), "video/mp4");
        }
        else
        {
            notificationIntent.setDataAndType(Uri.parse("file://"+filepath), "image/*");
        }
        // Request code 0 and flags 0 are used for every download, so each notification's tap
        // intent targets the same PendingIntent slot.
        PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
        Notification mNotification = new Notification.Builder(this)
                .setContentTitle(getString(R.string.succesful))
                .setContentText(getString(R.string.downloaddirectory))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(intent)
                .setSound(soundUri)
                .build();

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Id 0 means each new download notification replaces the previous one instead of stacking.
        notificationManager.notify(0, mNotification);
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (webView!=null)
        {
            // pauseTimers and resumeTimers act on all WebViews in the process, so the lifecycle
            // keeps them paired with the activity's own pause and resume.
            webView.resumeTimers();
            webView.onResume();
        }


    }
    @Override
    protected void onPause() {
        super.onPause();

        if (webView!=null)
        {
            webView.pauseTimers();
            webView.onPause();
        }


    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Called after super.onDestroy; the null check covers an activity that was destroyed
        // before onCreate assigned the view.
        if (webView!=null)
            webView.destroy();

    }
    /**
     * Object bound as HTMLOUT. Its annotated method is called from page JavaScript on a WebView
     * background thread, not the UI thread.
     */
    class MyJavaScriptInterface {

        @JavascriptInterface
        public void processHTML(String html) {

            // SCMTrigger receives the page HTML together with both shared lists. When it finishes,
            // isRun is cleared so the next resource load can extract again, and the fab is lit if
            // any video has been caught so far.
            SCMTrigger scmTrigger=new SCMTrigger(list,videolist) {
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    isRun=false;
                    if (videolist.size()>0)
                    {
                        fab.setImageResource(R.mipmap.yesdown);
                    }

                }
            };
            scmTrigger.execute(html);
        }
    }
    /**
     * Downloads params[0] into FRepost under the name params[1]. The outcome travels through
     * fields: error stays null on success, and currentimagepath holds the written file.
     */
    class DownloadFileAsync extends AsyncTask<String,String,String> {
        private String error;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is kept in an activity field so doInBackground can update it, and it is
            // made non-cancelable so it stays up until onPostExecute dismisses it.
            barProgressDialog=new ProgressDialog(WebFSCMActivity.this);
            barProgressDialog.setTitle(getString(R.string.downloading));
            barProgressDialog.setMessage(getString(R.string.downloadprogress));
            barProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            barProgressDialog.setProgress(0);
            barProgressDialog.setMax(100);
            barProgressDialog.show();
            barProgressDialog.setCancelable(false);
        }

        @Override
        protected String doInBackground(String... aurl)
        {
            InputStream input = null;
            OutputStream output = null;
            try
            {
                URL url = new URL(aurl[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // The length and the body both come from this one connection.
                int lengthOfFile = connection.getContentLength();
                input = new BufferedInputStream(connection.getInputStream());
                // Chooses external storage when mounted, otherwise internal files, matching
                // loadVideos so downloaded files appear in the same grid.
                boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
                if (isSDPresent)
                {
                    File folder=new File(Environment.getExternalStorageDirectory() + File.separator + "FRepost/");
                    if(!folder.exists()){
                        folder.mkdir();
                    }
                    currentimagepath=Environment.getExternalStorageDirectory() + File.separator + "FRepost/"+aurl[1];
                    // The name is checked before the output file is opened, so a name that
                    // resolves outside FRepost, such as "../x.mp4", throws before any file is
                    // created.
                    checkInsideFolder(Environment.getExternalStorageDirectory() + File.separator + "FRepost", currentimagepath);
                    output = new FileOutputStream(currentimagepath);
                }
                else
                {
                    File folder=new File(getApplication().getFilesDir() + File.separator +"FRepost/");
                    if(!folder.exists()){
                        folder.mkdir();
                    }
                    currentimagepath=getApplication().getFilesDir() + File.separator +"FRepost/"+aurl[1];
                    checkInsideFolder(getApplication().getFilesDir() + File.separator + "FRepost", currentimagepath);
                    output = new FileOutputStream(currentimagepath);
                }


                // Copies in 1 KB chunks. Progress is computed in long arithmetic: 524288 bytes of
                // 2097152 gives 524288*100/2097152 = 25. With an unknown length (-1 or 0) the bar
                // stays at 0.
                byte data[] = new byte[1024];

                long total = 0;

                int count;
                while ((count = input.read(data)) != -1)
                {
                    total += count;
                    if (lengthOfFile > 0)
                        barProgressDialog.setProgress((int)((total*100)/lengthOfFile));
                    output.write(data, 0, count);
                }


                output.flush();


                output.close();
                input.close();
            } catch (Exception ex){
                // Records the message, or the exception's text when it has none, for onPostExecute
                // to show.
                error=ex.getMessage()!=null ? ex.getMessage() : ex.toString();
                try
                {
                    if (input!=null)
                        input.close();
                    // The partial file is deleted only when the output stream was opened; a
                    // rejected name leaves output null, so nothing is deleted at that path.
                    if (output!=null)
                    {
                        output.close();
                        new File(currentimagepath).delete();
                    }
                } catch (IOException e){
                    e.printStackTrace();
                }
            }
            // The task result is unused; the outcome is carried by the error and currentimagepath
            // fields.
            return null;

        }
        /**
         * Compares canonical paths, which resolve ".." and links. The trailing separator keeps a
         * sibling such as "/s/FRepostX/a" from passing as inside "/s/FRepost".
         */
        private void checkInsideFolder(String folder, String path) throws IOException {
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            if (!target.startsWith(base + File.separator)) {
                throw new IOException("Invalid file name");
            }
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // dismiss the dialog after the file was downloaded
            try
            {
                barProgressDialog.dismiss();
            } catch (Exception ex){
                ex.printStackTrace();
            }
            try
            {
                if (error!=null)
                {
                    Toast.makeText(WebFSCMActivity.this,error, Toast.LENGTH_LONG).show();
                }
                else
                {
                    try
                    {
                        showNotification(currentimagepath);
                    } catch (Exception ex){
                        Toast.makeText(WebFSCMActivity.this,ex.getMessage(), Toast.LENGTH_LONG).show();
                        ex.printStackTrace();
                    }

                }
            } catch (Exception ex){
                ex.printStackTrace();
            }

        }
    }
    /**
     * Reads the stored open count, and shows an interstitial when count % 7 is 1, so on the 2nd,
     * 9th, 16th opening and so on (counts 1, 8, 15 before the increment). The count wraps to 0
     * near Integer.MAX_VALUE, and commit writes synchronously. The method always returns false.
     */
    private boolean addClickCountInterstitial() {
        SharedPreferences settings = getSharedPreferences("videodownload2", Context.MODE_PRIVATE);
        int count = settings.getInt("opened2", 0);
        if ((count % 7) == 1) {
            AdSCMmob.createLoadInterstitial(this, null);
        }
        count++;
        if (count >= Integer.MAX_VALUE - 100) {
            count = 0;
        }
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("opened2", count);
        editor.commit();
        return false;
    }
}
