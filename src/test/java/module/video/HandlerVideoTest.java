package module.video;

import app.ModuleTestApp;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import app.DataApp;
import app.control2.ModeHandler;

import chip.DataChip;

import java.time.Duration;

import module.main.DataMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import util.HandlerNotRemove;
import util.I2c;
import util.ToolkitPlatform;

/** Reverse on a board without a chip.Chip: the TP2850 the board names is set up over I2C and switched to the camera input. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleTestApp.class)
public class HandlerVideoTest {

    @Test
    public void reverseLoadsTheDecoderTableAndSelectsTheCameraInput() {
        DataMain.sMcuOn = 0;
        module.main.ModuleMain.getInstance(); // the decoder's tick reaches it: it exists before the MCU is on
        DataChip.chipCode = 4;
        DataChip.sChip = new ModeHandler.NoOpModeHandler(); // a board without a chip.Chip
        DataVideo.sModuleId = -1;
        DataApp.sBootAnimOver = 1;
        DataMain.VIDEO_ID_MAP_PORT[1] = 2;
        HandlerVideo.moduleId(8);
        // the reverse signal asks for video port 1, as the reverse controller does
        ToolkitPlatform.scheduleVideoSwitch(1);
        shadowOf(HandlerNotRemove.getInstance().getLooper()).idleFor(Duration.ofSeconds(1));

        I2c bus = new I2c();
        bus.open("/dev/i2c-4");
        // the TVI 720p25 table was written (its last value for register 0x01), then input 1
        assertEquals(0x38, bus.read(VideoTP2850.sSlaveAddr, 0x01));
        assertEquals(1, bus.read(VideoTP2850.sSlaveAddr, 0x41));
        assertEquals(true, DataVideo.sIsVideoOn);
    }
}
