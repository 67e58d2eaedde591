/*
 * Handles nothing for this vehicle: every method body is empty and get returns null, so frames are
 * dropped, commands are ignored and callbacks get no initial value.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

public class CAR_0222_WC2_EU_Focus extends CanbusBase {

    @Override
    public void onHandle(byte[] data, int off, int len) {
    }

    @Override
    public void in() {
    }

    @Override
    public void out() {

    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
        return null;
    }

    /**
     * Registered callbacks receive no current value here.
     */
    @Override
    public void register(IModuleCallback callback, int what, int flg) throws RemoteException {
    }

}
