/*
 * Customer profile for XWH: the common chip setup plus a rebuilt key handler queue. config3188
 * picks the serial DVD path for platform id 6. Other ids get the spectrogram device, the I2C port
 * and an optional amp. configSofia sets video port 3 only for platform type 2. in() sets the name
 * and store flag 133, runs super.in() and applies portrait brightness minimums. It then clears
 * DataBspKey.EHQ_KEY_POWER and adds the navi and temp handlers with priorities -500 and 2000.
 */
package module.customer;

import bsp.BspKeyFactory;
import bsp.DataBspKey;
import module.bt.DataBt;
import store.DataStore;
import chip.HandlerChip;
import chip.DataChip;
import module.amp.HandlerAmp;
import module.main.DataMain;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import app.util.ScheduledCallbackQueue;
import util.ToolkitPlatform;
import dev.DataDev;
import dev.ToolkitDev;

public class C_085_XWH extends CustomerBase {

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
            // The amp on ttyS0 is set up only while serialEnabled is nonzero. That field starts at
            // 0.
            if (serialEnabled != 0) {
                ToolkitDev.setupDevAmp("/dev/ttyS0", 115200, 1);
                HandlerAmp.moduleId(1);
            }
            // Platform id 7 additionally gets the Px3FL channel map.
            if (DataChip.getPlatformId() == 7) {
                CmdSound3702.defChannelMapPx3FL();
            }
        }
        // Portrait blocks mute for every model, including model 6.
        if (ToolkitPlatform.isScreenPort()) {
            DataBt.jumpBtPageEnable = true;
        }
    }

    /**
     * Declared below config3188, but as an instance field it is 0 from construction, before any
     * method reads it.
     */
    public int serialEnabled = 0;

    @Override
    protected void configSofia() {
        HandlerChip.initSofia();
        // Type 1 does nothing here. This branch only keeps type 1 out of the type 2 case.
        if (DataChip.getPlatformType() == 1) {
        } else if (DataChip.getPlatformType() == 2) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "XWH";
        // Written before super.in(), so base setup reads this customer's name and flag.
        DataStore.sCustomerStoreFlag = 133;
        super.in();
        if (ToolkitPlatform.isScreenPort()) {
            DataMain.sBrightDayMin = 50;
            DataMain.sBrightNightMin = 50;
        }
        // cancelAll() runs first, so handlers queued earlier are dropped before the navi and temp
        // handlers are scheduled.
        ScheduledCallbackQueue queue = DataBspKey.EHQ_KEY_POWER;
        queue.clearEventHandler();
        queue.addEventHandler(BspKeyFactory.getNaviHandler(), -500);
        queue.addEventHandler(BspKeyFactory.getTempHandler(), 2000);
    }
}
