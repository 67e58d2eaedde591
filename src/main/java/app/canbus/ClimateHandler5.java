/*
 * Turns incoming vehicle-bus frames into key events, numbered parameter updates, rear display
 * values, a steering value, a range value and a display name, choosing the work by the command
 * byte at offset. Key frames look up the reported code in modeTable and keep the matched row in
 * selectedIndex between frames, so a later frame with trigger 0 emits the key that an earlier
 * trigger-1 frame matched. onInit registers a shared start task on the event bus and sets the
 * module flags; onRelease removes that registration and cancels the shared repeat task.
 * registerCallbackWithMask answers slot queries from CanBusState.slotValues.
 */
package app.canbus;

import android.os.SystemProperties;

import app.util.ModuleCallbackList;
import app.ipc.ModuleData;
import app.ipc.Request;

public class ClimateHandler5 extends BaseModule {

    /**
     * Last reported key code as an unsigned value 0–255, kept after the frame is handled.
     */
    public int modeValue = 0;
    /**
     * Each row maps a reported code (column 0) to the key code passed to sendKey (column 1), and
     * the lookup stops at the first matching row. Codes 15 and 16 still set selectedIndex when
     * matched, but parseFrame sends their keys through the repeat branch, not through this column.
     */
    public int[][] modeTable = {
        {1, 2}, {2, 3}, {3, 4}, {4, 18},
        {5, 26}, {7, 7}, {8, 8}, {9, 32},
        {10, 33}, {11, 34}, {12, 35}, {13, 29},
        {14, 12}, {15, 7}, {16, 8}};

    /**
     * Row matched by an earlier key frame, or 255 once a trigger-0 frame has used it; 255 is
     * outside the table, so the guard before sendKey skips it.
     */
    public int selectedIndex;

    @Override
    public void onInit() {
        // onRelease must unregister this same object, so both methods refer to the static
        // CommandPackets field rather than a task of their own.
        app.settings.ChannelTable.eventBus.register(app.canbus2.CommandPackets.repeatStartTask, 1);
        this.settings.packageNames = null;
        this.settings.enabled = 1;
        this.settings.featureFlag = 1;
        this.settings.optionFlag = 1;
        this.settings.layoutFlag = 0;
        this.settings.extraFlag = 0;
        this.settings.auxFlag = 0;
    }

    @Override
    public void sendValues(int type, int[] params, float[] values, String[] strings) {
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        int mode;
        // The byte at offset is the command and payload bytes start at offset + 2; commands not
        // listed here have no effect.
        switch (frame[offset]) {
            case 0x02:
                int modeType = frame[offset + 2];
                byte triggerFlag = frame[offset + 3];
                // Masking with 255 turns the signed byte into 0–255, so 0x81 becomes 129 instead
                // of -127 and can still match a table row.
                this.modeValue = modeType & 255;
                int i = 0;
                // When no row matches, i ends equal to the table length and selectedIndex keeps
                // its earlier row; the trigger-1 branch below tests i for exactly that case.
                while (i < this.modeTable.length) {
                    if (this.modeValue != this.modeTable[i][0]) {
                        i++;
                    } else {
                        if (this.modeValue != 0) {
                            this.selectedIndex = i;
                            break;
                        }
                        break;
                    }
                }
                mode = this.modeValue;
                // codes 0x0F and 0x10 repeat a key press as many times as the count byte says
                if (mode != 0x0F) {
                    if (mode != 0x10) {
                        // Trigger 1 emits the matched row's key with argument 0; trigger 0 emits
                        // the remembered row's key with argument 1 and then clears the memory.
                        // Example: code 4 with trigger 1 sends key 18 with 0 and stores row 3; the
                        // next trigger 0 sends key 18 with 1 and sets selectedIndex to 255.
                        switch (triggerFlag & 255) {
                            case 0:
                                if (this.selectedIndex < this.modeTable.length && this.selectedIndex != 255) {
                                    app.canbus2.CanbusKeys.sendKey(this.modeTable[this.selectedIndex][1], 1);
                                }
                                this.selectedIndex = 255;
                                break;
                            case 1:
                                if (i < this.modeTable.length) {
                                    app.canbus2.CanbusKeys.sendKey(this.modeTable[i][1], 0);
                                    break;
                                }
                                break;
                        }
                    } else {
                        // Example: a count byte of 3 gives three sendKey(8, 0) calls followed by
                        // one sendKey(8, 1); a count of 0 gives only the final call.
                        for (mode = 0; mode < (triggerFlag & 255); mode++) {
                            app.canbus2.CanbusKeys.sendKey(8, 0);
                        }
                        app.canbus2.CanbusKeys.sendKey(8, 1);
                    }
                } else {
                    for (int j = 0; j < (triggerFlag & 255); j++) {
                        app.canbus2.CanbusKeys.sendKey(7, 0);
                    }
                    app.canbus2.CanbusKeys.sendKey(7, 1);
                }
                break;
            case 0x04:
                // Each of the four payload bytes is read unsigned and passed through encodeFilter
                // before it reaches its rear setter.
                app.settings.MainControl.setRearLeft(app.canbus2.CommandPackets.encodeFilter(frame[offset + 2] & 255));
                app.settings.MainControl.setRearLeftCenter(app.canbus2.CommandPackets.encodeFilter(frame[offset + 3] & 255));
                app.settings.MainControl.setRearRightCenter(app.canbus2.CommandPackets.encodeFilter(frame[offset + 4] & 255));
                app.settings.MainControl.setRearRight(app.canbus2.CommandPackets.encodeFilter(frame[offset + 5] & 255));
                break;
            case 0x05:
                // The upper seven bits become the value and bit 0 the flag; & 127 drops the sign
                // extension, so byte 0x8B gives 69 with flag 1.
                mode = frame[offset + 2] >> 1 & 127;
                CanbusFactory.sendSteerAngleRaw(mode, 0, frame[offset + 2] & 1, 48);
                break;
            case 0x06:
                byte val = frame[offset + 2];
                // With reverseFlag set, bits 7 and 6 swap which of params 1 and 2 they feed; bits
                // 5 and 4 always go to params 3 and 4. Shifting the signed byte still reads bit 7
                // correctly because & 1 discards the sign-extended bits.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, val >> 7 & 1);
                    CanbusFactory.sendParam(2, val >> 6 & 1);
                } else {
                    CanbusFactory.sendParam(1, val >> 6 & 1);
                    CanbusFactory.sendParam(2, val >> 7 & 1);
                }
                CanbusFactory.sendParam(4, val >> 4 & 1);
                CanbusFactory.sendParam(3, val >> 5 & 1);
                break;
            case 0x08:
                // Bits 7, 6, 5 and 0 of the first payload byte feed params 10, 11, 12 and 65.
                CanbusFactory.sendParam(10, frame[offset + 2] >> 7 & 1);
                CanbusFactory.sendParam(11, frame[offset + 2] >> 6 & 1);
                CanbusFactory.sendParam(12, frame[offset + 2] >> 5 & 1);
                CanbusFactory.sendParam(65, frame[offset + 2] >> 0 & 1);
                int j;
                // Codes 1–5 expand to three flags for params 18, 19 and 20, for example 4 gives
                // (1, 0, 1); any other code clears all three. i and j are reused here as plain
                // values.
                switch (frame[offset + 3] & 255) {
                    case 1:
                        i = 0;
                        j = 1;
                        mode = 0;
                        break;
                    case 2:
                        i = 0;
                        j = 1;
                        mode = 1;
                        break;
                    case 3:
                        i = 0;
                        j = 0;
                        mode = 1;
                        break;
                    case 4:
                        i = 1;
                        j = 0;
                        mode = 1;
                        break;
                    case 5:
                        i = 1;
                        j = 0;
                        mode = 0;
                        break;
                    default:
                        j = 0;
                        i = 0;
                        mode = 0;
                        break;
                }
                CanbusFactory.sendParam(18, i);
                CanbusFactory.sendParam(19, j);
                CanbusFactory.sendParam(20, mode);
                CanbusFactory.sendParam(21, frame[offset + 4] & 255);
                // The system property swaps which payload byte, 5 or 6, reaches param 27 and which
                // reaches param 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    j = frame[offset + 6] & 255;
                    i = frame[offset + 5] & 255;
                } else {
                    j = frame[offset + 5] & 255;
                    i = frame[offset + 6] & 255;
                }
                // Raw 0 is sent as -2 and raw 16 as -3; other values pass unchanged, so 22 stays
                // 22. The same rule applies to param 28 below.
                switch (j) {
                    case 0:
                        CanbusFactory.sendParam(27, -2);
                        break;
                    case 16:
                        CanbusFactory.sendParam(27, -3);
                        break;
                    default:
                        CanbusFactory.sendParam(27, j);
                        break;
                }

                switch (i) {
                    case 0:
                        CanbusFactory.sendParam(28, -2);
                        break;
                    case 16:
                        CanbusFactory.sendParam(28, -3);
                        break;
                    default:
                        CanbusFactory.sendParam(28, i);
                        break;
                }
                mode = frame[offset + 7] & 255;
                // Both 0 and 255 clear the range value; otherwise it is byte × 5 + 600, so 20
                // gives 700 and 254 gives 1870.
                if (mode != 255 && mode != 0) {
                    app.settings.MainControl.setRangeValue((mode * 5) + 600);
                    break;
                }
                app.settings.MainControl.setRangeValue(0);
                break;
            case 0x7F:
                // The text spans offset + 2 up to offset + length and is decoded with the platform
                // default charset.
                CanbusFactory.setDisplayName(new String(frame, offset + 2, length - 2));
                break;
        }
    }

    @Override
    public void onRelease() {
        // Unregisters the same static task object that onInit registered, then cancels the shared
        // repeat task.
        app.settings.ChannelTable.eventBus.unregister(app.canbus2.CommandPackets.repeatStartTask);
        app.canbus2.CanbusKeys.cancel(app.canbus2.CommandPackets.repeatTask);
    }

    @Override
    public void registerCallbackWithMask(Request request, int index, int defaultVal) {
        // Only indexes 0–97 are answered from slotValues; any other index sends nothing.
        if (index >= 0 && index < 98) {
            ModuleCallbackList.sendInts(request, index, CanBusState.slotValues[index]);
        }
    }

    @Override
    public ModuleData queryState(int type, int[] params, float[] values, String[] strings) {
        return null;
    }
}
