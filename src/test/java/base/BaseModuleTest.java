/*
 * Checks BaseModule through a Probe subclass that records each hook it sees. A cmd is queued on
 * the module's own looper and runs when that looper is idled. loadConfigure runs only after a
 * whole MCU frame is fed on the MCU port opened by the start, which the runner ran before the
 * test.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.jni.JniSerial;

import dev.ToolkitDev;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import util.SharedPreferencesUtils;

@RunWith(RobolectricTestRunner.class)
public class BaseModuleTest {
    static class Probe extends BaseModule {
        final StringBuilder seen = new StringBuilder();
        /**
         * init takes the module's name and sets up the looper the test idles.
         */
        Probe() { init("probe"); }
        protected void handleUpdate(int c, int[] i, float[] f, String[] s) { seen.append("update ").append(c).append(';'); }
        protected void handleCmd(int c, int[] i, float[] f, String[] s) { seen.append("cmd ").append(c).append(';'); }
        protected void loadConfigure(SharedPreferencesUtils spu) { seen.append("ready;"); }
        public ModuleObject get(int c, int[] i, float[] f, String[] s) { return null; }
        public void unregister(IModuleCallback cb, int c) { }
    }

    @Test
    public void remoteCommandReachesHandleCmdAndSessionIsReadyOnceTheMcuIsOn() throws Exception {
        Probe p = new Probe();
        p.cmd(4, new int[]{1}, null, null);
        // The command only reaches handleCmd once the module's looper runs its queue.
        shadowOf(p.looper).idle();
        assertEquals("cmd 4;", p.seen.toString());
        // the MCU's first frame turns it on (dev.ReceiverMcu), on the port the start opened
        JniSerial.device(ToolkitDev.MCU_PATH).feed(ToolkitDev.packFrameMcu(1, 0, 0));
        // Waits up to 100 rounds of 20 ms (2 s) for loadConfigure, which runs off the test thread.
        for (int i = 0; i < 100 && p.seen.indexOf("ready") < 0; i++) {
            Thread.sleep(20);
        }
        assertEquals("cmd 4;ready;", p.seen.toString());
    }
}
