/*
 * Decodes incoming bus frames into numbered parameter updates, key events and radar readings, and
 * sends commands and the clock out through ToolkitDev.writeMcu. parseFrame dispatches on the byte
 * at offset and reads most fields from two bytes past it. cmd maps command numbers 0 to 3 onto
 * writes built from caller values. onInit queues timeSyncTask and hooks waitTask to NE_ACC_ON.
 * waitTask starts tickTask, which counts countdown down from 5 and cancels itself at zero, and
 * onRelease undoes all three hookups. register replays a DataCanbus.DATA slot to a callback for
 * indexes 0 to 51.
 */
package app.canbus;

import util.ModuleCallbackList;

import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import dev.ToolkitDev;
import android.text.format.Time;
import app.canbus2.ControlHub;
import module.canbus.DataCanbus;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.bt.DataBt;

public class CarSettingsProtocol extends BaseModule {
    /**
     * Pairs of incoming key code and local key code: parseFrame case 32 searches column 0 and
     * sends column 1. The rows for 5, 8 and 9 are never sent from here because those codes take
     * their own branches, and a code with no row, such as 14, matches nothing.
     */
    public int[][] keyMap = {{1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 18}, {6, 12}, {7, 2}, {8, 31}, {9, 30}, {10, 34}, {11, 35}, {12, 32}, {13, 33}, {15, 29}, {16, 5}, {17, 9}};
    /**
     * Row of keyMap matched by the last key frame. It keeps its old value when a code has no row,
     * which is why the default key branch rechecks that the row's code equals the current one.
     */
    public int matchIndex;
    /**
     * Last key code read from a case 32 frame, unsigned 0 to 255.
     */
    public int currentMode = 0;
    /**
     * Time.month is zero-based, hence the +1, and the year is sent in one byte as an offset from
     * 2000.
     */
    public Runnable timeSyncTask = new Runnable() { // from class: app.canbus.CarSettingsProtocol.1
        @Override // java.lang.Runnable
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            byte byYear = (byte) (time.year - 2000);
            byte byMonth = (byte) (time.month + 1);
            byte byDay = (byte) time.monthDay;
            ToolkitDev.writeMcu(227, 130, 6, 0, (byte) time.hour, (byte) time.minute, byDay, byMonth, byYear);
        }
    };
    /**
     * Remaining runs for tickTask; set back to 5 when waitTask starts it and when tickTask
     * finishes.
     */
    public byte countdown = 5;
    /**
     * Runs on the NE_ACC_ON notification: with DataMain.sAccOn at 0 it makes one write, otherwise
     * it starts tickTask and rearms countdown so each start gets a full run of ticks.
     */
    public Runnable waitTask = new Runnable() { // from class: app.canbus.CarSettingsProtocol.2
        @Override // java.lang.Runnable
        public void run() {
            int accOn = DataMain.sAccOn;
            if (accOn == 0) {
                ToolkitDev.writeMcu(227, 192, 2, 0, 0);
            } else {
                // Passes the same Runnable that tickTask and onRelease later give to cancelTask.
                ControlHub.CanbusKeys.runTask(getTickTask(CarSettingsProtocol.this));
                CarSettingsProtocol.this.countdown = (byte) 5;
            }
        }
    };
    /**
     * Each run decrements countdown before testing it, so starting at 5 it writes on four runs
     * (counts 4 down to 1) and on the fifth, at 0, cancels itself and resets the count.
     */
    public Runnable tickTask = new Runnable() { // from class: app.canbus.CarSettingsProtocol.3
        @Override // java.lang.Runnable
        public void run() {
            CarSettingsProtocol carSettingsProtocol = CarSettingsProtocol.this;
            carSettingsProtocol.countdown = (byte) (carSettingsProtocol.countdown - 1);
            if (CarSettingsProtocol.this.countdown > 0) {
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                // The second write is added only while DataMain.sAccOn reads 1.
                if (DataMain.sAccOn == 1) {
                    ToolkitDev.writeMcu(227, 144, 1, 3);
                    return;
                }
                return;
            }
            ControlHub.CanbusKeys.cancelTask(getTickTask(CarSettingsProtocol.this));
            CarSettingsProtocol.this.countdown = (byte) 5;
        }
    };

    /**
     * Lets the anonymous tasks reach the tickTask field of the enclosing instance.
     */
    public static Runnable getTickTask(CarSettingsProtocol carSettingsProtocol) {
        return carSettingsProtocol.tickTask;
    }

    public CarSettingsProtocol() {
    }

    @Override // app.canbus.BaseModule
    public ModuleObject get(int cmd, int[] values, float[] floats, String[] strings) {
        // No query is answered; every call returns null.
        return null;
    }

    @Override // app.canbus.BaseModule
    public void onInit() {
        ModuleConfig moduleConfig = this.settings;
        moduleConfig.packageNames = new String[]{"com.valdetra.canbus"};
        moduleConfig.mode = 1;
        moduleConfig.enabledFlag = 0;
        moduleConfig.showFlag = 0;
        moduleConfig.hideFlag = 0;
        // waitTask registered here and timeSyncTask queued below are both removed in onRelease,
        // together with tickTask.
        EventMain.NE_ACC_ON.addNotify(this.waitTask, 1);
        CanbusFactory.addToQueueJ(this.timeSyncTask);
    }

    @Override // app.canbus.BaseModule
    public void cmd(int cmd, int[] values, float[] floats, String[] strings) {
        // Each command copies caller values straight into a write. cmd 0 needs 2 values, cmd 1 and
        // 3 need 6, and cmd 2 needs 1, otherwise the array access throws; other numbers do
        // nothing.
        if (cmd == 0) {
            ToolkitDev.writeMcu(227, 130, 2, values[0], values[1]);
            return;
        }
        if (cmd == 1) {
            // Same leading bytes and length as timeSyncTask's write, with all six payload bytes
            // taken from values.
            ToolkitDev.writeMcu(227, 130, 6, values[0], values[1], values[2], values[3], values[4], values[5]);
            return;
        }
        if (cmd == 2) {
            ToolkitDev.writeMcu(227, 144, 1, values[0]);
        } else if (cmd != 3) {
        } else {
            // Reached only for cmd 3.
            ToolkitDev.writeMcu(227, 153, 6, values[0], values[1], values[2], values[3], values[4], values[5]);
        }
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] array, int offset, int length) {
        // The frame id is at offset, and most fields start at baseOff + 1, two bytes past the id.
        int baseOff = offset + 1;

        switch (array[offset] & 0xFF) {
            case 3:
                // Text spans length - 2 bytes after the two header bytes and is decoded with the
                // platform default charset; a length below 2 makes the String constructor throw.
                CanbusFactory.setDisplayName(new String(array, baseOff + 1, length - 2));
                break;
            case 25: {
                int p2 = baseOff + 1;
                int p3 = p2 + 1;
                int p4 = p3 + 1;
                // Unpacks single bits and a 4-bit field into params 35 to 49; for example 0xC5 at
                // p2 gives 35 = 1, 36 = 1 and 37 = 5.
                CanbusFactory.sendParam(35, ((array[p2] & 0xFF) >> 7) & 1);
                CanbusFactory.sendParam(36, ((array[p2] & 0xFF) >> 6) & 1);
                CanbusFactory.sendParam(37, ((array[p2] & 0xFF) >> 0) & 15);
                CanbusFactory.sendParam(38, ((array[p3] & 0xFF) >> 7) & 1);
                CanbusFactory.sendParam(39, ((array[p3] & 0xFF) >> 6) & 1);
                CanbusFactory.sendParam(40, ((array[p3] & 0xFF) >> 5) & 1);
                CanbusFactory.sendParam(41, ((array[p3] & 0xFF) >> 4) & 1);
                CanbusFactory.sendParam(42, ((array[p3] & 0xFF) >> 3) & 1);
                CanbusFactory.sendParam(43, ((array[p3] & 0xFF) >> 2) & 1);
                int p7 = p4 + 1;
                CanbusFactory.sendParam(44, ((array[p3] & 0xFF) >> 1) & 1);
                int p8 = p7 + 1;
                CanbusFactory.sendParam(45, ((array[p3] & 0xFF) >> 0) & 1);
                int p9 = p8 + 1;
                CanbusFactory.sendParam(46, ((array[p4] & 0xFF) >> 0) & 1);
                // Params 47 to 49 take whole unsigned bytes from the three positions after p4.
                CanbusFactory.sendParam(47, ((array[p7] & 0xFF) >> 0) & 255);
                CanbusFactory.sendParam(48, ((array[p8] & 0xFF) >> 0) & 255);
                CanbusFactory.sendParam(49, ((array[p9] & 0xFF) >> 0) & 255);
                return;
            }
            case 32:
                // Steering wheel key: map the car's key code to a local key
                int[][] table = this.keyMap;
                // Key code is the byte after baseOff, followed by a count byte.
                byte keyByte = array[baseOff + 1];
                byte countByte = array[baseOff + 2];
                this.currentMode = keyByte & 255;
                int index = 0;
                // Linear search of column 0. A match on code 0 would leave matchIndex unchanged,
                // and no match leaves it at the previous frame's row.
                while (true) {
                    if (index >= table.length) {
                        break;
                    }
                    if (this.currentMode == table[index][0]) {
                        int matched = this.currentMode;
                        if (matched == 0) {
                            break;
                        }
                        this.matchIndex = index;
                        break;
                    }
                    index++;
                }
                int mode = this.currentMode;
                // Code 5 acts only when count is 1: key 26 while DataBt.sPhoneState is 3 or 5, key
                // 18 otherwise, each sent with argument 0 and then 1.
                if (mode == 5) {
                    if ((countByte & 255) == 1) {
                        int phoneState = DataBt.sPhoneState;
                        if (phoneState != 3 && phoneState != 5) {
                            ControlHub.CanbusKeys.sendKey(18, 0);
                            ControlHub.CanbusKeys.sendKey(18, 1);
                        } else {
                            ControlHub.CanbusKeys.sendKey(26, 0);
                            ControlHub.CanbusKeys.sendKey(26, 1);
                        }
                        break;
                    }
                    break;
                }
                switch (mode) {
                    // Codes 8 and 9 repeat the 0 call count times and then make one 1 call. A
                    // count of 3 gives three 0 calls and one 1 call, and a count of 0 gives only
                    // the 1 call.
                    case 8:
                        for (int n = 0; n < (countByte & 255); n++) {
                            ControlHub.CanbusKeys.sendKey(31, 0);
                        }
                        ControlHub.CanbusKeys.sendKey(31, 1);
                        break;
                    case 9:
                        for (int n = 0; n < (countByte & 255); n++) {
                            ControlHub.CanbusKeys.sendKey(30, 0);
                        }
                        ControlHub.CanbusKeys.sendKey(30, 1);
                        break;
                    default:
                        // Other codes fire only when count is 1 and matchIndex still points at a
                        // row whose code equals this one, which rejects codes that have no row.
                        if ((countByte & 255) == 1) {
                            int keyIndex = this.matchIndex;
                            if (keyIndex < table.length && table[keyIndex][0] == mode) {
                                ControlHub.CanbusKeys.sendKey(table[keyIndex][1], 0);
                                ControlHub.CanbusKeys.sendKey(this.keyMap[this.matchIndex][1], 1);
                                break;
                            }
                        }
                        break;
                }
                break;
            case 33:
                int p13 = baseOff + 4;
                // The byte is signed, but & 1 keeps each of bits 7 and 6 at 0 or 1.
                ControlHub.CommandPackets.handleButtons((array[p13] >> 7) & 1, (array[p13] >> 6) & 1, 0);
                break;
            case 34: {
                int p17 = baseOff + 1;
                int p18 = p17 + 1;
                int p19 = p18 + 1;
                int p20 = p19 + 1;
                int p21 = p20 + 1;
                int p22 = p21 + 1;
                // Rear readings from p17 to p19 go through encodeSwingMode to the rear radar
                // setters.
                HandlerMain.radarRl(ControlHub.CommandPackets.encodeSwingMode(array[p17] & 255));
                HandlerMain.radarRml(ControlHub.CommandPackets.encodeSwingMode(array[p18] & 255));
                HandlerMain.radarRmr(ControlHub.CommandPackets.encodeSwingMode(array[p18] & 255));
                HandlerMain.radarRr(ControlHub.CommandPackets.encodeSwingMode(array[p19] & 255));
                int newG = array[p20] & 255;
                int newH = array[p21] & 255;
                int newI = array[p21] & 255;
                int newJ = array[p22] & 255;
                // All four front bytes at zero send radar(0). Otherwise radar(1) is sent only when
                // a front value differs from the stored ControlHub value and DataMain.sHostBackcar
                // is 0, and then radarnum is set to 4 and countdownTask is run.
                if (newG == 0 && newH == 0 && newI == 0 && newJ == 0) {
                    HandlerMain.radar(0);
                } else if ((ControlHub.CommandPackets.RadarFl != newG || ControlHub.CommandPackets.RadarFml != newH || ControlHub.CommandPackets.RadarFmr != newI || ControlHub.CommandPackets.RadarFr != newJ) && DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    ControlHub.CommandPackets.radarnum = (byte) 4;
                    ControlHub.CanbusKeys.runTask(ControlHub.CommandPackets.countdownTask);
                }
                // The stored values are updated only after the comparison, so the next frame is
                // compared against this one.
                ControlHub.CommandPackets.RadarFl = newG;
                ControlHub.CommandPackets.RadarFml = newH;
                ControlHub.CommandPackets.RadarFmr = newI;
                ControlHub.CommandPackets.RadarFr = newJ;
                HandlerMain.radarFl(ControlHub.CommandPackets.encodeSwingMode(array[p20] & 255));
                HandlerMain.radarFml(ControlHub.CommandPackets.encodeSwingMode(array[p21] & 255));
                HandlerMain.radarFmr(ControlHub.CommandPackets.encodeSwingMode(array[p21] & 255));
                HandlerMain.radarFr(ControlHub.CommandPackets.encodeSwingMode(array[p22] & 255));
                break;
            }
            case 35:
                int anglePos = baseOff + 1;
                // The byte is passed without masking, so its sign is kept.
                CanbusFactory.sendSteerAngleSigned8(array[anglePos], true, 40);
                break;
            case 36: {
                int p25 = baseOff + 1;
                int bits = array[p25] & 255;
                // Only frames with bit 0 set update params 0 to 5. DataCanbus.sDriverOnRight swaps
                // which of bits 7 and 6 feeds params 1 and 2.
                if ((array[p25] & 1) == 1) {
                    if (DataCanbus.sDriverOnRight == 0) {
                        CanbusFactory.sendParam(2, (bits >> 7) & 1);
                        CanbusFactory.sendParam(1, (bits >> 6) & 1);
                    } else {
                        CanbusFactory.sendParam(2, (bits >> 6) & 1);
                        CanbusFactory.sendParam(1, (bits >> 7) & 1);
                    }
                    CanbusFactory.sendParam(4, (bits >> 5) & 1);
                    CanbusFactory.sendParam(3, (bits >> 4) & 1);
                    CanbusFactory.sendParam(5, (bits >> 3) & 1);
                    CanbusFactory.sendParam(0, (bits >> 2) & 1);
                    break;
                }
                break;
            }
            default:
                // Ids not matched above are dispatched again here, and any id other than 52, 53,
                // 54 and 56 is ignored.
                switch (array[offset] & 0xFF) {
                    case 52: {
                        int p26 = baseOff + 1;
                        int p27 = p26 + 1;
                        int p28 = p27 + 1;
                        int p29 = p28 + 1;
                        int p30 = p29 + 1;
                        int p31 = p30 + 1;
                        int p32 = p31 + 1;
                        int p33 = p32 + 1;
                        int p34 = p33 + 1;
                        int p35 = p34 + 1;
                        CanbusFactory.sendParam(7, array[p26] & 255);
                        CanbusFactory.sendParam(8, array[p27] & 255);
                        // Two-byte values are big-endian and unsigned, and the 65280 mask drops
                        // sign extension from the shifted high byte; for example 0x01 and 0x2C
                        // give 300.
                        CanbusFactory.sendParam(9, ((array[p28] << 8) & 65280) | (array[p29] & 255));
                        CanbusFactory.sendParam(10, array[p30] & 255);
                        CanbusFactory.sendParam(11, ((array[p31] << 8) & 65280) | (array[p32] & 255));
                        CanbusFactory.sendParam(12, ((array[p33] << 8) & 65280) | (array[p34] & 255));
                        // Reads up to p35 + 1, so this frame needs eleven payload bytes from
                        // baseOff + 1.
                        CanbusFactory.sendParam(13, ((array[p35] << 8) & 65280) | (array[p35 + 1] & 255));
                        break;
                    }
                    case 53: {
                        int p36 = baseOff + 1;
                        int p37 = p36 + 1;
                        int p38 = p37 + 1;
                        int p39 = p38 + 1;
                        int p40 = p39 + 1;
                        int p41 = p40 + 1;
                        int p42 = p41 + 1;
                        int p43 = p42 + 1;
                        int p44 = p43 + 1;
                        int p45 = p44 + 1;
                        CanbusFactory.sendParam(14, ((array[p36] << 8) & 65280) | (array[p37] & 255));
                        CanbusFactory.sendParam(15, ((array[p38] << 8) & 65280) | (array[p39] & 255));
                        CanbusFactory.sendParam(16, ((array[p40] << 8) & 65280) | (array[p41] & 255));
                        CanbusFactory.sendParam(50, array[p42] & 255);
                        // Joins three bytes big-endian into a value from 0 to 16777215.
                        CanbusFactory.sendParam(51, ((array[p43] << 16) & 16711680) | ((array[p44] << 8) & 65280) | (array[p45] & 255));
                        break;
                    }
                    case 54: {
                        int p47 = baseOff + 1;
                        // The bytes are signed, but each shift is masked to one bit, so every
                        // result is 0 or 1.
                        CanbusFactory.sendParam(30, (array[p47] >> 7) & 1);
                        CanbusFactory.sendParam(31, (array[p47] >> 6) & 1);
                        CanbusFactory.sendParam(32, (array[p47] >> 5) & 1);
                        CanbusFactory.sendParam(33, (array[p47] >> 4) & 1);
                        break;
                    }
                    case 56: {
                        int p52 = baseOff + 1;
                        int p53 = p52 + 1;
                        CanbusFactory.sendParam(17, (array[p52] >> 7) & 1);
                        CanbusFactory.sendParam(18, (array[p52] >> 6) & 1);
                        CanbusFactory.sendParam(19, (array[p52] >> 5) & 1);
                        CanbusFactory.sendParam(20, (array[p52] >> 4) & 1);
                        CanbusFactory.sendParam(21, (array[p52] >> 3) & 1);
                        CanbusFactory.sendParam(22, (array[p52] >> 2) & 1);
                        CanbusFactory.sendParam(23, (array[p52] >> 1) & 1);
                        CanbusFactory.sendParam(24, (array[p52] >> 0) & 1);
                        CanbusFactory.sendParam(25, (array[p53] >> 7) & 1);
                        // Bits 6 and 5 form a 2-bit value from 0 to 3.
                        CanbusFactory.sendParam(26, (array[p53] >> 5) & 3);
                        CanbusFactory.sendParam(34, (array[p53] >> 4) & 1);
                        CanbusFactory.sendParam(27, (array[p53 + 1] >> 0) & 255);
                        CanbusFactory.sendParam(28, ((array[p53 + 2] << 8) & 65280) | (array[p53 + 3] & 255));
                        CanbusFactory.sendParam(29, (array[p53 + 4] >> 0) & 255);
                        break;
                    }
                }
        }
    }

    @Override // app.canbus.BaseModule
    public void onRelease() {
        // Undoes each onInit registration and also cancels tickTask in case a countdown is still
        // running.
        EventMain.NE_ACC_ON.removeNotify(this.waitTask);
        ControlHub.CanbusKeys.cancelTask(this.tickTask);
        CanbusFactory.removeFromQueueJ(this.timeSyncTask);
    }

    @Override // app.canbus.BaseModule
    public void register(IModuleCallback request, int index, int mask) {
        // Indexes outside 0 to 51 are ignored. Any other index pushes the current DataCanbus.DATA
        // value to the callback.
        if (index < 0 || index >= 52) {
            return;
        }
        ModuleCallbackList.update(request, index, DataCanbus.DATA[index]);
    }
}
