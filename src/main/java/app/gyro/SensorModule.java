package app.gyro;

import android.util.Log;

import com.valdetra.ipc.IModuleCallback;
import util.SharedPreferencesUtils;
import module.main.EventMain;
import module.main.DataMain;

/**
 * Runs as the sleep/wakeup listener: onWakeup when sleepWakeup is 1, otherwise onSleep.
 */
public abstract class SensorModule implements Runnable {
    public SharedPreferencesUtils data;
    public int sensorId;

    public SensorModule(final int sensorId) {
        this.data = null;
        this.sensorId = sensorId;
    }

    public abstract void onSleep();

    public abstract void onWakeup();

    /**
     * The stored array wins, and the default is returned only when none is stored. setDataHandler
     * must come first, because with data still null this throws NullPointerException.
     */
    public float[] getFloats(final int n, final float[] array) {
        float[] array2;
        if ((array2 = this.data.getFloatArray(n)) == null && array != null) {
            array2 = array;
        }
        return array2;
    }

    public int[] getInts(final int n, final int[] array) {
        int[] array2;
        if ((array2 = this.data.getIntArray(n)) == null && array != null) {
            array2 = array;
        }
        return array2;
    }

    public void register() {
        EventMain.NE_SLEEP_WAKEUP.addNotify(this, 1);
    }

    public void setDataHandler(final SharedPreferencesUtils data) {
        this.data = data;
    }

    @Override
    public void run() {
        Log.e("Gyro", "-------- Init Load/deInit DataMain.sSleepWakeup: " + DataMain.sSleepWakeup);
        if (DataMain.sSleepWakeup == 1) {
            this.onWakeup();
        } else {
            this.onSleep();
        }
    }

    public void setEnabled(final boolean b) {
    }

    /**
     * Default false lets the controller go on to the next module.
     */
    public boolean handleEvent(final int n, final IModuleCallback request) {
        return false;
    }

    public boolean handleData(final int key, final int[] ia, final float[] fa, final String[] strarr) {
        return false;
    }

    public void handleCommand(final String s) {
    }
}
