/*
 * Customer profile for JRJ that carries only the common chip setup and portrait brightness
 * minimums, with no extra listeners. In config3188, platform id 6 takes the serial DVD path. Other
 * ids open the spectrogram device and select the I2C port, and set up the ttyS0 amp only when
 * extraFlag is non-zero. configSofia maps video port 3 to 6 for platform type 2. in() writes the
 * name and store flag 132 before super.in(), so base code reads them.
 */
package module.customer;

import module.amp.HandlerAmp;
import module.bt.DataBt;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import store.DataStore;
import util.ToolkitPlatform;
import chip.HandlerChip;
import chip.DataChip;

/**
 * Mode "JRJ". Same chip start as PromptSourceMode, without the state watcher.
 */
public class C_084_JRJ extends CustomerBase {
    /**
     * Starts at 0, so the amp setup in onChipStart stays off until this is set nonzero.
     */
    public int extraFlag;

    public C_084_JRJ() {
        // Sets the same value Java gives an int field by default, so the amp gate starts closed.
        extraFlag = 0;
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
            ToolkitDev.selectI2cPort();
            if (extraFlag != 0) {
                ToolkitDev.setupDevAmp("/dev/ttyS0", 115200, 1);
                HandlerAmp.moduleId(1);
            }
            // Platform id 7 also gets the Px3FL channel map, after the spectrogram and I2C steps.
            if (DataChip.getPlatformId() == 7) {
                CmdSound3702.defChannelMapPx3FL();
            }
        }

        // Placed outside the platform-id branches, so portrait screens enable it on every id.
        if (ToolkitPlatform.isScreenPort()) {
            DataBt.jumpBtPageEnable = true;
        }
    }

    @Override
    protected void configSofia() {
        HandlerChip.initSofia();
        // Equivalent to testing group == 2 alone.
        if (DataChip.getPlatformType() != 1 && DataChip.getPlatformType() == 2) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }

    @Override
    public void in() {
        // Both statics precede super.in(), so the base setup runs with this identity.
        DataCustomer.sCustomerName = "JRJ";
        DataStore.sCustomerStoreFlag = 132;
        super.in();
        // Set after super.register2(), so 50 replaces anything that call assigns.
        if (ToolkitPlatform.isScreenPort()) {
            DataMain.sBrightDayMin = 50;
            DataMain.sBrightNightMin = 50;
        }
    }
}
