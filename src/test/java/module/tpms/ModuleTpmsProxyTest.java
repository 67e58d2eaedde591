/*
 * Starts customer 14 on platform 5006 and registers for the tyre pressure and temperature updates.
 * It feeds the box port two copies of one tyre frame, the first with a corrupted sum, and waits
 * until two updates have been recorded. Only the good copy may produce them, as the pair tyre
 * index and value.
 */
package module.tpms;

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
 * The .tpms module with box 1 (TPMS_0001_YongAoTu), which the DCE board (customer 14, platform 5006) opens on
 * /dev/ttyS0 at 9600: a tyre frame from the box
 * reaches the callbacks as that tyre's pressure and temperature; a frame with a bad sum does not.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ModuleTpmsProxyTest {
    /** AA A1 41, the length, the bytes, then the byte sum of all before it. */
    private static byte[] frame(int... body) {
        // Five bytes on top of the body: three header bytes, the length byte and the sum byte.
        byte[] out = new byte[body.length + 5];
        out[0] = (byte) 0xAA;
        out[1] = (byte) 0xA1;
        out[2] = 0x41;
        // The length counts the whole frame, sum included: a 10-byte body gives 15.
        out[3] = (byte) out.length;
        for (int i = 0; i < body.length; i++) {
            out[4 + i] = (byte) body[i];
        }
        for (int i = 0; i < out.length - 1; i++) {
            // Byte addition wraps, so the last byte ends up as the sum modulo 256 of every byte
            // before it.
            out[out.length - 1] += out[i];
        }
        return out;
    }

    @Test
    public void aTyreFrameReachesTheCallbacksAsPressureAndTemperature() throws Exception {
        HeadUnit.start(14, "5006");
        IRemoteModule tpms = HeadUnit.bind("tpms");
        ModuleMainTest.Recorder cb = new ModuleMainTest.Recorder();
        tpms.register(cb, TPMS_0001_YongAoTu.U_TIRE_CUR_PRESSURE, 0);
        tpms.register(cb, TPMS_0001_YongAoTu.U_TIRE_CUR_TEMP, 0);
        JniSerial.Device box = JniSerial.device("/dev/ttyS0");

        // Status of tyre 2: sensor id 000001, pressure 0x0F0, temperature 0x5A - 50; a wrong sum
        // drops the first copy.
        byte[] bad = frame(0x63, 0x20, 2, 0, 0, 1, 0x00, 0xF0, 0x5A, 0x00);
        // Flipping the lowest bit of the sum byte makes the sum wrong and leaves the rest of the
        // frame unchanged.
        bad[bad.length - 1] ^= 1;
        box.feed(bad);
        // The same frame with its correct sum, which is the one the callbacks must report.
        box.feed(frame(0x63, 0x20, 2, 0, 0, 1, 0x00, 0xF0, 0x5A, 0x00));
        for (int i = 0; i < 200 && cb.got.size() < 2; i++) {
            Thread.sleep(50);
            shadowOf(DataTpms.CB_LIST.handler.getLooper()).idle();
        }
        // Pressure 0x00F0 is 240 and temperature 0x5A is 90, minus 50 gives 40; each is paired
        // with tyre 2.
        assertEquals(List.of(TPMS_0001_YongAoTu.U_TIRE_CUR_PRESSURE + ":[2, 240]",
                TPMS_0001_YongAoTu.U_TIRE_CUR_TEMP + ":[2, 40]"), cb.got);
    }
}
