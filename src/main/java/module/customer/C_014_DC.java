/*
 * Sets up the DCE customer profile: setupCustomerInfo stores the name and store flag, runs the
 * superclass registration, then subscribes presetTask to EventSound.NE_MODULE_ID. out()
 * unsubscribes presetTask before the superclass teardown. config3188 picks hardware by platform
 * id. Id 6 maps video port slot 3 to 6 and starts the 8288 sound setup on /dev/ttyS0. Any other id
 * opens the spectrum device, selects the I2C port and starts TPMS.
 */
package module.customer;

import module.sound.DataSound;

import store.DataStore;
import chip.DataChip;
import module.main.DataMain;
import module.sound.EventSound;
import module.sound.DataSound;
import module.sound.CmdSound8288;
import dev.DataDev;
import dev.ToolkitDev;

/**
 * 模式N（代码 DCE）
 *
 * 特征：
 * - 在模块注销时取消 preset 周期任务。
 * - onChipStart：
 *   * modelId==6 分支：ModeTable[3]=6 + EQ 表 + Sphe8288；
 *   * 其它分支：频谱设备 + I2C + TPMS 串口启动（9600 波特率）；
 * - onModeRegistered2：
 *   * modeName=DCE，版本20，父类注册；
 *   * 在父类后注册 presetTask：activeMode=1 时 SB_SRC_DEF[0]=10，SB_SRC_DEF[5]/[3]=4。
 */
public class C_014_DC extends CustomerBase {

    /**
     * 预设任务：activeMode==1 时将 SB_SRC_DEF[0] 设置为 10，SB_SRC_DEF[5]/[3] 设置为 4。
     */
    public Runnable presetTask = new Runnable() {
        @Override
        public void run() {
            // Only sModuleId 1 changes anything, and the three SB_SRC_DEF entries are written in
            // place on the shared static array.
            int preset = DataSound.sModuleId;
            // Entries written here stay when activeMode leaves 1. Nothing in this task restores
            // them.
            if (preset == 1) {
                int[] sbDefaults = DataSound.SB_SRC_DEF;
                sbDefaults[0] = 10;
                sbDefaults[5] = 4;
                sbDefaults[3] = 4;
            }
        }
    };

    @Override
    public void out() {
        // Removed before superclass teardown, although it was registered after the superclass
        // call.
        EventSound.NE_MODULE_ID.removeNotify(presetTask);
        super.out();
    }

    @Override
    protected void config3188() {
        if (DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        } else {
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
            // Only non-6 models get the TPMS link, on the same /dev/ttyS0 the model 6 branch gives
            // to Sphe8288.
            ToolkitDev.selectI2cPort();
            // TPMS 串口初始化，9600 波特率
            ToolkitDev.setupTpmsDevice("/dev/ttyS0", 9600, 1);
        }
    }

    @Override
    void setupCustomerInfo() {
        // Name and flag are assigned before super.setupCustomerInfo(), so they are already set
        // while the superclass registration runs.
        DataCustomer.sCustomerName = "DCE";
        DataStore.sCustomerStoreFlag = 20;
        super.setupCustomerInfo();
        // presetTask is registered only after the superclass registration has finished.
        EventSound.NE_MODULE_ID.addNotify(presetTask, 0);
    }
}
