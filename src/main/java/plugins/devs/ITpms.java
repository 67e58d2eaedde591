/*
 * Callbacks for changes to a sensor's status, motion, temperature, pressure, battery and mode,
 * each keyed by a string sensor id.
 */
package plugins.devs;

public interface ITpms {
	// 0XFF,0XFF,0XFF
	int UNKNOW=-0xFF_FF_FF; 
	
	void sensorStatusChanged(String id, int status);
	void sensorMotionChanged(String id, int motion);
	void temperatureChanged(String id, float temp, int status);
	void pressureChanged(String id, float psi, int status);
	void batteryChanged(String id, float vol, int status);
	void sensorModeChanged(String id, int sensorMode);
}
