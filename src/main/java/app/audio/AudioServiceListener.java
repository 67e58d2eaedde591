/*
 * Lazily creates one shared listener whose connectService must prepare the audio adapter factory
 * before connecting the service callback, so the adapter exists by the time reports arrive.
 */
package app.audio;

import bsp.support.AudioAdapterFactory;

import control.ServiceCallback;

/**
 * Connects the app to the audio focus and status reports: picks the audio channel adapter that
 * receives them, then registers control.ServiceCallback with the platform's "syu" service.
 */
public class AudioServiceListener {
    private static AudioServiceListener instance;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized AudioServiceListener getInstance() {
        if (instance == null) {
            instance = new AudioServiceListener();
        }
        return instance;
    }

    public void connectService() {
        AudioAdapterFactory.mFactory.setup();
        ServiceCallback.getInstance().connect();
    }
}
