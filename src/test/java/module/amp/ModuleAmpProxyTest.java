package module.amp;

import app.ModuleTestApp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;


import com.valdetra.jni.JniSerial;

import dev.ToolkitDev;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The .amp module: a command reaches the AD83586B amplifier and leaves its port as one frame. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleTestApp.class)
public class ModuleAmpProxyTest {

    @Test
    public void aSourceModeCommandLeavesTheAmpPortAsItsFrame() throws Exception {
        ToolkitDev.setupDevAmp("/dev/ttyS2", 115200, 1);
        assertTrue(DataAmp.sCmd instanceof AmpAd83586B);
        // The amplifier has answered with its version frame, so frames go straight to its port.
        AmpAd83586B.connected = 1;
        JniSerial.Device port = JniSerial.device("/dev/ttyS2");
        port.clearWritten();
        ModuleAmpProxy.getInstance().cmd(0, new int[]{2}, null, null);
        ModuleAmpProxy.getInstance().cmd(0, new int[]{7}, null, null);
        assertArrayEquals(ToolkitDev.packFrameMcu(3, 73, 2), port.written());
    }
}
