/*
 * Decodes incoming CAN frames, picked by their first byte, into indicator parameters, a
 * steering-angle delta and a display name. It also replays the stored slot value to a callback
 * when one registers. onInit only sets four settings flags, and the query, command and release
 * hooks do nothing.
 */
package app.canbus;

import app.ipc.CallbackDispatcher;
import app.ipc.ModuleData;
import app.ipc.Request;

public class CarSettingsModule extends BaseModule {
    @Override // app.canbus.BaseModule
    public void onInit() {
        this.settings.flagE = 1;
        this.settings.flagF = 0;
        this.settings.flagG = 0;
        this.settings.flagO = 0;
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] frame, int address, int size) {
        // Dispatch is on frame[address]. Any other frame type is ignored.
        switch (frame[address]) {
            case 36:
                byte flagBA = frame[address + 2];
                // With reverseFlag 0, bit 7 goes to param 2 and bit 6 to param 1; otherwise the
                // two are swapped. Example: byte 0x80 with reverseFlag 0 sends param 2 = 1 and
                // param 1 = 0.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, (flagBA >> 7) & 1);
                    CanbusFactory.sendParam(1, (flagBA >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (flagBA >> 7) & 1);
                    CanbusFactory.sendParam(2, (flagBA >> 6) & 1);
                }
                CanbusFactory.sendParam(4, (flagBA >> 5) & 1);
                CanbusFactory.sendParam(3, (flagBA >> 4) & 1);
                CanbusFactory.sendParam(5, (flagBA >> 3) & 1);
                return;
            case 41:
                // Byte 3 is passed ahead of byte 2 as the first two arguments, together with fixed
                // scaling constants.
                CanbusFactory.sendSteerAngleDelta(frame[address + 3], frame[address + 2], 7808, false, 5900);
                return;
            case 127:
                // The name text starts two bytes past the frame type, spans size - 2 bytes and is
                // decoded with the platform default charset.
                CanbusFactory.setDisplayName(new String(frame, address + 2, size - 2));
                return;
            default:
                return;
        }
    }

    @Override // app.canbus.BaseModule
    public void registerCallbackWithMask(Request cb, int module, int mask) {
        // Modules outside 0..97 get no reply, which keeps the slotValues index within that range.
        if (module >= 0 && module < 98) {
            CallbackDispatcher.notifyValue(cb, module, CanBusState.slotValues[module]);
        }
    }

    @Override // app.canbus.BaseModule
    public ModuleData queryState(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override // app.canbus.BaseModule
    public void sendValues(int what, int[] ints, float[] floats, String[] strings) {
    }

    @Override // app.canbus.BaseModule
    public void onRelease() {
    }
}
