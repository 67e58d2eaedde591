/*
 * Translates between a mode index from 0 to 4 and the mode byte exchanged with the MCU, in both
 * directions. cmd maps index 0 to 4 onto modes 1, 4, 2, 5 and 6 and hands them to sendMode, which
 * writes the MCU and persists the value. parseFrame maps a reported mode byte back to the same
 * index and publishes it as parameter 1013. onInit starts the prefs tick before replaying the
 * stored mode, and onRelease stops it.
 */
package app.canbus;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import dev.ToolkitDev;
import util.SharedPreferencesHelper;

/**
 * Keeps the last mode sent in a SharedPreferencesHelper under moduleId and sends it again on init.
 */
public class AirModeHandler extends BaseModule {

    public final int moduleId = 1;
    public SharedPreferencesHelper prefs = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    /**
     * Static, so every instance shares it; it holds the mode passed to the most recent sendMode
     * call.
     */
    public static int lastValue = 0;

    @Override
    public void onInit() {
        prefs.addTick();
        sendMode(prefs.get(moduleId,0));
        this.settings.packageNames = null;
        this.settings.sourceType = 0;
        this.settings.inputType = 0;
        this.settings.outputType = 0;
        this.settings.options = 0;
    }

    @Override
    public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) {
        // Only command 1005 with at least one int is handled, and an index outside 0 to 4 sends
        // nothing.
        if (cmdCode == 1005 && ints != null && ints.length > 0) {
            int modeIndex = ints[0];
            if (modeIndex == 0) {
                sendMode(1);
            } else if (modeIndex == 1) {
                sendMode(4);
            } else if (modeIndex == 2) {
                sendMode(2);
            } else if (modeIndex == 3) {
                sendMode(5);
            } else if (modeIndex == 4) {
                sendMode(6);
            }
        }
    }

    @Override
    public ModuleObject get(int getCode, int[] keys, float[] values, String[] strings) {
        return null;
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // Only frames whose second byte is -111 carry a mode. The branches invert the cmd mapping:
        // mode byte 5, for example, publishes index 3. Any byte other than 1, 2, 4, 5 or 6
        // publishes nothing.
        if (data[offset + 1] == -111) {
            int modeByte = data[offset + 2] & 255;
            if (modeByte != 1) {
                if (modeByte != 2) {
                    if (modeByte != 4) {
                        if (modeByte != 5) {
                            if (modeByte == 6) {
                                CanbusFactory.sendParam(1013, 4);
                                return;
                            }
                            return;
                        }
                        CanbusFactory.sendParam(1013, 3);
                        return;
                    }
                    CanbusFactory.sendParam(1013, 1);
                    return;
                }
                CanbusFactory.sendParam(1013, 2);
                return;
            }
            CanbusFactory.sendParam(1013, 0);
        }
    }

    @Override
    public void onRelease() {
        prefs.removeTick();
    }

    //发送设置
    public final void sendMode(int mode) {
        lastValue = mode;
        ToolkitDev.writeMcu(227,4,-112, (byte) mode, 0, 0, 0);
        // Skips the delayed write when the stored mode already equals the new one, as when onInit
        // replays the stored value.
        if(prefs.get(moduleId,0) != lastValue) {
            prefs.putDelay(moduleId,lastValue);
        }
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int maskBits) {

    }
}
