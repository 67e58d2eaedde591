/*
 * Decodes the vehicle frames handed to onHandle and turns them into key events, knob steps, radar
 * distances and numbered status values, and turns cmd requests into MCU writes. The type byte
 * after mDataStart picks the decoder; most decoders push values through HandlerCanbus.update, and
 * two frame types also share callback slot 1049. in() sets the feature flags and subscribes
 * mAccOnOff to ACC-on. That runnable starts the CONTROL_CAR_ACCON tick, which resends startup
 * commands while Recvflag counts down, and it resets the knob positions. out() removes both the
 * subscription and the tick.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0444_WC2_Wuling_All extends CanbusBase {
	/**
	 * Raw key code from the last 0x11 frame, read from byte 4.
	 */
	int CanKey = 0xff;
	// CAN key code -> key event
	int[][] KeyCanKeyTable = { { 0x01, 7 },
			{ 0x02, 8 }, { 0x03, 12 },
			{ 0x04, 13 }, { 0x05, 18 }, { 0x06, 26 },
			{ 0x07, -1 }, { 0x08, 3 },
			{ 0x09, 4 }, { 0x0A, 2 }, { 0x0C, 25 },
			{ 0x17, 1 }, { 0x30, 18 } };
	/**
	 * Row of KeyCanKeyTable matched by the last press, or 0xff for none; the release frame reads
	 * it so the up event matches the down event.
	 */
	int TemCanKey = 0xff;
	int CanKey2 = 0xff;
	// CAN key code -> key event
	int[][] KeyCanKeyTable2 = { { 0x01, 0 },
			{ 0x02, 3 }, { 0x03, 4 },
			{ 0x06, 6 }, { 0x09, 12 },
			{ 0x17, 34 }, { 0x18, 35 },
			{ 0x19, 32 }, { 0x1A, 33 },
			{ 0x20, 1 }, { 0x24, 54 }, { 0x28, 18 },
			{ 0x2A, 29 }, { 0x2F, 9 }, { 0x33, 24 },
			{ 0x34, 18 }, { 0x35, 26 }, { 0x37, 55 },
			{ 0x39, 25 }, { 0x61, 63 } };
	int TemCanKey2 = 0xff;
	/**
	 * Last position of knob 1 from frame 0x22; each new position is compared with it to count
	 * steps.
	 */
	int turnvalue = 0x00;
	int turnvalue2 = 0x00;
	/**
	 * Countdown for CONTROL_CAR_ACCON, set to 5 on ACC on; because the tick decrements before
	 * testing, 5 gives four sends.
	 */
	int Recvflag = 0;
	
	/**
	 * On ACC on this starts the resend tick and zeroes both knob positions, so the next 0x22 frame
	 * counts its steps from 0.
	 */
	Runnable mAccOnOff = new Runnable() {

		@Override
		public void run() {
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag = 5;
			turnvalue = 0x00;
			turnvalue2 = 0x00;
		}

	};

	@Override
	public void onHandle(byte[] mData, int mDataStart, int mDataLength) {
		// The type byte is signed, so 0xf0 can only match through the (byte) cast in its case
		// label.
		switch (mData[mDataStart + 1]) {
		case 0x11: {
			CanKey = (mData[mDataStart + 4] & 0xff);
			int i = 0;
			// After the loop i is the matched row, or KeyCanKeyTable.length when the code is not
			// listed.
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey != KeyCanKeyTable[i][0]) {
					continue;
				}
				if (CanKey != 0)
					TemCanKey = i;
				break;
			}
			// Byte 5 equal to 1 sends the row's event with state 0. Byte 5 equal to 0 sends the
			// saved row's event with state 1 and clears the saved row. For example, code 0x05 maps
			// to row 4, event 18: a press sends (18,0) and the later release sends (18,1). Any
			// other value of byte 5 sends nothing.
			if ((mData[mDataStart + 5] & 0xff) == 0x01) {
				if (i < KeyCanKeyTable.length) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
				}
			} else if ((mData[mDataStart + 5] & 0xff) == 0x00) {
				if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
				}
				TemCanKey = 0xff;
			}
			// Passes byte 9 first and byte 8 second, together with the fixed arguments true and
			// 540.
			HandlerCanbus.HandguijNew(mData[mDataStart + 9] & 0xff, mData[mDataStart + 8] & 0xff, true, 540);
			// The leading 3 tags this pair as bit 3 of byte 2; frame 0x32 uses the same slot with
			// a leading 1.
			ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{
					3, (mData[mDataStart + 2] >> 3) & 0x01 }, null, null);
			break;
		}
		case 0x21: {
			// Same press and release scheme as frame 0x11, using the second table, the key code in
			// byte 2 and the state in byte 3.
			CanKey2 = (mData[mDataStart + 2] & 0xff);
			int i = 0;
			for (i = 0; i < KeyCanKeyTable2.length; i++) {
				if (CanKey2 != KeyCanKeyTable2[i][0]) {
					continue;
				}
				if (CanKey2 != 0)
					TemCanKey2 = i;
				break;
			}
			if ((mData[mDataStart + 3] & 0xff) == 0x01) {
				if (i < KeyCanKeyTable2.length) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable2[i][1], 0);
				}
			} else if ((mData[mDataStart + 3] & 0xff) == 0x00) {
				if (TemCanKey2 < KeyCanKeyTable2.length && TemCanKey2 != 0xff) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable2[TemCanKey2][1], 1);
				}
				TemCanKey2 = 0xff;
			}
			break;
		}
			case 0x22:
				{
					// Knob position: one key event per step moved
					int knob=mData[mDataStart + 2];
					int value=mData[mDataStart + 3];
					switch (knob) {
					case 0x01:
						// Sends one press for each step moved, then one release. For example, a
						// change from 2 to 5 gives three (7,0) events and one (7,1); a change from
						// 5 to 3 gives two (8,0) events and one (8,1).
						if(value!=turnvalue){
							if(value>turnvalue){
								for(int i=0;i<value-turnvalue;i++){
									HandlerAnalysis.keyEvent(7, 0);
								}
								HandlerAnalysis.keyEvent(7, 1);
							}else if(value<turnvalue){
								for(int i=0;i<turnvalue-value;i++){
									HandlerAnalysis.keyEvent(8, 0);
								}
								HandlerAnalysis.keyEvent(8, 1);
							}
							turnvalue=value;
						}
						break;
					// Knob 2 works the same way: a rise sends event 31 and a fall sends event 30.
					case 0x02:
						if(value!=turnvalue2){
							if(value>turnvalue2){
								for(int i=0;i<value-turnvalue2;i++){
									HandlerAnalysis.keyEvent(31, 0);
								}
								HandlerAnalysis.keyEvent(31, 1);
							}else if(value<turnvalue2){
								for(int i=0;i<turnvalue2-value;i++){
									HandlerAnalysis.keyEvent(30, 0);
								}
								HandlerAnalysis.keyEvent(30, 1);
							}
							turnvalue2=value;
						}
						break;
					default:
						break;
					}
				}
				break;
			case 0x31:
				// Single bits and the two-bit field in bytes 2 to 4 go to their own status slots.
				HandlerCanbus.update(10, new int[] { (mData[mDataStart + 2] >> 6) & 0x01 });
				HandlerCanbus.update(11, new int[] { (mData[mDataStart + 2] >> 0) & 0x03 });
				HandlerCanbus.update(12, new int[] { (mData[mDataStart + 3] >> 4) & 0x01 });
				HandlerCanbus.update(13, new int[] { (mData[mDataStart + 3] >> 3) & 0x01 });
				HandlerCanbus.update(65, new int[] { (mData[mDataStart + 4] >> 4) & 0x01 });
				HandlerCanbus.update(16, new int[] { (mData[mDataStart + 4] >> 5) & 0x01 });
				// Byte 6 selects a pattern for slots 18, 19 and 20. For example, 0x02 gives 0,1,1.
				// Values not listed clear all three.
				switch (mData[mDataStart + 6]) {
				case 0x01:
					HandlerCanbus.update(18, new int[] { 0 });
					HandlerCanbus.update(19, new int[] { 1 });
					HandlerCanbus.update(20, new int[] { 0 });
					break;
				case 0x02:
					HandlerCanbus.update(18, new int[] { 0 });
					HandlerCanbus.update(19, new int[] { 1 });
					HandlerCanbus.update(20, new int[] { 1 });
					break;
				case 0x03:
					HandlerCanbus.update(18, new int[] { 0 });
					HandlerCanbus.update(19, new int[] { 0 });
					HandlerCanbus.update(20, new int[] { 1 });
					break;
				case 0x04:
					HandlerCanbus.update(18, new int[] { 1 });
					HandlerCanbus.update(19, new int[] { 0 });
					HandlerCanbus.update(20, new int[] { 1 });
					break;
				default:
					HandlerCanbus.update(18, new int[] { 0 });
					HandlerCanbus.update(19, new int[] { 0 });
					HandlerCanbus.update(20, new int[] { 0 });
					break;
				}
				HandlerCanbus.update(21, new int[] { mData[mDataStart + 7] & 0xff });
				// 0xFE is reported as -2 and 0xFF as -3; any other value is scaled by 5, so 0x10
				// becomes 80.
				int temp = mData[mDataStart + 8] & 0xff;
				if (temp == 0xFE) {
					HandlerCanbus.update(27, new int[] { -2 });
				} else if (temp == 0xFF) {
					HandlerCanbus.update(27, new int[] { -3 });
				} else {
					HandlerCanbus.update(27, new int[] { temp * 5 });
				}
				// The low four bits of byte 10 go to slots 98 to 101.
				HandlerCanbus.update(U_CARSER_D31_D8_B3, new int[] { (mData[mDataStart + 10] >> 3) & 0x01 });
				HandlerCanbus.update(U_CARSER_D31_D8_B2, new int[] { (mData[mDataStart + 10] >> 2) & 0x01 });
				HandlerCanbus.update(U_CARSER_D31_D8_B1, new int[] { (mData[mDataStart + 10] >> 1) & 0x01 });
				HandlerCanbus.update(U_CARSER_D31_D8_B0, new int[] { (mData[mDataStart + 10] >> 0) & 0x01 });
				break;
			case 0x12:
				// When sDriverOnRight is nonzero, bits 7 and 6 swap target slots. For example, bit
				// 7 set with the driver on the right sets slot 2.
				if (DataCanbus.sDriverOnRight == 0) {
					HandlerCanbus.update(1, new int[] { (mData[mDataStart + 4] >> 7) & 0x01 });
					HandlerCanbus.update(2, new int[] { (mData[mDataStart + 4] >> 6) & 0x01 });
				} else {
					HandlerCanbus.update(1, new int[] { (mData[mDataStart + 4] >> 6) & 0x01 });
					HandlerCanbus.update(2, new int[] { (mData[mDataStart + 4] >> 7) & 0x01 });
				}
				HandlerCanbus.update(3, new int[] { (mData[mDataStart + 4] >> 5) & 0x01 });
				HandlerCanbus.update(4, new int[] { (mData[mDataStart + 4] >> 4) & 0x01 });
				HandlerCanbus.update(5, new int[] { (mData[mDataStart + 4] >> 3) & 0x01 });
				
				break;	
			case 0x41:
				// The outer sensors (bytes 2 and 5) use the 43 conversion and the inner pair use
				// the plain one.
				HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance43(mData[mDataStart + 2] & 0xFF));
				HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(mData[mDataStart + 3] & 0xFF));
				HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(mData[mDataStart + 4] & 0xFF));
				HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance43(mData[mDataStart + 5] & 0xFF));
				break;
			case 0x61:
				// Data byte n sits at mDataStart + 2 + n, and each constant names its data byte
				// and bit span. For example, D61_D1_B32 is bits 3..2 of mData[mDataStart + 3].
				HandlerCanbus.update(U_CARSER_D61_D0_B76, new int[] { (mData[mDataStart + 2] >> 6) & 0x03 });
				HandlerCanbus.update(U_CARSER_D61_D0_B54, new int[] { (mData[mDataStart + 2] >> 4) & 0x03 });
				HandlerCanbus.update(U_CARSER_D61_D0_B3, new int[] { (mData[mDataStart + 2] >> 3) & 0x01 });
				HandlerCanbus.update(U_CARSER_D61_D0_B2, new int[] { (mData[mDataStart + 2] >> 2) & 0x01 });
				HandlerCanbus.update(U_CARSER_D61_D0_B1, new int[] { (mData[mDataStart + 2] >> 1) & 0x01 });
				HandlerCanbus.update(U_CARSER_D61_D0_B0, new int[] { (mData[mDataStart + 2] >> 0) & 0x01 });
				
				HandlerCanbus.update(U_CARSER_D61_D1_B76, new int[] { (mData[mDataStart + 3] >> 6) & 0x03 });
				HandlerCanbus.update(U_CARSER_D61_D1_B54, new int[] { (mData[mDataStart + 3] >> 4) & 0x03 });
				HandlerCanbus.update(U_CARSER_D61_D1_B32, new int[] { (mData[mDataStart + 3] >> 2) & 0x03 });
				HandlerCanbus.update(U_CARSER_D61_D1_B1, new int[] { (mData[mDataStart + 3] >> 1) & 0x01 });
				HandlerCanbus.update(U_CARSER_D61_D1_B0, new int[] { (mData[mDataStart + 3] >> 0) & 0x01 });
				
				HandlerCanbus.update(U_CARSER_D61_D2_B7, new int[] { (mData[mDataStart + 4] >> 7) & 0x01 });
				HandlerCanbus.update(U_CARSER_D61_D2_B6, new int[] { (mData[mDataStart + 4] >> 6) & 0x01 });
				HandlerCanbus.update(U_CARSER_D61_D2_B54, new int[] { (mData[mDataStart + 4] >> 4) & 0x03 });
				HandlerCanbus.update(U_CARSER_D61_D2_B3, new int[] { (mData[mDataStart + 4] >> 3) & 0x01 });
				HandlerCanbus.update(U_CARSER_D61_D2_B2, new int[] { (mData[mDataStart + 4] >> 2) & 0x01 });
				HandlerCanbus.update(U_CARSER_D61_D2_B1, new int[] { (mData[mDataStart + 4] >> 1) & 0x01 });
				HandlerCanbus.update(U_CARSER_D61_D2_B0, new int[] { (mData[mDataStart + 4] >> 0) & 0x01 });
				
				HandlerCanbus.update(U_CARSER_D61_D3_B7, new int[] { (mData[mDataStart + 5] >> 7) & 0x01 });
				HandlerCanbus.update(U_CARSER_D61_D3_B60, new int[] { (mData[mDataStart + 5] >> 0) & 0x7f });
				
				HandlerCanbus.update(U_CARSER_D61_D4_B74, new int[] { (mData[mDataStart + 6] >> 4) & 0x0f });
				HandlerCanbus.update(U_CARSER_D61_D4_B3, new int[] { (mData[mDataStart + 6] >> 3) & 0x01 });
				
				HandlerCanbus.update(U_CARSER_D61_D5_B76, new int[] { (mData[mDataStart + 7] >> 6) & 0x03 });
				HandlerCanbus.update(U_CARSER_D61_D5_B54, new int[] { (mData[mDataStart + 7] >> 4) & 0x03 });
				
				HandlerCanbus.update(U_CARSER_D61_D6_B74, new int[] { (mData[mDataStart + 8] >> 4) & 0x0f });
				HandlerCanbus.update(U_CARSER_D61_D6_B30, new int[] { (mData[mDataStart + 8] >> 0) & 0x0f });
				
				HandlerCanbus.update(U_CARSER_D61_D7_B74, new int[] { (mData[mDataStart + 9] >> 4) & 0x0f });
				break;
			case (byte) 0xf0:
				// The text after the two header bytes, decoded with the platform default charset.
				// The length mDataLength - 2 assumes mDataLength is counted from mDataStart.
				HandlerCanbus.canbusVer(new String(mData, mDataStart + 2,
						mDataLength - 2));
				break;
			case 0x32:{
				// Big-endian 16-bit value from bytes 6 and 7, masked so no sign is carried over.
				// For example, 0x01 and 0x2C give 300.
				int tirepresure_FL = ((mData[mDataStart + 6] << 8) & 0xff00) | (mData[mDataStart + 7] & 0x00ff);
				HandlerCanbus.update(1031, new int[] { tirepresure_FL });	
				ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[] {
    					1, tirepresure_FL }, null, null);
				}
				break;
			case 0x63:
				// Bits 7 and 6 of byte 2 and whole bytes 3 to 6 go to slots 129 to 134.
				HandlerCanbus.update(U_CARSER_D63_D0_B7, new int[] { (mData[mDataStart + 2] >> 7) & 0x01 });
				HandlerCanbus.update(U_CARSER_D63_D0_B6, new int[] { (mData[mDataStart + 2] >> 6) & 0x01 });
				HandlerCanbus.update(U_CARSER_D63_D1_B70, new int[] { mData[mDataStart + 3] & 0xff });
				HandlerCanbus.update(U_CARSER_D63_D2_B70, new int[] { mData[mDataStart + 4] & 0xff });
				HandlerCanbus.update(U_CARSER_D63_D3_B70, new int[] { mData[mDataStart + 5] & 0xff });
				HandlerCanbus.update(U_CARSER_D63_D4_B70, new int[] { mData[mDataStart + 6] & 0xff });
				break;
			default:
				break;
		}
	}

	@Override
	public void in() {
		// Feature flags for this profile; mExistAirControl stays 1 unless the id is 0x5601BC.
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 0;
		CANBUS_INFO.mNewExistAir_SP = 0;
		CANBUS_INFO.mExistAirControl = 1;
		CANBUS_INFO.mExistParonama = 0;
		switch (DataCanbus.sCanbusId) {
		case 0x701BC:
			CANBUS_INFO.mExistAirControl = 1;
			break;
			case 0x5401BC:
				CANBUS_INFO.mExistAirControl = 1;
				break;
		case 0x5501BC:
			CANBUS_INFO.mExistAirControl = 1;
			break;
		case 0x5601BC:
			CANBUS_INFO.mExistAirControl = 0;
			break;
		}
		// From here on, each ACC-on event runs mAccOnOff.
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
	}

	@Override
	public void out() {
		// Removing both stops the tick from writing to the MCU after the module is left.
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
	}

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		// Each case writes 0xe3, then a count, then a command byte; the count equals the number of
		// bytes after the command byte, for example 0x08 for case 3 (five ints and three zeros).
		// ints must hold as many elements as the case reads, and other values of what write
		// nothing.
		switch (what) {
		case 0:
			ToolkitDev.writeMcu(0xe3, 0x02, 0x3d, ints[0], ints[1]);
			break;
		case 1:
			ToolkitDev.writeMcu(0xe3, 0x04, 0x6f, ints[0], ints[1], ints[2],
					ints[3]);
			break;
		case 2:
			// The same frame the resend tick sends, with ints[0] in the place of its 0xf0.
			ToolkitDev.writeMcu(0xe3, 0x03, 0x6a, 0x05, ints[0], 0x01);
			break;
		case 3:
			ToolkitDev.writeMcu(0xe3, 0x08, 0x6d, ints[0], ints[1], ints[2],
					ints[3], ints[4], 0x00, 0x00, 0x00);
			break;
		}
	}

	@Override
	public ModuleObject get(int type, int[] ints, float[] floats,
			String[] strings) throws RemoteException {
		// Returns null for every type.
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int type, int code)
			throws RemoteException {
		// Sends the stored DATA value to the new callback right away for types 0 to U_CNT_MAX - 1;
		// other types get nothing, and code is not read.
		if (type >= 0 && type < U_CNT_MAX)
			ModuleCallbackList.update(cb, type, new int[] { DataCanbus.DATA[type] });
	}

	/**
	 * Slot numbers used by the decoders run from 98 to 134; they are not in bit order, so for
	 * example D61_D0_B54 is 118.
	 */
	public static final int U_CARSER_D31_D8_B3 = 98;
	public static final int U_CARSER_D31_D8_B2 = 99;
	public static final int U_CARSER_D31_D8_B1 = 100;
	public static final int U_CARSER_D31_D8_B0 = 101;
	
	public static final int U_CARSER_D61_D0_B76= 102;
	public static final int U_CARSER_D61_D0_B2 = 103;
	public static final int U_CARSER_D61_D0_B1 = 104;
	public static final int U_CARSER_D61_D1_B76= 105;
	public static final int U_CARSER_D61_D1_B54 = 106;
	public static final int U_CARSER_D61_D1_B32 = 107;
	public static final int U_CARSER_D61_D1_B1 = 108;
	public static final int U_CARSER_D61_D1_B0 = 109;
	public static final int U_CARSER_D61_D2_B6 = 110;
	public static final int U_CARSER_D61_D2_B54 = 111;
	public static final int U_CARSER_D61_D2_B3 = 112;
	public static final int U_CARSER_D61_D2_B2 = 113;
	public static final int U_CARSER_D61_D2_B1 = 114;
	public static final int U_CARSER_D61_D2_B0 = 115;
	public static final int U_CARSER_D61_D3_B7 = 116;
	public static final int U_CARSER_D61_D3_B60 = 117;
	public static final int U_CARSER_D61_D0_B54 = 118;
	public static final int U_CARSER_D61_D0_B0 = 119;
	public static final int U_CARSER_D61_D4_B74 = 120;
	public static final int U_CARSER_D61_D4_B3 = 121;
	public static final int U_CARSER_D61_D5_B76 = 122;
	public static final int U_CARSER_D61_D0_B3 = 123;
	public static final int U_CARSER_D61_D2_B7 = 124;
	public static final int U_CARSER_D61_D5_B54 = 125;
	public static final int U_CARSER_D61_D6_B74 = 126;
	public static final int U_CARSER_D61_D6_B30 = 127;
	public static final int U_CARSER_D61_D7_B74 = 128;
	
	public static final int U_CARSER_D63_D0_B7 = 129;
	public static final int U_CARSER_D63_D0_B6 = 130;
	public static final int U_CARSER_D63_D1_B70 = 131;
	public static final int U_CARSER_D63_D2_B70 = 132;
	public static final int U_CARSER_D63_D3_B70 = 133;
	public static final int U_CARSER_D63_D4_B70 = 134;
	/**
	 * Upper bound that register checks before indexing DataCanbus.DATA.
	 */
	public static final int U_CNT_MAX = 135;

	// After ACC on, resends the startup commands once per tick until Recvflag runs out
	Runnable CONTROL_CAR_ACCON = new Runnable() {

		@Override
		public void run() {
			// The decrement happens before the test, so with Recvflag at 5 the commands are sent
			// when it reaches 4, 3, 2 and 1.
			Recvflag--;
			if (Recvflag > 0) {
				// When ACC is not on the tick sends nothing, but the countdown still runs.
				if (DataMain.sAccOn == 1) {
					ToolkitDev.writeMcu(0xe3, 0x03, 0x6a, 0x05, 0xf0, 0x01);
					// Each known id sends its own byte 0x01 to 0x04; any other id gets only the
					// first command.
					switch (DataCanbus.sCanbusId) {
					case 0x701BC:
						ToolkitDev.writeMcu(0xe3, 0x02, 0x24, 0x01, 0x53);
						break;
					case 0x5401BC:
						ToolkitDev.writeMcu(0xe3, 0x02, 0x24, 0x02, 0x53);
						break;
					case 0x5501BC:
						ToolkitDev.writeMcu(0xe3, 0x02, 0x24, 0x03, 0x53);
						break;
					case 0x5601BC:
						ToolkitDev.writeMcu(0xe3, 0x02, 0x24, 0x04, 0x53);
						break;
					}
				}
			} else {
				// At zero the tick removes itself and resets Recvflag to 5 for the next ACC on.
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 5;
			}
		}
		
	};
}
