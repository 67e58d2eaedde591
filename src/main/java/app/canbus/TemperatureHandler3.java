/*
 * Decodes four frame types, chosen by the byte at offset itself rather than offset+1, into rear
 * radar values, key events, a temperature and a steering angle. Only parseFrame does work: the
 * init, settings, callback and release hooks are empty, and queryState returns null. rawValue and
 * selectedIndex carry the key pairing from one type 2 frame to the next.
 */
package app.canbus;

import app.canbus2.ControlHub;
import app.ipc.CanbusMessages;
import app.settings.AppContext2;

public class TemperatureHandler3 extends BaseModule {
    public int rawValue;

    public int selectedIndex;

    public int[][] valueTable;

    public TemperatureHandler3() {
        this.rawValue = 0;
        this.valueTable = new int[][] { { 1, 7 }, { 2, 8 }, { 3, 2 }, { 4, 12 }, { 5, 18 }, { 6, 68 }, { 7, 67 } };
    }

    @Override
    public void onInit() {}

    @Override
    public void sendValues(int index, int[] values, float[] fvalues, String[] svalues) {}

    @Override
    public CanbusMessages.ModuleData queryState(int index, int[] values, float[] fvalues, String[] svalues) {
        return null;
    }

    @Override
    public void registerCallbackWithMask(CanbusMessages.Request callback, int slotIndex, int mask) {}

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        int value;
        switch (data[offset]) {
            case 8:
                if (CarConfig.isEnabled()) {
                    // & 0xFF reads each distance byte as unsigned, giving 0..255.
                    AppContext2.MainControl.setRadarRear1(ControlHub.CommandPackets.encodeSwing(data[offset + 2] & 0xFF));
                    AppContext2.MainControl.setRadarRear2(ControlHub.CommandPackets.encodeSwing(data[offset + 3] & 0xFF));
                    AppContext2.MainControl.setRadarRear3(ControlHub.CommandPackets.encodeSwing(data[offset + 3] & 0xFF));
                    AppContext2.MainControl.setRadarRear4(ControlHub.CommandPackets.encodeSwing(data[offset + 4] & 0xFF));
                }
                return;
            case 2:
                if (CarConfig.isEnabled()) {
                    this.rawValue = data[offset + 2] & 0xFF;
                    int index;
                    for (index = 0; index < this.valueTable.length; index++) {
                        if (this.rawValue == this.valueTable[index][0]) {
                            if (this.rawValue != 0)
                                this.selectedIndex = index;
                            break;
                        }
                    }
                    // The choice depends on byte 3, not on the code: nonzero sends the matched key
                    // with 0, and zero sends the key of selectedIndex with 1. selectedIndex is not
                    // reset here, so repeated zero frames resend that key; e.g. code 5 with byte 3
                    // = 1 sends key 18 with 0, then byte 3 = 0 sends key 18 with 1.
                    if ((data[offset + 3] & 0xFF) != 0) {
                        if (index < this.valueTable.length)
                            ControlHub.CanbusKeys.sendKey(this.valueTable[index][1], 0);
                    } else if (index <= this.valueTable.length) {
                        ControlHub.CanbusKeys.sendKey(this.valueTable[this.selectedIndex][1], 1);
                    }
                }
                return;
            case 5:
                if (CarConfig.isEnabled()) {
                    value = data[offset + 2] & 0xFF;
                    // The test holds exactly for raw values below 80, so raw 80 maps to 1000 and
                    // each step is 5: raw 75 gives 975 and raw 85 gives 1025. Raw 0 is sent as
                    // 600, with no lower cutoff.
                    int div = value / 2;
                    value %= 2;
                    if (div * 10 + value < 400) {
                        div = 40 - div;
                        if (value != 0)
                            div--;
                        value = 1000 - div * 10 - value * 5;
                    } else {
                        div -= 40;
                        value = 1000 + div * 10 + value * 5;
                    }
                    AppContext2.MainControl.setTemperature(value);
                }
                return;
            case 48:
                // The bytes are passed signed, so 0x80 to 0xFF arrive as -128 to -1.
                CanbusUtil.sendSteerAngleDelta(data[offset + 2], data[offset + 3], 32768, true, 12100);
                return;
        }
    }

    @Override
    public void onRelease() {}
}
