/*
 * Decodes MCU frames 0x72 to 0x76 into numbered slots through CanbusFactory.sendParam, and sends
 * clock, compass and two stored settings back through ToolkitDev.writeMcu. The constructor builds
 * clockTask, which onInit queues and onRelease removes. onInit calls mSph.addTick, reads the two
 * stored values from mSph and pushes them to both the slots and the MCU. cmd turns user choices
 * into MCU writes, and its case 1 also stores the pair in mSph so the next onInit resends it. In
 * every write the third value equals the count of bytes that follow it.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import module.main.DataMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import dev.ToolkitDev;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

/**
 * Time, compass and settings module.
 *
 * <p>
 * It sets module options depending on the lock state, queues a clock task that sends
 * the compass sector, hour and minute whenever the second or the 12/24-hour setting
 * changes, and sends two stored values on init.
 * <p>
 * Notes:
 * <ul>
 *   <li>{@code is24HourFlag} is 1 when the 24-hour format is off.</li>
 *
 *   <li>0x72 carries door bits, 0x73 climate values, 0x74 settings, 0x75 the display
 *       name, 0x76 further values.</li>
 * </ul>
 */
public class TimeCompassPanel extends BaseModule {
	/**
	 * stateA and stateB get their final values in onInit, so their defaults here only hold until
	 * then. compassSector stays 255 until clockTask first calls computeCompassSector.
	 */
	public TimeCompassPanel() {
	this.sampleA = 1;
	this.sampleB = 2;
	this.stateA = 3;
	this.stateB = 1;
	this.azimuth = 0.0F;
	this.compassSector = 255;

	// Writes only when the whole-second count or the 12/24 flag has changed since the last run, so
	// several polls within one second send once.
	this.clockTask = new Runnable() {

		@Override
		public void run() {
			Time time = new Time(Time.getCurrentTimezone());
			time.setToNow();
			// Dividing the milliseconds by 1000 drops the fraction, so 12:00:05.2 and 12:00:05.8
			// give the same count.
			long seconds = time.toMillis(false) / 1000L;
			// The flag is compared but not sent, so toggling the system setting only forces an
			// immediate resend.
			int is24Flag = !DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
			if ((TimeCompassPanel.this.lastSecond != seconds) || (TimeCompassPanel.this.is24HourFlag != is24Flag)) {
				TimeCompassPanel.this.lastSecond = seconds;
				TimeCompassPanel.this.is24HourFlag = is24Flag;
				byte hour = (byte) time.hour;
				byte minute = (byte) time.minute;
				// Example: at 14:07 with a 90° heading this writes 227, 87, 8, 0x12, 14, 7 and
				// five zeros.
				ToolkitDev.writeMcu(
					227, 87, 8, (byte) computeCompassSector(),
					hour, minute,
					0, 0, 0, 0, 0
				);
			}
		}
	};

		// Both -1 values are sentinels: seconds are never -1 and the flag is 0 or 1, so the first
		// run always sends.
		this.lastSecond = -1L;
		this.is24HourFlag = -1;
	}

	public SharedPreferencesHelper mSph = new SharedPreferencesHelper(
		getClass().getSimpleName(), 32);
	public long lastSecond;
	public int is24HourFlag;
	public float azimuth;
	public int compassSector;
	public final int sampleA;
	public final int sampleB;
	public int stateA;
	public int stateB;
	public Runnable clockTask;

	/**
	 * The type is at start+1 and there is no length check, so each case relies on the frame
	 * holding its fixed offsets; 0x76 reads up to start+10.
	 */
	@Override
	public void parseFrame(byte[] data, int start, int length) {
	switch (data[(start + 1)]) {
	case 114:
		// Example with doorBits 0b00110 and reverseFlag 0: slot 2 = 1, slot 1 = 0, slot 3 = 1,
		// slot 4 = 0, slot 5 = 0. A nonzero reverseFlag swaps only slots 1 and 2.
		int doorBits = data[(start + 5)];
		if (CanBusState.reverseFlag == 0) {
				CanbusFactory.sendParam(2, doorBits >> 1 & 0x1);
				CanbusFactory.sendParam(1, doorBits & 0x1);
			} else {
				CanbusFactory.sendParam(1, doorBits >> 1 & 0x1);
				CanbusFactory.sendParam(2, doorBits & 0x1);
			}
		CanbusFactory.sendParam(4, doorBits >> 3 & 0x1);
		CanbusFactory.sendParam(3, doorBits >> 2 & 0x1);
				CanbusFactory.sendParam(5, doorBits >> 4 & 0x1);
		break;
	case 115:
		// These are signed bytes, but each shift is followed by a mask, so bit 7 still reads as 0
		// or 1.
		int statusBits = data[(start + 2)];
		int statusBits2 = data[(start + 3)];
			int leftTemp = data[(start + 4)] & 0xFF;
				int rightTemp = data[(start + 5)] & 0xFF;
		int blowBits = data[(start + 6)];
				int fanLevel = data[(start + 7)];
		int nibbleBits = data[(start + 8)];
		CanbusFactory.sendParam(10, statusBits >> 7 & 0x1);
		CanbusFactory.sendParam(13, statusBits >> 3 & 0x1);
		CanbusFactory.sendParam(62, statusBits >> 2 & 0x1);
		CanbusFactory.sendParam(12, statusBits >> 1 & 0x1);
		CanbusFactory.sendParam(67, statusBits & 0x1);
		CanbusFactory.sendParam(15, statusBits2 >> 7 & 0x1);
				CanbusFactory.sendParam(11, statusBits2 >> 6 & 0x1);
		// The property defaults to false, which sends the left value to slot 27 and the right
		// value to slot 28.
		if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
					CanbusFactory.sendParam(27, rightTemp);
					CanbusFactory.sendParam(28, leftTemp);
				} else {
					CanbusFactory.sendParam(27, leftTemp);
					CanbusFactory.sendParam(28, rightTemp);
				}
		// Slot 19 is set by bit 7 or bit 6. Slot 20 is set by any of bits 6, 5 and 4. Example:
		// blowBits 0x40 sends 18=0, 19=1, 20=1.
		boolean canbusFlag = (blowBits >> 7 & 0x1) == 1;
		boolean backcarFlag;
		boolean optiFlag = (blowBits >> 6 & 0x1) == 1;
		if (optiFlag) {
					canbusFlag = true;
					backcarFlag = true;
				} else {
					backcarFlag = false;
				}
		boolean linkFlag = (blowBits >> 5 & 0x1) == 1;
				if (linkFlag) {
					backcarFlag = true;
				}
		boolean soundFlag = (blowBits >> 4 & 0x1) == 1;
		if (soundFlag) {
					backcarFlag = true;
				}
				CanbusFactory.sendParam(18, soundFlag ? 1 : 0);
		CanbusFactory.sendParam(19, canbusFlag ? 1 : 0);
				CanbusFactory.sendParam(20, backcarFlag ? 1 : 0);
				CanbusFactory.sendParam(65, blowBits >> 3 & 0x1);
		CanbusFactory.sendParam(16, blowBits >> 2 & 0x1);
				// fanLevel is not masked, so a raw byte of 0x80 or more arrives as a negative
				// value.
				CanbusFactory.sendParam(21, fanLevel);
		CanbusFactory.sendParam(29, nibbleBits & 0xF);
				CanbusFactory.sendParam(30, nibbleBits >> 4 & 0xF);
		break;
	case 116:
		// Slots 115, 119, 99, 107 and 126 go through the int[] overload of sendParam; the rest use
		// the int form.
		int[] values = new int[1];
		values[0] = (data[(start + 2)] & 0x1);
				CanbusFactory.sendParam(115, values);
				CanbusFactory.sendParam(97, data[(start + 2)] >> 1 & 0x1);
		CanbusFactory.sendParam(116, data[(start + 2)] >> 2 & 0x1);
				CanbusFactory.sendParam(98, data[(start + 2)] >> 3 & 0x1);
				CanbusFactory.sendParam(117, data[(start + 2)] >> 4 & 0x3);
		CanbusFactory.sendParam(118, data[(start + 2)] >> 6 & 0x3);
				values = new int[1];
				values[0] = (data[(start + 3)] & 0x3);
		CanbusFactory.sendParam(119, values);
				CanbusFactory.sendParam(120, data[(start + 3)] >> 2 & 0x3);
				CanbusFactory.sendParam(121, data[(start + 3)] >> 4 & 0x3);
				CanbusFactory.sendParam(122, data[(start + 3)] >> 6 & 0x3);
				values = new int[1];
				values[0] = (data[(start + 4)] & 0x1);
				CanbusFactory.sendParam(99, values);
				CanbusFactory.sendParam(100, data[(start + 4)] >> 1 & 0x1);
				CanbusFactory.sendParam(101, data[(start + 4)] >> 2 & 0x1);
				CanbusFactory.sendParam(102, data[(start + 4)] >> 3 & 0x1);
				CanbusFactory.sendParam(103, data[(start + 4)] >> 4 & 0x1);
				CanbusFactory.sendParam(104, data[(start + 4)] >> 5 & 0x1);
				CanbusFactory.sendParam(105, data[(start + 4)] >> 6 & 0x1);
		CanbusFactory.sendParam(106, data[(start + 4)] >> 7 & 0x1);
				values = new int[1];
				values[0] = (data[(start + 5)] & 0x1);
		CanbusFactory.sendParam(107, values);
				CanbusFactory.sendParam(108, data[(start + 5)] >> 1 & 0x1);
		CanbusFactory.sendParam(109, data[(start + 5)] >> 2 & 0x1);
				CanbusFactory.sendParam(123, data[(start + 5)] >> 4 & 0x1);
				CanbusFactory.sendParam(110, data[(start + 5)] >> 5 & 0x1);
		CanbusFactory.sendParam(111, data[(start + 5)] >> 6 & 0x1);
				values = new int[1];
				values[0] = (data[(start + 6)] >> 3 & 0x1);
				CanbusFactory.sendParam(126, values);
				CanbusFactory.sendParam(127, data[(start + 6)] >> 4 & 0x1);
				// Slots 112 to 114 (and 128 to 130 below) get unmasked signed bytes, so values of
				// 0x80 or more are negative.
				CanbusFactory.sendParam(112, data[(start + 7)]);
				CanbusFactory.sendParam(113, data[(start + 8)]);
				CanbusFactory.sendParam(114, data[(start + 9)]);
		break;
	case 118:
		CanbusFactory.sendParam(128, data[(start + 2)]);
				CanbusFactory.sendParam(129, data[(start + 3)]);
				CanbusFactory.sendParam(130, data[(start + 4)]);
				CanbusFactory.sendParam(132, data[(start + 5)] & 0xFF);
		CanbusFactory.sendParam(131, data[(start + 6)] & 0xFF);
				// The high byte comes first: bytes 0x01 and 0x2C give 300.
				CanbusFactory.sendParam(134, (data[(start + 7)] & 0xFF) << 8 | data[(start + 8)] & 0xFF);
		CanbusFactory.sendParam(133, new int[] { (data[(start + 9)] & 0xFF) << 8 | data[(start + 10)] & 0xFF });
		break;
	case 117:
		// The text skips the type byte and one more byte. It is decoded with the platform default
		// charset.
		int textLength = length - 2;
				CanbusFactory.setDisplayName(new String(data, start + 2, textLength));
				break;
	}
}

	@Override
	public void onInit() {
		this.mSph.addTick();
		this.settings.packageNames = new String[] { "com.valdetra.canbus" };
		this.settings.doorEnabled = 1;
		this.settings.airEnabled = 1;
		this.settings.keyEnabled = 1;
		this.settings.compassEnabled = 1;

		this.settings.pageMode = 0;

		CanbusFactory.addToQueueJ(this.clockTask);
		// The rear-air and seat-heat/vent options are enabled only when lockState is 2.
		if (CanBusState.lockState == 2) {
		this.settings.rearAirEnabled = 1;
		this.settings.seatHeatEnabled = 1;
		this.settings.seatVentEnabled = 1;
		} else {
		this.settings.rearAirEnabled = 0;
		this.settings.seatHeatEnabled = 0;
		this.settings.seatVentEnabled = 0;
		}
		// Stored values replace the constructor defaults 3 and 1. With nothing stored they become
		// 2 and 1. mSph was opened above, before these reads.
		this.stateA = this.mSph.get(1, 2);
		this.stateB = this.mSph.get(2, 1);
		// This mirrors cmd case 1, so the slots and the MCU start from the same pair.
		CanbusFactory.sendParam(125, this.stateA);
		CanbusFactory.sendParam(124, this.stateB);
		ToolkitDev.writeMcu(
				227, 86, 2,
				this.stateA, this.stateB
			);
			 }

	/**
	 * type selects the MCU command. A case whose ints are null or too short is skipped, and each
	 * value is cut to a byte.
	 */
	@Override
	public void cmd(int type, int[] ints, float[] floats, String[] strings)
	{
		switch (type) {
		case 0:
        if (ints != null && ints.length > 0)
        {
            ToolkitDev.writeMcu(227, 83, 1, (byte) ints[0]);
        }
			break;
		case 1:
			if ((ints != null) && (ints.length > 1)) {
			ToolkitDev.writeMcu(
				227, 86, 2, (byte) ints[0], (byte) ints[1]);
				CanbusFactory.sendParam(125, ints[0]);
				CanbusFactory.sendParam(124, ints[1]);
			// Stores only changed values, comparing against a default of 0. With nothing stored,
			// choosing 0 skips the put, so the next onInit falls back to 2.
			if (this.mSph.get(1, 0) != ints[0]) {
				this.mSph.put(1, ints[0]);
			}
			if (this.mSph.get(2, 0) != ints[1]) {
				this.mSph.put(2, ints[1]);
					}
				}
			break;
		case 2:
		if ((ints != null) && (ints.length > 0)) {
			ToolkitDev.writeMcu(
				227, 80, 1, (byte) ints[0]);
				}
				break;
			case 3:
				if ((ints != null) && (ints.length > 0)) {
					// The value 51 switches to command 82 with a fixed five-byte payload instead
					// of command 81.
					if (ints[0] == 51) {
						ToolkitDev
								.writeMcu(227, 82, 5, 24, 0, 0, 0, 0);
				} else {
						ToolkitDev.writeMcu(
							227, 81, 1, (byte) ints[0]);
							 }
						}
		}
	}

	@Override
	public void onRelease() 
	{
		// removeTick pairs with the addTick in onInit. Removing clockTask stops the time and
		// compass writes.
		this.mSph.removeTick();
		CanbusFactory.removeFromQueueJ(this.clockTask);
	}

	@Override
	public ModuleObject get(int indexQuery, int[] ints, float[] floats, String[] strings) {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int index, int update) {
		// The bound admits 0 to 134, which covers slot 134, the highest that parseFrame sends.
		if ((index >= 0) && (index < 135)) {
			ModuleCallbackList.update(callback, index, CanBusState.slotValues[index]);
		}
	}

	/**
	 * Reads the heading from {@code DataMain.sGpsAngle}, wraps it into 0..360 and maps it
	 * to one of eight 45° sectors.
	 *
	 * @return 16..23 for the sectors starting at north, 15 otherwise
	 */
	public final int computeCompassSector()
{
	// Java's % keeps the sign of the dividend. Example: -90 % 360 is -90, and 360 - 90 gives 270,
	// which is sector 0x16. 405 becomes 45, which is 0x11. Exactly 360 is left as is and maps to
	// 0x10.
	azimuth = DataMain.sGpsAngle;
	if (azimuth > 360) {
		azimuth %= 360;
	}
	if (azimuth < 0) {
		azimuth %= 360;
		azimuth = (360 - Math.abs(this.azimuth));
	}
	// The boundaries go to alternate sectors: 22.5 and 337.5 count as north, 67.5 and 112.5 as
	// 0x12. A NaN heading fails every test and yields 15.
	if ((azimuth <= 22.5 && azimuth >= 0) || (azimuth >= 337.5 && azimuth <= 360)) {
		this.compassSector = 0x10;
	} else if ((azimuth > 22.5) && (azimuth < 67.5)) {
		this.compassSector = 0x11;
	} else if ((azimuth >= 67.5) && (azimuth <= 112.5)) {
		this.compassSector = 0x12;
	} else if ((azimuth > 112.5) && (azimuth < 157.5)) {
		this.compassSector = 0x13;
	} else if ((azimuth >= 157.5) && (azimuth <= 202.5)) {
		this.compassSector = 0x14;
	} else if ((azimuth > 202.5) && (azimuth < 247.5)) {
		this.compassSector = 0x15;
	} else if ((azimuth >= 247.5) && (azimuth <= 292.5)) {
		this.compassSector = 0x16;
	} else if ((azimuth > 292.5) && (azimuth < 337.5)) {
		this.compassSector = 0x17;
	} else {
		this.compassSector = 15;
	}
	return this.compassSector;
}
}
