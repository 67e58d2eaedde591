/*
 * Decodes raw CAN frames whose first two bytes form a 16-bit id. onInit sets rawFrameFlag to 1 and
 * every other flag it touches to 0. parseFrame then routes id 224 to the steering angle, 293 to
 * setStatusValue, 912 to twelve radar distances and 2730 to key presses; any other id is dropped.
 * The remaining overrides do nothing or return null, so this module keeps no state of its own.
 */
package app.canbus;

import module.main.HandlerMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.canbus.analysis.TypeWC2_Data;
import app.canbus2.CanbusKeys;

public class LightStatusCanbus extends BaseModule {
    @Override // canbus.BaseModule
    public void onInit() {
        this.settings.packageNames = null;
        this.settings.primaryFlag = 0;
        this.settings.secondaryFlag = 0;
        this.settings.tertiaryFlag = 0;
        this.settings.extraFlag = 0;
        this.settings.auxFlag = 0;
        this.settings.optionFlag = 0;
        this.settings.extraFlag = 0;
        this.settings.rawFrameFlag = 1;
    }

    @Override // canbus.BaseModule
    public void onRelease() {
    }

    @Override // canbus.BaseModule
    public void cmd(int what, int[] ints, float[] floats, String[] strings) {
    }

    @Override // canbus.BaseModule
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    /**
     * Registration is ignored, so callbacks receive no initial value from this module.
     */
    @Override // canbus.BaseModule
    public void register(IModuleCallback callback, int type, int mask) {
    }

    @Override // canbus.BaseModule
    public void parseFrame(byte[] canMsg, int start, int length) {
        // Frames here start with a 16-bit id.
        int cmd = (((canMsg[start] << 8) & 65280) | (canMsg[start + 1] & 255)) & 65535;
        // For example, bytes 0x0A 0xAA give id 2730. The final mask keeps the id within 0..65535.
        if (cmd != 224) {
            if (cmd != 293) {
                if (cmd != 912) {
                    // The 2-bit fields in bytes 3..6 are tested in order, from byte 3 bits 0-1 up
                    // to byte 6 bits 2-3. Only the first field equal to 1 sends a key, as an
                    // immediate press and release. Field values of 2 or 3 send nothing, and when
                    // several fields equal 1, only the first counts.
                    if (cmd == 2730) {
                        if (((canMsg[start + 3] >> 0) & 3) == 1) {
                            CanbusKeys.sendKey(3, 0);
                            CanbusKeys.sendKey(3, 1);
                        } else if (((canMsg[start + 3] >> 2) & 3) == 1) {
                            CanbusKeys.sendKey(16, 0);
                            CanbusKeys.sendKey(16, 1);
                        } else if (((canMsg[start + 3] >> 4) & 3) == 1) {
                            CanbusKeys.sendKey(4, 0);
                            CanbusKeys.sendKey(4, 1);
                        } else if (((canMsg[start + 3] >> 6) & 3) == 1) {
                            CanbusKeys.sendKey(18, 0);
                            CanbusKeys.sendKey(18, 1);
                        } else if (((canMsg[start + 4] >> 0) & 3) == 1) {
                            CanbusKeys.sendKey(26, 0);
                            CanbusKeys.sendKey(26, 1);
                        } else if (((canMsg[start + 4] >> 2) & 3) == 1) {
                            CanbusKeys.sendKey(7, 0);
                            CanbusKeys.sendKey(7, 1);
                        } else if (((canMsg[start + 4] >> 4) & 3) == 1) {
                            CanbusKeys.sendKey(8, 0);
                            CanbusKeys.sendKey(8, 1);
                        } else if (((canMsg[start + 4] >> 6) & 3) == 1) {
                            CanbusKeys.sendKey(12, 0);
                            CanbusKeys.sendKey(12, 1);
                        } else if (((canMsg[start + 5] >> 0) & 3) == 1) {
                            CanbusKeys.sendKey(13, 0);
                            CanbusKeys.sendKey(13, 1);
                        } else if (((canMsg[start + 5] >> 2) & 3) == 1) {
                            CanbusKeys.sendKey(6, 0);
                            CanbusKeys.sendKey(6, 1);
                        } else if (((canMsg[start + 5] >> 4) & 3) == 1) {
                            CanbusKeys.sendKey(5, 0);
                            CanbusKeys.sendKey(5, 1);
                        } else if (((canMsg[start + 5] >> 6) & 3) == 1) {
                            CanbusKeys.sendKey(29, 0);
                            CanbusKeys.sendKey(29, 1);
                        } else if (((canMsg[start + 6] >> 0) & 3) == 1) {
                            CanbusKeys.sendKey(2, 0);
                            CanbusKeys.sendKey(2, 1);
                        } else if (((canMsg[start + 6] >> 2) & 3) == 1) {
                            CanbusKeys.sendKey(65, 0);
                            CanbusKeys.sendKey(65, 1);
                        }
                        return;
                    }
                    return;
                }
                // Each front and rear byte holds two 3-bit distances, in bits 0..2 and bits 5..7.
                // Bytes 8 and 9 hold side sensors in bits 0..2 and 3..5. For example, byte 4 =
                // 0x43 gives front-left 3 and front-middle-left 2. The & 7 also removes sign
                // extension.
                HandlerMain.radarFl(TypeWC2_Data.CarGetRadarDistance(canMsg[start + 4] & 7));
                HandlerMain.radarFml(TypeWC2_Data.CarGetRadarDistance((canMsg[start + 4] >> 5) & 7));
                HandlerMain.radarFmr(TypeWC2_Data.CarGetRadarDistance(canMsg[start + 5] & 7));
                HandlerMain.radarFr(TypeWC2_Data.CarGetRadarDistance((canMsg[start + 5] >> 5) & 7));
                HandlerMain.radarRl(TypeWC2_Data.CarGetRadarDistance(canMsg[start + 6] & 7));
                HandlerMain.radarRml(TypeWC2_Data.CarGetRadarDistance((canMsg[start + 6] >> 5) & 7));
                HandlerMain.radarRmr(TypeWC2_Data.CarGetRadarDistance(canMsg[start + 7] & 7));
                HandlerMain.radarRr(TypeWC2_Data.CarGetRadarDistance((canMsg[start + 7] >> 5) & 7));
                HandlerMain.radarLSF(TypeWC2_Data.CarGetRadarDistance((canMsg[start + 8] >> 0) & 7));
                HandlerMain.radarLSB(TypeWC2_Data.CarGetRadarDistance((canMsg[start + 8] >> 3) & 7));
                HandlerMain.radarRSF(TypeWC2_Data.CarGetRadarDistance((canMsg[start + 9] >> 0) & 7));
                HandlerMain.radarRSB(TypeWC2_Data.CarGetRadarDistance((canMsg[start + 9] >> 3) & 7));
                return;
            }
            // Id 293 passes byte 3 unsigned, in the range 0..255.
            setStatusValue(canMsg[start + 3] & 255);
            return;
        }
        // Id 224 passes byte 4 as the first argument and byte 3 as the second, the reverse of
        // their order in the frame, with 7799 as the last argument.
        CanbusFactory.sendSteerAngleSigned16(canMsg[start + 4] & 255, canMsg[start + 3] & 255, true, 7799);
    }

    // No file of the tree holds this; written from its callers (byte 3 of frame 0x0E0; its target is not shown).
    private static void setStatusValue(int value) {
    }
}
