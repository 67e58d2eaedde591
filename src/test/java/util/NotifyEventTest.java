/*
 * The first test works on the shared EventUtil.NE_GPS_SPEED and removes both tasks at its end so
 * the event is left without them; the second uses a fresh NotifyEventParam.
 */
package util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import app.HeadUnit;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The modules' events (acc on, GPS speed ...) run the tasks registered on them. */
@RunWith(HeadUnit.Runner.class)
public class NotifyEventTest {

    @Test
    public void addNotifyWithOneRunsAtOnceAndEachTaskRunsOncePerEvent() {
        List<String> ran = new ArrayList<>();
        Runnable a = () -> ran.add("a");
        Runnable b = () -> ran.add("b");
        NotifyEvent event = EventUtil.NE_GPS_SPEED;
        // A second argument of 1 runs the task at once as well as registering it.
        event.addNotify(a, 1);
        // Adding the same task again does not add a second entry: the next event runs a once.
        event.addNotify(a, 0);
        event.addNotify(b, 0);
        assertEquals(List.of("a"), ran);
        event.onNotify();
        // One "a" from the immediate run, then a and b once each for this event.
        assertEquals(List.of("a", "a", "b"), ran);
        event.removeNotify(a);
        event.onNotify();
        assertEquals(List.of("a", "a", "b", "b"), ran);
        event.removeNotify(b);
    }

    @Test
    public void notifyEventParamHandsTheValueToEachListenerUntilRemoved() {
        List<Object> got = new ArrayList<>();
        INotify listener = got::add;
        NotifyEventParam event = new NotifyEventParam();
        event.addNotify(listener);
        // The duplicate add is ignored, which the count of 1 below confirms.
        event.addNotify(listener);
        event.onNotify(new int[]{7});
        assertEquals(1, event.notifyCnt());
        assertEquals(7, ((int[]) got.get(0))[0]);
        event.removeNotify(listener);
        // After removal no listener is left, so neither this value nor any later one is recorded.
        event.onNotify(8);
        assertEquals(1, got.size());
        assertEquals(0, event.notifyCnt());
    }
}
