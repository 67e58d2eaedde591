/*
 * Is a RemoteCallbackList of Request callbacks and offers a static helper that pushes one int
 * value to a single Request, printing and otherwise swallowing any RemoteException.
 */
package app.ipc;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

public class CallbackDispatcher extends RemoteCallbackList<Request> {
    public CallbackDispatcher() {
    }

    public static void notifyValue(Request request, int code, int value) {
        if (request != null) {
            // Locking on the request serializes concurrent notifications to the same callback; a
            // null request is skipped.
            synchronized(request) {
                try {
                    request.dispatchUpdate(code, new int[]{value}, null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public static void dispatch(CallbackDispatcher[] dispatchers, int index, int[] intValues, float[] floatValues, String[] stringValues) {
        if (dispatchers != null && index >= 0 && index < dispatchers.length) {
            CallbackDispatcher dispatcher = dispatchers[index];
        }

    }
}
