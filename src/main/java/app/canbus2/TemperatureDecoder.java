/*
 * Converts raw temperature bytes in several layouts into values centred on 1000 with ten per whole
 * step, so -5 becomes 950 and 25 becomes 1250, and passes them to TemperatureState.setTemperature.
 * Each method handles one layout on its own and keeps no state. The methods differ in how they
 * read the sign, which inputs they skip or pass through unchanged, and whether they set bit 0x8000
 * (32768) on the result.
 */
package app.canbus2;

import android.os.SystemProperties;

import app.settings.TemperatureState;

/** 温度解析器 */
public class TemperatureDecoder {
    // ========== 温度计算方法 ==========

    /** 温度计算：最高位为符号位 */
    public static void applyTemperatureSigned(byte raw) {
        // Bit 7 is the sign and the low seven bits are the size: 0x85 gives 950 and 0x19 gives
        // 1250.
        int value = raw & 255;
        if ((value & 128) != 0) {
            value = 1000 - (value & 127) * 10;
        } else {
            value = value * 10 + 1000;
        }
        TemperatureState.setTemperature(value);
    }

    /** 温度计算：整数部分以 100 为零点，另一字节带小数位，标志位有效时才处理 */
    public static void applyTemperatureWithFlags(byte whole, byte flags, byte fraction) {
        // Nothing is set unless bit 7 of flags is on. The low nibble of fraction, taken mod 10,
        // adds tenths away from the zero point: whole 123 with fraction 5 gives 1235, and whole 95
        // with fraction 3 gives 947.
        if ((flags & 128) != 0) {
            int value = whole & 255;
            int tenths = (fraction & 15) % 10;
            if (value >= 100) {
                TemperatureState.setTemperature((value - 100) * 10 + 1000 + tenths);
                return;
            }
            TemperatureState.setTemperature(1000 - (100 - value) * 10 - tenths);
        }
    }

    /** 温度计算：符号位加数值，负值不超过 40、正值不超过 80 */
    public static void applyTemperatureMode(byte raw) {
        int value = raw & 255;
        // 0xA8 gives a size of 40 and so 600. A negative size above 40 or a positive value above
        // 80 makes no call at all.
        if ((raw & 128) != 0) {
            int magnitude = value - 128;
            if (magnitude <= 40) {
                TemperatureState.setTemperature(1000 - magnitude * 10);
            }
            return;
        }
        if (value <= 80) {
            TemperatureState.setTemperature(value * 10 + 1000);
        }
    }

    /** 温度计算：以 128 为零点 */
    public static void applyTemperatureOffset(byte raw) {
        int value = raw & 255;
        // 100 gives 720 and 150 gives 1220.
        if (value < 128) {
            TemperatureState.setTemperature(1000 - (128 - value) * 10);
        } else {
            TemperatureState.setTemperature((value - 128) * 10 + 1000);
        }
    }

    /** 温度计算：补码数值，可选华氏转换 (置 0x8000 标志) */
    public static void applyTemperatureFahrenheit(byte unitFlags, byte raw) {
        int result;
        boolean negative = false;
        boolean fahrenheit = (unitFlags & 64) != 0;
        int value = raw & 255;
        // 0x80 counts as non-negative, so 128 gives 2280 when Celsius is selected.
        if (value != 128) {
            negative = (raw & 128) != 0;
        }
        if (negative) {
            // The two's-complement size of 0xF6 is 10. In Fahrenheit, 10*9/5 is 18, so the result
            // is (32-18)*10+1000 = 1140, with bit 0x8000 set.
            int magnitude = (~value) + 1 & 255;
            if (fahrenheit) {
                result = (magnitude >= 18 ? 1000 - (magnitude * 9 / 5 - 32) * 10 : (32 - magnitude * 9 / 5) * 10 + 1000) | 32768;
            } else {
                result = 1000 - magnitude * 10;
            }
        } else if (fahrenheit) {
            // 25 gives 25*9/5+32 = 77, so 1770 | 32768 = 34538.
            result = 32768 | ((value * 9 / 5 + 32) * 10 + 1000);
        } else {
            result = (value * 10) + 1000;
        }
        TemperatureState.setTemperature(result);
    }

    /** 温度计算：补码数值 */
    public static void applyTemperatureSign(byte raw) {
        int value = raw & 255;
        if ((value & 128) != 0) {
            // 0xFB negates to 5, which gives 950.
            int negated = (~value) + 1;
            TemperatureState.setTemperature(1000 - ((negated & 255) * 10));
        } else {
            TemperatureState.setTemperature((value * 10) + 1000);
        }
    }

    /** 温度计算：符号位加数值，127 表示无效 */
    public static void applyTemperatureIfValid(byte raw) {
        // Only 0x7F is skipped. Other bytes are read as a sign bit plus a seven-bit size.
        if ((raw & 255) != 127) {
            int value = raw & 255;
            if ((value & 128) != 0) {
                TemperatureState.setTemperature(1000 - ((value & 127) * 10));
            } else {
                TemperatureState.setTemperature(1000 + ((value & 127) * 10));
            }
        }
    }

    /** 温度计算：以 40 为零点，255 表示无效，超过 90 时原值传递 */
    public static void applyTemperatureRange(byte raw) {
        int value = raw & 255;
        if (value == 255) {
            return;
        }
        // 30 gives 900, 65 gives 1250, and 100 is passed as 100.
        if (value < 40) {
            value = 1000 - ((40 - value) * 10);
        } else if (value >= 40 && value <= 90) {
            value = 1000 + ((value - 40) * 10);
        }
        TemperatureState.setTemperature(value);
    }

    /** 温度计算：补码数值，系统属性决定是否置 0x8000 标志 */
    public static void applyTemperatureSystemProp(byte raw) {
        // The property is read on every call. Any value above 0 sets bit 0x8000 but leaves the
        // number itself unconverted.
        int unitSetting = SystemProperties.getInt("persist.fyt.temperature", 0);
        boolean negative = (raw & 128) != 0;
        // The size is the two's-complement magnitude. Negatives above 40 and positives above 85
        // are passed as the bare size: 0xD0 gives 48.
        int value = negative ? 255 - (raw & 255) + 1 : raw & 255;
        if (negative) {
            if (value <= 40) {
                value = 1000 - value * 10;
            }
        } else if (value <= 85) {
            value = value * 10 + 1000;
        }
        TemperatureState.setTemperature(unitSetting > 0 ? value | 32768 : value);
    }

    /** 温度计算：符号位加 7 位数值 */
    public static void applyTemperatureMagnitude(byte raw) {
        int value = raw & 255;
        if ((value & 128) != 0) {
            TemperatureState.setTemperature(1000 - ((value & 127) * 10));
        } else {
            TemperatureState.setTemperature(1000 + ((value & 127) * 10));
        }
    }

    /** 温度计算：符号位加数值，255 表示无效 */
    public static void applyTemperatureChecked(byte raw) {
        int value = raw & 255;
        if (value == 255) {
            return;
        }
        // 0x85 gives 950 and 0x14 gives 1200.
        TemperatureState.setTemperature(((value & 128) != 0) ? 1000 - (((value - 128) * 1) * 10) : 1000 + (value * 10));
    }

    /** 温度计算：符号位加 7 位数值，超出范围时为 0 */
    public static void applyTemperatureLimited(byte raw) {
        int value;
        int magnitude = raw & 127;
        if ((raw & 128) != 0) {
            // A negative size above 40 or a positive size above 86 gives 0: 0xA9 gives 0, 0x57
            // (87) gives 0, and 0x14 gives 1200.
            if (magnitude > 40) {
                TemperatureState.setTemperature(0);
                return;
            } else {
                TemperatureState.setTemperature(1000 - (magnitude * 10));
                return;
            }
        }
        if (magnitude > 86) {
            value = 0;
        } else {
            value = 1000 + ((magnitude * 10));
        }
        TemperatureState.setTemperature(value);
    }
}
