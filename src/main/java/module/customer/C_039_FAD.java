/*
 * Configures the FAD customer profile, which overrides setupCustomerInfo rather than in(). It sets
 * the name and store flag 57, calls the base, then registers readTask on EventSound.NE_MODULE_ID
 * with argument 1; out() removes it after the base teardown. config7731 switches off
 * PluginTrackDev sync before the base chip-ready work. config9853 raises the C32107 default mix
 * level by 3 when the audio system property reads "32107". config3188 and configSofia choose DVD,
 * video port and audio channel settings by platform id or platform type.
 */
package module.customer;

import module.sound.DataSound;

import android.os.SystemProperties;

import store.DataStore;
import chip.HandlerChip;
import chip.DataChip;
import module.dvd.HandlerDvd;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.sound.EventSound;
import module.sound.DataSound;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import plugins.devs.PluginTrackDev;
import module.sound.C32107;
import dev.DataDev;
import dev.ToolkitDev;

/**
 * 模式E（代码 FAD）
 *
 * 特征：
 * - onChipStart：
 *   * modelId==6 分支：ModeTable[3]=6 + EQ 表 + Sphe8288 启动。
 *   * 其他分支：
 *     - 打开频谱设备；
 *     - 选择 I2C；
 *     - 设 ModeTable[5]=22 / ModeTable[7]=22；
 * - onChipReady：
 *   * sendEnabled=false，minSendIntervalMs=0，再调用父类；
 * - onSoundChipReady：
 *   * 若音频属性为 "32107"，defaultMixLevel + 3；
 *   * 调用父类 onSoundChipReady；
 * - onStartupReady：
 *   * 调用 HandlerChip.applyInputModeOthers；
 *   * 若 modelGroup=1，则 ModeTable[7]=22、设置 TimeState、DvdControl.setMode(5)、ModeTable[3]=2、levels[4]=2；
 *   * 若 modelGroup=2，则 ModeTable[3]=6；
 * - onModeRegistered2：
 *   * modeName=FAD；版本57；调用父类后注册 readTask。
 */
public class C_039_FAD extends CustomerBase {

    /**
     * 周期任务：读取 activeMode（结果未使用）。
     */
    public Runnable readTask = new Runnable() {
        @Override
        public void run() {
            // Only copies sModuleId into a local variable, so no shared state changes.
            int result = DataSound.sModuleId;
        }
    };

    /**
     * 注销时：
     * - 先调用父类；
     * - 再注销 readTask。
     */
    @Override
    public void out() {
        // Superclass teardown runs before readTask is removed from timerA. This is the reverse of
        // the registration order.
        super.out();
        // Removed only after super.out() has run.
        EventSound.NE_MODULE_ID.removeNotify(readTask);
    }

    @Override
    protected void config3188() {
        // Other models set table entries 5 and 7 both to 22.
        if (DataChip.getPlatformId() == 6) {
            // Platform id 6 maps port 3 to 6 and uses CmdSound8288 and /dev/ttyS0. Other ids open
            // the spectrogram node and select the I2C port.
            int[] modeTable = DataMain.VIDEO_ID_MAP_PORT;
            modeTable[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        } else {
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
            int[] modeTable = DataMain.VIDEO_ID_MAP_PORT;
            modeTable[5] = 22;
            modeTable[7] = 22;
        }
    }

    @Override
    protected void config7731() {
        // Sending is switched off and the minimum interval is zeroed before the superclass runs.
        // Its chip-ready work already sees these values.
        PluginTrackDev.isSyncData = false;
        PluginTrackDev.touchSpace = 0L;
        super.config7731();
    }

    @Override
    protected void config9853() {
        // 音频属性为 32107 时调整 mix 电平
        if ("32107".equals(SystemProperties.get("persist.sys.syu.audio", "32107"))) {
            // The property defaults to "32107" when it is unset, so an unset property also takes
            // this branch. Each call adds another 3, so two calls raise the level by 6.
            C32107.defaultMixLevel += 3;
        }
        super.config9853();
    }

    @Override
    protected void configSofia() {
        HandlerChip.initSofia();
        // Group 1 sets entry 3 to 2, replacing the 6 a model 6 chip start wrote. Group 2 sets
        // entry 3 to 6. Other groups change nothing.
        if (DataChip.getPlatformType() == 1) {
            int[] modeTable = DataMain.VIDEO_ID_MAP_PORT;
            modeTable[7] = 22;
            // Type 1 also sets the DVD time flag, selects DVD module 5 and maps channel entry 4 to
            // 2.
            DataDvd.timeFlag = 1;
            HandlerDvd.moduleId(5);
            modeTable[3] = 2;
            CmdSound3702.APP_ID_MAP_CHANNEL[4] = 2;
        } else if (DataChip.getPlatformType() == 2) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }

    @Override
    void setupCustomerInfo() {
        // readTask is registered with interval argument 1, after the superclass call. It is
        // removed in onModeUnregister.
        DataCustomer.sCustomerName = "FAD";
        DataStore.sCustomerStoreFlag = 57;
        super.setupCustomerInfo();
        // Registered only after super.setupCustomerInfo() has run.
        EventSound.NE_MODULE_ID.addNotify(readTask, 1);
    }
}
