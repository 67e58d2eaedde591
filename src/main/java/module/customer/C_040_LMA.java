/*
 * Sets up the board profile that registers as "LMA" with store flag 64. Chip start takes one of
 * two paths: platform id 6 runs the CmdSound8288 setup on /dev/ttyS0, and any other id opens the
 * spectrogram device and selects I2C. The Sofia setup then adjusts the shared
 * DataMain.VIDEO_ID_MAP_PORT table by platform type. The methods share no state of their own; all
 * writes go to static tables, so later writers win.
 */
package module.customer;

import store.DataStore;
import chip.HandlerChip;
import chip.DataChip;
import module.main.DataMain;
import module.sound.CmdSound8288;
import dev.DataDev;
import dev.ToolkitDev;

/**
 * 模式J（代码 LMA）
 *
 * onChipStart 中 modelId==6 分支配置 Sphe8288 + EQ 表并设置多项表值；
 * 其它分支打开频谱设备 + I2C 并设 ModeTable[7]=22。
 * onStartupReady 依 modelGroup 调整 ModeTable；onModeRegistered2 设置名称与版本号。
 */
public class C_040_LMA extends CustomerBase {

    /**
     * 声学芯片启动阶段配置：
     * - modelId=6：使用 Sphe8288 + EQ 表（LookupC），并设定 ModeTable 与 EQ 表特定索引；
     * - 其他：频谱设备 + I2C + ModeTable[7]=22。
     */
    @Override
    protected void config3188() {
        // Model 6 writes entries 7 and 5 and the EQ flag and primary entries after the reset, load
        // and Sphe8288 setup, so these values follow them.
        if (DataChip.getPlatformId() == 6) {
            // modeTable is the shared static array itself, so these writes are seen by every
            // reader of DataMain.VIDEO_ID_MAP_PORT.
            int[] modeTable = DataMain.VIDEO_ID_MAP_PORT;
            modeTable[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
            modeTable[7] = 22;
            // flagTable is CmdSound8288.APP_ID_MAP_VIDEO itself; its entries 6 and 14 get 3, while
            // entry 14 of APP_ID_MAP_STATE gets 5.
            int[] flagTable = CmdSound8288.APP_ID_MAP_VIDEO;
            flagTable[6] = 3;
            modeTable[5] = 22;
            CmdSound8288.APP_ID_MAP_STATE[14] = 5;
            flagTable[14] = 3;
        } else {
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
            // Other models set only entry 7. Entry 5 keeps its earlier value.
            DataMain.VIDEO_ID_MAP_PORT[7] = 22;
        }
    }

    /**
     * 调用 HandlerChip 设置输入模式，
     * 依据 modelGroup 调整 ModeTable。
     */
    @Override
    protected void configSofia() {
        // Group 1 repeats entry 7 = 22, and group 2 sets entry 3 = 6. Other groups leave the table
        // unchanged.
        HandlerChip.initSofia();
        // The platform type is read once per test; a type other than 1 or 2 writes nothing here.
        if (DataChip.getPlatformType() == 1) {
            // group=1 时设置 ModeTable[7]=22
            DataMain.VIDEO_ID_MAP_PORT[7] = 22;
        } else if (DataChip.getPlatformType() == 2) {
            // group=2 时，一律设置 ModeTable[3]=6
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }

    /**
     * 模式注册时的配置：
     * - modeName = "LMA"
     * - 版本号 64
     * - 然后调用父类实现
     */
    @Override
    void setupCustomerInfo() {
        // The name and version 64 are set before the superclass call runs.
        DataCustomer.sCustomerName = "LMA";
        DataStore.sCustomerStoreFlag = 64;
        super.setupCustomerInfo();
    }
}
