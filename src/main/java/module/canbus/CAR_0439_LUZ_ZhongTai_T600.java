/*
 * Decodes incoming CAN frames from the MCU and pushes key events, illumination, radar distances,
 * door states, air-conditioning values and outside temperature to the rest of the system, and
 * sends the clock and data requests back out. onHandle dispatches on the frame's first byte and
 * reads its payload from start+2 onward. in() registers an ACC-on listener and a per-second clock
 * tick, and out() removes them. On ACC on, a one-second tick sends a fixed command four times, and
 * a one-shot request for four frame types runs one second later.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.main.EventMain;
import module.main.HandlerMain;

import util.HandlerUI;
import util.ModuleCallbackList;

public class CAR_0439_LUZ_ZhongTai_T600 extends CanbusBase {
	/**
	 * Update codes for tire and PM2.5 data; U_CNT_MAX is the exclusive upper bound of the codes
	 * register() answers.
	 */
	public static final int U_TIRE_BEGIN = 98;
	public static final int U_TIRE_PRESSURE_FL = 99;
	public static final int U_TIRE_PRESSURE_FR = 100;
	public static final int U_TIRE_PRESSURE_RL = 101;
	public static final int U_TIRE_PRESSURE_RR = 102;
	public static final int U_TIRE_TEMP_FL = 103;
	public static final int U_TIRE_TEMP_FR = 104;
	public static final int U_TIRE_TEMP_RL = 105;
	public static final int U_TIRE_TEMP_RR = 106;
	public static final int U_TIRE_ALARM_FL = 107;
	public static final int U_TIRE_ALARM_FR = 108;
	public static final int U_TIRE_ALARM_RL = 109;
	public static final int U_TIRE_ALARM_RR = 110;
	public static final int U_TIRE_SYSTEM = 111;
	public static final int U_TIRE_END = 112;
	public static final int U_CARINFO_PM25_STATE = 113;
	public static final int U_CARINFO_PM25_INTER = 114;
	public static final int U_CARINFO_PM25_OUT = 115;
	public static final int U_CNT_MAX = 116;
	/**
	 * CanKey keeps the last key byte; TemCanKey keeps the table row of the key held down, with 255
	 * meaning none, so a release frame can report which key went up.
	 */
	int CanKey = 0;
	int TemCanKey = 255;
	// CAN key code -> internal key code
	int[][] KeyCanKeyTable = new int[][] {
			{ 0x01, 7 },
			{ 0x02, 8 },
			{ 0x03, 4 },
			{ 0x04, 3 },
			{ 0x05, 2 },
			{ 0x06, 12 },
			{ 0x07, 13 },
			{ 0x08, 18 },
			{ 0x09, 26 },
			};

	@Override
	public void onHandle(byte[] datas, int start, int length) {
		int cmd = datas[start];

		switch (cmd) 
		{
		case 0x30:
			// The version text is every byte after the first two of the frame, decoded with the
			// default charset.
			HandlerCanbus.canbusVer(new String(datas, start+2,length-2));
			break;

		case 0x35:
			byte data_3 = datas[start + 3];
			byte data_2 = datas[start + 2];
			HandlerCanbus.HandguijNew(data_3, data_2,true, 0x23F8);
			break;

		case 0x20:
			int B0 = datas[start + 2];
			int B1 = datas[start + 3];
			// If no row matches, the loop leaves i equal to the table length, which is what keeps
			// the press branch from indexing past the table.
			CanKey = B0 & 0xFF;
			int i;
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0]) {
					if (CanKey != 0x00) {
						TemCanKey = i;
					}
					break;
				}
			}
			// B1 of 1 is a press, reported with 0; B1 of 0 is a release, reported with 1 for the
			// remembered row whatever key byte the release carries. Example: key byte 0x03 finds
			// row 2, press sends keyEvent(4, 0), release sends keyEvent(4, 1).
			if ((B1 & 0xFF) == 0x01) {
				if (i < KeyCanKeyTable.length) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
				}
			} else if ((B1 & 0xFF) == 0x00) {
				if ((TemCanKey < KeyCanKeyTable.length) && (TemCanKey != 255)) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
				}
				TemCanKey = 255;
			}
			break;

		case 0x50:
			int tempIllu = 0x0000;
			// Builds a 16-bit value with byte 3 high and byte 2 low; bytes 0x34 and 0x12 give
			// 0x1234, which is 4660 on code 1032.
			B0 = datas[start + 3] & 0xFF;
			B1 = datas[start + 2] & 0xFF;
			tempIllu = B0;
			tempIllu = tempIllu << 8;
			tempIllu = tempIllu & 0xFF00;

			tempIllu |= B1;
			tempIllu = tempIllu & 0xFFFF;
			HandlerCanbus.update(1032, new int[] { tempIllu });
			break;


		case 0x22:
			// Bytes 3 to 10 are the eight radar zones from front left to rear right, each scaled
			// by getRadarvalue.
			HandlerMain.radarFl(getRadarvalue(datas[start + 3] & 0xFF));
			HandlerMain.radarFml(getRadarvalue(datas[start + 4] & 0xFF));
			HandlerMain.radarFmr(getRadarvalue(datas[start + 5] & 0xFF));
			HandlerMain.radarFr(getRadarvalue(datas[start + 6] & 0xFF));
			HandlerMain.radarRl(getRadarvalue(datas[start + 7] & 0xFF));
			HandlerMain.radarRml(getRadarvalue(datas[start + 8] & 0xFF));
			HandlerMain.radarRmr(getRadarvalue(datas[start + 9] & 0xFF));
			HandlerMain.radarRr(getRadarvalue(datas[start + 10] & 0xFF));
			break;

		case 0x24:
			B0 = datas[start + 2] & 0xFF;

			// Bits 6 and 7 go to codes 2 and 1 when sDriverOnRight is 0 and are swapped otherwise.
			if (DataCanbus.sDriverOnRight == 0x00) {
				HandlerCanbus.update(2, new int[] { ((B0 >> 6) & 0x01) });
				HandlerCanbus.update(1, new int[] { ((B0 >> 7) & 0x01) });
			} else {
				HandlerCanbus.update(2, new int[] { ((B0 >> 7) & 0x01) });
				HandlerCanbus.update(1, new int[] { ((B0 >> 6) & 0x01) });
			}

			HandlerCanbus.update(4, new int[] { ((B0 >> 4) & 0x01) });

			HandlerCanbus.update(3, new int[] { ((B0 >> 5) & 0x01) });

			HandlerCanbus.update(5, new int[] { ((B0 >> 3) & 0x01) });
			HandlerCanbus.update(0, new int[] { ((B0 >> 2) & 0x01) });
			break;

		case 0x21:
			// These bytes are not masked and may be negative, but every single-bit or low-nibble
			// read below still gives the right bits.
			B0 = datas[start + 2];
			B1 = datas[start + 3];
			int B2 = datas[start + 4];
			int B3 = datas[start + 5];
			int B4 = datas[start + 6];
			int B5 = datas[start + 7];
			HandlerCanbus.update(10, new int[] { ((B0 >> 7) & 0x01) });

			HandlerCanbus.update(76, new int[] { ((B0 >> 4) & 0x01) });
			HandlerCanbus.update(12, new int[] { ((B0 >> 5) & 0x01) });

			HandlerCanbus.update(11, new int[] { ((B0 >> 6) & 0x01) });

			HandlerCanbus.update(16, new int[] { ((B0 >> 1) & 0x01) });

			HandlerCanbus.update(65, new int[] { ((B0 >> 0) & 0x01) });

			HandlerCanbus.update(13, new int[] { ((B0 >> 3) & 0x01) });

			HandlerCanbus.update(14, new int[] { ((B0 >> 2) & 0x01) });

			HandlerCanbus.update(18, new int[] { ((B1 >> 7) & 0x01) });

			HandlerCanbus.update(19, new int[] { ((B1 >> 6) & 0x01) });

			HandlerCanbus.update(20, new int[] { ((B1 >> 5) & 0x01) });

			HandlerCanbus.update(21, new int[] { (B1 & 0x0F) });

			// With this property set, bytes 4 and 5 trade places, so codes 27 and 28 swap their
			// sources.
			if(SystemProperties.getBoolean("persist.fyt.reversetemp",false)){
				B2 = datas[start + 5] & 0xFF;
				B3 = datas[start + 4] & 0xFF;
			}
			int tempValue2 = B2 & 0xFF;
			// Raw 0x00 is reported as -2 and 0x7F as -3; any other value goes out as the unsigned
			// byte.
			if (B2 == 0x00) {
				HandlerCanbus.update(27, new int[] { -2 });
			} else if (B2 == 0x7F) {
				HandlerCanbus.update(27, new int[] { -3 });
			} else {
				HandlerCanbus.update(27, new int[] { tempValue2 });
			}

			int tempValue3 = B3 & 0xFF;
			if (B3 == 0x00) {
				HandlerCanbus.update(28, new int[] { -2 });
			} else if (B3 == 0x7F) {
				HandlerCanbus.update(28, new int[] { -3 });
			} else {
				HandlerCanbus.update(28, new int[] { tempValue3 });
			}

			HandlerCanbus.update(53, new int[] { (B4 >> 7 & 0x01) });

			HandlerCanbus.update(37, new int[] { ((B4 >> 6) & 0x01) });

			HandlerCanbus.update(29, new int[] { ((B4 >> 2) & 0x03) });
			HandlerCanbus.update(30, new int[] { (B4 >> 0 & 0x03) });

			// Outside temperature goes out as 1000 plus byte 7 times 10, or times 18 with bit 15
			// set when bit 6 of byte 6 is 1. Example: byte 7 of 25 gives 1250, or 1450 with 0x8000
			// set, which is 33218.
			int temp_unit = ((B4 >> 6) & 0x01);
			int tempature = B5 & 0xFF;
			if (temp_unit == 1) {
				int sign = 0x01;
				if (sign == 0) {
					tempature = 1000 - (tempature * 18);
				} else {
					tempature = 1000 + (tempature * 18);
				}
				tempature = tempature | 0x8000;
			} else {
				int sign = 0x01;
				if (sign == 0) {
					tempature = 1000 - (tempature * 10);
				} else {
					tempature = 1000 + (tempature * 10);
				}
			}
			HandlerMain.tempOut(tempature);
			break;
		}

	}

	/**
	 * Scales a raw 0..255 reading to 0..102 by multiplying by 10 and dividing by 25 with integer
	 * division; 25 gives 10 and 255 gives 102.
	 */
	private int getRadarvalue(int o) {
		return (o * 10) / 25;
	}

	@Override
	public void in() {
		// Declares which features this vehicle offers to the rest of the system.
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus", };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistAirControl = 1;
		CANBUS_INFO.mExistCarRadio = 0;
		CANBUS_INFO.mExistRotating = 0;

		// Both registrations here, plus the one-second tick started on ACC on, have to be undone
		// in out().
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
		HandlerCanbus.addSecondTick(mSendTime);

	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerCanbus.removeSecondTick(mSendTime);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		switch (cmdCode) {

		case 0:
			// Code 0 forwards ints[0] and ints[1] as a two-byte payload of type 0xE0, so ints
			// needs at least two entries.
			ToolkitDev.writeMcu(0xE3, 0xE0, 2, ints[0], ints[1]);
			break;
		}
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		// No query codes are served; every call returns null.
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
		// Sends the current DataCanbus.DATA value right away for codes 0 to 115; other codes are
		// ignored.
		if ((updateCode >= 0) && (updateCode < U_CNT_MAX)) {
			ModuleCallbackList.update(callback, updateCode, new int[] { DataCanbus.DATA[updateCode], });
		}
	}

	private long mLastMillis = -1;
	private int mLastFormat = -1;
	private Runnable mSendTime = new Runnable() {
		@Override
		public void run() {
			Time t = new Time(Time.getCurrentTimezone());
			t.setToNow();

			// mLastMillis holds whole minutes, so although this runs every second, the clock is
			// sent only when the minute or the 12/24-hour setting changes; the initial -1 forces
			// the first send.
			long curMillis = t.toMillis(false) / (60l * 1000l);
			int curFormat = DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1;
			if (mLastMillis != curMillis || mLastFormat != curFormat) {
				mLastMillis = curMillis;
				mLastFormat = curFormat;

				// The year is sent as an offset from 2000, the zero-based month is made one-based,
				// and the fourth data byte is fixed at 0.
				byte year = (byte) (t.year - 2000);
				byte month = (byte) (t.month + 1);
				byte day = (byte) t.monthDay;
				byte hour = (byte) t.hour;
				byte minute = (byte) t.minute;
				byte seconds = (byte) t.second;

				ToolkitDev.writeMcu(0xE3, (byte) 0x83, 7, year, month, day, 0x00, hour, minute, seconds);
						
			}
		}
	};

	/**
	 * Countdown for the ACC-on command repeats; reset to 5 on each ACC on.
	 */
	byte Recvflag = 5;
	Runnable mAccOnOff = new Runnable() {

		@Override
		public void run() {
			// Starts the repeating command tick and schedules the data requests one second later.
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			HandlerUI.getInstance().postDelayed(mRequestData, 1000);
			Recvflag = 5;
		}
	};

	private Runnable mRequestData = new Runnable() {
		@Override
		public void run() {
			// Asks the MCU for frame types 0x21, 0x26, 0x28 and 0x29.
			ToolkitDev.writeMcu(0xE3, (byte) 0x90, 2, 0x21, 0x00);
			ToolkitDev.writeMcu(0xE3, (byte) 0x90, 2, 0x26, 0x00);
			ToolkitDev.writeMcu(0xE3, (byte) 0x90, 2, 0x28, 0x00);
			ToolkitDev.writeMcu(0xE3, (byte) 0x90, 2, 0x29, 0x00);			
			
		}
	};

	private Runnable CONTROL_CAR_ACCON = new Runnable() {
		@Override
		public void run() {
			// Decrements before testing, so starting from 5 it sends on 4, 3, 2 and 1, four sends
			// in all, then at 0 removes itself and resets to 5.
			Recvflag--;
			if (Recvflag > 0) {
				ToolkitDev.writeMcu(0xE3, 0x81, 1, 0x01);
			} else {
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 5;
			}
		}
	};
}
