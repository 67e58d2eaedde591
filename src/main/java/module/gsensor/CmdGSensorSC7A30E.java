/*
 * Drives an SC7A30E accelerometer directly over I2C: cmdIn opens a bus chosen by chip type, runs
 * register setup and, if that succeeds, schedules a 500 ms monitor that reads the three axes,
 * publishes them through HandlerGSensor and calls lockRecord(1) when any axis passes the work
 * threshold. Settings use the same DataGSensor fields, callback slots and persistence as
 * CmdGSensor, but only standby sensitivity is written to the chip and on/off goes through a JNI
 * power call. An ACC-on event pauses detection for 30 seconds.
 */
package module.gsensor;

import android.util.Log;

import app.ObjApp;

import chip.DataChip;
import chip.HandlerChip;

import com.valdetra.jni.ToolsJni;

import module.main.DataMain;
import module.main.EventMain;

import util.I2c;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.ToolkitMath;

public class CmdGSensorSC7A30E implements ICmdGSensor {
	public static final int INDEX_ON = 0;
	public static final int INDEX_SENSITIVITY_WORK = 1;
	public static final int INDEX_SENSITIVITY_STANDBY = 2;
	public static final int INDEX_STANDBY_RECORD_TIME = 3;
	public static final int INDEX_STANDBY_COLLISION_SCREEN_ON = 4;
	public static final int INDEX_SLEEP_30S_COLLISION_RECORD = 5;
	public static final int INDEX_CNT = 6;

	private final String TAG="gsensor";                           // log的TAG

	private I2c mI2C = new I2c();
	/**
	 * Slave address passed to every readReg and writeReg call in this class.
	 */
	public static int sSlaveAddrSC7A30E = 0x1d;
	
	/**
	 * Static, so shared by all instances; the monitor skips register reads while it is false.
	 */
	private static boolean initOk = false;                  //是否初始化正常

	/**
	 * Indexed by the clamped DataGSensor.sSensitivityWork and compared against each axis's
	 * high-byte magnitude in the monitor.
	 */
	private static int[] sensitivityWorkLevel = {0x1c,0x30,0x41,0x50,0x5a};    //加速度阈值
	private static int[] sensitivityStandbyLevel = {0x05,0x0a,0x14,0x1e,0x28};
	
	private SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getName(), INDEX_CNT);
	
	@Override
	public void cmdIn() {
		// Chip id 4 uses bus 4, otherwise chip 5 uses bus 2; with neither, open is not called.
		if(DataChip.getChipId() == 4) {
			mI2C.open("/dev/i2c-4");
        } else if (HandlerChip.fromChip(5)) {
        	mI2C.open("/dev/i2c-2");
        }
		
		int ret = sc7a30e_Init();
		// Park-monitor setup and the 500 ms monitor start only when the summed init writes are
		// non-negative; preferences, listeners and settings below are set up either way.
		if(ret >= 0) {
			sc7a30e_Park_Moniter_Config();          // 停车检测配置
			initOk = true;
			
			HandlerGSensor.add500msTick(monitor);
		}

		mSph.addTick();
		
		EventMain.NE_ACC_ON.addNotify(mAccOn, 0);
		EventMain.NE_MCU_ON.addNotify(mMcuOn, 1);
		// Runs after park-monitor setup, so the stored standby level written by sensitivityStandby
		// replaces the 0x05 that setup put in register 0x3a.
		loadCfg();
	}

	@Override
	public void cmdOut() {
		HandlerGSensor.remove500msTick(monitor);
		mSph.removeTick();
		
		EventMain.NE_MCU_ON.removeNotify(mMcuOn);
		EventMain.NE_ACC_ON.removeNotify(mAccOn);
	}

	// returns the sum of the I2C write results, negative on failure
	private int sc7a30e_Init() {
		int ret = 0;
		ret += writeReg(sSlaveAddrSC7A30E,0x22,0x00);
		ret += writeReg(sSlaveAddrSC7A30E,0x38,0x00);
		ret += writeReg(sSlaveAddrSC7A30E,0x24,0x80);
		ret += writeReg(sSlaveAddrSC7A30E,0x20,0x38);
		ret += writeReg(sSlaveAddrSC7A30E,0x21,0x0d);
		ret += writeReg(sSlaveAddrSC7A30E,0x23,0x80);
		return ret;
	}
	//----------------初始化停车/熄火后配置----------------
	private void sc7a30e_Park_Moniter_Config() {
		writeReg(sSlaveAddrSC7A30E,0x25,0x02);
		writeReg(sSlaveAddrSC7A30E,0x3a,0x05);
		writeReg(sSlaveAddrSC7A30E,0x3b,0x7f);
		writeReg(sSlaveAddrSC7A30E,0x3c,0x05);
		writeReg(sSlaveAddrSC7A30E,0x38,0x15);
		writeReg(sSlaveAddrSC7A30E,0x22,0x80);
	}
	// 将补码形式的轴数据转换为绝对值
	private int sc7a30e_AxisDataCalc(int data) {
		int temp = 0;
		// Bit 7 marks a negative byte, whose magnitude is 0x100 minus the value: 0xF0 gives 16,
		// 0x80 gives 128, while 0x30 stays 48.
		if((data>>7&0x01)==0x01)   {
			temp = 0xff-data+1;
		} else  {                           // 如果为正的
			temp = data;
		}
		return temp;
	}

	private int writeReg(int SlaveAddr, int regAddr, int value) {
		return mI2C.write(SlaveAddr, regAddr, value);
	}

	private int readReg(int SlaveAddr, int regAddr) {
		return mI2C.read(SlaveAddr, regAddr);
	}
	
	private void loadCfg() {
		on(mSph.getLastPut(INDEX_ON, DataGSensor.sOnDef));
		sensitivityWork(mSph.getLastPut(INDEX_SENSITIVITY_WORK, DataGSensor.sSensitivityWorkDef));
		sensitivityStandby(mSph.getLastPut(INDEX_SENSITIVITY_STANDBY, DataGSensor.sSensitivityStandbyDef));
		standbyRecordTime(mSph.getLastPut(INDEX_STANDBY_RECORD_TIME, DataGSensor.sStandbyRecordTimeDef));
		standbyCollisionScreenOn(mSph.getLastPut(INDEX_STANDBY_COLLISION_SCREEN_ON, DataGSensor.sStandbyCollisionScreenOnDef));
		sleep30SCollisionRecord(mSph.getLastPut(INDEX_SLEEP_30S_COLLISION_RECORD, DataGSensor.sSleep30sCollisionRecordDef));
	}

	/**
	 * Set to 30000 by mAccOn and lowered by 500 per monitor tick, so detection is skipped for 60
	 * ticks; static, so shared across instances.
	 */
	private static int accDelayTime = 0;							// ACC on 后暂停碰撞检测的剩余时间(ms)
	
	@Override
	public void on(int value) {
		switch(value) {
		case 2:
			on(DataGSensor.sOn != 0 ? 0 : 1);
			break;
			
		case 0:
			updateOn(0);
			break;
			
		case 1:
			updateOn(1);
			break;
		}
	}
	
	private void updateOn(int on) {
		if(DataGSensor.sOn != on) {
			DataGSensor.sOn = on;
			ModuleCallbackList.update(DataGSensor.MCLS, 3, on);
			mSph.putDelay(INDEX_ON, on);
			// The JNI power call sits inside the change check, so on() with the value already in
			// DataGSensor.sOn, including from loadCfg, sends no power command.
			ToolsJni.cmd_153_gsensor_power_onoff(on);
		}
	}

	@Override
	public void sensitivityWork(int value) {
		// Only stores and persists the level; the chip is not written because the monitor reads
		// DataGSensor.sSensitivityWork on each tick.
		value = ToolkitMath.clamp(value, 0, 4);
		
		if(DataGSensor.sSensitivityWork != value) {
			DataGSensor.sSensitivityWork = value;
			ModuleCallbackList.update(DataGSensor.MCLS, 4, value);
			mSph.putDelay(INDEX_SENSITIVITY_WORK, value);
		}
	}

	@Override
	public void sensitivityStandby(int value) {
		value = ToolkitMath.clamp(value, 0, 4);
		// Written on every call, even when unchanged, e.g. level 3 writes 0x1e to register 0x3a.
		writeReg(sSlaveAddrSC7A30E, 0x3a, sensitivityStandbyLevel[value]);
		
		if(DataGSensor.sSensitivityStandby != value) {
			DataGSensor.sSensitivityStandby = value;
			ModuleCallbackList.update(DataGSensor.MCLS, 5, value);
			mSph.putDelay(INDEX_SENSITIVITY_STANDBY, value);
		}
	}

	@Override
	public void standbyRecordTime(int value) {
		value = ToolkitMath.clamp(value, 0, 3);
		if(DataGSensor.sStandbyRecordTime != value) {
			DataGSensor.sStandbyRecordTime = value;
			ModuleCallbackList.update(DataGSensor.MCLS, 6, value);
			mSph.putDelay(INDEX_STANDBY_RECORD_TIME, value);
		}
	}

	@Override
	public void standbyCollisionScreenOn(int value) {
		switch(value) {
		case 2:
			standbyCollisionScreenOn(DataGSensor.sStandbyCollisionScreenOn != 0 ? 0 : 1);
			break;
			
		case 0:
			updateStandbyCollisionScreenOn(0);
			break;
			
		case 1:
			updateStandbyCollisionScreenOn(1);
			break;
		}
	}
	
	private void updateStandbyCollisionScreenOn(int on) {
		if(DataGSensor.sStandbyCollisionScreenOn != on) {
			DataGSensor.sStandbyCollisionScreenOn = on;
			ModuleCallbackList.update(DataGSensor.MCLS, 7, on);
			mSph.putDelay(INDEX_STANDBY_COLLISION_SCREEN_ON, on);
		}
	}

	@Override
	public void sleep30SCollisionRecord(int value) {
		switch(value) {
		case 2:
			sleep30SCollisionRecord(DataGSensor.sSleep30SCollisionRecord != 0 ? 0 : 1);
			break;
			
		case 0:
			updateSleep30SCollisionRecord(0);
			break;

		case 1:
			updateSleep30SCollisionRecord(1);
			break;
		}
	}
	
	private void updateSleep30SCollisionRecord(int on) {
		if(DataGSensor.sSleep30SCollisionRecord != on) {
			DataGSensor.sSleep30SCollisionRecord = on;
			ModuleCallbackList.update(DataGSensor.MCLS, 8, on);
			mSph.putDelay(INDEX_SLEEP_30S_COLLISION_RECORD, on);
		}
	}
	
	/**
	 * Registered on the 500 ms tick by cmdIn and removed by cmdOut; does nothing while
	 * DataGSensor.sOn is 0.
	 */
	private Runnable monitor = new Runnable() {		//循环执行碰撞监测
		
		@Override
		public void run() {
			
			int rawX_L;
			int rawX_H;
			int rawY_L;
			int rawY_H;
			int rawZ_L;
			int rawZ_H;
			
			int accX_L;
			int accX_H;
			int accY_L;
			int accY_H;
			int accZ_L;
			int accZ_H;
			
			int level_work = 0;
			
			if(DataGSensor.sOn != 0)
			{
				// A non-zero sleep-30s setting bypasses the post-ACC pause and runs detection at
				// once, but the countdown does not advance then, so clearing that setting resumes
				// whatever pause remains.
				if(DataGSensor.sSleep30SCollisionRecord == 0 && accDelayTime > 0) { // ACC on 后的延时期间不进行碰撞检测
					
					accDelayTime -= 500;
					
				} else {
					
					if(accDelayTime < 0) accDelayTime = 0;
					
					if(initOk == true) {
						rawX_L = readReg(sSlaveAddrSC7A30E,0x28) & 0xff;				//x 轴加速度
						rawX_H = readReg(sSlaveAddrSC7A30E,0x29) & 0xff;
						rawY_L = readReg(sSlaveAddrSC7A30E,0x2a) & 0xff;				//y 轴加速度
						rawY_H = readReg(sSlaveAddrSC7A30E,0x2b) & 0xff;
						rawZ_L = readReg(sSlaveAddrSC7A30E,0x2c) & 0xff;				//z 轴加速度
						rawZ_H = readReg(sSlaveAddrSC7A30E,0x2d) & 0xff;
						
						accX_L = sc7a30e_AxisDataCalc(rawX_L);
						accX_H = sc7a30e_AxisDataCalc(rawX_H);
						accY_L = sc7a30e_AxisDataCalc(rawY_L);
						accY_H = sc7a30e_AxisDataCalc(rawY_H);
						accZ_L = sc7a30e_AxisDataCalc(rawZ_L);
						accZ_H = sc7a30e_AxisDataCalc(rawZ_H);
						
						Log.d(TAG, "--------------------------");
						Log.d(TAG, "x = " + String.format("%02X ",accX_H) + " y = " + String.format("%02X ",accY_H) + " z = " + String.format("%02X ",accZ_H));
						
						// Magnitudes, not signed values, are published, so opposite directions on
						// an axis report the same pair.
						HandlerGSensor.compassX(accX_H, accX_L);
						HandlerGSensor.compassY(accY_H, accY_L);
						HandlerGSensor.compassZ(accZ_H, accZ_L);
						
						level_work = sensitivityWorkLevel[ToolkitMath.clamp(DataGSensor.sSensitivityWork, 0, 4)];
						// Collision when any axis's high-byte magnitude exceeds the level, e.g.
						// sensitivity 2 gives 0x41, so 0x42 triggers and 0x41 does not; it fires
						// again on every tick the reading stays above.
						if (accX_H > level_work || accY_H > level_work || accZ_H > level_work) {
							
							Log.d(TAG, "发生了碰撞");
							ObjApp.getMsgView().msg("发生了碰撞 DVR拍照");
							HandlerGSensor.lockRecord(1);		//通知锁定当前录像
						}
					}
				}
			}
		}
	};
	
	private Runnable mMcuOn = new Runnable() {
		@Override
		public void run() {
			if(DataMain.sMcuOn != 0) {
				
			}
		}
	};
	
	private Runnable mAccOn = new Runnable() {
		@Override
		public void run() {
			// acc on 后暂停碰撞检测 30S
			accDelayTime = 1000 * 30 ;
		}
	};
}
