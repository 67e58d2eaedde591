/*
 * Every override is empty or returns null. So onHandle drops every frame, commands and
 * registrations do nothing, get gives null, and in and out set no flags or ticks.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

public class CAR_0093_HC_XP1_GrdCherokee extends CanbusBase {

    @Override
    public void onHandle(byte[] data, int off_data, int len_data) {
    }

    @Override
    public void in() {

    }

    @Override
    public void out() {

    }

    @Override
    public void cmd(int cmdCode, int[] ints, float[] floats, String[] strings) throws RemoteException {

    }

    @Override
    public void register(IModuleCallback callback, int cmdCode, int update) throws RemoteException {

    }

    @Override
    public ModuleObject get(int cmdCode, int[] ints, float[] floats, String[] strings) throws RemoteException {
        return null;
    }

}
