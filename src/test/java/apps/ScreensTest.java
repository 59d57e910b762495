package apps;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 9 and 10: the how-to screen and the tab screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> apps() {
        return App.all();
    }

    private final String appName;
    private App app;

    public ScreensTest(String appName) {
        this.appName = appName;
    }

    @Before
    public void setUp() throws Exception {
        app = new App(appName);
    }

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
        assertEquals(1, content.getChildCount());
    }
}
