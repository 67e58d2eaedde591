package app.upgrade;

import util.NotifyEvent;

/**
 * One process-wide NotifyEvent, shared by every caller through this static field.
 */
public class CanBusHolder {
    public static final NotifyEvent transport
            = new NotifyEvent();
}
