package module.canbus.analysis;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.DataCanbus;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.radio.DataRadio;
import module.sound.DataSound;
import module.tv.DataTv;

/*
 * Builds and sends the car display frames for the different audio sources.
 */
public class Type1Xp1Data {

    /**
     * Fills a 7-byte payload headed 0x84 for the radio, DVD or ids 8 and 10. It then prefixes 0xE3
     * and writes it to the MCU.
     */
    public static void CarDisNormal20() {
        int[] CarBuffer1 = new int[7];
        CarBuffer1[0] = 0x84;
        CarBuffer1[1] = 5;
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
                    // For bands 65536 to 65538, channel numbers of 65536 and above are brought
                    // back down by 65536 before the slot is taken. Bands 0 and 1 use the channel
                    // as it is.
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
                // The preset slot goes in bits 3 to 5, above the band code in bits 0 to 2. Nonzero
                // multiples of 6 show as slot 6, so channel 12 gives 6 << 3 = 0x30, channel 7
                // gives 0x08, and channel 0 leaves the bits clear.
                if (t % 6 == 0 && t != 0) CarBuffer1[4] |= 0x30;
                else CarBuffer1[4] |= (t % 6) << 3;
                CarBuffer1[5] = (DataRadio.sFreq >> 8) & 0xFF;
                CarBuffer1[6] = DataRadio.sFreq & 0xFF;
                break;
            case 4:
                CarBuffer1[3] = 0x23;
                CarBuffer1[4] = DataDvd.sPlayTrack & 0xFF;
                t = (DataDvd.sPlayTrack >> 8) & 0xFF;
                // Bits 8 and 9 of the track sit in the top two bits, and the seconds (0 to 59) fit
                // in the low six. Track 300 (0x12C) at 125 s gives byte 4 = 0x2C and byte 5 = 0x40
                // | 5.
                CarBuffer1[5] = ((t & 3) << 6) | (DataDvd.sPlayTime % 3600) % 60;
                // Minutes within the hour, so hours are dropped: 3725 s gives 2.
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
        // Every frame is 0xE3 followed by the whole payload, so the output array must always be
        // exactly one longer than CarBuffer1.
        for (int i = 0; i < CarBuffer1.length; i++) buffer[i + 1] = CarBuffer1[i];
        ToolkitDev.writeMcu(buffer);
    }

    /**
     * Sends a 0x91 radio payload or a 0x92 DVD payload with step index, preset slot, track and
     * time.
     */
    public static void CarDisNormal21() {
        int[] CarBuffer1 = new int[7];
        CarBuffer1[0] = 0x84;
        CarBuffer1[1] = 5;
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
                    t2 = (DataRadio.sFreq - 8750) * 10 + 1;
                } else {
                    CarBuffer1[2] = 1;
                    // This branch turns the frequency into a step index: (1008 - 522) / 9 + 1 =
                    // 55. The index is sent high byte first.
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
                // Tracks of 255 and above are capped at 0xFF so the value fits one byte.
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

    /**
     * Sends an 11-byte 0xC0 payload: the band, the frequency and preset slot for the radio, or the
     * track count, track and h:m:s for ids 8 and 10.
     */
    public static void CarDisNormal22() {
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
                // In this frame the frequency goes low byte first, unlike the high-first order
                // used by CarDisNormal20 and CarDisNormal31.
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

    /**
     * Sends a 10-byte 0xC0 payload whose byte 3 marks whether the radio is the source.
     */
    public static void CarDisNormal23() {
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
                // Byte 3 is 1 for the radio and 0 for the listed non-radio ids. Ids not listed
                // leave byte 3 as CarDisSourceId15 set it.
                CarBuffer1[3] = 0;
                break;
        }
        int[] buffer = new int[11];
        buffer[0] = 0xE3;
        for (int i = 0; i < CarBuffer1.length; i++) buffer[i + 1] = CarBuffer1[i];
        ToolkitDev.writeMcu(buffer);
    }

    /**
     * Sends a 6-byte 0x83 payload that carries only radio frequency data.
     */
    public static void CarDisNormal24() {
        int[] CarBuffer1 = new int[6];
        CarBuffer1[0] = 0x83;
        CarBuffer1[1] = 4;
        CarDisSourceId16(CarBuffer1);

        switch (DataMain.sAppId) {
            case 1:
                int tFreq = DataRadio.sFreq;
                if (DataRadio.sBand >= 65536
                        && DataRadio.sBand <= 65538) {
                    CarBuffer1[3] = 1;
                    // The offset from 8750 is sent in tens in one byte: 10110 gives 136. It stays
                    // within a byte only up to 11300.
                    CarBuffer1[4] = (tFreq - 8750) / 10;
                    CarBuffer1[5] = 0;
                } else {
                    CarBuffer1[3] = 2;
                    // Outside bands 65536 to 65538, the raw frequency is sent high byte first in
                    // bytes 4 and 5.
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

    public static void CarDisNormal25() {
        CarDisSourceId9();
    }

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

    /**
     * Sends a 10-byte 0xC0 payload with radio, DVD or track data starting at byte 4.
     */
    public static void CarDisNormal27() {
        int[] CarBuffer1 = new int[10];
        CarBuffer1[0] = 0xC0;
        CarBuffer1[1] = 8;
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
                // Device type 1 sends the track and total as single bytes, plus hours, minutes and
                // seconds. Other types send total then track as 16-bit values, low byte first,
                // with minutes and seconds only.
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

    /**
     * Sends an 11-byte 0x82 payload with track or frequency in bytes 5 and 6, and status flags in
     * byte 8.
     */
    public static void CarDisNormal28() {
        int[] CarBuffer1 = new int[11];
        CarBuffer1[0] = 0x82;
        CarBuffer1[1] = 9;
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
                // Only the low byte of the track is tested, so track 300 (low byte 44) passes and
                // is sent as 0x01, 0x2C. Tracks over the limit are replaced by the fixed pair
                // 0x03, 0x37.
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

        // The status byte is built after the switch, so it holds for every source. Stereo is read
        // from the radio data even when the radio is not the active source.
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

    /**
     * Sends an 8-byte 0x93 payload with the band code, frequency in tens, or track.
     */
    public static void CarDisNormal29() {
        int[] CarBuffer1 = new int[8];
        CarBuffer1[0] = 0x93;
        CarBuffer1[1] = 6;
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
                // The frequency is divided by ten before it is split high byte first: 10110 gives
                // 1011 = 0x03F3.
                CarBuffer1[6] = (DataRadio.sFreq / 10 >> 8) & 0xFF;
                CarBuffer1[7] = (DataRadio.sFreq / 10) & 0xFF;
                break;
            case 4:
                // The track is reduced modulo 99 into one byte: track 150 gives 51.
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
        CarDisSourceId10();

        // A frame is built and written only for app id 1. For any other source, only
        // CarDisSourceId10 runs.
        switch (DataMain.sAppId) {
            case 1:
                int[] CarBuffer1 = new int[7];
                CarBuffer1[0] = 0x9A;
                CarBuffer1[1] = 5;
                int t2 = DataRadio.sFreq;
                int t1 = DataRadio.sChannel;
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

    /**
     * Sends an 11-byte 0x82 payload where byte 2 identifies the source, and unset fields stay
     * 0xFF.
     */
    public static void CarDisNormal31() {
        int[] CarBuffer1 = new int[11];
        int temp = 0;
        CarBuffer1[0] = 0x82;
        CarBuffer1[1] = 9;
        // Bytes 2 to 10 start as 0xFF, so any field the source branch below does not set goes out
        // as 0xFF rather than 0. Byte 8 is then overwritten with the status flags.
        if ((DataCanbus.sCanbusId & 0xFFFF) != 0x01B0) {
            CarDisSourceId11();
        }
        // The call is skipped only when the low 16 bits of the canbus id equal 0x01B0. All other
        // ids get it before this frame is built.
        for (int i = 2; i < CarBuffer1.length; i++) {
            CarBuffer1[i] = 0xFF;
        }
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            temp |= 0x08;
        }
        if (DataBt.sPhoneState != 0) {
            temp |= 0x04;
        }
        // Byte 8 is filled before the switch, and no branch writes it again. The mute or
        // zero-volume flag (0x08) and the phone flag (0x04) therefore go out for every source.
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
                // Byte 2 is set only for device types 1 to 3. Any other type leaves it at 0xFF.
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
}
