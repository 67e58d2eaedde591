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
    private static final JniSerial.Device BOX = JniSerial.device(ToolkitDev.MCU_PATH);

    /** Lets the box's bytes reach the upgrader through the MCU reader thread, then the callbacks. */
    private static void settle() throws Exception {
        Thread.sleep(600);
        ModuleCanUpProxy up = ModuleCanUpProxy.getInstance();
        shadowOf(up.looper).idle();
        shadowOf(up.getCallbackList().handler.getLooper()).idle();
    }

    @Test
    public void aFileOfWholeRecordsGoesOutARecordPerRequestAndTheBoxsRefusalIsReported() throws Exception {
        CanBox.start("818", 78, 0);
        IRemoteModule up = HeadUnit.bind("can.up");
        up.cmd(1000, null, null, null);
        settle();
        assertTrue(DataCanUp.sCanUp instanceof UP_DongJian);
        CanBox.Recorder cb = new CanBox.Recorder();
        up.register(cb, UP_DongJian.U_TIP_RESULT, 0);

        // A file that is not whole 136-byte records is refused before the MCU is asked to pass the CAN box
        // through (command 0x56: AA, 55, 11).
        byte[] pass = ToolkitDev.packFrameMcu(1, 0x56, 0x11);
        up.cmd(UP_DongJian.C_UP_FILE_PATH, null, null, new String[]{file(new byte[100]).getPath()});
        settle();
        assertEquals(List.of(UP_DongJian.U_TIP_RESULT + ":[" + UP_DongJian.UPDATA_ERROR_UNMATE + "]"), cb.got);
        assertFalse(HeadUnit.sent(BOX, pass));

        byte[] image = new byte[272];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        up.cmd(UP_DongJian.C_UP_FILE_PATH, null, null, new String[]{file(image).getPath()});
        settle();
        assertTrue(HeadUnit.sent(BOX, pass));
        assertEquals(1, DataCanUp.sOccupiedMcu);

        BOX.feed((byte) 0x55);
        settle();
        BOX.feed((byte) 0x42, (byte) 0x53);
        settle();
        assertTrue(HeadUnit.sent(BOX, Arrays.copyOfRange(image, 0, 136)));
        BOX.feed((byte) 0x53);
        settle();
        assertTrue(HeadUnit.sent(BOX, Arrays.copyOfRange(image, 136, 272)));

        BOX.feed((byte) 0x52, (byte) 0x45);
        settle();
        assertTrue(cb.got.contains(UP_DongJian.U_TIP_RESULT + ":[" + UP_DongJian.UPDATA_START + "]"));
        assertTrue(cb.got.contains(UP_DongJian.U_TIP_RESULT + ":[" + UP_DongJian.UPDATA_FAILED + "]"));
        assertEquals(0, DataCanUp.sOccupiedMcu);
    }

    private static File file(byte[] content) throws Exception {
        File file = File.createTempFile("canbox", ".bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }
}
