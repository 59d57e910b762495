/*
 * The runner makes one instance per test and per app name and injects appName. JUnit then runs
 * this superclass's setUpApp before the subclass's own @Before methods, so app is ready when they
 * start.
 */
package apps;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;

/** Runs each test once for each of the three apps. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public abstract class AppTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> apps() {
        return Arrays.asList(new Object[]{"cm"}, new Object[]{"ym"}, new Object[]{"post"});
    }

    @ParameterizedRobolectricTestRunner.Parameter
    public String appName;

    protected App app;

    @Before
    public void setUpApp() throws Exception {
        app = new App(appName);
    }
}
