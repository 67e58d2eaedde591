/*
 * Gives the IRemoteModule.Stub binder methods empty defaults so that each OBD module overrides
 * only what it needs. cmd and register do nothing, get returns null, and in and out are no-op
 * hooks that subclasses use to attach and detach their listeners.
 */
package module.obd;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.IRemoteModule;
import com.valdetra.ipc.ModuleObject;

public class ObdBase extends IRemoteModule.Stub {
    
    public void onHandle(byte[] data, int offset, int len) {
    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings)
            throws RemoteException {
        
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings)
            throws RemoteException {
        return null;
    }

    @Override
    public void register(IModuleCallback callback,
            int updateCode, int value) throws RemoteException {
        
    }

    @Override
    public void unregister(IModuleCallback callback,
            int updateCode) throws RemoteException {
        
    }

    public void in() {
    }

    /**
     * True only when the array is non-null and holds at least len entries, for example before
     * reading ints[0..len-1].
     */
    public boolean intsOk(int[] data, int len) {
        return data != null && data.length >= len;
    }

    public void out(){
    }
    
    
}
