/*
 * Links a vehicle CAN adapter to the head unit in both directions, using MCU packets that start
 * with 227. App-side requests come in through sendValues and are sent to the MCU. Incoming frames
 * pass through parseFrame and become parameters, key states, reverse state and profile values.
 * onInit hooks up three runnables: startTask reacts to the event bus by starting tickTask, which
 * replays ACC state and the five stored toggles; statusTask reports the current source; sourceTask
 * reports phone state. onRelease reverses each hookup, and the toggles are kept in static fields
 * mirrored into a preference cache so tickTask can replay them.
 */
package app.canbus;

import android.os.SystemProperties;
import app.bluetooth.BtNotifiers;
import app.bluetooth.BtState;
import app.core.AppContext;
import app.ipc.CanbusMessages;
import protocol.SerialDeviceSetup;
import app.radio2.AudioSettings;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;
import app.util.ModuleCallbackList;
import app.util.PrefIntStringCache;
import app.canbus2.CommandPackets;
import app.util.KeyTriggerCache;
import util.log.LogType;

public class CanbusController14 extends BaseModule {
    /**
     * Five on/off toggles, always clamped to 0 or 1 by their setters. They are static, so every
     * instance shares them. The initial 1 matches the default used when they are read back from
     * the cache.
     */
    public static int stateOne = 1;
    public static int stateTwo = 1;
    public static int stateThree = 1;
    public static int stateFour = 1;
    public static int stateFive = 1;
    /**
     * Raw key code taken from the most recent frame of type 32.
     */
    public int code = 0;
    /**
     * Row in pairTable of the last matched key. A release sets it to 255 to mean no key is held.
     * Before any frame it is 0, which is row one.
     */
    public int rowIndex;
    /**
     * These values equal the cache keys 1 to 5 that the toggle setters and tickTask use.
     */
    public final int slotOne = 1;
    public final int slotTwo = 2;
    public final int slotThree = 3;
    public final int slotFour = 4;
    public final int slotFive = 5;
    // Key mapping: CAN bus key code -> key code to trigger
    public int[][] pairTable = {
            {1, 7},
            {2, 8},
            {3, 4},
            {4, 3},
            {5, 12},
            {6, 2},
            {7, 18},
    };
    /**
     * Starts at -1 so the first phone-state run always sends, because the mapped value is always
     * in 0..3.
     */
    public int lastState = -1;
    // BT phone state changed task
    public Runnable sourceTask = new Runnable() {
        @Override
        public void run() {
            int ph;
            // Maps phoneState to the byte sent to the MCU: 3 becomes 2, 4 becomes 1, 5 becomes 3,
            // and any other state becomes 0.
            switch (BtState.phoneState) {
                case 3:
                    ph = 2;
                    break;
                case 4:
                    ph = 1;
                    break;
                case 5:
                    ph = 3;
                    break;
                default:
                    ph = 0;
                    break;
            }
            // Sends only when the mapped value changes, so repeated notifications for the same
            // phone state put nothing on the bus.
            if (getLastState(CanbusController14.this) != ph) {
                setLastState(CanbusController14.this, ph);
                SerialDeviceSetup.sendMcuData(227, 163, 1, ph);
            }
        }
    };
    /**
     * Preference-backed integer cache named after the class. Keys 1 to 5 hold the five toggles.
     */
    public PrefIntStringCache store = new PrefIntStringCache(getClass().getSimpleName(), 32);
    // Starts the repeated settings sync
    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            KeyTriggerCache.schedule(tickTask);
            // countdown is set to 5 here and again when tickTask finishes, so each trigger gives
            // four sends: the runs see 4, 3, 2 and 1, and the fifth run reaches 0 and stops.
            countdown = 5;
        }
    };
    // Sends the current source and time info
    public Runnable statusTask = new Runnable() {
        @Override
        public void run() {
            sendSettings();
        }
    };
    // Scheduled periodic task handle for setting sync
    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            // Decrements before the test, so starting from 5 the runs that send are the ones that
            // leave 4, 3, 2 and 1.
            countdown--;
            if (countdown > 0) {
                SerialDeviceSetup.sendMcuData(227, 129, 1, DataState.accOn);
                // The stored toggles are replayed only while ACC is on. The ACC byte itself is
                // sent on every run that passes the count check.
                if (DataState.accOn == 1) {
                    applyStateOne(CanbusController14.this, getStore(CanbusController14.this).loadInt(1, 1));
                    applyStateTwo(CanbusController14.this, getStore(CanbusController14.this).loadInt(2, 1));
                    applyStateThree(CanbusController14.this, getStore(CanbusController14.this).loadInt(3, 1));
                    applyStateFour(CanbusController14.this, getStore(CanbusController14.this).loadInt(4, 1));
                    applyStateFive(CanbusController14.this, getStore(CanbusController14.this).loadInt(5, 1));
                }
                return;
            }
            // Reached once the count hits 0: stops the repeat and rearms the counter for the next
            // trigger.
            KeyTriggerCache.cancel(tickTask);
            countdown = 5;
        }
    };
    public int countdown = 0;

    public static void sendSettings() {
        // Reports the current source under command 162. App id 1 sends a three-byte payload with
        // clock data. Id 3 sends 4. Ids 8, 9 and 10 send 3. Any other id sends 0.
        int i = DataState.currentAppId;
        if (i != 1) {
            if (i != 3) {
                switch (i) {
                    case 8:
                    case 9:
                    case 10:
                        SerialDeviceSetup.sendMcuData(227, 162, 1, 3);
                        return;
                    default:
                        SerialDeviceSetup.sendMcuData(227, 162, 1, 0);
                        return;
                }
            }
            SerialDeviceSetup.sendMcuData(227, 162, 1, 4);
            return;
        }
        int[] iArr = new int[6];
        iArr[0] = 227;
        iArr[1] = 162;
        iArr[2] = 3;
        int timeType = AudioSettings.TimeState.timeMode;
        // Modes 65536 to 65538 map to 1, and modes 0 and 1 map to 2. Any other mode leaves the
        // byte at the array default of 0.
        if (timeType == 65536) {
            iArr[3] = 1;
        } else if (timeType == 65537) {
            iArr[3] = 1;
        } else if (timeType == 65538) {
            iArr[3] = 1;
        } else if (timeType == 0) {
            iArr[3] = 2;
        } else if (timeType == 1) {
            iArr[3] = 2;
        }
        timeType = AudioSettings.TimeState.timeValue;
        // Only the low 16 bits are sent, high byte first. For example 0x0A1E gives 10 in iArr[4]
        // and 30 in iArr[5].
        iArr[5] = timeType & 255;
        iArr[4] = (timeType >> 8) & 255;
        SerialDeviceSetup.sendMcuData(iArr);
    }

    /* Accessors used by the anonymous runnables */
    public static int getLastState(CanbusController14 s) {
        return s.lastState;
    }

    public static int setLastState(CanbusController14 s, int v) {
        s.lastState = v;
        return v;
    }

    public static PrefIntStringCache getStore(CanbusController14 s) {
        return s.store;
    }

    public static void applyStateOne(CanbusController14 s, int v) {
        s.setStateOne(v);
    }

    public static void applyStateTwo(CanbusController14 s, int v) {
        s.setStateTwo(v);
    }

    public static void applyStateThree(CanbusController14 s, int v) {
        s.setStateThree(v);
    }

    public static void applyStateFour(CanbusController14 s, int v) {
        s.setStateFour(v);
    }

    public static void applyStateFive(CanbusController14 s, int v) {
        s.setStateFive(v);
    }

    @Override
    public void onInit() {
        // The toggle cache is registered before startTask can fire and tickTask can read from it.
        store.register();
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.typeCode = 1;
        settings.launchMode = 1;
        settings.visible = 1;
        settings.hidden = 0;
        settings.stable = 0;
        settings.sleepable = 0;
        settings.reserved = 0;
        settings.autoStart = 0;
        // Screen type 2 is chosen only when lockState is 135; otherwise it is 0.
        if (CanBusState.lockState == 135) {
            settings.screenType = 2;
        } else {
            settings.screenType = 0;
        }
        // startTask fires on event-bus signals, statusTask is scheduled once here, and sourceTask
        // runs on phone-state changes. onRelease cancels all three.
        ChannelTable.eventBus.register(startTask, 1);
        KeyTriggerCache.schedule(statusTask);
        BtNotifiers.phoneStateNotifier.register(sourceTask, 1);
    }

    @Override
    public CanbusMessages.ModuleData queryState(int i, int[] iArr, float[] fArr, String[] strArr) {
        // No state is offered to queries; callers always get null.
        return null;
    }

    @Override
    public void sendValues(int i, int[] iArr, float[] fArr, String[] strArr) {
        // Dispatches app-side requests by id. Ids other than 0, 1, 2, 1003 and 1029 are ignored.
        switch (i) {
            case 2:
                // Forwards seven values under command 131, so iArr must hold at least seven
                // entries or indexing throws.
                SerialDeviceSetup.sendMcuData(227, 131, 7, iArr[0], iArr[1], iArr[2], iArr[3], iArr[4], iArr[5], iArr[6]);
                return;
            case 1003:
                // The byte sent depends only on DataState.reverseMode, where 1 sends 0 and
                // anything else sends 1. iArr only has to be non-null and non-empty.
                if (iArr != null && iArr.length > 0) {
                    if (DataState.reverseMode == 1) {
                        SerialDeviceSetup.sendMcuData(227, -91, 1, 0);
                        return;
                    } else {
                        SerialDeviceSetup.sendMcuData(227, -91, 1, 1);
                        return;
                    }
                } else {
                    return;
                }
            case 1029:
                if (hasLength(iArr, 2)) {
                    // Scales screen coordinates to a 1280x720 space with integer division. For
                    // example, on a 1920x1080 screen, x 960 becomes 640 and y 540 becomes 360.
                    int touchX = (iArr[1] * 1280) / AppContext.SystemServices.getWidth();
                    int touchY = (iArr[2] * 720) / AppContext.SystemServices.getHeight();
                    AppContext.SystemServices.getSettingsStore().log(LogType.CANBUS
                            , " touch_x = " + touchX + "touch_y ==" + touchY + " ObjApp.getHeight()" + AppContext.SystemServices.getHeight());
                    // Action 0 sends flag 1 and action 1 sends flag 0, each followed by X and Y as
                    // high byte then low byte. Any other action sends nothing.
                    if (iArr[0] == 0) {
                        SerialDeviceSetup.sendMcuData(227, 164, 5, 1, (touchX >> 8) & 255, touchX & 255, (touchY >> 8) & 255, touchY & 255);
                        return;
                    } else if (iArr[0] == 1) {
                        SerialDeviceSetup.sendMcuData(227, 164, 5, 0, (touchX >> 8) & 255, touchX & 255, (touchY >> 8) & 255, touchY & 255);
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case 0:
                // Sub-ids 7 to 11 go to the toggle setters, which clamp, send, publish and cache
                // the value. Every other sub-id is forwarded raw under command 130.
                switch (iArr[0]) {
                    case 7:
                        setStateOne(iArr[1]);
                        return;
                    case 8:
                        setStateTwo(iArr[1]);
                        return;
                    case 9:
                        setStateThree(iArr[1]);
                        return;
                    case 10:
                        setStateFour(iArr[1]);
                        return;
                    case 11:
                        setStateFive(iArr[1]);
                        return;
                    default:
                        SerialDeviceSetup.sendMcuData(227, 130, 2, iArr[0], iArr[1]);
                        return;
                }
            case 1:
                // Forwards two values unchanged under command 144.
                SerialDeviceSetup.sendMcuData(227, 144, 2, iArr[0], iArr[1]);
                return;
            default:
                return;
        }
    }

    @Override
    public void parseFrame(byte[] receivePacket, int offset, int length) {
        // The first byte selects the frame type, and data bytes are read from offset+2 onward.
        // Unknown types are ignored.
        switch (receivePacket[offset]) {
            case 127:
                // The rest of the frame is decoded as a string with the platform default charset
                // and becomes the display name.
                CanbusFactory.setDisplayName(new String(receivePacket, offset + 2, length - 2));
                return;
            case 32: {
                byte b1 = receivePacket[offset + 2];
                byte b2 = receivePacket[offset + 3];

                code = b1 & 255;
                // Linear search of pairTable. i stops at the matching row, or at pairTable.length
                // when the code is not in the table.
                int i = 0;
                while (true) {
                    if (i >= pairTable.length) {
                        break;
                    }
                    if (code != pairTable[i][0]) {
                        i++;
                    } else {
                        // rowIndex changes only on a match with a nonzero code, so an unknown code
                        // keeps the row of the previous press.
                        if (code != 0) {
                            rowIndex = i;
                        }
                        break;
                    }
                }

                // State 1 is a press and sets the mapped key to 0. State 0 is a release and sets
                // the key stored in rowIndex to 1, then clears rowIndex to 255 so a second release
                // does nothing. For example, code 3 pressed selects row 2 and key 4; a later frame
                // with code 0 and state 0 finds no row, keeps 2, and releases key 4.
                if ((b2 & 255) == 1) {
                    if (i < pairTable.length) {
                        KeyTriggerCache.setKeyState(pairTable[i][1], 0);
                    }
                } else if ((b2 & 255) == 0) {
                    int lastRow = rowIndex;
                    if (lastRow < pairTable.length && lastRow != 255) {
                        KeyTriggerCache.setKeyState(pairTable[rowIndex][1], 1);
                    }
                    rowIndex = 255;
                }
                break;
            }
            case 33: {
                // Each bit of byte 2, from the top bit down, is published as its own 0/1
                // parameter.
                CanbusFactory.sendParam(10, (receivePacket[offset + 2] >> 7) & 1);
                CanbusFactory.sendParam(11, (receivePacket[offset + 2] >> 6) & 1);
                CanbusFactory.sendParam(12, (receivePacket[offset + 2] >> 5) & 1);
                CanbusFactory.sendParam(53, (receivePacket[offset + 2] >> 4) & 1);
                CanbusFactory.sendParam(13, (receivePacket[offset + 2] >> 3) & 1);
                CanbusFactory.sendParam(14, (receivePacket[offset + 2] >> 2) & 1);
                CanbusFactory.sendParam(16, (receivePacket[offset + 2] >> 1) & 1);
                CanbusFactory.sendParam(15, (receivePacket[offset + 2] >> 0) & 1);

                int value = receivePacket[offset + 3] & 255;
                int yellowMode = 0;
                int greenMode = 0;
                int normalMode = 0;
                // Maps the mode byte to three flags: 1 is yellow, 2 is green, 3 is yellow and
                // green, 4 is green and normal, 5 is normal, and any other value clears all three.
                // The raw byte is also published as parameter 77.
                if (value != 1) {
                    if (value != 2) {
                        if (value != 3) {
                            if (value != 4) {
                                if (value == 5) {
                                    normalMode = 1;
                                }
                            } else {
                                greenMode = 1;
                                normalMode = 1;
                            }
                        } else {
                            yellowMode = 1;
                            greenMode = 1;
                        }
                    } else {
                        greenMode = 1;
                    }
                } else {
                    yellowMode = 1;
                }

                CanbusFactory.sendParam(18, normalMode);
                CanbusFactory.sendParam(19, yellowMode);
                CanbusFactory.sendParam(20, greenMode);

                int driveModeVal = receivePacket[offset + 3] & 255;
                CanbusFactory.sendParam(77, driveModeVal);

                int fuelLevel = receivePacket[offset + 4] & 255;
                CanbusFactory.sendParam(21, fuelLevel);

                int leftTemp = receivePacket[offset + 5] & 255;
                int rightTemp = receivePacket[offset + 6] & 255;
                // When this system property is true, the bytes read for left and right temperature
                // are swapped.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = receivePacket[offset + 6] & 255;
                    rightTemp = receivePacket[offset + 5] & 255;
                }

                // Raw 0 is replaced with -2 and raw 16 with -3. All other values pass through
                // unchanged.
                switch (leftTemp) {
                    case 0:
                        leftTemp = -2;
                        break;
                    case 16:
                        leftTemp = -3;
                        break;
                }
                switch (rightTemp) {
                    case 0:
                        rightTemp = -2;
                        break;
                    case 16:
                        rightTemp = -3;
                        break;
                }

                CanbusFactory.sendParam(27, leftTemp);
                CanbusFactory.sendParam(28, rightTemp);
                CanbusFactory.sendParam(29, (receivePacket[offset + 7] >> 7) & 1);
                CanbusFactory.sendParam(30, (receivePacket[offset + 7] >> 6) & 1);
                // Bits 5 and 4 of byte 7 form one 2-bit value from 0 to 3.
                CanbusFactory.sendParam(58, (receivePacket[offset + 7] >> 4) & 3);
                break;
            }
            case 34: {
                int value = receivePacket[offset + 2] & 255;
                // reverseFlag swaps which of bits 7 and 6 goes to parameters 1 and 2. The
                // remaining bits always map the same way.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, (value >> 6) & 1);
                    CanbusFactory.sendParam(1, (value >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(2, (value >> 7) & 1);
                    CanbusFactory.sendParam(1, (value >> 6) & 1);
                }
                CanbusFactory.sendParam(4, (value >> 4) & 1);
                CanbusFactory.sendParam(3, (value >> 5) & 1);
                CanbusFactory.sendParam(5, (value >> 3) & 1);
                CanbusFactory.sendParam(0, (value >> 2) & 1);
                break;
            }
            case 48:
                // Passes byte 3 before byte 2 along with fixed arguments; the conversion happens
                // in CanbusFactory.
                CanbusFactory.sendSteerAngleSigned16(receivePacket[offset + 3], receivePacket[offset + 2], false, 5445);
                break;
            case 49: {
                int reverseVal = receivePacket[offset + 2] & 255;
                // Any nonzero byte counts as reverse on.
                if (reverseVal != 0) {
                    CanbusFactory.setArmBackCar(1);
                    break;
                } else {
                    CanbusFactory.setArmBackCar(0);
                    break;
                }
            }
            case 50: {
                CanbusFactory.sendParam(98, (receivePacket[offset + 2] >> 7) & 1);
                CanbusFactory.sendParam(99, (receivePacket[offset + 2] >> 6) & 1);
                CanbusFactory.sendParam(100, (receivePacket[offset + 2] >> 5) & 1);
                CanbusFactory.sendParam(101, (receivePacket[offset + 2] >> 4) & 1);
                break;
            }
            case 35: {
                // Each of the four bytes passes through encodeProfile before being stored as a
                // level.
                MainControl.setLevelOne(CommandPackets.encodeProfile(receivePacket[offset + 2] & 255));
                MainControl.setLevelTwo(CommandPackets.encodeProfile(receivePacket[offset + 3] & 255));
                MainControl.setLevelThree(CommandPackets.encodeProfile(receivePacket[offset + 4] & 255));
                MainControl.setLevelFour(CommandPackets.encodeProfile(receivePacket[offset + 5] & 255));
                break;
            }
            case 36: {
                int slotAVal = receivePacket[offset + 2] & 255;
                int slotBVal = receivePacket[offset + 3] & 255;
                int slotCVal = receivePacket[offset + 4] & 255;
                int slotDVal = receivePacket[offset + 5] & 255;
                // All four bytes at zero sets preset mode 0. When any byte differs from the last
                // frame and reverseMode is 0, mode 1 is set and the countdown task starts at 4. An
                // unchanged frame leaves the mode as it is.
                if (slotAVal == 0 && slotBVal == 0 && slotCVal == 0 && slotDVal == 0) {
                    MainControl.setPresetMode(0);
                } else if (CommandPackets.defaultLevelG != slotAVal || CommandPackets.defaultLevelH != slotBVal
                        || CommandPackets.defaultLevelI != slotCVal || CommandPackets.defaultLevelJ != slotDVal) {
                    if (DataState.reverseMode == 0) {
                        MainControl.setPresetMode(1);
                        CommandPackets.countdownK = 4;
                        KeyTriggerCache.schedule(CommandPackets.countdownTask);
                    }
                }

                // The last-seen values are updated on every frame, including all-zero ones, so the
                // next frame is compared against this one.
                CommandPackets.defaultLevelG = slotAVal;
                CommandPackets.defaultLevelH = slotBVal;
                CommandPackets.defaultLevelI = slotCVal;
                CommandPackets.defaultLevelJ = slotDVal;

                MainControl.setSlotOne(CommandPackets.encodeProfile(receivePacket[offset + 2] & 255));
                MainControl.setSlotTwo(CommandPackets.encodeProfile(receivePacket[offset + 3] & 255));
                MainControl.setSlotThree(CommandPackets.encodeProfile(receivePacket[offset + 4] & 255));
                MainControl.setSlotFour(CommandPackets.encodeProfile(receivePacket[offset + 5] & 255));
                break;
            }
        }
    }

    @Override
    public void onRelease() {
        ChannelTable.eventBus.unregister(startTask);
        // tickTask is cancelled as well, since a sync started by startTask may still be repeating.
        KeyTriggerCache.cancel(tickTask);
        KeyTriggerCache.cancel(statusTask);
        BtNotifiers.phoneStateNotifier.unregister(sourceTask);
    }

    public final void setStateOne(int p) {
        // Clamps to 0 or 1, so -3 becomes 0 and 7 becomes 1.
        if (p < 0) {
            p = 0;
        } else if (p > 1) {
            p = 1;
        }
        stateOne = p;
        // Sends with sub-id 7, the same id sendValues routes here, publishes parameter 102, and
        // writes cache key 1 only when the stored value differs.
        SerialDeviceSetup.sendMcuData(227, 130, 2, 7, stateOne);
        CanbusFactory.sendParam(102, stateOne);
        int stored = store.loadInt(1, 1);
        if (stored != stateOne) {
            store.setCachedInt(1, stateOne);
        }
    }

    public final void setStateTwo(int p) {
        // Same pattern as setStateOne, with sub-id 8, parameter 103 and cache key 2.
        if (p < 0) {
            p = 0;
        } else if (p > 1) {
            p = 1;
        }
        stateTwo = p;
        SerialDeviceSetup.sendMcuData(227, 130, 2, 8, stateTwo);
        CanbusFactory.sendParam(103, stateTwo);
        int stored = store.loadInt(2, 1);
        if (stored != stateTwo) {
            store.setCachedInt(2, stateTwo);
        }
    }

    public final void setStateThree(int p) {
        // Same pattern as setStateOne, with sub-id 9, parameter 104 and cache key 3.
        if (p < 0) {
            p = 0;
        } else if (p > 1) {
            p = 1;
        }
        stateThree = p;
        SerialDeviceSetup.sendMcuData(227, 130, 2, 9, stateThree);
        CanbusFactory.sendParam(104, stateThree);
        int stored = store.loadInt(3, 1);
        if (stored != stateThree) {
            store.setCachedInt(3, stateThree);
        }
    }

    public final void setStateFour(int p) {
        // Same pattern as setStateOne, with sub-id 10, parameter 105 and cache key 4.
        if (p < 0) {
            p = 0;
        } else if (p > 1) {
            p = 1;
        }
        stateFour = p;
        SerialDeviceSetup.sendMcuData(227, 130, 2, 10, stateFour);
        CanbusFactory.sendParam(105, stateFour);
        int stored = store.loadInt(4, 1);
        if (stored != stateFour) {
            store.setCachedInt(4, stateFour);
        }
    }

    public final void setStateFive(int p) {
        // Same pattern as setStateOne, with sub-id 11, parameter 106 and cache key 5.
        if (p < 0) {
            p = 0;
        } else if (p > 1) {
            p = 1;
        }
        stateFive = p;
        SerialDeviceSetup.sendMcuData(227, 130, 2, 11, stateFive);
        CanbusFactory.sendParam(106, stateFive);
        int stored = store.loadInt(5, 1);
        if (stored != stateFive) {
            store.setCachedInt(5, stateFive);
        }
    }

    @Override
    public void registerCallbackWithMask(CanbusMessages.Request request, int pageIndex, int maskBit) {
        // Answers with the stored slot value only for indexes 0 to 106. Any other index sends
        // nothing.
        if (pageIndex >= 0 && pageIndex < 107) {
            ModuleCallbackList.sendInts(request, pageIndex, CanBusState.slotValues[pageIndex]);
        }
    }
}
