/*
 * Decodes frames passed to onHandle into version text and two on/off settings, and turns cmd codes
 * and app switches into MCU writes. in() subscribes mAppIdChange to ACC-on and app-ID events, and
 * out() unsubscribes it from both. register replays the cached DataCanbus.DATA value for slots 0
 * to 2 to a new callback.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.main.DataMain;
import module.main.EventMain;

import util.ModuleCallbackList;

public class CAR_0452_Daojun_Toyota_PREVIA extends CanbusBase {
	public final static int U_CARSET_D6A_D0_B0 = 1;
	public final static int U_CARSET_D6A_D0_B1 = 2;

	/**
	 * One past the highest slot this module publishes, so register accepts what values 0, 1 and 2.
	 */
	public final static int U_CNT_MAX = 3;

	@Override
	public void onHandle(byte[] data, int off, int size) {
		// data[off] is the frame type and the payload starts at off + 2, so for 0x30 the version
		// text is the size - 2 bytes after the type byte and the byte that follows it.
		switch (data[off]) {
		case 0x30:
			HandlerCanbus.canbusVer(new String(data, off + 2, size - 2));
			break;
		
		case 0x6A:
			if (size < 3) {
				break;
			}
			// Each bit is published as a one-element array, so a payload byte 0x02 gives 0 to slot
			// 1 and 1 to slot 2.
			HandlerCanbus.update(U_CARSET_D6A_D0_B0, new int[] { (data[off + 2] >> 0) & 1 });
			HandlerCanbus.update(U_CARSET_D6A_D0_B1, new int[] { (data[off + 2] >> 1) & 1 });
			break;
		}
	}

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistAirControl = 0;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 0;

		EventMain.NE_ACC_ON.addNotify(mAppIdChange, 1);
		EventMain.NE_APP_ID.addNotify(mAppIdChange, 1);
	}

	@Override
	public void out() {
		EventMain.NE_APP_ID.removeNotify(mAppIdChange);
		EventMain.NE_ACC_ON.removeNotify(mAppIdChange);
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] values, String[] strings)
			throws RemoteException {
		switch (cmdCode) {
	
		case 0:
			// ints must hold at least two values, sent as the two data bytes after the length 2.
			ToolkitDev.writeMcu(0xE3, 0x90, 2, ints[0], ints[1]);
			break;
			
		case 1:
			ToolkitDev.writeMcu(0xE3, 0x8B, 2, ints[0], ints[1]);
			break;
		}
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] floats,
			String[] strings) throws RemoteException {
		switch (getCode) {
		default:
			return null;
		}
	}

	@Override
	public void register(IModuleCallback cb, int what, int param)
			throws RemoteException {
		if (what >= 0 && what < U_CNT_MAX) {
			ModuleCallbackList.update(cb, what, new int[] { DataCanbus.DATA[what] });
		}
	}

	int Recvflag = 0;
	Runnable mAccOnOff = new Runnable() {

		@Override
		public void run() {
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			// Starting at 5 makes CONTROL_CAR_ACCON send the ACC state on four ticks (Recvflag 4,
			// 3, 2, 1) and unschedule itself on the fifth, leaving Recvflag at 5 again.
			Recvflag = 5;
		}
	};
	Runnable CONTROL_CAR_ACCON = new Runnable() {
		@Override
		public void run() {
			Recvflag = Recvflag - 1;
			if (Recvflag > 0) {
				ToolkitDev.writeMcu(0xE3, 0x81, 1, DataMain.sAccOn);
			} else {
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 5;
			}
		}
	};
	private Runnable mAppIdChange = new Runnable() {

		@Override
		public void run() {
			// App ID 5 sets items 1 and 2 of the 0x8B command to 1, and any other ID sets both to
			// 0; these are the same frames cmd code 1 sends for ints {1, 1} or {1, 0}.
			int id = DataMain.sAppId;
			switch (id) {
			case 5:
				ToolkitDev.writeMcu(0xE3, 0x8B, 2, 1, 1);
				ToolkitDev.writeMcu(0xE3, 0x8B, 2, 2, 1);
				break;

			default:
				ToolkitDev.writeMcu(0xE3, 0x8B, 2, 1, 0);
				ToolkitDev.writeMcu(0xE3, 0x8B, 2, 2, 0);
				break;
			}
		}
	};

}
