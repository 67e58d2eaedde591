/*
 * Holds three separate static RunnableQueue instances, each created once when the class is
 * initialized and shared through these fields.
 */
package app.dvd;

import app.util.RunnableQueue;

public class ChannelHolder {
    public static final RunnableQueue channelA = new RunnableQueue();
    public static final RunnableQueue channelB = new RunnableQueue();
    public static final RunnableQueue channelC = new RunnableQueue();
}
