/*
 * Applies G-sensor settings by sending commands through ToolkitDev.writeMcu, mirroring each one
 * into DataGSensor, notifying its callback slot and persisting it through a
 * SharedPreferencesHelper. For any accepted value the device write happens on every call, but the
 * shared field, callback and persistence change only when the value differs, so an unchanged
 * setting still reaches the device. cmdIn starts the preferences tick and subscribes to the MCU-on
 * event, where all six stored settings are pushed again; cmdOut undoes both.
 */
package module.gsensor;

import dev.ToolkitDev;

import module.main.DataMain;
import module.main.EventMain;

import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.ToolkitMath;

public class CmdGSensor implements ICmdGSensor {
	public static final int INDEX_ON = 0;
	public static final int INDEX_SENSITIVITY_WORK = 1;
	public static final int INDEX_SENSITIVITY_STANDBY = 2;
	public static final int INDEX_STANDBY_RECORD_TIME = 3;
	public static final int INDEX_STANDBY_COLLISION_SCREEN_ON = 4;
	public static final int INDEX_SLEEP_30S_COLLISION_RECORD = 5;
	public static final int INDEX_CNT = 6;

	/**
	 * One persisted slot per INDEX_ constant, sized by INDEX_CNT, so adding a setting needs a new
	 * index and a larger count.
	 */
	private SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getName(), INDEX_CNT);
	private Runnable mMcuOn = new Runnable() {
		@Override
		public void run() {
			// Replays only when DataMain.sMcuOn is non-zero, passing each DataGSensor default to
			// getLastPut; because the setters write unconditionally, the device gets the whole
			// configuration even when nothing changed.
			if(DataMain.sMcuOn != 0) {
				on(mSph.getLastPut(INDEX_ON, DataGSensor.sOnDef));
				sensitivityWork(mSph.getLastPut(INDEX_SENSITIVITY_WORK, DataGSensor.sSensitivityWorkDef));
				sensitivityStandby(mSph.getLastPut(INDEX_SENSITIVITY_STANDBY, DataGSensor.sSensitivityStandbyDef));
				standbyRecordTime(mSph.getLastPut(INDEX_STANDBY_RECORD_TIME, DataGSensor.sStandbyRecordTimeDef));
				standbyCollisionScreenOn(mSph.getLastPut(INDEX_STANDBY_COLLISION_SCREEN_ON, DataGSensor.sStandbyCollisionScreenOnDef));
				sleep30SCollisionRecord(mSph.getLastPut(INDEX_SLEEP_30S_COLLISION_RECORD, DataGSensor.sSleep30sCollisionRecordDef));
			}
		}
	};
	
	@Override
	public void cmdIn() {
		mSph.addTick();
		EventMain.NE_MCU_ON.addNotify(mMcuOn, 1);
	}

	@Override
	public void cmdOut() {
		mSph.removeTick();
		EventMain.NE_MCU_ON.removeNotify(mMcuOn);
	}

	@Override
	public void on(int value) {
		// 2 toggles from the current DataGSensor.sOn, e.g. sOn 1 leads to on(0) and writeMcu(179,
		// 1, 0); values other than 0, 1 or 2 are ignored.
		switch(value) {
		case 2:
			on(DataGSensor.sOn != 0 ? 0 : 1);
			break;
			
		case 0:
			ToolkitDev.writeMcu(179, 1, 0);
			updateOn(0);
			break;
			
		case 1:
			ToolkitDev.writeMcu(179, 1, 1);
			updateOn(1);
			break;
		}
	}

	@Override
	public void sensitivityWork(int value) {
		// Out-of-range input is clamped first, so 7 becomes 4 and is sent as 12, and -1 becomes 0
		// and is sent as 8.
		value = ToolkitMath.clamp(value, 0, 4);
		ToolkitDev.writeMcu(176, value + 8);
		
		if(DataGSensor.sSensitivityWork != value) {
			DataGSensor.sSensitivityWork = value;
			ModuleCallbackList.update(DataGSensor.MCLS, 4, value);
			mSph.putDelay(INDEX_SENSITIVITY_WORK, value);
		}
	}

	@Override
	public void sensitivityStandby(int value) {
		value = ToolkitMath.clamp(value, 0, 4);
		ToolkitDev.writeMcu(177, value + 8);
		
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
		
		// record time in seconds: 30, 60, 90, 120
		value = (value + 1) * 30;
		// The seconds value is split big-endian into two bytes, e.g. index 3 gives 120, sent as
		// high 0 and low 120.
		ToolkitDev.writeMcu(178, value >> 8 & 0xff, value & 0xff);
	}

	@Override
	public void standbyCollisionScreenOn(int value) {
		// Uses the same first argument 179 as on() and sleep30SCollisionRecord(), told apart only
		// by the second argument 1, 2 or 3; 2 toggles as in on().
		switch(value) {
		case 2:
			standbyCollisionScreenOn(DataGSensor.sStandbyCollisionScreenOn != 0 ? 0 : 1);
			break;
			
		case 0:
			ToolkitDev.writeMcu(179, 2, 0);
			updateStandbyCollisionScreenOn(0);
			break;
			
		case 1:
			ToolkitDev.writeMcu(179, 2, 1);
			updateStandbyCollisionScreenOn(1);
			break;
		}
	}

	@Override
	public void sleep30SCollisionRecord(int value) {
		switch(value) {
		case 2:
			sleep30SCollisionRecord(DataGSensor.sSleep30SCollisionRecord != 0 ? 0 : 1);
			break;
			
		case 0:
			ToolkitDev.writeMcu(179, 3, 0);
			updateSleep30SCollisionRecord(0);
			break;

		case 1:
			ToolkitDev.writeMcu(179, 3, 1);
			updateSleep30SCollisionRecord(1);
			break;
		}
	}
	
	/**
	 * The equality check keeps repeated calls from re-notifying slot 3 or re-persisting.
	 */
	private void updateOn(int on) {
		if(DataGSensor.sOn != on) {
			DataGSensor.sOn = on;
			ModuleCallbackList.update(DataGSensor.MCLS, 3, on);
			mSph.putDelay(INDEX_ON, on);
		}
	}
	
	private void updateStandbyCollisionScreenOn(int on) {
		if(DataGSensor.sStandbyCollisionScreenOn != on) {
			DataGSensor.sStandbyCollisionScreenOn = on;
			ModuleCallbackList.update(DataGSensor.MCLS, 7, on);
			mSph.putDelay(INDEX_STANDBY_COLLISION_SCREEN_ON, on);
		}
	}
	
	private void updateSleep30SCollisionRecord(int on) {
		if(DataGSensor.sSleep30SCollisionRecord != on) {
			DataGSensor.sSleep30SCollisionRecord = on;
			ModuleCallbackList.update(DataGSensor.MCLS, 8, on);
			mSph.putDelay(INDEX_SLEEP_30S_COLLISION_RECORD, on);
		}
	}
}
