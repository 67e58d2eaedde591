/*
 * Decodes frames from the car's CAN interface box and turns their fields into update codes through
 * HandlerCanbus.update, radar and camera actions, and key events for steering-wheel buttons. In
 * the other direction it writes frames to the MCU through ToolkitDev.writeMcu: clock, language,
 * media titles, phone data, navigation guidance, GPS heading, air-conditioner commands and
 * amplifier settings. in() chooses feature flags and listeners from DataCanbus.sCanbusId_H and
 * registers runnables on events and timer ticks, and out() removes them, so each registration
 * added to in() needs a matching removal in out(). Camera settings persist through mSph, and
 * static amplifier targets are shared by the volume callbacks, a 100 ms tick and the debounced
 * CarAmpReg writers.
 */
package module.canbus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.DataApp;
import app.ObjApp;

import base.event.KeyEventManager;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.bt.EventBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.EventRadio;
import module.sound.DataSound;
import module.sound.EventSound;

import plugins.ZLink;

import util.ConcurrentSparseArray;
import util.EventUtil;
import util.HandlerHelper;
import util.HandlerNotRemove;
import util.HandlerRemove;
import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.ToolkitMath;
import util.Utils;
import util.log.LogType;

/**
 * Several fields are static, so mCameraMode, mRightEnterCamera, the radar and back-car flags and
 * the amplifier targets keep their values across out() and a later in() until a frame, command or
 * setting overwrites them.
 */
public class CAR_0453_Tangdu_Honda_All extends CanbusBase {
	/**
	 * Update codes published through HandlerCanbus.update. onHandle publishes
	 * U_CURRENT_OIL_CONSUMPTION as the literal 147, so a renumbering must change both.
	 */
	public static final int U_CARSET_D31_D0_B70 = 167;
	public static final int U_CARSET_D31_D1_B70 = 168;
	public static final int U_CARSET_D31_D2_B70 = 169;
	public static final int U_CARSET_D31_D3_B70 = 170;
	public static final int U_CARSET_D31_D4_B70 = 171;
	public static final int U_CARSET_D31_D5_B70 = 172;
	public static final int U_CARSET_D31_D6_B70 = 173;
	public static final int U_CARSET_D31_D7_B70 = 174;
	public static final int U_CARSET_D31_D8_B70 = 175;
	public static final int U_CURRENT_OIL_CONSUMPTION = 147;
	public static final int U_CURRENT_AVERAGE_OIL_CONSUMPTION = 148;
	public static final int U_HISTORY_AVERAGE_OIL_CONSUMPTION = 149;
	public static final int U_AVERAGE_OIL_CONSUMPTION = 150;
	public static final int U_AVERAGE_OIL_CONSUMPTION_1 = 160;
	public static final int U_AVERAGE_OIL_CONSUMPTION_2 = 162;
	public static final int U_AVERAGE_OIL_CONSUMPTION_3 = 164;
	public static final int U_TRIPA = 151;
	public static final int U_TRIPA_1 = 159;
	public static final int U_TRIPA_2 = 161;
	public static final int U_TRIPA_3 = 163;
	public static final int U_LIFE_MILEAGE = 152;
	public static final int U_CURRENT_OIL_CONSUMPTION_UNIT = 153;
	public static final int U_HISTORY_AVERAGE_OIL_CONSUMPTION_UNIT = 154;
	public static final int U_AVERAGE_OIL_CONSUMPTION_UNIT = 155;
	public static final int U_TRIPA_UNIT = 156;
	public static final int U_LIFE_MILEAGE_UNIT = 157;
	public static final int U_OIL_CONSUMPTION_COUNT = 158;
	public static final int U_CARRADIO_BEGIN = 177;
	public static final int U_CARSET_D32_D0_B76 = 98;
	public static final int U_CARSET_D32_D1_B7 = 101;
	public static final int U_CARSET_D32_D2_B7 = 105;
	public static final int U_CARSET_D32_D3_B7 = 110;
	public static final int U_CARSET_D32_D4_B76 = 116;
	public static final int U_CARSET_D32_D5_B6 = 124;
	public static final int U_CARSET_D32_D6_B7 = 129;
	public static final int U_CARSET_D32_D7_B76 = 137;
	public static final int U_CARSET_D32_D8_B76 = 144;
	public static final int U_CARSET_D32_D0_B54 = 99;
	public static final int U_CARSET_D32_D1_B64 = 102;
	public static final int U_CARSET_D32_D2_B6 = 106;
	public static final int U_CARSET_D32_D3_B6 = 111;
	public static final int U_CARSET_D32_D4_B5 = 117;
	public static final int U_CARSET_D32_D5_B5 = 125;
	public static final int U_CARSET_D32_D6_B6 = 130;
	public static final int U_CARSET_D32_D7_B5 = 138;
	public static final int U_CARSET_D32_D0_B30 = 100;
	public static final int U_CARSET_D32_D1_B32 = 103;
	public static final int U_CARSET_D32_D2_B54 = 107;
	public static final int U_CARSET_D32_D3_B5 = 112;
	public static final int U_CARSET_D32_D4_B4 = 118;
	public static final int U_CARSET_D32_D5_B4 = 126;
	public static final int U_CARSET_D32_D6_B5 = 131;
	public static final int U_CARSET_D32_D7_B4 = 139;
	public static final int U_CARSET_D32_D1_B10 = 104;
	public static final int U_CARSET_D32_D2_B32 = 108;
	public static final int U_CARSET_D32_D3_B4 = 113;
	public static final int U_CARSET_D32_D4_B3 = 119;
	public static final int U_CARSET_D32_D5_B32 = 127;
	public static final int U_CARSET_D32_D6_B4 = 132;
	public static final int U_CARSET_D32_D7_B3 = 140;
	public static final int U_CARSET_D32_D2_B10 = 109;
	public static final int U_CARSET_D32_D3_B3 = 114;
	public static final int U_CARSET_D32_D4_B2 = 120;
	public static final int U_CARSET_D32_D5_B10 = 128;
	public static final int U_CARSET_D32_D6_B3 = 133;
	public static final int U_CARSET_D32_D7_B2 = 141;
	public static final int U_CARSET_D32_D3_B20 = 115;
	public static final int U_CARSET_D32_D4_B1 = 121;
	public static final int U_CARSET_D32_D5_B7 = 123;
	public static final int U_CARSET_D32_D6_B2 = 134;
	public static final int U_CARSET_D32_D7_B1 = 142;
	public static final int U_CARSET_D32_D8_B5 = 145;
	public static final int U_CARSET_D32_D4_B0 = 122;
	public static final int U_CARSET_D32_D6_B1 = 135;
	public static final int U_CARSET_D32_D7_B0 = 143;
	public static final int U_CARRADIO_END = 189;
	public static final int U_CARSET_D32_D8_B4 = 146;
	public static final int U_CARSET_D32_D6_B0 = 136;
	public static final int U_MISC_END = 166;
	public static final int U_SYSTEM_KEY_WITH_EKEY_ENABLED = 165;
	public static final int U_CARSET_END = 147;
	public static final int U_TURN_RIGHT_ENTER_CAMERA = 176;
	public static final int U_CUR_FREQ = 177;
	public static final int U_CUR_BAND = 178;
	public static final int U_CUR_CHANNEL = 179;
	public static final int U_CHANNEL_FREQ = 180;
	public static final int U_CHANNEL_CNT = 182;
	public static final int U_LIST_FREQ = 183;
	public static final int U_LIST_CNT = 184;
	public static final int U_STATE_SCAN = 185;
	public static final int U_STATE_REFRESH = 186;
	public static final int U_STATE_ST = 187;
	public static final int U_PRESET_CHANNEL = 188;
	/**
	 * register() replays a stored value only for codes below this bound, so it must stay above the
	 * highest code in this list, U_CARSET_DF2_D08_D0_B70 = 209. Codes published outside the range,
	 * such as 1013, 1031 and 1032, are never replayed.
	 */
	public static final int U_CNT_MAX = 210;
	public static final int U_CARSET_D33_D05_D1_D3 = 190;
	public static final int U_CARSET_D33_D05_D4_D5 = 191;
	public static final int U_CARSET_D33_D05_D6_D8 = 192;
	public static final int U_CARSET_D33_D05_D9_D10 = 193;
	public static final int U_CARSET_D33_D05_D11_D13 = 194;
	public static final int U_CARSET_D33_D05_D14_D15 = 195;
	public static final int U_CARSET_D33_D05_D16_D18 = 196;
	public static final int U_CARSET_D33_D05_D19_D20 = 197;
	public static final int U_CARSET_D33_D05_D21_B7 = 198;
	public static final int U_CARSET_D33_D05_D21_B6 = 199;
	public static final int U_CARSET_D33_D05_D21_B54 = 200;
	public static final int U_CARSET_D33_D05_D21_B32 = 201;
	public static final int U_CARSET_D33_D05_D21_B10 = 202;
	public static final int U_CARSET_D33_D05_D22 = 203;
	public static final int U_CARSET_DF2_D07_D0_B70 = 204;
	public static final int U_CARSET_DF2_D07_D1_B70 = 205;
	public static final int U_CARSET_DF2_D07_D2_B70 = 206;
	public static final int U_CARSET_DF2_D07_D3_B70 = 207;
	public static final int U_CARSET_DF2_D07_D4_B70 = 208;
	public static final int U_CARSET_DF2_D08_D0_B70 = 209;

	/**
	 * Maps the source volume 0..36 to the value sent to the car amplifier; callers clamp the index
	 * to 0..36 because the table has 37 entries. For example, volume 4 sends 5 and volume 36 sends
	 * 40. The trailing comments give the index of each row's last entry.
	 */
	private static final int[] MAIN_CARVOL_TABLE = new int[] {
			0, 1, 2, 3, 5, 6, 7, // 6
			9, 10, 11, 12, 13, 14, // 12
			15, 16, 17, 18, 19, 20, // 18
			21, 22, 23, 24, 25, 26, // 24
			27, 28, 29, 30, 31, 32, // 30
			33, 34, 35, 36, 38, 40 // 36
	};

	/**
	 * Register ids placed in the 0x84 amplifier frame by CarAmpReg.run, and also the keys under
	 * which init() stores each CarAmpReg in REG_ARRAY.
	 */
	private static final int CAR_AMP_BAL = 1;
	private static final int CAR_AMP_FAD = 2;
	private static final int CAR_AMP_VOL = 9;

	/**
	 * Maps fade or balance 0..16 to the amplifier value. Its 17 entries match the clamp range used
	 * in field2Ic, so index 1 sends 2 and index 16 sends 18.
	 */
	private static final int[] BALANCE_FADE_TABLE = new int[] { 0, 2, 3, 4, 5,
			6, 7, // 6
			8, 9, 10, 11, 12, 13, // 12
			14, 15, 16, 18 // 16
	};

	public static final int CHANNEL_CNT_MAX = 12;
	public static final int[] CHANNEL_FREQ_REFRESH = new int[CHANNEL_CNT_MAX];

	/**
	 * Written by the 0x40 frame. isFlagCamera holds the last bit 3 seen, so ArmBackCar is called
	 * only when that bit changes, not on every frame.
	 */
	private static int isFlag = 0;
	private static int isFlagCamera = 0;
	/**
	 * Indexed by the navigation ICON value in WriteGpsinfo. Only indices 1..20 are used, because
	 * index 0 and values of 21 or more skip the write.
	 */
	private static int[] IconID = new int[] { 1, 1, 3, 7, 2, 8, 4, 6, 5, 1, 1,
			0x21, 0x21, 1, 1, 1, 1, 0x21, 0x21, 6, 1 };

	/**
	 * Key under which mSph stores the camera mode that setCameraMode and setCameraMode2 save and
	 * CONTROL_CAR_ACCON reads back.
	 */
	private final int CAMERA_MODE = 1;

	/**
	 * Key under which mSph stores the right-turn camera switch that in() restores through
	 * setRightEnterCamera.
	 */
	private final int RIGHT_ENTER_CAMERA = 2;

	public static final int[] CHANNEL_FREQ_LIST = new int[256];

	/**
	 * mRightEnterCamera gates how the 0x70 frame's bit 7 is handled; its value is clamped to 0 or
	 * 1 before it is stored.
	 */
	private static int mCameraMode = 0;
	private static int mRightEnterCamera = 0;

	/**
	 * in() starts this helper's tick and out() stops it; putDelay in the setters depends on that
	 * tick running between the two calls.
	 */
	private SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass()
			.getSimpleName(), 32);

	/**
	 * cmds[offset] selects the frame type and payload fields start at offset + 2. The byte at
	 * offset + 1 is not read, and size is used only for the version string. Unknown frame types
	 * are ignored.
	 */
	@Override
	public void onHandle(byte[] cmds, int offset, int size) {
		// Shared by the key lookup in case 0x20. After the loop it is either the matching row or
		// KeyCanKeyTable.length when no row matched.
		int i = 0;

		switch (cmds[offset]) {
		case 0x16:
			// Little-endian 16-bit value, low byte first. The bytes 0x34 then 0x12 give 0x1234,
			// which is 4660.
			int iTemData = ((cmds[offset + 3] << 8) & 0xff00)
					| ((cmds[offset + 2]) & 0xff);
			HandlerCanbus.update(1031, new int[] { iTemData });
			break;
		case 0x20:
			byte B0 = cmds[offset + 2];
			byte B1 = cmds[offset + 3];

			// Only the first payload byte picks the key. The second byte, B1, carries the press
			// (1) or release (0) state that the branches below test.
			CanKey = (B0 & 0xff);

			// A row is remembered only for a non-zero key, so a release frame that carries key 0
			// leaves TemCanKey pointing at the key that was pressed.
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0]) {
					if (CanKey != 0) {
						TemCanKey = i;
					}
					break;
				}
			}

			switch (CanKey) {
			// A press on key 10 bypasses the table. When phone projection is active, through ZLink
			// or a positive sys.carlink.type property, the event goes to KeyEventManager as event
			// 6. Otherwise phone states 3, 4 and 5 send a key-26 tap and every other state sends a
			// key-6 tap. Release frames for this key do nothing.
			case 10:
				if ((B1 & 0xff) == 1) {
					if (ZLink.getInstance().isUsing() || Utils.getPropForInt("sys.carlink.type", 0) > 0) {
						KeyEventManager.getInstance().disphandleEvent(6);
					} else {
						switch(DataBt.sPhoneState) {
							case 3:
							case 4:
							case 5:
								HandlerAnalysis.keyEvent(26, 0);
								HandlerAnalysis.keyEvent(26, 1);
								break;
							default:
								HandlerAnalysis.keyEvent(6, 0);
								HandlerAnalysis.keyEvent(6, 1);
								break;
						}
					}
				}
				break;
			// For key 150 the second byte selects an action rather than a press state. Values 17
			// and 65 open the radio page and tap keys 75 or 74, values 69, 77 and 34 open the
			// audio player, value 35 taps key 18, and other values are ignored.
			case 150:
				switch(B1 & 0xff) {
					case 17:
						JumpPage.radio();
						HandlerAnalysis.keyEvent(75, 0);
						HandlerAnalysis.keyEvent(75, 1);
						break;
					case 65:
						JumpPage.radio();
						HandlerAnalysis.keyEvent(74, 0);
						HandlerAnalysis.keyEvent(74, 1);
						break;
					case 69:
					case 77:
					case 34:
						JumpPage.audioPlayer();
						break;
					case 35:
						HandlerAnalysis.keyEvent(18, 0);
						HandlerAnalysis.keyEvent(18, 1);
						break;
				}
				break;
			default:
				// A press sends the table's key code with action 0. The release sends action 1 for
				// the remembered row, not for the key byte in the release frame. For example,
				// pressing 0x13 finds row 10 and sends keyEvent(34, 0), and the release frame then
				// sends keyEvent(34, 1).
				if ((B1 & 0xff) == 1) {
					if (i < KeyCanKeyTable.length) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}
				} else if ((B1 & 0xff) == 0) {
					if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					}
					// 0xff marks that no key is held, so a second release frame sends nothing.
					TemCanKey = 0xff;
				}
				break;
			}
			break;
		case 0x21:
			B0 = cmds[offset + 2];
			HandlerCanbus.update(10, new int[] { (B0 >> 7) & 1 });
			HandlerCanbus.update(11, new int[] { (B0 >> 6) & 1 });
			HandlerCanbus.update(12, new int[] { (B0 >> 5) & 1 });
			HandlerCanbus.update(62, new int[] { (B0 >> 4) & 1 });
			HandlerCanbus.update(13, new int[] { (B0 >> 3) & 1 });
			HandlerCanbus.update(14, new int[] { (B0 >> 2) & 1 });
			HandlerCanbus.update(16, new int[] { (B0 >> 1) & 1 });
			// Bit 1 of this byte is published twice, under code 16 and again under code 42.
			int i_temp = (B0 >> 1) & 1;
			HandlerCanbus.update(42, new int[] { i_temp});
			
			B1 = cmds[offset + 3];
			HandlerCanbus.update(18, new int[] { (B1 >> 7) & 1 });
			HandlerCanbus.update(19, new int[] { (B1 >> 6) & 1 });
			HandlerCanbus.update(20, new int[] { (B1 >> 5) & 1 });
			// The low four bits become one value from 0 to 15; bits 4 to 7 above it are published
			// separately or not at all.
			HandlerCanbus.update(21, new int[] { (B1 & 0x0f) });


			// When the persist.fyt.reversetemp property is true, the bytes at offsets 4 and 5 swap
			// places between codes 27 and 28. In both layouts 0xff publishes -3, 0x00 publishes
			// -2, and any other byte publishes its unsigned value, so 0x24 gives 36.
			if (!SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				byte B2 = cmds[offset + 4];
				// The switch is on a signed byte, which is why each case casts its constant to
				// byte: 0xff only matches as (byte) 0xff, that is -1.
				switch (B2) {
					case (byte)0xff:
						HandlerCanbus.update(27, new int[]{-3});
						break;
					case (byte)0x00:
						HandlerCanbus.update(27, new int[]{-2});
						break;
					default:
						HandlerCanbus.update(27, new int[]{B2&255});
				}
				byte B3 = cmds[offset + 5];
				switch(B3) {
					case (byte)0xff:
						HandlerCanbus.update(28, new int[]{-3});
						break;
					case (byte)0x00:
						HandlerCanbus.update(28, new int[]{-2});
						break;
					default:
						HandlerCanbus.update(28, new int[]{B3&255});
				}
			} else {
				byte B2 = cmds[offset + 5];
				switch (B2) {
					case (byte)0xff:
						HandlerCanbus.update(27, new int[]{-3});
						break;
					case (byte)0x00:
						HandlerCanbus.update(27, new int[]{-2});
						break;
					default:
						HandlerCanbus.update(27, new int[]{B2&255});
				}
				byte B3 = cmds[offset + 4];
				switch(B3) {
					case (byte)0xff:
						HandlerCanbus.update(28, new int[]{-3});
						break;
					case (byte)0x00:
						HandlerCanbus.update(28, new int[]{-2});
						break;
					default:
						HandlerCanbus.update(28, new int[]{B3&255});
				}
			}

			B0 = cmds[offset + 6];
			HandlerCanbus.update(65, new int[] { (B0 >> 7) & 1 });
			HandlerCanbus.update(37, new int[] { (B0 >> 0) & 1 });
			HandlerCanbus.update(67, new int[] { (B0 >> 2) & 1 });

			B0 = cmds[offset + 7];
			HandlerCanbus.update(22, new int[] { (B0 >> 2) & 1 });
			HandlerCanbus.update(23, new int[] { (B0 >> 1) & 1 });
			HandlerCanbus.update(24, new int[] { (B0 >> 0) & 1 });

			B0 = cmds[offset + 11];
			// Four 2-bit fields packed into one byte, from the top down to codes 31, 29, 32 and
			// 30. For example 0xE4, binary 11 10 01 00, publishes 3, 2, 1 and 0.
			HandlerCanbus.update(31, new int[] { (B0 >> 6) & 3 });
			HandlerCanbus.update(29, new int[] { (B0 >> 4) & 3 });
			HandlerCanbus.update(32, new int[] { (B0 >> 2) & 3 });
			HandlerCanbus.update(30, new int[] { (B0) & 3 });
			break;

		case 0x24:
			B0 = cmds[offset + 2];
			// Bits 6 and 7 trade places between codes 1 and 2 depending on
			// DataCanbus.sDriverOnRight. With it at 0, bit 6 goes to code 1; otherwise bit 7 does.
			if(DataCanbus.sDriverOnRight==0){
				HandlerCanbus.update(1, new int[] { (B0 >> 6) & 1 });
				HandlerCanbus.update(2, new int[] { (B0 >> 7) & 1 });
			}else{
				HandlerCanbus.update(1, new int[] { (B0 >> 7) & 1 });
				HandlerCanbus.update(2, new int[] { (B0 >> 6) & 1 });
			}
			HandlerCanbus.update(3, new int[] { (B0 >> 4) & 1 });
			HandlerCanbus.update(4, new int[] { (B0 >> 5) & 1 });
			HandlerCanbus.update(5, new int[] { (B0 >> 3) & 1 });
			HandlerCanbus.update(0, new int[] { (B0 >> 2) & 1 });
			break;
		case 0x29:

			B0 = cmds[offset + 2];
			B1 = cmds[offset + 3];
			// Both raw bytes, the flag true and the value 0x1200 are passed unchanged to
			// HandlerCanbus.HandguijNew, which does the decoding.
			HandlerCanbus.HandguijNew(B0, B1, true, 0x1200);
			break;
		
		// The four bytes at offsets 2 to 5 each go through Type1Xp1Data.CarGetRadarDistance before
		// reaching HandlerMain. Unlike case 0x23, this case never raises or clears the radar view.
		case 0x22:
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(cmds[offset + 2] & 0xff));
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(cmds[offset + 3] & 0xff));
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(cmds[offset + 4] & 0xff));
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(cmds[offset + 5] & 0xff));
			break;
		case 0x23:
			int Fl = cmds[offset + 2] & 0xff;
			int Fml = cmds[offset + 3] & 0xff;
			int Fmr = cmds[offset + 4] & 0xff;
			int Fr = cmds[offset + 5] & 0xff;
			// All four readings at zero hide the radar. Otherwise the view is raised only when a
			// reading differs from the previous frame and the host is not reversing, so a repeated
			// identical frame does not re-trigger it.
			if (Fl == 0 && Fml == 0 && Fmr == 0 && Fr == 0) {
				HandlerMain.radar(0);
			} else if ((Type1Xp1Data.RadarFl != Fl || Type1Xp1Data.RadarFml != Fml
					|| Type1Xp1Data.RadarFmr != Fmr || Type1Xp1Data.RadarFr != Fr)
					&& (DataMain.sHostBackcar == 0)) {
				HandlerMain.radar(1);
				Type1Xp1Data.radarnum = 4;
				HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
			}
			// The readings are stored on every frame, including all-zero ones, so the next frame
			// is compared against this one.
			Type1Xp1Data.RadarFl = Fl;
			Type1Xp1Data.RadarFml = Fml;
			Type1Xp1Data.RadarFmr = Fmr;
			Type1Xp1Data.RadarFr = Fr;
			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(cmds[offset + 2] & 0xff));
			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(cmds[offset + 3] & 0xff));
			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(cmds[offset + 4] & 0xff));
			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(cmds[offset + 5] & 0xff));
			break;
		case 0x30: // canbus version
			// The version text is every byte after the two header bytes, size - 2 of them, decoded
			// with the platform default charset.
			String canbusver = new String(cmds, offset + 2, size - 2);
			HandlerCanbus.canbusVer(canbusver);
			break;
		case 0x31:
			// Each of the nine payload bytes is published unchanged as 0..255 under codes 167 to
			// 175, in order.
			HandlerCanbus.update(U_CARSET_D31_D0_B70, new int[] { cmds[offset + 2] & 0xff });
			HandlerCanbus.update(U_CARSET_D31_D1_B70, new int[] { cmds[offset + 3] & 0xff });
			HandlerCanbus.update(U_CARSET_D31_D2_B70, new int[] { cmds[offset + 4] & 0xff });
			HandlerCanbus.update(U_CARSET_D31_D3_B70, new int[] { cmds[offset + 5] & 0xff });
			HandlerCanbus.update(U_CARSET_D31_D4_B70, new int[] { cmds[offset + 6] & 0xff });
			HandlerCanbus.update(U_CARSET_D31_D5_B70, new int[] { cmds[offset + 7] & 0xff });
			HandlerCanbus.update(U_CARSET_D31_D6_B70, new int[] { cmds[offset + 8] & 0xff });
			HandlerCanbus.update(U_CARSET_D31_D7_B70, new int[] { cmds[offset + 9] & 0xff });
			HandlerCanbus.update(U_CARSET_D31_D8_B70, new int[] { cmds[offset + 10] & 0xff });
			break;
		case 0x32:
			// Each code takes the bit field its suffix lists from the payload byte its D index
			// names. U_CARSET_D32_D0_B76, for example, takes bits 7..6 of cmds[offset + 2], and
			// D1_B64 takes three bits, giving 0..7.
			HandlerCanbus.update(U_CARSET_D32_D0_B76, new int[] { (cmds[offset + 2] >> 6) & 3 });
			HandlerCanbus.update(U_CARSET_D32_D0_B54, new int[] { (cmds[offset + 2] >> 4) & 3 });
			HandlerCanbus.update(U_CARSET_D32_D0_B30, new int[] { (cmds[offset + 2] >> 0) & 15 });
			HandlerCanbus.update(U_CARSET_D32_D1_B7, new int[] { (cmds[offset + 3] >> 7) & 1 });
			HandlerCanbus.update(U_CARSET_D32_D1_B64, new int[] { (cmds[offset + 3] >> 4) & 7 });
			HandlerCanbus.update(U_CARSET_D32_D1_B32, new int[] { (cmds[offset + 3] >> 2) & 3 });
			HandlerCanbus.update(U_CARSET_D32_D1_B10, new int[] { (cmds[offset + 3] >> 0) & 3 });
			HandlerCanbus.update(U_CARSET_D32_D2_B7, new int[] { (cmds[offset + 4] >> 7) & 1 });
			HandlerCanbus.update(U_CARSET_D32_D2_B6, new int[] { (cmds[offset + 4] >> 6) & 1 });
			HandlerCanbus.update(U_CARSET_D32_D2_B54, new int[] { (cmds[offset + 4] >> 4) & 3 });
			HandlerCanbus.update(U_CARSET_D32_D2_B32, new int[] { (cmds[offset + 4] >> 2) & 3 });
			HandlerCanbus.update(U_CARSET_D32_D2_B10, new int[] { (cmds[offset + 4] >> 0) & 3 });
			HandlerCanbus.update(U_CARSET_D32_D3_B7, new int[] { (cmds[offset + 5] >> 7) & 1 });
			HandlerCanbus.update(U_CARSET_D32_D3_B6, new int[] { (cmds[offset + 5] >> 6) & 1 });
			HandlerCanbus.update(U_CARSET_D32_D3_B5, new int[] { (cmds[offset + 5] >> 5) & 1 });
			HandlerCanbus.update(U_CARSET_D32_D3_B4, new int[] { (cmds[offset + 5] >> 4) & 1 });
			HandlerCanbus.update(U_CARSET_D32_D3_B3, new int[] { (cmds[offset + 5] >> 3) & 1 });
			HandlerCanbus.update(U_CARSET_D32_D3_B20, new int[] { (cmds[offset + 5] >> 0) & 7 });
			HandlerCanbus.update(U_CARSET_D32_D4_B76, new int[] { (cmds[offset + 6] >> 6) & 3 });
			HandlerCanbus.update(U_CARSET_D32_D4_B5, new int[] { (cmds[offset + 6] >> 5) & 1 });
			HandlerCanbus.update(U_CARSET_D32_D4_B4, new int[] { (cmds[offset + 6] >> 4) & 1 });
			HandlerCanbus.update(U_CARSET_D32_D4_B3, new int[] { (cmds[offset + 6] >> 3) & 1 });
			HandlerCanbus.update(U_CARSET_D32_D4_B2, new int[] { (cmds[offset + 6] >> 2) & 1 });
			HandlerCanbus.update(U_CARSET_D32_D4_B1, new int[] { (cmds[offset + 6] >> 1) & 1 });
			HandlerCanbus.update(U_CARSET_D32_D4_B0, new int[] { (cmds[offset + 6] >> 0) & 1 });
			HandlerCanbus.update(U_CARSET_D32_D5_B7, new int[] { (cmds[offset + 7] >> 7) & 1 });
			HandlerCanbus.update(U_CARSET_D32_D5_B6, new int[] { (cmds[offset + 7] >> 6) & 1 });
			HandlerCanbus.update(U_CARSET_D32_D5_B5, new int[] { (cmds[offset + 7] >> 5) & 1 });
			HandlerCanbus.update(U_CARSET_D32_D5_B4, new int[] { (cmds[offset + 7] >> 4) & 1 });
			HandlerCanbus.update(U_CARSET_D32_D5_B32, new int[] { (cmds[offset + 7] >> 2) & 3 });
			HandlerCanbus.update(U_CARSET_D32_D5_B10, new int[] { (cmds[offset + 7] >> 0) & 3 });
			HandlerCanbus.update(U_CARSET_D32_D6_B7, new int[] { (cmds[offset + 8] >> 7) & 1 });
			HandlerCanbus.update(U_CARSET_D32_D6_B6, new int[] { (cmds[offset + 8] >> 6) & 1 });
			HandlerCanbus.update(U_CARSET_D32_D6_B5, new int[] { (cmds[offset + 8] >> 5) & 1 });
			HandlerCanbus.update(U_CARSET_D32_D6_B4, new int[] { (cmds[offset + 8] >> 4) & 1 });
			HandlerCanbus.update(U_CARSET_D32_D6_B3, new int[] { (cmds[offset + 8] >> 3) & 1 });
			HandlerCanbus.update(U_CARSET_D32_D6_B2, new int[] { (cmds[offset + 8] >> 2) & 1 });
			HandlerCanbus.update(U_CARSET_D32_D6_B1, new int[] { (cmds[offset + 8] >> 1) & 1 });
			HandlerCanbus.update(U_CARSET_D32_D6_B0, new int[] { (cmds[offset + 8] >> 0) & 1 });
			HandlerCanbus.update(U_CARSET_D32_D7_B76, new int[] { (cmds[offset + 9] >> 6) & 3 });
			HandlerCanbus.update(U_CARSET_D32_D7_B5, new int[] { (cmds[offset + 9] >> 5) & 1 });
			HandlerCanbus.update(U_CARSET_D32_D7_B4, new int[] { (cmds[offset + 9] >> 4) & 1 });
			HandlerCanbus.update(U_CARSET_D32_D7_B3, new int[] { (cmds[offset + 9] >> 3) & 1 });
			HandlerCanbus.update(U_CARSET_D32_D7_B2, new int[] { (cmds[offset + 9] >> 2) & 1 });
			HandlerCanbus.update(U_CARSET_D32_D7_B1, new int[] { (cmds[offset + 9] >> 1) & 1 });
			HandlerCanbus.update(U_CARSET_D32_D7_B0, new int[] { (cmds[offset + 9] >> 0) & 1 });
			HandlerCanbus.update(U_CARSET_D32_D8_B76, new int[] { (cmds[offset + 10] >> 6) & 3 });
			HandlerCanbus.update(U_CARSET_D32_D8_B5, new int[] { (cmds[offset + 10] >> 5) & 1 });
			HandlerCanbus.update(U_CARSET_D32_D8_B4, new int[] { (cmds[offset + 10] >> 4) & 1 });
			break;
		case 0x33:
			// The byte at offset + 2 selects a sub-frame. Only 1 and 2 are decoded; other values
			// publish nothing.
			switch (cmds[offset + 2]) {
			case 1:
				HandlerCanbus.update(147,
						new int[] { (cmds[offset + 3] & 0xff) });
				// These multi-byte values are big-endian, high byte first, unlike the 0x16 and
				// 0x71 frames. The bytes 0x01 then 0x2C give 300.
				HandlerCanbus.update(U_CURRENT_AVERAGE_OIL_CONSUMPTION, new int[] { ((cmds[offset + 4] << 8) & 0xff00)
						| (cmds[offset + 5] & 0xff) });
				HandlerCanbus.update(U_HISTORY_AVERAGE_OIL_CONSUMPTION, new int[] { ((cmds[offset + 6] << 8) & 0xff00)
						| (cmds[offset + 7] & 0xff) });
				HandlerCanbus.update(U_AVERAGE_OIL_CONSUMPTION, new int[] { ((cmds[offset + 8] << 8) & 0xff00)
						| (cmds[offset + 9] & 0xff) });
				// A 24-bit big-endian value: the bytes 0x01, 0x86, 0xA0 give 100000.
				HandlerCanbus.update(U_TRIPA,
						new int[] { ((cmds[offset + 10] << 16) & 0xff0000)
								| ((cmds[offset + 11] << 8) & 0xff00)
								| (cmds[offset + 12] & 0xff) });
				HandlerCanbus.update(U_LIFE_MILEAGE, new int[] { ((cmds[offset + 13] << 8) & 0xff00)
						| (cmds[offset + 14] & 0xff) });
				// One byte carries five unit fields: bits 1..0, 3..2 and 5..4 as 2-bit values, and
				// bits 6 and 7 as single bits.
				B0 = cmds[offset + 15];
				HandlerCanbus.update(U_CURRENT_OIL_CONSUMPTION_UNIT, new int[] { (B0 & 3) });
				HandlerCanbus.update(U_HISTORY_AVERAGE_OIL_CONSUMPTION_UNIT, new int[] { ((B0 >> 2) & 3) });
				HandlerCanbus.update(U_AVERAGE_OIL_CONSUMPTION_UNIT, new int[] { ((B0 >> 4) & 3) });
				HandlerCanbus.update(U_TRIPA_UNIT, new int[] { ((B0 >> 6) & 1) });
				HandlerCanbus.update(U_LIFE_MILEAGE_UNIT, new int[] { ((B0 >> 7) & 1) });
				// The count is clamped to 11 because MAX has 12 entries. A count of 3 publishes
				// MAX[3] = 200, and a count of 15 is clamped to 11 and publishes 1000.
				int count = cmds[offset + 16] & 0xff;
				if (count < 0)
					count = 0;
				else if (count > 11)
					count = 11;
				HandlerCanbus.update(U_OIL_CONSUMPTION_COUNT, new int[] { MAX[count] });
				break;

			// Sub-frame 2 carries three trip and average pairs with the same 24-bit and 16-bit
			// big-endian layout. Its unit byte sits at offset + 18 and its count at offset + 19.
			case 2:
				HandlerCanbus.update(U_TRIPA_1,
						new int[] { ((cmds[offset + 3] << 16) & 0xff0000)
								| ((cmds[offset + 4] << 8) & 0xff00)
								| (cmds[offset + 5] & 0xff) });
				HandlerCanbus.update(U_AVERAGE_OIL_CONSUMPTION_1, new int[] { ((cmds[offset + 6] << 8) & 0xff00)
						| (cmds[offset + 7] & 0xff) });
				HandlerCanbus.update(U_TRIPA_2,
						new int[] { ((cmds[offset + 8] << 16) & 0xff0000)
								| ((cmds[offset + 9] << 8) & 0xff00)
								| (cmds[offset + 10] & 0xff) });
				HandlerCanbus.update(U_AVERAGE_OIL_CONSUMPTION_2, new int[] { ((cmds[offset + 11] << 8) & 0xff00)
						| (cmds[offset + 12] & 0xff) });
				HandlerCanbus.update(U_TRIPA_3,
						new int[] { ((cmds[offset + 13] << 16) & 0xff0000)
								| ((cmds[offset + 14] << 8) & 0xff00)
								| (cmds[offset + 15] & 0xff) });
				HandlerCanbus.update(U_AVERAGE_OIL_CONSUMPTION_3,
						new int[] { ((cmds[offset + 16] << 8) & 0xff00)
								| (cmds[offset + 17] & 0xff) });
				B0 = cmds[offset + 18];
				HandlerCanbus.update(U_CURRENT_OIL_CONSUMPTION_UNIT, new int[] { (B0 & 3) });
				HandlerCanbus.update(U_HISTORY_AVERAGE_OIL_CONSUMPTION_UNIT, new int[] { ((B0 >> 2) & 3) });
				HandlerCanbus.update(U_AVERAGE_OIL_CONSUMPTION_UNIT, new int[] { ((B0 >> 4) & 3) });
				HandlerCanbus.update(U_TRIPA_UNIT, new int[] { ((B0 >> 6) & 1) });
				HandlerCanbus.update(U_LIFE_MILEAGE_UNIT, new int[] { ((B0 >> 7) & 1) });
				int count2 = cmds[offset + 19] & 0xff;
				if (count2 < 0)
					count2 = 0;
				else if (count2 > 11)
					count2 = 11;
				HandlerCanbus.update(U_OIL_CONSUMPTION_COUNT, new int[] { MAX[count2] });
				break;
			}
			break;

		case 0x40:
			B0 = cmds[offset + 2];

			// ArmBackCar(1) needs bit 3 to change to 1 while bit 2 is set; any other change in bit
			// 3 calls ArmBackCar(0). A change in bit 2 alone does nothing until bit 3 changes. For
			// example, 0x04 followed by 0x0C enters the back-car view.
			isFlag = ((B0 & 0x04) == 0) ? 0 : 1;
			if (isFlagCamera != ((B0 >> 3) & 1)) {
				isFlagCamera = ((B0 >> 3) & 1);
				if (isFlag != 0 && isFlagCamera == 1) {
					HandlerCanbus.ArmBackCar(1);
				} else {
					HandlerCanbus.ArmBackCar(0);
				}
			}
			if ((cmds[offset + 2] & 0x01) == 1) {
				B0 = cmds[offset + 2];
			}
			break;
		case 0x70:
			// Bit 7 of the second payload byte is handled only when the right-turn camera setting
			// is 1, and only on a change of state. On a rising edge, any pending delayed close is
			// cancelled, the camera opens unless it is already on top, num restarts at 20, and
			// CONTROL_CAR_RIGHT starts counting it down every 100 ms.
			if (mRightEnterCamera == 1) {
				if (right_light_action != ((cmds[offset + 3] >> 7) & 1)) {
					right_light_action = ((cmds[offset + 3] >> 7) & 1);
					if (right_light_action == 1) {
						HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), mUpdateRightstate);
						if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
							HandlerCanbus.OpenRightCamera();
						}
						num = 20;
						HandlerAnalysis.add100msTick(CONTROL_CAR_RIGHT);
					} else {
						// On a falling edge, num > 0 means the signal lasted under about 20 ticks
						// (2 s), so mUpdateRightstate closes the view 2 s later. A longer signal
						// closes it and stops the tick at once. For example, 0.5 s on leaves num
						// near 15 and the close is delayed.
						if (num > 0) {
							HandlerHelper.removeCallbacks(HandlerRemove.getInstance(),
									mUpdateRightstate);
							HandlerHelper.postDelayed(HandlerRemove.getInstance(),
									mUpdateRightstate, 2000);
						} else {
							if (JumpPage
                                    .isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
								HandlerCanbus.CloseRightCamera();
							}
							HandlerAnalysis.remove100msTick(CONTROL_CAR_RIGHT);
						}
					}
				}
			}
			// Bit 6 toggles the right camera whenever the host is not reversing. It is not
			// edge-tracked, so each frame that carries the bit toggles once.
			int right_button_action = ((cmds[offset + 3] >> 6) & 1);
			if (DataMain.sHostBackcar == 0
					&& right_button_action == 1) {
				if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
					HandlerCanbus.CloseRightCamera();
				} else if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
					HandlerCanbus.OpenRightCamera();
				}
			}
			break;
		case 0x71:
			// Little-endian 16-bit value, low byte at offset + 2, published under code 1032.
			HandlerCanbus.update(1032, new int[] { ((cmds[offset + 3] << 8) & 0xff00)
					| (cmds[offset + 2] & 0xff) });
			break;
		}
	}

	/**
	 * Row index in KeyCanKeyTable of the key currently held, or 0xff when no key is held.
	 */
	int TemCanKey = 0xff;
	int state = 0;

	int CanKey = 0;
	/**
	 * Each row pairs the first payload byte of a 0x20 frame with the key code passed to
	 * HandlerAnalysis.keyEvent. The lookup takes the first matching row, so a duplicate key byte
	 * further down would never be reached.
	 */
	int[][] KeyCanKeyTable = new int[][] { { 0x01, 7 }, // 0
			{ 0x02, 8 }, // 1
			{ 0x03, 4 }, // 2
			{ 0x04, 3 }, // 3
			{ 0x07, 2 }, // 4
			{ 0x08, 13 }, // 5
			{ 0x09, 18 }, // 6
			{ 0x0A, 26 }, // 7
			{ 0x0B, 15 }, // 8
			{ 0x0C, 9 }, // 9
			{ 0x13, 34 }, // 10
			{ 0x14, 35 }, // 11
			{ 0x16, 29 }, // 12
			{ 0x17, 5 }, // 13
			{ 0x18, 25 }, // 14
			{ 0x19, 15 }, // 15
			{ 0x81, 7 }, // 16
			{ 0x82, 8 }, // 17
			{ 0x86, 12 }, // 18
			{ 0x91, 25 }, // 19
			{ 0x92, 3 }, // 20
			{ 0x93, 4 }, // 21
			{ 0x94, 68 }, // 22
			{ 0x95, 67 }, // 23
	};

	/**
	 * Runs 2 s after a short right-signal pulse ends. When Add360Type is set it releases the
	 * back-car view through ArmBackCar(0); otherwise it closes the right camera if that app is on
	 * top. In both cases it stops the CONTROL_CAR_RIGHT countdown.
	 */
	private Runnable mUpdateRightstate = new Runnable() {
		@Override
		public void run() {
			if (Add360Type) {
				HandlerCanbus.ArmBackCar(0);
			} else {
				if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
					HandlerCanbus.CloseRightCamera();
				}
			}
			HandlerAnalysis.remove100msTick(CONTROL_CAR_RIGHT);
		}
	};
	int carstate = 0;

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 1;

		// Server-side analysis adds a 1-second mCarDisNormal tick and re-runs the display and
		// volume frames on volume, mute, radio, app, track and play-time changes. IDs 6 to 11 and
		// 40 also send the Car15CrvCanFactoryToCan frame once.
		if (DataCanbus.isAnalysisByServer()) {
			HandlerAnalysis.add1STick(mCarDisNormal);
			EventSound.NE_VOL_SRC.addNotify(mCarDisVolume,
					1);
			EventSound.NE_MUTE_SRC.addNotify(mCarDisVolume,
					1);
			EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal,
					1);
			EventMain.NE_APP_ID.addNotify(
					mCarDisNormal, 1);
			EventMain.NE_PLAY_TRACK.addNotify(
					mCarDisNormal, 1);
			EventMain.NE_PLAY_TIME.addNotify(
					mCarDisNormal, 1);

			switch (DataCanbus.sCanbusId_H) {
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 40:
				Car15CrvCanFactoryToCan();
				break;
			default:
				break;
			}
		}

		switch (DataCanbus.sCanbusId_H) {
		case 16:
			CANBUS_INFO.mNewExistAir_SP = 1;
			break;
		case 17:
			CANBUS_INFO.mNewExistAir_SP = 1;
			break;
		}

		switch (DataCanbus.sCanbusId_H) {
		case 5:
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
			CANBUS_INFO.mExistDoor = 1;
			CANBUS_INFO.mExistAir = 0;
			CANBUS_INFO.mExistTempOut = 0;
			EventMain.NE_APP_ID.addNotify(mAppId, 1);
			break;
		case 6:
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
			CANBUS_INFO.mExistDoor = 1;
			break;
		case 7:
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
			CANBUS_INFO.mExistDoor = 1;
			break;
		case 8:
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
			CANBUS_INFO.mExistDoor = 1;
			CANBUS_INFO.mExistAir = 1;
			CANBUS_INFO.mExistTempOut = 0;
			break;

		case 9:
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
			CANBUS_INFO.mExistDoor = 1;
			CANBUS_INFO.mExistAir = 1;
			CANBUS_INFO.mExistTempOut = 0;
			CANBUS_INFO.mExistCarVol = 1;
			CANBUS_INFO.mExistCarField = 1;
			CANBUS_INFO.mExistCarEq = 1;
			if (DataCanbus.isAnalysisByServer()) {
				// init() must run before initAmp() and the CONTROL_CAR_AMP tick, because
				// controlCarAmp silently drops values for register ids that are not yet in
				// REG_ARRAY.
				init();
				HandlerAnalysis.add100msTick(CONTROL_CAR_AMP);
				initAmp();
				EventSound.NE_VOL_SRC.addNotify(setVol2Ic,
						1);
			}
			break;
		case 10:
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
			CANBUS_INFO.mExistDoor = 1;
			break;
		case 11:
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
			CANBUS_INFO.mExistDoor = 1;
			CANBUS_INFO.mExistAir = 1;
			CANBUS_INFO.mExistTempOut = 0;
			CANBUS_INFO.mExistCarVol = 0;
			CANBUS_INFO.mExistCarField = 0;
			CANBUS_INFO.mExistCarEq = 0;
			break;
		case 12:
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
			CANBUS_INFO.mExistDoor = 1;
			CANBUS_INFO.mExistAir = 1;
			CANBUS_INFO.mExistRightCamera = 1;
			CANBUS_INFO.mExistAirControl = 1;
			break;
		case 13:
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
			CANBUS_INFO.mExistDoor = 1;
			CANBUS_INFO.mExistAir = 1;
			CANBUS_INFO.mExistRightCamera = 1;
			break;
		case 15:
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
			CANBUS_INFO.mExistDoor = 1;
			CANBUS_INFO.mExistAir = 1;
			CANBUS_INFO.mExistTempOut = 1;
			break;
		case 16:
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
			CANBUS_INFO.mExistDoor = 1;
			break;
		case 17:
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
			CANBUS_INFO.mExistDoor = 1;
			break;
		case 31:
		case 40:
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
			CANBUS_INFO.mExistDoor = 1;
			CANBUS_INFO.mExistAir = 1;
			CANBUS_INFO.mExistTempOut = 0;
			break;

		case 23:
		case 24:
		case 33:
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
			CANBUS_INFO.mExistDoor = 1;
			CANBUS_INFO.mExistAir = 1;
			CANBUS_INFO.mExistTempOut = 1;
			break;
		case 32:
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
			CANBUS_INFO.mExistDoor = 1;
			CANBUS_INFO.mExistAir = 1;
			CANBUS_INFO.mExistTempOut = 0;
			CANBUS_INFO.mExistCarVol = 0;
			CANBUS_INFO.mExistCarField = 0;
			CANBUS_INFO.mExistCarEq = 1;
			if (DataCanbus.isAnalysisByServer()) {
				init();
				HandlerAnalysis.add100msTick(CONTROL_CAR_AMP);
				initAmp();
				EventSound.NE_VOL_SRC.addNotify(setVol2Ic,
						1);
			}
			break;
        case 49:
        case 51:
        case 52:
        case 53:
        case 50:
	    case 48:
	    case 30:
	    case 45:
			CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
			CANBUS_INFO.mExistDoor = 1;
			CANBUS_INFO.mExistAir = 1;
			CANBUS_INFO.mExistTempOut = 1;
			// Only these IDs listen for the navigation broadcast that feeds WriteGpsinfo. out()
			// unregisters the receiver and clears the field, so a repeated in() without out()
			// would register a second receiver.
			mReceiverBroadCast = new ReceiverBroadCast();
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_NAVI_STANDARD_BROADCAST_SEND);
			App.getInstance().registerReceiver(mReceiverBroadCast, filter);
			break;
		default:
			CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
			CANBUS_INFO.mExistDoor = 1;
			CANBUS_INFO.mExistAir = 1;
			CANBUS_INFO.mExistTempOut = 0;
			break;
		}

		// Air-control support depends only on this list; the flag set earlier for ID 12 is
		// overwritten here, with the same result.
		switch (DataCanbus.sCanbusId_H) {
		case 3:
		case 4:
		case 12:
		case 13:
		case 14:
		case 37:
		case 38:
		case 43:
		case 44:
		case 20:
		case 28:
		case 29:
			CANBUS_INFO.mExistAirControl = 1;
			break;
		default:
			CANBUS_INFO.mExistAirControl = 0;
			break;
		}

		switch (DataCanbus.sCanbusId_H) {
		case 33:
		case 24:
			CANBUS_INFO.mExistCarRadio = 1;
			break;
		default:
			CANBUS_INFO.mExistCarRadio = 0;
			break;
		}

		// ID 5 gets none of these: no clock frame each second, no right-camera restore, and no
		// media-title, phone-number, back-car or language forwarding.
		if (DataCanbus.sCanbusId_H != 5) {
			mSph.addTick();

			HandlerCanbus.addSecondTick(mSendTime);
            setRightEnterCamera(mSph.get(RIGHT_ENTER_CAMERA, 0));
            EventMain.NE_ID3_TITLE.addNotify(mId3Song, 1);
            EventMain.NE_ID3_ARTIST.addNotify(mId3Artist, 1);
            EventMain.NE_ID3_ALBUM.addNotify(mId3Album, 1);
            EventMain.NE_FOLDER_NAME.addNotify(mFolderName, 1);
            EventMain.NE_BACKCAR.addNotify(mBackCar, 1);
            // 蓝牙
            EventBt.NE_PHONE_NUMBER.addNotify(PhoneNumber,
                    1);
            EventMain.NE_LANGUAGE.addNotify(mLanguage, 1);
		}

		// The 500 ms mCarBack frame, the GPS heading and the phone-state forwarding are each tied
		// to a separate set of IDs.
		switch (DataCanbus.sCanbusId_H) {
			case 6:
			case 7:
			case 8:
			case 9:
			case 11:
			case 40:
				HandlerCanbus.add500msTick(mCarBack);
				break;
			case 27:
			case 42:
				EventUtil.NE_GPS_ANGLE.addNotify(mGpsAngle, 1);
				break;
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 41:
				EventUtil.NE_GPS_ANGLE.addNotify(mGpsAngle, 1);

				EventBt.NE_PHONE_STATE.addNotify(mBtPhoneState, 1);
				EventBt.NE_PHONE_NUMBERNAME.addNotify(mBtPhoneStateAndName, 1);
				EventBt.NE_PHONE_TALK_TIME.addNotify(mCarDisPhoneIfon, 1);
				break;
		}
		//ACC点火

		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);

		// Each code in this list has a matching case in cmdAirToCanbus for the default protocol.
		CANBUS_INFO.mAirControlSupport = new int[] { 33, 34, 35, 36, 37, 38,
				39, 41, 42, 68, 67, 55, 56 };
	}

	@Override
	public void out() {
		mSph.removeTick();
		HandlerAnalysis.remove1STick(mCarDisNormal);
		EventSound.NE_VOL_SRC.removeNotify(mCarDisVolume);
		EventSound.NE_MUTE_SRC.removeNotify(mCarDisVolume);
		EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
		EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
		EventMain.NE_PLAY_TRACK.removeNotify(mCarDisNormal);
		EventMain.NE_PLAY_TIME.removeNotify(mCarDisNormal);
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
        HandlerCanbus.removeSecondTick(mSendTime);
        EventMain.NE_ID3_TITLE.removeNotify(mId3Song);
        EventMain.NE_ID3_ARTIST.removeNotify(mId3Artist);
        EventMain.NE_ID3_ALBUM.removeNotify(mId3Album);
        EventMain.NE_FOLDER_NAME.removeNotify(mFolderName);
        EventMain.NE_BACKCAR.removeNotify(mBackCar);
        // 蓝牙
        EventBt.NE_PHONE_NUMBER.removeNotify(PhoneNumber);
        EventMain.NE_LANGUAGE.removeNotify(mLanguage);
		EventMain.NE_APP_ID.removeNotify(mAppId);
        HandlerAnalysis.remove100msTick(CONTROL_CAR_AMP);
		HandlerCanbus.remove500msTick(mCarBack);
		EventUtil.NE_GPS_ANGLE.removeNotify(mGpsAngle);
        EventBt.NE_PHONE_NAME.removeNotify(mBtPhoneStateAndName);
        EventBt.NE_PHONE_STATE.removeNotify(mBtPhoneState);
        EventBt.NE_PHONE_TALK_TIME.removeNotify(mCarDisPhoneIfon);
        if (mReceiverBroadCast != null) {
            App.getInstance().unregisterReceiver(mReceiverBroadCast);
            mReceiverBroadCast = null;
        }
	}

	/**
	 * 100 ms countdown of the right-signal pulse length. It keeps decrementing below zero until
	 * mUpdateRightstate or the falling-edge branch removes it.
	 */
	private Runnable CONTROL_CAR_RIGHT = new Runnable() {
		@Override
		public void run() {
			num--;
		}
	};
	boolean recguij = false;
	int num = 0;
	private Runnable mCarDisNormal = new Runnable() {

		@Override
		public void run() {
			// IDs 33 and 5 skip the shared Type1Xp1Data display frame. The second switch then
			// sends the same 0xE2 command with a per-ID value, and IDs not listed send nothing.
			switch (DataCanbus.sCanbusId_H) {
			case 33:
			case 5:

				break;
			default:
				Type1Xp1Data.CarDisNormal();
				break;
			}

			switch (DataCanbus.sCanbusId_H) {
			case 16:
				ToolkitDev.writeMcu(227, -30, 1, 1);
				break;
			case 17:
				ToolkitDev.writeMcu(227, -30, 1, 2);
				break;
			case 37:
				ToolkitDev.writeMcu(227, -30, 1, 129);
				break;
			case 38:
				ToolkitDev.writeMcu(227, -30, 1, 128);
				break;
			case 52:
				ToolkitDev.writeMcu(227, -30, 1, 137);
				break;
			case 53:
				ToolkitDev.writeMcu(227, -30, 1, 136);
				break;
			case 51:
				ToolkitDev.writeMcu(227, -30, 1, 134);
				break;
			case 50:
			case 49:
				ToolkitDev.writeMcu(227, -30, 1, 135);
				break;
			case 34:
				ToolkitDev.writeMcu(227, -30, 1, 133);
				break;
			case 41:
				ToolkitDev.writeMcu(227, -30, 1, 132);
				break;
			}
		}

	};

	private Runnable mCarDisVolume = new Runnable() {

		@Override
		public void run() {
			switch (DataCanbus.sCanbusId_H) {
			case 33:
				break;
			default:
				// Builds 0xE3, 0xC4, 0x01, volume. The sent volume is capped at 36, while the zero
				// test below uses the uncapped value.
				int volume = DataSound.sVolDst;
				int[] CarBuffer1 = new int[] { 0xC4, 0x01, volume };
				if(DataSound.sVolDst > 36) {
					CarBuffer1[2] = 36;
				}

				// For IDs 3, 4 and 0x2B, bit 7 marks mute or zero volume; for example, volume 40
				// while muted sends 36 | 0x80 = 164.
				if (DataCanbus.sCanbusId_H == 3 || DataCanbus.sCanbusId_H == 4
						|| DataCanbus.sCanbusId_H == 0x2B || DataCanbus.sCanbusId_H == 0x2B) {
					if (DataSound.sMuteSrc == 1 || volume == 0x00) {
						CarBuffer1[2] |= 0x80;
					}

				}
				// The frame is prefixed with 0xE3, giving four values: 0xE3, 0xC4, 0x01 and the
				// volume byte.
				int[] data = new int[4];
				data[0] = 0xE3;
				for (int i = 0; i < CarBuffer1.length; i++) {
					data[i + 1] = CarBuffer1[i];
				}
				ToolkitDev.writeMcu(data);
				break;
			}
		}

	};

	/**
	 * Asks the voice package to speak the text by starting its service with the execute_tts action
	 * and the text in the raw_text extra.
	 */
	private void exectue_tts(String set_ring) {
		final String ACTION = "com.valdetra.execute_tts";
		String raw_text = set_ring;
		Intent intent = new Intent(ACTION);
		intent.putExtra("raw_text", raw_text);

		intent.setPackage("com.valdetra.voice");
		App.getInstance().startService(intent);
	}

	/**
	 * Old_bear starts at 0xFF, which is outside 0..15, so the first heading computed is always
	 * sent.
	 */
	private int Old_bear = 0xFF;
	private int New_bear = 0xFF;
	private float bear = 0;

	private Runnable mCarBack = new Runnable() {

		@Override
		public void run() {
			// Every 500 ms, while the host is reversing, a four-camera app is on top, or its show
			// property is set, the same 0x90 frame is sent again.
			if (DataMain.sHostBackcar == 1
					|| JumpPage.isAppTop("com.valdetra.fourcamera2")
					|| SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
				ToolkitDev.writeMcu(0xE3, 0x90, 2, 0x29, 0x00);
			}
		}

	};

	// GPS heading sent as one of 16 compass sectors
	private Runnable mGpsAngle = new Runnable() {

		@Override
		public void run() {
			// The heading is sent only while guidance is off, with Road_guide at 0. Each sector is
			// 22.5 degrees wide and centred on a multiple of 22.5, and sector 0 wraps around
			// north: 0 to 11.25 and 348.75 to 360.
			if (Road_guide == 0) {
				bear = DataMain.sGpsAngle;
				// Worked case: 100 degrees lies between 78.75 (7/32 of 360) and 101.25 (9/32), so
				// it is sector 4.
				if (bear <= (360.0 / 32) && bear >= 0 || ((360.0 * 31 / 32 <= bear) && bear <= 360)) {// 0
					New_bear = 0;
				} else if (bear > (360.0 / 32) && bear < (360.0 * 3 / 32)) {// 1
					New_bear = 1;
				} else if (bear >= (360.0 * 3 / 32) && bear <= (360.0 * 5 / 32)) {// 2
					New_bear = 2;
				} else if (bear > (360.0 * 5 / 32) && bear < (360.0 * 7 / 32)) {// 3
					New_bear = 3;
				} else if (bear >= (360.0 * 7 / 32) && bear <= (360.0 * 9 / 32)) {// 4
					New_bear = 4;
				} else if (bear > (360.0 * 9 / 32) && bear < (360.0 * 11 / 32)) {// 5
					New_bear = 5;
				} else if (bear >= (360.0 * 11 / 32) && bear <= (360.0 * 13 / 32)) {// 6
					New_bear = 6;
				} else if (bear > (360.0 * 13 / 32) && bear < (360.0 * 15 / 32)) {// 7
					New_bear = 7;
				} else if (bear > (360.0 * 15 / 32) && bear < (360.0 * 17 / 32)) {// 8
					New_bear = 8;
				} else if (bear > (360.0 * 17 / 32) && bear < (360.0 * 19 / 32)) {// 9
					New_bear = 9;
				} else if (bear > (360.0 * 19 / 32) && bear < (360.0 * 21 / 32)) {// 10
					New_bear = 10;
				} else if (bear > (360.0 * 21 / 32) && bear < (360.0 * 23 / 32)) {// 11
					New_bear = 11;
				} else if (bear > (360.0 * 23 / 32) && bear < (360.0 * 25 / 32)) {// 12
					New_bear = 12;
				} else if (bear > (360.0 * 25 / 32) && bear < (360.0 * 27 / 32)) {// 13
					New_bear = 13;
				} else if (bear > (360.0 * 27 / 32) && bear < (360.0 * 29 / 32)) {// 14
					New_bear = 14;
				} else if (bear > (360.0 * 29 / 32) && bear < (360.0 * 31 / 32)) {// 15
					New_bear = 15;
				} else {
					New_bear = 0;
				}

				// The heading frame goes out only when the sector changes, not on every GPS
				// notification.
				if (New_bear != Old_bear) {
					ToolkitDev.writeMcu(0xE3, 0xC6, 2, 0x5A, New_bear);
					Old_bear = New_bear;
				}
			}
		}

	};

	/**
	 * Bridges the NE_VOL_SRC notification to the synchronized setVol2Ic method; in() registers it
	 * only for IDs 9 and 32.
	 */
	Runnable setVol2Ic = new Runnable() {
		@Override
		public void run() {
			CAR_0453_Tangdu_Honda_All.this.setVol2Ic();
		}
	};

	String CUR_ROAD_NAME = "";
	String NEXT_ROAD_NAME = "";
	int ROUTE_REMAIN_DIS = 0;
	int SEG_REMAIN_DIS = 0;
	int direction = 0;
	int ROUTE_ALL_TIME = 0;
	int Percent = 0;
	int ICON = 0;
	/**
	 * Road_guide and Gps_enable are set by the navigation broadcast, and Road_guide == 1 stops
	 * mGpsAngle from sending headings.
	 */
	int Road_guide = 0;
	int Gps_enable = 0;
	int Gps_state = 255;
	private static final String ACTION_NAVI_STANDARD_BROADCAST_SEND = "AUTONAVI_STANDARD_BROADCAST_SEND";
	/**
	 * Created and registered by in() only for the navigation-capable IDs; out() uses null to tell
	 * whether there is anything to unregister.
	 */
	private ReceiverBroadCast mReceiverBroadCast;

	private class ReceiverBroadCast extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			Bundle bundle = intent.getExtras();
			boolean isPrintLog = false;
			try {
				if (ACTION_NAVI_STANDARD_BROADCAST_SEND.equals(action)
						&& bundle != null) {
					if (bundle.getInt("KEY_TYPE") == 10019) {
						int state = bundle.getInt("EXTRA_STATE");
						switch (state) {
						case 2:
						case 9:
						case 11:
						case 12:
						case 39:
							Gps_enable = 0;
							Road_guide = 0;
							isPrintLog = true;
							break;
						case 8:
						case 10:
							Gps_enable = 1;
							Road_guide = 1;
							isPrintLog = true;
							break;
						default:
							break;
						}
					}
					if (bundle.getInt("KEY_TYPE") == 0x2711) {
						// SEG_REMAIN_DIS is tracked but does not set isPrintLog, so a change in it
						// alone sends no frame.
						if (SEG_REMAIN_DIS != bundle.getInt("SEG_REMAIN_DIS")) {
							SEG_REMAIN_DIS = bundle.getInt("SEG_REMAIN_DIS");
						}
						if (ROUTE_REMAIN_DIS != bundle
								.getInt("ROUTE_REMAIN_DIS")) {
							ROUTE_REMAIN_DIS = bundle
									.getInt("ROUTE_REMAIN_DIS");
							// The percent is recomputed only when the remaining distance changes
							// and the total is non-zero. For example, a total of 5000 with 1250
							// remaining gives (5000 - 1250) * 100 / 5000 = 75.
							if (bundle.getInt("ROUTE_ALL_DIS") != 0) {
								Percent = (bundle.getInt("ROUTE_ALL_DIS") - bundle
										.getInt("ROUTE_REMAIN_DIS")) * 100
										/ bundle.getInt("ROUTE_ALL_DIS");
							}
							isPrintLog = true;
						}
						if (direction != bundle.getInt("CAR_DIRECTION")) {
							direction = bundle.getInt("CAR_DIRECTION");
							isPrintLog = true;
						}
						if (ROUTE_ALL_TIME != bundle.getInt("ROUTE_ALL_TIME")) {
							ROUTE_ALL_TIME = bundle.getInt("ROUTE_ALL_TIME");
							isPrintLog = true;
						}
						if (ICON != bundle.getInt("ICON")
								&& bundle.getInt("KEY_TYPE") == 0x2711) {
							ICON = bundle.getInt("ICON");
							isPrintLog = true;
						}
					}
					// Each reported change resends the guidance frame and pushes the clearing
					// mUpdateRemove back to 10 s from now, so the frame is zeroed 10 s after the
					// last change.
					if (isPrintLog == true) {
						WriteGpsinfo(1);
						HandlerHelper.removeCallbacks(HandlerRemove.getInstance(),
								mUpdateRemove);
						HandlerHelper.postDelayed(HandlerRemove.getInstance(),
								mUpdateRemove, 10 * 1000 );
					}
				}
			} catch (Exception r) {
				r.printStackTrace();
			}
		}
	}

	private void WriteGpsinfo(int flag) {
		int Route_remain = 0;
		// The remaining distance is divided by 100 and sent as two bytes, high first: 12345
		// becomes 123, sent as 0x00 and 0x7B.
		Route_remain = ROUTE_REMAIN_DIS / 100;
		// Both the guidance frame and the clearing frame are sent only while ICON is from 1 to 20,
		// so with any other icon the clear from mUpdateRemove writes nothing.
		if (ICON > 0 && ICON < IconID.length) {
			ObjApp.getMsgView().msg(LogType.CANBUS,
					"Route_remain ==== ---->: " + Route_remain);
			if (flag == 1) {
				ToolkitDev.writeMcu(0xE3, 0x9C, 8, IconID[ICON],
						Percent & 0xff,
						(Route_remain >> 8) & 0xff, Route_remain & 0xff,
						1, 0, 0, 0);
			} else {
				ToolkitDev.writeMcu(0xE3, 0x9C, 8, 0, 0, 0, 0, 0, 0, 0, 0);
			}
		}
	}

	private final Runnable mUpdateRemove = new Runnable() {
		@Override
		public void run() {
			WriteGpsinfo(0);
		}
	};

	/**
	 * Countdown of ACC-on resends. mAccOnOff resets it to 10 on every ACC change.
	 */
	byte Recvflag = 10;

	Runnable mAccOnOff = new Runnable() {
		@Override
		public void run() {
			// ACC on starts the 1-second CONTROL_CAR_ACCON tick. ACC off sends an all-zero 0xC0
			// frame at once, except on ID 5.
			Recvflag = 10;
			if (DataMain.sAccOn == 1) {
				HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			} else {
				if (DataCanbus.sCanbusId_H != 5) {
					ToolkitDev.writeMcu(0xE3, 0xC0, 8, 0, 0, 0, 0, 0, 0, 0,
							0);
				}
			}
		}
	};

	private Runnable CONTROL_CAR_ACCON = new Runnable() {
		@Override
		public void run() {

			// The flag is decremented before the test, so starting from 10 the frames are sent
			// nine times, at 9 down to 1. On the tenth tick the runnable removes itself and leaves
			// the flag at 8.
			Recvflag -= 1;
			if (Recvflag > 0) {
				if (DataCanbus.sCanbusId_H != 5
						&& DataCanbus.sCanbusId_H != 46
						&& DataCanbus.sCanbusId_H != 47
						&& DataCanbus.sCanbusId_H != 60
						&& DataCanbus.sCanbusId_H != 61
						&& DataCanbus.sCanbusId_H != 64
						) {
					// Each pass re-sends the saved camera mode, except on IDs 5, 46, 47, 60, 61
					// and 64.
					setCameraMode(mSph.get(CAMERA_MODE, 0));
				}
				ToolkitDev.writeMcu(0xE3, 0x81, 1, DataMain.sAccOn);

				ToolkitDev.writeMcu(0xE3, 0x90, 2, 0x30, 0);

				// IDs 9, 11 and 32 write amplifier registers 3, 4 and 5 with value 6 in the same
				// 0x84 frame that CarAmpReg uses. ID 5 instead reports whether the current app is
				// 13.
				if (DataCanbus.sCanbusId_H == 11
						|| DataCanbus.sCanbusId_H == 9
						|| DataCanbus.sCanbusId_H == 32) {
					ToolkitDev.writeMcu(0xE3, 0x84, 2, 0x03, 0x06);
					ToolkitDev.writeMcu(0xE3, 0x84, 2, 0x04, 0x06);
					ToolkitDev.writeMcu(0xE3, 0x84, 2, 0x05, 0x06);
				} else if (DataCanbus.sCanbusId_H == 5) {
					if (DataMain.sAppId == 13) {
						ToolkitDev.writeMcu(227, -17, 1, 0);
					} else {
						ToolkitDev.writeMcu(227, -17, 1, 1);
					}
				}
			} else {
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 8;
			}
		}
	};

	private Runnable mSendTime = new Runnable() {
		@Override
		public void run() {
			Time t = new Time(Time.getCurrentTimezone());
			t.setToNow();

			// is24HourFormat reads the system clock setting each second, so a change takes effect
			// without restarting the module.
			boolean bIs24 = true;
			bIs24 = DateFormat.is24HourFormat(App.getInstance());

			byte bHour = 0, bMinute = 0, bSecond = 0;
			bHour = (byte) t.hour;
			bMinute = (byte) t.minute;
			bSecond = (byte) t.second;

			// In 12-hour format, hours above 12 drop by 12, while hour 0 and hour 12 are sent
			// unchanged.
			if (bIs24 == false && bHour > 12) {
				bHour -= 12;
			}

			// -58 is the byte 0xC6, the same command mGpsAngle writes as 0xC6. Bit 7 of the hour
			// byte flags 12-hour format, so 14:05:09 in 12-hour mode sends 0x82, 5, 9.
			ToolkitDev.writeMcu(0xE3, -58, 4, 0x50,
					(byte) ((((bIs24 ? 0 : 1) << 7 | bHour) & 0xff)), bMinute,
					bSecond);
		}
	};

	/**
	 * Registered only for ID 5. It reports 0 while app 13 is current and 1 otherwise, the same
	 * values CONTROL_CAR_ACCON sends for that ID.
	 */
	private Runnable mAppId = new Runnable() {
		@Override
		public void run() {
			if (DataMain.sAppId == 13) {
				ToolkitDev.writeMcu(227, -17, 1, 0);
			} else {
				ToolkitDev.writeMcu(227, -17, 1, 1);
			}
		}
	};

	/**
	 * Sends only while sAppId is 2. Phone states 3, 4 and 5 map to 2, 1 and 3, and any other state
	 * maps to 4, in a six-byte 0xC3 frame.
	 */
	private Runnable mBtPhoneState = new Runnable() {
		@Override
		public void run() {
			if (DataMain.sAppId == 2) {
				switch (DataBt.sPhoneState) {
				case 3:
					ToolkitDev.writeMcu(227, 195, 6, 2, 0, 0, 0, 0, 0);
					break;
				case 4:
					ToolkitDev.writeMcu(227, 195, 6, 1, 0, 0, 0, 0, 0);
					break;
				case 5:
					ToolkitDev.writeMcu(227, 195, 6, 3, 0, 0, 0, 0, 0);
					break;
				default:
					ToolkitDev.writeMcu(227, 195, 6, 4, 0, 0, 0, 0, 0);
					break;
				}
			}
		}
	};

	/**
	 * Sends the phone number's name under sub-id 6 using the GB2312 encoder.
	 */
	private Runnable mBtPhoneStateAndName = new Runnable() {
		@Override
		public void run() {
            id3Cmd_gb2312((byte) 6, DataBt.sPhoneNumberName);
		}
	};

	private Runnable mCarDisPhoneIfon = new Runnable() {

		@Override
		public void run() {
			int hour = 0;
			int min = 0;
			int Sec = 0;

			// The talk time, in milliseconds, is split into hours, minutes and seconds; 75 000 ms
			// gives 0 h, 1 min and 15 s.
			int time = DataBt.sTalkTime / 1000;
			hour = time / 3600;
			min = (time % 3600) / 60;
			Sec = time % 60;

			// Each nibble-split expression equals the plain binary value for inputs under 256, so
			// 45 seconds is sent as 0x2D. The fields follow sub-id 7 of the 0xCB frame, and the
			// rest of the frame is zeros.
			ToolkitDev.writeMcu(0xE3, 0xCB, 33, 7, (hour / 16) << 4 & (0xf0)
					| hour % 16 & (0xf),

			(min / 16) << 4 & (0xf0) | min % 16 & (0xf),

			(Sec / 16) << 4 & (0xf0) | Sec % 16 & (0xf), 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0);
		}
	};
	private Runnable mId3Song = new Runnable() {
		@Override
		public void run() {
			// The encoding depends on the ID: IDs 12, 14, 31, 32, 60 and 64 get UTF-8, IDs 41, 49
			// and 50 get GB2312 for the title, and all others get two bytes per character through
			// id3Cmd. Sub-id 2 marks the title.
			if (DataCanbus.sCanbusId_H != 12 && DataCanbus.sCanbusId_H != 14 && DataCanbus.sCanbusId_H != 31 && DataCanbus.sCanbusId_H != 32 && DataCanbus.sCanbusId_H != 60 && DataCanbus.sCanbusId_H != 64) {
				if (DataCanbus.sCanbusId_H != 41 && DataCanbus.sCanbusId_H != 49 && DataCanbus.sCanbusId_H != 50) {
	                    id3Cmd((byte) 2, DataMain.sId3Title);
               } else {
                     id3Cmd_gb2312((byte) 2, DataMain.sId3Title);
               }
			} else {
				id3Cmd_utf8((byte)2, DataMain.sId3Title);
			}
		}
	};

	private Runnable mId3Album = new Runnable() {
		@Override
		public void run() {
			// The same encoding choice as the title, with a longer GB2312 list that adds 51, 52,
			// 53, 62 and 63; sub-id 3 marks the album.
			if (DataCanbus.sCanbusId_H != 12 && DataCanbus.sCanbusId_H != 14 && DataCanbus.sCanbusId_H != 31 && DataCanbus.sCanbusId_H != 32 && DataCanbus.sCanbusId_H != 60 && DataCanbus.sCanbusId_H != 64) {
				if (DataCanbus.sCanbusId_H != 41 && DataCanbus.sCanbusId_H != 49 && DataCanbus.sCanbusId_H != 50 && DataCanbus.sCanbusId_H != 51 && DataCanbus.sCanbusId_H != 52
						&& DataCanbus.sCanbusId_H != 53 && DataCanbus.sCanbusId_H != 63 && DataCanbus.sCanbusId_H != 62) {
					id3Cmd((byte) 3, DataMain.sId3Album);
				} else {
					id3Cmd_gb2312((byte) 3, DataMain.sId3Album);
				}
			} else {
				id3Cmd_utf8((byte)3, DataMain.sId3Album);
			}
		}
	};

	private Runnable mId3Artist = new Runnable() {
		@Override
		public void run() {
			if (DataCanbus.sCanbusId_H != 12 && DataCanbus.sCanbusId_H != 14 && DataCanbus.sCanbusId_H != 31 && DataCanbus.sCanbusId_H != 32 && DataCanbus.sCanbusId_H != 60 && DataCanbus.sCanbusId_H != 64) {
				if (DataCanbus.sCanbusId_H != 41 && DataCanbus.sCanbusId_H != 49 && DataCanbus.sCanbusId_H != 50 && DataCanbus.sCanbusId_H != 51 && DataCanbus.sCanbusId_H != 52
						&& DataCanbus.sCanbusId_H != 53 && DataCanbus.sCanbusId_H != 63 && DataCanbus.sCanbusId_H != 62) {
					id3Cmd((byte) 4, DataMain.sId3Artist);
				} else {
					id3Cmd_gb2312((byte) 4, DataMain.sId3Artist);
				}
			} else {
				id3Cmd_utf8((byte)4, DataMain.sId3Artist);
			}
		}
	};

    private Runnable mFolderName = new Runnable() {
		@Override
		public void run() {
			// The folder name (sub-id 5) is sent only to the UTF-8 IDs and the GB2312 list; every
			// other ID sends nothing for it.
			if (DataCanbus.sCanbusId_H != 12 && DataCanbus.sCanbusId_H != 14 && DataCanbus.sCanbusId_H != 31 && DataCanbus.sCanbusId_H != 32 && DataCanbus.sCanbusId_H != 60 && DataCanbus.sCanbusId_H != 64) {
				if (DataCanbus.sCanbusId_H == 41 || DataCanbus.sCanbusId_H == 49 || DataCanbus.sCanbusId_H == 50 || DataCanbus.sCanbusId_H == 51 || DataCanbus.sCanbusId_H == 52
						|| DataCanbus.sCanbusId_H == 53 || DataCanbus.sCanbusId_H == 63 || DataCanbus.sCanbusId_H == 62) {
					id3Cmd_gb2312((byte) 5, DataMain.sFolderName);
				}
			} else {
				id3Cmd_utf8((byte)5, DataMain.sFolderName);
			}
		}
	};

    /**
     * Forwards each phone-number change to writeBtNum; a null number sends nothing.
     */
    private Runnable PhoneNumber = new Runnable() {
        @Override
        public void run() {
            writeBtNum(DataBt.sPhoneNumber);
        }
    };

    private Runnable mBackCar = new Runnable() {
        @Override
        public void run() {
			int tmp = DataMain.sHostBackcar;
        }

    };
    
    private Runnable mLanguage = new Runnable() {
    	@Override
    	public void run() {
    		// Language 0 sends 1 and any other language sends 0 under sub-command 0x55.
    		Language_cmd(DataMain.sLanguage);
    	}
    };
    
    int right_light_action = 0;
    int left_light_action = 0;
    int backcarstate = 0;
    int View360state = 0;
    boolean Add360Type = false;

	@Override
	public void cmdAirToCanbus(int[] ints) {
		if (ints != null && ints.length >= 2) {
			int codeCmd = ints[0];
			ObjApp.getMsgView().msg(LogType.CANBUS, "Air codeCmd = " + ints[0] + "      value = " + ints[1]);
			if (DataCanbus.sCanbusId_H != 46 && DataCanbus.sCanbusId_H != 47 && DataCanbus.sCanbusId_H != 60
					&& DataCanbus.sCanbusId_H != 61 && DataCanbus.sCanbusId_H != 64) {
				switch (codeCmd) {
				// Codes 33 and 34 send only when the request differs from the state stored under
				// update codes 10 and 11, which onHandle fills from bits 7 and 6 of the 0x21
				// frame.
				case 33:
					if (ints[1] != 0) {
						if (DataCanbus.DATA[10] == 0) {
							ToolkitDev.writeMcu(0xE3, -121, 2, 7, 1);
						}
					} else if (DataCanbus.DATA[10] == 1) {
						ToolkitDev.writeMcu(0xE3, -121, 2, 7, 0);
					}
					break;
				case 34:
					if (ints[1] != 0) {
						if (DataCanbus.DATA[11] == 0) {
							ToolkitDev.writeMcu(0xE3, -121, 2, 8, 1);
						}
					} else if (DataCanbus.DATA[11] == 1) {
						ToolkitDev.writeMcu(0xE3, -121, 2, 8, 0);
					}
					break;
				case 35:
					ToolkitDev.writeMcu(0xE3, -121, 2, 15, ints[1] != 0 ? 1 : 0);
					break;
				case 36:
					ToolkitDev.writeMcu(0xE3, -121, 2, 17, ints[1] != 0 ? 1 : 0);
					break;
				case 37:
					ToolkitDev.writeMcu(0xE3, -121, 2, 18, ints[1] != 0 ? 1 : 0);
					break;
				case 38:
					// Code 38 is inverted: value 1 sends 0 and value 0 sends 1, and other values
					// send nothing.
					if (ints[1] == 1) {
						ToolkitDev.writeMcu(0xE3, -121, 2, 16, 0);
					} else if (ints[1] == 0) {
						ToolkitDev.writeMcu(0xE3, -121, 2, 16, 1);
					}
					break;
				case 39:
					// Code 39 sends 1 only for the value -1 and 0 for anything else.
					ToolkitDev.writeMcu(0xE3, -121, 2, 9, ints[1] == -1 ? 1 : 0);
					break;
				case 41:
					ToolkitDev.writeMcu(0xE3, -121, 2, 11, ints[1] != 0 ? 1 : 0);
					break;
				case 42:
					ToolkitDev.writeMcu(0xE3, -121, 2, 13, ints[1] != 0 ? 1 : 0);
					break;
				case 55:
					// The value is mapped onto odd steps 1..29 for 18 to 32, with 0 below and 31
					// above: 18 sends 1, 25 sends 15 and 32 sends 29.
					if (ints[1] < 18) {
						ToolkitDev.writeMcu(0xE3, -121, 2, 12, 0);
					} else if (ints[1] >= 18 && ints[1] <= 32) {
						int temp = (ints[1] - 17) * 2 - 1;
						ToolkitDev.writeMcu(0xE3, -121, 2, 12, temp);
					} else if (ints[1] > 32) {
						ToolkitDev.writeMcu(0xE3, -121, 2, 12, 31);
					}
					break;
				case 56:
					if (ints[1] < 18) {
						ToolkitDev.writeMcu(0xE3, -121, 2, 14, 0);
					} else if (ints[1] >= 18 && ints[1] <= 32) {
						int temp = (ints[1] - 17) * 2 - 1;
						ToolkitDev.writeMcu(0xE3, -121, 2, 14, temp);
					} else if (ints[1] > 32) {
						ToolkitDev.writeMcu(0xE3, -121, 2, 14, 31);
					}
					break;
				// Only values 3 and 10 send a frame, mapped to 1 and 0.
				case 67:
					switch (ints[1]) {
					case 3:
						ToolkitDev.writeMcu(0xE3, 135, 2, 80, 1);
						break;
					case 10:
						ToolkitDev.writeMcu(0xE3, 135, 2, 80, 0);
						break;
					default:
						break;
					}
					break;
				// Values 1 to 12 come in pairs: an odd value sends 0 and the next even value sends
				// 1, each with its own item byte. Values 1 and 2 use item 2, values 3 and 4 use
				// item 3, and so on up to 9 and 10 with item 6; values 11 and 12 use item 1.
				case 68:
					if (ints[1] == 1) {
						ToolkitDev.writeMcu(0xE3, -121, 2, 2, 0);
					} else if (ints[1] == 2) {
						ToolkitDev.writeMcu(0xE3, -121, 2, 2, 1);
					} else if (ints[1] == 3) {
						ToolkitDev.writeMcu(0xE3, -121, 2, 3, 0);
					} else if (ints[1] == 4) {
						ToolkitDev.writeMcu(0xE3, -121, 2, 3, 1);
					} else if (ints[1] == 5) {
						ToolkitDev.writeMcu(0xE3, -121, 2, 4, 0);
					} else if (ints[1] == 6) {
						ToolkitDev.writeMcu(0xE3, -121, 2, 4, 1);
					} else if (ints[1] == 7) {
						ToolkitDev.writeMcu(0xE3, -121, 2, 5, 0);
					} else if (ints[1] == 8) {
						ToolkitDev.writeMcu(0xE3, -121, 2, 5, 1);
					} else if (ints[1] == 9) {
						ToolkitDev.writeMcu(0xE3, -121, 2, 6, 0);
					} else if (ints[1] == 10) {
						ToolkitDev.writeMcu(0xE3, -121, 2, 6, 1);
					} else if (ints[1] == 11) {
						ToolkitDev.writeMcu(0xE3, -121, 2, 1, 0);
					} else if (ints[1] == 12) {
						ToolkitDev.writeMcu(0xE3, -121, 2, 1, 1);
					}
					break;
				default:
					break;
				}
			} else {
				// This protocol has no case for codes 35 and 67, so those requests are dropped for
				// these IDs.
				switch (codeCmd) {
				case 33:
					ToolkitDev.writeMcu(0xE3, -17, 3, 125, 64, ints[1] != 0 ? 1 : 0);
					break;
				case 34:
					ToolkitDev.writeMcu(0xE3, -17, 3, 125, 65, ints[1] != 0 ? 1 : 0);
					break;
				case 36:
					ToolkitDev.writeMcu(0xE3, -17, 3, 125, 71, ints[1] != 0 ? 1 : 0);
					break;
				case 37:
					ToolkitDev.writeMcu(0xE3, -17, 3, 125, 72, ints[1] != 0 ? 1 : 0);
					break;
				case 38:
					if (ints[1] == 1) {
						ToolkitDev.writeMcu(0xE3, -17, 3, 125, 66, 0);
					} else if (ints[1] == 0) {
						ToolkitDev.writeMcu(0xE3, -17, 3, 125, 66, 1);
					}
					break;
				case 39:
					// Here code 39 sends 128 for -1 and 129 otherwise, and codes 41 and 42 send
					// 128 for non-zero and 129 for zero, under sub 69 with side 0 or 1.
					ToolkitDev.writeMcu(0xE3, -17, 3, 125, 68, ints[1] == -1 ? 128 : 129);
					break;
				case 41:
					ToolkitDev.writeMcu(0xE3, -17, 4, 125, 69, 0, ints[1] != 0 ? 128 : 129);
					break;
				case 42:
					ToolkitDev.writeMcu(0xE3, -17, 4, 125, 69, 1, ints[1] != 0 ? 128 : 129);
					break;
				case 55:
					// Codes 55 and 56 pass the raw value, with no mapping or clamping, under sub
					// 69 with side 0 or 1.
					ToolkitDev.writeMcu(0xE3, -17, 4, 125, 69, 0, ints[1]);
					break;
				case 56:
					ToolkitDev.writeMcu(0xE3, -17, 4, 125, 69, 1, ints[1]);
					break;
				case 68:
					if (ints[1] == 1) {
						ToolkitDev.writeMcu(0xE3, -17, 4, 125, 2, 2, 1);
					} else if (ints[1] == 2) {
						ToolkitDev.writeMcu(0xE3, -17, 4, 125, 2, 2, 11);
					} else if (ints[1] == 3) {
						ToolkitDev.writeMcu(0xE3, -17, 4, 125, 2, 0, 1);
					} else if (ints[1] == 4) {
						ToolkitDev.writeMcu(0xE3, -17, 4, 125, 2, 0, 11);
					} else if (ints[1] == 5) {
						ToolkitDev.writeMcu(0xE3, -17, 4, 125, 2, 3, 1);
					} else if (ints[1] == 6) {
						ToolkitDev.writeMcu(0xE3, -17, 4, 125, 2, 3, 11);
					} else if (ints[1] == 7) {
						ToolkitDev.writeMcu(0xE3, -17, 4, 125, 2, 1, 1);
					} else if (ints[1] == 8) {
						ToolkitDev.writeMcu(0xE3, -17, 4, 125, 2, 1, 11);
					} else if (ints[1] == 9) {
						ToolkitDev.writeMcu(0xE3, -17, 3, 125, 1, 0);
					} else if (ints[1] == 10) {
						ToolkitDev.writeMcu(0xE3, -17, 3, 125, 1, 1);
					} else if (ints[1] == 11) {
						ToolkitDev.writeMcu(0xE3, -17, 4, 125, 2, 16, 1);
					} else if (ints[1] == 12) {
						ToolkitDev.writeMcu(0xE3, -17, 4, 125, 2, 16, 11);
					}
					break;
				default:
					break;
				}
			}
		}
	}

	// -------------------------------------<<蓝牙
	private void writeBtNum(String str) {
		// Copies up to 31 characters, one byte each taken from the char's low 8 bits, after the
		// header 0xE3 0xCB 0x21 0x01 (-29 and -53 are 0xE3 and 0xCB as bytes). A null number sends
		// nothing.
		if (str != null) {
			int iNum = 31;
			if (str.length() <= iNum) {
				iNum = str.length();
			}

			// 36 slots are 4 header bytes, 31 characters and one terminator, so even a
			// 31-character number leaves room for the 0x0f at frame[35].
			int[] frame = new int[36];
			frame[0] = -29;
			frame[1] = -53;
			frame[2] = 0x21;
			frame[3] = 0x01;

			for (int i = 4; i < iNum + 4; ++i) {
				frame[i] = (byte) (str.charAt(i - 4) & 0xff);
			}
			// The 0x0f terminator follows the last character, so "13800" places it at frame[9];
			// the remaining slots stay 0.
			frame[iNum + 4] = 0x0f;

            ToolkitDev.writeMcu(frame);

		}
	}
	private void Language_cmd(int cmd) {
			ToolkitDev.writeMcu(0xE3, -58, 2, 0x55, (byte)(cmd == 0 ? 1 : 0));
	}
	/**
	 * Null text becomes the fixed placeholder. Up to 15 characters are written as two bytes each,
	 * low byte first, so 30 bytes fill slots 4 to 33 and the unused slots stay 0. For example "AB"
	 * gives 0x41, 0, 0x42, 0.
	 */
	private void id3Cmd(byte b, String str) {
		if (null == str) {
			str = "Unkown";
		}

		int[] frame = new int[36];

		frame[0] = 0xE3;
		frame[1] = 0xCB;
		frame[2] = 0x21;
		frame[3] = b;
		int iNum = 15;
		if (str.length() <= iNum) {
			iNum = str.length();
		}
		for (int i = 0; i < iNum; i++){
			int unicode = str.codePointAt(i);
			frame[5+(i<<1)]=unicode>>8 & 255;
			frame[4+(i<<1)]=unicode & 255;
		}

		ToolkitDev.writeMcu(frame);
	}

	/**
	 * Unused slots are prefilled with 0xff rather than 0, unlike the other text encoders. Bytes
	 * come from the platform default charset, which is UTF-8 on Android.
	 */
	private void id3Cmd_utf8(byte b, String str) {
		if (null == str) {
			str = "Unkown";
		}

		byte[] TempByte = str.getBytes();
		int iNum = 31;
		if (TempByte.length <= iNum) {
			iNum = TempByte.length;
		}

		int[] frame = new int[36];
		// ff
		for (int i = 0; i < 36; ++i) {
				frame[i] = 0xff;
		}

		frame[0] = 0xE3;
		frame[1] = 0xCB;
		frame[2] = 0x21;
		frame[3] = b;
		// Truncation counts bytes, so a multi-byte character can be split at the 31st byte. Bytes
		// are copied as signed values, so 0xE4 becomes -28 in the int frame.
		for (int i = 0; i < iNum; ++i) {
			frame[i + 4] = TempByte[i];
		}

        ToolkitDev.writeMcu(frame);
	}

	private void id3Cmd_gb2312(byte b, String str) {
		try {
			if (null == str) {
				str = "Unkown";
			}

			// GB2312 bytes are copied signed and cut at 31, and unused slots stay 0. If the
			// charset cannot be used, the exception is printed and nothing is sent.
			byte[] TempByte = str.getBytes("GB2312");
			int iNum = 31;
			if (TempByte.length <= iNum) {
				iNum = TempByte.length;
			}

			int[] frame = new int[36];

			frame[0] = 0xE3;
			frame[1] = 0xCB;
			frame[2] = 0x21;
			frame[3] = b;
			for (int i = 0; i < iNum; ++i) {
				frame[i + 4] = TempByte[i];
			}

            ToolkitDev.writeMcu(frame);

		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}

	// -------------------------------------<<以下车控制
	private void AoDeSai_Request_cmd() {
		// Only ID 5 sends the five 0x90 request frames, for items 0x77 and 0x79 to 0x7c; reached
		// through cmd 150.
		if (DataCanbus.sCanbusId_H == 5) {
			ToolkitDev.writeMcu(0xE3, -112, 2, 0x77, 0);
			ToolkitDev.writeMcu(0xE3, -112, 2, 0x79, 0);
			ToolkitDev.writeMcu(0xE3, -112, 2, 0x7a, 0);
			ToolkitDev.writeMcu(0xE3, -112, 2, 0x7b, 0);
			ToolkitDev.writeMcu(0xE3, -112, 2, 0x7c, 0);
		}
	}

	@Override
	public void calcVolDst() {

	}

	/**
	 * Lookup for the 0x33 count field; its 12 entries match the clamp to 0..11 in onHandle.
	 */
	private final int[] MAX = { 600, 100, 120, 200, 300, 400, 500, 600, 700, 800, 900, 1000 };

	/**
	 * Sends 0xE3, 0xEE, 0x06, 0x75 followed by five zeros; in() calls it once for IDs 6 to 11 and
	 * 40 in server analysis mode.
	 */
	private void Car15CrvCanFactoryToCan() {
		int[] CarBuffer1 = new int[] { 0xE3, 0xEE, 0x6, 0x75, 0, 0, 0, 0, 0 };
		for (int i = 4; i < CarBuffer1.length; ++i) {
			CarBuffer1[i] = 0;
		}
		ToolkitDev.writeMcu(CarBuffer1);
	}

	/**
	 * The mode is clamped to 0..3. Mode 0 sends 1 and mode 1 sends 0, while modes 2 and 3 send
	 * themselves under sub-command 0x40.
	 */
	private void setCameraMode(int value) {
		if (value < 0) {
			value = 0;
		} else if (value > 3) {
			value = 3;
		}
		mCameraMode = value;
		
		if (mCameraMode == 0) {
			ToolkitDev.writeMcu(0xE3, -58, 2, 0x40, 0x01);
		} else if (mCameraMode == 1) {
			ToolkitDev.writeMcu(0xE3, -58, 2, 0x40, 0x00);
		} else if (mCameraMode == 2) {
			ToolkitDev.writeMcu(0xE3, -58, 2, 0x40, 0x02);
		} else if (mCameraMode == 3) {
			ToolkitDev.writeMcu(0xE3, -58, 2, 0x40, 0x03);
		}

		// For these IDs the mode is sent but neither published nor saved.
		if (DataCanbus.sCanbusId_H == 46
				|| DataCanbus.sCanbusId_H == 47
                || DataCanbus.sCanbusId_H == 60
                || DataCanbus.sCanbusId_H == 61
                || DataCanbus.sCanbusId_H == 64)
                {
            return;
        }

		HandlerCanbus.update(1013, new int[] { mCameraMode });

		// The setting is saved only when it differs from the stored one, avoiding a write on every
		// ACC resend.
		if (mSph.get(CAMERA_MODE, 0) != mCameraMode) {
			mSph.putDelay(CAMERA_MODE, mCameraMode);
		}
	}

	/**
	 * Used instead of setCameraMode for the one DataCanbus.sCanbusId checked in cmd 1005. It sends
	 * both values unchecked under command 0xC7 and saves only the first.
	 */
	private void setCameraMode2(int value1, int value2) {
		mCameraMode = value1;
		ToolkitDev.writeMcu(0xE3, -57, 2, value1, value2);

		if (mSph.get(CAMERA_MODE, 0) != mCameraMode) {
			mSph.putDelay(CAMERA_MODE, mCameraMode);
		}
	}

	/**
	 * Clamped to 0 or 1, published under U_TURN_RIGHT_ENTER_CAMERA, and saved only when it
	 * changes; the value decides whether onHandle reacts to bit 7 of the 0x70 frame.
	 */
	private void setRightEnterCamera(int value) {
		if (value < 0) {
			value = 0;
		} else if (value > 1) {
			value = 1;
		}
		mRightEnterCamera = value;
		HandlerCanbus.update(U_TURN_RIGHT_ENTER_CAMERA, new int[] { mRightEnterCamera });

		if (mSph.get(RIGHT_ENTER_CAMERA, 0) != mRightEnterCamera) {
			mSph.putDelay(RIGHT_ENTER_CAMERA, mRightEnterCamera);
		}
	}

	// -------------------------------------<<命令
	@Override
	public void cmd(int iCmd, int[] iArg1, float[] iArg2, String[] s)
			throws RemoteException {
		// Each command checks its argument array before writing, and unknown commands are ignored.
		// Values above 255 reach writeMcu unmasked unless a (byte) cast is shown.
		switch (iCmd) {
		// Sends the value under item 51 and then item 50 with 0, in that order.
		case 100:
			if (iArg1 != null && iArg1.length > 0) {
				ToolkitDev.writeMcu(0xE3, -112, 2, 51, (byte) iArg1[0]);
				ToolkitDev.writeMcu(0xE3, -112, 2, 50, 0);
			}
			break;
		case 102:
			if (iArg1 != null && iArg1.length > 0) {
				// Clamps into the caller's own array, so the caller sees 1..15 afterwards.
				if (iArg1[0] < 1)
					iArg1[0] = 1;
				else if (iArg1[0] > 15)
					iArg1[0] = 15;
				ToolkitDev.writeMcu(0xE3, -58, 2, -63, (byte) iArg1[0]);
			}
			break;
		case 103:
			ToolkitDev.writeMcu(0xE3, -58, 2, -64, 1);
			break;
		case 104:
			if (iArg1 != null && iArg1.length > 0) {
				setRightEnterCamera(iArg1[0]);
			}
			break;
		case 105:
			if (iArg1 != null && iArg1.length >= 2) {
				ToolkitDev.writeMcu(0xE3, -58, 2, (byte) iArg1[0],
						(byte) iArg1[1]);
			}
			break;
		// iArg1[0] is written as the frame's length byte and iArg1[1] as its single data value.
		case 106:
			if (iArg1 != null && iArg1.length >= 2) {
				ToolkitDev.writeMcu(0xE3, -17, iArg1[0], iArg1[1]);
			}
			break;
		case 107:
			if (intsOk(iArg1, 2)) {
				ToolkitDev.writeMcu(0xE3, -32, 2, iArg1[0], iArg1[1]);
			}
			break;
		case 108:
			if (intsOk(iArg1, 2)) {
				ToolkitDev.writeMcu(0xE3, -124, 2, iArg1[0], iArg1[1]);
			}
			break;
		case 120:
			if (iArg1 != null && iArg1.length > 0) {
				ToolkitDev.writeMcu(0xE3, -112, 2, iArg1[0], 0);
			}
			break;
		case 121:
			if (iArg1 != null && iArg1.length >= 2) {
				ToolkitDev.writeMcu(0xE3, -125, 2, iArg1[0], iArg1[1]);
			}
			break;
		case 122:
			if (iArg1 != null && iArg1.length > 0) {
				ToolkitDev.writeMcu(0xE3, -126, 1, iArg1[0]);
			}
			break;
		case 150:
			AoDeSai_Request_cmd();
			break;
		case 151:
			if (intsOk(iArg1, 2)) {
				ToolkitDev.writeMcu(0xE3, -13, 2, iArg1[0], iArg1[1]);
			}
			break;
		case 152:
			if (intsOk(iArg1, 5)) {
				ToolkitDev.writeMcu(0xE3, -13, 6, 0x07,
						iArg1[0], iArg1[1], iArg1[2], iArg1[3], iArg1[4]);
			}
			break;
		case 1005:
			if (iArg1 != null && iArg1.length > 0) {
				if (DataCanbus.sCanbusId == 917802) {
					setCameraMode2(iArg1[0], iArg1[1]);
				} else {
					setCameraMode(iArg1[0]);
				}
			}
			break;
		case 1029:
			if (intsOk(iArg1, 3)) {
				// Touch points are scaled to a 1024 by 1000 grid. On a 1280 by 720 screen, (640,
				// 360) becomes 512 and 500, sent as 0x02 0x00 and 0x01 0xF4. Action 0 sends first
				// byte 1 and action 1 sends 0; other actions send nothing.
				int touch_x = iArg1[1] * 1024 / ObjApp.getWidth();
				int touch_y = iArg1[2] * 1000 / ObjApp.getHeight();
				if (iArg1[0] == 0) {
					ToolkitDev.writeMcu(227, -104, 6, 1, touch_x >> 8,
							touch_x & 0xff, touch_y >> 8, touch_y & 0xff, 0x00);
				} else if (iArg1[0] == 1) {
					ToolkitDev.writeMcu(227, -104, 6, 0, touch_x >> 8,
							touch_x & 0xff, touch_y >> 8, touch_y & 0xff, 0x00);
				}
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

	/**
	 * Replays the current value of a code in the range 0..U_CNT_MAX - 1 to a new listener. Codes
	 * outside that range get no immediate value, only later updates.
	 */
	@Override
	public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(callback, updateCode, new int[] { DataCanbus.DATA[updateCode] });
		}
	}

	@Override
	public void vol2Ic(int value) {
		if (DataCanbus.isAnalysisByServer() && CANBUS_INFO.mExistCarVol == 1 ) {
			// Only sets the target; the value reaches the car when setVol2Ic runs on the next
			// NE_VOL_SRC notification, through CarAmpReg's 100 ms delay.
			mDstVol = MAIN_CARVOL_TABLE[ToolkitMath.clamp(value, 0, 36)];
		}
	}

	// 声音调节100ms延迟上传
	private synchronized void setVol2Ic() {
		// A zero mExistCarVol skips the write, so IDs without car volume never touch the amplifier
		// register.
		if (CANBUS_INFO.mExistCarVol != 0) {
			controlCarAmp(CAR_AMP_VOL, mDstVol);
		}
	}

	@Override
	public void field2Ic(int[] iArg1) {
		if (DataCanbus.isAnalysisByServer() && CANBUS_INFO.mExistCarField == 1) {
			// Reads the current fade and balance from DataSound rather than from iArg1, which may
			// be null as initAmp passes it.
			mDstFad = BALANCE_FADE_TABLE[ToolkitMath.clamp(DataSound.sFadeSrc, 0, 16)];
			mDstBal = BALANCE_FADE_TABLE[ToolkitMath.clamp(DataSound.sBalSrc, 0, 16)];
		}
	}

	private synchronized void setFad2Car() {
		if (CANBUS_INFO.mExistCarField != 0) {
			controlCarAmp(CAR_AMP_FAD, mDstFad);
		}
	}

	private synchronized void setBal2Car() {
		if (CANBUS_INFO.mExistCarField != 0) {
			controlCarAmp(CAR_AMP_BAL, mDstBal);
		}
	}

	/**
	 * Targets are written by vol2Ic, field2Ic and CONTROL_CAR_AMP; CONTROL_CAR_AMP compares
	 * mCarFad and mCarBal against the targets to decide whether to push fade and balance.
	 */
	private static int mCarVol;
	private static int mCarFad;
	private static int mCarBal;
	private static int mDstVol;
	private static int mDstFad;
	private static int mDstBal;

	/**
	 * Static and filled only by init(), so amplifier writes are dropped until an ID that calls
	 * init() has entered.
	 */
	private static final ConcurrentSparseArray<CarAmpReg> REG_ARRAY = new ConcurrentSparseArray<CarAmpReg>();

	/**
	 * Every register is debounced by 100 ms, so several changes inside that window send one frame
	 * with the last value.
	 */
	private void init() {
		REG_ARRAY.put(CAR_AMP_FAD, new CarAmpReg(CAR_AMP_FAD, 100));
		REG_ARRAY.put(CAR_AMP_BAL, new CarAmpReg(CAR_AMP_BAL, 100));
		REG_ARRAY.put(CAR_AMP_VOL, new CarAmpReg(CAR_AMP_VOL, 100));
	}

	/**
	 * Seeds the targets from the current sound state. eq2Ic and field2Ic are called with null.
	 */
	private void initAmp() {
		vol2Ic(DataSound.sVolSrc);
		eq2Ic(null);
		field2Ic(null);
	}

	private int checkCnt = 0;
	/**
	 * At 100 no tick is skipped. Raising it to 300, for example, makes checkCnt reach 3 on every
	 * third tick, which resets it and skips that tick's work.
	 */
	private int DATA_TO_CANBUS_DELAY_TIME = 100;
	private Runnable CONTROL_CAR_AMP = new Runnable() {
		@Override
		public void run() {
			if (DataCanbus.isAnalysisByServer()) {
				if (DATA_TO_CANBUS_DELAY_TIME > 100)
				{
					checkCnt += 1;
					if (checkCnt == (DATA_TO_CANBUS_DELAY_TIME / 100)) {
						checkCnt = 0;
						return;
					}
				}
				int accon = DataMain.sAccOn;
				int mcuon = DataMain.sMcuOn;
				int mute = DataSound.sMuteSrc;

				// Volume is forced to the table's first entry when ACC is off, the MCU is off or
				// the source is muted. The tick only updates mDstVol; the volume frame itself goes
				// out through setVol2Ic.
				if (accon == 0 || mcuon == 0 || mute == 1 ) {
					mDstVol = MAIN_CARVOL_TABLE[0];
				}
				else
				{
					mDstVol = MAIN_CARVOL_TABLE[ToolkitMath.clamp(DataSound.sVolSrc, 0, 36)];
				}

					// Fade and balance are pushed only while the field feature is present and
					// their target differs from the recorded car value.
					if (CANBUS_INFO.mExistCarField == 1) {
						if (mCarFad != mDstFad) {
							setFad2Car();
						}

						if (mCarBal != mDstBal) {
							setBal2Car();
						}

					}
			}
		}
	};

	/**
	 * Register ids not put into REG_ARRAY by init() are ignored without error.
	 */
	public static void controlCarAmp(int iCmd, int iArg1) {
		CarAmpReg reg = REG_ARRAY.get(iCmd);
		if (reg != null) {
			reg.setValue(iArg1);
		}
	}

	/**
	 * A debounced writer for one amplifier register; instances are posted to HandlerNotRemove and
	 * locked on themselves.
	 */
	public static class CarAmpReg implements Runnable {
		private final int mCmdId;
		private final int mRunDelay;
		private int mValue;
		private boolean mWait4Run = false;

		public CarAmpReg(int iCmdId, int iRunDelay) {
			mCmdId = iCmdId;
			mRunDelay = iRunDelay;
		}

		public synchronized void setValue(int iValue) {
			mValue = iValue;
			// The first value in a quiet period schedules one run after mRunDelay, and later
			// values only replace mValue. For example, 10, 12 and 15 within 100 ms send a single
			// frame with 15.
			if (!mWait4Run) {
				mWait4Run = true;
				HandlerNotRemove.getInstance()
						.postDelayed(this, mRunDelay);
			}
		}

		@Override
		public synchronized void run() {
			ToolkitDev.writeMcu(0xE3, 0x84, 2, mCmdId, mValue);

			// The flag is cleared only after the write, so a value set while run holds the lock
			// waits and then schedules a fresh run.
			mWait4Run = false;
		}
	}

}
