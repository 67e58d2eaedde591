/*
 * Keeps one SensorModule per sensor id in a SparseArray and routes commands, callbacks and
 * preference data to those modules. createSensor builds the module for id 1, 2 or 3 at most once
 * and subscribes it to sleep/wakeup. onCommand and registerCallbackWithMask offer their input to
 * the modules in ascending key order until one reports it handled, while onSessionReady hands the
 * same PrefsWorker to every module then present. Results go back out through the inherited
 * registry, and getInstance shares a single lazily created controller.
 */
package app.gyro;

import android.util.Log;
import android.util.SparseArray;

import base.CommandService;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.util.PrefsWorker;

public class SensorController extends CommandService {
    public SparseArray<SensorModule> sensors;
    public static SensorController instance;

    public SensorController() {
        this.sensors = new SparseArray<>();
        this.startSession("Sensors_local");
    }

    public static synchronized SensorController getInstance() {
        if (instance == null) {
            instance = new SensorController();
        }
        return instance;
    }

    @Override
    public void dispatchUpdate(final int n, final int[] ia, final float[] fa, final String[] strarr) {
        this.registry.dispatchValues(n, ia, fa, strarr);
    }

    @Override
    public void onCommand(final int n, final int[] ia, final float[] fa, final String[] strarr) {
        synchronized (this) {
            // Stops at the first module whose handleData returns true, so a lower id takes
            // priority over higher ones.
            int size = this.sensors.size();
            for (int i = 0; i < size; i++) {
                int key = this.sensors.keyAt(i);
                if (key >= 0) {
                    final SensorModule sensor = this.sensors.get(key, null);
                    if (sensor != null && sensor.handleData(n, ia, fa, strarr)) {
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void onNotify(final int n, final int[] ia, final float[] fa, final String[] strarr) {

    }

    @Override
    public ModuleData queryState(final int n, final int[] ia, final float[] fa, final String[] strarr) {
        return null;
    }

    @Override
    public void onSessionReady(final PrefsWorker data) {
        // Every module present at this moment gets the same PrefsWorker, which its getFloats and
        // getInts read from.
        synchronized (this) {
            for (int key, size = this.sensors.size(), i = 0; i < size; ++i) {
                key = this.sensors.keyAt(i);
                if (key >= 0) {
                    final SensorModule sensor = this.sensors.get(key, null);
                    if (sensor != null) {
                        sensor.setDataHandler(data);
                    }
                }
            }
        }
    }

    /**
     * Unlike onCommand, every module receives the string and none can stop the others; no lock is
     * taken here.
     */
    public void dispatchCommand(final String state_devices) {
        for (int i = 0, size = this.sensors.size(); i < size; ++i) {
            this.sensors.valueAt(i).handleCommand(state_devices);
        }
    }

    public void createSensor(final int n) {
        // Returns early for an id that already has a module, so repeat calls do not add a second
        // sleep/wakeup listener.
        SensorModule sensor = this.sensors.get(n, null);
        if (sensor != null) {
            return;
        }
        // Ids other than 1, 2 or 3 leave sensor null, so nothing is stored or registered; id 1 is
        // built from an i2c device path and a number instead of the id.
        switch (n) {
            case 3: {
                sensor = new LightSensor(n);
                break;
            }
            case 1: {
                sensor = new GyroSensor("/dev/i2c-2", 53);
                Log.e("Gyro", "-------- ABC Load Create sensor: " + sensor);
                break;
            }
            case 2: {
                sensor = new GyroSensor2(n);
                break;
            }
        }
        if (sensor != null) {
            this.sensors.put(n, sensor);
            // Subscribes the module to sleep/wakeup changes; its onWakeup or onSleep then runs
            // from that channel's callback.
            sensor.register();
        }
    }

    @Override
    public void registerCallback(final Request request, final int n) {
        this.registry.addCallback(request, n);
    }

    /**
     * Sends integer values only, with no floats or strings, for key n.
     */
    public void requestValues(final int n, final int... array) {
        this.registry.dispatchValues(n, array, null, null);
    }

    @Override
    public void registerCallbackWithMask(final Request request, final int n, final int n2) {
        // The callback is always bound for n; only when n2 is 1 are modules also asked, in key
        // order, to handle it, stopping at the first that accepts.
        this.registry.bindCallback(request, n);
        if (n2 == 1) {
            synchronized (this) {
                int key;
                for (int size = this.sensors.size(), i = 0; i < size; ++i) {
                    key = this.sensors.keyAt(i);
                    if (key >= 0) {
                        final SensorModule sensor = this.sensors.get(key, null);
                        if (sensor != null && sensor.handleEvent(n, request)) {
                            break;
                        }
                    }
                }
            }
        }
    }
}
