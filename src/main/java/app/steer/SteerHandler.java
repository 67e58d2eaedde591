/*
 * Receives IPC commands, queries and callback registrations for steering-wheel key learning, and
 * forwards them to the store held in SteerState.handler and to CanUpManager. The constructor
 * initializes CanUpManager and then starts the STEER session, and getInstance creates at most one
 * shared instance. onCommand maps numeric command ids to store operations and drops a command when
 * it has too few int arguments. queryState and registerCallbackWithMask read the shared tables and
 * values in SteerState. Behaviour specific to PanelKeyHandler is reached only through instanceof
 * checks on the current store.
 */
package app.steer;

import android.util.Log;

import java.util.Arrays;

import app.util.Base64Codec;
import app.util.PrefsWorker;

import app.ipc.ModuleData;
import app.ipc.Request;

import base.CommandService;

import protocol.SerialDeviceSetup;

/**
 * IPC bridge for steering-wheel commands and snapshots.
 */
public class SteerHandler extends CommandService {
    /**
     * Set by getInstance on its first call; until then it is null.
     */
    public static SteerHandler instance;

    public SteerHandler() {
        CanUpManager.init("Steer-TRAN");
        startSession("STEER");
    }

    /**
     * Synchronized so that two threads making the first call at the same time still create only
     * one handler.
     */
    public static synchronized SteerHandler getInstance() {
        if (instance == null) {
            instance = new SteerHandler();
        }
        return instance;
    }

    /**
     * Notifications are ignored by this module.
     */
    @Override
    public void onNotify(int channel, int[] args, float[] data, String[] messages) {
    }

    /**
     * Handles the command.
     */
    @Override
    public void onCommand(int commandId, int[] args, float[] values, String[] messages) {
        // Every command, known or not, is logged at error level with its int arguments.
        Log.e("Steer", "cmdCode: " + commandId + " ints: " + Arrays.toString(args));
        switch (commandId) {
            // A command whose args array is null or too short for its case is dropped without any
            // reply.
            case 0:
                if (hasArgs(args, 1)) {
                    SteerDispatcher.setStudyingKey(args[0]);
                }
                break;
            case 1:
                if (hasArgs(args, 1)) {
                    // Page selection pairs the requested index with the current SteerState.mcuMode
                    // rather than a mode sent by the caller.
                    SteerState.handler.selectPage(
                            args[0],
                            SteerState.mcuMode
                    );
                }
                break;
            case 2:
                if (hasArgs(args, 1)) {
                    SteerState.handler.enableStep(args[0]);
                }
                break;
            case 3:
                SteerState.handler.clear();
                break;
            case 4:
                SteerState.handler.save();
                break;
            case 5:
                if (hasArgs(args, 1)) {
                    SteerState.handler.deleteStep(args[0]);
                }
                break;
            case 6:
                if (hasArgs(args, 2)) {
                    SteerState.handler.setAngle(args[0], args[1]);
                }
                break;
            case 7:
                if (hasArgs(args, 2)) {
                    SteerState.handler.setStep(args[0], args[1], SteerState.mcuMode);
                }
                break;
            // Ids 8 and 9, like any id without a case, fall through the switch and do nothing.
            case 10:
                if (hasArgs(args, 2)) {
                    SteerState.handler.setSpeed(args[0], args[1]);
                }
                break;
            case 11:
                if (hasArgs(args, 3)) {
                    SteerState.handler.setTiming(args[0], args[1], args[2]);
                }
                break;
            case 12:
                // Command 12 returns early when args[0] is absent. A value of 0 sends MCU data, 1
                // reloads the config only if the store is a PanelKeyHandler, and any other value
                // does nothing.
                if (!Base64Codec.hasIndex(args, 0)) {
                    return;
                }
                if (args[0] == 0) {
                    SerialDeviceSetup.sendMcuData(197, 0);
                } else if (args[0] == 1) {
                    SteerStore store = SteerState.handler;
                    if (store instanceof PanelKeyHandler) {
                        ((PanelKeyHandler) store).reloadConfigDelayed();
                    }
                }
                break;
        }
    }

    /**
     * Lets the panel key handler resend its key data.
     */
    @Override
    public void onSessionReady(PrefsWorker context) {
        // Only a PanelKeyHandler store resends its key data when the session is ready; any other
        // store is left untouched.
        SteerStore store = SteerState.handler;
        if (store instanceof PanelKeyHandler) {
            ((PanelKeyHandler) store).sendMcuKeyData();
        }
    }

    /**
     * Returns a query snapshot.
     */
    @Override
    public ModuleData queryState(int channel, int[] args, float[] data, String[] messages) {
        switch (channel) {
            case 0:
                // Channel 0 accepts indexes 0 to 49, the same 50 entries pushed on callback
                // channel 1. For example, args {50} or an empty array yields null. Channel 1
                // accepts 0 to 5 for wheelAdc.
                if (hasArgs(args, 1) && args[0] >= 0 && args[0] < 50) {
                    return new ModuleData(SteerState.keyAdcTable[args[0]]);
                }
                break;
            case 1:
                if (hasArgs(args, 1) && args[0] >= 0 && args[0] < 6) {
                    return new ModuleData(SteerState.wheelAdc[args[0]]);
                }
                break;
        }
        return null;
    }

    /**
     * Returns false for a null array, so callers can index args[0..count-1] safely. For example,
     * {7} with a count of 2 gives false.
     */
    public final boolean hasArgs(int[] args, int count) {
        return args != null && args.length >= count;
    }

    /**
     * Registers a callback for a channel.
     */
    @Override
    public void registerCallback(Request callback, int channel) {
        if (callback == null) {
            return;
        }
        // The plain variant uses addCallback, while the mask variant below uses attachCallback.
        CanUpManager.addCallback(callback, channel);
    }

    /**
     * Registers a callback and, when data is non-zero, sends the channel's current values.
     */
    @Override
    public void registerCallbackWithMask(Request callback, int channel, int data) {
        if (callback == null) {
            return;
        }
        // The callback is attached even when data is 0; a non-zero data only adds an immediate
        // push of current values. Channel numbers differ from queryState here: channel 1 carries
        // keyAdcTable and channel 3 carries wheelAdc.
        CanUpManager.attachCallback(callback, channel);
        if (data == 0) {
            return;
        }
        switch (channel) {
            case 0:
                CanUpManager.sendValue(callback, channel, SteerState.studyingKey);
                break;
            case 1:
                // Sends all 50 key ADC entries one by one, each tagged with its index.
                for (int i = 0; i < 50; i++) {
                    CanUpManager.sendIndexedValue(callback, channel, i, SteerState.keyAdcTable[i]);
                }
                break;
            case 2:
                CanUpManager.sendValue(callback, channel, SteerState.mcuMode);
                break;
            case 3:
                for (int i = 0; i < 6; i++) {
                    CanUpManager.sendIndexedValue(callback, channel, i, SteerState.wheelAdc[i]);
                }
                break;
            case 4:
                CanUpManager.sendValue(callback, channel, SteerState.panelState);
                break;
            case 5:
                CanUpManager.sendValue(callback, channel, SteerState.dialLevel);
                break;
        }
    }
}
