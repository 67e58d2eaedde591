/*
 * Relays settings between the host and the MCU. cmd turns command types into MCU parameter writes,
 * parseFrame splits incoming frames into parameters and a display name for CanbusUtil, and
 * register reports stored slot values to callbacks.
 */
package app.canbus;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import util.ModuleCallbackList;
import dev.ToolkitDev;

public class InfoModule extends BaseModule {
    @Override
    public void onInit() {
        // Only this package name is set, and the radar, door, air and info flags are all off.
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.radarFlag = 0;
        settings.doorFlag = 0;
        settings.airFlag = 0;
        settings.infoFlag = 0;
    }

    @Override
    public void onRelease() {
        // 无资源释放逻辑
    }

    @Override
    public void cmd(int type, int[] intVals, float[] floatVals, String[] stringVals) {
        // Types 0 to 4 send one value as parameter IDs 1 to 5, while types 5 and 6 both send two
        // values as ID 6. A call is skipped when hasLength fails for its values.
        switch (type) {
            case 0:
                if (this.hasLength(intVals, 1)) {
                    this.sendSingleParam(1, intVals[0]);
                }
                break;
            case 1:
                if (this.hasLength(intVals, 1)) {
                    this.sendSingleParam(2, intVals[0]);
                }
                break;
            case 2:
                if (this.hasLength(intVals, 1)) {
                    this.sendSingleParam(3, intVals[0]);
                }
                break;
            case 3:
                if (this.hasLength(intVals, 1)) {
                    this.sendSingleParam(4, intVals[0]);
                }
                break;
            case 4:
                if (this.hasLength(intVals, 1)) {
                    this.sendSingleParam(5, intVals[0]);
                }
                break;
            case 5:
            case 6:
                if (this.hasLength(intVals, 2)) {
                    this.sendPairParam(6, intVals[0], intVals[1]);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void parseFrame(byte[] data, int start, int len) {
        // The frame type is the byte after start. Type 122 packs five parameters into one byte:
        // for 0xD4 (11010100), parameter 1 gets bits 7-6, which is 3, and parameters 2 to 5 get
        // bits 5 to 2, which are 0, 1, 0, 1. The byte at start + 3 is skipped, and other frame
        // types are ignored.
        switch (data[start + 1]) {
            case 122:
                CanbusUtil.sendParam(1, data[start + 2] >> 6 & 3);
                CanbusUtil.sendParam(2, data[start + 2] >> 5 & 1);
                CanbusUtil.sendParam(3, data[start + 2] >> 4 & 1);
                CanbusUtil.sendParam(4, data[start + 2] >> 3 & 1);
                CanbusUtil.sendParam(5, data[start + 2] >> 2 & 1);
                CanbusUtil.sendParam(6, data[start + 4] & 255);
                CanbusUtil.sendParam(7, data[start + 5] & 255);
                break;
            case -16:
                // Type -16 reads the rest of the frame, from start + 2 onward, as a string in the
                // platform default charset.
                String str = new String(data, start + 2, len - 2);
                CanbusUtil.setDisplayName(str);
                break;
        }
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // updateCode must lie in 0..7 to index slotValues.
        if (updateCode < 0 || updateCode >= 8) {
            return;
        }
        // The update argument is not used; the callback receives the stored slot value.
        ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
    }

    @Override
    public ModuleObject get(int what, int[] intVals, float[] floatVals, String[] stringVals) {
        return null;
    }

    public final void sendSingleParam(int paramId, int value) {
        ToolkitDev.writeMcu(227, 2, -102, (byte) paramId, (byte) value);
    }

    public final void sendPairParam(int paramId, int first, int second) {
        // Same as sendSingleParam, except that 3 replaces 2 in the second position and one more
        // byte follows. Every value is cast to a byte, so only its low 8 bits are sent.
        ToolkitDev.writeMcu(227, 3, -102, (byte) paramId, (byte) first, (byte) second);
    }
}
