package module.tpms;

import app.ModuleTestApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.valdetra.ipc.IModuleCallback;
import com.valdetra.jni.JniSerial;

import dev.ToolkitDev;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import store.DataStore;

/**
 * The .tpms module with box 1 (TPMS_0001_YongAoTu) on its serial port: a tyre frame from the box
 * reaches the callbacks as that tyre's pressure and temperature; a frame with a bad sum does not.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleTestApp.class)
public class ModuleTpmsProxyTest {
    static class Recorder extends IModuleCallback.Stub {
        final List<String> got = new ArrayList<>();

        @Override
        public synchronized void update(int updateCode, int[] ints, float[] flts, String[] strs) {
            got.add(updateCode + ":" + Arrays.toString(ints));
        }
    }

    /** AA A1 41, the length, the bytes, then the byte sum of all before it. */
    private static byte[] frame(int... body) {
        byte[] out = new byte[body.length + 5];
        out[0] = (byte) 0xAA;
        out[1] = (byte) 0xA1;
        out[2] = 0x41;
        out[3] = (byte) out.length;
        for (int i = 0; i < body.length; i++) {
            out[4 + i] = (byte) body[i];
        }
        for (int i = 0; i < out.length - 1; i++) {
            out[out.length - 1] += out[i];
        }
        return out;
    }

    @Test
    public void aTyreFrameReachesTheCallbacksAsPressureAndTemperature() throws Exception {
        DataStore.sCustomerCfgOk = true;
        ToolkitDev.setupTpmsDevice("/dev/ttyS4", 9600, 1);
        assertTrue(DataTpms.sTpms instanceof TPMS_0001_YongAoTu);
        ModuleTpmsProxy tpms = ModuleTpmsProxy.getInstance();
        Recorder cb = new Recorder();
        tpms.register(cb, TPMS_0001_YongAoTu.U_TIRE_CUR_PRESSURE, 0);
        tpms.register(cb, TPMS_0001_YongAoTu.U_TIRE_CUR_TEMP, 0);
        JniSerial.Device box = JniSerial.device("/dev/ttyS4");

        // Status of tyre 2: sensor id 000001, pressure 0x0F0, temperature 0x5A - 50; a wrong sum
        // drops the first copy.
        byte[] bad = frame(0x63, 0x20, 2, 0, 0, 1, 0x00, 0xF0, 0x5A, 0x00);
        bad[bad.length - 1] ^= 1;
        box.feed(bad);
        box.feed(frame(0x63, 0x20, 2, 0, 0, 1, 0x00, 0xF0, 0x5A, 0x00));
        for (int i = 0; i < 40 && cb.got.size() < 2; i++) {
            Thread.sleep(50);
            shadowOf(DataTpms.CB_LIST.handler.getLooper()).idle();
        }
        assertEquals(List.of(TPMS_0001_YongAoTu.U_TIRE_CUR_PRESSURE + ":[2, 240]",
                TPMS_0001_YongAoTu.U_TIRE_CUR_TEMP + ":[2, 40]"), cb.got);
    }
}
