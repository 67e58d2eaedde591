/*
 * Customer profile "ZHX" that adjusts default source levels per sound module and, for module 1,
 * rebuilds the 3702 volume mix table from a fixed offset list. in() sets the name, store flag,
 * auto flag, mix level and a max volume of 62 before the base entry, and then subscribes ledTask.
 * out() unsubscribes ledTask after the base exit. config3188 sets up the 8288 path on platform id
 * 6. Otherwise it sets up the spectrum device, the I2C port, the clock flag and the 8202 device,
 * with channel 4 copying channel 7.
 */
package module.customer;

import module.sound.DataSound;

import chip.HandlerChip;
import chip.DataChip;
import module.dvd.DataDvd;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import module.sound.EventSound;
import module.sound.DataSound;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import store.DataStore;

public class C_011_ZX extends CustomerBase {
    /**
     * Mode 1 sets four start entries and rebuilds attenuationB. Mode 2 sets four different entries
     * without a rebuild. Any other mode does nothing.
     */
    public Runnable ledTask = new Runnable() {
        @Override
        public void run() {
            switch (DataSound.sModuleId) {
                case 1:
                    DataSound.SB_SRC_DEF[0] = 8;
                    DataSound.SB_SRC_DEF[5] = 1;
                    DataSound.SB_SRC_DEF[3] = 6;
                    DataSound.SB_SRC_DEF[6] = 3;
                    // The rebuild runs after the four slot writes, so both tables are updated in
                    // the same notification.
                    refreshLeds(C_011_ZX.this);
                    break;
                case 2:
                    DataSound.SB_SRC_DEF[0] = 7;
                    DataSound.SB_SRC_DEF[5] = 2;
                    // Only module 2 writes slot 1, and only module 1 writes slot 3.
                    DataSound.SB_SRC_DEF[1] = 5;
                    DataSound.SB_SRC_DEF[6] = 0;
                    break;
            }

        }
    };

    /**
     * Lets the anonymous ledTask reach loadLedTable on the enclosing profile.
     */
    public static void refreshLeds(C_011_ZX chip) {
        chip.loadLedTable();
    }

    @Override
    public void out() {
        super.out();
        // Removes the pending ledTask so it cannot touch the EQ table after the listeners are
        // gone.
        EventSound.NE_MODULE_ID.removeNotify(ledTask);
    }

    @Override
    protected void config3188() {
        if (DataChip.getPlatformId() == 6) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
            // The return leaves the platform-6 path without setting clockFlag or the 8202 device.
            return;
        } else {
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();

            // clockFlag is set only on the non-6 path.
            DataDvd.clockFlag = 1;

            // The Sphe8202 device takes /dev/ttyS0 after the I2C port is selected. modeTable[3]
            // becomes 3, and levels[4] copies levels[7].
            ToolkitDev.setupDevDvd8202("/dev/ttyS0");
            DataMain.VIDEO_ID_MAP_PORT[3] = 3;
            // The copy takes channel 7's value at this moment, so later changes to entry 7 do not
            // carry over to entry 4.
            CmdSound3702.APP_ID_MAP_CHANNEL[4] = CmdSound3702.APP_ID_MAP_CHANNEL[7];
        }
    }

    /**
     * Same curve as LedMode: slot 0 is 255, then 161 falling to 128 at index 26 and 121 for the
     * last entries. ledArr[0] is unused. Both arrays need 52 slots.
     */
    public final void loadLedTable() {
        int[] ledArr = {128, 33, 32, 30, 28, 27, 26, 25, 23, 19, 17, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0,
                -1, -2, -3, -4, -5, -6, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7, -7};
        CmdSound3702.VOL_MIX_TABLE[0] = 255;
        for(int i = 1; i <= 51; i++) {
            CmdSound3702.VOL_MIX_TABLE[i] = (128 + ledArr[i]);
        }
    }

    @Override
    protected void configSofia() {
        HandlerChip.initSofia();
        // Type 1 sets entry 3 to 3 and type 2 sets it to 6. Other types leave it as config3188
        // left it.
        if (DataChip.getPlatformType() == 1) {
            // Group 1 keeps the value 3 set at chip start; group 2 switches to 6.
            DataMain.VIDEO_ID_MAP_PORT[3] = 3;
        } else if (DataChip.getPlatformType() == 2) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "ZHX";
        DataStore.sCustomerStoreFlag = 17;
        // Set before super.register2 so the base registration uses a max volume of 62.
        DataMain.autoFlag = false;
        DataMain.mixLevel = 0;
        DataMain.maxVolume = 62;
        super.in();

        // Posted with no delay after registration, so the first LED pass sees the registered
        // state.
        EventSound.NE_MODULE_ID.addNotify(ledTask, 0);
    }
}
