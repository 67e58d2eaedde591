package base;

import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pools;
import android.util.SparseArray;

import app.fileio.FileUtils2;
import app.ipc.ModuleRemote;
import app.ipc.Request;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.util.ModuleCallbackList;
import app.util.ObjectListener;
import app.util.PrefsWorker;
import app.util.ListenerSet;

import java.util.Arrays;

/**
 * Binder endpoint whose calls are queued and handled one at a time on a dedicated handler thread.
 */
public abstract class CommandService extends ModuleRemote.Stub implements Runnable {
    /**
     * Holds at most 20 reusable entries. When it is empty a new entry is allocated, and entries
     * released while it is full are dropped.
     */
    public final Pools.SynchronizedPool<CommandEntry> entryPool = new Pools.SynchronizedPool<>(20);
    public Handler handler;
    public SparseArray<ListenerSet> listeners = new SparseArray<>();
    public Looper looper;
    public PrefsWorker session;

    public final ModuleCallbackList registry = new ModuleCallbackList();

    public CommandService() {
        // The thread is started before getLooper, which waits until the looper exists.
        HandlerThread thread = new HandlerThread("Thread-" + this.getClass().getSimpleName());
        thread.start();
        this.looper = thread.getLooper();
        this.handler = new MessageHandler(this.looper);
    }

    public void dispatchUpdate(int updateCode, int[] ints, float[] flts, String[] strs) {
        if (registry.debug) {
            Log.e(registry.getSimpleTag(), "     updateCode :  " + updateCode+ "  ints :" +Arrays.toString(ints)+ "  flts :" +Arrays.toString(flts)+ "  strs :" +Arrays.toString(strs));
        }
        this.registry.dispatchUpdate(updateCode, ints, flts, strs);
    }

    /**
     * The listener set for an action is created on first use.
     */
    public synchronized void addListener(int action, ObjectListener listener) {
        if (this.listeners.indexOfKey(action) < 0) {
            this.listeners.append(action, new ListenerSet());
        }

        this.listeners.get(action).addListener(listener);
    }

    public ModuleCallbackList getRegistry() {
        return this.registry;
    }

    public PrefsWorker getSession() {
        return this.session;
    }

    /**
     * Must run before setOption, which needs the session. run() later delivers it once the MCU is
     * on.
     */
    public void startSession(String name) {
        this.session = new PrefsWorker(name);
        ChannelTable.eventDispatcher.register(this, 1);
    }

    // Queues the command for the handler thread; action 0 goes to onNotify, 1 to onCommand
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

    public CommandEntry obtainEntry() {
        CommandEntry e = this.entryPool.acquire();
        return e == null ? new CommandEntry() : e;
    }

    public void notifyListeners(int action, Object arg) {
        if (this.listeners.indexOfKey(action) >= 0) {
            this.listeners.get(action).notifyListeners(arg);
        }

    }

    public void setOption(int code, int value) {
        this.session.putInt2(code, value);
    }

    @Override
    public void sendValues(int updateCode, int[] ints, float[] flts, String[] strs) {
        if(Configure.Property.DEBUG_CALLING_PID.getBoolean(false) || registry.debug) {
            String cmdinfo = FileUtils2.readTextFile("/proc/" + Binder.getCallingPid() + "/cmdline", "unknow").trim();
            Log.e(registry.getSimpleTag(), "cmd cmdid =  " + updateCode + " " + Arrays.toString(ints) + " " + Arrays.toString(flts) + " " + Arrays.toString(strs)
                    + " from: " + Binder.getCallingPid() + ":" +cmdinfo);
        }

        this.enqueue(0, updateCode, ints, flts, strs);
    }

    public abstract void onNotify(int nAction, int[] ints, float[] flts, String[] strs);

    public abstract void onCommand(int nAction, int[] ints, float[] flts, String[] strs);

    public abstract void onSessionReady(PrefsWorker session);


    public void recycleEntry(CommandEntry e) {
        this.entryPool.release(e);
    }

    /**
     * Queued as action 1, which is delivered to onCommand.
     */
    public void postUpdate(int updateCode, int[] ints, float[] flts, String[] strs) {
        this.enqueue(1, updateCode, ints, flts, strs);
    }

    @Override
    public void registerCallbackWithMask(Request request, int cmdid, int update) {
        if(Configure.Property.DEBUG_CALLING_PID.getBoolean(false) || (registry != null && registry.debug)) {
            String cmdinfo = FileUtils2.readTextFile("/proc/" + Binder.getCallingPid() + "/cmdline", "unknow").trim();
            Log.e(registry.getSimpleTag(), " register =  " + request+ " cmdId: " +cmdid+ " update: " +update + " from: " + Binder.getCallingPid() + ":" +cmdinfo);
            // The binder name is recorded only when the registry itself is in debug mode.
            if(registry.debug) {
                registry.putBinderName(cmdinfo, request.asBinder());
            }
        }
    }

    @Override
    public void run() {
        // Does nothing until the MCU is on. After that the session is delivered and this runnable
        // unregisters, so the delivery happens once.
        if (DataState.mcuOn != 0) {
            this.onSessionReady(this.session);
            ChannelTable.eventDispatcher.unregister(this);
        }

    }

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
            super.handleMessage(msg);
            Object obj = msg.obj;
            if (obj instanceof CommandEntry) {
                CommandEntry cmd = (CommandEntry)obj;
                switch (cmd.action) {
                    case 0:
                        CommandService.this.onNotify(cmd.cmdId,cmd.ints,cmd.floats,cmd.strings);
                        break;
                    case 1:
                        CommandService.this.onCommand(cmd.cmdId, cmd.ints, cmd.floats, cmd.strings);
                        break;
                }

                // The entry goes back to the pool right after dispatch, so handlers must not keep
                // it. Entries with an unknown action are skipped but still recycled.
                CommandService.this.recycleEntry(cmd);
            }

        }
    }
}
