/*
 * Decodes incoming bus frames, selected by the byte after the start index, into key events,
 * numbered parameter updates, level readings, a display name and reverse-view state, and encodes
 * outgoing commands through SerialDeviceSetup.sendMcuData. onInit fills the module settings
 * according to CanBusState.lastSource and registers initRunnable on the event bus. That runnable
 * arms a countdown and posts tickRunnable, which sends a frame chosen by the source while the
 * countdown stays above zero. Key press and release frames share matchedIndex, and reverse-view
 * frames share lastFlag. onRelease unregisters the runnable and removes any pending tick.
 */
package app.canbus;

import android.os.SystemProperties;

import app.App;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.core.SystemController;
import app.core.SystemServices;
import ipc.BusBuffer;
import app.ipc.CallbackDispatcher;
import ipc.CanResult;
import protocol.SerialDeviceSetup;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;
import app.settings.MainController;

public class CanbusController9 extends BaseModule {
    /**
     * Receives the unsigned key byte of each key frame; it keeps its last value between frames.
     */
    public int selector = 255;
    // Pairs of {CAN key code, key code sent to the system}
    public int[][] codeMap = {
            {1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 18}, {6, 26}, {8, 3}, {9, 4}, {12, 2}, {13, 34}, {14, 35}, {15, 29}, {16, 6}
    };
    /**
     * Starts at -1, which no unsigned byte can equal, so the first reverse-view frame always gets
     * through the change check.
     */
    public int lastFlag = -1;
    /**
     * Table index of the key that was last pressed; a release frame reads it, and it is set to 255
     * after each release.
     */
    public int matchedIndex;
    /**
     * Counts the runs of tickRunnable that remain before it stops.
     */
    public int countdown = 0;
    /**
     * Runs when the event bus fires the event it was registered for in onInit. It posts one tick
     * and sets the countdown to 5.
     */
    public Runnable initRunnable = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.post(tickRunnable);
            countdown = 5;
        }
    };
    /**
     * Each run decrements the countdown first. With the value 5 set by initRunnable, a run leaves
     * 4 and sends a frame. The run that brings it to zero or below sends nothing, removes pending
     * ticks and resets the count to 5.
     */
    public Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            countdown--;
            if (countdown > 0) {
                // Frames go out only while DataState.accOn is 1. A lastSource that matches none of
                // the cases sends nothing.
                if (DataState.accOn == 1) {
                    switch (CanBusState.lastSource) {
                        case 5833148:
                            // All five variants share the leading bytes and the last byte. Only
                            // the fourth byte, 1 to 5, depends on the source.
                            SerialDeviceSetup.sendMcuData(227, 2, 36, 2, 81);
                            break;
                        case 5898684:
                            SerialDeviceSetup.sendMcuData(227, 2, 36, 3, 81);
                            break;
                        case 5964220:
                            SerialDeviceSetup.sendMcuData(227, 2, 36, 4, 81);
                            break;
                        case 6029756:
                            SerialDeviceSetup.sendMcuData(227, 2, 36, 5, 81);
                            break;
                        case 14942651:
                        case 15008187:
                            SerialDeviceSetup.sendMcuData(227, 2, 36, 1, 81);
                            break;
                    }
                }
            } else {
                CanbusKeys.removeCallbacks(tickRunnable);
                countdown = 5;
            }
        }
    };

    @Override
    public void onInit() {
        // Clears every setting first, so that values left from an earlier init cannot remain for a
        // source that the switch below does not handle.
        settings.packages = null;
        settings.enabled = 1;
        settings.displayType = 0;
        settings.keyType = 0;
        settings.touchType = 0;
        settings.panelType = 0;
        settings.layoutType = 0;
        settings.sourceType = 0;

        // Registration is undone in onRelease.
        ChannelTable.EventBus.register(initRunnable, 1);

        // Only the first source also switches the layout. The next three set only the package
        // list, and 15008187 sets only sourceType. Other sources keep the defaults above.
        switch (CanBusState.lastSource) {
            case 5833148:
                settings.packages = new String[]{"com.valdetra.canbus"};
                settings.layoutType = 1;
                break;
            case 5898684:
            case 5964220:
            case 6029756:
                settings.packages = new String[]{"com.valdetra.canbus"};
                break;
            case 15008187:
                settings.sourceType = 2;
                break;
        }
        // In Android, orientation value 1 is portrait. The check runs after the switch, so
        // portrait overrides the layoutType of 1 set for the first source.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            settings.layoutType = 0;
        }


    }

    @Override
    public void sendValues(int i, int[] iArr, float[] fArr, String[] strArr) {
        int i2;
        switch (i) {
            case 0:
                // Cases 0 and 1 forward the first two ints unchanged and differ only in the
                // command byte, 61 or 173.
                SerialDeviceSetup.sendMcuData(227, 2, 61, iArr[0], iArr[1]);
                return;
            case 1:
                SerialDeviceSetup.sendMcuData(227, 2, 173, iArr[0], iArr[1]);
                return;
            case 1003:
                // Sends the same command with last byte 1 and then with 0, with a 150 ms wait
                // between them.
                SerialDeviceSetup.sendMcuData(227, 3, 250, 255, 6, 1);
                SystemController.sleepQuietly(150L);
                SerialDeviceSetup.sendMcuData(227, 3, 250, 255, 6, 0);
                return;
            case 1029:
                // The code below reads iArr[0] to iArr[2].
                if (hasLength(iArr, 2)) {
                    // Scales x to the range 0–1023 of the screen width with integer division. With
                    // width 1024 and x 512, the result is 511.
                    int width2 = (iArr[1] * 1023) / SystemServices.getWidth();
                    int height = (iArr[2] * 1000) / SystemServices.getHeight();
                    // In portrait, y is scaled against a fixed divisor of 520, or 900 when the
                    // width is 1200, in place of the screen height. For example, y 260 gives 500.
                    if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                        i2 = (iArr[2] * 1000) / 520;
                        if (SystemServices.getWidth() == 1200) {
                            i2 = (iArr[2] * 1000) / 900;
                        }
                    } else {
                        i2 = height;
                    }
                    // iArr[0] 0 sends flag byte 1, and iArr[0] 1 sends flag byte 0. Any other
                    // value sends nothing. Both coordinates are split into a high and a low byte,
                    // so 600 goes out as 2 and 88.
                    if (iArr[0] == 0) {
                        SerialDeviceSetup.sendMcuData(227, 6, 44, 1, (width2 >> 8) & 255, width2 & 255, (i2 >> 8) & 255, i2 & 255, 0);
                        return;
                    } else {
                        if (iArr[0] == 1) {
                            SerialDeviceSetup.sendMcuData(227, 6, 44, 0, (width2 >> 8) & 255, width2 & 255, (i2 >> 8) & 255, i2 & 255, 0);
                            return;
                        }
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void parseFrame(byte[] raw, int startIdx, int len) {
        // The selector is a signed byte, so codes at or above 0x80 appear as the negative cases
        // below. Case order does not matter, because each case returns.
        switch (raw[startIdx + 1]) {
            case 17:
                this.selector = raw[startIdx + 4] & 255;
                int i = 0;
                // Find the table entry for the pressed key
                while (true) {
                    // The loop stops on the first matching row or when i reaches the table length.
                    // In that second case i equals codeMap.length and no key is sent on press. For
                    // example, selector 3 stops at i = 2, which maps to key 12.
                    if (i < this.codeMap.length) {
                        if (this.selector != this.codeMap[i][0]) {
                            i++;
                            continue;
                        }
                        // matchedIndex changes only on a match with a nonzero selector, so an
                        // unknown key leaves the previous index in place.
                        if (this.selector != 0) {
                            this.matchedIndex = i;
                        }
                    }
                    break;
                }
                // Byte 5 is 1 on press and 0 on release. Any other value sends no key and leaves
                // matchedIndex alone.
                if ((raw[startIdx + 5] & 255) == 1) {
                    if (i < this.codeMap.length) {
                        CanbusKeys.sendKey(this.codeMap[i][1], 0);
                    }
                } else if ((raw[startIdx + 5] & 255) == 0) {
                    // The release sends the key remembered from the press, not the key in the
                    // current frame, and then resets the index to 255 so a repeated release sends
                    // nothing.
                    if (this.matchedIndex < this.codeMap.length && this.matchedIndex != 255) {
                        CanbusKeys.sendKey(this.codeMap[this.matchedIndex][1], 1);
                    }
                    this.matchedIndex = 255;
                }
                // When CanBusState.reverseFlag is nonzero, bits 6 and 7 of byte 6 swap between
                // parameters 1 and 2. The remaining bits go to fixed parameters.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (raw[startIdx + 6] >> 6) & 1);
                    CanbusFactory.sendParam(2, (raw[startIdx + 6] >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (raw[startIdx + 6] >> 7) & 1);
                    CanbusFactory.sendParam(2, (raw[startIdx + 6] >> 6) & 1);
                }
                CanbusFactory.sendParam(3, (raw[startIdx + 6] >> 4) & 1);
                CanbusFactory.sendParam(4, (raw[startIdx + 6] >> 5) & 1);
                CanbusFactory.sendParam(5, (raw[startIdx + 6] >> 3) & 1);
                CanbusFactory.sendParam(0, (raw[startIdx + 6] >> 2) & 1);
                // Passes byte 9 before byte 8, with true and 540, to the helper.
                CanbusFactory.sendSteerAngleSigned16(raw[startIdx + 9] & 255, raw[startIdx + 8] & 255, true, 540);
                return;
            case 49:
                CanbusFactory.sendParam(10, (raw[startIdx + 2] >> 6) & 1);
                CanbusFactory.sendParam(53, (raw[startIdx + 2] >> 5) & 1);
                CanbusFactory.sendParam(13, (raw[startIdx + 2] >> 3) & 1);
                CanbusFactory.sendParam(62, (raw[startIdx + 2] >> 2) & 1);
                CanbusFactory.sendParam(11, (raw[startIdx + 3] >> 6) & 1);
                CanbusFactory.sendParam(12, (raw[startIdx + 3] >> 4) & 1);
                CanbusFactory.sendParam(16, (raw[startIdx + 4] >> 5) & 1);
                CanbusFactory.sendParam(65, (raw[startIdx + 4] >> 4) & 1);
                // Parameters 29 to 32 take two-bit fields with values 0 to 3. Each of the others
                // takes a single bit.
                CanbusFactory.sendParam(29, (raw[startIdx + 4] >> 0) & 3);
                CanbusFactory.sendParam(30, (raw[startIdx + 4] >> 2) & 3);
                CanbusFactory.sendParam(31, (raw[startIdx + 5] >> 4) & 3);
                CanbusFactory.sendParam(32, (raw[startIdx + 5] >> 6) & 3);
                // Maps the low nibble of byte 6 to flags. Nibble 1 sets only parameter 49. The
                // other listed values set a pattern on 18, 19 and 20; for example, 5 gives 0, 1,
                // 1. Unlisted values clear all four parameters.
                switch (raw[startIdx + 6] & 15) {
                    case 1:
                        CanbusFactory.sendParam(49, 1);
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(19, 0);
                        CanbusFactory.sendParam(20, 0);
                        break;
                    case 3:
                        CanbusFactory.sendParam(49, 0);
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(19, 0);
                        CanbusFactory.sendParam(20, 1);
                        break;
                    case 5:
                        CanbusFactory.sendParam(49, 0);
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(19, 1);
                        CanbusFactory.sendParam(20, 1);
                        break;
                    case 6:
                        CanbusFactory.sendParam(49, 0);
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(19, 1);
                        CanbusFactory.sendParam(20, 0);
                        break;
                    case 11:
                        CanbusFactory.sendParam(49, 0);
                        CanbusFactory.sendParam(18, 1);
                        CanbusFactory.sendParam(19, 0);
                        CanbusFactory.sendParam(20, 0);
                        break;
                    case 12:
                        CanbusFactory.sendParam(49, 0);
                        CanbusFactory.sendParam(18, 1);
                        CanbusFactory.sendParam(19, 0);
                        CanbusFactory.sendParam(20, 1);
                        break;
                    case 13:
                        CanbusFactory.sendParam(49, 0);
                        CanbusFactory.sendParam(18, 1);
                        CanbusFactory.sendParam(19, 1);
                        CanbusFactory.sendParam(20, 0);
                        break;
                    case 14:
                        CanbusFactory.sendParam(49, 0);
                        CanbusFactory.sendParam(18, 1);
                        CanbusFactory.sendParam(19, 1);
                        CanbusFactory.sendParam(20, 1);
                        break;
                    default:
                        CanbusFactory.sendParam(49, 0);
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(19, 0);
                        CanbusFactory.sendParam(20, 0);
                        break;
                }
                // The raw nibble is also sent on its own. The second switch repeats the same
                // mapping for parameters 50 and 22 to 24.
                CanbusFactory.sendParam(77, raw[startIdx + 6] & 15);
                switch (raw[startIdx + 6] & 15) {
                    case 1:
                        CanbusFactory.sendParam(50, 1);
                        CanbusFactory.sendParam(22, 0);
                        CanbusFactory.sendParam(23, 0);
                        CanbusFactory.sendParam(24, 0);
                        break;
                    case 3:
                        CanbusFactory.sendParam(50, 0);
                        CanbusFactory.sendParam(22, 0);
                        CanbusFactory.sendParam(23, 0);
                        CanbusFactory.sendParam(24, 1);
                        break;
                    case 5:
                        CanbusFactory.sendParam(50, 0);
                        CanbusFactory.sendParam(22, 0);
                        CanbusFactory.sendParam(23, 1);
                        CanbusFactory.sendParam(24, 1);
                        break;
                    case 6:
                        CanbusFactory.sendParam(50, 0);
                        CanbusFactory.sendParam(22, 0);
                        CanbusFactory.sendParam(23, 1);
                        CanbusFactory.sendParam(24, 0);
                        break;
                    case 11:
                        CanbusFactory.sendParam(50, 0);
                        CanbusFactory.sendParam(22, 1);
                        CanbusFactory.sendParam(23, 0);
                        CanbusFactory.sendParam(24, 0);
                        break;
                    case 12:
                        CanbusFactory.sendParam(50, 0);
                        CanbusFactory.sendParam(22, 1);
                        CanbusFactory.sendParam(23, 0);
                        CanbusFactory.sendParam(24, 1);
                        break;
                    case 13:
                        CanbusFactory.sendParam(50, 0);
                        CanbusFactory.sendParam(22, 1);
                        CanbusFactory.sendParam(23, 1);
                        CanbusFactory.sendParam(24, 0);
                        break;
                    case 14:
                        CanbusFactory.sendParam(50, 0);
                        CanbusFactory.sendParam(22, 1);
                        CanbusFactory.sendParam(23, 1);
                        CanbusFactory.sendParam(24, 1);
                        break;
                    default:
                        CanbusFactory.sendParam(50, 0);
                        CanbusFactory.sendParam(22, 0);
                        CanbusFactory.sendParam(23, 0);
                        CanbusFactory.sendParam(24, 0);
                        break;
                }
                CanbusFactory.sendParam(21, raw[startIdx + 7] & 255);
                int i2 = raw[startIdx + 9] & 255;
                int i3 = raw[startIdx + 8] & 255;
                // When the system property is true, the bytes for parameters 27 and 28 swap.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    i2 = raw[startIdx + 8] & 255;
                    i3 = raw[startIdx + 9] & 255;
                }
                // 254 and 255 are sent as the markers -2 and -3. Any other value is multiplied by
                // 5, so 44 becomes 220.
                if (i2 == 254) {
                    CanbusFactory.sendParam(27, -2);
                } else if (i2 == 255) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, i2 * 5);
                }
                if (i3 == 254) {
                    CanbusFactory.sendParam(28, -2);
                } else if (i3 == 255) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    CanbusFactory.sendParam(28, i3 * 5);
                }
                int i4 = raw[startIdx + 13] & 255;
                // 0 and 255 both give a reading of 0. Any other value v gives v*5+600, so 20 gives
                // 700.
                if (i4 != 255 && i4 != 0) {
                    MainControl.setScaledReading((i4 * 5) + 600);
                    return;
                } else {
                    MainControl.setScaledReading(0);
                    return;
                }
            case -16:
                // Reads len-2 bytes from startIdx+2 with the platform default charset, so the
                // frame must extend len bytes from startIdx.
                CanbusFactory.setDisplayName(new String(raw, startIdx + 2, len - 2));
                return;
            case 65:
                // Bytes 2 to 5 set the primary levels. The outer two bytes go through decodeLevel
                // and the inner two through encodeTurbo.
                MainControl.setPrimaryLevel1(CommandPackets.decodeLevel(raw[startIdx + 2] & 255));
                MainControl.setPrimaryLevel2(CommandPackets.encodeTurbo(raw[startIdx + 3] & 255));
                MainControl.setPrimaryLevel3(CommandPackets.encodeTurbo(raw[startIdx + 4] & 255));
                MainControl.setPrimaryLevel4(CommandPackets.decodeLevel(raw[startIdx + 5] & 255));
                int i5 = raw[startIdx + 6] & 255;
                int i6 = raw[startIdx + 7] & 255;
                int i7 = raw[startIdx + 8] & 255;
                int i8 = raw[startIdx + 9] & 255;
                // All 0xFF means the values are not available
                if (i5 == 255 && i6 == 255 && i7 == 255 && i8 == 255) {
                    MainControl.setSecondaryVisible(0);
                } else if ((CommandPackets.lastLevel1 != i5 || CommandPackets.lastLevel2 != i6 || CommandPackets.lastLevel3 != i7 || CommandPackets.lastLevel4 != i8) && DataState.popupDisabled == 0) {
                    MainControl.setSecondaryVisible(1);
                    CommandPackets.popupCountdown = 4;
                    CanbusKeys.post(CommandPackets.countdownTask);
                }
                // These are stored even when all four bytes are 255, so the next valid frame
                // counts as a change.
                CommandPackets.lastLevel1 = i5;
                CommandPackets.lastLevel2 = i6;
                CommandPackets.lastLevel3 = i7;
                CommandPackets.lastLevel4 = i8;
                MainControl.setSecondaryLevel1(CommandPackets.decodeLevel(raw[startIdx + 6] & 255));
                MainControl.setSecondaryLevel2(CommandPackets.encodeTurbo(raw[startIdx + 7] & 255));
                MainControl.setSecondaryLevel3(CommandPackets.encodeTurbo(raw[startIdx + 8] & 255));
                MainControl.setSecondaryLevel4(CommandPackets.decodeLevel(raw[startIdx + 9] & 255));
                return;
            default:
                return;
            case -24:
                // Acts only for source 15008187, and only when byte 5 differs from the value
                // stored by the previous frame, so repeated frames do nothing.
                if (CanBusState.lastSource == 15008187 && this.lastFlag != (raw[startIdx + 5] & 255)) {
                    this.lastFlag = raw[startIdx + 5] & 255;
                    // With the 360 camera enabled, the state goes to a screen option. Otherwise it
                    // goes to setArmBackCar. In both paths, only the value 1 counts as on.
                    if (CanbusFactory.isCamera360Enabled()) {
                        if (this.lastFlag == 1) {
                            MainController.getInstance().updateScreenOption(131072, true);
                            return;
                        } else {
                            MainController.getInstance().updateScreenOption(131072, false);
                            return;
                        }
                    } else if (this.lastFlag == 1) {
                        CanbusFactory.setArmBackCar(1);
                        return;
                    } else {
                        CanbusFactory.setArmBackCar(0);
                        return;
                    }
                }
                return;
            case -90:
                // Bytes 2 to 7 go unchanged to parameters 98 to 103. Bits 1 and 0 of byte 8 go to
                // 104 and 105.
                CanbusFactory.sendParam(98, raw[startIdx + 2] & 255);
                CanbusFactory.sendParam(99, raw[startIdx + 3] & 255);
                CanbusFactory.sendParam(100, raw[startIdx + 4] & 255);
                CanbusFactory.sendParam(101, raw[startIdx + 5] & 255);
                CanbusFactory.sendParam(102, raw[startIdx + 6] & 255);
                CanbusFactory.sendParam(103, raw[startIdx + 7] & 255);
                CanbusFactory.sendParam(104, (raw[startIdx + 8] >> 1) & 1);
                CanbusFactory.sendParam(105, (raw[startIdx + 8] >> 0) & 1);
                return;
        }
    }

    @Override
    public void onRelease() {
        // Undoes the registration from onInit and cancels a tick that has been posted but has not
        // run.
        ChannelTable.EventBus.unregister(initRunnable);
        CanbusKeys.removeCallbacks(tickRunnable);
    }

    @Override // canbus.BaseModule
    public CanResult queryState(int i, int[] iArr, float[] fArr, String[] strArr) {
        // Answers every query with null.
        return null;
    }

    @Override // canbus.BaseModule
    public void registerCallbackWithMask(BusBuffer bufferObj, int maskIndex, int enable) {
        // Accepts only slots 0 to 105, the highest being the last parameter number sent above. The
        // value of enable is not read.
        if (maskIndex < 0 || maskIndex >= 106) {
            return;
        }
        // Sends the stored value of the slot back to the caller's buffer right away.
        CallbackDispatcher.notifyValue(bufferObj, maskIndex, CanBusState.slotValues[maskIndex]);
    }
}
