/*
 * Customer profile that sets shared startup fields and opens devices according to the reported
 * platform id and type. It can also post a one-second task that reports CPU temperature and
 * switches cmd_31_fan_en. Each override is a CustomerBase hook, and configPX5 is the only place in
 * this class that posts the polling task. setupCustomerInfo marks main data initialized and stores
 * the customer name and store flag, and in() runs the inherited in() before applying portrait
 * brightness minimums.
 */
package module.customer;

import module.amp.HandlerAmp;

import chip.HandlerChip;
import chip.DataChip;

import module.main.DataMain;

import module.sound.CmdSound8288;
import module.sound.CmdSound3702;

import store.DataStore;

import util.ToolkitMath;
import util.ToolkitPlatform;

import module.main.HandlerMain;

import com.valdetra.jni.ToolsJni;

import dev.DataDev;
import dev.ToolkitDev;

public class C_001_FYT extends CustomerBase {

    /**
     * Starts at 0 and nothing in this class assigns it, so config3188 skips the amp branch unless
     * other code sets it first.
     */
    public int fanStatus = 0;

    @Override
    void setupCustomerInfo() {
        DataMain.initialized = true;
        DataCustomer.sCustomerName = "NOR";
        DataStore.sCustomerStoreFlag = 180150002;
    }

    /**
     * Model 6 uses the serial device on ttyS0. Other models open the spectrogram device and add
     * the amp only when fanStatus is non-zero.
     */
    @Override
    protected void config3188() {
        // Id 6 takes the 8288 path only: port map slot 3 becomes 6 and the DVD device opens on
        // ttyS0, with no spectrogram or I2C setup.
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
            // Id 7 additionally loads the PX3 front-left channel map; other non-6 ids skip it.
            if (DataChip.getPlatformId() == 7) {
                CmdSound3702.defChannelMapPx3FL();
            }
        }
    }

    /**
     * The task captures the model id at post time and removes itself when the model changes. It
     * acts on every second run. Between 85 and 90 the fan keeps its state. Brightness follows the
     * truncated temperature, capped to 0–255.
     */
    public final void startFanPolling() {
        final int currentModel = DataChip.getPlatformId();
        HandlerCustomer.add1STick(new Runnable() {
            public int counter = 0;

            @Override
            public void run() {
                if (DataChip.getPlatformId() != currentModel) {
                    HandlerCustomer.remove1STick(this);
                    return;
                }
                this.counter++;
                if (this.counter >= 2) {
                    this.counter = 0;
                    // Example: readings of 80, 88, 91, 87 and 84 send 0, nothing, 1, nothing and
                    // 0, so a reading from 85 up to below 90 leaves the last command in force.
                    float temp = ToolkitPlatform.getCpuTemp();
                    // The cast truncates toward zero, so 87.9 is sent as 87, while a reading of
                    // -3.2 becomes -3 and clamp raises it to 0.
                    HandlerMain.cpuTempCmd(ToolkitMath.clamp((int) temp, 0, 255));
                    // Fan on at 90, off below 85
                    if (temp >= 90.0f) {
                        ToolsJni.cmd_31_fan_en(1);
                    } else if (temp < 85.0f) {
                        ToolsJni.cmd_31_fan_en(0);
                    }
                }
            }
        });
    }

    /**
     * Adds nothing to the inherited behaviour.
     */
    @Override
    protected void config7731() {
        super.config7731();
    }

    @Override
    protected void config9853() {
        super.config9853();
    }

    @Override
    protected void configPX5() {
        // Fan polling in this class starts only here.
        startFanPolling();
        HandlerChip.initPX5();
    }

    @Override
    protected void configSofia() {
        HandlerChip.initSofia();
        // Platform type 1 maps port slot 7 to 22 after the Sofia init; other types keep whatever
        // initSofia left.
        if (DataChip.getPlatformType() == 1) {
            DataMain.VIDEO_ID_MAP_PORT[7] = 22;
        }
    }

    @Override
    public void in() {
        super.in();
        // Portrait pins both volume limits to 50, after the base registration.
        if (ToolkitPlatform.isScreenPort()) {
            DataMain.sBrightDayMin = 50;
            DataMain.sBrightNightMin = 50;
        }
    }
}
