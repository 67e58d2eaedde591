/*
 * Names the plug-in device in a property before starting platform 823, and checks that the plug-in
 * port was opened at the named baud rate. It registers for tpms codes 200 and 201, feeds one
 * sensor frame into /dev/ttyS2, and waits until both updates come, as a float value with the
 * sensor id string.
 */
package plugins.devs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemProperties;

import app.HeadUnit;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.IRemoteModule;
import com.valdetra.jni.JniSerial;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import module.tpms.DataTpms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * A serial plug-in device as a board names it (ro.syu.customized_intent "OroTpms#19200"): on platform 823 the
 * start puts the chip's plug-in manager on the plug-in port /dev/ttyS2, which hands the sensor's frames to the
 * ORO TPMS plug-in, whose values reach the .tpms callbacks.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SerialPluginTest {
    /**
     * Unlike `ModuleMainTest.Recorder`, this one records floats and strings, because the plug-in's
     * values arrive in those arrays.
     */
    static class Recorder extends IModuleCallback.Stub {
        final List<String> got = new ArrayList<>();

        @Override
        public synchronized void update(int updateCode, int[] ints, float[] flts, String[] strs) {
            // For example an update of 201 with flts {25.0} and strs {"0A1B2C"} gives
            // "201:[25.0][0A1B2C]"; ints are not recorded.
            got.add(updateCode + ":" + Arrays.toString(flts) + Arrays.toString(strs));
        }
    }

    @Test
    public void anOroSensorFrameReachesTheTpmsCallbacks() throws Exception {
        // Read at start, so it is set before `HeadUnit.start`; the part after # is the baud rate.
        SystemProperties.set("ro.syu.customized_intent", "OroTpms#19200");
        HeadUnit.start(1, "823");
        JniSerial.Device port = JniSerial.device("/dev/ttyS2");
        // The baud comes from the "#19200" in the property.
        assertEquals(19200, port.baud);
        IRemoteModule tpms = HeadUnit.bind("tpms");
        Recorder cb = new Recorder();
        tpms.register(cb, 200, 0);
        tpms.register(cb, 201, 0);
        // 55, pressure 0x46 (x 3.14 kPa), temperature 0x4B (- 50), states 0, sensor 0A1B2C, and
        // the check byte that brings the sum to 0.
        port.feed(new byte[]{0x55, 0x46, 0x4B, 0x00, 0x0A, 0x1B, 0x2C, (byte) 0xC9});
        // 0x55 + 0x46 + 0x4B + 0x0A + 0x1B + 0x2C is 311; adding 0xC9 (201) gives 512, which is 0
        // modulo 256. The port is read on another thread, so this waits up to 10 s of real time.
        for (int i = 0; i < 200 && cb.got.size() < 2; i++) {
            Thread.sleep(50);
            shadowOf(DataTpms.CB_LIST.handler.getLooper()).idle();
        }
        // Pressure 0x46 is 70 and is multiplied by 3.14; temperature 0x4B is 75, minus 50 gives
        // 25.0. Both entries carry the sensor id as their string.
        assertEquals(List.of("200:[" + 70 * 3.14f + "][0A1B2C]", "201:[25.0][0A1B2C]"), cb.got);
    }
}
