package app.canbus2;

import dev.ToolkitDev;
import dvd.AlarmState;
import radio.AudioSettings;
import settings.AppContext;
import sound.CarSettingsBus;

// Builds command frames for the current source and passes them to the sender.
public class CommandPackets {
    public static int defaultLevelI = 15;
    public static int defaultLevelJ = 15;
    public static int delayR = 0;
    public static int delayT = 0;
    public static int centerLevel = 0;

    public static void sendClockSetting() {
        int[] payload = new int[7];

        int idx = 0;
        payload[idx++] = 132;
        payload[idx++] = 5;

        fillModeByte(payload);

        switch (AppContext.currentAppId) {
            case 1: {
                // This case rewrites bytes 0..3, so anything fillModeByte put at indexes 2 and 3
                // is replaced here. If the mode is not one of the five listed, payload[4] keeps
                // its earlier value before the preset bits are OR-ed in.
                idx = 0;
                payload[idx++] = 132;
                payload[idx++] = 5;
                payload[idx++] = 1;
                payload[idx++] = 0;

                int level = AudioSettings.rawLevel;
                int mode = AudioSettings.modeValue;

                // presets of the 65536..65538 bands carry a 65536 offset
                if (mode == 65536) {
                    payload[4] = 0;
                    if (level >= 65536) {
                        level -= 65536;
                    }
                } else if (mode == 65537) {
                    payload[4] = 1;
                    if (level >= 65536) {
                        level -= 65536;
                    }
                } else if (mode == 65538) {
                    payload[4] = 2;
                    if (level >= 65536) {
                        level -= 65536;
                    }
                } else if (mode == 0) {
                    payload[4] = 3;
                } else if (mode == 1) {
                    payload[4] = 4;
                }

                // The band number sits in bits 0..2 and the preset in bits 3..5. A nonzero
                // multiple of 6 is sent as preset 6, which is 6 << 3 = 48. For example, level
                // 65539 in mode 65536 becomes 3 after the offset is removed, giving 3 << 3 | 0 =
                // 24. Level 12 gives 48 | band.
                int rem = level % 6;
                if (rem == 0 && level != 0) {
                    payload[4] |= 48;
                } else {
                    payload[4] = (rem << 3) | payload[4];
                }

                int wordLow = AudioSettings.rangeValue;
                idx = 5;
                payload[idx++] = (wordLow >> 8) & 255;
                payload[idx++] = wordLow & 255;
                break;
            }
            case 4: {
                payload[3] = 35;
                int wordLow = AlarmState.value;
                payload[4] = wordLow & 255;
                int values = AlarmState.seconds;
                // This byte packs bits 8..9 of the value into bits 6..7, and the seconds (0..59,
                // which fit in 6 bits) into the low bits. For example, value 677 and 3725 s give
                // (2 << 6) | 5 = 133, and the next byte is 125 / 60 = 2. Whole hours are not sent.
                payload[5] = ((wordLow >> 8) & 255 & 3) << 6 | (values % 3600) % 60;
                payload[6] = (values % 3600) / 60;
                break;
            }
            case 8:
            case 10: {
                payload[3] = 3;
                int wordLow = AppContext.count;
                payload[4] = wordLow & 255;
                int values = AppContext.totalSeconds;
                payload[5] = ((wordLow >> 8) & 255 & 3) << 6 | (values % 3600) % 60;
                payload[6] = (values % 3600) / 60;
                break;
            }
        }

        // Byte 0 of every frame is 227, followed by the payload. The loop is bounded by both
        // lengths, but each frame is allocated one longer than its payload, so no payload byte is
        // dropped.
        int[] frame = new int[8];
        frame[0] = 227;

        for (int i = 0; i < payload.length && (i + 1) < frame.length; i++) {
            frame[i + 1] = payload[i];
        }

        ToolkitDev.sendMcuData(frame);
    }

    public static void fillModeCode2(int[] payload) {
        // Arrays shorter than 4 are left untouched without any error; the caller's frame then goes
        // out with its defaults.
        if (payload == null || payload.length < 4) {
            return;
        }

        switch (AppContext.currentAppId) {
            case 1:
                payload[2] = 1;
                break;
            case 2:
                payload[2] = 7;
                break;
            case 3:
                payload[2] = 7;
                break;
            // If the mode is outside 1..3, payload[2] is left as it was.
            case 4: {
                int mode = AlarmState.mode;
                if (mode == 1) {
                    payload[2] = 16;
                } else if (mode == 2) {
                    payload[2] = 16;
                } else if (mode == 3) {
                    payload[2] = 16;
                }
                break;
            }
            case 5:
                payload[2] = 7;
                break;
            case 6:
                payload[2] = 7;
                break;
            case 7:
                payload[2] = 16;
                break;
            case 8:
            case 10:
                payload[2] = 7;
                break;
            default:
                payload[2] = 7;
                break;
        }
    }

    public static void sendSetpoint() {
        int[] payload = new int[7];

        int idx = 0;
        payload[idx++] = 132;
        payload[idx++] = 5;

        sendStatusFrame3();

        int mode;

        switch (AppContext.currentAppId) {
            case 1: {
                // Only apps 1 and 4 replace the 132/5 header. Other apps send that header with the
                // rest of the payload left at zero.
                payload[0] = 145;
                payload[1] = 4;

                mode = AudioSettings.rawLevel;
                int m = AudioSettings.modeValue;
                int level7;
                if (m >= 65536 && m <= 65538) {
                    if (mode >= 65536) {
                        mode -= 65536;
                    }
                    payload[2] = 0;
                    level7 = (AudioSettings.rangeValue - 8750) * 10;
                } else {
                    payload[2] = 1;
                    level7 = (AudioSettings.rangeValue - 522) / 9;
                }

                // The value is sent one above the computed step, high byte first. For example,
                // rangeValue 531 in the other bands gives (531 - 522) / 9 = 1, then 2, so the
                // bytes are 0, 2. Anything above 16 bits loses its upper part.
                int v = level7 + 1;
                payload[3] = (v >> 8) & 255;
                payload[4] = v & 255;

                // Same preset rule as the other frames: level 12 is sent as 6, 7 as 1 and 0 as 0.
                // Here the preset takes a whole byte and is not shifted.
                int rem = mode % 6;
                if (rem == 0 && mode != 0) {
                    payload[5] = 6;
                } else {
                    payload[5] = rem;
                }
                break;
            }
            case 4: {
                payload[0] = 146;
                payload[1] = 3;
                int wordLow = AlarmState.value;
                // Values of 255 and above are clamped to 255. Below that the value is sent as is.
                if (wordLow >= 255) {
                    payload[2] = 255;
                } else {
                    payload[2] = wordLow & 255;
                }

                int values = AlarmState.seconds;
                // Only minutes and seconds within the current hour are sent; for example, 3725 s
                // gives 2 and 5.
                payload[3] = (values % 3600) / 60 & 255;
                payload[4] = (values % 3600) % 60 & 255;
                break;
            }
        }

        int[] frame = new int[8];
        frame[0] = 227;
        for (int i = 0; i < payload.length && (i + 1) < frame.length; i++) {
            frame[i + 1] = payload[i];
        }

        ToolkitDev.sendMcuData(frame);
    }

    public static void sendModeFrame3() {
        int[] payload = new int[4];
        int idx = 0;
        payload[idx++] = 192;
        payload[idx++] = 2;

        switch (AppContext.currentAppId) {
            case 0:
                payload[2] = 12;
                payload[3] = 48;
                break;
            case 1:
                payload[2] = 1;
                payload[3] = 1;
                break;
            case 2:
                payload[2] = 5;
                payload[3] = 64;
                break;
            case 3:
                payload[2] = 8;
                payload[3] = 18;
                break;
            // If the mode is outside 1..3, bytes 2 and 3 stay zero.
            case 4: {
                int mode = AlarmState.mode;
                if (mode == 1) {
                    payload[2] = 2;
                    payload[3] = 33;
                } else if (mode == 2) {
                    payload[2] = 9;
                    payload[3] = 33;
                } else if (mode == 3) {
                    payload[2] = 8;
                    payload[3] = 33;
                }
                break;
            }
            case 5:
                payload[2] = 7;
                payload[3] = 48;
                break;
            case 6:
                payload[2] = 3;
                payload[3] = 48;
                break;
            case 7:
                payload[2] = 6;
                payload[3] = 18;
                break;
            case 8:
            case 10:
                payload[2] = 8;
                payload[3] = 18;
                break;
            default:
                payload[2] = 12;
                payload[3] = 48;
                break;
        }

        int[] frame = new int[5];
        frame[0] = 227;
        for (int i = 0; i < payload.length && (i + 1) < frame.length; i++) {
            frame[i + 1] = payload[i];
        }

        ToolkitDev.sendMcuData(frame);
    }

    public static void sendScheduleFrame() {
        int[] payload = new int[11];
        int idx = 0;
        payload[idx++] = 192;
        payload[idx++] = 9;

        fillSourceByte(payload);

        switch (AppContext.currentAppId) {
            case 1: {
                int level = AudioSettings.rawLevel;
                int word = AudioSettings.rangeValue;
                int mode = AudioSettings.modeValue;

                if (mode == 65536) {
                    payload[3] = 1;
                    if (level >= 65536) {
                        level -= 65536;
                    }
                } else if (mode == 65537) {
                    payload[3] = 2;
                    if (level >= 65536) {
                        level -= 65536;
                    }
                } else if (mode == 65538) {
                    payload[3] = 3;
                    if (level >= 65536) {
                        level -= 65536;
                    }
                } else if (mode == 0) {
                    payload[3] = 17;
                } else if (mode == 1) {
                    payload[3] = 18;
                }

                // Here rangeValue goes low byte first, the reverse of the order in
                // sendClockSetting.
                payload[4] = word & 255;
                payload[5] = (word >> 8) & 255;

                int rem = level % 6;
                if (rem == 0 && level != 0) {
                    payload[6] = 6;
                } else {
                    payload[6] = rem;
                }
                break;
            }
            case 8:
            case 10: {
                int wordLow = AppContext.pairValue;
                payload[3] = (wordLow >> 8) & 255;
                payload[4] = wordLow & 255;

                int words = AppContext.count;
                payload[5] = (words >> 8) & 255;
                payload[6] = words & 255;

                int seconds = AppContext.totalSeconds;
                // Hours, minutes and seconds each take one byte; for example, 3725 s gives 1, 2,
                // 5. The hours byte is not masked.
                payload[7] = seconds / 3600;
                payload[8] = ((seconds % 3600) / 60);
                payload[9] = (seconds % 3600) % 60;
                break;
            }
        }

        int[] frame = new int[12];
        frame[0] = 227;
        for (int i = 0; i < payload.length && (i + 1) < frame.length; i++) {
            frame[i + 1] = payload[i];
        }

        ToolkitDev.sendMcuData(frame);
    }

    public static void fillModeFlags(int[] payload) {
        if (payload == null || payload.length < 4) {
            return;
        }

        switch (AppContext.currentAppId) {
            case 1:
                payload[2] = 1;
                payload[3] = 1;
                break;
            case 2:
                payload[2] = 5;
                payload[3] = 48;
                break;
            case 3:
                payload[2] = 5;
                payload[3] = 255;
                break;
            case 4: {
                int mode = AlarmState.mode;
                if (mode == 1) {
                    payload[2] = 2;
                    payload[3] = 48;
                } else if (mode == 2) {
                    payload[2] = 8;
                    payload[3] = 48;
                } else if (mode == 3) {
                    payload[2] = 9;
                    payload[3] = 48;
                }
                break;
            }
            case 5:
                payload[2] = 7;
                payload[3] = 48;
                break;
            case 6:
                payload[2] = 3;
                payload[3] = 48;
                break;
            case 7:
                payload[2] = 6;
                payload[3] = 48;
                break;
            case 8:
                payload[2] = 9;
                payload[3] = 255;
                break;
            case 10:
                payload[2] = 9;
                payload[3] = 48;
                break;
            // App 9 and any unlisted id fall through to this default.
            default:
                payload[2] = 192;
                payload[3] = 48;
                break;
        }
    }

    public static void sendStatusFrame2() {
        int[] payload = new int[10];
        int idx = 0;
        payload[idx++] = 192;
        payload[idx++] = 8;

        fillTypeByte(payload);

        switch (AppContext.currentAppId) {
            case 1: {
                payload[3] = 1;
                int level = AudioSettings.rawLevel;
                int word = AudioSettings.rangeValue;
                int mode = AudioSettings.modeValue;

                if (mode == 65536) {
                    payload[4] = 1;
                    if (level >= 65536) {
                        level -= 65536;
                    }
                } else if (mode == 65537) {
                    payload[4] = 2;
                    if (level >= 65536) {
                        level -= 65536;
                    }
                } else if (mode == 65538) {
                    payload[4] = 3;
                    if (level >= 65536) {
                        level -= 65536;
                    }
                } else if (mode == 0) {
                    payload[4] = 17;
                } else if (mode == 1) {
                    payload[4] = 18;
                }

                // rangeValue is little-endian in this frame as well.
                payload[5] = word & 255;
                payload[6] = (word >> 8) & 255;

                int rem = level % 6;
                if (rem == 0 && level != 0) {
                    payload[7] = 6;
                } else {
                    payload[7] = rem;
                }

                payload[8] = 0;
                payload[9] = 0;
                break;
            }
            case 0:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 11:
            case 12:
            case 13:
                // For these apps only the zero type byte is set. Bytes 4..9 stay zero from the
                // array allocation.
                payload[3] = 0;
                break;
            case 4:
                payload[3] = 0;
                break;
            case 8:
            case 10:
                payload[3] = 0;
                break;
        }

        int[] frame = new int[11];
        frame[0] = 227;
        for (int i = 0; i < payload.length && i + 1 < frame.length; i++) {
            frame[i + 1] = payload[i];
        }

        ToolkitDev.sendMcuData(frame);
    }

    public static void sendReadingFrame() {
        int[] payload = new int[4];
        int idx = 0;
        payload[idx++] = 192;
        payload[idx++] = 2;

        switch (AppContext.currentAppId) {
            case 1:
                payload[2] = 1;
                payload[3] = 1;
                break;
            case 2:
            case 3:
                payload[2] = 5;
                payload[3] = 64;
                break;
            case 4: {
                int mode = AlarmState.mode;
                if (mode == 1) {
                    payload[2] = 2;
                    payload[3] = 16;
                } else if (mode == 2) {
                    payload[2] = 8;
                    payload[3] = 16;
                } else if (mode == 3) {
                    payload[2] = 9;
                    payload[3] = 16;
                }
                break;
            }
            case 5:
                payload[2] = 7;
                payload[3] = 48;
                break;
            case 6:
                payload[2] = 3;
                payload[3] = 48;
                break;
            case 7:
                payload[2] = 6;
                payload[3] = 18;
                break;
            // App 9 is handled only in this frame and shares its values with apps 8 and 10.
            case 8:
            case 9:
            case 10:
                payload[2] = 8;
                payload[3] = 16;
                break;
            default:
                payload[2] = 11;
                payload[3] = 16;
                break;
        }

        int[] frame = new int[5];
        frame[0] = 227;
        for (int i = 0; i < payload.length && i + 1 < frame.length; i++) {
            // Unlike the other senders, each byte here goes through a signed byte cast. So values
            // above 127 arrive negative; for example, 192 is stored as -64.
            frame[i + 1] = (byte) payload[i];
        }

        ToolkitDev.sendMcuData(frame);
    }

    public static void sendTimerFrame3() {
        int[] payload = new int[6];
        int idx = 0;
        payload[idx++] = 131;
        payload[idx++] = 4;

        fillSignalByte(payload);

        switch (AppContext.currentAppId) {
            case 1: {
                int word = AudioSettings.rangeValue;
                int mode = AudioSettings.modeValue;

                if (mode >= 65536 && mode <= 65538) {
                    payload[3] = 1;
                    // For the offset bands, the step is (word - 8750) / 10 in one byte; for
                    // example, 9870 gives 112. This result is not masked to 8 bits. The other
                    // bands send the full word, high byte first.
                    payload[4] = (word - 8750) / 10;
                    payload[5] = 0;
                } else {
                    payload[3] = 2;
                    payload[4] = (word >> 8) & 255;
                    payload[5] = word & 255;
                }
                break;
            }
        }

        int[] frame = new int[7];
        frame[0] = 227;
        for (int i = 0; i < payload.length && i + 1 < frame.length; i++) {
            frame[i + 1] = payload[i];
        }

        ToolkitDev.sendMcuData(frame);
    }

    public static void fillFlagByte(int[] payload) {
        // This needs length 5 because the app 1 case writes payload[4].
        if (payload == null || payload.length < 5) {
            return;
        }

        // There is no default branch, so for apps not listed here payload[2] keeps its earlier
        // value.
        switch (AppContext.currentAppId) {
            case 1: {
                payload[2] = 1;

                int level = AudioSettings.rawLevel;
                int mode = AudioSettings.modeValue;

                int sub = 0;
                switch (mode) {
                    case 65536:
                        sub = 0;
                        if (level >= 65536) {
                            level -= 65536;
                        }
                        break;
                    case 0:
                        sub = 3;
                        break;
                    case 1:
                        sub = 4;
                        break;
                    case 65537:
                        sub = 1;
                        if (level >= 65536) {
                            level -= 65536;
                        }
                        break;
                    case 65538:
                        sub = 2;
                        if (level >= 65536) {
                            level -= 65536;
                        }
                        break;
                }

                int rem = level % 6;
                if (rem == 0 && level != 0) {
                    payload[4] = 6;
                } else {
                    payload[4] = rem;
                }

                // preset number in bits 3..5, band in the low bits
                payload[4] = (payload[4] << 3) & 56;
                payload[4] = payload[4] | sub;
                break;
            }
            case 2:
                payload[2] = 5;
                break;
            case 3:
                payload[2] = 10;
                break;
            case 4: {
                int mode = AlarmState.mode;
                if (mode == 1) {
                    payload[2] = 2;
                } else if (mode == 2) {
                    payload[2] = 9;
                } else if (mode == 3) {
                    payload[2] = 8;
                }
                break;
            }
            case 5:
                payload[2] = 7;
                break;
            case 6:
                payload[2] = 3;
                break;
            case 7:
                payload[2] = 6;
                break;
            case 8:
            case 10:
                payload[2] = 8;
                break;
        }
    }

    public static void requestStatus() {
        sendModeCode();
    }

    public static void sendModeRequest() {
        int[] payload = new int[3];
        int idx = 0;
        payload[idx++] = 130;
        payload[idx++] = 1;

        switch (AppContext.currentAppId) {
            case 1:
                payload[2] = 1;
                break;
            case 2:
                payload[2] = 6;
                break;
            case 3:
                payload[2] = 5;
                break;
            case 4:
                payload[2] = 2;
                break;
            case 5:
                payload[2] = 3;
                break;
            case 6:
                payload[2] = 8;
                break;
            case 7:
                payload[2] = 7;
                break;
            case 8:
            case 10:
                payload[2] = 4;
                break;
            // Any unlisted id gets 8, the same value as app 6.
            default:
                payload[2] = 8;
                break;
        }

        int[] frame = new int[4];
        frame[0] = 227;
        for (int i = 0; i < payload.length && i + 1 < frame.length; i++) {
            frame[i + 1] = payload[i];
        }

        ToolkitDev.sendMcuData(frame);
    }

    public static void sendExtendedStatus2() {
        int[] payload = new int[10];
        int idx = 0;
        payload[idx++] = 192;
        payload[idx++] = 8;

        fillDisplayCodeSource(payload);

        switch (AppContext.currentAppId) {
            case 1: {
                int level = AudioSettings.rawLevel;
                int mode = AudioSettings.modeValue;

                if (mode == 65536) {
                    payload[4] = 1;
                    if (level >= 65536) {
                        level -= 65536;
                    }
                } else if (mode == 65537) {
                    payload[4] = 2;
                    if (level >= 65536) {
                        level -= 65536;
                    }
                } else if (mode == 65538) {
                    payload[4] = 0;
                    if (level >= 65536) {
                        level -= 65536;
                    }
                } else if (mode == 0) {
                    payload[4] = 16;
                } else if (mode == 1) {
                    payload[4] = 16;
                }

                int word = AudioSettings.rangeValue;
                payload[5] = word & 255;
                payload[6] = (word >> 8) & 255;

                int rem = level % 6;
                if (rem == 0 && level != 0) {
                    payload[7] = 6;
                } else {
                    payload[7] = rem;
                }

                payload[8] = 0;
                payload[9] = 0;
                break;
            }
            case 4: {
                int mode = AlarmState.mode;
                if (mode == 1) {
                    // Only mode 1 sends hours. These two fields are written without masking, so
                    // they must fit in a byte. The other modes send both words low byte first,
                    // plus minutes and seconds.
                    payload[4] = 0;
                    payload[5] = AlarmState.value;
                    payload[6] = AlarmState.altValue;

                    int wordLow = AlarmState.seconds;
                    payload[7] = wordLow / 3600;
                    payload[8] = (wordLow % 3600) / 60;
                    payload[9] = (wordLow % 3600) % 60;
                } else {
                    int wordLow = AlarmState.altValue;
                    payload[4] = wordLow & 255;
                    payload[5] = (wordLow >> 8) & 255;

                    wordLow = AlarmState.value;
                    payload[6] = wordLow & 255;
                    payload[7] = (wordLow >> 8) & 255;

                    int seconds = AlarmState.seconds;
                    payload[8] = (seconds % 3600) / 60;
                    payload[9] = (seconds % 3600) % 60;
                }
                break;
            }
            case 8:
            case 10: {
                int wordLow = AppContext.pairValue;
                payload[4] = wordLow & 255;
                payload[5] = (wordLow >> 8) & 255;

                wordLow = AppContext.count;
                payload[6] = wordLow & 255;
                payload[7] = (wordLow >> 8) & 255;

                int seconds = AppContext.totalSeconds;
                // No hours are sent here, so totalSeconds wraps every hour; for example, 3725 s is
                // sent as 2, 5.
                payload[8] = (seconds % 3600) / 60;
                payload[9] = (seconds % 3600) % 60;
                break;
            }
        }

        int[] frame = new int[11];
        frame[0] = 227;
        for (int i = 0; i < payload.length && i + 1 < frame.length; i++) {
            frame[i + 1] = payload[i];
        }

        ToolkitDev.sendMcuData(frame);
    }

    public static void fillDisplayCode(int[] payload) {
        if (payload == null || payload.length < 4) {
            return;
        }

        // Apps not listed here leave payload[2] unchanged.
        switch (AppContext.currentAppId) {
            case 1:
                payload[2] = 1;
                // If the mode is not one of the five values, payload[3] is left unchanged.
                switch (AudioSettings.modeValue) {
                    case 65536:
                        payload[3] = 1;
                        break;
                    case 65537:
                    case 65538:
                        payload[3] = 2;
                        break;
                    case 0:
                    case 1:
                        payload[3] = 3;
                        break;
                }
                break;
            case 2:
                payload[2] = 9;
                payload[3] = 1;
                break;
            case 3:
                payload[2] = 9;
                payload[3] = 50;
                break;
            case 4:
                if (AlarmState.mode == 1) {
                    payload[2] = 2;
                } else {
                    payload[2] = 8;
                }
                break;
            case 5:
                payload[2] = 7;
                break;
            case 6:
                payload[2] = 3;
                break;
            case 7:
                payload[2] = 6;
                break;
            case 8:
            case 10:
                payload[2] = 8;
                break;
        }
    }

    /**
     * This maps a code to a small index. 0 gives 10, 1 gives 0 and 30 gives 9; anything else gives
     * code / 3 + 1, so 7 gives 3 and 29 gives 10. Code 30 needs its own case because the formula
     * would give 11.
     */
    public static int mapCode(int code) {
        if (code == 0) return 10;
        if (code == 1) return 0;
        if (code == 30) return 9;
        return (code / 3) + 1;
    }

    public static void sendConfigFrame() {
        int[] payload = new int[11];
        int idx = 0;
        payload[idx++] = 130;
        payload[idx++] = 9;

        fillFlagBytes(payload);

        switch (AppContext.currentAppId) {
            case 1: {
                int level = AudioSettings.rawLevel;
                int mode = AudioSettings.modeValue;

                // Only the offset bands have 65536 removed from level; modes 0 and 1 use level as
                // is.
                if (mode >= 65536 && mode <= 65538) {
                    if (level >= 65536) {
                        level -= 65536;
                    }
                }

                int word = AudioSettings.rangeValue;
                payload[5] = (word >> 8) & 255;
                payload[6] = word & 255;

                int rem = level % 6;
                if (rem == 0 && level != 0) {
                    payload[7] = 6;
                } else {
                    payload[7] = rem;
                }
                break;
            }
            case 4: {
                int wordLow = AlarmState.value;
                // Only the low byte is tested against 99; the high byte is still sent. When the
                // low byte is over 99, the fixed pair 3, 55 is sent instead.
                if ((wordLow & 255) <= 99) {
                    payload[5] = (wordLow >> 8) & 255;
                    payload[6] = wordLow & 255;
                } else {
                    payload[5] = 3;
                    payload[6] = 55;
                }

                int seconds = AlarmState.seconds;
                payload[9] = (seconds % 3600) / 60;
                payload[10] = (seconds % 3600) % 60;
                break;
            }
            case 8:
            case 10: {
                int wordLow = AppContext.count;
                // A count above 999 is replaced by the same fixed pair 3, 55 used for the other
                // source.
                if (wordLow <= 999) {
                    payload[5] = (wordLow >> 8) & 255;
                    payload[6] = wordLow & 255;
                } else {
                    payload[5] = 3;
                    payload[6] = 55;
                }
                break;
            }
        }

        // Byte 8 is cleared first, so anything written to it earlier is dropped before the two
        // flags are set. Bit 6 (64) follows extraFlag, and bit 3 (8) is set when loopIndex is 1 or
        // filteredValue is 0.
        payload[8] = 0;
        if (AudioSettings.extraFlag != 0) {
            payload[8] |= 64;
        }

        if (CarSettingsBus.loopIndex == 1 || CarSettingsBus.filteredValue == 0) {
            payload[8] |= 8;
        }

        int[] frame = new int[12];
        frame[0] = 227;
        for (int i = 0; i < payload.length && i + 1 < frame.length; i++) {
            frame[i + 1] = payload[i];
        }

        ToolkitDev.sendMcuData(frame);
    }

}
