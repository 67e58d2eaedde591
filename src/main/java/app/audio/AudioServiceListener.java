package app.audio;

import bsp.support.AudioAdapterFactory;

/**
 * Connects the app to the audio focus and status reports: picks the audio channel adapter that
 * receives them.
 */
public class AudioServiceListener {
    private static AudioServiceListener instance;

    public static synchronized AudioServiceListener getInstance() {
        if (instance == null) {
            instance = new AudioServiceListener();
        }
        return instance;
    }

    public void connectService() {
        AudioAdapterFactory.mFactory.setup();
    }
}
