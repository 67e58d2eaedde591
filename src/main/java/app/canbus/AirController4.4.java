package app.canbus;

import dev.ToolkitDev;
import app.AppConstants;
import app.ObjApp;
import control.AppMonitor;
import control.CommandListener;
import input.KeySender;
import state.ViewState;
import util.log.LogType;

/**
 * Routes numbered commands to CAN or MCU frames. Commands not listed here are ignored.
 */
public class AirController4 extends BaseModule implements CommandListener {
    /**
     * Both flags are static, so every instance shares them. Code 1005 reads them to choose its
     * camera mapping.
     */
    public static int cameraViewFlag;
    public static int frontViewFlag;

    @Override
    public void handleCommand(int cmd, int[] ints, float[] floats, String[] strings) {
        switch (cmd) {
            case 0:
                if (ints != null && ints.length > 0) {
                    // Clamping writes back into the caller's array, so after this call the caller
                    // sees the limited value. For example, -3 becomes 0 and 9 becomes 4.
                    if (ints[0] < 0) {
                        ints[0] = 0;
                    } else if (ints[0] > 4) {
                        ints[0] = 4;
                    }
                    // The air code sent does not always equal the command number. For example,
                    // command 0 sends code 6 and command 11 sends code 12.
                    sendAirCommand(6, ints[0]);
                }
                break;
            case 1:
                if (ints != null && ints.length > 0) {
                    // Any non-zero value is stored back as 1, so 5 and -1 both send 1. The same
                    // rule holds in every case that uses this pattern.
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendAirCommand(0, ints[0]);
                }
                break;
            case 2:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendAirCommand(1, ints[0]);
                }
                break;
            case 3:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendAirCommand(2, ints[0]);
                }
                break;
            case 4:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendAirCommand(3, ints[0]);
                }
                break;
            case 5:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendAirCommand(4, ints[0]);
                }
                break;
            case 6:
                if (ints != null && ints.length > 0) {
                    if (ints[0] < 0) {
                        ints[0] = 0;
                    } else if (ints[0] > 6) {
                        ints[0] = 6;
                    }
                    sendAirCommand(5, ints[0]);
                }
                break;
            case 7:
                if (ints != null && ints.length > 0) {
                    if (ints[0] < 0) {
                        ints[0] = 0;
                    } else if (ints[0] > 3) {
                        ints[0] = 3;
                    }
                    sendAirCommand(7, ints[0]);
                }
                break;
            // Commands 8 to 10 take no argument, and ints is not read.
            case 8:
                sendAirCommand(8, 0);
                break;
            case 9:
                sendAirCommand(9, 0);
                break;
            case 10:
                sendAirCommand(10, 0);
                break;
            case 11:
                if (ints != null && ints.length > 0) {
                    if (ints[0] < 0) {
                        ints[0] = 0;
                    } else if (ints[0] > 3) {
                        ints[0] = 3;
                    }
                    sendAirCommand(12, ints[0]);
                }
                break;
            case 12:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendAirCommand(13, ints[0]);
                }
                break;
            case 13:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendAirCommand(14, ints[0]);
                }
                break;
            case 14:
                if (ints != null && ints.length > 0) {
                    int value = ints[0];
                    // Unlike the other on/off cases, only 0 and 1 are forwarded here. Any other
                    // value sends nothing.
                    if (value == 0) {
                        sendAirCommand(15, 0);
                    } else if (value == 1) {
                        sendAirCommand(15, 1);
                    }
                }
                break;
            case 15:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendAirCommand(16, ints[0]);
                }
                break;
            case 16:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendAirCommand(17, ints[0]);
                }
                break;
            case 17:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendAirCommand(18, ints[0]);
                }
                break;
            case 18:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    }
                    sendAirCommand(19, ints[0]);
                }
                break;
            // The value is passed through unchanged, with no clamping. Cases 21, 37 and 38 behave
            // the same way.
            case 19:
                if (ints != null && ints.length > 0) {
                    sendAirCommand(35, ints[0]);
                }
                break;
            case 20:
                if (ints != null && ints.length > 0) {
                    // Value 65 sends seven frames that differ only in the last byte, and value 31
                    // sends one. Any other value sends nothing.
                    if (ints[0] == 65) {
                        ToolkitDev.sendMcuData(227, -112, 2, 125, 1);
                        ToolkitDev.sendMcuData(227, -112, 2, 125, 3);
                        ToolkitDev.sendMcuData(227, -112, 2, 125, 4);
                        ToolkitDev.sendMcuData(227, -112, 2, 125, 6);
                        ToolkitDev.sendMcuData(227, -112, 2, 125, 9);
                        ToolkitDev.sendMcuData(227, -112, 2, 125, 10);
                        ToolkitDev.sendMcuData(227, -112, 2, 125, 13);
                    } else if (ints[0] == 31) {
                        ToolkitDev.sendMcuData(227, -112, 2, 31, 0);
                    }
                }
                break;
            case 21:
                if (ints != null && ints.length > 0) {
                    sendAirCommand(34, ints[0]);
                }
                break;
            case 33:
                // The (byte) cast keeps only the low 8 bits, so 300 is sent as 44.
                sendRawFrame(new byte[]{90, -91, 2, 61, (byte) ints[0], (byte) ints[1], 0});
                break;
            case 34:
                if (ints[0] == 1) {
                    // The page is opened only when it is not already the top activity.
                    if (!CanbusFactory.getTopActivityName().equals("com.valdetra.carinfo.air.Air_Activity_WC_YL_Toyota_UI")) {
                        openAirControlPage();
                    }
                } else if (ints[0] == 0) {
                    KeySender.sendKey(62, 0);
                    KeySender.sendKey(62, 1);
                }
                break;
            case 35:
                CanbusFactory.sendParam(274, ints[0]);
                break;
            case 37:
                if (ints != null && ints.length > 0) {
                    sendAirCommand(37, ints[0]);
                }
                break;
            case 38:
                if (ints != null && ints.length > 0) {
                    sendAirCommand(38, ints[0]);
                }
                break;
            case 40:
                if (hasParams(ints, 2)) {
                    // Mode values 32 and 33 under 65 go to selectPanelMode, and 62 routes through
                    // sendPanelKey. Every other pair is forwarded as a raw frame.
                    if (ints[0] == 65 && (ints[1] == 32 || ints[1] == 33)) {
                        selectPanelMode(ints[1]);
                    } else if (ints[0] == 62) {
                        sendPanelKey(ints[1], true);
                    } else {
                        ToolkitDev.sendMcuData(227, -125, 2, ints[0], ints[1]);
                    }
                }
                break;
            case 41:
                if (hasParams(ints, 5)) {
                    ToolkitDev.sendMcuData(227, 199, 6, ints[0], ints[1], ints[2], ints[3], ints[4], ints[5]);
                }
                break;
            case 42:
                if (hasParams(ints, 2)) {
                    int carId = CarConfig.carId;
                    // The monitor app is started only for the listed car ids, only for item 50,
                    // and only when it is not already running. The frame below is sent in every
                    // case.
                    if ((carId == 52 || carId == 71 || carId == 72 || carId == 73 || carId == 74
                            || carId == 134) && ints[0] == 50 && !AppMonitor.isRunning(AppConstants.MONITOR_APP)) {
                        AppMonitor.start();
                    }
                    ToolkitDev.sendMcuData(227, 133, 2, ints[0], ints[1]);
                }
                break;
            case 43:
                if (hasParams(ints, 2)) {
                    ToolkitDev.sendMcuData(227, 144, 2, ints[0], ints[1]);
                }
                break;
            case 44:
                if (hasParams(ints, 2)) {
                    ToolkitDev.sendMcuData(227, 132, 2, ints[0], ints[1]);
                }
                break;
            case 45:
                if (hasParams(ints, 2)) {
                    // Items 4 and 5 share sub-code 16. Items 11 and 12 drop ints[1] and always
                    // send 0, and unlisted items send nothing.
                    if (ints[0] == 4 || ints[0] == 5) {
                        ToolkitDev.sendMcuData(227, 133, 2, 16, ints[1]);
                    } else if (ints[0] == 3) {
                        ToolkitDev.sendMcuData(227, 133, 2, 17, ints[1]);
                    } else if (ints[0] == 6) {
                        ToolkitDev.sendMcuData(227, 133, 2, 8, ints[1]);
                    } else if (ints[0] == 11) {
                        ToolkitDev.sendMcuData(227, 133, 2, 2, 0);
                    } else if (ints[0] == 12) {
                        ToolkitDev.sendMcuData(227, 133, 2, 1, 0);
                    }
                }
                break;
            case 46:
                if (hasParams(ints, 2)) {
                    // Each item acts only when ints[1] is 1. Any other value sends nothing.
                    if (ints[0] == 9 && ints[1] == 1) {
                        ToolkitDev.sendMcuData(227, 133, 2, 19, 0);
                    } else if (ints[0] == 8 && ints[1] == 1) {
                        ToolkitDev.sendMcuData(227, 133, 2, 18, 0);
                    } else if (ints[0] == 5 && ints[1] == 1) {
                        ToolkitDev.sendMcuData(227, 133, 2, 32, 134);
                    } else if (ints[0] == 4 && ints[1] == 1) {
                        ToolkitDev.sendMcuData(227, 133, 2, 32, 131);
                    } else if (ints[0] == 6 && ints[1] == 1) {
                        ToolkitDev.sendMcuData(227, 133, 2, 32, 135);
                    } else if (ints[0] == 7 && ints[1] == 1) {
                        ToolkitDev.sendMcuData(227, 133, 2, 32, 4);
                    }
                }
                break;
            case 47:
                if (hasParams(ints, 2)) {
                    ToolkitDev.sendMcuData(227, 224, 2, ints[0], ints[1]);
                }
                break;
            case 48:
                if (hasParams(ints, 7)) {
                    ToolkitDev.sendMcuData(227, 199, 7, ints[0], ints[1], ints[2], ints[3], ints[4], ints[5],
                            ints[6]);
                }
                break;
            case 49:
                if (hasParams(ints, 2)) {
                    ToolkitDev.sendMcuData(227, 239, 8, 125, 240, ints[0], ints[1], ints[2], ints[3],
                            ints[4], ints[5]);
                }
                break;
            case 50:
                if (hasParams(ints, 1)) {
                    applySingleSetting(ints[0]);
                }
                break;
            case 151:
                if (hasParams(ints, 2)) {
                    ToolkitDev.sendMcuData(227, -13, 2, ints[0], ints[1]);
                }
                break;
            case 152:
                if (hasParams(ints, 2)) {
                    ToolkitDev.sendMcuData(227, -13, 6, 7, ints[0], ints[1], ints[2], ints[3], ints[4]);
                }
                break;
            case 153:
                if (hasParams(ints, 2)) {
                    ToolkitDev.sendMcuData(227, -13, 6, ints[0], ints[1], ints[2], ints[3], ints[4], ints[5]);
                }
                break;
            case 154:
                if (hasParams(ints, 3)) {
                    ToolkitDev.sendMcuData(227, -13, 3, ints[0], ints[1], ints[2]);
                }
                break;
            case 1003: {
                int carId = CarConfig.carId;
                // The listed car ids get an MCU frame instead of a local camera view toggle. The
                // other cars flip the view based on ViewState.cameraActive.
                if (carId != 109 && carId != 110 && carId != 101 && carId != 105) {
                    if (ViewState.cameraActive == 0) {
                        CanbusFactory.switchCameraView(1);
                    } else {
                        CanbusFactory.switchCameraView(0);
                    }
                } else {
                    ToolkitDev.sendMcuData(227, -125, 2, 44, 1);
                }
                break;
            }
            // The same camera mode maps to different code 33 values by car. For example, mode 0
            // sends 2 on cars 6/7 with frontViewFlag set, 4 on cars 6/7 without it, and 1 on every
            // other car.
            case 1005:
                if (ints[1] != 0) {
                    ObjApp.getMsgView().log(LogType.CANBUS, "C_CAMERA_MODE ints[0] =  " + ints[0]);
                    if (ints.length > 0) {
                        int carId = CarConfig.carId;
                        if (carId == 6 || carId == 7) {
                            if (frontViewFlag != 0) {
                                if (ints[0] == 0) {
                                    sendAirCommand(33, 2);
                                } else if (ints[0] == 2) {
                                    sendAirCommand(33, 1);
                                } else if (ints[0] == 3) {
                                    sendAirCommand(33, 3);
                                } else if (ints[0] == 4) {
                                    CanbusFactory.switchCameraView(0);
                                }
                            } else if (ints[0] == 0) {
                                sendAirCommand(33, 4);
                            } else if (ints[0] == 2) {
                                sendAirCommand(33, 7);
                            } else if (ints[0] == 3) {
                                sendAirCommand(33, 3);
                            }
                        } else if (carId == 10) {
                            if (ints[0] == 0) {
                                sendAirCommand(33, 1);
                            } else if (ints[0] == 1) {
                                sendAirCommand(33, 2);
                            } else if (ints[0] == 3) {
                                sendAirCommand(33, 5);
                            } else if (ints[0] == 2) {
                                sendAirCommand(33, 4);
                            }
                        } else {
                            // Both checks in this branch are independent. Mode 4 matches none of
                            // the cameraViewFlag cases and is handled only by the frontViewFlag
                            // check below.
                            if (cameraViewFlag != 0) {
                                if (ints[0] == 0) {
                                    sendAirCommand(33, 1);
                                } else if (ints[0] == 1) {
                                    sendAirCommand(33, 2);
                                } else if (ints[0] == 3) {
                                    sendAirCommand(33, 3);
                                } else if (ints[0] == 2) {
                                    sendAirCommand(33, 6);
                                }
                            }
                            if (frontViewFlag != 0 && ints[0] == 4) {
                                sendAirCommand(32, 0);
                            }
                        }
                    }
                }
                break;
            case 1029:
                if (hasParams(ints, 2)) {
                    // scale the screen point to the unit's coordinate range
                    if (CarConfig.carId == 10) {
                        // Multiply before dividing so the fraction is not lost. With a 1280x720
                        // screen, the point (640, 360) gives x = 640*1024/1280 = 512 and y =
                        // 360*600/720 = 300. Here the low byte goes first: x is sent as 0, 2 and y
                        // as 44, 1.
                        int x = ints[1] * 1024 / ObjApp.getWidth();
                        int y = ints[2] * 600 / ObjApp.getHeight();
                        // In this branch the last byte is 0 when ints[0] is 1 and 1 when it is 0.
                        // Any other ints[0] sends nothing.
                        if (ints[0] == 1) {
                            ToolkitDev.sendMcuData(227, 136, 5, x & 0xff, x >> 8, y & 0xff, y >> 8, 0);
                        } else if (ints[0] == 0) {
                            ToolkitDev.sendMcuData(227, 136, 5, x & 0xff, x >> 8, y & 0xff, y >> 8, 1);
                        }
                    } else {
                        // On the same 1280x720 screen, (640, 360) gives x = 654720/1280 = 511
                        // (truncated) and y = 500. Here the high byte goes first: x is sent as 1,
                        // 255 and y as 1, 244.
                        int x = ints[1] * 1023 / ObjApp.getWidth();
                        int y = ints[2] * 1000 / ObjApp.getHeight();
                        // This frame has a leading flag byte, which is 1 when ints[0] is 0 and 0
                        // when it is 1.
                        if (ints[0] == 0) {
                            ToolkitDev.sendMcuData(227, 152, 6, 1, x >> 8, x & 0xff, y >> 8, y & 0xff, 0);
                        } else if (ints[0] == 1) {
                            ToolkitDev.sendMcuData(227, 152, 6, 0, x >> 8, x & 0xff, y >> 8, y & 0xff, 0);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
}
