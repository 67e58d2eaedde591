/*
 * Customer profile "YLO" that fills VIDEO_ID_MAP_PORT entries by platform. In setupCustomerInfo it
 * sets the name, store flag 18 and a non-navigation mix default of 20 before calling the base.
 * config3188 sets up the 8288 path on /dev/ttyS0 for platform id 6, and the spectrum device and
 * I2C port otherwise. configSofia repeats some of those entries by platform type, so the values
 * left depend on which hook ran last.
 */
package module.customer;

import store.DataStore;
import chip.HandlerChip;
import chip.DataChip;
import module.main.DataMain;
import module.sound.DataSound;
import module.sound.CmdSound8288;
import dev.DataDev;
import dev.ToolkitDev;

/**
 * 模式D（代码 YLO）
 *
 * - onChipStart 中：
 *   * modelId=6 时：设置 ModeTable[3]=6、ModeTable[5]=2；EQ 表切换并启动 Sphe8288；
 *   * 其他：打开频谱设备，选择 I2C port，并设置 ModeTable。
 * - onStartupReady：依据 modelGroup/modelId 调整 ModeTable；
 * - onModeRegistered2：设定 modeName="YLO"、版本号18、NoiseFloor=20，调用父类。
 */
public class C_012_YL extends CustomerBase {

    /**
     * 声学芯片启动阶段配置：
     * - modelId=6：使用 Sphe8288 并设置 ModeTable；
     * - 其他：频谱设备 + I2C + 调整 ModeTable 索引。
     */
    @Override
    protected void config3188() {
        // Model 6 writes table entries 3 and 5. Other models write entries 7 and 5. Entry 5
        // therefore ends as 2 or 6, depending on the branch.
        if (DataChip.getPlatformId() == 6) {
            // modeTable refers to the same array as DataMain.VIDEO_ID_MAP_PORT, so writes through
            // it change the shared table.
            int[] modeTable = DataMain.VIDEO_ID_MAP_PORT;
            modeTable[3] = 6;
            modeTable[5] = 2;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        } else {
            // 打开声音频谱设备
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
            // 选定 I2C 端口
            ToolkitDev.selectI2cPort();
            // 在 ModeTable 中设置特殊值
            DataMain.VIDEO_ID_MAP_PORT[7] = 21;
            // onStartupReady writes the same 21/6 pair again, but only for group 1 with model 8.
            DataMain.VIDEO_ID_MAP_PORT[5] = 6;
        }
    }

    /**
     * 调用 HandlerChip 设置输入模式，
     * 依据 modelGroup/Id 调整 ModeTable。
     */
    @Override
    protected void configSofia() {
        // Group 1 touches the table only for model 8. Group 2 sets entry 3 for every model. Any
        // other group leaves the table as chip start left it.
        HandlerChip.initSofia();
        // For platform type 1 with any id other than 8, this hook leaves entries 5 and 7 unchanged
        // after initSofia.
        if (DataChip.getPlatformType() == 1) {
            // group=1 时，根据 modelId 调整 ModeTable 的特定项
            if (DataChip.getPlatformId() == 8) {
                int[] modeTable = DataMain.VIDEO_ID_MAP_PORT;
                modeTable[7] = 21;
                modeTable[5] = 6;
            }
        } else if (DataChip.getPlatformType() == 2) {
            // group=2 时，一律设置 ModeTable[3]=6
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }

    /**
     * 模式注册时的配置：
     * - modeName = "YLO"
     * - 版本号 18
     * - NoiseFloor=20
     * - 然后调用父类实现
     */
    @Override
    void setupCustomerInfo() {
        // Noise floor 20 is written before the superclass call, so any value the superclass writes
        // to it wins.
        DataCustomer.sCustomerName = "YLO";
        DataStore.sCustomerStoreFlag = 18;
        DataSound.sNonNaviMixPercentDef = 20;
        // The base call comes last, so this class writes nothing after it.
        super.setupCustomerInfo();
    }
}
