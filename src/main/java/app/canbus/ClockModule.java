/*
 * Handles a second bus protocol that turns key frames into key events and page jumps, decodes door
 * bits, radar distances and trip-style numeric blocks into parameters, and keeps a stored level in
 * sync with the MCU. parseFrame switches on the second frame byte. Key presses remember the exact
 * code they sent in pressedKey, so the matching release repeats it. onInit restores the level from
 * SharedPreferencesHelper, queues a task that writes the current time to the MCU, and registers
 * the remaining tasks only while CanBusState is enabled. cmd changes the level on request and
 * sends one fixed MCU command.
 */
package app.canbus;

import android.text.format.Time;

import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.BusSender;
import module.canbus.analysis.TypeWC2_Data;
import module.bt.DataBt;
import dev.ToolkitDev;
import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import module.radio.EventRadio;

public class ClockModule extends BaseModule {

    /**
     * Holds the last value given to setLevel; it is static, so every instance shares it.
     */
    public static int level;
    public int mode;
    // bus key code -> key event code
    public int[][] codeMap;
    /**
     * Lookup for byte 15 of 0x16 frames, with the index capped at 10 before use.
     */
    public final int[] steps;
    public int noValue;
    /**
     * Preferences are stored under the class's simple name; key 1 holds the level.
     */
    public SharedPreferencesHelper mSph;
    public int pendingState;
    public int savedIndex;
    /**
     * Key code sent by the last press. The release resends this code, so a press and its release
     * match even if the phone state changes in between.
     */
    private int pressedKey;
    public Runnable checkTask;
    public Runnable syncClockTask;
    public final int kind;

    public ClockModule() {
        this.codeMap = new int[][]{
                {1, 7},
                {2, 8},
                {3, -1},
                {4, 13},
                {5, 18},
                {6, 6},
                {7, -1},
                {8, 3},
                {9, 4},
                {10, 12},
                {11, 2},
                {12, -1}
        };
        this.steps = new int[]{600, 100, 120, 200, 300, 400, 500, 600, 700, 800, 900, 1000};
        this.noValue = 255;
        this.kind = 1;
        this.mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
        // Sends only while DataMain.sMcuOn is nonzero. When it is 0 this task does nothing.
        this.checkTask = new Runnable() {
            public void run() {
                if (DataMain.sMcuOn != 0) {
                    ToolkitDev.writeMcu(227, 2, 45, 2, 41);
                }
            }
        };
        // Reads the local time in the current timezone and writes hour, minute and second to the
        // MCU as bytes.
        this.syncClockTask = new Runnable() {
            public void run() {
                Time time = new Time(Time.getCurrentTimezone());
                time.setToNow();
                ToolkitDev.writeMcu(227, 3, -75,
                        (byte) time.hour,
                        (byte) time.minute,
                        (byte) time.second);
            }
        };
    }

    /**
     * Maps raw radar bytes 0 to 4 onto 15, 9, 6, 3 and 0, so a larger raw value gives a smaller
     * result; any other input gives 15.
     */
    static int mapValue(int i) {
        switch (i) {
            case 0:
                return 15;
            case 1:
                return 9;
            case 2:
                return 6;
            case 3:
                return 3;
            case 4:
                return 0;
            default:
                return 15;
        }
    }

    /**
     * Writes the value to the MCU on every call, but stores it through putDelay only when it
     * differs from the stored value, which defaults to 0.
     */
    private void setLevel(int value) {
        level = value;
        ToolkitDev.writeMcu(227, 2, -14, (byte) value, -1);
        if (this.mSph.get(1, 0) != level) {
            this.mSph.putDelay(1, level);
        }
    }

    @Override
    public ModuleObject get(int code, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void onInit() {
        this.mSph.addTick();
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.enabledFlag = 1;
        this.settings.priority = 0;
        this.settings.startMode = 0;
        this.settings.extra = 0;
        this.settings.flag = 0;
        // Restores the stored level, or 0 if none is stored. setLevel reads mSph, so this
        // must run after register.
        setLevel(this.mSph.get(1, 0));
        // The clock sync task is queued even when CanBusState is disabled; the other registrations
        // below require it to be enabled.
        CanbusFactory.addToQueueJ(this.syncClockTask);
        if (CanBusState.isEnabled()) {
            EventMain.NE_MCU_ON.addNotify(this.checkTask, 1);
            CanbusFactory.addToQueueJ(TypeWC2_Data.mCarDisNormal);
            EventRadio.NE_RADIO_FREQ.addNotify(TypeWC2_Data.mCarDisNormal, 1);
            EventRadio.NE_RADIO_BAND.addNotify(TypeWC2_Data.mCarDisNormal, 1);
        }
    }

    @Override
    public void onRelease() {
        this.mSph.removeTick();
        CanbusFactory.removeFromQueueJ(this.syncClockTask);
        // Removal here is unconditional, while onInit registered these only when the bus was
        // enabled.
        EventMain.NE_MCU_ON.removeNotify(this.checkTask);
        CanbusFactory.removeFromQueueJ(TypeWC2_Data.mCarDisNormal);
        EventRadio.NE_RADIO_FREQ.removeNotify(TypeWC2_Data.mCarDisNormal);
        EventRadio.NE_RADIO_BAND.removeNotify(TypeWC2_Data.mCarDisNormal);
    }

    @Override
    public void cmd(int code, int[] ints, float[] floats, String[] strings) {
        switch (code) {
            case 1005:
                if (ints != null && ints.length > 0) {
                    // Shifts the requested index up by one and clamps it to 1 through 3, writing
                    // the result back into the caller's array. Example: 0 becomes 1 and 5 becomes
                    // 3.
                    ints[0] = ints[0] + 1;
                    if (ints[0] < 1) {
                        ints[0] = 1;
                    } else if (ints[0] > 3) {
                        ints[0] = 3;
                    }
                    setLevel(ints[0]);
                    return;
                }
                return;
            case 0x65:
                // Only a first value of 3 sends this fixed MCU write; it does not touch level or
                // the stored preference.
                if (ints != null && ints.length > 0 && ints[0] == 3) {
                    ToolkitDev.writeMcu(227, 2, -14, 6, -1);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void register(IModuleCallback outBuffer, int id, int newMask) {
        // Only ids 0 through 117 are answered, each with its slot from CanBusState.slotValues;
        // other ids are ignored.
        if (id >= 0 && id < 118) {
            ModuleCallbackList.update(outBuffer, id, CanBusState.slotValues[id]);
        }
    }

    @Override
    public void parseFrame(byte[] buffer, int startByte, int frameLen) {
        switch (buffer[startByte + 1]) {
            case 0x11:
                int key1 = buffer[startByte + 4] & 0xFF;
                int key2 = buffer[startByte + 5] & 0xFF;
                // Key 0x0C with state 1 switches between the canbus page and the page behind it.
                // This check runs before the enabled check, so it works even when the bus is
                // disabled.
                if (key1 == 0x0C && key2 == 0x01) {
                    if (JumpPage.topApp().equals("com.valdetra.canbus")) {
                        JumpPage.bringFrontToBack();
                    } else {
                        JumpPage.canbus();
                    }
                }
                if (CanBusState.isEnabled()) {
                    byte keyCode = buffer[startByte + 4];
                    byte keyState = buffer[startByte + 5];
                    this.mode = keyCode & 0xFF;
                    // look up the key; idx ends at codeMap.length when not found
                    int idx = 0;
                    while (idx < this.codeMap.length) {
                        if (this.mode != this.codeMap[idx][0]) {
                            idx++;
                            continue;
                        }
                        if (this.mode != 0) {
                            this.savedIndex = idx;
                        }
                        break;
                    }
                    // Nonzero state is a press and zero is a release. Example: with the phone
                    // state at 4, bus key 6 sends (26, 0), and its release sends (26, 1) from
                    // pressedKey.
                    if ((keyState & 0xFF) != 0) {
                        if (idx < this.codeMap.length) {
                            // While DataBt.sPhoneState is 3, 4 or 5, bus key 6 sends key 26 instead
                            // of its mapped code.
                            if ((DataBt.sPhoneState == 4 || DataBt.sPhoneState == 3 || DataBt.sPhoneState == 5) && this.codeMap[idx][0] == 6) {
                                this.pressedKey = 26;
                                BusSender.sendKeyEvent(26, 0);
                            } else {
                                this.pressedKey = this.codeMap[idx][1];
                                BusSender.sendKeyEvent(this.codeMap[idx][1], 0);
                            }
                        }
                    } else {
                        if (this.savedIndex < this.codeMap.length && this.savedIndex != 255) {
                            BusSender.sendKeyEvent(this.pressedKey, 1);
                        }
                        this.savedIndex = 255;
                    }
                    // Bytes 9 and 8 are passed in that order on every enabled key frame, whether
                    // or not the key matched.
                    CanbusFactory.sendSteerAngleMagnitude15(buffer[startByte + 9], buffer[startByte + 8], true, 5000);
                    return;
                }
                return;
            case 0x12:
                int temp = buffer[startByte + 4];
                // Bits 7 and 6 feed parameters 1 and 2, and a nonzero reverseFlag swaps them.
                // Example: 0x80 gives parameter 1 = 1 with the flag at 0, but parameter 2 = 1 with
                // the flag set. Bits 5 to 2 go to parameters 3, 4, 5 and 0.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (temp & 0x80) >> 7);
                    CanbusFactory.sendParam(2, (temp & 0x40) >> 6);
                } else {
                    CanbusFactory.sendParam(1, (temp & 0x40) >> 6);
                    CanbusFactory.sendParam(2, (temp & 0x80) >> 7);
                }
                CanbusFactory.sendParam(3, (temp & 32) >> 5);
                CanbusFactory.sendParam(4, (temp & 16) >> 4);
                CanbusFactory.sendParam(5, (temp & 8) >> 3);
                CanbusFactory.sendParam(0, (temp & 4) >> 2);
                return;
            case 0x16:
                // Multi-byte values are big-endian; for example bytes 0x01 and 0x2C give 300.
                // Parameter 102 spans three bytes and the others here span two.
                CanbusFactory.sendParam(98, buffer[startByte + 2] & 0xFF);
                CanbusFactory.sendParam(99, ((buffer[startByte + 3] & 0xFF) << 8) | (buffer[startByte + 4] & 0xFF));
                CanbusFactory.sendParam(100, ((buffer[startByte + 5] & 0xFF) << 8) | (buffer[startByte + 6] & 0xFF));
                CanbusFactory.sendParam(101, ((buffer[startByte + 7] & 0xFF) << 8) | (buffer[startByte + 8] & 0xFF));
                CanbusFactory.sendParam(102, ((buffer[startByte + 9] & 0xFF) << 16) | ((buffer[startByte + 10] & 0xFF) << 8) | (buffer[startByte + 11] & 0xFF));
                CanbusFactory.sendParam(103, ((buffer[startByte + 12] & 0xFF) << 8) | (buffer[startByte + 13] & 0xFF));
                // Packs five fields into byte 14: bits 0-1, 2-3 and 4-5 as two-bit values, and
                // bits 6 and 7 as single flags.
                int state = buffer[startByte + 14];
                CanbusFactory.sendParam(104, (state & 3) & 0xFF);
                CanbusFactory.sendParam(105, ((state >> 2) & 3) & 0xFF);
                CanbusFactory.sendParam(106, ((state >> 4) & 3) & 0xFF);
                CanbusFactory.sendParam(107, ((state >> 6) & 1) & 0xFF);
                CanbusFactory.sendParam(108, ((state >> 7) & 1) & 0xFF);
                // The index is capped at 10, so a raw 15 reads steps[10], which is 900.
                int level3 = buffer[startByte + 15] & 0xFF;
                if (level3 < 0) {
                    level3 = 0;
                } else if (level3 > 10) {
                    level3 = 10;
                }
                CanbusFactory.sendParam(109, this.steps[level3]);
                return;
            case 0x17:
                // Alternates three-byte and two-byte big-endian values across bytes 2 to 16 into
                // parameters 110 through 115.
                CanbusFactory.sendParam(110, ((buffer[startByte + 2] & 255) << 16) | ((buffer[startByte + 3] & 255) << 8) | (buffer[startByte + 4] & 255));
                CanbusFactory.sendParam(111, ((buffer[startByte + 5] & 255) << 8) | (buffer[startByte + 6] & 255));
                CanbusFactory.sendParam(112, ((buffer[startByte + 7] & 255) << 16) | ((buffer[startByte + 8] & 255) << 8) | (buffer[startByte + 9] & 255));
                CanbusFactory.sendParam(113, ((buffer[startByte + 10] & 255) << 8) | (buffer[startByte + 11] & 255));
                CanbusFactory.sendParam(114, ((buffer[startByte + 12] & 255) << 16) | ((buffer[startByte + 13] & 255) << 8) | (buffer[startByte + 14] & 255));
                CanbusFactory.sendParam(115, ((buffer[startByte + 15] & 255) << 8) | (buffer[startByte + 16] & 255));
                return;
            case (byte) 0xE8:
                // Byte 3 is sent minus one, so a raw 0 yields -1.
                CanbusFactory.sendParam(1013, (buffer[startByte + 3] & 0xFF) - 1);
                return;
            case 0x41:
                if (CanBusState.isEnabled()) {
                    // Bytes 2 to 5 feed the rear radar calls and bytes 6 to 9 the front ones, each
                    // through mapValue; for example a raw 2 is sent as 6.
                    HandlerMain.radarRl(mapValue(buffer[startByte + 2] & 0xFF));
                    HandlerMain.radarRml(mapValue(buffer[startByte + 3] & 0xFF));
                    HandlerMain.radarRmr(mapValue(buffer[startByte + 4] & 0xFF));
                    HandlerMain.radarRr(mapValue(buffer[startByte + 5] & 0xFF));
                    HandlerMain.radarFl(mapValue(buffer[startByte + 6] & 0xFF));
                    HandlerMain.radarFml(mapValue(buffer[startByte + 7] & 0xFF));
                    HandlerMain.radarFmr(mapValue(buffer[startByte + 8] & 0xFF));
                    HandlerMain.radarFr(mapValue(buffer[startByte + 9] & 0xFF));
                    return;
                }
                return;
            case (byte) 0xF0:
                // Uses the rest of the frame after its first two bytes as the name, decoded with
                // the platform default charset.
                CanbusFactory.setDisplayName(new String(buffer, startByte + 2, frameLen - 2));
                return;
            default:
                return;
        }
    }
}
