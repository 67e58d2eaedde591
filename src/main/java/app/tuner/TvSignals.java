/*
 * Shared runnable queues; TvManager runs signalA after tvType or param3 changes.
 */
package app.tuner;

import app.util.RunnableQueue;

public class TvSignals {
    public static RunnableQueue signalA = new RunnableQueue();
    public static RunnableQueue signalB = new RunnableQueue();

}
