/*
 * Decodes CAN frames for another vehicle profile: frame 1 carries keys that become HandlerAnalysis
 * key events, frame 2 carries climate bits, two set temperatures and the outside temperature, and
 * frame 127 carries the version text. Key decoding runs only when DataCanbus.isAnalysisByServer()
 * is true, while frames 2 and 127 are always decoded. in() hooks Type1Xp1Data's ACC handler into
 * EventMain.NE_ACC_ON and sets capability flags. out() unhooks it and also removes Type1Xp1Data's
 * one-second tick.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import util.ModuleCallbackList;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;
import module.main.HandlerMain;

public class CAR_0196_XBS_XP1_ChangChengC30 extends CanbusBase {
    /**
     * Pairs of {CAN key code, local key code}, searched in order. Several codes map to the same
     * key; for example 10, 19 and 64 all give 26.
     */
    int[][] KeyCanKeyTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 3}, new int[]{4, 4}, new int[]{7, 2}, new int[]{9, 18}, new int[]{10, 26}, new int[]{17, 66}, new int[]{18, 65}, new int[]{19, 26}, new int[]{20, 18}, new int[]{21, 34}, new int[]{22, 35}, new int[]{32, 0}, new int[]{33, 68}, new int[]{34, 67}, new int[]{37, 21}, new int[]{38, 55}, new int[]{39, 12}, new int[]{40, 2}, new int[]{43, 64}, new int[]{45, 38}, new int[]{46, 11}, new int[]{49, 40}, new int[]{50, 41}, new int[]{51, 42}, new int[]{52, 43}, new int[]{53, 44}, new int[]{54, 45}, new int[]{64, 26}, new int[]{65, 18}, new int[]{66, 54}, new int[]{67, 7}, new int[]{68, 8}, new int[]{69, 6}, new int[]{70, 1}, new int[]{71, 29}, new int[]{72, 5}};
    int CanKey = 0;
    /**
     * Index of the last pressed entry, or 255 once released. It starts at 0, so a release before
     * any press reports the first entry's key 7.
     */
    int TemCanKey;
    /**
     * Bound for register(): types 0..97 are accepted.
     */
    public static final int U_CNT_MAX = 98;

    public void in() {
        EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
        CANBUS_INFO.mAppShow = null;
        CANBUS_INFO.mExistDoor = 0;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistAirControl = 0;
        CANBUS_INFO.mExistCarRadio = 0;
        CANBUS_INFO.mExistRotating = 0;
    }

    public void out() {
        EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
        HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
    }

    public void cmd(int type, int[] ints, float[] floats, String[] strings) throws RemoteException {
    }

    public ModuleObject get(int type, int[] ints, float[] floats, String[] strings) throws RemoteException {
        return null;
    }

    public void register(IModuleCallback binder, int type, int on) throws RemoteException {
        if (type >= 0 && type < 98) {
            // Replies at once with the stored value of that slot.
            ModuleCallbackList.update(binder, type, DataCanbus.DATA[type]);
        }
    }

    public void onHandle(byte[] data, int startIndex, int length) {
        switch (data[startIndex]) {
            case (byte)1:
                if (DataCanbus.isAnalysisByServer()) {
                    byte rawKey = data[startIndex + 2];
                    byte state = data[startIndex + 3];
                    // Unsigned code, so the stepped codes 240..244 compare correctly below.
                    this.CanKey = rawKey & 255;
                    int i = 0;
                    while (true) {
                        if (i >= this.KeyCanKeyTable.length) {
                            break;
                        } else if (this.CanKey == this.KeyCanKeyTable[i][0]) {
                            if (this.CanKey != 0) {
                                this.TemCanKey = i;
                            }
                            break;
                        } else {
                            i++;
                        }
                    }
                    // Codes 240, 241, 243 and 244 are stepped inputs, where the state byte counts steps.
                    // Code 240 with state = 3 sends keyEvent(7, 0) three times, then keyEvent(7, 1).
                    // With state = 0, only the final event is sent.
                    switch (this.CanKey) {
                        case 240:
                            for (int j = 0; j < (state & 255); j++) {
                                HandlerAnalysis.keyEvent(7, 0);
                            }
                            HandlerAnalysis.keyEvent(7, 1);
                            return;
                        case 241:
                            for (int j = 0; j < (state & 255); j++) {
                                HandlerAnalysis.keyEvent(8, 0);
                            }
                            HandlerAnalysis.keyEvent(8, 1);
                            return;
                        case 243:
                            for (int j = 0; j < (state & 255); j++) {
                                HandlerAnalysis.keyEvent(31, 0);
                            }
                            HandlerAnalysis.keyEvent(31, 1);
                            return;
                        case 244:
                            for (int j = 0; j < (state & 255); j++) {
                                HandlerAnalysis.keyEvent(30, 0);
                            }
                            HandlerAnalysis.keyEvent(30, 1);
                            return;
                        default:
                            // state of 1 presses the matched key, values above 1 are ignored, and 0
                            // releases the remembered key.
                            if ((state & 255) == 1) {
                                if (i < this.KeyCanKeyTable.length) {
                                    HandlerAnalysis.keyEvent(this.KeyCanKeyTable[i][1], 0);
                                    return;
                                }
                                return;
                            } else if ((state & 255) != 0) {
                                return;
                            } else {
                                // 255 marks no pending key, so a repeated release sends nothing.
                                // Example: code 21 with state 1 matches index 11 and sends
                                // keyEvent(34, 0). The next frame with code 0 and state 0 sends
                                // keyEvent(34, 1) and sets 255.
                                if (this.TemCanKey >= this.KeyCanKeyTable.length || this.TemCanKey == 255) {
                                    this.TemCanKey = 255;
                                    return;
                                }
                                HandlerAnalysis.keyEvent(this.KeyCanKeyTable[this.TemCanKey][1], 1);
                                this.TemCanKey = 255;
                                return;
                            }
                    }
                } else {
                    return;
                }
            case (byte)2:
                byte data2 = data[startIndex + 2];
                byte data3 = data[startIndex + 3];
                HandlerCanbus.update(10, new int[]{(data2 >> 7) & 1});
                HandlerCanbus.update(11, new int[]{(data2 >> 6) & 1});
                HandlerCanbus.update(12, new int[]{(data2 >> 5) & 1});
                HandlerCanbus.update(13, new int[]{(data2 >> 3) & 1});
                // Bit 4 of data2 is not read; bit 1 goes to slot 65.
                HandlerCanbus.update(65, new int[]{(data2 >> 1) & 1});
                HandlerCanbus.update(16, new int[]{data2 & 1});
                HandlerCanbus.update(18, new int[]{(data3 >> 7) & 1});
                HandlerCanbus.update(19, new int[]{(data3 >> 6) & 1});
                HandlerCanbus.update(20, new int[]{(data3 >> 5) & 1});
                // Low 5 bits, 0..31, go to slot 21.
                HandlerCanbus.update(21, new int[]{data3 & 31});
                byte temi = data[startIndex + 4];
                byte temo = data[startIndex + 5];
                byte left = temi;
                byte right = temo;
                // The system property swaps the two source bytes.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    left = data[startIndex + 5];
                    right = data[startIndex + 4];
                }
                // Unsigned: 0 gives -2 and 255 gives -3. Any other value from 1 to 254 is sent
                // unchanged, with no range check.
                switch (left & 255) {
                    case 0:
                        HandlerCanbus.update(27, new int[]{-2});
                        break;
                    case 255:
                        HandlerCanbus.update(27, new int[]{-3});
                        break;
                    default:
                        HandlerCanbus.update(27, new int[]{left & 255});
                        break;
                }
                switch (right & 255) {
                    case 0:
                        HandlerCanbus.update(28, new int[]{-2});
                        break;
                    case 255:
                        HandlerCanbus.update(28, new int[]{-3});
                        break;
                    default:
                        HandlerCanbus.update(28, new int[]{right & 255});
                        break;
                }
                // Outside temperature: bit 7 marks a negative value, result is in tenths of a degree offset by 1000
                int outsideTemp = data[startIndex + 7] & 255;
                // Raw 0 gives 0 rather than 1000. Examples: 0x14 (20) gives 1200, 0x85 (sign bit
                // with 5) gives 950, and 0x80 gives 1000.
                if (outsideTemp == 0) {
                    HandlerMain.tempOut(0);
                    return;
                } else if ((outsideTemp & 0x80) != 0) {
                    HandlerMain.tempOut(1000 - ((outsideTemp & Byte.MAX_VALUE) * 10));
                    return;
                } else {
                    HandlerMain.tempOut((outsideTemp * 10) + 1000);
                    return;
                }
            case Byte.MAX_VALUE:
                // Version text from byte 2, length - 2 bytes, decoded with the default charset.
                HandlerCanbus.canbusVer(new String(data, startIndex + 2, length - 2));
                return;
            default:
                return;
        }
    }
}
