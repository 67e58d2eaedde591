package module.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.HeadUnit;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.IRemoteModule;
import com.valdetra.jni.JniSerial;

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
    public static class Recorder extends IModuleCallback.Stub {
        public final List<String> got = new ArrayList<>();

        @Override
        public void update(int updateCode, int[] ints, float[] flts, String[] strs) {
            got.add(updateCode + ":" + Arrays.toString(ints));
        }
    }

    /** The MCU sends a frame: any whole frame means it is on; then waits out EventMain.NE_MCU_ON (the modules load). */
    public static void mcuOn() throws InterruptedException {
        JniSerial.device(ToolkitDev.MCU_PATH).feed(ToolkitDev.packFrameMcu(0x01, 0x00, 0x00));
        for (int i = 0; i < 40 && DataMain.sMcuOn == 0; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(50);
        synchronized (EventMain.NE_MCU_ON.runnables) {
        }
    }

    /** Whether the program wrote this frame to the MCU (other parts write to it too). */
    public static boolean sent(byte[] frame) {
        byte[] all = JniSerial.device(ToolkitDev.MCU_PATH).written();
        for (int i = 0; i + frame.length <= all.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(all, i, i + frame.length), frame)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aSourceSwitchWaitsForTheMcuThenGoesToItAsItsStateFrameAndToTheCallbacksAsTheNewAppId() throws Exception {
        HeadUnit.start();
        IRemoteModule main = HeadUnit.bind("main");
        Recorder cb = new Recorder();
        main.register(cb, 0, 0);
        ModuleMain module = ModuleMain.getInstance();
        main.cmd(0, new int[]{3}, null, null);
        shadowOf(module.looper).idle();
        // the MCU has sent nothing yet: the switch is only remembered as the UI's request
        assertEquals(3, DataMain.sAppIdUIRequest);
        assertFalse(sent(ToolkitDev.packFrameMcu(1, 0, CmdMain.MCU_STATE_BTAV)));

        mcuOn();
        main.cmd(0, new int[]{1}, null, null);
        shadowOf(module.looper).idle();
        shadowOf(module.getCallbackList().handler.getLooper()).idle();
        assertTrue(sent(ToolkitDev.packFrameMcu(1, 0, CmdMain.MCU_STATE_RADIO)));
        assertEquals(List.of("0:[1]"), cb.got);
    }
}
