package app.canbus2;

import app.util.TaskCallback;

/**
 * Shared CAN-bus protocol state.
 */
public class ProtocolState {
    /**
     * Static state shared process-wide: a default CanBusHandler, two counters, an enabled flag
     * starting false, and a callback.
     */
    public static CanBusHandler codec = new CanBusHandler();
    public static int frameCount = 0;
    public static int errorCount = 0;
    public static boolean enabled = false;
    public static TaskCallback handler;
}
