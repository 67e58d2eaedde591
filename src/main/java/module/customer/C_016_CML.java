/*
 * Configures the CML profile. in() sets the name, store flag, sound mix defaults and DeviceState
 * before the superclass entry, then rebuilds the home key queue. config3188 and configSofia remap
 * shared video and sound tables and start TPMS links by platform id or type. setImageChannel adds
 * a V2850-specific channel after the superclass choice. out() only delegates, since nothing here
 * registers a listener.
 */
package module.customer;

import bsp.BspKeyFactory;
import bsp.DataBspKey;
import store.DataStore;
import chip.HandlerChip;
import chip.DataChip;
import app.device.DeviceState;
import module.video.ImageDevice;
import module.video.V2850;
import module.main.DataMain;
import module.sound.DataSound;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import module.tpms.HandlerTpms;
import app.util.ScheduledCallbackQueue;
import dev.DataDev;
import dev.ToolkitDev;

/**
 * Board profile registered as "CML".
 */
public class C_016_CML extends CustomerBase {

    @Override
    public void out() {
        super.out();
    }

    @Override
    void setImageChannel(ImageDevice imageDevice) {
        // The superclass setting runs first, so the (5, 3) call below is the last one made in the
        // matching case.
        super.setImageChannel(imageDevice);
        // Signal (5, 3) is applied only when both the device and chipType 8 match.
        if (imageDevice instanceof V2850 && this.mChipId == 8) {
            imageDevice.setImageChannel(5, 3);
        }
    }

    @Override
    protected void config3188() {
        // Both branches set sourceSlots[7] to 22. Model 6 also rewrites the table entries and
        // switches to scene 4. Other models open TPMS on ttyS0 at 19200.
        if (DataChip.getPlatformId() == 6) {
            (DataMain.VIDEO_ID_MAP_PORT)[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
            (DataMain.VIDEO_ID_MAP_PORT)[7] = 22;
            (CmdSound8288.APP_ID_MAP_VIDEO)[6] = 3;
            (DataMain.VIDEO_ID_MAP_PORT)[5] = 2;
            (CmdSound8288.APP_ID_MAP_STATE)[14] = 5;
            (CmdSound8288.APP_ID_MAP_VIDEO)[14] = 2;
            // Model 6 passes 4 to HandlerTpms.tpmsId and opens no TPMS serial port here.
            HandlerTpms.tpmsId(4);
        } else {
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
            (DataMain.VIDEO_ID_MAP_PORT)[7] = 22;
            ToolkitDev.setupTpmsDevice("/dev/ttyS0", 19200, 2);
        }
    }

    @Override
    protected void configSofia() {
        HandlerChip.initSofia();
        // Group 1 opens TPMS on ttyS1 at 9600 and copies levels[7] into levels[6]. Group 2 only
        // remaps slot 3.
        if (DataChip.getPlatformType() == 1) {
            (DataMain.VIDEO_ID_MAP_PORT)[7] = 22;
            ToolkitDev.setupTpmsDevice("/dev/ttyS1", 9600, 9);
            // levels aliases the shared static table, so the copy below changes CmdSound3702 state
            // for every user of it. Platform types other than 1 or 2 change nothing after
            // initSofia.
            int[] levels = CmdSound3702.APP_ID_MAP_CHANNEL;
            levels[6] = levels[7];
        } else if (DataChip.getPlatformType() == 2) {
            (DataMain.VIDEO_ID_MAP_PORT)[3] = 6;
        }
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "CML";
        DataStore.sCustomerStoreFlag = 22;
        // Both mix defaults are 20 and are set before super.in(), so they are in place while the
        // superclass entry runs.
        DataSound.sNonNaviMixPercentDef = 20;
        DataSound.sBackcarPercentDef = 20;
        DeviceState.state = 0;

        super.in();
        // The queue is cleared after super so that only these two handlers remain queued. The
        // screen handler runs at -500 and the voice handler at 1500.
        ScheduledCallbackQueue queue = DataBspKey.EHQ_KEY_HOME;
        queue.clearEventHandler();
        queue.addEventHandler(BspKeyFactory.home(), -500);
        queue.addEventHandler(BspKeyFactory.getVoiceHandler(), 1500);
    }
}
