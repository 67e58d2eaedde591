package app.canbus;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemProperties;

import alarm.AlarmState;
import app.App;
import app.bluetooth.BtNotifiers;
import dev.ToolkitDev;
import media.MediaEvents;
import registry.CanBusRegistry;
import source.SourceEvents;
import module.main.DataMain;
import time.TimeEvents;
import time.TimeState;
import util.SharedPreferencesHelper;
import util.NotifyEvent;
import util.EventUtil;

/**
 * Controller for one car-info module. It keeps the level settings in a per-class preference cache,
 * builds fixed-size text frames for the MCU, and subscribes its tasks to source, Bluetooth, time
 * and media events.
 */
public class CarInfoController2 extends BaseModule {
    public static String foreignClient;
    public static int levelA;
    public static int levelB;
    public static int modelCode;
    public static int[] iconCodes = {0, 0, 7, 3, 8, 2, 6, 4, 6, 1, 9, 10, 12, 9, 9, 14, 9, 11, 13, 5, 1};
    public static int levelC = 0;
    public NavBroadcastReceiver receiver;
    public String displayLine;
    public int counter = 0;
    public int lineCursor = 0;
    public int fanRaw = 0;
    public int[][] laneInfo = new int[7][];
    public int[][] fieldBuffers = new int[16][];
    /**
     * Cache slots used here are 1 for levelA, 2 for levelB, 3 for levelC and 5 for volumeLevel.
     */
    public SharedPreferencesHelper cache = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    public final int statusCode;
    public int activeMode;
    public int rowIndex;
    public int[][] buffer;
    public int lastValue;
    public int phase;
    public boolean active;
    public int pendingCount;
    public Runnable deferredTask;
    public Runnable refreshTask;
    public Runnable monoTask;
    public Runnable pollTask;
    public Runnable resumeTask;
    public final Runnable resetTask;
    public int currentLevel;
    public int retryCount;
    public Runnable autonaviTask;
    public Runnable iconTask;
    public Runnable dvdUpdater;
    public Runnable distTask;
    public Runnable modeTask;
    public String lastText;
    public Runnable rerouteTask;
    public String sourceLabel;
    public Runnable blinkTask;
    public Runnable clockTask;
    public Runnable cancelTask;
    public boolean finished;
    public int volumeLevel;

    /**
     * Maps the current app and its sub-state to the code returned to the caller. When appState is
     * 1, the result is always 16, whatever the switch picked.
     */
    public static int resolveSourceCode() {
        int res = 2;
        switch (DataMain.sAppId) {
            case 0:
                res = 9;
                break;
            case 1:
                {
                    int value = TimeState.timeFormat;
                    if (value == 65536) {
                        res = 1;
                        break;
                    }
                    // This value keeps the initial code 2. Any value not tested here falls through
                    // to the default code 0.
                    if (value == 65537) {
                        break;
                    }
                    if (value == 65538) {
                        res = 3;
                        break;
                    }
                    if (value == 0) {
                        res = 4;
                        break;
                    }
                    if (value == 1) {
                        res = 5;
                        break;
                    }
                }
                // no matching state: falls through to the default code
            default:
                res = 0;
                break;
            case 2:
            case 3:
                res = 10;
                break;
            case 4:
                // Only displayMode 1 gives 6. Any other mode gives 13.
                if (AlarmState.displayMode == 1) {
                    res = 6;
                    break;
                }
                // otherwise handled like cases 8 and 10
            case 8:
            case 10:
                res = 13;
                break;
            case 5:
                res = 12;
                break;
            case 6:
                res = 8;
                break;
            case 7:
                res = 11;
                break;
            case 12:
                res = 254;
                break;
            case 13:
                res = 255;
                break;
        }
        return DataMain.appState == 1 ? 16 : res;
    }

    /**
     * Assigns only on change. Null is compared by reference, so a second null leaves the field as
     * it is.
     */
    public final void setText(String text) {
        if (text == null) {
            if (this.displayLine != text) {
                this.displayLine = text;
            }
        } else if (!text.equals(displayLine)) {
            this.displayLine = text;
        }
    }

    /**
     * Frame layout: 28 ints with header 227, 25, type. Index 3 stays 0, and text bytes start at
     * index 4. Text is cut to 24 bytes, so a 30-byte string sends only its first 24. Null is sent
     * as empty.
     */
    public final void sendTextFrame(byte type, String text) {
        String value = text == null ? "" : text;
        int[] data = new int[28];
        byte[] bytes = value.getBytes();
        int i = 0;
        data[0] = 227;
        data[1] = 25;
        data[2] = type;
        int count = 24;
        if (bytes.length <= 24) {
            count = bytes.length;
        }
        for (; i < count; i++) {
            data[i + 4] = bytes[i];
        }
        // A type whose low byte is 147 is not sent while currentAppId is 3.
        if (DataMain.sAppId != 3 || (type & 0xff) != 147) {
            ToolkitDev.sendMcuData(data);
        }
    }

    /**
     * Same as sendTextFrame, but with header 227, 26 and two zero ints, so the text starts at
     * index 5 in a 29-int frame. This frame is always sent.
     */
    public final void sendLongTextFrame(byte type, String text) {
        String value = text == null ? "" : text;
        int[] data = new int[29];
        byte[] bytes = value.getBytes();
        int i = 0;
        data[0] = 227;
        data[1] = 26;
        data[2] = type;
        data[3] = 0;
        data[4] = 0;
        int count = 24;
        if (bytes.length <= 24) {
            count = bytes.length;
        }
        for (; i < count; i++) {
            data[i + 5] = bytes[i];
        }
        ToolkitDev.sendMcuData(data);
    }

    public final void openHybridDrivingActivity() {
        // Skips the launch when this activity is already on top, so repeated calls do not stack
        // copies of it.
        if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.golf7.Golf7FunctionalHybridDrivingInfo1Acti")) {
            Intent intent = new Intent();
            intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.golf7.Golf7FunctionalHybridDrivingInfo1Acti");
            intent.addCategory("android.intent.category.DEFAULT");
            // NEW_TASK is required because the start comes from the application context, not from
            // an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getInstance().startActivity(intent);
        }
    }

    public final void setLevelA(int level) {
        levelA = level;
        // A requested level of 4 is stored and sent as 9. The cache therefore holds 9, not 4.
        if (level == 4) {
            levelA = 9;
        }
        ToolkitDev.sendMcuData(0xE3, 0x02, -14, (byte) levelA, -1);
        // Writes the cache only when the value differs from the stored one.
        int oldA = cache.loadInt(1, 0);
        if (oldA != levelA) {
            cache.setCachedInt(1, levelA);
        }
    }

    public final void setLevelC(int level) {
        // levelC is clamped to 0..4 before it is sent and cached. levelB is not clamped.
        if (level < 0) {
            level = 0;
        } else if (level > 4) {
            level = 4;
        }
        levelC = level;
        CanbusFactory.sendParam(0xB7, level);
        int oldC = cache.loadInt(3, 0);
        if (oldC != levelC) {
            cache.setCachedInt(3, levelC);
        }
    }

    public final void setLevelB(int level) {
        levelB = level;
        CanbusFactory.sendParam(0xCF, level);
        int oldB = cache.loadInt(2, 0);
        if (oldB != levelB) {
            cache.setCachedInt(2, levelB);
        }
    }

    public final void setVolumeLevel(int volumeLevel) {
        // Volume is clamped to 0..6.
        if (volumeLevel < 0) {
            volumeLevel = 0;
        } else if (volumeLevel > 6) {
            volumeLevel = 6;
        }
        this.volumeLevel = volumeLevel;
        CanbusFactory.sendParam(0x127, volumeLevel);
        int oldVol = cache.loadInt(5, 0);
        if (oldVol != this.volumeLevel) {
            cache.setCachedInt(5, this.volumeLevel);
        }
    }

    @Override
    public void onSwitchCommand(int[] values) {
        // Commands with fewer than two values are ignored.
        if (values != null && values.length >= 2) {
            switch (values[0]) {
                case 33:
                    if (values[1] != 0) {
                        // Sends only when slot 10 differs from the requested state, so repeated
                        // commands send nothing.
                        if (CanBusState.slotValues[10] == 0) {
                            sendPosition(2, 1);
                        }
                    } else if (CanBusState.slotValues[10] == 1) {
                        sendPosition(2, 0);
                    }
                    break;
                case 39:
                    // -2 steps down and -1 steps up. Any other value is an absolute level clamped
                    // to 0..7.
                    if (values[1] == -2) {
                        if (this.fanRaw > 0) {
                            this.fanRaw = this.fanRaw - 1;
                        }
                    } else if (values[1] == -1) {
                        if (this.fanRaw < 7) {
                            this.fanRaw = this.fanRaw + 1;
                        }
                    } else {
                        this.fanRaw = values[1];
                        if (this.fanRaw > 7) {
                            this.fanRaw = 7;
                        }
                        if (this.fanRaw < 0) {
                            this.fanRaw = 0;
                        }
                    }
                    sendPosition(23, this.fanRaw);
                    break;
                case 41:
                    // Up: 254 or anything below 32 goes to 32, 32..58 add one, and 59 or more go
                    // to 255. Example: 58 becomes 59, then 255, then stays 255.
                    if (values[1] != 0) {
                        int i = this.counter;
                        if (i != 254 && i >= 32) {
                            this.counter = i >= 59 ? 255 : i + 1;
                        } else {
                            this.counter = 32;
                        }
                    } else {
                        // Down: 255 and 60..253 go to 59. 254 and values below 32 go to 254.
                        // Everything else subtracts one.
                        int i2 = this.counter;
                        if (i2 == 255 || (i2 < 254 && i2 > 59)) {
                            this.counter = 59;
                        } else {
                            this.counter = (i2 == 254 || i2 < 32) ? 254 : i2 - 1;
                        }
                    }
                    sendPosition(20, this.counter);
                    break;
                case 42:
                    if (values[1] != 0) {
                        int i = this.lineCursor;
                        if (i != 254 && i >= 32) {
                            this.lineCursor = i >= 59 ? 255 : i + 1;
                        } else {
                            this.lineCursor = 32;
                        }
                    } else {
                        int i2 = this.lineCursor;
                        if (i2 == 255 || (i2 < 254 && i2 > 59)) {
                            this.lineCursor = 59;
                        } else {
                            this.lineCursor = (i2 == 254 || i2 < 32) ? 254 : i2 - 1;
                        }
                    }
                    sendPosition(21, this.lineCursor);
                    break;
                case 55:
                case 56: {
                    // raw values 16..29 are doubled, 30 and above map to 255, the rest to 32
                    int raw = values[1] & 0xff;
                    int level = 32;
                    if (raw != 254 && raw >= 16) {
                        level = raw >= 30 ? 255 : raw * 2;
                    }
                    sendPosition(values[0] == 55 ? 20 : 21, level);
                    break;
                }
            }
        }
    }

    /**
     * Builds the same 28-int frame as sendTextFrame. -29 and -106 are the signed byte forms of 227
     * and 150. Null sends a frame with all 24 text ints zero.
     */
    public final void setPosition(String text) {
        byte[] data = new byte[28];
        if (text == null) {
            int[] lines = new int[28];
            lines[0] = -29;
            lines[1] = 25;
            lines[2] = -106;
            for (int i = 0; i < 24; i++) {
                lines[4 + i] = 0;
            }
            ToolkitDev.sendMcuData(lines);
        } else {
            byte[] txtBytes = text.getBytes();
            // Text is cut to 24 bytes, as in sendTextFrame.
            int count = txtBytes.length > 24 ? 24 : txtBytes.length;
            for (int i = 0; i < count; i++) {
                data[i] = txtBytes[i];
            }
            for (int i = count; i < 28; i++) {
                data[i] = 0;
            }
            int[] lines = new int[28];
            lines[0] = -29;
            lines[1] = 25;
            lines[2] = -106;
            for (int i = 0; i < count; i++) {
                lines[4 + i] = data[i];
            }
            ToolkitDev.sendMcuData(lines);
        }
    }

    @Override
    public void onInit() {
        // The model code is the upper 16 bits of lastSource. Example: 0x00070003 gives 7.
        modelCode = CanBusState.lastSource >> 16 & 0xFFFF;
        this.cache.register();
        // Models 6 and 7 queue cancelTask and mark the controller finished. All other models queue
        // clockTask.
        if (modelCode != 6 && modelCode != 7) {
            CanbusFactory.addToQueue(this.clockTask);
        } else {
            this.finished = true;
            CanbusFactory.addToQueue(this.cancelTask);
        }

        ToolkitDev.sendMcuData(0xE3, 0x02, 0x0A, 0x01, 0x31);

        // allowedCodes is replaced at the end of this method. That last list is the one that stays
        // in place.
        settings.packages = new String[]{"com.valdetra.canbus"};
        settings.enabledState = 1;
        settings.modeFlag = 1;
        settings.groupFlag = 1;
        settings.allowedCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42};

        SourceEvents.iconEvents.addRunnable(this.iconTask, 1);
        SourceEvents.distanceEvents.addRunnable(this.distTask, 1);

        // rerouteTask runs on number, phone-state and call-log changes.
        BtNotifiers.numberNotifier.addRunnable(this.rerouteTask, 1);
        NotifyEvent phoneQueue = BtNotifiers.phoneStateNotifier;
        phoneQueue.addRunnable(this.modeTask, 1);
        phoneQueue.addRunnable(this.rerouteTask, 1);
        BtNotifiers.callLogNotifier.addRunnable(this.rerouteTask, 1);

        NotifyEvent connectionQueue = SourceEvents.connectionEvents;
        connectionQueue.addRunnable(this.resumeTask, 1);
        NotifyEvent channelQueue = SourceEvents.channelA;
        channelQueue.addRunnable(this.resumeTask, 1);
        SourceEvents.statusEvents.addRunnable(this.resumeTask, 1);
        EventUtil.readLock.addRunnable(this.autonaviTask, 1);

        // 加载设置
        setLevelA(cache.loadInt(1, 0));
        // Each setter sends the cached value to the MCU again and rewrites the cache only on
        // change. setLevelC and setVolumeLevel clamp any out-of-range stored value first.
        setLevelB(cache.loadInt(2, 0));
        setLevelC(cache.loadInt(3, 0));
        setVolumeLevel(cache.loadInt(5, 0));
        // 广播接收器
        this.receiver = new NavBroadcastReceiver(null);
        IntentFilter filter = new IntentFilter();
        // The receiver gets only this one navigation broadcast action.
        filter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
        App.getInstance().registerReceiver(this.receiver, filter);

        sendGuide();

        SourceEvents.dvdEvents.addRunnable(this.dvdUpdater, 1);
        connectionQueue.addRunnable(this.blinkTask, 1);
        BtNotifiers.callerNameNotifier.addRunnable(this.blinkTask, 1);
        BtNotifiers.phonebookNotifier.addRunnable(this.pollTask, 1);
        BtNotifiers.callStatusNotifier.addRunnable(this.pollTask, 1);
        CanbusFactory.addToQueue(this.refreshTask);
        CanbusFactory.addToQueue(this.pollTask);
        CanbusFactory.addToQueue(this.dvdUpdater);
        CanbusFactory.addToQueue(this.iconTask);
        CanbusFactory.addToQueue(this.distTask);

        NotifyEvent timeFormatQueue = TimeEvents.formatEvents;
        timeFormatQueue.addRunnable(this.pollTask, 1);
        NotifyEvent timeStateQueue = TimeEvents.stateEvents;
        timeStateQueue.addRunnable(this.pollTask, 1);
        MediaEvents.sourceEvents.addRunnable(this.pollTask, 1);
        MediaEvents.stateEvents.addRunnable(this.pollTask, 1);
        timeFormatQueue.addRunnable(this.refreshTask, 1);
        timeStateQueue.addRunnable(this.refreshTask, 1);
        channelQueue.addRunnable(this.refreshTask, 1);
        channelQueue.addRunnable(this.dvdUpdater, 1);
        channelQueue.addRunnable(this.iconTask, 1);
        channelQueue.addRunnable(this.distTask, 1);

        // Models 6 and 7 use layout 0, disable the enabled and mode flags, and also register
        // monoTask.
        switch (modelCode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 9:
            case 10:
            case 11:
                this.settings.layoutMode = 1;
                break;
            case 6:
            case 7: {
                this.settings.layoutMode = 0;
                this.settings.enabledState = 0;
                this.settings.modeFlag = 0;
                this.phase = 9;
                CanBusRegistry.addCallback(this.monoTask);
                // Parameter 293 is 1 only when the property is exactly "true". A missing property
                // defaults to "false" and sends 0.
                String test = SystemProperties.get("ro.client.foreign", "false");
                foreignClient = test;
                if (test != null && test.equals("true")) {
                    CanbusFactory.sendParam(293, 1);
                    break;
                }
                CanbusFactory.sendParam(293, 0);
                break;
            }
            default:
                this.settings.layoutMode = 1;
                break;
        }

        // ready is set only after layoutMode has been chosen for the model.
        this.settings.ready = 1;
        // Adds 66, 55 and 56 to the earlier list. 55 and 56 are the codes handled by
        // onSwitchCommand.
        this.settings.allowedCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 66, 55, 56};
    }
}
