/*
 * Decodes incoming CAN frames by the type byte at the frame's start, and turns them into key
 * events, numbered parameter updates, radar levels, widget broadcasts and a display name. Button
 * frames (types 32 and 36) look up byte 2 in modeTable or modeTableAlt and remember the matched
 * row, so a later frame with byte 3 equal to 0 can send the second key call for that row. onInit
 * registers startTask, which schedules tickTask to resend source reports until its countdown runs
 * out; onRelease removes and cancels both. Front radar frames compare against the last readings
 * kept in CanbusState.
 */
package app.canbus;

import android.os.SystemProperties;
import bus.BusSender;
import bus.CanbusState;
import canbuslib.BusBuffer;
import canbuslib.CanResult;
import message.CommandSender;
import mode.ModeState;
import protocol.CanProtocol;
import state.AirControl;
import app.util.ModuleCallbackList;
import state.SourceState;

public class ClimateProtocol2 extends BaseModule {
    public int modeValue = 0;
    /**
     * Each row pairs a button code found in byte 2 of a type-32 frame with the key code passed to
     * BusSender.sendKey; codes not listed produce no key call.
     */
    public int[][] modeTable = {
        {1, 7},
        {2, 8},
        {3, 3},
        {4, 4},
        {7, 2},
        {9, 18},
        {10, 26},
        {18, 13},
        {21, 6},
        {22, 29}
    };
    /**
     * Row of modeTable matched by the last type-32 frame. It is set to 255 after the byte-3 == 0
     * call, so a repeated 0 frame sends nothing. As an int field it starts at 0, so a 0 frame
     * before any match uses row 0 and key 7.
     */
    public int modeIndex;
    public int modeValueAlt = 0;
    /**
     * Same pairing as modeTable, used for type-36 frames.
     */
    public int[][] modeTableAlt = {
        {1, 0},
        {2, 7},
        {3, 8},
        {4, 39},
        {5, 64},
        {6, 3},
        {7, 4},
        {8, 54},
        {9, 31},
        {10, 30},
        {11, 40},
        {12, 41},
        {13, 42},
        {14, 43},
        {15, 44},
        {16, 45}
    };
    /**
     * Row of modeTableAlt matched by the last type-36 frame, with 255 as the spent marker, as for
     * modeIndex.
     */
    public int modeIndexAlt;
    /**
     * Registered in onInit. Each call schedules tickTask and sets the countdown back to 5, so
     * every callback restarts the full report sequence.
     */
    public Runnable startTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            BusSender.schedule(ClimateProtocol2.this.tickTask);
            ClimateProtocol2.this.countdown = 5;
        }
    };
    /**
     * Remaining tickTask runs. It is decremented before each check.
     */
    public int countdown = 0;
    // Reports the current source a few times, then cancels itself
    public Runnable tickTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            // Starting from 5, the runs that bring the count to 4, 3, 2 and 1 send reports (four
            // in all). The run that reaches 0 falls through to the cancel.
            if (--ClimateProtocol2.this.countdown > 0) {
                CommandSender.send(227, 129, 1, SourceState.currentSource);
                // Only two lastSource values add a second command, with last byte 1 or 0. Any
                // other source sends just the first one.
                switch (CanBusState.lastSource) {
                    case 3736006:
                        CommandSender.send(227, 132, 1, 1);
                        return;
                    case 3670470:
                        CommandSender.send(227, 132, 1, 0);
                        return;
                    default:
                        return;
                }
            }
            // The count is reset to 5 after cancelling, so the next scheduling also starts with a
            // full count.
            BusSender.cancel(ClimateProtocol2.this.tickTask);
            ClimateProtocol2.this.countdown = 5;
        }
    };

    @Override // app.canbus.BaseModule
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.primaryFlag = 1;
        this.settings.secondaryFlag = 1;
        this.settings.tertiaryFlag = 0;
        this.settings.extraFlag = 0;
        // Adds startTask with argument 1. onRelease removes this same instance.
        ModuleCallbackList.callbacks.add(this.startTask, 1);
    }

    @Override // app.canbus.BaseModule
    public void onRelease() {
        // Unregistering before cancelling stops a late callback from rescheduling tickTask after
        // it has been cancelled.
        ModuleCallbackList.callbacks.remove(this.startTask);
        BusSender.cancel(this.tickTask);
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] datas, int offset, int length) {
        // Byte 0 selects the frame type. Payload fields start at offset + 2, and byte 1 is never
        // read.
        switch (datas[offset]) {
            case 32: {
                int data2 = datas[offset + 2] & 255;
                int data3 = datas[offset + 3] & 255;
                this.modeValue = data2 & 255;
                // Linear search. If no row matches, i ends equal to modeTable.length, which the
                // byte-3 == 1 branch later uses to skip the key.
                int i = 0;
                while (i < this.modeTable.length) {
                    if (this.modeValue != this.modeTable[i][0]) {
                        i++;
                    } else {
                        if (this.modeValue != 0) {
                            this.modeIndex = i;
                        }
                        break;
                    }
                }
                // Code 9 bypasses the table. It acts only when byte 3 is 1, and sends both key
                // calls (0, then 1) at once: key 26 in modes 3 and 5, key 18 in any other mode.
                if (this.modeValue == 9) {
                    if ((data3 & 255) == 1) {
                        switch (ModeState.currentMode) {
                            case 3:
                            case 5:
                                BusSender.sendKey(26, 0);
                                BusSender.sendKey(26, 1);
                                break;
                            case 4:
                                BusSender.sendKey(18, 0);
                                BusSender.sendKey(18, 1);
                                break;
                            default:
                                BusSender.sendKey(18, 0);
                                BusSender.sendKey(18, 1);
                                break;
                        }
                    }
                } else {
                    // Byte 3 of 1 sends the matched key with 0, and byte 3 of 0 sends the
                    // remembered key with 1. Other values do nothing. Example: code 4 with 1 finds
                    // row 3 and calls sendKey(4, 0); a later code-4 frame with 0 calls sendKey(4,
                    // 1) and sets modeIndex to 255.
                    switch (data3 & 255) {
                        case 0:
                            if (this.modeIndex < this.modeTable.length && this.modeIndex != 255) {
                                BusSender.sendKey(this.modeTable[this.modeIndex][1], 1);
                            }
                            this.modeIndex = 255;
                            break;
                        case 1:
                            if (i < this.modeTable.length) {
                                BusSender.sendKey(this.modeTable[i][1], 0);
                                break;
                            }
                            break;
                    }
                }
                return;
            }
            case 33: {
                int data2 = datas[offset + 2] & 255;
                int data3 = datas[offset + 3] & 255;
                int data4 = datas[offset + 4] & 255;
                int data5 = datas[offset + 5] & 255;
                int data6 = datas[offset + 6] & 255;
                // Byte 2 carries single-bit flags at bits 6, 3, 2 and 1, and a two-bit field at
                // bits 4-5, giving a value from 0 to 3.
                CanbusFactory.sendParam(11, (data2 >> 6) & 1);
                CanbusFactory.sendParam(12, (data2 >> 4) & 3);
                CanbusFactory.sendParam(13, (data2 >> 3) & 1);
                CanbusFactory.sendParam(14, (data2 >> 2) & 1);
                CanbusFactory.sendParam(16, (data2 >> 1) & 1);
                int airUp = 0;
                int airBody = 0;
                int airFoot = 0;
                // Byte 3 values 1 to 5 select a combination of up, body and foot flags. Any other
                // value leaves all three at 0.
                switch (data3 & 255) {
                    case 1:
                        airBody = 1;
                        break;
                    case 2:
                        airBody = 1;
                        airFoot = 1;
                        break;
                    case 3:
                        airFoot = 1;
                        break;
                    case 4:
                        airUp = 1;
                        airFoot = 1;
                        break;
                    case 5:
                        airUp = 1;
                        break;
                }
                CanbusFactory.sendParam(65, airUp);
                // The up flag is published under both parameter 65 and parameter 18.
                CanbusFactory.sendParam(18, airUp);
                CanbusFactory.sendParam(19, airBody);
                CanbusFactory.sendParam(20, airFoot);
                CanbusFactory.sendParam(21, data4);
                // When the reverse-temperature property is set, bytes 5 and 6 are swapped between
                // parameters 27 and 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    CanbusFactory.sendParam(27, data6);
                    CanbusFactory.sendParam(28, data5);
                } else {
                    CanbusFactory.sendParam(27, data5);
                    CanbusFactory.sendParam(28, data6);
                }
                return;
            }
            case 34: {
                int data2 = datas[offset + 2] & 255;
                int data3 = datas[offset + 3] & 255;
                int data4 = datas[offset + 4] & 255;
                int data5 = datas[offset + 5] & 255;
                // Bytes 2 to 5 are the four rear readings, from left to right, each converted by
                // CanbusState.convertRadarLevel.
                AirControl.setRearLeft(CanbusState.convertRadarLevel(data2));
                AirControl.setRearLeftMid(CanbusState.convertRadarLevel(data3));
                AirControl.setRearRightMid(CanbusState.convertRadarLevel(data4));
                AirControl.setRearRight(CanbusState.convertRadarLevel(data5));
                return;
            }
            case 35: {
                int data2 = datas[offset + 2] & 255;
                int data3 = datas[offset + 3] & 255;
                int data4 = datas[offset + 4] & 255;
                int data5 = datas[offset + 5] & 255;
                // All four readings at 0 hides the front radar. Otherwise it is shown only when a
                // reading differs from the previous frame and backCarState is 0.
                if (data2 == 0 && data3 == 0 && data4 == 0 && data5 == 0) {
                    AirControl.showFrontRadar(0);
                } else if ((CanbusState.lastFrontLeft != data2 || CanbusState.lastFrontLeftMid != data3 || CanbusState.lastFrontRightMid != data4 || CanbusState.lastFrontRight != data5) && SourceState.backCarState == 0) {
                    // Readings changed: show the front radar for a while
                    AirControl.showFrontRadar(1);
                    // The hold count restarts at 4 on every change, so steady changes keep the
                    // radar view up.
                    CanbusState.radarHoldCount = 4;
                    BusSender.schedule(CanbusState.radarHoldTask);
                }
                // The last readings are stored on every frame, including hidden or reversing ones,
                // so only a change from the immediately previous frame triggers the display.
                CanbusState.lastFrontLeft = data2;
                CanbusState.lastFrontLeftMid = data3;
                CanbusState.lastFrontRightMid = data4;
                CanbusState.lastFrontRight = data5;
                AirControl.setFrontLeft(CanbusState.convertRadarLevel(datas[offset + 2] & 255));
                AirControl.setFrontLeftMid(CanbusState.convertRadarLevel(datas[offset + 3] & 255));
                AirControl.setFrontRightMid(CanbusState.convertRadarLevel(datas[offset + 4] & 255));
                AirControl.setFrontRight(CanbusState.convertRadarLevel(datas[offset + 5] & 255));
                return;
            }
            case 36: {
                int data2 = datas[offset + 2] & 255;
                int data3 = datas[offset + 3] & 255;
                this.modeValueAlt = data2 & 255;
                // Same search as for type 32, against modeTableAlt. i2 ends at the table length
                // when nothing matches.
                int i2 = 0;
                while (i2 < this.modeTableAlt.length) {
                    if (this.modeValueAlt != this.modeTableAlt[i2][0]) {
                        i2++;
                    } else {
                        if (this.modeValueAlt != 0) {
                            this.modeIndexAlt = i2;
                        }
                        break;
                    }
                }
                switch (this.modeValueAlt) {
                    case 2:
                        // Codes 2, 3, 9 and 10 repeat the key call with 0 byte-3 times, then send
                        // it once with 1. Example: code 2 with byte 3 = 3 sends sendKey(7, 0)
                        // three times, then sendKey(7, 1). A count of 0 sends only the final call.
                        for (int i3 = 0; i3 < (data3 & 255); i3++) {
                            BusSender.sendKey(7, 0);
                        }
                        BusSender.sendKey(7, 1);
                        break;
                    case 3:
                        for (int i4 = 0; i4 < (data3 & 255); i4++) {
                            BusSender.sendKey(8, 0);
                        }
                        BusSender.sendKey(8, 1);
                        break;
                    case 9:
                        for (int i5 = 0; i5 < (data3 & 255); i5++) {
                            BusSender.sendKey(31, 0);
                        }
                        BusSender.sendKey(31, 1);
                        break;
                    case 10:
                        for (int i6 = 0; i6 < (data3 & 255); i6++) {
                            BusSender.sendKey(30, 0);
                        }
                        BusSender.sendKey(30, 1);
                        break;
                    default:
                        // Other codes follow the type-32 rule: 1 sends the matched key with 0, and
                        // 0 sends the remembered row's key with 1 and marks it spent.
                        switch (data3 & 255) {
                            case 0:
                                if (this.modeIndexAlt < this.modeTableAlt.length && this.modeIndexAlt != 255) {
                                    BusSender.sendKey(this.modeTableAlt[this.modeIndexAlt][1], 1);
                                }
                                this.modeIndexAlt = 255;
                                break;
                            case 1:
                                if (i2 < this.modeTableAlt.length) {
                                    BusSender.sendKey(this.modeTableAlt[i2][1], 0);
                                    break;
                                }
                                break;
                        }
                }
                return;
            }
            case 39:
                // Bit 2 of byte 2 goes to parameter 99. Bytes 7 (low) and 8 (high) form a
                // little-endian 16-bit value, so 0x2C and 0x01 give 300.
                CanbusFactory.sendParam(99, (datas[offset + 2] >> 2) & 1);
                CanbusFactory.sendParams(100, new int[]{((datas[offset + 8] << 8) & 65280) | (datas[offset + 7] & 255)});
                return;
            case 40: {
                int data2 = datas[offset + 2];
                // data2 keeps its sign, but each shift is masked to one bit, so bit 7 still yields
                // 0 or 1.
                CanbusFactory.sendParam(1, (data2 >> 6) & 1);
                CanbusFactory.sendParam(2, (data2 >> 7) & 1);
                CanbusFactory.sendParam(3, (data2 >> 4) & 1);
                CanbusFactory.sendParam(4, (data2 >> 5) & 1);
                CanbusFactory.sendParam(5, (data2 >> 3) & 1);
                CanbusFactory.sendParam(0, (data2 >> 2) & 1);
                return;
            }
            case 41:
                // The low two bits of byte 2 go to parameter 101. Bytes 5 and 6 form a
                // little-endian 16-bit value for parameter 102.
                CanbusFactory.sendParam(101, (datas[offset + 2] >> 0) & 3);
                CanbusFactory.sendParams(102, new int[]{((datas[offset + 6] << 8) & 65280) | (datas[offset + 5] & 255)});
                return;
            case 48:
                // Bytes 3 and 2 are passed unsigned to the steering helper, together with false
                // and 540.
                CanbusFactory.sendSteerAngleMagnitude15(datas[offset + 3] & 255, datas[offset + 2] & 255, false, 540);
                return;
            case 113:
                // Bytes 2 to 4 are published raw, as 0 to 255, under parameters 103 to 105.
                CanbusFactory.sendParam(103, datas[offset + 2] & 255);
                CanbusFactory.sendParam(104, datas[offset + 3] & 255);
                CanbusFactory.sendParam(105, datas[offset + 4] & 255);
                return;
            case 114:
                // Bytes 2 and 3 are published raw under parameters 106 and 107.
                CanbusFactory.sendParam(106, datas[offset + 2] & 255);
                CanbusFactory.sendParam(107, datas[offset + 3] & 255);
                return;
            case 125:
                // Byte 2 is a sub-type. Only 1, 3 and 6 are handled; other values are ignored.
                switch (datas[offset + 2] & 255) {
                    case 1:
                        // The light-type property picks which setter receives bits 3 and 4 of byte
                        // 3.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            CanbusState.setTurnLights((datas[offset + 3] >> 3) & 1, (datas[offset + 3] >> 4) & 1, 0);
                        } else {
                            CanbusState.setTurnLightsAlt((datas[offset + 3] >> 3) & 1, (datas[offset + 3] >> 4) & 1, 0);
                        }
                        // Bit 6 of the broadcast value is set if either byte 3 has it or
                        // lampFlag's low bit is 1. Example: byte 3 = 0x08 and lampFlag = 1 give
                        // 0x48, which is 72.
                        CanProtocol.broadcast(CanBusState.widgetSlots, 1049, new int[]{11, (datas[offset + 3] & 255) | ((SourceState.lampFlag << 6) & 64)}, null, null);
                        return;
                    case 3:
                        // A 16-bit value from bytes 3 (low) and 4 (high) is divided by 100 with
                        // truncation. Example: 0xB0 and 0x04 give 1200, so 12 is sent.
                        CanbusFactory.sendParam(1031, (((datas[offset + 4] << 8) & 65280) | (datas[offset + 3] & 255)) / 100);
                        CanProtocol.broadcast(CanBusState.widgetSlots, 1049, new int[]{1, (((datas[offset + 4] << 8) & 65280) | (datas[offset + 3] & 255)) / 100}, null, null);
                        return;
                    case 6:
                        // Bit 6 and bit 0 of byte 3 and the low nibble of byte 4 are broadcast
                        // under ids 12, 3 and 4.
                        CanProtocol.broadcast(CanBusState.widgetSlots, 1049, new int[]{12, (datas[offset + 3] >> 6) & 1}, null, null);
                        CanProtocol.broadcast(CanBusState.widgetSlots, 1049, new int[]{3, (datas[offset + 3] >> 0) & 1}, null, null);
                        CanProtocol.broadcast(CanBusState.widgetSlots, 1049, new int[]{4, (datas[offset + 4] >> 0) & 15}, null, null);
                        return;
                }
                return;
            case 127:
                // The text is the rest of the frame after byte 1. new String here decodes it with
                // the platform default charset.
                CanbusFactory.setDisplayName(new String(datas, offset + 2, length - 2));
                return;
            default:
                return;
        }
    }

    @Override // app.canbus.BaseModule
    public CanResult queryState(int key, int[] ints, float[] floats, String[] strs) {
        // Returns null for every key.
        return null;
    }

    @Override // app.canbus.BaseModule
    public void sendValues(int key, int[] ints, float[] floats, String[] strs) {
        // Only key 0 with at least two ints sends anything. Each int is cast to byte, so 300 would
        // go out as 44.
        if (key == 0 && ints != null && ints.length > 1) {
            CommandSender.send(227, 131, 2, (byte) ints[0], (byte) ints[1]);
        }
    }

    @Override // app.canbus.BaseModule
    public void registerCallbackWithMask(BusBuffer buffer, int mask, int param) {
        // Masks from 0 to 107 are served from CanBusState.slotValues. Other masks are ignored.
        if (mask >= 0 && mask < 108) {
            CanProtocol.update(buffer, mask, CanBusState.slotValues[mask]);
        }
    }
}
