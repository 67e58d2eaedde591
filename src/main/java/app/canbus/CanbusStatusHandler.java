/*
 * Decodes incoming CAN frames by the command byte at offset one. One frame type carries eight
 * radar levels, which are remapped and pushed to HandlerMain, and another carries two steering
 * bytes forwarded to CanbusFactory. The lifecycle, command and register hooks do nothing, and get
 * returns null.
 */
package app.canbus;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.main.HandlerMain;

public class CanbusStatusHandler extends BaseModule {
    @Override
    public void onInit() {
    }

    @Override
    public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) {
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void parseFrame(byte[] data, int start, int length) {
        // The byte is signed, so case -41 matches the raw value 0xD7; unknown command bytes are
        // ignored.
        switch (data[start + 1]) {
            case -41:
                // Bytes 3 to 10 feed the eight radar setters in order; & 255 makes each byte 0 to
                // 255, so byte -1 becomes 255 and maps to 15.
                HandlerMain.radarRl(mapLevel(data[start + 3] & 255));
                HandlerMain.radarRml(mapLevel(data[start + 4] & 255));
                HandlerMain.radarRmr(mapLevel(data[start + 5] & 255));
                HandlerMain.radarRr(mapLevel(data[start + 6] & 255));
                HandlerMain.radarFl(mapLevel(data[start + 7] & 255));
                HandlerMain.radarFml(mapLevel(data[start + 8] & 255));
                HandlerMain.radarFmr(mapLevel(data[start + 9] & 255));
                HandlerMain.radarFr(mapLevel(data[start + 10] & 255));
                return;
            case 26:
                // Byte 9 is passed before byte 8.
                CanbusFactory.sendSteerAngleSigned16(data[start + 9], data[start + 8], true, 540);
                return;
            default:
                return;
        }
    }

    /**
     * Spreads levels 0 to 6 as 0, 1, 3, 5, 6, 8, 9; any other value, such as 7 or 255, yields 15.
     */
    public static int mapLevel(int level) {
        switch (level) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 3;
            case 3:
                return 5;
            case 4:
                return 6;
            case 5:
                return 8;
            case 6:
                return 9;
            default:
                return 15;
        }
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) {
        return null;
    }
}
