package module.canbus.analysis;

import dev.ToolkitDev;
import module.canbus.HandlerCanbus;
import module.customer.DataCustomer;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.main.ModuleMain;

/*
 * Radar, accessory and left/right indicator state with their periodic tick
 * tasks, plus helpers that convert raw radar readings into distances.
 */
public class Type1Xp1Data {

    /**
     * Each converter maps one raw radar code to a small distance value. Unlisted codes fall back
     * to 10, 15 or 255 depending on the table, so a caller must use the converter that matches its
     * source.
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
     * Integer scaling, e.g. 45 gives 30 and 14 gives 9. Both 0 and 255 give 10 before any scaling.
     */
    public static int CarGetRadarDistance17(int data) {
        if (data == 0 || data == 255) {
            return 10;
        } else {
            return data * 10 / 15;
        }
    }

    public static int CarGetRadarDistance15(int data) {
        switch (data) {
            case 1:
                return 9;

            case 2:
                return 6;

            case 3:
                // Values above 10 are capped at 10 before the zero check, so 11 and 0 both give
                // 10, while 1..10 give 0..9.
                return 3;

            case 4:
                return 0;

            default:
                return 10;
        }
    }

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

    public static int CarGetRadarDistance22(int data) {
        if (data == 0) {
            return 15;
        } else {
            // Integer division, so 30 gives 10 and 29 gives 9. Zero is caught first and gives 15.
            return data * 10 / 30;
        }
    }

    /**
     * Codes 1 and 2 both give 0.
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
     * Customer 21 gets only two results: 10 for 0 or for codes of 8 and up, and 0 for 1..7. Other
     * customers scale instead, e.g. 1 gives 1 * 10 / 8 - 1 = 0 and 8 gives 9.
     */
    public static int CarGetRadarDistance25(int data) {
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
                return data * 10 / 8 - 1;
            }
        }
    }

    /**
     * Codes 4 and 8 both give 0.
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

    public static int CarGetRadarDistance27(int data) {
        if (data == 0) {
            return 15;
        } else {
            return data;
        }
    }

    /**
     * Code 0 and every unlisted code give 255, not a distance.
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
     * Only 255 is listed explicitly, but 0 and other unlisted codes fall to the same 255.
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
     * Each bound is exclusive, so 0x12 gives 0 and 0x13 gives 1. The steps must stay in ascending
     * order, because the first match wins. Anything from 0xf5 up gives 10.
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
     * Every code above 4, as well as 4 itself, gives 0.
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

    public static int CarGetRadarDistance33(int data) {
        // No special case for zero: 0 gives 0, 253 gives 10 and 252 gives 9.
        return data * 10 / 253;
    }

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

    public static int CarGetRadarDistance37(int data) {
        if (data == 0 || data == 255) {
            return 10;
        } else {
            // The cast truncates toward zero, so 3 gives 3 (from 3.75) and 8 gives 10. Both 0 and
            // 255 also give 10.
            return (int) (data * 1.25);
        }
    }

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
     * 255 is passed through unchanged, while any other unlisted code, including 0, gives 10.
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
     * Unlike the neighbouring tables, 255 gives 10, the same as the fallback, rather than passing
     * through.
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

    public static int CarGetRadarDistance46(int data) {
        if (data == 0) {
            return 15;
        } else {
            // Integer halving, so 1 gives 0 and 3 gives 1. Zero gives 15.
            return data / 2;
        }
    }

    public static int CarGetRadarDistance47(int data) {
        if (data == 0) {
            return 15;
        } else {
            return data / 3;
        }
    }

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

    public static int CarGetRadarDistance49(int data) {
        if (data == 0) {
            return 10;
        } else {
            return 10 - data;
        }
    }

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

    public static int CarGetRadarDistance14(int data) {
        return data * 2;
    }

    public static int CarGetRadarDistance13(int data) {
        // Steps of 3 from code 1, e.g. 1 gives 0 and 4 gives 9.
        return (data - 1) * 3;
    }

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
     * Shifts 1..n down by one, so 1 gives 0. Zero gives 10.
     */
    public static int CarGetRadarDistance9(int data) {
        if (data == 0) {
            return 10;
        } else {
            return data - 1;
        }
    }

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
     * Zero gives 15, 1..9 pass through unchanged, and anything from 10 up is held at 9.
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
     * Steps of 3 from 1, e.g. 1 gives 1, 2 gives 4 and 4 gives 10. Zero gives 15.
     */
    public static int CarGetRadarDistance7(int data) {
        if (data == 0) {
            return 15;
        } else {
            return (data - 1) * 3 + 1;
        }
    }

    /**
     * Output falls as the input rises: 1..3 give 3, 4..6 give 2 and 7..8 give 1. Both 0 and
     * anything above 8 give 0.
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
     * Like RadarRl, these start at 15, the same value many converters return for code 0 or an
     * unlisted code.
     */
    public static int RadarRml = 15;
    public static int RadarRmr = 15;
    public static int RadarRr = 15;
    public static int RadarFl = 15;
    public static int RadarFml = 15;
    public static int RadarFmr = 15;
    public static int RadarFr = 15;
    public static int radarnum = 0;

    public static Runnable CONTROL_CAR_RADAR = new Runnable() {
        @Override
        public void run() {
            // Counts down once per tick. The caller must set radarnum before adding this task,
            // because a value already at 0 or below clears the radar on the first run and
            // unregisters it.
            radarnum--;
            if (radarnum <= 0) {
                HandlerMain.radar(0);
                HandlerAnalysis.remove1STick(CONTROL_CAR_RADAR);
            }
        }
    };

    public static Runnable mCarDisNormal2 = new Runnable() {
        @Override
        public void run() {
            CarDisNormal2();
        }
    };
    static int Recvflag = 0;
    /**
     * Each call adds the counting task and rearms the count to 5, so a call during a running
     * sequence starts the count over.
     */
    public static Runnable mAccOnOff = new Runnable() {
        @Override
        public void run() {
            HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
            Recvflag = 5;
        }
    };
    public static Runnable CONTROL_CAR_ACCON = new Runnable() {
        @Override
        public void run() {
            // The decrement comes before the test, so starting from 5 this writes on four runs (4,
            // 3, 2, 1) and unregisters on the fifth. DataMain.sAccOn is read at each write, so a
            // change between runs is what gets sent.
            Recvflag--;
            if (Recvflag > 0) {
                ToolkitDev.writeMcu(0xE3, 0x81, 1, DataMain.sAccOn);
            } else {
                HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
                // The counter is reset after removal, so the next registration again gets four
                // writes even if mAccOnOff is not the one that adds it.
                Recvflag = 5;
            }
        }
    };


    public static Runnable mCarDisVolume2 = new Runnable() {
        @Override
        public void run() {
            CarDisVolume2();
        }
    };

    public static boolean rec_rightAndLeft_MCU = false;
    public static boolean rec_rightAndLeft_MCU_flag = false;

    public static int Righttime = 0;

    public static Runnable mUpdateRightSideVIew = new Runnable() {
        @Override
        public void run() {
            // Righttime is decremented only while positive, so it never goes below 0. Raising it
            // while this task is registered extends the time before the side view is dropped.
            if (Righttime > 0) {
                Righttime--;
            }
            if (Righttime <= 0) {
                // Leaving the side view takes the arm-back path first, and only falls to the 360
                // option when that does not apply. The light flag is cleared and the event is sent
                // in both cases, and also when neither applies.
                if (IsRightLeftEnterArmback()) {
                    HandlerCanbus.ArmBackCar(0);
                } else if (HandlerCanbus.has360()) {
                    ModuleMain.getInstance().turnOptions(8192, false);
                }
                DataMain.sRightlight = 0;
                EventMain.NE_LEFTRIGHT_LIGHT.onNotify();

                // Removal comes last, after the flag and the notification, so every run that
                // reaches zero ends the task.
                HandlerAnalysis.remove100msTick(mUpdateRightSideVIew);
            }
        }
    };

    public static int Lefttime = 0;

    public static Runnable mUpdateLeftSideVIew = new Runnable() {
        @Override
        public void run() {
            // Same countdown as the right side: Lefttime stops at 0, and the left light flag is
            // cleared before the task removes itself.
            if (Lefttime > 0) {
                Lefttime--;
            }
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
    public static int LeftRighttime = 0;

    public static Runnable mUpdateLeftRightSideVIew = new Runnable() {
        @Override
        public void run() {
            // Same countdown for the combined indicator. Here the 360 case sends the update code
            // with a zero payload instead of turning an option off.
            if (LeftRighttime > 0) {
                LeftRighttime--;
            }
            if (LeftRighttime <= 0) {
                if (IsRightLeftEnterArmback()) {
                    HandlerCanbus.ArmBackCar(0);
                } else if (HandlerCanbus.has360()) {
                    HandlerMain.update(139, new int[]{0});
                }
                DataMain.sLeftRightlight = 0;

                EventMain.NE_LEFTRIGHT_LIGHT.onNotify();
                HandlerAnalysis.remove100msTick(mUpdateLeftRightSideVIew);
            }
        }
    };
}
