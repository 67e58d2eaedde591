/*
 * Gives callers one handler whose tasks run one at a time, in post order, on a background looper
 * thread instead of the UI thread. The thread exists as soon as the class loads.
 */
package util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Shared handler on the "HandlerRemove" looper thread, started at class load. GpsListener posts
 * its registration retries here.
 */
public class HandlerRemove extends Handler {
    public static final HandlerRemove instance;

    static {
        HandlerThread thread = new HandlerThread("HandlerRemove");
        thread.start();
        instance = new HandlerRemove(thread.getLooper());
    }

    public HandlerRemove(Looper looper) {
        super(looper);
    }

    public static HandlerRemove getInstance() {
        return instance;
    }
}
