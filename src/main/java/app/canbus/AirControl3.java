/*
 * Turns incoming vehicle-bus frames into parameter updates, key events, radar, steering and
 * temperature data, and turns UI switch and broadcast commands into MCU writes. parseFrame
 * dispatches on the frame's type byte, and CanBusState.lockState picks the key table, value ranges
 * and per-state overrides. onInit queues a car-type task, sets the settings flags for the current
 * lockState, and registers time, status and ACC-on callbacks; onRelease removes them. On ACC-on, a
 * short poll resends the ACC state, and for lockState 27 it also replays the four stored air
 * values through storeAirValues. storeAirValues keeps the static acValue fields, published
 * parameters 135–138, the MCU and the preference store in step.
 */
package app.canbus;

import module.canbus.analysis.TypeTemperture;

import module.canbus.DataCanbus;

import android.os.SystemProperties;
import android.text.format.Time;

import app.ToolkitApp;
import app.ObjApp;
import util.ModuleCallbackList;
import util.JumpPage;
import util.SharedPreferencesHelper;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.radio.DataRadio;
import module.radio.EventRadio;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import base.event.KeyEventManager;
import dev.ToolkitDev;
import module.main.DataMain;
import module.canbus.analysis.Type1Xp1Data;
import module.main.HandlerMain;
import module.main.EventMain;
import util.log.LogType;

public class AirControl3 extends BaseModule {
    /**
     * Shared by every instance; storeAirValues is the only writer, so they always hold the last
     * four values passed to it.
     */
    public static int acValue1;
    public static int acValue2;
    public static int acValue3;
    public static int acValue4;
    // Index of the last pressed entry in the key table, 255 when released
    public int matchIndex = 255;

    /**
     * Preference keys 1 to 4 hold the four air values; accPoll reads them with a default of 0.
     */
    public SharedPreferencesHelper settingStore;
    /**
     * Set to 1 to 4 in the constructor, the same numbers used as settingStore keys.
     */
    public final int tagFour;
    public final int tagOne;
    public final int tagThree;
    public final int tagTwo;
    /**
     * Unsigned key code taken from byte 2 of the latest frame 33; later key handling compares
     * against this field.
     */
    public int keyCode = 0;
    // Pairs of {car key code, system key}
    public int[][] keyTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 18}, new int[]{4, 26}, new int[]{5, 18}, new int[]{6, 12}, new int[]{7, 2}, new int[]{8, 13}, new int[]{9, 29}, new int[]{11, 3}, new int[]{12, 4}, new int[]{50, 1}, new int[]{128, 21}, new int[]{129, 5}, new int[]{130, 6}, new int[]{131, 54}, new int[]{132, 25}, new int[]{133, 3}, new int[]{134, 74}, new int[]{135, 25}, new int[]{136, 4}, new int[]{137, 75}, new int[]{138, 54}, new int[]{139, 18}, new int[]{140, 55}, new int[]{141, 38}, new int[]{142, -1}, new int[]{143, 1}, new int[]{144, 54}, new int[]{145, 5}, new int[]{146, 27}, new int[]{147, 28}, new int[]{148, 32}, new int[]{149, 33}, new int[]{150, 29}, new int[]{151, 12}, new int[]{152, 38}, new int[]{153, 16}, new int[]{241, 32}, new int[]{242, 33}, new int[]{243, 32}, new int[]{244, 33}};
    /**
     * Same {car key code, system key} layout as keyTable, used only when lockState is 2, 3 or 21
     * to 25. The -1 entry belongs to code 36, which has its own branch, so -1 is never passed to
     * sendKey.
     */
    public int[][] altKeyTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{5, 18}, new int[]{6, 12}, new int[]{7, 2}, new int[]{11, 3}, new int[]{12, 4}, new int[]{16, 9}, new int[]{17, 6}, new int[]{18, 54}, new int[]{19, 25}, new int[]{20, 3}, new int[]{21, 4}, new int[]{22, 74}, new int[]{23, 25}, new int[]{24, 75}, new int[]{25, 54}, new int[]{26, 18}, new int[]{27, 55}, new int[]{28, 38}, new int[]{29, 34}, new int[]{30, 35}, new int[]{31, 32}, new int[]{32, 33}, new int[]{33, 29}, new int[]{34, 30}, new int[]{35, 31}, new int[]{36, -1}, new int[]{50, 1}};
    /**
     * Becomes true once frame 125 subtype 8 delivers a signed steering angle; from then on frame
     * 48 steering data is ignored. Nothing in this class sets it back to false.
     */
    public boolean steerAngleReceived = false;
    /**
     * Registered for radio band, channel, track and app-id notifications only when lockState is
     * 32, so the status frame is resent whenever any of them changes.
     */
    public Runnable statusTask = new Runnable() {
        @Override
        public void run() {
            AirControl3.sendStatusFrame();
        }
    };
    public Runnable timeTask = new Runnable() {
        @Override
        public void run() {
            // Each time field is shifted into position and masked to one byte; the largest values
            // still fit (second 59 gives 236, hour 23 gives 184, day 31 gives 248, month 12 gives
            // 192). For example, hour 13 becomes 104. Time.month counts from 0, hence the +1, and
            // the year is sent as an offset from 2000.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            ToolkitDev.writeMcu(227, 178, 6, (time.second << 2) & 255, (time.minute << 2) & 255, (time.hour << 3) & 255, (time.monthDay << 3) & 255, (((byte) (time.month + 1)) << 4) & 255, (((byte) (time.year - 2000)) << 2) & 255);
        }
    };
    public int accPollCount = 0;
    /**
     * Runs on each ACC-on notification. It schedules accPoll and then resets the counter to 5, so
     * a new ACC-on restarts a full polling round.
     */
    public Runnable startAccPoll = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.schedule(AirControl3.this.accPoll);
            AirControl3.this.accPollCount = 5;
        }
    };
    public Runnable accPoll = new Runnable() {
        @Override
        public void run() {
            // The counter is decremented before the test. Starting at 5, the runs that leave 4, 3,
            // 2 and 1 send the ACC state, and the run that reaches 0 cancels the task and restores
            // 5.
            AirControl3.this.accPollCount--;
            if (AirControl3.this.accPollCount > 0) {
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                // Replays the persisted air values to the MCU after ACC comes on for lockState 27.
                // Because they equal the stored values, storeAirValues makes no preference write
                // here.
                if (CanBusState.lockState == 27 && DataMain.sAccOn == 1) {
                    AirControl3 airControl = AirControl3.this;
                    airControl.storeAirValues(airControl.settingStore.get(1, 0), airControl.settingStore.get(2, 0), airControl.settingStore.get(3, 0), airControl.settingStore.get(4, 0));
                }
                return;
            }
            CanbusKeys.cancel(AirControl3.this.accPoll);
            AirControl3.this.accPollCount = 5;
        }
    };
    /**
     * Queued by onInit. It sends a two-byte car-type selection, a group byte 160 or 161 plus an
     * index, chosen by lockState. Some states share a value (19 and 20 both send 161,2), and any
     * unlisted state sends nothing.
     */
    public Runnable carTypeTask = new Runnable() {
        @Override
        public void run() {
            switch (CanBusState.lockState) {
                case 13:
                    ToolkitDev.writeMcu(227, -18, 2, 160, 0);
                    return;
                case 15:
                    ToolkitDev.writeMcu(227, -18, 2, 160, 2);
                    return;
                case 16:
                    ToolkitDev.writeMcu(227, -18, 2, 160, 1);
                    return;
                case 17:
                    ToolkitDev.writeMcu(227, -18, 2, 160, 3);
                    return;
                case 18:
                    ToolkitDev.writeMcu(227, -18, 2, 161, 1);
                    return;
                case 19:
                case 20:
                    ToolkitDev.writeMcu(227, -18, 2, 161, 2);
                    return;
                case 26:
                    ToolkitDev.writeMcu(227, -18, 2, 161, 3);
                    return;
                case 27:
                    ToolkitDev.writeMcu(227, -18, 2, 161, 4);
                    return;
                case 28:
                case 29:
                    ToolkitDev.writeMcu(227, -18, 2, 161, 5);
                    return;
                case 32:
                    ToolkitDev.writeMcu(227, -18, 2, 160, 4);
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * Called from cmd broadcast 4 and from accPoll. It updates the statics first, then publishes
     * parameters 135–138, sends all four values in one MCU frame, and finally persists only the
     * values that differ from the stored ones, using putDelay.
     */
    public final void storeAirValues(int acPower, int acRecycle, int acAutoRecycle, int acAuto) {
        acValue1 = acPower;
        acValue2 = acRecycle;
        acValue3 = acAutoRecycle;
        acValue4 = acAuto;
        CanbusFactory.sendParam(135, acValue1);
        CanbusFactory.sendParam(136, acValue2);
        CanbusFactory.sendParam(137, acValue3);
        CanbusFactory.sendParam(138, acValue4);
        ToolkitDev.writeMcu(227, 80, 4, acValue1, acValue2, acValue3, acValue4);
        // Because the stored value is read with default 0, a first value of 0 matches the default
        // and is not written.
        if (this.settingStore.get(1, 0) != acValue1) {
            this.settingStore.putDelay(1, acValue1);
        }
        if (this.settingStore.get(2, 0) != acValue2) {
            this.settingStore.putDelay(2, acValue2);
        }
        if (this.settingStore.get(3, 0) != acValue3) {
            this.settingStore.putDelay(3, acValue3);
        }
        if (this.settingStore.get(4, 0) != acValue4) {
            this.settingStore.putDelay(4, acValue4);
        }
    }

    /**
     * The preference store is named after the runtime simple class name, so a subclass would get
     * its own store.
     */
    public AirControl3() {
        this.settingStore = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
        this.tagOne = 1;
        this.tagTwo = 2;
        this.tagThree = 3;
        this.tagFour = 4;
    }

    /**
     * No query codes are served; every call returns null.
     */
    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) {
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Pushes the current slot value only for codes 0 to 177, the same range frame 41 fills
        // (its largest code is 177). Codes such as 1001 or 1031 get no initial value here.
        if (updateCode >= 0 && updateCode < 178) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override
    public void parseFrame(byte[] packet, int offset, int len) {
        // The frame type is at offset; the fields read below start at offset + 2.
        switch (packet[offset]) {
            // Key frame: byte 2 is the car key code, and byte 3 is 1 for press, 0 for release, or
            // a step count for the rotary codes.
            case 33:
                if (CanBusState.isEnabled()) {
                    byte b2 = packet[offset + 2];
                    byte keyState = packet[offset + 3];
                    this.keyCode = b2 & 255;
                    switch (CanBusState.lockState) {
                        case 2:
                        case 3:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25: {
                            // Linear search. When no entry matches, i ends equal to the table
                            // length, which the press branch checks before indexing. A key code of
                            // 0 never overwrites matchIndex.
                            int i = 0;
                            for (; i < this.altKeyTable.length; i++) {
                                if (this.keyCode == this.altKeyTable[i][0]) {
                                    if (this.keyCode != 0) {
                                        this.matchIndex = i;
                                    }
                                    break;
                                }
                            }
                            switch (this.keyCode) {
                                case 34:
                                    // Rotary step: sends keyState key-downs and then one key-up.
                                    // For example, keyState 3 gives three sendKey(30, 0) calls and
                                    // one sendKey(30, 1); keyState 0 gives only the key-up.
                                    for (int count = 0; count < (keyState & 255); count++) {
                                        CanbusKeys.sendKey(30, 0);
                                    }
                                    CanbusKeys.sendKey(30, 1);
                                    return;
                                case 35:
                                    for (int count = 0; count < (keyState & 255); count++) {
                                        CanbusKeys.sendKey(31, 0);
                                    }
                                    CanbusKeys.sendKey(31, 1);
                                    return;
                                case 36:
                                    // Acts only on press. When 360-camera mode is enabled, it
                                    // dispatches event 614 if the camera package is installed,
                                    // otherwise 601. When it is not enabled, it toggles the
                                    // back-car state based on DataMain.sHostBackcar.
                                    if ((keyState & 255) == 1) {
                                        if (CanbusFactory.isCamera360Enabled()) {
                                            if (!JumpPage.isInstalled("com.valdetra.fourcamera2")) {
                                                KeyEventManager.getInstance().disphandleEvent(601);
                                                return;
                                            }
                                            KeyEventManager.getInstance().disphandleEvent(614);
                                            return;
                                        }
                                        if (DataMain.sHostBackcar == 0) {
                                            CanbusFactory.setArmBackCar(1);
                                            return;
                                        }
                                        CanbusFactory.setArmBackCar(0);
                                    }
                                    return;
                                default:
                                    // A press sends the key-down for this frame's match. A release
                                    // uses matchIndex from the press, because a release frame with
                                    // key code 0 matches nothing and leaves matchIndex unchanged.
                                    // matchIndex is then reset to 255. State values other than 0
                                    // and 1 do nothing.
                                    if ((keyState & 255) == 1) {
                                        if (i < this.altKeyTable.length) {
                                            CanbusKeys.sendKey(this.altKeyTable[i][1], 0);
                                        }
                                        return;
                                    }
                                    if ((keyState & 255) == 0) {
                                        if (this.matchIndex < this.altKeyTable.length && this.matchIndex != 255) {
                                            CanbusKeys.sendKey(this.altKeyTable[this.matchIndex][1], 1);
                                        }
                                        this.matchIndex = 255;
                                    }
                                    return;
                            }
                        }
                        // Every path in the block above returns, so the alternate-table states
                        // never fall through into this block. All other lockStates use keyTable.
                        default: {
                            int i = 0;
                            for (; i < this.keyTable.length; i++) {
                                if (this.keyCode == this.keyTable[i][0]) {
                                    if (this.keyCode != 0) {
                                        this.matchIndex = i;
                                    }
                                    break;
                                }
                            }
                            // Per-state overrides run before the generic mapping. For states 6, 7,
                            // 19, 20, 28 and 29, key 5 sends key 26 when currentMode is 3, 4 or 5
                            // and key 13 otherwise. Down and up are sent together on press only,
                            // and a release of key 5 returns without sending anything.
                            switch (CanBusState.lockState) {
                                case 6:
                                case 7:
                                case 19:
                                case 20:
                                case 28:
                                case 29:
                                    if (this.keyCode == 5) {
                                        if ((keyState & 255) == 1) {
                                            int mode = DataMain.currentMode;
                                            if (mode != 3 && mode != 4 && mode != 5) {
                                                CanbusKeys.sendKey(13, 0);
                                                CanbusKeys.sendKey(13, 1);
                                                return;
                                            }
                                            CanbusKeys.sendKey(26, 0);
                                            CanbusKeys.sendKey(26, 1);
                                        }
                                        return;
                                    }
                                    // Any other key code in these states continues to the generic
                                    // mapping below.
                                    break;
                                // In state 11, key 11 becomes 26 or 68 using the same mode test as
                                // above. Key 12 becomes 18 only when currentMode is 4, and 67
                                // otherwise.
                                case 11:
                                    if (this.keyCode == 11) {
                                        if ((keyState & 255) == 1) {
                                            int mode = DataMain.currentMode;
                                            if (mode != 3 && mode != 4 && mode != 5) {
                                                CanbusKeys.sendKey(68, 0);
                                                CanbusKeys.sendKey(68, 1);
                                                return;
                                            }
                                            CanbusKeys.sendKey(26, 0);
                                            CanbusKeys.sendKey(26, 1);
                                        }
                                        return;
                                    }
                                    if (this.keyCode == 12) {
                                        if ((keyState & 255) == 1) {
                                            if (DataMain.currentMode != 4) {
                                                CanbusKeys.sendKey(67, 0);
                                                CanbusKeys.sendKey(67, 1);
                                                return;
                                            }
                                            CanbusKeys.sendKey(18, 0);
                                            CanbusKeys.sendKey(18, 1);
                                        }
                                        return;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            switch (this.keyCode) {
                                // On press, toggles the back-car state from sHostBackcar and sends
                                // the new state to the MCU (0 when switching off, 1 when switching
                                // on).
                                case 142:
                                    if ((keyState & 255) == 1) {
                                        if (DataMain.sHostBackcar == 1) {
                                            CanbusFactory.setArmBackCar(0);
                                            ToolkitDev.writeMcu(227, -121, 1, 0);
                                            return;
                                        }
                                        CanbusFactory.setArmBackCar(1);
                                        ToolkitDev.writeMcu(227, -121, 1, 1);
                                    }
                                    return;
                                // Codes 241 to 244 are rotary steps and follow the same
                                // count-then-release pattern as the alternate codes 34 and 35.
                                case 241:
                                    for (int count = 0; count < (keyState & 255); count++) {
                                        CanbusKeys.sendKey(8, 0);
                                    }
                                    CanbusKeys.sendKey(8, 1);
                                    return;
                                case 242:
                                    for (int count = 0; count < (keyState & 255); count++) {
                                        CanbusKeys.sendKey(7, 0);
                                    }
                                    CanbusKeys.sendKey(7, 1);
                                    return;
                                case 243:
                                    for (int count = 0; count < (keyState & 255); count++) {
                                        CanbusKeys.sendKey(30, 0);
                                    }
                                    CanbusKeys.sendKey(30, 1);
                                    return;
                                case 244:
                                    for (int count = 0; count < (keyState & 255); count++) {
                                        CanbusKeys.sendKey(31, 0);
                                    }
                                    CanbusKeys.sendKey(31, 1);
                                    return;
                                default:
                                    // Same press/release pairing as the alternate table: the press
                                    // uses this frame's index, and the release uses the saved
                                    // matchIndex.
                                    if ((keyState & 255) == 1) {
                                        if (i < this.keyTable.length) {
                                            CanbusKeys.sendKey(this.keyTable[i][1], 0);
                                        }
                                        return;
                                    }
                                    if ((keyState & 255) == 0) {
                                        if (this.matchIndex < this.keyTable.length && this.matchIndex != 255) {
                                            CanbusKeys.sendKey(this.keyTable[this.matchIndex][1], 1);
                                        }
                                        this.matchIndex = 255;
                                    }
                                    return;
                            }
                        }
                    }
                }
                break;
            // Air-conditioning status. Bits 7 to 0 of byte 2 go to parameters 10, 11, 12, 68, 13,
            // 38, 16 and 65; bit 4 is published only when lockState is 8.
            case 35: {
                byte b2 = packet[offset + 2];
                byte b3 = packet[offset + 3];
                byte b4 = packet[offset + 4];
                byte b5 = packet[offset + 5];
                CanbusFactory.sendParam(10, (b2 >> 7) & 1);
                CanbusFactory.sendParam(11, (b2 >> 6) & 1);
                CanbusFactory.sendParam(12, (b2 >> 5) & 1);
                if (CanBusState.lockState == 8) {
                    CanbusFactory.sendParam(68, (b2 >> 4) & 1);
                }
                CanbusFactory.sendParam(13, (b2 >> 3) & 1);
                CanbusFactory.sendParam(38, (b2 >> 2) & 1);
                CanbusFactory.sendParam(16, (b2 >> 1) & 1);
                CanbusFactory.sendParam(65, b2 & 1);
                int first;
                int second;
                int third;
                // The low nibble of byte 3 selects three flags. For example, 2 gives 0,1,1, 4
                // gives 1,0,1, and 0 or any value from 6 to 15 gives all zeros.
                switch (b3 & 15) {
                    case 1:
                        first = 0;
                        second = 1;
                        third = 0;
                        break;
                    case 2:
                        first = 0;
                        second = 1;
                        third = 1;
                        break;
                    case 3:
                        first = 0;
                        second = 0;
                        third = 1;
                        break;
                    case 4:
                        first = 1;
                        second = 0;
                        third = 1;
                        break;
                    case 5:
                        first = 1;
                        second = 0;
                        third = 0;
                        break;
                    default:
                        first = 0;
                        second = 0;
                        third = 0;
                        break;
                }
                CanbusFactory.sendParam(18, first);
                CanbusFactory.sendParam(19, second);
                CanbusFactory.sendParam(20, third);
                CanbusFactory.sendParam(21, b4 & 255);
                // The accepted raw range depends on lockState. In the listed states, 124 to 156 is
                // passed through; below that sends -2 and above sends -3. Otherwise, 18 to 31 is
                // passed through, with 17 or less giving -2 and 32 or more giving -3. For example,
                // raw 130 gives 130 in state 6 but -3 in state 1.
                int temperature = b5 & 255;
                switch (CanBusState.lockState) {
                    case 6:
                    case 7:
                    case 8:
                    case 13:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 31:
                        if (temperature < 124) {
                            CanbusFactory.sendParam(27, -2);
                        } else if (temperature > 156) {
                            CanbusFactory.sendParam(27, -3);
                        } else {
                            CanbusFactory.sendParam(27, temperature);
                        }
                        break;
                    default:
                        if (temperature <= 17) {
                            CanbusFactory.sendParam(27, -2);
                        } else if (temperature >= 32) {
                            CanbusFactory.sendParam(27, -3);
                        } else {
                            CanbusFactory.sendParam(27, temperature);
                        }
                        break;
                }
                // Reads byte 6, so this frame needs at least seven bytes from offset.
                CanbusFactory.sendParam(53, (packet[offset + 6] >> 3) & 1);
                break;
            }
            // Only the high nibble of each byte is used; the left value drives both left sensors
            // and the right value both right sensors. For example, byte 2 = 0x35 gives left 3.
            case 36:
                if (CanBusState.isEnabled()) {
                    byte b2 = packet[offset + 2];
                    byte b3 = packet[offset + 3];
                    int left = (b2 >> 4) & 15;
                    HandlerMain.radarRl(left);
                    HandlerMain.radarRml(left);
                    int right = (b3 >> 4) & 15;
                    HandlerMain.radarRmr(right);
                    HandlerMain.radarRr(right);
                }
                break;
            case 37:
                if (CanBusState.isEnabled()) {
                    HandlerMain.radarRl(packet[offset + 2] & 255);
                    HandlerMain.radarRml(packet[offset + 3] & 255);
                    HandlerMain.radarRmr(packet[offset + 4] & 255);
                    HandlerMain.radarRr(packet[offset + 5] & 255);
                }
                break;
            case 38: {
                int frontLeft = packet[offset + 2] & 255;
                int frontMidLeft = packet[offset + 3] & 255;
                int frontMidRight = packet[offset + 4] & 255;
                int frontRight = packet[offset + 5] & 255;
                // If all four front values are 10 or more, the radar view is hidden. Otherwise it
                // is shown, with radarnum set to 4 and the radar task scheduled, only when some
                // value changed since the last frame and the car is not reversing.
                if (frontLeft >= 10 && frontMidLeft >= 10 && frontMidRight >= 10 && frontRight >= 10) {
                    HandlerMain.radar(0);
                } else if ((Type1Xp1Data.RadarFl != frontLeft || Type1Xp1Data.RadarFml != frontMidLeft || Type1Xp1Data.RadarFmr != frontMidRight || Type1Xp1Data.RadarFr != frontRight) && DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    Type1Xp1Data.radarnum = 4;
                    CanbusKeys.schedule(Type1Xp1Data.CONTROL_CAR_RADAR);
                }
                // The new values are stored only after the comparison, so the next frame is
                // compared against this one.
                Type1Xp1Data.RadarFl = frontLeft;
                Type1Xp1Data.RadarFml = frontMidLeft;
                Type1Xp1Data.RadarFmr = frontMidRight;
                Type1Xp1Data.RadarFr = frontRight;
                HandlerMain.radarFl(packet[offset + 2] & 255);
                HandlerMain.radarFml(packet[offset + 3] & 255);
                HandlerMain.radarFmr(packet[offset + 4] & 255);
                HandlerMain.radarFr(packet[offset + 5] & 255);
                break;
            }
            // Subtype in byte 2. Type 1 carries two single bytes, type 2 two big-endian 16-bit
            // values plus seven single bytes, and type 3 two single bytes; any other type is
            // ignored.
            case 39: {
                int type = packet[offset + 2] & 255;
                int first = packet[offset + 3] & 255;
                int second = packet[offset + 4] & 255;
                if (type == 1) {
                    CanbusFactory.sendParam(103, first);
                    CanbusFactory.sendParam(104, second);
                } else if (type == 2) {
                    // Masking with 65280 removes the sign extension of the shifted byte. For
                    // example, bytes 0x01,0x2C give 256 + 44 = 300, and a high byte of -1 becomes
                    // 65280 rather than -256.
                    CanbusFactory.sendParam(105, (((packet[offset + 3] << 8) & 65280) | (packet[offset + 4] & 255)) & 65535);
                    CanbusFactory.sendParam(106, (((packet[offset + 5] << 8) & 65280) | (packet[offset + 6] & 255)) & 65535);
                    CanbusFactory.sendParam(107, packet[offset + 7] & 255);
                    CanbusFactory.sendParam(108, packet[offset + 8] & 255);
                    CanbusFactory.sendParam(109, packet[offset + 9] & 255);
                    CanbusFactory.sendParam(110, packet[offset + 10] & 255);
                    CanbusFactory.sendParam(111, packet[offset + 11] & 255);
                    CanbusFactory.sendParam(112, packet[offset + 12] & 255);
                    CanbusFactory.sendParam(113, packet[offset + 13] & 255);
                } else if (type == 3) {
                    CanbusFactory.sendParam(114, packet[offset + 3] & 255);
                    CanbusFactory.sendParam(115, packet[offset + 4] & 255);
                }
                break;
            }
            case 40: {
                byte b2 = packet[offset + 2];
                // The top two bits swap between parameters 1 and 2 depending on driver side. With
                // sDriverOnRight 0, bit 7 goes to parameter 2.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusFactory.sendParam(2, (b2 >> 7) & 1);
                    CanbusFactory.sendParam(1, (b2 >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (b2 >> 7) & 1);
                    CanbusFactory.sendParam(2, (b2 >> 6) & 1);
                }
                CanbusFactory.sendParam(4, (b2 >> 5) & 1);
                CanbusFactory.sendParam(3, (b2 >> 4) & 1);
                CanbusFactory.sendParam(5, (b2 >> 3) & 1);
                CanbusFactory.sendParam(0, (b2 >> 2) & 1);
                break;
            }
            // One setting item per frame. Items 1 and 2 map to 99 and 100, items 3 to 10 (except
            // 6) to 117 to 123, items 11 to 20 to 139 to 148, and items 32 to 60 to 149 to 177
            // (e.g. item 32 goes to 149, item 60 to 177). Unlisted items are dropped.
            case 41: {
                int item = packet[offset + 2] & 255;
                int value = packet[offset + 3] & 255;
                switch (item) {
                    case 1:
                        CanbusFactory.sendParam(99, value);
                        break;
                    case 2:
                        CanbusFactory.sendParam(100, value);
                        break;
                    case 3:
                        CanbusFactory.sendParam(117, value);
                        break;
                    case 4:
                        CanbusFactory.sendParam(118, value);
                        break;
                    case 5:
                        CanbusFactory.sendParam(119, value);
                        break;
                    case 7:
                        CanbusFactory.sendParam(120, value);
                        break;
                    case 8:
                        CanbusFactory.sendParam(121, value);
                        break;
                    case 9:
                        CanbusFactory.sendParam(122, value);
                        break;
                    case 10:
                        CanbusFactory.sendParam(123, value);
                        break;
                    case 11:
                        CanbusFactory.sendParam(139, value);
                        break;
                    case 12:
                        CanbusFactory.sendParam(140, value);
                        break;
                    case 13:
                        CanbusFactory.sendParam(141, value);
                        break;
                    case 14:
                        CanbusFactory.sendParam(142, value);
                        break;
                    case 15:
                        CanbusFactory.sendParam(143, value);
                        break;
                    case 16:
                        CanbusFactory.sendParam(144, value);
                        break;
                    case 17:
                        CanbusFactory.sendParam(145, value);
                        break;
                    case 18:
                        CanbusFactory.sendParam(146, value);
                        break;
                    case 19:
                        CanbusFactory.sendParam(147, value);
                        break;
                    case 20:
                        CanbusFactory.sendParam(148, value);
                        break;
                    case 32:
                        CanbusFactory.sendParam(149, value);
                        break;
                    case 33:
                        CanbusFactory.sendParam(150, value);
                        break;
                    case 34:
                        CanbusFactory.sendParam(151, value);
                        break;
                    case 35:
                        CanbusFactory.sendParam(152, value);
                        break;
                    case 36:
                        CanbusFactory.sendParam(153, value);
                        break;
                    case 37:
                        CanbusFactory.sendParam(154, value);
                        break;
                    case 38:
                        CanbusFactory.sendParam(155, value);
                        break;
                    case 39:
                        CanbusFactory.sendParam(156, value);
                        break;
                    case 40:
                        CanbusFactory.sendParam(157, value);
                        break;
                    case 41:
                        CanbusFactory.sendParam(158, value);
                        break;
                    case 42:
                        CanbusFactory.sendParam(159, value);
                        break;
                    case 43:
                        CanbusFactory.sendParam(160, value);
                        break;
                    case 44:
                        CanbusFactory.sendParam(161, value);
                        break;
                    case 45:
                        CanbusFactory.sendParam(162, value);
                        break;
                    case 46:
                        CanbusFactory.sendParam(163, value);
                        break;
                    case 47:
                        CanbusFactory.sendParam(164, value);
                        break;
                    case 48:
                        CanbusFactory.sendParam(165, value);
                        break;
                    case 49:
                        CanbusFactory.sendParam(166, value);
                        break;
                    case 50:
                        CanbusFactory.sendParam(167, value);
                        break;
                    case 51:
                        CanbusFactory.sendParam(168, value);
                        break;
                    case 52:
                        CanbusFactory.sendParam(169, value);
                        break;
                    case 53:
                        CanbusFactory.sendParam(170, value);
                        break;
                    case 54:
                        CanbusFactory.sendParam(171, value);
                        break;
                    case 55:
                        CanbusFactory.sendParam(172, value);
                        break;
                    case 56:
                        CanbusFactory.sendParam(173, value);
                        break;
                    case 57:
                        CanbusFactory.sendParam(174, value);
                        break;
                    case 58:
                        CanbusFactory.sendParam(175, value);
                        break;
                    case 59:
                        CanbusFactory.sendParam(176, value);
                        break;
                    case 60:
                        CanbusFactory.sendParam(177, value);
                        break;
                    default:
                        break;
                }
                break;
            }
            // Byte 3 is passed before byte 2, and the two constants depend on lockState (7818 and
            // 5915 for states 18 to 29, 5480 otherwise). The frame is skipped once frame 125
            // subtype 8 has been seen.
            case 48: {
                byte b2 = packet[offset + 2];
                byte b3 = packet[offset + 3];
                switch (CanBusState.lockState) {
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                        if (!this.steerAngleReceived) {
                            CanbusFactory.sendSteerAngleDelta(b3, b2, 7818, false, 5915);
                        }
                        break;
                    default:
                        if (!this.steerAngleReceived) {
                            CanbusFactory.sendSteerAngleDelta(b3, b2, 5480, false, 5480);
                        }
                        break;
                }
                break;
            }
            case 49:
                CanbusFactory.sendParam(124, packet[offset + 2] & 255);
                break;
            case 54:
                if (CanBusState.isEnabled()) {
                    TypeTemperture.temperture(packet[offset + 2]);
                }
                break;
            case 55:
                // Parameter 1001 gets the signed byte, while the back-car state uses its unsigned
                // value, so any non-zero byte turns it on.
                CanbusFactory.sendParam(1001, packet[offset + 2]);
                if ((packet[offset + 2] & 255) != 0) {
                    CanbusFactory.setArmBackCar(1);
                } else {
                    CanbusFactory.setArmBackCar(0);
                }
                break;
            // Each byte packs four two-bit fields, from the top field to the bottom; byte 4
            // supplies only its top two fields. The top field of each byte is sent through the
            // array overload and the others as plain ints. For example, 0b10010011 gives 2, 1, 0,
            // 3.
            case 66: {
                int[] iArr = new int[1];
                iArr[0] = (packet[offset + 2] >> 6) & 3;
                CanbusFactory.sendParam(125, iArr);
                CanbusFactory.sendParam(126, (packet[offset + 2] >> 4) & 3);
                CanbusFactory.sendParam(127, (packet[offset + 2] >> 2) & 3);
                CanbusFactory.sendParam(128, (packet[offset + 2] >> 0) & 3);
                int[] iArr2 = new int[1];
                iArr2[0] = (packet[offset + 3] >> 6) & 3;
                CanbusFactory.sendParam(129, iArr2);
                CanbusFactory.sendParam(130, (packet[offset + 3] >> 4) & 3);
                CanbusFactory.sendParam(131, (packet[offset + 3] >> 2) & 3);
                CanbusFactory.sendParam(132, (packet[offset + 3] >> 0) & 3);
                int[] iArr3 = new int[1];
                iArr3[0] = (packet[offset + 4] >> 6) & 3;
                CanbusFactory.sendParam(133, iArr3);
                CanbusFactory.sendParam(134, (packet[offset + 4] >> 4) & 3);
                break;
            }
            case 125:
                switch (packet[offset + 2] & 255) {
                    case 1:
                        // A system property read with default 0 picks which light handler receives
                        // bits 3 and 4 of byte 3; the third argument is always 0.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            CommandPackets.updateLightTimers((packet[offset + 3] >> 3) & 1, (packet[offset + 3] >> 4) & 1, 0);
                        } else {
                            CommandPackets.applyLightStates((packet[offset + 3] >> 3) & 1, (packet[offset + 3] >> 4) & 1, 0);
                        }
                        break;
                    case 3:
                        // Little-endian 16-bit value divided by 100 with integer division. For
                        // example, bytes 0x10,0x27 give 10000 and then 100. The value is also
                        // pushed to the widget slots under code 1049 as {1, value}.
                        int high = (packet[offset + 4] << 8) & 65280;
                        int value = ((packet[offset + 3] & 255) | high) / 100;
                        CanbusFactory.sendParam(1031, value);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, value}, null, null);
                        break;
                    case 8:
                        // The signed 16-bit angle from bytes 3 and 4 wins over frame 48: after
                        // this, steerAngleReceived stops that path.
                        CanbusFactory.sendSteerAngleSigned16(packet[offset + 3], packet[offset + 4], true, 540);
                        this.steerAngleReceived = true;
                        break;
                    default:
                        break;
                }
                break;
            case 127:
                // len includes the two header bytes, so the name covers everything after them,
                // decoded with the platform default charset.
                CanbusFactory.setDisplayName(new String(packet, offset + 2, len - 2));
                break;
            default:
                break;
        }
    }

    /**
     * Builds a 37-entry MCU frame with header 227, 154, 34. The rest stays 0 unless the current
     * sAppId fills it: 1 for radio, 2 and 3 for a fixed source code 5, and 8 and 10 for track
     * data. Any other app sends only the header and zeros.
     */
    public static void sendStatusFrame() {
        int[] iArr = new int[37];
        iArr[0] = 227;
        iArr[1] = 154;
        iArr[2] = 34;
        switch (DataMain.sAppId) {
            case 1:
                int channel = DataRadio.sChannel;
                int band = DataRadio.sBand;
                // Bands 65536 to 65538 are marked type 1, and a channel of 65536 or more is
                // rebased by subtracting 65536. All other bands are marked type 2.
                if (band == 65536 || band == 65537 || band == 65538) {
                    iArr[3] = 1;
                    if (channel >= 65536) {
                        channel -= 65536;
                    }
                } else {
                    iArr[3] = 2;
                }
                iArr[4] = 1;
                // Maps the channel to a preset from 1 to 6, with non-zero multiples of 6 becoming
                // 6. For example, channel 12 gives 6, channel 7 gives 1, and channel 0 stays 0.
                int preset = channel % 6;
                if (preset == 0 && channel != 0) {
                    iArr[5] = 6;
                } else {
                    iArr[5] = preset;
                }
                int frequency = DataRadio.sFreq;
                // The frequency is sent high byte first, while the track index and count below are
                // sent low byte first.
                iArr[6] = (frequency >> 8) & 255;
                iArr[7] = frequency & 255;
                break;
            case 2:
            case 3:
                iArr[3] = 5;
                break;
            case 8:
            case 10:
                iArr[3] = 4;
                iArr[4] = 1;
                int trackIndex = DataMain.sTrack;
                iArr[5] = trackIndex & 255;
                iArr[6] = (trackIndex >> 8) & 255;
                int trackCount = DataMain.sTrackCnt;
                iArr[7] = trackCount & 255;
                iArr[8] = (trackCount >> 8) & 255;
                break;
            default:
                break;
        }
        ToolkitDev.writeMcu(iArr);
    }

    @Override
    public void cmd(int broadcastId, int[] intArgs, float[] floatArgs, String[] strArgs) {
        // Ids 0 to 3 forward a fixed number of ints after a hasLength check. Id 4 has no check, so
        // intArgs must hold at least four values or the array access throws.
        switch (broadcastId) {
            case 0:
                if (hasLength(intArgs, 2)) {
                    ToolkitDev.writeMcu(227, 131, 2, intArgs[0], intArgs[1]);
                    return;
                }
                return;
            case 1:
                if (hasLength(intArgs, 6)) {
                    ToolkitDev.writeMcu(227, 199, 6, intArgs[0], intArgs[1], intArgs[2], intArgs[3], intArgs[4], intArgs[5]);
                    return;
                }
                return;
            case 2:
                if (hasLength(intArgs, 2)) {
                    ToolkitDev.writeMcu(227, 151, 2, intArgs[0], intArgs[1]);
                    return;
                }
                return;
            case 3:
                if (hasLength(intArgs, 1)) {
                    ToolkitDev.writeMcu(227, 144, 1, intArgs[0]);
                    return;
                }
                return;
            case 4:
                storeAirValues(intArgs[0], intArgs[1], intArgs[2], intArgs[3]);
                return;
            case 1003:
                // An argument of 1 turns the back-car state off and sends 0; any other value turns
                // it on and sends 1.
                if (intArgs != null && intArgs.length > 0) {
                    if (intArgs[0] == 1) {
                        ToolkitDev.writeMcu(227, -121, 1, 0);
                        CanbusFactory.setArmBackCar(0);
                        return;
                    }
                    ToolkitDev.writeMcu(227, -121, 1, 1);
                    CanbusFactory.setArmBackCar(1);
                    return;
                }
                return;
            case 1005:
                if (intArgs != null && intArgs.length > 0) {
                    // The argument is offset by 5 before sending; for example, 0 sends 5.
                    ToolkitDev.writeMcu(227, -121, 1, intArgs[0] + 5);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Always queues the car-type task, resets the settings flags to defaults, and registers the
     * ACC-on poll and the switch codes. In between, lockState decides whether the settings and
     * extra pages are enabled, whether a package list is set, whether the time-sync task is
     * queued, and, for state 32, the status-frame notifications.
     */
    @Override
    public void onInit() {
        CanbusFactory.addToQueueJ(this.carTypeTask);
        this.settings.packages = null;
        this.settings.airEnabled = 1;
        this.settings.airVisible = 1;
        this.settings.settingsEnabled = 0;
        this.settings.extraEnabled = 0;
        this.settings.optionMode = 0;
        switch (CanBusState.lockState) {
            case 1:
            case 4:
            case 5:
                this.settings.settingsEnabled = 1;
                break;
            case 3:
            case 23:
            case 25:
                this.settings.settingsEnabled = 1;
                this.settings.extraEnabled = 1;
                break;
            case 6:
            case 7:
            case 13:
            case 18:
            case 19:
            case 20:
                this.settings.packages = new String[]{"com.valdetra.canbus"};
                this.settings.settingsEnabled = 1;
                this.settings.extraEnabled = 1;
                break;
            case 8:
            case 28:
            case 29:
                this.settings.packages = new String[]{"com.valdetra.canbus"};
                this.settings.settingsEnabled = 1;
                this.settings.extraEnabled = 1;
                CanbusFactory.addToQueueJ(this.timeTask);
                break;
            case 11:
            case 27:
                this.settings.packages = new String[]{"com.valdetra.canbus"};
                this.settings.settingsEnabled = 1;
                CanbusFactory.addToQueueJ(this.timeTask);
                break;
            case 32:
                this.settings.packages = new String[]{"com.valdetra.canbus"};
                this.settings.settingsEnabled = 1;
                CanbusFactory.addToQueueJ(this.timeTask);
                EventRadio.NE_RADIO_BAND.addNotify(this.statusTask, 1);
                EventRadio.NE_RADIO_CHANNEL.addNotify(this.statusTask, 1);
                EventMain.NE_PLAY_TRACK.addNotify(this.statusTask, 1);
                EventMain.NE_PLAY_TRACK.addNotify(this.statusTask, 1);
                EventMain.NE_APP_ID.addNotify(this.statusTask, 1);
                break;
            default:
                break;
        }
        EventMain.NE_ACC_ON.addNotify(this.startAccPoll, 1);
        this.settings.switchCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 68};
    }

    /**
     * Removes every task and notification onInit may have added, whatever the current lockState,
     * and cancels a running ACC poll.
     */
    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueJ(this.carTypeTask);
        EventMain.NE_ACC_ON.removeNotify(this.startAccPoll);
        CanbusKeys.cancel(this.accPoll);
        CanbusFactory.removeFromQueueJ(this.timeTask);
        EventRadio.NE_RADIO_BAND.removeNotify(this.statusTask);
        EventRadio.NE_RADIO_CHANNEL.removeNotify(this.statusTask);
        EventMain.NE_PLAY_TRACK.removeNotify(this.statusTask);
        EventMain.NE_PLAY_TRACK.removeNotify(this.statusTask);
        EventMain.NE_APP_ID.removeNotify(this.statusTask);
    }

    @Override
    public void onSwitchCommand(int[] params) {
        if (params != null && params.length >= 2) {
            int code = params[0];
            int value = params[1];
            ObjApp.getMsgView().log(LogType.CANBUS, "Air codeCmd = " + params[0] + "      value = " + params[1]);
            switch (code) {
                case 33:
                    if (value != 0) {
                        if (CanBusState.slotValues[10] == 0) {
                            ToolkitDev.writeMcu(227, -17, 3, 125, 64, 1);
                        }
                        return;
                    }
                    if (CanBusState.slotValues[10] == 1) {
                        ToolkitDev.writeMcu(227, -17, 3, 125, 64, 0);
                    }
                    return;
                case 34:
                    if (value != 0) {
                        if (CanBusState.slotValues[11] == 0) {
                            ToolkitDev.writeMcu(227, -17, 3, 125, 65, 1);
                        }
                        return;
                    }
                    if (CanBusState.slotValues[11] == 1) {
                        ToolkitDev.writeMcu(227, -17, 3, 125, 65, 0);
                    }
                    return;
                case 35:
                    // The same frame, followed by an all-zero frame 100 ms later, is sent for both
                    // directions, so it acts as a press-and-release toggle. The sleep blocks the
                    // calling thread.
                    if (value != 0) {
                        if (CanBusState.slotValues[13] == 0) {
                            ToolkitDev.writeMcu(227, -57, 6, 32, 0, 0, 0, 0, 0);
                            ToolkitApp.threadSleep(100L);
                            ToolkitDev.writeMcu(227, -57, 6, 0, 0, 0, 0, 0, 0);
                        }
                        return;
                    }
                    if (CanBusState.slotValues[13] == 1) {
                        ToolkitDev.writeMcu(227, -57, 6, 32, 0, 0, 0, 0, 0);
                        ToolkitApp.threadSleep(100L);
                        ToolkitDev.writeMcu(227, -57, 6, 0, 0, 0, 0, 0, 0);
                    }
                    return;
                case 36:
                    if (value != 0) {
                        if (CanBusState.slotValues[65] == 0) {
                            ToolkitDev.writeMcu(227, -17, 3, 125, 71, 1);
                        }
                        return;
                    }
                    if (CanBusState.slotValues[65] == 1) {
                        ToolkitDev.writeMcu(227, -17, 3, 125, 71, 0);
                    }
                    return;
                case 37:
                    if (value != 0) {
                        if (CanBusState.slotValues[16] == 0) {
                            ToolkitDev.writeMcu(227, -17, 3, 125, 72, 1);
                        }
                        return;
                    }
                    if (CanBusState.slotValues[16] == 1) {
                        ToolkitDev.writeMcu(227, -17, 3, 125, 72, 0);
                    }
                    return;
                case 38:
                    // Here the written value is the inverse of the request: value 1 writes 0 when
                    // slot 12 is 0, and value 0 writes 1 when slot 12 is 1. Other values do
                    // nothing.
                    if (value == 1) {
                        if (CanBusState.slotValues[12] == 0) {
                            ToolkitDev.writeMcu(227, -17, 3, 125, 66, 0);
                        }
                        return;
                    }
                    if (value == 0 && CanBusState.slotValues[12] == 1) {
                        ToolkitDev.writeMcu(227, -17, 3, 125, 66, 1);
                    }
                    return;
                case 39:
                    // Step commands: -1 sends 128 and any other value sends 129. Codes 41 and 42
                    // below send 128 for a non-zero value and 129 for zero, with sub-byte 0 or 1.
                    if (value == -1) {
                        ToolkitDev.writeMcu(227, -17, 3, 125, 68, 128);
                        return;
                    }
                    ToolkitDev.writeMcu(227, -17, 3, 125, 68, 129);
                    return;
                case 41:
                    if (value != 0) {
                        ToolkitDev.writeMcu(227, -17, 4, 125, 69, 0, 128);
                    } else {
                        ToolkitDev.writeMcu(227, -17, 4, 125, 69, 0, 129);
                    }
                    return;
                case 42:
                    if (value != 0) {
                        ToolkitDev.writeMcu(227, -17, 4, 125, 69, 1, 128);
                    } else {
                        ToolkitDev.writeMcu(227, -17, 4, 125, 69, 1, 129);
                    }
                    return;
                case 56:
                    // Values 17 to 31 are scaled as (value - 16) * 2, so 17 sends 2 and 31 sends
                    // 30. Values below 17 send 0 and values above 31 send 255.
                    if (value < 17) {
                        ToolkitDev.writeMcu(227, -121, 2, 13, 0);
                        return;
                    } else if (value >= 17 && value <= 31) {
                        ToolkitDev.writeMcu(227, -121, 2, 13, (value - 16) * 2);
                        return;
                    } else if (value > 31) {
                        ToolkitDev.writeMcu(227, -121, 2, 13, 255);
                        return;
                    } else {
                        return;
                    }
                case 67:
                    // Maps the value to an MCU code: 0 sends 1, 1 sends 0, and 2 to 5 send 5 to 8;
                    // any other value sends nothing.
                    if (value != 0) {
                        if (value != 1) {
                            if (value != 2) {
                                if (value != 3) {
                                    if (value != 4) {
                                        if (value == 5) {
                                            ToolkitDev.writeMcu(227, 135, 1, 8);
                                            return;
                                        }
                                        return;
                                    }
                                    ToolkitDev.writeMcu(227, 135, 1, 7);
                                    return;
                                }
                                ToolkitDev.writeMcu(227, 135, 1, 6);
                                return;
                            }
                            ToolkitDev.writeMcu(227, 135, 1, 5);
                            return;
                        }
                        ToolkitDev.writeMcu(227, 135, 1, 0);
                        return;
                    }
                    ToolkitDev.writeMcu(227, 135, 1, 1);
                    return;
                case 68:
                    // Values 1 to 8 and 11 to 12 come in pairs that share a selector byte: odd
                    // values end with 1 and even values with 11. Values 9 and 10 use a shorter
                    // three-byte frame ending in 0 or 1, and other values send nothing.
                    switch (value) {
                        case 1:
                            ToolkitDev.writeMcu(227, -17, 4, 125, 2, 2, 1);
                            return;
                        case 2:
                            ToolkitDev.writeMcu(227, -17, 4, 125, 2, 2, 11);
                            return;
                        case 3:
                            ToolkitDev.writeMcu(227, -17, 4, 125, 2, 0, 1);
                            return;
                        case 4:
                            ToolkitDev.writeMcu(227, -17, 4, 125, 2, 0, 11);
                            return;
                        case 5:
                            ToolkitDev.writeMcu(227, -17, 4, 125, 2, 3, 1);
                            return;
                        case 6:
                            ToolkitDev.writeMcu(227, -17, 4, 125, 2, 3, 11);
                            return;
                        case 7:
                            ToolkitDev.writeMcu(227, -17, 4, 125, 2, 1, 1);
                            return;
                        case 8:
                            ToolkitDev.writeMcu(227, -17, 4, 125, 2, 1, 11);
                            return;
                        case 9:
                            ToolkitDev.writeMcu(227, -17, 3, 125, 1, 0);
                            return;
                        case 10:
                            ToolkitDev.writeMcu(227, -17, 3, 125, 1, 1);
                            return;
                        case 11:
                            ToolkitDev.writeMcu(227, -17, 4, 125, 2, 16, 1);
                            return;
                        case 12:
                            ToolkitDev.writeMcu(227, -17, 4, 125, 2, 16, 11);
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }
}
