/*
 * Extends the C_001_FYT profile: setupCustomerInfo writes the name, store flag 273 and a phone-key
 * flag, setAudioChannel adds routing for a C32107, and config9853 starts a tick task after the
 * base configuration. That task reports the clamped CPU temperature and switches the fan through
 * ToolsJni on every second tick, and removes itself once the platform id no longer matches the one
 * captured when it started.
 */
package module.customer;

import module.sound.DataSound;
import module.bt.DataBt;
import module.sound.AudioDevice;
import module.sound.C32107;
import com.valdetra.jni.ToolsJni;
import module.main.HandlerMain;
import store.DataStore;
import util.ToolkitMath;
import util.ToolkitPlatform;
import chip.DataChip;

public class C_111_KEDA extends C_001_FYT {
    /**
     * Polls the chip temperature and drives the fan until the model id differs from the one read
     * here; the task then removes itself.
     */
    private void startFanControl() {
        // Captured once, so every later run compares against the id at start.
        int model = DataChip.getPlatformId();
        HandlerCustomer.add1STick(new Runnable() {
            public int counter = 0;

            @Override
            public void run() {
                if (DataChip.getPlatformId() != model) {
                    HandlerCustomer.remove1STick(this);
                } else {
                    // Work runs on every second poll only, at half the poll rate.
                    ++this.counter;
                    if (this.counter >= 2) {
                        this.counter = 0;
                        float temperature = ToolkitPlatform.getCpuTemp();
                        // Temperature is truncated to int and clamped to 0..255, for example 97.8
                        // becomes 97 and -5 becomes 0.
                        HandlerMain.tempOut(ToolkitMath.clamp((int) temperature, 0, 255));
                        // Fan on at 90 degrees or above, off again below 85 unless forced on
                        boolean volume = DataSound.sVolDst >= 20;
                        // Between 85 and 90 nothing is sent: at 92 the fan turns on, at 84 it
                        // turns off, and at 87 neither call is made, so it keeps its last state;
                        // with sVolDst at 20 or more it is switched on regardless of temperature.
                        if (volume || temperature >= 90.0F) {
                            ToolsJni.cmd_31_fan_en(1);
                        } else if (!volume && temperature < 85.0F) {
                            ToolsJni.cmd_31_fan_en(0);
                        }
                    }

                }
            }
        });
    }

    @Override
    void setAudioChannel(AudioDevice audioDevice) {
        super.setAudioChannel(audioDevice);
        if (audioDevice instanceof C32107) {
            // Only a C32107 gets these channel overrides; other devices keep the base
            // setup.
            audioDevice.setAudioChannel(6, C32107.CHANNEL.DVD.value);
            C32107.CHANNEL channel=C32107.CHANNEL.TV;
            audioDevice.setAudioChannel(2, channel.value);
            audioDevice.setAudioChannel(3, channel.value);
        }
    }

    @Override
    void setupCustomerInfo() {
        DataCustomer.sCustomerName = "KERD";
        DataStore.sCustomerStoreFlag = 273;
        DataBt.sKeyPhoneHandle = 1;
    }

    @Override
    protected void config9853() {
        super.config9853();
        // Fan control starts only after the sound chip is ready.
        this.startFanControl();
    }
}
