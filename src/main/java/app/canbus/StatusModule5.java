/*
 * Decodes three CAN frame types, chosen by the first byte. Type 32 turns incoming key codes into
 * key events through a lookup table, type 33 unpacks status bits into CanbusUtil parameters, and
 * type 38 forwards a scaled value to HandlerCanbus. Key handling spans frames: a key found in one
 * frame is remembered in selectedIndex until a later mode 0 frame sends it.
 */
package app.canbus;

import module.canbus.HandlerCanbus;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import util.ModuleCallbackList;
import app.canbus2.CanbusKeys;

/**
 * 车辆状态与信号解析模块
 * 基于BaseModule，负责解析CAN总线信号、同步按键与基础状态显示
 */
public class StatusModule5 extends BaseModule {
    /**
     * Each row maps a key code read from a frame (column 0) to the code passed to
     * CanbusKeys.sendKey (column 1). Codes 6 and 8 share 12, and codes 7 and 9 share 2.
     */
    public int[][] table = new int[][]{
            new int[]{1, 7},
            new int[]{2, 8},
            new int[]{3, 34},
            new int[]{4, 35},
            new int[]{6, 12},
            new int[]{7, 2},
            new int[]{8, 12},
            new int[]{9, 2}
    };
    public int lastValue = 0;
    /**
     * A value of 255 means no key is remembered.
     */
    public int selectedIndex = 255;

    @Override
    public void onInit() {
        settings.packageNames = null;
        settings.radarFlag = 0;
        settings.doorFlag = 1;
        settings.airFlag = 1;
        settings.infoFlag = 0;
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void cmd(int type, int[] intVals, float[] floatVals, String[] stringVals) {
    }

    @Override
    public void parseFrame(byte[] data, int start, int len) {
        switch (data[start]) {
            case 32:
                if (CanBusState.isEnabled()) {
                    int mode = data[start + 2 + 1] & 255;
                    this.lastValue = data[start + 2] & 255;
                    // When no entry matches, row ends at table.length, so mode 1 then sends
                    // nothing.
                    int row = 0;
                    // 查找按键映射，找到且非0时记录位置
                    for (; row < this.table.length; row++) {
                        if (this.lastValue == this.table[row][0]) {
                            if (this.lastValue != 0) {
                                this.selectedIndex = row;
                            }
                            break;
                        }
                    }
                    // Works the same as PilotModule: mode 0 sends the remembered key with 1 and
                    // resets it to 255, and mode 1 sends this frame's key with 0. selectedIndex
                    // starts at 255.
                    switch (mode) {
                        // For example, a frame with key 3 and mode 1 selects row 2 and sends 34
                        // with 0. A following frame with key 0 and mode 0 matches nothing and
                        // keeps row 2, so it sends 34 with 1 and clears the selection. Modes other
                        // than 0 and 1 only update the selection.
                        case 0:
                            if (this.selectedIndex < this.table.length && this.selectedIndex != 255) {
                                CanbusKeys.sendKey(this.table[this.selectedIndex][1], 1);
                            }
                            this.selectedIndex = 255;
                            break;
                        case 1:
                            if (row < this.table.length) {
                                CanbusKeys.sendKey(this.table[row][1], 0);
                            }
                            break;
                    }
                }
                return;
            case 33:
                CanbusUtil.sendParam(13, data[start + 2] >> 7 & 1);
                CanbusUtil.sendParam(11, data[start + 2] >> 6 & 1);
                CanbusUtil.sendParam(12, data[start + 2] >> 5 & 1);
                CanbusUtil.sendParam(27, data[start + 2] & 31);
                CanbusUtil.sendParam(52, data[start + 3] >> 7 & 1);
                int param18;
                int param19;
                int param20;
                // Bits 5-3 of the byte at start + 3 pick the triple for parameters 18, 19 and 20,
                // and values 5 to 7 clear all three. For example, 0x9A (10011010) sets parameter
                // 52 to 1 and gives field 3, which means 1, 0, 1; it leaves 2 for parameter 21.
                switch (data[start + 3] >> 3 & 7) {
                    case 0:
                        param18 = 0;
                        param19 = 1;
                        param20 = 0;
                        break;
                    case 1:
                        param18 = 0;
                        param19 = 1;
                        param20 = 1;
                        break;
                    case 2:
                        param18 = 0;
                        param19 = 0;
                        param20 = 1;
                        break;
                    case 3:
                        param18 = 1;
                        param19 = 0;
                        param20 = 1;
                        break;
                    case 4:
                        param18 = 1;
                        param19 = 0;
                        param20 = 0;
                        break;
                    default:
                        param18 = 0;
                        param19 = 0;
                        param20 = 0;
                        break;
                }
                CanbusUtil.sendParam(18, param18);
                CanbusUtil.sendParam(19, param19);
                CanbusUtil.sendParam(20, param20);
                int level = data[start + 3] & 7;
                // Masking with 7 keeps the level in 0..7, so only 0 is changed: it is raised to 1,
                // which keeps parameter 21 in 1..7.
                if (level < 1) {
                    level = 1;
                } else if (level > 7) {
                    level = 7;
                }
                CanbusUtil.sendParam(21, level);
                CanbusUtil.sendParam(16, data[start + 4] & 1);
                return;
            case 38:
                if (CanBusState.isEnabled()) {
                    // The unsigned byte is multiplied by 4 and divided by 10 in integer
                    // arithmetic, giving 0..102, and any result above 40 is replaced by 20. So 100
                    // gives 40, but 103 gives 41 and then 20. Frames that arrive while the module
                    // is disabled are dropped.
                    int angle = (data[start + 2] & 255) * 4 / 10;
                    if (angle > 40) {
                        angle = 20;
                    }
                    HandlerCanbus.handguij(angle);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // updateCode must lie in 0..97 to index slotValues.
        if (updateCode < 0 || updateCode >= 98) {
            return;
        }
        // Only the callback and updateCode are used; the update argument is ignored.
        ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
    }

    @Override
    public ModuleObject get(int what, int[] intVals, float[] floatVals, String[] stringVals) {
        return null;
    }
}
