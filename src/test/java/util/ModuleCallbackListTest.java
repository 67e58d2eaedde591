/*
 * Records updates with a binder-stub callback and then drains the list's own handler looper,
 * because deliveries are posted to that handler and not made inside update. The last test covers
 * the static forms that take an array of lists indexed by update code and an optional cache of
 * last-sent values.
 */
package util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.valdetra.ipc.IModuleCallback;

import java.util.ArrayList;
import java.util.List;

import app.HeadUnit;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A module pushes its values to the callbacks registered for each update code. */
@RunWith(HeadUnit.Runner.class)
public class ModuleCallbackListTest {
    /**
     * Logs each update as "code:first int", or "code:-" when no ints came.
     */
    static class Recorder extends IModuleCallback.Stub {
        final List<String> got = new ArrayList<>();

        @Override
        public void update(int updateCode, int[] ints, float[] flts, String[] strs) {
            got.add(updateCode + ":" + (ints == null ? "-" : ints[0]));
        }
    }

    private static void deliver(ModuleCallbackList list) {
        shadowOf(list.handler.getLooper()).idle();
    }

    @Test
    public void callbackRegisteredForACodeReceivesThatCodeAndNoOther() {
        ModuleCallbackList list = new ModuleCallbackList();
        Recorder cb = new Recorder();
        list.register(cb, 5);
        // Code 6 has no registration, so this update reaches nobody.
        list.update(5, 7);
        list.update(6, 8);
        deliver(list);
        assertEquals(List.of("5:7"), cb.got);
    }

    @Test
    public void unregisterDropsOnlyThatCodeAndASecondRegisterAddsToTheSameCallback() {
        ModuleCallbackList list = new ModuleCallbackList();
        Recorder cb = new Recorder();
        list.register(cb, 1);
        list.register(cb, 2);
        // One callback registered under two codes is counted once.
        assertEquals(1, list.getRegisteredCallbackCount());
        list.unregister(cb, 1);
        list.update(1, 10);
        list.update(2, 20);
        deliver(list);
        assertEquals(List.of("2:20"), cb.got);
    }

    @Test
    public void slotArrayFormsSendOnlyThroughASetSlotAndOnlyOnChange() {
        ModuleCallbackList[] slots = new ModuleCallbackList[4];
        ModuleCallbackList list = new ModuleCallbackList();
        Recorder cb = new Recorder();
        // The callback is registered on this list for codes 2 and 3, but only slot 2 points at the
        // list.
        ModuleCallbackList.register(list, cb, 2);
        ModuleCallbackList.register(list, cb, 3);
        slots[2] = list;
        int[] cache = {0, 0, 0, 0};
        ModuleCallbackList.update(slots, cache, 2, 9);
        // The cache already holds 9 for code 2, so this repeat is not sent.
        ModuleCallbackList.update(slots, cache, 2, 9);
        // Slot 3 is null, so nothing is sent, yet the cache still takes 4, as the final array
        // shows.
        ModuleCallbackList.update(slots, cache, 3, 4);
        // Code 9 has no slot in the four-element array; the call neither sends nor throws.
        ModuleCallbackList.update(slots, 9, 1);
        deliver(list);
        assertEquals(List.of("2:9"), cb.got);
        assertArrayEquals(new int[]{0, 0, 9, 4}, cache);
    }
}
