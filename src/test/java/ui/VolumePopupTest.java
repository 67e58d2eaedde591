/*
 * Drives the whole path from start-up to a shown popup: HeadUnit.start, the MCU's first frame,
 * then command 0 through the bound sound module. The popup is fetched from ObjApp before the
 * command, so the same instance is the one checked afterwards. Between the command and the checks
 * the test drains the sound module's looper, the UI handler's looper and the main looper in that
 * order.
 */
package ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.HeadUnit;

import app.ObjApp;

import java.time.Duration;

import module.main.DataMain;
import module.sound.ModuleSound;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowSystemClock;

import util.HandlerUI;

/** The volume popup the start sets up comes up on the .sound module's show-volume command. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "land") // a head unit's screen; in portrait the bar shows only while DataMain.showOnTop is set
public class VolumePopupTest {

    @Test
    public void theShowVolumeCommandShowsThePopupTheAppSetUp() throws Exception {
        HeadUnit.start();
        // volume commands wait for the MCU on this board (standby and mute): its first frame
        HeadUnit.mcuOn();
        Popup popup = ObjApp.getUiVol();
        // This check also guards the cast to VolumePopup in the last assertion.
        assertTrue(popup instanceof VolumePopup);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // The command goes through the bound module, so the popup does not show during this call;
        // the idles below deliver it.
        HeadUnit.bind("sound").cmd(0, new int[]{-6}, null, null);
        // Loopers are idled in turn, module first, so work one of them hands on to the next is
        // already queued when the next one is idled.
        shadowOf(ModuleSound.getInstance().looper).idle();
        shadowOf(HandlerUI.getInstance().getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // idleFor also runs UI jobs posted with a delay of up to 10 ms, which a plain idle would
        // leave waiting.
        shadowOf(HandlerUI.getInstance().getLooper()).idleFor(Duration.ofMillis(10));
        assertTrue(popup.isShowing());
        assertNotNull(((VolumePopup) popup).contentView.getBackground()); // bk.png of the set initUi picks
    }
}
