/*
 * Decodes a six-byte raw frame format polled from RingBuffer, rebuilds it as a five-byte frame
 * with type byte 116 and passes that through parseFrame, which broadcasts its bits as
 * CanbusFactory parameters. onInit schedules pollTask only when CanBusState is enabled. Each poll
 * consumes six bytes, checks their sum, searches for a frame start, validates the candidate with
 * isFrameValid and calls decodeFrame. The static frameBuffer and validFrame arrays are shared by
 * all instances. unitFlag keeps its previous value when a frame's unit bits are 0.
 */
package app.canbus;

import app.ipc.ModuleData;
import app.ipc.Request;
import app.canbus2.CanbusKeys;
import app.canbus2.RingBuffer;
import app.settings.MainControl;
import app.util.ModuleCallbackList;

public class RadarDataParser extends BaseModule {
    /**
     * Only twelve bytes are used: the six peeked bytes are written twice, so a frame that starts
     * partway through them can still be read as six contiguous bytes.
     */
    public static byte[] frameBuffer = new byte[30];
    public static byte[] validFrame = new byte[30];
    /**
     * Set from bits 5..6 of byte 1 (0 gives 3, 1 gives 2, 2 gives 1) and forced to 0 when the gear
     * is 0.
     */
    public int driveMode = 0;
    public int flagC = 0;
    public int gearNumber = 0;
    public int flagE = 0;
    public int flagF = 0;
    public int flagG = 0;
    public int speedValue = 0;
    /**
     * Becomes 1 or 0 from unit bits 1 or 2; unit bits 0 leave the previous value.
     */
    public int unitFlag = 0;
    public int settingByte = 0;
    public int settingByte2 = 0;
    public int distanceValue = 0;

    @Override
    public void sendValues(int function, int[] values, float[] floatValues, String[] strings) {
    }

    @Override
    public void parseFrame(byte[] bArr, int startIndex, int packageLength) {
        if (!hasFrameBytes(bArr, startIndex, packageLength, 2)) {
            return;
        }
        byte firstDriveModeData = bArr[startIndex + 1];
        if (firstDriveModeData == 116 && hasFrameBytes(bArr, startIndex, packageLength, 4)) {
            firstDriveModeData = bArr[startIndex + 2];
            CanbusFactory.sendParam(10, (firstDriveModeData >> 7) & 1);
            CanbusFactory.sendParam(21, (firstDriveModeData >> 4) & 7);
            firstDriveModeData = (byte) (firstDriveModeData & 15);
            // The low nibble n is speed - 17 from decodeFrame: 0 sends -2, 1..14 send (n + 17) *
            // 10 (for example 5 gives 220), and 15 sends -3.
            if (firstDriveModeData == 0) {
                CanbusFactory.sendParam(27, -2);
            } else if (firstDriveModeData < 15) {
                CanbusFactory.sendParamArray(27, new int[]{(firstDriveModeData + 17) * 10});
            } else if (firstDriveModeData == 15) {
                CanbusFactory.sendParam(27, -3);
            } else {
                CanbusFactory.sendParam(27, -1);
            }

            firstDriveModeData = bArr[startIndex + 3];
            // Bit 3 sets param 12 to 1 and bit 2 sets it to 0; decodeFrame sets exactly one of
            // these bits, so only one branch runs for its frames.
            if ((firstDriveModeData & 8) != 0) {
                CanbusFactory.sendParam(12, 1);
            }
            if ((firstDriveModeData & 4) != 0) {
                CanbusFactory.sendParam(12, 0);
            }

            CanbusFactory.sendParam(18, (firstDriveModeData >> 7) & 1);
            CanbusFactory.sendParam(20, (firstDriveModeData >> 6) & 1);
            CanbusFactory.sendParamArray(19, new int[]{(firstDriveModeData >> 5) & 1});
            CanbusFactory.sendParam(65, (firstDriveModeData >> 5) & 1);
            CanbusFactory.sendParam(13, (firstDriveModeData >> 4) & 1);
            CanbusFactory.sendParam(11, (firstDriveModeData >> 1) & 1);
            CanbusFactory.sendParam(52, (firstDriveModeData >> 0) & 1);

        }
    }

    // Reads six bytes from the ring buffer, duplicates them and searches the doubled
    // window for a frame start (high bit clear followed by high bit set).
    @Override
    public void onPoll() {
        // Runs only with at least six bytes buffered, and the low byte of their sum must be 0x00
        // or 0x80 before any search.
        if ((RingBuffer.available() & 255) >= 6) {
            byte sum = 0;
            for (byte dataIndex = 0; dataIndex < 6; dataIndex = (byte) (dataIndex + 1)) {
                frameBuffer[dataIndex] = (byte) (RingBuffer.peek(dataIndex) & 255);
                frameBuffer[dataIndex + 6] = frameBuffer[dataIndex];
                sum = (byte) (sum + (frameBuffer[dataIndex] & 255));
            }
            int checkSum = sum & 255;
            if (checkSum == 0 || checkSum == 128) {
                byte kk = 5;
                // Tries kk = 5..10; on a match, bytes kk - 4 to kk + 1 become the candidate, so
                // the byte with bit 7 clear lands at index 4 and the one with it set at index 5.
                // Every matching position is validated and may be decoded.
                while (kk < 11) {
                    if ((frameBuffer[kk] & 0x80) == 0 && 128 == (frameBuffer[kk + 1] & 0x80)) {
                        byte tmpStartIndex = (byte) (kk - 4);
                        for (byte tmpIndex = tmpStartIndex; tmpIndex < tmpStartIndex + 6; tmpIndex = (byte) (tmpIndex + 1)) {
                            validFrame[tmpIndex - tmpStartIndex] = frameBuffer[tmpIndex];
                        }
                        if (isFrameValid() != 0) {
                            decodeFrame();
                        }
                    }
                    kk = (byte) (kk + 1);
                }
            }
            // Six bytes are consumed whether or not a frame was found, and the index wraps at
            // capacity.
            RingBuffer.readIndex = (RingBuffer.readIndex + 6) % RingBuffer.capacity;
        }
    }

    @Override
    public void onInit() {
        // Resets the ring buffer before scheduling, so polling starts from an empty buffer.
        if (CanBusState.isEnabled()) {
            RingBuffer.reset();
            CanbusKeys.schedule(this.pollTask);
        }
    }

    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            onPoll();
        }
    };

    @Override
    public void onRelease() {
        if (CanBusState.isEnabled()) {
            CanbusKeys.unschedule(this.pollTask);
        }
    }

    // Converts the raw frame into a 0x74 status message and feeds it back through parseFrame.
    public void decodeFrame() {
        byte[] sendData = new byte[5];
        byte modeBits = (byte) ((validFrame[1] & 96) >> 5);
        if (modeBits == 0) {
            this.driveMode = 3;
        } else if (modeBits == 1) {
            this.driveMode = 2;
        } else if (modeBits == 2) {
            this.driveMode = 1;
        }
        if ((validFrame[1] & 4) != 0) {
            this.flagC = 1;
        } else {
            this.flagC = 0;
        }
        this.gearNumber = validFrame[0] & 7;
        if ((validFrame[0] & 64) != 0) {
            this.flagE = 1;
        } else {
            this.flagE = 0;
        }
        if ((validFrame[0] & 32) != 0) {
            this.flagF = 1;
        } else {
            this.flagF = 0;
        }
        if ((validFrame[0] & 16) != 0) {
            this.flagG = 1;
        } else {
            this.flagG = 0;
        }
        byte bSpeed1Buffp = (byte) ((validFrame[2] & 24) >> 3);
        byte bSpeed1 = (byte) ((validFrame[3] & 120) >> 3);
        // Tens digit from bits 3..4 of byte 2 plus units from bits 3..6 of byte 3; isFrameValid
        // limits the sum to 18..32.
        this.speedValue = bSpeed1 + (bSpeed1Buffp * 10);
        byte unitBits = (byte) ((validFrame[2] & 6) >> 1);
        if (unitBits == 1) {
            this.unitFlag = 1;
        } else if (unitBits == 2) {
            this.unitFlag = 0;
        }
        sendData[0] = 0;
        sendData[1] = 0;
        if (this.gearNumber == 0) {
            this.driveMode = 0;
        }
        if (this.driveMode > 0) {
            sendData[0] = (byte) (sendData[0] + 128);
        }
        // Byte 0 of the rebuilt frame has bit 7 for any drive mode, the gear in bits 4..6 and
        // speed - 17 in the low nibble. Example: gear 3, speed 22 and mode 2 give 128 + 48 + 5 =
        // 181.
        sendData[0] = (byte) (sendData[0] + (this.gearNumber * 16));
        sendData[0] = (byte) (sendData[0] + (this.speedValue - 17));
        // Byte 1 carries flags E, F, G and C in bits 7..4, the unit in bit 2 (flag 1) or bit 3
        // (flag 0), and drive mode 2 or 1 in bit 0 or bit 1.
        if (this.flagE == 1) {
            sendData[1] = (byte) (sendData[1] + 128);
        }
        if (this.flagF == 1) {
            sendData[1] = (byte) (sendData[1] + 64);
        }
        if (this.flagG == 1) {
            sendData[1] = (byte) (sendData[1] + 32);
        }
        if (this.flagC == 1) {
            sendData[1] = (byte) (sendData[1] + 16);
        }
        if (this.unitFlag == 1) {
            sendData[1] = (byte) (sendData[1] + 4);
        } else {
            sendData[1] = (byte) (sendData[1] + 8);
        }
        if (this.driveMode == 2) {
            sendData[1] = (byte) (sendData[1] + 1);
        } else if (this.driveMode == 1) {
            sendData[1] = (byte) (sendData[1] + 2);
        }
        this.settingByte = sendData[0];
        this.settingByte2 = sendData[1];
        byte bDistance = (byte) (validFrame[4] & 127);
        this.distanceValue = bDistance;
        // Index 0 is not read by parseFrame; 116 at index 1 selects its only branch.
        sendData[0] = 3;
        sendData[1] = 116;
        sendData[2] = (byte) this.settingByte;
        sendData[3] = (byte) this.settingByte2;
        sendData[4] = 0;
        parseFrame(sendData, 0, 5);
        // Both branches equal 1000 + (b - 40) * 10, so b in 0..127 maps to 600..1870 (for example
        // 45 gives 1050); only b = 0, giving 600, is not forwarded.
        int distance = bDistance >= 40 ? ((bDistance - 40) * 10) + 1000 : 1000 - ((40 - bDistance) * 10);
        if (distance > 600) {
            MainControl.setDistance(distance);
        }
    }

    private static boolean hasFrameBytes(byte[] buffer, int offset, int length, int count) {
        return buffer != null && offset >= 0 && length >= count && count <= buffer.length - offset;
    }

    public byte isFrameValid() {
        // Returns 1 only when bytes 0..3 have bit 7 clear, byte 5 has it set, the units digit is
        // at most 9, the speed is 18..32, and neither the 2-bit mode field nor the unit field
        // equals 3.
        if ((validFrame[0] & 0x80) != 0) {
            return (byte) 0;
        } else if ((validFrame[1] & 0x80) != 0) {
            return (byte) 0;
        } else if ((validFrame[2] & 0x80) != 0) {
            return (byte) 0;
        } else if ((validFrame[3] & 0x80) != 0) {
            return (byte) 0;
        } else if (128 != (validFrame[5] & 0x80)) {
            return (byte) 0;
        } else if (((byte) ((validFrame[3] & 120) >> 3)) > 9) {
            return (byte) 0;
        }
        byte temp = (byte) ((((byte) ((validFrame[2] & 24) >> 3)) * 10) + ((byte) ((validFrame[3] & 120) >> 3)));
        if (temp < 18 || temp > 32) {
            return (byte) 0;
        }
        temp = (byte) ((validFrame[1] & 96) >> 5);
        if (temp == 3) {
            return (byte) 0;
        }
        temp = (byte) ((validFrame[2] & 6) >> 1);
        if (temp == 3) {
            return (byte) 0;
        }
        return (byte) 1;
    }

    @Override
    public void registerCallbackWithMask(Request request, int componentId, int subscriptionMask) {
        // Only ids 0..97 are answered, each with its current CanBusState.slotValues entry; other
        // ids are ignored.
        if (componentId >= 0 && componentId < 98) {
            ModuleCallbackList.sendInts(request, componentId, CanBusState.slotValues[componentId]);
        }
    }

    @Override
    public ModuleData queryState(int function, int[] args, float[] values, String[] strings) {
        return null;
    }
}
