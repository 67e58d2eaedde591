/*
 * Configures the GMI profile. in() sets the name, store flag and day and night brightness minimums
 * before the superclass entry. It then subscribes eqTask to EventSound.NE_MODULE_ID and, on chip
 * id 4, lowers the non-navigation mix default. out() removes eqTask after the superclass teardown.
 */
package module.customer;

import module.sound.DataSound;

import chip.HandlerChip;
import chip.DataChip;
import module.sound.EventSound;
import module.sound.DataSound;
import module.sound.CmdSound8288;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import store.DataStore;

public class C_020_GM extends CustomerBase {
    public Runnable eqTask = new Runnable() {
        @Override
        public void run() {
            // Unlike the other profiles this triggers on sModuleId 3, setting SB_SRC_DEF entries
            // 0, 5 and 6 to 9, 7 and 8.
            if (DataSound.sModuleId == 3) {
                int[] sbDefaults = DataSound.SB_SRC_DEF;
                sbDefaults[0] = 9;
                sbDefaults[5] = 7;
                sbDefaults[6] = 8;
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
        if (DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
            // The early return keeps platform 6 from also opening the spectrum device below.
            return;
        }
        DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
        ToolkitDev.selectI2cPort();
        DataMain.VIDEO_ID_MAP_PORT[7] = 22;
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
        DataCustomer.sCustomerName = "GMI";
        DataStore.sCustomerStoreFlag = 32;
        DataMain.sBrightDayMin = 80;
        DataMain.sBrightNightMin = 40;
        super.in();
        EventSound.NE_MODULE_ID.addNotify(this.eqTask, 0);
        if (DataChip.getChipId() == 4) {
            // Set after super.in(), so on chip 4 this 15 is the value left even if the superclass
            // entry assigned one.
            DataSound.sNonNaviMixPercentDef = 15;
        }
    }
}
