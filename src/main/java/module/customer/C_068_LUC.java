/*
 * Customer profile that, besides the usual chip setup, listens for changes of the sound module id
 * and rewrites the shared DataSound.SB_SRC_DEF defaults to match. in() registers levelWatcher with
 * EventSound.NE_MODULE_ID after the superclass in(), and out() removes it after the superclass
 * out(). The two calls therefore pair up: an in() without a later out() leaves the watcher
 * registered. config3188 zeroes the brightness minimums on portrait screens for non-6 platforms,
 * and configSofia sets one VIDEO_ID_MAP_PORT entry chosen by platform type.
 */
package module.customer;

import module.sound.DataSound;

import bsp.DataBsp;
import chip.HandlerChip;
import chip.DataChip;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import module.sound.EventSound;
import module.sound.DataSound;
import module.sound.CmdSound8288;
import store.DataStore;
import util.ToolkitPlatform;

public class C_068_LUC extends CustomerBase {

    public static final int[] levelTable = new int[37];

    /**
     * Mode 1 and mode 2 write different start-table entries. Other modes leave the table
     * unchanged.
     */
    public Runnable levelWatcher = new Runnable() {
        @Override
        public void run() {
            // The current module id is read on every run. With mode 2, entries 0, 5 and 6 become
            // 7, 3 and 4. With mode 1, entries 0, 2, 3, 5, 6 and 7 become 8, 7, 8, 4, 7 and 7.
            // Entries not named keep their values, so going from 1 to 2 leaves entries 2, 3 and 7
            // as mode 1 wrote them.
            int mode = DataSound.sModuleId;
            if (mode != 1) {
                if (mode == 2) {
                    int[] sbDefaults = DataSound.SB_SRC_DEF;
                    sbDefaults[0] = 7;
                    sbDefaults[5] = 3;
                    sbDefaults[6] = 4;
                }
            } else {
                int[] sbDefaults = DataSound.SB_SRC_DEF;
                sbDefaults[0] = 8;
                sbDefaults[5] = 4;
                sbDefaults[3] = 8;
                sbDefaults[7] = 7;
                sbDefaults[6] = 7;
                sbDefaults[2] = 7;
            }
        }
    };

    @Override
    public void out() {
        // The base unregister runs before the watcher is removed.
        super.out();
        EventSound.NE_MODULE_ID.removeNotify(levelWatcher);
    }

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
            // Only non-model-6 portrait screens set both limits to 0 here.
            if (ToolkitPlatform.isScreenPort()) {
                DataMain.sBrightDayMin = 0;
                DataMain.sBrightNightMin = 0;
            }
        }
    }

    @Override
    protected void configSofia() {
        HandlerChip.initSofia();
        // Platform type 1 writes entry 7 and type 2 writes entry 3 of VIDEO_ID_MAP_PORT. Any other
        // type leaves the table as initSofia left it.
        if (DataChip.getPlatformType() == 1) {
            DataMain.VIDEO_ID_MAP_PORT[7] = 22;
        } else if (DataChip.getPlatformType() == 2) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "LUC";
        DataStore.sCustomerStoreFlag = 104;
        // statusFlag is set before super.register2() runs.
        DataBsp.sMcuOnByTouchDef = 1;
        // The watcher is registered only after this returns, so a module-id change made while the
        // superclass in() runs does not reach levelWatcher.
        super.in();
        // Removed in unregisterListeners.
        EventSound.NE_MODULE_ID.addNotify(levelWatcher, 0);
    }
}
