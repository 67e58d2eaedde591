/*
 * Exposes one NotifyEvent created at class load, so everything that hooks or fires the mode change
 * works on the same instance.
 */
package core;

import util.NotifyEvent;

/**
 * The mode-change event chip.Chip hooks takeOverCheck and wakeNotify on. The chip handlers
 * CanDriver and ReverseController hook their task that does the same reverse take-over step
 * (sys.car.reverse = "2") on the one event they name, so it is this one; VehicleController too.
 * No file of the tree fires it.
 */
public class ModeEvents {
    public static final NotifyEvent changed = new NotifyEvent();
}
