/*
 * Drives a six-axis accelerometer and gyroscope chip over I2C and turns its samples into driving
 * cues: slope, turn, speed change and body vibration. onInitReady opens the bus, starts a
 * dedicated handler thread and posts init. init configures the chip, retrying on failure, and then
 * schedules observer to call onReadData every delay ms. Meanwhile tmrCntServer ticks every 40 ms
 * on handlerTst to age counters and derive okData[2] from the GPS speed changes that
 * mNotifyGpsSpeed computes. onReadData filters samples, applies calibration offsets loaded by
 * loadLocal or captured after cali, and pushes changed results to ModuleSensor under numeric keys;
 * deInit stops all three callbacks and quits the thread.
 */
package module.sensor;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import app.ObjApp;

import com.valdetra.ipc.IModuleCallback;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Arrays;

import module.main.DataMain;

import util.EventUtil;
import util.I2c;
import util.SharedPreferencesUtils;
import util.Utils;
import util.log.LogType;

public class GyroSensor extends Sensor {
	final boolean DEBUG = false;
	final String TAG = "Gyro";

	DecimalFormat df = new DecimalFormat("#0.00");

	/**
	 * Bus handle created in the constructor and opened on i2cPath by onInitReady.
	 */
	I2c i2c = null;
	String i2cPath = "";
	int slave = 0x6B;
	/**
	 * Set by init only when initIc succeeds; while it is false, observer stops rescheduling and
	 * onReadData returns at once.
	 */
	boolean loaded = false;

	//=============================================================
	//===============================下面是上下坡新增的参数=======================//
	static final float Kp = (float) 1.6;
	static final float Ki = (float) 0.001;
	static final float T = (float) 0.01;  //采样周期
	float exInt = 0, eyInt = 0, ezInt = 0;  // 当前加计测得的重力加速度在三轴上的分量与用当前姿态计算得来的重力在三轴上的分量的误差的积分
	static final float halfT = (float) 0.005;
	private static final float NS2S = 1.0f / 1000000000.0f;
	private float timestamp;
	private float avgBak;
	private float avgSumBak;
	float cangle1;
	float cangle2;
	float cangle3;

    //accDispTime:时间基础，时间长度
    public static int accDispTime = 0;//加速度对比出来需要显示的时间计数
    public static int acc = 0;//两次GPS车速之差
    /**
     * Speed seen at the previous GPS notification; it starts at 0, so the first notification
     * compares against 0.
     */
    public static int sGpsSpeedPre;
    //===============================上面是上下坡新增的参数=======================//
    //=============================================================

	Looper looper = null;
	Handler mHandler = null;

	/**
	 * Ascending thresholds compared with sums of two absolute Y linear-acceleration values scaled
	 * ×100; okData[3] becomes one plus the index of the highest level that both latest sums
	 * exceed.
	 */
	private static int[] vibrationLevel = new int[]{40, 100, 270, 540};    //震动的四个等级

	/**
	 * 车辆静止的时候校准基准值
	 */
	boolean isCali = false;
	final int ABJUST_CNT = 15;
	//可以根据样本数自行调整，但是大于5吧，少于5感觉不够稳定，误差太大
	int abjusCnt = ABJUST_CNT;
	/**
	 * Per-axis calibration samples: corrTmp holds gyro-derived angles and corrPdTmp holds the
	 * unfolded tilt angles cangle; each row is averaged into a new base when calibration ends.
	 */
	float[][] corrTmp = new float[3][ABJUST_CNT];
	float[][] corrPdTmp = new float[3][ABJUST_CNT];
	//=================================下面是传感器校准后需要用到的东西=======================//
	//基本朝向数据
	BigDecimal[] tmps = new BigDecimal[3];
	/**
	 * Gyro baseline persisted in slot 1 in hundredths, so 123 means 1.23 in angle_bak.
	 */
	int[] angleBase = new int[3];
	/**
	 * Tilt origin persisted in slot 2 in ten-thousandths of a degree, so 3512345 means 351.2345 in
	 * corr_dataBak.
	 */
	int[] corr_dataBase = new int[3];
	float[] angle_bak = new float[]{0, 0, 0};
	float[] angles = new float[]{0, 0, 0};
	float[] corr_data = new float[]{0, 0, 0};
	float[] corr_dataBak = new float[]{0, 0, 0};
	/**
	 * Sorted copies of the five-sample windows in poDuDataBak (slope) and yawDataBak; the middle
	 * three of each go into poDu rows 2 and 0 for a trimmed mean.
	 */
	float[] poDuData		= new float[5];
	float[] poDuDataBak = new float[5];
	float[][] poDu			= new float[3][3];
	float[] yawData		= new float[5];
	float[] yawDataBak = new float[5];
	float[] poDuTemp  = new float[3];
	float[] poDu2Ui       = new float[3];   //下一次和poduTemp原点不同时将新数据保留到poDu2U1
	float[] cangle		= new float[3];
	int[] okData   		= new int[4];  //0 上下坡角度 1转向角度 2发动机减速度 3车身震动
	int[] okData2Ui = new int[4];
	/**
	 * Remaining init retries; onInitReady resets it to 10.
	 */
	int initCnt = 10;
	/**
	 * Polling period of observer in milliseconds; handleCmd 4 raises any request below 40 to 40.
	 */
	int delay = 40;
	int accBigDataTime = 0;
	int accSmallDataTime = 0;
	int brakeActionTime = 0;
	/**
	 * Counts tmrCntServer ticks; onReadData reads the temperature once it reaches 25 (about one
	 * second) and then resets it.
	 */
	int handleActionTmr = 0;
	/**
	 * Sign multiplier, 1 or -1, applied to gyro readings; it is persisted in preference slot 3 and
	 * published under key 10.
	 */
	int notInverted = 1;
	//基本朝向数据 end


	Runnable init = new Runnable() {

		@Override
		public void run() {
			// Runs on the gyro thread. Clearing pending init, observer and the timer first keeps a
			// re-init, such as the one onReadData posts after 50 empty polls, from leaving
			// duplicate loops running.
			Handler h = mHandler;
			if (h == null) {
				return;
			}
			h.removeCallbacks(this);
			h.removeCallbacks(observer);
			handlerTst.removeCallbacks(tmrCntServer);
			errorCnt = 0;

			loaded = initIc();
			// initCnt-- > 0 allows up to 10 retries 600 ms apart after the first failure; once the
			// budget is spent nothing more is scheduled and loaded stays false.
			if (!loaded && initCnt-- > 0) {
				h.postDelayed(this, 600);
			} else if (loaded) {
				// Polling starts 200 ms later and the 40 ms timer 250 ms later.
				h.postDelayed(observer, 200);
				handlerTst.postDelayed(tmrCntServer, 250);
			}
			// Registers the GPS speed listener on every pass, whether the chip came up or not.
			EventUtil.NE_GPS_SPEED.addNotify(mNotifyGpsSpeed, 0);
		}
	};

	//====================================为了显示传感器acc数值所放的代码以及计时器等========================================
	private Runnable mNotifyGpsSpeed = new Runnable() {
		@Override
		public void run() {
			// Acceleration thresholds rise with the speed band (5, 6, 7, 8, then 5 at 100 and
			// above) and need a speed of at least 10; deceleration thresholds are -5, -6, -7, -8,
			// -8 and need at least 6. Example: previous 24, now 30 gives acc 6, which meets the
			// 20–40 band threshold, so accDispTime becomes 25. A change below its threshold leaves
			// accDispTime to keep counting down.
			acc = DataMain.sGpsSpeed - sGpsSpeedPre;
			if (acc > 0)//加速：车速越高，需要识别的加速度值越大
			{
				if (DataMain.sGpsSpeed >= 10)
				{
					if (DataMain.sGpsSpeed < 20)
					{
						if (acc >= 5)
							accDispTime = 25;
					}
					else if (DataMain.sGpsSpeed < 40)
					{
						if (acc >= 6)
							accDispTime = 25;
					}
					else if (DataMain.sGpsSpeed < 70)
					{
						if (acc >= 7)
							accDispTime = 25;
					}
					else if (DataMain.sGpsSpeed < 100)
					{
						if (acc >= 8)
							accDispTime = 25;
					}
					else
					{
						if (acc >= 5)
							accDispTime = 25;
					}
				}
			}
			else if (acc < 0)//减速：车速越高，需要识别的减速度值越大
			{
				if (DataMain.sGpsSpeed >= 6)
				{
					if (DataMain.sGpsSpeed < 20)
					{
						if (acc <= -5)
							accDispTime = 25;
					}
					else if (DataMain.sGpsSpeed < 40)
					{
						if (acc <= -6)
							accDispTime = 25;
					}
					else if (DataMain.sGpsSpeed < 70)
					{
						if (acc <= -7)
							accDispTime = 25;
					}
					else if (DataMain.sGpsSpeed < 100)
					{
						if (acc <= -8)
							accDispTime = 25;
					}
					else
					{
						if (acc <= -8)
							accDispTime = 25;
					}
				}
			}
			else//为0时停止显示，不要让它一直保持了
			{
				accDispTime = 0;
			}

			// Stored after the comparison so the next notification measures the change since this
			// one.
			sGpsSpeedPre = DataMain.sGpsSpeed;
		}
	};
	//====================================end==================================

	Runnable observer = new Runnable() {

		@Override
		public void run() {
			onReadData();
			Handler h = mHandler;
			// Reschedules only while loaded, so clearing loaded in deInit or after repeated empty
			// polls ends the loop after the current read.
			if (loaded && h != null) {
				h.postDelayed(observer, delay);
			}
		}
	};

	/**
	 * Created without a looper argument, so it runs on the looper of the thread that constructed
	 * this object, not on the gyro thread; okData[2] is written from there and read by onReadData.
	 */
	Handler handlerTst = new Handler();
	Runnable tmrCntServer = new Runnable() {
		@Override
		public void run() {
			if (accBigDataTime > 0) accBigDataTime--;
			if (accSmallDataTime > 0) accSmallDataTime--;
			if (brakeActionTime > 0) brakeActionTime--;


			if(accDispTime > 0)
			{
				accDispTime--;
			}

			// Maps the sign of the last GPS change to okData[2] only while accDispTime is running:
			// -1 for speeding up, 1 for slowing down, 0 otherwise.
			if(accDispTime > 0 && acc >= 1)
				okData[2] = -1;   //油门开的过大
			else if(accDispTime > 0 && acc <= -1)
				okData[2] = 1;   //加速度为负值减速
			else
				okData[2] = 0;



			handleActionTmr++;
			// Re-posts itself every 40 ms until init or deInit removes it.
			handlerTst.postDelayed(tmrCntServer, 40);
		}
	};

	public GyroSensor(String path, int slave) {
		super(1);
		i2c = new I2c();
		i2cPath = path;
	}

	@Override
	public void loadLocal(SharedPreferencesUtils sharedUtils) {
		super.loadLocal(sharedUtils);
		// Restores the orientation sign and republishes it under key 10 before loading the
		// calibration arrays.
		notInverted = sharedUtils.getInt(3, notInverted);
		ModuleSensor.getInstance().update(10, new int[]{notInverted});
		// 载入基准数据
		gravityBase = getIntArray(0, gravityBase);
		//==========校准基本朝向=========================//
		angleBase = getIntArray(1, angleBase);
		// Slot 1 is stored in hundredths, so 250 restores a gyro base of 2.5.
		for (int i = 0; i < angles.length; i++) {
			angle_bak[i] = angleBase[i] / 100f;        //0 1 2 基准原点
		}

		corr_dataBase = getIntArray(2, corr_dataBase);
		// Slot 2 is stored ×10000, so 1800000 restores a tilt origin of 180.0 degrees.
		for (int i = 0; i < corr_dataBak.length; i++) {
			corr_dataBak[i] = corr_dataBase[i] / 10000f;        //上一次设置的原点和新原点，差的角度
		}
		//==========校准基本朝向  end2=========================//

	}

	/**
	 * Writes data starting at register reg of the slave device and returns the bus result, or -1
	 * without a bus; initIc treats any negative result as failure.
	 */
	int write(int reg, int... data) {
		if (i2c != null) {
			int[] regAddr = new int[]{reg};
			return i2c.write(slave, regAddr, data);
		} else
			return -1;

	}

	/**
	 * Callers pass a byte count as reg and the start register in data: readInt reads 1 byte, each
	 * axis block reads 6 (the code pairs data[2i+1] and data[2i] into one 16-bit word per axis),
	 * and temperature reads 2.
	 */
	int[] read(int reg, int... data) {
		int[] regAddr = data;

		int[] outData = i2c.read(reg, slave, false, regAddr);
		return outData;
	}

	public int readInt(int reg) {

		// Returns the first byte of a one-byte read from reg.
		return read(1, reg)[0];
	}


	@Override
	@SuppressLint("NewApi")
	public void deInit() {
		loaded = false;
		// loaded is cleared first so an observer already running will not reschedule; then every
		// pending callback and the GPS listener are removed.
		mHandler.removeCallbacks(observer);
		mHandler.removeCallbacks(init);
		handlerTst.removeCallbacks(tmrCntServer);
		EventUtil.NE_GPS_SPEED.removeNotify(mNotifyGpsSpeed);
		if (looper != null) {
			// quitSafely, available from API 18, lets messages already due run before the thread
			// stops; older releases fall back to quit, which drops them.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
				looper.quitSafely();
			else
				looper.quit();
			// Clearing both lets a later onInitReady build a fresh thread and handler.
			looper = null;
			mHandler = null;
		}
	}

	@Override
	public void onInitReady() {
		// Opens the bus, resets the retry budget and creates the gyro thread only if none exists,
		// then queues init on it so chip setup runs off the caller's thread.
		i2c.open(i2cPath);
		initCnt = 10;
		if (looper == null) {
			HandlerThread ht = new HandlerThread("Gyro-thread");
			ht.setPriority(5);
			ht.start();
			looper = ht.getLooper();
			mHandler = new Handler(looper);
		}
		mHandler.post(init);
	}

	int mg[] = new int[3];
	float[] angleArr = new float[6];
	float[] angle2Arr = new float[6];
	float[] angle2ui = new float[6];

	int whoAmI = 0;

	//=============================================================
	//===============================下面是加速度算法的参数=======================//
	// 加速度滤波
	final int CNT_AVER = 1;

	float[] gravity = new float[3];
	int[] gravityBase = new int[3];
	float[] linearAcceleration = new float[3];
	float[][] linearAccSimples = new float[3][CNT_AVER];
	float alpha = (float) 0.8;
	int simpleCnt = 0;
	int simpleCnt2 = 0;

	// 基准数据
	// 均加上这些数据

	// 转汇报数据
	int[] gtmps = new int[3];
	float[] gravity2ui = new float[3];
	float[] linearAcc2ui = new float[3];
	float[][] linearAcc2uiBak = new float[3][5];

	float[][] linearAcc2uiBak2 = new float[3][3];
	float[] linearAcc2ui2 = new float[3];
	float[][] linearAcc2ui2Bak = new float[3][4];

	// 车身震动1，2
	int[] dataState = new int[3];
	int[] dataStatePre = new int[3];

	float[][] accDataSum = new float[3][3];

	int[] offsetAcc = new int[]{13, -73, 70};
	//===============================上面是加速度算法的参数=======================//
	//=============================================================

	float[] angleDataBak = new float[3];
	float[] xl_g = new float[3];

	private void imuUpdate(float gx, float gy, float gz, float ax, float ay, float az) {


	}

	//-----------------------------------------------------------
	float average(float[] var) {
		float average = 0;
		float sum = 0;
		// Arithmetic mean; null or empty input returns 0.
		int len = var == null ? 0 : var.length;
		if (len > 0) {
			for (float value : var)
				sum += value;
			average = sum / len;
		}
		return average;
	}

	int average(int[] var) {
		int average = 0;
		int sum = 0;
		int len = var == null ? 0 : var.length;
		if (len > 0) {
			for (int value : var)
				sum += value;
			// Integer division truncates toward zero, so {1, 2} averages to 1.
			average = sum / len;
		}
		return average;
	}

	/**
	 * Counts elements at or above base; null or empty input gives 0.
	 */
	int bigDataNum(float[] var, float base) {
		int n = 0;
		int len = var == null ? 0 : var.length;
		if (len > 0) {
			for (int i = 0; i < len; i++)
				if (var[i] >= base) n++;
		}
		return n;
	}

	/**
	 * Counts elements at or below base; null or empty input gives 0.
	 */
	int smallDataNum(float[] var, float base) {
		int n = 0;
		int len = var == null ? 0 : var.length;
		if (len > 0) {
			for (int i = 0; i < len; i++)
				if (var[i] <= base) n++;
		}
		return n;
	}

	//---------------------------------------------------------------------------
	final float EPSILON = 0.001f;

	private final float[] deltaVec = new float[4];
	final float[] matrix = null;

	void clacRotation(float[] rv) {
		float[] Q = new float[4];
		getQuaternionFromVector(Q, rv);

		if (cnt >= 3) {
			int datA = 0;
			float[] QBA = {lastQ[0], -lastQ[1], -lastQ[2], -lastQ[3]};
			float[] QBC = new float[4];
			QBC[0] = Q[0] * QBA[0] - Q[1] * QBA[1] - Q[2] * QBA[2] - Q[3] * QBA[3];
			QBC[1] = Q[0] * QBA[1] + Q[1] * QBA[0] + Q[2] * QBA[3] - Q[3] * QBA[2];
			QBC[2] = Q[0] * QBA[2] - Q[1] * QBA[3] + Q[2] * QBA[0] + Q[3] * QBA[1];
			QBC[3] = Q[0] * QBA[3] + Q[1] * QBA[2] - Q[2] * QBA[1] + Q[3] * QBA[0];

			double a = Math.atan2(2 * QBC[1] * QBC[2] - 2 * QBC[0] * QBC[3], 2 * QBC[0] * QBC[0] + 2 * QBC[1] * QBC[1] - 1);
			double b = -Math.asin(2 * QBC[1] * QBC[3] + 2 * QBC[0] * QBC[2]);
			double c = Math.atan2(2 * QBC[2] * QBC[3] - 2 * QBC[0] * QBC[1], 2 * QBC[0] * QBC[0] + 2 * QBC[3] * QBC[3] - 1);
			datA = (int) Math.round(c / 0.02);

			if (datA != 0) {
				lastQ = Q;

			}
		} else {
			cnt++;
			lastQ = Q;
		}
	}

	@SuppressLint("NewApi")
	int cnt = 0;
	float lastQ[] = null;
	private int[] stateTmp = new int[3];

	/**
	 * Builds a quaternion with the scalar in Q[0]. The scalar is taken from rv[3] when rv has four
	 * elements, otherwise from 1 − x² − y² − z², clamped to 0 before the square root; the vector
	 * part is the negated rv. Example: rv = (0.6, 0, 0) gives Q = (0.8, -0.6, 0, 0).
	 */
	public static void getQuaternionFromVector(float[] Q, float[] rv) {

		if (rv.length >= 4) {
			Q[0] = rv[3];
		} else {
			Q[0] = 1 - rv[0] * rv[0] - rv[1] * rv[1] - rv[2] * rv[2];
			Q[0] = (Q[0] > 0) ? (float) Math.sqrt(Q[0]) : 0;
		}
		Q[1] = -rv[0];
		Q[2] = -rv[1];
		Q[3] = -rv[2];
	}

	// 16位补码转为有符号整数
	int signInt(int int16) {
		// When bit 15 is set, the magnitude is found by subtracting one and inverting within 16
		// bits. Example: 0xFFFF → 0xFFFE → inverted 0x0001 → -1; 0x8000 gives -32768.
		int sign = (int16 & 0x8000) != 0 ? -1 : 1;
		int ret = int16;
		if (sign == -1) {
			ret = int16 & 0xffff;
			ret--;
			ret = ~ret;
			ret = ret & 0xffff;
			ret = sign * ret;
		}

		String a = String.format("%04X", int16);
		return ret;
	}

	float msToAngle(float ms) {
		// Treats the input as milli-g and clamps the ratio to ±1 so asin stays defined, then
		// returns degrees; 500 gives 30.
		float ratio = ms / 1000;
		if (ratio > 1) ratio = 1;
		else if (ratio < -1) ratio = -1;

		return (float) Math.toDegrees(Math.asin(ratio));
	}

	/**
	 * Scales raw counts by 0.061 to milli-g; 16384 counts give 999.424, which the caller rounds to
	 * 999.
	 */
	float msFrom2g(float lsb) {
		// 2 / 32768
		return 61 * lsb / 1000f;
	}

	/**
	 * Scales raw gyro counts by 4.375 milli-degrees per second; 1000 counts give 4375.
	 */
	float mdpsFrom2000dps(float lsb) {
		return 4.375f * lsb;
	}

	/**
	 * Offsets from 25 °C at 256 counts per degree; 512 counts read 27.0.
	 */
	float degCFromTemp(float lsb) {
		return 25.0f + lsb / 256.0f;
	}

	/**
	 * Configures the chip through a fixed read-modify-write sequence on registers 0x12, 0x10 and
	 * 0x11. Each step runs only when the previous write returned a non-negative result, and the
	 * method returns true only if every write succeeded; the identity read and the boot-wait reads
	 * are not checked.
	 */
	boolean initIc() {
		boolean success = false;
		int ok = -1;

		// 1. Who am I?
		whoAmI = readInt(0x0F);

		// Sets bit 0 of 0x12, then polls up to 20 times 5 ms apart for the chip to clear it; if
		// the bit never clears, setup continues anyway after about 100 ms.
		ok = readInt(0x12);
		ok |= 0x01;
		ok = write(0x12, ok);

		if (ok >= 0) {

			// Waiting for boot procedure complete
			int cnt = 20;
			while (cnt-- > 0) {
				if ((readInt(0x12) & 0x01) == 0) {
					break;
				}
				Utils.sleep(5);
			}

			ok = readInt(0x12);
			// Clears bit 6 of 0x12 and keeps the other bits.
			ok &= 0xBF;
			ok = write(0x12, ok);
			if (ok >= 0) {

				ok = readInt(0x10);
				// For 0x10 and 0x11 the upper nibble is replaced by 1 and the lower nibble kept;
				// the later writes then clear bits 2–3 of 0x10 and replace bits 1–3 of 0x11 with
				// bit 1 alone.
				ok = write(0x10, (ok & 0x0F) | 0x10);

				if (ok >= 0) {

					ok = readInt(0x11);
					ok = write(0x11, (ok & 0x0F) | 0x10);

					if (ok >= 0) {

						ok = readInt(0x10);
						ok = write(0x10, ok & 0xf3);

						if (ok >= 0) {
							ok = readInt(0x11);
							ok = write(0x11, (ok & 0xf1) | 0x02);

							if (ok >= 0) success = true;
						}
					}
				}
			}
		}

		return success;
	}

	@Override
	public void cali(boolean flag) {
		// Starts a calibration of ABJUST_CNT samples; calling again while one runs restarts the
		// count and overwrites the sample slots.
		isCali = flag;
		abjusCnt = ABJUST_CNT;
	}

	@Override
	public boolean handleCmd(int cmd, int[] ints, float[] floats, String[] strs) {
		boolean result = true;
		// Logs every command at error level. Returns false only for unknown ids; a known id with
		// missing arguments still returns true.
		Log.e(TAG, "-------- handleCmd cmdid: " + cmd + " ints: " + Arrays.toString(ints));
		switch (cmd) {

			case 0:
				cali(true);
				break;

			case 4:
				if (Utils.checkIndex(ints, 0)) {
					delay = ints[0];
					if (delay < 40) delay = 40;
				}
				break;

			case 10:
				// Any value other than 1 is stored as -1, and the sign is persisted to slot 3 and
				// republished only when the request differs from the current sign.
				if (Utils.checkIndex(ints, 0) && ints[0] != notInverted) {
					notInverted = ints[0] == 1 ? 1 : -1;
					ModuleSensor.getInstance().update(cmd, new int[]{notInverted});
					sharedUtils.putInt(3, notInverted);
					sharedUtils.flush(3);
				}
				break;

			default:
				result = false;
				break;
		}
		return result;
	}

	@Override
	public boolean flush(int key, IModuleCallback cb) {
		boolean result = true;
		try {
			switch (key) {
				case 1:
					cb.update(key, null, gravity, null);
					break;

				case 2:
					cb.update(key, null, angles, null);
					break;

				case 3:
					cb.update(key, null, linearAcceleration, null);
					break;

				case 10:
					cb.update(key, new int[]{notInverted}, null, null);
					break;

				default:
					result = false;
					break;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}

	int errorCnt = 0;
	float q0=1,q1=0,q2=0,q3=0;
	/**
	 * Runs on the gyro thread once per poll. Status bits select which blocks run: bit 0 the
	 * accelerometer, bit 1 the gyro, bit 2 the temperature. After the reads, okData, poDuTemp and
	 * the rounded angle2Arr are each published only when they differ from the last copy sent.
	 */
	void onReadData() {
		if (!loaded) return;

		int status = readInt(0x1E);

		// Fifty consecutive polls with neither data bit set (about two seconds at the 40 ms
		// default) stop polling and post init 100 ms later; the current poll still finishes.
		if ((status & 0b11) != 0) errorCnt = 0;
		else errorCnt++;

		Handler h = mHandler;
		if (errorCnt >= 50 && h != null) {
			h.removeCallbacks(observer);
			loaded = false;
			h.postDelayed(init, 100);
		}

		if ((status & 0x01) != 0) { // acc
			int[] data = read(6, 0x28);
			int[] gtmp = new int[3];
			for (int i = 0; i < mg.length; i++) {
				// Each axis is built from two bytes, converted to milli-g and clamped to ±2000.
				mg[i] = Math.round(msFrom2g(signInt(Utils.make16Int(data[i * 2 + 1], data[i * 2]))));
				mg[i] = Math.max(-2000, Math.min(mg[i], 2000));
				xl_g[i] = mg[i] / 1000f;
				// Subtracts the calibrated base, clamps again and divides by 100, so a reading
				// 1000 mg above base becomes 10.
				float mgb = Math.max(-2000, Math.min(mg[i] - gravityBase[i], 2000));
				gtmp[i] = mg[i];
				float accel = mgb / 100f;
				// Low-pass filter with alpha 0.8: starting from 0, an input of 10 moves gravity to
				// 2, then 3.6; what remains after subtracting it is the linear acceleration.
				gravity[i] = alpha * gravity[i] + (1 - alpha) * accel;
				linearAccSimples[i][simpleCnt] = accel - gravity[i];
			}
			// CNT_AVER is 1, so each average is just the newest sample.
			linearAcceleration[0] = average(linearAccSimples[0]);
			linearAcceleration[1] = average(linearAccSimples[1]);
			linearAcceleration[2] = average(linearAccSimples[2]);

			//=============================================================
			//===============================下面是上下坡角度计算参数=======================//

			//六面倾角算法
			//======================angle:单位是度0-360========================//
			//G0时，轴向量方向不变
			float angle1;
			// Each angle is the arctangent of one axis over the magnitude of the other two, so it
			// lies between -90 and 90 degrees.
			angle1 = (float) Math.toDegrees(Math.atan(mg[0] / 1000f / Math.sqrt(Math.pow(mg[1] / 1000f, 2) + Math.pow(mg[2] / 1000f, 2))));
			float angle2;
			angle2 = (float) Math.toDegrees(Math.atan(mg[1] / 1000f / Math.sqrt(Math.pow(mg[2] / 1000f, 2) + Math.pow(mg[0] / 1000f, 2))));
			float angle3;
			angle3 = (float) Math.toDegrees(Math.atan(mg[2] / 1000f / Math.sqrt(Math.pow(mg[0] / 1000f, 2) + Math.pow(mg[1] / 1000f, 2))));

//由于angle1本来是180度到负179这一圈变的，大于0小于180之间的一个值，将其扭到正0度到360度这一圈

			if (mg[1] > 0)//Y轴向量大于0，角度为180度到90度之间的一个数 angle1>0   角度为90度到0度之间的一个数 angle1<0
			{
				// The sign of another axis picks the half-circle, and negative results gain 360,
				// unfolding the angle to 0–360. Example: angle1 = 30 with mg[1] > 0 becomes 150;
				// angle1 = -30 with mg[1] ≤ 0 becomes 330.
				if (angle1 > 0)
					cangle[0] = 180 - angle1;
				else
					cangle[0] = -180 - angle1;     //此时角度为负值，那么应该将角度值换算成0度到360度的角度   负180-负180度=0 ; 负90-负180=90
			}
			else
				cangle[0] = angle1;

			
			
			if (cangle[0] < 0)                                           //角度在0到180度的正值，不需要变化
				cangle[0] = cangle[0] + 360.0f;

//由于angle2本来是180度到负179这一圈变的，大于0小于180之间的一个值，将其扭到正0度到360度这一圈
			if (mg[2] < 0)//Z轴信号小于0，角度信号大于0
			{
				// Same unfolding for angle2, keyed on mg[2] being negative: 40 becomes 140.
				if (angle2 > 0) // 0~90我们要把它放180~270之内
					cangle[1] = 180 - angle2;
				else
					cangle[1] = -180 - angle2;     //此时角度为负值，那么应该将角度值换算成0度到360度的角度  负180-负140=-40   负179- 负150 =-29   
			}
			else
				cangle[1] = angle2;         //大于0度的值，直接用
			
			if (cangle[1] < 0)
				cangle[1] = cangle[1] + 360.0f;

			

			//第三个值根据Y轴的信号，来判断大于180还是小于180
			if (mg[1] > 0)
			{
				if (angle3 > 0)//大于0，那么度数应该是 180- angle3
					cangle[2] = 180 - angle3;
				else
					cangle[2] = -180 - angle3;
			}
			else
				cangle[2] = angle3;

			if (cangle[2] < 0)
				cangle[2] = cangle[2] + 360.0f;

			float cangle2[]=new float[3];
			//基准调整，有待提高
			for (int i = 0; i < cangle2.length; i++) {
				// Subtracts the calibrated origin and wraps the result into -180..180. Example:
				// cangle 10 with origin 350 gives -340, then 20; cangle 350 with origin 0 gives
				// -10.
				cangle2[i] = cangle[i] - corr_dataBak[i];
				if (cangle2[i] < 0) cangle2[i] = cangle2[i] + 360;
				if (cangle2[i] > 360.0) cangle2[i] = (float) 360.0;
				if (cangle2[i] > 180.0) cangle2[i] = cangle2[i] - 360;
			}

			int[] tmp  = new int[3];
			tmp[0] = (int) cangle2[0]; tmp[1] = (int) cangle2[1]; tmp[2]=(int) cangle2[2];//上下坡转向角计算

			corr_data[0] = cangle2[0];
			corr_data[1] = cangle2[1];
			corr_data[2] = cangle2[2];

			// Slides the slope window: the oldest of five Z values drops out and corr_data[2]
			// joins at the end.
			for (int i = 0; i < poDuDataBak.length - 1; i++) {
				poDuDataBak[i] = poDuDataBak[i + 1];
			}
			poDuDataBak[poDuDataBak.length - 1] = corr_data[2];

			for (int i = 0; i < poDuDataBak.length; i++) {
				poDuData[i] = poDuDataBak[i];
			}

			// Bubble-sorts the copy in ascending order; the middle three are then averaged into a
			// trimmed mean. Example: {1, 2, 3, 4, 100} averages 2, 3 and 4 to 3, ignoring the
			// spike.
			for (int i = 0; i < poDuData.length; i++) {
				for (int j = poDuData.length - 1; j > i; j--) {
					if (poDuData[j] < poDuData[j - 1]) {
						float c = poDuData[j - 1];
						poDuData[j - 1] = poDuData[j];
						poDuData[j] = c;
					}
				}
			}
			for (int i = 0; i < poDu[2].length; i++) {
				poDu[2][i] = poDuData[i + 1];                //去掉最大值和最小值以外的其他值
			}
			poDuTemp[2] = average(poDu[2]);                    //上下坡角
			// A trimmed slope beyond ±2 degrees sets okData[0] to 1 or -1.
			if (poDuTemp[2] > 2.)
				okData[0] = 1;
			else if (poDuTemp[2] < -2.)
				okData[0] = -1;
			else
				okData[0] = 0;

			//=======================================获取转向角参数===============================================//
			for (int i = 0; i < yawDataBak.length - 1; i++) {
				// Same five-sample trimmed mean for corr_data[0], landing in poDuTemp[0]; no
				// threshold is applied to it here.
				yawDataBak[i] = yawDataBak[i + 1];
			}
			yawDataBak[yawDataBak.length - 1] = corr_data[0];

			for (int i = 0; i < yawDataBak.length; i++) {
				yawData[i] = yawDataBak[i];
			}

			for (int i = 0; i < yawData.length; i++) {
				for (int j = yawData.length - 1; j > i; j--) {
					if (yawData[j] < yawData[j - 1]) {
						float c = yawData[j - 1];
						yawData[j - 1] = yawData[j];
						yawData[j] = c;
					}
				}
			}
			for (int i = 0; i < poDu[2].length; i++) {
				poDu[0][i] = yawData[i + 1];                //去掉最大值和最小值以外的其他值
			}
			poDuTemp[0] = average(poDu[0]);
			//====================================================================

			//=====================校准==========================


			if (isCali)//无论熄火与否都会校准
			{
				// abjusCnt runs from 14 down to 0 across 15 polls, filling the sample slots; the
				// 16th poll drives it below zero and commits the averages.
				abjusCnt --;
				if (abjusCnt < 0) { // 校准完成，退出校准标志，写入校准数据到ROM中
					isCali = false;
					// The gravity base comes from this poll's raw reading only, not an average; Z
					// minus 1000 makes that same reading produce +1000 mg after subtraction.
					gravityBase[0] = gtmp[0];
					gravityBase[1] = gtmp[1];
					gravityBase[2] = gtmp[2] - 1000;//定义当车在水平面的时候Z轴的值应该是1000
					sharedUtils.putIntArray(0, gravityBase);
					sharedUtils.flush(0);


					for (int i = 0; i < corr_dataBak.length; i++) {    //把当前采样的数据做了个平均，求平均值叫做基准值
						// Averages the raw unfolded angles collected in corrPdTmp into the new
						// origin, stored ×10000 in slot 2.
						corr_dataBak[i] = average(corrPdTmp[i]);    //基本朝向角度自动校正
						corr_dataBase[i] = (int) (corr_dataBak[i] * 10000);
					}
					sharedUtils.putIntArray(2, corr_dataBase);    //原点校正，将校准后的原点写到flash中，这样以后就是新原点了
					sharedUtils.flush(2);

					for (int i = 0; i < angles.length; i++) {
						// The gyro base is the mean of the sampled angles, stored ×100 in slot 1.
						angle_bak[i] = average(corrTmp[i]);        //0 1 2 基准原点
						angleBase[i] = (int) (angle_bak[i] * 100);
					}
					sharedUtils.putIntArray(1, angleBase);    //原点校正   0，x轴基准原点 1，y轴基准原点 2，Z轴基准原点
					sharedUtils.flush(1);
				} else { // 校准数据填充
					// Samples angles as left by the latest gyro block, which may come from an
					// earlier poll.
					corrTmp[0][abjusCnt] = angles[0];
					corrTmp[1][abjusCnt] = angles[1];
					corrTmp[2][abjusCnt] = angles[2];

					corrPdTmp[0][abjusCnt] = cangle[0];
					corrPdTmp[1][abjusCnt] = cangle[1];
					corrPdTmp[2][abjusCnt] = cangle[2];
				}
			}
			//=====================校准  end==================================

			simpleCnt++;
			// Keeps simpleCnt within the CNT_AVER slots of the sample ring.
			if (simpleCnt >= CNT_AVER) simpleCnt = 0;

			gtmps = gtmp;

			for (int i = 0; i < gravity2ui.length; i++) {//重力加速度取小数点后3位
				// Rounds half-up to 3 decimals for gravity and 2 for linear acceleration before
				// publishing.
				gravity2ui[i] = new BigDecimal(gravity[i]).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
				linearAcc2ui[i] = new BigDecimal(linearAcceleration[i]).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();

				//过滤加速度
				int j = 0;
				// Both history buffers shift left and take the newest value ×100 at the end: five
				// slots in linearAcc2uiBak, three in linearAcc2uiBak2.
				for (j = 0; j < linearAcc2uiBak[i].length - 1; j++) {
					linearAcc2uiBak[i][j] = linearAcc2uiBak[i][j + 1];
				}
				linearAcc2uiBak[i][j] = linearAcc2ui[i] * 100.0f;

				for (j = 0; j < linearAcc2uiBak2[i].length - 1; j++) {
					linearAcc2uiBak2[i][j] = linearAcc2uiBak2[i][j + 1];
				}
				linearAcc2uiBak2[i][j] = linearAcc2ui[i] * 100.0f;

			}


			float inf = 0;
			// inf is the sum of the absolute values of the two newest Y samples; 1.5 and -1.2 give
			// 150 + 120 = 270.
			if (linearAcc2uiBak2[1][2] > 0)
				inf = inf + linearAcc2uiBak2[1][2];
			else
				inf = inf - linearAcc2uiBak2[1][2];

			if (linearAcc2uiBak2[1][1] > 0)
				inf = inf + linearAcc2uiBak2[1][1];
			else
				inf = inf - linearAcc2uiBak2[1][1];


			// Keeps the last three inf values in accDataSum[0]; only the latest two are compared.
			accDataSum[0][0] = accDataSum[0][1];
			accDataSum[0][1] = accDataSum[0][2];
			accDataSum[0][2] = inf;

			// Both of the last two sums must pass a level, so a single spike cannot raise
			// okData[3]. Example: 300 and 280 both pass 270 but not 540, giving 3.
			if ((accDataSum[0][1] > vibrationLevel[3]) && (accDataSum[0][2] > vibrationLevel[3]))
				okData[3] = 4;    //如果连续2次采样值，都大于第3的值，就置位第3，不能只靠一个值来判断
			else if ((accDataSum[0][1] > vibrationLevel[2]) && (accDataSum[0][2] > vibrationLevel[2]))
				okData[3] = 3;
			else if ((accDataSum[0][1] > vibrationLevel[1]) && (accDataSum[0][2] > vibrationLevel[1]))
				okData[3] = 2;
			else if ((accDataSum[0][1] > vibrationLevel[0]) && (accDataSum[0][2] > vibrationLevel[0]))
				okData[3] = 1;
			else
				okData[3] = 0;

			// Keys 1 and 3 receive the rounded values.
			ModuleSensor.getInstance().update(1, null, gravity2ui, null);    //SensorChip g值
			ModuleSensor.getInstance().update(3, null, linearAcc2ui, null);    //SensorChip 加速度值

			int accSUM1 = (int) accDataSum[1][2];
			int accSUM0 = (int) accDataSum[0][2];
			//下面是显示传感器信息的代码
			if (okData[1] == -1)//转向判断
			{
				// The nested branches only choose the turn and speed labels of the same debug line
				// sent to the message view.
				if (okData[2] == -1)//加减速判断
					ObjApp.getMsgView().msg(LogType.SENSOR, String.format("上下坡角度: %3.2f,  %4.2f,  %4.2f, 结果：%4d，%4d，%4d，%4d  左转  ,加速中！！！tim:%3d,%3d,%3d,转角：%3.2f,ACCSUM:%4d,%4d,spd:%3d,%3d,T:%3.2f", corr_data[2], poDuTemp[2], poDuTemp[0], okData[0], okData[1], okData[2], okData[3], accSmallDataTime, accBigDataTime, brakeActionTime, angle2Arr[angle2Arr.length - 1], accSUM1, accSUM0, DataMain.sGpsSpeed, acc, temperatureChip));
				else if(okData[2] == 1)
					ObjApp.getMsgView().msg(LogType.SENSOR, String.format("上下坡角度: %3.2f,  %4.2f,  %4.2f, 结果：%4d，%4d，%4d，%4d  左转  ,减速中！！！tim:%3d,%3d,%3d,转角：%3.2f,ACCSUM:%4d,%4d,spd:%3d,%3d,T:%3.2f", corr_data[2], poDuTemp[2], poDuTemp[0], okData[0], okData[1], okData[2], okData[3], accSmallDataTime, accBigDataTime, brakeActionTime, angle2Arr[angle2Arr.length - 1], accSUM1, accSUM0, DataMain.sGpsSpeed, acc, temperatureChip));
				else
					ObjApp.getMsgView().msg(LogType.SENSOR, String.format("上下坡角度: %3.2f,  %4.2f,  %4.2f, 结果：%4d，%4d，%4d，%4d  左转  ,---------tim:%3d,%3d,%3d,转角：%3.2f,ACCSUM:%4d,%4d,spd:%3d,%3d,T:%3.2f", corr_data[2], poDuTemp[2], poDuTemp[0], okData[0], okData[1], okData[2], okData[3], accSmallDataTime, accBigDataTime, brakeActionTime, angle2Arr[angle2Arr.length - 1], accSUM1, accSUM0, DataMain.sGpsSpeed, acc, temperatureChip));
			}
			else if(okData[1] == 1)
			{
				if (okData[2] == -1)//加减速判断
					ObjApp.getMsgView().msg(LogType.SENSOR, String.format("上下坡角度: %3.2f,  %4.2f,  %4.2f, 结果：%4d，%4d，%4d，%4d  右转  ,加速中！！！tim:%3d,%3d,%3d,转角：%3.2f,ACCSUM:%4d,%4d,spd:%3d,%3d,T:%3.2f", corr_data[2], poDuTemp[2], poDuTemp[0], okData[0], okData[1], okData[2], okData[3], accSmallDataTime, accBigDataTime, brakeActionTime, angle2Arr[angle2Arr.length - 1], accSUM1, accSUM0, DataMain.sGpsSpeed, acc, temperatureChip));
				else if(okData[2] == 1)
					ObjApp.getMsgView().msg(LogType.SENSOR, String.format("上下坡角度: %3.2f,  %4.2f,  %4.2f, 结果：%4d，%4d，%4d，%4d  右转  ,减速中！！！tim:%3d,%3d,%3d,转角：%3.2f,ACCSUM:%4d,%4d,spd:%3d,%3d,T:%3.2f", corr_data[2], poDuTemp[2], poDuTemp[0], okData[0], okData[1], okData[2], okData[3], accSmallDataTime, accBigDataTime, brakeActionTime, angle2Arr[angle2Arr.length - 1], accSUM1, accSUM0, DataMain.sGpsSpeed, acc, temperatureChip));
				else
					ObjApp.getMsgView().msg(LogType.SENSOR, String.format("上下坡角度: %3.2f,  %4.2f,  %4.2f, 结果：%4d，%4d，%4d，%4d  右转  ,--------tim:%3d,%3d,%3d,转角：%3.2f,ACCSUM:%4d,%4d,spd:%3d,%3d,T:%3.2f", corr_data[2], poDuTemp[2], poDuTemp[0], okData[0], okData[1], okData[2], okData[3], accSmallDataTime, accBigDataTime, brakeActionTime, angle2Arr[angle2Arr.length - 1], accSUM1, accSUM0, DataMain.sGpsSpeed, acc, temperatureChip));
			}
			else
			{
				if (okData[2] == -1)//加减速判断
					ObjApp.getMsgView().msg(LogType.SENSOR, String.format("上下坡角度: %3.2f,  %4.2f,  %4.2f, 结果：%4d，%4d，%4d，%4d -----,加速中！！！tim:%3d,%3d,%3d,转角：%3.2f,ACCSUM:%4d,%4d,spd:%3d,%3d,T:%3.2f", corr_data[2], poDuTemp[2], poDuTemp[0], okData[0], okData[1], okData[2], okData[3], accSmallDataTime, accBigDataTime, brakeActionTime, angle2Arr[angle2Arr.length - 1], accSUM1, accSUM0, DataMain.sGpsSpeed, acc, temperatureChip));
				else if(okData[2] == 1)
					ObjApp.getMsgView().msg(LogType.SENSOR, String.format("上下坡角度: %3.2f,  %4.2f,  %4.2f, 结果：%4d，%4d，%4d，%4d -----,减速中！！！tim:%3d,%3d,%3d,转角：%3.2f,ACCSUM:%4d,%4d,spd:%3d,%3d,T:%3.2f", corr_data[2], poDuTemp[2], poDuTemp[0], okData[0], okData[1], okData[2], okData[3], accSmallDataTime, accBigDataTime, brakeActionTime, angle2Arr[angle2Arr.length - 1], accSUM1, accSUM0, DataMain.sGpsSpeed, acc, temperatureChip));
				else
					ObjApp.getMsgView().msg(LogType.SENSOR, String.format("上下坡角度: %3.2f,  %4.2f,  %4.2f, 结果：%4d，%4d，%4d，%4d------,--------tim:%3d,%3d,%3d,转角：%3.2f,ACCSUM:%4d,%4d,spd:%3d,%3d,T:%3.2f", corr_data[2], poDuTemp[2], poDuTemp[0], okData[0], okData[1], okData[2], okData[3], accSmallDataTime, accBigDataTime, brakeActionTime, angle2Arr[angle2Arr.length - 1], accSUM1, accSUM0, DataMain.sGpsSpeed, acc, temperatureChip));
			}
		}


		if ((status & 0x02) != 0) { // angle speed
			// Gyro block: six bytes from 0x22 are converted to milli-degrees per second, then
			// scaled by 0.001 and signed by notInverted; 1000 counts give 4.375.
			int[] data = read(6, 0x22);
			float[] dps = new float[3];
			for (int i = 0; i < dps.length; i++) {
				dps[i] = mdpsFrom2000dps(signInt(Utils.make16Int(data[i * 2 + 1], data[i * 2])));
			}

			float dpu = 0.001f;
			float[] angle = new float[]{dps[0] * dpu, dps[1] * dpu, dps[2] * dpu};

			angles[0] = angle[0] * notInverted;
			angles[1] = angle[1] * notInverted;
			angles[2] = angle[2] * notInverted;

			// Only the first and last slots of angle2Arr are filled; the last, Y minus its base,
			// sets okData[1] to 1 or -1 when beyond ±5.
			angle2Arr[0] = angles[0] - angle_bak[0];    //角度
			angle2Arr[angle2Arr.length - 1] = angles[1] - angle_bak[1];  //转向判定角度

			if (angle2Arr[angle2Arr.length - 1] > 5.0f) {
				okData[1] = 1;
			} else if (angle2Arr[angle2Arr.length - 1] < -5.0f) {
				okData[1] = -1;
			} else {
				okData[1] = 0;
			}
		}

		// Requires handleActionTmr, advanced by the 40 ms timer, to reach 25, so the temperature
		// is read at most about once a second.
		if ((status & 0x04) != 0 && handleActionTmr >= 25) { // degC
			handleActionTmr = 0;
			int[] data = read(2, 0x20);
			float temp = degCFromTemp(signInt(Utils.make16Int(data[1], data[0])));
			// temperatureChip starts at -10000, which no reading can produce, so the first reading
			// is always published under key 8.
			if (temp != temperatureChip) {
				temperatureChip = temp;
				ModuleSensor.getInstance().update(8, null, new float[]{temperatureChip}, null);
			}
		}

		if (!Arrays.equals(okData2Ui, okData)) {    //如果上下坡角度等信息更新的话，就发送出去
			// Stores a copy because okData keeps changing in place; comparing against the same
			// array would never see a change.
			okData2Ui = Arrays.copyOf(okData, okData.length);
			ModuleSensor.getInstance().update(5, okData2Ui);    //专门发送坡度相关信息
		}
		if (!Arrays.equals(poDu2Ui, poDuTemp)) {
			poDu2Ui = Arrays.copyOf(poDuTemp, poDuTemp.length);
			ModuleSensor.getInstance().update(9, null, poDu2Ui, null);
		}

		float[] tmpArr = new float[angle2Arr.length];
		for (int i = 0; i < angle2Arr.length; i++) {
			// Rounding to 2 decimals keeps changes smaller than half a hundredth from triggering a
			// publish under key 6.
			tmpArr[i] = new BigDecimal(angle2Arr[i]).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
		}
		if (!Arrays.equals(tmpArr, angle2ui)) {
			angle2ui = Arrays.copyOf(tmpArr, tmpArr.length);
			ModuleSensor.getInstance().update(6, null, angle2ui, null);    //专门发送转向角度相关信息
		}
	}

	private float temperatureChip = -10000;

}
