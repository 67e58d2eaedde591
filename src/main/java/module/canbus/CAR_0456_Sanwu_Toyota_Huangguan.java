/*
 * Decodes frames from the vehicle bus adapter into shared state, radar, temperature and key
 * events, and sends user commands back to the MCU. onHandle switches on the command byte at
 * buffer[cmd] and reads its payload from cmd+2 onward. It pushes results through
 * HandlerCanbus.update, the HandlerMain radar and temperature calls, and HandlerAnalysis.keyEvent.
 * in() registers the ACC and reverse-gear listeners and sets the CANBUS_INFO feature flags, and
 * out() removes them again. On each ACC event, mAccOnOff arms CONTROL_CAR_ACCON, which
 * HandlerAnalysis ticks to resend the ACC state a few times before it removes itself.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import app.ObjApp;
import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.sound.DataSound;
import module.sound.HandlerSound;

import util.JumpPage;
import util.ModuleCallbackList;
import util.log.LogType;

public class CAR_0456_Sanwu_Toyota_Huangguan extends CanbusBase {
	/**
	 * The U_ constants are update indices passed to HandlerCanbus.update and read back from
	 * DataCanbus.DATA. U_CNT_MAX bounds the indices that register() replays, so any new index must
	 * stay below it.
	 */
	final static public int U_EXIST_TPMS = 98;
	final static public int U_TPMS_STATE = 99;
	final static public int U_SHOW_TIRE_BACKUP = 100;
	final static public int U_TIRE_SHOW_STATE = 101;
	final static public int U_PRESSURE_FL = 102;
	final static public int U_PRESSURE_FR = 103;
	final static public int U_PRESSURE_RL = 104;
	final static public int U_PRESSURE_RR = 105;
	final static public int U_PRESSURE_BACKUP = 106;
	final static public int U_CARSET_D68_D0_B0 = 107;
	final static public int U_CARSET_D68_D0_B1 = 108;
	final static public int U_CARSET_D68_D0_B2 = 109;
	final static public int U_CARSET_D68_D0_B3 = 110;
	final static public int U_CARSET_D68_D0_B4 = 111;
	final static public int U_CARSET_D68_D0_B5 = 112;
	final static public int U_CNT_MAX = 113;

	/**
	 * Holds the KeyCanKeyTable row of the last matched key code, so that a release frame (value 0)
	 * can send the up event for that row. 0xFF means no key is pending.
	 */
	int TemCanKey = 0xFF;
	/**
	 * The last key code received, taken as unsigned 0..255.
	 */
	int CanKey = 0;
	/**
	 * Each row maps a bus key code (column 0) to the code passed to HandlerAnalysis.keyEvent
	 * (column 1). Lookup is a linear scan that stops at the first match, so a duplicated bus code
	 * would only ever use its first row. Several bus codes share a target; for example, 0x01 and
	 * 0x81 both give 7.
	 */
	int[][] KeyCanKeyTable = {
			{ 0x01, 7 },
			{ 0x02, 8 },
			{ 0x03, 4 },
			{ 0x04, 3 },
			{ 0x07, 2 },
			{ 0x08, 13 },
			{ 0x09, 18 },
			{ 0x0A, 26 },
			{ 0x13, 34 },
			{ 0x14, 35 },
			{ 0x15, 6 },
			{ 0x16, 29 },
			{ 0x17, 5 },
			{ 0x81, 7 },
			{ 0x82, 8 },
			{ 0x83, 31 },
			{ 0x84, 30 },
			{ 0x85, 31 },
			{ 0x86, 30 },
			{ 0x87, 0 },
			{ 0x88, 2 },
			{ 0xB1, 54 },
			{ 0xB2, 54 },
			{ 0xB3, 74 },
			{ 0xB4, 75 },
			{ 0xB5, 16 },
			{ 0xB6, 12 },
			{ 0xB7, 27 },
			{ 0xB8, 28 },
			{ 0xB9, 22 },
			{ 0xBA, 24 },
			{ 0xBB, 9 },
			{ 0xBC, 1 },
			{ 0xD0, 62 }, };

	/**
	 * Set only when the reverse handler itself opened the car UI and lowered the volume, so that
	 * leaving reverse undoes only that jump.
	 */
	private boolean iJumppage = false;
	/**
	 * The source volume saved before reverse attenuation, restored when reversing ends.
	 */
	int SrcVolPre = 0;
	/**
	 * Acts only when DataMain.sHostBackcar differs from the last seen value, and only while
	 * DataMain.sHostbackcarEnable is 0. sysbackstate is static, so the last seen state is shared
	 * by every instance and survives out() and in().
	 */
	private Runnable mCarSysBackCar = new Runnable() {
		@Override
		public void run() {

			if (sysbackstate != DataMain.sHostBackcar) {
				sysbackstate = DataMain.sHostBackcar;
				if (DataMain.sHostbackcarEnable == 0) {
					if (sysbackstate == 1) {
						// If the car UI is already on top, nothing is saved and iJumppage stays
						// false, so the exit path below does nothing either.
						if (!JumpPage.isCarUiTop()) {
							SystemProperties.set("persist.lesc.video.ignore",
									"true");
							// The property is set and a 200 ms sleep runs before the page jump.
							// This blocks whichever thread runs the notify.
							ToolkitApp.threadSleep(200);
							JumpPage.carUI();
							// Reverse volume is sVolSrc scaled by
							// sBackcarPercent/sBackcarPercentMax, with 0.5 added before the cast
							// to int; when sBackcarMute is nonzero it is 0. Example: 20 * 30 / 100
							// gives 6, plus 0.5 is 6.5, which is cast to 6.
							int SrcVolBackCar = (int) ((DataSound.sBackcarMute == 0) ? (DataSound.sVolSrc
									* DataSound.sBackcarPercent / DataSound.sBackcarPercentMax + 0.5f)
									: 0.0f);
							// Saved before the volume changes so that the exit branch can restore
							// it.
							SrcVolPre = DataSound.sVolSrc;
							HandlerSound.volSrc(SrcVolBackCar);
							iJumppage = true;
						}
					} else if (sysbackstate == 0)
					{
						// This undoes only a jump made above. The page is moved back only while
						// the car UI is still on top. iJumppage is cleared in either case.
						if (iJumppage) {
							if (JumpPage.isCarUiTop()) {
								JumpPage.bringFrontToBack();
								// 350 ms pass after moving the page back, before the property is
								// cleared and the volume restored.
								ToolkitApp.threadSleep(350);
							}
							SystemProperties.set("persist.lesc.video.ignore",
									"false");
							HandlerSound.volSrc(SrcVolPre);
							ObjApp.getMsgView().msg(
									LogType.CANBUS,
									"Out iJumppage = " + iJumppage
											+ " ----JumpPage.isCarUiTop() = "
											+ JumpPage.isCarUiTop());
						}
						iJumppage = false;
					}
				}
			}
		}
	};

	@Override
	public void onHandle(byte[] buffer, int cmd, int len) {

		int flag;
		int key;

		// buffer[cmd] selects the frame type. Every case reads its payload from cmd+2, and len is
		// used only for the version string.
		switch (buffer[cmd]) {
			case 0x30:
				// Decodes len-2 bytes starting at cmd+2 using the platform default charset.
				HandlerCanbus.canbusVer(new String(buffer, cmd + 2, len - 2));
				break;
			case 0x1D:
			{
				// Front radar sensors, read as unsigned 0..255 for the change check.
				int RadarFl = buffer[cmd + 2] & 0xff;
				int RadarFml = buffer[cmd + 3] & 0xff;
				int RadarFmr = buffer[cmd + 4] & 0xff;
				int RadarFr = buffer[cmd + 5] & 0xff;

				// The cache and the radar trigger are updated only while not reversing. The
				// distances below are forwarded in every case.
				if (DataMain.sHostBackcar == 0) {
					// Acts only on a change from the cached front values. If this frame and the
					// cached rear four are all zero, it sets radarnum to 2 and starts the
					// CONTROL_CAR_RADAR tick, but only when sRadar is 1. Any nonzero sensor calls
					// HandlerMain.radar(1) instead.
					if (Type1Xp1Data.RadarFl != RadarFl
							|| Type1Xp1Data.RadarFml != RadarFml
							|| Type1Xp1Data.RadarFmr != RadarFmr
							|| Type1Xp1Data.RadarFr != RadarFr) {
						if (RadarFl == 0 && RadarFml == 0
								&& RadarFmr == 0 && RadarFr == 0
								&& Type1Xp1Data.RadarRl == 0
								&& Type1Xp1Data.RadarRml == 0
								&& Type1Xp1Data.RadarRmr == 0
								&& Type1Xp1Data.RadarRr == 0) {
							if (DataMain.sRadar == 1) {
								Type1Xp1Data.radarnum = 2;
								HandlerAnalysis
										.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
							}

						} else {
							HandlerMain.radar(1);
						}
					}

					Type1Xp1Data.RadarFl = RadarFl;
					Type1Xp1Data.RadarFml = RadarFml;
					Type1Xp1Data.RadarFmr = RadarFmr;
					Type1Xp1Data.RadarFr = RadarFr;
				}
				// The raw signed byte, not the masked value, is passed to CarGetRadarDistance.
				HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(buffer[cmd + 2]));
				HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(buffer[cmd + 3]));
				HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(buffer[cmd + 4]));
				HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(buffer[cmd + 5]));
			}
				break;
			case 0x1E:
			{
				// Mirrors the front case, but checks these four rear values against the cached
				// front values.
				int RadarRl = buffer[cmd + 2] & 0xff;
				int RadarRml = buffer[cmd + 3] & 0xff;
				int RadarRmr = buffer[cmd + 4] & 0xff;
				int RadarRr = buffer[cmd + 5] & 0xff;
				if (DataMain.sHostBackcar == 0) {
					if (Type1Xp1Data.RadarRl != RadarRl
							|| Type1Xp1Data.RadarRml != RadarRml
							|| Type1Xp1Data.RadarRmr != RadarRmr
							|| Type1Xp1Data.RadarRr != RadarRr) {

						if (RadarRl == 0 && RadarRml == 0
								&& RadarRmr == 0 && RadarRr == 0
								&& Type1Xp1Data.RadarFl == 0
								&& Type1Xp1Data.RadarFml == 0
								&& Type1Xp1Data.RadarFmr == 0
								&& Type1Xp1Data.RadarFr == 0) {
							if (DataMain.sRadar == 1) {
								Type1Xp1Data.radarnum = 2;
								HandlerAnalysis
										.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
							}

						} else {
							HandlerMain.radar(1);
						}
					}

					Type1Xp1Data.RadarRl = RadarRl;
					Type1Xp1Data.RadarRml = RadarRml;
					Type1Xp1Data.RadarRmr = RadarRmr;
					Type1Xp1Data.RadarRr = RadarRr;
				}

				HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(buffer[cmd + 2]));
				HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(buffer[cmd + 3]));
				HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(buffer[cmd + 4]));
				HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(buffer[cmd + 5]));
			}
				break;

			case 0x20:
				// Byte 2 is the bus key code and byte 3 its value. A value of zero marks a
				// release.
				byte key1 = buffer[cmd + 2];
				byte value1 = buffer[cmd + 3];

				CanKey = key1 & 0xff;
				// key ends as the matching table index, or the table length if none matches
				for (key = 0; key < KeyCanKeyTable.length; key++) {
					if (CanKey == KeyCanKeyTable[key][0]) {
						if (CanKey != 0)
							TemCanKey = key;
						break;
					}
				}

				switch (CanKey) {
					case 0x81:
						// For 0x81 to 0x86, the value is a repeat count: that many down events,
						// then one up event. For example, value 3 on 0x81 gives keyEvent(7,0)
						// three times, then keyEvent(7,1). Value 0 gives only the up event.
						for (int n = 0; n < (value1 & 0xFF); n++) {
							HandlerAnalysis.keyEvent(7, 0);
						}
						HandlerAnalysis.keyEvent(7, 1);
						break;
					case 0x82:
						for (int n = 0; n < (value1 & 0xFF); n++) {
							HandlerAnalysis.keyEvent(8, 0);
						}
						HandlerAnalysis.keyEvent(8, 1);
						break;
					case 0x83:
					case 0x85:
						for (int n = 0; n < (value1 & 0xFF); n++) {
							HandlerAnalysis.keyEvent(31, 0);
						}
						HandlerAnalysis.keyEvent(31, 1);
						break;
					case 0x84:
					case 0x86:
						for (int n = 0; n < (value1 & 0xFF); n++) {
							HandlerAnalysis.keyEvent(30, 0);
						}
						HandlerAnalysis.keyEvent(30, 1);
						break;
					default:
						// A nonzero value sends a down event for the matched row, and an unmatched
						// code (key equal to the table length) sends nothing. A zero value sends
						// the up event for TemCanKey and then clears it. The scan above has
						// already set TemCanKey to this frame's row if its code matches. Example:
						// 0x03,1 gives keyEvent(4,0), then 0x03,0 gives keyEvent(4,1). Code 0x00
						// matches no row, so 0x00,0 releases whatever key was last saved.
						if ((value1 & 0xFF) != 0) {
							if (key < KeyCanKeyTable.length)
								HandlerAnalysis.keyEvent(KeyCanKeyTable[key][1], 0);
						} else if ((value1 & 0xFF) == 0) {
							if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF)
								HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
							TemCanKey = 0xFF;
						}
						break;
				}
				break;
			case 0x24:
				// Bits 7 to 3 go to updates 2, 1, 4, 3 and 5. persist.syu.reversefrontdoor swaps
				// which of bits 7 and 6 feed updates 2 and 1.
				flag = (buffer[cmd + 2] & 0xff);
				if (!SystemProperties.getBoolean("persist.syu.reversefrontdoor", false)) {
					HandlerCanbus.update(2, new int[]{flag >> 7 & 1});
					HandlerCanbus.update(1, new int[]{flag >> 6 & 1});
				} else {
					HandlerCanbus.update(2, new int[]{flag >> 6 & 1});
					HandlerCanbus.update(1, new int[]{flag >> 7 & 1});
				}
				HandlerCanbus.update(4, new int[]{flag >> 5 & 1});
				HandlerCanbus.update(3, new int[]{flag >> 4 & 1});
				HandlerCanbus.update(5, new int[]{flag >> 3 & 1});
				break;

			case 0x25:
				flag = (buffer[cmd + 2] & 0xff);
				// TPMS flags are taken from bits 7, 6, 5 and 2 of byte 2.
				HandlerCanbus.update(U_EXIST_TPMS,
						new int[]{(flag & 0x80) == 0 ? 0 : 1});
				HandlerCanbus.update(U_TPMS_STATE,
						new int[]{(flag & 0x40) == 0 ? 0 : 1});
				HandlerCanbus.update(U_SHOW_TIRE_BACKUP,
						new int[]{(flag & 0x20) == 0 ? 0 : 1});
				HandlerCanbus.update(U_TIRE_SHOW_STATE,
						new int[]{(flag & 0x04) == 0 ? 0 : 1});
				// Bits 1..0 of byte 2 are moved to bits 25..24 and ORed into every pressure value,
				// with the pressure byte in the low bits. A pressure of 0xFF becomes 0xFFFFFF.
				// Example: low bits 2 and pressure 0x24 give 0x02000024; pressure 0xFF gives
				// 0x02FFFFFF.
				int index = (flag & 0x03) << 24;

				int flag1 = buffer[cmd + 3] & 0xFF;
				HandlerCanbus.update(U_PRESSURE_FL, new int[]{index
						| (flag1 == 0xFF ? 0xFFFFFF : flag1)});

				flag1 = buffer[cmd + 4] & 0xFF;
				HandlerCanbus.update(U_PRESSURE_FR, new int[]{index
						| (flag1 == 0xFF ? 0xFFFFFF : flag1)});

				flag1 = buffer[cmd + 5] & 0xFF;
				HandlerCanbus.update(U_PRESSURE_RL, new int[]{index
						| (flag1 == 0xFF ? 0xFFFFFF : flag1)});

				flag1 = buffer[cmd + 6] & 0xFF;
				HandlerCanbus.update(U_PRESSURE_RR, new int[]{index
						| (flag1 == 0xFF ? 0xFFFFFF : flag1)});

				flag1 = buffer[cmd + 7] & 0xFF;
				HandlerCanbus.update(U_PRESSURE_BACKUP, new int[]{index
						| (flag1 == 0xFF ? 0xFFFFFF : flag1)});
				break;
			case 0x28:
				int DATA0 = (buffer[cmd + 2]) & 0xFF;
				int DATA1 = (buffer[cmd + 3]) & 0xFF;
				int DATA2 = (buffer[cmd + 4]) & 0xFF;
				int DATA3 = (buffer[cmd + 5]) & 0xFF;
				// DATA5 comes from byte 6. Bytes 7 to 11 are read further down, and byte 9 after
				// byte 10.
				int DATA5 = (buffer[cmd + 6]) & 0xFF;
				HandlerCanbus.update(10,
						new int[]{(DATA0 >> 7) & 1});
				HandlerCanbus.update(11,
						new int[]{(DATA0 >> 6) & 1});
				HandlerCanbus.update(12,
						new int[]{(DATA0 >> 5) & 1});
				HandlerCanbus.update(34,
						new int[]{(DATA0 >> 4) & 1});
				HandlerCanbus.update(13,
						new int[]{(DATA0 >> 3) & 1});
				HandlerCanbus.update(14,
						new int[]{(DATA0 >> 2) & 1});
				HandlerCanbus.update(15,
						new int[]{(DATA0 >> 1) & 1});
				HandlerCanbus.update(17,
						new int[]{(DATA0 >> 0) & 1});
				// Bit 0 of DATA5 goes to update 37. The temperature branches below read
				// DataCanbus.DATA[37] to choose between two scales.
				HandlerCanbus.update(37,
						new int[]{(DATA5 >> 0) & 1});

				// Only for this canbus id do bits 7..5 of DATA1 feed updates 18 to 20. For id
				// 13500872, byte 11 sets them near the end of this case.
				if (DataCanbus.sCanbusId == 13435336) {
					HandlerCanbus.update(18, new int[]{(DATA1 >> 7) & 1});
					HandlerCanbus.update(19, new int[]{(DATA1 >> 6) & 1});
					HandlerCanbus.update(20, new int[]{(DATA1 >> 5) & 1});
				}
				// The low nibble of DATA1 is sent as a value from 0 to 15.
				HandlerCanbus.update(21, new int[]{DATA1 & 0x0F});

				boolean mDriverTempReverse2 = SystemProperties
						.getBoolean("persist.fyt.reversetemp", false);
				// persist.fyt.reversetemp swaps bytes 4 and 5, so update 27 takes byte 5 and
				// update 28 takes byte 4.
				if (mDriverTempReverse2) {
					DATA2 = (buffer[cmd + 5]) & 0xFF;
					DATA3 = (buffer[cmd + 4]) & 0xFF;

				}
				// Code 0 maps to -2, 0x1F to -3, and anything outside 1..0x1D and 0x21..0x26 to
				// -1. With DATA[37] equal to 1, 1..0x1D gives code*10+640 and 0x21..0x26 gives
				// (code-0x21)*10+590. Otherwise they give (code+0x23)*5 and (code-0x21)*5+150. For
				// example, 0x10 gives 800 or 255, and 0x22 gives 600 or 155.
				switch (DATA2) {
					case 0x00:
						HandlerCanbus.update(27,
								new int[]{-2});
						break;
					case 0x1f:
						HandlerCanbus.update(27,
								new int[]{-3});
						break;
					default:
						if (DataCanbus.DATA[37] == 1) {
							if (DATA2 >= 1 && DATA2 <= 0x1d) {
								HandlerCanbus.update(27,
										new int[]{DATA2 * 10 + 640});
							} else if (DATA2 >= 0x21 && DATA2 <= 0x26) {
								HandlerCanbus.update(27,
										new int[]{(DATA2 - 0x21) * 10 + 590});
							} else {
								HandlerCanbus.update(27,
										new int[]{-1});
							}
						} else {
							if (DATA2 >= 1 && DATA2 <= 0x1d) {
								HandlerCanbus.update(27,
										new int[]{(DATA2 + 0x23) * 5});
							} else if (DATA2 >= 0x21 && DATA2 <= 0x26) {
								HandlerCanbus.update(27,
										new int[]{(DATA2 - 0x21) * 5 + 150});
							} else {
								HandlerCanbus.update(27,
										new int[]{-1});
							}

						}
						break;
				}
				// Same mapping for update 28. ((DATA3 - 1) + 36) * 5 equals (DATA3 + 0x23) * 5.
				switch (DATA3) {
					case 0x00:
						HandlerCanbus.update(28,
								new int[]{-2});
						break;
					case 0x1f:
						HandlerCanbus.update(28,
								new int[]{-3});
						break;
					default:
						if (DataCanbus.DATA[37] == 1) {
							if (DATA3 >= 1 && DATA3 <= 0x1d) {
								HandlerCanbus.update(28,
										new int[]{DATA3 * 10 + 640});
							} else if (DATA3 >= 0x21 && DATA3 <= 0x26) {
								HandlerCanbus.update(28,
										new int[]{(DATA3 - 0x21) * 10 + 590});
							} else {
								HandlerCanbus.update(28,
										new int[]{-1});
							}
						} else {
							if (DATA3 >= 1 && DATA3 <= 0x1d) {
								HandlerCanbus.update(28,
										new int[]{((DATA3 - 1) + 36) * 5});
							} else if (DATA3 >= 0x21 && DATA3 <= 0x26) {
								HandlerCanbus.update(28,
										new int[]{(DATA3 - 0x21) * 5 + 150});
							} else {
								HandlerCanbus.update(28,
										new int[]{-1});
							}

						}
						break;
				}
				// The remaining DATA5 bits, 7 down to 1, go to single-bit updates.
				HandlerCanbus.update(33,
						new int[]{(DATA5 >> 7) & 1});
				HandlerCanbus.update(16,
						new int[]{(DATA5 >> 6) & 1});
				HandlerCanbus.update(35,
						new int[]{(DATA5 >> 5) & 1});
				HandlerCanbus.update(54,
						new int[]{(DATA5 >> 4) & 1});
				HandlerCanbus.update(53,
						new int[]{(DATA5 >> 3) & 1});
				HandlerCanbus.update(67,
						new int[]{(DATA5 >> 2) & 1});
				HandlerCanbus.update(86,
						new int[]{(DATA5 >> 1) & 1});

				// Outside temperature from byte 7; 0xFF sends tempOut(0). With DATA[37] equal to
				// 1, temp*10+600 goes through tempOut2 with bit 28 set; otherwise temp*5+600 goes
				// through tempOut. Example: 40 gives 0x10000000|1000 or 800.
				int temp = buffer[cmd + 7] & 0xFF;
				if (temp == 0xff) {
					HandlerMain.tempOut(0);
				} else {
					if (DataCanbus.DATA[37] == 1) {

						int tempout = 0;

						tempout = temp * 10 + 600;

						int c3 = 0;
						// c3 is 0, so ~c3 keeps every bit of tempout, and only bit 28 is added.
						int dd3 = 0x10000000 | tempout & ~c3;
						HandlerMain.tempOut2(dd3);
					} else {
						HandlerMain.tempOut(temp * 5 + 600);
					}

				}

				// Byte 8 feeds update 40 through the same code mapping as update 27.
				int temp10 = buffer[cmd + 8] & 0xFF;
				switch (temp10) {
					case 0x00:
						HandlerCanbus.update(40,
								new int[]{-2});
						break;
					case 0x1f:
						HandlerCanbus.update(40,
								new int[]{-3});
						break;
					default:
						if (DataCanbus.DATA[37] == 1) {

							if (temp10 >= 1 && temp10 <= 0x1d) {
								HandlerCanbus.update(40,
										new int[]{temp10 * 10 + 640});
							} else if (temp10 >= 0x21 && temp10 <= 0x26) {
								HandlerCanbus.update(40,
										new int[]{((temp10 - 0x21) * 10) + 590});
							} else {
								HandlerCanbus.update(40,
										new int[]{-1});
							}
						} else {
							if (temp10 >= 1 && temp10 <= 0x1d) {
								HandlerCanbus.update(40,
										new int[]{(temp10 + 0x23) * 5});
							} else if (temp10 >= 0x21 && temp10 <= 0x26) {
								HandlerCanbus.update(40,
										new int[]{((temp10 - 0x21) * 5) + 150});
							} else {
								HandlerCanbus.update(40,
										new int[]{-1});
							}

						}
						break;
				}

				// Byte 10 feeds update 41 with the same mapping. Byte 9 is decoded after it.
				int temp11 = buffer[cmd + 10] & 0xFF;
				switch (temp11) {
					case 0x00:
						HandlerCanbus.update(41,
								new int[]{-2});
						break;
					case 0x1f:
						HandlerCanbus.update(41,
								new int[]{-3});
						break;
					default:
						if (DataCanbus.DATA[37] == 1) {
							if (temp11 >= 1 && temp11 <= 0x1d) {
								HandlerCanbus.update(41,
										new int[]{(temp11) * 10 + 640});
							} else if (temp11 >= 0x21 && temp11 <= 0x26) {
								HandlerCanbus.update(41,
										new int[]{((temp11 - 0x21) * 10) + 590});
							} else {
								HandlerCanbus.update(41,
										new int[]{-1});
							}
						} else {
							if (temp11 >= 1 && temp11 <= 0x1d) {
								HandlerCanbus.update(41,
										new int[]{(temp11 + 0x23) * 5});
							} else if (temp11 >= 0x21 && temp11 <= 0x26) {
								HandlerCanbus.update(41,
										new int[]{((temp11 - 0x21) * 5) + 150});
							} else {
								HandlerCanbus.update(41,
										new int[]{-1});
							}

						}
						break;
				}

				temp = buffer[cmd + 9] & 0xFF;
				HandlerCanbus.update(42,
						new int[]{(temp >> 7) & 1});
				HandlerCanbus.update(46,
						new int[]{(temp >> 6) & 1});
				HandlerCanbus.update(47,
						new int[]{(temp >> 5) & 1});
				HandlerCanbus.update(43,
						new int[]{(temp >> 4) & 1});
				HandlerCanbus.update(44,
						new int[]{temp & 0x0F});

				// The signed byte is shifted arithmetically, but & 1 keeps only bit 6.
				HandlerCanbus.update(80,
						new int[]{(buffer[cmd + 11] >> 6) & 1});

				// Byte 11 sets updates 18 to 20 (left) and 22 to 24 (right). Bit 4 sets Win and
				// Foot on both sides. Bits 1..0 (left) and 3..2 (right) map 1 to Body, 2 to Body
				// and Foot, and 3 to Foot. Example: 0x16 has bit 4 set, left 2 and right 1, so all
				// six flags end at 1.
				if (DataCanbus.sCanbusId == 13500872) {
					int Mlock_Left_Win = 0;
					int Mlock_Left_Body_Deg = 0;
					int Mlock_Left_Foot_Deg = 0;
					int Mlock_Right_Win = 0;
					int Mlock_Right_Body_Deg = 0;
					int Mlock_Right_Foot_Deg = 0;

					int carset3 = buffer[cmd + 11] >> 4 & 0x01;

					if (carset3 == 1) {
						Mlock_Left_Win = 1;
						Mlock_Left_Foot_Deg = 1;
						Mlock_Right_Win = 1;
						Mlock_Right_Foot_Deg = 1;
					}

					int carset1 = buffer[cmd + 11] & 0x03;
					switch (carset1) {
						case 0:
							break;
						case 1:
							Mlock_Left_Body_Deg = 1;
							break;
						case 2:
							Mlock_Left_Body_Deg = 1;
							Mlock_Left_Foot_Deg = 1;
							break;
						case 3:
							Mlock_Left_Foot_Deg = 1;
							break;
					}

					int carset2 = buffer[cmd + 11] >> 2 & 0x03;
					switch (carset2) {
						case 0:
							break;
						case 1:
							Mlock_Right_Body_Deg = 1;
							break;
						case 2:
							Mlock_Right_Body_Deg = 1;
							Mlock_Right_Foot_Deg = 1;
							break;
						case 3:
							Mlock_Right_Foot_Deg = 1;
							break;
					}

					HandlerCanbus.update(18,
							new int[]{Mlock_Left_Win});
					HandlerCanbus.update(19,
							new int[]{Mlock_Left_Body_Deg});
					HandlerCanbus.update(20,
							new int[]{Mlock_Left_Foot_Deg});

					HandlerCanbus.update(22,
							new int[]{Mlock_Right_Win});
					HandlerCanbus.update(23,
							new int[]{Mlock_Right_Body_Deg});
					HandlerCanbus.update(24,
							new int[]{Mlock_Right_Foot_Deg});

				}

				break;

			case 0x29:
				int icData = (buffer[cmd + 2] & 0xff);
				// Bytes 2 and 3 are passed on unchanged together with fixed arguments.
				HandlerCanbus.HandguijNew3((byte) icData, buffer[cmd + 3], false,0x17C);
				break;
			case 0x68:
				// Bits 0 to 5 of byte 2 go to U_CARSET_D68_D0_B0 to B5 in order.
				HandlerCanbus.update(U_CARSET_D68_D0_B0,
						new int[]{(buffer[cmd + 2] >> 0) & 1});
				HandlerCanbus.update(U_CARSET_D68_D0_B1,
						new int[]{(buffer[cmd + 2] >> 1) & 1});
				HandlerCanbus.update(U_CARSET_D68_D0_B2,
						new int[]{(buffer[cmd + 2] >> 2) & 1});
				HandlerCanbus.update(U_CARSET_D68_D0_B3,
						new int[]{(buffer[cmd + 2] >> 3) & 1});
				HandlerCanbus.update(U_CARSET_D68_D0_B4,
						new int[]{(buffer[cmd + 2] >> 4) & 1});
				HandlerCanbus.update(U_CARSET_D68_D0_B5,
						new int[]{(buffer[cmd + 2] >> 5) & 1});
				break;
		}

	}

	@Override
	public void in() {
		// Both listeners are added here and removed in out(). The CANBUS_INFO flags below are set
		// on every call.
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
		EventMain.NE_BACKCAR.addNotify(mCarSysBackCar,
				1);
		CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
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

	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		// Also stops the ACC tick, so CONTROL_CAR_ACCON does not keep writing to the MCU after
		// out().
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
		EventMain.NE_BACKCAR.removeNotify(mCarSysBackCar);

	}

	@Override
	public void cmd(int updateCode, int[] intValues, float[] floatValues,
					String[] strValues) throws RemoteException {
		// Every code writes to MCU group 0xE3 with a fixed sub-command. Codes 0 to 2, 4 and 5 send
		// intValues[0] and [1], and code 3 sends only intValues[0], so intValues must hold that
		// many elements. Other codes are ignored.
		switch (updateCode) {
			case 0:
				ToolkitDev.writeMcu(0xE3, 0x90, 2, intValues[0], intValues[1]);
				break;
			case 1:
				ToolkitDev.writeMcu(0xE3, 0x8D, 2, intValues[0], intValues[1]);
				break;
			case 2:
				ToolkitDev.writeMcu(0xE3, 0x86, 2, intValues[0], intValues[1]);
				break;
			case 3:
				ToolkitDev.writeMcu(0xE3, 0xE3, 1, intValues[0]);
				break;
			case 4:
				ToolkitDev.writeMcu(0xE3, 0xE0, 2, intValues[0], intValues[1]);
				break;
			case 5:
				ToolkitDev.writeMcu(0xE3, 0xE6, 2, intValues[0], intValues[1]);
				break;
		}
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		// Returns null for every getCode.
		return null;
	}

	@Override
	public void register(IModuleCallback updateCode, int index, int update)
			throws RemoteException {
		// Only indices 0 to U_CNT_MAX-1 are replayed, each with its current DataCanbus.DATA value.
		// Other indices are ignored.
		if (index >= 0 && index < U_CNT_MAX) {
			ModuleCallbackList.update(updateCode, index,
					new int[]{DataCanbus.DATA[index]});
		}

	}

	/**
	 * Countdown shared by mAccOnOff, which sets it, and CONTROL_CAR_ACCON, which decrements it.
	 */
	int Recvflag = 0;
	Runnable mAccOnOff = new Runnable() {
		@Override
		public void run() {
			// Each ACC notify adds the tick and restarts the countdown at 5.
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag = 5;
		}
	};

	/**
	 * Static, so the last reverse state is shared by all instances of this class.
	 */
	static int sysbackstate = 0;
	int navibarheight = 0;
	Runnable CONTROL_CAR_ACCON = new Runnable() {

		@Override
		public void run() {
			// Decrements before testing. Starting from 5, four ticks send (values 4, 3, 2, 1), and
			// the fifth reaches 0, removes the tick and leaves 6 until mAccOnOff resets it to 5.
			Recvflag--;
			if (Recvflag > 0) {
				// Sends the ACC state. When ACC is on, it also sends 0x90 with 0x30,0x00 and a
				// 0xE2 byte chosen by canbus id; other ids skip the 0xE2 write.
				ToolkitDev.writeMcu(0xE3, 0x81, 1, DataMain.sAccOn);
				if (DataMain.sAccOn == 1) {
					ToolkitDev.writeMcu(0xE3, 0x90, 2, 0x30, 0x00);
					switch (DataCanbus.sCanbusId) {
						case 13435336:
							ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0X00);
							break;

						case 13500872:
							ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0X01);
							break;
					}
				}

			} else {
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 6;
			}
		}
	};

}
