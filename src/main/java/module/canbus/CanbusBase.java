/*
 * Acts as the default canbus module: an IRemoteModule binder stub whose hooks for data, entry and
 * exit, and volume, EQ, field and SRS handling do nothing, so a subclass overrides only what its
 * vehicle needs. calcVolDst, calcFieldDst and calcEqDst write fixed targets into both DataAmp and
 * DataSound. The host volume target is read from a system property. Callback-specific updates go
 * through ModuleCanbusProxy's callback list, and module-wide updates go to HandlerCanbus.
 * register, unregister and cmd ignore their requests, and get answers null.
 */
package module.canbus;

import android.os.RemoteException;

import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.IRemoteModule;
import com.valdetra.ipc.ModuleObject;

import module.amp.DataAmp;
import module.sound.DataSound;

import util.ModuleCallbackList;

public class CanbusBase extends IRemoteModule.Stub {

	/**
	 * Final and set once by a constructor; subclasses read their feature flags through this shared
	 * object.
	 */
	public final CanbusInfo CANBUS_INFO;

	public CanbusBase() {
		// A fresh CanbusInfo starts with every flag at 0 and mAirControlSupport at {-1}.
		this(new CanbusInfo());
	}

	/**
	 * A subclass that names its flags otherwise (app.canbus.BaseModule's settings) hands in the one
	 * object both names refer to.
	 */
	protected CanbusBase(CanbusInfo info) {
		CANBUS_INFO = info;
	}

	public void onHandle(byte[] data, int offset, int len) {
	}

	public void onHandleAnalysis() {
	}

	public void onHandleAnalysis(byte[] data, int offset, int len) {
	}

	public void in() {
	}

	public void out() {
	}

	public int[] balfadeOfCalling() {
		return new int[] { 8, 0 };
	}

	public void vol2Ic(int volume) {

	}

	public void eq2Ic(int[] eq) {

	}

	public void field2Ic(int[] field) {

	}

	public void calcVolDst() {
		DataAmp.sVolDst = 18;
		// Falls back to 18 when the property is unset, matching the amp target above.
		DataSound.sVolDst = ToolkitApp.getSystemProperty("ro.fyt.caramp_hostic_vol", 18);
	}

	/**
	 * The field argument is not read here; balance and fade targets are always reset to 8 on both
	 * outputs.
	 */
	public void calcFieldDst(int[] field) {
		DataAmp.sBalDst = 8;
		DataAmp.sFadeDst = 8;
		DataSound.sBalDst = 8;
		DataSound.sFadeDst = 8;
	}

	public void calcEqDst(int[] eq) {
		DataAmp.sCmd.eqStandard();
		DataSound.sCmd.eqStandard();
	}

	public void eqMode(int imode) {

	}

	public void calcSrsDst(int[] srs) {

	}

	public void srsMode(int imode) {

	}

	public void cmdAirToCanbus(int[] ints) {
	}

	/**
	 * For example, a 3-element array checked with length 4 gives false, and null gives false
	 * without throwing.
	 */
	public boolean intsOk(int[] ints, int length) {
		return ints != null && ints.length >= length;
	}

	@Override
	public void register(IModuleCallback cb, int module, int UpdateCode) throws RemoteException {

	}

	@Override
	public void unregister(IModuleCallback cb, int code) throws RemoteException {

	}

	@Override
	public void cmd(int module, int[] ints, float[] floats, String[] strings) throws RemoteException {

	}

	@Override
	public ModuleObject get(int module, int[] ints, float[] floats, String[] strings) throws RemoteException {
		return null;
	}

	public void update(IModuleCallback cb, int module, int[] ints, float[] flts, String[] strs) {
		ModuleCallbackList list = ModuleCanbusProxy.getInstance().getCallbackList();
		// The update is silently dropped when the proxy has no callback list yet.
		if (list != null) {
			list.updateForCallBack(cb, module, ints, flts, strs);
		}
	}

	/**
	 * Sends ints only, with floats and strings null, so a receiver must null-check those arrays.
	 */
	public void update(IModuleCallback cb, int module, int... ints) {
		update(cb, module, ints, null, null);
	}

	public void update(IModuleCallback cb, int module, String... strs) {
		update(cb, module, null, null, strs);
	}

	public void update(int module, int... ints) {
		HandlerCanbus.update(module, ints);
	}

	public void update(int module, int[] ints, String value) {
		HandlerCanbus.update(module, ints, value);
	}

	public void update(int module, int value, String size) {
		HandlerCanbus.update(module, value, size);
	}

	public void update(int module, String value) {
		HandlerCanbus.update(module, value);
	}

	public boolean update(int module, String value, String size) {
		return HandlerCanbus.update(module, value, size);
	}

	public boolean update(int module, int[] ints, int[] oldInts) {
		return HandlerCanbus.update(module, ints, oldInts);
	}

	public static void update(int module, int[] ints, float[] flts, String[] strs) {
		HandlerCanbus.update(module, ints, flts, strs);
	}

}
