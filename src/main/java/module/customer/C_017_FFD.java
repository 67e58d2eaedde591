/*
 * Configures the FFD profile. in() sets the name, store flag and defaultLevel, runs the superclass
 * entry, subscribes spectrumTask to EventSound.NE_MODULE_ID and replaces the power key handlers.
 * out() unsubscribes the task before the superclass teardown. config3188 and configSofia remap
 * video port slot 7 or 3 depending on the platform.
 */
package module.customer;

import bsp.DataBspKey;
import bsp.BspKeyFactory;
import chip.HandlerChip;
import chip.DataChip;
import store.DataStore;
import module.main.DataMain;
import module.sound.EventSound;
import app.sound.EqState;
import module.sound.CmdSound8288;
import app.util.ScheduledCallbackQueue;
import dev.DataDev;
import dev.ToolkitDev;
import module.sound.DataSound;

/**
 * Board variant "FFD" - generic board controller with spectrum support.
 */
public class C_017_FFD extends CustomerBase {

    /**
     * When sModuleId is 1, sets SB_SRC_DEF entries 2 and 7 to 10. Other ids leave the table as it
     * is, and nothing resets these entries later.
     */
    public Runnable spectrumTask = new Runnable() {

        @Override
        public void run() {
            if (DataSound.sModuleId == 1) {
                DataSound.SB_SRC_DEF[2] = 10;
                DataSound.SB_SRC_DEF[7] = 10;
            }
        }
    };

    @Override
    public void out() {
        EventSound.NE_MODULE_ID.removeNotify(spectrumTask);
        super.out();
    }

    @Override
    protected void config3188() {
        // The test is the reverse of the other profiles: non-6 platforms get the spectrum device
        // and slot 7 set to 22.
        if (DataChip.getPlatformId() != 6) {
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
            DataMain.VIDEO_ID_MAP_PORT[7] = 22;
        } else {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        }
    }

    @Override
    protected void configSofia() {
        HandlerChip.initSofia();
        if (DataChip.getPlatformType() == 1) {
            DataMain.VIDEO_ID_MAP_PORT[7] = 22;
        } else if (DataChip.getPlatformType() == 2) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "FFD";
        DataStore.sCustomerStoreFlag = 23;
        DataSound.defaultLevel = 10;
        super.in();
        EventSound.NE_MODULE_ID.addNotify(spectrumTask, 0);
        // Despite its name this is the power key queue. Clearing it first leaves only the
        // navigation handler at -500 and the source switch handler at 2000.
        ScheduledCallbackQueue emptyReceiver = DataBspKey.EHQ_KEY_POWER;
        emptyReceiver.clearEventHandler();
        emptyReceiver.addEventHandler(BspKeyFactory.getNaviHandler(), -500);
        emptyReceiver.addEventHandler(BspKeyFactory.getSourceSwitchHandler(), 2000);
    }
}
