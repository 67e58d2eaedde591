/*
 * Binder callback for one module's data pushes: the remote side calls onDataChanged, which passes
 * the Bundle to the listener only when its CMD_ID is non-negative and flagged true in notifies.
 * enable and disEnable set those flags, and Proxy reads the same table to decide what to register
 * and unregister.
 */
package qin.x_core.client.java;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.SparseArray;

import qin.x_core.aidl.IDataObserver;

public class RemoteCallback extends IDataObserver.Stub {
    SparseArray<Boolean> notifies = new SparseArray<>();
    int module;
    OnDataChangListener listener;

    public RemoteCallback(int module) {
        this(module, null);
    }

    public RemoteCallback(int module, OnDataChangListener l) {
        this.module = module;
        this.listener = l;
    }

    @Override
    public void onDataChanged(Bundle data) throws RemoteException {
        if (listener != null) {
            int cmdId = data.getInt(XCoreConstant.CMD_ID, -1);
            // A missing CMD_ID reads as -1 and is dropped; codes never enabled default to false.
            if (cmdId >= 0 && notifies.get(cmdId, false)) {
                listener.onDataChanged(module, data);
            }
        }
    }

    protected void enable(int code) {
        // A true entry is left as is; an absent or false one becomes true.
        if (!notifies.get(code, false)) {
            notifies.put(code, true);
        }
    }

    protected void disEnable(int code) {
        // The indexOfKey check comes first because get(code) returns null for an absent key, and
        // unboxing that null would throw.
        if (notifies.indexOfKey(code) >= 0 && notifies.get(code)) {
            notifies.put(code, false);
        }
    }

    public void setListener(OnDataChangListener listener) {
        this.listener = listener;
    }

    interface OnDataChangListener {
        void onDataChanged(int module, Bundle data);
    }
}
