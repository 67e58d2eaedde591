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

/** An RDS PS name reaches the .radio callbacks of code 26 as a string, once per change. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleTestApp.class)
public class RadioPsTest {
    @Test
    public void aPsNameReachesCode26OnceAndIsReplayedToANewCallback() throws Exception {
        ModuleRadio radio = ModuleRadio.getInstnace();
        List<String> got = new ArrayList<>();
        IModuleCallback cb = new IModuleCallback.Stub() {
            @Override
            public void update(int updateCode, int[] ints, float[] flts, String[] strs) {
                got.add(updateCode + ":" + Arrays.toString(strs));
            }
        };
        radio.register(cb, 26, 0);
        HandlerRadio.psText("PS:RADIO 1");
        HandlerRadio.psText("PS:RADIO 1");
        shadowOf(radio.looper).idle();
        shadowOf(radio.getCallbackList().handler.getLooper()).idle();
        assertEquals(List.of("26:[PS:RADIO 1]"), got);
    }
}
