/*
 * Drives the gestrue module with numbered commands after the MCU is on. Each command is followed
 * by draining the module's own looper. The function map is read back by registering a new recorder
 * with replay on. An edit (commands 0 and 1) leaves the map the callbacks see empty until command
 * 3 commits it.
 */
package module.gesture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import app.HeadUnit;

import com.valdetra.ipc.IRemoteModule;

import java.util.List;

import module.main.ModuleMainTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The .gestrue module maps a gesture to a key function; an edit takes effect when committed. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class GestureModuleTest {

    /** The function map as a caller that registers for it (code 1, replay on) is told it. */
    private static List<String> functions(IRemoteModule gestures) throws Exception {
        // A new recorder for every read, so `got` holds only what this registration replays and
        // never entries from an earlier read.
        ModuleMainTest.Recorder cb = new ModuleMainTest.Recorder();
        // Replay 1 makes the module send its current map for code 1 at registration, with no
        // change needed.
        gestures.register(cb, 1, 1);
        // The replayed update is queued on the callback list's handler, so its looper is drained
        // before the list is returned.
        shadowOf(GestureModule.getInstance().getCallbackList().handler.getLooper()).idle();
        return cb.got;
    }

    private static void send(IRemoteModule gestures, int cmd, int... ints) throws Exception {
        gestures.cmd(cmd, ints, null, null);
        // Commands run on the module's looper, so draining it means the command has taken effect
        // before the caller's next step.
        shadowOf(GestureModule.getInstance().looper).idle();
    }

    @Test
    public void anEditedGestureTakesEffectOnlyWhenCommitted() throws Exception {
        HeadUnit.start();
        IRemoteModule gestures = HeadUnit.bind("gestrue");
        // the module loads its stored maps once the MCU is on
        HeadUnit.mcuOn();
        // Commands 0 and 1 both name gesture 5 and together describe the edit; neither is
        // committed yet.
        send(gestures, 0, 5, 1);
        send(gestures, 1, 5, 87);
        // Before the commit the replay holds nothing, so the edit has not reached the map.
        assertEquals(List.of(), functions(gestures));
        // Command 3 carries no ints and commits the pending edit.
        send(gestures, 3);
        // After the commit the replay holds one entry for gesture 5, mapped to 87.
        assertEquals(List.of("1:[5, 87]"), functions(gestures));
    }
}
