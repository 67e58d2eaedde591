/*
 * Defines a one-method Binder callback with the usual Stub and Proxy pair. The Proxy packs an
 * update code and three arrays into a parcel and sends transaction 1 without waiting. The Stub
 * unpacks them in the same order and calls update on the receiving object. asInterface picks
 * between the local object and a new Proxy, so the same interface works both within a process and
 * across processes.
 */
package com.valdetra.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface under the descriptor "com.valdetra.ipc.IModuleCallback", through which a module
 * pushes updates to a caller. Code 1 is update, sent one-way.
 */
public interface IModuleCallback extends IInterface {
    void update(int updateCode, int[] ints, float[] flts, String[] strs) throws RemoteException;

    abstract class Stub extends Binder implements IModuleCallback {
        public Stub() {
            // Attaching under the descriptor is what lets asInterface return this object directly
            // in the same process.
            this.attachInterface(this, "com.valdetra.ipc.IModuleCallback");
        }

        public static IModuleCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface local = binder.queryLocalInterface("com.valdetra.ipc.IModuleCallback");
                // A same-process binder yields the Stub itself, so calls skip parceling; any other
                // binder gets a fresh Proxy on every call.
                return local != null && local instanceof IModuleCallback ? (IModuleCallback)local : new IModuleCallback.Stub.Proxy(binder);
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("com.valdetra.ipc.IModuleCallback");
                    // Reads must follow the Proxy's write order; nothing is written to reply,
                    // because the Proxy sends this code one-way.
                    this.update(data.readInt(), data.createIntArray(), data.createFloatArray(), data.createStringArray());
                    return true;
                case 1598968902:
                    reply.writeString("com.valdetra.ipc.IModuleCallback");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public static class Proxy implements IModuleCallback {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void update(int updateCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
                Parcel data = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.valdetra.ipc.IModuleCallback");
                    data.writeInt(updateCode);
                    data.writeIntArray(ints);
                    data.writeFloatArray(flts);
                    data.writeStringArray(strs);
                    // Flag 1 sends one-way with no reply parcel, so transact returns without
                    // waiting for update to run on the other side.
                    this.remote.transact(1, data, null, 1);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
