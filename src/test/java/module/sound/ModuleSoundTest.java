package module.sound;

import app.ModuleTestApp;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;


import chip.ChipSG9832;
import chip.DataChip;

import com.valdetra.ipc.IModuleCallback;

import dev.DataDev;
import dev.ToolkitDev;

import module.amp.DataAmp;
import module.bt.DataBt;
import module.main.DataMain;
import module.main.EventMain;
import module.main.ModuleMain;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import util.HandlerNotRemove;

/** The .sound module: volume, EQ and balance reach DataSound, the callbacks and the board's sound chip. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleTestApp.class)
public class ModuleSoundTest {
    static class Recorder extends IModuleCallback.Stub {
        final List<String> got = new ArrayList<>();

        @Override
        public void update(int updateCode, int[] ints, float[] flts, String[] strs) {
            got.add(updateCode + ":" + Arrays.toString(ints));
        }
    }

    private static void idle(ModuleSound sound) {
        shadowOf(sound.looper).idle();
        shadowOf(HandlerNotRemove.getInstance().getLooper()).idleFor(Duration.ofMillis(50));
        shadowOf(sound.getCallbackList().handler.getLooper()).idle();
    }

    /** What other tests leave behind: a call holds the volume, a muted source the chip, an amplifier the EQ. */
    @Before
    public void plainSource() {
        DataBt.sPhoneWork = 0;
        HandlerSound.muteSrc(0);
        DataAmp.sExistAmpEq = 0;
        // A chip handler started by another test holds mute flag 1 on a board without fast boot.
        HandlerSound.muteHandle(1, false);
    }

    @Test
    public void aVolumeCommandSetsTheSourceVolumeTellsTheCallbackAndWritesTheBd3702MainVolume() throws Exception {
        DataChip.sChip = new ChipSG9832();
        ToolkitDev.selectI2cPort();
        HandlerSound.moduleId(1);
        C3702 chip = (C3702) DataSound.sCmd;
        ModuleMain.getInstance();
        ModuleSound sound = ModuleSound.getInstance();
        // In system (MCU, screen and ACC on) the chip is set up on its own thread and unmuted (sMuteDst bit 4) 5 s later.
        DataMain.sMcuOn = 1;
        DataMain.sScreenOn = 1;
        DataMain.sAccOn = 1;
        EventMain.NE_MCU_ON.onNotify();
        shadowOf(chip.looper).idle();
        shadowOf(HandlerNotRemove.getInstance().getLooper()).idleFor(Duration.ofSeconds(6));
        Recorder cb = new Recorder();
        sound.register(cb, 2, 0);
        sound.cmd(0, new int[]{12}, null, null);
        idle(sound);
        assertEquals(12, DataSound.sVolSrc);
        assertEquals(List.of("2:[12]"), cb.got);
        int[] reg = DataDev.I2C_BD3702.read(1, C3702.deviceId, false, C3702.REG.MAIN_VOL.value);
        assertEquals(chip.getVolumeForIndex(DataSound.sVolDst) & 0xFF, reg[0] & 0xFF);
    }

    @Test
    public void balanceFadeAndEqValuesAreClampedToTheirLimitsAndOutOfRangeBandsAreIgnored() throws Exception {
        ModuleSound sound = ModuleSound.getInstance();
        Recorder cb = new Recorder();
        sound.register(cb, 8, 0);
        sound.register(cb, 9, 0);
        HandlerSound.balFadeSrc(99, -5);
        HandlerSound.eqGainSrc(3, 50);
        HandlerSound.eqGainSrc(48, 5);
        HandlerSound.eqCfSrc(0, 5);
        idle(sound);
        assertEquals(DataSound.sBalSrcMax, DataSound.sBalSrc);
        assertEquals(0, DataSound.sFadeSrc);
        assertEquals(DataSound.EQ_GAIN_SRC_MAX, DataSound.EQ_GAIN_SRC[3]);
        assertEquals(DataSound.EQ_GAIN_SRC_MAX, DataSound.EQ_GAIN_DST[3]);
        assertEquals(20, DataSound.EQ_CF_SRC[0]);
        assertEquals(List.of("8:[16, 0]", "9:[3, 20]"), cb.got);
    }

    @Test
    public void volumeKeysStepWithinZeroAndTheMaximumAndMuteToggles() throws Exception {
        HandlerSound.volSrcCmd(DataSound.sVolSrcMax);
        HandlerSound.volSrcCmd(-1);
        assertEquals(DataSound.sVolSrcMax, DataSound.sVolSrc);
        HandlerSound.volSrcCmd(-5);
        assertEquals(1, DataSound.sMuteSrc);
        HandlerSound.volSrcCmd(0);
        HandlerSound.volSrcCmd(-2);
        assertEquals(0, DataSound.sVolSrc);
        assertEquals(0, DataSound.sMuteSrc);
    }
}
