/*
 * Turns CAN frames into key events, climate parameters, the values held in params 98 to 101 and a
 * display name, and sends length-checked two-byte MCU commands. parseFrame switches on
 * data[offset] and reads payload from offset + 2. Key frames are looked up in codeTable and sent
 * through CanbusKeys. lastCode and matchIndex keep the matched row between frames, so a state-0
 * frame can finish it. onInit registers CommandPackets.callback, and onRelease unregisters it and
 * removes the pending task.
 */
package app.canbus;

import android.os.SystemProperties;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import appcontext.ListenerHub;
import canbuslib.BusBuffer;
import canbuslib.CanResult;
import protocol.CanSender;
import servicehub.CanProtocol;

public class MirrorProtocolHandler extends BaseModule {
    
    public int lastCode = 0;
    /**
     * Rows of {frame key code, CanbusKeys code}, scanned in order; code 10 is row 8 and sends key
     * 40.
     */
    public int[][] codeTable = new int[][]{
            {1, 7},
            {2, 8},
            {3, 4},
            {4, 3},
            {5, 18},
            {6, 12},
            
            {7, 2},
            {8, 13},
            {10, 40},
            {11, 41},
            {12, 42},
            {13, 43},
            {14, 44},
            {15, 45},
            {16, 25},
            {20, 7},
            {21, 8},
            {41, 30},
            {42, 31},
            {43, 32},
            {44, 33},
            {45, 34},
            {46, 35},
            {47, 29},
            {48, 54},
            {49, 24},
            {50, 5},
            {51, 53},
            {52, 55},
            {53, 6},
            {70, 65},
            {71, 66},
            {72, 64},
            {73, 39},
            {74, 1}
    };
    
    /**
     * Last matched row, reused by a state-0 frame; 255 means nothing is pending.
     */
    public int matchIndex;
    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.mainMode = 1;
        this.settings.subMode = 0;
        this.settings.keyMode = 1;
        ListenerHub.registry.register(CommandPackets.callback, 1);
    }

    @Override
    public void onRelease() {
        ListenerHub.registry.unregister(CommandPackets.callback);
        CanbusKeys.remove(CommandPackets.pendingTask);
    }

    @Override
    public CanResult queryState(int type, int[] outData, float[] outVal, String[] outData2) {
        return null;
    }

    @Override
    public void sendValues(int type, int[] data, float[] val, String[] str) {
        if(type==0){
            // Payloads shorter than two values are dropped before data[1] is read; types other
            // than 0 send nothing.
            if (!CanbusFactory.hasMinLength(data,2)){
                return;
            }
            CanSender.sendMcuData(227, -118, 2, data[0], data[1]);
        }
    }

    @Override
    public void registerCallbackWithMask(BusBuffer buffer, int mask, int extra) {
        // Masks 0..101 are accepted, which includes params 98 to 101 filled by the 0x27 and 0x28
        // frames.
        if (mask < 0 || mask >= 102) return;
        CanProtocol.update(buffer, mask, CanBusState.slotValues[mask]);
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        int tmp;
        switch (data[offset]){
            case 0x20:{
                lastCode = data[offset + 2] & 0xff;
                // Look up the key code in the table
                int index = 0;
                // index ends on the matching row or at codeTable.length; only a match updates
                // matchIndex.
                while (index < codeTable.length) {
                    if(lastCode==codeTable[index][0]){
                        if(lastCode!=0){
                            matchIndex = index;
                        }
                        break;
                    }
                    index++;
                }
                // Codes 20, 21, 41 and 42 send a state-0 call byte-3 times, then one state-1 call.
                // Code 41 with count 2 sends (30, 0) twice and (30, 1) once.
                switch (lastCode) {
                    case 20:
                        for(int n = 0;n < (data[offset + 3] & 0xFF);++n){
                            CanbusKeys.sendKey(7, 0);
                        }
                        CanbusKeys.sendKey(7, 1);
                        break;
                    case 21:
                        for(int n = 0;n < (data[offset + 3] & 0xFF);++n){
                            CanbusKeys.sendKey(8, 0);
                        }
                        CanbusKeys.sendKey(8, 1);
                        break;
                    case 41:
                        for(int n = 0;n < (data[offset + 3] & 0xFF);++n){
                            CanbusKeys.sendKey(30, 0);
                        }
                        CanbusKeys.sendKey(30, 1);
                        break;
                    case 42:
                        for(int n = 0;n < (data[offset + 3] & 0xFF);++n){
                            CanbusKeys.sendKey(31, 0);
                        }
                        CanbusKeys.sendKey(31, 1);
                        break;
                    default:
                        // Any nonzero byte 3, not only 1, sends state 0 for the matched row. A 0
                        // sends state 1 for the remembered row and resets matchIndex to 255.
                        if ((data[offset + 3] & 0xff) != 0){
                            if (index < codeTable.length){
                                CanbusKeys.sendKey(codeTable[index][1], 0);
                            }
                        }else{
                            if (matchIndex < codeTable.length && matchIndex!=255) {
                                CanbusKeys.sendKey(codeTable[matchIndex][1], 1);
                            }
                            matchIndex = 255;
                        }
                        break;
                }
                break;
            }
            case 0x21:{
                int _fl = data[offset+2] & 0xFF;
                int _f = data[offset+3] & 0xFF;
                int _r = data[offset+7] & 0xFF;
                // Byte 2 bits 7, 6, 5, 4, 1 and 0 go to params 10, 11, 12, 53, 65 and 16; bits 3
                // and 2 are not read. Byte 3 bits 7 to 5 go to params 18 to 20, and its low nibble
                // goes to param 21.
                CanbusFactory.sendParam(10, (_fl >> 7) & 0x01);
                CanbusFactory.sendParam(11, (_fl >> 6) & 0x01);
                CanbusFactory.sendParam(12, (_fl >> 5) & 0x01);
                CanbusFactory.sendParam(53, (_fl >> 4) & 0x01);
                CanbusFactory.sendParam(65, (_fl >> 1) & 0x01);
                CanbusFactory.sendParam(16, (_fl >> 0) & 0x01);
                CanbusFactory.sendParam(18, (_f >> 7) & 0x01);
                CanbusFactory.sendParam(19, (_f >> 6) & 0x01);
                CanbusFactory.sendParam(20, (_f >> 5) & 0x01);
                CanbusFactory.sendParam(21, _f & 0x0F);
                
                // _fl and _f are reassigned to the temperature bytes, so this must stay after the
                // flag sends above. reversetemp swaps bytes 5 and 6.
                if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    _fl = data[offset+6] & 0xFF;
                    _f = data[offset+5] & 0xFF;
                }else{
                    _fl = data[offset+5] & 0xFF;
                    _f = data[offset+6] & 0xFF;
                }
                
                // 0 becomes -2, 31 becomes -3, 1 to 30 pass through, and anything else, such as
                // 45, becomes -1.
                if (_fl == 0) {
                    CanbusFactory.sendParam(27, -2);
                } else if (_fl == 31) {
                    CanbusFactory.sendParam(27, -3);
                } else if(_fl >= 1 && _fl <= 30){
                    CanbusFactory.sendParam(27, _fl);
                }else{
                    CanbusFactory.sendParam(27, -1);
                }

                if (_f == 0) {
                    CanbusFactory.sendParam(28, -2);
                } else if (_f == 31) {
                    CanbusFactory.sendParam(28, -3);
                } else if(_f >= 1 && _f <= 30){
                    CanbusFactory.sendParam(28, _f);
                }else{
                    CanbusFactory.sendParam(28, -1);
                }
                // Byte 7 holds two 2-bit fields: bits 4-5 go to param 29 and bits 0-1 to param 30.
                CanbusFactory.sendParam(29, (_r >> 4) & 0x03);
                CanbusFactory.sendParam(30, (_r >> 0) & 0x03);
                break;
            }
            case 0x28:
                // Bit 2 of byte 2 goes to param 100 and bits 0-1 to param 101.
                CanbusFactory.sendParam(100,(data[offset + 2] >> 2) & 0x01);
                CanbusFactory.sendParam(101,(data[offset + 2] >> 0) & 0x03);
                break;
            case 0x27:{
                tmp = data[offset+2] & 0xFF;
                int tmp1 = data[offset+3] & 0xFF;
                // 16-bit value with byte 3 as the high byte: bytes 0x10 and 0x02 give 0x0210,
                // which is 528.
                CanbusFactory.sendParam(98, ((tmp1 << 8)& 0xff00) | (tmp & 0xFF));
                CanbusFactory.sendParam(99, data[offset+4] & 0xFF);
                break;
            }
            case 0x30:{
                // The name spans length - 2 bytes from offset + 2 and is decoded with the platform
                // default charset.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                break;
            }
            case 0x7D:
                // Only frames with byte 2 equal to 1 pass bits 3 and 4 of byte 3 to updateStatus
                // and dispatch the whole byte as event 1049 tagged 11.
                if((data[offset+2] & 0xff) == 1){
                    CommandPackets.updateStatus((data[offset + 3] >> 3) & 0x01, (data[offset + 3] >> 4) & 0x01, 0);
                    CanProtocol.dispatch(CanBusState.widgetSlots, 1049,new int[]{11,data[offset+3] & 0xFF},null,null);
                }
                break;
        }
    }
}
