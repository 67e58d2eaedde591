package app.canbus2;

import app.bluetooth.BtState;
import app.canbus.CanbusFactory;
import app.canbus.CanbusUtil;
import app.canbus.TimeSyncHandler2;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import module.main.ModuleMain;
import app.media.TimeState;
import app.radio.RadioState;
import dev.ToolkitDev;
import app.tuner.TempState;
import app.sound.EqState;

// Builds status frames and sends them, each prefixed with 227.
public class CommandPackets {
    /**
     * Wraps refreshStatus so it can be posted as a task.
     */
    public static Runnable queryTask = new Runnable() {
        @Override
        public void run() {
            CommandPackets.refreshStatus();
        }
    };

    /**
     * Wraps refreshDisplay so it can be posted as a task.
     */
    public static Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            CommandPackets.refreshDisplay();
        }
    };

    public static int defaultLevelC = 15;
    public static int defaultLevelD = 15;
    public static int defaultLevelE = 15;
    public static int defaultLevelF = 15;
    public static int defaultLevelG = 15;
    public static int defaultLevelH = 15;
    public static int defaultLevelI = 15;
    public static int defaultLevelJ = 15;
    public static int countdownK = 0;

    public static Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Calls setMuteState(0) and unschedules itself once the count reaches zero or below.
            CommandPackets.countdownK--;
            if (CommandPackets.countdownK <= 0) {
                HandlerMain.setMuteState(0);
                DisplayHelper.removeTask(CommandPackets.countdownTask);
            }
        }
    };

    public static int countdown = 0;

    public static Runnable repeatStartTask = new Runnable() {
        @Override
        public void run() {
            // Schedules repeatTask and then arms its counter.
            DisplayHelper.pendingVolumeToggle(CommandPackets.repeatTask);
            CommandPackets.countdown = 5;
        }
    };

    public static Runnable repeatTask = new Runnable() {
        @Override
        public void run() {
            // Starting from 5, the frame goes out on the first four runs. The fifth run
            // unschedules the task and rearms the counter to 5 for the next start.
            CommandPackets.countdown -= 1;
            if (CommandPackets.countdown <= 0) {
                DisplayHelper.removeTask(CommandPackets.repeatTask);
                CommandPackets.countdown = 5;
            } else {
                ToolkitDev.sendMcuData(227, 129, 1, DataMain.accOn);
            }
        }
    };

    public static boolean flagP = false;
    public static boolean flagQ = false;
    public static int delayR = 0;

    public static Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            // The counter is decremented but never pushed below zero. Every run after it reaches
            // zero repeats the reset below.
            if (CommandPackets.delayR > 0) {
                --CommandPackets.delayR;
            }

            if (CommandPackets.delayR <= 0) {
                // The special build takes precedence, so the 360-camera option is checked only
                // otherwise.
                if (CommandPackets.isSpecialBuild()) {
                    CanbusFactory.setArmBackCar(0);
                } else if (CanbusFactory.isCamera360Enabled()) {
                    ModuleMain.getInstance().turnOptions(8192, false);
                }

                DataMain.timerFlagA = 0;
                EventMain.channelGate.apply();
                DisplayHelper.postTask(CommandPackets.stopTask);
            }

        }
    };

    public static int delayT = 0;

    /**
     * Same pattern as stopTask, using delayT, screen option 4096 and timerFlagB.
     */
    public static Runnable stopTaskU = new Runnable() {
        @Override
        public void run() {
            if (CommandPackets.delayT > 0) {
                --CommandPackets.delayT;
            }

            if (CommandPackets.delayT <= 0) {
                if (CommandPackets.isSpecialBuild()) {
                    CanbusFactory.setArmBackCar(0);
                } else if (CanbusFactory.isCamera360Enabled()) {
                    ModuleMain.getInstance().turnOptions(4096, false);
                }

                DataMain.timerFlagB = 0;
                EventMain.channelGate.apply();
                DisplayHelper.postTask(CommandPackets.stopTaskU);
            }

        }
    };

    public static int centerLevel = 0;

    /**
     * Same pattern as stopTask, using centerLevel, a key event and timerFlagC.
     */
    public static Runnable stopTaskW = new Runnable() {
        @Override
        public void run() {
            if (CommandPackets.centerLevel > 0) {
                --CommandPackets.centerLevel;
            }

            if (CommandPackets.centerLevel <= 0) {
                if (CommandPackets.isSpecialBuild()) {
                    CanbusFactory.setArmBackCar(0);
                } else if (CanbusFactory.isCamera360Enabled()) {
                    HandlerMain.sendKeyEvent(0x8b, 0);
                }

                DataMain.timerFlagC = 0;
                EventMain.channelGate.apply();
                DisplayHelper.postTask(CommandPackets.stopTaskW);
            }

        }
    };

    public static void sendTimeStatus() {
        // The mode frame always goes out first, even when currentAppId matches no case and nothing
        // else is sent.
        sendModeFrame2();
        switch (DataMain.currentAppId) {
            case 1:
                int[] buf1 = new int[8];
                int audioFreq = RadioState.frequency;
                int audioChan = RadioState.channel;
                int band = RadioState.band;

                buf1[0] = 131;
                // The second byte always equals the count of payload bytes after it (8 - 2 = 6).
                // Keep it in step if the array size changes.
                buf1[1] = 6;

                if (band == 0) {
                    buf1[2] = 3;
                } else if (band == 1) {
                    buf1[2] = 3;
                } else {
                    switch (band) {
                        case 65536:
                            buf1[2] = 1;
                            // In bands 65536 to 65538, channels at or above 65536 are rebased by
                            // subtracting 65536 before the slot is taken.
                            audioChan = audioChan >= 65536 ? audioChan - 65536 : audioChan;
                            break;
                        case 65537:
                            buf1[2] = 2;
                            audioChan = audioChan >= 65536 ? audioChan - 65536 : audioChan;
                            break;
                        case 65538:
                            buf1[2] = 2;
                            audioChan = audioChan >= 65536 ? audioChan - 65536 : audioChan;
                            break;
                        default:
                            break;
                    }
                }

                // The frequency is sent high byte first. Example: 10130 gives 39 and 146.
                // sendExtendedStatus sends the low byte first instead.
                buf1[3] = audioFreq >> 8 & 255;
                buf1[4] = audioFreq & 255;
                // Maps the channel to a slot from 1 to 6: 12 gives 6 and 13 gives 1. Only channel
                // 0 yields 0.
                if (audioChan % 6 == 0 && audioChan != 0) {
                    buf1[5] = 6;
                } else {
                    buf1[5] = audioChan % 6;
                }

                int[] cmd1 = new int[9];
                cmd1[0] = 227;
                for (int k = 0; k < 8; k++) {
                    cmd1[k + 1] = buf1[k];
                }
                ToolkitDev.sendMcuData(cmd1);
                break;

            case 4:
                int[] buf2 = new int[14];
                int value = TimeState.hhmmValue;
                buf2[0] = 132;
                buf2[1] = 12;
                // Splits hhmmValue into its two decimal halves, so 1234 gives 12 and 34.
                buf2[6] = value / 100 & 255;
                buf2[7] = value % 100 & 255;
                value = TimeState.durationSec;
                buf2[8] = value % 3600 & 255;
                buf2[9] = value % 3600 / 60 & 255;
                buf2[10] = value % 3600 % 60 & 255;
                buf2[11] = 255;

                int[] cmd2 = new int[15];
                cmd2[0] = 227;
                for (int k2 = 0; k2 < 14; k2++) {
                    cmd2[k2 + 1] = buf2[k2];
                }
                ToolkitDev.sendMcuData(cmd2);
                break;

            case 7:
                int[] buf3 = new int[8];
                buf3[0] = 195;
                buf3[1] = 6;
                int trackNum = TimeSyncHandler2.timeSlot1;
                // Only a nonzero timeSlot1 with bit 7 clear selects this slot order. Otherwise the
                // other order is used and the last byte is 0.
                if (trackNum != 0 && (trackNum & 128) == 0) {
                    buf3[2] = TimeSyncHandler2.timeSlot2;
                    buf3[3] = TimeSyncHandler2.timeSlot10;
                    buf3[4] = TimeSyncHandler2.timeSlot6;
                    buf3[5] = TimeSyncHandler2.timeSlot7;
                    buf3[6] = TimeSyncHandler2.timeSlot3;
                    buf3[7] = TimeSyncHandler2.timeSlot4;
                } else {
                    buf3[2] = TimeSyncHandler2.timeSlot6;
                    buf3[3] = TimeSyncHandler2.timeSlot7;
                    buf3[4] = TimeSyncHandler2.timeSlot8;
                    buf3[5] = TimeSyncHandler2.timeSlot9;
                    buf3[6] = TimeSyncHandler2.timeSlot10;
                    buf3[7] = 0;
                }

                int[] cmd3 = new int[9];
                cmd3[0] = 227;
                for (int k3 = 0; k3 < 8; k3++) {
                    cmd3[k3 + 1] = buf3[k3];
                }
                ToolkitDev.sendMcuData(cmd3);
                break;

            case 8:
            case 10:
                int[] buf4 = new int[8];
                buf4[0] = 195;
                buf4[1] = 6;
                int timerVal = DataMain.timerValueB;
                // The timer values are sent low byte first.
                buf4[2] = timerVal & 255;
                buf4[3] = timerVal >> 8 & 255;
                timerVal = DataMain.timerValue;
                buf4[4] = timerVal & 255;
                buf4[5] = timerVal >> 8 & 255;
                timerVal = DataMain.timerSeconds;
                // Only minutes and seconds within the hour are sent, and hours are dropped.
                // Example: 3725 s gives 2 and 5.
                buf4[6] = timerVal % 3600 / 60;
                buf4[7] = timerVal % 3600 % 60;

                int[] cmd4 = new int[9];
                cmd4[0] = 227;
                for (int k4 = 0; k4 < 8; k4++) {
                    cmd4[k4 + 1] = buf4[k4];
                }
                ToolkitDev.sendMcuData(cmd4);
                break;

            default:
                break;
        }
    }

    public static void sendModeCode() {
        int[] buf = new int[3];
        buf[0] = 130;
        buf[1] = 1;

        switch (DataMain.currentAppId) {
            case 1:
            case 11:
                buf[2] = 1;
                break;
            case 2:
                buf[2] = 5;
                break;
            case 3:
                buf[2] = 7;
                break;
            case 4:
                // modeSelect 1 gives 2, and any other value gives 4.
                buf[2] = TimeState.modeSelect == 1 ? 2 : 4;
                break;
            case 5:
                buf[2] = 3;
                break;
            case 6:
                buf[2] = 12;
                break;
            case 7:
                buf[2] = 4;
                break;
            case 8:
            case 10:
                buf[2] = 4;
                break;
            default:
                buf[2] = 12;
                break;
        }

        int[] cmd = new int[4];
        cmd[0] = 227;
        for (int i = 0; i < 3; i++) {
            cmd[i + 1] = buf[i];
        }
        ToolkitDev.sendMcuData(cmd);
    }

    public static void sendRangeInfo() {
        sendSourceFrame();

        // The source frame is always sent. The range frame follows only for app 1.
        if (DataMain.currentAppId == 1) {
            int[] buf = new int[7];
            int freq = RadioState.frequency;
            int chan = RadioState.channel;
            int band = RadioState.band;

            buf[0] = 154;
            buf[1] = 5;

            // An unlisted band leaves buf[2] at 0.
            if (band == 65536) {
                buf[2] = 1;
                chan = chan >= 65536 ? chan - 65536 : chan;
            } else if (band == 65537) {
                buf[2] = 2;
                chan = chan >= 65536 ? chan - 65536 : chan;
            } else if (band == 65538) {
                buf[2] = 4;
                chan = chan >= 65536 ? chan - 65536 : chan;
            } else if (band == 0) {
                buf[2] = 5;
            } else if (band == 1) {
                buf[2] = 5;
            }

            if (chan % 6 == 0 && chan != 0) {
                buf[3] = 6;
            } else {
                buf[3] = chan % 6;
            }

            buf[4] = freq >> 8 & 255;
            buf[5] = freq & 255;

            int[] cmd = new int[8];
            cmd[0] = 227;
            for (int i = 0; i < 7; i++) {
                cmd[i + 1] = buf[i];
            }
            ToolkitDev.sendMcuData(cmd);
        }
    }

    public static void fillModeCode(int[] buf) {
        // A null or short array is left untouched. App ids, bands or modeSelect values not listed
        // leave buf[2] unchanged.
        if (buf != null && buf.length >= 3) {
            switch (DataMain.currentAppId) {
                case 0:
                    buf[2] = 0;
                    break;
                case 1:
                    int band = RadioState.band;
                    if (band != 0 && band != 1) {
                        if (band == 65536) {
                            buf[2] = 1;
                        } else if (band == 65537) {
                            buf[2] = 1;
                        } else if (band == 65538) {
                            buf[2] = 1;
                        }
                    } else {
                        buf[2] = 2;
                    }
                    break;
                case 2:
                    buf[2] = 10;
                    break;
                case 3:
                    buf[2] = 10;
                    break;
                case 4:
                    if (TimeState.modeSelect == 1) {
                        buf[2] = 6;
                    } else if (TimeState.modeSelect == 2) {
                        buf[2] = 3;
                    } else if (TimeState.modeSelect == 3) {
                        buf[2] = 4;
                    }
                    break;
                case 5:
                    buf[2] = 9;
                    break;
                case 6:
                    buf[2] = 11;
                    break;
                case 7:
                    buf[2] = 5;
                    break;
                case 8:
                case 10:
                    buf[2] = 7;
                    break;
                case 12:
                    buf[2] = 10;
                    break;
                case 13:
                    buf[2] = 4;
                    break;
                default:
                    break;
            }
        }
    }

    public static void sendFullStatus() {
        int[] buf = new int[11];
        buf[0] = 130; buf[1] = 9;
        // Only the low 16 bits of modelId are compared. For model 432 the input frame is not sent.
        if ((CanbusUtil.modelId & '\uffff') != 432) {
            sendInputFrame();
        }

        // Every payload field defaults to 255, so fields a mode does not set are sent as 255.
        for(int i = 2; i < 11; ++i) {
            buf[i] = 255;
        }

        int value = EqState.loopIndex;
        int flags = 0;
        // Same condition as the 128 bit in sendVolumeLevel.
        if (value == 1 || EqState.filteredValue == 0) {
            flags = 8;
        }

        if (BtState.phoneState != 0) {
            flags |= 4;
        }

        // Index 8 holds only the flags. The per-mode writes use indexes 2, 4-7, 9 and 10, so it is
        // never overwritten.
        buf[8] = flags;
        switch(DataMain.currentAppId) {
            case 0:
            case 11:
            case 12:
            case 13:
            case 14:
                buf[2] = 15;
                break;
            case 1:
                buf[2] = 1;
                value = RadioState.channel;
                int band = RadioState.band;
                if (band == 65536) {
                    // buf.length - 7 is index 4, and -6, -5, -4 are indexes 5 to 7. The -2 and -1
                    // offsets are indexes 9 and 10.
                    buf[buf.length - 7] = 17;
                    if (value >= 65536) {
                        value -= 65536;
                    }
                } else if (band == 65537) {
                    buf[buf.length - 7] = 18;
                    if (value >= 65536) {
                        value -= 65536;
                    }
                } else if (band == 65538) {
                    buf[buf.length - 7] = 19;
                    if (value >= 65536) {
                        value -= 65536;
                    }
                } else if (band == 0) {
                    buf[buf.length - 7] = 33;
                } else if (band == 1) {
                    buf[buf.length - 7] = 34;
                }

                int freq = RadioState.frequency;
                buf[buf.length - 6] = (freq >> 8) & 255;
                buf[buf.length - 5] = (freq) & 255;
                if (value % 6 == 0 && value != 0) {
                    buf[buf.length - 4] = 6;
                } else {
                    buf[buf.length - 4] = value % 6;
                }
                break;
            case 2:
            case 3:
                buf[2] = 9;
                break;
            case 4:
                value = TimeState.modeSelect;
                if (value == 1) {
                    buf[2] = 2;
                } else if (value == 2) {
                    buf[2] = 3;
                } else if (value == 3) {
                    buf[2] = 4;
                }

                value = TimeState.pairValue;
                buf[buf.length - 6] = (value >> 8) & 255;
                buf[buf.length - 5] = (value) & 255;
                value = TimeState.durationSec;
                buf[buf.length - 2] = (value % 3600) / 60;
                buf[buf.length - 1] = value % 3600 % 60;
                break;
            case 5:
                buf[2] = 7;
                break;
            case 6:
                buf[2] = 10;
                buf[buf.length - 6] = 0;
                buf[buf.length - 5] = TempState.tempLevel;
                break;
            case 7:
                buf[2] = 5;
                break;
            case 8:
            case 10:
                buf[2] = 4;
                value = DataMain.timerValue;
                buf[buf.length - 6] = (value >> 8) & 255;
                buf[buf.length - 5] = value & 255;
                value = DataMain.timerSeconds;
                buf[buf.length - 2] = (value % 3600) / 60;
                buf[buf.length - 1] = value % 3600 % 60;
                break;
            default:
                break;
        }

        // Copies the payload behind the 227 prefix, one element longer than buf.
        int[] cmd = new int[buf.length + 1];
        cmd[0] = 227;

        for(int i2 = 0; i2 < buf.length; ++i2) {
            cmd[i2 + 1] = buf[i2];
        }

        ToolkitDev.sendMcuData(cmd);
    }

    public static void sendDisplayText() {
        int[] buf = new int[12];

        int i;
        for(i = 0; i < buf.length; ++i) {
            // Pre-filled with 32 (space), so any position a mode does not write is sent as a
            // space. The text area is indexes 3 to 11, nine characters.
            buf[i] = 32;
        }

        buf[0] = 112;
        buf[1] = 10;
        buf[2] = 2;

        i = DataMain.currentAppId;
        // App ids other than 1, 2, 3, 8 and 10 send only the header with spaces.
        if (i != 1) {
            if (i != 2 && i != 3) {
                if (i == 8 || i == 10) {
                    i = DataMain.timerValue;
                    // Each timer is printed as four digits (125 prints as 0125), with 47 between
                    // them.
                    buf[buf.length - 9] = 48 + i / 1000;
                    buf[buf.length - 8] = 48 + i % 1000 / 100;
                    buf[buf.length - 7] = 48 + i % 100 / 10;
                    buf[buf.length - 6] = 48 + i % 10;
                    buf[buf.length - 5] = 47;
                    i = DataMain.timerValueB;
                    buf[buf.length - 4] = 48 + i / 1000;
                    buf[buf.length - 3] = 48 + i % 1000 / 100;
                    buf[buf.length - 2] = 48 + i % 100 / 10;
                    buf[buf.length - 1] = 48 + i % 10;
                }
            } else {
                // Eight fixed characters fill indexes 3 to 10. Index 11 stays a space.
                buf[buf.length - 9] = 66;
                buf[buf.length - 8] = 84;
                buf[buf.length - 7] = 32;
                buf[buf.length - 6] = 77;
                buf[buf.length - 5] = 117;
                buf[buf.length - 4] = 115;
                buf[buf.length - 3] = 105;
                buf[buf.length - 2] = 99;
            }
        } else {
            i = RadioState.band;
            // Outside bands 65536 to 65538 the frequency prints as four plain digits followed by
            // three fixed characters.
            if (i < 65536 || i > 65538) {
                i = RadioState.frequency;
                buf[buf.length - 9] = 48 + i / 1000 % 10;
                buf[buf.length - 8] = 48 + i / 100 % 10;
                buf[buf.length - 7] = 48 + i / 10 % 10;
                buf[buf.length - 6] = 48 + i % 10;
                buf[buf.length - 5] = 75;
                buf[buf.length - 4] = 104;
                buf[buf.length - 3] = 122;
            } else {
                i = RadioState.frequency;
                // Below 10000 the value prints as two digits, a point and two digits: 8750 prints
                // as 87.50. From 10000 a third leading digit is added: 10130 prints as 101.30.
                if (i / 10000 == 0) {
                    buf[buf.length - 9] = 48 + i / 1000 % 10;
                    buf[buf.length - 8] = 48 + i / 100 % 10;
                    buf[buf.length - 7] = 46;
                    buf[buf.length - 6] = 48 + i / 10 % 10;
                    buf[buf.length - 5] = 48 + i % 10;
                    buf[buf.length - 4] = 77;
                    buf[buf.length - 3] = 104;
                    buf[buf.length - 2] = 122;
                } else {
                    buf[buf.length - 9] = 48 + i / 10000;
                    buf[buf.length - 8] = 48 + i / 1000 % 10;
                    buf[buf.length - 7] = 48 + i / 100 % 10;
                    buf[buf.length - 6] = 46;
                    buf[buf.length - 5] = 48 + i / 10 % 10;
                    buf[buf.length - 4] = 48 + i % 10;
                    buf[buf.length - 3] = 77;
                    buf[buf.length - 2] = 104;
                    buf[buf.length - 1] = 122;
                }
            }
        }

        int[] msg = new int[buf.length + 1];
        msg[0] = 227;

        for(int j = 0; j < buf.length; ++j) {
            msg[j + 1] = buf[j];
        }

        ToolkitDev.sendMcuData(msg);
    }

    public static void sendModeSettings() {
        int[] buf = new int[9];

        int k;
        for(k = 0; k < buf.length; ++k) {
            buf[k] = 0;
        }

        buf[0] = 132;
        buf[1] = 7;
        k = DataMain.currentAppId;
        // App 14 bypasses the switch. Unknown bands or modeSelect values leave their byte at 0
        // from the fill above.
        if (k != 14) {
            switch(k) {
                case 1:
                    buf[2] = 1;
                    buf[3] = 0;
                    k = RadioState.frequency;
                    int j = RadioState.channel;
                    // The channel's remainder mod 6 plus one, moved to bits 3-5, with the band
                    // code in bits 0-2. Unlike the other frames, a multiple of 6 gives 1 here.
                    // Example: channel 65539 in band 65537 gives 3 + 1 = 4, 4 << 3 = 32, and 32 |
                    // 1 = 33.
                    j = (((j >= 65536) ? ((j - 65536) % 6) : (j % 6)) + 1) << 3 & 56;
                    int m = RadioState.band;
                    if (m == 65536) {
                        buf[4] = j | 0;
                    } else if (m == 65537) {
                        buf[4] = j | 1;
                    } else if (m == 65538) {
                        buf[4] = j | 2;
                    } else if (m == 0) {
                        buf[4] = j | 3;
                    } else if (m == 1) {
                        buf[4] = j | 4;
                    }

                    buf[5] = (k >> 8) & 255;
                    buf[6] = k & 255;
                    break;
                case 2:
                    buf[2] = 5;
                    break;
                case 3:
                    buf[2] = 10;
                    break;
                case 4:
                    k = TimeState.modeSelect;
                    if (k == 1) {
                        buf[2] = 2;
                    } else if (k == 2) {
                        buf[2] = 9;
                    } else if (k == 3) {
                        buf[2] = 8;
                    }

                    if (TimeState.enableFlag == 1) {
                        buf[3] = 16;
                    } else {
                        buf[3] = 0;
                    }

                    buf[4] = TimeState.pairValue & 255;
                    // Bits 8-9 of hhmmValue go to bits 6-7, and the minutes within the hour go to
                    // bits 0-5. Example: durationSec 3725 gives 125 % 3600 / 60 = 2 minutes, and
                    // the next byte gets 5 seconds.
                    k = ((TimeState.hhmmValue >> 8) & 3) << 6 | (TimeState.durationSec % 3600) / 60 & 63;
                    buf[5] = k;
                    buf[6] = TimeState.durationSec % 3600 % 60;
                    break;
                case 5:
                    buf[2] = 7;
                    break;
                case 6:
                    buf[2] = 3;
                    break;
                case 7:
                    buf[2] = 6;
                    break;
                default:
                    buf[2] = 14;
                    break;
            }
        } else {
            buf[2] = 11;
        }

        int[] cmd = new int[buf.length + 1];
        cmd[0] = 227;

        for(int i = 0; i < buf.length; ++i) {
            cmd[i + 1] = buf[i];
        }

        ToolkitDev.sendMcuData(cmd);
    }

    public static void sendVolumeLevel() {
        int[] buf = new int[3];
        buf[0] = 196;
        buf[1] = 1;
        buf[2] = EqState.filteredValue;
        // The level is capped at 36 before the 128 flag is added, so the flag bit is never part of
        // the value.
        if (buf[2] > 36) {
            buf[2] = 36;
        }

        // Sets the top bit when loopIndex is 1 or the level is zero.
        if (EqState.loopIndex == 1 || EqState.filteredValue == 0) {
            buf[2] |= 128;
        }

        int[] cmd = new int[buf.length + 1];
        cmd[0] = 227;

        for(int i = 0; i < buf.length; ++i) {
            cmd[i + 1] = buf[i];
        }

        ToolkitDev.sendMcuData(cmd);
    }

    public static void sendExtendedStatus() {
        int[] buf = new int[10];
        buf[0] = 192;
        buf[1] = 8;
        // setSymbolCode fills its part of the frame first. The per-mode writes start at index 4.
        setSymbolCode(buf);
        int i = DataMain.currentAppId;
        if (i != 1) {
            if (i != 2) {
                if (i != 4) {
                    if (i == 8 || i == 9) {
                        i = DataMain.timerValue;
                        buf[4] = i & 255;
                        buf[5] = (i >> 8) & 255;
                        buf[6] = 0;
                        i = DataMain.timerSeconds;
                        // Hours are sent as well, then minutes and seconds within the hour: 3725 s
                        // gives 1, 2, 5.
                        buf[7] = i / 3600;
                        buf[8] = (i % 3600) / 60;
                        buf[9] = i % 3600 % 60;
                    }
                } else {
                    i = TimeState.pairValue;
                    buf[4] = i & 255;
                    buf[5] = (i >> 8) & 255;
                    buf[6] = 0;
                    i = TimeState.durationSec;
                    buf[7] = i / 3600;
                    buf[8] = (i % 3600) / 60;
                    buf[9] = i % 3600 % 60;
                }
            } else {
                i = BtState.phoneState;
                if (i == 0) {
                    buf[4] = 0;
                } else if (i <= 3) {
                    buf[4] = 1;
                } else {
                    buf[4] = 2;
                }
            }
        } else {
            i = RadioState.frequency;
            int j = RadioState.channel;
            int k = RadioState.band;
            if (k == 65536) {
                buf[4] = 1;
                if (j >= 65536) {
                    j -= 65536;
                }
            } else if (k == 65537) {
                buf[4] = 2;
                if (j >= 65536) {
                    j -= 65536;
                }
            } else if (k == 65538) {
                buf[4] = 3;
                if (j >= 65536) {
                    j -= 65536;
                }
            } else if (k == 0) {
                buf[4] = 17;
            } else if (k == 1) {
                buf[4] = 18;
            }

            buf[5] = i & 255;
            buf[6] = (i >> 8) & 255;
            if (j % 6 == 0 && j != 0) {
                buf[7] = 6;
            } else {
                buf[7] = j % 6;
            }

            buf[8] = 0;
            buf[9] = 0;
        }

        int[] cmd = new int[buf.length + 1];
        cmd[0] = 227;

        for(int idx = 0; idx < buf.length; ++idx) {
            cmd[idx + 1] = buf[idx];
        }

        ToolkitDev.sendMcuData(cmd);
    }

}
