package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0290_RZC_XP1_QiChenT90 extends CanbusBase {
    /**
     * Table index of the last nonzero CAN key found in KeyCanKeyTable; the state-0 branch of the
     * key handler sends its second event from this index, not from the index of the current frame.
     */
    int TemCanKey;
	/**
	 * Exclusive upper bound on the update keys accepted by register, which uses the key as an
	 * index into DataCanbus.DATA.
	 */
	public static final int U_CNT_MAX = 98;
	
	/**
	 * Unsigned key code from the latest 0x20 frame, read by the key switch below.
	 */
	int CanKey = 0;
	// { CAN key code, key event code }
	int[][] KeyCanKeyTable = {
			{ 0x01, 0x07, },
			{ 0x02, 0x08, },
			{ 0x03, 0x04, },
			{ 0x04, 0x03, },
			{ 0x05, 0x12, },
			{ 0x06, 0x1a, },
			{ 0x07, 0x02, },
			{ 0x08, 0x0d, },
			
			{ 0x0b, 0x1d, },
			{ 0x12, 0x19, },
			{ 0x13, 0x1d, },
			{ 0x14, 0x1f, },
			{ 0x15, 0x1e, },
			
			{ 0x20, 0x07, },
			{ 0x21, 0x08, },
			{ 0x22, 0x06, },
			{ 0x23, 0x09, },
			
			{ 0x25, 0x36, },
			{ 0x26, 0x05, },
			{ 0x27, 0x01, },
			{ 0x28, 0x0c, },
			{ 0x29, 0x37, },
			{ 0x2a, 0x40, },
			{ 0x2b, 0x18, },
			{ 0x2c, 0x26, },
	};
	/**
	 * Set by a 0x7D frame with sub-type 8; after that, 0x26 and 0x29 frames no longer reach the
	 * track handlers, and nothing in this class clears it.
	 */
	boolean guijRecognized = false;
	@Override
	public void onHandle(byte[] data, int off, int len) {
		
		// data[off] selects the frame type and each payload starts at data[off+2]; data[off+1] is
		// not read.
		switch (data[off]) {
		case 0x20:
			if (DataCanbus.isAnalysisByServer()) {
				/** CAN DATA MODE: KEY CONTROL */
				byte key = data[off+2];
				byte state = data[off + 3];
				// Masking turns the signed byte into 0..255, e.g. byte -1 becomes 255, so it can
				// be compared with the table entries.
				CanKey = key & 0xFF;
				// stays at the table length when the key is not in the table
				int Cankey_index = KeyCanKeyTable.length;
				// Linear search, first match wins; the first column has no repeats, but 0x0b and
				// 0x13 both yield 0x1d.
				for (int i = 0; i < KeyCanKeyTable.length; i++) {
					if (CanKey == KeyCanKeyTable[i][0]) {
						Cankey_index = i;
						if (CanKey==0) {
							}
						else {
							TemCanKey = Cankey_index;
						
						}
						break;
					}
				}
				switch (CanKey) {
				case 0x14:
					// Here state is a repeat count: state 3 sends keyEvent(31, 0) three times and
					// then keyEvent(31, 1) once; cases 0x15, 0x20 and 0x21 do the same, and they
					// override the table entries for those codes.
					for (int i = 0; i < (state & 0xFF); i++) {
						HandlerAnalysis.keyEvent(31, 0);
					}
					HandlerAnalysis.keyEvent(31, 1);
					break;
				case 0x15:
					for (int i = 0; i < (state & 0xFF); i++) {
						HandlerAnalysis.keyEvent(30, 0);
					}
					HandlerAnalysis.keyEvent(30, 1);
					break;
					case 0x20:
						for (int i = 0; i < (state & 0xFF); i++) {
							HandlerAnalysis.keyEvent(7, 0);
						}
						HandlerAnalysis.keyEvent(7, 1);
						break;
						
						case 0x21:
							for (int i = 0; i < (state & 0xFF); i++) {
								HandlerAnalysis.keyEvent(8, 0);
							}
							HandlerAnalysis.keyEvent(8, 1);
							break;
				case 0x0A:
					// Key 0x0A is not in the table; only state 1 acts, calling ArmBackCar(1) when
					// sHostBackcar is 0 and ArmBackCar(0) otherwise.
					if ((state & 0xFF) == 1) {
						if (DataMain.sHostBackcar == 0) {
							HandlerCanbus.ArmBackCar(1);
						}
						else {
							HandlerCanbus.ArmBackCar(0);
						}
					}
				    	break;
				default:					
					// Table keys: frame key 0x03 with state 1 finds index 2 and sends
					// keyEvent(0x04, 0); a later state-0 frame sends the code at TemCanKey with 1,
					// even if that frame's key is 0 or unknown; TemCanKey is 0 before any match.
					if ((state & 0xFF) == 0) {
						if (Cankey_index > KeyCanKeyTable.length) {
							break;
						}
							HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					} else {
						// A nonzero state with a key missing from the table leaves the index at
						// the table length, so nothing is sent.
						if (Cankey_index < KeyCanKeyTable.length) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable[Cankey_index][1], 0);
						}
					}
					break;

				}
			}
			break;
		case 0x21:
		{
			int set1 = data[off+2] & 0xff;
			int set2 = data[off+3] & 0xff;
			int set3 = data[off+4] & 0xff;
			int set4 = data[off+5] & 0xff;
			int set5 = data[off+6] & 0xff;

			// Bits of set1 go to separate ids: bit7 to 53, bit6 to 11, bits 5-4 as a two-bit value
			// to 12, bit3 to 13, bit2 to 14, bit1 to 16; e.g. set1 0xE0 gives 53=1, 11=1, 12=2.
			HandlerCanbus.update(53, new int[] { (set1 >> 7) & 0x01 });
			HandlerCanbus.update(11, new int[] { (set1 >> 6) & 0x01 });
			HandlerCanbus.update(12, new int[] { (set1 >> 4) & 0x03 });
			HandlerCanbus.update(13,new int[] { (set1 >> 3) & 0x01 });

			HandlerCanbus.update(14, new int[] { (set1 >> 2) & 0x01 });

			HandlerCanbus.update(16, new int[] { (set1 >> 1) & 0x01 });
            int body = 0;
            int foot = 0;
            int win = 0;
            int wind = 0;
			// The mode byte expands into flags: 2 sets body and foot, 4 sets foot and win, 5 sets
			// wind; 0 or values above 5 leave every flag 0.
			switch (set2&0xff){
                case 0:
                    break;
                case 1:
                    body = 1;
                    break;
                case 2:
                    body = 1;
                    foot = 1;
                    break;
                case 3:
                    foot = 1;
                    break;
                case 4:
                    foot = 1;
                    win = 1;
                    break;
                case 5:
                    wind = 1;
                    break;
                default:
                    break;
            }

			// The raw mode also goes to id 77, which case 0x24 of cmdAirToCanbus compares with 6.
			HandlerCanbus.update(77, new int[]{set2&0xff});
            HandlerCanbus.update(19, new int[]{body});//吹身体
            HandlerCanbus.update(20, new int[]{foot});//吹脚部
            HandlerCanbus.update(18, new int[]{win});
            HandlerCanbus.update(65, new int[]{wind});
			// Id 21 is read back by cases 0x21 and 0x27 of cmdAirToCanbus.
			HandlerCanbus.update(21, new int[] { set3 & 0xff });
			// The property swaps the left and right temperature bytes; the reassigned values are
			// signed bytes and are masked again below.
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				set4 = data[off + 6];
				set5 = data[off + 5];
			}
			// Two temperature ranges chosen by sCanbusId_H: 0x20..0x40 inclusive for 0x0B and
			// 0x0F, 0x01..0x0F for all others; out-of-range bytes send -1, e.g. 0x10 with id 0x05.
			if (DataCanbus.sCanbusId_H == 0x0B || DataCanbus.sCanbusId_H == 0x0F) {
				int t_l = set4 & 0xff;
				if (t_l >= 0x20 && t_l <= 0x40) {
					HandlerCanbus.update(27, new int[] { t_l });
				} else {
					HandlerCanbus.update(27, new int[] { (byte) -1 });
				}
				int t_r = set5 & 0xff;
				if (t_r >= 0x20 && t_r <= 0x40) {
					HandlerCanbus.update(28, new int[] { t_r });
				} else {
					HandlerCanbus.update(28, new int[] { (byte) -1 });
				}
			} else {
				int t_l = set4 & 0xff;
				if (t_l > 0x00 && t_l < 0x10) {
					HandlerCanbus.update(27, new int[] { t_l });
				} else {
					HandlerCanbus.update(27, new int[] { (byte) -1 });
				}
				int t_r = set5 & 0xff;
				if (t_r > 0x00 && t_r < 0x10) {
					HandlerCanbus.update(28, new int[] { t_r });
				} else {
					HandlerCanbus.update(28, new int[] { (byte) -1 });
				}
			}
		}

			break;
		
		case 0x22:// 雷达
		{
			// Each byte is converted by CarGetRadarDistance15 and passed to the four rear sensors,
			// from left to right.
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance15(data[off+2] & 0xff));

			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance15(data[off+3] & 0xff));

			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance15(data[off+4] & 0xff));

			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance15(data[off+5] & 0xff));
		}
			break;
		case 0x26:
			// Ids 13 and 14 take their track data from 0x29 frames instead, so 0x26 frames do
			// nothing for them.
			if(DataCanbus.sCanbusId_H == 13 || DataCanbus.sCanbusId_H == 14) {
			} else {
				byte ch = data[off+2];
				byte cl = data[off+3];
				if(!guijRecognized){ // skipped once 0x7D/0x08 has delivered the data
					HandlerCanbus.HandguijNew4(ch, cl, true, 540);
				}
			}
			break;
		case 0x29:
		{
			if(DataCanbus.sCanbusId_H == 13 || DataCanbus.sCanbusId_H == 14) {
				byte ch = data[off+2];
				byte cl = data[off+3];
				if(!guijRecognized){ // skipped once 0x7D/0x08 has delivered the data
					HandlerCanbus.HandguijNew(ch, cl, true, 19918);
				}
			}
		}

			break;
		case 0x7D: {
			// 0x7D frames carry a sub-type at off+2 and their data from off+3.
			switch (data[off + 2] & 0xFF) {
			case 1: {
				// The property chooses which 360-view helper receives bit3 and bit4 of
				// data[off+3].
				if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
					int mRight180Data = (data[off+3] >> 3) & 0x01;
					int mLeft180Data = (data[off+3] >> 4) & 0x01;
					Type1Xp1Data.CanbusRightAndLeft360View(mRight180Data, mLeft180Data, 0);
				} else
					Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((data[off+3] >> 3) & 0x01,
							(data[off+3] >> 4) & 0x01, 0);
				break;
			}
			case 3: {
				// Little-endian 16-bit value; shifting before the 0xFF00 mask drops the sign
				// extension, and integer division truncates: bytes 0x10, 0x27 give 10000 and then
				// 100, sent to id 1031 and broadcast as {1, 100} under 1049.
				int b3 = data[off + 3] & 0xFF;
				int b4 = data[off + 4] << 8 & 0xFF00;
				int va = b3 | b4;
				va /= 100;
				int[] v2 = { va };
				HandlerCanbus.update(1031, v2);
				int[] sdata = new int[] { 1, v2[0] };
				ModuleCallbackList.update(DataCanbus.MCLS, 1049, sdata, null,
						null);
				break;
			}
			case 5:
				int d1 = data[off + 3] & 0xFF;
				// sDriverOnRight swaps which of bit7 and bit6 goes to ids 1 and 2; bits 5 to 2 go
				// to ids 4, 3, 5 and 0 either way.
				if (DataCanbus.sDriverOnRight == 0) {
					HandlerCanbus.update(2, new int[] { d1 >> 7 & 0x01 });
					HandlerCanbus.update(1, new int[] { d1 >> 6 & 0x01 });
				} else {
					HandlerCanbus.update(2, new int[] { d1 >> 6 & 0x01 });
					HandlerCanbus.update(1, new int[] { d1 >> 7 & 0x01 });
				}
				HandlerCanbus.update(4, new int[] { d1 >> 5 & 0x01 });
				HandlerCanbus.update(3, new int[] { d1 >> 4 & 0x01 });
				HandlerCanbus.update(5, new int[] { d1 >> 3 & 0x01 });
				HandlerCanbus.update(0, new int[] { d1 >> 2 & 0x01 });
				break;
			case 8: {
				byte ch = data[off+3];
				byte cl = data[off+4];
				// This feeds the track handler and sets guijRecognized, muting the 0x26 and 0x29
				// paths for this instance.
				HandlerCanbus.HandguijNew(ch, cl, true, 0x21C);
				guijRecognized = true;
				break;
			}

			default:
				break;
			}
			break;
		}

		case 0x30:
			// Uses len - 2 bytes after the two header bytes, decoded with the platform default
			// charset.
			String res = new String(data, off + 2, len - 2);
			HandlerCanbus.canbusVer(res);
			break;
		}
	}

	@Override
	public void in() {
		// out() removes the same Runnable instance, so calls to in() and out() must be paired.
		HandlerCanbus.addSecondTick(mSendCartype);
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistAirControl = 1;
		CANBUS_INFO.mExistRotating = 0;
		// These codes are the same nine commands that cmdAirToCanbus handles.
		CANBUS_INFO.mAirControlSupport = new int[] { 0x21, 0x22, 0x23, 0x24,
				0x25, 0x26, 0x27, 0x29, 0x2A };
	}

	@Override
	public void out() {
		HandlerCanbus.removeSecondTick(mSendCartype);
	}

	@Override
	public void cmd(int what, int[] ints, float[] fp, String[] str) {
		switch (what) {
		case 1:
			// Forwards ints[0] and ints[1] to the MCU only when HandlerCanbus.isIntOk accepts ints
			// with 2.
			if (HandlerCanbus.isIntOk(ints, 2)) {
				ToolkitDev.writeMcu(227, -88, 2, ints[0], ints[1]);
			}
			break;
		}

	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] fp, String[] str)
			throws RemoteException {
		// Returns null for every request.
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int uKey, int kKey)
			throws RemoteException {
		// Pushes the current cached value to the new callback right away; keys outside 0..97 get
		// nothing, and kKey is ignored.
		if (uKey >= 0 && uKey < U_CNT_MAX) {
			ModuleCallbackList.update(cb, uKey, new int[] { DataCanbus.DATA[uKey] });
		}
	}

	private Runnable mSendCartype = new Runnable() {

		@Override
		public void run() {
			// Maps sCanbusId_H to a type value from 0 to 6; 0x06 and 0x0D share 1, 0x07 and 0x0E
			// share 2, and any other id sends nothing.
			switch (DataCanbus.sCanbusId_H) {
			case 0x05:
				ToolkitDev.writeMcu(0xE3, 0xEE, 2, 1, 0x00);
				break;
			case 0x06:
			case 0x0D:
				ToolkitDev.writeMcu(0xE3, 0xEE, 2, 1, 0x01);
				break;
			case 0x07:
			case 0x0E:
				ToolkitDev.writeMcu(0xE3, 0xEE, 2, 1, 0x02);
				break;
			case 0x09:
				ToolkitDev.writeMcu(0xE3, 0xEE, 2, 1, 0x03);
				break;
			case 0x0A:
				ToolkitDev.writeMcu(0xE3, 0xEE, 2, 1, 0x04);
				break;
			case 0x0B:
				ToolkitDev.writeMcu(0xE3, 0xEE, 2, 1, 0x05);
				break;
			case 0x0F:
				ToolkitDev.writeMcu(0xE3, 0xEE, 2, 1, 0x06);
				break;

			}
		}
	};

	/**
	 * Sends the item with 1, sleeps 100 ms on the calling thread, then sends it with 0.
	 */
	private void ControlAir(int item) {
		ToolkitDev.writeMcu(0xE3, 0xA8, 2, item, 1);
		ToolkitApp.threadSleep(100);
		ToolkitDev.writeMcu(0xE3, 0xA8, 2, item, 0);
	}

	@Override
	public void cmdAirToCanbus(int[] datas) {
		// Requires a command and a value; null or shorter arrays are ignored.
		if (datas != null && datas.length >= 2) {
			int cmd = datas[0];

			switch (cmd) {
			case 0x21:
				// A command is sent only when the cached state in DataCanbus.DATA differs from the
				// request, e.g. a nonzero value with DATA[21] equal to 0 calls ControlAir(1).
				if (datas[1] != 0) {
					if (DataCanbus.DATA[21] == 0) {
						ControlAir(1);
					}
				} else if (DataCanbus.DATA[21] == 1) {
					ControlAir(0);
				}
				break;
			case 0x22:
				if (datas[1] != 0) {
					if (DataCanbus.DATA[11] == 0) {
						ControlAir(1);
					}
				} else if (DataCanbus.DATA[11] == 1) {
					ControlAir(1);
				}
				break;
			case 0x23:
				if (datas[1] != 0) {
					if (DataCanbus.DATA[13] == 0) {
						ControlAir(2);
					}
				} else if (DataCanbus.DATA[13] == 1) {
					ControlAir(2);
				}
				break;
			case 0x24:
				if (datas[1] != 0) {
						if(DataCanbus.DATA[77] != 6){
							ControlAir(6);
						}
				} else if (DataCanbus.DATA[77] == 6) {
					ControlAir(6);
				}
				break;
			case 0x25:
				if (datas[1] != 0) {
					if (DataCanbus.DATA[16] == 0) {
						ControlAir(21);
					}
				} else if (DataCanbus.DATA[16] == 1) {
					ControlAir(21);
				}
				break;
			case 0x26:
				// Acts only on exactly 1, using item 4, or exactly 0, using item 5.
				if (datas[1] == 1) {
					if (DataCanbus.DATA[12] == 0) {
						ControlAir(4);
					}
				} else if (datas[1] == 0) {
					if (DataCanbus.DATA[12] == 1) {
						ControlAir(5);
					}
				}
				break;
			case 0x27:
				// -1 and -2 step DATA[21] up or down within 0..7, and any other value is sent as
				// given; DATA[21] = 7 with -1 sends 7.
				if (datas[1] == -1) {
					int v = DataCanbus.DATA[21];
					v++;
					if (v > 7)
						v = 7;
					ToolkitDev.writeMcu(0xE3, 0xA8, 2, 0x12, v);
				} else if (datas[1] == -2) {
					int v = DataCanbus.DATA[21];
					v--;
					if (v < 0)
						v = 0;
					ToolkitDev.writeMcu(0xE3, 0xA8, 2, 0x12, v);
				} else {
					ToolkitDev.writeMcu(0xE3, 0xA8, 2, 0x12, datas[1]);
				}
				break;
			case 0x29:
			case 0x2A:
				// Steps DATA[27], the left temperature from frame 0x21, within 0..15; a cached -1
				// gives 0 for either step, and values other than 0 or 1 are ignored.
				if (datas[1] == 1) {
					int v = DataCanbus.DATA[27];
					v++;
					if (v > 15)
						v = 15;
					ToolkitDev.writeMcu(0xE3, 0xA8, 2, 0x13, v);
				} else if (datas[1] == 0) {
					int v = DataCanbus.DATA[27];
					v--;
					if (v < 0)
						v = 0;
					ToolkitDev.writeMcu(0xE3, 0xA8, 2, 0x13, v);
				}
				break;
			}
		}
	}
}
