package svc.bridge;

import app.ipc.ToolkitRemote;

/**
 * Listener for the toolkit service link. PsServiceManager delivers both calls as tasks posted to
 * KeepAliveHandler.
 */
public interface ServiceCallback {

    void onConnected(ToolkitRemote remote);

    void onDisconnected();
}
