/*
 * Decodes CAN frames for one vehicle protocol and passes the values on. onHandle switches on the
 * frame's first byte and reads data from the third byte on. It sends values to HandlerCanbus
 * update codes, to HandlerMain radar and temperature calls, or to HandlerAnalysis key events. Key
 * handling keeps CanKey and TemCanKey across frames, so a press and its release must reach the
 * same instance. in() sets feature flags and subscribes to ACC-on notices and out() removes that
 * subscription, while cmd() sends two-value commands to the MCU and register() replays stored
 * values.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0452_OD_ChangCheng_Fengjun5 extends CanbusBase {

	/**
	 * Exclusive bound for the codes register() accepts; the highest code this class publishes
	 * through HandlerCanbus.update is 65.
	 */
	public static final int U_CNT_MAX = 98;

    // CAN key code -> key event code
    int[][] KeyCanKeyTable = new int[][]{{1,7},{2,8},{7,2},{9,18},{10,26},{11,3},{12,4},{13,13},{14,12},{16,21},{17,0},{18,7},{19,8},{20,18},{21,8},{22,38},{23,6},{24,5},{25,5},{26,32},{27,33},{32,62}};
    int CanKey = 0;
    /**
     * Holds the table index of the last pressed key, so a release frame can release it even when
     * its key code differs. 255 means nothing is held. It starts at 255, so a release before any
     * press releases nothing.
     */
    int TemCanKey = 255;

	@Override
	public void onHandle(byte[] buf, int off, int len) {
		switch (buf[off] & 0xFF) {
		case 0x21:
            CanKey = buf[off + 2] & 0x0FF;

            int i;
            // On a match, i is the row index and TemCanKey records it for the later release. With
            // no match, i ends at the table length, which the default branch uses to ignore a
            // press of an unknown code.
            for (i = 0; i < KeyCanKeyTable.length; i++){
                if (CanKey != KeyCanKeyTable[i][0]) {
                    continue;
                }
                if(CanKey != 0) {
                    TemCanKey = i;
                }
                break;
            }

            // For codes 18, 19, 26 and 27, byte 3 is a repeat count: a count of 3 on code 18 sends
            // three presses of event 7 and then one release, and a count of 0 sends only the
            // release.
            switch (CanKey) {
                case 18:
                    for (int n = 0; n < (buf[off + 3] & 0xFF); n++) {
                        HandlerAnalysis.keyEvent(7, 0);
                    }
                    HandlerAnalysis.keyEvent(7, 1);
                    break;
                    case 19:
                    for (int n = 0; n < (buf[off + 3] & 0xFF); n++) {
                        HandlerAnalysis.keyEvent(8, 0);
                    }
                    HandlerAnalysis.keyEvent(8, 1);
                    break;

                    case 26:
                    for (int n = 0; n < (buf[off + 3] & 0xFF); n++) {
                        HandlerAnalysis.keyEvent(30, 0);
                    }
                    HandlerAnalysis.keyEvent(30, 1);
                    break;

                    case 27:
                    for (int n = 0; n < (buf[off + 3] & 0xFF); n++) {
                        HandlerAnalysis.keyEvent(31, 0);
                    }
                    HandlerAnalysis.keyEvent(31, 1);
                    break;

                // For other codes, byte 3 is the key state: 1 presses the matched key, 0 releases
                // the key stored in TemCanKey, and other values are ignored. So if code 1 is
                // pressed and a release frame then carries code 0, which is not in the table,
                // event 7 is pressed and then event 7 is released.
                default:
                    if ((buf[off + 3] & 0xFF) == 1) {
                        if(i < KeyCanKeyTable.length) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                        }
                    } else if ((buf[off + 3] & 0xFF) == 0) {
                        if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                        }
                        TemCanKey = 255;
                    }
                    break;
            }
            break;
		case 0x28:
			// Bits 6 and 7 feed codes 1 and 2 when sDriverOnRight is 0 and are swapped for any
			// other value.
			if (DataCanbus.sDriverOnRight == 0) {
				HandlerCanbus.update(1, new int[]{(buf[off + 2] >> 6) & 0x01});
				HandlerCanbus.update(2, new int[]{(buf[off + 2] >> 7) & 0x01});
			} else {
				HandlerCanbus.update(1, new int[]{(buf[off + 2] >> 7) & 0x01});
				HandlerCanbus.update(2, new int[]{(buf[off + 2] >> 6) & 0x01});
			}

			HandlerCanbus.update(3, new int[]{(buf[off + 2] >> 4) & 0x01});

			HandlerCanbus.update(4, new int[]{(buf[off + 2] >> 5) & 0x01});
			HandlerCanbus.update(5, new int[]{(buf[off + 2] >> 3) & 0x01});
			HandlerCanbus.update(0, new int[]{(buf[off + 2] >> 2) & 0x01});
			break;
		case 0x23:
			int win = 0, body = 0, foot = 0;

			// Byte 3 is read signed and unmasked: 1 body, 2 body and foot, 3 foot, 4 foot and win,
			// 5 win, 6 win and body, 7 all three. A value of 0, values above 7 and bytes of 0x80
			// and up leave all three at 0.
			switch (buf[off + 3]) {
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
				win = 1;
				break;
			case 6:
				win = 1;
				body = 1;
				break;
			case 7:
				win = 1;
				body = 1;
				foot = 1;
				break;
			}
			HandlerCanbus.update(10, new int[]{(buf[off + 2] >> 7) & 0x01});
			HandlerCanbus.update(11, new int[]{(buf[off + 2] >> 6) & 0x01});
			HandlerCanbus.update(12, new int[]{(buf[off + 2] >> 5) & 0x01});
			HandlerCanbus.update(57, new int[]{(buf[off + 2] >> 4) & 0x01});
			HandlerCanbus.update(13, new int[]{(buf[off + 2] >> 3) & 0x01});
			HandlerCanbus.update(14, new int[]{(buf[off + 2] >> 2) & 0x01});
			HandlerCanbus.update(16, new int[]{(buf[off + 2] >> 1) & 0x01});
			HandlerCanbus.update(65, new int[]{(buf[off + 2] >> 0) & 0x01});

			HandlerCanbus.update(18, new int[]{win});
			HandlerCanbus.update(19, new int[]{body});
			HandlerCanbus.update(20, new int[]{foot});

			HandlerCanbus.update(21, new int[]{buf[off + 4] & 0xff});
			// Bytes 5 and 6 feed codes 27 and 28, and they are swapped when
			// persist.fyt.reversetemp is true. In both orders a raw 0 is sent as -2, 0xff as -3,
			// and every other value unchanged.
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				switch (buf[off + 5] & 0xff) {
				case 0:
					HandlerCanbus.update(28, new int[]{-2});
					break;
				case 0xff:
					HandlerCanbus.update(28, new int[]{-3});
					break;
				default:
					HandlerCanbus.update(28, new int[]{buf[off + 5] & 0xff});
					break;
				}
				switch (buf[off + 6] & 0xff) {
				case 0:
					HandlerCanbus.update(27, new int[]{-2});
					break;
				case 0xff:
					HandlerCanbus.update(27, new int[]{-3});
					break;
				default:
					HandlerCanbus.update(27, new int[]{buf[off + 6] & 0xff});
					break;
				}
			} else {
				switch (buf[off + 5] & 0xff) {
				case 0:
					HandlerCanbus.update(27, new int[]{-2});
					break;
				case 0xff:
					HandlerCanbus.update(27, new int[]{-3});
					break;
				default:
					HandlerCanbus.update(27, new int[]{buf[off + 5] & 0xff});
					break;
				}
				switch (buf[off + 6] & 0xff) {
				case 0:
					HandlerCanbus.update(28, new int[]{-2});
					break;
				case 0xff:
					HandlerCanbus.update(28, new int[]{-3});
					break;
				default:
					HandlerCanbus.update(28, new int[]{buf[off + 6] & 0xff});
					break;
				}
			}
			// Scaled as 600 + raw * 5: raw 0 gives 600, raw 100 gives 1100 and raw 255 gives 1875.
			HandlerMain.tempOut(600 + (buf[off + 7] & 0xff) * 5);
			break;
		case 0x26:
			// Rear readings are sent on every frame, without the change check that the front frame
			// uses.
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance15(buf[off + 2] & 0xFF));
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance15(buf[off + 3] & 0xFF));
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance15(buf[off + 4] & 0xFF));
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance15(buf[off + 5] & 0xFF));
			break;
		case 0x29:
			HandlerCanbus.HandguijNew(buf[off + 3], buf[off + 2], true, 5500);
			break;
		case 0x27:
			int RadarFl = buf[off + 2] & 0xFF;
			int RadarFml = buf[off + 3] & 0xFF;
			int RadarFmr = buf[off + 4] & 0xFF;
			int RadarFr = buf[off + 5] & 0xFF;
			// All-zero readings call radar(0). Otherwise radar(1) and a 1-second CONTROL_CAR_RADAR
			// tick happen only if some reading differs from the cache and sHostBackcar is 0, so
			// repeated identical frames do not trigger them again. The cache below is updated
			// after this check in every case.
			if (RadarFl == 0 && RadarFml == 0 && RadarFmr == 0 && RadarFr == 0) {
				HandlerMain.radar(0);
			} else
				if (Type1Xp1Data.RadarFl != RadarFl || Type1Xp1Data.RadarFml != RadarFml ||
						Type1Xp1Data.RadarFmr != RadarFmr  || Type1Xp1Data.RadarFr != RadarFr) {
					if (DataMain.sHostBackcar == 0) {
						HandlerMain.radar(1);
						Type1Xp1Data.radarnum = 4;
						HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
					}
				}
			Type1Xp1Data.RadarFl = RadarFl;
			Type1Xp1Data.RadarFml = RadarFml;
			Type1Xp1Data.RadarFmr = RadarFmr;
			Type1Xp1Data.RadarFr = RadarFr;

			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance15(buf[off + 2] & 0xFF));
			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance15(buf[off + 3] & 0xFF));
			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance15(buf[off + 4] & 0xFF));
			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance15(buf[off + 5] & 0xFF));
			break;
		case 0x7f:
			// Takes everything after the two header bytes, decoded with the platform default
			// charset; len counts from off.
			HandlerCanbus.canbusVer(new String(buf, off + 2, len - 2));
			break;
		case 0x7d:
			// Only sub-type 1 is handled: bits 3 and 4 of byte 3 go to the 360-view helper, and
			// the whole byte goes to the MCLS callbacks under code 1049, tagged 11.
			switch (buf[off + 2] & 0xFF) {
			case 1:
				Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(((buf[off + 3] >> 3) & 0x01),
						((buf[off + 3] >> 4) & 0x01), 0);
                ModuleCallbackList
                .update(DataCanbus.MCLS, 1049, new int[]{11, (buf[off + 3] & 0xFF)}, null, null);
				break;
			}
			break;
		}
	}

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistAirControl = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistCarRadio = 0;
		CANBUS_INFO.mExistRotating = 0;
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		// Codes 0 and 1 send ints[0] and ints[1] under command 0xe3, with sub-commands 0x84 and
		// 0x90 respectively; ints needs at least two entries. Other codes do nothing.
		switch (cmdCode) {
		case 0:
            ToolkitDev.writeMcu(0xe3, (byte) 0x84, 2, ints[0], ints[1]);
			break;
		case 1:
            ToolkitDev.writeMcu(0xe3, (byte) 0x90, 2, ints[0], ints[1]);
			break;
		}
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		ModuleObject _ModuleObject = null;
		return _ModuleObject;
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
		// Codes 0 to 97 get their current stored value pushed to the new callback at once; other
		// codes are ignored.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(callback, updateCode, new int[] { DataCanbus.DATA[updateCode] });
		}
	}

}
