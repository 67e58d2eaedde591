package com.valdetra.ipc;

import android.os.RemoteException;

/**
 * Forwards every call to remote. With no remote set, calls do nothing and get returns null.
 * RemoteException is printed and swallowed, so callers never see a failure.
 */
public class RemoteModuleProxy extends IRemoteModule.Stub {
    public IRemoteModule remote;

    @Override
    public ModuleObject get(int param, int[] iGlobals, float[] fGlobals, String[] sGlobals) {
        if (remote != null) {
            try {
                return remote.get(param, iGlobals, fGlobals, sGlobals);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Sends only the id, with all three arrays null.
     */
    public void sendSignal(int param) {
        if (remote != null) {
            try {
                remote.cmd(param, null, null, null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wraps a single int in a one-element array.
     */
    public void sendValue(int param, int value) {
        if (this.remote != null) {
            try {
                remote.cmd(param, new int[]{value}, null, null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * v1 and v2 go out in that order.
     */
    public void sendValuePair(int param, int v1, int v2) {
        if (this.remote != null) {
            try {
                remote.cmd(param, new int[]{v1, v2}, null, null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void sendText(int param, String text) {
        if (remote != null) {
            try {
                remote.cmd(param, null, null, new String[]{text});
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void setRemote(IRemoteModule remote) {
        this.remote = remote;
    }

    @Override
    public void cmd(int param, int[] iGlobals, float[] fGlobals, String[] sGlobals) {
        if (this.remote != null) {
            try {
                remote.cmd(param, iGlobals, fGlobals, sGlobals);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void unregister(IModuleCallback request, int param) {
        if (remote != null) {
            try {
                remote.unregister(request, param);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void register(IModuleCallback request, int param1, int param2) {
        if (remote != null) {
            try {
                remote.register(request, param1, param2);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
