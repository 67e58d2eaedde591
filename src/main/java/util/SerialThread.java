/*
 * Runs one background reader: the loop calls read() on the port, hands each result to the
 * receiver, and reads again with no delay. set and setReceiver install the endpoints and launch
 * the thread once both exist. reset and pause stop reading for a while, and quit ends the loop for
 * good. All waits and wake-ups use the thread object's own monitor.
 */
package util;

import android.util.Log;

import java.nio.charset.StandardCharsets;

/**
 * Loops reading from the port and passing each result to the listener. While the port or listener
 * is null, or reading is paused, it waits on its own monitor until notified.
 */
public class SerialThread extends Thread {

    public boolean running;
    public boolean paused;
    public ByteSink serialPort;
    public IReceiver dataListener;

    public void pause(boolean paused) {
        this.paused = paused;
        // Only resuming wakes the thread. Pausing takes effect at the next loop check, after any
        // read already in progress.
        if (!paused) {
            synchronized (this) {
                notify();
            }
        }
    }

    public SerialThread() {
        // running starts true, so the loop begins as soon as start() launches the thread.
        running = true;
    }

    public synchronized void quit() {
        // notify wakes a waiting loop so it sees running false and exits; a read() already under
        // way must return first.
        running = false;
        notify();
    }

    /**
     * No notify is needed here: the loop finds the null fields on its next pass and waits.
     */
    public synchronized void reset() {
        serialPort = null;
        dataListener = null;
    }

    public synchronized void set(ByteSink serialPort, IReceiver dataListener) {
        this.serialPort = serialPort;
        this.dataListener = dataListener;
        // start() launches the thread only when it is not already alive and both port and listener
        // are set.
        start();
        notify();
    }

    public synchronized void setReceiver(IReceiver dataListener) {
        this.dataListener = dataListener;
        // With no port set yet, this only stores the receiver and the thread stays unlaunched.
        start();
        notify();
    }

    @Override
    public void run() {
        while (running) {
            // Fields are copied to locals so that if reset() nulls them mid-iteration,
            // the read and callback still get non-null references.
            ByteSink sp = serialPort;
            IReceiver dl = dataListener;
            if (sp != null && dl != null && !paused) {
                if (sp.isDebugEnabled()) {
                    Log.e("Serial", "perform read !!");
                }
                byte[] bytes = sp.read();
                if (sp.isDebugEnabled()) {
                    Log.e("Serial", " received data : " + (bytes != null && bytes.length > 0 ? new String(bytes, StandardCharsets.UTF_8) : "empty!!"));
                }
                // The listener may receive null or an empty array, as returned by read().
                dl.onReceive(bytes);
            } else {
                synchronized (this) {
                    try {
                        // The condition is checked again under the lock because set, setReceiver
                        // and quit change state and notify while holding it, so a wake-up that
                        // came after the unlocked check is not missed.
                        if (running && (serialPort == null || dataListener == null || paused)) {
                            wait();
                        }
                    } catch (InterruptedException e) {
                        Log.e("Serial", "InterruptedException");
                    } catch (Exception e) {
                        Log.e("Serial", "Exception : " + e.getClass().getSimpleName());
                    }
                }
            }
        }
    }

    @Override
    public synchronized void start() {
        if (!isAlive() && serialPort != null && dataListener != null) {
            super.start();
        }
    }
}
