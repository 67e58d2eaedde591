/*
 * Decodes incoming CAN frames and publishes their values. onHandle switches on the first byte of
 * each frame and reads payload fields starting two bytes later. Most values go to HandlerCanbus
 * update codes, while outside temperature and rear radar go straight to HandlerMain.
 * Steering-wheel keys are looked up in KeyCanKeyTable and sent to HandlerAnalysis.keyEvent, with
 * TemCanKey carrying the last matched row from one frame to the next. in() declares which features
 * exist, and register() replays the stored DataCanbus.DATA value of a code to a new callback.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0218_XBS_XP1_13MengDiOu extends CanbusBase {
    /**
     * Exclusive upper bound on the update codes that register() replays, so codes 0 to 97 are
     * accepted.
     */
    public static final int U_CNT_MAX = 98;
    /**
     * Key code from the most recent type-1 frame, overwritten on each one.
     */
    int CanKey = 0;
    /**
     * Row index in KeyCanKeyTable of the last code that matched. As an int field it starts at 0,
     * so before any match the row {0x01, 0x07} is used.
     */
    int TemCanKey;
    // CAN key code -> key event code
    int[][] KeyCanKeyTable = {
            {0x01, 0x07},
            {0x02, 0x08},
            {0x03, 0x04},
            {0x04, 0x03},
            {0x07, 0x02},
            {0x0e, 0x22},
            {0x0f, 0x23},
            {0x10, 0x20},
            {0x11, 0x21},
            {0x12, 0x1d},
            {0x13, 0x0c},
            {0x20, 0x31},
            {0x21, 0x28},
            {0x22, 0x29},
            {0x23, 0x2a},
            {0x24, 0x2b},
            {0x25, 0x2c},
            {0x26, 0x2d},
            {0x27, 0x2e},
            {0x28, 0x2f},
            {0x29, 0x30},
            {0x2a, 0x32},
            {0x2b, 0x33},
            {0x34, 0x18},
            {0x35, 0x16},
            {0x36, 0x35},
            {0x37, 0x09},
            {0x38, 0x26},
            {0x39, 0x12},
            {0x3d, 0x38},
            {0x3f, 0x00},
            {0x48, 0x1d},
            {0x49, 0x20},
            {0x4a, 0x21},
            {0x4b, 0x22},
            {0x4c, 0x23},
            {0x52, 0x12},
            {0x53, 0x1a},
            {0x54, 0x0b},
            {0x57, 0x3a},
            {0x59, 0x02},
            {0x5a, 0x0c},
            {0x5b, 0x3a},
            {0xf0, 0x07},
            {0xf1, 0x08}
    };

    @Override
    public void onHandle(byte[] buf, int offset, int size) {
        // Byte 0 selects the frame type and byte 1 is skipped. Frame types not listed here are
        // ignored.
        switch (buf[offset]) {
            case 1:
                // Key frames are decoded only when DataCanbus.isAnalysisByServer() is true;
                // otherwise they are dropped.
                if (DataCanbus.isAnalysisByServer()) {
                    // Byte 2 is the key code and byte 3 a state. Both are masked to 0..255 so that
                    // codes such as 0xf0 can equal the table entries.
                    int data1 = buf[offset + 2] & 0xFF;
                    int data2 = buf[offset + 3] & 0xFF;
                    this.CanKey = data1;
                    int i = 0;
                    // Linear scan of the first column. On a match i stays at that row; otherwise
                    // it ends at KeyCanKeyTable.length. For example, code 0x03 stops at row 2.
                    for (i = 0; i < KeyCanKeyTable.length; i++) {
                        if (CanKey == KeyCanKeyTable[i][0]) {
                            if (CanKey != 0) {
                                TemCanKey = i;
                            }
                            break;
                        }
                    }
                    // A zero state sends event value 1 for the row remembered in TemCanKey, not
                    // for this frame's code. For example, a frame with code 0x03 sets TemCanKey to
                    // 2, and a later frame with state 0 sends keyEvent(0x04, 1).
                    if (data2 == 0) {
                        if (i <= KeyCanKeyTable.length) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                        }
                    } else {
                        // A non-zero state sends value 0 for the current code, but only when the
                        // scan found it; unknown codes send nothing.
                        if (i < KeyCanKeyTable.length) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                        }
                    }
                }
                break;
            case 2: {
                // Bits 7, 6, 5, 3, 1 and 0 of byte 2 become 0/1 values under codes 10, 11, 12, 13,
                // 65 and 16. The byte sign-extends, but each shift is followed by & 0x1.
                int data0 = buf[offset + 2];
                HandlerCanbus.update(10, data0 >> 7 & 0x1);
                HandlerCanbus.update(11, data0 >> 6 & 0x1);
                HandlerCanbus.update(12, (data0 & 0x20) == 0 ? 0 : 1);
                HandlerCanbus.update(13, data0 >> 3 & 0x1);
                HandlerCanbus.update(65, data0 >> 1 & 0x1);
                HandlerCanbus.update(16, data0 >> 0 & 0x1);

                int data1 = buf[offset + 3];
                HandlerCanbus.update(18, data1 >> 7 & 0x1);
                HandlerCanbus.update(19, data1 >> 6 & 0x1);
                HandlerCanbus.update(20, data1 >> 5 & 0x1);
                // Low nibble of byte 3 capped at 7 for code 21: raw 0x0c is sent as 7 and 0x05 as
                // 5.
                int wind = data1 & 0x0f;
                if (wind > 7) wind = 7;
                HandlerCanbus.update(21, wind);

                int data2 = buf[offset + 4] & 0xff;
                int data3 = buf[offset + 5] & 0xff;
                // When the persist.fyt.reversetemp system property is true, bytes 4 and 5 are
                // swapped, so code 27 takes byte 5 and code 28 takes byte 4.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    data2 = buf[offset + 5] & 0xff;
                    data3 = buf[offset + 4] & 0xff;
                }
                // Raw 0 and 255 are sent as the markers -2 and -3, and 0x1f..0x55 (31..85) is sent
                // unchanged. Any other value sends no update for code 27.
                if (data2 == 0) {
                    HandlerCanbus.update(27, -2);
                } else if (data2 == 255) {
                    HandlerCanbus.update(27, -3);
                } else {
                    if (data2 >= 0x1f && data2 <= 0x55) {
                        HandlerCanbus.update(27, data2 & 0xff);
                    }
                }
                // Same mapping for code 28.
                if (data3 == 0) {
                    HandlerCanbus.update(28, -2);
                } else if (data3 == 255) {
                    HandlerCanbus.update(28, -3);
                } else {
                    if (data3 >= 0x1f && data3 <= 0x55) {
                        HandlerCanbus.update(28, data3 & 0xff);
                    }
                }

                // Only bits 6 and 2 of byte 6 are read, into codes 37 and 53.
                int data4 = buf[offset + 6];
                HandlerCanbus.update(37, data4 >> 6 & 0x1);
                HandlerCanbus.update(53, data4 >> 2 & 0x1);
            }
            break;
            case 11: {
                int data1 = buf[offset + 2];
                // Bits 7 and 6 of byte 2 feed codes 1 and 2. With sDriverOnRight zero, bit 6 feeds
                // code 1; otherwise bit 7 does.
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(1, data1 >> 6 & 0x1);
                    HandlerCanbus.update(2, data1 >> 7 & 0x1);
                } else {
                    HandlerCanbus.update(1, data1 >> 7 & 0x1);
                    HandlerCanbus.update(2, data1 >> 6 & 0x1);
                }
                HandlerCanbus.update(5, data1 >> 3 & 0x1);
                HandlerCanbus.update(4, data1 >> 5 & 0x1);
                HandlerCanbus.update(3, data1 >> 4 & 0x1);
            }
            break;
            case 17:
                // Outside temperature, also decoded only when analysis is done here. Byte 2 is
                // treated as signed and sent to HandlerMain.tempOut as 1000 + value × 10.
                if (DataCanbus.isAnalysisByServer()) {
                    int data0 = buf[offset + 2];
                    int temps = 0;
                    if (data0 == 0x80) {
                        temps = 0;
                    } else {
                        temps = ((data0 & 0x80) != 0) ? 1 : 0;
                    }
                    int result = 0;
                    // With the sign bit set, the magnitude is the two's complement of the byte.
                    // Byte 0xFB gives (~251 + 1) & 0xFF = 5, so the result is 1000 - 50 = 950.
                    // Byte 0x19 gives 1000 + 250 = 1250.
                    if (temps != 0) {
                        result = 1000 - (((~(data0 & 0xFF) + 1) & 0xFF) * 10);
                    } else {
                        result = 1000 + (data0 & 0xFF) * 10;
                    }
                    HandlerMain.tempOut(result);
                }
                break;
            case 4:
                // Bytes 2 to 5 go in order to radarRl, radarRml, radarRmr and radarRr. The outer
                // pair converts through CarGetRadarDistance7 and the middle pair through
                // CarGetRadarDistance6, each masked to 0..255.
                if (DataCanbus.isAnalysisByServer()) {
                    byte data1 = buf[offset + 2];
                    HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance7(data1) & 0xFF);
                    byte data2 = buf[offset + 3];
                    HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance6(data2) & 0xFF);
                    byte data3 = buf[offset + 4];
                    HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance6(data3) & 0xFF);
                    byte data4 = buf[offset + 5];
                    HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance7(data4) & 0xFF);
                }
                break;
            case 127:
                // Version text is the size - 2 bytes after the two leading bytes, decoded with the
                // platform default charset. A size below 2 makes the String constructor throw.
                HandlerCanbus.canbusVer(new String(buf, offset + 2, size - 2));
                break;
        }
    }

    @Override
    public void in() {
        // Doors, air and outside temperature are declared present, rotation absent, and mAppShow
        // is cleared.
        CANBUS_INFO.mAppShow = null;
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistRotating = 0;
    }

    @Override
    public void out() {

    }

    @Override
    public void cmd(int what, int[] iArray, float[] fArray, String[] sArray)
            throws RemoteException {

    }

    @Override
    public ModuleObject get(int what, int[] iArray, float[] fArray,
                            String[] sArray) throws RemoteException {
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int cmd)
            throws RemoteException {
        if (updateCode >= 0 && updateCode < U_CNT_MAX) {
            // Sends the stored value for the code at once, so a new listener starts with the
            // current state. Out-of-range codes are ignored without error.
            ModuleCallbackList.update(callback, updateCode,
                    new int[]{DataCanbus.DATA[updateCode]});
        }
    }
}
