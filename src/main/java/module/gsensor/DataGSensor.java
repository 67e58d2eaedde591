/*
 * Static state shared by HandlerGSensor and whichever command implementation is active: current
 * settings, their defaults, sensor readings and callback lists.
 */
package module.gsensor;

import util.ModuleCallbackList;

public class DataGSensor {
	public static int sModuleId = 0;
	/**
	 * Starts as the no-op Stub until HandlerGSensor.moduleId selects an implementation.
	 */
	public static ICmdGSensor sCmd = new ICmdGSensor.Stub();
	/**
	 * Indexed by callback slot: 0 to 2 and 16 carry HandlerGSensor events, 3 to 8 settings, 9 to
	 * 15 readings.
	 */
	public static final ModuleCallbackList[] MCLS = new ModuleCallbackList[20];
	public static final ModuleCallbackList CB_LIST = new ModuleCallbackList();

	public static int sExistGSensor;

	public static int sOn;
	public static int sSensitivityWork;
	public static int sSensitivityStandby;
	public static int sStandbyRecordTime;
	public static int sStandbyCollisionScreenOn;
	public static int sSleep30SCollisionRecord;
	
	public static int sOnDef = 1;
	public static int sSensitivityWorkDef = 2;
	public static int sSensitivityStandbyDef = 2;
	public static int sStandbyRecordTimeDef;
	public static int sStandbyCollisionScreenOnDef;
	public static int sSleep30sCollisionRecordDef;

	public static int[] sAltitude = new int[3];
	public static int[] sHeight = new int[3];
	public static int[] sTemperature = new int[3];
	public static int[] sCompassX = new int[2];
	public static int[] sCompassY = new int[2];
	public static int[] sCompassZ = new int[2];
	public static int[] sCompassAngle = new int[2];
}
