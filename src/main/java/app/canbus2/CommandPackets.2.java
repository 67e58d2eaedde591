package app.canbus2;

import dev.ToolkitDev;
import app.dvd.AlarmState;
import app.radio2.AudioSettings;
import module.main.DataMain;
import app.sound.CarSettingsBus;

/**
 * Builds fixed-layout frames from shared static state and passes each to CanSender.sendMcuData.
 * Every frame is 0xE3 followed by the payload, so its length is always the payload length plus
 * one. Payload bytes a method does not set stay 0, or 32 where the buffer is space-filled first.
 */
public class CommandPackets {
    public static int delayR = 0;
    public static int defaultLevelI = 15;
    public static int defaultLevelJ = 15;

    public static void sendStatusA() {
        int[] buf = new int[7];
        buf[0] = 0x84;
        buf[1] = 5;
        buf[2] = 13;
        buf[3] = CarSettingsBus.filteredValue;
        if (CarSettingsBus.loopIndex != 1 && CarSettingsBus.filteredValue != 0) {
            // buf[2] becomes 0xA4 only when loopIndex is not 1 and the value is exactly 36. buf[3]
            // always carries the raw value.
            if (CarSettingsBus.filteredValue == 36) {
                buf[2] = 0xA4;
            }
        } else {
            buf[2] |= 0x00;
        }
        int[] pkt = new int[8];
        pkt[0] = 0xE3;
        for (int k = 0; k < 7; k++) {
            pkt[k + 1] = buf[k];
        }
        ToolkitDev.sendMcuData(pkt);
    }

    /**
     * Zero maps to 15. Otherwise integer division truncates, for example 31 → 15.
     */
    public static int halveOrDefault(int i2) {
        if (i2 != 0) {
            return i2 / 2;
        }
        return 15;
    }

    public static void sendDisplayInfo() {
        int[] data = new int[14];
        data[0] = 0x83;
        data[1] = 12;
        fillNameBytes(data);

        switch (DataMain.sAppId) {
            case 1: {
                int mode = AudioSettings.modeCode;
                if (mode >= 0x00010000 && mode <= 0x00010002) {
                    int freq = AudioSettings.valueCode;
                    // Five-digit frequency shown as "ddd.dd" with a blank in place of a leading
                    // zero, for example 9810 → " 98.10". The value must be below 100000 for the
                    // first byte to stay a digit.
                    data[6] = freq / 10000 == 0 ? (freq / 10000 + 32) : (freq / 10000 + 48);
                    data[7] = (freq % 10000 / 1000) + 48;
                    data[8] = (freq % 1000 / 100) + 48;
                    data[9] = 46;
                    data[10] = (freq % 100 / 10) + 48;
                    data[11] = (freq % 10) + 48;
                    break;
                } else {
                    int freq = AudioSettings.valueCode;
                    // Four digits with a leading blank, for example 531 → " 531", followed by a
                    // space. data[11] stays 0 here.
                    data[6] = freq % 10000 / 1000 == 0 ? (freq % 10000 / 1000 + 32) : (freq % 10000 / 1000 + 48);
                    data[7] = (freq % 1000 / 100) + 48;
                    data[8] = (freq % 100 / 10) + 48;
                    data[9] = (freq % 10) + 48;
                    data[10] = 32;
                }
                break;
            }
            case 4: {
                int val = AlarmState.firstCount;
                // Counts above 999 are clamped to "999" (ASCII 57). Below 999, three digits with
                // leading zeros.
                if (val < 999) {
                    data[5] = val / 100 + 48;
                    data[6] = val % 100 / 10 + 48;
                    data[7] = val % 10 + 48;
                } else {
                    data[5] = 57;
                    data[6] = 57;
                    data[7] = 57;
                }
                int time = AlarmState.elapsedSeconds;
                // Formatted as MMSS within the hour, for example 3725 s → "0205".
                data[8] = time % 3600 / 60 / 10 + 48;
                data[9] = time % 3600 / 60 % 10 + 48;
                data[10] = time % 3600 % 60 / 10 + 48;
                data[11] = time % 3600 % 60 % 10 + 48;
                break;
            }
            case 8:
            case 10: {
                int val = DataMain.sTrack;
                if (val <= 999) {
                    data[5] = val / 100 + 48;
                    data[6] = val % 100 / 10 + 48;
                    data[7] = val % 10 + 48;
                } else {
                    data[5] = 57;
                    data[6] = 57;
                    data[7] = 57;
                }
                int time = DataMain.sPlayTime;
                data[8] = time % 3600 / 60 / 10 + 48;
                data[9] = time % 3600 / 60 % 10 + 48;
                data[10] = time % 3600 % 60 / 10 + 48;
                data[11] = time % 3600 % 60 % 10 + 48;
                break;
            }
        }

        int[] pkt = new int[15];
        pkt[0] = 0xE3;
        for (int i = 0; i < 14; i++) {
            pkt[i + 1] = data[i];
        }
        ToolkitDev.sendMcuData(pkt);
    }

    public static void sendLevelDigits() {
        int[] buf = new int[9];
        buf[0] = 0x84;
        buf[1] = 7;
        buf[2] = 1;
        buf[3] = CarSettingsBus.filteredValue;
        if (CarSettingsBus.filteredValue > 36) {
            // This writes the clamp back into the shared CarSettingsBus.filteredValue, so every
            // later reader sees at most 36, not just this frame. buf[3] above is always
            // overwritten below.
            CarSettingsBus.filteredValue = 36;
        }
        if (CarSettingsBus.loopIndex == 1 || CarSettingsBus.filteredValue == 0) {
            buf[3] = 48;
            buf[4] = 48;
        } else {
            // Two ASCII digits, for example 7 becomes '0','7'. The clamp above keeps the tens
            // digit at 3 or less.
            buf[3] = (CarSettingsBus.filteredValue / 10) + 48;
            buf[4] = (CarSettingsBus.filteredValue % 10) + 48;
        }
        int[] pkt = new int[10];
        pkt[0] = 0xE3;
        for (int i = 0; i < 9; i++) {
            pkt[i + 1] = buf[i];
        }
        ToolkitDev.sendMcuData(pkt);
    }

    /**
     * Zero maps to 15. Otherwise integer division truncates, for example 46 → 15.
     */
    public static int thirdOrDefault(int i2) {
        if (i2 != 0) {
            return i2 / 3;
        }
        return 15;
    }

    public static void sendChannelInfo() {
        int[] info = new int[10];
        info[0] = 0xC0;
        setUnitCode(info);
        switch (DataMain.sAppId) {
            case 1: {
                int freq = AudioSettings.valueCode;
                int mode = AudioSettings.modeCode;
                if (mode == 0x00010000) {
                    info[3] = 1;
                } else if (mode == 0x00010001) {
                    info[3] = 2;
                } else if (mode == 0x00010002) {
                    info[3] = 3;
                } else if (mode == 0) {
                    info[3] = 17;
                } else if (mode == 1) {
                    info[3] = 18;
                }
                // The value goes out low byte first and only its low 16 bits are sent, for example
                // 9810 = 0x2652 → 0x52, 0x26. Unlisted modes leave info[3] at 0.
                info[4] = freq & 0xFF;
                info[5] = (freq >> 8) & 0xFF;
                info[6] = AudioSettings.presetIndex;
                break;
            }
            case 2:
            case 4:
            case 8:
            case 9:
                info[3] = 18;
                info[4] = 0;
                info[5] = 0;
                break;
        }

        // Packet length depends on the source; source 2 sends nothing
        switch (DataMain.sAppId) {
            // Source 1 sends info[0..6] including the preset. Sources 3 to 10 send info[0..5];
            // sources 3 and 10 were not filled above, so their bytes 3 to 5 are 0. Every other
            // source sends only info[0..2].
            case 1: {
                int[] pkt = new int[8];
                pkt[0] = 0xE3;
                for (int i = 0; i < 7; i++) {
                    pkt[i + 1] = info[i];
                }
                ToolkitDev.sendMcuData(pkt);
                break;
            }
            case 2:
                break;
            case 3:
            case 4:
            case 8:
            case 9:
            case 10: {
                int[] pkt = new int[7];
                pkt[0] = 0xE3;
                for (int i = 0; i < 6; i++) {
                    pkt[i + 1] = info[i];
                }
                ToolkitDev.sendMcuData(pkt);
                break;
            }
            default: {
                int[] pkt = new int[4];
                pkt[0] = 0xE3;
                for (int i = 0; i < 3; i++) {
                    pkt[i + 1] = info[i];
                }
                ToolkitDev.sendMcuData(pkt);
                break;
            }
        }
    }

    public static void sendCappedLevel() {
        int[] buf = new int[8];
        buf[0] = 0x84;
        buf[1] = 7;
        if (CarSettingsBus.loopIndex == 1 || CarSettingsBus.filteredValue == 0) {
            buf[2] |= 0x80;
        }
        // The 0x80 set above is overwritten here, so only the capped value reaches the frame.
        if (CarSettingsBus.filteredValue > 30) {
            buf[2] = 30;
        } else {
            buf[2] = CarSettingsBus.filteredValue;
        }
        int[] pkt = new int[9];
        pkt[0] = 0xE3;
        for (int i = 0; i < 8; i++) {
            pkt[i + 1] = buf[i];
        }
        ToolkitDev.sendMcuData(pkt);
    }

    public static void sendTimerInfo() {
        int[] info = new int[10];
        info[0] = 0xC0;
        info[1] = 8;
        setSourceCode(info);
        switch (DataMain.sAppId) {
            case 0:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 11:
            case 12:
            case 13:
                info[3] = 0;
                break;
            case 1: {
                info[3] = 1;
                int preset = AudioSettings.presetIndex;
                int mode = AudioSettings.modeCode;
                if (mode == 0x00010000) {
                    // Presets in the 0x00010000 range are rebased so the slot arithmetic below
                    // starts from 0.
                    if (preset >= 0x00010000) {
                        preset -= 0x00010000;
                    }
                    info[4] = 1;
                } else if (mode == 0x00010001) {
                    if (preset >= 0x00010000) {
                        preset -= 0x00010000;
                    }
                    info[4] = 2;
                } else if (mode == 0x00010002) {
                    if (preset >= 0x00010000) {
                        preset -= 0x00010000;
                    }
                    info[4] = 3;
                } else if (mode == 0) {
                    info[4] = 17;
                } else if (mode == 1) {
                    info[4] = 18;
                }
                int freq = AudioSettings.valueCode;
                info[5] = freq & 0xFF;
                info[6] = (freq >> 8) & 0xFF;
                // Maps the preset to a slot from 1 to 6. Multiples of 6 become 6 and 0 stays 0,
                // for example 7 → 1, 12 → 6. For modes 0 and 1 the preset is not reduced by
                // 0x00010000 first.
                if (preset % 6 == 0 && preset != 0) {
                    info[7] = 6;
                } else {
                    info[7] = preset % 6;
                }
                info[8] = 0;
                info[9] = 0;
                break;
            }
            case 4:
            case 8:
            case 10:
                info[3] = 0;
                break;
            default:
                break;
        }
        int[] pkt = new int[11];
        pkt[0] = 0xE3;
        for (int i = 0; i < 10; i++) {
            pkt[i + 1] = info[i];
        }
        ToolkitDev.sendMcuData(pkt);
    }

    public static void sendCappedLevelAlt() {
        int[] buf = new int[3];
        buf[0] = 0xC4;
        buf[1] = 1;
        buf[2] = CarSettingsBus.filteredValue;
        if (CarSettingsBus.loopIndex == 1 || CarSettingsBus.filteredValue == 0) {
            buf[2] = 128;
        }
        // This cap runs after the 128 marker and overrides it, so loopIndex 1 with a value of 45
        // sends 30, not 128.
        if (CarSettingsBus.filteredValue > 30) {
            buf[2] = 30;
        }
        int[] pkt = new int[4];
        pkt[0] = 0xE3;
        for (int i = 0; i < 3; i++) {
            pkt[i + 1] = buf[i];
        }
        ToolkitDev.sendMcuData(pkt);
    }

    public static void sendModeTimer() {
        int[] info = new int[10];
        info[0] = 0xC0;
        info[1] = 8;
        // Only source 1 fills bytes from index 3 onward. For the third FM mode, info[4] is 0 here,
        // where sendTimerInfo uses 3.
        fillModeBytes(info);
        switch (DataMain.sAppId) {
            case 1: {
                info[3] = 1;
                int preset = AudioSettings.presetIndex;
                int mode = AudioSettings.modeCode;
                if (mode == 0x00010000) {
                    if (preset >= 0x00010000) {
                        preset -= 0x00010000;
                    }
                    info[4] = 1;
                } else if (mode == 0x00010001) {
                    if (preset >= 0x00010000) {
                        preset -= 0x00010000;
                    }
                    info[4] = 2;
                } else if (mode == 0x00010002) {
                    if (preset >= 0x00010000) {
                        preset -= 0x00010000;
                    }
                    info[4] = 0;
                } else if (mode == 0) {
                    info[4] = 17;
                } else if (mode == 1) {
                    info[4] = 18;
                }
                int freq = AudioSettings.valueCode;
                info[5] = freq & 0xFF;
                info[6] = (freq >> 8) & 0xFF;
                if (preset % 6 == 0 && preset != 0) {
                    info[7] = 6;
                } else {
                    info[7] = preset % 6;
                }
                break;
            }
        }
        int[] pkt = new int[11];
        pkt[0] = 0xE3;
        for (int i = 0; i < 10; i++) {
            pkt[i + 1] = info[i];
        }
        ToolkitDev.sendMcuData(pkt);
    }

    public static void sendLevelFlag() {
        int[] buf = new int[4];
        buf[0] = 0x86;
        buf[1] = 2;
        buf[2] = 128;
        buf[3] = (CarSettingsBus.filteredValue | 0x80);
        if (CarSettingsBus.loopIndex == 1 || CarSettingsBus.filteredValue == 0) {
            buf[3] = 0;
        }
        // This overrides the zero case above too. 0x9F is 31 | 0x80, so the flagged range ends at
        // 31; for example, 12 gives 0x8C.
        if (CarSettingsBus.filteredValue >= 31) {
            buf[3] = 0x9F;
        }
        int[] pkt = new int[5];
        pkt[0] = 0xE3;
        for (int i = 0; i < 4; i++) {
            pkt[i + 1] = buf[i];
        }
        ToolkitDev.sendMcuData(pkt);
    }

    public static void sendModeDetail() {
        sendModeTable();
        switch (DataMain.sAppId) {
            case 0:
            case 2:
            case 3:
            case 5:
            case 6:
            case 11:
            case 12:
            case 13:
            case 14:
                break;
            // Java matches case labels regardless of where default sits, so sources 1, 4, 7, 8 and
            // 10 still reach their own cases below. Any other source gets an all-zero 0xC3 frame.
            // sendModeTable has already been sent before any of these.
            default: {
                int[] pkt = new int[9];
                pkt[0] = 0xE3;
                pkt[1] = 0xC3;
                pkt[2] = 6;
                for (int i = 0; i < 6; i++) {
                    pkt[i + 3] = 0;
                }
                ToolkitDev.sendMcuData(pkt);
                break;
            }
            case 1: {
                int[] info = new int[6];
                int preset = AudioSettings.presetIndex;
                info[0] = 0xC2;
                info[1] = 4;
                int mode = AudioSettings.modeCode;
                if (mode == 0) {
                    info[2] = 17;
                } else if (mode == 1) {
                    info[2] = 18;
                } else if (mode == 0x00010000) {
                    info[2] = 1;
                } else if (mode == 0x00010001) {
                    info[2] = 2;
                } else if (mode == 0x00010002) {
                    info[2] = 3;
                }
                int freq = AudioSettings.valueCode;
                info[3] = freq & 0xFF;
                info[4] = (freq >> 8) & 0xFF;

                int[] pkt = new int[7];
                pkt[0] = 0xE3;
                for (int i = 0; i < 6; i++) {
                    pkt[i + 1] = info[i];
                }
                ToolkitDev.sendMcuData(pkt);
                break;
            }
            case 4:
            case 7: {
                int[] info = new int[8];
                info[0] = 0xC3;
                info[1] = 6;
                // These counts are not masked to a byte, unlike the 0xFF masks in the 8/10 branch.
                info[2] = AlarmState.firstCount;
                info[3] = AlarmState.secondCount;
                int time = AlarmState.elapsedSeconds;
                // Minutes and seconds within the hour; hours are dropped, for example 3725 s → 2,
                // 5.
                info[6] = time % 3600 / 60;
                info[7] = time % 3600 % 60;

                int[] pkt = new int[9];
                pkt[0] = 0xE3;
                for (int i = 0; i < 8; i++) {
                    pkt[i + 1] = info[i];
                }
                ToolkitDev.sendMcuData(pkt);
                break;
            }
            case 8:
            case 10: {
                int[] info = new int[8];
                info[0] = 0xC3;
                info[1] = 6;
                info[2] = DataMain.sTrackCnt & 0xFF;
                info[3] = DataMain.sTrack & 0xFF;
                info[4] = 0;
                info[5] = 0;
                int time = DataMain.sPlayTime;
                info[6] = time % 3600 / 60;
                info[7] = time % 3600 % 60;

                int[] pkt = new int[9];
                pkt[0] = 0xE3;
                for (int i = 0; i < 8; i++) {
                    pkt[i + 1] = info[i];
                }
                ToolkitDev.sendMcuData(pkt);
                break;
            }
        }
    }

    public static void sendScaledLevel() {
        int[] buf = new int[3];
        buf[0] = 0xC4;
        buf[1] = 1;
        // Integer scaling with no cap or zero check, for example 36 → 30 and 31 → 25.
        buf[2] = (CarSettingsBus.filteredValue * 5 / 6);

        int[] pkt = new int[4];
        pkt[0] = 0xE3;
        for (int i = 0; i < 3; i++) {
            pkt[i + 1] = buf[i];
        }
        ToolkitDev.sendMcuData(pkt);
    }

    public static void sendBannerText() {
        // Space-filled so the 16 text bytes after the header are blank-padded whatever the source
        // writes.
        int[] data = new int[18];
        for (int i = 0; i < 18; i++) {
            data[i] = 32;
        }
        data[0] = 0xC0;
        data[1] = 0x10;

        switch (DataMain.sAppId) {
            case 1: {
                int freq = AudioSettings.modeCode;
                if (freq == 0x00010000) {
                    data[2] = 70;
                    data[3] = 77;
                    data[4] = 0x31;
                } else if (freq == 0x00010001) {
                    data[2] = 70;
                    data[3] = 77;
                    data[4] = 0x32;
                } else if (freq == 0x00010002) {
                    data[2] = 70;
                    data[3] = 77;
                    data[4] = 0x33;
                } else if (freq == 0) {
                    data[2] = 65;
                    data[3] = 77;
                    data[4] = 0x31;
                } else if (freq == 1) {
                    data[2] = 65;
                    data[3] = 77;
                    data[4] = 0x32;
                }
                data[5] = 32;
                if (freq >= 0x00010000 && freq <= 0x00010002) {
                    int mhz = AudioSettings.valueCode;
                    // Below 10000 the text is "dd.dd" and the three unit letters end at data[13].
                    // Otherwise it is "ddd.dd" and they end at data[14], for example 9810 →
                    // "98.10", 10770 → "107.70".
                    if (mhz / 10000 == 0) {
                        data[6] = mhz / 1000 % 10 + 48;
                        data[7] = mhz / 100 % 10 + 48;
                        data[8] = 46;
                        data[9] = mhz / 10 % 10 + 48;
                        data[10] = mhz % 10 + 48;
                        data[11] = 77;
                        data[12] = 104;
                        data[13] = 122;
                    } else {
                        data[6] = mhz / 10000 + 48;
                        data[7] = mhz / 1000 % 10 + 48;
                        data[8] = mhz / 100 % 10 + 48;
                        data[9] = 46;
                        data[10] = mhz / 10 % 10 + 48;
                        data[11] = mhz % 10 + 48;
                        data[12] = 77;
                        data[13] = 104;
                        data[14] = 122;
                    }
                } else {
                    int khz = AudioSettings.valueCode;
                    // Always four digits with leading zeros, for example 531 → "0531". This branch
                    // also covers modes not matched above, whose label bytes stay blank.
                    data[6] = khz / 1000 % 10 + 48;
                    data[7] = khz / 100 % 10 + 48;
                    data[8] = khz / 10 % 10 + 48;
                    data[9] = khz % 10 + 48;
                    data[10] = 75;
                    data[11] = 104;
                    data[12] = 122;
                }
                break;
            }
            case 2: {
                data[2] = 66;
                data[3] = 84;
                data[4] = 32;
                data[5] = 80;
                data[6] = 104;
                data[7] = 111;
                data[8] = 110;
                data[9] = 101;
                break;
            }
            case 3: {
                data[2] = 66;
                data[3] = 84;
                data[4] = 32;
                data[5] = 77;
                data[6] = 117;
                data[7] = 115;
                data[8] = 105;
                data[9] = 99;
                break;
            }
            case 5: {
                data[2] = 65;
                data[3] = 85;
                data[4] = 88;
                break;
            }
            case 8:
            case 10: {
                data[2] = 77;
                data[3] = 80;
                data[4] = 51;
                data[5] = 32;
                int cur = DataMain.sTrack;
                // Shows "cccc/tttt", for example 12 and 150 → "0012/0150". Both values must be
                // below 10000, or the first byte goes past '9'.
                data[6] = cur / 1000 + 48;
                data[7] = cur % 1000 / 100 + 48;
                data[8] = cur % 100 / 10 + 48;
                data[9] = cur % 10 + 48;
                data[10] = 47;
                int tot = DataMain.sTrackCnt;
                data[11] = tot / 1000 + 48;
                data[12] = tot % 1000 / 100 + 48;
                data[13] = tot % 100 / 10 + 48;
                data[14] = tot % 10 + 48;
                break;
            }
            case 13: {
                data[2] = 67;
                data[3] = 68;
                break;
            }
        }

        int[] pkt = new int[19];
        pkt[0] = 0xE3;
        for (int i = 0; i < 18; i++) {
            pkt[i + 1] = data[i];
        }
        ToolkitDev.sendMcuData(pkt);
    }

    public static void sendMuteState() {
        int[] buf = new int[3];
        buf[0] = 0x86;
        buf[1] = 1;
        buf[2] = (CarSettingsBus.filteredValue | 0x80);
        if (CarSettingsBus.loopIndex == 1 || CarSettingsBus.filteredValue == 0) {
            buf[2] = 0;
        }
        // This forces 0xA4 even when loopIndex is 1, which the previous check had set to 0.
        // Without loopIndex 1, a value of 36 already gives 36 | 0x80 = 0xA4.
        if (CarSettingsBus.filteredValue == 36) {
            buf[2] = 0xA4;
        }
        int[] pkt = new int[4];
        pkt[0] = 0xE3;
        for (int i = 0; i < 3; i++) {
            pkt[i + 1] = buf[i];
        }
        ToolkitDev.sendMcuData(pkt);
    }

    public static void sendBlankAndReset() {
        int[] buf = new int[10];
        for (int i = 0; i < 10; i++) {
            buf[i] = 32;
        }
        buf[0] = 0xC0;
        buf[1] = 8;
        fillStateBytes(buf);

        int[] pkt = new int[11];
        pkt[0] = 0xE3;
        for (int i = 0; i < 10; i++) {
            pkt[i + 1] = buf[i];
        }
        ToolkitDev.sendMcuData(pkt);
        // This space-padded 0xC0 frame is always sent before sendDisplayText runs.
        sendDisplayText();
    }

    public static void sendCappedLevelB() {
        int[] buf = new int[3];
        buf[0] = 0xC4;
        buf[1] = 1;
        buf[2] = CarSettingsBus.filteredValue;
        if (CarSettingsBus.loopIndex == 1 || CarSettingsBus.filteredValue == 0) {
            buf[2] |= 0x00;
        }
        // Values above 30 are capped at 30; 0 and loopIndex 1 are sent unchanged.
        if (CarSettingsBus.filteredValue > 30) {
            buf[2] = 30;
        }
        int[] pkt = new int[4];
        pkt[0] = 0xE3;
        for (int i = 0; i < 3; i++) {
            pkt[i + 1] = buf[i];
        }
        ToolkitDev.sendMcuData(pkt);
    }

}
