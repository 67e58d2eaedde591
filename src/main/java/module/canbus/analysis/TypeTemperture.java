/*
 * Decodes temperature bytes in several sign and offset encodings and reports each result through
 * HandlerMain.tempOut. Every variant outputs 1000 for zero degrees and adds or subtracts 10 per
 * degree. Some variants also OR in 0x8000 to mark Fahrenheit. They differ in how the byte carries
 * the sign and in which values they skip.
 */
package module.canbus.analysis;

import android.os.SystemProperties;

import module.main.HandlerMain;

public class TypeTemperture {

    /**
     * Sign bit plus magnitude, reported only from -40 to 80: 0x85 gives 950, and 0xD5 (-85) sends
     * nothing.
     */
    public static void temperture1(byte data6) {
        int TemperFlag = data6 & 0x80;
        int Temperature = data6 & 0xff;

        if (TemperFlag != 0) {
            if (Temperature - 128 <= 40) {
                HandlerMain.tempOut(1000 - (Temperature - 128) * 10);
            }
        } else {
            if (Temperature <= 80) {
                HandlerMain.tempOut(1000 + Temperature * 10);
            }

        }
    }

    /**
     * Sign bit plus magnitude with no range check: 0x85 gives 950 and 0x19 gives 1250.
     */
    public static void temperture(byte data6) {
        int tmp = data6 & 0xff;
        int out;
        if ((tmp & 0x80) != 0) {
            tmp &= 0x7f;
            out = 1000 - tmp * 10;
        } else {
            out = tmp * 10 + 1000;
        }
        HandlerMain.tempOut(out);
    }

    /**
     * Offset by 0x80: 0x80 gives 1000, 0x7B gives 950 and 0x85 gives 1050.
     */
    public static void temperture2(byte data6) {
        int tmp;
        if ((data6 & 0xff) < 0x80) {
            tmp = 1000 - (0x80 - (data6 & 0xff)) * 10;
        } else {
            tmp = 1000 + ((data6 & 0xff) - 0x80) * 10;
        }
        HandlerMain.tempOut(tmp);
    }

    /**
     * Two's complement: 0xFB negates to 5 and gives 950.
     */
    public static void temperture3(byte data6) {
        int tmp;
        if ((data6 & 0x80) != 0) {//-
            tmp = ((~(data6 & 0xff)) + 1) & 0xff;
            tmp = 1000 - tmp * 10;
        } else {//+
            tmp = (data6 & 0xff) * 10 + 1000;
        }
        HandlerMain.tempOut(tmp);
    }


    /**
     * 0x7f is skipped; every other byte is read as sign bit plus magnitude.
     */
    public static void temperture4(byte data6) {
        int tmp;
        if ((data6 & 0xff) != 0x7f) {
            if ((data6 & 0x80) != 0) {
                tmp = 1000 - (data6 & 0x7f) * 10;
            } else {
                tmp = 1000 + (data6 & 0x7f) * 10;
            }
            HandlerMain.tempOut(tmp);
        }
    }

    /**
     * Offset by 40, with 255 skipped: 35 gives 950 and 65 gives 1250.
     */
    public static void temperture5(byte data6) {
        int tem = data6 & 0xff;

        if (tem != 255) {//有效
            if (tem < 40) {
                tem = 1000 - (40 - tem) * 10;
            } else if (tem >= 40 && tem <= 90) {
                tem = 1000 + ((tem - 40) * 10);
            }
            HandlerMain.tempOut(tem);
        }
    }

    /**
     * Two's complement. When the persist.fyt.temperature system property is above 0, 0x8000 is
     * ORed into the result.
     */
    public static void temperture6(byte data6) {
        boolean Tempflag = false;
        int Temperature = 0;
        int TempUnit = SystemProperties.getInt("persist.fyt.temperature", 0);

        if ((data6 & 0x80) != 0) {
            Tempflag = true;
        }
        if (Tempflag) {//负数
            Temperature = 0xff - (data6 & 0xff) + 1;
        } else {//正数
            Temperature = data6 & 0xff;
        }
        if (Tempflag) {
            if (Temperature <= 40) {
                Temperature = 1000 - Temperature * 10;
            }
        } else {
            if (Temperature <= 85) {
                Temperature = 1000 + Temperature * 10;
            }
        }
        if (TempUnit > 0) {
            Temperature |= 0x8000;//表示华氏度
        }
        HandlerMain.tempOut(Temperature);
    }


    /**
     * Any nonzero unit byte makes the magnitude negative.
     */
    public static void temperture(byte unit, byte data) {
        int tmp;
        if (unit == 0) {
            tmp = 1000 + (data & 0xff) * 10;
        } else {
            tmp = 1000 - (data & 0xff) * 10;
        }
        HandlerMain.tempOut(tmp);
    }

    /**
     * Runs only when bit 7 of unit is set. unit2 carries whole degrees offset by 100 and the low
     * nibble of data adds tenths: unit2 105 with data 0x03 gives 1053, and unit2 98 with data 0x04
     * gives 976.
     */
    public static void temperture(byte unit2, byte unit, byte data) {
        int out;
        if ((unit & 0x80) != 0) {
            if ((unit2 & 0xff) >= 100) {
                out = 1000 + (((unit2 & 0xff) - 100) * 10) + ((data & 0xf) % 10);
            } else {
                out = 1000 - ((100 - unit2) * 10) - ((data & 0xf) % 10);
            }
            HandlerMain.tempOut(out);
        }

    }

    /**
     * Same sign-bit-plus-magnitude decoding as temperture(byte).
     */
    public static void temperture7(byte data7) {
        int data = data7 & 0xff;
        if ((data & 0x80) != 0) {
            data &= 0x7f;
            data = 1000 - data * 10;
        } else {
            data &= 0x7f;
            data = 1000 + data * 10;
        }
        HandlerMain.tempOut(data);
    }

    /**
     * 0xff is skipped; 0x85 gives 950.
     */
    public static void temperture8(byte data8) {
        int data = data8 & 0xff;
        if (data != 0xff) {
            if ((data & 0x80) != 0) {
                data = 1000 - (data - 128) * 10;
            } else {
                data = 1000 + data * 10;
            }
            HandlerMain.tempOut(data);
        }
    }

    /**
     * data9 widens with sign extension, but only its low 7 bits are kept. Magnitudes beyond 40
     * below zero or 86 above zero report 0.
     */
    public static void temperture9(byte data9) {
        int data = data9;
        data &= 0x7f;
        if ((data9 & 0x80) != 0) {
            if (data > 40) {
                HandlerMain.tempOut(0);
            } else {
                HandlerMain.tempOut(1000 - data * 10);
            }
        } else {
            if (data > 86) {
                HandlerMain.tempOut(0);
            } else {
                HandlerMain.tempOut(1000 + data * 10);
            }
        }
    }

    /**
     * Bit 0x40 of data6 selects Fahrenheit. data8 is read as two's complement, except 0x80, which
     * counts as +128.
     */
    public static void temperture2(byte data6, byte data8) {
        int out;
        boolean cfFlag;
        if ((data6 & 0x40) != 0) {
            cfFlag = false;
        } else {// true为摄氏度，false为华氏度
            cfFlag = true;
        }

        if ((data8 & 0xff) != 0x80 && (data8 & 0x80) != 0) {
            out = ((~(data8 & 0xff)) + 1) & 0xff;
            if (cfFlag) {//摄氏度
                out = 1000 - out * 10;
            } else {//华氏度
                if (out >= 18) {
                    // The | binds after the -, so 0x8000 marks the whole result. For example, -20
                    // C gives 20 * 9 / 5 - 32 = 4, then 1000 - 40 = 960, ORed with 0x8000.
                    out = 1000 - ((out * 9 / 5) - 32) * 10 | 0x8000;
                } else {
                    // Below 18 the Fahrenheit value is still positive: -10 C gives 32 - 18 = 14,
                    // so the result is 1140 ORed with 0x8000.
                    out = 1000 + (32 - (out * 9 / 5)) * 10 | 0x8000;
                }
            }
        } else {
            out = data8 & 0xff;
            if (cfFlag) {//摄氏度
                out = 1000 + out * 10;
            } else {//华氏度
                // Integer conversion: 25 C gives 25 * 9 / 5 + 32 = 77, so the result is 1770 ORed
                // with 0x8000.
                out = 1000 + ((out * 9 / 5) + 32) * 10 | 0x8000;//转换到华氏度
            }
        }
        HandlerMain.tempOut(out);
    }
}
