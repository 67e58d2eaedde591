package module.canbus;

import dev.ToolkitDev;
import android.content.Intent;
import android.os.SystemProperties;

import app.App;
import util.IReceiver;
import util.HandlerNotRemove;
import util.SharedPreferencesHelper;
import util.ConcurrentSparseArray;
import core.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;
import ui.DebugView;
import app.sound.EqState;
import util.log.LogType;

/**
 * Turns switch commands into MCU frames whose layout depends on the lock state and the last
 * source. It also sends text and climate settings, and caches the climate settings in log.
 */
public class CanbusController4 extends BaseModule implements IReceiver {
    public static int lastRefreshTick;
    public static int airModeEnabled = 0;
    public static int airMode = 0;
    public static int acEnabled = 1;
    public final Runnable dismissTask;
    public Runnable repeatTask;
    public Runnable decrementTask;
    public SharedPreferencesHelper log = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    public float angle;
    public int airflowMode;
    public int brightness;
    public int lastStatus;
    public int lastSentValue;

    /**
     * Sends command commandId on the keep-alive handler after delayMs, coalescing repeated
     * requests into one frame. At most one post is outstanding per instance while pending is true.
     */
    public static class DelayedCommand implements Runnable {
        public final int commandId;
        public final int delayMs;
        public int value;
        public boolean pending = false;

        public DelayedCommand(int commandId, int delayMs) {
            this.commandId = commandId;
            this.delayMs = delayMs;
        }

        /**
         * Calls made while a send is pending only replace the value, so a burst of calls inside
         * one delay window produces a single frame carrying the last value. The method shares the
         * instance lock with run(), so a value can't change while a frame is being built.
         */
        public synchronized void scheduleValue(int value) {
            this.value = value;
            if (!pending) {
                pending = true;
                HandlerNotRemove.getInstance().postDelayed(this, delayMs);
            }
        }

        @Override
        public synchronized void run() {
            // Sends the latest value once the delay has passed
            ToolkitDev.sendMcuData(227, 132, 2, commandId, value);
            // Cleared only after the send, so the next scheduleValue posts a fresh run instead of
            // relying on one already fired.
            pending = false;
        }
    }

    public static final ConcurrentSparseArray<DelayedCommand> delayedCommands = new ConcurrentSparseArray<>();
    public static final int[] validCodes = { 0,1,2,3,5,6,7,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,38,40 };

    public final void applyDefaultFanLevel() {
        applyLevel(EqState.channelCount);
    }

    public final void openAirControlActivity() {
        // The activity is not opened when the system property is true, or when it is already the
        // top activity, so repeated calls don't stack copies.
        if (!SystemProperties.getBoolean("persist.fyt.showduduair", false) && !CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.honda.ActivityAirControl")) {
            Intent i = new Intent();
            i.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.honda.ActivityAirControl");
            i.addCategory("android.intent.category.DEFAULT");
            // 268435456 is FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is
            // started from an application context rather than an activity.
            i.setFlags(268435456);
            App.getInstance().startActivity(i);
        }
    }

    /**
     * Clamps the mode to 0 to 3 before sending.
     */
    public final void setAirMode(int mode) {
        if (mode < 0) {
            mode = 0;
        } else if (mode > 3) {
            mode = 3;
        }
        airMode = mode;

        // Modes 0 and 1 send swapped values (mode 0 sends 1, mode 1 sends 0), while 2 and 3 send
        // themselves.
        if (mode == 0) {
            ToolkitDev.sendMcuData(227, -58, 2, 64, 1);
        } else if (mode == 1) {
            ToolkitDev.sendMcuData(227, -58, 2, 64, 0);
        } else if (mode == 2) {
            ToolkitDev.sendMcuData(227, -58, 2, 64, 2);
        } else if (mode == 3) {
            ToolkitDev.sendMcuData(227, -58, 2, 64, 3);
        }
        int lockState = CanBusState.lockState;
        // For these lock states only the frame above is sent, and the parameters and the cached
        // mode are left unchanged.
        if (!(lockState == 46 || lockState == 47 || lockState == 60 || lockState == 61 || lockState == 64 || lockState == 73 || lockState == 74 || lockState == 85)) {
            CanbusFactory.sendParam(1013, airMode);
            CanbusFactory.sendParam(317, airMode);
            // Writes the cache only when the stored value differs, which avoids redundant writes.
            // Slot 1 holds airMode, slot 2 airModeEnabled and slot 3 acEnabled.
            if (this.log.loadInt(1, 0) != airMode) {
                this.log.setCachedInt(1, airMode);
            }
        }
    }

    /**
     * The mode and level are sent as given, without clamping, and only the mode is cached.
     */
    public final void setAirModeAndLevel(int mode, int level) {
        airMode = mode;
        ToolkitDev.sendMcuData(227, -57, 2, mode, level);
        if (this.log.loadInt(1, 0) != airMode) {
            this.log.setCachedInt(1, airMode);
        }
    }

    /**
     * Clamps to 0 or 1 and keeps the result in acEnabled, which is cached in slot 3.
     */
    public final void setSeatHeat(int i) {
        if (i < 0) {
            i = 0;
        } else if (i > 1) {
            i = 1;
        }
        acEnabled = i;
        CanbusFactory.sendParam(325, i);
        if (this.log.loadInt(3, 0) != acEnabled) {
            this.log.setCachedInt(3, acEnabled);
        }
    }

    /**
     * Clamps to 0 or 1 and keeps the result in airModeEnabled, which is cached in slot 2.
     */
    public final void setClimateOn(int i) {
        if (i < 0) {
            i = 0;
        } else if (i > 1) {
            i = 1;
        }
        airModeEnabled = i;
        CanbusFactory.sendParam(150, i);
        if (this.log.loadInt(2, 0) != airModeEnabled) {
            this.log.setCachedInt(2, airModeEnabled);
        }
    }

    /**
     * Does nothing while ModuleStatus.state is 0. Otherwise lastRefreshTick, set through
     * setPendingValue, is queued on command 9.
     */
    public final synchronized void sendPendingValue() {
        if (ModuleStatus.state != 0) {
            // Hand the pending value to delayed command 9, if it is registered
            scheduleCommand(9, lastRefreshTick);
        }
    }

    @Override
    public void onSwitchCommand(int[] codeCmd) {
        // A null array, or one with fewer than two entries, is ignored. The first entry is the
        // command code and the second is its value.
        if (codeCmd != null && codeCmd.length >= 2) {
            int lockState;
            int cmdCode = codeCmd[0];
            int cmdValue = codeCmd[1];
            DebugView.getInstance().log(LogType.CANBUS, "Air codeCmd = " + codeCmd[0] + "      value = " + codeCmd[1]);
            // The frame format depends on the lock state and on the last source
            if ((lockState = CanBusState.lockState) != 46 && lockState != 47 && lockState != 60 && lockState != 61 && lockState != 64 && lockState != 74 && lockState != 73 && lockState != 85) {
                int lastSrc = CanBusState.lastSource;
                // Listed sources use the toggle-style frames in the second switch, and every other
                // source uses the direct on/off frames in the first.
                if (lastSrc != 5636394 && lastSrc != 5701930 && lastSrc != 5767466 && lastSrc != 7143722 && lastSrc != 7274794 && lastSrc != 7209258 && lastSrc != 8847658 && lastSrc != 8913194 && lastSrc != 7405866 && lastSrc != 7471402 && lastSrc != 7536938 && lastSrc != 7602474 && lastSrc != 7668010 && lastSrc != 7733546 && lastSrc != 7799082 && lastSrc != 7864618 && lastSrc != 7930154 && lastSrc != 7995690 && lastSrc != 8061226 && lastSrc != 8126762 && lastSrc != 8192298 && lastSrc != 8257834 && lastSrc != 8323370 && lastSrc != 8388906 && lastSrc != 8454442 && lastSrc != 8519978 && lastSrc != 8585514 && lastSrc != 8651050 && lastSrc != 8716586 && lastSrc != 8782122 && lastSrc != 5833002 && lastSrc != 7340330) {
                    switch (cmdCode) {
                        case 33:
                            if (cmdValue != 0) {
                                // Sends only when slot 10 differs from the requested state. A
                                // request that already matches sends nothing.
                                if (CanBusState.slotValues[10] == 0) {
                                    ToolkitDev.sendMcuData(227, -121, 2, 7, 1);
                                    break;
                                }
                            } else if (CanBusState.slotValues[10] == 1) {
                                ToolkitDev.sendMcuData(227, -121, 2, 7, 0);
                                break;
                            }
                            break;
                        case 34:
                            if (cmdValue != 0) {
                                if (CanBusState.slotValues[11] == 0) {
                                    ToolkitDev.sendMcuData(227, -121, 2, 8, 1);
                                    break;
                                }
                            } else if (CanBusState.slotValues[11] == 1) {
                                ToolkitDev.sendMcuData(227, -121, 2, 8, 0);
                                break;
                            }
                            break;
                        case 35:
                            if (cmdValue != 0) {
                                ToolkitDev.sendMcuData(227, -121, 2, 15, 1);
                                break;
                            } else {
                                ToolkitDev.sendMcuData(227, -121, 2, 15, 0);
                                break;
                            }
                        case 36:
                            if (cmdValue != 0) {
                                ToolkitDev.sendMcuData(227, -121, 2, 17, 1);
                                break;
                            } else {
                                ToolkitDev.sendMcuData(227, -121, 2, 17, 0);
                                break;
                            }
                        case 37:
                            if (cmdValue != 0) {
                                ToolkitDev.sendMcuData(227, -121, 2, 18, 1);
                                break;
                            } else {
                                ToolkitDev.sendMcuData(227, -121, 2, 18, 0);
                                break;
                            }
                        case 38:
                            // The value is inverted here, so 1 sends 0 and 0 sends 1. Any other
                            // value sends nothing.
                            if (cmdValue == 1) {
                                ToolkitDev.sendMcuData(227, -121, 2, 16, 0);
                                break;
                            } else if (cmdValue == 0) {
                                ToolkitDev.sendMcuData(227, -121, 2, 16, 1);
                                break;
                            }
                            break;
                        case 39:
                            // Only -1 selects 1. Every other value, including 0 and positive
                            // numbers, sends 0.
                            if (cmdValue == -1) {
                                ToolkitDev.sendMcuData(227, -121, 2, 9, 1);
                                break;
                            } else {
                                ToolkitDev.sendMcuData(227, -121, 2, 9, 0);
                                break;
                            }
                        case 41:
                            if (cmdValue != 0) {
                                ToolkitDev.sendMcuData(227, -121, 2, 11, 1);
                                break;
                            } else {
                                ToolkitDev.sendMcuData(227, -121, 2, 11, 0);
                                break;
                            }
                        case 42:
                            if (cmdValue != 0) {
                                ToolkitDev.sendMcuData(227, -121, 2, 13, 1);
                                break;
                            } else {
                                ToolkitDev.sendMcuData(227, -121, 2, 13, 0);
                                break;
                            }
                        case 55:
                            if (cmdValue < 18) {
                                ToolkitDev.sendMcuData(227, -121, 2, 12, 0);
                                break;
                            } else if (cmdValue >= 18 && cmdValue <= 32) {
                                // Temperatures from 18 to 32 map to odd steps, 18 giving 1 and 32
                                // giving 29; for example 25 gives (25 - 17) * 2 - 1 = 15. Anything
                                // below 18 sends 0 and anything above 32 sends 31, so the byte
                                // never leaves 0 to 31.
                                ToolkitDev.sendMcuData(227, -121, 2, 12, (cmdValue - 17) * 2 - 1);
                                break;
                            } else if (cmdValue > 32) {
                                ToolkitDev.sendMcuData(227, -121, 2, 12, 31);
                                break;
                            }
                            break;
                        case 56:
                            if (cmdValue < 18) {
                                ToolkitDev.sendMcuData(227, -121, 2, 14, 0);
                                break;
                            } else if (cmdValue >= 18 && cmdValue <= 32) {
                                // Same mapping as the other temperature case, applied to item 14.
                                // For example 20 gives (20 - 17) * 2 - 1 = 5.
                                ToolkitDev.sendMcuData(227, -121, 2, 14, (cmdValue - 17) * 2 - 1);
                                break;
                            } else if (cmdValue > 32) {
                                ToolkitDev.sendMcuData(227, -121, 2, 14, 31);
                                break;
                            }
                            break;
                        case 67:
                            // Only values 3 and 10 produce a frame. Every other value is dropped.
                            if (cmdValue == 3) {
                                ToolkitDev.sendMcuData(227, 135, 2, 80, 1);
                                break;
                            } else if (cmdValue == 10) {
                                ToolkitDev.sendMcuData(227, 135, 2, 80, 0);
                                break;
                            }
                            break;
                        case 68:
                            // Values 1 to 12 come in pairs: odd values send 0 and even values send
                            // 1. Each pair selects item 2, 3, 4, 5, 6 and then 1. Values outside 1
                            // to 12 send nothing.
                            if (cmdValue == 1) {
                                ToolkitDev.sendMcuData(227, -121, 2, 2, 0);
                                break;
                            } else if (cmdValue == 2) {
                                ToolkitDev.sendMcuData(227, -121, 2, 2, 1);
                                break;
                            } else if (cmdValue == 3) {
                                ToolkitDev.sendMcuData(227, -121, 2, 3, 0);
                                break;
                            } else if (cmdValue == 4) {
                                ToolkitDev.sendMcuData(227, -121, 2, 3, 1);
                                break;
                            } else if (cmdValue == 5) {
                                ToolkitDev.sendMcuData(227, -121, 2, 4, 0);
                                break;
                            } else if (cmdValue == 6) {
                                ToolkitDev.sendMcuData(227, -121, 2, 4, 1);
                                break;
                            } else if (cmdValue == 7) {
                                ToolkitDev.sendMcuData(227, -121, 2, 5, 0);
                                break;
                            } else if (cmdValue == 8) {
                                ToolkitDev.sendMcuData(227, -121, 2, 5, 1);
                                break;
                            } else if (cmdValue == 9) {
                                ToolkitDev.sendMcuData(227, -121, 2, 6, 0);
                                break;
                            } else if (cmdValue == 10) {
                                ToolkitDev.sendMcuData(227, -121, 2, 6, 1);
                                break;
                            } else if (cmdValue == 11) {
                                ToolkitDev.sendMcuData(227, -121, 2, 1, 0);
                                break;
                            } else if (cmdValue == 12) {
                                ToolkitDev.sendMcuData(227, -121, 2, 1, 1);
                                break;
                            }
                            break;
                    }
                } else {
                    switch (cmdCode) {
                        case 33:
                            if (cmdValue != 0) {
                                if (CanBusState.slotValues[10] == 0) {
                                    // The same code is sent to turn the item on and off, so it
                                    // acts as a toggle. The slot check makes sure a press is only
                                    // sent when the current state differs from the one requested,
                                    // otherwise the item would flip the wrong way.
                                    ToolkitDev.sendMcuData(227, -58, 2, 172, 17);
                                    break;
                                }
                            } else if (CanBusState.slotValues[10] == 1) {
                                ToolkitDev.sendMcuData(227, -58, 2, 172, 17);
                                break;
                            }
                            break;
                        case 34:
                            if (cmdValue != 0) {
                                if (CanBusState.slotValues[11] == 0) {
                                    // Unlike the other toggles, this item has separate codes for
                                    // on (1) and off (2), but it still sends only when the slot
                                    // state differs from the request.
                                    ToolkitDev.sendMcuData(227, -58, 2, 172, 1);
                                    break;
                                }
                            } else if (CanBusState.slotValues[11] == 1) {
                                ToolkitDev.sendMcuData(227, -58, 2, 172, 2);
                                break;
                            }
                            break;
                        case 35:
                            if (cmdValue != 0) {
                                if (CanBusState.slotValues[13] == 0) {
                                    ToolkitDev.sendMcuData(227, -58, 2, 172, 37);
                                    break;
                                }
                            } else if (CanBusState.slotValues[13] == 1) {
                                ToolkitDev.sendMcuData(227, -58, 2, 172, 37);
                                break;
                            }
                            break;
                        case 36:
                            if (cmdValue != 0) {
                                if (CanBusState.slotValues[65] == 0) {
                                    ToolkitDev.sendMcuData(227, -58, 2, 172, 35);
                                    break;
                                }
                            } else if (CanBusState.slotValues[65] == 1) {
                                ToolkitDev.sendMcuData(227, -58, 2, 172, 35);
                                break;
                            }
                            break;
                        case 37:
                            if (cmdValue != 0) {
                                if (CanBusState.slotValues[16] == 0) {
                                    ToolkitDev.sendMcuData(227, -58, 2, 172, 36);
                                    break;
                                }
                            } else if (CanBusState.slotValues[16] == 1) {
                                ToolkitDev.sendMcuData(227, -58, 2, 172, 36);
                                break;
                            }
                            break;
                        case 38:
                            if (cmdValue != 0) {
                                if (CanBusState.slotValues[12] == 0) {
                                    ToolkitDev.sendMcuData(227, -58, 2, 172, 41);
                                    break;
                                }
                            } else if (CanBusState.slotValues[12] == 1) {
                                ToolkitDev.sendMcuData(227, -58, 2, 172, 41);
                                break;
                            }
                            break;
                        case 39:
                            // Only -2 and -1 produce a frame. Other values are ignored.
                            if (cmdValue == -2) {
                                ToolkitDev.sendMcuData(227, -58, 2, 172, 25);
                                break;
                            } else if (cmdValue == -1) {
                                ToolkitDev.sendMcuData(227, -58, 2, 172, 26);
                                break;
                            }
                            break;
                        case 41:
                            if (cmdValue == 0) {
                                ToolkitDev.sendMcuData(227, -58, 2, 172, 18);
                                break;
                            } else {
                                ToolkitDev.sendMcuData(227, -58, 2, 172, 19);
                                break;
                            }
                        case 42:
                            if (cmdValue == 0) {
                                ToolkitDev.sendMcuData(227, -58, 2, 172, 20);
                                break;
                            } else {
                                ToolkitDev.sendMcuData(227, -58, 2, 172, 21);
                                break;
                            }
                        case 68:
                            if (cmdValue == 1) {
                                ToolkitDev.sendMcuData(227, -121, 2, 2, 0);
                                break;
                            } else if (cmdValue == 2) {
                                ToolkitDev.sendMcuData(227, -121, 2, 2, 1);
                                break;
                            } else if (cmdValue == 3) {
                                ToolkitDev.sendMcuData(227, -121, 2, 3, 0);
                                break;
                            } else if (cmdValue == 4) {
                                ToolkitDev.sendMcuData(227, -121, 2, 3, 1);
                                break;
                            } else if (cmdValue == 5) {
                                ToolkitDev.sendMcuData(227, -121, 2, 4, 0);
                                break;
                            } else if (cmdValue == 6) {
                                ToolkitDev.sendMcuData(227, -121, 2, 4, 1);
                                break;
                            } else if (cmdValue == 7) {
                                ToolkitDev.sendMcuData(227, -121, 2, 5, 0);
                                break;
                            } else if (cmdValue == 8) {
                                ToolkitDev.sendMcuData(227, -121, 2, 5, 1);
                                break;
                            } else if (cmdValue == 9) {
                                ToolkitDev.sendMcuData(227, -121, 2, 6, 0);
                                break;
                            } else if (cmdValue == 10) {
                                ToolkitDev.sendMcuData(227, -121, 2, 6, 1);
                                break;
                            } else if (cmdValue == 11) {
                                ToolkitDev.sendMcuData(227, -121, 2, 1, 0);
                                break;
                            } else if (cmdValue == 12) {
                                ToolkitDev.sendMcuData(227, -121, 2, 1, 1);
                                break;
                            }
                            break;
                    }
                }
            } else {
                switch (cmdCode) {
                    case 33:
                        if (cmdValue != 0) {
                            ToolkitDev.sendMcuData(227, -17, 3, 125, 64, 1);
                            break;
                        } else {
                            ToolkitDev.sendMcuData(227, -17, 3, 125, 64, 0);
                            break;
                        }
                    case 34:
                        if (cmdValue != 0) {
                            ToolkitDev.sendMcuData(227, -17, 3, 125, 65, 1);
                            break;
                        } else {
                            ToolkitDev.sendMcuData(227, -17, 3, 125, 65, 0);
                            break;
                        }
                    case 36:
                        if (cmdValue != 0) {
                            ToolkitDev.sendMcuData(227, -17, 3, 125, 71, 1);
                            break;
                        } else {
                            ToolkitDev.sendMcuData(227, -17, 3, 125, 71, 0);
                            break;
                        }
                    case 37:
                        if (cmdValue != 0) {
                            ToolkitDev.sendMcuData(227, -17, 3, 125, 72, 1);
                            break;
                        } else {
                            ToolkitDev.sendMcuData(227, -17, 3, 125, 72, 0);
                            break;
                        }
                    case 38:
                        if (cmdValue == 1) {
                            ToolkitDev.sendMcuData(227, -17, 3, 125, 66, 0);
                            break;
                        } else if (cmdValue == 0) {
                            ToolkitDev.sendMcuData(227, -17, 3, 125, 66, 1);
                            break;
                        }
                        break;
                    case 39:
                        if (cmdValue == -1) {
                            ToolkitDev.sendMcuData(227, -17, 3, 125, 68, 128);
                            break;
                        } else {
                            ToolkitDev.sendMcuData(227, -17, 3, 125, 68, 129);
                            break;
                        }
                    case 41:
                        if (cmdValue != 0) {
                            ToolkitDev.sendMcuData(227, -17, 4, 125, 69, 0, 128);
                            break;
                        } else {
                            ToolkitDev.sendMcuData(227, -17, 4, 125, 69, 0, 129);
                            break;
                        }
                    case 42:
                        if (cmdValue != 0) {
                            ToolkitDev.sendMcuData(227, -17, 4, 125, 69, 1, 128);
                            break;
                        } else {
                            ToolkitDev.sendMcuData(227, -17, 4, 125, 69, 1, 129);
                            break;
                        }
                    case 55:
                        // The raw value is passed through without the 18 to 32 clamping used by
                        // the other branches.
                        ToolkitDev.sendMcuData(227, -17, 4, 125, 69, 0, cmdValue);
                        break;
                    case 56:
                        ToolkitDev.sendMcuData(227, -17, 4, 125, 69, 1, cmdValue);
                        break;
                    case 68:
                        // Odd values send 1 and even values send 11 within each pair. Values 9 and
                        // 10 use a shorter three-byte frame.
                        if (cmdValue == 1) {
                            ToolkitDev.sendMcuData(227, -17, 4, 125, 2, 2, 1);
                            break;
                        } else if (cmdValue == 2) {
                            ToolkitDev.sendMcuData(227, -17, 4, 125, 2, 2, 11);
                            break;
                        } else if (cmdValue == 3) {
                            ToolkitDev.sendMcuData(227, -17, 4, 125, 2, 0, 1);
                            break;
                        } else if (cmdValue == 4) {
                            ToolkitDev.sendMcuData(227, -17, 4, 125, 2, 0, 11);
                            break;
                        } else if (cmdValue == 5) {
                            ToolkitDev.sendMcuData(227, -17, 4, 125, 2, 3, 1);
                            break;
                        } else if (cmdValue == 6) {
                            ToolkitDev.sendMcuData(227, -17, 4, 125, 2, 3, 11);
                            break;
                        } else if (cmdValue == 7) {
                            ToolkitDev.sendMcuData(227, -17, 4, 125, 2, 1, 1);
                            break;
                        } else if (cmdValue == 8) {
                            ToolkitDev.sendMcuData(227, -17, 4, 125, 2, 1, 11);
                            break;
                        } else if (cmdValue == 9) {
                            ToolkitDev.sendMcuData(227, -17, 3, 125, 1, 0);
                            break;
                        } else if (cmdValue == 10) {
                            ToolkitDev.sendMcuData(227, -17, 3, 125, 1, 1);
                            break;
                        } else if (cmdValue == 11) {
                            ToolkitDev.sendMcuData(227, -17, 4, 125, 2, 16, 1);
                            break;
                        } else if (cmdValue == 12) {
                            ToolkitDev.sendMcuData(227, -17, 4, 125, 2, 16, 11);
                            break;
                        }
                        break;
                }
            }
        }
    }

    public final void sendTts(String text) {
        Intent intent = new Intent("com.valdetra.execute_tts");
        intent.putExtra("raw_text", text);
        // The service intent is bound to one package, so only that package receives the text.
        intent.setPackage("com.valdetra.voice");
        App.getInstance().startService(intent);
    }

    public final void sendUnicodeText(byte subCmd, String text) {
        // A null text is replaced by a fixed placeholder so a frame is still sent.
        if (text == null) {
            text = "Unkown";
        }
        // The limit counts UTF-16 chars, and each index is read with codePointAt and cut to its
        // lower 16 bits by the masks below.
        int maxChars = text.length() > 15 ? 15 : text.length();
        // The frame holds 4 header bytes plus at most 15 characters at two bytes each, which fills
        // indices 4 to 33. Indices 34 and 35 stay 0.
        int[] data = new int[36];
        data[0] = 227;
        data[1] = 203;
        data[2] = 33;
        data[3] = subCmd;
        for (int i = 0; i < maxChars; ++i) {
            int codePoint = text.codePointAt(i);
            int flag = CanBusState.lockState;
            // High byte first for these lock states, low byte first otherwise
            if (flag == 113 || flag == 119 || flag == 130) {
                data[4 + (i << 1)] = (codePoint >> 8) & 255;
                data[5 + (i << 1)] = codePoint & 255;
            } else {
                // For example, 'A' (0x41) becomes 0x41, 0x00 in this order and 0x00, 0x41 in the
                // other one.
                data[4 + (i << 1)] = codePoint & 255;
                data[5 + (i << 1)] = (codePoint >> 8) & 255;
            }
        }
        ToolkitDev.sendMcuData(data);
    }

    public final void sendGb2312Text(byte subCmd, String text) {
        try {
            if (text == null) {
                text = "Unkown";
            }
            // If the charset is unavailable, the exception is caught below and no frame is sent.
            byte[] bytes = text.getBytes("GB2312");
            // At most 31 encoded bytes fit after the 4 header bytes, so index 35 stays 0. A
            // multi-byte character cut at the limit is sent partly.
            int maxLen = bytes.length > 31 ? 31 : bytes.length;
            int[] data = new int[36];
            data[0] = 227;
            data[1] = 203;
            data[2] = 33;
            data[3] = subCmd;
            for (int i = 0; i < maxLen; ++i) {
                data[4 + i] = bytes[i];
            }
            ToolkitDev.sendMcuData(data);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void sendBytesText(byte subCmd, String text) {
        if (text == null) {
            text = "Unkown";
        }
        // This encodes with the platform default charset, so the byte count, and where the 31-byte
        // cut lands, depend on that charset.
        byte[] bytes = text.getBytes();
        int maxLen = bytes.length > 31 ? 31 : bytes.length;
        int[] data = new int[36];
        // Unused positions are filled with 255 here rather than left at 0 as in the other text
        // senders.
        for (int i = 0; i < 36; ++i) {
            data[i] = 255;
        }
        data[0] = 227;
        data[1] = 203;
        data[2] = 33;
        data[3] = subCmd;
        for (int i = 0; i < maxLen; ++i) {
            data[4 + i] = bytes[i];
        }
        ToolkitDev.sendMcuData(data);
    }

    public static void forwardUnicodeText(CanbusController4 module, byte subCmd, String text) {
        module.sendUnicodeText(subCmd, text);
    }

    public static void forwardGb2312Text(CanbusController4 module, byte subCmd, String text) {
        module.sendGb2312Text(subCmd, text);
    }

    public static void forwardBytesText(CanbusController4 module, byte subCmd, String text) {
        module.sendBytesText(subCmd, text);
    }

    public static void applyClimateOn(CanbusController4 module, int value) {
        module.setClimateOn(value);
    }

    public static void applySeatHeat(CanbusController4 module, int value) {
        module.setSeatHeat(value);
    }

    public static void forwardSpeech(CanbusController4 module, String text) {
        module.sendTextFrame(text);
    }

    public static void forwardRouteInfo(CanbusController4 module, int value) {
        module.sendRouteInfo(value);
    }

    /**
     * An id with no registered DelayedCommand is silently ignored.
     */
    public static void scheduleCommand(int commandId, int value) {
        DelayedCommand delayed = delayedCommands.get(commandId);
        if (delayed != null) {
            delayed.scheduleValue(value);
        }
    }

    public static void applyAirMode(CanbusController4 module, int value) {
        module.setAirMode(value);
    }

    public static Runnable getDismissTask(CanbusController4 module) {
        return module.dismissTask;
    }

    public static Runnable getRetryTask(CanbusController4 module) {
        return module.repeatTask;
    }

    public static Runnable getRefreshTask(CanbusController4 module) {
        return module.decrementTask;
    }

    public static float getTempValue(CanbusController4 module) {
        return module.angle;
    }

    public static float setTempValue(CanbusController4 module, float value) {
        module.angle = value;
        return value;
    }

    public static int setRequestCounter(CanbusController4 module, int value) {
        module.lastSentValue = value;
        return value;
    }

    public static int getRequestCounter(CanbusController4 module) {
        return module.lastSentValue;
    }

    /**
     * Returns the counter before incrementing it, so the first call after
     * setRequestCounter(module, 5) returns 5 and leaves 6.
     */
    public static int nextRequestCounter(CanbusController4 module) {
        return module.lastSentValue++;
    }

    public static int getAirflowMode(CanbusController4 module) {
        return module.airflowMode;
    }

    public static int setAirflowMode(CanbusController4 module, int value) {
        module.airflowMode = value;
        return value;
    }

    public static int getWindLevel(CanbusController4 module) {
        return module.brightness;
    }

    public static int setWindLevel(CanbusController4 module, int value) {
        module.brightness = value;
        return value;
    }

    public static int getLastStatus(CanbusController4 module) {
        return module.lastStatus;
    }

    public static void flushPendingValue(CanbusController4 module) {
        module.sendPendingValue();
    }

    public static SharedPreferencesHelper getPrefs(CanbusController4 module) {
        return module.log;
    }

    /**
     * Returns the shared static array itself, so any change a caller makes is seen by every other
     * user.
     */
    public static int[] getValidCodes() {
        return validCodes;
    }

    /**
     * Stores the value that the next sendPendingValue hands to command 9, and returns the value
     * unchanged.
     */
    public static int setPendingValue(int value) {
        lastRefreshTick = value;
        return value;
    }
}
