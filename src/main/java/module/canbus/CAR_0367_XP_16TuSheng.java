/*
 * Adapts the head unit to one car's canbus protocol. onHandle decodes incoming frames by their
 * first byte into key events, air-conditioning fields, radar distances, outside temperature and a
 * version string. Timers and event notifications send source, media, volume, clock, language, ACC
 * and reverse frames to the MCU through ToolkitDev.writeMcu. in() registers those timers and
 * listeners and sets the capability flags, and out() removes the same set, so the two must change
 * together. Most decoding and sending runs only when DataCanbus.isAnalysisByServer() is true,
 * while the clock and language senders always run.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import java.util.Calendar;
import java.util.TimeZone;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.DataRadio;
import module.radio.EventRadio;
import module.sound.DataSound;
import module.sound.EventSound;

import util.ModuleCallbackList;

public class CAR_0367_XP_16TuSheng extends CanbusBase {

	/**
	 * Exclusive upper bound for the indices register() will read from DataCanbus.DATA, so valid
	 * ids are 0 to 97.
	 */
	public static final int U_CNT_MAX = 98;
	int CanKey = 0;
	/**
	 * Row index in KeyCanKeyTable of the last key pressed, or 0xff when none is held, so a key-up
	 * frame can release the key that was actually pressed.
	 */
	int TemCanKey = 0xff;
	/**
	 * Searched linearly by onHandle, and the first row whose code matches wins. Several codes
	 * share one key id, and codes handled by the switch in onHandle only use their row to set
	 * TemCanKey.
	 */
	int KeyCanKeyTable[][] = {
		//CanKey, KeyId
		{ 1, 7 },
		{ 2, 8 },
		{ 3, 3 },
		{ 4, 4 },
		{ 5, 18 },
		{ 6, 12 },
		{ 7, 2 },
		{ 8, 13 },
		{ 9, 25 },
		{ 10, 56 },
		{ 11, 56 },
		{ 12, 6 }, 
		{ 13, 35 },
		{ 14, 34 },
		{ 15, 25},
		{ 16, 26},
		{ 18, 13 },
		{ 48, 25 },
		{ 49, 1 },
		{ 50, 38 },
		{ 51, 24 },
		{ 52, 55 },
		{ 53, 24 },
		{ 54, 21 },
		{ 55, 54 },
		{ 56, 18 },
		{ 57, 3 },
		{ 58, 4 },
		{ 59, 25 },
		{ 64, 25 },
		{ 65, 3 },
		{ 66, 4 },
		{ 131, 4 },
		{ 132, 3 },
		{ 133, 67 },
		{ 134, 68 },
		{ 135, 25 },
		{ 136, 2 },
		{ 137, 12 },
		{ 60, 7 },
		{ 61, 8 },
		{ 62, 81},
		{ 63, 80},
		{ 129, 7},
		{ 130, 8},
		{ 138, 7},
		{ 139, 8},
};

	private Runnable mCarDisNormal = new Runnable() {
		@Override
		public void run() {
			CarDisNormal();
		}
	};
	private Runnable mCarDisVolume = new Runnable() {
		@Override
		public void run() {
			CarDisVolume();
		}
	};
	
	// Requests the outside temperature (0x27) from the canbus
	private Runnable CarOutTempApplicationHandle = new Runnable() 
	{
		@Override
		public void run() 
		{
			// Sent once per second from in(), so the car keeps reporting the value that arrives as
			// frame 0x27.
			int[] CarBuffer1 = new int[4];
			CarBuffer1[0] = 0xE3;
			CarBuffer1[1] = 0x90;
			CarBuffer1[2] = 0x1;
			CarBuffer1[3] = 0x27;
			ToolkitDev.writeMcu(CarBuffer1);
		}
	};
	
	private Runnable mCarBack = new Runnable() {
		@Override
		public void run() {
			// Runs every 500 ms but sends both frames only while the reverse flag is 1.
			if(DataMain.sHostBackcar==1){
			ToolkitDev.writeMcu(0xE3, 0x90, 0x01, 0x26);
				ToolkitDev.writeMcu(0xE3, 0x90, 0x04, 0x26, 0x00, 0x00, 0x00);
			}
		}
	};
	
	
	/**
	 * ACC countdown shared by mAccOnOff and CONTROL_CAR_ACCON; 5 means idle or freshly restarted.
	 */
	byte Recvflag = 5;
	Runnable mAccOnOff = new Runnable() {
		@Override
		public void run() {
			// Each ACC notification restarts the countdown, so a new ACC change sends a fresh
			// burst.
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag = 5;
		}
	};

	private Runnable CONTROL_CAR_ACCON = new Runnable() {
		@Override
		public void run() {
			// Decrements before testing, so starting at 5 the ACC frame goes out for counts 4, 3,
			// 2 and 1, which is four sends on consecutive ticks.
			Recvflag--;
			if (Recvflag > 0) {

				ToolkitDev.writeMcu(0xE3, 0x81, 0x01, DataMain.sAccOn);
			}

			else {
				// At zero the tick removes itself and resets the counter, so the next ACC event
				// starts a full burst again.
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 5;
			}
		}
			};
	@Override
	public void onHandle(byte[] data, int offset, int length) {
		// Frame type is the first byte, and the payload read below starts at offset + 2.
		switch (data[offset + 0]) {
		case (byte) 0x20:
			if (DataCanbus.isAnalysisByServer()) {
				byte B0 = data[offset + 2];
				byte B1 = data[offset + 3];
				// Masks to 0-255 so codes such as 0x81 match the table instead of becoming
				// negative.
				CanKey = (int) B0 & 0xFF;
				int j;
				for (j = 0; j < KeyCanKeyTable.length; j++) {
					if (CanKey == KeyCanKeyTable[j][0]) {
						if (CanKey != 0) {
							// Only a matched nonzero code updates the remembered key; an unknown
							// code leaves j equal to the table length and TemCanKey unchanged.
							TemCanKey = j;
						}
						break;
					}
				}

				switch (CanKey) {
				case 0x32:
				case 0x3b:
				case 0x3d:
					// B1 is a step count here. For example, B1 = 3 sends three presses of key 8
					// followed by one release.
					for (int i = 0; i < ((int) B1 & 0xFF); i++) {
						HandlerAnalysis.keyEvent(8, 0);
					}
					HandlerAnalysis.keyEvent(8, 1);
					break;

				case 0x3c:
				case 0x81:
				case 0x8a:
					for (int i = 0; i < ((int) B1 & 0xFF); i++) {
						HandlerAnalysis.keyEvent(7, 0);
					}
					HandlerAnalysis.keyEvent(7, 1);
					break;

				case 0x3e:
					for (int i = 0; i < ((int) B1 & 0xFF); i++) {
						HandlerAnalysis.keyEvent(31, 0);
					}
					HandlerAnalysis.keyEvent(31, 1);
					break;

				case 0x3f:
					for (int i = 0; i < ((int) B1 & 0xFF); i++) {
						HandlerAnalysis.keyEvent(30, 0);
					}
					HandlerAnalysis.keyEvent(30, 1);
					break;

				default:

					// In the generic case a nonzero B1 is a press of the matched key and zero is a
					// release of the remembered one.
					if (((int) B1 & 0xFF) != 0) // KeyDown
					{
						if (j < KeyCanKeyTable.length) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable[j][1], 0);
						}
					} else // KeyUp
					{
						// Releases only a key remembered from an earlier press, then clears it so
						// a repeated key-up sends nothing.
						if (TemCanKey < KeyCanKeyTable.length
								&& TemCanKey != 0xff) {
							HandlerAnalysis.keyEvent(
									KeyCanKeyTable[TemCanKey][1], 1);
						}
						TemCanKey = 0xff;
					}
					break;
				}
			}
			break;
		case (byte) 0x21:

			//Row 1
			int B_ARID = (int) data[offset + 2];
			
			// The byte is sign-extended, but shifting then masking still yields the right bit; for
			// example 0x80 gives -128, -128 >> 7 is -1, and -1 & 1 is 1.
			HandlerCanbus.update(10, new int[] {(B_ARID>>7)&0x1});		//Decreased bit 7
			HandlerCanbus.update(53, new int[] {(B_ARID>>6)&0x1});		//Increased bit 6
			HandlerCanbus.update(12, new int[] {(B_ARID>>5)&0x1});		//Right bit 5
			HandlerCanbus.update(13, new int[] {(B_ARID>>3)&0x1});		//Front bit 3
			HandlerCanbus.update(14, new int[] {(B_ARID>>2)&0x1});		//Rear bit 2
			HandlerCanbus.update(65, new int[] {(B_ARID>>0)&0x1});		//Air switch off bit 0
			
			//Row2
			B_ARID = (int) data[offset + 3];
			
			HandlerCanbus.update(18, new int[] {(B_ARID>>7)&0x1});		//Dual bit 7
			HandlerCanbus.update(19, new int[] {(B_ARID>>6)&0x1});		//MAX AC bit 6
			HandlerCanbus.update(20, new int[] {(B_ARID>>5)&0x1});		//Air cycle switch bit 5
			HandlerCanbus.update(21, new int[] {(B_ARID>>0)&0xF}); 		//Blower speed bit 3-0
			
			// When the property is set, the two temperature bytes at offsets 4 and 5 are swapped
			// onto ids 27 and 28.
			if(SystemProperties.getBoolean("persist.fyt.reversetemp",false))
			{
				HandlerCanbus.update(27, new int[] {(int) data[offset + 5]&0xFF});
				HandlerCanbus.update(28, new int[] {(int) data[offset + 4]&0xFF});
			}
			else
			{
				HandlerCanbus.update(27, new int[] {(int) data[offset + 4]&0xFF});
				HandlerCanbus.update(28, new int[] {(int) data[offset + 5]&0xFF});
			}
		
			break;
		case (byte) 0x22:
			if (DataCanbus.isAnalysisByServer()) {
				// Each rear sensor byte is converted through CarGetRadarDistance before being
				// passed on.
				HandlerMain.radarRl(CarGetRadarDistance((int) data[offset + 2] & 0xFF));
				HandlerMain.radarRml(CarGetRadarDistance((int) data[offset + 3] & 0xFF));
				HandlerMain.radarRmr(CarGetRadarDistance((int) data[offset + 4] & 0xFF));
				HandlerMain.radarRr(CarGetRadarDistance((int) data[offset + 5] & 0xFF));
			}
			break;
		case (byte) 0x23:
			if (DataCanbus.isAnalysisByServer()) {
				final int Bl = (int) data[offset + 2] & 0xFF;
				final int Bml = (int) data[offset + 3] & 0xFF;
				final int Bmr = (int) data[offset + 4] & 0xFF;
				final int Br = (int) data[offset + 5] & 0xFF;

				// All four front sensors at zero turns the radar display off.
				if (Bl == 0 && Bml == 0 && Bmr == 0 && Br == 0) {

					HandlerMain.radar(0);
				} else {

					// The radar is shown only when a reading changed since the last frame and the
					// reverse flag is 0; radarnum is set to 4 and the CONTROL_CAR_RADAR tick is
					// added.
					if (((Type1Xp1Data.RadarFl != Bl)
							|| (Type1Xp1Data.RadarFml != Bml)
							|| (Type1Xp1Data.RadarFmr != Bmr)
							|| (Type1Xp1Data.RadarFr != Br)) && (DataMain.sHostBackcar == 0)) {
						HandlerMain.radar(1);

						Type1Xp1Data.radarnum = 4;
						HandlerAnalysis
								.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
					}
				}
				// Stored after the comparison above, so the next frame is compared with this one.
				Type1Xp1Data.RadarFl = Bl;
				Type1Xp1Data.RadarFml = Bml;
				Type1Xp1Data.RadarFmr = Bmr;
				Type1Xp1Data.RadarFr = Br;
				HandlerMain.radarFl(CarGetRadarDistance((int) data[offset + 2]& 0xFF));
				HandlerMain.radarFml(CarGetRadarDistance((int) data[offset + 3]& 0xFF));
				HandlerMain.radarFmr(CarGetRadarDistance((int) data[offset + 4]& 0xFF));
				HandlerMain.radarFr(CarGetRadarDistance((int) data[offset + 5]& 0xFF));
			}

			break;
			
		case (byte) 0x26:

			HandlerCanbus.HandguijNew7(data[offset + 2], false, 100);
			break;
			
		case (byte) 0x27:
			if (DataCanbus.isAnalysisByServer()) {
				byte B0 = data[offset + 2];
				int Temperature = B0 & 0xFF;

				// Outside temperature in 0.1 degrees with an offset of 1000
				if ((B0 & 0x80) != 0) {
					// Negative readings are two's complement, giving a magnitude of 256 - value.
					// For example 0xFB gives 5, times 10 is 50, and the result is 950; 0x14 gives
					// 1000 + 200 = 1200.
					Temperature = 255 - (Temperature - 1);
					Temperature *= 10;
					Temperature = 1000 - Temperature;

				} else {
					Temperature *= 10;
					Temperature = 1000 + Temperature;

				}
				HandlerMain.tempOut(Temperature);
			}
			break;
			
		case (byte) 0x30:
			// Everything after the two-byte header becomes the version text, so length must be at
			// least 2 for the String constructor to accept it.
			HandlerCanbus.canbusVer(new String(data, offset + 2, length - 2));
			break;
			
		default:
			break;
		}
	}
	/**
	 * Maps sensor levels 1 to 4 onto 0, 3, 6 and 9, and maps 0 and any other value to 15.
	 */
	private int CarGetRadarDistance(int data) {
		int t1;
		switch (data) {
		case 0:
			t1 = 15;
			break;
		case 1:
			t1 = 0;
			break;
		case 2:
			t1 = 3;
			break;
		case 3:
			t1 = 6;
			break;
		case 4:
			t1 = 9;
			break;
		default:
			t1 = 15;
			break;
		}
		return t1;
	}

	// Sends the volume to the car, 0x80 when muted, capped at 36
	private void CarDisVolume() {
		// Volume 0 or source mute sends 0x80. Otherwise values above 36 are clamped, so 40 unmuted
		// becomes 36.
		int[] cmds = { 0xC4, 0x01, DataSound.sVolDst };
		if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
			cmds[2] = 0x80;
		}
		if (DataSound.sMuteSrc != 1 && DataSound.sVolDst > 36) {
			cmds[2] = 36;
		}

		// Prefixes the three command bytes with 0xE3 into a four-int frame.
		int[] data = new int[4];
		data[0] = 0xE3;
		for (int j = 0; j < cmds.length; j++) {
			data[j + 1] = cmds[j];
		}

		ToolkitDev.writeMcu(data);
	}

	private void CarDisNormal() {
		int Units = 0;
		// Bytes 0 and 1 are fixed and bytes 2 and 3 come from CarDisSourceId. Bytes 4 to 9 depend
		// on the current app, and cases that set nothing leave them at the array default of 0.
		int[] CarBuffer1 = new int[10];
		CarBuffer1[0] = 0xC0;
		CarBuffer1[1] = 0x08;		
		CarDisSourceId(CarBuffer1);
		switch (DataMain.sAppId) {
		case 1:
			int rfrequency = DataRadio.sFreq;
			int rChannel = DataRadio.sChannel & 0xFF;
			// A band value matching none of these leaves Units at 0.
			if (DataRadio.sBand == 0x10000) {
				Units = 1;
			} else if (DataRadio.sBand == 0x10001) {
				Units = 2;
			} else if (DataRadio.sBand == 0x10002) {
				Units = 3;
			} else if (DataRadio.sBand == 0) {
				Units = 0x11;
			} else if (DataRadio.sBand == 1) {
				Units = 0x12;
			}
			CarBuffer1[4] = Units;
			// The frequency goes low byte first, unlike the track count in the media cases, which
			// goes high byte first.
			CarBuffer1[5] = rfrequency & 0xFF;
			CarBuffer1[6] = (rfrequency >> 8) & 0xFF;
			// Folds the channel into 1 to 6; for example channel 7 becomes 7 % 6 + 1 = 2.
			CarBuffer1[7] = rChannel % 0x06 + 1;
			CarBuffer1[8] = 0x00;
			CarBuffer1[9] = 0x00;
			break;
		case 2:
		case 5:
		case 6:
		case 7:
			CarBuffer1[4] = 0x00;
			CarBuffer1[5] = 0x00;
			CarBuffer1[6] = 0x00;
			CarBuffer1[7] = 0x00;
			CarBuffer1[8] = 0x00;
			CarBuffer1[9] = 0x00;
			break;
		case 4:
			int track = DataDvd.sTotalTrack;
			int j1 = DataDvd.sPlayTime;
			CarBuffer1[4] = (track>>8)&0xFF;
			CarBuffer1[5] = track&0xFF;
			CarBuffer1[6] = 0x00;
			// Splits seconds into hours, minutes and seconds; for example 3725 seconds gives 1, 2
			// and 5.
			CarBuffer1[7] = (j1/3600);
			CarBuffer1[8] = ((j1%3600)/60);
			CarBuffer1[9] = (j1%60);
			break;
		case 8:
		case 9:
			int t = DataMain.sTrackCnt;
			int t2 = DataMain.sPlayTime;
			CarBuffer1[4] = (t>> 8)&0xFF;
			CarBuffer1[5] = t&0xFF;
			CarBuffer1[6] = 0x00;
			CarBuffer1[7] = (t2/3600);
			CarBuffer1[8] = ((t2%3600)/60);
			CarBuffer1[9] = (t2%60);
			break;
		// App 10 gets a source id from CarDisSourceId but falls here, so its bytes 4 to 9 stay 0.
		default:
			break;
		}
		
		int[] data = new int[11];
		data[0] = 0xE3;
		for (int j = 0; j < CarBuffer1.length; j++) {
			data[j + 1] = CarBuffer1[j];
		}
		ToolkitDev.writeMcu(data);
	}
	private void CarDisSourceId (int[] CarBuffer1) {
		if(CarBuffer1 == null || CarBuffer1.length < 3) {
			return;
		}
		switch (DataMain.sAppId) {
			case 1:   //radio
				CarBuffer1[2] = 0x01;
				CarBuffer1[3] = 0x01;
				break;
			case 2:
				CarBuffer1[2] = 0x0b;
				CarBuffer1[3] = 0x00;
				break;
			case 4:
				// A device type other than 1, 2 or 3 leaves bytes 2 and 3 at their current values,
				// which are 0 for a new buffer.
				if(DataDvd.sDeviceType == 1)
				{
					CarBuffer1[2] = 0x02;
					CarBuffer1[3] = 0x13;
				}
				else if(DataDvd.sDeviceType == 2)
				{
					CarBuffer1[2] = 0x08;
					CarBuffer1[3] = 0x13;
				}
				else if(DataDvd.sDeviceType == 3)
				{
				    CarBuffer1[2] = 0x08;
					CarBuffer1[3] = 0x13;
				}
				break;
			case 5:
				CarBuffer1[2] = 0x07;
				CarBuffer1[3] = 0x30;
				break;
			case 6:
				CarBuffer1[2] = 0x0c;
				CarBuffer1[3] = 0x22;
				break;
			case 7:
				CarBuffer1[2] = 0x06;
				CarBuffer1[3] = 0x12;
				break;
			case 8:
			case 10:
				CarBuffer1[2] = 0x08;
				CarBuffer1[3] = 0x13;
				break;
			default:       //other APP
				CarBuffer1[2] = 0x0c;
				CarBuffer1[3] = 0x30;
				break;
		}	
	}
    @Override
    public void in() {
		// These senders and listeners are registered only under server analysis, and out() removes
		// exactly the same ones.
		if (DataCanbus.isAnalysisByServer()) {
			HandlerCanbus.addSecondTick(CarOutTempApplicationHandle);
			HandlerCanbus.addSecondTick(mCarDisNormal);
			EventSound.NE_VOL_SRC.addNotify(mCarDisVolume, 1);
			EventSound.NE_MUTE_SRC.addNotify(mCarDisVolume, 1);
			EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
			HandlerCanbus.add500msTick(mCarBack);
			EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
		}
		// Only high canbus id 1 reports air-conditioning, while outside temperature is reported
		// for every id.
		switch (DataCanbus.sCanbusId_H) {
		case 1:
        	CANBUS_INFO.mExistDoor = 0;
			CANBUS_INFO.mExistAir = 1;
			CANBUS_INFO.mExistTempOut = 1;
			CANBUS_INFO.mExistCarVol=0;
			CANBUS_INFO.mExistCarField=0;
			CANBUS_INFO.mExistCarEq=0;
			CANBUS_INFO.mExistRotating=0;
			break;
		default:
        	CANBUS_INFO.mExistDoor = 0;
			CANBUS_INFO.mExistAir = 0;
			CANBUS_INFO.mExistTempOut = 1;
			CANBUS_INFO.mExistCarVol=0;
			CANBUS_INFO.mExistCarField=0;
			CANBUS_INFO.mExistCarEq=0;
			CANBUS_INFO.mExistRotating=0;
			break;
		}
		// Clock and language senders are registered whatever the analysis mode, matching their
		// unconditional removal in out().
		HandlerCanbus.addSecondTick(mSendTime);
		EventMain.NE_LANGUAGE.addNotify(mLanguage, 1);
    }

    @Override
    public void out() {
		if (DataCanbus.isAnalysisByServer()) {
			HandlerCanbus.removeSecondTick(CarOutTempApplicationHandle);
			HandlerCanbus.removeSecondTick(mCarDisNormal);
			EventSound.NE_VOL_SRC.removeNotify(mCarDisVolume);
			EventSound.NE_MUTE_SRC.removeNotify(mCarDisVolume);
			EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
			HandlerCanbus.remove500msTick(mCarBack);
			EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
			// Also stops the ACC countdown in case a burst is still running when the module is
			// left.
			HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
		}
		HandlerCanbus.removeSecondTick(mSendTime);
		EventMain.NE_LANGUAGE.removeNotify(mLanguage);
    }

	@Override
	public void cmd(int what, int[] ints, float[] fs, String[] strs)
			throws RemoteException {
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] fs, String[] strs)
			throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int what, int update)
			throws RemoteException {
		// Bounds-checks what before indexing DataCanbus.DATA, then pushes the current value to the
		// new callback; ids outside 0 to 97 are ignored.
		if (what >= 0 && what < U_CNT_MAX) {
			ModuleCallbackList.update(cb, what, new int[] {DataCanbus.DATA[what]});
		}
	}
	/**
	 * Sends one eleven-byte language frame. Codes 1 and 2 share a value, and any code not listed
	 * uses the default value.
	 */
	private void Language_cmd(int Language)
	{
		switch(Language)
		{
			case 1:
			case 2:
				ToolkitDev.writeMcu( 0xE3,0xC6,0x08,0x02,0x01,0x00,0x00,0x00,0x00,0x00,0x00); 
				break;
			case 3:
				ToolkitDev.writeMcu( 0xE3,0xC6,0x08,0x02,0x05,0x00,0x00,0x00,0x00,0x00,0x00);
				break;
			case 5:
				ToolkitDev.writeMcu( 0xE3,0xC6,0x08,0x02,0x06,0x00,0x00,0x00,0x00,0x00,0x00);
				break;
			case 6:
				ToolkitDev.writeMcu( 0xE3,0xC6,0x08,0x02,0x07,0x00,0x00,0x00,0x00,0x00,0x00); 
				break;
			case 7:
				ToolkitDev.writeMcu( 0xE3,0xC6,0x08,0x02,0x08,0x00,0x00,0x00,0x00,0x00,0x00);
				break;
			case 9:
				ToolkitDev.writeMcu( 0xE3,0xC6,0x08,0x02,0x03,0x00,0x00,0x00,0x00,0x00,0x00); 
				break;
			case 11:
				ToolkitDev.writeMcu( 0xE3,0xC6,0x08,0x02,0x04,0x00,0x00,0x00,0x00,0x00,0x00); 
				break;
			default:         
				ToolkitDev.writeMcu( 0xE3,0xC6,0x08,0x02,0x02,0x00,0x00,0x00,0x00,0x00,0x00);
				break;
		}	
	}
	
	private Runnable mLanguage = new Runnable() {
		@Override
		public void run() {
				Language_cmd(DataMain.sLanguage);
		}
	};
	
	/**
	 * Both start at -1 so the first mSendTime tick always sends.
	 */
	private long mLastMillis = -1;
	private int mLastFormat = -1;
	
	private Runnable mSendTime = new Runnable() {
		@Override
		public void run() {
			final Time now = new Time(Time.getCurrentTimezone());
			now.setToNow();
			// Dividing by 6000 gives a value that changes every six seconds, and a change, or a
			// switch between 12- and 24-hour display, triggers a new clock frame.
			final long millis = now.toMillis(false)/6000L; //send time again once this value changes
			
			final int is24Hours = DateFormat.is24HourFormat(App.getInstance())?0:1; //0 = 24h, 1 = 12H
			if (mLastMillis != millis || mLastFormat != is24Hours) {
				mLastMillis = millis;
				mLastFormat = is24Hours;

				byte hour = (byte) now.hour;
				byte minute = (byte) now.minute;
				byte second = (byte) now.second;

				// In 12-hour mode hours 13 to 23 become 1 to 11, while 0 to 12 are sent unchanged.
				if(is24Hours!=0){
					if(hour>12){
						hour-=12;
				 	}
				}
				// Bit 7 carries the format flag over the hour; for example 15:30 in 12-hour mode
				// gives 0x80 | 3 = 0x83.
				final byte Hours24 = (byte)((is24Hours<<7)|(hour&0xff));
				// The AM/PM flag goes into bit 7 of the last byte together with 0x40, so PM gives
				// 0xC0 and AM gives 0x40.
				final byte Morning12H = (byte) (Calendar.getInstance(TimeZone.getDefault()).get(Calendar.AM_PM)==0?0:1);
				ToolkitDev.writeMcu( 0xE3,0xC6,0x08,0x01,(byte)(now.year-2000),(byte)(now.month+1),(byte)now.monthDay,
						Hours24,(byte)(minute&0xff),(byte)(second&0xff),(byte) (0x40|(Morning12H<<7)) );

			}	
		}
	};
}
