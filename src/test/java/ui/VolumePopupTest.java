package ui;

import app.ModuleTestApp;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.App;
import app.ObjApp;

import java.time.Duration;

import module.sound.ModuleSound;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import util.HandlerUI;

/** The volume popup App.initUi sets up comes up on the .sound module's show-volume command. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleTestApp.class)
public class VolumePopupTest {

    @Test
    public void theShowVolumeCommandShowsThePopupTheAppSetUp() throws Exception {
        App.getInstance().initUi(); // ModuleTestApp leaves out the start, whose initOverlay calls it
        Popup popup = ObjApp.getUiVol();
        assertTrue(popup instanceof VolumePopup);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        ModuleSound sound = ModuleSound.getInstance();
        sound.cmd(0, new int[]{-6}, null, null);
        shadowOf(sound.looper).idle();
        shadowOf(HandlerUI.getInstance().getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(popup.isShowing());
        assertNotNull(((VolumePopup) popup).contentView.getBackground()); // bk.png of the set initUi picks
    }
}
