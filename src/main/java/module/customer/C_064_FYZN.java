/*
 * Customer profile that sets up the sound hardware in config3188 and fills in the customer name,
 * store flag and brightness minimums in setupCustomerInfo. config3188 branches on the platform id.
 * Id 6 writes entry 3 of VIDEO_ID_MAP_PORT and configures the 8288 path on /dev/ttyS0. Every other
 * id opens the spectrum device, selects the I2C port and may set up the amp. setupCustomerInfo
 * writes static fields shared through DataCustomer, DataStore and DataMain, so whichever profile
 * method writes them last decides their values.
 */
package module.customer;

import module.amp.HandlerAmp;
import store.DataStore;
import chip.DataChip;
import module.main.DataMain;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import util.ToolkitPlatform;
import dev.DataDev;
import dev.ToolkitDev;

/**
 * 模式A（代码 FYZN）
 *
 * 特点
 * 1. onChipStart 中：
 *    - modelId==6 使用 Sphe8288 设备与 EQ 表切换；
 *    - 否则打开声音频谱设备并选择 I2C 端口，可启用 AMP 串口通信，并在 modelId==7 时调整混音电平。
 * 2. onModeRegistered2 中在竖屏时调整 fadeFront/fadeRear。
 */
public class C_064_FYZN extends CustomerBase {

    /** 非 0 时启用 AMP 串口通信 */
    public int ampEnabled = 0;

    /**
     * 声学芯片启动阶段配置：
     * - modelId=6：Sphe8288 + EQ 表处理；
     * - 其他：声音频谱设备 + I2C + 可选 AMP 串口 + modelId=7 时的电平调整。
     */
    @Override
    protected void config3188() {
        // Only model 6 takes the Sphe8288 path. Every other model id falls through to the spectrum
        // device and I2C setup below.
        if (DataChip.getPlatformId() == 6) {
            // Entry 3 of the shared VIDEO_ID_MAP_PORT table is written only on this branch, before
            // the 8288 calls; other ids leave it as it was.
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        } else {
            // 打开声音频谱设备
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
            // 选择 I2C 端口
            ToolkitDev.selectI2cPort();
            // The amp link opens /dev/ttyS0, the same port the model 6 branch gives to Sphe8288.
            // The two branches never run in the same call.
            if (ampEnabled != 0) {
                // The arguments are the port path, 115200 and 1. HandlerAmp.moduleId(1) comes
                // after this call inside the same check, so the module id is set only when the amp
                // has been set up.
                ToolkitDev.setupDevAmp("/dev/ttyS0", 115200, 1);
                HandlerAmp.moduleId(1);
            }
            // The level adjustment runs after the optional amp setup, and only for model 7.
            if (DataChip.getPlatformId() == 7) {
                CmdSound3702.defChannelMapPx3FL();
            }
        }
    }

    /**
     * 模式注册时的配置：
     * - mode 名称 FYZN、版本号；
     * - 设置 unlockedFlag；
     * - 调用父类 BoardController.onModeRegistered2；
     * - 在竖屏时调整默认 fade 参数。
     */
    @Override
    void setupCustomerInfo() {
        // Name, version 100 and the unlock flag are in place before the superclass runs. The
        // portrait fade of 50/50 is written after it, so it is the value left when this method
        // returns.
        DataCustomer.sCustomerName = "FYZN";
        DataStore.sCustomerStoreFlag = 100;
        DataMain.unlockedFlag = true;
        super.setupCustomerInfo();
        if (ToolkitPlatform.isScreenPort()) {
            DataMain.sBrightDayMin = 50;
            DataMain.sBrightNightMin = 50;
        }
    }
}
