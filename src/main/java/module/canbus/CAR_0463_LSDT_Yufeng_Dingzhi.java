/*
 * Logs each incoming frame as hex and, for frame type 8, turns the highest set bit of the two
 * status bytes after it into one action: a key event sent with 0 and then 1, or a toggle of the
 * MCU power state. in() subscribes mAccOnOff to ACC-on notifications and clears the feature flags
 * in CANBUS_INFO, and out() undoes the subscription and drops the one-second tick that mAccOnOff
 * adds.
 */
package module.canbus;

import app.ObjApp;

import module.canbus.analysis.HandlerAnalysis;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.Print;
import util.log.LogType;

public class CAR_0463_LSDT_Yufeng_Dingzhi extends CanbusBase {
	/**
	 * Set to 5 by mAccOnOff on every ACC-on notification.
	 */
	int Recvflag = 0;

	@Override
	public void onHandle(byte[] data, int off, int dlen) {
		ObjApp.getMsgView().msg(
				LogType.CANBUS,
				"222 = " + Print.hex(data, off, dlen));

		// The frame type sits at off+3, and only type 8 is handled; any other value passes through
		// without action.
		switch (data[off + 3]) {
		case 8:
			// Bits are tested from bit 7 of off+4 down to bit 1 of off+5, and every branch breaks,
			// so only the first set bit acts per frame; for example, off+4 = 0x41 sends only key
			// 8.
			if ((data[off + 4] >> 7 & 1) == 1) {
				HandlerAnalysis.keyEvent(7, 0);
				HandlerAnalysis.keyEvent(7, 1);
				break;
			}
			if ((data[off + 4] >> 6 & 1) == 1) {
				HandlerAnalysis.keyEvent(8, 0);
				HandlerAnalysis.keyEvent(8, 1);
				break;
			}
			if ((data[off + 4] >> 5 & 1) == 1) {
				HandlerAnalysis.keyEvent(3, 0);
				HandlerAnalysis.keyEvent(3, 1);
				break;
			}
			if ((data[off + 4] >> 4 & 1) == 1) {
				HandlerAnalysis.keyEvent(4, 0);
				HandlerAnalysis.keyEvent(4, 1);
				break;
			}
			if ((data[off + 4] >> 3 & 1) == 1) {
				HandlerAnalysis.keyEvent(2, 0);
				HandlerAnalysis.keyEvent(2, 1);
				break;
			}
			if ((data[off + 4] >> 2 & 1) == 1) {
				HandlerAnalysis.keyEvent(12, 0);
				HandlerAnalysis.keyEvent(12, 1);
				break;
			}
			if ((data[off + 4] >> 1 & 1) == 1) {
				HandlerAnalysis.keyEvent(32, 0);
				HandlerAnalysis.keyEvent(32, 1);
				break;
			}
			if ((data[off + 4] >> 0 & 1) == 1) {
				HandlerAnalysis.keyEvent(33, 0);
				HandlerAnalysis.keyEvent(33, 1);
				break;
			}
			if ((data[off + 5] >> 7 & 1) == 1) {// power
				// The choice is made from DataMain.sMcuOn: a non-zero value sends mcuOnCmd(0) and
				// zero sends mcuOnCmd(1).
				if (DataMain.sMcuOn != 0) {
					HandlerMain.mcuOnCmd(0);
				} else if (DataMain.sMcuOn == 0) {
					HandlerMain.mcuOnCmd(1);
				}
				break;
			}
			if ((data[off + 5] >> 6 & 1) == 1) {// home
				HandlerAnalysis.keyEvent(21, 0);
				HandlerAnalysis.keyEvent(21, 1);
				break;
			}
			if ((data[off + 5] >> 5 & 1) == 1) {// 上
				HandlerAnalysis.keyEvent(16, 0);
				HandlerAnalysis.keyEvent(16, 1);
				break;
			}
			if ((data[off + 5] >> 4 & 1) == 1) {// 取消
				HandlerAnalysis.keyEvent(18, 0);
				HandlerAnalysis.keyEvent(18, 1);
				break;
			}
			// The back bit sends the same key 18 as the cancel bit above.
			if ((data[off + 5] >> 3 & 1) == 1) {// back
				HandlerAnalysis.keyEvent(18, 0);
				HandlerAnalysis.keyEvent(18, 1);
				break;
			}
			if ((data[off + 5] >> 2 & 1) == 1) {// 左
				HandlerAnalysis.keyEvent(26, 0);
				HandlerAnalysis.keyEvent(26, 1);
				break;
			}
			if ((data[off + 5] >> 1 & 1) == 1) {// 击右
				HandlerAnalysis.keyEvent(25, 0);
				HandlerAnalysis.keyEvent(25, 1);
				break;
			}
			// Bit 0 of off+5, or a frame with no tested bit set, produces no event.
			break;
		}
	}

	@Override
	public void in() {
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
		// Clears the app view and every feature flag, so the generic car screens treat this car as
		// lacking doors, air, outside temperature, radio and rotation data.
		CANBUS_INFO.mAppShow = null;

		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 0;

		CANBUS_INFO.mExistAirControl = 0;
		CANBUS_INFO.mExistCarRadio = 0;
		CANBUS_INFO.mExistRotating = 0;
		CANBUS_INFO.mExistAirControl = 0;
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		// Removes the tick that mAccOnOff may have added, so it does not keep running after this
		// car is switched out.
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);

	}

	/**
	 * Runs on each ACC-on notification and schedules CONTROL_CAR_ACCON on the one-second tick.
	 */
	Runnable mAccOnOff = new Runnable() {

		@Override
		public void run() {
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag = 5;
		}
	};

	Runnable CONTROL_CAR_ACCON = new Runnable() {

		@Override
		public void run() {
		}
	};
}
