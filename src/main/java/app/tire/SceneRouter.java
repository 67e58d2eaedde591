/*
 * A single, lazily created front handler that passes queries and value updates to a replaceable
 * delegate, which SceneManager sets. Value types 502 and 503 whose int array passes the index-0
 * check go straight to the MCU. Other updates reach the delegate only if BaseDevice does not
 * consume them. Registering a callback points the GameState slot at the shared callback list and
 * records the request there. BaseDevice, the delegate or the stored view mode then supplies the
 * first values.
 */
package app.tire;

import app.ipc.ModuleData;
import app.ipc.Request;
import app.util.Base64Codec;
import app.util.ModuleCallbackList;
import device.BaseDevice;
import protocol.SerialDeviceSetup;

public class SceneRouter extends FrameHandlerBase {
    public static SceneRouter instance;
    public FrameHandlerBase delegate;

    /**
     * Synchronized so that concurrent first calls create only one router.
     */
    public static synchronized SceneRouter getInstance() {
        if (instance == null) {
            instance = new SceneRouter();
        }
        return instance;
    }

    @Override
    public ModuleData queryState(int aspect, int[] intArray, float[] floatArray, String[] textArray) {
        FrameHandlerBase current = delegate;
        if (current != null) {
            return current.queryState(aspect, intArray, floatArray, textArray);
        } else {
            return null;
        }
    }

    public FrameHandlerBase getDelegate() {
        return delegate;
    }

    public void setDelegate(FrameHandlerBase target) {
        delegate = target;
    }

    @Override
    public void sendValues(int type, int[] intArray, float[] floatArray, String[] textArray) {
        // When the index-0 check fails for a 502 or 503 array, the update falls through to the
        // general path below.
        if (502 != type || !Base64Codec.hasIndex(intArray, 0)) {
            if (503 != type || !Base64Codec.hasIndex(intArray, 0)) {
                // BaseDevice gets first claim on every other update; a true return stops
                // delegation.
                if (BaseDevice.dispatchUpdate(type, intArray, floatArray, textArray)) {
                    return;
                }

                FrameHandlerBase target = delegate;
                if (target != null) {
                    target.sendValues(type, intArray, floatArray, textArray);
                }
            } else {
                SerialDeviceSetup.sendMcuData(intArray);
            }
        } else {
            SerialDeviceSetup.sendMcuData(intArray);
        }
    }

    @Override
    public void registerCallback(Request request, int serialId) {
        if (request != null) {
            if (serialId >= 0) {
                if (serialId < 600) {
                    if (GameState.slots[serialId] != null) {
                        ModuleCallbackList.unregisterUid(GameState.sharedSlot, request, serialId);
                    }
                }
            }
        }
    }

    @Override
    public void registerCallbackWithMask(Request callback, int serialId, int mask) {
        if (callback != null) {
            if (serialId >= 0) {
                if (serialId < 600) {
                    // Checked again under the router lock so the slot is set once; every set slot
                    // points to the same sharedSlot instance.
                    if (GameState.slots[serialId] == null) {
                        synchronized (this) {
                            if (GameState.slots[serialId] == null) {
                                GameState.slots[serialId] = GameState.sharedSlot;
                            }
                        }
                    }

                    ModuleCallbackList.registerUid(GameState.sharedSlot, callback, serialId);
                    // If BaseDevice handles the read, neither the delegate nor the view mode is
                    // consulted.
                    if (BaseDevice.dispatchRead(callback, serialId, mask)) {
                        return;
                    }

                    // A mask of 0 only registers. Ids below 500 ask the delegate for values, 500
                    // gets the current view mode, and 501 to 599 get nothing here.
                    if (mask != 0) {
                        if (serialId < 500) {
                            FrameHandlerBase target = delegate;
                            if (target != null) {
                                target.registerCallbackWithMask(callback, serialId, mask);
                            }
                        } else if (serialId == 500) {
                            // slot 500 carries the current view mode
                            ModuleCallbackList.sendInts(callback, serialId, GameState.viewMode);
                        }
                    }
                }
            }
        }
    }
}
