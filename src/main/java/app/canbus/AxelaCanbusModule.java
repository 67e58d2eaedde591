/*
 * Decodes frames from a CAN bus adapter into key presses, radar levels, the steering angle and
 * numbered parameter slots, and writes MCU frames for outgoing commands. parseFrame picks a branch
 * by the byte after offset. Key frames search keyTable and keep the matched row until the release
 * frame arrives, so presses and releases work in pairs. The static mode, set by the 0xAE frame,
 * decides which MCU command dispatchKeyCode sends. onInit registers an ACC-on reset and swaps in a
 * key handler; onRelease undoes both, so it must follow onInit.
 */
package app.canbus;

import module.canbus.DataCanbus;

import android.app.ActivityManager;
import android.content.Intent;

import app.App;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import util.JumpPage;
import util.ModuleCallbackList;
import util.IEventHandler;
import app.ObjApp;
import app.canbus2.CanbusKeys;
import dev.ToolkitDev;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class AxelaCanbusModule extends BaseModule {
    /**
     * Signed byte taken from offset+5 of the last 0xAE frame; static so dispatchKeyCode can read
     * it without an instance.
     */
    public static int mode;
    // Pairs of CAN key code and local key code.
    public int[][] keyTable = {
            {0x01, 7},
            {0x02, 8},
            {0x03, 12},
            {0x04, 13},
            {0x05, 18},
            {0x06, 26},
            {0x08, 3},
            {0x09, 4},
            {0x0A, 2},

            {0x86, 6},
            {0x89, 12},

            {0x96, 29},
            {0x97, 34},
            {0x98, 35},

            {0x99, 32},
            {0x9A, 33},

            {0xA0, 1},
            {0xAB, 5},
            {0xAD, 54},
            {0xD4, 2}

    };
    /**
     * Last front level from a 0x22 frame with selector 1; the gap to the next level sets how many
     * steps are pressed.
     */
    public int frontLevel;
    /**
     * Last rear level from a 0x22 frame with selector 2, handled like frontLevel.
     */
    public int rearLevel;
    public int noIndex = 255;
    /**
     * Row of keyTable pressed by the last 0x11 frame, or 255 when none; the release frame reads it
     * and then clears it.
     */
    public int pendingIndex = 255;
    /**
     * Row pressed by the last 0x21 frame, or 255; kept apart from pendingIndex so the two frame
     * types do not clear each other's key.
     */
    public int selectedIndex = 255;
    /**
     * Handler that JumpPage held before onInit; onRelease puts it back.
     */
    public IEventHandler savedListener;
    public Runnable resetTask;
    public int rawValue;
    /**
     * Last 0x21 key byte with bit 7 set; parseFrame has a local of the same name, so this field is
     * reached through this.value.
     */
    public int value;

    public AxelaCanbusModule() {
        frontLevel = 0;
        rearLevel = 0;
        // Runs on each ACC-on notify, so the next 0x22 frame counts its steps from 0 again.
        resetTask = new Runnable() {
            @Override
            public void run() {
                AxelaCanbusModule.this.frontLevel = 0;
                AxelaCanbusModule.this.rearLevel = 0;
            }
        };
    }

    // In AUX mode some steering keys are replaced by mode-dependent MCU commands.
    public static void dispatchKeyCode(int keyCode) {
        // Code 3 falls through to the end and sends (7, 1) in mode 1; 4 sends (7, 0) in mode 1; 36
        // and 29 send (1, 0) in mode 5 and (2, 0) otherwise; 27 and 33 send (8, 0), 28 and 32 send
        // (8, 1), both only in mode 1. Any other code or mode sends nothing.
        if (keyCode != 3) {
            if (keyCode != 4) {
                if (keyCode != 36) {
                    switch (keyCode) {
                        case 27:
                        case 33:
                            if (mode == 1) {
                                sendKey(8, 0);
                                return;
                            }
                            return;
                        case 28:
                        case 32:
                            if (mode == 1) {
                                sendKey(8, 1);
                                return;
                            }
                            return;
                        case 29:
                            if (mode == 5) {
                                sendKey(1, 0);
                                return;
                            }
                            sendKey(2, 0);
                            return;
                        default:
                            return;
                    }
                } else if (mode == 5) {
                    sendKey(1, 0);
                    return;
                } else {
                    sendKey(2, 0);
                    return;
                }
            } else if (mode == 1) {
                sendKey(7, 0);
                return;
            } else {
                return;
            }
        }
        if (mode == 1) {
            sendKey(7, 1);
        }
    }

    /**
     * Puts the id and value in an MCU frame with the fixed header 227, 2, 242; cmd with what 0
     * builds the same frame.
     */
    public static void sendKey(int id, int value) {
        ToolkitDev.writeMcu(227, 2, 242, id, value);
    }

    // Maps a raw level code to its scaled value; unknown codes give 15.
    public static int mapLevel(int val) {
        // Levels 1 to 4 step by three to 0, 3, 6 and 9; code 0 gives 15 as well. Example: raw 3
        // gives 6.
        if (val != 0) {
            if (val == 1) {
                return 0;
            }
            if (val == 2) {
                return 3;
            }
            if (val == 3) {
                return 6;
            }
            if (val != 4) {
                return 15;
            }
            return 9;
        }
        return 15;
    }

    public static void relaunchAxela(AxelaCanbusModule that) {
        // Static entry point for the anonymous key handler installed in onInit.
        that.launchAxelaCdActivity();
    }

    @Override
    public void onInit() {
        // onRelease removes this same resetTask instance.
        EventMain.NE_ACC_ON.addNotify(resetTask, 1);

        settings.packageNames = new String[] { "com.valdetra.canbus" };
        settings.keyMode = 0;
        settings.displayMode = 0;
        settings.audioMode = 0;
        settings.radioMode = 0;
        settings.startMode = 0;
        // For adapter id 1 only keyMode changes to 1; the other fields repeat the defaults and
        // startMode keeps 0.
        if (DataCanbus.sCanbusId_H == 1) {
            settings.packageNames = new String[] { "com.valdetra.canbus" };
            settings.keyMode = 1;
            settings.displayMode = 0;
            settings.audioMode = 0;
            settings.radioMode = 0;
        }

        // The replacement handler takes every event by returning true and only opens the CD
        // activity, so the saved handler gets nothing until onRelease.
        savedListener = JumpPage.keyHandler;
        JumpPage.keyHandler = new IEventHandler() {
            @Override
            public boolean onHandle(int what, int[] args, float[] floats, String[] strings, Object obj) {
                AxelaCanbusModule.relaunchAxela(AxelaCanbusModule.this);
                return true;
            }
        };
    }

    @Override
    public void cmd(int what, int[] args, float[] floats, String[] strings) {
        // What 1 sends both args in a longer frame (227, 4, 126, 10, 0, a, b); what 0 sends them
        // as a key frame like sendKey. Other values, null args or fewer than two args send
        // nothing.
        if (what != 0) {
            if (what != 1 || args == null || args.length < 2) {
                return;
            }
            ToolkitDev.writeMcu(227, 4, 126, 10, 0, args[0], args[1]);
            return;
        }
        if (args != null && args.length >= 2) {
            ToolkitDev.writeMcu(227, 2, 242, args[0], args[1]);
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        String str;
        int value;
        switch (data[offset + 1]) {
            case (byte)0xA5:
                try {
                    // Text begins five bytes in and runs to the frame end as GB2312; it goes out
                    // with the signed byte at offset+2. An unsupported charset only prints the
                    // stack trace.
                    str = new String(data, offset + 5, length - 5, "GB2312");
                    CanbusFactory.sendIntArrayString(57, new int[]{data[offset + 2]}, str);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            case (byte)0xAE:
                // The same byte is published as slot 51 and stored in the static mode.
                mode = value = data[offset + 5];
                // Each pair is big-endian, high byte masked into bits 8 to 15 and low byte into 0
                // to 7. Example: 0x01, 0x2C gives 300.
                int value2 = data[offset + 7] << 8 & 65280 | data[offset + 8] & 255;
                int value3 = data[offset + 9] << 8 & 65280 | data[offset + 10] & 255;
                int value4 = data[offset + 11] << 8 & 65280 | data[offset + 12] & 255;
                int value5 = data[offset + 13] << 8 & 65280 | data[offset + 14] & 255;
                int value6 = data[offset + 15] << 8 & 65280 | data[offset + 16] & 255;

                CanbusFactory.sendParam(51, value);
                // Bits 7 to 5 and bits 4 to 2 of offset+6 go to separate slots; the masks drop
                // sign bits that the shift brings in from the signed byte.
                CanbusFactory.sendIntArray(52, new int[]{(data[offset + 6] >> 5) & 0x7});
                CanbusFactory.sendParam(53, (data[offset + 6] >> 2) & 0x7);

                // Two 16-bit values share one int, the first in the upper half: 1 and 2 give
                // 0x00010002.
                CanbusFactory.sendParam(54, value2 << 16 | value3);
                CanbusFactory.sendParam(56, value4 << 16 | value5);
                CanbusFactory.sendParam(55, value6);
                break;
            case 0x41:
                // Radar and key frames are dropped unless CanBusState is enabled.
                if (CanBusState.isEnabled()) {
                    // Bit 0 of offset+12 goes to radar; bytes 2 to 5 feed the radarR calls and
                    // bytes 6 to 9 the radarF calls, each passed through mapLevel.
                    HandlerMain.radar(data[offset + 12] & 1);
                    HandlerMain.radarRl(mapLevel(data[offset + 2] & 255));
                    HandlerMain.radarRml(mapLevel(data[offset + 3] & 255));
                    HandlerMain.radarRmr(mapLevel(data[offset+4] & 255));
                    HandlerMain.radarRr(mapLevel(data[offset+5] & 255));
                    HandlerMain.radarFl(mapLevel(data[offset+6] & 255));
                    HandlerMain.radarFml(mapLevel(data[offset+7] & 255));
                    HandlerMain.radarFmr(mapLevel(data[offset+8] & 255));
                    HandlerMain.radarFr(mapLevel(data[offset+9] & 255));
                }
                break;
            case 0x11:
                if (CanBusState.isEnabled()) {
                    rawValue = data[offset + 4] & 255;

                    // Linear search; i ends at keyTable.length when no row matches, and a press
                    // with no match sends nothing. Example: 0x05 stops at row 4, local code 18.
                    int i = 0;
                    while (true) {
                        if (i >= keyTable.length) {
                            break;
                        }
                        if (rawValue == keyTable[i][0]) {
                            if (rawValue != 0) {
                                pendingIndex = i;
                            }
                            break;
                        } else {
                            i++;
                        }
                    }
                    // A nonzero byte at offset+5 is a press sent with argument 0. Zero is a
                    // release: it sends argument 1 for the row saved at press time, then resets it
                    // to 255.
                    if ((data[offset + 5] & 255) != 0) {
                        if (i < keyTable.length) {
                            // Codes 3, 4, 29, 32 and 33 go to dispatchKeyCode only while the
                            // foreground app id is 13; otherwise they are pressed like the rest.
                            if (!(keyTable[i][1] == 3 || keyTable[i][1] == 4 || keyTable[i][1] == 29 || keyTable[i][1] == 32 || keyTable[i][1] == 33) || DataMain.sAppId != 13) {
                                CanbusKeys.pressKey(keyTable[i][1], 0);
                            } else {
                                dispatchKeyCode(keyTable[i][1]);
                            }
                        }
                    } else {
                        int last = pendingIndex;
                        if (last < keyTable.length && last != 255) {
                            CanbusKeys.pressKey(keyTable[last][1], 1);
                        }
                        pendingIndex = 255;
                    }
                    // Sent for every enabled 0x11 frame, with byte 9 before byte 8 and 540 as the
                    // last argument.
                    CanbusFactory.sendSteerAngleSigned16(data[offset + 9], data[offset + 8], true, 540);
                }
                break;
            case (byte)0x78:
                // Each slot below puts one flag bit of offset+4 or offset+5 into bit 8 and a field
                // of bytes 9 to 11 into the low bits. Example: flags1 0x80 and byte 9 0xE0 give
                // slot 59 = 1 << 8 | 7 = 263.
                int flags1 = data[offset+4];
                int flags2 = data[offset+5];
                value = data[offset+9];
                int second = data[offset+10];
                int third = data[offset+11];
                CanbusFactory.sendParam(59, (flags1 >> 7 & 0x1) << 8 | (value >> 5 & 0x7));
                CanbusFactory.sendParam(60, (flags1 >> 6 & 0x1) << 8 | (value >> 3 & 0x3));
                CanbusFactory.sendParam(61, (flags1 >> 5 & 0x1) << 8 | (value >> 2 & 0x1));
                CanbusFactory.sendParam(62, (flags1 >> 4 & 0x1) << 8 | (value & 0x3));
                CanbusFactory.sendParam(63, (flags1 >> 3 & 0x1) << 8 | (second >> 6 & 0x3));
                CanbusFactory.sendParam(64, (flags1 >> 2 & 0x1) << 8 | (second >> 5 & 0x1));
                CanbusFactory.sendParam(65, (flags1 >> 1 & 0x1) << 8 | (second >> 4 & 0x1));
                CanbusFactory.sendParam(66, (flags1 & 0x1) << 8 | (second >> 3 & 0x1));
                CanbusFactory.sendParam(67, (flags2 >> 7 & 0x1) << 8 | (second >> 2 & 0x1));
                CanbusFactory.sendParam(68, (flags2 >> 6 & 0x1) << 8 | (second & 0x3));
                CanbusFactory.sendParam(69, (flags2 >> 5 & 0x1) << 8 | (third >> 5 & 0x7));
                CanbusFactory.sendParam(70, (flags2 >> 4 & 0x1) << 8 | (third >> 2 & 0x7));
                CanbusFactory.sendParam(71, (flags2 >> 3 & 0x1) << 8 | (third >> 1 & 0x1));
                break;
            case (byte)0x21:
                if (CanBusState.isEnabled()) {
                    value = data[offset + 2] & 0xFF;

                    // Setting bit 7 moves the key byte onto the rows from 0x86 up, so rows 0 to 8
                    // never match here. Example: 0x16 becomes 0x96, row 11, local code 29.
                    this.value = value | 0x80;
                    int index = 0;
                    while (true) {
                        if (index >= keyTable.length) {
                            break;
                        }
                        if (this.value == keyTable[index][0]) {
                            if (this.value != 0) {
                                selectedIndex = index;
                            }
                            break;
                        } else {
                            index++;
                        }
                    }
                    if ((data[offset + 3] & 255) != 0) {
                        if (index < keyTable.length) {
                            if (!(keyTable[index][1] == 3 || keyTable[index][1] == 4 || keyTable[index][1] == 29 || keyTable[index][1] == 32 || keyTable[index][1] == 33) || DataMain.sAppId != 13) {
                                CanbusKeys.pressKey(keyTable[index][1], 0);
                            } else {
                                dispatchKeyCode(keyTable[index][1]);
                            }
                        }
                    } else {
                        int lastIndex = selectedIndex;
                        if (lastIndex < keyTable.length && lastIndex != 255) {
                            CanbusKeys.pressKey(keyTable[lastIndex][1], 1);
                        }
                        selectedIndex = 255;
                    }
                }
                break;
            case (byte)0x22:
                int value7 = data[offset + 2];
                value = data[offset + 3];
                // The new level is reached by repeating one key with argument 0 and then sending
                // it once with argument 1. Example: frontLevel 2 and value 5 give three
                // pressKey(7, 0), then pressKey(7, 1), and frontLevel becomes 5.
                if (value7 == 1) {
                    int level = this.frontLevel;
                    if (value != level) {
                        if (value > level) {
                            // frontLevel changes only after the loops, so the bound stays value -
                            // level.
                            for (int n = 0; n < value - this.frontLevel; n++) {
                                CanbusKeys.pressKey(7, 0);
                            }
                            CanbusKeys.pressKey(7, 1);
                        } else if (value < level) {
                            for (int n = 0; n < this.frontLevel - value; n++) {
                                CanbusKeys.pressKey(8, 0);
                            }
                            CanbusKeys.pressKey(8, 1);
                        }
                        this.frontLevel = value;
                    }
                }

                // Selector 2 works like the front case, with key 31 to raise the rear level and 30
                // to lower it.
                if (value7 == 2) {
                    int level2 = rearLevel;
                    if (value != level2) {
                        if (value > level2) {
                            for (int n = 0; n < value - rearLevel; n++) {
                                CanbusKeys.pressKey(31, 0);
                            }
                            CanbusKeys.pressKey(31, 1);
                        } else if (value < level2) {
                            for (int n = 0; n < this.rearLevel - value; n++) {
                                CanbusKeys.pressKey(30, 0);
                            }
                            CanbusKeys.pressKey(30, 1);
                        }
                        rearLevel = value;
                    }
                }
                break;

            case 0x12:
                value = data[offset + 4];
                // With reverseFlag set, bits 7 and 6 swap between slots 1 and 2; bits 5, 4 and 3
                // still go to slots 3, 4 and 5, and bit 2 to slot 0.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, value >> 7 & 0x1);
                    CanbusFactory.sendParam(2, value >> 6 & 0x1);
                } else {
                    CanbusFactory.sendParam(1, value >> 6 & 0x1);
                    CanbusFactory.sendParam(2, value >> 7 & 0x1);
                }
                CanbusFactory.sendParam(3, value >> 5 & 0x1);
                CanbusFactory.sendParam(4, value >> 4 & 0x1);
                CanbusFactory.sendParam(5, value >> 3 & 0x1);
                CanbusFactory.sendParam(0, value >> 2 & 0x1);
                break;

            case (byte)0xF0:
                // The bytes after the two header bytes are decoded with the platform default
                // charset.
                String version = new String(data, offset + 2, length - 2);
                CanbusFactory.setDisplayName(version);
                break;
        }
    }

    @Override
    public void onRelease() {
        JumpPage.keyHandler = savedListener;
        EventMain.NE_ACC_ON.removeNotify(resetTask);
    }

    /**
     * Reads only the first running task; null comes back when the list is null or empty or when
     * reading it throws.
     */
    public String getTopActivityClass() {
        String cls = null;
        List<ActivityManager.RunningTaskInfo> tasks = ObjApp.getActivityManager().getRunningTasks(2);
        if (tasks != null && tasks.size() > 0) {
            try {
                cls = tasks.get(0).topActivity.getClassName();
                return cls;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cls;
    }

    public final void launchAxelaCdActivity() {
        String c = getTopActivityClass();
        // Starts the activity only when it is not already on top.
        if (!"com.valdetra.carinfo.wc.axela.ActivityAxelaCD".equals(c)) {
            Intent intent = new Intent();
            intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.wc.axela.ActivityAxelaCD");
            intent.addCategory("android.intent.category.DEFAULT");
            // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which lets a non-activity context start
            // an activity.
            intent.setFlags(268435456);
            App.getInstance().startActivity(intent);
            return;
        }
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Only slots 0..71 are answered, and update is not used.
        if (updateCode >= 0 && updateCode < 72) {
            // The reply carries the value currently cached in CanBusState.slotValues for that
            // slot.
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override
    public ModuleObject get(int queryType, int[] args, float[] floats, String[] strings) {
        // No query is answered; callers always get null.
        return null;
    }
}
