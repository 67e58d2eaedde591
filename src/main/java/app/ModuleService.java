/*
 * A bound service that maps the Intent's action string to a module index and returns the binder
 * that PageFactory holds for that index. The static table is filled once, when the class loads,
 * and is shared by every bind.
 */
package app;

import app.core.PageFactory;
import util.ComparableSparseIntArray;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

public class ModuleService extends Service {
    public static final ComparableSparseIntArray<String> moduleIds;

    static {
        // The constructor argument is -1, the same default onBind passes to get for an unknown
        // action.
        moduleIds = new ComparableSparseIntArray<String>(-1);
        // Nineteen action strings get indices 0 through 18, one each.
        moduleIds.put("com.valdetra.ms.main", 0);
        moduleIds.put("com.valdetra.ms.radio", 1);
        moduleIds.put("com.valdetra.ms.bt", 2);
        moduleIds.put("com.valdetra.ms.dvd", 3);
        moduleIds.put("com.valdetra.ms.sound", 4);
        moduleIds.put("com.valdetra.ms.ipod", 5);
        moduleIds.put("com.valdetra.ms.tv", 6);
        moduleIds.put("com.valdetra.ms.canbus", 7);
        moduleIds.put("com.valdetra.ms.tpms", 8);
        moduleIds.put("com.valdetra.ms.dvr", 9);
        moduleIds.put("com.valdetra.ms.steer", 10);
        moduleIds.put("com.valdetra.ms.customer", 11);
        moduleIds.put("com.valdetra.ms.obd", 12);
        moduleIds.put("com.valdetra.ms.test", 13);
        moduleIds.put("com.valdetra.ms.can.up", 14);
        moduleIds.put("com.valdetra.ms.amp", 15);
        moduleIds.put("com.valdetra.ms.emitter", 16);
        moduleIds.put("com.valdetra.ms.gsensor", 17);
        moduleIds.put("com.valdetra.ms.gestrue", 18);
    }

    @Override
    public IBinder onBind(Intent intent) {
        try {
            // keeps the RemoteException handler valid
            if (false) {
                throw (RemoteException) null;
            }
            // An action missing from the table gives -1, which is passed on to getRemoteModule
            // unchanged.
            return PageFactory.getInstance().getRemoteModule(moduleIds.get(intent.getAction(), -1));
        } catch (RemoteException e) {
            // A RemoteException makes the bind return null after the stack trace is printed.
            e.printStackTrace();
            return null;
        }
    }
}
