package module.canbus;
import dev.ToolkitDev;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import app.bluetooth.BtState;
import app.DataApp;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import core.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;
import app.sound.EqState;
import module.main.DataMain;
import util.JumpPage;
import util.IReceiver;
import util.ToolkitMath;
import util.HandlerNotRemove;
import util.SharedPreferencesHelper;
import util.ConcurrentSparseArray;

/**
 * Vehicle-side controller that turns app, Bluetooth, sound and clock state into frames for the
 * MCU. Nearly every frame starts with 227, and the body chosen usually depends on
 * CanBusState.lockState.
 */
public class CanbusController4 extends BaseModule implements IReceiver {

    /**
     * Coalesces rapid value changes for one command id into a single delayed send. Only the first
     * scheduleValue in a window posts this runnable; later calls just overwrite value, so run
     * sends the latest value once.
     */
    public static class DelayedCommand implements Runnable {
        public int value;
        public boolean pending = false;
        public final int commandId;
        public final int delayMs;

        public DelayedCommand(int commandId, int delayMs) {
            this.commandId = commandId;
            this.delayMs = delayMs;
        }

        /**
         * Synchronized with run so that a value written while a send is in flight is not lost. If
         * it arrives after pending is cleared, it starts a new window.
         */
        public synchronized void scheduleValue(int newValue) {
            this.value = newValue;
            if (!this.pending) {
                this.pending = true;
                HandlerNotRemove.getInstance().postDelayed(this, this.delayMs);
            }
        }

        @Override
        public synchronized void run() {
            ToolkitDev.sendMcuData(227, 132, 2, this.commandId, this.value);
            // Cleared only after the send, so calls made during the send update value without
            // posting a second copy.
            this.pending = false;
        }
    }

    /**
     * Shared by every instance because these fields are static.
     */
    public static final int[] dataBuffer = new int[12];
    public static final int[] lookupTable = new int[256];
    public static int acEnabled = 1;
    public static int airMode = 0;
    public static int airModeEnabled = 0;
    public static int[] typeCodes = {1, 1, 3, 7, 2, 8, 4, 6, 5, 1, 1, 33, 33, 1, 1, 1, 1, 33, 33, 6, 1};
    public static int sharedCountA;
    public static int sharedCountB;
    public static final int[] validLevels = {0, 1, 2, 3, 5, 6, 7, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 38, 40};
    public static final ConcurrentSparseArray<DelayedCommand> pendingCommands = new ConcurrentSparseArray<>();

    public final int modeOff = 1;
    public final int busId = 2;
    public final int modeAuto = 3;
    public int airState = 0;
    public int fanLevel = 0;
    public boolean modeFlag = false;
    public int doorState2 = 0;
    public int commandValue = 0;
    public int[][] idMapA = {{1, 7}, {2, 8}, {3, 4}, {4, 3}, {7, 2}, {8, 13}, {9, 18}, {10, 26}, {23, 5}, {24, 63}, {48, 12}, {49, 25}, {50, 6}, {51, 74}, {52, 75}, {53, 22}, {54, 53}, {55, 18}, {56, 40}, {57, 41}, {58, 42}, {59, 43}, {60, 44}, {61, 45}, {62, 29}, {63, 71}, {19, 3}, {20, 4}, {22, 29}, {129, 7}, {130, 8}, {134, 12}, {32, 7}, {33, 8}, {34, 4}, {35, 3}, {36, 19}, {37, 20}, {38, 4}, {39, 3}, {129, 7}, {130, 8}, {134, 12}, {145, 25}, {146, 3}, {147, 4}, {148, 67}, {149, 68}, {150, 2}, {177, 7}, {178, 8}, {179, 4}, {180, 3}, {181, 5}, {182, 16}, {184, 6}, {185, 16}, {186, 38},
            {189, 3}, {190, 4}
    };
    public int lightState = 0;
    public int[][] idMapB = {{32, 75}, {33, 74}, {34, 54}, {35, 76}, {36, 53}, {37, 54}};
    public int seatState = 0;
    public int[][] idMapC = {{1, 7}, {2, 8}, {3, 4}, {4, 3}, {7, 54}, {8, 13}, {9, 18}, {10, 26}, {11, 9}, {12, 1}, {49, 0}, {50, 6}, {51, 74}, {52, 75}, {53, -1}, {54, 53}, {55, 18}, {56, 40}, {57, 41}, {58, 42}, {59, 43}, {60, 44}, {61, 45}, {62, 29}, {63, 25}, {64, 5}, {65, 16}, {66, 54}};
    public int lastLightValue = 0;
    /**
     * With power present the back-car arm is cleared. Otherwise the right camera is refreshed only
     * when its package is on top. The refresh task is scheduled in both cases.
     */
    public Runnable delayedOff = new Runnable() {
        @Override
        public void run() {
            if (hasPower) {
                CanbusFactory.setArmBackCar(0);
            } else if (JumpPage.isPackageOnTop(DataApp.rightCameraPackage)) {
                CanbusFactory.refreshRightCamera();
            }
            CanbusKeys.scheduleDelayed(CanbusController4.getRefreshTask(CanbusController4.this));
        }
    };
    public int countdown = 0;
    public Runnable decrementTask = new Runnable() {
        @Override
        public void run() {
            countdown--;
        }
    };
    public int lastMode = -1;
    /**
     * Periodic status push. It first detects leaving app id 2, then always sends the time, then
     * sends one per-car code chosen by screen orientation and lockState.
     */
    public Runnable mainTask = new Runnable() {
        @Override
        public void run() {
            int carId = CanBusState.lockState;
            // lockState 5 and 33 never track lastMode, so they never get the two leave-app-2
            // frames.
            if (carId != 5 && carId != 33) {
                int lastModeValue = lastMode;
                if (lastModeValue != DataMain.currentAppId) {
                    // Sent once, on the first run after currentAppId moves away from 2. The second
                    // frame matches the phone-state frame that sendModeTask sends for an unmatched
                    // phone state.
                    if (lastModeValue == 2) {
                        ToolkitDev.sendMcuData(227, 192, 2, 5, 64);
                        ToolkitDev.sendMcuData(227, 195, 6, 4, 0, 0, 0, 0, 0);
                    }
                    lastMode = DataMain.currentAppId;
                }
            }
            // Sent on every run, before the orientation branch, so none of its early returns can
            // skip the time frame.
            CommandPackets.sendTimeInfo();
            // Configuration.ORIENTATION_PORTRAIT is 1, so this branch covers portrait only. Lock
            // states not listed here send no code in portrait.
            if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                int carId2 = CanBusState.lockState;
                if (carId2 != 12) {
                    if (carId2 != 14) {
                        if (carId2 != 34) {
                            if (carId2 != 75) {
                                if (carId2 != 83) {
                                    if (carId2 != 16) {
                                        if (carId2 != 17) {
                                            switch (carId2) {
                                                case 98:
                                                    ToolkitDev.sendMcuData(227, -30, 1, 8);
                                                    return;
                                                case 99:
                                                    if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                                                        ToolkitDev.sendMcuData(227, -30, 1, 9);
                                                        return;
                                                    }
                                                    return;
                                                case 100:
                                                    if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                                                        ToolkitDev.sendMcuData(227, -30, 1, 10);
                                                        return;
                                                    }
                                                    return;
                                                case 101:
                                                    ToolkitDev.sendMcuData(227, -30, 1, 11);
                                                    return;
                                                case 102:
                                                    ToolkitDev.sendMcuData(227, -30, 1, 12);
                                                    return;
                                                default:
                                                    return;
                                            }
                                        }
                                        ToolkitDev.sendMcuData(227, -30, 1, 2);
                                        return;
                                    }
                                    ToolkitDev.sendMcuData(227, -30, 1, 1);
                                    return;
                                }
                                ToolkitDev.sendMcuData(227, -30, 1, 7);
                                return;
                            }
                            ToolkitDev.sendMcuData(227, -30, 1, 6);
                            return;
                        }
                        ToolkitDev.sendMcuData(227, -30, 1, 5);
                        return;
                    }
                    ToolkitDev.sendMcuData(227, -30, 1, 4);
                    return;
                }
                ToolkitDev.sendMcuData(227, -30, 1, 3);
                return;
            }
            // Landscape codes. One lockState can map to different codes per orientation; for
            // example, 34 sends 5 in portrait and 133 here.
            int carId3 = CanBusState.lockState;
            if (carId3 != 22) {
                if (carId3 != 34) {
                    if (carId3 != 41) {
                        if (carId3 != 76) {
                            if (carId3 != 87) {
                                if (carId3 != 149) {
                                    if (carId3 == 109 || carId3 == 110) {
                                        ToolkitDev.sendMcuData(227, -30, 1, 138);
                                        return;
                                    }
                                    switch (carId3) {
                                        case 49:
                                        case 50:
                                            ToolkitDev.sendMcuData(227, -30, 1, 135);
                                            return;
                                        case 51:
                                            ToolkitDev.sendMcuData(227, -30, 1, 134);
                                            return;
                                        // The break leaves the switch and the enclosing block, so
                                        // lockState 52 falls through to the 137 send below, the
                                        // same as 149.
                                        case 52:
                                            break;
                                        case 53:
                                            ToolkitDev.sendMcuData(227, -30, 1, 136);
                                            return;
                                        default:
                                            switch (carId3) {
                                                case 90:
                                                case 91:
                                                    ToolkitDev.sendMcuData(227, -30, 1, 128);
                                                    return;
                                                case 92:
                                                case 93:
                                                    ToolkitDev.sendMcuData(227, -30, 1, 129);
                                                    return;
                                                case 94:
                                                case 95:
                                                    ToolkitDev.sendMcuData(227, -30, 1, 138);
                                                    return;
                                                case 96:
                                                case 97:
                                                    ToolkitDev.sendMcuData(227, -30, 1, 145);
                                                    return;
                                                default:
                                                    switch (carId3) {
                                                        case 103:
                                                        case 104:
                                                            ToolkitDev.sendMcuData(227, -30, 1, 130);
                                                            return;
                                                        case 105:
                                                        case 106:
                                                            ToolkitDev.sendMcuData(227, -30, 1, 131);
                                                            return;
                                                        default:
                                                            switch (carId3) {
                                                                case 114:
                                                                case 125:
                                                                    ToolkitDev.sendMcuData(227, -30, 1, 128);
                                                                    return;
                                                                case 115:
                                                                case 126:
                                                                    ToolkitDev.sendMcuData(227, -30, 1, 129);
                                                                    return;
                                                                case 116:
                                                                case 127:
                                                                    ToolkitDev.sendMcuData(227, -30, 1, 130);
                                                                    return;
                                                                case 117:
                                                                case 128:
                                                                    ToolkitDev.sendMcuData(227, -30, 1, 131);
                                                                    return;
                                                                case 118:
                                                                case 129:
                                                                    ToolkitDev.sendMcuData(227, -30, 1, 132);
                                                                    return;
                                                                case 119:
                                                                case 130:
                                                                    ToolkitDev.sendMcuData(227, -30, 1, 133);
                                                                    return;
                                                                case 120:
                                                                case 131:
                                                                case 135:
                                                                case 136:
                                                                    ToolkitDev.sendMcuData(227, -30, 1, 134);
                                                                    return;
                                                                case 121:
                                                                case 132:
                                                                    ToolkitDev.sendMcuData(227, -30, 1, 135);
                                                                    return;
                                                                case 122:
                                                                case 133:
                                                                    ToolkitDev.sendMcuData(227, -30, 1, 136);
                                                                    return;
                                                                case 123:
                                                                case 134:
                                                                    ToolkitDev.sendMcuData(227, -30, 1, 137);
                                                                    return;
                                                                case 124:
                                                                    ToolkitDev.sendMcuData(227, -30, 1, 144);
                                                                    return;
                                                                case 137:
                                                                    ToolkitDev.sendMcuData(227, -30, 1, 146);
                                                                    return;
                                                                case 138:
                                                                case 139:
                                                                    ToolkitDev.sendMcuData(227, -30, 1, 139);
                                                                    return;
                                                                default:
                                                                    return;
                                                            }
                                                    }
                                            }
                                    }
                                }
                                ToolkitDev.sendMcuData(227, -30, 1, 137);
                                return;
                            }
                            ToolkitDev.sendMcuData(227, -30, 1, 139);
                            return;
                        }
                        ToolkitDev.sendMcuData(227, -30, 1, 176);
                        return;
                    }
                    ToolkitDev.sendMcuData(227, -30, 1, 132);
                    return;
                }
                ToolkitDev.sendMcuData(227, -30, 1, 133);
                return;
            }
            ToolkitDev.sendMcuData(227, -30, 1, 144);
        }
    };
    /**
     * Sends a level byte of at most 36. Bit 7 is set for lockState 3, 4 and 43 when loopIndex is 1
     * or the level is 0. For example, 40 clamps to 36, and with the flag 36 | 128 = 164.
     */
    public Runnable busStatusTask = new Runnable() {
        @Override
        public void run() {
            // lockState 33 never gets this frame.
            if (CanBusState.lockState == 33) {
                return;
            }
            int[] payload = new int[3];
            payload[0] = 196;
            payload[1] = 1;
            payload[2] = EqState.filteredValue;
            if (payload[2] > 36) {
                payload[2] = 36;
            }
            int carId = CanBusState.lockState;
            if ((carId == 3 || carId == 4 || carId == 43 || carId == 43) && (EqState.loopIndex == 1 || EqState.filteredValue == 0)) {
                payload[2] = payload[2] | 128;
            }
            // Prefixes 227, so the wire frame is 227, 196, 1, level.
            int[] packet = new int[payload.length + 1];
            packet[0] = 227;
            for (int i = 0; i < payload.length; i++) {
                packet[i + 1] = payload[i];
            }
            ToolkitDev.sendMcuData(packet);
        }
    };
    public boolean paused = false;
    public boolean active = false;
    public boolean flagD = false;
    public int doorState = 0;
    public boolean doorPending = false;
    /**
     * Last byte: 0 when ACC is off, 1 for app id 5, 2 for app id 13, and 15 for any other app.
     */
    public Runnable gpsTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.accOn == 0) {
                ToolkitDev.sendMcuData(227, 239, 3, 125, 241, 0);
                return;
            }
            int currentAppIdValue = DataMain.currentAppId;
            if (currentAppIdValue != 5) {
                if (currentAppIdValue != 13) {
                    ToolkitDev.sendMcuData(227, 239, 3, 125, 241, 15);
                    return;
                } else {
                    ToolkitDev.sendMcuData(227, 239, 3, 125, 241, 2);
                    return;
                }
            }
            ToolkitDev.sendMcuData(227, 239, 3, 125, 241, 1);
        }
    };
    /**
     * Acts only while app id 2 is current. Phone state 3 sends 2, 4 sends 1, 5 sends 3, and any
     * other state sends 4.
     */
    public Runnable sendModeTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.currentAppId == 2) {
                int phoneState = BtState.phoneState;
                if (phoneState == 3) {
                    ToolkitDev.sendMcuData(227, 195, 6, 2, 0, 0, 0, 0, 0);
                } else if (phoneState == 4) {
                    ToolkitDev.sendMcuData(227, 195, 6, 1, 0, 0, 0, 0, 0);
                } else if (phoneState != 5) {
                    ToolkitDev.sendMcuData(227, 195, 6, 4, 0, 0, 0, 0, 0);
                } else {
                    ToolkitDev.sendMcuData(227, 195, 6, 3, 0, 0, 0, 0, 0);
                }
            }
        }
    };
    public Runnable fuelTask = new Runnable() {
        @Override
        public void run() {
            // Slot 6 always uses the GB2312 path, whatever the lockState.
            CanbusController4.forwardGb2312Text(CanbusController4.this, (byte) 6, BtState.pairedName);
        }
    };
    /**
     * Sends the call duration from BtState.talkTime, which is in milliseconds, as hours, minutes
     * and seconds.
     */
    public Runnable radioTask = new Runnable() {
        @Override
        public void run() {
            int duration = BtState.talkTime / 1000;
            int hours = duration / 3600;
            int minutes = (duration % 3600) / 60;
            int seconds = duration % 60;
            int[] buf = new int[34];
            buf[0] = 227;
            buf[1] = 203;
            buf[2] = 33;
            buf[3] = 7;
            // Low nibble plus high nibble rebuilds the value's low 8 bits, so each byte holds the
            // plain binary value, not BCD. For example, 3725 s gives 1, 2, 5, and 45 minutes is
            // sent as 45 (0x2D). Hours of 256 or more keep only the low 8 bits.
            buf[4] = (hours % 16 & 15) | ((hours / 16 << 4) & 240);
            buf[5] = (minutes & 15) | ((minutes / 16 << 4) & 240);
            buf[6] = (seconds & 15) | ((seconds / 16 << 4) & 240);
            buf[7] = 0;
            buf[8] = 0;
            buf[9] = 0;
            buf[10] = 0;
            buf[11] = 0;
            buf[12] = 0;
            buf[13] = 0;
            buf[14] = 0;
            buf[15] = 0;
            buf[16] = 0;
            buf[17] = 0;
            buf[18] = 0;
            buf[19] = 0;
            buf[20] = 0;
            buf[21] = 0;
            buf[22] = 0;
            buf[23] = 0;
            buf[24] = 0;
            buf[25] = 0;
            buf[26] = 0;
            buf[27] = 0;
            buf[28] = 0;
            buf[29] = 0;
            buf[30] = 0;
            buf[31] = 0;
            buf[32] = 0;
            buf[33] = 0;
            ToolkitDev.sendMcuData(buf);
        }
    };
    public float angle = 0.0f;
    public int brightness = 255;
    public int airflowMode = 255;
    /**
     * Quantizes DataMain.rawAngle and sends the result only when it differs from the last sent
     * value.
     */
    public Runnable canStateTask = new Runnable() {
        @Override
        public void run() {
            CanbusController4 controller = CanbusController4.this;
            // Does nothing while navActive is non-zero.
            if (controller.navActive == 0) {
                CanbusController4.setTempValue(controller, DataMain.rawAngle);
                // Maps the angle to one of 16 sectors of 22.5 degrees each
                if ((CanbusController4.getTempValue(CanbusController4.this) <= 11.25d && CanbusController4.getTempValue(CanbusController4.this) >= 0.0f) || (CanbusController4.getTempValue(CanbusController4.this) >= 348.75d && CanbusController4.getTempValue(CanbusController4.this) <= 360.0f)) {
                    CanbusController4.setAirflowMode(CanbusController4.this, 0);
                } else if (CanbusController4.getTempValue(CanbusController4.this) > 11.25d && CanbusController4.getTempValue(CanbusController4.this) < 33.75d) {
                    CanbusController4.setAirflowMode(CanbusController4.this, 1);
                } else if (CanbusController4.getTempValue(CanbusController4.this) >= 33.75d && CanbusController4.getTempValue(CanbusController4.this) <= 56.25d) {
                    CanbusController4.setAirflowMode(CanbusController4.this, 2);
                } else if (CanbusController4.getTempValue(CanbusController4.this) > 56.25d && CanbusController4.getTempValue(CanbusController4.this) < 78.75d) {
                    CanbusController4.setAirflowMode(CanbusController4.this, 3);
                } else if (CanbusController4.getTempValue(CanbusController4.this) >= 78.75d && CanbusController4.getTempValue(CanbusController4.this) <= 101.25d) {
                    CanbusController4.setAirflowMode(CanbusController4.this, 4);
                } else if (CanbusController4.getTempValue(CanbusController4.this) > 101.25d && CanbusController4.getTempValue(CanbusController4.this) < 123.75d) {
                    CanbusController4.setAirflowMode(CanbusController4.this, 5);
                } else if (CanbusController4.getTempValue(CanbusController4.this) >= 123.75d && CanbusController4.getTempValue(CanbusController4.this) <= 146.25d) {
                    CanbusController4.setAirflowMode(CanbusController4.this, 6);
                } else if (CanbusController4.getTempValue(CanbusController4.this) > 146.25d && CanbusController4.getTempValue(CanbusController4.this) < 168.75d) {
                    CanbusController4.setAirflowMode(CanbusController4.this, 7);
                } else if (CanbusController4.getTempValue(CanbusController4.this) > 168.75d && CanbusController4.getTempValue(CanbusController4.this) < 191.25d) {
                    CanbusController4.setAirflowMode(CanbusController4.this, 8);
                } else if (CanbusController4.getTempValue(CanbusController4.this) > 191.25d && CanbusController4.getTempValue(CanbusController4.this) < 213.75d) {
                    CanbusController4.setAirflowMode(CanbusController4.this, 9);
                } else if (CanbusController4.getTempValue(CanbusController4.this) > 213.75d && CanbusController4.getTempValue(CanbusController4.this) < 236.25d) {
                    CanbusController4.setAirflowMode(CanbusController4.this, 10);
                } else if (CanbusController4.getTempValue(CanbusController4.this) > 236.25d && CanbusController4.getTempValue(CanbusController4.this) < 258.75d) {
                    CanbusController4.setAirflowMode(CanbusController4.this, 11);
                } else if (CanbusController4.getTempValue(CanbusController4.this) > 258.75d && CanbusController4.getTempValue(CanbusController4.this) < 281.25d) {
                    CanbusController4.setAirflowMode(CanbusController4.this, 12);
                } else if (CanbusController4.getTempValue(CanbusController4.this) > 281.25d && CanbusController4.getTempValue(CanbusController4.this) < 303.75d) {
                    CanbusController4.setAirflowMode(CanbusController4.this, 13);
                } else if (CanbusController4.getTempValue(CanbusController4.this) > 303.75d && CanbusController4.getTempValue(CanbusController4.this) < 326.25d) {
                    CanbusController4.setAirflowMode(CanbusController4.this, 14);
                } else if (CanbusController4.getTempValue(CanbusController4.this) > 326.25d && CanbusController4.getTempValue(CanbusController4.this) < 348.75d) {
                    CanbusController4.setAirflowMode(CanbusController4.this, 15);
                } else {
                    CanbusController4.setAirflowMode(CanbusController4.this, 0);
                }
                // Storing the sent value makes repeated runs with an unchanged sector send
                // nothing.
                if (CanbusController4.getAirflowMode(CanbusController4.this) != CanbusController4.getWindLevel(CanbusController4.this)) {
                    ToolkitDev.sendMcuData(227, 198, 2, 90, CanbusController4.getAirflowMode(CanbusController4.this));
                    CanbusController4 current = CanbusController4.this;
                    CanbusController4.setWindLevel(current, CanbusController4.getAirflowMode(current));
                }
            }
        }
    };
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Any one of three sources counts as four-camera mode: the state flag, the package on
            // top, or the persisted system property, which defaults to false.
            if (DataMain.fourCameraState == 1 || JumpPage.isTopPackage("com.valdetra.fourcamera2") || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                ToolkitDev.sendMcuData(227, 144, 2, 41, 0);
            }
        }
    };
    public Runnable sendAngleTask = new Runnable() {
        @Override
        public void run() {
            CanbusController4.flushPendingValue(CanbusController4.this);
        }
    };
    public String labelA = "";
    public String labelB = "";
    public int counterT = 0;
    public int counterU = 0;
    public int carDirection = 0;
    public int counterW = 0;
    public int counterX = 0;
    public int counterY = 0;
    public int navActive = 0;
    public int lastState = 0;
    public int brightnessMax = 255;
    public final Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            CanbusController4.sendViaD3(CanbusController4.this, 0);
        }
    };
    /**
     * A byte, so it can hold no more than 127.
     */
    public byte retryBudget = 10;
    /**
     * Restarts the retry sequence with a budget of 10 while ACC is on. With ACC off it sends one
     * all-zero 8-byte body instead, except for lockState 5.
     */
    public Runnable mediaTask = new Runnable() {
        @Override
        public void run() {
            CanbusController4 controller = CanbusController4.this;
            controller.retryBudget = 10;
            if (DataMain.accOn == 1) {
                CanbusKeys.post(CanbusController4.getRetryTask(controller));
            } else if (CanBusState.lockState != 5) {
                ToolkitDev.sendMcuData(227, 192, 8, 0, 0, 0, 0, 0, 0, 0, 0);
            }
        }
    };
    /**
     * Each run uses up one unit of budget. With a start of 10, runs 1 to 9 send and the 10th
     * cancels the retry task. The budget is then left at 8, not 10.
     */
    public Runnable repeatTask = new Runnable() {
        @Override
        public void run() {
            CanbusController4 controller = CanbusController4.this;
            controller.retryBudget = (byte) (controller.retryBudget - 1);
            if (controller.retryBudget > 0) {
                // The ACC state is sent on every retry, even when ACC is off. Only the settings
                // replay below depends on ACC being on.
                ToolkitDev.sendMcuData(227, 129, 1, DataMain.accOn);
                if (DataMain.accOn == 1) {
                    // Replays saved settings from the preference cache. Key 2 defaults to 0, key 3
                    // to 1 and key 1 to 0.
                    CanbusController4.applyClimateOn(CanbusController4.this, CanbusController4.getPrefs(CanbusController4.this).loadInt(2, 0));
                    CanbusController4.applySeatHeat(CanbusController4.this, CanbusController4.getPrefs(CanbusController4.this).loadInt(3, 1));
                    // The listed lock states skip the air mode replay; all others restore key 1.
                    switch (CanBusState.lockState) {
                        case 5:
                        case 46:
                        case 47:
                        case 60:
                        case 61:
                        case 64:
                        case 73:
                        case 74:
                        case 85:
                            break;
                        default:
                            CanbusController4.applyAirMode(CanbusController4.this, CanbusController4.getPrefs(CanbusController4.this).loadInt(1, 0));
                            break;
                    }
                    ToolkitDev.sendMcuData(227, 144, 2, 48, 0);
                    switch (CanBusState.lockState) {
                        case 9:
                        case 11:
                        case 32:
                            ToolkitDev.sendMcuData(227, 132, 2, 3, 6);
                            ToolkitDev.sendMcuData(227, 132, 2, 4, 6);
                            ToolkitDev.sendMcuData(227, 132, 2, 5, 6);
                            break;
                        // Same choice as dataTask: 0 while app id 13 is current, 1 otherwise.
                        case 5:
                            if (DataMain.currentAppId == 13) {
                                ToolkitDev.sendMcuData(227, -17, 1, 0);
                            } else {
                                ToolkitDev.sendMcuData(227, -17, 1, 1);
                            }
                            break;
                    }
                }
                return;
            }
            CanbusKeys.cancel(CanbusController4.getRetryTask(controller));
            CanbusController4.this.retryBudget = (byte) 8;
        }
    };
    public Runnable dataTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.currentAppId == 13) {
                ToolkitDev.sendMcuData(227, -17, 1, 0);
            } else {
                ToolkitDev.sendMcuData(227, -17, 1, 1);
            }
        }
    };
    /**
     * Text slot 2. The encoding follows lockState: raw bytes for the first group, GB2312 for the
     * second and Unicode for all others. brightnessTask, powerTask and fuelTask2 repeat the same
     * lists for slots 3 to 5, so a car id added here must be added to all four.
     */
    public Runnable sendFrontTask = new Runnable() {
        @Override
        public void run() {
            switch (CanBusState.lockState) {
                case 12:
                case 14:
                case 31:
                case 32:
                case 60:
                case 64:
                case 83:
                    CanbusController4.forwardBytesText(CanbusController4.this, (byte) 2, DataMain.textSlot2);
                    return;
                // 119 and 130 are not in this list, so they fall to Unicode.
                case 41:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 62:
                case 63:
                case 71:
                case 72:
                case 73:
                case 74:
                case 76:
                case 77:
                case 78:
                case 79:
                case 80:
                case 81:
                case 85:
                case 86:
                case 87:
                case 88:
                case 89:
                case 90:
                case 91:
                case 92:
                case 93:
                case 94:
                case 95:
                case 103:
                case 104:
                case 105:
                case 106:
                case 109:
                case 110:
                case 111:
                case 112:
                case 114:
                case 115:
                case 116:
                case 117:
                case 118:
                case 120:
                case 121:
                case 122:
                case 123:
                case 124:
                case 125:
                case 126:
                case 127:
                case 128:
                case 129:
                case 131:
                case 132:
                case 133:
                case 134:
                case 135:
                case 136:
                case 149:
                    CanbusController4.forwardGb2312Text(CanbusController4.this, (byte) 2, DataMain.textSlot2);
                    return;
                default:
                    CanbusController4.forwardUnicodeText(CanbusController4.this, (byte) 2, DataMain.textSlot2);
                    return;
            }
        }
    };
    public Runnable brightnessTask = new Runnable() {
        @Override
        public void run() {
            switch (CanBusState.lockState) {
                case 12:
                case 14:
                case 31:
                case 32:
                case 60:
                case 64:
                case 83:
                    CanbusController4.forwardBytesText(CanbusController4.this, (byte) 3, DataMain.textSlot3);
                    return;
                case 41:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 62:
                case 63:
                case 71:
                case 72:
                case 73:
                case 74:
                case 76:
                case 77:
                case 78:
                case 79:
                case 80:
                case 81:
                case 85:
                case 86:
                case 87:
                case 88:
                case 89:
                case 90:
                case 91:
                case 92:
                case 93:
                case 94:
                case 95:
                case 103:
                case 104:
                case 105:
                case 106:
                case 109:
                case 110:
                case 111:
                case 112:
                case 114:
                case 115:
                case 116:
                case 117:
                case 118:
                case 120:
                case 121:
                case 122:
                case 123:
                case 124:
                case 125:
                case 126:
                case 127:
                case 128:
                case 129:
                case 131:
                case 132:
                case 133:
                case 134:
                case 135:
                case 136:
                case 149:
                    CanbusController4.forwardGb2312Text(CanbusController4.this, (byte) 3, DataMain.textSlot3);
                    return;
                default:
                    CanbusController4.forwardUnicodeText(CanbusController4.this, (byte) 3, DataMain.textSlot3);
                    return;
            }
        }
    };
    public Runnable powerTask = new Runnable() {
        @Override
        public void run() {
            switch (CanBusState.lockState) {
                case 12:
                case 14:
                case 31:
                case 32:
                case 60:
                case 64:
                case 83:
                    CanbusController4.forwardBytesText(CanbusController4.this, (byte) 4, DataMain.textSlot4);
                    return;
                case 41:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 62:
                case 63:
                case 71:
                case 72:
                case 73:
                case 74:
                case 76:
                case 77:
                case 78:
                case 79:
                case 80:
                case 81:
                case 85:
                case 86:
                case 87:
                case 88:
                case 89:
                case 90:
                case 91:
                case 92:
                case 93:
                case 94:
                case 95:
                case 103:
                case 104:
                case 105:
                case 106:
                case 109:
                case 110:
                case 111:
                case 112:
                case 114:
                case 115:
                case 116:
                case 117:
                case 118:
                case 120:
                case 121:
                case 122:
                case 123:
                case 124:
                case 125:
                case 126:
                case 127:
                case 128:
                case 129:
                case 131:
                case 132:
                case 133:
                case 134:
                case 135:
                case 136:
                case 149:
                    CanbusController4.forwardGb2312Text(CanbusController4.this, (byte) 4, DataMain.textSlot4);
                    return;
                default:
                    CanbusController4.forwardUnicodeText(CanbusController4.this, (byte) 4, DataMain.textSlot4);
                    return;
            }
        }
    };
    public Runnable fuelTask2 = new Runnable() {
        @Override
        public void run() {
            switch (CanBusState.lockState) {
                case 12:
                case 14:
                case 31:
                case 32:
                case 60:
                case 64:
                case 83:
                    CanbusController4.forwardBytesText(CanbusController4.this, (byte) 5, DataMain.textSlot5);
                    return;
                case 41:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 62:
                case 63:
                case 71:
                case 72:
                case 73:
                case 74:
                case 76:
                case 77:
                case 78:
                case 79:
                case 80:
                case 81:
                case 85:
                case 86:
                case 87:
                case 88:
                case 89:
                case 90:
                case 91:
                case 92:
                case 93:
                case 94:
                case 95:
                case 103:
                case 104:
                case 105:
                case 106:
                case 109:
                case 110:
                case 111:
                case 112:
                case 114:
                case 115:
                case 116:
                case 117:
                case 118:
                case 120:
                case 121:
                case 122:
                case 123:
                case 124:
                case 125:
                case 126:
                case 127:
                case 128:
                case 129:
                case 131:
                case 132:
                case 133:
                case 134:
                case 135:
                case 136:
                case 149:
                    CanbusController4.forwardGb2312Text(CanbusController4.this, (byte) 5, DataMain.textSlot5);
                    return;
                default:
                    CanbusController4.forwardUnicodeText(CanbusController4.this, (byte) 5, DataMain.textSlot5);
                    return;
            }
        }
    };
    public Runnable climateTask = new Runnable() {
        @Override
        public void run() {
            CanbusController4.forwardSpeech(CanbusController4.this, BtState.phoneNumber);
        }
    };
    /**
     * With four-camera state 1 only param 316 is set, to 1. Otherwise both 316 and 318 are reset
     * to 0.
     */
    public Runnable displayTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.fourCameraState == 1) {
                CanbusFactory.sendParam(316, 1);
                return;
            }
            CanbusFactory.sendParam(316, 0);
            CanbusFactory.sendParam(318, 0);
        }
    };
    /**
     * Sends the current time to the MCU and mirrors hour, minute, month, day of month and weekday
     * as params 225 to 229.
     */
    public Runnable idleTask = new Runnable() {
        @Override
        public void run() {
            Time time_info = new Time(Time.getCurrentTimezone());
            time_info.setToNow();
            // 1 means 12-hour display, following the system 24-hour setting.
            int show12hour = DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1;
            byte show_hour = (byte) time_info.hour;
            byte show_min = (byte) time_info.minute;
            byte show_sec = (byte) time_info.second;
            // Only hours above 12 are shifted, so 13 becomes 1, while 0 and 12 pass through
            // unchanged.
            if (show12hour != 0 && show_hour > 12) {
                show_hour = (byte) (show_hour - 12);
            }
            if (CanBusState.lockState == 0) {
                // lockState 0 uses a different frame that always carries the 24-hour hour, next to
                // the 12-hour flag.
                ToolkitDev.sendMcuData(227, 200, 4, 0, show12hour, time_info.hour, time_info.minute);
            } else {
                // The 12-hour flag goes in bit 7 of the hour byte. For example, 15:30 in 12-hour
                // mode gives 3 | 128 = 131.
                ToolkitDev.sendMcuData(227, -58, 4, 80, (byte) (((show12hour << 7) | show_hour) & 255), show_min, show_sec);
            }
            // Param 225 gets the 24-hour hour even in 12-hour mode.
            CanbusFactory.sendParam(225, time_info.hour);
            CanbusFactory.sendParam(226, show_min);
            // Time.month counts from 0, so January is 0. Time.weekDay counts from Sunday as 0.
            CanbusFactory.sendParam(227, time_info.month);
            CanbusFactory.sendParam(228, time_info.monthDay);
            CanbusFactory.sendParam(229, time_info.weekDay);
        }
    };
    public int frontFlag = 0;
    public int offsetB = 0;
    public int offsetC = 0;
    public int mirrorFlag = 0;
    public int lastByte = 0;
    public boolean hasPower = false;
    public int lastStatus = 100;
    /**
     * Chooses one entry of the valid-code table as the pending value. The index is 0 whenever ACC
     * or the MCU is off or loopIndex is 1.
     */
    public Runnable offTask = new Runnable() {
        @Override
        public void run() {
            // Does nothing while the CAN bus state is disabled.
            if (!CanBusState.isEnabled()) {
                return;
            }
            // With lastStatus above 100, the counter is advanced on each run. When it reaches
            // lastStatus / 100 it is reset and this run sets nothing; with 300, and the counter
            // stepping by one, every third run is skipped. At 100 or below there is no throttling.
            if (CanbusController4.getLastStatus(CanbusController4.this) > 100) {
                CanbusController4.nextRequestCounter(CanbusController4.this);
                if (CanbusController4.getRequestCounter(CanbusController4.this) == CanbusController4.getLastStatus(CanbusController4.this) / 100) {
                    CanbusController4.setRequestCounter(CanbusController4.this, 0);
                    return;
                }
            }
            if (DataMain.accOn == 0 || DataMain.mcuOn == 0 || EqState.loopIndex == 1) {
                CanbusController4.setPendingValue(CanbusController4.getValidCodes()[0]);
            } else {
                // The clamp keeps the index in 0..36, so the table must have at least 37 entries.
                // For example, a channelCount of 50 uses index 36.
                CanbusController4.setPendingValue(CanbusController4.getValidCodes()[ToolkitMath.clamp(EqState.channelCount, 0, 36)]);
            }
        }
    };
    public int lastSentValue = 0;
    public int requestCounter;
    public SharedPreferencesHelper log = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    public String carModel;
    public CanbusHandler autoNaviReceiver;
    /**
     * Delays in milliseconds. The first entry repeats the 600 that appears later in the list.
     */
    public final int[] delayTimes = {600, 100, 120, 200, 300, 400, 500, 600, 700, 800, 900, 1000};
    public int pageIndex;
    public int pageIndexRaw;

    public CanbusController4() {
    }
}
