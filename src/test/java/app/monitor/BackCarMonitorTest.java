package app.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.source.Util;

import app.HeadUnit;

import com.valdetra.ipc.IRemoteModule;

import module.main.DataMain;
import module.main.ModuleMain;
import module.main.ModuleMainTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** On a chip-1 board (platform 5002) the start polls the reverse line: reverse reaches the .main callbacks. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class BackCarMonitorTest {

    /**
     * Polls up to 200 times, 50 ms apart (about 10 s). Each round idles the callback list's looper
     * so posted updates are delivered, then reads got under cb's lock.
     */
    private static boolean got(ModuleMainTest.Recorder cb, String update) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(ModuleMain.getInstance().getCallbackList().handler.getLooper()).idle();
            synchronized (cb) {
                if (cb.got.contains(update)) {
                    return true;
                }
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void theReverseLineSetAndClearedReachesCallback12() throws Exception {
        HeadUnit.start(1, "5002");
        IRemoteModule main = HeadUnit.bind("main");
        HeadUnit.mcuOn();
        ModuleMainTest.Recorder cb = new ModuleMainTest.Recorder();
        // Code 12 is the update the expected strings start with; the Recorder stores each update
        // as code:[ints].
        main.register(cb, 12, 0);
        Util.set(14, true);
        assertTrue(got(cb, "12:[1]"));
        // The value reaches DataMain.sHostBackcar as well as the callback.
        assertEquals(1, DataMain.sHostBackcar);
        Util.set(14, false);
        assertTrue(got(cb, "12:[0]"));
    }
}
