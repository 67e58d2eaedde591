/*
 * Customer profile whose config3188 has the same platform-id split as the FYZN profile. Id 6
 * configures the 8288 path on /dev/ttyS0. Other ids open the spectrum device, select I2C,
 * optionally set up the amp and run the 3702 channel map for id 7. setupCustomerInfo sets the name
 * and store flag 102 before calling the superclass, then sets both brightness minimums to 50 on
 * portrait screens.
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
 * 模式F（代码 KYA）
 *
 * 与模式A相同，仅 modeName 与版本号不同：
 * - 竖屏时 fadeFront/fadeRear 统一 50。
 */
public class C_065_KYA extends CustomerBase {

    /**
     * Any non-zero value turns on the amp setup on the non-6 branch of config3188; it starts at 0
     * and nothing in this class changes it.
     */
    public int ampEnabled = 0;

    /**
     * The chip setup is identical to mode A, including /dev/ttyS0 being used by both the Sphe8288
     * path and the amp path.
     */
    @Override
    protected void config3188() {
        if (DataChip.getPlatformId() == 6) {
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
            if (DataChip.getPlatformId() == 7) {
                CmdSound3702.defChannelMapPx3FL();
            }
        }
    }

    @Override
    void setupCustomerInfo() {
        // Only the name and version 102 differ from mode A. The portrait fade of 50/50 is written
        // after the superclass, so it remains.
        DataCustomer.sCustomerName = "KYA";
        DataStore.sCustomerStoreFlag = 102;
        DataMain.unlockedFlag = true;
        super.setupCustomerInfo();
        if (ToolkitPlatform.isScreenPort()) {
            DataMain.sBrightDayMin = 50;
            DataMain.sBrightNightMin = 50;
        }
    }
}
