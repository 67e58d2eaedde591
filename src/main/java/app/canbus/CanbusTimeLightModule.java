/*
 * Handles one CAN protocol in both directions: inbound frames are decoded by command byte into
 * parameter updates through CanbusFactory.sendParam, key events, radar distances, the back-car
 * state and a display name, while switch commands and cmd calls are encoded into MCU writes
 * through ToolkitDev.writeMcu. onSwitchCommand reads the current values in CanBusState.slotValues
 * to decide whether a toggle is needed or which level to step to, and each write it makes is
 * followed by an all-zero write of the same frame. onInit queues timeSyncTask, which sends the
 * local date and time, and onRelease removes it. register replays a stored slot value to a newly
 * registered callback.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import module.main.HandlerMain;
import module.main.DataMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.BusSender;
import app.canbus2.CanbusState;
import dev.ToolkitDev;
import util.ModuleCallbackList;
import module.bt.DataBt;

public class CanbusTimeLightModule extends BaseModule {
    /**
     * Column 0 is the mode byte of frame 33 and column 1 the key code; several modes share a key,
     * e.g. 20, 21 and 22 all give 13.
     */
    public int[][] mappingTable = {{1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, 18}, {6, 26}, {7, 2}, {8, 0}, {9, 12}, {10, 5}, {11, 1}, {12, 24}, {13, 54}, {14, 3}, {15, 4}, {16, 6}, {17, 62}, {20, 13}, {21, 13}, {22, 13}, {23, 58}};
    /**
     * 255 means no key press is waiting for its release.
     */
    public int activeIndex = 255;
    public int currentMode = 0;
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            // Year goes out as the year minus 2020, the 0-based month plus 1, and the last byte is
            // 0 for 24-hour format and 1 for 12-hour; hour and minute always fit in a byte.
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();
            byte hour = (byte) now.hour;
            byte minute = (byte) now.minute;
            byte is24 = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1);
            ToolkitDev.writeMcu(227, 132, 6,
                now.year - 2020, now.month + 1, now.monthDay, hour, minute, is24);
        }
    };

    @Override
    public void onSwitchCommand(int[] CanProtocolArg) {
        // Null or one-element arrays are ignored; element 0 is the command code and element 1 the
        // requested value.
        if (CanProtocolArg != null && CanProtocolArg.length >= 2) {
            switch (CanProtocolArg[0]) {
                case 33:
                    // Works as a toggle: a nonzero request sends the pulse only while slot 10
                    // reads 0, and zero sends it only while slot 10 reads 1, so a request that
                    // matches the current state writes nothing.
                    if(CanProtocolArg[1]!=0)
                    {
                        if(CanBusState.slotValues[10] == 0)
                        {

                            ToolkitDev.writeMcu(227,199,5,0x80,0,0,0,0);
                            ToolkitDev.writeMcu(227,199,5,0,0,0,0,0);
                        }
                    }else{
                        if(CanBusState.slotValues[10] == 1)
                        {
                            ToolkitDev.writeMcu(227,199,5,0x80,0,0,0,0);
                            ToolkitDev.writeMcu(227,199,5,0,0,0,0,0);
                        }
                    }
                    break;
                case 34:
                    // Same toggle pattern as code 33, using slot 11 and bit value 2 in the first
                    // data byte.
                    if(CanProtocolArg[1]!=0)
                    {
                        if(CanBusState.slotValues[11] == 0)
                        {

                            ToolkitDev.writeMcu(227,199,5,2,0,0,0,0);
                            ToolkitDev.writeMcu(227,199,5,0,0,0,0,0);
                        }
                    }else{
                        if(CanBusState.slotValues[11] == 1)
                        {
                            ToolkitDev.writeMcu(227,199,5,2,0,0,0,0);
                            ToolkitDev.writeMcu(227,199,5,0,0,0,0,0);
                        }
                    }
                    break;
                case 38:
                    // Same toggle pattern, using slot 12 and bit value 1 in the third data byte.
                    if(CanProtocolArg[1]!=0)
                    {
                        if(CanBusState.slotValues[12] == 0)
                        {

                            ToolkitDev.writeMcu(227,199,5,0,0,0x01,0,0);
                            ToolkitDev.writeMcu(227,199,5,0,0,0,0,0);
                        }
                    }else{
                        if(CanBusState.slotValues[12] == 1)
                        {
                            ToolkitDev.writeMcu(227,199,5,0,0,0x01,0,0);
                            ToolkitDev.writeMcu(227,199,5,0,0,0,0,0);
                        }
                    }
                    break;
                case 39:
                    // -2 steps the level in slot 21 down and -1 steps it up within 0..15, e.g. 7
                    // with -1 writes 8; at either bound the current value is written again, and
                    // any other request value writes nothing.
                    if (CanProtocolArg[1]==-2){
                        int value = CanBusState.slotValues[21];
                        if(value>0) ToolkitDev.writeMcu(227,199,5,0,value-1,0,0,0);
                        else ToolkitDev.writeMcu(227,199,5,0,value,0,0,0);
                        ToolkitDev.writeMcu(227,199,5,0,0,0,0,0);
                    }else if(CanProtocolArg[1]==-1){
                        int value = CanBusState.slotValues[21];
                        if(value<15) ToolkitDev.writeMcu(227,199,5,0,value+1,0,0,0);
                        else ToolkitDev.writeMcu(227,199,5,0,value,0,0,0);
                        ToolkitDev.writeMcu(227,199,5,0,0,0,0,0);
                    }
                    break;
                case 40:
                    break;
                case 41:
                    // Steps slot 27 up to at most 9 for a nonzero request and down to at least 1
                    // for zero, e.g. 9 stays 9; a stored 0 with a zero request is written as 0.
                    if (CanProtocolArg[1]!=0){
                        int value = CanBusState.slotValues[27];
                        if(value<9) value+=1;
                        ToolkitDev.writeMcu(227,199,5,0,0,0,0,value);
                        ToolkitDev.writeMcu(227,199,5,0,0,0,0,0);
                    }else{
                        int value = CanBusState.slotValues[27];
                        if(value>1) value-=1;
                        ToolkitDev.writeMcu(227,199,5,0,0,0,0,value);
                        ToolkitDev.writeMcu(227,199,5,0,0,0,0,0);
                    }
                    break;
                case 42:
                    break;
            }
        }
    }


    @Override public void onInit() {
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.enabledA = 1;
        this.settings.enabledB = 1;
        this.settings.enabledC = 1;
        this.settings.enabledD = 1;
        // Codes 35, 36 and 37 are listed here but have no branch in onSwitchCommand, so they write
        // nothing there.
        this.settings.commandCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42};
        // Queued here and removed in onRelease with the same Runnable instance.
        CanbusFactory.addToQueueJ(this.timeSyncTask);
    }
    @Override public void onRelease() {
        CanbusFactory.removeFromQueueJ(this.timeSyncTask);
    }

    /**
     * Type 0 writes two bytes, type 2 passes five bytes through as the same frame the switch
     * commands use, and type 4 writes three; arrays that are null or too short are dropped and
     * extra elements are ignored.
     */
    @Override public void cmd(int cmdType, int[] values, float[] foatValues, String[] strings2) {
        switch (cmdType) {
            case 0:
                if (values != null && values.length >= 2) {
                    ToolkitDev.writeMcu(0xE3, 0xA9, 2, values[0], values[1]);
                }
                break;
            case 2:
                if (values != null && values.length >= 5) {
                    ToolkitDev.writeMcu(227, 199, 5, values[0], values[1], values[2], values[3], values[4]);
                }
                break;
            case 4:
                if (values != null && values.length >= 3) {
                    ToolkitDev.writeMcu(0xE3, 0x86, 3, values[0], values[1], values[2]);
                }
                break;
            default:
                break;
        }
    }


    @Override public void parseFrame(byte[] data, int offset, int buffer_size) {
        int cmd = data[offset] & 0xFF;
        int index;

        switch (cmd) {
            case 33:
                int modeByte = data[offset + 2];
                int stateByte = data[offset + 3];
                this.currentMode = modeByte & 0xFF;

                // If no row matches, index ends at mappingTable.length, which the press branch
                // checks before indexing.
                for (index = 0; index < this.mappingTable.length; index++) {
                    if (this.currentMode == this.mappingTable[index][0]) {
                        if (this.currentMode != 0) {
                            this.activeIndex = index;
                        }
                        break;
                    }
                }

                // Mode 6 with state 1 sends press and release at once: key 26 when the phone state
                // is 3, 4 or 5, else key 12. Mode 6 with state 0 sends nothing and leaves
                // activeIndex as set by the search.
                if (this.currentMode == 6) {
                    if ((stateByte & 0xFF) == 1) {
                        int modeId = DataBt.sPhoneState;
                        if (modeId == 3 || modeId == 4 || modeId == 5) {
                            BusSender.setKey(26, 0);
                            BusSender.setKey(26, 1);
                        } else {
                            BusSender.setKey(12, 0);
                            BusSender.setKey(12, 1);
                        }
                    }
                } else if ((stateByte & 0xFF) == 1) {
                    if (index < this.mappingTable.length) {
                        BusSender.setKey(this.mappingTable[index][1], 0);
                    }
                } else if ((stateByte & 0xFF) == 0) {
                    if (this.activeIndex < this.mappingTable.length && this.activeIndex != 255) {
                        BusSender.setKey(this.mappingTable[this.activeIndex][1], 1);
                    }
                    this.activeIndex = 255;
                }
                break;

            case 35:
                int data0 = data[offset + 2] & 0xFF;
                int data1 = data[offset + 3] & 0xFF;
                int data2 = data[offset + 4] & 0xFF;
                int data3 = data[offset + 5] & 0xFF;

                // Bits 7 down to 2 and bit 0 of the first data byte each go to their own
                // parameter; bit 1 is not read.
                CanbusFactory.sendParam(10, data0 >> 7 & 1);
                CanbusFactory.sendParam(11, data0 >> 6 & 1);
                CanbusFactory.sendParam(12, data0 >> 5 & 1);
                CanbusFactory.sendParam(13, data0 >> 4 & 1);
                CanbusFactory.sendParam(16, data0 >> 3 & 1);
                CanbusFactory.sendParam(53, data0 >> 2 & 1);
                CanbusFactory.sendParam(63, data0 >> 0 & 1);

                int data1_mode0 = 0;
                int data1_mode1 = 0;
                int data1_mode2 = 0;
                // Data byte 1 is a code from 1 to 5 expanded into three flags, e.g. 2 sets mode1
                // and mode2; any other value leaves all three at 0, and parameters 15 and 18 both
                // receive mode0.
                switch (data1) {
                    case 1:
                        data1_mode1 = 1;
                        break;
                    case 2:
                        data1_mode1 = 1;
                        data1_mode2 = 1;
                        break;
                    case 3:
                        data1_mode2 = 1;
                        break;
                    case 4:
                        data1_mode0 = 1;
                        data1_mode2 = 1;
                        break;
                    case 5:
                        data1_mode0 = 1;
                        break;
                    default:
                        break;
                }

                CanbusFactory.sendParam(15, data1_mode0);
                CanbusFactory.sendParam(18, data1_mode0);
                CanbusFactory.sendParam(19, data1_mode1);
                CanbusFactory.sendParam(20, data1_mode2);
                CanbusFactory.sendParam(21, data2);

                // 0 maps to -2, 255 to -3, 1..15 to value*10+170 (e.g. 3 gives 200, 15 gives 320),
                // and 16..254 to -1.
                switch (data3) {
                    case 0:
                        CanbusFactory.sendParam(27, -2);
                        break;
                    case 255:
                        CanbusFactory.sendParam(27, -3);
                        break;
                    default:
                        if (data3 >= 1 && data3 < 16) {
                            CanbusFactory.sendParam(27, data3 * 10 + 170);
                        } else {
                            CanbusFactory.sendParam(27, -1);
                        }
                        break;
                }
                break;

            case 36:
                int leftSignal = data[offset + 2] & 0xFF;
                // When reverseFlag is nonzero, bits 7 and 6 feed parameters 1 and 2 the other way
                // round; bits 1 and 0 are not read.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, leftSignal >> 7 & 1);
                    CanbusFactory.sendParam(1, leftSignal >> 6 & 1);
                } else {
                    CanbusFactory.sendParam(2, leftSignal >> 6 & 1);
                    CanbusFactory.sendParam(1, leftSignal >> 7 & 1);
                }
                CanbusFactory.sendParam(4, leftSignal >> 5 & 1);
                CanbusFactory.sendParam(3, leftSignal >> 4 & 1);
                CanbusFactory.sendParam(0, leftSignal >> 2 & 1);
                CanbusFactory.sendParam(5, leftSignal >> 3 & 1);
                break;

            case 55:
                // Byte offset+2 is a group and offset+3 an item; the pairs are numbered in order
                // onto parameters 116..130 (group 1 items 1-3 give 116-118, group 2 items 1-4 give
                // 119-122, and so on), with the unsigned value from offset+4; unknown pairs send
                // nothing.
                if (data[offset + 2] == 1) {
                    if (data[offset + 3] == 1) {
                        CanbusFactory.sendParam(116, data[offset + 4] & 0xFF);
                    } else if (data[offset + 3] == 2) {
                        CanbusFactory.sendParam(117, data[offset + 4] & 0xFF);
                    } else if (data[offset + 3] == 3) {
                        CanbusFactory.sendParam(118, data[offset + 4] & 0xFF);
                    }
                } else if (data[offset + 2] == 2) {
                    if (data[offset + 3] == 1) {
                        CanbusFactory.sendParam(119, data[offset + 4] & 0xFF);
                    } else if (data[offset + 3] == 2) {
                        CanbusFactory.sendParam(120, data[offset + 4] & 0xFF);
                    } else if (data[offset + 3] == 3) {
                        CanbusFactory.sendParam(121, data[offset + 4] & 0xFF);
                    } else if (data[offset + 3] == 4) {
                        CanbusFactory.sendParam(122, data[offset + 4] & 0xFF);
                    }
                } else if (data[offset + 2] == 3) {
                    if (data[offset + 3] == 1) {
                        CanbusFactory.sendParam(123, data[offset + 4] & 0xFF);
                    } else if (data[offset + 3] == 2) {
                        CanbusFactory.sendParam(124, data[offset + 4] & 0xFF);
                    }
                } else if (data[offset + 2] == 4) {
                    if (data[offset + 3] == 1) {
                        CanbusFactory.sendParam(125, data[offset + 4] & 0xFF);
                    } else if (data[offset + 3] == 2) {
                        CanbusFactory.sendParam(126, data[offset + 4] & 0xFF);
                    } else if (data[offset + 3] == 3) {
                        CanbusFactory.sendParam(127, data[offset + 4] & 0xFF);
                    } else if (data[offset + 3] == 4) {
                        CanbusFactory.sendParam(128, data[offset + 4] & 0xFF);
                    }
                } else if (data[offset + 2] == 5) {
                    if (data[offset + 3] == 1) {
                        CanbusFactory.sendParam(129, data[offset + 4] & 0xFF);
                    } else if (data[offset + 3] == 2) {
                        CanbusFactory.sendParam(130, data[offset + 4] & 0xFF);
                    }
                }
                break;

            case 56:
                int smartData = data[offset + 2] & 0xFF;
                // Bit 1 goes to parameter 98 and bit 0 to 99; the other bits are not read.
                CanbusFactory.sendParam(98, smartData >> 1 & 1);
                CanbusFactory.sendParam(99, smartData >> 0 & 1);
                break;

            case 57:
                int time24 = data[offset + 2] & 0xFF;
                int minute = data[offset + 3] & 0xFF;
                int second = data[offset + 4] & 0xFF;
                int state = data[offset + 5] & 0xFF;
                // Packs hour, minute and second into one int with the hour from bit 16 up, e.g.
                // 13:05:30 gives 0x0D051E.
                int timeData = time24 << 16 | minute << 8 & 0xFF00 | second & 0xFF;

                CanbusFactory.sendParam(105, timeData);
                CanbusFactory.sendParam(106, state);
                // Two big-endian 16-bit values from offset+6/7 and offset+8/9; then byte offset+10
                // is split into high and low nibbles and byte offset+11 into bit 7 and the low
                // seven bits.
                CanbusFactory.sendParam(107, data[offset + 6] << 8 & 0xFF00 | data[offset + 7] & 0xFF);
                CanbusFactory.sendParam(108, data[offset + 8] << 8 & 0xFF00 | data[offset + 9] & 0xFF);
                CanbusFactory.sendParam(109, new int[]{data[offset + 10] >> 4 & 0xF});
                CanbusFactory.sendParam(110, data[offset + 10] >> 0 & 0xF);
                CanbusFactory.sendParam(111, new int[]{data[offset + 11] >> 7 & 1});
                CanbusFactory.sendParam(112, data[offset + 11] & 0x7F);
                CanbusFactory.sendParam(113, data[offset + 12] & 0xFF);
                break;

            case 64:
                // 24-bit big-endian value from bytes offset+2..offset+4; the nibbles and byte that
                // follow come from offset+5 and offset+6.
                CanbusFactory.sendParam(100,
                        ((data[offset + 2] & 0xFF) << 16)
                                | ((data[offset + 3] & 0xFF) << 8)
                                | (data[offset + 4] & 0xFF));
                int fuel1Hi = (data[offset + 5] >> 4) & 0xF;   // high nibble
                int fuel1Lo = data[offset + 5] & 0xF;          // low nibble
                CanbusFactory.sendParam(101, fuel1Hi);
                CanbusFactory.sendParam(102, fuel1Lo);
                CanbusFactory.sendParam(103, data[offset + 6] & 0xFF);
                break;

            case 65:
                // 50 big-endian 16-bit values, each sent with its slot number
                for (int slot = 0; slot < 50; slot++) {
                    // Slot s reads its high byte at offset+2+2s and low byte at offset+3+2s, so
                    // the frame must reach offset+101 for slot 49.
                    int pos = offset + slot * 2;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 104,
                            new int[]{slot, data[pos + 3] & 0xFF | data[pos + 2] << 8 & 0xFF00}, null, null);
                }
                break;

            case 66:
                // Big-endian 16-bit value: high byte at offset+2, low at offset+3.
                CanbusFactory.sendParam(114, new int[]{data[offset + 3] & 0xFF | data[offset + 2] << 8 & 0xFF00});
                break;

            case 67:
                CanbusFactory.sendParam(115, new int[]{data[offset + 3] & 0xFF | data[offset + 2] << 8 & 0xFF00});
                break;

            case 80:
                // Only a byte value of 1 turns the back-car state on; any other value turns it
                // off.
                if (data[offset + 2] == 1) {
                    CanbusFactory.setArmBackCar(1);
                } else {
                    CanbusFactory.setArmBackCar(0);
                }
                break;

            case 127:
                // Treats buffer_size as the frame length from offset, skipping the command and the
                // byte after it, and decodes the rest with the platform default charset.
                CanbusFactory.setDisplayName(new String(data, offset + 2, buffer_size - 2));
                break;

            case 125:
                switch (data[offset + 2] & 0xFF) {
                    case 1:
                        if(SystemProperties.getInt("persist.fyt.leftrightlighttype",0) == 0) {
                            CanbusState.updateLightTimers((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                        } else {
                            CanbusState.applyLightStates((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                        }
                        break;

                    case 3:
                        // Little-endian here, low byte at offset+3, divided by 100 with
                        // truncation, the same as in the sibling module.
                        int w_data = ((data[offset + 4] << 8) & 0xFF00) | (data[offset + 3] & 0xFF);
                        w_data = w_data / 100;
                        CanbusFactory.sendParam(1031, w_data);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, w_data}, null, null);
                        break;

                    case 8:
                        // The two raw signed bytes are passed as they are.
                        CanbusFactory.sendSteerAngleSigned16(
                                data[offset + 3], data[offset + 4],
                                true,
                                540
                        );
                        break;
                }
                break;

            case 39:
                // Rear left to rear right sensors come from bytes offset+2..offset+5 and go
                // through encodeDirection as signed bytes.
                HandlerMain.radarRl(CanbusState.encodeDirection(data[offset + 2]));
                HandlerMain.radarRml(CanbusState.encodeDirection(data[offset + 3]));
                HandlerMain.radarRmr(CanbusState.encodeDirection(data[offset + 4]));
                HandlerMain.radarRr(CanbusState.encodeDirection(data[offset + 5]));
                break;

            case 40:
                int v1 = data[offset + 2] & 0xFF;
                int v2 = data[offset + 3] & 0xFF;
                int v3 = data[offset + 4] & 0xFF;
                int v4 = data[offset + 5] & 0xFF;

                // All four zero turns the mode off. Otherwise mode 1 is only set when the values
                // differ from the previous frame and sHostBackcar is 0, so repeated identical
                // frames do not post again.
                if (v1 == 0 && v2 == 0 && v3 == 0 && v4 == 0) {
                    HandlerMain.radar(0);
                } else {
                    if (!(CanbusState.RadarFl == v1 &&
                            CanbusState.RadarFml == v2 &&
                            CanbusState.RadarFmr == v3 &&
                            CanbusState.RadarFr == v4)
                            && DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        CanbusState.radarnum = 4;
                        // radarnum is set to 4 and CanbusState.countdownTask is posted each time
                        // the radar view is switched on here.
                        BusSender.post(CanbusState.countdownTask);
                    }

                }
                // Stored after the comparison so the next frame is compared with this one,
                // including an all-zero frame.
                CanbusState.RadarFl = v1;
                CanbusState.RadarFml = v2;
                CanbusState.RadarFmr = v3;
                CanbusState.RadarFr = v4;

                HandlerMain.radarFl(CanbusState.encodeDirection(data[offset + 2]));
                HandlerMain.radarFml(CanbusState.encodeDirection(data[offset + 3]));
                HandlerMain.radarFmr(CanbusState.encodeDirection(data[offset + 4]));
                HandlerMain.radarFr(CanbusState.encodeDirection(data[offset + 5]));
                break;
        }
    }

    @Override
    public void register(IModuleCallback callback,int updateCode, int mask) {
        // Only codes 0..130 are replayed, matching the parameter numbers up to 130 sent above;
        // other codes register nothing and send no initial value.
        if (updateCode >= 0 && updateCode < 131) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override
    public ModuleObject get(int code, int[] ints, float[] floats, String[] strings) {
        // No state object is returned for any code.
        return null;
    }

}
