package module.amp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.HeadUnit;

import com.valdetra.ipc.IRemoteModule;
import com.valdetra.jni.JniSerial;

import dev.ToolkitDev;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * The .amp module on a chip-1 board (platform 5002), whose start opens the AD83586B amplifier on
 * /dev/ttyS1 (the MCU's node too): once the amp has sent its version, a command leaves as one frame.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ModuleAmpProxyTest {

    @Test
    public void aSourceModeCommandLeavesTheAmpPortAsItsFrame() throws Exception {
        HeadUnit.start(1, "5002");
        IRemoteModule amp = HeadUnit.bind("amp");
        assertTrue(DataAmp.sCmd instanceof AmpAd83586B);
        JniSerial.Device port = JniSerial.device("/dev/ttyS1");
        // The version frame (E0 "v1"); the MCU's reader shares the node, so it may take a copy first.
        for (int i = 0; i < 40 && AmpAd83586B.connected == 0; i++) {
            port.feed(ToolkitDev.packFrameMcu(0xE0, 'v', '1'));
            Thread.sleep(50);
        }
        assertEquals(1, AmpAd83586B.connected);
        port.clearWritten();
        amp.cmd(0, new int[]{2}, null, null);
        amp.cmd(0, new int[]{7}, null, null); // out of range: nothing goes out
        String sent = new String(port.written(), StandardCharsets.ISO_8859_1);
        String frame = new String(ToolkitDev.packFrameMcu(3, 73, 2), StandardCharsets.ISO_8859_1);
        assertTrue(sent.contains(frame));
        assertEquals(sent.indexOf(frame), sent.lastIndexOf(frame));
    }
}
