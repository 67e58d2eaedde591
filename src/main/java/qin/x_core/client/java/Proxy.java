/*
 * Client-side wrapper pairing an IModule binder with a RemoteCallback; every call builds a request
 * Bundle through XCore.BundleBuilder carrying this app's package name, module.id() and command id.
 * register and unregister replay the callback's notifies table with one remote call per code, and
 * observe enables codes locally before registering each one. disObserve only clears local flags,
 * so those codes are dropped in RemoteCallback.onDataChanged. RemoteException is printed and not
 * passed to callers.
 */
package qin.x_core.client.java;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import java.util.Arrays;

import qin.x_core.aidl.IModule;

public class Proxy {
    IModule module = null;
    RemoteCallback callback = null;
    Context context;

    public Proxy(Context context, IModule module, RemoteCallback callback) {
        this.context = context;
        this.module = module;
        this.callback = callback;
    }

    void register() {
        // Works on a snapshot of the table, so enable or disEnable calls during the loop do not
        // shift its indexes.
        SparseArray<Boolean> maps = callback.notifies.clone();
        int size = maps.size();
        // Every key is registered, whether its flag is true or false.
        for (int index = 0; index < size; index++) {
            int code = maps.keyAt(index);
            maps.valueAt(index).booleanValue();
            try {
                // Each code goes in its own request as a one-element CMD_IDS array; codes {3, 7}
                // give two register calls.
                Bundle data = new XCore.BundleBuilder()
                        .putPackage(context.getPackageName())
                        .putModule(module.id()).
                                putCmdIds(code).build();
                module.register(callback, data);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    void unregister() {
        SparseArray<Boolean> maps = callback.notifies.clone();
        int size = maps.size();
        for (int index = 0; index < size; index++) {
            int code = maps.keyAt(index);
            try {
                Bundle data = new XCore.BundleBuilder()
                        .putPackage(context.getPackageName())
                        .putModule(module.id()).
                                putCmdIds(code).build();
                module.unregister(callback, data);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each Integer is unboxed into code, so a null element throws NullPointerException.
     */
    void observe(Integer... codes) {
        if (codes != null) {
            for (int code : codes) {
                // The flag is set before the remote call, so the code stays enabled locally even
                // if register fails.
                callback.enable(code);
                try {
                    Bundle data = new XCore.BundleBuilder()
                            .putPackage(context.getPackageName())
                            .putModule(module.id()).
                                    putCmdIds(code).build();
                    module.register(callback, data);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    void disObserve(int... codes) {
        if (codes != null) {
            for (int code : codes) {
                callback.disEnable(code);
            }
        }
    }

    public int stateOf(int cmdId, int def, int... ints) {
        // def survives when the call throws: stateOf(5, -1) returns -1 on RemoteException.
        int state = def;
        try {
            Bundle data = new XCore.BundleBuilder()
                    .putPackage(context.getPackageName())
                    .putModule(module.id()).
                            putCmdIds(cmdId).putIntArray(ints).build();
            state = module.stateOf(data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return state;
    }

    public void command(int cmdId, float[] flts,String [] strs,byte[] bytes,  int... ints) {
        // Any Exception from building or sending the request is caught and ignored, so callers get
        // no sign of failure.
        try {
            Log.e("XCore","XCore command module:"+module.id()+" cmdId: "+cmdId+" ints: " +Arrays.toString(ints));
            if (module != null) {
                XCore.BundleBuilder builder = new XCore.BundleBuilder()
                        .putPackage(context.getPackageName())
                        .putModule(module.id()).
                                putCmdId(cmdId);
                // Only non-empty arrays are added; null or empty ones leave their key absent from
                // the Bundle.
                if(ints!=null&&ints.length>0){
                    builder.putIntArray(ints);
                }
                if(flts!=null&&flts.length>0){
                    builder.putFloatArray(flts);
                }
                if(strs!=null&&strs.length>0){
                    builder.putStringArray(strs);
                }
                if(bytes!=null&&bytes.length>0){
                    builder.putByteArray(bytes);
                }
                module.command(builder.build());
            }
        } catch (Exception e) {
        }
    }
}
