/*
 * Starts customer 10 on platform 5006 and registers for the box's heat and ventilation level
 * updates. It feeds one level frame into the fake /dev/ttyS0 and waits until both updates have
 * been recorded, in order.
 */
package module.obd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import app.HeadUnit;

import com.valdetra.ipc.IRemoteModule;
import com.valdetra.jni.JniSerial;

import java.util.List;

import module.main.ModuleMainTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * The .obd module with the seat heating box (OBD_0002_GPSHeat), which the CXJ board (customer 10, platform 5006)
 * opens on /dev/ttyS0: a level frame reaches the callbacks.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ModuleObdProxyTest {
    @Test
    public void aLevelFrameFromTheBoxReachesTheCallbacks() throws Exception {
        HeadUnit.start(10, "5006");
        IRemoteModule obd = HeadUnit.bind("obd");
        ModuleMainTest.Recorder cb = new ModuleMainTest.Recorder();
        // Two registrations on the same recorder, one per update code, so both levels land in one
        // list.
        obd.register(cb, OBD_0002_GPSHeat.U_FL_HEAT_LEVEL, 0);
        obd.register(cb, OBD_0002_GPSHeat.U_FL_WIND_LEVEL, 0);
        // 5A A5, length 5, levels (A1: driver heat 3, ventilation 2), sum of length and payload
        JniSerial.device("/dev/ttyS0").feed(new byte[]{0x5A, (byte) 0xA5, 0x05, (byte) 0xA1, 0x32, 0, 0, 0, (byte) 0xD8});
        // The frame ends in 0xD8 because 5 + 0xA1 + 0x32 + 0 + 0 + 0 = 5 + 161 + 50 = 216. The
        // port is read on another thread, so this waits up to 200 × 50 ms of real time and drains
        // the callbacks each round.
        for (int i = 0; i < 200 && cb.got.size() < 2; i++) {
            Thread.sleep(50);
            shadowOf(DataObd.CB_LIST.handler.getLooper()).idle();
        }
        // Heat comes before ventilation, 3 then 2, from the two halves of the 0x32 byte.
        assertEquals(List.of(OBD_0002_GPSHeat.U_FL_HEAT_LEVEL + ":[3]", OBD_0002_GPSHeat.U_FL_WIND_LEVEL + ":[2]"), cb.got);
    }
}
