package module.main;

import app.ModuleTestApp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;


import com.valdetra.ipc.IModuleCallback;
import com.valdetra.jni.JniSerial;

import dev.ToolkitDev;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The .main module: a source switch a caller sends goes to the MCU and back to the callbacks. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleTestApp.class)
public class ModuleMainTest {
    static class Recorder extends IModuleCallback.Stub {
        final List<String> got = new ArrayList<>();

        @Override
        public void update(int updateCode, int[] ints, float[] flts, String[] strs) {
            got.add(updateCode + ":" + Arrays.toString(ints));
        }
    }

    private static JniSerial.Device mcu() {
        return JniSerial.device(ToolkitDev.MCU_PATH);
    }

    private static void idle(ModuleMain main) {
        shadowOf(main.looper).idle();
        shadowOf(main.getCallbackList().handler.getLooper()).idle();
    }

    @Before
    public void mcuOn() {
        ToolkitDev.setupMcuDevice(38400);
        // The module exists before the MCU reports on, as in the program (BaseModule.init
        // configures a module made while sMcuOn is 1, and ModuleMain's configure recurses).
        ModuleMain.getInstance();
        // No file of the tree installs CmdMain as the main command (see the issue note); the start
        // has to, so the test does it here.
        DataMain.sCmd = new CmdMain();
        DataMain.sMcuOn = 1;
        DataMain.sAppId = 0;
        mcu().clearWritten();
    }

    @Test
    public void aSourceSwitchGoesToTheMcuAsItsStateFrameAndToTheCallbacksAsTheNewAppId() throws Exception {
        DataMain.sAccOn = 1;
        ModuleMain main = ModuleMain.getInstance();
        Recorder cb = new Recorder();
        main.register(cb, 0, 0);
        main.cmd(0, new int[]{1}, null, null);
        idle(main);
        assertArrayEquals(ToolkitDev.packFrameMcu(1, 0, CmdMain.MCU_STATE_RADIO), mcu().written());
        assertEquals(1, DataMain.sAppId);
        assertEquals(List.of("0:[1]"), cb.got);
    }

    @Test
    public void withAccOffTheSwitchIsOnlyRememberedAsTheUiRequest() throws Exception {
        DataMain.sAccOn = 0;
        ModuleMain main = ModuleMain.getInstance();
        main.cmd(0, new int[]{3}, null, null);
        idle(main);
        assertEquals(0, mcu().written().length);
        assertEquals(0, DataMain.sAppId);
        assertEquals(3, DataMain.sAppIdUIRequest);
    }
}
