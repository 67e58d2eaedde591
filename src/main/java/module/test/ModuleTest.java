/*
 * Remote module, created once on demand, whose only behavior is to show a caller-supplied text in
 * the app's message view. Queries always return null, and callback registration and removal are
 * accepted but do nothing.
 */
package module.test;

import android.os.RemoteException;

import app.ObjApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.IRemoteModule;
import com.valdetra.ipc.ModuleObject;

import util.ToolkitMisc;

public class ModuleTest extends IRemoteModule.Stub {
    private ModuleTest() {
    }

    public synchronized static ModuleTest getInstance() {
        if (null == INSTANCE) {
            INSTANCE = new ModuleTest();
        }
        return INSTANCE;
    }

    @Override
    public void cmd(int cmd, int[] ints, float[] floats, String[] strings) throws RemoteException {
        switch (cmd) {
            case FinalTest.C_MSG:
                // Shows the message only when strsOk accepts the array and the first string is
                // non-null; other commands do nothing.
                if (ToolkitMisc.strsOk(strings, 1) && null != strings[0])
                    ObjApp.getMsgView().msg(strings[0]);
                break;
        }
    }

    @Override
    public ModuleObject get(int getcode, int[] ints, float[] floats, String[] strings) throws RemoteException {
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
    }

    @Override
    public void unregister(IModuleCallback callback, int updateCode) throws RemoteException {
    }

    private static ModuleTest INSTANCE = null;
}
