/*
 * Translates CAN frames for one vehicle into app updates. onHandle dispatches on the command byte
 * at data[start]: command 1 becomes key press and release events, command 2 becomes flag, mode and
 * temperature values pushed through HandlerCanbus.update, and command 3 becomes eight radar
 * distances. While analysis is done by the server, in() attaches two Runnables to a one-second
 * tick and to sound, radio and app-id events, and out() detaches the same set, so the two calls
 * belong in pairs. CanKey and TemCanKey carry state between frames so that a release frame can
 * name the key pressed earlier.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.EventRadio;
import module.sound.EventSound;

import util.ModuleCallbackList;

public class CAR_0159_XinBaSi_XP1_DaZhong extends CanbusBase {
	/**
	 * Exclusive upper bound on the update codes register() will replay, so codes 0..97 are
	 * accepted.
	 */
	public static final int U_CNT_MAX = 98;
	int CanKey = 0;
	/**
	 * Row index into KeyCanKeyTable of the last pressed key, or 0xFF when no key is held; it is a
	 * row index, not a key code.
	 */
	int TemCanKey = 0xFF;
	// { can key code, app key code }
	int[][] KeyCanKeyTable = {
			{ 1, 7 },
			{ 2, 8 },
			{ 3, 3 },
			{ 4, 4 },
			{ 5, 18 },
			{ 6, 12 },
			{ 7, 2 },
			{ 8, 18 },
			{ 9, 26},
	};

	@Override
	public void in()
 {
		CANBUS_INFO.mAppShow = new String[] {
				"com.valdetra.canbus",
		};

		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 0;

		// Listeners are hooked only in server-analysis mode; out() checks the same condition, so
		// removal matches what was added.
		if (DataCanbus.isAnalysisByServer()) {
			HandlerAnalysis.add1STick(mCarDisNormal);
			EventSound.NE_VOL_SRC.addNotify(mCarDisVolume, 1);
			EventSound.NE_MUTE_SRC.addNotify(mCarDisVolume, 1);
			EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
			EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormal, 1);
			EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
		}
	}

	@Override
	public void out() {
		if (DataCanbus.isAnalysisByServer()) {
			HandlerAnalysis.remove1STick(mCarDisNormal);
			EventSound.NE_VOL_SRC.removeNotify(mCarDisVolume);
			EventSound.NE_MUTE_SRC.removeNotify(mCarDisVolume);

			EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
			EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);
			EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
		}
	}

	@Override
	public void onHandle(byte[] data, int start, int length) {
		int i;
		switch (data[start]) {
			case 1:
				if (DataCanbus.isAnalysisByServer()) {
					byte khz = data[start + 2];
					byte frc = data[start + 3];

					// On a match, i is the matching row, and for a nonzero code TemCanKey
					// remembers that row. With no match, i ends at the table length and TemCanKey
					// keeps its old row.
					CanKey = khz & 0xff;
					for (i = 0; i < KeyCanKeyTable.length; i++)
					{
						if (CanKey == KeyCanKeyTable[i][0])
						{
							if (CanKey != 0)
							{
								TemCanKey = i;
							}
							break;
						}
					}
					// A zero byte at start+3 means release. For example, code 5 with a nonzero
					// byte gives row 4 and keyEvent(18, 0); a later zero byte sends keyEvent(18,
					// 1) from TemCanKey and resets it to 0xFF. A release after an unknown code
					// still releases the earlier remembered key.
					if ((frc & 0xff) == 0)
					{
						// key released: send release for the last pressed key
						if ((TemCanKey < KeyCanKeyTable.length) && (TemCanKey != 0xFF))
						{
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
						}
						TemCanKey = 0xFF;
					}
					else
					{
						if (i < KeyCanKeyTable.length)
						{
							HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
						}
					}
				}
				break;
			case 2:
				// Unlike commands 1 and 3, this case runs whether or not analysis is by server.
				// Each bit of byte start+2 is sent as a 0/1 value under its own update code.
				byte byte_0 = data[start + 2];

	        	int back = (byte_0 >> 7) & 0x01;
	        	HandlerCanbus.update(10, new int[] { back });
				int reverseRadar = (byte_0 >> 6) & 0x01;
				HandlerCanbus.update(11, new int[] { reverseRadar });
				int reverseImage = (byte_0 >> 4) & 0x01;
				HandlerCanbus.update(13, new int[] { reverseImage });
				int autoBrake = (byte_0 >> 3) & 0x01;
				HandlerCanbus.update(26, new int[] { autoBrake });
				int maintenance = (byte_0 >> 2) & 0x01;
				HandlerCanbus.update(14, new int[] { maintenance });
				int brake = (byte_0 >> 1) & 0x01;
				HandlerCanbus.update(15, new int[] { brake });
				int dm = (byte_0 >> 0) & 0x01;
				HandlerCanbus.update(38, new int[] { dm });




				byte_0 = data[start + 3];
	        	int faceCenter = (byte_0 >> 7) & 0x01;
				HandlerCanbus.update(18, new int[] { faceCenter });
				int feetCenter = (byte_0 >> 6) & 0x01;
				HandlerCanbus.update(19, new int[] { feetCenter });
				int faceDown = (byte_0 >> 5) & 0x01;
				HandlerCanbus.update(20, new int[] { faceDown });
				
				// Low nibble, clamped so that values 8..15 all report 7; for example, 0x0C gives
				// 7.
				int midfaceShow = (byte_0) & 0x0f;

				if (midfaceShow>7){
					midfaceShow = 7;
				}
				HandlerCanbus.update(21, new int[] { midfaceShow });

				byte byte10 = data[start + 4];
				byte byte11 = data[start + 5];
				int showmainTmp = byte10 & 0xff;
				int showCoTmp = byte11 & 0xff;

				// When the persist.fyt.reversetemp property is true, bytes start+4 and start+5
				// swap roles.
				boolean tempInvert =  SystemProperties.getBoolean("persist.fyt.reversetemp", false);
				if (tempInvert){
					showmainTmp = byte11 & 0xff;
					showCoTmp = byte10 & 0xff;
				}
				// A raw 0 reports -2 and 0x7F reports -3. Raw 31..63 becomes (raw/2)*10 with
				// integer division, so 45 gives 220 and 46 gives 230. Any other raw value sends
				// nothing and leaves the previous value in place.
				if (showmainTmp == 0) {
					HandlerCanbus.update(27, new int[] { -2 });
				} else if (showmainTmp == 0x7F) {
					HandlerCanbus.update(27, new int[] { -3 });
				} else if ((showmainTmp > 30) && (showmainTmp < 64)) {
					HandlerCanbus.update(27, new int[] { (showmainTmp / 2) * 10 });
				}
				if (showCoTmp == 0) {
					HandlerCanbus.update(28, new int[] { -2 });
				} else if (showCoTmp == 0x7F) {
					HandlerCanbus.update(28, new int[] { -3 });
				} else if ((showCoTmp > 30) && (showCoTmp < 64)) {
					HandlerCanbus.update(28, new int[] { (showCoTmp / 2) * 10 });
				}

				byte byte12 = data[start + 6];
				// Top two bits 1, 2 and 3 map to 0, 1 and 2; a value of 0 sends no update.
				if (((byte12 >> 6) & 0x03) == 0x01){
					HandlerCanbus.update(12, new int[] { 0 });
				}else if (((byte12 >> 6) & 0x03) == 0x02){
					HandlerCanbus.update(12, new int[] { 1 });
				}else if (((byte12 >> 6) & 0x03) == 0x03){
					HandlerCanbus.update(12, new int[] { 2 });
				}

				int aseShow = (byte12 >> 4) & 0x03;
				HandlerCanbus.update(29, new int[] { aseShow });
				int riceExit = (byte12 >> 3) & 0x01;
				HandlerCanbus.update(67, new int[] { riceExit });
				int rearAc = (byte12 >> 2) & 0x01;
				HandlerCanbus.update(53, new int[] { rearAc });
				// Bits 0-1 form a two-bit value, separate from bits 2-5 read above.
				int poxieStatus = (byte12) & 0x03;
				HandlerCanbus.update(30, new int[] { poxieStatus });
				break;
			case 3:
				if (DataCanbus.isAnalysisByServer()) {
					// Bytes start+2..start+9 hold the four rear sensors, then the four front
					// sensors, each group left to right.
					byte RLradar = data[start + 2];
					byte RMLradar = data[start + 3];
					byte RMRradar = data[start + 4];
					byte RRradar = data[start + 5];
					byte FLradar = data[start + 6];
					byte FMLradar = data[start + 7];
					byte FMRradar = data[start + 8];
					byte FRradar = data[start + 9];

					HandlerMain.radarRl(CarGetRadarDistance(RLradar & 0xff));
					HandlerMain.radarRml(CarGetRadarDistance(RMLradar & 0xff));
					HandlerMain.radarRmr(CarGetRadarDistance(RMRradar & 0xff));
					HandlerMain.radarRr(CarGetRadarDistance(RRradar & 0xff));
					HandlerMain.radarFl(CarGetRadarDistance(FLradar & 0xff));
					HandlerMain.radarFml(CarGetRadarDistance(FMLradar & 0xff));
					HandlerMain.radarFmr(CarGetRadarDistance(FMRradar & 0xff));
					HandlerMain.radarFr(CarGetRadarDistance(FRradar & 0xff));
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * 0xFF maps to 10. Other raw values scale by 10/160 with integer truncation, so 80 gives 5,
	 * 160 gives 10 and 254 gives 15.
	 */
	private int CarGetRadarDistance(int RadarData) {
		int tmp = 0;
		if (RadarData == 0xFF) {
			tmp = 10;
		} else {
			tmp = RadarData * 10 / 160;
		}

		return tmp;
	}

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {

	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException
 {
		// Out-of-range codes are ignored; an in-range code pushes the current DataCanbus.DATA
		// entry once to this callback.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(callback, updateCode, new int[] {
					DataCanbus.DATA[updateCode]
			});
		}
	}

		@Override
	public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException
 {
		return null;
	}

	/**
	 * Runs on each one-second tick and on radio frequency, band and app-id changes while hooked by
	 * in().
	 */
	private Runnable mCarDisNormal = new Runnable() {

		@Override
		public void run()
 {
			Type1Xp1Data.CarDisNormal32();
		}
	};

	/**
	 * Runs on volume-source and mute-source changes while hooked by in().
	 */
	private Runnable mCarDisVolume = new Runnable() {
		@Override
		public void run()
 {
			Type1Xp1Data.CarDisVolume12();
		}
	};
}
