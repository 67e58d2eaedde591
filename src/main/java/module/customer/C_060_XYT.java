/*
 * Customer XYT ties sound and video settings to runtime events. config3188 and configSofia
 * register deferred video-port checks keyed on phaseOn. config3188 also saves the 3702 bass and
 * treble steps so that out() can restore them. in() sets flags, fixes both brightness minimums at
 * 120, and subscribes the two watcher fields to module-id and GPS-speed events. out() removes
 * those same subscriptions.
 */
package module.customer;

import module.sound.DataSound;

import bsp.DataBsp;
import module.bt.DataBt;
import store.DataStore;
import chip.HandlerChip;
import chip.DataChip;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import module.sound.EventSound;
import module.sound.DataSound;
import module.sound.CmdSound8288;
import module.sound.C3702;
import util.EventUtil;
import util.ToolkitPlatform;
import dev.DataDev;
import dev.ToolkitDev;
import module.sound.CmdSound3702;

public class C_060_XYT extends CustomerBase {

    public static final int[] effectLevels = new int[37];

    @Override
    public void out() {
        // The base teardown runs before the steps are restored and the watchers are removed.
        super.out();
        // Restores the step values saved in onChipStart(). Model 6 does not save them, so on that
        // model nothing is written back.
        if (stepsSaved) {
            C3702.bassStep = savedMode;
            C3702.trebleStep = savedVolume;
        }
        // Removal uses the current field values. effectWatcher and modeWatcher must still hold the
        // instances registered in in(), or those registrations stay active.
        EventSound.NE_MODULE_ID.removeNotify(this.effectWatcher);
        EventUtil.NE_GPS_SPEED.removeNotify(this.modeWatcher);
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
            // The OBD link at 38400 baud is opened only in landscape.
            if (!ToolkitPlatform.isScreenPort()) {
                ToolkitDev.setupObdDevice("/dev/ttyS0", 38400, 4);
            }
            // savedMode takes bassStep and savedVolume takes trebleStep, and out() restores each
            // to the same field. The pairing must stay matched if either line changes.
            savedMode = C3702.bassStep;
            C3702.bassStep = 5;
            savedVolume = C3702.trebleStep;
            C3702.trebleStep = 8;
            stepsSaved = true;
            // phaseOn is read when the task runs, not when it is posted. The level is 23 if
            // phaseOn is 1 and 1 otherwise.
            EventMain.NE_VIDEO_PORT_REQUEST.addNotify(new Runnable() {
                public void run() {
                    if (DataMain.phaseOn == 1) {
                        DataMain.VIDEO_ID_MAP_PORT[1] = 23;
                    } else {
                        DataMain.VIDEO_ID_MAP_PORT[1] = 1;
                    }
                }
            }, 1);
            // These zero minimums apply only on portrait screens on platforms other than 6. in()
            // writes 120 to both after super.in(), so whichever of the two runs last decides the
            // value.
            if (ToolkitPlatform.isScreenPort()) {
                DataMain.sBrightDayMin = 0;
                DataMain.sBrightNightMin = 0;
            }
        }
    }

    /**
     * Written only by config3188. Both keep their default of 0 until the branch for platforms
     * other than 6 runs.
     */
    public int savedVolume;
    public int savedMode;
    private boolean stepsSaved;

    @Override
    protected void configSofia() {
        HandlerChip.initSofia();
        if (DataChip.getPlatformType() == 1) {
            // Type 1 opens the OBD link on /dev/ttyS1, while config3188 uses /dev/ttyS0.
            DataMain.VIDEO_ID_MAP_PORT[7] = 22;
            if (!ToolkitPlatform.isScreenPort()) {
                ToolkitDev.setupObdDevice("/dev/ttyS1", 38400, 4);
            }
            // Same deferred check as in onChipStart(), but with phase on this sets 26 instead of
            // 23.
            EventMain.NE_VIDEO_PORT_REQUEST.addNotify(new Runnable() {
                public void run() {
                    if (DataMain.phaseOn == 1) {
                        DataMain.VIDEO_ID_MAP_PORT[1] = 26;
                    } else {
                        DataMain.VIDEO_ID_MAP_PORT[1] = 1;
                    }
                }
            }, 1);
        } else if (DataChip.getPlatformType() == 2) {
            // Types other than 1 and 2 only run HandlerChip.initSofia().
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "XYT";
        DataStore.sCustomerStoreFlag = 96;
        // tuned and wideMode are set before super.in(), so the base start-up already sees them as
        // true.
        DataMain.tuned = true;
        DataMain.wideMode = true;
        // statusFlag is set only when uiId is not 2 and the chip code is not 4. It is set before
        // super.register2().
        if (DataCustomer.sCustomerUIId != 2 && DataChip.getChipId() != 4) {
            DataBsp.sMcuOnByTouchDef = 1;
        }
        super.in();
        // Both limits are set after super.register2(), so they replace whatever it left.
        DataMain.sBrightNightMin = 120;
        DataMain.sBrightDayMin = 120;
        DataBt.sKeyPhoneHandle = 1;
        EventSound.NE_MODULE_ID.addNotify(this.effectWatcher, 0);
        EventUtil.NE_GPS_SPEED.addNotify(this.modeWatcher, 0);
    }

    /**
     * Runs on each GPS speed notification. When the chip id or either flag does not match, it
     * leaves the filter mode unchanged.
     */
    public Runnable modeWatcher = new Runnable() {
        public void run() {
            // Acts only with chip code 3 and both modeOn and phaseOn at 1. GPS speed 41 and above
            // selects filter mode 0, and 40 and below selects 1.
            if (DataChip.getChipId() == 3 && DataMain.modeOn == 1 && DataMain.phaseOn == 1) {
                if (DataMain.sGpsSpeed > 40) {
                    HandlerMain.setFilterMode(0);
                } else {
                    HandlerMain.setFilterMode(1);
                }
            }
        }
    };
    /**
     * Runs on each module-id notification. Slots the current case does not write keep their
     * earlier values. For example, after module 1 and then module 2, slots 2, 3 and 7 still hold
     * 7, 8 and 7 from module 1.
     */
    public Runnable effectWatcher = new Runnable() {
        public void run() {
            switch (DataSound.sModuleId) {
                // Mode 1 writes six indices, mode 2 writes three, and any other mode leaves
                // startTable unchanged.
                case 1:
                    DataSound.SB_SRC_DEF[0] = 8;
                    DataSound.SB_SRC_DEF[5] = 4;
                    DataSound.SB_SRC_DEF[3] = 8;
                    DataSound.SB_SRC_DEF[7] = 7;
                    DataSound.SB_SRC_DEF[6] = 7;
                    DataSound.SB_SRC_DEF[2] = 7;
                    return;
                case 2:
                    DataSound.SB_SRC_DEF[0] = 7;
                    DataSound.SB_SRC_DEF[5] = 3;
                    DataSound.SB_SRC_DEF[6] = 4;
                    return;
                default:
                    return;
            }
        }
    };
}
