/*
 * Decodes frames for another protocol into a display name, four rear radar levels and an outside
 * temperature, and ignores every other frame id. cmd, register and get do nothing or return null.
 */
package app.canbus;

import module.main.HandlerMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

public class ReportDecoder extends BaseModule {

    @Override
    public void onInit() {
        // packages and mode are cleared, and of the flags only flagG is set.
        ModuleConfig cfg = this.settings;
        cfg.packages = null;
        cfg.mode = 0;
        cfg.flagF = 0;
        cfg.flagG = 1;
        cfg.flagO = 0;
    }

    @Override
    public void onRelease() {
    }

    // Scales a raw value down by 12; anything above 10 maps to 15.
    public static int toLevel(int b) {
        // Integer division floors the result, so 0..11 gives 0, 60 gives 5, 120..131 gives 10 and
        // 132 or more gives 15.
        int result = b / 12;
        return result > 10 ? 15 : result;
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        int id = data[offset + 1];

        switch (id) {
            case -16:
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                break;

            case 114:
                HandlerMain.radarRl(toLevel(data[offset + 8] & 0xFF));
                HandlerMain.radarRml(toLevel(data[offset + 9] & 0xFF));
                HandlerMain.radarRmr(toLevel(data[offset + 10] & 0xFF));
                HandlerMain.radarRr(toLevel(data[offset + 11] & 0xFF));
                break;

            case 115:
                // Bit 7 of byte 8 marks a reading; the low 7 bits are scaled as 600 + 10 * value,
                // so 0x85 gives 650, and a clear bit reports 0.
                if ((data[offset + 8] & 0x80) == 128) {
                    HandlerMain.tempOut(((data[offset + 8] & 0x7F) * 10) + 600);
                    break;
                } else {
                    HandlerMain.tempOut(0);
                    break;
                }
        }
    }

    @Override
    public void cmd(int code, int[] ints, float[] floats, String[] strings) {
    }

    @Override
    public void register(IModuleCallback callback, int id, int mask) {
    }

    @Override
    public ModuleObject get(int code, int[] ints, float[] floats, String[] strings) {
        return null;
    }
}
