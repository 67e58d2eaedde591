/*
 * Decodes incoming vehicle-bus frames into key events, switch states, radar distances and text
 * pages, and sends control words to the MCU through ToolkitDev.writeMcu. parseFrame dispatches on
 * the byte after index. Steering-key frames look up codeTable, and the matched row is remembered
 * in pendingSlot or pendingIndex so that a later release frame sends the key-up for the same
 * event. onInit sets the module flags, hooks delayedOpenTask to ACC-on and queues configTask and
 * startTask, and onRelease takes the two queued tasks back out. sourceId and lastCode come from
 * earlier frames and are used later as arguments to, or conditions on, the commands sent by cmd,
 * sendSourceLevel and keys 54–57.
 */
package app.canbus;

import android.os.SystemProperties;

import app.App;
import module.bt.DataBt;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.CanbusKeys;
import module.canbus.analysis.Type1Xp1Data;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import module.dvd.DataDvd;
import dev.ToolkitDev;
import module.radio.HandlerRadio;
import util.JumpPage;
import util.ModuleCallbackList;
import module.canbus.analysis.TypeWC2_Data;

/**
 * The settings field and hasLength used below come from BaseModule.
 */
public class CanbusSettings9 extends BaseModule {
    // No file of the tree holds these; written from their callers.
    private static int featureFlag;

    /**
     * Called with every -48 frame before that frame is decoded.
     */
    private static void relay(byte[] msg, int index, int length) {
    }

    /**
     * Unsigned byte 2 of the latest -48 frame, in the range 0–255, and 0 before any such frame
     * arrives. It is sent as the source argument of every 218 and 220 command.
     */
    public static int sourceId;

    // CAN key code -> key event code (-1: no key event)
    public int[][] codeTable = {
            {1, 7},
            {2, 8},
            {3, 12},
            {4, 13},
            {5, 4},
            {6, 3},
            {7, -1},
            {8, 33},
            {9, 32},
            {11, 2},
            {13, 34},
            {14, 35},
            {15, 29},
            {0x17, 1},
            {0x62, 16},
            {0x65, 11},
            {0x81, 0},
            {0x82, 3},
            {0x83, 4},
            {0x85, 0x26},
            {0x86, 6},
            {0x89, 0xC},
            {0x8A, 0x28},
            {0x8B, 0x29},
            {0x8C, 0x2A},
            {0x8D, 0x2B},
            {0x8E, 0x2C},
            {0x8F, 0x2D},
            {0x90, 0x10},
            {0x91, 0xB},
            {0x92, 1},
            {0x93, 0x38},
            {0x97, 0x22},
            {0x98, 0x23},
            {0x99, 0x20},
            {0x9A, 0x21},
            {0x9F, 0x35},
            {0xA4, 0x36},
            {0xA8, 0x12},
            {0xAA, 0x1D},
            {0xAC, 2},
            {0xAD, 0x18},
            {0xAE, 0x27},
            {0xB0, -1},
            {0xB1, -1},
            {0xB2, -1},
            {0xB3, -1},
            {0xB4, 0x32},
            {0xB5, 0x33},
            {0xB6, -1},
            {0xB7, -1},
            {0xB8, -1},
            {0xB9, -1},
            {0xBA, 0x16},
            {0xBB, 0x36},
            {0xBC, 0x1C},
            {0xBD, 0x1B},
            {0xBE, 0x27},
            {0xBF, 5},
            {0xC0, 0x19}
    };


    public int mode = 0;
    /**
     * Five rows of three text slots each, filled by -48 frames. A row is sent as one string after
     * joinTexts puts its slots together.
     */
    public String[][] primaryTexts = new String[5][3];
    /**
     * Holds header group values 10–13, shifted down to rows 0–3.
     */
    public String[][] secondaryTexts = new String[4][3];
    /**
     * Row of codeTable matched by the last 0x11 press, or 255 when none. 255 is past the table's
     * 60 rows, so a release with nothing remembered sends no key-up.
     */
    public int pendingIndex = 255;
    /**
     * Same as pendingIndex, but for 0x21 frames.
     */
    public int pendingSlot = 255;
    /**
     * Byte 2 of a 0x21 frame with bit 7 forced on, so it is always in 128–255 and can match only
     * rows from 0x81 up. For example, byte 0x05 becomes 0x85, which matches row {0x85, 0x26}.
     */
    public int pendingCode;
    /**
     * Set to 5 by delayedOpenTask. Each run of countdownTask lowers it by one. The task does not
     * repost itself, so one post takes the value to 4 and sends one write.
     */
    public int countdown = 0;
    /**
     * Signed byte 3 of the last -45 frame. Keys 54–57 act only while it is non-zero, and the
     * starting value of -1 also counts as non-zero.
     */
    public int lastCode = -1;
    /**
     * True when the current -48 frame carries the same source byte as the previous one. This marks
     * the frame as a continuation of the same text page.
     */
    public boolean repeated;
    /**
     * Slot (low nibble) and group taken from the header of the last -48 frame. groupIndex is
     * rewritten to 0–3 when the group falls in 10–13.
     */
    public int slotIndex;
    public int groupIndex;
    /**
     * Unsigned byte 4 of the last 0x11 frame, which is the key code looked up in codeTable.
     */
    public int pendingValue;
    public Runnable configTask = new Runnable() {
        @Override
        public void run() {
            ToolkitDev.writeMcu(227, 2, 10, 1, 50);
            ToolkitDev.writeMcu(227, 2, 106, 1, 50);

        }
    };
    /**
     * onInit queues this on queue J in every orientation.
     */
    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            TypeWC2_Data.sendIcons();
        }
    };
    public Runnable syncTask = new Runnable() {
        @Override
        public void run() {
            sendWithMode(CanbusSettings9.this, DataMain.sLanguage);
        }
    };
    /**
     * Runs on each ACC-on event. It first cancels any countdownTask still queued, so each event
     * leaves exactly one run queued, starting from 5.
     */
    public Runnable delayedOpenTask = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.removeCallbacks(countdownTask);
            CanbusSettings9.this.countdown = 5;
            CanbusKeys.post(countdownTask);
        }
    };
    /**
     * Decrements first and writes only while the result is still positive. CanBusState.lastSource
     * picks the fourth argument: 115 gives 30, 49 gives 29 and any other source gives 9. Example:
     * countdown 5 becomes 4, and with lastSource 49 the task writes (227, 2, 36, 29, 3). If the
     * task runs again with countdown at 0, the value drops to -1 and nothing is sent.
     */
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            CanbusSettings9.this.countdown--;
            if (CanbusSettings9.this.countdown > 0) {
                int source = CanBusState.lastSource;
                if (source == 115) {
                    ToolkitDev.writeMcu(227, 2, 36, 30, 3);
                    return;
                }
                if (source == 49) {
                    ToolkitDev.writeMcu(227, 2, 36, 29, 3);
                } else {
                    ToolkitDev.writeMcu(227, 2, 36, 9, 3);
                }
            }
        }
    };

    /**
     * Static helper that syncTask uses to call sendDisplayMode on the outer instance.
     */
    public static void sendWithMode(CanbusSettings9 module, int displayMode) {
        module.sendDisplayMode(displayMode);
    }

    public final void sendDisplayMode(int displayMode) {
        // The value is read from DataMain.sLanguage at send time through getDisplayMode.
        ToolkitDev.writeMcu(227, 2, -102, 1, getDisplayMode());
    }

    /**
     * Carries three values after the command byte and is used for commands 218 and 220. Two-value
     * writes go through ToolkitDev.writeMcu directly.
     */
    public final void sendCommand(int cmd, int arg1, int arg2, int arg3) {
        ToolkitDev.writeMcu(227, 3, cmd, arg1, arg2, arg3);
    }

    public final int getDisplayMode() {
        // sLanguage 1 gives 2. Any other value, including 0, gives 1.
        return (DataMain.sLanguage == 1) ? 2 : 1;
    }


    /**
     * Concatenates one row's slots in slot order. Slots that clearTexts has emptied add nothing. A
     * slot that has never been written is still null, and StringBuffer appends that as the text
     * "null".
     */
    public final String joinTexts(String[][] texts, int index) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < texts[index].length; i++) {
            buffer.append(texts[index][i]);
        }
        return buffer.toString();
    }

    /**
     * Resets every slot to an empty string rather than to null, so a later joinTexts returns only
     * the pieces written after the reset.
     */
    public final void clearTexts(String[][] texts) {
        for (int i = 0; i < texts.length; i++) {
            for (int j = 0; j < texts[i].length; j++) {
                texts[i][j] = "";
            }
        }
    }

    /**
     * Maps a key event code to a level value and sends it as command 218 for the current sourceId.
     * Example: 33 gives 15, so the write is (227, 3, 218, sourceId, 2, 15). Any code not listed
     * gives 0. This includes 27 and 28, which isSeatCode accepts.
     */
    public static void sendSourceLevel(int level) {
        int value;
        if (level == 32) {
            value = 14;
        } else if (level == 33) {
            value = 15;
        } else if (level == 34) {
            value = 12;
        } else if (level == 35) {
            value = 13;
        } else if (level == 3) {
            value = 10;
        } else if (level == 4) {
            value = 11;
        } else if (level == 29) {
            value = 16;
        } else {
            value = 0;
        }
        ToolkitDev.writeMcu(227, 3, 218, sourceId, 2, value);
    }

    @Override
    public void onInit() {
        // These assignments fill the module settings inherited from BaseModule before any task is
        // queued.
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        ModuleConfig config = this.settings;
        int i = 1;
        config.enabledA = 1;
        config.enabledB = 1;
        config.enabledC = 1;
        config.enabledD = 1;
        config.enabledE = 1;

        // delayedOpenTask is registered with the NE_ACC_ON event here. onRelease removes only the
        // two queued tasks.
        EventMain.NE_ACC_ON.addNotify(this.delayedOpenTask, 1);

        // Android's Configuration.ORIENTATION_PORTRAIT is 1. Landscape (2) and undefined (0) both
        // set i to 2, which skips configTask.
        if (App.getInstance().getResources().getConfiguration().orientation != 1) {
            i = 2;
        }

        // only in portrait orientation
        if (i == 1) {
            CanbusFactory.addToQueueI(this.configTask);
        }
        CanbusFactory.addToQueueJ(this.startTask);
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Only codes 0–127 are answered. Any other updateCode sends nothing, and update is
        // not used.
        if (updateCode >= 0 && updateCode < 128) {
            // The update code doubles as the index into CanBusState.slotValues, so the callback
            // receives that slot's current stored value.
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override
    public void cmd(int command, int[] values, float[] fValues, String[] strValues) {
        // Case 0 needs at least two values, and values[0] and values[1] become the last two
        // arguments of command 218. Case 1 sends 220 with the fixed values 208 and 0. Case 2
        // passes values[0..2] through as the three values. Case 3 sends 173 with two values. Any
        // other command is ignored.
        switch (command) {
            case 0:
                if (!hasLength(values, 2)) {
                    return;
                }
                sendCommand(218, sourceId, values[0], values[1]);
                return;
            case 1:
                sendCommand(220, sourceId, 208, 0);
                return;
            case 2:
                ToolkitDev.writeMcu(227, 2, values[0], values[1], values[2]);
                return;
            case 3:
                ToolkitDev.writeMcu(227, 2, 173, values[0], values[1]);
                return;
            default:
                return;
        }
    }

    @Override
    public ModuleObject get(int key, int[] values, float[] fValues, String[] strValues) {
        // No keys are answered, so every call returns null.
        return null;
    }

    @Override
    public void parseFrame(byte[] msg, int index, int length) {
        // msg[index + 1] is the frame type and the payload starts at index + 2. Bytes are signed,
        // so the negative labels are the types at 0x80 and above: -48 is 0xD0, -16 is 0xF0, -123
        // is 0x85, -90 is 0xA6, -46 is 0xD2 and -45 is 0xD3.
        switch (msg[index + 1]) {
            case 18:
                // Bits 7–3 of byte 4 go to switches 1–5, and reverseFlag swaps which of ids 1 and
                // 2 receives bits 7 and 6. Example: with byte 0xC8 and reverseFlag 1, ids 2 and 1
                // get 1, ids 3 and 4 get 0, and id 5 gets 1.
                if (CanBusState.reverseFlag == 1) {
                    CanbusFactory.sendSwitchState(2, (msg[index + 4] & 0x80) == 0 ? 0 : 1);
                    CanbusFactory.sendSwitchState(1, (msg[index + 4] & 0x40) == 0 ? 0 : 1);
                } else {
                    CanbusFactory.sendSwitchState(1, (msg[index + 4] & 0x80) == 0 ? 0 : 1);
                    CanbusFactory.sendSwitchState(2, (msg[index + 4] & 0x40) == 0 ? 0 : 1);
                }
                CanbusFactory.sendSwitchState(3, (msg[index + 4] & 0x20) == 0 ? 0 : 1);
                CanbusFactory.sendSwitchState(4, (msg[index + 4] & 0x10) == 0 ? 0 : 1);
                CanbusFactory.sendSwitchState(5, (msg[index + 4] & 0x08) == 0 ? 0 : 1);
                return;
            case 0x21:
                if (CanBusState.isEnabled()) {
                    this.pendingCode = (msg[index + 2] & 255) | 128;
                    byte keyState = msg[index + 3];
                    // After the loop, i equals codeTable.length when no row matched. pendingSlot
                    // changes only on a match, so a miss keeps the row remembered earlier.
                    int i = 0;
                    while (true) {
                        if (i >= this.codeTable.length) {
                            break;
                        } else if (this.pendingCode == this.codeTable[i][0]) {
                            if (this.pendingCode != 0) {
                                this.pendingSlot = i;
                            }
                            break;
                        } else {
                            i++;
                        }
                    }
                    // State 0 is the release. It sends the key-up (second argument 1) for the
                    // remembered row and then forgets that row. Any other state with a match sends
                    // a key-down (argument 0) at once, while an unmatched press sends nothing.
                    if (keyState == 0) {
                        if (this.pendingSlot < this.codeTable.length) {
                            int slot = this.pendingSlot;
                            if (slot != 255) {
                                // For sAppId 12 or 13, a seat code is released as a level
                                // command instead of a key-up. The press itself already went out
                                // as a key event.
                                if ((DataMain.sAppId == 13 || DataMain.sAppId == 12) && isSeatCode(this.codeTable[this.pendingSlot][1]) == 1) {
                                    sendSourceLevel(this.codeTable[this.pendingSlot][1]);
                                } else {
                                    CanbusKeys.sendKeyEvent(this.codeTable[this.pendingSlot][1], 1);
                                }
                            }
                        }
                        this.pendingSlot = 255;
                    } else if (i < this.codeTable.length) {
                        CanbusKeys.sendKeyEvent(this.codeTable[i][1], 0);
                    }
                }
                // This second stage uses the raw byte 2 without bit 7, and it runs whatever
                // CanBusState.isEnabled returns and whether or not the table matched. It acts on
                // every state except 1, which includes the release state 0.
                if (msg[index + 3] != 1) {
                    switch (msg[index + 2]) {
                        // For keys 10–15 the action depends on sAppId. Types 8 and 9 send player key
                        // index 1–6, type 4 sets mode 0–5, type 1 sets frequency index 1–6, and
                        // type 2 sets call state 3–8. Keys 48–50 continue the player and call series.
                        case 10: {
                            int type = DataMain.sAppId;
                            if (type == 8 || type == 9) {
                                HandlerMain.update(37, type, 8, 1);
                            } else if (type == 4) {
                                DataDvd.sCmd.track(0);
                            } else if (type == 1) {
                                HandlerRadio.selectChannel(1);
                            } else if (type == 2) {
                                DataBt.sCmd.key(3);
                            }
                            break;
                        }
                        case 11: {
                            int type = DataMain.sAppId;
                            if (type == 8 || type == 9) {
                                HandlerMain.update(37, type, 8, 2);
                            } else if (type == 4) {
                                DataDvd.sCmd.track(1);
                            } else if (type == 1) {
                                HandlerRadio.selectChannel(2);
                            } else if (type == 2) {
                                DataBt.sCmd.key(4);
                            }
                            break;
                        }
                        case 12: {
                            int type = DataMain.sAppId;
                            if (type == 8 || type == 9) {
                                HandlerMain.update(37, type, 8, 3);
                            } else if (type == 4) {
                                DataDvd.sCmd.track(2);
                            } else if (type == 1) {
                                HandlerRadio.selectChannel(3);
                            } else if (type == 2) {
                                DataBt.sCmd.key(5);
                            }
                            break;
                        }
                        case 13: {
                            int type = DataMain.sAppId;
                            if (type == 8 || type == 9) {
                                HandlerMain.update(37, type, 8, 4);
                            } else if (type == 4) {
                                DataDvd.sCmd.track(3);
                            } else if (type == 1) {
                                HandlerRadio.selectChannel(4);
                            } else if (type == 2) {
                                DataBt.sCmd.key(6);
                            }
                            break;
                        }
                        case 14: {
                            int type = DataMain.sAppId;
                            if (type == 8 || type == 9) {
                                HandlerMain.update(37, type, 8, 5);
                            } else if (type == 4) {
                                DataDvd.sCmd.track(4);
                            } else if (type == 1) {
                                HandlerRadio.selectChannel(5);
                            } else if (type == 2) {
                                DataBt.sCmd.key(7);
                            }
                            break;
                        }
                        case 15: {
                            int type = DataMain.sAppId;
                            if (type == 8 || type == 9) {
                                HandlerMain.update(37, type, 8, 6);
                            } else if (type == 4) {
                                DataDvd.sCmd.track(5);
                            } else if (type == 1) {
                                HandlerRadio.selectChannel(6);
                            } else if (type == 2) {
                                DataBt.sCmd.key(8);
                            }
                            break;
                        }
                        // Keys 31 and 40 open pages in any sAppId.
                        case 31:
                            JumpPage.aux();
                            break;
                        case 40:
                            JumpPage.btPageDialByKey();
                            break;
                        case 48: {
                            int type = DataMain.sAppId;
                            if (type == 8 || type == 9) {
                                HandlerMain.update(37, type, 8, 7);
                            } else if (type == 2) {
                                DataBt.sCmd.key(9);
                            }
                            break;
                        }
                        case 49: {
                            int type = DataMain.sAppId;
                            if (type == 8 || type == 9) {
                                HandlerMain.update(37, type, 8, 8);
                            } else if (type == 2) {
                                DataBt.sCmd.key(10);
                            }
                            break;
                        }
                        case 50: {
                            int type = DataMain.sAppId;
                            if (type == 8 || type == 9) {
                                HandlerMain.update(37, type, 8, 9);
                            } else if (type == 2) {
                                DataBt.sCmd.key(11);
                            }
                            break;
                        }
                        // Keys 51–53 act only when sAppId is 2, and send Bluetooth keys 2, 13 and
                        // 14.
                        case 51:
                            if (DataMain.sAppId == 2) {
                                DataBt.sCmd.key(2);
                                break;
                            }
                            break;
                        case 52:
                            if (DataMain.sAppId == 2) {
                                DataBt.sCmd.key(13);
                                break;
                            }
                            break;
                        case 53:
                            if (DataMain.sAppId == 2) {
                                DataBt.sCmd.key(14);
                                break;
                            }
                            break;
                        // Keys 54–57 send command 218 with 1 and then 1–4 for the current
                        // sourceId. lastCode must be non-zero for them to act.
                        case 54:
                            if (lastCode != 0) {
                                sendCommand(218, sourceId, 1, 1);
                                break;
                            }
                            break;
                        case 55:
                            if (lastCode != 0) {
                                sendCommand(218, sourceId, 1, 2);
                                break;
                            }
                            break;
                        case 56:
                            if (lastCode != 0) {
                                sendCommand(218, sourceId, 1, 3);
                                break;
                            }
                            break;
                        case 57:
                            if (lastCode != 0) {
                                sendCommand(218, sourceId, 1, 4);
                                break;
                            }
                            break;
                    }
                }
                break;
            case 0x22:
                // knob: repeat the key once per step, then release
                if (msg[index + 2] == 1) {
                    // Byte 2 selects the key pair: 1 uses 7 and 8, 2 uses 31 and 30, and other
                    // values are ignored. Byte 3 is a signed step count. For example, 3 sends
                    // three key-downs of 7 and then one key-up, and -2 sends two key-downs of 8
                    // and one key-up. A count of 0 sends nothing.
                    if (msg[index + 3] > 0) {
                        for (int count = 0; count < msg[index + 3]; count++) {
                            CanbusKeys.sendKeyEvent(7, 0);
                        }
                        CanbusKeys.sendKeyEvent(7, 1);
                    } else if (msg[index + 3] < 0) {
                        // The subtraction is done in int, so even -128 gives a count of 128.
                        for (int count2 = 0; count2 < 0 - msg[index + 3]; count2++) {
                            CanbusKeys.sendKeyEvent(8, 0);
                        }
                        CanbusKeys.sendKeyEvent(8, 1);
                    }
                } else if (msg[index + 2] == 2) {
                    if (msg[index + 3] > 0) {
                        for (int count3 = 0; count3 < msg[index + 3]; count3++) {
                            CanbusKeys.sendKeyEvent(31, 0);
                        }
                        CanbusKeys.sendKeyEvent(31, 1);
                    } else if (msg[index + 3] < 0) {
                        for (int count4 = 0; count4 < 0 - msg[index + 3]; count4++) {
                            CanbusKeys.sendKeyEvent(30, 0);
                        }
                        CanbusKeys.sendKeyEvent(30, 1);
                    }
                }
                return;
            case 0x31: {
                // Byte 2 bit 6 goes to id 10. From byte 3, bit 6 goes to id 15, bit 4 inverted
                // goes to id 12, bit 3 to id 13 and bit 0 to id 11.
                CanbusFactory.sendSwitchState(10, (msg[index + 2] >> 6) & 1);
                CanbusFactory.sendSwitchState(15, (msg[index + 3] >> 6) & 1);
                CanbusFactory.sendSwitchState(12, (((msg[index + 3] >> 4) & 1) == 1 ? 0 : 1));
                CanbusFactory.sendSwitchState(13, (msg[index + 3] >> 3) & 1);
                CanbusFactory.sendSwitchState(11, (msg[index + 3] >> 0) & 1);
                byte data1 = msg[index + 6];
                int zone0;
                int zone1;
                int zone2;
                // Byte 6 selects three on/off flags for ids 18–20. For example, 5 gives (0, 1, 1)
                // and 14 gives (1, 1, 1), while any value not listed clears all three.
                switch (data1) {
                    case 2:
                    case 11:
                        zone0 = 1;
                        zone1 = 0;
                        zone2 = 0;
                        break;
                    case 3:
                        zone0 = 0;
                        zone1 = 0;
                        zone2 = 1;
                        break;
                    case 5:
                        zone0 = 0;
                        zone1 = 1;
                        zone2 = 1;
                        break;
                    case 6:
                        zone0 = 0;
                        zone1 = 1;
                        zone2 = 0;
                        break;
                    case 12:
                        zone0 = 1;
                        zone1 = 0;
                        zone2 = 1;
                        break;
                    case 13:
                        zone0 = 1;
                        zone1 = 1;
                        zone2 = 0;
                        break;
                    case 14:
                        zone0 = 1;
                        zone1 = 1;
                        zone2 = 1;
                        break;
                    default:
                        zone0 = 0;
                        zone1 = 0;
                        zone2 = 0;
                        break;
                }
                CanbusFactory.sendSwitchState(18, zone0);
                CanbusFactory.sendSwitchState(19, zone1);
                CanbusFactory.sendSwitchState(20, zone2);
                CanbusFactory.sendSwitchState(21, msg[index + 7] & 255);
                // the property swaps the two temperature bytes
                int tmp0 = (!SystemProperties.getBoolean("persist.fyt.reversetemp", false)
                        ? msg[index + 8] : msg[index + 9]) & 255;
                // Unsigned values 254 and 255 are sent as the markers -2 and -3. Any other value
                // is multiplied by 5, so 44 is sent as 220.
                if (tmp0 == 254) {
                    CanbusFactory.sendSwitchState(27, -2);
                } else if (tmp0 == 255) {
                    CanbusFactory.sendSwitchState(27, -3);
                } else {
                    CanbusFactory.sendSwitchState(27, tmp0 * 5);
                }
                // The system property is read a second time here, so both values follow the same
                // setting.
                int tmp1 = (!SystemProperties.getBoolean("persist.fyt.reversetemp", false)
                        ? msg[index + 9] : msg[index + 8]) & 255;
                if (tmp1 == 254) {
                    CanbusFactory.sendSwitchState(28, -2);
                } else if (tmp1 == 255) {
                    CanbusFactory.sendSwitchState(28, -3);
                } else {
                    CanbusFactory.sendSwitchState(28, tmp1 * 5);
                }
                return;
            }
            case 0x32: {
                // Bytes 4–5 form a big-endian unsigned 16-bit value. The 0xFF00 mask removes sign
                // extension, so 0x01 0x2C gives 300. The same value goes to param 105 and to
                // switch 1032, and bytes 6–7 go to param 104 in the same way.
                int valMask = (msg[index + 4] << 8) & 65280;
                CanbusFactory.sendParam(105, new int[]{valMask | (msg[index + 5] & 255)});
                CanbusFactory.sendSwitchState(1032, ((msg[index + 4] << 8) & 65280) | (msg[index + 5] & 255));
                CanbusFactory.sendParam(104, new int[]{((msg[index + 6] << 8) & 65280) | (msg[index + 7] & 255)});
                return;
            }
            case -48: {
                // text pages: icon data or UTF-16 text, collected per group and slot
                relay(msg, index, length);
                repeated = false;
                int previousSource = sourceId;
                if (previousSource == (msg[index + 2] & 255)) {
                    repeated = true;
                }
                CanbusFactory.sendSwitchState(98, sourceId = msg[index + 2] & 255);
                byte header = msg[index + 3];
                // header is signed, so the shift is arithmetic, but masking with 15 recovers the
                // top nibble. Example: 0xA1 gives high -6, category 10 and slot 1, and groupBits
                // (-6 & 14) is 10, which means secondary row 0.
                int high = header >> 4;
                int category = high & 15;
                String text;
                if (category == 15) {
                    int[] icon = new int[16];
                    // The 16 bytes are copied signed, so bytes 0x80 and above arrive as negative
                    // ints.
                    for (int j = 0; j < 16; j++) {
                        icon[j] = msg[index + 4 + j];
                    }
                    CanbusFactory.sendIntArrayString(99, icon, "icon");
                    text = "";
                } else {
                    StringBuilder builder2 = new StringBuilder();
                    // The text is read as UTF-16 big-endian pairs from index + 4 until a 0x0000
                    // pair or the frame end. Stopping one byte short of the end keeps pos + 1
                    // inside the frame. Example: 00 41 00 42 00 00 gives "AB".
                    int limit = (index + length) - 1;
                    for (int pos = index + 4; pos < limit && (msg[pos] != 0 || msg[pos + 1] != 0); pos += 2) {
                        builder2.append((char) ((65535 & (msg[pos] << 8)) | (msg[pos + 1] & 255)));
                    }
                    text = builder2.toString();
                }

                // Masking with 14 clears bit 0, so groupBits is always even. Only primary rows 0,
                // 2 and 4, and secondary rows 0 and 2 (from 10 and 12), get written.
                int groupBits = high & 14;
                groupIndex = groupBits;
                int slot = header & 15;
                slotIndex = slot;
                // Only slots 0–2 are stored. A higher slot leaves the arrays alone and sends its
                // own text.
                if (slot >= 0 && slot < 3) {
                    // A continuation (same source, slot 1 or 2) stores its piece and replaces text
                    // with the joined row. Any other frame with slot 0–2 wipes both arrays and
                    // stores this piece as the start of a new page, so only that piece is sent.
                    if (this.repeated && slot > 0) {
                        if (groupBits >= 0 && groupBits < 5) {
                            String[][] texts = this.primaryTexts;
                            if (texts != null && texts[groupBits] != null) {
                                texts[groupBits][slot] = text;
                            }
                            text = joinTexts(texts, groupBits);
                        } else if (groupBits >= 10 && groupBits <= 13) {
                            int group = groupBits - 10;
                            this.groupIndex = group;
                            String[][] texts = this.secondaryTexts;
                            if (texts != null && texts[group] != null) {
                                texts[group][slot] = text;
                            }
                            text = joinTexts(texts, group);
                        }
                    } else {
                        clearTexts(this.primaryTexts);
                        clearTexts(this.secondaryTexts);
                        int current = this.groupIndex;
                        if (current >= 0 && current < 5) {
                            String[][] texts = this.primaryTexts;
                            if (texts != null && texts[current] != null) {
                                texts[current][this.slotIndex] = text;
                            }
                        } else if (current >= 10 && current <= 13) {
                            int group = current - 10;
                            this.groupIndex = group;
                            String[][] texts = this.secondaryTexts;
                            if (texts != null && texts[group] != null) {
                                texts[group][this.slotIndex] = text;
                            }
                        }
                    }
                }

                // text is the joined row for a continuation and the single piece otherwise. An
                // icon frame sends an empty string here.
                CanbusFactory.sendIntArrayString(100, new int[]{category, slot}, text);
                // A category 1 page also sends empty slot-0 texts for categories 2–5.
                if (category == 1) {
                    CanbusFactory.sendIntArrayString(100, new int[]{2, 0}, "");
                    CanbusFactory.sendIntArrayString(100, new int[]{3, 0}, "");
                    CanbusFactory.sendIntArrayString(100, new int[]{4, 0}, "");
                    CanbusFactory.sendIntArrayString(100, new int[]{5, 0}, "");
                    return;
                }

                return;
            }
            case 0x41:
                if (CanBusState.isEnabled()) {
                    // Rear distances from bytes 2–5 are sent on every frame while
                    // CanBusState.isEnabled is true.
                    HandlerMain.radarRl(TypeWC2_Data.CarGetRadarDistance(msg[index + 2] & 255));
                    HandlerMain.radarRml(TypeWC2_Data.CarGetRadarDistance(msg[index + 3] & 255));
                    HandlerMain.radarRmr(TypeWC2_Data.CarGetRadarDistance(msg[index + 4] & 255));
                    HandlerMain.radarRr(TypeWC2_Data.CarGetRadarDistance(msg[index + 5] & 255));
                    int level5 = msg[index + 6] & 255;
                    int level6 = msg[index + 7] & 255;
                    int level7 = msg[index + 8] & 255;
                    int level8 = msg[index + 9] & 255;
                    // all 0xFF hides the levels, a change shows them again
                    if (level5 == 255 && level6 == 255 && level7 == 255 && level8 == 255) {
                        HandlerMain.radar(0);
                    } else if ((Type1Xp1Data.RadarFl != level5 || Type1Xp1Data.RadarFml != level6
                            || Type1Xp1Data.RadarFmr != level7 || Type1Xp1Data.RadarFr != level8)
                            && DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        Type1Xp1Data.radarnum = 4;
                        CanbusKeys.post(Type1Xp1Data.CONTROL_CAR_RADAR);
                    }
                    // The levels are stored on every frame, so the next comparison is against this
                    // frame.
                    Type1Xp1Data.RadarFl = level5;
                    Type1Xp1Data.RadarFml = level6;
                    Type1Xp1Data.RadarFmr = level7;
                    Type1Xp1Data.RadarFr = level8;
                    HandlerMain.radarFl(TypeWC2_Data.CarGetRadarDistance(msg[index + 6] & 255));
                    HandlerMain.radarFml(TypeWC2_Data.CarGetRadarDistance(msg[index + 7] & 255));
                    HandlerMain.radarFmr(TypeWC2_Data.CarGetRadarDistance(msg[index + 8] & 255));
                    HandlerMain.radarFr(TypeWC2_Data.CarGetRadarDistance(msg[index + 9] & 255));
                    return;
                }
                return;
            case 0x42:
                // Side distances are sent without the isEnabled check that 0x41 frames have.
                HandlerMain.radarRSF(TypeWC2_Data.CarGetRadarDistance(msg[index + 2] & 255));
                HandlerMain.radarRSMF(TypeWC2_Data.CarGetRadarDistance(msg[index + 3] & 255));
                HandlerMain.radarRSMB(TypeWC2_Data.CarGetRadarDistance(msg[index + 4] & 255));
                HandlerMain.radarRSB(TypeWC2_Data.CarGetRadarDistance(msg[index + 5] & 255));
                HandlerMain.radarLSF(TypeWC2_Data.CarGetRadarDistance(msg[index + 6] & 255));
                HandlerMain.radarLSMF(TypeWC2_Data.CarGetRadarDistance(msg[index + 7] & 255));
                HandlerMain.radarLSMB(TypeWC2_Data.CarGetRadarDistance(msg[index + 8] & 255));
                HandlerMain.radarLSB(TypeWC2_Data.CarGetRadarDistance(msg[index + 9] & 255));
                return;
            case 103:
                // Bits 0–4 of byte 3: bit 0 goes out as param 122, and bits 1–4 as switches
                // 123–126.
                CanbusFactory.sendParam(122, new int[]{msg[index + 3] >> 0 & 1});
                CanbusFactory.sendSwitchState(123, msg[index + 3] >> 1 & 1);
                CanbusFactory.sendSwitchState(124, msg[index + 3] >> 2 & 1);
                CanbusFactory.sendSwitchState(125, msg[index + 3] >> 3 & 1);
                CanbusFactory.sendSwitchState(126, msg[index + 3] >> 4 & 1);
                return;
            case -16:
                // The bytes from index + 2 to the frame end are decoded with the platform default
                // charset.
                CanbusFactory.setDisplayName(new String(msg, index + 2, length - 2));
                return;
            case -123:
                CanbusFactory.sendSwitchState(121, msg[index + 3] >> 0 & 1);
                return;
            case -90:
                // Byte 2 keeps its low 6 bits, and bytes 3–7 are sent unsigned. Byte 8 gives a 0–3
                // value from bits 1–2 for id 117 and bit 0 for id 118.
                CanbusFactory.sendSwitchState(111, msg[index + 2] & 0x3f);
                CanbusFactory.sendSwitchState(112, msg[index + 3] & 255);
                CanbusFactory.sendSwitchState(113, msg[index + 4] & 255);
                CanbusFactory.sendSwitchState(114, msg[index + 5] & 255);
                CanbusFactory.sendSwitchState(115, msg[index + 6] & 255);
                CanbusFactory.sendSwitchState(116, msg[index + 7] & 255);
                CanbusFactory.sendSwitchState(117, msg[index + 8] >> 1 & 3);
                CanbusFactory.sendSwitchState(118, msg[index + 8] >> 0 & 1);
                return;
            case -46:
                // This field is little-endian: byte 5 is the high byte and byte 4 the low byte.
                // For example, 0x4C then 0x01 gives 0x014C, which is 332.
                CanbusFactory.sendSwitchState(101, msg[index + 5] << 8 & 65535 | (msg[index + 4] & 255));
                return;
            case -45:
                if (featureFlag != 0) {
                    // Bytes 3 and 4 are sent signed, not masked, so 0xFF goes out as -1.
                    int previous = lastCode;
                    if (previous != msg[index + 3]) {
                        lastCode = msg[index + 3];
                    }
                    CanbusFactory.sendSwitchState(102, msg[index + 3]);
                    CanbusFactory.sendSwitchState(103, msg[index + 4]);
                }
                return;
            default:
                // The only other frame type handled is 0x11. Every remaining type is ignored.
                switch (msg[index + 1]) {
                    case 0x11:
                        if (CanBusState.isEnabled()) {
                            // Byte 4 is the key code and byte 5 the press value, where 0 means
                            // released. This lookup can match any of the 60 rows, including the
                            // codes below 0x81 that 0x21 frames never reach.
                            byte state = msg[index + 4];
                            byte value = msg[index + 5];
                            this.pendingValue = state & 255;
                            int index2 = 0;
                            while (true) {
                                if (index2 < this.codeTable.length) {
                                    if (this.pendingValue == this.codeTable[index2][0]) {
                                        if (this.pendingValue != 0) {
                                            this.pendingIndex = index2;
                                        }
                                        break;
                                    } else {
                                        index2++;
                                    }
                                } else {
                                    break;
                                }
                            }
                            if ((value & 255) != 0) {
                                if (index2 < this.codeTable.length) {
                                    int code = this.pendingValue;
                                    // While held, codes 5 and 6 send a complete press and release,
                                    // and only when the value is 1. DataBt.sPhoneState chooses
                                    // which key is sent. Other non-zero values for these codes
                                    // send nothing.
                                    if (code != 5) {
                                        if (code != 6) {
                                            // Every other matched code sends only a key-down. The
                                            // key-up comes from the release branch.
                                            CanbusKeys.sendKeyEvent(this.codeTable[index2][1], 0);
                                        } else if ((value & 255) == 1) {
                                            if (DataBt.sPhoneState != 4) {
                                                CanbusKeys.sendKeyEvent(3, 0);
                                                CanbusKeys.sendKeyEvent(3, 1);
                                            } else {
                                                CanbusKeys.sendKeyEvent(18, 0);
                                                CanbusKeys.sendKeyEvent(18, 1);
                                            }
                                        }
                                    } else if ((value & 255) == 1) {
                                        if (DataBt.sPhoneState == 3 || DataBt.sPhoneState == 4 || DataBt.sPhoneState == 5) {
                                            CanbusKeys.sendKeyEvent(26, 0);
                                            CanbusKeys.sendKeyEvent(26, 1);
                                        } else {
                                            CanbusKeys.sendKeyEvent(4, 0);
                                            CanbusKeys.sendKeyEvent(4, 1);
                                        }
                                    }
                                }
                            } else {
                                // The release sends the key-up for the row remembered at press
                                // time, whatever key code byte 4 carries now, and then forgets it.
                                if (this.pendingIndex < this.codeTable.length) {
                                    int last = this.pendingIndex;
                                    if (last != 255) {
                                        CanbusKeys.sendKeyEvent(this.codeTable[last][1], 1);
                                    }
                                }
                                this.pendingIndex = 255;
                            }
                            // Sent on every 0x11 frame while enabled, for press and release alike.
                            // Bytes 9 and 8 are passed in that order, together with true and 540.
                            CanbusFactory.sendSteerAngleSigned16(msg[index + 9] & 255, msg[index + 8] & 255, true, 540);
                            return;
                        }
                        return;
                    default:
                        return;
                }
        }
    }

    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueI(this.configTask);
        CanbusFactory.removeFromQueueJ(this.startTask);
    }

    /**
     * Returns 1 or 0 instead of a boolean. It is applied to event codes from codeTable, and among
     * the 0x21 rows the codes 0x82, 0x83, 0x97–0x9A, 0xAA, 0xBC and 0xBD map to one of these
     * values.
     */
    public static int isSeatCode(int source) {
        return (source == 32 || source == 33 || source == 34
                || source == 35 || source == 27 || source == 28
                || source == 3 || source == 4 || source == 29) ? 1 : 0;
    }


}
