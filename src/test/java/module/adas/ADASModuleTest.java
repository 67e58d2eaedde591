/*
 * Binds ToolkitService, takes its remote module 20 and registers one Recorder for the supplier
 * option. It sends the same supplier twice, then registers a second Recorder with flush set. Both
 * must hold exactly one update, so the repeat is not relayed again and the flush replays the last
 * value.
 */
package module.adas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.HeadUnit;
import app.ToolkitService;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.IRemoteModule;
import com.valdetra.ipc.IRemoteToolkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * The ADAS relay, module 20 of ToolkitService: a supplier name reaches the callbacks once; a late registrant with
 * flush gets it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ADASModuleTest {
    static class Recorder extends IModuleCallback.Stub {
        final List<String> got = new ArrayList<>();

        @Override
        public synchronized void update(int updateCode, int[] ints, float[] flts, String[] strs) {
            got.add(updateCode + ":" + Arrays.toString(strs));
        }
    }

    @Test
    public void theSupplierIsRelayedOnceAndReplayedOnFlush() throws Exception {
        HeadUnit.start();
        IRemoteModule adas = IRemoteToolkit.Stub.asInterface(
                Robolectric.setupService(ToolkitService.class).onBind(new Intent())).getRemoteModule(20);
        Recorder early = new Recorder();
        // The last argument is 0 for this registrant and 1 for the late one; only the late one is
        // expected to get the stored value replayed.
        adas.register(early, FinalAdas.Options.SUPPLIER, 0);
        adas.cmd(FinalAdas.Options.SUPPLIER, null, null, new String[]{FinalAdas.Supplier.TT});
        // The same supplier again; early.got must still have one entry.
        adas.cmd(FinalAdas.Options.SUPPLIER, null, null, new String[]{FinalAdas.Supplier.TT});
        ADASModule module = ADASModule.getInstance();
        // cmd is handled on the module's looper, and its updates are delivered on the callback
        // list's looper, so both are idled in that order.
        shadowOf(module.looper).idle();
        shadowOf(module.mCallbackList.handler.getLooper()).idle();
        Recorder late = new Recorder();
        adas.register(late, FinalAdas.Options.SUPPLIER, 1);
        shadowOf(module.mCallbackList.handler.getLooper()).idle();
        // The update code is the one listed for FinalAdas.Options.SUPPLIER, with the supplier's
        // string.
        assertEquals(List.of("3:[TianTong]"), early.got);
        assertEquals(List.of("3:[TianTong]"), late.got);
    }
}
