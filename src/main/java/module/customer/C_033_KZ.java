/*
 * Configures the KZ customer profile, which sets softMute in in() and keeps it until config9853
 * clears it just before the base sound-chip setup. in() also installs a DataBspKey.stopListener
 * that re-sends a backlight level looked up in the day or night brightness table. It registers
 * effectWatcher on EventSound.NE_MODULE_ID, and out() removes the watcher after the base teardown.
 * config3188 and configSofia choose DVD, video port and audio channel mappings by platform id or
 * platform type.
 */
package module.customer;

import module.sound.DataSound;

import chip.HandlerChip;
import chip.DataChip;
import module.dvd.HandlerDvd;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.sound.EventSound;
import module.sound.DataSound;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import util.ToolkitBacklight;
import util.ToolkitMath;
import util.IEventHandler;
import bsp.DataBspKey;
import store.DataStore;
import module.main.HandlerMain;
import app.ToolkitApp;
import dev.DataDev;
import dev.ToolkitDev;

public class C_033_KZ extends CustomerBase {

    @Override
    public void out() {
        super.out();
        // The watcher is removed only after super.out() has run.
        EventSound.NE_MODULE_ID.removeNotify(this.effectWatcher);
    }

    @Override
    protected void config3188() {
        // Both limits are 100 for every model, including model 6.
        DataMain.sBrightDayMin = 100;
        DataMain.sBrightNightMin = 100;
        // Platform id 6 uses the CmdSound8288 path and /dev/ttyS0. Other ids also set the DVD
        // module to 4 and remap video ports 3 and 4.
        if (DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        } else {
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
            DataDvd.timeFlag = 1;
            HandlerDvd.moduleId(4);
            DataMain.VIDEO_ID_MAP_PORT[3] = 3;
            // Index 4 and index 6 both take the value currently held at index 7.
            CmdSound3702.APP_ID_MAP_CHANNEL[4] = CmdSound3702.APP_ID_MAP_CHANNEL[7];
            DataMain.VIDEO_ID_MAP_PORT[4] = 20;
            CmdSound3702.APP_ID_MAP_CHANNEL[6] = CmdSound3702.APP_ID_MAP_CHANNEL[7];
        }
    }

    @Override
    protected void config9853() {
        // Clears the soft mute that register2() turns on before the chip is ready. It is cleared
        // before super.onSoundChipReady() runs.
        DataMain.softMute = 0;
        // softMute is already 0 when the base chip-ready work runs.
        super.config9853();
    }


    @Override
    protected void configSofia() {
        HandlerChip.initSofia();
        // Unlike config3188, type 1 here writes channel entry 4 as the constant 3 rather than
        // copying entry 7. Type 2 only maps port 3 to 6.
        if (DataChip.getPlatformType() == 1) {
            DataDvd.timeFlag = 1;
            HandlerDvd.moduleId(4);
            DataMain.VIDEO_ID_MAP_PORT[3] = 3;
            CmdSound3702.APP_ID_MAP_CHANNEL[4] = 3;
        } else if (DataChip.getPlatformType() == 2) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "KZ";
        DataStore.sCustomerStoreFlag = 180150002;
        // DSP-ready and soft mute are set before super.register2(). onSoundChipReady() releases
        // the mute.
        DataMain.dspReady = false;
        DataMain.softMute = 1;
        super.in();
        // Registered with argument 0, and only after super.in() has run.
        EventSound.NE_MODULE_ID.addNotify(this.effectWatcher, 0);
        DataBspKey.stopListener = new IEventHandler() {
            public boolean onHandle(int code, int[] ints, float[] floats, String[] strings, Object obj) {
                // Only result 0 is handled. Every path returns true.
                if (code != 0) {
                    return true;
                }
                // tableSelect 0 picks tableA. Any other value picks tableB.
                int[] table = DataMain.sLamplet == 0 ? DataMain.sBrightLevelDayTable : DataMain.sBrightLevelNightTable;
                int length = table.length;
                // The lookup result is shifted down by one. If index4Down returns 3, the level
                // sent is table[2]; a return of 0 gives -1, which takes the blank-then-maximum
                // branch below.
                int searchValue = ToolkitBacklight.index4Down(table, DataMain.sBrightLevel)-1;
                // With DSP state 1 and a pending value, this sends source command 0 and no value.
                if (DataMain.sBlackScreen == 1 && DataMain.sMcuOn != 0) {
                    // This check comes before the index checks. While sBlackScreen is 1 and sMcuOn
                    // is nonzero, the screen is unblanked and no level is sent.
                    HandlerMain.blackScreenCmd(0);
                    return true;
                } else if (searchValue > -1 && searchValue < length) {
                    // The table value is clamped to 0..sBrightLevelMax before it is sent, and then
                    // ToolkitBacklight applies the level.
                    HandlerMain.brightLevelValueCmd(ToolkitMath.clamp(table[searchValue], 0, DataMain.sBrightLevelMax));
                    ToolkitBacklight.applyBrightnessLevel();
                } else if (searchValue == -1) {
                    // The screen is blanked first, the thread sleeps 200 ms, and then the maximum
                    // level is sent.
                    HandlerMain.blackScreenCmd(1);
                    ToolkitApp.threadSleep(200L);
                    HandlerMain.brightLevelValueCmd(DataMain.sBrightLevelMax);
                }
                // A searchValue below -1, or at least the table length, sends nothing.
                return true;
            }
        };
    }

    /**
     * Only module id 1 acts: slot 0 of SB_SRC_DEF becomes 10 and slots 1 to 11 become 8. Other ids
     * leave the array as it is.
     */
    public Runnable effectWatcher = new Runnable() {
        public void run() {
            switch (DataSound.sModuleId) {
                // Mode 1 writes indices 0 to 11, so startTable needs at least 12 entries.
                case 1:
                    DataSound.SB_SRC_DEF[0] = 10;
                    DataSound.SB_SRC_DEF[1] = 8;
                    DataSound.SB_SRC_DEF[2] = 8;
                    DataSound.SB_SRC_DEF[3] = 8;
                    DataSound.SB_SRC_DEF[4] = 8;
                    DataSound.SB_SRC_DEF[5] = 8;
                    DataSound.SB_SRC_DEF[6] = 8;
                    DataSound.SB_SRC_DEF[7] = 8;
                    DataSound.SB_SRC_DEF[8] = 8;
                    DataSound.SB_SRC_DEF[9] = 8;
                    DataSound.SB_SRC_DEF[10] = 8;
                    DataSound.SB_SRC_DEF[11] = 8;
                    return;
                default:
                    return;
            }
        }
    };
}
