/*
 * Decodes frames from one car's CAN adapter and turns them into UI updates, key events, radar
 * reports and outside-temperature reports. It also handles reversing and 360 view by jumping to
 * the car camera page and lowering source volume. onHandle dispatches on the first byte of each
 * frame, cmd turns app requests into MCU writes, and register replays the stored value for an
 * update code. in() and out() attach and detach the ACC and navigation-sound listeners. On each
 * ACC notification a one-second tick resends the ACC state to the MCU and replays the camera
 * region and zoom saved in mSph. Key press and release are paired through TemCanKey, and camera
 * state through mbackCar, m360viewCar and iJumppage.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.main.ModuleMain;
import module.sound.DataSound;
import module.sound.EventSound;
import module.sound.HandlerSound;

import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

public class CAR_0456_XinC_Screen_All extends CanbusBase {
	/**
	 * Update codes local to this adapter, numbered after the shared ones; U_CNT_MAX bounds the
	 * codes register() will answer, so a new code must stay below it.
	 */
	public static final int U_CAR_BACKCAR_UI = 98;
	public static final int U_CARINF_D31_D0_B70 = 99;
	public static final int U_CARINF_D31_D1_D2 = 100;
	public static final int U_CARINF_D31_D3_D4 = 101;
	public static final int U_CARINF_D31_D5_D6 = 102;
	public static final int U_CARINF_D31_D7_D8 = 103;
	public static final int U_CARINF_D31_D9_B74 = 104;
	public static final int U_CARINF_D31_D9_B3 = 105;
	public static final int U_INMAGE_X_DATA = 106;                  				//感兴趣左上角数据X坐标
	public static final int U_INMAGE_Y_DATA = 107;                  				//感兴趣左上角数据Y坐标
	public static final int U_INMAGE_ZOOMIN_DATA = 108;                  				//放大倍数
	public static final int U_INMAGE_ZOOMOUT_DATA = 109;                  			//缩小倍数
	public static final int U_CNT_MAX = 110;

	/**
	 * Keys into mSph for the saved camera region and zoom; X and Y are stored as 16-bit values
	 * built from a low byte and a high byte.
	 */
	private final int CAR_IMAGE_X_DATA = 1;
	private final int CAR_IMAGE_Y_DATA = 2;
	private final int CAR_IMAGE_ZOOMIN_DATA = 3;
	private final int CAR_IMAGE_ZOOMOUT_DATA = 4;
	private SharedPreferencesHelper mSph = new SharedPreferencesHelper(this.getClass().getSimpleName(), 32);
	private static int mCarImageXData = 0;
	private static int mCarImageYData = 0;
	private static int mCarImageZoominData = 0;
	private static int mCarImageZoomOutData = 0;
	/**
	 * Index into KeyCanKeyTable of the key last pressed, or 255 when no press is pending, so a
	 * release sends an up event only for a row whose down was sent.
	 */
	int TemCanKey = 255;
	//Reverse and 360 view state
	int mbackCar = 0;
	/**
	 * Last reverse (0 to 3) and 360-view (0 or 1) values seen in frame 0x24; the camera page logic
	 * runs only when one of them changes.
	 */
	int m360viewCar = 0;
    /**
     * Source volume saved before ducking on entering the camera page, restored on leaving.
     */
    int SrcVolPre = 0;
    /**
     * True only while this class opened the camera page itself, so leaving reverse restores volume
     * and the video property only in that case.
     */
    private boolean  iJumppage = false;
	@Override
	public void onHandle(byte[] bs, int start, int len) {
		// Byte start is the frame type and data begins at start+2; len is read only for the
		// version string.
		switch (bs[start]) {
		case 0x29:
			HandlerCanbus.HandguijNew((bs[start+2]&0xFF),(bs[start+3]&0xFF), true, 540);
			break;
		case 0x31://Vehicle information
			HandlerCanbus.update(U_CARINF_D31_D0_B70, new int[]{(bs[start + 2]&0xFF)});
			// Each pair is little-endian, low byte first: bytes 0x34 then 0x12 give 0x1234.
			HandlerCanbus.update(U_CARINF_D31_D1_D2, new int[]{(((bs[start + 4] << 8) & 0xFF00) | (bs[start + 3] & 0xFF))});
			HandlerCanbus.update(U_CARINF_D31_D3_D4, new int[]{(((bs[start + 6] << 8) & 0xFF00) | (bs[start + 5] & 0xFF))});
			HandlerCanbus.update(U_CARINF_D31_D5_D6, new int[]{(((bs[start + 8] << 8) & 0xFF00) | (bs[start + 7] & 0xFF))});
			HandlerCanbus.update(U_CARINF_D31_D7_D8, new int[]{(((bs[start + 10] << 8) & 0xFF00) | (bs[start + 9] & 0xFF))});
			// Byte 11 supplies its high nibble (0-15) and bit 3 as separate values.
			HandlerCanbus.update(U_CARINF_D31_D9_B74, new int[]{((bs[start + 11] >> 4) & 0x0F)});
			HandlerCanbus.update(U_CARINF_D31_D9_B3, new int[]{((bs[start + 11] >> 3) & 0x01)});
		break;
		case 0x30:
			// Version text is every byte after the two header bytes, decoded with the platform
			// default charset.
			HandlerCanbus.canbusVer(new String(bs, start + 2, len - 2));//canbus version
			break;
		case 0x20: //Key information
			CanKey = bs[start + 2]&0xFF;
			int keyState = bs[start + 3]&0xFF;
			int i;
			// After the loop i is the matched row, or equals the table length when the code is
			// unknown; TemCanKey is set only on a match.
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0]) {
					if (CanKey != 0) {
						TemCanKey = i;
					}
					break;
				}
			}
			switch (CanKey) {
			// CAN key 10 acts on press only: in phone states 3 to 5 it sends key 26 down and up,
			// otherwise it sends 12 to answer unless a third-party call is active, which gets 26.
			// It returns without the release handling below.
			case 10:
				if (keyState==1) {
					switch (DataBt.sPhoneState) {
					case 3:
					case 4:
					case 5:
						HandlerAnalysis.keyEvent(26,0);
						HandlerAnalysis.keyEvent(26,1);
						break;
					default:
						if (ModuleMain.getInstance().isExtraCalling()) {
							//If the third party call state
							// Answer: Send code reject the phone
							HandlerAnalysis.keyEvent(26,0);
							HandlerAnalysis.keyEvent(26,1);
						}else {
							// 接听，发送AVAN_NK_CALL_PHONE 原值
							HandlerAnalysis.keyEvent(12, 0);
							HandlerAnalysis.keyEvent(12, 1);
						}

						break;
					}
				}
				return;
			default:
				// Press sends down for the matched row; release sends up for the remembered row,
				// even when the release frame carries another or a zero code, then clears the
				// pending row.
				if (keyState==1) {
					// Activate
					if (i < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}
				}else if(keyState==0){
					if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					}
					TemCanKey = 255;
				}
				break;
			}
			break;
		case 0x21:
			// Bytes 2 and 3 are single-bit flags, except the low nibble of byte 3, which is sent
			// as a 0-15 level under code 21.
			HandlerCanbus.update(10, new int[] { (bs[start + 2] >> 7) & 0x01 });
			HandlerCanbus.update(11, new int[] { (bs[start + 2] >> 6) & 0x01 });
			HandlerCanbus.update(12, new int[] { (bs[start + 2] >> 5) & 0x01 });
			HandlerCanbus.update(16, new int[] { (bs[start + 2] >> 4) & 0x01 });
			HandlerCanbus.update(13, new int[] { (bs[start + 2] >> 3) & 0x01 });
			HandlerCanbus.update(62, new int[] { (bs[start + 2] >> 2) & 0x01 });
			HandlerCanbus.update(65, new int[] { (bs[start + 2] >> 1) & 0x01 });
			HandlerCanbus.update(15, new int[] { (bs[start + 2] >> 0) & 0x01 });
			HandlerCanbus.update(18, new int[] { (bs[start + 3] >> 7) & 0x01 });
			HandlerCanbus.update(19, new int[] { (bs[start + 3] >> 6) & 0x01 });
			HandlerCanbus.update(20, new int[] { (bs[start + 3] >> 5) & 0x01 });
			HandlerCanbus.update(53, new int[] { (bs[start + 3] >> 4) & 0x01 });
			HandlerCanbus.update(21, new int[] { (bs[start + 3] >> 0) & 0x0F });
			int a=bs[start +4]&0xff;
			int b=bs[start +5]&0xff;
			// When persist.fyt.reversetemp is true, the left and right set temperatures swap
			// bytes.
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				b=bs[start +4]&0xff;
				a=bs[start +5]&0xff;
			}
			// Raw 0 maps to -2 and 127 to -3; 74..106 becomes (a-16)*10, so 74 gives 580; any
			// other value becomes a*5, so 40 gives 200.
			switch (a) {
			case 0:
				HandlerCanbus.update(27, new int[]{-2});
				break;
			case 127:
				HandlerCanbus.update(27, new int[]{-3});
				break;
			default:
				if (a>=74&&a<=106) {
					HandlerCanbus.update(27, new int[]{(a-16)*10});
				}else {
					HandlerCanbus.update(27, new int[]{a *5});
				}
				break;
			}
			switch (b) {
			case 0:
				HandlerCanbus.update(28, new int[]{-2});
				break;
			case 127:
				HandlerCanbus.update(28, new int[]{-3});
				break;
			default:
				if (b>=74&&b<=106) {
					HandlerCanbus.update(28, new int[]{(b-16)*10});
				}else {
					HandlerCanbus.update(28, new int[]{b *5});
				}
				break;
			}
			HandlerCanbus.update(42, new int[] { (bs[start + 6] >> 7) & 0x01 });
			HandlerCanbus.update(43, new int[] { (bs[start + 6] >> 6) & 0x01 });
			HandlerCanbus.update(44, new int[] { (bs[start + 6] >> 3) & 0x07 });
			int mFootBody = 0;
			int mHeadBody = 0;
			// Only one mode is taken: bit 2 sets both head and foot, else bit 1 sets head only,
			// else bit 0 sets foot only; all clear sends 0 and 0.
			if(((bs[start + 6] >> 2) & 0x01) == 0x01){
				mHeadBody = 1;
                mFootBody = 1;
			}else if(((bs[start + 6] >> 1) & 0x01) == 0x01){
                mHeadBody = 1;
			}else if(((bs[start + 6] >> 0) & 0x01) == 0x01){
                mFootBody = 1;
			}
			HandlerCanbus.update(46,new int[]{ mHeadBody });//Body Blowing
            HandlerCanbus.update(47,new int[]{ mFootBody });//Feet blow
			int c=bs[start +8]&0xff;
			switch (c) {
			case 0:
				HandlerCanbus.update(40, new int[]{-2});
				break;
			case 127:
				HandlerCanbus.update(40, new int[]{-3});
				break;
			default:
				if (c>=74&&c<=106) {
					HandlerCanbus.update(40, new int[]{(c-16)*10});
				}else {
					HandlerCanbus.update(40, new int[]{c *5});
				}
				break;
			}
			//update ui
			HandlerCanbus.update(29,new int[]{ (bs[start + 9] >>2) & 0x03 });
			HandlerCanbus.update(30,new int[]{ (bs[start + 9] >>0) & 0x03 });
			HandlerCanbus.update(31,new int[]{ (bs[start + 10] >>2) & 0x03 });
			HandlerCanbus.update(32,new int[]{ (bs[start + 10] >>0) & 0x03 });

			// Bits 1-2 of byte 11 equal to 2 report 1 under code 37; values 0, 1 and 3 report 0.
			if ((((bs[start + 11] >> 1) & 0x03))==2) {
				HandlerCanbus.update(37, new int[]{ 1 });
			}else {
				HandlerCanbus.update(37, new int[]{ 0 });
			}
			HandlerCanbus.update(67,new int[]{ (bs[start + 11] >>0) & 0x01 });

			//Outside temperature
			if (((bs[start + 7] & 0xFF)!=255)&&((bs[start + 7] & 0xFF)!=0)) {
				// Raw 0 and 255 mean no reading and report 0. Celsius gives raw*10+600, so 40
				// gives 1000; Fahrenheit gives raw*18+600 with bit 28 set as the unit flag, so 40
				// gives 1320 plus the flag.
				int temp = bs[start + 7] & 0xFF;
				//Fahrenheit / Celsius
				if(SystemProperties.getInt("persist.fyt.temperature", 0) == 1){

					temp =temp*18+600;
					temp =temp| 0x10000000;//Outside temperature flag °F
					temp =temp&~0x000000;//Outside temperature symbol
				}else{
					temp =temp*10+600;
				}
				HandlerMain.tempOut2(temp);
			}else {
				HandlerMain.tempOut2(0);
			}
			break;
		case 0x22:
			// Rear sensors come from bytes 2 to 5, each converted by CarGetRadarDistance15.
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance15(bs[start+2]&0xFF));
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance15(bs[start+3]&0xFF));
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance15(bs[start+4]&0xFF));
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance15(bs[start+5]&0xFF));
			break;
		case 0x23://Car Image Radar
			int RadarFl=0;
			int RadarFml=0;
			int RadarFmr=0;
			int RadarFr=0;
			RadarFl=bs[start+2]&0xff;
			RadarFml=bs[start+3]&0xff;
			RadarFmr=bs[start+4]&0xff;
			RadarFr=bs[start+5]&0xff;
			// All four zero clears the radar overlay. Otherwise any change from the stored values
			// shows it and arms the buzzer tick with radarnum 5, but only when not reversing. The
			// values are stored after the check, so a repeated frame does not retrigger.
			if (RadarFl==0&&RadarFml==0&&RadarFmr==0&&RadarFr==0) {
				//All show white
				HandlerMain.radar(0);
			}else {
				if (((Type1Xp1Data.RadarFl)!=RadarFl)||((Type1Xp1Data.RadarFml)!=RadarFml)||((Type1Xp1Data.RadarFmr)!=RadarFmr)||((Type1Xp1Data.RadarFr)!=RadarFr)) {
					//Display radar graphics
					if(mbackCar==0){//no reversing
						HandlerMain.radar(1);
						//Causing the buzzer
						Type1Xp1Data.radarnum=5;
						HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
					}
				}
			}
			Type1Xp1Data.RadarFl=RadarFl;
			Type1Xp1Data.RadarFml=RadarFml;
			Type1Xp1Data.RadarFmr=RadarFmr;
			Type1Xp1Data.RadarFr=RadarFr;
			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance15(bs[start+2]&0xFF));
			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance15(bs[start+3]&0xFF));
			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance15(bs[start+4]&0xFF));
			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance15(bs[start+5]&0xFF));
			break;
		case 0x24:
			//Swap the front door flags
			if (!SystemProperties.getBoolean("persist.syu.reversefrontdoor", false)) {
				HandlerCanbus.update(2, new int[] { (bs[start + 2] >> 7) & 0x01 });//Left front door
				HandlerCanbus.update(1, new int[] { (bs[start + 2] >> 6) & 0x01 });//Right front door
			}else{
				HandlerCanbus.update(2, new int[] { (bs[start + 2] >> 6) & 0x01 });//Left front door
				HandlerCanbus.update(1, new int[] { (bs[start + 2] >> 7) & 0x01 });//Right front door
			}
			HandlerCanbus.update(4, new int[] { (bs[start + 2] >> 5) & 0x01 });//Right back door
			HandlerCanbus.update(3, new int[] { (bs[start + 2] >> 4) & 0x01 });//Left Rear Door
			HandlerCanbus.update(5, new int[] { (bs[start + 2] >> 3) & 0x01 });//Rear freedom
			HandlerCanbus.update(0, new int[] { (bs[start + 2] >> 2) & 0x01 });//Hood
			// Reverse uses byte 2 bits 0-1 and 360 view uses byte 3 bit 0; the block runs only
			// when either changes, and acts only when DataMain.sHostbackcarEnable is 0.
			if (mbackCar != ((bs[start+2]>>0)&3) || m360viewCar != ((bs[start+3]>>0)&1)) {
				mbackCar = ((bs[start+2]>>0)&3);
				m360viewCar = ((bs[start+3]>>0)&1);
				if (DataMain.sHostbackcarEnable == 0) {
					if (mbackCar==1 || m360viewCar==1) {
						// If the car UI is already on top, no page switch or ducking happens here
						// and iJumppage is not set.
						if (!JumpPage.isCarUiTop()) {
							HandlerCanbus.update(U_CAR_BACKCAR_UI, new int[] { (1) });
                            iJumppage = true;
                            SystemProperties.set("persist.lesc.video.ignore", "true");
                            // The ignore property is set and a 200 ms pause is taken before the
                            // page opens.
                            ToolkitApp.threadSleep(200);
							JumpPage.carUI();
							// Ducked volume is sVolSrc*sBackcarPercent/sBackcarPercentMax rounded,
							// or 0 when backcar mute is on; 20, 50 and 100 give 10.
							int vol = (int) ((0 == DataSound.sBackcarMute) ? DataSound.sVolSrc* DataSound.sBackcarPercent/DataSound.sBackcarPercentMax +0.5f : 0);
					        SrcVolPre = DataSound.sVolSrc;
							HandlerSound.volSrc(vol);
						}
						// The radar overlay is hidden whenever reverse or 360 view turns on, even
						// when the page was already on top.
						HandlerMain.radar(0);
					}else {
						// mBackCar values of 2 or 3 with 360 view off fall into neither branch and
						// change nothing.
						if ((mbackCar==0 && m360viewCar==0)) {
							if(iJumppage){
								HandlerSound.volSrc(SrcVolPre);
								HandlerCanbus.update(U_CAR_BACKCAR_UI, new int[] { (0) });
                                // Volume and the UI flag are restored first, then after 350 ms the
                                // ignore property is cleared.
                                ToolkitApp.threadSleep(350);
                                SystemProperties.set("persist.lesc.video.ignore", "false");
							}
                            iJumppage = false;
						}
					}
				}
			}
			// Byte 3 bits 1, 0 and 2 are passed, in that order, on every 0x24 frame whether or not
			// anything changed.
			Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((bs[start+3]>>1)&1,(bs[start+3]>>0)&1,(bs[start+3]>>2)&1);
			break;
		default:
			break;
		}
	}
	@Override
	public void in() {
		// The tick and both listeners started here are undone by out().
		mSph.addTick();
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
		// Register bulk package name UI
		CANBUS_INFO.mAppShow = new String[] {
			"com.valdetra.canbus"
		};
		// Capability flags: doors, air, outside temperature, air control and car UI are present;
		// car volume, field, EQ, rotation and panorama are not.
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistAirControl = 1;
		CANBUS_INFO.mExistCarUI = 1;
		CANBUS_INFO.mExistCarVol = 0;
		CANBUS_INFO.mExistCarField = 0;
		CANBUS_INFO.mExistCarEq = 0;
		CANBUS_INFO.mExistRotating = 0;
		CANBUS_INFO.mExistParonama = 0;
		CANBUS_INFO.mHideRadio = 0;

		EventSound.NE_NAVI_SOUND_ON.addNotify(mCarSendNaviSound, 1);
	}
	@Override
	public void out() {
		mSph.removeTick();
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		// Stops any ACC replay still in progress.
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
		EventSound.NE_NAVI_SOUND_ON.removeNotify(mCarSendNaviSound);
	}
	/**
	 * Last UI type from cmd 1 and navigation sound state; both are packed into one 0xA1 byte at
	 * bit 0 and bit 3, so each writer resends the other's bit too.
	 */
	int   IsCarui = 0, Soundstate=0;
    /**
     * Runs on navigation sound changes and resends the 0xA1 byte with the current sound state;
     * IsCarui 1 with sound on gives 0x09.
     */
    private Runnable mCarSendNaviSound = new Runnable() {
		@Override
		public void run() {
			Soundstate=DataSound.sNaviSoundOn;
			ToolkitDev.writeMcu(0xE3, 0xA1, 1, ((IsCarui&0x01)|((Soundstate<<3)&0x08)));
		}
	};
		/**
		 * Each ACC notification restarts the replay with a count of 5.
		 */
		Runnable mAccOnOff = new Runnable() {
			@Override
			public void run() {
				HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
				Recvflag=5;
			}
		};
		/**
		 * Runs on each one-second tick: the count steps 4, 3, 2, 1 with a send each time, and at 0
		 * the task removes itself and resets the count to 5.
		 */
		Runnable CONTROL_CAR_ACCON = new Runnable() {
			@Override
			public void run() {
				Recvflag--;
				if (Recvflag>0) {
					ToolkitDev.writeMcu(0xE3, 0x81, 1, DataMain.sAccOn);
					// While ACC is on, each send also replays the saved camera X/Y, split back
					// into low and high bytes, and the zoom. It then sends a model code chosen by
					// sCanbusId; an unknown id sends none.
					if(DataMain.sAccOn==1){
						setCarImageXYData(mSph.get(CAR_IMAGE_X_DATA,0)&0xFF, (mSph.get(CAR_IMAGE_X_DATA,0)>>8)&0xFF,
								mSph.get(CAR_IMAGE_Y_DATA,0)&0xFF, (mSph.get(CAR_IMAGE_Y_DATA,0)>>8)&0xFF);
						setCarImageZoomData(mSph.get(CAR_IMAGE_ZOOMIN_DATA,0), mSph.get(CAR_IMAGE_ZOOMOUT_DATA,0));
                        switch (DataCanbus.sCanbusId) {
                            case 0x001B01C8:
                            case 0x001C01C8:
                                ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x01);
                                break;
                            case 0x001D01C8:
                                ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x02);
                                break;
                            case 0x001E01C8:
                                ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x03);
                                break;
                            case 0x001F01C8:
                                ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x04);
                                break;
                            case 0x002001C8:
                                ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x05);
                                break;
                            case 0x002101C8:
                                ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x10);
                                break;
                            case 0x002201C8:
                                ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x11);
                                break;
                            case 0x002301C8:
                                ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x12);
                                break;
                            case 0x002401C8:
                                ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x20);
                                break;
                            case 0x002501C8:
                                ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x21);
                                break;
                            case 0x002601C8:
                                ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x22);
                                break;
                            case 0x002701C8:
                                ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x30);
                                break;
                            case 0x002801C8:
                                ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x31);
                                break;
                            case 0x002901C8:
                                ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x32);
                                break;
                            case 0x002A01C8:
                                ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x33);
                                break;
                            case 0x002B01C8:
                                ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x34);
                                break;
                            case 0x002C01C8:
                                ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x35);
                                break;
                            case 0x002D01C8:
                                ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x40);
                                break;
                            case 0x002E01C8:
                                ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x41);
                                break;
                            case 0x002F01C8:
                                ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x42);
                                break;
                            case 0x003001C8:
                                ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x50);
                                break;
                            case 0x003101C8:
                                ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x51);
                                break;
                            case 0x003201C8:
                                ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x52);
                                break;
                            case 0x003301C8:
                                ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x70);
                                break;
                            case 0x003401C8:
                                ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x71);
                                break;
                            default:
                                break;
                        }
					}
				}else {
					HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
					Recvflag=5;					
				}
			}
		};
	/**
	 * Replay counter shared by mAccOnOff and CONTROL_CAR_ACCON.
	 */
	int Recvflag = 0;

	@Override
	public void cmd(int cmd, int[] ibuf, float[] fbuf, String[] sbuf) throws RemoteException {
		switch (cmd) {
		// Commands 0 to 5 forward ibuf to the MCU; ibuf must hold as many values as each case
		// reads, such as five for time settings.
		case 0://Control passive
			ToolkitDev.writeMcu(0xE3, 0xE8, 2, ibuf[0],ibuf[1]);
			break;
		case 1://User interface type
			IsCarui = ibuf[0];
			ToolkitDev.writeMcu(0xE3, 0xA1, 1, ((IsCarui&0x01)|((Soundstate<<3)&0x08)));
			break;
		case 2://Language Settings
			ToolkitDev.writeMcu(0xE3, 0xAF, 1, ibuf[0]);
			break;
		case 3://Time Settings
			ToolkitDev.writeMcu(0xE3, 0xA2, 5, ibuf[0],ibuf[1],ibuf[2],ibuf[3],ibuf[4]);
			break;
		case 4:
			setCarImageXYData(ibuf[0], ibuf[1],ibuf[2], ibuf[3]);
			break;
		case 5:
			setCarImageZoomData(ibuf[0], ibuf[1]);
			break;
		case 6:
			// Command 6 reaches the MCLS callbacks under code 1001 only when sAirWindowEnable is
			// 1; otherwise it is dropped.
			if (DataCanbus.sAirWindowEnable == 1) {
				ModuleCallbackList.update(DataCanbus.MCLS, 1001, ibuf[0]);
			}
			break;
		default:
			break;
		}
	}
	int CanKey = 0;

	/**
	 * Each row maps a CAN key code to the code passed to HandlerAnalysis.keyEvent; the first
	 * matching row wins, and 17 and 25 both yield 1.
	 */
	int[][] KeyCanKeyTable = new int[][] {
		{ 1, 7 }, { 2, 8 }, { 3, 3 }, { 4, 4 }, { 7, 2 }, { 9, 18 }, { 10, 26 }, { 17, 1 }, { 21, 6 }, { 22, 29 }, { 23, 12 }, { 24, 13 }, { 25, 1 }, { 32, 34 }, { 33, 35 }, { 34, 32 },
		{ 35, 33 },
	};	

	/**
	 * x0 and y0 are low bytes and x1 and y1 high bytes; x0 0x20 with x1 0x01 gives X 0x0120, which
	 * is 288. Values go to the UI and the MCU, and to mSph when they changed.
	 */
	private void setCarImageXYData(int x0 , int x1 ,int y0 ,int y1){
		HandlerCanbus.update(U_INMAGE_X_DATA, new int[] { (((x1 << 8)&0xFF00)|(x0&0xFF)) });
		HandlerCanbus.update(U_INMAGE_Y_DATA, new int[] { (((y1 << 8)&0xFF00)|(y0&0xFF)) });    //感兴趣区域左上角坐标
		mCarImageXData = ((x1 << 8)&0xFF00)|(x0&0xFF);
        mCarImageYData = ((y1 << 8)&0xFF00)|(y0&0xFF);
		ToolkitDev.writeMcu(0xE3, 0xA3, 4, x0, x1 ,y0 ,y1);
		// Writing only on change avoids a save when the ACC replay restores the same values.
		if (mSph.get(CAR_IMAGE_X_DATA, 0) != mCarImageXData) {
			mSph.putDelay(CAR_IMAGE_X_DATA, mCarImageXData);
		}
		if (mSph.get(CAR_IMAGE_Y_DATA, 0) != mCarImageYData) {
			mSph.putDelay(CAR_IMAGE_Y_DATA, mCarImageYData);
		}
	}
	/**
	 * Same flow as setCarImageXYData for the two zoom factors, which are stored whole rather than
	 * split into bytes.
	 */
	private void setCarImageZoomData(int zoomIn, int zoomOut){
		HandlerCanbus.update(U_INMAGE_ZOOMIN_DATA, new int[] { zoomIn });    //放大缩小倍数
		HandlerCanbus.update(U_INMAGE_ZOOMOUT_DATA, new int[] { zoomOut });
        mCarImageZoominData = zoomIn;
        mCarImageZoomOutData = zoomOut;
		ToolkitDev.writeMcu(0xE3, 0xA4, 2, zoomIn, zoomOut);
		if (mSph.get(CAR_IMAGE_ZOOMIN_DATA, 0) != mCarImageZoominData) {
			mSph.putDelay(CAR_IMAGE_ZOOMIN_DATA, mCarImageZoominData);
		}
		if (mSph.get(CAR_IMAGE_ZOOMOUT_DATA, 0) != mCarImageZoomOutData) {
			mSph.putDelay(CAR_IMAGE_ZOOMOUT_DATA, mCarImageZoomOutData);
		}
	}
	@Override
	public ModuleObject get(int cmd, int[] ibuf, float[] fbuf, String[] sbuf) throws RemoteException {
		// No queries are answered here; callers get null.
		return null;
	}


	@Override
	public void register(IModuleCallback callback, int updateCode, int registerCode) throws RemoteException {
		// Codes outside 0..U_CNT_MAX-1 are ignored; a valid code receives its current DATA value
		// at once.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(callback, updateCode, new int[] { DataCanbus.DATA[updateCode] });
		}
	}

}
