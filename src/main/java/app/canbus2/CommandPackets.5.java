package app.canbus2;

import dev.ToolkitDev;
import app.canbus.CanbusFactory;
import app.dvd.TimeState;
import app.radio2.AudioSettings;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import module.main.ModuleMain;
import app.tuner.TempState;
import mode.ModeState;

// Builds and sends the command packets for the display, timer, clock and settings frames, and
// handles the camera button states and level values.
// Members used here and declared with the rest of the class:
//   public static Runnable stopTask
//   public static Runnable stopTaskU
//   public static Runnable stopTaskW
//   public static void sendScaledLevel()
//   public static int toBcd(int i)
//   public static void fillStateBytes(int[] is)
//   public static void sendTimerFrame2()
//   public static void fillModeFlags(int[] is)
//   public static void sendReadingFrame()
//   public static void fillFlagByte(int[] is)
//   public static void sendModeRequest()
//   public static void fillDisplayCode(int[] is)
//   public static void fillModeCode3(int[] is)
public class CommandPackets {
    public static int countdownK = 0;
    public static int defaultLevelG = 15;
    public static int defaultLevelH = 15;
    public static int defaultLevelI = 15;
    public static int defaultLevelJ = 15;
    public static int delayR = 0;
    public static int delayT = 0;
    public static int centerLevel = 0;
    public static boolean flagP = false;
    public static boolean flagQ = false;
    public static Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // The task decrements countdownK on each run and cancels itself on the first run where
            // it reaches 0 or below. A starting value of 0 ends it on the first run.
            --CommandPackets.countdownK;
            if (CommandPackets.countdownK <= 0) {
                HandlerMain.setScreenState(0);
                CanbusKeys.cancelRunnable(CommandPackets.countdownTask);
            }

        }
    };

    public static int scaleValue(int v) {
        // Integer division scales by a third. For example, 30 gives 10 and 29 gives 9. A value of
        // 0 maps to 15, the same as 45.
        return v == 0 ? 15 : ((v * 10) / 30);
    }

    // Starts or re-arms the timeout task of the pressed button and reports a changed state.
    public static void handleButtons(int flagA, int byteA, int flagB) {
        // The handler does nothing unless camera 360 is enabled and flagP is false. Each new press
        // sets its own marker to 5 and zeroes the other two, so at most one of delayR, delayT and
        // centerLevel is 5 after a call.
        if (CanbusFactory.isCamera360Enabled()) {
            if (!flagP) {
                if ((flagA == 1) && (byteA == 0)) {
                    CanbusKeys.postRunnable(stopTask);
                    delayR = 5;
                    delayT = 0;
                    centerLevel = 0;
                    if (CanbusFactory.isCamera360Enabled()) {
                        ModuleMain.getInstance().turnOptions(8192, true);
                    }
                } else if (delayR == 5) {
                    // While no new press arrives but delayR is still 5, the same stop task is
                    // re-armed rather than posted again.
                    CanbusKeys.repostRunnable(stopTask);
                }

                if ((byteA == 1) && (flagA == 0)) {
                    CanbusKeys.postRunnable(stopTaskU);
                    delayT = 5;
                    delayR = 0;
                    centerLevel = 0;
                    if (CanbusFactory.isCamera360Enabled()) {
                        ModuleMain.getInstance().turnOptions(4096, true);
                    }
                } else if (delayT == 5) {
                    CanbusKeys.repostRunnable(stopTaskU);
                }

                // This branch runs last, so flagB = 1 overrides either single press above and
                // zeroes the delayR or delayT it just set.
                if (((byteA == 1) && (flagA == 1)) || (flagB == 1)) {
                    CanbusKeys.postRunnable(stopTaskW);
                    centerLevel = 5;
                    delayR = 0;
                    delayT = 0;
                    if (CanbusFactory.isCamera360Enabled()) {
                        HandlerMain.sendKeyCode(139, 1);
                    }
                } else if (centerLevel == 5) {
                    CanbusKeys.repostRunnable(stopTaskW);
                }

                // The check compares only the incoming byteA and flagA, so a change in flagB alone
                // never triggers a refresh. When it does fire, the stored states come from which
                // task is armed, not from the raw inputs. For example, flagB = 1 with byteA = 1
                // and flagA = 0 leaves stateA at 0.
                if ((DataMain.stateA != byteA) || (DataMain.stateB != flagA)) {
                    DataMain.stateA = delayT == 0 ? 0 : 1;
                    DataMain.stateB = delayR == 0 ? 0 : 1;
                    DataMain.stateC = centerLevel == 0 ? 0 : 1;
                    EventMain.refresher.refresh();
                }
            }
        }
    }

    public static void sendDisplayState() {
        sendReadingFrame();
        switch (DataMain.currentAppId) {
            case 1: {
                // In every frame here, byte 1 counts the bytes after the first two, here 6 - 2 =
                // 4. Keep it in step if an array grows.
                int[] pkt = new int[6];
                pkt[0] = 194;
                pkt[1] = 4;
                switch (AudioSettings.sourceMode) {
                    case 0:
                        pkt[2] = 17;
                        break;
                    case 1:
                        pkt[2] = 18;
                        break;
                    case 65536:
                        pkt[2] = 1;
                        break;
                    case 65537:
                        pkt[2] = 2;
                        break;
                    case 65538:
                        pkt[2] = 3;
                        break;
                }

                pkt[3] = AudioSettings.timeValue & 255;
                pkt[4] = AudioSettings.timeValue >> 8 & 255;
                pkt[5] = AudioSettings.timeExtra;
                // A timeExtra of 0 is sent as 6.
                if (pkt[5] == 0) {
                    pkt[5] = 6;
                }

                int[] mcuPkt = new int[7];
                // The frame is wrapped behind a leading 227, which shifts every byte up by one, so
                // the wrapper is always one longer.
                mcuPkt[0] = 227;

                for (int i = 0; i < pkt.length; ++i) {
                    mcuPkt[i + 1] = pkt[i];
                }

                ToolkitDev.sendMcuData(mcuPkt);
                break;
            }
            case 4: {
                int[] pt = new int[8];
                pt[0] = 195;
                pt[1] = 6;
                pt[2] = TimeState.endTime;
                pt[3] = TimeState.startTime;
                int seconds = TimeState.durationSeconds;
                // For example, 125 seconds is sent as 2 and 5. Neither byte is masked to 8 bits.
                pt[6] = seconds / 60;
                pt[7] = seconds % 60;
                int[] pt1 = new int[9];
                pt1[0] = 227;

                for (int i = 0; i < pt.length; ++i) {
                    pt1[i + 1] = pt[i];
                }

                ToolkitDev.sendMcuData(pt1);
                break;
            }
            default:
                // Apps without their own frame still send both frames, with every data byte 0.
                ToolkitDev.sendMcuData(227, 194, 4, 0, 0, 0, 0);
                ToolkitDev.sendMcuData(227, 195, 6, 0, 0, 0, 0, 0, 0);
        }

    }

    public static void setModeCode(int[] pkt) {
        // Source modes other than the five listed leave byte 2 unchanged.
        if (pkt != null && pkt.length >= 3) {
            switch (DataMain.currentAppId) {
                case 1:
                    switch (AudioSettings.sourceMode) {
                        case 0:
                            pkt[2] = 1;
                            break;
                        case 1:
                            pkt[2] = 1;
                            break;
                        case 65536:
                            pkt[2] = 0;
                            break;
                        case 65537:
                            pkt[2] = 0;
                            break;
                        case 65538:
                            pkt[2] = 0;
                    }
                    break;
                case 2:
                    pkt[2] = 9;
                    break;
                case 3:
                    pkt[2] = 9;
                    break;
                case 4:
                    // A modeIndex outside 1 to 3 leaves byte 2 unchanged.
                    if (TimeState.modeIndex == 1) {
                        pkt[2] = 2;
                    } else if (TimeState.modeIndex == 2) {
                        pkt[2] = 3;
                    } else if (TimeState.modeIndex == 3) {
                        pkt[2] = 2;
                    }
                    break;
                case 5:
                case 6:
                    pkt[2] = 7;
                    break;
                case 10:
                case 8:
                    pkt[2] = 2;
                    break;
                case 7:
                    pkt[2] = 5;
                    break;
                default:
                    pkt[2] = 31;
            }
        }
    }

    public static void refreshStatus() {
        sendTimerFrame2();
    }

    public static void sendAlarmSettings() {
        int[] setstatus = new int[10];
        setstatus[0] = 130;
        setstatus[1] = 8;
        fillModeFlags(setstatus);
        // For apps other than 1, bytes 4 to 7 keep only what fillModeFlags wrote.
        if (DataMain.currentAppId == 1) {
            int tempVal = AudioSettings.timeExtra;
            if (AudioSettings.sourceMode == 65536) {
                // The offset is removed once before the modulo, because it changes the remainder.
                // For example, 65538 becomes 2 and gives preset 2; taken as it is, 65538 % 6 = 0
                // and would be sent as 6.
                if (tempVal >= 65536) {
                    tempVal -= 65536;
                }

                setstatus[4] = 1;
            } else if (AudioSettings.sourceMode == 65537) {
                if (tempVal >= 65536) {
                    tempVal -= 65536;
                }

                setstatus[4] = 2;
            } else if (AudioSettings.sourceMode == 65538) {
                if (tempVal >= 65536) {
                    tempVal -= 65536;
                }

                setstatus[4] = 3;
            } else if (AudioSettings.sourceMode == 0) {
                setstatus[4] = 17;
            } else if (AudioSettings.sourceMode == 1) {
                setstatus[4] = 18;
            }

            setstatus[5] = AudioSettings.timeValue & 255;
            setstatus[6] = AudioSettings.timeValue >> 8 & 255;
            // Presets run 1 to 6. A non-zero multiple of six is sent as 6, for example 12 gives 6
            // and 7 gives 1, and 0 stays 0.
            int preset = tempVal % 6;
            if (preset == 0 && tempVal != 0) {
                setstatus[7] = 6;
            } else {
                setstatus[7] = preset;
            }
        }

        int[] solidata = new int[11];
        solidata[0] = 227;

        for (int i = 0; i < setstatus.length; ++i) {
            solidata[i + 1] = setstatus[i];
        }

        ToolkitDev.sendMcuData(solidata);
    }

    public static void setTypeCode(int[] pkt) {
        if (pkt != null && pkt.length >= 3) {
            switch (DataMain.currentAppId) {
                case 1:
                    pkt[2] = 1;
                    break;
                case 2:
                case 3:
                case 6:
                    pkt[2] = 3;
                    break;
                case 4:
                    // A modeIndex outside 1 to 3 leaves byte 2 unchanged.
                    if (TimeState.modeIndex == 1) {
                        pkt[2] = 2;
                    } else if (TimeState.modeIndex == 2) {
                        pkt[2] = 4;
                    } else if (TimeState.modeIndex == 3) {
                        pkt[2] = 5;
                    }
                    break;
                case 5:
                    pkt[2] = 3;
                    break;
                case 7:
                    pkt[2] = 3;
                    break;
                case 10:
                case 8:
                    pkt[2] = 5;
                    break;
                default:
                    // Every app not listed gets 3, the same as apps 2, 3, 5, 6 and 7.
                    pkt[2] = 3;
            }
        }
    }

    public static void refreshDisplay() {
        sendScaledLevel();
    }

    public static void sendTimeSetting() {
        int[] fresh3pkt = new int[7];
        fresh3pkt[0] = 132;
        fresh3pkt[1] = 5;
        // For apps other than 1, 4, 8 and 10, bytes 3 to 6 keep only what fillFlagByte wrote.
        fillFlagByte(fresh3pkt);
        switch (DataMain.currentAppId) {
            case 1:
                // Here the high byte comes first, the reverse of the order in the alarm frame.
                fresh3pkt[5] = AudioSettings.timeValue >> 8 & 255;
                fresh3pkt[6] = AudioSettings.timeValue & 255;
                break;
            case 4:
                if (TimeState.modeKind == 3 || TimeState.modeKind == 1) {
                    // The bits are ORed in so that whatever fillFlagByte placed in byte 3 is kept.
                    fresh3pkt[3] |= 16;
                } else {
                    fresh3pkt[3] |= 1;
                }

                if (TimeState.flagA != 0) {
                    fresh3pkt[3] |= 4;
                }

                if (TimeState.flagB != 0) {
                    fresh3pkt[3] |= 2;
                }

                fresh3pkt[4] = TimeState.startTime;
                // The low six bits carry the seconds and the top two are always set. For example,
                // durationSeconds 3725 gives 3725 % 3600 = 125 and 125 % 60 = 5, so the byte is
                // 192 | 5 = 197. Hours are dropped.
                fresh3pkt[5] = 192 | TimeState.startTime >> 8 << 6 | TimeState.durationSeconds % 3600 % 60 & 63;
                // This gives the minutes within the hour: 3725 gives 125 / 60 = 2.
                fresh3pkt[6] = TimeState.durationSeconds % 3600 / 60;
                break;
            case 8:
            case 10:
                fresh3pkt[4] = DataMain.startDate;
                fresh3pkt[5] = (192 | DataMain.startDate >> 8 << 6 | DataMain.timeSeconds % 3600 % 60 & 63);
                fresh3pkt[6] = DataMain.timeSeconds % 3600 / 60;
        }

        int[] cmdTimePkt = new int[8];
        cmdTimePkt[0] = 227;

        for (int i = 0; i < fresh3pkt.length; ++i) {
            cmdTimePkt[i + 1] = fresh3pkt[i];
        }

        ToolkitDev.sendMcuData(cmdTimePkt);
    }

    public static void setSymbolCode(int[] pkt) {
        if (pkt != null && pkt.length >= 3) {
            // These defaults stay in place for apps 5 and 11 to 14. In app 6, byte 3 also keeps
            // 48.
            pkt[2] = 7;
            pkt[3] = 48;
            switch (DataMain.currentAppId) {
                case 0:
                    pkt[2] = 0;
                    pkt[3] = 0;
                    break;
                case 1:
                    pkt[2] = 1;
                    pkt[3] = 1;
                    break;
                case 2:
                    pkt[2] = 5;
                    pkt[3] = 64;
                    break;
                case 3:
                    pkt[2] = 11;
                    pkt[3] = 0;
                    break;
                case 4:
                    if (TimeState.modeIndex == 1) {
                        pkt[2] = 2;
                        pkt[3] = 19;
                    } else if (TimeState.modeIndex == 2) {
                        pkt[2] = 9;
                        pkt[3] = 19;
                    } else if (TimeState.modeIndex == 3) {
                        pkt[2] = 8;
                        pkt[3] = 17;
                    }
                // App 4 falls through to this break, so a modeIndex outside 1 to 3 keeps 7 and 48.
                case 5:
                case 11:
                case 12:
                case 13:
                case 14:
                    break;
                case 6:
                    if (TempState.tempMode == 1) {
                        pkt[2] = 3;
                    } else {
                        pkt[2] = 10;
                    }
                    break;
                case 7:
                    pkt[2] = 6;
                    pkt[3] = 18;
                    break;
                case 8:
                case 10:
                    if (ModeState.modeId == 11) {
                        pkt[2] = 8;
                        pkt[3] = 19;
                    } else {
                        pkt[2] = 8;
                        pkt[3] = 255;
                    }
                    break;
                default:
                    pkt[2] = 0;
                    pkt[3] = 0;
            }
        }

    }

    public static int computeLevel(int baseVal) {
        int level = 10;
        if (ModeState.modeId == 21) {
            // In mode 21 the level is only 0 or 10: baseVal from 1 to 7 gives 0, and anything
            // else, including 0, gives 10.
            if (baseVal != 0 && baseVal < 8) {
                level = 0;
            }
        } else if (baseVal != 0) {
            // For example, 8 gives 9, 4 gives 4 and 1 gives 0. A baseVal of 0 keeps 10.
            level = baseVal * 10 / 8 - 1;
        }

        return level;
    }

    public static void sendDataRecord() {
        int[] dataArr = new int[8];
        dataArr[0] = 192;
        dataArr[1] = 6;
        // For apps other than 1, 4, 8 and 10, bytes 4 to 7 keep only what fillDisplayCode wrote.
        fillDisplayCode(dataArr);
        int[] cmdDataPkt;
        switch (DataMain.currentAppId) {
            case 1:
                int tempVal = AudioSettings.timeExtra;
                int upper;
                int minute;
                int prefix;
                if (AudioSettings.sourceMode >= 65536 && AudioSettings.sourceMode <= 65538) {
                    upper = AudioSettings.timeValue % 10000 / 100;
                    minute = AudioSettings.timeValue % 10000 % 100;
                    // For the three 65536-range sources, timeValue is split into three parts. For
                    // example, 10790 gives upper 7, minute 90 and prefix 1.
                    prefix = AudioSettings.timeValue >= 10000 ? AudioSettings.timeValue / 10000 : 0;
                    if (tempVal >= 65536) {
                        tempVal -= 65536;
                    }
                } else {
                    // For other sources there is no prefix. For example, 1230 gives upper 12 and
                    // minute 30.
                    upper = AudioSettings.timeValue / 100;
                    minute = AudioSettings.timeValue % 100;
                    prefix = 0;
                }

                dataArr[5] = toBcd(upper);
                dataArr[6] = toBcd(minute);
                // The prefix is placed above the three low bits that hold the preset (0 to 6). For
                // example, prefix 1 with preset 2 gives 10 before toBcd.
                int preset = tempVal % 6;
                // a non-zero multiple of six is sent as preset 6
                dataArr[4] = toBcd((prefix << 3 | (preset != 0 || tempVal == 0 ? preset : 6)) & 255);
                break;
            case 4:
                // Each 16-bit value is sent high byte first.
                dataArr[4] = TimeState.startTime >> 8 & 255;
                dataArr[5] = TimeState.startTime & 255;
                dataArr[6] = TimeState.endTime >> 8 & 255;
                dataArr[7] = TimeState.endTime & 255;
                break;
            case 8:
            case 10:
                dataArr[4] = DataMain.startDate >> 8 & 255;
                dataArr[5] = DataMain.startDate & 255;
                dataArr[6] = DataMain.endDate >> 8 & 255;
                dataArr[7] = DataMain.endDate & 255;
        }

        cmdDataPkt = new int[9];
        cmdDataPkt[0] = 227;

        for (int i = 0; i < dataArr.length; ++i) {
            cmdDataPkt[i + 1] = dataArr[i];
        }

        ToolkitDev.sendMcuData(cmdDataPkt);
    }

    public static void fillNameBytes(int[] pkt) {
        // Bytes up to index 6 are written, so at least seven are required.
        if (pkt != null && pkt.length >= 7) {
            // Every byte from index 2 on is first set to 32, so positions that a mode does not
            // write keep that value.
            for (int i = 2; i < pkt.length; ++i) {
                pkt[i] = 32;
            }

            switch (DataMain.currentAppId) {
                case 1:
                    switch (AudioSettings.sourceMode) {
                        case 0:
                            pkt[2] = 74;
                            pkt[3] = 77;
                            pkt[4] = 49;
                            break;
                        case 1:
                            pkt[2] = 74;
                            pkt[3] = 77;
                            pkt[4] = 50;
                            break;
                        case 65536:
                            pkt[2] = 70;
                            pkt[3] = 77;
                            pkt[4] = 49;
                            break;
                        case 65537:
                            pkt[2] = 70;
                            pkt[3] = 77;
                            pkt[4] = 50;
                            break;
                        case 65538:
                            pkt[2] = 70;
                            pkt[3] = 77;
                            pkt[4] = 51;
                    }
                    break;
                case 2:
                    pkt[2] = 80;
                    pkt[3] = 72;
                    pkt[4] = 79;
                    pkt[5] = 78;
                    pkt[6] = 69;
                    break;
                case 4:
                    if (TimeState.modeIndex == 1) {
                        pkt[2] = 68;
                        pkt[3] = 86;
                        pkt[4] = 68;
                    } else if (TimeState.modeIndex == 2) {
                        pkt[2] = 83;
                        pkt[3] = 86;
                    } else if (TimeState.modeIndex == 3) {
                        pkt[2] = 85;
                        pkt[3] = 83;
                        pkt[4] = 66;
                    }
                    break;
                case 5:
                    pkt[2] = 74;
                    pkt[3] = 85;
                    pkt[4] = 88;
                    break;
                case 6:
                    pkt[2] = 84;
                    pkt[3] = 86;
                    break;
                case 7:
                    pkt[2] = 73;
                    pkt[3] = 80;
                    pkt[4] = 79;
                    pkt[5] = 68;
                    break;
                case 8:
                case 10:
                    pkt[2] = 77;
                    pkt[3] = 80;
                    pkt[4] = 51;
            }
        }

    }

    public static void sendSettings() {
        int[] lightPkt = new int[6];
        lightPkt[0] = 130;
        lightPkt[1] = 4;
        // For apps not listed, bytes 3 and 4 keep only what fillModeCode3 wrote.
        fillModeCode3(lightPkt);
        int tempValue;
        switch (DataMain.currentAppId) {
            case 1:
                if (AudioSettings.sourceMode >= 65536 && AudioSettings.sourceMode <= 65538) {
                    // These sources are sent at a tenth of timeValue. For example, 10790 gives
                    // 1079, sent as bytes 4 and 55.
                    tempValue = AudioSettings.timeValue / 10;
                    lightPkt[3] = tempValue >> 8 & 255;
                    lightPkt[4] = tempValue & 255;
                } else {
                    lightPkt[3] = AudioSettings.timeValue >> 8 & 255;
                    lightPkt[4] = AudioSettings.timeValue & 255;
                }
                break;
            case 4:
                lightPkt[3] = TimeState.startTime >> 8 & 255;
                lightPkt[4] = TimeState.startTime & 255;
                break;
            case 6:
                lightPkt[3] = TempState.tempValue >> 8 & 255;
                lightPkt[4] = TempState.tempValue & 255;
                break;
            case 8:
            case 10:
                lightPkt[3] = DataMain.startDate >> 8 & 255;
                lightPkt[4] = DataMain.startDate & 255;
        }

        int[] lightPkt2 = new int[7];
        lightPkt2[0] = 227;

        for (int i = 0; i < lightPkt.length; ++i) {
            lightPkt2[i + 1] = lightPkt[i];
        }

        ToolkitDev.sendMcuData(lightPkt2);
    }

    public static void setUnitCode(int[] pkt) {
        if (pkt != null && pkt.length >= 3) {
            switch (DataMain.currentAppId) {
                case 0:
                default:
                    // Unlike the other setters, this one also writes byte 1. App 2 leaves both
                    // bytes as they were.
                    pkt[1] = 1;
                    pkt[2] = 4;
                    break;
                case 1:
                    pkt[1] = 5;
                    pkt[2] = 1;
                    break;
                case 2:
                    break;
                case 3:
                    pkt[1] = 4;
                    pkt[2] = 11;
                    break;
                case 4:
                    // All three modes give 4 and 8. A modeIndex outside 1 to 3 leaves the bytes
                    // unchanged.
                    if (TimeState.modeIndex == 1) {
                        pkt[1] = 4;
                        pkt[2] = 8;
                    } else if (TimeState.modeIndex == 2) {
                        pkt[1] = 4;
                        pkt[2] = 8;
                    } else if (TimeState.modeIndex == 3) {
                        pkt[1] = 4;
                        pkt[2] = 8;
                    }
                    break;
                case 5:
                    pkt[1] = 1;
                    pkt[2] = 7;
                    break;
                case 6:
                    pkt[1] = 1;
                    pkt[2] = 7;
                    break;
                case 7:
                    pkt[1] = 1;
                    pkt[2] = 7;
                    break;
                case 8:
                case 10:
                    pkt[1] = 4;
                    pkt[2] = 8;
            }
        }

    }

    public static void sendDateTime() {
        // Apps other than 1, 4, 8 and 10 send only this request.
        sendModeRequest();

        int[] timPkt;
        int preset;
        switch (DataMain.currentAppId) {
            case 1:
                timPkt = new int[7];
                int day = AudioSettings.timeExtra;
                timPkt[0] = 131;
                timPkt[1] = 5;
                switch (AudioSettings.sourceMode) {
                    case 0:
                    case 1:
                        timPkt[2] = 3;
                        break;
                    default:
                        break;
                    case 65536:
                        timPkt[2] = 1;
                        if (day >= 65536) {
                            day -= 65536;
                        }
                        break;
                    case 65537:
                        timPkt[2] = 2;
                        if (day >= 65536) {
                            day -= 65536;
                        }
                        break;
                    case 65538:
                        // Sources 65537 and 65538 both send 2 here.
                        timPkt[2] = 2;
                        if (day >= 65536) {
                            day -= 65536;
                        }
                }

                timPkt[3] = AudioSettings.timeValue >> 8 & 255;
                timPkt[4] = AudioSettings.timeValue & 255;
                preset = day % 6;
                if (preset == 0 && day != 0) {
                    timPkt[5] = 6;
                } else {
                    timPkt[5] = preset;
                }

                if (AudioSettings.enabledFlag != 0) {
                    timPkt[6] |= 128;
                } else {
                    // The array is newly created, so this byte is already 0; bit 7 is set only
                    // when enabledFlag is non-zero.
                    timPkt[6] &= 0;
                }

                int[] radioMcuPkt = new int[8];
                radioMcuPkt[0] = 227;

                for (int i = 0; i < timPkt.length; ++i) {
                    radioMcuPkt[i + 1] = timPkt[i];
                }

                ToolkitDev.sendMcuData(radioMcuPkt);
                break;
            case 4:
                int[] timPkt1 = new int[14];
                timPkt1[0] = 132;
                timPkt1[1] = 12;
                // Times are split into two decimal pairs. For example, 1230 gives 12 and 30, and
                // durationSeconds 3725 gives 1, 2 and 5. Bytes 2 to 5 stay 0.
                timPkt1[6] = toBcd(TimeState.startTime / 100);
                timPkt1[7] = toBcd(TimeState.startTime % 100);
                timPkt1[8] = toBcd(TimeState.durationSeconds / 3600);
                timPkt1[9] = toBcd(TimeState.durationSeconds % 3600 / 60);
                timPkt1[10] = toBcd(TimeState.durationSeconds % 3600 % 60);
                timPkt1[11] = 255;
                timPkt1[12] = toBcd(TimeState.endTime / 100);
                timPkt1[13] = toBcd(TimeState.endTime % 100);
                int[] dvdMcuPkt = new int[15];
                dvdMcuPkt[0] = 227;

                for (int i = 0; i < timPkt1.length; ++i) {
                    dvdMcuPkt[i + 1] = timPkt1[i];
                }

                ToolkitDev.sendMcuData(dvdMcuPkt);
                break;
            case 8:
            case 10:
                int[] timPkt2 = new int[13];
                timPkt2[0] = 133;
                timPkt2[1] = 11;
                // Dates and times are split the same way as in app 4. Bytes 2 to 4 stay 0 and byte
                // 12 ends the fields with 255.
                timPkt2[5] = toBcd(DataMain.startDate / 100);
                timPkt2[6] = toBcd(DataMain.startDate % 100);
                timPkt2[7] = toBcd(DataMain.endDate / 100);
                timPkt2[8] = toBcd(DataMain.endDate % 100);
                timPkt2[9] = toBcd(DataMain.timeSeconds / 3600);
                timPkt2[10] = toBcd(DataMain.timeSeconds % 3600 / 60);
                timPkt2[11] = toBcd(DataMain.timeSeconds % 3600 % 60);
                timPkt2[12] = 255;
                int[] dateMcuPkt = new int[14];
                dateMcuPkt[0] = 227;

                for (int i = 0; i < timPkt2.length; ++i) {
                    dateMcuPkt[i + 1] = timPkt2[i];
                }

                ToolkitDev.sendMcuData(dateMcuPkt);
        }

    }

    public static void setSourceCode(int[] pkt) {
        if (pkt != null && pkt.length >= 3) {
            switch (DataMain.currentAppId) {
                case 1:
                    pkt[2] = 1;
                    break;
                case 2:
                    pkt[2] = 5;
                    break;
                case 3:
                    pkt[2] = 11;
                    break;
                case 4:
                    pkt[2] = 8;
                    break;
                case 5:
                case 6:
                default:
                    // Apps 5 and 6 share the default value 0.
                    pkt[2] = 0;
                    break;
                case 7:
                    pkt[2] = 8;
                    break;
                case 8:
                case 10:
                    pkt[2] = 8;
            }
        }

    }
}
