/*
 * Decodes one bus frame type (118) into single-bit and four-bit parameters, and answers callback
 * registrations from the shared slot values. Its settings are fixed in onInit, and it ignores
 * queries and sends.
 */
package app.canbus;

import canbuslib.BusBuffer;
import canbuslib.CanResult;
import servicehub.CanProtocol;

public class StatusModule extends BaseModule {
    @Override
    public CanResult queryState(int code, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void sendValues(int code, int[] ints, float[] floats, String[] strings) {
    }

    @Override
    public void onInit() {
        this.settings.packages = null;
        this.settings.enabledFlag = 0;
        this.settings.priority = 1;
        this.settings.startMode = 0;
        this.settings.flag = 0;
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void registerCallbackWithMask(BusBuffer outBuffer, int id, int newMask) {
        // Only ids 0 through 97 get their slot value sent back; others are ignored.
        if (id >= 0 && id < 98) {
            CanProtocol.sendInts(outBuffer, id, CanBusState.slotValues[id]);
        }
    }

    @Override
    public void parseFrame(byte[] buffer, int startByte, int frameLen) {
        switch (buffer[startByte + 1]) {
            case 118:
                // Bit 6 of byte 2 feeds parameter 10; from byte 6, bits 7, 4, 5 and 6 feed
                // parameters 65, 18, 19 and 20, and the low four bits feed parameter 21.
                CanbusFactory.sendParam(10, (buffer[startByte + 2] >> 6) & 1);
                byte status = buffer[startByte + 6];
                CanbusFactory.sendParam(65, (status >> 7) & 1);
                CanbusFactory.sendParam(18, (status >> 4) & 1);
                CanbusFactory.sendParam(19, (status >> 5) & 1);
                CanbusFactory.sendParam(20, (status >> 6) & 1);
                CanbusFactory.sendParam(21, status & 15);
                return;
            default:
                return;
        }
    }
}
