/*
 * Customer profile "SBD" that sets the DVD clock fields to 8 and 9 in several configuration hooks.
 * It routes image channel 5,3 on chip id 7 with a V2850 device, maps key 528 to a voice-command
 * broadcast to one package, and replaces the brightness-level handler on every onCfg.
 * setupCustomerInfo sets the name, store flag 19 and keepAwake, calls the base, and then
 * subscribes presetTask to module-id notifications; out() unsubscribes it. config3188, config7731
 * and configSofia set VIDEO_ID_MAP_PORT entries by platform, and configSofia also sets the day and
 * night minimum brightness in landscape.
 */
package module.customer;

import module.sound.DataSound;

import android.content.Intent;

import app.App;
import store.DataStore;
import chip.HandlerChip;
import app.control2.ModeHandler;
import chip.DataChip;
import chip.S7731;
import app.ToolkitApp;
import module.dvd.DataDvd;
import base.event.KeyEvent;
import base.event.KeyEventManager;
import module.video.ImageDevice;
import module.video.V2850;
import module.main.DataMain;
import module.main.HandlerMain;
import module.sound.EventSound;
import module.sound.DataSound;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import util.JumpPage;
import util.ToolkitBacklight;
import util.ToolkitMath;
import util.IEventHandler;
import util.ToolkitPlatform;
import dev.DataDev;
import dev.ToolkitDev;

/**
 * 模式I（代码 SBD）
 *
 * 特征要点：
 * 1. applyImageRoute：
 *    - 调用父类；
 *    - 若 chipCode 为7且 ImageDevice 是 V2850VideoDriver 实例，则调用 setSignal(5, 3)。
 * 2. onChipStart：
 *    - modelId==6：ModeTable[3]=6 + EQ 表 + Sphe8288 启动；
 *    - 其他：
 *      * 打开频谱设备、选择 I2C、设置 Sphe8202 TTY；
 *      * CmdSound3702.APP_ID_MAP_CHANNEL[4] 取 levels[7] 的值；
 *      * ModeTable[7]=22。
 *    - 之后设置 hour=8, minute=9。
 * 3. onChipReady：
 *    - 若 DataChip.moduleImpl 是 S7731 实例，则调用 setMode(1)；
 *    - 调用父类 onChipReady；
 *    - 再次设置 hour=8 / minute=9。
 * 4. onSoundChipReady：
 *    - 为键 528 注册 KeyEvent：
 *      若 com.example.sg467.newalarm 包可用，则发送广播 "com.valdetra.ms" 携带 KEYCODE_VOICE。
 * 5. onStartupReady：
 *    - 设置 DataMain.muteOnStart=true；
 *    - 调用 HandlerChip.applyInputModeOthers；
 *    - modelGroup=1 设置 ModeTable[7]=22；group=2 设置 ModeTable[3]=6；
 *    - hour=8, minute=9；
 *    - 非竖屏时根据 modelId 设置 fadeFront/fadeRear（8→100，否则0）。
 * 6. onModeRegistered2：
 *    - 名称 SBD、版本19、keepAwake、父类注册、注册 presetTask；
 * 7. onChipChanged：
 *    - DataMain.sEHBrightLevel = new IEventHandler：
 *      - 仅在 code==-3 时执行；
 *      - 根据 DataMain.sLamplet 选择 tableA/tableB，基于 curLevel 查找下标；
 *        * 若 mainMode==1 且 mcuOn!=0，则 HandlerMain.blackScreenCmd(0)；
 *        * 若下标合法，则按表中 clamp 后的值 setVolumeLevel，并调用 ToolkitBacklight.applyBrightnessLevel；
 *        * 若下标为-1，则先 mute，sleep 200ms，再恢复到 baseLevel。
 */
public class C_013_SBD extends CustomerBase {

    @Override
    void setImageChannel(ImageDevice imageDevice) {
        super.setImageChannel(imageDevice);
        // Both conditions are required. Other drivers or chip codes get only the superclass
        // routing.
        if (DataChip.getChipId() == 7 && imageDevice instanceof V2850) {
            // This routing is applied after the base routing for the same device.
            imageDevice.setImageChannel(5, 3);
        }
    }

    /** activeMode==1 时 startTable[0]=8。 */
    public Runnable presetTask = new Runnable() {
        // On each timerA tick while activeMode is 1, startTable[0] becomes 8. Other entries are
        // untouched.
        @Override
        public void run() {
            // Slot 0 is the only default this profile changes, and only for module 1.
            if (DataSound.sModuleId == 1) {
                DataSound.SB_SRC_DEF[0] = 8;
            }
        }
    };

    @Override
    public void out() {
        // Superclass teardown runs first, then presetTask is removed from timerA.
        super.out();
        EventSound.NE_MODULE_ID.removeNotify(presetTask);
    }

    @Override
    protected void config3188() {
        // Platform 6 sets entry 3 to 6, while the other branch sets entry 7 to 22, sets up the
        // 8202 device and copies the channel value instead.
        if (DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        } else {
            // 声音频谱设备 + I2C 选择 + Sphe8202 串口初始化
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
            // Sphe8202 opens the same /dev/ttyS0 that the model 6 branch gives to Sphe8288.
            ToolkitDev.setupDevDvd8202("/dev/ttyS0");
            int[] levels = CmdSound3702.APP_ID_MAP_CHANNEL;
            // Copies the current value only, so a later change to entry 7 does not reach entry 4.
            levels[4] = levels[7];
            DataMain.VIDEO_ID_MAP_PORT[7] = 22;
        }
        // Hour 8 and minute 9 are written after either branch. They are written again in
        // onChipReady and onStartupReady, so other values set between these stages are
        // overwritten.
        DataDvd.hourValue = 8;
        DataDvd.minuteValue = 9;
    }

    @Override
    protected void config7731() {
        // 如果主设备是 S7731，则切换到模式1
        ModeHandler mainDevice = DataChip.sChip;
        // Only a S7731 module is switched to mode 1, and this happens before the superclass
        // call. A null or other module is left as is.
        if (mainDevice != null && mainDevice instanceof S7731) {
            ((S7731) mainDevice).setUsbActionMode(1);
        }
        super.config7731();
        // Written again after the superclass call, so these values remain after its chip-ready
        // work.
        DataDvd.hourValue = 8;
        DataDvd.minuteValue = 9;
    }

    @Override
    protected void config9853() {
        // The key 528 handler is registered after the superclass sound-chip setup.
        super.config9853();
        // 为键 528 注册处理器
        KeyEventManager.getInstance().addKeyEvent(528, new KeyEvent() {
            @Override
            public boolean onClick(int keyCode) {
                // A single press is consumed (true) only while the target package is enabled.
                // Otherwise false lets other handling proceed.
                boolean handled = JumpPage.isInstalled(App.getInstance(), "com.example.sg467.newalarm");
                // The package check runs on every press, so a change in the package's state
                // applies without registering the handler again.
                if (handled) {
                    // 发送广播：KEYCODE_VOICE 给 newalarm 包
                    Intent intent = new Intent("com.valdetra.ms");
                    // The command extra is the string KEYCODE_VOICE, not a numeric key code.
                    intent.putExtra("command", "KEYCODE_VOICE");
                    // setPackage limits delivery to that single package.
                    intent.setPackage("com.example.sg467.newalarm");
                    // Flag 32 is Intent.FLAG_INCLUDE_STOPPED_PACKAGES, so the broadcast also
                    // reaches the package while it is stopped.
                    intent.setFlags(32);
                    App.getInstance().sendBroadcast(intent);
                    // sendBroadcast returns without waiting for receivers, so the press is
                    // reported as consumed as soon as the broadcast is queued.
                    return true;
                }
                return false;
            }

            @Override
            public boolean onLongClick(int keyCode, int duration) {
                // Combinations on this key are never handled here.
                return false;
            }
        });
    }

    @Override
    protected void configSofia() {
        DataMain.muteOnStart = true;
        // Type 1 sets entry 7 to 22 and type 2 sets entry 3 to 6, the same values config3188
        // writes for non-6 and 6 platforms.
        HandlerChip.initSofia();
        if (DataChip.getPlatformType() == 1) {
            DataMain.VIDEO_ID_MAP_PORT[7] = 22;
        } else if (DataChip.getPlatformType() == 2) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }

        DataDvd.hourValue = 8;
        DataDvd.minuteValue = 9;

        // The fade is changed only in landscape: 100 for model 8, 0 for others. Portrait keeps the
        // existing values.
        if (!ToolkitPlatform.isScreenPort()) {
            if (DataChip.getPlatformId() == 8) {
                DataMain.sBrightDayMin = 100;
                DataMain.sBrightNightMin = 100;
            } else {
                DataMain.sBrightDayMin = 0;
                DataMain.sBrightNightMin = 0;
            }
        }
    }

    @Override
    void setupCustomerInfo() {
        // keepAwake is set before the superclass call. presetTask is registered after it and
        // removed in onModeUnregister.
        DataCustomer.sCustomerName = "SBD";
        DataStore.sCustomerStoreFlag = 19;
        DataMain.keepAwake = true;
        super.setupCustomerInfo();
        EventSound.NE_MODULE_ID.addNotify(presetTask, 0);
    }

    @Override
    public void onCfg() {
        // super.onCfg() runs first, so this assignment replaces any handler the base may have
        // installed.
        super.onCfg();
        // A new callback replaces the old one on every chip change. Only code -3 is acted on;
        // every result returns true.
        DataMain.sEHBrightLevel = new IEventHandler() {
            // Only code, DataMain state and the two tables are read; the results, weights, states
            // and extra arguments are ignored.
            @Override
            public boolean onHandle(int code, int[] results, float[] weights, String[] states, Object extra) {
                if (code != -3) {
                    return true;
                }
                // 根据 sourceMode 选择音量表 A 或 B
                int[] sourceTable = DataMain.sLamplet == 0 ? DataMain.sBrightLevelDayTable : DataMain.sBrightLevelNightTable;
                // sLamplet 0 selects the day table and any other value the night table;
                // tableLength then bounds the valid indexes, 0 to length - 1.
                int tableLength = sourceTable.length;
                // If the returned position is 0, index becomes -1 and the mute-and-restore branch
                // runs. A position past the table end gives index == length, and nothing is
                // changed.
                int index = ToolkitBacklight.index4Down(sourceTable, DataMain.sBrightLevel) - 1;
                // This check comes before the index is used. With main mode 1 and the MCU on, the
                // callback only unmutes and changes no volume.
                if (DataMain.sBlackScreen == 1 && DataMain.sMcuOn != 0) {
                    HandlerMain.blackScreenCmd(0);
                    return true;
                }
                // For example, with a 10-entry table, a returned position of 4 gives index 3 and
                // sends that entry, clamped. A returned position of 11 gives index 10, which
                // matches neither branch, so nothing changes.
                if (index > -1 && index < tableLength) {
                    int mapped = sourceTable[index];
                    // The table value is clamped into 0..baseLevel. For example, entry 40 with
                    // baseLevel 30 sets volume 30, and entry -5 sets 0.
                    int clampTo = ToolkitMath.clamp(mapped, 0, DataMain.sBrightLevelMax);
                    // The clamped value is sent first and then applied to the backlight.
                    HandlerMain.brightLevelValueCmd(clampTo);
                    ToolkitBacklight.applyBrightnessLevel();
                } else if (index == -1) {
                    // Mute, wait 200 ms on this thread, then restore the base level.
                    HandlerMain.blackScreenCmd(1);
                    ToolkitApp.threadSleep(200L);
                    // The restore uses sBrightLevelMax, the same upper bound the clamp uses, so
                    // after the blank-and-wait the level sits at the top of the range.
                    HandlerMain.brightLevelValueCmd(DataMain.sBrightLevelMax);
                }
                return true;
            }
        };
    }
}
