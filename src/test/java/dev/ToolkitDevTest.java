/*
 * Starts the default board and checks the MCU port's baud rate and the handshake frame it wrote.
 * It then feeds a frame with a bad check byte, which must leave DataMain.sMcuOn at 0, and a whole
 * frame through mcuOn, which sets it to 1.
 */
package dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.HeadUnit;

import com.valdetra.jni.JniSerial;

import module.main.DataMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The MCU link: the frames the start puts on the MCU's port, and what a frame from the MCU does. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ToolkitDevTest {

    @Test
    public void theHandshakeGoesOutAsOneFrameAndOnlyAWholeFrameFromTheMcuMarksItOn() throws Exception {
        HeadUnit.start();
        JniSerial.Device mcu = JniSerial.device(ToolkitDev.MCU_PATH);
        assertEquals(38400, mcu.baud);
        // 88 55, length 00 03, the handshake 01 AA 55, XOR of 00 03 01 AA 55
        assertTrue(HeadUnit.sent(new byte[]{(byte) 0x88, 0x55, 0x00, 0x03, 0x01, (byte) 0xAA, 0x55, (byte) 0xFD}));
        byte[] broken = ToolkitDev.packFrameMcu(0x01, 0x00, 0x00);
        // Flipping one bit of the check byte makes an otherwise valid frame fail its check.
        broken[broken.length - 1] ^= 1;
        mcu.feed(broken);
        // Gives the port's reader 400 ms to take the broken frame before sMcuOn is read.
        Thread.sleep(400);
        assertEquals(0, DataMain.sMcuOn);
        HeadUnit.mcuOn();
        assertEquals(1, DataMain.sMcuOn);
    }
}
