/*
 * Builds status frames from shared player, radio and sound state and sends each to the MCU through
 * ToolkitDev.writeMcu. Every frame is a command byte, then a count of the bytes that follow, then
 * those bytes, and is copied into an array with 0xe3 prepended. CarDisNormal10 first sends the
 * source frame from CarDisSourceId, then a radio or track frame chosen by DataMain.sAppId.
 */
package module.canbus.analysis;

import dev.ToolkitDev;

import module.dvd.DataDvd;
import module.main.DataMain;
import module.radio.DataRadio;
import module.sound.DataSound;

public class TypeLuZhen_Data extends AnalysisBase {
    /**
     * Maps DataMain.sAppId to two source bytes; for sAppId 4 the choice also depends on
     * DataDvd.sDeviceType.
     */
    private static void CarDisSourceId() {
        int[] CarSourceId = new int[4];
        CarSourceId[0] = 0xc0;
        CarSourceId[1] = 2;

        switch (DataMain.sAppId) {
            case 1:
                CarSourceId[2] = 1;
                CarSourceId[3] = 1;
                break;
            case 8:
            case 10:
                CarSourceId[2] = 8;
                CarSourceId[3] = 0x11;
                break;
            case 0:
            case 5:
                CarSourceId[2] = 7;
                CarSourceId[3] = 0x30;
                break;
            case 4:
                // A device type other than 1, 2 or 3 leaves both source bytes at 0.
                if (DataDvd.sDeviceType == 1) {
                    CarSourceId[2] = 2;
                    CarSourceId[3] = 0x10;
                } else if (DataDvd.sDeviceType == 2) {
                    CarSourceId[2] = 9;
                    CarSourceId[3] = 0x11;
                } else if (DataDvd.sDeviceType == 3) {
                    CarSourceId[2] = 8;
                    CarSourceId[3] = 0x11;
                }
                break;
            case 2:
            case 3:
                CarSourceId[2] = 5;
                CarSourceId[3] = 0x30;
                break;
            case 6:
                CarSourceId[2] = 3;
                CarSourceId[3] = 0x30;
                break;
            default:
                CarSourceId[2] = 12;
                CarSourceId[3] = 0x30;
                break;
        }


        // The array is one longer than CarSourceId to fit the 0xe3 prefix.
        int[] data = new int[5];
        data[0] = 0xe3;
        for (int i = 0; i < CarSourceId.length; i++) {
            data[i + 1] = CarSourceId[i];
        }
        ToolkitDev.writeMcu(data);
    }

    public static void CarDisNormal10() {
        CarDisSourceId();


        switch (DataMain.sAppId) {
            case 1: {
                int[] CarBuffer1 = new int[6];
                CarBuffer1[0] = 0xc2;
                CarBuffer1[1] = 4;
                // A band value not listed here leaves the band byte at 0.
                switch (DataRadio.sBand) {
                    case 0x10000:
                        CarBuffer1[2] = 0x01;
                        break;
                    case 0x10001:
                        CarBuffer1[2] = 0x02;
                        break;
                    case 0x10002:
                        CarBuffer1[2] = 0x03;
                        break;
                    case 0:
                        CarBuffer1[2] = 0x11;
                        break;
                    case 1:
                        CarBuffer1[2] = 0x12;
                        break;
                }

                // The frequency is sent low byte first, and only its low 16 bits are sent.
                CarBuffer1[3] = DataRadio.sFreq & 0xff;
                CarBuffer1[4] = (DataRadio.sFreq >> 8) & 0xff;
                // The preset slot folds the channel into 1 to 6: channel 7 sends 1, channel 12
                // sends 6, and channel 0 sends 0.
                if (DataRadio.sChannel % 6 == 0 && (DataRadio.sChannel != 0)) {
                    CarBuffer1[5] = 6;
                } else {
                    CarBuffer1[5] = DataRadio.sChannel % 6;
                }


                int[] data = new int[7];
                data[0] = 0xe3;
                for (int i = 0; i < CarBuffer1.length; i++) {
                    data[i + 1] = CarBuffer1[i];
                }
                ToolkitDev.writeMcu(data);
            }
            break;

            case 4: {
                int[] CarBuffer1 = new int[8];
                CarBuffer1[0] = 0xc3;
                CarBuffer1[1] = 6;
                CarBuffer1[2] = DataDvd.sTotalTrack & 0xff;
                CarBuffer1[3] = (DataDvd.sTotalTrack >> 8) & 0xff;
                CarBuffer1[4] = DataDvd.sPlayTrack & 0xff;
                CarBuffer1[5] = (DataDvd.sPlayTrack >> 8) & 0xff;
                // Track values are sent low byte first. Play time is split into minutes and seconds.
                CarBuffer1[6] = DataDvd.sPlayTime / 60;
                // The minutes above are not capped at 59: a play time of 3725 s sends 62 minutes
                // and 5 seconds.
                CarBuffer1[7] = DataDvd.sPlayTime % 60;


                int[] data = new int[9];
                data[0] = 0xe3;
                for (int i = 0; i < CarBuffer1.length; i++) {
                    data[i + 1] = CarBuffer1[i];
                }
                ToolkitDev.writeMcu(data);
            }
            break;

            case 8:
            case 10: {

                // Unlike the DVD case, whole hours are dropped first, so 3725 s gives (3725 %
                // 3600) / 60 = 2 minutes and 5 seconds.
                int[] CarBuffer1 = new int[]{0xc3, 6, DataMain.sTrackCnt & 0xff, (DataMain.sTrackCnt >> 8) & 0xff, DataMain.sTrack & 0xff, (DataMain.sTrack >> 8) & 0xff, (DataMain.sPlayTime % 3600) / 60, (DataMain.sPlayTime % 3600) % 60};
                int[] data = new int[9];
                data[0] = 0xe3;
                for (int i = 0; i < CarBuffer1.length; i++) {
                    data[i + 1] = CarBuffer1[i];
                }
                ToolkitDev.writeMcu(data);
            }
            break;

            default: {
                // Any other source sends both a radio frame and a track frame with every data byte
                // set to zero.
                ToolkitDev.writeMcu(0xe3, 0xc2, 4, 0x00, 0x00, 0x00, 0x00);
                ToolkitDev.writeMcu(0xe3, 0xc3, 6, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00);
            }
            break;
        }
    }

    public static void CarDisVolume2() {
        // One-byte volume frame that carries DataSound.sVolDst unchanged.
        int[] CarBuffer1 = new int[]{0xc4, 1, DataSound.sVolDst};


        int[] data = new int[4];
        data[0] = 0xe3;
        for (int i = 0; i < CarBuffer1.length; i++) {
            data[i + 1] = CarBuffer1[i];
        }
        ToolkitDev.writeMcu(data);
    }
}
