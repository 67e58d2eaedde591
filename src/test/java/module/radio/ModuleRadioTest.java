package module.radio;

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

/** The .radio module: commands reach the board's radio backend, tuner values reach the callbacks. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleTestApp.class)
public class ModuleRadioTest {
    static class Recorder extends IModuleCallback.Stub {
        final List<String> got = new ArrayList<>();

        @Override
        public void update(int updateCode, int[] ints, float[] flts, String[] strs) {
            got.add(updateCode + ":" + Arrays.toString(ints));
        }
    }

    private static void idle(ModuleRadio radio) {
        shadowOf(radio.looper).idle();
        shadowOf(radio.getCallbackList().handler.getLooper()).idle();
    }

    @Test
    public void seekOnTheArmRadioGoesOutAsCode28AndAShortPresetCommandIsDropped() throws Exception {
        HandlerRadio.moduleId(1);
        ModuleRadio radio = ModuleRadio.getInstnace();
        Recorder cb = new Recorder();
        radio.register(cb, 28, 0);
        radio.cmd(5, null, null, null);
        radio.cmd(7, new int[0], null, null);
        radio.cmd(7, new int[]{3}, null, null);
        idle(radio);
        assertEquals(List.of("28:[5]", "28:[7, 3]"), cb.got);
    }

    @Test
    public void aNewFrequencyReachesTheCallbacksOnceAndAReplayGivesItToANewCallback() throws Exception {
        ModuleRadio radio = ModuleRadio.getInstnace();
        Recorder cb = new Recorder();
        radio.register(cb, 1, 0);
        HandlerRadio.freq(9010);
        HandlerRadio.freq(9010);
        idle(radio);
        assertEquals(List.of("1:[9010]"), cb.got);
        Recorder late = new Recorder();
        radio.register(late, 1, 1);
        idle(radio);
        assertEquals(List.of("1:[9010]"), late.got);
    }
}
