/*
 * Configures the "SYZH" customer profile. in() sets the name and store flag 37, calls super.in(),
 * then registers updateTask on EventSound.NE_MODULE_ID, and out() removes it before super.out().
 * For module id 1 on platform ids 8 and 11, updateTask copies entry 7 of
 * CmdSound3702.APP_ID_MAP_CHANNEL into entries 12 and 13. For module id 2 it sets entries 12 and
 * 13 of CmdSound8288.APP_ID_MAP_CHANNEL to 3. config3188 and configSofia set up TPMS devices and
 * video port entries by platform id and type.
 */
package module.customer;

import module.sound.DataSound;

import store.DataStore;
import chip.HandlerChip;
import chip.DataChip;
import module.main.DataMain;
import module.sound.EventSound;
import module.sound.DataSound;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import dev.DataDev;
import dev.ToolkitDev;

public class C_025_SYZH extends CustomerBase {


    @Override
    public void in() {
        // Set before super.register2() so anything the base registration reads from ModeState and
        // DataStore already holds this board's values.
        DataCustomer.sCustomerName = "SYZH" ;
        DataStore.sCustomerStoreFlag = 37 ;
        super.in();
        // Scheduled with no delay. unregisterListeners() cancels the same task, so keep the two
        // calls paired.
        EventSound.NE_MODULE_ID.addNotify(updateTask, 0) ;
    }


    @Override
    public void out() {
        // Cancels the task scheduled in register2().
        EventSound.NE_MODULE_ID.removeNotify(updateTask) ;
        super.out();
    }

    /**
     * In mode 1 on model 8 or 11, levels 12 and 13 copy level 7. Mode 2 forces both secondary
     * entries to 3. Other modes change nothing.
     */
    public Runnable updateTask = new Runnable() {
        public void run() {
            // Case 1 writes the APP_ID_MAP_CHANNEL of CmdSound3702, while case 2 writes the one of
            // CmdSound8288.
            switch (DataSound.sModuleId) {
                case 1: {
                    if (DataChip.getPlatformId() == 8 || DataChip.getPlatformId() == 11) {
                        // Example: if entry 7 holds 5, entries 12 and 13 become 5. A later change
                        // to entry 7 reaches them only on the next module-id notification.
                        CmdSound3702.APP_ID_MAP_CHANNEL[12] = CmdSound3702.APP_ID_MAP_CHANNEL[7];
                        CmdSound3702.APP_ID_MAP_CHANNEL[13] = CmdSound3702.APP_ID_MAP_CHANNEL[7];
                    }
                    break;
                }
                case 2: {
                    CmdSound8288.APP_ID_MAP_CHANNEL[12] = 3;
                    CmdSound8288.APP_ID_MAP_CHANNEL[13] = 3;
                    break;
                }
            }
        }
    };


    @Override
    protected void config3188() {
        // Model 6 uses the Sphe8288 device on ttyS0. Every other model gets a TPMS device on ttyS0
        // at 19200 instead.
        int chipCode = DataChip.getPlatformId();
        if (chipCode == 6) {

            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.cfgFor5008() ;
            CmdSound8288.defVolTable5008() ;

            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        } else {
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram") ;
            ToolkitDev.selectI2cPort();
            ToolkitDev.setupTpmsDevice("/dev/ttyS0" , 19200 , 2);
        }
    }

    @Override
    protected void configSofia() {
        HandlerChip.initSofia() ;

        // Group 1 adds a second TPMS device on ttyS1.
        int modeType = DataChip.getPlatformType();
        if (modeType == 1) {
            // Type 1 gets this ttyS1 TPMS device in addition to any ttyS0 device that config3188
            // set up; type 2 instead maps video port entry 3 to 6.
            ToolkitDev.setupTpmsDevice("/dev/ttyS1" , 19200 , 5);
        } else if (modeType == 2) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }
}
