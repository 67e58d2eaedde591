/*
 * Extends NormalMode with hardware-specific audio, image and Bluetooth setup. On a C32107 chip it
 * sets audio params 2 and 3 to the DVD channel value, and on a V2850VideoDriver with no DVD type
 * property it sets three image signals. When the Bluetooth type property is "4" or "6", one
 * callback listens to both number and phone-state notifiers and sends MCU code 204 or 205 each
 * time call activity changes. Registration renames the mode and clears the mode switcher.
 * Sound-chip readiness disables voice and, if the voice assistant package is enabled, installs its
 * hooks before the parent runs.
 */
package mode;

import app.App;

import app.audio.ButtonHandlers;
import app.audio.ListenerRegistry;
import app.bluetooth.BtController;
import app.bluetooth.BtNotifiers;
import app.bluetooth.BtState;
import app.control.FeatureFlags;
import app.input.InputRouter;
import app.input.ModeSwitcher;
import app.lorbetec.ImageDevice;
import app.lorbetec.V2850VideoDriver;
import module.sound.AudioDevice;
import module.sound.C32107;
import protocol.SerialDeviceSetup;
import app.settings.DataState;
import app.cache.store.BaseTables;
import app.util.AppLauncher;
import app.util.RemovableHandler;
import app.util.ScheduledCallbackQueue;
import app.util.SystemUtil;
import app.util.TaskCallback;

public class BluetoothDvdSourceMode extends NormalMode {

    @Override
    public void applyAudioChannels(AudioDevice audio) {
        super.applyAudioChannels(audio);
        String btMode = SystemUtil.getStringProperty("sys.fyt.bluetooth_type", "0");
        // Only Bluetooth types "4" and "6" on a C32107 chip get the DVD override; any other
        // combination keeps the parent's routing.
        if(("4".equals(btMode)||"6".equals(btMode)) && 
                (audio instanceof C32107)){
            audio.setIntParam(3, C32107.CHANNEL.DVD.value);
            audio.setIntParam(2, C32107.CHANNEL.DVD.value);
        }
    }

    @Override
    public void applyImageRoute(ImageDevice image) {
        super.applyImageRoute(image);

        // Signals are set only when sys.syu.dvd_type is missing or empty and the driver is a
        // V2850VideoDriver.
        if(SystemUtil.isNullOrEmpty(SystemUtil.getStringProperty("sys.syu.dvd_type", "")) &&
                (image instanceof V2850VideoDriver)){
            image.setSignal(2, 3);
            image.setSignal(6, 2);
            image.setSignal(5, 2);
        }
    }

    @Override
    public void applyBluetoothGpio() {
        FeatureFlags.getInstance().setBluetoothFlag("3", true);
        FeatureFlags.getInstance().setBluetoothFlag("4", true);
        String btMode = SystemUtil.getStringProperty("sys.fyt.bluetooth_type", "0");
        if("4".equals(btMode)||"6".equals(btMode)){
            Runnable callback = new Runnable() {
                // Last value sent; starting at -1 makes the first callback always send, because i
                // is only ever 0 or 1.
                public int lastState = -1;

                @Override
                public void run() {
                    final boolean flag = BtState.multiPhoneFlag || BtState.phoneState == 5;

                    // i is the inverse of flag: 0 during a call (multiPhoneFlag or phoneState 5),
                    // so 204 is sent, and 1 when idle, so 205 is sent.
                    int i = ((flag)?1:0) ^ 0x1;
                    if (lastState != i) {
                        if (flag) {
                            BtController.setMuteFlag(4, true);
                        }
                        // When a call starts, mute flag 4 is set first and the send waits 200 ms,
                        // with the unmute inside the posted runnable; when idle the send is posted
                        // with no delay.
                        int delay = 0;
                        if (flag) {
                            delay = 200;
                        }
                        RemovableHandler.getInstance().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SerialDeviceSetup.sendMcuData(1, 0, (i==1)?205:204);
                                if (flag) {
                                    BtController.setMuteFlag(4, false);
                                }
                            }
                        }, delay);
                        // Set before the posted runnable runs, so repeated notifications in the
                        // same state queue no second send.
                        lastState = i;
                    }
                }
            };
            BtNotifiers.numberNotifier.addListener(callback, 1);
            BtNotifiers.phoneStateNotifier.addListener(callback, 1);
        }
    }

    @Override
    public void onRegister() {
        ModeState.modeName = "LUCH";
        BaseTables.version = 261;
        ModeSwitcher.getInstance(App.getInstance()).clearModes();
    }


    @Override
    public void onSoundChipReady() {
        DataState.voiceEnabled = false;
        if(AppLauncher.isPackageEnabled(App.getInstance(), "com.roadrover.voiceassistant")){
            ScheduledCallbackQueue queue = ListenerRegistry.secondaryQueue;
            queue.cancelAll();
            // Pending entries are cancelled first; the second task launches the voice fallback
            // only when resultCode is 0.
            queue.schedule(ButtonHandlers.getScreenHandler(), -500);
            queue.schedule(new TaskCallback() {
                @Override
                public boolean onResult(int resultCode, int[] ints, float[] floats, String[] strings, Object extra)
                {
                    if (resultCode == 0) {
                        AppLauncher.launchVoiceFallback();
                    }
                    return false;
                }
            }, 2000);

            // Condition 7 opens the voice assistant's HelloActivity and always reports true.
            InputRouter.getInstance().setCondition(7, new InputRouter.Condition() {
                @Override
                public boolean test()
                {
                    AppLauncher.launchActivityComponent("com.roadrover.voiceassistant", "com.roadrover.voiceassistant.activity.HelloActivity");
                    return true;
                }
            });
        }
        // Parent handling runs after the voice hooks are installed.
        super.onSoundChipReady();
    }
}
