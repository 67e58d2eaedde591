/*
 * Handles a bus protocol that carries steering keys, vehicle status and clock frames, and writes
 * media, time and button packets back to the microcontroller, each direct write here starting with
 * 227. parseFrame switches on the type byte at data[off], publishing values through
 * CanbusFactory.sendParam or turning key codes into key events through channelMap. onInit picks
 * settings from CanBusState.lockState. For lock states 2 and 4 it also schedules checkTask, hooks
 * startTask to two timers and queues clockTask; onRelease removes all of these. The runnables
 * coordinate through the shared countdown and remaining counters.
 */
package app.canbus;

import module.radio.DataRadio;
import android.app.ActivityManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.text.format.Time;

import app.App;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.DataApp;
import app.ToolkitApp;
import app.ObjApp;
import util.ModuleCallbackList;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import app.sound.EqChannels;
import util.JumpPage;
import util.ToolkitMisc;
import util.GpsListener;
import dev.ToolkitDev;

import java.util.List;

public class TianLaiClockHandler extends BaseModule {
    /**
     * Index into channelMap of the last matched non-zero source id; key releases in parseFrame
     * send the key code at this index rather than one looked up from the release frame.
     */
    public int selectedIndex;
    public int sourceId = 0;
    /**
     * Pairs of {source id, key code}; the lookup takes the first match, and ids 13 and 14 map to
     * the same code, as do 15 and 16.
     */
    public int[][] channelMap = {
        {1, 3}, {2, 28}, {3, 66}, {4, 4}, {5, 27}, {6, 65}, 
        {7, 67}, {8, 68}, {9, 0}, {10, 74}, {11, 22}, {12, 75}, 
        {13, 56}, {14, 56}, {15, 1}, {16, 1}, {17, 12}, {18, 54}, 
        {49, 7}, {50, 8}, {51, 33}, {52, 32}
    };

    public Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            // Built in the current default timezone, so the hour and minute sent are local time.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // Time is only sent while GpsListener reports a location fix.
            if (GpsListener.getInstance().mIsLocation) {
                byte h = (byte) time.hour;
                byte m = (byte) time.minute;
                ToolkitDev.writeMcu(227, 137, 3, 1, CommandPackets.toBcd(h), CommandPackets.toBcd(m));
            }
        }
    };

    @Override
    public void onInit() {
        // Registered for every lock state, unlike the timer and clock hooks below.
        EventMain.NE_APP_ID.addNotify(exitTask, 1);
        EventMain.NE_ACC_ON.addNotify(this.resetTask, 1);

        int mode = CanBusState.lockState;
        switch (mode) {
            case 0:
                // Orientation 1 is Configuration.ORIENTATION_PORTRAIT; in landscape, lock state 0
                // keeps no package list. Lock states outside 0 to 4 leave the settings untouched.
                if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                    this.settings.packages = new String[]{"com.valdetra.canbus"};
                } else {
                    this.settings.packages = null;
                }
                this.settings.primaryFlag = 1;
                this.settings.secondaryFlag = 1;
                this.settings.tertiaryFlag = 1;
                this.settings.modeFlag = 0;
                break;
            case 2:
            case 4:
                this.settings.packages = new String[]{"com.valdetra.canbus"};
                this.settings.primaryFlag = 1;
                this.settings.secondaryFlag = 0;
                this.settings.tertiaryFlag = 1;
                this.settings.modeFlag = 0;
                // Only lock states 2 and 4 start source reporting, the timer hooks and clock sync.
                CanbusKeys.postTask(this.checkTask);
                EqChannels.timerD.addNotify(this.startTask, 1);
                EqChannels.timerE.addNotify(this.startTask, 1);
                CanbusFactory.addToQueueJ(this.clockTask);
                break;
            case 1:
            case 3:
                this.settings.packages = new String[]{"com.valdetra.canbus"};
                this.settings.primaryFlag = 1;
                this.settings.secondaryFlag = 0;
                this.settings.tertiaryFlag = 1;
                this.settings.modeFlag = 0;
                break;
        }
    }

    public Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            // Sends the current source info only while no countdown is running, that is while
            // countdown is 0.
            if (TianLaiClockHandler.this.countdown == 0) {
                sendInfo();
            }
        }
    };

    /**
     * Shared by startTask, countdownTask and checkTask: 0 means idle, and each new timer trigger
     * sets it to 4.
     */
    public int countdown = 0;

    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            // A trigger while already at 4 neither resets nor reposts the countdown; otherwise
            // countdown is set to 4 and countdownTask is cancelled and posted again.
            if (TianLaiClockHandler.this.countdown != 4) {
                TianLaiClockHandler.this.countdown = 4;
                CanbusKeys.cancelTask(TianLaiClockHandler.this.countdownTask);
                CanbusKeys.postTask(TianLaiClockHandler.this.countdownTask);
            }
            // countdown is 4 here on every path, so the level flag goes out on each timer trigger.
            if (TianLaiClockHandler.this.countdown > 0) {
                CommandPackets.sendLevelFlag();
            }
        }
    };

    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Each run lowers countdown by one. From 4, the fourth run reaches 0, writes the
            // closing packet and cancels itself, which lets checkTask send info again.
            if (TianLaiClockHandler.this.countdown > 0) {
                TianLaiClockHandler.this.countdown--;
            }
            if (TianLaiClockHandler.this.countdown == 0) {
                ToolkitDev.writeMcu(227, 134, 2, 128, 0);
                CanbusKeys.cancelTask(TianLaiClockHandler.this.countdownTask);
            }
        }
    };

    @Override
    public void cmd(int bitmask, int[] data, float[] fdata, String[] sdata) {
        // Only bitmasks 0, 1 and 2 act; the two pulse commands block the calling thread for about
        // 100 ms.
        switch (bitmask) {
            case 0:
                if (data != null && data.length > 0) {
                    pulseChannel130(data[0]);
                }
                break;
            case 1:
                if (hasLength(data, 1)) {
                    pulseChannel133(data[0]);
                }
                break;
            case 2:
                if (hasLength(data, 2)) {
                    ToolkitDev.writeMcu(227, 151, 2, data[0], data[1]);
                }
                break;
        }
    }

    @Override
    public ModuleObject get(int bitmask, int[] data, float[] fdata, String[] sdata) {
        return null;
    }

    @Override
    public void parseFrame(byte[] data, int off, int len) {
        // Most cases read their payload from off+2, skipping off+1.
        int type = data[off];
        switch (type) {
            case 1:
                byte subType = data[off + 2];
                byte val2 = data[off + 3];
                if (CanBusState.isEnabled()) {
                    this.sourceId = subType & 0xFF;
                    // mIndex ends at the matching entry, or at channelMap.length when nothing
                    // matches.
                    int mIndex = 0;
                    // find the key mapping entry for this source id
                    while (true) {
                        if (mIndex < this.channelMap.length) {
                            if (this.sourceId == this.channelMap[mIndex][0]) {
                                if (this.sourceId != 0) {
                                    this.selectedIndex = mIndex;
                                }
                                break;
                            } else {
                                mIndex++;
                            }
                        } else {
                            mIndex = this.channelMap.length;
                            break;
                        }
                    }
                    switch (this.sourceId) {
                        case 15:
                        case 16:
                            // Ids 15 and 16 open the car info page on every frame, whatever val2
                            // holds.
                            openCarInfo();
                            break;
                        case 49:
                            // val2 is a repeat count: val2 = 3 sends three presses of key 7 and
                            // then one release, and val2 = 0 sends only the release; ids 50 to 52
                            // do the same with their own codes.
                            for (int loop=0; loop < (val2 & 0xFF); loop++) {
                                CanbusKeys.sendKeyEvent(7, 0);
                            }
                            CanbusKeys.sendKeyEvent(7, 1);
                            break;
                        case 50:
                            for (int loop = 0; loop < (val2 & 0xFF); loop++) {
                                CanbusKeys.sendKeyEvent(8, 0);
                            }
                            CanbusKeys.sendKeyEvent(8, 1);
                            break;
                        case 51:
                            for (int loop = 0; loop < (val2 & 0xFF); loop++) {
                                CanbusKeys.sendKeyEvent(31, 0);
                            }
                            CanbusKeys.sendKeyEvent(31, 1);
                            break;
                        case 52:
                            for (int loop = 0; loop < (val2 & 0xFF); loop++) {
                                CanbusKeys.sendKeyEvent(30, 0);
                            }
                            CanbusKeys.sendKeyEvent(30, 1);
                            break;
                        default:
                            // A non-zero val2 presses the mapped key if one matched. A zero val2
                            // releases the key at selectedIndex, so an unmatched id still releases
                            // the last matched key.
                            if ((val2 & 0xFF) != 0) {
                                if (mIndex < this.channelMap.length) {
                                    CanbusKeys.sendKeyEvent(this.channelMap[mIndex][1], 0);
                                }
                            } else if (mIndex <= this.channelMap.length) {
                                CanbusKeys.sendKeyEvent(this.channelMap[this.selectedIndex][1], 1);
                            }
                            break;
                    }
                } else if (val2 == 1) {
                    // With the bus state disabled, only frames whose val2 is 1 act, and they open
                    // a page chosen by subType instead of sending key events.
                    switch (subType) {
                        case 10:
                        case 12:
                            if (!JumpPage.isAppTopByPrefix(DataApp.sActionRadio)) {
                                JumpPage.radio();
                            }
                            break;
                        case 11:
                            // Subtype 11 calls pauseNavigation when JumpPage.isBtTop() holds and
                            // opens the canbus page otherwise.
                            if (JumpPage.isBtTop()) {
                                ToolkitApp.pauseNavigation();
                            } else {
                                JumpPage.canbus();
                            }
                            break;
                        case 15:
                        case 16:
                            openCarInfo();
                            break;
                        case 13:
                        case 14:
                            JumpPage.timeSetting();
                            break;
                    }
                }
                break;
            case 2:
                byte h0 = data[off + 2];
                byte h1 = data[off + 3];
                byte t0 = data[off + 4];
                byte t1 = data[off + 5];
                byte h2 = data[off + 6];
                byte h3 = data[off + 7];
                // Nibble values of 10 or more are read as 0 when two-digit decimal fields are
                // decoded below.
                CanbusFactory.sendParam(100, (h0 >> 0) & 0xF);
                // h1 = 0x47 gives 4 * 10 + 7 = 47, while 0x4A gives 40.
                CanbusFactory.sendParam(101, (((h1 >> 4) & 0xF) >= 10 ? 0 : ((h1 >> 4) & 0xF)) * 10 + ((h1 & 0xF) >= 10 ? 0 : (h1 & 0xF)));
                // Param 102 is the sum of two such two-digit values: t0 = 0x12 and t1 = 0x30 give
                // 12 + 30 = 42.
                CanbusFactory.sendParam(102, ((((t0 >> 4) & 0xF) >= 10 ? 0 : ((t0 >> 4) & 0xF)) * 10 + ((t0 & 0xF) >= 10 ? 0 : (t0 & 0xF))) + ((((t1 >> 4) & 0xF) >= 10 ? 0 : ((t1 >> 4) & 0xF)) * 10 + ((t1 & 0xF) >= 10 ? 0 : (t1 & 0xF))));
                CanbusFactory.sendParam(103, (h2 >> 0) & 0xF);
                // Params 104 and 105 take the two-bit fields at bits 6-7 and 4-5 of h3.
                CanbusFactory.sendParam(104, (h3 >> 6) & 3);
                CanbusFactory.sendParam(105, (h3 >> 4) & 3);
                break;
            case 3:
                // Only the low six bits of the first payload byte are kept.
                CanbusFactory.sendParam(99, data[off + 2] & 63);
                break;
            case 4:
                byte f1 = data[off + 2];
                byte m1 = data[off + 3];
                byte tempA = data[off + 4];
                byte tempB = data[off + 5];
                byte bal = data[off + 6];
                // f1 holds single flags at bits 7 to 3 and a two-bit field at bits 1-2.
                CanbusFactory.sendParam(11, (f1 >> 7) & 1);
                CanbusFactory.sendParam(13, (f1 >> 6) & 1);
                CanbusFactory.sendParam(14, (f1 >> 5) & 1);
                CanbusFactory.sendParam(65, (f1 >> 4) & 1);
                CanbusFactory.sendParam(16, (f1 >> 3) & 1);
                CanbusFactory.sendParam(12, (f1 >> 1) & 3);
                int modeVal = (m1 >> 4) & 0xF;
                int flag18 = 0, flag19 = 0, flag15 = 0, flag20 = 0;
                // The high nibble of m1 picks the flags; values 0 and 6 to 15 leave all four at 0,
                // and the raw nibble also goes out as param 77.
                switch (modeVal) {
                case 1: flag19 = 1; break;
                case 2: flag19 = 1; flag20 = 1; break;
                case 3: flag20 = 1; break;
                case 4: flag18 = 1; flag20 = 1; break;
                case 5: flag15 = 1; break;
                }
                CanbusFactory.sendParam(15, flag15);
                CanbusFactory.sendParam(18, flag18);
                CanbusFactory.sendParam(19, flag19);
                CanbusFactory.sendParam(20, flag20);
                CanbusFactory.sendParam(77, modeVal);
                CanbusFactory.sendParam(21, m1 & 0xF);
                // The reverse-temperature system property swaps the two temperature bytes before
                // either is reported.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    byte tmp = tempB;
                    tempB = tempA;
                    tempA = tmp;
                }
                // Raw values 1 to 29 are reported as raw + 35, so 10 gives 45; 0 and anything
                // above 29 report -1.
                if (((tempA & 0xFF) <= 0) | ((tempA & 0xFF) > 29)) {
                    CanbusFactory.sendParam(27, -1);
                } else {
                    CanbusFactory.sendParam(27, 35 + (tempA & 0xFF));
                }
                if (((tempB & 0xFF) <= 0) | ((tempB & 0xFF) > 29)) {
                    CanbusFactory.sendParam(28, -1);
                } else {
                    CanbusFactory.sendParam(28, 35 + (tempB & 0xFF));
                }
                if (CanBusState.isEnabled()) {
                    // bal is read unsigned, and 128 sends 0. Above 128 the value counts down from
                    // 1000: 254 gives 1000 - 2 * 10 = 980. Below 128 it counts up: 5 gives 1050
                    // and 0 gives 1000.
                    int val = bal & 0xFF;
                    if (val == 128) {
                        HandlerMain.tempOut(0);
                    } else if (val > 128) {
                        val = 256 - val;
                        HandlerMain.tempOut(1000 - (val * 10));
                    } else {
                        HandlerMain.tempOut((val * 10) + 1000);
                    }
                }
                break;
            case 5:
            case 6:
                if (type == 5) {
                    // The two payload bytes are combined by ToolkitMisc.makeInt; type 5 goes to
                    // param 119 and type 6 to param 121.
                    CanbusFactory.sendParam(119, ToolkitMisc.makeInt(data[off + 2], data[off + 3]));
                } else {
                    CanbusFactory.sendParam(121, ToolkitMisc.makeInt(data[off + 2], data[off + 3]));
                }
                break;
            case 9:
                CanbusFactory.sendSteerAngleDelta(data[off + 2], 0, 128, true, 120);
                break;
            case 20:
                byte sw2 = data[off + 3];
                // reverseFlag swaps which of bits 7 and 6 feeds params 1 and 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (sw2 >> 7) & 1);
                    CanbusFactory.sendParam(2, (sw2 >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (sw2 >> 6) & 1);
                    CanbusFactory.sendParam(2, (sw2 >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (sw2 >> 5) & 1);
                CanbusFactory.sendParam(4, (sw2 >> 4) & 1);
                CanbusFactory.sendParam(5, (sw2 >> 3) & 1);
                break;
            case 48:
                // Params 108, 111 and 113 are sent as one-element int arrays and the rest as plain
                // ints, so they go through a different sendParam overload.
                CanbusFactory.sendParam(108, new int[]{(data[off + 2] >> 5) & 3});
                CanbusFactory.sendParam(109, (data[off + 2] >> 4) & 1);
                CanbusFactory.sendParam(110, (data[off + 2] >> 2) & 1);
                CanbusFactory.sendParam(111, new int[]{(data[off + 3] >> 6) & 3});
                CanbusFactory.sendParam(112, (data[off + 3] >> 0) & 15);
                CanbusFactory.sendParam(113, new int[]{(data[off + 4] >> 7) & 1});
                CanbusFactory.sendParam(114, (data[off + 4] >> 6) & 1);
                CanbusFactory.sendParam(115, (data[off + 4] >> 5) & 1);
                CanbusFactory.sendParam(116, (data[off + 4] >> 3) & 3);
                CanbusFactory.sendParam(117, (data[off + 4] >> 1) & 3);
                CanbusFactory.sendParam(118, (data[off + 4] >> 0) & 1);
                break;
            case 113:
                // Reads fixed positions 2 to 10 of the array regardless of off, skipping 7. %X
                // prints a byte unsigned, and %2X pads with a space, so 0x05 becomes " 5".
                CanbusFactory.setDisplayName(String.format("%X", data[2]) + String.format("%X", data[3]) + "-20" + String.format("%2X", data[4]) + String.format("%2X", data[5]) + String.format("%2X", data[6]) + "-V" + String.format("%X", data[8]) + String.format("%X", data[9]) + String.format("%X", data[10]));
                break;
        }
    }

    @Override
    public void register(IModuleCallback request, int mask, int op) {
        // Masks 0 to 121 receive the slot's current value; others are ignored.
        if (mask >= 0 && mask < 122) {
            ModuleCallbackList.update(request, mask, CanBusState.slotValues[mask]);
        }
    }

    @Override
    public void onRelease() {
        EventMain.NE_APP_ID.removeNotify(this.exitTask);
        EventMain.NE_ACC_ON.removeNotify(this.resetTask);
        CanbusKeys.cancelTask(this.retryTask);
        CanbusKeys.cancelTask(this.checkTask);
        EqChannels.timerD.removeNotify(this.startTask);
        EqChannels.timerE.removeNotify(this.startTask);
        CanbusFactory.removeFromQueueJ(this.clockTask);
    }

    public byte remaining = 5;
    /**
     * On ACC on, posts retryTask and restores its budget of 5.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.postTask(TianLaiClockHandler.this.retryTask);
            TianLaiClockHandler.this.remaining = 5;
        }
    };

    public Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            TianLaiClockHandler tianLaiClockHandler = TianLaiClockHandler.this;
            // Starting from 5, the runs that leave 4, 3, 2 and 1 each write the request packet,
            // four writes in all. The run that reaches 0 cancels the task and restores 5 for the
            // next ACC on.
            tianLaiClockHandler.remaining--;
            if (TianLaiClockHandler.this.remaining > 0) {
                ToolkitDev.writeMcu(227, 129, 1, 1);
            } else {
                CanbusKeys.cancelTask(TianLaiClockHandler.this.retryTask);
                TianLaiClockHandler.this.remaining = 5;
            }
        }
    };

    public Runnable exitTask = new Runnable() {
        @Override
        public void run() {
            // Any app change except to id 13 pulses channel 130 with value 10.
            if (DataMain.sAppId != 13) {
                TianLaiClockHandler.this.pulseChannel130(10);
            }
        }
    };

    public static void sendInfo() {
        // Only app ids 1, 8 and 10 produce a packet, and each packet is the data array prefixed
        // with 227.
        if (DataMain.sAppId == 1) {
            int[] data = new int[7];
            int val = DataRadio.sChannel;
            data[0] = 131;
            data[1] = 5;
            // Bands 0 and 1 map to 3, 65536 to 1, and 65537 and 65538 to 2; any other band leaves
            // 0. For the last three bands, channels of 65536 or more are shifted down by 65536.
            switch (DataRadio.sBand) {
                case 0:
                    data[2] = 3;
                    break;
                case 1:
                    data[2] = 3;
                    break;
                case 65536:
                    data[2] = 1;
                    if (val >= 65536) {
                        val -= 65536;
                    }
                    break;
                case 65537:
                case 65538:
                    data[2] = 2;
                    if (val >= 65536) {
                        val -= 65536;
                    }
                    break;
            }
            // The frequency is split into high and low bytes, so 0x2A30 gives 0x2A then 0x30. The
            // channel goes out as val % 6 + 1: channel 65538 on band 65536 becomes 2, then 3.
            // data[6] stays 0.
            int hr = DataRadio.sFreq;
            data[3] = (hr >> 8) & 255;
            data[4] = hr & 255;
            data[5] = (val % 6) + 1;
            int[] buf = new int[8];
            buf[0] = 227;
            for (int i = 0; i < 7; i++) {
                buf[i + 1] = data[i];
            }
            ToolkitDev.writeMcu(buf);
        } else if (DataMain.sAppId == 8 || DataMain.sAppId == 10) {
            int[] data = new int[9];
            data[0] = 133;
            data[1] = 7;
            data[2] = 0;
            data[3] = 0;
            // Play time is taken modulo one hour and split into minutes and seconds: 3725 gives
            // 125, so 2 minutes and 5 seconds before BCD conversion.
            int totalSec = DataMain.sPlayTime % 3600;
            data[4] = CommandPackets.toBcd(totalSec / 60);
            data[5] = CommandPackets.toBcd((DataMain.sPlayTime % 3600) % 60);
            data[6] = 0;
            data[7] = 0;
            data[8] = CommandPackets.toBcd(DataMain.extraValue);
            int[] buf = new int[10];
            buf[0] = 227;
            for (int i = 0; i < 9; i++) {
                buf[i + 1] = data[i];
            }
            ToolkitDev.writeMcu(buf);
        }
    }

    public String getTopClassName() {
        ActivityManager am = ObjApp.getActivityManager();
        // Only the first task's top activity is used; an empty list or any exception returns null.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(2);
        if (tasks == null || tasks.size() <= 0) {
            return null;
        }
        try {
            return tasks.get(0).topActivity.getClassName();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void openCarInfo() {
        String topClass = getTopClassName();
        // Works as a toggle: when the car info activity is already on top it calls
        // pauseNavigation, otherwise it starts that activity by intent name.
        if (topClass != null && topClass.startsWith("com.valdetra.carinfo.hc.tianlai.ActivityTianLaiCarInfo")) {
            ToolkitApp.pauseNavigation();
        } else {
            JumpPage.activityByIntentName("com.valdetra.carinfo.hc.tianlai.ActivityTianLaiCarInfo");
        }
    }

    public final void pulseChannel133(int ch) {
        // Writes 1, waits 100 ms on the calling thread, then writes 0 on the same channel;
        // pulseChannel130 does the same on 130.
        ToolkitDev.writeMcu(227, 133, 2, ch, 1);
        SystemClock.sleep(100L);
        ToolkitDev.writeMcu(227, 133, 2, ch, 0);
    }

    public final void pulseChannel130(int ch) {
        ToolkitDev.writeMcu(227, 130, 2, ch, 1);
        SystemClock.sleep(100L);
        ToolkitDev.writeMcu(227, 130, 2, ch, 0);
    }
}
