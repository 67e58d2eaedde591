/*
 * Decodes climate, steering and button CAN frames and builds 15-character MCU messages from
 * source, volume, sensor and media state. parseFrame dispatches on the second byte of each frame;
 * sendDateInfo and sendClock fill space-padded buffers, prefix 227 and send them through
 * CommandSender. The shared countdown links them: speed listeners run refreshTask, which calls
 * sendDateInfo and sets countdown to 4, and countdownTask counts it down and calls sendClock once
 * it reaches 0. Button frames share tempIndex, currentIndex and pollCount with pollTask, so only
 * one key-state change goes out per held button.
 */
package app.canbus;

import android.os.SystemProperties;

import appcontext.AirControl;
import appcontext.SourceState;
import canbuslib.BusBuffer;
import canbuslib.CanResult;
import cancommands.BusSender;
import cansensors.SensorEvents;
import cansensors.SensorTimeState;
import canstate.SpeedListeners;
import canstate.VolumeState;
import mediahub.MediaState;
import messagesender.CommandSender;
import app.tuner.TempState;
import servicehub.CanProtocol;

public class ClimateTimeModule extends BaseModule {

    // Each row pairs a received button code with the key id passed to setKeyState
    public int[][] levelTable = {{1, 7}, {2, 8}, {3, 12}, {5, 18}, {6, 26}, {8, 27}, {9, 28}, {10, 2}, {13, 32},
            {14, 33}, {15, 29}};
    /**
     * Runs of countdownTask left before sendClock resumes; after sendDateInfo sets 4, the fourth
     * run reaches 0 and sends, and every later run sends again while it stays 0.
     */
    public int countdown = 0;
    /**
     * Button code from byte 4 of the last 114 frame; 0 means no button.
     */
    public int tempIndex = 0;
    /**
     * levelTable row of the held button, or 255 when none; its default 0 points at row 0 until the
     * first match.
     */
    public int currentIndex;

    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (ClimateTimeModule.this.countdown > 0) {
                ClimateTimeModule climateTimeModule = ClimateTimeModule.this;
                climateTimeModule.countdown--;
            }
            if (ClimateTimeModule.this.countdown == 0) {
                ClimateTimeModule.sendClock();
            }
        }
    };

    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            ClimateTimeModule.this.sendDateInfo();
        }
    };

    /**
     * Nonzero while a button's state 0 has been sent; the 114 handler only sends state 0 while
     * this is 0.
     */
    public byte pollCount = 0;

    /**
     * Each run increments pollCount; once it passes 5 the task posts itself through BusSender and
     * resets the count to 0.
     */
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (++ClimateTimeModule.this.pollCount > 5) {
                BusSender.postTask(ClimateTimeModule.this.pollTask);
                ClimateTimeModule.this.pollCount = (byte) 0;
            }
        }
    };

    @Override
    public void onInit() {
        // Listeners are attached only if CanBusState is enabled at init, while onRelease removes
        // them in every case.
        if (CanBusState.isEnabled()) {
            CanbusFactory.addToQueue(this.countdownTask);
            SpeedListeners.fastListener.add(this.refreshTask, 1);
            SpeedListeners.slowListener.add(this.refreshTask, 1);
            SensorEvents.tempListener.add(this.countdownTask, 1);
            SensorEvents.pollListener.add(this.countdownTask, 1);
        }
        this.settings.packageNames = null;
        this.settings.priority = 0;
        this.settings.autoStart = 1;
        this.settings.visible = 1;
        this.settings.loadOnBoot = 0;
    }

    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueJ(this.countdownTask);
        SpeedListeners.fastListener.remove(this.refreshTask);
        SpeedListeners.slowListener.remove(this.refreshTask);
        SensorEvents.tempListener.remove(this.countdownTask);
        SensorEvents.pollListener.remove(this.countdownTask);
    }

    @Override
    public void parseFrame(byte[] data, int offset, int len) {
        // Dispatch byte is data[offset + 1]: −16 (0xF0 as a signed byte) carries a display name,
        // 114 steering, buttons and zones, 115 climate status; any other value is ignored.
        byte b = data[offset + 1];
        if (b != -16) {
            if (b != 114) {
                if (b == 115) {
                    byte status1 = data[offset + 2];
                    // Either of bits 4 and 5 of byte 2 sets parameter 12 to 1; parameter 11 uses
                    // bits 6 and 7 of byte 3 the same way.
                    if ((status1 & 48) == 0) {
                        CanbusFactory.sendParam(12, 0);
                    } else {
                        CanbusFactory.sendParam(12, 1);
                    }
                    CanbusFactory.sendParam(13, (status1 >> 3) & 1);
                    CanbusFactory.sendParam(14, (status1 >> 2) & 1);
                    byte status2 = data[offset + 3];
                    if ((status2 & 192) == 0) {
                        CanbusFactory.sendParam(11, 0);
                    } else {
                        CanbusFactory.sendParam(11, 1);
                    }
                    CanbusFactory.sendParam(16, (status2 >> 5) & 1);
                    CanbusFactory.sendParam(65, (status2 >> 4) & 1);
                    int left = data[offset + 4];
                    int right = data[offset + 5];
                    // A system property swaps which byte feeds the left and right temperature
                    // parameters.
                    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                        left = data[offset + 5];
                        right = data[offset + 4];
                    }
                    // Raw 0xFF (−1 as a signed byte), 0 and 1 map to −3, −1 and −2. Otherwise the
                    // low 7 bits count tens and bit 7 adds 5: 0x96 gives 22 × 10 + 5 = 225.
                    if (left == -1) {
                        CanbusFactory.sendParam(27, -3);
                    } else if (left == 0) {
                        CanbusFactory.sendParam(27, -1);
                    } else if (left == 1) {
                        CanbusFactory.sendParam(27, -2);
                    } else {
                        CanbusFactory.sendParam(27, ((left & 127) * 10) + (((left >> 7) & 1) * 5));
                    }
                    if (right == -1) {
                        CanbusFactory.sendParam(28, -3);
                    } else if (right == 0) {
                        CanbusFactory.sendParam(28, -1);
                    } else if (right == 1) {
                        CanbusFactory.sendParam(28, -2);
                    } else {
                        CanbusFactory.sendParam(28, ((right & 127) * 10) + (((right >> 7) & 1) * 5));
                    }
                    byte status3 = data[offset + 6];
                    CanbusFactory.sendParam(20, (status3 >> 6) & 1);
                    CanbusFactory.sendParam(19, (status3 >> 5) & 1);
                    CanbusFactory.sendParam(18, (status3 >> 4) & 1);
                    // The low nibble of byte 6 is sent whole, giving 0 to 15.
                    CanbusFactory.sendParam(21, status3 & 15);
                    // Bit 7 of byte 8 also drives settings.autoStart on every 115 frame,
                    // overriding the value set in onInit.
                    if ((data[offset + 8] & 128) != 0) {
                        this.settings.autoStart = 1;
                    } else {
                        this.settings.autoStart = 0;
                    }
                    if (CanBusState.isEnabled() && (data[offset + 8] & 255) >= 128) {
                        int temp = data[offset + 8] & 127;
                        // Both branches equal 1000 + (temp − 40) × 10: raw 0xB2 gives temp 50 and
                        // 1100. Only results above 600 reach AirControl, so temp 0 is dropped.
                        int temperature = (data[offset + 8] & 255) >= 168 ? ((temp - 40) * 10) + 1000 : 1000 - ((40 - temp) * 10);
                        if (temperature > 600) {
                            AirControl.setTemperature(temperature);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            } else if (CanBusState.isEnabled()) {
                // Bytes 7 and 6 are passed in that order with false and 7800.
                CanbusFactory.sendSteerAngleMagnitude15(data[offset + 7] & 255, data[offset + 6] & 255, false, 7800);
                this.tempIndex = data[offset + 4] & 255;
                int i = 0;
                // Same lookup as a table search: i ends at levelTable.length when the code has no
                // row, and currentIndex keeps its previous row.
                while (i < this.levelTable.length) {
                    if (this.tempIndex == this.levelTable[i][0]) {
                        if (this.tempIndex != 0) {
                            this.currentIndex = i;
                        }
                        break;
                    }
                    i++;
                }
                if (this.tempIndex != 0) {
                    // State 0 goes out only for a known code while pollCount is 0; repeated frames
                    // for the same held button send nothing until pollCount is cleared.
                    if (i < this.levelTable.length && this.pollCount == 0) {
                        this.pollCount = (byte) (this.pollCount + 1);
                        BusSender.setKeyState(this.levelTable[i][1], 0);
                        BusSender.scheduleTask(this.pollTask);
                    }
                } else {
                    // Code 0 sends state 1 for the saved row, posts pollTask, clears pollCount and
                    // marks currentIndex as 255 so the next code 0 sends nothing.
                    if (this.currentIndex < this.levelTable.length && this.currentIndex != 255) {
                        BusSender.setKeyState(this.levelTable[this.currentIndex][1], 1);
                        BusSender.postTask(this.pollTask);
                        this.pollCount = (byte) 0;
                    }
                    this.currentIndex = 255;
                }
                // The upper nibble of bytes 8 to 15 feeds zones one to eight, so each zone gets 0
                // to 15.
                AirControl.setZoneOne((data[offset + 8] >> 4) & 15);
                AirControl.setZoneTwo((data[offset + 9] >> 4) & 15);
                AirControl.setZoneThree((data[offset + 10] >> 4) & 15);
                AirControl.setZoneFour((data[offset + 11] >> 4) & 15);
                AirControl.setZoneFive((data[offset + 12] >> 4) & 15);
                AirControl.setZoneSix((data[offset + 13] >> 4) & 15);
                AirControl.setZoneSeven((data[offset + 14] >> 4) & 15);
                AirControl.setZoneEight((data[offset + 15] >> 4) & 15);
                return;
            } else {
                return;
            }
        }
        // The rest of the frame is decoded with the platform default charset.
        CanbusFactory.setDisplayName(new String(data, offset + 2, len - 2));
    }

    @Override
    public void sendValues(int type, int[] ints, float[] flts, String[] strs) {
    }

    @Override
    public CanResult queryState(int type, int[] ints, float[] flts, String[] strs) {
        return null;
    }

    /**
     * Layout: bytes 0 and 1 are a fixed header, byte 2 the clockMode value, and bytes 3 to 14
     * start as 32 (ASCII space). One fixed byte sequence fills bytes 3–6 when volumeMode is 1 or
     * the level is 0; otherwise bytes 3–5 hold another and the level's digits go to bytes 7 and 8,
     * with byte 7 left as a space below 10. Level 7 gives space then 55; level 23 gives 50 and 51.
     */
    public void sendDateInfo() {
        int i = 0;
        this.countdown = 4;
        int clockMode = clockMode();
        byte msg[] = new byte[15];
        for (int j = 0; j < msg.length; j++) {
            msg[j] = 32;
        }
        msg[0] = 13;
        msg[1] = -46;
        msg[2] = (byte) clockMode;
        if (VolumeState.volumeMode == 1 || VolumeState.volumeLevel == 0) {
            msg[3] = 77;
            msg[4] = 85;
            msg[5] = 84;
            msg[6] = 69;
        } else {
            msg[3] = 86;
            msg[4] = 79;
            msg[5] = 76;
            if (VolumeState.volumeLevel >= 10) {
                msg[7] = (byte) ((VolumeState.volumeLevel / 10) + 48);
            }
            msg[8] = (byte) ((VolumeState.volumeLevel % 10) + 48);
        }
        // Each byte is sign-extended into the int array behind the leading 227, so −46 stays −46
        // rather than 210.
        int[] msg2 = new int[msg.length + 1];
        msg2[0] = 227;
        while (i < msg.length) {
            msg2[i + 1] = (byte) msg[i];
            i++;
        }
        CommandSender.sendMcuData(msg2);
    }

    /**
     * Same header and clockMode as sendDateInfo, then source-specific digits in bytes 3 to 14;
     * source types other than 1, 4, 6, 8 and 9 send only the header, the mode and spaces.
     */
    public static void sendClock() {
        int clockMode = clockMode();
        int[] msg = new int[15];
        for (int i = 0; i < msg.length; i++) {
            msg[i] = 32;
        }
        msg[0] = 13;
        msg[1] = 210;
        msg[2] = clockMode;
        switch (SourceState.sourceType) {
            case 1: {
                // Modes 0 to 2 (sensorMode minus 65536) print the value with a point before the
                // last two digits: 10170 becomes 101.70. Other modes print five digits with
                // leading zeros of the top two places turned into spaces: 1530 becomes a space
                // followed by 1530.
                int mode = SensorTimeState.sensorMode - 65536;
                int value = SensorTimeState.sensorValue;
                if (mode != 0 && mode != 1 && mode != 2) {
                    msg[3] = value / 10000 == 0 ? value / 10000 + 32 : value / 10000 + 48;
                    msg[4] = value % 10000 / 1000 == 0 ? value % 10000 / 1000 + 32 : value % 10000 / 1000 + 48;
                    msg[5] = value % 1000 / 100 + 48;
                    msg[6] = value % 100 / 10 + 48;
                    msg[7] = value % 10 + 48;
                    msg[8] = 75;
                    msg[9] = 104;
                    msg[10] = 122;
                } else {
                    msg[3] = value / 10000 == 0 ? value / 10000 + 32 : value / 10000 + 48;
                    msg[4] = value % 10000 / 1000 + 48;
                    msg[5] = value % 1000 / 100 + 48;
                    msg[6] = 46;
                    msg[7] = value % 100 / 10 + 48;
                    msg[8] = value % 10 + 48;
                    msg[9] = 77;
                    msg[10] = 104;
                    msg[11] = 122;
                }
                break;
            }
            case 4:
                // Nothing is added unless timeValid is nonzero. timeSeconds is split into minutes
                // (0–59) in bytes 9–10 and seconds in bytes 12–13: 125 gives 02 and 05.
                if (MediaState.timeValid != 0) {
                    msg[3] = 84;
                    int number = MediaState.timeValue % 10000;
                    msg[4] = number / 1000 + 48;
                    int tens = number % 100 / 10;
                    int timeCode = number % 1000;
                    if (tens != 0) {
                        timeCode /= 10;
                    }
                    msg[5] = timeCode + 48;
                    msg[6] = tens + 48;
                    msg[7] = number % 10 + 48;
                    int seconds = MediaState.timeSeconds;
                    int minutes = seconds / 60 % 60;
                    msg[8] = 32;
                    msg[9] = minutes / 10 + 48;
                    msg[10] = minutes % 10 + 48;
                    msg[11] = 32;
                    int remainder = seconds % 60;
                    msg[12] = remainder / 10 + 48;
                    msg[13] = remainder % 10 + 48;
                }
                break;
            case 6:
                // tempInt fills bytes 3–4 with no leading zero, then tempRaw / 100 is printed with
                // a point before its last two digits: tempRaw 1015000 gives 10150, shown as
                // 101.50.
                if (TempState.unitType == 1) {
                    int prefix = TempState.tempInt;
                    if ((prefix / 10) > 0) {
                        msg[3] = (prefix / 10) + 48;
                    }
                    msg[4] = (prefix % 10) + 48;
                    msg[5] = 45;
                    int temp3 = TempState.tempRaw / 100;
                    int highDigit = temp3 / 10000;
                    if (highDigit > 0) {
                        msg[6] = highDigit + 48;
                    }
                    msg[7] = ((temp3 % 10000) / 1000) + 48;
                    msg[8] = ((temp3 % 1000) / 100) + 48;
                    msg[9] = 46;
                    msg[10] = ((temp3 % 100) / 10) + 48;
                    msg[11] = ((temp3 % 10) / 1) + 48;
                    msg[12] = 77;
                    msg[13] = 104;
                    msg[14] = 122;
                }
                break;
            case 8:
            case 9:
                // Sources 8 and 9 use the same time layout as source 4 but read SourceState and
                // require hasTime.
                if (SourceState.hasTime != 0) {
                    msg[3] = 84;
                    int number = SourceState.timeValue % 10000;
                    msg[4] = number / 1000 + 48;
                    int tens = number % 100 / 10;
                    int minute = number % 1000;
                    if (tens != 0) {
                        minute /= 10;
                    }
                    msg[5] = minute + 48;
                    msg[6] = tens + 48;
                    msg[7] = number % 10 + 48;
                    int seconds = SourceState.timeSeconds;
                    int tempSecondValue = seconds / 60 % 60;
                    msg[8] = 32;
                    msg[9] = tempSecondValue / 10 + 48;
                    msg[10] = tempSecondValue % 10 + 48;
                    msg[11] = 32;
                    int remainder = seconds % 60;
                    msg[12] = remainder / 10 + 48;
                    msg[13] = remainder % 10 + 48;
                }
                break;
        }
        int[] msg2 = new int[msg.length + 1];
        msg2[0] = 227;
        for (int i = 0; i < msg.length; i++) {
            msg2[i + 1] = (byte) msg[i];
        }
        CommandSender.sendMcuData(msg2);
    }

    /**
     * Maps sourceType and its sub-mode to the mode byte, leaving 0 for unlisted types or
     * sub-modes; a stateFlag of 1 overrides everything with 16. Example: sourceType 4 with
     * modeValue 2 gives 14.
     */
    public static byte clockMode() {
        byte clockMode = 0;
        switch (SourceState.sourceType) {
            case 0:
                clockMode = 9;
                break;
            case 1:
                if ((SensorTimeState.sensorMode - 65536) == 0) {
                    clockMode = 1;
                    break;
                } else if (SensorTimeState.sensorMode - 65536 == 1) {
                    clockMode = 2;
                    break;
                } else if (SensorTimeState.sensorMode - 65536 == 2) {
                    clockMode = 3;
                    break;
                } else if (SensorTimeState.sensorMode + 0 == 0) {
                    clockMode = 4;
                    break;
                } else if (SensorTimeState.sensorMode - 0 == 1) {
                    clockMode = 5;
                    break;
                }
                break;
            case 2:
            case 3:
                clockMode = 10;
                break;
            case 4:
                if (MediaState.modeValue == 1) {
                    clockMode = 7;
                    break;
                } else if (MediaState.modeValue == 2) {
                    clockMode = 14;
                    break;
                } else if (MediaState.modeValue == 3) {
                    clockMode = 13;
                    break;
                }
                break;
            case 5:
                clockMode = 12;
                break;
            case 6:
                clockMode = 8;
                break;
            case 7:
                clockMode = 11;
                break;
            case 8:
                clockMode = 13;
                break;
            case 10:
                clockMode = 13;
                break;
        }
        if (SourceState.stateFlag == 1) {
            return (byte) 16;
        }
        return clockMode;
    }

    @Override
    public void registerCallbackWithMask(BusBuffer handler, int index, int mask) {
        // Only slots 0 to 97 are answered; other indices return without sending anything.
        if (index >= 0 && index < 98) {
            CanProtocol.sendInts(handler, index, CanBusState.slotValues[index]);
        }
    }
}
