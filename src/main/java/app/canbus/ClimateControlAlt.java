/*
 * Decodes two bus frame types for climate and key input and answers no queries. Frame 33 turns a
 * code and a press state into key events through codeMap, remembering the pressed index so a
 * release frame can release that key. Frame 35 unpacks flags, a mode, a fan value, two target
 * temperatures and an outside offset into params and AirControl. onInit sets fixed settings and
 * registers the start task only when the bus is enabled; onRelease unregisters it and cancels the
 * stop task. registerCallbackWithMask pushes slot values, sendValues does nothing and queryState
 * returns null.
 */
package app.canbus;

import android.os.SystemProperties;

import bus.BusBuffer;
import bus.CanResult;
import commands.BusSender;
import commands.CanbusState;
import service.AirControl;
import service.EventBus;
import util.CanProtocol;

public class ClimateControlAlt extends BaseModule {
    /**
     * Pairs of frame code and key code, searched in order by the first element; for example, code
     * 9 maps to key 18.
     */
    public int[][] codeMap;
    /**
     * Unsigned code from the last type 33 frame.
     */
    public int currentCode;
    /**
     * Index of the key pressed by the last press frame, where 0xFF means none. It starts at 0, so
     * a release frame before any press releases codeMap[0]'s key 7.
     */
    public int selectedIndex;

    public ClimateControlAlt() {
        this.currentCode = 0;
        this.codeMap = new int[][]{new int[]{1, 7}, new int[]{2, 8}, new int[]{6, 12}, new int[]{7, 2}, new int[]{9, 18}, new int[]{10, 26}, new int[]{13, 4}, new int[]{14, 3}};
    }

    @Override
    public void onInit() {
        this.settings.packageNames = null;
        this.settings.type = 0;
        this.settings.flags = 1;
        this.settings.mode = 1;
        this.settings.state = 0;
        // The start task is registered only when the bus is enabled, while onRelease unregisters
        // it in every case.
        if(CanBusState.isEnabled()) {
            EventBus.dispatcher.register(CanbusState.startTask, 1);
        }
    }

    @Override
    public void onRelease() {
        EventBus.dispatcher.unregister(CanbusState.startTask);
        BusSender.cancel(CanbusState.stopTask);
    }

    @Override
    public void parseFrame(byte[] buffer, int position, int length) {
        switch(buffer[position]) {
            case 33: {
                if(CanBusState.isEnabled()) {
                    byte code = buffer[position + 2];
                    byte pressed = buffer[position + 3];
                    // If no entry matches, index ends equal to codeMap.length and no press is
                    // sent.
                    this.currentCode = code & 0xFF;
                    int index = 0;
                    while(true) {
                        if(index >= this.codeMap.length) {
                            break;
                        }

                        if(this.currentCode == this.codeMap[index][0]) {
                            if(this.currentCode != 0) {
                                this.selectedIndex = index;
                            }

                            break;
                        }
                        else {
                            ++index;
                            continue;
                        }
                    }

                    // A value of 1 presses the matched key with 0; 0 releases the remembered key
                    // with 1 and clears it; other values are ignored. Example: code 9 followed by
                    // a release frame sends key 18 with 0, then key 18 with 1.
                    int action = pressed & 0xFF;
                    if(action == 1) {
                        if(index >= this.codeMap.length) {
                            break;
                        }

                        BusSender.sendKey(this.codeMap[index][1], 0);
                        break;
                    }

                    if(action != 0) {
                        break;
                    }

                    int saved = this.selectedIndex;
                    if(saved < this.codeMap.length && saved != 0xFF) {
                        BusSender.sendKey(this.codeMap[saved][1], 1);
                    }

                    this.selectedIndex = 0xFF;
                }

                break;
            }
            case 35: {
                byte flags = buffer[position + 2];
                // Flags in byte 2: bits 7, 6, 5, 3 and 0 go to params 10, 11, 12, 13 and 65.
                CanbusFactory.sendParam(10, flags >> 7 & 1);
                CanbusFactory.sendParam(11, flags >> 6 & 1);
                CanbusFactory.sendParam(12, flags >> 5 & 1);
                CanbusFactory.sendParam(13, flags >> 3 & 1);
                CanbusFactory.sendParam(65, flags >> 0 & 1);
                int param19;
                int param18;
                int param20;
                // Byte 3 picks a mode that sets params 19, 18 and 20. Modes 6 and 7 set two or
                // three of them, and unknown values clear all three.
                switch(buffer[position + 3] & 0xFF) {
                    case 1: {
                        param19 = 1;
                        param18 = 0;
                        param20 = 0;
                        break;
                    }
                    case 2: {
                        param19 = 1;
                        param18 = 0;
                        param20 = 1;
                        break;
                    }
                    case 3: {
                        param19 = 0;
                        param18 = 0;
                        param20 = 1;
                        break;
                    }
                    case 4: {
                        param19 = 0;
                        param18 = 1;
                        param20 = 1;
                        break;
                    }
                    case 5: {
                        param19 = 0;
                        param18 = 1;
                        param20 = 0;
                        break;
                    }
                    case 6: {
                        param19 = 1;
                        param18 = 1;
                        param20 = 0;
                        break;
                    }
                    case 7: {
                        param19 = 1;
                        param18 = 1;
                        param20 = 1;
                        break;
                    }
                    default: {
                        param19 = 0;
                        param18 = 0;
                        param20 = 0;
                        break;
                    }
                }

                CanbusFactory.sendParam(19, param19);
                CanbusFactory.sendParam(18, param18);
                CanbusFactory.sendParam(20, param20);
                CanbusFactory.sendParam(21, buffer[position + 4] & 0xFF);
                // For each temperature, 0 sends -2, 31 sends -3, and any other value has 17 added,
                // so 5 becomes 22. The reversetemp property swaps which byte feeds params 27 and
                // 28.
                int temp = buffer[position + 5] & 0xFF;
                if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    temp = buffer[position + 6] & 0xFF;
                }

                if(temp != 0) {
                    if(temp != 31) {
                        CanbusFactory.sendParam(27, new int[]{temp + 17});
                    }
                    else {
                        CanbusFactory.sendParam(27, -3);
                    }
                }
                else {
                    CanbusFactory.sendParam(27, -2);
                }

                temp = buffer[position + 6] & 0xFF;
                if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    temp = buffer[position + 5] & 0xFF;
                }

                if(temp != 0) {
                    if(temp != 31) {
                        CanbusFactory.sendParam(28, new int[]{temp + 17});
                    }
                    else {
                        CanbusFactory.sendParam(28, -3);
                    }
                }
                else {
                    CanbusFactory.sendParam(28, -2);
                }

                if(CanBusState.isEnabled()) {
                    // With the top bit set, the low 7 bits are subtracted; with it clear, they are
                    // added, ten per step. Example: 0x85 gives 950 and 0x05 gives 1050.
                    int offset = buffer[position + 7] & 0xFF;
                    if((offset & 0x80) != 0) {
                        offset = 1000 - (offset & 0x7F) * 10;
                    }
                    else {
                        offset = 1000 + (offset & 0x7F) * 10;
                    }

                    AirControl.setTimeOffset(offset);
                    break;
                }
            }
        }
    }

    @Override
    public void sendValues(int messageType, int[] ints, float[] floats, String[] strings) {
    }

    @Override
    public void registerCallbackWithMask(BusBuffer buffer, int data, int mask) {
        // Only slots 0 to 0x61 are sent; other indexes are ignored.
        if(data >= 0 && data < 0x62) {
            CanProtocol.sendValue(buffer, data, CanBusState.slotValues[data]);
        }
    }

    @Override
    public CanResult queryState(int type, int[] ints, float[] floats, String[] strings) {
        return null;
    }
}
