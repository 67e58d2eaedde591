/*
 * Keeps a serial display in step with the unit: it sends date and time frames, builds 15-character
 * text frames that describe the active app, and turns incoming key frames into local key events.
 * Display and volume frames share one layout: a 227 prefix, two fixed header values, a mode code
 * from getModeCode, and then ASCII text. sendVolumePacket sets countdown to 4. countdownTask,
 * which runs on data and state bus events, then holds back the display frame until the count is
 * back at zero. onInit queues and subscribes the tasks, and onRelease undoes them under the same
 * enabled check.
 */
package app.canbus;

import android.text.format.DateFormat;
import android.text.format.Time;

import alarm.AlarmState;
import app.App;
import app.sound.EqChannels;
import app.sound.EqState;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.canbus2.CanbusKeys;
import app.tuner.TempState;
import protocol.SerialDeviceSetup;
import app.settings.DataState;
import app.radio2.EventBus;
import state.TimeState;

import java.util.Calendar;
import java.util.TimeZone;

public class DeviceClockSync extends BaseModule
{
    public Runnable clockTask;
    public Runnable countdownTask;
    /**
     * Number of countdownTask runs left before the display frame is sent again; sendVolumePacket
     * sets it to 4 and the task never takes it below 0.
     */
    public int countdown;
    // pairs of { bus key code, local key id }
    public int[][] codeMap;
    /**
     * Row of codeMap for the key last reported by a 114 frame; 255 after a zero status, and 0
     * (local key 7) before any key is seen.
     */
    public int lastIndex;
    public Runnable refreshTask;
    /**
     * Last status byte read from a 114 frame, as an unsigned value.
     */
    public int status;

    public DeviceClockSync() {
        // Bus codes 4 and 7 map to -1, which is passed on to sendKeyState as is.
        codeMap = new int[][] { { 1, 7 }, { 2, 8 }, { 3, 12 }, { 4, -1 }, { 5, 18 }, { 6, 26 }, { 7, -1 }, { 8, 27 }, { 9, 28 }, { 10, 2 }, { 13, 3 }, { 14, 4 }, { 15, 29 }, { 16, 6 } };
        status = 0;
        countdown = 0;
        countdownTask = new Runnable() {
            @Override
            public void run() {
                // With countdown at 4, runs one to three only decrement it and the fourth sends
                // the display frame; once it is at 0, every run sends it.
                if (countdown > 0) {
                    --countdown;
                }
                if (countdown == 0) {
                    DeviceClockSync.sendDisplayPacket();
                }
            }
        };
        refreshTask = new Runnable() {
            @Override
            public void run() {
                DeviceClockSync.this.sendVolumePacket();
            }
        };
        // Time.month is zero-based, hence the +1, and the year goes out as its offset from 2000;
        // the hour stays in 24-hour form whatever the format flag says, while the PM flag is read
        // separately from a Calendar.
        clockTask = new Runnable() {
            @Override
            public void run() {
                final Time time = new Time(Time.getCurrentTimezone());
                time.setToNow();
                final int is24HourFormat = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
                final byte year = (byte) (time.year - 2000);
                final byte month = (byte) (time.month + 1);
                final byte day = (byte) time.monthDay;
                final byte hour = (byte) time.hour;
                final byte minute = (byte) time.minute;
                final Calendar instance = Calendar.getInstance(TimeZone.getDefault());
                final byte pm = (byte) (instance.get(Calendar.AM_PM) == 0 ? 0 : 1);
                // Three fixed header values, then year, month, day, hour, minute, the 24-hour
                // flag, the PM flag and three zero values.
                SerialDeviceSetup.sendMcuData(new int[] { 227, 10, -53, year, month, day, hour, minute, is24HourFormat, pm, 0, 0, 0 });
            }
        };
    }

    /**
     * Maps the active app to the mode code placed in slot 2 of each text frame. For app 1,
     * TimeState.source values 65536 to 65538 give 1 to 3, and 0 and 1 give 4 and 5; app 4 depends
     * on AlarmState.mode; unknown values give 0. Every case assigns b, so the initial 3 is never
     * returned.
     */
    public static byte getModeCode() {
        byte b = 3;
        switch (DataState.currentAppId) {
            case 0:
                b = 9;
                break;
            case 1: {
                final int source = TimeState.source;
                if (source - 65536 == 0) {
                    b = 1;
                }
                else if (1 == source - 65536) {
                    b = 2;
                }
                else if (2 == source - 65536) {
                    b = 3;
                }
                else if (source + 0 == 0) {
                    b = 4;
                }
                else if (1 == source - 0) {
                    b = 5;
                }
                else {
                    b = 0;
                }
                break;
            }
            case 2:
            case 3:              b = 10; break;
            case 4: {
                final int n = AlarmState.mode;
                if (n == 1) {
                    b = 7;
                }
                else if (n == 2) {
                    b = 14;
                }
                else if (n == 3) {
                    b = 13;
                }
                else {
                    b = 0;
                }
                break;
            }
            case 5:              b = 12; break;
            case 6:              b = 8; break;
            case 7:              b = 11; break;
            case 8:
            case 10:             b = 13; break;
            default:             b = 0; break;
        }
        // Power mode 1 overrides whatever the app selected.
        if (DataState.powerMode == 1) {
            b = 16;
        }
        return b;
    }

    // Text frame for the display: header bytes, mode code, then ASCII characters (padded with spaces)
    public static void sendDisplayPacket() {
        // Slots start as spaces so any position a branch leaves unset shows blank; slots 0 and 1
        // are the fixed header.
        int[] arr = new int[15];
        for (int j = 0; j < 15; j++)
            arr[j] = 32;
        arr[0] = 13; arr[1] = 210;
        arr[2] =  getModeCode();
        
        // Only apps 1, 4, 6, 8 and 9 write text; any other app, or a branch whose flag is off,
        // sends the header and mode code followed by spaces.
        int current = DataState.currentAppId;
        if (current != 1) {
            if (current != 4) {
                if (current != 6) {
                    if ((current == 8 || current == 9) 
                        && DataState.positionValid != 0) {
                            int pos = DataState.position;
                            // Three-digit position, a space, then the seconds as mm ss: 125
                            // seconds gives 0205.
                            arr[3] = pos / 100 % 10 + 48;
                            arr[4] = pos / 10 % 10 + 48;
                            arr[5] = pos % 10 + 48;
                            arr[6] = 32;
                            int seconds = DataState.seconds;
                            arr[7] = seconds / 60 / 10 + 48;
                            arr[8] = seconds / 60 % 10 + 48;
                            arr[9] = seconds % 60 / 10 + 48;
                            arr[10] = seconds % 60 % 10 + 48;
                    }
                } else if (TempState.enabled == 1) {
                    // Value as up to two digits with the tens blank when zero, a dash, then
                    // TempState.freq divided by 100 with a point before the last two digits:
                    // 875000 gives 87.50 in slots 7 to 11.
                    int value = TempState.value;
                    if (value / 10 > 0)
                        arr[3] = value / 10 + 48;
                    arr[4] = value % 10 + 48;
                    arr[5] = 45;
                    int freq = TempState.freq / 100;
                    if (freq / 10000 > 0)
                        arr[6] = freq / 10000 + 48;
                    arr[7] = freq % 10000 / 1000 + 48;
                    arr[8] = freq % 1000 / 100 + 48;
                    arr[9] = 46;
                    arr[10] = freq % 100 / 10 + 48;
                    arr[11] = freq % 10 / 1 + 48;
                }
            } else if (AlarmState.active != 0) {
                // Same layout as the position text: a three-digit value, a space, then mm ss from
                // AlarmState.seconds.
                int value = AlarmState.value;
                arr[3] = value / 100 % 10 + 48;
                arr[4] = value / 10 % 10 + 48;
                arr[5] = value % 10 + 48;
                arr[6] = 32;
                int secs = AlarmState.seconds;
                arr[7] = secs / 60 / 10 + 48;
                arr[8] = secs / 60 % 10 + 48;
                arr[9] = secs % 60 / 10 + 48;
                arr[10] = secs % 60 % 10 + 48;
            }
        } else {
            int src = TimeState.source;
            // Sources 65536 to 65538 take the else branch, which puts a point before the tens
            // digit; other sources show the count as a five-digit integer.
            if (src - 65536 != 0
                && 1 != src - 65536
                && 2 != src - 65536 ) {
                    arr[3] = 48;
                    int secs = TimeState.secondsByte;
                    // Slot 4 shows 6 when the low two bits are clear and the low byte is nonzero,
                    // otherwise the low byte modulo 6: 8 gives 6, 7 gives 1, 0 gives 0.
                    if ((secs & 3) == 0 && (secs & 0xFF) != 0)
                        arr[4] = 54;
                    else
                        arr[4] = (secs & 0xFF) % 6 + 48;
                    if (arr[4] == 0)
                        arr[4] = 54;
                    int count = TimeState.countValue;
                    // Leading ten-thousands and thousands digits become spaces when zero, so 8750
                    // shows as a space followed by 8750.
                    arr[6] = count / 10000 == 0 ? (count / 10000 + 32) : (count / 10000 + 48);
                    arr[7] = count % 10000 / 1000 == 0 ? (count % 10000 / 1000 + 32) : (count % 10000 / 1000 + 48);
                    arr[8] = count % 1000 / 100 + 48;
                    arr[9] = count % 100 / 10 + 48;
                    arr[10] = count % 10 + 48;
            } else {
                arr[3] = 48;
                int secs = TimeState.secondsByte;
                if ((secs & 3) == 0 && (secs & 0xFF) != 0)
                    arr[4] = 54;
                else
                    arr[4] = (secs & 0xFF) % 6 + 48;
                if (arr[4] == 0)
                    arr[4] = 54;
                int count = TimeState.countValue;
                // The units digit is dropped: 10170 shows as 101.7.
                arr[6] = count / 10000 == 0 ? (count / 10000 + 32) : (count / 10000 + 48);
                arr[7] = count % 10000 / 1000 + 48;
                arr[8] = count % 1000 / 100 + 48;
                arr[9] = 46;
                arr[10] = count % 100 / 10 + 48;
            }
        }
        // The cast to byte stores values above 127 as negatives, so the header 210 goes out as -46
        // in the int array.
        int[] rb = new int[16];
        rb[0] = 227;
        for (int i = 0; i < arr.length; i++)
            rb[i + 1] = (byte)arr[i];
        SerialDeviceSetup.sendMcuData(rb);
    }

    @Override
    public ModuleData queryState(final int n, final int[] array, final float[] array2, final String[] array3) {
        return null;
    }

    @Override
    public void onInit() {
        CanbusFactory.addToQueueJ(clockTask);
        // The upper 16 bits of the last source select the flag: 2 sets it to 1, anything else to
        // 0.
        if ((CanBusState.lastSource >> 16 & 0xFFFF) == 2) {
            CanbusSettings.standbyMuteFlag = 1;
        } else {
            CanbusSettings.standbyMuteFlag = 0;
        }
        // countdownTask is queued directly as well as subscribed; the volume and display tasks are
        // wired to the buses only while the bus is enabled.
        if (CanBusState.isEnabled()) {
            CanbusFactory.addToQueueJ(this.countdownTask);
            EqChannels.timerD.subscribe(refreshTask, 1);
            EqChannels.timerE.subscribe(refreshTask, 1);
            EventBus.dataBus.subscribe(countdownTask, 1);
            EventBus.stateBus.subscribe(countdownTask, 1);
        }
    }

    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueJ(this.clockTask);
        // Mirrors onInit under the same enabled check.
        if (CanBusState.isEnabled()) {
            CanbusFactory.removeFromQueueJ(this.countdownTask);
            EqChannels.timerD.unsubscribe(this.refreshTask);
            EqChannels.timerE.unsubscribe(this.refreshTask);
            EventBus.dataBus.unsubscribe(this.countdownTask);
            EventBus.stateBus.unsubscribe(this.countdownTask);
        }
    }

    @Override
    public void registerCallbackWithMask(final Request request, final int n, final int n2) {
    }

    @Override
    public void sendValues(final int n, final int[] array, final float[] array2, final String[] array3) {
        // Command 1003 forwards the first value as one byte, so 300 goes out as 44; other commands
        // and empty or null arrays send nothing.
        if (n == 1003 && array != null && array.length > 0) {
            SerialDeviceSetup.sendMcuData(new int[] { 227, 2, 109, (byte)array[0], 0 });
        }
    }

    public void sendVolumePacket() {
        int[] arr = new int[15];
        // Resetting countdown means countdownTask must run four more times before it sends a
        // display frame over this volume text.
        countdown = 4;
        for (int j = 0; j < 15; j++)
            arr[j] = 32;
        arr[0] = 13; arr[1] = 210;
        arr[2] =  getModeCode();
        int filtered = EqState.filteredValue;
        // Loop index 1 or a zero level shows MUTE instead of the level.
        if (EqState.loopIndex != 1 && filtered != 0) {
            // "VOL" followed by the level
            arr[3] = 86;
            arr[4] = 79;
            arr[5] = 76;
            // The level is right-aligned in slots 7 and 8: 25 gives VOL 25, while 7 fills only
            // slot 8.
            if (filtered >= 10)
                arr[7] = filtered / 10 + 48;
            arr[8] = filtered % 10 + 48;
        } else {
            // "MUTE"
            arr[3] = 77;
            arr[4] = 85;
            arr[5] = 84;
            arr[6] = 69;
        }
        int[] rb = new int[16];
        rb[0] = 227;
        for (int i = 0; i < arr.length; i++)
            rb[i + 1] = (byte)arr[i];
        SerialDeviceSetup.sendMcuData(rb);
    }

    @Override
    public void parseFrame(final byte[] array, int i, final int n) {
        // The value after the start selects the frame: -16 (0xF0 as a signed byte) carries a
        // display name, 114 a key status, and anything else is ignored.
        int n2 = array[i + 1];
        if (n2 != -16) {
            if (n2 == 114 && CanBusState.isEnabled()) {
                // The status at offset+4 is read unsigned; j ends at codeMap.length when no row
                // matches.
                this.status = (array[i + 4] & 0xFF);
                int j;
                for (j = 0; j < this.codeMap.length; ++j) {
                    if (this.status == this.codeMap[j][0]) {
                        if (this.status != 0) {
                            this.lastIndex = j;
                        }
                        break;
                    }
                }
                // A nonzero matched status sends state 0 for its local key; an unmatched code
                // sends nothing and leaves lastIndex alone.
                if (this.status != 0) {
                    if (j < this.codeMap.length) {
                        CanbusKeys.sendKeyState(this.codeMap[j][1], 0);
                    }
                } else {
                    // A zero status sends state 1 for the remembered row and then sets lastIndex
                    // to 255, so a second zero status sends nothing.
                    i = this.lastIndex;
                    if (i < this.codeMap.length && i != 255) {
                        CanbusKeys.sendKeyState(this.codeMap[i][1], 1);
                    }
                    this.lastIndex = 255;
                }
            }
        }
        else {
            // The name is decoded with the platform default charset from the n - 2 bytes that
            // follow the type byte.
            CanbusFactory.setDisplayName(new String(array, i + 2, n - 2));
        }
    }
}
