/*
 * Turns CAN bus frames for one car profile into key events, door states and a version string,
 * choosing the action by the frame's first byte. onHandle is fed the frames. in() registers the
 * timer ticks and event listeners that refresh display and volume info and send a periodic MCU
 * write, and out() removes them, so the two go as a pair. register sends a stored DataCanbus value
 * back to a callback.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.radio.EventRadio;
import module.sound.EventSound;

import util.JumpPage;
import util.ModuleCallbackList;

public class CAR_0453_XP_Audi_A3 extends CanbusBase {
	/**
	 * Holds the table row of the last pressed key so a release frame can send the matching code;
	 * 0xFF means no key is waiting for release.
	 */
	int TemCanKey = 0xFF;
	int CanKey = 0;
    /**
     * Each row maps a raw key byte from the frame to the code passed to HandlerAnalysis.keyEvent;
     * e.g. raw 5 is row 4 and becomes code 18, and raw 19 becomes code 4.
     */
    int[][] KeyCanKeyTable =
    {
        {1,7},
		{2,8},
		{3,4},
		{4,3},
		{5,18},
		{6,12},
		{7,2},
		{8,13},
		{19,4},
		{20,3},
		{22,64},
    };
	/**
	 * Bounds the ids register will answer: 0 through 6.
	 */
	public static final int U_CNT_MAX = 7;

	@Override
	public void onHandle(byte[] bs, int off, int len) {
		switch (bs[off]) {
		case 0x20:
			int b2 = bs[off + 2]; // b2
			int b3 = bs[off + 3]; // b3
			CanKey = b2 & 0xff;
			int i;
			// After the loop, i is the matching row, or equals the table length when the key byte
			// is not listed.
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0]) {
					if(CanKey != 0)
					{
		                // Only a listed key updates the remembered row; an unknown byte leaves an
		                // earlier press in place.
		                TemCanKey = i;
					}
					break;
				}
			}
			
			// A b3 other than 1 or 0 sends no key event.
			if ((b3 & 0xff) == 0x01) {
				// short click
				if (i < KeyCanKeyTable.length) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
				}
			} else if ((b3 & 0xff) == 0x00) {
				// key release
				if((TemCanKey < KeyCanKeyTable.length)&&(TemCanKey!=0xFF))
				{
					// The release uses the remembered row rather than this frame's key byte, so it
					// always matches the last listed press.
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
				}
				// Clearing the row on every release means a second release frame with no new press
				// sends nothing.
				TemCanKey = 0xFF;
			}

			break;

		case 0x24:

			int b31 = bs[off + 3];

			// On a right-hand-drive car bits 0 and 1 swap, so b31 = 0x01 sets id 1 on a left-hand
			// car but id 2 on a right-hand one.
			if (DataCanbus.sDriverOnRight == 0) {

				HandlerCanbus.update(1, new int[] { (b31 >> 0) & 0x01 }); // 左前门
				HandlerCanbus.update(2, new int[] { (b31 >> 1) & 0x01 }); // 右前门
			} else {

				HandlerCanbus.update(1, new int[] { (b31 >> 1) & 0x01 }); // 左前门
				HandlerCanbus.update(2, new int[] { (b31 >> 0) & 0x01 }); // 右前门
			}

			HandlerCanbus.update(3, new int[] { (b31 >> 2) & 0x01 }); // 左后门
			HandlerCanbus.update(4, new int[] { (b31 >> 3) & 0x01 }); // 右后门
			HandlerCanbus.update(5, new int[] { (b31 >> 4) & 0x01 }); // 后备箱

			break;

		case 0x26:
			// Bytes 2 and 3 are passed as signed bytes, without masking.
			HandlerCanbus.HandguijNew(bs[off + 2], bs[off + 3], false, 0x2ee0);

			break;
		case 0x30:
			// The version text is every byte after the first two, decoded with the platform
			// default charset, so len must be at least 2.
			String str2 = new String(bs, off + 2, len - 2);
			HandlerCanbus.canbusVer(str2);
			break;

		default:
			break;
		}
	}

	@Override
	public void in() {
		// mCarDisNormal runs every second and also whenever the radio frequency, band or
		// foreground app id changes; mCarDisVolume runs on volume or mute changes.
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
		HandlerCanbus.add200msTick(mCarBack);

		HandlerAnalysis.add1STick(mCarDisNormal); // 显示信息

		EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
		EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormal, 1);
		EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);

		EventSound.NE_VOL_SRC.addNotify(mCarDisVolume, 1);
		EventSound.NE_MUTE_SRC.addNotify(mCarDisVolume, 1);
		// Of the feature flags set here, only door data is marked present.
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistParonama = 0;
	};

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
		HandlerCanbus.remove200msTick(mCarBack);

		HandlerAnalysis.remove1STick(mCarDisNormal);

		EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
		EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);
		EventMain.NE_APP_ID.removeNotify(mCarDisNormal);

		EventSound.NE_VOL_SRC.removeNotify(mCarDisVolume);
		EventSound.NE_MUTE_SRC.removeNotify(mCarDisVolume);
	}

	@Override
	public void cmd(int what, int[] ints, float[] flts, String[] strs) throws RemoteException {
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] flts, String[] strs) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int what, int state) throws RemoteException {
		// Ids outside 0 to 6 are ignored and no callback is made.
		if(what >= 0 && what < U_CNT_MAX)
		{
			ModuleCallbackList.update(callback, what, new int[]{
					DataCanbus.DATA[what]
			});
		}
	}
	
	private Runnable mCarBack = new Runnable() {
		@Override
		public void run() {
			// Runs every 200 ms; the frame is sent on each tick while any of the three conditions
			// holds.
			if (JumpPage.isAppTop("com.valdetra.fourcamera2") || DataMain.sHostBackcar == 1
					|| SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
				// backcar
				ToolkitDev.writeMcu(227, 144, 2, 0x26, 0x00);
			}

		}
	};
    
	private Runnable mCarDisVolume = new Runnable() {
		@Override
		public void run() {
			Type1Xp1Data.CarDisVolume();
		}
	};
	private Runnable mCarDisNormal = new Runnable() {
		@Override
		public void run() {
			Type1Xp1Data.CarDisNormal19();
		}
	};
}
