package module.amp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.HeadUnit;

import com.valdetra.ipc.IRemoteModule;
import com.valdetra.jni.JniSerial;

import dev.DataDev;
import dev.ToolkitDev;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import module.canbus.up.DataCanUp;

import module.main.ModuleMainTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import util.HandlerNotRemove;

/**
 * Amplifier firmware upgrade through the .amp module (command 100 with the file's path). The image
 * (bytes summing to 0xFF) goes out through the MCU: the MCU is asked to pass the amp into upgrade
 * mode (EB 00 01), and when the MCU asks for block 0 (EA 00 00) the first 256 bytes go out as one
 * EC frame; the state callback (101) reports the start (2) and the block count sent (6, 1, 2). When
 * the MCU never asks, the upgrade fails (5) after its tries and the MCU's port is the program's again.
 */
@RunWith(HeadUnit.Runner.class)
@LazyApplication(LazyLoad.ON)
public class HandlerAmpUpgradeTest {
    /** 300 bytes: 299 of image (two blocks) and a last byte that makes the sum 0xFF. */
    private static byte[] image;

    private static File imageFile() throws Exception {
        image = new byte[300];
        int sum = 0;
        for (int i = 0; i < 299; i++) {
            image[i] = (byte) i;
            sum += image[i];
        }
        image[299] = (byte) (0xFF - sum);
        File file = File.createTempFile("amp", ".bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(image);
        }
        return file;
    }

    @Test
    public void theImageGoesToTheMcuBlockByBlockAsTheMcuAsks() throws Exception {
        HeadUnit.start();
        File file = imageFile();
        ModuleMainTest.Recorder cb = new ModuleMainTest.Recorder();
        IRemoteModule amp = HeadUnit.bind("amp");
        amp.register(cb, 101, 0);
        JniSerial.Device mcu = JniSerial.device(ToolkitDev.MCU_PATH);
        mcu.clearWritten();

        amp.cmd(100, null, null, new String[]{file.getPath()});
        assertTrue(HeadUnit.sent(ToolkitDev.packFrameMcu(0xEB, 0x00, 0x01)));
        assertEquals(1, DataCanUp.sOccupiedMcu);

        int[] block0 = new int[5 + 256];
        block0[0] = 0xEC;
        block0[4] = 2;
        for (int i = 0; i < 256; i++) {
            block0[5 + i] = image[i];
        }
        byte[] frame = ToolkitDev.packFrameMcu(block0);
        mcu.feed(ToolkitDev.packFrameMcu(0xEA, 0x00, 0x00));
        for (int i = 0; i < 100 && !HeadUnit.sent(frame); i++) {
            Thread.sleep(100);
        }
        assertTrue(HeadUnit.sent(frame));
        shadowOf(DataAmp.CB_LIST.handler.getLooper()).idle();
        synchronized (cb) {
            assertEquals(List.of("101:[2]", "101:[6, 1, 2]"), cb.got);
        }
    }

    @Test
    public void anUpgradeTheMcuNeverTakesUpGivesTheMcuPortBack() throws Exception {
        HeadUnit.start();
        File file = imageFile();
        ModuleMainTest.Recorder cb = new ModuleMainTest.Recorder();
        IRemoteModule amp = HeadUnit.bind("amp");
        amp.register(cb, 101, 0);
        amp.cmd(100, null, null, new String[]{file.getPath()});
        assertTrue(DataDev.SERIAL_THREAD_MCU.paused);

        shadowOf(HandlerNotRemove.getInstance().getLooper()).idleFor(Duration.ofSeconds(12));
        shadowOf(DataAmp.CB_LIST.handler.getLooper()).idle();
        assertEquals(0, DataCanUp.sOccupiedMcu);
        assertFalse(DataDev.SERIAL_THREAD_MCU.paused);
        synchronized (cb) {
            assertEquals("101:[5]", cb.got.get(cb.got.size() - 1));
        }
    }

    @Test
    public void anAmpProgramTheMcuReportsIncompleteGivesTheMcuPortBack() throws Exception {
        HeadUnit.start();
        File file = imageFile();
        IRemoteModule amp = HeadUnit.bind("amp");
        amp.cmd(100, null, null, new String[]{file.getPath()});
        assertTrue(DataDev.SERIAL_THREAD_MCU.paused);

        JniSerial.device(ToolkitDev.MCU_PATH).feed(ToolkitDev.packFrameMcu(0xEA, 0xF0, 0x03));
        for (int i = 0; i < 100 && DataDev.SERIAL_THREAD_MCU.paused; i++) {
            Thread.sleep(100);
        }
        assertFalse(DataDev.SERIAL_THREAD_MCU.paused);
        assertEquals(0, DataCanUp.sOccupiedMcu);
    }
}
