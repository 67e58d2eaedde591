/*
 * Remote-module stub that takes IPC callback registrations and commands and forwards them to
 * static device state. register and unregister add and remove callbacks in the single list
 * DeviceState.sharedSlot, and mark each used index by storing that list in DeviceState.slots.
 * register can also push the current value or level to a new callback straight away. cmd decodes a
 * command number and its int arguments and calls the matching DeviceController method, while get
 * always returns null. Callers reach one lazily created instance through getInstance.
 */
package app.device;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IRemoteModule;
import com.valdetra.ipc.IModuleCallback;
import util.ModuleCallbackList;

public class DeviceCallback extends IRemoteModule.Stub {

    public static DeviceCallback instance;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized DeviceCallback getInstance() {
        if (instance == null) {
            instance = new DeviceCallback();
        }
        return instance;
    }

    /**
     * Guards every int-array read in cmd; a null array counts as too short.
     */
    public final boolean hasMinLength(int[] arr, int minLen) {
        return arr != null && arr.length >= minLen;
    }

    @Override
    public void unregister(IModuleCallback request, int index) {
        if (request == null) return;
        // Indexes outside the slots array, which holds 50 entries, are ignored without error.
        if (index >= 0 && index < DeviceState.slots.length) {
            if (DeviceState.slots[index] != null) {
                // Removal goes through the shared list, the same object that register stores in
                // every used slot.
                ModuleCallbackList.unregister(DeviceState.sharedSlot, request, index);
            }
        }
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void register(IModuleCallback request, int index, int mask) {
        if (request == null) return;
        if (index >= 0 && index < DeviceState.slots.length) {
            if (DeviceState.slots[index] == null) {
                // Double-checked so concurrent callers assign the slot only once
                synchronized (this) {
                    if (DeviceState.slots[index] == null) {
                        DeviceState.slots[index] = DeviceState.sharedSlot;
                    }
                }
            }
            // Every valid index registers into the same shared list; the slot entry only records
            // that the index has been used.
            ModuleCallbackList.register(DeviceState.sharedSlot, request, index);
        }
        // A non-zero mask asks for the current state to be sent at once. Only index 0 (value) and
        // index 1 (level) have such state, so other indexes get nothing.
        if (mask == 0) return;
        switch (index) {
            case 0: ModuleCallbackList.update(request, index, DeviceState.value); break;
            case 1: ModuleCallbackList.update(request, index, DeviceState.level); break;
        }
    }

    /**
     * Null or too-short arrays and unknown what are ignored without error.
     */
    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) {
        // what 0 handles a point with one or two ints, and a missing second int becomes 0. what 1
        // selects an option, what 2 sends a value and needs three ints, and what 3 sets power.
        switch (what) {
            case 0:
                if (hasMinLength(ints, 2)) {
                    DeviceController.handlePoint(ints[0], ints[1]);
                } else if (hasMinLength(ints, 1)) {
                    DeviceController.handlePoint(ints[0], 0);
                }
                break;
            case 1:
                if (hasMinLength(ints, 1)) {
                    DeviceController.selectOption(ints[0]);
                }
                break;
            case 2:
                if (hasMinLength(ints, 3)) {
                    DeviceController.sendValue(ints[0], ints[1], ints[2]);
                }
                break;
            case 3:
                if (hasMinLength(ints, 1)) {
                    DeviceController.setPowered(ints[0]);
                }
                break;
            default:
                break;
        }
    }
}
