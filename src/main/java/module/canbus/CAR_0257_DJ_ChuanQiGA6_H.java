/*
 * Decodes incoming CAN frames for one vehicle model into numbered values, sets this model's
 * capability flags, forwards two command types to the MCU and replays stored values to new
 * listeners. onHandle dispatches on the frame's second byte: 0xf0 carries a version string, 0x7a
 * driver-assist bits, 0x76 climate state and 0x7b vehicle settings, each field going to
 * HandlerCanbus.update under a fixed index. register reads the shared DataCanbus.DATA array with
 * those same indices, so every key used by onHandle must stay below U_CNT_MAX to be replayable.
 */
package module.canbus;

import android.content.res.Configuration;
import android.os.RemoteException;
import android.os.SystemProperties;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import util.ModuleCallbackList;

/**
 * 传祺GA6
 */
public class CAR_0257_DJ_ChuanQiGA6_H extends CanbusBase {

	/**
	 * Indices 98 to 118 used as update keys for the 0x7b settings frame; U_CARINFO_END and
	 * U_CNT_MAX are both 119, one past the highest key.
	 */
	public static final int	U_SYSTEM_KEY_WITH_EKEY_ENABLED			= 104;
	public static final int	U_CLOSE_BIGLAMP_TIME					= 110;
	public static final int	U_CLOSE_INSIDELAMP_TIME					= 109;
	public static final int	U_LOCK_UNLOCK_FEEDBACK_TONE				= 116;
	public static final int	U_2TIMES_KEY_UNLOCK						= 117;
	public static final int	U_REMOTE_2PRESS_UNLOCK					= 115;
	public static final int	U_CUR_TRIP_OIL_EXPEND					= 103;
	public static final int	U_AVERAGE_SPEED							= 102;
	public static final int	U_CUR_OIL_EXPEND						= 98;
	public static final int	U_AUTOLOCK_BY_SHIFT_FROM_P				= 114;
	public static final int	U_UNLOCK_BY_DRIVERS_DOOR_OPEN			= 118;
	public static final int	U_DISPLAY_ENABLE_3						= 113;
	public static final int	U_DISPLAY_ENABLE_2						= 112;
	public static final int	U_DISPLAY_ENABLE_1						= 111;
	public static final int	U_DISPLAY_ENABLE_0						= 101;
	public static final int	U_DRIVING_MILEAGE						= 99;
	public static final int	U_OPEN_BIGLAMP_BY_WIPER					= 107;
	public static final int	U_DAYTIME_RUNING_LIGHTS_ON				= 108;
	public static final int	U_SENSITIVITY_OPEN_BIGLAMP				= 106;
	public static final int	U_DRIVING_TIME							= 105;
	public static final int	U_OPTIMAL_OIL_EXPEND					= 100;
	public static final int	U_CARINFO_END							= 119;
	public static final int	U_CNT_MAX								= 119;

	@Override
	public void onHandle(byte[] data, int start, int lenght) {

		// The byte at start is not read here; the second byte selects the frame, and because Java
		// bytes are signed the cases are cast to byte so 0xf0 and the others still match.
		switch (data[start + 1]) {

		case (byte) 0xf0:
			// Everything after the two header bytes becomes the version text, decoded with the
			// platform default charset.
			HandlerCanbus.canbusVer(new String(data, start + 2, lenght - 2));
			break;
		case (byte) 0x7a:
			byte b23_1 = data[start + 4];
			// With sDriverOnRight at 0, bit 7 goes to index 1 and bit 6 to index 2; otherwise the
			// two are swapped, so left and right follow the driver's seat side.
			if (DataCanbus.sDriverOnRight == 0x00) {
				HandlerCanbus.update(1, new int[] { (b23_1 >> 7) & 0x01 });// 变道左
				HandlerCanbus.update(2, new int[] { (b23_1 >> 6) & 0x01 });// 变道右
			} else {
				HandlerCanbus.update(1, new int[] { (b23_1 >> 6) & 0x01 });// 变道左
				HandlerCanbus.update(2, new int[] { (b23_1 >> 7) & 0x01 });// 变道右
			}
			HandlerCanbus.update(3, new int[] { (b23_1 >> 5) & 0x01 });// LKA
			HandlerCanbus.update(4, new int[] { (b23_1 >> 4) & 0x01 });// FCW
			HandlerCanbus.update(5, new int[] { (b23_1 >> 3) & 0x01 });// FCW
			HandlerCanbus.update(0, new int[] { (b23_1 >> 2) & 0x01 });// 盲区左
			break;
		case (byte) 0x76:
			// This frame reads up to data[start + 9], so it needs at least ten bytes from start;
			// bytes at start+7 and start+8 are not used.
			byte b17 = data[start + 2];
			byte b18 = data[start + 3];
			byte b20 = data[start + 6];
			byte b21 = data[start + 9];
			// 面板alne、D、AT、休眠
			HandlerCanbus.update(10, new int[] { (b17 >> 6) & 0x01 });
			// A two-bit field collapsed to a flag: any nonzero value publishes 1.
			HandlerCanbus.update(12, new int[] { ((b17 >> 4) & 3) == 0 ? 0 : 1 });
			HandlerCanbus.update(16, new int[] { (b18 >> 7) & 0x01 });
			HandlerCanbus.update(11, new int[] { (b18 >> 6) & 0x01 });
			HandlerCanbus.update(13, new int[] { (b18 >> 5) & 0x01 });
			HandlerCanbus.update(14, new int[] { (b18 >> 4) & 0x01 });

			int tempMain = data[start + 4] & 0xff;
			int tempSub = data[start + 5] & 0xff;
			// When this system property is true, the two temperature bytes swap, so index 27 takes
			// the byte at start+5 and index 28 the byte at start+4.
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				tempMain = data[start + 5] & 0xff;
				tempSub = data[start + 4] & 0xff;
			}
			// The upper seven bits give whole degrees and bit 0 adds a half, published times ten;
			// for example 0x2B gives main 21, next 1, so 215 is sent.
			int main = (tempMain >> 1) & 0xff;
			int next = tempMain & 0x01;
			switch (main) {
			case 18:// 0x24 Low
				HandlerCanbus.update(27, new int[] { -2 });
				break;
			case 32:// 0x40 High
				HandlerCanbus.update(27, new int[] { -3 });
				break;
			default:
				// Only 19 to 31 are converted; any other main value besides 18 and 32 publishes
				// nothing for index 27 in this frame.
				if (main > 18 && main < 32) {
					if (next == 0) {
						int t = main * 10;
						HandlerCanbus.update(27, new int[] { t });
					} else if (next == 1) {
						int t = main * 10 + 5;
						HandlerCanbus.update(27, new int[] { t });
					}
				}
				break;
			}
			// The second zone is decoded the same way into index 28.
			main = (tempSub >> 1) & 0xff;
			next = tempSub & 0x01;
			switch (main) {
			case 18:// 0x24 Low
				HandlerCanbus.update(28, new int[] { -2 });
				break;
			case 32:// 0x40 High
				HandlerCanbus.update(28, new int[] { -3 });

				break;
			default:
				if (main > 18 && main < 32) {
					if (next == 0) {
						int t = main * 10;
						HandlerCanbus.update(28, new int[] { t });
					} else if (next == 1) {
						int t = main * 10 + 5;
						HandlerCanbus.update(28, new int[] { t });
					}
				}
				break;
			}

			HandlerCanbus.update(65, new int[] { (b20 >> 7) & 0x01 });
			HandlerCanbus.update(20, new int[] { (b20 >> 6) & 0x01 });
			HandlerCanbus.update(19, new int[] { (b20 >> 5) & 0x01 });
			HandlerCanbus.update(18, new int[] { (b20 >> 4) & 0x01 });

			// The low nibble is sent as a number from 0 to 15.
			HandlerCanbus.update(21, new int[] { (b20 >> 0) & 0x0f });

			// Both nibbles of this byte go out separately, high to 29 and low to 30.
			HandlerCanbus.update(29, new int[] { (b21 >> 4) & 0x0f });
			HandlerCanbus.update(30, new int[] { (b21 >> 0) & 0x0f });
			break;
		case (byte) 0x7b:
			byte b7 = data[start + 2];
			byte b8 = data[start + 3];
			byte b9 = data[start + 4];
			byte b10 = data[start + 5];
			byte b11 = data[start + 6];
			byte b12 = data[start + 7];
			byte b13 = data[start + 8];
			byte b14 = data[start + 9];
			HandlerCanbus.update(U_CUR_OIL_EXPEND, new int[] { (b7 >> 0) & 0x01 });
			HandlerCanbus.update(U_DRIVING_MILEAGE, new int[] { (b7 >> 1) & 0x01 });
			HandlerCanbus.update(U_OPTIMAL_OIL_EXPEND, new int[] { (b7 >> 3) & 0x03 });
			HandlerCanbus.update(U_DISPLAY_ENABLE_0, new int[] { (b7 >> 2) & 0x01 });
			HandlerCanbus.update(U_DRIVING_TIME, new int[] { (b8 >> 2) & 0x01 });
			HandlerCanbus.update(U_AVERAGE_SPEED, new int[] { (b8 >> 3) & 0x01 });
			HandlerCanbus.update(U_DISPLAY_ENABLE_1, new int[] { (b8 >> 0) & 0x01 });
			HandlerCanbus.update(U_DISPLAY_ENABLE_2, new int[] { (b8 >> 1) & 0x01 });
			// The low nibble is scaled by ten, so 0x07 publishes 70.
			HandlerCanbus.update(U_CUR_TRIP_OIL_EXPEND, new int[] { (b9 & 0x0f) * 10 });
			// Bits 5 and 6 form a value from 0 to 3.
			HandlerCanbus.update(U_SYSTEM_KEY_WITH_EKEY_ENABLED, new int[] { (b9 >> 5) & 0x3 });
			HandlerCanbus.update(U_SENSITIVITY_OPEN_BIGLAMP, new int[] { (b10 >> 0) & 0x01 });
			HandlerCanbus.update(U_OPEN_BIGLAMP_BY_WIPER, new int[] { (b10 >> 1) & 0x01 });
			HandlerCanbus.update(U_DAYTIME_RUNING_LIGHTS_ON, new int[] { (b10 >> 2) & 0x01 });
			HandlerCanbus.update(U_CLOSE_INSIDELAMP_TIME, new int[] { (b10 >> 3) & 0x01 });
			HandlerCanbus.update(U_CLOSE_BIGLAMP_TIME, new int[] { (b10 >> 5) & 0x01 });
			HandlerCanbus.update(U_DISPLAY_ENABLE_3, new int[] { (b10 >> 4) & 0x01 });
			// The two lowest bits give a value from 0 to 3.
			HandlerCanbus.update(U_AUTOLOCK_BY_SHIFT_FROM_P, new int[] { (b11 >> 0) & 0x03 });
			HandlerCanbus.update(U_REMOTE_2PRESS_UNLOCK, new int[] { (b11 >> 2) & 0x01 });
			// Masking with 0xFF turns the signed byte into 0 to 255, so 0x80 publishes 128 rather
			// than -128.
			HandlerCanbus.update(U_LOCK_UNLOCK_FEEDBACK_TONE, new int[] { (b12 >> 0) & 0xFF });
			HandlerCanbus.update(U_2TIMES_KEY_UNLOCK, new int[] { (b13 >> 0) & 0xFF });
			HandlerCanbus.update(U_UNLOCK_BY_DRIVERS_DOOR_OPEN, new int[] { (b14 >> 0) & 0xFF });
			break;
		default:
			break;
		}
	}

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 0;
		// The on-screen air control flag is turned off in portrait orientation and on in
		// landscape.
		if (App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			CANBUS_INFO.mExistAirControl = 0;
		} else {
			CANBUS_INFO.mExistAirControl = 1;
		}
	}

	@Override
	public void out() {
	}

	@Override
	public void cmd(int what, int[] ints, float[] values, String[] strings) throws RemoteException {
		switch (what) {
		case 1:
			// Three ints are required; the write sends 0xE3 with a length of 3, then 0x80 and the
			// three values, and shorter or null arrays are ignored.
			if (ints != null && ints.length > 2) {
				ToolkitDev.writeMcu(0xE3, 3, 0x80, ints[0], ints[1], ints[2]);
			}
			break;
		case 2:
			// Two ints are required, sent after 0xE3, a length of 2 and 0x70.
			if (ints != null && ints.length > 1) {
				ToolkitDev.writeMcu(0xE3, 2, 0x70, ints[0], ints[1]);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public ModuleObject get(int cmd, int[] ints, float[] values, String[] strings) throws RemoteException {
		// No value is served through get for this model; every call returns null.
		return null;
	}

	@Override
	public void register(IModuleCallback callBack, int what, int id) throws RemoteException {
		// The bounds check keeps DATA access within 0 to 118; out-of-range requests send nothing
		// back to the caller.
		if (what >= 0 && what < U_CNT_MAX) {
			ModuleCallbackList.update(callBack, what, new int[] { DataCanbus.DATA[what] });
		}
	}
}
