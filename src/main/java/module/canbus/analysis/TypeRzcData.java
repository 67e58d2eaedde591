/*
 * Builds short frames for a display controller and sends each one through ToolkitDev.writeMcu,
 * with 227 as the first value. It also converts raw radar readings into distance levels. The
 * values come from static fields of DataSound, DataRadio, DataDvd, DataMain, DataCustomer and
 * DataCanbus, which are read at call time, so a frame reflects whatever those fields hold at that
 * moment. The class keeps no state of its own, and its methods need no particular call order. Five
 * public CarDisNormal methods each pick one of five private source-frame layouts. Some layouts are
 * text for a character display and others are binary fields.
 */
package module.canbus.analysis;

import dev.ToolkitDev;

import module.canbus.DataCanbus;
import module.customer.DataCustomer;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.radio.DataRadio;
import module.sound.DataSound;

/**
 * Holds only static helpers, so callers never create an instance.
 */
public class TypeRzcData {

    /**
     * Sends 227, 0x81, 1 and then the caller's onoff value unchanged; no range check is made, so
     * any int reaches writeMcu.
     */
    public static void CarDisPowerOnOff(int onoff) {
        ToolkitDev.writeMcu(227, 0x81, 1, onoff);
    }

    //type 1: data 每 25 为一档; type 0: 按雷达格数 num 换算成 10 档
    public static int CarGetRadarDistance(int data, int type, int num) {
        int distance = 0;
        int t;
        // Type 1 uses integer division by 25, so data 130 gives 5 and data 249 gives 9. Any data
        // of 250 or more reaches 10 and is reported as 15, so results are 0..9 or 15. Any type
        // other than 0 or 1 returns 0.
        if (type == 1) {
            distance = data;
            distance = distance / 25;
            if (distance >= 10) {
                distance = 15;
            }
        } else if (type == 0) {
            // For 1..10 grids the step t is 10 / num with integer division. With num 4, t is 2 and
            // data 3 gives 6. With num 3, t is 3, so data 3 gives 9 rather than 10.
            if (num <= 10 && num > 0) {
                t = 10 / num;
                distance = data * t;
            } else {
                // For more than ten grids the reading is divided down instead. With num 20, t is 2
                // and data 14 gives 7. With num 15, t is 1 and data passes through unchanged.
                t = num / 10;
                // The t != 0 test matters when num is 0: t is 0, and distance stays 0 instead of
                // throwing a divide-by-zero error. A negative num of -10 or less gives a negative
                // t and so a negative distance.
                if (t != 0) distance = data / t;
            }
        }
        return distance;
    }

    /**
     * Doubles the raw reading with no clamp, so 7 gives 14 and 8 gives 16.
     */
    public static int CarGetRadarDistance(int data) {
        int distance = 0;
        distance = data * 2;
        return distance;
    }

    public static int CarGetRadarDistance2(int data) {
        int distance = 0;
        // Maps five raw steps 0..4 to 15, 9, 6, 3, 0, so a larger raw step returns a smaller
        // level. Unknown input returns 15, the same as step 0.
        switch (data) {
            case 0:
                distance = 15;
                break;
            case 1:
                distance = 9;
                break;
            case 2:
                distance = 6;
                break;
            case 3:
                distance = 3;
                break;
            case 4:
                distance = 0;
                break;
            default:
                distance = 15;
                break;
        }
        return distance;
    }

    public static int CarGetRadarDistance3(int data) {
        int distance = 0;
        // Maps four raw steps 0..3 to 15, 7, 5, 1. Any other input, including 4, returns 15.
        switch (data) {
            case 0:
                distance = 15;
                break;
            case 1:
                distance = 7;
                break;
            case 2:
                distance = 5;
                break;
            case 3:
                distance = 1;
                break;
            default:
                distance = 15;
                break;
        }
        return distance;
    }

    public static int CarGetRadarDistance(int data, int type) {
        // For type 1, raw step 2 is moved to 3 before the lookup. It then yields 0 in the
        // four-step table and 3 in the five-step table. Other types use the raw value as is.
        if (type == 1) {
            if (data == 2) data = 3;
        }

        int distance = 0;
        //部分客户使用 4 档雷达
        if (DataCustomer.sCustomerId == 31
                || DataCustomer.sCustomerId == 6
                || DataCustomer.sCustomerId == 11
                || DataCustomer.sCustomerId == 28) {
            // Four-step table for the listed customers: 0..3 give 15, 8, 4, 0, and anything else
            // gives 15.
            switch (data) {
                case 0:
                    distance = 15;
                    break;
                case 1:
                    distance = 8;
                    break;
                case 2:
                    distance = 4;
                    break;
                case 3:
                    distance = 0;
                    break;
                default:
                    distance = 15;
                    break;
            }
        } else {
            // Five-step table, identical to CarGetRadarDistance2.
            switch (data) {
                case 0:
                    distance = 15;
                    break;
                case 1:
                    distance = 9;
                    break;
                case 2:
                    distance = 6;
                    break;
                case 3:
                    distance = 3;
                    break;
                case 4:
                    distance = 0;
                    break;
                default:
                    distance = 15;
                    break;
            }
        }
        return distance;
    }

    //显示 " VOL xx"
    public static void CarDisVolume() {
        // The first two payload values, 0x0f and 0x07, come before seven character codes. The sent
        // frame has 10 values: 227 plus these 9.
        int[] CarBuffer1 = new int[9];
        CarBuffer1[0] = 0x0f;
        CarBuffer1[1] = 0x07;
        CarBuffer1[2] = 0x20;//' ' 0x20
        CarBuffer1[3] = 'V';
        CarBuffer1[4] = 'O';
        CarBuffer1[5] = 'L';
        CarBuffer1[6] = ' ';
        // When muted or at zero, the number shows as a space followed by '0'.
        if ((DataSound.sMuteSrc == 1) || (DataSound.sVolDst == 0)) {
            CarBuffer1[7] = 0x20;
            CarBuffer1[8] = 0x30;
        } else {
            // Two ASCII digits of sVolDst with a leading zero kept: 7 shows as "07". The hundreds
            // are dropped, so 125 shows as "25".
            CarBuffer1[7] = DataSound.sVolDst % 100 / 10 + 0x30;
            CarBuffer1[8] = DataSound.sVolDst % 10 + 0x30;
        }

        int[] data = new int[10];
        data[0] = 227;
        // Copies the payload one slot to the right so that index 0 can hold 227.
        for (int i = 0; i < CarBuffer1.length; i++) data[i + 1] = CarBuffer1[i];
        ToolkitDev.writeMcu(data);
    }

    //显示 " VOLUME xx"
    public static void CarDisVolume2() {
        // Same header as CarDisVolume, followed by the longer word and two digits; the frame is 15
        // values long.
        int[] CarBuffer1 = new int[14];
        CarBuffer1[0] = 0x0f;
        CarBuffer1[1] = 0x07;
        CarBuffer1[2] = 0x20;//' ' 0x20
        CarBuffer1[3] = 'V';
        CarBuffer1[4] = 'O';
        CarBuffer1[5] = 'L';
        CarBuffer1[6] = 'U';
        CarBuffer1[7] = 'M';
        CarBuffer1[8] = 'E';
        CarBuffer1[9] = ' ';

        // The blank-and-zero case is chosen from sMuteSrc and sVolDst, while the digits below are
        // taken from sVolSrc.
        if ((DataSound.sMuteSrc == 1) || (DataSound.sVolDst == 0)) {
            CarBuffer1[10] = 0x20;
            CarBuffer1[11] = 0x30;
        } else {
            // Tens and units of sVolSrc as ASCII; 42 gives '4','2', and the hundreds are dropped.
            CarBuffer1[10] = DataSound.sVolSrc % 100 / 10 + 0x30;
            CarBuffer1[11] = DataSound.sVolSrc % 10 + 0x30;
        }

        int[] data = new int[15];
        data[0] = 227;
        for (int i = 0; i < CarBuffer1.length; i++) data[i + 1] = CarBuffer1[i];
        ToolkitDev.writeMcu(data);
    }

    public static void CarDisVolume3() {
        // Binary variant: a four-value frame of 227, 0x05, 0x05 and the volume.
        int[] CarBuffer1 = new int[3];
        CarBuffer1[0] = 0x05;
        CarBuffer1[1] = 0x05;
        // The volume goes out as one raw value, not as ASCII digits. Muted or zero sends 0
        // instead.
        if ((DataSound.sMuteSrc == 1) || (DataSound.sVolDst == 0)) {
            CarBuffer1[2] = 0;
        } else {
            // The volume is passed as a whole int with no clamp or digit split.
            CarBuffer1[2] = DataSound.sVolDst;
        }

        int[] data = new int[4];
        data[0] = 227;
        for (int i = 0; i < CarBuffer1.length; i++) data[i + 1] = CarBuffer1[i];
        ToolkitDev.writeMcu(data);
    }

    public static void CarDisVolume4() {
        // Binary variant with an extra 0x0f before the volume, giving a five-value frame of 227,
        // 0x05, 0x09, 0x0f and the volume.
        int[] CarBuffer1 = new int[4];
        CarBuffer1[0] = 0x05;
        CarBuffer1[1] = 0x09;
        CarBuffer1[2] = 0x0f;
        if ((DataSound.sMuteSrc == 1) || (DataSound.sVolDst == 0)) {
            CarBuffer1[3] = 0;
        } else {
            CarBuffer1[3] = DataSound.sVolDst;
        }

        int[] data = new int[5];
        data[0] = 227;
        for (int i = 0; i < CarBuffer1.length; i++) data[i + 1] = CarBuffer1[i];
        ToolkitDev.writeMcu(data);
    }

    private static void CarDisSourceId() {
        // Builds 14 payload values of text for the current app. Slots that no branch writes keep
        // Java's default 0, not a space.
        int[] CarBuffer1 = new int[14];
        int t;
        CarBuffer1[0] = 0x0f;
        CarBuffer1[1] = 0x07;

        switch (DataMain.sAppId) {
            case 1://收音机
                t = DataRadio.sChannel;
                // Only band values 65536..65538 are treated as FM. Every other value, including 0
                // and 1, takes the AM layout.
                if ((DataRadio.sBand >= 65536) && (DataRadio.sBand <= 65538)) {
                    CarBuffer1[2] = 'F';
                    CarBuffer1[3] = 'M';

                    // The 65536 offset is removed from the channel only in the FM branch; the AM
                    // branch uses sChannel as it is.
                    if (t >= 65536) t -= 65536;
                    // FM frequency as five right-aligned digits in slots 9..13 with no decimal
                    // point: 10150 gives "10150" and 8750 gives " 8750".
                    if (DataRadio.sFreq >= 10000) {
                        CarBuffer1[9] = (DataRadio.sFreq / 10000) + 48;
                    } else {
                        CarBuffer1[9] = ' ';
                    }
                    CarBuffer1[10] = (DataRadio.sFreq % 10000) / 1000 + 48;
                    CarBuffer1[11] = (DataRadio.sFreq % 1000) / 100 + 48;
                    CarBuffer1[12] = (DataRadio.sFreq % 100) / 10 + 48;
                    CarBuffer1[13] = (DataRadio.sFreq % 10) + 48;
                } else {
                    CarBuffer1[2] = 'A';
                    CarBuffer1[3] = 'M';

                    // AM frequency is right-aligned in slots 10..13: 531 gives "  531" across
                    // slots 9..13, and 1620 gives " 1620".
                    CarBuffer1[9] = ' ';
                    if (DataRadio.sFreq >= 1000) {
                        CarBuffer1[10] = (DataRadio.sFreq % 10000) / 1000 + 48;
                    } else {
                        CarBuffer1[10] = ' ';
                    }
                    CarBuffer1[11] = (DataRadio.sFreq % 1000) / 100 + 48;
                    CarBuffer1[12] = (DataRadio.sFreq % 100) / 10 + 48;
                    CarBuffer1[13] = (DataRadio.sFreq % 10) + 48;
                }

                // Slot 4 holds the band number as a digit: '1' for 65536 or 0, '2' for 65537 or 1,
                // and '3' for 65538. Other bands leave slot 4 at 0.
                switch (DataRadio.sBand) {
                    case 65536:
                    case 0:
                        CarBuffer1[4] = 0x31;
                        break;
                    case 65537:
                    case 1:
                        CarBuffer1[4] = 0x32;
                        break;
                    case 65538:
                        CarBuffer1[4] = 0x33;
                        break;
                    default:
                        break;
                }
                CarBuffer1[5] = 'c';
                CarBuffer1[6] = 'h';

                //频道号从 1 开始显示
                t++;
                // The channel number, already raised by one, fills slots 7..8. Raw channel 5 shows
                // as "6 " and raw 11 shows as "12". Numbers from 100 up keep only their last two
                // digits.
                if (t >= 10) {
                    CarBuffer1[7] = (t % 100) / 10 + 48;
                    CarBuffer1[8] = t % 10 + 48;
                } else {
                    CarBuffer1[7] = t % 10 + 48;
                    CarBuffer1[8] = ' ';
                }
                break;

            case 2:
                CarBuffer1[2] = 0x50;
                CarBuffer1[3] = 0x48;
                CarBuffer1[4] = 0x4F;
                CarBuffer1[5] = 0x4E;
                CarBuffer1[6] = 0x45;
                break;

            case 3:
                CarBuffer1[2] = 0x4d;
                CarBuffer1[3] = 0x55;
                CarBuffer1[4] = 0x53;
                CarBuffer1[5] = 0x49;
                CarBuffer1[6] = 0x43;
                break;

            case 4:
                // Device types 1, 2 and 3 give a three-letter name. Any other type leaves slots
                // 2..4 at 0.
                if (DataDvd.sDeviceType == 0x01) {
                    CarBuffer1[2] = 'D';
                    CarBuffer1[3] = 'V';
                    CarBuffer1[4] = 'D';
                } else if (DataDvd.sDeviceType == 0x02) {
                    CarBuffer1[2] = 'S';
                    CarBuffer1[3] = 'D';
                    CarBuffer1[4] = ' ';
                } else if (DataDvd.sDeviceType == 0x03) {
                    CarBuffer1[2] = 'U';
                    CarBuffer1[3] = 'S';
                    CarBuffer1[4] = 'B';
                }

                // The track is right-aligned in slots 6..8: 7 gives "  7", 42 gives " 42" and 123
                // gives "123". Tracks of 1000 or more keep only their last three digits.
                if (DataDvd.sPlayTrack >= 100) {
                    CarBuffer1[6] = DataDvd.sPlayTrack % 1000 / 100 + 48;
                    CarBuffer1[7] = DataDvd.sPlayTrack % 100 / 10 + 48;
                } else if ((DataDvd.sPlayTrack >= 10) && (DataDvd.sPlayTrack < 100)) {
                    CarBuffer1[6] = ' ';
                    CarBuffer1[7] = DataDvd.sPlayTrack % 100 / 10 + 48;
                } else {
                    CarBuffer1[6] = ' ';
                    CarBuffer1[7] = ' ';
                }
                CarBuffer1[8] = DataDvd.sPlayTrack % 10 + 48;
                CarBuffer1[9] = ' ';
                // sPlayTime is read as seconds and shown as mmss in slots 10..13 with no
                // separator; hours are dropped. For example 3725 leaves 125, which shows as
                // "0205".
                CarBuffer1[10] = DataDvd.sPlayTime % 3600 / 60 % 100 / 10 + 48;
                CarBuffer1[11] = DataDvd.sPlayTime % 3600 / 60 % 10 + 48;
                CarBuffer1[12] = DataDvd.sPlayTime % 3600 % 60 % 100 / 10 + 48;
                CarBuffer1[13] = DataDvd.sPlayTime % 3600 % 60 % 10 + 48;
                break;

            case 5:
                CarBuffer1[2] = 0x41;
                CarBuffer1[3] = 0x55;
                CarBuffer1[4] = 0x58;
                break;

            case 6:
                CarBuffer1[2] = 0x54;
                CarBuffer1[3] = 0x56;
                break;

            case 7:
                CarBuffer1[2] = 'I';
                CarBuffer1[3] = 'P';
                CarBuffer1[4] = 'O';
                CarBuffer1[5] = 'D';
                break;

            default:
                break;
        }

        int[] data = new int[15];
        data[0] = 227;
        // t is reused as the copy index here; in the radio case it held the channel number until
        // this point.
        for (t = 0; t < CarBuffer1.length; t++) data[t + 1] = CarBuffer1[t];
        ToolkitDev.writeMcu(data);
    }

    private static void CarDisSourceId2() {
        // Text layout like CarDisSourceId, but every text slot starts as a space, so branches that
        // write nothing leave blanks rather than zeros.
        int t;
        int[] CarBuffer1 = new int[14];
        CarBuffer1[0] = 0x0f;
        CarBuffer1[1] = 0x07;
        for (t = 2; t < CarBuffer1.length; t++) CarBuffer1[t] = ' ';

        switch (DataMain.sAppId) {
            case 1://收音机
                if ((DataRadio.sBand >= 65536) && (DataRadio.sBand <= 65538)) {
                    CarBuffer1[2] = 'F';
                    CarBuffer1[3] = 'M';

                    // The FM reading is shown with a dot before its last two digits: 10150 gives
                    // "101.50" in slots 6..11. For 8750 the ten-thousands digit is 0, and 0 + 0x20
                    // yields a space, giving " 87.50".
                    CarBuffer1[6] = (DataRadio.sFreq / 10000 == 0) ? (DataRadio.sFreq / 10000 + 0x20) : DataRadio.sFreq / 10000 + 48;
                    CarBuffer1[7] = (DataRadio.sFreq % 10000) / 1000 + 48;
                    CarBuffer1[8] = (DataRadio.sFreq % 1000) / 100 + 48;
                    CarBuffer1[9] = '.';
                    CarBuffer1[10] = (DataRadio.sFreq % 100) / 10 + 48;
                    CarBuffer1[11] = (DataRadio.sFreq % 10) + 48;
                } else {
                    CarBuffer1[2] = 'A';
                    CarBuffer1[3] = 'M';

                    // Slot 9 is blanked here and then overwritten with the units digit below. For
                    // 531 the thousands digit is 0 and becomes a space, so slots 6..9 read " 531".
                    CarBuffer1[9] = ' ';
                    CarBuffer1[6] = (DataRadio.sFreq % 10000 / 1000 == 0) ? (DataRadio.sFreq % 10000 / 1000 + 0x20) : DataRadio.sFreq % 10000 / 1000 + 48;
                    CarBuffer1[7] = (DataRadio.sFreq % 1000) / 100 + 48;
                    CarBuffer1[8] = (DataRadio.sFreq % 100) / 10 + 48;
                    CarBuffer1[9] = (DataRadio.sFreq % 10) + 48;
                }

                // Same band-digit mapping into slot 4 as in CarDisSourceId. This layout shows no
                // channel number.
                switch (DataRadio.sBand) {
                    case 65536:
                    case 0:
                        CarBuffer1[4] = 0x31;
                        break;
                    case 65537:
                    case 1:
                        CarBuffer1[4] = 0x32;
                        break;
                    case 65538:
                        CarBuffer1[4] = 0x33;
                        break;
                    default:
                        break;
                }
                break;

            case 9:
                CarBuffer1[2] = 'V';
                CarBuffer1[3] = 'I';
                CarBuffer1[4] = 'D';
                CarBuffer1[5] = 'E';
                CarBuffer1[6] = 'O';
                break;

            // Apps 3, 8 and 10 all send the same five codes.
            case 3:
            case 8:
            case 10:
                CarBuffer1[2] = 0x4d;
                CarBuffer1[3] = 0x55;
                CarBuffer1[4] = 0x53;
                CarBuffer1[5] = 0x49;
                CarBuffer1[6] = 0x43;
                break;

            case 6:
                CarBuffer1[2] = 0x54;
                CarBuffer1[3] = 0x56;
                break;

            case 2:
                CarBuffer1[2] = 0x50;
                CarBuffer1[3] = 0x48;
                CarBuffer1[4] = 0x4F;
                CarBuffer1[5] = 0x4E;
                CarBuffer1[6] = 0x45;
                break;

            case 7:
                CarBuffer1[2] = 0x49;
                CarBuffer1[3] = 0x50;
                CarBuffer1[4] = 0x4F;
                CarBuffer1[5] = 0x44;
                break;

            case 5:
                CarBuffer1[2] = 0x41;
                CarBuffer1[3] = 0x55;
                CarBuffer1[4] = 0x58;
                break;

            case 4:
                if (DataDvd.sDeviceType == 0x01) {
                    CarBuffer1[2] = 'D';
                    CarBuffer1[3] = 'V';
                    CarBuffer1[4] = 'D';
                } else if (DataDvd.sDeviceType == 0x02) {
                    CarBuffer1[2] = 'S';
                    CarBuffer1[3] = 'D';
                    CarBuffer1[4] = ' ';
                } else if (DataDvd.sDeviceType == 0x03) {
                    CarBuffer1[2] = 'U';
                    CarBuffer1[3] = 'S';
                    CarBuffer1[4] = 'B';
                }

                // The track is laid out as in CarDisSourceId. Only minutes are shown, in slots
                // 10..11: 3725 seconds gives "02", and the seconds are not sent.
                if (DataDvd.sPlayTrack >= 100) {
                    CarBuffer1[6] = DataDvd.sPlayTrack % 1000 / 100 + 48;
                    CarBuffer1[7] = DataDvd.sPlayTrack % 100 / 10 + 48;
                } else if ((DataDvd.sPlayTrack >= 10) && (DataDvd.sPlayTrack < 100)) {
                    CarBuffer1[6] = ' ';
                    CarBuffer1[7] = DataDvd.sPlayTrack % 100 / 10 + 48;
                } else {
                    CarBuffer1[6] = ' ';
                    CarBuffer1[7] = ' ';
                }
                CarBuffer1[8] = DataDvd.sPlayTrack % 10 + 48;
                CarBuffer1[9] = ' ';
                CarBuffer1[10] = DataDvd.sPlayTime % 3600 / 60 % 100 / 10 + 48;
                CarBuffer1[11] = DataDvd.sPlayTime % 3600 / 60 % 10 + 48;
                break;

            default:
                // Any app id without a case of its own shows WELCOME.
                CarBuffer1[2] = 'W';
                CarBuffer1[3] = 'E';
                CarBuffer1[4] = 'L';
                CarBuffer1[5] = 'C';
                CarBuffer1[6] = 'O';
                CarBuffer1[7] = 'M';
                CarBuffer1[8] = 'E';
                break;
        }

        int[] data = new int[15];
        data[0] = 227;
        for (t = 0; t < CarBuffer1.length; t++) data[t + 1] = CarBuffer1[t];
        ToolkitDev.writeMcu(data);
    }

    private static void CarDisSourceId3() {
        // Binary layout whose frame length depends on the app. The radio, DVD and app 8..10 cases
        // send their own longer frame inside the switch and clear IsSingle. All other apps fall
        // through to the short frame at the end. In each case slot 0 equals the number of payload
        // values plus two: 0x08 for 6, 0x0a for 8 and 0x06 for 4.
        int t;
        boolean IsSingle = true;
        int[] CarBuffer1 = new int[14];
        CarBuffer1[0] = 0;
        CarBuffer1[1] = 0x09;

        switch (DataMain.sAppId) {
            case 1://收音机
                IsSingle = false;
                CarBuffer1[0] = 0x08;
                if ((DataRadio.sBand >= 65536) && (DataRadio.sBand <= 65538)) {
                    // Source code 0x02 for the FM band range and 0x09 otherwise.
                    CarBuffer1[2] = 0x02;
                } else {
                    CarBuffer1[2] = 0x09;
                }

                // Band sub-codes: 0 gives 4, 1 gives 3, 65536 gives 0, 65537 gives 1 and 65538
                // gives 2. Unlisted bands leave 0.
                switch (DataRadio.sBand) {
                    case 0:
                        CarBuffer1[3] = 0x04;
                        break;
                    case 1:
                        CarBuffer1[3] = 0x03;
                        break;
                    case 65536:
                        CarBuffer1[3] = 0x00;
                        break;
                    case 65537:
                        CarBuffer1[3] = 0x01;
                        break;
                    case 65538:
                        CarBuffer1[3] = 0x02;
                        break;
                    default:
                        break;
                }

                // The frequency is split in base 100: 10150 is sent as 101 and 50, and 531 as 5
                // and 31.
                CarBuffer1[4] = DataRadio.sFreq / 100;
                CarBuffer1[5] = DataRadio.sFreq % 100;
                if (IsSingle == false) {
                    int[] data = new int[7];
                    data[0] = 227;
                    // Only the first six payload values are sent; slots 6 and up are unused for
                    // radio.
                    for (t = 0; t < 6; t++) {
                        data[t + 1] = CarBuffer1[t];
                    }
                    ToolkitDev.writeMcu(data);
                }
                break;

            case 2:
            case 3:
                CarBuffer1[2] = 0x0b;
                break;

            case 4:
                IsSingle = false;
                CarBuffer1[0] = 0x0a;
                if (DataDvd.sDeviceType == 0x01) {
                    CarBuffer1[2] = 0x01;
                } else if (DataDvd.sDeviceType == 0x02) {
                    CarBuffer1[2] = 0x0c;
                } else if (DataDvd.sDeviceType == 0x03) {
                    CarBuffer1[2] = 0x0d;
                }

                //部分协议曲目号用两个字节发送
                if ((DataCanbus.sCanbusId != 393) && (DataCanbus.sCanbusId != 131209)) {
                    // Other ids send the total track count and the current track, one value each.
                    // For ids 393 and 131209 the current track goes out as high and low bytes
                    // instead (track 300 becomes 1 and 44), and the total is not sent.
                    CarBuffer1[3] = DataDvd.sTotalTrack;
                    CarBuffer1[4] = DataDvd.sPlayTrack;
                } else {
                    CarBuffer1[3] = (DataDvd.sPlayTrack >> 8) & 0xff;
                    CarBuffer1[4] = (DataDvd.sPlayTrack & 0xff);
                }
                // Play time is split into hours, minutes and seconds: 3725 gives 1, 2 and 5.
                CarBuffer1[5] = DataDvd.sPlayTime / 3600;
                CarBuffer1[6] = DataDvd.sPlayTime % 3600 / 60;
                CarBuffer1[7] = DataDvd.sPlayTime % 3600 % 60;
                if (IsSingle == false) {
                    int[] data = new int[9];
                    data[0] = 227;
                    for (t = 0; t < 8; t++) data[t + 1] = CarBuffer1[t];
                    ToolkitDev.writeMcu(data);
                }
                break;

            case 5:
                CarBuffer1[2] = 0x03;
                break;

            case 6:
                CarBuffer1[2] = 0x05;
                break;

            case 7:
                CarBuffer1[2] = 0x08;
                break;

            case 8:
            case 9:
            case 10:
                IsSingle = false;
                CarBuffer1[0] = 0x0a;
                // The source code depends on the app: 10 gives 0x81, 9 gives 0x15 and 8 gives
                // 0x16.
                if (DataMain.sAppId == 10) {
                    CarBuffer1[2] = 0x81;
                } else if (DataMain.sAppId == 9) {
                    CarBuffer1[2] = 0x15;
                } else {
                    CarBuffer1[2] = 0x16;
                }

                // Same id-dependent track encoding as the DVD case, but read from DataMain.
                if ((DataCanbus.sCanbusId != 393) && (DataCanbus.sCanbusId != 131209)) {
                    CarBuffer1[3] = DataMain.sTrackCnt;
                    CarBuffer1[4] = DataMain.sTrack;
                } else {
                    CarBuffer1[3] = (DataMain.sTrack >> 8);
                    CarBuffer1[4] = (DataMain.sTrack & 0xff);
                }
                CarBuffer1[5] = DataMain.sPlayTime / 3600;
                CarBuffer1[6] = DataMain.sPlayTime % 3600 / 60;
                CarBuffer1[7] = DataMain.sPlayTime % 3600 % 60;

                if (IsSingle == false) {
                    int[] data = new int[9];
                    data[0] = 227;
                    for (t = 0; t < 8; t++) data[t + 1] = CarBuffer1[t];
                    ToolkitDev.writeMcu(data);
                }
                break;

            default:
                CarBuffer1[2] = 0x81;
                break;
        }

        //其余源只发送源编号
        if (IsSingle) {
            // The short frame is 227, 0x06, 0x09 and the source code, followed by slot 3. No
            // short-frame branch writes slot 3, so it stays 0. App ids with no case use source
            // code 0x81.
            CarBuffer1[0] = 0x06;
            int[] data = new int[5];
            data[0] = 227;
            for (t = 0; t < 4; t++) data[t + 1] = CarBuffer1[t];
            ToolkitDev.writeMcu(data);
        }
    }

    private static void CarDisSourceId4() {
        // A fixed 7-value binary payload is sent on every call, and slots a branch does not fill
        // stay 0. Unlike CarDisSourceId3, app 2 here sends 0x0e rather than sharing 0x0b with app
        // 3. Unknown apps leave the source code at 0.
        int t;
        int[] CarBuffer1 = new int[7];
        CarBuffer1[0] = 0x08;
        CarBuffer1[1] = 0x09;
        switch (DataMain.sAppId) {
            case 1://收音机
                if ((DataRadio.sBand >= 65536) && (DataRadio.sBand <= 65538)) {
                    CarBuffer1[2] = 0x02;
                } else {
                    CarBuffer1[2] = 0x09;
                }

                // Same band sub-codes as CarDisSourceId3.
                switch (DataRadio.sBand) {
                    case 0:
                        CarBuffer1[3] = 0x04;
                        break;
                    case 1:
                        CarBuffer1[3] = 0x03;
                        break;
                    case 65536:
                        CarBuffer1[3] = 0x00;
                        break;
                    case 65537:
                        CarBuffer1[3] = 0x01;
                        break;
                    case 65538:
                        CarBuffer1[3] = 0x02;
                        break;
                    default:
                        break;
                }

                // Base-100 frequency split: 8750 becomes 87 and 50.
                CarBuffer1[4] = DataRadio.sFreq / 100;
                CarBuffer1[5] = DataRadio.sFreq % 100;
                break;

            case 2:
                CarBuffer1[2] = 0x0e;
                break;

            case 3:
                CarBuffer1[2] = 0x0b;
                break;

            case 4:
                if (DataDvd.sDeviceType == 0x01) {
                    CarBuffer1[2] = 0x01;
                } else if (DataDvd.sDeviceType == 0x02) {
                    CarBuffer1[2] = 0x0c;
                } else if (DataDvd.sDeviceType == 0x03) {
                    CarBuffer1[2] = 0x0d;
                }
                // Track count and track go as single values. The time is minutes and seconds with
                // hours dropped: 3725 gives 2 and 5.
                CarBuffer1[3] = DataDvd.sTotalTrack;
                CarBuffer1[4] = DataDvd.sPlayTrack;
                CarBuffer1[5] = DataDvd.sPlayTime % 3600 / 60;
                CarBuffer1[6] = DataDvd.sPlayTime % 3600 % 60;
                break;

            case 5:
                CarBuffer1[2] = 0x03;
                break;

            case 6:
                CarBuffer1[2] = 0x05;
                break;

            case 7:
                CarBuffer1[2] = 0x08;
                break;

            default:
                break;
        }

        int[] data = new int[8];
        data[0] = 227;
        for (t = 0; t < CarBuffer1.length; t++) data[t + 1] = CarBuffer1[t];
        ToolkitDev.writeMcu(data);
    }

    private static void CarDisSourceId5() {
        // Same layout as CarDisSourceId4, but apps 8 and 10 report DataMain tracks under code
        // 0x0d, the same code as a USB DVD device. Any app without a case, including 2, 3 and
        // 5..7, gets 0x10.
        int t;
        int[] CarBuffer1 = new int[7];
        CarBuffer1[0] = 0x08;
        CarBuffer1[1] = 0x09;
        switch (DataMain.sAppId) {
            case 1://收音机
                if ((DataRadio.sBand >= 65536) && (DataRadio.sBand <= 65538)) {
                    CarBuffer1[2] = 0x02;
                } else {
                    CarBuffer1[2] = 0x09;
                }

                switch (DataRadio.sBand) {
                    case 0:
                        CarBuffer1[3] = 0x04;
                        break;
                    case 1:
                        CarBuffer1[3] = 0x03;
                        break;
                    case 65536:
                        CarBuffer1[3] = 0x00;
                        break;
                    case 65537:
                        CarBuffer1[3] = 0x01;
                        break;
                    case 65538:
                        CarBuffer1[3] = 0x02;
                        break;
                    default:
                        break;
                }

                CarBuffer1[4] = DataRadio.sFreq / 100;
                CarBuffer1[5] = DataRadio.sFreq % 100;
                break;

            case 4:
                if (DataDvd.sDeviceType == 0x01) {
                    CarBuffer1[2] = 0x01;
                } else if (DataDvd.sDeviceType == 0x02) {
                    CarBuffer1[2] = 0x0c;
                } else if (DataDvd.sDeviceType == 0x03) {
                    CarBuffer1[2] = 0x0d;
                }
                CarBuffer1[3] = DataDvd.sTotalTrack;
                CarBuffer1[4] = DataDvd.sPlayTrack;
                CarBuffer1[5] = DataDvd.sPlayTime % 3600 / 60;
                CarBuffer1[6] = DataDvd.sPlayTime % 3600 % 60;
                break;

            case 10:
            case 8:
                CarBuffer1[2] = 0x0d;
                CarBuffer1[3] = DataMain.sTrackCnt;
                CarBuffer1[4] = DataMain.sTrack;
                // Minutes and seconds of DataMain.sPlayTime, wrapped within the hour in the same
                // way as the DVD case.
                CarBuffer1[5] = DataMain.sPlayTime % 3600 / 60;
                CarBuffer1[6] = DataMain.sPlayTime % 3600 % 60;

                break;

            default:
                CarBuffer1[2] = 0x10;
                break;
        }

        //ACC 关闭时发送 0x80
        if (DataMain.sAccOn == 0) {
            // Only the source code is replaced; the track, time or frequency values written above
            // are still sent.
            CarBuffer1[2] = 0x80;
        }

        // The frame is 8 values long: 227 plus the 7 payload slots.
        int[] data = new int[8];
        data[0] = 227;
        for (t = 0; t < CarBuffer1.length; t++) data[t + 1] = CarBuffer1[t];
        ToolkitDev.writeMcu(data);
    }


    public static void CarDisNormal() {
        // The five CarDisNormal methods are the only callers of the matching private builders, so
        // each public name fixes one frame layout.
        CarDisSourceId();
    }

    public static void CarDisNormal2() {
        CarDisSourceId2();
    }

    public static void CarDisNormal3() {
        CarDisSourceId3();
    }


    public static void CarDisNormal4() {
        CarDisSourceId4();
    }

    public static void CarDisNormal5() {
        CarDisSourceId5();
    }

}
