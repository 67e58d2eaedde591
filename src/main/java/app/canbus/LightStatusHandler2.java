/*
 * Decodes incoming bus frames into parameter updates, key events and light-state calls, and turns
 * switch commands into short pulses written to the MCU. parseFrame switches on the first byte of
 * each frame: bit fields go to CanbusFactory.sendParam, button frames are looked up in pairTable
 * and forwarded through BusSender.sendKeyEvent, and frame 0x7d feeds BusState and the widget
 * callback slot. Button handling keeps state across frames: activeIndex remembers the row of the
 * last listed key pressed, so that a later release frame can send the matching key-up. onInit
 * hooks BusState.repeatStartTask to the ACC-on event, and onRelease removes that hook and cancels
 * BusState.repeatTask.
 */
package app.canbus;

import android.os.SystemProperties;

import app.canbus2.BusSender;
import app.canbus2.BusState;
import app.ToolkitApp;
import module.main.EventMain;
import dev.ToolkitDev;
import module.bt.DataBt;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import util.ModuleCallbackList;

public class LightStatusHandler2 extends BaseModule {

    /**
     * Last key code read from a 0x20 frame; parseFrame overwrites it on every button frame and
     * reads it only within that same call.
     */
    public int statusCode = 0;
    // Key code reported by the bus -> key event code
    public int[][] pairTable = {{1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, 12}, {6, 13}, {7, 2}, {8, 26}};
    /**
     * Row of pairTable for the key held down, or 255 when none is held. It starts at 255.
     */
    public int activeIndex = 255;

    @Override
    public void onInit() {
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.enabled = 1;
        this.settings.visible = 1;
        this.settings.active = 0;
        this.settings.hidden = 1;
        this.settings.required = 1;
        // The same BusState.repeatStartTask object is passed to removeNotify in onRelease, so the
        // two calls must stay paired.
        EventMain.NE_ACC_ON.addNotify(BusState.repeatStartTask, 1);
        // These ids overlap the params[0] values that onSwitchCommand switches on.
        this.settings.keyCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42};
    }

    @Override
    public void onRelease() {
        // Both steps are needed: the first stops later ACC-on events from running
        // BusState.repeatStartTask, the second cancels BusState.repeatTask through BusSender.
        EventMain.NE_ACC_ON.removeNotify(BusState.repeatStartTask);
        BusSender.cancelTask(BusState.repeatTask);
    }

    @Override
    public void onSwitchCommand(int[] params) {
        // params[0] picks the control and params[1] the requested state; a null array or one
        // shorter than two elements is ignored.
        if (params != null && params.length >= 2) {
            switch (params[0]) {
                case 33:
                    // For the on/off controls a pulse is sent only when the matching
                    // CanBusState.slotValues entry differs from the request, so repeating a state
                    // already in effect sends nothing. Case 33 uses two outputs, 21 to switch on
                    // from slot 10 = 0 and 1 to switch off from slot 10 = 1, while 34, 36 and 38
                    // pulse one output for both directions.
                    if (params[1] != 0) {
                        if (CanBusState.slotValues[10] == 0)
                            pulseOutput(21);
                    } else if (CanBusState.slotValues[10] == 1)
                        pulseOutput(1);
                    break;
                case 34:
                    if (params[1] != 0) {
                        if (CanBusState.slotValues[11] == 0)
                            pulseOutput(23);
                    } else if (CanBusState.slotValues[11] == 1)
                        pulseOutput(23);
                    break;
                case 36:
                    if (params[1] != 0) {
                        if (CanBusState.slotValues[65] == 0)
                            pulseOutput(19);
                    } else if (CanBusState.slotValues[65] == 1)
                        pulseOutput(19);
                    break;
                case 38:
                    if (params[1] != 0) {
                        if (CanBusState.slotValues[12] == 0)
                            pulseOutput(25);
                    } else if (CanBusState.slotValues[12] == 1)
                        pulseOutput(25);
                    break;
                case 39:
                    // Only -2 and -1 pulse an output (9 and 10); any other value of params[1] is
                    // ignored.
                    switch (params[1]) {
                        case -2:
                            pulseOutput(9);
                            break;
                        case -1:
                            pulseOutput(10);
                            break;
                    }
                    break;
                case 41:
                    // 41 and 42 pulse without checking any slot: a nonzero state sends 3 or 5,
                    // zero sends 2 or 4.
                    if (params[1] != 0)
                        pulseOutput(3);
                    else
                        pulseOutput(2);
                    break;
                case 42:
                    if (params[1] != 0)
                        pulseOutput(5);
                    else
                        pulseOutput(4);
                    break;
            }
        }
    }

    @Override
    public void register(IModuleCallback callback, int index, int mask) {
        // Only indexes 0 to 97 are answered, with the current slotValues entry for that index; any
        // other index gets no callback.
        if (index >= 0 && index < 98)
            ModuleCallbackList.update(callback, index, CanBusState.slotValues[index]);
    }

    @Override
    public void cmd(int paramType, int[] values, float[] floats, String[] strings) {
        // Type 0 forwards two values after a length check; type 1 reads values[0] to values[4]
        // with no check, so callers must pass at least five. Other types are ignored.
        switch (paramType) {
            case 0:
                if (values != null && values.length >= 2)
                    ToolkitDev.writeMcu(227, 224, 2, values[0], values[1]);
                break;
            case 1:
                ToolkitDev.writeMcu(227, 119, 4, values[0], values[1], values[2], values[3], values[4]);
                break;
        }
    }

    @Override
    public ModuleObject get(int paramType, int[] values, float[] floats, String[] strings) {
        // This module exposes no queryable objects; every request returns null.
        return null;
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int maxLen) {
        int frameType = (frame[offset]) & 0xFF;

        switch (frameType) {
            // Steering data: bytes 2 and 3 are masked to 0..255 before reaching the signed 16-bit
            // helper.
            case 0x29:
                CanbusFactory.sendSteerAngleSigned16(
                        (frame[offset + 2]) & 0xFF,
                        (frame[offset + 3]) & 0xFF,
                        false,
                        0x1e77);
                break;
            case 0x30:
                // The name is the bytes from offset + 2 up to maxLen, decoded with the platform
                // default charset; maxLen must be at least 2 or the String constructor throws.
                CanbusFactory.setDisplayName(new String(frame, offset + 2, maxLen - 2));
                break;
            case 0x28:
                // Frame 0x28 carries four status bytes: single bits of byte 2 and the top three
                // bits of byte 3 go to separate params, the low nibble of byte 3 goes to param 21
                // as 0 to 15, and bytes 4 and 5 become the values for params 27 and 28.
                int val0 = (frame[offset + 2]) & 0xFF;
                int val1 = (frame[offset + 3]) & 0xFF;
                int val2 = (frame[offset + 4]) & 0xFF;
                int val3 = (frame[offset + 5]) & 0xFF;
                CanbusFactory.sendParam(10, val0 >> 7 & 0x1);
                CanbusFactory.sendParam(11, val0 >> 6 & 0x1);
                CanbusFactory.sendParam(12, val0 >> 5 & 0x1);
                CanbusFactory.sendParam(53, val0 >> 4 & 0x1);
                CanbusFactory.sendParam(13, val0 >> 3 & 0x1);
                CanbusFactory.sendParam(14, val0 >> 2 & 0x1);
                CanbusFactory.sendParam(65, val0 >> 1 & 0x1);
                CanbusFactory.sendParam(16, val0 >> 0 & 0x1);
                CanbusFactory.sendParam(18, val1 >> 7 & 0x1);
                CanbusFactory.sendParam(19, val1 >> 6 & 0x1);
                CanbusFactory.sendParam(20, val1 >> 5 & 0x1);
                CanbusFactory.sendParam(21, val1 >> 0 & 0xF);

                // Byte 4 maps to param 27 as 0 -> -2, 1..29 -> itself, 31 -> -3, and anything else
                // (30 or 32..255) -> -1; for example 0x1F gives -3 and 0x40 gives -1.
                if (val2 != 0) {
                    switch (val2) {
                        case 1: // Fall-through
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                            CanbusFactory.sendParam(27, val2);
                            break;
                        case 31:
                            CanbusFactory.sendParam(27, -3);
                            break;
                        default:
                            CanbusFactory.sendParam(27, -1);
                            break;
                    }
                } else
                    CanbusFactory.sendParam(27, -2);

                // Byte 5 follows the same mapping into param 28.
                if (val3 != 0) {
                    switch (val3) {
                        case 1: // Fall-through
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                            CanbusFactory.sendParam(28, val3);
                            break;
                        case 31:
                            CanbusFactory.sendParam(28, -3);
                            break;
                        default:
                            CanbusFactory.sendParam(28, -1);
                            break;
                    }
                } else
                    CanbusFactory.sendParam(28, -2);
                break;
            case 0x24:
                int val9 = (frame[offset + 2]) & 0xFF;
                // When CanBusState.reverseFlag is nonzero, bits 7 and 6 trade places, so params 1
                // and 2 swap sources; bits 5, 4 and 3 are unaffected.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, val9 >> 7 & 0x1);
                    CanbusFactory.sendParam(1, val9 >> 6 & 0x1);
                } else {
                    CanbusFactory.sendParam(2, val9 >> 6 & 0x1);
                    CanbusFactory.sendParam(1, val9 >> 7 & 0x1);
                }
                CanbusFactory.sendParam(4, val9 >> 5 & 0x1);
                CanbusFactory.sendParam(3, val9 >> 4 & 0x1);
                CanbusFactory.sendParam(5, val9 >> 3 & 0x1);
                break;
            case 0x20: {
                // Byte 3 is the action (1 press, 0 release) and byte 2 the key code.
                int action = frame[offset + 3] & 0xff;
                statusCode = (frame[offset + 2]) & 0xFF;
                // Position of the key code in pairTable, pairTable.length if not listed
                int index = 0;
                // Linear search over the first column; an unlisted code leaves index at
                // pairTable.length, which every check below treats as no match.
                while (index < pairTable.length && statusCode != pairTable[index][0])
                    index++;
                // Only a listed nonzero code updates activeIndex; a release frame with code 0
                // leaves it pointing at the key that was pressed.
                if (index < pairTable.length && statusCode != 0)
                    activeIndex = index;
                // Codes 5 and 8 bypass the table: they send a full press and release on the press
                // frame and ignore their own release frames. They are still in pairTable, though,
                // so activeIndex now points at their row and a following release frame with
                // another unlisted code sends that row's key-up.
                if (statusCode != 0x05) {
                    if (statusCode == 0x08) {
                        // Each special key sends down and then up back to back, so the receiver
                        // sees a complete press from a single frame.
                        if (action == 1) {
                            switch (DataBt.sPhoneState) {
                                case 3:
                                case 4:
                                case 5:
                                    BusSender.sendKeyEvent(26, 0);
                                    BusSender.sendKeyEvent(26, 1);
                                    break;
                                default:
                                    BusSender.sendKeyEvent(13, 0);
                                    BusSender.sendKeyEvent(13, 1);
                                    break;
                            }
                        }
                    } else if (action == 1) {
                        // Key down
                        if (index < pairTable.length)
                            BusSender.sendKeyEvent(pairTable[index][1], 0);
                    } else if (action == 0) {
                        // Key up for the last pressed key
                        if (activeIndex < pairTable.length && activeIndex != 255)
                            BusSender.sendKeyEvent(pairTable[activeIndex][1], 1);
                        // Example: a press frame with code 3 finds row 2 and sends key 3 down; a
                        // release frame with code 0 then sends key 3 up from activeIndex 2.
                        // Resetting to 255 here means a repeated release frame sends no second
                        // key-up.
                        activeIndex = 255;
                    }
                } else if (action == 1) {
                    if (DataBt.sPhoneState != 4) {
                        BusSender.sendKeyEvent(12, 0);
                        BusSender.sendKeyEvent(12, 1);
                    } else {
                        BusSender.sendKeyEvent(18, 0);
                        BusSender.sendKeyEvent(18, 1);
                    }
                }
                break;
            }
            case 0x7d: {
                // Byte 2 is a sub-type; only 1 and 3 are handled.
                int subType = (frame[offset + 2]) & 0xFF;
                switch (subType) {
                    case 0x1:
                        // A persisted integer property chooses where bits 3 and 4 of byte 3 go: 0,
                        // which is also the default when unset, sends them to
                        // BusState.updateLightTimers, and any other value sends them to
                        // BusState.applyLightStates.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            BusState.updateLightTimers(frame[offset + 3] >> 3 & 1, frame[offset + 3] >> 4 & 1, 0);
                        } else {
                            BusState.applyLightStates(frame[offset + 3] >> 3 & 1, frame[offset + 3] >> 4 & 1, 0);
                        }
                        // The whole of byte 3 is also published to widget slot 1049, tagged with
                        // 11.
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{11, frame[offset + 3] & 0xff}, null, null);
                        break;
                    case 0x3:
                        // Bytes 3 and 4 form a little-endian 16-bit value that is divided by 100
                        // with truncation: bytes 0x10, 0x27 give 0x2710 = 10000 and thus 100, and
                        // bytes 0xE7, 0x03 give 999 and thus 9.
                        int current = (((frame[offset + 4] << 8) & 0xFF00) | (frame[offset + 3] & 0xFF)) / 100;
                        CanbusFactory.sendParam(1031, current);
                        // Published to widget slot 1049 tagged with 1, the same slot and tag that
                        // VehicleStatusHandler uses for its frame 0x41 sub-type 2.
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, current}, null, null);
                        break;
                }
                break;
            }
        }
    }

    // Press, then release after 50 ms
    public final void pulseOutput(int value) {
        // -32 has the same low byte, 0xE0, as the 224 that cmd type 0 writes; the trailing 1 and
        // then 0 form the press and the release.
        ToolkitDev.writeMcu(227, -32, 2, value, 1);
        // The sleep blocks the calling thread for 50 ms per pulse, so onSwitchCommand returns only
        // after the release has been written.
        ToolkitApp.threadSleep(50L);
        ToolkitDev.writeMcu(227, -32, 2, value, 0);
    }
}
