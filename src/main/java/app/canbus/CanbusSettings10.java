/*
 * Turns incoming vehicle bus frames into key presses, numbered parameter updates, climate-panel
 * display values, right-camera switching and a display name. It also pushes a chosen level and the
 * local clock time to the MCU. onInit configures the module, registers the log store, queues the
 * time-sync task, re-applies the saved level and registers resetTask with the event dispatcher;
 * onRelease undoes the log, queue and dispatcher registrations. parseFrame switches on the byte
 * after offset. The key frames share codeMap, and frame 34 compares against level, which resetTask
 * zeroes. sendValues and onInit both go through applyLevel, which keeps the level in slot 1 of
 * log.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.Time;

import appcontext.AirControl;
import app.settings.DataState;
import appcontext.EventBus;
import canbuslib.BusBuffer;
import canbuslib.CanResult;
import cancommands.BusSender;
import cancommands.CanbusState;
import app.core.AppConfig;
import messagesender.CommandSender;
import app.util.AppLauncher;
import servicehub.CanProtocol;
import servicehub.TraceLog;

public class CanbusSettings10 extends BaseModule {
    public final int type = 1;

    public TraceLog log;
    public int valueIndex;
    public int rawValue;
    public int altRawValue;
    /**
     * Starts at 255, the value meaning that no frame-33 key is held; it is reset to 255 after
     * every frame-33 release.
     */
    public int lastIndex = 255;
    /**
     * Each row pairs an incoming button code (column 0) with the key code given to
     * BusSender.sendKey (column 1), and the first matching row wins. Frame 33 ORs its code with
     * 128, so it can only match rows from 129 up; for example 0x17 becomes 151 and sends key 34.
     */
    public int[][] codeMap = {
            {1, 7},
            {2, 8},
            {3, 12},
            {4, 12},
            {5, 18},
            {6, 26},
            {7, -1},
            {8, 3},
            {9, 4},
            {12, 2},
            {13, 3},
            {14, 4},
            {15, 29},
            {16, 6},
            {129, 0},
            {130, 3},
            {131, 4},
            {134, 6},
            {135, 21},
            {137, 12},
            {151, 34},
            {152, 35},
            {153, 32},
            {154, 33},
            {160, 1},
            {164, 54},
            {168, 18},
            {170, 29},
            {172, 2},
            {175, 5},
            {179, 24},
            {180, 18},
            {181, 26},
            {183, 55},
            {191, 5},
            {194, 38},
            {195, 12},
            {197, 7},
            {198, 8},
            {199, 18},
            {200, 26},
            {201, 21},
            {202, 55},
            {203, 1}
    };

    /**
     * Last value accepted from frame 34; the number of step keys sent is the difference from it.
     */
    public int level = 0;
    public int pending = 0;
    /**
     * Static, so the last value given to applyLevel is shared by all instances.
     */
    public static int lastSetLevel;
    /**
     * Registered under id 1 in onInit; when it runs, the next frame 34 counts its steps from 0
     * again.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            CanbusSettings10.this.level = 0;
            CanbusSettings10.this.pending = 0;
        }
    };
    public Runnable syncTimeTask = new Runnable() {
        @Override
        public void run() {
            // Uses the current timezone so the MCU receives local wall-clock hour, minute and
            // second, each of which fits in a byte.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            CommandSender.sendMcuData(227, 3, -75, (byte) time.hour, (byte) time.minute, (byte) time.second);
        }
    };

    public CanbusSettings10() {
        this.log = new TraceLog(getClass().getSimpleName(), 32);
    }

    /**
     * Gives null for every query type.
     */
    @Override public CanResult queryState(int type, int[] output, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void sendValues(int type, int[] values, float[] floats, String[] strings) {
        int clamped;
        // Only type 1005 with at least one value is handled; all other calls are ignored.
        if (type == 1005 && values != null && values.length > 0) {
            // Clamps to 0..2, then stores the value plus one back into the caller's array, so the
            // level sent is 1..3; for example 5 becomes 2 then 3, and -1 becomes 0 then 1.
            if (values[0] < 0) {
                clamped = 0;
            } else {
                clamped = 2;
                if (values[0] <= 2) {
                    clamped = values[0];
                }
            }
            values[0] = clamped + 1;
            applyLevel(values[0]);
        }
    }

    /**
     * Sends the level to the MCU first, then writes it to log slot 1 only if the stored value
     * differs, which avoids a redundant write on each call.
     */
    public final void applyLevel(int level) {
        lastSetLevel = level;
        CommandSender.sendMcuData(227, 2, -14, 10, (byte) level);
        int val = log.loadInt(1, 0);
        if (val != lastSetLevel) {
            log.setCachedInt(1, lastSetLevel);
        }
    }

    @Override public void registerCallbackWithMask(BusBuffer buf, int type, int mask) {
        // Only types 0..97 index CanBusState.slotValues; any other type sends nothing.
        if (type >= 0 && type < 98) {
            CanProtocol.sendInts(buf, type, CanBusState.slotValues[type]);
        }
    }

    @Override public void onInit() {
        ModuleConfig modCfg = this.settings;
        modCfg.packageNames = new String[]{"com.valdetra.canbus"};
        modCfg.connectMode = 0;
        modCfg.autoStart = 1;
        modCfg.keepRunning = 1;
        modCfg.logLevel = 0;
        log.register();
        CanbusFactory.addToQueueJ(syncTimeTask);
        // Re-sends the level saved in log slot 1, so the MCU gets the last chosen level at every
        // start.
        applyLevel(log.loadInt(1, 0));
        EventBus.dispatcher.register(resetTask, 1);
    }

    @Override public void parseFrame(byte[] data, int offset, int length) {
        byte b1;
        byte b2;
        int mapped;
        // The case labels -24 and -16 are the signed byte forms of 0xE8 and 0xF0.
        switch (data[offset + 1]) {
            case 17: {
                if (CanBusState.isEnabled()) {
                    // button state mapping
                    int idx = 0;
                    // The button code is byte 4 and the press state is byte 5. While byte 5 is
                    // non-zero, the matched row's key is sent with 0. Once byte 5 is zero, the
                    // remembered row's key is sent with 1 and then forgotten.
                    this.rawValue = data[offset + 4] & 255;
                    while (idx < codeMap.length) {
                        if (rawValue == codeMap[idx][0]) {
                            if (rawValue != 0) {
                                this.valueIndex = idx;
                            }
                            break;
                        }
                        idx++;
                    }
                    // When no row matches, idx equals codeMap.length, so no key is sent and
                    // valueIndex keeps its earlier row.
                    if ((data[offset + 5] & 255) != 0) {
                        if (idx < codeMap.length) {
                            BusSender.sendKey(codeMap[idx][1], 0);
                        }
                    } else {
                        if (valueIndex < codeMap.length && valueIndex != 255) {
                            BusSender.sendKey(codeMap[valueIndex][1], 1);
                        }
                        this.valueIndex = 255;
                    }
                    // The steering angle shares frame 17 with the button and is forwarded only
                    // when CanBusState.isEnabled() holds.
                    CanbusFactory.sendSteerAngleSigned16(data[offset + 9], data[offset + 8], true, 540);
                    return;
                }
                return;
            }
            case 18: {
                b1 = data[offset + 4];
                // reverseFlag swaps which of bits 7 and 6 feed params 1 and 2. For example, with
                // b1 = 0x80 and the flag 0, param 1 is 1 and param 2 is 0; with the flag set, the
                // two are swapped. Bits 5, 4 and 3 always go to params 3, 4 and 5.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (b1 >> 7) & 1);
                    CanbusFactory.sendParam(2, (b1 >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (b1 >> 6) & 1);
                    CanbusFactory.sendParam(2, (b1 >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (b1 >> 5) & 1);
                CanbusFactory.sendParam(4, (b1 >> 4) & 1);
                CanbusFactory.sendParam(5, (b1 >> 3) & 1);
                return;
            }
            case 33: {
                if (CanBusState.isEnabled()) {
                    // button state mapping (alternate frame type)
                    int idx = 0;
                    // Uses byte 2 as the code and byte 3 as the press state, and tracks the held
                    // row in lastIndex, so frames 17 and 33 each follow their own held key.
                    this.altRawValue = (data[offset + 2] & 255) | 128;
                    while (idx < codeMap.length) {
                        if (altRawValue == codeMap[idx][0]) {
                            if (altRawValue != 0) {
                                this.lastIndex = idx;
                            }
                            break;
                        }
                        idx++;
                    }
                    if ((data[offset + 3] & 255) != 0) {
                        if (idx < codeMap.length) {
                            BusSender.sendKey(codeMap[idx][1], 0);
                        }
                    } else {
                        if (lastIndex < codeMap.length && lastIndex != 255) {
                            BusSender.sendKey(codeMap[lastIndex][1], 1);
                        }
                        this.lastIndex = 255;
                    }
                    return;
                }
                return;
            }
            case 34: {
                if (CanBusState.isEnabled()) {
                    b1 = data[offset + 2];
                    b2 = data[offset + 3];
                    // Acts only when byte 2 is 1. For example, with level 2 and b2 = 5, key 7 is
                    // sent three times with 0 and once with 1, and level becomes 5. Bytes are
                    // signed, so a raw value of 128 or more compares as negative.
                    if (b1 == 1 && b2 != level) {
                        if (b2 > level) {
                            for (int i = 0; i < b2 - level; i++) {
                                BusSender.sendKey(7, 0);
                            }
                            BusSender.sendKey(7, 1);
                        } else if (b2 < level) {
                            for (int i = 0; i < level - b2; i++) {
                                BusSender.sendKey(8, 0);
                            }
                            BusSender.sendKey(8, 1);
                        }
                        level = b2;
                    }
                    return;
                }
                return;
            }
            case 49: {
                // Param 10 takes bit 6, param 14 takes bit 2, and param 11 is 1 if bit 0 or bit 1
                // is set. From byte 3, param 12 is 1 when bit 4 is clear and param 13 takes bit 3.
                // From byte 4, param 16 takes bit 5 and param 65 takes bit 4.
                b1 = data[offset + 2];
                CanbusFactory.sendParam(10, (b1 & 64) == 0 ? 0 : 1);
                CanbusFactory.sendParam(14, (b1 >> 2) & 1);
                CanbusFactory.sendParam(11, (b1 & 3) == 0 ? 0 : 1);
                b1 = data[offset + 3];
                CanbusFactory.sendParam(12, (b1 & 16) == 0 ? 1 : 0);
                CanbusFactory.sendParam(13, (b1 >> 3) & 1);
                b1 = data[offset + 4];
                CanbusFactory.sendParam(16, (b1 >> 5) & 1);
                CanbusFactory.sendParam(65, (b1 >> 4) & 1);
                b1 = data[offset + 6];
                // Byte 6 selects a combination of params 18, 19 and 20; any value not listed,
                // including 0 and 1, clears all three.
                switch (b1) {
                    case 2: {
                        CanbusFactory.sendParam(18, 1);
                        CanbusFactory.sendParam(19, 0);
                        CanbusFactory.sendParam(20, 0);
                        break;
                    }
                    case 3: {
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(19, 0);
                        CanbusFactory.sendParam(20, 1);
                        break;
                    }
                    case 4: {
                        CanbusFactory.sendParam(18, 1);
                        CanbusFactory.sendParam(19, 0);
                        CanbusFactory.sendParam(20, 1);
                        break;
                    }
                    case 5: {
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(19, 1);
                        CanbusFactory.sendParam(20, 1);
                        break;
                    }
                    case 6: {
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(19, 1);
                        CanbusFactory.sendParam(20, 0);
                        break;
                    }
                    case 7: {
                        CanbusFactory.sendParam(18, 1);
                        CanbusFactory.sendParam(19, 1);
                        CanbusFactory.sendParam(20, 0);
                        break;
                    }
                    case 10: {
                        CanbusFactory.sendParam(18, 1);
                        CanbusFactory.sendParam(19, 1);
                        CanbusFactory.sendParam(20, 1);
                        break;
                    }
                    default: {
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(19, 0);
                        CanbusFactory.sendParam(20, 0);
                        break;
                    }
                }
                // Caps byte 7 at 8, so a raw value of 12 sends 8.
                mapped = data[offset + 7] & 255;
                if (mapped > 8) {
                    mapped = 8;
                }
                CanbusFactory.sendParam(21, mapped);
                b2 = data[offset + 8];
                b1 = data[offset + 9];
                // The system property swaps bytes 8 and 9 before they feed params 27 and 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    b2 = data[offset + 9];
                    b1 = data[offset + 8];
                }
                // 0xFF, which reads as -1 once signed, sends -3; 0 sends -2; any other byte is
                // sent unsigned, so 0x20 sends 32.
                if (b2 == -1) {
                    CanbusFactory.sendParam(27, -3);
                } else if (b2 == 0) {
                    CanbusFactory.sendParam(27, -2);
                } else {
                    CanbusFactory.sendParam(27, b2 & 255);
                }
                if (b1 == -1) {
                    CanbusFactory.sendParam(28, -3);
                } else if (b1 == 0) {
                    CanbusFactory.sendParam(28, -2);
                } else {
                    CanbusFactory.sendParam(28, b1 & 255);
                }
                if (CanBusState.isEnabled()) {
                    // Byte 13 carries the temperature code; it is applied only when
                    // CanBusState.isEnabled() holds.
                    applyTemperatureCode(data[offset + 13] & 255);
                }
                return;
            }
            case 65: {
                // Bytes 2, 5, 6 and 9 go through mapDirection, bytes 3 and 4 through mapAirLevel,
                // and bytes 7 and 8 through mapIntensity.
                AirControl.setMainLeft(mapDirection(data[offset + 2] & 255));
                AirControl.setMainLeftInner(mapAirLevel(data[offset + 3] & 255));
                AirControl.setMainRightInner(mapAirLevel(data[offset + 4] & 255));
                AirControl.setMainRight(mapDirection(data[offset + 5] & 255));
                AirControl.setExtraLeft(mapDirection(data[offset + 6] & 255));
                AirControl.setExtraLeftInner(mapIntensity(data[offset + 7] & 255));
                AirControl.setExtraRightInner(mapIntensity(data[offset + 8] & 255));
                AirControl.setExtraRight(mapDirection(data[offset + 9] & 255));
                // If all four extra bytes are zero, the extra panel is hidden. Otherwise it is
                // shown, pendingMode is set to 4 and pendingAction runs, but only while
                // popupBlocked is 0. When popups are blocked, the shown state is left as it was.
                if (data[offset + 6] == 0 && data[offset + 7] == 0 && data[offset + 8] == 0 && data[offset + 9] == 0) {
                    AirControl.setExtraShown(0);
                    return;
                } else if (DataState.popupBlocked == 0) {
                    AirControl.setExtraShown(1);
                    CanbusState.pendingMode = 4;
                    BusSender.execute(CanbusState.pendingAction);
                    return;
                } else {
                    return;
                }
            }
            case -24: {
                if (CanBusState.lockState != 3) {
                    // This reverses the shift in sendValues: byte 3 minus one, clamped to 0..2,
                    // goes to param 1013. For example, 3 sends 2, and 0 gives -1, which sends 0.
                    int v = (data[offset + 3] & 255) - 1;
                    int clamped = 0;
                    if (v >= 0) {
                        clamped = 2;
                        if (v <= 2) {
                            clamped = v;
                        }
                    }
                    CanbusFactory.sendParam(1013, clamped);
                    int cam = data[offset + 4] & 255;
                    // A non-zero byte 4 enables the right camera unless its package is already on
                    // top; a zero byte refreshes it only while that package is on top.
                    if (cam != 0) {
                        if (!AppLauncher.isPackageOnTop(AppConfig.rightCameraPackage)) {
                            CanbusFactory.enableRightCamera();
                            return;
                        }
                        return;
                    } else if (AppLauncher.isPackageOnTop(AppConfig.rightCameraPackage)) {
                        CanbusFactory.refreshRightCamera();
                        return;
                    }
                    return;
                }
                return;
            }
            case -16: {
                // Decodes the bytes after the two header bytes with the platform default charset.
                // A length below 2 gives a negative count, which makes the String constructor
                // throw.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                return;
            }
            default: {
                return;
            }
        }
    }

    @Override public void onRelease() {
        // Undoes the three registrations made in onInit.
        log.release();
        CanbusFactory.removeFromQueueJ(syncTimeTask);
        EventBus.dispatcher.unregister(resetTask);
    }

    // each code step adds 5 to a base of 600; 255 means no value
    public static void applyTemperatureCode(int code) {
        // Both branches reduce to 600 + 5 × code. Code 3 gives half 1 and remainder 1, so base is
        // 38 and the result is 1000 − 380 − 5 = 615. Code 41 gives (20 − 40) × 10 + 1000 + 5 =
        // 805.
        int value = code & 255;
        if (value != 255) {
            int half = value / 2;
            int remainder = value % 2;
            if (value < 40) {
                int base = 40 - half;
                if (remainder > 0) {
                    base = 40 - half - 1;
                }
                value = 1000 - (base * 10) - (remainder * 5);
            } else {
                value = ((half - 40) * 10) + 1000 + (remainder * 5);
            }
        } else {
            value = 0;
        }
        // Only values above 600 are forwarded, so code 0 (600) and code 255 (0) leave the
        // temperature unchanged.
        if (value > 600) {
            AirControl.setTemperature(value);
        }
    }

    /**
     * Maps codes 1, 2 and 3 to 0, 4 and 8; every other code, including 0, gives 15.
     */
    public static int mapDirection(int code) {
        switch (code) {
            case 1:
                return 0;
            case 2:
                return 4;
            case 3:
                return 8;
            default:
                return 15;
        }
    }

    /**
     * Maps codes 1 to 5 onto the even steps 0 to 8; any other code gives 15.
     */
    public static int mapIntensity(int code) {
        switch (code) {
            case 1:
                return 0;
            case 2:
                return 2;
            case 3:
                return 4;
            case 4:
                return 6;
            case 5:
                return 8;
            default:
                return 15;
        }
    }

    /**
     * Maps codes 1 to 7 to 0, 2, 3, 4, 6, 7 and 9, skipping 1, 5 and 8; any other code gives 15.
     */
    public static int mapAirLevel(int raw) {
        switch (raw) {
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
}
