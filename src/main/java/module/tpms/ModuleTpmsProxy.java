/*
 * Single IPC entry point for the tire-pressure module. It forwards serial frames, commands,
 * queries and callback registration to whichever TpmsBase HandlerTpms last installed. Commands and
 * registrations are first offered to PluginDevice and reach the current implementation only when
 * the plugin does not take them. All update codes share one callback list, DataTpms.CB_LIST.
 */
package module.tpms;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import plugins.devs.PluginDevice;

import util.ModuleCallbackList;
import util.Utils;

public class ModuleTpmsProxy extends TpmsBase {
	public static synchronized ModuleTpmsProxy getInstance() {
		if (null == INSTANCE) {
			INSTANCE = new ModuleTpmsProxy();
		}
		return INSTANCE;
	}
	
	private ModuleTpmsProxy() {
	}

	public TpmsBase getTpms() {
		return mTpms;
	}
	
	public void setTpms(TpmsBase tpms) {
		mTpms = tpms;
	}
	
	@Override
	public void onHandle(byte[] datas, int start, int len) {
		if (null != mTpms) {
			mTpms.onHandle(datas, start, len);
		}
	}

	@Override
	public void cmd(int cmd, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		// Codes 502 and 503 both send the int array straight to the MCU whenever it has at least
		// one element; neither reaches the plugin or the implementation.
		if (cmd == 502 && Utils.checkIndex(ints, 0)) {
			ToolkitDev.writeMcu(ints);
		} else if (cmd == 503 && Utils.checkIndex(ints, 0)) {
			ToolkitDev.writeMcu(ints);
		} else if (!PluginDevice.onHandle(cmd, ints, floats, strings)) {
			if (null != mTpms) {
				mTpms.cmd(cmd, ints, floats, strings);
			}
		}
	}

	@Override
	public ModuleObject get(int getcode, int[] ints, float[] floats,
			String[] strings) throws RemoteException {
        return null != mTpms ? mTpms.get(getcode, ints, floats, strings) : null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update)
			throws RemoteException {
		// Update codes are limited to 0..599, the size of DataTpms.MCLS; others are ignored.
		if (null != callback && updateCode >= 0 && updateCode < 600) {
			if (null == DataTpms.MCLS[updateCode]) {
				// Double-checked so that concurrent first registrations for the same code fill the
				// slot once; every slot points at the same CB_LIST.
				synchronized (this) {
					if (null == DataTpms.MCLS[updateCode]) {
						DataTpms.MCLS[updateCode] = DataTpms.CB_LIST;
					}
				}
			}
			ModuleCallbackList.register(DataTpms.CB_LIST, callback, updateCode);
			// Initial values are pushed only when the plugin did not handle the registration and
			// update is non-zero. Codes below 500 belong to the implementation; of the higher
			// codes only 500, the enable flag, is replayed.
			if (!PluginDevice.onHandleRegister(callback, updateCode, update) &&
				0 != update
			) {
				if (updateCode < 500) {
					if (null != mTpms) {
						mTpms.register(callback, updateCode, update);
					}
				} else {
					switch (updateCode) {
					case 500:
						ModuleCallbackList.update(callback, updateCode,
							new int[] {DataTpms.sTpmsEnable}
						);
						break;
					}
				}
			}
		}
	}

	@Override
	public void unregister(IModuleCallback callback, int updateCode)
			throws RemoteException {
		// A slot that is still null means no callback was ever registered for that code, so there
		// is nothing to remove.
		if (null != callback && updateCode >= 0 && updateCode < 600 &&
			null != DataTpms.MCLS[updateCode]
		) {
            ModuleCallbackList.unregister(DataTpms.CB_LIST, callback, updateCode);
		}
	}

	private static ModuleTpmsProxy INSTANCE = null;
	private TpmsBase mTpms;
}
