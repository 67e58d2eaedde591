package app.canbus;

import app.amp.AmpState;
import app.ToolkitApp;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IRemoteModule;
import app.sound.EqStateManager;

/**
 * Base for CAN modules. Every hook is a no-op or a fixed default, so subclasses override only what
 * they use.
 */
public class BaseModule extends IRemoteModule.Stub {
    public final ModuleConfig settings = new ModuleConfig();

    public void onPrepare(int[] init) {
    }

    public int[] getTypes() {
        return new int[]{8, 0};
    }

    /**
     * This clears amplifier and EQ state that is shared across modules.
     */
    public void releaseSources(int[] params) {
        AmpState.currentAmp.reset();
        EqStateManager.defaultHandler.clear();
    }

    /**
     * The check is null-safe; a null array counts as too short.
     */
    public boolean hasLength(int[] values, int min) {
        return values != null && values.length >= min;
    }

    /**
     * All four shared levels reset to 8.
     */
    public void resetVolumes(int[] params) {
        AmpState.paramY = 8;
        AmpState.paramZ = 8;
        EqStateManager.scaledLevel = 8;
        EqStateManager.scaledLevelAlt = 8;
    }

    public void initVolume() {
        AmpState.dataX = 18;
        // The value comes from a system property and falls back to 18 when the property is unset.
        EqStateManager.filteredValue = ToolkitApp.getSystemProperty("ro.fyt.caramp_hostic_vol", 18);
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
        return null;
    }

    @Override
    public void cmd(int type, int[] params, float[] temp, String[] states) {
    }

    public void sendParamValues(int id, int... data) {
        CanbusFactory.sendParam(id, data);
    }

    public void parseFrame(byte[] frame, int offset, int length) {
    }

    @Override
    public void unregister(IModuleCallback buffer, int type) {
    }

    @Override
    public void register(IModuleCallback callback, int mask, int id) {
    }

    public void onRelease() {
    }
}
