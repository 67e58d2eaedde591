package bsp.support;

import app.ModuleTestApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import module.sound.DataSound;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Audio routing by app: the adapter the board picks records each app's audio state by package. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleTestApp.class)
public class AudioAdapterFactoryTest {

    @Test
    public void aPlainBoardGetsTheCustomAdapterWhichRecordsAnAppsAudioStateUnderItsPackage() {
        AudioAdapterFactory.mFactory.setup();
        AudioChannelAdapter adapter = AudioAdapterFactory.mFactory.mAdapter;
        assertTrue(adapter instanceof CustomAudioAdapter);
        adapter.androidAudioStatus("com.example.player:media", 1);
        assertEquals(1, DataSound.APP_SOUND_STATE.get("com.example.player"));
        adapter.androidAudioStatus("com.example.player", 0);
        assertEquals(0, DataSound.APP_SOUND_STATE.get("com.example.player"));
    }
}
