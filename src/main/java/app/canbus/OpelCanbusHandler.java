/*
 * Exchanges frames with the MCU in both directions. parseFrame decodes each incoming frame by its
 * type byte at data[param2 + 1] into CanbusFactory slots, strings, key events, activity launches
 * and a temperature. buildDisplayText assembles a 28-entry text frame from SourceState and
 * TimeState and sends it behind the value 227. onInit queues displayRunnable with CanbusFactory
 * and posts startTask, which starts countdownTask; countdownTask sends a lockState-dependent frame
 * on each run while countdown stays above zero, and onRelease undoes the queueing and posting. Key
 * handling keeps lastCode and matchedIndex between frames so that a release frame can find the key
 * that was pressed.
 */
package app.canbus;

import android.content.Intent;
import android.os.SystemProperties;

import app.App;
import app.canbus2.CanbusKeys;
import core.AirControl;
import core.EventBus;
import core.SourceState;
import app.ipc.ModuleData;
import ipc.RemoteCallbacks;
import app.ipc.Request;
import app.radio2.TimeState;
import protocol.SerialDeviceSetup;

import java.nio.charset.Charset;

public class OpelCanbusHandler extends BaseModule {
    /**
     * Static, so the instance queued in onInit is the same one removed in onRelease.
     */
    public static Runnable displayRunnable = new Runnable() {
        @Override
        public void run() {
            buildDisplayText();
        }
    };

    // Builds the 28-character source text frame (space padded) and sends it to the MCU
    public static void buildDisplayText() {
        // Index 0 and 1 hold the fixed values 26 and 145, index 2 holds a source code, index 3
        // stays a space and the text starts at index 4.
        int[] written = new int[28];
        for (int i = 0; i < 28; i++) {
            written[i] = 32;
        }
        written[0] = 26;
        written[1] = 145;
        switch (SourceState.currentAppId) {
            case 1: {
                int timeMode = TimeState.timeMode;
                // timeMode 65536, 65537 and 65538 give codes 1 to 3, and timeMode 0 and 1 give 4
                // and 5; any other value leaves index 2 as a space.
                if (timeMode - 65536 == 0) {
                    written[2] = 1;
                } else if (1 == timeMode - 65536) {
                    written[2] = 2;
                } else if (2 == timeMode - 65536) {
                    written[2] = 3;
                } else if (timeMode + 0 == 0) {
                    written[2] = 4;
                } else if (1 == timeMode + 0) {
                    written[2] = 5;
                }
                // Outside 65536..65538 the value fills five digit positions, each being 48 plus
                // the digit, and a zero in either of the two highest positions is blanked; three
                // fixed codes follow. For example, 1530 gives a space, then 1, 5, 3 and 0.
                if (timeMode - 65536 != 0 && 1 != timeMode - 65536 && 2 != timeMode - 65536) {
                    int i3 = TimeState.timeValue;
                    written[4] = i3 / 10000 == 0 ? (i3 / 10000) + 32 : (i3 / 10000) + 48;
                    written[5] = (i3 % 10000) / 1000 == 0 ? ((i3 % 10000) / 1000) + 32 : ((i3 % 10000) / 1000) + 48;
                    written[6] = ((i3 % 1000) / 100) + 48;
                    written[7] = ((i3 % 100) / 10) + 48;
                    written[8] = (i3 % 10) + 48;
                    written[9] = 75;
                    written[10] = 104;
                    written[11] = 122;
                } else {
                    // For 65536..65538 the code 46 sits between the hundreds and tens digits: 8750
                    // gives a space, 8, 7, 46, 5 and 0, followed by three fixed codes at 10..12.
                    int i32 = TimeState.timeValue;
                    written[4] = i32 / 10000 == 0 ? (i32 / 10000) + 32 : (i32 / 10000) + 48;
                    written[5] = ((i32 % 10000) / 1000) + 48;
                    written[6] = ((i32 % 1000) / 100) + 48;
                    written[7] = 46;
                    written[8] = ((i32 % 100) / 10) + 48;
                    written[9] = (i32 % 10) + 48;
                    written[10] = 77;
                    written[11] = 104;
                    written[12] = 122;
                }
                break;
            }
            case 2:
            case 3:
                // Each source branch writes its code at index 2 and a fixed run of character codes
                // from index 4; the remaining positions stay spaces.
                written[2] = 10;
                written[4] = 80;
                written[5] = 104;
                written[6] = 111;
                written[7] = 110;
                written[8] = 101;
                break;
            case 5:
            case 13:
                written[2] = 12;
                written[4] = 78;
                written[5] = 65;
                written[6] = 86;
                written[7] = 73;
                break;
            case 8:
            case 9:
            case 10:
                written[2] = 13;
                // Nothing is written past index 2 while clockValid is 0. Otherwise the last four
                // digits of timeStored fill 4..7, and timeSeconds gives minutes and seconds with
                // hours dropped by % 60. timeStored 123 and timeSeconds 3725 give 0, 1, 2, 3, a
                // space, 0, 2, a space, 0, 5.
                if (SourceState.clockValid != 0) {
                    int storedTime = SourceState.timeStored % 10000;
                    written[4] = (storedTime / 1000) + 48;
                    int tens = (storedTime % 100) / 10;
                    int middleDigits = storedTime % 1000;
                    if (tens != 0) {
                        middleDigits /= 10;
                    }
                    written[5] = ((storedTime % 1000) / 100) + 48;
                    written[6] = tens + 48;
                    written[7] = (storedTime % 10) + 48;
                    int totalSeconds = SourceState.timeSeconds;
                    int minutes = (totalSeconds / 60) % 60;
                    written[8] = 32;
                    written[9] = (minutes / 10) + 48;
                    written[10] = (minutes % 10) + 48;
                    written[11] = 32;
                    int seconds = totalSeconds % 60;
                    written[12] = (seconds / 10) + 48;
                    written[13] = (seconds % 10) + 48;
                }
                break;
            // Any other app id uses code 13 with the same four character codes as ids 5 and 13.
            default:
                written[2] = 13;
                written[4] = 78;
                written[5] = 65;
                written[6] = 86;
                written[7] = 73;
                break;
        }
        // This is applied last, so with ACC off the text is still sent but its code is 0 whatever
        // the source.
        if (SourceState.accOn == 0) {
            written[2] = 0;
        }
        int[] payload = new int[29];
        payload[0] = 227;
        int k = 0;
        while (k < 28) {
            // The (byte) cast turns entries above 127 negative in the int array; the header 145,
            // for example, becomes -111 at payload[2].
            payload[k + 1] = (byte) written[k];
            k++;
        }
        SerialDeviceSetup.sendMcuData(payload);
    }

    /**
     * Raw key code from the last type 17 frame; it holds 255 until the first one arrives.
     */
    public int lastCode = 255;
    // Pairs of {incoming key code, key id}
    public int[][] codeTable = {
            {1, 7},
            {2, 8},
            {3, 12},
            {4, 13},
            {5, 18},
            {6, -1},
            {7, -1},
            {8, 4},
            {9, 3},
            {10, 5},
            {11, 2},
            {14, 34},
            {15, 35},
            {16, 63},
            {26, 63},
            {27, 54},
            {28, 62}
    };

    /**
     * Row of codeTable for the key most recently pressed, reset to 255 once its release is sent;
     * rows for codes 16 and 26 set it too, although those codes never produce key events.
     */
    public int matchedIndex;
    /**
     * Runs left before countdownTask takes its reset branch; startTask sets it to 5, and so does
     * each reset.
     */
    public int countdown = 0;
    /**
     * Posted once from onInit through EventBus.dispatcher; it hands countdownTask to
     * CanbusKeys.runTask and arms countdown at 5.
     */
    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.runTask(countdownTask);
            countdown = 5;
        }
    };

    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // The decrement happens first, so starting from 5 the runs see 4, 3, 2 and 1 and may
            // send, while the fifth run reaches 0 and resets instead; sending also requires accOn
            // == 1.
            if (--countdown > 0) {
                if (SourceState.accOn == 1) {
                    // Each lockState pair selects the fourth value: 111-116 and 165-170 give the
                    // odd values 1 to 11 in order, and 159-164 and 171-176 give the even values 2
                    // to 12; any other lockState sends nothing.
                    switch (CanBusState.lockState) {
                        case 111:
                        case 165:
                            SerialDeviceSetup.sendMcuData(227, 2, 36, 1, 68);
                            break;
                        case 112:
                        case 166:
                            SerialDeviceSetup.sendMcuData(227, 2, 36, 3, 68);
                            break;
                        case 113:
                        case 167:
                            SerialDeviceSetup.sendMcuData(227, 2, 36, 5, 68);
                            break;
                        case 114:
                        case 168:
                            SerialDeviceSetup.sendMcuData(227, 2, 36, 7, 68);
                            break;
                        case 115:
                        case 169:
                            SerialDeviceSetup.sendMcuData(227, 2, 36, 9, 68);
                            break;
                        case 116:
                        case 170:
                            SerialDeviceSetup.sendMcuData(227, 2, 36, 11, 68);
                            break;
                        case 159:
                        case 171:
                            SerialDeviceSetup.sendMcuData(227, 2, 36, 2, 68);
                            break;
                        case 160:
                        case 172:
                            SerialDeviceSetup.sendMcuData(227, 2, 36, 4, 68);
                            break;
                        case 161:
                        case 173:
                            SerialDeviceSetup.sendMcuData(227, 2, 36, 6, 68);
                            break;
                        case 162:
                        case 174:
                            SerialDeviceSetup.sendMcuData(227, 2, 36, 8, 68);
                            break;
                        case 163:
                        case 175:
                            SerialDeviceSetup.sendMcuData(227, 2, 36, 10, 68);
                            break;
                        case 164:
                        case 176:
                            SerialDeviceSetup.sendMcuData(227, 2, 36, 12, 68);
                            break;
                    }
                }
            } else {
                CanbusKeys.scheduleTask(countdownTask);
                countdown = 5;
            }
        }
    };

    @Override
    public ModuleData queryState(int what, int[] ints, float[] floats, String[] strings) {
        // Returns null for every query.
        return null;
    }

    @Override
    public void onInit() {
        this.settings.packages = new String[]{
                "com.valdetra.canbus"};
        this.settings.autoStart = 1;
        this.settings.keepAlive = 1;
        this.settings.singleton = 1;
        this.settings.muteOnStart = 0;
        this.settings.restartOnFail = 0;
        this.settings.requireAcc = 0;
        // Every branch queues displayRunnable and posts startTask; the two listed lockState ranges
        // also set requireAcc to 1, while 165-176, which countdownTask also serves, keep it at 0.
        switch (CanBusState.lockState) {
            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
                this.settings.requireAcc = 1;
                CanbusFactory.addToQueueJ(displayRunnable);
                EventBus.dispatcher.postDelayed(startTask, 1);
                break;
            case 159:
            case 160:
            case 161:
            case 162:
            case 163:
            case 164:
                this.settings.requireAcc = 1;
                CanbusFactory.addToQueueJ(displayRunnable);
                EventBus.dispatcher.postDelayed(startTask, 1);
                break;
            default:
                CanbusFactory.addToQueueJ(displayRunnable);
                EventBus.dispatcher.postDelayed(startTask, 1);
                break;
        }
    }

    @Override
    public void onRelease() {
        // Reverses onInit: it unqueues displayRunnable and removes any startTask still posted on
        // the dispatcher.
        CanbusFactory.removeFromQueueJ(displayRunnable);
        EventBus.dispatcher.removeCallbacks(startTask);
        CanbusKeys.scheduleTask(countdownTask);
    }

    @Override
    public void registerCallbackWithMask(Request paramCallback, int dataIndex, int callbackFlags) {
        // Indices outside 0..112 are ignored.
        if (dataIndex >= 0 && dataIndex < 113) {
            RemoteCallbacks.sendInts(paramCallback, dataIndex, CanBusState.slotValues[dataIndex]);
        }
    }

    @Override
    public void sendValues(int what, int[] ints, float[] floats, String[] strings) {
        // what 0 needs at least two ints and what 1 at least one, because the array is read
        // without a check; other what values send nothing.
        if (what == 0) {
            SerialDeviceSetup.sendMcuData(227, 2, 61, ints[0], ints[1]);
        } else if (what == 1) {
            SerialDeviceSetup.sendMcuData(227, 2, 110, ints[0], 0);
        }
    }

    @Override
    public void parseFrame(byte[] data, int param2, int param3) {
        // The type byte is signed, so -101, -100, -102 and -16 match the raw bytes 155, 156, 154
        // and 240.
        byte p1 = data[param2 + 1];
        switch (p1) {
            case -101:
                // The byte count at param2 + 3 is signed, so a count above 127 is negative and the
                // String constructor throws; the text starts at param2 + 4.
                CanbusFactory.sendString(99, new String(data, param2 + 4, data[param2 + 3], Charset.forName("unicode")));
                break;
            case -100:
                String str = new String(data, param2 + 4, data[param2 + 3], Charset.forName("unicode"));
                CanbusFactory.sendString(100, str);
                break;
            case -102:
                // Always reads 12 bytes from param2 + 2 in the default charset, whatever param3
                // says.
                String str2 = new String(data, param2 + 2, 12);
                CanbusFactory.sendString(98, str2);
                break;
            case -16:
                // param3 is treated as the frame length; a value below 2 makes the constructor
                // throw.
                String str3 = new String(data, param2 + 2, param3 - 2);
                CanbusFactory.setDisplayName(str3);
                break;
            case 17:
                // The press state is at param2 + 5 and the key code at param2 + 4.
                byte p5 = data[param2 + 5];
                lastCode = data[param2 + 4] & 255;
                int i = 0;
                while (i < codeTable.length) {
                    if (lastCode != codeTable[i][0]) {
                        i++;
                    } else {
                        if (lastCode != 0) {
                            matchedIndex = i;
                        }
                        break;
                    }
                }
                int key = lastCode;
                // Codes 16 and 26 only open an activity when the state is 1 and never produce key
                // events; all other codes go through the table.
                if (key != 16) {
                    if (key != 26) {
                        int value = p5 & 255;
                        // State 1 sends the found row's id with 0. State 0 sends the remembered
                        // row's id with 1, then sets matchedIndex to 255 so a second release sends
                        // nothing. For example, code 8 with state 1 finds row 7 and sends id 4
                        // with 0; a later frame with state 0 and code 0 or an unlisted code sends
                        // id 4 with 1.
                        if (value == 1) {
                            if (i < codeTable.length) {
                                CanbusKeys.setKeyState(codeTable[i][1], 0);
                            }
                        } else if (value == 0) {
                            if (matchedIndex < codeTable.length && matchedIndex != 255) {
                                CanbusKeys.setKeyState(codeTable[matchedIndex][1], 1);
                            }
                            matchedIndex = 255;
                        }
                    } else if ((p5 & 255) == 1) {
                        String topActivityClassName = CanbusFactory.getTopActivityClassName();
                        // Launches only when a different activity is on top.
                        if (!topActivityClassName.equals("com.valdetra.carinfo.opel.WCOPELCarListActivity")) {
                            Intent intent = new Intent();
                            intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.opel.WCOPELCarListActivity");
                            intent.addCategory("android.intent.category.DEFAULT");
                            // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which is required to
                            // start an activity from the application context.
                            intent.setFlags(268435456);
                            App.getInstance().startActivity(intent);
                        }
                    }
                } else if ((p5 & 255) == 1) {
                    String topActivityClassName2 = CanbusFactory.getTopActivityClassName();
                    if (!topActivityClassName2.equals("com.valdetra.carinfo.opel.WCOPELCarInfoActivity")) {
                        Intent intent2 = new Intent();
                        intent2.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.opel.WCOPELCarInfoActivity");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        intent2.setFlags(268435456);
                        App.getInstance().startActivity(intent2);
                    }
                }
                // Runs for every type 17 frame, whatever the key branch did, with the byte at
                // param2 + 9 passed before the one at param2 + 8.
                CanbusFactory.sendSteerAngleSigned16(data[param2 + 9] & 255, data[param2 + 8] & 255, true, 540);
                break;
            case 18:
                // p4 is sign-extended, but each extraction masks a single bit at position 7 or
                // below, so the sign never leaks into a slot.
                int p4 = data[param2 + 4];
                // A nonzero reverseFlag swaps which of bits 7 and 6 feed slots 1 and 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (p4 >> 7) & 1);
                    CanbusFactory.sendParam(2, (p4 >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (p4 >> 6) & 1);
                    CanbusFactory.sendParam(2, (p4 >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (p4 >> 5) & 1);
                CanbusFactory.sendParam(4, (p4 >> 4) & 1);
                CanbusFactory.sendParam(5, (p4 >> 3) & 1);
                CanbusFactory.sendParam(0, (p4 >> 2) & 1);
                break;
            case 21:
                // Each pair is a big-endian 16-bit value, and & 65280 drops the high byte's sign
                // extension, so 0x01, 0x2C gives 300 and 0xFF, 0xFF gives 65535.
                CanbusFactory.sendParam(109, ((data[param2 + 6] << 8) & 65280) | (data[param2 + 7] & 255));
                CanbusFactory.sendParam(110, ((data[param2 + 8] << 8) & 65280) | (data[param2 + 9] & 255));
                CanbusFactory.sendParam(111, data[param2 + 10] & 255);
                // Slot 112 receives its value wrapped in a one-element array.
                CanbusFactory.sendParam(112, new int[]{((data[param2 + 11] << 8) & 65280) | (data[param2 + 12] & 255)});
                break;
            case 25:
                CanbusFactory.sendParam(101, ((data[param2 + 2] << 8) & 65280) | (data[param2 + 3] & 255));
                CanbusFactory.sendParam(102, ((data[param2 + 4] << 8) & 65280) | (data[param2 + 5] & 255));
                CanbusFactory.sendParam(103, ((data[param2 + 6] << 8) & 65280) | (data[param2 + 7] & 255));
                CanbusFactory.sendParam(104, ((data[param2 + 8] << 8) & 65280) | (data[param2 + 9] & 255));
                CanbusFactory.sendParam(105, data[param2 + 10] & 255);
                CanbusFactory.sendParam(106, ((data[param2 + 11] << 8) & 65280) | (data[param2 + 12] & 255));
                CanbusFactory.sendParam(107, data[param2 + 13] & 255);
                // Only bit 4 of the byte at param2 + 14 is kept.
                CanbusFactory.sendParam(108, (data[param2 + 14] >> 4) & 1);
                break;
            case 49:
                int p2 = data[param2 + 2];
                int p3 = data[param2 + 3];
                int p42 = data[param2 + 4];
                byte p52 = data[param2 + 5];
                byte p6 = data[param2 + 6];
                int p7 = data[param2 + 7];
                CanbusFactory.sendParam(10, (p2 >> 6) & 1);
                CanbusFactory.sendParam(53, (p2 >> 5) & 1);
                CanbusFactory.sendParam(13, (p2 >> 3) & 1);
                CanbusFactory.sendParam(62, (p2 >> 2) & 1);
                CanbusFactory.sendParam(11, (p3 >> 6) & 1);
                CanbusFactory.sendParam(12, (p3 >> 4) & 1);
                CanbusFactory.sendParam(15, (p42 >> 4) & 1);
                CanbusFactory.sendParam(16, (p42 >> 5) & 1);
                CanbusFactory.sendParam(29, (p42 >> 0) & 3);
                CanbusFactory.sendParam(30, (p42 >> 2) & 3);
                CanbusFactory.sendParam(66, (p52 >> 4) & 1);
                CanbusFactory.sendParam(69, (p52 >> 0) & 3);
                int a1 = 0;
                int a2 = 0;
                int a3 = 0;
                int a4 = 0;
                // p6 selects flags for slots 18, 19, 20 and 49; values not listed, including 0,
                // leave all four at 0. For example, 14 sets slots 18, 19 and 20, and 1 sets only
                // slot 49.
                switch (p6) {
                    case 1:
                        a1 = 1;
                        break;
                    case 3:
                        a2 = 1;
                        break;
                    case 5:
                        a3 = 1;
                        a2 = 1;
                        break;
                    case 6:
                        a3 = 1;
                        break;
                    case 11:
                        a4 = 1;
                        break;
                    case 12:
                        a4 = 1;
                        a2 = 1;
                        break;
                    case 13:
                        a4 = 1;
                        a3 = 1;
                        break;
                    case 14:
                        a4 = 1;
                        a3 = 1;
                        a2 = 1;
                        break;
                }
                CanbusFactory.sendParam(18, a4);
                CanbusFactory.sendParam(19, a3);
                CanbusFactory.sendParam(20, a2);
                CanbusFactory.sendParam(49, a1);
                CanbusFactory.sendParam(21, p7 & 255);
                // 254 and 255 are markers sent as -2 and -3; the property only swaps which of
                // slots 27 and 28 each byte feeds.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    if ((data[param2 + 8] & 255) == 254) {
                        CanbusFactory.sendParam(28, -2);
                    } else if ((data[param2 + 8] & 255) == 255) {
                        CanbusFactory.sendParam(28, -3);
                    } else {
                        CanbusFactory.sendParam(28, data[param2 + 8] & 255);
                    }
                    if ((data[param2 + 9] & 255) == 254) {
                        CanbusFactory.sendParam(27, -2);
                    } else if ((data[param2 + 9] & 255) == 255) {
                        CanbusFactory.sendParam(27, -3);
                    } else {
                        CanbusFactory.sendParam(27, data[param2 + 9] & 255);
                    }
                } else {
                    if ((data[param2 + 8] & 255) == 254) {
                        CanbusFactory.sendParam(27, -2);
                    } else if ((data[param2 + 8] & 255) == 255) {
                        CanbusFactory.sendParam(27, -3);
                    } else {
                        CanbusFactory.sendParam(27, data[param2 + 8] & 255);
                    }
                    if ((data[param2 + 9] & 255) == 254) {
                        CanbusFactory.sendParam(28, -2);
                    } else if ((data[param2 + 9] & 255) == 255) {
                        CanbusFactory.sendParam(28, -3);
                    } else {
                        CanbusFactory.sendParam(28, data[param2 + 9] & 255);
                    }
                }
                // 0 is passed as 0; any other value becomes p11 * 5 + 600, so 40 gives 800 and 255
                // gives 1875.
                int p11 = data[param2 + 13] & 255;
                if (p11 == 0) {
                    AirControl.setTemperature(0);
                } else {
                    AirControl.setTemperature((p11 * 5) + 600);
                }
                break;
        }
    }

}
