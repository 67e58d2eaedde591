/*
 * Implements IRemoteModule and IModuleCallback with local Stubs and calls them through Proxy
 * objects over their binders. Every argument and return value is therefore written to and read
 * back from a Parcel, and one StringBuilder records the arrival order of cmd, update and
 * unregister.
 */
package com.valdetra.ipc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A caller in another process reaches a module through these parcels, in this order. */
@RunWith(RobolectricTestRunner.class)
public class IRemoteModuleTest {
    @Test
    public void callsThroughTheProxyArriveWithTheirArgumentsInOrder() throws RemoteException {
        final StringBuilder seen = new StringBuilder();
        IRemoteModule module = new IRemoteModule.Stub() {
            public ModuleObject get(int id, int[] ints, float[] flts, String[] strs) {
                // Id 1 returns the first int plus one and the first string; any other id returns
                // null, which must also survive the parcel.
                return id == 1 ? new ModuleObject(ints[0] + 1, strs[0]) : null;
            }

            public void cmd(int id, int[] ints, float[] flts, String[] strs) {
                seen.append("cmd ").append(id).append(' ').append(ints[1]).append(' ').append(flts[0]).append(';');
            }

            public void register(IModuleCallback cb, int code, int update) throws RemoteException {
                // The callback is reached through a Proxy too, so the update crosses a parcel as
                // well.
                new IModuleCallback.Stub.Proxy(cb.asBinder()).update(code, new int[]{update}, null, new String[]{"s"});
            }

            public void unregister(IModuleCallback cb, int code) {
                seen.append("unregister ").append(code).append(';');
            }
        };
        IModuleCallback callback = new IModuleCallback.Stub() {
            public void update(int code, int[] ints, float[] flts, String[] strs) {
                seen.append("update ").append(code).append(' ').append(ints[0]).append(' ').append(strs[0]).append(';');
            }
        };
        // A Proxy built directly, rather than through asInterface, is never swapped for the local
        // Stub, so each call is marshalled.
        IRemoteModule remote = new IRemoteModule.Stub.Proxy(module.asBinder());

        remote.cmd(3, new int[]{4, 5}, new float[]{1.5f}, null);
        remote.register(callback, 7, 1);
        remote.unregister(callback, 7);
        ModuleObject got = remote.get(1, new int[]{41}, null, new String[]{"x"});

        // Only ints[1] and flts[0] are printed for cmd, which checks that arrays keep their order
        // and values: 5 and 1.5.
        assertEquals("cmd 3 5 1.5;update 7 1 s;unregister 7;", seen.toString());
        assertArrayEquals(new int[]{42}, got.ints);
        assertArrayEquals(new String[]{"x"}, got.strs);
        // A null return from the stub comes back as null, not as an empty ModuleObject.
        assertNull(remote.get(2, null, null, null));
    }
}
