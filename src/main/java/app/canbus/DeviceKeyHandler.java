/*
 * Decodes bus frames by the command value at offset: commands 1 and 2 carry key codes, 34 carries
 * four rear radar levels, and 38 a steering angle. Other commands, and every frame while the bus
 * is disabled, are ignored. Both key commands share codeMap, lastCode and lastIndex, so a zero
 * state in either one sends state 1 for the last row matched by either. The remaining overrides do
 * nothing or return null.
 */
package app.canbus;

import module.canbus.HandlerCanbus;
import module.canbus.analysis.HandlerAnalysis;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import app.canbus2.CanbusKeys;
import module.main.HandlerMain;

/**
 * Decodes key, climate and steering frames, selected by the command byte at offset.
 */
public class DeviceKeyHandler extends BaseModule
{
    /**
     * Row of codeMap last matched by a command 1 or 2 key frame; starts at 0.
     */
    public int lastIndex;
    /**
     * Last key code read, with bit 7 forced on for command 1.
     */
    public int lastCode;
    // pairs of { bus key code, local key id }
    public int[][] codeMap;

    public DeviceKeyHandler() {
        lastCode = 0;
        // Command 1 codes always have bit 7 set, so they can only match rows 129 to 135; command 2
        // compares raw values against every row.
        codeMap = new int[][] { 
            { 129,  7 }, { 130,  8 }, { 131,  4 }, { 132,  3 }, { 133,  2 }, { 134, 13 }, { 135, 12 }, 
            {   1,  0 }, {   2, 24 }, {   3,  3 }, {   4,  4 }, {   5,  5 }, {   6, 36 }, {   8,  6 }, {   9,  9 },
            {  16,  7 }, {  17,  8 }, {  32, 34 }, {  33, 40 }, {  34, 41 }, {  35, 42 }, {  36, 43 }, 
            {  37, 44 }, {  38, 35 } };
    }

    @Override
    public ModuleObject get(final int what, final int[] ints, final float[] floats, final String[] strings) {
        return null;
    }

    @Override
    public void onInit() {
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void register(final IModuleCallback callback, final int updateCode, final int update) {
    }

    @Override
    public void cmd(final int what, final int[] ints, final float[] floats, final String[] strings) {
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        int cmd =  data[offset];
        
        if (cmd == 1) {
            if (CanBusState.isEnabled()) {
                // Bit 7 is forced on, so a code byte of 3 becomes 131 and maps to local key 4.
                int code = data[offset + 2]; code = (code & 255) | 128;
                lastCode = code;
                int k;
                for (k = 0; k < codeMap.length; k++) {
                    if (lastCode == codeMap[k][0]) {
                        if (lastCode != 0)
                            lastIndex = k;
                        break;
                    }
                }

                // A nonzero byte at offset+3 sends state 0 for a matched code. A zero byte sends state
                // 1 for lastIndex even when this frame's code matched nothing. Before any match,
                // lastIndex is 0, which is local key 7.
                if ((data[offset + 3]&255) != 0) {
                    if (k < codeMap.length)
                        CanbusKeys.sendKeyState(codeMap[k][1], 0);
                    return;
                }
                if (k <= codeMap.length)
                    CanbusKeys.sendKeyState(codeMap[lastIndex][1], 1);
            }
        }
        else if (cmd == 34) {
            if (CanBusState.isEnabled()) {
                int rearLeftLevels = data[offset + 2];
                int rearRightLevels = data[offset + 3];

                // Each byte holds two 4-bit levels, with the high nibble for radarRl or radarRmr
                // and the low nibble for radarRml or radarRr: 0x3A gives 3 and 10, which scale to
                // 3 and 10.
                HandlerMain.radarRl(scaleLevel((rearLeftLevels & 240) >> 4));
                HandlerMain.radarRml(scaleLevel(rearLeftLevels & 15));
                HandlerMain.radarRmr(scaleLevel((rearRightLevels & 240) >> 4));
                HandlerMain.radarRr(scaleLevel(rearRightLevels & 15));
            }
        }
        else if (cmd == 38) {
            if (CanBusState.isEnabled()) {
                // Both branches compute angle + 1, so 0 gives 1, 19 gives 20, and anything from 39
                // up is capped at 40.
                int angle = data[offset + 2] & 255;
                int wheel;
                if (angle > 19)
                    wheel = angle - 19 + 20;
                else
                    wheel = 20 - (19 - angle);
                if (wheel > 40) wheel = 40;
                HandlerCanbus.handguij(wheel);
            }
        }
        else if (cmd == 2) {
            if (CanBusState.isEnabled()) {

                byte codeByte = data[offset + 2];
                byte b2 = data[offset + 3];
                int val = codeByte & 255;

                // Codes 16 and 18 pass b2 to keyEvent with 0, and 17 and 19 with 1; any other code
                // goes through codeMap as in command 1, but without forcing bit 7.
                if (val != 16 && val != 18) {
                    if (val != 17 && val != 19) {
                        lastCode = val;
                        int k;
                        for (k = 0; k < codeMap.length; k++) {
                            if (lastCode == codeMap[k][0]) {
                                if (lastCode != 0)
                                    lastIndex = k;
                                break;
                            }
                        }

                        // As in command 1, a nonzero b2 sends state 0 for a match and a zero b2
                        // sends state 1 for lastIndex.
                        if ((b2 & 255) != 0) {
                            if (k < codeMap.length)
                                CanbusKeys.sendKeyState(codeMap[k][1], 0);
                            return;
                        }

                        if (k <= codeMap.length)
                            CanbusKeys.sendKeyState(codeMap[lastIndex][1], 1);
                    } else {
                        HandlerAnalysis.keyEvent(b2 & 255, 1);
                    }
                } else {
                    HandlerAnalysis.keyEvent(b2 & 255, 0);
                }
            }
        }
    }

    /**
     * Maps a 4-bit level onto 0 to 10: 0 gives 10, 1 gives 0, 7 gives 9, and 8 to 15 give 10 after
     * the cap.
     */
    public final int scaleLevel(int lvl) {
        int result = lvl == 0 ? 10 : (lvl * 10 / 7) - 1;

        return ((result <= 10) ? result : 10);
    }
}
