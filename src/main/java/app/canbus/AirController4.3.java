package app.canbus;

import dev.ToolkitDev;
import android.content.IntentFilter;

import app.App;
import audio.AudioSettings;
import app.sound.EqChannels;
import app.sound.EqState;
import module.main.EventMain;
import util.IReceiver;
import util.SharedPreferencesHelper;
import util.NotifyEvent;
import util.EventUtil;
import app.ObjApp;
import sched.TaskRegistry;
import state.AppState;
import util.log.LogType;

/**
 * Maps climate commands to MCU frames, picks layout flags for each CarConfig.carType, and hooks
 * its tasks into shared event queues.
 */
public class AirController4 extends BaseModule implements IReceiver {

    /**
     * This field is static, so every instance shares it. It holds whatever setMode last stored.
     */
    public static int mode;

    /**
     * Slot 1 persists mode, and onInit reads it back through setMode.
     */
    public SharedPreferencesHelper canBus;

    public AutonaviReceiver autonaviReceiver;

    public Runnable brightnessTask = new Runnable() {
        @Override
        public void run() {
            int i = EqState.filteredValue;
            // Sends 0 whenever loopIndex is 1 or the filtered value is 0; otherwise it sends the
            // filtered value.
            ToolkitDev.writeMcu(227, 132, 2, 7, (EqState.loopIndex == 1 || EqState.filteredValue == 0) ? 0 : i);
        }
    };

    public Runnable cancelTask;
    public Runnable climateModeTask;

    public Runnable directionRunnable;

    public Runnable directionTask;

    public Runnable rearRunnable;
    public Runnable routeRunnable;
    public Runnable screenTask;

    public Runnable batteryRunnable;
    public Runnable btNumberTask;
    public Runnable btNameTask;
    public Runnable btTask;
    public Runnable distanceRunnable;

    // Translates an air-conditioning command (code, value) into the matching CAN frame.
    @Override
    public void onSwitchCommand(int[] iArr) {
        // A null array or one with fewer than two elements is ignored. iArr[0] is the command code
        // and iArr[1] is its value.
        if (iArr != null && iArr.length >= 2) {
            int i = iArr[0];
            ObjApp.getMsgView().log(LogType.CANBUS, "Air codeCmd = " + iArr[0] + "      value = " + iArr[1]);
            // The nested tests dispatch codes 41, 42, 55, 56, 59, 68 and 70 before the switch.
            // Every branch sends at most one frame and then returns.
            if (i != 41) {
                if (i != 42) {
                    if (i != 55) {
                        if (i != 56) {
                            if (i != 59) {
                                if (i != 68) {
                                    if (i != 70) {
                                        // Any code that matches neither these cases nor the tests
                                        // above sends nothing.
                                        switch (i) {
                                            case 33:
                                                if (iArr[1] != 0) {
                                                    // A frame goes out only when the requested state
                                                    // differs from toggles[10]: nonzero needs it at 0,
                                                    // zero needs it at 1. Any other toggle value sends
                                                    // nothing.
                                                    if (CarConfig.toggles[10] == 0) {
                                                        // Negative arguments are signed-byte forms; -121
                                                        // stands for 135. Plain on/off commands in this
                                                        // method write 1 for a nonzero value and 0 for zero.
                                                        ToolkitDev.writeMcu(227, -121, 2, 7, 1);
                                                        return;
                                                    }
                                                    return;
                                                } else if (CarConfig.toggles[10] == 1) {
                                                    ToolkitDev.writeMcu(227, -121, 2, 7, 0);
                                                    return;
                                                } else {
                                                    return;
                                                }
                                            case 34:
                                                if (iArr[1] != 0) {
                                                    // Same rule as code 33, checked against toggles[11]
                                                    // and written to item 8.
                                                    if (CarConfig.toggles[11] == 0) {
                                                        ToolkitDev.writeMcu(227, -121, 2, 8, 1);
                                                        return;
                                                    }
                                                    return;
                                                } else if (CarConfig.toggles[11] == 1) {
                                                    ToolkitDev.writeMcu(227, -121, 2, 8, 0);
                                                    return;
                                                } else {
                                                    return;
                                                }
                                            case 35:
                                                if (iArr[1] != 0) {
                                                    ToolkitDev.writeMcu(227, -121, 2, 15, 1);
                                                    return;
                                                } else {
                                                    ToolkitDev.writeMcu(227, -121, 2, 15, 0);
                                                    return;
                                                }
                                            case 36:
                                                if (iArr[1] != 0) {
                                                    ToolkitDev.writeMcu(227, -121, 2, 17, 1);
                                                    return;
                                                } else {
                                                    ToolkitDev.writeMcu(227, -121, 2, 17, 0);
                                                    return;
                                                }
                                            case 37:
                                                if (iArr[1] != 0) {
                                                    ToolkitDev.writeMcu(227, -121, 2, 18, 1);
                                                    return;
                                                } else {
                                                    ToolkitDev.writeMcu(227, -121, 2, 18, 0);
                                                    return;
                                                }
                                            case 38:
                                                // This mapping is inverted: value 1 sends 0 and
                                                // value 0 sends 1. Any other value sends nothing.
                                                if (iArr[1] == 1) {
                                                    ToolkitDev.writeMcu(227, -121, 2, 16, 0);
                                                    return;
                                                } else if (iArr[1] == 0) {
                                                    ToolkitDev.writeMcu(227, -121, 2, 16, 1);
                                                    return;
                                                } else {
                                                    return;
                                                }
                                            case 39:
                                                // The values -1 and -2 switch item 9 on and off. All
                                                // other values go to item 10 with only an upper
                                                // clamp at 7: for example, 9 sends 7 and 3 sends 3.
                                                if (iArr[1] == -1) {
                                                    ToolkitDev.writeMcu(227, -121, 2, 9, 1);
                                                    return;
                                                } else if (iArr[1] == -2) {
                                                    ToolkitDev.writeMcu(227, -121, 2, 9, 0);
                                                    return;
                                                } else if (iArr[1] >= 7) {
                                                    ToolkitDev.writeMcu(227, -121, 2, 10, 7);
                                                    return;
                                                } else {
                                                    ToolkitDev.writeMcu(227, -121, 2, 10, iArr[1]);
                                                    return;
                                                }
                                            default:
                                                return;
                                        }
                                    } else {
                                        // Code 70 uses sub-command -13 (243 as a signed byte) and
                                        // forwards the value unchanged, with no range check.
                                        ToolkitDev.writeMcu(227, -13, 2, 17, iArr[1]);
                                        return;
                                    }
                                } else if (iArr[1] == 1) {
                                    ToolkitDev.writeMcu(227, -121, 2, 2, 0);
                                    return;
                                } else if (iArr[1] == 2) {
                                    ToolkitDev.writeMcu(227, -121, 2, 2, 1);
                                    return;
                                } else if (iArr[1] == 3) {
                                    ToolkitDev.writeMcu(227, -121, 2, 3, 0);
                                    return;
                                } else if (iArr[1] == 4) {
                                    ToolkitDev.writeMcu(227, -121, 2, 3, 1);
                                    return;
                                } else if (iArr[1] == 5) {
                                    ToolkitDev.writeMcu(227, -121, 2, 4, 0);
                                    return;
                                } else if (iArr[1] == 6) {
                                    ToolkitDev.writeMcu(227, -121, 2, 4, 1);
                                    return;
                                } else if (iArr[1] == 7) {
                                    ToolkitDev.writeMcu(227, -121, 2, 5, 0);
                                    return;
                                } else if (iArr[1] == 8) {
                                    ToolkitDev.writeMcu(227, -121, 2, 5, 1);
                                    return;
                                } else if (iArr[1] == 9) {
                                    ToolkitDev.writeMcu(227, -121, 2, 6, 0);
                                    return;
                                } else if (iArr[1] == 10) {
                                    ToolkitDev.writeMcu(227, -121, 2, 6, 1);
                                    return;
                                } else if (iArr[1] == 11) {
                                    ToolkitDev.writeMcu(227, -121, 2, 1, 0);
                                    return;
                                } else if (iArr[1] == 12) {
                                    ToolkitDev.writeMcu(227, -121, 2, 1, 1);
                                    return;
                                } else {
                                    return;
                                }
                            } else if (iArr[1] != 0) {
                                // Code 59 acts only on a nonzero value; zero sends nothing.
                                sendFieldValue(64, 0);
                                return;
                            } else {
                                return;
                            }
                        } else if (iArr[1] < 18) {
                            // Code 56 sets item 14 on a temperature scale, and values below 18
                            // send 0.
                            ToolkitDev.writeMcu(227, -121, 2, 14, 0);
                            return;
                        } else if (iArr[1] >= 18 && iArr[1] <= 32) {
                            // Values 18 to 32 map onto odd steps: 18 gives 1, 25 gives 15 and 32
                            // gives 29.
                            ToolkitDev.writeMcu(227, -121, 2, 14, (iArr[1] - 17) * 2 - 1);
                            return;
                        } else if (iArr[1] > 32) {
                            // Values above 32 are pinned to 31, which is what 33 would give on the
                            // same scale.
                            ToolkitDev.writeMcu(227, -121, 2, 14, 31);
                            return;
                        } else {
                            return;
                        }
                    } else if (iArr[1] < 18) {
                        // Code 55 uses the same temperature scale as code 56, but on item 12.
                        ToolkitDev.writeMcu(227, -121, 2, 12, 0);
                        return;
                    } else if (iArr[1] >= 18 && iArr[1] <= 32) {
                        ToolkitDev.writeMcu(227, -121, 2, 12, (iArr[1] - 17) * 2 - 1);
                        return;
                    } else if (iArr[1] > 32) {
                        ToolkitDev.writeMcu(227, -121, 2, 12, 31);
                        return;
                    } else {
                        return;
                    }
                } else if (iArr[1] != 0) {
                    ToolkitDev.writeMcu(227, -121, 2, 13, 1);
                    return;
                } else {
                    ToolkitDev.writeMcu(227, -121, 2, 13, 0);
                    return;
                }
            } else if (iArr[1] != 0) {
                ToolkitDev.writeMcu(227, -121, 2, 11, 1);
                return;
            } else {
                ToolkitDev.writeMcu(227, -121, 2, 11, 0);
                return;
            }
        }
    }

    /**
     * Inputs 32 and 33 first send their own frame on sub-command -125, then become 1 and 0. Any
     * other input is stored as given. Every call reports mode through parameter 205.
     */
    public final void setMode(int i) {
        if (i == 32) {
            ToolkitDev.writeMcu(227, -125, 2, 65, 32);
            i = 1;
        } else if (i == 33) {
            ToolkitDev.writeMcu(227, -125, 2, 65, 33);
            i = 0;
        }
        mode = i;
        CanbusFactory.sendParam(205, mode);
        // The cache is written only when the value changed, so repeated calls with the same mode
        // skip the write.
        if (canBus.get(1, 0) != mode) {
            canBus.putDelay(1, mode);
        }
    }

    // Packs up to 12 characters as low/high byte pairs after a 4-byte header.
    public final void sendText(int i, String str) {
        // A null string sends nothing. An empty string still sends the header with all text bytes
        // zero.
        if (str != null) {
            // Longer strings are cut to 12 characters, which fill bytes 4 to 27 of the 28-byte
            // frame exactly; shorter ones leave the rest zero.
            int i2 = 12;
            if (str.length() <= 12) {
                i2 = str.length();
            }
            int[] iArr = new int[28];
            for (int i3 = 0; i3 < 28; i3++) {
                iArr[i3] = 0;
            }
            // These are signed-byte forms: -29 is 227 and -101 is 155.
            iArr[0] = -29;
            iArr[1] = -101;
            iArr[2] = 25;
            // The cast keeps only the low 8 bits as a signed value, so 200 becomes -56.
            iArr[3] = (byte) i;
            for (int i4 = 0; i4 < i2; i4++) {
                int codePointAt = str.codePointAt(i4);
                // Each character takes two bytes, low byte first. For example, 'A' (65) at i4=0
                // sets iArr[4]=65 and iArr[5]=0. Code points above 0xFFFF lose their bits above
                // 16.
                iArr[(i4 * 2) + 5] = (codePointAt >> 8) & 255;
                iArr[(i4 * 2) + 4] = codePointAt & 255;
            }
            ToolkitDev.writeMcu(iArr);
        }
    }

    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.airEnabled = 1;
        this.settings.keyEnabled = 1;
        this.settings.infoEnabled = 1;
        this.settings.statusEnabled = 1;
        // This is registered before the car-type switch, because setMode in that switch reads and
        // writes this cache.
        canBus.addTick();
        // These tasks are hooked up only when CarConfig reports the feature enabled, whatever the
        // car type.
        if (CarConfig.isEnabled()) {
            EventMain.NE_BACKCAR.addRunnable(this.cameraCheckTask, 1);
            NotifyEvent eventBus = EventMain.NE_ACC_ON;
            eventBus.addRunnable(this.resetTask, 1);
            eventBus.addNotify(this.rearRunnable, 1);
        }
        EventUtil.NE_GPS_ANGLE.addNotify(this.directionTask, 1);
        // Each branch rewrites the base flags. The same task is often added to several queues, so
        // a signal on any of them runs it.
        switch (CarConfig.carType) {
            case 2:
            case 7:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.airEnabled = 1;
                this.settings.keyEnabled = 1;
                this.settings.infoEnabled = 1;
                this.settings.extendedMode = 1;
                this.settings.displayMode = 0;
                this.settings.panelMode = 0;
                if (CarConfig.isEnabled()) {
                    EqChannels.timerD.addNotify(this.distanceRunnable, 1);
                }
                break;
            case 14:
            case 29:
            case 80:
            case 81:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.airEnabled = 1;
                this.settings.keyEnabled = 1;
                this.settings.infoEnabled = 1;
                this.settings.extendedMode = 1;
                this.settings.displayMode = 0;
                this.settings.panelMode = 0;
                if (CarConfig.isEnabled()) {
                    EqChannels.timerD.addNotify(this.distanceRunnable, 1);
                }
                CanbusFactory.addToQueueJ(this.screenTask);
                NotifyEvent channelQueue = EventMain.NE_APP_ID;
                channelQueue.addNotify(this.climateModeTask, 1);
                channelQueue.addNotify(this.btNumberTask, 1);
                channelQueue.addNotify(this.batteryRunnable, 1);
                EventMain.NE_ID3_TITLE.addNotify(this.climateModeTask, 1);
                EventMain.NE_ID3_ARTIST.addNotify(this.btNumberTask, 1);
                EventMain.NE_ID3_ALBUM.addNotify(this.batteryRunnable, 1);
                EventMain.NE_PLAY_TRACK.addNotify(this.btTask, 1);
                channelQueue.addNotify(this.rearRunnable, 1);
                AudioSettings.channelA.addRunnable(this.cancelTask, 1);
                AudioSettings.channelE.addRunnable(this.cancelTask, 1);
                EventMain.NE_ACC_ON.addNotify(this.cancelTask, 1);
                AppState.phoneStateNotifier.addRunnable(this.routeRunnable, 1);
                break;
            case 15:
            case 17:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.airEnabled = 1;
                this.settings.keyEnabled = 1;
                this.settings.infoEnabled = 1;
                this.settings.extendedMode = 0;
                this.settings.displayMode = 0;
                this.settings.panelMode = 0;
                break;
            case 23:
            case 24:
            case 25:
            case 27:
            case 28:
            case 31:
            case 33:
            case 44:
            case 52:
            case 71:
            case 72:
            case 73:
            case 74:
            case 76:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 134:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.airEnabled = 1;
                this.settings.keyEnabled = 1;
                this.settings.infoEnabled = 1;
                this.settings.extendedMode = 0;
                this.settings.displayMode = 0;
                this.settings.panelMode = 0;
                NotifyEvent channelQueue2 = EventMain.NE_APP_ID;
                channelQueue2.addNotify(this.climateModeTask, 1);
                channelQueue2.addNotify(this.btNumberTask, 1);
                channelQueue2.addNotify(this.batteryRunnable, 1);
                EventMain.NE_ID3_TITLE.addNotify(this.climateModeTask, 1);
                EventMain.NE_ID3_ARTIST.addNotify(this.btNumberTask, 1);
                EventMain.NE_ID3_ALBUM.addNotify(this.batteryRunnable, 1);
                EventMain.NE_PLAY_TRACK.addNotify(this.btTask, 1);
                channelQueue2.addNotify(this.rearRunnable, 1);
                channelQueue2.addNotify(this.directionRunnable, 1);
                AudioSettings.channelA.addRunnable(this.cancelTask, 1);
                AudioSettings.channelE.addRunnable(this.cancelTask, 1);
                EventMain.NE_ACC_ON.addNotify(this.cancelTask, 1);
                AppState.phoneStateNotifier.addRunnable(this.routeRunnable, 1);
                CanbusFactory.addToQueueJ(this.screenTask);
                // This restores the persisted mode. setMode never stores 32 or 33, so the frames
                // for those two inputs are not resent here.
                setMode(canBus.get(1, 0));
                break;
            case 26:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.airEnabled = 1;
                this.settings.keyEnabled = 1;
                this.settings.infoEnabled = 1;
                this.settings.extendedMode = 0;
                this.settings.displayMode = 0;
                this.settings.panelMode = 0;
                EventMain.NE_APP_ID.addNotify(this.directionRunnable, 1);
                break;
            case 30:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.airEnabled = 1;
                this.settings.keyEnabled = 1;
                this.settings.infoEnabled = 1;
                this.settings.extendedMode = 0;
                this.settings.displayMode = 0;
                this.settings.panelMode = 0;
                EventMain.NE_ID3_TITLE.addNotify(this.climateModeTask, 1);
                EventMain.NE_ID3_ARTIST.addNotify(this.btNumberTask, 1);
                EventMain.NE_ID3_ALBUM.addNotify(this.batteryRunnable, 1);
                EventMain.NE_PLAY_TRACK.addNotify(this.btTask, 1);
                NotifyEvent channelQueue3 = EventMain.NE_APP_ID;
                channelQueue3.addNotify(this.rearRunnable, 1);
                channelQueue3.addNotify(this.directionRunnable, 1);
                AudioSettings.channelA.addRunnable(this.cancelTask, 1);
                AudioSettings.channelE.addRunnable(this.cancelTask, 1);
                EventMain.NE_ACC_ON.addNotify(this.cancelTask, 1);
                AppState.phoneStateNotifier.addRunnable(this.routeRunnable, 1);
                CanbusFactory.addToQueueJ(this.screenTask);
                setMode(canBus.get(1, 0));
                break;
            case 54:
                // Only this car type leaves packageNames null.
                this.settings.packageNames = null;
                this.settings.airEnabled = 1;
                this.settings.keyEnabled = 1;
                this.settings.infoEnabled = 1;
                this.settings.extendedMode = 0;
                this.settings.displayMode = 0;
                this.settings.panelMode = 0;
                CanbusFactory.addToQueueJ(this.screenTask);
                EventMain.NE_ID3_TITLE.addNotify(this.climateModeTask, 1);
                EventMain.NE_ID3_ARTIST.addNotify(this.btNumberTask, 1);
                EventMain.NE_ID3_ALBUM.addNotify(this.batteryRunnable, 1);
                EventMain.NE_PLAY_TRACK.addNotify(this.btTask, 1);
                EventMain.NE_APP_ID.addNotify(this.rearRunnable, 1);
                AudioSettings.channelA.addRunnable(this.cancelTask, 1);
                AudioSettings.channelE.addRunnable(this.cancelTask, 1);
                EventMain.NE_ACC_ON.addNotify(this.cancelTask, 1);
                AppState.phoneStateNotifier.addRunnable(this.routeRunnable, 1);
                break;
            case 114:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.airEnabled = 1;
                this.settings.keyEnabled = 1;
                this.settings.infoEnabled = 1;
                this.settings.extendedMode = 0;
                this.settings.displayMode = 0;
                this.settings.panelMode = 0;
                // Only car type 114 adds registeredTask and btNameTask.
                TaskRegistry.add(this.registeredTask);
                NotifyEvent channelQueue4 = EventMain.NE_APP_ID;
                channelQueue4.addNotify(this.climateModeTask, 1);
                channelQueue4.addNotify(this.btNumberTask, 1);
                channelQueue4.addNotify(this.batteryRunnable, 1);
                EventMain.NE_ID3_TITLE.addNotify(this.climateModeTask, 1);
                EventMain.NE_ID3_ARTIST.addNotify(this.btNumberTask, 1);
                EventMain.NE_ID3_ALBUM.addNotify(this.batteryRunnable, 1);
                EventMain.NE_PLAY_TRACK.addNotify(this.btTask, 1);
                channelQueue4.addNotify(this.btNameTask, 1);
                AudioSettings.channelA.addRunnable(this.cancelTask, 1);
                AudioSettings.channelE.addRunnable(this.cancelTask, 1);
                EventMain.NE_ACC_ON.addNotify(this.cancelTask, 1);
                AppState.phoneStateNotifier.addRunnable(this.routeRunnable, 1);
                CanbusFactory.addToQueueJ(this.screenTask);
                break;
            default:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.airEnabled = 1;
                this.settings.keyEnabled = 1;
                this.settings.infoEnabled = 1;
                this.settings.extendedMode = 0;
                this.settings.displayMode = 0;
                this.settings.panelMode = 0;
                CanbusFactory.addToQueueJ(this.screenTask);
                NotifyEvent channelQueue5 = EventMain.NE_APP_ID;
                channelQueue5.addNotify(this.climateModeTask, 1);
                channelQueue5.addNotify(this.btNumberTask, 1);
                channelQueue5.addNotify(this.batteryRunnable, 1);
                EventMain.NE_ID3_TITLE.addNotify(this.climateModeTask, 1);
                EventMain.NE_ID3_ARTIST.addNotify(this.btNumberTask, 1);
                EventMain.NE_ID3_ALBUM.addNotify(this.batteryRunnable, 1);
                EventMain.NE_PLAY_TRACK.addNotify(this.btTask, 1);
                channelQueue5.addNotify(this.rearRunnable, 1);
                AudioSettings.channelA.addRunnable(this.cancelTask, 1);
                AudioSettings.channelE.addRunnable(this.cancelTask, 1);
                EventMain.NE_ACC_ON.addNotify(this.cancelTask, 1);
                AppState.phoneStateNotifier.addRunnable(this.routeRunnable, 1);
                break;
        }
        // landscapeLayout set here may still be cleared below for portrait orientation.
        switch (CarConfig.carType) {
            case 8:
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
            case 19:
            case 20:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 32:
            case 33:
            case 35:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 47:
            case 48:
            case 52:
            case 53:
            case 57:
            case 58:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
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
            case 96:
            case 97:
            case 98:
            case 99:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
            case 116:
            case 117:
            case 118:
            case 119:
            case 120:
            case 121:
            case 122:
            case 123:
            case 133:
            case 136:
                this.settings.landscapeLayout = 1;
                break;
            default:
                this.settings.landscapeLayout = 0;
                break;
        }
        switch (CarConfig.carType) {
            case 101:
            case 105:
            case 109:
            case 110:
                this.settings.layoutStyle = 2;
                break;
            case 12:
            case 13:
            case 19:
            case 20:
            case 38:
            case 49:
            case 50:
            case 56:
            case 57:
            case 58:
            case 67:
            case 68:
            case 75:
            case 111:
            case 122:
                // brightnessTask is added to both timers, so either of them resends the current
                // value.
                EqChannels.timerD.addNotify(this.brightnessTask, 1);
                EqChannels.timerE.addNotify(this.brightnessTask, 1);
                break;
            default:
                break;
        }
        switch (CarConfig.carType) {
            case 52:
            case 134:
                this.settings.compactLayout = 1;
                break;
            case 71:
            case 72:
            case 73:
            case 74:
                this.settings.compactLayout = 1;
                break;
            default:
                this.settings.compactLayout = 0;
                break;
        }
        // Orientation 1 is Configuration.ORIENTATION_PORTRAIT. This check must follow the layout
        // switch, or that switch would overwrite it.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.landscapeLayout = 0;
        }
        this.autonaviReceiver = new AutonaviReceiver(null);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
        // The receiver is registered on the application context, so it receives the broadcast
        // regardless of which screen is showing.
        App.getInstance().registerReceiver(this.autonaviReceiver, intentFilter);
        // These are the codes this module claims; onSwitchCommand sends nothing for any code
        // without a branch there.
        this.settings.airCommandCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 68, 67, 55, 56, 59, 70};
        CanbusFactory.addToQueueJ(this.keyMapTask);
        CanbusFactory.addToQueueH(this.fourCameraTask);
    }
}
