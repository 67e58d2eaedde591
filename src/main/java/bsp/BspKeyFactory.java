/*
 * Builds the key-event callbacks and wires them onto the callback queues held by DataBspKey. Each
 * handler reads global state from DataMain and sends commands through HandlerMain, ToolkitDev,
 * JumpPage or the module command objects. Only the power handler can report an event as handled;
 * the others act when msg is 0 and let the event pass on. initHandlers stores the power handler in
 * sKeyEventHandler and puts the others, each with a numeric second argument, on six queues.
 */
package bsp;

import module.dvd.DataDvd;
import module.main.DataMain;
import module.main.HandlerMain;
import util.JumpPage;
import app.util.ScheduledCallbackQueue;
import util.IEventHandler;
import dev.ToolkitDev;

/**
 * Each getter builds its callback on first call and returns that same instance afterwards, so
 * initHandlers can put one handler on several queues.
 */
public class BspKeyFactory {
    /**
     * The getters never replace a non-null value, so assigning one of these fields directly
     * changes what later getter calls return, including the calls made by initHandlers.
     */
    public static IEventHandler powerHandler = null;

    /**
     * This handler is kept off the queues; initHandlers stores it only in
     * DataBspKey.sKeyEventHandler.
     */
    public static IEventHandler getPowerHandler() {
        if (powerHandler == null) {
            powerHandler = new IEventHandler() {
                @Override
                public boolean onHandle(int msg, final int[] args, float[] fargs, String[] sargs, Object object) {
                    // Stays false on every path that reaches the final return without a mode
                    // change, and the early returns give false directly.
                    boolean handled = false;
                    // The event counts only when args has at least two entries and args[1] is 0.
                    // Null or short args fall through and return false.
                    boolean consumed = (args == null || args.length < 2 || args[1] != 0) ? false : true;
                    if (consumed) {
                        // For code 220, display mode 0 plus the MCU message goes out only when
                        // sSleepWakeup is nonzero and accOn is 0. Otherwise a nonzero mcuOn leaves
                        // the event unhandled, and the remaining case switches to mode 1.
                        if (args[0] == 220) {
                            // For example, args {220, 0} with sSleepWakeup 1 and sAccOn 0 takes
                            // this branch, while the same args with sAccOn 1 move on to the sMcuOn
                            // check.
                            if (!(DataMain.sSleepWakeup == 0 || DataMain.sAccOn != 0)) {
                                HandlerMain.mcuOnCmd(0);
                                ToolkitDev.writeMcu(1, 170, 145);
                            } else if (DataMain.sMcuOn != 0) {
                                return false;
                            } else {
                                HandlerMain.mcuOnCmd(1);
                            }
                        } else if (DataMain.sMcuOn != 0 || DataMain.sAnyKeyBoot == 0) {
                            return false;
                        } else {
                            HandlerMain.mcuOnCmd(1);
                        }
                        // Reached only after a display-mode change, so true always means the mode
                        // was set.
                        handled = true;
                    }
                    return handled;
                }
            };
        }
        return powerHandler;
    }

    public static IEventHandler backHandler = null;

    /**
     * This one instance is the second entry, added with 1500, on both tertiaryQueue and
     * quaternaryQueue.
     */
    public static IEventHandler getBackHandler() {
        if (backHandler == null) {
            backHandler = new IEventHandler() {
                @Override
                public boolean onHandle(int msg, int[] args, float[] fargs, String[] sargs, Object object) {
                    // This handler and the ones below act only when msg is 0 and always return
                    // false, so they never report an event as consumed.
                    if (msg == 0) {
                        // Sends a fixed three-value MCU write and reads nothing back.
                        ToolkitDev.writeMcu(1, 1, 34);
                    }
                    return false;
                }
            };
        }
        return backHandler;
    }

    public static IEventHandler displayHandler = null;

    /**
     * Goes on tertiaryQueue ahead of the back handler.
     */
    public static IEventHandler getDisplayHandler() {
        if (displayHandler == null) {
            displayHandler = new IEventHandler() {
                @Override
                public boolean onHandle(int msg, int[] args, float[] fargs, String[] sargs, Object object) {
                    if (msg == 0) {
                        DataDvd.sCmd.tick();
                    }
                    return false;
                }
            };
        }
        return displayHandler;
    }
    public static IEventHandler screenHandler = null;

    /**
     * Returns screenHandler, which sits on EHQ_KEY_HOME and senaryQueue, both times added with
     * -500.
     */
    public static IEventHandler home() {
        if (screenHandler == null) {
            screenHandler = new IEventHandler() {
                @Override
                public boolean onHandle(int msg, int[] args, float[] fargs, String[] sargs, Object object) {
                    if (msg == 0) {
                        HandlerMain.mcuKeyHome();
                    }
                    return false;
                }
            };
        }
        return screenHandler;
    }

    public static IEventHandler dataHandler = null;

    /**
     * Returns dataHandler, the second entry, added with 2000, on both EHQ_KEY_POWER and
     * senaryQueue.
     */
    public static IEventHandler mcuOnSwitch() {
        if (dataHandler == null) {
            dataHandler = new IEventHandler() {
                @Override
                public boolean onHandle(int msg, int[] args, float[] fargs, String[] sargs, Object object) {
                    // Mode 2 is never requested while mcuMode is 1, whatever msg is.
                    if (DataMain.mcuMode != 1 && msg == 0) {
                        HandlerMain.mcuOnCmd(2);
                    }
                    return false;
                }
            };
        }
        return dataHandler;
    }
    public static IEventHandler naviHandler = null;

    /**
     * Goes first on EHQ_KEY_POWER, ahead of the mcuOnSwitch handler.
     */
    public static IEventHandler getNaviHandler() {
        if (naviHandler == null) {
            naviHandler = new IEventHandler() {
                @Override
                public boolean onHandle(int msg, int[] args, float[] fargs, String[] sargs, Object object) {
                    if (msg == 0) {
                        JumpPage.switchNaviTopBack();
                    }
                    return false;
                }
            };
        }
        return naviHandler;
    }
    public static IEventHandler voiceHandler = null;

    /**
     * Goes on quinaryQueue as its only entry.
     */
    public static IEventHandler getVoiceHandler() {
        if (voiceHandler == null) {
            voiceHandler = new IEventHandler() {
                @Override
                public boolean onHandle(int msg, int[] args, float[] fargs, String[] sargs, Object object) {
                    if (msg == 0) {
                        JumpPage.va();
                    }
                    return false;
                }
            };
        }
        return voiceHandler;
    }

    public static IEventHandler tempHandler = null;

    /**
     * initHandlers places neither this handler nor the source-switch handler on any queue.
     */
    public static IEventHandler getTempHandler() {
        if (tempHandler == null) {
            tempHandler = new IEventHandler() {
                @Override
                public boolean onHandle(int msg, int[] args, float[] fargs, String[] sargs, Object object) {
                    if (msg == 0) {
                        // Uses the same appId call as the source-switch handler, but with 2
                        // instead of 0.
                        DataMain.sCmd.appId(2);
                    }
                    return false;
                }
            };
        }
        return tempHandler;
    }
    public static IEventHandler sourceSwitchHandler = null;

    public static IEventHandler getSourceSwitchHandler() {
        if (sourceSwitchHandler == null) {
            sourceSwitchHandler = new IEventHandler() {
                @Override
                public boolean onHandle(int msg, int[] args, float[] fargs, String[] sargs, Object object) {
                    if (msg == 0) {
                        // The checks run in order: navi first, then tipState, and mcuKeyMode()
                        // only when both are 0.
                        if (DataMain.navi != 0) {
                            DataMain.sCmd.appId(0);
                        } else if (DataMain.tipState != 0) {
                            DataMain.sCmd.appId(0);
                        } else {
                            HandlerMain.mcuKeyMode();
                        }
                    }
                    return false;
                }
            };
        }
        return sourceSwitchHandler;
    }
    public static IEventHandler mediaHandler = null;

    /**
     * Goes first on quaternaryQueue, ahead of the shared back handler.
     */
    public static IEventHandler getMediaHandler() {
        if (mediaHandler == null) {
            mediaHandler = new IEventHandler() {
                @Override
                public boolean onHandle(int msg, int[] args, float[] fargs, String[] sargs, Object object) {
                    if (msg == 0) {
                        // Works as a toggle. With the DVD app on top it goes back to the previous app,
                        // otherwise it opens the DVD app.
                        if (JumpPage.isDvdTop()) {
                            JumpPage.bringFrontToBack();
                        } else {
                            JumpPage.dvd();
                        }

                    }
                    return false;
                }
            };
        }
        return mediaHandler;
    }
    /**
     * DataBspKey's static initializer runs this. Each queue is cleared before scheduling so
     * that a repeat call replaces its entries instead of adding to them. The getter calls decide
     * what each queue carries, not the local variable names. Screen, data and back handlers each
     * sit on two queues as one shared instance.
     */
    public static void initHandlers() {
        // The power handler is stored directly rather than queued, so it is the only handler here
        // whose true result reaches the caller of sKeyEventHandler.
        DataBspKey.sKeyEventHandler = getPowerHandler();
        ScheduledCallbackQueue navQueue = DataBspKey.EHQ_KEY_POWER;
        navQueue.clearEventHandler();
        // On every queue the first handler is added with -500 and any second one with 1500 or
        // 2000; ScheduledCallbackQueue alone gives these values their effect.
        navQueue.addEventHandler(getNaviHandler(), -500);
        navQueue.addEventHandler(mcuOnSwitch(), 2000);

        ScheduledCallbackQueue volumeQueue = DataBspKey.EHQ_KEY_HOME;
        volumeQueue.clearEventHandler();
        volumeQueue.addEventHandler(home(), -500);

        ScheduledCallbackQueue mediaQueue = DataBspKey.tertiaryQueue;
        mediaQueue.clearEventHandler();
        mediaQueue.addEventHandler(getDisplayHandler(), -500);
        mediaQueue.addEventHandler(getBackHandler(), 1500);

        ScheduledCallbackQueue displayQueue = DataBspKey.quaternaryQueue;
        displayQueue.clearEventHandler();
        displayQueue.addEventHandler(getMediaHandler(), -500);
        displayQueue.addEventHandler(getBackHandler(), 1500);

        ScheduledCallbackQueue backQueue = DataBspKey.quinaryQueue;
        backQueue.clearEventHandler();
        backQueue.addEventHandler(getVoiceHandler(), -500);

        ScheduledCallbackQueue homeQueue = DataBspKey.senaryQueue;
        homeQueue.clearEventHandler();
        homeQueue.addEventHandler(home(), -500);
        homeQueue.addEventHandler(mcuOnSwitch(), 2000);
    }
}
