package module.dvr;

import app.ModuleTestApp;
import static org.junit.Assert.assertArrayEquals;

import com.valdetra.jni.JniSerial;

import dev.ToolkitDev;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The .dvr module under MCU control: a mode request and a touch leave the MCU port as their frames. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleTestApp.class)
public class ModuleDvrTest {

    @Test
    public void aModeAndATouchGoToTheMcu() throws Exception {
        ToolkitDev.setupMcuDevice(115200);
        JniSerial.Device mcu = JniSerial.device(ToolkitDev.MCU_PATH);
        DataDvr.sDvrRemType = DataDvr.DVR_TYPE_BY_MCU;
        HandlerDvr.moduleId(1);
        mcu.clearWritten();
        ModuleDvr.getInstance().cmd(1, new int[]{2}, null, null);
        assertArrayEquals(ToolkitDev.packFrameMcu(0x01, 4, 0xA2), mcu.written());
        mcu.clearWritten();
        ModuleDvr.getInstance().cmd(2, new int[]{0, 800, 480}, null, null);
        assertArrayEquals(ToolkitDev.packFrameMcu(0xE6, 0x03, 0x20, 0x01, 0xE0), mcu.written());
    }
}
