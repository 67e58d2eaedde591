/*
 * Customer profile for KET, store flag 8. It seeds a 48-entry sound source table, keeps a notifier
 * task that rewrites the first nine entries while the module id is 1, and forwards two receiver
 * events as key broadcasts while app id 10 is current. setupCustomerInfo fills the table, sets
 * display and Bluetooth fields, and registers the three tasks around super.setupCustomerInfo();
 * out() removes them around super.out(). config3188 and configSofia pick DVD devices and table
 * entries by platform id and platform type.
 */
package module.customer;

import module.sound.DataSound;

import android.content.Intent;

import app.App;
import store.DataStore;
import chip.HandlerChip;
import chip.DataChip;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.sound.EventSound;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import dev.DataDev;
import dev.EventReceiver;
import dev.ToolkitDev;
import module.bt.DataBt;

/**
 * 模式G（代码 KET）
 *
 * 特征：
 * - 在 onChipStart 中：
 *   * modelId==6 分支：ModeTable[3]=6 + EQ 表 + Sphe8288 启动 TTY；
 *   * 其它分支：打开频谱设备 + I2C，并：
 *     - 设 TimeState.timeSynced=1/timeMode=1；
 *     - Sphe8202 TTY 打开；
 *     - 设 ModeTable[3]=3；
 *     - CmdSound3702.APP_ID_MAP_CHANNEL[4]=levels[7]；
 * - 在 onStartupReady 中：
 *   * HandlerChip.applyInputModeOthers；
 *   * modelGroup=1 同样处理，但使用 /dev/ttyS1；
 *   * modelGroup=2 则 ModeTable[3]=6；
 * - 在 onModeRegistered2 中：
 *   * 初始化 DataMain/EqState/BtState 的值；
 *   * 注册 presetTask，调用父类，再注册 keyDownTask/keyUpTask。
 */
public class C_091_KET extends CustomerBase {

    /**
     * 预设任务：当 activeMode=1 时，设置 SB_SRC_DEF 中各项的值。
     */
    public Runnable presetTask = new Runnable() {
        // This runs on timerA. On each tick while activeMode is 1, it writes 10 to entry 0 and 3
        // to entries 1 through 8. Entries 9 through 47 keep the 5 set at registration.
        @Override
        public void run() {
            // sModuleId is read fresh on each run. Any value other than 1 writes nothing, so
            // values from an earlier run with 1 stay until setupCustomerInfo refills the table.
            int preset = DataSound.sModuleId;
            if (preset == 1) {
                // sbDefaults refers to the shared array, not a copy. After a run with id 1 the
                // table reads 10, then eight 3s, then 5 for entries 9 to 47.
                int[] sbDefaults = DataSound.SB_SRC_DEF;
                sbDefaults[0] = 10;
                sbDefaults[5] = 3;
                sbDefaults[8] = 3;
                sbDefaults[3] = 3;
                sbDefaults[4] = 3;
                sbDefaults[7] = 3;
                sbDefaults[6] = 3;
                sbDefaults[2] = 3;
                sbDefaults[1] = 3;
            }
        }
    };

    /**
     * 按键任务（keyCode 45）：
     * - 仅当 currentAppId==10 时，发送广播 "com.microntek.irkeyDown"，键码 45。
     */
    public Runnable keyDownTask = new Runnable() {
        // Bound to the mute key. It broadcasts key code 45 only while app id 10 is current;
        // otherwise the press does nothing here.
        @Override
        public void run() {
            // Registered on EventReceiver.NE_PREV in setupCustomerInfo; with any other app id the
            // event passes with no broadcast.
            if (DataMain.sAppId == 10) {
                App.getInstance().sendBroadcast(new Intent("com.microntek.irkeyDown").putExtra("keyCode", 45));
            }
        }
    };

    /**
     * 按键任务（keyCode 46）：
     * - 仅当 currentAppId==10 时，发送广播 "com.microntek.irkeyDown"，键码 46。
     */
    public Runnable keyUpTask = new Runnable() {
        // Bound to the gain key. It has the same app id 10 check and sends key code 46.
        @Override
        public void run() {
            // Registered on EventReceiver.NE_NEXT; the intent carries keyCode as an int extra.
            if (DataMain.sAppId == 10) {
                App.getInstance().sendBroadcast(new Intent("com.microntek.irkeyDown").putExtra("keyCode", 46));
            }
        }
    };

    /**
     * presetTask is removed before superclass teardown and the key tasks after it. This mirrors
     * the registration order.
     */
    @Override
    public void out() {
        // Each removeNotify targets the same notifier the task was added to in setupCustomerInfo.
        EventSound.NE_MODULE_ID.removeNotify(presetTask);
        super.out();
        EventReceiver.NE_PREV.removeNotify(keyDownTask);
        EventReceiver.NE_NEXT.removeNotify(keyUpTask);
    }

    @Override
    protected void config3188() {
        // Non-6 models open Sphe8202 on /dev/ttyS0 here. For group 1, onStartupReady repeats this
        // setup on /dev/ttyS1.
        if (DataChip.getPlatformId() == 6) {
            // The id 6 branch writes 6 to entry 3 through a local alias of VIDEO_ID_MAP_PORT.
            int[] modeTable = DataMain.VIDEO_ID_MAP_PORT;
            modeTable[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        } else {
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
            // Both DVD time fields are set to 1 before the 8202 device on /dev/ttyS0 is set up.
            DataDvd.timeFlag = 1;
            DataDvd.timeMode = 1;
            ToolkitDev.setupDevDvd8202("/dev/ttyS0");
            int[] modeTable = DataMain.VIDEO_ID_MAP_PORT;
            // Non-6 ids put 3 in entry 3, where id 6 puts 6.
            modeTable[3] = 3;
            // levels[4] takes levels[7]'s value once. Later changes to levels[7] are not followed.
            int[] levels = CmdSound3702.APP_ID_MAP_CHANNEL;
            // levels[4] 取 levels[7] 的值
            levels[4] = levels[7];
        }
    }

    @Override
    protected void configSofia() {
        HandlerChip.initSofia();
        // For group 1, the time flags, table entry 3 and the level copy are written again, and a
        // second Sphe8202 is opened on /dev/ttyS1.
        if (DataChip.getPlatformType() == 1) {
            DataDvd.timeFlag = 1;
            DataDvd.timeMode = 1;
            ToolkitDev.setupDevDvd8202("/dev/ttyS1");
            int[] modeTable = DataMain.VIDEO_ID_MAP_PORT;
            modeTable[3] = 3;
            int[] levels = CmdSound3702.APP_ID_MAP_CHANNEL;
            levels[4] = levels[7];
        } else if (DataChip.getPlatformType() == 2) {
            // Platform type 2 only writes 6 to entry 3; any type other than 1 and 2 makes no
            // change after initSofia.
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }

    @Override
    void setupCustomerInfo() {
        DataCustomer.sCustomerName = "KET";
        DataMain.go2AppLastDelay = 2000;
        DataStore.sCustomerStoreFlag = 8;
        // All 48 default entries are reset to 5 before presetTask is registered. SB_SRC_DEF must
        // hold at least 48 entries, or this loop throws.
        for (int i = 0; i < 48; ++i) {
            DataSound.SB_SRC_DEF[i] = 5;
        }
        DataMain.keepAwake = true;
        DataMain.remoteEnabled = true;
        // Day and night brightness minimums of 86 and 76 are set on every screen, not only
        // portrait. They are set before super.setupCustomerInfo(), so any value super writes to
        // them would replace these.
        DataMain.sBrightDayMin = 86;
        DataMain.sBrightNightMin = 76;
        DataBt.sKeyDialHandle = 0;
        // presetTask is registered before the superclass call and the key tasks after it.
        // onModeUnregister removes them in the same order.
        EventSound.NE_MODULE_ID.addNotify(presetTask, 0);
        super.setupCustomerInfo();
        EventReceiver.NE_PREV.addNotify(keyDownTask, 0);
        EventReceiver.NE_NEXT.addNotify(keyUpTask, 0);
    }
}
