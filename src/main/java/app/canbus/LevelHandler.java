/*
 * Restores, applies and persists one integer setting and decodes two frame types by the command
 * byte at offset+1. onInit registers the preference cache and reapplies the saved value, which
 * defaults to 0. sendValues index 1005 applies new values through applyValue, which sends the
 * value to the MCU and to parameter 1013 and writes the cache only on change. parseFrame turns
 * command 118 into a setTemperature value in steps of 5 and pairs command 117 codes into key
 * events across frames. onRelease releases the cache.
 */
package app.canbus;

import app.canbus2.ControlHub;
import app.ipc.CanbusMessages;
import app.settings.AppContext2;
import app.util.AudioControl;
import protocol.SerialDeviceSetup;

public class LevelHandler extends BaseModule {

    public AudioControl.PrefIntStringCache prefs;
    public final int kind;

    public int[][] valueTable;

    public int rawValue;

    public int selectedIndex;

    /**
     * Static, so the last applied value is shared by all instances.
     */
    public static int lastValue = 0;

    public LevelHandler() {
        this.prefs = new AudioControl.PrefIntStringCache(getClass().getSimpleName(), 32);
        this.kind = 1;
        this.rawValue = 0;
        this.valueTable = new int[][] { { 16, -1 }, { 17, -1 }, { 18, 4 }, { 19, 3 }, { 20, 12 }, { 22, 21 }, { 23, 39 }, { 25, 55 }, { 26, 1 }, { 27, 18 }, { 28, 54 }, { 29, 25 }, { 30, 11 }, { 31, 38 }, { 32, 27 }, { 33, 28 }, { 34, 55 }, { 35, 58 } };
    }

    @Override
    public void onInit() {
        this.prefs.register();
        this.settings.resetLevel = 1;
        applyValue(this.prefs.loadInt(this.kind, 0));
    }

    @Override
    public void sendValues(int index, int[] values, float[] fvalues, String[] svalues) {
        switch (index) {
            case 1005:
                if (hasLength(values, 1))
                    applyValue(values[0]);
                return;
        }
    }

    @Override
    public CanbusMessages.ModuleData queryState(int index, int[] values, float[] fvalues, String[] svalues) {
        return null;
    }

    @Override
    public void registerCallbackWithMask(CanbusMessages.Request callback, int slotIndex, int mask) {
        // Only slot 0 is answered; the mask is not used.
        if (slotIndex >= 0 && slotIndex < 1)
            AudioControl.ModuleCallbackList.sendInts(callback, slotIndex, CarConfig.slotValues[slotIndex]);
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        int value;
        switch (data[offset + 1]) {
            case 118:
                if (CarConfig.isEnabled()) {
                    value = data[offset + 2] & 0xFF;
                    // Raw 80 maps to 1000 and each raw step is 5: raw 85 gives 1025 and raw 75
                    // gives 975. Only raw 0 yields 600, so the > 600 test drops just that value.
                    if (value >= 80) {
                        value -= 80;
                        value = 1000 + value / 2 * 10 + value % 2 * 5;
                    } else {
                        int v1 = 80 - value;
                        value = 1000 - v1 / 2 * 10 - v1 % 2 * 5;
                    }
                    if (value > 600)
                        AppContext2.MainControl.setTemperature(value);
                }
                return;
            case 117:
                if (CarConfig.isEnabled()) {
                    this.rawValue = data[offset + 2] & 0xFF;
                    int index;
                    // A nonzero code sends its key with 0 and remembers the row; a zero code sends
                    // that row's key with 1 and sets selectedIndex to 255. E.g. 18 sends key 4
                    // with 0, then 0 sends key 4 with 1. selectedIndex starts at 0.
                    for (index = 0; index < this.valueTable.length; index++) {
                        if (this.rawValue == this.valueTable[index][0]) {
                            if (this.rawValue != 0)
                                this.selectedIndex = index;
                            break;
                        }
                    }
                    if (this.rawValue != 0) {
                        if (index < this.valueTable.length)
                            ControlHub.CanbusKeys.sendKey(this.valueTable[index][1], 0);
                    } else {
                        if (this.selectedIndex < this.valueTable.length && this.selectedIndex != 255)
                            ControlHub.CanbusKeys.sendKey(this.valueTable[this.selectedIndex][1], 1);
                        this.selectedIndex = 255;
                    }
                }
                return;
        }
    }

    @Override
    public void onRelease() {
        this.prefs.release();
    }

    public final void applyValue(int value) {
        lastValue = value;
        // The cast keeps only the low 8 bits for the MCU, e.g. 300 is sent as 44, while parameter
        // 1013 and the cache get the full int.
        SerialDeviceSetup.sendMcuData(227, 2, -45, (byte) value, -1);
        CanbusUtil.sendParam(1013, lastValue);
        int val = this.prefs.loadInt(this.kind, 0);
        if (val != lastValue)
            this.prefs.setCachedInt(this.kind, lastValue);
    }
}
