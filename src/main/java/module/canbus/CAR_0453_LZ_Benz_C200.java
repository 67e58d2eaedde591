/*
 * Decodes car-bus frames for one vehicle family into numbered data IDs, radar, temperature, key
 * and reverse-camera events, and sends head-unit state back to the MCU as short frames. onHandle
 * switches on the frame type byte at data[id] and reads the payload from data[id+2] onward. in()
 * sets capability flags and registers the notifiers and per-second ticks that push radio, track,
 * app, phone and clock data; out() removes them. Ambient light, display mode and model type are
 * kept in a preferences helper and replayed to the MCU for a few seconds after each ACC change,
 * and cmd passes UI requests to the MCU or to those setters.
 */
package module.canbus;

import android.content.res.Configuration;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;

import app.App;
import app.ObjApp;
import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import java.util.Locale;

import module.bt.DataBt;
import module.bt.EventBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.DataRadio;
import module.radio.EventRadio;
import module.sound.DataSound;
import module.sound.HandlerSound;
import module.video2.Chip8918;
import module.video2.DeviceManager;
import module.video2.ImageDevice2;

import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.log.LogType;

public class CAR_0453_LZ_Benz_C200 extends CanbusBase{
	/**
	 * Data IDs for this model's extra fields, passed to HandlerCanbus.update; register accepts
	 * only IDs below U_CNT_MAX, so a new ID must stay under it or raise it.
	 */
	public static final int U_CARINF_D37_D0_B70 = 117;
	public static final int U_CARINF_D38_D0_B20 = 106;
	public static final int U_CARINF_D38_D0_B53 = 105;
	public static final int U_CARINF_D38_D0_B6 = 104;
	public static final int U_CARINF_D38_D0_B7 = 103;
	public static final int U_CARINF_D38_D10_B70 = 116;
	public static final int U_CARINF_D38_D1_B70 = 107;
	public static final int U_CARINF_D38_D2_B70 = 108;
	public static final int U_CARINF_D38_D3_B70 = 109;
	public static final int U_CARINF_D38_D4_B70 = 110;
	public static final int U_CARINF_D38_D5_B70 = 111;
	public static final int U_CARINF_D38_D6_B70 = 112;
	public static final int U_CARINF_D38_D7_B70 = 113;
	public static final int U_CARINF_D38_D8_B70 = 114;
	public static final int U_CARINF_D38_D9_B70 = 115;
	public static final int U_CARSET_D39_D0_B0 = 125;
	public static final int U_CARSET_D39_D0_B1 = 124;
	public static final int U_CARSET_D39_D0_B2 = 123;
	public static final int U_CARSET_D39_D0_B3 = 122;
	public static final int U_CARSET_D39_D0_B4 = 121;
	public static final int U_CARSET_D39_D0_B5 = 120;
	public static final int U_CARSET_D39_D0_B6 = 119;
	public static final int U_CARSET_D39_D0_B7 = 118;
	public static final int U_CARSET_D39_D1_B10 = 129;
	public static final int U_CARSET_D39_D1_B32 = 128;
	public static final int U_CARSET_D39_D1_B64 = 127;
	public static final int U_CARSET_D39_D1_B7 = 126;
	public static final int U_CARSET_D39_D2_B42 = 131;
	public static final int U_CARSET_D39_D2_B75 = 130;
	public static final int U_CAR_BENZ_TYPE = 135;
	public static final int U_CAR_LIGHT_D99_D0_B7 = 98;
	public static final int U_CAR_LIGHT_D99_D1_B70 = 99;
	public static final int U_CAR_LIGHT_D99_D2_B70 = 100;
	public static final int U_CAR_LIGHT_D99_D3_B70 = 101;
	public static final int U_CAR_LIGHT_D99_D4_B70 = 102;
	public static final int U_CAR_LVDS_MODE = 134;
	public static final int U_CAR_SCREEN_H = 133;
	public static final int U_CAR_SCREEN_W = 132;
	public static final int U_CNT_MAX = 136;

	/**
	 * Holds the table index (not the CAN code) of the last pressed key, or 0xFF when no press is
	 * pending, so the release frame can send the matching local key.
	 */
	int TemCanKey = 0xFF;
	
	/**
	 * Raw code from the latest key frame; 0 means release.
	 */
	int CanKey=0;
	// {CAN 按键码, 本机按键码}
	int KeyCanKeyTable[][]={
			{1, 1},
			{2, 24},
			{3, 54},
			{4, 0},
			{5, 63},
			{6, 2},

			{7, 32},
			{8, 33},
			{9, 34},
			{10, 35},

			{18, 3},
			{19, 4},
			{20, 7},
			{21, 8},
			{80, 18},
			{81, 26},
			{32, 12},
			{33, 13},
			{48, 29},
			{49, 30},
			{50, 31},

			{51, 34},
			{52, 35},

			{53, 32},
			{54, 33},

			{55, -1},
			{56, -1},
			{57, -1},
			{58, -1},

			{59, 6},
			{60, 5},
			{61, -1},
			{62, -1},
			{63, -1},
			{64, 62},

			{65, 5},
	};
	
	/**
	 * True only while this class has opened the car UI for reverse or 360 view; it gates the
	 * volume restore and the closing key on exit.
	 */
	private boolean iJumppage=false;

	/**
	 * Last seen reverse bit (byte id+3 bit 7) and 360-view bit (byte id+2 bit 0); the reverse
	 * logic runs only when one of them changes.
	 */
	int mbackCar=0;
	int m360View=0;
	/**
	 * Source volume saved before it is lowered for reverse, restored when both bits clear.
	 */
	int SrcVolPre=0;

	/**
	 * data holds one frame starting at index id, with its type at data[id] and payload from
	 * data[id+2]; the version text in case 0x30 is the len-2 bytes after those two header bytes.
	 */
	@Override
	public void onHandle(byte[] data, int id, int len) {
		switch (data[id]) {
			case 0x30: // 48  canbus ver
				HandlerCanbus.canbusVer(new String(data, id + 2, len-2));
				break;

			// Key frames are handled only when DataCanbus.isAnalysisByServer() is true. A nonzero
			// code is looked up in KeyCanKeyTable and sent as a press (state 0) of the mapped
			// local key, and its index is kept in TemCanKey; code 0 then sends a release (state 1)
			// of that same key and clears TemCanKey. Example: code 20 is at index 12, so it
			// presses local key 7 and the following 0 releases key 7. Codes not in the table send
			// nothing and leave TemCanKey as it was; table entries of -1 are passed on unchanged.
			case 0x01:// 01
				if(DataCanbus.isAnalysisByServer()){
					CanKey = data[id + 2]&0xFF;

					int i;
					for(i = 0; i < KeyCanKeyTable.length; i++){
						if(CanKey == KeyCanKeyTable[i][0]){
							if(CanKey != 0)
								TemCanKey = i;
							break;
						}
					}
					// With no stored press TemCanKey is 0xFF and the release is skipped.
					if(CanKey == 0){
						if(TemCanKey < KeyCanKeyTable.length&&TemCanKey!=0xFF)
							HandlerAnalysis.keyEvent(
									KeyCanKeyTable[TemCanKey][1], 1);
						TemCanKey=0xFF;
					}else{
						if(i < KeyCanKeyTable.length)
							HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}

				}
				break;
			case 0x02: //02
			{
				// Bits 7 to 3 of byte id+2 go to IDs 1 to 5; when the driver sits on the right,
				// bits 6 and 7 swap which of IDs 1 and 2 they feed.
				int d2 = data[id + 2];

				if (DataCanbus.sDriverOnRight == 1) {
					HandlerCanbus.update(1, new int[]{(d2 >> 6) & 1});
					HandlerCanbus.update(2, new int[]{(d2 >> 7) & 1});

				} else {
					HandlerCanbus.update(1, new int[]{(d2 >> 7) & 1});
					HandlerCanbus.update(2, new int[]{(d2 >> 6) & 1});
				}
				HandlerCanbus.update(4, new int[]{(d2 >> 4) & 1});
				HandlerCanbus.update(3, new int[]{(d2 >> 5) & 1});
				HandlerCanbus.update(5, new int[]{(d2 >> 3) & 1});
				// Bits 1 and 2 of byte id+2 go to the 360-view helper as its first two arguments.
				Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((data[id + 2] >> 1) & 1, (data[id + 2] >> 2) & 1, 0);

				// Acts only on a change of either bit, so repeated frames with the same state do
				// not reopen the UI or lower the volume again.
				if(mbackCar!=((data[id + 3] >> 7) & 1)||m360View!=((data[id + 2] >> 0) & 1)){
					mbackCar=((data[id + 3] >> 7) & 1);
					m360View=((data[id + 2] >> 0) & 1);
					// Handled here only when DataMain.sHostbackcarEnable is 0; otherwise the frame
					// just updates the stored bits.
					if (DataMain.sHostbackcarEnable == 0) {//主环境倒车
						if (mbackCar == 1 || m360View == 1) {
							// Opens the UI once per reverse session: iJumppage stays true until
							// both bits clear, and nothing is opened if the car UI is already on
							// top.
							if (!JumpPage.isCarUiTop() && !iJumppage) {
								iJumppage = true;
								// The property is set and the thread waits 200 ms before the UI is
								// opened.
								SystemProperties.set("persist.lesc.video.ignore","true");
								ToolkitApp.threadSleep(200);
								JumpPage.carUI();

								// Reverse volume is the source volume scaled by
								// sBackcarPercent/sBackcarPercentMax and rounded by adding 0.5
								// before the int cast, or 0 when sBackcarMute is nonzero. Example:
								// source 20, percent 50, max 100 gives 10.5, cast to 10. SrcVolPre
								// is saved before volSrc changes it, so the exit path restores the
								// earlier level.
								int vol = 0 == DataSound.sBackcarMute ? (int) (DataSound.sVolSrc * DataSound.sBackcarPercent / DataSound.sBackcarPercentMax + .5f) : 0;
								SrcVolPre=DataSound.sVolSrc;
								HandlerSound.volSrc(vol);

							}
							// Clears the radar display each time a reverse or 360-view bit turns
							// on, whether or not the UI was opened here.
							HandlerMain.radar(0);
						}else if(mbackCar == 0 && m360View == 0){
							// Restores the volume if this class opened the car UI, and sends key 6
							// (press, then release) only if it is still on top. The property is
							// cleared last, after the waits.
							if(iJumppage){
								HandlerSound.volSrc(SrcVolPre);
								if(JumpPage.isCarUiTop()){
									ToolkitApp.threadSleep(100);
									HandlerAnalysis.keyEvent(6, 0);
									HandlerAnalysis.keyEvent(6, 1);
									ToolkitApp.threadSleep(350);
								}
								SystemProperties.set("persist.lesc.video.ignore","false");

							}
							// Cleared even when this class did not open the UI, so the next
							// reverse can open it again.
							iJumppage=false;
						}
					}
				}

			}
			break;
			case 0x03://03
				// Byte id+2 holds eight single-bit states; bit 0 goes to ID 37, the ID that case
				// 0x05 reads from DataCanbus.DATA[37].
				HandlerCanbus.update(10, new int[]{(data[id + 2] >> 7) & 1});
				HandlerCanbus.update(13, new int[]{(data[id + 2] >> 6) & 1});
				HandlerCanbus.update(12, new int[]{(data[id + 2] >> 5) & 1});
				HandlerCanbus.update(16, new int[]{(data[id + 2] >> 4) & 1});
				HandlerCanbus.update(57, new int[]{(data[id + 2] >> 3) & 1});
				HandlerCanbus.update(15, new int[]{(data[id + 2] >> 2) & 1});
				HandlerCanbus.update(11, new int[]{(data[id + 2] >> 1) & 1});
				HandlerCanbus.update(37, new int[]{(data[id + 2] >> 0) & 1});



				int leftBackLlap=0, leftLlap=0, leftWindows=0, leftAuto=0;
				// The high nibble of byte id+3 selects one of eight flag combinations for IDs 19,
				// 20, 18 and 49; values 8 to 15 leave all four at 0. Example: 1 sets IDs 19, 20
				// and 18, while 7 sets only ID 49. The low nibble goes raw to ID 21.
				switch ((data[id + 3] >> 4) & 0xf) {
					case 0:
						leftBackLlap=1;
						leftWindows = 1;
						break;
					case 1:
						leftBackLlap=1;
						leftLlap=1;
						leftWindows = 1;
						break;
					case 2:
						leftLlap=1;
						leftWindows = 1;
						break;
					case 3:
						leftLlap=1;
						break;
					case 4:
						leftBackLlap=1;
						leftLlap=1;
						break;
					case 5:
						leftBackLlap=1;
						break;
					case 6:
						leftWindows = 1;
						break;
					case 7:
						leftAuto=1;
						break;
				}
				HandlerCanbus.update(49, new int[]{leftAuto});
				HandlerCanbus.update(18, new int[]{leftWindows});
				HandlerCanbus.update(19, new int[]{leftBackLlap});
				HandlerCanbus.update(20, new int[]{leftLlap});
				HandlerCanbus.update(21, new int[]{(data[id + 3] >> 0) & 0xf});

				int CONTROL_TEM_LEFT = data[id + 4]&0xff;
				int CONTROL_TEM_RIGHT = data[id + 5]&0xff;

				// When the property is true the two setpoint bytes are swapped before decoding, so
				// the left ID shows byte id+5.
				if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
					CONTROL_TEM_LEFT=data[id + 5]&0xff;
					CONTROL_TEM_RIGHT=data[id + 4]&0xff;
				}
				// Raw 0 is sent as -2 and 14 as -3, matching the LO and HI marks; 1 to 13 pass
				// through and any other value becomes -1. Example: 7 stays 7, 200 becomes -1.
				switch (CONTROL_TEM_LEFT) {
					case 0:
						HandlerCanbus.update(27, new int[]{-2});//LO
						break;
					case 14:
						HandlerCanbus.update(27, new int[]{-3});//HI
						break;
					default:
						if (CONTROL_TEM_LEFT<1||CONTROL_TEM_LEFT > 13) {
							HandlerCanbus.update(27, new int[]{-1});
						} else {
							HandlerCanbus.update(27, new int[]{CONTROL_TEM_LEFT});
						}
						break;
				}
				switch (CONTROL_TEM_RIGHT) {
					case 0:
						HandlerCanbus.update(28, new int[]{-2});//LO
						break;
					case 14:
						HandlerCanbus.update(28, new int[]{-3});//HI
						break;
					default:
						if (CONTROL_TEM_RIGHT<1||CONTROL_TEM_RIGHT > 13) {
							HandlerCanbus.update(28, new int[]{-1});
						} else {
							HandlerCanbus.update(28, new int[]{CONTROL_TEM_RIGHT});
						}
						break;
				}
				int rightBackLlap=0, rightLlap=0, rightWindows=0, rightAuto=0;
				// Same flag decoding as the left side, from the high nibble of byte id+6, for IDs
				// 23, 24, 22 and 50; its low nibble is not used.
				switch ((data[id + 6] >> 4) & 0xf) {
					case 0:
						rightBackLlap=1;
						rightWindows = 1;
						break;
					case 1:
						rightBackLlap=1;
						rightLlap=1;
						rightWindows = 1;
						break;
					case 2:
						rightLlap=1;
						rightWindows = 1;
						break;
					case 3:
						rightLlap=1;
						break;
					case 4:
						rightBackLlap=1;
						rightLlap=1;
						break;
					case 5:
						rightBackLlap=1;
						break;
					case 6:
						rightWindows = 1;
						break;
					case 7:
						rightAuto=1;
						break;
				}
				HandlerCanbus.update(50, new int[]{rightAuto});
				HandlerCanbus.update(22, new int[]{rightWindows});
				HandlerCanbus.update(23, new int[]{rightBackLlap});
				HandlerCanbus.update(24, new int[]{rightLlap});
				// Canbus id 10027463 reads only bit 7 of byte id+7 into ID 55; every other id
				// sends the whole byte to ID 80.
				if(DataCanbus.sCanbusId==10027463){
					HandlerCanbus.update(55, new int[]{(data[id + 7] >> 7) & 1});
				}else{
					HandlerCanbus.update(80, new int[]{data[id + 7]&0xff});
				}
				break;
			case 0x09://09
				// Two 4-bit values from byte id+2: the high nibble to ID 29, the low to ID 30.
				HandlerCanbus.update(29, new int[]{(data[id + 2] >> 4) & 0xf});
				HandlerCanbus.update(30, new int[]{(data[id + 2] >> 0) & 0xf});
				break;

			case 0x0d://13
				HandlerCanbus.HandguijNew5(data[id + 2], 0, 0x80, true, 0x7f);
				break;

			case 0x0e:// 14 CAR_RADAR
				// Each front byte feeds two sensors, byte id+2 the left pair and id+3 the right
				// pair; the rear uses bytes id+4 and id+5 the same way.
				int radarFl = (data[id + 2] & 0xff);
				int radarFml = (data[id + 2] & 0xff);
				int radarFmr = (data[id + 3] & 0xff);
				int radarFr = (data[id + 3] & 0xff);

				// All-zero front values hide the radar; otherwise it is shown only when some value
				// differs from the last frame and the host is not in reverse, and then radarnum is
				// set to 4 and CONTROL_CAR_RADAR is added as a one-second tick.
				if (radarFl == 0 && radarFml == 0 && radarFmr == 0 && radarFr == 0) {
					HandlerMain.radar(0);
				} else {
					if ((Type1Xp1Data.RadarFl != radarFl || Type1Xp1Data.RadarFml != radarFml || Type1Xp1Data.RadarFmr != radarFmr || Type1Xp1Data.RadarFr != radarFr) && DataMain.sHostBackcar == 0) {
						HandlerMain.radar(1);
						Type1Xp1Data.radarnum = 4;
						HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
					}

				}
				// Stored after the comparison, so each frame is compared with the one before it.
				Type1Xp1Data.RadarFl = radarFl;
				Type1Xp1Data.RadarFml = radarFml;
				Type1Xp1Data.RadarFmr = radarFmr;
				Type1Xp1Data.RadarFr = radarFr;
				// Raw codes are turned into display distances by CarGetRadarDistance.
				HandlerMain.radarFl(CarGetRadarDistance(data[id + 2] & 0xff));
				HandlerMain.radarFml(CarGetRadarDistance(data[id + 2] & 0xff));
				HandlerMain.radarFmr(CarGetRadarDistance(data[id + 3] & 0xff));
				HandlerMain.radarFr(CarGetRadarDistance(data[id + 3] & 0xff));
				HandlerMain.radarRl(CarGetRadarDistance(data[id + 4] & 0xff));
				HandlerMain.radarRml(CarGetRadarDistance(data[id + 4] & 0xff));
				HandlerMain.radarRmr(CarGetRadarDistance(data[id + 5] & 0xff));
				HandlerMain.radarRr(CarGetRadarDistance(data[id + 5] & 0xff));
				break;


			case 0x05:
				int CONTROL_OUTSIDE_TEMP = data[id + 2] & 0xff;
				// 0 and 255 are both treated as no reading and reported as 0.
				if (CONTROL_OUTSIDE_TEMP == 255 || CONTROL_OUTSIDE_TEMP == 0) {
					HandlerMain.tempOut(0);
				} else {
					// When ID 37 in DataCanbus.DATA is 1 or the property is 1, the raw value is
					// multiplied by 9 and offset by 600, then bit 28 is set as a flag before
					// tempOut2; otherwise it is multiplied by 5 with the same offset. Example: raw
					// 80 gives 1320 with the flag, or 1000 without.
					if(DataCanbus.DATA[37] == 1 || (SystemProperties.getInt("persist.fyt.temperature", 0) == 1)) {
						CONTROL_OUTSIDE_TEMP = CONTROL_OUTSIDE_TEMP * 9 + 600;
						CONTROL_OUTSIDE_TEMP = (CONTROL_OUTSIDE_TEMP | 0x10000000) & (~0x0);
						HandlerMain.tempOut2(CONTROL_OUTSIDE_TEMP);
					} else {
						CONTROL_OUTSIDE_TEMP = 600 + 5*CONTROL_OUTSIDE_TEMP;
						HandlerMain.tempOut2(CONTROL_OUTSIDE_TEMP);
					}
				}
				break;
			case 0x37://55
				// Any nonzero byte turns ArmBackCar on; the raw byte is also published.
				if ((data[id + 2] & 0xff) != 0) {
					HandlerCanbus.ArmBackCar(1);
				} else {
					HandlerCanbus.ArmBackCar(0);
				}
				HandlerCanbus.update(U_CARINF_D37_D0_B70, new int[]{data[id + 2]&0xff});
				break;
			case 0x38://56
				// Byte id+2 is split into bit 7, bit 6, bits 5..3 and bits 2..0; bytes id+3 to
				// id+12 are published whole.
				HandlerCanbus.update(U_CARINF_D38_D0_B7, new int[]{(data[id + 2] >> 7) & 1});
				HandlerCanbus.update(U_CARINF_D38_D0_B6, new int[]{(data[id + 2] >> 6) & 1});
				HandlerCanbus.update(U_CARINF_D38_D0_B53, new int[]{(data[id + 2] >> 3) & 7});
				HandlerCanbus.update(U_CARINF_D38_D0_B20, new int[]{(data[id + 2] >> 0) & 7});
				HandlerCanbus.update(U_CARINF_D38_D1_B70, new int[]{data[id + 3]&0xff});
				HandlerCanbus.update(U_CARINF_D38_D2_B70, new int[]{data[id + 4]&0xff});
				HandlerCanbus.update(U_CARINF_D38_D3_B70, new int[]{data[id + 5]&0xff});
				HandlerCanbus.update(U_CARINF_D38_D4_B70, new int[]{data[id + 6]&0xff});
				HandlerCanbus.update(U_CARINF_D38_D5_B70, new int[]{data[id + 7]&0xff});
				HandlerCanbus.update(U_CARINF_D38_D6_B70, new int[]{data[id + 8]&0xff});
				HandlerCanbus.update(U_CARINF_D38_D7_B70, new int[]{data[id + 9]&0xff});
				HandlerCanbus.update(U_CARINF_D38_D8_B70, new int[]{data[id + 10]&0xff});
				HandlerCanbus.update(U_CARINF_D38_D9_B70, new int[]{data[id + 11]&0xff});
				HandlerCanbus.update(U_CARINF_D38_D10_B70, new int[]{data[id + 12]&0xff});
				break;
			case 0x39://57
				// Bytes id+2 to id+4 are split into the bit fields named by the constants, bit n
				// of byte id+2 going to D39_D0_Bn.
				HandlerCanbus.update(U_CARSET_D39_D0_B7, new int[]{(data[id + 2] >> 7) & 1});
				HandlerCanbus.update(U_CARSET_D39_D0_B6, new int[]{(data[id + 2] >> 6) & 1});
				HandlerCanbus.update(U_CARSET_D39_D0_B5, new int[]{(data[id + 2] >> 5) & 1});
				HandlerCanbus.update(U_CARSET_D39_D0_B4, new int[]{(data[id + 2] >> 4) & 1});
				HandlerCanbus.update(U_CARSET_D39_D0_B3, new int[]{(data[id + 2] >> 3) & 1});
				HandlerCanbus.update(U_CARSET_D39_D0_B2, new int[]{(data[id + 2] >> 2) & 1});
				HandlerCanbus.update(U_CARSET_D39_D0_B1, new int[]{(data[id + 2] >> 1) & 1});
				HandlerCanbus.update(U_CARSET_D39_D0_B0, new int[]{(data[id + 2] >> 0) & 1});
				HandlerCanbus.update(U_CARSET_D39_D1_B7, new int[]{(data[id + 3] >> 7) & 1});
				HandlerCanbus.update(U_CARSET_D39_D1_B64, new int[]{(data[id + 3] >> 4) & 7});
				HandlerCanbus.update(U_CARSET_D39_D1_B32, new int[]{(data[id + 3] >> 2) & 3});
				// This 3-bit value joins bits 1..0 of byte id+3 with bit 1 of byte id+4 moved to
				// bit 2. Example: id+3 ending in binary 01 and id+4 = 0x02 gives 1 | 4 = 5.
				HandlerCanbus.update(U_CARSET_D39_D1_B10, new int[]{((data[id + 3] >> 0) & 3) | (((((data[id + 4]&0xff) & 2) << 1) & 4))});
				HandlerCanbus.update(U_CARSET_D39_D2_B75, new int[]{(data[id + 4] >> 5) & 7});
				HandlerCanbus.update(U_CARSET_D39_D2_B42, new int[]{(data[id + 4] >> 2) & 7});
				break;

			default:
				break;
		}
	}

	@Override
	public void in() {
		// Capability flags start at defaults and the canbus id raises them: 10027463 enables air
		// control and the car UI, 8192455 air control only.
		CANBUS_INFO.mAppShow = new String[] {
				"com.valdetra.canbus",
		};

		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistAirControl = 0;
		CANBUS_INFO.mExistTempOut = 1;

		CANBUS_INFO.mExistRotating = 0;
		CANBUS_INFO.mExistCarUI = 0;

		switch (DataCanbus.sCanbusId) {
			case 10027463:
				CANBUS_INFO.mExistAirControl = 1;
				CANBUS_INFO.mExistCarUI = 1;
				break;
			case 8192455:
				CANBUS_INFO.mExistAirControl = 1;
				break;

			default:
				break;
		}

		// Checked after the id switch so portrait orientation turns air control off for every id.
		if (App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			CANBUS_INFO.mExistAirControl = 0;
		}

		// The preference tick and ACC listener are set for all ids; the radio, track, app, phone
		// and clock senders for every id except 10027463.
		mSph.addTick();
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
		switch (DataCanbus.sCanbusId) {
			case 10027463:
				break;
			default:
				EventRadio.NE_RADIO_FREQ.addNotify(mCarDisFreq, 1);
				EventRadio.NE_RADIO_BAND.addNotify(mCarDisFreq, 1);
				EventRadio.NE_RADIO_CHANNEL.addNotify(mCarDisFreq, 1);

				EventMain.NE_PLAY_TRACK.addNotify(mCarDisTrack, 1);
				EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
				EventBt.NE_PHONE_NUMBER.addNotify(mBtPhoneStateAndNumber, 1);
				HandlerCanbus.addSecondTick(mSendTime);
				break;
		}




	}

	@Override
	public void out() {
		// Removes every notifier and tick that in() may have added, whether or not this id added
		// it, and stops any running ACC resend.
		mSph.removeTick();
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerCanbus.removeSecondTick(mSendTime);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
		EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisFreq);
		EventRadio.NE_RADIO_BAND.removeNotify(mCarDisFreq);
		EventRadio.NE_RADIO_CHANNEL.removeNotify(mCarDisFreq);

		EventMain.NE_PLAY_TRACK.removeNotify(mCarDisTrack);
		EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
		EventBt.NE_PHONE_NUMBER.removeNotify(mBtPhoneStateAndNumber);
	}


	// 自有变量
	private static int mLvdsMode = 0;
	/**
	 * Static copies of the last values applied by the setters below, shared by all instances;
	 * their defaults match those used when preferences are empty.
	 */
	private static int mCarScreenW = 0;
	private static int mCarScreenH = 0;
	private static int mCarBenzType = 0;
	private static int mCarAmLightOn = 0;
	private static int mCarAmLightLev = 50;
	private static int mCarAmLightRValue = 128;
	private static int mCarAmLightGValue = 128;
	private static int mCarAmLightBValue = 128;
	/**
	 * Each ACC change starts the one-second resend below with a count of five.
	 */
	Runnable mAccOnOff = new Runnable() {
		@Override
		public void run() {
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag=5;
		}
	};

	/**
	 * Countdown for CONTROL_CAR_ACCON; it is decremented before the test, so a count of 5 gives
	 * four sends, and on reaching 0 the tick removes itself and resets the count to 5.
	 */
	int Recvflag=0;
	// ACC 状态变化后按秒重发若干次
	Runnable CONTROL_CAR_ACCON = new Runnable() {
		@Override
		public void run() {
			Recvflag--;
			if(Recvflag>0){
				// Each pass reports the ACC state to the MCU; with ACC on it also replays the
				// stored ambient light, display mode and model type, plus a fixed frame chosen by
				// canbus id (ids not listed send none).
				ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
				if (DataMain.sAccOn == 1) {
					setCarAMLightOn(mSph.get(CAR_AMLIGHT_ONOFF, 0),
							mSph.get(CAR_AMLIGHT_LEVEL, 50),
							mSph.get(CAR_AMLIGHT_R_VALUE, 128),
							mSph.get(CAR_AMLIGHT_G_VALUE, 128),
							mSph.get(CAR_AMLIGHT_B_VALUE, 128));
					setLvdsMode(mSph.get(CAR_LVDS_MODE_SET, 0));
					setCarBenzType(mSph.get(CAR_BENZ_TYPE_SET, 0));
					ToolkitDev.writeMcu(227, 0x90, 2 ,0x30,0);
					switch (DataCanbus.sCanbusId) {
						case 8192455:
							ToolkitDev.writeMcu(227, 198, 2 ,14,2);
							break;
						case 8257991:
							ToolkitDev.writeMcu(227, 198, 2 ,14,1);
							break;
						case 2359749:
							ToolkitDev.writeMcu(227, 198, 2 ,14,0);
							break;
					}
				}
			}else{
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag=5;

			}
		}
	};

	/**
	 * Keys into mSph for the persisted settings; values saved under an old key are no longer read
	 * if a key changes.
	 */
	private final int CAR_LVDS_MODE_SET = 7;//奔驰C级导航屏分辨率设定
	private final int CAR_SCREEN_W_SET = 8;//设置奔驰原车屏宽度
	private final int CAR_SCREEN_H_SET = 9;//设置奔驰原车屏高度
	private final int CAR_BENZ_TYPE_SET = 14;
	private final int CAR_AMLIGHT_ONOFF = 18;//车氛灯开关
	private final int CAR_AMLIGHT_LEVEL = 19;//车氛灯亮度
	private final int CAR_AMLIGHT_R_VALUE = 20;//车氛灯R值
	private final int CAR_AMLIGHT_G_VALUE = 21;//车氛灯G值
	private final int CAR_AMLIGHT_B_VALUE = 22;//车氛灯B值

	private SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);

	/**
	 * Last phone number seen by the phone notifier; starts empty so the first non-empty number is
	 * sent.
	 */
	private String mBtPhoneNumber = "";

	// 自有函数区
	private void setCarBenzType(int value) {
		// Publishes the type, then persists it only when it differs from the stored value, so
		// replays from the ACC tick do not write again.
		HandlerCanbus.update(U_CAR_BENZ_TYPE, new int[] { value });
		Log.v("zed", "update   U_CAR_BENZ_TYPE = " + value);
		mCarBenzType = value;
		if (mSph.get(CAR_BENZ_TYPE_SET, 0) != mCarBenzType) {
			mSph.putDelay(CAR_BENZ_TYPE_SET, mCarBenzType);
		}
	}


	private void setLvdsMode(int value) {
		HandlerCanbus.update(U_CAR_LVDS_MODE, new int[] { value });
		mLvdsMode = value;
		// Only an image device of type 15 that is a Chip8918 is told about the mode; modes 0 to 3
		// pick the check926 argument, and any other mode makes no call but is still published and
		// saved.
		ImageDevice2 dev = DeviceManager.getManager().findImageDevice2ByType(15);
		if (dev != null && dev instanceof Chip8918) {
			switch (mLvdsMode) {
				case 0:
					((Chip8918) dev).check926(-1);
					break;
				case 1:
					((Chip8918) dev).check926(222);
					break;
				case 2:
					((Chip8918) dev).check926(218);
					break;
				case 3:
					((Chip8918) dev).check926(219);
					break;
			}
		}
		if (mSph.get(CAR_LVDS_MODE_SET, 0) != mLvdsMode) {
			mSph.putDelay(CAR_LVDS_MODE_SET, mLvdsMode);
		}
	}

	private void setCarScreenW(int value) {
		// The published value is masked to its low 16 bits, while the property and preference get
		// the full value, written only when it changed. Locale.US keeps the digits ASCII, so 1280
		// becomes "1280".
		HandlerCanbus.update(U_CAR_SCREEN_W,  new int[] { 0xFFFF & value });
		mCarScreenW = value;
		if (mSph.get(CAR_SCREEN_W_SET, 0) != mCarScreenW) {
			String width = String.format(Locale.US, "%d", mCarScreenW);
			SystemProperties.set("persist.sys.width", width);
			mSph.putDelay(CAR_SCREEN_W_SET, mCarScreenW);
		}
	}

	private void setCarScreenH(int value) {
		// Same steps as setCarScreenW, for the height property and ID.
		HandlerCanbus.update(U_CAR_SCREEN_H,  new int[] { 0xFFFF & value });
		mCarScreenH = value;
		if (mSph.get(CAR_SCREEN_H_SET, 0) != mCarScreenH) {
			String height = String.format(Locale.US, "%d", mCarScreenH);
			SystemProperties.set("persist.sys.height", height);
			mSph.putDelay(CAR_SCREEN_H_SET, mCarScreenH);
		}
	}

	/**
	 * A to E are on/off, level and the R, G, B values in that order, matching the CAR_AMLIGHT keys
	 * they are saved under. They are published, sent to the MCU in one five-byte frame, and each
	 * saved only when it differs from the stored value read with default 0.
	 */
	private void setCarAMLightOn(int A,int B,int C,int D, int E) {
		HandlerCanbus.update(U_CAR_LIGHT_D99_D0_B7, new int[] { A });
		HandlerCanbus.update(U_CAR_LIGHT_D99_D1_B70, new int[] { B });
		HandlerCanbus.update(U_CAR_LIGHT_D99_D2_B70, new int[] { C });
		HandlerCanbus.update(U_CAR_LIGHT_D99_D3_B70, new int[] { D });
		HandlerCanbus.update(U_CAR_LIGHT_D99_D4_B70, new int[] { E });
		ToolkitDev.writeMcu(227, 0x99, 0x05, A,B,C,D,E);
		mCarAmLightOn = A;
		if (mSph.get(CAR_AMLIGHT_ONOFF, 0) != mCarAmLightOn) {
			mSph.putDelay(CAR_AMLIGHT_ONOFF, mCarAmLightOn);
		}
		mCarAmLightLev = B;
		if (mSph.get(CAR_AMLIGHT_LEVEL, 0) != mCarAmLightLev) {
			mSph.putDelay(CAR_AMLIGHT_LEVEL, mCarAmLightLev);
		}
		mCarAmLightRValue = C;
		if (mSph.get(CAR_AMLIGHT_R_VALUE, 0) != mCarAmLightRValue) {
			mSph.putDelay(CAR_AMLIGHT_R_VALUE, mCarAmLightRValue);
		}
		mCarAmLightGValue = D;
		if (mSph.get(CAR_AMLIGHT_G_VALUE, 0) != mCarAmLightGValue) {
			mSph.putDelay(CAR_AMLIGHT_G_VALUE, mCarAmLightGValue);
		}
		mCarAmLightBValue = E;
		if (mSph.get(CAR_AMLIGHT_B_VALUE, 0) != mCarAmLightBValue) {
			mSph.putDelay(CAR_AMLIGHT_B_VALUE, mCarAmLightBValue);
		}
	}

	private Runnable mBtPhoneStateAndNumber = new Runnable() {

		@Override
		public void run() {
			// A number is sent only when it changed and is not empty; a null number is stored as
			// "" and nothing is sent, so clearing the number sends no frame.
			boolean sendCmd = false;
			if (!mBtPhoneNumber.equals(DataBt.sPhoneNumber)) {
				mBtPhoneNumber = DataBt.sPhoneNumber;
				if (mBtPhoneNumber == null) {
					mBtPhoneNumber = "";
				} else {
					if (!mBtPhoneNumber.isEmpty()) {
						sendCmd = true;
					}
				}
			}

			if (sendCmd) {
				writeBtNumber(mBtPhoneNumber);
			}
		}
	};

	private void writeBtNumber(String number) {
		if (number != null) {
			byte[] nums = number.getBytes();
			// Numbers longer than 30 bytes are cut to 30; the frame is the header, a length of
			// len+2, a constant 1, a count byte, then one byte per character.
			int len = nums.length > 30 ? 30 : nums.length;
			int[] data = new int[len + 5];
			data[0] = 227;
			data[1] = 0x85;
			data[2] = len + 2;
			data[3] = 1;
			// Up to 15 bytes the count goes in the high nibble; beyond that the high nibble is 0xF
			// and the low nibble holds len-15. Example: 11 bytes gives 0xB0, 20 bytes gives 0xF5.
			if (len > 15) {
				data[4] = (0xF0 | ((len - 15) & 0x0F));
			} else {
				data[4] = ((len << 4) & 0xF0);
			}
			for (int i = 0 ; i < len; i++) {
				data[i + 5] = nums[i];
			}
			// The frame is built for any app but sent only when DataMain.sAppId is 12.
			if (DataMain.sAppId == 12) {
				ToolkitDev.writeMcu(data);
			}
		} else {
			ToolkitDev.writeMcu(0xE3, (byte) 0x85, 2, 0x00, 0x00);
		}
	}

	private Runnable mCarDisNormal = new Runnable() {
		@Override
		public void run() {
			// Maps the current app id to a display code: 1 to 1, 4 to 2, 8, 9 or 10 to 3, anything
			// else to 7; with ACC off the code is always 7.
			int AppID=7;
			switch (DataMain.sAppId) {
				case 1:
					AppID=0x01;
					break;
				case 4:
					AppID=0x02;
					break;
				case 8:
				case 9:
				case 10:
					AppID=0x03;
					break;
			}
			if (DataMain.sAccOn == 0) {
				AppID=0x07;
			}
			ToolkitDev.writeMcu(227, (byte) 0x82, 1, AppID);
		}
	};
	private Runnable mCarDisFreq = new Runnable() {
		@Override
		public void run() {
			// Sent only while app id 1 is active.
			if (DataMain.sAppId == 1) {
				int band = 0;
				int schannel = DataRadio.sChannel;
				// Folds the preset number into 1 to 6, keeping 0 as 0: 6 and 12 give 6, 7 gives 1,
				// 0 gives 0.
				int channel = schannel % 6 == 0 && schannel != 0 ? 6 : schannel % 6;
				// Bands 0 and 1 send band 1; 65536 to 65538 and any other value send band 0.
				switch (DataRadio.sBand) {
					case 0:
					case 1:
						band = 1;
						break;
					case 65536:
					case 65537:
					case 65538:
						band = 0;
						break;
				}
				ObjApp.getMsgView().msg(LogType.CANBUS, "APP_ID_RADIO  --> band  = " + band
						+ "--- channel = " + channel
						+ "--- DataRadio.sFreq = " + DataRadio.sFreq);
				// The frequency goes as high byte then low byte, e.g. 9850 (0x267A) as 0x26, 0x7A.
				ToolkitDev.writeMcu(227,(byte) 0x83,4,band,channel,(byte)((DataRadio.sFreq >> 8) & 0xFF),(byte)(DataRadio.sFreq & 0xFF));
			}
		}
	};

	private Runnable mCarDisTrack = new Runnable() {
		@Override
		public void run() {
			// Sent only for app ids 8, 9 and 10, as the track number's high byte then low byte.
			if(DataMain.sAppId == 8 || DataMain.sAppId == 9||DataMain.sAppId == 10) {
				ToolkitDev.writeMcu(227,(byte) 0x86,2,((DataMain.sTrack>> 8)&0xFF),(DataMain.sTrack & 0xFF));
			}
		}
	};


	private Runnable mSendTime = new Runnable() {
		@Override
		public void run() {
			// Runs each second from in(); the frame carries year minus 2000, month plus 1 because
			// Time months start at 0, day, hour, minute, and 0 for 24-hour or 1 for 12-hour
			// format.
			Time t = new Time(Time.getCurrentTimezone());
			t.setToNow();
			byte format24 = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1);
			ToolkitDev.writeMcu(227, (byte) 0x87, 6, t.year - 2000, (byte) (t.month + 1), (byte) t.monthDay,
					t.hour, t.minute, format24);
		}
	};

	/**
	 * Maps raw codes 1 to 7 to 9, 7, 5, 3, 2, 1 and 0; 0 and every other value fall through to 15.
	 */
	public static int CarGetRadarDistance (int data) {
        switch (data) {
            default:
            case 0:
                return 15;
            case 0x01:
                return 9;
            case 0x02:
                return 7;
            case 0x03:
                return 5;
            case 0x04:
                return 3;
            case 0x05:
                return 2;
            case 0x06:
                return 1;
            case 0x07:
                return 0;
        }
    }


	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		// Each command reads a fixed number of ints, so a shorter array throws
		// ArrayIndexOutOfBoundsException; unknown what values do nothing.
		switch (what) {
			case 0:
				ToolkitDev.writeMcu(227, 144, 2, ints[0], ints[1]);
				break;
			case 1:
				ToolkitDev.writeMcu(0xE3, 0x88, 1, ints[0]);
				break;

			case 2:
				ToolkitDev.writeMcu(227, 198, 2, ints[0], ints[1]);
				break;
			case 3:
				ToolkitDev.writeMcu(0xE3, 0xC0, 1, ints[0]);
				break;
			case 4:
				// The low byte of ints[0] picks the setting, 0xFE for display mode and 0xF9 for
				// model type; other selectors do nothing.
				if ((ints[0] & 0xFF) == 0xFE) {
					setLvdsMode(ints[1]);
				} else if ((ints[0] & 0xFF) == 0xF9) {
					setCarBenzType(ints[1]);
				}
				break;
			case 5:
				setCarScreenW(ints[0]);
				setCarScreenH(ints[1]);
				break;
			case 6:
				// Forwarded to the callbacks as ID 1001 only while DataCanbus.sAirWindowEnable is
				// 1.
				if (DataCanbus.sAirWindowEnable == 1) {
					ModuleCallbackList.update(DataCanbus.MCLS, 1001, ints[0]);
				}
				break;
			case 7:
				setCarAMLightOn(ints[0], ints[1], ints[2], ints[3],ints[4]);
				break;
			case 8:
				ToolkitDev.writeMcu(0xE3, 0xC8, 0x05, ints[0],ints[1],ints[2],ints[3],ints[4]);
				break;

		}
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		// No query is supported; every call returns null.
		return null;
	}

	/**
	 * 注册：向回调发送一次当前数据
	 */
	@Override
	public void register(IModuleCallback cb, int type, int unique)
			throws RemoteException {
		// Types outside 0 to U_CNT_MAX-1 are ignored without a reply.
		if(type >= 0 && type < U_CNT_MAX) {
			ModuleCallbackList.update(cb, type, new int[] { DataCanbus.DATA[type] });
		}
	}
}
