/*
 * Exposes one static RunnableQueue, created when the class loads, for shared use.
 */
package app.upgrade;

import app.util.RunnableQueue;

public class CanBusHolder {
    public static final RunnableQueue transport
            = new RunnableQueue();
}
