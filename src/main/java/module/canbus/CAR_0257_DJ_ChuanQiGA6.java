/*
 * Decodes CAN frames for this car by the type byte at offset + 1 and publishes them as
 * HandlerCanbus update codes. Frame 0x76 carries status bits and two half-step temperatures, 0x7a
 * carries door states, 0x7b carries settings under codes 98 to 118 (the U_ constants), and 0xF0
 * carries a version string. cmd() sends two commands to the MCU through ToolkitDev.writeMcu. in()
 * picks the shown app and the air-control flag from DataCanbus.sCanbusId_H and screen orientation.
 */
package module.canbus;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.RemoteException;
import android.os.SystemProperties;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import util.ModuleCallbackList;

public class CAR_0257_DJ_ChuanQiGA6 extends CanbusBase {
	/**
	 * Settings codes run from 98 to 118. U_CARINFO_END is one past the last and serves as
	 * U_CNT_MAX.
	 */
	public static final int U_CARINFO_END = 119;
	public static final int U_AUTOLOCK_BY_SHIFT_FROM_P = 114;
	public static final int U_2TIMES_KEY_UNLOCK = 117;
	public static final int U_LOCK_UNLOCK_FEEDBACK_TONE = 116;
	public static final int U_UNLOCK_BY_DRIVERS_DOOR_OPEN = 118;
	public static final int U_REMOTE_2PRESS_UNLOCK = 115;
	public static final int U_CUR_OIL_EXPEND = 98;
	public static final int U_DRIVING_MILEAGE = 99;
	public static final int U_OPTIMAL_OIL_EXPEND = 100;
	public static final int U_DISPLAY_ENABLE_0 = 101;
	public static final int U_DRIVING_TIME = 105;
	public static final int U_AVERAGE_SPEED = 102;
	public static final int U_DISPLAY_ENABLE_1 = 111;
	public static final int U_DISPLAY_ENABLE_2 = 112;
	public static final int U_DISPLAY_ENABLE_3 = 113;
	public static final int U_CUR_TRIP_OIL_EXPEND = 103;
	public static final int U_SYSTEM_KEY_WITH_EKEY_ENABLED = 104;
	public static final int U_OPEN_BIGLAMP_BY_WIPER = 107;
	public static final int U_SENSITIVITY_OPEN_BIGLAMP = 106;
	public static final int U_DAYTIME_RUNING_LIGHTS_ON = 108;
	public static final int U_CLOSE_BIGLAMP_TIME = 110;
	public static final int U_CLOSE_INSIDELAMP_TIME = 109;

	public static final int U_CNT_MAX = U_CARINFO_END;


	@Override
	public void onHandle(byte[] buf, int offset, int size) {
		switch (buf[offset + 1]) {
		// -0x10 is byte 0xF0 read as a signed byte, so this case matches frame type 0xF0.
		case -0x10:
			// Text is the size - 2 bytes after the two leading bytes, in the default charset. A
			// size below 2 throws.
			HandlerCanbus.canbusVer(new String(buf, offset + 2, size - 2));
			break;
		case 0x76:
			int data0 = buf[offset + 2];
			int data1 = buf[offset + 3];
			int data4 = buf[offset + 6];
			int data7 = buf[offset + 9];
			HandlerCanbus.update(10, (data0 >> 6) & 0x1);
			// Code 12 is 1 whenever bits 5..4 of byte 2 are non-zero.
			HandlerCanbus.update(12, ((data0 >> 4) & 0x3) == 0 ? 0 : 1);
			HandlerCanbus.update(11, (data1 >> 6) & 0x1);
			HandlerCanbus.update(16, (data1 >> 7) & 0x1);
			HandlerCanbus.update(13, (data1 >> 5) & 0x1);
			HandlerCanbus.update(14, (data1 >> 4) & 0x1);

			int data2 = buf[offset + 4];
			int data3 = buf[offset + 5];
			// persist.fyt.reversetemp swaps bytes 4 and 5 between codes 27 and 28.
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				data2 = buf[offset + 5];
				data3 = buf[offset + 4];
			}

			// bits 7..1: whole temperature, bit 0: half step
			int temp1 = data2 >> 1 & 0xff;
			int temp1_1 = data2 & 1;
			// Whole parts 0x12 and 0x20 become the markers -2 and -3. Values 19..31 are sent in
			// tenths, plus 5 when the half bit is set. Raw 0x2B gives 21 and half 1, so 215 is
			// sent. A negative raw byte lands at 128 or above after >> 1 & 0xff and sends nothing.
			switch (temp1 & 0xFF) {
				case 0x12:
					HandlerCanbus.update(27, -2);
					break;
				case 0x20:
					HandlerCanbus.update(27, -3);
					break;
				default:
					if (temp1 > 0x12 && temp1 < 0x20) {
						if (temp1_1 == 0) {
							HandlerCanbus.update(27, temp1 * 10);
						} else if (temp1_1 == 1) {
							HandlerCanbus.update(27, temp1 * 10 + 5);
						}
					}
					break;
			}
			// Same decoding for code 28 from the second temperature byte.
			temp1 = data3 >> 1 & 0xff;
			temp1_1 = data3 & 1;
			switch (temp1 & 0xFF) {
				case 0x12:
					HandlerCanbus.update(28, -2);
					break;
				case 0x20:
					HandlerCanbus.update(28, -3);
					break;
				default:
					if (temp1 > 0x12 && temp1 < 0x20) {
						if (temp1_1 == 0) {
							HandlerCanbus.update(28, temp1 * 10);
						} else if (temp1_1 == 1) {
							HandlerCanbus.update(28, temp1 * 10 + 5);
						}
					}
					break;
			}
			// Byte 6: bit 7 goes to code 65, bits 6..4 to codes 20, 19 and 18, and the low nibble
			// to 21. The high and low nibbles of byte 9 go to codes 29 and 30.
			HandlerCanbus.update(65, (data4 >> 7) & 0x1);
			HandlerCanbus.update(20, (data4 >> 6) & 0x1);
			HandlerCanbus.update(19, (data4 >> 5) & 0x1);
			HandlerCanbus.update(18, (data4 >> 4) & 0x1);
			HandlerCanbus.update(21, data4 & 0xf);
			HandlerCanbus.update(29, data7 >> 4 & 0xf);
			HandlerCanbus.update(30, data7 & 0xf);

			break;
		case 0x7a:
			int data7A_4 = buf[offset + 4];
			// Door bits are in byte 4. Bits 7 and 6 feed codes 1 and 2, swapped when
			// sDriverOnRight is non-zero, and bit 2 feeds code 0.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, data7A_4 >> 7 & 0x1);
				HandlerCanbus.update(2, data7A_4 >> 6 & 0x1);
			} else {
				HandlerCanbus.update(1, data7A_4 >> 6 & 0x1);
				HandlerCanbus.update(2, data7A_4 >> 7 & 0x1);
			}
			HandlerCanbus.update(3, data7A_4 >> 5 & 0x1);
			HandlerCanbus.update(4, data7A_4 >> 4 & 0x1);
			HandlerCanbus.update(5, (data7A_4 >> 3) & 0x1);
			HandlerCanbus.update(0, (data7A_4 >> 2) & 0x1);

			break;
		case 0x7b:
			// Each settings byte packs flags and small fields. The literal codes equal the U_
			// constants: 98 is U_CUR_OIL_EXPEND and 114 is U_AUTOLOCK_BY_SHIFT_FROM_P.
			int data7B_2 = buf[offset + 2];
			int data7B_3 = buf[offset + 3];
			int data7B_4 = buf[offset + 4];
			int data7B_5 = buf[offset + 5];
			int data7B_6 = buf[offset + 6];
			int data7B_7 = buf[offset + 7];
			int data7B_8 = buf[offset + 8];
			int data7B_9 = buf[offset + 9];
			// 2
			HandlerCanbus.update(98, data7B_2&0x1);
			HandlerCanbus.update(99, data7B_2 >> 1 & 0x1);
			// Code 100 takes the two bits 4..3, and code 101 takes bit 2 between them.
			HandlerCanbus.update(100, data7B_2 >> 3 & 0x3);
			HandlerCanbus.update(101, data7B_2 >> 2 & 0x1);
			// 3
			HandlerCanbus.update(105, data7B_3 >> 2 & 0x1);
			HandlerCanbus.update(102, data7B_3 >> 3 & 0x1);
			HandlerCanbus.update(111, data7B_3 & 0x1);
			HandlerCanbus.update(112, data7B_3 >> 1 & 0x1);
			// 4
			HandlerCanbus.update(103, (data7B_4 & 0xf) * 10);
			// Code 103 gets the low nibble of byte 4 times ten, so 0x07 gives 70. Code 104 takes
			// bits 6..5.
			HandlerCanbus.update(104, data7B_4 >> 5 & 0x3);
			// 5
			HandlerCanbus.update(106, data7B_5 & 0x1);
			HandlerCanbus.update(107, data7B_5 >> 1 & 0x1) ;
			HandlerCanbus.update(108, data7B_5 >> 2 & 0x1);
			HandlerCanbus.update(109, data7B_5 >> 3 & 0x1);
			HandlerCanbus.update(110, data7B_5 >> 5 & 0x1);
			HandlerCanbus.update(113, data7B_5 >> 4 & 0x1);
			// 6
			HandlerCanbus.update(114, data7B_6 & 0x3);
			// Code 114 takes two bits 1..0; code 115 takes bit 2.
			HandlerCanbus.update(115, data7B_6 >> 2 & 0x1);
			// 7
			HandlerCanbus.update(116, (data7B_7) & 0xFF);
			// 8
			HandlerCanbus.update(117, (data7B_8) & 0xFF);
			// 9
			HandlerCanbus.update(118, (data7B_9) & 0xFF);
			// Bytes 7, 8 and 9 are sent whole, as 0..255, under codes 116, 117 and 118.
			break;
		}
	}

	@Override
	public void in() {
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 0;
		// Id 0x01 shows the com.valdetra.canbus app and enables air control unless the screen is
		// in portrait. Any other id clears both.
		switch (DataCanbus.sCanbusId_H) {
		case 0x01:
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
			Resources res = App.getInstance().getResources();
			Configuration cfg = res.getConfiguration();
			// Orientation is sampled at the moment in() runs.
			if(cfg.orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				CANBUS_INFO.mExistAirControl = 0;
			}
			else
			{
				CANBUS_INFO.mExistAirControl = 1;
			}
			break;
		default:
			CANBUS_INFO.mAppShow = null;
			CANBUS_INFO.mExistAirControl = 0;
			break;
		}
	}

	@Override
	public void out() {

	}

	@Override
	public void cmd(int what, int[] ints, float[] fArray, String[] sArray)
			throws RemoteException {
		// The second writeMcu argument equals the number of caller values that follow 0x80 or
		// 0x70: 3 for what 1 and 2 for what 2. Other what values do nothing.
		switch (what) {
		case 1:
			// Needs at least three ints. A null or shorter array is ignored, and extra elements
			// are not sent.
			if (ints != null && ints.length > 2) {
				ToolkitDev.writeMcu(0xe3, 3, 0x80, ints[0], ints[1], ints[2]);
			}
			break;
		case 2: {
			// Needs at least two ints; only ints[0] and ints[1] are sent.
			if (ints != null && ints.length > 1) {
				ToolkitDev.writeMcu(0xe3, 2, 0x70, ints[0], ints[1]);
			}
			break;
		}
		}
	}

	@Override
	public ModuleObject get(int what, int[] iArray, float[] fArray,
			String[] sArray) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int cmd)
			throws RemoteException {
		// Replays the stored value for codes 0..118 at once; other codes are ignored.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(callback, updateCode,
					new int[] { DataCanbus.DATA[updateCode] });
		}
	}
}
