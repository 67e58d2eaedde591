/*
 * Turns Android gravity, accelerometer and gyroscope readings into four road-state flags in
 * okData: slope sign, turn direction, a GPS speed-change flag and a vibration level. It also
 * produces calibrated tilt angles and scaled gyro turn values, and pushes each array to
 * ModuleSensor on update codes 5, 9 and 6 only when it changes. Listeners are registered 2000 ms
 * after init, or after ACC and screen both turn on, and are removed when either turns off or on
 * deInit. A self-reposting 40 ms handler tick runs timers and, every 12 ticks, shifts ten-slot
 * histories of pitch and gyro sums; handleGravity uses these to choose between the gravity pitch
 * and a gyro-fused pitch. Calibration averages 26 samples into offsets saved under preference keys
 * 1, 2, 4 and 5, which loadLocal reads back; all of this state is shared without locking.
 */
package module.sensor;

import android.content.Context;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import app.App;
import app.ObjApp;

import chip.Chip;

import com.valdetra.ipc.IModuleCallback;

import java.util.Arrays;

import module.main.DataMain;
import module.main.EventMain;

import util.EventUtil;
import util.SharedPreferencesUtils;
import util.Utils;
import util.log.LogType;

public class SensorObserver extends Sensor implements SensorEventListener {
	final boolean DEBUG = false;
	final String TAG = "SGyro";
	SensorManager manager = null;
	/**
	 * Latest gravity vector from TYPE_GRAVITY; handleAccelerometer subtracts it from raw
	 * acceleration, so an accelerometer event before the first gravity event subtracts zeros.
	 */
	private float[] mg = new float[3];
	/**
	 * Per-axis tilt angles in 0 to 360 degrees, derived from mg before calibration offsets are
	 * removed.
	 */
	private float[] cangle = new float[3];
	/**
	 * Zero-angle offsets per axis from tilt calibration (key 2), subtracted from cangle to give
	 * coors.
	 */
	private float[] corr_dataBak = new float[3];
	/**
	 * Average gravity vector captured during tilt calibration (key 4); when its y magnitude is
	 * below its z magnitude, coors[1] and coors[2] are swapped.
	 */
	private float[] corr_mgBak = new float[3];
	/**
	 * Calibrated angles in -180 to 180; coors[2] is the pitch that feeds the slope flag and the
	 * histories.
	 */
	float[] coors = { 0, 0, 0};
	float[] poDu2Ui = new float[3];
	/**
	 * Baseline pitch set on each fusion reset; fused pitch is this baseline plus the gyro sum
	 * angleDegreesSum[0].
	 */
	float coorsOkValue = 0;
	float coorsOkValueBak = 0;
	float angleFusion = 0;
	/**
	 * Flags: [0] slope from pitch, [1] turn from gyro, [2] speed change from GPS, [3] vibration
	 * level 0 to 4.
	 */
	int[] okData = new int[4];
	/**
	 * Last okData sent to ModuleSensor, kept so code 5 is sent only on change.
	 */
	int[] okData2Ui = new int[4];
	final int accBakCnt = 3;
	int vibrationValidCnt = 0;
	/**
	 * Three-sample sliding window of raw acceleration per axis, newest at index 2, with step
	 * differences in accelerometerOffset.
	 */
	private float[][] accelerometer = new float[3][accBakCnt];
	private float[][] accelerometerOffset = new float[3][accBakCnt];
	private float[] accelerometerSum = new float[3];
	/**
	 * Ascending thresholds for summed absolute y or z acceleration steps; exceeding index k gives
	 * vibration level k+1.
	 */
	private static float[] vibrationLevel = {0.8f, 2.2f, 6f, 13f};
	private static float[] angleDegrees_bak = {1.1f, -4.945f, 1.735f};
	float[] angleDegrees = new float[3];
	float[] angleDegreesSum = new float[3];
	float[] angle = new float[3];
	float[] angles = new float[3];
	/**
	 * Gyro offsets per axis from calibration (key 3 is orientation; this is key 1), expressed as a
	 * 16-sample block sum.
	 */
	float[] angle_bak = new float[] { 0, 0, 0 };
	/**
	 * Only indexes 0 to 2 (scaled gyro per axis) and 5 (copy of index 1) are written here; the
	 * whole array is sent on code 6.
	 */
	float[] angle2Arr = new float[6];
	float[] angle2ui = new float[6];
	int angleSampleCnt = 0;
	/**
	 * Samples per calibration; both calibrations fill 26 slots per axis.
	 */
	final int ABJUST_CNT = 26;
	boolean abjusting = false;
	float[][] corrTmp = null;
	int abjusCnt = ABJUST_CNT;
	boolean abjustingTilt = false;
	float[][] corrPdTmp = null;
	float[][] corrAccAbsTmp = null;
	int abjusTiltCnt = ABJUST_CNT;
	final int ACC_DN_VALUE = -5;
	final int ACC_UP_VALUE = 5;
	final int ACC_LAST_THRESHOLD_DN_VALUE = -2;
	final int ACC_LAST_THRESHOLD_UP_VALUE = 2;
	/**
	 * Ticks per history window; at 40 ms per tick a window spans about 480 ms plus handler delay.
	 */
	final int TIMER1S_CNT = 12;
	int saveAngleCnt = TIMER1S_CNT;
	float saveAngleSum = 0;
	/**
	 * Average coors[2] over each completed window, oldest at 0 and newest at 9.
	 */
	float[] angleGraLast10SAvg = new float[10];
	int[] accValueLast10S = new int[10];
	float[] accAbsTemp = new float[3];
	private float[] corr_accAbsBak = new float[3];
	final int ACC_SAMPLING_CNT = 8;
	float[] accAbs = new float[3];
	float[][] accAbstmp = new float[3][ACC_SAMPLING_CNT];
	/**
	 * Ring of the last 8 gravity-free, calibration-corrected acceleration samples per axis;
	 * handleGravity tests the z row.
	 */
	float[][] accAbsBak = new float[3][ACC_SAMPLING_CNT];
	/**
	 * Gravity samples gathered during tilt calibration, averaged into corr_mgBak.
	 */
	float[][] mgBak = new float[3][26];
	float[] accAbsLast20SAvg = new float[20];
	float[] poduLast20S = new float[20];
	int accAbsCnt = ACC_SAMPLING_CNT;
	final int SAVE_NUM = 10;
	/**
	 * coors[2] sampled at the end of each window, used for window-to-window differences in
	 * angleGraLast10SAdd2.
	 */
	float[] angleGraLast10STmp = new float[SAVE_NUM];
	float[] angleGyroLast10S = new float[SAVE_NUM];
	/**
	 * Gyro degree sums accumulated during the current window and cleared when it closes.
	 */
	float[] angGyroSumCurrSec = new float[3];
	float[] angleGraLast10SAdd2 = new float[SAVE_NUM];
	final int GYRO_SAMPLING_CNT = 8;
	/**
	 * Ring of the last 8 scaled gyro block values per axis; handleGravity checks them against
	 * per-axis limits.
	 */
	float[][] gyroTmp = new float[3][GYRO_SAMPLING_CNT];
	int gyroTmpCnt = GYRO_SAMPLING_CNT;
	/**
	 * Ticks since the last fusion reset, capped at 20000 so it cannot overflow.
	 */
	protected int gyroFusionTimeCnt = 0;
	/**
	 * Set to 200 ticks when GPS speed falls to zero and counted down each tick.
	 */
	protected int gpsSpeedTimeCnt = 0;		
	/**
	 * Tick threshold; gpsStopTimeCnt at or above this blocks gyro fusion.
	 */
	final int CAR_STAR_STOP_DEBOUNCE = 100;		
	/**
	 * Consecutive ticks at zero speed and at nonzero speed; each is capped at 5000 and zeroed when
	 * the other counts.
	 */
	protected int gpsStopTimeCnt = 0;
	protected int gpsStarTimeCnt = 0;
	
	/**
	 * Gyro sign multiplier, 1 or -1, persisted under key 3.
	 */
	int notInverted = 1;
	
	public SensorObserver(int index) {
		// The sensor manager is fetched once from the application context and reused for every
		// register and unregister.
		super(index);
		manager = (SensorManager) App.getInstance().getSystemService(Context.SENSOR_SERVICE);
	}
	
	@Override
	public void handleException(String msg) {
		// A reset event while both ACC and screen are on drops the listener and schedules a fresh
		// registration 200 ms later; removing any pending register first keeps a single
		// registration queued.
		if(msg.contains(Chip.UEventName.EV6202RESET.value)) {
			if(DataMain.sAccOn == 1&&DataMain.sScreenOn == 1){
				manager.unregisterListener(this);
				handlerTst.removeCallbacks(register);
				handlerTst.postDelayed(register, 200);
			}
		}
	}
	
	@Override
	public void loadLocal(SharedPreferencesUtils sharedUtils) {
		super.loadLocal(sharedUtils);
		// Orientation falls back to its current value (1) when key 3 is absent.
		notInverted = sharedUtils.getInt(3, notInverted);
		// Publishes the restored orientation on code 10 so receivers match the stored setting.
		ModuleSensor.getInstance().update(10, // 设备逆付
				new int[] { notInverted });
		
		// Calibration arrays use the same keys the calibration routines write, with zero defaults
		// when nothing is stored.
		angle_bak = getFloatArray(1, new float[] { 0, 0, 0 });
		corr_dataBak = getFloatArray(2, new float[] { 0, 0, 0 });
		corr_accAbsBak = getFloatArray(5, new float[] {0, 0, 0 });
		corr_mgBak = getFloatArray(4, new float[] { 0, 0, 0 });
		
	}
	
	@Override
	public void deInit() {
		// Stops the tick and any pending registration before unregistering, so nothing
		// re-registers after teardown.
		handlerTst.removeCallbacks(tmrCntServer);
		handlerTst.removeCallbacks(register);
		manager.unregisterListener(this);
		EventUtil.NE_GPS_SPEED.removeNotify(mNotifyGpsSpeed);
		EventMain.NE_ACC_ON.removeNotify(initSensor);
		EventMain.NE_SCREEN_ON.removeNotify(initSensor);
	}
	
	@Override
	public void onInitReady() {
		// The same initSensor runnable listens to both screen and ACC events, since it checks both
		// flags together.
		EventMain.NE_SCREEN_ON.addNotify(initSensor, 0);
		EventMain.NE_ACC_ON.addNotify(initSensor, 1);
		// The tick starts after 250 ms and sensors register after 2000 ms; register cancels itself
		// if already queued.
		handlerTst.postDelayed(tmrCntServer, 250);
		handlerTst.postDelayed(register, 2000);
		EventUtil.NE_GPS_SPEED.addNotify(mNotifyGpsSpeed, 0);
		
	}
	
	@Override
	public void cali(boolean back) {
		super.cali(back);
		startCalibration();
	}
	
	@Override
	public boolean handleCmd(int updateCode, int[] ints, float[] floats, String[] strings) {
		// Returns true only for codes 0 and 10; any other code is left for other handlers by
		// returning false.
		boolean ret = true;
		switch (updateCode) {
			case 0:
				cali(true);
			break;
			case 10:
				// 设备逆付
				if (Utils.checkIndex(ints, 0)) {
					if (ints[0] != notInverted) {
						// Any value other than 1 is stored as -1; for example ints[0] = 0 with
						// notInverted = 1 gives -1, then the value is published and persisted
						// under key 3.
						notInverted = ints[0] == 1 ? 1 : -1;
						ModuleSensor.getInstance().update(updateCode,
								new int[] { notInverted });
						
						sharedUtils.putInt(3, notInverted);
						sharedUtils.flush(3);
					}
				}
				break;
			
			default:
				ret = false;
				break;
		}
		return ret;
	}
	
	@Override
	public boolean flush(int updateCode, IModuleCallback callback) {
		// Answers code 10 with the current orientation through the remote callback; a
		// RemoteException is printed and the method still returns true.
		boolean ret = true;
		switch (updateCode) {
			case 10:
				// 设备逆付
				try {
					callback.update(updateCode, new int[] { notInverted }, null,
							null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
			default:
				ret = false;
				break;
		}
		return ret;
	}
	/**
	 * Acts only on changes of the combined ACC-and-screen state, tracked in inited, so repeated
	 * notifications with the same state do nothing.
	 */
	final Runnable initSensor = new Runnable() {
		boolean inited=false;
		
		@Override
		public void run() {
			boolean con=DataMain.sAccOn==1&&DataMain.sScreenOn==1;
			Log.e("Gyro", "-------- initSensor DataMain.sAccOn : "+DataMain.sAccOn+" DataMain.sScreenOn : "+DataMain.sScreenOn );
			// inited starts false, so an initial all-off state takes no action and the first
			// both-on state schedules registration.
			if(con==inited){
				return;
			}else{
				inited=con;
			}
			if(con){
				handlerTst.postDelayed(register, 2000);
			}else{
				try {
					handlerTst.removeCallbacks(register);
					manager.unregisterListener(SensorObserver.this);
				}catch(Exception e){}
			}
		}
	};
	
	
	/**
	 * Registers gyroscope, accelerometer and gravity; removing its own pending posts first means
	 * only one run happens.
	 */
	private final Runnable register = new Runnable() {
		
		@Override
		public void run() {
			handlerTst.removeCallbacks(this);
			observeSensor(android.hardware.Sensor.TYPE_GYROSCOPE,android.hardware.Sensor.TYPE_ACCELEROMETER,android.hardware.Sensor.TYPE_GRAVITY);
		}
	};
	
	/**
	 * Ticks (about 2.2 s at 40 ms) that a detected speed change stays visible in okData[2].
	 */
	final int ACC_DISP_TIME_MAX = 55;
	protected int accDispTime;
	protected int acc;
	protected int sGpsSpeedPre;
	protected int accTimeCnt;
	/**
	 * Computes the speed change between successive GPS notifications and starts the display timer
	 * when it passes a band threshold.
	 */
	private Runnable mNotifyGpsSpeed = new Runnable() {
		@Override
		public void run() {
			acc = DataMain.sGpsSpeed - sGpsSpeedPre;
			// Acceleration needs speed of at least 10 and a rise of 5, 6, 7, 8 or 5 for bands
			// below 20, 40, 70, 100 and above; for example 23 to 30 gives acc 7, which meets the 6
			// for the 20 to 40 band.
			if(acc>0) {
				if(DataMain.sGpsSpeed>=10) {
					if(DataMain.sGpsSpeed<20) {
						if(acc>=5) {
							accDispTime = ACC_DISP_TIME_MAX;
						}
					} else if(DataMain.sGpsSpeed<40) {
						if(acc>=6) {
							accDispTime = ACC_DISP_TIME_MAX;
						}
					} else if(DataMain.sGpsSpeed<70) {
						if(acc>=7) {
							accDispTime = ACC_DISP_TIME_MAX;
						}
					} else if(DataMain.sGpsSpeed<100) {
						if(acc>=8) {
							accDispTime = ACC_DISP_TIME_MAX;
						}
					} else {
						if(acc>=5) {
							accDispTime = ACC_DISP_TIME_MAX;
						}
					}
				}
			} else if(acc<0) {
				// Deceleration is checked from speed 6 with falls of 5, 6, 7, 8 and 8 for the same
				// bands.
				if(DataMain.sGpsSpeed>=6) {
					if(DataMain.sGpsSpeed<20) {
						if(acc<=-5) {
							accDispTime = ACC_DISP_TIME_MAX;
						}
					} else if(DataMain.sGpsSpeed<40) {
						if(acc<=-6) {
							accDispTime = ACC_DISP_TIME_MAX;
						}
					} else if(DataMain.sGpsSpeed<70) {
						if(acc<=-7) {
							accDispTime = ACC_DISP_TIME_MAX;
						}
					} else if(DataMain.sGpsSpeed<100) {
						if(acc<=-8) {
							accDispTime = ACC_DISP_TIME_MAX;
						}
					} else {
						if(acc<=-8) {
							accDispTime = ACC_DISP_TIME_MAX;
						}
					}
				}
			} else {
				// An unchanged speed clears the display timer at once.
				accDispTime = 0;
			}
			
			// A transition from moving to zero speed starts the 200-tick countdown.
			if(DataMain.sGpsSpeed == 0&&sGpsSpeedPre!=0) {
				// 车辆刚停下时开始计时
				gpsSpeedTimeCnt=CAR_STAR_STOP_DEBOUNCE*2;
			}
			sGpsSpeedPre = DataMain.sGpsSpeed;
		}
	};
	Handler handlerTst = new Handler();
	/**
	 * Runs every 40 ms: decrements countdowns, sets okData[2] from the speed change, advances the
	 * stop and start counters, and closes a history window every 12 ticks.
	 */
	Runnable tmrCntServer = new Runnable() {
		@Override
		public void run() {
			if(gpsSpeedTimeCnt>0)
				gpsSpeedTimeCnt--;
			
			if(accDispTime>0) {
				accDispTime--;
			}
			// Rising speed gives -1 and falling speed gives 1 while accDispTime remains; otherwise
			// 0.
			if(accDispTime>0&&acc>=1) {
				okData[2] = -1;
			} else if(accDispTime>0&&acc<=-1) {
				okData[2] = 1;
			} else {
				okData[2] = 0;
			}
			
			// Reposts before the window logic, so the early return on non-closing ticks does not
			// stop the timer.
			handlerTst.postDelayed(tmrCntServer, 40);
			
			if(gyroFusionTimeCnt<20000)
				gyroFusionTimeCnt++;
			
			accTimeCnt++;
			
			if(DataMain.sGpsSpeed == 0) {
				if(gpsStopTimeCnt<5000)
				gpsStopTimeCnt++;
				gpsStarTimeCnt=0;
			} else {
				gpsStopTimeCnt=0;
				if(gpsStarTimeCnt<5000)
				gpsStarTimeCnt++;
			}
			
			// Accumulates pitch each tick; the sum over 12 ticks becomes the window average.
			saveAngleSum += coors[2]; // 存储角度
			saveAngleCnt--;
			if(saveAngleCnt<=0) {
				// Shifts every history left by one slot so index 9 is free for the window just
				// closed.
				for (int i = 0;i<SAVE_NUM-1;i++) {
					angleGraLast10SAdd2[i] = angleGraLast10STmp[i+1]-angleGraLast10STmp[i];
					angleGraLast10STmp[i] = angleGraLast10STmp[i+1]; // 左移
					angleGraLast10SAvg[i] = angleGraLast10SAvg[i+1];
					accValueLast10S[i] = accValueLast10S[i+1];
				}
				angleGraLast10SAvg[SAVE_NUM-1] = saveAngleSum/TIMER1S_CNT;
				angleGraLast10STmp[SAVE_NUM-1] = coors[2]; // 新角度
				// Difference between this window's end pitch and the previous one's, such as 3.0
				// minus 1.5 giving 1.5.
				angleGraLast10SAdd2[SAVE_NUM-1] = angleGraLast10STmp[SAVE_NUM-1]-angleGraLast10STmp[SAVE_NUM-2];
				accValueLast10S[SAVE_NUM-1] = acc;
				saveAngleSum = 0;
				saveAngleCnt = TIMER1S_CNT;
				
				for(int i = 0;i<SAVE_NUM-1;i++) {
					angleGyroLast10S[i] = angleGyroLast10S[i+1]; // 陀螺
				}
				// Only the x-axis gyro sum is kept in history, but all three per-window sums are
				// cleared.
				angleGyroLast10S[SAVE_NUM-1] = angGyroSumCurrSec[0];
				for(int i = 0;i<angGyroSumCurrSec.length;i++) {
					angGyroSumCurrSec[i] = 0;
				}
				
			} else {
				return;
			}
			
		} // tmrCntServer()
	};
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		int sensorType = event.sensor.getType();
		// Any delivered event shows registration worked, so a queued re-registration is cancelled.
		handlerTst.removeCallbacks(register);
		switch (sensorType) {
			case android.hardware.Sensor.TYPE_ACCELEROMETER:
				handleAccelerometer(event);
				break;
			
			case android.hardware.Sensor.TYPE_GYROSCOPE:
				handleGyroscope(event);
				break;
			
			case android.hardware.Sensor.TYPE_GRAVITY:
				handleGravity(event);
				// Tilt calibration runs after handleGravity so it samples the cangle and mg just
				// computed from this event.
				handleTiltCalibration();
				break;
			
			default:
				break;
		}
	}
	
	@Override
	public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
		
	}
	
	void observeSensor(int... types) {
		// Registration is skipped unless both ACC and screen are on, and when no sensor types are
		// given.
		if(DataMain.sAccOn!=1||DataMain.sScreenOn!=1)
			return;
		if (null == types || types.length == 0) {
			return;
		}
		Log.e("Gyro", "-------- observeSensor---------: ");
		for (int id : types) {
			android.hardware.Sensor sensor = manager.getDefaultSensor(id);
			Log.e("Gyro", "-------- observeSensor---------: sensor: "+id+" target : " + sensor);
			// Each type uses its default sensor and the UI delivery rate.
			manager.registerListener(this, sensor,  SensorManager.SENSOR_DELAY_UI);
		}
		
	}
	
	/**
	 * Converts gravity into per-axis angles, applies calibration, decides between gravity pitch
	 * and gyro-fused pitch, sets okData[0], publishes changed arrays and logs a status line.
	 */
	private void handleGravity(SensorEvent event) {
		
		mg[0] = event.values[0];
		mg[1] = event.values[1];
		mg[2] = event.values[2];
		double temp = 0;
		float angel1 = 0;
		float angel2 = 0;
		float angel3 = 0;
		// Each angle is atan of one axis over the magnitude of the other two, giving -90 to 90
		// degrees per axis before quadrant correction.
		temp = Math
			.sqrt(Math.pow(mg[1] / 9.8F, 2) + Math.pow(mg[2] / 9.8F, 2));
		angel1 = (float) Math.toDegrees(Math.atan((mg[0] / 9.8F) / temp));
		temp = Math
			.sqrt(Math.pow(mg[2] / 9.8F, 2) + Math.pow(mg[0] / 9.8F, 2));
		angel2 = (float) Math.toDegrees(Math.atan((mg[1] / 9.8F) / temp));
		temp = Math
			.sqrt(Math.pow(mg[0] / 9.8F, 2) + Math.pow(mg[1] / 9.8F, 2));
		angel3 = (float) Math.toDegrees(Math.atan((mg[2] / 9.8F) / temp));
		if(!(mg[0]>0)&&!(mg[1]>0)&&!(mg[2]<0)&&mg[1]>0
				&&(!(mg[2]>0)||!(Math.abs(angel3)>Math.abs(angel2))&&!(Math.abs(angel3)>Math.abs(angel1)))) {
			if(angel1>0) {
				cangle[0] = 180-angel1;
			} else {
				cangle[0] = -180-angel1;
			}
		} else {
			cangle[0] = angel1;
		}
		if(cangle[0]<0) // 角度转换为0-360
			cangle[0] += 360f;
		
		// A negative z extends the y angle to the far side; for example mg = (0, 4.9, -8.49) gives
		// angel2 = 30 and cangle[1] = 150, while positive z keeps 30.
		if(mg[2]<0) {
			if(angel2>0) {
				cangle[1] = 180-angel2;
			} else {
				cangle[1] = -180-angel2;
			}
		} else {
			cangle[1] = angel2;
		}
		if(cangle[1]<0) // 角度转换为0-360
			cangle[1] += 360f;
		
		// The z angle is mirrored the same way when y is positive.
		if(mg[1]>0) {
			if(angel3>0) {
				cangle[2] = 180-angel3;
			} else {
				cangle[2] = -180-angel3;
			}
		} else {
			cangle[2] = angel3;
		}
		if(cangle[2]<0) // 角度转换为0-360
			cangle[2] += 360f;
		
		float[] coorsTmp = new float[3];
		for(int i = 0;i<coors.length;i++) {
			// Removes the calibration zero and wraps to -180..180; for example cangle 350 with
			// offset 2 gives 348 and then -12, and cangle 5 with offset 358 gives -353 and then 7.
			coorsTmp[i] = cangle[i]-corr_dataBak[i];
			if(coorsTmp[i]<0) // 角度转换为0-360
				coorsTmp[i] += 360f;
			if(coorsTmp[i]>360) // 角度转换为0-360
				coorsTmp[i] = 360;
			if(coorsTmp[i]>180) // 角度转换为-180-180
				coorsTmp[i] = coorsTmp[i]-360;
		}
		coors = Arrays.copyOf(coorsTmp, coorsTmp.length);
		// Axis swap chosen by calibration gravity, so coors[2] is the pitch axis for either
		// mounting.
		if(Math.abs(corr_mgBak[1])<Math.abs(corr_mgBak[2])) {
			float tmp = coors[1]; // 数据修正
			coors[1] = coors[2];
			coors[2] = tmp;
		}
		float f = accAbs[2];
		
		float[] poduTmp3S = new float[4];
		// Holds the last three window averages (history slots 7 to 9) followed by the current
		// pitch, used to test whether recent pitch is flat.
		System.arraycopy(angleGraLast10SAvg, 7, poduTmp3S, 0, poduTmp3S.length-1);
		poduTmp3S[poduTmp3S.length-1] = coors[2];
		// Fusion is considered only when the car has not been stopped for 100 ticks and some
		// recent z acceleration lies outside ±0.4; otherwise the baseline resets to the gravity
		// pitch.
		if(gpsStopTimeCnt<CAR_STAR_STOP_DEBOUNCE&&!everyParamsOk(0.4f, -0.4f, accAbsBak[2])) {
			// Fusion is used when motion, gyro activity, a nonzero pitch, a start within 200 ticks
			// or a non-flat recent history is present; a fully quiet case resets instead.
			if((!everyParamsOk(0.4f, -0.4f, accAbsBak[2])&&(!everyParamsOk(1.2f, -1.2f, accAbsBak[2])||DataMain.sGpsSpeed!=0))
					||!everyParamsOk(5f, -5f, gyroTmp[0])||!everyParamsOk(10f, -10f, gyroTmp[1])||!everyParamsOk(5f, -5f, gyroTmp[2])
					||(!(Math.abs(coors[2])<1)&&!(Math.abs(angleGraLast10SAvg[9])<1))||gpsStarTimeCnt<200
					||(((DataMain.sGpsSpeed<=0||DataMain.sGpsSpeed>=15)&&gpsStopTimeCnt>200||!everyParamsOk(1.2f, -1.2f, poduTmp3S))
						&&(DataMain.sGpsSpeed<15||!everyParamsOk(1.4f, -1.4f, poduTmp3S)))) {
				// Moderate acceleration, gyro values in range and a pitch near zero count as
				// steady and reset the fusion baseline.
				if((everyParamsOk(0.8f, -0.8f, accAbsBak[2])&&everyParamsOk(5f, -5f, gyroTmp[0])&&everyParamsOk(10f, -10f, gyroTmp[1])&&everyParamsOk(5f, -5f, gyroTmp[2])&&(Math.abs(coors[2])<1.3||Math.abs(angleGraLast10SAvg[9])<1.3))) { // 稳
					angleFusionGyroReset();
				} else if(gyroFusionTimeCnt<250 && Math.abs(coors[2])>Math.abs(coorsOkValueBak)) {
					angleFusion = coorsOkValue = coorsOkValueBak+angleDegreesSum[0]; // 角大修正
					if(Math.abs(coors[2])<Math.abs(angleFusion)){
						angleFusion = coors[2];
					}
				} else if(gyroFusionTimeCnt>=500&&gpsStopTimeCnt<200) {
					if(gpsStarTimeCnt>300&&Math.abs(angleDegreesSum[0])>2f) {
						angleDegreesSum[0]=angleDegreesSum[0]/2f;
					}
					angleFusion = coorsOkValue = coorsOkValueBak+angleDegreesSum[0]; // 角大修正
					if(Math.abs(coors[2])<Math.abs(angleFusion)){
						angleFusion = coors[2];
					}
				} else {
					angleFusion = coorsOkValue = coorsOkValueBak+angleDegreesSum[0]; // 角大修正
					if(Math.abs(coors[2])<Math.abs(angleFusion)){
						angleFusion = coors[2];
					}
				}
			} else {
				angleFusionGyroReset();
			}
		} else {
			angleFusionGyroReset();
		}
		// Every path leaves |angleFusion| ≤ |coors[2]|, so the slope flag needs the fused pitch
		// beyond ±2 in the same sign; for example coors 3 and fused 2.5 give 1.
		if (angleFusion>2&&coors[2]>2) {
			okData[0] = 1;
		} else if(angleFusion<-2&&coors[2]<-2) {
			okData[0] = -1;
		} else {
			okData[0] = 0;
		}
		// While moving and turning, a pitch within ±5 clears the slope flag.
		if (DataMain.sGpsSpeed!=0) {
			if (okData[1]!=0) {
				if (coors[2]<5&&coors[2]>-5) {
					okData[0] = 0;
				}
			}
		}
		
		// Each array is copied before sending, so later changes to the working array do not alter
		// what was published and the next comparison is against the sent values.
		if (!Arrays.equals(okData2Ui, okData)) {
			okData2Ui = Arrays.copyOf(okData, okData.length);
			ModuleSensor.getInstance().update(5, okData2Ui);
		}
		// Code 9 carries the calibrated gravity angles, not the fused pitch.
		float[] coorsFusion = Arrays.copyOf(coors, coors.length);
		if (!Arrays.equals(poDu2Ui, coorsFusion)) {
			poDu2Ui = Arrays.copyOf(coorsFusion, coorsFusion.length);
			ModuleSensor.getInstance().update(9, (int[]) null, poDu2Ui, (String[]) null);
		}
		if (!Arrays.equals(angle2Arr, angle2ui)) {
			angle2ui = Arrays.copyOf(angle2Arr, angle2Arr.length);
			ModuleSensor.getInstance().update(6, (int[]) null, angle2ui, (String[]) null);
		}
		// One of 27 message texts is chosen by the three-way values of okData[0], okData[1] and
		// okData[2]; the numeric fields are the same in each.
		if(okData[0]==-1) {
			if(okData[1]==-1) {
				if(okData[2]==-1) {
					ObjApp.getMsgView().msg(LogType.SENSOR, String.format(
									"上上坡: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d  左转  ,加速！转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d", coors[2],angleFusion, okData[0], okData[1], okData[2], okData[3], angle2Arr[angle2Arr.length-1],DataMain.sGpsSpeed,acc,angleDegreesSum[0],coorsOkValueBak,accAbs[2],gyroFusionTimeCnt));
				} else if(okData[2]==1) {
					ObjApp.getMsgView().msg(LogType.SENSOR, String.format(
									"上上坡: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d  左转  ,减速！转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d", coors[2],angleFusion, okData[0], okData[1], okData[2], okData[3], angle2Arr[angle2Arr.length-1],DataMain.sGpsSpeed,acc,angleDegreesSum[0],coorsOkValueBak,accAbs[2],gyroFusionTimeCnt));
				} else {
					ObjApp.getMsgView().msg(LogType.SENSOR, String.format(
									"上上坡: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d  左转  ,----转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d", coors[2],angleFusion, okData[0], okData[1], okData[2], okData[3], angle2Arr[angle2Arr.length-1],DataMain.sGpsSpeed,acc,angleDegreesSum[0],coorsOkValueBak,accAbs[2],gyroFusionTimeCnt));
				}
			} else if(okData[1]==1) {
				if(okData[2]==-1) {
					ObjApp.getMsgView().msg(LogType.SENSOR, String.format(
									"上上坡: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d  右转  ,加速！转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d", coors[2],angleFusion, okData[0], okData[1], okData[2], okData[3], angle2Arr[angle2Arr.length-1],DataMain.sGpsSpeed,acc,angleDegreesSum[0],coorsOkValueBak,accAbs[2],gyroFusionTimeCnt));
				} else if(okData[2]==1) {
					ObjApp.getMsgView().msg(LogType.SENSOR, String.format(
									"上上坡: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d  右转  ,减速！转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d", coors[2],angleFusion, okData[0], okData[1], okData[2], okData[3], angle2Arr[angle2Arr.length-1],DataMain.sGpsSpeed,acc,angleDegreesSum[0],coorsOkValueBak,accAbs[2],gyroFusionTimeCnt));
				} else {
					ObjApp.getMsgView().msg(LogType.SENSOR, String.format(
									"上上坡: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d  右转  ,----转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d", coors[2],angleFusion, okData[0], okData[1], okData[2], okData[3], angle2Arr[angle2Arr.length-1],DataMain.sGpsSpeed,acc,angleDegreesSum[0],coorsOkValueBak,accAbs[2],gyroFusionTimeCnt));
				}
			} else {
				if(okData[2]==-1) {
					ObjApp.getMsgView().msg(LogType.SENSOR, String.format(
									"上上坡: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d -----,加速！转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d", coors[2],angleFusion, okData[0], okData[1], okData[2], okData[3], angle2Arr[angle2Arr.length-1],DataMain.sGpsSpeed,acc,angleDegreesSum[0],coorsOkValueBak,accAbs[2],gyroFusionTimeCnt));
				} else 	if(okData[2]==1) {
					ObjApp.getMsgView().msg(LogType.SENSOR, String.format(
									"上上坡: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d -----,减速！转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d", coors[2],angleFusion, okData[0], okData[1], okData[2], okData[3], angle2Arr[angle2Arr.length-1],DataMain.sGpsSpeed,acc,angleDegreesSum[0],coorsOkValueBak,accAbs[2],gyroFusionTimeCnt));
				} else {
					ObjApp.getMsgView().msg(LogType.SENSOR, String.format(
									"上上坡: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d------,----转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d", coors[2],angleFusion, okData[0], okData[1], okData[2], okData[3], angle2Arr[angle2Arr.length-1],DataMain.sGpsSpeed,acc,angleDegreesSum[0],coorsOkValueBak,accAbs[2],gyroFusionTimeCnt));
				}
			}
		}else if(okData[0]==1){
			if(okData[1]==-1) {
				if(okData[2]==-1) {
					ObjApp.getMsgView().msg(LogType.SENSOR, String.format(
									"下下坡: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d  左转  ,加速！转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d", coors[2],angleFusion, okData[0], okData[1], okData[2], okData[3], angle2Arr[angle2Arr.length-1],DataMain.sGpsSpeed,acc,angleDegreesSum[0],coorsOkValueBak,accAbs[2],gyroFusionTimeCnt));
				} else if(okData[2]==1) {
					ObjApp.getMsgView().msg(LogType.SENSOR, String.format(
									"下下坡: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d  左转  ,减速！转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d", coors[2],angleFusion, okData[0], okData[1], okData[2], okData[3], angle2Arr[angle2Arr.length-1],DataMain.sGpsSpeed,acc,angleDegreesSum[0],coorsOkValueBak,accAbs[2],gyroFusionTimeCnt));
				} else {
					ObjApp.getMsgView().msg(LogType.SENSOR, String.format(
									"下下坡: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d  左转  ,-----转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d", coors[2],angleFusion, okData[0], okData[1], okData[2], okData[3], angle2Arr[angle2Arr.length-1],DataMain.sGpsSpeed,acc,angleDegreesSum[0],coorsOkValueBak,accAbs[2],gyroFusionTimeCnt));
				}
			} else 	if(okData[1]==1) {
				if(okData[2]==-1) {
					ObjApp.getMsgView().msg(LogType.SENSOR, String.format(
									"下下坡: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d  右转  ,加速！转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d", coors[2],angleFusion, okData[0], okData[1], okData[2], okData[3], angle2Arr[angle2Arr.length-1],DataMain.sGpsSpeed,acc,angleDegreesSum[0],coorsOkValueBak,accAbs[2],gyroFusionTimeCnt));
				} else 	if(okData[2]==1) {
					ObjApp.getMsgView().msg(LogType.SENSOR, String.format(
									"下下坡: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d  右转  ,减速！转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d", coors[2],angleFusion, okData[0], okData[1], okData[2], okData[3], angle2Arr[angle2Arr.length-1],DataMain.sGpsSpeed,acc,angleDegreesSum[0],coorsOkValueBak,accAbs[2],gyroFusionTimeCnt));
				} else {
					ObjApp.getMsgView().msg(LogType.SENSOR, String.format(
									"下下坡: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d  右转  ,-----转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d", coors[2],angleFusion, okData[0], okData[1], okData[2], okData[3], angle2Arr[angle2Arr.length-1],DataMain.sGpsSpeed,acc,angleDegreesSum[0],coorsOkValueBak,accAbs[2],gyroFusionTimeCnt));
				}
			} else {
				if(okData[2]==-1) {
					ObjApp.getMsgView().msg(LogType.SENSOR, String.format(
									"下下坡: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d -----,加速！转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d", coors[2],angleFusion, okData[0], okData[1], okData[2], okData[3], angle2Arr[angle2Arr.length-1],DataMain.sGpsSpeed,acc,angleDegreesSum[0],coorsOkValueBak,accAbs[2],gyroFusionTimeCnt));
				} else 	if(okData[2]==1) {
					ObjApp.getMsgView().msg(LogType.SENSOR, String.format(
									"下下坡: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d -----,减速！转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d", coors[2],angleFusion, okData[0], okData[1], okData[2], okData[3], angle2Arr[angle2Arr.length-1],DataMain.sGpsSpeed,acc,angleDegreesSum[0],coorsOkValueBak,accAbs[2],gyroFusionTimeCnt));
				} else {
					ObjApp.getMsgView().msg(LogType.SENSOR, String.format(
									"下下坡: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d------,-----转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d", coors[2],angleFusion, okData[0], okData[1], okData[2], okData[3], angle2Arr[angle2Arr.length-1],DataMain.sGpsSpeed,acc,angleDegreesSum[0],coorsOkValueBak,accAbs[2],gyroFusionTimeCnt));
				}
			}
		}else{
			if(okData[1]==-1) {
				if(okData[2]==-1) {
					ObjApp.getMsgView().msg(LogType.SENSOR, String.format(
									"平平路: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d  左转  ,加速！转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d", coors[2],angleFusion, okData[0], okData[1], okData[2], okData[3], angle2Arr[angle2Arr.length-1],DataMain.sGpsSpeed,acc,angleDegreesSum[0],coorsOkValueBak,accAbs[2],gyroFusionTimeCnt));
				} else 	if(okData[2]==1) {
					ObjApp.getMsgView().msg(LogType.SENSOR, String.format(
									"平平路: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d  左转  ,减速！转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d", coors[2],angleFusion, okData[0], okData[1], okData[2], okData[3], angle2Arr[angle2Arr.length-1],DataMain.sGpsSpeed,acc,angleDegreesSum[0],coorsOkValueBak,accAbs[2],gyroFusionTimeCnt));
				} else {
					ObjApp.getMsgView().msg(LogType.SENSOR, String.format(
									"平平路: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d  左转  ,-----转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d", coors[2],angleFusion, okData[0], okData[1], okData[2], okData[3], angle2Arr[angle2Arr.length-1],DataMain.sGpsSpeed,acc,angleDegreesSum[0],coorsOkValueBak,accAbs[2],gyroFusionTimeCnt));
				}
			} else 	if(okData[1]==1) {
				if(okData[2]==-1) {
					ObjApp.getMsgView().msg(LogType.SENSOR, String.format(
									"平平路: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d  右转  ,加速！转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d", coors[2],angleFusion, okData[0], okData[1], okData[2], okData[3], angle2Arr[angle2Arr.length-1],DataMain.sGpsSpeed,acc,angleDegreesSum[0],coorsOkValueBak,accAbs[2],gyroFusionTimeCnt));
				} else 	if(okData[2]==1) {
					ObjApp.getMsgView().msg(LogType.SENSOR, String.format(
									"平平路: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d  右转  ,减速！转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d", coors[2],angleFusion, okData[0], okData[1], okData[2], okData[3], angle2Arr[angle2Arr.length-1],DataMain.sGpsSpeed,acc,angleDegreesSum[0],coorsOkValueBak,accAbs[2],gyroFusionTimeCnt));
				} else {
					ObjApp.getMsgView().msg(LogType.SENSOR, String.format(
									"平平路: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d  右转  ,-----转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d", coors[2],angleFusion, okData[0], okData[1], okData[2], okData[3], angle2Arr[angle2Arr.length-1],DataMain.sGpsSpeed,acc,angleDegreesSum[0],coorsOkValueBak,accAbs[2],gyroFusionTimeCnt));
				}
			} else {
				if(okData[2]==-1) {
					ObjApp.getMsgView().msg(LogType.SENSOR, String.format(
									"平平路: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d -----,加速！转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d", coors[2],angleFusion, okData[0], okData[1], okData[2], okData[3], angle2Arr[angle2Arr.length-1],DataMain.sGpsSpeed,acc,angleDegreesSum[0],coorsOkValueBak,accAbs[2],gyroFusionTimeCnt));
				} else 	if(okData[2]==1) {
					ObjApp.getMsgView().msg(LogType.SENSOR, String.format(
									"平平路: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d -----,减速！转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d", coors[2],angleFusion, okData[0], okData[1], okData[2], okData[3], angle2Arr[angle2Arr.length-1],DataMain.sGpsSpeed,acc,angleDegreesSum[0],coorsOkValueBak,accAbs[2],gyroFusionTimeCnt));
				} else {
					ObjApp.getMsgView().msg(LogType.SENSOR, String.format(
									"平平路: %4.2f,  %4.2f,ok：%3d，%3d，%3d，%3d------,-----转角：%3.2f,spd:%3d,%3d,GSum:%3.3f,corBak:%3.3f accAbs:%3.3f,%4d", coors[2],angleFusion, okData[0], okData[1], okData[2], okData[3], angle2Arr[angle2Arr.length-1],DataMain.sGpsSpeed,acc,angleDegreesSum[0],coorsOkValueBak,accAbs[2],gyroFusionTimeCnt));
				}
			}
		}
		
	}
	
	private void handleAccelerometer(SensorEvent event) {
		// The ring index counts down from 7 to 0 and wraps to 7; the first call starts from 8 and
		// lands on 7.
		if(accAbsCnt>0) {
			accAbsCnt--;
		} else {
			accAbsCnt = ACC_SAMPLING_CNT-1;
		}
		
		for (int j = 0; j < 3; j++) {
			accelerometerSum[j] = 0f;
			// Gravity-free acceleration is raw minus the latest gravity, then minus the
			// calibration offset.
			accAbsTemp[j] = event.values[j] - mg[j];
			
			accAbs[j] = accAbsTemp[j] - corr_accAbsBak[j];
			accAbsBak[j][accAbsCnt] = accAbs[j];
		}
		// When the ring index reaches 0, all eight slots per axis are copied into accAbstmp as a
		// snapshot.
		if(accAbsCnt==0){ // 采样窗口填满后复制
			for(int i =0;i < accAbsBak.length;i ++){
				System.arraycopy(accAbsBak[i], 0, accAbstmp[i], 0, accAbsBak[i].length);
			}
		}
		
		// 实时数据加入到三轴中
		for (int i = 0; i < 2; i++) {
			// Shifts the three-sample window and records each step difference, so
			// accelerometerOffset[axis][k] is sample k minus sample k-1.
			accelerometerOffset[0][i] = accelerometer[0][i + 1] - accelerometer[0][i];
			accelerometerOffset[1][i] = accelerometer[1][i + 1] - accelerometer[1][i];
			accelerometerOffset[2][i] = accelerometer[2][i + 1] - accelerometer[2][i];
			accelerometer[0][i] = accelerometer[0][i + 1];
			accelerometer[1][i] = accelerometer[1][i + 1];
			accelerometer[2][i] = accelerometer[2][i + 1];
		}
		accelerometerOffset[0][2] = event.values[0] - accelerometer[0][2];
		accelerometerOffset[1][2] = event.values[1] - accelerometer[1][2];
		accelerometerOffset[2][2] = event.values[2] - accelerometer[2][2];
		accelerometer[0][2] = event.values[0];
		accelerometer[1][2] = event.values[1];
		accelerometer[2][2] = event.values[2];
		
		// 累加三轴偏移量的绝对值
		for (int i = 0; i < accelerometerSum.length; i++) {
			for (int j = 0; j < 3; j++) {
				// Adds absolute step sizes; for example steps 0.5, -0.3 and 0.2 sum to 1.0.
				if(accelerometerOffset[i][j]>0) {
					accelerometerSum[i] += accelerometerOffset[i][j];
				} else {
					accelerometerSum[i] -= accelerometerOffset[i][j];
				}
			}
		}
		
		// 处理偏移量中的震动：如果他们朝着不同的方向，则发声震动现象
		vibrationValidCnt = 0;
		// Counts steps where y and z move in opposite directions by more than 0.24 each, which is
		// the condition for reporting any vibration.
		for (int i = 0; i < 3; i++) {
			if((accelerometerOffset[1][i]>0.24&&accelerometerOffset[2][i]<-0.24)
				||(accelerometerOffset[1][i]<-0.24&&accelerometerOffset[2][i]>0.24)) {
				vibrationValidCnt++;
			}
		}
		
		// Level comes from the larger of the y and z sums; for example y = 3.0 and z = 1.0 exceed
		// 2.2 but not 6, giving level 2.
		if(vibrationValidCnt>=1) {
			if((accelerometerSum[1]>vibrationLevel[3])||(accelerometerSum[2]>vibrationLevel[3])) {
				okData[3] = 4;
			} else if((accelerometerSum[1]>vibrationLevel[2])||(accelerometerSum[2]>vibrationLevel[2])) {
				okData[3] = 3;
			} else if((accelerometerSum[1]>vibrationLevel[1])||(accelerometerSum[2]>vibrationLevel[1])) {
				okData[3] = 2;
			} else if ((accelerometerSum[1]>vibrationLevel[0])||(accelerometerSum[2]>vibrationLevel[0])) {
				okData[3] = 1;
			} else {
				okData[3] = 0;
			}
		} else {
			okData[3] = 0;
		}
		
	}
	
	private void handleGyroscope(SensorEvent event) {
		
		// Each sample adds the raw rate to a 16-sample block sum and adds a calibrated degree
		// increment, scaled by 1/208, to both the fusion sum and the window sum.
		for(int i = 0;i<angle.length;i++) {
			angle[i] = angle[i]+(event.values[i]);
			// angle_bak is a 16-sample block sum, so dividing by 16 gives the per-sample share of
			// the offset.
			float tmpAng = ((float) Math.toDegrees(event.values[i]-angle_bak[i]/16f))/208f;
			angleDegreesSum[i] += tmpAng;
			angGyroSumCurrSec[i] += tmpAng;
		}
		angleSampleCnt++;
		
		// Every 16 samples the block sum is signed by orientation, reset, and scaled by 3.5 after
		// the offset is removed.
		if(angleSampleCnt>=16) {
			angleSampleCnt = 0;
			
			for(int i = 0;i<angles.length;i++) {
				angles[i] = ((angle[i])*notInverted);
				angle[i]=0;
				angle2Arr[i] = (angles[i]-angle_bak[i])*3.5f;
			}
			angle2Arr[angle2Arr.length-1] = angle2Arr[1];

			// Turn flag from the y value beyond ±5; for example a block sum of 2.0 with offset 0.2
			// gives 6.3 and a flag of 1.
			if(angle2Arr[1]>5) {
				okData[1] = 1;
			}else if(angle2Arr[1]<-5) {
				okData[1] = -1;
			} else {
				okData[1] = 0;
			}
			// Gyro calibration runs once per completed block, sampling the angles just computed.
			handleGyroCalibration();
			
			// Advances the ring index before writing; starting from 8 it wraps to 0 on the first
			// block.
			gyroTmpCnt++;
			if(gyroTmpCnt >= GYRO_SAMPLING_CNT){
				gyroTmpCnt = 0;
			}
			for(int i = 0;i < angles.length;i++){
				gyroTmp[i][gyroTmpCnt] = (angles[i]-angle_bak[i])*3.5f;
			}
		}
	}
	
	void startCalibration() {
		// Arms both calibrations with fresh buffers; each then collects 26 samples from its own
		// source and finishes on the following call.
		abjusting = true;
		corrTmp = new float[3][ABJUST_CNT];
		abjusCnt = ABJUST_CNT;
		corrPdTmp = new float[3][ABJUST_CNT];
		abjusTiltCnt = ABJUST_CNT;
		abjustingTilt = true;
		corrAccAbsTmp = new float[3][ABJUST_CNT];
	}
	
	/**
	 * Slots fill from index 25 down to 0; the 27th block after arming averages them into
	 * angle_bak, clears the gyro sums and persists key 1.
	 */
	void handleGyroCalibration() {
		if(abjusting) {
			abjusCnt--;
			if(abjusCnt<0) {
				abjusting = false;
				for(int i = 0;i<angles.length;i++) {
					angle_bak[i] = average(corrTmp[i]);
					angleDegreesSum[i] = 0;
				}
				sharedUtils.putFltsArray(1, angle_bak);
				sharedUtils.flush(1);
				return;
			}
			corrTmp[0][abjusCnt] = angles[0];
			corrTmp[1][abjusCnt] = angles[1];
			corrTmp[2][abjusCnt] = angles[2];
		}
	}
	
	/**
	 * Collects 26 gravity events, then derives angle offsets, a gravity-free acceleration offset
	 * and an average gravity vector, persisting keys 2, 5 and 4.
	 */
	void handleTiltCalibration() {
		if(abjustingTilt) {
			abjusTiltCnt--;
			if(abjusTiltCnt<0) {
				abjustingTilt = false;
				// Sorting and counting samples above 180 picks a half of the values that lies on
				// one side of the 0/360 wrap.
				float[][] corr_Bak = new float[3][ABJUST_CNT / 2];
				for(int i = 0;i<corrPdTmp.length;i++) {
					Arrays.sort(corrPdTmp[i]);
				}
				int[] bigDataNum = new int[3];
				for(int i = 0;i<corrPdTmp[0].length;i++) {
					if(corrPdTmp[0][i]>180)
						bigDataNum[0]++;
					if(corrPdTmp[1][i]>180)
						bigDataNum[1]++;
					if(corrPdTmp[2][i]>180)
						bigDataNum[2]++;
				}
				for(int i = 0;i<bigDataNum.length;i++) {
					if(bigDataNum[i]>ABJUST_CNT / 2){
						System.arraycopy(corrPdTmp[i], ABJUST_CNT / 2, corr_Bak[i], 0, ABJUST_CNT / 2);
					} else {
						System.arraycopy(corrPdTmp[i], 0, corr_Bak[i], 0, ABJUST_CNT / 2);
					}
				}
				
				for(int i = 0;i<corr_dataBak.length;i++) {
					// A spread over 10 degrees uses the chosen half; for example 13 samples at 359
					// and 13 at 1 give a count of 13, not above 13, so the lower half averages to
					// 1.
					if((corrPdTmp[i][corrPdTmp[i].length-1]-corrPdTmp[i][0])>10){
						corr_dataBak[i] = average(corr_Bak[i]);
					} else {
						corr_dataBak[i] = average(corrPdTmp[i]);
					}
					corr_accAbsBak[i] = average(corrAccAbsTmp[i]);
					corr_mgBak[i] = average(mgBak[i]);
				}
				sharedUtils.putFltsArray(2, corr_dataBak);
				sharedUtils.flush(2);
				
				sharedUtils.putFltsArray(5, corr_accAbsBak);
				sharedUtils.flush(5);
				
				sharedUtils.putFltsArray(4, corr_mgBak);
				sharedUtils.flush(4);
				
				return;
			}
			corrPdTmp[0][abjusTiltCnt] = cangle[0];
			corrPdTmp[1][abjusTiltCnt] = cangle[1];
			corrPdTmp[2][abjusTiltCnt] = cangle[2];
			// The acceleration offset is taken before any offset is removed, so it is the
			// raw-minus-gravity average.
			corrAccAbsTmp[0][abjusTiltCnt] = accAbsTemp[0];
			corrAccAbsTmp[1][abjusTiltCnt] = accAbsTemp[1];
			corrAccAbsTmp[2][abjusTiltCnt] = accAbsTemp[2];
			mgBak[0][abjusTiltCnt] = mg[0];
			mgBak[1][abjusTiltCnt] = mg[1];
			mgBak[2][abjusTiltCnt] = mg[2];
		}
	}
	
	/**
	 * Arithmetic mean; a null or empty array gives 0.
	 */
	float average(float[] array) {
		float ret = 0;
		int count = array == null ? 0 : array.length;
		if(count>0) {
			float sum = 0;
			for (float item: array)
				sum += item;
			ret = sum/count;
		}
		return ret;
	}
	
	/**
	 * Spread as maximum minus minimum; a null or empty array gives 0.
	 */
	float getSub(float[] array) {
		float ret = 0;
		int count = array == null ? 0 : array.length;
		if(count>0) {
			float max = array[0];
			float min = array[0];
			for (float item : array) {
				if(item>max) max = item;
				if(item<min) min = item;
			}
			ret = max-min;
		}
		return ret;
	}
	
	/**
	 * True only when every value lies strictly between okValue2 and okValue1; for example 0.4 with
	 * limits ±0.4 fails. An empty array gives true.
	 */
	private boolean everyParamsOk(float okValue1, float okValue2, float[] okData) {
		boolean ret = true;
		for(int i = 0;i<okData.length;i++) {
			if(okData[i]>=okValue1 || okData[i]<=okValue2) {
				ret = false;
				break;
			}
		}
		return ret;
	}
	/**
	 * True when the two values differ by less than 0.5.
	 */
	private boolean paraIsEqual(float para1,float para2) {
		float mm = para1 - para2;
		return mm > -0.5 && mm < 0.5;
	}
	
	/**
	 * Clears gyro sums and sets the baseline to the smallest-magnitude value among the current
	 * pitch and the latest history averages, so the baseline never exceeds |coors[2]|.
	 */
	private void angleFusionGyroReset() {
		for(int i = 0;i<angleDegreesSum.length;i++) {
			angleDegreesSum[i] = 0f;
		}
		if(Math.abs(coors[2])<Math.abs(angleGraLast10SAvg[9]))
			coorsOkValueBak=coors[2];
		else 
			coorsOkValueBak=angleGraLast10SAvg[9];
		// While moving, or within 100 ticks of stopping, window averages 8 and 7 may also replace
		// the baseline if they are no larger in magnitude.
		if (DataMain.sGpsSpeed!=0||gpsStopTimeCnt<100) {
			if(Math.abs(coorsOkValueBak)>=Math.abs(angleGraLast10SAvg[8]))
				coorsOkValueBak=angleGraLast10SAvg[8];
			if(Math.abs(coorsOkValueBak)>=Math.abs(angleGraLast10SAvg[7]))
				coorsOkValueBak=angleGraLast10SAvg[7];
		}
		angleFusion = coorsOkValue = coorsOkValueBak;
		// Restarts the tick count that gates the early and late fusion branches.
		gyroFusionTimeCnt = 0;
	}
	
}
