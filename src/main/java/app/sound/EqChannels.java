package app.sound;

import util.NotifyEventParam;
import util.NotifyEvent;

/**
 * Shared static queues. EqDispatcher notifies gainQueue, offsetQueue (from volume), levelQueue and
 * keyQueue. setWidthValue notifies heightQueue, and setHeightValue notifies widthQueue. Payloads
 * are {slot, value}, or {keyCode} for keyQueue.
 */
public class EqChannels {
    public static final NotifyEvent timerA = new NotifyEvent();
    public static final NotifyEvent timerB = new NotifyEvent();
    public static final NotifyEvent timerC = new NotifyEvent();
    public static final NotifyEvent timerD = new NotifyEvent();
    public static final NotifyEvent timerE = new NotifyEvent();
    public static final NotifyEvent timerF = new NotifyEvent();
    public static final NotifyEvent timerG = new NotifyEvent();
    public static final NotifyEvent timerH = new NotifyEvent();
    public static final NotifyEvent timerI = new NotifyEvent();
    public static final NotifyEvent timerJ = new NotifyEvent();

    public static final NotifyEventParam spanQueue = new NotifyEventParam();
    public static final NotifyEventParam stepQueue = new NotifyEventParam();
    public static final NotifyEventParam gainQueue = new NotifyEventParam();
    public static final NotifyEventParam offsetQueue = new NotifyEventParam();
    public static final NotifyEventParam levelQueue = new NotifyEventParam();
    public static final NotifyEventParam keyQueue = new NotifyEventParam();
    public static final NotifyEventParam dataQueue = new NotifyEventParam();
    public static final NotifyEventParam heightQueue = new NotifyEventParam();
    public static final NotifyEventParam widthQueue = new NotifyEventParam();

    public static final NotifyEvent timerT = new NotifyEvent();
    public static final NotifyEvent timerU = new NotifyEvent();
    public static final NotifyEvent timerV = new NotifyEvent();
    public static final NotifyEvent timerW = new NotifyEvent();
}
