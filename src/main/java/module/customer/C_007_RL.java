/*
 * Customer profile that names the device "RUL", sets store flag 7 and, for sound module 1, changes
 * default source slot 6 to 1. in() sets these globals and fadeReady, runs the base entry, and then
 * subscribes effectWatcher to module-id notifications. out() runs the base exit and unsubscribes
 * it. config3188 and configSofia override CustomerBase hooks and fill VIDEO_ID_MAP_PORT entries by
 * platform id or type. Platform id 6 also configures the 8288 sound path on /dev/ttyS0 and sets
 * entry 14 of its three maps.
 */
package module.customer;

import module.sound.DataSound;

import chip.HandlerChip;
import chip.DataChip;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.sound.EventSound;
import module.sound.DataSound;
import module.sound.CmdSound8288;
import store.DataStore;
import dev.DataDev;
import dev.ToolkitDev;

public class C_007_RL extends CustomerBase {

    @Override
    public void out() {
        super.out();
        // Passes the same effectWatcher instance that in() registered, so registration and removal
        // stay paired.
        EventSound.NE_MODULE_ID.removeNotify(this.effectWatcher);
    }


    @Override
    protected void config3188() {
        // On model 6, entry 14 of the three tables is written after the reset, load and device
        // setup, so these are the last values written here.
        if (DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
            CmdSound8288.APP_ID_MAP_STATE[14] = 2;
            CmdSound8288.APP_ID_MAP_CHANNEL[14] = 2;
            CmdSound8288.APP_ID_MAP_VIDEO[14] = 3;
        } else {
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
            // The levels for channels 5 and 7 match what onStartupReady() sets for model group 1.
            DataMain.VIDEO_ID_MAP_PORT[5] = 6;
            DataMain.VIDEO_ID_MAP_PORT[7] = 22;
            DataDvd.timeMode=0;
        }
    }

    @Override
    protected void configSofia() {
        HandlerChip.initSofia();
        // Platform type 1 writes entries 5 and 7, and type 2 writes entry 3. Any other type leaves
        // the table as initSofia left it.
        if (DataChip.getPlatformType() == 1) {
            DataMain.VIDEO_ID_MAP_PORT[5] = 6;
            DataMain.VIDEO_ID_MAP_PORT[7] = 22;
        } else if (DataChip.getPlatformType() == 2) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "RUL";
        DataStore.sCustomerStoreFlag = 7;
        // fadeReady is set before super.register2(), so it is already true when that runs.
        DataMain.fadeReady = true;
        super.in();
        EventSound.NE_MODULE_ID.addNotify(this.effectWatcher, 0);
    }

    /**
     * Held in a field so that in() and out() add and remove the very same instance.
     */
    public Runnable effectWatcher = new Runnable() {
        public void run() {
            // Only mode 1 changes startTable, and only at index 6.
            switch (DataSound.sModuleId) {
                case 1:
                    DataSound.SB_SRC_DEF[6] = 1;
                    return;
                default:
                    return;
            }
        }
    };
}
