/*
 * Customer profile "YG" that, before the inherited in(), fills the source default table with 5 and
 * sets brightness minimums of 95 day and 76 night. After it, the profile listens for sound module
 * id changes to apply mode 1 presets. config3188 and configSofia adjust port map slots per
 * platform id and type, and out() removes the same listener instance.
 */
package module.customer;

import module.sound.DataSound;

import bsp.DataBsp;
import store.DataStore;
import chip.DataChip;
import module.main.DataMain;
import module.sound.EventSound;
import module.sound.DataSound;
import module.sound.CmdSound8288;
import dev.DataDev;
import dev.ToolkitDev;

public class C_004_YG extends CustomerBase {

    public Runnable modeRunnable = new Runnable() {
        @Override
        public void run() {
            // Only activeMode 1 changes the table. Chip code 4 sets slots 0, 5 and 6, and other
            // chips set only slot 0.
            if (DataSound.sModuleId == 1) {
                // Starting from the fill in in(), chip 4 in mode 1 leaves slots 0 to 6 as 12, 5,
                // 5, 5, 5, 1, 3; other chips set slot 0 to 8 and leave the rest at 5, assuming
                // nothing else wrote them.
                if (DataChip.getChipId() == 4) {
                    DataSound.SB_SRC_DEF[0] = 12;
                    DataSound.SB_SRC_DEF[5] = 1;
                    DataSound.SB_SRC_DEF[6] = 3;
                } else {
                    DataSound.SB_SRC_DEF[0] = 8;
                }
            }
        }
    };

    @Override
    public void out() {
        super.out();
        EventSound.NE_MODULE_ID.removeNotify(this.modeRunnable);
    }

    @Override
    protected void config3188() {
        if (DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
            return;
        }
        DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
        ToolkitDev.selectI2cPort();
        // Non-6 models set state code 7 to 22. Model 6 returns before this line.
        DataMain.VIDEO_ID_MAP_PORT[7] = 22;
    }

    @Override
    protected void configSofia() {
        // super.configSofia() runs first, so the slot writes below replace what it set for slots 7
        // and 3.
        super.configSofia();
        if (DataChip.getPlatformType() == 1) {
            // Group 1 sets state code 7 to 22 again after the inherited startup.
            DataMain.VIDEO_ID_MAP_PORT[7] = 22;
        } else if (DataChip.getPlatformType() == 2) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "YG";
        DataStore.sCustomerStoreFlag = 4;
        DataMain.sleepAllowed = false;
        DataBsp.sMcuOnByTouchDef = 1;
        // Slots 0 to 47 are filled with 5 before super.register2, so startTable needs at least 48
        // entries. The timer runnable later overwrites some of them in mode 1.
        for (int i = 0; i < 48; i++) {
            DataSound.SB_SRC_DEF[i] = 5;
        }
        // The limits and flags are set before super.register2 runs.
        DataMain.sBrightDayMin = 95;
        DataMain.sBrightNightMin = 76;
        super.in();
        // Added after the inherited in(), so the table fill above is in place before the first
        // module id change rewrites any slot.
        EventSound.NE_MODULE_ID.addNotify(this.modeRunnable, 0);
    }
}
