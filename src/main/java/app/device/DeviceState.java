package app.device;

import util.ModuleCallbackList;
import util.IEventHandler;

/**
 * Static holder for the runtime device state.
 */
public class DeviceState {

    public static IEventHandler listener;                         // Optional outgoing event sink; may be null

    public static final ModuleCallbackList[] slots = new ModuleCallbackList[50]; // Per-index callback registrations
    public static final ModuleCallbackList sharedSlot = new ModuleCallbackList(); // Shared registration list reference
    /**
     * Changed only through DeviceController.setMode, which also swaps the handler to match.
     */
    public static int mode = 0;

    public static Mode handler = new Mode.IdleMode(); // Active mode handler
    public static int value = 0;

    public static int state = 0;
    /**
     * -1 means no level set yet, and updateIndicators does nothing while it holds.
     */
    public static int level = -1;

    public static int counter = 0;

    public static int inputMode = 0;
}
