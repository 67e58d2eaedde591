/*
 * Serves remote calls from the UI module. sendValues forwards commands to the current settings
 * handler. The callback methods add or remove a caller on the shared callback list, and on request
 * push the current value for a slot. One instance is created lazily and shared. Slot numbers
 * follow SettingsState: 0 for mode, 3 to 8 for the six settings, and 9 to 15 for the vector and
 * pair arrays.
 */
package sensor;

import app.ipc.ModuleData;
import app.ipc.ModuleRemote;
import app.ipc.Request;
import app.util.FileUtil;
import app.util.ModuleCallbackList;

/**
 * Receives settings commands from the UI module.
 */
public class SettingsReceiver extends ModuleRemote.Stub {

    public static SettingsReceiver instance;

    /**
     * Locks the class on every call, so at most one instance is ever created.
     */
    public static SettingsReceiver getInstance() {
        synchronized (SettingsReceiver.class) {
            if (instance == null) {
                instance = new SettingsReceiver();
            }
            return instance;
        }
    }

    @Override
    public void sendValues(int cmd, int[] ints, float[] floats, String[] strings) {
        // Each command takes its value from ints[0] and is ignored unless FileUtil.hasLength(ints,
        // 1) holds. Commands 1 to 6 go to whichever handler SettingsState.handler holds at that
        // moment, which is NoOp before a sensor type is set.
        switch (cmd) {
            case 0:
                if (FileUtil.hasLength(ints, 1)) {
                    // Command 0 bypasses the handler and sends the alarm output straight to the
                    // MCU.
                    SettingsSender.setAlarmOutput(ints[0]);
                }
                break;
            case 1:
                if (FileUtil.hasLength(ints, 1)) {
                    SettingsState.handler.setPower(ints[0]);
                }
                break;
            case 2:
                if (FileUtil.hasLength(ints, 1)) {
                    SettingsState.handler.setSensitivity(ints[0]);
                }
                break;
            case 3:
                if (FileUtil.hasLength(ints, 1)) {
                    SettingsState.handler.setLevel(ints[0]);
                }
                break;
            case 4:
                if (FileUtil.hasLength(ints, 1)) {
                    SettingsState.handler.setInterval(ints[0]);
                }
                break;
            case 5:
                if (FileUtil.hasLength(ints, 1)) {
                    SettingsState.handler.setCapture(ints[0]);
                }
                break;
            case 6:
                if (FileUtil.hasLength(ints, 1)) {
                    SettingsState.handler.setRecording(ints[0]);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void registerCallback(Request request, int slot) {
        if (request == null) {
            return;
        }
        // Removes the request from the shared list. Slots that registerCallbackWithMask never
        // filled are skipped.
        if (slot >= 0 && slot < 20 && SettingsState.slots[slot] != null) {
            ModuleCallbackList.unregisterUid(SettingsState.sharedSlot, request, slot);
        }
    }

    @Override
    public void registerCallbackWithMask(Request request, int slot, int mask) {
        if (request == null) {
            return;
        }
        if (slot >= 0 && slot < 20) {
            // Double-checked: every slot receives the same sharedSlot list, so the lock only
            // guards its first assignment. Dispatches to a slot that is still null reach no one.
            if (SettingsState.slots[slot] == null) {
                synchronized (this) {
                    if (SettingsState.slots[slot] == null) {
                        SettingsState.slots[slot] = SettingsState.sharedSlot;
                    }
                }
            }
            ModuleCallbackList.registerUid(SettingsState.sharedSlot, request, slot);
        }
        // A zero mask registers without an initial value. A nonzero mask sends the current value
        // at once, except for slots 1, 2, 16 and any out-of-range slot, which have no case here.
        if (mask == 0) {
            return;
        }
        switch (slot) {
            case 0:
                ModuleCallbackList.sendInt(request, slot, SettingsState.mode);
                break;
            case 3:
                ModuleCallbackList.sendInt(request, slot, SettingsState.power);
                break;
            case 4:
                ModuleCallbackList.sendInt(request, slot, SettingsState.sensitivity);
                break;
            case 5:
                ModuleCallbackList.sendInt(request, slot, SettingsState.level);
                break;
            case 6:
                ModuleCallbackList.sendInt(request, slot, SettingsState.interval);
                break;
            case 7:
                ModuleCallbackList.sendInt(request, slot, SettingsState.capture);
                break;
            case 8:
                ModuleCallbackList.sendInt(request, slot, SettingsState.recording);
                break;
            case 9:
                ModuleCallbackList.sendInts(request, slot, SettingsState.vecA);
                break;
            case 10:
                ModuleCallbackList.sendInts(request, slot, SettingsState.vecB);
                break;
            case 11:
                ModuleCallbackList.sendInts(request, slot, SettingsState.vecC);
                break;
            case 12:
                ModuleCallbackList.sendInts(request, slot, SettingsState.pairA);
                break;
            case 13:
                ModuleCallbackList.sendInts(request, slot, SettingsState.pairB);
                break;
            case 14:
                ModuleCallbackList.sendInts(request, slot, SettingsState.pairC);
                break;
            case 15:
                ModuleCallbackList.sendInts(request, slot, SettingsState.pairD);
                break;
            default:
                break;
        }
    }

    @Override
    public ModuleData queryState(int cmd, int[] ints, float[] floats, String[] strings) {
        // Always returns null; no state is answered through queries.
        return null;
    }
}
