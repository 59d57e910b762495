/*
 * Drives the scanner screen and the trigger task directly under Robolectric to check how page HTML
 * becomes a video list. The first test feeds resource loads to the web view client and watches the
 * web view's last loaded URL to see when the scanning JavaScript is injected. It then pushes HTML
 * through the HTMLOUT interface the way that script would. The second test runs the trigger on the
 * same page and checks which videos and posters it keeps.
 */
package apps;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torvevik.cm.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: the page scanner hands its page's HTML to the trigger, which collects the page's videos. */
public class ScannerTest extends AppTest {
    /**
     * Loading this URL makes the page pass its own HTML to the HTMLOUT interface.
     */
    private static final String SCAN = "javascript:HTMLOUT.processHTML(document.documentElement.outerHTML);";
    /**
     * The page holds four videos: a.mp4 with a poster, b.MP4 without one, a webm, and a.mp4 again
     * with another poster. The expected results keep a and b in that order, with a's first poster
     * and an empty poster for b.
     */
    private static final String PAGE = "<html><body>"
            + "<video src=\"http://127.0.0.1/a.mp4\" poster=\"http://127.0.0.1/a.png\"></video>"
            + "<video src=\"http://127.0.0.1/b.MP4\"></video>"
            + "<video src=\"http://127.0.0.1/c.webm\" poster=\"http://127.0.0.1/c.png\"></video>"
            + "<video src=\"http://127.0.0.1/a.mp4\" poster=\"http://127.0.0.1/again.png\"></video>"
            + "</body></html>";

    @Test
    public void scannerOpensItsPageAndHandsItsHtmlToTheTrigger() throws Exception {
        Activity scanner = Robolectric.buildActivity(app.down, new Intent().putExtra("url", "http://127.0.0.1/page.html")).setup().get();
        WebView webView = (WebView) scanner.findViewById(R.id.webView);
        ShadowWebView shadowWeb = shadowOf(webView);
        WebViewClient client = shadowWeb.getWebViewClient();
        assertEquals("http://127.0.0.1/page.html", shadowWeb.getLastLoadedUrl());

        // One resource load is enough to start a scan, seen as the last loaded URL becoming SCAN.
        client.onLoadResource(webView, "http://127.0.0.1/a.css");
        assertEquals(SCAN, shadowWeb.getLastLoadedUrl());
        // while a scan runs, further resources start none
        webView.loadUrl("http://127.0.0.1/page.html");
        client.onLoadResource(webView, "http://127.0.0.1/b.css");
        // The page was reloaded first so that this check means something: had b.css started a
        // scan, the last URL would be SCAN again.
        assertEquals("http://127.0.0.1/page.html", shadowWeb.getLastLoadedUrl());

        App.call(shadowWeb.getJavascriptInterface("HTMLOUT"), "processHTML", PAGE);
        // The condition holds only when a fresh resource load has started a new scan, which shows
        // the scan fed by processHTML has ended.
        App.waitFor(() -> {
            client.onLoadResource(webView, "http://127.0.0.1/c.css");
            return SCAN.equals(shadowWeb.getLastLoadedUrl());
        });

        // the videos that the scans find stay with the scanner, each once
        App.call(shadowWeb.getJavascriptInterface("HTMLOUT"), "processHTML", PAGE);
        // The page is loaded again so that SCAN becomes the last URL only if d.css starts a new
        // scan.
        webView.loadUrl("http://127.0.0.1/page.html");
        App.waitFor(() -> {
            client.onLoadResource(webView, "http://127.0.0.1/d.css");
            return SCAN.equals(shadowWeb.getLastLoadedUrl());
        });
        // videolist is private to the scanner, so it is read by reflection. After two scans of the
        // same page it must hold a and b once each.
        Field found = app.down.getDeclaredField("videolist");
        found.setAccessible(true);
        assertEquals(Arrays.asList("http://127.0.0.1/a.mp4", "http://127.0.0.1/b.MP4"), urls((List<?>) found.get(scanner)));
    }

    /**
     * Maps each video object to its getUrl result in list order, so the list can be compared with
     * plain strings.
     */
    private static List<Object> urls(List<?> videos) throws Exception {
        List<Object> urls = new ArrayList<>();
        for (Object video : videos) {
            urls.add(App.call(video, "getUrl"));
        }
        return urls;
    }

    @Test
    public void triggerCollectsEachMp4VideoOnceWithItsPoster() throws Exception {
        ArrayList<String> posters = new ArrayList<>();
        ArrayList<Object> videos = new ArrayList<>();
        // The trigger is built with the two lists it fills, posters first and videos second, and
        // gets the whole page as its single argument.
        AsyncTask<String, ?, ?> trigger = (AsyncTask<String, ?, ?>) app.trigger
                .getConstructor(ArrayList.class, ArrayList.class).newInstance(posters, videos);
        // get() waits for the background work. Idling the main looper then runs what the task
        // posts to the main thread, so the lists and isRun are settled before the asserts.
        trigger.execute(PAGE).get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("http://127.0.0.1/a.mp4", "http://127.0.0.1/b.MP4"), urls(videos));
        assertEquals(Arrays.asList("http://127.0.0.1/a.png", ""), posters);
        assertEquals(false, App.call(trigger, "isRun"));
    }
}
