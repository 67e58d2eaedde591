package dev;

import app.ModuleTestApp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;


import com.valdetra.jni.JniSerial;

import module.main.DataMain;
import module.main.ModuleMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The MCU link: what writeMcu puts on the MCU's port, and what a frame from the MCU does. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleTestApp.class)
public class ToolkitDevTest {
    private static JniSerial.Device mcu() {
        return JniSerial.device(ToolkitDev.MCU_PATH);
    }

    @Test
    public void writeMcuSendsTheCommandAsOneFrameOnTheMcuPort() {
        ToolkitDev.setupMcuDevice(38400);
        mcu().clearWritten();
        ToolkitDev.writeMcu(0x01, 0x00, 0xA2);
        // 88 55, length 00 03, payload, XOR of 00 03 01 00 A2
        assertArrayEquals(new byte[]{(byte) 0x88, 0x55, 0x00, 0x03, 0x01, 0x00, (byte) 0xA2, (byte) 0xA0},
                mcu().written());
        assertEquals(38400, mcu().baud);
    }

    @Test
    public void aWholeFrameFromTheMcuMarksItOnAndAFrameWithABadChecksumDoesNot() throws Exception {
        DataMain.sMcuOn = 0;
        ModuleMain.getInstance(); // the modules exist before the MCU reports on
        ToolkitDev.setupMcuDevice(115200);
        byte[] broken = ToolkitDev.packFrameMcu(0x01, 0x00, 0x00);
        broken[broken.length - 1] ^= 1;
        mcu().feed(broken);
        Thread.sleep(400);
        assertEquals(0, DataMain.sMcuOn);
        mcu().feed(ToolkitDev.packFrameMcu(0x01, 0x00, 0x00));
        for (int i = 0; i < 40 && DataMain.sMcuOn == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, DataMain.sMcuOn);
    }
}
