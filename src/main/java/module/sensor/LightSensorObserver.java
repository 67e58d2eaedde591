/*
 * Watches the light sensor and, on platform 61 only, averages lux readings in batches of ten to
 * drive HandlerMain.lamplet with a night flag. The listener is registered only while ACC and
 * screen are both on. onInitReady hooks those two events and schedules registration after 2
 * seconds, initSensor registers or unregisters as the combined state changes, and deInit undoes
 * this. All runnables share mHandler, so their timing depends on the thread that created this
 * object.
 */
package module.sensor;

import android.content.Context;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import app.App;

import chip.DataChip;

import java.util.LinkedList;

import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

public class LightSensorObserver extends Sensor implements SensorEventListener {
	SensorManager manager = null;//传感器
	Handler mHandler = new Handler();
	/**
	 * Holds up to mCount readings and is cleared after each full batch.
	 */
	LinkedList<Float> mTmpLights = new LinkedList<Float>();
	final int mCount = 10;
	/**
	 * Lux limit for one reading; a batch is night when its sum is at most target times mCount.
	 */
	final int target = 1000;
	boolean isNight = false;

	public LightSensorObserver(int id) {
		super(id);
		manager = (SensorManager)App.getInstance().getSystemService(Context.SENSOR_SERVICE);
	}
	
	void observeSensor(int... ids){
		// Registration is skipped unless ACC and screen are both on; a null ids array registers
		// nothing.
		if(DataMain.sAccOn == 1 && DataMain.sScreenOn == 1 && ids != null){
			for (int id : ids) {
				android.hardware.Sensor sensor = manager.getDefaultSensor(id);
				manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
			}
		}
	}
	
	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		if(sensorEvent.sensor.getType() == android.hardware.Sensor.TYPE_LIGHT){
			float lux = sensorEvent.values[0];
			if(DataChip.isPlatform(61)){
				mTmpLights.add(Float.valueOf(lux));
				// With 10 readings summing 9500, the sum is at most 10000, so the batch is night;
				// a sum of 10001 is day, which is the same as comparing the average to 1000.
				if(mTmpLights.size() == mCount){
					lux = 0;
					for (float light : mTmpLights) {
						lux += light;
					}
					isNight = lux <= target * mCount ;
					// Any pending result is replaced, so only the latest batch reaches fixStatus
					// after the 3 second delay.
					mHandler.removeCallbacks(fixStatus);
					mHandler.postDelayed(fixStatus, 3000);
					mTmpLights.clear();
				}
			}
		}
	}
	
	@Override
	public void onAccuracyChanged(android.hardware.Sensor sensor, int i) {
		
	}

	@Override
	public void deInit() {
		mTmpLights.clear();
		mHandler.removeCallbacks(register);
		manager.unregisterListener(this);
		EventMain.NE_ACC_ON.removeNotify(initSensor);
		EventMain.NE_SCREEN_ON.removeNotify(initSensor);
	}

	@Override
	public void onInitReady() {
		EventMain.NE_SCREEN_ON.addNotify(initSensor, 0);
		EventMain.NE_ACC_ON.addNotify(initSensor, 1);
		mHandler.postDelayed(register, 2000);
	}
	
	final Runnable fixStatus = new Runnable() {
		Boolean mState = null;
		@Override
		public void run() {
			// mState starts null, so the first result is always sent; after that lamplet is called
			// only when the flag flips.
			if(mState == null || mState.booleanValue() != isNight){
				mState = isNight;
				HandlerMain.lamplet(mState.booleanValue() ? 1 : 0);
			}
		}
	};
	
	final Runnable initSensor = new Runnable() {
		boolean inited = false;
		@Override
		public void run() {
			// Acts only on a change of the combined ACC and screen state, so repeated events with
			// no change do nothing.
			boolean init = DataMain.sAccOn == 1 && DataMain.sScreenOn == 1;
			if(init != this.inited){
				this.inited = init;
				if(init){
					mHandler.postDelayed(register, 2000);
				}else{
					try {
						mHandler.removeCallbacks(register);
						manager.unregisterListener(LightSensorObserver.this);
					} catch (Exception e) {
					}
				}
			}
		}
	};
	
	private final Runnable register = new Runnable() {
		@Override
		public void run() {
			// Clears any other pending copy of itself, so onInitReady and initSensor both posting
			// it does not register twice from the queue.
			mHandler.removeCallbacks(this);
			observeSensor(android.hardware.Sensor.TYPE_LIGHT);
		}
	};
}
