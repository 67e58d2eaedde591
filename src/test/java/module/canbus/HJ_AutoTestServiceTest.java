package module.canbus;

import app.ModuleTestApp;
import static org.junit.Assert.assertArrayEquals;

import android.content.Intent;

import com.valdetra.jni.JniSerial;

import dev.ToolkitDev;

import java.lang.reflect.Field;

import module.canbus.analysis.AnalysisBase;
import module.canbus.analysis.DataAnalysis;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Factory auto-test: a radio request (from = radio) leaves the MCU port as the canbus frame
 * E3 55 AA 06 40 type band freqHigh freqLow check (band 1 for FM up to 65535, check the XOR from AA on).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleTestApp.class)
public class HJ_AutoTestServiceTest {

    @Test
    public void aRadioRequestLeavesTheMcuPortAsItsCanbusFrame() throws Exception {
        ToolkitDev.setupMcuDevice(38400);
        // No CAN box on its own port: canbus frames go through the MCU.
        DataAnalysis.sCanbus = new AnalysisBase();
        Field plugin = AnalysisBase.class.getDeclaredField("serialPlugin");
        plugin.setAccessible(true);
        plugin.set(null, null);
        JniSerial.Device mcu = JniSerial.device(ToolkitDev.MCU_PATH);
        mcu.clearWritten();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HJ_AutoTestService.class)
                .putExtra("from", "radio").putExtra("radio_band", 0)
                .putExtra("radio_freq", 0x222E).putExtra("radio_type", 0);
        Robolectric.buildService(HJ_AutoTestService.class, intent).create().startCommand(0, 1);

        assertArrayEquals(ToolkitDev.packFrameMcu(0xE3, 0x55, 0xAA, 0x06, 0x40, 0x00, 0x01, 0x22, 0x2E, 0xE1),
                mcu.written());
    }
}
