/*
 * Holds sensors keyed by FinalSensor.Sensor id, created on demand by loadSensor. register,
 * handleCmd and loadConfigure walk the sensors in key order under the module lock. register and
 * handleCmd stop at the first sensor that returns true, and loadConfigure hands the preferences to
 * every sensor. The update overloads push int data, or an index plus float values, to every
 * subscriber of an update code.
 */
package module.sensor;

import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import base.BaseModule;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import util.SharedPreferencesUtils;

public class ModuleSensor extends BaseModule {
	
	public static ModuleSensor instance = null;
	
	private SparseArray<Sensor> mSensors = new SparseArray<Sensor>();

	public ModuleSensor(){
		init("Sensors_local");
	}
	
	public static synchronized ModuleSensor getInstance(){
		if(instance == null){
			instance = new ModuleSensor();
		}
		return instance;
	}

	@Override
	public ModuleObject get(int updateCode, int[] ints, float[] floats, String[] strings) throws RemoteException {
		return null;
	}


	@Override
	public void register(IModuleCallback callback, int updateCode, int isRegistOrUnregist) throws RemoteException {
		// The callback is added whatever the flag is; only a flag of 1 asks the sensors to flush
		// current data to it.
		mCallbackList.register(callback, updateCode);
		if (isRegistOrUnregist == 1) {
			synchronized (this) {
				for (int i = 0, C = mSensors.size(); i < C; i++) {
					int t = mSensors.keyAt(i);
					// Negative keys are skipped; the first sensor whose flush returns true ends
					// the loop.
					if (t >= 0) {
						Sensor sensor = mSensors.get(t, null);
						if (sensor != null) {
							if (sensor.flush(updateCode, callback)) {
								return;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void unregister(IModuleCallback callback, int updateCode) throws RemoteException {
		mCallbackList.unregister(callback, updateCode);
	}

	@Override
	protected void loadConfigure(SharedPreferencesUtils sharedPreferencesUtils) {
		synchronized (this) {
			for (int i = 0, C = mSensors.size(); i < C; i++) {
				int t = mSensors.keyAt(i);
				if (t >= 0) {
					Sensor sensor = mSensors.get(t, null);
					if (sensor != null) {
						sensor.loadLocal(sharedPreferencesUtils);
					}
				}
			}
		}
	}

	@Override
	protected void handleUpdate(int updateCode, int[] ints, float[] floats, String[] strings) {

	}

	protected void handleCmd(int cmd, int[] ints, float[] floats, String[] strings) {
		synchronized (this) {
			for (int i = 0, C = mSensors.size(); i < C; i++) {
				int t = mSensors.keyAt(i);
				if (t >= 0) {
					Sensor sensor = mSensors.get(t, null);
					if (sensor != null) {
						// The first sensor that consumes the command ends the search, so later
						// sensors never see it.
						if (sensor.handleCmd(cmd, ints, floats, strings)) {
							return;
						}
					}
				}
			}
		}
	}

	public void loadSensor(int id) {
		// Loading an id that is already stored does nothing: calling loadSensor(3) twice creates
		// one LightSensorObserver, and an id with no case, such as 0, stores nothing.
		Sensor sensor = mSensors.get(id, null);
		if (sensor == null) {
			switch (id) {
				case FinalSensor.Sensor.GYRO:
					// The gyro is built from a device path and bus address rather than from the
					// id.
					sensor = new GyroSensor("/dev/i2c-2", 0x35);
					Log.e("Gyro", "-------- TZY Load Create sensor: " + sensor);
					break;
				case FinalSensor.Sensor.SYSTEM_GYRO:
					sensor = new SensorObserver(id);
					break;
				case FinalSensor.Sensor.LIGHT:
					sensor = new LightSensorObserver(id);
					break;
			}
			if (sensor != null) {
				// The sensor is stored before init runs, so it is already in the map when init
				// subscribes it to events.
				mSensors.put(id, sensor);
				sensor.init();
			}
		}
	}


	public void handleException(String operate){
		// Unlike the other loops, this one runs without the module lock and calls every stored
		// value.
		for (int i = 0, C = mSensors.size(); i < C; i ++) {
			mSensors.valueAt(i).handleException(operate);
		}
	}

	@Override
	public void update(int updateCode, int[] ints, float[] floats, String[] strings) {
		mCallbackList.update(updateCode, ints, floats, strings);
	}

	public void update(int updateCode, int... datas){
		mCallbackList.update(updateCode, datas, null, null);
	}
	
	/**
	 * For example, update(code, 2, 1.5f, 0.3f) sends ints {2} and floats {1.5, 0.3}.
	 */
	public void update(int updateCode, int index, float... values){
		mCallbackList.update(updateCode, new int[]{index}, values, null);
	}	
	
}
