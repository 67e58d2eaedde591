/*
 * Builds the byte frames that report the head unit's current state to the MCU, and converts raw
 * radar codes into small distance steps. Each sender reads shared state (DataMain.sAppId,
 * DataRadio, DataDvd, DataMain track fields, DataBt, DataSound), fills an int payload, puts 0xE3
 * (decimal 227) in front and passes the result to ToolkitDev.writeMcu. Many CarDisNormalN variants
 * first call a CarDisSourceId helper: the no-argument helpers send a source frame of their own,
 * and the int[] helpers only patch bytes of the caller's payload before it is sent. The
 * turn-signal methods load the Righttime, Lefttime and LeftRighttime countdowns and register
 * runnables on HandlerAnalysis's 100ms tick; those runnables close the side view, clear the light
 * flags and unregister themselves. The ACC runnable works the same way on the 1S tick, resending
 * the ACC state for a fixed number of ticks.
 */
package module.canbus.analysis;

import dev.ToolkitDev;
import module.canbus.HandlerCanbus;
import module.customer.DataCustomer;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.main.ModuleMain;
import module.bt.DataBt;
import module.dvd.DataDvd;
import module.radio.DataRadio;
import module.sound.DataSound;
import module.canbus.DataCanbus;
import util.JumpPage;
import util.Utils;
import module.canbus.CAR_0188_XBS_XP1_CRV2012;
import module.tv.DataTv;


/*
 * Radar, accessory and left/right indicator state with their periodic tick
 * tasks, plus helpers that convert raw radar readings into distances.
 */
public class Type1Xp1Data {

    /**
     * Codes 1..4 map to 0, 3, 6 and 9, one step of 3 per code. Code 0 and every code not listed
     * return 15, so the caller cannot tell a 0 from an out-of-range code.
     */
    public static int CarGetRadarDistance(int data) {
        switch (data) {
            case 0:
                return 15;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 6;
            case 4:
                return 9;
            default:
                return 15;
        }
    }

    /**
     * 0 and 255 both give 10. Any other value is scaled by 10/15 with integer truncation: 15 gives
     * 10, 7 gives 70/15 = 4, 1 gives 0. Nothing clamps the top of the range, so 30 gives 20.
     */
    public static int CarGetRadarDistance17(int data) {
        if (data == 0 || data == 255) {
            return 10;
        } else {
            return data * 10 / 15;
        }
    }

    /**
     * Descending table: codes 1..4 give 9, 6, 3, 0, the reverse order of CarGetRadarDistance. Code
     * 0 and unlisted codes give 10.
     */
    public static int CarGetRadarDistance15(int data) {
        switch (data) {
            case 1:
                return 9;

            case 2:
                return 6;

            case 3:
                return 3;

            case 4:
                return 0;

            default:
                return 10;
        }
    }

    /**
     * Codes 1..7 give 0, 1, 3, 4, 5, 7, 9, so steps 2, 6 and 8 are never produced. Anything else,
     * 0 included, gives 10.
     */
    public static int CarGetRadarDistance16(int data) {
        switch (data) {
            case 1:
                return 0;

            case 2:
                return 1;

            case 3:
                return 3;

            case 4:
                return 4;

            case 5:
                return 5;

            case 6:
                return 7;

            case 7:
                return 9;

            default:
                return 10;
        }
    }

    /**
     * Codes 1..4 give 1, 4, 6, 8. Every other value, 0 included, gives 10.
     */
    public static int CarGetRadarDistance18(int data) {
        switch (data) {
            case 1:
                return 1;

            case 2:
                return 4;

            case 3:
                return 6;

            case 4:
                return 8;

            default:
                return 10;
        }
    }

    /**
     * Codes 1..4 give 8, 5, 3, 0, descending. Code 0 is listed explicitly but returns the same 15
     * as the default.
     */
    public static int CarGetRadarDistance20(int data) {
        switch (data) {
            case 0:
                return 15;

            case 1:
                return 8;

            case 2:
                return 5;

            case 3:
                return 3;

            case 4:
                return 0;

            default:
                return 15;
        }
    }

    /**
     * Codes 1..7 give 0, 3, 5, 6, 7, 8, 9, skipping 1, 2 and 4. All other codes give 15.
     */
    public static int CarGetRadarDistance21(int data) {
        switch (data) {
            case 1:
                return 0;

            case 2:
                return 3;

            case 3:
                return 5;

            case 4:
                return 6;

            case 5:
                return 7;

            case 6:
                return 8;

            case 7:
                return 9;

            default:
                return 15;
        }
    }

    /**
     * 0 gives 15. Otherwise data*10/30, which amounts to data/3 truncated: 2 gives 0, 29 gives
     * 290/30 = 9, 30 gives 10. There is no upper clamp.
     */
    public static int CarGetRadarDistance22(int data) {
        if (data == 0) {
            return 15;
        } else {
            return data * 10 / 30;
        }
    }

    /**
     * Codes 1 and 2 both give 0, 3 gives 4, 4 gives 7. Every other code gives 10.
     */
    public static int CarGetRadarDistance23(int data) {
        switch (data) {
            case 1:
                return 0;

            case 2:
                return 0;

            case 3:
                return 4;

            case 4:
                return 7;

            default:
                return 10;
        }
    }

    /**
     * Codes 1..4 give 0, 3, 5, 7. Any other value gives 10.
     */
    public static int CarGetRadarDistance24(int data) {
        switch (data) {
            case 1:
                return 0;

            case 2:
                return 3;

            case 3:
                return 5;

            case 4:
                return 7;

            default:
                return 10;
        }
    }

    /**
     * The result depends on DataCustomer.sCustomerId as well as on data.
     */
    public static int CarGetRadarDistance25(int data) {
        // For customer id 21 the reading is treated as on/off: any of 1..7 gives 0, while 0 or 8
        // and above gives 10.
        if (DataCustomer.sCustomerId == 21) {
            if (data == 0 || data >= 8) {
                return 10;
            } else {
                return 0;
            }
        } else {
            if (data == 0) {
                return 10;
            } else {
                // Precedence is (data*10/8) - 1. So 1 gives 10/8 - 1 = 0, 4 gives 5 - 1 = 4, 8
                // gives 10 - 1 = 9, and 9 gives 11 - 1 = 10.
                return data * 10 / 8 - 1;
            }
        }
    }

    /**
     * Codes 1..3 give 9, 6, 3. Both 4 and 8 give 0. Everything else gives 10.
     */
    public static int CarGetRadarDistance26(int data) {
        switch (data) {
            case 1:
                return 9;

            case 2:
                return 6;

            case 3:
                return 3;

            case 4:
            case 8:
                return 0;

            default:
                return 10;
        }
    }

    /**
     * 0 is replaced by 15 and every other value is returned unchanged, with no range check.
     */
    public static int CarGetRadarDistance27(int data) {
        if (data == 0) {
            return 15;
        } else {
            return data;
        }
    }

    /**
     * Codes 1..6 give 0, 1, 3, 5, 7, 9. Both 0 and every unlisted code give 255 rather than a
     * distance step.
     */
    public static int CarGetRadarDistance28(int data) {
        switch (data) {
            case 0:
                return 255;

            case 1:
                return 0;

            case 2:
                return 1;

            case 3:
                return 3;

            case 4:
                return 5;

            case 5:
                return 7;

            case 6:
                return 9;

            default:
                return 255;
        }
    }

    /**
     * Codes 1..5 give 0, 2, 4, 6, 9. The explicit 255 case returns the same 255 as the default,
     * and the default also covers 0.
     */
    public static int CarGetRadarDistance29(int data) {
        switch (data) {
            case 255:
                return 255;

            case 1:
                return 0;

            case 2:
                return 2;

            case 3:
                return 4;

            case 4:
                return 6;

            case 5:
                return 9;

            default:
                return 255;
        }
    }

    /**
     * A threshold ladder: the result is the first band whose upper bound the value is below. The
     * bands are uneven: the first ends at 0x13 (19), the middle ones are 16 to 20 wide, and the
     * last two are 56 and 52 wide. Example: 0x50 (80) is at least 0x47 but below 0x57, so it gives
     * 4. 0xF5 and above give 10, and negative values give 0.
     */
    public static int CarGetRadarDistance30(int data) {
        if (data < (0x13)) {
            return 0;
        } else if (data < (0x27)) {
            return 1;
        } else if (data < (0x37)) {
            return 2;
        } else if (data < (0x47)) {
            return 3;
        } else if (data < (0x57)) {
            return 4;
        } else if (data < (0x67)) {
            return 5;
        } else if (data < (0x77)) {
            return 6;
        } else if (data < (0x89)) {
            return 7;
        } else if (data < (0xc1)) {
            return 8;
        } else if (data < (0xf5)) {
            return 9;
        } else {
            return 10;
        }
    }

    /**
     * Here 0 is a valid reading: codes 0..3 give 0, 3, 6, 9. Any other code gives 255.
     */
    public static int CarGetRadarDistance31(int data) {
        switch (data) {
            case 0:
                return 0;

            case 1:
                return 3;

            case 2:
                return 6;

            case 3:
                return 9;

            default:
                return 255;
        }
    }

    /**
     * 0 gives 10 and codes 1..4 give 8, 6, 3, 0. The default is also 0, so an unknown code reads
     * the same as code 4.
     */
    public static int CarGetRadarDistance32(int data) {
        switch (data) {
            case 0:
                return 10;

            case 1:
                return 8;

            case 2:
                return 6;

            case 3:
                return 3;

            case 4:
                return 0;

            default:
                return 0;
        }
    }

    /**
     * Linear scale with no special cases: 0 gives 0, 126 gives 1260/253 = 4, 253 gives 10, and 255
     * gives 2550/253 = 10.
     */
    public static int CarGetRadarDistance33(int data) {
        return data * 10 / 253;
    }

    /**
     * Codes 1..3 give 0, 4, 7. Code 0 and all others give 15.
     */
    public static int CarGetRadarDistance34(int data) {
        switch (data) {
            case 0:
                return 15;

            case 1:
                return 0;

            case 2:
                return 4;

            case 3:
                return 7;

            default:
                return 15;
        }
    }

    /**
     * Codes 1..4 give 8, 5, 3, 1, so this table never yields 0. Code 0 and all others give 15.
     */
    public static int CarGetRadarDistance35(int data) {
        switch (data) {
            case 0:
                return 15;

            case 1:
                return 8;

            case 2:
                return 5;

            case 3:
                return 3;

            case 4:
                return 1;

            default:
                return 15;
        }
    }

    /**
     * Codes 1..4 give 8, 5, 3, 0. Everything else gives 10.
     */
    public static int CarGetRadarDistance36(int data) {
        switch (data) {
            case 1:
                return 8;

            case 2:
                return 5;

            case 3:
                return 3;

            case 4:
                return 0;

            default:
                return 10;
        }
    }

    /**
     * 0 and 255 give 10. Otherwise the value is multiplied by 1.25 and the cast truncates: 1 gives
     * 1, 4 gives 5, 7 gives 8 (from 8.75), 8 gives 10.
     */
    public static int CarGetRadarDistance37(int data) {
        if (data == 0 || data == 255) {
            return 10;
        } else {
            return (int) (data * 1.25);
        }
    }

    /**
     * Codes 1..4 give 1, 3, 6, 8. Code 0 and all others give 15.
     */
    public static int CarGetRadarDistance38(int data) {
        switch (data) {
            case 0:
                return 15;

            case 1:
                return 1;

            case 2:
                return 3;

            case 3:
                return 6;

            case 4:
                return 8;

            default:
                return 15;
        }
    }

    /**
     * Codes 1..6 give 0, 2, 4, 6, 8, 9. Code 0 and all others give 15.
     */
    public static int CarGetRadarDistance39(int data) {
        switch (data) {
            case 0:
                return 15;

            case 1:
                return 0;

            case 2:
                return 2;

            case 3:
                return 4;

            case 4:
                return 6;

            case 5:
                return 8;

            case 6:
                return 9;

            default:
                return 15;
        }
    }

    /**
     * Codes 1..3 give 0, 5, 8. Code 0 and all others give 15.
     */
    public static int CarGetRadarDistance40(int data) {
        switch (data) {
            case 0:
                return 15;

            case 1:
                return 0;

            case 2:
                return 5;

            case 3:
                return 8;

            default:
                return 15;
        }
    }

    /**
     * Codes 1..5 give 9, 7, 5, 3, 0, descending. All others, 0 included, give 10.
     */
    public static int CarGetRadarDistance41(int data) {
        switch (data) {
            case 1:
                return 9;

            case 2:
                return 7;

            case 3:
                return 5;

            case 4:
                return 3;

            case 5:
                return 0;

            default:
                return 10;
        }
    }

    /**
     * Codes 1..4 give 0, 3, 6, 8. The explicit 0 case returns the same 10 as the default.
     */
    public static int CarGetRadarDistance42(int data) {
        switch (data) {
            case 0:
                return 10;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 6;
            case 4:
                return 8;
            default:
                return 10;
        }
    }

    /**
     * 255 is passed through as 255. 1 gives 0 and 2 gives 5. Everything else, 0 included, gives
     * 10.
     */
    public static int CarGetRadarDistance43(int data) {
        switch (data) {
            case 255:
                return 255;
            case 1:
                return 0;
            case 2:
                return 5;
            default:
                return 10;
        }
    }

    /**
     * 255 is passed through. Codes 1..4 give 8, 4, 2, 0. Everything else gives 10.
     */
    public static int CarGetRadarDistance44(int data) {
        switch (data) {
            case 255:
                return 255;
            case 1:
                return 8;
            case 2:
                return 4;
            case 3:
                return 2;
            case 4:
                return 0;
            default:
                return 10;
        }
    }

    /**
     * Unlike CarGetRadarDistance44, 255 gives 10, the same as the default. Codes 1..6 give 0, 2,
     * 4, 6, 8, 9.
     */
    public static int CarGetRadarDistance45(int data) {
        switch (data) {
            case 255:
                return 10;
            case 1:
                return 0;
            case 2:
                return 2;
            case 3:
                return 4;
            case 4:
                return 6;
            case 5:
                return 8;
            case 6:
                return 9;
            default:
                return 10;
        }
    }

    /**
     * 0 gives 15. Otherwise the value is halved with truncation: 1 gives 0, 19 gives 9, 20 gives
     * 10. There is no upper clamp.
     */
    public static int CarGetRadarDistance46(int data) {
        if (data == 0) {
            return 15;
        } else {
            return data / 2;
        }
    }

    /**
     * 0 gives 15. Otherwise data/3 truncated: 2 gives 0, 29 gives 9, 30 gives 10.
     */
    public static int CarGetRadarDistance47(int data) {
        if (data == 0) {
            return 15;
        } else {
            return data / 3;
        }
    }

    /**
     * Codes 1..4 give 2, 4, 6, 8. Everything else gives 10.
     */
    public static int CarGetRadarDistance48(int data) {
        switch (data) {
            case 1:
                return 2;
            case 2:
                return 4;
            case 3:
                return 6;
            case 4:
                return 8;
            default:
                return 10;
        }
    }

    /**
     * Inverted scale. 0 gives 10, and any other value gives 10 - data: 1 gives 9, 10 gives 0.
     * Values above 10 become negative, for example 12 gives -2.
     */
    public static int CarGetRadarDistance49(int data) {
        if (data == 0) {
            return 10;
        } else {
            return 10 - data;
        }
    }

    /**
     * Codes 1..3 give 9, 5, 0. Everything else gives 15.
     */
    public static int CarGetRadarDistance50(int data) {
        switch (data) {
            case 1:
                return 9;

            case 2:
                return 5;

            case 3:
                return 0;

            default:
                return 15;
        }
    }

    /**
     * Codes 1..9 give 0, 1, 2, 4, 5, 6, 7, 8, 9, so step 3 never appears. All others give 15.
     */
    public static int CarGetRadarDistance51(int data) {
        switch (data) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            case 7:
                return 7;
            case 8:
                return 8;
            case 9:
                return 9;
            default:
                return 15;
        }
    }

    /**
     * Values above 10 and 0 both give 10. Otherwise the result is data - 1, so 1 gives 0 and 10
     * gives 9. Negative input is not clamped, for example -3 gives -4.
     */
    public static int CarGetRadarDistance52(int data) {
        if (data > 10) {
            return 10;
        }
        if (data == 0) {
            return 10;
        } else {
            return data - 1;
        }
    }

    /**
     * Codes 1..8 give 0, 1, 2, 4, 5, 7, 8, 9. All others give 15.
     */
    public static int CarGetRadarDistance53(int data) {
        switch (data) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 7;
            case 7:
                return 8;
            case 8:
                return 9;
            default:
                return 15;
        }
    }

    /**
     * Codes 1..6 give 9, 7, 5, 3, 1, 0, descending. All others give 15.
     */
    public static int CarGetRadarDistance56(int data) {
        switch (data) {
            case 1:
                return 9;
            case 2:
                return 7;
            case 3:
                return 5;
            case 4:
                return 3;
            case 5:
                return 1;
            case 6:
                return 0;
            default:
                return 15;
        }
    }

    /**
     * 0 is a valid reading here: codes 0..5 give 0, 2, 4, 6, 8, 9. All others give 10.
     */
    public static int CarGetRadarDistance19(int data) {
        switch (data) {
            case 0:
                return 0;
            case 1:
                return 2;
            case 2:
                return 4;
            case 3:
                return 6;
            case 4:
                return 8;
            case 5:
                return 9;
            default:
                return 10;
        }
    }

    /**
     * Plain doubling with no checks: 5 gives 10 and 0 gives 0.
     */
    public static int CarGetRadarDistance14(int data) {
        return data * 2;
    }

    /**
     * Code 1 gives 0 and 4 gives 9, in steps of 3. Code 0 gives -3 because nothing guards it.
     */
    public static int CarGetRadarDistance13(int data) {
        return (data - 1) * 3;
    }

    /**
     * Only two codes are mapped: 1 gives 2 and 2 gives 8. Everything else gives 10.
     */
    public static int CarGetRadarDistance11(int data) {
        switch (data) {
            case 1:
                return 2;
            case 2:
                return 8;
            default:
                return 10;
        }
    }

    /**
     * Codes 1..4 give 2, 4, 6, 8, the same table as CarGetRadarDistance48. Everything else gives
     * 10.
     */
    public static int CarGetRadarDistance12(int data) {
        switch (data) {
            case 1:
                return 2;
            case 2:
                return 4;
            case 3:
                return 6;
            case 4:
                return 8;
            default:
                return 10;
        }
    }

    /**
     * Codes 1..4 give 0, 3, 5, 8. All others give 15.
     */
    public static int CarGetRadarDistance10(int data) {
        switch (data) {
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 5;
            case 4:
                return 8;
            default:
                return 15;
        }
    }

    /**
     * 0 gives 10 and other values give data - 1. Unlike CarGetRadarDistance52 there is no clamp
     * above 10, so 15 gives 14.
     */
    public static int CarGetRadarDistance9(int data) {
        if (data == 0) {
            return 10;
        } else {
            return data - 1;
        }
    }

    /**
     * Codes 1..3 give 0, 5, 9. Everything else gives 10.
     */
    public static int CarGetRadarDistance8(int data) {
        switch (data) {
            case 1:
                return 0;
            case 2:
                return 5;
            case 3:
                return 9;
            default:
                return 10;
        }
    }

    /**
     * 0 gives 10 but unlisted codes give 15, so these two cases are reported differently. Codes
     * 1..3 give 8, 5, 0.
     */
    public static int CarGetRadarDistance5(int data) {
        switch (data) {
            case 0:
                return 10;
            case 1:
                return 8;
            case 2:
                return 5;
            case 3:
                return 0;
            default:
                return 15;
        }
    }

    /**
     * Codes 0..3 give 10, 7, 4, 0. Unlisted codes also give 10.
     */
    public static int CarGetRadarDistance3(int data) {
        switch (data) {
            case 0:
                return 10;
            case 1:
                return 7;
            case 2:
                return 4;
            case 3:
                return 0;
            default:
                return 10;
        }
    }

    /**
     * 0 gives 10, 1 gives 0 and 30 gives 9. Every other value goes through data/3 + 1: 2 gives 1,
     * 15 gives 6, 27 gives 10. The formula alone would give 11 for 30, which is why 30 is listed.
     */
    public static int CarGetRadarDistance4(int data) {
        switch (data) {
            case 0:
                return 10;
            case 1:
                return 0;
            case 30:
                return 9;
            default:
                return data / 3 + 1;
        }
    }

    /**
     * 0 gives 15. Values 10 and above are capped at 9. Values 1..9, and negatives, pass through
     * unchanged.
     */
    public static int CarGetRadarDistance6(int data) {
        if (data == 0) {
            return 15;
        } else if (data >= 10) {
            return 9;
        } else {
            return data;
        }
    }

    /**
     * 0 gives 15. Otherwise (data-1)*3+1: 1 gives 1, 2 gives 4, 3 gives 7, 4 gives 10.
     */
    public static int CarGetRadarDistance7(int data) {
        if (data == 0) {
            return 15;
        } else {
            return (data - 1) * 3 + 1;
        }
    }

    /**
     * Coarse inverted bands: 1..3 give 3, 4..6 give 2, 7..8 give 1. 0, 9 and above, and negatives
     * all give 0.
     */
    public static int CarGetRadarDistance54(int data) {
        if (data == 0) {
            return 0;
        } else if (data > 0 && data <= 3) {
            return 3;
        } else if (data >= 4 && data <= 6) {
            return 2;
        } else if (data >= 7 && data <= 8) {
            return 1;
        } else {
            return 0;
        }

    }

    /***********************************************
     *  side view
     **********************************************/
    //雷达tick延迟
    public static int RadarRl = 15;
    /**
     * All eight radar fields start at 15, the value many converters above return for code 0 or an
     * unlisted code.
     */
    public static int RadarRml = 15;
    public static int RadarRmr = 15;
    public static int RadarRr = 15;
    public static int RadarFl = 15;
    public static int RadarFml = 15;
    public static int RadarFmr = 15;
    public static int RadarFr = 15;
    /**
     * Countdown consumed by CONTROL_CAR_RADAR. Whoever registers that runnable must set this
     * first, because a value of 0 ends the task on its first tick.
     */
    public static int radarnum = 0;

    /**
     * Runs on the 1S tick list. Each run lowers radarnum. Once it is at or below 0, the runnable
     * reports radar state 0 through HandlerMain.radar and removes itself. Example: radarnum 3
     * gives values 2, 1, 0, so the shutdown happens on the third tick.
     */
    public static Runnable CONTROL_CAR_RADAR = new Runnable() {
        @Override
        public void run() {
            radarnum--;
            if (radarnum <= 0) {
                HandlerMain.radar(0);
                HandlerAnalysis.remove1STick(CONTROL_CAR_RADAR);
            }
        }
    };

    /**
     * Public Runnable wrapper around the private CarDisNormal2, so other code can schedule that
     * frame without calling it directly.
     */
    public static Runnable mCarDisNormal2 = new Runnable() {
        @Override
        public void run() {
            CarDisNormal2();
        }
    };
    /**
     * Shared countdown between mAccOnOff, which arms it at 5, and CONTROL_CAR_ACCON, which
     * consumes it.
     */
    static int Recvflag = 0;
    /**
     * Starts the ACC resend sequence: puts CONTROL_CAR_ACCON on the 1S tick list and arms the
     * counter at 5.
     */
    public static Runnable mAccOnOff = new Runnable() {
        @Override
        public void run() {
            HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
            Recvflag = 5;
        }
    };
    /**
     * Each tick lowers Recvflag and resends the ACC state while the counter is still positive.
     * Starting from 5, ticks see 4, 3, 2 and 1 and send four frames; the fifth tick reaches 0,
     * unregisters and stops.
     */
    public static Runnable CONTROL_CAR_ACCON = new Runnable() {
        @Override
        public void run() {
            Recvflag--;
            if (Recvflag > 0) {
                // Reads DataMain.sAccOn at each send, so a change between ticks is reported on the
                // next resend.
                ToolkitDev.writeMcu(0xE3, 0x81, 1, DataMain.sAccOn);
            } else {
                HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
                // Rearms the counter to 5 after stopping, so a later registration without
                // mAccOnOff still gets four resends.
                Recvflag = 5;
            }
        }
    };


    /**
     * Public Runnable wrapper around the private CarDisVolume2, so the scaled-volume frame can be
     * scheduled from outside.
     */
    public static Runnable mCarDisVolume2 = new Runnable() {
        @Override
        public void run() {
            CarDisVolume2();
        }
    };

    /**
     * When true, the CanbusWC, WCCanbus and RZCONOFF view methods skip all processing.
     * CanbusRightAndLeft360View ignores it for canbus ids that enter the armback view. This file
     * only reads it.
     */
    public static boolean rec_rightAndLeft_MCU = false;
    public static boolean rec_rightAndLeft_MCU_flag = false;

    /**
     * Countdown for closing the right side view. The view methods load it with 15, 5 or 20
     * depending on the variant, and mUpdateRightSideVIew decrements it once per 100ms tick.
     */
    public static int Righttime = 0;

    /**
     * Close timer for the right side view, run from the 100ms tick list. When the countdown is
     * used up it either leaves the armback view (for ids where IsRightLeftEnterArmback is true) or
     * turns off view option 8192 when a 360 camera is present. It then clears the right light
     * flag, notifies listeners and unregisters itself.
     */
    public static Runnable mUpdateRightSideVIew = new Runnable() {
        @Override
        public void run() {
            // The guard keeps the counter from going below 0 if the runnable is registered again
            // after it has already expired.
            if (Righttime > 0) {
                Righttime--;
            }
            // Also fires on the first tick if the runnable was registered while Righttime was
            // already 0.
            if (Righttime <= 0) {
                if (IsRightLeftEnterArmback()) {
                    HandlerCanbus.ArmBackCar(0);
                } else if (HandlerCanbus.has360()) {
                    ModuleMain.getInstance().turnOptions(8192, false);
                }
                // The light flag is cleared even when neither the armback nor the 360 branch ran,
                // so the UI indicator always goes off when the timer ends.
                DataMain.sRightlight = 0;
                EventMain.NE_LEFTRIGHT_LIGHT.onNotify();

                // Self-removal makes the close action run once per countdown, not on every later
                // tick.
                HandlerAnalysis.remove100msTick(mUpdateRightSideVIew);
            }
        }
    };

    /**
     * Countdown for the left side view, handled the same way as Righttime.
     */
    public static int Lefttime = 0;

    /**
     * Mirror of mUpdateRightSideVIew for the left side: it uses view option 4096 and clears
     * DataMain.sLeftlight.
     */
    public static Runnable mUpdateLeftSideVIew = new Runnable() {
        @Override
        public void run() {
            if (Lefttime > 0) {
                Lefttime--;
            }
            // Reaching zero closes the left view, clears the flag and unregisters, just as on the
            // right side.
            if (Lefttime <= 0) {
                if (IsRightLeftEnterArmback()) {
                    HandlerCanbus.ArmBackCar(0);
                } else if (HandlerCanbus.has360()) {
                    ModuleMain.getInstance().turnOptions(4096, false);
                }
                DataMain.sLeftlight = 0;
                EventMain.NE_LEFTRIGHT_LIGHT.onNotify();
                HandlerAnalysis.remove100msTick(mUpdateLeftSideVIew);
            }
        }
    };
    /**
     * Countdown for the two-sided view, set when both signals or the double state are reported.
     */
    public static int LeftRighttime = 0;

    /**
     * Close timer for the two-sided view. Instead of a turnOptions call, it sends
     * HandlerMain.update(139, {0}) to end the 360 display, then clears sLeftRightlight.
     */
    public static Runnable mUpdateLeftRightSideVIew = new Runnable() {
        @Override
        public void run() {
            if (LeftRighttime > 0) {
                LeftRighttime--;
            }
            if (LeftRighttime <= 0) {
                if (IsRightLeftEnterArmback()) {
                    HandlerCanbus.ArmBackCar(0);
                } else if (HandlerCanbus.has360()) {
                    // Code 139 with payload 1 opens this combined view in the view methods below;
                    // payload 0 here closes it.
                    HandlerMain.update(139, new int[]{0});
                }
                DataMain.sLeftRightlight = 0;

                EventMain.NE_LEFTRIGHT_LIGHT.onNotify();
                HandlerAnalysis.remove100msTick(mUpdateLeftRightSideVIew);
            }
        }
    };


    /**
     * Codes 1..10 give 9, 8, 7, 6, 5, 5, 4, 3, 1, 0, descending. Codes 5 and 6 both give 5, and
     * step 2 never appears. All others give 15.
     */
    public static int CarGetRadarDistance55(int data) {
        switch (data) {
            case 1:
                return 9;
            case 2:
                return 8;
            case 3:
                return 7;
            case 4:
                return 6;
            case 5:
                return 5;
            case 6:
                return 5;
            case 7:
                return 4;
            case 8:
                return 3;
            case 9:
                return 1;
            case 10:
                return 0;
            default:
                return 15;
        }
    }

    /**
     * Codes 1..10 give data - 1, so 1 gives 0 and 10 gives 9. All others give 15.
     */
    public static int CarGetRadarDistance57(int data) {
        switch (data) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            case 5:
                return 4;
            case 6:
                return 5;
            case 7:
                return 6;
            case 8:
                return 7;
            case 9:
                return 8;
            case 10:
                return 9;
            default:
                return 15;
        }
    }

    /**
     * Larger raw values mean smaller steps. 0 gives 15 first; every other value is turned into a
     * band index that selects the result.
     */
    public static int CarGetRadarDistance58(int data) {
        if (data == 0) {
            return 15;
        }
        // The index is (31-data)/3, and Java truncates toward zero. So 31 and 29 give index 0 and
        // result 0, 28 gives index 1 and result 0, 25 gives 1, and 1 gives index 10 and result 9.
        // Because of the truncation, 32 and 33 also give index 0 and result 0, while 34 gives -1
        // and hits the default 15.
        switch ((31 - data) / 3) {
            case 0:
                return 0;
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            case 5:
                return 4;
            case 6:
                return 5;
            case 7:
                return 6;
            case 8:
                return 7;
            case 9:
                return 8;
            case 10:
                return 9;
            default:
                return 15;
        }
    }

    /**
     * Codes 0..6 give 0, 2, 3, 5, 6, 8, 9. Code 0 is a valid close reading here. All others give
     * 15.
     */
    public static int CarGetRadarDistance59(int data) {
        switch (data) {
            case 0:
                return 0;
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 5;
            case 4:
                return 6;
            case 5:
                return 8;
            case 6:
                return 9;
            default:
                return 15;
        }
    }

    /**
     * Codes 1..5 give 0, 2, 4, 6, 8. All others give 15.
     */
    public static int CarGetRadarDistance60(int data) {
        switch (data) {
            case 1:
                return 0;
            case 2:
                return 2;
            case 3:
                return 4;
            case 4:
                return 6;
            case 5:
                return 8;
            default:
                return 15;
        }
    }

    /**
     * Scales a reading against a caller-supplied maximum into roughly 0..10.
     */
    public static int CarGetRadarDistance61(int data, int max) {
        if (data == 0) {
            return 15;
        }
        // The max == 0 test must stay before the division to avoid an ArithmeticException.
        // Readings of 1 or below are pinned to 0.
        if (max == 0 || data <= 1) {
            return 0;
        }
        // Example: data 6 with max 10 gives 50/10 = 5, and data 11 gives 10. Data above max + 1
        // goes past 10, since nothing clamps it.
        return ((data - 1) * 10) / max;
    }

    /**
     * 0 gives 0. Values rise in bands 15 wide: below 15 gives 1, below 30 gives 3, then 5, 6, 7, 8
     * and 9, and 105 and above give 10. Example: 50 gives 6. Steps 2 and 4 are never produced.
     */
    public static int CarGetRadarDistance62(int data) {
        if (data == 0) {
            return 0;
        }
        if (data < 15) {
            return 1;
        }
        if (data < 30) {
            return 3;
        }
        if (data < 45) {
            return 5;
        }
        if (data < 60) {
            return 6;
        }
        if (data < 75) {
            return 7;
        }
        if (data < 90) {
            return 8;
        }
        if (data < 105) {
            return 9;
        }
        return 10;
    }

    /**
     * 0 and values above 32 give 15. Values 1..32 give (data-1)*9/32: 1 gives 0, 16 gives 135/32 =
     * 4, 32 gives 279/32 = 8. The highest step produced is 8.
     */
    public static int CarGetRadarDistance63(int data) {
        if (data == 0 || data > 32) {
            return 15;
        }
        return ((data - 1) * 9) / 32;
    }

    /**
     * Codes 0..7 give 0, 1, 2, 3, 5, 6, 7, 9, with 0 a valid reading. All others give 15.
     */
    public static int CarGetRadarDistance64(int data) {
        switch (data) {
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

    /**
     * Bands 25 wide: below 25 gives 0, 25..49 gives 1, and so on up to 200..224 giving 8. The last
     * band, 225..253, is 29 wide and gives 9; 254 and above give 10. Example: 130 gives 5.
     * Negative values give 0.
     */
    public static int CarGetRadarDistance65(int data) {
        if (data < 25) {
            return 0;
        }
        if (data < 50) {
            return 1;
        }
        if (data < 75) {
            return 2;
        }
        if (data < 100) {
            return 3;
        }
        if (data < 125) {
            return 4;
        }
        if (data < 150) {
            return 5;
        }
        if (data < 175) {
            return 6;
        }
        if (data < 200) {
            return 7;
        }
        if (data < 225) {
            return 8;
        }
        if (data < 254) {
            return 9;
        }
        return 10;
    }

    /**
     * Sends a source frame: header 192,2 followed by two bytes chosen from DataMain.sAppId, with
     * sAppId 4 also looking at the DVD device type.
     */
    private static void CarDisSourceId() {
        int[] CarBuffer1 = new int[4];
        CarBuffer1[0] = 192;
        CarBuffer1[1] = 2;
        switch (DataMain.sAppId) {
            case 1:
                CarBuffer1[2] = 1;
                CarBuffer1[3] = 1;
                break;
            case 2:
                CarBuffer1[2] = 5;
                CarBuffer1[3] = 64;
                break;
            case 3:
                CarBuffer1[2] = 11;
                CarBuffer1[3] = 19;
                break;
            case 4:
                // The break inside each branch leaves the switch. The outer break is reached only
                // when the device type is not 1..3, and in that case bytes 2 and 3 stay 0.
                if (DataDvd.sDeviceType == 1) {
                    CarBuffer1[2] = 2;
                    CarBuffer1[3] = 16;
                    break;
                } else if (DataDvd.sDeviceType == 2) {
                    CarBuffer1[2] = 8;
                    CarBuffer1[3] = 17;
                    break;
                } else if (DataDvd.sDeviceType == 3) {
                    CarBuffer1[2] = 8;
                    CarBuffer1[3] = 17;
                    break;
                }
                break;
            case 5:
                CarBuffer1[2] = 7;
                CarBuffer1[3] = 48;
                break;
            case 6:
                CarBuffer1[2] = 7;
                CarBuffer1[3] = 48;
                break;
            case 7:
                CarBuffer1[2] = 6;
                CarBuffer1[3] = 18;
                break;
            // sAppId 8 and 10 share every encoding in this file, so a change to one of them
            // usually needs to be made to the other.
            case 8:
            case 10:
                CarBuffer1[2] = 8;
                CarBuffer1[3] = 19;
                break;
            case 13:
                CarBuffer1[2] = 12;
                CarBuffer1[3] = 34;
                break;
            // Apps not listed, including 0 and 9, get the default pair 4,48.
            default:
                CarBuffer1[2] = 4;
                CarBuffer1[3] = 48;
                break;
        }
        // Common framing used by every sender: the output array is one longer than the payload,
        // index 0 holds 227 (0xE3), and the payload is copied from index 1 onward.
        int[] data = new int[5];
        data[0] = 227;
        for (int t = 0; t < CarBuffer1.length; t++) {
            data[t + 1] = CarBuffer1[t];
        }
        ToolkitDev.writeMcu(data);
    }

    /**
     * Sends the source frame first, then a detail frame for that source. Several apps return after
     * only the source frame.
     */
    public static void CarDisNormal() {
        int[] CarBuffer1;
        int schannel;
        int i;
        CarDisSourceId();
        switch (DataMain.sAppId) {
            case 1:
                CarBuffer1 = new int[6];
                // Takes a local copy of the channel so the 65536 offset can be removed without
                // changing DataRadio.
                schannel = DataRadio.sChannel;
                CarBuffer1[0] = 194;
                CarBuffer1[1] = 4;
                // Bands 0 and 1 both send 16. Bands 65536..65538 send 1, 2 and 0 and strip the
                // 65536 offset from the channel. Any other band leaves byte 2 at 0 and the channel
                // unadjusted.
                switch (DataRadio.sBand) {
                    case 0:
                        CarBuffer1[2] = 16;
                        break;
                    case 1:
                        CarBuffer1[2] = 16;
                        break;
                    case 65536:
                        CarBuffer1[2] = 1;
                        if (schannel >= 65536) {
                            schannel -= 65536;
                            break;
                        }
                        break;
                    case 65537:
                        CarBuffer1[2] = 2;
                        if (schannel >= 65536) {
                            schannel -= 65536;
                            break;
                        }
                        break;
                    case 65538:
                        CarBuffer1[2] = 0;
                        if (schannel >= 65536) {
                            schannel -= 65536;
                            break;
                        }
                        break;
                }
                // The frequency goes out little-endian, low byte first.
                CarBuffer1[3] = DataRadio.sFreq & 255;
                CarBuffer1[4] = (DataRadio.sFreq >> 8) & 255;
                // Converts the channel to a preset slot 1..6: nonzero multiples of 6 become 6, and
                // others use the remainder. Example: channel 65543 on band 65536 becomes 7, which
                // gives slot 1; channel 12 gives 6; channel 0 stays 0.
                if (schannel % 6 == 0 && schannel != 0) {
                    CarBuffer1[5] = 6;
                } else {
                    CarBuffer1[5] = schannel % 6;
                }
                int[] data = new int[7];
                data[0] = 227;
                for (i = 0; i < CarBuffer1.length; i++) {
                    data[i + 1] = CarBuffer1[i];
                }
                ToolkitDev.writeMcu(data);
                return;
            case 2:
                // Phone states are remapped 3→2, 4→1, 5→3, and every other state, idle included,
                // to 4. The rest of the frame is zero-filled.
                switch (DataBt.sPhoneState) {
                    case 3:
                        ToolkitDev.writeMcu(227, 195, 6, 2, 0, 0, 0, 0, 0);
                        return;
                    case 4:
                        ToolkitDev.writeMcu(227, 195, 6, 1, 0, 0, 0, 0, 0);
                        return;
                    case 5:
                        ToolkitDev.writeMcu(227, 195, 6, 3, 0, 0, 0, 0, 0);
                        return;
                    default:
                        ToolkitDev.writeMcu(227, 195, 6, 4, 0, 0, 0, 0, 0);
                        return;
                }
            case 4:
                CarBuffer1 = new int[8];
                CarBuffer1[0] = 195;
                CarBuffer1[1] = 6;
                // Device type 1 sends total and current track as single bytes. Other types send
                // both as 16-bit little-endian values.
                if (DataDvd.sDeviceType == 1) {
                    CarBuffer1[2] = DataDvd.sTotalTrack;
                    CarBuffer1[3] = DataDvd.sPlayTrack;
                    // Only minutes and seconds within the hour are sent. Example: 3725 s gives
                    // 3725 % 3600 = 125, which is 2 minutes and 5 seconds, so the hour is dropped.
                    CarBuffer1[6] = (DataDvd.sPlayTime % 3600) / 60;
                    CarBuffer1[7] = DataDvd.sPlayTime % 60;
                } else {
                    CarBuffer1[2] = DataDvd.sTotalTrack & 255;
                    CarBuffer1[3] = (DataDvd.sTotalTrack >> 8) & 255;
                    CarBuffer1[4] = DataDvd.sPlayTrack & 255;
                    CarBuffer1[5] = (DataDvd.sPlayTrack >> 8) & 255;
                    CarBuffer1[6] = (DataDvd.sPlayTime % 3600) / 60;
                    CarBuffer1[7] = DataDvd.sPlayTime % 60;
                }
                int[] data2 = new int[9];
                data2[0] = 227;
                for (i = 0; i < CarBuffer1.length; i++) {
                    data2[i + 1] = CarBuffer1[i];
                }
                ToolkitDev.writeMcu(data2);
                return;
            case 8:
            case 10:
                // Same layout as the non-type-1 DVD frame, filled from DataMain's track count,
                // track and play time.
                CarBuffer1 = new int[]{195, 6, DataMain.sTrackCnt & 255, (DataMain.sTrackCnt >> 8) & 255, DataMain.sTrack & 255, (DataMain.sTrack >> 8) & 255, (DataMain.sPlayTime % 3600) / 60, (DataMain.sPlayTime % 3600) % 60};
                int[] data3 = new int[9];
                data3[0] = 227;
                for (i = 0; i < CarBuffer1.length; i++) {
                    data3[i + 1] = CarBuffer1[i];
                }
                ToolkitDev.writeMcu(data3);
                return;
            // These apps have no detail frame, so only the source frame was sent.
            case 0:
            case 3:
            case 5:
            case 6:
            case 7:
            case 11:
            case 12:
            case 13:
            case 14:
                return;
            // Unknown apps get zeroed radio and media frames, which clear whatever the display
            // last showed.
            default:
                ToolkitDev.writeMcu(227, 194, 4, 0, 0, 0, 0);
                ToolkitDev.writeMcu(227, 195, 6, 0, 0, 0, 0, 0, 0);
                return;
        }
    }

    /**
     * Volume frame 196,1,level. The level is capped at 36, then bit 7 (128) is added when the
     * source is muted or the volume is 0.
     */
    public static void CarDisVolume() {
        int[] CarBuffer1 = new int[3];
        CarBuffer1[0] = 196;
        CarBuffer1[1] = 1;
        CarBuffer1[2] = DataSound.sVolDst;
        // Because the cap comes before the mute bit, a muted volume of 40 is sent as 36|128 = 164
        // and keeps its mute marking.
        if (DataSound.sVolDst > 36) {
            CarBuffer1[2] = 36;
        }
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            CarBuffer1[2] = CarBuffer1[2] | 128;
        }
        int[] data = new int[4];
        data[0] = 227;
        for (int i = 0; i < CarBuffer1.length; i++) {
            data[i + 1] = CarBuffer1[i];
        }
        ToolkitDev.writeMcu(data);
    }

    /**
     * Variant capped at 30. The level byte carries no mute marking, so a muted volume of 12 is
     * sent as plain 12.
     */
    public static void CarDisVolume4() {
        int[] cmds = new int[3];
        cmds[0] = 196;
        cmds[1] = 1;
        cmds[2] = DataSound.sVolDst;
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            cmds[2] = cmds[2] | 0;
        }
        if (DataSound.sVolDst > 30) {
            cmds[2] = 30;
        }
        int[] data = new int[4];
        data[0] = 227;
        for (int i = 0; i < cmds.length; i++) {
            data[i + 1] = cmds[i];
        }
        ToolkitDev.writeMcu(data);
    }

    /**
     * Frame 132,2: muted or zero volume sends the pair 10,1, otherwise 1 followed by the raw
     * uncapped volume.
     */
    public static void CarDisVolume5() {
        int[] cmds = new int[4];
        cmds[0] = 132;
        cmds[1] = 2;
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            cmds[2] = 10;
            cmds[3] = 1;
        } else {
            cmds[2] = 1;
            cmds[3] = DataSound.sVolDst;
        }
        int[] data = new int[5];
        data[0] = 227;
        for (int i = 0; i < cmds.length; i++) {
            data[i + 1] = cmds[i];
        }
        ToolkitDev.writeMcu(data);
    }

    /**
     * The mute bit is set before the cap to 30. So a muted 10 becomes 138, but a muted 33 is sent
     * as plain 30 with the bit lost.
     */
    public static void CarDisVolume6() {
        int[] cmds = new int[3];
        cmds[0] = 196;
        cmds[1] = 1;
        cmds[2] = DataSound.sVolDst;
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            cmds[2] = cmds[2] | 128;
        }
        if (DataSound.sVolDst > 30) {
            cmds[2] = 30;
        }
        int[] data = new int[4];
        data[0] = 227;
        for (int i = 0; i < cmds.length; i++) {
            data[i + 1] = cmds[i];
        }
        ToolkitDev.writeMcu(data);
    }

    /**
     * Frame 132,5,13,level with three zero bytes after it. Bit 7 of the level marks mute, and
     * there is no cap.
     */
    public static void CarDisVolume7() {
        int[] cmds = new int[7];
        cmds[0] = 132;
        cmds[1] = 5;
        cmds[2] = 13;
        cmds[3] = DataSound.sVolDst;
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            cmds[3] = cmds[3] | 128;
        }
        int[] data = new int[8];
        data[0] = 227;
        for (int i = 0; i < cmds.length; i++) {
            data[i + 1] = cmds[i];
        }
        ToolkitDev.writeMcu(data);
    }

    /**
     * Frame 134,1. Only the low 7 bits of the volume are used, bit 7 is always set, and the mute
     * state is not consulted. Example: 20 gives 148; anything above 36 gives 164, which is 36|128.
     */
    public static void CarDisVolume8() {
        int[] CarBuffer1 = new int[3];
        CarBuffer1[0] = 134;
        CarBuffer1[1] = 1;
        int temvol = DataSound.sVolDst & 127;
        CarBuffer1[2] = temvol;
        CarBuffer1[2] = CarBuffer1[2] | 128;
        if (temvol > 36) {
            CarBuffer1[2] = 164;
        }
        int[] data = new int[4];
        data[0] = 227;
        for (int i = 0; i < CarBuffer1.length; i++) {
            data[i + 1] = CarBuffer1[i];
        }
        ToolkitDev.writeMcu(data);
    }

    /**
     * Frame 137,1 with bit 7 for mute and no cap. Example: an unmuted 40 is sent as 40, and a
     * muted 12 as 140.
     */
    public static void CarDisVolume9() {
        int[] CarBuffer1 = new int[3];
        CarBuffer1[0] = 137;
        CarBuffer1[1] = 1;
        CarBuffer1[2] = DataSound.sVolDst;
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            CarBuffer1[2] = CarBuffer1[2] | 128;
        } else if (DataSound.sVolDst == 36) {
            CarBuffer1[2] = 36;
        }
        int[] data = new int[4];
        data[0] = 227;
        for (int i = 0; i < CarBuffer1.length; i++) {
            data[i + 1] = CarBuffer1[i];
        }
        ToolkitDev.writeMcu(data);
    }

    /**
     * Frame 132,5,13 with the raw volume in byte 3 and zeros after it.
     */
    public static void CarDisVolume10() {
        int[] CarBuffer1 = new int[7];
        CarBuffer1[0] = 132;
        CarBuffer1[1] = 5;
        CarBuffer1[2] = 13;
        CarBuffer1[3] = DataSound.sVolDst;
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            CarBuffer1[2] = CarBuffer1[2] | 0;
        } else if (DataSound.sVolDst == 36) {
            CarBuffer1[2] = 164;
        }
        int[] data = new int[8];
        data[0] = 227;
        for (int i = 0; i < CarBuffer1.length; i++) {
            data[i + 1] = CarBuffer1[i];
        }
        ToolkitDev.writeMcu(data);
    }

    /**
     * Sends the volume as two ASCII digits after 132,7,1, zeros when muted. Example: 27 gives 48+2
     * and 48+7, the digit characters 2 and 7.
     */
    public static void CarDisVolume11() {
        int[] CarBuffer1 = new int[9];
        CarBuffer1[0] = 132;
        CarBuffer1[1] = 7;
        CarBuffer1[2] = 1;
        CarBuffer1[3] = DataSound.sVolDst;
        // This clamp writes to the shared DataSound.sVolDst, so every later reader in the program
        // also sees the value capped at 36.
        if (DataSound.sVolDst > 36) {
            DataSound.sVolDst = 36;
        }
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            CarBuffer1[3] = 48;
            CarBuffer1[4] = 48;
        } else {
            CarBuffer1[3] = 48 + (DataSound.sVolDst / 10);
            CarBuffer1[4] = 48 + (DataSound.sVolDst % 10);
        }
        int[] data = new int[10];
        data[0] = 227;
        for (int i = 0; i < CarBuffer1.length; i++) {
            data[i + 1] = CarBuffer1[i];
        }
        ToolkitDev.writeMcu(data);
    }

    /**
     * Frame 132,7: byte 2 starts at 0, gains 128 when muted, then is either replaced by 30 for
     * volumes above 30 or ORed with the volume. Example: a muted 10 gives 138; an unmuted 35 gives
     * 30.
     */
    public static void CarDisVolume12() {
        int[] cmds = new int[8];
        cmds[0] = 132;
        cmds[1] = 7;
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            cmds[2] = cmds[2] | 128;
        }
        if (DataSound.sVolDst > 30) {
            cmds[2] = 30;
        } else {
            cmds[2] = cmds[2] | DataSound.sVolDst;
        }
        int[] data = new int[9];
        data[0] = 227;
        for (int i = 0; i < cmds.length; i++) {
            data[i + 1] = cmds[i];
        }
        ToolkitDev.writeMcu(data);
    }

    /**
     * A muted or zero volume sends 128 with no level. The cap check runs afterwards, so a muted 35
     * is sent as 30.
     */
    public static void CarDisVolume13() {
        int[] cmds = new int[3];
        cmds[0] = 196;
        cmds[1] = 1;
        cmds[2] = DataSound.sVolDst;
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            cmds[2] = 128;
        }
        if (DataSound.sVolDst > 30) {
            cmds[2] = 30;
        }
        int[] data = new int[4];
        data[0] = 227;
        for (int i = 0; i < cmds.length; i++) {
            data[i + 1] = cmds[i];
        }
        ToolkitDev.writeMcu(data);
    }

    /**
     * Frame 134,2,128,level|128. A muted or zero volume sends 0. Volumes of 31 and above send 159,
     * which is 31|128, even when muted, because that check runs last.
     */
    public static void CarDisVolume14() {
        int[] CarBuffer1 = new int[4];
        CarBuffer1[0] = 134;
        CarBuffer1[1] = 2;
        CarBuffer1[2] = 128;
        CarBuffer1[3] = DataSound.sVolDst | 128;
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            CarBuffer1[3] = 0;
        }
        if (DataSound.sVolDst >= 31) {
            CarBuffer1[3] = 159;
        }
        int[] data = new int[5];
        data[0] = 227;
        for (int i = 0; i < CarBuffer1.length; i++) {
            data[i + 1] = CarBuffer1[i];
        }
        ToolkitDev.writeMcu(data);
    }

    /**
     * Source frame 192,2. All three DVD device types give the same pair 2,16, and unmatched types
     * leave 0,0.
     */
    private static void CarDisSourceId2() {
        int[] CarBuffer = new int[4];
        CarBuffer[0] = 192;
        CarBuffer[1] = 2;
        switch (DataMain.sAppId) {
            case 0:
                CarBuffer[2] = 0;
                CarBuffer[3] = 48;
                break;
            case 1:
                CarBuffer[2] = 1;
                CarBuffer[3] = 1;
                break;
            case 4:
                if (DataDvd.sDeviceType == 1) {
                    CarBuffer[2] = 2;
                    CarBuffer[3] = 16;
                    break;
                } else if (DataDvd.sDeviceType == 2) {
                    CarBuffer[2] = 2;
                    CarBuffer[3] = 16;
                    break;
                } else if (DataDvd.sDeviceType == 3) {
                    CarBuffer[2] = 2;
                    CarBuffer[3] = 16;
                    break;
                }
                break;
            case 5:
                CarBuffer[2] = 7;
                CarBuffer[3] = 48;
                break;
            case 8:
                CarBuffer[2] = 2;
                CarBuffer[3] = 16;
                break;
            case 10:
                CarBuffer[2] = 2;
                CarBuffer[3] = 16;
                break;
            default:
                CarBuffer[2] = 7;
                CarBuffer[3] = 48;
                break;
        }
        int[] data = new int[5];
        data[0] = 227;
        for (int t = 0; t < CarBuffer.length; t++) {
            // The byte cast matters only for values above 127, and every value this method writes
            // is below 128.
            data[t + 1] = (byte) CarBuffer[t];
        }
        ToolkitDev.writeMcu(data);
    }


    /**
     * Sends the CarDisSourceId2 frame, then one 0xc2 radio or 0xc3 media frame. Reached through
     * the mCarDisNormal2 runnable.
     */
    private static void CarDisNormal2() {
        int[] bBuf;
        int i;
        int[] iBuf;

        CarDisSourceId2();
        switch (DataMain.sAppId) {
            case 1:
                bBuf = new int[6];
                bBuf[0] = 0xc2;
                bBuf[1] = 0x04;
                // Bands 0 and 1 send 0x10 and bands 65536..65538 send 0. Unlike CarDisNormal, the
                // 65536 offset is not removed from the channel here.
                switch (DataRadio.sBand) {
                    case 0:
                    case 1:
                        bBuf[2] = 0x10;
                        break;
                    case 65536:
                    case 65537:
                    case 65538:
                        bBuf[2] = 0;
                        break;
                    default:
                        break;
                }
                int i2 = DataRadio.sFreq;
                bBuf[3] = i2 & 0xff;
                bBuf[4] = (i2 >> 8) & 0xff;
                // Preset from the raw channel. Example: 65537 % 6 = 5 because 65536 % 6 = 4.
                if (DataRadio.sChannel % 6 == 0 && DataRadio.sChannel != 0) {
                    bBuf[5] = 6;
                } else {
                    bBuf[5] = DataRadio.sChannel % 6;
                }
                // This second check turns a 0 remainder into 6, so byte 5 is always 1..6 for
                // non-negative channels, and channel 0 also sends 6.
                if (bBuf[5] == 0) {
                    bBuf[5] = 6;
                }
                iBuf = new int[7];
                iBuf[0] = 0xe3;
                for (i = 0; i < bBuf.length; i++) {
                    iBuf[i + 1] = bBuf[i];
                }
                ToolkitDev.writeMcu(iBuf);
                break;
            case 4:
                bBuf = new int[8];
                bBuf[0] = 0xc3;
                bBuf[1] = 0x06;
                // Track counts are cut to one byte each here. Bytes 4 and 5 are always zero.
                bBuf[2] = DataDvd.sTotalTrack & 0xff;
                bBuf[3] = DataDvd.sPlayTrack & 0xff;
                bBuf[4] = 0;
                bBuf[5] = 0;
                bBuf[6] = (DataDvd.sPlayTime % 3600) / 60;
                bBuf[7] = (DataDvd.sPlayTime % 3600) % 60;

                iBuf = new int[9];
                iBuf[0] = 0xe3;
                for (i = 0; i < bBuf.length; i++) {
                    iBuf[i + 1] = bBuf[i];
                }
                ToolkitDev.writeMcu(iBuf);
                break;
            case 8:
            case 10:
                bBuf = new int[8];
                bBuf[0] = 0xc3;
                bBuf[1] = 0x06;
                bBuf[2] = DataMain.sTrackCnt & 0xff;
                bBuf[3] = DataMain.sTrack & 0xff;
                bBuf[4] = 0;
                bBuf[5] = 0;
                bBuf[6] = (DataMain.sPlayTime % 3600) / 60;
                bBuf[7] = (DataMain.sPlayTime % 3600) % 60;

                iBuf = new int[9];
                iBuf[0] = 0xe3;
                for (i = 0; i < bBuf.length; i++) {
                    iBuf[i + 1] = bBuf[i];
                }
                ToolkitDev.writeMcu(iBuf);
                break;
            // Only the media frame is zeroed for unlisted apps. Unlike CarDisNormal, no zero radio
            // frame is sent.
            default:
                ToolkitDev.writeMcu(0xe3, 0xc3, 0x06, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0);
                break;
        }
    }

    /**
     * Scales the 0..36 volume to 5/6 with truncation: 36 gives 30, 30 gives 25, 1 gives 0. Mute is
     * not reflected in this frame.
     */
    private static void CarDisVolume2() {
        int[] bBuf = new int[3];
        bBuf[0] = 0xc4;
        bBuf[1] = 0x01;
        bBuf[2] = ((DataSound.sVolDst * 5) / 6);

        int[] iBuf = new int[4];
        iBuf[0] = 0xe3;
        for (int i = 0; i < bBuf.length; i++) {
            iBuf[i + 1] = bBuf[i];
        }
        ToolkitDev.writeMcu(iBuf);
    }

    /**
     * 0 gives 10, and other values are grouped in threes: 1..3 give 0, 30 gives 9, 31 gives 10.
     */
    public static int CarGetRadarDistance2(int distance) {
        int i;
        if (distance == 0) {
            i = 10;
        } else {
            i = (distance - 1) / 3;
        }
        return i;
    }

    /**
     * Frame 0x86,1 with the volume ORed with 0x80. A muted or zero volume sends 0.
     */
    public static void CarDisVolume3() {
        int[] bBuf = new int[3];
        bBuf[0] = 0x86;
        bBuf[1] = 0x01;
        bBuf[2] = (DataSound.sVolDst | 0x80);
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            bBuf[2] = 0;
        }
        // This check runs after the mute check, so a volume of exactly 36 sends 164 even when
        // muted.
        if (DataSound.sVolDst == 36) {
            bBuf[2] = 164;
        }

        int[] iBuf = new int[4];
        iBuf[0] = 0xe3;
        for (int i = 0; i < bBuf.length; i++) {
            iBuf[i + 1] = bBuf[i];
        }
        ToolkitDev.writeMcu(iBuf);
    }

    /**
     * One-byte source code after 0x82,1. Apps 2, 6, 8, 10 and every unlisted app share 0x08.
     */
    private static void CarDisSourceId3() {
        int[] bBuf = new int[3];
        bBuf[0] = 0x82;
        bBuf[1] = 0x01;
        switch (DataMain.sAppId) {
            case 1:
                bBuf[2] = 0x01;
                break;
            case 2:
                bBuf[2] = 0x08;
                break;
            case 4:
                bBuf[2] = 0x02;
                break;
            case 5:
                bBuf[2] = 0x03;
                break;
            case 6:
                bBuf[2] = 0x08;
                break;
            case 7:
                bBuf[2] = 0x04;
                break;
            case 8:
            case 10:
                bBuf[2] = 0x08;
                break;
            default:
                bBuf[2] = 0x08;
                break;
        }

        int[] iBuf = new int[4];
        iBuf[0] = 0xe3;
        for (int i = 0; i < bBuf.length; i++) {
            iBuf[i + 1] = bBuf[i];
        }
        ToolkitDev.writeMcu(iBuf);
    }

    /**
     * One-byte source code after 0x86,1. Any DVD device type other than 1, unset ones included,
     * gives 0x04. Unlisted apps give 0x03.
     */
    private static void CarDisSourceId4() {
        int[] bBuf = new int[3];
        bBuf[0] = 0x86;
        bBuf[1] = 0x01;
        switch (DataMain.sAppId) {
            case 1:
                bBuf[2] = 0x01;
                break;
            case 2:
                bBuf[2] = 0x05;
                break;
            case 3:
                bBuf[2] = 0x07;
                break;
            case 4:
                if (DataDvd.sDeviceType == 1) {
                    bBuf[2] = 0x02;
                } else {
                    bBuf[2] = 0x04;
                }
                break;
            case 5:
                bBuf[2] = 0x03;
                break;
            case 6:
                bBuf[2] = 0x08;
                break;
            case 7:
                bBuf[2] = 0x04;
                break;
            case 8:
            case 10:
                bBuf[2] = 0x04;
                break;
            default:
                bBuf[2] = 0x03;
                break;
        }

        int[] iBuf = new int[4];
        iBuf[0] = 0xe3;
        for (int i = 0; i < bBuf.length; i++) {
            iBuf[i + 1] = bBuf[i];
        }
        ToolkitDev.writeMcu(iBuf);
    }

    /**
     * Source pair after 0xc0,2. For DVD, only the device type 3 branch has its own break; types 1
     * and 2 reach the outer break, and other types leave bytes 2 and 3 at 0.
     */
    private static void CarDisSourceId5() {
        int[] bBuf = new int[4];
        bBuf[0] = 0xc0;
        bBuf[1] = 0x02;
        switch (DataMain.sAppId) {
            case 0:
                bBuf[2] = 0x0c;
                bBuf[3] = 0x30;
                break;
            case 1:
                bBuf[2] = 0x01;
                bBuf[3] = 0x01;
                break;
            case 2:
                bBuf[2] = 0x05;
                bBuf[3] = 0x40;
                break;
            case 3:
                bBuf[2] = 0x08;
                bBuf[3] = 0x12;
                break;
            case 4:
                if (DataDvd.sDeviceType == 1) {
                    bBuf[2] = 0x02;
                    bBuf[3] = 0x21;
                } else if (DataDvd.sDeviceType == 2) {
                    bBuf[2] = 0x09;
                    bBuf[3] = 0x21;
                } else if (DataDvd.sDeviceType == 3) {
                    bBuf[2] = 0x08;
                    bBuf[3] = 0x21;
                    break;
                }
                break;
            case 5:
                bBuf[2] = 0x07;
                bBuf[3] = 0x30;
                break;
            case 6:
                bBuf[2] = 0x03;
                bBuf[3] = 0x30;
                break;
            case 7:
                bBuf[2] = 0x06;
                bBuf[3] = 0x12;
                break;
            case 8:
            case 10:
                bBuf[2] = 0x08;
                bBuf[3] = 0x12;
                break;
            default:
                bBuf[2] = 0x0c;
                bBuf[3] = 0x30;
                break;
        }

        int[] iBuf = new int[5];
        iBuf[0] = 0xe3;
        for (int i = 0; i < bBuf.length; i++) {
            iBuf[i + 1] = bBuf[i];
        }
        ToolkitDev.writeMcu(iBuf);
    }

    /**
     * Public variant of the 0xc0,2 source frame. sAppId 9 is grouped with 8 and 10, and the byte
     * cast does not alter any value used here since all are below 128.
     */
    public static void CarDisSourceId6() {
        int[] bBuf = new int[4];
        bBuf[0] = 0xc0;
        bBuf[1] = 0x02;
        switch (DataMain.sAppId) {
            case 1:
                bBuf[2] = 0x01;
                bBuf[3] = 0x01;
                break;
            case 2:
            case 3:
                bBuf[2] = 0x05;
                bBuf[3] = 0x40;
                break;
            case 4:
                if (DataDvd.sDeviceType == 1) {
                    bBuf[2] = 0x02;
                    bBuf[3] = 0x10;
                } else if (DataDvd.sDeviceType == 2) {
                    bBuf[2] = 0x08;
                    bBuf[3] = 0x10;
                } else if (DataDvd.sDeviceType == 3) {
                    bBuf[2] = 0x09;
                    bBuf[3] = 0x10;
                    break;
                }
                break;
            case 5:
                bBuf[2] = 0x07;
                bBuf[3] = 0x30;
                break;
            case 6:
                bBuf[2] = 0x03;
                bBuf[3] = 0x30;
                break;
            case 7:
                bBuf[2] = 0x06;
                bBuf[3] = 0x12;
                break;
            case 8:
            case 9:
            case 10:
                bBuf[2] = 0x08;
                bBuf[3] = 0x10;
                break;
            default:
                bBuf[2] = 0x0b;
                bBuf[3] = 0x10;
                break;
        }

        int[] iBuf = new int[5];
        iBuf[0] = 0xe3;
        for (int i = 0; i < bBuf.length; i++) {
            iBuf[i + 1] = (byte) bBuf[i];
        }
        ToolkitDev.writeMcu(iBuf);
    }

    /**
     * One-byte source code after 0x82,1. Unlike CarDisSourceId3, apps 2, 3 and 7 get their own
     * codes.
     */
    private static void CarDisSourceId7() {
        int[] bBuf = new int[3];
        bBuf[0] = 0x82;
        bBuf[1] = 0x01;
        switch (DataMain.sAppId) {
            case 1:
                bBuf[2] = 0x01;
                break;
            case 2:
                bBuf[2] = 0x06;
                break;
            case 3:
                bBuf[2] = 0x05;
                break;
            case 4:
                bBuf[2] = 0x02;
                break;
            case 5:
                bBuf[2] = 0x03;
                break;
            case 6:
                bBuf[2] = 0x08;
                break;
            case 7:
                bBuf[2] = 0x07;
                break;
            case 8:
            case 10:
                bBuf[2] = 0x04;
                break;
            default:
                bBuf[2] = 0x08;
                break;
        }

        int[] iBuf = new int[4];
        iBuf[0] = 0xe3;
        for (int i = 0; i < bBuf.length; i++) {
            iBuf[i + 1] = bBuf[i];
        }
        ToolkitDev.writeMcu(iBuf);
    }

    /**
     * Frame 0x90,1. Most apps collapse to 0xff. Only radio (1), DVD (2) and app 5 (3) get specific
     * codes, and unlisted apps get 0x0f.
     */
    private static void CarDisSourceId8() {
        int[] bBuf = new int[3];
        bBuf[0] = 0x90;
        bBuf[1] = 0x01;
        switch (DataMain.sAppId) {
            case 0:
            case 2:
            case 3:
            case 6:
            case 7:
            case 8:
            case 10:
                bBuf[2] = 0xff;
                break;

            case 1:
                bBuf[2] = 0x01;
                break;
            case 4:
                bBuf[2] = 0x02;
                break;
            case 5:
                bBuf[2] = 0x03;
                break;
            default:
                bBuf[2] = 0x0f;
                break;
        }

        int[] iBuf = new int[4];
        iBuf[0] = 0xe3;
        for (int i = 0; i < bBuf.length; i++) {
            iBuf[i + 1] = bBuf[i];
        }
        ToolkitDev.writeMcu(iBuf);
    }

    /**
     * One-byte source code after 0x82,1. sAppId 11 is treated like radio, and apps 6 and unlisted
     * share 0x0c.
     */
    private static void CarDisSourceId9() {

        int[] bBuf = new int[3];
        bBuf[0] = 0x82;
        bBuf[1] = 0x01;
        switch (DataMain.sAppId) {
            case 1:
            case 11:
                bBuf[2] = 0x01;
                break;
            case 2:
                bBuf[2] = 0x05;
                break;

            case 3:
                bBuf[2] = 0x07;
                break;

            case 4:
                if (DataDvd.sDeviceType == 1) {
                    bBuf[2] = 0x02;
                } else {
                    bBuf[2] = 0x04;
                }
                break;

            case 5:
                bBuf[2] = 0x03;
                break;

            case 6:
                bBuf[2] = 0x0c;
                break;

            case 7:
                bBuf[2] = 0x04;
                break;

            case 8:
            case 10:
                bBuf[2] = 0x04;
                break;
            default:
                bBuf[2] = 0x0c;
                break;
        }

        int[] iBuf = new int[4];
        iBuf[0] = 0xe3;
        for (int i = 0; i < bBuf.length; i++) {
            iBuf[i + 1] = bBuf[i];
        }
        ToolkitDev.writeMcu(iBuf);

    }

    /**
     * Combines the source code and the volume in one 0x99,2 frame: byte 2 is the source and byte 3
     * the volume.
     */
    private static void CarDisSourceId10() {
        int[] bBuf = new int[4];
        bBuf[0] = 0x99;
        bBuf[1] = 0x02;
        switch (DataMain.sAppId) {
            case 0:
                bBuf[2] = 0x0;
                break;
            case 1:
                bBuf[2] = 0x01;
                break;
            case 2:
                bBuf[2] = 0x07;
                break;
            case 3:
                bBuf[2] = 0x07;
                break;
            case 4:
                if (DataDvd.sDeviceType == 1) {
                    bBuf[2] = 0x02;
                } else if (DataDvd.sDeviceType == 2) {
                    bBuf[2] = 0x05;
                } else if (DataDvd.sDeviceType == 3) {
                    bBuf[2] = 0x06;
                    break;
                }
                break;
            case 5:
                bBuf[2] = 0x04;
                break;
            case 6:
                bBuf[2] = 0x04;
                break;
            case 7:
                bBuf[2] = 0x08;
                break;
            case 8:
            case 10:
                bBuf[2] = 0x06;
                break;
            default:
                bBuf[2] = 0x0;
                break;
        }

        // Volume byte: bit 7 marks mute, level capped at 30
        bBuf[3] = DataSound.sVolDst;
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            bBuf[3] |= 0x80;
        }
        // The cap runs after the mute bit, so a muted level above 30 is sent as plain 30 without
        // bit 7.
        if (DataSound.sVolDst > 30) {
            bBuf[3] = 30;
        }
        int[] iBuf = new int[5];
        iBuf[0] = 0xe3;
        for (int i = 0; i < bBuf.length; i++) {
            iBuf[i + 1] = bBuf[i];
        }
        ToolkitDev.writeMcu(iBuf);
    }

    /**
     * Source pair after 0xc0,2, like CarDisSourceId5 except for app 3 and apps 8/10. The byte cast
     * does not alter any value used, since all are below 128.
     */
    private static void CarDisSourceId11() {
        int[] bBuf = new int[4];
        bBuf[0] = 0xc0;
        bBuf[1] = 0x02;
        switch (DataMain.sAppId) {
            case 0:
                bBuf[2] = 0x0;
                bBuf[3] = 0x30;
                break;
            case 1:
                bBuf[2] = 0x01;
                bBuf[3] = 0x01;
                break;
            case 2:
                bBuf[2] = 0x05;
                bBuf[3] = 0x40;
                break;
            case 3:
                bBuf[2] = 0x0b;
                bBuf[3] = 0x30;
                break;
            case 4:
                if (DataDvd.sDeviceType == 1) {
                    bBuf[2] = 0x02;
                    bBuf[3] = 0x10;
                } else if (DataDvd.sDeviceType == 2) {
                    bBuf[2] = 0x09;
                    bBuf[3] = 0x10;
                } else if (DataDvd.sDeviceType == 3) {
                    bBuf[2] = 0x08;
                    bBuf[3] = 0x10;
                    break;
                }
                break;
            case 5:
                bBuf[2] = 0x07;
                bBuf[3] = 0x30;
                break;
            case 6:
                bBuf[2] = 0x03;
                bBuf[3] = 0x30;
                break;
            case 7:
                bBuf[2] = 0x06;
                bBuf[3] = 0x12;
                break;
            case 8:
            case 10:
                bBuf[2] = 0x09;
                bBuf[3] = 0x11;
                break;
            default:
                bBuf[2] = 0x0c;
                bBuf[3] = 0x30;
                break;
        }

        int[] iBuf = new int[5];
        iBuf[0] = 0xe3;
        for (int i = 0; i < bBuf.length; i++) {
            iBuf[i + 1] = (byte) bBuf[i];
        }
        ToolkitDev.writeMcu(iBuf);
    }

    /**
     * Source pair after 0xc0,2 with byte 3 always 0. Radio codes depend on the band: 0 and 1 give
     * 2, and 65536..65538 give 3, 4 and 1. An unknown band leaves both bytes 0. DVD gives 5 and
     * everything else 6.
     */
    private static void CarDisSourceId12() {
        int[] bBuf = new int[4];
        bBuf[0] = 0xc0;
        bBuf[1] = 0x02;
        switch (DataMain.sAppId) {
            case 1:
                switch (DataRadio.sBand) {
                    case 0:
                        bBuf[2] = 0x02;
                        bBuf[3] = 0x00;
                        break;

                    case 1:
                        bBuf[2] = 0x02;
                        bBuf[3] = 0x00;
                        break;

                    case 65536:
                        bBuf[2] = 0x03;
                        bBuf[3] = 0x00;
                        break;

                    case 65537:
                        bBuf[2] = 0x04;
                        bBuf[3] = 0x00;
                        break;

                    case 65538:
                        bBuf[2] = 0x01;
                        bBuf[3] = 0x00;
                        break;

                    default:
                        break;
                }
                break;

            case 4:
                bBuf[2] = 0x05;
                bBuf[3] = 0x00;
                break;

            default:
                bBuf[2] = 0x06;
                bBuf[3] = 0x00;
                break;
        }

        int[] iBuf = new int[5];
        iBuf[0] = 0xe3;
        for (int i = 0; i < bBuf.length; i++) {
            iBuf[i + 1] = bBuf[i];
        }
        ToolkitDev.writeMcu(iBuf);
    }

    /**
     * Source pair after 0xc0,2. sAppId 13 shares app 5's pair, and unlisted apps, 0 included, get
     * 0x0c,0x30.
     */
    private static void CarDisSourceId13() {
        int[] bBuf = new int[4];
        bBuf[0] = 0xc0;
        bBuf[1] = 0x02;
        switch (DataMain.sAppId) {
            case 1:
                bBuf[2] = 0x01;
                bBuf[3] = 0x01;
                break;
            case 2:
                bBuf[2] = 0x05;
                bBuf[3] = 0x40;
                break;
            case 3:
                bBuf[2] = 0x0b;
                bBuf[3] = 0x10;
                break;
            case 4:
                if (DataDvd.sDeviceType == 1) {
                    bBuf[2] = 0x02;
                    bBuf[3] = 0x21;
                } else if (DataDvd.sDeviceType == 2) {
                    bBuf[2] = 0x09;
                    bBuf[3] = 0x21;
                } else if (DataDvd.sDeviceType == 3) {
                    bBuf[2] = 0x08;
                    bBuf[3] = 0x21;
                    break;
                }
                break;
            case 5:
            case 13:
                bBuf[2] = 0x07;
                bBuf[3] = 0x30;
                break;
            case 6:
                bBuf[2] = 0x03;
                bBuf[3] = 0x30;
                break;
            case 7:
                bBuf[2] = 0x06;
                bBuf[3] = 0x12;
                break;
            case 8:
            case 10:
                bBuf[2] = 0x08;
                bBuf[3] = 0x10;
                break;
            default:
                bBuf[2] = 0x0c;
                bBuf[3] = 0x30;
                break;
        }

        int[] iBuf = new int[5];
        iBuf[0] = 0xe3;
        for (int i = 0; i < bBuf.length; i++) {
            iBuf[i + 1] = bBuf[i];
        }
        ToolkitDev.writeMcu(iBuf);
    }


    /**
     * Overload that only writes byte 2 of a caller-built frame and does not send anything. It
     * returns silently for a null or too-short array. For DVD with an unknown device type, byte 2
     * keeps whatever the caller had put there.
     */
    public static void CarDisSourceId(int[] mBuf) {
        if (mBuf == null || mBuf.length < 3) {
            return;
        }

        switch (DataMain.sAppId) {
            case 1:
                mBuf[2] = 0x01;
                break;

            case 2:
                mBuf[2] = 0x05;
                break;

            case 3:
                mBuf[2] = 0x0a;
                break;

            case 4:
                if (DataDvd.sDeviceType == 1) {
                    mBuf[2] = 0x02;
                } else if (DataDvd.sDeviceType == 2) {
                    mBuf[2] = 0x09;
                } else if (DataDvd.sDeviceType == 3) {
                    mBuf[2] = 0x08;
                }
                break;

            case 5:
                mBuf[2] = 0x07;
                break;

            case 6:
                mBuf[2] = 0x03;
                break;

            case 7:
                mBuf[2] = 0x06;
                break;

            case 8:
            case 10:
                mBuf[2] = 0x0e;
                break;

            default:
                mBuf[2] = 0x0e;
                break;
        }
    }


    /**
     * Writes only byte 2 of the caller's frame; used by CarDisNormal5. For radio, bands 0 and 1
     * give 1, bands 65536..65538 give 0, and an unknown band leaves the byte unchanged. Unlisted
     * apps get 0x1f.
     */
    public static void CarDisSourceId2(int[] mBuf) {
        if (mBuf == null || mBuf.length < 3) {
            return;
        }

        switch (DataMain.sAppId) {
            case 1:
                switch (DataRadio.sBand) {
                    case 0:
                    case 1:
                        mBuf[2] = 0x01;
                        break;
                    case 65536:
                    case 65537:
                    case 65538:
                        mBuf[2] = 0x00;
                        break;
                    default:
                        break;
                }
                break;

            case 2:
                mBuf[2] = 0x09;
                break;

            case 3:
                mBuf[2] = 0x09;
                break;

            case 4:
                if (DataDvd.sDeviceType == 1) {
                    mBuf[2] = 0x02;
                } else if (DataDvd.sDeviceType == 2) {
                    mBuf[2] = 0x03;
                } else if (DataDvd.sDeviceType == 3) {
                    mBuf[2] = 0x02;
                }
                break;

            case 5:
                mBuf[2] = 0x07;
                break;

            case 6:
                mBuf[2] = 0x07;
                break;

            case 7:
                mBuf[2] = 0x05;
                break;

            case 8:
            case 10:
                mBuf[2] = 0x02;
                break;

            default:
                mBuf[2] = 0x1f;
                break;
        }
    }

	// Static helpers that fill a canbus source-id buffer according to the current application,
	// DVD device type and radio band.

	private static void CarDisSourceId3(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 3) {
			return;
		} else {
			// Byte 2 is reset first, so apps 0 and 3, DVD with an unknown device type, and
			// unlisted apps all end up sending 0 instead of leftover caller data.
			CarBuffer1[2] = 0;
			switch (DataMain.sAppId) {
			case 0:
			case 3:
				break;
			case 1:
				CarBuffer1[2] = 1;
				break;
			case 2:
				CarBuffer1[2] = 9;
				break;
			case 4:
				if (DataDvd.sDeviceType == 1) {
					CarBuffer1[2] = 2;
				} else if (DataDvd.sDeviceType == 2) {
					CarBuffer1[2] = 3;
				} else if (DataDvd.sDeviceType == 3) {
					CarBuffer1[2] = 4;
				}
				break;
			case 5:
				CarBuffer1[2] = 7;
				break;
			case 6:
				CarBuffer1[2] = 10;
				break;
			case 7:
				CarBuffer1[2] = 5;
				break;
			case 8:
			case 10:
				CarBuffer1[2] = 2;
				break;
			default:
				CarBuffer1[2] = 0;
				break;
			}
		}
	}

	private static void CarDisSourceId4(int[] CarBuffer1) {
		// Requires at least 4 entries even though only byte 2 is written: 1 for radio, 16 for DVD
		// and app 7, 7 for the others. A DVD device type outside 1..3 leaves the caller's byte.
		if (CarBuffer1 == null || CarBuffer1.length < 4) {
			return;
		} else {
			switch (DataMain.sAppId) {
			case 1:
				CarBuffer1[2] = 1;
				break;
			case 2:
				CarBuffer1[2] = 7;
				break;
			case 3:
				CarBuffer1[2] = 7;
				break;
			case 4:
				if (DataDvd.sDeviceType == 1) {
					CarBuffer1[2] = 16;
				} else if (DataDvd.sDeviceType == 2) {
					CarBuffer1[2] = 16;
				} else if (DataDvd.sDeviceType == 3) {
					CarBuffer1[2] = 16;
				}
				break;
			case 5:
				CarBuffer1[2] = 7;
				break;
			case 6:
				CarBuffer1[2] = 7;
				break;
			case 7:
				CarBuffer1[2] = 16;
				break;
			case 8:
			case 10:
				CarBuffer1[2] = 7;
				break;
			default:
				CarBuffer1[2] = 7;
				break;
			}
		}
	}

	/**
	 * Writes the byte 2/3 pair for CarDisNormal11. Unlisted apps get 192,48, and DVD with an
	 * unknown type leaves both bytes unchanged.
	 */
	private static void CarDisSourceId5(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 4) {
			return;
		} else {
			switch (DataMain.sAppId) {
			case 1:
				CarBuffer1[2] = 1;
				CarBuffer1[3] = 1;
				break;
			case 2:
				CarBuffer1[2] = 5;
				CarBuffer1[3] = 48;
				break;
			case 3:
				CarBuffer1[2] = 5;
				CarBuffer1[3] = 255;
				break;
			case 4:
				if (DataDvd.sDeviceType == 1) {
					CarBuffer1[2] = 2;
					CarBuffer1[3] = 48;
				} else if (DataDvd.sDeviceType == 2) {
					CarBuffer1[2] = 8;
					CarBuffer1[3] = 48;
				} else if (DataDvd.sDeviceType == 3) {
					CarBuffer1[2] = 9;
					CarBuffer1[3] = 48;
				}
				break;
			case 5:
				CarBuffer1[2] = 7;
				CarBuffer1[3] = 48;
				break;
			case 6:
				CarBuffer1[2] = 3;
				CarBuffer1[3] = 48;
				break;
			case 7:
				CarBuffer1[2] = 6;
				CarBuffer1[3] = 48;
				break;
			case 8:
				CarBuffer1[2] = 9;
				CarBuffer1[3] = 255;
				break;
			case 10:
				CarBuffer1[2] = 9;
				CarBuffer1[3] = 48;
				break;
			default:
				CarBuffer1[2] = 192;
				CarBuffer1[3] = 48;
				break;
			}
		}
	}

	/**
	 * Needs 5 entries, because for radio it also packs the band and preset into byte 4 as well as
	 * writing source byte 2.
	 */
	public static void CarDisSourceId6(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 5) {
			return;
		} else {
			int temp = 0;
			switch (DataMain.sAppId) {
			case 1:
				CarBuffer1[2] = 1;
				int value = DataRadio.sChannel;
				// Bands 0 and 1 give indexes 3 and 4, and bands 65536..65538 give 0..2 with the
				// 65536 channel offset removed. An unknown band leaves the index at 0 and the
				// channel unadjusted.
				switch (DataRadio.sBand) {
				case 0:
					temp = 3;
					break;

				case 1:
					temp = 4;
					break;

				case 65536:
					temp = 0;
					if (value >= 0x10000) {
						value = value - 0x10000;
					}
					break;

				case 65537:
					temp = 1;
					if (value >= 0x10000) {
						value = value - 0x10000;
					}
					break;

				case 65538:
					temp = 2;
					if (value >= 0x10000) {
						value = value - 0x10000;
					}
					break;

				default:
					break;
				}
				// preset slot (1..6) in bits 3-5, band index in bits 0-2
				if (value % 6 == 0 && value != 0) {
					CarBuffer1[4] = 6;
				} else {
					CarBuffer1[4] = value % 6;
				}
				// Worked example: band 65537 with channel 65544 gives value 8, remainder 2, so
				// (2<<3)&0x38 = 16, ORed with index 1 gives 17. Channel 6 on band 0 gives 48|3 =
				// 51.
				CarBuffer1[4] = (CarBuffer1[4] << 3) & 0x38;
				CarBuffer1[4] = CarBuffer1[4] | temp;
				break;
			case 2:
				CarBuffer1[2] = 5;
				break;
			case 3:
				CarBuffer1[2] = 10;
				break;
			case 4:
				if (DataDvd.sDeviceType == 1) {
					CarBuffer1[2] = 2;
				} else if (DataDvd.sDeviceType == 2) {
					CarBuffer1[2] = 9;
				} else if (DataDvd.sDeviceType == 3) {
					CarBuffer1[2] = 8;
				}
				break;
			case 5:
				CarBuffer1[2] = 7;
				break;
			case 6:
				CarBuffer1[2] = 3;
				break;
			case 7:
				CarBuffer1[2] = 6;
				break;
			case 8:
			case 10:
				CarBuffer1[2] = 8;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * For radio it writes source byte 2 and a band class in byte 3: bands 0/1 give 3, 65536 gives
	 * 1, 65537 and 65538 give 2. For DVD it starts from 8 and uses 2 only for device type 1.
	 * Unlisted apps leave both bytes unchanged.
	 */
	public static void CarDisSourceId7(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 4) {
			return;
		} else {
			switch (DataMain.sAppId) {
			case 1:
				CarBuffer1[2] = 1;
				switch (DataRadio.sBand) {
				case 0:
				case 1:
					CarBuffer1[3] = 3;
					break;

				case 65536:
					CarBuffer1[3] = 1;
					break;

				case 65537:
					CarBuffer1[3] = 2;
					break;

				case 65538:
					CarBuffer1[3] = 2;
					break;

				default:
					break;
				}
				break;
			case 2:
				CarBuffer1[2] = 9;
				CarBuffer1[3] = 1;
				break;

			case 3:
				CarBuffer1[2] = 9;
				CarBuffer1[3] = 50;
				break;

			case 4:
				CarBuffer1[2] = 8;
				if (DataDvd.sDeviceType == 1) {
					CarBuffer1[2] = 2;
				}
				break;
			case 5:
				CarBuffer1[2] = 7;
				break;
			case 6:
				CarBuffer1[2] = 3;
				break;
			case 7:
				CarBuffer1[2] = 6;
				break;
			case 8:
			case 10:
				CarBuffer1[2] = 8;
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Single source byte. Radio distinguishes only two classes: bands 0/1 give 2, and 65536..65538
	 * give 1. App 0 and unlisted apps give 15.
	 */
	public static void CarDisSourceId8(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 3) {
			return;
		} else {
			switch (DataMain.sAppId) {
			case 0:
				CarBuffer1[2] = 15;
				break;
			case 1:
				switch (DataRadio.sBand) {
				case 0:
				case 1:
					CarBuffer1[2] = 2;
					break;

				case 65536:
					CarBuffer1[2] = 1;
					break;

				case 65537:
					CarBuffer1[2] = 1;
					break;

				case 65538:
					CarBuffer1[2] = 1;
					break;

				default:
					break;
				}
				break;
			case 2:
				CarBuffer1[2] = 10;
				break;

			case 3:
				CarBuffer1[2] = 10;
				break;

			case 4:
				if (DataDvd.sDeviceType == 1) {
					CarBuffer1[2] = 6;
				} else if (DataDvd.sDeviceType == 2) {
					CarBuffer1[2] = 3;
				} else if (DataDvd.sDeviceType == 3) {
					CarBuffer1[2] = 4;
				}
				break;
			case 5:
				CarBuffer1[2] = 9;
				break;
			case 6:
				CarBuffer1[2] = 11;
				break;
			case 7:
				CarBuffer1[2] = 5;
				break;
			case 8:
			case 10:
				CarBuffer1[2] = 4;
				break;

			default:
				CarBuffer1[2] = 15;
				break;
			}
		}
	}

	/**
	 * Same codes as CarDisSourceId8 except that app 0 gives 0 and apps 8/10 give 7. It adds cases
	 * for 12 and 13, and leaves byte 2 unchanged for unlisted apps.
	 */
	public static void CarDisSourceId9(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 3) {
			return;
		} else {
			switch (DataMain.sAppId) {
			case 0:
				CarBuffer1[2] = 0;
				break;
			case 1:
				switch (DataRadio.sBand) {
				case 0:
				case 1:
					CarBuffer1[2] = 2;
					break;

				case 65536:
					CarBuffer1[2] = 1;
					break;

				case 65537:
					CarBuffer1[2] = 1;
					break;

				case 65538:
					CarBuffer1[2] = 1;
					break;

				default:
					break;
				}
				break;
			case 2:
				CarBuffer1[2] = 10;
				break;

			case 3:
				CarBuffer1[2] = 10;
				break;

			case 4:
				if (DataDvd.sDeviceType == 1) {
					CarBuffer1[2] = 6;
				} else if (DataDvd.sDeviceType == 2) {
					CarBuffer1[2] = 3;
				} else if (DataDvd.sDeviceType == 3) {
					CarBuffer1[2] = 4;
				}
				break;
			case 5:
				CarBuffer1[2] = 9;
				break;
			case 6:
				CarBuffer1[2] = 11;
				break;
			case 7:
				CarBuffer1[2] = 5;
				break;
			case 8:
			case 10:
				CarBuffer1[2] = 7;
				break;
			case 12:
				CarBuffer1[2] = 10;
				break;
			case 13:
				CarBuffer1[2] = 4;
				break;

			default:
				break;
			}
		}
	}

	public static void CarDisSourceId10(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 3) {
			return;
		} else {
			// The reset to 0 means that an unknown radio band or DVD type, and any unlisted app,
			// send 0 rather than caller data.
			CarBuffer1[2] = 0;
			switch (DataMain.sAppId) {
			case 0:
			case 5:
				CarBuffer1[2] = 7;
				break;
			case 1:
				switch (DataRadio.sBand) {
				case 0:
				case 1:
					CarBuffer1[2] = 2;
					break;

				case 65536:
					CarBuffer1[2] = 1;
					break;

				case 65537:
					CarBuffer1[2] = 1;
					break;

				case 65538:
					CarBuffer1[2] = 1;
					break;

				default:
					break;
				}
				break;
			case 2:
			case 3:
				CarBuffer1[2] = 5;
				break;
			case 4:
				if (DataDvd.sDeviceType == 1) {
					CarBuffer1[2] = 3;
				} else if (DataDvd.sDeviceType == 2) {
					CarBuffer1[2] = 6;
				} else if (DataDvd.sDeviceType == 3) {
					CarBuffer1[2] = 4;
				}
				break;
			case 6:
				CarBuffer1[2] = 7;
				break;
			case 7:
			case 11:
			case 12:
			case 13:
				CarBuffer1[2] = 7;
				break;
			case 8:
			case 10:
				CarBuffer1[2] = 4;
				break;
			default:
				break;
			}
		}
	}

	public static void CarDisSourceId11(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 3) {
			return;
		} else {
			// The default is 7, which the switch then overrides. Apps 0, 6, 7, 11 and 12 are
			// forced to 255.
			CarBuffer1[2] = 7;
			switch (DataMain.sAppId) {
			case 0:
			case 7:
			case 11:
			case 12:
				CarBuffer1[2] = 255;
				break;
			case 1:
				switch (DataRadio.sBand) {
				case 0:
				case 1:
					CarBuffer1[2] = 2;
					break;

				case 65536:
					CarBuffer1[2] = 1;
					break;

				case 65537:
					CarBuffer1[2] = 1;
					break;

				case 65538:
					CarBuffer1[2] = 1;
					break;

				default:
					break;
				}
				break;
			case 2:
			case 3:
				CarBuffer1[2] = 5;
				break;
			case 4:
				if (DataDvd.sDeviceType == 1) {
					CarBuffer1[2] = 3;
				} else if (DataDvd.sDeviceType == 2) {
					CarBuffer1[2] = 6;
				} else if (DataDvd.sDeviceType == 3) {
					CarBuffer1[2] = 4;
				}
				break;
			case 5:
				CarBuffer1[2] = 7;
				break;
			case 6:
				CarBuffer1[2] = 255;
				break;
			case 8:
			case 10:
				CarBuffer1[2] = 4;
				break;
			case 13:
				CarBuffer1[2] = 3;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Writes the source pair for CarDisNormal19, then may replace it when the carlink condition
	 * holds.
	 */
	private static void CarDisSourceId12(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 4) {
			return;
		} else {
			switch (DataMain.sAppId) {
			case 0:
			case 5:
				CarBuffer1[2] = 7;
				CarBuffer1[3] = 48;
				break;
			case 1:
				CarBuffer1[2] = 1;
				CarBuffer1[3] = 1;
				break;
			case 2:
				CarBuffer1[2] = 5;
				CarBuffer1[3] = 16;
				break;
			case 3:
				CarBuffer1[2] = 5;
				CarBuffer1[3] = 48;
				break;
			case 4:
				if (DataDvd.sDeviceType == 1) {
					CarBuffer1[2] = 2;
					CarBuffer1[3] = 16;
				} else if (DataDvd.sDeviceType == 2) {
					CarBuffer1[2] = 9;
					CarBuffer1[3] = 16;
				} else if (DataDvd.sDeviceType == 3) {
					CarBuffer1[2] = 8;
					CarBuffer1[3] = 16;
				}
				break;
			case 6:
				CarBuffer1[2] = 12;
				CarBuffer1[3] = 48;
				break;
			case 8:
			case 10:
				CarBuffer1[2] = 8;
				CarBuffer1[3] = 16;
				break;
			case 9:
				CarBuffer1[2] = 13;
				CarBuffer1[3] = 34;
				break;
			case 13:
				CarBuffer1[2] = 2;
				CarBuffer1[3] = 33;
				break;
			default:
				CarBuffer1[2] = 12;
				CarBuffer1[3] = 48;
				break;
			}
			// an active carlink projection overrides the source
			if (Utils.getPropForInt("sys.carlink.type", 0) > 0
					&& (JumpPage.isAppTop("com.valdetra.carlink") || DataMain.sAppId == 10 || DataMain.sAppId == 12)) {
				// Only the low 16 bits of the canbus id are compared. Example: 0x000201B7 & 0xffff
				// = 0x01B7 = 439, which takes the 11,16 branch.
				if ((DataCanbus.sCanbusId & 0xffff) == 439) {
					CarBuffer1[2] = 11;
					CarBuffer1[3] = 16;
				} else {
					CarBuffer1[2] = 15;
					CarBuffer1[3] = 0;
				}
			}
		}
	}

	/**
	 * Single source byte with default 8, which is the same value apps 8 and 10 get. For DVD with
	 * an unknown device type the caller's byte is kept.
	 */
	private static void CarDisSourceId13(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 3) {
			return;
		} else {
			switch (DataMain.sAppId) {
			case 1:
				CarBuffer1[2] = 1;
				break;
			case 2:
				CarBuffer1[2] = 5;
				break;
			case 3:
				CarBuffer1[2] = 10;
				break;
			case 4:
				if (DataDvd.sDeviceType == 1) {
					CarBuffer1[2] = 2;
				} else if (DataDvd.sDeviceType == 2) {
					CarBuffer1[2] = 9;
				} else if (DataDvd.sDeviceType == 3) {
					CarBuffer1[2] = 8;
				}
				break;
			case 5:
				CarBuffer1[2] = 7;
				break;
			case 6:
				CarBuffer1[2] = 3;
				break;
			case 7:
				CarBuffer1[2] = 6;
				break;
			case 8:
			case 10:
				CarBuffer1[2] = 8;
				break;
			default:
				CarBuffer1[2] = 8;
				break;
			}
		}
	}

	private static void CarDisSourceId14(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 3) {
			return;
		} else {
			// Cleared first, so only radio, DVD, app 5 and apps 8/10 send a nonzero source byte.
			CarBuffer1[2] = 0;
			switch (DataMain.sAppId) {
			case 1:
				CarBuffer1[2] = 1;
				break;
			case 4:
				if (DataDvd.sDeviceType == 1) {
					CarBuffer1[2] = 2;
				} else if (DataDvd.sDeviceType == 2) {
					CarBuffer1[2] = 9;
				} else if (DataDvd.sDeviceType == 3) {
					CarBuffer1[2] = 8;
				}
				break;
			case 5:
				CarBuffer1[2] = 7;
				break;
			case 8:
			case 10:
				CarBuffer1[2] = 8;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * DVD always gives 9 here, whatever the device type. App 6 and unlisted apps give 0.
	 */
	private static void CarDisSourceId15(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 3) {
			return;
		} else {
			switch (DataMain.sAppId) {
			case 1:
				CarBuffer1[2] = 1;
				break;
			case 2:
				CarBuffer1[2] = 5;
				break;
			case 3:
				CarBuffer1[2] = 5;
				break;
			case 4:
				CarBuffer1[2] = 9;
				break;
			case 5:
				CarBuffer1[2] = 7;
				break;
			case 6:
				CarBuffer1[2] = 0;
				break;
			case 7:
				CarBuffer1[2] = 6;
				break;
			case 8:
			case 10:
				CarBuffer1[2] = 8;
				break;
			default:
				CarBuffer1[2] = 0;
				break;
			}
		}
	}

	private static void CarDisSourceId16(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 3) {
			return;
		} else {
			// Cleared first. The source numbering differs from the other helpers: radio gives 5,
			// DVD types 1 and 3 give 1, type 2 gives 4, and app 7 gives 2.
			CarBuffer1[2] = 0;
			switch (DataMain.sAppId) {
			case 0:
			case 2:
			case 3:
			case 8:
			case 10:
				CarBuffer1[2] = 3;
				break;
			case 1:
				CarBuffer1[2] = 5;
				break;
			case 4:
				if (DataDvd.sDeviceType == 1) {
					CarBuffer1[2] = 1;
				} else if (DataDvd.sDeviceType == 2) {
					CarBuffer1[2] = 4;
				} else if (DataDvd.sDeviceType == 3) {
					CarBuffer1[2] = 1;
				}
				break;
			case 5:
				CarBuffer1[2] = 3;
				break;
			case 6:
				CarBuffer1[2] = 3;
				break;
			case 7:
				CarBuffer1[2] = 2;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Byte 2/3 pair for CarDisNormal26. Unlisted apps get 0,0, and DVD with an unknown type leaves
	 * the caller's bytes.
	 */
	private static void CarDisSourceId17(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 4) {
			return;
		} else {
			switch (DataMain.sAppId) {
			case 1:
				CarBuffer1[2] = 1;
				CarBuffer1[3] = 1;
				break;
			case 2:
			case 3:
				CarBuffer1[2] = 11;
				CarBuffer1[3] = 64;
				break;
			case 4:
				if (DataDvd.sDeviceType == 1) {
					CarBuffer1[2] = 2;
					CarBuffer1[3] = 16;
				} else if (DataDvd.sDeviceType == 2) {
					CarBuffer1[2] = 8;
					CarBuffer1[3] = 17;
				} else if (DataDvd.sDeviceType == 3) {
					CarBuffer1[2] = 9;
					CarBuffer1[3] = 17;
				}
				break;
			case 5:
				CarBuffer1[2] = 7;
				CarBuffer1[3] = 48;
				break;
			case 6:
				CarBuffer1[2] = 3;
				CarBuffer1[3] = 48;
				break;
			case 7:
				CarBuffer1[2] = 6;
				CarBuffer1[3] = 18;
				break;
			case 8:
			case 10:
				CarBuffer1[2] = 8;
				CarBuffer1[3] = 16;
				break;
			default:
				CarBuffer1[2] = 0;
				CarBuffer1[3] = 0;
				break;
			}
		}
	}

	/**
	 * Public pair writer used by CarDisNormal27. Apps 2 and 3 share 0x0B,0x00, and DVD device
	 * types 2 and 3 share a pair.
	 */
	public static void CarDisSourceId18(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 4)
			return;

		switch (DataMain.sAppId) {
		case 1:
			CarBuffer1[2] = 0x01;
			CarBuffer1[3] = 0x01;
			break;
		case 2:
		case 3:
			CarBuffer1[2] = 0x0B;
			CarBuffer1[3] = 0x00;
			break;
		case 4:
			if (DataDvd.sDeviceType == 1) {
				CarBuffer1[2] = 0x02;
				CarBuffer1[3] = 0x10;
			} else if (DataDvd.sDeviceType == 2) {
				CarBuffer1[2] = 0x08;
				CarBuffer1[3] = 0x11;
			} else if (DataDvd.sDeviceType == 3) {
				CarBuffer1[2] = 0x08;
				CarBuffer1[3] = 0x11;
			}
			break;
		case 5:
			CarBuffer1[2] = 0x07;
			CarBuffer1[3] = 0x30;
			break;
		case 6:
			CarBuffer1[2] = 0x03;
			CarBuffer1[3] = 0x00;
			break;
		case 7:
			CarBuffer1[2] = 0x06;
			CarBuffer1[3] = 0x12;
			break;
		case 8:
		case 10:
			CarBuffer1[2] = 0x08;
			CarBuffer1[3] = 0x10;
			break;
		default:
			CarBuffer1[2] = 0x00;
			CarBuffer1[3] = 0x00;
			break;
		}
	}

	/**
	 * Needs 5 entries because for radio it fills bytes 2..4: 0xFF goes in byte 3 and a band code
	 * in byte 4 (0x21/0x22 for bands 0/1, 0x11..0x13 for 65536..65538). Unlisted apps and unknown
	 * bands leave the bytes unchanged.
	 */
	private static void CarDisSourceId19(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 5)
			return;

		switch (DataMain.sAppId) {
		case 1:
			CarBuffer1[2] = 0x01;
			switch (DataRadio.sBand) {
			case 0:
				CarBuffer1[3] = 0xFF;
				CarBuffer1[4] = 0x21;
				break;
			case 1:
				CarBuffer1[3] = 0xFF;
				CarBuffer1[4] = 0x22;
				break;
			case 0x10000:
				CarBuffer1[3] = 0xFF;
				CarBuffer1[4] = 0x11;
				break;
			case 0x10001:
				CarBuffer1[3] = 0xFF;
				CarBuffer1[4] = 0x12;
				break;
			case 0x10002:
				CarBuffer1[3] = 0xFF;
				CarBuffer1[4] = 0x13;
				break;
			default:
				break;
			}
			break;
		case 2:
			CarBuffer1[2] = 0x09;
			break;
		case 4:
			if (DataDvd.sDeviceType == 1) {
				CarBuffer1[2] = 0x02;
			} else if (DataDvd.sDeviceType == 2) {
				CarBuffer1[2] = 0x03;
			} else if (DataDvd.sDeviceType == 3) {
				CarBuffer1[2] = 0x04;
			}
			break;
		case 5:
			CarBuffer1[2] = 0x07;
			break;
		case 6:
			CarBuffer1[2] = 0x0a;
			break;
		case 7:
			CarBuffer1[2] = 0x05;
			break;
		case 8:
		case 10:
			CarBuffer1[2] = 0x04;
			break;
		default:
			break;
		}
	}

	/**
	 * Single source byte. Most apps, unlisted ones included, share 0x03. Only radio, DVD and apps
	 * 8/10 differ.
	 */
	private static void CarDisSourceId20(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 3)
			return;

		switch (DataMain.sAppId) {
		case 1:
			CarBuffer1[2] = 0x01;
			break;
		case 2:
		case 3:
			CarBuffer1[2] = 0x03;
			break;
		case 4:
			if (DataDvd.sDeviceType == 1) {
				CarBuffer1[2] = 0x02;
			} else if (DataDvd.sDeviceType == 2) {
				CarBuffer1[2] = 0x04;
			} else if (DataDvd.sDeviceType == 3) {
				CarBuffer1[2] = 0x05;
			}
			break;
		case 5:
			CarBuffer1[2] = 0x03;
			break;
		case 6:
			CarBuffer1[2] = 0x03;
			break;
		case 7:
			CarBuffer1[2] = 0x03;
			break;
		case 8:
		case 10:
			CarBuffer1[2] = 0x05;
			break;
		default:
			CarBuffer1[2] = 0x03;
			break;
		}
	}

	public static void CarDisSourceId21(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 4)
			return;

		// Preloads 0x07,0x30, so apps 5 and 11..14, which have an empty case, send this pair.
		CarBuffer1[2] = 0x07;
		CarBuffer1[3] = 0x30;
		switch (DataMain.sAppId) {
		case 0:
			CarBuffer1[2] = 0x00;
			CarBuffer1[3] = 0x00;
			break;
		case 1:
			CarBuffer1[2] = 0x01;
			CarBuffer1[3] = 0x01;
			break;
		case 2:
			CarBuffer1[2] = 0x05;
			CarBuffer1[3] = 0x40;
			break;
		case 3:
			CarBuffer1[2] = 0x0B;
			CarBuffer1[3] = 0x00;
			break;
		case 4:
			if (DataDvd.sDeviceType == 1) {
				CarBuffer1[2] = 0x02;
				CarBuffer1[3] = 0x13;
			} else if (DataDvd.sDeviceType == 2) {
				CarBuffer1[2] = 0x09;
				CarBuffer1[3] = 0x13;
			} else if (DataDvd.sDeviceType == 3) {
				CarBuffer1[2] = 0x08;
				CarBuffer1[3] = 0x11;
			}
			break;
		case 5:
		case 11:
		case 12:
		case 13:
		case 14:
			break;
		case 6:
			// For app 6 only byte 2 is replaced, so byte 3 keeps the 0x30 preload whatever the TV
			// type.
			if (DataTv.sTvType == 1) {
				CarBuffer1[2] = 0x03;
			} else {
				CarBuffer1[2] = 0x0A;
			}
			break;
		case 7:
			CarBuffer1[2] = 0x06;
			CarBuffer1[3] = 0x12;
			break;
		case 8:
		case 10:
			// For apps 8/10, customer id 11 gets 0x13 in byte 3 and every other customer gets
			// 0xFF.
			if (DataCustomer.sCustomerId == 11) {
				CarBuffer1[2] = 0x08;
				CarBuffer1[3] = 0x13;
			} else {

				CarBuffer1[2] = 0x08;
				CarBuffer1[3] = 0xFF;
			}
			break;
		default:
			CarBuffer1[2] = 0x00;
			CarBuffer1[3] = 0x00;
			break;
		}
	}

	/**
	 * Blanks every byte from index 2 to the end with 0x20 (ASCII space), then writes a short label
	 * for the source. Callers must write their own fields after this call, because it overwrites
	 * the whole tail.
	 */
	private static void CarDisSourceId22(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 7)
			return;

		// Every byte past the label characters remains a space, so labels shorter than the field
		// are space-padded.
		for (int i = 2; i < CarBuffer1.length; i++) {
			CarBuffer1[i] = 0x20;
		}
		switch (DataMain.sAppId) {
		case 1:
			switch (DataRadio.sBand) {
			case 0:
				CarBuffer1[2] = 0x4A;
				CarBuffer1[3] = 0x4D;
				CarBuffer1[4] = 0x31;
				break;
			case 1:
				CarBuffer1[2] = 0x4A;
				CarBuffer1[3] = 0x4D;
				CarBuffer1[4] = 0x32;
				break;
			case 0x10000:
				CarBuffer1[2] = 0x46;
				CarBuffer1[3] = 0x4D;
				CarBuffer1[4] = 0x31;
				break;
			case 0x10001:
				CarBuffer1[2] = 0x46;
				CarBuffer1[3] = 0x4D;
				CarBuffer1[4] = 0x32;
				break;
			case 0x10002:
				CarBuffer1[2] = 0x46;
				CarBuffer1[3] = 0x4D;
				CarBuffer1[4] = 0x33;
				break;
			}
			break;
		case 2:
			CarBuffer1[2] = 0x50;
			CarBuffer1[3] = 0x48;
			CarBuffer1[4] = 0x4F;
			CarBuffer1[5] = 0x4E;
			CarBuffer1[6] = 0x45;
			break;
		case 4:
			if (DataDvd.sDeviceType == 1) {
				CarBuffer1[2] = 0x44;
				CarBuffer1[3] = 0x56;
				CarBuffer1[3] = 0x44;
			} else if (DataDvd.sDeviceType == 2) {
				CarBuffer1[2] = 0x53;
				CarBuffer1[3] = 0x56;
			} else if (DataDvd.sDeviceType == 3) {
				CarBuffer1[2] = 0x55;
				CarBuffer1[3] = 0x53;
				CarBuffer1[4] = 0x42;
			}
			break;
		case 5:
			CarBuffer1[2] = 0x4A;
			CarBuffer1[3] = 0x55;
			CarBuffer1[4] = 0x58;
			break;
		case 6:
			CarBuffer1[2] = 0x54;
			CarBuffer1[3] = 0x56;
			break;
		case 7:
			CarBuffer1[2] = 0x49;
			CarBuffer1[3] = 0x50;
			CarBuffer1[4] = 0x4F;
			CarBuffer1[5] = 0x44;
			break;
		case 8:
		case 10:
			CarBuffer1[2] = 0x4D;
			CarBuffer1[3] = 0x50;
			CarBuffer1[4] = 0x33;
			break;
		}
	}

	/**
	 * Unlike the other helpers, this one writes byte 1 as well as byte 2. CarDisNormal35 relies on
	 * it, because that method never sets byte 1 itself. App 2 leaves both bytes unchanged.
	 */
	public static void CarDisSourceId23(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 3)
			return;

		switch (DataMain.sAppId) {
		case 1:
			CarBuffer1[1] = 0x05;
			CarBuffer1[2] = 0x01;
			break;
		case 2:
			break;
		case 3:
			CarBuffer1[1] = 0x04;
			CarBuffer1[2] = 0x0B;
			break;
		case 4:
			if (DataDvd.sDeviceType == 1) {
				CarBuffer1[1] = 0x04;
				CarBuffer1[2] = 0x08;
			} else if (DataDvd.sDeviceType == 2) {
				CarBuffer1[1] = 0x04;
				CarBuffer1[2] = 0x08;
			} else if (DataDvd.sDeviceType == 3) {
				CarBuffer1[1] = 0x04;
				CarBuffer1[2] = 0x08;
			}
			break;
		case 5:
			CarBuffer1[1] = 0x01;
			CarBuffer1[2] = 0x07;
			break;
		case 6:
			CarBuffer1[1] = 0x01;
			CarBuffer1[2] = 0x07;
			break;
		case 7:
			CarBuffer1[1] = 0x01;
			CarBuffer1[2] = 0x07;
			break;
		case 8:
		case 10:
			CarBuffer1[1] = 0x04;
			CarBuffer1[2] = 0x08;
			break;
		default:
			CarBuffer1[1] = 0x01;
			CarBuffer1[2] = 0x04;
			break;
		}
	}

	/**
	 * Single source byte. Apps 4, 7, 8 and 10 share 0x08, and apps 5, 6 and unlisted apps send 0.
	 */
	private static void CarDisSourceId24(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 3)
			return;

		switch (DataMain.sAppId) {
		case 1:
			CarBuffer1[2] = 0x01;
			break;
		case 2:
			CarBuffer1[2] = 0x05;
			break;
		case 3:
			CarBuffer1[2] = 0x0B;
			break;
		case 4:
			CarBuffer1[2] = 0x08;
			break;
		case 5:
			CarBuffer1[2] = 0x00;
			break;
		case 6:
			CarBuffer1[2] = 0x00;
			break;
		case 7:
			CarBuffer1[2] = 0x08;
			break;
		case 8:
		case 10:
			CarBuffer1[2] = 0x08;
			break;
		default:
			CarBuffer1[2] = 0x00;
			break;
		}
	}

	/**
	 * Nearly every non-radio source gives 0x08,0x00. Only radio, apps 2 and 3, and unlisted apps
	 * differ.
	 */
	public static void CarDisSourceId25(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 4)
			return;

		switch (DataMain.sAppId) {
		case 1:
			CarBuffer1[2] = 0x01;
			CarBuffer1[3] = 0x01;
			break;
		case 2:
			CarBuffer1[2] = 0x05;
			CarBuffer1[3] = 0x00;
			break;
		case 3:
			CarBuffer1[2] = 0x0B;
			CarBuffer1[3] = 0x00;
			break;
		case 4:
			if (DataDvd.sDeviceType == 1) {
				CarBuffer1[2] = 0x08;
				CarBuffer1[3] = 0x00;
			} else if (DataDvd.sDeviceType == 2) {
				CarBuffer1[2] = 0x08;
				CarBuffer1[3] = 0x00;
			} else if (DataDvd.sDeviceType == 3) {
				CarBuffer1[2] = 0x08;
				CarBuffer1[3] = 0x00;
			}
			break;
		case 5:
			CarBuffer1[2] = 0x08;
			CarBuffer1[3] = 0x00;
			break;
		case 6:
			CarBuffer1[2] = 0x08;
			CarBuffer1[3] = 0x00;
			break;
		case 7:
			CarBuffer1[2] = 0x08;
			CarBuffer1[3] = 0x00;
			break;
		case 8:
		case 10:
			CarBuffer1[2] = 0x08;
			CarBuffer1[3] = 0x00;
			break;
		default:
			CarBuffer1[2] = 0x00;
			CarBuffer1[3] = 0x00;
			break;
		}
	}

	/**
	 * Radio bands 0/1 give 1,0x1D and bands 65536..65538 give 1,0. Apps 4..7 and unknown bands
	 * leave the caller's bytes, which CarDisNormal41 prefills with spaces.
	 */
	public static void CarDisSourceId26(int[] CarBuffer1) {
		if (CarBuffer1 == null || CarBuffer1.length < 4)
			return;

		switch (DataMain.sAppId) {
		case 1:
			switch (DataRadio.sBand) {
			case 0:
			case 1:
				CarBuffer1[2] = 0x01;
				CarBuffer1[3] = 0x1D;
				break;
			case 0x10000:
			case 0x10001:
			case 0x10002:
				CarBuffer1[2] = 0x01;
				CarBuffer1[3] = 0x00;
				break;

			}
			break;
		case 2:
		case 3:
			CarBuffer1[2] = 0x0B;
			CarBuffer1[3] = 0x00;
			break;
		case 4:
		case 5:
		case 6:
		case 7:
			break;
		case 8:
		case 10:
			CarBuffer1[2] = 0x08;
			CarBuffer1[3] = 0x00;
			break;
		default:
			CarBuffer1[2] = 0x00;
			CarBuffer1[3] = 0x00;
		}
	}

	// Sends the current source as ASCII text for the car display.
	public static void CarDisSourceIdInfo1() {
		// Payload 0x70,0x0a,0x02 followed by nine text positions, all prefilled with spaces so
		// unused positions stay blank.
		int[] CarBuffer1 = new int[12];
		for (int i = 0; i < CarBuffer1.length; i++) {
			CarBuffer1[i] = 0x20;
		}

		CarBuffer1[0] = 0x70;
		CarBuffer1[1] = 0x0a;
		CarBuffer1[2] = 0x02;

		switch (DataMain.sAppId) {
		case 1:
			// In the 65536..65538 bands, values below 10000 are written as two digits, a '.', two
			// digits and three fixed unit characters: 9850 gives 98.50. Values of 10000 and above
			// get a third leading digit: 10750 gives 107.50, which fills the buffer through index
			// 11.
			if (DataRadio.sBand >= 0x10000 && DataRadio.sBand <= 0x10002) {
				if (DataRadio.sFreq / 10000 == 0) {
					// Each digit is taken out with division and modulo and turned into its ASCII
					// character by adding 0x30.
					CarBuffer1[3] = DataRadio.sFreq / 1000 % 10 + 0x30;
									CarBuffer1[4] = DataRadio.sFreq / 100 % 10 + 0x30;
									CarBuffer1[5] = 0x2e;
									CarBuffer1[6] = DataRadio.sFreq / 10 % 10 + 0x30;
									CarBuffer1[7] = DataRadio.sFreq % 10 + 0x30;
									CarBuffer1[8] = 0x4D;
									CarBuffer1[9] = 0x68;
									CarBuffer1[10] = 0x7A;
				} else {
					CarBuffer1[3] = DataRadio.sFreq / 10000 + 0x30;
									CarBuffer1[4] = DataRadio.sFreq / 1000 % 10 + 0x30;
									CarBuffer1[5] = DataRadio.sFreq / 100 % 10 + 0x30;
									CarBuffer1[6] = 0x2e;
									CarBuffer1[7] = DataRadio.sFreq / 10 % 10 + 0x30;
									CarBuffer1[8] = DataRadio.sFreq % 10 + 0x30;
									CarBuffer1[9] = 0x4D;
									CarBuffer1[10] = 0x68;
									CarBuffer1[11] = 0x7A;
				}
			} else {
				// Other bands write four digits with leading zeros kept, followed by three unit
				// characters: 531 gives 0531.
				CarBuffer1[3] = DataRadio.sFreq / 1000 % 10 + 0x30;
								CarBuffer1[4] = DataRadio.sFreq / 100 % 10 + 0x30;
								CarBuffer1[5] = DataRadio.sFreq / 10 % 10 + 0x30;
								CarBuffer1[6] = DataRadio.sFreq % 10 + 0x30;

								CarBuffer1[7] = 0x4B;
								CarBuffer1[8] = 0x68;
								CarBuffer1[9] = 0x7A;
			}
			break;
		case 2:
		case 3:
			CarBuffer1[3] = 0x42;
			CarBuffer1[4] = 0x54;
			CarBuffer1[5] = 0x20;
			CarBuffer1[6] = 0x4D;
			CarBuffer1[7] = 0x75;
			CarBuffer1[8] = 0x73;
			CarBuffer1[9] = 0x69;
			CarBuffer1[10] = 0x63;
			break;
		case 8:
		case 10:
			// Writes track and total as four digits each with a slash between: track 12 of 345
			// gives 0012/0345.
			CarBuffer1[3] = DataMain.sTrack / 1000 + 0x30;
			CarBuffer1[4] = (DataMain.sTrack % 1000) / 100 + 0x30;
			CarBuffer1[5] = (DataMain.sTrack % 100) / 10 + 0x30;
			CarBuffer1[6] = (DataMain.sTrack % 10) + 0x30;
			CarBuffer1[7] = 0x2F;
			CarBuffer1[8] = (DataMain.sTrackCnt / 1000) + 0x30;
			CarBuffer1[9] = (DataMain.sTrackCnt % 1000) / 100 + 0x30;
			CarBuffer1[10] = (DataMain.sTrackCnt % 100) / 10 + 0x30;
			CarBuffer1[11] = (DataMain.sTrackCnt % 10) + 0x30;
			break;
		default:
			break;
		}
		int[] data = new int[13];
		data[0] = 0xE3;
		for (int i = 0; i < CarBuffer1.length; i++) {
			data[i + 1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu(data);
	}

	/**
	 * Sends the CarDisSourceId3 frame, then a detail frame for radio, DVD, app 7 or apps 8/10.
	 * Other apps get only the source frame.
	 */
	public static void CarDisNormal3() {
		CarDisSourceId3();
		switch (DataMain.sAppId) {
		case 1:
			int schannel = DataRadio.sChannel;
			int[] CarBuffer1 = new int[8];
			CarBuffer1[0] = 0x83;
			CarBuffer1[1] = 0x06;
			// Bands 0 and 1 give 3, 65536 gives 1, and both 65537 and 65538 give 2. Only the 6553x
			// bands have the channel offset removed.
			switch (DataRadio.sBand) {
			case 0:
				CarBuffer1[2] = 0x03;
				break;
			case 1:
				CarBuffer1[2] = 0x03;
				break;
			case 0x10000:
				CarBuffer1[2] = 0x01;
				if (schannel >= 0x10000)
					schannel -= 0x10000;
				break;
			case 0x10001:
				CarBuffer1[2] = 0x02;
				if (schannel >= 0x10000)
					schannel -= 0x10000;
				break;
			case 0x10002:
				CarBuffer1[2] = 0x02;
				if (schannel >= 0x10000)
					schannel -= 0x10000;
				break;
			default:
				break;
			}
			// This frame sends the frequency high byte first, the opposite order from
			// CarDisNormal.
			CarBuffer1[3] = (DataRadio.sFreq >> 8) & 0xFF;
						CarBuffer1[4] = (DataRadio.sFreq) & 0xFF;
						if (schannel % 6 == 0 && schannel != 0) {
							CarBuffer1[5] = 6;
						} else {
							CarBuffer1[5] = schannel % 6;
						}
						int[] data = new int[9];
						data[0] = 0xE3;
						for (int i = 0; i < CarBuffer1.length; i++) {
							data[i + 1] = CarBuffer1[i];
						}
						ToolkitDev.writeMcu(data);

			break;
		case 4:
			int[] CarBuffer2 = new int[14];
							CarBuffer2[0] = 0x84;
							CarBuffer2[1] = 0x0C;
							CarBuffer2[2] = 0x00;
							CarBuffer2[3] = 0x00;
							CarBuffer2[4] = 0x00;
							CarBuffer2[5] = 0x00;
							// The total track count is split into decimal hundreds and remainder
							// rather than bytes: 235 gives 2 and 35. The play time is sent as
							// hours, minutes and seconds.
							CarBuffer2[6] = (DataDvd.sTotalTrack / 100) & 0xFF;
							CarBuffer2[7] = (DataDvd.sTotalTrack % 100) & 0xFF;
							CarBuffer2[8] = (DataDvd.sPlayTime / 3600) & 0xFF;
							CarBuffer2[9] = ((DataDvd.sPlayTime % 3600) / 60) & 0xFF;
							CarBuffer2[10] = ((DataDvd.sPlayTime % 3600) % 60) & 0xFF;
							CarBuffer2[11] = 0xFF;
							CarBuffer2[12] = 0x00;
							CarBuffer2[13] = 0x00;
							int[] data1 = new int[15];
							data1[0] = 0xE3;
							for (int i = 0; i < CarBuffer2.length; i++) {
								data1[i + 1] = CarBuffer2[i];
							}
							ToolkitDev.writeMcu(data1);

			break;
		case 7:
			int[] CarBuffer4 = new int[8];
			CarBuffer4[0] = 0xC3;
			CarBuffer4[1] = 0x06;
			// The first layout is used when the type value is nonzero and bit 7 is clear, for
			// example 0x05. Both 0 and 0x85 fall back to the second layout.
			if (CAR_0188_XBS_XP1_CRV2012.CarOriIpodUsbType != 0
					&& (CAR_0188_XBS_XP1_CRV2012.CarOriIpodUsbType & 0x80) == 0) {
				CarBuffer4[2] = CAR_0188_XBS_XP1_CRV2012.CarOriIpodUsbTypeState;
				CarBuffer4[3] = CAR_0188_XBS_XP1_CRV2012.CaroriIpodUbsplay_progress;
				CarBuffer4[4] = CAR_0188_XBS_XP1_CRV2012.CaroriIpodUbsLowCurTrack;
				CarBuffer4[5] = CAR_0188_XBS_XP1_CRV2012.CaroriIpodUbsHiCurTrack;
				CarBuffer4[6] = CAR_0188_XBS_XP1_CRV2012.CaroriIpodUbsMin;
				CarBuffer4[7] = CAR_0188_XBS_XP1_CRV2012.CaroriIpodUbsSec;
			} else {
				// The fallback sends current track low/high, total low/high and progress, with
				// byte 7 zero.
				CarBuffer4[2] = CAR_0188_XBS_XP1_CRV2012.CaroriIpodUbsLowCurTrack;
				CarBuffer4[3] = CAR_0188_XBS_XP1_CRV2012.CaroriIpodUbsHiCurTrack;
				CarBuffer4[4] = CAR_0188_XBS_XP1_CRV2012.CaroriIpodUbsLowTotalTrack;
				CarBuffer4[5] = CAR_0188_XBS_XP1_CRV2012.CaroriIpodUbsHiTotalTrack;
				CarBuffer4[6] = CAR_0188_XBS_XP1_CRV2012.CaroriIpodUbsplay_progress;
				CarBuffer4[7] = 0x00;
			}
			int[] data3 = new int[9];
			data3[0] = 0xE3;
			for (int i = 0; i < CarBuffer4.length; i++) {
				data3[i + 1] = CarBuffer4[i];
			}
			ToolkitDev.writeMcu(data3);

			break;
		case 8:
		case 10:
			int[] CarBuffer3 = new int[8];
							CarBuffer3[0] = 0xC3;
							CarBuffer3[1] = 0x06;
							// Counts are 16-bit little-endian, followed by minutes and seconds
							// within the hour.
							CarBuffer3[2] = DataMain.sTrackCnt & 0xFF;
							CarBuffer3[3] = (DataMain.sTrackCnt >> 8) & 0xFF;
							CarBuffer3[4] = DataMain.sTrack & 0xFF;
							CarBuffer3[5] = (DataMain.sTrack >> 8) & 0xFF;
							CarBuffer3[6] = ((DataMain.sPlayTime % 3600) / 60);
							CarBuffer3[7] = ((DataMain.sPlayTime % 3600) % 60);
							int[] data2 = new int[9];
							data2[0] = 0xE3;
							for (int i = 0; i < CarBuffer3.length; i++) {
								data2[i + 1] = CarBuffer3[i];
							}
							ToolkitDev.writeMcu(data2);

			break;
		default:
			break;
		}
	}




	//正常状态显示
	public static void CarDisNormal4(){
		// Frame 0x84,5: CarDisSourceId(int[]) fills byte 2, byte 3 stays 0, and bytes 4..6 carry
		// source detail.
		int[] CarBuffer1 = new int[7];    
		int[] CarBuffer2;    
		
		CarBuffer1[0] = 0x84;             
		CarBuffer1[1] = 0x05;             

		CarDisSourceId(CarBuffer1);

		switch (DataMain.sAppId) {
		case 1:			//RADIO
        	int tempChannel = DataRadio.sChannel;
        	int tempIndex;
        	// Byte 4 takes a band index in its low 3 bits (0..2 for bands 65536..65538, 3 and 4
        	// for bands 0 and 1). An unknown band leaves the index 0 and the channel unadjusted.
        	switch(DataRadio.sBand) {
        	case 0:
        				CarBuffer1[4] = 0x03;
        		break;
        	case 1:
	    				CarBuffer1[4] = 0x04;
    				break;
        	case 65536:
        				CarBuffer1[4] = 0x00;
        				if (tempChannel >= 65536) {
							tempChannel -= 65536;
        				}
        		break;
        	case 65537:
			    		CarBuffer1[4] = 0x01;
    						if (tempChannel >= 65536) {
								tempChannel -= 65536;
	    					}
						break;
        	case 65538:
							CarBuffer1[4] = 0x02;
    						if (tempChannel >= 65536) {
								tempChannel -= 65536;
	    					}
						break;
        	}
        	tempIndex = tempChannel;
			// The preset is added above the band index, in bits 3..5. Example: band 65537 with
			// channel 65539 gives 3, so 1 + (3<<3) = 25. Channel 0 adds nothing.
			if (tempIndex%6== 0 && tempIndex != 0){//存储位置
	    			CarBuffer1[4] += 6 << 3;
			} else {
	    			CarBuffer1[4] += (tempIndex%6) << 3;
			}
			CarBuffer1[5]=(DataRadio.sFreq >> 8) & 0xff;     				
			CarBuffer1[6]=DataRadio.sFreq & 0xff;
			break;
		case 4:	//DVD
			tempChannel = DataDvd.sPlayTrack;
			// DVD: byte 4 holds the low 8 track bits. Bits 8 and 9 of the track go to the top two
			// bits of byte 5, the seconds (masked to 6 bits) fill the rest, and byte 6 is minutes.
			// Example: track 300 (0x12C) gives byte 4 = 0x2C and byte 5 = 0x40|seconds.
			CarBuffer1[4] = tempChannel & 0xff;     
			CarBuffer1[5] = (tempChannel >> 8) & 0xff;     				
			CarBuffer1[5] = (CarBuffer1[5] << 6) & 0xC0;
			CarBuffer1[5] = CarBuffer1[5] | ((DataDvd.sPlayTime%3600%60 ) & 0x3f);
			CarBuffer1[6] = (DataDvd.sPlayTime%3600/60 )& 0xff;
			break;
		case 8:
		case 10:
			tempChannel = DataMain.sTrack;
			CarBuffer1[4] = tempChannel & 0xff;     
			CarBuffer1[5] = (tempChannel >> 8) & 0xff;     				
			// For apps 8/10 the minutes are added into byte 5 and the seconds go to byte 6, the
			// reverse of the DVD layout above.
			CarBuffer1[5] = (CarBuffer1[5] << 6) & 0xC0;
			CarBuffer1[5] = (CarBuffer1[5]) + (DataMain.sPlayTime%3600/60 );
			CarBuffer1[6] =  (DataMain.sPlayTime%3600%60 );

			break;
		}   
		CarBuffer2 = new int[8];                         
		CarBuffer2[0] = 0xe3;
		for (int i = 0; i < CarBuffer1.length; i++) {
			CarBuffer2[i + 1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu(CarBuffer2);                     
	}
	
	
	public static void CarDisNormal5(){
		// Frame 0xc6,0x0e with a 14-byte body. CarDisSourceId2(int[]) sets byte 2, and bytes not
		// written below stay 0.
		int[] CarBuffer1 = new int[16];    
		int[] CarBuffer2;    
		
		CarBuffer1[0] = 0xc6;             
		CarBuffer1[1] = 0x0e;             

		CarDisSourceId2(CarBuffer1);
		
		switch (DataMain.sAppId) {
		case 1:			//RADIO
        	int tempChannel = DataRadio.sChannel;
			if((DataRadio.sBand>=65536)&&(DataRadio.sBand<=65538)){
				// The 65536 channel offset is removed only in bands 65536..65538. The result goes
				// into byte 12 as is, not reduced to a 1..6 preset.
				if (tempChannel >= 65536) {
					tempChannel -= 65536;
				}
			}
		  
			// Byte 3 always has bit 7 set on top of the high frequency byte. Bytes 13 and 14
			// repeat the frequency without that flag.
			CarBuffer1[3] = (0x80 |(( DataRadio.sFreq >> 8) & 0xff));                    
			CarBuffer1[4] = (DataRadio.sFreq % 256) & 0xff;                     
			CarBuffer1[11] = 0;                    
			CarBuffer1[12] = tempChannel;                    
			CarBuffer1[13] = (DataRadio.sFreq >> 8) & 0xff;       
			CarBuffer1[14] = (DataRadio.sFreq % 256) & 0xff;                     
			break;

		case 4:	//DVD
			tempChannel = DataDvd.sPlayTrack;
			// The DVD track is little-endian here, while apps 8/10 below send theirs big-endian.
			CarBuffer1[3] = tempChannel & 0xff;     
			CarBuffer1[4] = (tempChannel >> 8) & 0xff;         
			break;
		case 8:
		case 10:
		  
			tempChannel = DataMain.sTrack;
			CarBuffer1[3] = (tempChannel >> 8) & 0xff;      
			CarBuffer1[4] = tempChannel  & 0xff;                             
			break;
		}   
		CarBuffer2 = new int[17];                         
		CarBuffer2[0] = 0xe3;
		for (int i = 0; i < CarBuffer1.length; i++) {
			CarBuffer2[i + 1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu(CarBuffer2);                     

	}
	
	/**
	 * Sends only the CarDisSourceId4 source frame, with no detail frame.
	 */
	public static void CarDisNormal6(){

		CarDisSourceId4();
	}
	
	public static void CarDisNormal7(){
		// Frame 0xc0,7: CarDisSourceId3(int[]) resets and writes byte 2, then radio, DVD or media
		// fields follow.
		int[] CarBuffer1 = new int[9];    
		int[] CarBuffer2;    
		
		CarBuffer1[0] = 0xc0;             
		CarBuffer1[1] = 0x07;             

		CarDisSourceId3(CarBuffer1);

		switch (DataMain.sAppId) {
		case 1:			//RADIO
        	int tempChannel = DataRadio.sChannel;
			// Byte 3 is the band index: 0..2 for bands 65536..65538 and 3/4 for bands 0/1. It is
			// followed by the frequency high byte first.
			if (DataRadio.sBand == 65536) {
							if (tempChannel >= 65536) {
								tempChannel -= 65536;
							}
							CarBuffer1[3] = 0x00;
        	}else if (DataRadio.sBand == 65537) {
							if (tempChannel >= 65536) {
								tempChannel -= 65536;
							}
							CarBuffer1[3] = 0x01;
        	}else if (DataRadio.sBand == 65538) {
							if (tempChannel >= 65536) {
								tempChannel -= 65536;
							}
							CarBuffer1[3] = 0x02;
        	}else if (DataRadio.sBand == 0) {
							CarBuffer1[3] = 0x03;
        	}else if (DataRadio.sBand == 1) {
							CarBuffer1[3] = 0x04;
        	}
		  
			CarBuffer1[4] = (DataRadio.sFreq >>8 ) & 0xff;     				
			CarBuffer1[5] = DataRadio.sFreq & 0xff;
			break;
		case 4:	//	DVD
			// DVD frames use 0xff in bytes 3 and 8 around the track and time fields. For apps 8/10
			// byte 3 stays 0.
			CarBuffer1[3] = 0xff;     
			CarBuffer1[4] = (DataDvd.sPlayTrack >> 8) & 0xff;     				
			CarBuffer1[5] = DataDvd.sPlayTrack & 0xff;
			CarBuffer1[6] =  DataDvd.sPlayTime%3600/60;
			CarBuffer1[7] =  DataDvd.sPlayTime%3600%60;
			CarBuffer1[8] = 0xff;
			break;
		case 8:
		case 10:
		  
			CarBuffer1[4] = (DataMain.sTrack >> 8) & 0xff;     				
			CarBuffer1[5] = DataMain.sTrack & 0xff;          
			CarBuffer1[6] = DataMain.sPlayTime%3600/60;
			CarBuffer1[7] = DataMain.sPlayTime%3600%60;
			break;
		}   
		CarBuffer2 = new int[10];                         
		CarBuffer2[0] = 0xe3;
		for (int i = 0; i < CarBuffer1.length; i++) {
			CarBuffer2[i + 1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu(CarBuffer2);                     

	}
	
	public static void CarDisNormal8(){

		// Sends the CarDisSourceId5 frame first, then one detail frame chosen by the app.
		CarDisSourceId5();
		
		switch (DataMain.sAppId) {
		case 1:		//RADIO
        	int tempChannel = DataRadio.sChannel;
        	int[] CarBuffer1 = new int[6];     
        	int[] CarBuffer2;  
			CarBuffer1[0] = 0xc2;             
			CarBuffer1[1] = 0x04;             
			// Bands 0/1 give 0x11/0x12 and bands 65536..65538 give 1..3, followed by the frequency
			// low byte first and the 1..6 preset.
			switch(DataRadio.sBand){
        	case 0:
				CarBuffer1[2] = 0x11;              
				break;
        	case 1:
				CarBuffer1[2] = 0x12;              
				break;
        	case 65536:
        		CarBuffer1[2] =  0x01;
        		if (tempChannel >= 65536) {
						tempChannel -= 65536;
				}
				break;
        	case 65537:
	    		CarBuffer1[2] =  0x02;
    	    	if (tempChannel >= 65536) {
					tempChannel -= 65536;
				}
				break;
        	case 65538:
				CarBuffer1[2] =  0x03;
    			if (tempChannel >= 65536) {
					tempChannel -= 65536;
				}
				break;
			}
			
			CarBuffer1[3] = DataRadio.sFreq & 0xff;                    
			CarBuffer1[4] = (DataRadio.sFreq >> 8)& 0xff;       
			
			if (tempChannel%6== 0 && tempChannel != 0) {
				CarBuffer1[5] = 6;                    
			} else {
				CarBuffer1[5] = tempChannel%6;                     
			}

	
			CarBuffer2 = new int[7];                         
			CarBuffer2[0] = 0xe3;
			for (int i = 0; i < CarBuffer1.length; i++) {
				CarBuffer2[i + 1] = CarBuffer1[i];
			}
			ToolkitDev.writeMcu(CarBuffer2);              
			break;
			
		case	2:						// bt
    	    CarBuffer1 = new int[3];     
    		CarBuffer1[0] = 0xc5;             
    		CarBuffer1[1] = 0x01; 
    		// Phone states 2, 3 and 4 are sent reversed as 3, 2 and 1, and state 0 as 0. Other
    		// states leave byte 2 at 0.
    		switch(DataBt.sPhoneState){
    		case 0:
				CarBuffer1[2] = 0x00;
				break;
    		case 2:
	    		CarBuffer1[2] = 0x03;
				break;
      		case 3:
       			CarBuffer1[2] = 0x02;
				break;
      		case 4:
       			CarBuffer1[2] = 0x01;
				break;
    		}
	
    		CarBuffer2 = new int[4];                         
    		CarBuffer2[0] = 0xe3;
    		for (int i = 0; i < CarBuffer1.length; i++) {
    			CarBuffer2[i + 1] = CarBuffer1[i];

    		}
    		ToolkitDev.writeMcu(CarBuffer2);  
			break;

		case	4:			// dvd
    	    CarBuffer1 = new int[6];     
    		CarBuffer1[0] = 0xc3;             
    		CarBuffer1[1] = 0x04;             
			// Current track and then total, one byte each. Bytes 4 and 5 stay 0.
			CarBuffer1[2] = (DataDvd.sPlayTrack) & 0xff;
			CarBuffer1[3] = (DataDvd.sTotalTrack) & 0xff;
	
    		CarBuffer2 = new int[7];                         
    		CarBuffer2[0] = 0xe3;
    		for (int i = 0; i < CarBuffer1.length; i++) {
    			CarBuffer2[i + 1] = CarBuffer1[i];

    		}
    		ToolkitDev.writeMcu(CarBuffer2);  
			break;
		case 8:
		case 10:
    	    CarBuffer1 = new int[6];     
    		CarBuffer1[0] = 0xc3;             
    		CarBuffer1[1] = 0x04;             
			CarBuffer1[2] = (DataMain.sTrack) & 0xff;
			CarBuffer1[3] = (DataMain.sTrack>>8) & 0xff;
	
    		CarBuffer2 = new int[7];                         
    		CarBuffer2[0] = 0xe3;
    		for (int i = 0; i < CarBuffer1.length; i++) {
    			CarBuffer2[i + 1] = CarBuffer1[i];

    		}
    		ToolkitDev.writeMcu(CarBuffer2);  
			break;
		default:
    		// Unlisted apps get an all-zero 0xc3 frame.
    		ToolkitDev.writeMcu(0xe3,0xc3,0x04,0x00,0x00,0x00,0x00);
			break;
		}
	}
	
	public static void CarDisNormal9(){
		// Frame 0xc0,8. CarDisSourceId4(int[]) sets byte 2, and only radio adds fields, in bytes
		// 4..7.
		int[] CarBuffer1 = new int[10];    
		int[] CarBuffer2;    
		
		CarBuffer1[0] = 0xc0;             
		CarBuffer1[1] = 0x08;             

		CarDisSourceId4(CarBuffer1);

		switch (DataMain.sAppId) {
		case 1:	//RADIO
			int tempChannel = DataRadio.sChannel;
			// Band code: 1..3 for bands 65536..65538 and 0x11/0x12 for bands 0/1, then the
			// frequency low byte first and the 1..6 preset.
			if (DataRadio.sBand == 65536) {
				if (tempChannel >= 65536) {
					tempChannel -= 65536;
				}
				CarBuffer1[4] = 0x01;
			}else if (DataRadio.sBand == 65537) {
				if (tempChannel >= 65536) {
    				tempChannel -= 65536;
				}
    			CarBuffer1[4] = 0x02;
			}else if (DataRadio.sBand == 65538) {
				if (tempChannel >= 65536) {
					tempChannel -= 65536;
				}
    			CarBuffer1[4] = 0x03;
			}else if (DataRadio.sBand == 0) {
    			CarBuffer1[4] = 0x11;
			}else if (DataRadio.sBand == 1) {
    			CarBuffer1[4] = 0x12;
			}
			CarBuffer1[5] =  (DataRadio.sFreq ) & 0xff;     				
			CarBuffer1[6] =  (DataRadio.sFreq >> 8 )& 0xff;          
			if (tempChannel%6== 0 && tempChannel != 0) {
				CarBuffer1[7] = 6;                    
			} else {
				CarBuffer1[7] = tempChannel%6;                     
			}
			break;

		// DVD sends only the source byte written by CarDisSourceId4.
		case 4:	//dvd
			break;
		default:
			// Replaces the helper's byte 2 with 7 for every other app, so app 7's 16 from
			// CarDisSourceId4 is not sent.
			CarBuffer1[2] = 0x07;
			break;   
		}
		CarBuffer2 = new int[11];                         
		CarBuffer2[0] = 0xe3;
		for (int i = 0; i < CarBuffer1.length; i++) {
			CarBuffer2[i + 1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu(CarBuffer2);     
	}
	
	public static void CarDisNormal10(){

		int[] CarBuffer1 ;     
		int[] CarBuffer2;      
		
		// Sends the CarDisSourceId6 source frame first.
		CarDisSourceId6();
		
		switch (DataMain.sAppId) {
		case 1:	//RADIO
			CarBuffer1 = new int[6];     
    		CarBuffer1[0] = 0xc2;             
    		CarBuffer1[1] = 0x04;          
        	switch(DataRadio.sBand){
        	case 0:
				CarBuffer1[2] = 0x11;
				break;
        	case 1:
				CarBuffer1[2] = 0x12;
				break;
        	case 65536:
				CarBuffer1[2] =  0x01;
				break;
        	case 65537:
	    		CarBuffer1[2] =  0x02;
				break;
        	case 65538:
				CarBuffer1[2] =  0x03;
				break;
			}
		
			CarBuffer1[3] = DataRadio.sFreq& 0xff;                    
			CarBuffer1[4] = (DataRadio.sFreq>>8& 0xff);
			// Byte 5 is the raw channel with no 65536 offset removal and no modulo 6. Only 0 is
			// replaced by 6.
			CarBuffer1[5] = (DataRadio.sChannel);
			if(CarBuffer1[5] == 0x00 ){
				CarBuffer1[5] = 0x06;
			}
		
			CarBuffer2 = new int[7];                         
			CarBuffer2[0] = 0xe3;
			for (int i = 0; i < CarBuffer1.length; i++) {
				CarBuffer2[i + 1] = CarBuffer1[i];
			}

			ToolkitDev.writeMcu(CarBuffer2);  
			break;
			
		case 4:	//dvd
			CarBuffer1 = new int[8];     
    		CarBuffer1[0] = 0xc3;             
    		CarBuffer1[1] = 0x06;             
			// Tracks are sent as single unmasked values. Minutes are not reduced by hours here:
			// 3725 s gives 62 minutes and 5 seconds.
			CarBuffer1[2] = DataDvd.sTotalTrack;  
			CarBuffer1[3] = DataDvd.sPlayTrack;   
			
			CarBuffer1[6] = (DataDvd.sPlayTime /60);
			CarBuffer1[7] = (DataDvd.sPlayTime %60);
			
			CarBuffer2 = new int[9];                         
			CarBuffer2[0] = 0xe3;
			for (int i = 0; i < CarBuffer1.length; i++) {
				CarBuffer2[i + 1] = CarBuffer1[i];
			}

			ToolkitDev.writeMcu(CarBuffer2);  
			break;

		default:
    		// Unlisted apps get zeroed radio and media frames.
    		ToolkitDev.writeMcu(0xe3,0xc2,0x04,0x00,0x00,0x00,0x00);
    		ToolkitDev.writeMcu(0xe3,0xc3,0x06,0x00,0x00,0x00,0x00,0x00,0x00);
			break;
		}   
	}
	
	public static void CarDisNormal11() {
		// Frame 0x82,8: CarDisSourceId5(int[]) writes bytes 2/3, and only radio adds band,
		// frequency and preset in bytes 4..7.
		int[] CarBuffer1 = new int[10];    
		int[] CarBuffer2;    
		
		CarBuffer1[0] = 0x82;             
		CarBuffer1[1] = 0x08;             

		CarDisSourceId5(CarBuffer1);

		switch (DataMain.sAppId) {
		case 1:			//RADIO
    		int tempChannel = DataRadio.sChannel;
			// Band codes 1..3 for bands 65536..65538 and 0x11/0x12 for bands 0/1, with the
			// frequency low byte first.
			if (DataRadio.sBand == 65536) {
				if (tempChannel >= 65536) {
					tempChannel -= 65536;
				}
				CarBuffer1[4] = 0x01;
			}else if (DataRadio.sBand == 65537) {
				if (tempChannel >= 65536) {
					tempChannel -= 65536;
				}
				CarBuffer1[4] = 0x02;
			}else if (DataRadio.sBand == 65538) {
				if (tempChannel >= 65536) {
					tempChannel -= 65536;
				}
				CarBuffer1[4] = 0x03;
			}else if (DataRadio.sBand == 0) {
				CarBuffer1[4] = 0x11;
			}else if (DataRadio.sBand == 1) {
				CarBuffer1[4] = 0x12;
			}
		                
			CarBuffer1[5] =  (DataRadio.sFreq ) & 0xff;           				
			CarBuffer1[6] =  (DataRadio.sFreq >> 8 )& 0xff;           
			if (tempChannel%6== 0 && tempChannel != 0) {
				CarBuffer1[7] = 6;                    
			} else {
				CarBuffer1[7] = tempChannel%6;                      
			}
			break;
		}   
		CarBuffer2 = new int[11];                         
		CarBuffer2[0] = 0xe3;
		for (int i = 0; i < CarBuffer1.length; i++) {
			CarBuffer2[i + 1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu(CarBuffer2);                     
	}
	
	public static void CarDisNormal12(){
		// Frame 0x84,5. CarDisSourceId6(int[]) writes byte 2 and, for radio, the packed
		// band/preset byte 4. This method adds the frequency, or DVD/media detail.
		int[] CarBuffer1 = new int[7];     
		int[] CarBuffer2;     
		
		CarBuffer1[0] = 0x84;             
		CarBuffer1[1] = 0x05;             

		CarDisSourceId6(CarBuffer1);

		switch (DataMain.sAppId) {
		case 1:		//RADIO

			CarBuffer1[5] = (DataRadio.sFreq>>8) & 0xff;      				
			CarBuffer1[6] = DataRadio.sFreq & 0xff;                          
			break;

		case 4:		//DVD
			// DVD status in byte 3: play states 1 and 3 set 0x10, other states set 0x01, random
			// adds 0x04 and repeat adds 0x02.
			if(DataDvd.sPlayState==3||DataDvd.sPlayState==1){
				CarBuffer1[3] =(CarBuffer1[3] | (0x01 << 4));
			}else{
				CarBuffer1[3] = (CarBuffer1[3] | (0x01));
			}

			if(DataDvd.sRandom != 0){
				CarBuffer1[3] = CarBuffer1[3] | 0x04 ;     
			}
			if(DataDvd.sRepState != 0){
				CarBuffer1[3] = CarBuffer1[3] | 0x02 ;     
			}
			int tprg =DataDvd.sPlayTrack;
			// The OR with 0xC0 sets both top bits of byte 5 whatever the track value. Example:
			// track 5 at 65 s gives byte 5 = 0xC0|5 = 0xC5 and byte 6 = 1.
			int tprg1 = ((tprg >> 8) << 6) | 0xC0;

			CarBuffer1[4] = tprg;   
			CarBuffer1[5] =  (tprg1)|(DataDvd.sPlayTime%3600%60 & 0x3f);        
			CarBuffer1[6] = DataDvd.sPlayTime%3600/60;
			break;
		case 8:
		case 10:
			tprg =DataMain.sTrack;
			tprg1 = ((tprg >> 8) << 6) | 0xC0;

			CarBuffer1[4] = tprg;   
			CarBuffer1[5] =  (tprg1)|(DataMain.sPlayTime%3600%60 & 0x3f);        
			CarBuffer1[6] = DataMain.sPlayTime%3600/60;
			break;
		}

		CarBuffer2 = new int[8];                         
		CarBuffer2[0] = 0xe3;
		for (int i = 0; i < CarBuffer1.length; i++) {
			CarBuffer2[i + 1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu(CarBuffer2);                     
	}

	public static void CarDisNormal13(){
		// Frame 0xc0,6. CarDisSourceId7(int[]) writes bytes 2/3, and radio values are then sent as
		// packed BCD through HexToBcd.
		int[] CarBuffer1 = new int[8]; 
		CarBuffer1[0] = 0xc0;
		CarBuffer1[1] = 0x06;   
		CarDisSourceId7(CarBuffer1);

		switch (DataMain.sAppId) {
		case 1:			//RADIO
			int tempChannel = DataRadio.sChannel;
			int tprg;
			int tprg1;
			int temp;
			int tempfre = 0x00;
			// Bands outside 65536..65538 split the frequency into hundreds and remainder: 1530
			// gives 15 and 30, sent as 0x15 and 0x30.
			if((DataRadio.sBand<65536)||(DataRadio.sBand>65538)){
				tprg = DataRadio.sFreq/100;
				tprg1 = DataRadio.sFreq%100;
			}else{
				// Bands 65536..65538 use only the last four digits here and keep the ten-thousands
				// digit separately. Example: 10750 gives 7 and 50 (sent as 0x07, 0x50) with the
				// extra digit 1.
				tprg =DataRadio.sFreq%10000/100;
				tprg1 =DataRadio.sFreq%10000%100;
				if (DataRadio.sFreq >= 10000) {
					tempfre = DataRadio.sFreq/10000;
				}
				if (tempChannel >=65536) {
					tempChannel -= 65536;
				}
			}
			CarBuffer1[5] =  HexToBcd(tprg);               			
			CarBuffer1[6] =  HexToBcd(tprg1);     
			if (tempChannel % 6 == 0 && tempChannel != 0){
				temp = 6;
			}else{
				temp = tempChannel % 6;   
			}
			// Byte 4 combines the extra digit (shifted left 3) with the preset before BCD
			// conversion. Example: digit 1 and preset 3 give 11, which becomes 0x11. For 9850 with
			// channel 6 the result is 6, sent as 0x06.
			tprg1 = (tempfre << 3)|temp;
			CarBuffer1[4] = HexToBcd(tprg1&0xff);      
			break;
			
		case 4:		//DVD
			tprg =DataDvd.sPlayTrack;
			tprg1 = (tprg >> 8) & 0xff;
			// Track and total are each sent high byte first.
			CarBuffer1[4] = (tprg1&0xff);      					
			CarBuffer1[5] = (tprg&0xff);      
			tprg =DataDvd.sTotalTrack;
			tprg1 = (tprg >> 8) & 0xff;
			CarBuffer1[6] = (tprg1&0xff);      					
			CarBuffer1[7] = (tprg&0xff);      
		
			break;
			
		case 8:
		case 10:
			tprg =DataMain.sTrack;
			tprg1 = (tprg >> 8) & 0xff;
			CarBuffer1[4] = (tprg1&0xff);      					
			CarBuffer1[5] = (tprg&0xff);      
			tprg =DataMain.sTrackCnt;
			tprg1 = (tprg >> 8) & 0xff;
			CarBuffer1[6] = (tprg1&0xff);      					
			CarBuffer1[7] = (tprg&0xff);      
			break;
		}
		int[] CarBuffer2;   
		CarBuffer2 = new int[9];                         
		CarBuffer2[0] = 0xe3;
		for (int i = 0; i < CarBuffer1.length; i++) {
			CarBuffer2[i + 1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu(CarBuffer2);     
	}
	
	/**
	 * Packed BCD of the last two decimal digits: 47 becomes 0x47, and 123 keeps only 23, becoming
	 * 0x23.
	 */
	public static int HexToBcd(int IntData){
		return (((IntData % 100)/10)<< 4) | (IntData % 10);
	}

	public static void CarDisNormal14() {

	 // Frame 0x82,4: CarDisSourceId8(int[]) writes byte 2, bytes 3/4 hold a 16-bit value high byte
	 // first, and byte 5 stays 0.
	 int[] CarBuffer1=new int[6];
	 int[] CarBuffer2;  
	 CarBuffer1[0]=0x82;
	 CarBuffer1[1]=0x04;
	    
	 CarDisSourceId8(CarBuffer1);
	 
	        switch (DataMain.sAppId) {
	        case 1:			//RADIO
	        	// Bands 65536..65538 send the frequency divided by 10: 9850 gives 985, which is
	        	// 0x03,0xD9. Other bands send the raw value.
	        	if((DataRadio.sBand>=65536)&&(DataRadio.sBand<=65538)){
		            int freq=(DataRadio.sFreq)/10;
		            CarBuffer1[3] = ((freq>>8)&0xff);      					
		            CarBuffer1[4] = ((freq%256)&0xff);      
	        	}else{
		            CarBuffer1[3] = ((DataRadio.sFreq>>8)&0xff);      					
		            CarBuffer1[4] = ((DataRadio.sFreq%256)&0xff);      
	        	}
	            break;  
	        case 4:			//DVD
	            CarBuffer1[3] = (((DataDvd.sPlayTrack)>>8)&0xff);      					
	            CarBuffer1[4] = ((DataDvd.sPlayTrack%256)&0xff);                         
	            break;
	        // For the TV app (sAppId 6) the value sent is the TV channel.
	        case 6:		//TV
	            CarBuffer1[3] = (((DataTv.sChannel)>>8)&0xff);      					
	            CarBuffer1[4] = ((DataTv.sChannel%256)&0xff);                         
	            break;
	        case 8:
	        case 10:
	            CarBuffer1[3] = ((DataMain.sTrack>>8)&0xff);      					
	            CarBuffer1[4] = ((DataMain.sTrack%256)&0xff);                         
	            break;
	        }   
	        CarBuffer2 = new int[7];                         
	        CarBuffer2[0] = 0xe3;
	        for (int i = 0; i < CarBuffer1.length; i++) {
	            CarBuffer2[i + 1] = CarBuffer1[i];
	        }
	        ToolkitDev.writeMcu(CarBuffer2);                     
	}

	/**
	 * Builds the car display messages for the radio, DVD, main media and TV sources
	 * and sends them to the microcontroller.
	 */


	public static void CarDisNormal15() {
		int[] CarBuffer1;
		int[] CarBuffer2;
		int channel;

		// Sends the CarDisSourceId7 frame before the detail frame. Unlisted apps get only that
		// source frame.
		CarDisSourceId7();

		switch (DataMain.sAppId) {
		case 1:
			CarBuffer1 = new int[7];
			channel = DataRadio.sChannel;

			CarBuffer1[0] = 0x83;
			CarBuffer1[1] = 0x05;

			// Bands 0 and 1 both give 3, 65536 gives 1, and 65537 and 65538 both give 2.
			switch (DataRadio.sBand) {
			case 0:
				CarBuffer1[2] = 0x03;
				break;
			case 1:
				CarBuffer1[2] = 0x03;
				break;
			case 65536:
				CarBuffer1[2] = 0x01;
				if (channel >= 65536) {
					channel = channel - 65536;
				}
				break;
			case 65537:
				CarBuffer1[2] = 0x02;
				if (channel >= 65536) {
					channel = channel - 65536;
				}
				break;
			case 65538:
				CarBuffer1[2] = 0x02;
				if (channel >= 65536) {
					channel = channel - 65536;
				}
				break;
			default:
				break;
			}

			CarBuffer1[3] = (DataRadio.sFreq >> 8) & 0xff;
			CarBuffer1[4] = DataRadio.sFreq & 0xff;

			// preset number 1..6
			if (((channel % 6) == 0) && (channel != 0)) {
				CarBuffer1[5] = 6;
			} else {
				CarBuffer1[5] = channel % 6;
			}
			// Bit 7 of byte 6 carries the stereo flag. Byte 6 is otherwise always 0.
			if (DataRadio.sStereo != 0) {
				CarBuffer1[6] |= 0x80;
			} else {
				CarBuffer1[6] = CarBuffer1[6] & 0x00;
			}

			// The output length follows the payload length, so resizing the payload cannot leave
			// the copy out of step.
			CarBuffer2 = new int[CarBuffer1.length + 1];
			CarBuffer2[0] = 0xE3;
			for (int i = 0; i < CarBuffer1.length; i++) {
				CarBuffer2[i + 1] = CarBuffer1[i];
			}

			ToolkitDev.writeMcu(CarBuffer2);

			break;
		case 4:
			CarBuffer1 = new int[14];
			CarBuffer1[0] = 0x84;
			CarBuffer1[1] = 0x0c;

			// All DVD numbers are packed BCD: track 123 gives 0x01 and 0x23, and time 3725 s gives
			// 0x01, 0x02, 0x05 as hours, minutes and seconds. Bytes 2..5 stay 0.
			CarBuffer1[6] = HexToBcd(DataDvd.sPlayTrack / 100);
			CarBuffer1[7] = HexToBcd(DataDvd.sPlayTrack % 100);

			CarBuffer1[8] = HexToBcd(DataDvd.sPlayTime / 3600);
			CarBuffer1[9] = HexToBcd(DataDvd.sPlayTime % 3600 / 60);
			CarBuffer1[10] = HexToBcd(DataDvd.sPlayTime % 3600 % 60);

			CarBuffer1[11] = 0xff;

			CarBuffer1[12] = HexToBcd(DataDvd.sTotalTrack / 100);
			CarBuffer1[13] = HexToBcd(DataDvd.sTotalTrack % 100);

			CarBuffer2 = new int[CarBuffer1.length + 1];
			CarBuffer2[0] = 0xE3;
			for (int i = 0; i < CarBuffer1.length; i++) {
				CarBuffer2[i + 1] = CarBuffer1[i];
			}

			ToolkitDev.writeMcu(CarBuffer2);

			break;
		case 8:
		case 10:
			CarBuffer1 = new int[13];
			// Media frame 0x85 with the same BCD fields as DVD but one position earlier, and
			// total-track BCD in bytes 7/8.
			CarBuffer1[0] = 0x85;
			CarBuffer1[1] = 0x0b;

			CarBuffer1[5] = HexToBcd(DataMain.sTrack / 100);
			CarBuffer1[6] = HexToBcd(DataMain.sTrack % 100);

			CarBuffer1[7] = HexToBcd(DataMain.sTrackCnt / 100);
			CarBuffer1[8] = HexToBcd(DataMain.sTrackCnt % 100);

			CarBuffer1[9] = HexToBcd(DataMain.sPlayTime / 3600);
			CarBuffer1[10] = HexToBcd(DataMain.sPlayTime % 3600 / 60);
			CarBuffer1[11] = HexToBcd(DataMain.sPlayTime % 3600 % 60);

			CarBuffer1[12] = 0xff;

			CarBuffer2 = new int[CarBuffer1.length + 1];
			CarBuffer2[0] = 0xE3;
			for (int i = 0; i < CarBuffer1.length; i++) {
				CarBuffer2[i + 1] = CarBuffer1[i];
			}

			ToolkitDev.writeMcu(CarBuffer2);

			break;
		default:
			break;
		}

	}

	public static void CarDisNormal16() {
		// Frame 0x82,4 with CarDisSourceId9(int[]) in byte 2 and a 16-bit value high byte first in
		// bytes 3/4.
		int[] CarBuffer1 = new int[6];
		int[] CarBuffer2;

		CarBuffer1[0] = 0x82;
		CarBuffer1[1] = 0x04;

		CarDisSourceId9(CarBuffer1);

		switch (DataMain.sAppId) {
		case 1:
			if ((DataRadio.sBand >= 65536) && (DataRadio.sBand <= 65538)) {
				// Bands 65536..65538 send the frequency divided by 10 (9850 gives 985). Other
				// bands send it raw.
				CarBuffer1[3] = (DataRadio.sFreq / 10 >> 8) & 0xff;
				CarBuffer1[4] = (DataRadio.sFreq / 10) & 0xff;
			} else {
				CarBuffer1[3] = (DataRadio.sFreq >> 8) & 0xff;
				CarBuffer1[4] = DataRadio.sFreq & 0xff;
			}
			break;
		case 4:
			CarBuffer1[3] = (DataDvd.sPlayTrack >> 8) & 0xff;
			CarBuffer1[4] = DataDvd.sPlayTrack & 0xff;
			break;
		case 8:
		case 10:
			CarBuffer1[3] = (DataMain.sTrack >> 8) & 0xff;
			CarBuffer1[4] = (DataMain.sTrack) & 0xff;
			break;
		case 6:
			// TV type 1 sends its channel in byte 4. Other TV types send 0,0.
			if (DataTv.sTvType == 1) {
				CarBuffer1[3] = 0;
				CarBuffer1[4] = DataTv.sChannel;
			} else {
				CarBuffer1[3] = 0;
				CarBuffer1[4] = 0;
			}
			break;
		default:
			break;
		}

		CarBuffer2 = new int[CarBuffer1.length + 1];
		CarBuffer2[0] = 0xE3;
		for (int i = 0; i < CarBuffer1.length; i++) {
			CarBuffer2[i + 1] = CarBuffer1[i];
		}

		ToolkitDev.writeMcu(CarBuffer2);

	}

	public static void CarDisNormal17() {
		int[] CarBuffer1;
		int[] CarBuffer2;
		// Frame 0x90,0x1f with a 31-byte body. CarDisSourceId10(int[]) sets byte 2. Text
		// characters go at even indexes from 4 onward, and the odd byte after each character is
		// left 0.
		CarBuffer1 = new int[33];
		CarBuffer1[0] = 0x90;
		CarBuffer1[1] = 0x1f;

		CarDisSourceId10(CarBuffer1);

		switch (DataMain.sAppId) {
		case 1:
			if (DataRadio.sBand == 65536) {
				CarBuffer1[4] = 'F';
				CarBuffer1[6] = '1';
			} else if (DataRadio.sBand == 65537) {
				CarBuffer1[4] = 'F';
				CarBuffer1[6] = '2';
			} else if (DataRadio.sBand == 65538) {
				CarBuffer1[4] = 'F';
				CarBuffer1[6] = '3';
			} else if (DataRadio.sBand == 0) {
				CarBuffer1[4] = 'A';
				CarBuffer1[6] = '1';
			} else if (DataRadio.sBand == 1) {
				CarBuffer1[4] = 'A';
				CarBuffer1[6] = '2';
			}

			CarBuffer1[8] = ' ';

			// Bands 65536..65538 always print five digits with a decimal point, keeping a leading
			// zero: 9850 gives 098.50 followed by the unit characters.
			if ((DataRadio.sBand >= 65536) && (DataRadio.sBand <= 65538)) {
				CarBuffer1[10] = (DataRadio.sFreq / 10000) + 48;
				CarBuffer1[12] = ((DataRadio.sFreq / 1000) % 10) + 48;
				CarBuffer1[14] = ((DataRadio.sFreq / 100) % 10) + 48;
				CarBuffer1[16] = '.';

				CarBuffer1[18] = ((DataRadio.sFreq / 10) % 10) + 48;
				CarBuffer1[20] = (DataRadio.sFreq % 10) + 48;

				CarBuffer1[22] = 'M';
				CarBuffer1[24] = 'h';
				CarBuffer1[26] = 'z';
			} else {
				// Other bands print four digits with leading zeros kept, followed by the unit
				// characters.
				CarBuffer1[10] = ((DataRadio.sFreq / 1000) % 10) + 48;
				CarBuffer1[12] = ((DataRadio.sFreq / 100) % 10) + 48;
				CarBuffer1[14] = ((DataRadio.sFreq / 10) % 10) + 48;
				CarBuffer1[16] = (DataRadio.sFreq % 10) + 48;
				CarBuffer1[18] = 'K';
				CarBuffer1[20] = 'h';
				CarBuffer1[22] = 'z';
			}
			break;
		case 4:
			if (DataDvd.sDeviceType == 1) {
				CarBuffer1[4] = 'D';
				CarBuffer1[6] = 'V';
				CarBuffer1[8] = 'D';
			} else if (DataDvd.sDeviceType == 2) {
				CarBuffer1[4] = 'S';
				CarBuffer1[6] = 'D';
				CarBuffer1[8] = ' ';
			} else if (DataDvd.sDeviceType == 3) {
				CarBuffer1[4] = 'M';
				CarBuffer1[6] = 'P';
				CarBuffer1[8] = '3';
			}

			CarBuffer1[10] = ' ';
			// Minutes and seconds are each printed as three digits: 125 s gives 002:005.
			CarBuffer1[12] = DataDvd.sPlayTime % 3600 / 60 / 100 + 48;
			CarBuffer1[14] = DataDvd.sPlayTime % 3600 / 60 / 10 % 10 + 48;
			CarBuffer1[16] = DataDvd.sPlayTime % 3600 / 60 % 10 + 48;
			CarBuffer1[18] = ':';
			CarBuffer1[20] = DataDvd.sPlayTime % 3600 % 60 / 100 + 48;
			CarBuffer1[22] = DataDvd.sPlayTime % 3600 % 60 / 10 % 10 + 48;
			CarBuffer1[24] = DataDvd.sPlayTime % 3600 % 60 % 10 + 48;
			break;
		case 8:
		case 10:
			CarBuffer1[4] = 'M';
			CarBuffer1[6] = 'P';
			CarBuffer1[8] = '3';

			CarBuffer1[10] = ' ';
			CarBuffer1[12] = DataMain.sPlayTime % 3600 / 60 / 100 + 48;
			CarBuffer1[14] = DataMain.sPlayTime % 3600 / 60 / 10 % 10 + 48;
			CarBuffer1[16] = DataMain.sPlayTime % 3600 / 60 % 10 + 48;
			CarBuffer1[18] = ':';
			CarBuffer1[20] = DataMain.sPlayTime % 3600 % 60 / 100 + 48;
			CarBuffer1[22] = DataMain.sPlayTime % 3600 % 60 / 10 % 10 + 48;
			CarBuffer1[24] = DataMain.sPlayTime % 3600 % 60 % 10 + 48;

			break;
		case 5:
			CarBuffer1[4] = 'A';
			CarBuffer1[6] = 'U';
			CarBuffer1[8] = 'X';
			break;
		case 6:
			if (DataTv.sTvType == 1) {
				// For TV type 1 the raw channel number is written into byte 4 rather than as text.
				CarBuffer1[3] = 0;
				CarBuffer1[4] = DataTv.sChannel;
			} else {
				CarBuffer1[3] = 0;
				CarBuffer1[4] = 0;
			}
			break;
		case 13:
			CarBuffer1[4] = 'C';
			CarBuffer1[6] = ' ';
			CarBuffer1[8] = 'D';
			break;
		default:
			break;
		}

		CarBuffer2 = new int[CarBuffer1.length + 1];
		CarBuffer2[0] = 0xE3;
		for (int i = 0; i < CarBuffer1.length; i++) {
			CarBuffer2[i + 1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu(CarBuffer2);

	}

	public static void CarDisNormal18() {
		int[] CarBuffer1;
		int[] CarBuffer2;

		// Frame 0x90,0x21: the same character layout as CarDisNormal17 plus a 16-bit numeric value
		// in bytes 33/34. CarDisSourceId11(int[]) sets byte 2.
		CarBuffer1 = new int[35];
		CarBuffer1[0] = 0x90;
		CarBuffer1[1] = 0x21;

		CarDisSourceId11(CarBuffer1);

		switch (DataMain.sAppId) {
		case 1:
			if (DataRadio.sBand == 65536) {
				CarBuffer1[4] = 'F';
				CarBuffer1[6] = 'M';
				CarBuffer1[8] = '1';
			} else if (DataRadio.sBand == 65537) {
				CarBuffer1[4] = 'F';
				CarBuffer1[6] = 'M';
				CarBuffer1[8] = '2';
			} else if (DataRadio.sBand == 65538) {
				CarBuffer1[4] = 'F';
				CarBuffer1[6] = 'M';
				CarBuffer1[8] = '3';
			} else if (DataRadio.sBand == 0) {
				CarBuffer1[4] = 'A';
				CarBuffer1[6] = 'M';
				CarBuffer1[8] = '1';
			} else if (DataRadio.sBand == 1) {
				CarBuffer1[4] = 'A';
				CarBuffer1[6] = 'M';
				CarBuffer1[8] = '2';
			}

			CarBuffer1[10] = ' ';

			if ((DataRadio.sBand >= 65536) && (DataRadio.sBand <= 65538)) {
				// Leading zeros are dropped in bands 65536..65538: 9850 gives 98.50 and 10750
				// gives 107.50, each followed by a space and the unit. The unit therefore starts
				// at a different index in the two cases.
				if ((DataRadio.sFreq / 10000) != 0) {
					CarBuffer1[12] = (DataRadio.sFreq / 10000) + 48;
					CarBuffer1[14] = ((DataRadio.sFreq / 1000) % 10) + 48;
					CarBuffer1[16] = ((DataRadio.sFreq / 100) % 10) + 48;
					CarBuffer1[18] = '.';

					CarBuffer1[20] = ((DataRadio.sFreq / 10) % 10) + 48;
					CarBuffer1[22] = (DataRadio.sFreq % 10) + 48;

					CarBuffer1[24] = ' ';
					CarBuffer1[26] = 'M';
					CarBuffer1[28] = 'h';
					CarBuffer1[30] = 'z';
				} else {
					CarBuffer1[12] = ((DataRadio.sFreq / 1000) % 10) + 48;
					CarBuffer1[14] = ((DataRadio.sFreq / 100) % 10) + 48;
					CarBuffer1[16] = '.';

					CarBuffer1[18] = ((DataRadio.sFreq / 10) % 10) + 48;
					CarBuffer1[20] = (DataRadio.sFreq % 10) + 48;

					CarBuffer1[22] = ' ';
					CarBuffer1[24] = 'M';
					CarBuffer1[26] = 'h';
					CarBuffer1[28] = 'z';
				}
			} else {
				// In other bands only a zero thousands digit is dropped: 531 gives 531 and 1530
				// gives 1530.
				if (((DataRadio.sFreq / 1000) % 10) != 0) {
					CarBuffer1[12] = ((DataRadio.sFreq / 1000) % 10) + 48;
					CarBuffer1[14] = ((DataRadio.sFreq / 100) % 10) + 48;
					CarBuffer1[16] = ((DataRadio.sFreq / 10) % 10) + 48;
					CarBuffer1[18] = (DataRadio.sFreq % 10) + 48;

					CarBuffer1[20] = ' ';
					CarBuffer1[22] = 'K';
					CarBuffer1[24] = 'h';
					CarBuffer1[26] = 'z';
				} else {
					CarBuffer1[12] = ((DataRadio.sFreq / 100) % 10) + 48;
					CarBuffer1[14] = ((DataRadio.sFreq / 10) % 10) + 48;
					CarBuffer1[16] = (DataRadio.sFreq % 10) + 48;

					CarBuffer1[18] = ' ';
					CarBuffer1[20] = 'K';
					CarBuffer1[22] = 'h';
					CarBuffer1[24] = 'z';
				}
			}

			// The numeric copy in bytes 33/34 is divided by 10 in bands 65536..65538, like the
			// frequency in CarDisNormal16.
			if ((DataRadio.sBand >= 65536) && (DataRadio.sBand <= 65538)) {
				CarBuffer1[33] = ((DataRadio.sFreq / 10) >> 8) & 0xff;
				CarBuffer1[34] = (DataRadio.sFreq / 10) & 0xff;
			} else {
				CarBuffer1[33] = (DataRadio.sFreq >> 8) & 0xff;
				CarBuffer1[34] = DataRadio.sFreq & 0xff;
			}
			break;
		case 4:
			if (DataDvd.sDeviceType == 1) {
				CarBuffer1[4] = 'D';
				CarBuffer1[6] = 'V';
				CarBuffer1[8] = 'D';
			} else if (DataDvd.sDeviceType == 2) {
				CarBuffer1[4] = 'S';
				CarBuffer1[6] = 'D';
				CarBuffer1[8] = ' ';
			} else if (DataDvd.sDeviceType == 3) {
				CarBuffer1[4] = 'U';
				CarBuffer1[6] = 'S';
				CarBuffer1[8] = 'B';
			}

			CarBuffer1[10] = ' ';
			CarBuffer1[12] = DataDvd.sPlayTime % 3600 / 60 / 100 + 48;
			CarBuffer1[14] = DataDvd.sPlayTime % 3600 / 60 / 10 % 10 + 48;
			CarBuffer1[16] = DataDvd.sPlayTime % 3600 / 60 % 10 + 48;
			CarBuffer1[18] = ':';
			CarBuffer1[20] = DataDvd.sPlayTime % 3600 % 60 / 100 + 48;
			CarBuffer1[22] = DataDvd.sPlayTime % 3600 % 60 / 10 % 10 + 48;
			CarBuffer1[24] = DataDvd.sPlayTime % 3600 % 60 % 10 + 48;

			break;
		case 8:
		case 10:
			CarBuffer1[4] = 'M';
			CarBuffer1[6] = 'P';
			CarBuffer1[8] = '3';

			CarBuffer1[10] = ' ';
			CarBuffer1[12] = DataMain.sPlayTime % 3600 / 60 / 100 + 48;
			CarBuffer1[14] = DataMain.sPlayTime % 3600 / 60 / 10 % 10 + 48;
			CarBuffer1[16] = DataMain.sPlayTime % 3600 / 60 % 10 + 48;
			CarBuffer1[18] = ':';
			CarBuffer1[20] = DataMain.sPlayTime % 3600 % 60 / 100 + 48;
			CarBuffer1[22] = DataMain.sPlayTime % 3600 % 60 / 10 % 10 + 48;
			CarBuffer1[24] = DataMain.sPlayTime % 3600 % 60 % 10 + 48;

			// Apps 8/10 also put the track number in bytes 33/34.
			CarBuffer1[33] = (DataMain.sTrack >> 8) & 0xff;
			CarBuffer1[34] = (DataMain.sTrack) & 0xff;
			break;
		case 2:
			CarBuffer1[4] = 'B';
			CarBuffer1[6] = 'T';
			CarBuffer1[8] = ' ';
			CarBuffer1[10] = 'P';
			CarBuffer1[12] = 'h';
			CarBuffer1[14] = 'o';
			CarBuffer1[16] = 'n';
			CarBuffer1[18] = 'e';
			break;
		case 5:
			CarBuffer1[4] = 'A';
			CarBuffer1[6] = 'U';
			CarBuffer1[8] = 'X';
			break;
		case 13:
			CarBuffer1[4] = 'C';
			CarBuffer1[6] = 'D';
			break;
		case 3:
			CarBuffer1[4] = 'B';
			CarBuffer1[6] = 'T';
			CarBuffer1[8] = ' ';
			CarBuffer1[10] = 'M';
			CarBuffer1[12] = 'u';
			CarBuffer1[14] = 's';
			CarBuffer1[16] = 'i';
			CarBuffer1[18] = 'c';
			break;
		default:
			break;
		}

		CarBuffer2 = new int[CarBuffer1.length + 1];
		CarBuffer2[0] = 0xE3;
		for (int i = 0; i < CarBuffer1.length; i++) {
			CarBuffer2[i + 1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu(CarBuffer2);

	}

	public static void CarDisNormal19() {
		int[] CarBuffer1;
		int[] CarBuffer2;

		// Frame 0xC0,8: CarDisSourceId12(int[]) writes bytes 2/3, which may be the carlink
		// override, and detail starts at byte 4.
		CarBuffer1 = new int[10];
		CarBuffer1[0] = 0xC0;
		CarBuffer1[1] = 0x08;

		CarDisSourceId12(CarBuffer1);

		switch (DataMain.sAppId) {
		case 1:
			if (DataRadio.sBand == 65536) {
				CarBuffer1[4] = 0x01;
			} else if (DataRadio.sBand == 65537) {
				CarBuffer1[4] = 0x02;
			} else if (DataRadio.sBand == 65538) {
				CarBuffer1[4] = 0x03;
			} else if (DataRadio.sBand == 0) {
				CarBuffer1[4] = 0x11;
			} else if (DataRadio.sBand == 1) {
				CarBuffer1[4] = 0x12;
			}
			// Radio frequency goes low byte first, and the raw channel goes in byte 7 with no
			// offset removal or modulo.
			CarBuffer1[5] = DataRadio.sFreq & 0xff;
			CarBuffer1[6] = (DataRadio.sFreq >> 8) & 0xff;
			CarBuffer1[7] = DataRadio.sChannel;
			break;
		case 4:
			CarBuffer1[4] = 0x00;
			CarBuffer1[5] = DataDvd.sPlayTrack;
			CarBuffer1[6] = DataDvd.sTotalTrack;
			CarBuffer1[7] = DataDvd.sPlayTime / 3600;
			CarBuffer1[8] = DataDvd.sPlayTime % 3600 / 60;
			CarBuffer1[9] = DataDvd.sPlayTime % 3600 % 60;
			break;
		// App 3 shares the media layout, so its fields come from DataMain track data.
		case 3:
		case 8:
		case 10:
			CarBuffer1[4] = 0x00;
			CarBuffer1[5] = DataMain.sTrack;
			CarBuffer1[6] = DataMain.sTrackCnt;
			CarBuffer1[7] = DataMain.sPlayTime / 3600;
			CarBuffer1[8] = DataMain.sPlayTime % 3600 / 60;
			CarBuffer1[9] = DataMain.sPlayTime % 3600 % 60;
			break;
		default:
			break;
		}
		CarBuffer2 = new int[CarBuffer1.length + 1];
		CarBuffer2[0] = 0xE3;
		for (int i = 0; i < CarBuffer1.length; i++) {
			CarBuffer2[i + 1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu(CarBuffer2);
		
	}

	/*
	 * Builds and sends the car display frames for the different audio sources.
	 */


    public static void CarDisNormal20() {
        int[] CarBuffer1 = new int[7];
        CarBuffer1[0] = 0x84;
        CarBuffer1[1] = 5;
        // CarDisSourceId13 sets byte 2. For radio the code below overwrites bytes 0..3 anyway,
        // setting byte 2 to 1. Apps without a case send only the header and source byte.
        CarDisSourceId13(CarBuffer1);

        switch (DataMain.sAppId) {
            case 1:
                CarBuffer1[0] = 0x84;
                CarBuffer1[1] = 5;
                CarBuffer1[2] = 1;
                CarBuffer1[3] = 0;
                int t = DataRadio.sChannel;
                if (DataRadio.sBand == 65536)
                {
                    CarBuffer1[4] = 0;
                    if (t >= 65536) t -= 65536;
                }
                else if (DataRadio.sBand == 65537)
                {
                    CarBuffer1[4] = 1;
                    if (t >= 65536) t -= 65536;
                }
                else if (DataRadio.sBand == 65538)
                {
                    CarBuffer1[4] = 2;
                    if (t >= 65536) t -= 65536;
                }
                else if (DataRadio.sBand == 0)
                {
                    CarBuffer1[4] = 3;
                }
                else if (DataRadio.sBand == 1)
                {
                    CarBuffer1[4] = 4;
                }
                // 0x30 is 6<<3, so nonzero multiples of 6 put preset 6 above the band index.
                // Example: band 65537 with channel 65540 gives 4, so byte 4 = 1|(4<<3) = 0x21.
                if (t % 6 == 0 && t != 0) CarBuffer1[4] |= 0x30;
                else CarBuffer1[4] |= (t % 6) << 3;
                CarBuffer1[5] = (DataRadio.sFreq >> 8) & 0xFF;
                CarBuffer1[6] = DataRadio.sFreq & 0xFF;
                break;
            case 4:
                CarBuffer1[3] = 0x23;
                CarBuffer1[4] = DataDvd.sPlayTrack & 0xFF;
                t = (DataDvd.sPlayTrack >> 8) & 0xFF;
                // Bits 8..9 of the track go into the top of byte 5 above the seconds, and byte 6
                // holds the minutes.
                CarBuffer1[5] = ((t & 3) << 6) | (DataDvd.sPlayTime % 3600) % 60;
                CarBuffer1[6] = (DataDvd.sPlayTime % 3600) / 60;
                break;
            case 8:
            case 10:
                CarBuffer1[3] = 3;

                CarBuffer1[4] = (DataMain.sTrack & 0xFF);

                t = (DataMain.sTrack >> 8) & 0xFF;

                CarBuffer1[5] = ((t & 3) << 6) | (DataMain.sPlayTime % 3600) % 60;

                CarBuffer1[6] = (DataMain.sPlayTime % 3600) / 60;
                break;
        }
        int[] buffer = new int[8];
        buffer[0] = 0xE3;
        for (int i = 0; i < CarBuffer1.length; i++) buffer[i + 1] = CarBuffer1[i];
        ToolkitDev.writeMcu(buffer);
    }

    public static void CarDisNormal21() {
        int[] CarBuffer1 = new int[7];
        CarBuffer1[0] = 0x84;
        CarBuffer1[1] = 5;
        // Sends the no-argument CarDisSourceId8 frame. Apps other than radio and DVD then send
        // this 0x84,5 buffer with zero detail.
        CarDisSourceId8();

        switch (DataMain.sAppId) {
            case 1:
                CarBuffer1[0] = 0x91;
                CarBuffer1[1] = 4;
                int t1 = DataRadio.sChannel;
                int t2;
                if (DataRadio.sBand >= 65536 && DataRadio.sBand <= 65538) {

                    if (t1 >= 65536) t1 -= 65536;
                    CarBuffer1[2] = 0;
                    // Frequencies become step indexes: in bands 65536..65538, 9850 gives
                    // (9850-8750)/10+1 = 111; otherwise 1530 gives (1530-522)/9+1 = 113. The index
                    // is sent high byte first.
                    t2 = (DataRadio.sFreq - 8750) / 10 + 1;
                } else {
                    CarBuffer1[2] = 1;
                    t2 = (DataRadio.sFreq - 522) / 9 + 1;
                }
                CarBuffer1[3] = (t2 >> 8) & 0xFF;
                CarBuffer1[4] = t2 & 0xFF;

                if (t1 % 6 == 0 && t1 != 0) {
                    CarBuffer1[5] = 6;
                } else {
                    CarBuffer1[5] = t1 % 6;
                }
                break;
            case 4:
                CarBuffer1[0] = 0x92;
                CarBuffer1[1] = 3;
                // Track numbers of 255 and above are sent as 0xFF.
                if (DataDvd.sPlayTrack >= 255) {
                    CarBuffer1[2] = 0xFF;
                } else {
                    CarBuffer1[2] = DataDvd.sPlayTrack & 0xFF;
                }
                CarBuffer1[3] = (DataDvd.sPlayTime % 3600) / 60 & 0xFF;
                CarBuffer1[4] = (DataDvd.sPlayTime % 3600) % 60 & 0xFF;
                break;
        }

        int[] buffer = new int[8];
        buffer[0] = 0xE3;
        for (int i = 0; i < CarBuffer1.length; i++) buffer[i + 1] = CarBuffer1[i];
        ToolkitDev.writeMcu(buffer);
    }

    public static void CarDisNormal22() {
        // Frame 0xC0,9: CarDisSourceId14(int[]) sets byte 2, and radio or media detail starts at
        // byte 3. DVD sends only the source byte.
        int[] CarBuffer1 = new int[11];
        CarBuffer1[0] = 0xC0;
        CarBuffer1[1] = 9;
        CarDisSourceId14(CarBuffer1);

        switch (DataMain.sAppId) {
            case 1:
                int t1 = DataRadio.sChannel;
                int t2 = DataRadio.sFreq;
                if (DataRadio.sBand == 65536)
                {
                    CarBuffer1[3] = 1;
                    if (t1 >= 65536) t1 -= 65536;
                }
                else if (DataRadio.sBand == 65537)
                {
                    CarBuffer1[3] = 2;
                    if (t1 >= 65536) t1 -= 65536;
                }
                else if (DataRadio.sBand == 65538)
                {
                    CarBuffer1[3] = 3;
                    if (t1 >= 65536) t1 -= 65536;
                }
                else if (DataRadio.sBand == 0)
                {
                    CarBuffer1[3] = 0x11;
                }
                else if (DataRadio.sBand == 1)
                {
                    CarBuffer1[3] = 0x12;
                }
                CarBuffer1[4] = t2 & 0xFF;
                CarBuffer1[5] = (t2 >> 8) & 0xFF;
                if (t1 % 6 == 0 && t1 != 0) {
                    CarBuffer1[6] = 6;
                } else {
                    CarBuffer1[6] = t1 % 6;
                }
                break;
            case 8:
            case 10:
                // Media counts go high byte first, followed by hours, minutes and seconds.
                CarBuffer1[3] = (DataMain.sTrackCnt >> 8) & 0xFF;
                CarBuffer1[4] = DataMain.sTrackCnt & 0xFF;
                CarBuffer1[5] = (DataMain.sTrack >> 8) & 0xFF;
                CarBuffer1[6] = DataMain.sTrack & 0xFF;
                CarBuffer1[7] = DataMain.sPlayTime / 3600;
                CarBuffer1[8] = (DataMain.sPlayTime % 3600) / 60;
                CarBuffer1[9] = (DataMain.sPlayTime % 3600) % 60;
                break;
        }
        int[] buffer = new int[12];
        buffer[0] = 0xE3;
        for (int i = 0; i < CarBuffer1.length; i++) buffer[i + 1] = CarBuffer1[i];
        ToolkitDev.writeMcu(buffer);
    }

    public static void CarDisNormal23() {
        // Frame 0xC0,8 with CarDisSourceId15(int[]) in byte 2. Radio sets byte 3 to 1; the listed
        // non-radio apps set it to 0, which it already is.
        int[] CarBuffer1 = new int[10];
        CarBuffer1[0] = 0xC0;
        CarBuffer1[1] = 8;
        CarDisSourceId15(CarBuffer1);

        switch (DataMain.sAppId) {
            case 1:
                CarBuffer1[3] = 1;
                int t1 = DataRadio.sChannel;
                int t2 = DataRadio.sFreq;
                if (DataRadio.sBand == 65536)
                {
                    CarBuffer1[4] = 1;
                    if (t1 >= 65536) t1 -= 65536;
                }
                else if (DataRadio.sBand == 65537)
                {
                    CarBuffer1[4] = 2;
                    if (t1 >= 65536) t1 -= 65536;
                }
                else if (DataRadio.sBand == 65538)
                {
                    CarBuffer1[4] = 3;
                    if (t1 >= 65536) t1 -= 65536;
                }
                else if (DataRadio.sBand == 0)
                {
                    CarBuffer1[4] = 0x11;
                }
                else if (DataRadio.sBand == 1)
                {
                    CarBuffer1[4] = 0x12;
                }
                // Frequency low byte first, then the 1..6 preset, then two zero bytes.
                CarBuffer1[5] = t2 & 0xFF;
                CarBuffer1[6] = (t2 >> 8) & 0xFF;
                if (t1 % 6 == 0 && t1 != 0) {
                    CarBuffer1[7] = 6;
                } else {
                    CarBuffer1[7] = t1 % 6;
                }
                CarBuffer1[8] = 0;
                CarBuffer1[9] = 0;
                break;
            case 4:
                CarBuffer1[3] = 0;
                break;
            case 8:
            case 10:
                CarBuffer1[3] = 0;
                break;
            case 0:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 11:
            case 12:
            case 13:
                CarBuffer1[3] = 0;
                break;
        }
        int[] buffer = new int[11];
        buffer[0] = 0xE3;
        for (int i = 0; i < CarBuffer1.length; i++) buffer[i + 1] = CarBuffer1[i];
        ToolkitDev.writeMcu(buffer);
    }

    public static void CarDisNormal24() {
        int[] CarBuffer1 = new int[6];
        CarBuffer1[0] = 0x83;
        CarBuffer1[1] = 4;
        // Frame 0x83,4 with CarDisSourceId16(int[]) in byte 2. Only radio adds detail.
        CarDisSourceId16(CarBuffer1);

        switch (DataMain.sAppId) {
            case 1:
                int tFreq = DataRadio.sFreq;
                if (DataRadio.sBand >= 65536
                        && DataRadio.sBand <= 65538) {
                    CarBuffer1[3] = 1;
                    // Bands 65536..65538 send a single step index: 9850 gives (9850-8750)/10 =
                    // 110, and byte 5 is 0. Other bands send the raw frequency high byte first.
                    CarBuffer1[4] = (tFreq - 8750) / 10;
                    CarBuffer1[5] = 0;
                } else {
                    CarBuffer1[3] = 2;
                    CarBuffer1[4] = (tFreq >> 8) & 0xFF;
                    CarBuffer1[5] = tFreq & 0xFF;
                }
                break;
        }
        int[] buffer = new int[7];
        buffer[0] = 0xE3;
        for (int i = 0; i < CarBuffer1.length; i++) buffer[i + 1] = CarBuffer1[i];
        ToolkitDev.writeMcu(buffer);
    }

    /**
     * Sends only the CarDisSourceId9 source frame.
     */
    public static void CarDisNormal25() {
        CarDisSourceId9();
    }

    /**
     * Sends a 0xC0,2 frame whose two data bytes come entirely from CarDisSourceId17.
     */
    public static void CarDisNormal26() {
        int[] CarBuffer1 = new int[4];
        CarBuffer1[0] = 0xC0;
        CarBuffer1[1] = 2;
        CarDisSourceId17(CarBuffer1);
        int[] buffer = new int[5];
        buffer[0] = 0xE3;
        for (int i = 0; i < CarBuffer1.length; i++) buffer[i + 1] = CarBuffer1[i];
        ToolkitDev.writeMcu(buffer);
    }

    public static void CarDisNormal27() {
        int[] CarBuffer1 = new int[10];
        CarBuffer1[0] = 0xC0;
        CarBuffer1[1] = 8;
        // CarDisSourceId18 writes bytes 2/3. Radio band codes are 1 and 2 for bands 65536/65537, 0
        // for 65538, and 0x10 for both bands 0 and 1.
        CarDisSourceId18(CarBuffer1);

        switch (DataMain.sAppId) {
            case 1:
                int t1 = DataRadio.sChannel;
                if (DataRadio.sBand == 65536)
                {
                    CarBuffer1[4] = 1;
                    if (t1 >= 65536) t1 -= 65536;
                }
                else if (DataRadio.sBand == 65537)
                {
                    CarBuffer1[4] = 2;
                    if (t1 >= 65536) t1 -= 65536;
                }
                else if (DataRadio.sBand == 65538)
                {
                    CarBuffer1[4] = 0;
                    if (t1 >= 65536) t1 -= 65536;
                }
                else if (DataRadio.sBand == 0)
                {
                    CarBuffer1[4] = 0x10;
                }
                else if (DataRadio.sBand == 1)
                {
                    CarBuffer1[4] = 0x10;
                }
                int t2 = DataRadio.sFreq;
                CarBuffer1[5] = t2 & 0xFF;
                CarBuffer1[6] = (t2 >> 8) & 0xFF;
                if (t1 % 6 == 0 && t1 != 0) {
                    CarBuffer1[7] = 6;
                } else {
                    CarBuffer1[7] = t1 % 6;
                }
                CarBuffer1[8] = 0;
                CarBuffer1[9] = 0;
                break;
            case 4:
                // DVD device type 1 sends single-byte tracks with hours, minutes and seconds.
                // Other types send 16-bit little-endian total and current track with only minutes
                // and seconds.
                if (DataDvd.sDeviceType == 1) {
                    CarBuffer1[4] = 0;
                    CarBuffer1[5] = DataDvd.sPlayTrack;
                    CarBuffer1[6] = DataDvd.sTotalTrack;
                    CarBuffer1[7] = DataDvd.sPlayTime / 3600;
                    CarBuffer1[8] = (DataDvd.sPlayTime % 3600) / 60;
                    CarBuffer1[9] = (DataDvd.sPlayTime % 3600) % 60;
                } else {
                    CarBuffer1[4] = DataDvd.sTotalTrack & 0xFF;
                    CarBuffer1[5] = (DataDvd.sTotalTrack >> 8) & 0xFF;
                    CarBuffer1[6] = DataDvd.sPlayTrack & 0xFF;
                    CarBuffer1[7] = (DataDvd.sPlayTrack >> 8) & 0xFF;
                    CarBuffer1[8] = (DataDvd.sPlayTime % 3600) / 60;
                    CarBuffer1[9] = (DataDvd.sPlayTime % 3600) % 60;
                }
                break;
            case 8:
            case 10:
                CarBuffer1[4] = DataMain.sTrackCnt & 0xFF;
                CarBuffer1[5] = (DataMain.sTrackCnt >> 8) & 0xFF;
                CarBuffer1[6] = DataMain.sTrack & 0xFF;
                CarBuffer1[7] = (DataMain.sTrack >> 8) & 0xFF;
                CarBuffer1[8] = (DataMain.sPlayTime % 3600) / 60;
                CarBuffer1[9] = (DataMain.sPlayTime % 3600) % 60;
                break;
        }

        int[] buffer = new int[11];
        buffer[0] = 0xE3;
        for (int i = 0; i < CarBuffer1.length; i++) buffer[i + 1] = CarBuffer1[i];
        ToolkitDev.writeMcu(buffer);
    }

    public static void CarDisNormal28() {
        int[] CarBuffer1 = new int[11];
        CarBuffer1[0] = 0x82;
        CarBuffer1[1] = 9;
        // CarDisSourceId19 fills bytes 2..4, with the radio band code in byte 4. This method adds
        // the value, preset, flags and time.
        CarDisSourceId19(CarBuffer1);

        switch (DataMain.sAppId) {
            case 1:
                int t1 = DataRadio.sChannel;
                if (DataRadio.sBand >= 65536 && DataRadio.sBand <= 65538) {
                    if (t1 >= 65536) t1 -= 65536;
                }
                int t2 = DataRadio.sFreq;
                CarBuffer1[5] = (t2 >> 8) & 0xFF;
                CarBuffer1[6] = t2 & 0xFF;
                if (t1 % 6 == 0 && t1 != 0) {
                    CarBuffer1[7] = 6;
                } else {
                    CarBuffer1[7] = t1 % 6;
                }
                break;
            case 4:
                // Tracks whose low byte is 99 or less are sent high byte first. Larger ones are
                // replaced by the fixed pair 3, 0x37. Apps 8/10 use the same pair above track 999.
                if ((DataDvd.sPlayTrack & 0xFF) <= 99) {
                    CarBuffer1[5] = (DataDvd.sPlayTrack >> 8) & 0xFF;
                    CarBuffer1[6] = DataDvd.sPlayTrack & 0xFF;
                } else {
                    CarBuffer1[5] = 3;
                    CarBuffer1[6] = 0x37;
                }
                CarBuffer1[9] = (DataDvd.sPlayTime % 3600) / 60;
                CarBuffer1[10] = (DataDvd.sPlayTime % 3600) % 60;
                break;
            case 8:
            case 10:
                if (DataMain.sTrack <= 999) {
                    CarBuffer1[5] = (DataMain.sTrack >> 8) & 0xFF;
                    CarBuffer1[6] = DataMain.sTrack & 0xFF;
                } else {
                    CarBuffer1[5] = 3;
                    CarBuffer1[6] = 0x37;
                }
                break;

        }

        // Byte 8 flags are built for every app: the stereo flag adds 0x40 whatever the source, and
        // mute or zero volume adds 0x08.
        CarBuffer1[8] = 0;
        if (DataRadio.sStereo != 0) {
            CarBuffer1[8] |= 0x40;
        }
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            CarBuffer1[8] |= 0x08;
        }
        int[] buffer = new int[12];
        buffer[0] = 0xE3;
        for (int i = 0; i < CarBuffer1.length; i++) buffer[i + 1] = CarBuffer1[i];
        ToolkitDev.writeMcu(buffer);
    }

    public static void CarDisNormal29() {
        int[] CarBuffer1 = new int[8];
        CarBuffer1[0] = 0x93;
        CarBuffer1[1] = 6;
        // Frame 0x93,6 with CarDisSourceId20(int[]) in byte 2.
        CarDisSourceId20(CarBuffer1);

        switch (DataMain.sAppId) {
            case 1:
                int t2 = DataRadio.sFreq;
                if (DataRadio.sBand == 65536)
                {
                    CarBuffer1[3] = 0;
                }
                else if (DataRadio.sBand == 65537)
                {
                    CarBuffer1[3] = 1;
                }
                else if (DataRadio.sBand == 65538)
                {
                    CarBuffer1[3] = 2;
                }
                else if (DataRadio.sBand == 0)
                {
                    CarBuffer1[3] = 6;
                }
                else if (DataRadio.sBand == 1)
                {
                    CarBuffer1[3] = 6;
                }
                // The frequency is divided by 10 and sent high byte first: 9850 gives 985, which
                // is 0x03,0xD9.
                CarBuffer1[6] = (DataRadio.sFreq / 10 >> 8) & 0xFF;
                CarBuffer1[7] = (DataRadio.sFreq / 10) & 0xFF;
                break;
            case 4:
                // DVD and media send the track modulo 99 with the constant 2 in byte 5: track 99
                // gives 0 and track 100 gives 1.
                CarBuffer1[4] = (DataDvd.sPlayTrack) % 99;
                CarBuffer1[5] = 2;
                break;
            case 8:
            case 10:
                CarBuffer1[4] = (DataMain.sTrack) % 99;
                CarBuffer1[5] = 2;
                break;
        }

        int[] buffer = new int[9];
        buffer[0] = 0xE3;
        for (int i = 0; i < CarBuffer1.length; i++) buffer[i + 1] = CarBuffer1[i];
        ToolkitDev.writeMcu(buffer);
    }

    public static void CarDisNormal30() {
        // Sends the source-plus-volume frame from CarDisSourceId10. Only radio follows it with a
        // 0x9A detail frame.
        CarDisSourceId10();

        switch (DataMain.sAppId) {
            case 1:
                int[] CarBuffer1 = new int[7];
                CarBuffer1[0] = 0x9A;
                CarBuffer1[1] = 5;
                int t2 = DataRadio.sFreq;
                int t1 = DataRadio.sChannel;
                // Band codes 1, 2 and 4 for bands 65536..65538 and 5 for both bands 0 and 1, then
                // the 1..6 preset and the frequency high byte first.
                if (DataRadio.sBand == 65536)
                {
                    CarBuffer1[2] = 1;
                    if (t1 >= 65536) t1 -= 65536;
                }
                else if (DataRadio.sBand == 65537)
                {
                    CarBuffer1[2] = 2;
                    if (t1 >= 65536) t1 -= 65536;
                }
                else if (DataRadio.sBand == 65538)
                {
                    CarBuffer1[2] = 4;
                    if (t1 >= 65536) t1 -= 65536;
                }
                else if (DataRadio.sBand == 0)
                {
                    CarBuffer1[2] = 5;
                }
                else if (DataRadio.sBand == 1)
                {
                    CarBuffer1[2] = 5;
                }
                if (t1 % 6 == 0 && t1 != 0) {
                    CarBuffer1[3] = 6;
                } else {
                    CarBuffer1[3] = t1 % 6;
                }
                CarBuffer1[4] = (DataRadio.sFreq >> 8) & 0xFF;
                CarBuffer1[5] = DataRadio.sFreq & 0xFF;
                int[] buffer = new int[8];
                buffer[0] = 0xE3;
                for (int i = 0; i < CarBuffer1.length; i++) buffer[i + 1] = CarBuffer1[i];
                ToolkitDev.writeMcu(buffer);
                break;
        }
    }

    public static void CarDisNormal31() {
        int[] CarBuffer1 = new int[11];
        int temp = 0;
        CarBuffer1[0] = 0x82;
        CarBuffer1[1] = 9;
        // The source frame is skipped when the low 16 bits of the canbus id equal 0x01B0. This
        // frame then carries the source byte itself.
        if ((DataCanbus.sCanbusId & 0xFFFF) != 0x01B0) {
            CarDisSourceId11();
        }
        // Bytes 2..10 start as 0xFF, so any field a source does not write is sent as 0xFF, not 0.
        for (int i = 2; i < CarBuffer1.length; i++) {
            CarBuffer1[i] = 0xFF;
        }
        // Byte 8 flags are set for every app before the switch: 0x08 for mute or zero volume, 0x04
        // for any nonzero phone state.
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            temp |= 0x08;
        }
        if (DataBt.sPhoneState != 0) {
            temp |= 0x04;
        }
        CarBuffer1[8] = temp;
        switch (DataMain.sAppId) {
            case 0:
            case 11:
            case 12:
            case 13:
            case 14:
                CarBuffer1[2] = 0xf;
                break;
            case 1:
                CarBuffer1[2] = 1;
                int t1 = DataRadio.sChannel;
                // Band codes 0x11..0x13 for bands 65536..65538 and 0x21/0x22 for bands 0/1, then
                // the frequency high byte first and the 1..6 preset.
                if (DataRadio.sBand == 65536)
                {
                    CarBuffer1[4] = 0x11;
                    if (t1 >= 65536) t1 -= 65536;
                }
                else if (DataRadio.sBand == 65537)
                {
                    CarBuffer1[4] = 0x12;
                    if (t1 >= 65536) t1 -= 65536;
                }
                else if (DataRadio.sBand == 65538)
                {
                    CarBuffer1[4] = 0x13;
                    if (t1 >= 65536) t1 -= 65536;
                }
                else if (DataRadio.sBand == 0)
                {
                    CarBuffer1[4] = 0x21;
                }
                else if (DataRadio.sBand == 1)
                {
                    CarBuffer1[4] = 0x22;
                }
                CarBuffer1[5] = (DataRadio.sFreq >> 8) & 0xFF;
                CarBuffer1[6] = DataRadio.sFreq & 0xFF;
                if (t1 % 6 == 0 && t1 != 0) {
                    CarBuffer1[7] = 6;
                } else {
                    CarBuffer1[7] = t1 % 6;
                }
                break;
            case 2:
            case 3:
                CarBuffer1[2] = 0x09;
                break;
            case 4:
                if (DataDvd.sDeviceType == 1)
                {
                    CarBuffer1[2] = 0x02;
                }
                else if (DataDvd.sDeviceType == 2)
                {
                    CarBuffer1[2] = 0x03;
                }
                else if (DataDvd.sDeviceType == 3)
                {
                    CarBuffer1[2] = 0x04;
                }
                CarBuffer1[5] = (DataDvd.sPlayTrack >> 8) & 0xFF;
                CarBuffer1[6] = DataDvd.sPlayTrack & 0xFF;
                CarBuffer1[9] = (DataDvd.sPlayTime % 3600) / 60;
                CarBuffer1[10] = (DataDvd.sPlayTime % 3600) % 60;
                break;
            case 5:
                CarBuffer1[2] = 0x07;
                break;
            case 6:
                CarBuffer1[2] = 0x0a;
                CarBuffer1[5] = 0x00;
                // The TV app reports its channel count in byte 6.
                CarBuffer1[6] = DataTv.sChannelCnt;
                break;
            case 7:
                CarBuffer1[2] = 0x05;
                break;
            case 8:
            case 10:
                CarBuffer1[2] = 0x04;
                CarBuffer1[5] = (DataMain.sTrack >> 8) & 0xFF;
                CarBuffer1[6] = DataMain.sTrack & 0xFF;
                CarBuffer1[9] = (DataMain.sPlayTime % 3600) / 60;
                CarBuffer1[10] = (DataMain.sPlayTime % 3600) % 60;
                break;
        }
        int[] buffer = new int[12];
        buffer[0] = 0xE3;
        for (int i = 0; i < CarBuffer1.length; i++) buffer[i + 1] = CarBuffer1[i];
        ToolkitDev.writeMcu(buffer);
    }



	public static void CarDisNormal32() {
		int[] CarBuffer1 = new int[9];
		int freq = 0;
		int channel = 0;
		int i;
		// Explicit zeroing. Java already zero-fills new arrays, so every byte not set below is 0.
		for (i = 0; i < CarBuffer1.length; i++) {
			CarBuffer1[i] = 0;
		}
		CarBuffer1[0] = 0x84;
		CarBuffer1[1] = 0x07;
		switch (DataMain.sAppId) {
		case 1:
			CarBuffer1[2] = 0x01;
			CarBuffer1[3] = 0;
			freq = DataRadio.sFreq;
			// This preset formula differs from the others in the file: after removing the 65536
			// offset it is channel%6 + 1, so channel 0 gives 1, 5 gives 6 and 6 gives 1.
			if (DataRadio.sChannel >= 65536) {
				if (DataRadio.sChannel >= 65536) {
					channel = (DataRadio.sChannel - 65536) % 6 + 1;
				} else {
					channel = DataRadio.sChannel % 6 + 1;
				}
			} else {
				channel = DataRadio.sChannel % 6 + 1;
			}
			// The preset goes into bits 3..5 and the band index 0..4 is ORed below it. Example:
			// band 65537 with channel 65538 gives 3, so 0x18|1 = 0x19.
			channel = channel << 3 & 0X38;
			if (DataRadio.sBand == 65536) {
				CarBuffer1[4] = channel;
			} else if (DataRadio.sBand == 65537) {
				CarBuffer1[4] = (channel | 1);
			} else if (DataRadio.sBand == 65538) {
				CarBuffer1[4] = (channel | 2);
			} else if (DataRadio.sBand == 0) {
				CarBuffer1[4] = (channel | 3);
			} else if (DataRadio.sBand == 1) {
				CarBuffer1[4] = (channel | 4);
			}
			CarBuffer1[5] = (freq >> 8) & 0x00FF;
			CarBuffer1[6] = freq & 0x00FF;
			break;
		case 2:
			CarBuffer1[2] = 0x05;
			break;
		case 3:
			CarBuffer1[2] = 0x0A;
			break;
		case 4:
			if (DataDvd.sDeviceType == 1) {
				CarBuffer1[2] = 0x02;
			} else if (DataDvd.sDeviceType == 2) {
				CarBuffer1[2] = 0x09;
			} else if (DataDvd.sDeviceType == 3) {
				CarBuffer1[2] = 0x08;
			}
			// Only play state 1 sets 0x10 in byte 3. Byte 4 carries the low 8 bits of the current
			// track.
			if (DataDvd.sPlayState == 1) {
				CarBuffer1[3] = 0x10;
			} else {
				CarBuffer1[3] = 0x00;
			}
			CarBuffer1[4] = (DataDvd.sPlayTrack & 0x00FF);
			// high two bits of the total track count share the byte with the minutes
			CarBuffer1[5] = (((DataDvd.sTotalTrack >> 8) & 0x03) << 6)
					| (((DataDvd.sPlayTime % 3600) / 60) & 0x3F);
			CarBuffer1[6] = (DataDvd.sPlayTime % 3600) % 60;
			break;
		case 5:
			CarBuffer1[2] = 0x07;
			break;
		case 6:
			CarBuffer1[2] = 0x03;
			break;
		case 7:
			CarBuffer1[2] = 0x06;
			break;
		case 14:
			CarBuffer1[2] = 0x0B;
			break;
		default:
			CarBuffer1[2] = 0x0E;
			break;
		}

		int[] data = new int[1 + CarBuffer1.length];
		data[0] = 0xE3;
		for (i = 0; i < CarBuffer1.length; i++) {
			data[i + 1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu(data);
	}

	public static void CarDisNormal33() {
		int[] CarBuffer1 = new int[2 + 8];
		int freq, channel;
		CarBuffer1[0] = 0xC0;
		CarBuffer1[1] = 0x08;

		// CarDisSourceId21 writes bytes 2/3, including its 0x07,0x30 preload for apps it leaves
		// alone.
		CarDisSourceId21(CarBuffer1);

		switch (DataMain.sAppId) {
		case 1:
			freq = DataRadio.sFreq;
			channel = DataRadio.sChannel;
			if (DataRadio.sBand == 65536) {
				CarBuffer1[4] = 0x01;
				if (channel >= 65536) {
					channel = channel - 65536;
				}
			} else if (DataRadio.sBand == 65537) {
				CarBuffer1[4] = 0x2;
				if (channel >= 65536) {
					channel = channel - 65536;
				}
			} else if (DataRadio.sBand == 65538) {
				CarBuffer1[4] = 0x3;
				if (channel >= 65536) {
					channel = channel - 65536;
				}
			} else if (DataRadio.sBand == 0) {
				CarBuffer1[4] = 0x11;
			} else if (DataRadio.sBand == 1) {
				CarBuffer1[4] = 0x12;
			}
			CarBuffer1[5] = (freq) & 0x00FF;
			CarBuffer1[6] = (freq >> 8) & 0xFF;
			if ((channel % 6 == 0) && (channel != 0)) {
				CarBuffer1[7] = 6;
			} else {
				CarBuffer1[7] = (channel % 6);
			}
			CarBuffer1[8] = 0x00;
			CarBuffer1[9] = 0x00;
			break;
		case 2:
			// Phone state 0 gives 0, states up to 3 give 1, and higher states give 2.
			if (DataBt.sPhoneState == 0) {
				CarBuffer1[4] = 0x00;
			} else if (DataBt.sPhoneState <= 3) {
				CarBuffer1[4] = 0x01;
			} else {
				CarBuffer1[4] = 0x02;
			}
			break;
		case 4:
			CarBuffer1[4] = (DataDvd.sPlayTrack & 0x00FF);
			CarBuffer1[5] = ((DataDvd.sPlayTrack >> 8) & 0xFF);
			CarBuffer1[6] = (0);
			CarBuffer1[7] = DataDvd.sPlayTime / 3600;
			CarBuffer1[8] = (DataDvd.sPlayTime % 3600) / 60;
			CarBuffer1[9] = (DataDvd.sPlayTime % 3600) % 60;
			break;
		// Here the media case covers sAppId 8 and 9 rather than 8 and 10, so app 10 sends only the
		// source bytes.
		case 8:
		case 9:
			CarBuffer1[4] = DataMain.sTrack & 0xFF;
			CarBuffer1[5] = DataMain.sTrack >> 8 & 0xFF;
			CarBuffer1[6] = 0;
			CarBuffer1[7] = DataMain.sPlayTime / 3600;
			CarBuffer1[8] = (DataMain.sPlayTime % 3600) / 60;
			CarBuffer1[9] = (DataMain.sPlayTime % 3600) % 60;
			break;
		default:
			break;

		}

		int[] data = new int[1 + CarBuffer1.length];
		data[0] = 0xE3;
		for (int i = 0; i < CarBuffer1.length; i++) {
			data[i + 1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu(data);
	}

	public static void CarDisNormal34() {
		int[] CarBuffer1 = new int[2 + 12];
		CarBuffer1[0] = 0x83;
		CarBuffer1[1] = 0x0C;
		// CarDisSourceId22 has already blanked bytes 2..13 and written the label. The fields below
		// overwrite positions 5..11 with ASCII text.
		CarDisSourceId22(CarBuffer1);
		// values are sent as ASCII characters
		switch (DataMain.sAppId) {
		case 1: {

			if ((DataRadio.sBand >= 65536) && (DataRadio.sBand <= 65538)) {
				// Adding 0x20 to a zero digit gives a space, so a leading zero is blanked: 9850
				// gives ' ', '9', '8', '.', '5', '0' at indexes 6..11.
				CarBuffer1[6] = (DataRadio.sFreq / 10000) == 0 ? ((DataRadio.sFreq / 10000) + 0x20)
						: ((DataRadio.sFreq / 10000) + 0x30);
				CarBuffer1[7] = ((DataRadio.sFreq % 10000) / 1000) + 0x30;
				CarBuffer1[8] = ((DataRadio.sFreq % 1000) / 100) + 0x30;
				CarBuffer1[9] = 0x2E;
				CarBuffer1[10] = ((DataRadio.sFreq % 100) / 10) + 0x30;
				CarBuffer1[11] = (DataRadio.sFreq % 10) + 0x30;

			} else {
				// Other bands blank a zero thousands digit the same way and put a trailing space
				// at index 10: 531 gives ' ', '5', '3', '1'.
				CarBuffer1[6] = ((DataRadio.sFreq % 10000) / 1000) == 0 ? (((DataRadio.sFreq % 10000) / 1000) + 0x20)
						: (((DataRadio.sFreq % 10000) / 1000) + 0x30);
				CarBuffer1[7] = ((DataRadio.sFreq % 1000) / 100) + 0x30;
				CarBuffer1[8] = ((DataRadio.sFreq % 100) / 10) + 0x30;
				CarBuffer1[9] = (DataRadio.sFreq % 10) + 0x30;
				CarBuffer1[10] = 0x20;
			}
		}
			break;
		case 4: {

			// Both branches of each conditional add 0x30, so leading zeros stay as '0': track 7
			// gives 007. Tracks of 999 and above print as 999.
			if (DataDvd.sPlayTrack < 999) {
				CarBuffer1[5] = (DataDvd.sPlayTrack / 100) == 0 ? (DataDvd.sPlayTrack / 100 + 0x30)
						: (DataDvd.sPlayTrack / 100 + 0x30);
				CarBuffer1[6] = ((DataDvd.sPlayTrack % 100) / 10) == 0 ? (((DataDvd.sPlayTrack % 100) / 10) + 0x30)
						: (((DataDvd.sPlayTrack % 100) / 10) + 0x30);
				CarBuffer1[7] = (DataDvd.sPlayTrack % 10 + 0x30);
			} else {
				CarBuffer1[5] = '9';
				CarBuffer1[6] = '9';
				CarBuffer1[7] = '9';
			}
			// Minutes and seconds within the hour as two digits each at indexes 8..11.
			CarBuffer1[8] = (DataDvd.sPlayTime % 3600) / 60 / 10 + 0x30;
			CarBuffer1[9] = (DataDvd.sPlayTime % 3600) / 60 % 10 + 0x30;
			CarBuffer1[10] = (DataDvd.sPlayTime % 3600) % 60 / 10 + 0x30;
			CarBuffer1[11] = (DataDvd.sPlayTime % 3600) % 60 % 10 + 0x30;
		}
			break;
		case 8:
		case 10: {
			int vtrack = DataMain.sTrack;
			if (vtrack <= 999) {
				CarBuffer1[5] = (vtrack / 100) == 0 ? (vtrack / 100 + 0x30) : (vtrack / 100 + 0x30);
				CarBuffer1[6] = ((vtrack % 100) / 10) == 0 ? (((vtrack % 100) / 10) + 0x30)
						: (((vtrack % 100) / 10) + 0x30);
				CarBuffer1[7] = (vtrack % 10 + 0x30);
			} else {
				CarBuffer1[5] = '9';
				CarBuffer1[6] = '9';
				CarBuffer1[7] = '9';
			}
			CarBuffer1[8] = (DataMain.sPlayTime % 3600) / 60 / 10 + 0x30;
			CarBuffer1[9] = (DataMain.sPlayTime % 3600) / 60 % 10 + 0x30;
			CarBuffer1[10] = (DataMain.sPlayTime % 3600) % 60 / 10 + 0x30;
			CarBuffer1[11] = (DataMain.sPlayTime % 3600) % 60 % 10 + 0x30;
		}
			break;
		default:
			break;

		}

		int[] data = new int[1 + CarBuffer1.length];
		data[0] = 0xE3;
		for (int i = 0; i < CarBuffer1.length; i++) {
			data[i + 1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu(data);
	}

	public static void CarDisNormal35() {
		int[] CarBuffer1 = new int[2 + 8];
		CarBuffer1[0] = 0xC0;
		// Byte 1 is never set here. CarDisSourceId23 supplies it together with byte 2, and for app
		// 2 both stay 0.
		CarDisSourceId23(CarBuffer1);

		switch (DataMain.sAppId) {
		case 1: {
			int freq = DataRadio.sFreq;
			// Two separate if chains, but at most one matches, since bands 65536..65538 and bands
			// 0/1 cannot both hold.
			if (DataRadio.sBand == 65536) {
				CarBuffer1[3] = (0x01);
			} else if (DataRadio.sBand == 65537) {
				CarBuffer1[3] = (0x02);
			} else if (DataRadio.sBand == 65538) {
				CarBuffer1[3] = (0x03);
			}
			if (DataRadio.sBand == 0) {
				CarBuffer1[3] = (0x11);
			} else if (DataRadio.sBand == 1) {
				CarBuffer1[3] = (0x12);
			}
			CarBuffer1[4] = (freq) & 0x00FF;
			CarBuffer1[5] = (freq >> 8) & 0x00FF;
			CarBuffer1[6] = DataRadio.sChannel;
		}
			break;
		case 2:
			CarBuffer1[3] = 0x12;
			CarBuffer1[4] = 0x00;
			CarBuffer1[5] = 0x00;

			break;
		case 4: {
			CarBuffer1[3] = 0x12;
			CarBuffer1[4] = 0x00;
			CarBuffer1[5] = 0x00;
			break;
		}
		case 8:
		case 9:
			CarBuffer1[3] = 0x12;
			CarBuffer1[4] = 0x00;
			CarBuffer1[5] = 0x00;
			break;
		default:
			break;

		}

		// App 2 sends nothing. The other apps send only a prefix of the payload, whose size
		// depends on the app.
		if (DataMain.sAppId != 2) {

			if (DataMain.sAppId == 1) {

				// Radio sends payload bytes 0..6, other apps bytes 0..2, and apps 3, 4, 8, 9 and
				// 10 bytes 0..5. For apps 1, 4, 8 and 10, and for apps that take the 1-byte
				// prefix, the count CarDisSourceId23 put in byte 1 equals the number of bytes
				// after it.
				int[] data = new int[8];
				data[0] = 0xE3;
				for (int i = 0; i < data.length - 1; i++) {
					data[i + 1] = CarBuffer1[i];
				}
				ToolkitDev.writeMcu(data);
			} else if ((DataMain.sAppId != 3) && (DataMain.sAppId != 4) && (DataMain.sAppId != 8)
					&& (DataMain.sAppId != 9) && (DataMain.sAppId != 10)) {

				int[] data = new int[4];
				data[0] = 0xE3;
				for (int i = 0; i < data.length - 1; i++) {
					data[i + 1] = CarBuffer1[i];
				}
				ToolkitDev.writeMcu(data);

			} else {
				int[] data = new int[7];
				data[0] = 0xE3;
				for (int i = 0; i < data.length - 1; i++) {
					data[i + 1] = CarBuffer1[i];
				}
				ToolkitDev.writeMcu(data);
			}

		}

	}

	public static void CarDisNormal36() {
		int[] CarBuffer1 = new int[2 + 8];
		CarBuffer1[0] = 0xC0;
		CarBuffer1[1] = 0x08;

		// CarDisSourceId24 sets byte 2. Radio adds byte 3 = 1, band code, frequency low byte first
		// and the 1..6 preset. The listed apps keep byte 3 at 0.
		CarDisSourceId24(CarBuffer1);

		switch (DataMain.sAppId) {
		case 1: {
			int channel;
			CarBuffer1[3] = 0x01;
			channel = DataRadio.sChannel;
			if (DataRadio.sBand == 65536) {
				if (channel >= 65536) {
					channel = channel - 65536;
				}
				CarBuffer1[4] = 0x01;
			} else if (DataRadio.sBand == 65537) {
				if (channel >= 65536) {
					channel = channel - 65536;
				}
				CarBuffer1[4] = 0x2;
			} else if (DataRadio.sBand == 65538) {
				if (channel >= 65536) {
					channel = channel - 65536;
				}
				CarBuffer1[4] = 0x3;
			} else if (DataRadio.sBand == 0) {
				CarBuffer1[4] = 0x11;
			} else if (DataRadio.sBand == 1) {
				CarBuffer1[4] = 0x12;
			}
			CarBuffer1[5] = (DataRadio.sFreq) & 0x00FF;
			CarBuffer1[6] = (DataRadio.sFreq >> 8) & 0xFF;
			if ((channel % 6 == 0) && (channel != 0)) {
				CarBuffer1[7] = 6;
			} else {
				CarBuffer1[7] = (channel % 6);
			}
			CarBuffer1[8] = 0x00;
			CarBuffer1[9] = 0x00;
		}
			break;
		case 0:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 10:
		case 11:
		case 12:
		case 13:
			CarBuffer1[3] = 0x00;
			break;

		default:
			break;
		}

		int[] data = new int[1 + CarBuffer1.length];
		data[0] = 0xE3;
		for (int i = 0; i < CarBuffer1.length; i++) {
			data[i + 1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu(data);
	}

	public static void CarDisNormal37() {
		// Sends only the CarDisSourceId12 source frame.
		CarDisSourceId12();
	}

	public static void CarDisNormal38() {
		int[] CarBuffer1 = new int[2 + 8];
		CarBuffer1[0] = 0xC0;
		CarBuffer1[1] = 0x08;
		// CarDisSourceId25 writes bytes 2/3. Only radio adds detail, and band 65538 gets code 0
		// while 65536 and 65537 get 1 and 2.
		CarDisSourceId25(CarBuffer1);
		switch (DataMain.sAppId) {

		case 1: {
			int channel;
			CarBuffer1[3] = 0x01;
			channel = DataRadio.sChannel;
			if (DataRadio.sBand == 65536) {
				if (channel >= 65536) {
					channel = channel - 65536;
				}
				CarBuffer1[4] = 0x01;
			} else if (DataRadio.sBand == 65537) {
				if (channel >= 65536) {
					channel = channel - 65536;
				}
				CarBuffer1[4] = 0x2;
			} else if (DataRadio.sBand == 65538) {
				if (channel >= 65536) {
					channel = channel - 65536;
				}
				CarBuffer1[4] = 0x0;
			} else if (DataRadio.sBand == 0) {
				CarBuffer1[4] = 0x11;
			} else if (DataRadio.sBand == 1) {
				CarBuffer1[4] = 0x12;
			}
			CarBuffer1[5] = (DataRadio.sFreq) & 0x00FF;
			CarBuffer1[6] = (DataRadio.sFreq >> 8) & 0xFF;
			if ((channel % 6 == 0) && (channel != 0)) {
				CarBuffer1[7] = 6;
			} else {
				CarBuffer1[7] = (channel % 6);
			}
			break;
		}
		default:
			break;
		}

		int[] data = new int[1 + CarBuffer1.length];
		data[0] = 0xE3;
		for (int i = 0; i < CarBuffer1.length; i++) {
			data[i + 1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu(data);
	}

	public static void CarDisNormal39() {
		// Sends the CarDisSourceId13 frame first. The listed apps send nothing more, and the
		// others add one detail frame.
		CarDisSourceId13();

		int channel = 0;
		int temp;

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
		case 1: {
			int[] CarBuffer1 = new int[6];
			channel = DataRadio.sChannel;
			CarBuffer1[0] = 0xC2;
			CarBuffer1[1] = 0x04;

			// Band codes 0x11/0x12 for bands 0/1 and 1..3 for bands 65536..65538, then the
			// frequency low byte first. Byte 5 stays 0, so no preset is sent.
			switch (DataRadio.sBand) {
			case 0:
				CarBuffer1[2] = 0x11;
				break;

			case 1:
				CarBuffer1[2] = 0x12;
				break;

			case 65536:
				CarBuffer1[2] = 0x1;
				if (channel >= 65536) {
					temp = channel - 65536;
				}
				break;
			case 65537:
				CarBuffer1[2] = 0x2;
				if (channel >= 65536) {
					temp = channel - 65536;
				}
				break;

			case 65538:
				CarBuffer1[2] = 0x3;
				if (channel >= 65536) {
					temp = channel - 65536;
				}
				break;
			default:
				break;
			}
			CarBuffer1[3] = (DataRadio.sFreq) & 0x00FF;
			CarBuffer1[4] = (DataRadio.sFreq >> 8) & 0xFF;

			int[] data = new int[1 + CarBuffer1.length];
			data[0] = 0xE3;
			for (int i = 0; i < CarBuffer1.length; i++) {
				data[i + 1] = CarBuffer1[i];
			}
			ToolkitDev.writeMcu(data);
			break;
		}

		case 4:
		case 7: {
			int[] CarBuffer1 = new int[8];
			CarBuffer1[0] = (0xC3);
			CarBuffer1[1] = (6);
			// Apps 4 and 7 both send DVD track and total as single bytes, with minutes and
			// seconds.
			CarBuffer1[2] = (DataDvd.sPlayTrack);
			CarBuffer1[3] = (DataDvd.sTotalTrack);
			CarBuffer1[6] = (DataDvd.sPlayTime % 3600) / 60;
			CarBuffer1[7] = (DataDvd.sPlayTime % 3600) % 60;

			int[] data88 = new int[1 + CarBuffer1.length];
			data88[0] = 0xE3;
			for (int i = 0; i < CarBuffer1.length; i++) {
				data88[i + 1] = CarBuffer1[i];
			}
			ToolkitDev.writeMcu(data88);

			break;
		}

		case 8:
		case 10: {
			int[] CarBuffer1 = new int[8];
			CarBuffer1[0] = (0xC3);
			CarBuffer1[1] = (6);
			CarBuffer1[2] = (DataMain.sTrackCnt) & 0XFF;
			CarBuffer1[3] = (DataMain.sTrack) & 0XFF;
			CarBuffer1[6] = (DataMain.sPlayTime % 3600) / 60;
			CarBuffer1[7] = (DataMain.sPlayTime % 3600) % 60;
			CarBuffer1[4] = 0;
			CarBuffer1[5] = 0;
			int[] data1 = new int[1 + CarBuffer1.length];
			data1[0] = 0xE3;
			for (int i = 0; i < CarBuffer1.length; i++) {
				data1[i + 1] = CarBuffer1[i];
			}
			ToolkitDev.writeMcu(data1);
			break;
		}

		default:
			// Unlisted apps get an all-zero 0xC3 frame.
			ToolkitDev.writeMcu(0xE3, 0xC3, 6, 0, 0, 0, 0, 0, 0);
			break;

		}
	}

	

	//发送当前音源的显示文字
	public static void CarDisNormal40()
	{
		// Frame 0xC0,0x10 with a 16-byte text body prefilled with spaces. Positions not written
		// below stay blank.
		int[] CarBuffer1 = new int[18];
		for( int i = 0 ; i < 18 ;  i ++)
		{
			CarBuffer1[i] = 0x20;
		}
		
		CarBuffer1[0] = 0xC0;
		CarBuffer1[1] = 0x10;
		
		
		switch (DataMain.sAppId) {
		case 1:
			
			// Bands 65536..65538 are labelled with 'F','M' and a digit 1..3, and bands 0 and 1
			// with 'A','M' and 1 or 2, followed by a space.
			if (DataRadio.sBand == 65536) {
				CarBuffer1[2] = 'F';
				CarBuffer1[3] = 'M';
				CarBuffer1[4] = '1';
				
			} else if (DataRadio.sBand == 65537) {
				CarBuffer1[2] = 'F';
				CarBuffer1[3] = 'M';
				CarBuffer1[4] = '2';
				
			} else if (DataRadio.sBand == 65538) {
				CarBuffer1[2] = 'F';
				CarBuffer1[3] = 'M';
				CarBuffer1[4] = '3';
				
			} else if (DataRadio.sBand == 0) {
				CarBuffer1[2] = 'A';
				CarBuffer1[3] = 'M';
				CarBuffer1[4] ='1';
				
			} else if (DataRadio.sBand == 1) {
				CarBuffer1[2] = 'A';
				CarBuffer1[3] = 'M';
				CarBuffer1[4] = '2';
				
			}
			CarBuffer1[5] = 0x20;
			if(DataRadio.sBand >= 65536 && DataRadio.sBand <= 65538){
				// Example: 9850 gives 98.50 at indexes 6..10 followed by the unit, and 10750 gives
				// 107.50 at 6..11.
				if( (DataRadio.sFreq/10000)==0 )
				{
					//无百位
					CarBuffer1[6] = 0x30+(DataRadio.sFreq/1000)%10;
					CarBuffer1[7] = 0x30+(DataRadio.sFreq/100)%10;
					CarBuffer1[8] = '.';
					CarBuffer1[9] = 0x30+(DataRadio.sFreq/10)%10;
					CarBuffer1[10] = 0x30+DataRadio.sFreq%10;
					CarBuffer1[11] = 'M';
					CarBuffer1[12] = 'h';
					CarBuffer1[13] = 'z';
				}
				else
				{
					//有百位
					CarBuffer1[6] = 0x30+DataRadio.sFreq/10000;
					CarBuffer1[7] = 0x30+(DataRadio.sFreq/1000)%10;
					CarBuffer1[8] = 0x30+(DataRadio.sFreq/100)%10;
					CarBuffer1[9] = '.';
					CarBuffer1[10] = 0x30+(DataRadio.sFreq/10)%10;
					CarBuffer1[11] = 0x30+DataRadio.sFreq%10;
					CarBuffer1[12] = 'M';
					CarBuffer1[13] = 'h';
					CarBuffer1[14] = 'z';
				}
				
			}else{
				// Other bands always print four digits with leading zeros: 531 gives 0531.
				CarBuffer1[6] = 0x30+(DataRadio.sFreq/1000)%10;
				CarBuffer1[7] = 0x30+(DataRadio.sFreq/100)%10;
				CarBuffer1[8] = 0x30+(DataRadio.sFreq/10)%10;
				CarBuffer1[9] =0x30+DataRadio.sFreq%10;
				CarBuffer1[10] = 'K';
				CarBuffer1[11] = 'h';
				CarBuffer1[12] = 'z';

			}
	
			break;
		case 2:
			CarBuffer1[2] = 'B';
			CarBuffer1[3] = 'T';
			CarBuffer1[4] = 0x20;
			CarBuffer1[5] = 'P';
			CarBuffer1[6] = 'h';
			CarBuffer1[7] = 'o';
			CarBuffer1[8] = 'n';
			CarBuffer1[9] = 'e';
			
			break;
		case 3:
			CarBuffer1[2] = 'B';
			CarBuffer1[3] = 'T';
			CarBuffer1[4] = 0x20;
			CarBuffer1[5] = 'M';
			CarBuffer1[6] = 'u';
			CarBuffer1[7] = 's';
			CarBuffer1[8] = 'i';
			CarBuffer1[9] = 'c';
			break;

		case 5:
			CarBuffer1[2] = 'A';
			CarBuffer1[3] = 'U';
			CarBuffer1[4] = 'X';
			break;
		case 8:
		case 10:
			CarBuffer1[2] = 'M';
			CarBuffer1[3] = 'P';
			CarBuffer1[4] = '3';
			CarBuffer1[5] = 0x20;
			// Track and total as four digits each with a slash between, for example 0012/0345.
			CarBuffer1[6] = DataMain.sTrack/1000+48;
			CarBuffer1[7] = (DataMain.sTrack%1000)/100+48;
			CarBuffer1[8] = (DataMain.sTrack%100)/10+48;
			CarBuffer1[9] = DataMain.sTrack%10+48;
			CarBuffer1[10] = '/';
			CarBuffer1[11] = DataMain.sTrackCnt/1000+48;
			CarBuffer1[12] = (DataMain.sTrackCnt%1000)/100+48;
			CarBuffer1[13] =( DataMain.sTrackCnt%100)/10+48;
			CarBuffer1[14] =DataMain.sTrackCnt%10+48;
			break;
		case 13:
			CarBuffer1[2] = 'C';
			CarBuffer1[3] = 'D';
			break;
		default:
			break;
		}
		int[] data = new int[19];
		data[0] = 0xe3;// 屏的id
		for(int i = 0; i < CarBuffer1.length; ++i){
			data[i+1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu( data);
		
	}
 
	//显示复音音乐信息帧
	public static void CarDisNormal41()
	{
		// Frame 0xC0,8 with bytes prefilled with spaces. CarDisSourceId26 writes bytes 2/3 and
		// bytes 4..9 remain spaces.
		int[] CarBuffer1 = new int[10];
		for( int i = 0 ; i < 10 ;  i ++)
		{
			CarBuffer1[i] = 0x20;
		}
		
		CarBuffer1[0] = 0xC0;
		CarBuffer1[1] = 0x08;
		CarDisSourceId26(CarBuffer1);
		int[] data = new int[11];
		data[0] = 0xe3;// 屏的id
		for(int i = 0; i < CarBuffer1.length; ++i){
			data[i+1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu( data);
		// The text frame from CarDisSourceIdInfo1 always follows this one, so the two go out
		// together and in this order.
		CarDisSourceIdInfo1();
	}
	
	//显示音源信息帧
	public static void CarDisNormal42()
	{
		int[] CarBuffer1 = new int[7];

		// Set when the frequency does not fit the band. It decides at the end whether the frame is
		// sent.
		boolean sendflag = false;
		for( int i = 0 ; i < 7 ;  i ++)
		{
			CarBuffer1[i] = 0x00;
		}
		
		CarBuffer1[0] = 0xC0;
		CarBuffer1[1] = 0x05;
		
		switch (DataMain.sAppId) {
		case 1:
			CarBuffer1[2] = 0x01; //收音
			if (DataRadio.sBand == 65536) {
				CarBuffer1[3] = 0x00;
			} else if (DataRadio.sBand == 65537) {
				CarBuffer1[3] = 0x01;
			} else if (DataRadio.sBand == 65538) {
				CarBuffer1[3] = 0x02;				
			} else if (DataRadio.sBand == 0 || DataRadio.sBand == 1) {
				// Bands 0 and 1 share code 0x10; bands 65536..65538 give 0..2.
				CarBuffer1[3] = 0x10;
			
			}
			if(DataRadio.sBand >= 65536 && DataRadio.sBand <= 65538){
				CarBuffer1[4] = (DataRadio.sFreq>>8)&0xFF;
				CarBuffer1[5] = (DataRadio.sFreq)&0xFF;
			}else{
				CarBuffer1[4] = (DataRadio.sFreq>>8)&0xFF;
				CarBuffer1[5] = (DataRadio.sFreq)&0xFF;
			}
			int schannel = DataRadio.sChannel;
			if( (schannel % 6) == 0 && schannel != 0)
			{
				CarBuffer1[6] = 6;
			}
			else
			{
				CarBuffer1[6] = (schannel % 6);
			}

			// 频率与波段不符时不发送
			if(DataRadio.sBand == 65536 || DataRadio.sBand == 65537 || DataRadio.sBand == 65538)
			{
				// Example: band 65536 reporting 1530 is suppressed, as is band 0 reporting 9850. A
				// frequency of exactly 2000 is sent in either band.
				if(DataRadio.sFreq < 2000)
				{
					sendflag = true;
				}
			}

			if(DataRadio.sBand == 0 || DataRadio.sBand == 1)
			{
				if(DataRadio.sFreq > 2000)
				{
					sendflag = true;
				}
			}
			
			break;
		case 4:
		case 7:
			CarBuffer1[2] = 0x02;//DVD
			// The total track count goes out raw in byte 3, without masking.
			CarBuffer1[3] = DataDvd.sTotalTrack;
			break;
		case 5:
			CarBuffer1[2] = 0x07;
			break;
		case 8:
		case 9:
		case 10:
			CarBuffer1[2] = 0x08;//usb
			CarBuffer1[3] = DataMain.sTrack;
			break;
		case 13:
			CarBuffer1[2] = 0x02;
			break;
		default:
			// Unlisted apps, 0 included, get 0x0C and no detail.
			CarBuffer1[2] = 0x0C;
			break;
			
		}
		int[] data = new int[8];
		data[0] = 0xe3;// 屏的id
		for(int i = 0; i < CarBuffer1.length; ++i){
			data[i+1] = CarBuffer1[i];
		}
		if(!sendflag)
		{
			ToolkitDev.writeMcu( data);
		}
	}
	
	public static void CarDisNormal43()
	{
		int[] CarBuffer1 = new int[10];
		CarBuffer1[0] = 0xC0;
		CarBuffer1[1] = 0x08;
		
		switch (DataMain.sAppId) {
		case 1:

			CarBuffer1[2] = 0x01;
			CarBuffer1[3] = 0x01;
			// Band codes 1..3 for bands 65536..65538 and 0x11/0x12 for bands 0/1, then the
			// frequency low byte first and the raw channel.
			if (DataRadio.sBand == 65536) {
				CarBuffer1[4] = 0x01;
			} else if (DataRadio.sBand == 65537) {
				CarBuffer1[4] = 0x02;
			} else if (DataRadio.sBand == 65538) {
				CarBuffer1[4] = 0x03;
			} else if (DataRadio.sBand == 0 ) {
				CarBuffer1[4] = 0x11;
			} else if( DataRadio.sBand == 1)
			{
				CarBuffer1[4] = 0x12;
			}
			CarBuffer1[5] = (DataRadio.sFreq)&0xFF;
			CarBuffer1[6] = (DataRadio.sFreq>>8)&0xFF;
			CarBuffer1[7] = DataRadio.sChannel;
			break;
		case 2:
			CarBuffer1[2] = 0x05;
			CarBuffer1[3] = 0x40;
			// Phone states map 2→4, 3→3, 4→1, 5→2, and every other state to 0.
			switch (DataBt.sPhoneState) {
			case 2:
				CarBuffer1[4] = 4;
				break;
			case 3:
				CarBuffer1[4] = 3;
				break;
			case 4:
				CarBuffer1[4] = 1;
				break;
			case 5:
				CarBuffer1[4] = 2;
				break;
			default:
				CarBuffer1[4] = 0;
				break;
			}
			break;
		case 0:
		case 3:
		case 5:
		case 6:
		case 7:
		case 11:
		case 12:
		case 13:
			CarBuffer1[2] = 0x07;
			CarBuffer1[3] = 0x00;
			break;
		case 8:
		case 10:
			CarBuffer1[2] = 0x08;//usb
			CarBuffer1[3] = 0x13;
			// The track goes out low byte first after source bytes 0x08, 0x13.
			CarBuffer1[4] = DataMain.sTrack&0xFF;
			CarBuffer1[5] = (DataMain.sTrack>>8)&0xFF;
			break;
		default:
			CarBuffer1[2] = 0x07;
			CarBuffer1[3] = 0x00;
			break;
		}
		int[] data = new int[11];
		data[0] = 0xe3;// 屏的id
		for(int i = 0; i < CarBuffer1.length; ++i){
			data[i+1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu( data);
	}
	
	
	
	// EQ 模式显示
	public static void CarDisEQmode()
	{
		// Frame 0x84,2,7,mode. EQ modes 1, 2, 5, 7 and 8 map to 0..4.
		int[] CarBuffer1 = new int[4];
		CarBuffer1[0]=0x84;
		CarBuffer1[1]=0x02;
		CarBuffer1[2]=0x07;
		
		switch (DataSound.sEqMode) {
		case 1:
			CarBuffer1[3]=0x00;
			break;
		case 2:
			CarBuffer1[3]=0x01;
			break;
		case 5:
			CarBuffer1[3]=0x02;
			break;
		case 7:
			CarBuffer1[3]=0x03;
			break;
		case 8:
			CarBuffer1[3]=0x04;
			break;
		// Other modes leave byte 3 at 0, which makes them indistinguishable from mode 1.
		default:
			break;
		}
		int[] data = new int[5];
		data[0] = 0xe3;// 屏的id
		for(int i = 0; i < CarBuffer1.length; ++i){
			data[i+1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu( data);
	}

	// EQ 模式名称显示（6个字符）
	public static void CarDisEQmode2()
	{
		// Sends the EQ name as six ASCII characters after 0x84,7,6, padding shorter names with
		// spaces. For example, mode 7 gives J, A, Z, Z and two spaces.
		int[] CarBuffer1 = new int[9];
		CarBuffer1[0]=0x84;
		CarBuffer1[1]=0x07;
		CarBuffer1[2]=0x06;
		switch (DataSound.sEqMode) {
		case 1:
			CarBuffer1[3]='N';
			CarBuffer1[4]='O';
			CarBuffer1[5]='R';
			CarBuffer1[6]='M';
			CarBuffer1[7]='A';
			CarBuffer1[8]='L';
			break;
		case 2:
			CarBuffer1[3]='R';
			CarBuffer1[4]='O';
			CarBuffer1[5]='C';
			CarBuffer1[6]='K';
			CarBuffer1[7]=0x20;
			CarBuffer1[8]=0x20;
			break;
		case 3:
			CarBuffer1[3]='S';
			CarBuffer1[4]='O';
			CarBuffer1[5]='F';
			CarBuffer1[6]='T';
			CarBuffer1[7]=0x20;
			CarBuffer1[8]=0x20;
			break;
		case 4:
			CarBuffer1[3]='C';
			CarBuffer1[4]='L';
			CarBuffer1[5]='A';
			CarBuffer1[6]='S';
			CarBuffer1[7]='S';
			CarBuffer1[8]='I';
			break;
		case 5:
			CarBuffer1[3]=0x20;
			CarBuffer1[4]='P';
			CarBuffer1[5]='O';
			CarBuffer1[6]='P';
			CarBuffer1[7]=0x20;
			CarBuffer1[8]=0x20;
			break;
		case 6:
			CarBuffer1[3]='H';
			CarBuffer1[4]='A';
			CarBuffer1[5]='L';
			CarBuffer1[6]='L';
			CarBuffer1[7]=0x20;
			CarBuffer1[8]=0x20;
			break;
		case 7:
			CarBuffer1[3]='J';
			CarBuffer1[4]='A';
			CarBuffer1[5]='Z';
			CarBuffer1[6]='Z';
			CarBuffer1[7]=0x20;
			CarBuffer1[8]=0x20;
			break;
		case 8:
			CarBuffer1[3]='C';
			CarBuffer1[4]='I';
			CarBuffer1[5]='N';
			CarBuffer1[6]='E';
			CarBuffer1[7]='M';
			CarBuffer1[8]='A';
			break;
		// Mode 0 and any mode outside 1..8 show the CUSTOM name.
		default:
			CarBuffer1[3]='C';
			CarBuffer1[4]='U';
			CarBuffer1[5]='S';
			CarBuffer1[6]='T';
			CarBuffer1[7]='O';
			CarBuffer1[8]='M';
			break;
		}
		int[] data = new int[10];
		data[0] = 0xe3;// 屏的id
		for(int i = 0; i < CarBuffer1.length; ++i){
			data[i+1] = CarBuffer1[i];
		}
		ToolkitDev.writeMcu( data);
	}
	
	
	public static void CanbusWCRightAndLeft360View(int rightstate, int leftstate,int dublestate){
		// Opens and closes the 360 side views from signal states, with a close delay of 15 ticks.
		// Nothing happens without a 360 camera or while rec_rightAndLeft_MCU is true.
		if( !HandlerCanbus.has360() )
		{
			return;
		}
		{
			if(rec_rightAndLeft_MCU == true)
			{
				
			}
			else
			{
				// Right alone: any pending close timer is cancelled, the right countdown is armed
				// at 15, the others are zeroed and view option 8192 is opened.
				if( rightstate == 1 && leftstate == 0)
				{
					HandlerAnalysis.remove100msTick(mUpdateRightSideVIew);
					Righttime = 15;
					Lefttime = 0;
					LeftRighttime = 0;
					ModuleMain.getInstance().turnOptions(8192,true);
				}
				else
				{
					// The countdown still at 15 means the view was opened and no timer is running
					// yet, so the close timer is registered. Example: right on, then right off,
					// closes the view 15 ticks later.
					if(Righttime == 15)
					{
						HandlerAnalysis.add100msTick(mUpdateRightSideVIew);
					}
				}

				if( leftstate == 1 && rightstate == 0)
				{
					HandlerAnalysis.remove100msTick(mUpdateLeftSideVIew);
					Lefttime = 15;
					Righttime = 0;
					LeftRighttime = 0;
					ModuleMain.getInstance().turnOptions(4096,true);
				}
				else
				{
					if(Lefttime == 15)
					{
						HandlerAnalysis.add100msTick(mUpdateLeftSideVIew);
					}
				}

				// Only the dublestate argument opens the combined view here; left and right
				// together do not.
				if( dublestate == 1)
				{
					HandlerAnalysis.remove100msTick(mUpdateLeftRightSideVIew);
					LeftRighttime = 15;
					Righttime = 0;
					Lefttime = 0;
					// Unlike the later variants, this method does not update the DataMain light
					// flags. They are cleared only when the timers expire.
					HandlerMain.update(139,  new int[]{1});
				}
				else
				{
					if( LeftRighttime == 15)
					{
						HandlerAnalysis.add100msTick(mUpdateLeftRightSideVIew);
					}
				}
			}	
		}
	}

	public static void WCCanbusRightAndLeft360View(int rightstate, int leftstate,int doublesate){
		// Same scheme as CanbusWCRightAndLeft360View with a 5-tick close delay. The combined view
		// also opens when both signals are on, and the light flags are updated.
		if( !HandlerCanbus.has360() )
		{
			return;
		}
		{
			if(rec_rightAndLeft_MCU == true)
			{
				
			}
			else
			{
				if( rightstate == 1 && leftstate == 0)
				{
					HandlerAnalysis.remove100msTick(mUpdateRightSideVIew);
					Righttime = 5;
					Lefttime = 0;
					LeftRighttime = 0;
					if( HandlerCanbus.has360() )
					{
						ModuleMain.getInstance().turnOptions(8192,true);
					}
				}
				else
				{
					// Registers the close timer only while the countdown still holds its armed
					// value of 5.
					if(Righttime == 5)
					{
						HandlerAnalysis.add100msTick(mUpdateRightSideVIew);
					}
				}

				if( leftstate == 1 && rightstate == 0)
				{
					HandlerAnalysis.remove100msTick(mUpdateLeftSideVIew);
					Lefttime = 5;
					Righttime = 0;
					LeftRighttime = 0;
					if( HandlerCanbus.has360() )
					{
						ModuleMain.getInstance().turnOptions(4096,true);
					}
				}
				else
				{
					if(Lefttime == 5)
					{
						HandlerAnalysis.add100msTick(mUpdateLeftSideVIew);
					}
				}

				if( ( leftstate == 1 && rightstate == 1 ) || doublesate == 1)
				{
					HandlerAnalysis.remove100msTick(mUpdateLeftRightSideVIew);
					LeftRighttime = 5;
					Righttime = 0;
					Lefttime = 0;
					if( HandlerCanbus.has360() )
					{
						HandlerMain.update(139,  new int[]{1});
					}
				}
				else
				{
					if( LeftRighttime == 5)
					{
						HandlerAnalysis.add100msTick(mUpdateLeftRightSideVIew);
					}
				}

				// When the reported signals differ from the stored flags, each flag is recomputed
				// from its countdown (nonzero gives 1) and listeners are notified. Example: right
				// 1 and left 0 give Righttime 5, so sRightlight 1, sLeftlight 0 and
				// sLeftRightlight 0.
				if( DataMain.sLeftlight != leftstate || DataMain.sRightlight != rightstate )
				{
					DataMain.sLeftlight =  ( Lefttime == 0 ) ? 0 : 1 ;
					DataMain.sRightlight = ( Righttime == 0 ) ? 0 : 1 ;
					DataMain.sLeftRightlight = ( LeftRighttime == 0 ) ? 0 : 1 ;

					EventMain.NE_LEFTRIGHT_LIGHT.onNotify();
				}
			}	
		}
	}

	public static void CanbusRightAndLeft360View(int rightstate, int leftstate,int doublesate){
		
		// For canbus ids that enter the armback view, the 360 check is skipped, and these ids are
		// also not blocked by rec_rightAndLeft_MCU. The close delay is 20 ticks.
		if( !IsRightLeftEnterArmback() )
		{
			if( !HandlerCanbus.has360() )
			{
				return;
			}
		}
		{
			// 进入倒车的车型不受MCU状态限制
			if(rec_rightAndLeft_MCU == true && !IsRightLeftEnterArmback())
			{
				
			}
			else
			{
				if( rightstate == 1 && leftstate == 0)
				{
					HandlerAnalysis.remove100msTick(mUpdateRightSideVIew);
					Righttime = 20;
					Lefttime = 0;
					LeftRighttime = 0;
					// Armback ids open the view through HandlerCanbus.ArmBackCar(1) instead of the
					// 360 options. The close timers later call ArmBackCar(0).
					if(IsRightLeftEnterArmback() )
					{
						HandlerCanbus.ArmBackCar( 1);
					}
					else if( HandlerCanbus.has360() )
					{
						ModuleMain.getInstance().turnOptions(8192,true);
					}
				}
				else
				{
					if(Righttime == 20)
					{
						HandlerAnalysis.add100msTick(mUpdateRightSideVIew);
					}
				}

				if( leftstate == 1 && rightstate == 0)
				{
					HandlerAnalysis.remove100msTick(mUpdateLeftSideVIew);
					Lefttime = 20;
					Righttime = 0;
					LeftRighttime = 0;
					if(IsRightLeftEnterArmback() )
					{
						HandlerCanbus.ArmBackCar( 1);
					}
					else if( HandlerCanbus.has360() )
					{
						ModuleMain.getInstance().turnOptions(4096,true);
					}
				}
				else
				{
					if(Lefttime == 20)
					{
						HandlerAnalysis.add100msTick(mUpdateLeftSideVIew);
					}
				}

				if( ( leftstate == 1 && rightstate == 1 ) || doublesate == 1)
				{
					HandlerAnalysis.remove100msTick(mUpdateLeftRightSideVIew);
					LeftRighttime = 20;
					Righttime = 0;
					Lefttime = 0;
					if(IsRightLeftEnterArmback() )
					{
						HandlerCanbus.ArmBackCar( 1);
					}
					else if( HandlerCanbus.has360() )
					{
						HandlerMain.update(139,  new int[]{1});
					}
				}
				else
				{
					if( LeftRighttime == 20)
					{
						HandlerAnalysis.add100msTick(mUpdateLeftRightSideVIew);
					}
				}

				// Same flag refresh as in WCCanbusRightAndLeft360View, driven by the 20-tick
				// countdowns.
				if( DataMain.sLeftlight != leftstate || DataMain.sRightlight != rightstate )
				{
					DataMain.sLeftlight =  ( Lefttime == 0 ) ? 0 : 1 ;
					DataMain.sRightlight = ( Righttime == 0 ) ? 0 : 1 ;
					DataMain.sLeftRightlight = ( LeftRighttime == 0 ) ? 0 : 1 ;

					EventMain.NE_LEFTRIGHT_LIGHT.onNotify();
				}
			}	
		}
	
	}

	public static void CanbusRZCONOFFRightAndLeft360View(int rightstate, int leftstate,int doublesate){
		// No close timers are used: each call switches every view on or off immediately from the
		// current signals. The countdown values serve only to derive the light flags.
		if( !HandlerCanbus.has360() )
		{
			return;
		}
		{
			if(rec_rightAndLeft_MCU == true)
			{
				
			}
			else
			{
				if( rightstate == 1 && leftstate == 0)
				{
					// Each call sends both the on or off command for each side and the
					// combined-view update, whether or not anything changed.
					Righttime = 20;
					ModuleMain.getInstance().turnOptions(8192,true);
				}
				else
				{
					Righttime = 0;
					ModuleMain.getInstance().turnOptions(8192,false);
				}

				if( leftstate == 1 && rightstate == 0)
				{
					Lefttime = 20;
					ModuleMain.getInstance().turnOptions(4096,true);
				}
				else
				{
					Lefttime = 0;
					ModuleMain.getInstance().turnOptions(4096,false);
				}

				if( ( leftstate == 1 && rightstate == 1 ) || doublesate == 1)
				{
					LeftRighttime = 20;
					HandlerMain.update(139,  new int[]{1});
				}
				else
				{
					LeftRighttime = 0;
					HandlerMain.update(139,  new int[]{0});
				}

				// The flags are recomputed from the countdowns, which are either 20 or 0 here, so
				// a flag is 1 exactly when its view was just switched on.
				if( DataMain.sLeftlight != leftstate || DataMain.sRightlight != rightstate )
				{
					DataMain.sLeftlight =  ( Lefttime == 0 ) ? 0 : 1 ;
					DataMain.sRightlight = ( Righttime == 0 ) ? 0 : 1 ;
					DataMain.sLeftRightlight = ( LeftRighttime == 0 ) ? 0 : 1 ;

					EventMain.NE_LEFTRIGHT_LIGHT.onNotify();
				}
			}	
		}
		
		
	}

	// 转向灯是否进入倒车画面
	public static boolean IsRightLeftEnterArmback()
	{
		// The whole canbus id is compared, unlike the & 0xffff tests elsewhere, so only the exact
		// value 0x3800A0 returns true.
		switch( DataCanbus.sCanbusId )
		{
		case 0x3800A0:
			return true;
		default:
			return false;
		}
	}
}
