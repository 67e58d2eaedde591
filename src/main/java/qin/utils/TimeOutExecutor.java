package qin.utils;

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

/**
 * ThreadPoolExecutor超时取消任务的实现
 *
 */
public class TimeOutExecutor extends ThreadPoolExecutor {
    ExecutorService service = Executors.newCachedThreadPool();
    ConcurrentHashMap<Runnable, TimeOutCancelTask> timeOutTasks = new ConcurrentHashMap<>();
    int timeout;
    TimeUnit unit ;

    public TimeOutExecutor(int corePoolSize,
                           int maximumPoolSize,
                           long keepAliveTime,
                           TimeUnit unit,
                           BlockingQueue<Runnable> workQueue,
                           int timeout,
                           TimeUnit timeUnit) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        this.timeout = timeout;
        this.unit = timeUnit;
    }

    public TimeOutExecutor(int corePoolSize,
                           int maximumPoolSize,
                           long keepAliveTime, TimeUnit unit,
                           BlockingQueue<Runnable> workQueue,
                           RejectedExecutionHandler handler,
                           int timeout,
                           TimeUnit timeUnit) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
        this.timeout = timeout;
        this.unit = timeUnit;
    }

    public TimeOutExecutor(int corePoolSize,
                           int maximumPoolSize,
                           long keepAliveTime, TimeUnit unit,
                           BlockingQueue<Runnable> workQueue,
                           ThreadFactory threadFactory,
                           int timeout,
                           TimeUnit timeUnit) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
        this.timeout = timeout;
        this.unit = timeUnit;
    }

    public TimeOutExecutor(int corePoolSize,
                           int maximumPoolSize,
                           long keepAliveTime, TimeUnit unit,
                           BlockingQueue<Runnable> workQueue,
                           ThreadFactory threadFactory,
                           RejectedExecutionHandler handler,
                           int timeout,
                           TimeUnit timeUnit) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
        this.timeout = timeout;
        this.unit = timeUnit;
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        // 只截取FutureTask类型的任务
        if (r instanceof FutureTask) {
            TimeOutCancelTask task = new TimeOutCancelTask((Future) r);
            timeOutTasks.put(r, task);
            // Each running task gets a watcher thread of its own, so its timeout counts from its
            // start even while other tasks run.
            service.execute(task);
        }
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        TimeOutCancelTask task = timeOutTasks.remove(r);
        // 在任务执行结束之前如果任务超时并且取消了这断代码执行是个问题 所以
        // 在执行取消时需要加上标识
        if (task != null) {
            // Marks the watcher so one that has not started yet skips cancelling a task that
            // already finished.
            task.setCanceled(true);
        }
        super.afterExecute(r, t);
    }

    @Override
    public void shutdown() {
        // Tasks still queued run after shutdown and need their watchers, so the watcher service
        // stops only once the pool has terminated (terminated()).
        super.shutdown();
    }

    @Override
    protected void terminated() {
        // Stops the watcher threads too, otherwise they would keep the process alive after the
        // pool ends.
        service.shutdown();
        super.terminated();
    }

    @Override
    public List<Runnable> shutdownNow() {
        // Interrupts a waiting watcher, so tasks still running are no longer cancelled on timeout.
        service.shutdownNow();
        return super.shutdownNow();
    }

    /**
     * 定时取消任务的关键代码，任务放在其他线程取检测
     * 这样如果任务超时时自身已经执行结束了，则无法取消。
     * 如果任务超时时自身任然在执行任务则能够取消任务。
     */
    class TimeOutCancelTask implements Runnable {
        AtomicBoolean isCanceled = new AtomicBoolean(false);
        Future future;

        public TimeOutCancelTask(Future future) {
            this.future = future;
        }

        public void setCanceled(boolean canceled) {
            isCanceled.set(canceled);
        }

        @Override
        public void run() {

            // 如果当前任务已经
            // 执行完毕，就不做取消操作
            // 超时任务未执行完毕，取消

            if (!isCanceled.get() && !future.isDone()) {
                try {
                    // Any exception here, whether timeout, failure or cancellation, leads to
                    // cancel(true), which interrupts a still running task and does nothing on a
                    // finished one.
                    future.get(timeout, unit);
                } catch (Exception e) {
                    future.cancel(true);
                }
            }
        }
    }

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
