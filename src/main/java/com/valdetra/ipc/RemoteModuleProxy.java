/*
 * Wraps an IRemoteModule given through setRemote and offers the same four methods, plus shortcuts
 * that pack one int, two ints or one string into cmd's arrays. Because it extends
 * IRemoteModule.Stub, it can itself be handed out as a binder, so calls arriving through
 * onTransact are relayed to whichever remote is current. The remote field is public and can be
 * replaced directly.
 */
package com.valdetra.ipc;

import android.os.RemoteException;

/**
 * Forwards every call to remote. With no remote set, calls do nothing and get returns null.
 * RemoteException is printed and swallowed, so callers never see a failure.
 */
public class RemoteModuleProxy extends IRemoteModule.Stub {
    public IRemoteModule remote;

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        if (remote != null) {
            try {
                return remote.get(what, ints, floats, strings);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // Also reached after a RemoteException, so null can mean no remote, a failed call or a
        // null result.
        return null;
    }

    /**
     * Sends only the id, with all three arrays null.
     */
    public void sendSignal(int what) {
        if (remote != null) {
            try {
                // Goes through cmd, so it is one-way when remote is a Proxy.
                remote.cmd(what, null, null, null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wraps a single int in a one-element array.
     */
    public void sendValue(int what, int value) {
        if (this.remote != null) {
            try {
                remote.cmd(what, new int[]{value}, null, null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * v1 and v2 go out in that order.
     */
    public void sendValuePair(int what, int v1, int v2) {
        if (this.remote != null) {
            try {
                remote.cmd(what, new int[]{v1, v2}, null, null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void sendText(int what, String text) {
        if (remote != null) {
            try {
                // The text travels in strings[0], while ints and floats stay null.
                remote.cmd(what, null, null, new String[]{text});
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void setRemote(IRemoteModule remote) {
        // Passing null turns every later call back into a no-op.
        this.remote = remote;
    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) {
        if (this.remote != null) {
            try {
                // The arrays are passed on unchanged.
                remote.cmd(what, ints, floats, strings);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void unregister(IModuleCallback request, int updateCode) {
        if (remote != null) {
            try {
                remote.unregister(request, updateCode);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void register(IModuleCallback request, int updateCode, int update) {
        if (remote != null) {
            try {
                // updateCode and update are relayed in the same order they arrived.
                remote.register(request, updateCode, update);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
