/*
 * Decodes frames from the car's CAN adapter, passed to onHandle as a byte array with the frame
 * type at buf[off], into key events, door, light, speed and radar updates, and sends settings and
 * commands back to the MCU from cmd through ToolkitDev.writeMcu. in() registers the event
 * notifications and a 100 ms tick, and out() removes each of them. The reverse and 360-view bits
 * that onHandle decodes are acted on by the mCarBack tick after a countdown, which opens the car
 * UI, lowers source volume and later restores it. The app, navigation, voice and phone callbacks
 * share SoundChangeFlag and route through SoundChangeTo, which switches a platform-specific output
 * only while ACC is on. Five user settings live in mSph and are reapplied on ACC-on by the
 * CONTROL_CAR_ACCON tick.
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
import module.sound.DataSound;
import module.sound.EventSound;
import module.sound.HandlerSound;

import util.INotify;
import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.log.LogType;

public class CAR_0455_LZ_Mazda_Screen_All extends CanbusBase {
	/**
	 * Update codes passed to HandlerCanbus.update; register() serves codes 0 to 117, so every code
	 * here must stay below U_CNT_MAX.
	 */
	public static final int U_CAR_LIGHT_NEAR = 98;
	public static final int U_CAR_LIGHT_FAR = 99;
	public static final int U_CAR_LIGHT_LEFT = 100;
	public static final int U_CAR_LIGHT_RIGHT = 101;
	public static final int U_CAR_BELT_STATE = 102;
	public static final int U_CAR_FOOTBRAKE_STATE = 103;
	public static final int U_CAR_HANDBRAKE_STATE = 104;

	public static final int U_CAR_CUR_SPEED = 105;
	public static final int U_CAR_OIL_REMAINED = 106;

	public static final int U_CAR_EN_SPEED = 107;
	public static final int U_CAR_TOTAL_MILE = 108;

	public static final int U_CAR_UI_VOL = 109;
	public static final int U_CAR_ANDROID_UI_VOL = 110;
	public static final int U_CAR_VOICE_ANDROID = 111;
	public static final int U_CAR_D38_D1_B70 = 112;
	public static final int U_CAR_ALLSCREEN_ON = 113;
	public static final int U_CAR_PTO_CARUI_ON = 114;
	public static final int U_CAR_BACKCAR_DELAY_ON = 115;
	public static final int U_CAR_D38_D2_B70 = 116;
	public static final int U_CAR_BACKCAR_UI = 117;

	public static final int U_CNT_MAX = 118;

	/**
	 * Static, so shared by every instance; the defaults 0x14 and 0x24 equal 20 and 36, the same
	 * fallbacks CONTROL_CAR_ACCON uses when reading mSph.
	 */
	private static int mCarUIVol = 0x14, mAndroidVol = 0x24, mCarVoiceAndroid = 0, mCarAllScreenOn = 0,
			mCarPToCarUIOn = 0;

	/**
	 * Last app id mCarDisNormal acted on; the 0xFF start makes the first notification count as a
	 * change unless the id is 255.
	 */
	static int appId_prev = 0xFF;
	/**
	 * Row index in KeyCanKeyTable of the last pressed non-zero key, used to send the matching
	 * release; 0xFF means no release is pending.
	 */
	int TemCanKey = 0xFF;
	/**
	 * Reverse bit (frame 0x24, byte 3 bit 2); m360viewCar is bit 6 and mRadarCar bit 7 of the same
	 * byte.
	 */
	int mbackCar = 0;
	/**
	 * Tick countdown set to 5 whenever the reverse or 360-view bits change, delaying mCarBack's
	 * action.
	 */
	int mbackCarCntCheck = 0;
	int m360viewCar = 0;
	int mRadarCar = 0;

	/**
	 * Set only when mCarBack opened the car UI for reverse; the exit paths restore volume and the
	 * video property only while it is true.
	 */
	private boolean iJumppage = false;

	/**
	 * Set when the radar bit opened the car UI, so only that jump is undone by key 6 when the
	 * radar bit drops.
	 */
	private boolean iPJumppage = false;

	int SrcVolPre = 0;

	/**
	 * Makes the volume drop happen once per reverse session and the restore only after a drop.
	 */
	boolean mBackCarVolSet = false;

	int CanKey = 0;

	/**
	 * Rows of {CAN key code, key event code}, searched linearly on column 0; column 1 feeds the
	 * default key branch. Codes absent here, such as 21 and 22, leave the scan index at the table
	 * length.
	 */
	int[][] KeyCanKeyTable = new int[][] { { 0, -1 }, { 1, 34 }, { 2, 35 }, { 3, 32 }, { 4, 33 }, { 5, 82 },
			{ 6, 81 }, { 7, 80 }, { 8, 5 }, { 9, 54 }, { 10, -1 }, { 11, 18 }, { 12, 6 }, { 13, 55 }, { 14, 1 },
			{ 15, 38 }, { 16, 2 }, { 17, 18 }, { 18, 26 }, { 19, 50 }, { 20, 13 }, { 23, 3 }, { 24, 4 }, { 25, 16 },
			{ 26, 0 }, { 27, -1 }, };

	/**
	 * Last byte 3 value for keys 0x08, 0x0C and 0x10; the three keys share it, so a transition is
	 * judged against whichever of them was seen last.
	 */
	int pressstate = 0;
	/**
	 * Mirrors DataMain.sLamplet onto update code 99, the same code as U_CAR_LIGHT_FAR; values
	 * other than 0 or 1 publish nothing.
	 */
	private Runnable D1Changed = new Runnable() {

		@Override
		public void run() {
			switch (DataMain.sLamplet) {
			case 0:
				HandlerCanbus.update(99, new int[] { 0 });
				break;
			case 1:
				HandlerCanbus.update(99, new int[] { 1 });
				break;
			}
		}
	};

	/**
	 * Counts mCarBack ticks while the four-camera app is on top or its property is true; every
	 * second tick sends a request, about once per 200 ms.
	 */
	int CarRadarRequestTime = 0;
	/**
	 * Runs every 100 ms from in(); the reverse handling applies only when
	 * DataMain.sHostbackcarEnable is 0.
	 */
	private Runnable mCarBack = new Runnable() {
		public void run() {
			if (DataMain.sHostbackcarEnable == 0) {
				// After a reset to 5 this decrements to -1 over six ticks, about 600 ms, before
				// either branch below can run; it then stays at -1 until the next change.
				if (mbackCarCntCheck >= 0)
					mbackCarCntCheck--;
				else if (((mbackCar == 1) || (m360viewCar == 1)) && !mBackCarVolSet) {
					HandlerCanbus.update(117, new int[] { 1 });
					if (!JumpPage.isCarUiTop()) {
						iJumppage = true;
						// The property is raised before the jump and cleared on exit; cmd case 2
						// reads it to skip the car UI volume command. The thread sleeps 200 ms
						// before switching.
						SystemProperties.set("persist.lesc.video.ignore", "true");
						ToolkitApp.threadSleep(200);
						JumpPage.carUI();
					}

					HandlerMain.radar(0);
					// Scales source volume by sBackcarPercent / sBackcarPercentMax and adds 0.5
					// before the int cast truncates, so it rounds; for example 30 * 50 / 100 = 15,
					// plus 0.5, gives 15. A non-zero sBackcarMute gives 0.
					int temp = (int) (DataSound.sBackcarMute == 0
							? (DataSound.sVolSrc * DataSound.sBackcarPercent / DataSound.sBackcarPercentMax
									+ 0.5f)
							: 0);
					// Saved before lowering so both exit paths can restore it.
					SrcVolPre = DataSound.sVolSrc;
					HandlerSound.volSrc(temp);
					mBackCarVolSet = true;

				} else if ((mbackCar == 0) && (m360viewCar == 0)) {
					// Exit branch, reached once the countdown has expired with both bits clear;
					// volume and property are restored only if this tick opened the car UI.
					HandlerCanbus.update(117, new int[] { 0 });
					if (iJumppage) {
						HandlerSound.volSrc(SrcVolPre);
						ToolkitApp.threadSleep(350);
						SystemProperties.set("persist.lesc.video.ignore", "false");
					}
					iJumppage = false;
				}
			}

			// cmd case 2 sets this to 15 for a non-zero state, so about 1.5 s later the Android
			// volume is sent and the output is turned off, unless app id 13 is current.
			if (delayflag > 0) {
				delayflag--;
				if ((delayflag == 0) && (DataMain.sAppId != 13)) {
					HandlerSound.volSrcCmd(mAndroidVol);
					if (SoundChangeFlag)
						SoundChangeTo(false);
				}
			}

			if (JumpPage.isAppTop("com.valdetra.fourcamera2") ||
			SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
				CarRadarRequestTime++;
				if (CarRadarRequestTime >= 2) {
					ToolkitDev.writeMcu(0xe3, 0x90, 2, 0x29, 0);
					CarRadarRequestTime = 0;
				}
			}

		}
	};
	int Soundstate;

	/**
	 * On navigation sound change: with app id 13 current, navi on enables the output and navi off
	 * disables it only when sVaAudioOccupeid is 0; in any other app the output is turned off if
	 * on.
	 */
	private Runnable mCarSendNaviSound = new Runnable() {

		@Override
		public void run() {
			Soundstate = DataSound.sNaviSoundOn;
			ObjApp.getMsgView().msg(LogType.CANBUS, "mCarSendNaviSound DataSound.sNaviSoundOn= " + DataSound.sNaviSoundOn);

			if (DataMain.sAppId == 13) {
				switch (DataSound.sNaviSoundOn) {
				case 0:
					if (DataMain.sVaAudioOccupeid == 0) {
						SoundChangeTo(false);
					}
					break;
				case 1:
					SoundChangeTo(true);
					break;
				default:
					break;
				}
			} else {
				if (SoundChangeFlag == true)
					SoundChangeTo(false);
			}

		}
	};
	/**
	 * Last sVoiceOn value seen, so the voice notification acts only on a change.
	 */
	int VaSoundstate = 0;

	// Registered in in() and removed in out(), so both must use the same instance
	private final INotify mVoiceAudioNotify = new INotify() {

		@Override
		public void onNotify(Object value) {
			if (VaSoundstate != DataSound.sVoiceOn) {
				VaSoundstate = DataSound.sVoiceOn;
				// Phone states 3 to 5 leave the output alone here; BtPhoneState is the callback
				// that enables it for those states.
				switch (DataBt.sPhoneState) {
				case 3:
				case 4:
				case 5:
					break;
				default:

					if (DataMain.sAppId == 13) {
						switch (DataSound.sVoiceOn) {
						case 0:
							if (DataSound.sNaviSoundOn == 0) {
								SoundChangeTo(false);
							}
							break;
						case 1:
							SoundChangeTo(true);
							break;
						default:
							break;
						}
					} else {
						if (SoundChangeFlag == true)
							SoundChangeTo(false);
					}
					break;
				}
			}
		}
	};


	/**
	 * Acts only while app id 13 is current or the car video app is on top: phone states 3 to 5
	 * enable the output, all others disable it.
	 */
	private Runnable BtPhoneState = new Runnable() {

		@Override
		public void run() {
			if ((DataMain.sAppId == 13) || JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
				switch (DataBt.sPhoneState) {
				case 3:
				case 4:
				case 5:
					SoundChangeTo(true);
					break;
				default:
					SoundChangeTo(false);
					break;
				}
			}
		}
	};

	int delayflag = 0;
	/**
	 * On an app id change: leaving app 13 resends mAndroidVol, and any app other than 13 turns the
	 * output off if on; the new id is then remembered.
	 */
	private Runnable mCarDisNormal = new Runnable() {

		@Override
		public void run() {
			if (appId_prev != DataMain.sAppId) {
				if (DataMain.sAppId != 13) {
					if (appId_prev == 13) {
						HandlerSound.volSrcCmd(mAndroidVol);
					}

					if (SoundChangeFlag == true)
						SoundChangeTo(false);
				}
				appId_prev = DataMain.sAppId;
			}

		}
	};


	boolean Audiojumpcarui = false;
	/**
	 * Last level SoundChangeTo drove; compared there so repeated requests with the same level do
	 * nothing.
	 */
	boolean SoundChangeFlag = false;
	boolean SoundFlag = false;


	/**
	 * The preference store is named after the class's simple name; in() and out() add and remove
	 * its tick.
	 */
	public CAR_0455_LZ_Mazda_Screen_All() {
		mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
	}



	/**
	 * Keys under which the five settings are stored in mSph.
	 */
	private final int CAR_UI_VOL_SET = 10;
	private final int ANDROID_UI_VOL_SET = 11;
	private final int CAR_VOICE_ANDROID_SET = 15;
	private final int CAR_ALLSCREEN_ON_SET = 23;
	private final int CAR_PTOCARUI_ON_SET = 25;
	private SharedPreferencesHelper mSph;

	/**
	 * Step counter for CONTROL_CAR_ACCON: 5 while it runs, 6 once it finishes. Starting at 0, it
	 * makes radar-triggered jumps in onHandle wait until the first ACC sequence has ended.
	 */
	int Recvflag = 0;
	Runnable mAccOnOff = new Runnable() {

		@Override
		public void run() {

			// Driving the output low here also clears SoundChangeFlag, so a later
			// SoundChangeTo(true) drives it high again.
			SoundChangeFlag = false;
			// Same platform-to-output mapping as SoundChangeTo, driven low directly here,
			// bypassing its ACC check.
			String platform = SystemProperties.get("ro.fyt.platform", "");
			if ("6521".equals(platform)) {
				ToolsJni.cmd_31_fan_en(0);
			} else if ("6316".equals(platform) || "6312".equals(platform)) {
				ToolsJni.cmd_251_Normal_Io_Set(13, 0);
			} else if ("6315".equals(platform) || "6318".equals(platform)) {
				ToolsJni.cmd_251_Normal_Io_Set(14, 0);
			} else {
				ToolsJni.cmd_251_Normal_Io_Set(5, 0);

			}
			// With Recvflag at 5 the 1 s tick decrements to 4, 3, 2 and 1, sending on each of
			// those four runs; the fifth run reaches 0, removes the tick and sets 6.
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag = 5;
		}
	};


	Runnable CONTROL_CAR_ACCON = new Runnable() {
		public void run() {
			Recvflag--;
			if (Recvflag > 0) {
				// Each run reports the ACC state; when ACC is on it also sends three requests and
				// reapplies the five stored settings.
				ToolkitDev.writeMcu(0xe3, 0x81, 1, DataMain.sAccOn);
				if (DataMain.sAccOn == 1) {

					ToolkitDev.writeMcu(0xe3, 0x90, 2, 0x30, 0);
					ToolkitDev.writeMcu(0xe3, 0x90, 2, 0x38, 0);
					ToolkitDev.writeMcu(0xe3, 0x90, 2, 0x35, 0);
					setCarUIVol(mSph.get(CAR_UI_VOL_SET, 20));
					setAndroidUIVol(mSph.get(ANDROID_UI_VOL_SET, 36));
					setCarVoiceAndroid(mSph.get(CAR_VOICE_ANDROID_SET, 0));
					setCarAllScreenOn(mSph.get(CAR_ALLSCREEN_ON_SET, 0));
					setCarPToCaruiOn(mSph.get(CAR_PTOCARUI_ON_SET, 0));
					// The Android volume and the following MCU write are sent only when neither
					// the car video app nor app id 13 is in front.
					if ((!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) && (DataMain.sAppId != 13)) {
						ObjApp.getMsgView().msg(LogType.CANBUS,
								"HandlerSound.volSrcCmd 3333333  = " + mAndroidVol + "----DataMain.sAppId = " + DataMain.sAppId);
						HandlerSound.volSrcCmd(mAndroidVol);
						ToolkitDev.writeMcu(0xe3, 0xc0, 2, 1, 0);
					}
				}
			} else {
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 6;
			}
		}
	};

	/**
	 * buf[off] is the frame type and the payload starts at off + 2; frame 0x35 reads through off +
	 * 14.
	 */
	public void onHandle(byte[] buf, int off, int size) {
		switch (buf[off]) {
		// Passes byte 3 and the inverse of bit 0 of byte 2 to HandguijNew2.
		case 0x29:
			HandlerCanbus.HandguijNew2(((buf[off + 3])), 0,
					(buf[off + 2] & 0x01) == 0x01 ? 0 : 1, 0x32);
			break;
		case 0x20:
			/**********************************************
			 * 按键相关*
			 **********************************************/
			CanKey = (buf[off + 2]) & 0xFF;
			int i;
			// i ends at the matching row or at the table length; key 0 matches row 0 but does not
			// set TemCanKey, so it never creates a pending release.
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0]) {
					if (CanKey != 0)
						TemCanKey = i;
					break;
				}
			}
			switch (CanKey) {
			// Acts on a change of byte 3: 1 then 2 sends key 5 when the car video app is on top
			// and neither reverse nor 360 view is active, or else opens the car UI; 1 then 0
			// outside the car video app sends key 5.
			case 0x08: // jump car ui
				if (pressstate != (buf[off + 3])) {
					if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
						if (((buf[off + 3]) == 2) && (pressstate == 1)) {
							if ((mbackCar == 0) && (m360viewCar == 0)) {
								HandlerAnalysis.keyEvent(5, 0);
								HandlerAnalysis.keyEvent(5, 1);
							}
						}
					} else {
						if (((buf[off + 3]) == 2) && (pressstate == 1)) {
							JumpPage.carUI();
						} else if (((buf[off + 3]) == 0) && (pressstate == 1)) {
							HandlerAnalysis.keyEvent(5, 0);
							HandlerAnalysis.keyEvent(5, 1);
						}
					}
					pressstate = (buf[off + 3]);
				}
				break;
			// Opens the car UI on press (byte 3 equal to 1) unless the car video app is already on
			// top.
			case 0x0A: // car ui key
				if (((buf[off + 3]) & 0xFF) == 1) {
					if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
						JumpPage.carUI();
					}
				}
				break;
			// Same press handling as key 0x08, with the same pressstate shared between them.
			case 0x0C:
				if (pressstate != (buf[off + 3])) {
					if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
						if (((buf[off + 3]) == 2) && (pressstate == 1)) {
							if ((mbackCar == 0) && (m360viewCar == 0)) {
								HandlerAnalysis.keyEvent(5, 0);
								HandlerAnalysis.keyEvent(5, 1);
							}
						}
					} else {
						if (((buf[off + 3]) == 2) && (pressstate == 1)) {
							JumpPage.carUI();
						} else if (((buf[off + 3]) == 0) && (pressstate == 1)) {
							HandlerAnalysis.keyEvent(5, 0);
							HandlerAnalysis.keyEvent(5, 1);
						}
					}
					pressstate = (buf[off + 3]);
				}
				break;
			// Keys 0x0D, 0x0E and 0x0F send a fixed key event on press, only while the car video
			// app is not on top.
			case 0x0D:
				if (((buf[off + 3]) & 0xFF) == 1) {
					if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
						HandlerAnalysis.keyEvent(55, 0);
						HandlerAnalysis.keyEvent(55, 1);
					}
				}
				break;
			case 0x0E:
				if (((buf[off + 3]) & 0xFF) == 1) {
					if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
						HandlerAnalysis.keyEvent(1, 0);
						HandlerAnalysis.keyEvent(1, 1);
					}
				}
				break;
			case 0x0F:
				if (((buf[off + 3]) & 0xFF) == 1) {
					if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
						HandlerAnalysis.keyEvent(38, 0);
						HandlerAnalysis.keyEvent(38, 1);
					}
				}
				break;
			// Like 0x08, except a 1 then 0 transition outside the car video app sends nothing.
			case 0x10:
				if (pressstate != (buf[off + 3])) {
					if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
						if (((buf[off + 3]) == 2) && (pressstate == 1)) {
							if ((mbackCar == 0) && (m360viewCar == 0)) {
								HandlerAnalysis.keyEvent(5, 0);
								HandlerAnalysis.keyEvent(5, 1);
							}
						}
					} else {
						if (((buf[off + 3]) == 2) && (pressstate == 1)) {
							JumpPage.carUI();
						}
					}
					pressstate = (buf[off + 3]);
				}
				break;
			// Keys 0x15, 0x16 and 0x1A are forwarded only while the voice setting is 1.
			case 0x15:
				if (mCarVoiceAndroid == 1) {
					if (((buf[off + 3]) & 0xFF) == 1) {
						HandlerAnalysis.keyEvent(7, 0);
						HandlerAnalysis.keyEvent(7, 1);
					}
				}
				break;
			case 0x16:
				if (mCarVoiceAndroid == 1) {
					if (((buf[off + 3]) & 0xFF) == 1) {
						HandlerAnalysis.keyEvent(8, 0);
						HandlerAnalysis.keyEvent(8, 1);
					}
				}
				break;
			case 0x1A:
				if (mCarVoiceAndroid == 1) {
					if (((buf[off + 3]) & 0xFF) == 1) {
						HandlerAnalysis.keyEvent(12, 0);
						HandlerAnalysis.keyEvent(12, 1);
					}
				}
				break;
			// Byte 3 of 1 sends the table's press for row i, and 0 sends the release for the
			// remembered row; for example CAN key 23 sits in row 21 and gives key event 3.
			default:
				if (((buf[off + 3]) & 0xFF) == 1) {
					// key down
					if (i < KeyCanKeyTable.length)
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
				} else if (((buf[off + 3]) & 0xFF) == 0) {
					// key up
					if ((TemCanKey < KeyCanKeyTable.length) && (TemCanKey != 0xFF)) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					}
					TemCanKey = 0xFF;
				}
				break;

			}
			break;

		case 0x22:
			// Rear radar: bytes 2 to 5 go left to right, the outer sensors through
			// CarGetRadarDistance34 and the middle ones through CarGetRadarDistance.
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance34(buf[off + 2] & 0xff));
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(buf[off + 3] & 0xff));
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(buf[off + 4] & 0xff));
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance34(buf[off + 5] & 0xff));
			break;

		case 0x24:
			/*******************************
			 * 车门状态
			 ********************/
			if (DataCanbus.sDriverOnRight == 0) {
				// Bits 7 and 6 of byte 2 go to door codes 2 and 1, swapped when the driver sits on
				// the right.
				HandlerCanbus.update(0x02, new int[] { (buf[off + 2] >> 7) & 1 });
				HandlerCanbus.update(0x01, new int[] { (buf[off + 2] >> 6) & 1 });
			} else {
				HandlerCanbus.update(0x02, new int[] { (buf[off + 2] >> 6) & 1 });
				HandlerCanbus.update(0x01, new int[] { (buf[off + 2] >> 7) & 1 });

			}
			/*******************************
			 * 后盖状态 引擎盖状态
			 ********************/
			HandlerCanbus.update(0x04, new int[] { (buf[off + 2] >> 5) & 1 }); // 后盖开关
			HandlerCanbus.update(0x03, new int[] { (buf[off + 2] >> 4) & 1 }); // 引擎盖开关
			// Bits 3 and 2 of byte 2 go to update codes 5 and 0.
			HandlerCanbus.update(0x05, new int[] { (buf[off + 2] >> 3) & 1 });
			HandlerCanbus.update(0x00, new int[] { (buf[off + 2] >> 2) & 1 });

			// Seat belt is bit 5 and handbrake bit 3 of byte 3.
			HandlerCanbus.update(U_CAR_BELT_STATE, new int[] { (buf[off + 3] >> 5) & 0x01 });
			HandlerCanbus.update(U_CAR_HANDBRAKE_STATE, new int[] { (buf[off + 3] >> 3) & 0x01 });
			// Only a change of either bit acts; entering reverse just restarts the countdown, and
			// leaving it also restores volume and clears the UI state at once.
			if ((mbackCar != ((buf[off + 3] >> 2) & 0x01))
					|| (m360viewCar != ((buf[off + 3] >> 6) & 0x01))) {
				mbackCar = ((buf[off + 3] >> 2) & 0x01);
				m360viewCar = ((buf[off + 3] >> 6) & 0x01);
				if (DataMain.sHostbackcarEnable == 0) {
					if ((mbackCar == 1) || (m360viewCar == 1)) {
						mbackCarCntCheck = 5;

					} else if ((mbackCar == 0) && (m360viewCar == 0)) {
						// On leaving reverse, a lowered volume is restored here at once, and the
						// restart of the countdown keeps the tick from acting until it expires.
						mbackCarCntCheck = 5;
						if (mBackCarVolSet)
							HandlerSound.volSrc(SrcVolPre);
						mBackCarVolSet = false;
						ObjApp.getMsgView().msg(LogType.CANBUS,
								"Out iJumppage = " + iJumppage + " ----JumpPage.isCarUiTop() = " + JumpPage.isCarUiTop());
						HandlerCanbus.update(U_CAR_BACKCAR_UI, new int[] { 0 });
						if (iJumppage) {
							ToolkitApp.threadSleep(350);
							SystemProperties.set("persist.lesc.video.ignore", "false");

						}
						iJumppage = false;
					}
				}
			}

			// A rising radar bit with no reverse, once the ACC sequence has ended, opens the car
			// UI or shows the radar depending on mCarPToCarUIOn; any other change undoes that.
			if (mRadarCar != ((buf[off + 3] >> 7) & 0x01)) {
				mRadarCar = ((buf[off + 3] >> 7) & 0x01);
				if ((mRadarCar == 1) && (mbackCar == 0) && (Recvflag == 0x6)) {
					if (mCarPToCarUIOn == 1) {
						if (!JumpPage.isCarUiTop()) {
							iPJumppage = true;
							JumpPage.carUI();
						}

					} else {
						HandlerMain.radar(1);
					}
				} else {
					if (mCarPToCarUIOn == 1) {
						if (iPJumppage) {
							if (JumpPage.isCarUiTop()) {
								HandlerAnalysis.keyEvent(6, 0);
								HandlerAnalysis.keyEvent(6, 1);
							}
						}
						iPJumppage = false;
					} else {
						HandlerMain.radar(0);
					}
				}
			}

			break;
		case 0x23:
			// Front radar: all four bytes zero hides the radar; otherwise a change from the stored
			// values, with radar on and no reverse, shows it and starts the radar tick with
			// radarnum 8.
			int t = 0;
			t = (buf[off + 2]) & 0xFF;
			int R = (buf[off + 3]) & 0xFF;
			int FR = (buf[off + 4]) & 0xFF;
			int FL = (buf[off + 5]) & 0xFF;
			if ((t == 0) && (R == 0) && (FR == 0) && (FL == 0)) {
				HandlerMain.radar(0);
			} else if (((Type1Xp1Data.RadarFl != t) || (Type1Xp1Data.RadarFml != R)
					|| (Type1Xp1Data.RadarFmr != FR) || (Type1Xp1Data.RadarFr != FL))) {
				if ((mRadarCar == 1) && (mbackCar == 0)) {
					HandlerMain.radar(1);
					Type1Xp1Data.radarnum = 8;
					HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
				}
			}
			// Raw bytes kept for the next comparison: byte 2 goes to RadarFl and byte 5 to
			// RadarFr, matching the radarFl and radarFr calls below.
			Type1Xp1Data.RadarFl = t;
			Type1Xp1Data.RadarFml = R;
			Type1Xp1Data.RadarFmr = FR;
			Type1Xp1Data.RadarFr = FL;
			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance34(buf[off + 2] & 0xff));
			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(buf[off + 3] & 0xff));
			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(buf[off + 4] & 0xff));
			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance34(buf[off + 5] & 0xff));

			break;
		case 0x35:
			/*******************************
			 * 车灯
			 ********************/

			HandlerCanbus.update(U_CAR_LIGHT_NEAR, new int[] { ((buf[off + 2] >> 2) & 0x1) });
			HandlerCanbus.update(U_CAR_LIGHT_FAR, new int[] { ((buf[off + 2] >> 3) & 0x1) });
			HandlerCanbus.update(U_CAR_LIGHT_LEFT, new int[] { ((buf[off + 2] >> 4) & 0x1) });
			HandlerCanbus.update(U_CAR_LIGHT_RIGHT, new int[] { ((buf[off + 2] >> 5) & 0x1) });
			// Turn signal bits 5 and 4 are passed in right-then-left order.
			Type1Xp1Data.WCCanbusRightAndLeft360View(((buf[off + 2] >> 5) & 0x1), ((buf[off + 2] >> 4) & 0x1), 0);
			/*******************************
			 * 速度 耗油
			 ********************/
			HandlerCanbus.update(U_CAR_EN_SPEED, new int[] { ((buf[off + 6]) << 8) & 0xFF00 | (buf[off + 7]) & 0xFF });
			// Like engine speed above, fuel remaining is big-endian 16-bit: bytes 0x01 and 0x2C
			// give 300.
			HandlerCanbus.update(U_CAR_OIL_REMAINED, new int[] { ((buf[off + 13]) << 8) & 0xFF00 | (buf[off + 14]) & 0xFF });
			break;

		case 0x38:
			// Bytes 3 and 4 of frame 0x38 are published unchanged.
			HandlerCanbus.update(U_CAR_D38_D1_B70, new int[] { buf[off + 3] & 0xFF });
			HandlerCanbus.update(U_CAR_D38_D2_B70, new int[] { buf[off + 4] & 0xFF });
			break;
		case 0x30:
			// Version text is the size - 2 bytes after the type, decoded with the platform default
			// charset.
			HandlerCanbus.canbusVer(new String(buf, off + 2, size - 2));
			break;

		default:
			break;
		}
	}

	/**
	 * Each notification, the 100 ms tick and the preference tick added here must be removed in
	 * out() with the same object.
	 */
	public void in() {
		mSph.addTick();
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 0x1);
		String[] sa = new String[1];
		sa[0] = "com.valdetra.canbus";
		CANBUS_INFO.mAppShow = sa;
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
		EventSound.NE_VOICE_AUDIO.addNotify(mVoiceAudioNotify);

		EventBt.NE_PHONE_STATE.addNotify(BtPhoneState, 1);
		EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
		HandlerAnalysis.add100msTick(mCarBack);
		EventMain.NE_LAMPLET_ON.addNotify(D1Changed, 1);

	}

	/**
	 * Also stops CONTROL_CAR_ACCON in case an ACC sequence is still running.
	 */
	@Override
	public void out() {
		mSph.removeTick();
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
		EventSound.NE_NAVI_SOUND_ON.removeNotify(mCarSendNaviSound);
		EventBt.NE_PHONE_STATE.removeNotify(BtPhoneState);
		EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
		HandlerAnalysis.remove100msTick(mCarBack);
		EventMain.NE_LAMPLET_ON.removeNotify(D1Changed);
		EventSound.NE_VOICE_AUDIO.removeNotify(mVoiceAudioNotify);

	}

	/**
	 * Ignored while ACC is off, leaving SoundChangeFlag unchanged; otherwise it acts only when the
	 * requested level differs from the flag.
	 */
	private void SoundChangeTo(boolean SoundEn) {
		if (DataMain.sAccOn != 0) {

			ObjApp.getMsgView().msg(LogType.CANBUS, "SoundChangeTo 1111111=== " + SoundChangeFlag);
			if (SoundChangeFlag != SoundEn) {
				SoundChangeFlag = SoundEn;
				ObjApp.getMsgView().msg(LogType.CANBUS, "SoundChangeTo 222222=== " + SoundChangeFlag);
				String platform = SystemProperties.get("ro.fyt.platform", "");
				if ("6521".equals(platform)) {
					if (SoundEn) {
						ToolsJni.cmd_31_fan_en(1);
					} else {
						ToolsJni.cmd_31_fan_en(0);

					}
				} else if ("6316".equals(platform) || "6312".equals(platform)) {
					if (SoundEn) {
						ToolsJni.cmd_251_Normal_Io_Set(13, 1);
					} else {
						ToolsJni.cmd_251_Normal_Io_Set(13, 0);
					}
				} else if ("6315".equals(platform) || "6318".equals(platform)) {
					if (SoundEn) {
						ToolsJni.cmd_251_Normal_Io_Set(14, 1);
					} else {
						ToolsJni.cmd_251_Normal_Io_Set(14, 0);
					}
				} else {
					if (SoundEn) {
						ToolsJni.cmd_251_Normal_Io_Set(5, 1);
					} else {
						ToolsJni.cmd_251_Normal_Io_Set(5, 0);
					}
				}

			}
		}
	}

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strs) throws RemoteException {
		switch (what) {
		case 0:
			if ((ints[0] & 0xFF) == 0xFD) {
				setCarUIVol(ints[1]);
			} else if ((ints[0] & 0xFF) == 0xFC) {
				setAndroidUIVol(ints[1]);
			} else if ((ints[0] & 0xFF) == 0xF7) {
				setCarVoiceAndroid(ints[1]);
			} else if ((ints[0] & 0xFF) == 0xF4) {
				setCarAllScreenOn(ints[1]);
			} else if ((ints[0] & 0xFF) == 0xF3) {
			} else if ((ints[0] & 0xFF) == 0xF2) {
				setCarPToCaruiOn(ints[1]);
			} else if ((ints[0] & 0xFF) == 5) {
				SystemProperties.set("persist.sys.lzmazdtype", "" + ints[1]);
				ToolkitDev.writeMcu(0xe3, 0xc6, 2, ints[0], ints[1]);
			} else {
				ToolkitDev.writeMcu(0xe3, 0xc6, 2, ints[0], ints[1]);
			}

			break;
		case 1:
			// Forwards two values to the MCU unchanged.
			ToolkitDev.writeMcu(0xe3, 0x90, 2, ints[0], ints[1]);

			break;
		case 2:
			// State 0 applies the car UI volume unless the reverse jump property is set, and
			// enables the output during phone states 3 to 5; any other state starts the 15-tick
			// delay in mCarBack.
			if (ints[0] == 0) {
				if (!SystemProperties.getBoolean("persist.lesc.video.ignore", false))
					HandlerSound.volSrcCmd(mCarUIVol);
				switch (DataBt.sPhoneState) {
				case 3:
				case 4:
				case 5:
					if (!SoundChangeFlag)
						SoundChangeTo(true);
					break;
				}
			} else {
				delayflag = 15;
			}
			boolean sendflag = true;
			// State 1 is not sent while any turn-signal timer or the MCU flag in Type1Xp1Data is
			// active.
			if ((ints[0] == 1) && ((Type1Xp1Data.Lefttime != 0) || (Type1Xp1Data.Righttime != 0)
					|| (Type1Xp1Data.LeftRighttime != 0) || Type1Xp1Data.rec_rightAndLeft_MCU_flag)) {
				sendflag = false;
			}
			if (sendflag) {
				ToolkitDev.writeMcu(0xe3, 0xc0, 2, ints[0], ints[1]);
			}
			break;
		// Forwards five car UI values to the MCU.
		case 3:
			/*******
			 * Carui
			 ********/
			ToolkitDev.writeMcu(0xe3, 0xc8, 5, ints[0], ints[1], ints[2], ints[3], ints[4]);
			break;
		case 6:
			// Forwarded only while air window display is enabled.
			if (DataCanbus.sAirWindowEnable == 1) {
				ModuleCallbackList.update(DataCanbus.MCLS, 1001, ints[0]);
			}
			break;
		default:
			break;
		}

	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
		// Sends the current DATA value to a new listener only for codes 0 to 117.
		if ((updateCode >= 0) && (updateCode < 118))
			ModuleCallbackList.update(callback, updateCode, new int[] { DataCanbus.DATA[updateCode] });
	}

	/**
	 * Each setter publishes the value, keeps it in its static field, and persists it with putDelay
	 * only when it differs from the stored value read with the default.
	 */
	private void setCarVoiceAndroid(int vol) {
		HandlerCanbus.update(CAR_0455_LZ_Mazda_Screen_All.U_CAR_VOICE_ANDROID, new int[] { vol });
		mCarVoiceAndroid = vol;
		if (mSph.get(CAR_VOICE_ANDROID_SET, 0) != mCarVoiceAndroid)
			mSph.putDelay(CAR_VOICE_ANDROID_SET, mCarVoiceAndroid);
	}

	private void setAndroidUIVol(int vol) {
		HandlerCanbus.update(CAR_0455_LZ_Mazda_Screen_All.U_CAR_ANDROID_UI_VOL, new int[] { vol });
		mAndroidVol = vol;
		if (mSph.get(ANDROID_UI_VOL_SET, 0x24) != mAndroidVol)
			mSph.putDelay(ANDROID_UI_VOL_SET, mAndroidVol);
	}

	private void setCarUIVol(int vol) {
		HandlerCanbus.update(CAR_0455_LZ_Mazda_Screen_All.U_CAR_UI_VOL, new int[] { vol });
		mCarUIVol = vol;
		if (mSph.get(CAR_UI_VOL_SET, 0x14) != mCarUIVol)
			mSph.putDelay(CAR_UI_VOL_SET, mCarUIVol);
	}

	/**
	 * The system property is rewritten only when the stored value differs, so reapplying the
	 * stored value on ACC-on leaves it alone.
	 */
	private void setCarAllScreenOn(int value) {
		HandlerCanbus.update(U_CAR_ALLSCREEN_ON, new int[] { value });
		mCarAllScreenOn = value;
		int temp = mSph.get(CAR_ALLSCREEN_ON_SET, 0);
		if (temp != mCarAllScreenOn) {
			String cmdStr = String.format(Locale.US, "%d", mCarAllScreenOn);
			SystemProperties.set("persist.sys.allscreenon", cmdStr);
			mSph.putDelay(CAR_ALLSCREEN_ON_SET, mCarAllScreenOn);
		}
	}

	/**
	 * Read by onHandle to choose between opening the car UI and showing the radar when the radar
	 * bit rises.
	 */
	private void setCarPToCaruiOn(int value) {
		HandlerCanbus.update(U_CAR_PTO_CARUI_ON, new int[] { value });
		mCarPToCarUIOn = value;
		if (mSph.get(CAR_PTOCARUI_ON_SET, 0) != mCarPToCarUIOn)
			mSph.putDelay(CAR_PTOCARUI_ON_SET, mCarPToCarUIOn);
	}
}
