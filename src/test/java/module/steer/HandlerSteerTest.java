package module.steer;

import app.ModuleTestApp;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.DataApp;

import base.event.KeyEventManager;

import com.valdetra.jni.JniSerial;

import dev.ToolkitDev;

import java.time.Duration;

import module.bt.DataBt;
import module.canbus.up.DataCanUp;
import module.main.DataMain;
import module.main.ModuleMain;
import module.sound.DataSound;
import module.sound.HandlerSound;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import util.SharedPreferencesUtils;

/**
 * Keys the MCU reports reach their actions through HandlerSteer; the .steer module learns wheel
 * and panel keys and stores what it learned.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleTestApp.class)
public class HandlerSteerTest {
    private final ModuleSteer steer = ModuleSteer.getInstance();

    private static JniSerial.Device mcu() {
        return JniSerial.device(ToolkitDev.MCU_PATH);
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /** Whether the program wrote this frame to the MCU (other parts write to it too). */
    private static boolean sent(int... payload) {
        return hex(mcu().written()).contains(hex(ToolkitDev.packFrameMcu(payload)));
    }

    private void send(int cmd, int... ints) throws Exception {
        steer.cmd(cmd, ints, null, null);
        shadowOf(steer.looper).idle();
    }

    @Before
    public void setUp() {
        ToolkitDev.setupMcuDevice(38400);
        ModuleMain.getInstance();  // the modules exist before the MCU reports on
        DataMain.sMcuOn = 1;
        DataCanUp.sOccupiedMcu = 0;
        KeyEventManager.getInstance().clearlastEventTime();
        // the key debounce needs 500 ms of uptime since its last press (Robolectric's clock starts at 100 ms)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // a fresh steer command, so that its store is this test's application's (as at the start)
        HandlerSteer.setSteerMode(0);
        HandlerSteer.setSteerMode(1);
        mcu().clearWritten();
    }

    @Test
    public void muteKeyFromTheMcuMutesTheSourceAndTellsTheMcu() {
        HandlerSound.muteSrc(0);
        DataBt.sPhoneWork = 0;  // no call: during a call the mute key unmutes
        DataBt.sPhoneState = 0;
        HandlerSteer.dispatchMcuKey(FinalSteer.KEY_CODE_MUTE, 0);
        assertEquals(1, DataSound.sMuteSrc);
        assertTrue(sent(1, 0, 161));
    }

    @Test
    public void keysAreDroppedWhileAnUpgradeOccupiesTheMcu() {
        HandlerSound.muteSrc(0);
        DataCanUp.sOccupiedMcu = 1;
        HandlerSteer.dispatchMcuKey(FinalSteer.KEY_CODE_MUTE, 0);
        assertEquals(0, DataSound.sMuteSrc);
    }

    @Test
    public void wheelKeyLearnedAtTheReportedResistanceIsSentToTheMcuAndItsFunctionStored() throws Exception {
        HandlerSteer.setMcuMode(37);
        send(7, 20, FinalSteer.KEY_FUNC_EQ);
        send(4);
        // key 20 sits at MCU address 0x84, then the MCU is told to save (0x10 0x21)
        assertTrue(sent(1, 0x84, 37));
        assertTrue(sent(1, 0x10, 0x21));
        assertEquals(FinalSteer.KEY_FUNC_EQ, new SharedPreferencesUtils("Steer").getSparseIntArray(1).get(20));
    }

    @Test
    public void wheelLearningIsIgnoredWhileTheMcuReportsNoKey() throws Exception {
        HandlerSteer.setMcuMode(50);
        send(7, 20, FinalSteer.KEY_FUNC_EQ);
        assertFalse(sent(1, 0x84, 50));
    }

    @Test
    public void panelKeyLearnedThroughSteerRunsItsFunctionWhenTheMcuReportsIt() throws Exception {
        send(6, 40, FinalSteer.KEY_FUNC_EQ);
        assertTrue(sent(194, 40));
        HandlerSteer.dispatchMcuKey(40, 0);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DataApp.eqAction, started.getAction());
    }

    @Test
    public void panelKeyWithoutALearnedFunctionDoesNothing() {
        HandlerSteer.dispatchMcuKey(41, 0);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
