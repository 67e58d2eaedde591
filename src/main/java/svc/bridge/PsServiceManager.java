/*
 * Keeps one process-wide binding to the toolkit service and passes connection changes on to
 * ServiceCallback listeners. connect marks a bind in progress and posts reconnectTask. That task
 * calls bindService and reschedules itself after 1000 to 3999 ms until onServiceConnected has
 * stored the interface, then clears bound. On disconnect the interface is cleared, listeners are
 * told, and binding starts again while any listener remains.
 */
package svc.bridge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Random;

import util.HandlerNotRemove;

import com.valdetra.ipc.IRemoteToolkit;

/**
 * Single shared binding to the toolkit service. Listeners are always notified by tasks posted to
 * HandlerNotRemove, never inside the binder callbacks.
 */
public class PsServiceManager implements ServiceConnection {

    public static final PsServiceManager instance = new PsServiceManager();

    public Context context;

    public IRemoteToolkit service;

    /**
     * True while reconnectTask is retrying; it blocks duplicate connect calls.
     */
    public boolean bound;

    public ArrayList<ServiceCallback> listeners = new ArrayList<ServiceCallback>();

    public static PsServiceManager getInstance() {
        return instance;
    }

    /**
     * Duplicates are ignored, and a listener added while connected is told at once.
     */
    public synchronized void addListener(ServiceCallback callback) {
        if (callback != null && !listeners.contains(callback)) {
            listeners.add(callback);
            if (service != null) {
                HandlerNotRemove.getInstance().post(new ConnectedNotifier(callback));
            }
        }
    }

    public void connect(Context ctx) {
        connectDelayed(ctx, 0);
    }

    // The delay is not applied; binding is retried by reconnectTask until a service is connected.
    public final synchronized void connectDelayed(Context ctx, long delay) {
        // Returns without action while a bind is in progress, once connected, or when no context
        // is given.
        if (bound || service != null || ctx == null) {
            return;
        }
        context = ctx.getApplicationContext();
        bound = true;
        HandlerNotRemove.getInstance().post(reconnectTask);
    }

    public Runnable reconnectTask = new Runnable() {

        @Override
        public void run() {
            if (service == null) {
                Intent intent = new Intent("com.valdetra.ps.toolkit");
                intent.setPackage("com.valdetra.ps");
                // A new bind request is made on every retry until a connection arrives.
                context.bindService(intent, instance, Context.BIND_AUTO_CREATE);
                HandlerNotRemove.getInstance().postDelayed(this,
                        new Random().nextInt(3000) + 1000);
            } else {
                bound = false;
            }
        }
    };

    public IRemoteToolkit getService() {
        return service;
    }

    public synchronized void removeListener(ServiceCallback callback) {
        if (callback != null) {
            listeners.remove(callback);
        }
        // While connected, the given callback gets a final onDisconnected even though it has been
        // removed from the list.
        if (service != null) {
            HandlerNotRemove.getInstance().post(new DisconnectedNotifier(callback));
        }
    }

    public class DisconnectedNotifier implements Runnable {

        public ServiceCallback callback;

        public DisconnectedNotifier(ServiceCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            if (callback != null) {
                callback.onDisconnected();
            }
        }
    }

    public class ConnectedNotifier implements Runnable {

        public ServiceCallback callback;

        public ConnectedNotifier(ServiceCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // Reads service when the task runs, so a disconnect in the meantime suppresses the
            // callback.
            IRemoteToolkit remote = service;
            if (remote != null && callback != null) {
                callback.onConnected(remote);
            }
        }
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder serv) {
        service = IRemoteToolkit.Stub.asInterface(serv);
        for (ServiceCallback l : listeners) {
            HandlerNotRemove.getInstance().post(new ConnectedNotifier(l));
        }
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName name) {
        service = null;
        for (ServiceCallback l : listeners) {
            HandlerNotRemove.getInstance().post(new DisconnectedNotifier(l));
        }
        // If reconnectTask is still pending, bound is true and this call returns at once, but that
        // task keeps retrying.
        if (listeners.size() > 0) {
            connectDelayed(context, new Random().nextInt(3000) + 1000);
        }
    }

}
