/*
 * Tests the dvd module against the player on /dev/ttyS2. Frames fed into the port must become
 * callback values and DataDvd fields, and module commands must leave the port as exact frames.
 * frame builds both what is fed and what is expected, and start brings up a platform 5002 board
 * and binds the module. Written bytes are read after idling the module's looper, which sends the
 * commands. waitFor only sleeps, so a test that needs callbacks idles the callback looper inside
 * its own condition.
 */
package module.dvd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.HeadUnit;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.IRemoteModule;
import com.valdetra.jni.JniSerial;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The .dvd module on a chip-1 board (platform 5002), whose start opens the SPHE8288 player on /dev/ttyS2: its frames reach the callbacks, its commands leave the port as frames. */
@RunWith(HeadUnit.Runner.class)
@LazyApplication(LazyLoad.ON)
public class ModuleDvdTest {
    static final String PORT = "/dev/ttyS2";

    /**
     * update is synchronized so that the test can read got under the same monitor while it waits.
     */
    static class Recorder extends IModuleCallback.Stub {
        final List<String> got = new ArrayList<>();

        @Override
        public synchronized void update(int updateCode, int[] ints, float[] flts, String[] strs) {
            got.add(updateCode + ":" + (ints != null ? Arrays.toString(ints) : Arrays.toString(strs)));
        }
    }

    /** FF 55, payload length, payload, inverted byte sum: the frame the 8288 sends and takes. */
    static byte[] frame(int... payload) {
        // Five bytes beyond the payload: FF, 55, a byte left at 0 from allocation, the length and
        // the check byte.
        byte[] f = new byte[payload.length + 5];
        f[0] = (byte) 0xFF;
        f[1] = 0x55;
        f[3] = (byte) payload.length;
        int sum = 0;
        for (int i = 0; i < payload.length; i++) {
            f[4 + i] = (byte) payload[i];
            sum += payload[i];
        }
        // The sum covers only the payload: frame(0x00, 0x0D, 5) sums to 0x12 and ends in 0xED.
        f[f.length - 1] = (byte) ~sum;
        return f;
    }

    static IRemoteModule start() {
        HeadUnit.start(1, "5002");
        return HeadUnit.bind("dvd");
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms; it returns quietly on timeout, and the assertions that follow
        // report the miss.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void aTimeFrameFromThePlayerReachesTheTimeAndTrackCallbacks() throws Exception {
        IRemoteModule module = start();
        Recorder cb = new Recorder();
        module.register(cb, 12, 0);
        module.register(cb, 13, 0);
        module.register(cb, 14, 0);
        // 0x80 track info: play state 1, 1:30 of 5:00, track 3 of 10, folder 1 of 1
        JniSerial.device(PORT).feed(frame(0x00, 0x80, 0, 0, 1, 0, 0, 90, 1, 44, 0, 3, 0, 10, 0, 1, 0, 1));
        waitFor(() -> {
            shadowOf(ModuleDvd.getInstance().getCallbackList().handler.getLooper()).idle();
            // Read under the Recorder's monitor, which update holds while it adds.
            synchronized (cb) {
                return cb.got.containsAll(List.of("12:[90]", "13:[300]", "14:[2]"));
            }
        });
        assertEquals(300, DataDvd.sTotalTime);
        assertTrue(cb.got.contains("12:[90]"));
        assertTrue(cb.got.contains("13:[300]"));
        assertTrue(cb.got.contains("14:[2]"));
    }

    @Test
    public void playPauseLeavesThePortAsThe8288KeyFrame() throws Exception {
        IRemoteModule module = start();
        JniSerial.Device player = JniSerial.device(PORT);
        // Cleared so that the exact comparison sees only the play/pause frame.
        player.clearWritten();
        module.cmd(5, null, null, null);
        shadowOf(ModuleDvd.getInstance().looper).idle();
        assertArrayEquals(frame(0x00, 0x0D, 5), player.written());
    }

    @Test
    public void fileRecordsOfListType2FillTheListThatGroup2SelectsTracksFrom() throws Exception {
        IRemoteModule module = start();
        // record kind, list type, entry (3 bytes), value (3 bytes), name: folder 1 of list
        // type 2 holds one file, then file 1 of folder 1
        int[] folder = {0x00, 0x9A, 1, 2, 0, 0, 1, 0, 0, 1, 'D'};
        byte[] name = "a.jpg".getBytes(StandardCharsets.US_ASCII);
        // Copying to 10 plus the name's length leaves zeroed slots after the header, which the
        // loop below fills with the name's bytes.
        int[] file = Arrays.copyOf(new int[]{0x00, 0x9A, 0, 2, 0, 0, 1, 0, 0, 1}, 10 + name.length);
        for (int i = 0; i < name.length; i++) {
            file[10 + i] = name[i];
        }
        JniSerial.device(PORT).feed(frame(folder));
        JniSerial.device(PORT).feed(frame(file));
        waitFor(() -> "a.jpg".equals(DataDvd.sPhotoFiles[0]));
        // get with 1 and index 0 must give the stored name back as its first string.
        assertEquals("a.jpg", module.get(1, new int[]{0}, null, null).strs[0]);
        // the player's mode frame (unit 0) makes type 2 the list; it takes group 2's tracks back with type byte 2
        JniSerial.device(PORT).feed(frame(0x00, 0x55, 0, 0, 0, 0, 0, 0, 0));
        // The mode frame must be applied before the command, because the command's type byte
        // follows it.
        waitFor(() -> DataDvd.sListMediaType == 2);
        JniSerial.Device player = JniSerial.device(PORT);
        player.clearWritten();
        module.cmd(1, new int[]{0}, null, null);
        shadowOf(ModuleDvd.getInstance().looper).idle();
        assertArrayEquals(frame(0x00, 0xD2, 2, 0, 1, 0, 1), player.written());
    }
}
