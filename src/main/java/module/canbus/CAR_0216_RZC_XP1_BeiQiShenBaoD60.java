/*
 * Decodes frames, with the type in data[off], into door bits, radar mute, 360-view state, speed,
 * steering-wheel keys and a slot 1013 value. Key handling keeps the row of the pressed key across
 * frames so that the release frame can report the same key. The camera mode is saved through
 * SharedPreferencesHelper and written to the MCU by setCarmeraMode, and that method is reached
 * from in() for id 0x0003 and from cmd 1005. in() picks the capability flags by
 * DataCanbus.sCanbusId_H, and out() removes the preference tick.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;

import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

public class CAR_0216_RZC_XP1_BeiQiShenBaoD60 extends CanbusBase {
	/**
	 * Bound for register; the radar mute slot 98 falls inside it, so it is replayed too.
	 */
	public static final int U_CNT_MAX = 99;
	public static final int U_RADAR_MUTE = 98;
	/**
	 * Preference key under which the camera mode is stored.
	 */
	private final int CAMERA_MODE = 1;
	private static int mCameraMode = 0;
	/**
	 * Raw key code from the last 0x20 frame.
	 */
	int CanKey = 0x00;
	
	// {CAN key code, system key code}
	int KeyCanKeyTable[][] = {
			{0x01, 7},
			{0x02, 8},
			{0x03, 4},
			{0x04, 3},
			{0x05, 18},
			{0x06, 26},
			{0x07, 2}
	};
	/**
	 * Table row of the key being held; 0xFF means none, so a release with no earlier press sends
	 * nothing.
	 */
	int TemCanKey = 0XFF;
	
	/**
	 * Set by the first 0x7D/0x08 frame; from then on 0x29 frames are not passed to HandguijNew5.
	 */
	boolean handguijReceived = false; 
	
	private SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);

	@Override
	public void onHandle(byte[] data, int off, int len) {
		switch (data[off]) {
		case 0x24:
			byte B1 = data[off + 2];
			// If the driver sits on the right, bits 7 and 6 of B1 swap between slot 1 and slot 2.
			int driver = 6, passenger = 7;
			if (DataCanbus.sDriverOnRight != 0) {
				driver = 7;
				passenger = 6;
			}
			// DRIVER_DOOR
			HandlerCanbus.update(1, new int[] { (B1>>driver)&1 });
			// PASSENGER_DOOR
			HandlerCanbus.update(2, new int[] { (B1>>passenger)&1 });
			// REAR_LEFT_DOOR
			HandlerCanbus.update(4, new int[]{(B1>>5)&1});
			// REAR_RIGHT_DOOR
			HandlerCanbus.update(3, new int[]{(B1>>4)&1});
			// BACK_DOOR
			HandlerCanbus.update(5, new int[] { (B1>>3)&1 });
			// ALL_DOOR
			HandlerCanbus.update(0, new int[] { (B1>>2)&1 });
			break;

		case 0x25:
			HandlerCanbus.update(U_RADAR_MUTE, new int[] { data[off + 2] & 0x01 });
			break;

		case 0x7D:
			switch (data[off + 2]&0xff) {
			case 0x01:
				if(SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0 ){
					// Bits 3 and 4 of byte 3 go to one of two Type1Xp1Data calls, chosen by the
					// system property.
					Type1Xp1Data.CanbusRightAndLeft360View(data[off+3]>>3&1, data[off+3]>>4&1, 0);
				}else {
					Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(data[off+3]>>3&1, data[off+3]>>4&1, 0);
				}				
				break;
			case 0x03:
				// A little-endian 16-bit value (byte 3 low, byte 4 high) divided by 100 and
				// truncated; e.g. 0x10,0x27 is 10000 and gives 100. It is stored in slot 1031 and
				// broadcast as code 1049.
				int value = (data[off + 3] & 0xff) | ((data[off + 4] << 8) & 0xff00);
				int speed = value / 100;
				HandlerCanbus.update(1031, new int[] { speed });
				ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{1, speed}, null, null);
				break;
				
			case 0x08:
				byte B0 = data[off + 3];
				B1 = data[off + 4];
				HandlerCanbus.HandguijNew(B0,B1,true,0x21c);
				handguijReceived = true;
				break;
			}
			break;

		case 0x29:
			if (!handguijReceived) {
				HandlerCanbus.HandguijNew5(data[off+2], data[off+3], 0x1f00, false, 0x1400);
			}
			break;
			
		case 0x20://方向盘按键
			if(DataCanbus.isAnalysisByServer()) {
				byte B0 = data[off + 2];
				B1 = data[off + 3];
				int m;
				CanKey = B0 & 0xff;
	
				// If the code is not in the table, m ends at the table length, so no press is
				// sent.
				for (m = 0; m < KeyCanKeyTable.length; m++) {
					if (CanKey == KeyCanKeyTable[m][0]) {
						if (CanKey != 0)
							TemCanKey = m;
						break;
					}
				}
	
				// B1 0x01 is a press and sends the system code with 0x00. B1 0x00 is a release: it
				// sends the held row's code with 1, then clears it. E.g. pressing 0x03 stores row
				// 2, and the release then sends keyEvent(4, 1).
				if ((B1 & 0xff) == 0x01) {
					if (m < KeyCanKeyTable.length)
						HandlerAnalysis.keyEvent(KeyCanKeyTable[m][1], 0x00);
				} else if ((B1 & 0xff) == 0x00) {
					if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255)
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					TemCanKey = 0XFF;
				}
			}
			break;
			
		case 0x33:
			Byte b0 = data[off + 2];
			// The boxed byte is signed, so 0x02 publishes 3 but 0xFF publishes 0.
			HandlerCanbus.update(1013, new int[]{b0 + 1});
			break;	
		}
	}

	@Override
	public void in() {
		switch (DataCanbus.sCanbusId_H) {
		case 0x0002:
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
			CANBUS_INFO.mExistDoor = 1;
			CANBUS_INFO.mExistAir = 0;
			CANBUS_INFO.mExistTempOut = 0;
			break;

		case 0x0003:
			CANBUS_INFO.mAppShow = null;
			CANBUS_INFO.mExistDoor = 1;
			CANBUS_INFO.mExistAir = 0;
			CANBUS_INFO.mExistTempOut = 0;
			
			// The tick must start before get so the saved camera mode can be read back and pushed
			// to the MCU.
			mSph.addTick();
			setCarmeraMode(mSph.get(CAMERA_MODE, 0));
			break;

		default:
			CANBUS_INFO.mAppShow = null;
			CANBUS_INFO.mExistDoor = 1;
			CANBUS_INFO.mExistAir = 0;
			CANBUS_INFO.mExistTempOut = 0;
			break;
		}
	}

	@Override
	public void out() {
		// Stops the preference tick started in in().
		mSph.removeTick();
	}
	
	/**
	 * The preference is written, delayed, only when the mode changes, but the MCU gets the mode on
	 * every call.
	 */
	void setCarmeraMode(int mode) {
		if (mSph.get(CAMERA_MODE, 0) != mode) {
			mSph.putDelay(CAMERA_MODE, mode);
		}

		ToolkitDev.writeMcu(0xe3, 0xc1, 2, 1, mode);
	}

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		switch (what) {
		case 0:
			// RadarCmd
			if (ints != null && ints.length > 0) {
				// Sends the first int as the radar command; a null or empty array sends nothing.
				ToolkitDev.writeMcu(0xe3, 0x82, 1, ints[0]);
			}
			break;
		// CarMeraModeSet
		case 1005:
			// Saves and sends ints[0] as the new camera mode.
			setCarmeraMode(ints[0]);
			break;

		}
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
					new int[] { DataCanbus.DATA[what] });
		}
	}
}
