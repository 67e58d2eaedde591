/*
 * Carries a generic command channel between processes, in which each call sends an integer id plus
 * optional int, float and string arrays. The Proxy side writes a parcel and calls transact on the
 * remote binder. The Stub side's onTransact checks the token, reads the same fields back in the
 * same order and calls the matching abstract method. Only get waits and returns data, as a
 * ModuleObject rebuilt from the reply; cmd, register and unregister go one-way. register and
 * unregister pass an IModuleCallback binder that the module can call back through.
 */
package com.valdetra.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface under the descriptor "com.valdetra.ipc.IRemoteModule". Codes 1 to 4 map to
 * cmd, get, register and unregister, and both sides must agree
 * on them and on parcel order.
 */
public interface IRemoteModule extends IInterface {
    /**
     * Returns null when the implementation returns null; each of the three arrays in a result may
     * also be null, since parcels carry null arrays as null.
     */
    ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException;

    /**
     * The Proxy sends this one-way, so the caller gets no result and does not wait for the remote
     * to run it.
     */
    void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException;

    /**
     * Carries only the callback binder and updateCode, in that order, with no update value.
     */
    void unregister(IModuleCallback callback, int updateCode) throws RemoteException;

    /**
     * The callback travels as a binder; on the remote side asInterface turns it into an
     * IModuleCallback.Stub.Proxy unless both sides share a process.
     */
    void register(IModuleCallback callback, int updateCode, int update) throws RemoteException;

    abstract class Stub extends Binder implements IRemoteModule {
        /**
         * Attaching lets same-process lookups get this object directly instead of a proxy.
         */
        public Stub() {
            this.attachInterface(this, "com.valdetra.ipc.IRemoteModule");
        }

        /**
         * Null gives null; a local object is returned as is; anything else is wrapped in a Proxy.
         */
        public static IRemoteModule asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface local = binder.queryLocalInterface("com.valdetra.ipc.IRemoteModule");
                return local != null && local instanceof IRemoteModule ? (IRemoteModule)local : new IRemoteModule.Stub.Proxy(binder);
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // Throws SecurityException if the caller's interface token does not match.
                    data.enforceInterface("com.valdetra.ipc.IRemoteModule");
                    // Read order must match the Proxy's write order: id, int array, float array,
                    // string array.
                    this.cmd(data.readInt(), data.createIntArray(), data.createFloatArray(), data.createStringArray());
                    return true;
                case 2:
                    data.enforceInterface("com.valdetra.ipc.IRemoteModule");
                    // The read order is the same as for cmd; unlike cmd, get arrives with flag 0,
                    // so the reply written below reaches the caller.
                    ModuleObject result = this.get(data.readInt(), data.createIntArray(), data.createFloatArray(), data.createStringArray());
                    // A 1 flag before the three arrays marks a result, and 0 marks null; the Proxy
                    // reads the same layout.
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        reply.writeIntArray(result.ints);
                        reply.writeFloatArray(result.flts);
                        reply.writeStringArray(result.strs);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                case 3:
                    data.enforceInterface("com.valdetra.ipc.IRemoteModule");
                    // updateCode is read before update, matching register in the Proxy.
                    this.register(IModuleCallback.Stub.asInterface(data.readStrongBinder()), data.readInt(), data.readInt());
                    return true;
                case 4:
                    data.enforceInterface("com.valdetra.ipc.IRemoteModule");
                    // The read order is callback binder, then updateCode, matching unregister in
                    // the Proxy.
                    this.unregister(IModuleCallback.Stub.asInterface(data.readStrongBinder()), data.readInt());
                    return true;
                // This is the Binder interface transaction code; it answers with the descriptor.
                case 1598968902:
                    reply.writeString("com.valdetra.ipc.IRemoteModule");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * The Stub is its own binder, which is what lets queryLocalInterface hand it back within
         * the process.
         */
        public IBinder asBinder() {
            return this;
        }

        public static class Proxy implements IRemoteModule {
            /**
             * Every transaction goes through this binder; asBinder returns it, so the Proxy can be
             * passed on as the remote object.
             */
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            /**
             * Flag 0 blocks until the remote reply arrives.
             */
            public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ModuleObject result;
                try {
                    data.writeInterfaceToken("com.valdetra.ipc.IRemoteModule");
                    data.writeInt(what);
                    data.writeIntArray(ints);
                    data.writeFloatArray(floats);
                    data.writeStringArray(strings);
                    // Code 2 must match case 2 of onTransact, since the code alone picks the
                    // remote method.
                    this.remote.transact(2, data, reply, 0);
                    // Rethrows an exception the remote side recorded; on success the Stub writes
                    // writeNoException first, so a normal reply starts with that marker.
                    reply.readException();
                    // Any nonzero flag counts as present; a null result on the remote side gives
                    // null here, not an empty ModuleObject.
                    if (reply.readInt() != 0) {
                        result = new ModuleObject();
                        result.ints = reply.createIntArray();
                        result.flts = reply.createFloatArray();
                        result.strs = reply.createStringArray();
                    } else {
                        result = null;
                    }
                } finally {
                    // Both parcels are recycled even if transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends transaction 1 one-way, so the remote's cmd may still be running, or not yet
             * started, when this returns.
             */
            public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.valdetra.ipc.IRemoteModule");
                    data.writeInt(what);
                    data.writeIntArray(ints);
                    data.writeFloatArray(floats);
                    data.writeStringArray(strings);
                    // Flag 1 is one-way, so transact returns without waiting and the reply stays
                    // empty.
                    this.remote.transact(1, data, reply, 1);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public void unregister(IModuleCallback callback, int updateCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.valdetra.ipc.IRemoteModule");
                    // A null callback is sent as a null binder, which the stub's asInterface turns
                    // back into null.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // updateCode follows the binder, which is the order in which case 4 reads
                    // them.
                    data.writeInt(updateCode);
                    // One-way, like cmd.
                    this.remote.transact(4, data, reply, 1);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.valdetra.ipc.IRemoteModule");
                    // Writes binder, updateCode, then update; case 3 reads the two ints in this
                    // same order, so swapping them here would swap the arguments remotely.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    data.writeInt(updateCode);
                    data.writeInt(update);
                    // One-way, like cmd.
                    this.remote.transact(3, data, reply, 1);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }
        }
    }
}
