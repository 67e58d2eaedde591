package app.canbus2;

import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.main.ModuleMain;

import dev.ToolkitDev;
import app.bluetooth.AppState;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;
import app.dvd.AlarmState;
import app.radio2.AudioSettings;
import app.sound.CarSettingsBus;
import util.JumpPage;
import util.Utils;

public class CommandPackets {

    public static void updateLightTimers(int i, int i2, int i3) {
        // This goes on whenever isSpecialBuild() is true, even if flagP is set or the 360 camera
        // is off. In every other case it needs the 360 camera enabled and flagP false.
        if (!isSpecialBuild() && (!CanbusFactory.isCamera360Enabled() || flagP)) {
            return;
        }
        // A value of 20 marks the side as active. Entering this branch first removes any pending
        // primaryStopTask, so it cannot end the side that has just been switched on. The else
        // branch posts the task on every call while delayR still holds 20, because this method
        // never clears delayR there.
        if (i == 1 && i2 == 0) {
            DisplayHelper.removeTask(primaryStopTask);
            delayR = 20;
            delayT = 0;
            centerLevel = 0;
            if (isSpecialBuild()) {
                CanbusFactory.setArmBackCar(1);
            } else if (CanbusFactory.isCamera360Enabled()) {
                ModuleMain.getInstance().setFlag(8192, true);
            }
        } else if (delayR == 20) {
            DisplayHelper.postTask(primaryStopTask);
        }
        if (i2 == 1 && i == 0) {
            DisplayHelper.removeTask(secondaryStopTask);
            delayT = 20;
            delayR = 0;
            centerLevel = 0;
            if (isSpecialBuild()) {
                CanbusFactory.setArmBackCar(1);
            } else if (CanbusFactory.isCamera360Enabled()) {
                ModuleMain.getInstance().setFlag(4096, true);
            }
        } else if (delayT == 20) {
            DisplayHelper.postTask(secondaryStopTask);
        }
        // This block runs after the two single-side blocks, so it overrides them. Both inputs at
        // 1, or i3 at 1, leaves delayR and delayT at 0 even when i is 1 and i2 is 0.
        if ((i2 == 1 && i == 1) || i3 == 1) {
            DisplayHelper.removeTask(stopTaskW);
            centerLevel = 20;
            delayR = 0;
            delayT = 0;
            if (isSpecialBuild()) {
                CanbusFactory.setArmBackCar(1);
            } else if (CanbusFactory.isCamera360Enabled()) {
                HandlerMain.update(139, 1);
            }
        } else if (centerLevel == 20) {
            DisplayHelper.postTask(stopTaskW);
        }
        // This compares the stored states with the raw inputs, but the values stored below come
        // from the counters. With both inputs at 1, the third block zeroes delayR and delayT, so 0
        // and 0 are stored. Every repeated 1,1 call then passes this check and fires the listener
        // again.
        if (DataMain.sLeftlight == i2 && DataMain.sRightlight == i) {
            return;
        }
        // Each state is 1 only while its counter is non-zero. For example, delayR at 20 gives
        // sRightlight 1.
        DataMain.sLeftlight = delayT == 0 ? 0 : 1;
        DataMain.sRightlight = delayR == 0 ? 0 : 1;
        DataMain.sLeftRightlight = centerLevel == 0 ? 0 : 1;
        EventMain.NE_LEFTRIGHT_LIGHT.onNotify();
    }

    /**
     * Only byte 2 is written. Case 6 and the default both give 0, and cases 2 and 3 share 5.
     */
    public static void fillBasicModeByte(int[] iArr) {
        if (iArr != null && iArr.length >= 3) {
            switch (DataMain.sAppId) {
                case 1:
                    iArr[2] = 1;
                    break;
                case 2:
                    iArr[2] = 5;
                    break;
                case 3:
                    iArr[2] = 5;
                    break;
                case 4:
                    iArr[2] = 9;
                    break;
                case 5:
                    iArr[2] = 7;
                    break;
                case 6:
                    iArr[2] = 0;
                    break;
                case 7:
                    iArr[2] = 6;
                    break;
                case 8:
                case 10:
                    iArr[2] = 8;
                    break;
                default:
                    iArr[2] = 0;
                    break;
            }
        }
    }

    public static void fillCarTypeBytes(int[] iArr) {
        // A null array or one shorter than 4 is left untouched. Bytes 0 and 1 are never written
        // here.
        if (iArr != null && iArr.length >= 4) {
            switch (DataMain.sAppId) {
                case 0:
                case 5:
                    iArr[2] = 7;
                    iArr[3] = 48;
                    break;
                case 1:
                    iArr[2] = 1;
                    iArr[3] = 1;
                    break;
                case 2:
                    iArr[2] = 5;
                    iArr[3] = 16;
                    break;
                case 3:
                    iArr[2] = 5;
                    iArr[3] = 48;
                    break;
                case 4:
                    // A playMode outside 1..3 leaves bytes 2 and 3 as the caller passed them.
                    int i = AlarmState.TimeState.playMode;
                    if (i != 1) {
                        if (i != 2) {
                            if (i == 3) {
                                iArr[2] = 8;
                                iArr[3] = 16;
                                break;
                            } else {
                                break;
                            }
                        } else {
                            iArr[2] = 9;
                            iArr[3] = 16;
                            break;
                        }
                    } else {
                        iArr[2] = 2;
                        iArr[3] = 16;
                        break;
                    }
                case 6:
                    iArr[2] = 12;
                    iArr[3] = 48;
                    break;
                case 8:
                case 10:
                    iArr[2] = 8;
                    iArr[3] = 16;
                    break;
                case 9:
                    iArr[2] = 13;
                    iArr[3] = 34;
                    break;
                case 13:
                    iArr[2] = 2;
                    iArr[3] = 33;
                    break;
                default:
                    iArr[2] = 12;
                    iArr[3] = 48;
                    break;
            }
            // This runs after the switch, so it replaces the switch's bytes. It applies when the
            // carlink type property is above 0 and either the carlink package is on top or the id
            // is 10 or 12. Only the low 16 bits of lastSource are compared.
            if (Utils.getPropForInt("sys.carlink.type", 0) > 0) {
                int i2;
                if (JumpPage.isAppTop("com.valdetra.carlink") || (i2 = DataMain.sAppId) == 10 || i2 == 12) {
                    if ((CanBusState.lastSource & 65535) == 439) {
                        iArr[2] = 11;
                        iArr[3] = 16;
                    } else {
                        iArr[2] = 15;
                        iArr[3] = 0;
                    }
                }
            }
        }
    }

    /**
     * 0 and any value above 32 give 15. Values 1..32 map to 0..8; for example, 16 gives 15*9/32 =
     * 4 and 32 gives 8. Negative inputs are not caught, so -5 gives -1.
     */
    public static int scaleTo15(int i) {
        if (i == 0 || i > 32) {
            return 15;
        }
        return ((i - 1) * 9) / 32;
    }

    /**
     * Id 4 with a playMode outside 1..3 sends 0,0 from the fresh array. Ids 3 and 6 send pairs
     * that differ from those in fillCarTypeBytes.
     */
    public static void sendModeTable() {
        int i2;
        int[] iArr = new int[4];
        iArr[0] = 192;
        iArr[1] = 2;
        switch (DataMain.sAppId) {
            case 1:
                iArr[2] = 1;
                iArr[3] = 1;
                break;
            case 2:
                iArr[2] = 5;
                i2 = 64;
                iArr[3] = i2;
                break;
            case 3:
                iArr[2] = 11;
                i2 = 16;
                iArr[3] = i2;
                break;
            case 4:
                int i3 = AlarmState.TimeState.playMode;
                if (i3 != 1) {
                    if (i3 != 2) {
                        if (i3 == 3) {
                            iArr[2] = 8;
                            i2 = 33;
                            iArr[3] = i2;
                            break;
                        }
                    } else {
                        iArr[2] = 9;
                        i2 = 33;
                        iArr[3] = i2;
                        break;
                    }
                } else {
                    iArr[2] = 2;
                    i2 = 33;
                    iArr[3] = i2;
                    break;
                }
                break;
            case 5:
                iArr[2] = 7;
                i2 = 48;
                iArr[3] = i2;
                break;
            case 6:
                iArr[2] = 3;
                i2 = 48;
                iArr[3] = i2;
                break;
            case 7:
                iArr[2] = 6;
                i2 = 18;
                iArr[3] = i2;
                break;
            case 8:
            case 10:
                iArr[2] = 8;
                i2 = 16;
                iArr[3] = i2;
                break;
            case 13:
                iArr[2] = 7;
                i2 = 48;
                iArr[3] = i2;
                break;
            default:
                iArr[2] = 12;
                i2 = 48;
                iArr[3] = i2;
                break;
        }
        ToolkitDev.writeMcu(new int[]{227, iArr[0], iArr[1], iArr[2], iArr[3]});
    }

    /**
     * Only byte 2 is written, and a null array or one shorter than 3 is ignored. Id 4 with a
     * playMode outside 1..3 leaves byte 2 unchanged. The default gives 8, the same as ids 8 and
     * 10.
     */
    public static void fillModeByte(int[] iArr) {
        if (iArr != null && iArr.length >= 3) {
            switch (DataMain.sAppId) {
                case 1:
                    iArr[2] = 1;
                    break;
                case 2:
                    iArr[2] = 5;
                    break;
                case 3:
                    iArr[2] = 10;
                    break;
                case 4:
                    int i = AlarmState.TimeState.playMode;
                    if (i != 1) {
                        if (i != 2) {
                            if (i == 3) {
                                iArr[2] = 8;
                                break;
                            } else {
                                break;
                            }
                        } else {
                            iArr[2] = 9;
                            break;
                        }
                    } else {
                        iArr[2] = 2;
                        break;
                    }
                case 5:
                    iArr[2] = 7;
                    break;
                case 6:
                    iArr[2] = 3;
                    break;
                case 7:
                    iArr[2] = 6;
                    break;
                case 8:
                case 10:
                    iArr[2] = 8;
                    break;
                default:
                    iArr[2] = 8;
                    break;
            }
        }
    }

    /**
     * 0 and 255 give 10. Other values scale by 10/15 with truncation, so 15 gives 10 and 7 gives
     * 4. Values above 15 are not clamped, so 30 gives 20.
     */
    public static int scaleFrom15(int i) {
        if (i == 0 || i == 255) {
            return 10;
        }
        return (i * 10) / 15;
    }

    /**
     * This sets the 360 camera flags and the 139 command directly on every call, without stop
     * tasks. Any side that is not active is switched off at once.
     */
    public static void applyLightStates(int i, int i2, int i3) {
        if (!CanbusFactory.isCamera360Enabled() || flagP) {
            return;
        }
        if (i == 1 && i2 == 0) {
            delayR = 20;
            ModuleMain.getInstance().setFlag(8192, true);
        } else {
            delayR = 0;
            ModuleMain.getInstance().setFlag(8192, false);
        }
        if (i2 == 1 && i == 0) {
            delayT = 20;
            ModuleMain.getInstance().setFlag(4096, true);
        } else {
            delayT = 0;
            ModuleMain.getInstance().setFlag(4096, false);
        }
        if ((i2 == 1 && i == 1) || i3 == 1) {
            centerLevel = 20;
            HandlerMain.update(139, 1);
        } else {
            centerLevel = 0;
            HandlerMain.update(139, 0);
        }
        // This is the same raw-input check as in updateLightTimers. Both inputs at 1 store 0 and
        // 0, so each repeat notifies again.
        if (DataMain.sLeftlight == i2 && DataMain.sRightlight == i) {
            return;
        }
        DataMain.sLeftlight = delayT == 0 ? 0 : 1;
        DataMain.sRightlight = delayR == 0 ? 0 : 1;
        DataMain.sLeftRightlight = centerLevel == 0 ? 0 : 1;
        EventMain.NE_LEFTRIGHT_LIGHT.onNotify();
    }

    /**
     * Byte 2 is cleared first, so unmatched ids and playModes give 0. fillModeByte, by contrast,
     * keeps the caller's value.
     */
    public static void fillSourceByte(int[] iArr) {
        if (iArr == null || iArr.length < 3) {
            return;
        }
        iArr[2] = 0;
        int i = DataMain.sAppId;
        if (i == 1) {
            iArr[2] = 1;
        } else if (i != 8 && i != 10) {
            if (i == 4) {
                int i2 = AlarmState.TimeState.playMode;
                if (i2 == 1) {
                    iArr[2] = 2;
                } else if (i2 == 2) {
                    iArr[2] = 9;
                } else if (i2 == 3) {
                    iArr[2] = 8;
                }
            } else if (i == 5) {
                iArr[2] = 7;
            }
        } else {
            iArr[2] = 8;
        }
    }

    /**
     * 0 gives 10. Other values give (i-1)/3, so 1 gives 0, 4 gives 1 and 31 gives 10.
     */
    public static int toLevelValue(int i) {
        if (i == 0) {
            return 10;
        }
        return (i - 1) / 3;
    }

    /**
     * An eqMode outside 1, 2, 5, 7 and 8 leaves byte 3 at 0, the same value eqMode 1 sends.
     */
    public static void sendSourcePacket() {
        int[] iArr = new int[4];
        iArr[0] = 132;
        iArr[1] = 2;
        iArr[2] = 7;
        int i = CarSettingsBus.EqState.eqMode;
        if (i == 1) {
            iArr[3] = 0;
        } else if (i == 2) {
            iArr[3] = 1;
        } else if (i == 5) {
            iArr[3] = 2;
        } else if (i == 7) {
            iArr[3] = 3;
        } else if (i == 8) {
            iArr[3] = 4;
        }
        ToolkitDev.writeMcu(new int[]{227, iArr[0], iArr[1], iArr[2], iArr[3]});
    }

    /**
     * For id 4, playModes 2 and 3 give the same pair, and other playModes leave bytes 2 and 3
     * unchanged. Unlisted ids write 0,0.
     */
    public static void fillLightByte(int[] iArr) {
        if (iArr == null || iArr.length < 4) {
            return;
        }
        switch (DataMain.sAppId) {
            case 1:
                iArr[2] = 1;
                iArr[3] = 1;
                break;
            case 2:
            case 3:
                iArr[2] = 11;
                iArr[3] = 0;
                break;
            case 4:
                int i = AlarmState.TimeState.playMode;
                if (i != 1) {
                    if (i != 2) {
                        if (i == 3) {
                            iArr[2] = 8;
                            iArr[3] = 17;
                            break;
                        }
                    } else {
                        iArr[2] = 8;
                        iArr[3] = 17;
                        break;
                    }
                } else {
                    iArr[2] = 2;
                    iArr[3] = 16;
                    break;
                }
                break;
            case 5:
                iArr[2] = 7;
                iArr[3] = 48;
                break;
            case 6:
                iArr[2] = 3;
                iArr[3] = 0;
                break;
            case 7:
                iArr[2] = 6;
                iArr[3] = 18;
                break;
            case 8:
            case 10:
                iArr[2] = 8;
                iArr[3] = 16;
                break;
            default:
                iArr[2] = 0;
                iArr[3] = 0;
                break;
        }
    }

    /**
     * This packs the last two decimal digits as BCD, so 47 gives 0x47 = 71 and 123 gives 0x23 =
     * 35. A negative input gives a negative result; -5 gives -5.
     */
    public static int toBcd(int i) {
        return ((i % 100) / 10 << 4) | (i % 10);
    }

    // Sends the ASCII name of the current EQ preset, six characters padded with spaces.
    public static void sendDisplayName() {
        int[] iArr = new int[9];
        iArr[0] = 132;
        iArr[1] = 7;
        iArr[2] = 6;
        switch (CarSettingsBus.EqState.eqMode) {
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
     * A band outside 0, 1 and 65536..65538 leaves bytes 3 and 4 unchanged. Ids without a case,
     * such as 0 or 3, also leave byte 2 unchanged.
     */
    public static void fillFlagBytes(int[] iArr) {
        if (iArr == null || iArr.length < 5) {
            return;
        }
        switch (DataMain.sAppId) {
            case 1:
                iArr[2] = 1;
                int i = AudioSettings.TimeState.band;
                if (i != 0) {
                    if (i == 1) {
                        iArr[3] = 255;
                        iArr[4] = 34;
                        break;
                    } else {
                        switch (i) {
                            case 65536:
                                iArr[3] = 255;
                                iArr[4] = 17;
                                break;
                            case 65537:
                                iArr[3] = 255;
                                iArr[4] = 18;
                                break;
                            case 65538:
                                iArr[3] = 255;
                                iArr[4] = 19;
                                break;
                        }
                    }
                } else {
                    iArr[3] = 255;
                    iArr[4] = 33;
                    break;
                }
                break;
            case 2:
                iArr[2] = 9;
                break;
            case 4:
                int i2 = AlarmState.TimeState.playMode;
                if (i2 != 1) {
                    if (i2 != 2) {
                        if (i2 == 3) {
                            iArr[2] = 4;
                            break;
                        }
                    } else {
                        iArr[2] = 3;
                        break;
                    }
                } else {
                    iArr[2] = 2;
                    break;
                }
                break;
            case 5:
                iArr[2] = 7;
                break;
            case 6:
                iArr[2] = 10;
                break;
            case 7:
                iArr[2] = 5;
                break;
            case 8:
            case 10:
                iArr[2] = 4;
                break;
        }
    }

    public static boolean isSpecialBuild() {
        // This compares the whole lastSource value. fillCarTypeBytes, by contrast, masks it to the
        // low 16 bits.
        return CanBusState.lastSource == 3670176;
    }

    public static void sendTimeInfo() {
        sendModeStatus();
        int i = DataMain.sAppId;
        if (i != 0) {
            if (i != 1) {
                if (i != 2) {
                    // Ids 3, 5, 6, 7 and 11 to 14, like id 0, get nothing after sendModeStatus().
                    // Ids listed nowhere fall through to the zeroed packets below.
                    if (i != 3 && i != 5 && i != 6 && i != 7 && i != 11 && i != 12 && i != 13 && i != 14) {
                        if (i == 4) {
                            // The 195,6 packet carries six bytes: track, total, then minutes and
                            // seconds. In playMode 1, track and total go unsplit into bytes 2 and
                            // 3, and bytes 4 and 5 stay 0. In other modes each is sent low byte
                            // first, so track 300 becomes 44, 1.
                            int[] iArr = new int[8];
                            iArr[0] = 195;
                            iArr[1] = 6;
                            if (AlarmState.TimeState.playMode == 1) {
                                iArr[2] = AlarmState.TimeState.currentTrack;
                                iArr[3] = AlarmState.TimeState.totalTracks;
                                int i2 = AlarmState.TimeState.playSeconds;
                                // Hours are dropped. For example, 3725 seconds gives minute 2 and
                                // second 5.
                                iArr[6] = (i2 % 3600) / 60;
                                iArr[7] = i2 % 60;
                            } else {
                                iArr[2] = AlarmState.TimeState.currentTrack & 255;
                                iArr[3] = (AlarmState.TimeState.currentTrack >> 8) & 255;
                                iArr[4] = AlarmState.TimeState.totalTracks & 255;
                                iArr[5] = (AlarmState.TimeState.totalTracks >> 8) & 255;
                                int i3 = AlarmState.TimeState.playSeconds;
                                iArr[6] = (i3 % 3600) / 60;
                                iArr[7] = i3 % 60;
                            }
                            // The copy prepends 227 by using an array one element longer. iArr2
                            // ends up as 227 followed by the eight packet bytes.
                            int[] iArr2 = new int[9];
                            iArr2[0] = 227;
                            int length = iArr.length;
                            int i4 = 0;
                            int i5 = 0;
                            while (i5 < length) {
                                i4++;
                                iArr2[i4] = iArr[i5];
                                i5++;
                            }
                            ToolkitDev.writeMcu(iArr2);
                            return;
                        }
                        // Here, any id other than 8 and 10, such as 9 or 15, sends zeroed 194 and
                        // 195 packets.
                        if (i != 8 && i != 10) {
                            ToolkitDev.writeMcu(227, 194, 4, 0, 0, 0, 0);
                            ToolkitDev.writeMcu(227, 195, 6, 0, 0, 0, 0, 0, 0);
                            return;
                        }
                        int[] iArr3 = new int[8];
                        iArr3[0] = 195;
                        iArr3[1] = 6;
                        iArr3[2] = DataMain.sTrack & 255;
                        iArr3[3] = (DataMain.sTrack >> 8) & 255;
                        iArr3[4] = DataMain.sTrackCnt & 255;
                        iArr3[5] = (DataMain.sTrackCnt >> 8) & 255;
                        int i6 = DataMain.sPlayTime;
                        iArr3[6] = (i6 % 3600) / 60;
                        iArr3[7] = (i6 % 3600) % 60;
                        int[] iArr4 = new int[9];
                        iArr4[0] = 227;
                        int length2 = iArr3.length;
                        int i7 = 0;
                        int i8 = 0;
                        while (i7 < length2) {
                            i8++;
                            iArr4[i8] = iArr3[i7];
                            i7++;
                        }
                        ToolkitDev.writeMcu(iArr4);
                        return;
                    }
                } else {
                    // The first payload byte maps callState 3 to 2, 4 to 1, 5 to 3, and anything
                    // else to 4.
                    int i9 = AppState.BtState.callState;
                    if (i9 != 3) {
                        if (i9 != 4) {
                            if (i9 != 5) {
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
                int[] iArr5 = new int[6];
                int i10 = AudioSettings.TimeState.presetIndex;
                iArr5[0] = 194;
                iArr5[1] = 4;
                // Bands 0 and 1 send 16. Bands 65536 to 65538 send 1, 2 and 0, and subtract 65536
                // from a preset index that is at or above 65536. Any other band leaves byte 2 at 0
                // and the index unchanged.
                int i11 = AudioSettings.TimeState.band;
                if (i11 != 0) {
                    if (i11 != 1) {
                        switch (i11) {
                            case 65536:
                                iArr5[2] = 1;
                                if (i10 >= 65536) {
                                    i10 -= 65536;
                                    break;
                                }
                                break;
                            case 65537:
                                iArr5[2] = 2;
                                if (i10 >= 65536) {
                                    i10 -= 65536;
                                    break;
                                }
                                break;
                            case 65538:
                                iArr5[2] = 0;
                                if (i10 >= 65536) {
                                    i10 -= 65536;
                                    break;
                                }
                                break;
                        }
                    } else {
                        iArr5[2] = 16;
                    }
                } else {
                    iArr5[2] = 16;
                }
                // The frequency goes low byte first. For example, 1000 becomes 232, 3.
                iArr5[3] = AudioSettings.TimeState.frequency & 255;
                iArr5[4] = (AudioSettings.TimeState.frequency >> 8) & 255;
                // This gives the preset slot within a group of six, with a non-zero multiple of
                // six shown as 6. Index 6 gives 6, 7 gives 1, 12 gives 6 and 0 gives 0.
                int i12 = i10 % 6;
                if (i12 == 0 && i10 != 0) {
                    iArr5[5] = 6;
                } else {
                    iArr5[5] = i12;
                }
                int[] iArr6 = new int[7];
                iArr6[0] = 227;
                int length3 = iArr5.length;
                int i13 = 0;
                int i14 = 0;
                while (i13 < length3) {
                    i14++;
                    iArr6[i14] = iArr5[i13];
                    i13++;
                }
                ToolkitDev.writeMcu(iArr6);
                return;
            }
        }
    }

    public static void sendLevelPacket() {
        int i;
        int i2;
        int[] iArr = new int[4];
        // In the 192,2 header, the second byte counts the bytes that follow. Id 4 with a playMode
        // outside 1..3 sends 0,0 from the freshly created array.
        iArr[0] = 192;
        iArr[1] = 2;
        int i3 = DataMain.sAppId;
        if (i3 != 0) {
            if (i3 != 1) {
                if (i3 != 4) {
                    if (i3 != 5) {
                        if (i3 == 8 || i3 == 10) {
                            iArr[2] = 2;
                            i2 = 16;
                            iArr[3] = i2;
                        } else {
                            iArr[2] = 7;
                            i = 48;
                            iArr[3] = i;
                        }
                    } else {
                        iArr[2] = 7;
                        i = 48;
                        iArr[3] = i;
                    }
                } else {
                    int i4 = AlarmState.TimeState.playMode;
                    if (i4 == 1) {
                        iArr[2] = 2;
                        i2 = 16;
                        iArr[3] = i2;
                    } else if (i4 == 2) {
                        iArr[2] = 2;
                        i2 = 16;
                        iArr[3] = i2;
                    } else if (i4 == 3) {
                        iArr[2] = 2;
                        i2 = 16;
                        iArr[3] = i2;
                    }
                }
            } else {
                iArr[2] = 1;
                i = 1;
                iArr[3] = i;
            }
        } else {
            iArr[2] = 0;
            i = 48;
            iArr[3] = i;
        }
        int[] iArr2 = new int[5];
        iArr2[0] = 227;
        int length = iArr.length;
        int i5 = 0;
        int i6 = 0;
        while (i5 < length) {
            // The (byte) cast narrows each value to a signed byte. The 192 header becomes -64,
            // while 48 stays 48.
            iArr2[i6 + 1] = (byte) iArr[i5];
            i5++;
            i6++;
        }
        ToolkitDev.writeMcu(iArr2);
    }

    public static Runnable queryTask = new Runnable() {
        @Override
        public void run() {
            refreshStatus();
        }
    };
    public static Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            refreshDisplay();
        }
    };
    public static int defaultLevelC = 15;
    public static int defaultLevelD = 15;
    public static int defaultLevelE = 15;
    public static int defaultLevelF = 15;
    public static int defaultLevelI = 15;
    public static int defaultLevelJ = 15;
    /**
     * When flagP is true, all three light methods return early. The one exception is
     * updateLightTimers while isSpecialBuild() holds.
     */
    public static boolean flagP = false;
    /**
     * These counters hold 0 or an active mark. The mark is 20 or 15, depending on which method set
     * it.
     */
    public static int delayR = 0;
    public static int delayT = 0;
    public static int centerLevel = 0;

    public static void applyDefaultLevels(int i, int i2, int i3) {
        if (!CanbusFactory.isCamera360Enabled() || flagP) {
            return;
        }
        // The active mark here is 15, not 20. updateLightTimers posts its stop tasks only when a
        // counter holds 20, so counters set here are never stopped by it.
        if (i == 1 && i2 == 0) {
            DisplayHelper.removeTask(primaryStopTask);
            delayR = 15;
            delayT = 0;
            centerLevel = 0;
            ModuleMain.getInstance().setFlag(8192, true);
        } else if (delayR == 15) {
            DisplayHelper.postTask(primaryStopTask);
        }
        if (i2 == 1 && i == 0) {
            DisplayHelper.removeTask(secondaryStopTask);
            delayT = 15;
            delayR = 0;
            centerLevel = 0;
            ModuleMain.getInstance().setFlag(4096, true);
        } else if (delayT == 15) {
            DisplayHelper.postTask(secondaryStopTask);
        }
        // Only i3 drives the center side here; both inputs at 1 do not. This method never writes
        // DataState and never calls the listener.
        if (i3 == 1) {
            DisplayHelper.removeTask(stopTaskW);
            centerLevel = 15;
            delayR = 0;
            delayT = 0;
            HandlerMain.update(139, 1);
            return;
        }
        if (centerLevel == 15) {
            DisplayHelper.postTask(stopTaskW);
        }
    }

    /**
     * Byte 2 is cleared first, so unlisted ids send 0. So does id 4 with a playMode outside 1..3.
     */
    public static void fillSignalByte(int[] iArr) {
        if (iArr == null || iArr.length < 3) {
            return;
        }
        iArr[2] = 0;
        switch (DataMain.sAppId) {
            case 0:
            case 2:
            case 3:
            case 8:
            case 10:
                iArr[2] = 3;
                break;
            case 1:
                iArr[2] = 5;
                break;
            case 4:
                int i = AlarmState.TimeState.playMode;
                if (i != 1) {
                    if (i != 2) {
                        if (i == 3) {
                            iArr[2] = 1;
                            break;
                        }
                    } else {
                        iArr[2] = 4;
                        break;
                    }
                } else {
                    iArr[2] = 1;
                    break;
                }
                break;
            case 5:
                iArr[2] = 3;
                break;
            case 6:
                iArr[2] = 3;
                break;
            case 7:
                iArr[2] = 2;
                break;
        }
    }
}
