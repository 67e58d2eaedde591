package app.canbus2;

import app.canbus.CanbusFactory;
import app.canbus.CanbusUtil;
import app.canbus.TimeSyncHandler2;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import module.main.ModuleMain;
import dev.ToolkitDev;
import module.canbus.analysis.Type1Xp1Data;
import module.canbus.DataCanbus;
import module.radio.DataRadio;
import module.dvd.DataDvd;
import module.sound.DataSound;
import module.bt.DataBt;
import module.tv.DataTv;
import module.canbus.analysis.HandlerAnalysis;
import app.canbus.CanBusState;
import util.JumpPage;
import util.Utils;
import module.customer.DataCustomer;


// Builds status frames and sends them, each prefixed with 227.
public class CommandPackets {
    /**
     * Runnable wrapper that lets refreshStatus, which only sends the sendSourceFrame2 frame, be
     * posted or scheduled as a task. It holds no state of its own, so running it twice sends the
     * same frame twice if the source has not changed in between.
     */
    public static Runnable queryTask = new Runnable() {
        @Override
        public void run() {
            CommandPackets.refreshStatus();
        }
    };

    /**
     * Runnable wrapper around refreshDisplay, which sends the 0xC4 frame built by sendScaledLevel
     * from the current DataSound.sVolDst. It holds no state of its own.
     */
    public static Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            CommandPackets.refreshDisplay();
        }
    };

    /**
     * Eight public static per-position radar values, each starting at 15. They are separate from
     * radarnum, which is the only counter read by countdownTask.
     */
    public static int RadarRl = 15;
    public static int RadarRml = 15;
    public static int RadarRmr = 15;
    public static int RadarRr = 15;
    public static int RadarFl = 15;
    public static int RadarFml = 15;
    public static int RadarFmr = 15;
    public static int RadarFr = 15;
    /**
     * Counter consumed by countdownTask. Callers must set it positive and register the task for it
     * to count anything: starting at 3, the runs leave 2, 1 and then 0, and only the third run
     * calls HandlerMain.radar(0). A value already at 0 or below fires on the first run.
     */
    public static int radarnum = 0;

    /**
     * Because the task removes itself through HandlerAnalysis.remove1STick, a new countdown needs
     * radarnum set again and the task added again; nothing in this task re-arms it.
     */
    public static Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Calls HandlerMain.radar(0) and unschedules itself once the count reaches zero or below.
            CommandPackets.radarnum--;
            if (CommandPackets.radarnum <= 0) {
                HandlerMain.radar(0);
                HandlerAnalysis.remove1STick(CommandPackets.countdownTask);
            }
        }
    };

    /**
     * Shared by repeatStartTask and repeatTask. It is set to 5 both when a repeat starts and when
     * repeatTask ends, so a fresh start always counts from 5.
     */
    public static int countdown = 0;

    /**
     * Registers repeatTask through HandlerAnalysis.add1STick and then sets countdown to 5. With
     * countdown at 5, repeatTask writes its frame on the runs that leave 4, 3, 2 and 1, four
     * writes in all, and removes itself on the fifth run.
     */
    public static Runnable repeatStartTask = new Runnable() {
        @Override
        public void run() {
            HandlerAnalysis.add1STick(CommandPackets.repeatTask);
            CommandPackets.countdown = 5;
        }
    };

    public static Runnable repeatTask = new Runnable() {
        @Override
        public void run() {
            // The write happens only while the decremented count stays above zero, so the run that
            // reaches zero sends nothing and only unschedules the task and restores the count.
            CommandPackets.countdown -= 1;
            if (CommandPackets.countdown <= 0) {
                HandlerAnalysis.remove1STick(CommandPackets.repeatTask);
                CommandPackets.countdown = 5;
            } else {
                // Sends 227, 129, 1 and the current DataMain.sAccOn value as four separate ints
                // through the multi-argument form of writeMcu; sAccOn is read again on each run,
                // so a change between runs shows in the next frame.
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
            }
        }
    };

    /**
     * When true, applyLightStates, applyDefaultLevels and handleButtons return without touching
     * the counters or camera options, and updateLightTimers does the same unless isSpecialBuild()
     * is true.
     */
    public static boolean rec_rightAndLeft_MCU = false;
    public static boolean rec_rightAndLeft_MCU_flag = false;
    /**
     * Right-side countdown, counted in runs of mUpdateRightSideVIew. The arming methods set it to
     * 20, 15 or 5 depending on which one runs, and each arming of one side zeroes the other two
     * counters at the same time.
     */
    public static int Righttime = 0;

    /**
     * Runs from HandlerAnalysis's 100 ms tick registration (add100msTick) or as a single post from
     * handleButtons. Starting at 20, runs one to nineteen only decrement; the twentieth leaves 0
     * and performs the reset below in the same run.
     */
    public static Runnable mUpdateRightSideVIew = new Runnable() {
        @Override
        public void run() {
            // The counter is decremented but never pushed below zero. The run that finds it at
            // zero does the reset below and unschedules the task.
            if (CommandPackets.Righttime > 0) {
                --CommandPackets.Righttime;
            }

            if (CommandPackets.Righttime <= 0) {
                // The off-switch mirrors the on-switch of the arming methods: in the special build
                // it clears the arm/back-car state through setArmBackCar(0); otherwise, and only
                // while the 360 camera is enabled, it turns screen option 8192 off.
                if (CommandPackets.isSpecialBuild()) {
                    CanbusFactory.setArmBackCar(0);
                } else if (CanbusFactory.isCamera360Enabled()) {
                    ModuleMain.getInstance().turnOptions(8192, false);
                }

                // The shared right flag is cleared before the notify, so NE_LEFTRIGHT_LIGHT
                // listeners read 0 when they run; swapping these two steps would let them read the
                // old 1.
                DataMain.sRightlight = 0;
                EventMain.NE_LEFTRIGHT_LIGHT.onNotify();
                HandlerAnalysis.remove100msTick(CommandPackets.mUpdateRightSideVIew);
            }

        }
    };

    /**
     * Left-side counterpart of Righttime, counted down by mUpdateLeftSideVIew and set by the same
     * arming methods to 20, 15 or 5.
     */
    public static int Lefttime = 0;

    /**
     * Same pattern as mUpdateRightSideVIew, using Lefttime, screen option 4096 and DataMain.sLeftlight.
     */
    public static Runnable mUpdateLeftSideVIew = new Runnable() {
        @Override
        public void run() {
            if (CommandPackets.Lefttime > 0) {
                --CommandPackets.Lefttime;
            }

            if (CommandPackets.Lefttime <= 0) {
                if (CommandPackets.isSpecialBuild()) {
                    CanbusFactory.setArmBackCar(0);
                } else if (CanbusFactory.isCamera360Enabled()) {
                    ModuleMain.getInstance().turnOptions(4096, false);
                }

                DataMain.sLeftlight = 0;
                EventMain.NE_LEFTRIGHT_LIGHT.onNotify();
                HandlerAnalysis.remove100msTick(CommandPackets.mUpdateLeftSideVIew);
            }

        }
    };

    /**
     * Counter for the both-sides state, counted down by mUpdateLeftRightSideVIew and zeroed
     * whenever a single side is armed.
     */
    public static int LeftRighttime = 0;

    /**
     * Same pattern as mUpdateRightSideVIew, using LeftRighttime, a key event and DataMain.sLeftRightlight.
     */
    public static Runnable mUpdateLeftRightSideVIew = new Runnable() {
        @Override
        public void run() {
            if (CommandPackets.LeftRighttime > 0) {
                --CommandPackets.LeftRighttime;
            }

            if (CommandPackets.LeftRighttime <= 0) {
                if (CommandPackets.isSpecialBuild()) {
                    CanbusFactory.setArmBackCar(0);
                } else if (CanbusFactory.isCamera360Enabled()) {
                    // The both-sides view is switched off through HandlerMain.update(139, {0})
                    // rather than a screen option; the arming methods switch it on with 139 and 1.
                    HandlerMain.update(139, new int[]{0});
                }

                DataMain.sLeftRightlight = 0;
                EventMain.NE_LEFTRIGHT_LIGHT.onNotify();
                HandlerAnalysis.remove100msTick(CommandPackets.mUpdateLeftRightSideVIew);
            }

        }
    };

    /**
     * Sends the short mode frame and then, for app ids 1, 4, 7, 8 and 10, a status frame built
     * from radio, DVD, time-sync or track state.
     */
    public static void sendTimeStatus() {
        // The 0x82 frame from sendModeFrame2 is always sent first, so the app-specific frame below
        // always follows it; any other app id sends only that mode frame.
        sendModeFrame2();
        switch (DataMain.sAppId) {
            case 1:
                int[] buf1 = new int[8];
                int audioFreq = DataRadio.sFreq;
                int audioChan = DataRadio.sChannel;
                int band = DataRadio.sBand;

                // Radio frame: command 131 and length 6, which is the count of payload bytes after
                // it in the eight-element buffer.
                buf1[0] = 131;
                buf1[1] = 6;

                // Bands 0 and 1 both give code 3. Band 65536 gives 1 and bands 65537 and 65538
                // both give 2, and in those three bands the channel also loses its 65536 offset,
                // for example 65540 becomes 4. Any other band leaves byte 2 at 0 and the channel
                // unchanged.
                if (band == 0) {
                    buf1[2] = 3;
                } else if (band == 1) {
                    buf1[2] = 3;
                } else {
                    switch (band) {
                        case 65536:
                            buf1[2] = 1;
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

                // Frequency goes high byte first: 9810 is 0x2652, giving 38 then 82. Bytes 6 and 7
                // are never written and go out as 0.
                buf1[3] = audioFreq >> 8 & 255;
                buf1[4] = audioFreq & 255;
                // Preset slot in 1..6: a non-zero multiple of 6 becomes 6 (12 gives 6), 0 stays 0
                // and 7 gives 1.
                if (audioChan % 6 == 0 && audioChan != 0) {
                    buf1[5] = 6;
                } else {
                    buf1[5] = audioChan % 6;
                }

                // 227 is prepended by copying the eight payload bytes one slot to the right into a
                // nine-element array.
                int[] cmd1 = new int[9];
                cmd1[0] = 227;
                for (int k = 0; k < 8; k++) {
                    cmd1[k + 1] = buf1[k];
                }
                ToolkitDev.writeMcu(cmd1);
                break;

            // DVD frame, command 132 and length 12. The total track count is split into hundreds
            // and remainder: 256 gives 2 and 56.
            case 4:
                int[] buf2 = new int[14];
                int value = DataDvd.sTotalTrack;
                buf2[0] = 132;
                buf2[1] = 12;
                buf2[6] = value / 100 & 255;
                buf2[7] = value % 100 & 255;
                // Play time is sent as hours, minutes and seconds: 3725 s gives 1, 2 and 5. Byte
                // 11 is fixed at 255, and bytes 2 to 5, 12 and 13 are never written and stay 0.
                value = DataDvd.sPlayTime;
                buf2[8] = value / 3600 & 255;
                buf2[9] = value % 3600 / 60 & 255;
                buf2[10] = value % 3600 % 60 & 255;
                buf2[11] = 255;

                int[] cmd2 = new int[15];
                cmd2[0] = 227;
                for (int k2 = 0; k2 < 14; k2++) {
                    cmd2[k2 + 1] = buf2[k2];
                }
                ToolkitDev.writeMcu(cmd2);
                break;

            // TimeSyncHandler2.timeSlot1 picks one of two layouts: a non-zero value with bit 7
            // clear copies slots 2, 10, 6, 7, 3 and 4; zero or a value with bit 7 set copies slots
            // 6 to 10 and ends with 0. The slot values are copied without masking.
            case 7:
                int[] buf3 = new int[8];
                buf3[0] = 195;
                buf3[1] = 6;
                int trackNum = TimeSyncHandler2.timeSlot1;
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
                ToolkitDev.writeMcu(cmd3);
                break;

            // App ids 8 and 10 send track count and current track low byte first, unlike the radio
            // frequency above. Play time goes as minutes and seconds only, so 3725 s sends 2 and 5
            // and the hour is dropped.
            case 8:
            case 10:
                int[] buf4 = new int[8];
                buf4[0] = 195;
                buf4[1] = 6;
                int timerVal = DataMain.sTrackCnt;
                buf4[2] = timerVal & 255;
                buf4[3] = timerVal >> 8 & 255;
                timerVal = DataMain.sTrack;
                buf4[4] = timerVal & 255;
                buf4[5] = timerVal >> 8 & 255;
                timerVal = DataMain.sPlayTime;
                buf4[6] = timerVal % 3600 / 60;
                buf4[7] = timerVal % 3600 % 60;

                int[] cmd4 = new int[9];
                cmd4[0] = 227;
                for (int k4 = 0; k4 < 8; k4++) {
                    cmd4[k4 + 1] = buf4[k4];
                }
                ToolkitDev.writeMcu(cmd4);
                break;

            default:
                break;
        }
    }

    /**
     * Single-byte mode frame (130, length 1) whose code follows sAppId. App 4 sends 2 when
     * DataDvd.sDeviceType is 1 and 4 for any other type, and ids without a case fall back to 12,
     * the same as app 6. requestStatus reaches this method.
     */
    public static void sendModeCode() {
        int[] buf = new int[3];
        buf[0] = 130;
        buf[1] = 1;

        switch (DataMain.sAppId) {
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
                buf[2] = DataDvd.sDeviceType == 1 ? 2 : 4;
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
        ToolkitDev.writeMcu(cmd);
    }

    public static void sendRangeInfo() {
        // The sendSourceFrame frame is sent first for every app id; only app id 1 adds the 154
        // radio frame after it.
        sendSourceFrame();

        if (DataMain.sAppId == 1) {
            int[] buf = new int[7];
            int freq = DataRadio.sFreq;
            int chan = DataRadio.sChannel;
            int band = DataRadio.sBand;

            buf[0] = 154;
            buf[1] = 5;

            // Band codes here are 1, 2 and 4 for 65536 to 65538 and 5 for both 0 and 1; any other
            // band leaves byte 2 at 0 and the channel without its offset removed. The frame then
            // carries the preset slot before the frequency, high byte first.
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
            ToolkitDev.writeMcu(cmd);
        }
    }

    /**
     * Writes only byte 2, and only for arrays of at least three elements. App ids without a case,
     * a DVD device type outside 1..3 and a radio band outside both groups leave byte 2 as the
     * caller had it. sendStatusFrame and sendTimeFrame build on it.
     */
    public static void fillModeCode(int[] buf) {
        if (buf != null && buf.length >= 3) {
            switch (DataMain.sAppId) {
                case 0:
                    buf[2] = 0;
                    break;
                case 1:
                    int band = DataRadio.sBand;
                    // Bands 0 and 1 give 2, and each of 65536, 65537 and 65538 gives 1.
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
                    if (DataDvd.sDeviceType == 1) {
                        buf[2] = 6;
                    } else if (DataDvd.sDeviceType == 2) {
                        buf[2] = 3;
                    } else if (DataDvd.sDeviceType == 3) {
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

    /**
     * Builds an eleven-element 130 frame (length 9) whose bytes 2 to 10 start at 255; the switch
     * then overwrites only what the app id uses, so every byte left alone goes out as 255.
     */
    public static void sendFullStatus() {
        int[] buf = new int[11];
        buf[0] = 130; buf[1] = 9;
        if ((DataCanbus.sCanbusId & '\uffff') != 432) {
            sendSourceModeFrame();
        }

        for(int i = 2; i < 11; ++i) {
            buf[i] = 255;
        }

        // Byte 8 is built from 8 when muted or at volume 0 and 4 while the phone state is
        // non-zero, so both together give 12; it replaces the 255 fill even when neither applies,
        // giving 0.
        int value = DataSound.sMuteSrc;
        int flags = 0;
        if (value == 1 || DataSound.sVolDst == 0) {
            flags = 8;
        }

        if (DataBt.sPhoneState != 0) {
            flags |= 4;
        }

        buf[8] = flags;
        switch(DataMain.sAppId) {
            case 0:
            case 11:
            case 12:
            case 13:
            case 14:
                buf[2] = 15;
                break;
            case 1:
                buf[2] = 1;
                value = DataRadio.sChannel;
                int band = DataRadio.sBand;
                // buf.length - 7 is index 4: band codes 17 to 19 for 65536 to 65538 and 33 or 34
                // for bands 0 and 1. Indexes 5 and 6 take the frequency high byte then low byte,
                // and index 7 the preset slot.
                if (band == 65536) {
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

                int freq = DataRadio.sFreq;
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
            // DVD: device types 1, 2, 3 give 2, 3, 4 in byte 2, and another type leaves the 255
            // fill. The track goes into indexes 5 and 6 and minutes and seconds into 9 and 10, so
            // 3725 s sends 2 and 5.
            case 4:
                value = DataDvd.sDeviceType;
                if (value == 1) {
                    buf[2] = 2;
                } else if (value == 2) {
                    buf[2] = 3;
                } else if (value == 3) {
                    buf[2] = 4;
                }

                value = DataDvd.sPlayTrack;
                buf[buf.length - 6] = (value >> 8) & 255;
                buf[buf.length - 5] = (value) & 255;
                value = DataDvd.sPlayTime;
                buf[buf.length - 2] = (value % 3600) / 60;
                buf[buf.length - 1] = value % 3600 % 60;
                break;
            case 5:
                buf[2] = 7;
                break;
            // App 6 writes 0 and the raw DataTv.sChannelCnt into indexes 5 and 6; the count is not
            // masked to a byte.
            case 6:
                buf[2] = 10;
                buf[buf.length - 6] = 0;
                buf[buf.length - 5] = DataTv.sChannelCnt;
                break;
            case 7:
                buf[2] = 5;
                break;
            // Same layout as the DVD case but taken from DataMain.sTrack and DataMain.sPlayTime,
            // with byte 2 fixed at 4.
            case 8:
            case 10:
                buf[2] = 4;
                value = DataMain.sTrack;
                buf[buf.length - 6] = (value >> 8) & 255;
                buf[buf.length - 5] = value & 255;
                value = DataMain.sPlayTime;
                buf[buf.length - 2] = (value % 3600) / 60;
                buf[buf.length - 1] = value % 3600 % 60;
                break;
            default:
                break;
        }

        int[] cmd = new int[buf.length + 1];
        cmd[0] = 227;

        for(int i2 = 0; i2 < buf.length; ++i2) {
            cmd[i2 + 1] = buf[i2];
        }

        ToolkitDev.writeMcu(cmd);
    }

    /**
     * Builds a twelve-byte ASCII text frame (command 112, length 10, byte 2 fixed at 2) prefilled
     * with spaces (32); the text area starts at buf.length - 9, which is index 3.
     */
    public static void sendDisplayText() {
        int[] buf = new int[12];

        int i;
        for(i = 0; i < buf.length; ++i) {
            buf[i] = 32;
        }

        buf[0] = 112;
        buf[1] = 10;
        buf[2] = 2;

        // The local i is reused three times: as the fill index, then as the app id, then as the
        // value being printed, so each branch reloads it before use.
        i = DataMain.sAppId;
        if (i != 1) {
            if (i != 2 && i != 3) {
                if (i == 8 || i == 10) {
                    // Track and track count print as four ASCII digits each (48 + digit) with 47
                    // between them: track 12 of 345 prints 0012 and 0345. The first digit is i /
                    // 1000 without % 10, so four clean digits hold only for values under 10000.
                    i = DataMain.sTrack;
                    buf[buf.length - 9] = 48 + i / 1000;
                    buf[buf.length - 8] = 48 + i % 1000 / 100;
                    buf[buf.length - 7] = 48 + i % 100 / 10;
                    buf[buf.length - 6] = 48 + i % 10;
                    buf[buf.length - 5] = 47;
                    i = DataMain.sTrackCnt;
                    buf[buf.length - 4] = 48 + i / 1000;
                    buf[buf.length - 3] = 48 + i % 1000 / 100;
                    buf[buf.length - 2] = 48 + i % 100 / 10;
                    buf[buf.length - 1] = 48 + i % 10;
                }
            } else {
                // App ids 2 and 3 write a fixed eight-character ASCII text at indexes 3 to 10,
                // leaving index 11 as a space.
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
            // Bands outside 65536 to 65538 print four frequency digits and a three-letter unit:
            // 1530 prints '1', '5', '3', '0', and index 11 stays a space.
            i = DataRadio.sBand;
            if (i < 65536 || i > 65538) {
                i = DataRadio.sFreq;
                buf[buf.length - 9] = 48 + i / 1000 % 10;
                buf[buf.length - 8] = 48 + i / 100 % 10;
                buf[buf.length - 7] = 48 + i / 10 % 10;
                buf[buf.length - 6] = 48 + i % 10;
                buf[buf.length - 5] = 75;
                buf[buf.length - 4] = 104;
                buf[buf.length - 3] = 122;
            } else {
                // In the 65536 to 65538 bands the value gets a decimal point (46) before its last
                // two digits: 9810 prints 98.10 with the unit in indexes 8 to 10, while 10150, a
                // five-digit value, prints 101.50 and pushes the unit into the last slot.
                i = DataRadio.sFreq;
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

        ToolkitDev.writeMcu(msg);
    }

    /**
     * Nine-byte 132 frame (length 7) zeroed first. App id 14 gets code 11, any id without a case
     * gets code 14, and in both cases every byte after byte 2 stays 0.
     */
    public static void sendModeSettings() {
        int[] buf = new int[9];

        int k;
        for(k = 0; k < buf.length; ++k) {
            buf[k] = 0;
        }

        buf[0] = 132;
        buf[1] = 7;
        k = DataMain.sAppId;
        if (k != 14) {
            switch(k) {
                case 1:
                    buf[2] = 1;
                    buf[3] = 0;
                    k = DataRadio.sFreq;
                    int j = DataRadio.sChannel;
                    // Byte 4 packs the preset into bits 3 to 5 and the band into bits 0 to 2. The
                    // preset here is (channel % 6) + 1 after the offset, so channel 2 gives 3 << 3
                    // = 24 and band 65537 makes it 25; a multiple of 6, including 0, becomes 1
                    // (8). A band outside both groups leaves byte 4 at 0.
                    j = (((j >= 65536) ? ((j - 65536) % 6) : (j % 6)) + 1) << 3 & 56;
                    int m = DataRadio.sBand;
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

                    // Frequency goes high byte first into bytes 5 and 6.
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
                    k = DataDvd.sDeviceType;
                    if (k == 1) {
                        buf[2] = 2;
                    } else if (k == 2) {
                        buf[2] = 9;
                    } else if (k == 3) {
                        buf[2] = 8;
                    }

                    // Byte 3 is 16 only while DataDvd.sPlayState is 1; any other play state sends
                    // 0.
                    if (DataDvd.sPlayState == 1) {
                        buf[3] = 16;
                    } else {
                        buf[3] = 0;
                    }

                    buf[4] = DataDvd.sPlayTrack & 255;
                    // Byte 5 packs bits 8 and 9 of the total track count into its top two bits and
                    // the minutes, limited to six bits, into the rest: a total of 300 (0x12C)
                    // contributes 1 << 6 = 64, so 5 minutes give 69.
                    k = ((DataDvd.sTotalTrack >> 8) & 3) << 6 | (DataDvd.sPlayTime % 3600) / 60 & 63;
                    buf[5] = k;
                    buf[6] = DataDvd.sPlayTime % 3600 % 60;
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

        ToolkitDev.writeMcu(cmd);
    }

    /**
     * 196 frame with one byte: the volume capped at 36, with bit 7 (128) added when muted or at 0.
     * Volume 40 sends 36 and a muted volume of 20 sends 148; the raw DataSound.sVolDst is not
     * changed.
     */
    public static void sendVolumeLevel() {
        int[] buf = new int[3];
        buf[0] = 196;
        buf[1] = 1;
        buf[2] = DataSound.sVolDst;
        if (buf[2] > 36) {
            buf[2] = 36;
        }

        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            buf[2] |= 128;
        }

        int[] cmd = new int[buf.length + 1];
        cmd[0] = 227;

        for(int i = 0; i < buf.length; ++i) {
            cmd[i + 1] = buf[i];
        }

        ToolkitDev.writeMcu(cmd);
    }

    /**
     * 192 frame (length 8) whose bytes 2 and 3 come from setSymbolCode before the switch fills the
     * rest. The track case tests ids 8 and 9.
     */
    public static void sendExtendedStatus() {
        int[] buf = new int[10];
        buf[0] = 192;
        buf[1] = 8;
        setSymbolCode(buf);
        int i = DataMain.sAppId;
        if (i != 1) {
            if (i != 2) {
                if (i != 4) {
                    // App ids 8 and 9 send the track low byte first, then 0, then hours, minutes
                    // and seconds: 3725 s gives 1, 2, 5.
                    if (i == 8 || i == 9) {
                        i = DataMain.sTrack;
                        buf[4] = i & 255;
                        buf[5] = (i >> 8) & 255;
                        buf[6] = 0;
                        i = DataMain.sPlayTime;
                        buf[7] = i / 3600;
                        buf[8] = (i % 3600) / 60;
                        buf[9] = i % 3600 % 60;
                    }
                } else {
                    i = DataDvd.sPlayTrack;
                    buf[4] = i & 255;
                    buf[5] = (i >> 8) & 255;
                    buf[6] = 0;
                    i = DataDvd.sPlayTime;
                    buf[7] = i / 3600;
                    buf[8] = (i % 3600) / 60;
                    buf[9] = i % 3600 % 60;
                }
            } else {
                // Phone state buckets: 0 gives 0, values up to 3 (negatives included) give 1, and
                // anything above 3 gives 2.
                i = DataBt.sPhoneState;
                if (i == 0) {
                    buf[4] = 0;
                } else if (i <= 3) {
                    buf[4] = 1;
                } else {
                    buf[4] = 2;
                }
            }
        } else {
            i = DataRadio.sFreq;
            int j = DataRadio.sChannel;
            int k = DataRadio.sBand;
            // Band codes 1 to 3 for 65536 to 65538 and 17 or 18 for bands 0 and 1; any other band
            // leaves byte 4 at 0.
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

            // The frequency goes low byte first here, unlike sendFullStatus, and bytes 8 and 9 are
            // written as 0.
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

        ToolkitDev.writeMcu(cmd);
    }



    /**
     * 132 frame (length 5): byte 2 starts at 13 and becomes 0xA4 only when unmuted with a volume
     * of exactly 36; when muted or at 0 it stays 13. Byte 3 carries the raw volume and bytes 4 to
     * 6 stay 0.
     */
    public static void sendStatusA() {
        int[] buf = new int[7];
        buf[0] = 0x84;
        buf[1] = 5;
        buf[2] = 13;
        buf[3] = DataSound.sVolDst;
        if (DataSound.sMuteSrc != 1 && DataSound.sVolDst != 0) {
            if (DataSound.sVolDst == 36) {
                buf[2] = 0xA4;
            }
        } else {
            buf[2] |= 0x00;
        }
        int[] pkt = new int[8];
        pkt[0] = 0xE3;
        for (int k = 0; k < 7; k++) {
            pkt[k + 1] = buf[k];
        }
        ToolkitDev.writeMcu(pkt);
    }

    /**
     * Integer halving with 0 mapped to 15: 7 gives 3, 20 gives 10, 0 gives 15, and -3 gives -1
     * because Java division truncates toward zero.
     */
    public static int halveOrDefault(int i2) {
        if (i2 != 0) {
            return i2 / 2;
        }
        return 15;
    }

    /**
     * 131 frame (length 12). fillNameBytes first fills bytes 2 to 13 with spaces and a short ASCII
     * label at the start; the switch then writes digits over part of that area, so the label and
     * digits share one text field.
     */
    public static void sendDisplayInfo() {
        int[] data = new int[14];
        data[0] = 0x83;
        data[1] = 12;
        fillNameBytes(data);

        switch (DataMain.sAppId) {
            case 1: {
                int mode = DataRadio.sBand;
                // In the 65536 to 65538 bands the frequency prints as six characters at indexes 6
                // to 11 with a point at 9, and a zero ten-thousands digit becomes a space (0 +
                // 32): 9810 prints ' 98.10' and 10150 prints '101.50'.
                if (mode >= 0x00010000 && mode <= 0x00010002) {
                    int freq = DataRadio.sFreq;
                    data[6] = freq / 10000 == 0 ? (freq / 10000 + 32) : (freq / 10000 + 48);
                    data[7] = (freq % 10000 / 1000) + 48;
                    data[8] = (freq % 1000 / 100) + 48;
                    data[9] = 46;
                    data[10] = (freq % 100 / 10) + 48;
                    data[11] = (freq % 10) + 48;
                    break;
                } else {
                    // Other bands print four digits at indexes 6 to 9, again with a zero leading
                    // digit turned into a space, and index 10 becomes a space: 531 prints ' 531'.
                    int freq = DataRadio.sFreq;
                    data[6] = freq % 10000 / 1000 == 0 ? (freq % 10000 / 1000 + 32) : (freq % 10000 / 1000 + 48);
                    data[7] = (freq % 1000 / 100) + 48;
                    data[8] = (freq % 100 / 10) + 48;
                    data[9] = (freq % 10) + 48;
                    data[10] = 32;
                }
                break;
            }
            case 4: {
                // The track prints as three ASCII digits at indexes 5 to 7; any value from 999 up
                // prints '999' (57 is '9'). This overwrites part of the padding that fillNameBytes
                // wrote after its label.
                int val = DataDvd.sPlayTrack;
                if (val < 999) {
                    data[5] = val / 100 + 48;
                    data[6] = val % 100 / 10 + 48;
                    data[7] = val % 10 + 48;
                } else {
                    data[5] = 57;
                    data[6] = 57;
                    data[7] = 57;
                }
                // Minutes and seconds print as two digits each at indexes 8 to 11, with hours
                // dropped: 3725 s prints 0205.
                int time = DataDvd.sPlayTime;
                data[8] = time % 3600 / 60 / 10 + 48;
                data[9] = time % 3600 / 60 % 10 + 48;
                data[10] = time % 3600 % 60 / 10 + 48;
                data[11] = time % 3600 % 60 % 10 + 48;
                break;
            }
            case 8:
            case 10: {
                int val = DataMain.sTrack;
                if (val <= 999) {
                    data[5] = val / 100 + 48;
                    data[6] = val % 100 / 10 + 48;
                    data[7] = val % 10 + 48;
                } else {
                    data[5] = 57;
                    data[6] = 57;
                    data[7] = 57;
                }
                int time = DataMain.sPlayTime;
                data[8] = time % 3600 / 60 / 10 + 48;
                data[9] = time % 3600 / 60 % 10 + 48;
                data[10] = time % 3600 % 60 / 10 + 48;
                data[11] = time % 3600 % 60 % 10 + 48;
                break;
            }
        }

        int[] pkt = new int[15];
        pkt[0] = 0xE3;
        for (int i = 0; i < 14; i++) {
            pkt[i + 1] = data[i];
        }
        ToolkitDev.writeMcu(pkt);
    }

    public static void sendLevelDigits() {
        int[] buf = new int[9];
        buf[0] = 0x84;
        buf[1] = 7;
        buf[2] = 1;
        buf[3] = DataSound.sVolDst;
        if (DataSound.sVolDst > 36) {
            // This writes the clamp back into the shared DataSound.sVolDst, so every
            // later reader sees at most 36, not just this frame. buf[3] above is always
            // overwritten below.
            DataSound.sVolDst = 36;
        }
        // Bytes 3 and 4 become two ASCII digits of the volume, or two zeros (48, 48) when muted or
        // at 0: volume 7 gives 48, 55 and volume 23 gives 50, 51.
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            buf[3] = 48;
            buf[4] = 48;
        } else {
            buf[3] = (DataSound.sVolDst / 10) + 48;
            buf[4] = (DataSound.sVolDst % 10) + 48;
        }
        int[] pkt = new int[10];
        pkt[0] = 0xE3;
        for (int i = 0; i < 9; i++) {
            pkt[i + 1] = buf[i];
        }
        ToolkitDev.writeMcu(pkt);
    }

    /**
     * Integer division by 3 with 0 mapped to 15: 10 gives 3, 2 gives 0, 0 gives 15.
     */
    public static int thirdOrDefault(int i2) {
        if (i2 != 0) {
            return i2 / 3;
        }
        return 15;
    }

    /**
     * Builds a 0xC0 frame whose length byte and byte 2 come from setUnitCode, then the second
     * switch decides how many of the ten bytes go out for the current app id.
     */
    public static void sendChannelInfo() {
        int[] info = new int[10];
        info[0] = 0xC0;
        setUnitCode(info);
        switch (DataMain.sAppId) {
            case 1: {
                int freq = DataRadio.sFreq;
                int mode = DataRadio.sBand;
                // Band codes 1 to 3 for 65536 to 65538 and 17 or 18 for bands 0 and 1; the
                // frequency goes low byte first and the raw DataRadio.sChannel follows without
                // offset removal or slot mapping.
                if (mode == 0x00010000) {
                    info[3] = 1;
                } else if (mode == 0x00010001) {
                    info[3] = 2;
                } else if (mode == 0x00010002) {
                    info[3] = 3;
                } else if (mode == 0) {
                    info[3] = 17;
                } else if (mode == 1) {
                    info[3] = 18;
                }
                info[4] = freq & 0xFF;
                info[5] = (freq >> 8) & 0xFF;
                info[6] = DataRadio.sChannel;
                break;
            }
            // These ids write 18 at index 3 and zeros after it; app 2 then sends nothing at all,
            // and the others send only the first six bytes.
            case 2:
            case 4:
            case 8:
            case 9:
                info[3] = 18;
                info[4] = 0;
                info[5] = 0;
                break;
        }

        // Packet length depends on the source; source 2 sends nothing
        switch (DataMain.sAppId) {
            // Radio sends seven payload bytes: command, length, code, band, frequency low,
            // frequency high and channel.
            case 1: {
                int[] pkt = new int[8];
                pkt[0] = 0xE3;
                for (int i = 0; i < 7; i++) {
                    pkt[i + 1] = info[i];
                }
                ToolkitDev.writeMcu(pkt);
                break;
            }
            case 2:
                break;
            case 3:
            case 4:
            case 8:
            case 9:
            case 10: {
                int[] pkt = new int[7];
                pkt[0] = 0xE3;
                for (int i = 0; i < 6; i++) {
                    pkt[i + 1] = info[i];
                }
                ToolkitDev.writeMcu(pkt);
                break;
            }
            // Any other id sends just 0xC0 and the two bytes written by setUnitCode.
            default: {
                int[] pkt = new int[4];
                pkt[0] = 0xE3;
                for (int i = 0; i < 3; i++) {
                    pkt[i + 1] = info[i];
                }
                ToolkitDev.writeMcu(pkt);
                break;
            }
        }
    }

    /**
     * 132 frame whose byte 2 ends up as the volume capped at 30; bytes 3 to 7 stay 0.
     */
    public static void sendCappedLevel() {
        int[] buf = new int[8];
        buf[0] = 0x84;
        buf[1] = 7;
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            buf[2] |= 0x80;
        }
        if (DataSound.sVolDst > 30) {
            buf[2] = 30;
        } else {
            buf[2] = DataSound.sVolDst;
        }
        int[] pkt = new int[9];
        pkt[0] = 0xE3;
        for (int i = 0; i < 8; i++) {
            pkt[i + 1] = buf[i];
        }
        ToolkitDev.writeMcu(pkt);
    }

    /**
     * 0xC0 frame (length 8) with byte 2 from setSourceCode. Byte 3 is 1 only for radio; the listed
     * non-radio ids and 4, 8, 10 write 0 there, as does the untouched default.
     */
    public static void sendTimerInfo() {
        int[] info = new int[10];
        info[0] = 0xC0;
        info[1] = 8;
        setSourceCode(info);
        switch (DataMain.sAppId) {
            case 0:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 11:
            case 12:
            case 13:
                info[3] = 0;
                break;
            // Radio adds the band code at index 4, the frequency low byte first at 5 and 6, the
            // preset slot at 7 and zeros at 8 and 9. Channel 65548 in band 65536 becomes 12 and is
            // sent as slot 6.
            case 1: {
                info[3] = 1;
                int preset = DataRadio.sChannel;
                int mode = DataRadio.sBand;
                if (mode == 0x00010000) {
                    if (preset >= 0x00010000) {
                        preset -= 0x00010000;
                    }
                    info[4] = 1;
                } else if (mode == 0x00010001) {
                    if (preset >= 0x00010000) {
                        preset -= 0x00010000;
                    }
                    info[4] = 2;
                } else if (mode == 0x00010002) {
                    if (preset >= 0x00010000) {
                        preset -= 0x00010000;
                    }
                    info[4] = 3;
                } else if (mode == 0) {
                    info[4] = 17;
                } else if (mode == 1) {
                    info[4] = 18;
                }
                int freq = DataRadio.sFreq;
                info[5] = freq & 0xFF;
                info[6] = (freq >> 8) & 0xFF;
                if (preset % 6 == 0 && preset != 0) {
                    info[7] = 6;
                } else {
                    info[7] = preset % 6;
                }
                info[8] = 0;
                info[9] = 0;
                break;
            }
            case 4:
            case 8:
            case 10:
                info[3] = 0;
                break;
            default:
                break;
        }
        int[] pkt = new int[11];
        pkt[0] = 0xE3;
        for (int i = 0; i < 10; i++) {
            pkt[i + 1] = info[i];
        }
        ToolkitDev.writeMcu(pkt);
    }

    /**
     * 0xC4 frame with one byte: 128 alone when muted or at 0, and 30 when the volume exceeds 30.
     * The cap is tested last, so a muted volume of 40 sends 30.
     */
    public static void sendCappedLevelAlt() {
        int[] buf = new int[3];
        buf[0] = 0xC4;
        buf[1] = 1;
        buf[2] = DataSound.sVolDst;
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            buf[2] = 128;
        }
        if (DataSound.sVolDst > 30) {
            buf[2] = 30;
        }
        int[] pkt = new int[4];
        pkt[0] = 0xE3;
        for (int i = 0; i < 3; i++) {
            pkt[i + 1] = buf[i];
        }
        ToolkitDev.writeMcu(pkt);
    }

    /**
     * Same layout as sendTimerInfo but bytes 2 and 3 come from fillModeBytes, band 65538 is coded
     * 0 instead of 3, and bytes 8 and 9 are left 0. Non-radio ids send only the fillModeBytes pair
     * and zeros.
     */
    public static void sendModeTimer() {
        int[] info = new int[10];
        info[0] = 0xC0;
        info[1] = 8;
        fillModeBytes(info);
        switch (DataMain.sAppId) {
            case 1: {
                info[3] = 1;
                int preset = DataRadio.sChannel;
                int mode = DataRadio.sBand;
                if (mode == 0x00010000) {
                    if (preset >= 0x00010000) {
                        preset -= 0x00010000;
                    }
                    info[4] = 1;
                } else if (mode == 0x00010001) {
                    if (preset >= 0x00010000) {
                        preset -= 0x00010000;
                    }
                    info[4] = 2;
                } else if (mode == 0x00010002) {
                    if (preset >= 0x00010000) {
                        preset -= 0x00010000;
                    }
                    info[4] = 0;
                } else if (mode == 0) {
                    info[4] = 17;
                } else if (mode == 1) {
                    info[4] = 18;
                }
                int freq = DataRadio.sFreq;
                info[5] = freq & 0xFF;
                info[6] = (freq >> 8) & 0xFF;
                if (preset % 6 == 0 && preset != 0) {
                    info[7] = 6;
                } else {
                    info[7] = preset % 6;
                }
                break;
            }
        }
        int[] pkt = new int[11];
        pkt[0] = 0xE3;
        for (int i = 0; i < 10; i++) {
            pkt[i + 1] = info[i];
        }
        ToolkitDev.writeMcu(pkt);
    }

    /**
     * 0x86 frame with byte 2 fixed at 128 and byte 3 the volume with bit 7 set: volume 10 sends
     * 138. Muted or 0 gives 0, and 31 or more gives 0x9F (128 | 31), which is tested last and so
     * wins even when muted.
     */
    public static void sendLevelFlag() {
        int[] buf = new int[4];
        buf[0] = 0x86;
        buf[1] = 2;
        buf[2] = 128;
        buf[3] = (DataSound.sVolDst | 0x80);
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            buf[3] = 0;
        }
        if (DataSound.sVolDst >= 31) {
            buf[3] = 0x9F;
        }
        int[] pkt = new int[5];
        pkt[0] = 0xE3;
        for (int i = 0; i < 4; i++) {
            pkt[i + 1] = buf[i];
        }
        ToolkitDev.writeMcu(pkt);
    }

    /**
     * Sends the 192 frame from sendModeTable, then a second frame per app id. Ids in the first
     * case list send nothing more, and ids without a case send a 0xC3 frame of six zeros.
     */
    public static void sendModeDetail() {
        sendModeTable();
        switch (DataMain.sAppId) {
            case 0:
            case 2:
            case 3:
            case 5:
            case 6:
            case 11:
            case 12:
            case 13:
            case 14:
                break;
            default: {
                int[] pkt = new int[9];
                pkt[0] = 0xE3;
                pkt[1] = 0xC3;
                pkt[2] = 6;
                for (int i = 0; i < 6; i++) {
                    pkt[i + 3] = 0;
                }
                ToolkitDev.writeMcu(pkt);
                break;
            }
            // Radio: 0xC2 frame (length 4) with band codes 17 and 18 for bands 0 and 1 and 1 to 3
            // for 65536 to 65538, then the frequency low byte first. Index 5 is never written, so
            // no preset slot goes out.
            case 1: {
                int[] info = new int[6];
                int preset = DataRadio.sChannel;
                info[0] = 0xC2;
                info[1] = 4;
                int mode = DataRadio.sBand;
                if (mode == 0) {
                    info[2] = 17;
                } else if (mode == 1) {
                    info[2] = 18;
                } else if (mode == 0x00010000) {
                    info[2] = 1;
                } else if (mode == 0x00010001) {
                    info[2] = 2;
                } else if (mode == 0x00010002) {
                    info[2] = 3;
                }
                int freq = DataRadio.sFreq;
                info[3] = freq & 0xFF;
                info[4] = (freq >> 8) & 0xFF;

                int[] pkt = new int[7];
                pkt[0] = 0xE3;
                for (int i = 0; i < 6; i++) {
                    pkt[i + 1] = info[i];
                }
                ToolkitDev.writeMcu(pkt);
                break;
            }
            // DVD and app 7: current track and total track unmasked at indexes 2 and 3, then
            // minutes and seconds at 6 and 7; indexes 4 and 5 stay 0.
            case 4:
            case 7: {
                int[] info = new int[8];
                info[0] = 0xC3;
                info[1] = 6;
                info[2] = DataDvd.sPlayTrack;
                info[3] = DataDvd.sTotalTrack;
                int time = DataDvd.sPlayTime;
                info[6] = time % 3600 / 60;
                info[7] = time % 3600 % 60;

                int[] pkt = new int[9];
                pkt[0] = 0xE3;
                for (int i = 0; i < 8; i++) {
                    pkt[i + 1] = info[i];
                }
                ToolkitDev.writeMcu(pkt);
                break;
            }
            // Apps 8 and 10 send the track count first and the current track second, each masked
            // to its low byte, which is the reverse order of the DVD case.
            case 8:
            case 10: {
                int[] info = new int[8];
                info[0] = 0xC3;
                info[1] = 6;
                info[2] = DataMain.sTrackCnt & 0xFF;
                info[3] = DataMain.sTrack & 0xFF;
                info[4] = 0;
                info[5] = 0;
                int time = DataMain.sPlayTime;
                info[6] = time % 3600 / 60;
                info[7] = time % 3600 % 60;

                int[] pkt = new int[9];
                pkt[0] = 0xE3;
                for (int i = 0; i < 8; i++) {
                    pkt[i + 1] = info[i];
                }
                ToolkitDev.writeMcu(pkt);
                break;
            }
        }
    }

    /**
     * Scales the volume by 5/6 in integer math: 36 gives 30, 7 gives 5, 1 gives 0. refreshDisplay
     * and resetTask send this frame.
     */
    public static void sendScaledLevel() {
        int[] buf = new int[3];
        buf[0] = 0xC4;
        buf[1] = 1;
        buf[2] = (DataSound.sVolDst * 5 / 6);

        int[] pkt = new int[4];
        pkt[0] = 0xE3;
        for (int i = 0; i < 3; i++) {
            pkt[i + 1] = buf[i];
        }
        ToolkitDev.writeMcu(pkt);
    }

    /**
     * 0xC0 frame of 18 bytes (length 16) prefilled with spaces. The app id picks an ASCII label
     * starting at index 2 and, for radio and apps 8 and 10, digits after it; ids without a case
     * send only spaces.
     */
    public static void sendBannerText() {
        int[] data = new int[18];
        for (int i = 0; i < 18; i++) {
            data[i] = 32;
        }
        data[0] = 0xC0;
        data[1] = 0x10;

        switch (DataMain.sAppId) {
            case 1: {
                // The local freq holds DataRadio.sBand. Each band picks a two-letter prefix and a
                // digit 0x31 to 0x33; a band outside both groups leaves indexes 2 to 4 as spaces.
                int freq = DataRadio.sBand;
                if (freq == 0x00010000) {
                    data[2] = 70;
                    data[3] = 77;
                    data[4] = 0x31;
                } else if (freq == 0x00010001) {
                    data[2] = 70;
                    data[3] = 77;
                    data[4] = 0x32;
                } else if (freq == 0x00010002) {
                    data[2] = 70;
                    data[3] = 77;
                    data[4] = 0x33;
                } else if (freq == 0) {
                    data[2] = 65;
                    data[3] = 77;
                    data[4] = 0x31;
                } else if (freq == 1) {
                    data[2] = 65;
                    data[3] = 77;
                    data[4] = 0x32;
                }
                data[5] = 32;
                // Frequency printing matches sendDisplayText: with a decimal point (46) for 65536
                // to 65538, so 9810 prints 98.10 and 10150 prints 101.50, and four digits plus a
                // unit for other bands.
                if (freq >= 0x00010000 && freq <= 0x00010002) {
                    int mhz = DataRadio.sFreq;
                    if (mhz / 10000 == 0) {
                        data[6] = mhz / 1000 % 10 + 48;
                        data[7] = mhz / 100 % 10 + 48;
                        data[8] = 46;
                        data[9] = mhz / 10 % 10 + 48;
                        data[10] = mhz % 10 + 48;
                        data[11] = 77;
                        data[12] = 104;
                        data[13] = 122;
                    } else {
                        data[6] = mhz / 10000 + 48;
                        data[7] = mhz / 1000 % 10 + 48;
                        data[8] = mhz / 100 % 10 + 48;
                        data[9] = 46;
                        data[10] = mhz / 10 % 10 + 48;
                        data[11] = mhz % 10 + 48;
                        data[12] = 77;
                        data[13] = 104;
                        data[14] = 122;
                    }
                } else {
                    int khz = DataRadio.sFreq;
                    data[6] = khz / 1000 % 10 + 48;
                    data[7] = khz / 100 % 10 + 48;
                    data[8] = khz / 10 % 10 + 48;
                    data[9] = khz % 10 + 48;
                    data[10] = 75;
                    data[11] = 104;
                    data[12] = 122;
                }
                break;
            }
            // Apps 2 and 3 write fixed eight-character labels, and apps 5 and 13 write shorter
            // ones; the rest of the text stays spaces.
            case 2: {
                data[2] = 66;
                data[3] = 84;
                data[4] = 32;
                data[5] = 80;
                data[6] = 104;
                data[7] = 111;
                data[8] = 110;
                data[9] = 101;
                break;
            }
            case 3: {
                data[2] = 66;
                data[3] = 84;
                data[4] = 32;
                data[5] = 77;
                data[6] = 117;
                data[7] = 115;
                data[8] = 105;
                data[9] = 99;
                break;
            }
            case 5: {
                data[2] = 65;
                data[3] = 85;
                data[4] = 88;
                break;
            }
            // Apps 8 and 10 print track and track count as four digits each with 47 between them
            // at indexes 6 to 14: track 12 of 345 prints 0012/0345.
            case 8:
            case 10: {
                data[2] = 77;
                data[3] = 80;
                data[4] = 51;
                data[5] = 32;
                int cur = DataMain.sTrack;
                data[6] = cur / 1000 + 48;
                data[7] = cur % 1000 / 100 + 48;
                data[8] = cur % 100 / 10 + 48;
                data[9] = cur % 10 + 48;
                data[10] = 47;
                int tot = DataMain.sTrackCnt;
                data[11] = tot / 1000 + 48;
                data[12] = tot % 1000 / 100 + 48;
                data[13] = tot % 100 / 10 + 48;
                data[14] = tot % 10 + 48;
                break;
            }
            case 13: {
                data[2] = 67;
                data[3] = 68;
                break;
            }
        }

        int[] pkt = new int[19];
        pkt[0] = 0xE3;
        for (int i = 0; i < 18; i++) {
            pkt[i + 1] = data[i];
        }
        ToolkitDev.writeMcu(pkt);
    }

    /**
     * 0x86 frame with the volume and bit 7 set. Muted or 0 gives 0, and a volume of exactly 36
     * then gives 0xA4 (128 | 36); that test comes last, so it applies even when muted.
     */
    public static void sendMuteState() {
        int[] buf = new int[3];
        buf[0] = 0x86;
        buf[1] = 1;
        buf[2] = (DataSound.sVolDst | 0x80);
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            buf[2] = 0;
        }
        if (DataSound.sVolDst == 36) {
            buf[2] = 0xA4;
        }
        int[] pkt = new int[4];
        pkt[0] = 0xE3;
        for (int i = 0; i < 3; i++) {
            pkt[i + 1] = buf[i];
        }
        ToolkitDev.writeMcu(pkt);
    }

    /**
     * Sends a space-filled 0xC0 frame (length 8) whose bytes 2 and 3 come from fillStateBytes,
     * then the sendDisplayText frame. For app ids where fillStateBytes writes nothing, bytes 2 and
     * 3 go out as spaces (32).
     */
    public static void sendBlankAndReset() {
        int[] buf = new int[10];
        for (int i = 0; i < 10; i++) {
            buf[i] = 32;
        }
        buf[0] = 0xC0;
        buf[1] = 8;
        fillStateBytes(buf);

        int[] pkt = new int[11];
        pkt[0] = 0xE3;
        for (int i = 0; i < 10; i++) {
            pkt[i + 1] = buf[i];
        }
        ToolkitDev.writeMcu(pkt);
        sendDisplayText();
    }

    /**
     * 0xC4 frame with the raw volume capped at 30; the mute state does not change the byte, so a
     * muted volume of 12 still sends 12.
     */
    public static void sendCappedLevelB() {
        int[] buf = new int[3];
        buf[0] = 0xC4;
        buf[1] = 1;
        buf[2] = DataSound.sVolDst;
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            buf[2] |= 0x00;
        }
        if (DataSound.sVolDst > 30) {
            buf[2] = 30;
        }
        int[] pkt = new int[4];
        pkt[0] = 0xE3;
        for (int i = 0; i < 3; i++) {
            pkt[i + 1] = buf[i];
        }
        ToolkitDev.writeMcu(pkt);
    }


    // 将原始档位值换算为 0~9 的等级；为 0 或超出范围时返回 15
    public static int levelFromCode(int repeatMode) {
        // stageIndex is (31 - code) / 3 with Java's truncation toward zero: codes 29 to 31 give 0,
        // code 28 gives index 1 and level 0, code 1 gives index 10 and level 9, and code 40 gives
        // -3 and falls to the default 15. Code 32 gives index 0 and level 0.
        if (repeatMode == 0) {
            return 15;
        }
        int stageIndex = (31 - repeatMode) / 3;
        switch (stageIndex) {
            case 0: return 0;
            case 1: return 0;
            case 2: return 1;
            case 3: return 2;
            case 4: return 3;
            case 5: return 4;
            case 6: return 5;
            case 7: return 6;
            case 8: return 7;
            case 9: return 8;
            case 10: return 9;
            default: return 15;
        }
    }

    // 发送当前声源信息；收音机频率与波段不符时不发送
    public static void sendModeFrame() {
        // Byte 2 is the source code: 1 for app 1, 2 for apps 4 and 7 with the unmasked total track
        // count at byte 3, 7 for app 5, 8 for apps 8 to 10 with the track at byte 3, and 12
        // otherwise.
        int[] data = new int[7];
        for (int k = 0; k < 7; k++) {
            data[k] = 0;
        }
        data[0] = 0xc0;
        data[1] = 0x05;
        boolean send = false;

        int mode = DataMain.sAppId;
        switch (mode) {
            case 1:
                data[2] = 0x01;
                int band = DataRadio.sBand;
                if (band == 65536) {
                    data[3] = 0;
                } else if (band == 65537) {
                    data[3] = 1;
                } else if (band == 65538) {
                    data[3] = 2;
                } else if (band == 0 || band == 1) {
                    data[3] = 0x10;
                }
                int level = DataRadio.sFreq;
                data[4] = (level >> 8) & 0xFF;
                data[5] = level & 0xFF;
                // 预置台号换算为 1~6
                int preset = DataRadio.sChannel;
                int slot = preset % 6;
                if (slot == 0 && preset != 0) {
                    data[6] = 6;
                } else {
                    data[6] = slot;
                }
                // 波段 65536~65538 时频率需 >= 2000，波段 0/1 时频率需 <= 2000
                int currentBand = DataRadio.sBand;
                // Tracing the check: band 0 with frequency 9810 fails because 9810 is above 2000,
                // so no frame goes out; band 65536 with 9810 passes, and a band outside both
                // groups always passes.
                if (currentBand == 65536 || currentBand == 65537 || currentBand == 65538
                        ? DataRadio.sFreq >= 2000
                        : (currentBand != 0 && currentBand != 1) || DataRadio.sFreq <= 2000) {
                    send = true;
                }
                break;
            case 4:
            case 7:
                data[2] = 0x02;
                // DataDvd.sTotalTrack is copied without masking into a byte slot.
                data[3] = DataDvd.sTotalTrack;
                send = true;
                break;
            case 5:
                data[2] = 0x07;
                send = true;
                break;
            case 8:
            case 9:
            case 10:
                data[2] = 0x08;
                data[3] = DataMain.sTrack;
                send = true;
                break;
            default:
                data[2] = 0x0C;
                send = true;
                break;
        }

        if (send) {
            int[] fullFrame = new int[data.length + 1];
            fullFrame[0] = 0xE3;
            for (int k = 0; k < data.length; k++) {
                fullFrame[k + 1] = data[k];
            }
            ToolkitDev.writeMcu(fullFrame);
        }
    }

    // 发送音量值，超过 30 时按 30 发送
    public static void sendLimitFrame() {
        // A muted volume of 20 sends 148, while a muted volume of 40 sends 30 because the cap is
        // applied after the mute bit and replaces it.
        int[] data = new int[3];
        data[0] = 0xc4;
        data[1] = 0x01;
        data[2] = DataSound.sVolDst;
        if (DataSound.sMuteSrc == 0x01 || DataSound.sVolDst == 0) {
            data[2] |= 0x80;
        }
        if (DataSound.sVolDst > 30) {
            data[2] = 30;
        }

        int[] fullFrame = new int[data.length + 1];
        fullFrame[0] = 0xE3;
        for (int k = 0; k < data.length; k++) {
            fullFrame[k + 1] = data[k];
        }
        ToolkitDev.writeMcu(fullFrame);
    }

    /**
     * 0xC6 frame of sixteen bytes (length 14) with byte 2 from fillModeCode; the switch fills
     * bytes 3 and 4 for radio, DVD and apps 8 and 10, and everything not written stays 0.
     */
    public static void sendTimeFrame() {

        int[] data;

        data = new int[16];
        data[0] = 0xc6;
        data[1] = 0x0e;
        fillModeCode(data);

        int mode = DataMain.sAppId;

        switch (mode) {
            case 1:
                int p3 = DataRadio.sChannel;
                if (DataRadio.sBand >= 65536 && DataRadio.sBand <= 65538 && p3 >= 65536) {
                    p3 = p3 - 65536;
                }
                int level = DataRadio.sFreq;
                // Radio: byte 3 is the frequency high byte with bit 7 set and byte 4 the low byte,
                // so 9810 gives 0xA6 and 0x52. Byte 12 is the channel after offset removal, not
                // reduced to a slot, and bytes 13 and 14 repeat the frequency without the flag.
                data[3] = 0x80 | ((level >> 8) & 0xFF);
                data[4] = level & 0xFF;
                data[11] = 0;
                data[12] = p3;
                data[13] = (level >> 8) & 0xFF;
                data[14] = level & 0xFF;
                break;
            case 8:
            case 10:
                // p3 is declared inside the case 1 code but stays in scope for the rest of the
                // switch block, so it can be assigned here; apps 8 and 10 send the track high byte
                // first.
                p3 = DataMain.sTrack;
                data[3] = (p3 >> 8) & 0xFF;
                data[4] = p3 & 0xFF;
                break;
            // DVD sends the track low byte first, the reverse of apps 8 and 10.
            case 4:
                data[3] = DataDvd.sPlayTrack & 0xFF;
                data[4] = (DataDvd.sPlayTrack >> 8) & 0xFF;
                break;
        }

        int[] fullFrame = new int[data.length + 1];
        fullFrame[0] = 0xE3;
        for (int k = 0; k < data.length; k++) {
            fullFrame[k + 1] = data[k];
        }
        ToolkitDev.writeMcu(fullFrame);
    }

    /**
     * 0x89 frame with one byte: the raw volume, with bit 7 added when muted or at 0. Volume 36
     * writes 36 again, so unmuted values pass unchanged, and volume 0 sends 128.
     */
    public static void sendStateFrame() {
        int[] data = new int[3];
        data[0] = 0x89;
        data[1] = 0x01;
        data[2] = DataSound.sVolDst;
        int volume;
        if (DataSound.sMuteSrc != 0x01 && (volume = DataSound.sVolDst) != 0) {
            if (volume == 36) {
                data[2] = 36;
            }
        } else {
            data[2] |= 0x80;
        }

        int[] fullFrame = new int[data.length + 1];
        fullFrame[0] = 0xE3;
        for (int k = 0; k < data.length; k++) {
            fullFrame[k + 1] = data[k];
        }
        ToolkitDev.writeMcu(fullFrame);
    }

    // 发送音量值，超过 36 时按 36 发送
    public static void sendCountFrame() {
        // The volume is masked to seven bits and bit 7 is always set: volume 20 gives 148, and
        // anything above 36 after masking, such as 50, gives 0xA4 (164).
        int[] data = new int[3];
        data[0] = 0x86;
        data[1] = 0x01;
        int level = DataSound.sVolDst & 0x7F;
        data[2] = level | 0x80;
        if (level > 36) {
            data[2] = 0xA4;
        }

        int[] fullFrame = new int[data.length + 1];
        fullFrame[0] = 0xE3;
        for (int k = 0; k < data.length; k++) {
            fullFrame[k + 1] = data[k];
        }
        ToolkitDev.writeMcu(fullFrame);
    }

    // 发送播放时间信息
    public static void sendTimerFrame() {
        // Byte 2 comes from fillSourceBytes. Radio writes a band code 0 to 4 and the frequency
        // high byte first but no time; apps 8 and 10 write the track and minutes and seconds; DVD
        // also sets bytes 3 and 8 to 0xFF. The (byte) casts on 0 to 4 do not change the values.
        int[] data = new int[9];
        data[0] = 0xc0;
        data[1] = 0x07;

        fillSourceBytes(data);

        int mode = DataMain.sAppId;

        switch (mode) {
            case 1:
                if (DataRadio.sBand == 65536) {
                    data[3] = (byte) 0;
                } else if (DataRadio.sBand == 65537) {
                    data[3] = (byte) 1;
                } else if (DataRadio.sBand == 65538) {
                    data[3] = (byte) 2;
                } else if (DataRadio.sBand == 0) {
                    data[3] = (byte) 3;
                } else if (DataRadio.sBand == 1) {
                    data[3] = (byte) 4;
                }
                data[4] = (DataRadio.sFreq >> 8) & 0xFF;
                data[5] = DataRadio.sFreq & 0xFF;
                break;
            case 8:
            case 10:
                int p3 = DataMain.sTrack;
                data[4] = (p3 >> 8) & 0xFF;
                data[5] = p3 & 0xFF;
                int timeSec = DataMain.sPlayTime;
                int mins = timeSec % 3600 / 60;
                int secs = timeSec % 3600 % 60;
                data[6] = mins;
                data[7] = secs;
                break;
            case 4:
                data[3] = 0xFF;
                data[4] = (DataDvd.sPlayTrack >> 8) & 0xFF;
                data[5] = DataDvd.sPlayTrack & 0xFF;
                int timeSec2 = DataDvd.sPlayTime;
                int mins2 = timeSec2 % 3600 / 60;
                int secs2 = timeSec2 % 3600 % 60;
                data[6] = mins2;
                data[7] = secs2;
                data[8] = 0xFF;
                break;
        }

        int[] fullFrame = new int[data.length + 1];
        fullFrame[0] = 0xE3;
        for (int k = 0; k < data.length; k++) {
            fullFrame[k + 1] = data[k];
        }
        ToolkitDev.writeMcu(fullFrame);
    }

    /**
     * Delegates to sendSourceFrame2, the same frame refreshStatus sends.
     */
    public static void sendInitFrame() {
        sendSourceFrame2();
    }

    /**
     * 132 frame (length 2): muted or at volume 0 sends 0x0A and 0x01; otherwise 0x01 followed by
     * the raw volume.
     */
    public static void sendRegisterFrame() {
        int[] data = new int[4];
        data[0] = 0x84;
        data[1] = 0x02;
        if (DataSound.sMuteSrc == 0x01 || DataSound.sVolDst == 0) {
            data[2] = 0x0A;
            data[3] = 0x01;
        } else {
            data[2] = 0x01;
            data[3] = DataSound.sVolDst;
        }

        int[] fullFrame = new int[data.length + 1];
        fullFrame[0] = 0xE3;
        for (int k = 0; k < data.length; k++) {
            fullFrame[k + 1] = data[k];
        }
        ToolkitDev.writeMcu(fullFrame);
    }

    /**
     * 132 frame (length 5) with 0x0D in byte 2 and the volume in byte 3; bit 7 is added when muted
     * or at 0, so volume 0 sends 128 and bytes 4 to 6 stay 0.
     */
    public static void sendPowerFrame() {
        int[] data = new int[7];
        data[0] = 0x84;
        data[1] = 0x05;
        data[2] = 0x0D;
        data[3] = DataSound.sVolDst;
        if (DataSound.sMuteSrc == 0x01 || DataSound.sVolDst == 0) {
            data[3] = DataSound.sVolDst | 0x80;
        }

        int[] fullFrame = new int[data.length + 1];
        fullFrame[0] = 0xE3;
        for (int k = 0; k < data.length; k++) {
            fullFrame[k + 1] = data[k];
        }
        ToolkitDev.writeMcu(fullFrame);
    }

    // 发送声源及音量
    public static void sendSourceFrame() {
        int[] data = new int[4];
        data[0] = 0x99;
        data[1] = 0x02;
        int mode = DataMain.sAppId;
        switch (mode) {
            case 0: data[2] = 0x00; break;
            case 1: data[2] = 0x01; break;
            case 2: data[2] = 0x07; break;
            case 3: data[2] = 0x07; break;
            case 4:
                if (DataDvd.sDeviceType == 1) {
                    data[2] = 0x02;
                } else if (DataDvd.sDeviceType == 2) {
                    data[2] = 0x05;
                } else if (DataDvd.sDeviceType == 3) {
                    data[2] = 0x06;
                }
                break;
            case 5: data[2] = 0x04; break;
            case 6: data[2] = 0x04; break;
            case 7: data[2] = 0x08; break;
            case 8: data[2] = 0x06; break;
            case 10: data[2] = 0x06; break;
            default: data[2] = 0x00; break;
        }

        data[3] = DataSound.sVolDst; //音量
        // Byte 3 carries bit 7 when muted or at 0, but a volume above 30 replaces it with 0x1E
        // (30), so the cap overrides the mute flag. DVD device types outside 1..3 leave byte 2 at
        // 0.
        if (DataSound.sMuteSrc == 0x01 || DataSound.sVolDst == 0) {
            data[3] |= 0x80;
        }
        if (DataSound.sVolDst > 30) {
            data[3] = 0x1E;
        }
        int[] fullFrame = new int[data.length + 1];
        fullFrame[0] = 0xE3;
        for (int k = 0; k < data.length; k++) {
            fullFrame[k + 1] = data[k];
        }
        ToolkitDev.writeMcu(fullFrame);
    }

    /**
     * Sends the 192 frame from sendModeFrame3 first, then a second frame sized by app id: six
     * bytes for radio, DVD, apps 8 and 10 and the default, three bytes for app 2.
     */
    public static void sendChannelFrame() {

        sendModeFrame3();

        int[] data;

        int mode = DataMain.sAppId;

        switch ( mode ) {
            case 1:
                data = new int[6];

                int p3 = DataRadio.sChannel;
                data[0] = 0xc2;
                data[1] = 0x04;
                int radioSong = DataRadio.sBand;
                // Band codes 0x11 and 0x12 for bands 0 and 1 and 1 to 3 for 65536 to 65538, where
                // the channel also loses its 65536 offset; a band outside both groups leaves byte
                // 2 at 0.
                switch (radioSong) {
                    case 0: data[2] = 0x11; break;
                    case 1: data[2] = 0x12; break;
                    case 65536: data[2] = 1;
                        if (p3 >= 65536)
                            p3 -= 65536;
                        break;
                    case 65537: data[2] = 2; if (p3 >= 65536) { p3 -= 65536; } break;
                    case 65538: data[2] = 3; if (p3 >= 65536) { p3 -= 65536; } break;
                }

                // The frequency goes low byte first, and byte 5 holds the preset slot in 1..6 with
                // 0 kept as 0.
                data[3] = DataRadio.sFreq & 0xFF;
                data[4] = (DataRadio.sFreq >> 8) & 0xFF;
                // 预置台号换算为 1~6
                int t1 = p3 % 6;
                if (p3 != 0 && t1 == 0)
                    t1 = 6;
                data[5] = t1;
                break;
            case 2:
                data = new int[3];
                data[0] = 0xC5;
                data[1] = 0x01;

                // Phone states 2 and 3 give 3 and 2, state 4 gives 1 and state 0 gives 0; any
                // other state leaves byte 2 at 0.
                switch (DataBt.sPhoneState) {
                    case 0:
                        data[2] = 0x00;
                        break;
                    case 2:
                        data[2] = 0x03;
                        break;
                    case 3:
                        data[2] = 0x02;
                        break;
                    case 4:
                        data[2] = 0x01;
                        break;
                }
                break;
            // DVD sends current and total track as masked low bytes; bytes 4 and 5 stay 0.
            case 4:
                data = new int[6];

                data[0] = 0xc3;
                data[1] = 0x04;
                data[2] = DataDvd.sPlayTrack & 0xFF;
                data[3] = DataDvd.sTotalTrack & 0xFF;
                break;
            // Apps 8 and 10 send the track low byte then high byte; the default case writes the
            // same 0xC3 header with zeros.
            case 8:
            case 10:
                data = new int[6];

                data[0] = 0xc3;
                data[1] = 0x04;
                p3 = DataMain.sTrack;
                data[2] = p3 & 0xFF;
                data[3] = (p3 >> 8) & 0xFF;
                break;
            default:
                data = new int[6];
                data[0] = 0xc3;
                data[1] = 0x04;
                data[2] = 0x00;
                data[3] = 0x00;
                data[4] = 0x00;
                data[5] = 0x00;
                break;
        }

        int[] fullFrame = new int[data.length + 1];
        fullFrame[0] = 0xE3;
        for (int k = 0; k < data.length; k++) {
            fullFrame[k + 1] = data[k];
        }

        ToolkitDev.writeMcu(fullFrame);
    }

    /**
     * 0xC0 frame (length 8) with byte 2 from fillModeCode2; radio adds the band code at index 4,
     * the frequency low byte first at 5 and 6 and the preset slot at 7.
     */
    public static void sendModeCodeFrame() {
        int[] data = new int[10];
        data[0] = 0xC0;
        data[1] = 0x08;
        fillModeCode2(data);

        int mode = DataMain.sAppId;

        switch (mode) {
            case 1:
                int p3 = DataRadio.sChannel;
                if (DataRadio.sBand == 65536) {
                    if (p3 >= 65536) {
                        p3 -= 65536;
                    }
                    data[4] = 0x01;
                } else if (DataRadio.sBand == 65537) {
                    if (p3 >= 65536) {
                        p3 -= 65536;
                    }
                    data[4] = 0x02;
                } else if (DataRadio.sBand == 65538) {
                    if (p3 >= 65536) {
                        p3 -= 65536;
                    }
                    data[4] = 0x03;
                } else if (DataRadio.sBand == 0) {
                    data[4] = 0x11;
                } else if (DataRadio.sBand == 1) {
                    data[4] = 0x12;
                }
                data[5] = DataRadio.sFreq & 0xFF;
                data[6] = (DataRadio.sFreq >> 8) & 0xFF;

                int tq = p3 % 6;
                if ( p3 != 0 && tq == 0) { tq = 6; }
                data[7] = tq;
                break;
            case 4:
                break;
            default:
                // App 4 keeps the fillModeCode2 value, and every id other than 1 and 4 has byte 2
                // replaced with 7.
                data[2] = 0x07;
                break;
        }

        int[] fullFrame = new int[data.length + 1];
        fullFrame[0] = 0xE3;
        for (int k = 0; k < data.length; k++) {
            fullFrame[k + 1] = data[k];
        }
        ToolkitDev.writeMcu(fullFrame);
    }

    // 按当前声源填写 data[2]，默认为 0
    public static void fillSourceType(int[] data) {
        // Band 0 or 1 gives 2 and 65536 to 65538 give 1; DVD types 1, 2, 3 give 3, 6, 4; apps 0,
        // 5, 6, 7 and 11 to 13 all give 7; apps 8 and 10 give 4. sendTextFrame uses this.
        if (data != null && data.length >= 3) {
            data[2] = 0;
            switch (DataMain.sAppId) {
                case 0:
                case 5:
                    data[2] = 7;
                    break;
                case 1:
                    switch (DataRadio.sBand) {
                        case 0:
                        case 1:
                            data[2] = 2;
                            break;
                        case 65536:
                        case 65537:
                        case 65538:
                            data[2] = 1;
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                case 3:
                    data[2] = 5;
                    break;
                case 4:
                    if (DataDvd.sDeviceType == 1) {
                        data[2] = 3;
                    } else if (DataDvd.sDeviceType == 2) {
                        data[2] = 6;
                    } else if (DataDvd.sDeviceType == 3) {
                        data[2] = 4;
                    }
                    break;
                case 6:
                    data[2] = 7;
                    break;
                case 7:
                case 11:
                case 12:
                case 13:
                    data[2] = 7;
                    break;
                case 8:
                case 10:
                    data[2] = 4;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 发送声源模式数据
     */
    public static void sendSourceModeFrame() {

        // Each app id maps to a pair of codes in bytes 2 and 3, and a DVD device type outside 1..3
        // leaves both at 0. Every value here is below 128, so the (byte) cast in the copy keeps it
        // unchanged. sendFullStatus sends this frame first.
        int[] data = new int[4];
        data[0] = 0xc0;
        data[1] = 0x02;
        switch (DataMain.sAppId) {
            case 0:
                data[2] = 0x00;
                data[3] = 0x30;
                break;
            case 1:
                data[2] = 0x01;
                data[3] = 0x01;
                break;
            case 2: data[2] = 0x05; data[3] = 0x40; break;
            case 3: data[2] = 0x0b; data[3] = 0x30; break;
            case 4:
                if (DataDvd.sDeviceType == 1) {
                    data[2] = 0x02;
                    data[3] = 0x10;
                } else if (DataDvd.sDeviceType == 2) {
                    data[2] = 0x09;
                    data[3] = 0x10;
                } else if (DataDvd.sDeviceType == 3) {
                    data[2] = 0x08;
                    data[3] = 0x10;
                }
                break;
            case 5: data[2] = 0x07; data[3] = 0x30; break;
            case 6: data[2] = 0x03; data[3] = 0x30; break;
            case 7: data[2] = 0x06; data[3] = 0x12; break;
            case 8:
            case 10: data[2] = 0x09; data[3] = 0x11; break;
            default: data[2] = 0x0C; data[3] = 0x30; break;
        }
        int[] fullFrame = new int[data.length + 1];
        fullFrame[0] = 0xE3;
        for (int k = 0; k < data.length; k++) {
            fullFrame[k + 1] = (byte) data[k];
        }
        ToolkitDev.writeMcu(fullFrame);
    }

    // position > 1 且 total 不为 0 时返回 (position - 1) * 10 / total，否则返回 0
    public static int scaleProgress(int position, int total) {
        // Worked values: position 6 of total 10 gives 5 * 10 / 10 = 5, position 11 of total 10
        // gives 10, and position 1 gives 0.
        return total != 0 && position > 1 ? position == 0 ? 15 : (position - 1) * 10 / total : 0;
    }

    // 按当前声源填写 data[2]，默认为 7，无对应类型时为 255
    public static void fillSourceTypeOrNone(int[] data) {
        // Unlike fillSourceType, apps 0, 6, 7, 11 and 12 give 255 and app 13 gives 3, and ids
        // without a case keep the starting 7. sendFullFrame uses this.
        if (data != null && data.length >= 3) {
            data[2] = 7;
            switch (DataMain.sAppId) {
                case 0:
                case 7:
                case 11:
                case 12:
                    data[2] = 255;
                    break;
                case 1:
                    switch (DataRadio.sBand) {
                        case 0:
                        case 1:
                            data[2] = 2;
                            break;
                        case 65536:
                        case 65537:
                        case 65538:
                            data[2] = 1;
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                case 3:
                    data[2] = 5;
                    break;
                case 4:
                    if (DataDvd.sDeviceType == 1) {
                        data[2] = 3;
                    } else if (DataDvd.sDeviceType == 2) {
                        data[2] = 6;
                    } else if (DataDvd.sDeviceType == 3) {
                        data[2] = 4;
                    }
                    break;
                case 5:
                    data[2] = 7;
                    break;
                case 6:
                    data[2] = 255;
                    break;
                case 8:
                case 10:
                    data[2] = 4;
                    break;
                case 13:
                    data[2] = 3;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 0xC0 frame (length 2) with a code pair per app id; DVD device types outside 1..3 leave both
     * bytes at 0. sendTimeInfo sends this frame first.
     */
    public static void sendModeStatus() {
        int mode = DataMain.sAppId;
        int[] data = new int[4];
        data[0] = 0xc0;
        data[1] = 0x02;
        switch (mode) {
            case 1:
                data[2] = 0x01;
                data[3] = 0x01;
                break;
            case 2:
                data[2] = 0x05;
                data[3] = 0x40;
                break;
            case 3:
                data[2] = 0x0b;
                data[3] = 0x13;
                break;
            case 4:
                if (DataDvd.sDeviceType == 1) {
                    data[2] = 0x02;
                    data[3] = 0x10;
                } else if (DataDvd.sDeviceType == 2) {
                    data[2] = 0x08;
                    data[3] = 0x11;
                } else if (DataDvd.sDeviceType == 3) {
                    data[2] = 0x08;
                    data[3] = 0x11;
                }
                break;
            case 5: data[2] = 0x07; data[3] = 0x30; break;
            case 6: data[2] = 0x07; data[3] = 0x30; break;
            case 7: data[2] = 0x06; data[3] = 0x12; break;
            case 8: data[2] = 0x08; data[3] = 0x13; break;
            case 10: data[2] = 0x08; data[3] = 0x13; break;
            case 13: data[2] = 0x0c; data[3] = 0x22; break;
            default: data[2] = 0x04; data[3] = 0x30; break;
        }
        int[] fullFrame = new int[data.length + 1];
        fullFrame[0] = 0xE3;
        for (int k = 0; k < data.length; k++) {
            fullFrame[k + 1] = data[k];
        }
        ToolkitDev.writeMcu(fullFrame);
    }


    /**
     * Arming sets a side's counter to 20, and the matching 100 ms task later counts it to 0 and
     * turns the side off. A side is re-added to the tick list only while its counter still reads
     * exactly 20, so once the task has run once and left 19, later calls stop re-adding it.
     */
    public static void updateLightTimers(int rightState, int leftState, int doubleState) {
        // This goes on whenever isSpecialBuild() is true, even if rec_rightAndLeft_MCU is set or the 360 camera
        // is off. In every other case it needs the 360 camera enabled and rec_rightAndLeft_MCU false.
        if (!isSpecialBuild() && (!CanbusFactory.isCamera360Enabled() || rec_rightAndLeft_MCU)) {
            return;
        }
        // A value of 20 marks the side as active. Entering this branch first removes any pending
        // mUpdateRightSideVIew, so it cannot end the side that has just been switched on. The else
        // branch posts the task on every call while Righttime still holds 20, because this method
        // never clears Righttime there.
        if (rightState == 1 && leftState == 0) {
            HandlerAnalysis.remove100msTick(mUpdateRightSideVIew);
            Righttime = 20;
            Lefttime = 0;
            LeftRighttime = 0;
            // Switching a side on goes through setArmBackCar(1) in the special build or through
            // screen option 8192 with the 360 camera, and mUpdateRightSideVIew later switches the
            // same target off.
            if (isSpecialBuild()) {
                CanbusFactory.setArmBackCar(1);
            } else if (CanbusFactory.isCamera360Enabled()) {
                ModuleMain.getInstance().turnOptions(8192, true);
            }
        } else if (Righttime == 20) {
            HandlerAnalysis.add100msTick(mUpdateRightSideVIew);
        }
        if (leftState == 1 && rightState == 0) {
            HandlerAnalysis.remove100msTick(mUpdateLeftSideVIew);
            Lefttime = 20;
            Righttime = 0;
            LeftRighttime = 0;
            if (isSpecialBuild()) {
                CanbusFactory.setArmBackCar(1);
            } else if (CanbusFactory.isCamera360Enabled()) {
                ModuleMain.getInstance().turnOptions(4096, true);
            }
        } else if (Lefttime == 20) {
            HandlerAnalysis.add100msTick(mUpdateLeftSideVIew);
        }
        // This block runs after the two single-side blocks, so it overrides them. Both inputs at
        // 1, or doubleState at 1, leaves Righttime and Lefttime at 0 even when rightState is 1 and leftState is 0.
        if ((leftState == 1 && rightState == 1) || doubleState == 1) {
            HandlerAnalysis.remove100msTick(mUpdateLeftRightSideVIew);
            LeftRighttime = 20;
            Righttime = 0;
            Lefttime = 0;
            if (isSpecialBuild()) {
                CanbusFactory.setArmBackCar(1);
            } else if (CanbusFactory.isCamera360Enabled()) {
                // The both-sides view is switched on through HandlerMain.update(139, 1), while
                // mUpdateLeftRightSideVIew switches it off with 139 and {0}.
                HandlerMain.update(139, 1);
            }
        } else if (LeftRighttime == 20) {
            HandlerAnalysis.add100msTick(mUpdateLeftRightSideVIew);
        }
        // This compares the stored states with the raw inputs, but the values stored below come
        // from the counters. With both inputs at 1, the third block zeroes Righttime and Lefttime, so 0
        // and 0 are stored. Every repeated 1,1 call then passes this check and fires the listener
        // again.
        if (DataMain.sLeftlight == leftState && DataMain.sRightlight == rightState) {
            return;
        }
        // Each state is 1 only while its counter is non-zero. For example, Righttime at 20 gives
        // sRightlight 1.
        DataMain.sLeftlight = Lefttime == 0 ? 0 : 1;
        DataMain.sRightlight = Righttime == 0 ? 0 : 1;
        DataMain.sLeftRightlight = LeftRighttime == 0 ? 0 : 1;
        EventMain.NE_LEFTRIGHT_LIGHT.onNotify();
    }

    /**
     * Writes byte 2 only, for arrays of three or more elements: app 6 and ids without a case give
     * 0. sendStatusFrame2 builds on it.
     */
    public static void fillBasicModeByte(int[] packet) {
        if (packet != null && packet.length >= 3) {
            switch (DataMain.sAppId) {
                case 1:
                    packet[2] = 1;
                    break;
                case 2:
                    packet[2] = 5;
                    break;
                case 3:
                    packet[2] = 5;
                    break;
                case 4:
                    packet[2] = 9;
                    break;
                case 5:
                    packet[2] = 7;
                    break;
                case 6:
                    packet[2] = 0;
                    break;
                case 7:
                    packet[2] = 6;
                    break;
                case 8:
                case 10:
                    packet[2] = 8;
                    break;
                default:
                    packet[2] = 0;
                    break;
            }
        }
    }

    /**
     * Writes bytes 2 and 3 per app id for arrays of at least four elements; DVD device types
     * outside 1..3 leave them unchanged, and ids without a case give 12 and 48. sendInfoFrame
     * builds on it.
     */
    public static void fillCarTypeBytes(int[] packet) {
        if (packet != null && packet.length >= 4) {
            switch (DataMain.sAppId) {
                case 0:
                case 5:
                    packet[2] = 7;
                    packet[3] = 48;
                    break;
                case 1:
                    packet[2] = 1;
                    packet[3] = 1;
                    break;
                case 2:
                    packet[2] = 5;
                    packet[3] = 16;
                    break;
                case 3:
                    packet[2] = 5;
                    packet[3] = 48;
                    break;
                case 4:
                    int deviceType = DataDvd.sDeviceType;
                    if (deviceType != 1) {
                        if (deviceType != 2) {
                            if (deviceType == 3) {
                                packet[2] = 8;
                                packet[3] = 16;
                                break;
                            } else {
                                break;
                            }
                        } else {
                            packet[2] = 9;
                            packet[3] = 16;
                            break;
                        }
                    } else {
                        packet[2] = 2;
                        packet[3] = 16;
                        break;
                    }
                case 6:
                    packet[2] = 12;
                    packet[3] = 48;
                    break;
                case 8:
                case 10:
                    packet[2] = 8;
                    packet[3] = 16;
                    break;
                case 9:
                    packet[2] = 13;
                    packet[3] = 34;
                    break;
                case 13:
                    packet[2] = 2;
                    packet[3] = 33;
                    break;
                default:
                    packet[2] = 12;
                    packet[3] = 48;
                    break;
            }
            // When the system property sys.carlink.type reads above 0, and either the package
            // checked by JumpPage.isAppTop is on top or the app id is 10 or 12, the pair is
            // replaced: 11, 16 when the low 16 bits of CanBusState.lastSource are 439, otherwise
            // 15, 0.
            if (Utils.getPropForInt("sys.carlink.type", 0) > 0) {
                int appId;
                if (JumpPage.isAppTop("com.valdetra.carlink") || (appId = DataMain.sAppId) == 10 || appId == 12) {
                    if ((CanBusState.lastSource & 65535) == 439) {
                        packet[2] = 11;
                        packet[3] = 16;
                    } else {
                        packet[2] = 15;
                        packet[3] = 0;
                    }
                }
            }
        }
    }

    /**
     * 0 and values above 32 give 15; otherwise (i - 1) * 9 / 32: 1 gives 0, 17 gives 4 and 32
     * gives 8.
     */
    public static int scaleTo15(int i) {
        if (i == 0 || i > 32) {
            return 15;
        }
        return ((i - 1) * 9) / 32;
    }

    /**
     * 192 frame (length 2) sent through the multi-argument writeMcu with 227 first; DVD device
     * types outside 1..3 leave 0, 0. sendModeDetail sends this before its own frame.
     */
    public static void sendModeTable() {
        int[] packet = new int[4];
        packet[0] = 192;
        packet[1] = 2;
        switch (DataMain.sAppId) {
            case 1:
                packet[2] = 1;
                packet[3] = 1;
                break;
            case 2:
                packet[2] = 5;
                packet[3] = 64;
                break;
            case 3:
                packet[2] = 11;
                packet[3] = 16;
                break;
            case 4:
                int deviceType = DataDvd.sDeviceType;
                if (deviceType != 1) {
                    if (deviceType != 2) {
                        if (deviceType == 3) {
                            packet[2] = 8;
                            packet[3] = 33;
                            break;
                        }
                    } else {
                        packet[2] = 9;
                        packet[3] = 33;
                        break;
                    }
                } else {
                    packet[2] = 2;
                    packet[3] = 33;
                    break;
                }
                break;
            case 5:
                packet[2] = 7;
                packet[3] = 48;
                break;
            case 6:
                packet[2] = 3;
                packet[3] = 48;
                break;
            case 7:
                packet[2] = 6;
                packet[3] = 18;
                break;
            case 8:
            case 10:
                packet[2] = 8;
                packet[3] = 16;
                break;
            case 13:
                packet[2] = 7;
                packet[3] = 48;
                break;
            default:
                packet[2] = 12;
                packet[3] = 48;
                break;
        }
        // The five ints are passed directly, so this frame carries exactly 227, the command, the
        // length and the two codes.
        ToolkitDev.writeMcu(new int[]{227, packet[0], packet[1], packet[2], packet[3]});
    }

    /**
     * Writes byte 2 only; ids without a case give 8, the same as apps 8 and 10, and a DVD device
     * type outside 1..3 leaves the byte unchanged. sendClockSetting builds on it.
     */
    public static void fillModeByte(int[] packet) {
        if (packet != null && packet.length >= 3) {
            switch (DataMain.sAppId) {
                case 1:
                    packet[2] = 1;
                    break;
                case 2:
                    packet[2] = 5;
                    break;
                case 3:
                    packet[2] = 10;
                    break;
                case 4:
                    int deviceType = DataDvd.sDeviceType;
                    if (deviceType != 1) {
                        if (deviceType != 2) {
                            if (deviceType == 3) {
                                packet[2] = 8;
                                break;
                            } else {
                                break;
                            }
                        } else {
                            packet[2] = 9;
                            break;
                        }
                    } else {
                        packet[2] = 2;
                        break;
                    }
                case 5:
                    packet[2] = 7;
                    break;
                case 6:
                    packet[2] = 3;
                    break;
                case 7:
                    packet[2] = 6;
                    break;
                case 8:
                case 10:
                    packet[2] = 8;
                    break;
                default:
                    packet[2] = 8;
                    break;
            }
        }
    }

    /**
     * 0 and 255 give 10; otherwise i * 10 / 15 in integer math: 15 gives 10, 7 gives 4 and 1 gives
     * 0.
     */
    public static int scaleFrom15(int i) {
        if (i == 0 || i == 255) {
            return 10;
        }
        return (i * 10) / 15;
    }

    /**
     * Unlike updateLightTimers, this sets every counter and camera state directly from the inputs,
     * switching each off when its condition fails, and schedules no tick task. The three blocks
     * are independent: right 1, left 0 and doubleState 1 leave both Righttime and LeftRighttime at
     * 20.
     */
    public static void applyLightStates(int rightState, int leftState, int doubleState) {
        if (!CanbusFactory.isCamera360Enabled() || rec_rightAndLeft_MCU) {
            return;
        }
        if (rightState == 1 && leftState == 0) {
            Righttime = 20;
            ModuleMain.getInstance().turnOptions(8192, true);
        } else {
            Righttime = 0;
            ModuleMain.getInstance().turnOptions(8192, false);
        }
        if (leftState == 1 && rightState == 0) {
            Lefttime = 20;
            ModuleMain.getInstance().turnOptions(4096, true);
        } else {
            Lefttime = 0;
            ModuleMain.getInstance().turnOptions(4096, false);
        }
        // Here both inputs at 1 or doubleState at 1 switch the both-sides view on with 139 and 1,
        // and every other call switches it off with 139 and 0.
        if ((leftState == 1 && rightState == 1) || doubleState == 1) {
            LeftRighttime = 20;
            HandlerMain.update(139, 1);
        } else {
            LeftRighttime = 0;
            HandlerMain.update(139, 0);
        }
        // With inputs 1 and 1 the first two blocks set Lefttime and Righttime to 0, so flags 0 and
        // 0 are stored and a repeated 1, 1 call notifies listeners again.
        if (DataMain.sLeftlight == leftState && DataMain.sRightlight == rightState) {
            return;
        }
        DataMain.sLeftlight = Lefttime == 0 ? 0 : 1;
        DataMain.sRightlight = Righttime == 0 ? 0 : 1;
        DataMain.sLeftRightlight = LeftRighttime == 0 ? 0 : 1;
        EventMain.NE_LEFTRIGHT_LIGHT.onNotify();
    }

    /**
     * Byte 2: 1 for radio, 8 for apps 8 and 10, 2, 9 or 8 for DVD device types 1 to 3, 7 for app
     * 5, and 0 for every other case. sendScheduleFrame builds on it.
     */
    public static void fillSourceByte(int[] packet) {
        if (packet == null || packet.length < 3) {
            return;
        }
        packet[2] = 0;
        int appId = DataMain.sAppId;
        if (appId == 1) {
            packet[2] = 1;
        } else if (appId != 8 && appId != 10) {
            if (appId == 4) {
                int deviceType = DataDvd.sDeviceType;
                if (deviceType == 1) {
                    packet[2] = 2;
                } else if (deviceType == 2) {
                    packet[2] = 9;
                } else if (deviceType == 3) {
                    packet[2] = 8;
                }
            } else if (appId == 5) {
                packet[2] = 7;
            }
        } else {
            packet[2] = 8;
        }
    }

    /**
     * 0 gives 10; otherwise (i - 1) / 3: 1 to 3 give 0, 4 gives 1 and 30 gives 9.
     */
    public static int toLevelValue(int i) {
        if (i == 0) {
            return 10;
        }
        return (i - 1) / 3;
    }

    /**
     * 132 frame (length 2) with 7 in byte 2 and an index for DataSound.sEqMode in byte 3: modes 1,
     * 2, 5, 7 and 8 map to 0 to 4, and any other mode sends 0, the same as mode 1.
     */
    public static void sendSourcePacket() {
        int[] packet = new int[4];
        packet[0] = 132;
        packet[1] = 2;
        packet[2] = 7;
        int eqMode = DataSound.sEqMode;
        if (eqMode == 1) {
            packet[3] = 0;
        } else if (eqMode == 2) {
            packet[3] = 1;
        } else if (eqMode == 5) {
            packet[3] = 2;
        } else if (eqMode == 7) {
            packet[3] = 3;
        } else if (eqMode == 8) {
            packet[3] = 4;
        }
        ToolkitDev.writeMcu(new int[]{227, packet[0], packet[1], packet[2], packet[3]});
    }

    /**
     * Writes bytes 2 and 3 for arrays of at least four elements. DVD device types 2 and 3 share 8,
     * 17 and other types leave the bytes unchanged; ids without a case give 0, 0.
     */
    public static void fillLightByte(int[] packet) {
        if (packet == null || packet.length < 4) {
            return;
        }
        switch (DataMain.sAppId) {
            case 1:
                packet[2] = 1;
                packet[3] = 1;
                break;
            case 2:
            case 3:
                packet[2] = 11;
                packet[3] = 0;
                break;
            case 4:
                int deviceType = DataDvd.sDeviceType;
                if (deviceType != 1) {
                    if (deviceType != 2) {
                        if (deviceType == 3) {
                            packet[2] = 8;
                            packet[3] = 17;
                            break;
                        }
                    } else {
                        packet[2] = 8;
                        packet[3] = 17;
                        break;
                    }
                } else {
                    packet[2] = 2;
                    packet[3] = 16;
                    break;
                }
                break;
            case 5:
                packet[2] = 7;
                packet[3] = 48;
                break;
            case 6:
                packet[2] = 3;
                packet[3] = 0;
                break;
            case 7:
                packet[2] = 6;
                packet[3] = 18;
                break;
            case 8:
            case 10:
                packet[2] = 8;
                packet[3] = 16;
                break;
            default:
                packet[2] = 0;
                packet[3] = 0;
                break;
        }
    }

    /**
     * Packs the last two decimal digits into one byte with the tens in the high nibble: 45 gives
     * 0x45 (69) and 123 gives 0x23. sendDateTime and sendDataRecord use it for their BCD fields.
     */
    public static int toBcd(int i) {
        return ((i % 100) / 10 << 4) | (i % 10);
    }

    // Sends the ASCII name of the current EQ preset, six characters padded with spaces.
    public static void sendDisplayName() {
        // Frame layout is 132, length 7, the fixed byte 6 and the six name bytes; modes without a
        // case send the default name.
        int[] iArr = new int[9];
        iArr[0] = 132;
        iArr[1] = 7;
        iArr[2] = 6;
        switch (DataSound.sEqMode) {
            case 1:
                iArr[3] = 78;
                iArr[4] = 79;
                iArr[5] = 82;
                iArr[6] = 77;
                iArr[7] = 65;
                iArr[8] = 76;
                break;
            case 2:
                iArr[3] = 82;
                iArr[4] = 79;
                iArr[5] = 67;
                iArr[6] = 75;
                iArr[7] = 32;
                iArr[8] = 32;
                break;
            case 3:
                iArr[3] = 83;
                iArr[4] = 79;
                iArr[5] = 70;
                iArr[6] = 84;
                iArr[7] = 32;
                iArr[8] = 32;
                break;
            case 4:
                iArr[3] = 67;
                iArr[4] = 76;
                iArr[5] = 65;
                iArr[6] = 83;
                iArr[7] = 83;
                iArr[8] = 73;
                break;
            case 5:
                iArr[3] = 32;
                iArr[4] = 80;
                iArr[5] = 79;
                iArr[6] = 80;
                iArr[7] = 32;
                iArr[8] = 32;
                break;
            case 6:
                iArr[3] = 72;
                iArr[4] = 65;
                iArr[5] = 76;
                iArr[6] = 76;
                iArr[7] = 32;
                iArr[8] = 32;
                break;
            case 7:
                iArr[3] = 74;
                iArr[4] = 65;
                iArr[5] = 90;
                iArr[6] = 90;
                iArr[7] = 32;
                iArr[8] = 32;
                break;
            case 8:
                iArr[3] = 67;
                iArr[4] = 73;
                iArr[5] = 78;
                iArr[6] = 69;
                iArr[7] = 77;
                iArr[8] = 65;
                break;
            default:
                iArr[3] = 67;
                iArr[4] = 85;
                iArr[5] = 83;
                iArr[6] = 84;
                iArr[7] = 79;
                iArr[8] = 77;
                break;
        }
        ToolkitDev.writeMcu(new int[]{227, iArr[0], iArr[1], iArr[2], iArr[3], iArr[4], iArr[5], iArr[6], iArr[7], iArr[8]});
    }

    /**
     * For radio, writes 1, 255 and a band code into bytes 2 to 4: 33 or 34 for bands 0 and 1 and
     * 17 to 19 for 65536 to 65538, with other bands leaving 3 and 4 unchanged. Other ids write
     * byte 2 only, and arrays shorter than five are left alone. sendConfigFrame builds on it.
     */
    public static void fillFlagBytes(int[] packet) {
        if (packet == null || packet.length < 5) {
            return;
        }
        switch (DataMain.sAppId) {
            case 1:
                packet[2] = 1;
                int band = DataRadio.sBand;
                if (band != 0) {
                    if (band == 1) {
                        packet[3] = 255;
                        packet[4] = 34;
                        break;
                    } else {
                        switch (band) {
                            case 65536:
                                packet[3] = 255;
                                packet[4] = 17;
                                break;
                            case 65537:
                                packet[3] = 255;
                                packet[4] = 18;
                                break;
                            case 65538:
                                packet[3] = 255;
                                packet[4] = 19;
                                break;
                        }
                    }
                } else {
                    packet[3] = 255;
                    packet[4] = 33;
                    break;
                }
                break;
            case 2:
                packet[2] = 9;
                break;
            case 4:
                int deviceType = DataDvd.sDeviceType;
                if (deviceType != 1) {
                    if (deviceType != 2) {
                        if (deviceType == 3) {
                            packet[2] = 4;
                            break;
                        }
                    } else {
                        packet[2] = 3;
                        break;
                    }
                } else {
                    packet[2] = 2;
                    break;
                }
                break;
            case 5:
                packet[2] = 7;
                break;
            case 6:
                packet[2] = 10;
                break;
            case 7:
                packet[2] = 5;
                break;
            case 8:
            case 10:
                packet[2] = 4;
                break;
        }
    }

    /**
     * True only when CanBusState.lastSource equals 3670176 exactly; updateLightTimers and the
     * three tick tasks use it to choose setArmBackCar over the 360 camera options.
     */
    public static boolean isSpecialBuild() {
        return CanBusState.lastSource == 3670176;
    }

    /**
     * Sends the sendModeStatus frame first, then at most one more frame chosen by app id; ids 0,
     * 3, 5, 6, 7 and 11 to 14 send only the mode frame.
     */
    public static void sendTimeInfo() {
        sendModeStatus();
        int appId = DataMain.sAppId;
        if (appId != 0) {
            if (appId != 1) {
                if (appId != 2) {
                    if (appId != 3 && appId != 5 && appId != 6 && appId != 7 && appId != 11 && appId != 12 && appId != 13 && appId != 14) {
                        if (appId == 4) {
                            int[] packet = new int[8];
                            packet[0] = 195;
                            packet[1] = 6;
                            // DVD device type 1 sends current and total track unmasked in bytes 2
                            // and 3, while other types send each as a low/high pair in bytes 2 to
                            // 5. Seconds use playTime % 60, which equals the % 3600 % 60 form used
                            // elsewhere.
                            if (DataDvd.sDeviceType == 1) {
                                packet[2] = DataDvd.sPlayTrack;
                                packet[3] = DataDvd.sTotalTrack;
                                int playTime = DataDvd.sPlayTime;
                                packet[6] = (playTime % 3600) / 60;
                                packet[7] = playTime % 60;
                            } else {
                                packet[2] = DataDvd.sPlayTrack & 255;
                                packet[3] = (DataDvd.sPlayTrack >> 8) & 255;
                                packet[4] = DataDvd.sTotalTrack & 255;
                                packet[5] = (DataDvd.sTotalTrack >> 8) & 255;
                                int playTime = DataDvd.sPlayTime;
                                packet[6] = (playTime % 3600) / 60;
                                packet[7] = playTime % 60;
                            }
                            // The copy prepends 227 by using an array one element longer. frame
                            // ends up as 227 followed by the eight packet bytes.
                            int[] frame = new int[9];
                            frame[0] = 227;
                            int length = packet.length;
                            int i4 = 0;
                            int i5 = 0;
                            while (i5 < length) {
                                i4++;
                                frame[i4] = packet[i5];
                                i5++;
                            }
                            ToolkitDev.writeMcu(frame);
                            return;
                        }
                        // Ids that reach this point without a case, namely 9, negatives and values
                        // above 14, send two zero frames, 194 and 195.
                        if (appId != 8 && appId != 10) {
                            ToolkitDev.writeMcu(227, 194, 4, 0, 0, 0, 0);
                            ToolkitDev.writeMcu(227, 195, 6, 0, 0, 0, 0, 0, 0);
                            return;
                        }
                        int[] packet = new int[8];
                        packet[0] = 195;
                        packet[1] = 6;
                        packet[2] = DataMain.sTrack & 255;
                        packet[3] = (DataMain.sTrack >> 8) & 255;
                        packet[4] = DataMain.sTrackCnt & 255;
                        packet[5] = (DataMain.sTrackCnt >> 8) & 255;
                        int playTime = DataMain.sPlayTime;
                        packet[6] = (playTime % 3600) / 60;
                        packet[7] = (playTime % 3600) % 60;
                        int[] frame = new int[9];
                        frame[0] = 227;
                        int length2 = packet.length;
                        int i7 = 0;
                        int i8 = 0;
                        while (i7 < length2) {
                            i8++;
                            frame[i8] = packet[i7];
                            i7++;
                        }
                        ToolkitDev.writeMcu(frame);
                        return;
                    }
                } else {
                    // Phone states 3, 4 and 5 send 2, 1 and 3 in the fourth byte; every other
                    // state sends 4.
                    int phoneState = DataBt.sPhoneState;
                    if (phoneState != 3) {
                        if (phoneState != 4) {
                            if (phoneState != 5) {
                                ToolkitDev.writeMcu(227, 195, 6, 4, 0, 0, 0, 0, 0);
                                return;
                            } else {
                                ToolkitDev.writeMcu(227, 195, 6, 3, 0, 0, 0, 0, 0);
                                return;
                            }
                        } else {
                            ToolkitDev.writeMcu(227, 195, 6, 1, 0, 0, 0, 0, 0);
                            return;
                        }
                    } else {
                        ToolkitDev.writeMcu(227, 195, 6, 2, 0, 0, 0, 0, 0);
                        return;
                    }
                }
            } else {
                // Radio: 194 frame with band code 16 for bands 0 and 1, 1 and 2 for 65536 and
                // 65537, and 0 for 65538; any other band leaves byte 2 at 0. The frequency follows
                // low byte first.
                int[] packet = new int[6];
                int channel = DataRadio.sChannel;
                packet[0] = 194;
                packet[1] = 4;
                int band = DataRadio.sBand;
                if (band != 0) {
                    if (band != 1) {
                        switch (band) {
                            case 65536:
                                packet[2] = 1;
                                if (channel >= 65536) {
                                    channel -= 65536;
                                    break;
                                }
                                break;
                            case 65537:
                                packet[2] = 2;
                                if (channel >= 65536) {
                                    channel -= 65536;
                                    break;
                                }
                                break;
                            case 65538:
                                packet[2] = 0;
                                if (channel >= 65536) {
                                    channel -= 65536;
                                    break;
                                }
                                break;
                        }
                    } else {
                        packet[2] = 16;
                    }
                } else {
                    packet[2] = 16;
                }
                packet[3] = DataRadio.sFreq & 255;
                packet[4] = (DataRadio.sFreq >> 8) & 255;
                // The preset slot keeps 0 as 0 and sends a non-zero multiple of 6 as 6: channel
                // 65548 in band 65536 becomes 12 and is sent as 6.
                int presetSlot = channel % 6;
                if (presetSlot == 0 && channel != 0) {
                    packet[5] = 6;
                } else {
                    packet[5] = presetSlot;
                }
                int[] frame = new int[7];
                frame[0] = 227;
                int length3 = packet.length;
                int i13 = 0;
                int i14 = 0;
                while (i13 < length3) {
                    i14++;
                    frame[i14] = packet[i13];
                    i13++;
                }
                ToolkitDev.writeMcu(frame);
                return;
            }
        }
    }

    /**
     * 0xC0 frame (length 2): app 0 gives 0, 48; radio 1, 1; DVD device types 1 to 3 and apps 8 and
     * 10 give 2, 16; app 5 and ids without a case give 7, 48, and another DVD type leaves 0, 0.
     * sendLevelFrame2 sends this first.
     */
    public static void sendLevelPacket() {
        int[] packet = new int[4];
        packet[0] = 192;
        packet[1] = 2;
        int appId = DataMain.sAppId;
        if (appId != 0) {
            if (appId != 1) {
                if (appId != 4) {
                    if (appId != 5) {
                        if (appId == 8 || appId == 10) {
                            packet[2] = 2;
                            packet[3] = 16;
                        } else {
                            packet[2] = 7;
                            packet[3] = 48;
                        }
                    } else {
                        packet[2] = 7;
                        packet[3] = 48;
                    }
                } else {
                    int deviceType = DataDvd.sDeviceType;
                    if (deviceType == 1) {
                        packet[2] = 2;
                        packet[3] = 16;
                    } else if (deviceType == 2) {
                        packet[2] = 2;
                        packet[3] = 16;
                    } else if (deviceType == 3) {
                        packet[2] = 2;
                        packet[3] = 16;
                    }
                }
            } else {
                packet[2] = 1;
                packet[3] = 1;
            }
        } else {
            packet[2] = 0;
            packet[3] = 48;
        }
        int[] frame = new int[5];
        frame[0] = 227;
        int length = packet.length;
        int i5 = 0;
        int i6 = 0;
        while (i5 < length) {
            frame[i6 + 1] = (byte) packet[i5];
            i5++;
            i6++;
        }
        ToolkitDev.writeMcu(frame);
    }

    /**
     * Variant of updateLightTimers with counters armed at 15, no special-build path and screen
     * options only. A side is re-added to the tick list only while its counter still reads exactly
     * 15, so once its task has run and left 14, later calls stop re-adding it.
     */
    public static void applyDefaultLevels(int rightState, int leftState, int doubleState) {
        if (!CanbusFactory.isCamera360Enabled() || rec_rightAndLeft_MCU) {
            return;
        }
        if (rightState == 1 && leftState == 0) {
            HandlerAnalysis.remove100msTick(mUpdateRightSideVIew);
            Righttime = 15;
            Lefttime = 0;
            LeftRighttime = 0;
            ModuleMain.getInstance().turnOptions(8192, true);
        } else if (Righttime == 15) {
            // The same stop task is added again on each call that finds Righttime at exactly 15.
            HandlerAnalysis.add100msTick(mUpdateRightSideVIew);
        }
        if (leftState == 1 && rightState == 0) {
            HandlerAnalysis.remove100msTick(mUpdateLeftSideVIew);
            Lefttime = 15;
            Righttime = 0;
            LeftRighttime = 0;
            ModuleMain.getInstance().turnOptions(4096, true);
        } else if (Lefttime == 15) {
            HandlerAnalysis.add100msTick(mUpdateLeftSideVIew);
        }
        // Only doubleState drives the center side here; both inputs at 1 do not. This method never writes
        // DataState and never calls the listener.
        if (doubleState == 1) {
            HandlerAnalysis.remove100msTick(mUpdateLeftRightSideVIew);
            LeftRighttime = 15;
            Righttime = 0;
            Lefttime = 0;
            HandlerMain.update(139, 1);
            return;
        }
        if (LeftRighttime == 15) {
            HandlerAnalysis.add100msTick(mUpdateLeftRightSideVIew);
        }
    }

    /**
     * Byte 2 is reset to 0 and then set per app id: DVD device types 1 and 3 give 1 and type 2
     * gives 4, and ids without a case keep 0. sendTimerFrame3 builds on it.
     */
    public static void fillSignalByte(int[] packet) {
        if (packet == null || packet.length < 3) {
            return;
        }
        packet[2] = 0;
        switch (DataMain.sAppId) {
            case 0:
            case 2:
            case 3:
            case 8:
            case 10:
                packet[2] = 3;
                break;
            case 1:
                packet[2] = 5;
                break;
            case 4:
                int deviceType = DataDvd.sDeviceType;
                if (deviceType != 1) {
                    if (deviceType != 2) {
                        if (deviceType == 3) {
                            packet[2] = 1;
                            break;
                        }
                    } else {
                        packet[2] = 4;
                        break;
                    }
                } else {
                    packet[2] = 1;
                    break;
                }
                break;
            case 5:
                packet[2] = 3;
                break;
            case 6:
                packet[2] = 3;
                break;
            case 7:
                packet[2] = 2;
                break;
        }
    }

    // Builds and sends the command packets for the display, timer, clock and settings frames, and
    // handles the camera button states and level values.
    // Members used here and declared with the rest of the class:
    //   public static Runnable mUpdateRightSideVIew
    //   public static Runnable mUpdateLeftSideVIew
    //   public static Runnable mUpdateLeftRightSideVIew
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


    public static int scaleValue(int v) {
        // 0 gives 15; otherwise v * 10 / 30: 30 gives 10, 15 gives 5 and 2 gives 0.
        return v == 0 ? 15 : ((v * 10) / 30);
    }

    // Starts or re-arms the timeout task of the pressed button and reports a changed state.
    public static void handleButtons(int flagA, int byteA, int flagB) {
        // The handler does nothing unless camera 360 is enabled and rec_rightAndLeft_MCU is false. Each new press
        // sets its own marker to 5 and zeroes the other two, so at most one of Righttime, Lefttime and
        // LeftRighttime is 5 after a call.
        if (CanbusFactory.isCamera360Enabled()) {
            if (!rec_rightAndLeft_MCU) {
                if ((flagA == 1) && (byteA == 0)) {
                    // This posts the stop task once through CanbusKeys.postRunnable instead of
                    // adding it to the 100 ms list, then sets the counter to 5 and turns screen
                    // option 8192 on.
                    CanbusKeys.postRunnable(mUpdateRightSideVIew);
                    Righttime = 5;
                    Lefttime = 0;
                    LeftRighttime = 0;
                    if (CanbusFactory.isCamera360Enabled()) {
                        ModuleMain.getInstance().turnOptions(8192, true);
                    }
                } else if (Righttime == 5) {
                    // While no new press arrives but Righttime is still 5, the same stop task is
                    // re-armed rather than posted again.
                    HandlerAnalysis.add100msTick(mUpdateRightSideVIew);
                }

                if ((byteA == 1) && (flagA == 0)) {
                    CanbusKeys.postRunnable(mUpdateLeftSideVIew);
                    Lefttime = 5;
                    Righttime = 0;
                    LeftRighttime = 0;
                    if (CanbusFactory.isCamera360Enabled()) {
                        ModuleMain.getInstance().turnOptions(4096, true);
                    }
                } else if (Lefttime == 5) {
                    HandlerAnalysis.add100msTick(mUpdateLeftSideVIew);
                }

                // This branch runs last, so flagB = 1 overrides either single press above and
                // zeroes the Righttime or Lefttime it just set.
                if (((byteA == 1) && (flagA == 1)) || (flagB == 1)) {
                    CanbusKeys.postRunnable(mUpdateLeftRightSideVIew);
                    LeftRighttime = 5;
                    Righttime = 0;
                    Lefttime = 0;
                    if (CanbusFactory.isCamera360Enabled()) {
                        HandlerMain.update(139, new int[]{1});
                    }
                } else if (LeftRighttime == 5) {
                    HandlerAnalysis.add100msTick(mUpdateLeftRightSideVIew);
                }

                // byteA is compared with the left flag and flagA with the right flag; the stored
                // flags come from the counters, so a side armed here stores 1 while its counter
                // reads 5.
                if ((DataMain.sLeftlight != byteA) || (DataMain.sRightlight != flagA)) {
                    DataMain.sLeftlight = Lefttime == 0 ? 0 : 1;
                    DataMain.sRightlight = Righttime == 0 ? 0 : 1;
                    DataMain.sLeftRightlight = LeftRighttime == 0 ? 0 : 1;
                    EventMain.NE_LEFTRIGHT_LIGHT.onNotify();
                }
            }
        }
    }

    /**
     * Sends the sendReadingFrame frame first, then a radio or DVD frame; every other app id sends
     * zeroed 194 and 195 frames.
     */
    public static void sendDisplayState() {
        sendReadingFrame();
        switch (DataMain.sAppId) {
            case 1: {
                int[] pkt = new int[6];
                pkt[0] = 194;
                pkt[1] = 4;
                switch (DataRadio.sBand) {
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

                pkt[3] = DataRadio.sFreq & 255;
                pkt[4] = DataRadio.sFreq >> 8 & 255;
                // The raw DataRadio.sChannel is sent without offset removal or slot mapping, and
                // only a value of exactly 0 is replaced by 6.
                pkt[5] = DataRadio.sChannel;
                if (pkt[5] == 0) {
                    pkt[5] = 6;
                }

                int[] mcuPkt = new int[7];
                mcuPkt[0] = 227;

                for (int i = 0; i < pkt.length; ++i) {
                    mcuPkt[i + 1] = pkt[i];
                }

                ToolkitDev.writeMcu(mcuPkt);
                break;
            }
            case 4: {
                // DVD: 195 frame with total then current track, unmasked. Minutes are the total
                // seconds / 60 without removing hours, so 3725 s sends 62 and 5.
                int[] pt = new int[8];
                pt[0] = 195;
                pt[1] = 6;
                pt[2] = DataDvd.sTotalTrack;
                pt[3] = DataDvd.sPlayTrack;
                int seconds = DataDvd.sPlayTime;
                pt[6] = seconds / 60;
                pt[7] = seconds % 60;
                int[] pt1 = new int[9];
                pt1[0] = 227;

                for (int i = 0; i < pt.length; ++i) {
                    pt1[i + 1] = pt[i];
                }

                ToolkitDev.writeMcu(pt1);
                break;
            }
            // The default case sends two zeroed frames, 194 with four payload bytes and 195 with
            // six.
            default:
                ToolkitDev.writeMcu(227, 194, 4, 0, 0, 0, 0);
                ToolkitDev.writeMcu(227, 195, 6, 0, 0, 0, 0, 0, 0);
        }

    }

    /**
     * Writes byte 2: radio gives 1 for bands 0 and 1 and 0 for 65536 to 65538; DVD device types 1
     * and 3 give 2 and type 2 gives 3; ids without a case give 31.
     */
    public static void setModeCode(int[] pkt) {
        if (pkt != null && pkt.length >= 3) {
            switch (DataMain.sAppId) {
                case 1:
                    switch (DataRadio.sBand) {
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
                    if (DataDvd.sDeviceType == 1) {
                        pkt[2] = 2;
                    } else if (DataDvd.sDeviceType == 2) {
                        pkt[2] = 3;
                    } else if (DataDvd.sDeviceType == 3) {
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

    /**
     * Runs when queryTask runs; it sends the sendSourceFrame2 frame.
     */
    public static void refreshStatus() {
        sendSourceFrame2();
    }

    /**
     * 130 frame (length 8) with bytes 2 and 3 from fillModeFlags; radio adds the band code at
     * index 4, the frequency low byte first at 5 and 6 and the preset slot at 7.
     */
    public static void sendAlarmSettings() {
        int[] setstatus = new int[10];
        setstatus[0] = 130;
        setstatus[1] = 8;
        fillModeFlags(setstatus);
        if (DataMain.sAppId == 1) {
            int tempVal = DataRadio.sChannel;
            if (DataRadio.sBand == 65536) {
                if (tempVal >= 65536) {
                    tempVal -= 65536;
                }

                setstatus[4] = 1;
            } else if (DataRadio.sBand == 65537) {
                if (tempVal >= 65536) {
                    tempVal -= 65536;
                }

                setstatus[4] = 2;
            } else if (DataRadio.sBand == 65538) {
                if (tempVal >= 65536) {
                    tempVal -= 65536;
                }

                setstatus[4] = 3;
            } else if (DataRadio.sBand == 0) {
                setstatus[4] = 17;
            } else if (DataRadio.sBand == 1) {
                setstatus[4] = 18;
            }

            setstatus[5] = DataRadio.sFreq & 255;
            setstatus[6] = DataRadio.sFreq >> 8 & 255;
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

        ToolkitDev.writeMcu(solidata);
    }

    /**
     * Writes byte 2: radio 1, DVD device types 1, 2, 3 give 2, 4, 5, apps 8 and 10 give 5, and
     * every other id gives 3. sendConfigFrame2 builds on it.
     */
    public static void setTypeCode(int[] pkt) {
        if (pkt != null && pkt.length >= 3) {
            switch (DataMain.sAppId) {
                case 1:
                    pkt[2] = 1;
                    break;
                case 2:
                case 3:
                case 6:
                    pkt[2] = 3;
                    break;
                case 4:
                    if (DataDvd.sDeviceType == 1) {
                        pkt[2] = 2;
                    } else if (DataDvd.sDeviceType == 2) {
                        pkt[2] = 4;
                    } else if (DataDvd.sDeviceType == 3) {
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
                    pkt[2] = 3;
            }
        }
    }

    /**
     * Runs when resetTask runs; it sends the sendScaledLevel frame.
     */
    public static void refreshDisplay() {
        sendScaledLevel();
    }

    /**
     * 132 frame (length 5) built on fillFlagByte, which for radio has already packed the preset
     * and band into byte 4; radio then writes the frequency high byte first into bytes 5 and 6.
     */
    public static void sendTimeSetting() {
        int[] fresh3pkt = new int[7];
        fresh3pkt[0] = 132;
        fresh3pkt[1] = 5;
        fillFlagByte(fresh3pkt);
        switch (DataMain.sAppId) {
            case 1:
                fresh3pkt[5] = DataRadio.sFreq >> 8 & 255;
                fresh3pkt[6] = DataRadio.sFreq & 255;
                break;
            case 4:
                // DVD flags in byte 3: 16 when the play state is 3 or 1, otherwise 1, plus 4 when
                // random is on and 2 when repeat is on; a new array leaves byte 3 at 0 before
                // these ORs.
                if (DataDvd.sPlayState == 3 || DataDvd.sPlayState == 1) {
                    fresh3pkt[3] |= 16;
                } else {
                    fresh3pkt[3] |= 1;
                }

                if (DataDvd.sRandom != 0) {
                    fresh3pkt[3] |= 4;
                }

                if (DataDvd.sRepState != 0) {
                    fresh3pkt[3] |= 2;
                }

                fresh3pkt[4] = DataDvd.sPlayTrack;
                // Byte 5 is 192 OR the track bits above bit 8 shifted to bit 6 OR the seconds in
                // the low six bits: track 300 at 125 s gives 192 | 64 | 5 = 197, and byte 6 gets 2
                // minutes.
                fresh3pkt[5] = 192 | DataDvd.sPlayTrack >> 8 << 6 | DataDvd.sPlayTime % 3600 % 60 & 63;
                fresh3pkt[6] = DataDvd.sPlayTime % 3600 / 60;
                break;
            case 8:
            case 10:
                fresh3pkt[4] = DataMain.sTrack;
                fresh3pkt[5] = (192 | DataMain.sTrack >> 8 << 6 | DataMain.sPlayTime % 3600 % 60 & 63);
                fresh3pkt[6] = DataMain.sPlayTime % 3600 / 60;
        }

        int[] cmdTimePkt = new int[8];
        cmdTimePkt[0] = 227;

        for (int i = 0; i < fresh3pkt.length; ++i) {
            cmdTimePkt[i + 1] = fresh3pkt[i];
        }

        ToolkitDev.writeMcu(cmdTimePkt);
    }

    /**
     * Defaults bytes 2 and 3 to 7 and 48 and then overrides per app id; ids 5 and 11 to 14 keep
     * the defaults, and app 4 falls through into that case after setting its pair, so a DVD device
     * type outside 1..3 also keeps 7, 48.
     */
    public static void setSymbolCode(int[] pkt) {
        if (pkt != null && pkt.length >= 3) {
            pkt[2] = 7;
            pkt[3] = 48;
            switch (DataMain.sAppId) {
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
                    if (DataDvd.sDeviceType == 1) {
                        pkt[2] = 2;
                        pkt[3] = 19;
                    } else if (DataDvd.sDeviceType == 2) {
                        pkt[2] = 9;
                        pkt[3] = 19;
                    } else if (DataDvd.sDeviceType == 3) {
                        pkt[2] = 8;
                        pkt[3] = 17;
                    }
                case 5:
                case 11:
                case 12:
                case 13:
                case 14:
                    break;
                // App 6 changes only byte 2: 3 when DataTv.sTvType is 1 and 10 otherwise, leaving
                // byte 3 at 48.
                case 6:
                    if (DataTv.sTvType == 1) {
                        pkt[2] = 3;
                    } else {
                        pkt[2] = 10;
                    }
                    break;
                case 7:
                    pkt[2] = 6;
                    pkt[3] = 18;
                    break;
                // Apps 8 and 10 send 8 with 19 when DataCustomer.sCustomerId is 11 and with 255
                // for every other customer.
                case 8:
                case 10:
                    if (DataCustomer.sCustomerId == 11) {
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

    /**
     * Starts at 10. For customer id 21, only values 1 to 7 give 0 and everything else stays 10;
     * for other customers any non-zero value gives baseVal * 10 / 8 - 1, so 8 gives 9, 4 gives 4
     * and 1 gives 0.
     */
    public static int computeLevel(int baseVal) {
        int level = 10;
        if (DataCustomer.sCustomerId == 21) {
            if (baseVal != 0 && baseVal < 8) {
                level = 0;
            }
        } else if (baseVal != 0) {
            level = baseVal * 10 / 8 - 1;
        }

        return level;
    }

    /**
     * 192 frame (length 6) with bytes 2 and 3 from fillDisplayCode. Radio sends BCD digits; DVD
     * and apps 8 and 10 send track and total as high/low pairs in bytes 4 to 7.
     */
    public static void sendDataRecord() {
        int[] dataArr = new int[8];
        dataArr[0] = 192;
        dataArr[1] = 6;
        fillDisplayCode(dataArr);
        int[] cmdDataPkt;
        switch (DataMain.sAppId) {
            case 1:
                int tempVal = DataRadio.sChannel;
                int upper;
                int minute;
                int prefix;
                // In the 65536 to 65538 bands the frequency splits into a ten-thousands prefix, a
                // hundreds part and the last two digits: 10150 gives 1, 1 and 50, and 9810 gives
                // 0, 98 and 10. Other bands split into value / 100 and value % 100 with prefix 0.
                if (DataRadio.sBand >= 65536 && DataRadio.sBand <= 65538) {
                    upper = DataRadio.sFreq % 10000 / 100;
                    minute = DataRadio.sFreq % 10000 % 100;
                    prefix = DataRadio.sFreq >= 10000 ? DataRadio.sFreq / 10000 : 0;
                    if (tempVal >= 65536) {
                        tempVal -= 65536;
                    }
                } else {
                    upper = DataRadio.sFreq / 100;
                    minute = DataRadio.sFreq % 100;
                    prefix = 0;
                }

                // Bytes 5 and 6 hold the two parts as BCD: 98 and 10 become 0x98 and 0x10.
                dataArr[5] = toBcd(upper);
                dataArr[6] = toBcd(minute);
                int preset = tempVal % 6;
                // a non-zero multiple of six is sent as preset 6
                dataArr[4] = toBcd((prefix << 3 | (preset != 0 || tempVal == 0 ? preset : 6)) & 255);
                break;
            // DVD and apps 8 and 10 send current and total track as high/low pairs, so the two
            // layouts differ from the radio BCD form.
            case 4:
                dataArr[4] = DataDvd.sPlayTrack >> 8 & 255;
                dataArr[5] = DataDvd.sPlayTrack & 255;
                dataArr[6] = DataDvd.sTotalTrack >> 8 & 255;
                dataArr[7] = DataDvd.sTotalTrack & 255;
                break;
            case 8:
            case 10:
                dataArr[4] = DataMain.sTrack >> 8 & 255;
                dataArr[5] = DataMain.sTrack & 255;
                dataArr[6] = DataMain.sTrackCnt >> 8 & 255;
                dataArr[7] = DataMain.sTrackCnt & 255;
        }

        cmdDataPkt = new int[9];
        cmdDataPkt[0] = 227;

        for (int i = 0; i < dataArr.length; ++i) {
            cmdDataPkt[i + 1] = dataArr[i];
        }

        ToolkitDev.writeMcu(cmdDataPkt);
    }

    /**
     * Needs at least seven elements. Fills index 2 to the end with spaces (32), then writes an
     * ASCII label of up to five letters at index 2; ids without a case, radio bands outside both
     * groups and DVD types outside 1..3 leave only spaces. sendDisplayInfo builds on it.
     */
    public static void fillNameBytes(int[] pkt) {
        if (pkt != null && pkt.length >= 7) {
            for (int i = 2; i < pkt.length; ++i) {
                pkt[i] = 32;
            }

            switch (DataMain.sAppId) {
                case 1:
                    switch (DataRadio.sBand) {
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
                    if (DataDvd.sDeviceType == 1) {
                        pkt[2] = 68;
                        pkt[3] = 86;
                        pkt[4] = 68;
                    } else if (DataDvd.sDeviceType == 2) {
                        pkt[2] = 83;
                        pkt[3] = 86;
                    } else if (DataDvd.sDeviceType == 3) {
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

    /**
     * 130 frame (length 4) with byte 2 from fillModeCode3; bytes 3 and 4 carry a 16-bit value high
     * byte first and byte 5 stays 0.
     */
    public static void sendSettings() {
        int[] lightPkt = new int[6];
        lightPkt[0] = 130;
        lightPkt[1] = 4;
        fillModeCode3(lightPkt);
        int tempValue;
        switch (DataMain.sAppId) {
            case 1:
                // In the 65536 to 65538 bands the frequency is divided by 10 first: 9810 sends 981
                // as 3 and 213. Other bands send the raw value.
                if (DataRadio.sBand >= 65536 && DataRadio.sBand <= 65538) {
                    tempValue = DataRadio.sFreq / 10;
                    lightPkt[3] = tempValue >> 8 & 255;
                    lightPkt[4] = tempValue & 255;
                } else {
                    lightPkt[3] = DataRadio.sFreq >> 8 & 255;
                    lightPkt[4] = DataRadio.sFreq & 255;
                }
                break;
            case 4:
                lightPkt[3] = DataDvd.sPlayTrack >> 8 & 255;
                lightPkt[4] = DataDvd.sPlayTrack & 255;
                break;
            case 6:
                lightPkt[3] = DataTv.sChannel >> 8 & 255;
                lightPkt[4] = DataTv.sChannel & 255;
                break;
            case 8:
            case 10:
                lightPkt[3] = DataMain.sTrack >> 8 & 255;
                lightPkt[4] = DataMain.sTrack & 255;
        }

        int[] lightPkt2 = new int[7];
        lightPkt2[0] = 227;

        for (int i = 0; i < lightPkt.length; ++i) {
            lightPkt2[i + 1] = lightPkt[i];
        }

        ToolkitDev.writeMcu(lightPkt2);
    }

    /**
     * Writes bytes 1 and 2, the length byte and a code, for arrays of at least three elements. App
     * 2 writes neither, leaving zeros in a new array; app 0 and ids without a case give 1, 4, and
     * radio gives 5, 1.
     */
    public static void setUnitCode(int[] pkt) {
        if (pkt != null && pkt.length >= 3) {
            switch (DataMain.sAppId) {
                case 0:
                default:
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
                    if (DataDvd.sDeviceType == 1) {
                        pkt[1] = 4;
                        pkt[2] = 8;
                    } else if (DataDvd.sDeviceType == 2) {
                        pkt[1] = 4;
                        pkt[2] = 8;
                    } else if (DataDvd.sDeviceType == 3) {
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

    /**
     * Sends the sendModeRequest frame first, then a frame for radio, DVD or apps 8 and 10; every
     * other id sends only the first frame.
     */
    public static void sendDateTime() {
        sendModeRequest();

        int[] timPkt;
        int preset;
        switch (DataMain.sAppId) {
            case 1:
                timPkt = new int[7];
                int day = DataRadio.sChannel;
                timPkt[0] = 131;
                timPkt[1] = 5;
                switch (DataRadio.sBand) {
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
                        timPkt[2] = 2;
                        if (day >= 65536) {
                            day -= 65536;
                        }
                }

                timPkt[3] = DataRadio.sFreq >> 8 & 255;
                timPkt[4] = DataRadio.sFreq & 255;
                preset = day % 6;
                if (preset == 0 && day != 0) {
                    timPkt[5] = 6;
                } else {
                    timPkt[5] = preset;
                }

                // Byte 6 is 128 while DataRadio.sStereo is non-zero and 0 otherwise.
                if (DataRadio.sStereo != 0) {
                    timPkt[6] |= 128;
                } else {
                    timPkt[6] &= 0;
                }

                int[] radioMcuPkt = new int[8];
                radioMcuPkt[0] = 227;

                for (int i = 0; i < timPkt.length; ++i) {
                    radioMcuPkt[i + 1] = timPkt[i];
                }

                ToolkitDev.writeMcu(radioMcuPkt);
                break;
            // DVD frame: each count and time field passes through toBcd, so each byte holds two
            // decimal digits: track 123 gives 0x01 and 0x23, and 3725 s gives 0x01, 0x02 and 0x05
            // for hours, minutes and seconds.
            case 4:
                int[] timPkt1 = new int[14];
                timPkt1[0] = 132;
                timPkt1[1] = 12;
                timPkt1[6] = toBcd(DataDvd.sPlayTrack / 100);
                timPkt1[7] = toBcd(DataDvd.sPlayTrack % 100);
                timPkt1[8] = toBcd(DataDvd.sPlayTime / 3600);
                timPkt1[9] = toBcd(DataDvd.sPlayTime % 3600 / 60);
                timPkt1[10] = toBcd(DataDvd.sPlayTime % 3600 % 60);
                timPkt1[11] = 255;
                timPkt1[12] = toBcd(DataDvd.sTotalTrack / 100);
                timPkt1[13] = toBcd(DataDvd.sTotalTrack % 100);
                int[] dvdMcuPkt = new int[15];
                dvdMcuPkt[0] = 227;

                for (int i = 0; i < timPkt1.length; ++i) {
                    dvdMcuPkt[i + 1] = timPkt1[i];
                }

                ToolkitDev.writeMcu(dvdMcuPkt);
                break;
            case 8:
            case 10:
                // Apps 8 and 10: 133 frame (length 11) with track, track count and play time in
                // BCD at indexes 5 to 11 and 255 last; indexes 2 to 4 stay 0.
                int[] timPkt2 = new int[13];
                timPkt2[0] = 133;
                timPkt2[1] = 11;
                timPkt2[5] = toBcd(DataMain.sTrack / 100);
                timPkt2[6] = toBcd(DataMain.sTrack % 100);
                timPkt2[7] = toBcd(DataMain.sTrackCnt / 100);
                timPkt2[8] = toBcd(DataMain.sTrackCnt % 100);
                timPkt2[9] = toBcd(DataMain.sPlayTime / 3600);
                timPkt2[10] = toBcd(DataMain.sPlayTime % 3600 / 60);
                timPkt2[11] = toBcd(DataMain.sPlayTime % 3600 % 60);
                timPkt2[12] = 255;
                int[] dateMcuPkt = new int[14];
                dateMcuPkt[0] = 227;

                for (int i = 0; i < timPkt2.length; ++i) {
                    dateMcuPkt[i + 1] = timPkt2[i];
                }

                ToolkitDev.writeMcu(dateMcuPkt);
        }

    }

    /**
     * Writes byte 2: 1 for radio, 5 for app 2, 11 for app 3, 8 for apps 4, 7, 8 and 10, and 0 for
     * apps 5, 6 and every id without a case.
     */
    public static void setSourceCode(int[] pkt) {
        if (pkt != null && pkt.length >= 3) {
            switch (DataMain.sAppId) {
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

    // Builds the frames sent to the MCU; every frame is sent with a leading 0xE3.

    static public boolean pending = false;
    static public boolean active = false;
    static public int counter = 0;

    /**
     * 130 frame (length 4): byte 2 from fillModeCode, bytes 3 and 4 a high/low pair per app id,
     * and byte 5 left 0. Radio divides by 10 in the 65536 to 65538 bands, as sendSettings does, so
     * 9810 sends 3 and 213.
     */
    public static void sendStatusFrame() {
        int[] toSend = new int[6];
        toSend[0] = 130;
        toSend[1] = 4;
        fillModeCode(toSend);
        switch (DataMain.sAppId){
            case 1:
                if(((DataRadio.sBand>=65536)&&(DataRadio.sBand<=65538))){

                    toSend[3] = (DataRadio.sFreq/10>>8)&0xFF;
                    toSend[4] = (DataRadio.sFreq/10)&0xFF;
                }else{
                    toSend[3] = (DataRadio.sFreq>>8)&0xFF;
                    toSend[4] = DataRadio.sFreq&0xFF;
                }
                break;
            case 4:
                toSend[3] = (DataDvd.sPlayTrack>>8)&0xFF;
                toSend[4] = DataDvd.sPlayTrack&0xFF;
                break;
            case 6:
                toSend[3] = 0;
                // The temperature value is sent unmasked, and only when DataTv.sTvType is 1;
                // otherwise 0.
                toSend[4] = (DataTv.sTvType ==1)?DataTv.sChannel:0;
                break;
            case 8:
                toSend[3] = (DataMain.sTrack>>8)&0xFF;
                toSend[4] = (DataMain.sTrack)&0xFF;
                break;
            case 10:
                toSend[3] = (DataMain.sTrack>>8)&0xFF;
                toSend[4] = (DataMain.sTrack)&0xFF;
                break;
        }
        int[] statusFrameNew = new int[7];
        statusFrameNew[0] = 0xE3;

        for(int i = 0; i < 6; i++){
            statusFrameNew[i+1] = toSend[i];
        }
        ToolkitDev.writeMcu(statusFrameNew);
    }

    /**
     * value * 10 / 253 in integer math: 253 gives 10, 126 gives 4 and 25 gives 0.
     */
    public static int scaleValue2(int value) {
        return value * 10 / 253;
    }

    /**
     * Writes bytes 2 and 3 for arrays of at least four elements: 1, 1 for radio, 5, 0 for app 2,
     * 11, 0 for app 3, 0, 0 for ids without a case, and 8, 0 for the other listed ids; DVD device
     * types outside 1..3 leave both bytes. sendModeTimer builds on it.
     */
    public static void fillModeBytes(int[] arr) {
        if (arr != null && arr.length >= 4) {
            switch (DataMain.sAppId) {
                case 1:
                    arr[2] = 0x01;
                    arr[3] = 0x01;
                    break;
                case 2:
                    arr[2] = 0x05;
                    arr[3] = 0x00;
                    break;
                case 3:
                    arr[2] = 0x0B;
                    arr[3] = 0x00;

                    break;
                case 4:
                    if(DataDvd.sDeviceType==1){
                        arr[2] = 0x08;
                        arr[3] = 0x00;

                    }else if(DataDvd.sDeviceType==2){
                        arr[2] = 0x08;
                        arr[3] = 0x00;
                    }else if(DataDvd.sDeviceType==3){
                        arr[2] = 0x08;
                        arr[3] = 0x00;
                    }
                    break;
                case 5:
                    arr[2] = 0x08;
                    arr[3] = 0x00;
                    break;
                case 6:
                    arr[2] = 0x08;
                    arr[3] = 0x00;
                    break;
                case 7:
                    arr[2] = 0x08;
                    arr[3] = 0x00;
                    break;
                case 8:
                    arr[2] = 0x08;
                    arr[3] = 0x00;
                    break;
                case 10:
                    arr[2] = 0x08;
                    arr[3] = 0x00;
                    break;
                default:
                    arr[2] = 0x00;
                    arr[3] = 0x00;
                    break;
            }

        }
    }

    /**
     * 144 frame of 33 bytes (length 31) with byte 2 from fillSourceType; text characters sit at
     * even indexes 4, 6, 8 and onward, and the odd indexes stay 0, so each character is followed
     * by a zero byte.
     */
    public static void sendTextFrame() {
        int[] toSend = new int[33];
        toSend[0] = 144;
        toSend[1] = 31;
        fillSourceType(toSend);
        switch (DataMain.sAppId){
            case 1:
                if (DataRadio.sBand == 65536) {
                    toSend[4]='F';
                    toSend[6]='1';
                } else if (DataRadio.sBand == 65537) {
                    toSend[4]='F';
                    toSend[6]='2';
                } else if (DataRadio.sBand == 65538) {
                    toSend[4]='F';
                    toSend[6]='3';
                } else if (DataRadio.sBand == 0) {
                    toSend[4]='A';
                    toSend[6]='1';
                } else if (DataRadio.sBand == 1) {
                    toSend[4]='A';
                    toSend[6]='2';
                }
                toSend[8]=' ';
                // The 65536 to 65538 bands print five digits with a point before the last two,
                // starting with sFreq / 10000 even when it is 0, so 9810 prints 098.10. Other
                // bands print four digits and a three-letter unit.
                if ((DataRadio.sBand >= 65536)&&(DataRadio.sBand <= 65538)) {
                    toSend[10]=(DataRadio.sFreq/10000)+'0';
                    toSend[12]=((DataRadio.sFreq/1000)%10)+'0';
                    toSend[14]=((DataRadio.sFreq/100)%10)+'0';
                    toSend[16]='.';
                    toSend[18]=((DataRadio.sFreq/10)%10)+'0';
                    toSend[20]=((DataRadio.sFreq)%10)+'0';
                    toSend[22]='M';
                    toSend[24]='h';
                    toSend[26]='z';
                } else {
                    toSend[10]=(DataRadio.sFreq/1000)%10+'0';
                    toSend[12]=((DataRadio.sFreq/100)%10)+'0';
                    toSend[14]=((DataRadio.sFreq/10)%10)+'0';
                    toSend[16]=((DataRadio.sFreq)%10)+'0';
                    toSend[18]='K';
                    toSend[20]='h';
                    toSend[22]='z';
                }
                break;
            case 8:
            case 10:
                toSend[4]='M';
                toSend[6]='P';
                toSend[8]='3';
                toSend[10]=' ';
                // Minutes and seconds print as three digits each with hours dropped, so 3725 s
                // prints 002:005.
                toSend[12]=(DataMain.sPlayTime%3600)/60/100+'0';
                toSend[14]=((DataMain.sPlayTime%3600)/60/10)%10+'0';
                toSend[16]=(DataMain.sPlayTime%3600)/60%10+'0';
                toSend[18]=':';
                toSend[20]=((DataMain.sPlayTime%3600)%60)/100+'0';
                toSend[22]=(((DataMain.sPlayTime%3600)%60)/10)%10+'0';
                toSend[24]=((DataMain.sPlayTime%3600)%60)%10+'0';
                break;
            case 13:
                toSend[4]='C';
                toSend[6]=' ';
                toSend[8]='D';
                break;
            // DVD device types 1, 2 and 3 pick a three-character label, then the same three-digit
            // minutes and seconds as the track case; a type outside 1..3 leaves the label bytes at
            // 0.
            case 4:
                if(DataDvd.sDeviceType==1){
                    toSend[4]='D';
                    toSend[6]='V';
                    toSend[8]='D';
                }else if(DataDvd.sDeviceType==2){
                    toSend[4]='S';
                    toSend[6]='D';
                    toSend[8]=' ';
                }else if(DataDvd.sDeviceType==3){
                    toSend[4]='M';
                    toSend[6]='P';
                    toSend[8]='3';
                }
                toSend[10]=' ';
                toSend[12]=(DataDvd.sPlayTime % 3600)/60/100+'0';
                toSend[14]=(DataDvd.sPlayTime % 3600)/60/10%10+'0';
                toSend[16]=(DataDvd.sPlayTime % 3600)/60%10+'0';
                toSend[18]=':';
                toSend[20]=(DataDvd.sPlayTime % 3600)%60/100+'0';
                toSend[22]=(DataDvd.sPlayTime % 3600)%60/10%10+'0';
                toSend[24]=(DataDvd.sPlayTime % 3600)%60%10+'0';
                break;
            case 5:
                toSend[4]='A';
                toSend[6]='U';
                toSend[8]='X';
                break;
            case 6:
                // This app id puts the raw temperature value in byte 4 instead of a character. It
                // is 0 unless DataTv.sTvType is 1.
                toSend[3] = 0;
                toSend[4] = (DataTv.sTvType ==1)?DataTv.sChannel:0;
                break;
        }
        int[] textFrame = new int[34];
        textFrame[0] = 0xE3;
        for(int i = 0; i < 33; i++){
            textFrame[i+1] = toSend[i];
        }
        ToolkitDev.writeMcu(textFrame);
    }

    /**
     * Writes bytes 2 and 3 for arrays of at least four elements. Apps 4 to 7 and radio bands
     * outside both groups leave them unchanged, which in sendBlankAndReset means the space fill
     * (32) goes out; radio bands 0 and 1 give 1, 29.
     */
    public static void fillStateBytes(int[] data) {
        if (data != null && data.length >= 4) {
            switch (DataMain.sAppId) {
                case 1:
                    if (DataRadio.sBand == 0||DataRadio.sBand == 1) {
                        data[2] = 0x01;
                        data[3] = 29;
                    } else {
                        switch (DataRadio.sBand) {
                            case 65536:
                                data[2] = 0x01;
                                data[3] = 0x00;
                                break;
                            case 65537:
                                data[2] = 0x01;
                                data[3] = 0x00;
                                break;
                            case 65538:
                                data[2] = 0x01;
                                data[3] = 0x00;
                                break;
                        }
                    }
                    break;
                case 2:
                case 3:
                    data[2] = 0x0B;
                    data[3] = 0x00;
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                    break;
                case 8:
                case 10:
                    data[2] = 0x08;
                    data[3] = 0x00;
                    break;
                default:
                    data[2] = 0x00;
                    data[3] = 0x00;
                    break;
            }

        }
    }

    /**
     * Same two-bytes-per-character text layout as sendTextFrame but 35 bytes (length 33) with byte
     * 2 from fillSourceTypeOrNone; radio and apps 8 and 10 also append a 16-bit value high byte
     * first at indexes 33 and 34.
     */
    public static void sendFullFrame() {
        int[] toSend = new int[35];
        toSend[0] = 144;
        toSend[1] = 33;
        fillSourceTypeOrNone(toSend);
        switch (DataMain.sAppId){
            case 1:
                if (DataRadio.sBand == 65536) {
                    toSend[4]='F';
                    toSend[6]='M';
                    toSend[8]='1';
                } else if (DataRadio.sBand == 65537) {
                    toSend[4]='F';
                    toSend[6]='M';
                    toSend[8]='2';
                } else if (DataRadio.sBand == 65538) {
                    toSend[4]='F';
                    toSend[6]='M';
                    toSend[8]='3';
                } else if (DataRadio.sBand == 0) {
                    toSend[4]='A';
                    toSend[6]='M';
                    toSend[8]='1';
                } else if (DataRadio.sBand == 1) {
                    toSend[4]='A';
                    toSend[6]='M';
                    toSend[8]='2';
                }
                toSend[10]=' ';
                if ((DataRadio.sBand >= 65536)&&(DataRadio.sBand <= 65538)) {
                    toSend[12]=(DataRadio.sFreq/10000)+'0';
                    toSend[14]=((DataRadio.sFreq/1000)%10)+'0';
                    toSend[16]=((DataRadio.sFreq/100)%10)+'0';
                    toSend[18]='.';
                    toSend[20]=((DataRadio.sFreq/10)%10)+'0';
                    toSend[22]=((DataRadio.sFreq)%10)+'0';
                    toSend[24]='M';
                    toSend[26]='h';
                    toSend[28]='z';
                } else {
                    toSend[12]=(DataRadio.sFreq/1000)%10+'0';
                    toSend[14]=((DataRadio.sFreq/100)%10)+'0';
                    toSend[16]=((DataRadio.sFreq/10)%10)+'0';
                    toSend[18]=((DataRadio.sFreq)%10)+'0';
                    toSend[20]='K';
                    toSend[22]='h';
                    toSend[24]='z';
                }
                // The trailing radio value is the frequency divided by 10 in the 65536 to 65538
                // bands (9810 gives 3, 213) and the raw frequency otherwise.
                if ((DataRadio.sBand>=65536)&&(DataRadio.sBand<=65538)) {
                    toSend[33]=(DataRadio.sFreq/10>>8)&0xFF;
                    toSend[34]=(DataRadio.sFreq/10)&0xFF;
                } else {
                    toSend[33]=(DataRadio.sFreq>>8)&0xFF;
                    toSend[34]=(DataRadio.sFreq)&0xFF;
                }
                break;
            case 5:
                toSend[4]='A';
                toSend[6]='U';
                toSend[8]='X';
                break;
            case 13:
                toSend[4]='C';
                toSend[6]='D';
                break;
            case 3:
                toSend[4]='B';
                toSend[6]='T';
                toSend[8]=' ';
                toSend[10]='M';
                toSend[12]='u';
                toSend[14]='s';
                toSend[16]='i';
                toSend[18]='c';
                break;
            case 2:
                toSend[4]='B';
                toSend[6]='T';
                toSend[8]=' ';
                toSend[10]='P';
                toSend[12]='h';
                toSend[14]='o';
                toSend[16]='n';
                toSend[18]='e';
                break;
            case 4:
                if(DataDvd.sDeviceType==1){
                    toSend[4]='D';
                    toSend[6]='V';
                    toSend[8]='D';
                }else if(DataDvd.sDeviceType==2){
                    toSend[4]='S';
                    toSend[6]='D';
                    toSend[8]=' ';
                }else if(DataDvd.sDeviceType==3){
                    toSend[4]='U';
                    toSend[6]='S';
                    toSend[8]='B';
                }
                toSend[10]=' ';
                toSend[12]=(DataDvd.sPlayTime % 3600)/60/100+'0';
                toSend[14]=(DataDvd.sPlayTime % 3600)/60/10%10+'0';
                toSend[16]=(DataDvd.sPlayTime % 3600)/60%10+'0';
                toSend[18]=':';
                toSend[20]=(DataDvd.sPlayTime % 3600)%60/100+'0';
                toSend[22]=(DataDvd.sPlayTime % 3600)%60/10%10+'0';
                toSend[24]=(DataDvd.sPlayTime % 3600)%60%10+'0';
                break;
            case 8:
                toSend[4]='M';
                toSend[6]='P';
                toSend[8]='3';
                toSend[10]=' ';
                toSend[12]=(DataMain.sPlayTime%3600)/60/100+'0';
                toSend[14]=((DataMain.sPlayTime%3600)/60/10)%10+'0';
                toSend[16]=(DataMain.sPlayTime%3600)/60%10+'0';
                toSend[18]=':';
                toSend[20]=((DataMain.sPlayTime%3600)%60)/100+'0';
                toSend[22]=(((DataMain.sPlayTime%3600)%60)/10)%10+'0';
                toSend[24]=((DataMain.sPlayTime%3600)%60)%10+'0';
                toSend[33]=(DataMain.sTrack>>8)&0xFF;
                toSend[34]=(DataMain.sTrack)&0xFF;
                break;
            case 10:
                toSend[4]='M';
                toSend[6]='P';
                toSend[8]='3';
                toSend[10]=' ';
                toSend[12]=(DataMain.sPlayTime%3600)/60/100+'0';
                toSend[14]=((DataMain.sPlayTime%3600)/60/10)%10+'0';
                toSend[16]=(DataMain.sPlayTime%3600)/60%10+'0';
                toSend[18]=':';
                toSend[20]=((DataMain.sPlayTime%3600)%60)/100+'0';
                toSend[22]=(((DataMain.sPlayTime%3600)%60)/10)%10+'0';
                toSend[24]=((DataMain.sPlayTime%3600)%60)%10+'0';
                toSend[33]=(DataMain.sTrack>>8)&0xFF;
                toSend[34]=(DataMain.sTrack)&0xFF;
                break;
        }
        int[] fullsend = new int[36];
        fullsend[0] = 0xE3;
        for(int i = 0; i < 35; i++){
            fullsend[i+1] = toSend[i];
        }
        ToolkitDev.writeMcu(fullsend);
    }


    /**
     * 0xC0 frame (length 8) on top of fillCarTypeBytes. Radio: band code at 4, frequency low byte
     * first, raw channel at 7. Apps 3, 8 and 10 and DVD: 0, track, count, then hours, minutes and
     * seconds, all unmasked.
     */
    public static void sendInfoFrame() {
        int[] toSend = new int[10];
        toSend[0] = 0xC0;
        toSend[1] = 8;
        fillCarTypeBytes(toSend);
        switch (DataMain.sAppId){
            case 1:
                if (DataRadio.sBand == 65536) {
                    toSend[4]=1;
                } else if (DataRadio.sBand == 65537) {
                    toSend[4]=2;
                } else if (DataRadio.sBand == 65538) {
                    toSend[4]=3;
                } else if (DataRadio.sBand == 0) {
                    toSend[4]=17;
                } else if (DataRadio.sBand == 1) {
                    toSend[4]=18;
                }
                toSend[5]=DataRadio.sFreq&0xFF;
                toSend[6]=(DataRadio.sFreq>>8)&0xFF;
                toSend[7]=DataRadio.sChannel;
                break;
            case 3:
            case 8:
            case 10:
                toSend[4]=0;
                toSend[5]=DataMain.sTrack;
                toSend[6]=DataMain.sTrackCnt;
                toSend[7]=(DataMain.sPlayTime/3600);
                toSend[8]=((DataMain.sPlayTime%3600)/60);
                toSend[9]=(DataMain.sPlayTime%3600)%60;
                break;
            case 4:
                toSend[4]=0;
                toSend[5]=DataDvd.sPlayTrack;
                toSend[6]=DataDvd.sTotalTrack;
                toSend[7]=(DataDvd.sPlayTime/3600);
                toSend[8]=(DataDvd.sPlayTime%3600)/60;
                toSend[9]=(DataDvd.sPlayTime%3600)%60;
                break;

        }
        int[] infoFrameNew = new int[11];
        infoFrameNew[0] = 0xE3;

        for(int i = 0; i < 10; i++){
            infoFrameNew[i+1] = toSend[i];
        }

        ToolkitDev.writeMcu(infoFrameNew);
    }

    /**
     * Byte 2 is reset to 0, then 1 for radio, 9 for app 2, 2, 3 or 4 for DVD device types 1 to 3,
     * 7, 10 and 5 for apps 5, 6 and 7, and 2 for apps 8 and 10. sendTimerFrame builds on it.
     */
    public static void fillSourceBytes(int[] data) {
        if (data != null && data.length >= 3) {
            data[2] = 0x00;
            switch (DataMain.sAppId) {
                case 0:
                case 3:
                    break;
                case 1:
                    data[2] = 0x01;
                    break;
                case 2:
                    data[2] = 0x09;
                    break;
                case 4:
                    if (DataDvd.sDeviceType == 1) {
                        data[2] = 0x02;
                    } else if (DataDvd.sDeviceType == 2) {
                        data[2] = 0x03;
                    } else if (DataDvd.sDeviceType == 3) {
                        data[2] = 0x04;
                    }
                    break;
                case 5:
                    data[2] = 0x07;
                    break;
                case 6:
                    data[2] = 0x0A;
                    break;
                case 7:
                    data[2] = 0x05;
                    break;
                case 8:
                case 10:
                    data[2] = 0x02;
                    break;
                default:
                    data[2] = 0x00;
                    break;
            }
        }
    }

    /**
     * 0x82 frame (length 1): codes 1, 2, 3 and 4 for apps 1, 4, 5 and 7, and 8 for every other id.
     * sendTimeStatus sends it first.
     */
    public static void sendModeFrame2() {
        int[] toSend = new int[3];
        toSend[0] = 0x82;
        toSend[1] = 0x01;
        switch (DataMain.sAppId){

            case 1:
                toSend[2] = 1;
                break;
            case 2:
                toSend[2] = 8;
                break;
            case 4:
                toSend[2] = 2;
                break;
            case 5:
                toSend[2] = 3;
                break;
            case 6:
                toSend[2] = 8;
                break;
            case 7:
                toSend[2] = 4;
                break;
            case 8:
            case 10:
                toSend[2] = 8;
                break;
            default:
                toSend[2] = 8;
                break;
        }
        int[] moddeFrameNew = new int[4];
        moddeFrameNew[0] = 0xE3;

        for(int i = 0; i < 3; i++){
            moddeFrameNew[i+1] = toSend[i];
        }

        ToolkitDev.writeMcu(moddeFrameNew);

    }

    /**
     * Sends the sendLevelPacket frame first, then a track and time frame or a radio frame; ids
     * without a case send a zeroed 195 frame.
     */
    public static void sendLevelFrame2() {
        sendLevelPacket();
        switch (DataMain.sAppId){
            case 4:
                // DVD: total then current track as masked low bytes, two zeros, then minutes and
                // seconds: 3725 s gives 2 and 5.
                ToolkitDev.writeMcu(227, 195, 6, DataDvd.sTotalTrack&0xFF,DataDvd.sPlayTrack&0xFF, 0, 0, (DataDvd.sPlayTime%3600)/60, (DataDvd.sPlayTime%3600)%60);
                break;
            case 1:
                int[] frame10New = new int[7];
                frame10New[0] = 0xE3;
                frame10New[1] = 0xC2;
                frame10New[2] = 0x04;
                // Bands 0 and 1 give 0x10 and 65536 to 65538 give 0; any other band leaves the
                // byte at 0. The frequency follows low byte first.
                switch (DataRadio.sBand) {
                    case 0:
                        frame10New[3] = 0x10;
                        break;
                    case 1:
                        frame10New[3] = 0x10;
                        break;
                    case 65536:
                    case 65537:
                    case 65538:
                        frame10New[3] = 0x00;
                        break;
                    default:
                        break;
                }
                frame10New[4] = DataRadio.sFreq&0xFF;
                frame10New[5] = (DataRadio.sFreq>>8)&0xFF;
                // The slot comes from the raw channel without offset removal, and the zero check
                // after it turns 0 into 6 as well, so a non-negative channel always sends 1 to 6:
                // channel 0 sends 6 and channel 7 sends 1.
                frame10New[6] = DataRadio.sChannel % 6==0 && DataRadio.sChannel != 0 ? 6 : DataRadio.sChannel % 6;
                if (frame10New[6] == 0)
                    frame10New[6] = 6;

                ToolkitDev.writeMcu(frame10New);
                break;

            case 8:
            case 10:
                // Apps 8 and 10 send the track count first and the current track second, each
                // masked to a low byte.
                ToolkitDev.writeMcu(227, 195, 6, (DataMain.sTrackCnt)&0xFF,(DataMain.sTrack)&0xFF, 0, 0, (DataMain.sPlayTime%3600)/60, (DataMain.sPlayTime%3600)%60);
                break;
            default:
                ToolkitDev.writeMcu(227, 195, 6, 0, 0, 0, 0, 0, 0);
                break;
        }

    }

    /**
     * 0x86 frame (length 1): DVD gives 2 for device type 1 and 4 for any other type, and ids
     * without a case give 3. sendInitFrame, refreshStatus and queryTask reach this.
     */
    public static void sendSourceFrame2() {
        int[] toSend = new int[3];
        toSend[0] = 0x86;
        toSend[1] = 0x01;
        switch (DataMain.sAppId){
            case 1:
                toSend[2] = 1;
                break;
            case 2:
                toSend[2] = 5;
                break;
            case 3:
                toSend[2] = 7;
                break;
            case 4:
                if (DataDvd.sDeviceType == 1){
                    toSend[2] = 2;
                    break;
                }
                toSend[2] = 4;
                break;
            case 5:
                toSend[2] = 3;
                break;
            case 6:
                toSend[2] = 8;
                break;
            case 7:
                toSend[2] = 4;
                break;
            case 8:
            case 10:
                toSend[2] = 4;
                break;
            default:
                toSend[2] = 3;
                break;
        }
        int[] sourceFrame = new int[4];
        sourceFrame[0] = 0xE3;

        for(int i = 0; i < 3; i++){
            sourceFrame[i+1] = toSend[i];
        }

        ToolkitDev.writeMcu(sourceFrame);
    }

    // Builds command frames for the current source and passes them to the sender.


    public static void sendClockSetting() {
        // 132 frame (length 5) with byte 2 from fillModeByte; radio rewrites the header and packs
        // preset and band, while DVD and apps 8 and 10 pack track bits with seconds.
        int[] payload = new int[7];

        int idx = 0;
        payload[idx++] = 132;
        payload[idx++] = 5;

        fillModeByte(payload);

        switch (DataMain.sAppId) {
            case 1: {
                // idx restarts at 0 so the header is written again and byte 2 becomes 1 over the
                // fillModeByte value; byte 3 becomes 0.
                idx = 0;
                payload[idx++] = 132;
                payload[idx++] = 5;
                payload[idx++] = 1;
                payload[idx++] = 0;

                int level = DataRadio.sChannel;
                int mode = DataRadio.sBand;

                // presets of the 65536..65538 bands carry a 65536 offset
                if (mode == 65536) {
                    payload[4] = 0;
                    if (level >= 65536) {
                        level -= 65536;
                    }
                } else if (mode == 65537) {
                    payload[4] = 1;
                    if (level >= 65536) {
                        level -= 65536;
                    }
                } else if (mode == 65538) {
                    payload[4] = 2;
                    if (level >= 65536) {
                        level -= 65536;
                    }
                } else if (mode == 0) {
                    payload[4] = 3;
                } else if (mode == 1) {
                    payload[4] = 4;
                }

                // Byte 4 keeps the band code in its low bits and takes the preset in bits 3 to 5:
                // slot 2 with band 65537 gives (2 << 3) | 1 = 17. A non-zero multiple of 6 ORs in
                // 48 (6 << 3), and channel 0 adds nothing.
                int rem = level % 6;
                if (rem == 0 && level != 0) {
                    payload[4] |= 48;
                } else {
                    payload[4] = (rem << 3) | payload[4];
                }

                int wordLow = DataRadio.sFreq;
                // idx jumps to 5 so the frequency lands in bytes 5 and 6, high byte first.
                idx = 5;
                payload[idx++] = (wordLow >> 8) & 255;
                payload[idx++] = wordLow & 255;
                break;
            }
            case 4: {
                // DVD: byte 3 is 35, byte 4 the track low byte, byte 5 bits 8 and 9 of the track
                // in its top two bits with seconds below, byte 6 minutes. Track 300 at 125 s gives
                // 44, 64 | 5 = 69 and 2.
                payload[3] = 35;
                int wordLow = DataDvd.sPlayTrack;
                payload[4] = wordLow & 255;
                int values = DataDvd.sPlayTime;
                payload[5] = ((wordLow >> 8) & 255 & 3) << 6 | (values % 3600) % 60;
                payload[6] = (values % 3600) / 60;
                break;
            }
            case 8:
            case 10: {
                payload[3] = 3;
                int wordLow = DataMain.sTrack;
                payload[4] = wordLow & 255;
                int values = DataMain.sPlayTime;
                payload[5] = ((wordLow >> 8) & 255 & 3) << 6 | (values % 3600) % 60;
                payload[6] = (values % 3600) / 60;
                break;
            }
        }

        int[] frame = new int[8];
        frame[0] = 227;

        // The copy stops at whichever array ends first, so a longer payload would be cut to seven
        // bytes rather than overrun frame.
        for (int i = 0; i < payload.length && (i + 1) < frame.length; i++) {
            frame[i + 1] = payload[i];
        }

        ToolkitDev.writeMcu(frame);
    }

    /**
     * Writes byte 2 for arrays of at least four elements: 1 for radio, 16 for DVD device types 1
     * to 3 and app 7, 7 for every other id; a DVD type outside 1..3 leaves it. sendModeCodeFrame
     * builds on it.
     */
    public static void fillModeCode2(int[] payload) {
        if (payload == null || payload.length < 4) {
            return;
        }

        switch (DataMain.sAppId) {
            case 1:
                payload[2] = 1;
                break;
            case 2:
                payload[2] = 7;
                break;
            case 3:
                payload[2] = 7;
                break;
            case 4: {
                int mode = DataDvd.sDeviceType;
                if (mode == 1) {
                    payload[2] = 16;
                } else if (mode == 2) {
                    payload[2] = 16;
                } else if (mode == 3) {
                    payload[2] = 16;
                }
                break;
            }
            case 5:
                payload[2] = 7;
                break;
            case 6:
                payload[2] = 7;
                break;
            case 7:
                payload[2] = 16;
                break;
            case 8:
            case 10:
                payload[2] = 7;
                break;
            default:
                payload[2] = 7;
                break;
        }
    }

    /**
     * Sends the sendStatusFrame3 frame first, then a radio or DVD frame; any other id sends the
     * untouched 132, 5 header followed by zeros.
     */
    public static void sendSetpoint() {
        int[] payload = new int[7];

        int idx = 0;
        payload[idx++] = 132;
        payload[idx++] = 5;

        sendStatusFrame3();

        int mode;

        switch (DataMain.sAppId) {
            case 1: {
                payload[0] = 145;
                payload[1] = 4;

                // mode holds the channel here. The step index is (freq - 8750) / 10 in the 65536
                // to 65538 bands and (freq - 522) / 9 in the others, and the frame carries index +
                // 1 high byte first: 9810 sends 107 and 531 sends 2.
                mode = DataRadio.sChannel;
                int m = DataRadio.sBand;
                int level7;
                if (m >= 65536 && m <= 65538) {
                    if (mode >= 65536) {
                        mode -= 65536;
                    }
                    payload[2] = 0;
                    level7 = (DataRadio.sFreq - 8750) / 10;
                } else {
                    payload[2] = 1;
                    level7 = (DataRadio.sFreq - 522) / 9;
                }

                int v = level7 + 1;
                payload[3] = (v >> 8) & 255;
                payload[4] = v & 255;

                int rem = mode % 6;
                if (rem == 0 && mode != 0) {
                    payload[5] = 6;
                } else {
                    payload[5] = rem;
                }
                break;
            }
            case 4: {
                payload[0] = 146;
                payload[1] = 3;
                int wordLow = DataDvd.sPlayTrack;
                // A track of 255 or more sends 255; minutes and seconds follow, and 3725 s sends 2
                // and 5.
                if (wordLow >= 255) {
                    payload[2] = 255;
                } else {
                    payload[2] = wordLow & 255;
                }

                int values = DataDvd.sPlayTime;
                payload[3] = (values % 3600) / 60 & 255;
                payload[4] = (values % 3600) % 60 & 255;
                break;
            }
        }

        int[] frame = new int[8];
        frame[0] = 227;
        for (int i = 0; i < payload.length && (i + 1) < frame.length; i++) {
            frame[i + 1] = payload[i];
        }

        ToolkitDev.writeMcu(frame);
    }

    /**
     * 192 frame (length 2) with a code pair per app id; DVD device types outside 1..3 leave 0, 0.
     * sendChannelFrame sends this first.
     */
    public static void sendModeFrame3() {
        int[] payload = new int[4];
        int idx = 0;
        payload[idx++] = 192;
        payload[idx++] = 2;

        switch (DataMain.sAppId) {
            case 0:
                payload[2] = 12;
                payload[3] = 48;
                break;
            case 1:
                payload[2] = 1;
                payload[3] = 1;
                break;
            case 2:
                payload[2] = 5;
                payload[3] = 64;
                break;
            case 3:
                payload[2] = 8;
                payload[3] = 18;
                break;
            case 4: {
                int mode = DataDvd.sDeviceType;
                if (mode == 1) {
                    payload[2] = 2;
                    payload[3] = 33;
                } else if (mode == 2) {
                    payload[2] = 9;
                    payload[3] = 33;
                } else if (mode == 3) {
                    payload[2] = 8;
                    payload[3] = 33;
                }
                break;
            }
            case 5:
                payload[2] = 7;
                payload[3] = 48;
                break;
            case 6:
                payload[2] = 3;
                payload[3] = 48;
                break;
            case 7:
                payload[2] = 6;
                payload[3] = 18;
                break;
            case 8:
            case 10:
                payload[2] = 8;
                payload[3] = 18;
                break;
            default:
                payload[2] = 12;
                payload[3] = 48;
                break;
        }

        int[] frame = new int[5];
        frame[0] = 227;
        for (int i = 0; i < payload.length && (i + 1) < frame.length; i++) {
            frame[i + 1] = payload[i];
        }

        ToolkitDev.writeMcu(frame);
    }

    /**
     * 192 frame (length 9) with byte 2 from fillSourceByte. Radio sends the band at 3, the
     * frequency low byte first at 4 and 5 and the preset slot at 6.
     */
    public static void sendScheduleFrame() {
        int[] payload = new int[11];
        int idx = 0;
        payload[idx++] = 192;
        payload[idx++] = 9;

        fillSourceByte(payload);

        switch (DataMain.sAppId) {
            case 1: {
                int level = DataRadio.sChannel;
                int word = DataRadio.sFreq;
                int mode = DataRadio.sBand;

                if (mode == 65536) {
                    payload[3] = 1;
                    if (level >= 65536) {
                        level -= 65536;
                    }
                } else if (mode == 65537) {
                    payload[3] = 2;
                    if (level >= 65536) {
                        level -= 65536;
                    }
                } else if (mode == 65538) {
                    payload[3] = 3;
                    if (level >= 65536) {
                        level -= 65536;
                    }
                } else if (mode == 0) {
                    payload[3] = 17;
                } else if (mode == 1) {
                    payload[3] = 18;
                }

                payload[4] = word & 255;
                payload[5] = (word >> 8) & 255;

                int rem = level % 6;
                if (rem == 0 && level != 0) {
                    payload[6] = 6;
                } else {
                    payload[6] = rem;
                }
                break;
            }
            // Apps 8 and 10 send track and track count high byte first at 3 to 6 and then hours,
            // minutes and seconds at 7 to 9: 3725 s gives 1, 2, 5.
            case 8:
            case 10: {
                int wordLow = DataMain.sTrack;
                payload[3] = (wordLow >> 8) & 255;
                payload[4] = wordLow & 255;

                int words = DataMain.sTrackCnt;
                payload[5] = (words >> 8) & 255;
                payload[6] = words & 255;

                int seconds = DataMain.sPlayTime;
                payload[7] = seconds / 3600;
                payload[8] = ((seconds % 3600) / 60);
                payload[9] = (seconds % 3600) % 60;
                break;
            }
        }

        int[] frame = new int[12];
        frame[0] = 227;
        for (int i = 0; i < payload.length && (i + 1) < frame.length; i++) {
            frame[i + 1] = payload[i];
        }

        ToolkitDev.writeMcu(frame);
    }

    /**
     * Writes bytes 2 and 3 for arrays of at least four elements; ids without a case give 192, 48,
     * and DVD device types outside 1..3 leave both. sendAlarmSettings builds on it.
     */
    public static void fillModeFlags(int[] payload) {
        if (payload == null || payload.length < 4) {
            return;
        }

        switch (DataMain.sAppId) {
            case 1:
                payload[2] = 1;
                payload[3] = 1;
                break;
            case 2:
                payload[2] = 5;
                payload[3] = 48;
                break;
            case 3:
                payload[2] = 5;
                payload[3] = 255;
                break;
            case 4: {
                int mode = DataDvd.sDeviceType;
                if (mode == 1) {
                    payload[2] = 2;
                    payload[3] = 48;
                } else if (mode == 2) {
                    payload[2] = 8;
                    payload[3] = 48;
                } else if (mode == 3) {
                    payload[2] = 9;
                    payload[3] = 48;
                }
                break;
            }
            case 5:
                payload[2] = 7;
                payload[3] = 48;
                break;
            case 6:
                payload[2] = 3;
                payload[3] = 48;
                break;
            case 7:
                payload[2] = 6;
                payload[3] = 48;
                break;
            case 8:
                payload[2] = 9;
                payload[3] = 255;
                break;
            case 10:
                payload[2] = 9;
                payload[3] = 48;
                break;
            default:
                payload[2] = 192;
                payload[3] = 48;
                break;
        }
    }

    /**
     * 192 frame (length 8) with byte 2 from fillBasicModeByte. Only radio writes more than byte 3:
     * 1 at byte 3, the band, the frequency low byte first and the preset slot; the listed
     * non-radio ids write 0 at byte 3.
     */
    public static void sendStatusFrame2() {
        int[] payload = new int[10];
        int idx = 0;
        payload[idx++] = 192;
        payload[idx++] = 8;

        fillBasicModeByte(payload);

        switch (DataMain.sAppId) {
            case 1: {
                payload[3] = 1;
                int level = DataRadio.sChannel;
                int word = DataRadio.sFreq;
                int mode = DataRadio.sBand;

                if (mode == 65536) {
                    payload[4] = 1;
                    if (level >= 65536) {
                        level -= 65536;
                    }
                } else if (mode == 65537) {
                    payload[4] = 2;
                    if (level >= 65536) {
                        level -= 65536;
                    }
                } else if (mode == 65538) {
                    payload[4] = 3;
                    if (level >= 65536) {
                        level -= 65536;
                    }
                } else if (mode == 0) {
                    payload[4] = 17;
                } else if (mode == 1) {
                    payload[4] = 18;
                }

                payload[5] = word & 255;
                payload[6] = (word >> 8) & 255;

                int rem = level % 6;
                if (rem == 0 && level != 0) {
                    payload[7] = 6;
                } else {
                    payload[7] = rem;
                }

                payload[8] = 0;
                payload[9] = 0;
                break;
            }
            case 0:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 11:
            case 12:
            case 13:
                payload[3] = 0;
                break;
            case 4:
                payload[3] = 0;
                break;
            case 8:
            case 10:
                payload[3] = 0;
                break;
        }

        int[] frame = new int[11];
        frame[0] = 227;
        for (int i = 0; i < payload.length && i + 1 < frame.length; i++) {
            frame[i + 1] = payload[i];
        }

        ToolkitDev.writeMcu(frame);
    }

    /**
     * 192 frame (length 2) with a code pair: ids 8, 9 and 10 share 8, 16 and ids without a case
     * give 11, 16. sendDisplayState sends this first.
     */
    public static void sendReadingFrame() {
        int[] payload = new int[4];
        int idx = 0;
        payload[idx++] = 192;
        payload[idx++] = 2;

        switch (DataMain.sAppId) {
            case 1:
                payload[2] = 1;
                payload[3] = 1;
                break;
            case 2:
            case 3:
                payload[2] = 5;
                payload[3] = 64;
                break;
            case 4: {
                int mode = DataDvd.sDeviceType;
                if (mode == 1) {
                    payload[2] = 2;
                    payload[3] = 16;
                } else if (mode == 2) {
                    payload[2] = 8;
                    payload[3] = 16;
                } else if (mode == 3) {
                    payload[2] = 9;
                    payload[3] = 16;
                }
                break;
            }
            case 5:
                payload[2] = 7;
                payload[3] = 48;
                break;
            case 6:
                payload[2] = 3;
                payload[3] = 48;
                break;
            case 7:
                payload[2] = 6;
                payload[3] = 18;
                break;
            case 8:
            case 9:
            case 10:
                payload[2] = 8;
                payload[3] = 16;
                break;
            default:
                payload[2] = 11;
                payload[3] = 16;
                break;
        }

        int[] frame = new int[5];
        frame[0] = 227;
        for (int i = 0; i < payload.length && i + 1 < frame.length; i++) {
            // Every code written above is below 128, so the (byte) cast keeps each value
            // unchanged.
            frame[i + 1] = (byte) payload[i];
        }

        ToolkitDev.writeMcu(frame);
    }

    /**
     * 131 frame (length 4) with byte 2 from fillSignalByte; only radio writes bytes 3 to 5.
     */
    public static void sendTimerFrame3() {
        int[] payload = new int[6];
        int idx = 0;
        payload[idx++] = 131;
        payload[idx++] = 4;

        fillSignalByte(payload);

        switch (DataMain.sAppId) {
            case 1: {
                int word = DataRadio.sFreq;
                int mode = DataRadio.sBand;

                // In the 65536 to 65538 bands byte 3 is 1 and byte 4 is (freq - 8750) / 10, so
                // 9810 gives 106; other bands send 2 and the frequency high byte first.
                if (mode >= 65536 && mode <= 65538) {
                    payload[3] = 1;
                    payload[4] = (word - 8750) / 10;
                    payload[5] = 0;
                } else {
                    payload[3] = 2;
                    payload[4] = (word >> 8) & 255;
                    payload[5] = word & 255;
                }
                break;
            }
        }

        int[] frame = new int[7];
        frame[0] = 227;
        for (int i = 0; i < payload.length && i + 1 < frame.length; i++) {
            frame[i + 1] = payload[i];
        }

        ToolkitDev.writeMcu(frame);
    }

    /**
     * Writes byte 2 per app id and, for radio, byte 4 packed from preset and band. Sub codes are
     * 0, 1 and 2 for 65536 to 65538 and 3 and 4 for bands 0 and 1; another band keeps sub 0.
     */
    public static void fillFlagByte(int[] payload) {
        if (payload == null || payload.length < 5) {
            return;
        }

        switch (DataMain.sAppId) {
            case 1: {
                payload[2] = 1;

                int level = DataRadio.sChannel;
                int mode = DataRadio.sBand;

                int sub = 0;
                switch (mode) {
                    case 65536:
                        sub = 0;
                        if (level >= 65536) {
                            level -= 65536;
                        }
                        break;
                    case 0:
                        sub = 3;
                        break;
                    case 1:
                        sub = 4;
                        break;
                    case 65537:
                        sub = 1;
                        if (level >= 65536) {
                            level -= 65536;
                        }
                        break;
                    case 65538:
                        sub = 2;
                        if (level >= 65536) {
                            level -= 65536;
                        }
                        break;
                }

                // Channel 12 gives slot 6, which becomes 6 << 3 = 48, and with band 0 (sub 3) byte
                // 4 ends up as 51.
                int rem = level % 6;
                if (rem == 0 && level != 0) {
                    payload[4] = 6;
                } else {
                    payload[4] = rem;
                }

                // preset number in bits 3..5, band in the low bits
                payload[4] = (payload[4] << 3) & 56;
                payload[4] = payload[4] | sub;
                break;
            }
            case 2:
                payload[2] = 5;
                break;
            case 3:
                payload[2] = 10;
                break;
            case 4: {
                int mode = DataDvd.sDeviceType;
                if (mode == 1) {
                    payload[2] = 2;
                } else if (mode == 2) {
                    payload[2] = 9;
                } else if (mode == 3) {
                    payload[2] = 8;
                }
                break;
            }
            case 5:
                payload[2] = 7;
                break;
            case 6:
                payload[2] = 3;
                break;
            case 7:
                payload[2] = 6;
                break;
            case 8:
            case 10:
                payload[2] = 8;
                break;
        }
    }

    /**
     * Delegates to sendModeCode.
     */
    public static void requestStatus() {
        sendModeCode();
    }

    /**
     * 130 frame (length 1): ids without a case share code 8 with app 6. sendDateTime sends this
     * first.
     */
    public static void sendModeRequest() {
        int[] payload = new int[3];
        int idx = 0;
        payload[idx++] = 130;
        payload[idx++] = 1;

        switch (DataMain.sAppId) {
            case 1:
                payload[2] = 1;
                break;
            case 2:
                payload[2] = 6;
                break;
            case 3:
                payload[2] = 5;
                break;
            case 4:
                payload[2] = 2;
                break;
            case 5:
                payload[2] = 3;
                break;
            case 6:
                payload[2] = 8;
                break;
            case 7:
                payload[2] = 7;
                break;
            case 8:
            case 10:
                payload[2] = 4;
                break;
            default:
                payload[2] = 8;
                break;
        }

        int[] frame = new int[4];
        frame[0] = 227;
        for (int i = 0; i < payload.length && i + 1 < frame.length; i++) {
            frame[i + 1] = payload[i];
        }

        ToolkitDev.writeMcu(frame);
    }

    /**
     * 192 frame (length 8). The payload is passed to Type1Xp1Data.CarDisSourceId18 before the
     * switch, and the switch then rewrites from index 4 onward for app ids 1, 4, 8 and 10 only.
     */
    public static void sendExtendedStatus2() {
        int[] payload = new int[10];
        int idx = 0;
        payload[idx++] = 192;
        payload[idx++] = 8;

        Type1Xp1Data.CarDisSourceId18(payload);

        switch (DataMain.sAppId) {
            case 1: {
                int level = DataRadio.sChannel;
                int mode = DataRadio.sBand;

                // Radio band codes: 1 and 2 for 65536 and 65537, 0 for 65538, and 16 for both 0
                // and 1; the frequency follows low byte first with the preset slot at 7.
                if (mode == 65536) {
                    payload[4] = 1;
                    if (level >= 65536) {
                        level -= 65536;
                    }
                } else if (mode == 65537) {
                    payload[4] = 2;
                    if (level >= 65536) {
                        level -= 65536;
                    }
                } else if (mode == 65538) {
                    payload[4] = 0;
                    if (level >= 65536) {
                        level -= 65536;
                    }
                } else if (mode == 0) {
                    payload[4] = 16;
                } else if (mode == 1) {
                    payload[4] = 16;
                }

                int word = DataRadio.sFreq;
                payload[5] = word & 255;
                payload[6] = (word >> 8) & 255;

                int rem = level % 6;
                if (rem == 0 && level != 0) {
                    payload[7] = 6;
                } else {
                    payload[7] = rem;
                }

                payload[8] = 0;
                payload[9] = 0;
                break;
            }
            case 4: {
                // DVD device type 1 sends 0, then current and total track unmasked, then hours,
                // minutes and seconds; other types send total then current track as low/high
                // pairs, then minutes and seconds.
                int mode = DataDvd.sDeviceType;
                if (mode == 1) {
                    payload[4] = 0;
                    payload[5] = DataDvd.sPlayTrack;
                    payload[6] = DataDvd.sTotalTrack;

                    int wordLow = DataDvd.sPlayTime;
                    payload[7] = wordLow / 3600;
                    payload[8] = (wordLow % 3600) / 60;
                    payload[9] = (wordLow % 3600) % 60;
                } else {
                    int wordLow = DataDvd.sTotalTrack;
                    payload[4] = wordLow & 255;
                    payload[5] = (wordLow >> 8) & 255;

                    wordLow = DataDvd.sPlayTrack;
                    payload[6] = wordLow & 255;
                    payload[7] = (wordLow >> 8) & 255;

                    int seconds = DataDvd.sPlayTime;
                    payload[8] = (seconds % 3600) / 60;
                    payload[9] = (seconds % 3600) % 60;
                }
                break;
            }
            case 8:
            case 10: {
                // Apps 8 and 10 write DataMain.sTrack into both pairs, at 4 and 5 and again at 6
                // and 7.
                int wordLow = DataMain.sTrack;
                payload[4] = wordLow & 255;
                payload[5] = (wordLow >> 8) & 255;

                wordLow = DataMain.sTrack;
                payload[6] = wordLow & 255;
                payload[7] = (wordLow >> 8) & 255;

                int seconds = DataMain.sPlayTime;
                payload[8] = (seconds % 3600) / 60;
                payload[9] = (seconds % 3600) % 60;
                break;
            }
        }

        int[] frame = new int[11];
        frame[0] = 227;
        for (int i = 0; i < payload.length && i + 1 < frame.length; i++) {
            frame[i + 1] = payload[i];
        }

        ToolkitDev.writeMcu(frame);
    }

    /**
     * Writes bytes 2 and 3 for arrays of at least four elements; only radio and apps 2 and 3 write
     * byte 3. Radio byte 3 is 1 for 65536, 2 for 65537 and 65538 and 3 for bands 0 and 1, and DVD
     * gives 2 for device type 1 and 8 for any other. sendDataRecord builds on it.
     */
    public static void fillDisplayCode(int[] payload) {
        if (payload == null || payload.length < 4) {
            return;
        }

        switch (DataMain.sAppId) {
            case 1:
                payload[2] = 1;
                switch (DataRadio.sBand) {
                    case 65536:
                        payload[3] = 1;
                        break;
                    case 65537:
                    case 65538:
                        payload[3] = 2;
                        break;
                    case 0:
                    case 1:
                        payload[3] = 3;
                        break;
                }
                break;
            case 2:
                payload[2] = 9;
                payload[3] = 1;
                break;
            case 3:
                payload[2] = 9;
                payload[3] = 50;
                break;
            case 4:
                if (DataDvd.sDeviceType == 1) {
                    payload[2] = 2;
                } else {
                    payload[2] = 8;
                }
                break;
            case 5:
                payload[2] = 7;
                break;
            case 6:
                payload[2] = 3;
                break;
            case 7:
                payload[2] = 6;
                break;
            case 8:
            case 10:
                payload[2] = 8;
                break;
        }
    }

    /**
     * 0 gives 10, 1 gives 0 and 30 gives 9; any other code gives code / 3 + 1, so 2 gives 1, 15
     * gives 6 and 29 gives 10.
     */
    public static int mapCode(int code) {
        if (code == 0) return 10;
        if (code == 1) return 0;
        if (code == 30) return 9;
        return (code / 3) + 1;
    }

    /**
     * 130 frame (length 9) built on fillFlagBytes; bytes 5 to 7 and 9 to 10 are filled per app id,
     * and byte 8 is rebuilt afterwards for every app id.
     */
    public static void sendConfigFrame() {
        int[] payload = new int[11];
        int idx = 0;
        payload[idx++] = 130;
        payload[idx++] = 9;

        fillFlagBytes(payload);

        switch (DataMain.sAppId) {
            case 1: {
                int level = DataRadio.sChannel;
                int mode = DataRadio.sBand;

                if (mode >= 65536 && mode <= 65538) {
                    if (level >= 65536) {
                        level -= 65536;
                    }
                }

                int word = DataRadio.sFreq;
                payload[5] = (word >> 8) & 255;
                payload[6] = word & 255;

                int rem = level % 6;
                if (rem == 0 && level != 0) {
                    payload[7] = 6;
                } else {
                    payload[7] = rem;
                }
                break;
            }
            case 4: {
                int wordLow = DataDvd.sPlayTrack;
                // A DVD track whose low byte is at most 99 sends its high and low bytes; otherwise
                // the pair 3, 55 is sent. Apps 8 and 10 test the whole track against 999 instead.
                if ((wordLow & 255) <= 99) {
                    payload[5] = (wordLow >> 8) & 255;
                    payload[6] = wordLow & 255;
                } else {
                    payload[5] = 3;
                    payload[6] = 55;
                }

                int seconds = DataDvd.sPlayTime;
                payload[9] = (seconds % 3600) / 60;
                payload[10] = (seconds % 3600) % 60;
                break;
            }
            case 8:
            case 10: {
                int wordLow = DataMain.sTrack;
                if (wordLow <= 999) {
                    payload[5] = (wordLow >> 8) & 255;
                    payload[6] = wordLow & 255;
                } else {
                    payload[5] = 3;
                    payload[6] = 55;
                }
                break;
            }
        }

        // Byte 8 is rebuilt from 0 for every app id: 64 while DataRadio.sStereo is non-zero and 8
        // when muted or at volume 0, so both give 72.
        payload[8] = 0;
        if (DataRadio.sStereo != 0) {
            payload[8] |= 64;
        }

        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            payload[8] |= 8;
        }

        int[] frame = new int[12];
        frame[0] = 227;
        for (int i = 0; i < payload.length && i + 1 < frame.length; i++) {
            frame[i + 1] = payload[i];
        }

        ToolkitDev.writeMcu(frame);
    }

    /**
     * Public value starting at 15 (0xF).
     */
    public static int lastBackCar = 0xF;

    /**
     * 144 frame (length 1): 1, 2 and 3 for apps 1, 4 and 5, 255 for the listed ids and 15 for
     * every other id. sendSetpoint sends this first.
     */
    public static void sendStatusFrame3() {
        int[] m = new int[3];
        m[0] = 144;
        m[1] = 1;
        switch (DataMain.sAppId) {
            case 0:
            case 2:
            case 3:
            case 6:
            case 7:
            case 8:
            case 10:
                m[2] = 255;
                break;
            case 1:
                m[2] = 1;
                break;
            case 4:
                m[2] = 2;
                break;
            case 5:
                m[2] = 3;
                break;
            default:
                m[2] = 15;
                break;
        }
        // Prefix the payload with the 0xE3 header byte
        int[] packet = new int[4];
        packet[0] = 0xE3;
        for (int i = 0; i < 3; i++) {
            packet[i + 1] = m[i];
        }
        ToolkitDev.writeMcu(packet);
    }

    /**
     * 147 frame (length 6) with byte 2 from setTypeCode. Radio writes a band code at byte 3, 0 to
     * 2 for 65536 to 65538 and 6 for bands 0 and 1, and the frequency divided by 10 high byte
     * first at 6 and 7, so 9810 gives 3 and 213.
     */
    public static void sendConfigFrame2() {
        int[] m = new int[8];
        m[0] = 147;
        m[1] = 6;
        setTypeCode(m);
        int appId = DataMain.sAppId;
        if (appId != 1) {
            if (appId == 4) {
                // DVD and apps 8 and 10 send track % 99 at byte 4 and 2 at byte 5, so track 99
                // sends 0 and track 100 sends 1.
                m[4] = DataDvd.sPlayTrack % 99;
                m[5] = 2;
            } else if (appId == 8 || appId == 10) {
                m[4] = DataMain.sTrack % 99;
                m[5] = 2;
            }
        } else {
            int hour = DataRadio.sFreq;
            int mode = DataRadio.sBand;
            if (mode == 65536) {
                m[3] = 0;
            } else if (mode == 65537) {
                m[3] = 1;
            } else if (mode == 65538) {
                m[3] = 2;
            } else if (mode == 0) {
                m[3] = 6;
            } else if (mode == 1) {
                m[3] = 6;
            }
            int timeVal = DataRadio.sFreq;
            m[6] = (timeVal / 10 >> 8) & 255;
            m[7] = (timeVal / 10) & 255;
        }
        int[] packet = new int[9];
        packet[0] = 0xE3;
        for (int i = 0; i < 8; i++) {
            packet[i + 1] = m[i];
        }
        ToolkitDev.writeMcu(packet);
    }

    /**
     * Writes byte 2 for arrays of at least three elements: app 0 and ids without a case give 15,
     * and radio bands outside both groups or DVD device types outside 1..3 leave the byte
     * unchanged. sendSettings builds on it.
     */
    public static void fillModeCode3(int[] data) {
        if (data == null || data.length < 3) return;

        switch (DataMain.sAppId) {
            case 0:
                data[2] = 15;
                return;
            case 1:
                int timeMode = DataRadio.sBand;
                if (timeMode != 0 && timeMode != 1) {
                    if (timeMode == 65536 || timeMode == 65537 || timeMode == 65538) {
                        data[2] = 1;
                        return;
                    }
                    return;
                }
                data[2] = 2;
                return;
            case 2:
            case 3:
                data[2] = 10;
                return;
            case 4:
                int alarmMode = DataDvd.sDeviceType;
                if (alarmMode == 1) {
                    data[2] = 6;
                    return;
                }
                if (alarmMode == 2) {
                    data[2] = 3;
                    return;
                }
                if (alarmMode == 3) {
                    data[2] = 4;
                }
                return;
            case 5:
                data[2] = 9;
                return;
            case 6:
                data[2] = 11;
                return;
            case 7:
                data[2] = 5;
                return;
            case 8:
            case 10:
                data[2] = 4;
                return;
            default:
                data[2] = 15;
                return;
        }
    }

    /**
     * Table lookup: 0 gives 10, 1 to 4 give 0, 3, 6 and 8, and any other value gives 10.
     */
    public static int encodeSpeedSetting(int val) {
        if (val == 0) return 10;
        if (val == 1) return 0;
        if (val == 2) return 3;
        if (val == 3) return 6;
        return val == 4 ? 8 : 10;
    }

    /**
     * 1 gives 0, 2 gives 5, 255 passes through as 255, and every other value, 0 included, gives
     * 10.
     */
    public static int encodeModeSetting(int val) {
        if (val == 1) return 0;
        if (val == 2) return 5;
        return val != 255 ? 10 : 255;
    }

    /**
     * Descending table: 1 to 4 give 8, 4, 2 and 0; 255 stays 255 and any other value gives 10.
     */
    public static int encodeTempSetting(int val) {
        if (val == 1) return 8;
        if (val == 2) return 4;
        if (val == 3) return 2;
        if (val == 4) return 0;
        return val != 255 ? 10 : 255;
    }

    /**
     * 1 to 6 give 0, 2, 4, 6, 8 and 9; every other value, 0 included, gives 10.
     */
    public static int decodeLevel(int level) {
        if (level == 1) return 0;
        if (level == 2) return 2;
        if (level == 3) return 4;
        if (level == 4) return 6;
        if (level == 5) return 8;
        if (level == 6) return 9;
        return 10;
    }

    /**
     * 1 to 4 give 2, 4, 6 and 8; every other value gives 10.
     */
    public static int encodeTimer(int val) {
        if (val == 1) return 2;
        if (val == 2) return 4;
        if (val == 3) return 6;
        return val == 4 ? 8 : 10;
    }

    /**
     * 0 gives 10, and any other value gives 10 - val: 3 gives 7 and 10 gives 0, while values above
     * 10 give negative results.
     */
    public static int encodeOffset(int val) {
        if (val == 0) {
            return 10;
        }
        return 10 - val;
    }

    /**
     * 0 gives 10, 1 gives 8, 2 gives 5, 3 gives 0, and any other value gives 15.
     */
    public static int encodeWindMode(int val) {
        return val == 0 ? 10 : val == 1 ? 8 : val == 2 ? 5 : val == 3 ? 0 : 15;
    }

    /**
     * 1 gives 9, 2 gives 5, 3 gives 0, and every other value, 0 included, gives 15.
     */
    public static int encodeSwing(int val) {
        if (val == 1) {
            return 9;
        }
        if (val == 2) {
            return 5;
        }
        return val == 3 ? 0 : 15;
    }

    /**
     * 1 to 3 give 0 to 2 and 4 to 9 give themselves, so output 3 is never produced; every other
     * value gives 15.
     */
    public static int encodeHumidity(int val) {
        if (val == 1) {
            return 0;
        }
        if (val == 2) {
            return 1;
        }
        if (val == 3) {
            return 2;
        }
        if (val == 4) {
            return 4;
        }
        if (val == 5) {
            return 5;
        }
        if (val == 6) {
            return 6;
        }
        if (val == 7) {
            return 7;
        }
        if (val == 8) {
            return 8;
        }
        return val == 9 ? 9 : 15;
    }

    /**
     * 0 and any value above 10 give 10; other values give level - 1, so 5 gives 4, 1 gives 0 and
     * -2 gives -3.
     */
    public static int decrementLevel(int level) {
        if (level != 0) {
            if (level > 10) {
                return 10;
            }
            return level - 1;
        }
        return 10;
    }

    /**
     * 1 to 8 give 0, 1, 2, 4, 5, 7, 8 and 9, skipping 3 and 6; every other value gives 15.
     */
    public static int encodeFilter(int val) {
        if (val == 1) {
            return 0;
        }
        if (val == 2) {
            return 1;
        }
        if (val == 3) {
            return 2;
        }
        if (val == 4) {
            return 4;
        }
        if (val == 5) {
            return 5;
        }
        if (val == 6) {
            return 7;
        }
        if (val == 7) {
            return 8;
        }
        return val == 8 ? 9 : 15;
    }

    /**
     * Groups ranges: 1 to 3 give 3, 4 to 6 give 2, 7 and 8 give 1, and everything else, including
     * 0, negatives and 9 upward, gives 0.
     */
    public static int encodeBand(int val) {
        if (val <= 0 || val > 3) {
            if (val >= 4 && val <= 6) {
                return 2;
            }
            if (val < 7 || val > 8) {
                return 0;
            }
            return 1;
        }
        return 3;
    }

    /**
     * 1 to 10 map in descending order to 9, 8, 7, 6, 5, 5, 4, 3, 1 and 0, with 5 and 6 both giving
     * 5; every other value gives 15.
     */
    public static int encodeFanMode(int val) {
        if (val == 1) {
            return 9;
        }
        if (val == 2) {
            return 8;
        }
        if (val == 3) {
            return 7;
        }
        if (val == 4) {
            return 6;
        }
        if (val == 5 || val == 6) {
            return 5;
        }
        if (val == 7) {
            return 4;
        }
        if (val == 8) {
            return 3;
        }
        if (val == 9) {
            return 1;
        }
        return val == 10 ? 0 : 15;
    }

    /**
     * 1 to 6 give 9, 7, 5, 3, 1 and 0; every other value gives 15.
     */
    public static int encodeLouver(int val) {
        if (val == 1) {
            return 9;
        }
        if (val == 2) {
            return 7;
        }
        if (val == 3) {
            return 5;
        }
        if (val == 4) {
            return 3;
        }
        if (val == 5) {
            return 1;
        }
        return val == 6 ? 0 : 15;
    }

    /**
     * 1 to 10 give val - 1 (1 gives 0, 10 gives 9); every other value, 0 included, gives 15.
     */
    public static int encodeTimerIndex(int val) {
        if (val == 1) {
            return 0;
        }
        if (val == 2) {
            return 1;
        }
        if (val == 3) {
            return 2;
        }
        if (val == 4) {
            return 3;
        }
        if (val == 5) {
            return 4;
        }
        if (val == 6) {
            return 5;
        }
        if (val == 7) {
            return 6;
        }
        if (val == 8) {
            return 7;
        }
        if (val == 9) {
            return 8;
        }
        return val == 10 ? 9 : 15;
    }

    /**
     * 0 gives 15, 1 to 4 give 0, 3, 6 and 9, and any other value gives 15.
     */
    public static int encodeDirection(int val) {
        if (val == 0) {
            return 15;
        }
        if (val == 1) {
            return 0;
        }
        if (val == 2) {
            return 3;
        }
        if (val == 3) {
            return 6;
        }
        return val == 4 ? 9 : 15;
    }

    /**
     * 1 to 4 give 0, 3, 5 and 8; every other value gives 15.
     */
    public static int encodeSleepMode(int val) {
        if (val == 1) {
            return 0;
        }
        if (val == 2) {
            return 3;
        }
        if (val == 3) {
            return 5;
        }
        return val == 4 ? 8 : 15;
    }

    /**
     * 0 to 6 give 0, 2, 3, 5, 6, 8 and 9; every other value gives 15.
     */
    public static int encodeEcoMode(int val) {
        if (val == 0) {
            return 0;
        }
        if (val == 1) {
            return 2;
        }
        if (val == 2) {
            return 3;
        }
        if (val == 3) {
            return 5;
        }
        if (val == 4) {
            return 6;
        }
        if (val == 5) {
            return 8;
        }
        return val == 6 ? 9 : 15;
    }

    /**
     * 1 gives 2, 2 gives 8, and every other value gives 10.
     */
    public static int encodeLightMode(int val) {
        if (val == 1) {
            return 2;
        }
        return val == 2 ? 8 : 10;
    }

    /**
     * 0 gives 15, 10 or more gives 9, and any other value passes through, negatives included.
     */
    public static int clampIntensity(int val) {
        if (val == 0) {
            return 15;
        }
        return val >= 10 ? 9 : val;
    }

    /**
     * 1 to 4 give 2, 4, 6 and 8; every other value gives 10.
     */
    public static int encodeAirflow(int val) {
        if (val == 1) {
            return 2;
        }
        if (val == 2) {
            return 4;
        }
        if (val == 3) {
            return 6;
        }
        return val == 4 ? 8 : 10;
    }

    /**
     * 1 to 5 give 0, 2, 4, 6 and 8; every other value gives 15.
     */
    public static int encodeQuietMode(int val) {
        if (val == 1) {
            return 0;
        }
        if (val == 2) {
            return 2;
        }
        if (val == 3) {
            return 4;
        }
        if (val == 4) {
            return 6;
        }
        return val == 5 ? 8 : 15;
    }

    /**
     * (val - 1) * 3: 1 gives 0, 4 gives 9, and 0 gives -3.
     */
    public static int encodeSteps(int val) {
        return (val - 1) * 3;
    }

    public static int doubleValue(int val) {
        return val * 2;
    }

    /**
     * 0 gives 0, then buckets of 15: 1 to 14 give 1, 15 to 29 give 3, 30 to 44 give 5, 45 to 59
     * give 6, 60 to 74 give 7, 75 to 89 give 8, 90 to 104 give 9, 105 and above give 10. Negative
     * values land in the first bucket and give 1.
     */
    public static int encodePowerLevel(int val) {
        return val == 0 ? 0 : val < 15 ? 1 : val < 30 ? 3 : val < 45 ? 5 : val < 60 ? 6 : val < 75 ? 7 : val < 90 ? 8 : val < 105 ? 9 : 10;
    }

    /**
     * 1 to 4 give 9, 6, 3 and 0; every other value gives 10.
     */
    public static int encodeTurbo(int val) {
        if (val == 1) {
            return 9;
        }
        if (val == 2) {
            return 6;
        }
        if (val == 3) {
            return 3;
        }
        return val == 4 ? 0 : 10;
    }

    /**
     * 1 gives 0, 2 gives 1, 3 to 5 give themselves, 6 gives 7 and 7 gives 9; every other value
     * gives 10.
     */
    public static int encodeProfile(int val) {
        if (val == 1) {
            return 0;
        }
        if (val != 2) {
            return val != 3 ? val != 4 ? val != 5 ? val != 6 ? val != 7 ? 10 : 9 : 7 : 5 : 4 : 3;
        }
        return 1;
    }

    /**
     * 0 to 7 give 0, 1, 2, 3, 5, 6, 7 and 9; every other value gives 15.
     */
    public static int encodeCycle(int val) {
        switch (val) {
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
     * Steps of 25: below 25 gives 0, 25 to 49 give 1, up to 200 to 224 giving 8; 225 to 253 give 9
     * and 254 or more give 10. 130 gives 5.
     */
    public static int encodePercent(int val) {
        if (val < 25) {
            return 0;
        }
        if (val < 50) {
            return 1;
        }
        if (val < 75) {
            return 2;
        }
        if (val < 100) {
            return 3;
        }
        if (val < 125) {
            return 4;
        }
        if (val < 150) {
            return 5;
        }
        if (val < 175) {
            return 6;
        }
        if (val < 200) {
            return 7;
        }
        if (val < 225) {
            return 8;
        }
        return val < 254 ? 9 : 10;
    }

    /**
     * 1 gives 1, 2 gives 4, 3 gives 6, 4 gives 8, and every other value gives 10.
     */
    public static int encodeOscillation(int val) {
        if (val == 1) {
            return 1;
        }
        if (val == 2) {
            return 4;
        }
        return val == 3 ? 6 : val == 4 ? 8 : 10;
    }

    /**
     * 0 gives 15; otherwise (val - 1) * 3 + 1, so 1 gives 1, 2 gives 4 and 4 gives 10.
     */
    public static int encodeGear(int val) {
        return val == 0 ? 15 : ((val - 1) * 3) + 1;
    }

    /**
     * 0 to 5 give 0, 2, 4, 6, 8 and 9; every other value gives 10.
     */
    public static int encodeRange(int val) {
        if (val == 0) {
            return 0;
        }
        if (val == 1) {
            return 2;
        }
        if (val == 2) {
            return 4;
        }
        if (val == 3) {
            return 6;
        }
        if (val == 4) {
            return 8;
        }
        return val == 5 ? 9 : 10;
    }

    /**
     * 1 gives 0, 2 gives 5, 3 gives 9, and every other value gives 10.
     */
    public static int encodeDelay(int val) {
        if (val == 1) {
            return 0;
        }
        if (val == 2) {
            return 5;
        }
        return val == 3 ? 9 : 10;
    }

    /**
     * 0 gives 10; any other value gives val - 1, so 1 gives 0 and 10 gives 9.
     */
    public static int previousIndex(int val) {
        return val == 0 ? 10 : val - 1;
    }

    /**
     * 1 to 4 give 8, 5, 3 and 0; every other value gives 15.
     */
    public static int encodeSpeedLevel(int val) {
        if (val == 1) {
            return 8;
        }
        if (val == 2) {
            return 5;
        }
        if (val == 3) {
            return 3;
        }
        return val == 4 ? 0 : 15;
    }

    /**
     * 1 to 7 give 0, 3, 5, 6, 7, 8 and 9; every other value gives 15.
     */
    public static int encodeSensor(int val) {
        if (val == 1) {
            return 0;
        }
        if (val == 2) {
            return 3;
        }
        if (val == 3) {
            return 5;
        }
        if (val == 4) {
            return 6;
        }
        if (val == 5) {
            return 7;
        }
        if (val == 6) {
            return 8;
        }
        return val == 7 ? 9 : 15;
    }

    /**
     * 0 gives 10, 1 and 2 both give 0, 3 gives 4, 4 gives 7, and every other value gives 10.
     */
    public static int encodeRotation(int val) {
        if (val == 0) {
            return 10;
        }
        if (val == 1) {
            return 0;
        }
        if (val == 2) {
            return 0;
        }
        return val == 3 ? 4 : val == 4 ? 7 : 10;
    }

    /**
     * 0 gives 10, 1 to 4 give 0, 3, 5 and 7, and every other value gives 10.
     */
    public static int encodeHeatMode(int val) {
        if (val == 0) {
            return 10;
        }
        if (val == 1) {
            return 0;
        }
        if (val == 2) {
            return 3;
        }
        if (val == 3) {
            return 5;
        }
        return val == 4 ? 7 : 10;
    }

    /**
     * 1 gives 9, 2 gives 6, 3 gives 3, both 4 and 8 give 0, and every other value gives 10.
     */
    public static int computeLevel2(int val) {
        if (val == 1) {
            return 9;
        }
        if (val == 2) {
            return 6;
        }
        if (val == 3) {
            return 3;
        }
        return val == 4 || val == 8 ? 0 : 10;
    }

    /**
     * 1 to 6 give 0, 1, 3, 5, 7 and 9; every other value gives 255.
     */
    public static int encodeBrightness(int val) {
        if (val == 1) {
            return 0;
        }
        if (val == 2) {
            return 1;
        }
        if (val == 3) {
            return 3;
        }
        if (val == 4) {
            return 5;
        }
        if (val == 5) {
            return 7;
        }
        return val == 6 ? 9 : 255;
    }

    /**
     * 1 to 5 give 0, 2, 4, 6 and 9; every other value gives 255.
     */
    public static int encodeTempRange(int val) {
        if (val == 1) {
            return 0;
        }
        if (val == 2) {
            return 2;
        }
        if (val == 3) {
            return 4;
        }
        if (val == 4) {
            return 6;
        }
        return val == 5 ? 9 : 255;
    }

    /**
     * 0 gives 10, 1 gives 7, 2 gives 4, 3 gives 0, and every other value gives 10.
     */
    public static int encodeCountdown(int val) {
        if (val == 0) {
            return 10;
        }
        if (val == 1) {
            return 7;
        }
        if (val == 2) {
            return 4;
        }
        return val == 3 ? 0 : 10;
    }

    public static int encodeCurrent(int val) {
        // Thresholds at 19, 39, 55, 71, 87, 103, 119, 137, 193 and 245 give 0 to 10 in order: 100
        // gives 5, 200 gives 9, and 245 or more gives 10.
        return val < 19 ? 0 : val < 39 ? 1 : val < 55 ? 2 : val < 71 ? 3 : val < 87 ? 4 : val < 103 ? 5 : val < 119 ? 6 : val < 137 ? 7 : val < 193 ? 8 : val < 245 ? 9 : 10;
    }

    /**
     * 0 to 3 give 0, 3, 6 and 9; every other value gives 255.
     */
    public static int encodeVolume(int val) {
        if (val == 0) {
            return 0;
        }
        if (val == 1) {
            return 3;
        }
        if (val == 2) {
            return 6;
        }
        return val == 3 ? 9 : 255;
    }

    /**
     * 0 gives 10, 1 gives 8, 2 gives 6, 3 gives 3, and every other value gives 0.
     */
    public static int encodeStandby(int val) {
        if (val == 0) {
            return 10;
        }
        if (val == 1) {
            return 8;
        }
        if (val == 2) {
            return 6;
        }
        return val == 3 ? 3 : 0;
    }

    /**
     * 0 gives 15, 1 gives 0, 2 gives 4, 3 gives 7, and every other value gives 15.
     */
    public static int encodeAngle(int val) {
        if (val == 0) {
            return 15;
        }
        if (val == 1) {
            return 0;
        }
        if (val == 2) {
            return 4;
        }
        return val == 3 ? 7 : 15;
    }

    /**
     * 0 gives 15, 1 to 4 give 8, 5, 3 and 1, and every other value gives 15.
     */
    public static int encodeFanLevel(int val) {
        if (val == 0) {
            return 15;
        }
        if (val == 1) {
            return 8;
        }
        if (val == 2) {
            return 5;
        }
        if (val == 3) {
            return 3;
        }
        return val == 4 ? 1 : 15;
    }

    /**
     * 1 to 4 give 8, 5, 3 and 0; every other value gives 10.
     */
    public static int encodeVentMode(int val) {
        if (val == 1) {
            return 8;
        }
        if (val == 2) {
            return 5;
        }
        return val == 3 ? 3 : val == 4 ? 0 : 10;
    }

    /**
     * 0 and 255 give 10; otherwise level * 1.25 truncated toward zero, so 8 gives 10, 7 gives 8
     * and 5 gives 6.
     */
    public static int scaleLevel(int level) {
        if (level == 0 || level == 255) {
            return 10;
        }
        return (int) (level * 1.25d);
    }

    /**
     * 0 gives 15, 1 to 4 give 1, 3, 6 and 8, and every other value gives 15.
     */
    public static int encodeTurboMode(int val) {
        if (val == 0) {
            return 15;
        }
        if (val == 1) {
            return 1;
        }
        if (val == 2) {
            return 3;
        }
        if (val == 3) {
            return 6;
        }
        return val == 4 ? 8 : 15;
    }

    /**
     * 1 to 6 give 0, 2, 4, 6, 8 and 9; every other value gives 15.
     */
    public static int encodeTimerMode(int val) {
        if (val == 1) {
            return 0;
        }
        if (val == 2) {
            return 2;
        }
        if (val == 3) {
            return 4;
        }
        if (val == 4) {
            return 6;
        }
        if (val == 5) {
            return 8;
        }
        return val == 6 ? 9 : 15;
    }

    /**
     * 0 gives 15, 1 gives 0, 2 gives 5, 3 gives 8, and every other value gives 15.
     */
    public static int encodeDryMode(int val) {
        if (val == 0) {
            return 15;
        }
        if (val == 1) {
            return 0;
        }
        if (val == 2) {
            return 5;
        }
        return val == 3 ? 8 : 15;
    }

    /**
     * 1 to 5 give 9, 7, 5, 3 and 0; every other value gives 10.
     */
    public static int encodeSwingMode(int val) {
        if (val == 1) {
            return 9;
        }
        if (val == 2) {
            return 7;
        }
        if (val == 3) {
            return 5;
        }
        if (val == 4) {
            return 3;
        }
        return val == 5 ? 0 : 10;
    }
}
