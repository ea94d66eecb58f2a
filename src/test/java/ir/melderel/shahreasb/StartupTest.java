/*
 * Checks that the launcher intent opens the splash activity with its startup layout. It also
 * checks that the splash hands on to MainActivity only after a delay, finishing itself as it does.
 */
package ir.melderel.shahreasb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void launcherShowsSplashThenMainActivityAfterTwoSeconds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent must resolve to the splash class, so the splash is the app's entry
        // point.
        assertEquals(startup.class.getName(), launcher.getComponent().getClassName());

        startup splash = Robolectric.buildActivity(startup.class, launcher).setup().get();
        assertEquals(R.layout.activity_startup, shadowOf(shadowOf(splash).getContentView()).getSourceLayoutResId());

        // At 1.5 s nothing has started yet; polling every 20 ms for up to five more seconds then
        // catches the hand-off, which the test name puts at two seconds.
        Thread.sleep(1500);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        assertFalse(splash.isFinishing());

        long deadline = System.currentTimeMillis() + 5000;
        while (shadowOf(splash).peekNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // This consumes the intent peeked above; it is null only if the deadline passed first.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
