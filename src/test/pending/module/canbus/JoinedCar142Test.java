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
 * Car 142: the factory builds CAR_0142_RZC_XP1_BaoJun730 (app.canbus.NaviCanbusSync joined under the
 * factory's name); the door frame 0x28 fed to the CAN box reaches the module's value 3 (bit 4).
 */
@RunWith(RobolectricTestRunner.class)
public class JoinedCar142Test {
    private static final String CAN_BOX = "/dev/ttyS3";

    @Test
    public void doorFrameFromTheCanBoxSetsValue3() throws Exception {
        DataStore.sCustomerCfgOk = true;
        DataCanbus.mAnalysisCanbusType = 1;
        HandlerCanbus.canbusId(142);
        new SerialPlugin(new Serial(CAN_BOX, 38400)).setPlugin(DataAnalysis.sCanbus);
        assertTrue(DataCanbus.sCanbus instanceof CAR_0142_RZC_XP1_BaoJun730);
        // 2E, frame 0x28, length 1, 0x10 (bit 4), ~(0x28 + 0x01 + 0x10) = 0xC6.
        JniSerial.device(CAN_BOX).feed(new byte[]{0x2E, 0x28, 0x01, 0x10, (byte) 0xC6});
        for (int i = 0; i < 40 && DataCanbus.DATA[3] != 1; i++) {
            shadowOf(ModuleCanbusProxy.getInstance().looper).idle();
            Thread.sleep(50);
        }
        assertEquals(1, DataCanbus.DATA[3]);
    }
}
