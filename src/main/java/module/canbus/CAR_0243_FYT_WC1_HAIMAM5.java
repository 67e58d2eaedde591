/*
 * Decodes frames by switching on byte 1. It sends door bits and a steering angle pair as params
 * through CanbusFactory, and passes seat heat and vent levels to HandlerMain setters after
 * converting them with mapSeatCode. CanBusState supplies reverseFlag, lastSource and isEnabled,
 * which reorder or gate that output. Each case reads fixed offsets from address, and size is never
 * read.
 */
package module.canbus;

import app.canbus.*;

import util.ModuleCallbackList;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.HandlerMain;

/**
 * Decodes frames keyed by their second byte, unlike LightModule, which switches on the first.
 */
public class CAR_0243_FYT_WC1_HAIMAM5 extends BaseModule {
    /**
     * Only sets flags and registers nothing, so onRelease has nothing to undo.
     */
    @Override // app.canbus.BaseModule
    public void onInit() {
        this.settings.packages = null;
        this.settings.flagE = 1;
        this.settings.flagF = 0;
        this.settings.flagG = 0;
        this.settings.flagO = 0;
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] frame, int address, int size) {
        // Bytes are signed in Java, so an id of 0x80 or above would compare as a negative number.
        // All case labels here are below 128.
        switch (frame[address + 1]) {
            // Example with reverseFlag 0: byte 2 = 0x10 and byte 3 = 0x40 send 1 for both params 1
            // and 2. Bits 3 and 2 of byte 3 go to params 3 and 4.
            case 114:
                byte flagA = frame[address + 2];
                byte flagB = frame[address + 3];
                // The two door bits come from different bytes; reverseFlag swaps which one feeds
                // params 1 and 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (flagA >> 4) & 1);
                    CanbusFactory.sendParam(2, (flagB >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (flagB >> 6) & 1);
                    CanbusFactory.sendParam(2, (flagA >> 4) & 1);
                }
                CanbusFactory.sendParam(3, (flagB >> 3) & 1);
                CanbusFactory.sendParam(4, (flagB >> 2) & 1);
                return;
            // Only when lastSource is 243 is the angle pair sent. Any other source ignores this
            // frame.
            case 115:
                if (CanBusState.lastSource == 243) {
                    // Bytes 6 and 7 are read unsigned, so the frame must hold at least eight bytes
                    // from address.
                    CanbusFactory.sendSteerAnglePair(frame[address + 6] & 255, frame[address + 7] & 255, 134);
                    return;
                }
                return;
            case 122:
                if (CanBusState.lastSource == 65779 && CanBusState.isEnabled()) {
                    // Byte 2 selects the target: 2 to 5 are single seats, 0 sets both heat levels,
                    // and 1 sets both vents. The checks are independent ifs, which is why codes 0
                    // and 1 each drive two setters.
                    if ((frame[address + 2] & 255) == 2) {
                        HandlerMain.setLeftSeat(mapSeatCode(frame[address + 3]));
                    }
                    if ((frame[address + 2] & 255) == 3) {
                        HandlerMain.setRightSeat(mapSeatCode(frame[address + 3]));
                    }
                    if ((frame[address + 2] & 255) == 4) {
                        HandlerMain.setRearLeftSeat(mapSeatCode(frame[address + 3]));
                    }
                    if ((frame[address + 2] & 255) == 5) {
                        HandlerMain.setRearRightSeat(mapSeatCode(frame[address + 3]));
                    }
                    // Example: byte 2 = 0 and byte 3 = 1 set both left and right heat to 8. Byte 3
                    // = 2 would set both to 10.
                    if ((frame[address + 2] & 255) == 0) {
                        HandlerMain.setLeftHeat(mapSeatCode(frame[address + 3]));
                    }
                    if ((frame[address + 2] & 255) == 0) {
                        HandlerMain.setRightHeat(mapSeatCode(frame[address + 3]));
                    }
                    if ((frame[address + 2] & 255) == 1) {
                        HandlerMain.setLeftVent(mapSeatCode(frame[address + 3]));
                    }
                    if ((frame[address + 2] & 255) == 1) {
                        HandlerMain.setRightVent(mapSeatCode(frame[address + 3]));
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Sends slotValues[module] to cb when it registers. The mask argument is not read.
     */
    @Override // app.canbus.BaseModule
    public void register(IModuleCallback cb, int module, int mask) {
        // The bound keeps the slotValues index within 0..6.
        if (module >= 0 && module < 7) {
            ModuleCallbackList.update(cb, module, CanBusState.slotValues[module]);
        }
    }

    /**
     * Receives a signed byte: 0 gives 0, 1 gives 8, and every other value, negatives included,
     * gives 10.
     */
    public static int mapSeatCode(int code) {
        switch (code) {
            case 0:
                return 0;
            case 1:
                return 8;
            default:
                return 10;
        }
    }

    /**
     * Always returns null.
     */
    @Override // app.canbus.BaseModule
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    /**
     * Accepts every command and ignores it, so nothing is sent to the MCU.
     */
    @Override // app.canbus.BaseModule
    public void cmd(int what, int[] ints, float[] floats, String[] strings) {
    }

    @Override // app.canbus.BaseModule
    public void onRelease() {
    }
}
