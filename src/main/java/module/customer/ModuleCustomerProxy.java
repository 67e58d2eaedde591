/*
 * Serves as the remote IPC entry point for the customer module: a lazily created singleton that
 * HandlerCustomer feeds with the active CustomerBase. Commands numbered 1000 and up go to that
 * customer. Callback ids 0 to 99 go into the shared DataCustomer.CB_LIST, and ids below 80
 * registered with a non-zero flag are also passed to the customer. get always answers null.
 */
package module.customer;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.IRemoteModule;
import com.valdetra.ipc.ModuleObject;

import util.ModuleCallbackList;

public class ModuleCustomerProxy extends IRemoteModule.Stub {

    private static ModuleCustomerProxy INSTANCE = null;

    private ModuleCustomerProxy() {
    }

    public synchronized static ModuleCustomerProxy getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ModuleCustomerProxy();
        }
        return INSTANCE;
    }

    private CustomerBase mCustomer = null;

    public void setCustomer(CustomerBase customer) {
        mCustomer = customer;
    }

    public CustomerBase getCustomer() {
        return mCustomer;
    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
        if (what >= 1000) {
            // The field is read once into a local, so the null check and the call use the same
            // reference even if setCustomer swaps it meanwhile.
            CustomerBase customer = mCustomer;
            if (customer != null) {
                customer.cmd(what, ints, floats, strings);
            }
        }
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
        return null;
    }

    @Override
    public void register(IModuleCallback cb, int what, int flag) throws RemoteException {
        if (cb == null) {
            return;
        }
        if (what >= 0 && what < 100) {
            // The check is repeated under the lock, so concurrent registrations mark the slot only
            // once.
            if (DataCustomer.MCLS[what] == null) {
                synchronized (this) {
                    if (DataCustomer.MCLS[what] == null) {
                        DataCustomer.MCLS[what] = DataCustomer.CB_LIST;
                    }
                }
            }
            ModuleCallbackList.register(DataCustomer.CB_LIST, cb, what);
            if (flag != 0) {
                CustomerBase customer = mCustomer;
                if (what < 80 && customer != null) {
                    customer.register(cb, what, flag);
                }
            }
        }
    }

    @Override
    public void unregister(IModuleCallback cb, int what) throws RemoteException {
        if (cb == null) {
            return;
        }
        if (what >= 0 && what < 100) {
            // Slots that register never marked are skipped.
            if (DataCustomer.MCLS[what] == null) {
                return;
            }
            ModuleCallbackList.unregister(DataCustomer.CB_LIST, cb, what);
        }
    }

}
