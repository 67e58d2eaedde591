package module.canbus;

import app.ModuleTestApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.valdetra.ipc.IModuleCallback;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/**
 * Car 263 (0x107): the factory builds CAR_0263_RZC_XP1_15YingLang, a new-generation handler joined
 * under the factory's name; its OnStar frame 0x09, passed on while DataCanbus.sExistSync is set,
 * reaches a callback registered for value 116.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleTestApp.class)
public class JoinedCar263Test {
    static class Recorder extends IModuleCallback.Stub {
        final List<String> got = new ArrayList<>();

        @Override
        public synchronized void update(int updateCode, int[] ints, float[] flts, String[] strs) {
            got.add(updateCode + ":" + Arrays.toString(ints));
        }

        synchronized boolean has(String entry) {
            return got.contains(entry);
        }
    }

    @Test
    public void onStarFrameFromTheCanBoxReachesTheCallbackOfValue116() throws Exception {
        CanBox.chooseCar(263);
        DataCanbus.sExistSync = 1;
        assertTrue(DataCanbus.sCanbus instanceof CAR_0263_RZC_XP1_15YingLang);
        ModuleCanbusProxy proxy = ModuleCanbusProxy.getInstance();
        Recorder cb = new Recorder();
        proxy.register(cb, 116, 1);
        // 2E, frame 0x09, length 1, state 5 (stored only), ~(0x09 + 0x01 + 0x05) = 0xF0.
        CanBox.device().feed(new byte[]{0x2E, 0x09, 0x01, 0x05, (byte) 0xF0});
        for (int i = 0; i < 40 && !cb.has("116:[5]"); i++) {
            shadowOf(proxy.looper).idle();
            shadowOf(proxy.getCallbackList().handler.getLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(cb.got.toString(), cb.has("116:[5]"));
        assertEquals(5, DataCanbus.DATA[116]);
    }
}
