package app.util;

import android.os.Handler;
import android.os.HandlerThread;

// Pooled one-shot task that posts or removes a runnable on the target handler's thread.
public final class HandlerTask implements Runnable {
   public static Handler workerHandler;
   public Handler handler;
   public Runnable task;
   public long delayMs;

   public static HandlerTask poolHead;
   public static int poolSize = 0;
   public static final Object poolLock = new Object();
   private static final int MAX_POOL_SIZE = 50;
   public HandlerTask nextInPool;

   /**
    * The first instance starts the shared worker thread. Until then workerHandler is null and the
    * OnWorker calls do nothing.
    */
   public HandlerTask() {
      if (workerHandler == null) {
         HandlerThread thread = new HandlerThread("HandlerHelper-Def");
         thread.start();
         workerHandler = new Handler(thread.getLooper());
      }
   }

   /**
    * Reuses a pooled instance when one is available.
    */
   public static HandlerTask obtain() {
      synchronized(poolLock) {
         if (poolHead != null) {
            HandlerTask result = poolHead;
            poolHead = result.nextInPool;
            result.nextInPool = null;
            poolSize--;
            return result;
         }
      }
      return new HandlerTask();
   }

   /**
    * The wrapper is posted at once and schedules the task from the handler's thread. A negative
    * delay is clamped to 0, because negative values mean removal.
    */
   public static void post(Handler handler, Runnable task, long delayMs) {
      if (handler != null) {
         HandlerTask handlerTask = obtain();
         handlerTask.handler = handler;
         handlerTask.task = task;
         handlerTask.delayMs = delayMs;
         if (delayMs < 0L) {
            handlerTask.delayMs = 0L;
         }

         handler.post(handlerTask);
      }
   }

   public static void postOnWorker(Runnable task, long delayMs) {
      post(workerHandler, task, delayMs);
   }

   // Removes the task's pending callbacks on the handler's thread.
   public static void postCancelable(Handler handler, Runnable task) {
      if (handler != null) {
         HandlerTask handlerTask = obtain();
         handlerTask.handler = handler;
         handlerTask.task = task;
         // -1 tells run to remove callbacks instead of posting.
         handlerTask.delayMs = -1L;
         handler.post(handlerTask);
      }

   }

   public static void postCancelableOnWorker(Runnable task) {
      postCancelable(workerHandler, task);
   }

   /**
    * References are cleared before pooling. Beyond 50 pooled instances, this one is dropped.
    */
   public final void recycle() {
      this.handler = null;
      this.task = null;

      synchronized(poolLock) {
         if (poolSize < MAX_POOL_SIZE) {
            nextInPool = poolHead;
            poolHead = this;
            poolSize++;
         }
      }
   }

   @Override
   public void run() {
      if (this.delayMs < 0L) {
         this.handler.removeCallbacks(this.task);
      } else {
         this.handler.postDelayed(this.task, this.delayMs);
      }

      // run must not touch fields after this, since the instance may already be reused.
      recycle();
   }
}
