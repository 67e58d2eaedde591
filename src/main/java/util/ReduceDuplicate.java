/*
 * Holds one task whose pending post is replaced on every doAction, so only the delay of the latest
 * request counts.
 */
package util;

/**
 * Folds repeated requests into one run: each doAction restarts the wait, so the task runs once,
 * delayMs after the last request, on the HandlerNotRemove thread.
 */
public class ReduceDuplicate {
	private final Runnable mTask;

	public ReduceDuplicate(Runnable task) {
		mTask = task;
	}

	public void doAction(int delayMs) {
		HandlerNotRemove.getInstance().removeCallbacks(mTask);
		HandlerNotRemove.getInstance().postDelayed(mTask, delayMs);
	}
}
