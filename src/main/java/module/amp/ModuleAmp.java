/*
 * A singleton module registered as "amp" that picks an amplifier implementation from system
 * properties and forwards commands to it. Until smartLoad finds a matching property, mAmp stays
 * null and handleCmd drops every command. Registered callbacks can receive the current amplifier
 * id under key 0, or -1 when none is loaded.
 */
package module.amp;

import android.os.RemoteException;

import base.BaseModule;
import base.Configure;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.DataDev;

import module.amp.a2b.A2bHiFi;

import util.SharedPreferencesUtils;
import util.Utils;

public class ModuleAmp extends BaseModule {
    private static ModuleAmp INSTANCE = null;
	private Amp mAmp = null;

    public static synchronized ModuleAmp getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ModuleAmp();
        }
        return INSTANCE;
    }

    public ModuleAmp() {
        super();
        init("amp");
        mCallbackList.setDebugTag("Amp-TRAN");
		// Debug logging is turned on by the module debug property with the "amp" suffix and
		// defaults to off.
		mCallbackList.isDebug = Configure.Property.MODULE_DEBUG_PREFIX.booleanValueWithSuffix("amp", false);
    }

    public void smartLoad() {
    	if(mAmp == null){
    		// ext_dsp 1 selects HiFiAmp; ext_dsp 2, or ext_dsp1 set to 1, selects A2bHiFi.
    		// Example: ext_dsp 0 and ext_dsp1 1 give A2bHiFi. With neither, mAmp stays null and a
    		// later call tries again.
    		int ext_dsp = Utils.getPropForInt("sys.lsec.ext_dsp", 0);
    		if(ext_dsp == 1){
    			mAmp = new HiFiAmp(DataDev.I2C_BD3702);
    		} else if (ext_dsp == 2 || Utils.getPropForInt("sys.lsec.ext_dsp1", 0) == 1) {
                mAmp = new A2bHiFi(DataDev.I2C_BD3702);
            }
    		if(mAmp != null){
    			// Announces the chosen amplifier's id to listeners under update code 0.
    			update(0, mAmp.id);
    		}
    	}
    }

    public Amp getmAmp() {
        return mAmp;
    }

	@Override
	protected void handleCmd(int cmd, int[] arg_dat, float[] float_dat, String[] strint_dat) {
		if(mAmp != null){
			mAmp.handleCmd(cmd, arg_dat, float_dat,strint_dat);
			
		}
	}
	

	@Override
	protected void handleUpdate(int update, int[] arg_dat, float[] float_dat, String[] strint_dat) {
		
	}

	@Override
	public void register(IModuleCallback callbackFunc, int key, int update) throws RemoteException {
		super.register(callbackFunc, key, update);
		if(callbackFunc != null){
			// 注册
			super.register(callbackFunc, key, update);
			// 保存IModuleCallback到缓存，以便在update相关数据时回调函数callBack(ModuleObject)
			mCallbackList.register(callbackFunc, key);
			// update 0 registers without sending the current value.
			if(update == 0){
				return;
			}
			// The amplifier gets the first chance to send initial data; true means it has handled
			// this registration.
			if(mAmp != null){
				if(mAmp.onRegistered(callbackFunc, key)){
					return;
				}
			}
			switch(key){
				case 0:
					// Key 0 reports the loaded amplifier's id, or -1 if smartLoad has not chosen
					// one.
					mCallbackList.updateForCallBack(callbackFunc, key, new int[]{mAmp == null ? -1 : mAmp.id});
					break;
			}
		}
	}

	@Override
	public void unregister(IModuleCallback callbackFunc, int key) throws RemoteException {
	}

	@Override
	public ModuleObject get(int key, int[] arg_dat, float[] float_dat, String[] strint_dat) throws RemoteException {
		return null;
	}

	/**
	 * Sends integer parameters only, with no float or string data.
	 */
	public void update(int updateCode, int... params) {
		update(updateCode, params, null, null);
	}

	@Override
	protected void loadConfigure(SharedPreferencesUtils preferencesUtils) {
	}

	private void createModuleWithType() {
	}
}
