/*
 * Serves IRemoteModule binder calls by wrapping each cmd in a pooled CommandEntry. The entry is
 * posted to this instance's own HandlerThread and dispatched there to handleCmd; postUpdate uses
 * the same queue for handleUpdate. Because one looper drains the queue, subclasses receive these
 * calls one at a time, in the order they were posted. update does not use the queue: it pushes
 * straight to mCallbackList on the caller's thread. init must be called first: it opens the
 * SharedPreferencesUtils session and subscribes run() to NE_MCU_ON, so the session reaches
 * loadConfigure once the MCU is on.
 */
package base;

import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pools;
import android.util.SparseArray;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.IRemoteModule;

import module.main.DataMain;
import module.main.EventMain;

import util.INotify;
import util.ModuleCallbackList;
import util.NotifyEventParam;
import util.SharedPreferencesUtils;
import util.log.FileUtils;

import java.util.Arrays;

/**
 * Binder endpoint whose calls are queued and handled one at a time on a dedicated handler thread.
 */
public abstract class BaseModule extends IRemoteModule.Stub implements Runnable {
    /**
     * Holds at most 20 reusable entries. When it is empty a new entry is allocated, and entries
     * released while it is full are dropped.
     */
    public final Pools.SynchronizedPool<CommandEntry> entryPool = new Pools.SynchronizedPool<>(20);
    /**
     * Bound to the worker thread's looper. enqueue checks it for null and drops the command
     * without sending if it is missing.
     */
    public Handler handler;
    /**
     * Keyed by action. Each value collects the INotify listeners that onNotify fires for that
     * action.
     */
    public SparseArray<NotifyEventParam> listeners = new SparseArray<>();
    public Looper looper;
    public SharedPreferencesUtils shareUtils;

    public final ModuleCallbackList mCallbackList = new ModuleCallbackList();

    public BaseModule() {
        // The thread is started before getLooper, which waits until the looper exists.
        HandlerThread thread = new HandlerThread("Thread-" + this.getClass().getSimpleName());
        thread.start();
        this.looper = thread.getLooper();
        this.handler = new MessageHandler(this.looper);
    }

    /**
     * Runs on the calling thread and does not queue, so callbacks can arrive before commands that
     * were queued earlier have been handled.
     */
    public void update(int updateCode, int[] ints, float[] flts, String[] strs) {
        if (mCallbackList.isDebug) {
            Log.e(mCallbackList.getSimpleTag(), "     updateCode :  " + updateCode+ "  ints :" +Arrays.toString(ints)+ "  flts :" +Arrays.toString(flts)+ "  strs :" +Arrays.toString(strs));
        }
        this.mCallbackList.update(updateCode, ints, flts, strs);
    }

    /**
     * The listener set for an action is created on first use.
     */
    public synchronized void addListener(int action, INotify listener) {
        // Synchronized so that two first-time registrations for the same action cannot both append
        // a NotifyEventParam.
        if (this.listeners.indexOfKey(action) < 0) {
            this.listeners.append(action, new NotifyEventParam());
        }

        this.listeners.get(action).addNotify(listener);
    }

    public ModuleCallbackList getCallbackList() {
        return this.mCallbackList;
    }

    /**
     * Returns null until init has been called.
     */
    public SharedPreferencesUtils getShareUtils() {
        return this.shareUtils;
    }

    /**
     * Must run before setOption, which needs the session. run() later delivers it once the MCU is
     * on.
     */
    public void init(String name) {
        this.shareUtils = new SharedPreferencesUtils(name);
        EventMain.NE_MCU_ON.addNotify(this, 1);
    }

    // Queues the command for the handler thread; action 0 goes to handleUpdate, 1 to handleCmd
    public void enqueue(int action, int updateCode, int[] ints, float[] flts, String[] strs) {
        // The arrays are stored by reference, so callers should not modify them after queuing.
        CommandEntry entry = this.obtainEntry();
        entry.action = action;
        entry.cmdId = updateCode;
        entry.ints = ints;
        entry.floats = flts;
        entry.strings = strs;
        if (this.handler != null) {
            Message message = this.handler.obtainMessage();
            message.obj = entry;
            message.sendToTarget();
        }

    }

    /**
     * Reuses a pooled entry when one is free. Fields left over from its last use are overwritten
     * by enqueue.
     */
    public CommandEntry obtainEntry() {
        CommandEntry e = this.entryPool.acquire();
        return e == null ? new CommandEntry() : e;
    }

    /**
     * An action with no registered listeners is ignored.
     */
    public void onNotify(int action, Object arg) {
        if (this.listeners.indexOfKey(action) >= 0) {
            this.listeners.get(action).onNotify(arg);
        }

    }

    public void setOption(int code, int value) {
        this.shareUtils.putInt(code, value);
    }

    @Override
    public void cmd(int updateCode, int[] ints, float[] flts, String[] strs) {
        // When debugging is on, the caller's process command line is read from /proc using the
        // binder calling pid. This only works while still on the binder thread, before the command
        // is queued.
        if(Configure.Property.DEBUG_CALLING_PID.getBoolean(false) || mCallbackList.isDebug) {
            String cmdinfo = FileUtils.readValueFromFile("/proc/" + Binder.getCallingPid() + "/cmdline", "unknow").trim();
            Log.e(mCallbackList.getSimpleTag(), "cmd cmdid =  " + updateCode + " " + Arrays.toString(ints) + " " + Arrays.toString(flts) + " " + Arrays.toString(strs)
                    + " from: " + Binder.getCallingPid() + ":" +cmdinfo);
        }

        // Action 1 makes MessageHandler route the command to handleCmd on the worker thread.
        this.enqueue(1, updateCode, ints, flts, strs);
    }

    /**
     * Both handlers run on the worker thread, one command at a time. They receive the cmdId as
     * nAction.
     */
    protected abstract void handleUpdate(int nAction, int[] ints, float[] flts, String[] strs);

    protected abstract void handleCmd(int nAction, int[] ints, float[] flts, String[] strs);

    /**
     * Called at most once, from run(), after the MCU is on, and receives the session that init
     * created.
     */
    protected abstract void loadConfigure(SharedPreferencesUtils session);


    public void recycleEntry(CommandEntry e) {
        this.entryPool.release(e);
    }

    /**
     * Queued as action 0, which is delivered to handleUpdate.
     */
    public void postUpdate(int updateCode, int[] ints, float[] flts, String[] strs) {
        this.enqueue(0, updateCode, ints, flts, strs);
    }

    /**
     * Only logs the caller and, when mCallbackList is in debug mode, its binder name. The request
     * is not stored here.
     */
    @Override
    public void register(IModuleCallback request, int cmdid, int update) throws RemoteException {
        if(Configure.Property.DEBUG_CALLING_PID.getBoolean(false) || (mCallbackList != null && mCallbackList.isDebug)) {
            String cmdinfo = FileUtils.readValueFromFile("/proc/" + Binder.getCallingPid() + "/cmdline", "unknow").trim();
            Log.e(mCallbackList.getSimpleTag(), " register =  " + request+ " cmdId: " +cmdid+ " update: " +update + " from: " + Binder.getCallingPid() + ":" +cmdinfo);
            // The binder name is recorded only when the mCallbackList itself is in debug mode.
            if(mCallbackList.isDebug) {
                mCallbackList.putBinderName(cmdinfo, request.asBinder());
            }
        }
    }

    @Override
    public void run() {
        // Does nothing until the MCU is on. After that the session is delivered and this runnable
        // unregisters, so the delivery happens once.
        if (DataMain.sMcuOn != 0) {
            this.loadConfigure(this.shareUtils);
            EventMain.NE_MCU_ON.removeNotify(this);
        }

    }

    /**
     * An inner class, so every entry keeps a reference to the BaseModule that created it.
     */
    public class CommandEntry {
        public int action;
        public int cmdId;
        public int[] ints;
        public float[] floats;
        public String[] strings;


        @Override
        public String toString() {
            return "Entry{ action: " +action+" cmdid: "+cmdId + " ints: " +Arrays.toString(ints)+" flts: "+Arrays.toString(floats) + " strs: "+Arrays.toString(strings)+" }";
        }

    }

    public class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Dispatch uses only msg.obj. Messages carrying anything other than a CommandEntry
            // pass through without effect.
            super.handleMessage(msg);
            Object obj = msg.obj;
            if (obj instanceof CommandEntry) {
                CommandEntry cmd = (CommandEntry)obj;
                switch (cmd.action) {
                    case 0:
                        BaseModule.this.handleUpdate(cmd.cmdId,cmd.ints,cmd.floats,cmd.strings);
                        break;
                    case 1:
                        BaseModule.this.handleCmd(cmd.cmdId, cmd.ints, cmd.floats, cmd.strings);
                        break;
                }

                // The entry goes back to the pool right after dispatch, so handlers must not keep
                // it. Entries with an unknown action are skipped but still recycled.
                BaseModule.this.recycleEntry(cmd);
            }

        }
    }
}
