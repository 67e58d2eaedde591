package module.emitter;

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
 * The .emitter module with the QN8027 transmitter: a frequency command becomes the transmitter's
 * frequency and reaches the callbacks once; a command without a value is dropped. (The chip's
 * register write, CmdEmitterQn8027.writeReg, is empty in the code, so nothing reaches the I2C bus.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleTestApp.class)
public class ModuleEmitterTest {
    static class Recorder extends IModuleCallback.Stub {
        final List<String> got = new ArrayList<>();

        @Override
        public synchronized void update(int updateCode, int[] ints, float[] flts, String[] strs) {
            got.add(updateCode + ":" + Arrays.toString(ints));
        }
    }

    @Test
    public void aFrequencyCommandBecomesTheTransmittersFrequencyOnce() throws Exception {
        HandlerEmitter.moduleId(FinalEmitter.MODULE_EMITTER_QN8027);
        assertTrue(DataEmitter.sCmd instanceof CmdEmitterQn8027);
        ModuleEmitter emitter = ModuleEmitter.getInstance();
        Recorder cb = new Recorder();
        emitter.register(cb, FinalEmitter.U_FREQ, 0);
        emitter.cmd(FinalEmitter.C_FREQ, new int[0], null, null);
        emitter.cmd(FinalEmitter.C_FREQ, new int[]{9850}, null, null);
        emitter.cmd(FinalEmitter.C_FREQ, new int[]{9850}, null, null);
        shadowOf(DataEmitter.CB_LIST.handler.getLooper()).idle();
        assertEquals(9850, DataEmitter.sFreq);
        assertEquals(List.of(FinalEmitter.U_FREQ + ":[9850]"), cb.got);
    }
}
