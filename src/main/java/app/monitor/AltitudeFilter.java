package app.monitor;

import util.NotifyEvent;

public class AltitudeFilter {
    /**
     * Drained by TopAppMonitor.onTopAppChanged right after jumpAppId is set, so queued tasks see
     * the new value.
     */
    public static final NotifyEvent runnableQueue = new NotifyEvent();
}
