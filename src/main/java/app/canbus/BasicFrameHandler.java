/*
 * Decodes incoming frames by the type byte at data[offset], with the payload from offset + 2, and
 * pushes the results to MainControl levels or to CanbusFactory parameter and steering calls.
 * onInit fills the shared settings and sends one MCU command picked by CanBusState.lockState.
 * registerCallbackWithMask answers a slot request from CanBusState.slotValues.
 */
package app.canbus;

import app.util.ModuleCallbackList;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.settings.MainControl;
import protocol.CanSender;

public class BasicFrameHandler extends BaseModule {

    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.enableFlag = 1;
        this.settings.flagF = 0;
        this.settings.flagG = 0;
        this.settings.flagO = 0;
        // Only lock states 2, 3 and 4 send a command, and they differ only in the last argument
        // (17, 33 or 49). Any other state sends nothing.
        if (CanBusState.lockState == 2) {
            CanSender.sendMcuData(227, 136, 1, 17);
        } else if (CanBusState.lockState == 3) {
            CanSender.sendMcuData(227, 136, 1, 33);
        } else if (CanBusState.lockState == 4) {
            CanSender.sendMcuData(227, 136, 1, 49);
        }
    }

    @Override
    public void sendValues(int typeIndex, int[] intValues, float[] floatValues, String[] stringValues) {
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        switch (data[offset]) {
        case (byte)0x02:
            CanbusFactory.sendSteerAngleSigned8(data[offset + 2], false, 40);
            break;
        // Four payload bytes carry eight 4-bit codes for levels 1 to 8, high nibble first. The &
        // 0xF after each shift drops the sign bits that a negative byte brings in. Example:
        // data[offset + 2] = 0x47 gives codes 4 and 7, so level 1 becomes 5 and level 2 becomes 9.
        case (byte)0x05:
            MainControl.setLevel1(mapSpeedLevel((data[offset + 2] >> 4) & 0xF));
            MainControl.setLevel2(mapSpeedLevel(data[offset + 2] & 0xF));
            MainControl.setLevel3(mapSpeedLevel((data[offset + 3] >> 4) & 0xF));
            MainControl.setLevel4(mapSpeedLevel(data[offset + 3] & 0xF));
            MainControl.setLevel5(mapSpeedLevel((data[offset + 4] >> 4) & 0xF));
            MainControl.setLevel6(mapSpeedLevel(data[offset + 4] & 0xF));
            MainControl.setLevel7(mapSpeedLevel((data[offset + 5] >> 4) & 0xF));
            MainControl.setLevel8(mapSpeedLevel(data[offset + 5] & 0xF));
            break;
        case (byte)0x0B: {
            byte payload = data[offset + 2];
            // With reverseFlag 0, bit 0 goes to parameter 1 and bit 1 to parameter 2; any other
            // value swaps them. Bits 2 to 5 then go to parameters 3, 4, 5 and 0.
            if (CanBusState.reverseFlag == 0) {
                CanbusFactory.sendParam(1, payload & 1);
                CanbusFactory.sendParam(2, (payload >> 1) & 1);
            } else {
                CanbusFactory.sendParam(1, (payload >> 1) & 1);
                CanbusFactory.sendParam(2, payload & 1);
            }
            CanbusFactory.sendParam(3, (payload >> 2) & 1);
            CanbusFactory.sendParam(4, (payload >> 3) & 1);
            CanbusFactory.sendParam(5, (payload >> 4) & 1);
            CanbusFactory.sendParam(0, (payload >> 5) & 1);
            break;
        }
        case (byte)0x0D:
            // The byte is masked to 0..255, so 0x90 is sent as 144 rather than -112.
            CanbusFactory.sendParam(7, data[offset + 2] & 0xFF);
            break;
        }
    }

    @Override
    public ModuleData queryState(int typeIndex, int[] intValues, float[] floatValues, String[] stringValues) {
        return null;
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void registerCallbackWithMask(Request request, int slotIndex, int mask) {
        // Only slots 0 to 7 are answered, and the check runs before slotValues is indexed. Any
        // other index returns with no callback.
        if (slotIndex < 0 || slotIndex >= 8) {
            return;
        }
        ModuleCallbackList.sendInts(request, slotIndex, CanBusState.slotValues[slotIndex]);
    }

    /**
     * Maps a 4-bit code through a fixed table: 1 gives 0, 2 gives 2, 3 gives 3, 4 gives 5, 5 gives
     * 7, 6 gives 8 and 7 gives 9. Codes 0 and 8 to 15 all fall to 15.
     */
    public static int mapSpeedLevel(int raw) {
        switch (raw) {
            case 1:
                return 0;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 5;
            case 5:
                return 7;
            case 6:
                return 8;
            case 7:
                return 9;
            default:
                return 15;
        }
    }
}
