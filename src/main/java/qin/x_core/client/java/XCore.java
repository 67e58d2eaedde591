/*
 * Client entry point: the constructor builds an XCoreRemote for the given or default service
 * package, registers itself as its init listener and starts it with initSdk. Every module and code
 * pair requested through observeModule is kept in moduleCodes, so after each successful connection
 * for the matching package the pairs are replayed through remote.observe and the event is then
 * passed to the caller's listener. Observers are handed straight to XCoreRemote. Static helpers
 * read request fields from a Bundle by XCoreConstant keys with defaults, and BundleBuilder writes
 * them.
 */
package qin.x_core.client.java;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import qin.utils.Utils;

public class XCore implements XCoreRemote.OnInitListener {
    private String servicePkg = null;
    public XCoreRemote remote;
    /**
     * Module id to the codes requested for it, with no duplicates; kept across disconnects so each
     * new connection can observe them again.
     */
    SparseArray<ArrayList<Integer>> moduleCodes = new SparseArray<>();
    XCoreRemote.OnInitListener mInitListener = null;

    public XCore(Context context, String servicePkg, String serviceAction, String appKey, XCoreRemote.OnInitListener l) {
        // An empty package falls back to a fixed default; the field is only used for matching in
        // onConnected.
        this.servicePkg = Utils.isEmptyStr(servicePkg) ? "com.valdetra.ms" : servicePkg;
        this.mInitListener = l;
        // This tests the argument, not the field: if either the package or the action is empty,
        // XCoreRemote gets null for both.
        if (Utils.isEmptyStr(servicePkg) || Utils.isEmptyStr(serviceAction)) {
            remote = new XCoreRemote(context, appKey, null, null, this);
        } else {
            remote = new XCoreRemote(context, appKey, servicePkg, serviceAction, this);

        }
        // remote is assigned before initSdk, so connection callbacks that use remote.observe find
        // it set.
        remote.initSdk();
    }

    @Override
    public void onConnected(String service, Boolean isConnected) {
        Log.e("XCore", "==> onConnected service: " + service + " isConnected: " + isConnected);
        // Events for other packages, and disconnects, are neither replayed nor passed to
        // mInitListener.
        if (Utils.equals(service, servicePkg)) {
            if (isConnected) {
                if (moduleCodes.size() > 0) {
                    for (int index = 0; index < moduleCodes.size(); index++) {
                        int module = moduleCodes.keyAt(index);
                        List<Integer> codes = moduleCodes.get(module, null);
                        if (codes != null) {
                            // The List becomes an Integer[] to match observe's varargs.
                            Integer[] array = new Integer[codes.size()];
                            codes.toArray(array);
                            remote.observe(module, array);
                        }
                    }
                }
                if (mInitListener != null) {
                    mInitListener.onConnected(service, isConnected);
                }
            }
        }
    }

    @Override
    public void onLicensed(String service, Boolean license) {
        Log.e("XCore", "==> onLicensed service: " + service + " license: " + license);
        // License results are passed on for any package.
        if (mInitListener != null) {
            mInitListener.onLicensed(service, license);
        }
    }

    public boolean isConnected() {
        return remote == null ? false : remote.isConnected();
    }

    public boolean observeModule(int module, Integer... codes) {
        // Codes are recorded even while offline; observeModule(2, 5, 5, 6) stores [5, 6] and, if
        // connected, sends all three arguments to observe.
        ArrayList<Integer> array = moduleCodes.get(module, null);
        if (array == null) {
            array = new ArrayList<>();
            moduleCodes.put(module, array);
        }
        // A null codes array throws NullPointerException here.
        for (Integer code :
                codes) {
            if (!array.contains(code)) {
                array.add(code);
            }
        }
        boolean isConnected = isConnected();
        if (isConnected) {
            remote.observe(module, codes);
        }
        // true means the request went out now; false means it waits for the next onConnected
        // replay.
        return isConnected;
    }

    public boolean addObserver(DataObserver callback) {
        // The constructor always sets remote, so this does not fail on a built XCore.
        remote.addDataObserver(callback);
        return isConnected();
    }

    public boolean removeObserver(DataObserver callback) {
        remote.removeDataObserver(callback);
        return isConnected();
    }


    public static String packageOf(Bundle data) {
        // Missing keys read as "" for strings and -1 for ints, and as null for the array readers
        // below.
        return data.getString(XCoreConstant.PACKAGE, "");
    }

    public static String appKeyOf(Bundle data) {
        return data.getString(XCoreConstant.APP_KEY, "");
    }

    public static int moduleOf(Bundle data) {
        return data.getInt(XCoreConstant.MODULE, -1);
    }

    public static int cmdIdOf(Bundle data) {
        return data.getInt(XCoreConstant.CMD_ID, -1);
    }

    public static int[] cmdIdsOf(Bundle data) {
        return data.getIntArray(XCoreConstant.CMD_IDS);
    }

    public static int[] intParamsOf(Bundle data) {
        return data.getIntArray(XCoreConstant.INT_PARAMS);
    }

    public static float[] floatParamsOf(Bundle data) {
        return data.getFloatArray(XCoreConstant.FLOAT_PARAMS);
    }

    public static String[] stringParamsOf(Bundle data) {
        return data.getStringArray(XCoreConstant.STRING_PARAMS);
    }

    public static byte[] byteParamsOf(Bundle data) {
        return data.getByteArray(XCoreConstant.BYTE_PARAMS);
    }

    public static class BundleBuilder {
        /**
         * build returns this same Bundle without copying, so later put calls still change it.
         */
        Bundle data = new Bundle();

        public BundleBuilder putPackage(String packageName) {
            // A package name that Utils.isEmptyStr treats as empty leaves PACKAGE unset.
            if (!Utils.isEmptyStr(packageName)) {
                data.putString(XCoreConstant.PACKAGE, packageName);
            }
            return this;
        }

        public BundleBuilder putModule(int module) {
            data.putInt(XCoreConstant.MODULE, module);
            return this;
        }

        public BundleBuilder putCmdId(int cmdId) {
            data.putInt(XCoreConstant.CMD_ID, cmdId);
            return this;
        }

        public BundleBuilder putCmdIds(int... value) {
            // Stored under CMD_IDS, not CMD_ID; RemoteCallback filters on CMD_ID only.
            data.putIntArray(XCoreConstant.CMD_IDS, value);
            return this;
        }

        public BundleBuilder putFloatArray(float... value) {
            data.putFloatArray(XCoreConstant.FLOAT_PARAMS, value);
            return this;
        }

        public BundleBuilder putIntArray(int... value) {
            data.putIntArray(XCoreConstant.INT_PARAMS, value);
            return this;
        }

        public BundleBuilder putStringArray(String... value) {
            data.putStringArray(XCoreConstant.STRING_PARAMS, value);
            return this;
        }

        public BundleBuilder putByteArray(byte... value) {
            data.putByteArray(XCoreConstant.BYTE_PARAMS, value);
            return this;
        }

        public Bundle build() {
            return data;
        }
    }
}
