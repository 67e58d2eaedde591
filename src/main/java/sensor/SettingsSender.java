/*
 * Static entry points that publish sensor data to the callback slots, send the alarm output to the
 * MCU and swap the active settings handler. The vector, pair and mode setters store into
 * SettingsState and dispatch only when a value changes. setState, setExtra and setSensorRate
 * dispatch on every call. postTask and removeTask add and remove tasks on the tick500Ms timer used
 * by the I2C controller.
 */
package sensor;

import app.util.ModuleCallbackList;
import app.util.TickTimer;

import protocol.SerialDeviceSetup;

/**
 * Settings sender and sensor driver dispatcher.
 */
public class SettingsSender {

    public static void postTask(Runnable task) {
        TickTimer.tick500Ms.addTask(task);
    }

    public static void setVecA(int x, int y, int z) {
        // A change in any single component triggers one dispatch carrying the whole array.
        if (SettingsState.vecA[0] != x || SettingsState.vecA[1] != y || SettingsState.vecA[2] != z) {
            SettingsState.vecA[0] = x;
            SettingsState.vecA[1] = y;
            SettingsState.vecA[2] = z;
            ModuleCallbackList.dispatchInts(SettingsState.slots, 9, SettingsState.vecA);
        }
    }

    public static void setExtra(int value) {
        ModuleCallbackList.dispatchInt(SettingsState.slots, 16, value);
    }

    public static void setPairD(int x, int y) {
        if (SettingsState.pairD[0] != x || SettingsState.pairD[1] != y) {
            SettingsState.pairD[0] = x;
            SettingsState.pairD[1] = y;
            ModuleCallbackList.dispatchInts(SettingsState.slots, 15, SettingsState.pairD);
        }
    }

    public static void setPairA(int x, int y) {
        // Example: (65, 3) after (65, 2) dispatches on slot 12, while a repeated (65, 3) does not.
        if (SettingsState.pairA[0] != x || SettingsState.pairA[1] != y) {
            SettingsState.pairA[0] = x;
            SettingsState.pairA[1] = y;
            ModuleCallbackList.dispatchInts(SettingsState.slots, 12, SettingsState.pairA);
        }
    }

    public static void setPairB(int x, int y) {
        if (SettingsState.pairB[0] != x || SettingsState.pairB[1] != y) {
            SettingsState.pairB[0] = x;
            SettingsState.pairB[1] = y;
            ModuleCallbackList.dispatchInts(SettingsState.slots, 13, SettingsState.pairB);
        }
    }

    public static void setPairC(int x, int y) {
        if (SettingsState.pairC[0] != x || SettingsState.pairC[1] != y) {
            SettingsState.pairC[0] = x;
            SettingsState.pairC[1] = y;
            ModuleCallbackList.dispatchInts(SettingsState.slots, 14, SettingsState.pairC);
        }
    }

    public static void setMode(int value) {
        if (SettingsState.mode != value) {
            SettingsState.mode = value;
            ModuleCallbackList.dispatchInt(SettingsState.slots, 0, value);
        }
    }

    public static void setVecB(int x, int y, int z) {
        if (SettingsState.vecB[0] != x || SettingsState.vecB[1] != y || SettingsState.vecB[2] != z) {
            SettingsState.vecB[0] = x;
            SettingsState.vecB[1] = y;
            SettingsState.vecB[2] = z;
            ModuleCallbackList.dispatchInts(SettingsState.slots, 10, SettingsState.vecB);
        }
    }

    public static void setState(int value) {
        // Sent on every call, even for an equal value, so each collision detected in readTask
        // reaches listeners.
        ModuleCallbackList.dispatchInt(SettingsState.slots, 1, value);
    }

    /**
     * Replaces the active settings controller based on the configured sensor type.
     */
    public synchronized static void setSensorType(int type) {
        // The same type returns early, so the running handler is not restarted.
        if (SettingsState.type == type) {
            return;
        }
        // The old handler stops before the swap, releasing its cache and posted tasks, and the new
        // one starts afterwards. Types other than 1 and 2 get NoOp.
        SettingsState.handler.stop();
        SettingsState.type = type;
        switch (type) {
            case 1:
                SettingsState.handler = new DeviceSettings();
                break;
            case 2:
                SettingsState.handler = new GSensorController();
                break;
            default:
                SettingsState.handler = new SettingsHandler.NoOp();
        }
        SettingsState.handler.start();
    }

    public static void removeTask(Runnable task) {
        TickTimer.tick500Ms.removeTask(task);
    }

    public static void setSensorRate(int value) {
        ModuleCallbackList.dispatchInt(SettingsState.slots, 2, value);
    }

    public static void setAlarmOutput(int value) {
        // Any nonzero value is sent as 1. Example: 5 sends 1 and 0 sends 0.
        SerialDeviceSetup.sendMcuData(180, 129, value != 0 ? 1 : 0);
    }

    public static void setVecC(int x, int y, int z) {
        if (SettingsState.vecC[0] != x || SettingsState.vecC[1] != y || SettingsState.vecC[2] != z) {
            SettingsState.vecC[0] = x;
            SettingsState.vecC[1] = y;
            SettingsState.vecC[2] = z;
            ModuleCallbackList.dispatchInts(SettingsState.slots, 11, SettingsState.vecC);
        }
    }
}
