/*
 * Customer profile for GYOU. It publishes its name and store flag, runs the base setup through
 * super.in(), and then raises the day and night brightness minimums on portrait screens. The
 * config3188 hook takes one of two paths. Platform id 6 gets the 5008 sound tables and a serial
 * DVD device. Other ids get the spectrogram device, the I2C port and an optional amp. The
 * configSofia hook edits the shared video port map by platform type. Everything it writes is
 * static state in holders such as DataMain, CmdSound8288 and DataBt.
 */
package module.customer;

import module.amp.HandlerAmp;

import chip.HandlerChip;
import chip.DataChip;

import module.main.DataMain;

import module.sound.CmdSound8288;
import module.sound.CmdSound3702;

import util.ToolkitPlatform;

import store.DataStore;

import module.bt.DataBt;

import dev.DataDev;
import dev.ToolkitDev;

public class C_079_GYOU extends CustomerBase {

    /**
     * Nothing in this class assigns it, so config3188 skips the ttyS0 amp setup unless outside
     * code sets it first.
     */
    public int fanStatus = 0;

    /**
     * Model 6 uses the serial device on ttyS0. Other models open the spectrogram device and set up
     * the amp only when fanStatus is non-zero.
     */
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
            if (this.fanStatus != 0) {
                ToolkitDev.setupDevAmp("/dev/ttyS0", 115200, 1);
                HandlerAmp.moduleId(1);
            }
            // Platform id 7 also gets the Px3FL channel map, after the spectrogram and I2C steps
            // shared by all ids other than 6.
            if (DataChip.getPlatformId() == 7) {
                CmdSound3702.defChannelMapPx3FL();
            }
        }
        // Applies on both branches: portrait screens block mute.
        if (ToolkitPlatform.isScreenPort()) {
            DataBt.jumpBtPageEnable = true;
        }
    }

    @Override
    protected void configSofia() {
        HandlerChip.initSofia();
        // Type 1 takes the else branch. Type 2 maps video port 3 and app slot 14. Any other type
        // changes nothing after initSofia.
        if (DataChip.getPlatformType() != 1) {
            if (DataChip.getPlatformType() == 2) {
                DataMain.VIDEO_ID_MAP_PORT[3] = 6;
                CmdSound8288.APP_ID_MAP_STATE[14] = 2;
                CmdSound8288.APP_ID_MAP_CHANNEL[14] = 9;
                CmdSound8288.APP_ID_MAP_VIDEO[14] = 3;
            }
        } else {
            // Slot 5 is written twice in a row, so it ends as 3.
            DataMain.VIDEO_ID_MAP_PORT[5] = 20;
            DataMain.VIDEO_ID_MAP_PORT[5] = 3;
        }
    }

    @Override
    public void in() {
        // Set before super.register2 so the base registration sees them.
        DataCustomer.sCustomerName = "GYOU";
        // Both values are static and written before super.in(), so base setup already sees this
        // customer's identity.
        DataStore.sCustomerStoreFlag = 121;
        super.in();
        // Portrait pins both volume limits to 50.
        if (ToolkitPlatform.isScreenPort()) {
            DataMain.sBrightDayMin = 50;
            DataMain.sBrightNightMin = 50;
        }
    }
}
