/*
 * Base for plugin devices that take bytes from a receiver, cut them into frames and keep
 * per-command state for callbacks. Each instance puts itself in the static devices map under its
 * receiver id, where the static helpers find it. onReceive either passes a chunk whole to onHandle
 * or feeds it byte by byte to the pack, using buffer to replay bytes after a rejected frame.
 * Status objects, one per cmdid in entries, hold the last ints, flts and strs. The update methods
 * notify DataTpms.MCLS listeners only when one of these changed.
 */
package plugins.devs;

import android.util.Log;
import android.util.SparseArray;

import app.ObjApp;

import com.valdetra.ipc.IModuleCallback;

import java.util.Arrays;

import module.tpms.DataTpms;

import util.IReceiver;
import util.ModuleCallbackList;
import util.Print;
import util.Utils;
import util.log.LogType;

public abstract class
PluginDevice<P extends DataPack> implements IReceiver {

    /**
     * Keyed by receiver id; a device built with an id already present replaces the earlier one,
     * since SparseArray.put overwrites.
     */
    public static SparseArray<PluginDevice<? extends DataPack>> devices = new SparseArray<PluginDevice<? extends DataPack>>();

    // 设备ID
    final Integer cmdid;
    final Integer receicerId;

    // 缓存中的数据包
    P pack;

    // 数据包缓存
    final int[] buffer = new int[512];
    /**
     * Number of bytes of the current candidate frame held in buffer; each frame outcome sets it
     * back to 0.
     */
    volatile int bufferOffset = 0;

    // 设备的状态集合
    protected SparseArray<PluginDevice<P>.Status> entries = new SparseArray<PluginDevice<P>.Status>();

    /**
     * Runs before any subclass constructor body, so the device is already listed while pack is
     * still null.
     */
    public PluginDevice(int receicerId, int cmdid) {
        this.receicerId = receicerId;
        this.cmdid = cmdid;

        devices.put(receicerId, this);
    }

    /**
     * Subclasses returning true get every non-empty chunk as ints, with no framing.
     */
    protected boolean isTransport() {
        return false;
    }

    /**
     * 数据包缓冲区，判断是否为可接受的数据包
     */
    @Override
    public void onReceive(byte[] data) {

        // Called for every chunk, including null or empty ones and bytes replayed after a rejected
        // frame.
        this.onRawData(data);

        boolean isDataCanUse = (data != null && data.length > 0);

        if (isDataCanUse) {
            Log.e("Device", String.format("22  Device receicerId: %2X", this.receicerId) + "  DATA : " + Print.hex(data, 0, data.length) + "  bufferOffset: " + bufferOffset);
            ObjApp.getMsgView().msg(LogType.CANBUS, "OBD recv111--> "+Print.hex(data, 0, data.length));
        }
        
        if (isTransport() && isDataCanUse) {

            this.onHandle(Utils.bytes2Ints(data));

        } else if(this.pack != null && isDataCanUse){

            for (byte item : data) {

                // While execCheck is false, the whole chunk goes to onHandle as unsigned ints and
                // the loop stops. This includes any bytes already fed to the pack earlier in this
                // loop.
                if (this.pack.execCheck()) {
                    // After 512 bytes with no frame outcome, the buffer and the pack start over,
                    // so the write below stays in range.
                    if (bufferOffset >= buffer.length) {
                        this.bufferOffset = 0;
                        this.pack.clear();
                    }
                    // The byte is sign-extended, so 0xFF is stored as -1.
                    buffer[bufferOffset++] = item;

                    int status = this.pack.loading(item);
                    // Status 1 is handled as a complete frame: the pack data is copied out, handed
                    // to onHandle and then cleared.
                    if (status == 1) {
                        this.bufferOffset = 0;

                        if (pack.typeBefore()) {
                            // With typeBefore true the type goes first: type 0x03, len 2 and data
                            // 0x10, 0x20 give {0x03, 0x10, 0x20}.
                            int length = this.pack.len + 1;
                            int[] datas = new int[length];
                            datas[0] = this.pack.type;
                            System.arraycopy(this.pack.data, 0, datas, 1, this.pack.len);
                            this.onHandle(datas);
                        }else {
                            // Otherwise onHandle gets just the first len payload values.
                            this.onHandle(Arrays.copyOfRange(pack.data, 0, this.pack.len));
                        }

                        this.pack.clear();
                    }else if (status == -1) {
                        // Status -1 drops the first buffered byte and replays the rest through
                        // onReceive before the rest of this chunk is read. This lets a frame start
                        // hidden inside the rejected bytes still be found; five buffered bytes
                        // replay four.
                        int length = this.bufferOffset;

                        this.bufferOffset = 0;

                        if (length > 1) {
                            // feed the buffered bytes after the first one back in
                            int[] recycles = Arrays.copyOfRange(buffer, 1, length);
                            Log.e("Device", "  recycles : " + Print.hex(recycles, 0, recycles.length) + "  bufferOffset: " + bufferOffset);
                            this.onReceive(Utils.ints2Bytes(recycles));
                        }
                    }else if (status == -2) {

                        // Status -2 discards the buffered bytes without any replay.
                        this.bufferOffset = 0;

                    }

                } else {
                    int length = data.length;
                    int[] ints = new int[length];
                    for (int i = 0; i < length; i++) {
                        ints[i] = data[i] & 0xFF;
                    }
                    this.onHandle(ints);
                    break;
                }
            }
        }
    }

    /**
     * Hook for subclasses, called before any parsing; it does nothing here.
     */
    protected void onRawData(byte[] data) {
    }

    /**
     * 处理接收的数据包，子类需要实现
     *
     * @param data
     */
    public abstract void onHandle(int[] data);

    /**
     * 发出数据包命令
     *
     * @param data
     */
    public abstract void sendCommand(int... data);

    /**
     * 注册和反注册的
     */
    public static final int EXTRA_DEVICE_ONE = 19;
    /**
     * The static dispatchers below try devices ONE, TWO and THREE in that order, while findDvr
     * tries ONE to SIX.
     */
    public static final int EXTRA_DEVICE_TWO = 21;
    public static final int EXTRA_DEVICE_THREE = 23;
    public static final int EXTRA_DEVICE_FOUR = 25;
    public static final int EXTRA_DEVICE_FIVE = 27;
    public static final int EXTRA_DEVICE_SIX = 29;
    public static final int EXTRA_DEVICE_SEVEN = 31;

    public synchronized static PluginDevice<? extends DataPack> findDevice(int receicerId) {
        // Yields null when no device is listed under the id.
        return devices.indexOfKey(receicerId) < 0 ? null : devices.get(receicerId);
    }

    /**
     * Offers the command to the first device whose handleCmd returns true. The base handleCmd
     * returns false, so only overriding devices can take it, and false comes back when none does.
     */
    public static synchronized boolean onHandle(int cmdid, int[] ints, float[] flts, String[] strs) {
        boolean b = false;

        PluginDevice<? extends DataPack> dev = PluginDevice.findDevice(EXTRA_DEVICE_ONE);
        if (dev != null) {
            b = dev.handleCmd(cmdid, ints, flts, strs);
        }
        if (!b) {
            dev = PluginDevice.findDevice(EXTRA_DEVICE_TWO);
            if (dev != null) {
                b = dev.handleCmd(cmdid, ints, flts, strs);
            }
        }
        if (!b) {
            dev = PluginDevice.findDevice(EXTRA_DEVICE_THREE);
            if (dev != null) {
                b = dev.handleCmd(cmdid, ints, flts, strs);
            }
        }

        return b;
    }

    /**
     * With the base register only updateNow 1 succeeds, so any other value tries all three devices
     * and returns false.
     */
    public static synchronized boolean onHandleRegister(IModuleCallback callback, int cmdid, int updateNow) {
        boolean b = false;

        PluginDevice<? extends DataPack> dev = PluginDevice.findDevice(EXTRA_DEVICE_ONE);
        if (dev != null) {
            b = dev.register(callback, cmdid, updateNow);
        }
        if (!b) {
            dev = PluginDevice.findDevice(EXTRA_DEVICE_TWO);
            if (dev != null) {
                b = dev.register(callback, cmdid, updateNow);
            }
        }
        if (!b) {
            dev = PluginDevice.findDevice(EXTRA_DEVICE_THREE);
            if (dev != null) {
                b = dev.register(callback, cmdid, updateNow);
            }
        }

        return b;
    }

    /**
     * updateNow is not used here. The base unregister returns true, so the first listed device
     * ends the chain.
     */
    public static synchronized boolean onHandleUnregister(IModuleCallback callback, int cmdid, int updateNow) {
        boolean b = false;

        PluginDevice<? extends DataPack> dev = PluginDevice.findDevice(EXTRA_DEVICE_ONE);
        if (dev != null) {
            b = dev.unregister(callback, cmdid);
        }
        if (!b) {
            dev = PluginDevice.findDevice(EXTRA_DEVICE_TWO);
            if (dev != null) {
                b = dev.unregister(callback, cmdid);
            }
        }
        if (!b) {
            dev = PluginDevice.findDevice(EXTRA_DEVICE_THREE);
            if (dev != null) {
                b = dev.unregister(callback, cmdid);
            }
        }

        return b;
    }

    /**
     * Returns the first device among ONE to SIX that implements ISimpleDvr, or null; a listed
     * device that does not implement it is skipped.
     */
    public static ISimpleDvr findDvr() {

        PluginDevice<? extends DataPack> dev = PluginDevice.findDevice(EXTRA_DEVICE_ONE);
        ISimpleDvr build = (dev instanceof ISimpleDvr) ? (ISimpleDvr) dev : null;
        if (build == null) {

            dev = PluginDevice.findDevice(EXTRA_DEVICE_TWO);
            build = (dev instanceof ISimpleDvr) ? (ISimpleDvr) dev : null;

            if (build == null) {

                dev = PluginDevice.findDevice(EXTRA_DEVICE_THREE);
                build = (dev instanceof ISimpleDvr) ? (ISimpleDvr) dev : null;

                if (build == null) {

                    dev = PluginDevice.findDevice(EXTRA_DEVICE_FOUR);
                    build = (dev instanceof ISimpleDvr) ? (ISimpleDvr) dev : null;
                    if (build == null) {

                        dev = PluginDevice.findDevice(EXTRA_DEVICE_FIVE);
                        build = (dev instanceof ISimpleDvr) ? (ISimpleDvr) dev : null;
                        if (build == null) {

                            dev = PluginDevice.findDevice(EXTRA_DEVICE_SIX);
                            build = (dev instanceof ISimpleDvr) ? (ISimpleDvr) dev : null;
                        }
                    }
                }
            }

        }

        return build;
    }


    /**
     * 状态信息的注册
     *
     * @param now
     */
    public boolean register(IModuleCallback callback, int cmdid, int now) {
        boolean b = false;

        // Only now == 1 has an effect: the cached values for cmdid are pushed to this callback at
        // once and true is returned. Those values are all null for a command never updated.
        if (now == 1) {
            PluginDevice<P>.Status status = findOrCreateStatus(cmdid);
            if (status != null) {
                ModuleCallbackList.update(callback, cmdid, status.ints, status.flts, status.strs);
                b = true;
            }
        }

        return b;
    }

    public boolean unregister(IModuleCallback callback, int cmdid) {
        boolean b = true;
        // Removes the callback for cmdid from DataTpms.CB_LIST and reports true regardless of that
        // call.
        ModuleCallbackList.unregister(DataTpms.CB_LIST, callback, cmdid);
        return b;
    }

    /**
     * By default no command is handled; subclasses override this to accept one.
     */
    public boolean handleCmd(int cmdid, int[] ints, float[] flts, String[] strs) {
        return false;
    }

    /**
     * 状态信息组
     */
    class Status {
        /**
         * Last values reported for cmdid; any of them may be null.
         */
        int[] ints;
        float[] flts;
        String[] strs;
        int cmdid;

        public Status(int cmdid) {
            this.cmdid = cmdid;

            // Creating a Status registers it in the enclosing device's entries under cmdid.
            entries.put(cmdid, this);
        }

        /**
         * ints的数据传递
         *
         * @param ints
         */
        final boolean changed(int[] ints) {
            // Arrays.equals treats two nulls as equal, so null after null counts as no change. The
            // caller's array is kept as is, so changing it later also changes the cache, and a
            // later call with it reports no change.
            boolean check = !Arrays.equals(ints, this.ints);
            if (check)
                this.ints = ints;
            return check;
        }

        /**
         * flts的数据传递
         *
         * @param flts
         */
        final boolean changed(float[] flts) {
            // Same rule as the int version, including keeping the caller's array.
            boolean check = !Arrays.equals(flts, this.flts);
            if (check)
                this.flts = flts;
            return check;
        }

        /**
         * strs的数据传递
         *
         * @param strs
         */
        final boolean changed(String[] strs) {
            boolean check = !Arrays.equals(strs, this.strs);
            if (check)
                this.strs = strs == null ? null : strs.clone();
            return check;
        }
    }

    /**
     * 状态数据的更新
     *
     * @param data
     */
    public void update(int cmdid, int... data) {
        // Only ints are compared; when they differ, listeners get all three cached arrays. Calling
        // update(5, 1, 2) twice notifies only once.
        PluginDevice<P>.Status status = findOrCreateStatus(cmdid);
        if (status != null && status.changed(data)) {
            ModuleCallbackList.update(DataTpms.MCLS, cmdid, status.ints, status.flts, status.strs);
        }
    }

    public void update(int cmdid, int[] ints, float[] flts, String[] strs) {
        PluginDevice<P>.Status status = findOrCreateStatus(cmdid);

        Log.e("Device", "updateCode: " + cmdid + "  ints:" + Arrays.toString(ints) + "  flts:" + Arrays.toString(flts) + "  strs:" + Arrays.toString(strs));

        // Each comparison runs on its own line, so every new array is stored even when an earlier
        // one already changed. Joined with ||, the later ones would be skipped.
        boolean b_ints = status.changed(ints);
        boolean b_flts = status.changed(flts);
        boolean b_strs = status.changed(strs);

        Log.e("test", "updateCode: " + cmdid + " status  ints:" + Arrays.toString(status.ints) + "  flts:" + Arrays.toString(status.flts) + "  strs:" + Arrays.toString(status.strs));

        if (status != null && (b_ints || b_flts || b_strs)) {
            ModuleCallbackList.update(DataTpms.MCLS, cmdid, status.ints, status.flts, status.strs);
        }
    }

    /**
     * 从存储的数组中获取该条命令的状态类
     *
     * @param id
     * @return
     */
    public PluginDevice<P>.Status findOrCreateStatus(int id) {
        PluginDevice<P>.Status status = entries.get(id);
        // A missing entry is created with all arrays null and stored by the Status constructor.
        if (status == null) {
            synchronized (entries) {
                status = new Status(id);
            }
        }
        return status;
    }
}
