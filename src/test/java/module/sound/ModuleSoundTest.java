package module.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.HeadUnit;

import com.valdetra.ipc.IRemoteModule;
import com.valdetra.jni.JniI2c;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;

import java.time.Duration;
import java.util.List;

import module.main.ModuleMainTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import util.HandlerNotRemove;

/** The .sound module on an SG9832 board whose sound IC is the BD3702 on I2C: volume and balance reach DataSound and the callbacks. */
@RunWith(HeadUnit.Runner.class)
@LazyApplication(LazyLoad.ON)
public class ModuleSoundTest {
    /** Platform 6025 (chip 5, ChipSG9832) with the 3702 named by the board's build; the MCU's first frame brings the system up. */
    private static IRemoteModule start() throws InterruptedException {
        return start("3702");
    }

    /** The same board with the sound IC its build names in ro.sys.audio_ic. */
    private static IRemoteModule start(String audioIc) throws InterruptedException {
        SystemProperties.set("ro.sys.audio_ic", audioIc);
        HeadUnit.start(1, "6025");
        HeadUnit.mcuOn();
        // the chip loads its stored settings on its own thread once the MCU is on; a command sent before would be overwritten
        for (int i = 0; i < 200 && DataSound.sIcInited != 1; i++) {
            shadowOf(((AudioDevice) DataSound.sCmd).looper).idle();
            Thread.sleep(50);
        }
        return HeadUnit.bind("sound");
    }

    private static void idle() {
        ModuleSound sound = ModuleSound.getInstance();
        shadowOf(sound.looper).idle();
        shadowOf(HandlerNotRemove.getInstance().getLooper()).idleFor(Duration.ofMillis(50));
        shadowOf(sound.getCallbackList().handler.getLooper()).idle();
    }

    @Test
    public void aVolumeCommandOnTheBd3702BoardSetsTheSourceVolumeAndTellsTheCallback() throws Exception {
        IRemoteModule sound = start();
        C3702 chip = (C3702) DataSound.sCmd;
        shadowOf(chip.looper).idle(); // the chip's setup on its own thread
        assertEquals(1, DataSound.sIcInited);
        ModuleMainTest.Recorder cb = new ModuleMainTest.Recorder();
        sound.register(cb, 2, 0);
        sound.cmd(0, new int[]{12}, null, null);
        idle();
        assertEquals(12, DataSound.sVolSrc);
        assertEquals(List.of("2:[12]"), cb.got);
    }

    @Test
    public void balanceAndFadeAreClampedToTheirLimits() throws Exception {
        IRemoteModule sound = start();
        ModuleMainTest.Recorder cb = new ModuleMainTest.Recorder();
        sound.register(cb, 8, 0);
        sound.cmd(3, new int[]{99, -5}, null, null);
        idle();
        assertEquals(DataSound.sBalSrcMax, DataSound.sBalSrc);
        assertEquals(0, DataSound.sFadeSrc);
        assertEquals("8:[" + DataSound.sBalSrcMax + ", 0]", cb.got.get(cb.got.size() - 1));
    }

    @Test
    public void volumeKeysStepWithinZeroAndTheMaximumAndMuteToggles() throws Exception {
        IRemoteModule sound = start();
        sound.cmd(0, new int[]{DataSound.sVolSrcMax}, null, null);
        sound.cmd(0, new int[]{-1}, null, null);
        idle();
        assertEquals(DataSound.sVolSrcMax, DataSound.sVolSrc);
        sound.cmd(0, new int[]{-5}, null, null);
        idle();
        assertEquals(1, DataSound.sMuteSrc);
        sound.cmd(0, new int[]{0}, null, null);
        sound.cmd(0, new int[]{-2}, null, null);
        idle();
        assertEquals(0, DataSound.sVolSrc);
        assertEquals(0, DataSound.sMuteSrc);
    }

    /** The 32107 reloads its settings when the screen comes back on; IIR B gets its own level back, not IIR A's. */
    @Test
    public void the32107RestoresIirAAndBEachFromItsOwnSavedLevel() throws Exception {
        IRemoteModule sound = start("32107");
        C32107 chip = (C32107) DataSound.sCmd;
        shadowOf(chip.looper).idle();
        sound.cmd(33, new int[]{16, 5}, null, null);
        sound.cmd(33, new int[]{32, 12}, null, null);
        idle();
        HeadUnit.start().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        HeadUnit.start().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(chip.looper).idle();
        assertEquals(1, DataSound.sIcInited);
        ModuleMainTest.Recorder cb = new ModuleMainTest.Recorder();
        sound.register(cb, 35, 1);
        assertEquals(List.of("35:[16, 5]", "35:[32, 12]"), cb.got);
    }

    /** The DU561 of the newer DSP program: a band's new frequency is written with its Q and boost. */
    @Test
    public void theDu561nWritesABandsNewFrequencyToTheDsp() throws Exception {
        // The chip's thread waits for the DSP's id, which the I2C stand-in never gives; the sound module's commands still run.
        SystemProperties.set("ro.sys.audio_ic", "du561n");
        HeadUnit.start(1, "6025");
        HeadUnit.mcuOn();
        assertTrue(DataSound.sCmd instanceof DU561NEW);
        // Band 0 to 25 Hz: register 137, sub-register 5, then 25 low byte first.
        HeadUnit.bind("sound").cmd(15, new int[]{0, 25}, null, null);
        idle();
        assertTrue(JniI2c.writes().stream().anyMatch(w -> w.endsWith(":137=[3, 5, 25, 0]")));
    }
}
