/*
 * Links a vehicle bus and the head unit in both directions: outgoing, it sends setting changes,
 * the current source, a paired value and the clock; incoming, parseFrame switches on the frame
 * type byte and turns steering-wheel and panel keys, two rotary knobs, packed parameters, air
 * levels, a status byte and a display name into local calls. onInit fills the inherited settings,
 * queues the clock sync and registers the source and key-reset listeners, and onRelease removes
 * exactly those three, so the two must change together. Steering and panel keys share one keyMap
 * but keep separate held-key indices, and steering presses are throttled through keyRepeatCount
 * and the keyRepeat task. Knob frames become repeated key presses by comparing against stored
 * positions, which resetKnobs zeroes.
 */
package app.canbus;

import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import bus.BusSender;
import bus.DataHelper;
import canlib.BusBuffer;
import canlib.CanResult;
import core.AirControl;
import core.EventBus;
import core.SourceState;
import sender.CommandSender;
import app.core.SystemController;
import util.AppUtils;
import util.CanProtocol;

public class CarSettingsModule4 extends BaseModule {

    // Maps CAN key codes to local key codes; -1 means no key
    public int[][] keyMap = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 12}, new int[]{4, 13}, new int[]{5, 18}, new int[]{6, 26}, new int[]{8, 4}, new int[]{9, 3}, new int[]{10, 5}, new int[]{11, 2}, new int[]{12, 2}, new int[]{13, 32}, new int[]{14, 33}, new int[]{15, 29}, new int[]{16, -1}, new int[]{17, 3}, new int[]{18, 4}, new int[]{19, 1}, new int[]{20, -1}, new int[]{21, -1}, new int[]{22, 25}, new int[]{129, 40}, new int[]{130, 41}, new int[]{131, 42}, new int[]{132, 43}, new int[]{133, 44}, new int[]{134, 45}, new int[]{135, -1}, new int[]{136, 12}, new int[]{137, 2}, new int[]{138, 54}, new int[]{139, 1}, new int[]{140, 3}, new int[]{141, 4}, new int[]{142, 28}, new int[]{143, 27}, new int[]{144, -1}, new int[]{145, 21}, new int[]{146, 5}, new int[]{147, 18}, new int[]{148, 29}, new int[]{149, 11}, new int[]{150, -1}, new int[]{151, 25}};

    public int pressedKeyCode;

    public int status = 0;

    /**
     * Zero means no steering key is held; a press sets it to 1, and while it is nonzero further
     * press frames send nothing until a release or keyRepeat clears it.
     */
    public byte keyRepeatCount = 0;

    /**
     * keyMap index of the held steering key, 255 after release.
     */
    public int pressedKeyIndex;

    public int panelKeyCode;

    /**
     * Panel keys keep their own held index, so a steering release never releases a panel key and
     * the reverse.
     */
    public int panelKeyIndex = 255;

    // Stops the repeated key after more than five runs
    public Runnable keyRepeat = new Runnable() {
        @Override
        public void run() {
            // The press path has already set the count to 1, so the fifth run raises it to 6,
            // cancels the task and clears the count; after that, the next press frame for a
            // still-held key can press it again.
            byte count = (byte) (CarSettingsModule4.this.keyRepeatCount + 1);
            CarSettingsModule4.this.keyRepeatCount = count;
            if (count > 5) {
                BusSender.cancel(CarSettingsModule4.this.keyRepeat);
                CarSettingsModule4.this.keyRepeatCount = (byte) 0;
            }
        }
    };

    /**
     * Runs on EventBus.resetKeys; zeroing both positions makes the next knob frame count its steps
     * from 0.
     */
    public Runnable resetKnobs = new Runnable() {
        @Override
        public void run() {
            CarSettingsModule4.this.firstKnobPosition = 0;
            CarSettingsModule4.this.secondKnobPosition = 0;
        }
    };

    /**
     * Queued once from onInit. Time months are 0-based, so one is added, and the year is sent as
     * its offset from 2000; the byte after the minute is 1 when the device uses 24-hour format,
     * else 0.
     */
    public Runnable syncTime = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            int is24Hour = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
            CommandSender.send(227, 10, -53, (byte) (time.year - 2000), (byte) (time.month + 1), (byte) time.monthDay, (byte) time.hour, (byte) time.minute, is24Hour, 0, 0, 0, 0);
        }
    };

    /**
     * Runs on each EventBus.sourceChanged event and reports SourceState.currentSource as it is at
     * that moment.
     */
    public Runnable sourceTask = new Runnable() {
        @Override
        public void run() {
            CarSettingsModule4.this.sendSourceState(SourceState.currentSource);
        }
    };

    /**
     * Last raw position byte seen for knob 1, and below for knob 2; signed, as read from the
     * frame.
     */
    public int firstKnobPosition = 0;

    public int secondKnobPosition = 0;

    public final void sendSourceState(int source) {
        // Any nonzero source is reported as 2, and source 0 as 1.
        CommandSender.send(227, 2, -102, 1, source != 0 ? 2 : 1);
    }

    public final void sendPairedValue(int value) {
        // The value is cut to its low byte and sent twice; the byte cast keeps the sign, so 200
        // goes out as -56 and 300 as 44.
        int[] frame = new int[7];
        frame[0] = 227;frame[1] = 4;frame[2] = 27;frame[3] = (byte) value;
        frame[4] = (byte) value;frame[5] = 1;
        frame[6] = -1;
        CommandSender.send(frame);
    }

    public final void sendSetting(int id, int value) {
        // Both id and value are truncated to a signed byte before sending.
        CommandSender.send(227, 2, 109, (byte) id, (byte) value);
    }

    @Override
    public void onInit() {
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.keyMode = 1;
        this.settings.radarMode = 0;
        this.settings.syncMode = 1;
        this.settings.panelMode = 0;
        // Each registration here has a matching removal in onRelease; adding a listener needs
        // both.
        CanbusFactory.addToQueueJ(this.syncTime);
        EventBus.sourceChanged.register(this.sourceTask, 1);
        EventBus.resetKeys.register(this.resetKnobs, 1);
    }

    @Override
    public void registerCallbackWithMask(BusBuffer bus, int watchdog, int count) {
        // Only slots 0 to 116 are forwarded with their stored value; any other index is dropped.
        if (watchdog >= 0 && watchdog < 117) {
            CanProtocol.update(bus, watchdog, CanBusState.slotValues[watchdog]);
        }
    }

    @Override
    public void sendValues(int watchdog, int[] frame, float[] length, String[] extra) {
        // Handles settings slots 1, 4, 5 and 24 and ignores every other slot; each case returns
        // early on a null or empty frame and reads only frame[0].
        switch (watchdog) {
            case 1:
                if (frame == null || frame.length <= 0) {
                    return;
                }
                // Any nonzero value becomes 1 and is written back into the caller's array, so
                // setting 2 gets only 0 or 1; slot 4 does the same for setting 5.
                if (frame[0] != 0) {
                    frame[0] = 1;
                }
                sendSetting(2, frame[0]);
                return;
            case 4:
                if (frame == null || frame.length <= 0) {
                    return;
                }
                if (frame[0] != 0) {
                    frame[0] = 1;
                }
                sendSetting(5, frame[0]);
                return;
            case 5:
                if (frame == null || frame.length <= 0) {
                    return;
                }
                // Clamps to 0..3 before sending as setting 6: 7 becomes 3, and -2 becomes 0.
                if (frame[0] < 0) {
                    frame[0] = 0;
                } else if (frame[0] > 3) {
                    frame[0] = 3;
                }
                sendSetting(6, frame[0]);
                return;
            case 24:
                if (frame == null || frame.length <= 0) {
                    return;
                }
                sendPairedValue(frame[0]);
                return;
            default:
                return;
        }
    }

    @Override
    public CanResult queryState(int watchdog, int[] command, float[] v_, String[] count) {
        return null;
    }

    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueJ(this.syncTime);
        EventBus.sourceChanged.unregister(this.sourceTask);
        EventBus.resetKeys.unregister(this.resetKnobs);
    }

    @Override
    public void parseFrame(byte[] hex_string, int hex_string_id, int hex_string_len) {
        switch (hex_string[hex_string_id + 1]) {
            case 17: {
                int codePos = hex_string_id + 4;
                int code = hex_string[codePos] & 255;
                int statePos = hex_string_id + 5;
                int state = hex_string[statePos] & 255;
                // These three press actions run on state 1 whether or not CanBusState is enabled,
                // and before the key mapping below; codes 16, 20 and 21 also map to -1 in keyMap.
                if (code == 20 && state == 1) {
                    CanBusState.modules[115].dispatch(115, new int[]{1}, null, null);
                } else if (code == 21 && state == 1) {
                    CanBusState.modules[116].dispatch(116, new int[]{1}, null, null);
                } else if (code == 16 && state == 1) {
                    SystemController.handleKey();
                }
                if (CanBusState.isEnabled()) {
                    byte rawCode = hex_string[codePos];
                    byte rawState = hex_string[statePos];
                    this.pressedKeyCode = rawCode & 255;
                    int index = 0;
                    // No match leaves index at keyMap.length. Code 9, for instance, stops at index
                    // 7 and maps to local key 3.
                    while (index < this.keyMap.length) {
                        if (this.pressedKeyCode == this.keyMap[index][0]) {
                            if (this.pressedKeyCode != 0) {
                                this.pressedKeyIndex = index;
                            }
                            break;
                        }
                        index++;
                    }
                    // Only state 1 presses and only state 0 releases; any other state leaves the
                    // key untouched. A press is sent only while keyRepeatCount is 0, and the
                    // repeat task is then scheduled.
                    if ((rawState & 255) == 1) {
                        int[][] keys = this.keyMap;
                        if (index < keys.length && this.keyRepeatCount == 0) {
                            this.keyRepeatCount = (byte) (this.keyRepeatCount + 1);
                            BusSender.sendKey(keys[index][1], 0);
                            BusSender.schedule(this.keyRepeat);
                        }
                    } else if ((rawState & 255) == 0) {
                        // The release uses the stored index, not the code in this frame, then
                        // cancels the repeat task and clears the count.
                        int lastIndex = this.pressedKeyIndex;
                        int[][] keys = this.keyMap;
                        if (lastIndex < keys.length && lastIndex != 255) {
                            BusSender.sendKey(keys[lastIndex][1], 1);
                            BusSender.cancel(this.keyRepeat);
                            this.keyRepeatCount = (byte) 0;
                        }
                        this.pressedKeyIndex = 255;
                    }
                }
                break;
            }
            case 18:
                // Bits 7 and 6 go to params 1 and 2, swapped while CanBusState.reverseFlag is
                // nonzero; bits 5, 4 and 3 go to params 3, 4 and 5. For 0xA8 with the flag at 0
                // that gives 1, 0, 1, 0, 1.
                int v = (hex_string[hex_string_id + 4] + 0) & 255;
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (v >> 7) & 1);
                    CanbusFactory.sendParam(2, (v >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (v >> 6) & 1);
                    CanbusFactory.sendParam(2, (v >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (v >> 5) & 1);
                CanbusFactory.sendParam(4, (v >> 4) & 1);
                CanbusFactory.sendParam(5, (v >> 3) & 1);
                break;
            case 19:
                // Three big-endian 16-bit values from offsets 2-3, 4-5 and 6-7: bytes 0x01 and
                // 0x2C give 300. The third goes through sendParams as a one-element array; cases
                // 20 and 21 use the same layout.
                CanbusFactory.sendParam(102, ((hex_string[hex_string_id + 2] & 255) << 8) | (hex_string[hex_string_id + 3] & 255));
                CanbusFactory.sendParam(103, ((hex_string[hex_string_id + 4] & 255) << 8) | (hex_string[hex_string_id + 5] & 255));
                CanbusFactory.sendParams(98, new int[]{((hex_string[hex_string_id + 6] & 255) << 8) | (hex_string[hex_string_id + 7] & 255)});
                break;
            case 20:
                CanbusFactory.sendParam(104, ((hex_string[hex_string_id + 2] & 255) << 8) | (hex_string[hex_string_id + 3] & 255));
                CanbusFactory.sendParam(99, ((hex_string[hex_string_id + 4] & 255) << 8) | (hex_string[hex_string_id + 5] & 255));
                CanbusFactory.sendParams(100, new int[]{((hex_string[hex_string_id + 6] & 255) << 8) | (hex_string[hex_string_id + 7] & 255)});
                break;
            case 21:
                CanbusFactory.sendParam(101, ((hex_string[hex_string_id + 2] & 255) << 8) | (hex_string[hex_string_id + 3] & 255));
                CanbusFactory.sendParam(105, ((hex_string[hex_string_id + 4] & 255) << 8) | (hex_string[hex_string_id + 5] & 255));
                CanbusFactory.sendParams(106, new int[]{((hex_string[hex_string_id + 6] & 255) << 8) | (hex_string[hex_string_id + 7] & 255)});
                break;
            case 33: {
                if (CanBusState.isEnabled()) {
                    // Setting bit 7 moves panel codes into the 129 to 151 part of keyMap, apart
                    // from steering codes: raw 2 becomes 130 and maps to local key 41.
                    this.panelKeyCode = (hex_string[hex_string_id + 2] & 255) | 128;
                    byte keyState = hex_string[hex_string_id + 3];
                    int index = 0;
                    while (index < this.keyMap.length) {
                        if (this.panelKeyCode == this.keyMap[index][0]) {
                            if (this.panelKeyCode != 0) {
                                this.panelKeyIndex = index;
                            }
                            break;
                        }
                        index++;
                    }
                    // Any nonzero state presses; unlike steering keys, there is no repeat throttle
                    // here.
                    if ((keyState & 255) != 0) {
                        int[][] keys = this.keyMap;
                        if (index < keys.length) {
                            BusSender.sendKey(keys[index][1], 0);
                        }
                    } else {
                        int lastIndex = this.panelKeyIndex;
                        int[][] keys = this.keyMap;
                        if (lastIndex < keys.length && lastIndex != 255) {
                            BusSender.sendKey(keys[lastIndex][1], 1);
                        }
                        this.panelKeyIndex = 255;
                    }
                }
                // These checks use the raw code without bit 7 and run whether or not CanBusState
                // is enabled.
                int code = hex_string[hex_string_id + 2] & 255;
                int state = hex_string[hex_string_id + 3] & 255;
                if (code == 22 && state == 1) {
                    AppUtils.handleKey();
                } else if (code == 16 && state == 1) {
                    SystemController.handleKey();
                }
                break;
            }
            case 34:
                if (CanBusState.isEnabled()) {
                    byte knob = hex_string[hex_string_id + 2];
                    byte position = hex_string[hex_string_id + 3];
                    // The difference from the stored position gives the number of step presses,
                    // followed by one release: knob 1 going from 3 to 6 sends key 7 pressed three
                    // times and released once. Knob 1 uses keys 7 and 8, knob 2 keys 31 and 30.
                    // The loop bound reads the stored position, which is updated only after the
                    // loop, so the count stays fixed.
                    if (knob == 1) {
                        int lastPosition = this.firstKnobPosition;
                        if (position != lastPosition) {
                            if (position > lastPosition) {
                                int step = 0;
                                while (step < position - this.firstKnobPosition) {
                                    step++;
                                    BusSender.sendKey(7, 0);
                                }
                                BusSender.sendKey(7, 1);
                            } else if (position < lastPosition) {
                                int step = 0;
                                while (step < this.firstKnobPosition - position) {
                                    step++;
                                    BusSender.sendKey(8, 0);
                                }
                                BusSender.sendKey(8, 1);
                            }
                            this.firstKnobPosition = position;
                        }
                    } else if (knob == 2) {
                        int lastPosition = this.secondKnobPosition;
                        if (position != lastPosition) {
                            if (position > lastPosition) {
                                int step = 0;
                                while (step < position - this.secondKnobPosition) {
                                    step++;
                                    BusSender.sendKey(31, 0);
                                }
                                BusSender.sendKey(31, 1);
                            } else if (position < lastPosition) {
                                int step = 0;
                                while (step < this.secondKnobPosition - position) {
                                    step++;
                                    BusSender.sendKey(30, 0);
                                }
                                BusSender.sendKey(30, 1);
                            }
                            this.secondKnobPosition = position;
                        }
                    }
                }
                break;
            case 49:
                if (CanBusState.isEnabled()) {
                    // Only the byte at offset 13 is used from this frame.
                    DataHelper.applyStatusByte(hex_string[hex_string_id + 13] & 255);
                    break;
                }
                break;
            case 65:
                if (CanBusState.isEnabled()) {
                    // Each raw level is scaled by 10/7 with integer division, so 7 gives 10 and 3
                    // gives 4. On the front outputs a raw 0 is sent as 15 instead, while a rear 0
                    // stays 0.
                    AirControl.setRearLeft(((hex_string[hex_string_id + 2] & 255) * 10) / 7);
                    AirControl.setRearMidLeft(((hex_string[hex_string_id + 3] & 255) * 10) / 7);
                    AirControl.setRearMidRight(((hex_string[hex_string_id + 4] & 255) * 10) / 7);
                    AirControl.setRearRight(((hex_string[hex_string_id + 5] & 255) * 10) / 7);
                    if ((hex_string[hex_string_id + 6] & 255) == 0) {
                        AirControl.setFrontLeft(15);
                    } else {
                        AirControl.setFrontLeft(((hex_string[hex_string_id + 6] & 255) * 10) / 7);
                    }
                    if ((hex_string[hex_string_id + 7] & 255) == 0) {
                        AirControl.setFrontMidLeft(15);
                    } else {
                        AirControl.setFrontMidLeft(((hex_string[hex_string_id + 7] & 255) * 10) / 7);
                    }
                    if ((hex_string[hex_string_id + 8] & 255) == 0) {
                        AirControl.setFrontMidRight(15);
                    } else {
                        AirControl.setFrontMidRight(((hex_string[hex_string_id + 8] & 255) * 10) / 7);
                    }
                    if ((hex_string[hex_string_id + 9] & 255) == 0) {
                        AirControl.setFrontRight(15);
                    } else {
                        AirControl.setFrontRight(((hex_string[hex_string_id + 9] & 255) * 10) / 7);
                    }
                }
                break;
            case 66:
                // Byte 2 is the high byte; masking with 0xff00 drops the sign extension, so a high
                // byte of -1 contributes 0xFF00 rather than a negative number.
                CanbusFactory.sendParam(114, (hex_string[hex_string_id + 3] & 255) | ((hex_string[hex_string_id + 2] << 8) & 0xff00));
                break;
            case 104:
                // Bit 6 goes to param 108, bit 2 to param 112, and the low two bits (0 to 3) to
                // param 113; flags 0x45 give 1, 1 and 1.
                int flags = hex_string[hex_string_id + 3] & 255;
                CanbusFactory.sendParam(108, (flags >> 6) & 1);
                CanbusFactory.sendParam(112, (flags >> 2) & 1);
                CanbusFactory.sendParam(113, (flags >> 0) & 3);
                break;
            case -16:
                // The name is the frame bytes after offset 2, with hex_string_len counted from
                // hex_string_id, decoded with the platform default charset.
                CanbusFactory.setDisplayName(new String(hex_string, hex_string_id + 2, hex_string_len - 2));
                break;
        }
    }
}
