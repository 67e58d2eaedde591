/*
 * Customer variant of C_001_FYT that rebinds the power key in in(). It raises the C32107 mix level
 * and writes one of its registers before the parent's audio setup, and remaps V2850 image channel
 * 5 to 4 after the parent's image setup.
 */
package module.customer;

import android.os.SystemProperties;

import bsp.BspKeyFactory;
import bsp.DataBspKey;

import module.main.DataMain;
import module.main.HandlerMain;
import module.sound.AudioDevice;
import module.sound.C32107;
import module.video.ImageDevice;
import module.video.V2850;

import store.DataStore;

import util.IEventHandler;

public class Customer_104 extends C_001_FYT {
    @Override
    public void in() {
        super.in();
        // Clears the power key handlers installed earlier, so only the two below remain. The first
        // handles what 0: it mutes through the MCU, or sends standbyCmd(2) when sStandby is 1. The
        // second is BspKeyFactory.mcuOnSwitch.
        DataBspKey.EHQ_KEY_POWER.clearEventHandler();
        DataBspKey.EHQ_KEY_POWER.addEventHandler(new IEventHandler() {
            @Override
            public boolean onHandle(int what, int[] ints, float[] flts, String[] strs, Object obj) {
                if (what == 0) {
                    if (DataMain.sStandby != 1) {
                        HandlerMain.mcuKeyVolMute();
                    } else {
                        HandlerMain.standbyCmd(2);
                    }
                }
                return false;
            }
        }, -500);
        DataBspKey.EHQ_KEY_POWER.addEventHandler(BspKeyFactory.mcuOnSwitch(), 2000);
    }

    @Override
    void setupCustomerInfo() {
        DataCustomer.sCustomerName = "GDUH";
        DataStore.sCustomerStoreFlag = 260;
    }

    @Override
    protected void config9853() {
        String audio = SystemProperties.get("persist.sys.syu.audio", "32107");
        if ("32107".equals(audio)) {
            // The increase is applied to a static field, so every call of config9853 adds another
            // 6.
            C32107.defaultMixLevel += 6;
        }
        super.config9853();
    }

    @Override
    void setAudioChannel(AudioDevice instance) {
        // The register write happens before super, so the parent's channel setup runs after it.
        if (instance instanceof C32107) {
            ((C32107) instance).writeRegister(1794, 0xA6);
        }
        super.setAudioChannel(instance);
    }

    @Override
    void setImageChannel(ImageDevice instance) {
        super.setImageChannel(instance);
        if (instance instanceof V2850) {
            instance.setImageChannel(5, 4);
        }
    }
}
