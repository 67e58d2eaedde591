/*
 * Decodes vehicle bus frames into parameter updates, radar levels, outside temperature, key events
 * and screen switches, and runs several event-driven or queued tasks that write to the MCU.
 * parseFrame switches on the first byte: bit fields go to CanbusFactory.sendParam, radar bytes
 * pass through BusState.decrementLevel into HandlerMain, and button codes are looked up in
 * pairTable and sent through BusSender.sendKeyEvent. onInit registers the Runnables on sound,
 * radio and ACC-on notifications, on the CanbusFactory queue and on BusSender. onRelease removes
 * each of them and also cancels countdownTask, so a task added in one method must be added to the
 * other. refreshTask and timeoutTask share timeoutCounter, which delays BusState.sendModeFrame
 * after a volume or mute change.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus2.BusSender;
import app.canbus2.BusState;
import app.DataApp;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import dev.ToolkitDev;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.radio.EventRadio;
import util.JumpPage;
import util.ModuleCallbackList;
import module.sound.EventSound;

public class VehicleStatusHandler extends BaseModule {

    /**
     * Runs on volume-source and mute-source changes: it sends the limit frame and arms
     * timeoutCounter at 4 for timeoutTask to count down.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            BusState.sendLimitFrame();
            timeoutCounter = 4;
        }
    };

    public int statusCode = 0;
    // Key code reported by the bus -> key event code
    public int[][] pairTable = {{1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 18}, {6, 12}, {7, 2}, {8, 13}, {9, 18}, {10, 26}, {11, 13}, {12, 0}, {13, 5}, {14, 1}, {15, 1}, {16, 5}, {17, 54}, {18, 24}, {19, -1}, {20, 53}, {21, 58}, {22, 58}, {23, -1}, {24, 38}, {25, -1}, {26, 63}, {27, 25}, {28, 57}, {29, -1}, {30, -1}, {31, 62}, {32, 49}, {33, 40}, {34, 41}, {35, 42}, {36, 43}, {37, 44}, {38, 45}, {39, 46}, {40, 47}, {41, 48}, {49, 34}, {50, 35}, {51, 32}, {52, 33}, {53, 34}, {54, 33}, {55, 32}, {56, 35}, {57, 29}, {58, 6}, {64, 7}, {65, 8}, {66, 31}, {67, 30}};

    /**
     * Runs left before timeoutTask sends the mode frame; at 0 it sends on every run.
     */
    public int timeoutCounter = 0;
    /**
     * Runs from the CanbusFactory queue and on each radio frequency notification. Example: after
     * refreshTask sets 4, three runs leave 3, 2 and 1, and the fourth reaches 0 and calls
     * BusState.sendModeFrame; the counter then stays at 0, so every further run sends again until
     * refreshTask rearms it.
     */
    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (timeoutCounter > 0)
                timeoutCounter--;
            if (timeoutCounter == 0)
                BusState.sendModeFrame();
        }
    };

    /**
     * activeIndex is the pairTable row of the held key, or 255 for none. lastModeValue and
     * lastFlag hold the last byte 2 of frame 0x40 and the last bit 1 of frame 0x25, so only
     * changes act. mediaWasOn records that frame 0x25 called JumpPage.carUI.
     */
    public int activeIndex = 255, lastModeValue = 0, lastFlag = 0;
    public boolean mediaWasOn = false;

    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            byte hourFormat = (byte) (!DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);
            // Android Time counts months from 0, hence the + 1; the year goes as an offset from
            // 2000 in one byte, and the first value is 1 for a 12-hour clock and 0 for a 24-hour
            // clock.
            ToolkitDev.writeMcu(227, -59, 6, hourFormat, (byte) (time.year - 2000), (byte) (time.month + 1), (byte) time.monthDay, (byte) time.hour, (byte) time.minute);
        }
    };

    /**
     * Starts at 5, so successive runs of countdownTask write on the values 4, 3, 2 and 1, four
     * writes in all.
     */
    public byte busCounter = 5;

    public Runnable restartTask = new Runnable() {
        @Override
        public void run() {
            // Each ACC-on posts countdownTask and resets the counter to 5, so a countdown always
            // restarts from full, whatever value a previous cycle left.
            BusSender.postTask(countdownTask);
            busCounter = 5;
        }
    };

    /**
     * Each run decrements busCounter and writes DataMain.sAccOn while the counter is still above
     * 0; the run that reaches 0 cancels the task through BusSender and resets the counter for the
     * next restartTask.
     */
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // busCounter is a byte, hence the cast back after the subtraction.
            busCounter = (byte) (busCounter - 1);
            if (busCounter > 0) {
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
            } else {
                BusSender.cancelTask(countdownTask);
                busCounter = 5;
            }
        }
    };

    public boolean pendingSend = false;

    /**
     * Writes its fixed frame only while pendingSend is true; onInit posts it once and onRelease
     * cancels it.
     */
    public Runnable pendingSendTask = new Runnable() {
        @Override
        public void run() {
            if (pendingSend == true) {
                ToolkitDev.writeMcu(227, 144, 2, 65, 3);
            }
        }
    };

    /**
     * Static access to a given handler's countdownTask.
     */
    public static Runnable getCountdownTask(VehicleStatusHandler handler) {
        return handler.countdownTask;
    }

    @Override
    public void onInit() {
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.enabled = 1;
        this.settings.visible = 1;
        this.settings.active = 1;
        this.settings.hidden = 0;
        this.settings.required = 1;
        this.settings.mode = 0;
        this.settings.priority = 0;
        this.settings.level = 0;
        this.settings.flagO = 0;
        this.settings.flagH = 0;
        this.settings.flagQ = 0;
        // timeoutTask and timeSyncTask go on the CanbusFactory queue; onRelease takes both off it.
        CanbusFactory.addToQueue(timeoutTask);
        EventSound.NE_VOL_SRC.addNotify(refreshTask, 1);
        EventSound.NE_MUTE_SRC.addNotify(refreshTask, 1);
        EventRadio.NE_RADIO_FREQ.addNotify(timeoutTask, 1);
        BusSender.postTask(pendingSendTask);
        EventMain.NE_ACC_ON.addNotify(restartTask, 1);
        CanbusFactory.addToQueue(timeSyncTask);
    }

    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueue(timeoutTask);
        EventSound.NE_VOL_SRC.removeNotify(refreshTask);
        EventSound.NE_MUTE_SRC.removeNotify(refreshTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(timeoutTask);
        EventMain.NE_ACC_ON.removeNotify(restartTask);
        // countdownTask is posted by restartTask rather than by onInit, so it needs its own cancel
        // here.
        BusSender.cancelTask(countdownTask);
        BusSender.cancelTask(pendingSendTask);
        CanbusFactory.removeFromQueue(timeSyncTask);
    }

    @Override
    public void register(IModuleCallback callback, int index, int mask) {
        // Only indexes 0 to 140 are answered, with the current slotValues entry for that index;
        // any other index gets no callback.
        if (index >= 0 && index < 141)
            ModuleCallbackList.update(callback, index, CanBusState.slotValues[index]);
    }

    @Override
    public void cmd(int paramType, int[] values, float[] floats, String[] strings) {
        switch (paramType) {
            case 0:
                // Reads values[0] and values[1] with no length check, so callers must pass at
                // least two; other types are ignored.
                ToolkitDev.writeMcu(227, 198, 2, values[0], values[1]);
                break;
        }
    }

    @Override
    public ModuleObject get(int paramType, int[] values, float[] floats, String[] strings) {
        // No queryable objects; every request returns null.
        return null;
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int maxLen) {
        // The type byte is switched on signed; every case label is below 0x80, so type bytes from
        // 0x80 up match no case and are ignored.
        switch (frame[offset]) {
            // Buttons
            case 0x20: {
                // Byte 3 is the action and byte 2 the key code. An unlisted code leaves index at
                // pairTable.length, and a listed nonzero code stores its row in activeIndex, so a
                // release frame with code 0 can send the matching key-up.
                int action = frame[offset + 3] & 0xff;
                statusCode = (frame[offset + 2]) & 0xFF;
                // Position of the key code in pairTable, pairTable.length if not listed
                int index = 0;
                while (index < pairTable.length && statusCode != pairTable[index][0])
                    index++;
                if (index < pairTable.length && statusCode != 0)
                    activeIndex = index;
                switch (statusCode) {
                    // Codes 64 to 67 use the action byte as a repeat count: action 3 on code 64
                    // sends key 7 down three times and then once up, and action 0 sends only the
                    // up. These cases never reset activeIndex, though the lookup above has pointed
                    // it at their row.
                    case 64:
                        for (int a = 0; a < action; a++) BusSender.sendKeyEvent(7, 0);
                        BusSender.sendKeyEvent(7, 1);
                        break;
                    case 65:
                        for (int a = 0; a < action; a++) BusSender.sendKeyEvent(8, 0);
                        BusSender.sendKeyEvent(8, 1);
                        break;
                    case 66:
                        for (int a = 0; a < action; a++) BusSender.sendKeyEvent(31, 0);
                        BusSender.sendKeyEvent(31, 1);
                        break;
                    case 67:
                        for (int a = 0; a < action; a++) BusSender.sendKeyEvent(30, 0);
                        BusSender.sendKeyEvent(30, 1);
                        break;
                    default:
                        // Example: a press frame with code 3 sends key 4 down and stores its row;
                        // a release frame with code 0 then sends key 4 up and resets activeIndex
                        // to 255, so a repeated release sends nothing.
                        if (action == 1) {
                            // Key down
                            if (index < pairTable.length)
                                BusSender.sendKeyEvent(pairTable[index][1], 0);
                        } else if (action == 0) {
                            // Key up for the last pressed key
                            if (activeIndex < pairTable.length && activeIndex != 255)
                                BusSender.sendKeyEvent(pairTable[activeIndex][1], 1);
                            activeIndex = 255;
                        }
                        break;
                }
                break;
            }
            case 0x21:
                // Frame 0x21: single bits of byte 2 and the top three bits of byte 3 go to
                // separate params, the low nibble of byte 3 goes to param 21 as 0 to 15, and bytes
                // 4 and 5 become the values for params 27 and 28.
                int val0 = (frame[offset + 2]) & 0xFF;
                int val1 = (frame[offset + 3]) & 0xFF;
                int val2 = (frame[offset + 4]) & 0xFF;
                int val3 = (frame[offset + 5]) & 0xFF;
                CanbusFactory.sendParam(10, new int[]{val0 >> 7 & 0x1});
                CanbusFactory.sendParam(11, val0 >> 6 & 0x1);
                CanbusFactory.sendParam(12, val0 >> 5 & 0x1);
                CanbusFactory.sendParam(13, val0 >> 4 & 0x1);
                CanbusFactory.sendParam(26, val0 >> 3 & 0x1);
                CanbusFactory.sendParam(14, val0 >> 2 & 0x1);
                CanbusFactory.sendParam(15, val0 >> 1 & 0x1);
                CanbusFactory.sendParam(38, val0 >> 0 & 0x1);
                CanbusFactory.sendParam(18, new int[]{val1 >> 7 & 0x1});
                CanbusFactory.sendParam(19, val1 >> 6 & 0x1);
                CanbusFactory.sendParam(20, val1 >> 5 & 0x1);
                CanbusFactory.sendParam(21, val1 & 0xF);

                int valv1 = val2;
                int valv2 = val3;
                // A persisted boolean property, false when unset, swaps which of bytes 4 and 5
                // feeds param 27 and which feeds param 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    valv1 = val3;
                    valv2 = val2;
                }

                // The mapping for both values is 0 -> -2, 254 -> -3, and any other byte sent as it
                // is; for example 0x1C gives 28.
                if (valv1 != 0) {
                    switch (valv1) {
                        case 254:
                            CanbusFactory.sendParam(27, -3);
                            break;
                        default:
                            CanbusFactory.sendParam(27, valv1);
                            break;
                    }
                } else
                    CanbusFactory.sendParam(27, -2);

                if (valv2 != 0) {
                    switch (valv2) {
                        case 254:
                            CanbusFactory.sendParam(28, -3);
                            break;
                        default:
                            CanbusFactory.sendParam(28, valv2);
                            break;
                    }
                } else {
                    CanbusFactory.sendParam(28, -2);
                }
                // Byte 6 is read without masking, but the mask after each shift removes the sign
                // bits shifted in, so bit 7 still gives 0 or 1 and bits 5-4 and 1-0 give 0 to 3.
                CanbusFactory.sendParam(54, new int[]{frame[offset + 6] >> 7 & 0x1});
                CanbusFactory.sendParam(29, frame[offset + 6] >> 4 & 0x3);
                CanbusFactory.sendParam(30, frame[offset + 6] >> 0 & 0x3);
                break;
            case 0x22:
                // Each level byte goes through decrementLevel before it reaches HandlerMain.
                HandlerMain.radarRl(BusState.decrementLevel((frame[offset + 2]) & 0xFF));
                HandlerMain.radarRml(BusState.decrementLevel((frame[offset + 3]) & 0xFF));
                HandlerMain.radarRmr(BusState.decrementLevel((frame[offset + 4]) & 0xFF));
                HandlerMain.radarRr(BusState.decrementLevel((frame[offset + 5]) & 0xFF));
                break;
            case 0x23:
                // Frame 0x23: HandlerMain.radar(1) is called only when at least one of the four
                // bytes is nonzero, they differ from the stored previous frame and
                // DataMain.sHostBackcar is 0; that path also sets BusState.countdown to 4 and
                // posts BusState.countdownTask. When all four bytes are zero, radar(0) is called
                // without any other check.
                int val10 = (frame[offset + 2]) & 0xFF;
                int val11 = (frame[offset + 3]) & 0xFF;
                int val12 = (frame[offset + 4]) & 0xFF;
                int val13 = (frame[offset + 5]) & 0xFF;
                if (val10 != 0 || val11 != 0 || val12 != 0 || val13 != 0) {
                    if (BusState.RadarFl != val10 || BusState.RadarFml != val11 || BusState.RadarFmr != val12 || BusState.RadarFr != val13) {
                        if (DataMain.sHostBackcar == 0) {
                            HandlerMain.radar(1);
                            BusState.countdown = 4;
                            BusSender.postTask(BusState.countdownTask);
                        }
                    }
                } else {
                    HandlerMain.radar(0);
                }
                // The values are stored only after the comparison above, so the next frame is
                // compared with this one; storing them earlier would make the change test always
                // false.
                BusState.RadarFl = val10;
                BusState.RadarFml = val11;
                BusState.RadarFmr = val12;
                BusState.RadarFr = val13;
                HandlerMain.radarFl(BusState.decrementLevel((frame[offset + 2]) & 0xFF));
                HandlerMain.radarFml(BusState.decrementLevel((frame[offset + 3]) & 0xFF));
                HandlerMain.radarFmr(BusState.decrementLevel((frame[offset + 4]) & 0xFF));
                HandlerMain.radarFr(BusState.decrementLevel((frame[offset + 5]) & 0xFF));
                break;
            case 0x24:
                BusState.applyLightStates(frame[offset + 2] >> 7 & 0x1, frame[offset + 2] >> 6 & 0x1, 0);
                break;
            case 0x25:
                // Bit 1 of byte 2 acts only while CanBusState.lockState is 0x2e and the bit
                // differs from lastFlag; params 107 and 108 below are sent in every case.
                if (CanBusState.lockState == 0x2e) {
                    if (lastFlag != (frame[offset + 2] >> 1 & 1)) {
                        lastFlag = (frame[offset + 2] >> 1 & 1);
                        // Falling to 0 sets all eight radar positions to 10.
                        if (lastFlag == 0) {
                            HandlerMain.radarRl(10);
                            HandlerMain.radarRml(10);
                            HandlerMain.radarRmr(10);
                            HandlerMain.radarRr(10);
                            HandlerMain.radarFl(10);
                            HandlerMain.radarFml(10);
                            HandlerMain.radarFmr(10);
                            HandlerMain.radarFr(10);
                        }

                        // With settings.required at 1, as onInit sets it, rising to 1 calls
                        // JumpPage.carUI if JumpPage.isCarUiTop is false and sets mediaWasOn.
                        // Falling to 0 sends key 6 press and release only while isCarUiTop is true
                        // and mediaWasOn is set, then clears the flag.
                        if (settings.required == 1) {
                            if (lastFlag == 1) {
                                if (!JumpPage.isCarUiTop()) {
                                    mediaWasOn = true;
                                    JumpPage.carUI();
                                }
                            } else {
                                if (JumpPage.isCarUiTop() && mediaWasOn) {
                                    BusSender.sendKeyEvent(6, 0);
                                    BusSender.sendKeyEvent(6, 1);
                                    mediaWasOn = false;
                                }
                            }
                        }
                    }
                }
                CanbusFactory.sendParam(107, new int[]{frame[offset + 2] >> 1 & 0x1});
                CanbusFactory.sendParam(108, frame[offset + 2] >> 0 & 0x1);
                break;
            case 0x26:
                // Bytes 2 and 3 go to the 12-bit helper as signed bytes, without masking.
                CanbusFactory.sendSteerAngleSigned12(
                    frame[offset + 2],
                    frame[offset + 3],
                    false,
                    0x21c);
                break;
            case 0x30:
                // The name is the bytes from offset + 2 up to maxLen in the platform default
                // charset; maxLen must be at least 2 or the String constructor throws.
                CanbusFactory.setDisplayName(new String(frame, offset + 2, maxLen - 2));
                break;
            case 0x40:
                // Frame 0x40 acts only when byte 2 changes; a repeat of the same value breaks out
                // before any screen switch.
                if (lastModeValue != (frame[offset + 2])) {
                    lastModeValue = (frame[offset + 2]);
                } else {
                    break;
                }
                // Value 1 calls JumpPage.carUI unless
                // JumpPage.isAppTop(DataApp.sAppCarVideoPrefix) is already true; any other value
                // sends key 6 press and release only while that check is true.
                if (lastModeValue == 1) {
                    if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) JumpPage.carUI();
                } else {
                    if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                        BusSender.sendKeyEvent(6, 0);
                        BusSender.sendKeyEvent(6, 1);
                    }
                }
                break;
            case 0x41:
                int val26 = (frame[offset + 2]);
                switch (val26) {
                    case 0x01:
                        // Sub-type 1: when CanBusState.reverseFlag is nonzero, bits 0 and 1 trade
                        // places, so params 1 and 2 swap sources.
                        CanbusFactory.sendParam(101, frame[offset + 3] >> 7 & 0x1);
                        CanbusFactory.sendParam(102, frame[offset + 3] >> 6 & 0x1);
                        CanbusFactory.sendParam(103, frame[offset + 3] >> 5 & 0x1);
                        CanbusFactory.sendParam(5, frame[offset + 3] >> 4 & 0x1);
                        CanbusFactory.sendParam(4, frame[offset + 3] >> 3 & 0x1);
                        CanbusFactory.sendParam(3, frame[offset + 3] >> 2 & 0x1);
                        if (CanBusState.reverseFlag == 0) {
                            CanbusFactory.sendParam(1, frame[offset + 3] >> 0 & 0x1);
                            CanbusFactory.sendParam(2, frame[offset + 3] >> 1 & 0x1);
                        } else {
                            CanbusFactory.sendParam(1, frame[offset + 3] >> 1 & 0x1);
                            CanbusFactory.sendParam(2, frame[offset + 3] >> 0 & 0x1);
                        }
                        break;
                    case 0x02:
                        // Sub-type 2 values are big-endian: bytes 3-4 feed params 110 and 1032,
                        // bytes 5-6 feed 109, 7-8 feed 105 and 9-10 feed 139, and bytes 11-13 form
                        // a 24-bit value for 106.
                        CanbusFactory.sendParam(110, new int[]{(frame[offset + 3]) << 8 & 0xFF00 | (frame[offset + 4]) << 0 & 0xFF});
                        CanbusFactory.sendParam(1032, (frame[offset + 3]) << 8 & 0xFF00 | (frame[offset + 4]) << 0 & 0xFF);
                        CanbusFactory.sendParam(109, new int[]{(frame[offset + 5]) << 8 & 0xFF00 | (frame[offset + 6]) << 0 & 0xFF});
                        // Bytes 5-6 divided by 100 with truncation, e.g. 0x13, 0x88 -> 5000 -> 50;
                        // the same value also goes to widget slot 1049, tagged with 1.
                        int current = (((frame[offset + 5]) << 8 & 0xFF00) | ((frame[offset + 6]) & 0xFF)) / 100;
                        CanbusFactory.sendParam(1031, current);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, current}, null, null);

                        CanbusFactory.sendParam(105, (frame[offset + 7]) << 8 & 0xFF00 | (frame[offset + 8]) << 0 & 0xFF);
                        CanbusFactory.sendParam(139, new int[]{(frame[offset + 9]) << 8 & 0xFF00 | (frame[offset + 10]) << 0 & 0xFF});
                        CanbusFactory.sendParam(106, (frame[offset + 11]) << 16 & 0xFF0000 | (frame[offset + 12]) << 8 & 0xFF00 | (frame[offset + 13]) << 0 & 0xFF);
                        CanbusFactory.sendParam(104, (frame[offset + 14]) & 0xFF);

                        // Temperature, signed 16 bit
                        if (CanBusState.isEnabled()) {
                            // Bytes 9-10 as an unsigned 16-bit pattern in which bit 15 marks a
                            // negative value; both branches below undo that two's complement by
                            // hand.
                            int temp = (((frame[offset + 9]) << 8 & 0xFF00) | ((frame[offset + 10]) & 0xFF));
                            // With the persisted property at 1, raw 100 gives 1320 + 180 = 1500,
                            // and raw 0xFFF6 (-10) gives 1320 - 18 = 1302, rounded down to 1300;
                            // bit 28 is then set on the result. Otherwise the value is offset by
                            // 1000, so 100 -> 1100 and -10 -> 990.
                            if (SystemProperties.getInt("persist.fyt.temperature", 0) == 1) {
                                temp = (temp & 0x8000) != 0 ? 1320 - (0x10000 - temp) * 9 / 5 : 1320 + temp * 9 / 5;
                                temp = (temp / 10) * 10;
                                temp |= 1 << 28;
                            } else
                                temp = (temp & 0x8000) != 0 ? 1000 - (0x10000 - temp) : temp + 1000;
                            HandlerMain.tempOut(temp);
                        }
                        break;
                    case 0x03:
                        CanbusFactory.sendParam(99, frame[offset + 3] >> 7 & 0x1);
                        CanbusFactory.sendParam(100, frame[offset + 3] >> 6 & 0x1);
                        break;
                }
                break;
            case 0x42:
                // Only byte 6 of frame 0x42 is used, masked to 0..255.
                CanbusFactory.sendParam(140, (frame[offset + 6]) & 0xFF);
                break;
        }
    }
}
