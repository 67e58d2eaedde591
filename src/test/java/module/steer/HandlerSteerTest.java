/*
 * Starts the default board with the MCU on, moves fake uptime past the key debounce, and passes
 * the mute key to `ServiceCallback` as update code 2. The key must set the source mute and send
 * its MCU frame.
 */
package module.steer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.HeadUnit;

import control.ServiceCallback;

import dev.ToolkitDev;

import java.time.Duration;

import module.sound.DataSound;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Keys the platform's "syu" service reports (update code 2 to the callback the start registers)
 * reach their actions through HandlerSteer.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class HandlerSteerTest {

    @Test
    public void muteKeyFromThePlatformMutesTheSourceAndTellsTheMcu() throws Exception {
        HeadUnit.start();
        HeadUnit.mcuOn();
        // the key debounce needs 500 ms of uptime since its last press (Robolectric's clock starts at 100 ms)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // Update code 2 carries the key code first and 0 second.
        ServiceCallback.getInstance().update(2, new int[]{FinalSteer.KEY_CODE_MUTE, 0}, null, null);
        // The mute key turns the source mute on, with no looper drained in between.
        assertEquals(1, DataSound.sMuteSrc);
        // The MCU is told with this frame.
        assertTrue(HeadUnit.sent(ToolkitDev.packFrameMcu(1, 0, 161)));
    }
}
