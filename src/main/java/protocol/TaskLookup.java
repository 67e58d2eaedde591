package protocol;

public class TaskLookup {
    /**
     * A found task is cancelled before it is returned; null when the key is absent.
     */
    public static QueuedTask findTask(String key) {
        QueuedTask task;
        if ((task = AppState.pendingTasks.get(key, null)) != null) {
            task.cancel();
            return task;
        }
        return null;
    }
}
