/*
 * Starts the how-to and tab screens on their own, without an intent, and checks their visible
 * result. The how-to screen's Got it button must finish the activity, and the tab screen must
 * place exactly one root view in its content frame.
 */
package apps;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 9 and 10: the how-to screen and the tab screen. */
public class ScreensTest extends AppTest {
    @Test
    public void gotItClosesTheHowToScreen() {
        Activity howTo = Robolectric.buildActivity(app.howTo).setup().get();
        android.widget.Button gotIt = (android.widget.Button) howTo.findViewById(com.torvevik.cm.R.id.btGot);
        assertEquals("Got it", gotIt.getText().toString());
        assertFalse(howTo.isFinishing());
        gotIt.performClick();
        assertTrue(howTo.isFinishing());
    }

    @Test
    public void tabScreenShowsItsLayout() {
        Activity tab = Robolectric.buildActivity(app.tab).setup().get();
        ViewGroup content = (ViewGroup) tab.findViewById(android.R.id.content);
        // setContentView adds the inflated layout as the only child of android.R.id.content.
        assertEquals(1, content.getChildCount());
    }
}
