/*
 * Starts the head unit as platform 2009 and binds the emitter module. It registers a recorder for
 * the frequency update only, then sends the frequency command three times: once without a value,
 * then twice with the same value. After draining the callback looper, exactly one update should
 * have been recorded. Because the package data of Robolectric's package managers is shared, the
 * launcher entry is added before `HeadUnit.start` builds the application.
 */
package module.emitter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import app.HeadUnit;

import com.valdetra.ipc.IRemoteModule;

import java.util.List;

import module.main.ModuleMainTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The .emitter module with the QN8027 transmitter, which platform 2009 (chip 4, model 9) loads on /dev/i2c-4: a
 * frequency command becomes the transmitter's frequency and reaches the callbacks once; a command without a value
 * is dropped. (The chip's register write, CmdEmitterQn8027.writeReg, is empty in the code, so nothing reaches the
 * I2C bus.)
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ModuleEmitterTest {
    @Test
    public void aFrequencyCommandBecomesTheTransmittersFrequencyOnce() throws Exception {
        // the home screen every device has and Robolectric lacks; a chip-4 start (CanDriver) asks for it. The
        // package data of Robolectric's package managers is shared, so it is given before the application exists.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.android.launcher";
        new ShadowApplicationPackageManager().addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        // Customer 1 on platform 2009, the board that loads the transmitter on /dev/i2c-4.
        HeadUnit.start(1, "2009");
        IRemoteModule emitter = HeadUnit.bind("emitter");
        ModuleMainTest.Recorder cb = new ModuleMainTest.Recorder();
        // The third argument 0 means the recorder gets no replay of the current value, so only
        // changes caused by the commands below can appear in `got`.
        emitter.register(cb, FinalEmitter.U_FREQ, 0);
        // An empty int array carries no frequency, so this command produces no update.
        emitter.cmd(FinalEmitter.C_FREQ, new int[0], null, null);
        emitter.cmd(FinalEmitter.C_FREQ, new int[]{9850}, null, null);
        // Sending the same 9850 again must not add a second entry: the assert below expects
        // exactly one.
        emitter.cmd(FinalEmitter.C_FREQ, new int[]{9850}, null, null);
        // Updates reach the callbacks through the handler of `DataEmitter.CB_LIST`, so its looper
        // is drained before `got` is read.
        shadowOf(DataEmitter.CB_LIST.handler.getLooper()).idle();
        assertEquals(List.of(FinalEmitter.U_FREQ + ":[9850]"), cb.got);
    }
}
