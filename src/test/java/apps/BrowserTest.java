/*
 * Drives the web activity of the app under test against App's local server. Each test starts the
 * activity on /page.html. It then feeds addresses straight into the activity's WebViewClient
 * callbacks, as if the page had loaded them. It checks the caught-video list, the button icon,
 * saved files, notifications, toasts, dialogs and ad logs. List items are read by reflection
 * through getUrl, and background work is awaited with App.waitFor. Paths wrapped in name(...)
 * carry the app name, so each parameter run uses its own addresses, because the file map is
 * shared.
 */
package apps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torvevik.cm.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 to 6 and 11: the browser, its caught-video list, downloads and removals, and its ads. */
public class BrowserTest extends AppTest {
    /**
     * Compared for equality with the last loaded URL, so any change of spacing or wording in the
     * activity's script breaks videoTagsOfThePageAreCaught.
     */
    private static final String SCAN = "javascript:HTMLOUT.processHTML(document.documentElement.outerHTML);";

    private String server;
    private Activity browser;
    private WebView webView;
    private ShadowWebView shadowWeb;
    private WebViewClient client;

    @Before
    public void setUp() throws Exception {
        server = App.server();
        App.files.put("/page.html", "<html><body>page</body></html>".getBytes("UTF-8"));
        // 524288 bytes is exactly 0.5 MiB, which the list is expected to show as "0.5 MB". Tests
        // that need a known size or a full download use this file.
        App.files.put("/v/clip.mp4", new byte[524288]);
        // setup() runs create, start and resume, so the URL extra has already been loaded when
        // this returns. The client is taken from the shadow because the tests call its callbacks
        // directly.
        browser = Robolectric.buildActivity(app.web, new Intent().putExtra("URL", server + "/page.html")).setup().get();
        webView = (WebView) browser.findViewById(R.id.webView);
        shadowWeb = shadowOf(webView);
        client = shadowWeb.getWebViewClient();
    }

    private String name(String path) {
        // For example, name("/v/plain.mp4") is "/cm/v/plain.mp4" in the cm run. Most of these
        // paths have no file, so they only need to look like video addresses.
        return "/" + appName + path;
    }

    private void serve(String path, String body) throws Exception {
        App.files.put(path, body.getBytes("UTF-8"));
    }

    private ListView openList() {
        // Clicks the list button on every call, so caught() and caughtCount() reopen the list at
        // each poll.
        browser.findViewById(R.id.btDownloaded).performClick();
        return (ListView) browser.findViewById(R.id.listview);
    }

    private List<String> caught() throws Exception {
        ListAdapter adapter = openList().getAdapter();
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Through App.call because the item class is not public outside its package. The
            // result keeps the adapter's order, which the tests compare against the order of
            // catching.
            urls.add((String) App.call(adapter.getItem(i), "getUrl"));
        }
        return urls;
    }

    private View row(int i) {
        ListView list = (ListView) browser.findViewById(R.id.listview);
        // No recycled view is passed, so the row is built fresh from the adapter's current data.
        return list.getAdapter().getView(i, null, list);
    }

    private int fabImage() {
        // The resource id the button's drawable was made from, compared with R.mipmap.nodown and
        // R.mipmap.yesdown.
        return shadowOf(((ImageButton) browser.findViewById(R.id.fab)).getDrawable()).getCreatedFromResId();
    }

    private void enter(String text) {
        EditText txtSearch = (EditText) browser.findViewById(R.id.txtSearch);
        txtSearch.setText(text);
        // Only the Enter key-down is sent, so the address bar must act on that event alone.
        txtSearch.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void addressBarLoadsSearchesRefusesAndBackSteps() throws Exception {
        assertEquals(server + "/page.html", shadowWeb.getLastLoadedUrl());
        assertEquals(server + "/page.html", ((EditText) browser.findViewById(R.id.txtSearch)).getText().toString());

        enter(server + "/other.html");
        assertEquals(server + "/other.html", shadowWeb.getLastLoadedUrl());
        enter("www.example.com/v");
        assertEquals("http://www.example.com/v", shadowWeb.getLastLoadedUrl());
        enter("funny cats");
        assertTrue(shadowWeb.getLastLoadedUrl(), shadowWeb.getLastLoadedUrl().contains("tbm=vid&q=funny+cats"));

        // The refused host is built from the app's fragments 9 and 8. Entering it must show the
        // toast and must not load it.
        String refused = "https://m." + app.text(9, 8) + ".com/watch?v=1";
        enter(refused);
        assertEquals("This site is not supported", ShadowToast.getTextOfLatestToast());
        assertTrue(!shadowWeb.getLastLoadedUrl().equals(refused));

        // Two entries give a previous page to go back to. After the back step, both the web view
        // and the address bar must show that page.
        shadowWeb.pushEntryToHistory(server + "/page.html");
        shadowWeb.pushEntryToHistory(server + "/other.html");
        browser.onBackPressed();
        assertEquals(server + "/page.html", webView.getUrl());
        assertEquals(server + "/page.html", ((EditText) browser.findViewById(R.id.txtSearch)).getText().toString());
    }

    @Test
    public void catchesEachKindOfVideoOnceAndLightsTheButton() throws Exception {
        assertEquals(R.mipmap.nodown, fabImage());
        String plain = server + name("/v/plain.mp4");
        client.onLoadResource(webView, plain);
        // The same address twice must yield one entry.
        client.onLoadResource(webView, plain);
        assertEquals(R.mipmap.yesdown, fabImage());
        // Two byte ranges of fb.mp4 must collapse to one entry whose address keeps efg=1 and drops
        // bytestart and byteend.
        client.onLoadResource(webView, server + name("/x.fbcdn.net/f/fb.mp4?efg=1&bytestart=0&byteend=99"));
        client.onLoadResource(webView, server + name("/x.fbcdn.net/f/fb.mp4?efg=1&bytestart=100&byteend=199"));
        client.onLoadResource(webView, server + name("/y.cdninstagram.com/i/ig.mp4?tag=1"));

        // A master playlist. The variant with the higher BANDWIDTH is expected, resolved against
        // the master's folder and without its .m3u8 suffix, so high.mp4.m3u8 becomes
        // .../hls/high.mp4.
        serve(name("/hls/master.m3u8"), "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nlow.mp4.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=2\nhigh.mp4.m3u8\n");
        client.onLoadResource(webView, server + name("/hls/master.m3u8"));
        // The playlist is fetched in the background, hence the wait. The 4 entries are plain, fb,
        // ig and hls.
        App.waitFor(() -> caughtCount() == 4);

        // The player config lists a progressive mp4. It is caught through shouldInterceptRequest,
        // and its fetch makes the count reach 5.
        serve(name("/player.vimeo.com/video/77/config"), "{\"request\":{\"files\":{\"progressive\":[{\"mime\":\"video/mp4\",\"url\":\""
                + server + name("/vim/clip.mp4") + "\"}]}},\"video\":{\"title\":\"Vim clip\",\"thumbs\":{\"base\":\"\"}}}");
        client.shouldInterceptRequest(webView, server + name("/player.vimeo.com/video/77/config"));
        App.waitFor(() -> caughtCount() == 5);

        // Built from the app's fragments 1 and 3.
        String dailyHost = "www." + app.text(1, 3) + ".com";
        // Served at a bare path without the name() prefix, since it is addressed by the video id
        // xcm, xym or xpost. Of the two qualities, only the mp4 is expected in the list.
        serve("/player/metadata/video/x" + appName, "{\"title\":\"Daily clip\",\"poster_url\":\"\",\"qualities\":{\"auto\":["
                + "{\"type\":\"application/x-mpegURL\",\"url\":\"" + server + name("/daily/clip.m3u8") + "\"},"
                + "{\"type\":\"video/mp4\",\"url\":\"" + server + name("/daily/clip.mp4") + "\"}]}}");
        // Starting a page on that host must first reset the button to nodown. The metadata fetch
        // then adds the mp4 and lights the button again.
        client.onPageStarted(webView, "https://" + dailyHost + "/video/x" + appName, null);
        assertEquals(R.mipmap.nodown, fabImage());
        App.waitFor(() -> caughtCount() == 6);
        assertEquals(R.mipmap.yesdown, fabImage());

        // Expected in catching order, one entry per video.
        assertEquals(Arrays.asList(plain,
                server + name("/x.fbcdn.net/f/fb.mp4?efg=1"),
                server + name("/y.cdninstagram.com/i/ig.mp4?tag=1"),
                server + name("/hls/high.mp4"),
                server + name("/vim/clip.mp4"),
                server + name("/daily/clip.mp4")), caught());
    }

    private int caughtCount() {
        // BooleanSupplier cannot throw checked exceptions, so a failure of caught() is rethrown as
        // an AssertionError.
        try {
            return caught().size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void videoTagsOfThePageAreCaught() throws Exception {
        // A resource that is not a video must make the activity run SCAN.
        client.onLoadResource(webView, server + "/style.css");
        assertEquals(SCAN, shadowWeb.getLastLoadedUrl());
        // Calls the interface as the page script would. Only the mp4 tag is expected: the webm tag
        // adds nothing, and the poster does not add a second entry.
        App.call(shadowWeb.getJavascriptInterface("HTMLOUT"), "processHTML",
                "<html><body><video src=\"" + server + name("/tag/a.mp4") + "\" poster=\"p.png\"></video>"
                        + "<video src=\"" + server + name("/tag/b.webm") + "\"></video></body></html>");
        // Parsing ends in the background, so the test waits for the lit button before reading the
        // list.
        App.waitFor(() -> fabImage() == R.mipmap.yesdown);
        assertEquals(Arrays.asList(server + name("/tag/a.mp4")), caught());
    }

    @Test
    public void listShowsTitleOrNameAndSizeAndHighlightsTheCurrentVideo() throws Exception {
        serve(name("/player.vimeo.com/video/5/config"), "{\"request\":{\"files\":{\"progressive\":[{\"mime\":\"video/mp4\",\"url\":\""
                + server + name("/vim/titled.mp4") + "\"}]}},\"video\":{\"title\":\"Titled clip\",\"thumbs\":{\"base\":\"\"}}}");
        client.shouldInterceptRequest(webView, server + name("/player.vimeo.com/video/5/config"));
        App.waitFor(() -> caughtCount() == 1);
        // Unprefixed, so the size comes from setUp's 524288-byte file: 524288 / 1048576 = 0.5,
        // shown as "0.5 MB".
        client.onLoadResource(webView, server + "/v/clip.mp4");
        App.waitFor(() -> "0.5 MB".equals(((TextView) row(1).findViewById(R.id.lblFileSize)).getText().toString()));

        // Back to the browser, then clip.mp4 is loaded again so it becomes the current video. The
        // button must then show the list and hide the web view.
        browser.findViewById(R.id.btBrowser).performClick();
        assertEquals(View.VISIBLE, browser.findViewById(R.id.lyWebView).getVisibility());
        client.onLoadResource(webView, server + "/v/clip.mp4");
        browser.findViewById(R.id.fab).performClick();
        assertEquals(View.VISIBLE, browser.findViewById(R.id.lyDownloaded).getVisibility());
        assertEquals(View.GONE, browser.findViewById(R.id.lyWebView).getVisibility());

        assertEquals("Titled clip", ((TextView) row(0).findViewById(R.id.lblHeader)).getText().toString());
        assertEquals("clip.mp4", ((TextView) row(1).findViewById(R.id.lblHeader)).getText().toString());
        assertEquals("0.5 MB", ((TextView) row(1).findViewById(R.id.lblFileSize)).getText().toString());
        // Only the current video's row gets the 0xFFAA99AA background, and the other row has none.
        assertTrue(row(0).findViewById(R.id.ly).getBackground() == null);
        assertEquals(0xFFAA99AA, ((ColorDrawable) row(1).findViewById(R.id.ly).getBackground()).getColor());
    }

    @Test
    public void rowWithoutPosterShowsAFrameOfTheVideo() throws Exception {
        // one video whose size is known, and one whose size can't be fetched
        String[] urls = {server + "/v/clip.mp4", "http://127.0.0.1:1" + name("/frame/f.mp4")};
        Bitmap frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        for (String url : urls) {
            // Registers the frame the shadow retriever returns for this url at time 1.
            ShadowMediaMetadataRetriever.addFrame(url, new HashMap<String, String>(), 1, frame);
            client.onLoadResource(webView, url);
        }
        // A public static field of the web activity. The wait reads it under its own lock until
        // the first url has a size, so the list opens after that fetch.
        Map<?, ?> sizes = (Map<?, ?>) app.web.getField("fileSizeMap").get(null);
        App.waitFor(() -> {
            synchronized (sizes) {
                return sizes.containsKey(urls[0]);
            }
        });
        openList();
        for (int i = 0; i < urls.length; i++) {
            final ImageView image = (ImageView) row(i).findViewById(R.id.image);
            // Each row's image must end up as a bitmap that sameAs reports pixel-equal to frame.
            App.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) image.getDrawable()).getBitmap().sameAs(frame));
        }
    }

    @Test
    public void reboundRowKeepsItsOwnImage() throws Exception {
        String first = server + name("/frame/first.mp4");
        ShadowMediaMetadataRetriever.addFrame(first, new HashMap<String, String>(), 1,
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        client.onLoadResource(webView, first);
        client.onLoadResource(webView, server + name("/frame/second.mp4"));
        ListView list = openList();
        // On the platform this is a ThreadPoolExecutor, so its completed-task count shows when the
        // frame fetch has ended.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;

        // the first video's frame is fetched, and the row is rebound before the frame is shown
        long done = pool.getCompletedTaskCount();
        View row = list.getAdapter().getView(0, null, list);
        // Waits without idling the main looper, so the fetched frame's result stays queued and is
        // not yet applied to the row.
        for (int i = 0; i < 1000 && pool.getCompletedTaskCount() == done; i++) {
            Thread.sleep(10);
        }
        // Rebinds the same view to the second video while the first video's result is still
        // pending.
        list.getAdapter().getView(1, row, list);
        // Two more completed tasks cover both frame fetches. Waiting also idles the looper, which
        // lets the first fetch's late result run.
        App.waitFor(() -> pool.getCompletedTaskCount() >= done + 2);
        ImageView image = (ImageView) row.findViewById(R.id.image);
        // The row now belongs to the second video, which has no registered frame. It must still
        // show the wait icon, not the first video's frame.
        assertEquals(R.mipmap.wait, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    private List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    private File saved(String fileName) {
        // For example, <filesDir>/IFDDownloader/clip.mp4 in the cm run.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), app.folder + "/" + fileName);
    }

    @Test
    public void downloadsSaveIntoTheAppFolderAndNotify() throws Exception {
        // The fb entry is downloaded by its address with efg=1. The server ignores the query, so
        // this 3000-byte body is what fb.mp4 must contain.
        App.files.put("/x.fbcdn.net/f/fb.mp4", new byte[3000]);
        App.files.put("/v/tap.mp4", new byte[2000]);
        client.onLoadResource(webView, server + "/v/clip.mp4");
        client.onLoadResource(webView, server + "/x.fbcdn.net/f/fb.mp4?efg=1&bytestart=0");
        client.onLoadResource(webView, server + "/v/tap.mp4");
        openList();

        // the row's own download button
        row(0).findViewById(R.id.btDownload).performClick();
        // A length of 524288 shows the whole body was written, and the title shows that one
        // notification reports it.
        App.waitFor(() -> notifications().size() == 1 && saved("clip.mp4").length() == 524288);
        assertEquals("Download successful", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        row(1).findViewById(R.id.btDownload).performClick();
        App.waitFor(() -> saved("fb.mp4").length() == 3000);

        // a tap on the row's image: the browser's own download, with its progress dialog
        row(2).findViewById(R.id.image).performClick();
        App.waitFor(() -> saved("tap.mp4").length() == 2000);
        assertArrayEquals(new byte[2000], Files.readAllBytes(saved("tap.mp4").toPath()));
        // The progress dialog must be dismissed once the file is complete.
        App.waitFor(() -> !ShadowAlertDialog.getLatestDialog().isShowing());
    }

    @Test
    public void failedDownloadShowsItsMessage() throws Exception {
        // No file exists under this path, so the server answers 404. Both download routes must
        // then show a toast naming the file.
        client.onLoadResource(webView, server + name("/gone/missing.mp4"));
        openList();
        row(0).findViewById(R.id.btDownload).performClick();
        App.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("missing.mp4"));
        // Clears the first toast so the second wait cannot pass on it.
        ShadowToast.reset();
        row(0).findViewById(R.id.image).performClick();
        App.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("missing.mp4"));
        // Failures must not post any notification.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void deleteAsksAndRemovesTheRowOnYesOnly() throws Exception {
        client.onLoadResource(webView, server + name("/d/one.mp4"));
        client.onLoadResource(webView, server + name("/d/two.mp4"));
        ListView list = openList();

        row(0).findViewById(R.id.btDelete).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure?", shadowOf(ask).getMessage().toString());
        // No keeps both rows. Idling runs whatever the click posted to the main looper before the
        // count is read.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());

        row(0).findViewById(R.id.btDelete).performClick();
        // Yes removes only the first row, leaving two.mp4.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(server + name("/d/two.mp4")), caught());
    }

    @Test
    public void browserAsksForABannerAndEverySeventhOpenForAnInterstitial() throws Exception {
        // The first setup must log one "banner" line and no "interstitial" line under the app's ad
        // tag. A second setup must raise the counts to 2 and 1.
        assertEquals(1, adRequests("banner"));
        assertEquals(0, adRequests("interstitial"));
        Robolectric.buildActivity(app.web, new Intent().putExtra("URL", server + "/page.html")).setup();
        assertEquals(2, adRequests("banner"));
        assertEquals(1, adRequests("interstitial"));
    }

    private int adRequests(String kind) {
        int count = 0;
        // Counts log lines under app.ad whose message starts with kind.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(app.ad)) {
            if (item.msg.startsWith(kind)) {
                count++;
            }
        }
        return count;
    }
}
