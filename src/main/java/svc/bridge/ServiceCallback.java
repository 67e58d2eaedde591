/*
 * Receives toolkit service connect and disconnect events from PsServiceManager.
 */
package svc.bridge;

import com.valdetra.ipc.IRemoteToolkit;

public interface ServiceCallback {

    void onConnected(IRemoteToolkit remote);

    void onDisconnected();
}
