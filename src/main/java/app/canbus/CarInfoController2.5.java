package app.canbus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;

import app.App;
import audio.AudioState;
import app.sound.EqChannels;
import app.bluetooth.BtNotifiers;
import app.bluetooth.BtState;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import mcu.BusSender;
import radio.EventBus;
import radio.RadioState;
import settings.AudioSettings;
import module.main.EventMain;
import module.main.DataMain;
import util.HandlerHelper;
import util.Handlers;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.EventUtil;

public class CarInfoController2 extends BaseModule {
    public static int workMode;
    // Navigation icon id -> icon code sent to the MCU
    public static int[] navIconCodes = {0, 0, 7, 3, 8, 2, 6, 4, 6, 1, 9, 10, 12, 9, 9, 14, 9, 11, 13, 5, 1};
    public NavBroadcastReceiver navReceiver;
    public String displayText;
    public int sendState = 0;
    public int sendStep = 0;
    public int[][] rowsForId173 = new int[7][];
    public int[][] rowsForId172 = new int[7][];
    public int[][] rowsForId171 = new int[16][];
    public SharedPreferencesHelper cache = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    public int displayMode;
    public int lastValue;
    public Runnable refreshTask;
    public Runnable radioTask;
    public Runnable volumeTask;
    public Runnable settingsListener;
    public Runnable statusTask;
    public Runnable sourceTask;
    public String nextRoadName;
    public int routeRemainDistance;
    public int segmentRemainDistance;
    public int carDirection;
    public int routeRemainTime;
    public int routeProgress;
    public int navIcon;
    public int navigating;
    public int navStatusValid;
    public Runnable syncTask;
    public Runnable displayTask;
    public Runnable configTask;
    public Runnable lightTask;
    public Runnable phoneStateTask;
    public Runnable callInfoTask;
    public Runnable callerNameTask;
    public Runnable periodicTask;
    public Runnable clockTask;
    public boolean timeSyncPending;
    public int timeSyncCount;

    public class NavBroadcastReceiver extends BroadcastReceiver {
        public NavBroadcastReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            try {
                // Type 10019 carries guidance state changes and type 10001 carries guidance data.
                // All changes in one broadcast are collected in update, so postNavInfo runs at
                // most once per broadcast.
                if ("AUTONAVI_STANDARD_BROADCAST_SEND".equals(action) && extras != null) {
                    int update = 0;
                    if (extras.getInt("KEY_TYPE") == 10019) {
                        switch (extras.getInt("EXTRA_STATE")) {
                            // States 2 and 39 end guidance. With ACC on they store pending code
                            // 255 and run the pending task 1 s later.
                            case 2:
                            case 39:
                                CarInfoController2.this.navStatusValid = 1;
                                CarInfoController2.this.navigating = 0;
                                if (DataMain.accOn == 1) {
                                    CarInfoController2.storePendingCode(CarInfoController2.this, 255);
                                    HandlerHelper.postDelayed(Handlers.main(), CarInfoController2.getPendingTask(CarInfoController2.this), 1000L);
                                }
                                update = 1;
                                break;
                            case 8:
                            case 10:
                                CarInfoController2.this.navStatusValid = 1;
                                CarInfoController2.this.navigating = 1;
                                update = 1;
                                break;
                            case 9:
                            case 11:
                            case 12:
                                CarInfoController2.this.navStatusValid = 1;
                                CarInfoController2.this.navigating = 0;
                                if (DataMain.accOn == 1) {
                                    CarInfoController2.storePendingCode(CarInfoController2.this, 255);
                                    HandlerHelper.postDelayed(Handlers.main(), CarInfoController2.getPendingTask(CarInfoController2.this), 1000L);
                                }
                                update = 1;
                                break;
                        }
                    }
                    if (extras.getInt("KEY_TYPE") == 10001) {
                        if (!CarInfoController2.this.nextRoadName.equals(extras.getString("NEXT_ROAD_NAME")) && extras.getString("NEXT_ROAD_NAME") != null) {
                            Log.d("LG", "NEXT_ROAD_NAME = " + CarInfoController2.this.nextRoadName);
                            CarInfoController2.this.nextRoadName = extras.getString("NEXT_ROAD_NAME");
                            // The road name goes out as its own text frame here and does not set
                            // update.
                            CarInfoController2.postText(CarInfoController2.this, 229, CarInfoController2.this.nextRoadName);
                        }
                        if (CarInfoController2.this.segmentRemainDistance != extras.getInt("SEG_REMAIN_DIS")) {
                            CarInfoController2.this.segmentRemainDistance = extras.getInt("SEG_REMAIN_DIS");
                            update = 1;
                        }
                        if (CarInfoController2.this.routeRemainDistance != extras.getInt("ROUTE_REMAIN_DIS")) {
                            CarInfoController2.this.routeRemainDistance = extras.getInt("ROUTE_REMAIN_DIS");
                            // A remaining route over 100 while ACC is on counts as active guidance
                            // even if no state broadcast has arrived yet.
                            if (CarInfoController2.this.navStatusValid == 0 && CarInfoController2.this.routeRemainDistance > 100 && DataMain.accOn == 1) {
                                CarInfoController2.this.navStatusValid = 1;
                                CarInfoController2.this.navigating = 1;
                            }
                            // Worked example: total 5000 and remaining 1250 give (3750 * 100) /
                            // 5000 = 75. Bundle.getInt returns 0 for a missing key, so a broadcast
                            // without ROUTE_ALL_DIS divides by zero. The outer catch swallows
                            // that, and direction, time and icon from that broadcast are then not
                            // applied.
                            CarInfoController2.this.routeProgress = ((extras.getInt("ROUTE_ALL_DIS") - extras.getInt("ROUTE_REMAIN_DIS")) * 100) / extras.getInt("ROUTE_ALL_DIS");
                            update = 1;
                        }
                        if (CarInfoController2.this.carDirection != extras.getInt("CAR_DIRECTION")) {
                            CarInfoController2.this.carDirection = extras.getInt("CAR_DIRECTION");
                            update = 1;
                        }
                        if (CarInfoController2.this.routeRemainTime != extras.getInt("ROUTE_REMAIN_TIME")) {
                            CarInfoController2.this.routeRemainTime = extras.getInt("ROUTE_REMAIN_TIME");
                            update = 1;
                        }
                        if (CarInfoController2.this.navIcon != extras.getInt("ICON")) {
                            CarInfoController2.this.navIcon = extras.getInt("ICON");
                            // Any icon id of 2 or more also marks guidance as active, without
                            // waiting for a state broadcast.
                            if (CarInfoController2.this.navIcon >= 2) {
                                CarInfoController2.this.navStatusValid = 1;
                                CarInfoController2.this.navigating = 1;
                            }
                            update = 1;
                        }
                    }
                    if (update == 1) {
                        CarInfoController2.postNavInfo(CarInfoController2.this);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRelease() {
        // Each runnable is detached from every notifier, event source and timer it can be attached
        // to, so none of them runs after release.
        this.cache.release();
        TaskScheduler.cancel(this.periodicTask);
        TaskScheduler.cancel(this.clockTask);
        EventMain.displayNotifier.removeRunnable(this.displayTask);
        EventMain.lightNotifier.removeRunnable(this.lightTask);
        BtNotifiers.numberNotifier.removeRunnable(this.callInfoTask);
        BtNotifiers.phoneStateNotifier.removeRunnable(this.phoneStateTask);
        BtNotifiers.phoneStateNotifier.removeRunnable(this.callInfoTask);
        BtNotifiers.durationNotifier.removeRunnable(this.callInfoTask);
        EventMain.sourceNotifier.removeRunnable(this.sourceTask);
        EventMain.powerNotifier.removeRunnable(this.sourceTask);
        EventMain.modeNotifier.removeRunnable(this.sourceTask);
        EventUtil.readLock.removeRunnable(this.syncTask);
        TaskScheduler.cancel(this.radioTask);
        EqChannels.timerD.removeRunnable(this.volumeTask);
        EqChannels.timerE.removeRunnable(this.volumeTask);
        EventBus.sourceEvents.removeRunnable(this.radioTask);
        EventBus.updateEvents.removeRunnable(this.radioTask);
        EventMain.configNotifier.removeRunnable(this.configTask);
        EventMain.sourceNotifier.removeRunnable(this.callerNameTask);
        BtNotifiers.callerNameNotifier.removeRunnable(this.callerNameTask);
        BtNotifiers.phonebookNotifier.removeRunnable(this.statusTask);
        BtNotifiers.callStatusNotifier.removeRunnable(this.statusTask);
        TaskScheduler.cancel(this.refreshTask);
        TaskScheduler.cancel(this.statusTask);
        TaskScheduler.cancel(this.configTask);
        TaskScheduler.cancel(this.displayTask);
        TaskScheduler.cancel(this.lightTask);
        EventBus.sourceEvents.removeRunnable(this.statusTask);
        EventBus.updateEvents.removeRunnable(this.statusTask);
        EqChannels.timerD.removeRunnable(this.statusTask);
        EqChannels.timerE.removeRunnable(this.statusTask);
        EventBus.sourceEvents.removeRunnable(this.refreshTask);
        EventBus.updateEvents.removeRunnable(this.refreshTask);
        EventMain.powerNotifier.removeRunnable(this.refreshTask);
        EventMain.powerNotifier.removeRunnable(this.configTask);
        EventMain.powerNotifier.removeRunnable(this.displayTask);
        EventMain.powerNotifier.removeRunnable(this.lightTask);
        AudioSettings.removeListener(this.settingsListener);
        // navReceiver is null when it was never created, and then there is nothing to unregister.
        if (this.navReceiver != null) {
            App.getInstance().unregisterReceiver(this.navReceiver);
        }
    }

    // Sends a 25 character text frame showing "VOL nn" or "MUTE"
    public void sendVolumeText() {
        int[] text = new int[25];
        // Mode 2 returns before displayMode is changed, so the current display mode stays as it
        // is.
        if (workMode == 2) {
            return;
        }
        this.displayMode = 4;
        // Unused positions stay spaces (32).
        for (int i = 0; i < 25; i++) {
            text[i] = 32;
        }
        text[0] = 26;
        text[1] = 145;
        text[2] = currentSourceCode();
        int volume;
        if (AudioState.muteFlag != 1 && (volume = AudioState.volume) != 0) {
            text[3] = 86;
            text[4] = 79;
            text[5] = 76;
            // Digits are ASCII ('0' is 48). Volume 7 fills only text[8], leaving text[7] a space,
            // and volume 25 gives '2' and '5'.
            if (volume >= 10) {
                text[7] = volume / 10 + 48;
            }
            text[8] = volume % 10 + 48;
        } else {
            text[3] = 77;
            text[4] = 85;
            text[5] = 84;
            text[6] = 69;
        }
        // The frame is one leading 227 plus the 25 text bytes. The byte cast turns values above
        // 127, such as 145, into negative ints.
        int[] frame = new int[26];
        frame[0] = 227;
        for (int i = 0; i < 25; i++) {
            frame[i + 1] = (byte) text[i];
        }
        BusSender.sendMcuData(frame);
    }

    public void sendStatusFrame() {
        // Byte 1 is 10, which is the frame length 13 minus the three leading bytes.
        int[] frame = new int[13];
        frame[0] = 227;
        frame[1] = 10;
        frame[2] = 230;
        if (BtState.callState == 0) {
            frame[3] = 0;
        } else {
            frame[3] = 64;
        }
        frame[4] = AudioState.outputMode;
        String text = BtState.statusText;
        if (text == null) {
            frame[5] = 0;
        } else {
            // Integer.valueOf throws NumberFormatException for non-numeric text.
            try {
                frame[5] = Integer.valueOf(text);
            } catch (Exception e) {
                // non-numeric text leaves the byte at 0
            }
        }
        frame[6] = BtState.statusLevel;
        int source = DataMain.sourceMode;
        if (source == 6) {
            frame[7] = 133;
        } else if (source == 5) {
            frame[7] = 136;
        } else if (source != 2 && source != 3) {
            if (source != 9 && source != 10 && source != 8) {
                if (source == 1) {
                    int frequency = RadioState.frequency;
                    if (frequency >= 65536) {
                        frame[7] = 129;
                        frame[8] = frequency + 129 - 65536;
                    } else {
                        frame[7] = 130;
                        frame[8] = frequency + 129 - 0;
                    }
                }
            } else {
                frame[7] = 134;
            }
        } else {
            frame[7] = 141;
            int callState = BtState.callState;
            if (callState == 4 || callState == 5 || callState == 3) {
                frame[9] = 133;
            }
        }
        if (AudioState.muteFlag != 1 && AudioState.volume != 0) {
            frame[9] = 128;
        } else {
            frame[9] = 132;
        }
        frame[10] = 0;
        frame[11] = 0;
        frame[12] = 0;
        BusSender.sendMcuData(frame);
    }

    // Sends the current date and time at the start of each minute
    public final void syncTime() {
        this.timeSyncCount++;
        Time time = new Time(Time.getCurrentTimezone());
        time.setToNow();
        byte is24Hour = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);
        // Example: 2024 is sent as 24. Time.month is 0-based, hence the +1 on the next line.
        byte year = (byte) (time.year - 2000);
        byte month = (byte) (time.month + 1);
        byte day = (byte) time.monthDay;
        byte hour = (byte) time.hour;
        byte minute = (byte) time.minute;
        // Only a call within the first two seconds of a minute sends anything, so this must run at
        // least that often to hit every minute. timeSyncCount counts every call, sent or not.
        if ((byte) time.second <= 1) {
            this.timeSyncPending = false;
            BusSender.sendMcuData(227, 10, -53, -64, hour, minute, 0, 8, is24Hour, year, month, day, 2);
        }
    }

    public final void sendControl(int i, int i2) {
        BusSender.sendMcuData(227, 2, 58, i, i2);
    }

    // Maps a heading in degrees to one of eight direction codes
    public final int directionToCode(int angle) {
        // Angles above 360 wrap: 400 becomes 40, which maps to 8. Exactly 360 is left as is and
        // maps to 7.
        if (angle > 360) {
            angle %= 360;
        }
        // Negative angles are mirrored into 1..360. Example: -90 becomes 270, which maps to 5, and
        // -360 becomes 360.
        if (angle < 0) {
            angle = 360 - Math.abs(angle % 360);
        }
        double degrees = angle;
        return degrees <= 22.5 && angle >= 0 || degrees >= 337.5 && angle <= 360 ? 7
                : degrees > 22.5 && degrees < 67.5 ? 8
                : degrees >= 67.5 && degrees <= 112.5 ? 1
                : degrees > 112.5 && degrees < 157.5 ? 2
                : degrees >= 157.5 && degrees <= 202.5 ? 3
                : degrees > 202.5 && degrees < 247.5 ? 4 : degrees >= 247.5 && degrees <= 292.5 ? 5 : degrees > 292.5 && degrees < 337.5 ? 6 : 15;
    }

    public final void sendText(int i, String str) {
        String str2;
        // A null string sends a frame with a header and no text.
        if (str == null) {
            str2 = "";
        } else {
            str2 = str;
        }
        // The frame is 4 header bytes plus at most 30 text bytes. Index 3 is always 0, and longer
        // text is cut at 30 bytes.
        int[] iArr = new int[34];
        // This uses the platform default charset. Bytes of 0x80 and up are signed in Java, so they
        // are stored as negative ints.
        byte[] bytes = str2.getBytes();
        iArr[0] = 227;
        iArr[1] = 31;
        iArr[2] = i;
        for (int i2 = 0; i2 < (bytes.length > 30 ? 30 : bytes.length); i2++) {
            iArr[i2 + 4] = bytes[i2];
        }
        BusSender.sendMcuData(iArr);
    }

    public final void sendNavInfo() {
        int icon = this.navIcon;
        // navIcon indexes navIconCodes (0..20). Any other value sends nothing.
        if (icon >= 0 && icon < navIconCodes.length) {
            int navigatingFlag = this.navigating;
            // Nothing is sent while not navigating and the heading is 0.
            if (navigatingFlag == 0 && this.carDirection == 0) {
                return;
            }
            // Distances are scaled by 10 and split big-endian over four bytes. Example: 1234
            // becomes 12340 = 0x3034, giving bytes 0, 0, 0x30, 0x34.
            int segmentDistance = this.segmentRemainDistance * 10;
            int routeDistance = this.routeRemainDistance * 10;
            int[] frame = new int[22];
            frame[0] = 227;
            frame[1] = 19;
            frame[2] = 228;
            // With the flag at 1, 1 << 7 is 128, and the byte cast turns it into -128.
            frame[3] = (byte) (this.navStatusValid << 7);
            frame[4] = (byte) (navigatingFlag << 7);
            frame[5] = segmentDistance >> 24 & 0xff;
            frame[6] = segmentDistance >> 16 & 0xff;
            frame[7] = segmentDistance >> 8 & 0xff;
            frame[8] = segmentDistance & 0xff;
            frame[9] = 0;
            frame[10] = routeDistance >> 24 & 0xff;
            frame[11] = routeDistance >> 16 & 0xff;
            frame[12] = routeDistance >> 8 & 0xff;
            frame[13] = routeDistance & 0xff;
            frame[14] = directionToCode(this.carDirection);
            int remainTime = this.routeRemainTime;
            // Seconds are split into hours and minutes. Example: 3725 gives 1 and 2.
            frame[15] = remainTime / 3600;
            frame[16] = remainTime % 3600 / 60;
            frame[17] = remainTime / 3600;
            frame[18] = remainTime % 3600 / 60;
            frame[19] = navIconCodes[this.navIcon];
            frame[20] = 0;
            frame[21] = 0;
            BusSender.sendMcuData(frame);
        }
    }

    public final void sendKey(int code, int i2, int i3) {
        // Key 26 carries one argument fewer, so byte 1 drops from 2 to 1 along with the frame
        // length.
        if (code != 26) {
            BusSender.sendMcuData(227, 2, code, i2, i3);
        } else {
            BusSender.sendMcuData(227, 1, code, i2);
        }
    }

    @Override
    public void registerCallbackWithMask(IModuleCallback request, int id, int mask) {
        // Ids outside 0..486 are ignored without any reply.
        if (id >= 0 && id < 487) {
            switch (id) {
                // Table ids send one callback per row: 7 rows for 172 and 173, 16 rows for 171.
                case 173:
                    for (int i = 0; i < 7; i++) {
                        ModuleCallbackList.sendInts(request, id, this.rowsForId173[i]);
                    }
                    return;
                case 172:
                    for (int i2 = 0; i2 < 7; i2++) {
                        ModuleCallbackList.sendInts(request, id, this.rowsForId172[i2]);
                    }
                    return;
                case 171:
                    for (int i3 = 0; i3 < 16; i3++) {
                        ModuleCallbackList.sendInts(request, id, this.rowsForId171[i3]);
                    }
                    return;
                case 179:
                    ModuleCallbackList.sendString(request, id, this.displayText);
                    return;
                default:
                    ModuleCallbackList.sendInts(request, id, StateTable.values[id]);
                    return;
            }
        }
    }

    public final int clampToRange(int i) {
        // Example: -3 gives 0 and 12 gives 8.
        if (i < 0) {
            return 0;
        }
        return i > 8 ? 8 : i;
    }

    @Override
    public ModuleObject queryState(int stateId, int[] args, float[] fa, String[] sa) {
        return null;
    }
}
