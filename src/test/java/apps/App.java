/*
 * Maps a short app name to that app's package and classes by reflection, so that one set of tests
 * can drive all three apps. The class also holds static helpers that every test shares. These are
 * a single local HTTP server that answers from the in-memory files map, a URL handler that sends
 * each https request to that server, a loop that runs the main looper until a condition holds, and
 * a reflective call for package-private objects. Tests store bodies in files before causing a
 * request. server() must have run before any https address is opened.
 */
package apps;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** One of the three apps, by the class names that ../shared/JOBS.md gives it, and what its tests share. */
public class App {
    public final String name, pkg, folder, ad;
    public final Class<? extends Activity> start, web, medias, down, howTo, tab;
    public final Class<?> trigger, texts;

    public App(String name) throws Exception {
        this.name = name;
        // Read by fixed index below, so each array must keep this order: package, folder, six
        // activity names, trigger, texts, ad tag.
        String[] c;
        switch (name) {
            case "cm":
                c = new String[]{"com.torvevik.cm", "IFDDownloader", "StartFActivity", "WebFActivity", "MediasFActivity",
                        "DownFActivity", "HUActivity", "Tab1FActivity", "FTrigger", "JsonTriggF", "AdFmob"};
                break;
            case "ym":
                c = new String[]{"com.ellador.ym", "YMDownloader", "StartFYActivity", "WebFYActivity", "MediasFYActivity",
                        "DownFYActivity", "HowUActivity", "Tab1FYActivity", "FYTrigger", "JsonTriggFY", "AdFYmob"};
                break;
            // Any name other than "cm" or "ym" selects the post app.
            default:
                c = new String[]{"com.alrinor.post", "FRepost", "StartSCMActivity", "WebFSCMActivity", "MediasFSCMActivity",
                        "DownSCMActivity", "HowUSCMActivity", "Tab1FSCMActivity", "SCMTrigger", "JsonTriggerFSCM", "AdSCMmob"};
        }
        pkg = c[0];
        folder = c[1];
        start = activity(c[2]);
        web = activity(c[3]);
        medias = activity(c[4]);
        down = activity(c[5]);
        howTo = activity(c[6]);
        tab = activity(c[7]);
        // Class.forName throws ClassNotFoundException for a missing name, so renaming any listed
        // class makes every test's setup fail in the constructor.
        trigger = Class.forName(pkg + "." + c[8]);
        texts = Class.forName(pkg + "." + c[9]);
        // Kept as a plain string because the tests use it only as a log tag when counting ad
        // requests.
        ad = c[10];
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activity(String simpleName) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(pkg + "." + simpleName);
    }

    /** The concatenation of the app's own hidden fragments, e.g. text(1, 3). */
    public String text(int... parts) throws Exception {
        // Reads the static field named "s" plus each number from the texts class, in argument
        // order. For example, text(9, 8) joins s9 then s8. An unknown number throws
        // NoSuchFieldException.
        StringBuilder sb = new StringBuilder();
        for (int part : parts) {
            sb.append(texts.getField("s" + part).get(null));
        }
        return sb.toString();
    }

    // ---- a local HTTP server on 127.0.0.1; every https address is routed to it ----

    public static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private static HttpServer server;

    /**
     * Synchronized and guarded by the null check, so one server is created per class loader. Port
     * 0 lets the system choose a free port.
     */
    public static synchronized String server() throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                byte[] body = files.get(exchange.getRequestURI().getPath());
                // An unknown path answers 404 with length -1, which HttpServer treats as no body.
                // A known path answers 200 with its exact byte length.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
                // Ends the exchange on both branches, including the 404 one where no body stream
                // was opened.
                exchange.close();
            });
            // Daemon threads, so the server's pool does not keep the JVM alive after the tests
            // end.
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }));
            server.start();
            // Published as a system property so that a handler installed by another class loader
            // can still find the current server's address.
            System.setProperty("apps.test.server", "http://127.0.0.1:" + server.getAddress().getPort());
            try {
                URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL u) throws java.io.IOException {
                        return new URL(System.getProperty("apps.test.server") + u.getFile()).openConnection();
                    }
                });
            } catch (Error alreadySet) {
                // set by an earlier class loader; it reads the server's address at each call
            }
        }
        return System.getProperty("apps.test.server");
    }

    // ---- waiting for background work, as the main looper would see it ----

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of 10 ms each, about 10 s plus the work's own time. Each round first
        // runs what is queued on the main looper, so results that background work posts to the UI
        // thread are applied before the check.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met within 10 s");
    }

    /** Calls a public method of a package-private class, as the WebView calls a script's interface. */
    public static Object call(Object target, String method, Object... args) throws Exception {
        // getMethods lists only public methods, including inherited ones. The first method whose
        // name and parameter count match is used, and argument types are not compared.
        // setAccessible is needed because the declaring class is package-private.
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }
}
