/*
 * Decodes incoming CAN frames by the sub-type byte at offset+1. Bit fields and bytes become
 * numbered parameters through CanHelper.sendParam, and steering-wheel key codes become key events
 * through two lookup tables. onInit picks the package list and an initial MCU write from
 * CanBusState.lockState and hooks startTask to the ACC-on event; startTask then starts tickTask,
 * which repeats that lockState-dependent write a few times while ACC is on. register replays a
 * stored slot value to a callback, and onRelease removes the ACC hook and cancels tickTask.
 */
package app.canbus;

import android.os.SystemProperties;
import module.main.EventMain;
import module.main.DataMain;
import app.canbus2.CanbusKeys;
import dev.ToolkitDev;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import util.ModuleCallbackList;

public class ClimateControl3 extends BaseModule {
    public int CanKey = 0;
    public int TemCanKey;
    /**
     * Pairs of {code received in the frame, key code passed to CanbusKeys.sendKey}; the row of the
     * last nonzero match is kept in TemCanKey so a later release frame can reuse it.
     */
    public int[][] KeyCanKeyTable = {{1, 7}, {2, 8}, {5, 18}, {6, 26}, {8, 3}, {9, 4}, {12, 2}};
    public int TemCanKey2 = 0;
    /**
     * Same layout as KeyCanKeyTable, used for sub-type 33 frames, with the last match row kept in
     * TemCanKey2.
     */
    public int[][] KeyCanKeyTable2 = {{1, 0}, {44, 2}, {69, 7}, {70, 8}, {87, 4}, {88, 3}, {89, 27}, {90, 28}};
    public int countdown = 0;
    public int CanKey2;
    /**
     * Runs on each ACC-on notification: schedules tickTask and arms the countdown at 5.
     */
    public Runnable startTask = new Runnable() {
        public void run() {
            CanbusKeys.scheduleTask(ClimateControl3.this.tickTask);
            ClimateControl3.this.countdown = 5;
        }
    };
    /**
     * Each run decrements countdown. From 5, the runs that leave it at 4, 3, 2 and 1 resend the
     * lockState write when ACC is on, and the run that reaches 0 cancels itself and rearms the
     * counter at 5 for the next ACC-on.
     */
    public Runnable tickTask = new Runnable() {
        public void run() {
            ClimateControl3.this.countdown--;
            if (ClimateControl3.this.countdown <= 0) {
                CanbusKeys.cancelTask(ClimateControl3.this.tickTask);
                ClimateControl3.this.countdown = 5;
            } else if (DataMain.sAccOn == 1) {
                int state = CanBusState.lockState;
                // lockState 21 sends nothing here, as in onInit, where 21 only sets the package
                // list; 22 and 24 send the same writes as onInit.
                if (state != 21) {
                    if (state == 22) {
                        ToolkitDev.writeMcu(227, 2, 36, 142, 1);
                    } else if (state == 24) {
                        ToolkitDev.writeMcu(227, 2, 36, 133, 1);
                    }
                }
            }
        }
    };

    @Override
    public void onInit() {
        int state = CanBusState.lockState;
        if (state == 21) {
            this.settings.packages = new String[]{"com.valdetra.canbus"};
        } else if (state == 22) {
            this.settings.packages = null;
            ToolkitDev.writeMcu(227, 2, 36, 142, 1);
        } else if (state == 24) {
            this.settings.packages = null;
            ToolkitDev.writeMcu(227, 2, 36, 133, 1);
        }
        this.settings.mode = 1;
        this.settings.level = 0;
        this.settings.status = 0;
        this.settings.lastValue = 0;
        this.settings.count = 0;
        this.settings.index = 0;
        this.settings.priority = 0;
        // Each later ACC-on repeats the lockState write through startTask; onRelease must remove
        // this hook.
        EventMain.NE_ACC_ON.addNotify(this.startTask, 1);
    }

    @Override
    public ModuleObject get(int cmd, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        int found;
        // The switch compares the signed byte, so sub-types above 127 appear as negatives, for
        // example 0xA6 as -90 and 0xF0 as -16.
        switch (data[offset + 1]) {
            case -90:
                CanHelper.sendParam(98, data[offset + 2] & 255);
                CanHelper.sendParam(99, data[offset + 3] & 255);
                CanHelper.sendParam(100, data[offset + 4] & 255);
                CanHelper.sendParam(101, data[offset + 5] & 255);
                CanHelper.sendParam(102, data[offset + 6] & 255);
                CanHelper.sendParam(103, data[offset + 7] & 255);
                // Bytes 2 to 7 go out unchanged as parameters 98 to 103; parameter 104 takes only
                // bit 1 of byte 8.
                CanHelper.sendParam(104, (data[offset + 8] >> 1) & 1);
                return;
            case -16:
                int textPos = offset + 2;
                // Decodes the length-2 bytes after the two header bytes with the platform default
                // charset.
                String text = new String(data, textPos, length - 2);
                CanHelper.setDisplayName(text);
                return;
            case 17:
                byte modeCode = data[offset + 4];
                byte modeState = data[offset + 5];
                this.CanKey = modeCode & 255;
                // look up the key code in the table
                int position = 0;
                // When no entry matches, position equals the table length and TemCanKey keeps its
                // earlier match.
                while (true) {
                    if (position >= this.KeyCanKeyTable.length) {
                        break;
                    } else if (this.CanKey == this.KeyCanKeyTable[position][0]) {
                        if (this.CanKey != 0) {
                            this.TemCanKey = position;
                        }
                        break;
                    } else {
                        position++;
                    }
                }
                found = position;
                // State 1 sends the key matched in this frame with argument 0, and only if a row
                // matched. State 0 sends the row remembered in TemCanKey with argument 1, even
                // when this frame's code matched nothing. For example, code 5 with state 1 sends
                // key 18 and sets TemCanKey to 2. A following frame with code 0 and state 0 finds
                // no row (position 7) and still sends key 18 with argument 1.
                if ((modeState & 255) == 1) {
                    if (found < this.KeyCanKeyTable.length) {
                        CanbusKeys.sendKey(this.KeyCanKeyTable[found][1], 0);
                    }
                } else if ((modeState & 255) == 0 && found <= this.KeyCanKeyTable.length) {
                    CanbusKeys.sendKey(this.KeyCanKeyTable[this.TemCanKey][1], 1);
                }
                byte lights = data[offset + 6];
                // When reverseFlag is set, bits 6 and 7 of the lights byte swap between parameters
                // 1 and 2.
                if (CanBusState.reverseFlag == 0){
                    CanHelper.sendParam(1, (lights >> 6) & 1);
                    CanHelper.sendParam(2, (lights >> 7) & 1);
                }else{
                    CanHelper.sendParam(1, (lights >> 7) & 1);
                    CanHelper.sendParam(2, (lights >> 6) & 1);
                }
                CanHelper.sendParam(3, (lights >> 4) & 1);
                CanHelper.sendParam(4, (lights >> 5) & 1);
                CanHelper.sendParam(5, (lights >> 3) & 1);
                CanHelper.sendSteerAngleSigned16(data[offset + 9], data[offset + 8], true, 540);
                return;
            case 33:
                byte levelCode = data[offset + 2];
                byte levelState = data[offset + 3];
                this.CanKey2 = levelCode & 255;
                int levelPosition = 0;
                while (true) {
                    if (levelPosition >= this.KeyCanKeyTable2.length) {
                        break;
                    } else if (this.CanKey2 == this.KeyCanKeyTable2[levelPosition][0]) {
                        if (this.CanKey2 != 0) {
                            this.TemCanKey2 = levelPosition;
                        }
                        break;
                    } else {
                        levelPosition++;
                    }
                }
                // Same press and release rule as the sub-type 17 frame, using KeyCanKeyTable2 and
                // TemCanKey2; a press whose code is not in the table sends nothing.
                if ((levelState & 255) == 1) {
                    if (levelPosition < this.KeyCanKeyTable2.length) {
                        CanbusKeys.sendKey(this.KeyCanKeyTable2[levelPosition][1], 0);
                        return;
                    }
                    return;
                } else if ((levelState & 255) == 0 && levelPosition <= this.KeyCanKeyTable2.length) {
                    CanbusKeys.sendKey(this.KeyCanKeyTable2[this.TemCanKey2][1], 1);
                    return;
                } else {
                    return;
                }
            case 49:
                byte status1 = data[offset + 2];
                byte status2 = data[offset + 3];
                byte status3 = data[offset + 4];
                byte fanMode = data[offset + 6];
                byte fanSpeed = data[offset + 7];
                byte leftRaw = data[offset + 8];
                byte rightRaw = data[offset + 9];
                CanHelper.sendParam(10, (status1 >> 6) & 1);
                CanHelper.sendParam(13, (status1 >> 3) & 1);
                CanHelper.sendParam(11, (status2 >> 6) & 1);
                CanHelper.sendParam(12, (status2 >> 4) & 1);
                CanHelper.sendParam(14, (status2 >> 2) & 1);
                CanHelper.sendParam(16, (status3 >> 5) & 1);
                CanHelper.sendParam(65, (status3 >> 4) & 1);
                int flag18;
                int flag19;
                int flag20;
                // fanMode sets three flags, sent as parameters 18, 19 and 20. Value 3 gives 0,0,1;
                // 5 gives 0,1,1; 6 gives 0,1,0; and 12 gives 1,0,1. Any other value clears all
                // three. The raw value also goes out as parameter 77.
                switch (fanMode) {
                    case 3:
                        flag19 = 0;
                        flag18 = 0;
                        flag20 = 1;
                        break;
                    case 5:
                        flag18 = 0;
                        flag19 = 1;
                        flag20 = 1;
                        break;
                    case 6:
                        flag20 = 0;
                        flag18 = 0;
                        flag19 = 1;
                        break;
                    case 12:
                        flag19 = 0;
                        flag20 = 1;
                        flag18 = 1;
                        break;
                    default:
                        flag18 = 0;
                        flag19 = 0;
                        flag20 = 0;
                        break;
                }
                CanHelper.sendParam(19, flag19);
                CanHelper.sendParam(20, flag20);
                CanHelper.sendParam(18, flag18);
                CanHelper.sendParam(77, fanMode & 255);
                CanHelper.sendParam(21, fanSpeed & 255);
                int leftTemp = leftRaw & 255;
                int rightTemp = rightRaw & 255;
                // A true boolean system property swaps the left and right temperature bytes before
                // they are mapped.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = rightRaw & 255;
                    rightTemp = leftRaw & 255;
                }
                // On both sides, raw 254 is sent as -2 and 255 as -3; every other raw value passes
                // through unchanged.
                if (leftTemp == 254) {
                    CanHelper.sendParam(27, -2);
                } else if (leftTemp == 255) {
                    CanHelper.sendParam(27, -3);
                } else {
                    CanHelper.sendParam(27, leftTemp);
                }
                if (rightTemp == 254) {
                    CanHelper.sendParam(28, -2);
                    return;
                } else if (rightTemp == 255) {
                    CanHelper.sendParam(28, -3);
                    return;
                } else {
                    CanHelper.sendParam(28, rightTemp);
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public void cmd(int cmd, int[] ints, float[] floats, String[] strings) {
        // Commands 0 and 1 each forward two ints to the MCU after the array check, differing only
        // in the third write argument, 61 or 173; other commands do nothing.
        if (cmd == 0) {
            if (CanHelper.isValidArray(ints, 2)) {
                ToolkitDev.writeMcu(227, 2, 61, ints[0], ints[1]);
            }
        } else if (cmd == 1 && CanHelper.isValidArray(ints, 2)) {
            ToolkitDev.writeMcu(227, 2, 173, ints[0], ints[1]);
        }
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // The bound keeps updateCode inside the stored slots; codes outside 0..104 get no
        // callback.
        if (updateCode >= 0 && updateCode < 105) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override
    public void onRelease() {
        // Both steps are needed: the ACC hook would otherwise restart tickTask, and a scheduled
        // tickTask would keep firing until its countdown ends.
        EventMain.NE_ACC_ON.removeNotify(this.startTask);
        CanbusKeys.cancelTask(this.tickTask);
    }
}
