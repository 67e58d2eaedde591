/*
 * Turns bus key frames into key press and release events and builds fixed-width text frames
 * describing the current source for the MCU. parseFrame maps key codes through codeTable, with
 * holdCounter and ackTimeout limiting a hold to one press per window, and copies eight nibbles to
 * MainControl. tickTask, attached to three queues in onInit, sends status text from
 * sendStatusText, while refreshTask, attached to two EQ timers, sends volume text from
 * sendMuteText and sets refreshCount so the next three ticks leave it shown. Both text builders
 * share one header layout and the mode byte from computeModeCode.
 */
package app.canbus;

import app.canbus2.ControlHub;
import app.dvd.AlarmState;
import app.ipc.CanbusMessages;
import app.radio2.AudioSettings;
import app.settings.AppContext2;
import app.sound.CarSettingsBus;
import app.tuner.PowerState;
import protocol.CanSender;

/**
 * Steering key dispatch and status text (source, frequency, time, volume)
 * sent to the MCU.
 */
public class SettingsOverlay extends BaseModule {

    /**
     * Unsigned key code from byte +4 of the latest accepted frame; 0 means release.
     */
    public int lastCode;

    public int selectedIndex;

    public int[][] codeTable;

    /**
     * Non-zero while a press is inside its hold window; no further press is sent until it returns
     * to 0.
     */
    public byte holdCounter;

    public Runnable ackTimeout;

    public int refreshCount;

    public Runnable tickTask;

    public Runnable refreshTask;

    public SettingsOverlay() {

        this.lastCode = 0;
        this.codeTable = new int[][] {
            { 1, 7 }, { 2, 8 }, { 3, 12 }, { 4, -1 },
            { 5, 18 }, { 6, 26 }, { 7, -1 }, { 8, 4 },
            { 9, 3 }, { 15, 2 }
        };
        this.holdCounter = 0;
        // Each run increments holdCounter; after a press sets it to 1, the fifth run takes it to
        // 6, unschedules itself and resets it, allowing a repeat press.
        this.ackTimeout = new Runnable() {
            @Override
            public void run() {
                if (++SettingsOverlay.this.holdCounter > 5) {
                    ControlHub.CanbusKeys.unscheduleTask(SettingsOverlay.this.ackTimeout);
                    SettingsOverlay.this.holdCounter = 0;
                }
            }
        };

        this.refreshCount = 0;
        // Counts refreshCount down without going below 0; once it is 0 every tick sends status
        // text, so from 4 the fourth tick sends.
        this.tickTask = new Runnable() {
            @Override
            public void run() {
                if (SettingsOverlay.this.refreshCount > 0) {
                    SettingsOverlay settingspanelcontroller = SettingsOverlay.this;
                    settingspanelcontroller.refreshCount -= 1;
                }

                if (SettingsOverlay.this.refreshCount == 0) {
                    SettingsOverlay.sendStatusText();
                }
            }
        };
        this.refreshTask = new Runnable() {
            @Override
            public void run() {
                SettingsOverlay.this.sendMuteText();
            }
        };
    }

    @Override
    public void onInit() {
        // tickTask hangs on three sources, so status text refreshes on queue J, clock and mode
        // events alike.
        CanbusFactory.addToQueueJ(this.tickTask);
        CarSettingsBus.EqChannels.timerD.addRunnable(this.refreshTask, 1);
        CarSettingsBus.EqChannels.timerE.addRunnable(this.refreshTask, 1);
        AudioSettings.EventBus.clockQueue.addRunnable(this.tickTask, 1);
        AudioSettings.EventBus.modeQueue.addRunnable(this.tickTask, 1);
    }

    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueJ(this.tickTask);
        CarSettingsBus.EqChannels.timerD.removeRunnable(this.refreshTask);
        CarSettingsBus.EqChannels.timerE.removeRunnable(this.refreshTask);
        AudioSettings.EventBus.clockQueue.removeRunnable(this.tickTask);
        AudioSettings.EventBus.modeQueue.removeRunnable(this.tickTask);
    }

    @Override
    public void registerCallbackWithMask(CanbusMessages.Request paramRequest, int paramInt1, int paramInt2) {
    }

    @Override
    public CanbusMessages.ModuleData queryState(int paramInt1, int[] paramArrayOfint, float[] paramArrayOffloat, String[] paramArrayOfString) {
        return null;
    }

    @Override
    public void sendValues(int paramInt, int[] paramArrayOfint, float[] paramArrayOffloat, String[] paramArrayOfString) {
    }

    @Override
    public void parseFrame(byte[] paramArrayOfbyte, int paramInt1, int paramInt2) {
        int k;

        // Only frames whose second byte is 114 are handled, and only while CanBusState reports
        // enabled.
        if (paramArrayOfbyte[paramInt1 + 1] != 114)
            return;
        if (!CanBusState.isEnabled())
            return;
        this.lastCode = paramArrayOfbyte[paramInt1 + 4] & 0xFF;
        // Without a match k ends at codeTable.length; code 15, for example, stops at row 9 with
        // key value 2.
        for (k = 0; k < this.codeTable.length; k++) {
            if (this.lastCode == this.codeTable[k][0])
            {
                if (this.lastCode != 0)
                    this.selectedIndex = k;
                break;
            }

        }

        if (this.lastCode != 0) {
            // A listed code sends one press and starts ackTimeout; unlisted non-zero codes send
            // nothing.
            if (k < this.codeTable.length && this.holdCounter == 0) {
                this.holdCounter = (byte) (this.holdCounter + 1);
                ControlHub.CanbusKeys.sendKey(this.codeTable[k][1], 0);
                ControlHub.CanbusKeys.scheduleTask(this.ackTimeout);
            }
        } else {
            // Code 0 releases the remembered row with action 1, ends the hold window and marks
            // nothing held.
            if (this.selectedIndex < this.codeTable.length && this.selectedIndex != 255) {
                ControlHub.CanbusKeys.sendKey(this.codeTable[this.selectedIndex][1], 1);
                ControlHub.CanbusKeys.unscheduleTask(this.ackTimeout);
                this.holdCounter = 0;
            }
            this.selectedIndex = 255;
        }
        // High nibbles of bytes +8 to +15 go to MainControl for every accepted frame, key or not.
        AppContext2.MainControl.setLevelOne(paramArrayOfbyte[paramInt1 + 8] >> 4 & 0xF);
        AppContext2.MainControl.setLevelTwo(paramArrayOfbyte[paramInt1 + 9] >> 4 & 0xF);
        AppContext2.MainControl.setLevelThree(paramArrayOfbyte[paramInt1 + 10] >> 4 & 0xF);
        AppContext2.MainControl.setLevelFour(paramArrayOfbyte[paramInt1 + 11] >> 4 & 0xF);
        AppContext2.MainControl.setValueOne(paramArrayOfbyte[paramInt1 + 12] >> 4 & 0xF);
        AppContext2.MainControl.setValueTwo(paramArrayOfbyte[paramInt1 + 13] >> 4 & 0xF);
        AppContext2.MainControl.setValueThree(paramArrayOfbyte[paramInt1 + 14] >> 4 & 0xF);
        AppContext2.MainControl.setValueFour(paramArrayOfbyte[paramInt1 + 15] >> 4 & 0xF);
    }

    /**
     * Maps the current app id to the byte placed at index 2 of both text frames; unlisted ids give
     * 0, and callState 1 overrides any result with 16.
     */
    public static byte computeModeCode() {
        int i;
        switch (AppContext2.DataState.currentAppId) {
        case 0: // '\0'
            i = 9;
            break;

        case 1: // '\001'
            i = AudioSettings.TimeState.clockMode;
            // Clock modes 65536 to 65538 give 1 to 3, modes 0 and 1 give 4 and 5, anything else 0.
            if (i - 65536 == 0) {
                i = 1;
            } else if (1 == i - 65536) {
                i = 2;
            } else if (2 == i - 65536) {
                i = 3;
            } else if (i + 0 == 0) {
                i = 4;
            } else if (1 == i - 0) {
                i = 5;
            } else {
                i = 0;
            }
            break;

        case 2: // '\002'
        case 3: // '\003'
            i = 10;
            break;

        case 4: // '\004'
            i = AlarmState.TimeState.sourceMode;
            if (i == 1) {
                i = 7;
            } else if (i == 2) {
                i = 14;
            } else if (i == 3) {
                i = 13;
            } else {
                i = 0;
            }
            break;

        case 5: // '\005'
            i = 12;
            break;

        case 6: // '\006'
            i = 8;
            break;

        case 7: // '\007'
            i = 11;
            break;

        case 8: // '\b'
            i = 13;
            break;

        case 10: // '\n'
            i = 13;
            break;

        default:
            i = 0;
            break;
        }
        if (AppContext2.DataState.callState == 1) {
            i = 16;
        }
        return (byte) i;
    }

    /**
     * Fills 15 values with spaces (32), sets the 0xd, 0xd2 header and mode byte, writes
     * source-specific ASCII digits from index 3, then sends them behind 0xe3; invalid data or an
     * unlisted app leaves only the header and spaces.
     */
    public static void sendStatusText() {
        int k;
        int ai[];
        int l;
        int i1;
        int j1;
        int k1;
        ai = new int[15];
        for (k = 0; k < ai.length; k++)
            ai[k] = 32;

        ai[0] = 0xd;
        ai[1] = 0xd2;

        ai[2] = computeModeCode();
        switch (AppContext2.DataState.currentAppId) {
        case 8: // '\b'
        case 9: // '\t'
            if (AppContext2.DataState.timeValid == 0)
                break;

            ai[3] = 'T';
            i1 = AppContext2.DataState.timeHhmm;
            i1 %= 10000;
            ai[4] = i1 / 1000 + 48;
            j1 = i1 % 1000;
            k1 = i1 % 100 / 10;
            if (k1 != 0) {
                j1 /= 10;
            }
            ai[5] = j1 + 48;
            ai[6] = k1 + 48;
            ai[7] = i1 % 10 + 48;
            // Minutes and seconds come from timeSeconds: 3725 gives 62 % 60 = 2 as '0','2' at
            // indexes 9 and 10 and 5 as '0','5' at 12 and 13.
            l = AppContext2.DataState.timeSeconds;
            i1 = l / 60 % 60;
            ai[8] = 32;
            ai[9] = i1 / 10 + 48;
            ai[10] = i1 % 10 + 48;
            ai[11] = 32;
            i1 = l % 60;
            ai[12] = i1 / 10 + 48;
            ai[13] = i1 % 10 + 48;
            break;

        case 6: // '\006'
            if (PowerState.TempState.tempValid != 1)
                break;
            // The tens digit is written only when non-zero, otherwise the space stays; a dash
            // follows at index 5.
            i1 = PowerState.TempState.tempShort;
            if (i1 / 10 > 0)
                ai[3] = i1 / 10 + 48;
            ai[4] = i1 % 10 + 48;
            ai[5] = 45;
            // tempRaw / 100 is laid out with a point after its third digit: 87500 gives
            // '8','7','5','.','0','0' at indexes 6 to 11, then three fixed letters.
            i1 = PowerState.TempState.tempRaw / 100;
            j1 = i1 / 10000;
            if (j1 > 0) {
                ai[6] = j1 + 48;
            }
            ai[7] = i1 % 10000 / 1000 + 48;
            ai[8] = i1 % 1000 / 100 + 48;
            ai[9] = 46;
            ai[10] = i1 % 100 / 10 + 48;
            ai[11] = i1 % 10 / 1 + 48;
            ai[12] = 77;
            ai[13] = 104;
            ai[14] = 122;
            break;

        case 4: // '\004'
            if (AlarmState.TimeState.timeValid == 0)
                break;
            // Same layout as the app 8/9 case, read from AlarmState's time fields.
            ai[3] = 84;
            i1 = AlarmState.TimeState.timeHhmm;
            i1 %= 10000;
            ai[4] = i1 / 1000 + 48;
            j1 = i1 % 1000;
            k1 = i1 % 100 / 10;
            if (k1 != 0) {
                j1 /= 10;
            }
            ai[5] = j1 + 48;
            ai[6] = k1 + 48;
            ai[7] = i1 % 10 + 48;
            l = AlarmState.TimeState.timeSeconds;
            i1 = l / 60 % 60;
            ai[8] = 32;
            ai[9] = i1 / 10 + 48;
            ai[10] = i1 % 10 + 48;
            ai[11] = 32;
            i1 = l % 60;
            ai[12] = i1 / 10 + 48;
            ai[13] = i1 % 10 + 48;
            break;

        case 1: // '\001'
            i1 = AudioSettings.TimeState.clockValue;
            int j = AudioSettings.TimeState.clockMode;
            // These modes show a point before the last two digits with a zero leading digit
            // blanked, so 8750 gives space,'8','7','.','5','0'; other modes show five digits
            // without a point, e.g. 1440 as space,'1','4','4','0'.
            if (j - 65536 == 0 || 1 == j - 65536 || 2 == j - 65536) {
                i1 = AudioSettings.TimeState.clockValue;
                ai[3] = i1 / 10000 != 0 ? i1 / 10000 + 48 : i1 / 10000 + 32;
                ai[4] = i1 % 10000 / 1000 + 48;
                ai[5] = i1 % 1000 / 100 + 48;
                ai[6] = 46;
                ai[7] = i1 % 100 / 10 + 48;
                ai[8] = i1 % 10 + 48;
                ai[9] = 77;
                ai[10] = 104;
                ai[11] = 122;
            } else {
                i1 = AudioSettings.TimeState.clockValue;
                ai[3] = i1 / 10000 != 0 ? i1 / 10000 + 48 : i1 / 10000 + 32;
                ai[4] = i1 % 10000 / 1000 != 0 ? i1 % 10000 / 1000 + 48
                    : i1 % 10000 / 1000 + 32;
                ai[5] = i1 % 1000 / 100 + 48;
                ai[6] = i1 % 100 / 10 + 48;

                ai[7] = i1 % 10 + 48;
                ai[8] = 75;
                ai[9] = 'h';
                ai[10] = 'z';
            }
            break;

        default:
            break;
        }

        // 0xe3 header followed by the 15 text bytes
        int[] buf = new int[16];
        buf[0] = 0xe3;
        for (k = 0; k < 15; k++)
            buf[k + 1] = (byte) ai[k];

        CanSender.SerialDeviceSetup.sendMcuData(buf);
    }

    /**
     * Sets refreshCount to 4 first, so the next three tickTask runs leave this text in place.
     */
    public void sendMuteText() {
        int abyte0[];
        byte byte0;
        refreshCount = 4;
        abyte0 = new int[15];
        for (byte0 = 0; byte0 < abyte0.length; byte0++)
            abyte0[byte0] = 32;

        abyte0[0] = 0xd;
        abyte0[1] = 0xd2;
        abyte0[2] = computeModeCode();

        // The mute label is chosen when loopIndex is 1 or filteredValue is 0; otherwise the level
        // follows, tens digit at index 7 only from 10 up, so 7 gives space,'7' and 23 gives
        // '2','3'.
        byte0 = CarSettingsBus.EqState.loopIndex == 1 || CarSettingsBus.EqState.filteredValue == 0 ? (byte) 0 : 1;
        if (byte0 == 0)
        {
            abyte0[3] = 77;
            abyte0[4] = 85;
            abyte0[5] = 84;
            abyte0[6] = 69;
        } else {
            abyte0[3] = 86;
            abyte0[4] = 79;
            abyte0[5] = 76;
            if (CarSettingsBus.EqState.filteredValue >= 10) {
                abyte0[7] = CarSettingsBus.EqState.filteredValue / 10 + 48;
            }
            abyte0[8] = CarSettingsBus.EqState.filteredValue % 10 + 48;
        }

        int[] buf = new int[16];
        buf[0] = 0xe3;
        for (byte0 = 0; byte0 < 15; byte0++)
            buf[byte0 + 1] = (byte) abyte0[byte0];

        CanSender.SerialDeviceSetup.sendMcuData(buf);
    }

}
