/*
 * Performs postDelayed and removeCallbacks on the target handler's own thread. The caller posts a
 * pooled HandlerHelper at once, and its run method does the real scheduling or removal there, then
 * returns itself to a pool of at most 50. delayMs carries the command: 0 or more means post with
 * that delay, and -1 means remove. The overloads without a handler argument use workerHandler, a
 * shared "HandlerHelper-Def" thread that the first constructor call starts.
 */
package util;

import android.os.Handler;
import android.os.HandlerThread;

// Pooled one-shot task that posts or removes a runnable on the target handler's thread.
public final class HandlerHelper implements Runnable {
   public static Handler workerHandler;
   public Handler handler;
   public Runnable task;
   public long delayMs;

   /**
    * This is a singly linked free list chained through nextInPool, with poolSize as its count.
    * Both change only while poolLock is held.
    */
   public static HandlerHelper poolHead;
   public static int poolSize = 0;
   public static final Object poolLock = new Object();
   private static final int MAX_POOL_SIZE = 50;
   public HandlerHelper nextInPool;

   /**
    * The first instance starts the shared worker thread. Until then workerHandler is null and the
    * OnWorker calls do nothing.
    */
   public HandlerHelper() {
      if (workerHandler == null) {
         HandlerThread thread = new HandlerThread("HandlerHelper-Def");
         thread.start();
         workerHandler = new Handler(thread.getLooper());
      }
   }

   /**
    * Reuses a pooled instance when one is available.
    */
   public static HandlerHelper obtain() {
      synchronized(poolLock) {
         if (poolHead != null) {
            HandlerHelper result = poolHead;
            poolHead = result.nextInPool;
            result.nextInPool = null;
            poolSize--;
            return result;
         }
      }
      // When the pool is empty a new instance is built, and if it is the first one it also starts
      // the worker thread.
      return new HandlerHelper();
   }

   /**
    * The wrapper is posted at once and schedules the task from the handler's thread. A negative
    * delay is clamped to 0, because negative values mean removal.
    */
   public static void postDelayed(Handler handler, Runnable task, long delayMs) {
      if (handler != null) {
         HandlerHelper handlerTask = obtain();
         handlerTask.handler = handler;
         handlerTask.task = task;
         handlerTask.delayMs = delayMs;
         if (delayMs < 0L) {
            handlerTask.delayMs = 0L;
         }

         handler.post(handlerTask);
      }
   }

   public static void postDelayed(Runnable task, long delayMs) {
      postDelayed(workerHandler, task, delayMs);
   }

   // Removes the task's pending callbacks on the handler's thread.
   public static void removeCallbacks(Handler handler, Runnable task) {
      if (handler != null) {
         HandlerHelper handlerTask = obtain();
         handlerTask.handler = handler;
         handlerTask.task = task;
         // -1 tells run to remove callbacks instead of posting.
         handlerTask.delayMs = -1L;
         // Posts and removals for one handler pass through the same queue in call order. A removal
         // issued after a post from the same thread therefore runs after the delayed task has been
         // scheduled, and removes it.
         handler.post(handlerTask);
      }

   }

   public static void removeCallbacks(Runnable task) {
      removeCallbacks(workerHandler, task);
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
         // The delay counts from when this runs on the handler thread, not from the caller's
         // postDelayed call.
         this.handler.postDelayed(this.task, this.delayMs);
      }

      // run must not touch fields after this, since the instance may already be reused.
      recycle();
   }
}
