/*
 * Decodes incoming bus frames and routes them to several outputs. parseFrame switches on the frame
 * type byte and turns key frames into BusSender key events, bit-field and steering frames into
 * CanbusFactory slots, turn-light bits into CanbusState calls, and an equalizer frame into
 * AudioSettings levels scaled to two thirds. Key state lives in value and lastIndex, while sent
 * records that a 0x7D steering frame has arrived, so 0x30 frames are skipped from then on. onInit
 * registers a start task with system events, onRelease removes it and drops queued poll runs, and
 * registerCallbackWithMask reports slots 0 to 97.
 */
package app.canbus;

import android.os.SystemProperties;
import cancommands.BusSender;
import cancommands.CanbusState;
import canbuslib.BusBuffer;
import canbuslib.CanResult;
import phone.PhoneStatus;
import platform.AudioSettings;
import platform.SystemEvents;
import sender.CommandSender;
import servicehub.CanProtocol;

public class CanbusMessageHandlerB extends BaseModule {
    public int value = 0;
    public int lastIndex;
    // Bus key code -> key code passed to BusSender.sendKey
    public int[][] table = new int[][]{
            {1, 7},
            {2, 8},
            {3, 3},
            {4, 4},
            {5, -1},
            {6, 12},
            {7, 2},
            {8, 13},
            {50, 1},
            {128, 21},
            {129, 0},
            {130, 5},
            {131, 1},
            {132, 64},
            {133, 21},
            {134, 54},
            {135, 3},
            {136, 16},
            {137, 4},
            {241, 8},
            {242, 7},
            {243, 30},
            {244, 31}
    };
    /**
     * Set by the first 0x7D subtype 8 frame and never cleared in this class.
     */
    public boolean sent = false;

    public CanbusMessageHandlerB() {
    }

    @Override
    public void onInit() {
        settings.packageNames = null;
        settings.doorDisplay = 1;
        settings.airDisplay = 1;
        settings.radarDisplay = 0;

        settings.tireDisplay = 0;
        settings.trackDisplay = 0;
        settings.extraDisplay = 0;
        settings.reportFlags = 0;

        SystemEvents.listeners.add(CanbusState.startTask, 1);
    }

    /**
     * Type 1005 sends ints[0] - 1 as a one-byte command, so a value of 3 goes out as 2; other
     * types do nothing.
     */
    @Override
    public void sendValues(int type, int[] ints, float[] floats, String[] strings) {
        if (type == 1005) {
            int frequency = ints[0];
            CommandSender.send(0xe3, 0x84, 1, frequency - 1);
        }
    }

    /**
     * Integer division truncates: 15 gives 10, 7 gives 14 / 3 = 4, and 1 gives 0.
     */
    public static int toTwoThirds(int value) {
        return (value * 2) / 3;
    }

    /**
     * bytes[offset] is the frame type and fields start at offset + 2; lengths are not checked, so
     * frames must be long enough for their case, and unknown types are ignored.
     */
    @Override
    public void parseFrame(byte[] bytes, int offset,
                                   int length) {
        switch (bytes[offset]) {
            case 0x21: {
                int v1 = (bytes[offset + 2]) & 0xFF;
                value = v1;

                int i = 0;
                // The lookup runs for every 0x21 frame, press or release, so lastIndex follows the
                // latest listed code; i ends at table.length when no row matches.
                for (i = 0; i < table.length; i++) {
                    if ((value == table[i][0])) {
                        if(value != 0) {
                            lastIndex = i;
                        }
                        break;
                    }
                }
                switch (value) {
                    // Codes 0xF1 to 0xF4 carry a repeat count in byte 3: with count 3 the key goes
                    // down three times, then up once, and count 0 sends only the release.
                    case 0xF1: {
                        int p1 = bytes[offset + 3] & 0xFF;
                        for(int k = 0; k < p1; k ++) {
                            BusSender.sendKey(8, 0);
                        }
                        BusSender.sendKey(8, 1);
                    }
                    break;
                    case 0xF2: {
                        int p1 = bytes[offset + 3] & 0xFF;
                        for(int k = 0; k < p1; k ++) {
                            BusSender.sendKey(7, 0);
                        }
                        BusSender.sendKey(7, 1);
                    }
                    break;
                    case 0xF3: {
                        int p1 = bytes[offset + 3] & 0xFF;
                        for(int k = 0; k < p1; k ++) {
                            BusSender.sendKey(30, 0);
                        }
                        BusSender.sendKey(30, 1);
                    }
                    break;
                    case 0xF4: {
                        int p1 = bytes[offset + 3] & 0xFF;
                        for(int k = 0; k < p1; k ++) {
                        BusSender.sendKey(31, 0);
                        }
                        BusSender.sendKey(31, 1);
                    }
                    break;
                    case 0x05:
                    // The key sent on press depends on the phone call state
                    int p1 = bytes[offset + 3] & 0xFF;
                    // Only a press does anything here, sending down and up at once, so the
                    // matching release frame sends nothing; callState 3 and 5 both give key 26.
                    if (p1 == 1) {
                        switch (PhoneStatus.callState) {
                            case 3:
                                BusSender.sendKey(26, 0);
                                BusSender.sendKey(26, 1);
                                break;
                            case 4:
                                BusSender.sendKey(18, 0);
                                BusSender.sendKey(18, 1);
                                break;
                            case 5:
                                BusSender.sendKey(26, 0);
                                BusSender.sendKey(26, 1);
                                break;
                            default:
                                BusSender.sendKey(13, 0);
                                BusSender.sendKey(13, 1);
                                break;
                        }
                    }
                    break;

                    default:
                        // 1 = key pressed, 0 = key released (releases the last pressed key)
                        p1 = bytes[offset + 3] & 0xFF;
                        // p1 is declared in the 0x05 case and only assigned here, which compiles
                        // because all cases share one scope; removing that case or placing it
                        // after the default breaks compilation.
                        if(p1==1){
                            if(i < table.length) {
                            BusSender.sendKey(table[i][1], 0);
                            }
                        }
                        else if (p1 == 0) {
                            // The release uses the last pressed row, which the lookup above has
                            // already moved to this frame's code if that code is listed.
                            p1 = lastIndex;
                            if(p1 < table.length && lastIndex != 0xFF) {
                                BusSender.sendKey(table[p1][1], 1);
                            }
                            lastIndex = 255;
                        }

                        break;


                }
            }
            break;

            case 0x22: {
                int v1 = bytes[offset + 2] & 0xFF;

                // With reverseFlag 0, bit 7 of byte 2 goes to slot 1 and bit 6 to slot 2; any
                // other value swaps them, so 0x80 sets slot 1 in one case and slot 2 in the other.
                // Bits 5, 4 and 3 always go to slots 3, 4 and 5.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2,(v1 >> 6) & 0x01);//leftFront
                    CanbusFactory.sendParam(1,(v1 >> 7) & 0x01);
                } else {
                    CanbusFactory.sendParam(2,(v1 >> 7) & 0x01);//leftFront
                    CanbusFactory.sendParam(1,(v1 >> 6) & 0x01);
                }
                CanbusFactory.sendParam(4,(v1 >> 4) & 0x01);//leftBack
                CanbusFactory.sendParam(3,(v1 >> 5) & 0x01);
                CanbusFactory.sendParam(5,(v1 >> 3) & 0x01);
                break;
            }

            case 0x23: {
                byte statusByte = bytes[offset + 2];
                byte modeByte = bytes[offset + 3];
                byte firstLevel = bytes[offset + 4];
                byte secondLevel = bytes[offset + 5];
                 CanbusFactory.sendParam(10,(statusByte >> 7) & 0x01);
                CanbusFactory.sendParam(11,(statusByte >> 6) & 0x01);
                CanbusFactory.sendParam(12,(statusByte >> 5) & 0x01);
                 // Mode 4 gives 1 in slots 18, 20 and 65 and 0 in slots 19 and 16, mode 6 sets
                 // only slot 16, and modes 0 or 7 and above clear all five; modeByte is signed, so
                 // values from 0x80 up are negative and also clear them.
                 CanbusFactory.sendParam(18,(modeByte == 4 || modeByte == 5) ? 1 : 0);
                 CanbusFactory.sendParam(19,(modeByte == 1 || modeByte == 2) ? 1 : 0);
                 CanbusFactory.sendParam(20,(modeByte == 2 || modeByte == 3 || modeByte == 4) ? 1 : 0);
                 CanbusFactory.sendParam(65,(modeByte == 4 || modeByte == 5) ? 1 : 0);
                 CanbusFactory.sendParam(16,(modeByte == 6) ? 1 : 0);
                 CanbusFactory.sendParam(21,firstLevel & 0xff);
                 CanbusFactory.sendParam(27,secondLevel & 0xff);
            }
            break;

            case 0x30: {
                // Ignored once 0x7D frames have delivered a steering angle
                if (sent) break;
                CanbusFactory.sendSteerAngleDelta(bytes[offset + 3],bytes[offset + 2],7818,false,6000);
                break;
            }

            case 0x7D:
            {
                int p1 = bytes[offset + 2] & 0xFF;
                switch (p1) {
                    case 8:
                        sent = true;
                  CanbusFactory.sendSteerAngleSigned16(bytes[offset + 3],bytes[offset + 4],true,540);
                        break;
                    case 0x01: {
                        // The property, 0 when unset, picks which of two setters receives bits 3
                        // and 4 of byte 3.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            CanbusState.setTurnLights(
                                    ((bytes[offset + 3]) >> 3) & 0x1,
                                    ((bytes[offset + 3]) >> 4) & 0x1,
                                    0);
                        } else {
                            CanbusState.setTurnLightsAlternate(
                                    ((bytes[offset + 3]) >> 3) & 0x1,
                                    ((bytes[offset + 3]) >> 4) & 0x1,
                                    0);
                        }
                    }
                    break;
                    case 3: {
                        // Bytes 3 and 4 form a little-endian 16-bit value, divided by 100 with
                        // truncation: 0x10 then 0x27 gives 10000 and k = 100, while 0x0F 0x00
                        // gives k = 0.
                        int k = (((bytes[offset + 3] & 0xFF) | ((bytes[offset + 4] << 8) & 0xFF00)) / 100);
                        CanbusFactory.sendParam(0x407,k);
                        CanProtocol.broadcast(CanBusState.widgetSlots,0x419,new int[]{1,k},null,null);
                    }
                    break;
                }
            }
            break;

            case 0x7F: {
                // The name is the length - 2 bytes after the header, decoded with the platform
                // default charset.
                String name = new String(bytes, offset + 2, length - 2);
                CanbusFactory.setDisplayName(name);
                break;
            }

            case 0x24: {
                int v1 = bytes[offset + 2] & 0xFF;
                // Each level is a 4-bit nibble scaled by toTwoThirds into 0 to 10: byte 2 = 0xF6
                // gives bass 10 and treble 4.
                AudioSettings.setBass(toTwoThirds((v1 >> 4) & 0xF));
                AudioSettings.setTreble(toTwoThirds((v1 >> 0) & 0xF));
                v1 = bytes[offset + 3] & 0xFF;
                AudioSettings.setMiddle(toTwoThirds((v1 >> 4) & 0xF));
                v1 = bytes[offset + 4] & 0xFF;
                // Byte 4's high nibble sets both front and rear level, and loudness takes the low
                // nibble of byte 3, whose high nibble sets middle.
                AudioSettings.setFrontLevel(toTwoThirds((v1 >> 4) & 0xF));
                AudioSettings.setRearLevel(toTwoThirds((v1 >> 4) & 0xF));
                v1 = bytes[offset + 3] & 0xFF;
                AudioSettings.setLoudness(toTwoThirds((v1 >> 0) & 0xF));
                break;
            }
        }
    }

    /**
     * Removes the start task added in onInit and drops any queued CanbusState.pollTask runs.
     */
    @Override
    public void onRelease() {
        SystemEvents.listeners.remove(CanbusState.startTask);
        BusSender.removeCallbacks(CanbusState.pollTask);
    }


    /**
     * Answers only params 0 to 97 with their stored slot values; any other param is ignored.
     */
    @Override
    public void registerCallbackWithMask(BusBuffer buffer, int param, int value) {

        if (param >= 0 && param < 98) {
            CanProtocol.notifyCallback(buffer, param, CanBusState.slotValues[param]);
        }
    }

    @Override
    public CanResult queryState(int param, int[] value, float[] floatArray, String[] stringArray) {
        return null;
    }
}
