/*
 * Sets up the board profile that registers as "JY" with store flag 67. in() sets sound and main
 * defaults, then adds applyBandsTask to NE_MODULE_ID, and out() removes it. When
 * DataSound.sModuleId is 2, the task writes a 36-value curve into CmdSound8288.VOL_MAIN_TABLE,
 * with a different low end for chip id 6, then reapplies the table and volume. Chip start sets the
 * brightness minimums by platform id before choosing the device path, and the image channel gets
 * an extra setting for chip id 8 on a V2850.
 */
package module.customer;

import module.sound.DataSound;

import bsp.DataBsp;
import store.DataStore;
import chip.DataChip;
import module.video.ImageDevice;
import module.video.V2850;
import module.main.DataMain;
import module.sound.EventSound;
import app.sound.EqState;
import module.sound.CmdSound8288;
import module.sound.HandlerSound;
import dev.DataDev;
import dev.ToolkitDev;
import module.sound.CmdSound8288;

/**
 * Board profile registered as "JY".
 */
public class C_043_JY extends CustomerBase {
    /**
     * This does anything only in EqState mode 2. It writes 36 offsets into lookupOffsets[1..36]
     * and leaves index 0 untouched, so the table needs at least 37 slots. Chip code 6 differs only
     * in the first eight values.
     */
    public Runnable applyBandsTask = new Runnable() {
        @Override
        public void run() {
            // Each notify checks DataSound.sModuleId; any value other than 2 makes the task do
            // nothing.
            if (DataSound.sModuleId == 2) {
                if (DataChip.getChipId() == 6) {
                    // Both curves rise to 207 and match from the tenth value (88) onward. Example:
                    // chip id 6 puts 2 in VOL_MAIN_TABLE[1] where other chips put 9.
                    System.arraycopy(new int[] {  
                            2, 5, 9, 13, 24, 36, 48, 60, 
                            73, 88, 96, 102, 108, 114, 120, 126, 
                            132, 138, 146, 152, 158, 164, 169, 174, 
                            180, 186, 189, 192, 195, 198, 200, 202, 
                            203, 204, 205, 207 
                    }, 0, CmdSound8288.VOL_MAIN_TABLE, 1, 36);
                    // applyVolTable runs after the copy so the new values take effect; fixVol then
                    // runs for either chip.
                    CmdSound8288.applyVolTable();
                } else {
                    System.arraycopy(new int[] {
                            9, 15, 22, 30, 37, 45, 55, 65,
                            78, 88, 96, 102, 108, 114, 120, 126, 
                            132, 138, 146, 152, 158, 164, 169, 174, 
                            180, 186, 189, 192, 195, 198, 200, 202, 
                            203, 204, 205, 207 
                    }, 0, CmdSound8288.VOL_MAIN_TABLE, 1, 36);
                    CmdSound8288.applyVolTable();
                } 
                HandlerSound.fixVol();
            } 
        }
    };
    @Override
    public void out() {
        // The base teardown runs before the task is removed from NE_MODULE_ID.
        super.out();
        // Cancels a pending band update so it cannot send a table after the listeners are gone.
        EventSound.NE_MODULE_ID.removeNotify(this.applyBandsTask);
    }

    @Override
    void setImageChannel(ImageDevice imageDevice) {
        // The base channel setup runs first; the extra (5, 4) setting is written after it.
        super.setImageChannel(imageDevice);
        // Signal (5, 4) is applied only for chip code 8.
        if (DataChip.getChipId() == 8 && imageDevice instanceof V2850)
            imageDevice.setImageChannel(5, 4); 
    }

    @Override
    protected void config3188() {
        // Model 8 starts both levels at 100 and every other model at 0. This happens before the
        // model 6 device choice.
        if (DataChip.getPlatformId() == 8) {
            // The day and night minimums always match each other: 100 for platform 8, otherwise 0.
            DataMain.sBrightDayMin = 100;
            DataMain.sBrightNightMin = 100;
        } else {
            DataMain.sBrightDayMin = 0;
            DataMain.sBrightNightMin = 0;
        } 
        // The platform id is tested again, so the brightness choice and the device choice are
        // independent.
        if (DataChip.getPlatformId() == 6) {
            (DataMain.VIDEO_ID_MAP_PORT)[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        } else {
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
        } 
    }

    @Override
    protected void config9853() {
        // Only delegates to the base implementation.
        super.config9853();
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "JY";
        DataStore.sCustomerStoreFlag = 67;
        // These defaults are written before super.in(), so the base step sees them.
        DataSound.sSubWoofEnableDef = 1;
        DataSound.sendCount = 5;
        DataMain.selectedMode = 1;
        // statusFlag is forced to 1 only for UI 4.
        if (DataCustomer.sCustomerUIId == 4)
            DataBsp.sMcuOnByTouchDef = 1; 

        super.in();
        // Queued with no delay after super has finished registering. flagE2 is set after
        // scheduling.
        EventSound.NE_MODULE_ID.addNotify(this.applyBandsTask, 0);
        DataMain.flagE2 = true;
    }
}
