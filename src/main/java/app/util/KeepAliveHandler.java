package app.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Shared handler on its own "HandlerNotRemove" looper thread, started when the class loads.
 */
public class KeepAliveHandler extends Handler {
    public static final KeepAliveHandler instance;

    static {
        HandlerThread keepAliveHandlerThread = new HandlerThread("HandlerNotRemove");
        keepAliveHandlerThread.start();
        instance = new KeepAliveHandler(keepAliveHandlerThread.getLooper());
    }

    public KeepAliveHandler(Looper looper) {
        super(looper);
    }

    public static KeepAliveHandler getInstance() {
        return instance;
    }
}
