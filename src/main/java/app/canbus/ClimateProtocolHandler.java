/*
 * Turns incoming CAN frames into key events, climate and door parameters, tire readings and a
 * display name, and sends two-byte MCU commands. parseFrame switches on the frame-type byte and
 * sends key frames through codeTable to CanbusKeys. Most other frames go to
 * CanbusFactory.sendParam or to AirControl setters. lastCode and matchIndex keep the matched key
 * row between frames, so a later state-0 frame can finish it. Tire frames compare against the
 * CommandPackets.defaultLevel fields kept from the previous tire frame. onInit registers
 * CommandPackets.callback and onRelease undoes it, so the two stay paired.
 */
package app.canbus;

import android.os.SystemProperties;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import appcontext.AirControl;
import appcontext.ListenerHub;
import appcontext.SourceState;
import canbuslib.BusBuffer;
import canbuslib.CanResult;
import protocol.CanSender;
import servicehub.CanProtocol;

public class ClimateProtocolHandler extends BaseModule {
    /**
     * Key code from the latest 0x21 frame; it picks either repeat handling or the table lookup.
     */
    public int lastCode = 0;
    /**
     * Rows of {code read from a key frame, code passed to CanbusKeys.sendKey}, scanned in order
     * until the first match, so a duplicate first column would hide later rows. Example: frame
     * code 9 is row 3 and sends key 18.
     */
    public int[][] codeTable = {
            {1, 7},
            {2, 8},
            {7, 2},
            {9, 18},
            {10, 26},
            {11, 3},
            {12, 4},
            {13, 13},
            {14, 12},
            {16, 21},
            {17, 0},
            {18, 7},
            {19, 8},
            {20, 18},
            {21, 8},
            {22, 38},
            {23, 6},
            {24, 5},
            {25, 5},
            {26, 32},
            {27, 33},
            {32, 62}
    };

    /**
     * Row of the last matched key, kept across frames so a later frame whose state byte is 0 can
     * send the state-1 call for that row; 255 marks that nothing is pending.
     */
    public int matchIndex;

    @Override
    public void onInit() {
        this.settings.packageNames = null;
        this.settings.mainMode = 1;
        this.settings.subMode = 1;
        this.settings.extraMode = 1;
        this.settings.keyMode = 1;
        this.settings.panelMode = 0;
        this.settings.viewMode = 0;
        ListenerHub.registry.register(CommandPackets.callback, 1);
    }

    @Override
    public void onRelease() {
        // Besides unregistering the callback added in onInit, this drops
        // CommandPackets.pendingTask from CanbusKeys.
        ListenerHub.registry.unregister(CommandPackets.callback);
        CanbusKeys.remove(CommandPackets.pendingTask);
    }

    @Override
    public CanResult queryState(int type, int[] outData, float[] outVal, String[] outData2) {
        // No state is exposed by this module; every query returns null.
        return null;
    }

    @Override
    public void sendValues(int type, int[] data, float[] val, String[] str) {
        // Types 0 and 1 both forward data[0] and data[1], differing only in the second command
        // argument. data must hold at least two values, and any other type sends nothing.
        if(type==0){
            CanSender.sendMcuData(227, -124, 2, data[0], data[1]);
        }else if(type==1){
            CanSender.sendMcuData(227, -112, 2, data[0], data[1]);
        }
    }

    @Override
    public void registerCallbackWithMask(BusBuffer buffer, int mask, int extra) {
        // Masks outside 0..97 return before slotValues is indexed, so mask 98 is ignored rather
        // than read.
        if (mask < 0 || mask >= 98) return;
        CanProtocol.update(buffer, mask, CanBusState.slotValues[mask]);
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // data[offset] is the frame type and payload starts at offset + 2; the byte at offset + 1
        // is not read, and unlisted types are ignored.
        switch (data[offset]) {
            case 0x21: 
            {
                this.lastCode = data[offset + 2] & 0xff;
                // Look up the key code in the table
                int index = 0;
                // index ends on the matching row, or at codeTable.length when no row matches. Only
                // a match moves matchIndex, so a frame with an unlisted code such as 0 keeps the
                // earlier match.
                while (true) {
                    if (index >= codeTable.length) {
                        break;
                    } else if (this.lastCode == codeTable[index][0]) {
                        if (this.lastCode != 0) {
                            this.matchIndex = index;
                        }
                        break;
                    } else {
                        index++;
                    }
                }
                // Codes 18, 19, 26 and 27 treat byte 3 as a repeat count. Code 18 with count 3
                // sends key 7 with state 0 three times, then once with state 1; count 0 gives only
                // the state-1 call.
                switch (this.lastCode) {
                    case 18:
                        for(int n = 0;n < (data[offset + 3] & 0xFF);++n){
                            CanbusKeys.sendKey(7, 0);
                        }
                        CanbusKeys.sendKey(7, 1);
                        break;
                    case 19:
                        for(int n = 0;n < (data[offset + 3] & 0xFF);++n){
                            CanbusKeys.sendKey(8, 0);
                        }
                        CanbusKeys.sendKey(8, 1);
                        break;
                    case 26:
                        for(int n = 0;n < (data[offset + 3] & 0xFF);++n){
                            CanbusKeys.sendKey(30, 0);
                        }
                        CanbusKeys.sendKey(30, 1);
                        break;
                    case 27:
                        for(int n = 0;n < (data[offset + 3] & 0xFF);++n){
                            CanbusKeys.sendKey(31, 0);
                        }
                        CanbusKeys.sendKey(31, 1);
                        break;
                    // Byte 3 is the key state here. 1 sends state 0 for the row just found, and 0
                    // sends state 1 for the remembered row; other values send nothing. Example:
                    // code 9 with 1 sends (18, 0), and a following frame with code 0 and state 0
                    // sends (18, 1).
                    default:
                        if ((data[offset + 3] & 0xFF) == 1){
                            if(index < codeTable.length){
                                CanbusKeys.sendKey(codeTable[index][1], 0);
                            }
                        } else {
                            if ((data[offset + 3] & 0xFF) == 0) {
                                if (this.matchIndex < codeTable.length && this.matchIndex != 255) {
                                    CanbusKeys.sendKey(this.codeTable[this.matchIndex][1], 1);
                                }
                                // Cleared after the state-1 call so a repeated state-0 frame sends
                                // nothing more.
                                this.matchIndex = 255;
                            }
                        }
                        break;
                }
                break;
            }
            case 0x23: 
            { 
                // Byte 2 bits 7 down to 0 go to params 10, 11, 12, 57, 13, 14, 16 and 65. The 0x01
                // mask after each shift keeps one bit, so sign extension of the byte has no
                // effect.
                CanbusFactory.sendParam(10,(data[offset + 2] >> 7) & 0x01);
                CanbusFactory.sendParam(11,(data[offset + 2] >> 6) & 0x01);
                CanbusFactory.sendParam(12,(data[offset + 2] >> 5) & 0x01);
                CanbusFactory.sendParam(57,(data[offset + 2] >> 4) & 0x01);
                CanbusFactory.sendParam(13,(data[offset + 2] >> 3) & 0x01);
                CanbusFactory.sendParam(14,(data[offset + 2] >> 2) & 0x01);
                CanbusFactory.sendParam(16,(data[offset + 2] >> 1) & 0x01);
                CanbusFactory.sendParam(65,(data[offset + 2] >> 0) & 0x01);
                // The mode byte selects which of params 18, 19 and 20 are set
                int blowWindow = 0;
                int blowBody = 0;
                int blowFoot = 0;
                // The cast keeps the sign, so raw values of 128 or more are negative and, like 0
                // or anything above 7, leave all three flags 0. Example: mode 6 sends 1 to params
                // 18 and 19 and 0 to param 20.
                switch ((int) data[offset + 3]) {
                    case 1:
                        blowBody = 1;
                        break;
                    case 2:
                        blowBody = 1;
                        blowFoot = 1;
                        break;
                    case 3:
                        blowFoot = 1;
                        break;
                    case 4:
                        blowWindow = 1;
                        blowFoot = 1;
                        break;
                    case 5:
                        blowWindow = 1;
                        break;
                    case 6:
                        blowWindow = 1;
                        blowBody = 1;
                        break;
                    case 7:
                        blowWindow = 1;
                        blowBody = 1;
                        blowFoot = 1;
                        break;
                    default:
                        break;
                }
                CanbusFactory.sendParam(18, blowWindow);
                CanbusFactory.sendParam(19, blowBody);
                CanbusFactory.sendParam(20, blowFoot);
                // Byte 4 reaches param 21 as an unsigned 0-255 value.
                CanbusFactory.sendParam(21,(data[offset + 4] & 0xFF));

                int temp;
                // The reversetemp property swaps which of bytes 5 and 6 reaches param 27 and which
                // reaches param 28. In both branches raw 0 becomes -2, raw 255 becomes -3, and any
                // other value passes unchanged.
                if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    temp = data[offset + 5] & 0xff;
                    if (temp == 0) {
                        CanbusFactory.sendParam(28, -2);
                    } else if (temp == 255) {
                        CanbusFactory.sendParam(28, -3);
                    } else {
                        CanbusFactory.sendParam(28, data[offset + 5] & 0xff);
                    }
                    temp = data[offset + 6] & 0xff;
                    if (temp == 0) {
                        CanbusFactory.sendParam(27, -2);
                    } else if (temp == 255) {
                        CanbusFactory.sendParam(27, -3);
                    } else {
                        CanbusFactory.sendParam(27, data[offset + 6] & 0xff);
                    }
                }else{
                    temp = data[offset + 5] & 0xff;
                    if (temp == 0) {
                        CanbusFactory.sendParam(27, -2);
                    } else if (temp == 255) {
                        CanbusFactory.sendParam(27, -3);
                    } else {
                        CanbusFactory.sendParam(27, data[offset + 5] & 0xff);
                    }
                    temp = data[offset + 6] & 0xff;
                    if (temp == 0) {
                        CanbusFactory.sendParam(28, -2);
                    } else if (temp == 255) {
                        CanbusFactory.sendParam(28, -3);
                    } else {
                        CanbusFactory.sendParam(28, data[offset + 6] & 0xff);
                    }
                }

                // raw * 5 + 600, so raw 80 gives 1000 and raw 0 gives 600.
                AirControl.setOutdoorTemp((data[offset + 7] & 0xff) * 5 + 600);
                break;
            }
            case 0x28: 
            { 
                byte status = data[offset + 2];
                // reverseFlag swaps bits 6 and 7 between params 1 and 2; bits 4, 5, 3 and 2 go to
                // params 3, 4, 5 and 0 either way.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, 0x01 & (status >> 6));
                    CanbusFactory.sendParam(2, 0x01 & (status >> 7));
                } else {
                    CanbusFactory.sendParam(1, 0x01 & (status >> 7));
                    CanbusFactory.sendParam(2, 0x01 & (status >> 6));
                }
                CanbusFactory.sendParam(3, 0x01 & (status >> 4));
                CanbusFactory.sendParam(4, 0x01 & (status >> 5));
                CanbusFactory.sendParam(5, 0x01 & (status >> 3));
                CanbusFactory.sendParam(0, 0x01 & (status >> 2));
                break;
            }
            case 0x26:
                // Bytes 2 to 5 each pass through convertTireRawValue, in front-left, front-right,
                // rear-left, rear-right order.
                AirControl.setFrontLeftTemp(CommandPackets.convertTireRawValue(data[offset+2] & 0xff));
                AirControl.setFrontRightTemp(CommandPackets.convertTireRawValue(data[offset+3] & 0xff));
                AirControl.setRearLeftTemp(CommandPackets.convertTireRawValue(data[offset+4] & 0xff));
                AirControl.setRearRightTemp(CommandPackets.convertTireRawValue(data[offset+5] & 0xff));
                break;
            case 0x27:
                int _fl = data[offset+2] & 0xff;
                int _f = data[offset+3] & 0xff;
                int _fr = data[offset+4] & 0xff;
                int _r = data[offset+5] & 0xff;
                // If all four bytes are zero, the alarm is cleared. Otherwise it is raised only
                // when some byte differs from the stored ones and SourceState.state is 0; it then
                // sets countdownK to 4 and posts countdownTask. Identical repeated bytes never
                // raise it again.
                if(_fl == 0 && _f == 0 && _fr == 0 && _r == 0){
                    AirControl.setTireAlarm(0);
                } else if(CommandPackets.defaultLevelG != _fl || CommandPackets.defaultLevelH != _f || CommandPackets.defaultLevelI != _fr || CommandPackets.defaultLevelJ != _r){
                    if(SourceState.state == 0){
                        AirControl.setTireAlarm(1);
                        CommandPackets.countdownK = 4;
                        CanbusKeys.post(CommandPackets.countdownTask);
                    }
                }
                // Stored after the comparison on every frame, including all-zero or unchanged
                // ones, so the next frame compares against these.
                CommandPackets.defaultLevelG = _fl;
                CommandPackets.defaultLevelH = _f;
                CommandPackets.defaultLevelI = _fr;
                CommandPackets.defaultLevelJ = _r;

                AirControl.setFrontLeftPressure(CommandPackets.convertTireRawValue(data[offset+2] & 0xff));
                AirControl.setFrontRightPressure(CommandPackets.convertTireRawValue(data[offset+3] & 0xff));
                AirControl.setRearLeftPressure(CommandPackets.convertTireRawValue(data[offset+4] & 0xff));
                AirControl.setRearRightPressure(CommandPackets.convertTireRawValue(data[offset+5] & 0xff));

                break;
            case 0x29:
                // Byte 3 is passed before byte 2, with true and 5500 fixed.
                CanbusFactory.sendSteeringAngle(data[offset + 3], data[offset + 2], true, 5500);
                break;
            case 0x7D:
                // Only frames whose byte 2 equals 1 are handled. Bits 3 and 4 of byte 3 go to
                // updateStatus, and the whole byte 3 is dispatched as event 1049 tagged 11.
                if((data[offset+2] & 0xff) == 1){
                    CommandPackets.updateStatus((data[offset + 3] >> 3) & 0x01, (data[offset + 3] >> 4) & 0x01, 0);
                    CanProtocol.dispatch(CanBusState.widgetSlots, 1049,new int[]{11,data[offset+3] & 0xFF},null,null);
                }
                break;
            case 0x7F:
                // The name spans length - 2 bytes from offset + 2, so length counts from the type
                // byte; it is decoded with the platform default charset.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                break;
            default:
                break;
        }
    }
}
