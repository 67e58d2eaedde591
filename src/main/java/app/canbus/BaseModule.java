/*
 * Renames CanbusBase's callbacks to this project's hook names and gives each hook an empty or
 * fixed default. Control enters through the CanbusBase overrides, each of which calls one hook. A
 * few hooks (initVolume, releaseSources, resetVolumes) call back into CanbusBase's own methods, so
 * overriding one of them replaces that base step. The constructor pair passes one ModuleConfig
 * instance to super and to settings.
 */
package app.canbus;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.CanbusBase;

/**
 * Base for CAN modules. Every hook is a no-op or a fixed default, so subclasses override only what
 * they use.
 * It is module.canbus.CanbusBase under the names its handlers use: CanbusBase's hooks, which the
 * canbus module calls, hand on to them, and settings is the handler's CANBUS_INFO.
 */
public class BaseModule extends CanbusBase {
    public final ModuleConfig settings;

    public BaseModule() {
        this(new ModuleConfig());
    }

    /**
     * Takes the config as a parameter because a constructor cannot create a local before super().
     * This way the same instance goes to CanbusBase and into settings.
     */
    private BaseModule(ModuleConfig settings) {
        super(settings);
        this.settings = settings;
    }

    @Override
    public void onHandle(byte[] data, int offset, int len) {
        parseFrame(data, offset, len);
    }

    @Override
    public void in() {
        onInit();
    }

    @Override
    public void out() {
        onRelease();
    }

    @Override
    public void onHandleAnalysis() {
        onPoll();
    }

    @Override
    public void cmdAirToCanbus(int[] ints) {
        onSwitchCommand(ints);
    }

    @Override
    public void vol2Ic(int volume) {
        setTempValue(volume);
    }

    @Override
    public void eq2Ic(int[] eq) {
        setFanLevel(eq);
    }

    @Override
    public void field2Ic(int[] field) {
        setRearLevel(field);
    }

    @Override
    public int[] balfadeOfCalling() {
        return getTypes();
    }

    @Override
    public void calcVolDst() {
        initVolume();
    }

    public void sendValues(int type, int[] params, float[] temp, String[] states) {
    }

    public void onPrepare(int[] init) {
    }

    /**
     * Returns a new array on each call; this is the value balfadeOfCalling reports.
     */
    public int[] getTypes() {
        return new int[]{8, 0};
    }

    public void releaseSources(int[] params) {
        super.calcEqDst(params);
    }

    public boolean hasLength(int[] values, int min) {
        // Null or shorter than min gives false; a min of 0 accepts any non-null array.
        return values != null && values.length >= min;
    }

    /*
     * Other names the handlers use for the same check (CanbusBase.intsOk).
     */
    public boolean hasParams(int[] values, int min) {
        return intsOk(values, min);
    }

    public boolean hasValues(int[] values, int min) {
        return intsOk(values, min);
    }

    public void resetVolumes(int[] params) {
        super.calcFieldDst(params);
    }

    public void initVolume() {
        super.calcVolDst();
    }

    public void onSwitchCommand(int[] args) {
    }

    public void setTempValue(int temp) {
    }

    public void setAirFlow(int flow) {
    }

    public void setFanLevel(int[] params) {
    }

    public void setRearLevel(int[] params) {
    }

    public void onInit() {
    }

    public void onPoll() {
    }

    public void onTimeout(int type) {
    }

    @Override
    public ModuleObject get(int type, int[] params, float[] out, String[] strOut) {
        // get and cmd forward unchanged to queryState and sendValues. A subclass that overrides
        // get or cmd itself bypasses those hooks.
        return queryState(type, params, out, strOut);
    }

    public ModuleObject queryState(int type, int[] params, float[] out, String[] strOut) {
        return null;
    }

    @Override
    public void cmd(int type, int[] params, float[] temp, String[] states) {
        sendValues(type, params, temp, states);
    }

    public void sendParamValues(int id, int... data) {
        // Varargs: the values arrive as an int array, which may be empty.
        CanbusFactory.sendParam(id, data);
    }

    public void parseFrame(byte[] frame, int offset, int length) {
    }

    @Override
    public void unregister(IModuleCallback callback, int updateCode) {
        registerCallback(callback, updateCode);
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        registerCallbackWithMask(callback, updateCode, update);
    }

    /*
     * The names some handlers give the binder's get/register/unregister (registerCallback is the
     * unregister, as in IRemoteModule's fourth transaction).
     */
    public void registerCallbackWithMask(IModuleCallback callback, int updateCode, int update) {
    }

    public void registerCallback(IModuleCallback callback, int updateCode) {
    }

    public void onRelease() {
    }
}
