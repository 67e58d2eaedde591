package app.canbus2;

import app.bluetooth.BtState;
import app.dvd.AlarmState;
import app.radio2.AudioSettings;
import app.sound.EqState;
import module.main.DataMain;
import dev.ToolkitDev;

public class CommandPackets {

    // 将原始档位值换算为 0~9 的等级；为 0 或超出范围时返回 15
    public static int levelFromCode(int repeatMode) {
        if (repeatMode == 0) {
            return 15;
        }
        // Java division truncates toward zero, so codes 32 and 33 give index 0 and level 0, not
        // 15. Code 31 gives 0, 25 gives 1, 1 gives 9, and 34 gives index -1, so 15.
        int stageIndex = (31 - repeatMode) / 3;
        switch (stageIndex) {
            case 0: return 0;
            case 1: return 0;
            case 2: return 1;
            case 3: return 2;
            case 4: return 3;
            case 5: return 4;
            case 6: return 5;
            case 7: return 6;
            case 8: return 7;
            case 9: return 8;
            case 10: return 9;
            default: return 15;
        }
    }

    public static int defaultLevelJ = 15;
    public static int defaultLevelI = 15;

    // 发送当前声源信息；收音机频率与波段不符时不发送
    public static void sendModeFrame() {
        int[] data = new int[7];
        for (int k = 0; k < 7; k++) {
            data[k] = 0;
        }
        // In every frame built here, data[1] holds the count of bytes after it, here 7 - 2 = 5.
        // Resize data and this byte together.
        data[0] = 0xc0;
        data[1] = 0x05;
        boolean send = false;

        int mode = DataMain.currentAppId;
        switch (mode) {
            case 1:
                data[2] = 0x01;
                int band = AudioSettings.band;
                if (band == 65536) {
                    data[3] = 0;
                } else if (band == 65537) {
                    data[3] = 1;
                } else if (band == 65538) {
                    data[3] = 2;
                } else if (band == 0 || band == 1) {
                    data[3] = 0x10;
                }
                int level = AudioSettings.frequency;
                // Frequency goes high byte first, e.g. 8750 = 0x222E is sent as 0x22, 0x2E.
                // sendChannelFrame and sendModeCodeFrame send it low byte first.
                data[4] = (level >> 8) & 0xFF;
                data[5] = level & 0xFF;
                // 预置台号换算为 1~6
                int preset = AudioSettings.presetIndex;
                // Preset 12 gives 6, 7 gives 1, and 0 stays 0.
                int slot = preset % 6;
                if (slot == 0 && preset != 0) {
                    data[6] = 6;
                } else {
                    data[6] = slot;
                }
                // 波段 65536~65538 时频率需 >= 2000，波段 0/1 时频率需 <= 2000
                int currentBand = AudioSettings.band;
                // Any band outside 65536~65538 and 0/1 always passes, with data[3] left at 0.
                if (currentBand == 65536 || currentBand == 65537 || currentBand == 65538
                        ? AudioSettings.frequency >= 2000
                        : (currentBand != 0 && currentBand != 1) || AudioSettings.frequency <= 2000) {
                    send = true;
                }
                break;
            case 4:
            case 7:
                data[2] = 0x02;
                data[3] = AlarmState.trackCount;
                send = true;
                break;
            case 5:
                data[2] = 0x07;
                send = true;
                break;
            case 8:
            case 9:
            case 10:
                data[2] = 0x08;
                data[3] = DataMain.currentTrack;
                send = true;
                break;
            default:
                data[2] = 0x0C;
                send = true;
                break;
        }

        if (send) {
            // Each frame is data with 0xE3 put in front, so the MCU receives data.length + 1
            // values.
            int[] fullFrame = new int[data.length + 1];
            fullFrame[0] = 0xE3;
            for (int k = 0; k < data.length; k++) {
                fullFrame[k + 1] = data[k];
            }
            ToolkitDev.sendMcu(fullFrame);
        }
    }

    // 发送音量值，超过 30 时按 30 发送
    public static void sendLimitFrame() {
        int[] data = new int[3];
        data[0] = 0xc4;
        data[1] = 0x01;
        data[2] = EqState.mute;
        if (EqState.onOFF == 0x01 || EqState.mute == 0) {
            data[2] |= 0x80;
        }
        if (EqState.mute > 30) {
            data[2] = 30;
        }

        int[] fullFrame = new int[data.length + 1];
        fullFrame[0] = 0xE3;
        for (int k = 0; k < data.length; k++) {
            fullFrame[k + 1] = data[k];
        }
        ToolkitDev.sendMcu(fullFrame);
    }

    public static int delayR = 0;

    public static void sendTimeFrame() {

        int[] data;

        data = new int[16];
        data[0] = 0xc6;
        data[1] = 0x0e;
        fillModeCode(data);

        int mode = DataMain.currentAppId;

        switch (mode) {
            case 1:
                int p3 = AudioSettings.presetIndex;
                // Presets stored with a 65536 offset on bands 65536~65538 are reduced, e.g. 65539
                // becomes 3.
                if (AudioSettings.band >= 65536 && AudioSettings.band <= 65538 && p3 >= 65536) {
                    p3 = p3 - 65536;
                }
                int level = AudioSettings.frequency;
                // Bit 7 is ORed over the frequency high byte, so a high byte above 0x7F cannot be
                // told apart from it. data[13..14] repeat the frequency without the bit.
                data[3] = 0x80 | ((level >> 8) & 0xFF);
                data[4] = level & 0xFF;
                data[11] = 0;
                data[12] = p3;
                data[13] = (level >> 8) & 0xFF;
                data[14] = level & 0xFF;
                break;
            case 8:
            case 10:
                p3 = DataMain.currentTrack;
                data[3] = (p3 >> 8) & 0xFF;
                data[4] = p3 & 0xFF;
                break;
            case 4:
                // Track number goes low byte first here, while modes 8 and 10 above send the high
                // byte first.
                data[3] = AlarmState.trackNumber & 0xFF;
                data[4] = (AlarmState.trackNumber >> 8) & 0xFF;
                break;
        }

        int[] fullFrame = new int[data.length + 1];
        fullFrame[0] = 0xE3;
        for (int k = 0; k < data.length; k++) {
            fullFrame[k + 1] = data[k];
        }
        ToolkitDev.sendMcu(fullFrame);
    }

    public static void sendStateFrame() {
        int[] data = new int[3];
        data[0] = 0x89;
        data[1] = 0x01;
        data[2] = EqState.mute;
        int volume;
        // The assignment to volume only happens when onOFF is not 0x01, because of short-circuit
        // evaluation.
        if (EqState.onOFF != 0x01 && (volume = EqState.mute) != 0) {
            if (volume == 36) {
                data[2] = 36;
            }
        } else {
            // Bit 7 marks muted, set when onOFF is 0x01 or the volume is 0.
            data[2] |= 0x80;
        }

        int[] fullFrame = new int[data.length + 1];
        fullFrame[0] = 0xE3;
        for (int k = 0; k < data.length; k++) {
            fullFrame[k + 1] = data[k];
        }
        ToolkitDev.sendMcu(fullFrame);
    }

    // 发送音量值，超过 36 时按 36 发送
    public static void sendCountFrame() {
        int[] data = new int[3];
        data[0] = 0x86;
        data[1] = 0x01;
        // Bit 7 is cleared first, so level is 0~127 before the range check.
        int level = EqState.mute & 0x7F;
        data[2] = level | 0x80;
        if (level > 36) {
            // 0xA4 is 36 | 0x80. The capped value still carries bit 7, like every other value in
            // this frame.
            data[2] = 0xA4;
        }

        int[] fullFrame = new int[data.length + 1];
        fullFrame[0] = 0xE3;
        for (int k = 0; k < data.length; k++) {
            fullFrame[k + 1] = data[k];
        }
        ToolkitDev.sendMcu(fullFrame);
    }

    // 发送播放时间信息
    public static void sendTimerFrame() {
        int[] data = new int[9];
        data[0] = 0xc0;
        data[1] = 0x07;

        fillModeFlag(data);

        int mode = DataMain.currentAppId;

        switch (mode) {
            case 1:
                if (AudioSettings.band == 65536) {
                    data[3] = (byte) 0;
                } else if (AudioSettings.band == 65537) {
                    data[3] = (byte) 1;
                } else if (AudioSettings.band == 65538) {
                    data[3] = (byte) 2;
                } else if (AudioSettings.band == 0) {
                    data[3] = (byte) 3;
                } else if (AudioSettings.band == 1) {
                    data[3] = (byte) 4;
                }
                data[4] = (AudioSettings.frequency >> 8) & 0xFF;
                data[5] = AudioSettings.frequency & 0xFF;
                break;
            case 8:
            case 10:
                int p3 = DataMain.currentTrack;
                data[4] = (p3 >> 8) & 0xFF;
                data[5] = p3 & 0xFF;
                int timeSec = DataMain.playTime;
                // Hours are dropped: 3725 s gives 3725 % 3600 = 125, so 2 min 5 s.
                int mins = timeSec % 3600 / 60;
                int secs = timeSec % 3600 % 60;
                data[6] = mins;
                data[7] = secs;
                break;
            case 4:
                // Mode 4 marks data[3] and data[8] with 0xFF. The other modes leave data[8] as it
                // stands after fillModeFlag.
                data[3] = 0xFF;
                data[4] = (AlarmState.trackNumber >> 8) & 0xFF;
                data[5] = AlarmState.trackNumber & 0xFF;
                int timeSec2 = AlarmState.playTime;
                int mins2 = timeSec2 % 3600 / 60;
                int secs2 = timeSec2 % 3600 % 60;
                data[6] = mins2;
                data[7] = secs2;
                data[8] = 0xFF;
                break;
        }

        int[] fullFrame = new int[data.length + 1];
        fullFrame[0] = 0xE3;
        for (int k = 0; k < data.length; k++) {
            fullFrame[k + 1] = data[k];
        }
        ToolkitDev.sendMcu(fullFrame);
    }

    public static void sendInitFrame() {
        sendSourceFrame2();
    }

    public static void sendRegisterFrame() {
        int[] data = new int[4];
        data[0] = 0x84;
        data[1] = 0x02;
        // When muted, 0x0A, 0x01 is sent in place of 0x01 and the volume.
        if (EqState.onOFF == 0x01 || EqState.mute == 0) {
            data[2] = 0x0A;
            data[3] = 0x01;
        } else {
            data[2] = 0x01;
            data[3] = EqState.mute;
        }

        int[] fullFrame = new int[data.length + 1];
        fullFrame[0] = 0xE3;
        for (int k = 0; k < data.length; k++) {
            fullFrame[k + 1] = data[k];
        }
        ToolkitDev.sendMcu(fullFrame);
    }

    public static void sendPowerFrame() {
        int[] data = new int[7];
        data[0] = 0x84;
        data[1] = 0x05;
        data[2] = 0x0D;
        data[3] = EqState.mute;
        // When muted, bit 7 is added to the volume. data[4..6] are always 0.
        if (EqState.onOFF == 0x01 || EqState.mute == 0) {
            data[3] = EqState.mute | 0x80;
        }

        int[] fullFrame = new int[data.length + 1];
        fullFrame[0] = 0xE3;
        for (int k = 0; k < data.length; k++) {
            fullFrame[k + 1] = data[k];
        }
        ToolkitDev.sendMcu(fullFrame);
    }

    // 发送声源及音量
    public static void sendSourceFrame() {
        int[] data = new int[4];
        data[0] = 0x99;
        data[1] = 0x02;
        int mode = DataMain.currentAppId;
        switch (mode) {
            case 0: data[2] = 0x00; break;
            case 1: data[2] = 0x01; break;
            case 2: data[2] = 0x07; break;
            case 3: data[2] = 0x07; break;
            case 4:
                if (AlarmState.discType == 1) {
                    data[2] = 0x02;
                } else if (AlarmState.discType == 2) {
                    data[2] = 0x05;
                } else if (AlarmState.discType == 3) {
                    data[2] = 0x06;
                }
                break;
            case 5: data[2] = 0x04; break;
            case 6: data[2] = 0x04; break;
            case 7: data[2] = 0x08; break;
            case 8: data[2] = 0x06; break;
            // Mode 9 is not listed and falls to the default 0x00. A disc type other than 1~3 also
            // leaves data[2] at 0.
            case 10: data[2] = 0x06; break;
            default: data[2] = 0x00; break;
        }

        data[3] = EqState.mute; //音量
        if (EqState.onOFF == 0x01 || EqState.mute == 0) {
            data[3] |= 0x80;
        }
        if (EqState.mute > 30) {
            // 0x1E is 30. This assignment runs after the mute bit, so it replaces the whole byte.
            data[3] = 0x1E;
        }
        int[] fullFrame = new int[data.length + 1];
        fullFrame[0] = 0xE3;
        for (int k = 0; k < data.length; k++) {
            fullFrame[k + 1] = data[k];
        }
        ToolkitDev.sendMcu(fullFrame);
    }

    public static void sendChannelFrame() {

        // Two frames go out on every call, and sendModeFrame3's frame is always sent first.
        sendModeFrame3();

        int[] data;

        int mode = DataMain.currentAppId;

        switch ( mode ) {
            case 1:
                // The frame length depends on the source: 3 bytes for mode 2, 6 for the rest.
                // data[1] follows the length.
                data = new int[6];

                int p3 = AudioSettings.presetIndex;
                data[0] = 0xc2;
                data[1] = 0x04;
                int radioSong = AudioSettings.band;
                // An unlisted band leaves data[2] at 0 and the preset without the offset reduced.
                switch (radioSong) {
                    case 0: data[2] = 0x11; break;
                    case 1: data[2] = 0x12; break;
                    case 65536: data[2] = 1;
                        if (p3 >= 65536)
                            p3 -= 65536;
                        break;
                    case 65537: data[2] = 2; if (p3 >= 65536) { p3 -= 65536; } break;
                    case 65538: data[2] = 3; if (p3 >= 65536) { p3 -= 65536; } break;
                }

                data[3] = AudioSettings.frequency & 0xFF;
                data[4] = (AudioSettings.frequency >> 8) & 0xFF;
                // 预置台号换算为 1~6
                int t1 = p3 % 6;
                if (p3 != 0 && t1 == 0)
                    t1 = 6;
                data[5] = t1;
                break;
            case 2:
                data = new int[3];
                data[0] = 0xC5;
                data[1] = 0x01;

                // An unlisted phone state leaves data[2] at 0.
                switch (BtState.phoneState) {
                    case 0:
                        data[2] = 0x00;
                        break;
                    case 2:
                        data[2] = 0x03;
                        break;
                    case 3:
                        data[2] = 0x02;
                        break;
                    case 4:
                        data[2] = 0x01;
                        break;
                }
                break;
            case 4:
                data = new int[6];

                data[0] = 0xc3;
                data[1] = 0x04;
                // data[4] and data[5] stay 0 for disc and media frames.
                data[2] = AlarmState.trackNumber & 0xFF;
                data[3] = AlarmState.trackCount & 0xFF;
                break;
            case 8:
            case 10:
                data = new int[6];

                data[0] = 0xc3;
                data[1] = 0x04;
                p3 = DataMain.currentTrack;
                data[2] = p3 & 0xFF;
                data[3] = (p3 >> 8) & 0xFF;
                break;
            default:
                data = new int[6];
                data[0] = 0xc3;
                data[1] = 0x04;
                data[2] = 0x00;
                data[3] = 0x00;
                data[4] = 0x00;
                data[5] = 0x00;
                break;
        }

        int[] fullFrame = new int[data.length + 1];
        fullFrame[0] = 0xE3;
        for (int k = 0; k < data.length; k++) {
            fullFrame[k + 1] = data[k];
        }

        ToolkitDev.sendMcu(fullFrame);
    }

    public static void sendModeCodeFrame() {
        int[] data = new int[10];
        data[0] = 0xC0;
        data[1] = 0x08;
        fillModeCode2(data);

        int mode = DataMain.currentAppId;

        switch (mode) {
            case 1:
                int p3 = AudioSettings.presetIndex;
                if (AudioSettings.band == 65536) {
                    if (p3 >= 65536) {
                        p3 -= 65536;
                    }
                    data[4] = 0x01;
                } else if (AudioSettings.band == 65537) {
                    if (p3 >= 65536) {
                        p3 -= 65536;
                    }
                    data[4] = 0x02;
                } else if (AudioSettings.band == 65538) {
                    if (p3 >= 65536) {
                        p3 -= 65536;
                    }
                    data[4] = 0x03;
                } else if (AudioSettings.band == 0) {
                    data[4] = 0x11;
                } else if (AudioSettings.band == 1) {
                    data[4] = 0x12;
                }
                data[5] = AudioSettings.frequency & 0xFF;
                data[6] = (AudioSettings.frequency >> 8) & 0xFF;

                // Same preset rule as above: multiples of 6 other than 0 become 6.
                int tq = p3 % 6;
                if ( p3 != 0 && tq == 0) { tq = 6; }
                data[7] = tq;
                break;
            case 4:
                // Mode 4 keeps whatever fillModeCode2 wrote. Every mode other than 1 and 4
                // overwrites data[2] with 0x07.
                break;
            default:
                data[2] = 0x07;
                break;
        }

        int[] fullFrame = new int[data.length + 1];
        fullFrame[0] = 0xE3;
        for (int k = 0; k < data.length; k++) {
            fullFrame[k + 1] = data[k];
        }
        ToolkitDev.sendMcu(fullFrame);
    }

    // 按当前声源填写 data[2]，默认为 0
    public static void fillSourceType(int[] data) {
        // A null array or one shorter than 3 is left untouched. A band or disc type not listed
        // leaves 0.
        if (data != null && data.length >= 3) {
            data[2] = 0;
            switch (DataMain.currentAppId) {
                case 0:
                case 5:
                    data[2] = 7;
                    break;
                case 1:
                    switch (AudioSettings.band) {
                        case 0:
                        case 1:
                            data[2] = 2;
                            break;
                        case 65536:
                        case 65537:
                        case 65538:
                            data[2] = 1;
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                case 3:
                    data[2] = 5;
                    break;
                case 4:
                    if (AlarmState.discType == 1) {
                        data[2] = 3;
                    } else if (AlarmState.discType == 2) {
                        data[2] = 6;
                    } else if (AlarmState.discType == 3) {
                        data[2] = 4;
                    }
                    break;
                case 6:
                    data[2] = 7;
                    break;
                case 7:
                case 11:
                case 12:
                case 13:
                    data[2] = 7;
                    break;
                case 8:
                case 10:
                    data[2] = 4;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 发送声源模式数据
     */
    public static void sendSourceModeFrame() {

        int[] data = new int[4];
        data[0] = 0xc0;
        data[1] = 0x02;
        switch (DataMain.currentAppId) {
            case 0:
                data[2] = 0x00;
                data[3] = 0x30;
                break;
            case 1:
                data[2] = 0x01;
                data[3] = 0x01;
                break;
            case 2: data[2] = 0x05; data[3] = 0x40; break;
            case 3: data[2] = 0x0b; data[3] = 0x30; break;
            case 4:
                if (AlarmState.discType == 1) {
                    data[2] = 0x02;
                    data[3] = 0x10;
                } else if (AlarmState.discType == 2) {
                    data[2] = 0x09;
                    data[3] = 0x10;
                } else if (AlarmState.discType == 3) {
                    data[2] = 0x08;
                    data[3] = 0x10;
                }
                break;
            case 5: data[2] = 0x07; data[3] = 0x30; break;
            case 6: data[2] = 0x03; data[3] = 0x30; break;
            case 7: data[2] = 0x06; data[3] = 0x12; break;
            case 8:
            case 10: data[2] = 0x09; data[3] = 0x11; break;
            default: data[2] = 0x0C; data[3] = 0x30; break;
        }
        int[] fullFrame = new int[data.length + 1];
        fullFrame[0] = 0xE3;
        for (int k = 0; k < data.length; k++) {
            // All values in this switch are at most 0x40, so the byte cast does not change them. A
            // value of 0x80 or more would turn negative.
            fullFrame[k + 1] = (byte) data[k];
        }
        ToolkitDev.sendMcu(fullFrame);
    }

    // position > 1 且 total 不为 0 时返回 (position - 1) * 10 / total，否则返回 0
    public static int scaleProgress(int position, int total) {
        // The position == 0 arm can never run because position > 1 is checked first. Integer
        // division truncates: position 4, total 7 gives 3 * 10 / 7 = 4.
        return total != 0 && position > 1 ? position == 0 ? 15 : (position - 1) * 10 / total : 0;
    }

    // 按当前声源填写 data[2]，默认为 7，无对应类型时为 255
    public static void fillSourceTypeOrNone(int[] data) {
        if (data != null && data.length >= 3) {
            // 255 marks sources with no type. Unlisted modes, bands and disc types keep 7.
            data[2] = 7;
            switch (DataMain.currentAppId) {
                case 0:
                case 7:
                case 11:
                case 12:
                    data[2] = 255;
                    break;
                case 1:
                    switch (AudioSettings.band) {
                        case 0:
                        case 1:
                            data[2] = 2;
                            break;
                        case 65536:
                        case 65537:
                        case 65538:
                            data[2] = 1;
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                case 3:
                    data[2] = 5;
                    break;
                case 4:
                    if (AlarmState.discType == 1) {
                        data[2] = 3;
                    } else if (AlarmState.discType == 2) {
                        data[2] = 6;
                    } else if (AlarmState.discType == 3) {
                        data[2] = 4;
                    }
                    break;
                case 5:
                    data[2] = 7;
                    break;
                case 6:
                    data[2] = 255;
                    break;
                case 8:
                case 10:
                    data[2] = 4;
                    break;
                case 13:
                    data[2] = 3;
                    break;
                default:
                    break;
            }
        }
    }

    public static void sendModeStatus() {
        int mode = DataMain.currentAppId;
        int[] data = new int[4];
        data[0] = 0xc0;
        data[1] = 0x02;
        switch (mode) {
            case 1:
                data[2] = 0x01;
                data[3] = 0x01;
                break;
            case 2:
                data[2] = 0x05;
                data[3] = 0x40;
                break;
            case 3:
                data[2] = 0x0b;
                data[3] = 0x13;
                break;
            case 4:
                if (AlarmState.discType == 1) {
                    data[2] = 0x02;
                    data[3] = 0x10;
                } else if (AlarmState.discType == 2) {
                    data[2] = 0x08;
                    data[3] = 0x11;
                } else if (AlarmState.discType == 3) {
                    data[2] = 0x08;
                    data[3] = 0x11;
                }
                break;
            case 5: data[2] = 0x07; data[3] = 0x30; break;
            case 6: data[2] = 0x07; data[3] = 0x30; break;
            case 7: data[2] = 0x06; data[3] = 0x12; break;
            case 8: data[2] = 0x08; data[3] = 0x13; break;
            case 10: data[2] = 0x08; data[3] = 0x13; break;
            case 13: data[2] = 0x0c; data[3] = 0x22; break;
            default: data[2] = 0x04; data[3] = 0x30; break;
        }
        int[] fullFrame = new int[data.length + 1];
        fullFrame[0] = 0xE3;
        for (int k = 0; k < data.length; k++) {
            fullFrame[k + 1] = data[k];
        }
        ToolkitDev.sendMcu(fullFrame);
    }

}
