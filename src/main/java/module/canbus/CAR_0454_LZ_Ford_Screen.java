/*
 * Translates CAN frames from the vehicle decoder into key events, data-slot updates, radar and
 * temperature values, and it drives the reverse-camera page, volume ducking and an audio-routing
 * output line. onHandle dispatches on the frame id byte at offset, and the payload starts at
 * offset+2. Several notification and tick runnables share the reverse flags, SoundChangeFlag,
 * delayflag and Recvflag. Those runnables must be registered by in() and removed by out().
 * Settings arrive through cmd, are persisted in mSph, and are re-applied on each tick of the
 * one-second ACC sequence that mAccOnOff starts.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import app.DataApp;
import app.ObjApp;
import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.jni.ToolsJni;

import dev.ToolkitDev;

import java.util.Locale;

import module.bt.DataBt;
import module.bt.EventBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.main.ModuleMain;
import module.sound.DataSound;
import module.sound.EventSound;
import module.sound.HandlerSound;
import module.video2.Chip8918;
import module.video2.DeviceManager;
import module.video2.ImageDevice2;

import util.INotify;
import util.JumpPage;
import util.ModuleCallbackList;
import util.Print;
import util.SharedPreferencesHelper;
import util.log.LogType;

public class CAR_0454_LZ_Ford_Screen extends CanbusBase {
	/**
	 * Slot ids above the base set, passed to HandlerCanbus.update and read back through
	 * DataCanbus.DATA in register.
	 */
	public static final int U_CAR_CUR_SPEED = 98; // 车速
	public static final int U_CAR_EN_SPEED = 99; // 发动机转速
	public static final int U_CARINF_D29_T2_D1_B1 = 100;
	public static final int U_CARINF_D29_T2_D1_B0 = 101;
	public static final int U_CARINF_D29_T2_D2_D3 = 102;
	public static final int U_CARINF_D29_T2_D4_D5 = 103;
	public static final int U_CARINF_D29_T2_D6_D7 = 104;
	public static final int U_CARINF_D29_T2_D8_D10 = 105;
	public static final int U_CARINF_D29_T3_D1_B70 = 106;
	public static final int U_CARINF_D29_T3_D2_B70 = 107;
	public static final int U_CARINF_D29_T3_D3_B70 = 108;
	public static final int U_CARINF_D29_T3_D4_B70 = 109;
	public static final int U_CARINF_D29_T3_D5_B70 = 110;
	public static final int U_CARINF_D29_T3_D6_B70 = 111;
	public static final int U_CARINF_D29_T3_D7_B70 = 112;
	public static final int U_CARINF_D29_T3_D8_B70 = 113;
	public static final int U_CARINF_D29_T3_D9_B70 = 114;

	public static final int U_CAR_UI_VOL = 115;
	//android音量
	public static final int U_CAR_ANDROID_UI_VOL = 116;
	//车机和原车音量切换
	public static final int U_CAR_VOICE_ANDROID = 117;
	public static final int U_CAR_LVDS_MODE = 118;
	public static final int U_CAR_SCREEN_W = 119;
	public static final int U_CAR_SCREEN_H = 120;
	public static final int U_CAR_SCREEN_TYPE = 121;
	public static final int U_CAR_LVDS_TYPE = 122;
	public static final int U_CAR_BACKCAR_UI = 123; // backcar ui
	/**
	 * Exclusive upper bound for the keys that register will answer.
	 */
	public static final int U_CNT_MAX = 124;

	/**
	 * Holds 255 until an app id has been seen, and mAccOnOff resets it to 255 on every ACC
	 * notification.
	 */
	static int appId_prev = 255;
	/**
	 * These settings are static, so every instance shares them. Their initial values match the
	 * defaults passed to mSph.get in CONTROL_CAR_ACCON.
	 */
	private static int mLvdsMode = 0;
	private static int mCarScreenW = 0;
	private static int mCarScreenH = 0;
	private static int mCarUIVol = 20;
	private static int mAndroidVol = 36;
	private static int mCarVoiceAndroid = 0;
	private static int mCarScreenType = 0;
	private static int mCarLVDSType = 0;
	/**
	 * Holds a row index into KeyCanKeyTable, not a key code. 0xFF means no key is held, and it can
	 * never be a real index because the table has 60 rows.
	 */
	int TemCanKey = 0xFF;
	int mbackCar = 0;
	/**
	 * Debounce countdown, set to 5 on every change of the reverse or 360-view bit and consumed by
	 * mCarBack every 100 ms.
	 */
	int mbackCarCntCheck = 0;
	int m360viewCar = 0;
	int SrcVolPre = 0;
    /**
     * True only while mCarBack itself opened the car UI for reversing, so the exit path restores
     * volume only after its own jump.
     */
    private boolean iJumppage = false;
	int CanKey = 0;
	/**
	 * Each row is {CAN key, key code}. The second column goes to HandlerAnalysis.keyEvent. Several
	 * CAN keys share a code; for example 0x20 and 0xF0 to 0xF3 all map to 49.
	 */
	int[][] KeyCanKeyTable = { { 1, 7 }, { 2, 8 }, { 3, 4 }, { 4, 3 },

	{ 5, 18 }, { 6, 12 }, { 7, 2 }, { 8, 13 },

	{ 9, 1 }, { 10, 26 }, { 11, 13 }, { 14, 34 },

	{ 15, 35 }, { 16, 32 }, { 17, 33 }, { 18, 29 },

	{ 0x20, 49 }, { 0x21, 40 }, { 0x22, 41 }, { 0x23, 42 },

	{ 0x24, 43 }, { 0x25, 44 }, { 0x26, 45 }, { 0x27, 46 },

	{ 0x28, 47 }, { 0x29, 48 }, { 0x2A, 50 }, { 0x2B, 51 },

	{ 0x33, -1 }, { 0x34, 24 }, { 0x35, 22 }, { 0x36, 53 },

	{ 0x37, 9 }, { 0x38, 38 }, { 0x39, 18 },

	{ 0x3D, 56 }, { 0x3F, 0 }, { 0x48, 29 }, { 0x49, 32 },

	{ 0x4A, 33 }, { 0x4B, 34 }, { 0x4C, 35 },

	{ 0x52, 3 }, { 0x53, 4 }, { 0x54, 11 },

	{ 0x56, 78 }, { 0x57, 58 }, { 0x59, 38 },

	{ 0x5A, 12 }, { 0x5B, 25 }, { 0x5C, 40 },

	{ 0x5D, 41 }, { 0x5E, 42 }, { 0x5F, 43 },

	{ 0x6F, 54 }, { 0x86, 16 },

	{ 0xF0, 49 }, { 0xF1, 49 },

	{ 0xF2, 49 }, { 0xF3, 49 } };
	int pressstate = 0;
	/**
	 * Counts mCarBack ticks while the camera app is shown. The request is sent when the count
	 * reaches 2, about every 200 ms.
	 */
	int CarRadarRequestTime = 0x00;

	@Override
	public void onHandle(byte[] datas, int offset, int len) {
		// Speed frames (0x16) are left out of the log, which starts one byte before the id and
		// spans len+2 bytes.
		if (datas[offset] != 0x16) {
			ObjApp.getMsgView().msg(LogType.CANBUS,
					Print.hex(datas, offset - 1, len + 2));
		}
		int id = datas[offset];
		switch (id) {
		case 0x20:
			int D0 = datas[offset+2]&0xff;
			int D1 = datas[offset+3]&0xff;
			CanKey = D0;
			int i = 0;
			// Linear search. If the key is not found, i ends at KeyCanKeyTable.length, which the
			// default branch uses as "no mapping". Only a found, nonzero key overwrites TemCanKey.
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0]) {
					if (CanKey != 0) {
						TemCanKey = i;
					}
					break;
				}
			}

			// D1 is the press state. Keys 0x03 and 0x04 act only on D1 == 1, and 0xF0 to 0xF3 use
			// D1 as a repeat count.
			switch (CanKey) {
			case 0x03: {
				// During phone states 3, 4 or 5, or an extra call, the key sends code 26 instead
				// of 4. Key 0x04 below swaps 3 for 18 in the same way. Each sends a 0 event
				// followed by a 1 event.
				if (D1 == 1) {
					switch (DataBt.sPhoneState) {
					case 3:
					case 4:
					case 5:
						HandlerAnalysis.keyEvent(26, 0);
						HandlerAnalysis.keyEvent(26, 1);
						break;

					default:
						if (ModuleMain.getInstance().isExtraCalling())
						{
							HandlerAnalysis.keyEvent(26, 0);
							HandlerAnalysis.keyEvent(26, 1);
						}
						else
						{
							HandlerAnalysis.keyEvent(4, 0);
							HandlerAnalysis.keyEvent(4, 1);
						}
						break;
					}
				}
				break;
			}
			case 0x04: {
				if (D1 == 1) {
					switch (DataBt.sPhoneState) {
					case 3:
					case 4:
					case 5:
						HandlerAnalysis.keyEvent(18, 0);
						HandlerAnalysis.keyEvent(18, 1);
						break;

					default:
						if (ModuleMain.getInstance().isExtraCalling())
						{
							HandlerAnalysis.keyEvent(18, 0);
							HandlerAnalysis.keyEvent(18, 1);
						}
						else
						{
							HandlerAnalysis.keyEvent(3, 0);
							HandlerAnalysis.keyEvent(3, 1);
						}
						break;
					}
				}
				break;
			}

			// Sends D1 events with argument 0, then one with 1. For example, D1 = 3 gives three
			// code-7 events with 0 and one with 1; D1 = 0 gives only the event with 1.
			case 0xF0: {
				for(int n = 0; n <D1; n++){
					HandlerAnalysis.keyEvent(7, 0);
				}
				HandlerAnalysis.keyEvent(7, 1);
			}
			break;
			case 0xF1: {
				for(int n = 0; n <D1; n++){
					HandlerAnalysis.keyEvent(8, 0);
				}
				HandlerAnalysis.keyEvent(8, 1);
			}
			break;
			case 0xF2: {
				for(int n = 0; n <D1; n++){
					HandlerAnalysis.keyEvent(31, 0);
				}
				HandlerAnalysis.keyEvent(31, 1);
			}
			break;
			case 0xF3: {
				for(int n = 0; n <D1; n++){
					HandlerAnalysis.keyEvent(30, 0);
				}
				HandlerAnalysis.keyEvent(30, 1);
			}
			break;
			default: {

				// A press sends the mapped code with 0. For example, key 0x21 is found at row 17
				// and sends 40; the matching release (D1 == 0) then sends 40 with 1 through
				// TemCanKey.
				if (D1 == 1) {
					if (i < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}
				} else if (D1 == 0) {
					// The release uses the row remembered at press time, not the current frame's
					// key, and then clears it, so a second release sends nothing.
					if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],
								1);
					}
					TemCanKey = 0xFF;
				}
			}

				break;
			}
			break;
		case 0x35:
			// The same id, 0x35, is what mCarBack requests from the MCU while the camera app is
			// shown.
			HandlerCanbus.HandguijNew(datas[offset+2]&0xff,datas[offset+3]&0xff,true,0x1200);
			break;
		case 0x16:// 车速
			HandlerCanbus.update(U_CAR_CUR_SPEED, new int[] { datas[offset+3] & 0xFF });
			// Big-endian 16-bit engine speed: bytes 0x0B and 0xB8 give 3000.
			HandlerCanbus.update(U_CAR_EN_SPEED, new int[] { ((datas[offset+6] << 8) & 0xFF00) | (datas[offset+7] & 0xFF) });
			break;
		case 0x21: {// 空调信息
			// Single-bit flags from payload bytes 0, 1 and 4, each published to its own slot. Byte
			// 1's low nibble goes to slot 21.
			HandlerCanbus.update(10, new int[] { ((datas[offset+2] >> 7) & 1) });
			HandlerCanbus.update(11, new int[] { ((datas[offset+2] >> 6) & 1) });
			HandlerCanbus.update(12, new int[] { ((datas[offset+2] >> 5) & 1) });
			HandlerCanbus.update(13, new int[] { ((datas[offset+2] >> 3) & 1) });
			HandlerCanbus.update(14, new int[] { ((datas[offset+2] >> 2) & 1) });
			HandlerCanbus.update(15, new int[] { ((datas[offset+2] >> 1) & 1) });
			HandlerCanbus.update(16, new int[] { ((datas[offset+2] >> 0) & 1) });
			HandlerCanbus.update(18, new int[] { ((datas[offset+3] >> 7) & 1) });
			HandlerCanbus.update(19, new int[] { ((datas[offset+3] >> 6) & 1) });
			HandlerCanbus.update(20, new int[] { ((datas[offset+3] >> 5) & 1) });
			HandlerCanbus.update(21, new int[] { ((datas[offset+3] >> 0) & 0x0f) });
			int B2 = datas[offset+4] & 0xff;
			int B3 = datas[offset+5] & 0xff;
			// left/right temperature bytes may be swapped by property
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				B2 = datas[offset+5] & 0xff;
				B3 = datas[offset+4] & 0xff;
			}
			// Set temperature coding: 0x00 is published as -2, 0x7F as -3, 31 to 59 pass through
			// unchanged, and any other value becomes -1. The right side below uses the same rules.
			switch (B2) {
			case 0x00:
				HandlerCanbus.update(27, new int[] { -2 });
				break;
			case 0x7F:
				HandlerCanbus.update(27, new int[] { -3 });
				break;
			default:
				if (B2 >= 31 && B2 <= 59) {
					HandlerCanbus.update(27, new int[] { B2 });
				} else {
					HandlerCanbus.update(27, new int[] { -1 });
				}
				break;
			}
			switch (B3) {
			case 0x00:
				HandlerCanbus.update(28, new int[] { -2 });
				break;
			case 0x7F:
				HandlerCanbus.update(28, new int[] { -3 });
				break;
			default:
				if (B3 >= 31 && B3 <= 59) {
					HandlerCanbus.update(28, new int[] { B3 });
				} else {
					HandlerCanbus.update(28, new int[] { -1 });
				}
				break;
			}
			HandlerCanbus.update(67, new int[] { ((datas[offset+6] >> 0) & 1) });
			HandlerCanbus.update(66, new int[] { ((datas[offset+6] >> 1) & 1) });
			HandlerCanbus.update(53, new int[] { ((datas[offset+6] >> 2) & 1) });
			HandlerCanbus.update(65, new int[] { ((datas[offset+6] >> 3) & 1) });
			HandlerCanbus.update(37, new int[] { ((datas[offset+6] >> 6) & 1) });
			// Byte 7 of the frame holds four 2-bit fields, from the lowest bits upward, for slots
			// 29 to 32.
			HandlerCanbus.update(29, new int[] { ((datas[offset+9] >> 0) & 0x03) });
			HandlerCanbus.update(30, new int[] { ((datas[offset+9] >> 2) & 0x03) });
			HandlerCanbus.update(31, new int[] { ((datas[offset+9] >> 4) & 0x03) });
			HandlerCanbus.update(32, new int[] { ((datas[offset+9] >> 6) & 0x03) });
			// 0 and 0xFF are treated as invalid and sent as 0. Otherwise the value is raw*5+600,
			// so raw 40 gives 800.
			int Temperature = (datas[offset+7] & 0xff);
			if(Temperature == 0xff || Temperature == 0){
				HandlerMain.tempOut(0);
			}else{
				HandlerMain.tempOut((Temperature)*5+600);
			}
		}
			break;
	case 0x22:// 雷达
		// Rear sensors: each raw byte is converted by CarGetRadarDistance63 before it reaches
		// HandlerMain.
		HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance63(datas[offset+2] & 0xff));
		HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance63(datas[offset+3] & 0xff));
		HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance63(datas[offset+4] & 0xff));
		HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance63(datas[offset+5] & 0xff));
		break;
	case 0x23: {// 雷达工况
		int B2 = datas[offset + 2] & 0xff;
		int B3 = datas[offset + 3] & 0xff;
		int B4 = datas[offset + 4] & 0xff;
		int B5 = datas[offset + 5] & 0xff;
		// All four front bytes at zero turn the radar display off. Otherwise the display is raised
		// only when some value differs from the previous frame and the car is not reversing.
		if (B2 == 0x00 && B3 == 0x00 && B4 == 0x00 && B5 == 0x00) {
			HandlerMain.radar(0);
		} else {
			if (Type1Xp1Data.RadarFl != B2 || Type1Xp1Data.RadarFml != B3 || Type1Xp1Data.RadarFmr != B4 || Type1Xp1Data.RadarFr != B5){
                if(mbackCar == 0 ){
                    HandlerMain.radar(1);
                    Type1Xp1Data.radarnum = 5;
                    HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                }
            }
		}
		// Stored after the comparison, so the next frame is compared against this one.
		Type1Xp1Data.RadarFl = B2;
		Type1Xp1Data.RadarFml = B3;
		Type1Xp1Data.RadarFmr = B4;
		Type1Xp1Data.RadarFr = B5;
        HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance63(datas[offset+2] & 0xff));
        HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance63(datas[offset+3] & 0xff));
        HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance63(datas[offset+4] & 0xff));
        HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance63(datas[offset+5] & 0xff));
	}
		break;
		case 0x24: {// 倒车/转向灯
			byte b0 = datas[offset+2];
			// With the driver on the right, bits 6 and 7 swap slots 1 and 2.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(2, new int[] { ((b0 >> 7) & 1) });
				HandlerCanbus.update(1, new int[] { ((b0 >> 6) & 1) });
			} else {
				HandlerCanbus.update(2, new int[] { ((b0 >> 6) & 1) });
				HandlerCanbus.update(1, new int[] { ((b0 >> 7) & 1) });
			}
			HandlerCanbus.update(4, new int[] { ((b0 >> 5) & 1) });
			HandlerCanbus.update(3, new int[] { ((b0 >> 4) & 1) });
			HandlerCanbus.update(5, new int[] { ((b0 >> 3) & 1) });
			HandlerCanbus.update(0, new int[] { ((b0 >> 2) & 1) });

			//倒车
			if (mbackCar != ((datas[offset+3] >> 0) & 1) || m360viewCar != ((datas[offset+3] >> 4) & 1)) {
				// Bit 0 of byte 3 is reverse and bit 4 is 360 view. Both are latched only on
				// change, so repeated identical frames do not restart the debounce.
				mbackCar = (datas[offset+3] >> 0) & 1;
				m360viewCar = (datas[offset+3] >> 4) & 1;
				if (DataMain.sHostbackcarEnable == 0) {
					if (mbackCar == 1 || m360viewCar == 1) {
						mbackCarCntCheck = 5;
					} else if (mbackCar == 0 && m360viewCar == 0) {
						mbackCarCntCheck = 5;
						// Restores the UI slot, the saved source volume and the video property
						// only if this class opened the car UI and it is still on top. The 100 ms
						// and 350 ms sleeps block the caller.
						if (iJumppage && JumpPage.isCarUiTop()) {
							HandlerCanbus.update(U_CAR_BACKCAR_UI, new int[] { 0 });
							HandlerSound.volSrc (SrcVolPre);
							ToolkitApp.threadSleep (100);
							ToolkitApp.threadSleep (350);
							SystemProperties.set ("persist.lesc.video.ignore", "false");
						}
						iJumppage = false;
					}
				}
			}

			// In byte 6, bit 2 is right and bit 3 is left. The timers are zeroed and then set to
			// 20 only for the one matching combination.
			int rightstate = ((datas[offset+6] >> 2) & 1);
			int leftstate = ((datas[offset+6] >> 3) & 1);
			if(HandlerCanbus.has360() && !Type1Xp1Data.rec_rightAndLeft_MCU){
				boolean bLeft = leftstate == 1 && rightstate == 0;
				boolean bRight = leftstate == 0 && rightstate == 1;
				boolean bRightAndLeft = leftstate == 1 && rightstate == 1;
				Type1Xp1Data.Lefttime = 0;
				Type1Xp1Data.Righttime = 0;
				Type1Xp1Data.LeftRighttime = 0;
				if(bLeft){
					Type1Xp1Data.Lefttime = 20;
				}
				if(bRight){
					Type1Xp1Data.Righttime = 20;
				}
				if(bRightAndLeft){
					Type1Xp1Data.LeftRighttime = 20;
				}
				ModuleMain.getInstance().turnOptions(4096, bLeft);
				ModuleMain.getInstance().turnOptions(8192, bRight);
				HandlerMain.update(139, new int[] { bRightAndLeft?1:0 });
			}
		}
			break;
		case 0x29:
			// The sub-type byte picks the layout, and other sub-types are ignored.
			switch(datas[offset + 2] & 0xFF){
				case 0x02:
					HandlerCanbus.update(
							U_CARINF_D29_T2_D1_B1,
							new int[] { ((datas[offset+3] >> 1) & 1) });
					HandlerCanbus.update(
							U_CARINF_D29_T2_D1_B0,
							new int[] { ((datas[offset+3] >> 0) & 1) });
					// The three 16-bit fields are little-endian: bytes 0x34 then 0x12 give 0x1234.
					HandlerCanbus.update(
							U_CARINF_D29_T2_D2_D3,
							new int[] { (((datas[offset+5] & 0xFF) << 8) | (datas[offset+4] & 0xFF)) });
					HandlerCanbus.update(
							U_CARINF_D29_T2_D4_D5,
							new int[] { (((datas[offset+7] & 0xFF) << 8) | (datas[offset+6] & 0xFF)) });
					HandlerCanbus.update(
							U_CARINF_D29_T2_D6_D7,
							new int[] { (((datas[offset+9] & 0xFF) << 8) | (datas[offset+8] & 0xFF)) });
					// This 24-bit field is big-endian, unlike the ones above: bytes 0x01, 0x02 and
					// 0x03 give 0x010203.
					HandlerCanbus.update(
							U_CARINF_D29_T2_D8_D10,
							new int[] { (((datas[offset+10] & 0xFF) << 16) | (datas[offset+11] & 0xFF) << 8 | (datas[offset+12] & 0xFF)) });

					break;
				case 0x03:
					HandlerCanbus.update(U_CARINF_D29_T3_D1_B70,
							new int[] { (datas[offset+3] & 0xFF) });

					HandlerCanbus.update(U_CARINF_D29_T3_D2_B70,
							new int[] { (datas[offset+4] & 0xFF) });

					HandlerCanbus.update(U_CARINF_D29_T3_D3_B70,
							new int[] { (datas[offset+5] & 0xFF) });

					HandlerCanbus.update(U_CARINF_D29_T3_D4_B70,
							new int[] { (datas[offset+6] & 0xFF) });
					HandlerCanbus.update(U_CARINF_D29_T3_D5_B70,
							new int[] { (datas[offset+7] & 0xFF) });
					HandlerCanbus.update(U_CARINF_D29_T3_D6_B70,
							new int[] { (datas[offset+8] & 0xFF) });
					HandlerCanbus.update(U_CARINF_D29_T3_D7_B70,
							new int[] { (datas[offset+9] & 0xFF) });
					HandlerCanbus.update(U_CARINF_D29_T3_D8_B70,
							new int[] { (datas[offset+10] & 0xFF) });
					HandlerCanbus.update(U_CARINF_D29_T3_D9_B70,
							new int[] { (datas[offset+11] & 0xFF) });
					break;
				default:
					break;
			}
			break;
		case 0x30:// 版本
			// Uses every byte after the id and the following byte as the version text, decoded
			// with the default charset.
			String str = new String(datas, offset + 2, len - 2);
			HandlerCanbus.canbusVer(str);
			break;
		}
	}

	@Override
	public void in() {
		// Ticks and notifications added here must match the removals in out(). The ACC tick is not
		// added here; mAccOnOff starts it.
		mSph.addTick();
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistAirControl = 0;
		CANBUS_INFO.mExistCarUI = 1;
		CANBUS_INFO.mExistCarVol = 0;
        CANBUS_INFO.mExistCarField = 0;
        CANBUS_INFO.mExistCarEq = 0;
        CANBUS_INFO.mExistRotating = 0;
        CANBUS_INFO.mExistParonama = 0;
        CANBUS_INFO.mHideRadio = 0;
		EventSound.NE_NAVI_SOUND_ON.addNotify(mCarSendNaviSound, 1);
		
		EventSound.NE_VOICE_AUDIO.addNotify (mVoiceAudio);
		
		EventBt.NE_PHONE_STATE.addNotify (BtPhoneState, 1);
		
		EventMain.NE_APP_ID.addNotify (mCarDisNormal, 1);
		
		HandlerAnalysis.add100msTick(mCarBack);
	}
	
	@Override
	public void out ()
	{
		// Removes CONTROL_CAR_ACCON as well, in case ACC sequencing was still running.
		mSph.removeTick();
		EventMain.NE_ACC_ON.removeNotify (mAccOnOff);
		
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
		EventSound.NE_NAVI_SOUND_ON.removeNotify (mCarSendNaviSound);
		
		EventBt.NE_PHONE_STATE.removeNotify (BtPhoneState);
		
		EventMain.NE_APP_ID.removeNotify (mCarDisNormal);
		
		HandlerAnalysis.remove100msTick(mCarBack);
		
		EventSound.NE_VOICE_AUDIO.removeNotify (mVoiceAudio);
	}
	
	/**
	 * Runs every 100 ms. It finishes the reverse debounce, counts down delayflag, and polls the
	 * camera radar frame.
	 */
	private Runnable mCarBack = new Runnable ()
	{
		@Override
		public void run ()
		{
			if (DataMain.sHostbackcarEnable == 0){
                // Starting from 5, six ticks bring the counter to -1, and the seventh tick (about
                // 700 ms after the change) acts. The counter then stays at -1, so the action
                // repeats on every tick until a new change.
                if(mbackCarCntCheck >= 0){
                    mbackCarCntCheck--;
                }else{
                    if (mbackCar == 1 || m360viewCar == 1) {
                        HandlerCanbus.update(U_CAR_BACKCAR_UI, new int[] { 1 });
                        // The jump happens once, because the car UI is on top afterwards.
                        // SrcVolPre is saved only here, so the exit path restores the volume from
                        // before reversing.
                        if (!JumpPage.isCarUiTop())
                        {
                            iJumppage = true;
                            SystemProperties.set ("persist.lesc.video.ignore", "true");
                            ToolkitApp.threadSleep (200);
                            JumpPage.carUI ();

                            // Scales the source volume by sBackcarPercent over sBackcarPercentMax
                            // and adds 0.5f before the int cast. When sBackcarMute is nonzero, the
                            // volume is 0.
                            int iSetVol = DataSound.sBackcarMute == 0 ? (int) ((DataSound.sVolSrc * DataSound.sBackcarPercent / DataSound.sBackcarPercentMax) + 0.5f) : 0;
                            SrcVolPre = DataSound.sVolSrc;
                            HandlerSound.volSrc (iSetVol);
                        }
                    }else{
                        // The exit path here mirrors the one in onHandle, so whichever runs first
                        // restores the volume and clears iJumppage.
                        if(mbackCar == 0 && m360viewCar == 0){
                            if(iJumppage)
                            {
                                if(JumpPage.isCarUiTop())
                                {
                                    HandlerCanbus.update(U_CAR_BACKCAR_UI, new int[] { 0 });
                                    HandlerSound.volSrc (SrcVolPre);
                                    ToolkitApp.threadSleep (100);
                                    ToolkitApp.threadSleep (350);
                                    SystemProperties.set ("persist.lesc.video.ignore", "false");
                                }
                            }
                            iJumppage = false;
                        }
                    }
                }
			}

			// After cmd 2 sets delayflag to 15, the Android volume is restored about 1.5 s later,
			// but only if app 13 is not in front by then.
			if (delayflag > 0)
			{
				delayflag--;
				if (0 == delayflag)
				{
					if (13 != DataMain.sAppId )
					{
							HandlerSound.volSrcCmd (mAndroidVol);
						
						if (SoundChangeFlag)
						{
							SoundChangeTo (false);
						}
					}
				}
			}

			if (JumpPage.isAppTop ("com.valdetra.fourcamera2") || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false))
			{
				CarRadarRequestTime++;
				if(CarRadarRequestTime >= 2){
					ToolkitDev.writeMcu (0xe3, 0x90, 0x01, 0x35);
					CarRadarRequestTime = 0;
				}
			}
		}
	};

	/**
	 * Acts only when app 13 or the car video app is in front: phone states 3 to 5 switch the sound
	 * line on, and every other state switches it off.
	 */
	private Runnable BtPhoneState = new Runnable ()
	{
		@Override
		public void run ()
		{
			if (DataMain.sAppId == 13 || JumpPage.isAppTop (DataApp.sAppCarVideoPrefix))
			{
				switch (DataBt.sPhoneState)
				{
				case 3 :
				case 4 :
				case 5 :
					
					SoundChangeTo (true);
					break;
				
				default :
					
					SoundChangeTo (false);
					break;
				}
			}
		}
	};

	/**
	 * Zero means idle. It is decremented only by mCarBack.
	 */
	int delayflag = 0;
	/**
	 * On leaving app 13, or on the first app id after ACC (appId_prev 255), it writes the same
	 * 0xb0 MCU command that CONTROL_CAR_ACCON sends. Any app id other than 13 also clears the
	 * sound line.
	 */
	private Runnable mCarDisNormal = new Runnable ()
	{
		@Override
		public void run ()
		{
			if (appId_prev != DataMain.sAppId)
			{
				if (DataMain.sAppId != 13)
				{
					if (appId_prev == 13 || (255 == appId_prev))
					{
                        ToolkitDev.writeMcu(0xe3, 0xc6, 0x02, 0xb0, 0x03);
					}
					
					if (SoundChangeFlag)
					{
						SoundChangeTo (false);
					}
				}
				
				appId_prev = DataMain.sAppId;
			}
		}
	};

	boolean SoundFlag = false;
	
	/**
	 * Does nothing while ACC is off or when the requested state equals SoundChangeFlag. Otherwise
	 * it records the flag and drives one output chosen by the platform property.
	 */
	private void SoundChangeTo(boolean flag)
	{
		if (DataMain.sAccOn != 0)
		{
			ObjApp.getMsgView().msg (LogType.CANBUS, "SoundChangeTo 1111111=== " + SoundChangeFlag);
			if (SoundChangeFlag != flag)
			{
				SoundChangeFlag = flag;
				ObjApp.getMsgView().msg (LogType.CANBUS, "SoundChangeTo 222222=== " + SoundChangeFlag);
				
				// Platforms 6316 and 6312 use IO 13, 6315 and 6318 use IO 14, 6521 uses the fan
				// command, and every other value, including an empty property, uses IO 5.
				String platform = SystemProperties.get ("ro.fyt.platform", "");
				if ("6521".equals (platform))
				{
					if (flag) {
						ToolsJni.cmd_31_fan_en(1);
					} else {
						ToolsJni.cmd_31_fan_en(0);
					}
				}
				else if ("6316".equals (platform) || "6312".equals (platform))
				{
					if (flag) {
						ToolsJni.cmd_251_Normal_Io_Set(13, 1);
					} else {
						ToolsJni.cmd_251_Normal_Io_Set(13, 0);
					}
				} 
				else if ("6315".equals (platform) || "6318".equals (platform))
				{
					if (flag) {
						ToolsJni.cmd_251_Normal_Io_Set(14, 1);
					} else {
						ToolsJni.cmd_251_Normal_Io_Set(14, 0);
					}
				} 
				else
				{
					if(flag){
					ToolsJni.cmd_251_Normal_Io_Set (5, 1);
					}else{
						ToolsJni.cmd_251_Normal_Io_Set (5, 0);
					}
				}
			}
		}
	}

	/**
	 * Inside app 13, navi sound 1 switches the line on. Navi sound 0 switches it off only when
	 * sVaAudioOccupeid is 0, and other values change nothing. Outside app 13 the line is cleared.
	 */
	private Runnable mCarSendNaviSound = new Runnable ()
	{
		@Override
		public void run ()
		{
			Soundstate=DataSound.sNaviSoundOn;
			if(DataMain.sAppId==13){
				switch(DataSound.sNaviSoundOn){
					case 0:
						if(DataMain.sVaAudioOccupeid==0)
							SoundChangeTo(false);
						break;
					case 1:
						SoundChangeTo(true);
						break;
				}
			}else if (SoundChangeFlag)
			{
				SoundChangeTo(false);
			}

		}
	};

	/**
	 * Runs on each ACC notification. It forces the platform output low without going through
	 * SoundChangeTo, which is why SoundChangeFlag is reset by hand. It then restarts the ten-step
	 * ACC sequence.
	 */
	Runnable mAccOnOff = new Runnable ()
	{
		@Override
		public void run ()
		{
			String platform = SystemProperties.get("ro.fyt.platform", "");

			if ("6521".equals(platform))
			{
				ToolsJni.cmd_31_fan_en(0);
			} else if ("6316".equals(platform) || "6312".equals(platform))
			{
				ToolsJni.cmd_251_Normal_Io_Set(13, 0);
			} else if ("6315".equals(platform) || "6318".equals(platform))
			{
				ToolsJni.cmd_251_Normal_Io_Set(14, 0);
			} else {
				ToolsJni.cmd_251_Normal_Io_Set(5, 0);
			}

			SoundChangeFlag = false;
			appId_prev = 255;
			Recvflag = 10;
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
		}
	};
	
	/**
	 * Step counter for CONTROL_CAR_ACCON, counted down once per second.
	 */
	int Recvflag = 0;
	/**
	 * From 10, ticks with values 9 to 1 do work, and the last five (5 to 1) also report sAccOn to
	 * the MCU. At 0 the tick removes itself and resets the counter to 10, so a later mAccOnOff
	 * starts the sequence again.
	 */
	Runnable CONTROL_CAR_ACCON = new Runnable ()
	{
		@Override
		public void run ()
		{
			Recvflag--;
			if(Recvflag>0){
				if(Recvflag<=5){
					ToolkitDev.writeMcu (0xe3, 0x81, 0x01, DataMain.sAccOn);
				}
				if(DataMain.sAccOn==1){
					// Re-applies every persisted setting on each step while ACC is on. The literal
					// keys match the *_SET constants below.
					setLvdsMode(mSph.get(7, 0));
					setCarUIVol(mSph.get(10, 20));
					setAndroidUIVol(mSph.get(11, 36));
					setCarVoiceAndroid(mSph.get(15, 0));
					setCarScreenType(mSph.get(16, 0));
					setCarLVDSType(mSph.get(17, 0));
					// Android volume and the two 0xc6 MCU commands are sent only while neither app
					// 13 nor the car video app is in front.
					if (!JumpPage.isAppTop (DataApp.sAppCarVideoPrefix) && DataMain.sAppId != 13)
					{
						HandlerSound.volSrcCmd (mAndroidVol);
						ToolkitDev.writeMcu (0xe3, 0xc6, 0x02, 0xb5, 0x00);
						ToolkitDev.writeMcu(0xe3, 0xc6, 0x02, 0xb0, 0x03);
					}
				}
			}else{
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 10;
			}
		}
	};
	
	
	// 状态切换
	int Soundstate = 0;
	// 语音状态切换
	int VaSoundstate = 0;
	boolean Audiojumpcarui = false;

	/**
	 * Mirrors the last state sent by SoundChangeTo. Callers check it to avoid redundant off
	 * requests.
	 */
	boolean SoundChangeFlag = false;

	/**
	 * Reacts only to changes of sVoiceOn. During phone states 3 to 5 the new value is still
	 * recorded but nothing is switched. Inside app 13, voice off releases the line only when navi
	 * sound is also off.
	 */
	private final INotify mVoiceAudio = new INotify ()
	{
		@Override
		public void onNotify (Object arg1)
		{
			if (VaSoundstate != DataSound.sVoiceOn)
			{
				VaSoundstate = DataSound.sVoiceOn;
				switch (DataBt.sPhoneState)
				{
				case 3 :
				case 4 :
				case 5 :
					break;


				default:
					if(DataMain.sAppId == 13){
						switch (DataSound.sVoiceOn){
							case 0:
								if(DataSound.sNaviSoundOn==0)
									SoundChangeTo(false);
								break;
							case 1:
								SoundChangeTo(true);
								break;
						}
					}
					else if (SoundChangeFlag)
					{
						SoundChangeTo(false);
					}
					break;
				}
			}
		}
	};
	
	/**
	 * Keys into mSph. They are shared with the literal keys used in CONTROL_CAR_ACCON and
	 * setLvdsMode.
	 */
	private final int CAR_LVDS_MODE_SET = 7;
	private final int CAR_SCREEN_W_SET = 8;
	private final int CAR_SCREEN_H_SET = 9;
	private final int CAR_UI_VOL_SET = 10;
	private final int ANDROID_UI_VOL_SET = 11;
	private final int CAR_VOICE_ANDROID_SET = 15;
	private final int CAR_SCREEN_TYPE_SET = 16;
	private final int CAR_LVDS_TYPE_SET = 17;

	/**
	 * Per-class preference store, named after the runtime class.
	 */
	private SharedPreferencesHelper mSph = new SharedPreferencesHelper(
			getClass().getSimpleName(), 32);

	/**
	 * Each setter first publishes the slot value, then sends any MCU write, then updates the
	 * field, and persists the value only when it differs from the stored one, using putDelay.
	 */
	private void setCarLVDSType(int value) {
		HandlerCanbus.update(U_CAR_LVDS_TYPE, new int[] { value });
		ToolkitDev.writeMcu(0xe3, 0xc6, 0x02, 0xb6, value);
		mCarLVDSType = value;
		if ((mSph.get(CAR_LVDS_TYPE_SET, 0) != mCarLVDSType)) {
			mSph.putDelay(CAR_LVDS_TYPE_SET, mCarLVDSType);
		}
	}

	private void setCarScreenType(int value) {
		HandlerCanbus.update(U_CAR_SCREEN_TYPE, new int[] { value });
		ToolkitDev.writeMcu(0xe3, 0xa8, 0x05, value, 0, 0, 0, 0);
		mCarScreenType = value;
		if ((mSph.get(CAR_SCREEN_TYPE_SET, 0) != mCarScreenType)) {
			mSph.putDelay(CAR_SCREEN_TYPE_SET, mCarScreenType);
		}
	}

	private void setCarVoiceAndroid(int value) {
		HandlerCanbus.update(U_CAR_VOICE_ANDROID, new int[] { value });
		mCarVoiceAndroid = value;
		if ((mSph.get(CAR_VOICE_ANDROID_SET, 0) != mCarVoiceAndroid)) {
			mSph.putDelay(CAR_VOICE_ANDROID_SET, mCarVoiceAndroid);
		}
	}

	private void setAndroidUIVol(int value) {
		HandlerCanbus.update(U_CAR_ANDROID_UI_VOL, new int[] { value });
		mAndroidVol = value;
		if ((mSph.get(ANDROID_UI_VOL_SET, 36) != mAndroidVol)) {
			mSph.putDelay(ANDROID_UI_VOL_SET, mAndroidVol);
		}
	}

	private void setCarUIVol(int value) {
		HandlerCanbus.update(U_CAR_UI_VOL, new int[] { value });
		mCarUIVol = value;
		if ((mSph.get(CAR_UI_VOL_SET, 20) != mCarUIVol)) {
			mSph.putDelay(CAR_UI_VOL_SET, mCarUIVol);
		}
	}

	private void setCarScreenW(int value) {
		// Only the published slot is masked to 16 bits. The system property and the stored value
		// keep the full int, so 0x10500 is published as 0x0500 but stored as 0x10500.
		HandlerCanbus.update(U_CAR_SCREEN_W, new int[] { 0xFFFF & value });
		mCarScreenW = value;
		if ((mSph.get(CAR_SCREEN_W_SET, 0) != mCarScreenW)) {
			String W = String.format(Locale.US, "%d", mCarScreenW);
			SystemProperties.set("persist.sys.width", W);
			mSph.putDelay(CAR_SCREEN_W_SET, mCarScreenW);
		}
	}

	private void setCarScreenH(int value) {
		HandlerCanbus.update(U_CAR_SCREEN_H, new int[] { 0xFFFF & value });
		mCarScreenH = value;
		if ((mSph.get(CAR_SCREEN_H_SET, 0) != mCarScreenH)) {
			String H = String.format(Locale.US, "%d", mCarScreenH);
			SystemProperties.set("persist.sys.height", H);
			mSph.putDelay(CAR_SCREEN_H_SET, mCarScreenH);
		}
	}

	/**
	 * Modes 0 to 3 each pass a fixed argument to check926 on a Chip8918 found as image device type
	 * 15. Any other mode, or a missing or different device, is only published and persisted.
	 */
	private void setLvdsMode(int value) {
		HandlerCanbus.update(U_CAR_LVDS_MODE, new int[] { value });
		mLvdsMode = value;
		ImageDevice2 dev = DeviceManager.getManager().findImageDevice2ByType(15);
		if (dev != null && dev instanceof Chip8918) {
			switch (mLvdsMode) {
			case 0:
				((Chip8918) dev).check926(-1);
				break;
			case 1:
				((Chip8918) dev).check926(0xde);
				break;
			case 2:
				((Chip8918) dev).check926(0xda);
				break;
			case 3:
				((Chip8918) dev).check926(0xdb);
				break;
			default:
				break;
			}
		}
		if ((mSph.get(7, 0) != mLvdsMode)) {
			mSph.putDelay(7, mLvdsMode);
		}
	}

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		// Entry point for client commands. It indexes ints directly, so callers must supply as
		// many elements as each case reads.
		switch (what) {
		case 0:

			// Only the low byte of ints[0] selects the setting. Values other than the six listed
			// are ignored, and screen size is set only through case 5.
			if ((ints[0] &0xFF) == 254)
			{
				setLvdsMode(ints[1]);
			}
			else if ((ints[0] &0xFF) == 253)
			{
				setCarUIVol(ints[1]);
			}
			else if ((ints[0] &0xFF) == 252)
			{
				setAndroidUIVol(ints[1]);
			}
			else if ((ints[0] &0xFF) == 247)
			{
				setCarVoiceAndroid(ints[1]);
			}
			else if ((ints[0] &0xFF) == 246)
			{
				setCarScreenType(ints[1]);
			}
			else if ((ints[0] &0xFF) == 245)
			{
				setCarLVDSType(ints[1]);
			}
			break;
		case 1:
			ToolkitDev.writeMcu (0xe3, 0xa7, 0x05, ints[0], ints[1], ints[2], ints[3], ints[4]);
			break;
		// ints[0] == 0 applies the car UI volume unless the video-ignore property is set, and
		// switches the sound line on during a call. Any other value schedules the delayed Android
		// volume restore. In both cases the two ints are then forwarded to the MCU.
		case 2 :
			if (ints[0] == 0){
				if (!SystemProperties.getBoolean ("persist.lesc.video.ignore", false)){
					HandlerSound.volSrcCmd (mCarUIVol);
				}
				switch (DataBt.sPhoneState)
				{
				case 3 :
				case 4 :
				case 5 :
					if (!SoundChangeFlag) {
						SoundChangeTo(true);
					}
					break;
				default:
					break;
				}
			}else{
				
				delayflag = 15;
			}
			
			ToolkitDev.writeMcu (0xe3, 0xc6, 0x02, ints[0], ints[1]);
			break ;
		// Width is applied before height, and each writes its own system property only when the
		// value changes.
		case 5: {
			setCarScreenW(ints[0]);
			setCarScreenH(ints[1]);
		}
			break;
		// The value is forwarded to callback id 1001 only when sAirWindowEnable is 1.
		case 6:
            if (DataCanbus.sAirWindowEnable == 1) {
                ModuleCallbackList.update(DataCanbus.MCLS, 1001, ints[0]);
            }
			break;
		case 7:
			
			ToolkitDev.writeMcu (0xe3, 0x90, 0x02, ints[0], ints[1]);
			break ;
		default:
			break;
		}
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] objs, String[] str)
			throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int key, int value)
			throws RemoteException {
		// Pushes the current slot value to the new callback at once. Keys outside 0 to U_CNT_MAX-1
		// are ignored, which keeps the DATA index in range.
		if(key >= 0 && key < U_CNT_MAX){
			ModuleCallbackList.update(callback, key, new int[]{DataCanbus.DATA[key]});
		}
	}
}
