/*
 * Gives the package manager a launcher and sets the video IC property. It marks boot complete and
 * then starts customer 11 on platform 5009, so `DataVideo.sVideo` is a `VideoTP2850`. After the
 * MCU is on, main command 22 requests video id 3. The test then reads the decoder registers back
 * from the fake /dev/i2c-4 bus.
 */
package module.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.SystemProperties;

import app.HeadUnit;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import util.HandlerNotRemove;
import util.HandlerRemove;
import util.I2c;

/**
 * A video port request on a Sofia board (platform 5009, chip 4: no chip.Chip) whose build names the TP2850
 * (ro.fyt.m_VideoIC 6): customer 11 maps video id 3 to port 3; the decoder is set up over I2C and switched to input 2.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class HandlerVideoTest {

    @Test
    public void aVideoRequestLoadsTheDecoderTableAndSelectsTheMappedInput() throws Exception {
        ResolveInfo home = new ResolveInfo(); // a head unit has a launcher; the chip-4 start asks for it
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.android.launcher";
        new ShadowApplicationPackageManager().addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        // Read during start, so it must be set before `HeadUnit.start`.
        SystemProperties.set("ro.fyt.m_VideoIC", "6");
        // Boot completion is marked before the start.
        HeadUnit.bootCompleted();
        HeadUnit.start(11, "5009");
        // The video IC property decides which class `DataVideo.sVideo` holds.
        assertTrue(DataVideo.sVideo instanceof VideoTP2850);
        shadowOf(HandlerRemove.getInstance().getLooper()).idleFor(Duration.ofMillis(200)); // the boot check
        HeadUnit.mcuOn();
        // Video id 3, mapped by customer 11 to port 3.
        HeadUnit.bind("main").cmd(22, new int[]{3, 0}, null, null);
        // The request moves between the module looper and the two handler loopers, so five rounds
        // give each one 100 ms of fake time per round.
        for (int i = 0; i < 5; i++) {
            shadowOf(module.main.ModuleMain.getInstance().looper).idle();
            shadowOf(HandlerRemove.getInstance().getLooper()).idleFor(Duration.ofMillis(100));
            shadowOf(HandlerNotRemove.getInstance().getLooper()).idleFor(Duration.ofMillis(100));
        }
        // A new handle on the same fake bus reads back what the decoder setup wrote.
        I2c bus = new I2c();
        bus.open("/dev/i2c-4");
        // the TVI 720p25 table was written (its last value for register 0x01), then input 2
        assertEquals(0x38, bus.read(VideoTP2850.sSlaveAddr, 0x01));
        // Register 0x41 holds the selected input, 2.
        assertEquals(2, bus.read(VideoTP2850.sSlaveAddr, 0x41));
        // The video state is on after the request.
        assertTrue(DataVideo.sIsVideoOn);
    }
}
