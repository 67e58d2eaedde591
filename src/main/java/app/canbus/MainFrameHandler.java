/*
 * Decodes CAN frames, chosen by the command byte at offset+1, into key events, camera actions,
 * numbered parameters, air-control zones, a cabin temperature and a display name. Commands 17 and
 * 33 look codes up in levelTable to produce key press and release pairs, each tracking its own
 * held index. Command 34 turns level changes into repeated key 7 or key 8 presses. A main-bus
 * event runs resetTask, which clears level state and posts tickTask; tickTask counts down from 5,
 * sending an MCU command on each tick until the count runs out. onRelease unregisters resetTask
 * and cancels tickTask.
 */
package app.canbus;

import bus.BusSender;
import bus.CanbusState;
import context.AirControl;
import context.BusEvents;
import context.SourceState;
import app.core.AppConfig;
import mcu.CommandSender;
import remote.BusBuffer;
import remote.CanResult;
import util.AppUtils;
import util.CanProtocol;

public class MainFrameHandler extends BaseModule {

    /**
     * Code from the latest enabled command 17 frame.
     */
    public int currentValue;
    /**
     * Held index for command 33; 255 means none is held, so a release before any press sends
     * nothing.
     */
    public int lastIndex = 255;     // last selected level table index
    /**
     * Level last seen in command 34; resetTask returns it to 0, so the next frame is compared
     * against 0.
     */
    public int lastLevel = 0;        // last reported level
    public int pendingCount = 0;
    /**
     * Command 33 code with bit 7 forced on, so it can only match table entries of 128 and above.
     */
    public int pendingValue;
    /**
     * Held index for command 17; it starts at 0 and is set to 255 after each release.
     */
    public int selectedIndex;

    /**
     * Ticks left for tickTask; it is restored to 5 by resetTask and again when the count runs out.
     */
    public int countdown = 5;

    // Level table: [code, keyCode] pairs
    public int[][] levelTable = new int[][]{
        {1, 7}, {2, 8}, {3, 12}, {4, 12}, {5, 18}, {6, 26},
        {7, -1}, {8, 3}, {9, 4}, {12, 2}, {13, 3}, {14, 4},
        {15, 29}, {16, 6}, {129, 25}, {130, 68}, {131, 67},
        {172, 2}, {191, 5}, {195, 12}, {197, 7}, {198, 8},
        {199, 18}, {200, 26}, {201, 21}, {202, 55}, {203, 1}
    };

    /**
     * Runs on each main-bus event, after registration in onInit.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            BusSender.postDelayedTask(tickTask);
            countdown = 5;
            lastLevel = 0;
            pendingCount = 0;
        }
    };

    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            // Starting from 5, the ticks that leave 4, 3, 2 and 1 send the MCU command; the tick
            // that reaches 0 cancels the task and restores 5.
            countdown--;
            if (countdown > 0) {
                CommandSender.sendMcuData(227, 2, 36, 4, 17);
            } else {
                BusSender.removeDelayedTask(tickTask);
                countdown = 5;
            }
        }
    };

    public MainFrameHandler() {
    }

    @Override
    public void onInit() {
        this.settings.packageNames = null;
        this.settings.type = 0;
        this.settings.level = 1;
        this.settings.enabled = 0;
        this.settings.flags = 0;
        BusEvents.mainBus.register(resetTask, 1);
    }

    @Override
    public void onRelease() {
        BusEvents.mainBus.unregister(resetTask);
        // tickTask is cancelled too, so no countdown keeps running after release.
        BusSender.removeDelayedTask(tickTask);
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        int ch1;
        int ch2;
        int zoneA;

        // Dispatch reads a signed byte, so 0xF0 appears below as case -16.
        switch (frame[offset + 1]) {
            case 17:
                int value0 = frame[offset + 4] & 255;
                int value1 = frame[offset + 5] & 255;
                // Bytes 57 then 1, with SourceState.state at 0, open the right camera, or refresh
                // it when its package is already on top. This check runs whether or not the CAN
                // bus state is enabled.
                if (value0 == 57 && value1 == 1 && SourceState.state == 0) {
                    if (!AppUtils.isPackageOnTop(AppConfig.rightCameraPackage)) {
                        CanbusFactory.openRightCamera();
                    } else if (AppUtils.isPackageOnTop(AppConfig.rightCameraPackage)) {
                        CanbusFactory.refreshRightCamera();
                    }
                }
                if (CanBusState.isEnabled()) {
                    int handledValue0 = frame[offset + 4];
                    int handledValue1 = frame[offset + 5];
                    currentValue = handledValue0 & 255;

                    int i = 0;
                    while (i < this.levelTable.length) {
                        if (currentValue != this.levelTable[i][0]) {
                            i++;
                        } else {
                            if (currentValue != 0) {
                                selectedIndex = i;
                            }
                            break;
                        }
                    }

                    // The byte at offset+5 is the press flag. A nonzero flag presses the key for
                    // the code at offset+4, and zero releases the held key. For example, code 5
                    // with flag 1 sends key 18 with 0, and a later flag 0 sends key 18 with 1.
                    if ((handledValue1 & 255) != 0) {
                        if (i < this.levelTable.length) {
                            BusSender.sendKey(this.levelTable[i][1], 0);
                        }
                    } else {
                        if (selectedIndex < this.levelTable.length && selectedIndex != 255) {
                            BusSender.sendKey(this.levelTable[selectedIndex][1], 1);
                        }
                        selectedIndex = 255;
                    }

                    // Passes the bytes at offset+9 and offset+8, in that order, to the
                    // steering-angle helper along with true and 540; this happens only in the
                    // enabled branch.
                    CanbusFactory.sendSteerAngleSigned16(frame[offset + 9], frame[offset + 8], true, 540);
                    return;
                }
                return;
            case 18:
                int val2 = frame[offset + 4];
                // reverseFlag swaps which of bits 7 and 6 drives params 1 and 2; bits 5 to 3
                // always go to params 3 to 5.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (val2 >> 7) & 1);
                    CanbusFactory.sendParam(2, (val2 >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (val2 >> 6) & 1);
                    CanbusFactory.sendParam(2, (val2 >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (val2 >> 5) & 1);
                CanbusFactory.sendParam(4, (val2 >> 4) & 1);
                CanbusFactory.sendParam(5, (val2 >> 3) & 1);
                return;
            case 33:
                if (CanBusState.isEnabled()) {
                    int rawTemp1 = frame[offset + 2];
                    int rawTemp2 = frame[offset + 3];

                    // Forcing bit 7 maps raw codes into the upper table entries: raw 1 becomes
                    // 129, which is index 14 and key 25. Raw 0 becomes 128, which is not in the
                    // table, so a nonzero flag sends nothing for it.
                    pendingValue = (rawTemp1 & 255) | 128;
                    int i2 = 0;
                    while (i2 < this.levelTable.length) {
                        if (pendingValue != this.levelTable[i2][0]) {
                            i2++;
                        } else {
                            if (pendingValue != 0) {
                                lastIndex = i2;
                            }
                            break;
                        }
                    }

                    // The byte at offset+3 is the press flag; zero releases the key at lastIndex,
                    // if one is held.
                    if ((rawTemp2 & 255) != 0) {
                        if (i2 < this.levelTable.length) {
                            BusSender.sendKey(this.levelTable[i2][1], 0);
                        }
                    } else {
                        if (lastIndex < this.levelTable.length && lastIndex != 255) {
                            BusSender.sendKey(this.levelTable[lastIndex][1], 1);
                        }
                        lastIndex = 255;
                    }
                    return;
                }
                return;
            case 34:
                if (CanBusState.isEnabled()) {
                    int ch1Rear = frame[offset + 2];
                    int ch2Rear = frame[offset + 3];
                    // Acts only when the first byte is 1 and the level has changed. Each step up
                    // sends a key 7 press and each step down a key 8 press, followed by one
                    // release. Going from 2 to 5 sends three key 7 presses, then a key 7 release.
                    if (ch1Rear == 1 && ch2Rear != lastLevel) {
                        if (ch2Rear > lastLevel) {
                            for (int i3 = 0; i3 < ch2Rear - lastLevel; i3++) {
                                BusSender.sendKey(7, 0);
                            }
                            BusSender.sendKey(7, 1);
                        } else if (ch2Rear < lastLevel) {
                            for (int i4 = 0; i4 < lastLevel - ch2Rear; i4++) {
                                BusSender.sendKey(8, 0);
                            }
                            BusSender.sendKey(8, 1);
                        }
                        lastLevel = ch2Rear;
                        return;
                    }
                    return;
                }
                return;
            case 49:
                // Single bits go to params 10, 13, 11, 14, 16 and 65; bit 4 of the second byte is
                // inverted for param 12, so a 0 bit sends 1.
                byte b = frame[offset + 2];
                CanbusFactory.sendParam(10, (b >> 6) & 1);
                CanbusFactory.sendParam(13, (b >> 3) & 1);
                int ch3 = frame[offset + 3];
                CanbusFactory.sendParam(11, (ch3 >> 6) & 1);
                int zoneMode = (ch3 >> 4) & 1;
                CanbusFactory.sendParam(12, zoneMode == 0 ? 1 : 0);
                CanbusFactory.sendParam(14, (ch3 >> 2) & 1);
                int zoneB = frame[offset + 4];
                CanbusFactory.sendParam(16, (zoneB >> 5) & 1);
                CanbusFactory.sendParam(65, (zoneB >> 4) & 1);
                // The byte at offset+6 selects the flags for params 18, 19 and 20: 3 gives 0,0,1;
                // 5 gives 0,1,1; 6 gives 0,1,0; 12 gives 1,0,1; any other value clears all three.
                switch (frame[offset + 6]) {
                    case 3:
                        ch1 = 0;
                        ch2 = 0;
                        zoneA = 1;
                        break;
                    case 5:
                        ch1 = 0;
                        zoneA = 1;
                        ch2 = 1;
                        break;
                    case 6:
                        ch1 = 0;
                        zoneA = 0;
                        ch2 = 1;
                        break;
                    case 12:
                        ch1 = 1;
                        zoneA = 1;
                        ch2 = 0;
                        break;
                    default:
                        ch1 = 0;
                        zoneA = 0;
                        ch2 = 0;
                        break;
                }
                CanbusFactory.sendParam(18, ch1);
                CanbusFactory.sendParam(19, ch2);
                CanbusFactory.sendParam(20, zoneA);
                int zoneB2 = frame[offset + 7] & 255;
                // Capped at 8, so 12 is sent as 8.
                if (zoneB2 > 8) {
                    zoneB2 = 8;
                }
                CanbusFactory.sendParam(21, zoneB2);
                int zoneC2 = frame[offset + 8];
                // Compared as a signed byte: 0xFF sends -3 and 0xFE sends -2 to both params 27 and
                // 28; any other byte goes to both as an unsigned value.
                if (zoneC2 == -1) {
                    CanbusFactory.sendParam(27, -3);
                    CanbusFactory.sendParam(28, -3);
                } else if (zoneC2 == -2) {
                    CanbusFactory.sendParam(27, -2);
                    CanbusFactory.sendParam(28, -2);
                } else {
                    int halfTemp = zoneC2 & 255;
                    CanbusFactory.sendParam(27, halfTemp);
                    CanbusFactory.sendParam(28, halfTemp);
                }
                if (CanBusState.isEnabled()) {
                    // The cabin temperature byte at offset+13 is forwarded only when enabled.
                    int halfTemp2 = frame[offset + 13] & 255;
                    sendTemperature(halfTemp2);
                    return;
                }
                return;
            case 65:
                int airByte1 = frame[offset + 2] & 255;
                int airByte2 = frame[offset + 3] & 255;
                int airByte3 = frame[offset + 4] & 255;
                int airByte4 = frame[offset + 5] & 255;
                int airByte5 = frame[offset + 6] & 255;
                int airByte6 = frame[offset + 7] & 255;
                int airByte7 = frame[offset + 8] & 255;
                int airByte8 = frame[offset + 9] & 255;
                // The bytes at offset+2 to offset+9 each set one zone: zones 1, 4, 5 and 8 use
                // mapLevelA, zones 2 and 3 use mapLevelC, and zones 6 and 7 use mapLevelB.
                AirControl.setZone1(mapLevelA(airByte1));
                AirControl.setZone2(mapLevelC(airByte2));
                AirControl.setZone3(mapLevelC(airByte3));
                AirControl.setZone4(mapLevelA(airByte4));
                AirControl.setZone5(mapLevelA(airByte5));
                AirControl.setZone6(mapLevelB(airByte6));
                AirControl.setZone7(mapLevelB(airByte7));
                AirControl.setZone8(mapLevelA(airByte8));
                // Only the last four zone bytes decide the flag. All zero clears it. Otherwise,
                // when SourceState.state is 0, the flag is set, CanbusState's countdown is armed
                // at 4 and its task is posted.
                if (frame[offset + 6] == 0 && frame[offset + 7] == 0 && frame[offset + 8] == 0 && frame[offset + 9] == 0) {
                    AirControl.setZoneFlag(0);
                    return;
                } else {
                    if (SourceState.state == 0) {
                        AirControl.setZoneFlag(1);
                        CanbusState.countdown = 4;
                        BusSender.postDelayedTask(CanbusState.countdownTask);
                        return;
                    }
                    return;
                }
            case -16:
                // The bytes after the two header bytes become the display name, decoded with the
                // platform default charset; a length below 2 makes the String constructor throw.
                CanbusFactory.setDisplayName(new String(frame, offset + 2, length - 2));
                return;
            default:
                return;
        }
    }

    public static void sendTemperature(int value) {
        int val = value & 255;

        // 255 means no value; others map to 1000 + (value - 80) * 5
        int result = 0;
        // Both branches equal 600 + 5 × val. For example, 21 gives 1000 − 290 − 5 = 705, and 40
        // gives 1000 − 200 = 800. The 255 marker leaves result at 0.
        if (val != 255) {
            int quotient = val / 2;
            int remainder = val % 2;
            if (val < 40) {
                int base = 1000;
                if (remainder > 0) {
                    result = base - (((40 - quotient) - 1) * 10) - (remainder * 5);
                } else {
                    result = base - ((40 - quotient) * 10);
                }
            } else {
                result = 1000 + ((quotient - 40) * 10) + (remainder * 5);
            }
        }

        // Drops the 0 from the 255 marker and the 600 from val 0, so only values 1 to 254 are
        // sent, as 605 to 1870.
        if (result > 600) {
            AirControl.setTemperature(result);
        }
    }

    /**
     * Codes 1 to 3 give 0, 4 and 8; any other code, including 0, gives 15.
     */
    public static int mapLevelA(int code) {
        switch (code) {
            case 1: return 0;
            case 2: return 4;
            case 3: return 8;
            default: return 15;
        }
    }

    /**
     * Codes 1 to 5 give the even steps 0 to 8; any other code gives 15.
     */
    public static int mapLevelB(int code) {
        switch (code) {
            case 1: return 0;
            case 2: return 2;
            case 3: return 4;
            case 4: return 6;
            case 5: return 8;
            default: return 15;
        }
    }

    /**
     * Codes 1 to 7 give 0, 2, 3, 4, 6, 7 and 9; any other code gives 15.
     */
    public static int mapLevelC(int code) {
        switch (code) {
            case 1: return 0;
            case 2: return 2;
            case 3: return 3;
            case 4: return 4;
            case 5: return 6;
            case 6: return 7;
            case 7: return 9;
            default: return 15;
        }
    }

    @Override
    public void sendValues(int flags, int[] intValues, float[] floatValues, String[] stringValues) {
    }

    @Override
    public CanResult queryState(int flags, int[] intValues, float[] floatValues, String[] stringValues) {
        // Always returns null; sendValues above ignores its input.
        return null;
    }

    @Override
    public void registerCallbackWithMask(BusBuffer callback, int mask, int flags) {
        // Only masks 0 to 97 are answered with the stored slot value for that mask; others are
        // ignored.
        if (mask >= 0 && mask < 98) {
            CanProtocol.sendInts(callback, mask, CanBusState.slotValues[mask]);
        }
    }
}
