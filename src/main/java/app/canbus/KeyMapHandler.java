/*
 * Decodes a second set of CAN frame types into key events, climate-panel updates, door and
 * parameter bits, a steering angle, display text and vehicle values, and forwards two outgoing
 * commands to the MCU. Key frames of type 32 use a table with press and release tracking, except
 * codes 20 to 23, which repeat a press as many times as the state byte says. Climate frames 34 and
 * 35 act only while CanBusState.isEnabled() is true. The event bus runs startRunnable, which
 * schedules repeatRunnable, and repeatRunnable sends an MCU request a fixed number of times and
 * then cancels itself. onRelease undoes both.
 */
package app.canbus;

import app.bus.BusBuffer;
import app.bus.CanResult;
import app.context.AirControl;
import app.context.EventBus;
import app.context.SourceState;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.mcu.CommandSender;
import app.protocol.CanProtocol;

public class KeyMapHandler extends BaseModule {
    /**
     * Row of codeTable whose key is still pressed, or 255 after its release has been sent; it
     * starts at 0.
     */
    public int matchedIndex;
    public int lastCode = 0;
    // Pairs of {CAN key code, system key code}
    public int[][] codeTable = new int[][]{new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 4}, new int[]{4, 3}, new int[]{6, 13}, new int[]{7, 2}, new int[]{8, 18}, new int[]{9, 26}, new int[]{10, 1}, new int[]{11, 12}, new int[]{12, 0}, new int[]{13, 38}, new int[]{14, 5}, new int[]{15, 34}, new int[]{16, 35}, new int[]{17, 32}, new int[]{18, 33}, new int[]{19, 29}, new int[]{20, 7}, new int[]{21, 8}, new int[]{22, 31}, new int[]{23, 30}, new int[]{24, 24}, new int[]{25, 54}, new int[]{26, 18}, new int[]{27, 6}, new int[]{28, 9}};

    /**
     * Runs left for repeatRunnable. startRunnable sets it to 5, which gives four sends before the
     * task stops.
     */
    public int pressCountdown = 0;

    @Override
    public void onInit() {
        EventBus.bus.register(startRunnable, 1);
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.priority = 1;
        this.settings.autoStart = 0;
        this.settings.keepAlive = 1;
        this.settings.hidden = 0;
        this.settings.resumeOnBoot = 1;
        this.settings.restartOnCrash = 0;
    }

    @Override
    public void sendValues(int cmd, int[] ai, float[] af, String[] as) {
        switch (cmd) {
            case 0:
                CommandSender.sendMcuData(227, 144, 2, ai[0], ai[1]);
                break;
            case 1:
                CommandSender.sendMcuData(227, 227, 1, ai[0]);
                break;
        }
    }

    @Override
    public CanResult queryState(int cmd, int[] ai, float[] af, String[] as) {
        return null;
    }

    @Override
    public void registerCallbackWithMask(BusBuffer disp, int id, int arg) {
        // Only ids 0..10 are answered with their slot values.
        if (id >= 0 && id < 11) {
            CanProtocol.sendInts(disp, id, CanBusState.slotValues[id]);
        }
    }

    @Override
    public void parseFrame(byte[] array, int idx, int len) {
        switch (array[idx]) {
            case 32: {
                int code = array[idx + 2];
                int state = array[idx + 3];
                this.lastCode = code & 255;
                // Index of the matching table entry, or the table length when none matches
                int temp = 0;
                // The lookup runs for every code, so codes 20 to 23 also set matchedIndex to rows
                // 18 to 21. That row stays pending until a release frame for another code sends
                // its key up.
                for (; temp < this.codeTable.length; temp++) {
                    if (this.lastCode == this.codeTable[temp][0]) {
                        if (this.lastCode != 0) {
                            this.matchedIndex = temp;
                        }
                        break;
                    }
                }
                // Every branch of this switch returns, so case 32 never falls through into case
                // 34.
                switch (this.lastCode) {
                    case 20: {
                        // Here the state byte is a count, not a press flag. Example: state 3 sends
                        // three presses of key 7 and then one release, while state 0 sends only
                        // the release.
                        for (int i = 0; i < (state & 255); i++) {
                            CanbusKeys.sendKey(7, 0);
                        }

                        CanbusKeys.sendKey(7, 1);
                        return;
                    }
                    case 21: {
                        for (int i = 0; i < (state & 255); i++) {
                            CanbusKeys.sendKey(8, 0);
                        }

                        CanbusKeys.sendKey(8, 1);
                        return;
                    }
                    case 22: {
                        for (int i = 0; i < (state & 255); i++) {
                            CanbusKeys.sendKey(31, 0);
                        }

                        CanbusKeys.sendKey(31, 1);
                        return;
                    }
                    case 23: {
                        for (int i = 0; i < (state & 255); i++) {
                            CanbusKeys.sendKey(30, 0);
                        }

                        CanbusKeys.sendKey(30, 1);
                        return;
                    }
                    default: {
                        // The default branch uses the shared scheme: state 1 presses the matched
                        // row's key, and state 0 releases the stored row's key and sets
                        // matchedIndex to 255.
                        if ((state & 255) == 1) {
                            if (temp < this.codeTable.length) {
                                CanbusKeys.sendKey(this.codeTable[temp][1], 0);
                            }
                        } else if ((state & 255) == 0 && this.matchedIndex < this.codeTable.length && matchedIndex != 255) {
                            CanbusKeys.sendKey(this.codeTable[this.matchedIndex][1], 1);
                            matchedIndex = 255;
                        }

                        return;
                    }
                }
            }
            case 34: {
                if (CanBusState.isEnabled()) {
                    AirControl.setFanLevel(CommandPackets.encodeDelay(array[idx + 2] & 255));
                    AirControl.setAirFlow(CommandPackets.encodeDelay(array[idx + 3] & 255));
                    AirControl.setRearLevel(CommandPackets.encodeDelay(array[idx + 4] & 255));
                    AirControl.setAcLevel(CommandPackets.encodeDelay(array[idx + 5] & 255));
                }
                break;
            }
            case 35: {
                if (CanBusState.isEnabled()) {
                    int a = array[idx + 2] & 255;
                    int b = array[idx + 3] & 255;
                    int c = array[idx + 4] & 255;
                    int d = array[idx + 5] & 255;
                    // Any frame with all four bytes at 0 clears the blank state. A change from the
                    // cached values sets blank state 1 and schedules countdownTask with countdownK
                    // at 4, but only while muteState is 0. The cache is then updated whether or
                    // not anything changed.
                    if (a == 0 && b == 0 && c == 0 && d == 0) {
                        AirControl.setBlankState(0);
                    } else if ((CommandPackets.defaultLevelG != a) || (CommandPackets.defaultLevelH != b) || (CommandPackets.defaultLevelI != c) || (CommandPackets.defaultLevelJ != d)) {
                        if (SourceState.muteState == 0) {
                            AirControl.setBlankState(1);
                            CommandPackets.countdownK = 4;
                            CanbusKeys.schedule(CommandPackets.countdownTask);
                        }
                    }

                    CommandPackets.defaultLevelG = a;
                    CommandPackets.defaultLevelH = b;
                    CommandPackets.defaultLevelI = c;
                    CommandPackets.defaultLevelJ = d;
                    AirControl.setTempLeft(CommandPackets.encodeDelay(array[idx + 2] & 255));
                    AirControl.setTempRight(CommandPackets.encodeDelay(array[idx + 3] & 255));
                    AirControl.setSeatLeft(CommandPackets.encodeDelay(array[idx + 4] & 255));
                    AirControl.setSeatRight(CommandPackets.encodeDelay(array[idx + 5] & 255));
                }
                break;
            }
            case 36: {
                int state = array[idx + 2];
                // reverseFlag swaps which of bits 6 and 7 feeds parameter 1 and which feeds
                // parameter 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, state >> 6 & 1);
                    CanbusFactory.sendParam(2, state >> 7 & 1);
                } else {
                    CanbusFactory.sendParam(1, state >> 7 & 1);
                    CanbusFactory.sendParam(2, state >> 6 & 1);
                }

                CanbusFactory.sendParam(4, state >> 5 & 1);
                CanbusFactory.sendParam(3, state >> 4 & 1);
                CanbusFactory.sendParam(5, state >> 3 & 1);
                // Bit 2 goes to parameter 0, and bit 6 of the next byte sets the arm-back-car
                // state.
                CanbusFactory.sendParam(0, state >> 2 & 1);
                int storage = array[idx + 3];
                CanbusFactory.setArmBackCar(storage >> 6 & 1);
                break;
            }
            case 41:
                // Bytes idx+2 and idx+3 are passed signed, together with fixed arguments.
                CanbusFactory.sendSteerAngleSigned16(array[idx + 2], array[idx + 3], false, 3600);
                break;
            case 48: {
                // The text starts at idx+2 and is len-2 bytes long, decoded with the default
                // charset. len must be at least 2 and must stay within the array.
                String text = new String(array, idx + 2, len - 2);
                CanbusFactory.setDisplayName(text);
                break;
            }
            case 53: {
                // Parameter 7 is a big-endian 16-bit value from bytes 4 and 5, and parameter 8 is
                // a 24-bit value from bytes 9 to 11. Masking each shifted byte stops sign bits
                // from spreading into the higher bits.
                CanbusFactory.sendParam(7, array[idx + 4] << 8 & 65280 | array[idx + 5] & 255);
                CanbusFactory.sendParam(8, array[idx + 9] << 16 & 16711680 | array[idx + 10] << 8 & 65280 | array[idx + 11] & 255);
                CanbusFactory.sendParam(10, new int[]{array[idx + 12] >> 6 & 1});
                int adcTemp = array[idx + 8] & 255;
                // Bit 7 of byte 12 picks the formula. When it is set, the result is byte 8 times 9
                // plus 600, with bit 28 also set; otherwise it is byte 8 times 5 plus 600.
                // Example: 20 with bit 7 clear gives 700.
                AirControl.setTempDisplay(((array[idx + 12] >> 7 & 1) == 1) ? ((0x10000000 | adcTemp * 9 + 600) & ~0) : (adcTemp * 5 + 600));
                break;
            }
        }

    }

    @Override
    public void onRelease() {
        // Undoes the onInit registration and stops repeatRunnable if it is still scheduled.
        EventBus.bus.unregister(startRunnable);
        CanbusKeys.cancel(repeatRunnable);
    }

    // Starts the repeating request with a fresh countdown
    public Runnable startRunnable = new Runnable() {
        @Override
        public void run() {
            // The countdown is set to 5 right after scheduling.
            CanbusKeys.schedule(repeatRunnable);
            pressCountdown = 5;
        }
    };

    // Sends the request until the countdown runs out, then stops itself
    public Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {
            // Pre-decrement means the runs that see 4, 3, 2 and 1 send the request, and the run
            // that reaches 0 stops the task. Each send passes accOn, and the second request is
            // added only while accOn is 1.
            if (--pressCountdown > 0) {
                CommandSender.sendMcuData(227, 129, 1, SourceState.accOn);
                if (SourceState.accOn == 1) {
                    CommandSender.sendMcuData(227, 144, 2, 53, 0);
                }
            } else {
                // Resetting the countdown to 5 leaves the next start with four sends again.
                CanbusKeys.cancel(repeatRunnable);
                pressCountdown = 5;
            }
        }
    };
}
