/*
 * Routes IPC calls from the ModuleRemote stub to the currently set BoardController and records
 * per-id callback registrations in the shared ModeState tables. Commands with ids of 1000 or more
 * go to the active controller, and registrations are only forwarded to it when a nonzero mask is
 * given.
 */
package mode;

import app.ipc.ModuleData;
import app.ipc.ModuleRemote;
import app.ipc.Request;
import app.util.ModuleCallbackList;

public class ModeDispatcher extends ModuleRemote.Stub {
    public static ModeDispatcher instance;

    public BoardController activeMode = null;

    /**
     * Lazily creates the singleton under the class lock, so concurrent first calls share one
     * instance.
     */
    public static synchronized ModeDispatcher getInstance() {
        if (instance == null) {
            instance = new ModeDispatcher();
        }
        return instance;
    }

    public BoardController getActiveMode() {
        return this.activeMode;
    }

    public void setActiveMode(BoardController chip) {
        this.activeMode = chip;
    }

    /**
     * 设置/控制命令下发
     */
    @Override
    public void sendValues(int setId, int[] intArr, float[] floatArr, String[] strArr) {
        // Ids below 1000 are dropped; for example, 999 is ignored.
        if (setId < 1000) {
            return;
        }
        // Reading the field once means a concurrent setActiveMode(null) between the check and the
        // call cannot cause a null dereference.
        BoardController activeMode = this.activeMode;
        if (activeMode != null) {
            activeMode.sendValues(setId, intArr, floatArr, strArr);
        }
    }

    /**
     * 移除注册
     */
    @Override
    public void registerCallback(Request request, int getId) {
        if (request == null) {
            return;
        }
        // Handler slots are indexed 0 to 99.
        if (getId < 0 || getId >= 100) {
            return;
        }
        ModuleCallbackList[] callbackLists = ModeState.handlers;
        // Removal only proceeds for an id whose slot was filled by an earlier registration.
        if (callbackLists[getId] == null) {
            return;
        }
        ModuleCallbackList.unregisterUid(ModeState.defaultList, request, getId);
    }

    /**
     * 注册回调
     */
    @Override
    public void registerCallbackWithMask(Request request, int getId, int updateFlag) {
        if (request == null) {
            return;
        }
        if (getId < 0 || getId >= 100) {
            return;
        }
        ModuleCallbackList[] callbackLists = ModeState.handlers;
        if (callbackLists[getId] == null) {
            // Double-checked fill, locked on this, keeps two registrations from racing on an empty
            // slot.
            synchronized (this) {
                if (callbackLists[getId] == null) {
                    callbackLists[getId] = ModeState.defaultList;
                }
            }
        }
        ModuleCallbackList.registerUid(ModeState.defaultList, request, getId);
        // A zero mask records the callback without notifying the controller.
        if (updateFlag == 0) {
            return;
        }
        // Ids 80 to 99 are registered locally but never forwarded.
        if (getId >= 80) {
            return;
        }
        BoardController activeMode = this.activeMode;
        if (activeMode != null) {
            activeMode.registerCallbackWithMask(request, getId, updateFlag);
        }
    }

    @Override
    public ModuleData queryState(int getId, int[] intArr, float[] floatArr, String[] strArr) {
        return null;
    }
}
