/*
 * Decodes inbound frames whose first byte selects a type, checks each type's length with hasBytes,
 * and republishes the fields as numbered values through CanbusUtil.SendParam and SendText, or as
 * widget slot values through ModuleCallbackList. Type 2 also keeps state across frames:
 * reverseState feeds HandlerMain.carBackcar, and currentMode, lastMode and modeTable decide which
 * ControlHub keys are sent. onInit registers refreshTask for ACC-on, and refreshTask restarts
 * countdownTask, which writes to the MCU until its counter runs out. onRelease removes both tasks,
 * and register replays stored slot values to a new callback.
 */
package app.canbus;
import module.main.HandlerMain;
import util.JumpPage;

import android.os.SystemProperties;
import app.canbus2.ControlHub;
import app.DataApp;
import app.ToolkitApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.DataMain;
import util.ModuleCallbackList;
import dev.ToolkitDev;

/**
 * Turns incoming vehicle frames into module parameters.
 */
public class CanbusController4 extends BaseModule {

    public int reserved = 0;

    @Override
    public void onInit() {
        // The same refreshTask instance must be passed to removeNotify in onRelease, so this field
        // must not be reassigned while registered.
        EventMain.NE_ACC_ON.addNotify(refreshTask, 1);
        ModuleConfig config = settings;
        config.packageNames = new String[]{"com.valdetra.canbus"};
        config.autoStart = 1;
        config.keepAlive = 1;
        config.showStatus = 1;
        config.priority = 0;
    }

    @Override
    public void parseFrame(byte[] data, int offset, int len) {
        int temp;
        int gear;
        // Every frame needs at least the type byte at offset; a null array or negative offset is
        // rejected inside hasBytes.
        if (!hasBytes(data, offset, len, 1)) {
            return;
        }
        switch (data[offset]) {
            case 1:
                // Type 1 reads up to offset+5, so six bytes are required.
                if (!hasBytes(data, offset, len, 6)) break;
                int statusByte = data[offset + 2];
                int extraFlags = data[offset + 4];
                int miscFlags = data[offset + 5];

                // Masking after the shift discards byte sign extension; for statusByte 0xC9 (-55
                // as int), -55>>6 is -1, and -1&3 gives 3, while -55>>3 is -7, and -7&7 gives 1.
                CanbusUtil.SendParam(11, (statusByte >> 6) & 0x3);
                CanbusUtil.SendParam(21, (statusByte >> 3) & 0x7);

                // The low two bits pick the three flag values, and extraFlags read from the frame
                // is overwritten here before it is sent as parameter 19.
                switch (statusByte & 0x3) {
                    case 1: temp = 0; gear = 0; extraFlags = 1; break;
                    case 2: extraFlags = 1; temp = 0; gear = 1; break;
                    case 3: extraFlags = 0; temp = 0; gear = 1; break;
                    case 4: extraFlags = 0; temp = 1; gear = 1; break;
                    default: extraFlags = 0; temp = 0; gear = 0; break;
                }
                CanbusUtil.SendParam(18, temp);
                CanbusUtil.SendParam(19, extraFlags);
                CanbusUtil.SendParam(20, gear);
                // Bit 7 of the byte at offset+5, as 0 or 1.
                CanbusUtil.SendParam(13, (miscFlags >> 7) & 0x1);

                // Optionally swap the two temperature bytes
                boolean swapTemp = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                // Masking with 0xFF maps the signed byte to 0..255, which lets the 255 case match
                // a byte of -1.
                int temp1,temp2;
                if (swapTemp) {
                    temp1 = data[offset + 4] & 0xFF;
                    temp2 = data[offset + 3] & 0xFF;
                } else {
                    temp1 = data[offset + 3] & 0xFF;
                    temp2 = data[offset + 4] & 0xFF;
                }
                // A raw value of 0 is sent as 1
                switch (temp1) {
                    case 0: CanbusUtil.SendParam(27, 1); break;
                    case 255: CanbusUtil.SendParam(27, 255); break;
                    default: CanbusUtil.SendParam(27, temp1); break;
                }
                // The second temperature follows the same mapping as the first: 0 is sent as 1,
                // and every other value is passed through unchanged.
                switch (temp2) {
                    case 0: CanbusUtil.SendParam(28, 1); break;
                    case 255: CanbusUtil.SendParam(28, 255); break;
                    default: CanbusUtil.SendParam(28, temp2); break;
                }
                break;

            case 2:
                // Type 2 reads up to offset+3, so four bytes are required.
                if (!hasBytes(data, offset, len, 4)) break;
                int reverseFlag = data[offset + 2];
                int extraFlags2 = data[offset + 3];
                byte currentReverseState = reverseState;
                // Bit 7 of the byte at offset+2 is the reverse state; carBackcar is only called
                // when the state differs from the stored reverseState, so repeated frames do not
                // retrigger it.
                byte newReverseState = (byte) ((reverseFlag >> 7) & 1);
                if (currentReverseState != newReverseState) {
                    if (newReverseState == 1)
                        HandlerMain.carBackcar(1);
                    else if (newReverseState == 0)
                        HandlerMain.carBackcar(0);
                    reverseState = newReverseState;
                }
                // Sent unsigned, so a byte 0x82 arrives as 130 rather than -126.
                CanbusUtil.SendParam(125, reverseFlag & 0xFF);
                CanbusUtil.SendParam(128, extraFlags2);
                // The low nibble is the mode, and it is handled only when it changes; lastMode
                // starts at 0, so a first frame with mode 0 does nothing.
                currentMode = reverseFlag & 0xF;
                if (currentMode != lastMode) {
                    lastMode = currentMode;
                    // In mode 2, navigation pauses and the radar closes only when the car settings
                    // app is on top, and the return skips everything after the switch.
                    if (currentMode == 2) {
                        if (JumpPage.isAppTop(DataApp.sAppCarSettingsPrefix)) {
                            ToolkitApp.pauseNavigation();
                            HandlerMain.radar(0);
                        }
                        return;
                    } else {
                        // Linear search of column 0; for mode 3, i stops at 2, so key 0x3F is sent
                        // with 0 and the row at pendingIndex with 1, while an unlisted mode such
                        // as 5 leaves i at the table length and sends nothing.
                        int i = 0;
                        while (i < modeTable.length) {
                            if (currentMode == modeTable[i][0]) {
                                if (currentMode != 0)
                                    matchIndex = i;
                                break;
                            }
                            i++;
                        }
                        if (i < modeTable.length) {
                            ControlHub.sendKey(modeTable[i][1], 0);
                            ControlHub.sendKey(modeTable[pendingIndex][1], 1);
                        }
                    }
                }
                break;

            case 3:
                // Type 3 needs seven bytes; each value is stored in CanBusState.slotValues and
                // pushed to widgetSlots only when it changed, so repeated frames fire no
                // callbacks.
                if (!hasBytes(data, offset, len, 7)) break;
                int field1 = data[offset + 2];
                int field2 = data[offset + 3];
                int field3 = data[offset + 4];
                int field4 = data[offset + 5];
                int field5 = data[offset + 6];
                int tpmsStatus = field1 & 0xFF;
                switch (tpmsStatus) {
                    case 0: tpmsStatus = 0; break;
                    case 1: tpmsStatus = 1; break;
                    case 2: tpmsStatus = 2; break;
                    case 3: tpmsStatus = 3; break;
                    case 4: tpmsStatus = 4; break;
                    case 5: tpmsStatus = 5; break;
                }
                if (CanBusState.slotValues[134] != tpmsStatus) {
                    CanBusState.slotValues[134] = tpmsStatus;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 134, new int[]{tpmsStatus}, null, null);
                }
                // Both bytes are masked before combining so sign extension cannot leak in; 0x01
                // and 0x2C give 0x012C, which is 300.
                int tpmsCombined = ((field2 & 0xFF) << 8) | (field3 & 0xFF);
                if (CanBusState.slotValues[133] != tpmsCombined) {
                    CanBusState.slotValues[133] = tpmsCombined;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 133, new int[]{tpmsCombined}, null, null);
                }
                int tpmsUnit = field4 & 0xFF;
                if (CanBusState.slotValues[137] != tpmsUnit) {
                    CanBusState.slotValues[137] = tpmsUnit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 137, new int[]{tpmsUnit}, null, null);
                }
                // Bit 7 of the byte at offset+6 becomes the alert flag, and its low nibble is the
                // detail value.
                int tpmsAlert = (field5 >> 7) & 0x1;
                if (tpmsAlert == 0) tpmsAlert = 0; else tpmsAlert = 1;
                if (CanBusState.slotValues[136] != tpmsAlert) {
                    CanBusState.slotValues[136] = tpmsAlert;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 136, new int[]{tpmsAlert}, null, null);
                }
                int tpmsDetail = field5 & 0xF;
                if (CanBusState.slotValues[138] != tpmsDetail) {
                    CanBusState.slotValues[138] = tpmsDetail;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 138, new int[]{tpmsDetail}, null, null);
                }
                break;

            case 4:
                // Type 4 reads up to offset+9, so ten bytes are required.
                if (!hasBytes(data, offset, len, 10)) break;
                int b1 = data[offset + 2];
                int b2 = data[offset + 3];
                int b3 = data[offset + 4];
                int b4 = data[offset + 5];
                int b5 = data[offset + 6];
                int b6 = data[offset + 7];
                int b7 = data[offset + 8];
                int b8 = data[offset + 9];

                CanbusUtil.SendParam(99, b1);
                // The CanbusUtil.toBcd results for b8 and b2 are packed as the high and low byte
                // of one value.
                CanbusUtil.SendParam(100, (CanbusUtil.toBcd(b8 & 0xFF) << 8) | CanbusUtil.toBcd(b2 & 0xFF));
                CanbusUtil.SendParam(130, CanbusUtil.toBcd(b3 & 0xFF));
                CanbusUtil.SendParam(131, CanbusUtil.toBcd(b4 & 0xFF));
                // b5 is split into nibbles, so 0x37 sends 3 and 7.
                CanbusUtil.SendParam(102, (b5 >> 4) & 0xF);
                CanbusUtil.SendParam(103, b5 & 0xF);
                CanbusUtil.SendParam(104, b6);
                CanbusUtil.SendParam(105, CanbusUtil.toBcd(b7 & 0xFF));
                break;

            case 5:
                if (!hasBytes(data, offset, len, 5)) break;
                int monthDay = data[offset + 2];
                int yearDigits = data[offset + 3];
                int seconds = data[offset + 4];
                // Each of the three bytes is split into its high and low nibble, giving six
                // separate values.
                CanbusUtil.SendParam(112, (monthDay >> 4) & 0xF);
                CanbusUtil.SendParam(113, monthDay & 0xF);
                CanbusUtil.SendParam(114, (yearDigits >> 4) & 0xF);
                CanbusUtil.SendParam(115, yearDigits & 0xF);
                CanbusUtil.SendParam(116, (seconds >> 4) & 0xF);
                CanbusUtil.SendParam(117, seconds & 0xF);
                break;

            case 6:
                // Layout: type at offset, an unread byte at offset+1, a number at offset+2, then
                // 30 text bytes, so 33 bytes in all, decoded with the platform default charset.
                if (!hasBytes(data, offset, len, 33)) break;
                int intVal2 = data[offset + 2] & 0xFF;
                CanbusUtil.SendText(107, new int[]{intVal2}, new String(data, offset + 3, 30));
                break;

            case 7:
                // 51 bytes is the 3-byte header plus 48 text bytes.
                if (!hasBytes(data, offset, len, 51)) break;
                int intVal1 = data[offset + 2] & 0xFF;
                CanbusUtil.SendText(109, new int[]{intVal1}, new String(data, offset + 3, 48));
                break;

            case 8:
                // Same layout as type 7, sent under 122 instead of 109.
                if (!hasBytes(data, offset, len, 51)) break;
                int intVal3 = data[offset + 2] & 0xFF;
                CanbusUtil.SendText(119, new int[]{intVal3}, new String(data, offset + 3, 48));
                break;

            case 9:
                if (!hasBytes(data, offset, len, 5)) break;
                int hour = data[offset + 2];
                int minute = data[offset + 3];
                int second = data[offset + 4];
                // Masked, so each byte arrives as 0..255.
                CanbusUtil.SendParam(122, hour & 0xFF);
                CanbusUtil.SendParam(123, minute & 0xFF);
                CanbusUtil.SendParam(124, second & 0xFF);
                break;

            case 10:
                if (!hasBytes(data, offset, len, 3)) break;
                int odoCount = data[offset + 2];
                // Sent unmasked, so 0xFF arrives as -1.
                CanbusUtil.SendParam(129, odoCount);
                break;

            case 14:
                // 19 bytes is the 3-byte header plus 16 text bytes.
                if (!hasBytes(data, offset, len, 19)) break;
                int intVal4 = data[offset + 2] & 0xFF;
                CanbusUtil.SendText(126, new int[]{intVal4}, new String(data, offset + 3, 16));
                break;

            case -8:
                // Type -8 is byte 0xF8; the whole declared length must lie in the array, and the
                // name is every byte after the first two, so len 6 yields a 4-byte name.
                if (len < 2 || !hasBytes(data, offset, len, len)) break;
                String name = new String(data, offset + 2, len - 2);
                CanbusUtil.setDisplayName(name);
                break;
        }
    }

    /**
     * Returns true only if count fits in the declared len and in the array from offset; for offset
     * 10, len 6, count 6 and array length 15, 16 exceeds 15, so the result is false.
     */
    private static boolean hasBytes(byte[] data, int offset, int len, int count) {
        return data != null && offset >= 0 && count <= len && offset + count <= data.length;
    }

    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(refreshTask);
        // countdownTask is stopped too, so a countdown in progress does not keep writing after
        // release.
        ControlHub.stopTask(countdownTask);
    }

    public int currentMode = 0;
    public int lastMode;
    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Only codes 0 to 0x8A are replayed, which covers the slots 133 to 138 used by type 3.
        if (updateCode >= 0 && updateCode < 0x8B) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    public int matchIndex;
    public int pendingIndex;
    /**
     * Column 0 is a mode from type-2 frames, and column 1 is the key passed to ControlHub.sendKey.
     */
    public int[][] modeTable = {
        {0, 0x3F},
        {1, 0x3F},
        {3, 0x3F},
        {4, 0x3F},
    };

    public byte reverseState = 0x0;
    
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // The decrement happens before the check, so starting from 5 the task writes sAccOn
            // four times, then stops itself at 0 and resets to 5.
            countdown--;
            if (countdown > 0) {
                ToolkitDev.writeMcu(0xE3, 0x81, 1, DataMain.sAccOn);
            } else {
                ControlHub.stopTask(countdownTask);
                countdown = 5;
            }
        }
    };
    
    public byte countdown = 5;
    
    @Override
    public void cmd(int instance, int[] ints, float[] floats, String[] strings) {
    }

    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // The counter is reset to 5 on each ACC-on, so a new event restarts the full count.
            ControlHub.startTask(countdownTask);
            countdown = 5;
        }
    };

    @Override
    public ModuleObject get(int instance, int[] ints, float[] floats, String[] strings) {
        return null;
    }
    
    public int[][] idPairs = {
        {0x10, 0x02},
        {0x11, 0x13},
        {0x12, 0x14},
        {0x13, 0x07},
        {0x14, 0x08},
    };
}
