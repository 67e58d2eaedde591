/*
 * Handles a second set of bus frames, chosen by the first byte. Frame 3 sets the cabin
 * temperature, 6 maps key codes through valueTable into BusSender key events, 20 sets the radar
 * state from one bit, 27 scales four air values, and 36 forwards the steering byte. Every case
 * except 36 is skipped while the bus is disabled. The other overrides are empty or return null, so
 * parseFrame carries all of the class's behaviour.
 */
package app.canbus;

import app.canbus2.BusSender;
import app.canbus2.CanbusState;
import app.settings.AirControl;
import app.ipc.BusBuffer;
import app.ipc.CanResult;

public class SecondaryCanbusPage extends BaseModule {

    public int rawValue = 0;
    /**
     * Table index of the last nonzero key code found; the path for any action other than 1 reads
     * this rather than the current lookup.
     */
    public int currentIndex;
    /**
     * Rows are [key code in frame 6, key event].
     */
    public int[][] valueTable = {
        { 1, 12 }, { 2, 18 }, { 3, 3 }, { 4, 4 }, { 5, 8 }, { 6, 7 }, { 7, 5 }
    };

    @Override
    public void onInit() {
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void registerCallbackWithMask(BusBuffer buf, int slot, int flag) {
    }

    @Override
    public CanResult queryState(int func, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void sendValues(int func, int[] ints, float[] floats, String[] strings) {
    }

    @Override
    public void parseFrame(byte[] raw, int offset, int len) {
        // Read as a signed byte; the command values compared here are all below 0x80.
        int cmd = raw[offset];
        if (cmd != 3) {
            if (cmd != 6) {
                if (cmd != 20) {
                    switch (cmd) {
                        case 27:
                            if (CanBusState.isEnabled()) {
                                byte level = raw[offset + 2];
                                byte flow = raw[offset + 3];
                                byte rear = raw[offset + 4];
                                byte defrost = raw[offset + 5];
                                // Each byte is masked to 0..255 before scaling.
                                AirControl.setFanLevel(CanbusState.scaleValue(level & 0xFF));
                                AirControl.setAirFlow(CanbusState.scaleValue(flow & 0xFF));
                                AirControl.setRearLevel(CanbusState.scaleValue(rear & 0xFF));
                                AirControl.setDefrostLevel(CanbusState.scaleValue(defrost & 0xFF));
                            }
                            return;
                        case 36:
                            // Bytes of 0x80 and above take the delta call with 128; smaller ones
                            // take the raw call.
                            if ((raw[offset + 2] & 0xFF) >= 0x80) {
                                CanbusFactory.sendSteerAngleDelta(
                                        raw[offset + 2], 0, 128, true, 50);
                                return;
                            } else {
                                CanbusFactory.sendSteerAngleRaw(raw[offset + 2], 0, 0, 50);
                                return;
                            }
                        default:
                            return;
                    }
                } else {
                    if (!CanBusState.isEnabled())
                        return;
                    // Only bit 7 of byte 2 is used.
                    if ((raw[offset + 2] & 0x80) != 0) {
                        CanbusFactory.setRadarState(1);
                    } else {
                        CanbusFactory.setRadarState(0);
                    }
                    return;
                }
            } else {
                if (!CanBusState.isEnabled())
                    return;
                byte b1 = raw[offset + 2];
                byte b2 = raw[offset + 3];
                rawValue = b1 & 0xFF;
                // Example: code 3 stops at i = 2 and stores 2 in currentIndex, so action 1 then
                // sends event 3 with 0.
                int i = 0;
                while (i < valueTable.length) {
                    if (rawValue != valueTable[i][0]) {
                        i++;
                        continue;
                    }
                    if (rawValue != 0)
                        currentIndex = i;
                    break;
                }
                int action = b2 & 0xFF;
                if (action == 1) {
                    if (i < valueTable.length) {
                        BusSender.sendKey(valueTable[i][1], 0);
                    }
                    return;
                }
                // Any action other than 1 sends the event saved in currentIndex with 1, not the
                // one found for this frame.
                if (i <= valueTable.length) {
                    BusSender.sendKey(valueTable[currentIndex][1], 1);
                }
                return;
            }
        } else {
            if (!CanBusState.isEnabled())
                return;
            byte high = raw[offset + 2];
            byte low = raw[offset + 3];
            // Big-endian value; e.g. bytes 0x01 0x2C give 300, which is sent as 300 * 10 + 1000 =
            // 4000.
            int temp = (low & 0xFF) | (high << 8 & 0xFF00);
            AirControl.setTemperature(temp * 10 + 1000);
        }
    }
}
