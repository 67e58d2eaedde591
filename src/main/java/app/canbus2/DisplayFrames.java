/*
 * Builds fixed-layout display frames from the current app id and from the radio, disc, track and
 * EQ state fields, and sends each frame through SerialDeviceSetup.sendMcuData as soon as it is
 * built. Each frame is filled in a local int array and then copied behind a leading 227 (0xE3);
 * the send* wrappers only forward to the matching build* method. Text frames carry ASCII: a digit
 * is written as '0' plus the digit, and 32 is a space. The mapping and scaling methods at the end
 * return small codes and send nothing. No state is kept between calls.
 */
package app.canbus2;

import app.audio.EqStateHolder;
import app.canbus.CarConfig;
import mode.ModeState;
import protocol.SerialDeviceSetup;

/**
 * 显示数据帧构建与发送
 * 构建 MCU 显示帧：源状态、时钟/电台、音频状态、音量
 */
public class DisplayFrames {

    // ==================== 音频/源状态显示 ====================

    /** 发送源状态 - 精简版 */
    public static void sendSourceStatus() {
        buildSourceStatus();
    }

    /** 发送源状态 - 完整版 */
    public static void sendSourceStatusFull() {
        buildSourceStatusFull();
    }

    /** 发送时钟和电台状态 */
    public static void sendClockAndRadio() {
        buildClockAndRadio();
    }

    /** 发送音频状态 */
    public static void sendAudioStatus() {
        buildAudioStatus();
    }

    /** 发送状态码 */
    public static void sendStatusCode(int codeScreenOff) {
        // Unlike the other frames, this one is sent as 227, 129, 1 and the code, with no local
        // array.
        SerialDeviceSetup.sendMcuData(227, 129, 1, codeScreenOff);
    }

    // ==================== 帧构建方法 ====================

    /** 构建源状态文本帧 (15字节) */
    public static void buildSourceStatus() {
        // Slots 2 to 13 hold twelve characters. Slots that the chosen branch does not write stay 0
        // here, whereas buildSourceStatusFull fills them with spaces first.
        int[] data = new int[14]; data[0] = 15; data[1] = 7;
        // Only app ids 1 to 7 write text. Any other id sends the two header values followed by
        // twelve zeros.
        switch (app.settings.MainControl.currentAppId) {
            case 1:
                int preset = app.radio2.TimeState.presetNumber;
                int band = app.radio2.TimeState.band;
                // Bands 65536 to 65538 are shown as FM; every other band value is shown as AM.
                if (band < 65536 || band > 65538) {
                    data[2] = 65; data[3] = 77;  // 'AM'
                    data[9] = 32;
                    int freq = app.radio2.TimeState.frequency;
                    // The AM frequency is right-aligned in slots 10 to 13, with the thousands
                    // digit blank below 1000: 1530 gives "1530" and 999 gives " 999".
                    data[10] = freq >= 1000 ? freq % 10000 / 1000 + 48 : 32;
                    data[11] = freq % 1000 / 100 + 48;
                    data[12] = freq % 100 / 10 + 48;
                    data[13] = freq % 10 + 48;
                } else {
                    data[2] = 70; data[3] = 77;  // 'FM'
                    // Only the FM branch takes 65536 off the preset; the AM branch uses the preset
                    // as it is.
                    if (preset >= 65536) {
                        preset -= 65536;
                    }
                    int freq = app.radio2.TimeState.frequency;
                    // The FM frequency takes five digits in slots 9 to 13, with a leading blank
                    // below 10000: 8750 gives " 8750" and 10110 gives "10110".
                    data[9] = freq >= 10000 ? freq / 10000 + 48 : 32;
                    data[10] = freq % 10000 / 1000 + 48;
                    data[11] = freq % 1000 / 100 + 48;
                    data[12] = freq % 100 / 10 + 48;
                    data[13] = freq % 10 + 48;
                }
                // Bands 0 and 65536 show '1', bands 1 and 65537 show '2', and band 65538 shows
                // '3'. Any other band leaves slot 4 at 0.
                switch (app.radio2.TimeState.band) {
                    case 0: data[4] = 49; break;
                    case 1: data[4] = 50; break;
                    case 65536: data[4] = 49; break;
                    case 65537: data[4] = 50; break;
                    case 65538: data[4] = 51; break;
                }
                data[5] = 99; data[6] = 104;  // 'ch'
                // The preset is shown counting from one and left-aligned: preset 4 gives "5 " and
                // preset 11 gives "12".
                int presetDisplay = preset + 1;
                if (presetDisplay >= 10) {
                    data[7] = presetDisplay % 100 / 10 + 48;
                    data[8] = presetDisplay % 10 + 48;
                } else {
                    data[7] = presetDisplay % 10 + 48;
                    data[8] = 32;
                }
                break;
            case 2:
                data[2] = 80; data[3] = 72; data[4] = 79; data[5] = 78; data[6] = 69;  // PHONE
                break;
            case 3:
                data[2] = 77; data[3] = 85; data[4] = 83; data[5] = 73; data[6] = 67;  // MUSIC
                break;
            case 4:
                // A play mode other than 1 to 3 leaves the name slots unset.
                if (app.dvd.TimeState.playMode == 1) {
                    data[2] = 68; data[3] = 86; data[4] = 68;  // DVD
                } else if (app.dvd.TimeState.playMode == 2) {
                    data[2] = 83; data[3] = 68; data[4] = 32;  // SD
                } else if (app.dvd.TimeState.playMode == 3) {
                    data[2] = 85; data[3] = 83; data[4] = 66;  // USB
                }
                int track = app.dvd.TimeState.trackNumber;
                // The track is right-aligned in slots 6 to 8: 7 gives "  7", 42 gives " 42" and
                // 123 gives "123". From 1000 upward only the last three digits appear.
                if (track >= 100) {
                    data[6] = track % 1000 / 100 + 48;
                    data[7] = track % 100 / 10 + 48;
                } else if (track < 10 || track >= 100) {
                    data[6] = 32; data[7] = 32;
                } else {
                    data[6] = 32;
                    data[7] = track % 100 / 10 + 48;
                }
                data[8] = track % 10 + 48;
                data[9] = 32;
                int seconds = app.dvd.TimeState.elapsedSeconds;
                // Elapsed time is written as minutes and seconds in slots 10 to 13, and hours are
                // dropped: 3754 s leaves 154 s after the hour, which gives "0234".
                data[10] = seconds % 3600 / 60 % 100 / 10 + 48;
                data[11] = seconds % 3600 / 60 % 10 + 48;
                data[12] = seconds % 3600 % 60 % 100 / 10 + 48;
                data[13] = seconds % 3600 % 60 % 10 + 48;
                break;
            case 5:
                data[2] = 65; data[3] = 85; data[4] = 88;  // AUX
                break;
            case 6:
                data[2] = 84; data[3] = 86;  // TV
                break;
            case 7:
                data[2] = 73; data[3] = 80; data[4] = 79; data[5] = 68;  // IPOD
                break;
        }
        // The final frame has 15 elements: 227 followed by data[0..13].
        int[] sendBuf = new int[15]; sendBuf[0] = 227;
        for (int idx = 0; idx < 14; idx++) { sendBuf[idx + 1] = data[idx]; }
        SerialDeviceSetup.sendMcuData(sendBuf);
    }

    /** 构建完整源状态文本帧 (15字节) */
    public static void buildSourceStatusFull() {
        int[] data = new int[14]; data[0] = 15; data[1] = 7;
        // Filling every text slot with a space makes any slot a branch does not write read as
        // blank.
        for (int idx = 2; idx < 14; idx++) { data[idx] = 32; }
        switch (app.settings.MainControl.currentAppId) {
            case 1:
                if (app.radio2.TimeState.band < 65536 || app.radio2.TimeState.band > 65538) {
                    data[2] = 65; data[3] = 77;  // 'AM'
                    data[9] = 32;
                    int freq = app.radio2.TimeState.frequency;
                    // The thousands digit turns into a space when it is 0, because 0 plus 32 is
                    // 32: 531 gives " 531" in slots 6 to 9.
                    data[6] = freq % 10000 / 1000 == 0 ? (freq % 10000 / 1000) + 32 : (freq % 10000 / 1000) + 48;
                    data[7] = (freq % 1000 / 100) + 48;
                    data[8] = (freq % 100 / 10) + 48;
                    data[9] = (freq % 10) + 48;
                } else {
                    data[2] = 70; data[3] = 77;  // 'FM'
                    int freq = app.radio2.TimeState.frequency;
                    // The FM frequency is written as "DDD.DD" in slots 6 to 11, with the hundreds
                    // digit blank when it is zero: 8750 gives " 87.50" and 10110 gives "101.10".
                    data[6] = freq / 10000 == 0 ? (freq / 10000) + 32 : (freq / 10000) + 48;
                    data[7] = (freq % 10000 / 1000) + 48;
                    data[8] = (freq % 1000 / 100) + 48;
                    data[9] = 46;  // '.'
                    data[10] = (freq % 100 / 10) + 48;
                    data[11] = (freq % 10) + 48;
                }
                switch (app.radio2.TimeState.band) {
                    case 0: data[4] = 49; break;
                    case 1: data[4] = 50; break;
                    case 65536: data[4] = 49; break;
                    case 65537: data[4] = 50; break;
                    case 65538: data[4] = 51; break;
                }
                break;
            case 2:
                data[2] = 80; data[3] = 72; data[4] = 79; data[5] = 78; data[6] = 69;  // PHONE
                break;
            case 3:
            // App ids 3, 8 and 10 all show MUSIC.
            case 8:
            case 10:
                data[2] = 77; data[3] = 85; data[4] = 83; data[5] = 73; data[6] = 67;  // MUSIC
                break;
            case 4:
                if (app.dvd.TimeState.playMode == 1) {
                    data[2] = 68; data[3] = 86; data[4] = 68;  // DVD
                } else if (app.dvd.TimeState.playMode == 2) {
                    data[2] = 83; data[3] = 68; data[4] = 32;  // SD
                } else if (app.dvd.TimeState.playMode == 3) {
                    data[2] = 85; data[3] = 83; data[4] = 66;  // USB
                }
                int track = app.dvd.TimeState.trackNumber;
                if (track >= 100) {
                    data[6] = (track % 1000 / 100) + 48;
                    data[7] = (track % 100 / 10) + 48;
                } else if (track < 10 || track >= 100) {
                    data[6] = 32; data[7] = 32;
                } else {
                    data[6] = 32;
                    data[7] = (track % 100 / 10) + 48;
                }
                data[8] = (track % 10) + 48;
                data[9] = 32;
                int seconds = app.dvd.TimeState.elapsedSeconds;
                // Only the minutes are written here, not the seconds: 754 s gives "12" in slots 10
                // and 11.
                data[10] = (seconds % 3600 / 60 % 100 / 10) + 48;
                data[11] = (seconds % 3600 / 60 % 10) + 48;
                break;
            case 5:
                data[2] = 65; data[3] = 85; data[4] = 88;  // AUX
                break;
            case 6:
                data[2] = 84; data[3] = 86;  // TV
                break;
            case 7:
                data[2] = 73; data[3] = 80; data[4] = 79; data[5] = 68;  // IPOD
                break;
            case 9:
                data[2] = 86; data[3] = 73; data[4] = 68; data[5] = 69; data[6] = 79;  // VIDEO
                break;
            // Any app id not listed above, including 0, shows WELCOME.
            default:
                data[2] = 87; data[3] = 69; data[4] = 76; data[5] = 67; data[6] = 79; data[7] = 77; data[8] = 69;  // WELCOME
                break;
        }
        int[] sendBuf = new int[15]; sendBuf[0] = 227;
        for (int idx = 0; idx < 14; idx++) { sendBuf[idx + 1] = data[idx]; }
        SerialDeviceSetup.sendMcuData(sendBuf);
    }

    /** 构建时钟和电台帧 (短帧5字节，长帧7/9字节) */
    public static void buildClockAndRadio() {
        // The short frame carries only data[0..3]. Branches that send their own longer frame set
        // frameSent so that the short frame is not sent as well.
        int[] data = new int[14]; data[0] = 6; data[1] = 9;  // 短帧格式，长帧分支改写 data[0]
        boolean frameSent = false;
        switch (app.settings.MainControl.currentAppId) {
            case 1:  // APP_RADIO
                data[0] = 8;
                // data[2] is 2 for bands 65536 to 65538 and 9 for any other band. data[3] is a
                // band code from 0 to 4, and an unlisted band leaves it 0.
                data[2] = app.radio2.TimeState.band >= 65536 && app.radio2.TimeState.band <= 65538 ? 2 : 9;
                switch (app.radio2.TimeState.band) {
                    case 0: data[3] = 4; break;
                    case 1: data[3] = 3; break;
                    case 65536: data[3] = 0; break;
                    case 65537: data[3] = 1; break;
                    case 65538: data[3] = 2; break;
                }
                int freq = app.radio2.TimeState.frequency;
                // The frequency is split into two values: 10110 gives 101 and 10, and 8750 gives
                // 87 and 50.
                data[4] = freq / 100;
                data[5] = freq % 100;
                // Seven elements: 227 followed by data[0..5]. Slots 6 and 7 are not used for
                // radio.
                int[] radioFrame = new int[7]; radioFrame[0] = 227;  // 0xE3
                for (int idx = 0; idx < 6; idx++) { radioFrame[idx + 1] = data[idx]; }
                SerialDeviceSetup.sendMcuData(radioFrame);
                frameSent = true;
                break;
            case 2:  // APP_PHONE
            case 3:  // APP_MUSIC
                // Phone and music, like AUX, TV, IPOD and the default case, only put a source code
                // in data[2] and fall through to the short frame.
                data[2] = 11;
                break;
            case 4:  // APP_DVD
                frameSent = true;
                data[0] = 10;
                if (app.dvd.TimeState.playMode == 1) {
                    data[2] = 1;
                } else if (app.dvd.TimeState.playMode == 2) {
                    data[2] = 12;
                } else if (app.dvd.TimeState.playMode == 3) {
                    data[2] = 13;
                }
                // For model ids 393 and 131209 the track number fills both slots as a high byte
                // and a low byte (300 gives 1 and 44). Other models send the disc number and the
                // track number.
                if (CarConfig.modelId == 393 || CarConfig.modelId == 131209) {
                    data[3] = app.dvd.TimeState.trackNumber >> 8 & 255;
                    data[4] = app.dvd.TimeState.trackNumber & 255;
                } else {
                    data[3] = app.dvd.TimeState.discNumber;
                    data[4] = app.dvd.TimeState.trackNumber;
                }
                // Elapsed time is sent as hours, minutes and seconds: 3725 s gives 1, 2, 5.
                data[5] = app.dvd.TimeState.elapsedSeconds / 3600;
                data[6] = app.dvd.TimeState.elapsedSeconds % 3600 / 60;
                data[7] = app.dvd.TimeState.elapsedSeconds % 3600 % 60;
                int[] dvdFrame = new int[9]; dvdFrame[0] = 227;  // 0xE3
                for (int idx = 0; idx < 8; idx++) { dvdFrame[idx + 1] = data[idx]; }
                SerialDeviceSetup.sendMcuData(dvdFrame);
                break;
            case 5:  // APP_AUX
                data[2] = 3;
                break;
            case 6:  // APP_TV
                data[2] = 5;
                break;
            case 7:  // APP_IPOD
                data[2] = 8;
                break;
            case 8:
            case 10:
                frameSent = true;
                data[0] = 10;
                // App id 10 is sent as 129 and app id 8 as 22. The same model-id split as in the
                // DVD branch then applies to trackInfo.
                if (app.settings.MainControl.currentAppId == 10) {
                    data[2] = 129;  // 0x81
                } else {
                    data[2] = 22;
                }
                if (CarConfig.modelId == 393 || CarConfig.modelId == 131209) {
                    data[3] = app.settings.MainControl.trackInfo >> 8;
                    data[4] = app.settings.MainControl.trackInfo & 255;
                } else {
                    data[3] = app.settings.MainControl.trackClass;
                    data[4] = app.settings.MainControl.trackInfo;
                }
                data[5] = app.settings.MainControl.trackSeconds / 3600;
                data[6] = app.settings.MainControl.trackSeconds % 3600 / 60;
                data[7] = app.settings.MainControl.trackSeconds % 3600 % 60;
                int[] trackFrame = new int[9]; trackFrame[0] = 227;  // 0xE3
                for (int idx = 0; idx < 8; idx++) { trackFrame[idx + 1] = data[idx]; }
                SerialDeviceSetup.sendMcuData(trackFrame);
                break;
            default:
                data[2] = 129;  // 0x81
                break;
        }
        // Only branches that did not send their own frame get here. They send five elements: 227
        // and data[0..3].
        if (!frameSent) {
            int[] sendBuf = new int[5]; sendBuf[0] = 227;  // 0xE3
            for (int idx = 0; idx < 4; idx++) { sendBuf[idx + 1] = data[idx]; }
            SerialDeviceSetup.sendMcuData(sendBuf);
        }
    }

    /** 构建音频状态帧 (8字节) */
    public static void buildAudioStatus() {
        // Slots the chosen branch does not write stay 0. For example, radio leaves data[6] at 0,
        // and the default case leaves data[3..6] at 0.
        int[] data = new int[7]; data[0] = 8; data[1] = 9;
        switch (app.settings.MainControl.currentAppId) {
            case 1:
                data[2] = app.radio2.TimeState.band >= 65536 && app.radio2.TimeState.band <= 65538 ? 2 : 9;
                switch (app.radio2.TimeState.band) {
                    case 0: data[3] = 4; break;
                    case 1: data[3] = 3; break;
                    case 65536: data[3] = 0; break;
                    case 65537: data[3] = 1; break;
                    case 65538: data[3] = 2; break;
                }
                int freq = app.radio2.TimeState.frequency;
                data[4] = freq / 100;
                data[5] = freq % 100;
                break;
            case 4:
                if (app.dvd.TimeState.playMode == 1) {
                    data[2] = 1;
                } else if (app.dvd.TimeState.playMode == 2) {
                    data[2] = 12;
                } else if (app.dvd.TimeState.playMode == 3) {
                    data[2] = 13;
                }
                data[3] = app.dvd.TimeState.discNumber;
                data[4] = app.dvd.TimeState.trackNumber;
                int seconds = app.dvd.TimeState.elapsedSeconds;
                // Hours are dropped, so only minutes and seconds are sent: 3725 s gives 2 and 5.
                data[5] = seconds % 3600 / 60;
                data[6] = seconds % 3600 % 60;
                break;
            case 8:
            case 10:
                data[2] = 13;
                data[3] = app.settings.MainControl.trackClass;
                data[4] = app.settings.MainControl.trackInfo;
                data[5] = app.settings.MainControl.trackSeconds % 3600 / 60;
                data[6] = app.settings.MainControl.trackSeconds % 3600 % 60;
                break;
            default:
                data[2] = 16;  // 0x10
                break;
        }
        // This check runs after the switch, so 128 replaces whichever source code was chosen,
        // while every other slot keeps its value.
        if (app.settings.MainControl.isAccOn == 0) {
            data[2] = 128;  // 0x80
        }
        int[] sendBuf = new int[8]; sendBuf[0] = 227;
        for (int idx = 0; idx < 7; idx++) { sendBuf[idx + 1] = data[idx]; }
        SerialDeviceSetup.sendMcuData(sendBuf);
    }

    /** 构建音量显示文本帧 (15字节) */
    public static void sendVolumeDisplay() {
        int[] data = new int[14]; data[0] = 15; data[1] = 7; data[2] = 32;
        data[3] = 86; data[4] = 79; data[5] = 76; data[6] = 85; data[7] = 77; data[8] = 69;  // VOLUME
        data[9] = 32;
        // Digits appear only when loopIndex is not 1 and filteredValue is non-zero. They come from
        // the last two digits of channelCount: 25 gives "25" and 7 gives "07". Slots 12 and 13
        // stay 0.
        if (EqStateHolder.loopIndex != 1 && EqStateHolder.filteredValue != 0) {
            data[10] = EqStateHolder.channelCount % 100 / 10 + 48;
            data[11] = EqStateHolder.channelCount % 10 + 48;
        } else {
            data[10] = 32; data[11] = 48;  // ' 0'
        }
        int[] sendBuf = new int[15]; sendBuf[0] = 227;
        for (int i = 0; i < 14; i++) { sendBuf[i + 1] = data[i]; }
        SerialDeviceSetup.sendMcuData(sendBuf);
    }

    /** 构建音量值帧 (4字节) */
    public static void sendVolumeLevel() {
        int[] data = new int[3]; data[0] = 5; data[1] = 5;
        // This uses the same condition as sendVolumeDisplay, but sends filteredValue itself, not
        // its digits.
        if (EqStateHolder.loopIndex != 1 && EqStateHolder.filteredValue != 0) {
            data[2] = EqStateHolder.filteredValue;
        } else {
            data[2] = 48;  // '0'
        }
        int[] sendBuf = new int[4]; sendBuf[0] = 227;
        for (int i = 0; i < 3; i++) { sendBuf[i + 1] = data[i]; }
        SerialDeviceSetup.sendMcuData(sendBuf);
    }

    /** 构建音量设置帧 (5字节) */
    public static void sendVolumeSetting() {
        int[] data = new int[4]; data[0] = 5; data[1] = 9; data[2] = 15;
        // With the same condition false, this frame sends 0 where sendVolumeLevel sends 48.
        if (EqStateHolder.loopIndex != 1 && EqStateHolder.filteredValue != 0) {
            data[3] = EqStateHolder.filteredValue;
        } else {
            data[3] = 0;
        }
        int[] sendBuf = new int[5]; sendBuf[0] = 227;  // 0xE3
        for (int i = 0; i < 4; i++) { sendBuf[i + 1] = data[i]; }
        SerialDeviceSetup.sendMcuData(sendBuf);
    }

    /** 将模式映射为代码，映射表取决于当前机型 */
    public static int mapModeCode(int mode, int option) {
        // Option 1 turns mode 2 into mode 3 before the table lookup.
        if (option == 1 && mode == 2) {
            mode = 3;
        }
        // Mode ids 31, 6, 11 and 28 use a four-step table, in which mode 4 and any unlisted mode
        // give 15. With option 1 and mode 2, the result is 0 here and 3 under the other table.
        if (ModeState.modeId == 31 || ModeState.modeId == 6 || ModeState.modeId == 11 || ModeState.modeId == 28) {
            switch (mode) {
                case 0: return 15;
                case 1: return 8;
                case 2: return 4;
                case 3: return 0;
                default: return 15;
            }
        }
        // This five-step table matches mapSpeedCode.
        switch (mode) {
            case 0: return 15;
            case 1: return 9;
            case 2: return 6;
            case 3: return 3;
            case 4: return 0;
            default: return 15;
        }
    }

    /** 按类型缩放数值 */
    public static int scaleValue(int value, int type, int range) {
        // Type 1 counts steps of 25 and turns a count of 10 or more into 15: 100 gives 4, 249
        // gives 9 and 250 gives 15.
        if (type == 1) {
            if (value / 25 >= 10) {
                return 15;
            }
            return value / 25;
        } else if (type != 0) {
            return 0;
        } else {
            // For range 1 to 10 the value is multiplied by 10/range, using integer division: range
            // 4 multiplies by 2, range 3 by 3 and range 10 by 1.
            if (range <= 10 && range > 0) {
                return value * (10 / range);
            }
            // Larger ranges divide the value by range/10: range 40 divides by 4 and range 25 by 2.
            // Range 0 gives 0 instead of dividing by zero.
            if (range / 10 != 0) {
                return value / (range / 10);
            }
            return 0;
        }
    }

    /** 数值乘二 */
    public static int doubleValue(int value) {
        return value * 2;
    }

    /** 等级 0..4 映射为代码 */
    public static int mapSpeedCode(int level) {
        // Levels outside 0 to 4 give 15, the same as level 0.
        if (level == 0) {
            return 15;
        }
        if (level == 1) {
            return 9;
        }
        if (level == 2) {
            return 6;
        }
        if (level == 3) {
            return 3;
        }
        if (level == 4) {
            return 0;
        }
        return 15;
    }

    /** 等级 0..3 映射为代码 */
    public static int mapLevelCode(int level) {
        // Levels outside 0 to 3 give 15, the same as level 0.
        if (level == 0) {
            return 15;
        }
        if (level == 1) {
            return 7;
        }
        if (level == 2) {
            return 5;
        }
        if (level == 3) {
            return 1;
        }
        return 15;
    }
}
