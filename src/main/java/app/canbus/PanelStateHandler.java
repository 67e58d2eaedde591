/*
 * Decodes panel frames, keyed by the second byte, into a display name, key states, steering data,
 * air-conditioning parameters, and vent and seat levels. It also sends one status frame to the MCU
 * at start. onInit queues clearTask while the bus is enabled, and the task calls sendInit, which
 * builds a frame whose third payload byte comes from computeFlag. Frames 114 and 116 each keep
 * their own remembered row, lastSlot and pendingSlot, so a later zero code ends the key that its
 * earlier code started.
 */
package app.canbus;

import android.os.SystemProperties;
import app.canbus2.CanbusKeys;
import app.context.AirControl;
import app.context.SourceState;
import app.dvd.AlarmState;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.radio2.AudioSettings;
import app.util.ModuleCallbackList;
import protocol.SerialDeviceSetup;

public class PanelStateHandler extends BaseModule {

    public int keyCode;
    public int buttonCode = 0;
    /**
     * Rows pair an incoming code with the key id for CanbusKeys.setKeyState, and rows holding -1
     * pass -1 on. Frame 114 sets the high bit on nonzero codes, so it matches only rows from 129
     * up. Frame 116 compares its raw byte against every row.
     */
    public int[][] codeTable = {
        {129, 7}, {130, 8}, {131, 12}, {133, 18}, {134, 26}, {141, 34}, {142, 35}, {143, 29},
        {144, 6}, {150, 32}, {151, 33}, {152, 13}, {1, -1}, {2, -1}, {3, -1}, {4, -1}, {5, -1},
        {6, -1}, {7, -1}, {8, -1}, {9, 29}, {10, -1}, {11, 6}
    };
    /**
     * Rows remembered by frames 114 and 116, where 255 means nothing is left to end. Both start at
     * 0, so a zero code before any press ends the row 0 key, which is 7, once.
     */
    public int lastSlot;
    public int pendingSlot;
    /**
     * Kept as a field so that onRelease can remove the same instance that onInit queued.
     */
    public Runnable clearTask = new Runnable() {
        @Override
        public void run() {
            PanelStateHandler.sendInit();
        }
    };

    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.type = 1;
        this.settings.priority = 1;
        this.settings.flags = 0;
        this.settings.order = 0;
        if (CanBusState.isEnabled()) {
            CanbusFactory.addToQueueJ(this.clearTask);
        }
    }

    @Override
    public void sendValues(int cmd, int[] values, float[] fvalues, String[] strings) {
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        switch (data[offset + 1]) {
            case -16:
                // The bytes after the sub-type become the display name, decoded with the platform
                // default charset. This requires length to count from offset.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                return;
            case 114:
                if (CanBusState.isEnabled()) {
                    // Steering data is sent on every 114 frame while the bus is enabled, before
                    // the key lookup.
                    CanbusFactory.sendSteerAnglePair(255 & data[offset + 6], 255 & data[offset + 7], 0x8c);
                    // Nonzero codes get the high bit, so byte 5 becomes 133, which is row 3, key
                    // 18. Code 0 stays 0 and matches no row.
                    keyCode = 255 & data[offset + 4];
                    if (keyCode != 0) {
                        keyCode |= 0x80;
                    }
                    int idx = 0;
                    while (idx < codeTable.length) {
                        if (keyCode == codeTable[idx][0]) {
                            if (keyCode != 0) {
                                lastSlot = idx;
                            }
                            break;
                        }
                        idx++;
                    }
                    if (keyCode != 0) {
                        if (idx < codeTable.length) {
                            CanbusKeys.setKeyState(codeTable[idx][1], 0);
                        }
                    } else {
                        // A zero code ends the remembered key with state 1, then sets lastSlot to
                        // 255, so a repeated zero sends nothing.
                        if (lastSlot < codeTable.length && lastSlot != 255) {
                            CanbusKeys.setKeyState(codeTable[lastSlot][1], 1);
                        }
                        lastSlot = 255;
                    }
                    // Bytes 8..11 are vent levels and bytes 12..15 are seat levels, each passed
                    // through scaleValue.
                    AirControl.setVentLevel1(scaleValue(255 & data[offset + 8]));
                    AirControl.setVentLevel2(scaleValue(255 & data[offset + 9]));
                    AirControl.setVentLevel3(scaleValue(255 & data[offset + 10]));
                    AirControl.setVentLevel4(scaleValue(255 & data[offset + 11]));
                    AirControl.setSeatLevel1(scaleValue(255 & data[offset + 12]));
                    AirControl.setSeatLevel2(scaleValue(255 & data[offset + 13]));
                    AirControl.setSeatLevel3(scaleValue(255 & data[offset + 14]));
                    AirControl.setSeatLevel4(scaleValue(255 & data[offset + 15]));
                    return;
                }
                return;
            case 115:
                byte flags1 = data[offset + 2];
                byte flags2 = data[offset + 3];
                byte temp1 = data[offset + 4];
                byte temp2 = data[offset + 5];
                byte fan = data[offset + 6];
                byte airCtrl = data[offset + 7];

                CanbusFactory.sendParam(10, (flags1 >> 6) & 1);
                CanbusFactory.sendParam(12, (flags1 >> 4) & 1);
                CanbusFactory.sendParam(13, (flags1 >> 3) & 1);
                CanbusFactory.sendParam(14, (flags1 >> 2) & 1);
                CanbusFactory.sendParam(11, (flags2 >> 6) & 1);
                CanbusFactory.sendParam(16, (flags2 >> 5) & 1);
                CanbusFactory.sendParam(65, (flags2 >> 4) & 1);
                // When the property is true, the two temperature bytes swap before decoding, so
                // byte 5 feeds param 27.
                boolean reverseTemp = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                byte t1 = reverseTemp ? temp2 : temp1;
                byte t2 = reverseTemp ? temp1 : temp2;

                // 0, 1 and 255 are markers sent as -1, -2 and -3. Any other value is the signed
                // byte times 5, so 40 gives 200.
                switch (255 & t1) {
                    case 0:
                        CanbusFactory.sendParam(27, -1);
                        break;
                    case 1:
                        CanbusFactory.sendParam(27, -2);
                        break;
                    case 255:
                        CanbusFactory.sendParam(27, -3);
                        break;
                    default:
                        CanbusFactory.sendParam(27, t1 * 5);
                        break;
                }
                switch (255 & t2) {
                    case 0:
                        CanbusFactory.sendParam(28, -1);
                        break;
                    case 1:
                        CanbusFactory.sendParam(28, -2);
                        break;
                    case 255:
                        CanbusFactory.sendParam(28, -3);
                        break;
                    default:
                        CanbusFactory.sendParam(28, t2 * 5);
                        break;
                }
                CanbusFactory.sendParam(20, (fan >> 6) & 1);
                CanbusFactory.sendParam(19, (fan >> 5) & 1);
                CanbusFactory.sendParam(18, (fan >> 4) & 1);
                CanbusFactory.sendParam(21, fan & 15);
                CanbusFactory.sendParam(24, (airCtrl >> 6) & 1);
                CanbusFactory.sendParam(23, (airCtrl >> 5) & 1);
                CanbusFactory.sendParam(22, (airCtrl >> 4) & 1);
                CanbusFactory.sendParam(25, airCtrl & 15);
                byte frontFlags = data[offset + 9];
                // When reverseFlag is set, bits 7 and 6 of byte 9 swap between params 1 and 2. The
                // other bits map the same way in both cases.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(0x01, (frontFlags >> 7) & 1);
                    CanbusFactory.sendParam(0x02, (frontFlags >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(0x01, (frontFlags >> 6) & 1);
                    CanbusFactory.sendParam(0x02, (frontFlags >> 7) & 1);
                }
                CanbusFactory.sendParam(0x03, (frontFlags >> 5) & 1);
                CanbusFactory.sendParam(0x04, (frontFlags >> 4) & 1);
                CanbusFactory.sendParam(0x05, (frontFlags >> 3) & 1);
                CanbusFactory.sendParam(29, (frontFlags >> 2) & 1);
                CanbusFactory.sendParam(30, (frontFlags >> 1) & 1);
                return;
            case 116:
                if (CanBusState.isEnabled()) {
                    // Frame 116 uses the raw byte with no high bit, so code 9 finds row 20, key
                    // 29, and code 129 finds row 0, key 7.
                    buttonCode = 255 & data[offset + 2];
                    int idx = 0;
                    while (idx < codeTable.length) {
                        if (buttonCode == codeTable[idx][0]) {
                            if (buttonCode != 0) {
                                pendingSlot = idx;
                            }
                            break;
                        }
                        idx++;
                    }
                    if (buttonCode != 0) {
                        if (idx < codeTable.length) {
                            CanbusKeys.setKeyState(codeTable[idx][1], 0);
                        }
                    } else {
                        // Same ending rule as frame 114, but using pendingSlot.
                        if (pendingSlot < codeTable.length && pendingSlot != 255) {
                            CanbusKeys.setKeyState(codeTable[pendingSlot][1], 1);
                        }
                        pendingSlot = 255;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onRelease() {
        // Removing the task stops a queued sendInit from running after release.
        CanbusFactory.removeFromQueueJ(this.clearTask);
    }

    @Override
    public void registerCallbackWithMask(Request request, int mask, int flag) {
        if (mask < 0 || mask >= 98) {
            return;
        }
        ModuleCallbackList.sendInts(request, mask, CanBusState.slotValues[mask]);
    }

    @Override
    public ModuleData queryState(int reqType, int[] params, float[] fparams, String[] strings) {
        return null;
    }

    /**
     * Only the first three payload bytes vary. The third comes from computeFlag, so this frame
     * reports the source state at the moment it is built.
     */
    public static void sendInit() {
        // 15 payload bytes padded with spaces, behind the 227 header
        int[] buf = new int[15];
        for (int i = 0; i < 15; i++) {
            buf[i] = 32;
        }
        buf[0] = 13;
        buf[1] = 210;
        buf[2] = computeFlag();
        int[] data = new int[16];
        data[0] = 227;
        for (int i = 0; i < 15; i++) {
            // The byte cast narrows each entry, so 210 reaches sendMcuFrame as -46, while values
            // below 128 pass unchanged.
            data[i + 1] = (byte) buf[i];
        }
        SerialDeviceSetup.sendMcuFrame(data);
    }

    /**
     * Maps the current source to a flag. Sources 2, 3, 5, 6, 7, 8 and 10 give 7, source 11 gives
     * 1, 12 gives 4, 13 gives 3, and any other source gives 0. Whatever the source, a stateFlag of
     * 1 forces 0.
     */
    public static byte computeFlag() {
        int val;
        switch (SourceState.sourceId) {
            case 1:
                // Holds when timeValue is 0, 1, 65536, 65537 or 65538, which give 7; any other
                // value gives 0.
                if (AudioSettings.timeValue - 65536 == 0 || 1 == AudioSettings.timeValue - 65536 || 2 == AudioSettings.timeValue - 65536 || AudioSettings.timeValue + 0 == 0 || 1 == AudioSettings.timeValue - 0) {
                    val = 7;
                    break;
                } else {
                    val = 0;
                    break;
                }
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
                val = 7;
                break;
            case 4:
                // Source 4 gives 7 only for alarm modes 1, 2 and 3.
                if (AlarmState.mode == 1 || AlarmState.mode == 2 || AlarmState.mode == 3) {
                    val = 7;
                    break;
                } else {
                    val = 0;
                    break;
                }
            case 11:
                val = 1;
                break;
            case 12:
                val = 4;
                break;
            case 13:
                val = 3;
                break;
            default:
                val = 0;
                break;
        }
        if (SourceState.stateFlag != 1) {
            return (byte) val;
        }
        return 0;
    }

    /**
     * Computes value * 10 / 8 - 1 in integer steps and caps results above 9 at 10. So 4 gives 4, 8
     * gives 9, 9 gives 10, and 0 gives -1.
     */
    public static int scaleValue(int value) {
        int raw = ((value * 10) / 8) - 1;
        if (raw > 9) {
            return 10;
        }
        return raw;
    }
}
