/*
 * Adds no members of its own, so every behaviour comes unchanged from CanbusBase.
 */
package module.canbus;

import app.canbus.*;

import android.content.Intent;
import android.os.SystemProperties;
import android.text.format.Time;

import app.App;
import dev.ToolkitDev;
import app.canbus2.BusSender;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.DataMain;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.NotifyEvent;

import java.io.UnsupportedEncodingException;
import module.main.EventMain;
import app.canbus2.CommandPackets;
import module.bt.DataBt;
import module.main.HandlerMain;

public class CAR_0439_RZC_MZD_ALL extends BaseModule {
    /**
     * Seven settings kept as static fields, so all instances share them; each setter writes its
     * field, publishes it and persists it under keys 1–7. The initial values match the defaults
     * passed to settingStore.get.
     */
    public static int flagC;
    public static int levelD = 1;
    public static int thresholdE = 1000;
    public static int enableF;
    public static int thresholdG = 1000;
    public static int enableH;
    public static int thresholdI = 1000;
    /**
     * snapshotA/B/C hold the value of DataCanbus.DATA[162] captured by cmd code 8 (0xFF, 1–3),
     * persisted under keys 8, 10 and 11; frame 0x7D/0x04 measures growth against them. dateStamp
     * is a packed 0x00YYMMDD date kept under key 9.
     */
    public static int snapshotA;
    public static int dateStamp;
    public static int snapshotB;
    public static int snapshotC;
    /**
     * Last raw key codes seen in frames 0x21 and 0x22, in that order.
     */
    public int lastCode = 0;
    public int lastCodeB = 0;
    /**
     * Row of codeMapA (and codeMapB for matchIndexG) matched by the last press with a non-zero
     * code, so the release frame can send the same key; 255 means no key is held.
     */
    public int matchIndex = 255;
    public int matchIndexG = 255;
    /**
     * Each row pairs a key code from frame 0x21 with the key passed to BusSender.sendKey. The
     * lookup is linear and takes the first match. Codes 16, 23 and 24 have their own branches, so
     * their second column is never used to press or release.
     */
    public int[][] codeMapA = {
            {1, 7},
            {2, 8},
            {3, 3},
            {4, 4},
            {5, 12},
            {6, 2},
            {9, 18},
            {10, 26},
            {16, 13},
            {17, 21},
            {18, 5},
            {19, 1},
            {20, 6},
            {21, 18},
            {22, 0},
            {23, 31},
            {24, 30}
    };
    /**
     * Same layout for frame 0x22. Codes 2, 3, 13 and 14 take dedicated repeat branches before the
     * table is used, so their -1 entries are never sent.
     */
    public int[][] codeMapB = {
            {1, 1},
            {2, -1},
            {3, -1},
            {4, 0},
            {5, 5},
            {6, 6},
            {7, 2},
            {8, 54},
            {9, 34},
            {10, 35},
            {11, 32},
            {12, 33},
            {13, -1},
            {14, -1},
            {15, 29}
    };
    public boolean pendingFlag = false;
    public int state = 0;
    /**
     * Last value of bit 7 of payload byte 0 in frame 0x60; the car CD activity is launched only
     * when this bit goes from 0 to 1.
     */
    public int lastSignal = 0;
    /**
     * Persists the settings under integer keys 1–11; get(key, default) reads a value and putDelay
     * writes one.
     */
    public SharedPreferencesHelper settingStore = new SharedPreferencesHelper(getClass().getSimpleName(), 32);

    /**
     * Set once frame 0x7D sub-code 0x08 delivers a steering angle. From then on frame 0x29 is
     * ignored, so only one source feeds the angle. Nothing in this class clears it.
     */
    public boolean linkActive = false;
    /**
     * Registered only when the canbus id is 15139255. On each back-car notify it publishes
     * parameter 1009 as 2 while sHostBackcar is 1, and as 0 otherwise.
     */
    public Runnable statusPoller = new Runnable() {

        @Override
        public void run() {
            if (DataMain.sHostBackcar == 1) {
                CanbusFactory.sendParam(1009, 2);
            } else {
                CanbusFactory.sendParam(1009, 0);
            }
        }
    };
    /**
     * Runs on ACC-on and on app-id change. It sends the same write that cmd code 6 sends with ints
     * {4, 3}, and skips it when sAppId is 11 or 13.
     */
    public Runnable lightRefresh = new Runnable() {

        @Override
        public void run() {
            if (!(DataMain.sAppId == 11 || DataMain.sAppId == 13)) {
                ToolkitDev.writeMcu(227, 161, 2, 4, 3);
            }
        }
    };
    /**
     * Countdown shared by startTask and tickTask.
     */
    public int retryCount = 0;
    /**
     * Runs on ACC on: it hands tickTask to BusSender and arms the countdown at 5.
     */
    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            BusSender.schedule(tickTask);
            retryCount = 5;
        }
    };
    /**
     * Pre-decrements the countdown. Starting from 5, runs that see 4, 3, 2 and 1 do the work, and
     * the run that reaches 0 cancels the task and re-arms 5 for the next ACC-on.
     */
    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            if (--retryCount > 0) {
                // Reports the current ACC state, sAccOn, with writeMcu command 129 on every
                // working run, even when ACC is off.
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
                    if (!(DataMain.sAppId == 11 || DataMain.sAppId == 13)) {
                        ToolkitDev.writeMcu(227, 161, 2, 4, 3);
                    }
                    // Reloads each setting through its setter, which republishes the value. The
                    // setter writes to the store only when the value differs, so a reload does not
                    // rewrite it. The defaults here must match the ones the setters use.
                    applyFlagC(CAR_0439_RZC_MZD_ALL.this, getSettingStore(CAR_0439_RZC_MZD_ALL.this).get(1, 0));
                    applyLevelD(CAR_0439_RZC_MZD_ALL.this, getSettingStore(CAR_0439_RZC_MZD_ALL.this).get(2, 1));
                    applyThresholdE(CAR_0439_RZC_MZD_ALL.this, getSettingStore(CAR_0439_RZC_MZD_ALL.this).get(3, 1000));
                    applyEnableF(CAR_0439_RZC_MZD_ALL.this, getSettingStore(CAR_0439_RZC_MZD_ALL.this).get(4, 0));
                    applyThresholdG(CAR_0439_RZC_MZD_ALL.this, getSettingStore(CAR_0439_RZC_MZD_ALL.this).get(5, 1000));
                    applyEnableH(CAR_0439_RZC_MZD_ALL.this, getSettingStore(CAR_0439_RZC_MZD_ALL.this).get(6, 0));
                    applyThresholdI(CAR_0439_RZC_MZD_ALL.this, getSettingStore(CAR_0439_RZC_MZD_ALL.this).get(7, 1000));
                    // Snapshots and the date are loaded straight into the fields without
                    // republishing parameters 174–177.
                    snapshotA = getSettingStore(CAR_0439_RZC_MZD_ALL.this).get(8, 0);
                    dateStamp = getSettingStore(CAR_0439_RZC_MZD_ALL.this).get(9, 0);
                    snapshotB = getSettingStore(CAR_0439_RZC_MZD_ALL.this).get(10, 0);
                    snapshotC = getSettingStore(CAR_0439_RZC_MZD_ALL.this).get(11, 0);
                    // Parameter 171 flags that the date window has passed. It is 1 only when flagC
                    // is 1 and isTimeDue finds today more than levelD months past dateStamp; in
                    // every other case it is 0.
                    if (getFlagC() == 1) {
                        Time time = new Time(Time.getCurrentTimezone());
                        time.setToNow();
                        // The year is stored as an offset from 2000 and the month is converted
                        // from Time's 0-based value to 1–12. The masks keep each field to one
                        // byte, so fields 0x18, 0x03 and 0x0F pack to 0x18030F.
                        int year = (byte) (time.year - 0x07D0);
                        int month = (byte) (time.month + 1);
                        int day = (byte) time.monthDay;
                        // packed as 0x00YYMMDD
                        int timestamp = (day & 0xFF) | ((year << 16) & 0xFF0000) | ((month << 8) & 0xFF00);
                        if (checkTimeWindow(CAR_0439_RZC_MZD_ALL.this, getDateStamp(), timestamp, getLevelD())) {
                            CanbusFactory.sendParam(171, 1);
                        } else {
                            CanbusFactory.sendParam(171, 0);
                        }
                    } else {
                        CanbusFactory.sendParam(171, 0);
                    }
                }
            } else {
                BusSender.cancel(tickTask);
                retryCount = 5;
            }
        }
    };
    /**
     * Set to 1–11 in the constructor, matching the literal keys the setters and tickTask pass to
     * settingStore. Those calls use the literals and not these fields, so changing a field here
     * does not move the stored value.
     */
    public final int keyFlagC;
    public final int keyLevelD;
    public final int keyThresholdE;
    public final int keyEnableF;
    public final int keyThresholdG;
    public final int keyEnableH;
    public final int keyThresholdI;
    public final int keySnapshotA;
    public final int keyDateStamp;
    public final int keySnapshotB;
    public final int keySnapshotC;

    public CAR_0439_RZC_MZD_ALL() {
        keyFlagC = 1;
        keyLevelD = 2;
        keyThresholdE = 3;
        keyEnableF = 4;
        keyThresholdG = 5;
        keyEnableH = 6;
        keyThresholdI = 7;
        keySnapshotA = 8;
        keyDateStamp = 9;
        keySnapshotB = 10;
        keySnapshotC = 11;
    }

    /**
     * Static bridge that returns an instance's settingStore; the Runnables call it with the
     * enclosing instance.
     */
    public static SharedPreferencesHelper getSettingStore(CAR_0439_RZC_MZD_ALL outer) {
        return outer.settingStore;
    }

    /**
     * The static apply* methods forward to the instance setters, so a call both publishes and
     * persists the value.
     */
    public static void applyFlagC(CAR_0439_RZC_MZD_ALL outer, int value) {
        outer.setFlagC(value);
    }

    /**
     * Number of months isTimeDue allows after dateStamp before parameter 171 is raised.
     */
    public static int getLevelD() {
        return levelD;
    }

    /**
     * Forwards to isTimeDue; remembered and current are both packed 0x00YYMMDD values.
     */
    public static boolean checkTimeWindow(CAR_0439_RZC_MZD_ALL outer, int remembered, int current, int months) {
        return outer.isTimeDue(remembered, current, months);
    }

    public static void applyLevelD(CAR_0439_RZC_MZD_ALL outer, int value) {
        outer.setLevelD(value);
    }

    public static void applyThresholdE(CAR_0439_RZC_MZD_ALL outer, int value) {
        outer.setThresholdE(value);
    }

    public static void applyEnableF(CAR_0439_RZC_MZD_ALL outer, int value) {
        outer.setEnableF(value);
    }

    public static void applyThresholdG(CAR_0439_RZC_MZD_ALL outer, int value) {
        outer.setThresholdG(value);
    }

    public static void applyEnableH(CAR_0439_RZC_MZD_ALL outer, int value) {
        outer.setEnableH(value);
    }

    public static void applyThresholdI(CAR_0439_RZC_MZD_ALL outer, int value) {
        outer.setThresholdI(value);
    }

    /**
     * Getters over the shared static fields read by tickTask.
     */
    public static int getFlagC() {
        return flagC;
    }

    public static int getDateStamp() {
        return dateStamp;
    }

    /**
     * startTask and lightRefresh are added to the ACC-on notify, and lightRefresh to the app-id
     * notify as well. statusPoller is added only for canbus id 15139255. The settings block sets
     * the module's package name and its enabled and visible flags.
     */
    @Override
    public void onInit() {
        settingStore.addTick();
        NotifyEvent queue = EventMain.NE_ACC_ON;
        queue.addNotify(startTask, 1);
        EventMain.NE_APP_ID.addNotify(lightRefresh, 1);
        queue.addNotify(lightRefresh, 1);
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.enabled = 1;
        this.settings.visible = 1;
        this.settings.mode = 0;
        this.settings.style = 0;
        this.settings.option = 0;
        this.settings.index = 0;
        if (DataCanbus.sCanbusId == 15139255) {
            EventMain.NE_BACKCAR.addNotify(statusPoller, 1);
        }
    }

    /**
     * Reverses onInit and also cancels tickTask, so that no scheduled run fires after release.
     * statusPoller is removed even when onInit did not add it.
     */
    @Override
    public void onRelease() {
        settingStore.removeTick();
        NotifyEvent queue = EventMain.NE_ACC_ON;
        queue.removeNotify(startTask);
        BusSender.cancel(tickTask);
        EventMain.NE_APP_ID.removeNotify(lightRefresh);
        queue.removeNotify(lightRefresh);
        EventMain.NE_BACKCAR.removeNotify(statusPoller);
    }

    /**
     * All seven setters follow the same order: update the static field, publish it, then persist
     * it only when the stored value differs, which avoids redundant writes. thresholdI goes to
     * parameter 166 and key 7, with default 1000.
     */
    public final void setThresholdI(int param) {
        thresholdI = param;
        CanbusFactory.sendParam(166, thresholdI);
        int stored = settingStore.get(7, 1000);
        if (stored != thresholdI) {
            settingStore.putDelay(7, thresholdI);
        }
    }

    /**
     * enableH goes to parameter 169 and key 6, with default 0.
     */
    public final void setEnableH(int param) {
        enableH = param;
        CanbusFactory.sendParam(169, enableH);
        int stored = settingStore.get(6, 0);
        if (stored != enableH) {
            settingStore.putDelay(6, enableH);
        }
    }

    /**
     * levelD goes to parameter 164 and key 2, with default 1.
     */
    public final void setLevelD(int param) {
        levelD = param;
        CanbusFactory.sendParam(164, levelD);
        int stored = settingStore.get(2, 1);
        if (stored != levelD) {
            settingStore.putDelay(2, levelD);
        }
    }

    /**
     * thresholdE goes to parameter 163 and key 3, with default 1000.
     */
    public final void setThresholdE(int param) {
        thresholdE = param;
        CanbusFactory.sendParam(163, thresholdE);
        int stored = settingStore.get(3, 1000);
        if (stored != thresholdE) {
            settingStore.putDelay(3, thresholdE);
        }
    }

    /**
     * flagC goes to parameter 167 and key 1, with default 0.
     */
    public final void setFlagC(int param) {
        flagC = param;
        CanbusFactory.sendParam(167, flagC);
        int stored = settingStore.get(1, 0);
        if (stored != flagC) {
            settingStore.putDelay(1, flagC);
        }
    }

    /**
     * thresholdG goes to parameter 165 and key 5, with default 1000.
     */
    public final void setThresholdG(int param) {
        thresholdG = param;
        CanbusFactory.sendParam(165, thresholdG);
        int stored = settingStore.get(5, 1000);
        if (stored != thresholdG) {
            settingStore.putDelay(5, thresholdG);
        }
    }

    /**
     * enableF goes to parameter 168 and key 4, with default 0.
     */
    public final void setEnableF(int param) {
        enableF = param;
        CanbusFactory.sendParam(168, enableF);
        int stored = settingStore.get(4, 0);
        if (stored != enableF) {
            settingStore.putDelay(4, enableF);
        }
    }

    // True when the current date lies past the remembered date plus the given number of months
    public final boolean isTimeDue(int remembered, int current, int months) {
        // Unpacks both dates and compares them as month counts: the year difference is folded into
        // the current month, and months is added to the remembered month, which may pass 12.
        // Reaching the due month is not enough; the day must also be strictly later. Example:
        // remembered year 23, month 11, day 10 with months 6 gives a due month of 17; current year
        // 24, month 5, day 11 gives 5 + 12 = 17 with 11 > 10, so the result is true. If the
        // current year is earlier than the remembered year, the result is false.
        int rememberedYear = remembered >> 16 & 0xFF;
        int rememberedMonth = remembered >> 8 & 0xFF;
        int rememberedDay = remembered & 0xFF;
        int currentYear = current >> 16 & 0xFF;
        int currentMonth = current >> 8 & 0xFF;
        int currentDay = current & 0xFF;
        if (currentYear > rememberedYear) {
            int elapsedMonth = currentMonth + (currentYear - rememberedYear) * 12;
            int dueMonth = rememberedMonth + months;
            if (elapsedMonth > dueMonth) {
                return true;
            }
            if (elapsedMonth == dueMonth && currentDay > rememberedDay) {
                return true;
            }
        } else if (currentYear == rememberedYear) {
            int dueMonth = rememberedMonth + months;
            if (currentMonth > dueMonth) {
                return true;
            }
            if (currentMonth == dueMonth && currentDay > rememberedDay) {
                return true;
            }
        }
        return false;
    }

    /**
     * Codes 0–6 pass a fixed number of ints (1–3) to writeMcu under fixed command numbers, so ints
     * must hold at least that many entries. Code 8 edits settings, code 1003 sends a fixed write,
     * and other codes are ignored.
     */
    @Override
    public void cmd(int code, int[] ints, float[] floats, String[] strings) {
        if (code == 0) {
            ToolkitDev.writeMcu(227, 132, 2, ints[0], ints[1]);
        } else if (code == 1) {
            ToolkitDev.writeMcu(227, 131, 2, ints[0], ints[1]);
        } else if (code == 2) {
            ToolkitDev.writeMcu(227, 144, 1, ints[0]);
        } else if (code == 3) {
            ToolkitDev.writeMcu(227, 130, 3, ints[0], ints[1], ints[2]);
        } else if (code == 4) {
            ToolkitDev.writeMcu(227, 160, 2, ints[0], ints[1]);
        } else if (code == 5) {
            ToolkitDev.writeMcu(227, 164, 3, ints[0], ints[1], ints[2]);
        } else if (code == 6) {
            ToolkitDev.writeMcu(227, 161, 2, ints[0], ints[1]);
        } else if (code == 8) {
            // For code 8, ints[0] selects the setting. The values 1–7 match the store keys; 0xFF
            // selects a reset, with ints[1] choosing which of the three counters. Code 8 therefore
            // needs two ints.
            switch (ints[0]) {
                case 0xFF:
                    switch (ints[1]) {
                        // Reset 1 sets levelD to 6 and thresholdE to 10000, records the current
                        // DATA[162] as snapshotA (parameter 174) and today as dateStamp (parameter
                        // 175). This restarts both the month window checked in tickTask and the
                        // growth check of frame 0x7D/0x04.
                        case 1: {
                            setLevelD(6);
                            setThresholdE(10000);
                            snapshotA = DataCanbus.DATA[162];
                            int stored = settingStore.get(8, 0);
                            if (stored != snapshotA) {
                                settingStore.putDelay(8, snapshotA);
                            }
                            CanbusFactory.sendParam(174, snapshotA);
                            Time time = new Time(Time.getCurrentTimezone());
                            time.setToNow();
                            // The fields are bytes here but ints in tickTask; with the same masks
                            // both give the same packed value.
                            byte year = (byte) (time.year - 0x07D0);
                            byte month = (byte) (time.month + 1);
                            byte day = (byte) time.monthDay;
                            int timestamp = (day & 0xFF) | ((year << 16) & 0xFF0000) | ((month << 8) & 0xFF00);
                            dateStamp = timestamp;
                            int storedDate = settingStore.get(9, 0);
                            if (storedDate != dateStamp) {
                                settingStore.putDelay(9, dateStamp);
                            }
                            CanbusFactory.sendParam(175, dateStamp);
                            break;
                        }
                        // Reset 2 sets thresholdG to 10000 and records the current DATA[162] as
                        // snapshotB, persisted under key 10 and published as parameter 176.
                        case 2: {
                            setThresholdG(10000);
                            snapshotB = DataCanbus.DATA[162];
                            int stored = settingStore.get(10, 0);
                            if (stored != snapshotB) {
                                settingStore.putDelay(10, snapshotB);
                            }
                            CanbusFactory.sendParam(176, snapshotB);
                            break;
                        }
                        // Reset 3 does the same for thresholdI and snapshotC, using key 11 and
                        // parameter 177.
                        case 3: {
                            setThresholdI(10000);
                            snapshotC = DataCanbus.DATA[162];
                            int stored = settingStore.get(11, 0);
                            if (stored != snapshotC) {
                                settingStore.putDelay(11, snapshotC);
                            }
                            CanbusFactory.sendParam(177, snapshotC);
                            break;
                        }
                    }
                    break;
                case 0x01:
                    setFlagC(ints[1]);
                    break;
                case 0x02:
                    setLevelD(ints[1]);
                    break;
                case 0x03:
                    setThresholdE(ints[1]);
                    break;
                case 0x04:
                    setEnableF(ints[1]);
                    break;
                case 0x05:
                    setThresholdG(ints[1]);
                    break;
                case 0x06:
                    setEnableH(ints[1]);
                    break;
                case 0x07:
                    setThresholdI(ints[1]);
                    break;
            }
        } else if (code == 1003 && ints != null && ints.length > 0) {
            ToolkitDev.writeMcu(227, -121, 2, 1, 1);
        }
    }

    /**
     * Always returns null for every code.
     */
    @Override
    public ModuleObject get(int code, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    /**
     * Pushes the current DATA value for any index from 0 to 177, which covers parameters 0–177
     * published here. Higher numbers such as 1009 or 1031 are not replayed.
     */
    @Override
    public void register(IModuleCallback callback, int index, int mask) {
        if (index >= 0 && index < 178) {
            ModuleCallbackList.update(callback, index, DataCanbus.DATA[index]);
        }
    }

    /**
     * Opens the car CD screen unless it is already the top activity. Intent.FLAG_ACTIVITY_NEW_TASK
     * (268435456) is needed because the intent starts from the application context. Any exception,
     * such as an unavailable top-activity name, is printed and swallowed.
     */
    public final void launchCarCdActivity() {
        try {
            if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.rzc.mazda.Rzc_Mazda_CarCD")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.rzc.mazda.Rzc_Mazda_CarCD");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setFlags(268435456);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * frame[offset] is the frame type, frame[offset + 1] a data length (read only by 0x62), and
     * the payload starts at offset + 2. Each case reads fixed positions, so the frame must be long
     * enough for that type's layout; unknown types are ignored.
     */
    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        switch (frame[offset]) {
            // Bits 7–2 of payload byte 0 become parameters 0–5. reverseFlag swaps which of bits 7
            // and 6 feeds parameters 1 and 2. For example, 0x80 with reverseFlag 0 sets parameter
            // 2 to 1 and parameter 1 to 0.
            case 0x28: {
                int value = frame[offset + 2] & 0xFF;
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, (value >> 7) & 1);
                    CanbusFactory.sendParam(1, (value >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(2, (value >> 6) & 1);
                    CanbusFactory.sendParam(1, (value >> 7) & 1);
                }
                CanbusFactory.sendParam(4, (value >> 5) & 1);
                CanbusFactory.sendParam(3, (value >> 4) & 1);
                CanbusFactory.sendParam(5, (value >> 3) & 1);
                CanbusFactory.sendParam(0, (value >> 2) & 1);
                break;
            }

            // Passes payload byte 1 and then byte 0 as a signed 16-bit angle with limit 540. This
            // is skipped once 0x7D/0x08 has supplied the angle.
            case 0x29:
                if (!linkActive) {
                    CanbusFactory.sendSteerAngleSigned16(frame[offset + 3] & 0xFF, frame[offset + 2] & 0xFF, true, 540);
                }
                break;

            // Bit fields of payload bytes 0–9 become parameters 15–43, with parameter 29 taken
            // from all of byte 9. Each mask is no wider than the bits left after the shift, which
            // removes byte sign extension: 0xE0 is -32, -32 >> 5 gives -1, and -1 & 7 gives 7.
            case 0x41:

                CanbusFactory.sendParam(15, (frame[offset + 2] >> 5) & 7);
                CanbusFactory.sendParam(16, (frame[offset + 2] >> 3) & 3);
                CanbusFactory.sendParam(17, (frame[offset + 2] >> 2) & 1);
                CanbusFactory.sendParam(18, (frame[offset + 2] >> 0) & 3);
                CanbusFactory.sendParam(19, (frame[offset + 2 + 1] >> 7) & 1);
                CanbusFactory.sendParam(20, (frame[offset + 2 + 2] >> 7) & 1);
                CanbusFactory.sendParam(21, (frame[offset + 2 + 2] >> 5) & 3);
                CanbusFactory.sendParam(22, (frame[offset + 2 + 3] >> 6) & 3);
                CanbusFactory.sendParam(23, (frame[offset + 2 + 3] >> 4) & 3);
                CanbusFactory.sendParam(24, (frame[offset + 2 + 3] >> 2) & 3);
                CanbusFactory.sendParam(25, (frame[offset + 2 + 3] >> 1) & 1);
                CanbusFactory.sendParam(26, (frame[offset + 2 + 4] >> 5) & 7);
                CanbusFactory.sendParam(27, (frame[offset + 2 + 4] >> 2) & 7);
                CanbusFactory.sendParam(28, (frame[offset + 2 + 5] >> 7) & 1);
                CanbusFactory.sendParam(30, (frame[offset + 2 + 5] >> 4) & 3);
                CanbusFactory.sendParam(31, (frame[offset + 2 + 5] >> 3) & 1);
                CanbusFactory.sendParam(32, (frame[offset + 2 + 5] >> 0) & 7);
                CanbusFactory.sendParam(33, (frame[offset + 2 + 6] >> 7) & 1);
                CanbusFactory.sendParam(34, (frame[offset + 2 + 6] >> 6) & 1);
                CanbusFactory.sendParam(35, (frame[offset + 2 + 6] >> 4) & 3);
                CanbusFactory.sendParam(36, (frame[offset + 2 + 6] >> 2) & 3);
                CanbusFactory.sendParam(37, (frame[offset + 2 + 7] >> 7) & 1);
                CanbusFactory.sendParam(38, (frame[offset + 2 + 7] >> 4) & 7);
                CanbusFactory.sendParam(39, (frame[offset + 2 + 7] >> 3) & 1);
                CanbusFactory.sendParam(40, (frame[offset + 2 + 7] >> 2) & 1);
                CanbusFactory.sendParam(41, (frame[offset + 2 + 7] >> 1) & 1);
                CanbusFactory.sendParam(42, (frame[offset + 2 + 7] >> 0) & 1);
                CanbusFactory.sendParam(43, (frame[offset + 2 + 8] >> 6) & 3);
                CanbusFactory.sendParam(29, (frame[offset + 2 + 9] >> 0) & 0xFF);
                break;

            // A non-zero matched code records its row for the later release. If no row matches,
            // index ends at codeMapA.length, so a press sends nothing.
            case 0x21: {
                byte keyCode = frame[offset + 2];
                byte action = frame[offset + 3];
                lastCode = keyCode & 0xFF;
                int index = 0;
                // look up the key entry for this code
                while (index < codeMapA.length) {
                    if (lastCode != codeMapA[index][0]) {
                        index++;
                        continue;
                    }
                    if (lastCode != 0) {
                        matchIndex = index;
                    }
                    break;
                }
                // Code 16 acts on action 1 only and sends a full press and release at once.
                // DataBt.sPhoneState picks the key: 3 or 5 gives key 26, 4 gives key 18, and any
                // other state gives key 13.
                if (lastCode == 16) {
                    if ((action & 0xFF) == 1) {
                        int playerType = DataBt.sPhoneState;
                        if (playerType == 3 || playerType == 5) {
                            BusSender.sendKey(26, 0);
                            BusSender.sendKey(26, 1);
                        } else if (playerType == 4) {
                            BusSender.sendKey(18, 0);
                            BusSender.sendKey(18, 1);
                        } else {
                            BusSender.sendKey(13, 0);
                            BusSender.sendKey(13, 1);
                        }
                    }
                } else if (lastCode == 23) {
                    for (int step = 0; step < (action & 0xFF); step++) {
                        BusSender.sendKey(31, 0);
                    }
                    BusSender.sendKey(31, 1);
                } else if (lastCode == 24) {
                    for (int step = 0; step < (action & 0xFF); step++) {
                        BusSender.sendKey(30, 0);
                    }
                    BusSender.sendKey(30, 1);
                } else {
                    // For other codes, action 1 presses the mapped key and action 0 releases the
                    // key recorded by the last matched press, even if the release frame carries a
                    // different code. Other action values do nothing.
                    int pressed = action & 0xFF;
                    if (pressed == 1) {
                        if (index < codeMapA.length) {
                            BusSender.sendKey(codeMapA[index][1], 0);
                        }
                    } else if (pressed == 0) {
                        // release the key that was pressed last
                        int previous = matchIndex;
                        if (previous < codeMapA.length && previous != 255) {
                            BusSender.sendKey(codeMapA[previous][1], 1);
                        }
                        matchIndex = 255;
                    }
                }
                break;
            }

            // Same scheme for a second key set using codeMapB and matchIndexG. Codes 2, 3, 13 and
            // 14 are repeat counts for keys 8, 7, 30 and 31. Unlike 0x21, any non-zero action
            // counts as a press.
            case 0x22: {
                byte keyCode = frame[offset + 2];
                byte action = frame[offset + 3];
                lastCodeB = keyCode & 0xFF;
                int index = 0;
                while (index < codeMapB.length) {
                    if (lastCodeB != codeMapB[index][0]) {
                        index++;
                        continue;
                    }
                    if (lastCodeB != 0) {
                        matchIndexG = index;
                    }
                    break;
                }
                if (lastCodeB == 2) {
                    for (int step = 0; step < (action & 0xFF); step++) {
                        BusSender.sendKey(8, 0);
                    }
                    BusSender.sendKey(8, 1);
                } else if (lastCodeB == 3) {
                    for (int step = 0; step < (action & 0xFF); step++) {
                        BusSender.sendKey(7, 0);
                    }
                    BusSender.sendKey(7, 1);
                } else if (lastCodeB == 13) {
                    for (int step = 0; step < (action & 0xFF); step++) {
                        BusSender.sendKey(30, 0);
                    }
                    BusSender.sendKey(30, 1);
                } else if (lastCodeB == 14) {
                    for (int step = 0; step < (action & 0xFF); step++) {
                        BusSender.sendKey(31, 0);
                    }
                    BusSender.sendKey(31, 1);
                } else if ((action & 0xFF) != 0) {
                    if (index < codeMapB.length) {
                        BusSender.sendKey(codeMapB[index][1], 0);
                    }
                } else {
                    int previous = matchIndexG;
                    if (previous < codeMapB.length && previous != 255) {
                        BusSender.sendKey(codeMapB[previous][1], 1);
                    }
                    matchIndexG = 255;
                }
                break;
            }

            // Rear radar: payload bytes 0–3 go unchanged through formatTire to the four rear radar
            // handlers.
            case 0x23:
                HandlerMain.radarRl(formatTire(frame[offset + 2] & 0xFF));
                HandlerMain.radarRml(formatTire(frame[offset + 3] & 0xFF));
                HandlerMain.radarRmr(formatTire(frame[offset + 4] & 0xFF));
                HandlerMain.radarRr(formatTire(frame[offset + 5] & 0xFF));
                break;

            // Front radar. All four bytes zero turns the radar display off. Otherwise, when any
            // byte differs from the values stored in CommandPackets and sHostBackcar is 0, the
            // display is turned on with radarnum 4 and the countdown task is scheduled. The bytes
            // are then stored, so the next frame is compared against this one.
            case 0x24: {
                int frontLeft = frame[offset + 2] & 0xFF;
                int frontRight = frame[offset + 3] & 0xFF;
                int rearLeft = frame[offset + 4] & 0xFF;
                int rearRight = frame[offset + 5] & 0xFF;
                if (frontLeft == 0 && frontRight == 0 && rearLeft == 0 && rearRight == 0) {
                    HandlerMain.radar(0);
                } else if ((CommandPackets.RadarFl != frontLeft || CommandPackets.RadarFml != frontRight
                        || CommandPackets.RadarFmr != rearLeft || CommandPackets.RadarFr != rearRight)
                        && DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    CommandPackets.radarnum = 4;
                    BusSender.schedule(CommandPackets.countdownTask);
                }
                CommandPackets.RadarFl = frontLeft;
                CommandPackets.RadarFml = frontRight;
                CommandPackets.RadarFmr = rearLeft;
                CommandPackets.RadarFr = rearRight;
                HandlerMain.radarFl(formatTire(frame[offset + 2] & 0xFF));
                HandlerMain.radarFml(formatTire(frame[offset + 3] & 0xFF));
                HandlerMain.radarFmr(formatTire(frame[offset + 4] & 0xFF));
                HandlerMain.radarFr(formatTire(frame[offset + 5] & 0xFF));
                break;
            }

            // Payload bytes 0–2 become parameters 8–10. Bytes 3 and 4 each split into a top bit
            // and a lower field, giving parameters 11–14.
            case 0x40:

                CanbusFactory.sendParam(8, (frame[offset + 2]) & 0xFF);
                CanbusFactory.sendParam(9, (frame[offset + 2 + 1]) & 0xFF);
                CanbusFactory.sendParam(10, (frame[offset + 2 + 2]) & 0xFF);
                CanbusFactory.sendParam(11, (frame[offset + 2 + 3] >> 7) & 1);
                CanbusFactory.sendParam(12, (frame[offset + 2 + 3] >> 0) & 0x7F);
                CanbusFactory.sendParam(13, (frame[offset + 2 + 4] >> 7) & 1);
                CanbusFactory.sendParam(14, (frame[offset + 2 + 4] >> 3) & 0xF);
                break;

            // Payload bytes 0–5 become parameters 92–97 whole, and bits 7 and 6 of byte 6 become
            // parameters 98 and 99.
            case 0x70:
                CanbusFactory.sendParam(92, (frame[offset + 2]) & 0xFF);
                CanbusFactory.sendParam(93, (frame[offset + 2 + 1]) & 0xFF);
                CanbusFactory.sendParam(94, (frame[offset + 2 + 2]) & 0xFF);
                CanbusFactory.sendParam(95, (frame[offset + 2 + 3]) & 0xFF);
                CanbusFactory.sendParam(96, (frame[offset + 2 + 4]) & 0xFF);
                CanbusFactory.sendParam(97, (frame[offset + 2 + 5]) & 0xFF);
                CanbusFactory.sendParam(98, (frame[offset + 2 + 6] >> 7) & 1);
                CanbusFactory.sendParam(99, (frame[offset + 2 + 6] >> 6) & 1);
                break;

            // Payload byte 0 splits into two flags and a 6-bit value (parameters 138–140); byte 1
            // becomes parameter 141.
            case 0x71:
                CanbusFactory.sendParam(138, (frame[offset + 2] >> 7) & 1);
                CanbusFactory.sendParam(139, (frame[offset + 2] >> 6) & 1);
                CanbusFactory.sendParam(140, (frame[offset + 2] >> 0) & 0x3F);
                CanbusFactory.sendParam(141, (frame[offset + 2 + 1]) & 0xFF);
                break;

            // Bit fields spread over payload bytes 0–13 become parameters 100–137 in order.
            case 0x74:
                CanbusFactory.sendParam(100, (frame[offset + 2] >> 7) & 1);
                CanbusFactory.sendParam(101, (frame[offset + 2] >> 5) & 3);
                CanbusFactory.sendParam(102, (frame[offset + 2] >> 3) & 3);
                CanbusFactory.sendParam(103, (frame[offset + 2] >> 1) & 3);
                CanbusFactory.sendParam(104, (frame[offset + 2 + 1] >> 7) & 1);
                CanbusFactory.sendParam(105, (frame[offset + 2 + 1] >> 5) & 3);
                CanbusFactory.sendParam(106, (frame[offset + 2 + 2] >> 7) & 1);
                CanbusFactory.sendParam(107, (frame[offset + 2 + 2] >> 5) & 3);
                CanbusFactory.sendParam(108, (frame[offset + 2 + 2] >> 3) & 3);
                CanbusFactory.sendParam(109, (frame[offset + 2 + 3] >> 7) & 1);
                CanbusFactory.sendParam(110, (frame[offset + 2 + 3] >> 5) & 3);
                CanbusFactory.sendParam(111, (frame[offset + 2 + 4] >> 5) & 7);
                CanbusFactory.sendParam(112, (frame[offset + 2 + 4] >> 3) & 3);
                CanbusFactory.sendParam(113, (frame[offset + 2 + 4] >> 2) & 1);
                CanbusFactory.sendParam(114, (frame[offset + 2 + 4] >> 0) & 3);
                CanbusFactory.sendParam(115, (frame[offset + 2 + 5] >> 7) & 1);
                CanbusFactory.sendParam(116, (frame[offset + 2 + 5] >> 5) & 3);
                CanbusFactory.sendParam(117, (frame[offset + 2 + 5] >> 3) & 3);
                CanbusFactory.sendParam(118, (frame[offset + 2 + 6] >> 7) & 1);
                CanbusFactory.sendParam(119, (frame[offset + 2 + 6] >> 6) & 1);
                CanbusFactory.sendParam(120, (frame[offset + 2 + 6] >> 5) & 1);
                CanbusFactory.sendParam(121, (frame[offset + 2 + 7] >> 7) & 1);
                CanbusFactory.sendParam(122, (frame[offset + 2 + 7] >> 6) & 1);
                CanbusFactory.sendParam(123, (frame[offset + 2 + 7] >> 3) & 7);
                CanbusFactory.sendParam(124, (frame[offset + 2 + 7] >> 2) & 1);
                CanbusFactory.sendParam(125, (frame[offset + 2 + 7] >> 0) & 3);
                CanbusFactory.sendParam(126, (frame[offset + 2 + 8] >> 7) & 1);
                CanbusFactory.sendParam(127, (frame[offset + 2 + 8] >> 5) & 3);
                CanbusFactory.sendParam(128, (frame[offset + 2 + 8] >> 3) & 3);
                CanbusFactory.sendParam(129, (frame[offset + 2 + 8] >> 1) & 3);
                CanbusFactory.sendParam(130, (frame[offset + 2 + 9] >> 7) & 1);
                CanbusFactory.sendParam(131, (frame[offset + 2 + 9] >> 6) & 1);
                CanbusFactory.sendParam(132, (frame[offset + 2 + 9] >> 5) & 1);
                CanbusFactory.sendParam(133, (frame[offset + 2 + 10] >> 6) & 3);
                CanbusFactory.sendParam(134, (frame[offset + 2 + 10] >> 4) & 3);
                CanbusFactory.sendParam(135, (frame[offset + 2 + 11] >> 5) & 7);
                CanbusFactory.sendParam(136, (frame[offset + 2 + 12] >> 6) & 3);
                CanbusFactory.sendParam(137, (frame[offset + 2 + 13] >> 6) & 3);
                break;

            // Big-endian 16-bit words: the high byte is shifted and masked with 0xFF00 to drop
            // sign extension, so bytes 0x01, 0x2C give 300. Parameters 44–49 come from payload
            // bytes 0–11; bytes 12–13 are skipped and parameter 50 comes from bytes 14–15.
            case 0x50:
                CanbusFactory.sendParam(44, (frame[offset + 2] << 8) & 0xFF00 | (frame[offset + 2 + 1] & 0xFF));
                CanbusFactory.sendParam(45, (frame[offset + 2 + 2] << 8) & 0xFF00 | (frame[offset + 2 + 3] & 0xFF));
                CanbusFactory.sendParam(46, (frame[offset + 2 + 4] << 8) & 0xFF00 | (frame[offset + 2 + 5] & 0xFF));
                CanbusFactory.sendParam(47, (frame[offset + 2 + 6] << 8) & 0xFF00 | (frame[offset + 2 + 7] & 0xFF));
                CanbusFactory.sendParam(48, (frame[offset + 2 + 8] << 8) & 0xFF00 | (frame[offset + 2 + 9] & 0xFF));
                CanbusFactory.sendParam(49, (frame[offset + 2 + 10] << 8) & 0xFF00 | (frame[offset + 2 + 11] & 0xFF));
                CanbusFactory.sendParam(50, (frame[offset + 2 + 14] << 8) & 0xFF00 | (frame[offset + 2 + 15] & 0xFF));
                break;

            // Fifteen big-endian words from payload bytes 0–29 become parameters 51–65.
            case 0x51:
                CanbusFactory.sendParam(51, (frame[offset + 2] << 8) & 0xFF00 | (frame[offset + 2 + 1] & 0xFF));
                CanbusFactory.sendParam(52, (frame[offset + 2 + 2] << 8) & 0xFF00 | (frame[offset + 2 + 3] & 0xFF));
                CanbusFactory.sendParam(53, (frame[offset + 2 + 4] << 8) & 0xFF00 | (frame[offset + 2 + 5] & 0xFF));
                CanbusFactory.sendParam(54, (frame[offset + 2 + 6] << 8) & 0xFF00 | (frame[offset + 2 + 7] & 0xFF));
                CanbusFactory.sendParam(55, (frame[offset + 2 + 8] << 8) & 0xFF00 | (frame[offset + 2 + 9] & 0xFF));
                CanbusFactory.sendParam(56, (frame[offset + 2 + 10] << 8) & 0xFF00 | (frame[offset + 2 + 11] & 0xFF));
                CanbusFactory.sendParam(57, (frame[offset + 2 + 12] << 8) & 0xFF00 | (frame[offset + 2 + 13] & 0xFF));
                CanbusFactory.sendParam(58, (frame[offset + 2 + 14] << 8) & 0xFF00 | (frame[offset + 2 + 15] & 0xFF));
                CanbusFactory.sendParam(59, (frame[offset + 2 + 16] << 8) & 0xFF00 | (frame[offset + 2 + 17] & 0xFF));
                CanbusFactory.sendParam(60, (frame[offset + 2 + 18] << 8) & 0xFF00 | (frame[offset + 2 + 19] & 0xFF));
                CanbusFactory.sendParam(61, (frame[offset + 2 + 20] << 8) & 0xFF00 | (frame[offset + 2 + 21] & 0xFF));
                CanbusFactory.sendParam(62, (frame[offset + 2 + 22] << 8) & 0xFF00 | (frame[offset + 2 + 23] & 0xFF));
                CanbusFactory.sendParam(63, (frame[offset + 2 + 24] << 8) & 0xFF00 | (frame[offset + 2 + 25] & 0xFF));
                CanbusFactory.sendParam(64, (frame[offset + 2 + 26] << 8) & 0xFF00 | (frame[offset + 2 + 27] & 0xFF));
                CanbusFactory.sendParam(65, (frame[offset + 2 + 28] << 8) & 0xFF00 | (frame[offset + 2 + 29] & 0xFF));
                break;

            // Offsets here are written from frame[offset], so offset + 3 is payload byte 1. Bits
            // 7–3 of byte 0 give parameters 66–70, and the rest mixes single bytes with big-endian
            // words, giving parameters 71–77.
            case 0x52:
                CanbusFactory.sendParam(66, (frame[offset + 2] >> 7) & 1);
                CanbusFactory.sendParam(67, (frame[offset + 2] >> 6) & 1);
                CanbusFactory.sendParam(68, (frame[offset + 2] >> 5) & 1);
                CanbusFactory.sendParam(69, (frame[offset + 2] >> 4) & 1);
                CanbusFactory.sendParam(70, (frame[offset + 2] >> 3) & 1);
                CanbusFactory.sendParam(71, (frame[offset + 3]) & 0xFF);
                CanbusFactory.sendParam(72, (frame[offset + 4] << 8) & 0xFF00 | (frame[offset + 5] & 0xFF));
                CanbusFactory.sendParam(73, (frame[offset + 6] << 8) & 0xFF00 | (frame[offset + 7] & 0xFF));
                CanbusFactory.sendParam(74, (frame[offset + 8]) & 0xFF);
                CanbusFactory.sendParam(75, (frame[offset + 9] << 8) & 0xFF00 | (frame[offset + 10] & 0xFF));
                CanbusFactory.sendParam(76, (frame[offset + 11] << 8) & 0xFF00 | (frame[offset + 12] & 0xFF));
                CanbusFactory.sendParam(77, (frame[offset + 13] << 8) & 0xFF00 | (frame[offset + 14] & 0xFF));
                break;

            // Publishes bit 7 as parameter 78 on every frame, but launches the car CD screen only
            // on a 0-to-1 change. lastSignal starts at 0, so the first frame with the bit set also
            // launches it.
            case 0x60:

                CanbusFactory.sendParam(78, (frame[offset + 2] >> 7) & 1);

                if (lastSignal != ((frame[offset + 2] >> 7) & 1)) {
                    lastSignal = (frame[offset + 2] >> 7) & 1;
                    if (lastSignal == 1) {
                        launchCarCdActivity();
                    }
                }
                break;
            // Parameter 79 is byte 0 and parameters 80–84 are bits 7–3 of byte 1. Parameters 85
            // and 86 are big-endian words, and parameters 87 and 88 are big-endian 24-bit values
            // from bytes 6–8 and 9–11.
            case 0x61:
                CanbusFactory.sendParam(79, (frame[offset + 2]) & 0xFF);
                CanbusFactory.sendParam(80, (frame[offset + 2 + 1] >> 7) & 1);
                CanbusFactory.sendParam(81, (frame[offset + 2 + 1] >> 6) & 1);
                CanbusFactory.sendParam(82, (frame[offset + 2 + 1] >> 5) & 1);
                CanbusFactory.sendParam(83, (frame[offset + 2 + 1] >> 4) & 1);
                CanbusFactory.sendParam(84, (frame[offset + 2 + 1] >> 3) & 1);
                CanbusFactory.sendParam(85, (frame[offset + 2 + 2] << 8) & 0xFF00 | (frame[offset + 2 + 3] & 0xFF));
                CanbusFactory.sendParam(86, (frame[offset + 2 + 4] << 8) & 0xFF00 | (frame[offset + 2 + 5] & 0xFF));
                CanbusFactory.sendParam(87, (frame[offset + 2 + 6] << 16) & 0xFF0000 | (frame[offset + 2 + 7] << 8) & 0xFF00 | (frame[offset + 2 + 8] & 0xFF));
                CanbusFactory.sendParam(88, (frame[offset + 2 + 9] << 16) & 0xFF0000 | (frame[offset + 2 + 10] << 8) & 0xFF00 | (frame[offset + 2 + 11] & 0xFF));
                break;

            // The high nibble of byte 3 selects the encoding: 0 is GB2312, 1 is UTF-16BE and 2 is
            // UTF-16LE; any other value leaves the text empty. The text starts at offset + 4 and
            // is clamped both to dataLength - 2 and to the bytes left in the array, so dataLength
            // 10 reads 8 bytes. Item types 1, 2 and 3 go to parameters 90, 91 and 89; other types
            // are dropped.
            case 0x62: {
                int itemType = frame[offset + 2] & 0xFF;
                int dataLength = frame[offset + 1] & 0xFF;
                int encoding = frame[offset + 3] >> 4;
                encoding &= 0xF;
                int textLength = Math.max(0, Math.min(dataLength - 2, frame.length - (offset + 4)));
                String decoded = "";
                if (encoding == 0) {
                    try {
                        decoded = new String(frame, offset + 4, textLength, "GB2312");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else if (encoding == 1) {
                    try {
                        decoded = new String(frame, offset + 4, textLength, "UTF-16BE");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else if (encoding == 2) {
                    try {
                        decoded = new String(frame, offset + 4, textLength, "UTF-16LE");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                String text = decoded;
                switch (itemType) {
                    case 0x01:
                        CanbusFactory.sendIntArrayString(90, new int[]{itemType}, text);
                        break;
                    case 0x02:
                        CanbusFactory.sendIntArrayString(91, new int[]{itemType}, text);
                        break;
                    case 0x03:
                        CanbusFactory.sendIntArrayString(89, new int[]{itemType}, text);
                        break;
                }
                break;
            }
            // Sub-code 0x01 passes bits 3 and 4 of byte 3 to one of two light handlers, chosen by
            // a system property. Sub-code 0x03 reads a little-endian word and divides it by 100
            // with integer division, so 0x10, 0x27 gives 10000 and then 100. The result is
            // published as parameter 1031 and pushed to MCLS under 0x419.
            case 0x7D: {
                int subCode = (frame[offset + 2]) & 0xFF;
                switch (subCode) {
                    case 0x01:
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            CommandPackets.updateLightTimers((frame[offset + 3] >> 3) & 1, (frame[offset + 3] >> 4) & 1, 0);
                        } else {
                            CommandPackets.applyLightStates((frame[offset + 3] >> 3) & 1, (frame[offset + 3] >> 4) & 1, 0);
                        }
                        break;
                    case 0x03: {
                        int value = (frame[offset + 4] << 8) & 0xFF00 | (frame[offset + 3] & 0xFF);
                        value /= 0x64;
                        CanbusFactory.sendParam(1031, value);
                        ModuleCallbackList.update(DataCanbus.MCLS, 0x419, new int[]{1, value}, null, null);
                        break;
                    }
                    case 0x04: {
                        // Little-endian 24-bit value published as parameter 162. Each of alerts
                        // 170, 172 and 173 is 1 only when its enable is 1, its snapshot is
                        // non-zero and DATA[162] exceeds snapshot plus threshold. For example,
                        // with snapshotA 50000 and thresholdE 10000, parameter 170 rises once the
                        // value passes 60000.
                        int value = frame[offset + 5] << 16 & 0xFF0000 | frame[offset + 4] << 8 & 0xFF00 | frame[offset + 3] & 0xFF;
                        CanbusFactory.sendParam(162, value);

                        if (flagC == 1) {
                            if (DataCanbus.DATA[162] > snapshotA + thresholdE && snapshotA != 0) {
                                CanbusFactory.sendParam(170, 1);
                            } else {
                                CanbusFactory.sendParam(170, 0);
                            }
                        } else {
                            CanbusFactory.sendParam(170, 0);
                        }

                        if (enableF == 1) {
                            if (DataCanbus.DATA[162] > snapshotB + thresholdG && snapshotB != 0) {
                                CanbusFactory.sendParam(172, 1);
                            } else {
                                CanbusFactory.sendParam(172, 0);
                            }
                        } else {
                            CanbusFactory.sendParam(172, 0);
                        }

                        if (enableH == 1) {
                            if (DataCanbus.DATA[162] > snapshotC + thresholdI && snapshotC != 0) {
                                CanbusFactory.sendParam(173, 1);
                            } else {
                                CanbusFactory.sendParam(173, 0);
                            }
                        } else {
                            CanbusFactory.sendParam(173, 0);
                        }
                        break;
                    }
                    // Sends the angle from payload bytes 1 and 2, then sets linkActive, which from
                    // now on mutes frame 0x29.
                    case 0x08:
                        CanbusFactory.sendSteerAngleSigned16(frame[offset + 3] & 0xFF, frame[offset + 4] & 0xFF, true, 540);
                        linkActive = true;
                        break;
                }
                break;
            }

            // Takes length - 2 bytes from offset + 2 and decodes them with the platform's default
            // charset into the name given to setDisplayName.
            case 0x7F:
                String name = new String(frame, offset + 2, length - 2);
                CanbusFactory.setDisplayName(name);
                break;
        }
    }

    // No file of the tree holds this; written from its callers.
    private int formatTire(int value) {
        // Returns its input, so every radar handler receives the raw byte value 0–255.
        return value;
    }

}
