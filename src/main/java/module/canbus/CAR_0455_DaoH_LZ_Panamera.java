/*
 * Decodes incoming canbus frames into numbered data slots through HandlerCanbus.update, sends
 * command codes on to the MCU, and gives each newly registered callback the current value of its
 * slot. in() sets the CANBUS_INFO feature flags and hooks mAccOnOff to the ACC-on event. That
 * runnable starts the CONTROL_CAR_ACCON tick, which repeats an MCU write a few times and then
 * unregisters itself. out() removes both registrations, and the two runnables share the Recvflag
 * counter.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import app.ObjApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.main.DataMain;
import module.main.EventMain;

import util.ModuleCallbackList;
import util.Print;
import util.log.LogType;

public class CAR_0455_DaoH_LZ_Panamera extends CanbusBase {

	public static final int U_CNT_MAX = 99;
	public static final int U_DOOR_LOCK = 98;

	/**
	 * Countdown shared by the two runnables: mAccOnOff sets it to 5, and each tick of
	 * CONTROL_CAR_ACCON lowers it by one.
	 */
	int Recvflag = 0;
	Runnable mAccOnOff = new Runnable() {
		@Override
		public void run() {
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);

			Recvflag = 5;
		}
	};

	/**
	 * Starting from 5, the ticks see 4, 3, 2 and 1 and write four times, then see 0, unregister
	 * themselves and reset the counter to 5 for the next ACC event. 227/129 equal 0xE3/0x81.
	 */
	Runnable CONTROL_CAR_ACCON = new Runnable() {
		@Override
		public void run() {
			Recvflag--;
			if (Recvflag > 0) {
				ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
				if (DataMain.sAccOn == 1) {
					ToolkitDev.writeMcu(227, 144, 1, 0x30);
				}
			} else {
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 5;
			}

		}
	};

	@Override
	public void onHandle(byte[] data, int start, int length) {
		// The first byte selects the frame type; its payload starts at start+2.
		switch (data[start] & 0xFF) {
		case 0x08: {
			int B0 = data[start + 2] & 0xFF;
			int B1 = data[start + 3] & 0xFF;

			HandlerCanbus.update(10, new int[] { (B0 >> 7) & 1 });
			HandlerCanbus.update(53, new int[] { (B0 >> 6) & 1 });
			HandlerCanbus.update(62, new int[] { (B0 >> 5) & 1 });

			HandlerCanbus.update(19, new int[] { (B1 >> 6) & 1 });
			HandlerCanbus.update(20, new int[] { (B1 >> 5) & 1 });
			HandlerCanbus.update(49, new int[] { (B1 >> 4) & 1 });
			HandlerCanbus.update(23, new int[] { (B1 >> 2) & 1 });
			HandlerCanbus.update(24, new int[] { (B1 >> 1) & 1 });
			HandlerCanbus.update(50, new int[] { (B1 >> 0) & 1 });

			// The nibble masks keep each value in 0..15 even though the byte is sign-extended
			// before the shift.
			HandlerCanbus.update(21, new int[] { (data[start + 4] >> 4) & 15 });
			HandlerCanbus.update(25, new int[] { (data[start + 4] >> 0) & 15 });

			B0 = data[start + 5] & 0xFF;
			B1 = data[start + 6] & 0xFF;

			// When this property is set, the two temperature bytes swap places, so slot 27 reads
			// start+6 and slot 28 reads start+5.
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				B0 = data[start + 6] & 0xFF;
				B1 = data[start + 5] & 0xFF;
			}

			// Raw 0 and 31 become the sentinels -2 and -3; any other value maps linearly, for
			// example raw 10 gives 155 + 10*5 = 205.
			if (B0 == 0) {
				HandlerCanbus.update(27, new int[] { 0xFFFFFFFE });// 最低温度
			} else if (B0 == 31) {
				HandlerCanbus.update(27, new int[] { 0xFFFFFFFD });// 最高温度
			} else {
				HandlerCanbus.update(27, new int[] { 155 + B0 * 5 });
			}
			if (B1 == 0) {
				HandlerCanbus.update(28, new int[] { 0xFFFFFFFE });// 最低温度
			} else if (B1 == 31) {
				HandlerCanbus.update(28, new int[] { 0xFFFFFFFD });// 最高温度
			} else {
				HandlerCanbus.update(28, new int[] { 155 + B1 * 5 });
			}

			HandlerCanbus.update(31, new int[] { (data[start + 7] >> 4) & 15 });
			HandlerCanbus.update(29, new int[] { (data[start + 7] >> 0) & 15 });

			HandlerCanbus.update(32, new int[] { (data[start + 8] >> 4) & 15 });
			HandlerCanbus.update(30, new int[] { (data[start + 8] >> 0) & 15 });

			// D9
			HandlerCanbus.update(98, new int[] { (data[start + 9] >> 7) & 1 });
		}
			break;
		// 版本
		case 0x30:
			// The version text is every byte after the two header bytes, decoded with the platform
			// default charset.
			HandlerCanbus.canbusVer(new String(data, start + 2, length - 2));
			break;

		}
	}

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistAirControl = 0;
		CANBUS_INFO.mExistRotating = 0;

		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);

	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] floats, String[] strings) throws RemoteException {
		switch (cmdCode) {
		case 0:
			// Codes 0 and 1040/0 send the same 0x82 write; 1040 reads its two values from ints[1]
			// and ints[2] because ints[0] is the sub-command.
			ToolkitDev.writeMcu(0xE3, 0x82, 2, ints[0], ints[1]);
			break;
		case 1:
			ToolkitDev.writeMcu(0xE3, 0x90, 1, ints[0]);
			break;
		case 1040: {
			ObjApp.getMsgView().msg(LogType.CANBUS, "FinalCanbus.C_CMD_6606 --- " + Print.hex(ints, 0, ints.length));
			switch (ints[0]) {
			case 0:
				ToolkitDev.writeMcu(0xE3, 0x82, 2, ints[1], ints[2]);
				break;
			}
		}
			break;
		}
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] floats, String[] strings) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int cmdCode, int watchCode) throws RemoteException {
		// Only codes below U_CNT_MAX are answered; the callback at once receives the cached
		// DataCanbus value for that slot.
		if (cmdCode >= 0 && cmdCode < U_CNT_MAX) {
			ModuleCallbackList.update(callback, cmdCode, new int[] { DataCanbus.DATA[cmdCode] });
		}
	}
}
