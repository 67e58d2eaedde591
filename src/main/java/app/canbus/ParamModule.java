/*
 * Reads radar frames whose first byte is 34 and, while the CAN bus is enabled, passes four encoded
 * levels to the car display. The other overrides are empty, and queryState returns null.
 */
package app.canbus;

import app.canbus2.CommandPackets;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.settings.CarDisplay;

public class ParamModule extends BaseModule {
    @Override // app.canbus.BaseModule
    public void onInit() {
    }

    @Override // app.canbus.BaseModule
    public void onRelease() {
    }

    @Override // app.canbus.BaseModule
    public void sendValues(int i, int[] iArr, float[] fArr, String[] strArr) {
    }

    @Override // app.canbus.BaseModule
    public void registerCallbackWithMask(Request request, int i, int i2) {
    }

    @Override // app.canbus.BaseModule
    public ModuleData queryState(int i, int[] iArr, float[] fArr, String[] strArr) {
        return null;
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] buffer, int offset, int length) {
        // Here the type is the first byte, unlike CountdownModule, which reads the second.
        int id = buffer[offset];
        if (id == 34) {
            if (!CanBusState.isEnabled()) {
                return;
            }
            int flags = buffer[offset + 2];
            int leftV = buffer[offset + 3];
            int leftA = buffer[offset + 4];
            int rightV = buffer[offset + 5];
            int rightA = buffer[offset + 6];
            // Bit 0 of byte 2 chooses the set: clear writes the second radar levels, set writes
            // the first. The same four values go to levels 1 to 4 in either case.
            boolean isLeft = (flags & 1) == 0;
            // Each of bytes 3 to 6 is masked to 0 to 255 before encoding, so a raw -1 is passed as
            // 255.
            int v1a = CommandPackets.encodeDirection(leftV & 0xff);
            int v2a = CommandPackets.encodeDirection(leftA & 0xff);
            int v1b = CommandPackets.encodeDirection(rightV & 0xff);
            int v2b = CommandPackets.encodeDirection(rightA & 0xff);
            if (isLeft) {
                CarDisplay.setSecondRadarLevel1(v1a);
                CarDisplay.setSecondRadarLevel2(v2a);
                CarDisplay.setSecondRadarLevel3(v1b);
                CarDisplay.setSecondRadarLevel4(v2b);
            } else {
                CarDisplay.setFirstRadarLevel1(v1a);
                CarDisplay.setFirstRadarLevel2(v2a);
                CarDisplay.setFirstRadarLevel3(v1b);
                CarDisplay.setFirstRadarLevel4(v2b);
            }
        }
    }
}
