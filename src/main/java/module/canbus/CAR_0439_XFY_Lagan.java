/*
 * Decodes this car's CAN frames into key events, door flags, steering angle, version text, a
 * 16-bit value and climate data, and sends air-control commands. The ACC-on runnables and the tick
 * are the shared ones in Type1Xp1Data. in() registers them and out() removes them. cmd code 0
 * calls ControlAir, which alternates its second byte on every call.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0439_XFY_Lagan extends CanbusBase {
	public static final int U_CNT_MAX = 98;
	int CanKey = 0x00;
	int TemCanKey = 0xFF;
	// CAN 键值 -> 系统键值
	int[][] KeyCanKeyTable = {
			{ 0x01, 7 },
			{ 0x02, 8 },
			{ 0x03, 4 },
			{ 0x04, 3 },
			{ 0x07, 2 },
			{ 0x08, 13 },
			{ 0x09, 18 },
			{ 0x0A, 26 },
			{ 0x13, 3 },
			{ 0x14, 4 },
			{ 0x15, 6 },
			{ 0x16, 29 },
			{ 0x17, 12 },
			{ 0x81, 7 },
			{ 0x82, 8 },
			{ 0x83, 3 },
			{ 0x84, 4 },

			{ 0x85, 3 },
			{ 0x86, 4 },
			{ 0x87, 0 },
			{ 0x88, 2 },
	};
	/**
	 * Toggle counter for ControlAir. Starting at -1 makes the first command use 0x22.
	 */
	int count = -1;

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		switch (cmdCode) {
		case 0:
			// A null or empty ints array is ignored.
			if (ints != null && ints.length > 0) {
				ControlAir(ints[0]);
			}
			break;
		}
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int moduleCode, int value)
			throws RemoteException {
		if (moduleCode >= 0 && moduleCode < U_CNT_MAX) {
			ModuleCallbackList.update(callback, moduleCode,
					new int[] { DataCanbus.DATA[moduleCode] });
		}
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);

	}

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = null;

		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistCarRadio = 0;
		CANBUS_INFO.mExistRotating = 1;
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
	}

	@Override
	public void onHandle(byte[] data, int offset, int len) {
		switch (data[offset]) {
		case 0x20:// 方向盘按键

			byte KEY_CODE0 = data[offset + 0x02];
			byte KEY_CODE1 = data[offset + 0x03];
			CanKey = KEY_CODE0 & 0xFF;
			int i = 0;
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0]) {
					if (CanKey != 0) {
						TemCanKey = i;
					}
					break;
				}
			}
			// A state of 1 presses the mapped key and 0 releases the stored one. Any other state
			// does nothing except update TemCanKey when the code is in the table.
			if ((KEY_CODE1 & 0xFF) == 1) {

				if (i < KeyCanKeyTable.length) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
				}

			} else if ((KEY_CODE1 & 0xFF) == 0) {
				if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
				}
				TemCanKey = 0xFF;
			}
			break;

		case 0x24:// 车门状态
			int value0 = data[(offset + 2)] & 0xFF;
			// Bits 7 and 6 of byte 2 swap slots 2 and 1 when the driver sits on the right. The
			// other bits map to fixed slots.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(2,
						new int[] { (value0 >> 7) & 0x01 });

				HandlerCanbus.update(1,
						new int[] { (value0 >> 6) & 0x01 });
			} else {
				HandlerCanbus.update(2,
						new int[] { (value0 >> 6) & 0x01 });
				HandlerCanbus.update(1,
						new int[] { (value0 >> 7) & 0x01 });
			}

			HandlerCanbus.update(4,
					new int[] { (value0 >> 5) & 0x01 });

			HandlerCanbus.update(3,
					new int[] { (value0 >> 4) & 0x01 });
			HandlerCanbus.update(5,
					new int[] { (value0 >> 3) & 0x01 });

			HandlerCanbus.update(0,
					new int[] { (value0 >> 0) & 0x01 });
			break;
		case 0x29:// 方向盘转角
			int speed;
			// With bit 7 of byte 3 set, byte 2 and the low nibble of byte 3 are passed on as they
			// are. Otherwise the 12-bit value is mirrored. Example: 0x120 = 288 gives 4096-288 =
			// 0xEE0, sent as 0xE0 and 0xE. A value of 0 gives 0 and 0.
			if ((data[(offset + 3)] & (byte) 0x80) != 0) {
				speed = data[(offset + 3)] & 0x0f;
				HandlerCanbus.HandguijNew2(data[(offset + 2)], speed, 0, 360);
			} else {
				speed = ((data[(offset + 3)] << 8) & 0x0f00) | (data[offset + 2] & 0xff);
				int gangle = 0x1000 - speed;
				HandlerCanbus.HandguijNew(gangle & 0xff, gangle >> 8 & 0xf,
						true, 360);
			}
			break;
		case 0x30:// 版本
			String str = new String(data, offset + 2, len - 2);
			HandlerCanbus.canbusVer(str);
			break;
		case 0x35:
			int value1 = (data[offset + 0x02]);
			int value2 = (data[offset + 0x03]);
			int valueSum = 0;
			// Big-endian: bytes 0x01 and 0x2C give 300.
			valueSum = (value1 & 0xFF) << 8 | (value2 & 0xFF);
			HandlerCanbus.update(1032, new int[] { valueSum });

			break;

		case 0x55:
			// 左侧温度
			value0 = (data[(offset + 2)]);
			value2 = (data[(offset + 4)]);
			byte byte6 = (data[(offset + 6)]);

			value1 = value0 & 0xFF;
			// The comparison uses the signed byte, so only the raw values 0x10 and 0x50 become -2
			// and -3. Any other value is published as its unsigned value.
			if (value0 == 0x10) {
				HandlerCanbus.update(27,
						new int[] { -2 });
			} else if (value0 == 0x50) {
				HandlerCanbus.update(27,
						new int[] { -3 });
			} else {
				HandlerCanbus.update(27,
						new int[] { value1 });
			}

			value0 = (data[(offset + 3)]);
			value1 = value0 & 0xFF;// 右侧温度
			if (value0 == 0x10) {
				HandlerCanbus.update(28,
						new int[] { -2 });
			} else if (value0 == 0x50) {
				HandlerCanbus.update(28,
						new int[] { -3 });
			} else {
				HandlerCanbus.update(28,
						new int[] { value1 });
			}

			HandlerCanbus.update(21,
					new int[] { (value2 >> 0) & 0x0F });
			// 出风模式
			HandlerCanbus.update(77,
					new int[] { (value2 >> 4) & 0x0F });

			int up = 0;
			int body = 0;
			int foot = 0;
			// The high nibble of byte 4 sets the vent flags: 1 is body, 2 is body and foot, 3 is
			// foot, 4 is windshield and foot, and 6 is windshield. Any other value clears all
			// three.
			switch ((value2 >> 4) & 0x0F) {
			case 0x01:
				body = 1;
				break;
			case 0x02:
				body = 1;
				foot = 1;
				break;
			case 0x03:
				foot = 1;
				break;
			case 0x04:
				up = 1;
				foot = 1;
				break;
			case 0x06:
				up = 1;
				break;
			}

			HandlerCanbus.update(18, new int[] { up });
			HandlerCanbus.update(19, new int[] { body });
			HandlerCanbus.update(20, new int[] { foot });
			HandlerCanbus.update(11,
					new int[] { (byte6 >> 1) & 0x01 });
			HandlerCanbus.update(12,
					new int[] { (byte6 >> 3) & 0x01 });
			HandlerCanbus.update(16,
					new int[] { (byte6 >> 6) & 0x01 });
			HandlerCanbus.update(15,
					new int[] { (byte6 >> 7) & 0x01 });

			// 车外温度
			HandlerMain.tempOut((data[(offset + 0x07)] & 0xFF) * 10 + 600);

			break;

		}
	}

	/**
	 * The id is narrowed to a byte. The second byte alternates 0x22, 0xCC, 0x22 and so on,
	 * counting every call, including those from other ids.
	 */
	private void ControlAir(int id) {
		count = (count + 1) % 2;
		int val1 = (count == 0) ? 0x22 : 0xCC;
		ToolkitDev.writeMcu(0xE3, 0x33, 4, (byte) id, val1, 0, 0);
	}
}
