package app.util;

import android.os.SystemClock;

public class ElapsedTimeout {
    public long startTime;
    public long lastCheckTime;

    public void start() {
        this.startTime = SystemClock.elapsedRealtime();
    }

    /**
     * After reset, isExpired measures from boot and is true for any timeout up to the uptime.
     */
    public void reset() {
        startTime = 0;
    }

    public boolean isExpired(int timeoutMs) {
        this.lastCheckTime = SystemClock.elapsedRealtime();
        return this.lastCheckTime - this.startTime >= timeoutMs;
    }
}
