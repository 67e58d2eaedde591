/*
 * Drives the bt module through the simulated /dev/BT_serial port: a dial command must come out as
 * one AT line, and lines fed into the port must become callback updates. Each test starts the head
 * unit, binds the module and registers a Recorder for update codes 8 and 9. It then either idles
 * the module's looper before reading the written bytes, or polls until the expected updates
 * arrive. The Recorder and the test thread share its list under the Recorder's own monitor.
 */
package module.bt;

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

/**
 * The .bt module on the RDA module, which the start opens on /dev/BT_serial (platform 5006 keeps it; the boards
 * that load a configured BT module replace it): a dial leaves the BT port as its AT line, and a call line from the
 * module reaches the callbacks.
 */
@RunWith(HeadUnit.Runner.class)
@LazyApplication(LazyLoad.ON)
public class ModuleBtTest {
    /**
     * Keeps each update as the code, a colon and the int array, or the string array when ints is
     * null, so a number sent as strings reads as 8:[13800138000].
     */
    static class Recorder extends IModuleCallback.Stub {
        final List<String> got = new ArrayList<>();

        @Override
        public synchronized void update(int updateCode, int[] ints, float[] flts, String[] strs) {
            got.add(updateCode + ":" + (ints != null ? Arrays.toString(ints) : Arrays.toString(strs)));
        }
    }

    /**
     * Reads the list under the same monitor that update holds, because updates land on the
     * callback thread while the test polls.
     */
    private static boolean got(Recorder cb, List<String> updates) {
        synchronized (cb) {
            return cb.got.containsAll(updates);
        }
    }

    @Test
    public void aDialIsWrittenAsItsAtLineAndAnIncomingCallLineGivesStateAndNumber() throws Exception {
        HeadUnit.start(1, "5006");
        IRemoteModule bt = HeadUnit.bind("bt");
        JniSerial.Device port = JniSerial.device("/dev/BT_serial");
        Recorder cb = new Recorder();
        bt.register(cb, 8, 0);
        bt.register(cb, 9, 0);
        // Cleared after registering so that written() holds only what the two dial commands
        // produce.
        port.clearWritten();
        bt.cmd(7, null, null, new String[]{"10086"});
        // A dial with no string array; the exact-match assertion below shows that it adds nothing
        // to the port.
        bt.cmd(7, null, null, null);
        // The module writes from its own looper, so that looper is idled before the port's bytes
        // are read.
        shadowOf(ModuleBt.getInstance().looper).idle();
        assertEquals("AT-CW10086\r\n", new String(port.written(), StandardCharsets.US_ASCII));

        port.feed("\r\nID0113800138000\r\n".getBytes(StandardCharsets.US_ASCII));
        // the dial's own number (8:[10086]) comes first, so wait for both of the call's updates
        List<String> call = List.of("9:[4]", "8:[13800138000]");
        // Polls up to 200 times at 50 ms, idling the callback looper each round so queued updates
        // are delivered; containsAll ignores order and any other updates.
        for (int i = 0; i < 200 && !got(cb, call); i++) {
            Thread.sleep(50);
            shadowOf(ModuleBt.getInstance().getCallbackList().handler.getLooper()).idle();
        }
        assertTrue(got(cb, call));
    }

    @Test
    public void aCallLineWithNoNumberLeavesTheBtPortRead() throws Exception {
        HeadUnit.start(1, "5006");
        IRemoteModule bt = HeadUnit.bind("bt");
        JniSerial.Device port = JniSerial.device("/dev/BT_serial");
        Recorder cb = new Recorder();
        bt.register(cb, 8, 0);
        // The IE line carries no number; the following line's number still arriving shows that
        // reading went on past it.
        port.feed("\r\nIE\r\n".getBytes(StandardCharsets.US_ASCII));
        port.feed("\r\nID0113800138000\r\n".getBytes(StandardCharsets.US_ASCII));
        List<String> number = List.of("8:[13800138000]");
        for (int i = 0; i < 200 && !got(cb, number); i++) {
            Thread.sleep(50);
            shadowOf(ModuleBt.getInstance().getCallbackList().handler.getLooper()).idle();
        }
        assertTrue(got(cb, number));
    }
}
