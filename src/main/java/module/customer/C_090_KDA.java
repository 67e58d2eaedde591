/*
 * Customer profile for KDA, store flag 137, with unlockedFlag turned on. Its config3188 is the
 * same platform split as the neighbouring profiles, gated on ampEnabled. Identity is set in
 * setupCustomerInfo rather than in(). configSofia is not overridden, so the base class handles
 * Sofia platforms.
 */
package module.customer;

import module.amp.HandlerAmp;
import module.bt.DataBt;
import store.DataStore;
import chip.DataChip;
import module.main.DataMain;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import util.ToolkitPlatform;
import dev.DataDev;
import dev.ToolkitDev;

/**
 * 模式B（代码 KDA）
 *
 * 与模式A非常类似：
 * - onChipStart 中根据 modelId 区分 6 与其他；
 * - 在 onChipStart 末尾竖屏时设置 DataBt.jumpBtPageEnable；
 * - onModeRegistered2 中设置 modeName="KDA"、版本号、unlockedFlag、调用父类、
 *   并在竖屏时调整 fade 参数。
 */
public class C_090_KDA extends CustomerBase {

    /**
     * Public and starting at 0; read only in config3188, where a nonzero value opens the amp on
     * /dev/ttyS0 at 115200 with module id 1.
     */
    public int ampEnabled = 0;

    /**
     * The chip setup matches mode A. The portrait mute block below runs after either branch, so it
     * applies to model 6 too.
     */
    @Override
    protected void config3188() {
        if (DataChip.getPlatformId() == 6) {
            // The id 6 branch writes 6 to entry 3 of VIDEO_ID_MAP_PORT.
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        } else {
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
            if (ampEnabled != 0) {
                ToolkitDev.setupDevAmp("/dev/ttyS0", 115200, 1);
                HandlerAmp.moduleId(1);
            }
            // Platform id 7 also calls defChannelMapPx3FL; other non-6 ids skip it.
            if (DataChip.getPlatformId() == 7) {
                CmdSound3702.defChannelMapPx3FL();
            }
        }

        // 竖屏时设置 DataBt.jumpBtPageEnable
        if (ToolkitPlatform.isScreenPort()) {
            // This is set only in portrait. In landscape the flag is left as it was, not cleared.
            DataBt.jumpBtPageEnable = true;
        }
    }

    @Override
    void setupCustomerInfo() {
        // Version 137 and the unlock flag are set before the superclass runs. The portrait fade of
        // 50/50 is written after it, so it is what remains.
        DataCustomer.sCustomerName = "KDA";
        DataStore.sCustomerStoreFlag = 137;
        DataMain.unlockedFlag = true;
        super.setupCustomerInfo();
        if (ToolkitPlatform.isScreenPort()) {
            DataMain.sBrightDayMin = 50;
            DataMain.sBrightNightMin = 50;
        }
    }
}
