/*
 * Builds 15-character ASCII display lines that describe the current audio source, and sends each
 * one as a 16-value packet through CanSender.sendMcuData. Every builder fills the line with spaces
 * and puts two fixed lead values and the source code from modeCode in its first three slots. It
 * then writes digits or labels chosen by AppContext2.mode and by the state of the radio, disc,
 * tuner or media player. The volume builders set the shared holdCounter to 4, and the clock, time
 * and temperature tasks wait for it to count down before sending. The Runnable fields only wrap
 * the builders, and nothing shown here schedules them.
 */
package app.canbus2;

import dvd.AlarmState;
import protocol.CanSender;
import radio2.AudioSettings;
import settings.AppContext2;
import sound.CarSettingsBus;
import tuner.PowerState;

public class DisplayCommands extends CanBusHandler {
    // Set by the volume displays; the delayed tasks only refresh once it has counted down to zero
    public static int holdCounter;
    /**
     * Worked count: once a volume line sets holdCounter to 4, three runs leave 3, 2 and 1 and send
     * nothing, and the fourth run reaches 0 and sends. The counter is shared, so runs of timeTask
     * and tempTask also count it down.
     */
    public static Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            if (holdCounter > 0) {
                holdCounter--;
            }
            if (holdCounter == 0) {
                sendClock();
            }
        }
    };
    /**
     * Same countdown on the shared counter as clockTask, but the refresh sends the line from
     * sendTime.
     */
    public static Runnable timeTask = new Runnable() {
        @Override
        public void run() {
            if (holdCounter > 0) {
                holdCounter--;
            }
            if (holdCounter == 0) {
                sendTime();
            }
        }
    };
    /**
     * Same countdown again, refreshing with the line built by sendTemp.
     */
    public static Runnable tempTask = new Runnable() {
        @Override
        public void run() {
            if (holdCounter > 0) {
                holdCounter--;
            }
            if (holdCounter == 0) {
                sendTemp();
            }
        }
    };
    /**
     * Sends the volume line with no countdown check, and through sendMenu restarts the countdown
     * that the three tasks above wait on.
     */
    public static Runnable menuTask = new Runnable() {
        @Override
        public void run() {
            sendMenu();
        }
    };
    /**
     * Like menuTask but sends the variant from sendStatus, which differs only in its second lead
     * value.
     */
    public static Runnable statusTask = new Runnable() {
        @Override
        public void run() {
            sendStatus();
        }
    };

    /**
     * Modes other than 1, 4, 6, 8 and 9, or a source that is not playing, leave only the three
     * lead slots before the spaces.
     */
    public static void sendClock() {
        int[] text = new int[15];
        // Space (ASCII 32) is the default, so any slot a mode does not write shows as blank.
        for (int i = 0; i < 15; i++) {
            text[i] = 32;
        }
        // Slots 0 and 1 hold fixed lead values, and slot 1 is 145 for this line and 210 for the
        // sendTime, sendTemp and sendStatus lines.
        text[0] = 13;
        text[1] = 145;
        text[2] = modeCode();
        switch (AppContext2.mode) {
            case 1: {
                int band = AudioSettings.band;
                int freq = AudioSettings.frequency;
                // Bands 65536 to 65538 take the decimal-point layout in the else branch, and every
                // other band shows up to five whole digits followed by a three-letter unit.
                if (band - 65536 != 0 && 1 != band - 65536 && 2 != band - 65536) {
                    // A zero in either of the two leading positions becomes a space (0+32) instead
                    // of '0' (0+48), e.g. freq 1025 gives space, '1', '0', '2', '5'.
                    text[3] = freq / 10000 == 0 ? (freq / 10000) + 32 : (freq / 10000) + 48;
                    text[4] = (freq % 10000) / 1000 == 0 ? ((freq % 10000) / 1000) + 32 : ((freq % 10000) / 1000) + 48;
                    text[5] = ((freq % 1000) / 100) + 48;
                    text[6] = ((freq % 100) / 10) + 48;
                    text[7] = (freq % 10) + 48;
                    text[8] = 75;
                    text[9] = 104;
                    text[10] = 122;
                } else {
                    // The point follows the third digit, e.g. freq 10150 gives "101.50", and only
                    // the first digit is blanked when it is zero.
                    text[3] = freq / 10000 == 0 ? (freq / 10000) + 32 : (freq / 10000) + 48;
                    text[4] = ((freq % 10000) / 1000) + 48;
                    text[5] = ((freq % 1000) / 100) + 48;
                    text[6] = 46;
                    text[7] = ((freq % 100) / 10) + 48;
                    text[8] = (freq % 10) + 48;
                    text[9] = 77;
                    text[10] = 104;
                    text[11] = 122;
                }
                break;
            }
            case 4:
                if (AlarmState.discPlaying != 0) {
                    text[3] = 84;
                    // Four track digits keep their leading zeros, e.g. track 12 shows as "0012",
                    // and tracks above 9999 keep only their last four digits.
                    int track = AlarmState.track % 10000;
                    text[4] = (track / 1000) + 48;
                    int tens = (track % 100) / 10;
                    int mid = track % 1000;
                    if (tens != 0) {
                        mid /= 10;
                    }
                    text[5] = ((track % 1000) / 100) + 48;
                    text[6] = tens + 48;
                    text[7] = (track % 10) + 48;
                    // Play time in seconds is split into minutes modulo 60 and seconds, e.g. 125
                    // gives "02" and "05" with spaces around the fields.
                    int time = AlarmState.playTime;
                    int minutes = (time / 60) % 60;
                    text[8] = 32;
                    text[9] = (minutes / 10) + 48;
                    text[10] = (minutes % 10) + 48;
                    text[11] = 32;
                    int seconds = time % 60;
                    text[12] = (seconds / 10) + 48;
                    text[13] = (seconds % 10) + 48;
                }
                break;
            case 6:
                // The tuner fields are written only when PowerState.tunerOn is exactly 1.
                if (PowerState.tunerOn == 1) {
                    int channel = PowerState.channel;
                    // A single-digit channel leaves the tens slot as a space.
                    if (channel / 10 > 0) {
                        text[3] = (channel / 10) + 48;
                    }
                    text[4] = (channel % 10) + 48;
                    text[5] = 45;
                    // The frequency is divided by 100 and shown with a point before the last two
                    // digits, e.g. channel 5 and frequency 1015000 give " 5-101.50".
                    int freq = PowerState.frequency / 100;
                    int high = freq / 10000;
                    if (high > 0) {
                        text[6] = high + 48;
                    }
                    text[7] = ((freq % 10000) / 1000) + 48;
                    text[8] = ((freq % 1000) / 100) + 48;
                    text[9] = 46;
                    text[10] = ((freq % 100) / 10) + 48;
                    text[11] = ((freq % 10) / 1) + 48;
                    text[12] = 77;
                    text[13] = 104;
                    text[14] = 122;
                }
                break;
            case 8:
            case 9:
                // Same track and time layout as the disc case, except that slot 3 stays blank.
                if (AppContext2.mediaPlaying != 0) {
                    int track = AppContext2.mediaTrack % 10000;
                    text[4] = (track / 1000) + 48;
                    int tens = (track % 100) / 10;
                    int mid = track % 1000;
                    if (tens != 0) {
                        mid /= 10;
                    }
                    text[5] = ((track % 1000) / 100) + 48;
                    text[6] = tens + 48;
                    text[7] = (track % 10) + 48;
                    int time = AppContext2.mediaTime;
                    int minutes = (time / 60) % 60;
                    text[8] = 32;
                    text[9] = (minutes / 10) + 48;
                    text[10] = (minutes % 10) + 48;
                    text[11] = 32;
                    int seconds = time % 60;
                    text[12] = (seconds / 10) + 48;
                    text[13] = (seconds % 10) + 48;
                }
                break;
        }
        // The packet is a fixed lead value followed by the 15 line values, and the byte cast turns
        // values above 127 negative, e.g. 145 becomes -111.
        int[] packet = new int[16];
        packet[0] = 227;
        for (int i = 0; i < 15; i++) {
            packet[i + 1] = (byte) text[i];
        }
        CanSender.sendMcuData(packet);
    }

    /**
     * Shows CarSettingsBus.volume, or a four-letter mute label when muted or when the volume is 0.
     */
    public static void sendMenu() {
        int[] text = new int[15];
        // Restarting the countdown stops the periodic tasks from replacing this line on their next
        // three runs.
        holdCounter = 4;
        for (int i = 0; i < 15; i++) {
            text[i] = 32;
        }
        text[0] = 13;
        text[1] = 145;
        text[2] = modeCode();
        int volume;
        // The volume is read only when not muted, so a volume of 0 also falls through to the mute
        // label.
        if (CarSettingsBus.mute != 1 && (volume = CarSettingsBus.volume) != 0) {
            text[3] = 86;
            text[4] = 79;
            text[5] = 76;
            // Volumes below 10 leave slot 7 blank, e.g. 7 shows as space and '7', and 25 shows as
            // '2' and '5'.
            if (volume >= 10) {
                text[7] = (volume / 10) + 48;
            }
            text[8] = (volume % 10) + 48;
        } else {
            text[3] = 77;
            text[4] = 85;
            text[5] = 84;
            text[6] = 69;
        }
        int[] packet = new int[16];
        packet[0] = 227;
        for (int i = 0; i < 15; i++) {
            packet[i + 1] = (byte) text[i];
        }
        CanSender.sendMcuData(packet);
    }

    /**
     * Builds the same line as sendMenu, but the volume comes from the argument while the mute flag
     * still comes from CarSettingsBus.
     */
    public static void setMsgLength0(int volume) {
        int[] text = new int[15];
        holdCounter = 4;
        for (int i = 0; i < 15; i++) {
            text[i] = 32;
        }
        text[0] = 13;
        text[1] = 145;
        text[2] = modeCode();
        // Mute takes priority over the passed volume, and a passed 0 also shows the mute label.
        if (1 == CarSettingsBus.mute || volume == 0) {
            text[3] = 77;
            text[4] = 85;
            text[5] = 84;
            text[6] = 69;
        } else {
            text[3] = 86;
            text[4] = 79;
            text[5] = 76;
            if (volume >= 10) {
                text[7] = (volume / 10) + 48;
            }
            text[8] = (volume % 10) + 48;
        }
        int[] packet = new int[16];
        packet[0] = 227;
        for (int i = 0; i < 15; i++) {
            packet[i + 1] = (byte) text[i];
        }
        CanSender.sendMcuData(packet);
    }

    /**
     * Differs from sendClock in its second lead value and its layouts: the unit labels use other
     * letter values, disc mode shows a three-letter label with a three-digit track, and media mode
     * shows elapsed time including hours.
     */
    public static void sendTime() {
        int[] text = new int[15];
        for (int i = 0; i < 15; i++) {
            text[i] = 32;
        }
        text[0] = 13;
        text[1] = 210;
        text[2] = modeCode();
        switch (AppContext2.mode) {
            case 1: {
                int band = AudioSettings.band;
                int freq = AudioSettings.frequency;
                if (band - 65536 != 0 && 1 != band - 65536 && 2 != band - 65536) {
                    text[3] = freq / 10000 == 0 ? (freq / 10000) + 32 : (freq / 10000) + 48;
                    text[4] = (freq % 10000) / 1000 == 0 ? ((freq % 10000) / 1000) + 32 : ((freq % 10000) / 1000) + 48;
                    text[5] = ((freq % 1000) / 100) + 48;
                    text[6] = ((freq % 100) / 10) + 48;
                    text[7] = (freq % 10) + 48;
                    text[8] = 75;
                    text[9] = 72;
                    text[10] = 90;
                } else {
                    text[3] = freq / 10000 == 0 ? (freq / 10000) + 32 : (freq / 10000) + 48;
                    text[4] = ((freq % 10000) / 1000) + 48;
                    text[5] = ((freq % 1000) / 100) + 48;
                    text[6] = 46;
                    text[7] = ((freq % 100) / 10) + 48;
                    text[8] = (freq % 10) + 48;
                    text[9] = 77;
                    text[10] = 72;
                    text[11] = 90;
                }
                break;
            }
            case 4:
                if (AlarmState.discPlaying != 0) {
                    text[3] = 84;
                    text[4] = 82;
                    text[5] = 65;
                    // Only the last three track digits are kept, e.g. 1234 shows as "234".
                    int track = AlarmState.track % 1000;
                    text[9] = (track / 100) + 48;
                    text[10] = ((track % 100) / 10) + 48;
                    text[11] = (track % 10) + 48;
                }
                break;
            case 6:
                if (PowerState.tunerOn == 1) {
                    int channel = PowerState.channel;
                    if (channel / 10 > 0) {
                        text[3] = (channel / 10) + 48;
                    }
                    text[4] = (channel % 10) + 48;
                    text[5] = 45;
                    int freq = PowerState.frequency / 100;
                    int high = freq / 10000;
                    if (high > 0) {
                        text[6] = high + 48;
                    }
                    text[7] = ((freq % 10000) / 1000) + 48;
                    text[8] = ((freq % 1000) / 100) + 48;
                    text[9] = 46;
                    text[10] = ((freq % 100) / 10) + 48;
                    text[11] = ((freq % 10) / 1) + 48;
                    text[12] = 77;
                    text[13] = 72;
                    text[14] = 90;
                }
                break;
            case 8:
            case 9:
                if (AppContext2.mediaPlaying != 0) {
                    // Seconds are split into one hour digit, two minute digits and two second
                    // digits with no separators, e.g. 3725 gives "10205", and hours above 9 keep
                    // only their last digit.
                    int time = AppContext2.mediaTime;
                    text[3] = ((time / 3600) % 10) + 48;
                    text[4] = (((time % 3600) / 60) / 10) + 48;
                    text[5] = (((time % 3600) / 60) % 10) + 48;
                    text[6] = ((time % 60) / 10) + 48;
                    text[7] = ((time % 60) % 10) + 48;
                    int track = AppContext2.mediaTrack % 1000;
                    // A fixed '0' sits between the time and the three track digits.
                    text[8] = 48;
                    text[9] = (track / 100) + 48;
                    text[10] = ((track % 100) / 10) + 48;
                    text[11] = (track % 10) + 48;
                }
                break;
        }
        int[] packet = new int[16];
        packet[0] = 227;
        for (int i = 0; i < 15; i++) {
            packet[i + 1] = (byte) text[i];
        }
        CanSender.sendMcuData(packet);
    }

    /**
     * Uses the same lead values as sendTime and matches it in the disc and tuner modes; the radio
     * and media layouts are shorter.
     */
    public static void sendTemp() {
        int[] text = new int[15];
        for (int i = 0; i < 15; i++) {
            text[i] = 32;
        }
        text[0] = 13;
        text[1] = 210;
        text[2] = modeCode();
        switch (AppContext2.mode) {
            case 1: {
                int band = AudioSettings.band;
                int freq = AudioSettings.frequency;
                // Shows at most four digits in slots 6 to 9 with a blank thousands digit when it
                // is zero, e.g. 1025 gives "1025".
                if (band - 65536 != 0 && 1 != band - 65536 && 2 != band - 65536) {
                    text[6] = freq / 1000 != 0 ? (freq / 1000) + 48 : 32;
                    text[7] = ((freq % 1000) / 100) + 48;
                    text[8] = ((freq % 100) / 10) + 48;
                    text[9] = (freq % 10) + 48;
                } else {
                    // Shows three digits, a point and one decimal, so the last digit is dropped,
                    // e.g. 10150 gives "101.5".
                    text[6] = freq / 10000 != 0 ? (freq / 10000) + 48 : 32;
                    text[7] = ((freq % 10000) / 1000) + 48;
                    text[8] = ((freq % 1000) / 100) + 48;
                    text[9] = 46;
                    text[10] = ((freq % 100) / 10) + 48;
                }
                break;
            }
            case 4:
                if (AlarmState.discPlaying != 0) {
                    text[3] = 84;
                    text[4] = 82;
                    text[5] = 65;
                    int track = AlarmState.track % 1000;
                    text[9] = (track / 100) + 48;
                    text[10] = ((track % 100) / 10) + 48;
                    text[11] = (track % 10) + 48;
                }
                break;
            case 6:
                if (PowerState.tunerOn == 1) {
                    int channel = PowerState.channel;
                    if (channel / 10 > 0) {
                        text[3] = (channel / 10) + 48;
                    }
                    text[4] = (channel % 10) + 48;
                    text[5] = 45;
                    int freq = PowerState.frequency / 100;
                    int high = freq / 10000;
                    if (high > 0) {
                        text[6] = high + 48;
                    }
                    text[7] = ((freq % 10000) / 1000) + 48;
                    text[8] = ((freq % 1000) / 100) + 48;
                    text[9] = 46;
                    text[10] = ((freq % 100) / 10) + 48;
                    text[11] = ((freq % 10) / 1) + 48;
                    text[12] = 77;
                    text[13] = 72;
                    text[14] = 90;
                }
                break;
            case 8:
            case 9:
                if (AppContext2.mediaPlaying != 0) {
                    // Media mode shows only the three-digit track number, in slots 3 to 5.
                    int track = AppContext2.mediaTrack % 1000;
                    text[3] = (track / 100) + 48;
                    text[4] = ((track % 100) / 10) + 48;
                    text[5] = (track % 10) + 48;
                }
                break;
        }
        int[] packet = new int[16];
        packet[0] = 227;
        for (int i = 0; i < 15; i++) {
            packet[i + 1] = (byte) text[i];
        }
        CanSender.sendMcuData(packet);
    }

    /**
     * Maps AppContext2.mode to the source code for slot 2, also checking the band in mode 1 and
     * the disc type in mode 4; modes, bands and disc types not listed give 0.
     */
    public static byte modeCode() {
        int code = 3;
        switch (AppContext2.mode) {
            case 0:
                code = 9;
                break;
            case 1: {
                int band = AudioSettings.band;
                // Bands 65536, 65537 and 65538 give codes 1 to 3, and bands 0 and 1 give 4 and 5.
                if (band - 65536 == 0) {
                    code = 1;
                } else if (1 == band - 65536) {
                    code = 2;
                } else if (2 == band - 65536) {
                    code = 3;
                } else if (band == 0) {
                    code = 4;
                } else if (1 == band) {
                    code = 5;
                } else {
                    code = 0;
                }
                break;
            }
            case 2:
            case 3:
                code = 10;
                break;
            case 4: {
                int discType = AlarmState.discType;
                if (discType == 1) {
                    code = 7;
                } else if (discType == 2) {
                    code = 14;
                } else if (discType == 3) {
                    code = 13;
                } else {
                    code = 0;
                }
                break;
            }
            case 5:
                code = 12;
                break;
            case 6:
                code = 8;
                break;
            case 7:
                code = 11;
                break;
            case 8:
            case 9:
            case 10:
                code = 13;
                break;
            default:
                code = 0;
                break;
        }
        // When AppContext2.modeOverride is 1, the code 16 replaces whatever the switch chose.
        return AppContext2.modeOverride == 1 ? (byte) 16 : (byte) code;
    }

    /**
     * Same volume-or-mute line as sendMenu, but with the second lead value that sendTime and
     * sendTemp use.
     */
    public static void sendStatus() {
        int[] text = new int[15];
        holdCounter = 4;
        for (int i = 0; i < 15; i++) {
            text[i] = 32;
        }
        text[0] = 13;
        text[1] = 210;
        text[2] = modeCode();
        int volume;
        if (CarSettingsBus.mute != 1 && (volume = CarSettingsBus.volume) != 0) {
            text[3] = 86;
            text[4] = 79;
            text[5] = 76;
            if (volume >= 10) {
                text[7] = (volume / 10) + 48;
            }
            text[8] = (volume % 10) + 48;
        } else {
            text[3] = 77;
            text[4] = 85;
            text[5] = 84;
            text[6] = 69;
        }
        int[] packet = new int[16];
        packet[0] = 227;
        for (int i = 0; i < 15; i++) {
            packet[i + 1] = (byte) text[i];
        }
        CanSender.sendMcuData(packet);
    }
}
