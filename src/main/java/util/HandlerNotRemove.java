/*
 * Gives the process one handler whose tasks run one at a time, in post order, on a background
 * looper thread created in the static block before any caller can reach getInstance.
 */
package util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Shared handler on its own "HandlerNotRemove" looper thread, started when the class loads.
 */
public class HandlerNotRemove extends Handler {
    public static final HandlerNotRemove instance;

    static {
        HandlerThread keepAliveHandlerThread = new HandlerThread("HandlerNotRemove");
        keepAliveHandlerThread.start();
        instance = new HandlerNotRemove(keepAliveHandlerThread.getLooper());
    }

    public HandlerNotRemove(Looper looper) {
        super(looper);
    }

    public static HandlerNotRemove getInstance() {
        return instance;
    }
}
