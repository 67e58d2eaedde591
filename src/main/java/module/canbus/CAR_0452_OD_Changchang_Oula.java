/*
 * Decodes frames from a CAN adapter for one vehicle profile and republishes them: key frames
 * become key events through HandlerAnalysis, climate, door and settings frames become numbered
 * updates through HandlerCanbus, radar frames go to HandlerMain, and the version frame becomes a
 * string. onHandle picks the frame type from its first byte and reads the payload from start+2
 * onward. in() sets the feature flags and adds the mSendTime task to HandlerCanbus's tick list,
 * and out() removes it, so the two calls come in pairs. cmd forwards host commands to the MCU, and
 * register replays a stored value to a new callback.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.Time;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0452_OD_Changchang_Oula extends CanbusBase {
	public static final int U_CARSET_D31_D0_B30         = 100;
	public static final int U_CARSET_D31_D0_B74         = 99;
	public static final int U_CARSET_D31_D1_B74         = 101;
	/**
	 * The D42 codes run from 98+4 = 102 to 98+11 = 109, right after the three D31 codes 99 to 101,
	 * and U_CNT_MAX = 110 is the upper bound that register accepts.
	 */
	public static final int U_CARINF_BEGIN              = 98;
	public static final int U_CARSET_D42_D0_B70         = U_CARINF_BEGIN+4;
	public static final int U_CARSET_D42_D1_B70         = U_CARINF_BEGIN+5;
	public static final int U_CARSET_D42_D2_D3          = U_CARINF_BEGIN+6;
	public static final int U_CARSET_D42_D4_B70         = U_CARINF_BEGIN+7;
    public static final int U_CARSET_D42_D5_B70         = U_CARINF_BEGIN+8;
    public static final int U_CARSET_D42_D6_B70         = U_CARINF_BEGIN+9;
	public static final int U_CARSET_D42_D7_B70         = U_CARINF_BEGIN+10;
	public static final int U_CARSET_D42_D8_B70         = U_CARINF_BEGIN+11;
	public static final int U_CNT_MAX                   = U_CARINF_BEGIN+12;
	/**
	 * Holds the first payload byte of the latest 0x21/0x22 frame, whether or not the table has a
	 * row for it.
	 */
	int CanKey = 0;
	int TemCanKey = 255;
	
	// {CAN key code, local key code}
	int [][] KeyCanKeyTable = {
			{ 1,  7}, 
			{ 2,  8},

			{ 7,  2},	
			{ 9,  18},			
			{ 10, 26},		
			{ 11, 3},
			{ 12, 4},	
			{ 13, 13},
			{ 14, 12},
				
			{ 16, 21},	 		
			{ 17, 0},
			{ 18, 7},
			{ 19, 8},
			{ 20, 18},
			{ 21, 1},			
			{ 22, 38},
			{ 23, 6},		

		    { 24,5},
		    { 25,5},
		    { 26,32},
		    { 27,33},            
		    
			{ 32,62},   
	};
	/**
	 * Sends the host clock to the MCU with the same 0xE3/0x83 command that cmd code 0 uses: a
	 * fixed first value of 3, then hour and minute. It then sends one 0xEE write whose value
	 * depends on the canbus id, and sends nothing more for other ids.
	 */
	private Runnable mSendTime = new Runnable() {
		@Override
		public void run() {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            ToolkitDev. writeMcu(227, 0x83, 3, 3, (byte)(t.hour), (byte)(t.minute));
            switch (DataCanbus.sCanbusId) {
                case 0xCC01C7:
                    ToolkitDev.writeMcu(0xE3, 0xee, 1, 1);
                    break;
                case 0xD801C4:
                    ToolkitDev.writeMcu(0xE3, 0xee, 1, 0);
                    break;
                default: 
                    break;
            }
		}
	};

	@Override
	public void onHandle(byte[] data, int start, int length) {
		// The cases compare against the signed first byte; every code used here is below 0x80, so
		// each matches its plain value.
		switch (data[start]) {
        case 0x21:
        case 0x22: {
            final byte B0 = data[start+2];
            final byte B1 = data[start+3];

            // The scan leaves i equal to the table length when no row matches, and the later
            // branches use that to skip the press.
            CanKey = (B0 & 0xFF);
            int i = 0;
            while (i < KeyCanKeyTable.length) {
                if (CanKey == KeyCanKeyTable[i][0]) {
                    if (CanKey != 0) {
                        // Remembers the table row of the last matched press so the release frame
                        // (B1 == 0) reports that key even when the release carries a different
                        // code. 255 marks no pending press. The field starts at 255, so a release
                        // seen before any matched press reports nothing.
                        TemCanKey = i;
                    }
                    break;
                }
                i ++;
            }
            // 0x12 and 0x13 (18 and 19) treat B1 as a repeat count: B1 = 3 sends three presses of
            // local key 7 or 8 and then one release, and B1 = 0 sends only the release. The scan
            // above has still set TemCanKey for these rows, so a later frame that takes the
            // default branch with B1 = 0 sends one more release of the same key.
            switch (CanKey) {
                case 0x12:
                    for (int n = 0; n < (B1 & 0xFF); n ++) {
                        HandlerAnalysis.keyEvent(7, 0);
                    }
                    HandlerAnalysis.keyEvent(7, 1);
                    break;
                case 0x13:
                    for (int n = 0; n < (B1 & 0xFF); n ++) {
                        HandlerAnalysis.keyEvent(8, 0);
                    }
                    HandlerAnalysis.keyEvent(8, 1);
                    break;
                default:
                    // Only B1 values 1 (press) and 0 (release) act; any other value sends nothing.
                    // Example: press frame code 11 matches row 5 and sends local key 3 pressed; a
                    // following {0, 0} frame matches no row, so TemCanKey is still 5 and key 3 is
                    // released, then cleared.
                    if ((B1 & 0xFF) == 1) {
                        if (i < KeyCanKeyTable.length) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                        }
                    }
                    else if ((B1 & 0xFF) == 0) {
                        if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                        }
                        TemCanKey = 255;
                    }
                    break;
            }
        }
            break;
        case 0x23:
            // Bits 7 down to 0 of the first payload byte go to codes 10, 11, 12, 57, 13, 14, 16
            // and 15 in that order.
            HandlerCanbus.update(10, new int[]{(data[start+2] >> 7) & 0x01});
            HandlerCanbus.update(11, new int[]{(data[start+2] >> 6) & 0x01});
            HandlerCanbus.update(12, new int[]{(data[start+2] >> 5) & 0x01});
            HandlerCanbus.update(57, new int[]{(data[start+2] >> 4) & 0x01});
            HandlerCanbus.update(13, new int[]{(data[start+2] >> 3) & 0x01});
            HandlerCanbus.update(14, new int[]{(data[start+2] >> 2) & 0x01});
            HandlerCanbus.update(16, new int[]{(data[start+2] >> 1) & 0x01});
            HandlerCanbus.update(15, new int[]{(data[start+2] >> 0) & 0x01});

            int win = 0;
            int body = 0;
            int foot = 0;
            // The mode byte sets the three flags: for example 0x06 gives win 1, body 1, foot 0. A
            // value of 0 or above 7 leaves all three at 0.
            switch (data[start+3] & 0xFF) {
                case 0x01:
                    body = 1;
                    break;
                case 0x02:
                    foot = 1;
                    body = 1;
                    break;
                case 0x03:
                    foot = 1;
                    break;
                case 0x04:
                    foot = 1;
                    win = 1;
                    break;
                case 0x05:
                    win = 1;
                    break;
                case 0x06:
                    win = 1;
                    body = 1;
                    break;
                case 0x07:
                    win = 1;
                    body = 1;
                    foot = 1;
                    break;
            }
            HandlerCanbus.update(18, new int[]{win});
            HandlerCanbus.update(19, new int[]{body});
            HandlerCanbus.update(20, new int[]{foot});
            HandlerCanbus.update(21, new int[]{(data[start+4] & 0xFF)});

            // The property swaps which byte feeds codes 27 and 28. In both branches a byte of 0 is
            // sent as -2, 0xFF as -3, and 1 to 254 is sent unchanged.
            if (SystemProperties.getBoolean("persist.fyt.reversetemp",
                    false)) {
                if ((data[start+5] & 0xFF) == 0x0) {
                    HandlerCanbus.update(28,
                            new int[] { -2 });
                } else if ((data[start+5] & 0xFF) == 0xFF) {
                    HandlerCanbus.update(28,
                            new int[] { -3 });
                } else {
                    HandlerCanbus.update(28,
                            new int[] { (data[start+5] & 0xFF) });
                }
                if ((data[start+6] & 0xFF) == 0x0) {
                    HandlerCanbus.update(27,
                            new int[] { -2 });
                } else if ((data[start+6] & 0xFF) == 0xFF) {
                    HandlerCanbus.update(27,
                            new int[] { -3 });
                } else {
                    HandlerCanbus.update(27,
                            new int[] { (data[start+6] & 0xFF) });
                }
            } else {
                if ((data[start+5] & 0xFF) == 0x0) {
                    HandlerCanbus.update(27,
                            new int[] { -2 });
                } else if ((data[start+5] & 0xFF) == 0xFF) {
                    HandlerCanbus.update(27,
                            new int[] { -3 });
                } else {
                    HandlerCanbus.update(27,
                            new int[] { (data[start+5] & 0xFF) });
                }
                if ((data[start+6] & 0xFF) == 0x0) {
                    HandlerCanbus.update(28,
                            new int[] { -2 });
                } else if ((data[start+6] & 0xFF) == 0xFF) {
                    HandlerCanbus.update(28,
                            new int[] { -3 });
                } else {
                    HandlerCanbus.update(28,
                            new int[] { (data[start+6] & 0xFF) });
                }
            }
            // Splits one byte into two nibbles, for example 0x35 gives 3 for code 29 and 5 for
            // code 30.
            HandlerCanbus.update(29, new int[]{(data[start+8] >> 4) & 0x0F});
            HandlerCanbus.update(30, new int[]{(data[start+8] >> 0) & 0x0F});
            break;
        case 0x26:
            // Rear sensors, left to right, each raw byte converted with CarGetRadarDistance20
            // before it is sent.
            HandlerMain.radarRl(Type1Xp1Data
                    .CarGetRadarDistance20(data[start+2] & 0xFF));
            HandlerMain.radarRml(
                    Type1Xp1Data.CarGetRadarDistance20(data[start+3] & 0xFF));
            HandlerMain.radarRmr(
                    Type1Xp1Data.CarGetRadarDistance20(data[start+4] & 0xFF));
            HandlerMain.radarRr(
                    Type1Xp1Data.CarGetRadarDistance20(data[start+5] & 0xFF));
            break;
        case 0x27: {
            int B0 = data[start+2] & 0xFF;
            int B1 = data[start+3] & 0xFF;
            int B2 = data[start+4] & 0xFF;
            int B3 = data[start+5] & 0xFF;
            // All four zero turns the radar display off. Otherwise the display turns on only when
            // some reading differs from the values stored by the previous frame and
            // DataMain.sHostBackcar is 0, so repeated identical frames do not set it up again.
            if (B0 == 0 && B1 == 0 && B2 == 0 && B3 == 0) {
                HandlerMain.radar(0);
            } else if (Type1Xp1Data.RadarFl != B0
                    || Type1Xp1Data.RadarFml != B1
                    || Type1Xp1Data.RadarFmr != B2
                    || Type1Xp1Data.RadarFr != B3) {
                if (DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    Type1Xp1Data.radarnum = 4;
                    HandlerAnalysis.add1STick(
                            Type1Xp1Data.CONTROL_CAR_RADAR);
                }
            }
            // Stored only after the comparison above, so that the next frame is compared with this
            // one.
            Type1Xp1Data.RadarFl = B0;
            Type1Xp1Data.RadarFml = B1;
            Type1Xp1Data.RadarFmr = B2;
            Type1Xp1Data.RadarFr = B3;

            HandlerMain.radarFl(
                    Type1Xp1Data.CarGetRadarDistance20(data[start+2] & 0xFF));
            HandlerMain.radarFml(
                    Type1Xp1Data.CarGetRadarDistance20(data[start+3] & 0xFF));
            HandlerMain.radarFmr(
                    Type1Xp1Data.CarGetRadarDistance20(data[start+4] & 0xFF));
            HandlerMain.radarFr(
                    Type1Xp1Data.CarGetRadarDistance20(data[start+5] & 0xFF));
        }
            break;
        case 0x28: {
            final byte B1 = data[start+2];
            // Codes 1 and 2 follow the driver's side: with sDriverOnRight 0, bit 6 goes to code 1
            // and bit 7 to code 2, and otherwise the bits are reversed. Bits 5, 4, 3 and 2 always
            // go to codes 4, 3, 5 and 0.
            if (DataCanbus.sDriverOnRight == 0) {
                HandlerCanbus.update(1, new int[]{(B1 >> 6) & 0x01});
                HandlerCanbus.update(2, new int[]{(B1 >> 7) & 0x01});
            } else {
                HandlerCanbus.update(1, new int[]{(B1 >> 7) & 0x01});
                HandlerCanbus.update(2, new int[]{(B1 >> 6) & 0x01});
            }
            HandlerCanbus.update(4, new int[]{(B1 >> 5) & 0x01});
            HandlerCanbus.update(3, new int[]{(B1 >> 4) & 0x01});
            HandlerCanbus.update(5, new int[]{(B1 >> 3) & 0x01});
            HandlerCanbus.update(0, new int[]{(B1 >> 2) & 0x01});
        }
            break;
        case 0x30:
            // Passes the second payload byte before the first.
            HandlerCanbus.HandguijNew(data[start+3], data[start+2], false, 5500);
            break;
        case 0x31:
            // Shifting the signed byte sign-extends it and the 0x0F mask removes that: 0xA5 is
            // -91, -91 >> 4 is -6, and -6 & 0x0F is 0x0A. The low nibble of the second byte is not
            // published.
            HandlerCanbus.update(U_CARSET_D31_D0_B74, new int[]{(data[start + 2] >> 4) & 0x0F});
            HandlerCanbus.update(U_CARSET_D31_D0_B30, new int[]{(data[start + 2] >> 0) & 0x0F});
            HandlerCanbus.update(U_CARSET_D31_D1_B74, new int[]{(data[start + 3] >> 4) & 0x0F});
            break;

            case 0x42:
                HandlerCanbus.update(U_CARSET_D42_D0_B70, new int[] { (data[start+2])&0xFF});
                HandlerCanbus.update(U_CARSET_D42_D1_B70, new int[] { (data[start+3])&0xFF});
                // Bytes 2 and 3 form one big-endian value, for example 0x01 and 0x2C give 300.
                HandlerCanbus.update(U_CARSET_D42_D2_D3, new int[] {((data[start+4] << 8) & 0xFF00) |
                        (data[start+5] & 0xFF) });
                HandlerCanbus.update(U_CARSET_D42_D4_B70, new int[] { (data[start+6])&0xFF});
                HandlerCanbus.update(U_CARSET_D42_D5_B70, new int[] { (data[start+7])&0xFF});
                HandlerCanbus.update(U_CARSET_D42_D6_B70, new int[] { (data[start+8])&0xFF});
                HandlerCanbus.update(U_CARSET_D42_D7_B70, new int[] { (data[start+9])&0xFF});
                HandlerCanbus.update(U_CARSET_D42_D8_B70, new int[] { (data[start+10])&0xFF});

                break;

            case 0x7F:
            // length counts the two header bytes, so the string covers the remaining length-2
            // bytes, decoded with the platform default charset.
            HandlerCanbus.canbusVer(new String(data, start+2, length-2));
            break;

		case (byte) 0x7D:
			switch (data[start+2] & 0xFF) {

				case 0x01:
					// Shift binds tighter than &, so the first argument is bit 3 and the second is
					// bit 4 of the byte. The raw byte is also published on MCLS code 0x419 with a
					// leading 11.
					Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(data[start+3] >> 3 & 0x01,
							(data[start+3] >> 4) & 0x01, 0);
					ModuleCallbackList.update(DataCanbus.MCLS, 0x419, new int[] { 11, (data[start+3] & 0xFF)  }, null, null);
					break;

				default:
					break;
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void in() {
		CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistAirControl = 1;

		// mSendTime is a single instance kept in a field, so out() removes the same object that is
		// added here.
		HandlerCanbus.addSecondTick(mSendTime);
	}
	
	@Override
	public void out() {
		HandlerCanbus.removeSecondTick(mSendTime);
	}
	
	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) {
        switch (cmdCode) {
        	// 0000 and 0001 are octal literals equal to 0 and 1. Code 0 needs at least three ints
        	// and code 1 at least two; a null or shorter array sends nothing, and any extra
        	// elements are ignored.
        	case 0000:
                if (ints != null && ints.length > 2)
                ToolkitDev.writeMcu(0xE3, 0x83, 3, ints[0], ints[1], ints[2]);
                break;
                case 0001:
                    if (ints != null && ints.length > 1)
                        ToolkitDev.writeMcu(0xE3, 0x84, 2, ints[0],ints[1]);
                    break;
                        default:
                            break;
	                }
	        }
	
	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		// Returns null for every getCode.
		ModuleObject ret = null;
		return ret;
	}
	
	@Override
	public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
		// Sends the callback the current stored value for codes 0 to 109 only; any other code is
		// ignored without error.
		if (updateCode >=  0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
		}
	}
}
