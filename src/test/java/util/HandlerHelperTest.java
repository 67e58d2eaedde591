/*
 * Posts two 100 ms jobs on the UI handler through HandlerHelper, removes one, and steps the main
 * looper up to the exact edge of the delay.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Delayed jobs are posted and cancelled from any thread through HandlerHelper. */
@RunWith(RobolectricTestRunner.class)
public class HandlerHelperTest {

    @Test
    public void postedTaskRunsAfterItsDelayUnlessRemovedFirst() {
        List<String> ran = new ArrayList<>();
        Runnable kept = () -> ran.add("kept");
        Runnable dropped = () -> ran.add("dropped");
        HandlerHelper.postDelayed(HandlerUI.getInstance(), kept, 100);
        HandlerHelper.postDelayed(HandlerUI.getInstance(), dropped, 100);
        // Only the main looper is ever idled, so HandlerUI's jobs run on it here.
        shadowOf(Looper.getMainLooper()).idle();
        HandlerHelper.removeCallbacks(HandlerUI.getInstance(), dropped);
        // At 99 ms nothing has run, and one more millisecond runs the kept job, so the delay
        // counts from the post and the removed job never runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        assertEquals(List.of(), ran);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of("kept"), ran);
    }
}
