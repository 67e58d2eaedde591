/*
 * Decodes CAN frames by the type byte at data[offset]. Bit fields become numbered parameters, and
 * other bytes become air-control values, a temperature and key events. A source-change request
 * either launches an app or leaves source 5. onInit posts CommandPackets.repeatStartTask and
 * syncTask with a 1 ms delay; onRelease removes both and cancels CommandPackets.repeatTask.
 * syncTask uses the static lastAppId and SourceState.currentSource to tell the MCU when source 5
 * is entered or left, and registerCallbackWithMask replays stored slot values for event ids 0..97.
 */
package app.canbus;

import android.os.SystemProperties;
import app.AirControl;
import app.EventBus;
import app.SourceState;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import mcu.CommandSender;
import registry.ModeState;
import app.ipc.ModuleData;
import app.ipc.Request;
import service.AppUtils;
import service.CanProtocol;

public class SeatHeatControl extends BaseModule {
    public int mode = 0;
    public int index;
    /**
     * Pairs of {code received in a key frame, key code passed to CanbusKeys.sendKey}; index
     * remembers the row of the last nonzero match, with 255 meaning no release is pending.
     */
    public int[][] levelTable = {
        {1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 18}, {6, 12}, {7, 2},
        {8, 13}, {12, 1}, {33, 29}, {42, 32}, {43, 35}, {44, 4},
        {45, 34}, {46, 33}, {48, 3}, {129, 31}, {130, 30}, {145, 7}, {146, 8}
    };
    /**
     * Last command byte seen in a type 18 frame, so that frame acts only when the byte changes.
     */
    public int lastCommand = 0;
    public Runnable syncTask = new Runnable(){
        public void run(){
            // Sends 1 when the current source becomes 5 and 0 when it moves away from 5, then
            // records the new source; changes between other sources only update lastAppId.
            if (lastAppId != SourceState.currentSource) {
                if (SourceState.currentSource == 5){
                    CommandSender.sendMcuData(227, 130, 1, 1);
                } else if (lastAppId == 5) {
                    CommandSender.sendMcuData(227, 130, 1, 0);
                }
                lastAppId = SourceState.currentSource;
            }
        }
    };

    @Override
    public void onInit() {
        // Each runnable is posted once after 1 ms; syncTask does not repost itself, so this post
        // gives it a single run.
        EventBus.mainHandler.postDelayed(CommandPackets.repeatStartTask, 1);
        EventBus.channelA.postDelayed(this.syncTask, 1);
        this.settings.packages = null;
        this.settings.mode = 1;
        this.settings.level = 1;
        this.settings.visible = 0;
        this.settings.status = 1;
    }

    @Override
    public ModuleData queryState(int cmd, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        int found;
        switch (data[offset]) {
            case 18:
                int previous = this.lastCommand;
                int commandPos = offset + 2;
                // Repeated frames with the same byte are ignored. A change to 1 launches the app
                // unless source 5 is already active; a change to 0 while on source 5 sends a press
                // and release of key 5 and switches to source 0.
                if (previous != data[commandPos]) {
                    this.lastCommand = data[commandPos];
                    if (this.lastCommand == 1 && SourceState.currentSource != 5) {
                        AppUtils.launchVApp();
                        return;
                    } else if (this.lastCommand == 0 && SourceState.currentSource == 5) {
                        CanbusKeys.sendKey(5, 0);
                        CanbusKeys.sendKey(5, 1);
                        SourceState.sourceHandler.setSource(0);
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 36:
                byte flags = data[offset + 2];
                // Bit 0 gates the frame: only when it is set are bits 2 to 7 sent. Parameters 1
                // and 2 take bits 6 and 7, swapped when reverseFlag is set.
                if ((flags & 1) == 1) {
                    if (CanBusState.reverseFlag == 0){
                        CanHelper.sendParam(1, (flags >> 6) & 1);
                        CanHelper.sendParam(2, (flags >> 7) & 1);
                    }else{
                        CanHelper.sendParam(1, (flags >> 7) & 1);
                        CanHelper.sendParam(2, (flags >> 6) & 1);
                    }
                    CanHelper.sendParam(4, (flags >> 5) & 1);
                    CanHelper.sendParam(3, (flags >> 4) & 1);
                    CanHelper.sendParam(5, (flags >> 3) & 1);
                    CanHelper.sendParam(0, (flags >> 2) & 1);
                    return;
                }
                return;
            case 39:
                // signed 16-bit little-endian value, stored with an offset of 1000
                int high = data[offset + 4] << 8 & 0xff00;
                // Shifting the signed byte sign-extends it, so the 0xff00 mask keeps only bits 8
                // to 15. Example: bytes 0xF6, 0xFF give 65526, which has the sign bit set, so the
                // result is 1000 - (65536 - 65526) = 990. Bytes 0x0A, 0x00 give 10 + 1000 = 1010.
                int temperature = data[offset + 3] & 255 | high;
                if ((0x8000 & temperature) != 0) {
                    temperature = 1000 - (65536 - temperature);
                } else {
                    temperature += 1000;
                }
                AirControl.setTemperature(temperature);
                return;
            case 41:
                CanHelper.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], true, 19900);
                return;
            case 32:
                byte keyCode = data[offset + 2];
                byte keyState = data[offset + 3];
                this.mode = keyCode & 255;
                // look up the key code in the table
                int position = 0;
                while (true) {
                    if (position >= this.levelTable.length) {
                        break;
                    } else if (this.mode == this.levelTable[position][0]) {
                        if (this.mode != 0) {
                            this.index = position;
                        }
                        break;
                    } else {
                        position++;
                    }
                }
                // The lookup updates index on every nonzero match, including codes that the
                // special cases below handle themselves.
                found = position;
                // Codes 5, 129, 130, 145 and 146 bypass the table-based press and release
                // handling.
                switch (this.mode) {
                    case 5:
                        // Only a press acts: key 26 when ModeState.modeValue is 3 or 5, otherwise
                        // key 18, each sent as a press and release pair.
                        if ((keyState & 255) == 1) {
                            if (ModeState.modeValue == 3 || ModeState.modeValue == 5) {
                                CanbusKeys.sendKey(26, 0);
                                CanbusKeys.sendKey(26, 1);
                                return;
                            } else {
                                CanbusKeys.sendKey(18, 0);
                                CanbusKeys.sendKey(18, 1);
                                return;
                            }
                        } else {
                            return;
                        }
                    case 129:
                        // keyState is a repeat count: state 3 sends three sendKey(31, 0) calls and
                        // then one sendKey(31, 1), while state 0 sends only the final call. The
                        // next three cases follow the same rule with keys 30, 7 and 8.
                        for (int n = 0; n < (keyState & 255); n++) {
                            CanbusKeys.sendKey(31, 0);
                        }
                        CanbusKeys.sendKey(31, 1);
                        return;
                    case 130:
                        for (int n = 0; n < (keyState & 255); n++) {
                            CanbusKeys.sendKey(30, 0);
                        }
                        CanbusKeys.sendKey(30, 1);
                        return;
                    case 145:
                        for (int n = 0; n < (keyState & 255); n++) {
                            CanbusKeys.sendKey(7, 0);
                        }
                        CanbusKeys.sendKey(7, 1);
                        return;
                    case 146:
                        for (int n = 0; n < (keyState & 255); n++) {
                            CanbusKeys.sendKey(8, 0);
                        }
                        CanbusKeys.sendKey(8, 1);
                        return;
                    default:
                        switch (keyState & 255) {
                            case 0:
                                // Release uses the remembered row, then sets index to 255 so a
                                // second release frame sends nothing.
                                if (this.index < this.levelTable.length && this.index != 255) {
                                    CanbusKeys.sendKey(this.levelTable[this.index][1], 1);
                                }
                                this.index = 255;
                                return;
                            case 1:
                                // A press sends the row matched in this frame; an unknown code
                                // sends nothing.
                                if (found < this.levelTable.length) {
                                    CanbusKeys.sendKey(this.levelTable[found][1], 0);
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                }
            case 125:
                int lightFlag = data[offset + 2] & 255;
                // Only flag 1 acts: bits 3 and 4 of byte 3 go to applyLightStates, and the whole
                // byte is broadcast to CanBusState.listeners under 1049 with 11 as the first int.
                if (lightFlag == 1) {
                    CommandPackets.applyLightStates(data[offset + 3] >> 3 & 1, data[offset + 3] >> 4 & 1, 0);
                    int[] payload = new int[]{11, data[offset + 3] & 255};
                    CanProtocol.broadcast(CanBusState.listeners, 1049, payload, null, null);
                }
                return;
            case 33:
                byte flags1 = data[offset + 2];
                CanHelper.sendParam(10, (flags1 >> 7) & 1);
                CanHelper.sendParam(11, (flags1 >> 6) & 1);
                CanHelper.sendParam(12, (flags1 >> 5) & 1);
                CanHelper.sendParam(13, (flags1 >> 4) & 1);
                CanHelper.sendParam(33, (flags1 >> 3) & 1);
                CanHelper.sendParam(14, (flags1 >> 2) & 1);
                CanHelper.sendParam(15, (flags1 >> 1) & 1);
                CanHelper.sendParam(16, (flags1 >> 0) & 1);
                byte flags2 = data[offset + 3];
                CanHelper.sendParam(18, (flags2 >> 7) & 1);
                CanHelper.sendParam(19, (flags2 >> 6) & 1);
                CanHelper.sendParam(20, (flags2 >> 5) & 1);
                CanHelper.sendParam(49, (flags2 >> 4) & 1);
                // The low nibble, 0..15, is sent as one value rather than a flag; the same holds
                // for parameter 25 below.
                CanHelper.sendParam(21, (flags2 >> 0) & 15);
                byte flags3 = data[offset + 4];
                CanHelper.sendParam(22, (flags3 >> 7) & 1);
                CanHelper.sendParam(23, (flags3 >> 6) & 1);
                CanHelper.sendParam(24, (flags3 >> 5) & 1);
                CanHelper.sendParam(50, (flags3 >> 4) & 1);
                CanHelper.sendParam(25, (flags3 >> 0) & 15);
                int leftTemp = data[offset + 5] & 255;
                int rightTemp = data[offset + 6] & 255;
                // A true boolean system property swaps the two temperature bytes.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = data[offset + 6] & 255;
                    rightTemp = data[offset + 5] & 255;
                }
                // Each side maps raw 0 to -2 and 31 to -3, passes 1..30 unchanged, and sends -1
                // for anything from 32 to 255.
                if (leftTemp != 0) {
                    if (leftTemp != 31) {
                        if (leftTemp < 1 || leftTemp > 30) {
                            CanHelper.sendParam(27, -1);
                        } else {
                            CanHelper.sendParam(27, leftTemp);
                        }
                    } else {
                        CanHelper.sendParam(27, -3);
                    }
                } else {
                    CanHelper.sendParam(27, -2);
                }
                if (rightTemp != 0) {
                    if (rightTemp != 31) {
                        if (rightTemp < 1 || rightTemp > 30) {
                            CanHelper.sendParam(28, -1);
                        } else {
                            CanHelper.sendParam(28, rightTemp);
                        }
                    } else {
                        CanHelper.sendParam(28, -3);
                    }
                } else {
                    CanHelper.sendParam(28, -2);
                }
                int[] values = new int[1];
                // Parameter 29 receives a one-element array holding bits 4 to 6 of byte 7, while
                // parameter 30 receives bits 0 to 2 as a plain int.
                values[0] =  ((data[offset + 7] >> 4) & 7);
                CanHelper.sendParam(29, values);
                CanHelper.sendParam(30, ((data[offset + 7] >> 0) & 7));
                return;
            case 34:
                // Each of bytes 2 to 5 is converted by CommandPackets.encodeTimerIndex before it
                // reaches AirControl.
                AirControl.setFanLevel(CommandPackets.encodeTimerIndex(data[offset + 2] & 255));
                AirControl.setAirFlow(CommandPackets.encodeTimerIndex(data[offset + 3] & 255));
                AirControl.setRearLevel(CommandPackets.encodeTimerIndex(data[offset + 4] & 255));
                AirControl.setFrontLevel(CommandPackets.encodeTimerIndex(data[offset + 5] & 255));
                return;
            case 48:
                int textPos = offset + 2;
                // Decodes the length-2 bytes after the header with the platform default charset.
                String text = new String(data, textPos, length - 2);
                CanHelper.setDisplayName(text);
                return;
            default:
                return;
        }
    }

    @Override
    public void sendValues(int cmd, int[] ints, float[] floats, String[] strings) {
    }

    @Override
    public void registerCallbackWithMask(Request callback, int eventId, int mask) {
        // The bound keeps eventId inside the stored slots; ids outside 0..97 get no reply.
        if (eventId >= 0 && eventId < 98) { 
            int[] carStateVal = CanBusState.slotValues[eventId];
            CanProtocol.sendInts(callback, eventId, carStateVal);
        }
    }

    @Override
    public void onRelease() {
        // Undoes both posts made in onInit and also cancels CommandPackets.repeatTask.
        EventBus.mainHandler.removeCallbacks(CommandPackets.repeatStartTask);
        EventBus.channelA.removeCallbacks(this.syncTask);
        CanbusKeys.cancelTask(CommandPackets.repeatTask);
    }

    /**
     * Static, so it is shared by every instance and outlives release. Starting at 255, the first
     * syncTask run records the current source unless that source is 255.
     */
    public static int lastAppId = 255;

}
