/*
 * Customer profile for CLL, store flag 8, built like KET with one addition: after the base boot
 * work it makes two JumpPage calls. A 48-entry sound source table is filled with 5, and a notifier
 * task on NE_MODULE_ID raises entries 0 to 8 while the module id is 1. Two receiver tasks send key
 * broadcasts only while app id 10 is current. Platform hooks choose DVD devices on /dev/ttyS0 or
 * /dev/ttyS1 and set entry 3 of VIDEO_ID_MAP_PORT.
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
import util.JumpPage;
import dev.DataDev;
import dev.EventReceiver;
import dev.ToolkitDev;
import module.bt.DataBt;

/**
 * 模式L（代码 CLL）
 *
 * 特征：
 * - 在模块注销时清理三个任务（presetTask/keyDownTask/keyUpTask）。
 * - onBootReady：
 *   * 调用父类；
 *   * 调用 JumpPage.doNothing 与 JumpPage.notifyChinaMobileUpload。
 * - onChipStart：
 *   * modelId==6：ModeTable[3]=6 + EQ 表 + Sphe8288；
 *   * 其它分支：频谱设备 + I2C + TimeState 设置 + Sphe8202 + levels[4]=levels[7]。
 * - onStartupReady 与 mode G 一致。
 * - onModeRegistered2：
 *   * 初始化 DataMain/EqState/BtState 的值；
 *   * 注册 presetTask；
 *   * 再调用父类；
 *   * 注册 keyDownTask/keyUpTask；
 * - keyDownTask/keyUpTask 与 mode G 一致。
 */
public class C_092_CLL extends CustomerBase {

    /**
     * 预设任务：activeMode==1 时将 SB_SRC_DEF[0] 设置为 10，其余若干项设为 3。
     */
    public Runnable presetTask = new Runnable() {
        // On each timerA tick while activeMode is 1, this writes 10 to entry 0 and 3 to entries 1
        // through 8. Entries 9 through 47 keep 5.
        @Override
        public void run() {
            // Runs each time NE_MODULE_ID notifies. With a module id other than 1 it leaves the
            // table as it is, including values raised by an earlier run.
            int preset = DataSound.sModuleId;
            if (preset == 1) {
                // Writes go through sbDefaults into DataSound.SB_SRC_DEF itself. The nine writes
                // each hit a distinct index from 0 to 8, so their order has no effect.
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
        @Override
        public void run() {
            // Broadcasts key code 45 only while app id 10 is current.
            if (DataMain.sAppId == 10) {
                // Runs on NE_PREV notifications; the broadcast carries keyCode 45 as an int extra.
                App.getInstance().sendBroadcast(new Intent("com.microntek.irkeyDown").putExtra("keyCode", 45));
            }
        }
    };

    /**
     * 按键任务（keyCode 46）：
     * - 仅当 currentAppId==10 时，发送广播 "com.microntek.irkeyDown"，键码 46。
     */
    public Runnable keyUpTask = new Runnable() {
        @Override
        public void run() {
            // Same app id 10 check; sends key code 46.
            if (DataMain.sAppId == 10) {
                // Runs on NE_NEXT notifications; the broadcast carries keyCode 46.
                App.getInstance().sendBroadcast(new Intent("com.microntek.irkeyDown").putExtra("keyCode", 46));
            }
        }
    };

    @Override
    public void out() {
        // presetTask is removed before superclass teardown and the key tasks after it, matching
        // the registration order.
        EventSound.NE_MODULE_ID.removeNotify(presetTask);
        super.out();
        EventReceiver.NE_PREV.removeNotify(keyDownTask);
        EventReceiver.NE_NEXT.removeNotify(keyUpTask);
    }

    @Override
    public void bootReady() {
        // The superclass boot work runs before the two launcher calls.
        super.bootReady();
        JumpPage.doNothing();
        JumpPage.notifyChinaMobileUpload();
    }

    @Override
    protected void config3188() {
        if (DataChip.getPlatformId() == 6) {
            // Platform id 6 writes 6 to entry 3 and drives the 8288 path on /dev/ttyS0.
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        } else {
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
            // Non-6 models open Sphe8202 on /dev/ttyS0, the port the model 6 branch gives to
            // Sphe8288.
            ToolkitDev.selectI2cPort();
            // The DVD time fields are both set to 1 before the 8202 device is set up.
            DataDvd.timeFlag = 1;
            DataDvd.timeMode = 1;
            ToolkitDev.setupDevDvd8202("/dev/ttyS0");
            int[] modeTable = DataMain.VIDEO_ID_MAP_PORT;
            // Non-6 ids store 3 in entry 3 of VIDEO_ID_MAP_PORT.
            modeTable[3] = 3;
            // levels[4] copies levels[7] once. Later changes to levels[7] are not followed.
            int[] levels = CmdSound3702.APP_ID_MAP_CHANNEL;
            // levels[4] 取 levels[7] 的值
            levels[4] = levels[7];
        }
    }

    @Override
    protected void configSofia() {
        HandlerChip.initSofia();
        // For group 1, the chip start values are written again, and a second Sphe8202 is opened on
        // /dev/ttyS1.
        if (DataChip.getPlatformType() == 1) {
            DataDvd.timeFlag = 1;
            DataDvd.timeMode = 1;
            ToolkitDev.setupDevDvd8202("/dev/ttyS1");
            int[] modeTable = DataMain.VIDEO_ID_MAP_PORT;
            modeTable[3] = 3;
            int[] levels = CmdSound3702.APP_ID_MAP_CHANNEL;
            levels[4] = levels[7];
        } else if (DataChip.getPlatformType() == 2) {
            // Type 2 only stores 6 in entry 3; types other than 1 and 2 change nothing after
            // initSofia.
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }

    @Override
    void setupCustomerInfo() {
        DataCustomer.sCustomerName = "CLL";
        DataMain.go2AppLastDelay = 2000;
        DataStore.sCustomerStoreFlag = 8;
        // SB_SRC_DEF must hold at least 48 entries, or this loop throws. presetTask later raises
        // entries 0 through 8.
        for (int i = 0; i < 48; ++i) {
            DataSound.SB_SRC_DEF[i] = 5;
        }
        DataMain.keepAwake = true;
        DataMain.remoteEnabled = true;
        // Brightness minimums of 86 for day and 76 for night are set on every screen before
        // super.setupCustomerInfo(), so a value super writes to them would replace these.
        DataMain.sBrightDayMin = 86;
        DataMain.sBrightNightMin = 76;
        // sKeyDialHandle is set to 0 along with the other fields, before any task is registered.
        DataBt.sKeyDialHandle = 0;
        // presetTask is registered before the superclass call and the key tasks after it.
        EventSound.NE_MODULE_ID.addNotify(presetTask, 0);
        super.setupCustomerInfo();
        // The key tasks are added only after super.setupCustomerInfo() returns; out() removes them
        // only after super.out().
        EventReceiver.NE_PREV.addNotify(keyDownTask, 0);
        EventReceiver.NE_NEXT.addNotify(keyUpTask, 0);
    }
}
