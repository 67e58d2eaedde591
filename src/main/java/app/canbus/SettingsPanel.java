/*
 * Holds audio balance, treble, bass, fan speed and volume in static fields backed by a preferences
 * helper, and pushes each change to the MCU through ToolkitDev.writeMcu. cmd turns UI command ids
 * into MCU writes. parseFrame switches on the type byte at offset+1 and publishes decoded fields
 * through CanbusFactory.sendParam. onInit restores the stored values, queues the clock frame and
 * hooks the ACC-on and back-car events; onRelease undoes each of these. Type-17 frames also drive
 * preset keys, and for that presetTable, presetIndex, pressCount and retryTask must stay
 * consistent between the press frame and the release frame.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import dev.ToolkitDev;
import module.customer.DataCustomer;
import app.canbus2.BusSender;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.canbus.DataCanbus;
import module.bt.DataBt;
import module.main.HandlerMain;
import module.main.DataMain;
import module.main.EventMain;
import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

/**
 * Settings module: keeps the audio values in preferences, sends them to the CAN box
 * and parses the incoming frames, including the preset keys.
 */
public class SettingsPanel extends BaseModule
{
    /**
     * Stored under the class's simple name. Key 1 holds balance, 2 treble, 3 bass, 4 fan speed and
     * 5 volume.
     */
    public SharedPreferencesHelper prefs;
    /**
     * These static fields are shared by every instance; each setter assigns its field first and
     * then sends and stores it.
     */
    public static int volume;
    public static int treble = -2;
    public static int bass = -2;
    public static int balance = 10;
    /**
     * 255 means no preset is pending. Otherwise it is the presetTable row matched at key-down,
     * which the release frame sends and then clears.
     */
    public int presetIndex = 255;
    public static int fanSpeed;
    public final int slotA;
    public final int slotB;
    public final int slotC;
    public final int slotD;
    public final int slotE;
    /**
     * Indexed by a payload byte clamped to 0..10, so byte 3 yields 200 and byte 200 yields 900.
     * The last entry, 1000, is never selected.
     */
    public final int[] levels;
    /**
     * Raw key byte of the most recent type-17 frame, or 255 before any frame arrives.
     */
    public int lastKey;
    /**
     * Each row pairs a received key byte with the code passed to BusSender.sendKey. Key 6 is
     * handled on its own path before its second column is used.
     */
    public int[][] presetTable;
    /**
     * 0 means no preset press is in progress; while it is nonzero, a repeated press frame sends
     * nothing new.
     */
    public byte pressCount;
    public Runnable retryTask;
    public int repeatCount;
    public Runnable startupTask;
    public Runnable repeatTask;
    public Runnable sourceTask;
    public Runnable clockTask;
    
    public SettingsPanel() {
        super();
        this.prefs = new SharedPreferencesHelper(this.getClass().getSimpleName(), 32);
        this.slotA = 1;
        this.slotB = 2;
        this.slotC = 3;
        this.slotD = 4;
        this.slotE = 5;
        this.levels = new int[] { 600, 100, 120, 200, 300, 400, 500, 600, 700, 800, 900, 1000 };
        this.lastKey = 255;
        this.presetTable = new int[][] { { 0x1, 0x7 }, { 0x2, 0x8 }, { 0x8, 0x3 }, { 0x9, 0x4 }, { 0xA, 0x2 }, { 0xC, -1 }, { 0x6, -1 } };
        this.pressCount = 0;
        this.retryTask = new Runnable() {
            @Override
            public void run() {
                // A press sets the count to 1, so runs raise it to 2, 3, 4, 5 and then 6. The
                // fifth run stops the repeat and resets the count to 0, which lets a later press
                // send again.
                if (++SettingsPanel.this.pressCount > 0x5) {
                    BusSender.stopRepeat(SettingsPanel.this.retryTask);
                    SettingsPanel.this.pressCount = 0;
                }
            }
        };
        this.repeatCount = 0;
        // Runs on ACC on. It resends the stored volume (default 0), starts repeatTask and sets the
        // countdown that repeatTask decrements.
        this.startupTask = new Runnable() {
            @Override
            public void run() {
                SettingsPanel.this.setVolume(SettingsPanel.this.prefs.get(0x5, 0));
                BusSender.startTimer(SettingsPanel.this.repeatTask);
                SettingsPanel.this.repeatCount = 0x5;
            }
        };
        this.repeatTask = new Runnable() {
            @Override
            public void run() {
                // Pre-decrement: starting from 5, this sends at 4, 3, 2 and 1, and only while
                // DataMain.sAccOn is 1. The fifth tick stops the timer and rearms the count to
                // 5.
                if (--SettingsPanel.this.repeatCount > 0) {
                    if (DataMain.sAccOn == 1) {
                        ToolkitDev.writeMcu(0xE3, 0x2, 36, 66, 0x2);
                    }
                } else {
                    BusSender.stopTimer(SettingsPanel.this.repeatTask);
                    SettingsPanel.this.repeatCount = 0x5;
                }
            }
        };
        // Forwards the current back-car value to slot 0x3FD. onInit registers it only when
        // lockState is 2.
        this.sourceTask = new Runnable() {
            @Override
            public void run() {
                CanbusFactory.sendParam(0x3FD, DataMain.sCarBackcar);
            }
        };
        this.clockTask = new Runnable() {
            @Override
            public void run() {
                // Sends the current local hour and minute plus a 24-hour flag taken from the app
                // context. For example, 14:05 with 24-hour mode on sends hour 14, minute 5 and
                // flag 1.
                final Time localTime = new Time(Time.getCurrentTimezone());
                localTime.setToNow();
                final int is24HourFormat = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
                ToolkitDev.writeMcu(0xE3, 0xA, -53, 0, (byte)localTime.hour, (byte)localTime.minute, 0, 0, is24HourFormat, 0, 0, 0, 0);
            }
        };
    }
    
    @Override
    public void onInit() {
        // Paired with removeTick in onRelease.
        this.prefs.addTick();
        this.settings.packageNames = new String[] { "com.valdetra.canbus" };
        this.settings.startFlag = 0;
        this.settings.settingsFlag = 1;
        this.settings.panelFlag = 0;
        this.settings.optionFlag = 0;
        // Each stored value defaults to the current static field, or to 5 for fan speed. Each
        // setter resends the value to the MCU and rewrites the preference only when it differs.
        this.setBalance(this.prefs.get(0x1, SettingsPanel.balance), DataMain.balanceMode);
        this.setTreble(this.prefs.get(0x2, SettingsPanel.treble));
        this.setBass(this.prefs.get(0x3, SettingsPanel.bass));
        this.setFanSpeed(this.prefs.get(0x4, 0x5));
        CanbusFactory.addToQueueJ(this.clockTask);
        // The lock state is checked only at init. onRelease removes the listener whether or not it
        // was added.
        if (CanBusState.lockState == 2) {
            EventMain.NE_CAR_BACKCAR.addNotify(this.sourceTask, 1);
        }
        EventMain.NE_ACC_ON.addNotify(this.startupTask, 1);
    }
    
    @Override
    public void register(final IModuleCallback callback, final int id, final int mask) {
        // Only ids 0 to 0x87 index slotValues; any other id is ignored. Registration immediately
        // pushes the current slot value to the callback.
        if (id >= 0 && id < 0x88) {
            ModuleCallbackList.update(callback, id, CanBusState.slotValues[id]);
        }
    }
    
    @Override
    public void onRelease() {
        this.prefs.removeTick();
        CanbusFactory.removeFromQueueJ(this.clockTask);
        EventMain.NE_CAR_BACKCAR.removeNotify(this.sourceTask);
        EventMain.NE_ACC_ON.removeNotify(this.startupTask);
    }
    
    @Override
    public void cmd(final int id, final int[] ints, final float[] floats, final String[] strings) {
        // Cases that read ints[0] without checking need a non-null array of at least one element.
        // The step cases and cases 0xF, 0x10 and 0x405 check the array first.
        switch (id) {
            case 0x1: {
                ToolkitDev.writeMcu(0xE3, 0x2, 0x6A, 0x3, ints[0]);
                break;
            }
            case 0x2: {
                ToolkitDev.writeMcu(0xE3, 0x2, 0x6A, 0x4, ints[0]);
                break;
            }
            case 0x3: {
                ToolkitDev.writeMcu(0xE3, 0x2, 0x6C, 0x1, ints[0]);
                break;
            }
            case 0x4: {
                ToolkitDev.writeMcu(0xE3, 0x2, 0x6C, 0x2, ints[0]);
                break;
            }
            case 0x5: {
                ToolkitDev.writeMcu(0xE3, 0x2, 0x6D, 0x1, ints[0]);
                break;
            }
            case 0x6: {
                ToolkitDev.writeMcu(0xE3, 0x2, 0x7A, 0x1, ints[0]);
                break;
            }
            case 0x7: {
                ToolkitDev.writeMcu(0xE3, 0x2, 0x7A, 0x2, ints[0]);
                break;
            }
            case 0x8: {
                ToolkitDev.writeMcu(0xE3, 0x2, 0x7A, 0x3, ints[0]);
                break;
            }
            case 0x9: {
                // Splits ints[0] into a high and a low byte, so 0x1234 is sent as 0x12 and 0x34.
                ToolkitDev.writeMcu(0xE3, 0x2, 0x1B, ints[0] >> 8 & 0xFF, ints[0] & 0xFF);
                break;
            }
            case 0xA: {
                ToolkitDev.writeMcu(0xE3, 0x2, 0x6E, ints[0] >> 8 & 0xFF, ints[0] & 0xFF);
                break;
            }
            case 0xB: {
                if (this.hasArgs(ints, 1)) {
                    // -1 steps up and any other value steps down. The result is clamped to 0..10,
                    // so 10 plus a step up stays 10, and it is then sent and stored.
                    if (ints[0] == -1) {
                        ++SettingsPanel.balance;
                    }
                    else {
                        --SettingsPanel.balance;
                    }
                    if (SettingsPanel.balance >= 10) {
                        SettingsPanel.balance = 10;
                    }
                    else if (SettingsPanel.balance <= 0) {
                        SettingsPanel.balance = 0;
                    }
                    this.setBalance(SettingsPanel.balance, DataMain.balanceMode);
                    break;
                }
                break;
            }
            case 0xC: {
                if (this.hasArgs(ints, 1)) {
                    // Same stepping as balance. The static default of -2 becomes 0 on the first
                    // step in either direction, because -1 and -3 both clamp to 0.
                    if (ints[0] == -1) {
                        ++SettingsPanel.bass;
                    }
                    else {
                        --SettingsPanel.bass;
                    }
                    if (SettingsPanel.bass >= 10) {
                        SettingsPanel.bass = 10;
                    }
                    else if (SettingsPanel.bass <= 0) {
                        SettingsPanel.bass = 0;
                    }
                    this.setBass(SettingsPanel.bass);
                    break;
                }
                break;
            }
            case 0xD: {
                if (this.hasArgs(ints, 1)) {
                    // Same stepping and clamping as bass.
                    if (ints[0] == -1) {
                        ++SettingsPanel.treble;
                    }
                    else {
                        --SettingsPanel.treble;
                    }
                    if (SettingsPanel.treble >= 10) {
                        SettingsPanel.treble = 10;
                    }
                    else if (SettingsPanel.treble <= 0) {
                        SettingsPanel.treble = 0;
                    }
                    this.setTreble(SettingsPanel.treble);
                    break;
                }
                break;
            }
            case 0xE: {
                ToolkitDev.writeMcu(0xE3, 0x2, 0x4B, 0x4, ints[0]);
                break;
            }
            case 0xF: {
                // Needs two values; both are forwarded unchanged.
                if (ints != null && ints.length > 1) {
                    ToolkitDev.writeMcu(0xE3, 0x2, 0xF2, ints[0], ints[1]);
                    break;
                }
                break;
            }
            case 0x10: {
                if (this.hasArgs(ints, 1)) {
                    this.setVolume(ints[0]);
                    break;
                }
                break;
            }
            case 0x11: {
                ToolkitDev.writeMcu(0xE3, 0x2, 0x9A, 0x1, ints[0]);
                break;
            }
            case 0x405: {
                if (ints != null && ints.length > 0) {
                    // Changes the caller's array in place. The value is incremented, clamped to
                    // 1..3 and offset by 3, so input 0 gives fan speed 4 and input 5 gives 6.
                    ++ints[0];
                    if (ints[0] < 1) {
                        ints[0] = 1;
                    }
                    else if (ints[0] > 3) {
                        ints[0] = 3;
                    }
                    this.setFanSpeed(ints[0] + 3);
                    break;
                }
                break;
            }
        }
    }
    
    @Override
    public ModuleObject get(final int id, final int[] ints, final float[] floats, final String[] strings) {
        return null;
    }
    
    @Override
    public void parseFrame(final byte[] data, int offset, final int length) {
        final int typeOffset = offset + 1;
        // The byte is compared signed, so cases -16, -24 and -23 match type bytes 0xF0, 0xE8 and
        // 0xE9.
        switch (data[typeOffset]) {
            case 23: {
                // Three 24-bit and three 16-bit big-endian fields fill slots 0x6E to 0x73. For
                // example, bytes 01 02 03 give 0x010203, which is 66051.
                CanbusFactory.sendParam(0x6E, (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 8 | (data[offset + 4] & 0xFF));
                CanbusFactory.sendParam(0x6F, (data[offset + 5] & 0xFF) << 8 | (data[offset + 6] & 0xFF));
                CanbusFactory.sendParam(0x70, (data[offset + 7] & 0xFF) << 16 | (data[offset + 8] & 0xFF) << 8 | (data[offset + 9] & 0xFF));
                CanbusFactory.sendParam(0x71, (data[offset + 10] & 0xFF) << 8 | (data[offset + 11] & 0xFF));
                CanbusFactory.sendParam(0x72, (data[offset + 12] & 0xFF) << 16 | (data[offset + 13] & 0xFF) << 8 | (data[offset + 14] & 0xFF));
                CanbusFactory.sendParam(0x73, (data[offset + 15] & 0xFF) << 8 | (data[offset + 16] & 0xFF));
                break;
            }
            case 101: {
                // Sign extension from the signed byte is removed by the masks. Bit 6 goes as a
                // one-element array, and bits 4-5 go as a plain value.
                CanbusFactory.sendParam(0x7A, new int[] { data[offset + 3] >> 6 & 0x1 });
                CanbusFactory.sendParam(0x7B, (data[offset + 3] >> 4 & 0x3));
                break;
            }
            case 22: {
                CanbusFactory.sendParam(0x62, data[offset + 2] & 0xFF);
                CanbusFactory.sendParam(0x63, (data[offset + 3] & 0xFF) << 8 | (data[offset + 4] & 0xFF));
                CanbusFactory.sendParam(0x64, (data[offset + 5] & 0xFF) << 8 | (data[offset + 6] & 0xFF));
                CanbusFactory.sendParam(0x65, (data[offset + 7] & 0xFF) << 8 | (data[offset + 8] & 0xFF));
                CanbusFactory.sendParam(0x66, (data[offset + 9] & 0xFF) << 16 | (data[offset + 10] & 0xFF) << 8 | (data[offset + 11] & 0xFF));
                CanbusFactory.sendParam(0x67, (data[offset + 12] & 0xFF) << 8 | (data[offset + 13] & 0xFF));
                // Signed byte split by mask: bits 0-1, 2-3 and 4-5, then bit 6 and bit 7. For
                // example, 0xC5 gives 1, 1, 0, 1 and 1.
                final int flags = data[offset + 14];
                CanbusFactory.sendParam(0x68, (flags & 0x3) & 0xFF);
                CanbusFactory.sendParam(0x69, flags >> 2 & 0x3 & 0xFF);
                CanbusFactory.sendParam(0x6A, flags >> 4 & 0x3 & 0xFF);
                CanbusFactory.sendParam(0x6B, flags >> 6 & 0x1 & 0xFF);
                CanbusFactory.sendParam(0x6C, flags >> 7 & 0x1 & 0xFF);
                // The 0xFF mask keeps the index at 0..255, so only the upper clamp changes it.
                int levelIndex = data[offset + 15] & 0xFF;
                if (levelIndex < 0) {
                    levelIndex = 0;
                }
                else if (levelIndex > 10) {
                    levelIndex = 10;
                }
                CanbusFactory.sendParam(0x6D, this.levels[levelIndex]);
                break;
            }
            case 65: {
                // Rear radar levels are forwarded only while the bus is enabled, each passed
                // through mapLevel.
                if (CanBusState.isEnabled()) {
                    HandlerMain.radarRl(this.mapLevel(data[offset + 2] & 0xFF));
                    HandlerMain.radarRml(this.mapLevel(data[offset + 3] & 0xFF));
                    HandlerMain.radarRmr(this.mapLevel(data[offset + 4] & 0xFF));
                    HandlerMain.radarRr(this.mapLevel(data[offset + 5] & 0xFF));
                    break;
                }
                break;
            }
            case -16: {
                // The payload runs from offset+2 for length-2 bytes and is decoded with the
                // platform default charset, so length must count from offset.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                break;
            }
            case 49: {
                // Bits 6, 3, 2 and 0 of byte 2 go to their own slots, and bit 4 of byte 3 goes to
                // slot 0xC.
                final int status = data[offset + 2];
                CanbusFactory.sendParam(0xA, status >> 6 & 0x1);
                CanbusFactory.sendParam(0xD, status >> 3 & 0x1);
                CanbusFactory.sendParam(0x3E, status >> 2 & 0x1);
                CanbusFactory.sendParam(0xB, status >> 0 & 0x1);
                CanbusFactory.sendParam(0xC, ((data[offset + 3] & 0x10) == 0x0) ? 0 : 1);
                final int mode = data[offset + 6];
                int flow16 = 0;
                int flow20 = 0;
                int flow18 = 0;
                int flow19 = 0;
                // The mode byte selects a combination of the four flow flags.
                switch (mode) {
                    // For example, mode 4 sets flow18 and flow20. Modes not listed, such as 1 or
                    // 9, leave all four flags at 0.
                    case 2: {
                        flow18 = 1;
                        break;
                    }
                    case 3: {
                        flow20 = 1;
                        break;
                    }
                    case 4: {
                        flow18 = 1;
                        flow20 = 1;
                        break;
                    }
                    case 5: {
                        flow19 = 1;
                        flow20 = 1;
                        break;
                    }
                    case 6: {
                        flow19 = 1;
                        break;
                    }
                    case 7: {
                        flow18 = 1;
                        flow19 = 1;
                        break;
                    }
                    case 8: {
                        flow16 = 1;
                        break;
                    }
                    case 10: {
                        flow18 = 1;
                        flow19 = 1;
                        flow20 = 1;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                CanbusFactory.sendParam(0x12, flow18);
                CanbusFactory.sendParam(0x13, flow19);
                CanbusFactory.sendParam(0x14, flow20);
                CanbusFactory.sendParam(0x10, flow16);
                final int level = data[offset + 7] & 0xFF;
                // Values above 7 are reported as 7.
                CanbusFactory.sendParam(0x15, (level <= 7) ? level : 7);
                int leftTemp = data[offset + 8] & 0xFF;
                int rightTemp = data[offset + 9] & 0xFF;
                // When this boolean system property is true, the two temperature bytes are swapped
                // before the special-value checks.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    final int swapped = data[offset + 9] & 0xFF;
                    rightTemp = (data[offset + 8] & 0xFF);
                    leftTemp = swapped;
                }
                // Raw 254 and 255 are reported as -2 and -3; other bytes pass through as 0..253.
                if (leftTemp == 254) {
                    CanbusFactory.sendParam(0x1B, -2);
                }
                else if (leftTemp == 255) {
                    CanbusFactory.sendParam(0x1B, -3);
                }
                else {
                    CanbusFactory.sendParam(0x1B, leftTemp & 0xFF);
                }
                if (rightTemp == 254) {
                    CanbusFactory.sendParam(0x1C, -2);
                    // These early breaks skip the plain send of the right temperature.
                    break;
                }
                if (rightTemp == 255) {
                    CanbusFactory.sendParam(0x1C, -3);
                    break;
                }
                CanbusFactory.sendParam(0x1C, rightTemp & 0xFF);
                break;
            }
            case -24: {
                // Slots are filled in the order 0x82, 0x84, 0x83; only bit 0 of byte 5 reaches
                // 0x87, which setVolume also writes.
                CanbusFactory.sendParam(0x82, data[offset + 2] & 0xFF);
                CanbusFactory.sendParam(0x84, data[offset + 3] & 0xFF);
                CanbusFactory.sendParam(0x83, data[offset + 4] & 0xFF);
                CanbusFactory.sendParam(0x87, data[offset + 5] & 0x1);
                break;
            }
            case -23: {
                // Byte 3 is reported minus one, so 0 becomes -1.
                CanbusFactory.sendParam(0x3F5, (data[offset + 3] & 0xFF) - 1);
                CanbusFactory.sendParam(0x85, data[offset + 4] & 0xFF);
                break;
            }
            case 104: {
                CanbusFactory.sendParam(0x74, data[offset + 3] & 0xF);
                break;
            }
            case 103: {
                CanbusFactory.sendParam(0x7C, new int[] { data[offset + 3] >> 2 & 0x3 });
                CanbusFactory.sendParam(0x7D, data[offset + 3] & 0x3);
                break;
            }
            case 17: {
                CanbusFactory.sendParam(0x79, data[offset + 3] & 0xFF);
                final byte key = data[offset + 4];
                final int modeId = DataCustomer.sCustomerId;
                // Key 12 toggles the canbus app unless the customer id is 32, 5 or 61: it is sent
                // to back when on top and opened otherwise. This runs even while the bus is
                // disabled.
                if (modeId != 32 && modeId != 5 && modeId != 61 && key == 12) {
                    if (JumpPage.topApp().equals("com.valdetra.canbus")) {
                        JumpPage.bringFrontToBack();
                    }
                    else {
                        JumpPage.canbus();
                    }
                }
                if (CanBusState.isEnabled()) {
                    if (CanBusState.lockState == 2) {
                        // Bit 2 of byte 2 reaches slot 0x3FD only in lock state 2.
                        CanbusFactory.sendParam(0x3FD, data[offset + 2] >> 2 & 0x1);
                    }
                    CanbusFactory.sendSteerAngleMagnitude15(data[offset + 9], data[offset + 8], true, 500);
                    this.lastKey = (data[offset + 0x4] & 0xFF);
                    // Look up the preset entry for the received key.
                    int i = 0;
                    // Linear search. Afterwards i is the matching row, or presetTable.length when
                    // the key is absent.
                    while (i < this.presetTable.length) {
                        if (this.lastKey == this.presetTable[i][0]) {
                            if (this.lastKey != 0) {
                                this.presetIndex = i;
                                break;
                            }
                            break;
                        }
                        else {
                            ++i;
                        }
                    }
                    // A zero byte 5 is a release. A stored preset sends its code with 1, stops the
                    // repeat and resets both pressCount and presetIndex; otherwise only
                    // presetIndex is cleared.
                    if ((data[offset + 0x5] & 0xFF) == 0x0) {
                        if (this.presetIndex < this.presetTable.length && this.presetIndex != 255) {
                            BusSender.sendKey(this.presetTable[this.presetIndex][1], 0x1);
                            BusSender.stopRepeat(this.retryTask);
                            this.pressCount = 0;
                            this.presetIndex = 255;
                        }
                        else {
                            this.presetIndex = 255;
                        }
                    }
                    else {
                        // On a press, each listed key other than 6 sends its code with 0 once,
                        // because pressCount gates it, and starts retryTask. The method then
                        // returns.
                        if (i < this.presetTable.length) {
                            if (this.lastKey != 6) {
                                if (this.pressCount == 0) {
                                    ++this.pressCount;
                                    BusSender.sendKey(this.presetTable[i][1], 0x0);
                                    BusSender.startRepeat(this.retryTask);
                                }
                                return;
                            }
                            // Key 6 with byte 5 equal to 1 sends code 26 when the phone state is
                            // 3, 4 or 5, and code 6 otherwise. Each is sent as 0 then 1 at once,
                            // and presetIndex is cleared so the release sends nothing.
                            if ((data[offset + 0x5] & 0xFF) == 0x1) {
                                if (DataBt.sPhoneState == 3 || DataBt.sPhoneState == 4 || DataBt.sPhoneState == 5) {
                                    BusSender.sendKey(26, 0);
                                    BusSender.sendKey(26, 1);
                                }
                                else {
                                    BusSender.sendKey(6, 0);
                                    BusSender.sendKey(6, 1);
                                }
                            }
                            this.presetIndex = 255;
                        }
                        return;
                    }
                    break;
                }
                break;
            }
            case 117: {
                CanbusFactory.sendParam(0x7F, new int[] { data[offset + 3] >> 4 & 0x1 });
                CanbusFactory.sendParam(0x80, data[offset + 3] >> 2 & 0x3);
                CanbusFactory.sendParam(0x7E, data[offset + 3] & 0x3);
                break;
            }
            case 18: {
                // Moving offset makes flags byte 4 and the following value byte 5.
                offset += 4;
                final int flags = data[offset];
                // A nonzero reverse flag swaps which of bits 7 and 6 feeds slots 1 and 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(0x1, flags >> 7 & 0x1);
                    CanbusFactory.sendParam(0x2, flags >> 6 & 0x1);
                }
                else {
                    CanbusFactory.sendParam(0x1, flags >> 6 & 0x1);
                    CanbusFactory.sendParam(0x2, flags >> 7 & 0x1);
                }
                CanbusFactory.sendParam(0x3, flags >> 5 & 0x1);
                CanbusFactory.sendParam(0x4, flags >> 4 & 0x1);
                CanbusFactory.sendParam(0x5, flags >> 3 & 0x1);
                CanbusFactory.sendParam(0x0, flags >> 2 & 0x1);
                CanbusFactory.sendParam(0x76, flags >> 1 & 0x1);
                CanbusFactory.sendParam(0x77, flags >> 0 & 0x1);
                CanbusFactory.sendParam(0x78, data[offset + 1] & 0xFF);
                break;
            }
        }
    }
    
    // Maps a raw level 1..4 to 0, 3, 6, 9; any other value gives 15.
    public final int mapLevel(final int level) {
        int mapped = 15;
        switch (level) {
            case 4: {
                mapped = 9;
                break;
            }
            case 3: {
                mapped = 6;
                break;
            }
            case 2: {
                mapped = 3;
                break;
            }
            case 1: {
                mapped = 0;
                break;
            }
            default: {
                mapped = 15;
                break;
            }
        }
        return mapped;
    }
    
    public final boolean hasArgs(final int[] ints, final int count) {
        // Null-safe check that at least count values are present.
        return ints != null && ints.length >= count;
    }
    
    public final void setBalance(final int balance, final int mode) {
        SettingsPanel.balance = balance;
        // With mode 1, balance 10 sends 255 - 5*14 = 185 and balance 0 sends 255 - 15*14 = 45.
        // With any other mode they send 255 and 115.
        this.sendCommand(0xF2, 0x1, 255 - ((mode == 1) ? (14 - (balance - 1)) : (9 - (balance - 1))) * 14);
        if (this.prefs.get(0x1, 10) != SettingsPanel.balance) {
            this.prefs.put(0x1, SettingsPanel.balance);
        }
    }
    
    public final void setFanSpeed(final int fanSpeed) {
        SettingsPanel.fanSpeed = fanSpeed;
        // -14 is the byte 0xF2, the same header that sendCommand produces. Only the low byte of
        // the speed is sent.
        ToolkitDev.writeMcu(0xE3, 0x2, -14, (byte)SettingsPanel.fanSpeed, -1);
        if (this.prefs.get(0x4, 0) != SettingsPanel.fanSpeed) {
            this.prefs.put(0x4, SettingsPanel.fanSpeed);
        }
    }
    
    public final void setBass(final int bass) {
        SettingsPanel.bass = bass;
        this.sendCommand(0xF2, 0x3, SettingsPanel.bass);
        if (this.prefs.get(0x3, -2) != SettingsPanel.bass) {
            this.prefs.put(0x3, SettingsPanel.bass);
        }
    }
    
    public final void setVolume(final int volume) {
        SettingsPanel.volume = volume;
        // Besides the MCU write, volume is published to slot 0x87 for listeners.
        CanbusFactory.sendParam(0x87, SettingsPanel.volume);
        this.sendCommand(0xF2, 0x10, SettingsPanel.volume);
        if (this.prefs.get(0x5, 0) != SettingsPanel.volume) {
            this.prefs.put(0x5, SettingsPanel.volume);
        }
    }
    
    public final void setTreble(final int treble) {
        SettingsPanel.treble = treble;
        this.sendCommand(0xF2, 0x2, SettingsPanel.treble);
        if (this.prefs.get(0x2, -2) != SettingsPanel.treble) {
            this.prefs.put(0x2, SettingsPanel.treble);
        }
    }
    
    public final void sendCommand(final int command, final int sub, final int value) {
        // Each argument is narrowed to a byte, so 0xF2 is sent as -14 and values above 255 keep
        // only their low byte.
        ToolkitDev.writeMcu(227, 2, (byte)command, (byte)sub, (byte)value);
    }
}
