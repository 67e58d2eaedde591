/*
 * Decodes two frame types selected by the second byte. One carries a display name; the other
 * carries status bits and a raw temperature, which go out through CanbusFactory.sendParam.
 * registerCallbackWithMask answers from CanBusState.slotValues.
 */
package app.canbus;

import app.ipc.ModuleData;
import app.ipc.Request;
import app.util.ModuleCallbackList;

public class TempModule extends BaseModule {
    @Override
    public void onInit() {
        this.settings.packageNames = null;
        this.settings.optionE = 0;
        this.settings.optionF = 1;
        this.settings.optionG = 0;
        this.settings.optionO = 0;
    }

    @Override
    public void onRelease() {

    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        switch (data[offset + 1]) {

            // The cast is needed because the switch value is a signed byte, so 0xF0 arrives as
            // -16.
            case (byte) 0xF0:
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                break;

            case 0x76:
                byte byte0 = data[offset+2];
                byte byte1 = data[offset+3];
                byte byte2 = data[offset+4];
                byte byte4 = data[offset+6];

                // Parameter 12 takes bits 5 and 4, giving 0..3. The other parameters are single
                // bits.
                CanbusFactory.sendParam(10, (int)(byte0 >> 6) & 1);
                CanbusFactory.sendParam(12, (int)(byte0 >> 4) & 3);

                CanbusFactory.sendParam(16, (int)(byte1 >> 7) & 1);
                CanbusFactory.sendParam(11, (int)(byte1 >> 6) & 1);

                // Unlike StatusModule3's 0x21 frame, parameter 27 gets the raw unsigned byte,
                // 0..255, with no scaling.
                CanbusFactory.sendParam(27, byte2 & 0xff);

                CanbusFactory.sendParam(65, (int)(byte4 >> 7) & 1);
                CanbusFactory.sendParam(20, (int)(byte4 >> 6) & 1);
                CanbusFactory.sendParam(19, (int)(byte4 >> 5) & 1);
                CanbusFactory.sendParam(18, (int)(byte4 >> 4) & 1);
                // The low nibble, 0..15, goes to parameter 21.
                CanbusFactory.sendParam(21, (int)(byte4 >> 0) & 0xf);
                break;
        }
    }

    @Override
    public void sendValues(int commandId, int[] intValues, float[] floatValues, String[] strValues) {

    }

    @Override
    public void registerCallbackWithMask(Request request, int index, int flags) {
        if (index >= 0 && index < 98) {
            int value = CanBusState.slotValues[index];
            ModuleCallbackList.sendInts(request, index, value);
        }
    }

    @Override
    public ModuleData queryState(int commandId, int[] intValues, float[] floatValues, String[] strValues) {
        return null;
    }
}
