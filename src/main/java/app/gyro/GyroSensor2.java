/*
 * Turns gravity, accelerometer and gyroscope readings into a per-axis tilt relative to calibrated
 * offsets and a four-entry states array, and pushes changes of either to SensorController. Gravity
 * events compute the tilt and update the states. Gyro events integrate rotation and set the turn
 * flag. Accelerometer events measure jitter. Handler runnables track speed changes from
 * DataState.speed and every 40 ms age the counters and shift the history windows, all sharing
 * these fields. onWakeup starts the runnables, screenTask registers the sensors once acc and
 * screen are both on, setDataHandler loads saved calibration, and setEnabled restarts zero
 * collection and calibration.
 */
package app.gyro;

import app.core.LogFacade;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import app.App;

import app.ipc.CanbusRequest;

import chip.Chip;

import java.util.Arrays;

import app.util.PrefsWorker;
import app.util.SyncLocks;
import app.util.SystemUtil;

import app.settings.ChannelTable;
import app.settings.DataState;

import util.log.LogType;

public class GyroSensor2 extends SensorModule implements SensorEventListener {
	
	/**
	 * Ascending limits for states[3]: the highest limit exceeded by the y or z jitter sum gives a
	 * level from 1 to 4.
	 */
	public static float[] tiltThresholds = new float[] { 0.8F, 2.2F, 6.0F, 13.0F };
	public static float[] biasCoefficients = new float[] { 1.1F, -4.945F, 1.735F };
	public final boolean flag = false;
	public final String tag = "SGyro";
	public SensorManager sensorManager = null;
	public float[] accel = new float[3];
	public float[] angles = new float[3];
	/**
	 * Gravity angles at calibration, subtracted from angles to give tilt; persisted under key 2.
	 */
	public float[] angleOffsets = new float[3];
	public float[] gyroBias = new float[3];
	public float[] tilt = { 0.0F, 0.0F, 0.0F };
	public float[] lastTilt = new float[3];
	public float currentAngle = 0.0F;
	public float baseAngle = 0.0F;
	public float targetAngle = 0.0F;
	/**
	 * states[0] is the sign of a sustained tilt, states[1] the sign of the averaged gyro y rate,
	 * states[2] is -1 or 1 while a speed rise or fall is held, and states[3] is the shake level 0
	 * to 4.
	 */
	public int[] states = new int[] { 0, 0, 0, 0 };
	public int[] lastStates = new int[4];
	public final int axisCount = 3;
	public int shakeCount = 0;
	public float[][] accelHistory = new float[axisCount][3];
	public float[][] accelDiffs = new float[axisCount][3];
	public float[] accelSums = new float[axisCount];
	public float[] tempA = new float[axisCount];
	public float[] angleSums = new float[axisCount];
	public float[] gyroAccum = new float[axisCount];
	public float[] gyroSample = new float[axisCount];
	public float[] gyroZero = new float[] { 0.0F, 0.0F, 0.0F };
	/**
	 * Per-axis gyro rate above zero, scaled by 3.5 and refreshed every 16 gyro samples; index 5
	 * mirrors index 1.
	 */
	public float[] accelResults = new float[6];
	public float[] lastAccelResults = new float[6];
	public int sampleCounter = 0;
	/**
	 * Number of samples taken for both zero collection and calibration; the index fields start
	 * here and count down to 0.
	 */
	public final int historySize = 26;
	public boolean collecting = false;
	public float[][] collectBuffer = null;
	public int collectIndex = historySize;
	public boolean calibrating = false;
	public float[][] calibBuffer = null;
	public float[][] calibAccel = null;
	public int calibIndex = historySize;
	public final int minThreshold = -5;
	public final int maxThreshold = 5;
	public final int minCheck = -2;
	public final int maxCheck = 2;
	/**
	 * tickTask averages tilt[2] over this many ticks before appending to the 10-entry windows.
	 */
	public final int windowSize = 12;
	public int windowCounter = windowSize;
	public float windowSum = 0.0F;
	public float[] angleWindow = new float[10];
	public int[] speedWindow = new int[10];
	public float[] rawAngles = new float[axisCount];
	public float[] biasTotal = new float[axisCount];
	public final int accelWindowSize = 8;
	public float[] accelCorrected = new float[axisCount];
	public float[][] accelWindowCopy = new float[axisCount][accelWindowSize];
	public float[][] accelWindow = new float[axisCount][accelWindowSize];
	public float[][] biasBuffer = new float[axisCount][historySize];
	public float[] tempBuffer = new float[20];
	public float[] sampleBuffer = new float[20];
	/**
	 * Ring position in accelWindow, counting down 7..0 and wrapping back to 7.
	 */
	public int accelIndex = accelWindowSize;
	public final int windowLen = 10;
	public float[] angleHistory = new float[windowLen];
	public float[] gyroHistory = new float[windowLen];
	public float[] gyroIntegral = new float[axisCount];
	public float[] angleDeltas = new float[windowLen];
	public final int shortWindow = 8;
	public float[][] accelSamples = new float[axisCount][shortWindow];
	/**
	 * Ring position in accelSamples; starting at 8 makes the first increment wrap it to 0.
	 */
	public int samplePos = shortWindow;
	public int stillTime = 0;
	public int cooldown = 0;
	public final int stillLimit = 100;
	public int rotatingTime = 0;
	public int stableTime = 0;
	/**
	 * Either 1 or -1; multiplies each 16-sample gyro sum, so -1 flips the sign of the turn rates.
	 */
	public int sensorDirection = 1;
	/**
	 * Listener for DataState changes that switches sensor listening on the edges of "acc and
	 * screen both on".
	 */
	public final Runnable screenTask = new Runnable() {
		public boolean lastState = false;

		@Override
		public void run() {
			Log.e("Gyro", "-------- initSensor DataMain.sAccOn : "
					+ DataState.accOn
					+ " DataMain.sScreenOn : " + DataState.screenOn);

			// Both flags must equal 1; any other value counts as off.
			boolean z = DataState.accOn == 1 && DataState.screenOn == 1;

			// Acts only on a change, so repeated notifications with the same state do nothing;
			// lastState starts false, so the first notice with both on registers.
			if (z != lastState) {
				lastState = z;
				if (z) {
					// Registration waits 2 s; unregisterTask is what calls observeSensors.
					handler.postDelayed(unregisterTask, 2000L);
				} else {
					try {
						handler.removeCallbacks(unregisterTask);
						sensorManager.unregisterListener(GyroSensor2.this);
					} catch (Exception ok) {
					}
				}
			}
		}
	};

	/**
	 * Registers the gyroscope, accelerometer and gravity sensors; onSensorChanged cancels any
	 * pending run of it as events arrive.
	 */
	public final Runnable unregisterTask = new Runnable() {
		@Override
		public void run() {
			handler.removeCallbacks(this);
			// observeSensors checks acc and screen again, so a run after they went off registers
			// nothing.
			observeSensors(Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GRAVITY);
		}
	};
	/**
	 * Ticks of tickTask, 55 × 40 ms ≈ 2.2 s, for which a detected speed jump keeps states[2] set.
	 */
	public final int holdTicks = 55;
	public int speedHoldCount;
	public int speedDelta;
	public int lastSpeed;
	/**
	 * Runs on each speed notification and arms speedHoldCount when the change from the previous
	 * speed reaches a threshold that grows with the current speed band.
	 */
	public Runnable speedTask = new Runnable() {
		@Override
		public void run() {
			int speed = DataState.speed;

			// Example: lastSpeed 23, speed 30 gives delta 7; in the 20–39 band 7 ≥ 6, so the hold
			// is armed.
			speedDelta = speed - lastSpeed;

			// Increases count only from speed 10 upward; the band at 100 and above uses the
			// smaller threshold 5.
			if (speedDelta > 0) {
				if (speed >= 10) {
					if (speed < 20) {
						if (speedDelta >= 5) {
							speedHoldCount = holdTicks;
						}
					} else if (speed < 40) {
						if (speedDelta >= 6) {
							speedHoldCount = holdTicks;
						}
					} else if (speed < 70) {
						if (speedDelta >= 7) {
							speedHoldCount = holdTicks;
						}
					} else if (speed < 100) {
						if (speedDelta >= 8) {
							speedHoldCount = holdTicks;
						}
					} else if (speedDelta >= 5) {
						speedHoldCount = holdTicks;
					}
				}
			} else if (speedDelta < 0) {
				// Decreases count from speed 6 upward, needing a drop of 5, 6, 7, 8 or 8 by band.
				if (speed >= 6) {
					if (speed < 20) {
						if (-5 >= speedDelta) {
							speedHoldCount = holdTicks;
						}
					} else if (speed < 40) {
						if (-6 >= speedDelta) {
							speedHoldCount = holdTicks;
						}
					} else if (speed < 70) {
						if (-7 >= speedDelta) {
							speedHoldCount = holdTicks;
						}
					} else if (speed < 100) {
						if (-8 >= speedDelta) {
							speedHoldCount = holdTicks;
						}
					} else if (-8 >= speedDelta) {
						speedHoldCount = holdTicks;
					}
				}
			} else {
				// An unchanged speed cancels any hold at once.
				speedHoldCount = 0;
			}
			// Coming to a stop starts a 200-tick cooldown that tickTask counts down.
			if (speed == 0 && lastSpeed != 0) {
				cooldown = 200;
			}
			lastSpeed = speed;
		}
	};
	/**
	 * Created on the thread that builds this object and bound to its Looper; every posted runnable
	 * runs there.
	 */
	public Handler handler = new Handler();
	/**
	 * Periodic tick: counts down cooldown and speed hold, derives states[2], ages the still,
	 * stopped and moving counters, and every 12 ticks shifts the history windows.
	 */
	public Runnable tickTask = new Runnable() {
		@Override
		public void run() {
			if (cooldown > 0) {
				--cooldown;
			}
			if (speedHoldCount > 0) {
				--speedHoldCount;
			}
			// speedDelta is an int, so below 1 means no rise; a held rise gives -1, a held fall
			// gives 1, anything else 0.
			if (speedHoldCount <= 0 || speedDelta < 1) {
				if (speedHoldCount > 0 && speedDelta <= -1) {
					states[2] = 1;
				} else {
					states[2] = 0;
				}
			} else {
				states[2] = -1;
			}

			// Reposted before the rest of the work, so the 40 ms cadence continues until onSleep
			// removes it.
			handler.postDelayed(tickTask, 40L);

			// stillTime, rotatingTime and stableTime are capped so they cannot grow without bound.
			if (stillTime < 20000) {
				++stillTime;
			}

			++tickCount;

			// rotatingTime counts ticks while stopped and stableTime ticks while moving; each
			// resets the other to 0.
			if (DataState.speed == 0) {
				if (rotatingTime < 5000) {
					++rotatingTime;
				}
				stableTime = 0;
			} else {
				rotatingTime = 0;
				if (stableTime < 5000) {
					++stableTime;
				}
			}

			windowSum += tilt[2];
			--windowCounter;
			// Every windowSize ticks shift the history windows and append the newest values
			if (windowCounter <= 0) {
				int i = 0;
				// windowSize - 3 is 9, the last index of the 10-entry windows, so the loop shifts
				// entries 1..9 down by one.
				int count = windowSize - 3;

				for (i = 0; i < count; ++i) {
					angleDeltas[i] = angleHistory[i + 1] - angleHistory[i];
					angleHistory[i] = angleHistory[i + 1];
					angleWindow[i] = angleWindow[i + 1];
					speedWindow[i] = speedWindow[i + 1];
				}
				// Average tilt[2] over the window, e.g. a sum of 12 over 12 ticks gives 1.0.
				angleWindow[windowSize - 3] = windowSum / windowSize;
				angleHistory[windowSize - 3] = tilt[2];
				angleDeltas[windowSize - 3] = angleHistory[windowSize - 3] - angleHistory[windowSize - 4];
				speedWindow[windowSize - 3] = speedDelta;
				windowSum = 0.0F;
				windowCounter = windowSize;
				count = windowLen - 1;

				for (i = 0; i < count; ++i) {
					gyroHistory[i] = gyroHistory[i + 1];
				}

				// Stores the rotation integrated on axis 0 during the window, then clears all
				// integrals for the next one.
				gyroHistory[windowLen - 1] = gyroIntegral[0];
				count = gyroIntegral.length;

				for (i = 0; i < count; ++i) {
					gyroIntegral[i] = 0.0F;
				}
			}
		}
	};
	public int tickCount;
	
	public GyroSensor2(int module) {
		super(module);
		// The SensorManager comes from the application context, so it is available before any
		// sensor is registered.
		sensorManager = (SensorManager) App.getInstance().getSystemService(Context.SENSOR_SERVICE);
	}

	public static Runnable getUnregisterTask(GyroSensor2 sensor) {
		return sensor.unregisterTask;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Each enable discards previous samples and starts a new gyro zero collection and a new
		// calibration pass.
		initBuffers();
	}

	@Override
	public void onSleep() {
		handler.removeCallbacks(tickTask);
		SyncLocks.writeLock.unregister(speedTask);
		ChannelTable.EventBus.unregister(screenTask);
		ChannelTable.channelC.unregister(screenTask);
	}

	@Override
	public boolean handleEvent(int id, CanbusRequest req) {
		boolean flag = false;
		// Id 10 answers with the current sensor direction; other ids are left unhandled.
		if (id == 10) {
			try {
				int[] ints = new int[] { sensorDirection };
				req.sendData(id, ints, (float[]) null, (String[]) null);
				flag = true;
			} catch (RemoteException ex) {
				ex.printStackTrace();
				// A failed send still reports the event as handled.
				return true;
			}
		}
		return flag;
	}

	@Override
	public boolean handleData(int id, int[] ints, float[] floats, String[] strings) {
		switch (id) {
		case 0:
			setEnabled(true);
			break;
		case 10:
			// Only a different value is applied; any value other than 1 becomes -1.
			if (SystemUtil.hasIndex(ints, 0) && ints[0] != sensorDirection) {
				sensorDirection = ints[0] == 1 ? 1 : -1;
				SensorController.getInstance().requestValue(id, sensorDirection);
				// Published through SensorController, then persisted under key 3 so setDataHandler
				// can restore it.
				prefs.putInt(3, sensorDirection);
				prefs.save(3);
			}
			break;
		default:
			return false;
		}
		return true;
	}

	@Override
	public void handleCommand(String s) {
		// A chip reset uevent while acc and screen are on drops the sensor listener and
		// re-registers it 200 ms later.
		if (s.contains(Chip.UEventName.EV6202RESET.getEventName()) && DataState.accOn == 1
				&& DataState.screenOn == 1) {
			sensorManager.unregisterListener(this);
			handler.removeCallbacks(unregisterTask);
			handler.postDelayed(unregisterTask, 200L);
		}
	}

	/**
	 * The keys match those written by finishCollect (1), calibrateStep (2, 4, 5) and handleData (3).
	 */
	@Override
	public void setDataHandler(PrefsWorker prefsManager) {
		super.setDataHandler(prefsManager);
		sensorDirection = prefsManager.getInt(3, sensorDirection);
		// Publishes the restored direction at once, as handleData does after a change.
		SensorController.getInstance().requestValue(10, sensorDirection);
		gyroZero = getFloats(1, new float[] { 0.0F, 0.0F, 0.0F });
		angleOffsets = getFloats(2, new float[] { 0.0F, 0.0F, 0.0F });
		biasTotal = getFloats(5, new float[] { 0.0F, 0.0F, 0.0F });
		gyroBias = getFloats(4, new float[] { 0.0F, 0.0F, 0.0F });
	}

	@Override
	public void onWakeup() {
		ChannelTable.channelC.register(screenTask, (int) 0);
		ChannelTable.EventBus.register(screenTask, (int) 1);
		// tickTask starts 250 ms after wakeup and then reposts itself every 40 ms.
		handler.postDelayed(tickTask, 250L);
		SyncLocks.writeLock.register(speedTask, (int) 0);
	}

	public final void resetAngle() {
		int i = 0;
		// Clears the integrated gyro angles so the estimate restarts from baseAngle.
		for (int size = angleSums.length; i < size; i++) {
			angleSums[i] = 0.0F;
		}
		// baseAngle takes whichever of the current tilt and the newest window average is closer to
		// zero.
		if (Math.abs(tilt[2]) < Math.abs(angleWindow[windowLen - 1])) {
			baseAngle = tilt[2];
		} else {
			baseAngle = angleWindow[windowLen - 1];
		}
		// While moving, or stopped under 100 ticks, the two older window averages may also replace
		// it. Example: tilt 3, windows [9]=1.5, [8]=0.8, [7]=2 give 1.5, then 0.8, and 0.8 is
		// kept.
		if (DataState.speed != 0 || rotatingTime < 100) {
			if (Math.abs(baseAngle) >= Math.abs(angleWindow[windowLen - 2])) {
				baseAngle = angleWindow[windowLen - 2];
			}
			if (Math.abs(baseAngle) >= Math.abs(angleWindow[windowLen - 3])) {
				baseAngle = angleWindow[windowLen - 3];
			}
		}
		// Restarting stillTime makes updateAngles use the short-term branches for the next 250 and
		// 500 ticks.
		targetAngle = currentAngle = baseAngle;
		stillTime = 0;
	}

	public float average(float[] values) {
		// A null or empty array gives 0 rather than dividing by zero.
		int length = values == null ? 0 : values.length;
		float sum = 0f;
		float avg = 0;
		if (length > 0) {
			int i = 0;
			for (int len = values.length; i < len; i++) {
				sum = sum + values[i];
			}
			avg = sum / length;
		}
		return avg;
	}

	/**
	 * Bounds are strict and max comes before min; an empty buffer returns true.
	 */
	public final boolean allWithin(float max, float min, float[] buffer) {
		int i = 0;
		for (int l = buffer.length; i < l; i++) {
			if (buffer[i] >= max || buffer[i] <= min) {
				return false;
			}
		}
		return true;
	}

	public final void onAccelEvent(SensorEvent sensorEvent) {
		// Counts 8, 7, …, 0, then wraps to 7, so the ring holds the last 8 corrected values.
		if (accelIndex > 0) {
			accelIndex--;
		} else {
			accelIndex = accelWindowSize - 1;
		}
		int i;
		for (i = 0; i < accelSums.length; i++) {
			accelSums[i] = 0.0F;
			// Subtracts the latest gravity reading, leaving the non-gravity part; biasTotal then
			// removes the bias averaged at calibration.
			rawAngles[i] = sensorEvent.values[i] - accel[i];
			accelCorrected[i] = rawAngles[i] - biasTotal[i];
			accelWindow[i][accelIndex] = accelCorrected[i];
		}
		// When the ring reaches slot 0, a snapshot goes into accelWindowCopy.
		if (accelIndex == 0) {
			for (i = 0; i < accelWindow.length; i++) {
				System.arraycopy(accelWindow[i], 0, accelWindowCopy[i], 0,
						accelWindow[i].length);
			}
		}
		// accelHistory keeps the last three raw readings per axis; accelDiffs[axis][0..2] are the
		// three most recent steps, the newest being against the incoming value.
		for (i = 0; i < 2; i++) {
			accelDiffs[0][i] = accelHistory[0][i + 1] - accelHistory[0][i];
			accelDiffs[1][i] = accelHistory[1][i + 1] - accelHistory[1][i];
			accelDiffs[2][i] = accelHistory[2][i + 1] - accelHistory[2][i];
			accelHistory[0][i] = accelHistory[0][i + 1];
			accelHistory[1][i] = accelHistory[1][i + 1];
			accelHistory[2][i] = accelHistory[2][i + 1];
		}
		accelDiffs[0][2] = sensorEvent.values[0] - this.accelHistory[0][2];
		accelDiffs[1][2] = sensorEvent.values[1] - this.accelHistory[1][2];
		accelDiffs[2][2] = sensorEvent.values[2] - this.accelHistory[2][2];
		accelHistory[0][2] = sensorEvent.values[0];
		accelHistory[1][2] = sensorEvent.values[1];
		accelHistory[2][2] = sensorEvent.values[2];
		// accelSums[axis] becomes the sum of the absolute steps, having been zeroed in the first
		// loop.
		for (i = 0; i < accelSums.length; i++) {
			for (int j = 0; j < 3; j++) {
				if (accelDiffs[i][j] > 0.0F) {
					accelSums[i] += accelDiffs[i][j];
				} else {
					accelSums[i] -= accelDiffs[i][j];
				}
			}
		}
		shakeCount = 0;
		// A shake step is one in which y and z move in opposite directions by more than 0.24 each.
		for (i = 0; i < 3; i++) {
			if ((accelDiffs[1][i] > 0.24) && (accelDiffs[2][i] < -0.24)) {
				shakeCount += 1;
			}
			if ((accelDiffs[1][i] < -0.24) && (accelDiffs[2][i] > 0.24)) {
				shakeCount += 1;
			}
		}
		// Example: one shake step with y sum 3.0 and z sum 1.0 exceeds 2.2 but not 6.0, so
		// states[3] = 2.
		if (shakeCount >= 1) {
			if ((accelSums[1] > tiltThresholds[3])
					|| (accelSums[2] > tiltThresholds[3])) {
				states[3] = 4;
			} else if ((accelSums[1] > tiltThresholds[2])
					|| (accelSums[2] > tiltThresholds[2])) {
				states[3] = 3;
			} else if ((accelSums[1] > tiltThresholds[1])
					|| (accelSums[2] > tiltThresholds[1])) {
				states[3] = 2;
			} else if ((accelSums[1] > tiltThresholds[0])
					|| (accelSums[2] > tiltThresholds[0])) {
				states[3] = 1;
			} else {
				states[3] = 0;
			}
		} else {
			states[3] = 0;
		}
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		int type = event.sensor.getType();
		// Any incoming event cancels a pending registration, since sensors are already delivering.
		handler.removeCallbacks(unregisterTask);
		switch (type) {
		case Sensor.TYPE_ACCELEROMETER:
			onAccelEvent(event);
			break;
		case Sensor.TYPE_GRAVITY:
			updateAngles(event);
			calibrateStep();
			break;
		case Sensor.TYPE_GYROSCOPE:
			onGyroEvent(event);
		default:
			break;
		}
	}

	public final void updateAngles(SensorEvent evt) {
		accel[0] = evt.values[0];
		accel[1] = evt.values[1];
		accel[2] = evt.values[2];
		// Each f is the elevation of one axis from the plane of the other two, in degrees between
		// -90 and 90. Example: (0, 0, 9.8) gives f3 = 0, f4 = 0, f5 = 90.
		float f3 = (float) Math.toDegrees(Math.atan(accel[0]/9.8F
				/ Math.sqrt(Math.pow(accel[1]/9.8F, 2.0D) + Math.pow(accel[2]/9.8F, 2.0D))));
		float f4 = (float) Math.toDegrees(Math.atan(accel[1]/9.8F
				/ Math.sqrt(Math.pow(accel[2]/9.8F, 2.0D) + Math.pow(accel[0]/9.8F, 2.0D))));
		float f5 = (float) Math.toDegrees(Math.atan(accel[2]/9.8F
				/ Math.sqrt(Math.pow(accel[0]/9.8F, 2.0D) + Math.pow(accel[1]/9.8F, 2.0D))));

		if (!(accel[0] > 0) && !(accel[1] > 0) && !(accel[2] < 0) && accel[1] > 0
				&& (!(accel[2] > 0) || !(Math.abs(f5) > Math.abs(f4)) && !(Math.abs(f5) > Math.abs(f3)))) {
			if (f3 > 0) {
				angles[0] = 180 - f3;
			} else {
				angles[0] = -180 - f3;
			}
		} else {
			angles[0] = f3;
		}
		// Negative angles are shifted into 0 to 360, e.g. -30 becomes 330.
		if (angles[0] < 0) {
			angles[0] = 360 + (angles[0]);
		}
		// With z negative the y angle is mirrored past ±90, e.g. f4 = 30 becomes 150, giving a
		// full-circle angle.
		if (accel[2] < 0) {
			if (f4 > 0) {
				angles[1] = 180 - f4;
			} else {
				angles[1] = -180 - f4;
			}
		} else {
			angles[1] = f4;
		}
		if (angles[1] < 0) {
			angles[1] = 360 + (angles[1]);
		}
		// The z angle is mirrored the same way when y is positive.
		if (accel[1] > 0) {
			if (f5 > 0) {
				angles[2] = 180 - f5;
			} else {
				angles[2] = -180 - f5;
			}
		} else {
			angles[2] = f5;
		}
		if (angles[2] < 0) {
			angles[2] = 360f + (angles[2]);
		}
		// Offset from the calibrated angles, wrapped into (-180, 180]
		float[] diff = new float[tilt.length];
		for (int i = 0, l = tilt.length; i < l; i++) {
			diff[i] = angles[i] - angleOffsets[i];
			// Example: angle 350 and offset 10 give 340, which becomes -20; angle 5 and offset 355
			// give -350, which becomes 10.
			if (diff[i] < 0) {
				diff[i] = 360 + (diff[i]);
			}
			if (diff[i] > 360) {
				diff[i] = 360f;
			}
			if (diff[i] > 180) {
				diff[i] = diff[i] - 360;
			}
		}
		tilt = Arrays.copyOf(diff, axisCount);
		// gyroBias holds gravity averaged at calibration; when z carried more gravity than y, y
		// and z tilt are swapped, so tilt[2] is the tilt of whichever of y and z carried less.
		if (Math.abs(gyroBias[1]) < Math.abs(gyroBias[2])) {
			float f1 = tilt[1];
			tilt[1] = tilt[2];
			tilt[2] = f1;
		}
		float accelZ = accelCorrected[2];
		float[] combined = new float[4];
		// combined holds the three newest window averages (slots 7 to 9) plus the current tilt[2].
		System.arraycopy(angleWindow, 7, combined, 0, 3);
		combined[3] = tilt[2];
		// Stopped for 100 ticks or more (about 4 s), or with a quiet z acceleration window, the
		// angle is re-based from the tilt; otherwise the branches below choose between re-basing
		// and tracking.
		if (rotatingTime < 100 && !allWithin(0.4F, -0.4F, accelWindow[2])) {
			if ((allWithin(0.4F, -0.4F, accelWindow[2]) || allWithin(1.2F, -1.2F, accelWindow[2])
						&& DataState.speed == 0) && allWithin(5.0F, -5.0F, accelSamples[0])
					&& allWithin(10.0F, -10.0F, accelSamples[1]) && allWithin(5.0F, -5.0F, accelSamples[2])
					&& (Math.abs(tilt[2]) < 1.0D || Math.abs(angleWindow[9]) < 1.0D)
					&& stableTime >= 200
					&& ((DataState.speed > 0 && DataState.speed < 15 || rotatingTime <= 200)
						&& allWithin(1.2F, -1.2F, combined) || DataState.speed >= 15
						&& allWithin(1.4F, -1.4F, combined))) {
				resetAngle();
			} else if (allWithin(0.8F, -0.8F, accelWindow[2])
					&& allWithin(5.0F, -5.0F, accelSamples[0])
					&& allWithin(10.0F, -10.0F, accelSamples[1])
					&& allWithin(5.0F, -5.0F, accelSamples[2])
					&& (Math.abs(tilt[2]) < 1.3D || Math.abs((double) angleWindow[windowLen - 1]) < 1.3D)) {
				// A quiet z window, small gyro samples and a tilt or newest window average under
				// 1.3 degrees also re-base.
				resetAngle();
			} else if (stillTime < 250 && Math.abs(tilt[2]) > Math.abs(baseAngle)) {
				// currentAngle adds the integrated gyro angle to baseAngle, and targetAngle takes
				// the smaller magnitude. Example: base 1 plus sum 3 gives 4, and tilt 2.5 makes
				// the target 2.5.
				targetAngle = currentAngle = baseAngle + angleSums[0];
				if (Math.abs(tilt[2]) < Math.abs(targetAngle)) {
					targetAngle = tilt[2];
				}
			} else if (stillTime < 500 || rotatingTime >= 200) {
				targetAngle = currentAngle = baseAngle + angleSums[0];
				if (Math.abs(tilt[2]) < Math.abs(targetAngle)) {
					targetAngle = tilt[2];
				}
			} else {
				// After long stability the integrated angle is halved on each event above 2
				// degrees (6 becomes 3), pulling drift back toward baseAngle.
				if (stableTime > 300 && Math.abs(angleSums[0]) > 2.0F) {
					angleSums[0] /= 2.0F;
				}
				targetAngle = currentAngle = baseAngle + angleSums[0];
				if (Math.abs(tilt[2]) < Math.abs(targetAngle)) {
					targetAngle = tilt[2];
				}
			}
		} else {
			resetAngle();
		}
		// A slope is flagged only when both the target and the raw tilt pass 2 degrees with the
		// same sign.
		if (targetAngle > 2.0D && tilt[2] > 2.0F) {
			states[0] = 1;
		} else if (targetAngle < -2.0D && tilt[2] < -2.0F) {
			states[0] = -1;
		} else {
			states[0] = 0;
		}
		// While moving with a turn flagged, a tilt under 5 degrees clears the slope flag.
		if (DataState.speed != 0 && states[1] != 0 && tilt[2] < 5.0F
				&& tilt[2] > -5.0F) {
			states[0] = 0;
		}
		// Published only on change; the stored copy stays separate from the array that later
		// events mutate.
		if (!Arrays.equals(lastStates, states)) {
			lastStates = Arrays.copyOf(states, states.length);
			SensorController.getInstance().requestValues(5, lastStates);
		}
		float[] orient = Arrays.copyOf(tilt, tilt.length);
		if (!Arrays.equals(lastTilt, orient)) {
			lastTilt = Arrays.copyOf(orient, orient.length);
			// Tilt and gyro results go out under ids 9 and 6, each only when it differs from the
			// last value sent.
			SensorController.getInstance().dispatchUpdate(9, null, lastTilt, null);
		}
		if (!Arrays.equals(accelResults, lastAccelResults)) {
			lastAccelResults = Arrays.copyOf(accelResults, accelResults.length);
			SensorController.getInstance().dispatchUpdate(6, null, lastAccelResults, null);
		}
		// On every gravity event a diagnostic line is logged, its text chosen by states[0],
		// states[1] and states[2]; every branch passes the same arguments.
		if (states[0] == -1) {
			if (states[1] == -1) {
				if (states[2] == -1) {
					LogFacade.getLogger().log(LogType.SENSOR,
							String.format(
									"上上坡: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d  左转  ,加速！转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d",
									tilt[2], targetAngle, states[0], states[1],
									states[2], states[3],
									accelResults[accelResults.length - 1],
									DataState.speed, speedDelta, angleSums[0],
									baseAngle, accelCorrected[2], stillTime));
				} else if (states[2] == 1) {
					LogFacade.getLogger().log(LogType.SENSOR,
							String.format(
									"上上坡: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d  左转  ,减速！转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d",
									tilt[2], targetAngle, states[0], states[1],
									states[2], states[3],
									accelResults[accelResults.length - 1],
									DataState.speed, speedDelta, angleSums[0],
									baseAngle, accelCorrected[2], stillTime));
				} else {
					LogFacade.getLogger().log(LogType.SENSOR,
							String.format(
									"上上坡: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d  左转  ,----转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d",
									tilt[2], targetAngle, states[0], states[1],
									states[2], states[3],
									accelResults[accelResults.length - 1],
									DataState.speed, speedDelta, angleSums[0],
									baseAngle, accelCorrected[2], stillTime));
				}
			} else if (states[1] == 1) {
				if (states[2] == -1) {
					LogFacade.getLogger().log(LogType.SENSOR,
							String.format(
									"上上坡: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d  右转  ,加速！转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d",
									tilt[2], targetAngle, states[0], states[1],
									states[2], states[3],
									accelResults[accelResults.length - 1],
									DataState.speed, speedDelta, angleSums[0],
									baseAngle, accelCorrected[2], stillTime));
				} else if (states[2] == 1) {
					LogFacade.getLogger().log(LogType.SENSOR,
							String.format(
									"上上坡: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d  右转  ,减速！转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d",
									tilt[2], targetAngle, states[0], states[1],
									states[2], states[3],
									accelResults[accelResults.length - 1],
									DataState.speed, speedDelta, angleSums[0],
									baseAngle, accelCorrected[2], stillTime));
				} else {
					LogFacade.getLogger().log(LogType.SENSOR,
							String.format(
									"上上坡: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d  右转  ,----转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d",
									tilt[2], targetAngle, states[0], states[1],
									states[2], states[3],
									accelResults[accelResults.length - 1],
									DataState.speed, speedDelta, angleSums[0],
									baseAngle, accelCorrected[2], stillTime));
				}
			} else if (states[2] == -1) {
				LogFacade.getLogger().log(LogType.SENSOR,
						String.format(
								"上上坡: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d -----,加速！转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d",
								tilt[2], targetAngle, states[0], states[1],
								states[2], states[3],
								accelResults[accelResults.length - 1],
								DataState.speed, speedDelta, angleSums[0],
								baseAngle, accelCorrected[2], stillTime));
			} else if (states[2] == 1) {
				LogFacade.getLogger().log(LogType.SENSOR,
						String.format(
								"上上坡: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d -----,减速！转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d",
								tilt[2], targetAngle, states[0], states[1],
								states[2], states[3],
								accelResults[accelResults.length - 1],
								DataState.speed, speedDelta, angleSums[0],
								baseAngle, accelCorrected[2], stillTime));
			} else {
				LogFacade.getLogger().log(LogType.SENSOR,
						String.format(
								"上上坡: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d------,----转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d",
								tilt[2], targetAngle, states[0], states[1],
								states[2], states[3],
								accelResults[accelResults.length - 1],
								DataState.speed, speedDelta, angleSums[0],
								baseAngle, accelCorrected[2], stillTime));
			}
		} else if (states[0] == 1) {
			if (states[1] == -1) {
				if (states[2] == -1) {
					LogFacade.getLogger().log(LogType.SENSOR,
							String.format(
									"下下坡: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d  左转  ,加速！转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d",
									tilt[2], targetAngle, states[0], states[1],
									states[2], states[3],
									accelResults[accelResults.length - 1],
									DataState.speed, speedDelta, angleSums[0],
									baseAngle, accelCorrected[2], stillTime));
				} else if (states[2] == 1) {
					LogFacade.getLogger().log(LogType.SENSOR,
							String.format(
									"下下坡: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d  左转  ,减速！转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d",
									tilt[2], targetAngle, states[0], states[1],
									states[2], states[3],
									accelResults[accelResults.length - 1],
									DataState.speed, speedDelta, angleSums[0],
									baseAngle, accelCorrected[2], stillTime));
				} else {
					LogFacade.getLogger().log(LogType.SENSOR,
							String.format(
									"下下坡: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d  左转  ,-----转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d",
									tilt[2], targetAngle, states[0], states[1],
									states[2], states[3],
									accelResults[accelResults.length - 1],
									DataState.speed, speedDelta, angleSums[0],
									baseAngle, accelCorrected[2], stillTime));
				}
			} else if (states[1] == 1) {
				if (states[2] == -1) {
					LogFacade.getLogger().log(LogType.SENSOR,
							String.format(
									"下下坡: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d  右转  ,加速！转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d",
									tilt[2], targetAngle, states[0], states[1],
									states[2], states[3],
									accelResults[accelResults.length - 1],
									DataState.speed, speedDelta, angleSums[0],
									baseAngle, accelCorrected[2], stillTime));
				} else if (states[2] == 1) {
					LogFacade.getLogger().log(LogType.SENSOR,
							String.format(
									"下下坡: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d  右转  ,减速！转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d",
									tilt[2], targetAngle, states[0], states[1],
									states[2], states[3],
									accelResults[accelResults.length - 1],
									DataState.speed, speedDelta, angleSums[0],
									baseAngle, accelCorrected[2], stillTime));
				} else {
					LogFacade.getLogger().log(LogType.SENSOR,
							String.format(
									"下下坡: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d  右转  ,-----转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d",
									tilt[2], targetAngle, states[0], states[1],
									states[2], states[3],
									accelResults[accelResults.length - 1],
									DataState.speed, speedDelta, angleSums[0],
									baseAngle, accelCorrected[2], stillTime));
				}
			} else if (states[2] == -1) {
				LogFacade.getLogger().log(LogType.SENSOR,
						String.format(
								"下下坡: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d -----,加速！转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d",
								tilt[2], targetAngle, states[0], states[1],
								states[2], states[3],
								accelResults[accelResults.length - 1],
								DataState.speed, speedDelta, angleSums[0],
								baseAngle, accelCorrected[2], stillTime));
			} else if (states[2] == 1) {
				LogFacade.getLogger().log(LogType.SENSOR,
						String.format(
								"下下坡: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d -----,减速！转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d",
								tilt[2], targetAngle, states[0], states[1],
								states[2], states[3],
								accelResults[accelResults.length - 1],
								DataState.speed, speedDelta, angleSums[0],
								baseAngle, accelCorrected[2], stillTime));
			} else {
				LogFacade.getLogger().log(LogType.SENSOR,
						String.format(
								"下下坡: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d------,-----转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d",
								tilt[2], targetAngle, states[0], states[1],
								states[2], states[3],
								accelResults[accelResults.length - 1],
								DataState.speed, speedDelta, angleSums[0],
								baseAngle, accelCorrected[2], stillTime));
			}
		} else if (states[1] == -1) {
			if (states[2] == -1) {
				LogFacade.getLogger().log(LogType.SENSOR,
						String.format(
								"平平路: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d  左转  ,加速！转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d",
								tilt[2], targetAngle, states[0], states[1],
								states[2], states[3],
								accelResults[accelResults.length - 1],
								DataState.speed, speedDelta, angleSums[0],
								baseAngle, accelCorrected[2], stillTime));
			} else if (states[2] == 1) {
				LogFacade.getLogger().log(LogType.SENSOR,
						String.format(
								"平平路: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d  左转  ,减速！转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d",
								tilt[2], targetAngle, states[0], states[1],
								states[2], states[3],
								accelResults[accelResults.length - 1],
								DataState.speed, speedDelta, angleSums[0],
								baseAngle, accelCorrected[2], stillTime));
			} else {
				LogFacade.getLogger().log(LogType.SENSOR,
						String.format(
								"平平路: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d  左转  ,-----转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d",
								tilt[2], targetAngle, states[0], states[1],
								states[2], states[3],
								accelResults[accelResults.length - 1],
								DataState.speed, speedDelta, angleSums[0],
								baseAngle, accelCorrected[2], stillTime));
			}
		} else if (states[1] == 1) {
			if (states[2] == -1) {
				LogFacade.getLogger().log(LogType.SENSOR,
						String.format(
								"平平路: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d  右转  ,加速！转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d",
								tilt[2], targetAngle, states[0], states[1],
								states[2], states[3],
								accelResults[accelResults.length - 1],
								DataState.speed, speedDelta, angleSums[0],
								baseAngle, accelCorrected[2], stillTime));
			} else if (states[2] == 1) {
				LogFacade.getLogger().log(LogType.SENSOR,
						String.format(
								"平平路: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d  右转  ,减速！转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d",
								tilt[2], targetAngle, states[0], states[1],
								states[2], states[3],
								accelResults[accelResults.length - 1],
								DataState.speed, speedDelta, angleSums[0],
								baseAngle, accelCorrected[2], stillTime));
			} else {
				LogFacade.getLogger().log(LogType.SENSOR,
						String.format(
								"平平路: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d  右转  ,-----转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d",
								tilt[2], targetAngle, states[0], states[1],
								states[2], states[3],
								accelResults[accelResults.length - 1],
								DataState.speed, speedDelta, angleSums[0],
								baseAngle, accelCorrected[2], stillTime));
			}
		} else if (states[2] == -1) {
			LogFacade.getLogger().log(LogType.SENSOR,
					String.format(
							"平平路: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d -----,加速！转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d",
							tilt[2], targetAngle, states[0], states[1],
							states[2], states[3],
							accelResults[accelResults.length - 1],
							DataState.speed, speedDelta, angleSums[0],
							baseAngle, accelCorrected[2], stillTime));
		} else if (states[2] == 1) {
			LogFacade.getLogger().log(LogType.SENSOR,
					String.format(
							"平平路: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d -----,减速！转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d",
							tilt[2], targetAngle, states[0], states[1],
							states[2], states[3],
							accelResults[accelResults.length - 1],
							DataState.speed, speedDelta, angleSums[0],
							baseAngle, accelCorrected[2], stillTime));
		} else {
			LogFacade.getLogger().log(LogType.SENSOR,
					String.format(
							"平平路: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d------,-----转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d",
							tilt[2], targetAngle, states[0], states[1],
							states[2], states[3],
							accelResults[accelResults.length - 1],
							DataState.speed, speedDelta, angleSums[0],
							baseAngle, accelCorrected[2], stillTime));
		}
	}

	public void finishCollect() {
		// Called after each 16-sample gyro average; the first 26 calls fill slots 25 down to 0,
		// and the 27th stores the zero.
		if (collecting) {
			collectIndex--;
			if (collectIndex >= 0) {
				collectBuffer[0][collectIndex] = gyroSample[0];
				collectBuffer[1][collectIndex] = gyroSample[1];
				collectBuffer[2][collectIndex] = gyroSample[2];
			} else {
				collecting = false;
				for (int i = 0; i < gyroSample.length; i++) {
					// gyroZero is in the same units as gyroSample, a 16-sample sum times the
					// direction; angleSums are cleared so no integral built before the zero was
					// known remains.
					gyroZero[i] = average(collectBuffer[i]);
					angleSums[i] = 0.0F;
				}
				prefs.putFloats(1, gyroZero);
				prefs.save(1);
			}
		}
	}

	public final void onGyroEvent(SensorEvent sensorEvent) {
		int i;
		for (i = 0; i < gyroAccum.length; i++) {
			gyroAccum[i] = gyroAccum[i] + sensorEvent.values[i];
			// Per-sample increment: gyroZero is a 16-sample sum, so dividing it by 16 gives the
			// per-sample zero.
			float f1 = (float) Math.toDegrees(sensorEvent.values[i]
					- gyroZero[i] / 16.0F)
					/ 16.0F / 13.0F;
			angleSums[i] = angleSums[i] + f1;
			gyroIntegral[i] = gyroIntegral[i] + f1;
		}
		sampleCounter++;
		// Only every 16th sample updates the averaged gyro values
		if (sampleCounter < 16) {
			return;
		}
		sampleCounter = 0;
		for (i = 0; i < gyroSample.length; i++) {
			// The 16-sample sum becomes the new sample, and the accumulator restarts for the next
			// 16.
			gyroSample[i] = gyroAccum[i] * sensorDirection;
			gyroAccum[i] = 0.0F;
			accelResults[i] = (gyroSample[i] - gyroZero[i]) * 3.5F;
		}
		accelResults[5] = accelResults[1];
		// ±5 is a dead band: accelResults[1] = 6 sets 1, -6 sets -1, and 3 leaves 0.
		if (accelResults[1] > 5.0F) {
			states[1] = 1;
		} else if (accelResults[1] < -5.0F) {
			states[1] = -1;
		} else {
			states[1] = 0;
		}
		finishCollect();
		// accelSamples keeps the last 8 scaled samples per axis in a ring that updateAngles checks
		// with allWithin.
		samplePos++;
		if (samplePos >= 8) {
			samplePos = 0;
		}
		for (i = 0; i < gyroSample.length; i++) {
			accelSamples[i][samplePos] = (gyroSample[i] - gyroZero[i]) * 3.5F;
		}
	}

	/**
	 * Runs once per gravity event while calibrating. The first 26 calls fill slots 25 down to 0;
	 * the 27th averages them and persists the offsets under key 2, the acceleration biases under key 5
	 * and the gravity averages under key 4.
	 * initBuffers must have allocated calibBuffer and calibAccel before calibrating is set.
	 */
	public void calibrateStep() {
		if (calibrating) {
			calibIndex--;
			if (calibIndex >= 0) {
				calibBuffer[0][calibIndex] = angles[0];
				calibBuffer[1][calibIndex] = angles[1];
				calibBuffer[2][calibIndex] = angles[2];
				calibAccel[0][calibIndex] = rawAngles[0];
				calibAccel[1][calibIndex] = rawAngles[1];
				calibAccel[2][calibIndex] = rawAngles[2];
				biasBuffer[0][calibIndex] = accel[0];
				biasBuffer[1][calibIndex] = accel[1];
				biasBuffer[2][calibIndex] = accel[2];
			} else {
				calibrating = false;
				float[][] trimmed = new float[axisCount][13];
				int[] highCounts = { 0, 0, 0 };
				for (int i = 0; i < calibBuffer.length; i++) {
					// Sorting lets the halves of 13 below and above the middle be split by index.
					Arrays.sort(calibBuffer[i]);
				}
				for (int i = 0; i < calibBuffer[0].length; i++) {
					if (calibBuffer[0][i] > 180.0F) {
						highCounts[0]++;
					}
					if (calibBuffer[1][i] > 180.0F) {
						highCounts[1]++;
					}
					if (calibBuffer[2][i] > 180.0F) {
						highCounts[2]++;
					}
				}
				// Keep the half of the sorted samples on the side of the 180 degree wrap that holds most of them
				for (int axis = 0; axis < axisCount; axis++) {
					if (highCounts[axis] > 13) {
						System.arraycopy(calibBuffer[axis], 13,
								trimmed[axis], 0, 13);
					} else {
						System.arraycopy(calibBuffer[axis], 0, trimmed[axis],
								0, 13);
					}
				}
				for (int axis = 0; axis < angleOffsets.length; axis++) {
					// A range over 10 degrees, as when readings straddle 0 and 360 (e.g. 359 and
					// 1), averages only the kept half; otherwise all 26.
					if (calibBuffer[axis][(calibBuffer[axis].length - 1)]
							- calibBuffer[axis][0] > 10.0F) {
						angleOffsets[axis] = average(trimmed[axis]);
					} else {
						angleOffsets[axis] = average(calibBuffer[axis]);
					}
					// Averages of the gravity-removed acceleration and of raw gravity, later used
					// by onAccelEvent and by the axis swap in updateAngles.
					biasTotal[axis] = average(calibAccel[axis]);
					gyroBias[axis] = average(biasBuffer[axis]);
				}
				prefs.putFloats(2, angleOffsets);
				prefs.save(2);
				prefs.putFloats(5, biasTotal);
				prefs.save(5);
				prefs.putFloats(4, gyroBias);
				prefs.save(4);
			}
		}
	}

	public void observeSensors(int... sensorTypes) {
		// Registers nothing unless acc and screen are both 1 and at least one type is given.
		if (DataState.accOn == 1 && DataState.screenOn == 1
				&& sensorTypes != null && sensorTypes.length != 0) {
			Log.e("Gyro", "-------- observeSensor---------: ");
			int i = 0;
			for (int l = sensorTypes.length; i < l; i++) {
				int type = sensorTypes[i];
				Sensor sensor = sensorManager.getDefaultSensor(type);
				Log.e("Gyro", "-------- observeSensor---------: sensor: "
						+ type + " target : " + sensor);
				// Rate 2 is SensorManager.SENSOR_DELAY_UI.
				sensorManager.registerListener(this, sensor, 2);
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	public void initBuffers() {
		// Both flags are set with their buffers allocated and the indices back at 26, so the next
		// 26 samples of each kind are gathered anew.
		collecting = true;
		collectBuffer = new float[axisCount][historySize];
		collectIndex = historySize;
		calibBuffer = new float[axisCount][historySize];
		calibIndex = historySize;
		calibrating = true;
		calibAccel = new float[axisCount][historySize];
	}

}
