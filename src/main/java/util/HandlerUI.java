/*
 * Exposes one shared main-looper handler, built when the class loads, so any thread can post work
 * meant for the UI thread.
 */
package util;

import android.os.Handler;
import android.os.Looper;

/**
 * Handler bound to the main looper, so posted work runs on the UI thread.
 */
public class HandlerUI extends Handler {
    public static final HandlerUI INSTANCE = new HandlerUI();
    public HandlerUI() {
        super(Looper.getMainLooper());
    }
    public static HandlerUI getInstance() {
        return INSTANCE;
    }
}
