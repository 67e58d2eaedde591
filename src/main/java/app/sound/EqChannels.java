package app.sound;

import app.util.ListenerSet;
import app.util.RunnableQueue;

/**
 * Shared static queues. EqDispatcher notifies gainQueue, offsetQueue (from volume), levelQueue and
 * keyQueue. setWidthValue notifies heightQueue, and setHeightValue notifies widthQueue. Payloads
 * are {slot, value}, or {keyCode} for keyQueue.
 */
public class EqChannels {
    public static final RunnableQueue timerA = new RunnableQueue();
    public static final RunnableQueue timerB = new RunnableQueue();
    public static final RunnableQueue timerC = new RunnableQueue();
    public static final RunnableQueue timerD = new RunnableQueue();
    public static final RunnableQueue timerE = new RunnableQueue();
    public static final RunnableQueue timerF = new RunnableQueue();
    public static final RunnableQueue timerG = new RunnableQueue();
    public static final RunnableQueue timerH = new RunnableQueue();
    public static final RunnableQueue timerI = new RunnableQueue();
    public static final RunnableQueue timerJ = new RunnableQueue();

    public static final ListenerSet spanQueue = new ListenerSet();
    public static final ListenerSet stepQueue = new ListenerSet();
    public static final ListenerSet gainQueue = new ListenerSet();
    public static final ListenerSet offsetQueue = new ListenerSet();
    public static final ListenerSet levelQueue = new ListenerSet();
    public static final ListenerSet keyQueue = new ListenerSet();
    public static final ListenerSet dataQueue = new ListenerSet();
    public static final ListenerSet heightQueue = new ListenerSet();
    public static final ListenerSet widthQueue = new ListenerSet();

    public static final RunnableQueue timerT = new RunnableQueue();
    public static final RunnableQueue timerU = new RunnableQueue();
    public static final RunnableQueue timerV = new RunnableQueue();
    public static final RunnableQueue timerW = new RunnableQueue();
}
