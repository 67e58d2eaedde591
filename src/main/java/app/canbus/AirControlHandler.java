/*
 * Turns incoming bus frames into key events, five on/off parameters and a cabin temperature,
 * choosing the handling by the byte at msg[from + 1]. For key frames, codeTable maps a bus command
 * code to a key code. The matched row is kept in selectedIndex, so a later release frame sends the
 * release for the same key. Key and temperature frames are acted on only while
 * CanBusState.isEnabled() is true. registerCallbackWithMask pushes stored slot values for codes 0
 * to 8 into an output buffer.
 */
package app.canbus;

import appcontext.AirControl;
import appcontext.SourceState;
import app.bluetooth.BtState;
import commands.BusSender;
import ipc.BusBuffer;
import ipc.CanResult;
import servicehub.CanProtocol;

public class AirControlHandler extends BaseModule {
    public int selectedIndex;
    public int commandType = 0;
    /**
     * Column 0 is the bus command code and column 1 the key code given to BusSender.sendKey; the
     * search is linear and the first matching row wins.
     */
    public int [][] codeTable = {
            {0x01, 7},
            {0x02, 8},
            {0x03, 4},
            {0x04, 3},
            {0x05, 16},
            {0x06, 12},
            {0x07, 2},
            {0x08, 67},
            {0x09, 68},
            {0x0a, 29},
            {0x0b, 1},
    };


    @Override
    public void onInit() {
        // Fixed module settings: no packages, auto start on, keep alive off, CAN bus required.
        ModuleSettings settings = this.settings;
        settings.packages = null;
        settings.autoStart = 1;
        settings.keepAlive = 0;
        settings.requiresCanbus = 1;
        settings.priority = 0;
    }

    @Override
    public void parseFrame(byte[] msg, int from, int len) {

        switch (msg[from + 1]) {
            case 0x20: {
                if (CanBusState.isEnabled()) {
                    byte b2 = msg[from + 2];
                    byte b3 = msg[from + 3];
                    commandType = b2 & 0xFF;
                    int i = 0;
                    // If no row matches, the loop ends with i equal to codeTable.length, and the
                    // default branch uses that to skip the press.
                    for (i = 0; i < codeTable.length; i++) {
                        if (commandType != codeTable[i][0]) {
                            continue;
                        }
                        if (commandType != 0) {
                            selectedIndex = i;
                        }
                        break;
                    }
                    // Codes 0x05 and 0x06 act only on b3 == 1 and send a press and a release at
                    // once, so they never touch the release path below.
                    switch (commandType) {
                        case 0x05: {
                            if ((b3 & 0xFF) == 1) {
                                // Source ids 8 and 10 get key 0x10; every other source gets key
                                // 0x0d.
                                if(SourceState.sourceId == 8 || SourceState.sourceId == 10){
                                    BusSender.sendKey(0x10, 0);
                                    BusSender.sendKey(0x10, 1);
                                } else{
                                    BusSender.sendKey(0x0d, 0);
                                    BusSender.sendKey(0x0d, 1);
                                }
                            }
                            break;
                        }
                        case 0x06: {
                            if ((b3 & 0xFF) == 1) {
                                // Phone states 3 and 5 give key 0x1a, state 4 gives 0x12, and any
                                // other state gives 0x0c.
                                if(BtState.phoneState == 3 || BtState.phoneState == 5){
                                    BusSender.sendKey(0x1a, 0);
                                    BusSender.sendKey(0x1a, 1);
                                } else if(BtState.phoneState == 4){
                                    BusSender.sendKey(0x12, 0);
                                    BusSender.sendKey(0x12, 1);
                                }else{
                                    BusSender.sendKey(0x0c, 0);
                                    BusSender.sendKey(0x0c, 1);
                                }
                            }
                            break;
                        }
                        default: {
                            // Any nonzero b3 is a press and any zero b3 is a release. For example,
                            // command 0x03 with b3 = 1 finds row 2 and sends sendKey(4, 0); the
                            // next frame with b3 = 0 sends sendKey(4, 1).
                            if ((b3 & 0xFF) != 0) {
                                if (i < codeTable.length) {
                                    BusSender.sendKey(this.codeTable[i][1], 0);
                                }
                                break;
                            } else if ((b3 & 0xFF) == 0) {
                                if (selectedIndex < codeTable.length && selectedIndex != 0xFF) {
                                    BusSender.sendKey(this.codeTable[selectedIndex][1], 1);
                                }
                                // Resetting to 0xFF makes a repeated release frame send nothing.
                                selectedIndex = 0xFF;
                            }
                        }
                    }
                }
                break;
            }
            case (byte) 0xD0: {
                // Bits 0 to 4 become parameters 1 to 5. For example, b2 = 0x06 gives parameter 1 =
                // 0 and parameter 2 = 1 when reverseFlag is 0, and the two values swap when it is
                // not 0.
                int b2 = msg[from + 2] & 0xFF;
                if(CanBusState.reverseFlag == 0){
                    CanbusFactory.sendParam(1, b2 >> 0 & 0x01);
                    CanbusFactory.sendParam(2, b2 >> 1 & 0x01);
                }else{
                    CanbusFactory.sendParam(1, b2 >> 1 & 0x01);
                    CanbusFactory.sendParam(2, b2 >> 0 & 0x01);
                }
                CanbusFactory.sendParam(4, b2 >> 3 & 0x01);
                CanbusFactory.sendParam(3, b2 >> 2 & 0x01);
                CanbusFactory.sendParam(5, b2 >> 4 & 0x01);
                break;
            }
            case (byte) 0xA0: {
                if (CanBusState.isEnabled()) {
                    int tempHi = msg[from + 3] & 0xff;
                    byte temptLo = msg[from + 2];
                    int cabinTenths;
                    int tenthsBase;
                    // The low 7 bits of tempHi are tenths above or below 1000. For example, tempHi
                    // 0x85 gives tenthsBase 50, so the result is 1050 when temptLo is 0 and 950
                    // otherwise.
                    if (temptLo == 0) {
                        tenthsBase = 10 * (tempHi & 0x7f);
                        cabinTenths = tenthsBase + 1000;
                    } else {
                        tenthsBase = 10 * (tempHi & 0x7f);
                        cabinTenths = 1000 - tenthsBase;
                    }
                    AirControl.setTempTenths(cabinTenths);
                }
                break;
            }
            default:
                break;

        }

    }

    @Override
    public void sendValues(int id, int[] ivs, float[] fvs, String[] svs) {
    }

    @Override
    public CanResult queryState(int id, int[] ivs, float[] fvs, String[] svs) {
        return null;
    }
    
    @Override
    public void onRelease() {
    }

    @Override
    public void registerCallbackWithMask(BusBuffer out, int code, int mask) {
        // The range check keeps the slotValues lookup to codes 0 to 8; other codes are ignored.
        if(code >= 0 && code < 9) {
            CanProtocol.sendInts(out, code, CanBusState.slotValues[code]);
        }
    }
}
