/*
 * Sets up the board profile that registers as "SP" with store flag 66. Chip start follows the
 * usual split between the platform id 6 CmdSound8288 path and the spectrogram plus I2C path. Sofia
 * setup writes port-table entries 5 and 7 for type 1, or entry 3 for type 2. onCfg installs a
 * brightness event handler that compares DataMain.sBrightLevel against tableA or tableB and then
 * sends black-screen and brightness commands.
 */
package module.customer;

import chip.HandlerChip;
import chip.DataChip;
import app.ToolkitApp;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.DataMain;
import module.main.HandlerMain;
import module.sound.CmdSound8288;
import store.DataStore;
import util.ToolkitBacklight;
import util.ToolkitMath;
import util.IEventHandler;

public class C_042_SP extends CustomerBase {

    /**
     * Per-mode thresholds. DataMain.sLamplet 0 uses tableA; any other mode uses tableB.
     */
    public static int[] tableA = new int[]{40, 90};
    /**
     * Both tables are public and the getters return the same arrays, so a caller that changes an
     * entry changes the thresholds the handler uses.
     */
    public static int[] tableB = new int[]{30, 80};

    public static int[] getTableA() {
        return tableA;
    }

    public static int[] getTableB() {
        return tableB;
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
        }
    }

    @Override
    protected void configSofia() {
        HandlerChip.initSofia();
        if (DataChip.getPlatformType() == 1) {
            int[] levels = DataMain.VIDEO_ID_MAP_PORT;
            levels[5] = 22;
            levels[7] = 22;
        } else if (DataChip.getPlatformType() == 2) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "SP";
        DataStore.sCustomerStoreFlag = 66;
        super.in();
    }

    @Override
    public void onCfg() {
        super.onCfg();
        // Assigned after super.onCfg(), so this handler replaces any set earlier.
        DataMain.sEHBrightLevel = new IEventHandler() {
            @Override
            public boolean onHandle(int what, int[] args, float[] floatArgs, String[] stringArgs, Object obj) {
                // Only event -3 is handled. Every event, handled or not, returns true.
                if (what != -3) {
                    return true;
                }

                int[] threshold;
                if (DataMain.sLamplet == 0) {
                    threshold = getTableA();
                } else {
                    threshold = getTableB();
                }

                // index is at most 0, so only threshold[0] is used here. Example: mode 0 with
                // DataMain.sBrightLevel 45 is above 40, so index is 0.
                int length = threshold.length;
                // 0 when above the first threshold, otherwise -1
                int index = (DataMain.sBrightLevel > threshold[0] ? 1 : 0) - 1;

                // When state is 1 and mcuOn is non-zero, audio mode 0 wins before any threshold
                // check.
                if (DataMain.sBlackScreen == 1 && DataMain.sMcuOn != 0) {
                    HandlerMain.blackScreenCmd(0);
                    return true;
                }

                if (index > -1 && index < length) {
                    // The first threshold is clamped between 0 and baseVolume, then brightness is
                    // reapplied.
                    int volume = ToolkitMath.clamp(threshold[index], 0, DataMain.sBrightLevelMax);
                    HandlerMain.brightLevelValueCmd(volume);
                    ToolkitBacklight.applyBrightnessLevel();
                } else if (index == -1) {
                    // At or below the threshold: switch to audio mode 1, wait 200 ms, then restore
                    // baseVolume.
                    HandlerMain.blackScreenCmd(1);
                    // The sleep blocks the calling thread for 200 ms between the black-screen and
                    // brightness commands.
                    ToolkitApp.threadSleep(200L);
                    HandlerMain.brightLevelValueCmd(DataMain.sBrightLevelMax);
                }
                return true;
            }
        };
    }
}
