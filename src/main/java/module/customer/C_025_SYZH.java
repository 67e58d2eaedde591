package module.customer;

import module.sound.DataSound;

import store.DataStore;
import chip.HandlerChip;
import chip.DataChip;
import module.main.DataMain;
import app.sound.EqChannels;
import app.sound.EqState;
import app.sound.EqTables;
import app.sound.MixerControl;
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
        EqChannels.timerA.addNotify(updateTask, 0) ;
    }


    @Override
    public void out() {
        // Cancels the task scheduled in register2().
        EqChannels.timerA.removeNotify(updateTask) ;
        super.out();
    }

    /**
     * In mode 1 on model 8 or 11, levels 12 and 13 copy level 7. Mode 2 forces both secondary
     * entries to 3. Other modes change nothing.
     */
    public Runnable updateTask = new Runnable() {
        public void run() {
            switch (DataSound.sModuleId) {
                case 1: {
                    if (DataChip.getPlatformId() == 8 || DataChip.getPlatformId() == 11) {
                        MixerControl.levels[12] = MixerControl.levels[7];
                        MixerControl.levels[13] = MixerControl.levels[7];
                    }
                    break;
                }
                case 2: {
                    EqTables.secondaryTable[12] = 3;
                    EqTables.secondaryTable[13] = 3;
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
            EqTables.resetBankA() ;
            EqTables.loadLookupC() ;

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
            ToolkitDev.setupTpmsDevice("/dev/ttyS1" , 19200 , 5);
        } else if (modeType == 2) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }
}
