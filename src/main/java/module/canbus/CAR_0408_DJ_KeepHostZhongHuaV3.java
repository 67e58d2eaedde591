/*
 * Implements every canbus hook as a no-op: incoming frames, entry and exit, commands and callback
 * registration are all ignored.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

public class CAR_0408_DJ_KeepHostZhongHuaV3 extends CanbusBase {
    @Override
    public void onHandle(byte[] datas, int off, int len) {
    }

    @Override
    public void in() {
    }

    @Override
    public void out() {
    }

    @Override
    public void cmd(int what, int[] ints, float[] values, String[] strings) throws RemoteException {
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] values, String[] strings) throws RemoteException {
        return null;
    }

    @Override
    public void register(IModuleCallback cb, int id, int updateCode) throws RemoteException {
    }
}
