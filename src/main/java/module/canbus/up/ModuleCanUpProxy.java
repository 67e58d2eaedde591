/*
 * Singleton module that routes upgrade commands, queries and callback registrations to the
 * CanUpBase handler set with setCanUp. Commands 0 to 999 go straight to that handler. Command 1000
 * picks the upgrade target, installs CanbusTypeXP1 as the global parser for target 12, records the
 * id and calls JumpPage.canbusUp. Callbacks are kept in the inherited mCallbackList.
 */
package module.canbus.up;

import android.os.RemoteException;

import app.ObjApp;

import base.BaseModule;
import base.Configure;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.ModuleCanbusProxy;
import module.canbus.analysis.AnalysisBase;
import module.canbus.analysis.CanbusTypeXP1;
import module.canbus.analysis.DataAnalysis;
import module.customer.DataCustomer;

import util.JumpPage;
import util.SharedPreferencesUtils;
import util.log.LogType;

public class ModuleCanUpProxy extends BaseModule {
	/**
	 * Null until setCanUp is called, so until then forwarded commands are dropped and get answers
	 * null.
	 */
	private CanUpBase mCanUp;

	private static ModuleCanUpProxy INSTANCE = null;

	private ModuleCanUpProxy() {
		mCallbackList.setDebugTag("CanUp-TRAN");
		mCallbackList.isDebug = Configure.Property.MODULE_DEBUG_PREFIX.booleanValueWithSuffix("can", false);
		init("CanUp-TRAN");
	}

	public static synchronized ModuleCanUpProxy getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ModuleCanUpProxy();
		}
		return INSTANCE;
	}

	@Override
	protected void loadConfigure(SharedPreferencesUtils sp) {}

	@Override
	protected void handleUpdate(int updatecode, int[] ints, float[] floats, String[] strings) {}

	public CanUpBase getCanUp() {return mCanUp;}

	public void setCanUp(CanUpBase canUp) {mCanUp = canUp;}

	@Override
	public void handleCmd(int what, int[] ints, float[] floats, String[] strings) {
		if (what >= 0 && what < 1000) {
			// Handler failures, including RemoteException, are swallowed here, so a bad forwarded
			// command never reaches the caller.
			try {
				cmd2CanUp(what, ints, floats, strings);
			} catch (Exception e) {
			}
			return;
		}

		switch (what) {
		case 1000: {
			int idUp = HandlerCanUp.canbusId2CanUpId();
			// When no upgrade id is mapped, target 12 is used.
			if (idUp == 0) {
				idUp = 12;
			}
			if (idUp == 12) {
				int band = 38400;

				// Installs a fresh CanbusTypeXP1 as DataAnalysis.sCanbus and raises updateCanbus.
				// UP_Bagu sends all of its frames through DataAnalysis.sCanbus.realWrite.
				AnalysisBase mCanus = new CanbusTypeXP1();
				DataAnalysis.sCanbus = mCanus;
				DataAnalysis.updateCanbus = true;
				ObjApp.getMsgView().msg(LogType.CANBUS, "DataAnalysis.sCanbus = " + DataAnalysis.sCanbus);
				// A serial CAN bus gets the parser and the 38400 baud rate through the customer
				// plugin, which is skipped when no customer is set. Otherwise a fixed MCU frame is
				// written.
				if (ModuleCanbusProxy.getInstance().isSerialCanbus()) {
					if (DataCustomer.sCustomer != null) {
						DataCustomer.sCustomer.setSerialCanbusPlugin(mCanus, band);
					}
				} else {
					ObjApp.getMsgView().msg(LogType.CANBUS, "ToolkitDev.writeMcu canbusBand 1111 = " + band);
					ToolkitDev.writeMcu(0x067, 0, 0x096, 0);
				}
			}
			HandlerCanUp.canUpId(idUp);
			if (idUp == 0) {
				mCallbackList.update(101, 0);
			} else {
				JumpPage.canbusUp();
			}
		}
			break;
		}
	}

	private void cmd2CanUp(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
		if (mCanUp != null) {
			mCanUp.cmd(what, ints, floats, strings);
		}
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
		if (mCanUp != null) {
			return mCanUp.get(what, ints, floats, strings);
		}
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int filter, int updateNow) throws RemoteException {
		if (cb != null) {
			mCallbackList.register(cb, filter);
			if (updateNow != 0) {
				// With updateNow set, filters below 100 go to the handler's register to get its
				// immediate state, and filter 100 is answered here.
				if (filter < 100) {
					if (mCanUp != null) {
						mCanUp.register(cb, filter, updateNow);
					}
				} else {
					switch (filter) {
					case 100:
						// Sends the current upgrade id to the new callback at once, as a
						// one-element array.
						mCallbackList.updateForCallBack(cb, filter, new int[]{DataCanUp.sCanUpId});
						break;
					}
				}
			}
		}
	}

	@Override
	public void unregister(IModuleCallback cb, int filter) throws RemoteException {
		if (cb != null) {
			mCallbackList.unregister(cb, filter);
		}
	}
}
