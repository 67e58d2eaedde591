package app.tuner;

import util.NotifyEvent;

/**
 * signalA is run by TvManager after the TV type or param3 changes.
 */
public class TvSignals {
    public static NotifyEvent signalA = new NotifyEvent();
    public static NotifyEvent signalB = new NotifyEvent();

}
