package module.canbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import base.Serial;

import com.valdetra.jni.JniSerial;

import module.canbus.analysis.DataAnalysis;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import plugins.devs.SerialPlugin;
import store.DataStore;

/**
 * Car 25 (0x19): the factory builds CAR_0025_XP1_GM_H, a new-generation handler joined under the
 * factory's name; an XP1 frame 0x03 fed to the CAN box reaches the module's values 10 and 21.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinedCar25Test {
    private static final String CAN_BOX = "/dev/ttyS3";

    @Test
    public void frame03FromTheCanBoxSetsValues10And21() throws Exception {
        DataStore.sCustomerCfgOk = true;
        DataCanbus.mAnalysisCanbusType = 1;
        HandlerCanbus.canbusId(25);
        new SerialPlugin(new Serial(CAN_BOX, 38400)).setPlugin(DataAnalysis.sCanbus);
        assertTrue(DataCanbus.sCanbus instanceof CAR_0025_XP1_GM_H);
        // 2E, frame 0x03, length 7, 0x85 (bit 7 -> value 10, low bits 5 -> value 21), six zeros,
        // ~(0x03 + 0x07 + 0x85) = 0x70.
        JniSerial.device(CAN_BOX).feed(new byte[]{0x2E, 0x03, 0x07, (byte) 0x85, 0, 0, 0, 0, 0, 0, 0x70});
        for (int i = 0; i < 40 && DataCanbus.DATA[21] != 5; i++) {
            shadowOf(ModuleCanbusProxy.getInstance().looper).idle();
            Thread.sleep(50);
        }
        assertEquals(1, DataCanbus.DATA[10]);
        assertEquals(5, DataCanbus.DATA[21]);
    }
}
