/*
 * Updates the shared power and frequency, notifies slot listeners and the cache, then programs a
 * chip through write in a timed chain of three runnables on KeepAliveHandler, run 150 ms, then 50
 * ms, then 50 ms apart. Calls that arrive before the first runnable starts collapse into one pass,
 * and that pass reads the latest ModuleState values.
 */
package emitter;

import android.util.Log;

import app.control2.ModelConfig;
import app.util.I2cDevice;
import app.util.KeepAliveHandler;
import app.util.ModuleCallbackList;
import app.util.PrefIntStringCache;

public class ModuleEmitter implements Emitter {

    public boolean scheduled;
    public int freqHi, freqLo;
    public PrefIntStringCache logger = new PrefIntStringCache(getClass().getName(), 2);
    public I2cDevice buffer = new I2cDevice();

    // 寄存器写入，当前为空实现
    public final void write(int register, int value) {
    }

    @Override
    public void start() {
        if (ModelConfig.getChipCode() == 0x4) {
            buffer.openDevice("/dev/i2c-4");
        }
        logger.register();
    }

    @Override
    public void stop() {
        logger.release();
        buffer.close();
    }

    @Override
    public void setFrequency(int freq) {

        if (ModuleState.frequency != freq) {
            ModuleState.frequency = freq;
            ModuleCallbackList.dispatchInt(ModuleState.slots, 1, freq);
            Log.d("wch","ModuleEmitter U_FREQ value = "+ModuleState.frequency);
            logger.setCachedInt(0, freq);
        }

        // The scheduled flag keeps at most one freqRunnable pending; it is cleared when the
        // runnable starts, so a call after that queues a new pass.
        if (!scheduled) {
            synchronized (freqRunnable) {
                if (!scheduled) {
                    scheduled = true;
                    KeepAliveHandler.getInstance().postDelayed(freqRunnable, 150);
                }
            }
        }
    }

    @Override
    public void setPower(int onState) {

        if (ModuleState.onState != onState) {
            ModuleState.onState = onState;
            ModuleCallbackList.dispatchInt(ModuleState.slots, 0, onState);
            Log.d("wch","ModuleEmitter U_ON value = "+ModuleState.onState);
            logger.setCachedInt(1, onState);
        }

        // Reruns the frequency path so that a power change schedules a pass even when the
        // frequency is unchanged.
        setFrequency(ModuleState.frequency);

    }

    public Runnable freqRunnable = new Runnable() {
        @Override
        public synchronized void run() {
            scheduled = false;

            // With power 0 the chain stops after one write, so initRunnable and resetRunnable
            // never run.
            if (ModuleState.onState == 0) {
                write(0x00, 0x01);
                return;
            }
            // Example: the default 17500 gives (17500 - 7600) / 5 = 1980, so freqHi = (1980 >> 8)
            // & 3 = 3 and freqLo = 1980 & 0xFF = 188; resetRunnable writes both later.
            int freqValue = (ModuleState.frequency - 7600) / 5;
            freqHi = (freqValue >> 8) & 0x03;
            freqLo = freqValue & 0xFF;
            write(0x00, 0x80 | freqHi);
            KeepAliveHandler.getInstance().postDelayed(initRunnable, 50);

        }

    };

    public Runnable initRunnable = new Runnable() {
        @Override
        public void run() {

            write(0x03, 0x10);
            write(0x04, 0x21);
            write(0x00, 0x41);
            write(0x00, 0x01);
            KeepAliveHandler.getInstance().postDelayed(resetRunnable, 50);

        }


    };

    public Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            write(0x18, 0xE4);
            write(0x1B, 0xF0);
            write(0x01, freqLo);
            write(0x02, 0xB9);
            write(0x00, 0x20 | freqHi);
        }
    };



}
