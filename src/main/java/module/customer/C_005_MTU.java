/*
 * Customer profile "MT" that sets up OBD devices and video port listeners per platform and
 * replaces the 3702 bass and treble steps on non-6 ids. It also watches sound module id and GPS
 * speed. in() sets startup flags before the inherited in() and adds both watchers after it. out()
 * removes them and restores the saved steps when config3188 stored them.
 */
package module.customer;

import module.sound.DataSound;

import bsp.DataBsp;
import module.bt.DataBt;
import module.sound.EventSound;
import module.sound.DataSound;
import module.sound.CmdSound8288;
import module.sound.C3702;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import store.DataStore;
import util.EventUtil;
import util.ToolkitPlatform;
import chip.DataChip;
import module.sound.CmdSound3702;

/**
 * Mode "MT". It overrides the mixer steps while active and restores them on unregister.
 */
public class C_005_MTU extends CustomerBase {
    public static final int[] volumeTable = new int[37];
    /**
     * Stored in onChipStart before stepA and stepB are overwritten, and written back in
     * unregisterListeners.
     */
    public int savedGain;
    public int savedSpectrumGain;
    /**
     * Stays false on the id 6 path, so out() then leaves bassStep and trebleStep alone instead of
     * writing the default 0 held in the saved fields.
     */
    private boolean stepsSaved;

    /**
     * Acts only for chip code 3 with modeOn and phaseOn both 1. GPS speed above 40 selects
     * mode 0, and 40 or lower selects mode 1.
     */
    public Runnable presetWatcher = new Runnable() {
        @Override
        public void run() {
            // Any other chip or flag combination leaves the filter mode untouched, so the mode
            // last set by this watcher persists.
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
     * Mode 1 writes six start entries and mode 2 writes three. Entries a mode does not write keep
     * earlier values, so going from 1 to 2 leaves slots 2, 3 and 7 at mode 1's values.
     */
    public Runnable bandTableWatcher = new Runnable() {
        @Override
        public void run() {
            // Example: mode 1 then mode 2 ends with slots 0, 2, 3, 5, 6 and 7 at 7, 7, 8, 3, 4 and
            // 7; modes other than 1 and 2 change nothing.
            int mode = DataSound.sModuleId;
            if (mode != 1) {
                if (mode == 2) {
                    DataSound.SB_SRC_DEF[0] = 7;
                    DataSound.SB_SRC_DEF[5] = 3;
                    DataSound.SB_SRC_DEF[6] = 4;
                }
            } else {
                DataSound.SB_SRC_DEF[0] = 8;
                DataSound.SB_SRC_DEF[5] = 4;
                DataSound.SB_SRC_DEF[3] = 8;
                DataSound.SB_SRC_DEF[7] = 7;
                DataSound.SB_SRC_DEF[6] = 7;
                DataSound.SB_SRC_DEF[2] = 7;
            }
        }
    };


    @Override
    public void out() {
        super.out();
        // Restores the steps saved in onChipStart, only when they were saved.
        if (stepsSaved) {
            // super.out() runs before the restore, so the steps revert only after the inherited
            // teardown.
            C3702.bassStep = savedGain;
            C3702.trebleStep = savedSpectrumGain;
        }
        // Both watchers are removed with the same instances that in() added.
        EventSound.NE_MODULE_ID.removeNotify(bandTableWatcher);
        EventUtil.NE_GPS_SPEED.removeNotify(presetWatcher);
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
            // The OBD device on ttyS0 is set up only in landscape.
            if (!ToolkitPlatform.isScreenPort()) {
                // Landscape passes ttyS0, 38400 and 4 to setupObdDevice; portrait opens no OBD
                // device here.
                ToolkitDev.setupObdDevice("/dev/ttyS0", 38400, 4);
            }

            // Saved before being overwritten, so unregisterListeners can put the old values back.
            savedGain = C3702.bassStep;
            C3702.bassStep = 5;
            savedSpectrumGain = C3702.trebleStep;
            C3702.trebleStep = 8;
            stepsSaved = true;
            // Each call adds another listener. This one writes 23 or 1 to pinModes[1], and the
            // group-1 listener in onStartupReady writes 26 or 1 to the same slot.
            EventMain.NE_VIDEO_PORT_REQUEST.addNotify(new Runnable() {
                @Override
                public void run() {
                    if (DataMain.phaseOn == 1) {
                        DataMain.VIDEO_ID_MAP_PORT[1] = 23;
                    } else {
                        DataMain.VIDEO_ID_MAP_PORT[1] = 1;
                    }

                }
            }, 1);
            // in() writes 120 to both minimums after the inherited in(), so these zeros remain
            // only if config3188 runs after that point.
            if (ToolkitPlatform.isScreenPort()) {
                DataMain.sBrightDayMin = 0;
                DataMain.sBrightNightMin = 0;
            }
        }
    }

    @Override
    protected void configSofia() {
        super.configSofia();
        if (DataChip.getPlatformType() == 1) {
            // Both branches set pinModes[7] to 22; only landscape also sets up OBD on ttyS1.
            if (ToolkitPlatform.isScreenPort()) {
                DataMain.VIDEO_ID_MAP_PORT[7] = 22;
            } else {
                DataMain.VIDEO_ID_MAP_PORT[7] = 22;
                ToolkitDev.setupObdDevice("/dev/ttyS1", 38400, 4);
            }

            // If both this and the config3188 listener are registered, the one notified last
            // decides whether port slot 1 ends at 23 or 26 when phaseOn is 1.
            EventMain.NE_VIDEO_PORT_REQUEST.addNotify(new Runnable() {
                @Override
                public void run() {
                    if (DataMain.phaseOn == 1) {
                        DataMain.VIDEO_ID_MAP_PORT[1] = 26;
                    } else {
                        DataMain.VIDEO_ID_MAP_PORT[1] = 1;
                    }

                }
            }, 1);
        } else if (DataChip.getPlatformType() == 2) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "MT";
        DataStore.sCustomerStoreFlag = 5;
        // holdTime, autoMute and autoStart are already in place when the inherited in() runs.
        DataMain.holdTime = 20;
        DataMain.autoMute = true;
        DataMain.autoStart = true;
        // statusFlag is set only when uiId is not 2 and the chip code is not 4.
        if (DataCustomer.sCustomerUIId != 2 && DataChip.getChipId() != 4) {
            DataBsp.sMcuOnByTouchDef = 1;
        }

        super.in();
        // Set after super.register2(), so 120 replaces anything that call assigns.
        DataMain.sBrightNightMin = 120;
        DataMain.sBrightDayMin = 120;
        DataBt.sKeyPhoneHandle = 1;
        EventSound.NE_MODULE_ID.addNotify(bandTableWatcher, 0);
        EventUtil.NE_GPS_SPEED.addNotify(presetWatcher, 0);
    }
}
