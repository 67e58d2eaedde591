/*
 * Decodes two frame types from a vehicle bus. A status frame, whose second byte is -3, has its
 * bits split into separate params and its bytes combined into param 27. A key frame, whose second
 * byte is -4, is mapped through codeTable to BusSender key events. lastIndex carries the held key
 * from a press frame to the release frame that follows it. cmd reacts to a single code and either
 * enables or refreshes the right camera, depending on whether its app is already on top.
 */
package app.canbus;

import module.main.DataMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.BusSender;
import util.JumpPage;
import util.ModuleCallbackList;
import app.DataApp;

public class LightSettings extends BaseModule {
    public int currentCode = 0;
    /**
     * Row of codeTable for the key currently held; 0xFF means none.
     */
    public int lastIndex = 0xFF;

    @Override
    public void onInit() {
        settings.packageNames = null;
        settings.enabledFlag = 0;
        settings.stateFlag = 1;
        settings.extraFlag = 0;
        settings.lastFlag = 0;
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void cmd(int updateCode, int[] ivalues, float[] fvalues, String[] svalues) {
        // Acts only for code 1003 with lockState 1 and sHostBackcar 0. It enables the camera unless
        // its package is already on top, in which case it refreshes it.
        if (updateCode == 1003 && CanBusState.lockState == 1) {
            if (DataMain.sHostBackcar == 0) {
                if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                    CanbusFactory.enableRightCamera();
                } else {
                    CanbusFactory.refreshRightCamera();
                }
            }
        }
    }

    @Override
    public void register(IModuleCallback callback, int index, int remote) {
        // Only indexes 0 to 97 receive a callback.
        if (index >= 0 && index <= 97) {
            ModuleCallbackList.update(callback, index, CanBusState.slotValues[index]);
        }
    }

    @Override
    public void parseFrame(byte[] data, int from, int len) {
        byte b = data[from + 1];
        int i;
        // The bytes are signed, so -3 and -4 match 0xFD and 0xFC.
        if(b == -3) {
            byte id_lo;
            byte id_hi;
            id_lo = data[from + 3];
            // Bit 7 of byte 3 is inverted for param 12 (clear gives 1); bits 6 down to 0 go
            // unchanged to params 65, 16, 20, 19, 13, 52 and 11.
            CanbusFactory.sendParam(12, (id_lo & 0x80) == 0 ? 1 : 0);
            CanbusFactory.sendParam(65, ((id_lo >> 6) & 1));
            CanbusFactory.sendParam(16, ((id_lo >> 5) & 1));
            CanbusFactory.sendParam(20, ((id_lo >> 4) & 1));
            CanbusFactory.sendParam(19, ((id_lo >> 3) & 1));
            CanbusFactory.sendParam(13, ((id_lo >> 2) & 1));
            CanbusFactory.sendParam(52, ((id_lo >> 1) & 1));
            CanbusFactory.sendParam(11, ((id_lo >> 0) & 1));
            id_hi = data[from + 4];
            CanbusFactory.sendParam(55, (id_hi >> 7)&1);
            // Low nibble of byte 4, capped at 7, so 0x0C is sent as 7.
            int calibrated = id_hi & 0xF;
            // Capped at 7
            if (calibrated > 7) {
                calibrated = 7;
            }
            CanbusFactory.sendParam(21, calibrated);

            id_hi = data[from + 5];
            CanbusFactory.sendParam(37, (id_hi >> 7)&1);

            int slot_value = id_hi & 0x0F;

            i = data[from + 2] & 255;
            // When slotValues[55] is 0, byte 2 is a tens count with reserved codes: 0 sends -2,
            // 254 sends -1, 255 sends -3, and otherwise 23 with nibble 5 sends 235. In the other
            // case byte 2 is offset by 100, so 123 with nibble 5 also gives 235, sent as an array.
            if(CanBusState.slotValues[55] == 0) {
                if(i != 0) {
                    switch(i) {
                        case 254:
                            CanbusFactory.sendParam(27, -1);
                            break;
                        case 255:
                            CanbusFactory.sendParam(27, -3);
                            break;
                        default:
                            slot_value += i*10;
                            CanbusFactory.sendParam(27, slot_value);
                            break;
                    }
                } else {
                    CanbusFactory.sendParam(27, -2);
                }
            }else {
                slot_value += (i-100)*10;
                CanbusFactory.sendParamArray(27, new int[] {slot_value});
            }
        }else if(b == -4) {
            // Steering wheel keys
            if(data[from + 2] == 0x12 && CanBusState.isEnabled()) {
                int param = this.currentCode = data[from + 3] & 0xFF;
                i = 0;
                while(i < this.codeTable.length) {
                    if(this.currentCode == this.codeTable[i][0]) {
                        if(this.currentCode != 0) {
                            this.lastIndex = i;
                        }
                        break;
                    }
                    ++i;
                }
                // The key code itself serves as the state: a nonzero code presses its row and 0
                // releases the row in lastIndex.
                int state = 0xFF & param;
                if (state != 0) {
                    if (i < this.codeTable.length) {
                        BusSender.sendKey(this.codeTable[i][1], 0);
                    }
                } else {
                    if (this.lastIndex < this.codeTable.length && this.lastIndex != 0xFF) {
                        BusSender.sendKey(this.codeTable[this.lastIndex][1], 1);
                    }
                    this.lastIndex = 0xFF;
                }
            }
        }
    }

    @Override
    public ModuleObject get(int updateCode, int[] ivalues, float[] fvalues, String[] svalues) {
        return null;
    }

    public int[][] codeTable = new int[][]{
            {17, 2},
            {18, 4},
            {19, 3},
            {20, 7},
            {21, 8},
            {22, 12},
            {48, 18},
            {49, 26}
    };
}
