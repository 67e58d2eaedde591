package app.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Handler bound to the main looper, so posted work runs on the UI thread.
 */
public class MainHandler extends Handler {
    public static final MainHandler INSTANCE = new MainHandler();
    public MainHandler() {
        super(Looper.getMainLooper());
    }
    public static MainHandler getInstance() {
        return INSTANCE;
    }
}
