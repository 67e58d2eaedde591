/*
 * Decodes air-conditioning and door frames from the CAN box into numbered HandlerCanbus update
 * codes, which register() hands to IPC callbacks from DataCanbus.DATA. in() hooks the ACC-on event
 * to mAccOnOff, and out() undoes that. mAccOnOff schedules CONTROL_CAR_ACCON on the
 * HandlerAnalysis tick. That runnable sends two MCU frames per tick a few times, then unschedules
 * itself. Recvflag is the countdown the two runnables share.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.main.EventMain;

import util.ModuleCallbackList;

public class CAR_0439_HC_Nissan_16Tule extends CanbusBase {
	public static final int U_CNT_MAX = 98;

	/**
	 * Countdown for CONTROL_CAR_ACCON. It holds 5 between runs and is decremented before each
	 * check.
	 */
	byte Recvflag = 5;
	Runnable mAccOnOff = new Runnable() {

		@Override
		public void run() {
			// Resets the counter after scheduling, so a new ACC-on restarts a full series of
			// sends.
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag = 5;
		}

	};
	private Runnable CONTROL_CAR_ACCON = new Runnable() {

		@Override
		public void run() {
			// Starting from 5, the ticks see 4, 3, 2 and 1, so both frames go out four times. At 0
			// the runnable removes itself and restores 5.
			Recvflag--;
			if (Recvflag > 0) {

				ToolkitDev.writeMcu(227, 129, 1, 1);
				ToolkitDev.writeMcu(227, 131, 2, 0, 1);

			} else {
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 5;
			}
		}
	};

	@Override
	public void onHandle(byte[] data, int offset, int length) {
		// data[offset] selects the frame type. Payload bytes start at offset + 2.
		switch (data[offset]) {
		case 0x05:
			byte B0 = data[offset + 2];
			byte B1 = data[offset + 3];
			byte B2 = data[offset + 4];
			byte B3 = data[offset + 5];
			byte B4 = data[offset + 6];

			HandlerCanbus.update(10, (B0 >> 7) & 1);// L_LINK_LANE_KEEP_SYS
			HandlerCanbus.update(11, (B0 >> 6) & 1);// L_LINK_PARKING_SENSOR
			HandlerCanbus.update(13, (B0 >> 4) & 1);// L_CONDITION_REAIC_EN
			HandlerCanbus.update(12, (B0 >> 2) & 0x03);// L_OTHER_CAR
			HandlerCanbus.update(16, (B0 >> 2) & 1);// ASTIVE UI LANS CTR
			HandlerCanbus.update(65, (B0 >> 1) & 1);

			// With the property false, B3 and B4 keep data[offset + 5] and data[offset + 6]. With
			// it true, the two are exchanged before going to codes 27 and 28.
			if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)){
				HandlerCanbus.update(14, (B1 >> 6) & 0x03);// L_LINK_MODE_NISSAN
				HandlerCanbus.update(21, (B1) & 0x0F);// L_LINK_MODE
				HandlerCanbus.update(18, (B2 >> 6) & 1);// L_LINK_A_SLIDE
				HandlerCanbus.update(19, (B2 >> 4) & 1);// L_LINK_SIDE_NISSAN
				HandlerCanbus.update(20, (B2 >> 5) & 1);// L_LINK_UI_SHOT
				// left and right temperature bytes are swapped
				B3 = data[offset + 6];
				B4 = data[offset + 5];
				// B3 is a signed byte, so raw values from 0x80 up are negative and fall into the
				// below-36 branch. Only 36..64 pass through unchanged; below gives -2 and above
				// gives -3.
				if (B3 < 36) {
					HandlerCanbus.update(27, -2);
				} else if (B3 > 64) {
					HandlerCanbus.update(27, -3);
				} else {
					HandlerCanbus.update(27, B3);
				}

				if (B4 < 36) {
					HandlerCanbus.update(28, -2);
				} else if (B4 > 64) {
					HandlerCanbus.update(28, -3);
				} else {
					HandlerCanbus.update(28, B4);
				}
			}else{
				HandlerCanbus.update(14, (B1 >> 6) & 0x03);// L_LINK_MODE_NISSAN
				HandlerCanbus.update(21, (B1) & 0x0F);// L_LINK_MODE
				HandlerCanbus.update(18, (B2 >> 6) & 1);// L_LINK_A_SLIDE
				HandlerCanbus.update(19, (B2 >> 4) & 1);// L_LINK_SIDE_NISSAN
				HandlerCanbus.update(20, (B2 >> 5) & 1);// L_LINK_UI_SHOT
				if (B3 < 36) {
					HandlerCanbus.update(27, -2);
				} else if (B3 > 64) {
					HandlerCanbus.update(27, -3);
				} else {
					HandlerCanbus.update(27, B3);
				}

				if (B4 < 36) {
					HandlerCanbus.update(28, -2);
				} else if (B4 > 64) {
					HandlerCanbus.update(28, -3);
				} else {
					HandlerCanbus.update(28, B4);
				}
			}

			break;

		case 0x0a:
			// B0 reuses the variable declared in case 0x05, since a switch shares one scope. Only
			// byte offset + 3 is read here.
			B0 = data[offset + 3];

			// For right-hand drive, bits 7 and 6 are swapped between codes 1 and 2. For example,
			// 0x80 sets code 2 instead of code 1.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, B0>>7 & 1);
				HandlerCanbus.update(2, B0>>6 & 1);
			} else {
				HandlerCanbus.update(1, B0>>6 & 1);
				HandlerCanbus.update(2, B0>>7 & 1);
			}
			HandlerCanbus.update(3, B0>>5 & 1);
			HandlerCanbus.update(4, B0>>4 & 1);
			HandlerCanbus.update(5, B0>>3 & 1);

			break;
		case 0x09:
			HandlerCanbus.HandguijNew5(data[offset + 2], 0, 0x80, true, 127);
			break;

		}
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
		// Codes 0..97 get the current stored value pushed at once. Other codes are ignored without
		// error.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(callback, updateCode, DataCanbus.DATA[updateCode]);
		}
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		return null;
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
	}

	@Override
	public void in() {
		CANBUS_INFO.mAppShow =null;
		CANBUS_INFO.mExistDoor  = 1;
		CANBUS_INFO.mExistAir  = 1;
		CANBUS_INFO.mExistCarUI = 0;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 0;

		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		// Unscheduling the tick keeps a countdown already under way from sending more frames after
		// the module leaves.
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
	}

}
