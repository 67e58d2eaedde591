/*
 * Decodes three frame types, with the type at data[off+1]: the version string 0xf0, the status
 * frame 0x76 and the door frame 0x7a. Each type writes its values into HandlerCanbus slots. in()
 * declares doors, air and outside temperature, and register replays current values for slots below
 * 98.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import util.ModuleCallbackList;

public class CAR_0220_DJ_DongFengFengShenAX7 extends CanbusBase {
	public static final int U_CNT_MAX = 98;

	@Override
	public void onHandle(byte[] data, int off, int len) {
		switch (data[off + 1]) {
		case (byte) 0xf0: // canbus version string
			// The bytes after the type byte are decoded with the platform default charset.
			HandlerCanbus.canbusVer(new String(data, off + 2, len - 2));
			break;

		case 0x76:

			int b0 = data[off + 2];
			int b1 = data[off + 3];
			int b2 = data[off + 4];
			int b4 = data[off + 6];

			HandlerCanbus.update(10, new int[]{(b0>>6)&1});

			// Bit 4 of byte 2 is published to slot 12 as 0 or 1.
			HandlerCanbus.update(12, new int[]{((b0>>4)&1) == 0x00 ? 0 : 1});

			HandlerCanbus.update(55, new int[]{(b1>>7)&1});
			HandlerCanbus.update(11, new int[]{(b1>>6)&1});
			HandlerCanbus.update(13, new int[]{(b1>>5)&1});

			// Byte 4 as unsigned: 0x00, 0x10 and 0x20 become -1, -2 and -3, and any other value
			// goes to slot 27 as it is; e.g. 0x05 stays 5.
			int PE = b2&0xff;

			switch (PE) {
				case 0x00:
					PE = -1;
					break;
				case 0x10:
					PE = -2;
					break;
				case 0x20:
					PE = -3;
					break;
				default:
					break;
			}

			HandlerCanbus.update(27, new int[]{PE});

			HandlerCanbus.update(65, new int[]{(b4>>7)&1});
			HandlerCanbus.update(20, new int[]{(b4>>6)&1});
			HandlerCanbus.update(19, new int[]{(b4>>5)&1});
			HandlerCanbus.update(18, new int[]{(b4>>4)&1});
			// PE is reused for the low nibble of byte 6 (0..15), which goes to slot 21.
			PE = b4&0xf;
			HandlerCanbus.update(21, new int[]{PE});

			break;

			case 0x7a: //车门
				b2 = data[off + 4];
				// Bits 7 and 6 of byte 4 swap between the driver slot 1 and passenger slot 2 when
				// the driver sits on the right.
				if (DataCanbus.sDriverOnRight == 0) {
					HandlerCanbus.update(1, new int[]{(b2 >> 7) & 1});//主驾驶
					HandlerCanbus.update(2, new int[]{(b2 >> 6) & 1});// 副驾驶
				} else {
					HandlerCanbus.update(1, new int[]{(b2 >> 6) & 1});//主驾驶
					HandlerCanbus.update(2, new int[]{(b2 >> 7) & 1});// 副驾驶
				}
				HandlerCanbus.update(3, new int[]{(b2 >> 5) & 1});	// 右后一侧车门解锁状态
				HandlerCanbus.update(4, new int[]{(b2 >> 4) & 1});//左后一侧车门解锁状态
				HandlerCanbus.update(5, new int[]{(b2 >> 3) & 1});//后备箱车门解锁状态
				break;
			
		}
	}


	@Override
	public void in() {
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistRotating = 0;
	}

	@Override
	public void out() {
	}


	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats,
							String[] strings) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int what, int flg)
			throws RemoteException {
		if ((what >= 0) && (what < U_CNT_MAX)) {
			ModuleCallbackList.update(callback, what,
					new int[]{DataCanbus.DATA[what]});
		}
	}

}
