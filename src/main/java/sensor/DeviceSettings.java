/*
 * Drives the sensor settings by sending MCU commands through SerialDeviceSetup.sendMcuData. Each
 * accepted value is mirrored into SettingsState, announced on its callback slot and stored in a
 * six-entry int cache. start registers the cache and posts syncTask on the event dispatcher. Once
 * DataState.mcuOn is nonzero, syncTask replays the cached values, or the SettingsState defaults,
 * through the same setters. Cache indexes and slots pair up per setting: power 0 and 3,
 * sensitivity 1 and 4, level 2 and 5, interval 3 and 6, capture 4 and 7, recording 5 and 8.
 */
package sensor;

import app.settings.ChannelTable;
import app.settings.DataState;
import app.util.IntClamp;
import app.util.ModuleCallbackList;
import app.util.PrefIntStringCache;

import protocol.SerialDeviceSetup;

/**
 * Device communication settings implementation.
 */
public class DeviceSettings implements SettingsHandler {

    /**
     * Created with size 6, one entry for each cache index 0 to 5 used by the setters and syncTask.
     */
    public PrefIntStringCache logger = new PrefIntStringCache(getClass().getName(), 6);

    public Runnable syncTask = new Runnable() {
        @Override
        public void run() {
            // With the MCU off the replay is dropped rather than retried, and nothing in this
            // class posts syncTask again after start.
            if (DataState.mcuOn == 0) {
                return;
            }
            // Power is replayed first; a cached 1 or 0 sends command 179 and applies it, while a
            // cached 2 would toggle the current value.
            setPower(logger.getCachedInt(0, SettingsState.powerPref));
            setSensitivity(logger.getCachedInt(1, SettingsState.sensitivityPref));
            setLevel(logger.getCachedInt(2, SettingsState.levelPref));
            setInterval(logger.getCachedInt(3, SettingsState.intervalPref));
            setCapture(logger.getCachedInt(4, SettingsState.capturePref));
            setRecording(logger.getCachedInt(5, SettingsState.recordingPref));
        }
    };

    @Override
    public void start() {
        logger.register();
        ChannelTable.eventDispatcher.postDelayed(syncTask, 1);
    }

    @Override
    public void stop() {
        logger.release();
        ChannelTable.eventDispatcher.removeCallback(syncTask);
    }

    @Override
    public void setSensitivity(int value) {
        int clamped = IntClamp.clamp(value, 0, 4);
        // The command is sent on every call, even when the value is unchanged, and only a change
        // updates state, notifies slot 4 and writes the cache. Example: clamped 2 is sent as 10.
        SerialDeviceSetup.sendMcuData(176, clamped + 8);
        if (SettingsState.sensitivity != clamped) {
            SettingsState.sensitivity = clamped;
            ModuleCallbackList.dispatchInt(SettingsState.slots, 4, clamped);
            logger.setCachedInt(1, clamped);
        }
    }

    @Override
    public void setRecording(int value) {
        // Command 179 switches a setting on or off; the second byte selects which one
        switch (value) {
            case 2:
                // 2 toggles: a current recording of 0 recurses with 1, anything else recurses with
                // 0; values other than 0, 1 and 2 do nothing.
                setRecording(SettingsState.recording != 0 ? 0 : 1);
                break;
            case 1:
                SerialDeviceSetup.sendMcuData(179, 3, 1);
                // The command goes out before applying, so the device receives it even when
                // recording already equals 1 and no dispatch follows.
                applyRecording(1);
                break;
            case 0:
                SerialDeviceSetup.sendMcuData(179, 3, 0);
                applyRecording(0);
                break;
            default:
                break;
        }
    }

    @Override
    public void setInterval(int value) {
        int clamped = IntClamp.clamp(value, 0, 3);
        if (SettingsState.interval != clamped) {
            SettingsState.interval = clamped;
            ModuleCallbackList.dispatchInt(SettingsState.slots, 6, clamped);
            logger.setCachedInt(3, clamped);
        }
        // Unlike sensitivity and level, this is sent after the state update, but still on every
        // call. Example: clamped 3 gives 120, split into hi 0 and lo 120; clamped 0 gives 30.
        int intervalMs = (clamped + 1) * 30;
        int hi = (intervalMs >> 8) & 0xFF;
        int lo = intervalMs & 0xFF;
        SerialDeviceSetup.sendMcuData(178, hi, lo);
    }

    @Override
    public void setPower(int value) {
        switch (value) {
            case 2:
                // Toggle and ignore rules are the same as in setRecording.
                setPower(SettingsState.power != 0 ? 0 : 1);
                break;
            case 1:
                SerialDeviceSetup.sendMcuData(179, 1, 1);
                applyPower(1);
                break;
            case 0:
                SerialDeviceSetup.sendMcuData(179, 1, 0);
                applyPower(0);
                break;
            default:
                break;
        }
    }

    @Override
    public void setLevel(int value) {
        int clamped = IntClamp.clamp(value, 0, 4);
        // Works like setSensitivity but with command 177 and slot 5. Example: clamped 4 is sent as
        // 12.
        SerialDeviceSetup.sendMcuData(177, clamped + 8);
        if (SettingsState.level != clamped) {
            SettingsState.level = clamped;
            ModuleCallbackList.dispatchInt(SettingsState.slots, 5, clamped);
            logger.setCachedInt(2, clamped);
        }
    }

    @Override
    public void setCapture(int value) {
        switch (value) {
            case 2:
                setCapture(SettingsState.capture != 0 ? 0 : 1);
                break;
            case 1:
                SerialDeviceSetup.sendMcuData(179, 2, 1);
                applyCapture(1);
                break;
            case 0:
                SerialDeviceSetup.sendMcuData(179, 2, 0);
                applyCapture(0);
                break;
            default:
                break;
        }
    }

    public final void applyPower(int value) {
        // When the value is already current, the apply methods change nothing and notify no one.
        // Repeated set calls therefore resend commands without dispatching.
        if (SettingsState.power != value) {
            SettingsState.power = value;
            ModuleCallbackList.dispatchInt(SettingsState.slots, 3, value);
            logger.setCachedInt(0, value);
        }
    }

    public final void applyRecording(int value) {
        if (SettingsState.recording != value) {
            SettingsState.recording = value;
            ModuleCallbackList.dispatchInt(SettingsState.slots, 8, value);
            logger.setCachedInt(5, value);
        }
    }

    public final void applyCapture(int value) {
        if (SettingsState.capture != value) {
            SettingsState.capture = value;
            ModuleCallbackList.dispatchInt(SettingsState.slots, 7, value);
            logger.setCachedInt(4, value);
        }
    }
}
