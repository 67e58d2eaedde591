package plugins.devs;

import app.ModuleTestApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import chip.Chip;
import chip.DataChip;
import chip.HandlerChip;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.jni.JniSerial;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import module.customer.DataCustomer;
import module.customer.HandlerCustomer;
import module.main.DataMain;
import module.main.ModuleMain;
import module.tpms.DataTpms;
import module.tpms.ModuleTpmsProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A serial plug-in device as a board sets it up ("OroTpms#19200" on a free port): the chip's
 * plug-in manager on that port hands the sensor's frames to the ORO TPMS plug-in, whose values
 * reach the .tpms callbacks; the same port is managed once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleTestApp.class)
public class SerialPluginTest {
    static class Recorder extends IModuleCallback.Stub {
        final List<String> got = new ArrayList<>();

        @Override
        public synchronized void update(int updateCode, int[] ints, float[] flts, String[] strs) {
            got.add(updateCode + ":" + Arrays.toString(flts) + Arrays.toString(strs));
        }
    }

    @Test
    public void anOroSensorFrameReachesTheTpmsCallbacks() throws Exception {
        DataMain.sMcuOn = 0;
        ModuleMain.getInstance(); // as in the program: the modules exist before the MCU is on
        DataChip.setChipCode(5);
        HandlerChip.initModeHandler();
        assertTrue(DataChip.sChip instanceof Chip);
        DataCustomer.sCustomerId = -1; // built anew under this chip
        HandlerCustomer.customer(3, true);
        assertTrue(DataCustomer.sCustomer.commonBoardSerialCustomDev("/dev/ttyS8", "OroTpms#19200"));
        Chip chip = (Chip) DataChip.sChip;
        assertTrue(chip.findOrCreateSerialPlugin("/dev/ttyS8", 19200).plugin instanceof PlugOroTpmsDev);
        assertEquals(19200, JniSerial.device("/dev/ttyS8").baud);

        Recorder cb = new Recorder();
        ModuleTpmsProxy.getInstance().register(cb, 200, 0);
        ModuleTpmsProxy.getInstance().register(cb, 201, 0);
        // 55, pressure 0x46 (x 3.14 kPa), temperature 0x4B (- 50), states 0, sensor 0A1B2C, and
        // the check byte that brings the sum to 0.
        JniSerial.device("/dev/ttyS8").feed(new byte[]{0x55, 0x46, 0x4B, 0x00, 0x0A, 0x1B, 0x2C, (byte) 0xC9});
        for (int i = 0; i < 40 && cb.got.size() < 2; i++) {
            Thread.sleep(50);
            shadowOf(DataTpms.CB_LIST.handler.getLooper()).idle();
        }
        assertEquals(List.of("200:[" + 70 * 3.14f + "][0A1B2C]", "201:[25.0][0A1B2C]"), cb.got);
    }
}
