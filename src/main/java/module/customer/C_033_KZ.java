package module.customer;

import module.sound.DataSound;

import chip.HandlerChip;
import chip.DataChip;
import app.dvd.DvdControl;
import app.dvd.TimeState;
import module.main.DataMain;
import app.sound.EqChannels;
import app.sound.EqState;
import app.sound.EqTables;
import app.sound.MixerControl;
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
        EqChannels.timerA.removeNotify(this.effectWatcher);
    }

    @Override
    protected void config3188() {
        // Both limits are 100 for every model, including model 6.
        DataMain.sBrightDayMin = 100;
        DataMain.sBrightNightMin = 100;
        if (DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            EqTables.resetBankA();
            EqTables.loadLookupC();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        } else {
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
            TimeState.timeFlag = 1;
            DvdControl.setMode(4);
            DataMain.VIDEO_ID_MAP_PORT[3] = 3;
            // Index 4 and index 6 both take the value currently held at index 7.
            MixerControl.levels[4] = MixerControl.levels[7];
            DataMain.VIDEO_ID_MAP_PORT[4] = 20;
            MixerControl.levels[6] = MixerControl.levels[7];
        }
    }

    @Override
    protected void config9853() {
        // Clears the soft mute that register2() turns on before the chip is ready. It is cleared
        // before super.onSoundChipReady() runs.
        DataMain.softMute = 0;
        super.config9853();
    }


    @Override
    protected void configSofia() {
        HandlerChip.initSofia();
        if (DataChip.getPlatformType() == 1) {
            TimeState.timeFlag = 1;
            DvdControl.setMode(4);
            DataMain.VIDEO_ID_MAP_PORT[3] = 3;
            MixerControl.levels[4] = 3;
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
        EqChannels.timerA.addNotify(this.effectWatcher, 0);
        DataBspKey.stopListener = new IEventHandler() {
            public boolean onHandle(int i, int[] ints, float[] floats, String[] strings, Object obj) {
                // Only result 0 is handled. Every path returns true.
                if (i != 0) {
                    return true;
                }
                // tableSelect 0 picks tableA. Any other value picks tableB.
                int[] table = DataMain.sLamplet == 0 ? DataMain.sBrightLevelDayTable : DataMain.sBrightLevelNightTable;
                int length = table.length;
                int searchValue = ToolkitBacklight.index4Down(table, DataMain.sBrightLevel)-1;
                // With DSP state 1 and a pending value, this sends source command 0 and no value.
                if (DataMain.sBlackScreen == 1 && DataMain.sMcuOn != 0) {
                    HandlerMain.blackScreenCmd(0);
                    return true;
                } else if (searchValue > -1 && searchValue < length) {
                    HandlerMain.brightLevelValueCmd(ToolkitMath.clamp(table[searchValue], 0, DataMain.sBrightLevelMax));
                    ToolkitBacklight.applyBrightnessLevel();
                } else if (searchValue == -1) {
                    HandlerMain.blackScreenCmd(1);
                    ToolkitApp.threadSleep(200L);
                    HandlerMain.brightLevelValueCmd(DataMain.sBrightLevelMax);
                }
                return true;
            }
        };
    }

    public Runnable effectWatcher = new Runnable() {
        public void run() {
            switch (DataSound.sModuleId) {
                // Mode 1 writes indices 0 to 11, so startTable needs at least 12 entries.
                case 1:
                    EqState.startTable[0] = 10;
                    EqState.startTable[1] = 8;
                    EqState.startTable[2] = 8;
                    EqState.startTable[3] = 8;
                    EqState.startTable[4] = 8;
                    EqState.startTable[5] = 8;
                    EqState.startTable[6] = 8;
                    EqState.startTable[7] = 8;
                    EqState.startTable[8] = 8;
                    EqState.startTable[9] = 8;
                    EqState.startTable[10] = 8;
                    EqState.startTable[11] = 8;
                    return;
                default:
                    return;
            }
        }
    };
}
