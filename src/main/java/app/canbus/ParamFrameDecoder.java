/*
 * Resets the settings on init and uses page index 1 only when the upper 16 bits of lastSource
 * equal 1. Frames whose first byte is 1 are decoded into parameters sent through
 * CanbusFactory.sendParam. Flag bits come from bytes 6 and 7. Two two-digit values come from
 * seven-segment byte pairs. register passes a callback the stored value for its slot.
 */
package app.canbus;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import util.ModuleCallbackList;

public class ParamFrameDecoder extends BaseModule {
    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.lastMode = 0;
        this.settings.volumeLevel = 0;
        this.settings.sourceIndex = 0;
        int sourceIndex = (CanBusState.lastSource >> 16) & 65535;
        if (sourceIndex == 1) {
            this.settings.pageIndex = 1;
        } else {
            this.settings.pageIndex = 0;
        }
        this.settings.toggle = 0;
    }

    @Override
    public void parseFrame(byte[] bytes, int offset, int length) {
        if (bytes[offset] == 1) {
            byte hi = bytes[offset + 6];
            byte lo = bytes[offset + 7];
            // The mask 15 discards sign extension from the signed byte; for example hi 0xA2 sends
            // 10 to parameter 21 and 1 to parameter 11.
            CanbusFactory.sendParam(21, (hi >> 4) & 15);
            CanbusFactory.sendParam(11, (hi >> 1) & 1);
            CanbusFactory.sendParam(13, (lo >> 1) & 1);
            CanbusFactory.sendParam(19, (lo >> 2) & 1);
            CanbusFactory.sendParam(18, (lo >> 3) & 1);
            CanbusFactory.sendParam(20, (lo >> 4) & 1);
            // Tens digit from byte 2, units from byte 3; the patterns 91 and 79 give 2*10+3 = 23.
            int upperVal = (decodeCode(bytes[offset + 2]) * 10) + decodeCode(bytes[offset + 3]);
            int upperCode = decodeCode(bytes[offset + 2]);
            // A real digit sends the value, the markers 255 and 238 send -3 and -2, and an unknown
            // pattern (221) sends nothing.
            if (upperCode <= 9) {
                CanbusFactory.sendParam(27, upperVal);
            } else if (upperCode == 255) {
                CanbusFactory.sendParam(27, -3);
            } else if (upperCode == 238) {
                CanbusFactory.sendParam(27, -2);
            }
            // Bytes 4 and 5 are treated the same way for parameter 28.
            int lowerVal = (decodeCode(bytes[offset + 4]) * 10) + decodeCode(bytes[offset + 5]);
            int lowerCode = decodeCode(bytes[offset + 4]);
            if (lowerCode <= 9) {
                CanbusFactory.sendParam(28, lowerVal);
            } else if (lowerCode == 255) {
                CanbusFactory.sendParam(28, -3);
            } else if (lowerCode == 238) {
                CanbusFactory.sendParam(28, -2);
            }
        }
    }

    // Maps a seven-segment display pattern to its digit; 238 and 255 are marker codes, 221 is unknown.
    public int decodeCode(int code) {
        // Arguments come from signed bytes, so any pattern above 127 arrives negative and ends at
        // the default.
        switch (code) {
            case 6:
                return 1;
            case 56:
                return 238;
            case 63:
                return 0;
            case 79:
                return 3;
            case 91:
                return 2;
            case 102:
                return 4;
            case 109:
                return 5;
            case 111:
                return 9;
            case 118:
                return 255;
            case 125:
                return 6;
            case 127:
                return 8;
            default:
                return 221;
        }
    }

    @Override
    public void register(IModuleCallback callback, int index, int mask) {
        // Indexes outside 0–97 are ignored, and no callback is updated.
        if (index >= 0 && index < 98) {
            ModuleCallbackList.update(callback, index, CanBusState.slotValues[index]);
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
    public void onRelease() {
        return;
    }
}
