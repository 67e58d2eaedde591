/*
 * Touching any field here loads the class, and loading it wires every key queue. The queue
 * references are final, but each initHandlers run clears their contents and fills them again.
 */
package bsp;

import app.util.ScheduledCallbackQueue;
import util.IEventHandler;

/**
 * Static holder of key listeners and the six callback queues that BspKeyFactory fills.
 */
public class DataBspKey {
    /**
     * initHandlers fills this with the power handler, which is not attached to any queue.
     */
    public static IEventHandler sKeyEventHandler;
    /**
     * These and the slots below start null, because initHandlers never assigns them, and they are
     * plain public statics with no synchronization.
     */
    public static IEventHandler volumeListener;
    public static IEventHandler mediaListener;
    public static IEventHandler displayListener;
    public static IEventHandler naviListener;
    public static IEventHandler backListener;

    public static IEventHandler homeListener;
    public static IEventHandler tipListener;
    public static IEventHandler voiceListener, screenListener, sourceListener;

    public static IEventHandler seekListener;
    public static IEventHandler menuListener;
    public static IEventHandler sourceSwitchListener;
    public static IEventHandler modeListener;
    public static IEventHandler settingsListener;
    public static IEventHandler mixListener;
    public static IEventHandler playListener;
    public static IEventHandler pauseListener;
    public static IEventHandler stopListener;
    public static IEventHandler skipListener;
    public static IEventHandler nextListener;
    public static IEventHandler prevListener;
    public static IEventHandler eqListener;
    public static IEventHandler balanceListener;
    public static IEventHandler fadeListener;
    public static IEventHandler loudnessListener;
    public static IEventHandler subListener;
    public static IEventHandler repeatListener;
    public static IEventHandler shuffleListener;
    public static IEventHandler muteListener;
    public static IEventHandler ejectListener;
    public static IEventHandler interactionCallback, auxCallback, modeCallback;

    public static IEventHandler sKeyRadioHandler;
    public static IEventHandler sKeyDvdEventHandler;
    public static IEventHandler sKeyBlackScreenHandler;
    public static IEventHandler sKeyPanoramaEventHandler;

    /**
     * Static initializers run in textual order. These queues must be declared above the static
     * block, because initHandlers reads them and would otherwise get null.
     */
    public static final ScheduledCallbackQueue EHQ_KEY_POWER = new ScheduledCallbackQueue();
    /**
     * Gets only the home handler, while EHQ_KEY_POWER above gets the navi handler followed by
     * mcuOnSwitch.
     */
    public static final ScheduledCallbackQueue EHQ_KEY_HOME = new ScheduledCallbackQueue();
    /**
     * Gets the display handler followed by the back handler.
     */
    public static final ScheduledCallbackQueue tertiaryQueue = new ScheduledCallbackQueue();
    /**
     * Gets the media handler followed by the same back handler instance used on tertiaryQueue.
     */
    public static final ScheduledCallbackQueue quaternaryQueue = new ScheduledCallbackQueue();
    /**
     * Gets the voice handler and nothing else.
     */
    public static final ScheduledCallbackQueue quinaryQueue = new ScheduledCallbackQueue();
    /**
     * Gets the home handler and mcuOnSwitch, the same instances already placed on EHQ_KEY_HOME and
     * EHQ_KEY_POWER.
     */
    public static final ScheduledCallbackQueue senaryQueue = new ScheduledCallbackQueue();

    static {
        // Loading this class runs initHandlers, which also sets sKeyEventHandler.
        BspKeyFactory.initHandlers();
    }
}
