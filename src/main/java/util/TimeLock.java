/*
 * A timeout check on elapsedRealtime. unlock reports whether timeoutMs has passed since the last
 * reset, and unlike TickLock it never restarts the timer.
 */
package util;

import android.os.SystemClock;

public class TimeLock {
    public long startTime;
    /**
     * Updated by every unlock call.
     */
    public long lastCheckTime;

    public void reset() {
        this.startTime = SystemClock.elapsedRealtime();
    }

    /**
     * After resetToZero, unlock measures from boot and is true for any timeout up to the uptime.
     */
    public void resetToZero() {
        startTime = 0;
    }

    public boolean unlock(int timeoutMs) {
        this.lastCheckTime = SystemClock.elapsedRealtime();
        return this.lastCheckTime - this.startTime >= timeoutMs;
    }
}
