/*
 * Singleton that feeds client calls into the shared emitter state. sendValues sends method 0 to
 * setPower and method 1 to setFrequency on whichever emitter ModeSwitcher last installed.
 * registerCallbackWithMask adds a request to one of ten slots and can replay the current power or
 * frequency to it.
 */
package emitter;

import app.ipc.ModuleData;
import app.ipc.ModuleRemote;
import app.ipc.Request;
import app.util.FileUtil;
import app.util.ModuleCallbackList;

public class ModuleCallback extends ModuleRemote.Stub {

    public static ModuleCallback instance;

    public static synchronized ModuleCallback getInstance() {
        if (instance == null) {
            instance = new ModuleCallback();
        }
        return instance;
    }

    @Override
    public void sendValues(int method, int[] iVals, float[] fVals, String[] sVals) {
        switch (method) {
            case 0:
                // Only the first int is used; arrays that fail the hasLength check are ignored, as
                // are other method numbers.
                if (FileUtil.hasLength(iVals, 1)) {
                    ModuleState.emitter.setPower(iVals[0]);
                }
                break;
            case 1:
                if (FileUtil.hasLength(iVals, 1)) {
                    ModuleState.emitter.setFrequency(iVals[0]);
                }
                break;
        }

    }

    @Override
    public ModuleData queryState(int method, int[] iVals, float[] fVals, String[] sVals) {
        return null;
    }

    @Override
    public void registerCallback(Request request, int item) {
        if (request == null) {
            return;
        }
        if (item < 0 || item >= 10) {
            return;
        }
        // Removes the request only when that slot has been filled; items outside 0 to 9 are
        // ignored.
        if (ModuleState.slots[item] != null) {
            ModuleCallbackList.unregisterUid(ModuleState.sharedBridge, request, item);
        }
    }

    @Override
    public void registerCallbackWithMask(Request request, int item, int bind) {
        if (request == null) {
            return;
        }
        if (item >= 0 && item < 10) {
            // Double-checked so that concurrent first registrations fill the slot once; every
            // filled slot holds the same sharedBridge.
            if (ModuleState.slots[item] == null) {
                synchronized (this) {
                    if (ModuleState.slots[item] == null) {
                        ModuleState.slots[item] = ModuleState.sharedBridge;
                    }
                }
            }
            ModuleCallbackList.registerUid(ModuleState.sharedBridge, request, item);
        }
        // A non-zero bind sends the new request the current value: onState for item 0 and
        // frequency for item 1.
        if (bind == 0) {
            return;
        }
        switch (item) {
            case 0:
                ModuleCallbackList.sendInts(request, item, ModuleState.onState);
                break;
            case 1:
                ModuleCallbackList.sendInts(request, item, ModuleState.frequency);
                break;
        }

    }
}
