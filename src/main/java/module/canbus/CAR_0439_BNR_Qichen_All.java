/*
 * Decodes incoming frames by their unsigned first byte: 0x61 splits a camera status byte into
 * seven bit slots, 0x20 turns panel and steering key codes into key events through KeyCanKeyTable,
 * 0x21 publishes climate flags, air mode, fan and the two temperatures, and 48 carries a version
 * string. Key handling keeps state across frames: TemCanKey remembers the table row of the last
 * key pressed, so that a later frame with state 0 can release that key. in() registers an ACC-on
 * notifier and sets CANBUS_INFO from DataCanbus.sCanbusId_H, and out() removes the notifier and
 * its tick. cmd forwards two bytes or a fixed request.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;

import util.ModuleCallbackList;

public class CAR_0439_BNR_Qichen_All extends CanbusBase {

	/**
	 * One slot per bit of the status byte, with bit 4 skipped; slots 98..104 sit just below
	 * U_CNT_MAX, which bounds register.
	 */
	public static final int U_AVM_61_D07 = 98;
	public static final int U_AVM_61_D06 = 99;
	public static final int U_AVM_61_D05 = 100;
	public static final int U_AVM_61_D03 = 101;
	public static final int U_AVM_61_D02 = 102;
	public static final int U_AVM_61_D01 = 103;
	public static final int U_AVM_61_D00 = 104;
	public static final int U_CNT_MAX = 105;



	
	@Override
	public void onHandle(byte[] buf, int off, int len) {
		switch(buf[off] & 0xFF) {
		
		case 0x61:
			// For example, data6 0x85 sets D07, D02 and D00 to 1 and all the others to 0.
			int data6 = buf[off+2] & 0xFF;
			HandlerCanbus.update(U_AVM_61_D07,new int[]{(data6 >> 7) & 0x1});
			HandlerCanbus.update(U_AVM_61_D06,new int[]{(data6 >> 6) & 0x1});
			HandlerCanbus.update(U_AVM_61_D05,new int[]{(data6 >> 5) & 0x1});
			HandlerCanbus.update(U_AVM_61_D03,new int[]{(data6 >> 3) & 0x1});
			HandlerCanbus.update(U_AVM_61_D02,new int[]{(data6 >> 2) & 0x1});
			HandlerCanbus.update(U_AVM_61_D01,new int[]{(data6 >> 1) & 0x1});
			HandlerCanbus.update(U_AVM_61_D00,new int[]{(data6 >> 0) & 0x1});
			break;
		
		case 0x20: {
			int keyState = buf[off + 3] & 0xFF;
			CanKey = buf[off + 2] & 0xFF;
			int i = 0;
			// Linear search; if the code is not in the table, i ends equal to the table length,
			// which the default branch checks. TemCanKey is only updated for a found, non-zero
			// code.
			while (i < KeyCanKeyTable.length) {
				if (CanKey == KeyCanKeyTable[i][0]) {
					if (CanKey != 0) {
						TemCanKey = i;
					}
					break;
				}
				i++;
			}
			switch (CanKey) {
			case 0x0a:
				// toggles the reverse view
				if (keyState == 1) {
					// Toggles only when keyState is 1; any sHostBackcar value other than 0 or 1
					// leaves the reverse view unchanged.
					if (DataMain.sHostBackcar == 0) {
						HandlerCanbus.ArmBackCar(1);
					} else if (DataMain.sHostBackcar == 1) {
						HandlerCanbus.ArmBackCar(0);
					}
				}
				break;
			case 0x20:
				// one press per step, then a single release
				for (int n = 0; n < keyState; n++) {
					HandlerAnalysis.keyEvent(7, 0);
				}
				HandlerAnalysis.keyEvent(7, 1);
				break;
			case 0x21:
				for (int n = 0; n < keyState; n++) {
					HandlerAnalysis.keyEvent(8, 0);
				}
				HandlerAnalysis.keyEvent(8, 1);
				break;
			default:
				// A non-zero state presses the mapped key, and unknown codes are ignored; a zero
				// state releases the saved row and resets TemCanKey to 255, so a second release
				// frame sends nothing.
				if (keyState != 0) {
					if (i < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}
				} else {
					// release the last pressed key
					if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					}
					TemCanKey = 255;
				}
				break;
			}
			break;
		}
		case 0x21: {
			// Left unmasked, so a negative byte is sign-extended; each shift of 1..7 followed by &
			// 0x1 still reads the right bit.
			int air = buf[off + 2];
			int mode = buf[off + 3] & 0xFF;
			int fan = buf[off + 4] & 0xFF;
			int tempLeft = buf[off + 5] & 0xFF;
			int tempRight = buf[off + 6] & 0xFF;
			HandlerCanbus.update(53, new int[] { (air >> 7) & 0x1 });
			HandlerCanbus.update(11, new int[] { (air >> 6) & 0x1 });
			HandlerCanbus.update(12, new int[] { (air >> 4) & 0x1 });
			HandlerCanbus.update(14, new int[] { (air >> 2) & 0x1 });
			HandlerCanbus.update(16, new int[] { (air >> 1) & 0x1 });
			int wind = 0;
			int win = 0;
			int body = 0;
			int foot = 0;
			// Modes 1..5 set body, body and foot, foot, foot and window, or wind; any other mode
			// leaves all four at 0 while the raw mode still goes to slot 77.
			switch (mode) {
			case 1:
				body = 1;
				break;
			case 2:
				body = 1;
				foot = 1;
				break;
			case 3:
				foot = 1;
				break;
			case 4:
				foot = 1;
				win = 1;
				break;
			case 5:
				wind = 1;
				break;
			}
			HandlerCanbus.update(77, new int[] { mode });
			HandlerCanbus.update(19, new int[] { body });
			HandlerCanbus.update(20, new int[] { foot });
			HandlerCanbus.update(18, new int[] { win });
			HandlerCanbus.update(65, new int[] { wind });
			HandlerCanbus.update(21, new int[] { fan });
			// left and right temperature swapped when the property is set
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				tempLeft = buf[off + 6] & 0xFF;
				tempRight = buf[off + 5] & 0xFF;
			}
			// Only 1..15 counts as a temperature; 0 or anything from 16 up, e.g. 20, is published
			// as TEMPERATURE_NONE.
			if (tempLeft > 0 && tempLeft < 16) {
				HandlerCanbus.update(27, new int[] { tempLeft });
			} else {
				HandlerCanbus.update(27, new int[] { TEMPERATURE_NONE });
			}
			if (tempRight > 0 && tempRight < 16) {
				HandlerCanbus.update(28, new int[] { tempRight });
			} else {
				HandlerCanbus.update(28, new int[] { TEMPERATURE_NONE });
			}
			break;
		}
		case 48:
            HandlerCanbus.canbusVer(new String(buf, off + 2, len - 2));
            break;
		}
	}
	
	
	@Override
	public void in() {
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
		// 0xA6 shows air but no app list, while 0xA7 and 0xA8 show the app but no air; any other
		// id leaves CANBUS_INFO unchanged.
		switch (DataCanbus.sCanbusId_H)
		{
		case 0xA6:
			CANBUS_INFO.mAppShow = null;
			CANBUS_INFO.mExistDoor = 0;
			CANBUS_INFO.mExistAir = 1;
			CANBUS_INFO.mExistCarUI = 0;
			CANBUS_INFO.mExistTempOut = 0;
			CANBUS_INFO.mExistRotating = 0;
			break;
		case 0xA7:
		case 0xA8:
			CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
			CANBUS_INFO.mExistDoor = 0;
			CANBUS_INFO.mExistAir = 0;
			CANBUS_INFO.mExistCarUI = 0;
			CANBUS_INFO.mExistTempOut = 0;
			CANBUS_INFO.mExistRotating = 0;
			break;
		}
	}
	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		// Also cancels the one-second CONTROL_CAR_ACCON tick.
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
	}
	
	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings) {
		switch(what){
		case 0:
			if(ints != null && ints.length > 1){
				// The values are cast to byte, so only their low 8 bits are sent, e.g. 0x1FF goes
				// out as -1.
				ToolkitDev.writeMcu(227, 
						-125, 
						0x02,(byte)ints[0],(byte)ints[1]);
			}
			
			break;
		case 1003:
			ToolkitDev.writeMcu(0xe3, -126,0x01, 0x01);
			break;
		}
	}
	
	@Override
	public ModuleObject get(int what, int[] intArr, float[] floArr, String[] strArr) throws RemoteException {
		// Always returns null; this module serves no get queries.
		return null;
	}
	
	@Override
	public void register(IModuleCallback callback, int what, int flag) throws RemoteException {
		// Only slots 0..104 are replayed, so this includes the seven camera bit slots.
		if (what >= 0 && what < U_CNT_MAX) {
            ModuleCallbackList.update(callback, what, new int[] { DataCanbus.DATA[what]});
        }
	}
	

	
	/**
	 * CanKey holds the last key code received; TemCanKey holds the table row of the last non-zero
	 * key found, with 255 meaning none is held.
	 */
	int CanKey = 0;
	int TemCanKey = 255;
	/**
	 * Each row is {key code, key event}. The row index is what TemCanKey stores, and 0x0a maps to
	 * -1 because its own case handles it.
	 */
	int KeyCanKeyTable[][] = {
			{1,7},
			{2,8},
			{3,4},
			{4,3},
			{7,2},
			{8,13},
			{0x0a,-1},
			{0x12,25},
			{0x20,7},
			{0x21,8},
			{0x22,6},
			{0x23,9},
			{0x25,54},
			{0x26,5},
			{0x27,1},
	};
	/**
	 * Published for any temperature outside 1..15.
	 */
	public static final int TEMPERATURE_NONE = -1;

}
