package app.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Shared handler on the "HandlerRemove" looper thread, started at class load. GpsTimeSync posts
 * its registration retries here.
 */
public class RemovableHandler extends Handler {
    public static final RemovableHandler instance;

    static {
        HandlerThread thread = new HandlerThread("HandlerRemove");
        thread.start();
        instance = new RemovableHandler(thread.getLooper());
    }

    public RemovableHandler(Looper looper) {
        super(looper);
    }

    public static RemovableHandler getInstance() {
        return instance;
    }
}
