/*
 * Turns one vehicle's incoming frames into key events, radar updates, HandlerMain.tempOut values
 * and numbered params, and turns host commands into MCU writes, with many choices keyed on
 * DataCanbus.sCanbusId. parseFrame dispatches on the frame type byte and reports through
 * CanbusUtil.sendParam, CanbusKeys and HandlerMain, while cmd and the setters write through
 * ToolkitDev.writeMcu. onInit hooks runnables to radio, playback, EQ timer and ACC events and
 * queues the time sync, and onRelease removes them all. On each ACC-on event, delayedStartRunnable
 * arms countdownRunnable, which replays nine stored settings from settingsStore through their
 * setters. Those settings live in static fields shared by every instance, while the held-key index
 * and steering flag belong to each instance.
 */
package module.canbus;

import app.canbus.*;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import module.bt.DataBt;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;
import app.sound.EqChannels;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import module.radio.EventRadio;

public class CAR_0255_RZC_HanTeng extends BaseModule {
    /**
     * Row index into the active key table for the key currently held. The value 255 means no key
     * is held; it is the starting value and is restored after every release, so a release with no
     * earlier press sends nothing.
     */
    public int activeKeyIndex = 255;
    /**
     * Static, so every instance shares one value. setBalanceLevel is the only writer shown, and it
     * keeps the value within 0 to 15.
     */
    public static int balanceLevel;
    public final int codeNine = 9;
    public final int codeEight = 8;
    public final int codeSeven = 7;
    public final int codeSix = 6;
    public final int codeFive = 5;
    public final int codeFour = 4;
    public final int codeThree = 3;
    public final int codeTwo = 2;
    public final int codeOne = 1;
    // Repeats while the countdown runs and restores the saved settings once ACC is on
    public Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // With countdown starting at 5, the ticks see 4, 3, 2 and 1, so there are four sends
            // and restores. The fifth tick reaches 0, cancels itself and rearms the count at 5.
            CAR_0255_RZC_HanTeng.this.countdown = CAR_0255_RZC_HanTeng.this.countdown - 1;
            // The count is decremented before the test, so a count of 1 or less on entry goes
            // straight to the cancel branch. This happens, for example, when the runnable runs
            // while countdown still holds its starting 0.
            if (CAR_0255_RZC_HanTeng.this.countdown > 0) {
                // Goes out on every live tick whatever the ACC state, with the current
                // DataMain.sAccOn as the last argument. Only the restore below depends on sAccOn
                // being 1.
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                // Store keys map as 1 = balance, 2 = fade, 3 = toggle (default 1) and 4 to 9 =
                // settings 4 to 9. Each restore goes through the setter, so it is clamped, sent to
                // the MCU and written back.
                if (DataMain.sAccOn == 1 && DataCanbus.sCanbusId != 1835263 && DataCanbus.sCanbusId != 1900799) {
                    // Balance and fade go through static wrappers, and toggle goes straight to its
                    // setter; both paths end in the same instance setter.
                    CAR_0255_RZC_HanTeng.applyBalanceLevel(CAR_0255_RZC_HanTeng.this, CAR_0255_RZC_HanTeng.this.settingsStore.get(1, 0));
                    CAR_0255_RZC_HanTeng.applyFadeLevel(CAR_0255_RZC_HanTeng.this, CAR_0255_RZC_HanTeng.this.settingsStore.get(2, 0));
                    // Toggle is the only key read with default 1. This matches the static
                    // toggleState, which also starts at 1.
                    CAR_0255_RZC_HanTeng.this.setToggleState(CAR_0255_RZC_HanTeng.this.settingsStore.get(3, 1));
                    CAR_0255_RZC_HanTeng.applySetting4Value(CAR_0255_RZC_HanTeng.this, CAR_0255_RZC_HanTeng.this.settingsStore.get(4, 0));
                    CAR_0255_RZC_HanTeng.applySetting5Value(CAR_0255_RZC_HanTeng.this, CAR_0255_RZC_HanTeng.this.settingsStore.get(5, 0));
                    CAR_0255_RZC_HanTeng.applySetting6Value(CAR_0255_RZC_HanTeng.this, CAR_0255_RZC_HanTeng.this.settingsStore.get(6, 0));
                    CAR_0255_RZC_HanTeng.applySetting7Value(CAR_0255_RZC_HanTeng.this, CAR_0255_RZC_HanTeng.this.settingsStore.get(7, 0));
                    CAR_0255_RZC_HanTeng.applySetting8Value(CAR_0255_RZC_HanTeng.this, CAR_0255_RZC_HanTeng.this.settingsStore.get(8, 0));
                    CAR_0255_RZC_HanTeng.applySetting9Value(CAR_0255_RZC_HanTeng.this, CAR_0255_RZC_HanTeng.this.settingsStore.get(9, 0));
                }
            } else {
                // Resetting to 5 after the cancel leaves the count ready. delayedStartRunnable
                // also sets 5, so either path yields four live ticks on the next run.
                CanbusKeys.cancel(CAR_0255_RZC_HanTeng.this.countdownRunnable);
                CAR_0255_RZC_HanTeng.this.countdown = 5;
            }
        }
    };
    /**
     * Starts false, so frame 41 drives steering until the first frame 125 sub-command 8 arrives.
     * Nothing shown clears it again.
     */
    public boolean ackReceived = false;
    /**
     * Starts at 0. Only delayedStartRunnable and the cancel branch of countdownRunnable write 5
     * here, and only countdownRunnable counts it down.
     */
    public int countdown = 0;
    /**
     * Hooked to EventMain.NE_ACC_ON in onInit for every model, and removed in onRelease before the
     * countdown is cancelled.
     */
    public Runnable delayedStartRunnable = new Runnable() {
        @Override
        public void run() {
            // The countdown is (re)armed each time channelM fires this runnable.
            CanbusKeys.schedule(CAR_0255_RZC_HanTeng.this.countdownRunnable);
            CAR_0255_RZC_HanTeng.this.countdown = 5;
        }
    };
    /**
     * Key code from the last frame 32 or 33, masked to 0 to 255; frame 33 also ORs in 128. After
     * the table lookup, only the code-10 test on frame 32 reads it again.
     */
    public int lastKeyCode = 0;
    /**
     * Each row pairs an incoming key code with the event code passed to CanbusKeys.sendKeyEvent.
     * Rows below 129 serve frame 32 and rows 129 and up serve frame 33. Which table is used
     * depends on carModel.
     */
    public int[][] keyTableDefault = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 4}, new int[]{4, 3}, new int[]{6, 13}, new int[]{7, 2}, new int[]{9, 18}, new int[]{10, 26}, new int[]{129, 3}, new int[]{130, 4}, new int[]{131, 2}, new int[]{132, 54}, new int[]{133, 12}, new int[]{134, 8}, new int[]{135, 7}, new int[]{136, 0}, new int[]{137, 5}, new int[]{138, 6}, new int[]{139, 55}, new int[]{140, 18}, new int[]{141, 1}, new int[]{142, 24}};
    /**
     * Used for frames 32 and 33 by every model not caught by the default or extra branches. Unlike
     * keyTableDefault, it maps code 11, swaps the events for 134 and 135, and sends events 40 to
     * 45 for codes 137 to 142.
     */
    public int[][] keyTableAlt = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 4}, new int[]{4, 3}, new int[]{6, 12}, new int[]{7, 2}, new int[]{9, 18}, new int[]{10, 26}, new int[]{11, 13}, new int[]{129, 3}, new int[]{130, 4}, new int[]{131, 2}, new int[]{132, 55}, new int[]{133, 12}, new int[]{134, 7}, new int[]{135, 8}, new int[]{136, 0}, new int[]{137, 40}, new int[]{138, 41}, new int[]{139, 42}, new int[]{140, 43}, new int[]{141, 44}, new int[]{142, 45}};
    /**
     * Used only by model 1966335. It matches keyTableDefault except that codes 129, 130 and 131
     * give events 30, 31 and 29, and codes 134 and 135 give 7 and 8.
     */
    public int[][] keyTableExtra = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 4}, new int[]{4, 3}, new int[]{6, 13}, new int[]{7, 2}, new int[]{9, 18}, new int[]{10, 26}, new int[]{129, 30}, new int[]{130, 31}, new int[]{131, 29}, new int[]{132, 54}, new int[]{133, 12}, new int[]{134, 7}, new int[]{135, 8}, new int[]{136, 0}, new int[]{137, 5}, new int[]{138, 6}, new int[]{139, 55}, new int[]{140, 18}, new int[]{141, 1}, new int[]{142, 24}};
    /**
     * Hooked in onInit to the radio frequency and band, play time, play track and app-id events,
     * so each of those changes triggers CommandPackets.sendTimeFrame. The hooks exist only when
     * the onInit condition holds.
     */
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            CommandPackets.sendTimeFrame();
        }
    };
    /**
     * Hooked to both EqChannels.timerD and timerE under the same onInit condition. Each
     * notification calls CommandPackets.sendCappedLevelB.
     */
    public Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            CommandPackets.sendCappedLevelB();
        }
    };
    /**
     * Keys 1 to 9 hold balance, fade, toggle and settings 4 to 9. The store name comes from the
     * runtime class's simple name, so a subclass would read and write a separate store.
     */
    public SharedPreferencesHelper settingsStore = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    /**
     * These are static, so every instance shares them. Their setters store whatever int they
     * receive and apply no clamp.
     */
    public static int setting4Value = 0;
    public static int setting5Value = 0;
    public static int setting6Value = 0;
    public static int setting7Value = 0;
    public static int setting8Value = 0;
    public static int setting9Value = 0;
    /**
     * Kept at 0 or 1 by setToggleState.
     */
    public static int toggleState = 1;
    /**
     * Kept within 0 to 15 by setFadeLevel.
     */
    public static int fadeLevel = 0;
    /**
     * Queued through CanbusUtil.addToQueueJ in onInit for every model and removed from that queue
     * in onRelease.
     */
    public Runnable timeSyncRunnable = new Runnable() {
        @Override
        public void run() {
            // The Time object is built in the device's current timezone, so every layout below
            // sends local time.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // The year is sent as an offset from 2000 in one byte, so a year 20xx is sent as xx.
            // Time.month is zero-based, hence the +1.
            byte year = (byte) (time.year - 2000);
            byte month = (byte) (time.month + 1);
            byte monthDay = (byte) time.monthDay;
            // Read from the app's system time-format setting on each run, so a switch between 12-
            // and 24-hour display takes effect on the next run.
            boolean is24Hour = DateFormat.is24HourFormat(App.getInstance());
            // There are three MCU layouts. These two models take minute-first with six bytes.
            // Models 393471 and 459007 take minute, hour and a 24-hour flag. All others take
            // year-first with six bytes. is24Hour is used only by the three-byte layout.
            if (DataCanbus.sCanbusId == 1835263 || DataCanbus.sCanbusId == 1900799) {
                // Both six-byte layouts end with a 0 byte. The minute-first layout shares command
                // 201 with the three-byte layout, while the year-first layout uses 166.
                ToolkitDev.writeMcu(227, 201, 6, time.minute, time.hour, monthDay, month, year, 0);
                return;
            }
            if (DataCanbus.sCanbusId != 393471 && DataCanbus.sCanbusId != 459007) {
                ToolkitDev.writeMcu(227, 166, 6, year, month, monthDay, time.hour, time.minute, 0);
                return;
            }
            int hour24Flag = 0;
            if (is24Hour) {
                hour24Flag = 1;
            }
            ToolkitDev.writeMcu(227, 201, 3, time.minute, time.hour, hour24Flag);
        }
    };

    /**
     * Sets the fixed modes first. It then registers hooks, chooses package names by model, and
     * starts the time sync and the store tick. onRelease undoes each registration.
     */
    @Override
    public void onInit() {
        // Cleared here and set again below once the model is known, so no path leaves the value
        // from before this call.
        this.settings.packageNames = null;
        this.settings.primaryMode = 1;
        this.settings.secondaryMode = 1;
        this.settings.tertiaryMode = 1;
        this.settings.extraMode = 0;
        // The refresh and reset hooks are registered only when CarConfig is enabled and the model
        // is neither of these two. The time sync is queued for every model.
        if (DataCanbus.isAnalysisByServer() && DataCanbus.sCanbusId != 1835263 && DataCanbus.sCanbusId != 1900799) {
            EqChannels.timerD.addNotify(this.resetRunnable, 1);
            EqChannels.timerE.addNotify(this.resetRunnable, 1);
            EventRadio.NE_RADIO_FREQ.addNotify(this.refreshRunnable, 1);
            EventRadio.NE_RADIO_BAND.addNotify(this.refreshRunnable, 1);
            EventMain.NE_PLAY_TIME.addNotify(this.refreshRunnable, 1);
            EventMain.NE_PLAY_TRACK.addNotify(this.refreshRunnable, 1);
            EventMain.NE_APP_ID.addNotify(this.refreshRunnable, 1);
        }
        EventMain.NE_ACC_ON.addNotify(this.delayedStartRunnable, 1);
        // These four models also set packageFlag to 1.
        if (DataCanbus.sCanbusId == 459007 || DataCanbus.sCanbusId == 524543 || DataCanbus.sCanbusId == 196863 || DataCanbus.sCanbusId == 393471) {
            this.settings.packageNames = new String[]{"com.valdetra.canbus"};
            this.settings.packageFlag = 1;
        } else if (DataCanbus.sCanbusId == 1835263 || DataCanbus.sCanbusId == 1900799) {
            // These two models get the package name but leave packageFlag at whatever value it
            // already had.
            this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        } else {
            // Every other model ends with no package names and packageFlag 0.
            this.settings.packageNames = null;
            this.settings.packageFlag = 0;
        }
        // Queued for every model, including the two that skip the hooks above and the store tick
        // below.
        CanbusUtil.addToQueueJ(this.timeSyncRunnable);
        // These two models never load or persist the settings store.
        if (DataCanbus.sCanbusId != 1835263 && DataCanbus.sCanbusId != 1900799) {
            // This is the same model test that countdownRunnable uses to skip restoring, so these
            // two models neither tick the store nor restore from it.
            this.settingsStore.addTick();
        }
    }

    @Override
    public void onRelease() {
        // Every hook is removed unconditionally, including those onInit registers only for some
        // models.
        EqChannels.timerD.removeNotify(this.resetRunnable);
        EqChannels.timerE.removeNotify(this.resetRunnable);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.refreshRunnable);
        EventRadio.NE_RADIO_BAND.removeNotify(this.refreshRunnable);
        EventMain.NE_PLAY_TIME.removeNotify(this.refreshRunnable);
        EventMain.NE_PLAY_TRACK.removeNotify(this.refreshRunnable);
        EventMain.NE_APP_ID.removeNotify(this.refreshRunnable);
        CanbusUtil.removeFromQueueJ(this.timeSyncRunnable);
        // Called for every model, although onInit calls addTick only for models other than 1835263
        // and 1900799.
        this.settingsStore.removeTick();
        // The ACC hook is removed before the cancel below, so an ACC-on event after this point
        // cannot re-arm the countdown.
        EventMain.NE_ACC_ON.removeNotify(this.delayedStartRunnable);
        // Stops a countdown still in progress, so no restore or MCU ping runs after release.
        CanbusKeys.cancel(this.countdownRunnable);
    }

    /**
     * Stored as a static, so the value is shared class-wide. The store is written only when the
     * value differs, which avoids redundant writes on restore.
     */
    public final void setSetting4Value(int settingValue) {
        setting4Value = settingValue;
        // Params 143 to 148 report settings 4 to 9. The MCU receives each setting at a sub-index
        // one below its store key, here sub-index 3 for key 4.
        CanbusUtil.sendParam(143, setting4Value);
        ToolkitDev.writeMcu(227, 200, 2, 3, setting4Value);
        // The comparison uses default 0, so on an empty store a value of 0 is never written for
        // this key.
        if (this.settingsStore.get(4, 0) != setting4Value) {
            this.settingsStore.putDelay(4, setting4Value);
        }
    }

    /**
     * Follows the same order as setSetting4Value: static field, param 144, MCU sub-index 4, then
     * store key 5 only if the value changed. No range is enforced.
     */
    public final void setSetting5Value(int settingValue) {
        setting5Value = settingValue;
        CanbusUtil.sendParam(144, setting5Value);
        ToolkitDev.writeMcu(227, 200, 2, 4, setting5Value);
        if (this.settingsStore.get(5, 0) != setting5Value) {
            this.settingsStore.putDelay(5, setting5Value);
        }
    }

    /**
     * Follows the same pattern with param 145, MCU sub-index 5 and store key 6, and no clamping.
     */
    public final void setSetting6Value(int settingValue) {
        setting6Value = settingValue;
        CanbusUtil.sendParam(145, setting6Value);
        ToolkitDev.writeMcu(227, 200, 2, 5, setting6Value);
        if (this.settingsStore.get(6, 0) != setting6Value) {
            this.settingsStore.putDelay(6, setting6Value);
        }
    }

    /**
     * Follows the same pattern with param 146, MCU sub-index 6 and store key 7, and no clamping.
     */
    public final void setSetting7Value(int settingValue) {
        setting7Value = settingValue;
        CanbusUtil.sendParam(146, setting7Value);
        ToolkitDev.writeMcu(227, 200, 2, 6, setting7Value);
        if (this.settingsStore.get(7, 0) != setting7Value) {
            this.settingsStore.putDelay(7, setting7Value);
        }
    }

    /**
     * Follows the same pattern with param 147, MCU sub-index 7 and store key 8, and no clamping.
     */
    public final void setSetting8Value(int settingValue) {
        setting8Value = settingValue;
        CanbusUtil.sendParam(147, setting8Value);
        ToolkitDev.writeMcu(227, 200, 2, 7, setting8Value);
        if (this.settingsStore.get(8, 0) != setting8Value) {
            this.settingsStore.putDelay(8, setting8Value);
        }
    }

    /**
     * Follows the same pattern with param 148, MCU sub-index 8 and store key 9, and no clamping.
     */
    public final void setSetting9Value(int settingValue) {
        setting9Value = settingValue;
        CanbusUtil.sendParam(148, setting9Value);
        ToolkitDev.writeMcu(227, 200, 2, 8, setting9Value);
        if (this.settingsStore.get(9, 0) != setting9Value) {
            this.settingsStore.putDelay(9, setting9Value);
        }
    }

    @Override
    public ModuleObject get(int commandType, int[] params, float[] floatParams, String[] stringParams) {
        // This module never answers state queries.
        return null;
    }

    @Override
    public void register(IModuleCallback request, int commandId, int mask) {
        // Only ids 0 to 148 are answered. Any other id gets no reply.
        if (commandId >= 0 && commandId < 149) {
            // Sends the current DataCanbus.DATA entry for the id straight to the new callback. Ids
            // 0 to 148 cover every param this module sends except 1013 and 1031 from parseFrame,
            // which lie above the range and are never answered here.
            ModuleCallbackList.update(request, commandId, DataCanbus.DATA[commandId]);
        }
    }

    /**
     * commandType 1 sets one setting, 2 forwards raw bytes to the MCU, and 1005 sends a value
     * split across two packets. Any other type is ignored. Type 1005 reads values[0] directly, so
     * it needs at least one value.
     */
    @Override
    public void cmd(int commandType, int[] values, float[] floatValues, String[] stringValues) {
        switch (commandType) {
            case 1:
                // If hasLength(values, 2) fails, nothing is sent and the command is dropped
                // without any reply.
                if (hasLength(values, 2)) {
                    // values[0] selects the setting and becomes the MCU sub-index: 0 = toggle, 1 =
                    // fade, 2 = balance, 3 to 8 = settings 4 to 9. Any other index is forwarded to
                    // the MCU unchanged.
                    switch (values[0]) {
                        case 0:
                            // Example: values {0, 5} goes through setToggleState, which clamps the
                            // 5 to 1 before sending param 142 and writing to the MCU.
                            setToggleState(values[1]);
                            break;
                        case 1:
                            setFadeLevel(values[1]);
                            break;
                        case 2:
                            // Example: values {2, 20} sets balance to 15 after clamping. Store key
                            // 1 is updated only if it held something else.
                            setBalanceLevel(values[1]);
                            break;
                        case 3:
                            setSetting4Value(values[1]);
                            break;
                        case 4:
                            setSetting5Value(values[1]);
                            break;
                        case 5:
                            setSetting6Value(values[1]);
                            break;
                        case 6:
                            setSetting7Value(values[1]);
                            break;
                        case 7:
                            setSetting8Value(values[1]);
                            break;
                        case 8:
                            setSetting9Value(values[1]);
                            break;
                        default:
                            ToolkitDev.writeMcu(227, 200, 2, values[0], values[1]);
                            break;
                    }
                }
                return;
            // -57 is the signed-byte form of 199. It sits in the same argument position where the
            // other writes pass 200 or 201.
            case 2:
                // For this model four bytes are sent. For all others six bytes are sent, and only
                // if at least six values are given. Each value is narrowed to its low 8 bits.
                if (DataCanbus.sCanbusId == 524543) {
                    if (values != null) {
                        // Only values != null is checked on this path, so the caller must supply
                        // at least four values.
                        ToolkitDev.writeMcu(227, -57, 4, (byte) values[0], (byte) values[1], (byte) values[2], (byte) values[3]);
                        return;
                    }
                    return;
                }
                if (values != null && values.length > 5) {
                    ToolkitDev.writeMcu(227, -57, 6, (byte) values[0], (byte) values[1], (byte) values[2], (byte) values[3], (byte) values[4], (byte) values[5]);
                    return;
                }
                return;
            // Model 1900799 sends values[0] unchanged with command 167. Every other model goes
            // through the split below.
            case 1005:
                if (DataCanbus.sCanbusId == 1900799) {
                    ToolkitDev.writeMcu(227, 167, 1, values[0]);
                } else {
                    // The value is narrowed to a signed byte first, so inputs from 128 to 255 come
                    // out negative and take the flag 1 branch. For example, 200 becomes -56.
                    int val = (byte) values[0];
                    int command = 154;
                    int flag;
                    // Values of 5 and up are shifted down by 5 and sent with command 155 and flag
                    // 0. Lower values keep command 154 and flag 1. For example, 7 is sent as 155/2
                    // with flag 0, and 3 as 154/3 with flag 1.
                    if (val >= 5) {
                        val -= 5;
                        command = 155;
                        flag = 0;
                    } else {
                        flag = 1;
                    }
                    // The flag packet goes out before the value packet. -103 and -56 are the
                    // signed-byte forms of 153 and 200.
                    ToolkitDev.writeMcu(227, -56, 2, -103, (byte) flag);
                    ToolkitDev.writeMcu(227, -56, 2, (byte) command, (byte) val);
                }
                return;
            default:
                return;
        }
    }

    /**
     * No case checks length against the offsets it reads, which reach startIndex + 12 for frame
     * 96, so the caller must pass a complete frame. Only frame 127 uses length.
     */
    @Override
    public void parseFrame(byte[] data, int startIndex, int length) {
        // Read only by frame 54, which clears it when the sign bit of its offset byte is clear.
        boolean negative = true;
        // data[startIndex] is the frame type, and payload bytes start two positions after it.
        switch (data[startIndex]) {
            // The type is a signed byte, so types 128 to 255 arrive as negative numbers and fall
            // to default. Every case here is below 128.
            case 32: {
                // Frames 32 to 35 and 54 are acted on only when CarConfig is enabled. The other
                // types are handled regardless.
                if (DataCanbus.isAnalysisByServer()) {
                    // keyCode and keyState stay signed bytes, and every use masks them with 255
                    // first, so codes above 127 compare correctly against the tables.
                    byte keyCode = data[startIndex + 2];
                    byte keyState = data[startIndex + 3];
                    // Models 196863 and 393471 use keyTableDefault with the code-10 handling,
                    // 1966335 uses keyTableExtra, and every other model uses keyTableAlt.
                    if (DataCanbus.sCanbusId == 196863 || DataCanbus.sCanbusId == 393471) {
                        // If no row matches, index ends equal to the table length, so a press
                        // sends nothing and activeKeyIndex keeps its old value.
                        this.lastKeyCode = keyCode & 255;
                        // Look up the key; a non-zero match is remembered for the release event
                        int index = 0;
                        // The lookup runs on release frames too, so a release whose code is in the
                        // table sets activeKeyIndex to that row before the release is handled.
                        // Only a code missing from the table keeps the row from the press.
                        while (index < this.keyTableDefault.length) {
                            if (this.lastKeyCode == this.keyTableDefault[index][0]) {
                                if (this.lastKeyCode != 0) {
                                    this.activeKeyIndex = index;
                                }
                                break;
                            }
                            index++;
                        }
                        // Code 10 is handled only on press: it sends a full press and release of
                        // one of two events, chosen by phone state. A release of code 10 is
                        // ignored, but the lookup has already stored its row in activeKeyIndex.
                        if (this.lastKeyCode != 10) {
                            if ((keyState & 255) == 1) {
                                if (index < this.keyTableDefault.length) {
                                    // Example: code 6 with state 1 matches row 4 and sends event
                                    // 13 with 0. The following state-0 frame then sends event 13
                                    // with 1 and resets activeKeyIndex to 255.
                                    CanbusKeys.sendKeyEvent(this.keyTableDefault[index][1], 0);
                                }
                            } else if ((keyState & 255) == 0) {
                                // A release always targets the row remembered at press time,
                                // whatever code the release frame carries. 255 marks that no key
                                // is held, so a second release sends nothing.
                                if (this.activeKeyIndex < this.keyTableDefault.length && this.activeKeyIndex != 255) {
                                    CanbusKeys.sendKeyEvent(this.keyTableDefault[this.activeKeyIndex][1], 1);
                                }
                                this.activeKeyIndex = 255;
                            }
                        } else if ((keyState & 255) == 1) {
                            // Phone states 3 and 5 send event 26, and any other state sends event
                            // 13. Each is sent as a 0 then 1 pair within this one frame, so no
                            // release frame is needed.
                            if (DataBt.sPhoneState == 3 || DataBt.sPhoneState == 5) {
                                CanbusKeys.sendKeyEvent(26, 0);
                                CanbusKeys.sendKeyEvent(26, 1);
                            } else {
                                CanbusKeys.sendKeyEvent(13, 0);
                                CanbusKeys.sendKeyEvent(13, 1);
                            }
                        }
                        return;
                    }
                    // Same flow as the branch above, with keyTableExtra in place of
                    // keyTableDefault, including the code-10 press handling.
                    if (DataCanbus.sCanbusId == 1966335) {
                        this.lastKeyCode = keyCode & 255;
                        int index = 0;
                        while (index < this.keyTableExtra.length) {
                            if (this.lastKeyCode == this.keyTableExtra[index][0]) {
                                if (this.lastKeyCode != 0) {
                                    this.activeKeyIndex = index;
                                }
                                break;
                            }
                            index++;
                        }
                        if (this.lastKeyCode != 10) {
                            if ((keyState & 255) == 1) {
                                if (index < this.keyTableExtra.length) {
                                    CanbusKeys.sendKeyEvent(this.keyTableExtra[index][1], 0);
                                }
                            } else if ((keyState & 255) == 0) {
                                if (this.activeKeyIndex < this.keyTableExtra.length && this.activeKeyIndex != 255) {
                                    CanbusKeys.sendKeyEvent(this.keyTableExtra[this.activeKeyIndex][1], 1);
                                }
                                this.activeKeyIndex = 255;
                            }
                        } else if ((keyState & 255) == 1) {
                            if (DataBt.sPhoneState == 3 || DataBt.sPhoneState == 5) {
                                CanbusKeys.sendKeyEvent(26, 0);
                                CanbusKeys.sendKeyEvent(26, 1);
                            } else {
                                CanbusKeys.sendKeyEvent(13, 0);
                                CanbusKeys.sendKeyEvent(13, 1);
                            }
                        }
                        return;
                    }
                    // Code 10 has no special case here; it maps through keyTableAlt to event 26
                    // like any other key.
                    this.lastKeyCode = keyCode & 255;
                    int index = 0;
                    while (index < this.keyTableAlt.length) {
                        if (this.lastKeyCode == this.keyTableAlt[index][0]) {
                            if (this.lastKeyCode != 0) {
                                this.activeKeyIndex = index;
                            }
                            break;
                        }
                        index++;
                    }
                    // This path treats any non-zero state as a press, while the code-10 paths
                    // above treat only 1 as a press and only 0 as a release.
                    if ((keyState & 255) != 0) {
                        if (index < this.keyTableAlt.length) {
                            CanbusKeys.sendKeyEvent(this.keyTableAlt[index][1], 0);
                        }
                        return;
                    }
                    // Only a state-0 frame reaches this point. activeKeyIndex is reset to 255 even
                    // when nothing was sent.
                    if (this.activeKeyIndex < this.keyTableAlt.length && this.activeKeyIndex != 255) {
                        CanbusKeys.sendKeyEvent(this.keyTableAlt[this.activeKeyIndex][1], 1);
                    }
                    this.activeKeyIndex = 255;
                    return;
                }
                return;
            }
            case 33: {
                if (DataCanbus.isAnalysisByServer()) {
                    byte keyCode = data[startIndex + 2];
                    byte keyState = data[startIndex + 3];
                    // Unlike frame 32, model 524543 uses keyTableDefault here. Frame 33 has no
                    // code-10 case, and any non-zero state counts as a press.
                    if (DataCanbus.sCanbusId == 196863 || DataCanbus.sCanbusId == 524543 || DataCanbus.sCanbusId == 393471) {
                        // Key codes in this frame are ORed with 128 so they match the 129 to 142
                        // rows of the key tables. Raw codes from frame 32 match the low rows. For
                        // example, code 3 becomes 131.
                        this.lastKeyCode = (keyCode | 128) & 255;
                        int index = 0;
                        while (index < this.keyTableDefault.length) {
                            if (this.lastKeyCode == this.keyTableDefault[index][0]) {
                                if (this.lastKeyCode != 0) {
                                    this.activeKeyIndex = index;
                                }
                                break;
                            }
                            index++;
                        }
                        if ((keyState & 255) != 0) {
                            if (index < this.keyTableDefault.length) {
                                // Example: code 4 becomes 132, which matches the row that sends
                                // event 54. The next state-0 frame sends event 54 with 1.
                                CanbusKeys.sendKeyEvent(this.keyTableDefault[index][1], 0);
                            }
                            return;
                        }
                        if (this.activeKeyIndex < this.keyTableDefault.length && this.activeKeyIndex != 255) {
                            CanbusKeys.sendKeyEvent(this.keyTableDefault[this.activeKeyIndex][1], 1);
                        }
                        this.activeKeyIndex = 255;
                        return;
                    }
                    // Same flow for model 1966335 with keyTableExtra. For example, code 1 becomes
                    // 129 and sends event 30.
                    if (DataCanbus.sCanbusId == 1966335) {
                        this.lastKeyCode = (keyCode | 128) & 255;
                        int index = 0;
                        while (index < this.keyTableExtra.length) {
                            if (this.lastKeyCode == this.keyTableExtra[index][0]) {
                                if (this.lastKeyCode != 0) {
                                    this.activeKeyIndex = index;
                                }
                                break;
                            }
                            index++;
                        }
                        if ((keyState & 255) != 0) {
                            if (index < this.keyTableExtra.length) {
                                CanbusKeys.sendKeyEvent(this.keyTableExtra[index][1], 0);
                            }
                            return;
                        }
                        if (this.activeKeyIndex < this.keyTableExtra.length && this.activeKeyIndex != 255) {
                            CanbusKeys.sendKeyEvent(this.keyTableExtra[this.activeKeyIndex][1], 1);
                        }
                        this.activeKeyIndex = 255;
                        return;
                    }
                    // Every other model uses keyTableAlt. For example, code 9 becomes 137 and
                    // sends event 40.
                    this.lastKeyCode = (keyCode | 128) & 255;
                    int index = 0;
                    while (index < this.keyTableAlt.length) {
                        if (this.lastKeyCode == this.keyTableAlt[index][0]) {
                            if (this.lastKeyCode != 0) {
                                this.activeKeyIndex = index;
                            }
                            break;
                        }
                        index++;
                    }
                    if ((keyState & 255) != 0) {
                        if (index < this.keyTableAlt.length) {
                            CanbusKeys.sendKeyEvent(this.keyTableAlt[index][1], 0);
                        }
                        return;
                    }
                    if (this.activeKeyIndex < this.keyTableAlt.length && this.activeKeyIndex != 255) {
                        CanbusKeys.sendKeyEvent(this.keyTableAlt[this.activeKeyIndex][1], 1);
                    }
                    this.activeKeyIndex = 255;
                    return;
                }
                return;
            }
            // The four payload bytes go, in order, to radarRl, radarRml, radarRmr and radarRr,
            // each through CommandPackets.encodeOscillation. The local variable names do not
            // change that order.
            case 34:
                if (DataCanbus.isAnalysisByServer()) {
                    int level = data[startIndex + 2] & 255;
                    int mode = data[startIndex + 3] & 255;
                    int duration = data[startIndex + 4] & 255;
                    int trigger = data[startIndex + 5] & 255;
                    HandlerMain.radarRl(CommandPackets.encodeOscillation(level));
                    HandlerMain.radarRml(CommandPackets.encodeOscillation(mode));
                    HandlerMain.radarRmr(CommandPackets.encodeOscillation(duration));
                    HandlerMain.radarRr(CommandPackets.encodeOscillation(trigger));
                    return;
                }
                return;
            case 35:
                if (DataCanbus.isAnalysisByServer()) {
                    int low = data[startIndex + 2] & 255;
                    int midLow = data[startIndex + 3] & 255;
                    int midHigh = data[startIndex + 4] & 255;
                    int high = data[startIndex + 5] & 255;
                    // An all-zero frame calls radar(0) whatever the stored values are. The zeros
                    // are still stored below, so the next non-zero frame counts as a change.
                    if (low == 0 && midLow == 0 && midHigh == 0 && high == 0) {
                        HandlerMain.radar(0);
                    } else if ((CommandPackets.RadarFl != low || CommandPackets.RadarFml != midLow || CommandPackets.RadarFmr != midHigh || CommandPackets.RadarFr != high) && DataMain.sHostBackcar == 0) {
                        // Reached only when at least one byte differs from the last stored frame
                        // and DataMain.sHostBackcar is 0. A repeated non-zero frame leaves the
                        // radar state alone. Example: stored 0,0,0,0 followed by 0,3,0,0 takes
                        // this branch.
                        HandlerMain.radar(1);
                        CommandPackets.radarnum = 4;
                        CanbusKeys.schedule(CommandPackets.countdownTask);
                    }
                    // Stored after the comparison above. Moving these earlier would make every
                    // frame compare equal.
                    CommandPackets.RadarFl = low;
                    CommandPackets.RadarFml = midLow;
                    CommandPackets.RadarFmr = midHigh;
                    CommandPackets.RadarFr = high;
                    // The bytes are read again from data rather than taken from the locals, which
                    // gives the same values. These handlers run for every frame, changed or not.
                    HandlerMain.radarFl(CommandPackets.encodeOscillation(data[startIndex + 2] & 255));
                    HandlerMain.radarFml(CommandPackets.encodeOscillation(data[startIndex + 3] & 255));
                    HandlerMain.radarFmr(CommandPackets.encodeOscillation(data[startIndex + 4] & 255));
                    HandlerMain.radarFr(CommandPackets.encodeOscillation(data[startIndex + 5] & 255));
                    return;
                }
                return;
            case 36: {
                int flags = data[startIndex + 2] & 255;
                int modeBits = data[startIndex + 3] & 255;
                int levelBits = data[startIndex + 4] & 255;
                int leftBits = data[startIndex + 5] & 255;
                int rightBits = data[startIndex + 6] & 255;
                int nibbles = data[startIndex + 7] & 255;
                int sharedBits = data[startIndex + 8] & 255;
                int statusBits = data[startIndex + 9] & 255;
                // Bit 4 of flags is not reported. Bits 7, 6, 5, 3, 2, 1 and 0 go to params 10, 11,
                // 12, 13, 62, 16 and 65.
                CanbusUtil.sendParam(10, (flags >> 7) & 1);
                CanbusUtil.sendParam(11, (flags >> 6) & 1);
                CanbusUtil.sendParam(12, (flags >> 5) & 1);
                CanbusUtil.sendParam(13, (flags >> 3) & 1);
                CanbusUtil.sendParam(62, (flags >> 2) & 1);
                CanbusUtil.sendParam(16, (flags >> 1) & 1);
                CanbusUtil.sendParam(65, (flags >> 0) & 1);
                int mode = modeBits & 15;
                int firstFlag;
                int secondFlag;
                int thirdFlag;
                // The mode is the low nibble of modeBits. Modes 1 to 4 each set a fixed pattern of
                // the three flags, and any other mode clears all three.
                if (mode == 1) {
                    firstFlag = 0;
                    secondFlag = 1;
                    thirdFlag = 0;
                } else if (mode == 2) {
                    firstFlag = 0;
                    secondFlag = 1;
                    thirdFlag = 1;
                } else if (mode == 3) {
                    firstFlag = 0;
                    secondFlag = 0;
                    thirdFlag = 1;
                } else if (mode == 4) {
                    firstFlag = 1;
                    secondFlag = 0;
                    thirdFlag = 1;
                } else {
                    firstFlag = 0;
                    secondFlag = 0;
                    thirdFlag = 0;
                }
                // Example: modeBits 0x42 has low nibble 2, so params 18, 19 and 20 get 0, 1 and 1.
                // The high nibble of modeBits is ignored.
                CanbusUtil.sendParam(18, firstFlag);
                CanbusUtil.sendParam(19, secondFlag);
                CanbusUtil.sendParam(20, thirdFlag);
                // Only the low nibble of levelBits is reported, and bit 7 of statusBits is the
                // only status bit used.
                CanbusUtil.sendParam(21, levelBits & 15);
                CanbusUtil.sendParam(53, (statusBits >> 7) & 1);
                // The channel value is used only when bit 7 is set. The 7-bit value maps 36 to -2,
                // 64 to -3 and 37 to 63 unchanged, and anything else becomes -1.
                if (((leftBits >> 7) & 1) != 0) {
                    // Example: 0xA8 has bit 7 set and low bits 40, which is sent as 40, while 0x80
                    // gives 0 and sends -1. With bit 7 clear, this block sends nothing for param
                    // 27.
                    int leftLevel = leftBits & 127;
                    if (leftLevel == 36) {
                        CanbusUtil.sendParam(27, -2);
                    } else if (leftLevel == 64) {
                        CanbusUtil.sendParam(27, -3);
                    } else if (leftLevel > 36 && leftLevel < 64) {
                        CanbusUtil.sendParam(27, leftLevel);
                    } else {
                        CanbusUtil.sendParam(27, -1);
                    }
                }
                // The right byte uses the same mapping and bit-7 gate for param 28.
                if (((rightBits >> 7) & 1) != 0) {
                    int rightLevel = rightBits & 127;
                    if (rightLevel == 36) {
                        CanbusUtil.sendParam(28, -2);
                    } else if (rightLevel == 64) {
                        CanbusUtil.sendParam(28, -3);
                    } else if (rightLevel > 36 && rightLevel < 64) {
                        CanbusUtil.sendParam(28, rightLevel);
                    } else {
                        CanbusUtil.sendParam(28, -1);
                    }
                }
                // The high nibble goes to param 29 and the low nibble to param 30. For example,
                // 0x3C gives 3 and 12.
                CanbusUtil.sendParam(29, (nibbles >> 4) & 15);
                CanbusUtil.sendParam(30, nibbles & 15);
                // When its bit 7 is set, the shared byte overwrites params 27 and 28 sent just
                // above. It maps 1 to -2, 15 to -3 and 2 to 14 unchanged, and anything else
                // becomes -1.
                if (((sharedBits >> 7) & 1) != 0) {
                    // Example: 0x85 has bit 7 set and value 5, so params 27 and 28 both become 5,
                    // replacing whatever the left and right bytes sent earlier in this frame.
                    int sharedLevel = sharedBits & 127;
                    if (sharedLevel == 1) {
                        CanbusUtil.sendParam(27, -2);
                        CanbusUtil.sendParam(28, -2);
                        return;
                    }
                    if (sharedLevel == 15) {
                        CanbusUtil.sendParam(27, -3);
                        CanbusUtil.sendParam(28, -3);
                        return;
                    }
                    if (sharedLevel > 1 && sharedLevel < 15) {
                        CanbusUtil.sendParam(27, sharedLevel);
                        CanbusUtil.sendParam(28, sharedLevel);
                        return;
                    } else {
                        CanbusUtil.sendParam(27, -1);
                        CanbusUtil.sendParam(28, -1);
                        return;
                    }
                }
                // With bit 7 of sharedBits clear, params 27 and 28 keep whatever the left and
                // right bytes produced.
                return;
            }
            case 40:
                // Handled for every model, and whether or not isAnalysisByServer is true.
                int bits = data[startIndex + 2] & 255;
                // invertFlag swaps which of bits 7 and 6 is reported as param 1 and which as param
                // 2.
                if (DataCanbus.sDriverOnRight == 0) {
                    // With DataCanbus.sDriverOnRight at 0, bit 7 goes to param 2 and bit 6 to
                    // param 1. Any other value reverses the pair.
                    CanbusUtil.sendParam(2, (bits >> 7) & 1);
                    CanbusUtil.sendParam(1, (bits >> 6) & 1);
                } else {
                    CanbusUtil.sendParam(1, (bits >> 7) & 1);
                    CanbusUtil.sendParam(2, (bits >> 6) & 1);
                }
                // Bits 5, 4 and 3 go to params 4, 3 and 5, and bits 2 to 0 are ignored.
                CanbusUtil.sendParam(4, (bits >> 5) & 1);
                CanbusUtil.sendParam(3, (bits >> 4) & 1);
                CanbusUtil.sendParam(5, (bits >> 3) & 1);
                return;
            case 41:
                // Once a frame 125 sub-command 8 has set ackReceived, steering from frame 41 is
                // dropped. The shown code only ever sets it to true.
                if (!this.ackReceived) {
                    // Frame 41 passes the byte at +3 before the byte at +2, while frame 125
                    // sub-command 8 passes +3 then +4, each with its own constant.
                    CanbusUtil.sendSteerAngleSigned16(data[startIndex + 3], data[startIndex + 2], false, 5570);
                    return;
                }
                return;
            case 54:
                if (DataCanbus.isAnalysisByServer()) {
                    // The magnitude is masked to 0 to 127, so reported values run from 1000 - 1270
                    // = -270 to 1000 + 1270 = 2270. A byte of 0x80 or 0x00 gives exactly 1000.
                    byte offsetByte = data[startIndex + 2];
                    if ((offsetByte & 128) == 0) {
                        negative = false;
                    }
                    // Bit 7 of the offset byte is a sign and the low seven bits a magnitude in
                    // steps of ten, centred on 1000. For example, 0x85 gives 1000 - 5*10 = 950 and
                    // 0x05 gives 1000 + 50 = 1050.
                    HandlerMain.tempOut(negative ? 1000 - ((offsetByte & Byte.MAX_VALUE) * 10) : ((offsetByte & Byte.MAX_VALUE) * 10) + 1000);
                    return;
                }
                return;
            case 56: {
                // Handled for every model. Frame 96 writes the same params 99 to 106 when its
                // header bit 7 is set.
                byte valueA = data[startIndex + 2];
                byte valueB = data[startIndex + 3];
                byte valueC = data[startIndex + 4];
                byte valueD = data[startIndex + 5];
                byte valueE = data[startIndex + 6];
                byte valueF = data[startIndex + 7];
                byte valueG = data[startIndex + 8];
                byte valueH = data[startIndex + 9];
                // The first four payload bytes report as params 103 to 106 and the last four as 99
                // to 102.
                CanbusUtil.sendParam(103, valueA & 255);
                CanbusUtil.sendParam(104, valueB & 255);
                CanbusUtil.sendParam(105, valueC & 255);
                CanbusUtil.sendParam(106, valueD & 255);
                CanbusUtil.sendParam(99, valueE & 255);
                CanbusUtil.sendParam(100, valueF & 255);
                CanbusUtil.sendParam(101, valueG & 255);
                CanbusUtil.sendParam(102, valueH & 255);
                return;
            }
            case 57: {
                byte firstBits = data[startIndex + 2];
                byte secondBits = data[startIndex + 3];
                // Bits 7 to 2 of firstBits go to params 107 to 112, and bits 1 and 0 are ignored.
                // Masking with 1 after the shift makes the sign extension of the byte harmless.
                CanbusUtil.sendParam(107, (firstBits >> 7) & 1);
                CanbusUtil.sendParam(108, (firstBits >> 6) & 1);
                CanbusUtil.sendParam(109, (firstBits >> 5) & 1);
                CanbusUtil.sendParam(110, (firstBits >> 4) & 1);
                CanbusUtil.sendParam(111, (firstBits >> 3) & 1);
                CanbusUtil.sendParam(112, (firstBits >> 2) & 1);
                // Bits 7 to 2 of secondBits go to params 113 to 118 and bit 0 to 119; bit 1 is
                // ignored. Frame 96 also writes param 119.
                CanbusUtil.sendParam(113, (secondBits >> 7) & 1);
                CanbusUtil.sendParam(114, (secondBits >> 6) & 1);
                CanbusUtil.sendParam(115, (secondBits >> 5) & 1);
                CanbusUtil.sendParam(116, (secondBits >> 4) & 1);
                CanbusUtil.sendParam(117, (secondBits >> 3) & 1);
                CanbusUtil.sendParam(118, (secondBits >> 2) & 1);
                CanbusUtil.sendParam(119, (secondBits >> 0) & 1);
                return;
            }
            case 65: {
                byte statusByte = data[startIndex + 2];
                byte valueA = data[startIndex + 3];
                byte valueB = data[startIndex + 4];
                byte valueC = data[startIndex + 5];
                byte valueD = data[startIndex + 6];
                byte valueE = data[startIndex + 7];
                byte valueF = data[startIndex + 8];
                byte valueG = data[startIndex + 9];
                // Model 459007 reads this frame as six status bits plus three values. Every other
                // model reads a status nibble, two bits and seven values.
                if (DataCanbus.sCanbusId == 459007) {
                    CanbusUtil.sendParam(131, (statusByte >> 7) & 1);
                    CanbusUtil.sendParam(132, (statusByte >> 6) & 1);
                    CanbusUtil.sendParam(133, (statusByte >> 5) & 1);
                    CanbusUtil.sendParam(134, (statusByte >> 4) & 1);
                    CanbusUtil.sendParam(135, (statusByte >> 3) & 1);
                    CanbusUtil.sendParam(136, (statusByte >> 2) & 1);
                    // valueA and valueB go to 137 and 138 as they are. valueC feeds both 139 and
                    // 1013: valueB 0 with valueC 3 reports 8 for 1013, while valueB 1 reports 3.
                    // Bytes valueD to valueG are not read on this path.
                    CanbusUtil.sendParam(137, valueA & 255);
                    CanbusUtil.sendParam(138, valueB & 255);
                    // Param 139 is sent as a one-element array rather than a plain int.
                    CanbusUtil.sendParam(139, new int[]{valueC & 255});
                    // Uses the same +5 offset as the command 1005 split in sendValues: when valueB
                    // is 0, the reported value is valueC + 5.
                    CanbusUtil.sendParam(1013, valueB == 0 ? (valueC & 255) + 5 : valueC & 255);
                    return;
                }
                // The high nibble of the status byte goes to 121 and bits 3 and 2 to 122 and 123;
                // bits 1 and 0 are ignored. The seven value bytes follow as params 124 to 130.
                CanbusUtil.sendParam(121, ((statusByte >> 4) & 15) & 15);
                CanbusUtil.sendParam(122, (statusByte >> 3) & 1);
                CanbusUtil.sendParam(123, (statusByte >> 2) & 1);
                CanbusUtil.sendParam(124, valueA & 255);
                CanbusUtil.sendParam(125, valueB & 255);
                CanbusUtil.sendParam(126, valueC & 255);
                CanbusUtil.sendParam(127, valueD & 255);
                CanbusUtil.sendParam(128, valueE & 255);
                CanbusUtil.sendParam(129, valueF & 255);
                CanbusUtil.sendParam(130, valueG & 255);
                return;
            }
            case 96: {
                // This frame reads thirteen bytes from startIndex, the most of any case here,
                // although only the header is used when its bit 7 is clear.
                byte header = data[startIndex + 2];
                byte firstBits = data[startIndex + 3];
                byte secondBits = data[startIndex + 4];
                byte valueA = data[startIndex + 5];
                byte valueB = data[startIndex + 6];
                byte valueC = data[startIndex + 7];
                byte valueD = data[startIndex + 8];
                byte valueE = data[startIndex + 9];
                byte valueF = data[startIndex + 10];
                byte valueG = data[startIndex + 11];
                byte valueH = data[startIndex + 12];
                // With header bit 7 set, param 119 is cleared and the frame supplies the same
                // params as frames 56 and 57. With it clear, only param 119 = 1 is sent.
                if ((header & 128) != 0) {
                    CanbusUtil.sendParam(119, 0);
                    // Bit 7 of firstBits goes to 107. For the field below, firstBits 0x20 gives
                    // (0x20 >> 4) & 3 = 2, so params 108 and 109 become 1 and 0.
                    CanbusUtil.sendParam(107, (firstBits >> 7) & 1);
                    // In each two-bit field, 0, 1 and 2 map to fixed pairs, and 3 leaves both
                    // params unchanged.
                    switch ((firstBits >> 4) & 3) {
                        case 0:
                            CanbusUtil.sendParam(108, 0);
                            CanbusUtil.sendParam(109, 0);
                            break;
                        case 1:
                            CanbusUtil.sendParam(108, 0);
                            CanbusUtil.sendParam(109, 1);
                            break;
                        case 2:
                            CanbusUtil.sendParam(108, 1);
                            CanbusUtil.sendParam(109, 0);
                            break;
                    }
                    // Param 110 takes bit 4, which is also the low bit of the two-bit field
                    // decoded just above.
                    CanbusUtil.sendParam(110, (firstBits >> 4) & 1);
                    // Bits 1 and 0 of firstBits select params 111 and 112 in the same way, and a
                    // field value of 3 again leaves both untouched.
                    switch ((firstBits >> 0) & 3) {
                        case 0:
                            CanbusUtil.sendParam(111, 0);
                            CanbusUtil.sendParam(112, 0);
                            break;
                        case 1:
                            CanbusUtil.sendParam(111, 0);
                            CanbusUtil.sendParam(112, 1);
                            break;
                        case 2:
                            CanbusUtil.sendParam(111, 1);
                            CanbusUtil.sendParam(112, 0);
                            break;
                    }
                    // secondBits follows the same layout: bit 7 goes to 116, bits 5 and 4 to 117
                    // and 118, bit 4 again to 113, and bits 1 and 0 to 114 and 115.
                    CanbusUtil.sendParam(116, (secondBits >> 7) & 1);
                    switch ((secondBits >> 4) & 3) {
                        case 0:
                            CanbusUtil.sendParam(117, 0);
                            CanbusUtil.sendParam(118, 0);
                            break;
                        case 1:
                            CanbusUtil.sendParam(117, 0);
                            CanbusUtil.sendParam(118, 1);
                            break;
                        case 2:
                            CanbusUtil.sendParam(117, 1);
                            CanbusUtil.sendParam(118, 0);
                            break;
                    }
                    CanbusUtil.sendParam(113, (secondBits >> 4) & 1);
                    switch ((secondBits >> 0) & 3) {
                        case 0:
                            CanbusUtil.sendParam(114, 0);
                            CanbusUtil.sendParam(115, 0);
                            break;
                        case 1:
                            CanbusUtil.sendParam(114, 0);
                            CanbusUtil.sendParam(115, 1);
                            break;
                        case 2:
                            CanbusUtil.sendParam(114, 1);
                            CanbusUtil.sendParam(115, 0);
                            break;
                    }
                    // The last four bytes go to 103 to 106 and the first four to 99 to 102, the
                    // same split as frame 56.
                    CanbusUtil.sendParam(103, valueE & 255);
                    CanbusUtil.sendParam(104, valueF & 255);
                    CanbusUtil.sendParam(105, valueG & 255);
                    CanbusUtil.sendParam(106, valueH & 255);
                    CanbusUtil.sendParam(99, valueA & 255);
                    CanbusUtil.sendParam(100, valueB & 255);
                    CanbusUtil.sendParam(101, valueC & 255);
                    CanbusUtil.sendParam(102, valueD & 255);
                    return;
                }
                CanbusUtil.sendParam(119, 1);
                return;
            }
            case 125: {
                // Sub-commands 1, 3 and 8 are handled and any other value is ignored. Each case
                // reads its own offsets after this byte.
                int subCommand = data[startIndex + 2] & 255;
                switch (subCommand) {
                    case 1: {
                        int[] callbackValues = new int[2];
                        // The callback carries the tag 11 with the raw light byte, under the same
                        // 1049 code that sub-command 3 uses with tag 1.
                        callbackValues[0] = 11;
                        int lightIndex = startIndex + 3;
                        // The whole light byte, converted to 0 to 255, is passed in the callback.
                        // Only bits 3 and 4 are split out for the handlers below.
                        callbackValues[1] = data[lightIndex] & 255;
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, callbackValues, null, null);
                        // The light bits 3 and 4 go to one of two handlers, chosen by the system
                        // property read here (0, the default, selects updateLightTimers).
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            // Bit 3 is passed first and bit 4 second, with 0 as the third
                            // argument. Both branches take the same arguments.
                            CommandPackets.updateLightTimers((data[lightIndex] >> 3) & 1, (data[lightIndex] >> 4) & 1, 0);
                            return;
                        } else {
                            CommandPackets.applyLightStates((data[lightIndex] >> 3) & 1, (data[lightIndex] >> 4) & 1, 0);
                            return;
                        }
                    }
                    case 3: {
                        // The high byte is masked to 0xFF00 because shifting a negative byte would
                        // otherwise sign-extend into the upper bits.
                        int highByte = (data[startIndex + 4] << 8) & 65280;
                        // Sixteen-bit little-endian value (low byte at +3, high byte at +4),
                        // reduced by integer division. For example, bytes 0x10, 0x27 give 10000,
                        // which becomes 100, and anything below 100 becomes 0.
                        int scaled = ((data[startIndex + 3] & 255) | highByte) / 100;
                        // The scaled value goes out both as param 1031 and in the 1049 callback
                        // with tag 1. Param 1031 is outside the range register answers.
                        CanbusUtil.sendParam(1031, scaled);
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{1, scaled}, null, null);
                        return;
                    }
                    case 8:
                        // Bytes +3 and +4 are passed in that order with true and 540. Setting
                        // ackReceived afterwards means every later frame 41 is dropped for this
                        // instance.
                        CanbusUtil.sendSteerAngleSigned16(data[startIndex + 3], data[startIndex + 4], true, 540);
                        this.ackReceived = true;
                        return;
                    default:
                        return;
                }
            }
            // length counts the whole frame from startIndex, so length - 2 name bytes follow the
            // header. A length below 2 makes the String constructor throw
            // IndexOutOfBoundsException.
            case 127:
                // The name is every byte after the two-byte header, decoded with the platform
                // default charset.
                CanbusUtil.setDisplayName(new String(data, startIndex + 2, length - 2));
                return;
            default:
                return;
        }
    }

    /**
     * These static wrappers let countdownRunnable apply stored values through the clamping
     * setters.
     */
    public static void applyBalanceLevel(CAR_0255_RZC_HanTeng handler, int settingValue) {
        handler.setBalanceLevel(settingValue);
    }

    public static void applyFadeLevel(CAR_0255_RZC_HanTeng handler, int settingValue) {
        handler.setFadeLevel(settingValue);
    }

    public static void applySetting4Value(CAR_0255_RZC_HanTeng handler, int settingValue) {
        handler.setSetting4Value(settingValue);
    }

    public static void applySetting5Value(CAR_0255_RZC_HanTeng handler, int settingValue) {
        handler.setSetting5Value(settingValue);
    }

    public static void applySetting6Value(CAR_0255_RZC_HanTeng handler, int settingValue) {
        handler.setSetting6Value(settingValue);
    }

    public static void applySetting7Value(CAR_0255_RZC_HanTeng handler, int settingValue) {
        handler.setSetting7Value(settingValue);
    }

    public static void applySetting8Value(CAR_0255_RZC_HanTeng handler, int settingValue) {
        handler.setSetting8Value(settingValue);
    }

    public static void applySetting9Value(CAR_0255_RZC_HanTeng handler, int settingValue) {
        handler.setSetting9Value(settingValue);
    }

    /**
     * Returns the instance's own store object, the same one the setters and countdownRunnable read
     * and write.
     */
    public static SharedPreferencesHelper getSettingsStore(CAR_0255_RZC_HanTeng handler) {
        return handler.settingsStore;
    }

    /**
     * Clamped to 0 to 15 before sending. For example, -3 becomes 0 and 20 becomes 15. Balance is
     * MCU sub-index 2 but store key 1.
     */
    public final void setBalanceLevel(int balanceLevelParam) {
        if (balanceLevelParam < 0) {
            balanceLevelParam = 0;
        } else if (balanceLevelParam > 15) {
            balanceLevelParam = 15;
        }
        balanceLevel = balanceLevelParam;
        // Param 140 reports balance, and the MCU write uses sub-index 2 with the same 200 command
        // as the other settings.
        CanbusUtil.sendParam(140, balanceLevel);
        ToolkitDev.writeMcu(227, 200, 2, 2, balanceLevel);
        // The comparison uses default 0, so a balance of 0 is not written to an empty store.
        if (this.settingsStore.get(1, 0) != balanceLevel) {
            this.settingsStore.putDelay(1, balanceLevel);
        }
    }

    /**
     * Clamped to 0 to 15. Fade is MCU sub-index 1 but store key 2.
     */
    public final void setFadeLevel(int fadeLevelParam) {
        // Example: 16 is sent as 15, -1 as 0, and 7 stays 7.
        if (fadeLevelParam < 0) {
            fadeLevelParam = 0;
        } else if (fadeLevelParam > 15) {
            fadeLevelParam = 15;
        }
        fadeLevel = fadeLevelParam;
        // Param 141 reports fade, and the MCU receives it at sub-index 1.
        CanbusUtil.sendParam(141, fadeLevel);
        ToolkitDev.writeMcu(227, 200, 2, 1, fadeLevel);
        if (this.settingsStore.get(2, 0) != fadeLevel) {
            this.settingsStore.putDelay(2, fadeLevel);
        }
    }

    /**
     * Clamped to 0 or 1. Toggle is MCU sub-index 0 and store key 3, restored with default 1.
     */
    public final void setToggleState(int toggleStateValue) {
        // Any value above 1 becomes 1 and any negative value becomes 0, so 5 sends 1 and -2 sends
        // 0.
        if (toggleStateValue < 0) {
            toggleStateValue = 0;
        } else if (toggleStateValue > 1) {
            toggleStateValue = 1;
        }
        toggleState = toggleStateValue;
        // Param 142 reports the toggle, and the MCU receives it at sub-index 0, the same index cmd
        // type 1 uses for values[0] = 0.
        CanbusUtil.sendParam(142, toggleState);
        ToolkitDev.writeMcu(227, 200, 2, 0, toggleState);
        if (this.settingsStore.get(3, 0) != toggleState) {
            this.settingsStore.putDelay(3, toggleState);
        }
    }
}
