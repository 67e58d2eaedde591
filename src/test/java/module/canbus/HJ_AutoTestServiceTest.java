/*
 * Starts the factory auto-test service with a radio request and checks that the MCU port received
 * the canbus frame it builds. Robolectric builds and creates the service, then hands it the intent
 * through one start command. The expected bytes are wrapped by ToolkitDev.packFrameMcu before
 * being searched for.
 */
package module.canbus;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.HeadUnit;

import com.valdetra.jni.JniSerial;

import dev.ToolkitDev;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * Factory auto-test on the default board (no CAN box on a port of its own, so canbus frames go through the MCU):
 * a radio request (from = radio) leaves the MCU port as the canbus frame E3 55 AA 06 40 type band freqHigh freqLow
 * check (band 1 for FM up to 65535, check the XOR from AA on).
 */
@RunWith(HeadUnit.Runner.class)
@LazyApplication(LazyLoad.ON)
public class HJ_AutoTestServiceTest {

    @Test
    public void aRadioRequestLeavesTheMcuPortAsItsCanbusFrame() throws Exception {
        // HeadUnit.start() with no arguments starts the default board and gives the context that
        // the intent is built on.
        Intent intent = new Intent(HeadUnit.start(), HJ_AutoTestService.class)
                .putExtra("from", "radio").putExtra("radio_band", 0)
                .putExtra("radio_freq", 0x222E).putExtra("radio_type", 0);
        JniSerial.Device mcu = JniSerial.device(ToolkitDev.MCU_PATH);
        Robolectric.buildService(HJ_AutoTestService.class, intent).create().startCommand(0, 1);

        // radio_freq 0x222E splits into 22 and 2E. Check: AA ^ 06 ^ 40 ^ 00 ^ 01 ^ 22 ^ 2E = E1.
        assertTrue(HeadUnit.sent(mcu, ToolkitDev.packFrameMcu(0xE3, 0x55, 0xAA, 0x06, 0x40, 0x00, 0x01, 0x22, 0x2E, 0xE1)));
    }
}
