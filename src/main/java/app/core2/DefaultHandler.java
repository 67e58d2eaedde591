package app.core2;

import base.BaseModule;

import util.SharedPreferencesUtils;

import com.valdetra.ipc.ModuleObject;

import com.valdetra.ipc.IModuleCallback;

/**
 * 默认命令处理类，所有命令都不处理
 *
 */
public class DefaultHandler extends BaseModule {

	public static DefaultHandler instance = null;

	/**
	 * Synchronized so that concurrent first calls still share one lazily created instance.
	 */
	public static synchronized DefaultHandler getInstance() {
		if (instance == null) {
			instance = new DefaultHandler();
		}
		return instance;
	}

	@Override
	public void onCommand(int what, int[] ints, float[] floats, String[] strings) {
	}

	@Override
	public void onNotify(int what, int[] ints, float[] floats, String[] strings) {
	}

	@Override
	public ModuleObject queryState(int what, int[] ints, float[] floats, String[] strings) {
		// Always returns null, so callers must cope with no state for any query.
		return null;
	}

	@Override
	public void onSessionReady(SharedPreferencesUtils sender) {
	}

	@Override
	public void registerCallback(IModuleCallback callback, int what) {
	}

	@Override
	public void registerCallbackWithMask(IModuleCallback callback, int mask, int what) {
	}

}
