/*
 * Customer variant of C_001_FYT that clears the mode manager and, when the voice assistant package
 * is installed, hooks it onto the HOME key and key event 7. For bluetooth types 4 and 6 it also
 * switches an MCU output and audio channels around phone calls. setup9853Bluetooth and
 * setAudioChannel test the same sys.fyt.bluetooth_type values.
 */
package module.customer;

import app.App;

import base.ModuleLicense;
import base.event.KeyEventNotify;
import base.event.ModeManager;

import bsp.BspKeyFactory;
import bsp.DataBspKey;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.bt.EventBt;
import module.bt.HandlerBt;
import module.main.DataMain;
import module.sound.AudioDevice;
import module.sound.C32107;
import module.video.ImageDevice;
import module.video.V2850;

import store.DataStore;

import util.HandlerRemove;
import util.IEventHandler;
import util.JumpPage;
import util.Utils;

public class Customer_105 extends C_001_FYT {
    @Override
    void setupCustomerInfo() {
        DataCustomer.sCustomerName = "LUCH";
        DataStore.sCustomerStoreFlag = 261;

        // Drops every mode already registered with the ModeManager.
        ModeManager manager = ModeManager.getManager(App.getInstance());
        manager.clear();
    }

    @Override
    protected void config9853() {
        DataMain.sHostBackcarNotTouch = false;

        // 插入语音助手
        if (JumpPage.isInstalled(App.getInstance(), "com.roadrover.voiceassistant")) {
            DataBspKey.EHQ_KEY_HOME.clearEventHandler();    // 清除已有事件 HOME键事件
            // HOME keeps BspKeyFactory.home() under -500 and gains a what-0 handler under 2000
            // that opens the assistant through JumpPage.va(). The new handler returns false.
            DataBspKey.EHQ_KEY_HOME.addEventHandler(BspKeyFactory.home(), -500);
            DataBspKey.EHQ_KEY_HOME.addEventHandler(new IEventHandler() {
                @Override
                public boolean onHandle(int what, int[] ints, float[] flts, String[] strs, Object obj) {
                    if (what == 0) {
                        JumpPage.va();
                    }
                    return false;
                }
            }, 2000);
            // Key event 7 starts the assistant's HelloActivity directly and reports the event as
            // handled.
            KeyEventNotify.getInstance().setKeyEvent(7, new KeyEventNotify.IEvent() {
                @Override
                public boolean handle() {
                    JumpPage.startActivityWithComp("com.roadrover.voiceassistant", "com.roadrover.voiceassistant.activity.HelloActivity");
                    return true;
                }
            });
        }

        super.config9853();
    }

    @Override
    void setup9853Bluetooth() {
        ModuleLicense.getLicense().addBluetoothLicense("3", true);
        ModuleLicense.getLicense().addBluetoothLicense("4", true);

        String type = Utils.getPropForString("sys.fyt.bluetooth_type", "0");
        if (type.equals("4") || type.equals("6")) {
            Runnable sRunnable = new Runnable() {
                int opened = -1;
                @Override
                public void run() {
                    // needOpen is inverted: it is 0 during a three-way call or phone state 5, and
                    // 1 otherwise. opened starts at -1, so the first notification always writes.
                    boolean open = DataBt.isThreeWayCalling || DataBt.sPhoneState == 5;
                    int needOpen = open ? 0 : 1;
                    // Acts only on a change. Entering the call state mutes channel 4 first, writes
                    // 204 after 200 ms, then unmutes; leaving it writes 205 at once. For example,
                    // when state 5 arrives, needOpen 0 differs from -1, channel 4 is muted, 204 is
                    // sent after 200 ms, and opened becomes 0.
                    if (opened != needOpen) {
                        if (open) {
                            HandlerBt.muteHandle(4, true);
                        }
                        final int finalOpen = needOpen;
                        // This local shadows the field and feeds the inner runnable; this.opened
                        // below still refers to the outer runnable's int field.
                        final boolean opened = open;
                        HandlerRemove.getInstance().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ToolkitDev.writeMcu(1, 0, finalOpen == 1? 205 : 204);
                                if (opened) {
                                    HandlerBt.muteHandle(4, false);
                                }
                            }
                        }, opened ? 200 : 0);
                        this.opened = needOpen;
                    }
                }
            };
            // One runnable instance serves both notifications, so both share its opened state.
            EventBt.NE_PHONE_NUMBER.addNotify(sRunnable, 1);
            EventBt.NE_PHONE_STATE.addNotify(sRunnable, 1);
        }
    }

    @Override
    void setAudioChannel(AudioDevice instance) {
        super.setAudioChannel(instance);
        String type = Utils.getPropForString("sys.fyt.bluetooth_type", "0");
        if (type.equals("4") || type.equals("6")) {
            // Routes channels 3 and 2 to the DVD channel value, after the parent's mapping.
            if (instance instanceof C32107) {
                instance.setAudioChannel(3, C32107.CHANNEL.DVD.value);
                instance.setAudioChannel(2, C32107.CHANNEL.DVD.value);
            }
        }
    }

    @Override
    void setImageChannel(ImageDevice instance) {
        super.setImageChannel(instance);
        // V2850 channels 2, 6 and 5 are remapped to 3, 2 and 2 only when sys.syu.dvd_type is
        // empty, and only after the parent's mapping.
        if (Utils.isEmptyStr(Utils.getPropForString("sys.syu.dvd_type", ""))) {
            if (instance instanceof V2850) {
                instance.setImageChannel(2, 3);
                instance.setImageChannel(6, 2);
                instance.setImageChannel(5, 2);
            }
        }
    }
}
