/*
 * Checks that an app's launcher activity, found by querying the package manager for MAIN/LAUNCHER
 * activities, starts and that each of its four buttons opens the expected screen. The address
 * typed into the text field must reach the browser and scanner screens through their intent
 * extras. Each opened screen must then start from the intent it received.
 */
package apps;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: each app starts from its launcher, found as Android's launcher finds it, and opens every screen. */
public class LauncherTest extends AppTest {
    @Test
    public void launcherOpensEachScreenWithTheTypedAddress() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Only activities whose class lies in app.pkg count. If several match, the last one
        // returned wins. If none matches, launcher stays null and the assertion below fails,
        // naming the package.
        String launcher = null;
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.startsWith(app.pkg + ".")) {
                launcher = info.activityInfo.name;
            }
        }
        assertNotNull("no MAIN/LAUNCHER activity in " + app.pkg, launcher);
        // The start intent copies the MAIN/LAUNCHER intent and names the chosen component, so the
        // activity receives the same intent a launcher would send.
        Intent start = new Intent(main).setComponent(new ComponentName(RuntimeEnvironment.getApplication(), launcher));
        Activity activity = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), start).setup().get();

        ((EditText) activity.findViewById(com.torvevik.cm.R.id.txtUrl)).setText("http://127.0.0.1/page.html");
        int[] buttons = {com.torvevik.cm.R.id.btOpenBrowser, com.torvevik.cm.R.id.btOpenScanner,
                com.torvevik.cm.R.id.btOpenHowTo, com.torvevik.cm.R.id.btOpenTab};
        Class<?>[] screens = {app.web, app.down, app.howTo, app.tab};
        // The three arrays run in parallel. The browser must carry the address under "URL" and the
        // scanner under "url", while no extra is checked for the how-to and tab screens.
        String[] extras = {"URL", "url", null, null};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            // getNextStartedActivity takes the intent off the shadow's queue, so each click is
            // checked only against the intent it started.
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            if (extras[i] != null) {
                assertEquals("http://127.0.0.1/page.html", opened.getStringExtra(extras[i]));
            }
            // the screen itself starts from that intent
            Robolectric.buildActivity(screens[i].asSubclass(Activity.class), opened).setup();
        }
    }
}
