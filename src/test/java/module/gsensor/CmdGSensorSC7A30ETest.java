/*
 * Starts customer 34 on platform 6025 and registers for the gsensor module's code 1. It sends
 * commands 1 and 2, then sets the value the fake I2C bus returns for the x-axis high byte. Fake
 * time is advanced in 500 ms steps so the polling tick runs. A value under the level-2 threshold
 * must produce no event, and one over it must produce "1:[1]". The recorder is shared across both
 * checks, so the empty result of the first check is what lets the second check read index 0.
 */
package module.gsensor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import app.HeadUnit;

import com.valdetra.ipc.IRemoteModule;
import com.valdetra.jni.JniI2c;

import java.time.Duration;
import java.util.List;

import module.main.ModuleMainTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The parking guard: the SC7A30E the board drives over I2C is polled every 500 ms, and a reading
 * over the work threshold raises the lock-record event (code 1) of the .gsensor module.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CmdGSensorSC7A30ETest {

    /** What the chip reports as the high byte of the x axis (register 0x29 at 0x1d), polled until an event comes (ten polls at most). */
    private static List<String> afterPollsOf(int xHigh, ModuleMainTest.Recorder cb) throws Exception {
        // Writes register 0x29 of the device at 0x1d on the fake /dev/i2c-2 bus, so the next poll
        // reads `xHigh` from it.
        JniI2c.writeNormal(JniI2c.open("/dev/i2c-2"), 0x1d, new byte[]{0x29}, 1, new byte[]{(byte) xHigh}, 1);
        // the tick threads dispatch by Robolectric's uptime, which moves only when the test moves it
        for (int i = 0; i < 10 && cb.got.isEmpty(); i++) {
            // One poll period of fake uptime; without it the tick never comes due.
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            // Real time for the tick thread to run the poll that is now due.
            Thread.sleep(300);
            // Any event the poll raised is delivered through the callback list's handler, so that
            // looper is drained before `got` is checked again.
            shadowOf(DataGSensor.CB_LIST.handler.getLooper()).idle();
        }
        // The loop stops early on the first event; otherwise it gives up after ten polls, which is
        // 5 s of fake time.
        return cb.got;
    }

    @Test
    public void shockOverTheThresholdWhileParkedRaisesTheLockEventAndOneUnderItDoesNot() throws Exception {
        // customer 34 (C_034_FYI) on platform 6025 (chip 5, model 17) puts the SC7A30E on /dev/i2c-2
        HeadUnit.start(34, "6025");
        IRemoteModule gsensor = HeadUnit.bind("gsensor");
        ModuleMainTest.Recorder cb = new ModuleMainTest.Recorder();
        gsensor.register(cb, 1, 0);
        // Command 1 with value 1 is sent before the level so the guard is active while the
        // readings arrive.
        gsensor.cmd(1, new int[]{1}, null, null);
        // level 2: over 0x41 on an axis
        gsensor.cmd(2, new int[]{2}, null, null);
        // 0x30 is 48, under the 0x41 (65) threshold, so ten polls leave `got` empty.
        assertEquals(List.of(), afterPollsOf(0x30, cb));
        // 0x60 is 96, over 65, so a poll raises code 1 with value 1.
        assertEquals("1:[1]", afterPollsOf(0x60, cb).get(0));
    }
}
