/*
 * Adapts CanbusBase to a second set of method names: each base hook that the canbus module calls
 * is overridden to pass its arguments, unchanged and in the same order, to a matching method of
 * this class. Those matching methods are empty here, so a handler subclass overrides them and
 * leaves the base hooks alone. One ModuleConfig instance is shared by the base class and the
 * config field.
 */
package canbus;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import app.canbus.ModuleConfig;

import module.canbus.CanbusBase;

/**
 * module.canbus.CanbusBase under the names the handlers of this package use: CanbusBase's hooks,
 * which the canbus module calls, hand on to them.
 */
public class CanBusProtocol extends CanbusBase {
    /**
     * The handler's flags for the canbus module: its CANBUS_INFO, under the names these handlers use.
     */
    public final ModuleConfig config;

    public CanBusProtocol() {
        this(new ModuleConfig());
    }

    /**
     * Kept private so that a single ModuleConfig is both handed to super and stored. A field
     * cannot be set before super runs, so the object arrives as a parameter.
     */
    private CanBusProtocol(ModuleConfig config) {
        super(config);
        this.config = config;
    }

    public void onData(byte[] data, int start, int length) {
    }

    public ModuleObject query(int id, int[] ints, float[] floats, String[] strings) {
        // Unless this is overridden, get returns null to the canbus module.
        return null;
    }

    public void init() {
    }

    public void command(int id, int[] ints, float[] floats, String[] strings) {
    }

    public void onRequest(IModuleCallback callback, int id, int arg) {
    }

    public void release() {
    }

    public void poll() {
    }

    @Override
    public void onHandle(byte[] data, int offset, int len) {
        onData(data, offset, len);
    }

    @Override
    public void in() {
        init();
    }

    @Override
    public void out() {
        release();
    }

    @Override
    public void onHandleAnalysis() {
        poll();
    }

    @Override
    public void cmd(int id, int[] ints, float[] floats, String[] strings) {
        command(id, ints, floats, strings);
    }

    @Override
    public ModuleObject get(int id, int[] ints, float[] floats, String[] strings) {
        return query(id, ints, floats, strings);
    }

    @Override
    public void register(IModuleCallback callback, int id, int arg) {
        onRequest(callback, id, arg);
    }
}
