package module.canbus;

import app.canbus.BaseModule;
import app.canbus.ModuleConfig;

import dev.ToolkitDev;
import android.content.Intent;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

/**
 * Decodes one vehicle's CAN frames into canbus parameters and key events. It also sends clock,
 * lock-state and ACC frames back to the bus.
 */
public class CAR_0453_RZC_Mclaren_All extends BaseModule {

    public int code = 0;
    // Pairs of incoming key code and key event id
    public int[][] codeMap = {
            {1, 7},{2, 8},{3, 4},{4, 3},{5, 13},{11, 6},
            {12, 55},{22, 62},{48, 54},{50, 1},{52, 24},{55, 9},{57, 18},{90, 12},
            {0x80, 0}
    };

    public int tableIndex;
    // Set once frame 125/8 has reported the steering angle; frame 41 is then ignored
    public boolean sentOnce = false;

    /**
     * Acts only when the last source is one of two values, and sends the same command with
     * argument 0 or 1 depending on which one.
     */
    public Runnable lockTask = new Runnable() {
        @Override
        public void run() {
            int last = canBusState.lastSource;
            if (last != 0xB01C7 && last != 0x4B01C5) return;

            if (last == 0xB01C7) {
                ToolkitDev.writeMcu(0xE3, 0xEE, 1, 0);
            } else if (last == 0x4B01C5) {
                ToolkitDev.writeMcu(0xE3, 0xEE, 1, 1);
            }
        }
    };

    public int retryCount = 0;

    /**
     * Starts countdownTask repeating and arms it for five ticks.
     */
    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            canCommands.busSender.scheduleRepeating(countdownTask);
            retryCount = 5;
        }
    };

    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // The decrement comes before the test, so with retryCount at 5 the frame goes out four
            // times (4, 3, 2, 1). The fifth tick cancels the task and re-arms the count for the
            // next start.
            retryCount--;
            if (retryCount > 0) {
                ToolkitDev.sendFrame(0xE3, 0x81, 1, appContext.sourceState.accOn);
                if (appContext.sourceState.accOn == 1) {
                    // This second frame is sent only while ACC reports on.
                    ToolkitDev.writeMcu(0xE3, 0x90, 2, 0x30, 0);
                }
            } else {
                canCommands.busSender.cancelRepeating(countdownTask);
                retryCount = 5;
            }
        }
    };

    /**
     * Sends the local clock. The year goes as an offset from 1970, truncated to one byte.
     */
    public Runnable timeTask = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            int year = time.year - 1970;
            // Time.month counts from 0, but the frame expects 1 to 12.
            int month = time.month + 1;
            int day = time.monthDay;
            int hour = time.hour;
            int minute = time.minute;
            int second = time.second;
            byte flag = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);
            // In the last byte, bit 7 is always set and bit 5 carries the 24-hour setting: 0xA0
            // for 24-hour, 0x80 for 12-hour.
            ToolkitDev.writeMcu(0xE3, 0x82, 7,
                    (byte) year,
                    (byte) month,
                    (byte) day,
                    (byte) hour,
                    (byte) minute,
                    (byte) second,
                    flag << 5 | 0x80
            );
        }
    };

    @Override
    public void onInit() {
        // Every registration made here is undone in onRelease; keep the two lists matched.
        appContext.eventBus.callbacks.register(startTask, 1);
        canbusFactory.addToQueueJ(timeTask);
        canbusFactory.addToQueueJ(lockTask);

        ModuleConfig cfg = this.settings;
        cfg.packageNames = new String[]{"com.valdetra.canbus"};
        cfg.airInfo = 1; cfg.carInfo = 1;
        cfg.lightInfo = 0; cfg.doorInfo = 0; cfg.radarInfo = 0; cfg.tireInfo = 0; cfg.timeInfo = 0; cfg.cameraInfo = 0; cfg.extraInfo = 0;
    }

    @Override
    public void parseFrame(byte[] frame, int start, int length) {
        // Byte 0 is the command and the data starts at byte 2. The command is read signed, but
        // every id tested here is below 128, so the sign never matters.
        int cmdByte = frame[start];

        if (cmdByte != 32) {
            if (cmdByte == 33) {
                int d2 = frame[start + 2] & 0xFF;
                int d3 = frame[start + 3] & 0xFF;
                int d4 = frame[start + 4] & 0xFF;
                int d5 = frame[start + 5] & 0xFF;
                int d6 = frame[start + 6] & 0xFF;
                int d7 = frame[start + 7] & 0xFF;
                canbusFactory.setParam(10, d2 >> 7 & 1);
                canbusFactory.setParam(11, d2 >> 6 & 1);
                canbusFactory.setParam(12, d2 >> 5 & 1);
                // This is a two-bit field, unlike its one-bit neighbours.
                canbusFactory.setParam(13, d2 >> 3 & 3);
                canbusFactory.setParam(62, d2 >> 2 & 1);
                canbusFactory.setParam(65, d2 >> 1 & 1);
                canbusFactory.setParam(16, d2 >> 0 & 1);
                canbusFactory.setParam(18, d3 >> 7 & 1);
                canbusFactory.setParam(19, d3 >> 6 & 1);
                canbusFactory.setParam(20, d3 >> 5 & 1);
                canbusFactory.setParam(21, d3 >> 0 & 0xF);
                // When this property is set, bytes 4 and 5 swap places before they are stored in
                // params 27 and 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    d4 = frame[start + 5] & 0xFF;
                    d5 = frame[start + 4] & 0xFF;
                }
                int tmp = d4 & 0xFF;
                // A raw 0 is stored as -2 and a raw 127 as -3. Any other value passes through
                // unchanged.
                if (tmp == 0) canbusFactory.setParam(27, -2);
                else if (tmp == 127) canbusFactory.setParam(27, -3);
                else canbusFactory.setParam(27, tmp);

                tmp = d5 & 0xFF;
                if (tmp == 0) canbusFactory.setParam(28, -2);
                else if (tmp == 127) canbusFactory.setParam(28, -3);
                else canbusFactory.setParam(28, tmp);

                canbusFactory.setParam(29, d6 >> 0 & 0xF);
                canbusFactory.setParam(30, d6 >> 4 & 0xF);
                canbusFactory.setParam(85, d7 >> 7 & 1);
                canbusFactory.setParam(63, d7 >> 6 & 1);
            } else if (cmdByte == 34) {
                appContext.airControl.setFirstLevel1(canCommands.canbusState.mapLevel(frame[start + 2] & 0xFF));
                appContext.airControl.setFirstLevel2(canCommands.canbusState.mapLevel(frame[start + 3] & 0xFF));
                appContext.airControl.setFirstLevel3(canCommands.canbusState.mapLevel(frame[start + 4] & 0xFF));
                appContext.airControl.setFirstLevel4(canCommands.canbusState.mapLevel(frame[start + 5] & 0xFF));
            } else if (cmdByte == 35) {
                appContext.airControl.setSecondLevel1(canCommands.canbusState.mapLevel(frame[start + 2] & 0xFF));
                appContext.airControl.setSecondLevel2(canCommands.canbusState.mapLevel(frame[start + 3] & 0xFF));
                appContext.airControl.setSecondLevel3(canCommands.canbusState.mapLevel(frame[start + 4] & 0xFF));
                appContext.airControl.setSecondLevel4(canCommands.canbusState.mapLevel(frame[start + 5] & 0xFF));
            } else if (cmdByte != 48) {
                if (cmdByte == 36) {
                    int d2 = frame[start + 2] & 0xFF;
                    // reverseFlag swaps which of bits 6 and 7 feeds params 1 and 2.
                    if (canBusState.reverseFlag == 0) {
                        canbusFactory.setParam(2, d2 >> 7 & 1);
                        canbusFactory.setParam(1, d2 >> 6 & 1);
                    } else {
                        canbusFactory.setParam(2, d2 >> 6 & 1);
                        canbusFactory.setParam(1, d2 >> 7 & 1);
                    }
                    if ((frame[start + 3] & 1) == 1) appContext.airControl.setIndicator(1);
                    else appContext.airControl.setIndicator(0);
                } else if (cmdByte == 41) {
                    // Once frame 125/8 has reported, this frame is ignored. sentOnce is never
                    // cleared in this class.
                    if (!sentOnce) {
                        // Bytes are passed high first (3, then 2). Frame 125/8 passes them as 3,
                        // then 4.
                        canbusFactory.sendSteerAngleSigned16(frame[start + 3], frame[start + 2], true, 540);
                    }
                } else if (cmdByte == 98) {
                    int d2 = frame[start + 2] & 0xFF;
                    int d3 = frame[start + 3] & 0xFF;
                    int d4 = frame[start + 4] & 0xFF;
                    int d5 = frame[start + 5] & 0xFF;
                    int d6 = frame[start + 6] & 0xFF;
                    int d7 = frame[start + 7] & 0xFF;
                    int d8 = frame[start + 8] & 0xFF;
                    canbusFactory.setParam(127, d2);
                    canbusFactory.setParam(128, d3);
                    canbusFactory.setParam(129, d4);
                    canbusFactory.setParam(130, d5);
                    canbusFactory.setParam(131, d6);
                    canbusFactory.setParam(132, new int[]{d7 >> 4 & 0xF});
                    canbusFactory.setParam(133, d7 >> 0 & 0xF);
                    canbusFactory.setParam(134, d8);
                } else if (cmdByte == 125) {
                    int sub = frame[start + 2] & 0xFF;
                    if (sub == 3) {
                        int d3 = frame[start + 3] & 0xFF;
                        int d4 = frame[start + 4] & 0xFF;
                        // Little-endian 16-bit value in hundredths, truncated by integer division.
                        // For example, 0x10, 0x27 gives 0x2710 = 10000, which becomes 100.
                        int angle = (d3 | (d4 << 8 & 0xFF00)) / 100;
                        canbusFactory.setParam(1031, angle);
                        serviceHub.canProtocol.dispatch(canBusState.widgetSlots, 1049, new int[]{1, angle}, null, null);
                    } else if (sub == 8) {
                        canbusFactory.sendSteerAngleSigned16(frame[start + 3], frame[start + 4], true, 540);
                        sentOnce = true;
                    } else if (sub == 1) {
                        int d3 = frame[start + 3] & 0xFF;
                        // This property chooses between the two turn-light updaters. Bits 3 and 4
                        // carry the left and right lamps.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            canCommands.canbusState.updateTurnLights(d3 >> 3 & 1, d3 >> 4 & 1, 0);
                        } else {
                            canCommands.canbusState.updateTurnLightsAlt(d3 >> 3 & 1, d3 >> 4 & 1, 0);
                        }
                    }
                } else if (cmdByte == 64) {
                    int sub = frame[start + 2] & 0xFF;
                    // Sub-ids map to params 99 to 126. Sub-ids without a case are ignored.
                    switch (sub) {
                        case 1:
                            canbusFactory.setParam(99, frame[start + 3] & 0xFF);
                            break;
                        case 2:
                            canbusFactory.setParam(100, frame[start + 3] & 0xFF);
                            break;
                        case 3:
                            canbusFactory.setParam(101, frame[start + 3] & 0xFF);
                            break;
                        case 4:
                            canbusFactory.setParam(102, frame[start + 3] & 0xFF);
                            break;
                        case 6:
                            canbusFactory.setParam(103, frame[start + 3] & 0xFF);
                            break;
                        case 7:
                            canbusFactory.setParam(104, frame[start + 3] & 0xFF);
                            break;
                        case 8:
                            canbusFactory.setParam(105, frame[start + 3] & 0xFF);
                            break;
                        case 9:
                            canbusFactory.setParam(106, frame[start + 3] & 0xFF);
                            break;
                        case 10:
                            canbusFactory.setParam(107, frame[start + 3] & 0xFF);
                            break;
                        case 11:
                            canbusFactory.setParam(108, frame[start + 3] & 0xFF);
                            break;
                        case 12:
                            canbusFactory.setParam(109, frame[start + 3] & 0xFF);
                            break;
                        case 14:
                            canbusFactory.setParam(110, frame[start + 3] & 0xFF);
                            break;
                        case 15:
                            canbusFactory.setParam(111, frame[start + 3] & 0xFF);
                            break;
                        case 16:
                            canbusFactory.setParam(112, frame[start + 3] & 0xFF);
                            break;
                        case 32:
                            canbusFactory.setParam(113, frame[start + 3] & 0xFF);
                            break;
                        case 33:
                            canbusFactory.setParam(114, frame[start + 3] & 0xFF);
                            break;
                        case 34:
                            canbusFactory.setParam(115, frame[start + 3] & 0xFF);
                            break;
                        case 35:
                            canbusFactory.setParam(116, frame[start + 3] & 0xFF);
                            break;
                        case 36:
                            canbusFactory.setParam(117, frame[start + 3] & 0xFF);
                            break;
                        case 37:
                            canbusFactory.setParam(118, frame[start + 3] & 0xFF);
                            break;
                        case 38:
                            canbusFactory.setParam(119, frame[start + 3] & 0xFF);
                            // Byte 4 is read signed, but the & 0xF masks still give the correct
                            // nibbles: 0xA5 yields 0xA and 0x5.
                            canbusFactory.setParam(135, new int[]{frame[start + 4] >> 4 & 0xF});
                            canbusFactory.setParam(136, frame[start + 4] >> 0 & 0xF);
                            break;
                        case 39:
                            canbusFactory.setParam(120, frame[start + 3] & 0xFF);
                            break;
                        case 40:
                            canbusFactory.setParam(121, frame[start + 3] & 0xFF);
                            break;
                        case 48:
                            canbusFactory.setParam(122, frame[start + 3] & 0xFF);
                            break;
                        case 49:
                            canbusFactory.setParam(123, frame[start + 3] & 0xFF);
                            break;
                        case 50:
                            canbusFactory.setParam(124, frame[start + 3] & 0xFF);
                            break;
                        case 51:
                            canbusFactory.setParam(125, frame[start + 3] & 0xFF);
                            break;
                        case 52:
                            canbusFactory.setParam(126, frame[start + 3] & 0xFF);
                            break;
                    }
                }
            } else {
                // The name is the bytes after the two-byte header, decoded with the default
                // charset. The frame length must be at least 2, or the String constructor throws.
                canbusFactory.setDisplayName(new String(frame, start + 2, length - 2));
            }
        } else {
            // Key frame: byte 2 is the key code, byte 3 is 1 for press or 0 for release.
            int d2 = frame[start + 2] & 0xFF;
            int d3 = frame[start + 3] & 0xFF;
            this.code = d2;
            int i = 0;
            // If the code is not found, i ends at codeMap.length, so a press sends nothing.
            while (i < this.codeMap.length && this.code != this.codeMap[i][0]) {
                i++;
            }
            // Remembers the matched entry so the release sends the same key id even when the
            // release frame carries another code.
            if (i < this.codeMap.length && this.code != 0) tableIndex = i;
            if (this.code != 22) {
                if (d3 == 1) {
                    if (i < this.codeMap.length) {
                        canCommands.busSender.sendKey(this.codeMap[i][1], 0);
                    }
                } else if (d3 == 0) {
                    // 0xFF marks "no key held", so a second release sends nothing.
                    if (tableIndex < this.codeMap.length && tableIndex != 0xFF) {
                        canCommands.busSender.sendKey(this.codeMap[tableIndex][1], 1);
                    }
                    tableIndex = 0xFF;
                }
            } else {
                if (d3 == 1) {
                    // Key 22 opens the air screen. If that screen is already on top, it sends key
                    // 6 as a press and release instead.
                    if (!canbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.air.ActivityNewAir")) {
                        launchAirActivity();
                    } else {
                        canCommands.busSender.sendKey(6, 0);
                        canCommands.busSender.sendKey(6, 1);
                    }
                }
            }
        }
    }

    @Override
    public void cmd(int type, int[] iParam, float[] fParam, String[] sParam) {
        if (type == 0) {
            // The check rules out only null or empty arrays. Types 0 and 1 need at least 2 values,
            // type 2 needs 3 and type 3 needs 7.
            if (iParam != null && iParam.length > 0) {
                // As a byte, -58 is 0xC6. Likewise -112 is 0x90, -55 is 0xC9 and -57 is 0xC7.
                ToolkitDev.writeMcu(227, -58, 2, iParam[0], iParam[1]);
            }
        } else if (type == 1) {
            if (iParam != null && iParam.length > 0) {
                ToolkitDev.writeMcu(227, -112, 2, iParam[0], iParam[1]);
            }
        } else if (type == 2) {
            if (iParam != null && iParam.length > 0) {
                ToolkitDev.writeMcu(227, -55, 3, iParam[0], iParam[1], iParam[2]);
            }
        } else if (type == 3) {
            if (iParam != null && iParam.length > 0) {
                ToolkitDev.writeMcu(227, -57, 7,
                        iParam[0], iParam[1], iParam[2], iParam[3], iParam[4], iParam[5], iParam[6]);
            }
        }
    }

    @Override
    public CanbusLib.CanResult get(int type, int[] iParam, float[] fParam, String[] sParam) {
        return null;
    }

    @Override
    public void register(CanbusLib.BusBuffer buf, int index, int mask) {
        // Slot values exist for indexes 0 to 136; other indexes get no reply.
        if (index >= 0 && index < 137) {
            serviceHub.canProtocol.reply(buf, index, canBusState.slotValues[index]);
        }
    }

    @Override
    public void onRelease() {
        appContext.eventBus.callbacks.unregister(startTask);
        canbusFactory.removeFromQueueJ(timeTask);
        canCommands.busSender.cancelRepeating(countdownTask);
        canbusFactory.removeFromQueueJ(lockTask);
    }

    /**
     * Does nothing if the air activity is already on top.
     */
    public final void launchAirActivity() {
        if (!canbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.air.ActivityNewAir")) {
            Intent intent = new Intent();
            intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.air.ActivityNewAir");
            intent.addCategory("android.intent.category.DEFAULT");
            // 268435456 is FLAG_ACTIVITY_NEW_TASK. It is needed because the activity is started
            // from the application context.
            intent.setFlags(268435456);
            App.getInstance().startActivity(intent);
        }
    }
}
