/*
 * Customer profile for DH, store flag 8, which works like KET and CLL but does its setup in in()
 * rather than setupCustomerInfo. A 48-entry sound source table starts at 5, and volTableReset
 * raises entries 0 to 8 whenever NE_MODULE_ID fires with module id 1. volDownTask and volUpTask
 * send key codes 45 and 46 on NE_PREV and NE_NEXT while app id 10 is current. out() removes all
 * three, volTableReset before super.out() and the key tasks after it.
 */
package module.customer;

import module.sound.DataSound;

import android.content.Intent;

import app.App;
import module.bt.DataBt;
import chip.HandlerChip;
import chip.DataChip;
import module.dvd.DataDvd;
import dev.DataDev;
import dev.EventReceiver;
import dev.ToolkitDev;
import module.main.DataMain;
import module.sound.EventSound;
import module.sound.DataSound;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import store.DataStore;

/**
 * Profile that forwards volume keys as IR key broadcasts while app 10 is current and adjusts the
 * start table in mode 1.
 */
public class C_093_DH extends CustomerBase {

    /**
     * Broadcasts key code 45 only while app 10 is current, otherwise does nothing. Posted on
     * muteKey in register2.
     */
    public Runnable volDownTask = new Runnable() {
        @Override
        public void run() {
            // The intent is built only when the app id is 10, and it is sent through the
            // application instance.
            if (DataMain.sAppId == 10) {
                Intent intent = new Intent("com.microntek.irkeyDown");
                intent.putExtra("keyCode", 45);
                App.getInstance().sendBroadcast(intent);
            }
        }
    };

    /**
     * Same as volDownTask with key code 46, posted on gainKey.
     */
    public Runnable volUpTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sAppId == 10) {
                Intent intent = new Intent("com.microntek.irkeyDown");
                intent.putExtra("keyCode", 46);
                App.getInstance().sendBroadcast(intent);
            }
        }
    };

    /**
     * Registered on EventSound.NE_MODULE_ID in in() and removed in out(). It is a field, so the
     * same instance is used for both calls.
     */
    public Runnable volTableReset = new Runnable() {
        @Override
        public void run() {
            // Only mode 1 changes the table: entry 0 becomes 10 and entries 1 to 8 become 3. Other
            // entries keep the 5 set in register2.
            if (DataSound.sModuleId == 1) {
                // For module id 1 the table ends as 10, then eight 3s, then 5 for indexes 9 to 47;
                // the array is written in place.
                int[] sbDefaults = DataSound.SB_SRC_DEF;
                sbDefaults[0] = 10;
                sbDefaults[5] = 3;
                sbDefaults[8] = 3;
                sbDefaults[3] = 3;
                sbDefaults[4] = 3;
                sbDefaults[7] = 3;
                sbDefaults[6] = 3;
                sbDefaults[2] = 3;
                sbDefaults[1] = 3;
            }
        }
    };

    @Override
    public void out() {
        // Removes each task from the same notifier it was added to in in().
        EventSound.NE_MODULE_ID.removeNotify(volTableReset);
        super.out();
        EventReceiver.NE_PREV.removeNotify(volDownTask);
        EventReceiver.NE_NEXT.removeNotify(volUpTask);
    }

    @Override
    protected void config3188() {
        if (DataChip.getPlatformId() == 6) {
            // Platform id 6 writes 6 to entry 3 and uses the 8288 path on /dev/ttyS0.
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.cfgFor5008();
            CmdSound8288.defVolTable5008();
            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        } else {
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
            ToolkitDev.selectI2cPort();
            // The time fields are set to 1 before the 8202 device on /dev/ttyS0 is set up, and
            // entry 3 then becomes 3.
            DataDvd.timeFlag = 1;
            DataDvd.timeMode = 1;
            ToolkitDev.setupDevDvd8202("/dev/ttyS0");
            DataMain.VIDEO_ID_MAP_PORT[3] = 3;
            int[] levels = CmdSound3702.APP_ID_MAP_CHANNEL;
            // Level 4 copies level 7's current value, so level 7 must be set before this runs.
            levels[4] = levels[7];
        }
    }

    @Override
    protected void configSofia() {
        HandlerChip.initSofia();
        if (DataChip.getPlatformType() == 1) {
            DataDvd.timeFlag = 1;
            DataDvd.timeMode = 1;
            // Model group 1 sets up the 8202 device on ttyS1, while onChipStart uses ttyS0.
            ToolkitDev.setupDevDvd8202("/dev/ttyS1");
            DataMain.VIDEO_ID_MAP_PORT[3] = 3;
            int[] levels = CmdSound3702.APP_ID_MAP_CHANNEL;
            levels[4] = levels[7];
        } else if (DataChip.getPlatformType() == 2) {
            // Type 2 only sets entry 3 to 6; types other than 1 and 2 make no change after
            // initSofia.
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "DH";
        DataMain.go2AppLastDelay = 2000;
        DataStore.sCustomerStoreFlag = 8;
        // SB_SRC_DEF must hold at least 48 entries. Filling it before volTableReset is posted lets
        // mode 1 write over only entries 0 to 8.
        for (int i = 0; i < 48; i++) {
            DataSound.SB_SRC_DEF[i] = 5;
        }
        DataMain.keepAwake = true;
        DataMain.remoteEnabled = true;
        // The minimums 86 and 76 are set for every screen orientation before super.in().
        DataMain.sBrightDayMin = 86;
        DataMain.sBrightNightMin = 76;
        DataBt.sKeyDialHandle = 0;
        EventSound.NE_MODULE_ID.addNotify(volTableReset, 0);
        super.in();
        EventReceiver.NE_PREV.addNotify(volDownTask, 0);
        EventReceiver.NE_NEXT.addNotify(volUpTask, 0);
    }
}
