/*
 * Configures the "BEJ" customer profile. onCfg() calls super.onCfg() and then installs a
 * brightness handler in DataMain.sEHBrightLevel. On event -3, that handler maps the current
 * DataMain.sBrightLevel to an entry of the day or night brightness table and sends it, or else
 * blanks the screen. config3188 and configSofia set video port entry 7 to 22 or entry 3 to 6 by
 * platform id and type. in() only sets the name and store flag 38 before super.in(), and out()
 * adds nothing to super.out().
 */
package module.customer;

import store.DataStore;
import chip.HandlerChip;
import chip.DataChip;
import module.main.DataMain;
import module.main.HandlerMain;
import module.sound.CmdSound8288;
import app.ToolkitApp;
import util.ToolkitBacklight;
import util.ToolkitMath;
import util.IEventHandler;
import dev.DataDev;
import dev.ToolkitDev;

public class C_026_BJ extends CustomerBase {

    @Override
    public void onCfg() {
        super.onCfg();
        // The callback is replaced on every chip change. Only event 0xFFFFFFFD (-3 as an int) is
        // handled, and it always reports true.
        DataMain.sEHBrightLevel = new IEventHandler() {
            @Override
            public boolean onHandle(int event, int[] arrayData, float[] floatData, String[] stringData, Object dataObject) {
                if (event == 0xFFFFFFFD) {
                    // An sLamplet of 0 selects the day table; any other value selects the night
                    // table.
                    int[] arr = DataMain.sLamplet == 0 ? DataMain.sBrightLevelDayTable : DataMain.sBrightLevelNightTable;
                    int k = arr.length;
                    // 使用BrightnessController.indexOfFirstGreater
                    int j = ToolkitBacklight.index4Down(arr, DataMain.sBrightLevel) - 1;
                    // Route mode 1 with the MCU on takes priority over the table lookup.
                    if (DataMain.sBlackScreen == 1 && DataMain.sMcuOn != 0) {
                        HandlerMain.blackScreenCmd(0);
                    } else if (j > -1 && j < k) {
                        // The table value is clamped to 0..maxValue before use.
                        HandlerMain.brightLevelValueCmd(ToolkitMath.clamp(arr[j], 0, DataMain.sBrightLevelMax));
                        // Example: with a table of {10, 50, 100}, a maximum of 80 and j = 2, the
                        // level sent is 80, followed by the backlight update.
                        ToolkitBacklight.applyBrightnessLevel();
                    } else if (j == -1) {
                        // When j is -1, the screen is blanked, the calling thread sleeps for 200
                        // ms, and then the maximum level is sent.
                        HandlerMain.blackScreenCmd(1);
                        ToolkitApp.threadSleep(200);
                        HandlerMain.brightLevelValueCmd(DataMain.sBrightLevelMax);
                    }

                }
                return true;
            }
        };
    }

    @Override
    public void out() {
        super.out();
    }

    @Override
    protected void config3188() {
        int chipCode = DataChip.getPlatformId();
        if (chipCode == 6) {

            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
            CmdSound8288.cfgFor5008() ;
            CmdSound8288.defVolTable5008() ;

            ToolkitDev.setupDevDvd8288("/dev/ttyS0");
        } else {
            DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram") ;
            ToolkitDev.selectI2cPort();
            // Models other than 6 get the same slot 7 value as group 1 in onStartupReady().
            DataMain.VIDEO_ID_MAP_PORT[7] = 22 ;
        }
    }

    @Override
    public void in() {
        DataCustomer.sCustomerName = "BEJ" ;
        DataStore.sCustomerStoreFlag = 38 ;
        super.in();

    }

    @Override
    protected void configSofia() {
        HandlerChip.initSofia() ;

        int modeType = DataChip.getPlatformType();
        if (modeType == 1) {
            DataMain.VIDEO_ID_MAP_PORT[7] = 22 ;
        } else if (modeType == 2) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
    }
}
