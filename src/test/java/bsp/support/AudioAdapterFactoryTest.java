/*
 * Starts the default board, sends the remove broadcast for a package with a process suffix, and
 * checks that the chosen adapter is CustomAudioAdapter and that it records the app's state under
 * the bare package name.
 */
package bsp.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.HeadUnit;

import java.time.Duration;

import module.sound.DataSound;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import util.HandlerRemove;

/** Audio routing by app: the adapter the board picks records each app's audio state by package. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AudioAdapterFactoryTest {

    @Test
    public void aPlainBoardsCustomAdapterRecordsARemovedAppsAudioStoppedUnderItsPackage() {
        // The ":media" suffix is dropped, since the state is looked up under "com.example.player".
        HeadUnit.start().sendBroadcast(new Intent("com.fyt.systemui.remove").putExtra("pkg", "com.example.player:media"));
        assertTrue(AudioAdapterFactory.mFactory.mAdapter instanceof CustomAudioAdapter);
        // The broadcast is delivered on the main looper, and the adapter's own work is posted to
        // HandlerRemove; both are run here.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(HandlerRemove.getInstance().getLooper()).idleFor(Duration.ofSeconds(1));
        // The default -1 tells an absent entry apart from the stored 0.
        assertEquals(0, DataSound.APP_SOUND_STATE.get("com.example.player", -1));
    }
}
