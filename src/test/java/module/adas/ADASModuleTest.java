package module.adas;

import app.ModuleTestApp;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;


import com.valdetra.ipc.IModuleCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The ADAS relay: a supplier name reaches the callbacks once; a late registrant with flush gets it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleTestApp.class)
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
        ADASModule adas = ADASModule.getInstance();
        Recorder early = new Recorder();
        adas.register(early, FinalAdas.Options.SUPPLIER, 0);
        adas.cmd(FinalAdas.Options.SUPPLIER, null, null, new String[]{FinalAdas.Supplier.TT});
        adas.cmd(FinalAdas.Options.SUPPLIER, null, null, new String[]{FinalAdas.Supplier.TT});
        shadowOf(adas.looper).idle();
        shadowOf(adas.mCallbackList.handler.getLooper()).idle();
        Recorder late = new Recorder();
        adas.register(late, FinalAdas.Options.SUPPLIER, 1);
        shadowOf(adas.mCallbackList.handler.getLooper()).idle();
        assertEquals(List.of("3:[TianTong]"), early.got);
        assertEquals(List.of("3:[TianTong]"), late.got);
    }
}
