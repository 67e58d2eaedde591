/*
 * Opens a ByteSink on a stub serial path, attaches a SerialThread whose receiver copies bytes out
 * and counts down a latch per byte, feeds three bytes on the device side, then checks both
 * directions. Reading goes through the thread; writing goes straight through the port.
 */
package util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.valdetra.jni.JniSerial;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A serial port's reader thread hands what the device sends to its receiver; writes go out as given. */
@RunWith(RobolectricTestRunner.class)
public class SerialThreadTest {

    @Test
    public void bytesTheDeviceSendsReachTheReceiverAndWritesReachTheDevice() throws Exception {
        ByteSink port = new ByteSink();
        port.open("/dev/ttyS-test");
        port.setup(115200);
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // The latch counts bytes and not deliveries, since the three bytes may be handed over in
        // one chunk or in several.
        CountDownLatch three = new CountDownLatch(3);
        SerialThread thread = new SerialThread();
        thread.set(port, data -> {
            // A null delivery is skipped.
            if (data != null) {
                for (byte b : data) {
                    got.write(b);
                    three.countDown();
                }
            }
        });
        JniSerial.device("/dev/ttyS-test").feed(new byte[]{(byte) 0xAA, 0x02, 0x10});
        // The two-second bound makes the test fail instead of hanging if the reader never
        // delivers.
        assertTrue(three.await(2, TimeUnit.SECONDS));
        thread.quit();
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x02, 0x10}, got.toByteArray());

        // The write works after quit, so it does not depend on the reader thread.
        port.write(new byte[]{1, 2});
        // device returns the same object for the same path, so this sees what the port wrote.
        assertArrayEquals(new byte[]{1, 2}, JniSerial.device("/dev/ttyS-test").written());
    }
}
