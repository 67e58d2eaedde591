/*
 * Customer XHCN: config3188 returns early for platform id 6 after the serial 8288 setup. Other
 * platforms open the spectrogram and I2C, may open the amp link, and apply the platform 7 channel
 * map. in() sets extraFlag before the base start-up and applies portrait brightness minimums after
 * it.
 */
package module.customer;

import module.amp.HandlerAmp;
import chip.DataChip;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import store.DataStore;
import util.ToolkitPlatform;

public class C_062_XHCN extends CustomerBase {
    public int serialEnabled = 0;

    @Override
    protected void config3188() {
        if (DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
            // The early return means model 6 never reaches the amp or mixer steps below.
            return;
        }

        DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
        ToolkitDev.selectI2cPort();

        // serialEnabled starts at 0, so the amp on /dev/ttyS0 at 115200 is set up only if
        // something sets the field first.
        if (serialEnabled != 0) {
            ToolkitDev.setupDevAmp("/dev/ttyS0", 115200, 1);

            // HandlerAmp.moduleId(1) is called only after setupDevAmp, in the same branch.
            HandlerAmp.moduleId(1);
        }

        // Mixer levels are adjusted for model 7 only.
        if (DataChip.getPlatformId() == 7) {
            CmdSound3702.defChannelMapPx3FL();
        }
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "XHCN";
        DataStore.sCustomerStoreFlag = 98;
        // Assigned before super.in(), so the flag is already true during the base start-up.
        DataMain.extraFlag = true;
        super.in();

        // Runs after super.register2, so on portrait screens 50 replaces whatever the base set for
        // balance and fader.
        if (ToolkitPlatform.isScreenPort()) {
            DataMain.sBrightDayMin = 50;
            DataMain.sBrightNightMin = 50;
        }
    }
}
