/*
 * Defines a Binder interface with two remote calls: authorize, which sends two strings and gets a
 * boolean back, and getModule, which sends an optional Bundle and gets an IModule binder back.
 * Stub is the receiving side: onTransact reads each argument in exactly the order Proxy writes it,
 * calls the abstract method and writes the result into the reply. Proxy is the calling side: it
 * writes the interface token and arguments into pooled Parcels, blocks on transact, rethrows any
 * remote exception and recycles both parcels. asInterface decides which of the two a caller gets.
 */
package qin.x_core.aidl;

public interface IManager extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements IManager {
        /**
         * Interface token that every Proxy call writes first and enforceInterface checks on the
         * Stub side; both ends must use the same string or the call is rejected.
         */
        private static final String DESCRIPTOR = "qin.x_core.aidl.IManager";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // return it directly, so callers in the same process call it with no parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an qin.x_core.aidl.IManager interface,
         * generating a proxy if needed.
         */
        public static IManager asInterface(android.os.IBinder obj) {
            // A null binder gives null; a local Stub is returned as is; any other binder gets a
            // new Proxy on each call.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IManager))) {
                return ((IManager) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                // Framework query for the descriptor; it is answered before any token check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_authorize: {
                    // Checks the token the Proxy wrote first, then reads pack and key in that
                    // order; reordering either side corrupts the arguments.
                    data.enforceInterface(descriptor);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    boolean _result = this.authorize(_arg0, _arg1);
                    reply.writeNoException();
                    // The boolean travels as an int, 1 or 0; Proxy reads any nonzero value as
                    // true.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_getModule: {
                    data.enforceInterface(descriptor);
                    android.os.Bundle _arg0;
                    // A leading int marks presence: 0 means the caller passed null, anything else
                    // means a Bundle follows, mirroring Proxy's write.
                    if ((0 != data.readInt())) {
                        _arg0 = android.os.Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    IModule _result = this.getModule(_arg0);
                    reply.writeNoException();
                    // A null module is sent as a null binder, which IModule.Stub.asInterface turns
                    // back into null for the caller.
                    reply.writeStrongBinder((((_result != null)) ? (_result.asBinder()) : (null)));
                    return true;
                }
            }
            // Codes not handled here fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IManager {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean authorize(String pack, String key) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pack);
                    _data.writeString(key);
                    // Flags 0 make this a two-way call: the thread waits until the remote
                    // onTransact has filled _reply.
                    mRemote.transact(Stub.TRANSACTION_authorize, _data, _reply, 0);
                    // Rethrows an exception recorded on the remote side before the result is read.
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public IModule getModule(android.os.Bundle opts) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                IModule _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((opts != null)) {
                        _data.writeInt(1);
                        opts.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_getModule, _data, _reply, 0);
                    _reply.readException();
                    // Wraps the returned binder as an IModule, or gives null when the Stub sent
                    // none.
                    _result = IModule.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * Codes start at FIRST_CALL_TRANSACTION to stay clear of framework codes such as
         * INTERFACE_TRANSACTION; Stub and Proxy must agree on each number.
         */
        static final int TRANSACTION_authorize = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getModule = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    }

    public boolean authorize(String pack, String key) throws android.os.RemoteException;

    public IModule getModule(android.os.Bundle opts) throws android.os.RemoteException;
}
