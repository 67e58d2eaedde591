/*
 * Decodes incoming frames by the byte just after the start offset. One kind carries text that
 * becomes the display name. Another, when CanBusState is enabled, carries a steering pair and
 * eight radar bytes. Those radar bytes are converted by mapLevel and passed to HandlerMain's radar
 * methods. Every other entry point does nothing.
 */
package app.canbus;

import com.valdetra.ipc.IModuleCallback;
import module.main.HandlerMain;
import com.valdetra.ipc.ModuleObject;

public class ChannelSettingsHandler extends BaseModule {
    @Override
    public void parseFrame(byte[] bytes, int offset, int length) {
        switch (bytes[offset + 1]) {
            case -16:
                // Takes everything after the two header bytes, decoded with the platform default
                // charset; a length below 2 makes the String constructor throw.
                String content = new String(bytes, offset + 2, length - 2);
                CanbusFactory.setDisplayName(content);
                break;
            case 114:
                if (CanBusState.isEnabled()) {
                    // Masking with 255 turns the signed bytes into 0–255 before they are sent.
                    CanbusFactory.sendSteerAnglePair(bytes[offset + 6] & 255, bytes[offset + 7] & 255, 134);
                    HandlerMain.radarRl(mapLevel(bytes[offset + 8]));
                    HandlerMain.radarRml(mapLevel(bytes[offset + 9]));
                    HandlerMain.radarRmr(mapLevel(bytes[offset + 10]));
                    HandlerMain.radarRr(mapLevel(bytes[offset + 11]));
                    HandlerMain.radarFl(mapLevel(bytes[offset + 12]));
                    HandlerMain.radarFml(mapLevel(bytes[offset + 13]));
                    HandlerMain.radarFmr(mapLevel(bytes[offset + 14]));
                    HandlerMain.radarFr(mapLevel(bytes[offset + 15]));
                    break;
                }
                // When the state is disabled, the whole frame is ignored.
                break;
        }
    }

    /**
     * Converts a raw level, for example 2 to 3 or 4 to 7; every value outside 1–4, including 0,
     * gives 10.
     */
    public static int mapLevel(int value) {
        switch (value) {
            default:
                return 10;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 5;
            case 4:
                return 7;
        }
    }

    @Override
    public ModuleObject get(int mode, int[] data, float[] ext, String[] textData) {
        return null;
    }

    @Override
    public void cmd(int mode, int[] data, float[] ext, String[] textData) {
        return;
    }

    @Override
    public void register(IModuleCallback buffer, int index, int mask) {
        return;
    }

    @Override
    public void onInit() {
        return;
    }

    @Override
    public void onRelease() {
        return;
    }
}
