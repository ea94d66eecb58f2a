package ir.melderel.shahreasb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app in Robolectric, its host here, as a launcher does. It is not a test
 * (surefire's default includes leave it out); run it with {@code mvn test -Dtest=Launch}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent is resolved from the manifest, so this starts whatever activity the
        // app declares as its entry.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = start(launcher);
        System.out.println("Started " + screen.getClass().getSimpleName());
        // The splash hands on from its own timer: wait for the activity it starts.
        long deadline = System.currentTimeMillis() + 10000;
        while (shadowOf(screen).peekNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        Intent next = shadowOf(screen).getNextStartedActivity();
        // With no hand-on before the deadline, the first screen stays the result.
        if (next != null) {
            System.out.println(screen.getClass().getSimpleName() + " finished: " + screen.isFinishing());
            screen = start(next);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        if (screen instanceof MainActivity) {
            System.out.println("WebView loaded: " + shadowOf(((MainActivity) screen).webView).getLastLoadedUrl());
        }
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // The class named by the intent is loaded by reflection, so any activity can be built.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
