/*
 * Integer constants for the sensor module, in three groups. Sensor holds the ids given to
 * ModuleSensor.loadSensor, Store holds the calibration and reverse keys, and Options holds the
 * gyro option codes. Values are distinct within each group but repeat across groups.
 */
package module.sensor;

public class FinalSensor {

	public final class Sensor {
		/**
		 * loadSensor has a case for GYRO, SYSTEM_GYRO and LIGHT; UNKNOW has none, so loading it
		 * creates nothing.
		 */
		public static final int GYRO   		= 1;
		public static final int LIGHT		= 3;
		public static final int SYSTEM_GYRO = 2;
		public static final int UNKNOW 		= 0;
	}

	public final class Store {
		private static final int BASE = 0;
		public static final int GYROSENSOR_CALI_ANGLE_DATA = 1;
		/**
		 * COOR_DATA takes BASE, so it is 0; the other keys run from 1 to 5 in a different order
		 * from their declarations.
		 */
		public static final int GYROSENSOR_CALI_COOR_DATA = BASE;
		public static final int GYROSENSOR_CALI_MG_DATA = 4;
		public static final int GYROSENSOR_CALI_PODU_DATA = 2;
		public static final int GYROSENSOR_CALI_ACC_ABS_DATA = 5;
		public static final int GYROSENSOR_REVERSE = 3;
	}

	public final class Options {
		static final int BASE = 0;
		
		/**
		 * CALI is BASE (0); the remaining options count up to 10.
		 */
		public static final int GYROSENSOR_CALI = BASE;
		public static final int GYROSENSOR_GRAVITY = 1;
		public static final int GYROSENSOR_SCOPE = 2;
		public static final int GYROSENSOR_LINEAR_ACCELERATION = 3;
		public static final int GYROSENSOR_DELAY_TIME = 4;
		public static final int GYROSENSOR_OK_DATA = 5;
		public static final int GYROSENSOR_ANGLE2UI = 6;
		public static final int GYROSENSOR_VIBRATIONLEVEL = 7;
		public static final int GYROSENSOR_CHIP_TEMP = 8;
		public static final int GYROSENSOR_PODU = 9;
		public static final int GYROSENSOR_REVERSE = 10;
	}

}
