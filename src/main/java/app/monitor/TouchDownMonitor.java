/*
 * Lazily created singleton whose thread loops forever, calling getLightOffTimeout and then running
 * the touch handlers. Touch handling notifies the primary channel and wakes the screen from black,
 * black-standby or standby. It also rearms the screensaver and auto-black countdown, may beep, and
 * may power the MCU on.
 */
package app.monitor;

import base.Configure;

import module.customer.HandlerCustomer;

import module.sound.AudioDevice;

import bsp.EventBsp;
import bsp.DataBsp;
import module.main.DataMain;
import module.main.HandlerMain;
import module.main.ModuleMain;
import module.sound.CmdSoundBase;
import module.sound.DataSound;
import util.NotifyEvent;
import util.ToolkitPlatform;

public class TouchDownMonitor implements Runnable {
    public static TouchDownMonitor instance;

    public static void runTouchTasks() {
        NotifyEvent queue = EventBsp.primaryChannel;
        if (queue != null) {
            queue.onNotify();
        }
        runTouchCheck();
    }

    public static void runTouchCheck() {
        if (DataMain.sBlackScreen == 1 && DataMain.sMcuOn != 0) {
            HandlerMain.blackScreenCmd(0);
        }
        if (DataMain.sBlackstanby == 1) {
            HandlerMain.sblackstanbyCmd(0);
        }
        // Leaving standby additionally requires flagA.
        if (DataMain.sStandby != 0 && DataMain.sMcuOn != 0 && DataMain.flagA) {
            HandlerMain.standbyCmd(0);
        }
        ModuleMain.getInstance().resetScreenSaverRemain();
        // Rearms the countdown that autoScreenTask decrements.
        DataMain.screenCountdown = DataMain.sAutoBlackScreen;
        // Beeps only when the property is false (its default), the sound command is an
        // AudioDevice, and both MCU and ACC are on.
        if (!Configure.Property.BUTTON_SOUND_EFFECT_HANDLE.getBoolean(false)) {
            CmdSoundBase processor = DataSound.sCmd;
            if (processor != null && (processor instanceof AudioDevice) && DataMain.sMcuOn == 1 && DataMain.sAccOn == 1) {
                ((AudioDevice) DataSound.sCmd).beep(false);
            }
        }
        // -1 marks the touch-power-on setting as not yet loaded; it is loaded once and then
        // cached.
        if (DataBsp.lastStatus == -1) {
            DataBsp.lastStatus = HandlerCustomer.loadScreenTouchPowerOn();
        }
        if (DataBsp.lastStatus != 0 && DataMain.sMcuOn == 0) {
            HandlerMain.mcuOnCmd(1);
        }
    }

    /**
     * Creating the instance starts its thread, so the first call begins monitoring.
     */
    public static TouchDownMonitor getInstance() {
        if (instance == null) {
            synchronized (TouchDownMonitor.class) {
                if (instance == null) {
                    instance = new TouchDownMonitor();
                }
            }
        }
        return instance;
    }

    public TouchDownMonitor() {
        Thread thread = new Thread(this);
        thread.setName("MonitorTouchDown");
        thread.start();
    }

    @Override
    public void run() {
        while (true) {
            ToolkitPlatform.getLightOffTimeout();
            runTouchTasks();
        }
    }
}
