/*
 * A thread pool that cancels submitted tasks which run longer than a fixed timeout. When a worker
 * starts a FutureTask, beforeExecute launches a TimeOutCancelTask on a separate cached pool, which
 * blocks on the future for the timeout and cancels it with interruption if it has not finished.
 * afterExecute removes the watcher from the map and flags it, so a watcher that has not yet begun
 * skips its wait. Only FutureTasks are watched, such as those that submit creates, so plain
 * Runnables passed to execute run without a limit.
 */
package util.log;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class TimeOutExecutor extends ThreadPoolExecutor {
	/**
	 * One watcher thread per running task, so each timeout counts from when its task started.
	 */
	ExecutorService service = Executors.newCachedThreadPool();
	/**
	 * Maps each running task to its watcher so that afterExecute can find and flag it; an entry
	 * lives only between beforeExecute and afterExecute.
	 */
	ConcurrentHashMap<Runnable, TimeOutCancelTask> timeOutTasks = new ConcurrentHashMap<Runnable, TimeOutCancelTask>();
	int timeout;
	TimeUnit unit;

	public TimeOutExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
			TimeUnit unit, BlockingQueue<Runnable> workQueue, int timeout, TimeUnit timeUnit) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
		this.timeout = timeout;
		this.unit = timeUnit;
	}

	public TimeOutExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
			TimeUnit unit, BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler,
			int timeout, TimeUnit timeUnit) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
		this.timeout = timeout;
		this.unit = timeUnit;
	}

	public TimeOutExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
			TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory,
			int timeout, TimeUnit timeUnit) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
		this.timeout = timeout;
		this.unit = timeUnit;
	}

	public TimeOutExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
			TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory,
			RejectedExecutionHandler handler, int timeout, TimeUnit timeUnit) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
		this.timeout = timeout;
		this.unit = timeUnit;
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		if (r instanceof FutureTask) {
			// The timeout counts from here, when the worker starts the task, not from submission:
			// with timeout 5 and SECONDS, a task still running 5 seconds after it started is
			// cancelled.
			TimeOutCancelTask task = new TimeOutCancelTask((Future) r);
			timeOutTasks.put(r, task);
			service.execute(task);
		}
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		TimeOutCancelTask task = timeOutTasks.remove(r);
		if (task != null) {
			// This flag does not stop a watcher already blocked in get; that watcher returns
			// because the task has completed.
			task.setCanceled(true);
		}
		super.afterExecute(r, t);
	}

	@Override
	public void shutdown() {
		// Tasks still queued run after shutdown and need their watchers, so the watcher service
		// stops only once the pool has terminated; shutdownNow interrupts the watchers.
		super.shutdown();
	}

	@Override
	protected void terminated() {
		// Runs once the pool has fully terminated; the watcher service then takes no new work but
		// lets running watchers finish their wait.
		service.shutdown();
		super.terminated();
	}

	@Override
	public List<Runnable> shutdownNow() {
		// Watchers are interrupted first, so any watcher blocked in get catches the
		// InterruptedException and cancels its task with interruption as well.
		service.shutdownNow();
		return super.shutdownNow();
	}

	// Waits for the watched task and cancels it if it does not finish within the timeout.
	class TimeOutCancelTask implements Runnable {
		AtomicBoolean isCanceled = new AtomicBoolean(false);
		Future future;

		public TimeOutCancelTask(Future future) {
			this.future = future;
		}

		public void setCanceled(boolean cancel) {
			isCanceled.set(cancel);
		}

		@Override
		public void run() {
			if (!isCanceled.get()) {
				if (!future.isDone()) {
					try {
						// Any exception ends the wait with a cancel: a timeout interrupts the
						// still-running task, while an ExecutionException or CancellationException
						// comes from a future that is already done, where cancel has no effect.
						future.get(timeout, unit);
					} catch (Exception e) {
						future.cancel(true);
					}
				}
			}
		}
	}

	/**
	 * Interrupts the thread it was constructed with when it is run.
	 */
	class TimeoutTread implements Runnable {

		private final Thread thread;

		public TimeoutTread(Thread thread) {
			this.thread = thread;
		}

		@Override
		public void run() {
			thread.interrupt();
		}
	}
}
