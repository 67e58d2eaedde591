package app.canbus2;

import dev.ToolkitDev;
import dvd.AlarmState;
import radio.AudioSettings;
import settings.AppContext;

public class CommandPackets {
    public static int lastBackCar = 0xF;

    /**
     * The payload is a fixed 3 bytes: two constants and one code chosen by the current app id.
     */
    public static void sendStatusFrame3() {
        int[] m = new int[3];
        m[0] = 144;
        m[1] = 1;
        switch (AppContext.currentAppId) {
            case 0:
            case 2:
            case 3:
            case 6:
            case 7:
            case 8:
            case 10:
                m[2] = 255;
                break;
            case 1:
                m[2] = 1;
                break;
            case 4:
                m[2] = 2;
                break;
            case 5:
                m[2] = 3;
                break;
            default:
                m[2] = 15;
                break;
        }
        // Prefix the payload with the 0xE3 header byte
        int[] packet = new int[4];
        packet[0] = 0xE3;
        for (int i = 0; i < 3; i++) {
            packet[i + 1] = m[i];
        }
        ToolkitDev.sendMcuData(packet);
    }

    public static void sendConfigFrame2() {
        int[] m = new int[8];
        m[0] = 147;
        m[1] = 6;
        // setTypeCode fills m before the app-specific fields. For any index both write, the later
        // assignment below wins.
        setTypeCode(m);
        int appId = AppContext.currentAppId;
        // Apps other than 1, 4, 8 and 10 send only the header, the two fixed bytes and whatever
        // setTypeCode wrote. The remaining bytes stay 0.
        if (appId != 1) {
            if (appId == 4) {
                // For non-negative input, % 99 keeps the byte in 0..98, so 150 is sent as 51. A
                // negative input stays negative and is not masked.
                m[4] = AlarmState.alarmPosition % 99;
                m[5] = 2;
            } else if (appId == 8 || appId == 10) {
                m[4] = AppContext.pendingValue % 99;
                m[5] = 2;
            }
        } else {
            int hour = AudioSettings.timeValue;
            int mode = AudioSettings.timeMode;
            // A timeMode outside these five values leaves m[3] at 0, the same byte as 65536. Modes
            // 0 and 1 both map to 6.
            if (mode == 65536) {
                m[3] = 0;
            } else if (mode == 65537) {
                m[3] = 1;
            } else if (mode == 65538) {
                m[3] = 2;
            } else if (mode == 0) {
                m[3] = 6;
            } else if (mode == 1) {
                m[3] = 6;
            }
            int timeVal = AudioSettings.timeValue;
            // timeVal is divided by 10 and sent as a big-endian 16-bit value, high byte first. For
            // example, 12345 becomes 1234 = 0x04D2, so m[6] = 4 and m[7] = 210. Results above
            // 65535 lose their upper bits to the masks.
            m[6] = (timeVal / 10 >> 8) & 255;
            m[7] = (timeVal / 10) & 255;
        }
        int[] packet = new int[9];
        packet[0] = 0xE3;
        for (int i = 0; i < 8; i++) {
            packet[i + 1] = m[i];
        }
        ToolkitDev.sendMcuData(packet);
    }

    /**
     * Writes only data[2], and only when the app and its mode match a case. A null array or one
     * shorter than 3 is ignored.
     */
    public static void fillModeCode3(int[] data) {
        if (data == null || data.length < 3) return;

        switch (AppContext.currentAppId) {
            case 0:
                data[2] = 15;
                return;
            case 1:
                int timeMode = AudioSettings.timeMode;
                // A timeMode outside 0, 1 and 65536..65538 returns without touching data[2], so
                // the caller's previous value is kept.
                if (timeMode != 0 && timeMode != 1) {
                    if (timeMode == 65536 || timeMode == 65537 || timeMode == 65538) {
                        data[2] = 1;
                        return;
                    }
                    return;
                }
                data[2] = 2;
                return;
            case 2:
            case 3:
                data[2] = 10;
                return;
            case 4:
                // An alarmMode other than 1, 2 or 3 leaves data[2] unchanged.
                int alarmMode = AlarmState.alarmMode;
                if (alarmMode == 1) {
                    data[2] = 6;
                    return;
                }
                if (alarmMode == 2) {
                    data[2] = 3;
                    return;
                }
                if (alarmMode == 3) {
                    data[2] = 4;
                }
                return;
            case 5:
                data[2] = 9;
                return;
            case 6:
                data[2] = 11;
                return;
            case 7:
                data[2] = 5;
                return;
            case 8:
            case 10:
                data[2] = 4;
                return;
            default:
                data[2] = 15;
                return;
        }
    }

    public static int encodeSpeedSetting(int val) {
        // Zero and any value outside 1..4 both give 10.
        if (val == 0) return 10;
        if (val == 1) return 0;
        if (val == 2) return 3;
        if (val == 3) return 6;
        return val == 4 ? 8 : 10;
    }

    public static int encodeModeSetting(int val) {
        if (val == 1) return 0;
        if (val == 2) return 5;
        // 255 is passed through unchanged. Any other unknown value gives 10.
        return val != 255 ? 10 : 255;
    }

    public static int encodeTempSetting(int val) {
        if (val == 1) return 8;
        if (val == 2) return 4;
        if (val == 3) return 2;
        if (val == 4) return 0;
        // 255 is passed through unchanged. Any other unknown value gives 10.
        return val != 255 ? 10 : 255;
    }

    public static int decodeLevel(int level) {
        if (level == 1) return 0;
        if (level == 2) return 2;
        if (level == 3) return 4;
        if (level == 4) return 6;
        if (level == 5) return 8;
        if (level == 6) return 9;
        return 10;
    }

    public static int encodeTimer(int val) {
        if (val == 1) return 2;
        if (val == 2) return 4;
        if (val == 3) return 6;
        return val == 4 ? 8 : 10;
    }

    public static int encodeOffset(int val) {
        if (val == 0) {
            return 10;
        }
        // Values above 10 produce negative results, for example 12 gives -2.
        return 10 - val;
    }

    public static int encodeWindMode(int val) {
        // Zero gives 10, but an unknown value gives 15.
        return val == 0 ? 10 : val == 1 ? 8 : val == 2 ? 5 : val == 3 ? 0 : 15;
    }

    public static int encodeSwing(int val) {
        if (val == 1) {
            return 9;
        }
        if (val == 2) {
            return 5;
        }
        return val == 3 ? 0 : 15;
    }

    public static int encodeHumidity(int val) {
        if (val == 1) {
            return 0;
        }
        if (val == 2) {
            return 1;
        }
        if (val == 3) {
            return 2;
        }
        if (val == 4) {
            return 4;
        }
        if (val == 5) {
            return 5;
        }
        if (val == 6) {
            return 6;
        }
        if (val == 7) {
            return 7;
        }
        if (val == 8) {
            return 8;
        }
        // Output 3 is never produced. 1..3 map to 0..2, and 4..9 map to themselves.
        return val == 9 ? 9 : 15;
    }

    public static int decrementLevel(int level) {
        // Zero wraps to 10 and anything above 10 is capped at 10. Negative levels are simply
        // decremented.
        if (level != 0) {
            if (level > 10) {
                return 10;
            }
            return level - 1;
        }
        return 10;
    }

    public static int encodeFilter(int val) {
        if (val == 1) {
            return 0;
        }
        if (val == 2) {
            return 1;
        }
        if (val == 3) {
            return 2;
        }
        if (val == 4) {
            return 4;
        }
        if (val == 5) {
            return 5;
        }
        if (val == 6) {
            return 7;
        }
        if (val == 7) {
            return 8;
        }
        // Outputs 3 and 6 are never produced.
        return val == 8 ? 9 : 15;
    }

    public static int encodeBand(int val) {
        // 1..3 give 3, 4..6 give 2 and 7..8 give 1. Everything else, including 0 and negatives,
        // gives 0.
        if (val <= 0 || val > 3) {
            if (val >= 4 && val <= 6) {
                return 2;
            }
            if (val < 7 || val > 8) {
                return 0;
            }
            return 1;
        }
        return 3;
    }

    public static int encodeFanMode(int val) {
        if (val == 1) {
            return 9;
        }
        if (val == 2) {
            return 8;
        }
        if (val == 3) {
            return 7;
        }
        if (val == 4) {
            return 6;
        }
        // Inputs 5 and 6 share the output 5.
        if (val == 5 || val == 6) {
            return 5;
        }
        if (val == 7) {
            return 4;
        }
        if (val == 8) {
            return 3;
        }
        if (val == 9) {
            return 1;
        }
        return val == 10 ? 0 : 15;
    }

    public static int encodeLouver(int val) {
        if (val == 1) {
            return 9;
        }
        if (val == 2) {
            return 7;
        }
        if (val == 3) {
            return 5;
        }
        if (val == 4) {
            return 3;
        }
        if (val == 5) {
            return 1;
        }
        return val == 6 ? 0 : 15;
    }

    public static int encodeTimerIndex(int val) {
        if (val == 1) {
            return 0;
        }
        if (val == 2) {
            return 1;
        }
        if (val == 3) {
            return 2;
        }
        if (val == 4) {
            return 3;
        }
        if (val == 5) {
            return 4;
        }
        if (val == 6) {
            return 5;
        }
        if (val == 7) {
            return 6;
        }
        if (val == 8) {
            return 7;
        }
        if (val == 9) {
            return 8;
        }
        return val == 10 ? 9 : 15;
    }

    public static int encodeDirection(int val) {
        if (val == 0) {
            return 15;
        }
        if (val == 1) {
            return 0;
        }
        if (val == 2) {
            return 3;
        }
        if (val == 3) {
            return 6;
        }
        return val == 4 ? 9 : 15;
    }

    public static int encodeSleepMode(int val) {
        if (val == 1) {
            return 0;
        }
        if (val == 2) {
            return 3;
        }
        if (val == 3) {
            return 5;
        }
        return val == 4 ? 8 : 15;
    }

    public static int encodeEcoMode(int val) {
        if (val == 0) {
            return 0;
        }
        if (val == 1) {
            return 2;
        }
        if (val == 2) {
            return 3;
        }
        if (val == 3) {
            return 5;
        }
        if (val == 4) {
            return 6;
        }
        if (val == 5) {
            return 8;
        }
        return val == 6 ? 9 : 15;
    }

    public static int encodeLightMode(int val) {
        if (val == 1) {
            return 2;
        }
        return val == 2 ? 8 : 10;
    }

    public static int clampIntensity(int val) {
        if (val == 0) {
            return 15;
        }
        // Zero gives 15 and 10 or more gives 9. Negative values pass through unchanged.
        return val >= 10 ? 9 : val;
    }

    public static int encodeAirflow(int val) {
        if (val == 1) {
            return 2;
        }
        if (val == 2) {
            return 4;
        }
        if (val == 3) {
            return 6;
        }
        return val == 4 ? 8 : 10;
    }

    public static int encodeQuietMode(int val) {
        if (val == 1) {
            return 0;
        }
        if (val == 2) {
            return 2;
        }
        if (val == 3) {
            return 4;
        }
        if (val == 4) {
            return 6;
        }
        return val == 5 ? 8 : 15;
    }

    public static int encodeSteps(int val) {
        // Has no guard: 1 gives 0 and 2 gives 3, but 0 gives -3.
        return (val - 1) * 3;
    }

    public static int doubleValue(int val) {
        return val * 2;
    }

    public static int encodePowerLevel(int val) {
        // Maps val into 15-wide bands starting at 1. Zero gives 0, any negative value gives 1, and
        // 105 or above gives 10. For example, 50 falls in [45, 60) and gives 6.
        return val == 0 ? 0 : val < 15 ? 1 : val < 30 ? 3 : val < 45 ? 5 : val < 60 ? 6 : val < 75 ? 7 : val < 90 ? 8 : val < 105 ? 9 : 10;
    }

    public static int encodeTurbo(int val) {
        if (val == 1) {
            return 9;
        }
        if (val == 2) {
            return 6;
        }
        if (val == 3) {
            return 3;
        }
        return val == 4 ? 0 : 10;
    }

    public static int encodeProfile(int val) {
        if (val == 1) {
            return 0;
        }
        if (val != 2) {
            return val != 3 ? val != 4 ? val != 5 ? val != 6 ? val != 7 ? 10 : 9 : 7 : 5 : 4 : 3;
        }
        return 1;
    }

    public static int encodeCycle(int val) {
        // 0..3 map to themselves, then output 4 and output 8 are skipped.
        switch (val) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 5;
            case 5:
                return 6;
            case 6:
                return 7;
            case 7:
                return 9;
            default:
                return 15;
        }
    }

    public static int encodePercent(int val) {
        // Uses 25-wide bands, with the last one cut at 254. For example, 130 gives 5 and 254 gives
        // 10. Negative input gives 0.
        if (val < 25) {
            return 0;
        }
        if (val < 50) {
            return 1;
        }
        if (val < 75) {
            return 2;
        }
        if (val < 100) {
            return 3;
        }
        if (val < 125) {
            return 4;
        }
        if (val < 150) {
            return 5;
        }
        if (val < 175) {
            return 6;
        }
        if (val < 200) {
            return 7;
        }
        if (val < 225) {
            return 8;
        }
        return val < 254 ? 9 : 10;
    }

    public static int encodeOscillation(int val) {
        if (val == 1) {
            return 1;
        }
        if (val == 2) {
            return 4;
        }
        return val == 3 ? 6 : val == 4 ? 8 : 10;
    }

    public static int encodeGear(int val) {
        // 1, 2, 3 give 1, 4, 7. Zero gives 15, and negative input gives negative results.
        return val == 0 ? 15 : ((val - 1) * 3) + 1;
    }

    public static int encodeRange(int val) {
        if (val == 0) {
            return 0;
        }
        if (val == 1) {
            return 2;
        }
        if (val == 2) {
            return 4;
        }
        if (val == 3) {
            return 6;
        }
        if (val == 4) {
            return 8;
        }
        return val == 5 ? 9 : 10;
    }

    public static int encodeDelay(int val) {
        if (val == 1) {
            return 0;
        }
        if (val == 2) {
            return 5;
        }
        return val == 3 ? 9 : 10;
    }

    public static int previousIndex(int val) {
        // Zero wraps to 10. There is no upper bound, so 20 gives 19.
        return val == 0 ? 10 : val - 1;
    }

    public static int encodeSpeedLevel(int val) {
        if (val == 1) {
            return 8;
        }
        if (val == 2) {
            return 5;
        }
        if (val == 3) {
            return 3;
        }
        return val == 4 ? 0 : 15;
    }

    public static int encodeSensor(int val) {
        if (val == 1) {
            return 0;
        }
        if (val == 2) {
            return 3;
        }
        if (val == 3) {
            return 5;
        }
        if (val == 4) {
            return 6;
        }
        if (val == 5) {
            return 7;
        }
        if (val == 6) {
            return 8;
        }
        return val == 7 ? 9 : 15;
    }

    public static int encodeRotation(int val) {
        if (val == 0) {
            return 10;
        }
        if (val == 1) {
            return 0;
        }
        // Inputs 1 and 2 both encode to 0.
        if (val == 2) {
            return 0;
        }
        return val == 3 ? 4 : val == 4 ? 7 : 10;
    }

    public static int encodeHeatMode(int val) {
        if (val == 0) {
            return 10;
        }
        if (val == 1) {
            return 0;
        }
        if (val == 2) {
            return 3;
        }
        if (val == 3) {
            return 5;
        }
        return val == 4 ? 7 : 10;
    }

    public static int computeLevel(int val) {
        if (val == 1) {
            return 9;
        }
        if (val == 2) {
            return 6;
        }
        if (val == 3) {
            return 3;
        }
        // Inputs 4 and 8 both encode to 0.
        return val == 4 || val == 8 ? 0 : 10;
    }

    public static int encodeBrightness(int val) {
        if (val == 1) {
            return 0;
        }
        if (val == 2) {
            return 1;
        }
        if (val == 3) {
            return 3;
        }
        if (val == 4) {
            return 5;
        }
        if (val == 5) {
            return 7;
        }
        // Unknown input gives 255 here, unlike the 10 or 15 used by most encoders.
        return val == 6 ? 9 : 255;
    }

    public static int encodeTempRange(int val) {
        if (val == 1) {
            return 0;
        }
        if (val == 2) {
            return 2;
        }
        if (val == 3) {
            return 4;
        }
        if (val == 4) {
            return 6;
        }
        // Unknown input gives 255.
        return val == 5 ? 9 : 255;
    }

    public static int encodeCountdown(int val) {
        if (val == 0) {
            return 10;
        }
        if (val == 1) {
            return 7;
        }
        if (val == 2) {
            return 4;
        }
        return val == 3 ? 0 : 10;
    }

    public static int encodeCurrent(int val) {
        // The bands are uneven: mostly 16 wide, then [137, 193) and [193, 245). For example, 140
        // gives 8. Negative input gives 0, and 245 or above gives 10.
        return val < 19 ? 0 : val < 39 ? 1 : val < 55 ? 2 : val < 71 ? 3 : val < 87 ? 4 : val < 103 ? 5 : val < 119 ? 6 : val < 137 ? 7 : val < 193 ? 8 : val < 245 ? 9 : 10;
    }

    public static int encodeVolume(int val) {
        if (val == 0) {
            return 0;
        }
        if (val == 1) {
            return 3;
        }
        if (val == 2) {
            return 6;
        }
        // Unknown input gives 255.
        return val == 3 ? 9 : 255;
    }

    public static int encodeStandby(int val) {
        if (val == 0) {
            return 10;
        }
        if (val == 1) {
            return 8;
        }
        if (val == 2) {
            return 6;
        }
        // Any value outside 0..3, negatives included, gives 0 rather than a high fallback.
        return val == 3 ? 3 : 0;
    }

    public static int encodeAngle(int val) {
        if (val == 0) {
            return 15;
        }
        if (val == 1) {
            return 0;
        }
        if (val == 2) {
            return 4;
        }
        // Zero and unknown input both give 15.
        return val == 3 ? 7 : 15;
    }

    public static int encodeFanLevel(int val) {
        if (val == 0) {
            return 15;
        }
        if (val == 1) {
            return 8;
        }
        if (val == 2) {
            return 5;
        }
        if (val == 3) {
            return 3;
        }
        return val == 4 ? 1 : 15;
    }

    public static int encodeVentMode(int val) {
        if (val == 1) {
            return 8;
        }
        if (val == 2) {
            return 5;
        }
        return val == 3 ? 3 : val == 4 ? 0 : 10;
    }

    public static int scaleLevel(int level) {
        if (level == 0 || level == 255) {
            return 10;
        }
        // The product is truncated toward zero, so 7 gives 8 (from 8.75) and 4 gives 5. 0 and 255
        // are treated as no value and give 10.
        return (int) (level * 1.25d);
    }

    public static int encodeTurboMode(int val) {
        if (val == 0) {
            return 15;
        }
        if (val == 1) {
            return 1;
        }
        if (val == 2) {
            return 3;
        }
        if (val == 3) {
            return 6;
        }
        return val == 4 ? 8 : 15;
    }

    public static int encodeTimerMode(int val) {
        if (val == 1) {
            return 0;
        }
        if (val == 2) {
            return 2;
        }
        if (val == 3) {
            return 4;
        }
        if (val == 4) {
            return 6;
        }
        if (val == 5) {
            return 8;
        }
        return val == 6 ? 9 : 15;
    }

    public static int encodeDryMode(int val) {
        if (val == 0) {
            return 15;
        }
        if (val == 1) {
            return 0;
        }
        if (val == 2) {
            return 5;
        }
        return val == 3 ? 8 : 15;
    }

    public static int encodeSwingMode(int val) {
        if (val == 1) {
            return 9;
        }
        if (val == 2) {
            return 7;
        }
        if (val == 3) {
            return 5;
        }
        if (val == 4) {
            return 3;
        }
        return val == 5 ? 0 : 10;
    }
}
