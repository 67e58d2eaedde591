/*
 * Base class for the module's sensors. init subscribes the sensor itself, as a Runnable, to sleep
 * and wakeup events, and run then calls onInitReady when DataMain.sSleepWakeup is 1 and deInit
 * otherwise. The default flush and handleCmd return false, so ModuleSensor moves on to the next
 * sensor.
 */
package module.sensor;

import android.util.Log;

import com.valdetra.ipc.IModuleCallback;

import module.main.DataMain;
import module.main.EventMain;

import util.SharedPreferencesUtils;

public abstract class Sensor implements Runnable {
	int id;// sensor id

	public Sensor(int id) {
		this.id = id;
	}

	public void init() {
		// Subclasses that override init must call this, or they lose the wakeup and sleep handling
		// in run.
		EventMain.NE_SLEEP_WAKEUP.addNotify(this, 1);
	}

	public void cali(boolean cali) {

	}

	/**
	 * Returning true tells ModuleSensor.register that this sensor answered and stops the search.
	 */
	public boolean flush(int updateCode, IModuleCallback callback) {
		return false;
	}

	public boolean handleCmd(int cmd, int[] ints, float[] floats, String[] strings) {
		return false;
	}

	public int getId() {
		return id;
	}

	SharedPreferencesUtils sharedUtils = null;

	/**
	 * The preferences kept here back getIntArray and getFloatArray, so loadLocal must run before
	 * either is called.
	 */
	public void loadLocal(SharedPreferencesUtils sharedPreferencesUtils) {
		this.sharedUtils = sharedPreferencesUtils;
	}

	@Override
	public void run() {
		Log.e("Gyro", "-------- Init Load/deInit DataMain.sSleepWakeup: " + DataMain.sSleepWakeup);
		if (DataMain.sSleepWakeup == 1) {
			onInitReady();
		} else {
			deInit();
		}
	}

	public abstract void onInitReady();

	public abstract void deInit();

	int[] getIntArray(int key, int[] defValue) {
		int[] datas = sharedUtils.getIntArray(key);
		// A stored array wins; if nothing is stored, defValue is returned, and if both are null
		// the result is null.
		if (datas == null && defValue != null) {
			datas = defValue;
		}
		return datas;
	}

	float[] getFloatArray(int key, float[] defValue) {
		float[] datas = sharedUtils.getFloatArray(key);
		if (datas == null && defValue != null) {
			datas = defValue;
		}
		return datas;
	}

	public void handleException(String operate) {
		
	}

}
