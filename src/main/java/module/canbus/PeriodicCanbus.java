/*
 * Mirrors the fade and balance source levels to the MCU as one coalesced two-value command, but
 * only when onInit runs with lock state 2. In that case pollTask is registered after init has
 * created request 1. On each tick pollTask recomputes valueA and valueB through setRearLevel and
 * sends only when they differ from the last pair sent. Every tenth tick it also resends through
 * refresh, whether or not the values changed. Each send goes through the PendingRequest for id 1,
 * which folds changes into one MCU write 100 ms after the first change. Incoming frames of type 8
 * forward their temperature byte.
 */
package module.canbus;

import module.sound.DataSound;

import module.canbus.analysis.TypeTemperture;

import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus2.CanbusKeys;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import util.ToolkitMath;
import util.HandlerNotRemove;
import util.ConcurrentSparseArray;
import dev.ToolkitDev;

public class PeriodicCanbus extends BaseModule {
    /**
     * Maps a clamped 0–16 source level to a 0–14 output level, with some steps repeated; e.g.
     * level 7 gives 6 and level 10 gives 8.
     */
    public static final int[] levelTable = {0, 1, 2, 3, 4, 5, 6, 6, 7, 8, 8, 9, 10, 11, 12, 13, 14};
    /**
     * Last pair handed to sendState by pollTask, compared with valueA/valueB to detect a change.
     */
    public static int lastValueA;
    public static int lastValueB;
    public static int valueA;
    public static int valueB;
    /**
     * Keyed by request id; sendRequest drops ids with no entry, so nothing is sent until init adds
     * id 1.
     */
    public static final ConcurrentSparseArray<PendingRequest> pendingRequests = new ConcurrentSparseArray<>();
    public int tickCounter;
    public int pollInterval = 100;
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (!CanBusState.isEnabled()) {
                return;
            }
            // Counts to 10 and then forces a resend, keeping the MCU updated even when the values
            // are unchanged.
            tickCounter++;
            if (tickCounter == 10) {
                tickCounter = 0;
                refresh();
            }
            // Only active when pollInterval is above 100: e.g. 300 makes every third tick return
            // early. With the default of 100 this block does nothing.
            if (pollInterval > 100) {
                stepCounter++;
                if (stepCounter == pollInterval / 100) {
                    stepCounter = 0;
                    return;
                }
            }
            if (PeriodicCanbus.this.settings.flagC == 1) {
                setRearLevel(null);
                // The last-value fields are updated before sending, so a later tick with the same
                // values sends nothing.
                if (lastValueA != valueA || lastValueB != valueB) {
                    lastValueA = valueA;
                    lastValueB = valueB;
                    sendState();
                }
            }
        }
    };
    public int stepCounter = 0;

    @Override
    public void initVolume() {
        if (CanBusState.lockState == 2) {
            DataSound.sVolDst = 20;
        }
    }

    @Override
    public void setRearLevel(int[] rearLevels) {
        if (CanBusState.isEnabled()) {
            if (this.settings.flagC == 1) {
                // Source values outside 0–16 are clamped before indexing, so levelTable is never
                // read out of range.
                valueA = levelTable[ToolkitMath.clamp(DataSound.sFadeSrc, 0, 16)];
                valueB = levelTable[ToolkitMath.clamp(DataSound.sBalSrc, 0, 16)];
            }
        }
    }

    @Override
    public void onInit() {
        // Outside lock state 2 the flags keep their current values and no polling starts.
        if (CanBusState.lockState != 2) {
            this.settings.packageNames = null;
            this.settings.valueE = 0;
            this.settings.valueF = 0;
            this.settings.valueG = 1;
            this.settings.valueO = 0;
        } else {
            this.settings.packageNames = null;
            this.settings.valueE = 0;
            this.settings.valueF = 0;
            this.settings.valueG = 1;
            this.settings.flagB = 0;
            this.settings.flagC = 1;
            this.settings.flagD = 1;
            this.settings.valueO = 0;
            if (CanBusState.isEnabled()) {
                // Mode 0 is written before init and registration, the same value onRelease writes
                // on shutdown.
                this.sendMode(0);
                this.init();
                CanbusKeys.register(this.pollTask);
            }
        }
    }

    @Override
    public void onRelease() {
        // Stops polling before writing mode 0, so no later tick sends state after the reset.
        CanbusKeys.unregister(this.pollTask);
        this.sendMode(0);
    }

    public final void sendMode(int mode) {
        ToolkitDev.writeMcu(227, 5, 4, mode);
    }

    public final void init() {
        // Request id 1 with a 100 ms coalescing delay; sendState uses only this id.
        PeriodicCanbus.this.pendingRequests.put(1, new PendingRequest(1, 100));
    }

    // Holds the latest value pair for one request id and sends it once after a delay.
    public static class PendingRequest implements Runnable {

        public final int id;
        public final int delayMs;
        public int first;
        public int second;
        public boolean queued = false;

        public PendingRequest(int id, int delayMs) {
            this.id = id;
            this.delayMs = delayMs;
        }

        /**
         * Only the first update after a send posts the task; later updates within the delay
         * overwrite first and second, so run sends the newest pair once.
         */
        public synchronized void update(int first, int second) {
            this.first = first;
            this.second = second;
            if (!queued) {
                queued = true;
                long delay = delayMs;
                HandlerNotRemove.getInstance().postDelayed(this, delay);
            }
        }

        /**
         * Clears queued after writing so the next update schedules a fresh send; synchronized with
         * update so a pair is never half-replaced during the write.
         */
        @Override
        public synchronized void run() {
            ToolkitDev.writeMcu(227, 6, 7, first, second);
            queued = false;
        }
    }

    public final void refresh() {
        this.sendState();
    }

    public static void sendRequest(int id, int first, int second) {
        PendingRequest command = pendingRequests.get(id);
        if (command != null) {
            command.update(first, second);
        }
    }

    public final synchronized void sendState() {
        if (this.settings.flagC == 0) {
            return;
        }
        // valueB, taken from sBalSrc, goes first and valueA, from sFadeSrc, second.
        sendRequest(1, valueB, valueA);
    }

    @Override
    public void register(IModuleCallback request, int key, int mask) {
    }

    @Override
    public ModuleObject get(int stateId, int[] args, float[] results, String[] extra) {
        return null;
    }

    @Override
    public void cmd(int stateId, int[] args, float[] results, String[] extra) {
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        // The byte after offset is the message type; only type 8 is handled, and its next byte,
        // signed, goes to temperture3.
        byte msgType = frame[offset + 1];
        if (msgType != 8) {
            return;
        }
        if (CanBusState.isEnabled()) {
            byte temp = frame[offset + 2];
            TypeTemperture.temperture3(temp);
        }
    }

}
