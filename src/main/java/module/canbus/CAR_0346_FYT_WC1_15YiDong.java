/*
 * Decodes two frame types, chosen by the second byte. Key frames become press and release events
 * through a lookup table, and an outside temperature byte is scaled for the main handler. A camera
 * mode is also kept in preferences: in() reloads the stored value and resends it through
 * setCameraMode, and command 1005 sets a new one the same way. The key state in CanKey and
 * TemCanKey lasts across calls, so a release can be matched to the press before it.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.main.HandlerMain;

import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

public class CAR_0346_FYT_WC1_15YiDong extends CanbusBase {
	public static final int U_CAR_CAMERA_MODE = 0;
	public static final int U_CNT_MAX = 1;

	private static int mCameraMode = 0;
	private final int CAMERA_MODE = 1;

	private SharedPreferencesHelper mSph = new SharedPreferencesHelper(this
			.getClass().getSimpleName(), 32);

	public CAR_0346_FYT_WC1_15YiDong() {
	}

	/**
	 * Each row pairs a bus key code with the code passed to HandlerAnalysis.keyEvent; codes 0x10
	 * and 0x11 pass -1 as it stands. The search is linear and the first matching row wins.
	 */
	int[][] KeyCanKeyTable = new int[][] { { 0x10, -1 }, { 0x11, -1 },
			{ 0x12, 4 },
			{ 0x13, 3 },
			{ 0x14, 12 },
			{ 0x16, 21 },
			{ 0x17, 39 },
			{ 0x19, 55 },
			{ 0x1a, 1 },
			{ 0x1b, 18 },
			{ 0x1c, 54 },
			{ 0x1d, 25 },
			{ 0x1e, 11 },
			{ 0x1f, 38 },
			{ 0x20, 27 },
			{ 0x21, 28 },
			{ 0x22, 55 },
			{ 0x23, 58 } };

	int CanKey = 0;
	/**
	 * Holds the table row of the last matched nonzero code, or 255 when no press is pending.
	 */
	int TemCanKey = 255;

	@Override
	public void onHandle(byte[] data, int offset, int len) {
		switch (data[offset + 1]) {
		case 0x75:// 按键
			if (DataCanbus.isAnalysisByServer()) {
				CanKey = data[offset + 2] & 0xff;
				int i = 0;
				// When no row matches, i ends equal to the table length, which the press branch
				// checks so unknown codes send nothing.
				for (i = 0; i < KeyCanKeyTable.length; i++) {
					if (CanKey == KeyCanKeyTable[i][0]) {
						if (CanKey != 0) {
							TemCanKey = i;
						}
						break;
					}
				}
				// A nonzero code is a press. Code 0 releases the last matched key, then sets
				// TemCanKey to 255 so a second 0 sends nothing. Before any press TemCanKey is 255,
				// so a release sends nothing.
				if (CanKey != 0) {
					if (i < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}
				} else {
					if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],
								1);
					}
					TemCanKey = 255;
				}
			}
			break;
		case 0x76:// 外温
			if (DataCanbus.isAnalysisByServer()) {
				int Data = data[offset + 2] & 0xff;
				// Each raw step is worth 5 units around 1000 at raw 0x50, so the result is 1000 +
				// 5 * (raw - 0x50). For example, raw 0x55 gives 1000 + 2*10 + 5 = 1025, and raw
				// 0x4B gives 1000 - 20 - 5 = 975.
				if (Data >= 0x50) {
					Data = 1000 + ((Data - 0x50) / 2) * 10
							+ ((Data - 0x50) % 2) * 5;
				} else {
					Data = 1000 - ((0x50 - Data) / 2) * 10
							- ((0x50 - Data) % 2) * 5;
				}
				// Only raw 0 gives exactly 600 (1000 - 40*10), so that is the one byte value that
				// is not forwarded.
				if (Data > 600)
					HandlerMain.tempOut(Data);
			}
			break;
		}
	}

	@Override
	public void in() {
		mSph.addTick();
		CANBUS_INFO.mExistTempOut = 1;
		// Resends the stored mode (default 0) to the MCU and to listeners each time the module
		// enters.
		setCameraMode(mSph.get(CAMERA_MODE, 0));
	}

	@Override
	public void out() {
		mSph.removeTick();
	}

	@Override
	public ModuleObject get(int cmd, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		return null;
	}

	@Override
	public void cmd(int cmd, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		switch (cmd) {
		case 1005:
			// ints[0] is read only after intsOk(ints, 1) accepts the array.
			if (intsOk(ints, 1)) {
				setCameraMode(ints[0]);
			}
			break;
		}
	}

	/**
	 * Sends the mode byte to the MCU and publishes it under update code 1013 before storing it.
	 * The delayed store happens only when the value differs, so the replay in in() causes no
	 * write.
	 */
	private void setCameraMode(int mode) {
		mCameraMode = mode;

		ToolkitDev.writeMcu(0xE3, 0x02, -45, (byte) mCameraMode, 0xFFFFFFFF);
		HandlerCanbus.update(1013, new int[] { mCameraMode });
		if (mSph.get(CAMERA_MODE, 0) != mCameraMode) {
			mSph.putDelay(CAMERA_MODE, mCameraMode);
		}
	}

	@Override
	public void register(IModuleCallback cb, int updateCode, int ramCode)
			throws RemoteException {
		// With U_CNT_MAX at 1, only update code 0 gets its current DataCanbus.DATA value replayed,
		// and other codes get no callback.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(cb, updateCode,
					new int[] { DataCanbus.DATA[updateCode] });
		}
	}
}
