/*
 * Decodes CAN frames for this car by the type byte at offset + 1. Frame 0x72 carries door states,
 * and frame 0x73 carries status bits and two coded temperatures. Both write to HandlerCanbus
 * update codes. in() declares the available features, and register() replays the stored value of
 * any code below U_CNT_MAX to a new callback.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import util.ModuleCallbackList;

public class CAR_0256_SBD_WC1_ChuanQiGA6 extends CanbusBase {
	public static final int U_CNT_MAX = 98;

	@Override
	public void onHandle(byte[] buf, int offset, int size) {
		// Byte offset + 1 selects the frame; other types are ignored.
		switch (buf[offset + 1]) {
		case 0x72: {
			{
				// Door bits are in byte 16. Bits 7 and 6 feed codes 1 and 2, swapped when
				// sDriverOnRight is non-zero. Bits 5 to 2 feed codes 3, 4, 5 and 0.
				int data6 = buf[offset + 16];
				if (DataCanbus.sDriverOnRight == 0) {
					HandlerCanbus.update(1, data6 >> 7 & 0x1);
					HandlerCanbus.update(2, data6 >> 6 & 0x1);
				} else {
					HandlerCanbus.update(1, data6 >> 6 & 0x1);
					HandlerCanbus.update(2, data6 >> 7 & 0x1);
				}
				HandlerCanbus.update(3, data6 >> 5 & 0x1);
				HandlerCanbus.update(4, data6 >> 4 & 0x1);
				HandlerCanbus.update(5, (data6 >> 3) & 0x1);
				HandlerCanbus.update(0, (data6 >> 2) & 0x1);
			}
		}
			break;
		case 0x73: {
			int data2 = buf[offset + 2];
			int data3 = buf[offset + 3];
			int dataA = buf[offset + 6];
			int dataB = buf[offset + 7];
			HandlerCanbus.update(10, (data2 >> 6) & 0x1);
			// The two-bit field in bits 5..4 of byte 2 is remapped: 0 becomes 1, 1 becomes 0, and
			// 3 becomes 2. Value 2 sends no update.
			switch ((data2 >> 4) & 0x3) {
			case 0:
				HandlerCanbus.update(12, 1);
				break;
			case 1:
				HandlerCanbus.update(12, 0);
				break;
			case 3:
				HandlerCanbus.update(12, 2);

				break;
			}
			HandlerCanbus.update(11, (data3 >> 6) & 0x1);
			HandlerCanbus.update(16, (data3 >> 4) & 0x1);
			HandlerCanbus.update(65, (data3 >> 5) & 0x1);
			int data4 = buf[offset + 4];
			int data5 = buf[offset + 5];
			// persist.fyt.reversetemp swaps bytes 4 and 5 between codes 27 and 28.
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				data4 = buf[offset + 5];
				data5 = buf[offset + 4];
			}

			// 0x01 and 0x1D become the markers -2 and -3. Values 0x02..0x1C map linearly as (raw -
			// 2) × 5 + 185, so 0x02 gives 185 and 0x1C gives 315. Other values send nothing.
			switch (data4 & 0xFF) {
				case 0x01:
					HandlerCanbus.update(27, -2);
					break;
				case 0x1D:
					HandlerCanbus.update(27, -3);
					break;
				default:
					if (data4 >= 0x02 && data4 <= 0x1C) {
						data4 = ((data4 & 0xff) - 2) * 5 + 0xB9;
						HandlerCanbus.update(27, data4);
					}
					break;
			}
			switch (data5 & 0xFF) {
				case 0x01:
					HandlerCanbus.update(28, -2);
					break;
				case 0x1D:
					HandlerCanbus.update(28, -3);
					break;
				default:
					if (data5 >= 0x02 && data5 <= 0x1C) {
						data5 = ((data5 & 0xff) - 2) * 5 + 0xB9;
						HandlerCanbus.update(28, data5);
					}
					break;
			}

			// Bits 6..4 and the low three bits of byte 6 go to codes 20, 19, 18 and 21. Byte 7 has
			// the same layout for codes 24, 23, 22 and 25.
			HandlerCanbus.update(20, (dataA >> 6) & 0x1);
			HandlerCanbus.update(19, (dataA >> 5) & 0x1);
			HandlerCanbus.update(18, (dataA >> 4) & 0x1);
			HandlerCanbus.update(21, dataA & 0x7);
			HandlerCanbus.update(24, (dataB >> 6) & 0x1);
			HandlerCanbus.update(23, (dataB >> 5) & 0x1);
			HandlerCanbus.update(22, (dataB >> 4) & 0x1);
			HandlerCanbus.update(25, dataB & 0x7);
		}
			break;
		}
	}

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		// Outside temperature is declared absent here, while doors and air are present.
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 0;
	}

	@Override
	public void out() {

	}

	@Override
	public void cmd(int what, int[] iArray, float[] fArray, String[] sArray)
			throws RemoteException {

	}

	@Override
	public ModuleObject get(int what, int[] iArray, float[] fArray,
			String[] sArray) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int cmd)
			throws RemoteException {
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			// Replays the stored value for codes 0..97 at once; other codes are ignored.
			ModuleCallbackList.update(callback, updateCode,
					new int[] { DataCanbus.DATA[updateCode] });
		}
	}

}
