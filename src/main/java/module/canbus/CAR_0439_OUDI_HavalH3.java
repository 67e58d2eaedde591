/*
 * Decodes frames for another vehicle profile: 0x21 carries air state, 0x30 a version string, and
 * 0x7D sub-type 0x01 a byte for the 360 view. Each is written to shared DataCanbus slots or pushed
 * to callbacks. in and out form a pair: in adds the ACC-on listener and sets feature flags, and
 * out removes that listener and the CONTROL_CAR_ACCON tick.
 */
package module.canbus;

import android.content.res.Configuration;
import android.os.RemoteException;
import android.os.SystemProperties;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;

import util.ModuleCallbackList;

public class CAR_0439_OUDI_HavalH3 extends CanbusBase {

	public static final int U_CNT_MAX = 98;// 自定义ID的最大值

	@Override
	public void onHandle(byte[] data, int offset, int length) {
		switch (data[offset] & 0xFF) {
		case 0x21:
			// b1..b5 stay signed bytes; every use below masks with & 0x01 or & 0xFF, so the sign
			// never reaches a stored value.
			int b1 = data[offset + 1 + 1];
			int b2 = data[offset + 1 + 2];
			int b3 = data[offset + 1 + 3];
			int b4 = data[offset + 1 + 4];
			int b5 = data[offset + 1 + 5];
			// b1 bits 7, 3, 2, 6, 0 and 1 go to IDs 10, 11, 12, 13, 16 and 65; bits 5 and 4 are
			// not read.
			HandlerCanbus.update(10, new int[] { (b1 >> 7) & 0x01 });
			HandlerCanbus.update(11, new int[] { (b1 >> 3) & 0x01 });
			HandlerCanbus.update(12, new int[] { (b1 >> 2) & 0x01 });
			HandlerCanbus.update(13, new int[] { (b1 >> 6) & 0x01 });
			HandlerCanbus.update(16, new int[] { (b1 >> 0) & 0x01 });
			HandlerCanbus.update(65, new int[] { (b1 >> 1) & 0x01 });
			HandlerCanbus.update(21, new int[] { b2 & 0xFF });
			int airoutChannel = 0;
			int headChannel = 0;
			int footChannel = 0;
			// Mode numbering starts at 0 here: 0 head, 1 head and foot, 2 foot, 3 airout and foot.
			// Other values leave all flags 0.
			switch (b3 & 0xFF) {
			case 0x00:
				headChannel = 1;
				break;
			case 0x01:
				headChannel = 1;
				footChannel = 1;
				break;
			case 0x02:
				footChannel = 1;
				break;
			case 0x03:
				airoutChannel = 1;
				footChannel = 1;
				break;
			default:
				break;
			}
			HandlerCanbus.update(18, new int[] { airoutChannel });
			HandlerCanbus.update(19, new int[] { headChannel });
			HandlerCanbus.update(20, new int[] { footChannel });
			HandlerCanbus.update(77, new int[] { b3 & 0xFF });

			// 交换左右温度
			int reverseTemp = SystemProperties.getBoolean("persist.fyt.reversetemp", false) ? 1 : 0;
			if(reverseTemp == 1){
				b5 = data[offset + 1 + 4] & 0xFF;
				b4 = data[offset + 1 + 5] & 0xFF;
			}
			int left = b4 & 0xFF;
			// Raw 0 is sent as -2 and 0xFF as -3; any other value passes through unchanged, e.g.
			// 0x20 stays 32.
			if (left == 0) {
				HandlerCanbus.update(27, new int[] { -2 });
			} else if (left == 0xFF) {
				HandlerCanbus.update(27, new int[] { -3 });
			} else {
				HandlerCanbus.update(27, new int[] { left });
			}
			int right = b5 & 0xFF;
			if (right == 0) {
				HandlerCanbus.update(28, new int[] { -2 });
			} else if (right == 0xFF) {
				HandlerCanbus.update(28, new int[] { -3 });
			} else {
				HandlerCanbus.update(28, new int[] { right });
			}

			break;
		case 0x30:
			// length - 2 leaves out the type byte and the byte after it.
			HandlerCanbus.canbusVer(new String(data, offset + 1 + 1, length - 2));
			break;
		case 0x7D:
			switch (data[offset + 1 + 1] & 0xFF) {
			case 0x01:
				int r = data[offset + 1 + 2] >> 3 & 1;
				int l = data[offset + 1 + 2] >> 4 & 1;
				Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(r, l, 0);
				// The raw byte is also forwarded under 1049, tagged 0x0B.
				ModuleCallbackList.update(
						DataCanbus.MCLS,
						1049,
						new int[] { 0x0B, data[offset + 1 + 2] & 0xFF }, null,
						null);
				break;

			default:
				break;
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void in() {
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff,
				1);
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		// Air control is offered only when the screen is not in portrait orientation.
		if (App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			CANBUS_INFO.mExistAirControl = 0;
		} else {
			CANBUS_INFO.mExistAirControl = 1;
		}
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistRotating = 0;
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) {
		switch (cmdCode) {
		case 0:
			// ints is not checked, so callers must pass at least two values.
			ToolkitDev.writeMcu(0xE3, 0x84, 2, ints[0], ints[1]);
			break;
		default:
			break;
		}
	}

	@Override
	public ModuleObject get(int cmdCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int id, int update)
			throws RemoteException {
		// Sends the stored value of id to the new callback right away; ids outside 0..U_CNT_MAX-1
		// get nothing.
		if (id >= 0 && id < U_CNT_MAX) {
			ModuleCallbackList.update(cb, id, new int[] { DataCanbus.DATA[id] });
		}
	}
}
