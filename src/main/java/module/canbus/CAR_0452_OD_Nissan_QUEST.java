/*
 * Decodes frames from the car adapter for one vehicle model, switching on the command byte at
 * data[offset] and turning the payload into key events, radar distances, stored car-info slots and
 * callback reports. Key frames are matched against two code tables, and the matched row is kept so
 * that a later release frame can send the up event for the key pressed earlier. in() hooks an
 * ACC-on listener that starts a countdown tick, which repeats MCU writes; out() removes both the
 * listener and the tick. cmd forwards two values to the MCU, and register replays a stored slot.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0452_OD_Nissan_QUEST extends CanbusBase {
	/**
	 * Slots 99 to 107 of DataCanbus.DATA hold the raw car-info fields; U_CNT_MAX is the exclusive
	 * bound that register accepts.
	 */
	public static final int U_CARINFO_BEGIN = 98;
	public static final int U_CARINFO_D27_D0_B2 = 99;
	public static final int U_CARINFO_D27_D5_D6 = 100;
	public static final int U_CARINFO_D29_D0_B10 = 101;
	public static final int U_CARINFO_D29_D3_D4 = 102;
	public static final int U_CARINFO_D71_D0 = 103;
	public static final int U_CARINFO_D71_D1 = 104;
	public static final int U_CARINFO_D71_D2 = 105;
	public static final int U_CARINFO_D72_D0 = 106;
	public static final int U_CARINFO_D72_D1 = 107;
	public static final int U_CNT_MAX = 108;
	/**
	 * Row index of the last pressed key from KeyCanKeyTable, or 0xff when no press is waiting for
	 * its release.
	 */
	int TemCanKey = 0xff;
	int TemCanKey2 = 0xff;
	int CanKey = 0;
	/**
	 * Each row pairs a CAN key code with the code passed to HandlerAnalysis.keyEvent; row indices
	 * are stored in TemCanKey, so reordering rows while a key is held sends the wrong release.
	 */
	int[][] KeyCanKeyTable = {
			{ 0x01, 7 },
			{ 0x02, 8 },
			{ 0x03, 3 },
			{ 0x04, 4 },
			{ 0x07, 2 },
			{ 0x09, 18 },
			{ 0x0A, 26 },
			{ 0x12, 13 },
			{ 0x15, 6 },
			{ 0x16, 29 },
	};
	int CanKey2 = 0;
	int[][] KeyCanKeyTable2 = {
			{ 0x01, 0 },
			{ 0x02, 7 },
			{ 0x03, 8 },
			{ 0x04, 39 },
			{ 0x05, 64 },
			{ 0x06, 3 },
			{ 0x07, 4 },
			{ 0x08, 54 },
			{ 0x09, 31 },
			{ 0x0A, 30 },
			{ 0x0B, 40 },
			{ 0x0C, 41 },
			{ 0x0D, 42 },
			{ 0x0E, 43 },
			{ 0x0F, 44 },
			{ 0x10, 45 },
	};
	/**
	 * Countdown for CONTROL_CAR_ACCON; mAccOnOff sets it to 5 right after adding the tick.
	 */
	int Recvflag = 0;
	Runnable mAccOnOff = new Runnable() {

		@Override
		public void run() {
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag = 5;
		}
	};
	Runnable CONTROL_CAR_ACCON = new Runnable() {

		@Override
		public void run() {
			// Starting from 5, the runs see 4, 3, 2 and 1 and write four times; the fifth run
			// reaches 0, removes the tick and resets the count to 5 for the next ACC-on.
			Recvflag--;
			if (Recvflag > 0) {
				ToolkitDev.writeMcu(0xE3, 0x81, 1, DataMain.sAccOn);
				// Only these two adapter ids get the extra 0x84 write, with 0 or 1; any other id
				// gets only the 0x81 write.
				switch (DataCanbus.sCanbusId) {
					case 0x3801C6:
						ToolkitDev.writeMcu(0xE3, 0x84, 1, 0);
						break;
					case 0x3901C6:
						ToolkitDev.writeMcu(0xE3, 0x84, 1, 1);
						break;
				}
			} else {
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 5;
			}
		}
	};

	@Override
	public void onHandle(byte[] data, int offset, int datalen) {
		switch (data[offset]) {
		case 0x20:
		{
			// If the code is not in the table, row stays 255, so a press of an unknown key sends
			// nothing.
			int keyCode = data[offset + 2];
			int keyState = data[offset + 3];
			// The mask is needed because a byte sign-extends; 0x95 would otherwise read as -107
			// and never match the table.
			CanKey = keyCode & 0xFF;
			int row = 255;
			for (int i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0]) {
					row = i;
					if (CanKey != 0)
						TemCanKey = row;
					break;
				}
			}
			switch (CanKey) {
				// Key 0x09 acts on press only and sends down and up together: keyEvent 26 while
				// the phone state is 3 or 5, otherwise 18. No release is sent later for it.
				case 0x09:
				{
					if ((keyState & 0xFF) == 0x01) {
						switch (DataBt.sPhoneState) {
							case 0x03:
							case 0x05:
								HandlerAnalysis.keyEvent(26, 0);
								HandlerAnalysis.keyEvent(26, 1);
								break;

							case 0x04:
								HandlerAnalysis.keyEvent(18, 0);
								HandlerAnalysis.keyEvent(18, 1);
								break;
							default:
								HandlerAnalysis.keyEvent(18, 0);
								HandlerAnalysis.keyEvent(18, 1);
								break;
						}
					}
				}
				break;
				default:
				{
					// State 1 sends the down event for the matched row; state 0 sends the up event
					// for the remembered row, whatever code the release frame carries. Any other
					// state is ignored.
					if ((keyState & 0xFF) == 0x01) {
						if (row < KeyCanKeyTable.length) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable[row][1], 0);
						}
					} else if ((keyState & 0xFF) == 0x00) {
						if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
						}
						TemCanKey = 0xff;
					}
				}
				break;
			}
		}
		break;
		case 0x21:
		{
			int B0 = data[offset + 2];
			int B1 = data[offset + 3];
			int B2 = data[offset + 4];
			int B3 = data[offset + 5];
			int B4 = data[offset + 6];
			// Bits 6, 5-4 (two bits), 3, 2 and 1 of B0 go to slots 11, 12, 13, 14 and 16.
			HandlerCanbus.update(11, new int[] { (B0 >> 6) & 0x01 });
			HandlerCanbus.update(12, new int[] { (B0 >> 4) & 0x03 });
			HandlerCanbus.update(13, new int[] { (B0 >> 3) & 0x01 });
			HandlerCanbus.update(14, new int[] { (B0 >> 2) & 0x01 });
			HandlerCanbus.update(16, new int[] { (B0 >> 1) & 0x01 });

			int mFogLampFront = 0;
			int mFollowMe = 0;
			int mFogLampRear = 0;
			// B1 is one enumerated value, not bit flags; for example 4 sets both fog values and 2
			// sets follow-me plus rear fog, while 0 or anything above 5 clears all three.
			switch (B1 & 0xFF) {
				case 1:
					mFollowMe = 1;
					break;
				case 2:
					mFollowMe = 1;
					mFogLampRear = 1;
					break;
				case 3:
					mFogLampRear = 1;
					break;
				case 4:
					mFogLampRear = 1;
					mFogLampFront = 1;
					break;
				case 5:
					mFogLampFront = 1;
					break;
				default:
					break;
			}

			HandlerCanbus.update(65, new int[] { mFogLampFront });
			HandlerCanbus.update(18, new int[] { mFogLampFront });
			HandlerCanbus.update(19, new int[] { mFollowMe });
			HandlerCanbus.update(20, new int[] { mFogLampRear });

			HandlerCanbus.update(21, new int[] { B2 & 0xFF });
			// The persist.fyt.reversetemp property swaps which of B3 and B4 lands in slots 27 and
			// 28.
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				HandlerCanbus.update(27, new int[] { B4 & 0xFF });
				HandlerCanbus.update(28, new int[] { B3 & 0xFF });
			} else {
				HandlerCanbus.update(27, new int[] { B3 & 0xFF });
				HandlerCanbus.update(28, new int[] { B4 & 0xFF });
			}
		}
		break;
		case 0x22: {
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance15(data[offset + 2] & 0xFF));
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance15(data[offset + 3] & 0xFF));
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance15(data[offset + 4] & 0xFF));
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance15(data[offset + 5] & 0xFF));
		}
		break;
		case 0x23:
		{
			int fl = data[offset + 2] & 0xFF;
			int fml = data[offset + 3] & 0xFF;
			int fmr = data[offset + 4] & 0xFF;
			int fr = data[offset + 5] & 0xFF;
			// All four zero switches the radar view off. Otherwise it is switched on only when a
			// distance changed since the last frame and sHostBackcar is 0, then radarnum is set to
			// 4 and the radar tick is added.
			if (fl == 0 && fml == 0 && fmr == 0 && fr == 0) {
				HandlerMain.radar(0x00);
			} else {
				if ((Type1Xp1Data.RadarFl != fl || Type1Xp1Data.RadarFml != fml
						|| Type1Xp1Data.RadarFmr != fmr || Type1Xp1Data.RadarFr != fr)
						&& DataMain.sHostBackcar == 0) {
					HandlerMain.radar(0x01);
					Type1Xp1Data.radarnum = 4;
					HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
				}
			}
			// Stored after the comparison so the next frame compares against this one.
			Type1Xp1Data.RadarFl = fl;
			Type1Xp1Data.RadarFml = fml;
			Type1Xp1Data.RadarFmr = fmr;
			Type1Xp1Data.RadarFr = fr;

			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance15(data[offset + 2] & 0xFF));
			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance15(data[offset + 3] & 0xFF));
			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance15(data[offset + 4] & 0xFF));
			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance15(data[offset + 5] & 0xFF));
		}
		break;
		case 0x24: {
			int keyCode = data[offset + 2];
			int B1 = data[offset + 3];
			CanKey2 = keyCode & 0xFF;
			int row = 255;
			for (int i = 0; i < KeyCanKeyTable2.length; i++) {
				if (CanKey2 == KeyCanKeyTable2[i][0]) {
					row = i;
					if (CanKey2 != 0)
						TemCanKey2 = row;
					break;
				}
			}
			// Rotary knob keys: B1 carries the number of steps turned
			switch (CanKey2) {
				case 0x02:
					// B1 is the step count; B1 = 3 sends three down events and one up, while B1 =
					// 0 still sends the single up.
					for (int i = 0; i < (B1 & 0xFF); i++) {
						HandlerAnalysis.keyEvent(7, 0);
					}
					HandlerAnalysis.keyEvent(7, 1);
					break;
				case 0x03:
					for (int i = 0; i < (B1 & 0xFF); i++) {
						HandlerAnalysis.keyEvent(8, 0);
					}
					HandlerAnalysis.keyEvent(8, 1);
					break;
				case 0x09:
					for (int i = 0; i < (B1 & 0xFF); i++) {
						HandlerAnalysis.keyEvent(31, 0);
					}
					HandlerAnalysis.keyEvent(31, 1);
					break;
				case 0x0A:
					for (int i = 0; i < (B1 & 0xFF); i++) {
						HandlerAnalysis.keyEvent(30, 0);
					}
					HandlerAnalysis.keyEvent(30, 1);
					break;
				default:
				{
					// Same press and release scheme as frame 0x20, using TemCanKey2.
					if ((B1 & 0xFF) == 0x01) {
						if (row < KeyCanKeyTable2.length) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable2[row][1], 0);
						}
					} else if ((B1 & 0xFF) == 0x00) {
						if (TemCanKey2 < KeyCanKeyTable2.length && TemCanKey2 != 0xff) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable2[TemCanKey2][1], 1);
						}
						TemCanKey2 = 0xff;
					}
				}
				break;
			}
		}
		break;
		case 0x27: {
			int d0b2 = (data[offset + 2] >> 2) & 0x01;
			HandlerCanbus.update(U_CARINFO_D27_D0_B2, new int[]{d0b2});

			int b5 = data[offset + 7] & 0xFF;
			int b6 = data[offset + 8] & 0xFF;
			// Byte 5 is the low half and byte 6 the high half; 0x34 and 0x12 give 0x1234, which is
			// 4660.
			int b5_b6 = ((b6 << 8) & 0xFF00) | b5;
			HandlerCanbus.update(U_CARINFO_D27_D5_D6, new int[]{b5_b6});
		}
			break;
		case 0x28: {
			int B0 = data[offset + 2];
			// Bits 7 to 2 of the byte go to slots 2, 1, 4, 3, 5 and 0 in that order.
			HandlerCanbus.update(1, new int[]{(B0 >> 6) & 0x01});
			HandlerCanbus.update(2, new int[]{(B0 >> 7) & 0x01});
			HandlerCanbus.update(3, new int[]{(B0 >> 4) & 0x01});
			HandlerCanbus.update(4, new int[]{(B0 >> 5) & 0x01});
			HandlerCanbus.update(5, new int[]{(B0 >> 3) & 0x01});
			HandlerCanbus.update(0, new int[]{(B0 >> 2) & 0x01});
		}
			break;
		case 0x29: {
			// Only the low two bits, so the value is 0 to 3.
			int d0b10 = (data[offset + 2] >> 0) & 0x03;
			HandlerCanbus.update(U_CARINFO_D29_D0_B10, new int[]{d0b10});

			int b3 = data[offset + 5] & 0xFF;
			int b4 = data[offset + 6] & 0xFF;
			int b3_b4 = ((b4 << 8) & 0xFF00) | b3;
			HandlerCanbus.update(U_CARINFO_D29_D3_D4, new int[]{b3_b4});
		}
			break;
		case 0x30:
		{
			int state = data[offset + 2] & 0xFF;
			int flag = data[offset + 3] & 0xFF;
			// The second payload byte is passed first and the first byte second.
			HandlerCanbus.HandguijNew4(flag, state, false, 540);
		}
		break;
		case 0x71:
		{
			HandlerCanbus.update(U_CARINFO_D71_D0, new int[]{data[offset + 2] & 0xFF});
			HandlerCanbus.update(U_CARINFO_D71_D1, new int[]{data[offset + 3] & 0xFF});
			HandlerCanbus.update(U_CARINFO_D71_D2, new int[]{data[offset + 4] & 0xFF});
		}
		break;
		case 0x72:
		{
			HandlerCanbus.update(U_CARINFO_D72_D0, new int[]{data[offset + 2] & 0xFF});
			HandlerCanbus.update(U_CARINFO_D72_D1, new int[]{data[offset + 3] & 0xFF});
		}
		break;
		case 0x7D:
		{
			// The byte after the command selects which field the rest of the frame carries.
			switch (data[offset + 2] & 0xFF) {
			case 0x01:
			{
				// The property picks which helper receives bits 3 and 4 of the status byte.
				if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
					Type1Xp1Data.CanbusRightAndLeft360View(
							(data[offset + 3] >> 3) & 0x01,
							(data[offset + 3] >> 4) & 0x01,
							0);
				} else {
					Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(
							(data[offset + 3] >> 3) & 0x01,
							(data[offset + 3] >> 4) & 0x01,
							0);
				}
				// Bit 6 ends up set if it was set in the frame or bit 0 of sLamplet is set; frame
				// 0x08 with sLamplet 1 gives 0x48, reported under index 11.
				int temp = (data[offset + 3] & 0xFF) | ((DataMain.sLamplet << 6) & 0x40);
				ModuleCallbackList.update(DataCanbus.MCLS,
						1049,
						new int[] { 11, temp }, null, null);
			}
			break;
			case 0x03:
			{
				// Little-endian, then integer division truncates; bytes 0x10 and 0x27 give 10000,
				// which becomes 100, and 199 becomes 1.
				int speedvalue = (data[offset + 3] & 0xFF) | (data[offset + 4] & 0xFF) << 8;
				speedvalue /= 100;

				HandlerCanbus.update(1031, new int[]{speedvalue});
				ModuleCallbackList.update(DataCanbus.MCLS,
						1049,
						new int[] { 1, speedvalue }, null, null);
			}
			break;
			case 0x06:
			{
				// Bit 6 of byte 3 is reported under 12, bit 0 of byte 3 under 3, and the low four
				// bits of byte 4 under 4.
				ModuleCallbackList.update(DataCanbus.MCLS,
						1049,
						new int[] { 12, (data[offset + 3] >> 6) & 0x01 }, null, null);
				ModuleCallbackList.update(DataCanbus.MCLS,
						1049,
						new int[] { 3, (data[offset + 3] >> 0) & 0x01 }, null, null);
				ModuleCallbackList.update(DataCanbus.MCLS,
						1049,
						new int[] { 4, (data[offset + 4] >> 0) & 0x0F }, null, null);
			}
			break;
			}
		}
			break;
		case 0x7F: {
			// Every byte after the first two becomes the version text, decoded with the platform
			// default charset; datalen counts bytes from offset.
			HandlerCanbus.canbusVer(new String(data, offset + 2, datalen - 2));
		}
		break;
		default:
			break;
		}
	}

	@Override
	public void in() {
		// These flags tell the rest of the app which screens this car offers.
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 0;

		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		// Also stops a countdown that is still running, so no MCU writes follow after unloading.
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
	}

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
		switch (what) {
		case 0:
			// Fewer than two ints sends nothing; the casts keep only the low eight bits of each
			// value.
			if (ints != null && ints.length > 1) {
				ToolkitDev.writeMcu(0xe3, 0x83, 2, (byte) (ints[0]), (byte) ints[1]);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback imc, int what, int arg) throws RemoteException {
		// The bounds check keeps the DATA index valid and ignores other ids; a new callback gets
		// the current value at once instead of waiting for the next frame.
		if (what >= 0 && what < U_CNT_MAX) {
			ModuleCallbackList.update(imc, what, new int[]{DataCanbus.DATA[what]});
		}
	}

}
