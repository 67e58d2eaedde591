package module.canbus.up;

import app.ModuleTestApp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.valdetra.ipc.IModuleCallback;
import com.valdetra.jni.JniSerial;

import dev.ToolkitDev;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import module.canbus.DataCanbus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The .can.up module with the box of up id 5 (UP_DongJian): the file goes to the CAN box, behind
 * the MCU port, one 136-byte record per 0x53 the box sends; the box's refusal (0x52 0x45) is
 * reported as a failed upgrade.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleTestApp.class)
public class ModuleCanUpProxyTest {
    static class Recorder extends IModuleCallback.Stub {
        final List<String> got = new ArrayList<>();

        @Override
        public synchronized void update(int updateCode, int[] ints, float[] flts, String[] strs) {
            got.add(updateCode + ":" + Arrays.toString(ints));
        }
    }

    private static final JniSerial.Device BOX = JniSerial.device(ToolkitDev.MCU_PATH);

    /** Lets the box's bytes reach the upgrader through the MCU reader thread, then the callbacks. */
    private static void settle(ModuleCanUpProxy up) throws Exception {
        Thread.sleep(600);
        shadowOf(up.looper).idle();
        shadowOf(up.getCallbackList().handler.getLooper()).idle();
    }

    private static byte[] tail(byte[] all, int n) {
        return Arrays.copyOfRange(all, all.length - n, all.length);
    }

    @Test
    public void aFileOfWholeRecordsGoesOutARecordPerRequestAndTheBoxsRefusalIsReported() throws Exception {
        ToolkitDev.setupMcuDevice(115200);
        // A box behind the MCU takes the records as they are; a canbus test before may have left
        // type 1 (parsed by the server), which wraps each in an MCU frame.
        DataCanbus.mAnalysisCanbusType = DataCanbus.ANALYSIS_CANBUS_BY_MCU;
        HandlerCanUp.canUpId(5);
        assertTrue(DataCanUp.sCanUp instanceof UP_DongJian);
        ModuleCanUpProxy up = ModuleCanUpProxy.getInstance();
        Recorder cb = new Recorder();
        up.register(cb, UP_DongJian.U_TIP_RESULT, 0);

        // A file that is not whole 136-byte records is refused before anything is sent.
        BOX.clearWritten();
        up.cmd(UP_DongJian.C_UP_FILE_PATH, null, null, new String[]{file(new byte[100]).getPath()});
        settle(up);
        assertEquals(List.of(UP_DongJian.U_TIP_RESULT + ":[" + UP_DongJian.UPDATA_ERROR_UNMATE + "]"), cb.got);
        assertEquals(0, BOX.written().length);

        byte[] image = new byte[272];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        up.cmd(UP_DongJian.C_UP_FILE_PATH, null, null, new String[]{file(image).getPath()});
        settle(up);
        // The MCU is asked to pass the CAN box through (command 0x56: AA, 55, 11).
        byte[] pass = ToolkitDev.packFrameMcu(1, 0x56, 0x11);
        assertArrayEquals(pass, tail(BOX.written(), pass.length));
        assertEquals(1, DataCanUp.sOccupiedMcu);

        BOX.feed((byte) 0x55);
        settle(up);
        BOX.clearWritten();
        BOX.feed((byte) 0x42, (byte) 0x53);
        settle(up);
        assertArrayEquals(Arrays.copyOfRange(image, 0, 136), BOX.written());
        BOX.clearWritten();
        BOX.feed((byte) 0x53);
        settle(up);
        assertArrayEquals(Arrays.copyOfRange(image, 136, 272), BOX.written());

        BOX.feed((byte) 0x52, (byte) 0x45);
        settle(up);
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
