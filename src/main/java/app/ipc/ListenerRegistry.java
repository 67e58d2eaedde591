package app.ipc;

import android.os.RemoteCallbackList;

/**
 * Shared callback lists. channels has ten slots, all null until assigned, and dispatch checks
 * indexes against its length.
 */
public class ListenerRegistry {
    public static final RemoteCallbackList<Object> volumeListeners = new RemoteCallbackList<>();
    public static final RemoteCallbackList<Object> stateListeners = new RemoteCallbackList<>();
    public static final RemoteCallbackList<Object> modeListeners = new RemoteCallbackList<>();
    public static final RemoteCallbackList<Object> sessionListeners = new RemoteCallbackList<>();
    public static final CallbackDispatcher[] channels = new CallbackDispatcher[10];
    public static String stopCommand = new String("stop");
}
