package app.audio;

import app.util.ScheduledCallbackQueue;
import app.util.TaskCallback;

/**
 * Static holder of key listeners and the six callback queues that ButtonHandlers fills.
 */
public class ListenerRegistry {
    public static TaskCallback powerListener;
    public static TaskCallback volumeListener;
    public static TaskCallback mediaListener;
    public static TaskCallback displayListener;
    public static TaskCallback naviListener;
    public static TaskCallback backListener;

    public static TaskCallback homeListener;
    public static TaskCallback tipListener;

    public static TaskCallback seekListener;
    public static TaskCallback menuListener;
    public static TaskCallback sourceSwitchListener;
    public static TaskCallback modeListener;
    public static TaskCallback settingsListener;
    public static TaskCallback mixListener;
    public static TaskCallback playListener;
    public static TaskCallback pauseListener;
    public static TaskCallback stopListener;
    public static TaskCallback skipListener;
    public static TaskCallback nextListener;
    public static TaskCallback prevListener;
    public static TaskCallback eqListener;
    public static TaskCallback balanceListener;
    public static TaskCallback fadeListener;
    public static TaskCallback loudnessListener;
    public static TaskCallback subListener;
    public static TaskCallback repeatListener;
    public static TaskCallback shuffleListener;
    public static TaskCallback muteListener;
    public static TaskCallback ejectListener;

    /**
     * Static initializers run in textual order. These queues must be declared above the static
     * block, because initHandlers reads them and would otherwise get null.
     */
    public static final ScheduledCallbackQueue primaryQueue = new ScheduledCallbackQueue();
    public static final ScheduledCallbackQueue secondaryQueue = new ScheduledCallbackQueue();
    public static final ScheduledCallbackQueue tertiaryQueue = new ScheduledCallbackQueue();
    public static final ScheduledCallbackQueue quaternaryQueue = new ScheduledCallbackQueue();
    public static final ScheduledCallbackQueue quinaryQueue = new ScheduledCallbackQueue();
    public static final ScheduledCallbackQueue senaryQueue = new ScheduledCallbackQueue();

    static {
        // Loading this class runs initHandlers, which also sets powerListener.
        ButtonHandlers.initHandlers();
    }
}
