/*
 * Configures the JKD profile: in() sets the name, store flag 152 and clears radioFlag before the
 * base in(), then subscribes eqTask to module-id changes, and out() removes it after the base
 * out(). config3188 and configSofia adjust video port mapping and sound devices by platform.
 */
package module.customer;

import module.sound.DataSound;

import chip.DataChip;
import module.sound.EventSound;
import module.sound.DataSound;
import module.sound.CmdSound8288;
import module.radio.DataRadio;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import store.DataStore;

public class C_098_JKD extends CustomerBase {
    /**
     * Writes into the shared DataSound arrays in place: for module id 1 the defaults at indices 0,
     * 3, 5 and 6 become 18, 6, 4 and 4 and the maximum at index 0 becomes 20; other ids change
     * nothing.
     */
    public Runnable eqTask = new Runnable() {
        @Override
        public void run() {
            if (DataSound.sModuleId == 1) {
                int[] sbDefaults = DataSound.SB_SRC_DEF;
                sbDefaults[0] = 18;
                DataSound.SB_SRC_MAX[0] = 20;
                sbDefaults[3] = 6;
                sbDefaults[5] = 4;
                sbDefaults[6] = 4;
            }
        }
    };

    @Override
    public void out() {
        super.out();
        EventSound.NE_MODULE_ID.removeNotify(this.eqTask);
    }

    @Override
    protected void config3188() {
        // Platform 6 configures CmdSound8288, opens the DVD serial device and marks serialReady,
        // then returns before the spectrogram and I2C setup that every other platform gets.
        if (DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
            DataMain.serialReady = true;
            return;
        }
        DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
        ToolkitDev.selectI2cPort();
    }

    @Override
    protected void configSofia() {
        super.configSofia();
        if (DataChip.getPlatformType() == 1) {
            DataMain.VIDEO_ID_MAP_PORT[7] = 22;
        } else if (DataChip.getPlatformType() == 2) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "JKD";
        DataStore.sCustomerStoreFlag = 152;
        DataRadio.radioFlag = false;
        super.in();
        EventSound.NE_MODULE_ID.addNotify(this.eqTask, 0);
    }
}
