package app.monitor;

import app.util.RunnableQueue;

public class AltitudeFilter {
    /**
     * Drained by TopAppMonitor.onTopAppChanged right after jumpAppId is set, so queued tasks see
     * the new value.
     */
    public static final RunnableQueue runnableQueue = new RunnableQueue();
}
