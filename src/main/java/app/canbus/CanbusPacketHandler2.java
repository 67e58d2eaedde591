/*
 * Decodes incoming frames whose command byte sits at offset+1 and stores the decoded fields in
 * numbered slots through CanbusUtil.updateValue. parseFrame handles three commands. 17 passes the
 * remaining bytes as a String to HandlerCanbus.canbusVer. 34 fills slots 99 to 114 from ten data
 * bytes. 115 sets flag slots and can forward a derived value to HandlerMain.tempOut. Each branch
 * first checks its minimum frame size with hasBytes and drops short frames without effect.
 * register hands a new callback the current DataCanbus.DATA entry for the requested slot code.
 */
package app.canbus;
import module.canbus.HandlerCanbus;
import module.canbus.DataCanbus;

import util.ModuleCallbackList;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.HandlerMain;

public class CanbusPacketHandler2 extends BaseModule {
    @Override
    public void onInit() {
        ModuleConfig settings = this.settings;
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.showAirPopup = 0;
        settings.showDoorPopup = 1;
        settings.showRadarPopup = 1;
        settings.showCameraPopup = 0;
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // Every frame needs at least two bytes because the command is read at offset+1; null or
        // shorter input is dropped.
        if (!hasBytes(data, offset, length, 2)) {
            return;
        }
        // The byte is read without & 0xFF, so values 128 and above become negative and match no
        // branch; all three handled commands are below 128.
        int command = data[offset + 1];
        if (command != 17){
            if (command != 34) {
                if (command == 115) {
                    // Command 115 reads up to byte offset+7, hence eight bytes.
                    if (!hasBytes(data, offset, length, 8)) {
                        return;
                    }
                    int value0 = data[offset+2] & 0xFF;
                    int value1 = data[offset+6] & 0xFF;
                    // Bits 7 and 6 of byte 2 fill slots 10 and 11.
                    CanbusUtil.updateValue(10, (value0 >> 7) & 1);
                    CanbusUtil.updateValue(11, (value0 >> 6) & 1);

                    boolean defroster = false;
                    boolean auto = false;
                    boolean acOn = false;
                    boolean face = false;

                    // The high nibble of byte 6 picks the flags, and its low nibble goes to slot
                    // 21. For example 0x43 gives nibble 4, which sets acOn and face, and 3 goes to
                    // slot 21. Nibbles 0 and 7 to 15 leave all four flags false.
                    switch ((value1 >> 4) & 0xF) {
                        case 1:
                            auto = true;
                            break;
                        case 2:
                            auto = true;
                            face = true;
                            break;
                        case 3:
                            face = true;
                            break;
                        case 4:
                            acOn = true;
                            face = true;
                            break;
                        case 5:
                            acOn = true;
                            break;
                        case 6:
                            defroster = true;
                            break;
                    }

                    // All four flags are written on every frame, so a mode change also clears the
                    // flags of the previous mode.
                    CanbusUtil.updateValue(49, defroster ? 1 : 0);
                    CanbusUtil.updateValue(19, auto ? 1 : 0);
                    CanbusUtil.updateValue(18, acOn ? 1 : 0);
                    CanbusUtil.updateValue(20, face ? 1 : 0);
                    CanbusUtil.updateValue(21, value1 & 0xF);

                    // Runs only when server analysis is on and the current canbus id is 376.
                    if (DataCanbus.isAnalysisByServer() && DataCanbus.sCanbusId == 376) {
                        // Raw value is mapped around a baseline of 1000 at 550
                        int speed = (data[offset+7] & 0xFF) * 5;
                        // Both branches reduce to raw times 5 plus 450, because (d / 10) * 10 + d
                        // % 10 equals d. Raw 120 gives 600 and then 1000 + 50 = 1050. Raw 20 gives
                        // 100 and then 1000 - 450 = 550.
                        if (speed >= 550) {
                            speed = 1000 +
                                    ((speed - 550) / 10) * 10 + 
                                    ((speed - 550) % 10);
                        } else {
                            speed = 1000 -
                                    ((550 - speed) / 10) * 10 - 
                                    ((550 - speed) % 10);
                        }
                        // Results range from 450 to 1725. Only raw values of 31 and above (result
                        // 605 or more) reach HandlerMain.
                        if (speed > 600) {
                            HandlerMain.tempOut(speed);
                        }
                    } 
                }
            } else {
                // Command 34 reads bytes offset+2 through offset+11, hence twelve.
                if (!hasBytes(data, offset, length, 12)) {
                    return;
                }
                int data1 = data[offset+2] & 0xFF;
                int data2 = data[offset+3] & 0xFF;
                int data3 = data[offset+4] & 0xFF;
                int data4 = data[offset+5] & 0xFF;
                int rearright = data[offset+6] & 0xFF;
                int rearleft = data[offset+7] & 0xFF;
                int frontright = data[offset+8] & 0xFF;
                int frontleft = data[offset+9] & 0xFF;
                int rearrightDoor = data[offset+10] & 0xFF;
                int rearleftDoor = data[offset+11] & 0xFF;

                // Bytes 2 to 5 are stored unchanged in slots 103 to 106.
                CanbusUtil.updateValue(103, data1);
                CanbusUtil.updateValue(104, data2);
                CanbusUtil.updateValue(105, data3);
                CanbusUtil.updateValue(106, data4);
                // Bytes 6 and 7 are each split into bit 7, bits 4 to 6, bit 3 and bits 0 to 2. For
                // 0xB5 that gives 1, 3, 0 and 5, which go to slots 109, 110, 107 and 108.
                CanbusUtil.updateValue(109, rearright >> 7 & 1);
                CanbusUtil.updateValue(110, (rearright >> 4) & 7);
                CanbusUtil.updateValue(107, rearright >> 3 & 1);
                CanbusUtil.updateValue(108, rearright & 7);
                CanbusUtil.updateValue(113, rearleft >> 7 & 1);
                CanbusUtil.updateValue(114, (rearleft >> 4) & 7);
                CanbusUtil.updateValue(111, rearleft >> 3 & 1);
                CanbusUtil.updateValue(112, rearleft & 7);
                // Bytes 8 to 11 are stored whole in slots 99 to 102.
                CanbusUtil.updateValue(99, frontright);
                CanbusUtil.updateValue(100, frontleft);
                CanbusUtil.updateValue(101, rearrightDoor);
                CanbusUtil.updateValue(102, rearleftDoor);
            }
        } else {
            // Passing length as the count checks that the whole declared frame lies inside the
            // array, which the String copy below needs. The first check already makes length at
            // least 2, so length - 2 is never negative.
            if (!hasBytes(data, offset, length, length)) {
                return;
            }
            // The bytes after the two header bytes are decoded with the platform default charset.
            String videoFilter = new String(data, offset+2, length - 2);
            HandlerCanbus.canbusVer(videoFilter);
        }
    }

    @Override
    public ModuleObject get(int controlCode, int[] intValues, float[] floatValues, String[] stringValues) {
        // Returns null for every control code.
        return null;
    }

    @Override
    public void cmd(int controlCode, int[] intValues, float[] floatValues, String[] stringValues) {
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Only slot codes 0 to 115 are answered; any other code is ignored and no update is sent.
        if (updateCode >= 0 && updateCode < 116) {
            ModuleCallbackList.update(callback, updateCode, DataCanbus.DATA[updateCode]);
        }
    }

    @Override
    public void onRelease() {
    }

    /**
     * True when data is non-null, the declared length is at least count, offset is not negative,
     * and count bytes from offset lie inside the array. Bytes past count are not checked.
     */
    private static boolean hasBytes(byte[] data, int offset, int length, int count) {
        return data != null && count <= length && offset >= 0 && offset + count <= data.length;
    }
}
