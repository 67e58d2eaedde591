/*
 * Provides shared periodic dispatchers in two layers. Three TickThread loops, at 10, 100 and 1000
 * ms, each run their registered tasks in order and then sleep out the rest of the period. Tick
 * objects registered on those loops run their own task lists only once their period has passed.
 * Both layers copy their task list into an array snapshot under a lock whenever it changes, and
 * then run the tasks outside the lock. A TickWatchdog watches every TickThread's last tick stamp,
 * and when one stalls for over 30 s it writes a crash report and exits the process.
 */
package util;

import android.graphics.Paint;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import app.DataApp;
import app.ToolkitApp;
import app.ObjApp;

import module.main.DataMain;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Runs as a task on a TickThread and calls its own tasks once at least periodMs of uptime has
 * passed, so its real period is a multiple of the host thread's.
 */
public class Tick implements Runnable {
   /**
    * Shared dispatchers created in the static block. Each field name matches the period it was
    * built with.
    */
   public static final Tick $100MS;
   public static final Tick $200MS;
   public static final Tick $500MS;
   public static final Tick $1S;
   public static final Tick $2S;
   /**
    * Maps a period in ms to its shared dispatcher. Only the five periods put in the static block
    * are present, so any other key gives null from get.
    */
   public static SparseArray<Tick> tickByPeriod;
   /**
    * Formats the timestamp part of crash file names.
    */
   public static final DateFormat timestampFormat;
   /**
    * Set false in the static block. When true, the watchdog pushes on-screen messages and waits 30
    * s instead of 1 s before exiting.
    */
   public static boolean debugEnabled;
   /**
    * Minimum uptime in ms between two dispatches, compared against lastDispatchTime on every host
    * run.
    */
   public int periodMs;
   /**
    * Registered tasks in insertion order. Every change synchronizes on the list itself.
    */
   public ArrayList<Runnable> tasks = new ArrayList<>(256);
   /**
    * Starts true so that the first dispatch builds the snapshot.
    */
   public boolean tasksChanged = true;
   /**
    * The array copy of tasks that run() iterates. It is rebuilt only when tasksChanged is set.
    */
   public Runnable[] taskSnapshot = null;
   /**
    * Uptime of the last dispatch. It starts at 0, so the first host run dispatches whenever uptime
    * already exceeds periodMs.
    */
   public long lastDispatchTime;
   /**
    * Uptime of the latest host run, whether or not it dispatched.
    */
   public long lastTickTime;

   public Tick(int periodMs) {
      // A negative period becomes 0, which dispatches on every host run.
      if (periodMs < 0) {
         periodMs = 0;
      }

      this.periodMs = periodMs;
   }

   /**
    * Also adds this object to the host thread's task list, so the host picks it up when it next
    * rebuilds its snapshot at the top of a loop.
    */
   public Tick(int periodMs, TickThread thread) {
      this(periodMs);
      thread.addTask(this);
   }

   public static boolean isDebugEnabled() {
      return debugEnabled;
   }

   /**
    * Delegates to writeCrashFile. The watchdog uses it to save its stall report.
    */
   public static void logCrash(String log) {
      writeCrashFile(log);
   }

   /**
    * Failures are only logged; the caller is never told.
    */
   public static void writeCrashFile(String log){
      try {
         // The name is a fixed prefix plus a timestamp to the second. Two reports in the same
         // second therefore open the same path, and the second replaces the first.
         String fileName = "crash-com.example.ms.tick-" + timestampFormat.format(new Date()) + ".txt";
         File dir = new File("/sdcard/crash");
         // Creates the directory and any missing parents. If that fails, the open below throws and
         // the catch logs it.
         if (!dir.exists()) {
            dir.mkdirs();
         }

         FileOutputStream stream = new FileOutputStream("/sdcard/crash/" + fileName);
         // The text is encoded in the platform default charset.
         stream.write(log.toString().getBytes());
         stream.close();
      } catch (Exception e) {
         Log.e("Tick", "an error occured while writing file..." + "\n" + e.toString());
      }

   }

   /**
    * Duplicates are ignored. The change takes effect at the next dispatch.
    */
   public void addTick(Runnable task) {
      if (task != null) {
         synchronized(this.tasks) {
            if (!this.tasks.contains(task)) {
               this.tasks.add(task);
               this.tasksChanged = true;
            }
         }
      }

   }

   /**
    * Returns without effect for null or for a task that isn't listed. Because addTick refuses
    * duplicates, at most one entry matches. A task already in the current snapshot still runs
    * until the next dispatch rebuilds it.
    */
   public void removeTick(Runnable task) {
      if (task != null) {
         synchronized(this.tasks) {
            if (this.tasks.remove(task)) {
               this.tasksChanged = true;
            }
         }
      }

   }

   @Override
   public void run() {
      // The host calls this on every loop. For example, the 500 ms dispatcher on the 100 ms thread
      // fires on about every fifth host run. The gap is measured from the last dispatch, so a late
      // host run delays later dispatches rather than catching up.
      long now = SystemClock.uptimeMillis();
      this.lastTickTime = now;
      if (now - this.lastDispatchTime >= this.periodMs) {
         now = this.lastTickTime;
         // The dispatch is stamped with the host-run time, not with the time the tasks finish.
         this.lastDispatchTime = now;
         // Tasks run from a snapshot outside the lock, so a task may add or remove tasks without a
         // ConcurrentModificationException. Those changes apply from the next dispatch.
         if (this.tasksChanged) {
            // The flag is cleared before the copy. An addTick that races with the copy sets it
            // again and forces one more rebuild, so the change is never lost.
            this.tasksChanged = false;
            synchronized(this.tasks) {
               Runnable[] snapshot = this.taskSnapshot = new Runnable[this.tasks.size()];
               this.tasks.toArray(snapshot);
            }
         }

         Runnable[] snapshot = this.taskSnapshot;
         // taskSnapshot is never null here, because tasksChanged starts true and the first
         // dispatch always builds it. An empty list gives a zero-length array, and nothing runs.
         int count = snapshot.length;

         for(int i = 0; i < count; ++i) {
            Runnable task = snapshot[i];
            // Task exceptions are not caught and end the host TickThread.
            task.run();
         }

      }
   }

   static {
      // The 100, 200 and 500 ms dispatchers share the 100 ms thread; 1000 and 2000 share the 1000
      // ms thread.
      $100MS = new Tick(100, TickThread.thread100ms);
      $200MS = new Tick(200, TickThread.thread100ms);
      $500MS = new Tick(500, TickThread.thread100ms);
      $1S = new Tick(1000, TickThread.thread1000ms);
      $2S = new Tick(2000, TickThread.thread1000ms);
      debugEnabled = false;
      tickByPeriod = new SparseArray<>(8);
      SparseArray<Tick> byPeriod = tickByPeriod;
      byPeriod.put(100, $100MS);
      byPeriod.put(200, $200MS);
      byPeriod.put(500, $500MS);
      byPeriod.put(1000, $1S);
      byPeriod.put(2000, $2S);
      timestampFormat = new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss");
   }

   /**
    * Starts itself in the constructor and registers with the watchdog.
    */
   public static class TickThread extends Thread {

      /**
       * Three shared host loops, created and started in the static block. Tick's dispatchers use
       * thread100ms and thread1000ms.
       */
      public static final TickThread thread10ms;
      public static final TickThread thread100ms;
      public static final TickThread thread1000ms;
      /**
       * Target cycle length in ms. The loop sleeps only for the part of it left after the last
       * task.
       */
      public final long periodMs;
      public ArrayList<Runnable> tasks = new ArrayList<>(256);
      public boolean tasksChanged = true;
      public Runnable[] taskSnapshot = null;
      /**
       * Read by the watchdog from its own thread to detect stalls. It is stamped at loop start and
       * again before each task.
       */
      public long lastTickTime;

      public TickThread(long periodMs) {
         this.periodMs = periodMs;
         this.setName("TickThread" + periodMs + "ms");
         // Stamped before the thread starts, so the watchdog never measures a stall from 0.
         this.lastTickTime = SystemClock.uptimeMillis();
         // The thread is started here, so callers must not call start() again, which would throw
         // IllegalThreadStateException.
         this.start();
         // The first getInstance call triggers TickWatchdog's class initialization, which creates
         // and starts the watchdog thread.
         TickWatchdog.getInstance().addWatchedThread(this);
      }

      /**
       * Follows the same duplicate and deferred-change rules as Tick.addTick. This class has no
       * removal method, so a task stays for the life of the thread.
       */
      public void addTask(Runnable task) {
         if (task != null) {
            synchronized (this.tasks) {
               if (!this.tasks.contains(task)) {
                  this.tasks.add(task);
                  this.tasksChanged = true;
               }
            }
         }

      }

      @Override
      public void run() {
         // Loops forever. If a task throws, the loop ends and lastTickTime stops advancing, so the
         // watchdog fires about 30 s later.
         while (true) {
            this.lastTickTime = SystemClock.uptimeMillis();
            // Uses the same clear-then-copy order as Tick.run, so concurrent additions aren't
            // lost.
            if (this.tasksChanged) {
               this.tasksChanged = false;
               synchronized (this.tasks) {
                  Runnable[] snapshot = this.taskSnapshot = new Runnable[this.tasks.size()];
                  this.tasks.toArray(snapshot);
               }
            }

            Runnable[] snapshot = this.taskSnapshot;
            int count = snapshot.length;

            for (int i = 0; i < count; ++i) {
                Runnable task = snapshot[i];
                // Stamped before each task, so the watchdog sees how long a single task has been
                // running.
                this.lastTickTime = SystemClock.uptimeMillis();
                task.run();
            }

            // Measured from the start of the last task. Three 40 ms tasks on the 100 ms thread
            // sleep 60 ms, making a 180 ms cycle.
            long elapsed = SystemClock.uptimeMillis() - this.lastTickTime;
            long period = this.periodMs;
            if (elapsed < period) {
                ToolkitApp.threadSleep(period - elapsed);
            }
        }
      }

      static {
         thread10ms = new TickThread(10L);
         thread100ms = new TickThread(100L);
         thread1000ms = new TickThread(1000L);
      }

      // Reports and exits when a tick thread has not ticked for 30 seconds.
      public static class TickWatchdog extends Thread {
         /**
          * Created when the class is first used, and its constructor starts it.
          */
         public static final TickWatchdog instance = new TickWatchdog();
         /**
          * Threads to watch. Access is guarded by synchronizing on the list.
          */
         public ArrayList<TickThread> watchedThreads = new ArrayList<>();
         /**
          * Set by addWatchedThread. It starts true so the first check builds the threads snapshot.
          */
         public boolean threadsChanged = true;
         public TickThread[] threads;
         /**
          * Rebuilt for each stall report.
          */
         public StringBuffer report;

         public TickWatchdog() {
            this.start();
         }

         public final void addWatchedThread(TickThread thread) {
            synchronized(this.watchedThreads) {
               // No duplicate check is made, so a thread added twice is checked twice.
               this.watchedThreads.add(thread);
               this.threadsChanged = true;
            }
         }

         public static TickWatchdog getInstance() {
            return instance;
         }

         @Override
         public void run() {
            while(true) {
               // Checks only while sBootAnimOver, sMcuOn and sAccOn are all nonzero; otherwise it
               // polls every 10 ms.
               if (DataApp.sBootAnimOver != 0 && DataMain.sMcuOn != 0 && DataMain.sAccOn != 0) {
                  long now = SystemClock.uptimeMillis();
                  if (this.threadsChanged) {
                     this.threadsChanged = false;
                     synchronized(this.watchedThreads) {
                        TickThread[] snapshot = this.threads = new TickThread[this.watchedThreads.size()];
                        this.watchedThreads.toArray(snapshot);
                     }
                  }

                  TickThread[] snapshot = this.threads;
                  int count = snapshot.length;

                  // Only the first stalled thread in the list is reported, because the watchdog
                  // returns right after handling it.
                  for(int i = 0; i < count; ++i) {
                     TickThread thread = snapshot[i];
                     // A thread stalled for over 30 s is reported with its name, last tick, delay,
                     // state and stack, then the process exits and the watchdog stops.
                     if (now - thread.lastTickTime > 30000L) {
                        if(Tick.isDebugEnabled()) {
                           ObjApp.getInfoView().pushInfo(0, "tick error",
                                   "定时器被阻塞 定时器精度为  " + thread.periodMs,
                                   Paint.Align.CENTER, 30, -1, 60, 2147483392);
                        }
                        // A thread that has already ended gives a zero-length array rather than
                        // null, so it is reported with only the header line.
                        StackTraceElement[] stackTrace = thread.getStackTrace();
                        // Without a stack, it exits with no crash file written.
                        if (stackTrace == null) {
                           if (Tick.isDebugEnabled()) {
                              ToolkitApp.threadSleep(30000L);
                           }
                           ToolkitApp.exitTask.run();
                           return;
                        }

                        this.report = new StringBuffer();
                        // The header holds the thread name, its last tick stamp, the stall length
                        // in ms, and its Thread.State.
                        String line = thread.getName() + " startMllis:" + thread.lastTickTime + " delta time: " + (now - thread.lastTickTime) + " State: " + thread.getState();
                        this.report.append(line);
                        int depth = stackTrace.length;
                        for(int j = 0; j < depth; ++j) {
                           StackTraceElement element = stackTrace[j];
                           line = element.getFileName() + ":" + element.getMethodName() + ":(" + element.getLineNumber() + ")";
                           this.report.append(line);
                           this.report.append("\n");
                           if(Tick.isDebugEnabled())
                              ObjApp.getInfoView().pushInfo(0, line, line, Paint.Align.CENTER, 20, -1, 30, 2147483392);
                        }

                        Tick.logCrash(this.report.toString());
                        if (Tick.isDebugEnabled()) {
                           ToolkitApp.threadSleep(30000L);
                        } else {
                           // Sleeps after the crash file is written and before the exit: 30 s in
                           // debug mode, 1 s otherwise.
                           ToolkitApp.threadSleep(1000L);
                        }

                        ToolkitApp.exitTask.run();
                        return;
                     }
                  }

                  // A healthy pass checks again after 1 s, so detection follows a stall by 30 to
                  // 31 s.
                  ToolkitApp.threadSleep(1000L);
                  continue;
               }
               Utils.sleep(10L);
            }
         }
      }
   }
}
