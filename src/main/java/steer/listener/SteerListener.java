package steer.listener;

import app.core.LogFacade;

import app.util.FileUtil;

import app.ipc.ModuleData;
import app.ipc.ModuleRemote;
import app.ipc.Request;

/**
 * ModuleRemote implementation that only handles string command 0.
 */
public class SteerListener extends ModuleRemote.Stub {
    public static SteerListener instance;

    /**
     * Returns the shared instance, creating it when needed.
     */
    public static synchronized SteerListener getInstance() {
        if (instance == null) {
            instance = new SteerListener();
        }
        return instance;
    }

    /**
     * Handles a command sent to this module.
     */
    @Override
    public void sendValues(int channel, int[] intValues, float[] floatValues, String[] strValues) {
        // Only channel 0 is handled; every other channel is ignored.
        switch (channel) {
            case 0:
                // Requires at least one string and a non-null first one; otherwise nothing
                // happens.
                if (FileUtil.hasLength(strValues, 1) && strValues[0] != null) {
                    LogFacade.getLogger();
                }
                break;
        }
    }

    /**
     * This module has no state to query.
     */
    @Override
    public ModuleData queryState(int channel, int[] intValues, float[] floatValues, String[] strValues) {
        // Always null for every channel.
        return null;
    }

    /**
     * Callbacks are dropped, so registering here never yields updates.
     */
    @Override
    public void registerCallback(Request callback, int channel) {
    }

    @Override
    public void registerCallbackWithMask(Request callback, int channel, int data) {
    }
}
