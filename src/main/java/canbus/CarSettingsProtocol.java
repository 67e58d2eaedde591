/*
 * Translates between the car's CAN settings frames and the head unit. onData switches on the
 * command byte at offset 1 and turns frames into key events, door flags, 16-bit values and tire
 * readings. command turns settings requests into outgoing setting frames. init registers
 * timeSyncTask on the data tick to push the clock, and muteChangedTask on mute changes to forward
 * mute state. release removes exactly those two registrations, so the two must stay paired. onData
 * and repeatTask share pressedIndex and repeatCount to track the held key.
 */
package canbus;

import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import car.CarConfig;
import control.KeyController;
import control.ValueHelper;
import remote.RemoteCallback;
import remote.RemoteResult;
import serial.CanSender;
import state.SoundEvents;
import state.SoundState;
import state.TireState;
import util.AppSwitcher;
import util.Notifier;

public class CarSettingsProtocol extends CanBusProtocol {
    /**
     * Index into keyMap of the key currently held; 255 means none is held and is set after every
     * release.
     */
    public int pressedIndex;
    /**
     * Last CAN key code read from a key frame, kept as an unsigned 0–255 value.
     */
    public int keyCode = 255;
    // CAN key code -> local key code
    public int[][] keyMap = {{1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 18}, {6, 26}, {7, -1}, {8, 28}, {9, 27}, {10, 5}, {11, 2},
            {12, 2}, {13, 3}, {14, 4}, {15, 29}, {16, 6}, {17, 32}, {18, 33}, {19, -1}, {20, -1}, {21, -1}};
    // Sends the current time when the minute or the 12/24 hour format changes
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // Whole minutes since the epoch, so the comparison below changes once per minute
            // however often the tick runs.
            long minutes = time.toMillis(false) / 60000L;
            int is24HourFormat = DateFormat.is24HourFormat(App.getContext()) ? 1 : 0;
            if (lastMinute != minutes || last24HourFormat != is24HourFormat) {
                lastMinute = minutes;
                last24HourFormat = is24HourFormat;
                // The year is sent as an offset from 2000, and the month is shifted from Time's
                // 0-based month to 1–12; each field is cast to a byte.
                CanSender.send(227, 10, -53, (byte) (time.year - 2000), (byte) (time.month + 1), (byte) time.monthDay,
                        (byte) time.hour, (byte) time.minute, is24HourFormat, 0, 0, 0, 0);
            }
        }
    };
    /**
     * -1 never equals a real minute count or format flag, so the first tick always sends the time.
     */
    public long lastMinute = -1L;
    public int last24HourFormat = -1;
    public Runnable muteChangedTask = new Runnable() {
        @Override
        public void run() {
            sendMute(SoundState.mute);
        }
    };
    /**
     * Counts runs of repeatTask since the last forwarded press; while it is nonzero, onData drops
     * new presses.
     */
    public byte repeatCount = 0;
    public Runnable repeatTask = new Runnable() {
        @Override
        public void run() {
            // A press leaves the count at 1, so the fifth run takes it past 5, unregisters the
            // task and clears the count, which lets the next press through.
            if (++repeatCount > 5) {
                KeyController.removeTask(repeatTask);
                repeatCount = 0;
            }
        }
    };

    @Override
    public void init() {
        ProtocolConfig config = this.config;
        config.appPackages = new String[]{"com.valdetra.canbus"};
        config.keyEnabled = 1;
        config.radioEnabled = 0;
        config.mediaEnabled = 1;
        config.panelMode = 0;
        CanBusData.addTickListener(timeSyncTask);
        SoundEvents.muteChanged.addObserver(muteChangedTask, 1);
    }

    @Override
    public void command(int id, int[] ints, float[] floats, String[] strings) {
        switch (id) {
            // Ids 0, 2, 3, 4, 9 and 10 all turn any nonzero value into 1 and send it as setting
            // items 1, 3, 4, 5, 12 and 13; the normalized value is written back into the caller's
            // array.
            case 0:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendSetting(1, ints[0]);
                }
                break;
            case 1:
                if (ints != null && ints.length > 0) {
                    // Id 1 is inverted: a nonzero request sends 0 for item 2, and zero sends 1.
                    if (ints[0] != 0) {
                        sendSetting(2, 0);
                    } else {
                        sendSetting(2, 1);
                    }
                }
                break;
            case 2:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendSetting(3, ints[0]);
                }
                break;
            case 3:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendSetting(4, ints[0]);
                }
                break;
            case 4:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendSetting(5, ints[0]);
                }
                break;
            case 5:
                if (ints != null && ints.length > 0) {
                    // Clamped to 0–3 before it is sent as item 6, e.g. 7 becomes 3 and -2 becomes
                    // 0.
                    if (ints[0] < 0) {
                        ints[0] = 0;
                    } else if (ints[0] > 3) {
                        ints[0] = 3;
                    }
                    sendSetting(6, ints[0]);
                }
                break;
            case 9:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendSetting(12, ints[0]);
                }
                break;
            case 10:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendSetting(13, ints[0]);
                }
                break;
            case 24:
                if (ints != null && ints.length > 0) {
                    // The raw value goes to sendLevel, which truncates it to a byte.
                    sendLevel(ints[0]);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onData(byte[] data, int start, int length) {
        // The command byte is at offset 1; the payload fields read below start at offset 2.
        byte command = data[start + 1];
        switch (command) {
            case 17:
                {
                    int codeIndex = start + 4;
                    int code = data[codeIndex] & 0xff;
                    int stateIndex = start + 5;
                    int keyState = data[stateIndex] & 0xff;
                    // Codes 20 and 21 trigger handlers 115 and 116 on press (state 1) only, and
                    // they do so even when the bus is not active.
                    if (code == 20 && keyState == 1) {
                        CanBus.handlers[115].execute(115, new int[]{1}, null, null);
                    }
                    // On model 53, a press of code 19 toggles the canbus app: it exits the app if
                    // the app is in front and launches it otherwise.
                    if (CarConfig.modelId == 53 && code == 19 && keyState == 1) {
                        if (AppSwitcher.topPackage().equals("com.valdetra.canbus")) {
                            AppSwitcher.exitCurrent();
                        } else {
                            AppSwitcher.launchCanbus();
                        }
                    }
                    if (code == 21 && keyState == 1) {
                        CanBus.handlers[116].execute(116, new int[]{1}, null, null);
                    }
                    if (CanBus.isActive()) {
                        byte rawCode = data[codeIndex];
                        byte rawState = data[stateIndex];
                        keyCode = rawCode & 0xff;
                        int index;
                        // Linear search; if no entry matches, index ends at keyMap.length, which
                        // the press branch treats as unknown, and pressedIndex keeps its old
                        // value.
                        for (index = 0; index < keyMap.length; index++) {
                            if (keyCode == keyMap[index][0]) {
                                if (keyCode != 0) {
                                    pressedIndex = index;
                                }
                                break;
                            }
                        }
                        int state = rawState & 0xff;
                        // States other than 0 and 1 are ignored.
                        if (state == 1) {
                            // key pressed
                            if (index < keyMap.length && repeatCount == 0) {
                                repeatCount++;
                                KeyController.sendKey(keyMap[index][1], 0);
                                KeyController.addTask(repeatTask);
                            }
                        } else if (state == 0) {
                            // key released
                            if (pressedIndex < keyMap.length && pressedIndex != 255) {
                                KeyController.sendKey(keyMap[pressedIndex][1], 1);
                                KeyController.removeTask(repeatTask);
                                repeatCount = 0;
                            }
                            pressedIndex = 255;
                        }
                    }
                    break;
                }
            case 18:
                {
                    // Door flags are bits 7 down to 3 of one byte; e.g. 0xC8 sets ids 1, 2 and 5
                    // when no swap is set.
                    byte doors = data[start + 4];
                    // A nonzero doorSwap swaps which of bits 7 and 6 feeds ids 1 and 2.
                    if (CanBus.doorSwap == 0) {
                        // The byte is signed, so >> sign-extends, but & 1 keeps only the wanted
                        // bit.
                        CanBusData.update(1, doors >> 7 & 1);
                        CanBusData.update(2, doors >> 6 & 1);
                    } else {
                        CanBusData.update(1, doors >> 6 & 1);
                        CanBusData.update(2, doors >> 7 & 1);
                    }
                    CanBusData.update(3, doors >> 5 & 1);
                    CanBusData.update(4, doors >> 4 & 1);
                    CanBusData.update(5, doors >> 3 & 1);
                    break;
                }
            case 19:
                {
                    // Each byte pair is a big-endian unsigned 16-bit value, e.g. 0x01, 0x2C gives
                    // 300; the third value goes through the int[] overload of update.
                    CanBusData.update(102, (data[start + 2] & 0xff) << 8 | data[start + 3] & 0xff);
                    CanBusData.update(103, (data[start + 4] & 0xff) << 8 | data[start + 5] & 0xff);
                    int[] values = new int[1];
                    int high = (data[start + 6] & 0xff) << 8;
                    values[0] = data[start + 7] & 0xff | high;
                    CanBusData.update(98, values);
                    break;
                }
            case 20:
                {
                    // Same byte layout as command 19, feeding ids 104, 99 and 100.
                    CanBusData.update(104, (data[start + 2] & 0xff) << 8 | data[start + 3] & 0xff);
                    CanBusData.update(99, (data[start + 4] & 0xff) << 8 | data[start + 5] & 0xff);
                    int[] values = new int[1];
                    int high = (data[start + 6] & 0xff) << 8;
                    values[0] = data[start + 7] & 0xff | high;
                    CanBusData.update(100, values);
                    break;
                }
            case 21:
                {
                    // Same layout again, feeding ids 101, 105 and 106.
                    CanBusData.update(101, (data[start + 2] & 0xff) << 8 | data[start + 3] & 0xff);
                    CanBusData.update(105, (data[start + 4] & 0xff) << 8 | data[start + 5] & 0xff);
                    int[] values = new int[1];
                    int high = (data[start + 6] & 0xff) << 8;
                    values[0] = data[start + 7] & 0xff | high;
                    CanBusData.update(106, values);
                    break;
                }
            case 49:
                if (CanBus.isActive()) {
                    // Only the byte at offset 13 of this frame is used, and only while the bus is
                    // active.
                    ValueHelper.report(data[start + 13] & 0xff);
                }
                break;
            case 65:
                if (CanBus.isActive()) {
                    // Offsets 2–5 hold pressures and 6–9 hold temperatures, each in front-left,
                    // front-right, rear-left, rear-right order; every unsigned byte is converted
                    // by ValueHelper.convert.
                    TireState.setFrontLeftPressure(ValueHelper.convert(data[start + 2] & 0xff));
                    TireState.setFrontRightPressure(ValueHelper.convert(data[start + 3] & 0xff));
                    TireState.setRearLeftPressure(ValueHelper.convert(data[start + 4] & 0xff));
                    TireState.setRearRightPressure(ValueHelper.convert(data[start + 5] & 0xff));
                    TireState.setFrontLeftTemperature(ValueHelper.convert(data[start + 6] & 0xff));
                    TireState.setFrontRightTemperature(ValueHelper.convert(data[start + 7] & 0xff));
                    TireState.setRearLeftTemperature(ValueHelper.convert(data[start + 8] & 0xff));
                    TireState.setRearRightTemperature(ValueHelper.convert(data[start + 9] & 0xff));
                }
                break;
            case 66:
                {
                    // Masking with 0xff00 after the shift drops the sign extension of a negative
                    // byte, so 0xFF becomes 0xFF00 rather than 0xFFFFFF00.
                    int high = data[start + 2] << 8 & 0xff00;
                    CanBusData.update(114, data[start + 3] & 0xff | high);
                    break;
                }
            case 104:
                {
                    // Bits 7 to 2 become six on/off values for ids 107–112, and the low two bits
                    // become a 0–3 value for 113; e.g. 0x83 gives 107 = 1 and 113 = 3.
                    int bits = data[start + 3] & 0xff;
                    CanBusData.update(107, bits >> 7 & 1);
                    CanBusData.update(108, bits >> 6 & 1);
                    CanBusData.update(109, bits >> 5 & 1);
                    CanBusData.update(110, bits >> 4 & 1);
                    CanBusData.update(111, bits >> 3 & 1);
                    CanBusData.update(112, bits >> 2 & 1);
                    CanBusData.update(113, bits >> 0 & 3);
                    break;
                }
            default:
                break;
        }
    }

    @Override
    public void release() {
        CanBusData.removeTickListener(timeSyncTask);
        SoundEvents.muteChanged.removeObserver(muteChangedTask);
    }

    public final void sendMute(int mute) {
        // A nonzero mute is sent as 2 and zero as 1.
        CanSender.send(227, 2, -102, 1, mute != 0 ? 2 : 1);
    }

    public final void sendSetting(int item, int value) {
        // Item and value are cast to bytes, so only their low 8 bits are sent.
        CanSender.send(227, 2, 109, (byte) item, (byte) value);
    }

    public final void sendLevel(int level) {
        int[] frame = new int[7];
        frame[0] = 227;
        frame[1] = 4;
        frame[2] = 27;
        // The level fills both offsets 3 and 4 after truncation to a byte, e.g. 300 becomes 44.
        frame[4] = frame[3] = (byte) level;
        frame[5] = 1;
        frame[6] = -1;
        CanSender.send(frame);
    }

    @Override
    public void onRequest(RemoteCallback callback, int id, int arg) {
        // Ids outside 0–116 are ignored, and the callback then gets nothing.
        if (id >= 0 && id < 117) {
            Notifier.sendValue(callback, id, CanBus.values[id]);
        }
    }

    @Override
    public RemoteResult query(int id, int[] ints, float[] floats, String[] strings) {
        // No queries are answered; callers always get null.
        return null;
    }
}
