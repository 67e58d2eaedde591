/*
 * Decodes framed CAN messages for this car, selected by the byte at offset+1, and spreads the
 * results out. Door states and camera mode go to HandlerCanbus, radar distances go to HandlerMain,
 * and key and knob events go to HandlerAnalysis. Keys, knob and radar are decoded only when
 * DataCanbus.isAnalysisByServer() is true. in() restores the saved camera mode, sends it to the
 * MCU and registers an ACC-on hook that resets the knob counters. out() undoes the tick and that
 * hook. cmd 1005 lets clients change the camera mode, and register() pushes current
 * DataCanbus.DATA values to callbacks.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

/**
 * 传祺GS5、速博
 */
public class CAR_0304_WC2_ChuanQiGS5AndSuBo extends CanbusBase {
	public static final int MODEL_VALUE = 0;

	/**
	 * Preferences store named after the runtime class and holding the camera mode. in() calls
	 * addTick and out() calls removeTick around its use, and putDelay in setCameraMode relies on
	 * that window.
	 */
	private SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);

	/**
	 * Preference key for the persisted camera mode. Its stored range is 1..5, while update 1013
	 * reports 0..4.
	 */
	private final int CAMERA_MODE = 1;
	public static final int U_CAR_CAMERA_MODE = 98;

	public static final int U_CNT_MAX = 99;

	/**
	 * Static, so the last mode sent to the MCU is shared by every instance of this class.
	 */
	private static int mCameraMode = 0;

	@Override
	public void onHandle(byte[] data, int offset, int dataLen) {
		switch (data[offset + 1]) {
		case (byte) 0xE8: {
			// Example: byte 3 is published as 2, byte 0 clamps to 0 and byte 9 clamps to 4. This
			// is the inverse of the +1 that cmd 1005 applies.
			int value = data[offset + 3] & 0xFF;
			value--;
			if (value < 0)
				value = 0;
			else if (value > 4)
				value = 4;
			HandlerCanbus.update(1013, new int[] { value });
			if (DataCanbus.isAnalysisByServer()) {
				// The reverse signal comes from byte offset+2, and only for this one canbus id;
				// values other than 0 and 1 leave reverse unchanged.
				if (DataCanbus.sCanbusId == 131376) {
					if ((data[offset + 2] & 0xFF) == 1) {
						HandlerCanbus.ArmBackCar(1);
					} else if ((data[offset + 2] & 0xFF) == 0) {
						HandlerCanbus.ArmBackCar(0);
					}
				}
			}
			break;
		}
		case (byte) 0xF0: {
			// Everything from offset+2 to the end of the frame is the version text, decoded with
			// the platform default charset.
			String str = new String(data, offset + 2, dataLen - 2);
			HandlerCanbus.canbusVer(str);
			break;
		}
		case 0x11: {
			if (DataCanbus.isAnalysisByServer()) {
				int canKey = data[(offset + 4)];
				int action = data[(offset + 5)];
				CanKey = (canKey & 0xFF);
				int j;
				// Linear search; when nothing matches, j ends equal to the table length, so no
				// press is sent. TemCanKey keeps the index of the last matched key for the later
				// release.
				for (j = 0; j < KeyCanKeyTable.length; j++) {
					if (CanKey == KeyCanKeyTable[j][0]) {
						if (CanKey != 0)
							TemCanKey = j;
						break;
					}
				}
				// Nonzero action sends a press (0) for the matched key. Zero action sends a
				// release (1) for the remembered key, and 255 then marks that no key is held.
				if ((action & 0xFF) != 0) {
					if (j < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[j][1], 0);
					}
				} else {
					if ((TemCanKey < KeyCanKeyTable.length) && (TemCanKey != 255)) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					}
					TemCanKey = 255;
				}

				HandlerCanbus.HandguijNew(data[(offset + 9)], data[(offset + 8)], true, 5500);
			}
			break;
		}
		case 0x12: {
			// door and trunk states
			int state = data[(offset + 4)] & 0xFF;
			// Bits 7 and 6 swap between updates 1 and 2 depending on the driver side, so the
			// left/right doors follow the seat position.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, new int[] { state >> 7 & 1 });
				HandlerCanbus.update(2, new int[] { state >> 6 & 1 });
			} else {
				HandlerCanbus.update(1, new int[] { state >> 6 & 1 });
				HandlerCanbus.update(2, new int[] { state >> 7 & 1 });
			}
			HandlerCanbus.update(3, new int[] { state >> 5 & 1 });
			HandlerCanbus.update(4, new int[] { state >> 4 & 1 });
			HandlerCanbus.update(5, new int[] { state >> 3 & 1 });
			HandlerCanbus.update(0, new int[] { state >> 2 & 1 });
			break;
		}
		case 0x21: {
			if (DataCanbus.isAnalysisByServer()) {
				int action = data[(offset + 3)];
				// Setting bit 7 moves these keys into the 0x80 half of the shared table. Example:
				// byte 0x01 becomes 0x81, which maps to 25 and not to the 7 used by frame 0x11.
				CanKey2 = ((data[(offset + 2)] & 0xFF) | 0x80);
				int j;
				for (j = 0; j < KeyCanKeyTable.length; j++) {
					if (CanKey2 == KeyCanKeyTable[j][0]) {
						if (CanKey2 != 0)
							TemCanKey2 = j;
						break;
					}
				}
				if ((action & 0xFF) != 0) {
					if (j < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[j][1], 0);
					}
				} else {
					if ((TemCanKey2 < KeyCanKeyTable.length) && (TemCanKey2 != 255)) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey2][1], 1);
					}
					TemCanKey2 = 255;
				}
			}
			break;
		}
		case 0x22: {
			if (DataCanbus.isAnalysisByServer()) {
				int i = 0;
				int LR = data[(offset + 2)];
				int temp = data[(offset + 3)];
				switch (LR) {
				case 1:
					// The knob reports an absolute counter, and the step count is the difference
					// from the last value. Example: turnvalue 3 and temp 5 give two presses of 7
					// and one release. The counters reset to 0 on ACC on.
					if (temp != turnvalue) {
						if (temp > turnvalue) {
							for (i = 0; i < (temp - turnvalue); i++) {
								HandlerAnalysis.keyEvent(7, 0);
							}
							HandlerAnalysis.keyEvent(7, 1);
						} else if (temp < turnvalue) {
							for (i = 0; i < (turnvalue - temp); i++) {
								HandlerAnalysis.keyEvent(8, 0);
							}
							HandlerAnalysis.keyEvent(8, 1);
						}
						turnvalue = temp;
					}
					break;
				case 2:
					if (temp != turnvalue2) {
						if (temp > turnvalue2) {
							for (i = 0; i < (temp - turnvalue2); i++) {
								HandlerAnalysis.keyEvent(31, 0);
							}
							HandlerAnalysis.keyEvent(31, 1);
						} else if (temp < turnvalue2) {
							for (i = 0; i < (turnvalue2 - temp); i++) {
								HandlerAnalysis.keyEvent(30, 0);
							}
							HandlerAnalysis.keyEvent(30, 1);
						}
						turnvalue2 = temp;
					}
					break;
				}
			}
			break;
		}
		case 0x41:
			if (DataCanbus.isAnalysisByServer()) {
				// Bytes 2..5 are rear sensors left to right and bytes 6..9 are front sensors left
				// to right.
				HandlerMain.radarRl((CarGetRadarDistance(data[offset + 2] & 0xFF)));
				HandlerMain.radarRml((CarGetRadarDistance(data[offset + 3] & 0xFF)));
				HandlerMain.radarRmr((CarGetRadarDistance(data[offset + 4] & 0xFF)));
				HandlerMain.radarRr((CarGetRadarDistance(data[offset + 5] & 0xFF)));
				HandlerMain.radarFl((CarGetRadarDistance(data[offset + 6] & 0xFF)));
				HandlerMain.radarFml((CarGetRadarDistance(data[offset + 7] & 0xFF)));
				HandlerMain.radarFmr((CarGetRadarDistance(data[offset + 8] & 0xFF)));
				HandlerMain.radarFr((CarGetRadarDistance(data[offset + 9] & 0xFF)));
			}
			break;
		}
	}

	/**
	 * 255 becomes 10, and anything else maps to (in-25)/10 with truncation. Example: 85 gives 6,
	 * 20 gives 0 and 15 gives -1.
	 */
	static int CarGetRadarDistance(int in) {
		int r;
		if (in == 255) {
			r = 10;
		} else {
			in -= 25;
			in /= 10;
			r = in;
		}
		return r;
	}

	static int CarKeyTruboValueTemp_TURN = 0;
	static int CarKeyTruboValue_TURN = 0;
	static int CarKeyTruboValue = 0;
	static int CarKeyTruboValueTemp = 0;

	int CanKey;
	int TemCanKey = 255;
	/**
	 * Each row maps a raw key code to the code given to HandlerAnalysis.keyEvent. Rows mapping to
	 * -1 are still matched and forwarded.
	 */
	int[][] KeyCanKeyTable = { { 0x01, 7 }, { 0x02, 8 }, { 0x03, 12 }, { 0x04, -1 }, { 0x05, 18 }, { 0x06, 26 },
			{ 0x07, -1 }, { 0x08, 3 }, { 0x09, 4 }, { 0x0A, 2 }, { 0x81, 25 }, { 0x82, 28 }, { 0x83, 27 },
			{ 0x84, 21 }, { 0x89, 12 }, { 0x8A, 40 }, { 0x8B, 41 }, { 0x8C, 42 }, { 0x8D, 43 }, { 0x8E, 44 },
			{ 0x8F, 45 }, { 0x95, 39 }, { 0x96, 38 }, { 0xB6, 1 }, { 0xB8, 2 }, { 0xB9, 64 }, { 0x91, 11 },
			{ 0xA5, 1 }, { 0xAD, 5 }, };
	int CanKey2;
	int TemCanKey2 = 255;
	/**
	 * Last knob counters for frame 0x22 selectors 1 and 2. They are compared with each new frame
	 * to get the number of steps.
	 */
	int turnvalue = 0;
	int turnvalue2 = 0;

	@Override
	public void in() {

		mSph.addTick();
		ToolkitDev.writeMcu(0xE3, 0x02, 0x24, 0x03, 0);
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 0;
		// Restores the saved mode (0 if none) and sends it to the MCU on every entry.
		setCameraMode(mSph.get(CAMERA_MODE, 0));
		
		// Resets the knob counters on ACC on, so the first counter reported afterwards is taken
		// relative to 0.
		EventMain.NE_ACC_ON.addNotify(mAccOnOffInit, 1);
	}

	@Override
	public void out() {
		mSph.removeTick();
		
		EventMain.NE_ACC_ON.removeNotify(mAccOnOffInit);
	}

	Runnable mAccOnOffInit = new Runnable() {
		
		@Override
		public void run() {
			turnvalue = 0;
			turnvalue2 = 0;
		}
	};
	
	@Override
	public void cmd(int cmd, int[] iValue, float[] fValue, String[] sValue) throws RemoteException {
		switch (cmd) {
		case 1005:{
			if (iValue != null && iValue.length > 0) {
				// Example: a client value of 2 becomes mode 3; -4 clamps to 1 and 9 clamps to 5.
				int temp = iValue[0] + 1;
				if (temp < 1) {
					temp = 1;
				} else if (temp > 5) {
					temp = 5;
				}
				setCameraMode(temp);
			}
		}
		default:
			break;
		}
	}

	/**
	 * Always writes the mode to the MCU, but persists it only when it differs from the stored
	 * value. This avoids redundant preference writes.
	 */
	private void setCameraMode(int temp) {
		mCameraMode = temp;
		ToolkitDev.writeMcu(0xE3, 0x02, (byte) 0xF2, 0x07, (byte) mCameraMode);
		if(mSph.get(CAMERA_MODE, 0) != mCameraMode){
			mSph.putDelay(CAMERA_MODE, mCameraMode);			
		}
	}

	@Override
	public ModuleObject get(int func, int[] iValue, float[] fValue, String[] sValue) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int moduleId, int updateCode) throws RemoteException {
		// Ids outside 0..98 are ignored; otherwise the callback gets the current DATA value at
		// once.
		if (moduleId >= 0 && moduleId < U_CNT_MAX) {
			ModuleCallbackList.update(cb, moduleId, new int[] { DataCanbus.DATA[moduleId] });
		}
	}

}
