/*
 * Supplies one lazily created shared handler whose command, update, configuration and callback
 * registration methods all do nothing, and whose get always returns null.
 */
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
	 * Synchronized so that concurrent first calls cannot build two instances; after that, every
	 * call returns the stored one.
	 */
	public static synchronized DefaultHandler getInstance() {
		if (instance == null) {
			instance = new DefaultHandler();
		}
		return instance;
	}

	@Override
	public void handleCmd(int what, int[] ints, float[] floats, String[] strings) {
	}

	@Override
	public void handleUpdate(int what, int[] ints, float[] floats, String[] strings) {
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
		return null;
	}

	@Override
	public void loadConfigure(SharedPreferencesUtils sender) {
	}

	@Override
	public void unregister(IModuleCallback callback, int what) {
	}

	@Override
	public void register(IModuleCallback callback, int mask, int what) {
	}

}
