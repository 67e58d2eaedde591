/*
 * Drives a sensor on an I2C bus at address 0x6b that has two three-axis data blocks and a
 * temperature reading: it sets up registers, polls on its own worker thread and turns raw counts
 * into smoothed values, tilt angles, slope, turn and step flags and a temperature, all pushed to
 * SensorController. onWakeup opens the device and posts startTask, which runs initSensor with
 * retries and then starts pollTask on the worker and decayTask on decayHandler; onSleep stops both
 * and quits the worker looper. pollSensor checks a status register and, for each ready bit, reads
 * a block scaled by toAccel, a block scaled by toGyroRate or the temperature pair, updating shared
 * arrays that handleEvent also returns on request. Calibration, started by handleData id 0,
 * collects samples over later polls and saves offsets, base angles and rate biases under keys 0 to
 * 2, which setDataHandler reloads with the direction under key 3. stepTask and decayTask share
 * static step state that drives flags[2].
 */
package app.gyro;

import app.core.LogFacade;
import app.ipc.Request;
import app.settings.DataState;
import app.util.I2cDevice;
import app.util.PrefsWorker;
import app.util.SyncLocks;
import app.util.SystemUtil;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Arrays;

import util.log.LogType;

//function:陀螺仪模块
public class GyroSensor extends SensorModule
{
    public final boolean debugEnabled=false;
    public final String logTag="Gyro";


    public DecimalFormat decimalFormat = new DecimalFormat("#0.00");

    /**
     * Register reader and writer for the device that onWakeup opens under label; writeRegs returns
     * -1 when this is null.
     */
    public I2cDevice registerAccess = null;
    public String label = "";
    /**
     * Bus address passed with every register read and write.
     */
    public int address = 0x6b;
    /**
     * True only between a successful initSensor and either onSleep or a stall restart; pollTask
     * stops rescheduling itself once this is false.
     */
    public boolean running = false;
    /**
     * Looper of the Gyro-thread worker; a non-null value means a worker exists, so onWakeup reuses
     * it and onSleep quits it and clears handler.
     */
    public Looper looper = null;
    public Handler handler = null;

    //local for calibration
    public boolean calibrating = false;
    public final int windowSize=15;
    /**
     * Counts down once per acceleration sample while calibrating; samples go in at index
     * calibrationCount, so the 15 slots fill from 14 down to 0 and the finish runs on the
     * sixteenth sample.
     */
    public int calibrationCount = windowSize;
    /**
     * Per-axis calibration samples of rates, averaged into angles when calibration ends.
     */
    public float[][] calibAccel = new float[3][windowSize];
    /**
     * Per-axis calibration samples of tiltAngles, averaged into baseAngles when calibration ends.
     */
    public float[][] calibGyro = new float[3][windowSize];

    public BigDecimal[] bigDecimals = new BigDecimal[3];
    /**
     * Rate biases in hundredths, saved under key 1; setDataHandler divides by 100 into angles, so
     * 0.257 is stored as 25 and reloads as 0.25.
     */
    public int[] angleRaw = {0,0,0};
    /**
     * Base tilt angles in ten-thousandths, saved under key 2; 12.3456 degrees is stored as 123456.
     */
    public int[] rawOffsets = {0,0,0};
    /**
     * Per-axis rate bias that is subtracted from rates to give accelValues.
     */
    public float[] angles = {0, 0, 0};
    public float[] rates = {0, 0, 0};
    /**
     * Tilt angles relative to baseAngles, wrapped into (-180, 180].
     */
    public float[] deltaAngles = {0,0,0};
    public float[] baseAngles = {0,0,0};

    /**
     * Five-sample sliding windows of deltaAngles[2] (historyY) and deltaAngles[0] (historyX), each
     * with a sorted copy; the middle three sorted values feed medianBuffers.
     */
    public float[] sortedY = new float[5];
    public float[] historyY = new float[5];
    /**
     * pollSensor fills rows 0 and 2, each with the middle three values of a sorted five-sample
     * window.
     */
    public float[][] medianBuffers = new float[3][3];
    public float[] sortedX = new float[5];
    public float[] historyX = new float[5];
    /**
     * Trimmed means of those windows; any change is dispatched under id 9.
     */
    public float[] medians = new float[3];
    public float[] lastMedians = new float[3];
    /**
     * Per-axis tilt in degrees, normalized to [0, 360).
     */
    public float[] tiltAngles = new float[3];
    /**
     * flags[0] is the slope from medians[2] (±2), flags[1] the turn from the rate deviation (±5),
     * flags[2] the step-speed change set by decayTask, and flags[3] a 0 to 4 level from
     * tiltThresholds; any change is sent through requestValues(5).
     */
    public int[] flags = {0, 0, 0, 0};
    /**
     * Copy of the flags last sent; it has to be a copy so that in-place updates to flags show up
     * as changes.
     */
    public int[] lastFlags = new int[4];
    //retries left for starting the sensor
    public int startRetries = 10;
    /**
     * Delay in ms between polls; handleData id 4 raises any value below 40 to 40.
     */
    public int pollInterval = 40;
    /**
     * Counted down to zero by decayTask and printed in the sensor log.
     */
    public int timerA = 0;
    public int timerB = 0;
    public int timerC = 0;
    /**
     * Incremented on every decayTask tick (40 ms) and reset when the temperature is read, so the
     * temperature is sampled about once per 25 ticks.
     */
    public int tickCount = 0;
    /**
     * Sign (1 or -1) applied to every gyro rate, saved under key 3.
     */
    public int direction = 1;

    public Runnable startTask = new Runnable()
    {
        @Override
        public void run()
        {
            // onSleep clears handler, so it is read once into a local and checked before use.
            Handler h = handler;
            if (h == null)
            {
                return;
            }
            // Pending copies of this task, pollTask and decayTask are removed first so that
            // repeated starts, such as a stall restart from pollSensor, do not stack duplicate
            // loops.
            h.removeCallbacks(this);
            h.removeCallbacks(pollTask);
            decayHandler.removeCallbacks(decayTask);
            stillCount=0;
            running = initSensor();
            // The decrement comes after the test, so with startRetries at 10 the check passes ten
            // more times and initSensor runs up to 11 times, 600 ms apart. Only onWakeup refills
            // the budget, so restarts after a stall draw on the same count.
            if (!running && startRetries-- > 0)
            {
                h.postDelayed(this, 600);
            }
            else if (running)
            {
                // Polling starts 200 ms after a successful init; decayTask runs on decayHandler,
                // not on the worker thread.
                h.postDelayed(pollTask, 200);
                decayHandler.postDelayed(decayTask, 250);
            }
            // stepTask is scheduled on every start attempt, whether or not it succeeds; onSleep
            // cancels it.
            SyncLocks.writeLock.schedule(stepTask, 0);
        }
    };

    /**
     * handleData id 0 calls this with true to arm calibration and refill the sample countdown; a
     * call with false clears calibrating and also resets the countdown.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        calibrating = enabled;
        calibrationCount = windowSize;
    }

    //compares the speed with the one of the previous run
    public Runnable stepTask = new Runnable()
    {
        @Override
        public void run()
        {
            // When the step count rises, speed 10 to 19 needs a jump of at least 5, 20 to 39 at
            // least 6, 40 to 69 at least 7, 70 to 99 at least 8, and 100 or more at least 5; below
            // 10 the timer is left as it is. When it falls, 6 to 19 needs -5, 20 to 39 needs -6,
            // 40 to 69 needs -7, 70 or more needs -8, and below 6 nothing happens. For example, a
            // previous count of 30 and a speed of 37 give stepDelta 7, which meets the 20 to 39
            // threshold and arms the timer at 25.
            stepDelta = DataState.speed - lastStepCount;
            if (stepDelta > 0)
            {
                if (DataState.speed >= 10)
                {
                    if (DataState.speed< 20&& stepDelta >= 5)
                    {
                        stepBoostTimer = 25;
                    }
                    else if (DataState.speed >= 20 && DataState.speed < 40 && stepDelta >= 6)
                    {
                        stepBoostTimer = 25;
                    }
                    else if (DataState.speed >= 40 && DataState.speed < 70 && stepDelta >= 7)
                    {
                        stepBoostTimer = 25;
                    }
                    else  if (DataState.speed >= 70 && DataState.speed < 100 && stepDelta >= 8)
                    {
                        stepBoostTimer = 25;
                    }
                    else if(DataState.speed >= 100  && stepDelta >= 5 )
                    {
                        stepBoostTimer = 25;
                    }
                }

            }
            else if (stepDelta < 0)
            {
                if (DataState.speed < 6)
                {

                }
                else if (DataState.speed >= 6 && DataState.speed < 20 && stepDelta <= -5)
                {
                    stepBoostTimer = 25;
                }
                else if (DataState.speed >= 20 && DataState.speed < 40 && stepDelta <= -6)
                {
                    stepBoostTimer = 25;
                }
                else if (DataState.speed >= 40 && DataState.speed < 70 && stepDelta <= -7)
                {
                    stepBoostTimer = 25;
                }
                else  if (DataState.speed >= 70 && DataState.speed < 100 && stepDelta <= -8)
                {
                    stepBoostTimer = 25;
                }
                else if (DataState.speed >= 100  && stepDelta <= -8 )
                {
                    stepBoostTimer = 25;
                }

            }
            else
            {
                // An unchanged speed clears the timer at once, so flags[2] drops on the next decay
                // tick.
                stepBoostTimer = 0;
            }
            // lastStepCount is static, so every instance shares this baseline.
            lastStepCount = DataState.speed;
        }
    };

    @Override
    @SuppressLint("NewApi")
    public void onSleep()
    {
        // running is cleared first so a pollTask that is already executing will not repost itself;
        // handler must be non-null here, so this relies on onWakeup having run.
        running = false;
        handler.removeCallbacks(pollTask);
        handler.removeCallbacks(startTask);
        decayHandler.removeCallbacks(decayTask);
        SyncLocks.writeLock.cancel(stepTask);
        if (looper != null)
        {
            // quitSafely (API 18 and up) lets messages that are already due finish before the
            // looper stops; older versions drop all pending messages.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                looper.quitSafely();
            }
            else
            {
                looper.quit();
            }
            // Nulling both makes the next onWakeup build a fresh worker thread.
            looper = null;
            handler = null;
        }
    }

    public Runnable pollTask = new Runnable()
    {
        @Override
        public void run()
        {
            pollSensor();
            // Reposts only while running is true and the worker handler still exists; pollSensor
            // clears running on a stall, which ends this loop until startTask restarts it.
            Handler h = handler;
            if (running && h != null)
            {
                h.postDelayed(pollTask, pollInterval);
            }
        }
    };

    /**
     * A Handler built with no arguments binds to the Looper of the thread that constructs this
     * object, so decayTask runs on that thread and not on Gyro-thread.
     */
    public Handler decayHandler = new Handler();
    public Runnable decayTask = new Runnable()
    {
        @Override
        public void run()
        {
            // Runs every 40 ms: counts each timer down to zero, then sets flags[2] from the step
            // timer, -1 for a rising step count and 1 for a falling one.
            if (timerA > 0)
            {
                --timerA;
            }
            if (timerB > 0)
            {
                --timerB;
            }
            if (timerC > 0)
            {
                --timerC;
            }
            if (stepBoostTimer > 0)
            {
                --stepBoostTimer;
            }

            // The timer is decremented before this test, so a timer armed at 25 holds flags[2] for
            // 24 ticks, about 0.96 s.
            if (stepBoostTimer > 0 && stepDelta >= 1)
            {
                flags[2] = -1;
            }
            else if (stepBoostTimer > 0 && stepDelta <= -1)
            {
                flags[2] = 1;
            }
            else
            {
                flags[2] = 0;
            }
            ++tickCount;
            decayHandler.postDelayed(decayTask, 40);
        }
    };

    public int[] rawInts = new int[3];
    public float[] accelBuffer = new float[6];
    public float[] accelValues = new float[6];
    public float[] lastAccelValues = new float[6];

    /**
     * Number of polls in a row in which neither of the two low status bits was set; 50 in a row
     * trigger a re-init.
     */
    public int stillCount = 0;

    /**
     * Answers data requests by id: 1 sends smoothedValues, 2 rates, 3 averages and 10 the
     * direction, and unknown ids return false. A RemoteException is printed and true is still
     * returned. Ids 1 and 3 send the unrounded arrays, while pollSensor dispatches rounded copies
     * under the same ids.
     */
    @Override
    public boolean handleEvent(int what, Request resp)
    {
        try
        {
            switch(what)
            {
                case 1:
                    resp.dispatchUpdate(what, null, smoothedValues, null);
                    break;
                case 2:
                    resp.dispatchUpdate(what, null, rates, null);
                    break;
                case 3:
                    resp.dispatchUpdate(what, null, averages, null);
                    break;
                case 10:
                    resp.dispatchUpdate(what, new int[]{direction}, null, null);
                    break;
                default:
                    return false;
            }
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean handleData(int what, int[] ints, float[] floats, String[] strings)
    {
        Log.e(logTag,"-------- handleCmd cmdid: "+what+" ints: "+ Arrays.toString(ints));
        // Unknown command ids turn this false; known ids return true even when their ints argument
        // is missing.
        boolean valid = true;
        switch(what)
        {
            case 0:
            {
                setEnabled(true);
                break;
            }
            case 4:
            {
                if (SystemUtil.hasIndex(ints, 0))
                {
                    // Worked clamp: a request of 25 ms becomes 40, and 100 stays 100.
                    pollInterval = (ints[0] < 40 ? 40 : ints[0]);
                }
                break;
            }
            case 10:
            {
                // Acts only when the value differs from the current direction; any value other
                // than 1 maps to -1, so 5 sent while direction is 1 flips it to -1. The new value
                // is passed to SensorController and saved under key 3.
                if (SystemUtil.hasIndex(ints, 0) && ints[0] != direction)
                {
                    direction = (ints[0] == 1 ? 1 : -1);
                    SensorController.getInstance().requestValues(what, direction);
                    sleepWakeRunnable.putInt(3, direction);
                    sleepWakeRunnable.commit(3);
                }
                break;
            }
            default:
            {
                valid = false;
                break;
            }
        }
        return valid;
    }

    /**
     * s is kept as the device label that onWakeup opens.
     */
    public GyroSensor(String s, int mod)
    {
        super(1);
        this.label = s;
        this.registerAccess = new I2cDevice();
    }

    /**
     * Restores saved state, using the current field values as defaults: key 3 holds the direction,
     * key 0 the offsets, key 1 the rate biases in hundredths and key 2 the base angles in
     * ten-thousandths. The restored direction is also passed to SensorController under id 10.
     */
    @Override
    public void setDataHandler(PrefsWorker pref)
    {
        super.setDataHandler(pref);
        direction = pref.getInt(3, direction);
        SensorController.getInstance().requestValues(10, direction);
        offsets = getInts(0, offsets);
        angleRaw = getInts(1, angleRaw);
        for(int idx=0;idx<rates.length;++idx)
        {
            angles[idx] = (float)(angleRaw[idx]/100.f);
        }
        rawOffsets = getInts(2, rawOffsets);
        for(int idx=0;idx<baseAngles.length;++idx)
        {
            baseAngles[idx] = (float)(rawOffsets[idx]/10000.0f);
        }
    }

    @Override
    public void onWakeup()
    {
        // The device is opened on every wakeup and the retry budget is refilled; a new worker
        // thread is created only after onSleep has cleared the previous one.
        registerAccess.openDevice(label);
        startRetries = 10;
        if (looper == null)
        {
            HandlerThread ht = new HandlerThread("Gyro-thread");
            ht.setPriority(Thread.NORM_PRIORITY);
            ht.start();
            looper = ht.getLooper();
            handler = new Handler(looper);
        }
        // startTask runs on the worker thread, so the register traffic of initSensor and the
        // polling stay off the caller's thread.
        handler.post(startTask);
    }

    public boolean initSensor()
    {
        // Configures the device with read-modify-write steps and returns false as soon as any
        // write reports a negative result; statusReg keeps register 15 as it was before any write.
        statusReg = readReg(15);
        if (writeRegs(18, readReg(18) | 1) < 0)
        {
            return false;
        }
        {
            // Sets bit 0 of register 18, then waits up to 20 × 5 ms = 100 ms for the device to
            // clear it; if the bit is still set after that, setup goes on anyway.
            int tries = 20;
            while ((tries-- > 0) && ((readReg(18) & 1) != 0))
            {
                SystemUtil.sleep(5);
            }
        }
        // The mask 0xBF clears only bit 6 of register 18.
        if (writeRegs(18, readReg(18) & 0xBF) < 0)
        {
            return false;
        }
        // Registers 0x10 and 0x11 keep their low nibble and get 0x1 in the high nibble; then 0x10
        // loses bits 2 and 3 (0xF3), and 0x11 loses bits 1 to 3 before bit 1 is set again (0xF1 |
        // 2). readReg(16) reads the same register as 0x10.
        if (writeRegs(0x10, (readReg(16) & 0xF) | 0x10) < 0)
        {
            return false;
        }
        else if (writeRegs(0x11, (readReg(0x11) & 0xF) | 0x10) < 0)
        {
            return false;
        }
        else if (writeRegs(0x10, readReg(0x10) & 0xF3) < 0)
        {
            return false;
        }
        else if (writeRegs(0x11, ((readReg(0x11) & 0xF1) | 2)) < 0)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Exponential moving average of each offset-corrected channel, in rawInts/100 units;
     * handleEvent id 1 returns it.
     */
    public float[] smoothedValues = new float[3];
    /**
     * Per-channel zero offsets in rawInts units, set by calibration and saved under key 0.
     */
    public int[] offsets = {0, 0, 0};
    /**
     * Per-channel residual of the latest sample against smoothedValues.
     */
    public float[] averages = new float[3];
    /**
     * One slot per channel, and sampleIndex wraps at 1, so the average of each row is just the
     * latest residual.
     */
    public float[][] deltaBuffers = new float[3][1];
    /**
     * Weight kept from the previous smoothed value; at 0.8 each new sample contributes 20 percent.
     */
    public float smoothFactor = 0.8f;
    public int sampleIndex = 0;
    public int spareIndex = 0;
    public int[] lastCounts = new int[3];
    public int statusReg = 0;
    public final int mode = 1;

    /**
     * Arithmetic mean; null or empty input gives 0.
     */
    public float average(float[] values)
    {
        float total = 0.0f;
        final int count = ((values == null) ? 0 : values.length);
        if (count > 0)
        {
            for(float next : values)
            {
                total += next;
            }
            total /= count;
        }
        return total;
    }

    /**
     * smoothedValues rounded half up to 3 decimals and averages rounded to 2, dispatched under ids
     * 1 and 3.
     */
    public float[] smoothedRounded = new float[3];
    public float[] roundedAverages = new float[3];
    /**
     * Sliding windows of 5 and 3 samples of roundedAverages × 100 per channel; row 1 of
     * shortHistory feeds the tilt level.
     */
    public float [][] longHistory = new float[3][5];
    public float [][] shortHistory = new float[3][3];
    public float[] spareAngles = new float[3];
    public float[][] spareMatrix = new float[3][4];
    public int[] spareCounts = new int[3];
    public int[] spareOffsets = new int[3];

    /**
     * Row 0 holds the last three tilt sums used for flags[3].
     */
    public float[][] angleHistory = new float[3][3];

    public int[] defaultOffsets = {13, -73, 70};

    public float[] spareVector = new float[3];
    public float[] scaledRaw = new float[3];

    public float spareScale = 1.0f;
    public float spareOffset = 0.0f;
    public float spareA = 0.0f;
    public float spareB = 0.0f;
    public float spareC = 0.0f;
    public float spareD = 0.0f;
    public float spareE = 0.0f;
    public final float[] spareSlots = new float[4];


    /**
     * Applied to the output of toGyroRate: 1000 counts give 4.375 × 1000 / 1000 = 4.375.
     */
    public final float scale = (1.0f / 1000.0f);
    public final float[] spareBuffer = null;
    @android.annotation.SuppressLint("NewApi")
    public int spareCount = 0;
    public float[] spareArray = null;
    public int[] spareInts = new int[3];
    /**
     * Start value far below anything toTemperature can return (about -103 to 153), so the first
     * reading always differs and is dispatched.
     */
    public float temperature = -10000.0F;

    /**
     * Runs on the worker thread once per pollInterval. It reads status register 0x1E, checks for a
     * stall, handles each block whose ready bit is set, and at the end sends flags, medians and
     * rounded accelValues only when they changed since the last send. The acceleration block runs
     * before the gyro block, so calibration and the logs see rates from the previous gyro read.
     */
    public void pollSensor()
    {
        if (!running)
        {
            return;
        }
        int status = readReg(0x1E);
        if ((status & 3) !=0)
        {
            stillCount=0;
        }
        else
        {
            stillCount++;
        }
        Handler h = handler;
        // 50 idle polls (about 2 s at the 40 ms default) count as a stall: polling stops and
        // startTask reruns initSensor 100 ms later. The rest of this call still runs, but bits 0
        // and 1 are clear at that point.
        if(stillCount>=50 && h != null)
        {
            h.removeCallbacks(pollTask);
            running=false;
            h.postDelayed(startTask, 100);
        }
        if ((status & 1) != 0)
        {
            // Six values starting at register 40, two per channel; the first argument is the
            // count, as readReg passes 1 in that place.
            int[] ints=readRegs(6,40);
            int[] countsAdc=new int[3];
            for (int idx = 0; idx < rawInts.length; ++idx)
            {
                // pack2 gets the byte at 2·idx+1 before the byte at 2·idx; signedValue then treats
                // bit 15 of the result as the sign.
                int value=SystemUtil.pack2(ints[idx*2+1],ints[idx*2+0]);
                // toAccel scales by 61/1000, so a count of 16384 gives 999, and the clamp keeps
                // the value within ±2000.
                rawInts[idx] = Math.max(-2000,Math.min((int) Math.round((toAccel(signedValue(value)))),2000));
                scaledRaw[idx]=(float)(rawInts[idx])/1000.0F;
                // The value is offset-corrected, clamped again and divided by 100: raw 550 with
                // offset 50 gives adj 5.0, and from a smoothed value of 0 that gives
                // smoothedValues 0.2 × 5 = 1.0 and a residual of 4.0.
                int v = Math.max(-2000, Math.min(rawInts[idx] - offsets[idx], 2000));
                float adj = (float)v / 100.0f ;
                countsAdc[idx]=rawInts[idx];

                smoothedValues[idx] = (smoothFactor * smoothedValues[idx]) + ((1.0f - smoothFactor) * adj);
                deltaBuffers[idx][sampleIndex] = (adj - smoothedValues[idx]);
            }
            averages[0] = average(deltaBuffers[0]);
            averages[1] = average(deltaBuffers[1]);
            averages[2] = average(deltaBuffers[2]);
            // Inclination of each axis against the plane of the other two; the /1000 cancels out
            // in the ratio. If the other two axes are both zero, the quotient is infinite and atan
            // gives ±90; if all three are zero, the result is NaN.
            float pitchVal=(float)Math.toDegrees(Math.atan((rawInts[0]/1000.0f)/Math.sqrt(Math.pow((rawInts[1]/1000.0f),2)+Math.pow((rawInts[2]/1000.0f),2))));
            float rollVal =(float)Math.toDegrees(Math.atan((rawInts[1]/1000.0f)/Math.sqrt(Math.pow((rawInts[2]/1000.0f),2)+Math.pow((rawInts[0]/1000.0f),2))));
            float yawVal  =(float)Math.toDegrees(Math.atan((rawInts[2]/1000.0f)/Math.sqrt(Math.pow((rawInts[0]/1000.0f),2)+Math.pow((rawInts[1]/1000.0f),2))));
            // The sign of another axis picks the quadrant so each angle covers a full turn: with x
            // = 500, y = 500 and z = 0, pitchVal is 45 and y > 0 gives 135; with x = -500 the
            // result is -135, wrapped to 225. Axis 1 uses the sign of z, and axis 2 again the sign
            // of y.
            if(rawInts[1]>0)
            {
                if(pitchVal>0)
                {
                    tiltAngles[0]=180-pitchVal;
                }
                else
                {
                    tiltAngles[0]=(-180)-pitchVal;
                }
            }
            else
            {
                tiltAngles[0]=pitchVal;
            }
            if(tiltAngles[0]<0)
            {
                tiltAngles[0]=360+tiltAngles[0];
            }
            if(rawInts[2]<0)
            {
                if(rollVal>0)
                {
                    tiltAngles[1]=180-rollVal;
                }
                else
                {
                    tiltAngles[1]=(-180)-rollVal;
                }
            }
            else
            {
                tiltAngles[1]=rollVal;
            }
            if(tiltAngles[1]<0)
            {
                tiltAngles[1]=360+tiltAngles[1];
            }
            if(rawInts[1]>0)
            {
                if(yawVal>0)
                {
                    tiltAngles[2]=180-yawVal;
                }
                else
                {
                    tiltAngles[2]=-180-yawVal;
                }
            }
            else
            {
                tiltAngles[2]=yawVal;
            }
            if(tiltAngles[2]<0)
            {
                tiltAngles[2]=360+tiltAngles[2];
            }
            float[] floats=new float[3];
            for(int idx=0;idx<tiltAngles.length;++idx)
            {
                // Subtracts the calibrated base and wraps into (-180, 180]: tilt 10 with base 350
                // gives -340 and then 20; tilt 350 with base 10 gives 340 and then -20.
                floats[idx]=tiltAngles[idx] - baseAngles[idx];
                if(floats[idx]<0)
                {
                    floats[idx]=360+floats[idx];
                }
                if(floats[idx]>360)
                {
                    floats[idx]=360;
                }
                if(floats[idx]>180)
                {
                    floats[idx]=floats[idx]-360;
                }
            }
            float delta_yaw_f=floats[0];
            float delta_roll_f=floats[1];
            float delta_pitch_f=floats[2];
            deltaAngles[0]=floats[0];
            deltaAngles[1]=floats[1];
            deltaAngles[2]=floats[2];


            // Five-sample window of deltaAngles[2]; the oldest value drops out.
            for(int idx =0; idx<historyY.length-1;++idx)
            {
                historyY[idx]=historyY[idx+1];
            }
            historyY[historyY.length - 1]=deltaAngles[2];
            for(int idx=0;idx<historyY.length;++idx)
            {
                sortedY[idx]=historyY[idx];
            }
            // Bubble sort in ascending order on the copy, so historyY keeps its time order.
            for(int idx=0;idx<sortedY.length;++idx)
            {
                for(int idy=sortedY.length-1;idy>idx;--idy)
                {
                    if(sortedY[idy]<sortedY[idy-1])
                    {
                        float temp=sortedY[idy-1];
                        sortedY[idy-1]=sortedY[idy];
                        sortedY[idy]=temp;
                    }
                }
            }

            // Taking the middle three of five drops the smallest and largest: sorted {-3, 1, 2, 4,
            // 5} averages 1, 2 and 4 to 2.33, which is above 2, so flags[0] becomes 1.
            for(int idx=0;idx<medianBuffers[2].length;++idx)
            {
                medianBuffers[2][idx]=sortedY[idx+1];
            }
            medians[2]=average(medianBuffers[2]);
            if(medians[2]>2.0)
            {
                flags[0]=1;
            }
            else if(medians[2]<-2.0)
            {
                flags[0]=-1;
            }
            else
            {
                flags[0]=0;
            }
            // The same trimmed-mean window for deltaAngles[0], feeding medians[0]; this path sets
            // no flag.
            for(int idx =0; idx<historyX.length-1;++idx)
            {
                historyX[idx]=historyX[idx+1];
            }
            historyX[historyX.length - 1]=deltaAngles[0];
            for(int idx=0;idx<historyX.length;++idx)
            {
                sortedX[idx]=historyX[idx];
            }
            for(int idx=0;idx<sortedX.length;++idx)
            {
                for(int idy=sortedX.length-1;idy>idx;--idy)
                {
                    if(sortedX[idy]<sortedX[idy-1])
                    {
                        float temp=sortedX[idy-1];
                        sortedX[idy-1]=sortedX[idy];
                        sortedX[idy]=temp;
                    }
                }
            }
            for(int idx=0;idx<medianBuffers[2].length;++idx)
            {
                medianBuffers[0][idx]=sortedX[idx+1];
            }
            medians[0]=average(medianBuffers[0]);
            if (calibrating)
            {
                // The countdown reaches -1 on the sixteenth sample after arming. The offsets take
                // the current clamped reading, with 1000 taken off channel 2, so at the same pose
                // that channel reads 1000 after correction.
                if (--calibrationCount < 0)
                {
                    calibrating = false;
                    offsets[0] = countsAdc[0] - 0 ;// ch 0
                    offsets[1] = countsAdc[1] - 0 ;// ch 1
                    offsets[2] = countsAdc[2] - 1000 ;// ch 2 minus 1g
                    sleepWakeRunnable.putInts(0, offsets);
                    sleepWakeRunnable.commit(0);
                    // Base angles are the plain mean of the 15 stored tilt angles, saved as
                    // ten-thousandths.
                    for(int idx=0;idx<baseAngles.length;++idx)
                    {
                        baseAngles[idx]=average(calibGyro[idx]);
                        rawOffsets[idx]=(int)(baseAngles[idx] * 10000.0f);
                    }
                    sleepWakeRunnable.putInts(2, rawOffsets);
                    sleepWakeRunnable.commit(2);
                    // Rate biases are the mean of the 15 stored rates, saved as hundredths and
                    // truncated toward zero by the int cast.
                    for(int idx=0;idx<rates.length;++idx)
                    {
                        angles[idx]=average(calibAccel[idx]);
                        angleRaw[idx]=(int)(angles[idx]*100.0f);
                    }
                    sleepWakeRunnable.putInts(1, angleRaw);
                    sleepWakeRunnable.commit(1);
                }
                else
                {
                        // Samples fill index 14 down to 0 as the countdown falls.
                        calibAccel[0][calibrationCount]=rates[0];
                        calibAccel[1][calibrationCount]=rates[1];
                        calibAccel[2][calibrationCount]=rates[2];

                        calibGyro[0][calibrationCount]=tiltAngles[0];
                        calibGyro[1][calibrationCount]=tiltAngles[1];
                        calibGyro[2][calibrationCount]=tiltAngles[2];
                }
            }
            // Each deltaBuffers row has one slot, so the index always returns to 0.
            if (++sampleIndex >= 1)
            {
                sampleIndex = 0;
            }
            // countsAdc is a fresh array on each poll, so lastCounts can keep this sample without
            // a copy.
            lastCounts = countsAdc;
            for(int idx=0;idx<smoothedRounded.length;++idx)
            {
                // new BigDecimal(float) takes the exact binary value before rounding half up.
                smoothedRounded[idx]=new BigDecimal(smoothedValues[idx]).setScale(3,BigDecimal.ROUND_HALF_UP).floatValue();
                roundedAverages[idx]=new BigDecimal(averages[idx]).setScale(2,BigDecimal.ROUND_HALF_UP).floatValue();
                for (int idy = 0; idy < longHistory[idx].length-1; idy++)
                {
                    longHistory[idx][idy] = longHistory[idx][idy+1];
                }
                longHistory[idx][longHistory[idx].length-1] = roundedAverages[idx]*100.0f;
                for (int idy = 0; idy < shortHistory[idx].length-1; idy++)
                {
                    shortHistory[idx][idy] = shortHistory[idx][idy+1];
                }
                shortHistory[idx][shortHistory[idx].length-1] = roundedAverages[idx]*100.0f;
            }

            {
                // tilt is the sum of the absolute values of the last two channel-1 residuals ×
                // 100.
                float tilt = 0.0f;
                if (shortHistory[1][2] > 0)
                {
                    tilt += shortHistory[1][2];
                }
                else
                {
                    tilt -= shortHistory[1][2];
                }
                if (shortHistory[1][1] > 0)
                {
                    tilt += shortHistory[1][1];
                }
                else
                {
                    tilt -= shortHistory[1][1];
                }
                angleHistory[0][0] = angleHistory[0][1];
                angleHistory[0][1] = angleHistory[0][2];
                angleHistory[0][2] = tilt;
                // The level is the highest threshold that both the previous and the current tilt
                // sum exceed: sums of 120 and then 300 both exceed 100 but not 270, so flags[3]
                // becomes 2; a single spike never raises the level.
                if((angleHistory[0][1]>tiltThresholds[3])&&(angleHistory[0][2]>tiltThresholds[3]))
                {
                    flags[3]=4;
                }
                else if((angleHistory[0][1]>tiltThresholds[2])&&(angleHistory[0][2]>tiltThresholds[2]))
                {
                    flags[3]=3;
                }
                else if((angleHistory[0][1]>tiltThresholds[1])&&(angleHistory[0][2]>tiltThresholds[1]))
                {
                    flags[3]=2;
                }
                else if((angleHistory[0][1]>tiltThresholds[0])&&(angleHistory[0][2]>tiltThresholds[0]))
                {
                    flags[3]=1;
                }
                else
                    {
                    flags[3]=0;
                }
            }


            SensorController.getInstance().dispatchUpdate(1, null, smoothedRounded, null);
            SensorController.getInstance().dispatchUpdate(3, null, roundedAverages, null);
            {
                // The nine log branches below differ only in their labels: flags[1] -1 is labelled
                // a left turn and 1 a right turn, and flags[2] -1 is labelled accelerating and 1
                // decelerating.
                float ooooPtchAngle=(float)(angleHistory[1][2]);
                float ooooYawAngle=(float)(angleHistory[0][2]);
                if(flags[1] == -1)
                {
                    if(flags[2] == -1)
                    {
                        LogFacade.getLogger().log(LogType.SENSOR,java.lang.String.format("上下坡角度: %3.2f,  %4.2f,  %4.2f, 结果：%4d，%4d，%4d，%4d  左转  ,加速中！！！tim:%3d,%3d,%3d,转角：%3.2f,ACCSUM:%4d,%4d,spd:%3d,%3d,T:%3.2f", deltaAngles[2], medians[2], medians[0], flags[0], flags[1], flags[2], flags[3], timerB, timerA, timerC, accelValues[accelValues.length - 1],(int) ooooPtchAngle,(int)ooooYawAngle, DataState.speed,(int)stepDelta,temperature));
                    }
                    else if(flags[2] == 1)
                    {
                        LogFacade.getLogger().log(LogType.SENSOR,java.lang.String.format("上下坡角度: %3.2f,  %4.2f,  %4.2f, 结果：%4d，%4d，%4d，%4d  左转  ,减速中！！！tim:%3d,%3d,%3d,转角：%3.2f,ACCSUM:%4d,%4d,spd:%3d,%3d,T:%3.2f", deltaAngles[2], medians[2], medians[0], flags[0], flags[1], flags[2], flags[3], timerB, timerA, timerC, accelValues[accelValues.length - 1],(int) ooooPtchAngle,(int)ooooYawAngle, DataState.speed,(int)stepDelta,temperature));
                    }
                    else
                        {
                        LogFacade.getLogger().log(LogType.SENSOR,java.lang.String.format("上下坡角度: %3.2f,  %4.2f,  %4.2f, 结果：%4d，%4d，%4d，%4d  左转  ,---------tim:%3d,%3d,%3d,转角：%3.2f,ACCSUM:%4d,%4d,spd:%3d,%3d,T:%3.2f", deltaAngles[2], medians[2], medians[0], flags[0], flags[1], flags[2], flags[3], timerB, timerA, timerC, accelValues[accelValues.length - 1],(int)ooooPtchAngle,(int)ooooYawAngle, DataState.speed,(int)stepDelta,temperature));
                    }
                }
                else if (flags[1] == 1)
                {
                    if(flags[2] == -1)
                    {
                        LogFacade.getLogger().log(LogType.SENSOR,java.lang.String.format("上下坡角度: %3.2f,  %4.2f,  %4.2f, 结果：%4d，%4d，%4d，%4d  右转  ,加速中！！！tim:%3d,%3d,%3d,转角：%3.2f,ACCSUM:%4d,%4d,spd:%3d,%3d,T:%3.2f",  deltaAngles[2], medians[2], medians[0], flags[0], flags[1], flags[2], flags[3], timerB, timerA, timerC, accelValues[accelValues.length - 1],(int)ooooPtchAngle,(int)ooooYawAngle, DataState.speed,(int)stepDelta,temperature));
                    }
                    else if(flags[2] == 1)
                    {
                        LogFacade.getLogger().log(LogType.SENSOR,java.lang.String.format("上下坡角度: %3.2f,  %4.2f,  %4.2f, 结果：%4d，%4d，%4d，%4d  右转  ,减速中！！！tim:%3d,%3d,%3d,转角：%3.2f,ACCSUM:%4d,%4d,spd:%3d,%3d,T:%3.2f",  deltaAngles[2], medians[2], medians[0], flags[0], flags[1], flags[2], flags[3], timerB, timerA, timerC, accelValues[accelValues.length - 1],(int)ooooPtchAngle,(int)ooooYawAngle, DataState.speed,(int)stepDelta,temperature));
                    }
                    else
                        {
                        LogFacade.getLogger().log(LogType.SENSOR,java.lang.String.format("上下坡角度: %3.2f,  %4.2f,  %4.2f, 结果：%4d，%4d，%4d，%4d  右转  ,--------tim:%3d,%3d,%3d,转角：%3.2f,ACCSUM:%4d,%4d,spd:%3d,%3d,T:%3.2f",  deltaAngles[2], medians[2], medians[0], flags[0], flags[1], flags[2], flags[3], timerB, timerA, timerC, accelValues[accelValues.length - 1],(int)ooooPtchAngle,(int)ooooYawAngle, DataState.speed,(int)stepDelta,temperature));
                    }
                }
                else
                {
                    if(flags[2] == -1)
                    {
                        LogFacade.getLogger().log(LogType.SENSOR,java.lang.String.format("上下坡角度: %3.2f,  %4.2f,  %4.2f, 结果：%4d，%4d，%4d，%4d -----,加速中！！！tim:%3d,%3d,%3d,转角：%3.2f,ACCSUM:%4d,%4d,spd:%3d,%3d,T:%3.2f", deltaAngles[2], medians[2], medians[0], flags[0], flags[1], flags[2], flags[3], timerB, timerA, timerC, accelValues[accelValues.length-1],(int)ooooPtchAngle,(int)ooooYawAngle, DataState.speed,(int)stepDelta,temperature));
                    }
                    else if(flags[2] == 1)
                    {
                        LogFacade.getLogger().log(LogType.SENSOR,java.lang.String.format("上下坡角度: %3.2f,  %4.2f,  %4.2f, 结果：%4d，%4d，%4d，%4d -----,减速中！！！tim:%3d,%3d,%3d,转角：%3.2f,ACCSUM:%4d,%4d,spd:%3d,%3d,T:%3.2f", deltaAngles[2], medians[2], medians[0], flags[0], flags[1], flags[2], flags[3], timerB, timerA, timerC, accelValues[accelValues.length-1],(int)ooooPtchAngle,(int)ooooYawAngle, DataState.speed,(int)stepDelta,temperature));
                    }
                    else
                        {
                        LogFacade.getLogger().log(LogType.SENSOR,java.lang.String.format("上下坡角度: %3.2f,  %4.2f,  %4.2f, 结果：%4d，%4d，%4d，%4d------,--------tim:%3d,%3d,%3d,转角：%3.2f,ACCSUM:%4d,%4d,spd:%3d,%3d,T:%3.2f", deltaAngles[2], medians[2], medians[0], flags[0], flags[1], flags[2], flags[3], timerB, timerA, timerC, accelValues[accelValues.length-1],(int)ooooPtchAngle,(int)ooooYawAngle, DataState.speed,(int)stepDelta,temperature));
                    }
                }
            }

        }
        // Gyro block: six values from register 34, combined and sign-converted the same way as
        // above.
        if ((status & 2) != 0)
        {
            int[] ints=readRegs(6,34);
            int[] countsAdc=new int[3];
            for (int idx = 0; idx < rawInts.length; ++idx)
            {
                int value=SystemUtil.pack2(ints[idx*2+1],ints[idx*2+0]);
                countsAdc[idx] = signedValue(value);
            }
            {
                // Worked rate: a count of 1000 gives 4.375 × 1000 × 0.001 = 4.375, which is then
                // multiplied by direction.
                float[] tempRates={(toGyroRate(countsAdc[0]) * scale), (toGyroRate(countsAdc[1]) * scale), (toGyroRate(countsAdc[2]) * scale)};
                rates[0]=tempRates[0] * direction;
                rates[1]=tempRates[1] * direction;
                rates[2]=tempRates[2] * direction;
                // Deviation from the calibrated bias; flags[1] is 1 above 5, -1 below -5 and 0 in
                // between, and only channel 1 decides it.
                accelValues[0]=(rates[0]-angles[0]);
                accelValues[accelValues.length-1]=(rates[1]-angles[1]);
                {
                    if(accelValues[accelValues.length-1]>5)
                    {
                        flags[1]=1;
                    }
                    else if(accelValues[accelValues.length-1]<(-5))
                    {
                        flags[1]=-1;
                    }
                    else
                        {
                        flags[1]=0;
                    }
                }
            }
        }

        // The temperature is read only when its ready bit is set and at least 25 decay ticks have
        // passed; tickCount keeps growing until then.
        if ((status & 4) != 0 && (tickCount >= 25))
        {
            tickCount = 0;
            int[] ints=readRegs(2,32);
            int value=SystemUtil.pack2(ints[1],ints[0]);
            {
                // Only a changed temperature is dispatched, under id 8.
                float temp = toTemperature(signedValue(value));
                if (temp != temperature)
                {
                    temperature = temp;
                    SensorController.getInstance().dispatchUpdate(8, null, new float[]{temperature} , null);
                }
            }
        }
        // Each of the three sends below compares against a private copy, so arrays updated in
        // place are seen as changed and the receiver gets a snapshot.
        if (!Arrays.equals(lastFlags,flags))
        {
            lastFlags=Arrays.copyOf(flags,flags.length);
            SensorController.getInstance().requestValues(5, lastFlags);
        }
        if (!Arrays.equals(lastMedians,medians))
        {
            lastMedians=Arrays.copyOf(medians,medians.length);
            SensorController.getInstance().dispatchUpdate(9, null, lastMedians, null);
        }
        // accelValues are rounded to 2 decimals before the compare, so changes below 0.005 do not
        // trigger an update under id 6.
        float floats[] = new float[accelValues.length];
        for (int index = 0; index < accelValues.length; index++) {
            floats[index] = new BigDecimal(accelValues[index]).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        }
        if(!Arrays.equals(floats, lastAccelValues))
        {
            lastAccelValues = Arrays.copyOf(floats, floats.length);
            SensorController.getInstance().dispatchUpdate(6, null, lastAccelValues, null);
        }
    }

    /**
     * Reads through registerAccess at this device's address; readReg passes 1 as the first
     * argument and the register as the trailing value, and pollSensor passes 6 or 2 with a start
     * register.
     */
    public int[] readRegs(int startReg, int... counts)
    {
        return registerAccess.readRegs(startReg, address, false, counts);
    }

    public int readReg(int reg)
    {
        return readRegs(1, reg)[0];
    }

    //16-bit two's complement value to a signed int
    public int signedValue(int in)
    {
        // At the edge of the range, 0x8000 gives -32768 and 0x7FFF stays 32767.
        int sign = (((0x8000 & in) != 0) ? -1 : 1);
        // Manual two's complement. When bit 15 is set, the magnitude is ~((low 16 bits) - 1)
        // masked to 16 bits, so 0xFFFF gives -1 and 0xFFFE gives -2. Values with bit 15 clear pass
        // through unchanged.
        int value = ((sign == 1) ? in : (sign * (~(((in & 0xFFFF) - 1)) & 0xFFFF)));
        String.format("%04X", in);
        return value;
    }

    /**
     * Returns the writer's result, or -1 when there is no registerAccess; initSensor treats any
     * negative result as a failure.
     */
    public int writeRegs(int regAddr, int... values)
    {
        return ((registerAccess != null) ? registerAccess.writeRegs(address, new int[]{regAddr}, values) : -1);
    }

    /**
     * A signed count divided by 256, plus 25: 512 gives 27.0 and -256 gives 24.0.
     */
    public float toTemperature(float adj)
    {
        return 25.0f + ( adj / 256.0f);
    }

    /**
     * 4.375 per count; pollSensor then applies scale, which gives 0.004375 per count in rates.
     */
    public float toGyroRate(float adj)
    {
        return (4.375f * adj);
    }

    /**
     * 61/1000 per count; a count of 1000 gives 61.0.
     */
    public float toAccel(float adj)
    {
        return (61.0f * adj) / 1000.f;
    }
    /**
     * Ascending cut points for flags[3]; the array is static and not final, so every instance
     * shares it and any code can reassign it.
     */
    public static int[] tiltThresholds = {40, 100, 270, 540};
    /**
     * Ticks left during which decayTask keeps flags[2] set; stepTask arms it at 25 or clears it,
     * and decayTask counts it down.
     */
    public static int stepBoostTimer = 0;
    /**
     * Speed change between the last two stepTask runs; its sign picks the value of flags[2].
     */
    public static int stepDelta = 0;
    public static int lastStepCount = 0;
}
