/*
 * Turns ambient light readings into a dark/light flag that drives MainControl.setDarkMode. On
 * wakeup, toggleRunnable is attached to two ChannelTable channels. Each time it runs, it checks
 * whether DataState.accOn and powerOn are both 1, and on a change it either schedules
 * delayedRegister two seconds later or cancels it and unregisters the listener. Once the sensor is
 * registered, onSensorChanged sums each batch of ten readings and posts darkRunnable three seconds
 * later, and darkRunnable reports only changes of the flag. All callbacks go through the one
 * Handler, so removing and reposting a Runnable cancels its earlier pending post.
 */
package app.gyro;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import app.App;
import app.control2.ModelConfig;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;

import java.util.LinkedList;

public class LightSensor extends SensorModule implements SensorEventListener {
    /**
     * Number of readings summed per decision; the buffer is cleared as soon as it reaches this
     * count, so batches never overlap.
     */
    public final int sampleSize;
    /**
     * Latest computed flag, read by darkRunnable when it runs rather than passed to it, so a newer
     * batch overrides an older one.
     */
    public boolean isDark;
    public final int reportIntervalMs;
    public LinkedList<Float> lightValues;
    public SensorManager sensorManager;
    public Handler handler;

    public final Runnable darkRunnable;
    public final Runnable toggleRunnable;
    public final Runnable delayedRegister;

    public LightSensor(final int sensorId) {
        super(sensorId);
        this.sensorManager = null;
        this.handler = new Handler();
        this.lightValues = new LinkedList<>();
        this.sampleSize = 10;
        this.reportIntervalMs = 1000;
        this.isDark = false;

        this.darkRunnable = new Runnable() {
            // Null until the first run, so the first result is always sent; after that only
            // changes reach setDarkMode.
            public Boolean lastDark = null;

            @Override
            public void run() {
                if (lastDark == null || lastDark != isDark) {
                    lastDark = isDark;
                    MainControl.setDarkMode(isDark ? 1 : 0);
                }
            }
        };

        // listens only while both states are 1, after a delay of 2 s
        this.toggleRunnable = new Runnable() {
            public boolean active = false;

            @Override
            public void run() {
                // Edge-triggered on the combined state: repeated notifications with an unchanged
                // result return early, so a second registration is not scheduled.
                boolean action = DataState.accOn == 1 && DataState.powerOn == 1;
                if (action == active) {
                    return;
                }
                active = action;
                if (action) {
                    handler.postDelayed(delayedRegister, 2000);
                } else {
                    try {
                        // Cancelling first stops a pending registration from firing after the
                        // states dropped; any exception from unregistering is swallowed.
                        handler.removeCallbacks(delayedRegister);
                        sensorManager.unregisterListener(LightSensor.this);
                    } catch (Exception e) {

                    }
                }
            }
        };
        this.delayedRegister = new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(this);
                // Type 5 is Sensor.TYPE_LIGHT; registerSensors checks the states again, so a drop
                // during the 2 s delay still prevents registration.
                registerSensors(5);
            }
        };

        this.sensorManager = (SensorManager) App.getInstance().getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public void onSleep() {
        // Discarding partial samples means the first batch after wakeup starts from zero readings.
        this.lightValues.clear();
        ChannelTable.EventBus.removeListener(this.toggleRunnable);
        ChannelTable.accOn.removeListener(this.toggleRunnable);
    }

    @Override
    public void onWakeup() {
        ChannelTable.accOn.addListener(this.toggleRunnable, 0);
        ChannelTable.EventBus.addListener(this.toggleRunnable, 1);
    }

    public void registerSensors(final int... array) {
        // Rechecked here because this runs after a delay; the rate 2 passed below is
        // SensorManager.SENSOR_DELAY_UI.
        if (DataState.accOn != 1 || DataState.powerOn != 1) {
            return;
        }
        if (array == null) {
            return;
        }
        for (final int b : array) {
            Sensor sensor = this.sensorManager.getDefaultSensor(b);
            this.sensorManager.registerListener(this, sensor, 2);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == 5) {
            float lightValue = event.values[0];

            if (ModelConfig.isModel(61)) {
                this.lightValues.add(lightValue);
                // Example: ten readings of 900 sum to 9000, which is at most 10000, so isDark
                // becomes true; ten of 1100 sum to 11000, so it becomes false, the same as a
                // threshold of 1000 on the average.
                if (this.lightValues.size() == this.sampleSize) {
                    float lightSum = 0.0f;

                    for (float value : this.lightValues) {
                        lightSum += value;
                    }

                    this.isDark = lightSum <= 10000.0f;
                    // Removing before reposting means the flag is reported 3 s after the latest
                    // batch, and each newer batch pushes that report back.
                    this.handler.removeCallbacks(this.darkRunnable);
                    this.handler.postDelayed(this.darkRunnable, 3000);
                    this.lightValues.clear();
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int n) {

    }
}
