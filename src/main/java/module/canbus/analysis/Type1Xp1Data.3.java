package module.canbus.analysis;

import dev.ToolkitDev;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.radio.DataRadio;
import module.sound.DataSound;

/**
 * Builds status frames and sends them through ToolkitDev.writeMcu. Every frame starts with 0xe3,
 * then a command byte, then a length byte equal to the number of bytes after it (c2 04 is followed
 * by 4 bytes, c3 06 by 6). A changed payload needs the length byte and both array sizes changed
 * together.
 */
public class Type1Xp1Data {
    /**
     * Sends the current source's play state: radio band, frequency and preset for app 1, track and
     * time for apps 4, 8 and 10, and an all-zero c3 frame for any other app.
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
                // A band outside these cases leaves bBuf[2] at its default 0, the same as bands
                // 65536 to 65538.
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
                // Frequency goes out low byte first, so 10170 (0x27BA) is sent as 0xBA, 0x27.
                bBuf[3] = i2 & 0xff;
                bBuf[4] = (i2 >> 8) & 0xff;
                // Keeps the preset number in 1..6: channel 7 is sent as 1 and channel 12 as 6.
                if (DataRadio.sChannel % 6 == 0 && DataRadio.sChannel != 0) {
                    bBuf[5] = 6;
                } else {
                    bBuf[5] = DataRadio.sChannel % 6;
                }
                // Channel 0 also ends up here, so it is sent as 6 rather than 0.
                if (bBuf[5] == 0) {
                    bBuf[5] = 6;
                }
                // The frame is one byte longer than the payload so the 0xe3 prefix fits in front.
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
                // Only the low byte of each track number is kept, so track 300 is sent as 44.
                bBuf[2] = DataDvd.sTotalTrack & 0xff;
                bBuf[3] = DataDvd.sPlayTrack & 0xff;
                // These two bytes are always 0 in this frame.
                bBuf[4] = 0;
                bBuf[5] = 0;
                // Hours are dropped and the rest is split into minutes and seconds: 3725 s gives
                // 3725 % 3600 = 125, so 2 min and 5 s.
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
            default:
                // Uses the same c3 06 layout as the track frames, with every field 0.
                ToolkitDev.writeMcu(0xe3, 0xc3, 0x06, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0);
                break;
        }
    }

    private static void CarDisVolume2() {
        int[] bBuf = new int[3];
        bBuf[0] = 0xc4;
        bBuf[1] = 0x01;
        // Scales volume by 5/6 with integer division, so 36 becomes 30 and 7 becomes 5.
        bBuf[2] = ((DataSound.sVolDst * 5) / 6);

        int[] iBuf = new int[4];
        iBuf[0] = 0xe3;
        for (int i = 0; i < bBuf.length; i++) {
            iBuf[i + 1] = bBuf[i];
        }
        ToolkitDev.writeMcu(iBuf);
    }

    /**
     * Maps a raw distance to a step. 0 gives 10. Otherwise every three units share a step: 1 to 3
     * give 0, 4 to 6 give 1, 31 gives 10.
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

    public static void CarDisVolume3() {
        int[] bBuf = new int[3];
        bBuf[0] = 0x86;
        bBuf[1] = 0x01;
        // Bit 7 is set on the volume, so level 5 is sent as 0x85.
        bBuf[2] = (DataSound.sVolDst | 0x80);
        // Mute, or a volume of 0, sends 0 with no flag bit.
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            bBuf[2] = 0;
        }
        // This runs after the mute check, so level 36 is always sent as 164 (0x80 | 36), even
        // while muted.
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
     * Each CarDisSourceIdN method sends the active app as one code in its own table. Several apps
     * can share a code, and the default entry covers any app not listed.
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
                // Any DVD device type other than 1 is reported with the same code as apps 7, 8 and
                // 10.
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
                // Device types other than 1, 2 and 3 match no branch here and leave bytes 2 and 3
                // at 0.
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
                // Device types other than 1, 2 and 3 leave bytes 2 and 3 at 0.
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
            // The byte cast sign-extends, so 0xc0 in bBuf[0] becomes -64 in iBuf[1]. The other
            // bytes here are below 0x80 and pass through unchanged.
            iBuf[i + 1] = (byte) bBuf[i];
        }
        ToolkitDev.writeMcu(iBuf);
    }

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

    private static void CarDisSourceId8() {
        int[] bBuf = new int[3];
        bBuf[0] = 0x90;
        bBuf[1] = 0x01;
        switch (DataMain.sAppId) {
            // All of these apps share the code 0xff. Apps not listed at all get 0x0f.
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

    private static void CarDisSourceId9() {

        int[] bBuf = new int[3];
        bBuf[0] = 0x82;
        bBuf[1] = 0x01;
        switch (DataMain.sAppId) {
            case 1:
            // App 11 is reported with the same code as app 1.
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
                // Device types other than 1, 2 and 3 leave bBuf[2] at 0, the same code as app 0.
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
        // Volume 0 is sent as 0x80.
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            bBuf[3] |= 0x80;
        }
        // The cap runs after the mute flag is set, so a muted volume above 30 is sent as plain 30
        // without bit 7.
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
                // Device types other than 1, 2 and 3 leave bytes 2 and 3 at 0.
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
            // As in CarDisSourceId6, the byte cast turns 0xc0 into -64 in iBuf[1].
            iBuf[i + 1] = (byte) bBuf[i];
        }
        ToolkitDev.writeMcu(iBuf);
    }

    /**
     * Byte 3 is always 0 in this frame. Only byte 2 changes, by radio band or source.
     */
    private static void CarDisSourceId12() {
        int[] bBuf = new int[4];
        bBuf[0] = 0xc0;
        bBuf[1] = 0x02;
        switch (DataMain.sAppId) {
            case 1:
                // A band outside these cases leaves bytes 2 and 3 at 0.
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
                // Device types other than 1, 2 and 3 leave bytes 2 and 3 at 0.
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
            // App 13 shares the code of app 5.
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
     * Fills only mBuf[2] of a caller's frame with the source code. The other bytes are left to the
     * caller.
     */
    public static void CarDisSourceId(int[] mBuf) {
        // A null array or one shorter than 3 is left untouched instead of throwing.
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
                // For device types other than 1, 2 and 3, mBuf[2] keeps whatever the caller put
                // there.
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
     * Same contract as CarDisSourceId, with a different code table.
     */
    public static void CarDisSourceId2(int[] mBuf) {
        if (mBuf == null || mBuf.length < 3) {
            return;
        }

        switch (DataMain.sAppId) {
            case 1:
                // A band outside these cases leaves mBuf[2] as the caller set it.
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
                // Device types 1 and 3 share code 0x02. Any other type leaves mBuf[2] unchanged.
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

}
