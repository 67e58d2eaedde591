/*
 * Decodes six-value tire sensor frames, keeps the last reading of each sensor keyed by its
 * three-byte id, and sends an update only for the fields that changed. Raw bytes go through
 * onReceive under the object's lock, and Pack sets the frame rules: header 0x55, a fixed six-byte
 * payload and a two's-complement checksum. Pressure is stored in raw units and converted to
 * pressureUnit only when it is sent. register replays the stored values of one field for every
 * known sensor, and in all other cases it hands off to the base class.
 */
package plugins.devs;

import android.util.Log;
import android.util.SparseArray;

import com.valdetra.ipc.IModuleCallback;

import util.Utils;

public class PlugOroTpmsDev extends PluginDevice<PlugOroTpmsDev.Pack> implements SerialPlugin.IPlugin, ITpms
{
	public final static int UNIT_KPA = 0;
	public final static int UNIT_PSI = 1;
	public final static int UNIT_BAR = 2;

	public final int PREESURE = 200;
	public final int TEMPERATURE = 201;
	public final int MODE = 202;
	public final int MOTION_MODE = 203;
	public final int SENSOR_STATE = 204;
	public final int BATTERY = 205;
	public final int PREESURE_UNIT = 206;//unit

	SerialPlugin serialPlugin;

	int pressureUnit = UNIT_KPA;
	/**
	 * Sensors keyed by the 24-bit id built from data[3..5]; each entry keeps the last value of
	 * every field so a repeated value is not reported again.
	 */
	SparseArray<Sensor> mSensors = new SparseArray<PlugOroTpmsDev.Sensor>();

	public PlugOroTpmsDev(int canReceiveCmd, int canSendCmd)
	{
		super(canReceiveCmd, canSendCmd);
		pack = new Pack();
		pack.ready();
	}

	@Override
	public void onHandle(byte[] data)
	{
		// Locks on this so that concurrent onReceive calls cannot interleave bytes in the shared
		// pack.
		synchronized (this)
		{
			onReceive(data);
		}
	}

	@Override
	public void setSerial(SerialPlugin serial)
	{
		this.serialPlugin = serial;
	}

	/**
	 * Scales kPa to the chosen unit: kPa is left unchanged, psi is multiplied by 0.14503776 and
	 * bar by 0.01; e.g. 314 kPa becomes about 45.54 psi or 3.14 bar.
	 */
	float pressureForUnit(float pressure)
	{
		float rate = 1;
		
		if (pressureUnit == UNIT_PSI)
		{
			rate = 0.14503776f;
		} else if (pressureUnit == UNIT_BAR)
		{
			rate = 0.01f;
		}

		return pressure * rate;
	}

	@Override
	public void onHandle(int[] data)
	{
		// data[0] times 3.14 gives pressure, data[1] minus 50 gives temperature, data[2] packs
		// four two-bit fields and data[3..5] form the id; e.g. data[0]=100 gives 314.0 and
		// data[1]=75 gives 25.
		float pressure = data[0] * 3.14f;
		float temperature = data[1] - 50;
		int idp = Utils.make24Int(data[3], data[4], data[5]);
		String id = String.format("%02X%02X%02X", data[3], data[4], data[5]);
		// data[2] is split from the top bits down: 7-6 mode, 5-4 motion, 3-2 status, 1-0 battery;
		// e.g. 0x9D (10 01 11 01) gives mode 2, motion 1, status 3, battery 1.
		int mode = (data[2] >> 6) & 3;
		int motion = (data[2] >> 4) & 3;
		int status = (data[2] >> 2) & 3;
		int battery = data[2] & 3;

		// The first frame for an unknown id creates the sensor with every field at zero, so a
		// first reading of zero for any field sends no update.
		Sensor sensor = mSensors.get(idp, null);
		if (sensor == null)
		{
			sensor = new Sensor();
			sensor.id(id);
			mSensors.put(idp, sensor);
		}

		// Each Sensor setter stores the value and returns true only when it differs, so one frame
		// sends between zero and six updates.
		if (sensor.pressure(pressure))
		{
			float pre = pressureForUnit(pressure);

			// Update
			update(PREESURE, new int[] { -16777215 }, new float[] { pre }, new String[] { sensor.id });
		}
		if (sensor.temperature(temperature))
		{
			update(TEMPERATURE, new int[] { -16777215 }, new float[] { temperature }, new String[] { sensor.id });
		}
		if (sensor.mode(mode))
		{
			update(MODE, new int[] { mode }, null, new String[] { sensor.id });
		}

		if (sensor.status(status))
		{
			update(SENSOR_STATE, new int[] { status }, null, new String[] { sensor.id });
		}

		if (sensor.motion(motion))
		{
			update(MOTION_MODE, new int[] { motion }, null, new String[] { sensor.id });
		}

		if (sensor.batteryWarnning(battery))
		{
			update(BATTERY, new int[] { battery }, null, new String[] { sensor.id });
		}

		Log.e("tpms", String.format(
				"00 senor : [pressure: %.2f, temp: %.2f, id: %d, idName: %s, mode: %d, motion: %d, state: %d, battery: %d]",
				sensor.pressure, sensor.temperature, idp, sensor.id, sensor.mode, sensor.motion, sensor.status,
				sensor.batteryWarnning));
	}

	@Override
	public void sendCommand(int... data)
	{

	}

	@Override
	public boolean register(IModuleCallback callback, int module, int code)
	{
		// With at least one sensor and a non-zero code, this resends the current value of the
		// requested field for every sensor; the callback argument is not used in this branch, and
		// an unknown module returns false.
		int length = mSensors.size();

		boolean flag = true;
		Log.e("test", "-----updateCode :" + module);
		if (length > 0 && code != 0 )
		{

			switch (module)
			{
			case PREESURE:
			{
				for (int i = 0; i < length; i++)
				{
					Sensor sensor = mSensors.valueAt(i);
					// Uses the same conversion as onHandle, so replayed pressures come out in the
					// same unit as live ones.
					float pre = pressureForUnit(sensor.pressure);
					update(PREESURE, new int[] { -16777215 }, new float[] { pre }, new String[] { sensor.id });
				}
			}
				break;

			case TEMPERATURE:
			{
				for (int i = 0; i < length; i++)
				{
					Sensor sensor = mSensors.valueAt(i);
					update(TEMPERATURE, new int[] { -16777215 }, new float[] { sensor.temperature }, new String[] { sensor.id });
				}
			}
				break;

			case MODE:
			{
				for (int i = 0; i < length; i++)
				{
					Sensor sensor = mSensors.valueAt(i);
					update(MODE, new int[] { sensor.mode }, null, new String[] { sensor.id });
				}
			}
				break;

			case MOTION_MODE:
			{
				for (int i = 0; i < length; i++)
				{
					Sensor sensor = mSensors.valueAt(i);
					update(MOTION_MODE, new int[] { sensor.motion }, null, new String[] { sensor.id });
				}
			}
				break;

			case SENSOR_STATE:
			{
				for (int i = 0; i < length; i++)
				{
					Sensor sensor = mSensors.valueAt(i);
					update(SENSOR_STATE, new int[] { sensor.status }, null, new String[] { sensor.id });
				}
			}
				break;

			case BATTERY:
			{
				for (int i = 0; i < length; i++)
				{
					Sensor sensor = mSensors.valueAt(i);
					update(BATTERY, new int[] { sensor.batteryWarnning }, null, new String[] { sensor.id });
				}
			}
				break;

			default:
				flag = false;
				break;
			}
		} else
		{
			flag = super.register(callback, module, code);

		}
		return flag;
	}

	/**
	 * Wraps one sensor id and the float values, with no int array.
	 */
	void update(int cmd, String sensor, float... data)
	{
		update(cmd, null, data, new String[] { sensor });
	}

	@Override
	public void pressureChanged(String sensor, float preessure, int warnning)
	{

	}

	@Override
	public void temperatureChanged(String sensor, float temperature, int warnning)
	{

	}

	@Override
	public void batteryChanged(String sensor, float battery, int warnning)
	{

	}

	@Override
	public void sensorStatusChanged(String sensor, int status)
	{

	}

	@Override
	public void sensorModeChanged(String sensor, int mode)
	{

	}

	@Override
	public void sensorMotionChanged(String sensor, int motion)
	{

	}

	public static class Pack extends DataPack
	{
		int[] header = { 0x55 };

		@Override
		public boolean checksum(int check)
		{
			// The sum starts at 0x55 so the header byte counts, then the low byte is negated; e.g.
			// a payload summing to 0x20 gives 0x75, and the expected check is 0x8B.
			int sum = 0x55;
			for (int i = 0; i < len; i++)
			{
				int bite = data[i] & 0xFF;

				sum = sum + bite;
			}

			sum = (~sum + 1) & 0xFF;

			return sum == check;
		}

		@Override
		public int[] header()
		{
			return header;
		}

		@Override
		public boolean typeBefore()
		{
			// Fixes the payload at six bytes before the base step, matching data[0..5] read in
			// onHandle.
			len = 6;
			return super.typeBefore();
		}

		@Override
		public boolean dataCount(int data)
		{
			return len != null;
		}

		@Override
		public void clear()
		{
			super.clear();
		}
	}

	/**
	 * Last reported values for one sensor; each setter compares, stores on change and reports
	 * whether it changed.
	 */
	public static class Sensor
	{
		float pressure;
		float temperature;
		int mode;
		int motion;
		int status;
		String id = "";
		int batteryWarnning;

		boolean pressure(float pressure)
		{
			boolean result = this.pressure != pressure;
			if (result)
				this.pressure = pressure;
			return result;
		}

		boolean temperature(float temperature)
		{
			boolean result = this.temperature != temperature;
			if (result)
				this.temperature = temperature;
			return result;
		}

		boolean id(String id)
		{
			boolean result = !this.id.equals(id);
			if (result)
				this.id = id;
			return result;
		}

		boolean status(int status)
		{
			boolean result = this.status != status;
			if (result)
				this.status = status;
			return result;
		}

		boolean mode(int mode)
		{
			boolean result = this.mode != mode;
			if (result)
				this.mode = mode;
			return result;
		}

		boolean motion(int motion)
		{
			boolean result = this.motion != motion;
			if (result)
				this.motion = motion;
			return result;
		}

		boolean batteryWarnning(int batteryWarnning)
		{
			boolean result = this.batteryWarnning != batteryWarnning;
			if (result)
				this.batteryWarnning = batteryWarnning;
			return result;
		}
	}
}
