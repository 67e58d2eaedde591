/*
 * Configures the "OWA" customer profile. in() sets the name, store flag 40 and
 * DataBsp.sMcuOnByTouchDef, calls super.in(), then registers modeRunnable on
 * EventSound.NE_MODULE_ID and stopRunnable on EventMain.NE_MCU_ON. out() removes both after
 * super.out(). configSofia starts a one-second tick task that reports the CPU temperature and
 * switches the fan through ToolsJni with hysteresis, and it adds handlers for video port requests
 * and ACC changes. config9853 clears DataMain.modeReady, and in() sets it to 1 only for UI id 6.
 */
package module.customer;

import module.sound.DataSound;

import android.os.Bundle;

import com.valdetra.jni.SyuJniNative;
import com.valdetra.jni.ToolsJni;

import bsp.DataBsp;
import store.DataStore;
import chip.HandlerChip;
import chip.DataChip;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import module.sound.EventSound;
import module.sound.DataSound;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import util.ToolkitMath;
import util.ToolkitPlatform;
import dev.DataDev;
import dev.ToolkitDev;

public class C_028_OHA extends CustomerBase {
    /**
     * lastTemp holds the whole-degree temperature the fan task last acted on. It starts at 0, so
     * any first reading other than 0.0 counts as a change.
     */
    public int lastTemp = 0;

    /**
     * Runs on timerA from register2. Only while activeMode is 1 does it set start slot 0 and stop
     * slots 0 and 6, and it does so again on every run.
     */
    public Runnable modeRunnable = new Runnable() {
        @Override
        public void run() {
            if (DataSound.sModuleId == 1) {
                DataSound.SB_SRC_DEF[0] = 17;
                DataSound.SB_SRC_MAX[0] = 20;
                DataSound.SB_SRC_MAX[6] = 7;
            }
        }
    };

    /**
     * Mixer defaults are applied only when the MCU is off and activeMode is 1 at the same time.
     */
    public Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sMcuOn == 0 && DataSound.sModuleId == 1) {
                // muteIc runs on every NE_MCU_ON notification that finds the MCU off while the
                // module id is 1; an MCU-on notification does nothing.
                CmdSound3702.muteIc();
            }
        }
    };

    @Override
    public void out() {
        // Removes both runnables that register2 adds, so the timer and channel registrations stay
        // paired.
        super.out();
        EventSound.NE_MODULE_ID.removeNotify(this.modeRunnable);
        EventMain.NE_MCU_ON.removeNotify(this.stopRunnable);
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

    // Polls the chip temperature and switches the fan on or off
    public final void startFanControl() {
        // The model id is captured here. The task removes itself on the first run that sees a
        // different id.
        final int startMode = DataChip.getPlatformId();
        // Each call adds a new tick task. An earlier task stops itself only when the platform id
        // differs from the id it captured.
        HandlerCustomer.add1STick(new Runnable() {
            public int counter = 0;

            @Override
            public void run() {
                if (DataChip.getPlatformId() != startMode) {
                    HandlerCustomer.remove1STick(this);
                    return;
                }
                this.counter++;
                // The temperature is acted on only every second run.
                if (this.counter >= 2) {
                    this.counter = 0;
                    float temp = ToolkitPlatform.getCpuTemp();
                    int wholeTemp = (int) temp;
                    // The reading is truncated, then clamped to 0..255. For example, 97.6 becomes
                    // 97.
                    HandlerMain.cpuTempCmd(ToolkitMath.clamp(wholeTemp, 0, 255));
                    // The float reading is compared with the stored int, so any fractional reading
                    // counts as a change.
                    if (C_028_OHA.this.lastTemp != temp) {
                        // Example: readings of 91.0 and then 91.4 both pass the check against a
                        // stored value of 91, but a following 91.0 does not, so the fan branch is
                        // skipped for it.
                        C_028_OHA.this.lastTemp = wholeTemp;
                        // Hysteresis: the fan turns on at 90 or above, and only with ACC on. It
                        // turns off below 85, and 85 to 89 leaves it as it was.
                        if (C_028_OHA.this.lastTemp >= 90 && DataMain.sAccOn == 1) {
                            ToolsJni.cmd_31_fan_en(1);
                        } else if (C_028_OHA.this.lastTemp < 85) {
                            ToolsJni.cmd_31_fan_en(0);
                        }
                    }
                }
                // Whatever the counter, ACC off forces the fan off on every run.
                if (DataMain.sAccOn == 0) {
                    ToolsJni.cmd_31_fan_en(0);
                }
            }
        });
    }

    @Override
    protected void config9853() {
        // modeReady is cleared before the inherited handling runs.
        DataMain.modeReady = 0;
        super.config9853();
    }

    @Override
    protected void configSofia() {
        HandlerChip.initSofia();
        startFanControl();

        // Group 1 sets state code 5 and queues a callback. That callback reads pendingState when
        // it runs and picks state code 1 from it.
        if (DataChip.getPlatformType() == 1) {
            DataMain.VIDEO_ID_MAP_PORT[5] = 25;
            // out() removes only modeRunnable and stopRunnable, so this handler and the ACC
            // handler below stay registered, and each configSofia run adds another.
            EventMain.NE_VIDEO_PORT_REQUEST.addNotify(new Runnable() {
                @Override
                public void run() {
                    // A pendingState of 1 maps video port entry 1 to 27, and any other value maps
                    // it to 1, so each request derives the entry again.
                    if (DataMain.pendingState == 1) {
                        DataMain.VIDEO_ID_MAP_PORT[1] = 27;
                    } else {
                        DataMain.VIDEO_ID_MAP_PORT[1] = 1;
                    }
                }
            }, 1);
        } else if (DataChip.getPlatformType() == 2) {
            DataMain.VIDEO_ID_MAP_PORT[3] = 6;
        }
        // Turn the fan off through JNI command 31 while ACC is off
        EventMain.NE_ACC_ON.addNotify(new Runnable() {
            @Override
            public void run() {
                if (DataMain.sAccOn == 0) {
                    // Command 31 is sent with param0 = 0 directly through SyuJniNative. This
                    // switches the fan off on the ACC-off notification itself, without waiting for
                    // the next fan tick.
                    Bundle bundle = new Bundle();
                    bundle.putInt("param0", 0);
                    SyuJniNative.getInstance().syu_jni_command(31, bundle, null);
                }
            }
        }, 1);
    }

    @Override
    public void in() {
        // Name, version and statusFlag are set before super.register2. The limit and pin flags are
        // set after it.
        DataCustomer.sCustomerName = "OWA";
        DataStore.sCustomerStoreFlag = 40;
        DataBsp.sMcuOnByTouchDef = 1;
        super.in();
        EventSound.NE_MODULE_ID.addNotify(this.modeRunnable, 0);
        DataMain.sBrightNightMin = 40;
        // Entries 11, 12 and 13 are set to -1 after super.in(), so they replace any value written
        // there earlier.
        DataMain.APP_ID_SEQUENCE[12] = -1;
        DataMain.APP_ID_SEQUENCE[11] = -1;
        DataMain.APP_ID_SEQUENCE[13] = -1;
        EventMain.NE_MCU_ON.addNotify(this.stopRunnable, 0);
        // modeReady is set to 1 only for UI id 6.
        if (DataCustomer.sCustomerUIId == 6) {
            DataMain.modeReady = 1;
        }
    }
}
