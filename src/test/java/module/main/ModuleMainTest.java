/*
 * Checks that a source switch sent to the main module before the MCU is on is only stored as
 * `DataMain.sAppIdUIRequest` and sends no frame. After `HeadUnit.mcuOn`, a second switch goes out
 * as the MCU state frame and comes back to the callbacks as the new app id. `Recorder` is also the
 * shared callback recorder that the other module tests use.
 */
package module.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.HeadUnit;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.IRemoteModule;

import dev.ToolkitDev;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The .main module: a source switch a caller sends goes to the MCU and back to the callbacks. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ModuleMainTest {
    /**
     * Turns each update into one string, the code plus the ints, so a test can compare a whole
     * sequence with a `List.of` of strings.
     */
    public static class Recorder extends IModuleCallback.Stub {
        public final List<String> got = new ArrayList<>();

        @Override
        public synchronized void update(int updateCode, int[] ints, float[] flts, String[] strs) {
            // For example update(0, {1}, ...) gives "0:[1]"; null ints give "0:null". Floats and
            // strings are not recorded.
            got.add(updateCode + ":" + Arrays.toString(ints));
        }
    }

    @Test
    public void aSourceSwitchWaitsForTheMcuThenGoesToItAsItsStateFrameAndToTheCallbacksAsTheNewAppId() throws Exception {
        HeadUnit.start();
        IRemoteModule main = HeadUnit.bind("main");
        Recorder cb = new Recorder();
        // Code 0 is the app id update; replay 0 sends nothing at registration.
        main.register(cb, 0, 0);
        ModuleMain module = ModuleMain.getInstance();
        // Sent before the MCU is on: the switch to 3 is kept as the request and no frame goes out.
        main.cmd(0, new int[]{3}, null, null);
        shadowOf(module.looper).idle();
        // the MCU has sent nothing yet: the switch is only remembered as the UI's request
        assertEquals(3, DataMain.sAppIdUIRequest);
        // The frame that app 3 would map to has not been sent.
        assertFalse(HeadUnit.sent(ToolkitDev.packFrameMcu(1, 0, CmdMain.MCU_STATE_BTAV)));

        HeadUnit.mcuOn();
        // Now that the MCU is on, the switch to 1 is acted on.
        main.cmd(0, new int[]{1}, null, null);
        shadowOf(module.looper).idle();
        // The app id update goes through the callback handler, so it is drained after the module
        // looper.
        shadowOf(module.getCallbackList().handler.getLooper()).idle();
        assertTrue(HeadUnit.sent(ToolkitDev.packFrameMcu(1, 0, CmdMain.MCU_STATE_RADIO)));
        // Only one entry: the earlier request for 3 never reached the callbacks.
        assertEquals(List.of("0:[1]"), cb.got);
    }
}
