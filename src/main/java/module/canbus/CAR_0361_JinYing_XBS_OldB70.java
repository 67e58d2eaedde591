/*
 * Declares a canbus module whose handlers, lifecycle calls and commands all do nothing. get always
 * returns null, so every behaviour beyond these empty bodies comes from CanbusBase.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

public class CAR_0361_JinYing_XBS_OldB70 extends CanbusBase
{
    //----------------Handler---------------
    @Override
    public void onHandle(byte[] canbusInfo, int off, int len) {
    }
    
    
    /**
     * 切换至Canbus Module
     */
    @Override
    public void in() {
    }

    /**
     * 切换出Canbus Module
     */
    @Override
    public void out() {
    }

    @Override
    public void cmd(int cmdId, int[] ints, float[] flts, String[] strs) throws RemoteException {
    }

    @Override
    public ModuleObject get(int cmdId, int[] ints, float[] flts, String[] strs) throws RemoteException {
    	// There is no queryable state, so every get request gets null.
    	return null;
    }
    
    @Override
    public void register(IModuleCallback callback, int what, int cnt) throws RemoteException {
    	
    }
}
