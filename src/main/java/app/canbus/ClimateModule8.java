/*
 * Bridges a vehicle bus and the head unit. parseFrame reads the type byte of each incoming frame
 * and turns the frame into parameter updates, radar and temperature calls, or synthetic key
 * presses. cmd and three Runnables write frames back to the MCU through ToolkitDev.writeMcu.
 * onInit queues the time sync and subscribes startTask to ACC-on and sourceModeListener to app-id
 * changes, and onRelease removes those same Runnable instances. Key and level translation keeps
 * state across frames in plain fields, so each release or level change is read against whatever
 * frame came before it.
 */
package app.canbus;

import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import dev.ToolkitDev;
import android.os.SystemProperties;
import android.text.format.Time;
import util.JumpPage;
import util.ModuleCallbackList;
import app.canbus2.BusSender;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

public class ClimateModule8 extends BaseModule {
    /**
     * Static, so every instance shares it. It holds the array last passed to sendCommand for a
     * 0xCC frame, which is handed back as the previous value on the next one; it starts as five
     * zeros.
     */
    public static int[] previousData = new int[5];
    /**
     * Static counter appended as the fifth element of each 0xCC command. It is sent as 0 through
     * 16 and then wraps to 0.
     */
    public static byte sequence;
    public int lastKeyCode;
    /**
     * Last mode byte seen in a 0xD3 frame. An action runs only when the new byte differs from
     * this, so repeats of the same mode do nothing.
     */
    public int lastCommand;
    /**
     * Level last replayed for 0x22 modes 1 and 2. The next frame's value is compared against it to
     * decide how many key presses to send, and startTask and mode 0 reset both levels to 0.
     */
    public int frontLevel;
    public int rearLevel;
    /**
     * Row of fanSpeedTable matched by the latest nonzero state in a 0x72 frame. It becomes 0xFF
     * after a release, which is past the table end, so a second zero state sends nothing.
     */
    public int lastFrontIndex;
    /**
     * Row of keyCodeTable remembered for the key release in a 0x21 frame. It is set to 0xFF after
     * each release, so a second release is ignored.
     */
    public int lastRearIndex;
    public int lastSourceMode;
    public int fanSpeedState;
    public int countdown; // timeout counter for processing
    /**
     * Rows of {incoming code, outgoing code}, searched linearly by column 0. Column 1 goes to
     * sendKeyState unchanged, including the -1 entries.
     */
    public int[][] keyCodeTable;
    /**
     * Same layout as keyCodeTable, with eleven rows keyed by byte 3 of a 0x72 frame.
     */
    public int[][] fanSpeedTable;

    public ClimateModule8() {
        lastCommand = 0;
        frontLevel = 0;
        rearLevel = 0;
        fanSpeedState = 0;
        fanSpeedTable = new int[][]{
                {1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 18}, {6, 26}, {7, -1}, {8, 4}, {9, 3}, {10, 2}, {24, -1}
        };
        lastKeyCode = 0;
        lastFrontIndex = 0;
        lastRearIndex = 0;
        keyCodeTable = new int[][]{
                {0x01, 0x00}, {0x02, 0x03}, {0x03, 0x04}, {0x04, 0x1D}, {0x05, 0x26}, {0x06, 0x06}, {0x07, 0x15}, {0x08, 0x35}, {0x09, 0x0C}, {0x0A, 0x28},
                {0x0B, 0x29}, {0x0C, 0x2A}, {0x0D, 0x2B}, {0x0E, 0x2C}, {0x0F, 0x2D}, {0x10, 0x10}, {0x11, 0x0B}, {0x12, 0x3A}, {0x13, 0x38}, {0x14, 0x02},
                {0x15, 0x27}, {0x16, 0x1D}, {0x17, 0x22}, {0x18, 0x23}, {0x19, 0x20}, {0x1A, 0x21}, {0x1B, 0x22}, {0x1C, 0x21}, {0x1D, 0x23}, {0x1E, 0x20},
                {0x1F, 0x35}, {0x20, 0x01}, {0x21, -1}, {0x22, -1}, {0x23, -1}, {0x24, 0x36}, {0x25, 0x41}, {0x26, 0x36}, {0x27, 0x01}, {0x28, 0x12},
                {0x29, -1}, {0x2A, 0x1D}, {0x2B, 0x05}, {0x2C, 0x02}, {0x2D, 0x36}, {0x2E, 0x0A}, {0x2F, 0x05}, {0x30, 0x12}, {0x31, 0x47}, {0x32, -1},
                {0x33, 0x18}, {0x34, 0x12}, {0x35, 0x1A}, {0x36, -1}, {0x37, 0x37}, {0x38, 0x01}, {0x39, 0x19}, {0x3C, 0x42}, {0x3D, -1}, {0x3E, -1},
                 {0x3F, 0x0D}, {0x40, 0x19}, {0x41, -1}, {0x42, 0x26}, {0x43, 0x40}, {0x45, 0x07}, {0x46, 0x08}, {0x47, 0x4A}, {0x48, 0x4B}, {0x49, -1},
                 {0x4A, -1}, {0x4B, 0x15}, {0x4C, 0x12}, {0x4D, 0x1B}, {0x4E, 0x1C}, {0x4F, 0x38}, {0x50, 0x38}, {0x51, 0x3F}, {0x52, -1}, {0x53, 0x0C},
                 {0x54, -1}, {0x55, -1}, {0x56, 0x16}, {0x57, 0x04}, {0x58, 0x03}, {0x59, 0x04}, {0x5A, 0x03}, {0x5B, 0x04}, {0x5C, 0x03}, {0x5D, -1},
                 {0x5E, -1}, {0x5F, -1}, {0x60, -1}, {0x61, 0x3E}, {0x62, 0x0F}, {0x63, 0x0A}
        };
        lastSourceMode = 0;
    }

    /**
     * Scales an unsigned byte to 0..10 with truncating integer division, so 128 gives 1280 / 255 =
     * 5 and 254 gives 9. 0xFF returns 10 directly. Callers mask their input with 0xFF, so the
     * product stays at or below 2550.
     */
    public static int scaleTo10(int value) {
        if (value != 0xFF) {
            return value * 10 / 255;
        }
        return 10;
    }

    @Override
    public void onInit() {
        settings.packages = new String[]{"com.valdetra.canbus"};
        settings.option1 = 1;
        settings.option2 = 1;
        settings.option3 = 1;
        settings.option4 = 0;
        CanbusFactory.addToQueueJ(timeSyncTask);
        EventMain.NE_ACC_ON.addNotify(startTask, 1);
        EventMain.NE_APP_ID.addNotify(sourceModeListener, 1);
    }

    @Override
    public ModuleObject get(int id, int[] intParams, float[] floatParams, String[] stringParams) {
        return null;
    }

    @Override
    public void cmd(int id, int[] values, float[] floats, String[] strings) {
        switch (id) {
            case 0: // 0x00
                if (values != null && values.length > 0) {
                    ToolkitDev.writeMcu(227, 3, 124, 1, 0, 0);
                }
                break;
            case 1: // 0x01
                if (values != null && values.length > 0) {
                    ToolkitDev.writeMcu(227, 3, 124, 2, 0, 0);
                }
                break;
            case 2: // 0x02
            case 3: // 0x03
                if (values != null && values.length > 0) {
                    ToolkitDev.writeMcu(227, 3, -51, values[0], 0, 0);
                }
                break;
            case 4: // 0x04
                if (values != null && values.length > 2) {
                    ToolkitDev.writeMcu(227, 3, -51, values[0], values[1], values[2]);
                }
                break;
            case 5: // 0x05
                if (values != null && values.length > 1) {
                    ToolkitDev.writeMcu(227, 3, -51, values[0], values[1], 0);
                }
                break;
            case 6: // 0x06
                if (values != null && values.length > 0) {
                    ToolkitDev.writeMcu(227, 3, 124, values[0], 0, 0);
                }
                break;
        }
    }

    @Override
    public void parseFrame(byte[] buffer, int offset, int length) {
        // The type byte sits one past offset, so payload byte n of a frame is read at pos1 + n.
        int pos1 = offset + 1;
        byte frameType = buffer[pos1];
        switch(frameType) {
            case 0x15:
                // Each value is built big-endian from two bytes. Masking the shifted high byte
                // with 0xFF00 drops sign extension, so bytes 0x01, 0x2C give 300.
                CanbusFactory.sendParam(98, ((buffer[pos1+1] << 8) & 0xFF00) | (buffer[pos1+2] & 0xFF));
                CanbusFactory.sendParam(99, ((buffer[pos1+3] << 8) & 0xFF00) | (buffer[pos1+4] & 0xFF));
                // Bytes 5 to 8 are skipped, and this value comes from bytes 9 and 10.
                CanbusFactory.sendParamValues(100, new int[]{((buffer[pos1+9] << 8) & 0xFF00) | (buffer[pos1+10] & 0xFF)});
                return;
            case 0x21:
                // key event, mapped through keyCodeTable
                int arg2 = buffer[pos1 + 1]; // keyCode
                int arg3 = buffer[pos1 + 2]; // key state
                // Only the code is masked to 0..255. arg3 stays signed, so only state bytes 0 and
                // 1 act, and any other state is ignored.
                lastKeyCode = arg2 & 0xFF;
                int i = 0;
                boolean bFound = false;
                // When no row matches, i ends equal to the table length, and the later bounds
                // check then skips sending.
                while (i < this.keyCodeTable.length) {
                    if (lastKeyCode == this.keyCodeTable[i][0]) {
                        bFound = true;
                        break;
                    }
                    i++;
                }
                // Only a matched, nonzero key updates the remembered row, so the release goes out
                // for the last real key even if the release frame carries a different code.
                if (bFound && this.lastKeyCode != 0) {
                    lastRearIndex = i;
                }
                // A press sends the mapped code with state 0, and a release sends the remembered
                // code with state 1. Example: pressing 0x02 matches row 1 and sends 0x03 with 0,
                // and the following release sends 0x03 with 1.
                if (arg3 == 1) {
                    if (i < this.keyCodeTable.length) {
                        CanCommands.BusSender.sendKeyState(this.keyCodeTable[i][1], 0);
                    }
                } else if (arg3 == 0) {
                    if (lastRearIndex < this.keyCodeTable.length) {
                        CanCommands.BusSender.sendKeyState(this.keyCodeTable[lastRearIndex][1], 1);
                    }
                    // 0xFF is past the table end, so a second release with no new press sends
                    // nothing.
                    lastRearIndex = 0xFF;
                }
                return;
            case 0x22:
                // level changes are replayed as repeated key presses
                int fanSpeedMode = buffer[pos1 + 1];
                int fanSpeedValue = buffer[pos1 + 2];
                // Levels are signed bytes compared with the stored level. Example: with frontLevel
                // at 2, a mode 1 value of 5 sends three presses of key 7 with state 0, then one
                // with state 1, and stores 5. A value of 0 from level 2 sends two presses of key 8
                // instead.
                switch(fanSpeedMode) {
                    case 0:
                        frontLevel = 0;
                        rearLevel = 0;
                        return;
                    case 1:
                        if (fanSpeedValue != frontLevel) {
                            if (fanSpeedValue > frontLevel) {
                                for (int b = 0; b < fanSpeedValue - frontLevel; b++) {
                                    CanCommands.BusSender.sendKeyState(7, 0);
                                }
                                CanCommands.BusSender.sendKeyState(7, 1);
                            } else if (fanSpeedValue < frontLevel) {
                                for (int b = 0; b < frontLevel - fanSpeedValue; b++) {
                                    CanCommands.BusSender.sendKeyState(8, 0);
                                }
                                CanCommands.BusSender.sendKeyState(8, 1);
                            }
                            frontLevel = fanSpeedValue;
                            return;
                        }
                        break;
                    case 2:
                        // Rear levels use key 31 to go up and key 30 to go down; otherwise the
                        // logic matches mode 1.
                        if (fanSpeedValue != rearLevel) {
                            if (fanSpeedValue > rearLevel) {
                                for (int b = 0; b < fanSpeedValue - rearLevel; b++) {
                                    CanCommands.BusSender.sendKeyState(31, 0);
                                }
                                CanCommands.BusSender.sendKeyState(31, 1);
                            } else if (fanSpeedValue < rearLevel) {
                                for (int b = 0; b < rearLevel - fanSpeedValue; b++) {
                                    CanCommands.BusSender.sendKeyState(30, 0);
                                }
                                CanCommands.BusSender.sendKeyState(30, 1);
                            }
                            rearLevel = fanSpeedValue;
                        }
                        break;
                    default:
                        return;
                }
                return;
            case 0x72:
                // While CanBusState reports disabled, nothing in this frame is processed,
                // including the radar bytes.
                if (!CanBusState.isEnabled()) {
                    return;
                }
                CanbusFactory.sendSteerAnglePair(buffer[pos1 + 5] & 0xff, buffer[pos1 + 6] & 0xff, 140);
                int _state1 = buffer[pos1 + 1];
                // Bit 5 of byte 1 switches radar on or off.
                if ((_state1 & 32) == 32) {
                    HandlerMain.radar(1);
                } else {
                    HandlerMain.radar(0);
                }
                // Byte 3 goes through fanSpeedTable with the same press and release logic as key
                // frames. A matched nonzero value sends its mapped key with state 0 on every such
                // frame. A zero value sends state 1 for the last matched row and then clears that
                // row to 0xFF.
                fanSpeedState = buffer[pos1 + 3] & 0xff;
                int j = 0;
                boolean isFound = false;
                while(j < fanSpeedTable.length) {
                    if (fanSpeedState == fanSpeedTable[j][0]) {
                        isFound = true;
                        break;
                    }
                    j++;
                }
                if (isFound && fanSpeedState != 0) {
                    lastFrontIndex = j;
                }
                if(fanSpeedState == 0) {
                    if (lastFrontIndex < fanSpeedTable.length) {
                        CanCommands.BusSender.sendKeyState(fanSpeedTable[lastFrontIndex][1],1);
                    }
                    lastFrontIndex = 0xFF;
                }else if (j < fanSpeedTable.length) {
                    CanCommands.BusSender.sendKeyState(fanSpeedTable[j][1],0);
                }
                // Bytes 7 to 14 are each scaled to 0..10 and passed to one radar setter, in the
                // order written.
                HandlerMain.radarRl(scaleTo10(buffer[pos1 + 7] & 0xff));
                HandlerMain.radarRml(scaleTo10(buffer[pos1 + 8] & 0xff));
                HandlerMain.radarRmr(scaleTo10(buffer[pos1 + 9] & 0xff));
                HandlerMain.radarRr(scaleTo10(buffer[pos1 + 10] & 0xff));
                HandlerMain.radarFl(scaleTo10(buffer[pos1 + 11] & 0xff));
                HandlerMain.radarFml(scaleTo10(buffer[pos1 + 12] & 0xff));
                HandlerMain.radarFmr(scaleTo10(buffer[pos1 + 13] & 0xff));
                HandlerMain.radarFr(scaleTo10(buffer[pos1 + 14] & 0xff));
                return;
            case (byte) 0xF0:
                // The name is decoded with the platform default charset from the length - 2 bytes
                // that follow the type byte.
                CanbusFactory.setDisplayName(new String(buffer, pos1 + 1, length - 2));
                return;
            case 0x73:
                // Byte 7 is sent raw here and is also decoded for tempOut at the end of this case.
                CanbusFactory.sendParamValues(109, new int[]{buffer[pos1 + 7] & 0xff});
                // Each parameter is a bit field: shift right to the field's lowest bit, then mask
                // by its width. So (b >> 2) & 3 takes bits 2 and 3.
                CanbusFactory.sendParamValues(29, new int[]{(buffer[pos1 + 2] >> 0) & 3});
                CanbusFactory.sendParam(30, (buffer[pos1 + 2] >> 2) & 3);
                CanbusFactory.sendParamValues(10, new int[]{(buffer[pos1 + 1] >> 6) & 1});
                CanbusFactory.sendParam(12, (buffer[pos1 + 1] >> 4) & 3);
                CanbusFactory.sendParam(13, (buffer[pos1 + 1] >> 3) & 1);
                CanbusFactory.sendParam(14, (buffer[pos1 + 1] >> 2) & 1);
                CanbusFactory.sendParam(53, (buffer[pos1 + 1] >> 1) & 1);
                CanbusFactory.sendParam(26, (buffer[pos1 + 1] >> 0) & 1);
                CanbusFactory.sendParam(38, (buffer[pos1 + 2] >> 7) & 1);
                CanbusFactory.sendParam(11, (buffer[pos1 + 2] >> 6) & 1);
                CanbusFactory.sendParam(16, (buffer[pos1 + 2] >> 5) & 1);
                CanbusFactory.sendParam(65, (buffer[pos1 + 2] >> 4) & 1);
                int _front = buffer[pos1 + 3] & 0xff;
                int _rear = buffer[pos1 + 4] & 0xff;
                // When the system property is true, the two temperature bytes are swapped before
                // decoding.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    _front = buffer[pos1 + 4] & 0xff;
                    _rear = buffer[pos1 + 3] & 0xff;
                }
                // raw values 0 and 1 are reported as the special values -1 and -2
                if (_front == -1) {
                    CanbusFactory.sendParam(27, -3);
                } else if (_front == 0) {
                    CanbusFactory.sendParam(27, -1);
                } else if (_front == 1) {
                    CanbusFactory.sendParam(27, -2);
                } else {
                    CanbusFactory.sendParam(27, _front);
                }
                if (_rear == -1) {
                    CanbusFactory.sendParam(28, -3);
                } else if (_rear == 0) {
                    CanbusFactory.sendParam(28, -1);
                } else if (_rear == 1) {
                    CanbusFactory.sendParam(28, -2);
                } else {
                    CanbusFactory.sendParam(28, _rear);
                }
                CanbusFactory.sendParamValues(20, new int[]{(buffer[pos1 + 5] >> 6) & 1});
                CanbusFactory.sendParam(19, (buffer[pos1 + 5] >> 5) & 1);
                CanbusFactory.sendParam(18, (buffer[pos1 + 5] >> 4) & 1);
                CanbusFactory.sendParam(21, (buffer[pos1 + 5] >> 0) & 0xF);
                CanbusFactory.sendParamValues(24, new int[]{(buffer[pos1 + 6] >> 6) & 1});
                CanbusFactory.sendParam(23, (buffer[pos1 + 6] >> 5) & 1);
                CanbusFactory.sendParam(22, (buffer[pos1 + 6] >> 4) & 1);
                CanbusFactory.sendParam(25, (buffer[pos1 + 6] >> 0) & 0xF);
                // Bit 0 of byte 8 gates the six flags below; when it is clear, none of them are
                // sent. reverseFlag swaps which of bits 6 and 7 feeds parameters 1 and 2.
                if ((buffer[pos1+8] & 1) != 0) {
                    if (CanBusState.reverseFlag == 0) {
                        CanbusFactory.sendParam(1, (buffer[pos1+8] >> 6) & 1);
                        CanbusFactory.sendParam(2, (buffer[pos1+8] >> 7) & 1);
                    } else {
                        CanbusFactory.sendParam(1, (buffer[pos1+8] >> 7) & 1);
                        CanbusFactory.sendParam(2, (buffer[pos1+8] >> 6) & 1);
                    }
                    CanbusFactory.sendParam(3, (buffer[pos1+8] >> 5) & 1);
                    CanbusFactory.sendParam(4, (buffer[pos1+8] >> 4) & 1);
                    CanbusFactory.sendParam(5, (buffer[pos1+8] >> 3) & 1);
                    CanbusFactory.sendParam(0, (buffer[pos1+8] >> 2) & 1);
                }
                int _val = buffer[pos1 + 7] & 255;
                // Byte 7 maps linearly with offset 600 and step 5, so 80 gives 600 + 400 = 1000. A
                // raw 0 is reported as 0 rather than 600.
                int temp = 600 + (_val * 5);
                if (_val == 0) {
                    HandlerMain.tempOut(0);
                    return;
                }
                HandlerMain.tempOut(temp);
                return;
            case (byte) 0xD3:
                // Only a change in byte 2 triggers an action. A value of 1 opens the aux page. A
                // value of 0 while app id 5 is current sends a press and release of key 5, then
                // sets the app id to 0. Any other value just becomes the new baseline.
                byte modeState = buffer[pos1 + 2];
                if (lastCommand != modeState) {
                    lastCommand = modeState;
                    if (modeState == 1) {
                        JumpPage.aux();
                    } else if (modeState == 0 && DataMain.sAppId == 5) {
                        CanCommands.BusSender.sendKeyState(5, 0);
                        CanCommands.BusSender.sendKeyState(5, 1);
                        DataMain.sCmd.appId(0);
                    }
                }
                return;
            case (byte) 0xCC:
                CanbusFactory.sendParamValues(101, new int[]{buffer[pos1 + 1] & 1});
                CanbusFactory.sendParam(102, (buffer[pos1+1] >> 1) & 1);
                CanbusFactory.sendParamValues(103, new int[]{buffer[pos1+2] & 1});
                CanbusFactory.sendParam(104, (buffer[pos1+2] >> 1) & 1);
                // The fifth element is the sequence counter before it is incremented.
                int[] _intparams = new int[]{buffer[pos1+3] & 255, buffer[pos1+4] & 255, buffer[pos1+5] & 255, buffer[pos1+6] & 255, sequence};
                // The previous array is passed alongside the new one and then replaced by it, so
                // each call sees two consecutive frames.
                CanbusFactory.sendCommand(105, _intparams, previousData);
                previousData = _intparams;
                // After the increment, anything above 16 resets to 0, so the sent counter runs
                // 0..16 and wraps.
                sequence = (byte) (sequence + 1);
                if (sequence <= 16) return;
                sequence = 0;
                return;
            default:
                return;
        }
    }

    @Override
    public void onRelease() {
        // Undoes everything onInit set up. It also cancels tickTask in case startTask left it
        // running.
        CanbusFactory.removeFromQueueJ(timeSyncTask);
        EventMain.NE_ACC_ON.removeNotify(startTask);
        CanCommands.BusSender.cancelTask(tickTask);
        EventMain.NE_APP_ID.removeNotify(sourceModeListener);
    }

    @Override
    public void register(IModuleCallback buf, int id, int mask) {
        // Ids outside 0..109 are ignored. For an id in range, the callback gets the current slot
        // value right away.
        if (id >= 0 && id < 110) {
            ModuleCallbackList.update(buf, id, CanBusState.slotValues[id]);
        }
    }

    public Runnable sourceModeListener = new Runnable() {
        @Override
        public void run() {
            // Acts only when the app id changes. Entering 5 writes mode 2, leaving 5 writes mode
            // 1, and any other change just records the new id. Example: going to 5 and then to 3
            // writes 2 and then 1, each once.
            if (ClimateModule8.this.lastSourceMode != DataMain.sAppId) {
                if(DataMain.sAppId == 5) {
                    ToolkitDev.writeMcu(227, 2, 243, 1, 2);
                }else if(ClimateModule8.this.lastSourceMode == 5) {
                    ToolkitDev.writeMcu(227, 2, 243, 1, 1);
                }
                ClimateModule8.this.lastSourceMode = DataMain.sAppId;
            }
        }
    };

    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            // Resetting countdown and both levels gives tickTask its full run and makes the next
            // 0x22 frame replay from level 0.
            CanCommands.BusSender.scheduleTask(ClimateModule8.this.tickTask);
            ClimateModule8.this.countdown = 5;
            ClimateModule8.this.frontLevel = 0;
            ClimateModule8.this.rearLevel = 0;
        }
    };

    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            // Starting from 5, the first four runs send frames. The fifth run reaches 0, cancels
            // the task and re-arms countdown for the next startTask.
            --ClimateModule8.this.countdown;
            if (ClimateModule8.this.countdown <= 0) {
                CanCommands.BusSender.cancelTask(ClimateModule8.this.tickTask);
                ClimateModule8.this.countdown = 5;
                return;
            }

            // Frames are sent only while ACC is on, and the app-id frame uses the same encoding as
            // sourceModeListener.
            if (DataMain.sAccOn == 1) {
                if (DataMain.sAppId == 5) {
                    ToolkitDev.writeMcu(227, 2, 243, 1, 2);
                } else {
                    ToolkitDev.writeMcu(227, 2, 243, 1, 1);
                }
                // lockState values outside 0..3 send no lock frame.
                switch(CanBusState.lockState) {
                    case 0: {
                        ToolkitDev.writeMcu(227, 2, 36, 8, 8);
                        return;
                    }
                    case 0x1: {
                        ToolkitDev.writeMcu(227, 2, 36, 6, 8);
                        return;
                    }  
                    case 0x2: {
                        ToolkitDev.writeMcu(227, 2, 36, 7, 8);
                        return;
                    }                    
                    case 0x3: {
                        ToolkitDev.writeMcu(227, 2, 36, 9, 8);
                        return;
                    }
                }
            }
        }
    };

    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();
            // Time.month is zero-based, and the year is sent minus 2000 so it fits in a byte.
            // Hour, minute and day are also narrowed to bytes.
            byte year = (byte) (now.year - 2000);
            byte month = (byte) (now.month + 1);
            byte day = (byte) now.monthDay;
            ToolkitDev.writeMcu(227, 10, -53, 0, (byte) now.hour, (byte) now.minute, 0, 0, 0, year, month, day, 0);
        }
    };
}
