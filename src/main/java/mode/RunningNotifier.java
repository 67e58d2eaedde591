/*
 * Posted by `McuStateTask`; passes on the running state as read when it runs, not when it was
 * posted.
 */
package mode;

public class RunningNotifier implements Runnable {
    public final McuStateTask task;

    public RunningNotifier(McuStateTask param1McuStateTask) {
        this.task = param1McuStateTask;
    }

    @Override
    public void run() {
        this.task.board.onRunningChanged(this.task.lastState);
    }
}
