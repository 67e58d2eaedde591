/*
 * Creates three shared runnable queues once at class load; as static final fields, every caller
 * reaches the same three instances.
 */
package app.canbus;

import app.util.AudioControl;

/**
 * Static holder for three runnable queues.
 */
public class ChannelRegistry {

    public static final AudioControl.RunnableQueue systemChannel = new AudioControl.RunnableQueue();
    public static final AudioControl.RunnableQueue mediaChannel   = new AudioControl.RunnableQueue();
    public static final AudioControl.RunnableQueue climateChannel = new AudioControl.RunnableQueue();
}
