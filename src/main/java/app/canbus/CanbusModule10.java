/*
 * Connects a vehicle-bus controller with the head unit in both directions. parseFrame decodes
 * frames that arrive from the bus into numbered parameters, widget callbacks, key presses and
 * jumps to the car UI. cmd and the setCmd setters turn UI requests into MCU writes and save
 * settings in settingsStore. Runnables that onInit attaches to system notifiers (navigation sound,
 * audio occupancy, foreground app, lamp, touch, phone and play state) send further MCU frames, and
 * onRelease detaches them. Static setting values, the cached touch event and flags such as
 * sentFlag, pendingMute and mutedByFocus are shared between the frame parser, the command path and
 * those listeners.
 */
package app.canbus;

import com.valdetra.ipc.ModuleObject;

import module.main.DataMain;
import module.main.EventMain;

import dev.ToolkitDev;
import android.os.SystemProperties;
import bsp.EventBsp;
import app.canbus2.BusSender;
import app.DataApp;
import app.ObjApp;
import com.valdetra.ipc.IModuleCallback;
import module.bt.DataBt;
import module.bt.EventBt;
import util.ModuleCallbackList;
import module.sound.DataSound;
import module.sound.EventSound;
import module.canbus.DataCanbus;
import util.INotify;
import util.JumpPage;
import util.SharedPreferencesHelper;

/**
 * Bus profile whose settingsStore is created in the constructor, so it exists before onInit reads
 * the saved values and before any setter saves one.
 */
public class CanbusModule10 extends BaseModule {
    /**
     * Saves the setter values under small integer keys: 1 for cmd23Value, 2 for cmd22Value, 3 for
     * cmd123Value, 4 for cmd124Value, 5 for cmd160Value and 6 for cmd126Value.
     */
    public SharedPreferencesHelper settingsStore;

    /**
     * These are static, so every instance shares them. The initial values hold only until onInit
     * loads the saved values, which default to 0 there. For example, cmd123Value starts at 8 but
     * becomes 0 on a first run with nothing saved.
     */
    public static int cmd22Value = 0;
    public static int cmd23Value = 0;
    public static int cmd123Value = 8;
    public static int cmd124Value = 1;
    public static int cmd160Value = 1;
    public static int cmd126Value = 1;

    /**
     * Unsigned key code taken from byte 4 of the latest 0xa1/0x17 frame.
     */
    public int currentCode = 0x00;

    /**
     * Table row of the last key code that was found. The sub-mode 0 branch uses it to send the
     * second half of a key pair, even when that frame's own code is not in the table.
     */
    public int lastIndex;
    /**
     * Starts at 0xFF, so the first foreground-app notification counts as a change unless the app
     * id is itself 0xFF.
     */
    public static int lastSourceState = 0xFF;
    /**
     * Set from byte 3 of a 0x15 frame. The touch listener sends its fallback frame only while this
     * is 0, and the starting value 1 blocks that until such a frame arrives.
     */
    public int sourceStatus = 0x01;
    public int lastLightFlag = 0x00;

    public final int modeOne = 0x01;
    public final int modeTwo = 0x02;
    public final int modeThree = 0x03;
    public final int modeFour = 0x04;
    public final int modeFive = 0x05;
    public final int modeSix = 0x06;

    /**
     * Set after one sub-mode 2 key frame has been handled. Further sub-mode 2 frames then do
     * nothing until a sub-mode 1 or 0 frame clears the flag.
     */
    public boolean ignoreCommand = false;
    /**
     * Inverse of byte 4 of the 0x13 frame, so 1 when that byte is 0. reportTask publishes it only
     * after dataReceived is set.
     */
    public int radarEnabled = 0x00;
    public boolean dataReceived = false;
    /**
     * Set when bit 6 of a 0xa1/0x10 frame causes a jump to the car UI. The release branch acts
     * only while this is set.
     */
    public boolean mutedByFocus = false;
 
    public int lastSourceValue = 0x00;
    public int lastReverseGear = 0x00;
    /**
     * Latest touch event, static and shared by every instance. Starts as an all-zero event until
     * onAudioRouteListener stores a real one.
     */
    public static EventBsp.TouchEvent cachedAudioRoute = new EventBsp.TouchEvent(0x00, 0x00, 0x00);
    /**
     * Byte 7 of the last 0x13 frame. Bit 2 of a 0xa1/0x10 frame is only passed on while this
     * equals 1.
     */
    public int parkingFlag = 0x00;

    /**
     * Static bridges used by the anonymous runnables to reach instance methods and fields.
     * getCountdownTask and getReportTask return the same Runnable objects that are later
     * cancelled.
     */
    public static void forwardSoundChange(CanbusModule10 module, boolean enabled) {
        module.setSoundFlag(enabled);
    }

    public static int getCmd160Value() {
        return cmd160Value;
    }

    public static int getCmd123Value() {
        return cmd123Value;
    }

    public static EventBsp.TouchEvent getCachedAudioRoute() {
        return cachedAudioRoute;
    }

    public static EventBsp.TouchEvent setCachedAudioRoute(EventBsp.TouchEvent touchEvent) {
        cachedAudioRoute = touchEvent;
        return touchEvent;
    }

    public static int getCmd126Value() {
        return cmd126Value;
    }

    public static void applyTrackValue(CanbusModule10 module, int value) {
        module.sendMode106(value);
    }

    /**
     * sendPendingTask posts this returned object, and onRelease cancels it through the field
     * directly. Both must refer to the same instance for the cancel to hit the posted task.
     */
    public static Runnable getCountdownTask(CanbusModule10 module) {
        return module.countdownTask;
    }

    public static Runnable getReportTask(CanbusModule10 module) {
        return module.reportTask;
    }

    /**
     * Reacts to navigation-sound changes, but only while the foreground app id is 0 or 0xd. It
     * works with onMediaChangedTask so that the sound flag goes false only when both navigation
     * sound and audio occupancy are 0. For example, navigation sound turning 0 while occupancy is
     * still 1 leaves the flag true.
     */
    public Runnable onSourceChangedTask = new Runnable() {
        @Override
        public void run() {
            lastSourceValue = DataSound.sNaviSoundOn;
            // Values of sNaviSoundOn other than 0 or 1 fall through the switch and change nothing.
            if (DataMain.sAppId == 0xd || DataMain.sAppId == 0x00) {
                switch (DataSound.sNaviSoundOn) {
                    case 0:
                        if (DataMain.sVaAudioOccupeid == 0) {
                            forwardSoundChange(CanbusModule10.this, false);
                        }
                        break;
                    case 1:
                        forwardSoundChange(CanbusModule10.this, true);
                        break;
                }
            }
        }
    };
    
    /**
     * Acts only when audio occupancy differs from the last value it saw. First it updates the
     * shared sound flag, mirroring onSourceChangedTask. Then it sends the 103 frame with first
     * data byte 0 or 1 to match the occupancy state.
     */
    public Runnable onMediaChangedTask = new Runnable() {
        @Override
        public void run() {
            // lastReverseGear starts at 0, so an early notification with occupancy 0 is treated as
            // no change and does nothing.
            if (lastReverseGear != DataMain.sVaAudioOccupeid) {
                lastReverseGear = DataMain.sVaAudioOccupeid;
                if (DataMain.sAppId == 0xd || DataMain.sAppId == 0x00) {
                    switch (DataMain.sVaAudioOccupeid) {
                        case 0:
                            if (DataSound.sNaviSoundOn == 0) {
                                forwardSoundChange(CanbusModule10.this, false);
                            }
                            break;
                        case 1:
                            forwardSoundChange(CanbusModule10.this, true);
                            break;
                    }
                }

                // Occupancy 1 sends the 0x01 frame only while the car-video app is on top.
                // Occupancy 0 sends the 0x00 frame only if sentFlag records an earlier 0x01 send,
                // so each 0x01 is answered by at most one 0x00.
                switch (DataMain.sVaAudioOccupeid) {
                    case 0:
                        if (sentFlag) {
                            ToolkitDev.writeMcu(227, 0, 103, 3, 0x00, 0x00, 0x80);
                            sentFlag = false;
                        }
                        break;
                    case 1:
                        if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                            ToolkitDev.writeMcu(227, 0, 103, 3, 0x01, 0x00, 0x80);
                            sentFlag = true;
                        }
                        break;
                }
            }
        }
    };
    
    /**
     * Set wherever the 0x01 form of the 103 frame is sent with the car-video app on top: here, in
     * the key handler and in onMediaChangedTask. Cleared once the 0x00 form has been sent.
     */
    public boolean sentFlag = false;

    /**
     * Handles foreground-app changes, acting only on a move from id 0 or 0xd to any other id.
     * lastSourceState is updated on every change, including moves back to 0 or 0xd, so the next
     * move away is detected again.
     */
    public Runnable onCanbusChangedTask = new Runnable() {
        @Override
        public void run() {
            if (lastSourceState != DataMain.sAppId) {
                // Leaving id 0 or 0xd turns the sound flag off. When cmd160Value is 0 it also
                // first sends the 110 frame carrying cmd123Value.
                if ((DataMain.sAppId != 0x00) && (DataMain.sAppId != 0xd)) {
                    if (lastSourceState == 0x00 || lastSourceState == 0xd) {
                        if (getCmd160Value() == 0) {
                            ToolkitDev.writeMcu(227, 0, 110, 4, 0, getCmd123Value(), 0x00, 0x00);
                        }
                        forwardSoundChange(CanbusModule10.this, false);
                    }
                }
                lastSourceState = DataMain.sAppId;
            }
        }
    };

    /**
     * Sends the 103 frame with last byte 0x80 when sLamplet is 0 and 0x00 when it is 1. Any other
     * lamp value sends nothing.
     */
    public Runnable onLightChangedTask = new Runnable() {
        @Override
        public void run() {
            switch (DataMain.sLamplet) {
                case 0:
                    ToolkitDev.writeMcu(227, 0, 103, 3, 0x01, 0x00, 0x80);
                    break;
                case 1:
                    ToolkitDev.writeMcu(227, 0, 103, 3, 0x01, 0x00, 0x00);
                    break;
            }
        }
    };


    /**
     * Touch listener. It stores every non-null event in the static cache and then reads the cached
     * copy back to build its frames.
     */
    public INotify onAudioRouteListener = new INotify() {
        @Override
        public void onNotify(Object event) {
            if (event == null) {
                return;
            }
            // The cast assumes NE_VIEW_TOUCH delivers only EventBsp.TouchEvent objects. Any other
            // type throws ClassCastException.
            EventBsp.TouchEvent mode = (EventBsp.TouchEvent) event;
            setCachedAudioRoute(mode);
            // When both back-car flags are 1, the touch position is forwarded. Each coordinate is
            // split into a high and a low byte, for example x = 0x0123 becomes 0x01, 0x23. The
            // last byte is 1 for action 0 and 0 for action 1. Other actions send nothing.
            if (DataMain.sHostbackcarEnable == 0x01 && DataMain.sHostBackcar == 0x01) {
                if (getCachedAudioRoute().action == 0) {
                    ToolkitDev.writeMcu(227, 0, 107, 6, 0x01, (getCachedAudioRoute().x >> 8) & 0xff, getCachedAudioRoute().x & 0xff, (getCachedAudioRoute().y >> 8) & 0xff, getCachedAudioRoute().y & 0xff, 0x01);
                } else if (getCachedAudioRoute().action == 1) {
                    ToolkitDev.writeMcu(227, 0, 107, 6, 0x01, (getCachedAudioRoute().x >> 8) & 0xff, getCachedAudioRoute().x & 0xff, (getCachedAudioRoute().y >> 8) & 0xff, getCachedAudioRoute().y & 0xff, 0x00);
                }
            } else if (sourceStatus == 0x00 && !JumpPage.isAppTop(DataApp.sAppCarVideoPrefix) && getCachedAudioRoute().action == 0) {
                // Fallback used only when the back-car check fails, sourceStatus from the 0x15
                // frame is 0, the car-video app is not on top and the action is 0.
                ToolkitDev.writeMcu(227, 0, 103, 3, 0x01, 0x00, 0x80);
            }
        }
    };
	
    /**
     * Last value given to setSoundFlag. It starts false, so a first request to disable the sound
     * flag writes nothing to the MCU.
     */
    public boolean soundChangedFlag = false;
    public boolean unusedFlag = false;
    /**
     * Set when a call state causes the car-video 103 frame and sound flag to be sent. Cleared once
     * that call state ends.
     */
    public boolean pendingMute = false;

    /**
     * Phone-state path used when cmd126Value is 0. The 0xa1/0x10 bit-6 path in parseFrame is used
     * when cmd126Value is 1. In states 3, 4 or 5 with the car-video app on top, it sends the 103
     * frame and turns the sound flag on.
     */
    public Runnable onFocusChangedTask = new Runnable() {
        @Override
        public void run() {
            if (getCmd126Value() == 0) {
                // After any other state while pendingMute is set, it returns to the car UI and
                // turns the sound flag off, but only if the car-video app is no longer on top.
                // pendingMute is cleared either way.
                if (DataBt.sPhoneState == 0x03 || DataBt.sPhoneState == 0x04 || DataBt.sPhoneState == 0x05) {
                    if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                        ToolkitDev.writeMcu(227, 0, 103, 3, 0x01, 0x00, 0x80);
                        forwardSoundChange(CanbusModule10.this, true);
                        pendingMute = true;
                    }
                } else if (pendingMute) {
                    if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                        JumpPage.carUI();
                        forwardSoundChange(CanbusModule10.this, false);
                    }
                    pendingMute = false;
                }
            }
        }
    };

    /**
     * Forwards each air-level update through sendMode106, so values 1 and 2 are sent as is and
     * everything else is sent as 0.
     */
    public Runnable onTimerTask = new Runnable() {
        @Override
        public void run() {
            applyTrackValue(CanbusModule10.this, DataMain.airLevel);
        }
    };

    /**
     * Countdown for repeating the 97 request. It is reset to 5 on each play-status notification,
     * after the countdown ends, and stopped early by a 0x12 frame.
     */
    public byte retryCount = 0x05;

    /**
     * On a play-status notification, posts countdownTask and restores the counter to 5, so each
     * notification starts a fresh countdown.
     */
    public Runnable sendPendingTask = new Runnable() {
        @Override
        public void run() {
            BusSender.postTask(getCountdownTask(CanbusModule10.this));
            retryCount = 0x05;
        }
    };

    public Runnable sendTask = new Runnable() {
        @Override
        public void run() {
            BusSender.postTask(getReportTask(CanbusModule10.this));
        }
    };

    /**
     * Publishes radarEnabled to slot 1038 of the widget callbacks. Nothing is sent before a 0x13
     * frame has set dataReceived.
     */
    public Runnable reportTask = new Runnable() {
        @Override
        public void run() {
            if (dataReceived) {
                ModuleCallbackList.update(CanBusState.widgetSlots, 1038, radarEnabled);
            }
        }
    };

    /**
     * Each run decrements retryCount first. Starting from 5, four runs leave 4, 3, 2 and 1 and
     * resend the 97 request. The fifth run reaches 0, cancels the task and restores 5. A 0x12
     * frame sets the counter to 0, so the next run drops to -1 and cancels at once.
     */
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            retryCount--;
            if (retryCount > 0x00) {
                ToolkitDev.writeMcu(227, 0, 97, 1, 0x01);
            } else {
                BusSender.cancelTask(getCountdownTask(CanbusModule10.this));
                retryCount = 0x05;
            }
        }
    };

    // CAN key code -> local key id (-1: no direct key)
    public int[][] codeTable = new int[][]{new int[]{0x01, 34}, new int[]{0x02, 35}, new int[]{0x03, 32}, new int[]{0x04, 33}, new int[]{0x05, 82}, new int[]{0x06, 81}, new int[]{0x07, 80}, new int[]{0x08, 5}, new int[]{0x09, -1}, new int[]{0x0a, -1}, new int[]{0x0b, -1}, new int[]{0x0c, 6}, new int[]{0x0d, 55}, new int[]{0x0e, 1}, new int[]{0x0f, 38}, new int[]{0x10, 2}, new int[]{0x11, 18}, new int[]{0x12, 26}, new int[]{0x13, 50}, new int[]{0x14, 13}, new int[]{0x15, 7}, new int[]{0x16, 8}, new int[]{0x17, 3}, new int[]{0x18, 4}, new int[]{0x19, 16}, new int[]{0x1a, 12}, new int[]{0x1b, 11}, new int[]{0x1c, 28}, new int[]{0x1d, 27}, new int[]{0x1e, 34}, new int[]{0x1f, 35}, new int[]{0x20, 32}, new int[]{0x21, 33}, new int[]{0x22, 0}, new int[]{0x23, 58}, new int[]{0x24, -1}, new int[]{0x31, 40}, new int[]{0x32, 41}, new int[]{0x33, 42}, new int[]{0x34, 43}, new int[]{0x35, 44}, new int[]{0x36, 45}, new int[]{0x37, 46}, new int[]{0x38, 47}};

    /**
     * Fixed pair of type codes this profile reports. It does not depend on any state.
     */
    @Override
    public int[] getTypes() {
        return new int[]{0x08, 0x08};
    }

    /**
     * Order matters here. Settings are declared, the notifiers are attached, two start-up frames
     * go to the MCU, the store's tick starts, and then the four saved values are loaded and
     * applied. Values that are not saved load as 0.
     */
    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.keyMode = 0x0001;
        this.settings.radioMode = 0x0000;
        this.settings.mediaMode = 0x0000;
        this.settings.phoneMode = 0x0000;
        this.settings.auxMode = 0x0000;
        this.settings.panelMode = 0x0001;

        // Both tasks react to the same play-status notifier. One restarts the 97 countdown and the
        // other reports radar state.
        EventMain.NE_PLAY_STATUS.addNotify(sendPendingTask, 0x01);
        EventMain.NE_PLAY_STATUS.addNotify(sendTask, 0x01);
        // The first 97 request goes out immediately, and countdownTask repeats it later if no 0x12
        // frame arrives.
        ToolkitDev.writeMcu(227, 0, 97, 1, 0x01);
        ToolkitDev.writeMcu(227, 0, 104, 2, 0x01, 0x00);
        
        EventSound.NE_NAVI_SOUND_ON.addNotify(onSourceChangedTask, 0x01);
        EventMain.NE_AUDIO_OCCUPEID.addNotify(onMediaChangedTask, 0x01);
        EventMain.NE_APP_ID.addNotify(onCanbusChangedTask, 0x01);
        EventMain.NE_LAMPLET_ON.addNotify(onLightChangedTask, 0x01);
        EventMain.airLevelQueue.addNotify(onTimerTask, 0x01);
        EventMain.NE_VIEW_TOUCH.addNotify(onAudioRouteListener);
        EventBt.NE_PHONE_STATE.addNotify(onFocusChangedTask, 0x01);
        // Started here and stopped by removeTick in onRelease. The putDelay calls made by the
        // setters go through this store.
        this.settingsStore.addTick();
        // Each setter re-sends its value to the bus and the MCU. When the value came from the
        // store, get returns the same number inside the setter, so putDelay is skipped and nothing
        // is written back.
        setCmd160Value(this.settingsStore.get(0x05, 0x00));
        setCmd123Value(this.settingsStore.get(0x03, 0x00));
        setCmd124Value(this.settingsStore.get(0x04, 0x00));
        setCmd126Value(this.settingsStore.get(0x06, 0x00));
    }

    /**
     * Accepts UI commands only when values is non-null and non-empty. Every branch that reads
     * values[1] or higher assumes the array is long enough, and a shorter one throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public void cmd(int commandType, int[] values, float[] floatValues, String[] strValues) {
        if (values != null && values.length > 0) {
            switch (commandType) {
                case 0x00:
                    // For type 0, values[0] selects a setting: 0x16 and 0x17 go to setCmd22Value
                    // and setCmd23Value, and 0xa0 to 0xa3 go to setCmd123Value, setCmd124Value,
                    // setCmd160Value and setCmd126Value in that order. values[1] is the new value.
                    if (values[0x00] == 0x16) {
                        setCmd22Value(values[0x01]);
                        return;
                    }
                    if (values[0x00] == 0x17) {
                        setCmd23Value(values[0x01]);
                        return;
                    }
                    if (values[0x00] == 0xa0) {
                        setCmd123Value(values[0x01]);
                        return;
                    }
                    if (values[0x00] == 0xa1) {
                        setCmd124Value(values[0x01]);
                        return;
                    }
                    if (values[0x00] == 0xa2) {
                        setCmd160Value(values[0x01]);
                        return;
                    }
                    if (values[0x00] == 0xa3) {
                        setCmd126Value(values[0x01]);
                        return;
                    }
                    if (values[0x00] == 0x13) {
                        ToolkitDev.writeMcu(227, 0, 106, 2, values[0x00], values[0x01]);
                        return; 
                    }
                    // Any other selector is forwarded unchanged as a two-byte 106 frame. This is
                    // the same frame 0x13 gets in its own branch.
                    ToolkitDev.writeMcu(227, 0, 106, 2, values[0x00], values[0x01]);
                    return;
                case 0x01:
                    ToolkitDev.writeMcu(227, 0, 103, 3, 0x00, 0x00, 0x80);
                    return;
                // Type 2 needs at least five values. When values[4] is 4, only the 103 frame is
                // sent. Otherwise all five values follow marker 0x02 in the 107 frame that also
                // carries touch positions.
                case 0x02:
                    if (values[0x04] == 0x04) {
                        ToolkitDev.writeMcu(227, 0, 103, 3, 0x01, 0x00, 0x80);
                        return;
                    } else {
                        ToolkitDev.writeMcu(227, 0, 107, 6, 0x02, values[0x00], values[0x01], values[0x02], values[0x03], values[0x04]);
                        return;
                    }
                // Type 3 forwards values[0] and values[1] in the 112 frame used by setCmd160Value
                // and setCmd126Value.
                case 0x03:
                    ToolkitDev.writeMcu(227, 0, 112, 2, values[0x00], values[0x01]);
                    return;
            }
        }
    }

    /**
     * No query is answered, so every call returns null.
     */
    @Override
    public ModuleObject get(int commandType, int[] values, float[] floatValues, String[] strValues) {
        return null;
    }

    /**
     * Sends a new callback the current stored value for indices 0 to 0x80 inclusive. Indices
     * outside that range get nothing.
     */
    @Override
    public void register(IModuleCallback callback, int index, int mask) {
        if ((index >= 0x00) && (index < 0x81)) {
            ModuleCallbackList.update(callback, index, CanBusState.slotValues[index]);
        }
    }


    /**
     * Decodes a bus frame that starts at offset and is length bytes long. Only frames whose first
     * byte is 0 are handled. The second byte selects the frame type, and 0xa1 frames carry a
     * sub-type in byte 3. Bytes are masked with 0xff wherever they must read as 0 to 255 rather
     * than as signed Java bytes.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        if (data[offset] == 0x00) {
            switch (data[offset + 0x01] & 0xff) {
                case 0x12:
                    // Receiving a 0x12 frame ends the 97 countdown. The counter becomes 0, so the
                    // next countdownTask run decrements to -1 and cancels itself.
                    retryCount = 0x00;
                    // The display name is bytes 3 to length-1 of the frame, decoded with the
                    // platform default charset.
                    CanbusFactory.setDisplayName(new String(data, offset + 0x03, length - 0x03));
                    return;
                // Byte 3 goes to parameter 99 and byte 7 to parameter 98. Byte 7 is also kept as
                // parkingFlag to gate bit 2 in the 0xa1/0x10 handler.
                case 0x13:
                    CanbusFactory.sendParam(99, data[offset + 0x03] & 0xff);
                    CanbusFactory.sendParam(98, new int[]{data[offset + 0x07] & 0xff});
                    parkingFlag = data[offset + 0x07] & 0xff;
                    // Byte 4 is inverted into parameter 122 and radarEnabled: 1 becomes 0 and 0
                    // becomes 1. Any other value leaves both unchanged.
                    if ((data[offset + 0x04] & 0xff) == 0x01) {
                        CanbusFactory.sendParam(122, 0x00);
                        radarEnabled = 0x00;
                    } else if ((data[offset + 0x04] & 0xff) == 0x00) {
                        CanbusFactory.sendParam(122, 0x01);
                        radarEnabled = 0x01;
                    }
                    // From here on reportTask will publish radarEnabled.
                    dataReceived = true;
                    CanbusFactory.sendParam(118, data[offset + 0x05] & 0xff);
                    CanbusFactory.sendParam(119, data[offset + 0x06] & 0xff);
                    CanbusFactory.sendParam(120, data[offset + 0x08] & 0xff);
                    CanbusFactory.sendParam(121, data[offset + 0x09] & 0xff);
                    // Shifting a signed byte right fills in with the sign bit, but masking with 1
                    // still yields exactly bit 6 or bit 7. For example, 0x80 is read as -128, and
                    // -128 >> 7 & 1 is 1.
                    CanbusFactory.sendParam(127, new int[]{(data[offset + 0x0a] >> 0x06) & 0x01});
                    CanbusFactory.sendParam(128, (data[offset + 0x0a] >> 0x07) & 0x01);
                    return;
                // Stores the status that the touch listener's fallback branch checks.
                case 0x15:
                    sourceStatus = data[offset + 0x03] & 0xff;
                    return;
                case 0xa1:
                    switch (data[offset + 0x03] & 0xff) {
                        // Bit 2 of byte 4 is passed on to slot 104 only when parkingFlag is 1, and
                        // only when it differs from lastLightFlag, so a repeated value sends
                        // nothing.
                        case 0x10:
                            if (parkingFlag == 0x01) {
                                int reverseFlag = (data[offset + 4] >> 2) & 0x01;
                                if (lastLightFlag != reverseFlag) {
                                    lastLightFlag = reverseFlag;
                                    if (lastLightFlag == 1) {
                                        ModuleCallbackList.update(CanBusState.widgetSlots, 104, new int[]{1}, null, null);
                                    } else {
                                        ModuleCallbackList.update(CanBusState.widgetSlots, 104, new int[]{0}, null, null);
                                    }
                                }
                            }
                            // When cmd126Value is 1, bit 6 of byte 4 takes the place of the
                            // phone-state path in onFocusChangedTask. When the bit is set, it
                            // jumps to the car UI unless the car-video app is already on top, and
                            // remembers that in mutedByFocus.
                            if (cmd126Value == 0x01) {
                                int muteFlag = (data[offset + 4] >> 6) & 0x01;
                                if (muteFlag == 1) {
                                    if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                                        mutedByFocus = true;
                                        JumpPage.carUI();
                                    }
                                } else if (muteFlag == 0 && mutedByFocus) {
                                    // When the bit clears after such a jump, it sends the 103
                                    // frame and key 6 with 0 then 1, but only if the car-video app
                                    // is still on top. mutedByFocus is cleared either way.
                                    if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                                        ToolkitDev.writeMcu(227, 0, 103, 3, 0x01, 0x00, 0x80);
                                        BusSender.sendKey(6, 0);
                                        BusSender.sendKey(6, 1);
                                    }
                                    mutedByFocus = false;
                                }
                            }
                            CanbusFactory.sendParam(103, (data[offset + 4] >> 3) & 0x01);
                            CanbusFactory.sendParam(116, (data[offset + 5] >> 0) & 0x01);
                            return;
                        // Bits 4 to 7 of byte 4 go to parameters 1 to 4, and sDriverOnRight swaps
                        // each neighbouring pair. With the value 0, bit 5 goes to parameter 2 and
                        // bit 4 to parameter 1. With any other value, bit 4 goes to parameter 2
                        // and bit 5 to parameter 1.
                        case 0x12:
                            if (DataCanbus.sDriverOnRight == 0) {
                                CanbusFactory.sendParam(2, (data[offset + 4] >> 5) & 0x01);
                                CanbusFactory.sendParam(1, (data[offset + 4] >> 4) & 0x01);
                                CanbusFactory.sendParam(4, (data[offset + 4] >> 7) & 0x01);
                                CanbusFactory.sendParam(3, (data[offset + 4] >> 6) & 0x01);
                            } else {
                                CanbusFactory.sendParam(2, (data[offset + 4] >> 4) & 0x01);
                                CanbusFactory.sendParam(1, (data[offset + 4] >> 5) & 0x01);
                                CanbusFactory.sendParam(4, (data[offset + 4] >> 6) & 0x01);
                                CanbusFactory.sendParam(3, (data[offset + 4] >> 7) & 0x01);
                            }
                            CanbusFactory.sendParam(5, (data[offset + 4] >> 2) & 0x01);
                            CanbusFactory.sendParam(0, (data[offset + 4] >> 3) & 0x01);
                            return;
                        // Key frame: byte 4 is the key code and byte 5 the sub-mode. Sub-mode 1
                        // sends the mapped key with 0, and sub-mode 0 later sends the key from
                        // lastIndex with 1, so the two arguments pair up across two frames.
                        // Sub-mode 2 handles a few codes once. Any other sub-mode is ignored.
                        case 0x17:
                            byte firstByte;
                            byte secondByte;
                            firstByte = data[offset + 0x04];
                            secondByte = data[offset + 0x05];
                            currentCode = firstByte & 0xff;
                            int index = 0;
                            // Linear search of codeTable. When no row matches, the loop ends with
                            // index equal to codeTable.length, and the index checks below skip all
                            // key handling.
                            for (index = 0; index < codeTable.length; index++) {
                                if (currentCode == codeTable[index][0]) {
                                    if (currentCode != 0x00) {
                                        lastIndex = index;
                                    }
                                    break;
                                }
                            }
                            int subMode = secondByte & 0xff;
                            // Codes 0x08 and 0x14 do nothing on sub-mode 1. Codes 0x09 to 0x0b and
                            // 0x0e act at once instead of using the table. Code 0x11 depends on
                            // cmd126Value. Every other found code sends its table key only while
                            // the car-video app is not on top.
                            if (subMode == modeOne) {
                                if (index < codeTable.length) {
                                    switch (currentCode) {
                                        case 0x8:
                                            break;
                                        case 0x9:
                                        case 0x0a:
                                        case 0x0b:
                                            if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                                                JumpPage.carUI();
                                            }
                                            break;
                                        case 0x0e:
                                            if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                                                BusSender.sendKey(1, 0);
                                                BusSender.sendKey(1, 1);
                                            }
                                            break;
                                        case 0x11:
                                            if (cmd126Value == 0) {
                                                BusSender.sendKey(18, 0);
                                                BusSender.sendKey(18, 1);
                                            } else if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                                                JumpPage.carUI();
                                            }
                                            break;
                                        case 0x14:
                                            break;
                                        default:
                                            if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                                                BusSender.sendKey(codeTable[index][1], 0x00);
                                            }
                                            break;
                                    }
                                }
                                // Sub-mode 1 clears ignoreCommand, so the next sub-mode 2 frame is
                                // handled again.
                                ignoreCommand = false;
                                return;
                            } else if (subMode == modeTwo) {
                                // Only codes 0x08, 0x0e and 0x14 react to sub-mode 2.
                                // ignoreCommand is set after any found code, so even codes that do
                                // nothing block later sub-mode 2 frames until a sub-mode 1 or 0
                                // frame arrives.
                                if (index < codeTable.length) {
                                    if (!ignoreCommand) {
                                        switch (currentCode) {
                                            case 0x8:
                                                if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                                                    JumpPage.carUI();
                                                } else if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                                                    ToolkitDev.writeMcu(227, 0, 103, 3, 0x01, 0x00, 0x80);
                                                    BusSender.sendKey(6, 0);
                                                    BusSender.sendKey(6, 1);
                                                }
                                                break;
                                            case 0xe:
                                                if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                                                    BusSender.sendKey(6, 0);
                                                    BusSender.sendKey(6, 1);
                                                    BusSender.sendKey(1, 0);
                                                    BusSender.sendKey(1, 1);
                                                    ToolkitDev.writeMcu(227, 0, 103, 3, 0x01, 0x00, 0x80);
                                                    sentFlag = true;
                                                }
                                                break;
                                            case 0x14:
                                                if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                                                    BusSender.sendKey(13, 0x00);
                                                    BusSender.sendKey(13, 0x01);
                                                    ToolkitDev.writeMcu(227, 0, 103, 3, 0x01, 0x00, 0x80);
                                                    sentFlag = true;
                                                } else {
                                                    BusSender.sendKey(13, 0x00);
                                                    BusSender.sendKey(13, 0x01);
                                                }
                                                break;
                                        }
                                        ignoreCommand = true;
                                    }
                                }
                                return;
                            } else if (subMode == 0) {
                                // Sub-mode 0 sends key 5 as a pair for code 0x08 and skips the
                                // codes handled in other sub-modes. Every other found code sends 1
                                // for the key remembered in lastIndex, not for the current row.
                                if (index < codeTable.length) {
                                    switch (currentCode) {
                                        case 8:
                                            if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                                                BusSender.sendKey(5, 0x00);
                                                BusSender.sendKey(5, 0x01);
                                            }
                                            break;
                                        case 9:
                                        case 0xa:
                                        case 0xb:
                                            break;
                                        case 0x0e:
                                        case 0x11:
                                        case 0x14:
                                            break;
                                        default:
                                            if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                                                BusSender.sendKey(codeTable[lastIndex][1], 1);
                                            }
                                            break;
                                    }
                                }
                                ignoreCommand = false;
                                return;
                            } else {
                                return;
                            }
                        // Each pair of bytes is combined big-endian into an unsigned 16-bit value.
                        // For example, bytes 0x01 and 0x2C give 0x0100 | 0x2C = 300. The high byte
                        // is masked with 0xff00 after the shift, which removes any sign extension.
                        case 0x19:
                            CanbusFactory.sendParam(105, data[offset + 5] << 8 & '\uff00' | data[offset + 6] & 255 & '\uffff');
                            CanbusFactory.sendParam(106, data[offset + 7] << 8 & '\uff00' | data[offset + 8] & 255 & '\uffff');
                            CanbusFactory.sendParam(107, data[offset + 9] << 8 & '\uff00' | data[offset + 10] & 255 & '\uffff');
                            CanbusFactory.sendParam(108, data[offset + 11] << 8 & '\uff00' | data[offset + 12] & 255 & '\uffff');
                            CanbusFactory.sendParam(117, data[offset + 13] << 8 & '\uff00' | data[offset + 14] & 255 & '\uffff');
                            CanbusFactory.sendParam(109, new int[] {data[offset + 15] >> 0 & 1});
                            CanbusFactory.sendParam(110, data[offset + 15] >> 1 & 1);
                            // Bytes 16 to 18 form an unsigned 24-bit value, high byte first. For
                            // example, 0x01, 0x00, 0x02 gives 65538.
                            CanbusFactory.sendParam(111, new int[] {data[offset + 16] << 16 & 16711680 | data[offset + 17] << 8 & '\uff00' | data[offset + 18] & 255 & 16777215});
                            return;
                        case 0x1a:
                            CanbusFactory.sendParam(112, new int[] {data[offset + 4] >> 7 & 1});
                            CanbusFactory.sendParam(113, data[offset + 4] >> 6 & 1);
                            CanbusFactory.sendParam(114, data[offset + 4] >> 5 & 1);
                            CanbusFactory.sendParam(115, data[offset + 4] >> 4 & 1);
                            return;
                        case 0x1c:
                            // Each bit of bytes 4 and 5 goes to its own parameter. Parameter 49 is
                            // sent here from byte 5 bit 4 and again further down from byte 8 bit
                            // 4.
                            CanbusFactory.sendParam(10, new int[] {data[offset + 4] >> 7 & 1});
                            CanbusFactory.sendParam(11, data[offset + 4] >> 6 & 1);
                            CanbusFactory.sendParam(12, data[offset + 4] >> 5 & 1);
                            CanbusFactory.sendParam(65, data[offset + 4] >> 3 & 1);
                            CanbusFactory.sendParam(16, data[offset + 4] >> 1 & 1);
                            CanbusFactory.sendParam(14, data[offset + 4] >> 0 & 1);
                            int[] temp = new int[]{(data[offset + 5] >> 7) & 0x01};
                            CanbusFactory.sendParam(18, temp);
                            CanbusFactory.sendParam(19, (data[offset + 5] >> 6) & 0x01);
                            CanbusFactory.sendParam(20, (data[offset + 5] >> 5) & 0x01);
                            CanbusFactory.sendParam(49, (data[offset + 5] >> 4) & 0x01);
                            CanbusFactory.sendParam(22, (data[offset + 5] >> 3) & 0x01);
                            CanbusFactory.sendParam(23, (data[offset + 5] >> 2) & 0x01);
                            CanbusFactory.sendParam(24, (data[offset + 5] >> 1) & 0x01);
                            CanbusFactory.sendParam(50, (data[offset + 5] >> 0) & 0x01);
                            // temperature bytes: 0 -> -2, 255 -> -3, else raw value; the property swaps their targets
                            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                                // The property defaults to false, so without it byte 6 goes to
                                // parameter 27 and byte 7 to parameter 28.
                                int firstTemp = data[offset + 6] & 255;
                                switch (firstTemp) {
                                    case 0:
                                        CanbusFactory.sendParam(28, -2);
                                        break;
                                    case 255:
                                        CanbusFactory.sendParam(28, -3);
                                        break;
                                    default:
                                        CanbusFactory.sendParam(28, firstTemp);
                                }

                                int secondTemp = data[offset + 7] & 255;
                                switch (secondTemp) {
                                    case 0:
                                        CanbusFactory.sendParam(27, -2);
                                        break;
                                    case 255:
                                        CanbusFactory.sendParam(27, -3);
                                        break;
                                    default:
                                        CanbusFactory.sendParam(27, secondTemp);
                                }
                            } else {
                                int firstTemp = data[offset + 6] & 255;
                                switch (firstTemp) {
                                    case 0:
                                        CanbusFactory.sendParam(27, -2);
                                        break;
                                    case 255:
                                        CanbusFactory.sendParam(27, -3);
                                        break;
                                    default:
                                        CanbusFactory.sendParam(27, firstTemp);
                                }

                                int secondTemp = data[offset + 7] & 255;
                                switch (secondTemp) {
                                    case 0:
                                        CanbusFactory.sendParam(28, -2);
                                        break;
                                    case 255:
                                        CanbusFactory.sendParam(28, -3);
                                        break;
                                    default:
                                        CanbusFactory.sendParam(28, secondTemp);
                                }
                            }

                            // The low nibble of byte 8 goes to parameter 21, giving 0 to 15.
                            // Parameters 29 and 30 take bits 4 to 6 and bits 0 to 2 of byte 9,
                            // each giving 0 to 7.
                            CanbusFactory.sendParam(21, new int[] {data[offset + 8] & 15});
                            CanbusFactory.sendParam(49, data[offset + 8] >> 4 & 1);
                            CanbusFactory.sendParam(29, new int[] {data[offset + 9] >> 4 & 7});
                            CanbusFactory.sendParam(30, data[offset + 9] & 7);
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Undoes onInit: it detaches every listener, stops the store's tick and cancels both tasks
     * that may have been posted. countdownTask is cancelled right after its trigger is detached,
     * so no new countdown can start.
     */
    @Override
    public void onRelease() {
        EventMain.NE_PLAY_STATUS.removeNotify(sendPendingTask);
        BusSender.cancelTask(countdownTask);
        EventMain.NE_PLAY_STATUS.removeNotify(sendTask);
        EventSound.NE_NAVI_SOUND_ON.removeNotify(onSourceChangedTask);
        EventMain.NE_AUDIO_OCCUPEID.removeNotify(onMediaChangedTask);
        EventMain.NE_APP_ID.removeNotify(onCanbusChangedTask);
        EventMain.NE_LAMPLET_ON.removeNotify(onLightChangedTask);
        EventMain.NE_VIEW_TOUCH.removeNotify(onAudioRouteListener);
        EventBt.NE_PHONE_STATE.removeNotify(onFocusChangedTask);
        EventMain.airLevelQueue.removeNotify(onTimerTask);
        this.settingsStore.removeTick();
        BusSender.cancelTask(reportTask);
    }

    /**
     * Turns a level into the 106 frame with sub-id 8. Levels 1 and 2 are sent as is, and any other
     * value, negative ones included, is sent as 0.
     */
    public final void sendMode106(int mode) {
        switch (mode) {
            case 0x01:
                ToolkitDev.writeMcu(0xe3, 0, 0x6a, 2, 8, 1);
                break;
            case 0x02:
                ToolkitDev.writeMcu(0xe3, 0, 0x6a, 2, 8, 2);
                break;
            default:
                ToolkitDev.writeMcu(0xe3, 0, 0x6a, 2, 8, 0);
                break;
        }
    }

    /**
     * Sends 0x91 to the MCU when the flag turns on and 0x90 when it turns off. Repeated calls with
     * the same value are logged but send nothing, so only changes reach the MCU.
     */
    public final void setSoundFlag(boolean enable) {
        ObjApp.getMsgView().log("SoundChangeFlag " + soundChangedFlag);
        ObjApp.getMsgView().log("SoundChangeTo " + enable);
        if (soundChangedFlag == enable) {
            return;
        }
        this.soundChangedFlag = enable;
        if (enable) {
            ToolkitDev.writeMcu(1, 0, 0x91);
        } else {
            ToolkitDev.writeMcu(1, 0, 0x90);
        }
    }

    /**
     * Each setCmd setter follows the same order: it publishes the parameter, updates the static
     * field, sends the MCU frame if the setting has one, and saves the value only when it differs
     * from the stored one.
     */
    public final void setCmd160Value(int value) {
        CanbusFactory.sendParam(125, value);
        cmd160Value = value;
        ToolkitDev.writeMcu(227, 0, 112, 2, 9, cmd160Value);
        // Comparing before putDelay avoids a write when the value is unchanged, for example when
        // onInit applies the value it has just loaded.
        int settingCmd160 = this.settingsStore.get(5, 0);
        if (settingCmd160 != getCmd160Value()) {
            this.settingsStore.putDelay(5, getCmd160Value());
        }
    }

    /**
     * Unlike setCmd160Value, this sends no MCU frame. cmdValue123 only reaches the MCU inside the
     * 110 frame from onCanbusChangedTask.
     */
    public final void setCmd123Value(int value) {
        CanbusFactory.sendParam(123, value);
        cmd123Value = value;
        int settingCmd123 = this.settingsStore.get(3, 0);
        if (settingCmd123 != getCmd123Value()) {
            this.settingsStore.putDelay(3, getCmd123Value());
        }
    }

    /**
     * Saved under key 4, with parameter 124 and no MCU frame.
     */
    public final void setCmd124Value(int value) {
        CanbusFactory.sendParam(124, value);
        cmd124Value = value;
        int settingCmd124 = this.settingsStore.get(4, 0);
        if (settingCmd124 != cmd124Value) {
            this.settingsStore.putDelay(4, cmd124Value);
        }
    }

    /**
     * Sends sub-id 5 in the 112 frame and saves under key 6. This value chooses between the
     * phone-state path and the frame-bit path for returning to the car UI.
     */
    public final void setCmd126Value(int value) {
        CanbusFactory.sendParam(126, value);
        cmd126Value = value;
        ToolkitDev.writeMcu(227, 0, 112, 2, 5, getCmd126Value());
        int settingCmd126 = this.settingsStore.get(6, 0);
        if (settingCmd126 != getCmd126Value()) {
            this.settingsStore.putDelay(6, getCmd126Value());
        }
    }

    /**
     * Sends sub-id 22 in the 106 frame and saves under key 2. onInit does not reload key 2, so
     * after a restart the value stays at 0 until a command sets it again.
     */
    public final void setCmd22Value(int value) {
        CanbusFactory.sendParam(102, value);
        cmd22Value = value;
        ToolkitDev.writeMcu(0xe3, 0, 0x6a, 2, 22, cmd22Value);
        int settingCmd22 = this.settingsStore.get(2, 0);
        if (settingCmd22 != cmd22Value) {
            this.settingsStore.putDelay(2, cmd22Value);
        }
    }

    /**
     * Sends sub-id 23 in the 106 frame and saves under key 1. Like key 2, onInit does not reload
     * it.
     */
    public final void setCmd23Value(int value) {
        CanbusFactory.sendParam(101, value);
        cmd23Value = value;
        ToolkitDev.writeMcu(0xe3, 0, 0x6a, 2, 23, cmd23Value);
        int settingCmd23 = this.settingsStore.get(1, 0);
        if (settingCmd23 != cmd23Value) {
            this.settingsStore.putDelay(1, cmd23Value);
        }
    }

    /**
     * The store is named after the runtime class's simple name, so a subclass would get its own
     * store.
     */
    public CanbusModule10() {
        settingsStore = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    }
}
