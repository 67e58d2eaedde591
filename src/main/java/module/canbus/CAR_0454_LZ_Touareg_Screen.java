/*
 * Decodes framed CAN messages from the MCU, dispatching on the first byte to reverse,
 * steering-key, climate, radar, body-bit, steering-angle, light/speed, single-byte and version
 * handlers that push values into HandlerCanbus and HandlerMain slots. Client commands arrive
 * through cmd, which either stores one of four settings in a preferences store and republishes it,
 * or forwards raw values to the MCU with ToolkitDev.writeMcu. in() registers listeners for ACC,
 * navigation sound, voice, phone state, lamp and app-id events, and out() removes them. The ACC
 * listener starts a one-second tick that resends ACC state and the stored settings four times. The
 * sound listeners share SoundChangeFlag, and SoundChangeTo drives a platform-specific IO line only
 * when ACC is on and the requested state differs from the flag.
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

import util.INotify;
import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.log.LogType;

/**
 * Instance fields hold decoder state. The setting values and the previous app id are static, so
 * every instance shares them.
 */
public class CAR_0454_LZ_Touareg_Screen extends CanbusBase {

	/**
	 * Codes 98 to 118 are slots in DataCanbus.DATA, published with HandlerCanbus.update.
	 * U_CNT_MAX, 119, equals the upper bound that register checks.
	 */
	public static final int U_CAR_LIGHT_NEAR = 98;				//近光灯
	public static final int U_CAR_LIGHT_FAR	= 99;				//远光灯
	public static final int U_CAR_LIGHT_LEFT	= 100;				//左转向灯
	public static final int U_CAR_LIGHT_RIGHT	= 101;				//右转向灯
	public static final int U_CAR_BELT_STATE	= 102;				//安全带
	public static final int U_CAR_FOOTBRAKE_STATE	= 103;				//行车制动
	public static final int U_CAR_HANDBRAKE_STATE	= 104;				//驻车制动
	public static final int U_CAR_CUR_SPEED	= 105;				//车速
	public static final int U_CAR_OIL_REMAINED	= 106;				//当前油耗
	public static final int U_CAR_EN_SPEED	= 107;				//发动机转速
	public static final int U_CAR_TOTAL_MILE	= 108;				//行车总里程数
	public static final int U_CARSET_D35_D2_D3	= 109;				//设置仪表显示类型
	public static final int U_CARSET_D35_D7_D10	= 110;				//设置油耗测量点
	public static final int U_CAR_SCREEN_W		= 111;				// 屏宽
	public static final int U_CAR_SCREEN_H		= 112;				// 屏高

	public static final int U_CAR_UI_VOL		= 113;				//设置原车UI音量
	public static final int U_CAR_ANDROID_UI_VOL		= 114;				//设置安卓UI音量
	public static final int U_CAR_VOICE_ANDROID		= 115;				//设置原车语音让安卓播报
	public static final int U_CAR_LVDS_MODE=116;//屏的模式识别
	public static final int U_CAR_AUDI_TYPE=117;//车系
	public static final int U_CAR_D39_D0_B70=118;//D39_D0_B7
	public static final int U_CNT_MAX	= 119;
	/**
	 * Starts at 255, so the first app-id notification counts as a change and gets recorded.
	 */
	static int appId_prev = 255;
	/**
	 * Keys into mSph. The defaults passed to mSph.get match the initial static values 20, 36, 0
	 * and 0.
	 */
	private final int CAR_UI_VOL_SET = 10;
	private final int ANDROID_UI_VOL_SET = 11;
	private final int CAR_AUDI_TYPE_SET = 13;
	private final int CAR_VOICE_ANDROID_SET = 15;
	private static int mCarUIVol = 20;
	private static int mAndroidVol = 36;
	private static int mCarAudiType = 0;
	private static int mCarVoiceAndroid = 0;
	/**
	 * Row index in KeyCanKeyTable of the last pressed key, or 255 when none. The release then
	 * sends the up event for that row, whatever key byte the release frame carries.
	 */
	int TemCanKey = 255;
	private SharedPreferencesHelper mSph =
			new SharedPreferencesHelper(getClass().getSimpleName(), 32);
	/**
	 * mbackCar is the last reverse bit. SrcVolPre is the source volume saved before reverse lowers
	 * it. iJumppage is set only when this class opened the car UI.
	 */
	int mbackCar = 0;
	int SrcVolPre = 0;
	private boolean iJumppage = false;
	int CanKey = 0;

	/**
	 * Column 0 is the steering-wheel key byte and column 1 is the code passed to
	 * HandlerAnalysis.keyEvent. For example, key byte 3 sends code 0x4. Key bytes 7 and 8 both
	 * send 0x12.
	 */
	int[][] KeyCanKeyTable = {
			{1, 0x7},
			{2, 0x8},
			{3, 0x4},
			{4, 0x3},
			{5, 0x2},
			{6, 0xc},
			{7, 0x12},
			{8, 0x12},
			{9, 0x1a},
	};

	@Override
	public void onHandle(byte[] data, int start, int length) {
		// The frame type is at data[start], and every payload read here starts at start + 2.
		switch (data[start]) {
			case 0x01: //倒车状态
				// The reverse bit is bit 2 of byte start+2, so 0x04 gives 1. Only a change from
				// the stored value is acted on.
				if (mbackCar != (data[start + 2] >> 2 & 0x01)) {
					mbackCar = (data[start + 2] >> 2 & 0x01);
					// When DataMain.sHostbackcarEnable is not 0, the new reverse bit is only
					// recorded.
					if (DataMain.sHostbackcarEnable == 0)//OEM倒车线控
					{
						if (mbackCar == 1) {
							if (mbackCar == 1) {
								// The property is set, followed by a 50 ms pause, before any page
								// switch.
								SystemProperties.set("persist.lesc.video.ignore", "true");
								ToolkitApp.threadSleep(50);
							}
							// If the car UI is already on top, iJumppage stays false. The volume
							// is then neither lowered here nor restored when reverse ends.
							if (!JumpPage.isCarUiTop()) {
								iJumppage = true;
								JumpPage.carUI();
								int curvol = 0;
								if (DataSound.sBackcarMute == 0) {
									// The volume is scaled by the backcar percent and rounded.
									// With sVolSrc 30, percent 50 and max 100, this gives 15. When
									// sBackcarMute is set, the volume becomes 0.
									curvol = (int) (DataSound.sVolSrc * DataSound.sBackcarPercent / DataSound.sBackcarPercentMax + 0.5f);
								} else {
									curvol = 0;
								}
								// Saved before volSrc changes, so leaving reverse can restore the
								// exact earlier level.
								SrcVolPre = DataSound.sVolSrc;
								HandlerSound.volSrc(curvol);
							}

							HandlerMain.radar(0);
						} else if (mbackCar == 0) {
							// Waits 100 ms before checking which page is on top.
							ToolkitApp.threadSleep(100);
							// Key 6 is sent down and up, and the volume restored, only if this
							// class opened the car UI and it is still on top. The property and
							// iJumppage are cleared in every case.
							if (iJumppage) {
								if (JumpPage.isCarUiTop()) {
									HandlerAnalysis.keyEvent(6, 0);
									HandlerAnalysis.keyEvent(6, 1);
									HandlerSound.volSrc(SrcVolPre);
								}
							}
							SystemProperties.set("persist.lesc.video.ignore", "false");
							iJumppage = false;
						}
					}
				}
				break;

			case 0x02:  //方向盘按键
			{
				int i = 0;
				int row = 255;
				// Byte start+2 is the key and byte start+3 its state: 1 means press, 0 means
				// release, and any other value is ignored.
				CanKey = (data[start + 2] & 0xFF);
				int updown = (data[start + 3] & 0xFF);
				// After the loop, i is the matched row, or the table length when no row matched.
				// The press branch indexes by i.
				for (i = 0; i < KeyCanKeyTable.length; i++) {
					if (CanKey == KeyCanKeyTable[i][0]) {
						row = i;
						if (CanKey != 0) {
							TemCanKey = row;
						}
						break;
					}
				}
				// An unmatched key byte sends nothing and leaves TemCanKey as it was.
				if (updown == 1) {
					if (i < KeyCanKeyTable.length)
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);//down
				} else if (updown == 0) {
					// The bound check already rejects 255. A release with no remembered key sends
					// nothing, and TemCanKey is reset either way.
					if (TemCanKey < KeyCanKeyTable.length) {
						if (TemCanKey != 255) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);//up
						}
					}
					TemCanKey = 255;
				}
			}
			break;

			case 0x03://空调
				// Each single bit of bytes start+2 and start+3 becomes a one-element flag for
				// slots 10 to 20, 14, 16 and 65. Slot 21 receives the low nibble of start+3, a
				// value from 0 to 15.
				HandlerCanbus.update(10, new int[]{data[start + 2] >> 7 & 0x01});
				HandlerCanbus.update(11, new int[]{data[start + 2] >> 6 & 0x01});
				HandlerCanbus.update(12, new int[]{data[start + 2] >> 5 & 0x01});
				HandlerCanbus.update(13, new int[]{data[start + 2] >> 4 & 0x01});
				HandlerCanbus.update(65, new int[]{data[start + 2] >> 1 & 0x01});
				HandlerCanbus.update(16, new int[]{data[start + 2] >> 0 & 0x01});
				HandlerCanbus.update(14, new int[]{data[start + 2] >> 2 & 0x01});
				HandlerCanbus.update(18, new int[]{data[start + 3] >> 7 & 0x01});
				HandlerCanbus.update(19, new int[]{data[start + 3] >> 6 & 0x01});
				HandlerCanbus.update(20, new int[]{data[start + 3] >> 5 & 0x01});
				HandlerCanbus.update(21, new int[]{data[start + 3] >> 0 & 0xf});
				// Bytes start+4 and start+5 feed slots 27 and 28, swapped when the reverse-temp
				// property is true. 0x00 maps to -2, 0xFF maps to -3, and any other byte passes
				// through; for example, 0x24 gives 36.
				int B2 = (data[start + 4] & 0xFF);
				int B3 = (data[start + 5] & 0xFF);
				if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
					B2 = (data[start + 5] & 0xFF);
					B3 = (data[start + 4] & 0xFF);
				}
				switch (B2) {
					case 0x00:
						HandlerCanbus.update(27, new int[]{-2});
						break;
					case 0xff:
						HandlerCanbus.update(27, new int[]{-3});
						break;
					default:
						HandlerCanbus.update(27, new int[]{B2});
						break;
				}
				switch (B3) {
					case 0x00:
						HandlerCanbus.update(28, new int[]{-2});
						break;
					case 0xff:
						HandlerCanbus.update(28, new int[]{-3});
						break;
					default:
						HandlerCanbus.update(28, new int[]{B3});
						break;
				}
				// Bit 2 of byte start+8 triggers a down and up of key code 62.
				if ((data[start + 8] >> 2 & 0x01) == 1) {
					HandlerAnalysis.keyEvent(62, 0);
					HandlerAnalysis.keyEvent(62, 1);
				}
				break;

			case 0x04:
				// Rear sensors: bytes start+2 to start+5 become left, middle-left, middle-right
				// and right distances through CarGetRadarDistance62.
				HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance62(data[start + 2] & 0xFF));
				HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance62(data[start + 3] & 0xFF));
				HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance62(data[start + 4] & 0xFF));
				HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance62(data[start + 5] & 0xFF));
				break;
			case 0x05: {
				int RadarFl = (data[start + 2] & 0xFF);
				int RadarFml = (data[start + 3] & 0xFF);
				int radarFmr = (data[start + 4] & 0xFF);
				int radarFr = (data[start + 5] & 0xFF);
				// All four front bytes at zero pass 0 to HandlerMain.radar. A change from the last
				// stored frame shows the radar only when the car UI is not on top and reverse is
				// off, and it then arms the CONTROL_CAR_RADAR tick with radarnum 8. The stored
				// values are updated afterwards, so a repeated frame only refreshes distances.
				if (RadarFl == 0 && RadarFml == 0 && radarFmr == 0 && radarFr == 0) {
					HandlerMain.radar(0);
				} else if (Type1Xp1Data.RadarFl != RadarFl || Type1Xp1Data.RadarFml != RadarFml || Type1Xp1Data.RadarFmr != radarFmr || Type1Xp1Data.RadarFr != radarFr) {
					if (!JumpPage.isCarUiTop()) {
						if (mbackCar == 0) {
							HandlerMain.radar(1);
							Type1Xp1Data.radarnum = 8;
							HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
						}
					}
				}
				Type1Xp1Data.RadarFl = RadarFl;
				Type1Xp1Data.RadarFml = RadarFml;
				Type1Xp1Data.RadarFmr = radarFmr;
				Type1Xp1Data.RadarFr = radarFr;
				HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance62(data[start + 2] & 0xFF));
				HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance62(data[start + 3] & 0xFF));
				HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance62(data[start + 4] & 0xFF));
				HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance62(data[start + 5] & 0xFF));
			}
			break;


			case 0x06:
				// iB2 is a signed byte, but every use shifts and masks to one bit, so sign
				// extension has no effect. With sDriverOnRight 0 and 0xC0, slots 2 and 1 both get
				// 1; on the right side, bits 6 and 7 swap slots.
				int iB2 = data[start + 2];
				if (DataCanbus.sDriverOnRight == 0) {
					HandlerCanbus.update(2, new int[]{iB2 >> 7 & 0x01});
					HandlerCanbus.update(1, new int[]{iB2 >> 6 & 0x01});
				} else {
					HandlerCanbus.update(2, new int[]{iB2 >> 6 & 0x01});
					HandlerCanbus.update(1, new int[]{iB2 >> 7 & 0x01});
				}
				HandlerCanbus.update(4, new int[]{iB2 >> 5 & 0x01});
				HandlerCanbus.update(3, new int[]{iB2 >> 4 & 0x01});
				HandlerCanbus.update(5, new int[]{iB2 >> 3 & 0x01});
				HandlerCanbus.update(0, new int[]{iB2 >> 2 & 0x01});
				break;

			case 0x0A://方向盘转角
				HandlerCanbus.HandguijNew2(data[start + 3] & 0xFF, data[start + 4] & 0xFF, data[start + 2] & 0x01, 480);
				break;

			case 0x35: {
				// Bits 2, 4 and 5 of byte start+2 are the near light, left turn and right turn
				// flags.
				HandlerCanbus.update(U_CAR_LIGHT_NEAR, new int[]{data[start + 2] >> 2 & 0x01});//近光灯
				HandlerCanbus.update(U_CAR_LIGHT_LEFT, new int[]{data[start + 2] >> 4 & 0x01});//左转灯亮
				HandlerCanbus.update(U_CAR_LIGHT_RIGHT, new int[]{data[start + 2] >> 5 & 0x01});//右转灯亮
				int TurnRight = data[start + 2] >> 5 & 0x01;
				int TurnLeft = data[start + 2] >> 4 & 0x01;
				// Runs only when a 360 camera exists and the MCU is not reporting turn signals
				// itself. One active side selects that side, both sides set bDALL, and none leaves
				// all three false. The three timers are cleared first, so only the current case
				// gets 20.
				if (HandlerCanbus.has360() && !Type1Xp1Data.rec_rightAndLeft_MCU) {
					boolean bLeft = false;
					boolean bRight = false;
					boolean bDALL = false;
					if (TurnRight == 0 && TurnLeft == 1) {
						bLeft = true;
						bRight = false;
						bDALL = false;
					} else if (TurnRight == 1 && TurnLeft == 0) {
						bLeft = false;
						bRight = true;
						bDALL = false;
					} else if (TurnRight == 1 && TurnLeft == 1) {
						bLeft = false;
						bRight = false;
						bDALL = true;
					}
					Type1Xp1Data.Lefttime = 0;
					Type1Xp1Data.Righttime = 0;
					Type1Xp1Data.LeftRighttime = 0;
					if (bLeft == true) {
						Type1Xp1Data.Lefttime = 20;
					}
					if (bRight == true) {
						Type1Xp1Data.Righttime = 20;
					}
					if (bDALL == true) {
						Type1Xp1Data.LeftRighttime = 20;
					}
					ModuleMain.getInstance().turnOptions(4096, bLeft);
					ModuleMain.getInstance().turnOptions(8192, bRight);
					HandlerMain.update(139, new int[]{bDALL ? 0x01 : 0x00});
				}
				// A raw 0 sends 0; any other value sends 600 + 5 × raw, so raw 80 gives 1000.
				int Outtemp = data[start + 8] & 0xFF;
				if (Outtemp != 0) {
					Outtemp = 600 + Outtemp * 5;
					HandlerMain.tempOut(Outtemp);
				} else {
					HandlerMain.tempOut(0);
				}
				HandlerCanbus.update(U_CAR_CUR_SPEED, new int[]{data[start + 3] & 0xFF});
				// Big-endian 16-bit values; bytes 0x0B and 0xB8 give 3000. The masks stop negative
				// bytes from sign-extending into the upper bits.
				HandlerCanbus.update(U_CAR_EN_SPEED, new int[]{(data[start + 6] << 8 & 0xFF00 | data[start + 7] & 0xFF)});
				HandlerCanbus.update(U_CARSET_D35_D2_D3, new int[]{(data[start + 4] << 8 & 0xFF00 | data[start + 5] & 0xFF)});
				// Big-endian 32-bit value from bytes start+9 to start+12. A top byte of 0x80 or
				// more yields a negative int.
				HandlerCanbus.update(U_CARSET_D35_D7_D10, new int[]{(data[start + 9] << 24 & 0xFF000000 | data[start + 10] << 16 & 0xFF0000 | data[start + 11] << 8 & 0xFF00 | data[start + 12] & 0xFF)});
			}
			break;

			case 0x39: {
				int value = (data[start + 2] & 0xFF);
				HandlerCanbus.update(U_CAR_D39_D0_B70, new int[]{value});
			}
			break;

			case 0x7f: //版本
				// Decodes the length-2 bytes after the header with the platform default charset.
				HandlerCanbus.canbusVer(new String(data, start + 2, length - 2));
				break;
		}
	}

	int Recvflag = 0;

	@Override
	public void in() {
		// The CANBUS_INFO flags tell the UI which pages exist for this car. Each listener added
		// here has a matching removal in out().
		mSph.addTick();
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
		CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;//是否有空调
		CANBUS_INFO.mExistAirControl = 0;//是否有空调控制页面
		CANBUS_INFO.mExistCarUI = 1;//是否有车机设定界面
		CANBUS_INFO.mExistCarVol = 0;//是否有音量设置界面
		CANBUS_INFO.mExistCarField = 0;//是否有视野
		CANBUS_INFO.mExistCarEq = 0;//是否有均衡器图形界面
		CANBUS_INFO.mExistRotating = 0;//是否有后视镜
		CANBUS_INFO.mExistParonama = 0;
		CANBUS_INFO.mHideRadio = 0;
		EventSound.NE_NAVI_SOUND_ON.addNotify(mCarSendNaviSound, 1);
		EventSound.NE_VOICE_AUDIO.addNotify(mVoiceControl);
		EventBt.NE_PHONE_STATE.addNotify(BtPhoneState, 1);
		EventMain.NE_LAMPLET_ON.addNotify(D1Changed, 1);
		EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
	}


	@Override
	public void out() {
		// Also stops the ACC tick, so no further writes happen after the module is switched out.
		mSph.removeTick();
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
		EventSound.NE_NAVI_SOUND_ON.removeNotify(mCarSendNaviSound);
		EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
		EventBt.NE_PHONE_STATE.removeNotify(BtPhoneState);
		EventMain.NE_LAMPLET_ON.removeNotify(D1Changed);
		EventSound.NE_VOICE_AUDIO.removeNotify(mVoiceControl);
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		// For code 0, low byte 253, 252, 247 or 250 of ints[0] selects a local setting with value
		// ints[1]; any other value is forwarded to the MCU as two ints. Codes 1, 2 and 3 forward
		// 5, 3 and 1 ints, so ints must be at least that long. Code 6 acts only when
		// sAirWindowEnable is 1, and unknown codes do nothing.
		switch (cmdCode) {
			case 0:
				if ((ints[0] & 0xff) == 253) {
					setCarUIVol(ints[1]);
				} else if ((ints[0] & 0xff) == 252) {
					setAndroidUIVol(ints[1]);
				} else if ((ints[0] & 0xff) == 247) {
					setCarVoiceAndroid(ints[1]);
				} else if ((ints[0] & 0xff) == 250) {
					setCarAudiType(ints[1]);
				} else {
					ToolkitDev.writeMcu(0xE3, 0xA8, 2, ints[0], ints[1]);
				}
				break;
			case 1:
				ToolkitDev.writeMcu(0xE3, 0xA7, 5, ints[0], ints[1], ints[2], ints[3], ints[4]);
				break;
			case 2:
				ToolkitDev.writeMcu(0xE3, 0x82, 3, ints[0], ints[1], ints[2]);
				break;
			case 3:
				ToolkitDev.writeMcu(227, 0xa9, 1, ints[0]);
				break;
			case 6:
				if (DataCanbus.sAirWindowEnable == 1) {
					ModuleCallbackList.update(DataCanbus.MCLS, 1001, ints[0]);
				}
				break;
		}
	}

	@Override
	public void register(IModuleCallback callback, int updateCode,
						 int update) throws RemoteException {
		// Replays the current value of slots 0 to 118 to the new callback. Any other code gets no
		// reply.
		if ((updateCode >= 0) && (updateCode < 119)) {
			ModuleCallbackList.update(callback, updateCode,
					new int[]{DataCanbus.DATA[updateCode]});
		}
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		// Returns null for every code.
		return null;
	}


	Runnable mAccOnOff = new Runnable() {

		@Override
		public void run() {
			// On each ACC event, this resets the same platform IO line that SoundChangeTo drives.
			// It also clears SoundChangeFlag, so the next SoundChangeTo(true) takes effect.
			String plat = SystemProperties.get("ro.fyt.platform", "");
			if ("6521".equals(plat)) {
				ToolsJni.cmd_31_fan_en(0);
			} else if ("6316".equals(plat) || "6312".equals(plat)) {
				ToolsJni.cmd_251_Normal_Io_Set(13, 0);
			} else if ("6315".equals(plat) || "6318".equals(plat)) {
				ToolsJni.cmd_251_Normal_Io_Set(14, 0);
			} else {
				ToolsJni.cmd_251_Normal_Io_Set(5, 0);
			}

			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);

			Recvflag = 5;
			reccartype = false;
			SoundChangeFlag = false;
		}
	};

	Runnable CONTROL_CAR_ACCON = new Runnable() {
		@Override
		public void run() {
			// mAccOnOff sets the counter to 5, so ticks at 4, 3, 2 and 1 send the ACC state and,
			// with ACC on, reapply the stored settings. The fifth tick reaches 0, removes itself
			// and resets the counter to 5.
			Recvflag--;
			if (Recvflag > 0) {
				ToolkitDev.writeMcu(0xE3, 0x81, 1, DataMain.sAccOn);
				if (DataMain.sAccOn == 1) {
					// Each setter writes preferences only on a difference, so reapplying stored
					// values republishes them without writing.
					setCarUIVol(mSph.get(CAR_UI_VOL_SET, 20));
					setAndroidUIVol(mSph.get(ANDROID_UI_VOL_SET, 36));
					setCarVoiceAndroid(mSph.get(CAR_VOICE_ANDROID_SET, 0));
					setCarAudiType(mSph.get(CAR_AUDI_TYPE_SET, 0));
				}
			} else {
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 5;
			}
		}
	};
	int cartype = -1;
	int carvideo = -1;
	boolean reccartype = false;

	private Runnable mCarDisNormal = new Runnable() {
		@Override
		public void run() {
			// Acts only on an app-id change. Leaving app 13 sends an MCU write, and switching to
			// any app other than 13 turns the sound line off if it is on.
			if (CAR_0454_LZ_Touareg_Screen.appId_prev != DataMain.sAppId) {
				if (DataMain.sAppId != 13) {
					if (CAR_0454_LZ_Touareg_Screen.appId_prev == 13) {
						ToolkitDev.writeMcu(0xE3, 0xA5, 2, 1, 0);
					}
					if (SoundChangeFlag) {
						SoundChangeTo(false);
					}
				}
				CAR_0454_LZ_Touareg_Screen.appId_prev = DataMain.sAppId;
			}

		}
	};
	private Runnable D1Changed = new Runnable() {
		@Override
		public void run() {
			// Lamp states 0 and 1 go to the far-light slot; any other value is ignored.
			switch (DataMain.sLamplet) {
				case 0:
					HandlerCanbus.update(U_CAR_LIGHT_FAR, new int[]{0});
					break;
				case 1:
					HandlerCanbus.update(U_CAR_LIGHT_FAR, new int[]{1});
					break;
				default:
					break;
			}
		}
	};

	private Runnable BtPhoneState = new Runnable() {

		@Override
		public void run() {
			// Acts only while app 13 or the car video app is on top. Phone states 3, 4 and 5 turn
			// the sound line on, and every other state turns it off.
			if ((DataMain.sAppId == 13) || JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
				switch (DataBt.sPhoneState) {
					case 3:
					case 4:
					case 5:
						SoundChangeTo(true);
						break;
					default:
						SoundChangeTo(false);
				}
			}
		}
	};

	int Soundstate = 0;
	private Runnable mCarSendNaviSound = new Runnable() {

		@Override
		public void run() {
			Soundstate = DataSound.sNaviSoundOn;
			if (DataMain.sAppId == 13)
			{
				// Inside app 13, state 1 turns the line on, and state 0 turns it off only when
				// sVaAudioOccupeid is 0. Outside app 13, the line is turned off if it is on.
				switch (DataSound.sNaviSoundOn) {
					case 0:
						if (DataMain.sVaAudioOccupeid == 0) {
							SoundChangeTo(false);
						}
						break;
					case 1:
						SoundChangeTo(true);
						break;
				}
			} else if (SoundChangeFlag) {
				SoundChangeTo(false);
			}
		}
	};
	int VaSoundstate = 0;
	boolean Audiojumpcarui = false;
	private INotify mVoiceControl = new INotify() {
		@Override
		public void onNotify(Object obj) {
			// Acts only when sVoiceOn changes. VaSoundstate is updated even during phone states 3
			// to 5, so a change made during a call is not replayed afterwards.
			if (VaSoundstate != DataSound.sVoiceOn) {
				VaSoundstate = DataSound.sVoiceOn;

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
							}
						} else if (SoundChangeFlag) {
							SoundChangeTo(false);
						}


				}
			}
		}
	};
	boolean SoundChangeFlag = false;
	boolean SoundFlag = false;

	private void SoundChangeTo(boolean LockorEn) {// 声音切换
		// With ACC off, nothing happens and the flag stays the same. The platform property picks
		// the call: 6521 uses cmd_31_fan_en, 6316 and 6312 use IO 13, 6315 and 6318 use IO 14, and
		// any other value uses IO 5, writing 1 for true and 0 for false.
		if (DataMain.sAccOn != 0) {
			ObjApp.getMsgView().msg(LogType.CANBUS, "SoundChangeTo 1111111=== " + SoundChangeFlag);
			if (SoundChangeFlag != LockorEn) {
				SoundChangeFlag = LockorEn;
				ObjApp.getMsgView().msg(LogType.CANBUS, "SoundChangeTo 222222=== " + SoundChangeFlag);
				String plat = SystemProperties.get("ro.fyt.platform", "");
				if ("6521".equals(plat)) {
					if (LockorEn) {
						ToolsJni.cmd_31_fan_en(1);
					} else {
						ToolsJni.cmd_31_fan_en(0);
					}
				} else if ("6316".equals(plat) || "6312".equals(plat)) {
					if (LockorEn) {
						ToolsJni.cmd_251_Normal_Io_Set(13, 1);
					} else {
						ToolsJni.cmd_251_Normal_Io_Set(13, 0);
					}
				} else if ("6315".equals(plat) || "6318".equals(plat)) {
					if (LockorEn) {
						ToolsJni.cmd_251_Normal_Io_Set(14, 1);
					} else {
						ToolsJni.cmd_251_Normal_Io_Set(14, 0);
					}
				} else {
					if (LockorEn) {
						ToolsJni.cmd_251_Normal_Io_Set(5, 1);
					} else {
						ToolsJni.cmd_251_Normal_Io_Set(5, 0);
					}
				}
			}
		}
	}

	/**
	 * Publishes the value, keeps the static copy, and persists with putDelay only when it differs
	 * from the stored value; the stored value's default matches the initial value. The three
	 * setters below follow the same steps.
	 */
	private void setCarAudiType(int value) {
		HandlerCanbus.update(U_CAR_AUDI_TYPE, new int[]{value});
		mCarAudiType = value;
		if (mSph.get(CAR_AUDI_TYPE_SET, 0) != mCarAudiType)
			mSph.putDelay(CAR_AUDI_TYPE_SET, mCarAudiType);
	}

	private void setCarVoiceAndroid(int value) {
		HandlerCanbus.update(U_CAR_VOICE_ANDROID, new int[]{value});
		mCarVoiceAndroid = value;
		if (mSph.get(CAR_VOICE_ANDROID_SET, 0) != mCarVoiceAndroid)
			mSph.putDelay(CAR_VOICE_ANDROID_SET, mCarVoiceAndroid);
	}

	private void setAndroidUIVol(int value) {
		HandlerCanbus.update(U_CAR_ANDROID_UI_VOL, new int[]{value});
		mAndroidVol = value;
		if (mSph.get(ANDROID_UI_VOL_SET, 36) != mAndroidVol)
			mSph.putDelay(ANDROID_UI_VOL_SET, mAndroidVol);
	}

	private void setCarUIVol(int value) {
		HandlerCanbus.update(U_CAR_UI_VOL, new int[]{value});
		mCarUIVol = value;
		if (mSph.get(CAR_UI_VOL_SET, 20) != mCarUIVol)
			mSph.putDelay(CAR_UI_VOL_SET, mCarUIVol);
	}

}
