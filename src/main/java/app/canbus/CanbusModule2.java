/*
 * Turns incoming frames into key events, parameter updates and radar distances, and turns command
 * calls into MCU writes. parseFrame picks a branch by the frame's first byte and reads its payload
 * from offset + 2. Key frames pair a press with a later release through matchedIndex, window-state
 * frames are compared with lastMode, and front-radar frames are compared with values kept in
 * Type1Xp1Data. onInit sets launch settings and subscribes statusRunnable to app-id changes so it
 * can report the current source to the MCU, and onRelease unsubscribes it. cmd maps command types
 * to MCU writes, with type 2 alternating between two codes.
 */
package app.canbus;

import android.os.SystemProperties;

import app.App;
import module.sound.DataSound;
import app.canbus2.BusSender;
import app.canbus2.CanbusState;
import dev.ToolkitDev;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import util.ModuleCallbackList;
import module.radio.DataRadio;
import module.canbus.analysis.Type1Xp1Data;
import module.canbus.analysis.HandlerAnalysis;

public class CanbusModule2 extends BaseModule {

    public int state = 0x00;
    /**
     * Key code from the most recent 0x20 frame, kept after parseFrame returns.
     */
    public int msgType = 0x00;
    // incoming key code -> key sent on press/release
    public int[][] codeMap = {
            {0x01, 0x07},
            {0x02, 0x08},
            {0x03, 0x03},
            {0x04, 0x04},
            {0x06, 0x0D},
            {0x07, 0x02},
            {0x09, 0x12},
            {0x0A, 0x1A},
            {0x15, 0x06},
            {0x16, 0x1D},
            {0x87, 0x00},
            {0x17, 0x00},
            {0x18, 0x1F},
            {0x19, 0x1E},
            {0x1A, 0x05},
            {0x1B, 0x01},
            {0x1C, 0x01},
            {0x20, 0x0C},
            {0x21, 0x3A},
            {0x22, 0x37},
            {0x23, 0x06},
            {0x24, 0x1F},
            {0x25, 0x1E},
            {0x26, 0x22},
            {0x27, 0x23},
            {0x28, 0x20},
            {0x29, 0x21},
            {0x2A, 0x1D},
            {0x2B, 0x48},
            {0x2C, 0x47},
            {0x2D, 0x19},
            {0x2E, 0x00},
            {0x2F, 0x26},
            {0x30, 0x28},
            {0x31, 0x29},
            {0x32, 0x2A},
            {0x33, 0x2B},
            {0x34, 0x2C},
            {0x35, 0x2D},
            {0x36, 0x15},
            {0x37, 0x16},
            {0x38, 0x35},
            {0x39, 0x27},
            {0x3A, 0x40},
            {0x3B, 0x03},
            {0x3C, 0x04},
            {0x3D, 0x0B},
    };

    /**
     * Runs on each app-id notification and sends one MCU write whose last argument depends on
     * DataMain.sAppId and, for id 1, on DataRadio.sBand. Any id or band not listed sends nothing.
     */
    public Runnable statusRunnable = new Runnable() {
        @Override
        public void run() {
            // For example, id 1 with band 65537 sends last argument 2, band 0 sends 1, and band 2
            // sends nothing. Id 5 sends 5, and ids 8, 9 and 10 all send 4.
            switch (DataMain.sAppId) {
                case 1:
                    if (DataRadio.sBand == 65536) {
                        ToolkitDev.writeMcu(227, 132, 1, 2);
                    } else if (DataRadio.sBand == 65537) {
                        ToolkitDev.writeMcu(227, 132, 1, 2);
                    } else if (DataRadio.sBand == 65538) {
                        ToolkitDev.writeMcu(227, 132, 1, 2);
                    } else if (DataRadio.sBand == 0) {
                        ToolkitDev.writeMcu(227, 132, 1, 1);
                    } else if (DataRadio.sBand == 1) {
                        ToolkitDev.writeMcu(227, 132, 1, 1);
                    }
                    break;

                case 5:
                    ToolkitDev.writeMcu(227, 132, 1, 5);
                    break;

                case 8:
                case 9:
                case 10:
                    ToolkitDev.writeMcu(227, 132, 1, 4);
                    break;
            }
        }
    };

    /**
     * Always returns null, whatever the code or data.
     */
    @Override
    public ModuleObject get(int code, int[] data, float[] floatdata, String[] stringdata) {
        return null;
    }

    /**
     * Fills this module's launch settings and starts listening for app-id changes. onRelease
     * undoes the listening, so the two calls are expected in pairs.
     */
    @Override
    public void onInit() {
        // Keeps bits 16 to 31 of lastSource. For example, 0x00030005 gives 3.
        versionCode = (CanBusState.lastSource >> 16) & 0xffff;

        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.launchMode = 1;
        this.settings.flagsMode = 1;
        this.settings.delay = 0;
        this.settings.extraFlag = 0;
        // In Android's Configuration, orientation 1 is portrait. The setting is changed only when
        // the device is not in portrait at init time.
        if (App.getInstance().getResources().getConfiguration().orientation != 1) {
            this.settings.orientation = 1;
        }
        this.settings.timeout = 0;
        // The same Runnable instance is passed to removeNotify in onRelease, so the subscription
        // can be matched and removed.
        EventMain.NE_APP_ID.addNotify(statusRunnable, 1);
    }

    @Override
    public void onRelease() {
        EventMain.NE_APP_ID.removeNotify(statusRunnable);
    }

    /**
     * Pushes the current stored value for one slot to a single callback. The other two arguments
     * are not used.
     */
    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Codes outside 0 to 115 are ignored, and nothing is sent.
        if (updateCode >= 0 && updateCode < 116) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    /**
     * Window state from the last 0x91 frame that changed it. It starts at 0, so a first frame
     * carrying 0 sends nothing.
     */
    public int lastMode = 0;

    /**
     * Frame layout as read here: byte 0 picks the frame kind and the payload starts at offset + 2.
     * Each branch reads fixed positions, so buffer must hold at least that many bytes past offset.
     * Unknown kinds are dropped.
     */
    @Override
    public void parseFrame(byte[] buffer, int offset, int length) {
        byte b = buffer[offset];
        if (b != (byte) 0x91) {
            if (b != (byte) 0x93) {
                if (b == 0x20) {
                    // Byte 2 is the key code and byte 3 the count. A count of 1 is a press, 0 is a
                    // release, and for the four stepped keys it is the number of steps.
                    msgType = buffer[offset + 2] & 0xFF;
                    int count = buffer[offset + 3] & 0xFF;
                    // look up the incoming key code; remember it for the release
                    int index = 0;
                    // Linear search over column 0, which holds no duplicates. If nothing matches,
                    // index ends at codeMap.length, and the stored matchedIndex stays as it was.
                    while (index < codeMap.length) {
                        if (msgType == codeMap[index][0]) {
                            if (msgType != 0) {
                                matchedIndex = index;
                            }
                            break;
                        }
                        index++;
                    }
                    // Codes 24, 25, 36 and 37 send their own fixed keys instead of the table's
                    // column 1. They still update matchedIndex, because they appear in codeMap.
                    switch (msgType) {
                        case 24:
                            // Sends count presses, then one release. For example, code 24 with
                            // count 3 sends three presses of key 7 and one release. Count 0 sends
                            // only the release.
                            for (int n = 0; n < count; n++) {
                                HandlerAnalysis.keyEvent(7, 0);
                            }
                            HandlerAnalysis.keyEvent(7, 1);
                            return;
                        case 25:
                            for (int n = 0; n < count; n++) {
                                HandlerAnalysis.keyEvent(8, 0);
                            }
                            HandlerAnalysis.keyEvent(8, 1);
                            return;
                        case 36:
                            for (int n = 0; n < count; n++) {
                                HandlerAnalysis.keyEvent(31, 0);
                            }
                            HandlerAnalysis.keyEvent(31, 1);
                            return;
                        case 37:
                            for (int n = 0; n < count; n++) {
                                HandlerAnalysis.keyEvent(30, 0);
                            }
                            HandlerAnalysis.keyEvent(30, 1);
                            return;
                        default:
                            // Press: sends column 1 of the matched row. An unmatched code sends
                            // nothing.
                            if (count == 1) {
                                if (index < codeMap.length) {
                                    HandlerAnalysis.keyEvent(codeMap[index][1], 0);
                                }
                                return;
                            }
                            // Release: uses the row stored by the earlier press, not this frame's
                            // code. For example, press frame 0x01 sets matchedIndex 0 and sends 7
                            // down, then release frame 0x00 sends 7 up. Counts above 1 send
                            // nothing.
                            if (count == 0) {
                                if (matchedIndex < codeMap.length && matchedIndex != 255) {
                                    HandlerAnalysis.keyEvent(codeMap[matchedIndex][1], 1);
                                }
                                // 255 means no press is pending. It is past the table's 47 rows,
                                // so a second release in a row sends nothing.
                                matchedIndex = 255;
                            }
                            return;
                    }
                } else if (b == 0x24) {
                    // The byte is signed, but shifting and then masking with 1 still gives each
                    // bit. For example, 0xC0 gives 1 for both bit 6 and bit 7.
                    byte data2 = buffer[offset + 2];
                    // When reverseFlag is nonzero, bits 6 and 7 are swapped between params 1 and
                    // 2.
                    if (CanBusState.reverseFlag == 0) {
                        CanbusFactory.sendParam(1, data2 >> 6 & 0x1);
                        CanbusFactory.sendParam(2, data2 >> 7 & 0x1);
                    } else {
                        CanbusFactory.sendParam(1, data2 >> 7 & 0x1);
                        CanbusFactory.sendParam(2, data2 >> 6 & 0x1);
                    }
                    // Bits 4, 5 and 3 go to params 3, 4 and 5. Bits 0 to 2 are not read.
                    CanbusFactory.sendParam(3, data2 >> 4 & 0x1);
                    CanbusFactory.sendParam(4, data2 >> 5 & 0x1);
                    CanbusFactory.sendParam(5, data2 >> 3 & 0x1);
                } else if (b == 0x29) {
                    // Passes bytes 2 and 3 unchanged, with the fixed flag and limit, to the signed
                    // 16-bit helper.
                    CanbusFactory.sendSteerAngleSigned16(buffer[offset + 2], buffer[offset + 3], true, 5680);
                } else if (b == 0x30) {
                    // Takes every byte after the two header bytes, so length counts the header.
                    // The bytes are decoded with the platform default charset.
                    CanbusFactory.setDisplayName(new String(buffer, offset + 2, length - 2));
                } else if (b == 0x55) {
                    // The system property swaps which byte feeds param 27 and which feeds param
                    // 28. The mapping is the same either way.
                    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                        // Each byte maps as follows: 0x10 becomes -2, 0x50 becomes -3, 0x20 to
                        // 0x40 pass through as is (0x2A sends 42), and anything else becomes -1.
                        if ((buffer[offset + 2] & 0xFF) == 0x10) {
                            CanbusFactory.sendParam(28, -2);
                        } else if ((buffer[offset + 2] & 0xFF) == 0x50) {
                            CanbusFactory.sendParam(28, -3);
                        } else if ((buffer[offset + 2] & 0xFF) >= 0x20 && (buffer[offset + 2] & 0xFF) <= 0x40) {
                            CanbusFactory.sendParam(28, buffer[offset + 2] & 0xFF);
                        } else {
                            CanbusFactory.sendParam(28, -1);
                        }
                        if ((buffer[offset + 3] & 0xFF) == 0x10) {
                            CanbusFactory.sendParam(27, -2);
                        } else if ((buffer[offset + 3] & 0xFF) == 0x50) {
                            CanbusFactory.sendParam(27, -3);
                        } else if ((buffer[offset + 3] & 0xFF) >= 0x20 && (buffer[offset + 3] & 0xFF) <= 0x40) {
                            CanbusFactory.sendParam(27, buffer[offset + 3] & 0xFF);
                        } else {
                            CanbusFactory.sendParam(27, -1);
                        }
                    } else {
                        if ((buffer[offset + 2] & 0xFF) == 0x10) {
                            CanbusFactory.sendParam(27, -2);
                        } else if ((buffer[offset + 2] & 0xFF) == 0x50) {
                            CanbusFactory.sendParam(27, -3);
                        } else if ((buffer[offset + 2] & 0xFF) >= 0x20 && (buffer[offset + 2] & 0xFF) <= 0x40) {
                            CanbusFactory.sendParam(27, buffer[offset + 2] & 0xFF);
                        } else {
                            CanbusFactory.sendParam(27, -1);
                        }
                        if ((buffer[offset + 3] & 0xFF) == 0x10) {
                            CanbusFactory.sendParam(28, -2);
                        } else if ((buffer[offset + 3] & 0xFF) == 0x50) {
                            CanbusFactory.sendParam(28, -3);
                        } else if ((buffer[offset + 3] & 0xFF) >= 0x20 && (buffer[offset + 3] & 0xFF) <= 0x40) {
                            CanbusFactory.sendParam(28, buffer[offset + 3] & 0xFF);
                        } else {
                            CanbusFactory.sendParam(28, -1);
                        }
                    }
                    int[] cc = new int[1];
                    // Low nibble of byte 4 goes to param 21, sent as a one-element array.
                    cc[0] = buffer[offset + 4] >> 0 & 0xF;
                    CanbusFactory.sendParam(21, cc);
                    // High nibble of byte 4. The & 0xF undoes sign extension, so 0xF0 gives 15,
                    // not -1.
                    int m = (buffer[offset + 4] >> 4) & 0xF;
                    // Each mode sets the three flags 18, 19 and 20 together: 1 gives 0,1,0; 2
                    // gives 0,1,1; 3 gives 0,0,1; 4 gives 1,0,1; 6 gives 1,0,0. Any other value, 0
                    // and 5 included, clears all three.
                    switch (m) {
                        case 1:
                            CanbusFactory.sendParam(18, 0);
                            CanbusFactory.sendParam(19, 1);
                            CanbusFactory.sendParam(20, 0);
                            break;
                        case 2:
                            CanbusFactory.sendParam(18, 0);
                            CanbusFactory.sendParam(19, 1);
                            CanbusFactory.sendParam(20, 1);
                            break;
                        case 3:
                            CanbusFactory.sendParam(18, 0);
                            CanbusFactory.sendParam(19, 0);
                            CanbusFactory.sendParam(20, 1);
                            break;
                        case 4:
                            CanbusFactory.sendParam(18, 1);
                            CanbusFactory.sendParam(19, 0);
                            CanbusFactory.sendParam(20, 1);
                            break;
                        case 6:
                            CanbusFactory.sendParam(18, 1);
                            CanbusFactory.sendParam(19, 0);
                            CanbusFactory.sendParam(20, 0);
                            break;
                        default:
                            CanbusFactory.sendParam(18, 0);
                            CanbusFactory.sendParam(19, 0);
                            CanbusFactory.sendParam(20, 0);
                            break;
                    }
                    // Byte 6 bits 0, 1, 2, 3, 6 and 7 go to params 13, 11, 14, 12, 16 and 65. Bits
                    // 4 and 5 are not read.
                    int[] ac = new int[1];
                    ac[0] = buffer[offset + 6] >> 0 & 0x1;
                    CanbusFactory.sendParam(13, ac);
                    CanbusFactory.sendParam(11, buffer[offset + 6] >> 1 & 0x1);
                    CanbusFactory.sendParam(14, buffer[offset + 6] >> 2 & 0x1);
                    CanbusFactory.sendParam(12, buffer[offset + 6] >> 3 & 0x1);
                    CanbusFactory.sendParam(16, buffer[offset + 6] >> 6 & 0x1);
                    CanbusFactory.sendParam(65, buffer[offset + 6] >> 7 & 0x1);
                    // Only bit 2 of byte 8 is used. Bytes 5 and 7 are not read in this branch.
                    int elithBit = buffer[offset + 8] >> 2 & 0x1;
                    CanbusFactory.sendParam(76, elithBit);
                } else if (b == 0x6B) {
                    // Little-endian 32-bit value from bytes 2 to 5. Each byte is masked after
                    // shifting to cancel sign extension. For example, bytes 10 27 00 00 give
                    // 0x2710, which is 10000.
                    CanbusFactory.sendParam(98, (buffer[offset + 5] << 24) & 0xFF000000 | (buffer[offset + 4] << 16) & 0xFF0000 | (buffer[offset + 3] << 8) & 0xFF00 | buffer[offset + 2] & 0xFF);
                    // Little-endian 16-bit value from bytes 6 and 7. Byte 7 of 0x80 gives 0x8000,
                    // not a negative number, because of the 0xFF00 mask.
                    CanbusFactory.sendParam(99, (buffer[offset + 7] << 8) & 0xFF00 | buffer[offset + 6] & 0xFF);
                    int[] tmp = new int[1];
                    tmp[0] = (buffer[offset + 9] << 8) & 0xFF00 | buffer[offset + 8] & 0xFF;
                    CanbusFactory.sendParam(100, tmp);
                } else if (b == 0x6D) {
                    // Byte 2 bits 0, 1, 3 and 4 go to params 101 to 104, with bit 2 skipped. Bytes
                    // 3 and 4 are sent unsigned as params 105 and 106.
                    int[] pp = new int[1];
                    pp[0] = buffer[offset + 2] >> 0 & 0x1;
                    CanbusFactory.sendParam(101, pp);
                    CanbusFactory.sendParam(102, buffer[offset + 2] >> 1 & 0x1);
                    CanbusFactory.sendParam(103, buffer[offset + 2] >> 3 & 0x1);
                    CanbusFactory.sendParam(104, buffer[offset + 2] >> 4 & 0x1);
                    CanbusFactory.sendParam(105, buffer[offset + 3] & 0xFF);
                    CanbusFactory.sendParam(106, buffer[offset + 4] & 0xFF);
                } else if (b == 0x1D) {
                    // Unsigned copies of the four front-radar bytes, used only for the change test
                    // and the stored values.
                    int p1 = buffer[offset + 2] & 0xFF;
                    int p2 = buffer[offset + 3] & 0xFF;
                    int p3 = buffer[offset + 4] & 0xFF;
                    int p4 = 0xFF & buffer[offset + 5];
                    // All four bytes zero clears the flag. Otherwise the flag is set and a reset
                    // sent only when some byte differs from the previous frame and
                    // DataMain.active is 0. The last values are stored every time, so a
                    // repeated frame does not trigger it again.
                    if (p1 == 0 && p2 == 0 && p3 == 0 && p4 == 0) {
                        HandlerMain.radar(0);
                    } else if ((Type1Xp1Data.RadarFl != p1 || Type1Xp1Data.RadarFml != p2 || Type1Xp1Data.RadarFmr != p3 || Type1Xp1Data.RadarFr != p4) && DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        Type1Xp1Data.radarnum = 4;
                        HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                    }
                    Type1Xp1Data.RadarFl = p1;
                    Type1Xp1Data.RadarFml = p2;
                    Type1Xp1Data.RadarFmr = p3;
                    Type1Xp1Data.RadarFr = p4;
                    // The distance helper receives the raw signed bytes, not p1 to p4. It is
                    // called on every frame, whatever the flag logic decided.
                    HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance53(buffer[offset + 2]));
                    HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance53(buffer[offset + 3]));
                    HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance53(buffer[offset + 4]));
                    HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance53(buffer[offset + 5]));
                } else if (b == 0x1E) {
                    // Rear positions are forwarded on every frame. Unlike the front, there is no
                    // change test, no flag and no stored values.
                    HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance53(buffer[offset + 2]));
                    HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance53(buffer[offset + 3]));
                    HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance53(buffer[offset + 4]));
                    HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance53(buffer[offset + 5]));
                }
            } else {
                // Bytes 2 to 9 map in order to params 107 to 114. Params 107, 112 and 113 are sent
                // unsigned, and the rest as signed bytes, so 0xFF arrives as 255 for 107 but as -1
                // for 108.
                CanbusFactory.sendParam(107, buffer[offset + 2] & 0xFF);
                CanbusFactory.sendParam(108, buffer[offset + 3]);
                CanbusFactory.sendParam(109, buffer[offset + 4]);
                CanbusFactory.sendParam(110, buffer[offset + 5]);
                CanbusFactory.sendParam(111, buffer[offset + 6]);
                CanbusFactory.sendParam(112, buffer[offset + 7] & 0xFF);
                CanbusFactory.sendParam(113, buffer[offset + 8] & 0xFF);
                CanbusFactory.sendParam(114, buffer[offset + 9]);
            }
        } else {
            // Byte 2 carries the window state. Work is done only when it differs from lastMode, so
            // repeated frames send nothing.
            int winState = buffer[offset + 2] & 0xFF;
            if (lastMode != winState) {
                // Leaving 0 sends a press and release of command 12 unless DataSound.sMuteSrc is
                // 1. Returning to 0 from 1 or 2 sends it only when active is 1.
                if (winState != 0) {
                    if (DataSound.sMuteSrc != 1) {
                        HandlerAnalysis.keyEvent(12, 0);
                        HandlerAnalysis.keyEvent(12, 1);
                    }
                } else {
                    if ((lastMode == 1 || lastMode == 2) && winState == 0 && DataSound.sMuteSrc == 1) {
                        HandlerAnalysis.keyEvent(12, 0);
                        HandlerAnalysis.keyEvent(12, 1);
                    }
                }
                // Param 115 and lastMode are updated only on a change. For example, with sMuteSrc
                // 0, the sequence 0, 2, 2, 0 sends key 12 once and param 115 twice.
                CanbusFactory.sendParam(115, buffer[offset + 2] & 0xFF);
                lastMode = winState;
            }
        }
    }

    /**
     * Set in onInit from the upper 16 bits of lastSource.
     */
    public int versionCode;
    /**
     * The two codes that command type 2 alternates between.
     */
    public int[] pairCodes = new int[] {0x22, 0xCC};
    /**
     * Stays 0 or 1 and picks the next code in pairCodes. It is never reset here, so the
     * alternation carries over across calls.
     */
    public int toggleIndex = 0;

    /**
     * Each known type writes one MCU command, and all of them use 0xE3 as the first argument, the
     * same value statusRunnable writes as 227.
     */
    @Override
    public void cmd(int type, int[] ints, float[] flts, String[] strs) {
        switch (type) {
            case 0:
                ToolkitDev.writeMcu(0xE3, 0x35, 1, ints[0]);
                return;
            case 1:
                // Types 1 and 3 read ints[0] and ints[1], so ints needs two elements, and type 0 needs one.
                // Unknown types send nothing.
                ToolkitDev.writeMcu(0xE3, 0x83, 2, ints[0], ints[1]);
                return;
            case 2:
                // ints needs at least one element here. The first call sends 0x22, the next 0xCC,
                // then 0x22 again.
                ToolkitDev.writeMcu(0xE3, 0x33, 4, ints[0], pairCodes[toggleIndex % 2], 0, 0);
                toggleIndex = (toggleIndex + 1) % 2;
                return;
            case 3:
                ToolkitDev.writeMcu(0xE3, 0x90, 2, ints[0], ints[1]);
                return;
        }
    }

    /**
     * Row of codeMap from the last matched key press, or 255 when no release is pending. Set in
     * the 0x20 branch and cleared after a release.
     */
    public int matchedIndex = 255;
}
