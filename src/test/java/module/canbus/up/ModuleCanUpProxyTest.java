/*
 * Walks a CAN box upgrade for car 78 on board 818 step by step, feeding and reading the box's
 * bytes on the MCU device. After the module picks its upgrader, a file that is not whole records
 * is refused without asking the MCU to pass the box through. A 272-byte file then goes out one
 * 136-byte record each time the box sends 0x53. The box's refusal ends the upgrade as failed and
 * frees the MCU. Each step waits with settle, which idles the module's looper and its callback
 * looper, before asserting.
 */
package module.canbus.up;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.HeadUnit;

import com.valdetra.ipc.IRemoteModule;
import com.valdetra.jni.JniSerial;

import dev.ToolkitDev;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import module.canbus.CanBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * The .can.up module on board 818 (its CAN box behind the MCU) with car 78, whose box takes upgrades as up id 5
 * (UP_DongJian): the file goes to the CAN box, behind the MCU port, one 136-byte record per 0x53 the box sends;
 * the box's refusal (0x52 0x45) is reported as a failed upgrade.
 */
@RunWith(HeadUnit.Runner.class)
@LazyApplication(LazyLoad.ON)
public class ModuleCanUpProxyTest {
    /**
     * The same device the MCU sits on, since on this board the box is reached only through it.
     */
    private static final JniSerial.Device BOX = JniSerial.device(ToolkitDev.MCU_PATH);

    /** Lets the box's bytes reach the upgrader through the MCU reader thread, then the callbacks, until done holds (10 s at most). */
    private static void settle(BooleanSupplier done) throws Exception {
        // Sleeps before each look so the reader thread can deliver. After 200 rounds it returns
        // without failing, and the caller's assertion reports the miss.
        for (int i = 0; i < 200; i++) {
            Thread.sleep(50);
            ModuleCanUpProxy up = ModuleCanUpProxy.getInstance();
            shadowOf(up.looper).idle();
            shadowOf(up.getCallbackList().handler.getLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
    }

    @Test
    public void aFileOfWholeRecordsGoesOutARecordPerRequestAndTheBoxsRefusalIsReported() throws Exception {
        CanBox.start("818", 78, 0);
        IRemoteModule up = HeadUnit.bind("can.up");
        // Command 1000 has the module choose its upgrader; the wait below is for that choice to
        // appear in DataCanUp.
        up.cmd(1000, null, null, null);
        settle(() -> DataCanUp.sCanUp instanceof UP_DongJian);
        assertTrue(DataCanUp.sCanUp instanceof UP_DongJian);
        // The MCU reader hands what a read gives to the receiver it had when the read began (reads wait up to 200 ms).
        Thread.sleep(300);
        CanBox.Recorder cb = new CanBox.Recorder();
        // Registered after the wait, so only the upgrade's results are recorded.
        up.register(cb, UP_DongJian.U_TIP_RESULT, 0);

        // A file that is not whole 136-byte records is refused before the MCU is asked to pass the CAN box
        // through (command 0x56: AA, 55, 11).
        byte[] pass = ToolkitDev.packFrameMcu(1, 0x56, 0x11);
        // 100 bytes is not a multiple of 136, so the exact list below holds just the
        // unmatched-file result.
        up.cmd(UP_DongJian.C_UP_FILE_PATH, null, null, new String[]{file(new byte[100]).getPath()});
        settle(() -> !cb.got.isEmpty());
        assertEquals(List.of(UP_DongJian.U_TIP_RESULT + ":[" + UP_DongJian.UPDATA_ERROR_UNMATE + "]"), cb.got);
        assertFalse(HeadUnit.sent(BOX, pass));

        // Each byte holds its own index, so the two 136-byte records differ and each can be found
        // in the written bytes.
        byte[] image = new byte[272];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        up.cmd(UP_DongJian.C_UP_FILE_PATH, null, null, new String[]{file(image).getPath()});
        settle(() -> HeadUnit.sent(BOX, pass));
        assertTrue(HeadUnit.sent(BOX, pass));
        // sOccupiedMcu reads 1 while the upgrade holds the MCU and must be back at 0 after it
        // ends.
        assertEquals(1, DataCanUp.sOccupiedMcu);

        BOX.feed((byte) 0x55);
        // Waits for the four bytes the upgrader writes after the box's 55.
        settle(() -> HeadUnit.sent(BOX, new byte[]{0x19, 0x78, 0x02, 0x17}));
        // 0x42, then 0x53: the 0x53 is the request that draws out the first record, bytes 0 to
        // 135.
        BOX.feed((byte) 0x42, (byte) 0x53);
        settle(() -> HeadUnit.sent(BOX, Arrays.copyOfRange(image, 0, 136)));
        assertTrue(HeadUnit.sent(BOX, Arrays.copyOfRange(image, 0, 136)));
        // A second 0x53 draws out the last record, bytes 136 to 271.
        BOX.feed((byte) 0x53);
        settle(() -> HeadUnit.sent(BOX, Arrays.copyOfRange(image, 136, 272)));
        assertTrue(HeadUnit.sent(BOX, Arrays.copyOfRange(image, 136, 272)));

        BOX.feed((byte) 0x52, (byte) 0x45);
        // The wait covers both the freed MCU and the failed result before either is asserted.
        settle(() -> DataCanUp.sOccupiedMcu == 0 && cb.got.contains(UP_DongJian.U_TIP_RESULT + ":[" + UP_DongJian.UPDATA_FAILED + "]"));
        // The start result was recorded earlier in the run and stays in the list.
        assertTrue(cb.got.contains(UP_DongJian.U_TIP_RESULT + ":[" + UP_DongJian.UPDATA_START + "]"));
        assertTrue(cb.got.contains(UP_DongJian.U_TIP_RESULT + ":[" + UP_DongJian.UPDATA_FAILED + "]"));
        assertFalse(cb.got.contains(UP_DongJian.U_TIP_RESULT + ":[" + UP_DongJian.UPDATA_SUCCESS + "]"));
        assertEquals(0, DataCanUp.sOccupiedMcu);
    }

    /**
     * Writes content to a new temporary file and returns it, so a test can pass its path with
     * C_UP_FILE_PATH.
     */
    private static File file(byte[] content) throws Exception {
        File file = File.createTempFile("canbox", ".bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }
}
