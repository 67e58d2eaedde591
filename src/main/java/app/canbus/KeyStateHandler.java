/*
 * Decodes CAN frames keyed by the byte at offset+1 into parameters sent through CanbusFactory. It
 * uses the same bit layout and reverseFlag swap as ClimateStateHandler, but at different byte
 * positions. Frames 0x11 and 0x73 are handled and all others are dropped.
 */
package app.canbus;

import app.ipc.ModuleData;
import app.ipc.Request;

public class KeyStateHandler extends BaseModule {

    @Override
    public void onInit() {}

    @Override
    public void sendValues(int cmd, int[] a, float[] b, String[] c) {}

    @Override
    public ModuleData queryState(int queryId, int[] a, float[] b, String[] c) { return null; }

    @Override
    public void parseFrame(byte[] frame, int offset, int len) {
        int id = frame[offset + 1] & 0xFF;
        switch (id) {
            case 0x11:
                byte bt5 = frame[offset + 11];

                // Uses the same swap rule as the climate frame but reads byte 11: any reverseFlag
                // other than 0 sends bit 7 to parameter 2 and bit 6 to parameter 1.
                if (CanBusState.reverseFlag == 0){
                    CanbusFactory.sendParam(1, (bt5>>7) & 0x01);
                    CanbusFactory.sendParam(2, (bt5>>6) & 0x01);
                } else {
                    CanbusFactory.sendParam(2, (bt5>>7) & 0x01);
                    CanbusFactory.sendParam(1, (bt5>>6) & 0x01);
                }

                CanbusFactory.sendParam(3, (bt5>>5) & 0x01);
                CanbusFactory.sendParam(4, (bt5>>4) & 0x01);
                CanbusFactory.sendParam(5, (bt5>>3) & 0x01);
                CanbusFactory.sendParam(0, (bt5>>2) & 0x01);

                byte bt6 = frame[offset + 6];
                byte bt7 = frame[offset + 7];
                // Bytes 6 and 7 are passed unsigned, each 0 to 255, as a pair together with the
                // constant 0x86.
                CanbusFactory.sendSteerAnglePair((bt6&0xFF), (bt7&0xFF), 0x86);
                break;

            case 0x73:
                CanbusFactory.sendParam(10, (frame[offset+2]>>6)&0x01);
                CanbusFactory.sendParam(11, (frame[offset+3]>>6)&0x01);
                byte bc7 = frame[offset + 6], d8 = frame[offset + 7];
                CanbusFactory.sendParam(20, (bc7>>6)&0x01);
                CanbusFactory.sendParam(19, (bc7>>5)&0x01);
                CanbusFactory.sendParam(18, (bc7>>4)&0x01);
                // Here the low four bits are kept, giving 0 to 15, and bytes 4 and 5 and the
                // two-bit mode field are not read.
                CanbusFactory.sendParam(21, bc7&0x0F);
                CanbusFactory.sendParam(24, (d8>>6)&0x01);
                CanbusFactory.sendParam(23, (d8>>5)&0x01);
                CanbusFactory.sendParam(22, (d8>>4)&0x01);
                CanbusFactory.sendParam(25, d8&0x0F);
                break;
        }
    }

    @Override
    public void registerCallbackWithMask(Request callback, int slot, int mask) {
        // Replays the cached slot value for slots 0 to 97 only.
        if (slot>=0 && slot<98)
            ServiceHub.CanProtocol.sendInts(callback, slot, CanBusState.slotValues[slot]);
    }

    @Override
    public void onRelease() {}
}
