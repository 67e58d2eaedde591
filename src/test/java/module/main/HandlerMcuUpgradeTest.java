package module.main;

import app.ModuleTestApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.valdetra.ipc.IModuleCallback;
import com.valdetra.jni.JniSerial;

import dev.DataDev;
import dev.ToolkitDev;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import module.canbus.up.DataCanUp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import util.SerialThread;

/**
 * MCU firmware upgrade through the .main module (command 27): an image whose customer code does
 * not add up is refused; a matching one starts the upgrade, which takes the MCU port and asks the
 * MCU for upgrade mode (0x55: EE, 99, 44).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleTestApp.class)
public class HandlerMcuUpgradeTest {
    static class Recorder extends IModuleCallback.Stub {
        final List<String> got = new ArrayList<>();

        @Override
        public synchronized void update(int updateCode, int[] ints, float[] flts, String[] strs) {
            got.add(updateCode + ":" + Arrays.toString(ints));
        }
    }

    /**
     * The upgrade would run on for about a thousand acknowledged blocks. What its end
     * (HandlerMcuUpgrade.MCU_UPGRADE) gives back is given back here, so later tests have the port.
     */
    @After
    public void giveTheMcuPortBack() throws Exception {
        HandlerMain.remove1STick((Runnable) upgradeField("MCU_UPGRADE_ACK").get(null));
        HandlerMain.remove1STick((Runnable) upgradeField("CUSTOMER_CODE_ACK").get(null));
        Object reader = upgradeField("sMcuUpgradeThread").get(null);
        if (reader != null) {
            ((SerialThread) reader).quit();
        }
        upgradeField("sMcuUpgradeThread").set(null, null);
        upgradeField("sBuffer").set(null, null);
        DataCanUp.sOccupiedMcu = 0;
        DataDev.SERIAL_THREAD_MCU.pause(false);
    }

    private static Field upgradeField(String name) throws Exception {
        Field field = HandlerMcuUpgrade.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static String image(int checkLow) throws Exception {
        // 163747 bytes is the smallest image taken; all-zero customer code words sum to 0, whose
        // check word is 0.
        byte[] image = new byte[163747];
        image[0x941F] = (byte) checkLow;
        File file = File.createTempFile("mcu", ".bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(image);
        }
        return file.getPath();
    }

    private static boolean contains(byte[] all, byte[] part) {
        for (int i = 0; i + part.length <= all.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(all, i, i + part.length), part)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aBadCustomerCodeIsRefusedAndAGoodImageAsksTheMcuForUpgradeMode() throws Exception {
        ToolkitDev.setupMcuDevice(38400);
        ModuleMain main = ModuleMain.getInstance();
        Recorder cb = new Recorder();
        main.register(cb, 48, 0);
        main.cmd(27, null, null, new String[]{image(1)});
        shadowOf(main.looper).idle();
        shadowOf(main.getCallbackList().handler.getLooper()).idle();
        assertEquals(List.of("48:[" + HandlerMcuUpgrade.TIP_MCU_UP_CUSTOMER_CODE_CHECKSUM_ERROR + "]"), cb.got);

        JniSerial.Device mcu = JniSerial.device(ToolkitDev.MCU_PATH);
        mcu.clearWritten();
        main.cmd(27, null, null, new String[]{image(0)});
        shadowOf(main.looper).idle();
        shadowOf(main.getCallbackList().handler.getLooper()).idle();
        assertEquals("48:[" + HandlerMcuUpgrade.TIP_MCU_UP_START + "]", cb.got.get(1));
        assertEquals(1, DataCanUp.sOccupiedMcu);
        byte[] ask = ToolkitDev.packFrameMcu(0x01, 0x55, 0xEE);
        // The request goes out on the 1 s tick, which reads the clock Robolectric holds still.
        for (int i = 0; i < 30 && !contains(mcu.written(), ask); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            Thread.sleep(100);
        }
        assertTrue(contains(mcu.written(), ask));
    }
}
