package module.gsensor;

import app.ModuleTestApp;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import chip.DataChip;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.jni.JniI2c;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import module.main.EventMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import util.Tick;

/**
 * The parking guard: the SC7A30E the board drives over I2C is polled every 500 ms, and a reading
 * over the work threshold raises the lock-record event (code 1) of the .gsensor module.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleTestApp.class)
public class CmdGSensorSC7A30ETest {
    static class Recorder extends IModuleCallback.Stub {
        final List<Integer> got = new ArrayList<>();

        @Override
        public void update(int updateCode, int[] ints, float[] flts, String[] strs) {
            got.add(updateCode);
        }
    }

    private final ModuleGSensor gsensor = ModuleGSensor.me();
    private final Recorder cb = new Recorder();

    /** What the chip reports as the high byte of the x axis (register 0x29 at 0x1d). */
    private static void xHigh(int value) {
        int fd = JniI2c.open("/dev/i2c-4");
        JniI2c.writeNormal(fd, 0x1d, new byte[]{0x29}, 1, new byte[]{(byte) value}, 1);
    }

    private List<Integer> afterTwoPolls() throws Exception {
        // the tick threads dispatch by Robolectric's uptime, which moves only when the test moves it
        for (int i = 0; i < 2; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            Thread.sleep(300);
        }
        shadowOf(DataGSensor.CB_LIST.handler.getLooper()).idle();
        return cb.got;
    }

    @Before
    public void setUp() throws Exception {
        DataChip.chipCode = 4;
        Tick.$500MS.lastDispatchTime = 0;  // Robolectric's clock starts again at each test
        HandlerGSensor.moduleId(2);
        gsensor.register(cb, 1, 0);
        gsensor.cmd(1, new int[]{1}, null, null);
        gsensor.cmd(2, new int[]{2}, null, null);
        // on: the 30 s pause after ACC on is skipped
        gsensor.cmd(6, new int[]{1}, null, null);
    }

    @Test
    public void shockOverTheThresholdWhileParkedRaisesTheLockEvent() throws Exception {
        xHigh(0x60);
        assertEquals(Integer.valueOf(1), afterTwoPolls().get(0));
    }

    @Test
    public void readingUnderTheThresholdRaisesNothing() throws Exception {
        xHigh(0x30);
        assertEquals(0, afterTwoPolls().size());
        assertEquals(0x30, DataGSensor.sCompassX[0]);
    }

    @Test
    public void accOnPausesTheGuard() throws Exception {
        gsensor.cmd(6, new int[]{0}, null, null);
        EventMain.NE_ACC_ON.onNotify();
        xHigh(0x60);
        assertEquals(0, afterTwoPolls().size());
    }
}
