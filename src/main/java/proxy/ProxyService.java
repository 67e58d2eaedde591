/*
 * Binder interface with one call, queryProxy, which sends a host string and a port string to
 * another process and returns its string answer. asInterface returns the local object when the
 * binder lives in this process and otherwise wraps the binder in ProxyServiceProxy. That proxy
 * marshals the call as transaction code 1 under the descriptor com.android.net.IProxyService.
 */
package proxy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ProxyService extends IInterface {
    static abstract class ProxyServiceStub extends Binder implements ProxyService {
        public static ProxyService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // The descriptor must match the one the service registers and checks, or the local
            // lookup misses and the remote side rejects the token.
            IInterface ii = binder.queryLocalInterface("com.android.net.IProxyService");
            if (ii != null && (ii instanceof ProxyService)) {
                return (ProxyService)ii;
            }
            return new ProxyServiceProxy(binder);
        }

        public static class ProxyServiceProxy implements ProxyService {
            public IBinder remote;

            public ProxyServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String queryProxy(String host, String port) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.android.net.IProxyService");
                    data.writeString(host);
                    data.writeString(port);
                    remote.transact(1, data, reply, 0);
                    // Rethrows any exception the remote side wrote before the result is read; the
                    // arguments are read back in the order they were written, and both parcels are
                    // recycled even on failure.
                    reply.readException();
                    String res = reply.readString();
                    return res;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    String queryProxy(String host, String port) throws RemoteException;
}
