/*
 * Reports the current app's state to the MCU as 0xE3 messages through
 * SerialDeviceSetup.sendMcuData. sendStatus first sends the mode message, then a status message
 * whose layout depends on DataState.currentAppId. App 1 gets audio values, app 4 alarm values,
 * apps 8 and 10 two 16-bit values and a time, and any other app zero-filled messages. sendVersion
 * separately sends EqState.filteredValue. In every message, the second value counts the bytes that
 * follow it.
 */
package app.canbus2;

import app.dvd.AlarmState;
import app.radio2.AudioSettings;
import app.settings.DataState;
import app.sound.EqState;
import protocol.SerialDeviceSetup;

public class StatusFrameSender extends CanBusHandler {
    public static void sendStatus(){
        sendMode();
        switch(DataState.currentAppId){
            case 1:
                int[] data2 = new int[6];
                int percentage2;
                data2[0] = 0xc2;
                data2[1] = 4;
                // A modeCode not listed here leaves this byte at 0.
                switch(AudioSettings.modeCode){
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
                // valueWord is sent low byte first.
                data2[3] = AudioSettings.valueWord & 0xFF;
                data2[4] = (AudioSettings.valueWord >> 8) & 0xFF;
                percentage2 = AudioSettings.cycleIndex;
                // cycleIndex folds into 1 to 6, with 0 kept as 0: 6 and 12 give 6, and 7 gives 1.
                if(percentage2 % 6 == 0 && percentage2 != 0){
                    data2[5] = 6;
                }else{
                    data2[5] = percentage2 % 6;
                }
                SerialDeviceSetup.sendMcuData(0xe3, data2[0], data2[1], data2[2], data2[3], data2[4], data2[5]);
                break;
            case 4:
                int[] data4 = new int[8];
                int totalminuteshours4;
                data4[0] = 0xc3;
                data4[1] = 6;
                data4[2] = AlarmState.primaryValue;
                data4[3] = AlarmState.secondaryValue;
                // data4[4] and data4[5] are never assigned, so they are sent as 0. totalMinutes is
                // split into hours and minutes: 135 gives 2 and 15.
                totalminuteshours4 = AlarmState.totalMinutes;
                data4[6] = totalminuteshours4 / 60;
                data4[7] = totalminuteshours4 % 60;
                SerialDeviceSetup.sendMcuData(0xe3, data4[0], data4[1], data4[2], data4[3], data4[4], data4[5], data4[6], data4[7]);
                break;
            case 8:
            case 10:
                int[] data8 = new int[8];
                int percentage8;
                int num28;
                data8[0] = 0xc3;
                data8[1] = 6;
                num28 = DataState.valueA;
                // Both values are sent little-endian, and only their low 16 bits go out.
                data8[2] = num28 & 0xFF;
                data8[3] = (num28 >> 8) & 0xFF;
                num28 = DataState.valueB;
                data8[4] = num28 & 0xFF;
                data8[5] = (num28 >> 8) & 0xFF;
                percentage8 = DataState.timeSeconds;
                // Whole hours are dropped: 3725 seconds leaves 125, which is sent as 2 minutes and
                // 5 seconds.
                data8[6] = (percentage8 % 3600) / 60;
                data8[7] = (percentage8 % 3600) % 60;
                SerialDeviceSetup.sendMcuData(0xe3, data8[0], data8[1], data8[2], data8[3], data8[4], data8[5], data8[6], data8[7]);
                break;
            default:
                // Apps without their own layout get zero-filled 0xC2 and 0xC3 messages of the
                // usual lengths.
                SerialDeviceSetup.sendMcuData(0xe3, 0xc2, 4, 0, 0, 0, 0);
                SerialDeviceSetup.sendMcuData(0xe3, 0xc3, 6, 0, 0, 0, 0, 0, 0);
                break;
        }
    }
    public static void sendMode(){
        int[] data = new int[4];
        data[0] = 0xc0;
        data[1] = 2;
        switch(DataState.currentAppId){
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
                // A modeValue outside 1 to 3 leaves both mode bytes at 0.
                switch(AlarmState.modeValue) {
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
                // Any other app id, including 7 and 9, reports 0x0C 0x30.
                data[2] = 0xc;
                data[3] = 0x30;
                break;
        }
        SerialDeviceSetup.sendMcuData(0xe3, data[0], data[1], data[2], data[3]);
    }
    public static void sendVersion(){
        int[] data = new int[3];
        data[0] = 0xc4;
        data[1] = 1;
        data[2] = EqState.filteredValue;
        SerialDeviceSetup.sendMcuData(0xe3, data[0], data[1], data[2]);
    }
}
