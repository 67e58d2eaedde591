/*
 * Decodes frames by command byte into key events from two separate code tables, numbered params
 * from bit fields and raw bytes, front and rear four-value displays, a steering value and a
 * display name. Outgoing app actions arrive in sendValues and go to the MCU as short commands.
 * While the module is live, clockTask, queued in onInit, sends the local time with a 12/24-hour
 * flag. countdownTick, started through the event bus, sends the accessory state and a
 * source-dependent code for a few ticks. onRelease removes the event-bus registration, the tick
 * and the queued clock task.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.util.ModuleCallbackList;
import app.ipc.ModuleData;
import app.ipc.Request;

public class SettingsPage extends BaseModule {
    public int modeValue = 0;
    /**
     * Key codes from 0x10 frames map to sendKey codes, and several codes share one key: 17, 75 and
     * 76 all send 1. The lookup stops at the first match.
     */
    public int[][] modeTable = {
        {1, 7}, {2, 8}, {3, 3}, {4, 4},
        {5, 30}, {6, 31}, {7, 29}, {8, 0},
        {10, 54}, {11, 53}, {15, 6}, {16, 25},
        {17, 1}, {18, 34}, {19, 35},
        {20, 32}, {21, 33}, {26, 18}, {27, 2},
        {29, 38}, {49, 40}, {50, 41}, {51, 42},
        {52, 43}, {53, 44}, {54, 45},
        {63, 13}, {66, 72}, {67, 71}, {68, 81}, {69, 80},
        {72, 55}, {75, 1}, {76, 1}, {77, 5},
        {78, 4}, {79, 3}, {80, 64}, {81, 53}};

    public int levelValue = 0;
    /**
     * Separate table for 0x20 frames. It has its own remembered row in selectedLevelIndex, so the
     * two key streams never overwrite each other's pending key.
     */
    public int[][] levelTable = {
        {1, 7}, {2, 8}, {3, 4}, {4, 3},
        {7, 2}, {9, 18}, {10, 26}, {21, 6},
        {22, 29}, {23, 12}, {24, 13}};

    /**
     * Both indexes use 255 to mean no pending key, and a trigger-0 frame sets them to 255 after
     * sending.
     */
    public int selectedIndex;
    public int selectedLevelIndex;

    @Override
    public void onInit() {
        // The layoutFlag set here is overridden further down for portrait screens.
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.enabled = 1;
        this.settings.featureFlag = 1;
        this.settings.layoutFlag = 1;
        this.settings.optionFlag = 0;
        this.settings.extraFlag = 0;
        this.settings.auxFlag = 0;
        // Registers the countdown start with the event bus and queues the clock task; onRelease
        // reverses both.
        app.settings.ChannelTable.eventBus.register(this.countdownStart, 1);
        CanbusFactory.addToQueueJ(this.clockTask);
        // Orientation value 1 is Configuration.ORIENTATION_PORTRAIT, so portrait screens end with
        // layoutFlag 0.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.layoutFlag = 0;
        }
    }

    public Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            // Example: 14:05:30 with the 12-hour setting sends the hour byte 0x80 | 14 = 0x8E,
            // then 5 and 30. The hour stays in its 0–23 form whatever the flag.
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();
            // bit 7 of the hour byte marks 12-hour format
            protocol.SerialDeviceSetup.sendMcuData(227, 152, 3,
                    (byte)((DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1) << 7 | (byte)now.hour),
                    (byte) now.minute, (byte) now.second);
        }
    };

    /**
     * Shared by countdownStart and countdownTick; each start resets it to 5.
     */
    public int countdown = 0;

    public Runnable countdownStart = new Runnable() {
        @Override
        public void run() {
            app.canbus2.CanbusKeys.schedule(countdownTick);
            countdown = 5;
        }
    };

    public Runnable countdownTick = new Runnable() {
        @Override
        public void run() {
            countdown--;
            if (countdown > 0) {
                protocol.SerialDeviceSetup.sendMcuData(227, 129, 1, app.settings.DataState.accOn);

                // Only four specific lastSource values produce the extra message, each mapped to
                // an argument from 1 to 4; any other source sends nothing more on that tick.
                switch (CanBusState.lastSource) {
                    case 12452293:
                        protocol.SerialDeviceSetup.sendMcuData(227, 226, 1, 4);
                        break;
                    case 12911044:
                        protocol.SerialDeviceSetup.sendMcuData(227, 226, 1, 1);
                        break;
                    case 12976580:
                        protocol.SerialDeviceSetup.sendMcuData(227, 226, 1, 2);
                        break;
                    case 13042116:
                        protocol.SerialDeviceSetup.sendMcuData(227, 226, 1, 3);
                        break;
                }
            } else {
                // At 0 the tick cancels itself and restores 5, so a start value of 5 gives four
                // sending ticks.
                app.canbus2.CanbusKeys.cancel(countdownTick);
                countdown = 5;
            }
        }
    };

    @Override
    public void onRelease() {
        app.settings.ChannelTable.eventBus.unregister(this.countdownStart);
        app.canbus2.CanbusKeys.cancel(this.countdownTick);
        // Removes the clock task from the queue it was added to in onInit.
        CanbusFactory.removeFromQueueJ(this.clockTask);
    }

    @Override
    public void sendValues(int action, int[] ids, float[] vals, String[] texts) {
        // Each action sends a fixed command byte with one or two entries from ids, and other
        // actions send nothing. ids needs at least two entries for actions 0 and 2 and one for
        // action 1, or the array read throws.
        switch (action) {
            case 0:
                protocol.SerialDeviceSetup.sendMcuData(227, -125, 2, ids[0], ids[1]);
                break;
            case 1:
                protocol.SerialDeviceSetup.sendMcuData(227, -112, 1, ids[0]);
                break;
            case 2:
                protocol.SerialDeviceSetup.sendMcuData(227, -96, 2, ids[0], ids[1]);
        }
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        switch (frame[offset]) {
            case 0x10:
                int modeVal = frame[offset + 2];
                byte triggerFlag = frame[offset + 3];
                this.modeValue = modeVal & 255;
                // find the table row for the reported code
                int i = 0;
                // If no row matches, i ends at the table length, so the trigger-1 branch sends
                // nothing and selectedIndex keeps its old row.
                while (i < this.modeTable.length) {
                    if (this.modeValue == this.modeTable[i][0]) {
                        if (this.modeValue != 0) {
                            this.selectedIndex = i;
                        }
                        break;
                    }
                    i++;
                }
                // Trigger 1 sends the matched key with 0 and trigger 0 sends the remembered key
                // with 1. For example, code 18 sends key 34 on both frames, and then the row is
                // cleared to 255.
                switch (triggerFlag & 255) {
                    case 0:
                        if (this.selectedIndex < modeTable.length && this.selectedIndex != 255) {
                            app.canbus2.CanbusKeys.sendKey(this.modeTable[this.selectedIndex][1], 1);
                        }
                        this.selectedIndex = 255;
                        break;
                    case 1:
                        if (i < this.modeTable.length) {
                            app.canbus2.CanbusKeys.sendKey(this.modeTable[i][1], 0);
                            break;
                        }
                        break;
                }
                break;

            case 0x20:
                int levelVal = frame[offset + 2];
                int levelTrigger = frame[offset + 3];
                this.levelValue = levelVal & 255;
                int m = 0;
                // Same lookup and trigger handling as above, but on levelTable and
                // selectedLevelIndex; for example, code 21 maps to key 6.
                while (m < levelTable.length) {
                    if (this.levelValue == this.levelTable[m][0]) {
                        if (this.levelValue != 0) {
                            this.selectedLevelIndex = m;
                        }
                        break;
                    }
                    m++;
                }
                switch (levelTrigger & 255) {
                    case 0:
                        if (this.selectedLevelIndex < levelTable.length && this.selectedLevelIndex != 255) {
                            app.canbus2.CanbusKeys.sendKey(this.levelTable[this.selectedLevelIndex][1], 1);
                        }
                        this.selectedLevelIndex = 255;
                        break;
                    case 1:
                        if (m < this.levelTable.length) {
                            app.canbus2.CanbusKeys.sendKey(this.levelTable[m][1], 0);
                            break;
                        }
                        break;
                }
                break;

            case 0x21:
                // Bits 7, 6, 5, 4, 3, 2 and 0 of the first payload byte feed params 10, 11, 12,
                // 13, 26, 14 and 15; bit 1 is not read.
                CanbusFactory.sendParam(10, frame[offset + 2] >> 7 & 1);
                CanbusFactory.sendParam(11, frame[offset + 2] >> 6 & 1);
                CanbusFactory.sendParam(12, frame[offset + 2] >> 5 & 1);
                CanbusFactory.sendParam(13, frame[offset + 2] >> 4 & 1);
                CanbusFactory.sendParam(26, frame[offset + 2] >> 3 & 1);
                CanbusFactory.sendParam(14, frame[offset + 2] >> 2 & 1);
                CanbusFactory.sendParam(15, frame[offset + 2] >> 0 & 1);
                // Bits 7–3 of the second byte feed params 18, 19, 20, 23 and 24, and its low three
                // bits go to param 21 as a value 0–7.
                CanbusFactory.sendParam(18, frame[offset + 3] >> 7 & 1);
                CanbusFactory.sendParam(19, frame[offset + 3] >> 6 & 1);
                CanbusFactory.sendParam(20, frame[offset + 3] >> 5 & 1);
                CanbusFactory.sendParam(23, frame[offset + 3] >> 4 & 1);
                CanbusFactory.sendParam(24, frame[offset + 3] >> 3 & 1);
                CanbusFactory.sendParam(21, frame[offset + 3] >> 0 & 7);
                // When the property is true, payload bytes 4 and 5 swap between params 27 and 28.
                // In both orders raw 0 becomes -2, raw 30 becomes -3, and anything else passes
                // unchanged.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    switch (frame[offset + 4] & 255) {
                        case 0:
                            CanbusFactory.sendParam(28, -2);
                            break;
                        case 30:
                            CanbusFactory.sendParam(28, -3);
                            break;
                        default:
                            CanbusFactory.sendParam(28, frame[offset + 4] & 255);
                            break;
                    }

                    switch (frame[offset + 5] & 255) {
                        case 0:
                            CanbusFactory.sendParam(27, -2);
                            break;
                        case 30:
                            CanbusFactory.sendParam(27, -3);
                            break;
                        default:
                            CanbusFactory.sendParam(27, frame[offset + 5] & 255);
                            break;
                    }
                } else {
                    switch (frame[offset + 4] & 255) {
                        case 0:
                            CanbusFactory.sendParam(27, -2);
                            break;
                        case 30:
                            CanbusFactory.sendParam(27, -3);
                            break;
                        default:
                            CanbusFactory.sendParam(27, frame[offset + 4] & 255);
                            break;
                    }

                    switch (frame[offset + 5] & 255) {
                        case 0:
                            CanbusFactory.sendParam(28, -2);
                            break;
                        case 30:
                            CanbusFactory.sendParam(28, -3);
                            break;
                        default:
                            CanbusFactory.sendParam(28, frame[offset + 5] & 255);
                            break;
                    }
                }
                // Only bits 3 and 2 of this byte are read, into params 38 and 16.
                CanbusFactory.sendParam(38, frame[offset + 6] >> 3 & 1);
                CanbusFactory.sendParam(16, frame[offset + 6] >> 2 & 1);
                break;

            case 0x22:
                // Each rear value passes through encodeTempSetting one unsigned byte at a time.
                app.settings.MainControl.setRearLeft(app.canbus2.CommandPackets.encodeTempSetting(frame[offset + 2] & 255));
                app.settings.MainControl.setRearLeftCenter(app.canbus2.CommandPackets.encodeTempSetting(frame[offset + 3] & 255));
                app.settings.MainControl.setRearRightCenter(app.canbus2.CommandPackets.encodeTempSetting(frame[offset + 4] & 255));
                app.settings.MainControl.setRearRight(app.canbus2.CommandPackets.encodeTempSetting(frame[offset + 5] & 255));
                break;

            case 0x23:
                int tempA = frame[offset + 2] & 255;
                int tempB = frame[offset + 3] & 255;
                int tempC = frame[offset + 4] & 255;
                int tempD = frame[offset + 5] & 255;
                // All four zero hides the front display. A nonzero set that differs from the last
                // stored set shows it and starts the shared countdown at 4, but only while
                // popupState is 0; an unchanged set leaves visibility alone.
                if (tempA == 0 && tempB == 0 && tempC == 0 && tempD == 0) {
                    app.settings.MainControl.setFrontVisible(0);
                } else if (app.canbus2.CommandPackets.defaultLevelG != tempA ||
                        app.canbus2.CommandPackets.defaultLevelH != tempB ||
                        app.canbus2.CommandPackets.defaultLevelI != tempC ||
                        app.canbus2.CommandPackets.defaultLevelJ != tempD) {
                    if (app.settings.DataState.popupState == 0) {
                        app.settings.MainControl.setFrontVisible(1);
                        app.canbus2.CommandPackets.countdownK = 4;
                        app.canbus2.CanbusKeys.schedule(app.canbus2.CommandPackets.countdownTask);
                    }
                }
                // Stored after the comparison so the next frame is compared against this one;
                // storing first would make every frame look unchanged.
                app.canbus2.CommandPackets.defaultLevelG = tempA;
                app.canbus2.CommandPackets.defaultLevelH = tempB;
                app.canbus2.CommandPackets.defaultLevelI = tempC;
                app.canbus2.CommandPackets.defaultLevelJ = tempD;

                // The front setters get the same bytes through encodeTempSetting, whether or not
                // the display was just shown.
                app.settings.MainControl.setFrontLeft(app.canbus2.CommandPackets.encodeTempSetting(frame[offset + 2] & 255));
                app.settings.MainControl.setFrontLeftCenter(app.canbus2.CommandPackets.encodeTempSetting(frame[offset + 3] & 255));
                app.settings.MainControl.setFrontRightCenter(app.canbus2.CommandPackets.encodeTempSetting(frame[offset + 4] & 255));
                app.settings.MainControl.setFrontRight(app.canbus2.CommandPackets.encodeTempSetting(frame[offset + 5] & 255));
                break;

            case 0x24:
                // This frame's bits sit in the second payload byte. Bits 0 and 1 feed params 1 and
                // 2, swapped when reverseFlag is set, and bits 2–5 feed params 3, 4, 5 and 0.
                int driveReq = frame[offset + 3];
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, driveReq >> 0 & 1);
                    CanbusFactory.sendParam(2, driveReq >> 1 & 1);
                } else {
                    CanbusFactory.sendParam(1, driveReq >> 1 & 1);
                    CanbusFactory.sendParam(2, driveReq >> 0 & 1);
                }
                CanbusFactory.sendParam(3, driveReq >> 2 & 1);
                CanbusFactory.sendParam(4, driveReq >> 3 & 1);
                CanbusFactory.sendParam(5, driveReq >> 4 & 1);
                CanbusFactory.sendParam(0, driveReq >> 5 & 1);
                break;

            case 0x29:
                // The payload byte is passed signed, so 0xF6 arrives as -10.
                CanbusFactory.sendSteerAngleDelta(frame[offset + 2], 0, 64, true, 64);
                break;

            case 0x30:
                // The text runs from offset + 2 for length - 2 bytes and is decoded with the
                // platform default charset.
                CanbusFactory.setDisplayName(new String(frame, offset + 2, length - 2));
                break;

            case 0x73:
                // Bytes 2–6 and 8–9 go to params 98–102 and 105–106 without masking, so values
                // above 127 arrive negative. Byte 7 is split: bit 3 goes to param 103 and its low
                // three bits to param 104.
                int volume = frame[offset + 2];
                CanbusFactory.sendParam(98, volume);
                int bass = frame[offset + 3];
                CanbusFactory.sendParam(99, bass);
                int mid = frame[offset + 4];
                CanbusFactory.sendParam(100, mid);
                int treble = frame[offset + 5];
                CanbusFactory.sendParam(101, treble);
                int balance = frame[offset + 6];
                CanbusFactory.sendParam(102, balance);
                int fader = frame[offset + 7];
                CanbusFactory.sendParam(103, fader >> 3 & 1);
                CanbusFactory.sendParam(104, fader >> 0 & 7);

                int loudness = frame[offset + 8];
                CanbusFactory.sendParam(105, loudness);
                int subwoofer = frame[offset + 9];
                CanbusFactory.sendParam(106, subwoofer);
                break;
        }
    }

    @Override
    public void registerCallbackWithMask(Request request, int maskId, int flags) {
         // Indexes 0–106 are answered from slotValues; other indexes send nothing.
         if (maskId >= 0 && maskId < 107) {
             ModuleCallbackList.sendInts(request, maskId, CanBusState.slotValues[maskId]);
         }
    }

    @Override
    public ModuleData queryState(int id, int[] params, float[] values, String[] labels) {
        return null;
    }
}
