/*
 * Leaves incoming frames unhandled and instead pushes head-unit state to the car. Volume and mute
 * changes call Type1Xp1Data.CarDisVolume8. Radio frequency, app, track and play-time changes, plus
 * a one-second tick, call Type1Xp1Data.CarDisNormal13. ID3 title, artist and album changes are
 * encoded by id3Cmd and written to the MCU. in() registers all listeners and out() removes them.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.radio.EventRadio;
import module.sound.EventSound;

public class CAR_0315_XBS_XP1_Subaru_SenLinren extends CanbusBase {
	@Override
	public void onHandle(byte[] data, int offset, int dataLen) {
	}

	@Override
	public void in() {
		// ACC handling is delegated to the shared Type1Xp1Data runnable.
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
		EventMain.NE_ID3_TITLE.addNotify(mId3Song, 1);
		EventMain.NE_ID3_ARTIST.addNotify(mId3Artist, 1);
		EventMain.NE_ID3_ALBUM.addNotify(mId3Album, 1);

		EventSound.NE_VOL_SRC.addNotify(mCarDisVolume, 1);
		EventSound.NE_MUTE_SRC.addNotify(mCarDisVolume, 1);
		
		EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
		EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
		EventMain.NE_PLAY_TRACK.addNotify(mCarDisNormal, 1);
		EventMain.NE_PLAY_TIME.addNotify(mCarDisNormal, 1);

		// Refreshes the normal display every second, even when no event fires.
		HandlerAnalysis.add1STick(mCarDisNormal);
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);

		EventSound.NE_VOL_SRC.removeNotify(mCarDisVolume);
		EventSound.NE_MUTE_SRC.removeNotify(mCarDisVolume);
		
		EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
		EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
		EventMain.NE_PLAY_TRACK.removeNotify(mCarDisNormal);
		EventMain.NE_PLAY_TIME.removeNotify(mCarDisNormal);

		HandlerAnalysis.remove1STick(mCarDisNormal);

		EventMain.NE_ID3_TITLE.removeNotify(mId3Song);
		EventMain.NE_ID3_ARTIST.removeNotify(mId3Artist);
		EventMain.NE_ID3_ALBUM.removeNotify(mId3Album);
	}

	@Override
	public void cmd(int cmd, int[] iValue, float[] fValue, String[] sValue)
			throws RemoteException {

	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update)
			throws RemoteException {
	}

	private Runnable mCarDisNormal = new Runnable() {

		@Override
		public void run() {
			Type1Xp1Data.CarDisNormal13();
		}
	};

	private Runnable mCarDisVolume = new Runnable() {

		@Override
		public void run() {
			Type1Xp1Data.CarDisVolume8();
		}
	};
	
	/**
	 * Sub-command 1 carries the title, 3 the artist and 2 the album.
	 */
	private Runnable mId3Song = new Runnable() {

		@Override
		public void run() {
			id3Cmd((byte) 0x01, DataMain.sId3Title);
		}
	};

	private Runnable mId3Artist = new Runnable() {

		@Override
		public void run() {
			id3Cmd((byte) 0x03, DataMain.sId3Artist);
		}
	};

	private Runnable mId3Album = new Runnable() {

		@Override
		public void run() {
			id3Cmd((byte) 0x02, DataMain.sId3Album);
		}
	};
	
	// sends at most 21 characters, two bytes each, high byte first
	private void id3Cmd(byte comid, String str) {
		// A null string is sent as an empty field, giving a five-element message with length byte
		// 2.
		if (str == null)
			str = "";
		int len = str.length() > 21 ? 21 : str.length();
		// Layout is four header bytes, the sub-command, then two bytes per character. Example:
		// "AB" gives 9 elements with length byte 6.
		int[] arr_msg = new int[4 + 1 + len * 2];
		arr_msg[0] = (byte) 0xE3;
		arr_msg[1] = (byte) 0xC1;
		arr_msg[2] = (byte) (2 + 2 * len);
		arr_msg[3] = 1;
		arr_msg[4] = comid;
		for (int i = 0; i < len; i++) {
			arr_msg[5 + (i << 1)] = (byte) ((str.charAt(i) >> 8) & 0xff);
			arr_msg[6 + (i << 1)] = (byte) ((str.charAt(i)) & 0xff);
		}
		ToolkitDev.writeMcu(arr_msg);
	}
}
