/*
 * Builds the error screen through its full lifecycle and clicks its button. It then checks through
 * Robolectric's shadow that MainActivity is the next activity started and that the error screen is
 * finishing.
 */
package ir.melderel.shahreasb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorssTest {

    @Test
    public void retryButtonStartsMainActivityAndFinishes() {
        Errorss errorss = Robolectric.buildActivity(Errorss.class).setup().get();

        errorss.findViewById(R.id.button).performClick();

        assertEquals(MainActivity.class.getName(),
                shadowOf(errorss).getNextStartedActivity().getComponent().getClassName());
        assertTrue(errorss.isFinishing());
    }
}
