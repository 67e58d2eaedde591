/*
 * Turns frames from the vehicle CAN link into numbered updates and key events, and sends head-unit
 * state (volume, source, media text, phone state, screen color) back out as int arrays written to
 * the MCU. onHandle dispatches each frame on its type byte. The radio preset and list arrays cache
 * the last values, so listeners only get entries that changed, and register replays those caches,
 * or DataCanbus.DATA, to a new callback. in() subscribes the Runnables below to main, BT and sound
 * events, out() removes those subscriptions, and cmd() turns UI requests into outgoing commands.
 * Key handling shares TemCanKey and Longtime between frame parsing and the long-press tick
 * Runnable.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.bt.EventBt;
import module.canbus.analysis.HandlerAnalysis;
import module.customer.DataCustomer;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.DataRadio;
import module.sound.DataSound;
import module.sound.EventSound;

import util.HandlerRemove;
import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.ToolkitMisc;

public class CAR_0037_WC2_Accord9 extends CanbusBase {

	
	public static final int U_CAR_CAMERA_MODE = 4;
	public static final int U_CAR_RIGHTCAMERA_STATE = 2;

	public static final int U_CAR_SCREEN_BRIGHTNESS_MODE = 1;
	public static final int U_CAR_SCREEN_COLOR = 3;
	public static final int U_CURRENT_SPEED = 0;
	
	/**
	 * register accepts only codes 0..140, so the updates published under 1013 and 1021 are never
	 * replayed to a new callback.
	 */
	public static final int U_CNT_MAX = 141;
	public static final int U_RADIO_BEGIN = 128;
	public static final int U_RADIO_BAND = 128;
	public static final int U_RADIO_CHANNEL_AMFREQ_PRESET = 129;
	public static final int U_RADIO_CHANNEL_FMFREQ_PRESET = 130;
	public static final int U_RADIO_FM_LIST_FREQ = 131;
	public static final int U_RADIO_FM_LIST_INFO = 132;
	public static final int U_RADIO_AM_LIST_FREQ = 133;
	public static final int U_RADIO_AM_LIST_INFO = 134;
	public static final int U_RADIO_FREQ = 135;
	public static final int U_RADIO_CHANNEL = 136;
	public static final int U_RADIO_SEARCH_STATE = 137;
	public static final int U_RADIO_CHANNEL_AM_CNT = 138;
	public static final int U_RADIO_CHANNEL_FM_CNT = 139;
	public static final int U_RADIO_LIGHT_ID = 140;
	/**
	 * Preference key under which mSph stores the screen color, read with default 0; it is
	 * unrelated to the update code U_CAR_SCREEN_COLOR.
	 */
	private final int SCREEN_COLOR = 1;
	/**
	 * Static, so it holds the last color passed to setScreenColor across instances.
	 */
	private static int mScreenLelver;
	
	/**
	 * Sizes match the entry counts read in onHandle and replayed in register (6, 12, 30); all
	 * start at 0, so a callback registered before any frame gets zeros.
	 */
	public final int[] CHANNEL_FREQ_AM_PRESET  = new int[6];
	public final int[] CHANNEL_FREQ_FM_PRESET = new int[12];
	public final int[] CHANNEL_FREQ_LIST_AM = new int[30];
	public final int[] CHANNEL_FREQ_LIST_FM = new int[30];
	public final int[] CHANNEL_AM_LIST_INFO = new int[30];
	public final int[] CHANNEL_FM_LIST_INFO = new int[30];
	/**
	 * Ticked between in() and out(); setScreenColor writes through putDelay.
	 */
	private SharedPreferencesHelper mSph = new SharedPreferencesHelper(this.getClass().getSimpleName(), 32);
	/**
	 * Remaining 10-second repeats of refresh; mMcuPower resets it to 10.
	 */
	int count =10 ;
	/**
	 * Last key code from a 0x11 frame, taken as unsigned.
	 */
	int CanKey = 0XFF;
	// CAN key code -> key event id (-1: no key event)
	int[][] KeyCanKeyTable =new int[][]{
			{1,7},
			{2,8},
			{3,-1},
			{4,5},
			{5,18},
			{6,6},

			{7,-1},
			{8,3},
			{9,4},
			{10,2},
			{11,13},
			{12,-1},
	};
	@Override
	public void onHandle(byte[] data, int start, int len) {
		// The byte after start is the frame type; payload fields start at start + 2.
		switch (data[start + 1]) {
		case (byte) 0xF0:
			// The version text is every byte after the type byte, decoded with the platform
			// default charset.
			String canbusVer = new String(data, start + 2, len - 2);
			HandlerCanbus.canbusVer(canbusVer);
			break;
		case (byte) 0x11:
			HandlerCanbus.update(U_CURRENT_SPEED, new int[] { data[start + 3] & 255 });
			// Key code 12 toggles the canbus app: if it is already on top it is sent to the back,
			// otherwise it is opened. This runs whether or not server analysis is on.
			if (data[start + 4] == 12) {
				if (JumpPage.topApp().equals("com.valdetra.canbus")) {
					JumpPage.bringFrontToBack();
				}
				else {
					JumpPage.canbus();
				}
			}
			if(DataCanbus.isAnalysisByServer()){
				if (DataCanbus.sCanbusId_H == 2) {
					// Bit 2 of the first payload byte is the reverse flag: 0x04 gives 1 and
					// carBackcar(1), 0x03 gives 0.
					HandlerCanbus.update(1021, new int[] { (data[start + 2] >> 2) & 1 });
					
					if (((data[start + 2] >> 2) & 1) == 1) {
						HandlerMain.carBackcar(1);
					}
					else {
						HandlerMain.carBackcar(0);
					}
				}
				//WC2-Accord9
				byte keyID = data[start + 4];
				// A state of 0 means the key was released; any other value is a press.
				byte keySta = data[start + 5]; 
				CanKey = (keyID & 0xff);
				// If no row matches, i ends at the table length and the press branch is skipped.
				// Example: code 8 matches row 7, so TemCanKey becomes 7 and the press sends event
				// 3.
				int  i = 0;
				for(i = 0;i< KeyCanKeyTable.length;i++){
					if(CanKey == KeyCanKeyTable[i][0]){
						if(CanKey != 0){
							TemCanKey = i;
						}
						break;
					}
				}
				if((keySta & 0XFF)!=0){
					if(i<KeyCanKeyTable.length){
						switch (CanKey) {
							// Code 6 acts only on state 1 and sends a full press/release pair at
							// once: event 26 while sPhoneState is 3, 4 or 5, otherwise event 6.
							// Clearing TemCanKey stops the later release frame from sending
							// anything more.
							case 0X06:
								if ((keySta & 0XFF) == 1)
								{
									switch ( DataBt.sPhoneState )
									{
									case 3:
									case 4:
									case 5:
										HandlerAnalysis.keyEvent(26, 0);
										HandlerAnalysis.keyEvent(26, 1);
										break;
									default : 
										HandlerAnalysis.keyEvent(6, 0);
										HandlerAnalysis.keyEvent(6, 1);
										break;
									}
								}
								TemCanKey = 0XFF;
								break;
								default :
									// Only the first press frame of a hold emits a press. Longtime
									// becomes 1 and the tick raises it to 6, then stops and resets
									// it, so a key still reported pressed after that gets another
									// press event.
									if(Longtime==0){
										Longtime++;
										HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
										HandlerAnalysis.add100msTick(CONTROL_BUTTOM_LONG);
									
								}
								break;
						}
					}
				}else{
					// key released: send the release of the last pressed key
					if((TemCanKey < KeyCanKeyTable.length) && (TemCanKey != 0XFF)){
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
						HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
						Longtime = 0;
					}
					TemCanKey = 0XFF;
				}
			}		
			break;
		case (byte) 0x84:
			// The frequency is the little-endian pair at start+3 (low) and start+4 (high); band 0
			// scales it by 10, e.g. 0x2E, 0x22 gives 8750, sent as 87500.
			int band = data[start + 2] & 255;
			int freq = (data[start + 4] & 255) << 8 | data[start + 3] & 255;
			freq *= band == 0 ? 10 : 1;
			HandlerCanbus.update(U_RADIO_BAND, new int[] { band });
			HandlerCanbus.update(U_RADIO_FREQ, new int[] { freq });
			HandlerCanbus.update(U_RADIO_LIGHT_ID, new int[] { data[start + 5] & 255 });
			HandlerCanbus.update(U_RADIO_SEARCH_STATE, new int[] { data[start + 6] & 255 });
			break;
		case (byte) 0x85:
			// The sub-type byte picks AM presets (6 pairs) or FM presets (12 pairs); pair i sits
			// at start+3+2i and start+4+2i.
			switch (data[start + 2]) {
			case (byte) 0x01:
				for (int i = 0; i < CHANNEL_FREQ_AM_PRESET.length; i++) {
					int freq1 = ToolkitMisc.makeInt(data[start + 3 + i * 2 + 1], data[start + 3 + i * 2]);
					if (CHANNEL_FREQ_AM_PRESET[i] != freq1) {
						CHANNEL_FREQ_AM_PRESET[i] = freq1;
						ModuleCallbackList.update(DataCanbus.MCLS, U_RADIO_CHANNEL_AMFREQ_PRESET, new int[] { i, freq1 }, null, null);
					}
				}
				break;
			case (byte) 0x02:
				for (int i = 0; i < CHANNEL_FREQ_FM_PRESET.length; i++) {
					int freq1 = ToolkitMisc.makeInt(data[start + 3 + i * 2 + 1], data[start + 3 + i * 2]);
					if (CHANNEL_FREQ_FM_PRESET[i] != freq1) {
						CHANNEL_FREQ_FM_PRESET[i] = freq1;
						ModuleCallbackList.update(DataCanbus.MCLS, U_RADIO_CHANNEL_FMFREQ_PRESET, new int[] { i, freq1 * 10 }, null, null);
					}
				}
				break;
			}
			break;
		case (byte) 0x88:
			HandlerCanbus.update(U_RADIO_CHANNEL_FM_CNT, new int[] { data[start + 2] & 255 });
			// The FM count update carries the count byte. Only the first 12 FM info entries are read from
			// this frame.
			for (int i = 0; i < 12; i++) {
				int info = data[start + 3 + i] & 255;
				if (CHANNEL_FM_LIST_INFO[i] != info) {
					CHANNEL_FM_LIST_INFO[i] = info;
					ModuleCallbackList.update(DataCanbus.MCLS, U_RADIO_FM_LIST_INFO, new int[] { i, info }, null, null);
				}
			}
			break;
		case (byte) 0x87:
			// 30 FM list frequency pairs start at start+2; like the FM presets, each is cached
			// unscaled and published multiplied by 10.
			for (int i = 0; i < CHANNEL_FREQ_LIST_FM.length; i++) {
				int freq1 = ToolkitMisc.makeInt(data[start + 2 + i * 2 + 1], data[start + 2 + i * 2]);
				if (CHANNEL_FREQ_LIST_FM[i] != freq1) {
					CHANNEL_FREQ_LIST_FM[i] = freq1;
					ModuleCallbackList.update(DataCanbus.MCLS, U_RADIO_FM_LIST_FREQ, new int[] { i, freq1 * 10 }, null, null);
				}
			}
			break;
		case (byte) 0x8A:
			// The AM count is published first, then 30 info bytes from start+3, each sent only
			// when it changed.
			HandlerCanbus.update(U_RADIO_CHANNEL_AM_CNT, new int[] { data[start + 2] & 255 });
			for (int i = 0; i < CHANNEL_AM_LIST_INFO.length; i++) {
				int info = data[start + 3 + i] & 255;
				if (CHANNEL_AM_LIST_INFO[i] != info) {
					CHANNEL_AM_LIST_INFO[i] = info;
					ModuleCallbackList.update(DataCanbus.MCLS, U_RADIO_AM_LIST_INFO, new int[] { i, info }, null, null);
				}
			}
			break;
		case (byte) 0x89:
			// 30 AM list frequency pairs start at start+2 and are published unscaled.
			for (int i = 0; i < CHANNEL_FREQ_LIST_AM.length; i++) {
				int freq1 = ToolkitMisc.makeInt(data[start + 2 + i * 2 + 1], data[start + 2 + i * 2]);
				if (CHANNEL_FREQ_LIST_AM[i] != freq1) {
					CHANNEL_FREQ_LIST_AM[i] = freq1;
					ModuleCallbackList.update(DataCanbus.MCLS, U_RADIO_AM_LIST_FREQ, new int[] { i, freq1 }, null, null);
				}
			}
			break;
		case (byte) 0xe8: {
			// Brightness mode and camera mode are published one lower than the wire value (1
			// becomes 0, 0 becomes -1); camera mode is also mirrored to code 1013.
			HandlerCanbus.update(U_CAR_SCREEN_BRIGHTNESS_MODE, new int[] { (data[start + 2]&0XFF)-1 });
			HandlerCanbus.update(U_CAR_CAMERA_MODE, new int[] { (data[start + 3]&0XFF)-1 });		
			HandlerCanbus.update(1013, new int[] { (data[start + 3] & 255)-1 });		
			HandlerCanbus.update(U_CAR_RIGHTCAMERA_STATE, new int[] { data[start + 4] & 255 });
			break;
		}
		default:
			break;
		}
	}
	/**
	 * Sends a 0xE3-prefixed volume frame: 0x0A, 0xE6, a flags byte, then the volume at body index
	 * 6. If muted or at volume 0, the flags byte is sVolDst with 0x20 set and the volume is 0.
	 * Otherwise the flags byte is cleared. Example: volume 15 unmuted gives data[3]=0 and
	 * data[7]=15.
	 */
	private void CarDisVolume() {
		int[] CarBuffer = new int[12];
		CarBuffer[0] = 0X0A;	
		CarBuffer[1] = 0XE6;
		CarBuffer[2] = DataSound.sVolDst;
		if((DataSound.sMuteSrc==1)||(DataSound.sVolDst==0)){
			CarBuffer[2] |= 0X20;
			CarBuffer[6] = 0;
		}else{
			CarBuffer[2] &= 0X00;
			CarBuffer[6] = DataSound.sVolDst;
		}
		int[] data = new int[CarBuffer.length+1];
		data[0] = 0XE3;
		for (int i = 0; i < CarBuffer.length; i++) {
			data[i + 1] = CarBuffer[i];
		}
		ToolkitDev.writeMcu(data);
	}
	/**
	 * Maps sAppId to a source id, using the radio band for apps 1 and 11 and the DVD device type
	 * for app 4. Unlisted app ids, and app 1 with any other band, give 0. Host reverse
	 * (sHostBackcar 1) overrides everything with 16.
	 */
	private int CarDisSourceIdGet(){
		int SourceId = 0;
		switch (DataMain.sAppId) {
		case 0:
			SourceId = 0;
			break;
		case 1:
			if (DataRadio.sBand==65536)
			{
				SourceId = 1;				
			}
			else if (DataRadio.sBand==65537)
			{
				SourceId = 1;
			}
			else if (DataRadio.sBand==65538)
			{
				SourceId = 1;
			}
			else if (DataRadio.sBand == 0)
			{
				SourceId = 4;
			}
			else if (DataRadio.sBand == 1)
			{
				SourceId = 4;
			}
			break;
		case 2:
			SourceId = 133;
			break;
		case 3:
			SourceId = 133;
			break;
		case 4:
			if (DataDvd.sDeviceType==1)
			{
				SourceId = 6;
			}
			else
			{
				SourceId = 13;
			}
			break;
		case 5:
			SourceId = 12;
			break;
		case 6:
			SourceId = 8;
			break;
		case 7:
			SourceId = 11;
			break;
		case 8:
		case 10:
			SourceId = 13;
			break;
		case 11:
			if (DataRadio.sBand==1)
			{
				SourceId = 1;
			}
			else
			{
				SourceId = 4;
			}
			break;
		case 12:
			SourceId = 133;
			break;
		case 13:
			SourceId = 21;
			break;
		}
		if (1 == DataMain.sHostBackcar) {
			SourceId = 16;
		}
		return SourceId;
	}
	/**
	 * Builds 0x0D, 0xE1, source id, then 12 spaces, and fills in ASCII digits for app 4 (DVD) and
	 * apps 8/10. Example: track 7 at 125 s gives '0','0','7', a space, then '0','2','0','5'; hours
	 * are dropped by %3600.
	 */
	private void CarDisNormal() {	
		int[] CarBuffer1 = new int[15];
		CarBuffer1[0] = 0X0D;	
		CarBuffer1[1] = 0XE1;
		CarBuffer1[2] = CarDisSourceIdGet();
		for(int i =3;i< CarBuffer1.length;i++){
			CarBuffer1[i] = 0X20;
		}
		// track number and play time as ASCII digits
		switch (DataMain.sAppId) {
		case 4:
			CarBuffer1[3] =  DataDvd.sPlayTrack/100%10+0x30;
			CarBuffer1[4] =  DataDvd.sPlayTrack%100/10+0x30;
			CarBuffer1[5] =  DataDvd.sPlayTrack%10+0x30;
			
			CarBuffer1[7] =  DataDvd.sPlayTime%3600/60/10%10+0x30;
			CarBuffer1[8] =  DataDvd.sPlayTime%3600/60%10+0x30;
			CarBuffer1[9] =  DataDvd.sPlayTime%60/10%10+0x30;
			CarBuffer1[10] =  DataDvd.sPlayTime%10+0x30;
			break;
		case 8:
		case 10:
			CarBuffer1[3] =  DataMain.sTrack/100%10+0x30;
			CarBuffer1[4] =  DataMain.sTrack%100/10+0x30;
			CarBuffer1[5] =  DataMain.sTrack%10+0x30;
			
			CarBuffer1[7] =  DataMain.sPlayTime%3600/60/10%10+0x30;
			CarBuffer1[8] =  DataMain.sPlayTime%3600/60%10+0x30;
			CarBuffer1[9] =  DataMain.sPlayTime%60/10%10+0x30;
			CarBuffer1[10] =  DataMain.sPlayTime%10+0x30;
			break;
		default:
			break;
		}
		
		int[] data = new int[CarBuffer1.length+1];
		data[0] = 0XE3;
		for (int i = 0; i < CarBuffer1.length; i++) {
			data[i + 1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu(data);
		
	}
	@Override
	public void in() {
		// The stored screen color is resent on entry. setScreenColor reads mSph again, so the tick
		// is started first.
		mSph.addTick();
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistParonama = 0;
		CANBUS_INFO.mExistRotating = 0;
		CANBUS_INFO.mExistCarRadio = 1;
		// One customer build turns the car radio off.
		if(DataCustomer.sCustomerName.equals("DCE")){
			CANBUS_INFO.mExistCarRadio = 0;
		}
		setScreenColor(mSph.get(SCREEN_COLOR, 0));

		EventMain.NE_ID3_TITLE.addNotify(mId3Song, 1);
		EventMain.NE_ID3_ARTIST.addNotify(mId3Artist, 1);
		EventMain.NE_ID3_ALBUM.addNotify(mId3Album, 1);
		EventMain.NE_FOLDER_NAME.addNotify(mFolderName, 1);
		EventMain.NE_MCU_ON.addNotify(mMcuPower, 1);		
		EventBt.NE_PHONE_NUMBER.addNotify(mBtPhoneStateAndNumber, 1);
		EventBt.NE_PHONE_STATE.addNotify(mBtPhoneStateAndNumber, 1);
		EventBt.NE_PHONE_TALK_TIME.addNotify(mBtPhoneTalkTime, 1);
		EventBt.NE_PHONE_STATE.addNotify(mE6Runnable, 1);
		EventMain.NE_REPEAT_MODE.addNotify(mE6Runnable, 1);
		EventMain.NE_RANDOM_MODE.addNotify(mE6Runnable, 1);
		EventMain.NE_MCU_ON.addNotify(mE6Runnable, 1);
		EventMain.NE_APP_ID.addNotify(mE6Runnable, 1);
		EventSound.NE_VOL_SRC.addNotify(mE6Runnable, 1);    
		EventMain.NE_APP_ID.addNotify(mE6Runnable, 1);
		// Reverse mirroring and the ID3 refresh on power or engine start apply only when
		// sCanbusId_H is 2.
		if (DataCanbus.sCanbusId_H == 2) {
			EventMain.NE_CAR_BACKCAR.addNotify(mOricarback, 1);	
			
			EventMain.NE_MCU_ON.addNotify(refresh, 1);	
			EventMain.NE_ENGINE_START.addNotify(refresh, 1);
		}   
		if(DataCanbus.isAnalysisByServer()){			
			if (DataCanbus.sCanbusId_H == 2)
			HandlerMain.hostbackcarEnableCmd(0);
			EventSound.NE_VOL_SRC.addNotify(mCarDisVolume, 1); 
			EventSound.NE_MUTE_SRC.addNotify(mCarDisVolume, 1); 
		}
	}

	@Override
	public void out() {
		// Removes every subscription made in in(), including the conditional ones, whichever
		// branches in() took.
		mSph.removeTick();
		EventMain.NE_ID3_TITLE.removeNotify(mId3Song);
		EventMain.NE_ID3_ARTIST.removeNotify(mId3Artist);
		EventMain.NE_ID3_ALBUM.removeNotify(mId3Album);
		EventMain.NE_FOLDER_NAME.removeNotify(mFolderName);
		EventMain.NE_MCU_ON.removeNotify(mMcuPower);
		EventBt.NE_PHONE_NUMBER.removeNotify(mBtPhoneStateAndNumber);
		EventBt.NE_PHONE_STATE.removeNotify(mBtPhoneStateAndNumber);
		EventBt.NE_PHONE_TALK_TIME.removeNotify(mBtPhoneTalkTime);
		EventBt.NE_PHONE_STATE.removeNotify(mE6Runnable);
		EventMain.NE_REPEAT_MODE.removeNotify(mE6Runnable);
		EventMain.NE_RANDOM_MODE.removeNotify(mE6Runnable);
		EventMain.NE_MCU_ON.removeNotify(mE6Runnable);
		EventMain.NE_APP_ID.removeNotify(mE6Runnable);
		EventSound.NE_VOL_SRC.removeNotify(mE6Runnable);
		EventMain.NE_APP_ID.removeNotify(mE6Runnable);
		
		EventMain.NE_CAR_BACKCAR.removeNotify(mOricarback);	
		EventMain.NE_MCU_ON.removeNotify(refresh);
		EventMain.NE_ENGINE_START.removeNotify(refresh);
		HandlerMain.hostbackcarEnableCmd(1);
		HandlerCanbus.removeSecondTick(mCarDisNormal); 
		EventSound.NE_VOL_SRC.removeNotify(mCarDisVolume); 
		EventSound.NE_MUTE_SRC.removeNotify(mCarDisVolume); 
	}	

	/**
	 * Writes the color to the MCU and publishes it, but saves it only when it differs from the
	 * stored value, so the call from in() does not rewrite storage.
	 */
	private void setScreenColor(int screenMode) {
		mScreenLelver = screenMode;
		//WC2-Accord9
		ToolkitDev.writeMcu(0xE3, 0x02, (byte) 0xF2, 0x05, (byte)mScreenLelver);
		HandlerCanbus.update(U_CAR_SCREEN_COLOR, new int[] { mScreenLelver });
		if (mSph.get(SCREEN_COLOR, 0) != mScreenLelver) {
			mSph.putDelay(SCREEN_COLOR, mScreenLelver);
		}
	}
	public  static final int PLAY_MODE_LOOP = 0;
	public  static final int PLAY_MODE_SHUFFFFLE = 1;
	public  static final int PLAY_MODE_ORDER = 2;
	public  static final int PLAY_MODE_SINGLE = 3;
	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		switch (what) {
		// The UI value is 0-based: it is raised by 1, clamped to 1..3, sent as command 4, and
		// published back 0-based. Example: 5 becomes 6, then 3; 3 is sent and 2 published. The
		// caller's array is modified in place.
		case 0:
			if (ints != null && ints.length > 0) {
				ints[0] = ints[0] + 1;
				if (ints[0] < 1) {
					ints[0] = 1;
				} else if (ints[0] > 3) {
					ints[0] = 3;
				}
				writeCarRadioCmd(4, (byte)ints[0]);
				HandlerCanbus.update(0, new int[] { ints[0] - 1 });
			}
			break;
		case 1:
			if (ints != null && ints.length > 0) {
				// Screen color is clamped to 1..4 with no offset, so 0 becomes 1.
				if (ints[0] < 1) {
					ints[0] = 1;
				} else if (ints[0] > 4) {
					ints[0] = 4;
				}
				setScreenColor(ints[0]);
			}
			break;
		case 2:
		case 1005:
			// Same 0-based to 1..3 conversion as case 0; the result is sent as the group byte with
			// 0xFF as the value.
			if (ints != null && ints.length > 0) {
				ints[0] = ints[0] + 1;
				if (ints[0] < 1) {
					ints[0] = 1;
				} else if (ints[0] > 3) {
					ints[0] = 3;
				}
				writeCarRadioCmd((byte)ints[0], 0XFF);
			}
			break;
		case 3:
			// Cases 3 to 8 need ints to hold at least one value, since none of them checks it; the
			// value is sent under the 0xF1 group.
			writeCarRadioUISendCmd(0x01, ints[0]);
			break;
		case 4:
			writeCarRadioUISendCmd(0x02, (byte)ints[0]);
			break;
		case 5:
			writeCarRadioUISendCmd(0x04, (byte)ints[0]);
			break;
		case 6:
			writeCarRadioUISendCmd(0x05, (byte)ints[0]);
			break;
		case 7:
			writeCarRadioUISendCmd(0x07, (byte)ints[0]);
			break;
		case 8:
			writeCarRadioUISendCmd(0x08, (byte)ints[0]);
			break;
		}
	}
	/**
	 * Both writers send 0xE3, 0x02 and then a selector: 0xF2 for settings, 0xF1 for UI actions.
	 * The value is narrowed to its low 8 bits.
	 */
	private void writeCarRadioCmd(int GID, int CID) {
		ToolkitDev.writeMcu(0xE3, 0x02, (byte) 0xF2, (byte)GID, (byte)CID);	
	}
	private void writeCarRadioUISendCmd(int GID, final int CID) {
		ToolkitDev.writeMcu((byte) 0xE3, 0x02, (byte) 0xF1, (byte)GID, (byte)CID);	
	}
	/**
	 * Formats seconds as MMSS ASCII at msg[8..11], with spaces at msg[4..7] and after the digits.
	 * Example: 754 s gives "1234". Negative times give zero digits.
	 */
	private void writeCarSrc(int state, int time) {
		StringBuffer buff = new StringBuffer();
		int min = time / 60;
		int scs = time % 60;
		buff.append("" + (min < 0 ? 0 : min / 10));
		buff.append("" + (min < 0 ? 0 : min % 10));
		buff.append("" + (scs < 0 ? 0 : scs / 10));
		buff.append("" + (scs < 0 ? 0 : scs % 10));
		char[] num = buff.toString().toCharArray();
		int[] msg = new int[17];
		msg[0] = (byte) 0XE3;
		msg[1] = 0X0D;
		msg[2] = (byte) 0XE1;
		msg[3] = (byte) state;
		int start = 0x08;
		msg[4] = 0X20;
		msg[5] = 0X20;
		msg[6] = 0X20;
		msg[7] = 0X20;
		int end = 0x00;
		for (int i = 0; i < num.length; i++) {
			msg[start + i] = (byte) num[i];
			end++;
		}
		for (int j = end; j + start < msg.length; j++) {
			msg[start + j] = 0X20;
		}
		ToolkitDev.writeMcu(msg);
	}

	/**
	 * Sends up to 15 characters, each as two bytes high first, from msg[3]; unused slots up to
	 * msg[34] stay 0. Example: "AB" gives 0x00, 0x41, 0x00, 0x42.
	 */
	private void id3Cmd(byte flag, String str) {
		if (str == null) {
			str = "";
		}
		int ii = 0x0f;
		if (str.length() <= 0x0F) {
			ii = str.length();
		}
		int[] msg = new int[35];
		msg[0] = 0XE3;
		msg[1] = 0X20;
		msg[2] = flag;
		// each character is sent as two bytes, high byte first
		for (int ij = 0; ij < ii; ij++) {
			int u = str.codePointAt(ij);
			msg[ij * 2 + 3] = (u >> 8) & 0xFF;
			msg[ij * 2 + 3 + 1] = u & 0xFF;
		}
		ToolkitDev.writeMcu(msg);
	}

	/**
	 * A null number sends nothing. Otherwise up to 31 characters are sent as the low byte of each
	 * char from msg[4]; every later position is 0.
	 */
	private void writeBtState( int state, String num) {
		if (num != null) {
			int ii = 31;
			if (num.length() <= 31) {
				ii = num.length();
			}

			byte[] shorts = new byte[32];

			char[] chars = num.toCharArray();
			for (int i = 0; i < ii; i++) {
				shorts[i] = (byte) chars[i];
			}
			for (int i = ii; i < shorts.length; i++) {
				shorts[i] = 0X20;
			}
			int[] msg = new int[36];
			msg[0] = (byte) 0XE3;
			msg[1] = 0X20;
			msg[2] = (byte) 0XE7;
			msg[3] = (byte) state;
			int start = 4;
			for (int i = 0; i < ii; i++) {
				msg[start + i] = shorts[i];
			}
			start += ii;
			for (int i = start; i < msg.length; i++) {
				msg[i] = 0X00;
			}
			ToolkitDev.writeMcu(msg);
		}
	}

	String byteToString(byte b) {
		String bts[] = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A",
				"B", "C", "D", "E", "F" };
		// Masking before shifting keeps the sign bit out, so (byte)0xA5 gives "A5".
		int highBits = b & 0xF0;
		int high = 0xFF & highBits;
		high = high >> 4;
		high = 0xFF & high;
		int low = b & 0xF;
		low = 0xFF & low;
		return bts[high] + bts[low];
	}

	/**
	 * Each byte is followed by two spaces, the last one included.
	 */
	String bytesToString(byte[] bs) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < bs.length; i++) {
			buffer.append(byteToString(bs[i]));
			buffer.append("  ");
		}
		return buffer.toString();
	}

	/**
	 * Runs on each tick while a key is held; once Longtime passes 5 it stops itself and resets the
	 * counter, which re-arms the press branch in onHandle.
	 */
	private Runnable CONTROL_BUTTOM_LONG = new Runnable() {
		
		@Override
		public void run() {
			Longtime++;
			if (Longtime > 5) {
				HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
				Longtime = 0;
			}
		}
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
	private Runnable mId3Song = new Runnable() {
		@Override
		public void run() {
			id3Cmd((byte)0XE2, DataMain.sId3Title);
		}
	};
	private Runnable mId3Album = new Runnable() {
		@Override
		public void run() {
			id3Cmd((byte)0XE3, DataMain.sId3Album);
		}
	};
	private Runnable mId3Artist = new Runnable() {
		@Override
		public void run() {
			id3Cmd((byte)0XE4, DataMain.sId3Artist);
		}
	};
	private Runnable mFolderName = new Runnable() {
		@Override
		public void run() {
			id3Cmd((byte)0XE5, DataMain.sFolderName);
		}
	};

	/**
	 * Acts only when DATA[0] is nonzero: it clears code 0, restores 10 repeats and restarts
	 * refresh one second later, removing any pending post first so only one is queued.
	 */
	private Runnable mMcuPower = new Runnable() {
		@Override
		public void run() {
			if (DataCanbus.DATA[0] != 0) {
				HandlerCanbus.update(0, new int[] { 0 });
				count = 10;
				HandlerRemove.getInstance().removeCallbacks(refresh);
				HandlerRemove.getInstance().postDelayed(refresh, 1000);
			}
		}
	};

	
	/**
	 * Resends the four text fields while app 8, 9 or 10 is active, then reposts itself every 10 s
	 * while count-- > 0. Starting from 10, that gives 11 runs in total; once count is negative,
	 * direct calls from events no longer repost.
	 */
	Runnable refresh = new Runnable() {
		public void run() {
			if ((DataMain.sAppId==8)||(DataMain.sAppId==9)||(DataMain.sAppId==10))
			{
				if(DataMain.sId3Title!=null){
					id3Cmd((byte)0XE2, DataMain.sId3Title);
				}
				if(DataMain.sId3Artist!=null){
					id3Cmd((byte)0XE4, DataMain.sId3Artist);
				}
				if(DataMain.sId3Album!=null){
					id3Cmd((byte)0XE3, DataMain.sId3Album);
				}
				if(DataMain.sFolderName!=null){
					id3Cmd((byte)0XE5, DataMain.sFolderName);
				}
			}
			HandlerRemove.getInstance().removeCallbacks(this);
			if (count-- > 0) {
				HandlerRemove.getInstance().postDelayed(this, 10000);
			}
		}
	};
	/**
	 * Starts at -1 so the first talk-time event is always sent.
	 */
	int mTalkTime = -1;
	private Runnable mBtPhoneTalkTime = new Runnable() {
		@Override
		public void run() {
			// sTalkTime is divided by 1000, and a frame goes out only when that whole value
			// changes.
			int talk = DataBt.sTalkTime / 1000;
			if (mTalkTime != talk) {
				mTalkTime = talk;
				writeCarSrc(0x0A, mTalkTime);
			}
		}
	};
	/**
	 * Flag byte id8 holds: bit 7 for media apps 8-10, bit 6 for an active phone, bit 5 for mute
	 * (volume 0 forces it), bit 4 for single repeat, bit 3 for shuffle, and bit 2 for loop, with
	 * random overriding repeat. Example: app 8, repeat 0, random 0 gives 0x84.
	 */
	private Runnable mE6Runnable = new Runnable() {
		@Override
		public void run() {
			int id6 = 0X0A;
			//WC2-Accord9
			int id7 = (byte) 0XE6;
			int mediaOn = (DataMain.sAppId == 8 || DataMain.sAppId == 9 || DataMain.sAppId == 10) ? 1 : 0;
			int phoneOn = DataBt.sPhoneState != 0 ? 1 : 0;
			int mute = DataSound.sVolDst == 0 ? 1 : DataSound.sMuteSrc;
			int single = (DataMain.sRepeatMode == 3 && DataMain.sRandomMode != 1) ? 1 : 0;
			int shuffle = DataMain.sRandomMode == 1 ? 1 : 0;
			int loop = (DataMain.sRepeatMode == 0 && DataMain.sRandomMode != 1) ? 1 : 0;
			int id8 = (byte) (mediaOn << 7 | phoneOn << 6 | mute << 5 | single << 4 | shuffle << 3 | loop << 2 | 0);
			int id9 = 0;
			int id10 = 0;
			int id11 = 0;
			int level = 0;
			//命令ID（CMD ID）E6
			int volume = DataSound.sMuteSrc == 1 ? 0 : (byte) DataSound.sVolDst;
			ToolkitDev.writeMcu(0xE3, id6,
					id7, id8, id9, id10, id11, volume, level, 0X00,0X00,0x00,0x00);
		}
	};

	/**
	 * Mirrors the head unit's reverse state into code 1021, the same code onHandle writes from the
	 * frame bit.
	 */
	private Runnable mOricarback = new Runnable() {
		@Override
		public void run() {
			HandlerCanbus.update(1021, new int[] { DataMain.sCarBackcar });
		}
	};
	/**
	 * Maps BT states 3, 4 and 5 to 2, 1 and 3. Idle states become 4 right after a call ends,
	 * otherwise 0. A frame is sent only on a change and only for a nonzero state. After the
	 * talking flag flips, the stored state is reset to 0, so the next event resends. Example:
	 * state 5 sends 3; then state 0 sends 4.
	 */
	private Runnable mBtPhoneStateAndNumber = new Runnable() {
		@Override
		public void run() {
			boolean update = false;
			int sta = DataBt.sPhoneState;
			boolean talking = sta == 5 || sta == 3 || sta == 4;
			switch (sta) {
			case 0:
			case 1:
			case 2:
			case 6:
				if (talking != mBtLastTalking) {
					sta = 4;
				} else {
					sta = 0;
				}
				break;
			case 3:
				sta = 2;
				break;
			case 4:
				sta = 1;
				break;
			case 5:
				sta = 3;
				break;
			default:
				sta = 0;
				break;
			}
			if (mBtPhoneState != sta) {
				mBtPhoneState = sta;
				update = true;
			}
			if (!mBtPhoneNumber.equals(DataBt.sPhoneNumber)) {
				mBtPhoneNumber = DataBt.sPhoneNumber;
				if (mBtPhoneNumber == null) {
					mBtPhoneNumber = "";
				}
				update = true;
			}
			if (update) {
				if (mBtPhoneState != 0) {
					writeBtState(mBtPhoneState, mBtPhoneNumber);
				}
				if (mBtLastTalking != talking) {
					mBtLastTalking = talking;
					mBtPhoneState = 0;
				}
			}
		}
	};
	/**
	 * Starts at -1 so the first mapped state always counts as a change.
	 */
	private int mBtPhoneState = -1;
	/**
	 * Row index of the key awaiting release, or 0xFF when none.
	 */
	int TemCanKey = 0XFF;
	private boolean mBtLastTalking;
	private String mBtPhoneNumber = "";
	byte Longtime = 0;
	/**
	 * No query is served; every request returns null.
	 */
	@Override
	public ModuleObject get(int what, int[] ints, float[] floats, String[] str)
			throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int updateCode, int rate)
			throws RemoteException {
		// Codes outside 0..140 are ignored. The list and preset codes replay every cached entry as
		// {index, value} to this callback only, and any other code sends its single
		// DataCanbus.DATA value.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			switch (updateCode) {
			case U_RADIO_FM_LIST_FREQ:
				for (int i = 0; i < 30; i++) {
					ModuleCallbackList.update(cb, updateCode, new int[] { i, CHANNEL_FREQ_LIST_FM[i] }, null, null);
				}
				break;
			case U_RADIO_CHANNEL_AMFREQ_PRESET:
				for (int i = 0; i < 6; i++) {
					ModuleCallbackList.update(cb, updateCode, new int[] { i, CHANNEL_FREQ_AM_PRESET[i] }, null, null);
				}
				break;
			case U_RADIO_CHANNEL_FMFREQ_PRESET:
				for (int i = 0; i < 12; i++) {
					ModuleCallbackList.update(cb, updateCode, new int[] { i, CHANNEL_FREQ_FM_PRESET[i] }, null, null);
				}
				break;
			case U_RADIO_AM_LIST_FREQ:
				for (int i = 0; i < 30; i++) {
					ModuleCallbackList.update(cb, updateCode, new int[] { i, CHANNEL_FREQ_LIST_AM[i] }, null, null);
				}
				break;
			case U_RADIO_FM_LIST_INFO:
				for (int i = 0; i < 30; i++) {
					ModuleCallbackList.update(cb, updateCode, new int[] { i, CHANNEL_FM_LIST_INFO[i] }, null, null);
				}
				break;
			case U_RADIO_AM_LIST_INFO:
				for (int i = 0; i < 30; i++) {
					ModuleCallbackList.update(cb, updateCode, new int[] { i, CHANNEL_AM_LIST_INFO[i] }, null, null);
				}
				break;
			default:
				ModuleCallbackList.update(cb, updateCode, new int[] { DataCanbus.DATA[updateCode] });
				break;
			}
		}
	}

}
