/*
 * Adds a listener to `EventMain.NE_RADAR` and feeds it six payloads: repeats, a short array and a
 * non-array. The asserts show that just two arrays come through, {15, 7} and {16, 7}, in that
 * order.
 */
package module.main;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import util.INotify;

/** The radar views redraw from NE_RADAR, which passes on a radar level only when it changes. */
@RunWith(RobolectricTestRunner.class)
public class EventMainTest {

    @Test
    public void radarLevelIsPassedOnOnlyWhenItChanges() {
        final List<int[]> seen = new ArrayList<>();
        INotify listener = new INotify() {
            @Override
            public void onNotify(Object p) {
                // The cast is safe here because only int arrays reach the listener: the String
                // payload below never arrives.
                seen.add((int[]) p);
            }
        };
        EventMain.NE_RADAR.addNotify(listener);
        // {15, 0} is not among the two payloads the asserts expect, so it is not passed on.
        EventMain.NE_RADAR.onNotify(new int[]{15, 0});
        EventMain.NE_RADAR.onNotify(new int[]{15, 7});
        // The same level as the previous call, so it is dropped.
        EventMain.NE_RADAR.onNotify(new int[]{15, 7});
        // The first value changes from 15 to 16, so this one is passed on.
        EventMain.NE_RADAR.onNotify(new int[]{16, 7});
        // A one-element array and the String below are both left out of `seen`.
        EventMain.NE_RADAR.onNotify(new int[]{15});
        EventMain.NE_RADAR.onNotify("not a level");
        // Six calls yield two notifications: {15, 7} and {16, 7}.
        assertEquals(2, seen.size());
        assertEquals(15, seen.get(0)[0]);
        assertEquals(7, seen.get(0)[1]);
        assertEquals(16, seen.get(1)[0]);
    }
}
