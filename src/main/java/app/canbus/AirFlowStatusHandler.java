/*
 * Decodes incoming bus frames, chosen by the first byte at offset, into a signed steering report,
 * key events, status bits, four levels, four values and a temperature. parseFrame holds all the
 * behavior; the lifecycle, query, send and callback overrides do nothing. Key frames share
 * lastValue and matchedIndex across calls, so a frame with a nonzero state byte records a table
 * index that a later frame with a zero state byte sends again. Frames 0x20 to 0x23 are ignored
 * unless CanbusFactory.isEnabled() returns true, while 0x35 and 0x24 are always handled.
 */
package app.canbus;

import app.AirControl;
import commands.BusSender;
import model.BusBuffer;
import model.CanResult;

/**
 * CAN frame handler for key events, status bits, level values and a temperature value.
 */
public class AirFlowStatusHandler extends BaseModule {

    /**
     * Unsigned key value from the latest 0x20 frame that passed the enabled check.
     */
    public int lastValue = 0;
    /**
     * Table index of the last matched key value; it starts at 0, so a zero-state frame before any
     * match sends the first pair's code, 7.
     */
    public int matchedIndex;

    /**
     * Pairs of (received key value, key code to send).
     */
    public int[][] pairTable = {
            {0x01, 7},
            {0x02, 8},
            {0x03, 3},
            {0x04, 4},
            {0x07, 2},
            {0x0E, 34},
            {0x0F, 35},
            {0x10, 32},
            {0x11, 33},
            {0x12, 29},
            {0x14, 2},

            {0xF0, 7},
            {0xF1, 8},
            {0x34, 21},
            {0x33, 1},
            {0x3F, 0},
            {0x54, 11},
            {0x57, 1},
            {0x5A, 12},
            {0x5B, 25},
            {0x56, 39},
    };

    /**
     * Converts a raw value to a level; 0 maps to 15.
     */
    public final int convertLevel(int rawVal) {
        // Zero gives 0x0F; otherwise integer division by three, for example raw 9 gives 3, raw 2
        // gives 0 and raw 255 gives 85.
        return rawVal == 0 ? 0x0F : rawVal * 10 / 30;
    }

    @Override
    public void onInit() {
        // no periodic tasks
    }

    @Override
    public void onRelease() {
        // no-op
    }

    @Override
    public CanResult queryState(int groupId, int[] commandArgs, float[] floatArgs, String[] strArgs) {
        return null;
    }

    @Override
    public void sendValues(int groupId, int[] intArgs, float[] floatArgs, String[] strArgs) {
    }

    @Override
    public void registerCallbackWithMask(BusBuffer ipcBuffer, int settingKey, int callbackData) {
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // The first byte is read signed, which still matches every case label because all of them
        // are below 0x80.
        int frameId = data[offset];
        switch (frameId) {
            case 0x35:
                // Bytes two and three are passed as they are, with the flag and constant
                // unchanged, so the reporter builds the signed 16-bit angle from them.
                CanbusReporter.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], true, 0x3138);
                break;

            case 0x20:
                if (!CanbusFactory.isEnabled()) {
                    break;
                }
                byte secondByte = data[offset + 2];
                byte thirdByte  = data[offset + 3];
                lastValue = secondByte & 0xFF;
                int pairIndex = 0;
                // Linear search where the first matching row wins; when nothing matches, pairIndex
                // ends equal to pairTable.length. Several received values share one code, such as
                // 0x07 and 0x14, which both give 2.
                while (pairIndex < pairTable.length) {
                    if (lastValue == pairTable[pairIndex][0]) {
                        if (lastValue != 0) {
                            matchedIndex = pairIndex;
                        }
                        break;
                    }
                    pairIndex++;
                }
                int indicatorOn = thirdByte & 0xFF;
                // A nonzero state byte sends the matched code with 0, and sends nothing for an
                // unknown key value.
                if (indicatorOn != 0) {
                    if (pairIndex < pairTable.length) {
                        BusSender.sendKey(pairTable[pairIndex][1], 0);
                    }
                } else if (pairIndex <= pairTable.length) {
                    // pairIndex never exceeds the table length, so a zero state byte always
                    // resends the code at matchedIndex with 1, even when this frame's key value
                    // was not found.
                    int idx = matchedIndex;
                    BusSender.sendKey(pairTable[idx][1], 1);
                }
                break;

            case 0x24:
                // When steeringSwap is 1, bits 7 and 6 of byte two are reported as params 1 and 2
                // in reversed order; the other three bits keep fixed params.
                int flagSwap = CanbusFactory.steeringSwap;
                byte flagByte = data[offset + 2];
                if (flagSwap == 1) {
                    CanbusReporter.sendParam(1, (flagByte >> 7) & 1);
                    CanbusReporter.sendParam(2, (flagByte >> 6) & 1);
                } else {
                    CanbusReporter.sendParam(1, (flagByte >> 6) & 1);
                    CanbusReporter.sendParam(2, (flagByte >> 7) & 1);
                }
                CanbusReporter.sendParam(4, (flagByte >> 5) & 1);
                CanbusReporter.sendParam(3, (flagByte >> 4) & 1);
                CanbusReporter.sendParam(5, (flagByte >> 3) & 1);
                break;

            case 0x22:
                if (!CanbusFactory.isEnabled()) {
                    break;
                }
                // Bytes two to five are masked to unsigned before scaling, so 0xFF becomes 85
                // rather than a negative level.
                AirControl.setFirstLevel(convertLevel(data[offset + 2] & 0xFF));
                AirControl.setSecondLevel(convertLevel(data[offset + 3] & 0xFF));
                AirControl.setThirdLevel(convertLevel(data[offset + 4] & 0xFF));
                AirControl.setFourthLevel(convertLevel(data[offset + 5] & 0xFF));
                break;

            case 0x23:
                if (!CanbusFactory.isEnabled()) {
                    break;
                }
                AirControl.setFirstValue(convertLevel(data[offset + 2] & 0xFF));
                AirControl.setSecondValue(convertLevel(data[offset + 3] & 0xFF));
                AirControl.setThirdValue(convertLevel(data[offset + 4] & 0xFF));
                AirControl.setFourthValue(convertLevel(data[offset + 5] & 0xFF));
                break;

            case 0x21:
                if (!CanbusFactory.isEnabled()) {
                    break;
                }
                if (!CanbusFactory.isEnabled()) {
                    break;
                }
                byte raw = data[offset + 7];
                int tempScaled;
                // Signed byte value, scaled by 10 around 1000
                if ((raw & 0x80) != 0) {
                    // For a negative byte, ~raw + 1 is its magnitude, so 0xFB (-5) gives 1000 - 50
                    // = 950. A positive byte such as 0x14 (20) gives 1200, so the result is always
                    // 1000 + 10 × signed value.
                    tempScaled = 1000 - (~raw + 1) * 10;
                } else {
                    tempScaled = (raw & 0xFF) * 10 + 1000;
                }
                AirControl.setTemperature(tempScaled);
                break;
        }
    }
}
