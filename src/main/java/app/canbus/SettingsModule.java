/*
 * Decodes settings, key and status frames for the car settings screen, and sends the user's
 * comfort options back to the MCU as one packed message. cmd stores each option as a 0/1 field and
 * calls sendState, which packs all the fields together, so every change resends the whole set.
 * syncTask refreshes level from DataMain.sAccOn on each ACC-on event and resends. parseFrame
 * handles sub-command 49 after its switch and 114 to 116 inside it.
 */
package app.canbus;

import app.canbus2.CanbusKeys;
import module.main.EventMain;
import module.main.DataMain;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;
import util.JumpPage;
import util.ModuleCallbackList;

public class SettingsModule extends BaseModule {
    public int CanKey = 0;
    /**
     * Row of the held key in KeyCanKeyTable, or 255 when no key is held; set back to 255 after
     * each release so a repeated release sends nothing.
     */
    public int lastIndex = 255;
    /**
     * Bit 0 of the second sendState byte, set by command 7 and by syncTask from DataMain.sAccOn.
     */
    public int level = 0;
    /**
     * This flag and the four that follow fill bits 4 down to 0 of the first sendState byte in the
     * order light, seat, mirror, rear, wheel.
     */
    public int lightFlag = 0;
    public int rearFlag = 0;
    public int seatFlag = 0;
    public int mirrorFlag = 0;
    public int wheelFlag = 0;
    /**
     * Bit 1 of the second sendState byte.
     */
    public int tempValue = 0;
    /**
     * Rows are {bus key code, key code}; several bus codes share a key code, for example 12, 16
     * and 33 all send 29.
     */
    public int[][] KeyCanKeyTable = {new int[]{1, 22}, new int[]{2, 24}, new int[]{3, 53}, new int[]{4, 12}, new int[]{5, 5}, new int[]{6, 11}, new int[]{7, -1}, new int[]{8, 34}, new int[]{9, 35}, new int[]{10, 32}, new int[]{11, 33}, new int[]{12, 29}, new int[]{13, 3}, new int[]{14, 4}, new int[]{15, 25}, new int[]{16, 29}, new int[]{17, 38}, new int[]{18, 40}, new int[]{19, 41}, new int[]{20, 42}, new int[]{21, 43}, new int[]{22, 44}, new int[]{23, 45}, new int[]{24, 46}, new int[]{25, 47}, new int[]{26, 48}, new int[]{27, 49}, new int[]{28, 50}, new int[]{29, 51}, new int[]{30, 1}, new int[]{31, 39}, new int[]{32, 18}, new int[]{33, 29}, new int[]{34, 7}, new int[]{35, 8}};

    /**
     * This init has no isEnabled() check: it always writes one fixed MCU message and subscribes
     * syncTask to ACC-on events.
     */
    @Override
    public void onInit() {
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.mode = 1;
        this.settings.option = 0;
        this.settings.flag = 0;
        this.settings.priority = 0;
        ToolkitDev.writeMcu(227, 2, 36, 5, 3);
        EventMain.NE_ACC_ON.addNotify(this.syncTask, 1);
    }

    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(this.syncTask);
    }

    /**
     * Pages 0 to 104 are answered from slotValues; other pages are ignored.
     */
    @Override
    public void register(IModuleCallback request, int page, int updateTypeCB) {
        if (page >= 0 && page < 105) {
            ModuleCallbackList.update(request, page, CanBusState.slotValues[page]);
        }
    }

    /**
     * No queryable state; returns null.
     */
    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    /**
     * Commands 1 to 7 set lightFlag, seatFlag, mirrorFlag, rearFlag, wheelFlag, tempValue and
     * level. Any non-zero ints[0] becomes 1 and is written back into the caller's array, so a
     * value like 5 cannot spill into neighbouring bits of the packed byte. Null or empty ints
     * changes nothing and sends nothing.
     */
    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) {
        switch (what) {
            case 1:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    this.lightFlag = ints[0];
                    sendState();
                    return;
                }
                return;
            case 2:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    this.seatFlag = ints[0];
                    sendState();
                    return;
                }
                return;
            case 3:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    this.mirrorFlag = ints[0];
                    sendState();
                    return;
                }
                return;
            case 4:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    this.rearFlag = ints[0];
                    sendState();
                    return;
                }
                return;
            case 5:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    this.wheelFlag = ints[0];
                    sendState();
                    return;
                }
                return;
            case 6:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    this.tempValue = ints[0];
                    sendState();
                    return;
                }
                return;
            case 7:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    this.level = ints[0];
                    sendState();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Sub-command 49 skips the switch and runs the status decoding after it; 114, 115 and 116
     * return from inside the switch, and any other value does nothing.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int dataLength) {
        int launch;
        byte subCmd = data[offset + 1];
        if (subCmd != 49) {
            switch (subCmd) {
                case 114:
                    // Byte 4 equal to 7 opens the car settings page before the enabled check, so
                    // the page opens even when the bus is disabled; the same byte is then looked
                    // up as a key.
                    if (data[offset + 4] != 7) {
                        launch = 0;
                    } else {
                        launch = 1;
                    }
                    if (launch != 0) {
                        JumpPage.carSettings();
                    }
                    if (!CanBusState.isEnabled()) {
                        return;
                    }
                    // The scan ends at the matching row, or at the table length when nothing
                    // matches; only a non-zero match updates lastIndex.
                    this.CanKey = data[offset + 4] & 255;
                    int index = 0;
                    while (true) {
                        if (index >= this.KeyCanKeyTable.length) {
                            break;
                        }
                        if (this.CanKey != this.KeyCanKeyTable[index][0]) {
                            index++;
                        } else {
                            if (this.CanKey != 0) {
                                this.lastIndex = index;
                            }
                            break;
                        }
                    }
                    // A press sends state 0, so code 4 sends key 12; an unmatched code sends
                    // nothing.
                    if (this.CanKey != 0) {
                        if (index < this.KeyCanKeyTable.length) {
                            CanbusKeys.sendKey(this.KeyCanKeyTable[index][1], 0);
                        }
                    } else if (this.CanKey == 0) {
                        // Key released: release the last pressed key
                        if (this.lastIndex < this.KeyCanKeyTable.length && this.lastIndex != 255) {
                            CanbusKeys.sendKey(this.KeyCanKeyTable[this.lastIndex][1], 1);
                        }
                        this.lastIndex = 255;
                    }
                    return;
                case 115:
                    // Nothing is decoded unless bit 0 of byte 9 is set. Bits 7 to 3 then go to
                    // params 1 to 5, with reverseFlag swapping bits 7 and 6 between params 1 and
                    // 2.
                    byte bit5 = data[offset + 9];
                    if ((bit5 & 1) == 0) {
                        return;
                    }
                    if (CanBusState.reverseFlag == 0) {
                        CanbusFactory.sendParam(1, (bit5 >> 7) & 1);
                        CanbusFactory.sendParam(2, (bit5 >> 6) & 1);
                    } else {
                        CanbusFactory.sendParam(1, (bit5 >> 6) & 1);
                        CanbusFactory.sendParam(2, (bit5 >> 7) & 1);
                    }
                    CanbusFactory.sendParam(3, (bit5 >> 5) & 1);
                    CanbusFactory.sendParam(4, (bit5 >> 4) & 1);
                    CanbusFactory.sendParam(5, (bit5 >> 3) & 1);
                    return;
                case 116:
                    // Bytes 2 to 8 go to params 98 to 104 as signed values, so a byte of 0x80 or
                    // above arrives negative.
                    CanbusFactory.sendParam(98, data[offset + 2]);
                    CanbusFactory.sendParam(99, data[offset + 3]);
                    CanbusFactory.sendParam(100, data[offset + 4]);
                    CanbusFactory.sendParam(101, data[offset + 5]);
                    CanbusFactory.sendParam(102, data[offset + 6]);
                    CanbusFactory.sendParam(103, data[offset + 7]);
                    CanbusFactory.sendParam(104, data[offset + 8]);
                    return;
                default:
                    return;
            }
        }
        // Status decoding for sub-command 49: bit 6 of byte 2 goes to param 10, and bits 7, 4, 3
        // and 0 of byte 3 go to params 65, 12, 13 and 11, with param 65 as a one-element array.
        int attr1Value = (data[offset + 2] >> 6) & 1;
        CanbusFactory.sendParam(10, attr1Value);
        int[] ints2 = new int[1];
        ints2[0] = (data[offset + 3] >> 7) & 1;
        CanbusFactory.sendParam(65, ints2);
        CanbusFactory.sendParam(12, (data[offset + 3] >> 4) & 1);
        CanbusFactory.sendParam(13, (data[offset + 3] >> 3) & 1);
        CanbusFactory.sendParam(11, (data[offset + 3] >> 0) & 1);
        int isMode11 = 0;
        int isMode6 = 0;
        int isMode3 = 0;
        // Byte 6 sets at most one of params 18, 19 and 20 to 1, for the values 11, 6 and 3; any
        // other value sends 0 to all three.
        byte subMode = data[offset + 6];
        switch (subMode) {
            case 3:
                isMode3 = 1;
                break;
            case 6:
                isMode6 = 1;
                break;
            case 11:
                isMode11 = 1;
                break;
        }
        CanbusFactory.sendParam(18, isMode11);
        CanbusFactory.sendParam(19, isMode6);
        CanbusFactory.sendParam(20, isMode3);
        // Gear is sent as the unsigned byte without clamping.
        int gear = data[offset + 7] & 255;
        CanbusFactory.sendParam(21, gear);
        // 254 maps to -2 and 255 to -3; any other value is sent unsigned, so 0x50 gives 80.
        int tempval = data[offset + 8] & 255;
        if (tempval == 254) {
            CanbusFactory.sendParam(27, -2);
        } else if (tempval == 255) {
            CanbusFactory.sendParam(27, -3);
        } else {
            CanbusFactory.sendParam(27, data[offset + 8] & 255);
        }
    }

    /**
     * Copies the ACC state into level before resending, so bit 0 of the second byte follows
     * DataMain.sAccOn after each ACC-on event.
     */
    public Runnable syncTask = new Runnable() {
        @Override
        public void run() {
            SettingsModule.this.level = DataMain.sAccOn;
            SettingsModule.this.sendState();
        }
    };

    /**
     * Packs five flags into one byte and tempValue with level into another: lightFlag 1 and
     * mirrorFlag 1 give 0x14, and tempValue 1 with level 1 gives 0x03. The two trailing bytes are
     * always 0.
     */
    public final void sendState() {
        ToolkitDev.writeMcu(227, 4, -94, (byte) ((0 | (this.lightFlag << 4)) | (this.seatFlag << 3) | (this.mirrorFlag << 2) | (this.rearFlag << 1) | (this.wheelFlag << 0)), (byte) (((this.tempValue << 1) | 0) | (this.level << 0)), 0, 0);
    }
}
