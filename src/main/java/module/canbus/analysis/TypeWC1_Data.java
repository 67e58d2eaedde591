/*
 * Builds 16-value text frames that describe the current audio or video source and sends them with
 * ToolkitDev.writeMcu. CarDisSourceIdGet turns DataMain.sAppId, plus the radio band or DVD device
 * type, into a one-byte source id. The normal builders fill 15 slots with spaces, write the header
 * 0x0D plus 0xD2 or 0x91 and the source id, then ASCII digits for frequency, channel, track or
 * time. The volume builders write MUTE or VOL plus a level and set the shared counter Vol_dis_cnt
 * to 4. The Runnables count that down and redraw the source text only at zero.
 */
package module.canbus.analysis;

import dev.ToolkitDev;

import module.dvd.DataDvd;
import module.main.DataMain;
import module.radio.DataRadio;
import module.sound.DataSound;
import module.tv.DataTv;

public class TypeWC1_Data extends AnalysisBase {

    /**
     * Returns 0 when sAppId matches no case, or when the radio band or DVD device type matches no
     * inner case. For example, sAppId 1 with band 0x10001 gives 0x02, and sAppId 4 with device
     * type 3 gives 0x0D, the same id as sAppId 8 to 10.
     */
    static byte CarDisSourceIdGet() {
        byte sourceid = 0;
        switch (DataMain.sAppId) {
            case 1:
                switch (DataRadio.sBand) {
                    case 0x10000:
                        sourceid = 0x01;
                        break;
                    case 0x10001:
                        sourceid = 0x02;
                        break;
                    case 0x10002:
                        sourceid = 0x03;
                        break;
                    case 0:
                        sourceid = 0x04;
                        break;
                    case 1:
                        sourceid = 0x05;
                        break;
                }
                break;
            case 2:
                sourceid = 0x0A;
                break;
            case 7:
                sourceid = 0x0B;
                break;
            case 5:
                sourceid = 0x0C;
                break;
            case 6:
                sourceid = 0x08;
                break;
            case 0:
                sourceid = 0x09;
                break;
            case 3:
                sourceid = 0x15;
                break;
            case 4:
                switch (DataDvd.sDeviceType) {
                    case 1:
                        sourceid = 0x07;
                        break;
                    case 2:
                        sourceid =  0x0E;
                        break;
                    case 3:
                        sourceid = 0x0D;
                        break;
                }
                break;
            case 8:
            case 9:
            case 10:
                sourceid = 0x0D;
                break;
            default:
                break;
        }
        // Checked after the switch so that a backcar value of 1 replaces whatever source id was
        // chosen with 0x10.
        if(1 == DataMain.sHostBackcar){
            sourceid = 0x10;
        }
        return sourceid;
    }

    /**
     * Shared countdown between the volume builders and the normal Runnables. A volume frame sets
     * it to 4, and each Runnable run takes one off. Starting from 4, runs one to three leave 3, 2
     * and 1, and the fourth run reaches 0 and redraws the source text. Once the counter is at 0,
     * every run redraws at once.
     */
    static int Vol_dis_cnt = 0;
    /**
     * Redraws with the 0x91 layout from CarDis91Normal once no volume frame is being held.
     */
    public static Runnable mCarDis91Normal = new Runnable() {
        @Override
        public void run() {
            if (Vol_dis_cnt > 0)
                Vol_dis_cnt--;
            if (Vol_dis_cnt == 0)
                CarDis91Normal();
        }
    };

    /**
     * Redraws with the 0xD2 layout from CarDisNormal, using the same shared countdown.
     */
    public static Runnable mCarDisNormal = new Runnable() {
        @Override
        public void run() {
            if (Vol_dis_cnt > 0)
                Vol_dis_cnt--;
            if (Vol_dis_cnt == 0)
                CarDisNormal();
        }
    };

    /**
     * Redraws with the CarDisNormal2 layout, using the same shared countdown.
     */
    public static Runnable mCarDisNormal2 = new Runnable() {
        @Override
        public void run() {
            if (Vol_dis_cnt > 0)
                Vol_dis_cnt--;
            if (Vol_dis_cnt == 0)
                CarDisNormal2();
        }
    };

    /**
     * Sends the 0xD2 frame for the current source, with the radio unit in capitals and file play
     * time shown before the track. A source with no case below, or one whose condition fails,
     * sends only the header and source id followed by spaces.
     */
    static void CarDisNormal(){
        // Every slot starts as a space (0x20), so a position that no branch writes shows blank.
        int[] cmds = new int[15];
        for (int a = 0; a < cmds.length; a++) {
            cmds[a] = 0x20;
        }

        cmds[0] = 0x0D;
        cmds[1] = 0xD2;

        cmds[2] = CarDisSourceIdGet();

        switch (DataMain.sAppId) {
            case 1:
                // bands 0x10000..0x10002 are shown in MHz with a decimal point, the rest in kHz
                switch (DataRadio.sBand) {
                    case 0x10000:
                    case 0x10001:
                    case 0x10002:
                        // A zero leading digit becomes 0 + 0x20, a space. With sFreq 8750 this
                        // gives space, '8', '7', '.', '5', '0', then "MHZ", which reads "
                        // 87.50MHZ".
                        cmds[3] = (DataRadio.sFreq / 10000 == 0)? DataRadio.sFreq / 10000 + 0x20 : DataRadio.sFreq / 10000 + 0x30;
                        cmds[4] = DataRadio.sFreq % 10000 / 1000 + 0x30;
                        cmds[5] = DataRadio.sFreq % 1000 / 100 + 0x30;
                        cmds[6] = 0x2E;
                        cmds[7] = DataRadio.sFreq % 100 / 10 + 0x30;
                        cmds[8] = DataRadio.sFreq % 10 + 0x30;
                        cmds[9] = 0x4D;
                        cmds[10] = 0x48;
                        cmds[11] = 0x5A;
                        break;
                    default:
                        // Both of the top two digits turn into spaces when they are zero. sFreq
                        // 1602 gives " 1602KHZ", and sFreq 531 gives "  531KHZ".
                        cmds[3] = (DataRadio.sFreq / 10000 == 0)? DataRadio.sFreq / 10000 + 0x20 : DataRadio.sFreq / 10000 + 0x30;
                        cmds[4] = (DataRadio.sFreq % 10000 / 1000 == 0)? DataRadio.sFreq % 10000 / 1000 + 0x20 : DataRadio.sFreq % 10000 / 1000 + 0x30;
                        cmds[5] = DataRadio.sFreq % 1000 / 100 + 0x30;
                        cmds[6] = DataRadio.sFreq % 100 / 10 + 0x30;
                        cmds[7] = DataRadio.sFreq % 10 + 0x30;
                        cmds[8] = 0x4B;
                        cmds[9] = 0x48;
                        cmds[10] = 0x5A;
                        break;
                }
                break;
            case 6:
                // The channel and frequency are written only when sTvType is 1. Any other type
                // leaves slots 3 to 14 as spaces.
                if (DataTv.sTvType == 1) {
                    // The tens digit is written only for channels of 10 or more, so channel 5
                    // shows as " 5-".
                    if (DataTv.sChannel / 10 > 0) {
                        cmds[3] = DataTv.sChannel / 10 + 0x30;
                    }
                    cmds[4] = DataTv.sChannel % 10 + 0x30;
                    cmds[5] = 0x2d; //"-";
                    // The frequency is divided by 100 and printed with two decimals. sFreq 1775000
                    // gives charlong 17750, which shows as "177.50". A value under 10000 leaves
                    // slot 6 as a space.
                    int charlong = DataTv.sFreq / 100;
                    if (charlong / 10000 > 0) {
                        cmds[6] = charlong / 10000 + 0x30;
                    }
                    cmds[7] = charlong % 10000 / 1000 + 0x30;
                    cmds[8] = charlong % 1000 / 100 + 0x30;
                    cmds[9] = 0x2e; //".";
                    cmds[10] = charlong % 100 / 10 + 0x30;
                    cmds[11] = charlong % 10 / 1 + 0x30;
                    cmds[12] = 0x4d; //"MHZ";
                    cmds[13] = 0x48;
                    cmds[14] = 0x5a;
                }
                break;
            case 4:
                // Writes "TRA" in slots 3 to 5, keeps slots 6 to 8 blank, and puts the track
                // number modulo 1000 in slots 9 to 11. Track 1234 therefore shows as "234".
                if (DataDvd.sTotalTrack != 0) {
                    cmds[3] = 0x54;
                    cmds[4] = 0x52;
                    cmds[5] = 0x41;
                    int temp16 = (DataDvd.sPlayTrack % (1000));
                    cmds[9] = temp16 / 100 + 0x30;
                    cmds[10] = (temp16 % 100) / 10 + 0x30;
                    cmds[11] = (temp16 % 100) % 10 + 0x30;
                }
                break;
            case 8:
            case 9:
                // Play time is written as the hours digit, two minute digits and two second
                // digits, with no separators. sPlayTime 3725 gives "10205". Hours are taken modulo
                // 10. A fixed '0' follows, then the track modulo 1000.
                if (DataMain.sTrackCnt != 0) {
                    cmds[3] = (DataMain.sPlayTime / 3600 % 10 + 0x30);
                    cmds[4] = (DataMain.sPlayTime % 3600 / 60 / 10 + 0x30);
                    cmds[5] = (DataMain.sPlayTime % 3600 / 60 % 10 + 0x30);
                    cmds[6] = (DataMain.sPlayTime % 60 / 10 + 0x30);
                    cmds[7] = (DataMain.sPlayTime % 60 % 10 + 0x30);
                    int temp16 = (DataMain.sTrack % (1000));
                    cmds[8] = ('0');
                    cmds[9] = (temp16 / 100 + 0x30);
                    cmds[10] = ((temp16 % 100) / 10 + 0x30);
                    cmds[11] = ((temp16 % 100) % 10 + 0x30);
                }
                break;
        }

        // The frame is 0xe3 followed by the 15 slots. The byte cast turns values of 0x80 and above
        // into negative ints, so 0xD2 is sent as -46 and 0x91 as -111.
        int[] data = new int[16];
        data[0] = 0xe3;
        for (int t = 0; t < cmds.length; t++) {
            data[t + 1] = (byte) cmds[t];
        }
        ToolkitDev.writeMcu(data);
    }

    /**
     * Uses the same header, source id and TV and DVD layouts as CarDisNormal. Radio is shown
     * right-aligned from slot 6 with no unit, and file sources show only a three-digit track in
     * slots 3 to 5.
     */
    static void CarDisNormal2(){
        int[] cmds = new int[15];
        for (int a = 0; a < cmds.length; a++) {
            cmds[a] = 0x20;
        }

        cmds[0] = 0x0D;
        cmds[1] = 0xD2;

        cmds[2] = CarDisSourceIdGet();

        switch (DataMain.sAppId) {
            case 1:
                switch (DataRadio.sBand) {
                    case 0x10000:
                    case 0x10001:
                    case 0x10002:
                        // Only one decimal digit is kept. sFreq 8750 gives space, '8', '7', '.',
                        // '5', which reads " 87.5" in slots 6 to 10.
                        cmds[6] = (DataRadio.sFreq / 10000 == 0)? 0x20 : DataRadio.sFreq / 10000 + 0x30;
                        cmds[7] = DataRadio.sFreq % 10000 / 1000 + 0x30;
                        cmds[8] = DataRadio.sFreq % 1000 / 100 + 0x30;
                        cmds[9] = 0x2E;
                        cmds[10] = DataRadio.sFreq % 100 / 10 + 0x30;
                        break;
                    default:
                        // sFreq 1602 gives "1602", and sFreq 531 gives a space followed by "531"
                        // in slots 6 to 9.
                        cmds[6] = (DataRadio.sFreq / 1000 == 0)? 0x20 : DataRadio.sFreq / 1000 + 0x30;
                        cmds[7] = DataRadio.sFreq % 1000 / 100 + 0x30;
                        cmds[8] = DataRadio.sFreq % 100 / 10 + 0x30;
                        cmds[9] = DataRadio.sFreq % 10 + 0x30;
                        break;
                }
                break;
            case 6:
                if (DataTv.sTvType == 1) {
                    if (DataTv.sChannel / 10 > 0) {
                        cmds[3] = DataTv.sChannel / 10 + 0x30;
                    }
                    cmds[4] = DataTv.sChannel % 10 + 0x30;
                    cmds[5] = 0x2d; //"-";
                    int charlong = DataTv.sFreq / 100;
                    if (charlong / 10000 > 0) {
                        cmds[6] = charlong / 10000 + 0x30;
                    }
                    cmds[7] = charlong % 10000 / 1000 + 0x30;
                    cmds[8] = charlong % 1000 / 100 + 0x30;
                    cmds[9] = 0x2e; //".";
                    cmds[10] = charlong % 100 / 10 + 0x30;
                    cmds[11] = charlong % 10 / 1 + 0x30;
                    cmds[12] = 0x4d; //"MHZ";
                    cmds[13] = 0x48;
                    cmds[14] = 0x5a;
                }
                break;
            case 4:
                if (DataDvd.sTotalTrack != 0) {
                    cmds[3] = 0x54;
                    cmds[4] = 0x52;
                    cmds[5] = 0x41;
                    int temp16 = (DataDvd.sPlayTrack % (1000));
                    cmds[9] = temp16 / 100 + 0x30;
                    cmds[10] = (temp16 % 100) / 10 + 0x30;
                    cmds[11] = (temp16 % 100) % 10 + 0x30;
                }
                break;
            case 8:
            case 9:
                if (DataMain.sTrackCnt != 0) {
                    // Track 7 shows as "007". Leading zeros are kept because these slots have no
                    // space substitution.
                    int temp16 = (DataMain.sTrack % (1000));
                    cmds[3] = (temp16 / 100 + 0x30);
                    cmds[4] = ((temp16 % 100) / 10 + 0x30);
                    cmds[5] = ((temp16 % 100) % 10 + 0x30);
                }
                break;
        }

        int[] data = new int[16];
        data[0] = 0xe3;
        for (int t = 0; t < cmds.length; t++) {
            data[t + 1] = (byte) cmds[t];
        }
        ToolkitDev.writeMcu(data);
    }

    /**
     * Sends the 0x91 frame. Radio units use lower-case letters (0x68, 0x7A), so the frame reads
     * "Mhz" or "Khz". DVD and file sources show a four-digit track followed by minutes and
     * seconds.
     */
    static void CarDis91Normal(){
        int[] cmds = new int[15];
        for (int a = 0; a < cmds.length; a++) {
            cmds[a] = 0x20;
        }

        cmds[0] = 0x0D;
        cmds[1] = 0x91;

        cmds[2] = CarDisSourceIdGet();

        switch (DataMain.sAppId) {
            case 1:
                switch (DataRadio.sBand) {
                    case 0x10000:
                    case 0x10001:
                    case 0x10002:
                        cmds[3] = (DataRadio.sFreq / 10000 == 0)? DataRadio.sFreq / 10000 + 0x20 : DataRadio.sFreq / 10000 + 0x30;
                        cmds[4] = DataRadio.sFreq % 10000 / 1000 + 0x30;
                        cmds[5] = DataRadio.sFreq % 1000 / 100 + 0x30;
                        cmds[6] = 0x2E;
                        cmds[7] = DataRadio.sFreq % 100 / 10 + 0x30;
                        cmds[8] = DataRadio.sFreq % 10 + 0x30;
                        cmds[9] = 0x4D;
                        cmds[10] = 0x68;
                        cmds[11] = 0x7A;
                        break;
                    default:
                        cmds[3] = (DataRadio.sFreq / 10000 == 0)? DataRadio.sFreq / 10000 + 0x20 : DataRadio.sFreq / 10000 + 0x30;
                        cmds[4] = (DataRadio.sFreq % 10000 / 1000 == 0)? DataRadio.sFreq % 10000 / 1000 + 0x20 : DataRadio.sFreq % 10000 / 1000 + 0x30;
                        cmds[5] = DataRadio.sFreq % 1000 / 100 + 0x30;
                        cmds[6] = DataRadio.sFreq % 100 / 10 + 0x30;
                        cmds[7] = DataRadio.sFreq % 10 + 0x30;
                        cmds[8] = 0x4B;
                        cmds[9] = 0x68;
                        cmds[10] = 0x7A;
                        break;
                }
                break;
            case 6:
                if (DataTv.sTvType == 1) {
                    if (DataTv.sChannel / 10 > 0) {
                        cmds[3] = DataTv.sChannel / 10 + 0x30;
                    }
                    cmds[4] = DataTv.sChannel % 10 + 0x30;
                    cmds[5] = 0x2d; //"-";
                    int charlong = DataTv.sFreq / 100;
                    if (charlong / 10000 > 0) {
                        cmds[6] = charlong / 10000 + 0x30;
                    }
                    cmds[7] = charlong % 10000 / 1000 + 0x30;
                    cmds[8] = charlong % 1000 / 100 + 0x30;
                    cmds[9] = 0x2e; //".";
                    cmds[10] = charlong % 100 / 10 + 0x30;
                    cmds[11] = charlong % 10 / 1 + 0x30;
                    cmds[12] = 0x4d; //"Mhz";
                    cmds[13] = 0x68;
                    cmds[14] = 0x7a;
                }
                break;
            case 4:
                if (DataDvd.sTotalTrack != 0) {
                    cmds[3] = 0x54;
                    // Track modulo 10000 is written with leading zeros. Track 42 gives 'T'
                    // followed by "0042".
                    int temp16 = (DataDvd.sPlayTrack % (10000));
                    cmds[4] = ((temp16 / 1000) == 0)? (temp16 / 1000 + 0x30) : (temp16 / 1000 + 0x30);
                    cmds[5] = (temp16 % 1000 / 100 + 0x30);
                    cmds[6] = ((temp16 % 100) / 10 == 0)? (temp16 % 100 / 10 + 0x30) : (temp16 % 100 / 10 + 0x30);
                    cmds[7] = (temp16 % 10 + 0x30);

                    // Hours are dropped from the time. sPlayTime 3725 is 62 minutes, which becomes
                    // 2 after the modulo 60, so the frame reads "T0042 02 05".
                    temp16 = ((DataDvd.sPlayTime / 60) % (60));
                    cmds[8] = 0x20;
                    cmds[9] = (temp16 / 10 + 0x30);
                    cmds[10] = (temp16 % 10 + 0x30);
                    cmds[11] = 0x20;
                    temp16 = (DataDvd.sPlayTime % (60));
                    cmds[12] = (temp16 / 10 + 0x30);
                    cmds[13] = (temp16 % 10 + 0x30);
                }
                break;
            case 8:
            case 9:
                if (DataMain.sTrackCnt != 0) {
                    // Same layout as the DVD case, except that slot 3 stays a space because no 'T'
                    // is written.
                    int temp16 = (DataMain.sTrack % (10000));
                    cmds[4] = ((temp16 / 1000) == 0)? (temp16 / 1000 + 0x30) : (temp16 / 1000 + 0x30);
                    cmds[5] = (temp16 % 1000 / 100 + 0x30);
                    cmds[6] = ((temp16 % 100) / 10 == 0)? (temp16 % 100 / 10 + 0x30) : (temp16 % 100 / 10 + 0x30);
                    cmds[7] = (temp16 % 10 + 0x30);

                    temp16 = ((DataMain.sPlayTime / 60) % (60));
                    cmds[8] = 0x20;
                    cmds[9] = (temp16 / 10 + 0x30);
                    cmds[10] = (temp16 % 10 + 0x30);
                    cmds[11] = 0x20;
                    temp16 = (DataMain.sPlayTime % (60));
                    cmds[12] = (temp16 / 10 + 0x30);
                    cmds[13] = (temp16 % 10 + 0x30);
                }
                break;
        }

        int[] data = new int[16];
        data[0] = 0xe3;
        for (int t = 0; t < cmds.length; t++) {
            data[t + 1] = (byte) cmds[t];
        }
        ToolkitDev.writeMcu(data);
    }

    /**
     * Sends the 0x91 volume frame each time it runs, with no countdown check.
     */
    public static Runnable mCarDis91Volume = new Runnable() {
        @Override
        public void run() {
            CarDis91Volume();
        }
    };

    /**
     * Sets Vol_dis_cnt before sending, so the next three normal Runnable runs do not overwrite the
     * volume text. Shows MUTE when sMuteSrc is 1 or the level is 0. Otherwise it shows "VOL" with
     * the level right-aligned in slots 7 and 8, so 25 gives "25" and 7 gives a space and '7'.
     */
    static void CarDis91Volume() {

        int[] cmds = new int[15];
        Vol_dis_cnt = 4;
        for (int a = 0; a < cmds.length; a++) {
            cmds[a] = 0x20;
        }

        cmds[0] = 0x0D;
        cmds[1] = 0x91;

        cmds[2] = CarDisSourceIdGet();

        if ((1 == DataSound.sMuteSrc) || (0 == DataSound.sVolDst)) {
            cmds[3] = 0x4D;
            cmds[4] = 0x55;
            cmds[5] = 0x54;
            cmds[6] = 0x45;
        } else {
            cmds[3] = 0x56;
            cmds[4] = 0x4F;
            cmds[5] = 0x4C;

            if (DataSound.sVolDst >= 10) {
                cmds[7] = DataSound.sVolDst / 10 + 0x30;
            }
            cmds[8] = DataSound.sVolDst % 10 + 0x30;
        }
        int[] data = new int[16];
        data[0] = 0xe3;
        for (int t = 0; t < cmds.length; t++) {
            data[t + 1] = (byte) cmds[t];
        }
        ToolkitDev.writeMcu(data);
    }

    /**
     * Matches CarDis91Volume except for the 0xD2 second header byte. It also starts the same
     * countdown of 4.
     */
    static void CarDisVolume() {

        int[] cmds = new int[15];
        Vol_dis_cnt = 4;
        for (int a = 0; a < cmds.length; a++) {
            cmds[a] = 0x20;
        }

        cmds[0] = 0x0D;
        cmds[1] = 0xD2;

        cmds[2] = CarDisSourceIdGet();

        if ((1 == DataSound.sMuteSrc) || (0 == DataSound.sVolDst)) {
            cmds[3] = 0x4D;
            cmds[4] = 0x55;
            cmds[5] = 0x54;
            cmds[6] = 0x45;
        } else {
            cmds[3] = 0x56;
            cmds[4] = 0x4F;
            cmds[5] = 0x4C;

            if (DataSound.sVolDst >= 10) {
                cmds[7] = DataSound.sVolDst / 10 + 0x30;
            }
            cmds[8] = DataSound.sVolDst % 10 + 0x30;
        }

        int[] data = new int[16];
        data[0] = 0xe3;
        for (int t = 0; t < cmds.length; t++) {
            data[t + 1] = (byte) cmds[t];
        }
        ToolkitDev.writeMcu(data);
    }

    /**
     * Sends the 0xD2 volume frame each time it runs.
     */
    public static Runnable mCarDisVolume = new Runnable() {
        @Override
        public void run() {
            CarDisVolume();
        }
    };

    /**
     * Uses the level passed in instead of DataSound.sVolDst, while mute still comes from
     * DataSound.sMuteSrc. A value of 0 shows MUTE, and 12 shows "VOL" then "12".
     */
    static public void CarDis91VolumeValue(int value) {

        int[] cmds = new int[15];
        Vol_dis_cnt = 4;
        for (int a = 0; a < cmds.length; a++) {
            cmds[a] = 0x20;
        }

        cmds[0] = 0x0D;
        cmds[1] = 0x91;

        cmds[2] = CarDisSourceIdGet();

        if ((1 == DataSound.sMuteSrc) || (0 == value)) {
            cmds[3] = 0x4D;
            cmds[4] = 0x55;
            cmds[5] = 0x54;
            cmds[6] = 0x45;
        } else {
            cmds[3] = 0x56;
            cmds[4] = 0x4F;
            cmds[5] = 0x4C;

            if (value >= 10) {
                cmds[7] = value / 10 + 0x30;
            }
            cmds[8] = value % 10 + 0x30;

        }

        int[] data = new int[16];
        data[0] = 0xe3;
        for (int t = 0; t < cmds.length; t++) {
            data[t + 1] = (byte) cmds[t];
        }
        ToolkitDev.writeMcu(data);
    }
}
