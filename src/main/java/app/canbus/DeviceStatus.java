/*
 * Bridges head-unit state and a CAN-bus MCU link in both directions. On the way out, sendStatus,
 * sendModeSettings, sendTimeInfo and the clock task each pack values read from shared static state
 * (DataState, EqState, TimeState, AlarmState) into an int frame led by 227 and pass it to
 * CanSender.sendMcuData. onInit queues these tasks and subscribes them to app, volume, mute, radio
 * and media events, and onRelease undoes each of those registrations. On the way in, parseFrame
 * decodes key, flag and text frames and turns keys into CanbusKeys calls through commandMap.
 */
package app.canbus;

import android.text.format.Time;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.dvd.AlarmState;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.radio2.RadioEvents;
import app.radio2.TimeState;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.sound.EqChannels;
import app.sound.EqState;
import app.util.AudioControl;
import protocol.CanSender;

public class DeviceStatus extends BaseModule {
    /**
     * Rows of {incoming key number, code passed to CanbusKeys.sendKey}, scanned top to bottom by
     * parseFrame so the first matching row wins. Several numbers share one code (16 and 18 both
     * give 3), and 33 to 36 give -1. Rows 48 to 51 are matched by the scan, but the switch in
     * parseFrame sends their codes itself.
     */
    public int[][] commandMap = {
        {1, 40}, {2, 41}, {3, 42}, {4, 43}, {5, 44}, {6, 45}, {7, 0}, {8, 26}, {9, 74}, {10, 75},
        {11, 22}, {12, 53}, {13, 38}, {14, 64}, {15, 29}, {16, 3}, {17, 4}, {18, 3}, {19, 4}, {20, 28},
        {21, 27}, {22, 1}, {23, 1}, {24, 6}, {25, 5}, {26, 54}, {27, 25}, {28, 29}, {29, 34}, {30, 35},
        {31, 32}, {32, 33}, {33, -1}, {34, -1}, {35, -1}, {36, -1}, {48, 7}, {49, 35}, {50, 31}, {51, 30}
    };
    /**
     * Key number from the latest key frame, set before the table scan and read by the switch.
     */
    public int lastCommand = 0;
    /**
     * Sends the current local hour and minute, each packed by toBcd, so 14:07 goes out as 0x14 and
     * 0x07.
     */
    public Runnable clockRunnable = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();
            byte hour = (byte) now.hour;
            byte minute = (byte) now.minute;
            CanSender.sendMcuData(227, 137, 3, 1, DeviceStatus.toBcd(hour), DeviceStatus.toBcd(minute));
        }
    };
    public Runnable statusRunnable = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            DeviceStatus.this.sendStatus();
        }
    };
    public Runnable settingsRunnable = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            DeviceStatus.sendModeSettings();
        }
    };
    public Runnable timeRunnable = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            DeviceStatus.sendTimeInfo();
        }
    };
    /**
     * Row of commandMap for the last matched key. A count-0 frame reads it and then sets it to
     * 255, so a second count-0 frame sends nothing.
     */
    public int tableIndex;
    /**
     * Ticks left during which sendStatus sets bit 7 of the volume byte.
     */
    public int countdown = 0;
    /**
     * Subscribed to volume and mute events in onInit. It resets the count to 4 and starts
     * countdownTick on the CanbusKeys timer.
     */
    public Runnable countdownStart = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            DeviceStatus.this.countdown = 4;
            CanbusKeys.startTimer(DeviceStatus.this.countdownTick);
        }
    };
    public Runnable countdownTick = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            // The count drops before each send. The first three ticks send counts 3, 2 and 1 with
            // bit 7 set, and the fourth sends 0 with the bit clear and stops the timer.
            DeviceStatus deviceStatus = DeviceStatus.this;
            deviceStatus.countdown--;
            DeviceStatus.this.sendStatus();
            if (DeviceStatus.this.countdown <= 0) {
                CanbusKeys.stopTimer(DeviceStatus.this.countdownTick);
            }
        }
    };

    /**
     * Builds the payload 130, 2, a mode byte and a volume byte, copies it after a leading 227 and
     * sends five ints.
     */
    public final void sendStatus() {
        int[] buf = new int[4];
        buf[0] = 130;
        buf[1] = 2;
        // The mode byte comes from the current app id: 1 gives 0, 4 gives 1, 5 gives 2, 8 or 10
        // give 3, 2 gives 4, and any other id gives 8.
        int i = DataState.currentAppId;
        if (i != 1) {
            if (i != 2) {
                if (i != 4) {
                    if (i == 5) {
                        buf[2] = 2;
                    } else if (i != 8 && i != 10) {
                        buf[2] = 8;
                    } else {
                        buf[2] = 3;
                    }
                } else {
                    buf[2] = 1;
                }
            } else {
                buf[2] = 4;
            }
        } else {
            buf[2] = 0;
        }
        // Bit 7 marks accOn. The mcuOn check runs after it, so an mcuOn of 0 clears the bit even
        // when accOn is set.
        if (DataState.accOn != 0) {
            buf[2] = buf[2] | 128;
        }
        if (DataState.mcuOn == 0) {
            buf[2] = buf[2] & 127;
        }
        // filteredValue is capped at 36 and forced to 0 when loopIndex is 1. For example, 40 is
        // sent as 36, or as 36|128 = 164 while countdown is positive.
        buf[3] = EqState.filteredValue;
        if (buf[3] > 36) {
            buf[3] = 36;
        }
        if (EqState.loopIndex == 1 || EqState.filteredValue == 0) {
            buf[3] = 0;
        }
        if (this.countdown > 0) {
            buf[3] = buf[3] | 128;
        }
        int[] frame = new int[5];
        frame[0] = 227;
        for (int j = 0; j < buf.length; j++) {
            frame[j + 1] = buf[j];
        }
        CanSender.sendMcuData(frame);
    }

    /**
     * Sends 227 and then a seven-value payload starting 131, 5. Bytes 2 to 6 are filled only when
     * the current app id is 1 and stay 0 otherwise.
     */
    public static void sendModeSettings() {
        int[] buf = new int[7];
        buf[0] = 131;
        buf[1] = 5;
        if (DataState.currentAppId == 1) {
            int trackNumber = TimeState.presetIndex & 255;
            int config = TimeState.band;
            // Band 0 or 1 gives 3, 65536 gives 0, 65537 gives 1 and 65538 gives 2. Any other band
            // leaves the byte at 0.
            if (config == 0 || config == 1) {
                buf[2] = 3;
            } else if (config != 65536) {
                if (config != 65537) {
                    if (config == 65538) {
                        buf[2] = 2;
                    }
                } else {
                    buf[2] = 1;
                }
            } else {
                buf[2] = 0;
            }
            // The frequency is split into high and low bytes, so 8750 (0x222E) is sent as 34 and
            // 46.
            buf[3] = (TimeState.frequency >> 8) & 255;
            buf[4] = TimeState.frequency & 255;
            // The low byte of presetIndex is folded into 1..6, so preset 7 gives 7 % 6 + 1 = 2.
            buf[5] = (trackNumber % 6) + 1;
            // Bit 7 is set for stereo. The else branch leaves the byte at 0.
            if (TimeState.stereo != 0) {
                buf[6] = buf[6] | 128;
            } else {
                buf[6] = buf[6] & 0;
            }
        }
        int[] frame = new int[8];
        frame[0] = 227;
        for (int i = 0; i < buf.length; i++) {
            frame[i + 1] = buf[i];
        }
        CanSender.sendMcuData(frame);
    }

    /**
     * Sends 227, then 132, 7, 255 and six time bytes. App id 4 reads AlarmState and 8 or 10 read
     * the DataState media fields. Any other app leaves the six bytes at 0.
     */
    public static void sendTimeInfo() {
        int[] buf = new int[9];
        buf[0] = 132;
        buf[1] = 7;
        buf[2] = 255;
        int appId = DataState.currentAppId;
        if (appId != 4) {
            if (appId == 8 || appId == 10) {
                // The track number is split across two BCD bytes, hundreds here and the last two
                // digits in byte 8, so track 1234 gives 0x12 and 0x34.
                buf[3] = toBcd(DataState.mediaTrack / 100);
                // Hours are dropped: 3725 seconds gives 2 minutes and 5 seconds, sent as 0x02 and
                // 0x05.
                buf[4] = toBcd((DataState.mediaElapsedSeconds % 3600) / 60);
                buf[5] = toBcd(DataState.mediaElapsedSeconds % 60);
                // buf[6] is still 0 here, so masking it with 48 sends 0 for a stopped player.
                if (DataState.mediaStopped == 1) {
                    buf[6] = buf[6] & 48;
                } else {
                    // Media play state 0 gives 32, 2 gives 0 and 3 gives 16, and other states
                    // leave 0. The alarm branch below gives 0 for state 0, 32 for state 2 and 96
                    // for state 4.
                    int playState = DataState.mediaPlayState;
                    if (playState != 0) {
                        if (playState != 2) {
                            if (playState == 3) {
                                buf[6] = 16;
                            }
                        } else {
                            buf[6] = 0;
                        }
                    } else {
                        buf[6] = 32;
                    }
                }
                buf[7] = 0;
                buf[8] = toBcd(DataState.mediaTrack % 100);
            }
        } else {
            buf[3] = toBcd(AlarmState.track / 100);
            buf[4] = toBcd((AlarmState.elapsedSeconds % 3600) / 60);
            buf[5] = toBcd(AlarmState.elapsedSeconds % 60);
            if (AlarmState.stopped != 0) {
                buf[6] = buf[6] & 48;
            } else {
                int playState = AlarmState.playState;
                if (playState != 0) {
                    if (playState != 2) {
                        if (playState == 3) {
                            buf[6] = 16;
                        } else if (playState == 4) {
                            buf[6] = 96;
                        }
                    } else {
                        buf[6] = 32;
                    }
                } else {
                    buf[6] = 0;
                }
            }
            buf[7] = 0;
            buf[8] = toBcd(AlarmState.track % 100);
        }
        int[] frame = new int[10];
        frame[0] = 227;
        for (int i = 0; i < buf.length; i++) {
            frame[i + 1] = buf[i];
        }
        CanSender.sendMcuData(frame);
    }

    /**
     * Packs the last two decimal digits into one byte with the tens in the high nibble. 59 gives
     * 5<<4|9 = 0x59, and 123 keeps only 23, giving 0x23.
     */
    public static int toBcd(int val) {
        return ((val % 100) / 10 << 4) | (val % 10);
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] data, int offset, int length) {
        int curr;
        if (data[offset] == 2) {
            // key frame: command number and press count
            int number = data[offset + 2] & 255;
            int repeat = data[offset + 3] & 255;
            this.lastCommand = number;
            // Linear scan for the first row whose number equals lastCommand. With no match, i ends
            // equal to commandMap.length and tableIndex keeps its old value.
            int i = 0;
            while (true) {
                if (i >= this.commandMap.length) {
                    break;
                }
                int command = this.lastCommand;
                if (command != this.commandMap[i][0]) {
                    i++;
                } else {
                    if (command != 0) {
                        this.tableIndex = i;
                    }
                    break;
                }
            }
            switch (this.lastCommand) {
                // Keys 48 to 51 send their fixed code with 0 once per count and then once with 1,
                // so a count of 3 gives four calls and a count of 0 gives one.
                case 48:
                    for (int n = 0; n < repeat; n++) {
                        CanbusKeys.sendKey(7, 0);
                    }
                    CanbusKeys.sendKey(7, 1);
                    return;
                case 49:
                    for (int n = 0; n < repeat; n++) {
                        CanbusKeys.sendKey(8, 0);
                    }
                    CanbusKeys.sendKey(8, 1);
                    return;
                case 50:
                    for (int n = 0; n < repeat; n++) {
                        CanbusKeys.sendKey(31, 0);
                    }
                    CanbusKeys.sendKey(31, 1);
                    return;
                case 51:
                    for (int n = 0; n < repeat; n++) {
                        CanbusKeys.sendKey(30, 0);
                    }
                    CanbusKeys.sendKey(30, 1);
                    return;
                default:
                    // For other keys, count 1 sends the matched code with 0. Count 0 sends the
                    // code of the stored row with 1 and resets tableIndex. Any other count sends
                    // nothing.
                    if (repeat == 1) {
                        if (i < this.commandMap.length) {
                            CanbusKeys.sendKey(this.commandMap[i][1], 0);
                            return;
                        }
                        return;
                    }
                    if (repeat == 0) {
                        if ((curr = this.tableIndex) < this.commandMap.length && curr != 255) {
                            CanbusKeys.sendKey(this.commandMap[curr][1], 1);
                        }
                        this.tableIndex = 255;
                    }
                    return;
            }
        }
        // Bits 7 to 4 of the byte at offset+4 become parameters 1 to 4. When reverseFlag is
        // nonzero, bits 7 and 6 swap places between parameters 1 and 2.
        if (data[offset] == 4) {
            int info = data[offset + 4] & 255;
            if (CanBusState.reverseFlag == 0) {
                CanbusFactory.sendParam(1, (info >> 7) & 1);
                CanbusFactory.sendParam(2, (info >> 6) & 1);
            } else {
                CanbusFactory.sendParam(1, (info >> 6) & 1);
                CanbusFactory.sendParam(2, (info >> 7) & 1);
            }
            CanbusFactory.sendParam(3, (info >> 5) & 1);
            CanbusFactory.sendParam(4, (info >> 4) & 1);
            return;
        }
        // The length-2 bytes after the two-byte header are decoded with the platform default
        // charset.
        if (data[offset] == 113) {
            CanbusFactory.sendText(new String(data, offset + 2, length - 2));
        }
    }

    @Override // app.canbus.BaseModule
    public void sendValues(int type, int[] intData, float[] floatData, String[] stringData) {
    }

    /**
     * Always returns null, so this module reports no state through queries.
     */
    @Override // app.canbus.BaseModule
    public ModuleData queryState(int type, int[] intData, float[] floatData, String[] stringData) {
        return null;
    }

    /**
     * Each listener and queue entry added here has a matching removal in onRelease. Keep the two
     * lists paired when changing either one.
     */
    @Override // app.canbus.BaseModule
    public void onInit() {
        this.settings.handler = null;
        this.settings.enabled = 1;
        this.settings.flags = 0;
        this.settings.mode = 0;
        this.settings.option = 0;
        ChannelTable.eventBus.addListener(CommandPackets.repeatStartTask, 1);
        CanbusFactory.addToQueue(this.clockRunnable);
        CanbusFactory.addToQueue(this.statusRunnable);
        ChannelTable.appEvents.addListener(this.statusRunnable, 1);
        EqChannels.volumeEvents.addListener(this.countdownStart, 1);
        EqChannels.muteEvents.addListener(this.countdownStart, 1);
        CanbusFactory.addToQueue(this.settingsRunnable);
        RadioEvents.bandEvents.addListener(this.settingsRunnable, 1);
        RadioEvents.frequencyEvents.addListener(this.settingsRunnable, 1);
        ChannelTable.trackEvents.addListener(this.timeRunnable, 1);
        ChannelTable.timeEvents.addListener(this.timeRunnable, 1);
        ChannelTable.playStateEvents.addListener(this.timeRunnable, 1);
        ChannelTable.stopEvents.addListener(this.timeRunnable, 1);
        ChannelTable.mediaEvents.addListener(this.timeRunnable, 1);
    }

    /**
     * Besides undoing onInit, this also stops the CommandPackets.repeatTask timer.
     */
    @Override // app.canbus.BaseModule
    public void onRelease() {
        ChannelTable.eventBus.removeListener(CommandPackets.repeatStartTask);
        CanbusKeys.stopTimer(CommandPackets.repeatTask);
        CanbusFactory.removeFromQueue(this.clockRunnable);
        CanbusFactory.removeFromQueue(this.statusRunnable);
        ChannelTable.appEvents.removeListener(this.statusRunnable);
        EqChannels.volumeEvents.removeListener(this.countdownStart);
        EqChannels.muteEvents.removeListener(this.countdownStart);
        CanbusFactory.removeFromQueue(this.settingsRunnable);
        RadioEvents.bandEvents.removeListener(this.settingsRunnable);
        RadioEvents.frequencyEvents.removeListener(this.settingsRunnable);
        ChannelTable.trackEvents.removeListener(this.timeRunnable);
        ChannelTable.timeEvents.removeListener(this.timeRunnable);
        ChannelTable.playStateEvents.removeListener(this.timeRunnable);
        ChannelTable.stopEvents.removeListener(this.timeRunnable);
        ChannelTable.mediaEvents.removeListener(this.timeRunnable);
    }

    /**
     * Replies only for slots 0 to 6, with that slot's value from CanBusState.slotValues. Other
     * slots are ignored, and mask is not read.
     */
    @Override // app.canbus.BaseModule
    public void registerCallbackWithMask(Request request, int slot, int mask) {
        if (slot >= 0 && slot < 7) {
            AudioControl.sendInts(request, slot, CanBusState.slotValues[slot]);
        }
    }
}
