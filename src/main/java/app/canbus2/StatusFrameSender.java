package app.canbus2;

import module.canbus.analysis.AnalysisBase;
import module.dvd.DataDvd;
import module.radio.DataRadio;
import module.main.DataMain;
import module.sound.DataSound;
import dev.ToolkitDev;

public class StatusFrameSender extends AnalysisBase {
    public static void sendStatus(){
        // The mode frame always goes out before the app-specific frame.
        sendMode();
        switch(DataMain.sAppId){
            case 1:
                int[] data2 = new int[6];
                int percentage2;
                // In each frame the value after the command byte equals the number of bytes that
                // follow it.
                data2[0] = 0xc2;
                data2[1] = 4;
                // Any other mode code leaves this byte at 0.
                switch(DataRadio.sBand){
                    case 65536:
                        data2[2] = 1;
                        break;
                    case 65537:
                        data2[2] = 2;
                        break;
                    case 65538:
                        data2[2] = 3;
                        break;
                    case 0:
                        data2[2] = 0x11;
                        break;
                    case 1:
                        data2[2] = 0x12;
                        break;
                    default:
                        break;
                }
                // The 16-bit word is sent low byte first.
                data2[3] = DataRadio.sFreq & 0xFF;
                data2[4] = (DataRadio.sFreq >> 8) & 0xFF;
                percentage2 = DataRadio.sChannel;
                // This maps the index onto 1..6, with 0 staying 0. Examples: 6 and 12 give 6, and
                // 7 gives 1.
                if(percentage2 % 6 == 0 && percentage2 != 0){
                    data2[5] = 6;
                }else{
                    data2[5] = percentage2 % 6;
                }
                ToolkitDev.writeMcu(0xe3, data2[0], data2[1], data2[2], data2[3], data2[4], data2[5]);
                break;
            case 4:
                int[] data4 = new int[8];
                int totalminuteshours4;
                data4[0] = 0xc3;
                data4[1] = 6;
                data4[2] = DataDvd.sTotalTrack;
                data4[3] = DataDvd.sPlayTrack;
                // Bytes 4 and 5 stay 0. For example, 135 minutes gives 2 and 15.
                totalminuteshours4 = DataDvd.sPlayTime;
                data4[6] = totalminuteshours4 / 60;
                data4[7] = totalminuteshours4 % 60;
                ToolkitDev.writeMcu(0xe3, data4[0], data4[1], data4[2], data4[3], data4[4], data4[5], data4[6], data4[7]);
                break;
            case 8:
            case 10:
                int[] data8 = new int[8];
                int percentage8;
                int num28;
                data8[0] = 0xc3;
                data8[1] = 6;
                num28 = DataMain.sTrack;
                // Both 16-bit values are sent low byte first.
                data8[2] = num28 & 0xFF;
                data8[3] = (num28 >> 8) & 0xFF;
                num28 = DataMain.sTrackCnt;
                data8[4] = num28 & 0xFF;
                data8[5] = (num28 >> 8) & 0xFF;
                percentage8 = DataMain.sPlayTime;
                // Seconds are reduced modulo one hour. For example, 3725 gives 2 minutes and 5
                // seconds.
                data8[6] = (percentage8 % 3600) / 60;
                data8[7] = (percentage8 % 3600) % 60;
                ToolkitDev.writeMcu(0xe3, data8[0], data8[1], data8[2], data8[3], data8[4], data8[5], data8[6], data8[7]);
                break;
            default:
                // Without a known app, both frames still go out with the same lengths,
                // zero-filled.
                ToolkitDev.writeMcu(0xe3, 0xc2, 4, 0, 0, 0, 0);
                ToolkitDev.writeMcu(0xe3, 0xc3, 6, 0, 0, 0, 0, 0, 0);
                break;
        }
    }
    public static void sendMode(){
        int[] data = new int[4];
        data[0] = 0xc0;
        data[1] = 2;
        switch(DataMain.sAppId){
            case 0:
            case 5:
                data[2] = 7;
                data[3] = 0x30;
                break;
            case 1:
                data[2] = 1;
                data[3] = 1;
                break;
            case 2:
            case 3:
                data[2] = 5;
                data[3] = 0x30;
                break;
            case 4:
                // An unlisted alarm mode leaves both mode bytes at 0.
                switch(DataDvd.sDeviceType) {
                    case 1:
                        data[2] = 2;
                        data[3] = 0x10;
                        break;
                    case 2:
                        data[2] = 9;
                        data[3] = 0x11;
                        break;
                    case 3:
                        data[2] = 8;
                        data[3] = 0x11;
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                data[2] = 3;
                data[3] = 0x30;
                break;
            case 8:
            case 10:
                data[2] = 8;
                data[3] = 0x11;
                break;
            default:
                data[2] = 0xc;
                data[3] = 0x30;
                break;
        }
        ToolkitDev.writeMcu(0xe3, data[0], data[1], data[2], data[3]);
    }
    public static void sendVersion(){
        int[] data = new int[3];
        data[0] = 0xc4;
        data[1] = 1;
        // Only the low byte reaches the device once framed.
        data[2] = DataSound.sVolDst;
        ToolkitDev.writeMcu(0xe3, data[0], data[1], data[2]);
    }
}
