package app.control2;

import app.ModuleTestApp;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;


import app.DataStream;
import com.valdetra.ipc.IModuleCallback;
import module.radio.ModuleRadio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The CH7026 board's own radio volume control: the .radio mute command goes through it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleTestApp.class)
public class Ch7026ChipTest {
    static class Recorder extends IModuleCallback.Stub {
        final List<String> got = new ArrayList<>();

        @Override
        public void update(int updateCode, int[] ints, float[] flts, String[] strs) {
            got.add(updateCode + ":" + Arrays.toString(ints));
        }
    }

    @Test
    public void theRadioMuteCommandReachesTheChipsControlAndIsReportedOnceAsCode32() throws Exception {
        new Ch7026Chip().onChannelChanged(true);
        ModuleRadio radio = ModuleRadio.getInstnace();
        Recorder cb = new Recorder();
        radio.register(cb, 32, 0);
        radio.cmd(32, new int[]{1}, null, null);
        radio.cmd(32, new int[]{1}, null, null);
        shadowOf(radio.looper).idle();
        shadowOf(radio.getCallbackList().handler.getLooper()).idle();
        assertEquals(List.of("32:[1]"), cb.got);
        // the control reports the stream muted: it holds volume 0 while active
        DataStream.radio.setVolume(9);
        assertEquals(0, DataStream.radio.getVolume());
    }
}
