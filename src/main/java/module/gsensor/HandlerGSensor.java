/*
 * Static entry points for the G-sensor module: moduleId swaps the active command implementation,
 * and the other methods push events and readings into DataGSensor and its callback slots. Reading
 * setters notify only when some element changes and pass the DataGSensor array itself, while event
 * methods such as lockRecord notify on every call.
 */
package module.gsensor;

import dev.ToolkitDev;

import util.ModuleCallbackList;
import util.Tick;

public class HandlerGSensor {
	/**
	 * Same id does nothing; otherwise the old command's cmdOut runs before replacement so its
	 * ticks and listeners detach, then cmdIn starts the new one. Ids other than 1 and 2 select the
	 * Stub.
	 */
	public synchronized static void moduleId(int moduleId) {	
		if (DataGSensor.sModuleId != moduleId) {
			DataGSensor.sCmd.cmdOut();
			DataGSensor.sModuleId = moduleId;
			
			switch (moduleId) {
			case 1:
				DataGSensor.sCmd = new CmdGSensor();
				break;
				
			case 2: //启动 SC7A30E 采集 G-Sensor 数据
				DataGSensor.sCmd = new CmdGSensorSC7A30E();
				break;
				
			default:
				DataGSensor.sCmd = new ICmdGSensor.Stub();
				break;
			}
			
			DataGSensor.sCmd.cmdIn();
		}
	}

	public static void startRecordCmd(int on) {
		// Any non-zero value is sent as 1, e.g. on = 5 writes 180, 129, 1.
		ToolkitDev.writeMcu(180, 129, on != 0 ? 1 : 0);
	}
	
	public static void existGSensor(int exist) {
		if (DataGSensor.sExistGSensor != exist) {
			DataGSensor.sExistGSensor = exist;
			ModuleCallbackList.update(DataGSensor.MCLS, 0, exist);
		}
	}
	
	public static void lockRecord(int cmd) {
		// No change check, so each repeated collision from the SC7A30E monitor reaches slot 1
		// again.
		ModuleCallbackList.update(DataGSensor.MCLS, 1, cmd);
	}

	public static void sleepStopRecord(int cmd) {
		ModuleCallbackList.update(DataGSensor.MCLS, 2, cmd);
	}
	
	public static void collisionWakeup(int cmd) {
		ModuleCallbackList.update(DataGSensor.MCLS, 16, cmd);
	}

	public static void altitude(int cmd, int val1, int val2) {
		// The array is updated in place and passed to slot 9 only when at least one of the three
		// values differs.
		if (DataGSensor.sAltitude[0] != cmd
				|| DataGSensor.sAltitude[1] != val1
				|| DataGSensor.sAltitude[2] != val2
				) {
			DataGSensor.sAltitude[0] = cmd;
			DataGSensor.sAltitude[1] = val1;
			DataGSensor.sAltitude[2] = val2;
			ModuleCallbackList.update(DataGSensor.MCLS, 9, DataGSensor.sAltitude);
		}
	}

	public static void height(int cmd, int val1, int val2) {
		if (DataGSensor.sHeight[0] != cmd
				|| DataGSensor.sHeight[1] != val1
				|| DataGSensor.sHeight[2] != val2
				) {
			DataGSensor.sHeight[0] = cmd;
			DataGSensor.sHeight[1] = val1;
			DataGSensor.sHeight[2] = val2;
			ModuleCallbackList.update(DataGSensor.MCLS, 10, DataGSensor.sHeight);
		}
	}

	public static void temperature(int cmd, int val1, int val2) {
		if (DataGSensor.sTemperature[0] != cmd
				|| DataGSensor.sTemperature[1] != val1
				|| DataGSensor.sTemperature[2] != val2
				) {
			DataGSensor.sTemperature[0] = cmd;
			DataGSensor.sTemperature[1] = val1;
			DataGSensor.sTemperature[2] = val2;
			ModuleCallbackList.update(DataGSensor.MCLS, 11, DataGSensor.sTemperature);
		}
	}

	/**
	 * The pair is stored as [high, low]. SC7A30E passes the high byte, then the low byte.
	 */
	public static void compassX(int high, int low) {
		if (DataGSensor.sCompassX[0] != high
				|| DataGSensor.sCompassX[1] != low
				) {
			DataGSensor.sCompassX[0] = high;
			DataGSensor.sCompassX[1] = low;
			ModuleCallbackList.update(DataGSensor.MCLS, 12, DataGSensor.sCompassX);
		}
	}

	/**
	 * Same [high, low] layout as compassX, notifying slot 13; compassZ uses slot 14.
	 */
	public static void compassY(int high, int low) {
		if (DataGSensor.sCompassY[0] != high
				|| DataGSensor.sCompassY[1] != low
				) {
			DataGSensor.sCompassY[0] = high;
			DataGSensor.sCompassY[1] = low;
			ModuleCallbackList.update(DataGSensor.MCLS, 13, DataGSensor.sCompassY);
		}
	}
	
	public static void compassZ(int high, int low) {
		if (DataGSensor.sCompassZ[0] != high
				|| DataGSensor.sCompassZ[1] != low
				) {
			DataGSensor.sCompassZ[0] = high;
			DataGSensor.sCompassZ[1] = low;
			ModuleCallbackList.update(DataGSensor.MCLS, 14, DataGSensor.sCompassZ);
		}
	}

	public static void compassAngle(int cmd, int val) {
		if (DataGSensor.sCompassAngle[0] != cmd
				|| DataGSensor.sCompassAngle[1] != val
				) {
			DataGSensor.sCompassAngle[0] = cmd;
			DataGSensor.sCompassAngle[1] = val;
			ModuleCallbackList.update(DataGSensor.MCLS, 15, DataGSensor.sCompassAngle);
		}
	}

	/**
	 * Delegates to Tick.$500MS; CmdGSensorSC7A30E registers its monitor here.
	 */
	public static void add500msTick(Runnable cmd) {
		Tick.$500MS.addTick(cmd);
	}

	public static void remove500msTick(Runnable cmd) {
		Tick.$500MS.removeTick(cmd);
	}

	public static void add1sTick(Runnable cmd) {
		Tick.$1S.addTick(cmd);
	}

	public static void remove1sTick(Runnable cmd) {
		Tick.$1S.removeTick(cmd);
	}
}
