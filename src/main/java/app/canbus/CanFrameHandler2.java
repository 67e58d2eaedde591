/*
 * Reassembles framed messages from the shared receive ring buffer and turns them into key,
 * climate, steering and parameter updates. onInit resets the ring buffer and queues refreshTask,
 * whose run calls onPoll. Each onPoll call looks at the bytes at readIndex, checks the 0xAA header
 * and an inverted additive checksum, stages a valid frame in RingBuffer.copy and hands it to
 * parseFrame. parseFrame dispatches on the opcode held at copy[0] and reads data from copy[2].
 * savedIndex carries the pressed key row between frames, so a later zero code can release the key
 * pressed earlier.
 */
package app.canbus;

public class CanFrameHandler2 extends BaseModule {

    public int index = 0;
    public int resetValue = 0xFF;
    public int inputValue;
    /**
     * Each row pairs an incoming code (column 0) with the key code passed to sendKey (column 1);
     * the lookup stops at the first row whose column 0 matches.
     */
    public int[][] mapping = {
            {1, 25},
            {2, 5},
            {3, 54},
            {4, 1},
            {5, 6},
            {6, 38},
            {7, 3},
            {8, 4},
            {9, 55},
            {10, 3},
            {11, 4},
            {12, 28},
            {13, 27},
            {14, 12},
            {15, 11},
            {16, 21},
            {17, 65},
            {18, 41},
            {19, 28},
            {20, 27},
            {21, 44},
            {22, 66},
            {23, 38},
            {24, 1},
            {25, 5},
            {26, 2},
            {27, 18},
            {28, 26},
            {29, 39}
    };

    /**
     * Row of mapping whose key was last pressed; set to 0xFF after its release, so repeated zero
     * codes send nothing more.
     */
    public int savedIndex;

    @Override
    public void onInit() {
        // While the bus state is disabled, nothing is reset or queued.
        if (CanBusState.isEnabled()) {
            CanCommands.RingBuffer.reset();
            CanCommands.BusSender.addToQueue(refreshTask);
        }
    }

    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            onPoll();
        }
    };

    // Frame layout: 0xAA, opcode, length, data..., inverted checksum
    @Override
    public void onPoll() {
        int available = CanCommands.RingBuffer.available();
        // A frame needs a header, opcode, length and checksum plus at least one more byte, so with
        // fewer than 5 buffered bytes the poll waits without consuming anything.
        if (available < 5) {
            return;
        }

        if (CanCommands.RingBuffer.peek(0) == (byte) 0xAA) {
            byte opcode = CanCommands.RingBuffer.peek(1);
            byte length = CanCommands.RingBuffer.peek(2);

            // If the declared length is not yet fully buffered, readIndex is left alone, so the
            // same header is examined again on a later poll.
            if (length + 3 <= available) {
                // The checksum adds opcode, length and each data byte as signed values; only its
                // low 8 bits, inverted, are compared with the received byte.
                int checksum = length + opcode;
                CanCommands.RingBuffer.count = checksum;

                int i = 0;
                // Copies length - 1 data bytes from buffer offset 3 into copy starting at index 2;
                // for example, length 3 copies peek(3) and peek(4) into copy[2] and copy[3].
                while (i < length - 1) {
                    CanCommands.RingBuffer.copy[i + 2] = CanCommands.RingBuffer.peek(i + 3);
                    checksum += CanCommands.RingBuffer.copy[i + 2];
                    i = (byte) (i + 1);
                }

                // After the loop, i equals length - 1 (or 0 when length is 0 or less), so i + 3
                // indexes the checksum byte; for length 3 that is peek(5).
                i = i + 3;
                char expected = (char) (~checksum & 255);
                char received = (char) (CanCommands.RingBuffer.peek(i) & 0xFF);

                // On a match the frame is dispatched and readIndex moves past it; on a mismatch
                // only the header byte is skipped, so the search for the next frame starts one
                // byte later.
                if (expected == received) {
                    // copy[0] and copy[1] are filled just before dispatch, so parseFrame sees
                    // opcode, length and data in one array.
                    CanCommands.RingBuffer.copy[0] = opcode;
                    CanCommands.RingBuffer.copy[1] = length;
                    parseFrame(CanCommands.RingBuffer.copy, 0, length + 1);
                    CanCommands.RingBuffer.readIndex = (CanCommands.RingBuffer.readIndex + length + 2) % CanCommands.RingBuffer.capacity;
                } else {
                    CanCommands.RingBuffer.readIndex = (CanCommands.RingBuffer.readIndex + 1) % CanCommands.RingBuffer.capacity;
                }
            }
        } else {
            // Bytes that are not the 0xAA header are dropped one at a time.
            CanCommands.RingBuffer.readIndex = (CanCommands.RingBuffer.readIndex + 1) % CanCommands.RingBuffer.capacity;
        }
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        // frame[offset] is the opcode, and the first data byte sits at offset + 2.
        switch (frame[offset]) {
            case 0x01: {
                if (CanBusState.isEnabled()) {
                    // Codes 0x81-0x85 and 0xB1-0xB5 carry a repeat count; the 0x30 bits are set
                    // only in the 0xB1 range, which selects the divisor.
                    if (((frame[offset + 2] & 0xFF) >= 0x81 && (frame[offset + 2] & 0xFF) <= 0x85) ||
                        ((frame[offset + 2] & 0xFF) >= 0xB1 && (frame[offset + 2] & 0xFF) <= 0xB5)) {
                        int divisor;
                        if (((frame[offset + 2] & 0xFF) & 0x30) != 0) {
                            divisor = 176;
                        } else {
                            divisor = -128;
                        }

                        // Java's remainder keeps the dividend's sign, so 0x83 (131) % -128 gives 3
                        // and 0xB3 (179) % 176 gives 3. So 0xB3 sends bus code 0 three times and
                        // 0x83 calls stepUp three times.
                        byte repeatCount = (byte) (((frame[offset + 2] & 0xFF) % divisor));
                        byte step;
                        if (divisor == 176) {
                            for (step = 0; step < repeatCount; step = (byte) (step + 1)) {
                                CanCommands.BusSender.sendBusCode(0);
                            }
                        } else {
                            for (step = 0; step < repeatCount; step = (byte) (step + 1)) {
                                AppContext.AirControl.stepUp();
                            }
                        }
                    } else if (((frame[offset + 2] & 0xFF) >= 0x91 && (frame[offset + 2] & 0xFF) <= 0x95) ||
                               ((frame[offset + 2] & 0xFF) >= 0xA1 && (frame[offset + 2] & 0xFF) <= 0xA5)) {
                        int divisor;
                        // Bit 0x10 is set only in the 0x91 range: 0x93 (147) % 144 gives 3
                        // stepDown calls, while 0xA3 (163) % 160 gives 3 bus words.
                        if (((frame[offset + 2] & 0xFF) & 0x10) != 0) {
                            divisor = 144;
                        } else {
                            divisor = 160;
                        }

                        byte repeatCount = (byte) (((frame[offset + 2] & 0xFF) % divisor));
                        byte step;
                        if (divisor == 160) {
                            for (step = 0; step < repeatCount; step = (byte) (step + 1)) {
                                CanCommands.BusSender.sendBusWord(0);
                            }
                        } else {
                            for (step = 0; step < repeatCount; step = (byte) (step + 1)) {
                                AppContext.AirControl.stepDown();
                            }
                        }
                    }
                    // The raw code is also looked up in mapping; the counted codes above are not
                    // in its column 0, so they send no key.
                    inputValue = frame[offset + 2] & 0xFF;

                    int matchIdx;
                    for (matchIdx = 0; matchIdx < mapping.length; matchIdx = (byte) (matchIdx + 1)) {
                        if (inputValue == mapping[matchIdx][0]) {
                            if (inputValue != 0) {
                                savedIndex = matchIdx;
                            }
                            break;
                        }
                    }

                    // A nonzero matched code presses its key (second argument 0), and a zero code
                    // releases the key at savedIndex (argument 1). For example, code 5 presses key
                    // 6, and a following 0 releases key 6.
                    if (inputValue != 0) {
                        if (matchIdx < mapping.length) {
                            CanCommands.BusSender.sendKey(mapping[matchIdx][1], 0);
                        }
                    } else if (inputValue == 0) {
                        if (savedIndex < mapping.length && savedIndex != 0xFF) {
                            CanCommands.BusSender.sendKey(mapping[savedIndex][1], 1);
                        }
                        savedIndex = 0xFF;
                    }
                }
                break;
            }
            case 0x02: {
                // Steering frames are forwarded whether or not the bus state is enabled.
                byte byteData = frame[offset + 2];
                CanbusFactory.sendSteerAngleSigned8(byteData, false, 35);
                break;
            }
            case 0x04: {
                if (CanBusState.isEnabled()) {
                    // Four consecutive data bytes each pass through toCanCode before reaching the
                    // climate setters.
                    AppContext.AirControl.setFanLevel(toCanCode(frame[offset + 2] & 0xFF));
                    AppContext.AirControl.setAirFlow(toCanCode(frame[offset + 3] & 0xFF));
                    AppContext.AirControl.setRearLevel(toCanCode(frame[offset + 4] & 0xFF));
                    AppContext.AirControl.setTempLevel(toCanCode(frame[offset + 5] & 0xFF));
                }
                break;
            }
            case 0x05: {
                byte dataByte = frame[offset + 2];
                // The low nibble minus one is published before the enabled check, so a zero nibble
                // yields -1.
                CanbusFactory.sendParam(1013, (dataByte & 15) - 1);
                if (CanBusState.isEnabled()) {
                    if ((dataByte & 128) == 0) {
                        // Applies only when bit 7 is clear: the low 7 bits count tens above 1000,
                        // so 0x05 gives 1050.
                        int timeValue = (dataByte & 127) * 10 + 1000;
                        if (timeValue > 600) {
                            AppContext.AirControl.setTimeValue(timeValue);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Translates steps 1-7 to the codes below, and any other value, including 0 and negatives, to
     * 10; for example, 4 gives 5.
     */
    public static byte toCanCode(int step) {
        byte canCode;
        switch (step) {
            case 1:
                canCode = 0;
                break;
            case 2:
                canCode = 1;
                break;
            case 3:
                canCode = 3;
                break;
            case 4:
                canCode = 5;
                break;
            case 5:
                canCode = 6;
                break;
            case 6:
                canCode = 7;
                break;
            case 7:
                canCode = 9;
                break;
            default:
                canCode = 10;
        }
        return canCode;
    }


    @Override
    public CanbusLib.CanResult queryState(int type, int[] params, float[] values, String[] strings) {
        return null;
    }

    @Override
    public void sendValues(int type, int[] params, float[] values, String[] strings) {
    }

    @Override
    public void registerCallbackWithMask(CanbusLib.BusBuffer request, int arg2, int arg3) {
    }

    @Override
    public void onRelease() {}
}
