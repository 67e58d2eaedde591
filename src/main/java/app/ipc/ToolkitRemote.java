package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Entry-point interface: one call maps an option to a ModuleRemote binder.
 */
public interface ToolkitRemote extends IInterface {
    ModuleRemote getService(int option) throws RemoteException;

    abstract class Stub extends Binder implements ToolkitRemote {
        public Stub() {
            this.attachInterface(this, "com.valdetra.ipc.IRemoteToolkit");
        }

        public static ToolkitRemote asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface local = binder.queryLocalInterface("com.valdetra.ipc.IRemoteToolkit");
                return (ToolkitRemote)(local != null && local instanceof ToolkitRemote ? (ToolkitRemote)local : new ToolkitRemote.Stub.Proxy(binder));
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("com.valdetra.ipc.IRemoteToolkit");
                    // A null service is written as a null binder.
                    ModuleRemote service = this.getService(data.readInt());
                    reply.writeNoException();
                    reply.writeStrongBinder(service != null ? service.asBinder() : null);
                    return true;
                // Binder interface transaction code; it replies with the descriptor.
                case 1598968902:
                    reply.writeString("com.valdetra.ipc.IRemoteToolkit");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public static class Proxy implements ToolkitRemote {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public ModuleRemote getService(int option) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                ModuleRemote service;
                try {
                    data.writeInterfaceToken("com.valdetra.ipc.IRemoteToolkit");
                    data.writeInt(option);
                    // Blocks until the reply arrives.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                    // A null binder gives a null result, so callers must check it.
                    service = ModuleRemote.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return service;
            }
        }
    }
}
