/*
 * Process-wide static holders for remote IModuleCallback listeners, one list per category, shared
 * by every user of the class since all fields are static.
 */
package app.ipc;

import android.os.RemoteCallbackList;

import com.valdetra.ipc.IModuleCallback;

import util.ModuleCallbackList;

public class ListenerRegistry {
    public static final RemoteCallbackList<IModuleCallback> volumeListeners = new RemoteCallbackList<>();
    public static final RemoteCallbackList<IModuleCallback> stateListeners = new RemoteCallbackList<>();
    public static final RemoteCallbackList<IModuleCallback> modeListeners = new RemoteCallbackList<>();
    public static final RemoteCallbackList<IModuleCallback> sessionListeners = new RemoteCallbackList<>();
    /**
     * Fixed at ten slots; every entry starts null until assigned.
     */
    public static final ModuleCallbackList[] channels = new ModuleCallbackList[10];
    public static String stopCommand = new String("stop");
}
