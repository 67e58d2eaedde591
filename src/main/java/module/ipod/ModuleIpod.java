/*
 * A lazily created singleton module built on BaseModule. Every override here has an empty body or
 * returns null, so commands, updates, configuration loading and callback registration have no
 * effect.
 */
package module.ipod;

import android.os.RemoteException;

import base.BaseModule;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import util.SharedPreferencesUtils;

/**
 * The module of IPOD
 */
public class ModuleIpod extends BaseModule {

    /**
     * Stays null until the first getInstance call.
     */
    private static ModuleIpod INSTANCE = null;

    /**
     * return a instance of IPOD module
     * 
     * @return a instance of IPOD module
     */
    public static synchronized ModuleIpod getInstance() {
        // Because the method is synchronized, concurrent first calls still create only one
        // instance.
        if (null == INSTANCE) {
            INSTANCE = new ModuleIpod();
        }
        return INSTANCE;
    }

    /**
     * constructor
     */
    private ModuleIpod() {
    }

    @Override
    protected void handleCmd(int cmd, int[] ints, float[] flts, String[] strs) {

    }

    @Override
    public ModuleObject get(int get, int[] ints, float[] flts, String[] strs)
            throws RemoteException {
        // Always returns null, so callers must handle a missing result.
        return null;
    }

    @Override
    public void register(IModuleCallback cb, int what, int update) throws RemoteException {

    }

    @Override
    public void unregister(IModuleCallback cb, int what) throws RemoteException {

    }

    @Override
    protected void loadConfigure(SharedPreferencesUtils spUtil) {

    }

    @Override
    protected void handleUpdate(int updatecode, int[] ints, float[] flts, String[] strs) {

    }

}
