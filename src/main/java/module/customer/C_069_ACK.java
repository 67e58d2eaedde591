/*
 * Customer profile that runs the common platform-id split in config3188, with spectrogramEnabled
 * gating the amp on non-6 platforms. It then sets DataBt.jumpBtPageEnable on portrait screens for
 * every platform. configSofia calls initSofia and writes entry 2 of VIDEO_ID_MAP_PORT. in() sets
 * the name, store flag 105 and DataMain.extraFlag before the superclass in(), then sets both
 * brightness minimums to 50 on portrait screens.
 */
package module.customer;

import store.DataStore;
import chip.HandlerChip;
import chip.DataChip;
import module.main.DataMain;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import util.ToolkitPlatform;
import module.bt.DataBt;
import module.amp.HandlerAmp;
import dev.DataDev;
import dev.ToolkitDev;

/**
 * Board profile registered as "ACK".
 */
public class C_069_ACK extends CustomerBase {
    /**
     * Stays 0 unless set elsewhere. While it is 0, onChipStart never opens the amplifier.
     */
    public int spectrogramEnabled = 0;

    @Override
    protected void config3188() {
        if (DataChip.getPlatformId() == 6) {
            (DataMain.VIDEO_ID_MAP_PORT)[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        } else {
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();

            if (this.spectrogramEnabled != 0) {
                ToolkitDev.setupDevAmp("/dev/ttyS0", 115200, 1);
                HandlerAmp.moduleId(1);
            }

            if (DataChip.getPlatformId() == 7)
                CmdSound3702.defChannelMapPx3FL();
        }

        // Portrait screens block mute on every model, including model 6.
        if (ToolkitPlatform.isScreenPort())
            DataBt.jumpBtPageEnable = true;
    }

    @Override
    protected void configSofia() {
        // initSofia runs before the table write, so entry 2 holds 1 when this method returns,
        // whatever initSofia stored there.
        HandlerChip.initSofia();
        (DataMain.VIDEO_ID_MAP_PORT)[2] = 1;
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "ACK";
        DataStore.sCustomerStoreFlag = 105;
        // extraFlag is raised before super.in(), so the superclass already sees it set.
        DataMain.extraFlag = true;

        super.in();
        // Portrait screens get both levels at 50. This is set after super so it wins over super's
        // values.
        if (ToolkitPlatform.isScreenPort()) {
            DataMain.sBrightDayMin = 50;
            DataMain.sBrightNightMin = 50;
        }
    }
}
