package module.canbus.analysis;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.radio.DataRadio;
import module.sound.DataSound;

public class Type1Xp1Data {

    /**
     * Inverted table: 1 maps to 9 and 10 maps to 0. Both 5 and 6 map to 5, and 2 is never
     * produced. Anything else gives 15.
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
                // Higher raw values mean a shorter distance in steps of three. For example 31 maps
                // to 0, 25 gives (31 - 25) / 3 = 2 and maps to 1, and 1 maps to 9.
                return 7;
            case 9:
                return 8;
            case 10:
                return 9;
            default:
                return 15;
        }
    }

    public static int CarGetRadarDistance58(int data) {
        // Checked before the division because (31 - 0) / 3 is 10, which would otherwise map 0 to 9
        // instead of 15.
        if (data == 0) {
            return 15;
        }
        // Inputs above 31 give a negative difference that Java truncates toward zero. So 32 and 33
        // land in case 0 and map to 0, while 34 and up fall to 15.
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

    public static int CarGetRadarDistance61(int data, int max) {
        // Returning here also keeps max == 0 away from the division below.
        if (max == 0 || data <= 1) {
            return 0;
        }
        if (data == 0) {
            return 15;
        }
        // Scales data - 1 against max, not clamped. For example data 6 with max 10 gives 50 / 10 =
        // 5, and data 21 with max 10 gives 20.
        return ((data - 1) * 10) / max;
    }

    /**
     * Bands 15 wide. Zero maps to 0, 1..14 map to 1, and 105 and above map to 10. The results 2
     * and 4 are never produced.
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

    public static int CarGetRadarDistance63(int data) {
        // Zero and anything beyond 32 are reported as 15, the value every mapper here uses for an
        // unmapped reading.
        if (data == 0 || data > 32) {
            return 15;
        }
        // Spreads 1..32 over 0..8. For example 32 gives 279 / 32 = 8, and 17 gives 144 / 32 = 4.
        return ((data - 1) * 9) / 32;
    }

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
     * Bands 25 wide with no lower guard, so negatives map to 0. The last band stops at 254, so 254
     * and above map to 10.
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
     * Sends 227, 192, 2 followed by two bytes chosen by DataMain.sAppId. Apps 5 and 6 share a
     * pair, and so do 8 and 10.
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
                // An unlisted device type leaves both selector bytes at their initial 0.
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
            case 8:
            case 10:
                CarBuffer1[2] = 8;
                CarBuffer1[3] = 19;
                break;
            case 13:
                CarBuffer1[2] = 12;
                CarBuffer1[3] = 34;
                break;
            default:
                CarBuffer1[2] = 4;
                CarBuffer1[3] = 48;
                break;
        }
        int[] data = new int[5];
        data[0] = 227;
        for (int t = 0; t < CarBuffer1.length; t++) {
            data[t + 1] = CarBuffer1[t];
        }
        ToolkitDev.writeMcu(data);
    }

    public static void CarDisNormal() {
        int[] CarBuffer1;
        int schannel;
        int i;
        // The source frame always goes out first, even for apps that send nothing more below.
        CarDisSourceId();
        switch (DataMain.sAppId) {
            case 1:
                CarBuffer1 = new int[6];
                schannel = DataRadio.sChannel;
                CarBuffer1[0] = 194;
                CarBuffer1[1] = 4;
                switch (DataRadio.sBand) {
                    case 0:
                        CarBuffer1[2] = 16;
                        break;
                    case 1:
                        CarBuffer1[2] = 16;
                        break;
                    // For these bands the channel carries a 65536 offset, which is removed before
                    // the preset number is worked out. Bands 0 and 1 use the channel as is. Any
                    // other band leaves the band byte at 0.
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
                // Frequency goes out low byte first. For example 10150 is sent as 166, 39.
                CarBuffer1[3] = DataRadio.sFreq & 255;
                CarBuffer1[4] = (DataRadio.sFreq >> 8) & 255;
                // Folds the channel into 1..6 while keeping 0 as 0. For example 12 gives 6, 7
                // gives 1 and 0 gives 0.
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
                // Only the state byte differs between these frames; the trailing bytes are always
                // zero.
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
                // Device type 1 sends the counts as single bytes in slots 2 and 3, leaving 4 and 5
                // at zero. Other types send both counts as 16-bit values, low byte first.
                if (DataDvd.sDeviceType == 1) {
                    CarBuffer1[2] = DataDvd.sTotalTrack;
                    CarBuffer1[3] = DataDvd.sPlayTrack;
                    // Minutes within the hour and seconds, with hours dropped. For example 3725
                    // seconds gives 2 and 5.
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
                // Track count and track are 16-bit values sent low byte first. Play time is split
                // as in the media branch.
                CarBuffer1 = new int[]{195, 6, DataMain.sTrackCnt & 255, (DataMain.sTrackCnt >> 8) & 255, DataMain.sTrack & 255, (DataMain.sTrack >> 8) & 255, (DataMain.sPlayTime % 3600) / 60, (DataMain.sPlayTime % 3600) % 60};
                int[] data3 = new int[9];
                data3[0] = 227;
                for (i = 0; i < CarBuffer1.length; i++) {
                    data3[i + 1] = CarBuffer1[i];
                }
                ToolkitDev.writeMcu(data3);
                return;
            // These apps get only the source frame.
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
            default:
                // Unknown apps get zeroed radio and media frames.
                ToolkitDev.writeMcu(227, 194, 4, 0, 0, 0, 0);
                ToolkitDev.writeMcu(227, 195, 6, 0, 0, 0, 0, 0, 0);
                return;
        }
    }

    public static void CarDisVolume() {
        int[] CarBuffer1 = new int[3];
        CarBuffer1[0] = 196;
        CarBuffer1[1] = 1;
        CarBuffer1[2] = DataSound.sVolDst;
        // The clamp runs before the mute bit is ORed in, so the flag survives. For example level
        // 40 while muted goes out as 36 | 128 = 164.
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
     * Muted or zero volume sends the pair 10, 1; otherwise 1 followed by the level, unclamped.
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
     * The clamp runs after the mute flag, so a level above 30 goes out as plain 30.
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
     * Level goes in slot 3 with bit 7 set when muted or zero. The last three bytes stay zero, and
     * the level is not clamped.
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
     * Only the low 7 bits of the level are kept, and bit 7 is always set regardless of mute.
     * Anything above 36 becomes 164, which is 36 | 128.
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
     * Bit 7 flags mute or zero volume; the level itself is not clamped.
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

    public static void CarDisVolume11() {
        int[] CarBuffer1 = new int[9];
        CarBuffer1[0] = 132;
        CarBuffer1[1] = 7;
        CarBuffer1[2] = 1;
        CarBuffer1[3] = DataSound.sVolDst;
        // This clamps the shared DataSound.sVolDst itself, not just the frame.
        if (DataSound.sVolDst > 36) {
            DataSound.sVolDst = 36;
        }
        // The level is sent as two ASCII digits, 48 being '0'. For example 25 goes out as 50, 53,
        // and mute or zero sends "00".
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
     * The level sits in slot 2 capped at 30; the remaining bytes stay zero.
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
            cmds[2] = DataSound.sVolDst;
        }
        int[] data = new int[9];
        data[0] = 227;
        for (int i = 0; i < cmds.length; i++) {
            data[i + 1] = cmds[i];
        }
        ToolkitDev.writeMcu(data);
    }

    /**
     * Mute or zero replaces the level with 128 outright. The later clamp still wins for levels
     * above 30.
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

    public static void CarDisVolume14() {
        int[] CarBuffer1 = new int[4];
        CarBuffer1[0] = 134;
        CarBuffer1[1] = 2;
        CarBuffer1[2] = 128;
        // Bit 7 marks an active level. Mute or zero sends 0 instead.
        CarBuffer1[3] = DataSound.sVolDst | 128;
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            CarBuffer1[3] = 0;
        }
        // Checked last, so any level of 31 or more sends 159, which is 31 | 128, even while muted.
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
     * Second source mapping. Every DVD device type, plus apps 8 and 10, shares the pair 2, 16, and
     * unlisted apps get 7, 48.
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
                // A device type outside 1..3 leaves both selector bytes at 0.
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
            data[t + 1] = (byte) CarBuffer[t];
        }
        ToolkitDev.writeMcu(data);
    }
}
