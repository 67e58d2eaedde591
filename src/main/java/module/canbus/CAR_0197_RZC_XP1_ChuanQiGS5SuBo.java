/*
 * Decodes CAN frames by their type byte at data[start], sending status values to HandlerCanbus,
 * key events to HandlerAnalysis and rear radar distances to HandlerMain. A camera mode is kept in
 * a static field and in preferences; in() restores it and resends it to the MCU, and cmd() changes
 * it. register() replays a code's current DataCanbus value.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.main.HandlerMain;

import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

public class CAR_0197_RZC_XP1_ChuanQiGS5SuBo extends CanbusBase {

	public static final int U_CNT_MAX = 98;

	private SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
	/**
	 * Static, so every instance shares one camera mode.
	 */
	private static int mCameraMode = 0;
	private final int CAMERA_MODE = 1;

	@Override
	public void onHandle(byte[] data, int start, int length) {
		switch (data[start]) {
		case 16: // 0x10
			HandlerCanbus.update(56, new int[] {data[(start + 2)] & 0xff});
			// Bit 7 of byte 3 is published inverted: set gives 0, clear gives 1.
			HandlerCanbus.update(12, new int[] {(data[(start + 3)] & 1 << 7) != 0 ? 0 : 1});
			HandlerCanbus.update(65, new int[] {data[(start + 3)] >> 6 & 0x1});
			HandlerCanbus.update(16, new int[] {data[(start + 3)] >> 5 & 0x1});
			HandlerCanbus.update(20, new int[] {data[(start + 3)] >> 4 & 0x1});
			HandlerCanbus.update(18, new int[] {data[(start + 3)] >> 3 & 0x1});
			HandlerCanbus.update(11, new int[] {data[(start + 3)] >> 0x0 & 0x1});
			// Low nibble of byte 4, capped at 7, so 0x0C is published as 7.
			int i = data[(start + 4)] & 0xF;
			if (i > 7) {
				i = 7;
			}
			HandlerCanbus.update(21, new int[] {i});
			// When this property is true, bytes 5 and 6 swap targets between codes 27 and 28;
			// either way raw 1 becomes -2, raw 57 becomes -3 and other values pass through.
			if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)){
				switch (data[(start + 6)] & 0xff) {
					case 1:
						HandlerCanbus.update(27, new int[] {-2});
						break;
					case 57:
						HandlerCanbus.update(27, new int[] {-3});
						break;
					default:
						HandlerCanbus.update(27, new int[] {data[(start + 6)] & 0xff});
						break;
				}
				switch (data[(start + 5)] & 0xff) {
					case 1:
						HandlerCanbus.update(28, new int[] {-2});
						break;
					case 57:
						HandlerCanbus.update(28, new int[] {-3});
						break;
					default:
						HandlerCanbus.update(28, new int[] {data[(start + 5)] & 0xff});
						break;
				}
			} else {
				switch (data[(start + 5)] & 0xff) {
					case 1:
						HandlerCanbus.update(27, new int[] {-2});
						break;
					case 57:
						HandlerCanbus.update(27, new int[] {-3});
						break;
					default:
						HandlerCanbus.update(27, new int[] {data[(start + 5)] & 0xff});
						break;
				}
				switch (data[(start + 6)] & 0xff) {
					case 1:
						HandlerCanbus.update(28, new int[] {-2});
						break;
					case 57:
						HandlerCanbus.update(28, new int[] {-3});
						break;
					default:
						HandlerCanbus.update(28, new int[] {data[(start + 6)] & 0xff});
						break;
				}
			}
			break;
		case 18: // 0x12
			if (!DataCanbus.isAnalysisByServer())
				return;
			byte B0 = data[start + 2];
			CanKey = (B0 & 0xFF);
			// On a match with a nonzero code the row index is kept in TemCanKey; on no match i
			// ends equal to the table length.
			for (i = 0; i < KeyCanKeyTable.length; ++i) {
				if (CanKey != KeyCanKeyTable[i][0])
					continue;
				if (CanKey != 0)
					TemCanKey = i;
				break;
			}
			// Nonzero is a press of the found key; zero matches no row, so the release goes to the
			// row last stored in TemCanKey.
			if ((B0 & 0xFF) != 0) {
				if (i < KeyCanKeyTable.length)
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0); // 默认按下
			} else {
				if (i <= KeyCanKeyTable.length)
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1); // 默认松开
			}
			break;
		case 40:
			// Raw minus one, clamped to 0..4: 0 gives 0, 3 gives 2, 9 gives 4.
			i = data[(start + 2)] & 0xFF;
			i--;
			if (i < 0) {
				i = 0;
			} else if (i > 4) {
				i = 4;
			}
			HandlerCanbus.update(1013, new int[] {i});
			break;
		case 50: // 探头反馈信息
			if (!DataCanbus.isAnalysisByServer())
				return;
			// Both fields must be set before the conversions below, because those conversions read
			// them.
			CarRadarMessageType = data[start + 2] & 0xFF;// 雷达显示类型
																			// 声纳和距离
			CarRadarBarNum = data[start + 3] & 0xFF; // 雷达警戒线距离
			HandlerMain
					.radarRl(CarGetRadarDistance(data[start + 4] & 0xFF));
			HandlerMain
					.radarRml(CarGetRadarDistance(data[start + 5] & 0xFF));
			HandlerMain
					.radarRmr(CarGetRadarDistance(data[start + 6] & 0xFF));
			HandlerMain
					.radarRr(CarGetRadarDistance(data[start + 7] & 0xFF));
			break;
		}
	}
	
	int CarRadarMessageType;// 雷达显示类型
							// 声纳和距离
	int CarRadarBarNum = 0; // 雷达警戒线距离

	/**
	 * Type 1 maps 0 and 10 to 10 and otherwise subtracts one (5 gives 4); type 0 scales by the bar
	 * count; other types give 0.
	 */
	private int CarGetRadarDistance(int data) {
		int distance = 0;
		if (CarRadarMessageType == 1) {
			switch (data) {
			case 0:
			case 10:
				distance = 10;
				break;
			default:
				distance = data - 1;
				break;
			}
		} else if (CarRadarMessageType == 0) {
			// scale the raw bar value to a 0-10 range
			if (CarRadarBarNum <= 10 && CarRadarBarNum > 0) {
				// Integer division first: a bar count of 4 gives 10 / 4 = 2, so raw 3 becomes 6.
				distance = data * (10 / CarRadarBarNum);
			} else if (CarRadarBarNum / 10 != 0) {
				// For counts above 10: 25 gives divisor 2, so raw 7 becomes 3; a count of 0 leaves
				// 0.
				distance = data / (CarRadarBarNum / 10);
			}
		}
		return distance;
	}

	@Override
	public void in() {
		mSph.addTick();
		// Resends the saved mode, or 0 if none, to the MCU on every entry.
		setCameraMode(mSph.get(CAMERA_MODE, 0));
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 0;
	}

	@Override
	public void out() {
		mSph.removeTick();
	}

	@Override
	public void cmd(int cmdCode, int[] ints,
			float[] flts, String[] strs)
			throws RemoteException {
		switch (cmdCode) {
		case 1003:
		{
			ToolkitDev.writeMcu(0xE3, (byte) 0x82,1,(byte)1);
			break;
		}
		case 1005:
		{
			if(ints != null && ints.length > 0)
			{
				// Zero-based index shifted up and clamped to 1..5: 0 gives 1, 7 gives 5; null or
				// empty ints change nothing.
				int index = ints[0];
				index += 1;
				if(index < 1){
					index = 1;
				} else if(index > 5){
					index = 5;
				}
				setCameraMode(index);
			}
			
			break;
		}
		
		}
	}
	
	private void setCameraMode(int mode)
	{
		mCameraMode = mode;
		ToolkitDev.writeMcu(0xE3, (byte) 0xc7,1,(byte)mCameraMode);
		// Preferences are written, with delay, only when the value changed.
		if (mSph.get(CAMERA_MODE, 0) != mCameraMode) {
			mSph.putDelay(CAMERA_MODE, mCameraMode);
		}
	}

	@Override
	public ModuleObject get(int getCode, int[] ints,
			float[] flts, String[] strs)
			throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode,
			int update) throws RemoteException {
		// Codes 0..97 get their current value at once; others are ignored.
		if ((updateCode >= 0) && (updateCode < U_CNT_MAX))
			ModuleCallbackList.update(callback, updateCode,
					new int[] {DataCanbus.DATA[updateCode]});
	}

	/**
	 * Rows of raw key byte from type 18 frames and the key code sent to HandlerAnalysis.keyEvent.
	 */
	int[][] KeyCanKeyTable = {{0x11,2},{0x12,4},{0x13,3},{0x14,7},{0x15,8},{0x16,0xc},{0x17,0x1d},{0x18,6},{0x30,0x12},{0x31,0x1a},{0x32,0x0d},
	{0x81,0x19},{0x82,0x0b},{0x83,0x05},{0x84,2},{0x85,0x15},{0x86,3},{0x87,4},{0x88,55},{0x89,12},{0x8a,1},
	{0x8b,0x26},{0x8c,6},{0x8d,76},{0x8e,13},{0xa1,40},{0xa2,41},{0xa3,42},{0xa4,43},{0xa5,44},{0xa6,45},{0xa7,39},{0xa8,64},{0xa9,18},{0xaa,13}};
	
	int CanKey = 0;
	int TemCanKey;

}
