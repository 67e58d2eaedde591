/*
 * Base class for the sensor modules. It is itself the sleep/wakeup listener: it calls onWakeup
 * when DataState.sleepWakeup is 1 and onSleep otherwise. It reads stored arrays from the
 * PrefsWorker set by the controller. The handler methods default to doing nothing and returning
 * false, so the controller moves on to the next module.
 */
package app.gyro;

import android.util.Log;

import app.ipc.Request;
import app.util.PrefsWorker;
import app.settings.ChannelTable;
import app.settings.DataState;

public abstract class SensorModule implements Runnable {
    public PrefsWorker data;
    public int sensorId;

    public SensorModule(final int sensorId) {
        this.data = null;
        this.sensorId = sensorId;
    }

    public abstract void onSleep();

    public abstract void onWakeup();

    public float[] getFloats(final int n, final float[] array) {
        float[] array2;
        // Falls back to the given default only when nothing is stored; if both are null the result
        // is null, and setDataHandler must have run first since data starts null.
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
        ChannelTable.sleepWakeup.addListener(this, 1);
    }

    public void setDataHandler(final PrefsWorker data) {
        this.data = data;
    }

    @Override
    public void run() {
        Log.e("Gyro", "-------- Init Load/deInit DataMain.sSleepWakeup: " + DataState.sleepWakeup);
        if (DataState.sleepWakeup == 1) {
            this.onWakeup();
        } else {
            this.onSleep();
        }
    }

    public void setEnabled(final boolean b) {
    }

    public boolean handleEvent(final int n, final Request request) {
        return false;
    }

    public boolean handleData(final int key, final int[] ia, final float[] fa, final String[] strarr) {
        return false;
    }

    public void handleCommand(final String s) {
    }
}
