/*
 * Provides the first hop of the IPC: a caller sends an option int through transaction 1 and gets
 * back a binder, which the Proxy wraps as an IRemoteModule for later calls. The Stub side calls
 * getRemoteModule and writes the resulting module's binder, or null, into the reply. Both sides
 * must use the same descriptor and code.
 */
package com.valdetra.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Entry-point interface: one call maps an option to a IRemoteModule binder.
 */
public interface IRemoteToolkit extends IInterface {
    IRemoteModule getRemoteModule(int option) throws RemoteException;

    abstract class Stub extends Binder implements IRemoteToolkit {
        public Stub() {
            // Registering under the descriptor lets asInterface in the same process return this
            // object instead of a Proxy.
            this.attachInterface(this, "com.valdetra.ipc.IRemoteToolkit");
        }

        public static IRemoteToolkit asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface local = binder.queryLocalInterface("com.valdetra.ipc.IRemoteToolkit");
                // A null binder gives null; otherwise the result is the local object or a new
                // Proxy.
                return local != null && local instanceof IRemoteToolkit ? (IRemoteToolkit)local : new IRemoteToolkit.Stub.Proxy(binder);
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("com.valdetra.ipc.IRemoteToolkit");
                    // A null service is written as a null binder.
                    IRemoteModule service = this.getRemoteModule(data.readInt());
                    // writeNoException comes before the binder, so the Proxy's readException finds
                    // its marker first.
                    reply.writeNoException();
                    reply.writeStrongBinder(service != null ? service.asBinder() : null);
                    return true;
                // Binder interface transaction code; it replies with the descriptor.
                case 1598968902:
                    reply.writeString("com.valdetra.ipc.IRemoteToolkit");
                    return true;
                default:
                    // Codes other than 1 and the interface transaction go to Binder's default
                    // handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public static class Proxy implements IRemoteToolkit {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            /**
             * Returns the wrapped remote binder, not the Proxy, so it can be passed back across
             * processes.
             */
            public IBinder asBinder() {
                return this.remote;
            }

            public IRemoteModule getRemoteModule(int option) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                IRemoteModule service;
                try {
                    data.writeInterfaceToken("com.valdetra.ipc.IRemoteToolkit");
                    // The option is the only argument; case 1 of onTransact reads it back with
                    // readInt.
                    data.writeInt(option);
                    // Blocks until the reply arrives.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                    // A null binder gives a null result, so callers must check it.
                    service = IRemoteModule.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return service;
            }
        }
    }
}
