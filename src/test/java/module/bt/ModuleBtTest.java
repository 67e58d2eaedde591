package module.bt;

import app.ModuleTestApp;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.jni.JniSerial;

import dev.ToolkitDev;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The .bt module on the RDA module: a dial leaves the BT port as its AT line, and a call line from the module reaches the callbacks. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleTestApp.class)
public class ModuleBtTest {
    static class Recorder extends IModuleCallback.Stub {
        final List<String> got = new ArrayList<>();

        @Override
        public synchronized void update(int updateCode, int[] ints, float[] flts, String[] strs) {
            got.add(updateCode + ":" + (ints != null ? Arrays.toString(ints) : Arrays.toString(strs)));
        }
    }

    @Test
    public void aDialIsWrittenAsItsAtLineAndAnIncomingCallLineGivesStateAndNumber() throws Exception {
        ToolkitDev.setupDevBt();
        JniSerial.Device bt = JniSerial.device("/dev/BT_serial");
        ModuleBt module = ModuleBt.getInstance();
        Recorder cb = new Recorder();
        module.register(cb, 8, 0);
        module.register(cb, 9, 0);
        bt.clearWritten();
        module.cmd(7, null, null, new String[]{"10086"});
        module.cmd(7, null, null, null);
        shadowOf(module.looper).idle();
        assertEquals("AT-CW10086\r\n", new String(bt.written(), StandardCharsets.US_ASCII));

        bt.feed("\r\nID0113800138000\r\n".getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; i < 40 && !"13800138000".equals(DataBt.sPhoneNumber); i++) {
            Thread.sleep(50);
        }
        shadowOf(module.getCallbackList().handler.getLooper()).idle();
        assertEquals(4, DataBt.sPhoneState);
        assertEquals("13800138000", DataBt.sPhoneNumber);
        assertEquals(true, cb.got.contains("9:[4]"));
        assertEquals(true, cb.got.contains("8:[13800138000]"));
    }
}
