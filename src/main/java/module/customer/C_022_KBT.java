/*
 * Configures the "KBT" customer profile on top of CustomerBase. in() sets the customer name and
 * store flag 34 before super.in(), then registers eqTask on EventSound.NE_MODULE_ID, and out()
 * removes that same task before super.out(), so the two calls stay paired. eqTask rewrites entries
 * 0, 3 and 5 of DataSound.SB_SRC_DEF only while DataSound.sModuleId is 1. config3188 and
 * configSofia set VIDEO_ID_MAP_PORT entries and devices by platform id and platform type.
 */
package module.customer;

import module.sound.DataSound;

import chip.HandlerChip;
import chip.DataChip;
import module.sound.EventSound;
import module.sound.DataSound;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import store.DataStore;

public class C_022_KBT extends CustomerBase {
    public Runnable eqTask = new Runnable() {
        @Override
        public void run() {
            if (DataSound.sModuleId == 1) {
                // sbDefaults refers to the same array as DataSound.SB_SRC_DEF, so these writes
                // change the shared defaults directly; other module ids leave the array untouched.
                int[] sbDefaults = DataSound.SB_SRC_DEF;
                sbDefaults[0] = 10;
                sbDefaults[5] = 4;
                sbDefaults[3] = 4;
            }
        }
    };

    @Override
    public void out() {
        EventSound.NE_MODULE_ID.removeNotify(this.eqTask);
        super.out();
    }

    @Override
    protected void config3188() {
        // Platform id 6 returns early, so the spectrogram, I2C and slot 7 setup below run only for
        // other ids.
        if (DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
            return;
        }
        DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
        ToolkitDev.selectI2cPort();
        DataMain.VIDEO_ID_MAP_PORT[7] = 22;
        if (DataChip.getPlatformType() == 2) {
            ToolkitDev.setupDevDvd8202("/dev/ttyS0");
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound3702.APP_ID_MAP_CHANNEL[4] = 3;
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
        DataCustomer.sCustomerName = "KBT";
        DataStore.sCustomerStoreFlag = 34;
        super.in();
        EventSound.NE_MODULE_ID.addNotify(this.eqTask, 0);
    }
}
