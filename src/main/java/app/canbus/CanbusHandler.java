/*
 * Turns incoming bus frames into key events, parameter updates, HandlerMain readings and a display
 * name, and sends status frames back through ToolkitDev.writeMcu. parseFrame dispatches on the
 * frame's type byte. For key frames it looks the code up in mappingTable and sends the matching
 * system code to CanbusKeys as a press or a release. The static send* methods each build a payload
 * and prefix it with 227 before writing it. onInit hooks countdownTask and refreshTask to a queue,
 * two timers and radio frequency and band events, so these reports follow those events, and
 * onRelease unhooks the same five registrations. Key handling keeps state between frames in
 * lastIndex, activeIndex and tickCounter.
 */
package app.canbus;
import module.radio.EventRadio;
import module.dvd.DataDvd;
import module.sound.DataSound;
import module.radio.DataRadio;

import util.ModuleCallbackList;
import app.canbus2.CanbusKeys;
import app.sound.EqChannels;
import app.sound.EqState;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;
import module.main.DataMain;
import module.main.HandlerMain;

public class CanbusHandler extends BaseModule {
    // pairs of {CAN key code, system key code}
    public int[][] mappingTable = {{1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 18}, {6, 26}, {7, -1}, {8, 4}, {9, 3}, {11, 2}, {15, 29}, {17, 27}, {18, 28}, {19, 1}, {22, 5}, {23, 28}, {24, 27}, {25, 3}, {26, 4}, {36, 29}, {37, 6}, {38, 2}, {39, 25}, {40, 2}};
    /**
     * Last key code read from a type-17 frame, as an unsigned value from 0 to 255.
     */
    public int rawValue = 0;

    /**
     * Last key code read from a type-33 frame, also unsigned.
     */
    public int modeValue = 0;
    /**
     * Number of countdownTask runs left before it sends the source status; at 0, every run sends.
     * For example, with 2 the first run leaves 1 and sends nothing, and the second run reaches 0
     * and sends.
     */
    public int countdown = 0;

    /**
     * Builds a 13-byte payload from disc presence, track number and play time, then writes 14
     * values with the 227 header in front. Bytes that are not set stay 32, and data[0] is the
     * payload length minus two (13 − 2 = 11), as in the other senders.
     */
    public static void sendClockStatus() {
        int[] outData = new int[14];
        int i = 0;
        byte[] data = new byte[13];
        for (int i2 = 0; i2 < 13; i2++) {
            data[i2] = 32;
        }
        data[0] = 11;
        data[1] = (byte) -92;
        data[2] = 15;
        // Byte 3 is 64 when DataDvd reports a disc and 0 otherwise.
        if (DataDvd.sExistDiscOnDvd != 0) {
            data[3] = 64;
        } else {
            data[3] = 0;
        }
        data[4] = 64;
        // Only the low 8 bits of the track number are sent, here and again at byte 11, so track
        // 300 goes out as 44.
        data[5] = (byte) (DataMain.sTrack & 0xff);
        data[6] = 0;
        // Play time is split into minutes and seconds, so 125 becomes 2 and 5. The byte cast keeps
        // only the low 8 bits of the minutes.
        data[7] = (byte) (DataMain.sPlayTime / 60);
        data[8] = (byte) (DataMain.sPlayTime % 60);
        data[9] = 32;
        data[10] = 32;
        data[11] = (byte) (DataMain.sTrack & 0xff);
        data[12] = 0;
        outData[0] = 227;
        // Copies the payload after the header. Casting back to byte stores values above 127 as
        // negative ints, so data[1] arrives as -92.
        while (i < 13) {
            int next = i + 1;
            outData[next] = (byte) (data[i] & 0xff);
            i = next;
        }
        ToolkitDev.writeMcu(outData);
    }

    /**
     * Builds the 8-byte payload sent for app id 1: a band class, the frequency and a preset slot.
     */
    public static void sendDeviceStatus() {
        int[] outData = new int[9];
        int i = 0;
        byte[] data = new byte[8];
        for (int i2 = 0; i2 < 8; i2++) {
            data[i2] = 32;
        }
        data[0] = 6;
        data[1] = (byte) -94;
        // Band 65536 gives 1, and 65537 or 65538 give 2. Any other value, including 0 and 1, gives
        // 4.
        if (DataRadio.sBand - 65536 == 0) {
            data[2] = 1;
        } else if (1 == DataRadio.sBand - 65536 || 2 == DataRadio.sBand - 65536) {
            data[2] = 2;
        } else {
            data[2] = 4;
        }
        // The frequency goes low byte first, so 0x2A30 is sent as 0x30 and then 0x2A. Bits above
        // 16 are dropped.
        data[3] = (byte) (DataRadio.sFreq & 0xff);
        data[4] = (byte) ((DataRadio.sFreq >> 8) & 0xff);
        // The channel's low byte is folded into the range 0–6. Non-zero multiples of 6 give 6 and
        // other values give their remainder, so 12 → 6, 7 → 1 and 0 → 0.
        if ((DataRadio.sChannel & 0xff) % 6 == 0 && (DataRadio.sChannel & 0xff) != 0) {
            data[5] = 6;
        } else {
            data[5] = (byte) ((DataRadio.sChannel & 0xff) % 6);
        }
        data[6] = 0;
        data[7] = 0;
        outData[0] = 227;
        while (i < 8) {
            int next = i + 1;
            outData[next] = (byte) (data[i] & 0xff);
            i = next;
        }
        ToolkitDev.writeMcu(outData);
    }

    /**
     * Top bit of the mode and status byte: 128 only while DataMain.sMcuOn is 1.
     */
    public static int getSwitchBit() {
        return DataMain.sMcuOn == 1 ? 128 : 0;
    }

    /**
     * Always sends the status report first. It then sends the radio payload for app id 1 or the
     * disc payload for app id 4, and other app ids get the status report only.
     */
    public static void sendSourceStatus() {
        sendStatusReport();
        switch (DataMain.sAppId) {
            case 1:
                sendDeviceStatus();
                return;
            case 4:
                sendClockStatus();
                return;
            default:
                return;
        }
    }

    /**
     * App ids 0, 3, 5–8 and 10 give 5, and app id 2 gives 10. App id 1 uses the band (65536 → 1,
     * 65537 → 2, 65538 → 3, 0 → 4, 1 → 5, other → 0), and app id 4 uses the device type (1 → 7, 2
     * → 14, 3 → 13, other → 2). App ids not listed give 0.
     */
    public static int getModeCode() {
        int modeCode = 0;
        switch (DataMain.sAppId) {
            case 0:
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
                modeCode = 5;
                break;
            case 1:
                if (DataRadio.sBand - 65536 == 0) {
                    modeCode = 1;
                    break;
                } else if (1 == DataRadio.sBand - 65536) {
                    modeCode = 2;
                    break;
                } else if (2 == DataRadio.sBand - 65536) {
                    modeCode = 3;
                    break;
                } else if (0 + DataRadio.sBand == 0) {
                    modeCode = 4;
                    break;
                } else if (1 == DataRadio.sBand - 0) {
                    modeCode = 5;
                    break;
                }
                break;
            case 2:
                modeCode = 10;
                break;
            case 4:
                if (DataDvd.sDeviceType == 1) {
                    modeCode = 7;
                    break;
                } else if (DataDvd.sDeviceType == 2) {
                    modeCode = 14;
                    break;
                } else if (DataDvd.sDeviceType == 3) {
                    modeCode = 13;
                    break;
                } else {
                    modeCode = 2;
                    break;
                }
        }
        // When sHostBackcar is 1 the code is 5, whatever the app id.
        return DataMain.sHostBackcar != 1 ? modeCode : 5;
    }

    /**
     * Press gate for type-17 keys. At 0 it lets a press through; any other value blocks further
     * presses until delayTask or a release resets it to 0.
     */
    public byte tickCounter = 0;
    // stops the key repeat after a few ticks
    public Runnable delayTask = new Runnable() {
        @Override
        public void run() {
            // A press sets the counter to 1, so the counter passes 5 on the fifth run. That run
            // cancels the task and reopens the gate.
            int mCount = tickCounter + 1;
            tickCounter = (byte) mCount;
            if (mCount > 5) {
                CanbusKeys.removeCallbacks(delayTask);
                tickCounter = 0;
            }
        }
    };


    /**
     * 255 marks "no pending key". Both fields start at 255.
     */
    public int lastIndex = 255;
    /**
     * lastIndex tracks the pending type-17 key and activeIndex the pending type-33 key. Each holds
     * a mappingTable row, so the release sends the same system code as the press.
     */
    public int activeIndex = 255;

    /**
     * Same as sendStatusReport except byte 2, which ORs in 32 here instead of 64.
     */
    public static void sendModeReport() {
        int[] outData = new int[6];
        int i = 0;
        int[] data = new int[5];
        for (int i2 = 0; i2 < 5; i2++) {
            data[i2] = 32;
        }
        data[0] = 3;
        data[1] = (byte) -95;
        data[2] = (byte) (getSwitchBit() | 32);
        data[3] = (byte) getModeCode();
        // Volume is capped at 30, so 35 is sent as 30.
        data[4] = DataSound.sVolDst;
        if (data[4] > 30) {
            data[4] = 30;
        }
        outData[0] = 227;
        while (i < 5) {
            int next = i + 1;
            outData[next] = (byte) (data[i] & 0xff);
            i = next;
        }
        ToolkitDev.writeMcu(outData);
    }

    /**
     * Byte 2 is the switch bit ORed with 64, giving 192 when sMcuOn is 1 and 64 otherwise.
     */
    public static void sendStatusReport() {
        int[] outData = new int[6];
        int i = 0;
        int[] data = new int[5];
        for (int i2 = 0; i2 < 5; i2++) {
            data[i2] = 32;
        }
        data[0] = 3;
        data[1] = (byte) -95;
        data[2] = (byte) (getSwitchBit() | 64);
        data[3] = (byte) getModeCode();
        data[4] = DataSound.sVolDst;
        if (data[4] > 30) {
            data[4] = 30;
        }
        outData[0] = 227;
        while (i < 5) {
            int next = i + 1;
            outData[next] = (byte) (data[i] & 0xff);
            i = next;
        }
        ToolkitDev.writeMcu(outData);
    }

    /**
     * Decrements countdown toward 0 and sends the source status whenever it is at 0. onInit
     * registers it on queue J and on radio frequency and band events.
     */
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            int i = countdown;
            if (i > 0) {
                countdown = i - 1;
            }
            if (countdown == 0) {
                sendSourceStatus();
            }
        }
    };

    /**
     * Resends the mode report each time either EqChannels timer fires it.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            sendModeReport();
        }
    };

    @Override
    public void onInit() {
        // Listeners are added only while the bus is enabled, but onRelease removes all five either
        // way.
        if (CanBusState.isEnabled()) {
            CanbusFactory.addToQueueJ(this.countdownTask);
            EqChannels.timerD.addNotify(this.refreshTask, 1);
            EqChannels.timerE.addNotify(this.refreshTask, 1);
            EventRadio.NE_RADIO_FREQ.addNotify(this.countdownTask, 1);
            EventRadio.NE_RADIO_BAND.addNotify(this.countdownTask, 1);
        }
        // The module settings are filled in on every init, whether or not the bus is enabled.
        ModuleConfig settings = this.settings;
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.sourceId = 0;
        settings.group = 0;
        settings.type = 1;
        settings.visible = 0;
    }

    @Override
    public void cmd(int type, int[] intValues, float[] floatValues, String[] stringValues) {
        // Command types 0–9 each send one fixed key code as a press and a release, and other types
        // do nothing. Type 0 sends code 0, which has no mappingTable row.
        switch (type) {
            case 0:
                sendKeyCommand(0);
                return;
            case 1:
                sendKeyCommand(22);
                return;
            case 2:
                sendKeyCommand(23);
                return;
            case 3:
                sendKeyCommand(24);
                return;
            case 4:
                sendKeyCommand(25);
                return;
            case 5:
                sendKeyCommand(26);
                return;
            case 6:
                sendKeyCommand(36);
                return;
            case 7:
                sendKeyCommand(37);
                return;
            case 8:
                sendKeyCommand(38);
                return;
            case 9:
                sendKeyCommand(39);
                return;
            default:
                return;
        }
    }

    @Override
    public ModuleObject get(int requestId, int[] intParams, float[] floatParams, String[] stringParams) {
        // Returns null for every request.
        return null;
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        // The type byte is read signed, so case -16 matches 0xF0. Frame types not listed are
        // ignored.
        switch (frame[offset + 1]) {
            default:
                return;

            case 17:
                if (CanBusState.isEnabled()) {
                    // The key code is at offset+4 and the state at offset+5.
                    int keyCode = frame[offset + 4];
                    int keyState = frame[offset + 5];
                    this.rawValue = keyCode & 0xFF;
                    int idx = 0;

                    // Linear search. If no row matches, idx ends equal to the table length and
                    // lastIndex keeps its old value. A release frame carrying 0 or an unknown code
                    // therefore still releases the key pressed before it.
                    while (true) {
                        if (idx >= this.mappingTable.length) {
                            break;
                        }

                        if (this.rawValue == this.mappingTable[idx][0]) {
                            if (this.rawValue != 0) {
                                this.lastIndex = idx;
                            }
                            break;
                        }
                        idx++;
                    }

                    // State 0 sends the stored row's code with 1, cancels delayTask and resets the
                    // gate. State 1 sends with 0, but only while the gate is open; other states
                    // are ignored. For example, key 9 finds row 8 {9, 3}, so a press sends (3, 0)
                    // and a release sends (3, 1).
                    switch (keyState & 0xFF) {
                        case 0:
                            if (this.lastIndex < this.mappingTable.length && this.lastIndex != 255) {
                                CanbusKeys.sendCode(this.mappingTable[this.lastIndex][1], 1);
                                CanbusKeys.removeCallbacks(this.delayTask);
                                this.tickCounter = 0;
                            }

                            // Cleared even when nothing was pending, so a second release frame
                            // sends nothing.
                            this.lastIndex = 255;
                            return;
                        case 1:
                            // A press checks idx, not lastIndex, so only a code found in this
                            // frame is sent.
                            if (idx < this.mappingTable.length && this.tickCounter == 0) {
                                ++this.tickCounter;
                                CanbusKeys.sendCode(this.mappingTable[idx][1], 0);
                                CanbusKeys.post(this.delayTask);
                            }
                            break;
                    }
                }

                return;
            case 19:
                // Each byte pair is a big-endian 16-bit value, and the masks undo sign extension,
                // so bytes 0x80, 0x01 give 32769 rather than a negative number. Bytes offset+8 and
                // +9 are skipped, and offset+10 is sent as a single unsigned byte.
                CanbusFactory.sendParam(0, frame[offset + 2] << 8 & '\uff00' | frame[offset + 3] & 255);
                CanbusFactory.sendParam(1, frame[offset + 4] << 8 & '\uff00' | frame[offset + 5] & 255);
                CanbusFactory.sendParam(2, frame[offset + 6] << 8 & '\uff00' | frame[offset + 7] & 255);
                CanbusFactory.sendParam(3, frame[offset + 10] & 255);
                return;
            case 20:
                // Same layout as type 19, filling parameter ids 4–7.
                CanbusFactory.sendParam(4, frame[offset + 2] << 8 & '\uff00' | frame[offset + 3] & 255);
                CanbusFactory.sendParam(5, frame[offset + 4] << 8 & '\uff00' | frame[offset + 5] & 255);
                CanbusFactory.sendParam(6, frame[offset + 6] << 8 & '\uff00' | frame[offset + 7] & 255);
                CanbusFactory.sendParam(7, frame[offset + 10] & 255);
                return;
            case 33:
                if (CanBusState.isEnabled()) {
                    // The key code is at offset+2 and the state at offset+3. Unlike type 17,
                    // presses are not gated by tickCounter and no delayTask is posted.
                    this.modeValue = frame[offset + 2] & 255;
                    int keyState = frame[offset + 3];
                    int idx = 0;

                    while (idx < this.mappingTable.length) {
                        if (this.modeValue == this.mappingTable[idx][0]) {
                            if (this.modeValue != 0) {
                                this.activeIndex = idx;
                            }
                            break;
                        }
                        idx++;
                    }

                    // any non-zero state is a press, zero is a release
                    if ((keyState & 0xFF) != 0) {
                        if (idx < this.mappingTable.length) {
                            CanbusKeys.sendCode(this.mappingTable[idx][1], 0);
                        }
                    } else {
                        if (this.activeIndex < this.mappingTable.length && this.activeIndex != 255) {
                            CanbusKeys.sendCode(this.mappingTable[this.activeIndex][1], 1);
                        }
                        this.activeIndex = 255;
                    }
                }

                return;
            case 49:
                if (CanBusState.isEnabled()) {
                    int rawStep = frame[offset + 13] & 255;
                    // Both branches reduce to 600 + 5 × rawStep, so 1 → 605, 40 → 800 and 255 →
                    // 1875.
                    int halfStep = (int) ((double) rawStep * 0.5D);
                    int oddStep = rawStep % 2;
                    int value;
                    if (rawStep < 40) {
                        value = 1000 - (oddStep > 0 ? 40 - halfStep - 1 : 40 - halfStep) * 10 - oddStep * 5;
                    } else {
                        value = 1000 + (halfStep - 40) * 10 + oddStep * 5;
                    }

                    // Only rawStep 0 is dropped, since it yields exactly 600.
                    if (value > 600) {
                        HandlerMain.tempOut(value);
                    }
                }

                return;
            case 65:
                if (CanBusState.isEnabled()) {
                    // Each of the eight bytes is turned into v × 10 / 8 − 1 with integer division,
                    // and any result above 9 becomes 15: 4 → 4, 8 → 9, 9 → 15, 0 → -1. Bytes
                    // offset+2 to +5 go to the radarR* calls and +6 to +9 to the radarF* calls.
                    HandlerMain.radarRl(frame[offset + 2] * 10 / 8 - 1 > 9 ? 15 : frame[offset + 2] * 10 / 8 - 1);
                    HandlerMain.radarRml(frame[offset + 3] * 10 / 8 - 1 > 9 ? 15 : frame[offset + 3] * 10 / 8 - 1);
                    HandlerMain.radarRmr(frame[offset + 4] * 10 / 8 - 1 > 9 ? 15 : frame[offset + 4] * 10 / 8 - 1);
                    HandlerMain.radarRr(frame[offset + 5] * 10 / 8 - 1 > 9 ? 15 : frame[offset + 5] * 10 / 8 - 1);
                    HandlerMain.radarFl(frame[offset + 6] * 10 / 8 - 1 > 9 ? 15 : frame[offset + 6] * 10 / 8 - 1);
                    HandlerMain.radarFml(frame[offset + 7] * 10 / 8 - 1 > 9 ? 15 : frame[offset + 7] * 10 / 8 - 1);
                    HandlerMain.radarFmr(frame[offset + 8] * 10 / 8 - 1 > 9 ? 15 : frame[offset + 8] * 10 / 8 - 1);
                    HandlerMain.radarFr(frame[offset + 9] * 10 / 8 - 1 > 9 ? 15 : frame[offset + 9] * 10 / 8 - 1);
                }

                return;
            case -16:
                // The name is the rest of the frame from offset+2, decoded with the platform
                // default charset.
                CanbusFactory.setDisplayName(new String(frame, offset + 2, length - 2));
        }
    }

    @Override
    public void register(IModuleCallback request, int key, int subKey) {
        // Keys outside 0–7 are ignored. A valid key is answered with the current
        // CanBusState.slotValues entry for that key.
        if (key >= 0 && key < 8) {
            ModuleCallbackList.update(request, key, CanBusState.slotValues[key]);
        }
    }

    @Override
    public void onRelease() {
        // Undoes the five registrations made in onInit.
        CanbusFactory.removeFromQueueJ(this.countdownTask);
        EqChannels.timerD.removeNotify(this.refreshTask);
        EqChannels.timerE.removeNotify(this.refreshTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.countdownTask);
        EventRadio.NE_RADIO_BAND.removeNotify(this.countdownTask);
    }

    // sends a key press followed by its release
    public final void sendKeyCommand(int keyCode) {
        // Both frames share the 227, 2, 33 prefix, and only the last value differs: 1 and then 0.
        // The two writes go out back to back with no delay.
        ToolkitDev.writeMcu(227, 2, 33, keyCode, 1);
        ToolkitDev.writeMcu(227, 2, 33, keyCode, 0);
    }
}
