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
 * Car 214 (0xD6): the factory builds CAR_0214_RZC_XP1_14Prado, a new-generation handler joined under
 * the factory's name; an XP1 frame 0x1A fed to the CAN box reaches the module's value 133.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinedCar214Test {
    private static final String CAN_BOX = "/dev/ttyS3";

    @Test
    public void frame1aFromTheCanBoxSetsValue133() throws Exception {
        DataStore.sCustomerCfgOk = true;
        DataCanbus.mAnalysisCanbusType = 1;
        HandlerCanbus.canbusId(214);
        new SerialPlugin(new Serial(CAN_BOX, 38400)).setPlugin(DataAnalysis.sCanbus);
        assertTrue(DataCanbus.sCanbus instanceof CAR_0214_RZC_XP1_14Prado);
        // 2E, frame 0x1A, length 2, 0x00 0x40 (bit 6 of the second byte), ~(0x1A + 0x02 + 0x00 + 0x40) = 0xA3.
        JniSerial.device(CAN_BOX).feed(new byte[]{0x2E, 0x1A, 0x02, 0x00, 0x40, (byte) 0xA3});
        for (int i = 0; i < 40 && DataCanbus.DATA[133] != 1; i++) {
            shadowOf(ModuleCanbusProxy.getInstance().looper).idle();
            Thread.sleep(50);
        }
        assertEquals(1, DataCanbus.DATA[133]);
    }
}
