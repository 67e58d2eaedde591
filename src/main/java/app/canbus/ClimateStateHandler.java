/*
 * Decodes incoming CAN frames into numbered parameters pushed through CanbusFactory.sendParam,
 * dispatching on the byte at offset+1. Frame ids 0x72 and 0x73 are handled and all others are
 * ignored. Most values are single bits masked out of fixed byte positions, and a few are small
 * fields or lookups. CanBusState.reverseFlag and a system property can swap which source feeds a
 * pair of parameters, and registration replays one cached slot from CanBusState.slotValues.
 */
package app.canbus;

import android.os.SystemProperties;
import app.ipc.ModuleData;
import app.ipc.Request;

public class ClimateStateHandler extends BaseModule {

    @Override
    public void onInit() {
        // Fills the inherited settings object with type 1, where ModeSwitchHandler uses type 0
        // with the same other values.
        settings.callback = null;
        settings.type = 1;
        settings.interval = 1;
        settings.flag = 0;
        settings.priority = 0;
    }

    @Override
    public void sendValues(int slot, int[] a, float[] b, String[] c) {}

    @Override
    public ModuleData queryState(int queryId, int[] a, float[] b, String[] c) { return null; }

    @Override
    public void parseFrame(byte[] frame, int offset, int len) {
        // The frame id is the second byte, and & 0xFF keeps ids of 0x80 and above positive, since
        // Java bytes are signed.
        int id = frame[offset + 1] & 0xFF;
        switch (id) {
            case 0x72:
                byte bt15 = frame[offset + 16];

                // With reverseFlag 0, bit 7 of byte 16 goes to parameter 1 and bit 6 to parameter
                // 2, and any other value swaps them; example: bt15 0x80 sets parameter 1 to 1
                // normally, but parameter 2 when reversed.
                if (CanBusState.reverseFlag == 0){
                    CanbusFactory.sendParam(1, (bt15>>7) & 0x01);
                    CanbusFactory.sendParam(2, (bt15>>6) & 0x01);
                } else {
                    CanbusFactory.sendParam(1, (bt15>>6) & 0x01);
                    CanbusFactory.sendParam(2, (bt15>>7) & 0x01);
                }

                // Bits 5 to 2 go to parameters 3, 4, 5 and 0, and the & 0x01 after each shift
                // drops sign-extended bits.
                CanbusFactory.sendParam(3, (bt15>>5) & 0x01);
                CanbusFactory.sendParam(4, (bt15>>4) & 0x01);
                CanbusFactory.sendParam(5, (bt15>>3) & 0x01);
                CanbusFactory.sendParam(0, (bt15>>2) & 0x01);
                break;

            case 0x73:
                CanbusFactory.sendParam(10, (frame[offset+2]>>6)&0x01);
                // Two-bit mode: 0 -> 1, 1 -> 0, 3 -> 2
                int b3 = (frame[offset + 2] >> 4) & 0x03;
                // A field value of 2 matches no case, so parameter 12 is not sent for that frame.
                switch (b3){
                    case 0: CanbusFactory.sendParam(12, 1); break;
                    case 1: CanbusFactory.sendParam(12, 0); break;
                    case 3: CanbusFactory.sendParam(12, 2); break;
                }
                byte bc5k = frame[offset + 3];
                CanbusFactory.sendParam(11, (bc5k>>6)&0x01);
                CanbusFactory.sendParam(16, (bc5k>>4)&0x01);
                CanbusFactory.sendParam(65, (bc5k>>5)&0x01);
                byte PitchB = frame[offset + 4];
                byte RollB = frame[offset + 5];
                // The two temperature bytes may be swapped by a system property
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)){
                    PitchB = frame[offset + 5];
                    RollB = frame[offset + 4];
                }
                int pittch=PitchB & 0xFF;
                int roll=RollB & 0xFF;
                // 1 and 29 map to -2 and -3, 2..28 are scaled in steps of 5 from 185
                switch (pittch) {
	            case 1:CanbusFactory.sendParam(27,-2);break;
		    case 29:CanbusFactory.sendParam(27,-3);break;
		    default:if(pittch>=2 && pittch<=28) CanbusFactory.sendParam(27,((pittch-2)*5)+185); break;
                }
                switch (roll) {
	            case 1:CanbusFactory.sendParam(28,-2);break;
		    case 29:CanbusFactory.sendParam(28,-3);break;
		    default:if(roll>=2 && roll<=28) CanbusFactory.sendParam(28,((roll-2)*5)+185);break;
                }
                // Bytes 6 and 7 share one layout: bits 6, 5 and 4 are flags and the low three bits
                // a 0 to 7 value, sent to parameters 20, 19, 18 and 21, then 24, 23, 22 and 25.
                byte bc7b = frame[offset + 6], d8b = frame[offset + 7];
                CanbusFactory.sendParam(20, (bc7b>>6)&0x01);
                CanbusFactory.sendParam(19, (bc7b>>5)&0x01);
                CanbusFactory.sendParam(18, (bc7b>>4)&0x01);
                CanbusFactory.sendParam(21, bc7b&0x07);
                CanbusFactory.sendParam(24, (d8b>>6)&0x01);
                CanbusFactory.sendParam(23, (d8b>>5)&0x01);
                CanbusFactory.sendParam(22, (d8b>>4)&0x01);
                CanbusFactory.sendParam(25, d8b&0x07);
                break;
        }
    }

    @Override
    public void registerCallbackWithMask(Request callback, int slot, int mask) {
        // Only slots 0 to 97 get a reply, carrying the value cached in CanBusState.slotValues;
        // other slots and the mask are ignored.
        if (slot>=0 && slot<98)
            ServiceHub.CanProtocol.sendInts(callback, slot, CanBusState.slotValues[slot]);
    }

    @Override
    public void onRelease() {}
}
