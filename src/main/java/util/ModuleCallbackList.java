/*
 * Delivers update codes with int, float and string arrays to remote IModuleCallback listeners. The
 * static helpers either pick a list from an array indexed by the code or call one callback
 * directly on the caller's thread. The instance update walks the registered callbacks under lock,
 * tests each BitSet cookie against the code and schedules a Task for each match. Tasks come from
 * obtainTask, run on the handler thread, call the callback, unregister it on DeadObjectException
 * and return to idleTasks through recycleTask. register and unregister with a uid only set or
 * clear cookie bits, while the one-argument forms add or remove the whole callback.
 */
package util;

import android.os.DeadObjectException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.util.Log;

import com.valdetra.ipc.IModuleCallback;

import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each registered callback carries a BitSet cookie of the update codes it accepts. Updates are
 * wrapped in pooled Tasks and run one at a time, in posting order, on this instance's own handler
 * thread.
 */
public class ModuleCallbackList extends RemoteCallbackList<IModuleCallback> {
    /**
     * Shared by all instances and used only to number the handler thread names.
     */
    public static int threadCounter = 0;
    /**
     * Guards the broadcast passes in register, unregister, update and updateForCallBack, and the
     * dead-object unregister in Task.run.
     */
    public final Object lock = new Object();
    /**
     * Posts to the looper of the thread started in the constructor, so every Task of this list
     * runs on that one thread.
     */
    public Handler handler = null;
    /**
     * Tasks ready for reuse. recycleTask adds them and obtainTask takes them, both while holding
     * the busyTasks monitor.
     */
    public CopyOnWriteArrayList<Task> idleTasks = new CopyOnWriteArrayList<Task>();
    /**
     * Tasks handed out but not yet recycled. Its monitor guards both pool lists.
     */
    public final LinkedList<Task> busyTasks = new LinkedList<Task>();
    /**
     * Gates the debug logging. When it is false, register and unregister skip checkCallbacks, and
     * onCallbackDied leaves the name entry in place.
     */
    public boolean isDebug = false;
    /**
     * Display names used only in log lines. putBinderName fills it, and every access holds its own
     * monitor.
     */
    public final LinkedHashMap<IBinder, String> binderNames = new LinkedHashMap<>();
    public String tag;
    public String simpleTag;

    public ModuleCallbackList() {
        super();
        tag = "IPC-TRAN";
        // For example, "IPC-TRAN" gives "IPC".
        simpleTag = "IPC-TRAN".replace("-TRAN", "");
        // Each instance starts its own thread, named with a running counter, such as
        // ModuleCallbackList-0 and then ModuleCallbackList-1. Nothing in this class quits it.
        HandlerThread handlerThread = new HandlerThread("ModuleCallbackList"
                + "-" + threadCounter++);
        // getLooper returns null for a thread that has not been started, so start must come first.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * The array is passed on by reference, so the callback sees its contents as they are when the
     * task runs, not when this is called.
     */
    public static void update(ModuleCallbackList[] list, int packet, int[] buf) {
        // The code doubles as the index into list. A null array, an out-of-range code or an empty
        // slot drops the update without any log.
        if (list != null && packet >= 0 && packet < list.length && list[packet] != null) {
            list[packet].update(packet, buf, null, null);
        }
    }

    /**
     * Same checks as above. All three arrays are passed through as given, and any of them may be
     * null.
     */
    public static void update(ModuleCallbackList[] list, int packet, int[] ints, float[] floats, String[] strings) {
        if (list != null && packet >= 0 && packet < list.length && list[packet] != null) {
            list[packet].update(packet, ints, floats, strings);
        }
    }

    /**
     * Stores val in buf and dispatches only when the value changes. For example, if buf[3] is 5, a
     * val of 5 does nothing, while 7 stores 7 and sends {7}. buf and list are bounds-checked
     * separately, so a change past the end of list is stored but not sent.
     */
    public static void update(ModuleCallbackList[] list, int[] buf, int packet, int val) {
        if (buf != null && packet >= 0 && packet < buf.length) {
            if (buf[packet] != val) {
                buf[packet] = val;
                // packet is already known to be non-negative from the outer check, so only the
                // upper bound on list is tested here.
                if (list != null && packet < list.length && list[packet] != null) {
                    list[packet].update(packet, new int[]{val}, null, null);
                }
            }
        }
    }

    public String getTag() {
        return tag;
    }

    /**
     * Delegates to the uid form, which only sets a bit when the binder is already listed.
     * mActionList must be non-null.
     */
    public static void register(ModuleCallbackList mActionList, IModuleCallback callback, int uid) {
        mActionList.register(callback, uid);
    }

    public static void unregister(ModuleCallbackList mActionList, IModuleCallback callback, int uid) {
        mActionList.unregister(callback, uid);
    }

    public static void update(IModuleCallback callback, int packet, int val, String s) {
        update(callback, packet, new int[]{val}, null, new String[]{s});
    }

    public static void update(IModuleCallback callback, int packet, String s) {
        update(callback, packet, null, null, new String[]{s});
    }

    /**
     * Called with no values, this gives the callback an empty int array rather than null.
     */
    public static void update(IModuleCallback callback, int packet, int... ints) {
        update(callback, packet, ints, null, null);
    }

    /**
     * Unlike updateForCallBack, this calls the callback on the caller's thread. Static synchronized
     * serializes these sends across every instance. Any exception, including DeadObjectException,
     * is only logged, and the callback stays registered.
     */
    public static synchronized void update(IModuleCallback callback, int packet, int[] ints, float[] floats, String[] strings) {
        if (callback != null) {
            try {
                callback.update(packet, ints, floats, strings);
            } catch (Exception e) {
                Log.e("TRAN", "ERROR : " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public static void update(ModuleCallbackList[] list, int packet, int val) {
        if (list != null && packet >= 0 && packet < list.length && list[packet] != null) {
            list[packet].update(packet, new int[]{val}, null, null);
        }
    }

    /**
     * Both values travel in one array, val1 at index 0 and val2 at index 1.
     */
    public static void update(ModuleCallbackList[] list, int packet, int val1, int val2) {
        if (list != null && packet >= 0 && packet < list.length && list[packet] != null) {
            list[packet].update(packet, new int[]{val1, val2}, null, null);
        }
    }

    public static void update(ModuleCallbackList[] list, int packet, int val, String s) {
        if (list != null && packet >= 0 && packet < list.length && list[packet] != null) {
            list[packet].update(packet, new int[]{val}, null, new String[]{s});
        }
    }

    public static void update(ModuleCallbackList[] list, int packet, String s) {
        if (list != null && packet >= 0 && packet < list.length && list[packet] != null) {
            // A null string becomes a null array here, whereas updateForCallBack and update wrap
            // it in a one-element array.
            list[packet].update(packet, null, null, (s == null) ? null : new String[]{s});
        }
    }

    public void updateForCallBack(IModuleCallback callback, int packet, int val, String s) {
        // A null s still arrives as a one-element array holding null.
        updateForCallBack(callback, packet, new int[]{val}, null, new String[]{s});
    }

    public void updateForCallBack(IModuleCallback callback, int packet, String s) {
        updateForCallBack(callback, packet, null, null, new String[]{s});
    }

    public void updateForCallBack(IModuleCallback callback, int packet, int... ints) {
        updateForCallBack(callback, packet, ints, null, null);
    }

    /**
     * Delivery is asynchronous, and the callback does not have to be registered in this list.
     */
    public void updateForCallBack(IModuleCallback callback, int packet, int[] ints, float[] floats, String[] strings) {
        synchronized (lock) {
            final Task task = obtainTask();
            task.set(callback, packet, ints, floats, strings);
            // The Task keeps references to the caller's arrays, so later changes to them show up
            // in the callback.
            task.schedule();
        }
    }

    /**
     * Reuses an idle Task when one exists. Every Task handed out stays in busyTasks until
     * recycleTask returns it after it runs.
     */
    public Task obtainTask() {
        synchronized (busyTasks) {
            if (!idleTasks.isEmpty()) {
                // Tasks are never discarded, so the pool grows as large as the most Tasks ever
                // pending at once.
                Task t = idleTasks.remove(0);
                busyTasks.add(t);
                return t;
            }
            Task t = new Task();
            busyTasks.add(t);
            return t;
        }
    }

    /**
     * Only logs the list. It must not run while another beginBroadcast is open on this list,
     * because RemoteCallbackList rejects nested broadcasts.
     */
    public final void checkCallbacks() {
        int ts = beginBroadcast();
        if (isDebug) Log.e(tag, " start checkCallbacks ===>> ");
        if (ts > 0) {
            for (int i = 0; i < ts; i++) {
                IModuleCallback callback = getBroadcastItem(i);
                IBinder binder = callback.asBinder();
                // A callback added through the one-argument register has a null cookie, which is
                // printed here as null.
                BitSet bitSet = (BitSet) getBroadcastCookie(i);
                if (isDebug) Log.e(tag, " List: " + this + " binder: " + getBinderName(binder) + " bitSet:" + bitSet);
            }
        }
        if (isDebug) Log.e(tag, "end checkCallbacks <<=== ");
        finishBroadcast();
    }

    public void removeBinderName(IBinder binder) {
        synchronized (binderNames) {
            binderNames.remove(binder);
        }
    }

    public String getBinderName(IBinder binder) {
        synchronized (binderNames) {
            String name = binderNames.get(binder);
            // A name that is absent from the map, or one that Utils.isEmptyStr rejects, is logged
            // as UNKNOWN.
            if (Utils.isEmptyStr(name)) name = "UNKNOWN";
            return name;
        }
    }

    public String getSimpleTag() {
        return simpleTag;
    }

    /**
     * RemoteCallbackList calls this when the binder of a registered callback dies.
     */
    @Override
    public void onCallbackDied(IModuleCallback callback) {
        super.onCallbackDied(callback);
        // The result of unregister is ignored, so a callback that is no longer listed causes no
        // error here.
        unregister(callback);
        if (isDebug) {
            Log.e(tag, " List: " + this + " ======>>>>  onCallbackDied:" + getBinderName(callback.asBinder()));
            removeBinderName(callback.asBinder());
        }
    }

    public void putBinderName(String name, IBinder binder) {
        synchronized (binderNames) {
            // A second name for the same binder replaces the first.
            binderNames.put(binder, name);
        }
    }

    /**
     * The contains check makes a second recycle of the same Task a no-op, so a Task never appears
     * twice in idleTasks.
     */
    public void recycleTask(Task task) {
        synchronized (busyTasks) {
            if (busyTasks.contains(task)) {
                busyTasks.remove(task);
                idleTasks.add(task);
            }
        }
    }

    @Override
    public synchronized boolean register(IModuleCallback callback) {
        return super.register(callback);
    }

    /**
     * uid is a bit index in the callback's cookie, and update tests that bit against the
     * update code. Registering uid 5 therefore makes this callback receive updates with code 5. A
     * binder already in the list gets the bit added to its existing BitSet rather than a second
     * registration. This always returns true.
     */
    public boolean register(IModuleCallback callback, int uid) {
        synchronized (lock) {
            boolean binderFound = false;
            try {
                IBinder binder = callback.asBinder();
                int ts = beginBroadcast();
                for (int i = 0; i < ts; i++) {
                    IBinder cbBinder = getBroadcastItem(i).asBinder();
                    BitSet bitSet;
                    // Matching goes by binder rather than by callback object, so two callback
                    // objects with the same binder share one entry and one BitSet.
                    if (cbBinder != null && cbBinder.equals(binder)) {
                        bitSet = (BitSet) getBroadcastCookie(i);
                        // The cookie is the live BitSet held by the list, so setting the bit takes
                        // effect without registering again.
                        bitSet.set(uid);
                        binderFound = true;
                    }
                    if (binderFound) break;
                }
            } catch (Exception e) {
                if (isDebug) Log.e(tag, "register -- ERROR!! [" + e.getMessage() + "]");
                e.printStackTrace();
            } finally {
                // finishBroadcast must follow beginBroadcast even when the loop throws, or the
                // next beginBroadcast fails.
                finishBroadcast();
            }
            // The new registration is made after finishBroadcast, outside the broadcast pass.
            if (!binderFound) {
                final BitSet bitSet = new BitSet();
                bitSet.set(uid);
                // This is RemoteCallbackList's register(callback, cookie), not the synchronized
                // one-argument override, so the BitSet becomes the entry's cookie.
                register(callback, bitSet);
            }
            if (isDebug) {
                Log.e(tag, "List: " + this + " register binder : " + getBinderName(callback.asBinder()) + " uid: " + uid);
                // checkCallbacks opens its own broadcast, which is allowed here because the
                // earlier one has already finished.
                checkCallbacks();
            }
            return true;
        }
    }

    public void setDebugTag(String t) {
        // t must be non-null. For example, "CAM-TRAN" sets tag to "CAM-TRAN" and simpleTag to
        // "CAM".
        tag = t;
        simpleTag = t.replace("-TRAN", "");
    }

    /**
     * Only clears the bit. The callback stays registered, possibly with an empty BitSet that no
     * code matches. Errors are ignored.
     */
    public void unregister(IModuleCallback callback, int uid) {
        synchronized (lock) {
            try {
                int ts = beginBroadcast();
                IBinder binder = callback.asBinder();
                for (int i = 0; i < ts; i++) {
                    IBinder cbBinder = getBroadcastItem(i).asBinder();
                    // Unlike register, this loop does not stop at the first match, so every entry
                    // with this binder loses the bit.
                    if (binder.equals(cbBinder)) {
                        BitSet bitSet = (BitSet) getBroadcastCookie(i);
                        if (bitSet != null && bitSet.get(uid)) {
                            bitSet.clear(uid);
                        }
                    }
                }
            } catch (Exception e) {
                // ignored
            } finally {
                finishBroadcast();
            }
            if (isDebug) {
                Log.e(tag, "List: " + this + " unregister binder : " + getBinderName(callback.asBinder()) + " uid: " + uid);
                checkCallbacks();
            }
        }
    }

    @Override
    public synchronized boolean unregister(IModuleCallback callback) {
        return super.unregister(callback);
    }

    public void update(int packet, int val) {
        update(packet, new int[]{val}, null, null);
    }

    /**
     * Holding lock keeps this pass from overlapping register, unregister or a Task's
     * dead-object unregister. Callbacks are only scheduled here, so they run after the pass ends
     * and outside lock.
     */
    public void update(int updateCode, int[] ints, float[] floats, String[] strings) {
        synchronized (lock) {
            // index is the number of live callbacks captured for this pass.
            int index = beginBroadcast();
            if (isDebug) Log.e(tag, "update <<--------->> start [ updateCode: " + updateCode + "]");
            try {
                for (int i = 0; i < index; i++) {
                    // Every entry needs a BitSet cookie, as register gives it. An exception
                    // here is caught below and ends the pass, so the remaining callbacks get
                    // nothing.
                    BitSet bs = (BitSet) getBroadcastCookie(i);
                    // For example, a cookie with bits 2 and 5 set matches updateCode 5 but not 3.
                    // A negative updateCode makes BitSet.get throw IndexOutOfBoundsException,
                    // which ends the pass.
                    if (bs.get(updateCode)) {
                        IModuleCallback entry = getBroadcastItem(i);
                        if (entry != null) {
                            final Task task = obtainTask();
                            // Every matching Task gets the same array references, so all receivers
                            // see the same contents.
                            task.set(entry, updateCode, ints, floats, strings);
                            task.schedule();
                        }
                    }
                }
            } catch (Exception e) {
                if (isDebug) Log.e(tag, "update -- ERROR!! [" + e + "]");
                e.printStackTrace();
            } finally {
                finishBroadcast();
            }
        }
    }

    /**
     * An inner class, so it can reach the owning list's handler, lock and isDebug flag. Its fields
     * are plain references that are overwritten on each reuse.
     */
    public class Task implements Runnable {

        public IModuleCallback callback;
        public int code;
        public int[] ints;
        public float[] floats;
        public String[] strings;

        public Task() {
            super();
        }

        public void schedule() {
            // obtainTask hands out only idle Tasks. Posting one Task again before it ran would
            // make it run twice with the values of its latest set.
            handler.post(Task.this);
        }

        public void set(IModuleCallback callback, int code, int[] ints, float[] floats, String[] strings) {
            this.callback = callback;
            this.code = code;
            this.ints = ints;
            this.floats = floats;
            this.strings = strings;
        }

        @Override
        public void run() {
            try {
                if (isDebug)
                    Log.e(getTag(), "update data updateCode  : " + code + "\nints: " + Arrays.toString(ints) + "\nflts: " + Arrays.toString(floats) + "\nstrs: " + Arrays.toString(strings) + "\nfor : " + getBinderName(callback.asBinder()));
                // A null callback from updateForCallBack throws here and is logged by the generic
                // catch.
                callback.update(code, ints, floats, strings);
                if (isDebug)
                    Log.e(getTag(), "update data updateCode  : " + code + " for : " + getBinderName(callback.asBinder()) + " END!!");
            } catch (DeadObjectException e) {
                Log.e(getTag(), "update data-- DeadObjectException!! [" + e.getMessage() + "] updateCode  : " + code + "\nints: " + Arrays.toString(ints) + "\nflts: " + Arrays.toString(floats) + "\nstrs: " + Arrays.toString(strings));
                // lock keeps this unregister from running during a update pass.
                synchronized (lock) {
                    // This removes the whole callback, not just one bit. Tasks for the same
                    // callback that are already queued still run and fail in the same way.
                    unregister(callback);
                }
            } catch (Exception e) {
                Log.e(getTag(), "update data-- ERROR!! [" + e.getMessage() + "] updateCode  : " + code + "\nints: " + Arrays.toString(ints) + "\nflts: " + Arrays.toString(floats) + "\nstrs: " + Arrays.toString(strings));
                e.printStackTrace();
            }
            // Recycled after success and after a caught exception alike. The fields keep their
            // last values until the next set.
            recycleTask(Task.this);
        }
    }
}
