/*
 * Decodes incoming vehicle-bus frames into shared data slots, key events, radar distances and
 * right-camera actions, and sends settings and air-panel commands back out through MCU writes.
 * onHandle dispatches on the frame-type byte at data[start]; every payload is read from data[start
 * + 2] on. in() and out() must be paired: in() starts the preference tick, restores the
 * right-camera setting and subscribes to the ACC-on event; out() undoes each of these. The ACC-on
 * event starts a tick whose runnable resends the ACC state a fixed number of times and then
 * unregisters itself.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import app.DataApp;
import app.ObjApp;
import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.log.LogType;

public class CAR_0439_OD_ChangAn_CS95 extends CanbusBase {
	/**
	 * Slot indexes from 98 up, used with HandlerCanbus.update and DataCanbus.DATA; U_CNT_MAX is
	 * one past the last and bounds register().
	 */
	public static final int	U_SET_FOLD_REARMIRROR			= 98;
	public static final int	U_DRIVING_MILEAGE				= 99;
	public static final int	U_TURN_RIGHT_ENTER_CAMERA		= 100;
	public static final int	U_REMOTE_UNLOCK_MODE			= 101;
	public static final int	U_AUTO_LOCK_DRIVING				= 102;
	public static final int	U_AUTO_UNLOCK_LIGHTOFF			= 103;
	public static final int	U_FRONT_LIGHT_DELAY				= 104;
	public static final int	U_ONKEY_TURN_OFF				= 105;
	public static final int	U_REVERSE_AUTO_WIPER			= 106;
	public static final int	U_UNLOCK_AUTO_VENTILATION		= 107;
	public static final int	U_UNLOCK_AUTO_WINDOW			= 108;
	public static final int	U_SMART_AIR_PURIFY				= 109;
	public static final int	U_CARSET_D3A_D3_B6				= 110;
	public static final int	U_CARSET_D66_D1_B1				= 111;
	public static final int	U_CARSET_D66_D2_B5				= 112;
	public static final int	U_CARSET_D66_D2_B4				= 113;
	public static final int	U_CARSET_D66_D2_B3				= 114;
	public static final int	U_CARSET_D66_D2_B2				= 115;
	public static final int	U_CARSET_D66_D2_B1				= 116;
	public static final int	U_CARSET_D66_D4_B6				= 117;
	public static final int	U_CARSET_D66_D4_B54				= 118;
	public static final int	U_CARSET_D66_D4_B30				= 119;
	public static final int	U_CARSET_D66_D5_B30				= 120;
	public static final int	U_CARSET_D66_D6_B7				= 121;
	public static final int	U_CARSET_D66_D7_B3				= 122;
	public static final int	U_CARSET_D66_D7_B2				= 123;
	public static final int	U_CARSET_D66_D7_B1				= 124;
	public static final int	U_CARSET_D66_D7_B0				= 125;
	public static final int	U_CARSET_D66_D3_B3				= 126;
	public static final int	U_CARSET_D66_D0_B3				= 127;
	public static final int	U_CARSET_D66_D1_B2				= 128;
	public static final int	U_CARSET_D66_D3_B2				= 129;
	public static final int	U_CARSET_D66_D6_B54				= 130;
	public static final int	U_CARSET_D66_D6_B32				= 131;
	public static final int	U_CARSET_D66_D6_B10				= 132;
	public static final int	U_CARSET_D66_D7_B76				= 133;
	public static final int	U_CNT_MAX						= 134;
	/**
	 * Preference store named after this class's simple name; key 1 holds the right-turn camera
	 * switch.
	 */
	private SharedPreferencesHelper mSph = new SharedPreferencesHelper(
			getClass().getSimpleName(), 32);
	private final int		RIGHT_ENTER_CAMERA				= 1;
	/**
	 * Last key code read from a 0x20 frame.
	 */
	int						CanKey							= 0x0;
	/**
	 * Row index into KeyCanKeyTable of the key currently held, not its key code; 0xff means no
	 * press is remembered.
	 */
	int						TemCanKey = 0xff;
	
	/*
	 * 方向盘最多只有17个按键
	 * { CAN key code, key event code }
	 */
	int[][]					KeyCanKeyTable					= {
		{ 0x00, -1 },
		{ 0x01, 7 },
		{ 0x02, 8 },
		{ 0x03, 3 },
		{ 0x04, 4 },
		{ 0x05, 12 },
		{ 0x06, 2 },
		{ 0x07, 18 },
		{ 0x08, 26 },
		{ 0x0A, 25 },
		{ 0x14, 13 },
		{ 0x15, 21 },
		{ 0x16, 54 },
		{ 0x17, 5 },
		{ 0x18, 1 },
		{ 0x19, 25 },
		{ 0x1A, 55 }
	};
	/**
	 * Countdown shared by the two ACC runnables below.
	 */
	int						Recvflag						= 0;
	
	@Override
	public void onHandle(byte[] data, int start, int len) {
		// Frame type byte; byte start + 1 is skipped by every branch.
		switch (data[start]) {
		case (byte) 0xFF:
			// The version text is decoded with the platform default charset from the bytes after
			// the two header bytes.
			HandlerCanbus.canbusVer(new String(data, start + 2, len - 2));
			break;
		case 0x20: {
			// Finds the table row for the key code; i stays at the table length when the code has
			// no row, which suppresses the press branch.
			CanKey = data[start + 2] & 0xFF;
			int i;
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0]) {
					// Code 0 still matches row 0, so a press frame with code 0 sends event -1, but
					// it never overwrites the remembered row.
					if (CanKey != 0)
						TemCanKey = i;
					break;
				}
			}
			// Byte 3 is the key state: 0x01 press, 0x00 release; other values do nothing.
			if ((data[start + 3] & 0xFF) == 0x01) {
				if (i < KeyCanKeyTable.length)
					switch (CanKey) {
					// Codes 3 and 4 depend on the phone state: in states 3, 4 or 5 they send
					// events 26 and 18 instead of 3 and 4. Example: code 0x03 pressed in state 4
					// gives keyEvent(26, 0).
					case 3:
						switch (DataBt.sPhoneState) {
						case 3:
						case 4:
						case 5:
							HandlerAnalysis.keyEvent(26, 0);
							break;
						default:
							HandlerAnalysis.keyEvent(3, 0);
							break;
						}
						break;
					case 4:
						switch (DataBt.sPhoneState) {
						case 3:
						case 4:
						case 5:
							HandlerAnalysis.keyEvent(18, 0);
							break;
						default:
							HandlerAnalysis.keyEvent(4, 0);
							break;
						}
						break;
					default:
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
						break;
					}
			} else if ((data[start + 3] & 0xFF) == 0x00) {
				// A release with no remembered press sends nothing. The phone state is read again
				// here, so if it changed since the press the release event code can differ from
				// the press code.
				if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {
					// The branch is picked from the row stored at press time, like the default case.
					switch (KeyCanKeyTable[TemCanKey][0]) {
					case 3:
						switch (DataBt.sPhoneState) {
						case 3:
						case 4:
						case 5:
							HandlerAnalysis.keyEvent(26, 1);
							break;
						default:
							HandlerAnalysis.keyEvent(3, 1);
							break;
						}
						break;
					case 4:
						switch (DataBt.sPhoneState) {
						case 3:
						case 4:
						case 5:
							HandlerAnalysis.keyEvent(18, 1);
							break;
						default:
							HandlerAnalysis.keyEvent(4, 1);
							break;
						}
						break;
					default:
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
						break;
					}
				}
				// Clears the remembered key so a second release frame sends nothing.
				TemCanKey = 0xff;
			}
			break;
		}
		case 0x21: {
			int d0 = data[start + 2] & 0xFF;
			// Byte 2 bits 7, 4, 3, 2, 1 and 0 each go to their own slot; these slots are read back
			// by cmdAirToCanbus to decide whether a toggle is needed.
			HandlerCanbus.update(14, new int[] { (d0 >> 7) & 0x01 });
			HandlerCanbus.update(13, new int[] { (d0 >> 4) & 0x01 });
			HandlerCanbus.update(11, new int[] { (d0 >> 3) & 0x01 });
			HandlerCanbus.update(12, new int[] { (d0 >> 2) & 0x01 });
			HandlerCanbus.update(65, new int[] { (d0 >> 1) & 0x01 });
			HandlerCanbus.update(16, new int[] { (d0 >> 0) & 0x01 });
			// Slot 21 is also read by air command 33 as its on/off state.
			HandlerCanbus.update(21, new int[] { data[start + 3] & 0xFF });
			int blowMode = data[start + 4] & 0xFF;
			int bodyBlow = 0, feetBlow = 0, windowBlow = 0;
			// Only values 0 to 4 set any of the three flags, for example 0x01 sets bodyBlow and feetBlow.
			// Other values clear all three, while the raw value is still sent to 77.
			switch (blowMode) {
			case 0x00:
				bodyBlow = 1;
				break;
			case 0x01:
				bodyBlow = 1;
				feetBlow = 1;
				break;
			case 0x02:
				feetBlow = 1;
				break;
			case 0x03:
				windowBlow = 1;
				break;
			case 0x04:
				feetBlow = 1;
				windowBlow = 1;
				break;
			}
			HandlerCanbus.update(18, new int[] { windowBlow });
			HandlerCanbus.update(19, new int[] { bodyBlow });
			HandlerCanbus.update(20, new int[] { feetBlow });
			HandlerCanbus.update(77, new int[] { blowMode });
			int left = data[start + 5] & 0xFF;
			int right = data[start + 6] & 0xFF;
			// swap the two temperature bytes when configured
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				left = data[start + 6] & 0xFF;
				right = data[start + 5] & 0xFF;
			}
			HandlerCanbus.update(27, new int[] { left & 0xFF });
			HandlerCanbus.update(28, new int[] { right & 0xFF });
			break;
		}
		case 0x22:
			// Rear radar: four raw bytes, each converted by CarGetRadarDistance50 before being
			// handed to HandlerMain.
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance50(data[start + 2] & 0xff));
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance50(data[start + 3] & 0xff));
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance50(data[start + 4] & 0xff));
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance50(data[start + 5] & 0xff));
			break;
		case 0x23: {
			int driver = data[start + 2] & 0xFF;
			int copilot = data[start + 3] & 0xFF;
			int rearLeft = data[start + 4] & 0xFF;
			int rearRight = data[start + 5] & 0xFF;
			// All four front readings zero hides the radar view.
			if (driver == 0x00 && copilot == 0x00 && rearLeft == 0x00 && rearRight == 0x00) {
				HandlerMain.radar(0);
			} else if (Type1Xp1Data.RadarFl != driver ||	Type1Xp1Data.RadarFml != copilot || Type1Xp1Data.RadarFmr != rearLeft
					|| Type1Xp1Data.RadarFr != rearRight) {
				if (DataMain.sHostBackcar == 0) {
					HandlerMain.radar(1);
					Type1Xp1Data.radarnum = 4;
					HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
				}
			}
			// The stored values are updated on every frame, including the all-zero one, so the
			// next frame is compared against this one.
			Type1Xp1Data.RadarFl = driver;
			Type1Xp1Data.RadarFml = copilot;
			Type1Xp1Data.RadarFmr = rearLeft;
			Type1Xp1Data.RadarFr = rearRight;
			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance50((data[start + 2] & 0xFF)));
			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance50((data[start + 3] & 0xFF)));
			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance50((data[start + 4] & 0xFF)));
			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance50((data[start + 5] & 0xFF)));
			break;
		}
		case 0x24: {
			// Bits 7 and 4 of byte 2 go to slots 42 and 43; the low nibble is a mode in which only
			// 0, 1 and 2 set the body or foot flags, like the front blow mode.
			HandlerCanbus.update(42, new int[] { (data[start + 2] >> 7) & 0x01 });
			HandlerCanbus.update(43, new int[] { (data[start + 2] >> 4) & 0x01 });
			int body = 0, foot = 0;
			switch (data[start + 2] & 0x0F) {
			case 0x00:
				body = 1;
				break;
			case 0x01:
				body = 1;
				foot = 1;
				break;
			case 0x02:
				foot = 1;
				break;
			}
			HandlerCanbus.update(46, new int[] { body });
			HandlerCanbus.update(47, new int[] { foot });
			HandlerCanbus.update(44, new int[] { data[start + 3] & 0xFF });
			HandlerCanbus.update(40, new int[] { data[start + 4] & 0xFF });
			break;
		}
		case 0x29:
			HandlerCanbus.HandguijNew(data[start + 2], data[start + 3], false, 6580);
			break;
		case 0x30: {
			// Right-camera frames are ignored unless the right-turn camera setting is on.
			if (mRightEnterCamera != 0) {
				byte temp = data[start + 2];
				int s = (temp >> 7) & 0x01;
				// While the host is in reverse the camera state is left untouched.
				if(DataMain.sHostBackcar != 0)
					break;
				if (s != 0) {
					// Bit 7 set opens the right camera only if its app is not already on top; bit
					// 7 clear closes it only if it is on top, so repeated frames cause no repeated
					// open or close.
					if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
						HandlerCanbus.OpenRightCamera();
					}
				} else {
					if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
						HandlerCanbus.CloseRightCamera();
					}
				}
			}
			break;
		}
		case 0x3A: {
			byte temp = data[start + 2];
			// Bits 5 and 4 swap slots 1 and 2 when the driver sits on the right.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, new int[] { (temp >> 5) & 0x01 });
				HandlerCanbus.update(2, new int[] { (temp >> 4) & 0x01 });
			} else {
				HandlerCanbus.update(1, new int[] { (temp >> 4) & 0x01 });
				HandlerCanbus.update(2, new int[] { (temp >> 5) & 0x01 });
			}
			HandlerCanbus.update(3, new int[] { (temp >> 3) & 0x01 });
			HandlerCanbus.update(4, new int[] { (temp >> 2) & 0x01 });
			HandlerCanbus.update(5, new int[] { (temp >> 1) & 0x01 });
			HandlerCanbus.update(0, new int[] { (temp >> 0) & 0x01 });

			int hi = data[start + 3] & 0xFF;
			int lo = data[start + 4] & 0xFF;
			// Mileage is a 16-bit big-endian value, for example hi 0x01 and lo 0x2C give 300.
			int value = ((hi << 8) | lo);

			HandlerCanbus.update(U_DRIVING_MILEAGE, new int[] { value });
			HandlerCanbus.update(U_SET_FOLD_REARMIRROR, new int[] { (data[start + 5] >> 7) & 0x01 });
			HandlerCanbus.update(U_CARSET_D3A_D3_B6, new int[] { (data[start + 5] >> 6) & 0x01 });
			break;
		}
		case (byte) 0x66: {
			// Each setting is shifted down then masked, so the sign extension of the byte does not
			// leak in. Example: (byte) 0xE0 >> 5 is -1, and -1 & 0x07 gives 7.
			HandlerCanbus.update(U_REMOTE_UNLOCK_MODE, new int[] { (data[start + 2] >> 7) & 0x01 });
			HandlerCanbus.update(U_AUTO_LOCK_DRIVING, new int[] { (data[start + 2] >> 6) & 0x01 });
			HandlerCanbus.update(U_AUTO_UNLOCK_LIGHTOFF, new int[] { (data[start + 2] >> 5) & 0x01 });
			HandlerCanbus.update(U_CARSET_D66_D0_B3, new int[] { (data[start + 2] >> 3) & 0x01 });
			HandlerCanbus.update(U_FRONT_LIGHT_DELAY, new int[] { (data[start + 3] >> 5) & 0x07 });
			HandlerCanbus.update(U_ONKEY_TURN_OFF, new int[] { (data[start + 3] >> 3) & 0x03 });
			HandlerCanbus.update(U_CARSET_D66_D1_B2, new int[] { (data[start + 3] >> 2) & 0x01 });
			HandlerCanbus.update(U_CARSET_D66_D1_B1, new int[] { (data[start + 3] >> 1) & 0x01 });
			HandlerCanbus.update(U_REVERSE_AUTO_WIPER, new int[] { (data[start + 4] >> 6) & 0x01 });
			HandlerCanbus.update(U_CARSET_D66_D2_B5, new int[] { (data[start + 4] >> 5) & 0x01 });
			HandlerCanbus.update(U_CARSET_D66_D2_B4, new int[] { (data[start + 4] >> 4) & 0x01 });
			HandlerCanbus.update(U_CARSET_D66_D2_B3, new int[] { (data[start + 4] >> 3) & 0x01 });
			HandlerCanbus.update(U_CARSET_D66_D2_B2, new int[] { (data[start + 4] >> 2) & 0x01 });
			HandlerCanbus.update(U_CARSET_D66_D2_B1, new int[] { (data[start + 4] >> 1) & 0x01 });
			HandlerCanbus.update(U_UNLOCK_AUTO_VENTILATION, new int[] { (data[start + 5] >> 7) & 0x01 });
			HandlerCanbus.update(U_UNLOCK_AUTO_WINDOW, new int[] { (data[start + 5] >> 5) & 0x03 });
			HandlerCanbus.update(U_SMART_AIR_PURIFY, new int[] { (data[start + 5] >> 4) & 0x01 });
			HandlerCanbus.update(U_CARSET_D66_D3_B3, new int[] { (data[start + 5] >> 3) & 0x01 });
			HandlerCanbus.update(U_CARSET_D66_D3_B2, new int[] { (data[start + 5] >> 2) & 0x01 });
			HandlerCanbus.update(U_CARSET_D66_D4_B6, new int[] { (data[start + 6] >> 6) & 0x01 });
			HandlerCanbus.update(U_CARSET_D66_D4_B54, new int[] { (data[start + 6] >> 4) & 0x03 });
			HandlerCanbus.update(U_CARSET_D66_D4_B30, new int[] { (data[start + 6] >> 0) & 0x0F });
			HandlerCanbus.update(U_CARSET_D66_D5_B30, new int[] { (data[start + 7] >> 0) & 0x0F });
			HandlerCanbus.update(U_CARSET_D66_D6_B7, new int[] { (data[start + 8] >> 7) & 0x01 });
			HandlerCanbus.update(U_CARSET_D66_D6_B54, new int[] { (data[start + 8] >> 4) & 0x03 });
			HandlerCanbus.update(U_CARSET_D66_D6_B32, new int[] { (data[start + 8] >> 2) & 0x03 });
			HandlerCanbus.update(U_CARSET_D66_D6_B10, new int[] { (data[start + 8] >> 0) & 0x03 });
			HandlerCanbus.update(U_CARSET_D66_D7_B76, new int[] { (data[start + 9] >> 6) & 0x03 });
			HandlerCanbus.update(U_CARSET_D66_D7_B3, new int[] { (data[start + 9] >> 3) & 0x01 });
			HandlerCanbus.update(U_CARSET_D66_D7_B2, new int[] { (data[start + 9] >> 2) & 0x01 });
			HandlerCanbus.update(U_CARSET_D66_D7_B1, new int[] { (data[start + 9] >> 1) & 0x01 });
			HandlerCanbus.update(U_CARSET_D66_D7_B0, new int[] { (data[start + 9] >> 0) & 0x01 });
			break;
		}
		case (byte) 0x67:
			// Bits 1 and 0 of byte 2 are passed as the two 360-view flags.
			Type1Xp1Data.WCCanbusRightAndLeft360View(data[start+2]>>1&0x01,data[start+2]>>0&0x01, 0);
			break;
		}
	}

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistRotating = 1;
		CANBUS_INFO.mExistAirControl = 1;
		// Starts the preference tick before the stored camera setting is read; out() removes it.
		mSph.addTick();
		// Restores the right-turn camera switch, defaulting to 0 (off), and publishes it to its
		// slot.
		setRightEnterCamera(mSph.get(1, 0));
				
				// Each ACC-on event runs mAccOnOff, which starts the ACC resend tick.
				EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
				CANBUS_INFO.mAirControlSupport = new int[]{33,34,35,36,37,38,39,41,42,68,67,55,56,70};
	}

	@Override
	public void out() {
		// Also removes the ACC resend tick, since it may still be running when the module leaves.
		mSph.removeTick();
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
	}


	/**
	 * Sends a press of air code v, waits 200 ms, then sends its release; the calling thread is
	 * blocked for that time.
	 */
	private void ControlAir(int v) {
		ToolkitDev.writeMcu(0xE3, 0xE0, 2, (byte) v, 1);
		ToolkitApp.threadSleep(200);
		ToolkitDev.writeMcu(0xE3, 0xE0, 2, (byte) v, 0);
	}
	@Override
	public void cmdAirToCanbus(int[] ints) {
		// Both a command code and a value are required; shorter input is ignored.
		if(ints == null || ints.length < 2)
			return;
		int codeCmd = ints[0];
		ObjApp.getMsgView().msg(LogType.CANBUS, "Air codeCmd = " + ints[0] + "      value = " + ints[1]);
		switch (codeCmd) {
		case 33:
			// Command 33 sends code 10 to turn on only when slot 21 is zero, and code 1 to turn
			// off only when it is nonzero.
			if(ints[1] != 0){
				if(DataCanbus.DATA[21] == 0){
					ControlAir(10);
				}
			}else{	
				if(DataCanbus.DATA[21] != 0){
					ControlAir(1);
				}
			}
			break;
		case 34:
			// Commands 34 to 38 are toggles: the same code is sent for on and off, and only when
			// the state slot disagrees with the request. Example: command 34 with value 1 and slot
			// 11 equal to 0 sends code 23; with slot 11 already 1 nothing is sent.
			if (ints[1] != 0) {
				if(DataCanbus.DATA[11] == 0){
					ControlAir(23);
				}
			} else {
				if(DataCanbus.DATA[11] == 1){
					ControlAir(23);
				}
			}
			break;
		case 35:
			if (ints[1] != 0) {
				if(DataCanbus.DATA[13] == 0){
					ControlAir(21);
				}
			} else {
				if(DataCanbus.DATA[13] == 1){
					ControlAir(21);
				}
			}
			break;
		case 36:
			if (ints[1] != 0) {
				if(DataCanbus.DATA[65] == 0){
					ControlAir(19);
				}
			} else {
				if(DataCanbus.DATA[65] == 1){
					ControlAir(19);
				}
			}
			break;
		case 37:
			if (ints[1] != 0) {
				if(DataCanbus.DATA[16] == 0){
					ControlAir(20);
				}
			} else {
				if(DataCanbus.DATA[16] == 1){
					ControlAir(20);
				}
			}
			break;
		case 38:
			if (ints[1] != 0) {
				if(DataCanbus.DATA[12] == 0){
					ControlAir(25);
				}
			} else {
				if(DataCanbus.DATA[12] == 1){
					ControlAir(25);
				}
			}
			break;
		case 39:
			// Command 39 sends code 10 for value -1 and code 9 for any other value.
			if(ints[1] == -1){
				ControlAir(10);
			}else{
				ControlAir(9);
			}
			break;
		case 41:
			// Commands 41 and 42 send the higher code of each pair for a nonzero value and the
			// lower for zero.
			if(ints[1] != 0){
				ControlAir(3);
			}else{
				ControlAir(2);
			}
			break;
		case 42:
			if(ints[1] != 0){
				ControlAir(5);
			}else{
				ControlAir(4);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Static, so the setting is shared by every instance and read by onHandle frame 0x30.
	 */
	private static int	mRightEnterCamera	= 0;

	private void setRightEnterCamera(int value) {
		// Clamps to 0 or 1, so for example 5 is stored as 1.
		if (value < 0) {
			value = 0;
		} else if (value > 1) {
			value = 1;
		}
		mRightEnterCamera = value;
		HandlerCanbus.update(U_TURN_RIGHT_ENTER_CAMERA, new int[] { mRightEnterCamera });
		// Only writes the preference when it differs from the stored value, which avoids a write
		// on every restore in in().
		if (mSph.get(1, 0) != mRightEnterCamera) {
			mSph.putDelay(1, mRightEnterCamera);
		}
	}

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
		switch (what) {
		// Each request is ignored unless ints holds enough values for its payload.
		case 0:
			if (ints != null && ints.length > 0) {
				setRightEnterCamera(ints[0]);
			}
			break;
		case 1:
			if (ints != null && ints.length > 1) {
				// Requests 1, 2 and 3 send a two-byte payload under sub-commands 0x88, 0xE0 and
				// 0x85; request 4 sends one byte under 0x90.
				ToolkitDev.writeMcu(0xE3, 0x88, 2, ints[0],ints[1]);
			}
			break;
		case 2:
			if (ints != null && ints.length > 1) {
				ToolkitDev.writeMcu(0xE3, 0xE0, 2, ints[0],ints[1]);
			}
			break;
		case 3:
			if (ints != null && ints.length > 1) {
				ToolkitDev.writeMcu(0xE3, 0x85, 2, ints[0],ints[1]);
			}
			break;
		case 4:
			if (ints != null && ints.length > 0) {
				ToolkitDev.writeMcu(0xE3, 0x90, 1, ints[0]);
			}
			break;
		}
	}
	@Override
	public void register(IModuleCallback callback, int what, int RemoteCallBack_What)
			throws RemoteException {
		// Replies at once with the current slot value; indexes outside 0 to U_CNT_MAX - 1 get no
		// reply.
		if (what >= 0 && what < U_CNT_MAX) {
			ModuleCallbackList.update(callback, what, new int[] { DataCanbus.DATA[what] });
		}
	}


	/**
	 * Starts the ACC resend tick and resets the countdown to 5.
	 */
	Runnable mAccOnOff = new Runnable(){
		@Override
		public void run() {
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);			
			Recvflag = 5;
		}};
	Runnable	CONTROL_CAR_ACCON = new Runnable() {
		@Override
		public void run() {
			// Decrements before testing, so from 5 the ACC state is sent on four runs (4, 3, 2,
			// 1); the fifth run reaches 0, removes the tick and resets the countdown to 5.
			Recvflag--;
			if(Recvflag > 0){
				ToolkitDev.writeMcu(0xE3, 0x81, 1, DataMain.sAccOn);
				if(DataMain.sAccOn == 1){
					// While ACC is on, each send is followed by 0xFF under sub-command 0x90.
					ToolkitDev.writeMcu(0xE3, 0x90, 1, 0xFF);
				}
			}else{
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 5;
			}
		}
	};


}
