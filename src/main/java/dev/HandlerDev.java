/*
 * Looks up a task in DataDev.pendingTasks and resets it with lock(); the entry stays in the map.
 */
package dev;

public class HandlerDev {
    /**
     * A found task is cancelled before it is returned; null when the key is absent.
     */
    public static DevSerialInfo lockDevSerial(String key) {
        DevSerialInfo task;
        if ((task = DataDev.pendingTasks.get(key)) != null) {
            task.lock();
            return task;
        }
        return null;
    }
}
