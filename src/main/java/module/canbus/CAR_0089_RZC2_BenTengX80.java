/*
 * Decodes a second frame format, where the frame type sits at off_data + 1. It turns these frames
 * into air-conditioning temperatures, door and air flags, steering-key events, rear radar
 * distances and trajectory values. Key handling keeps the held key in TemCanKey between frames.
 * Radar frames store the message type and bar count in fields before converting each sensor. From
 * in() until out(), a 200 ms tick sends a fixed MCU command while reversing or camera display
 * conditions hold. register gives a callback the current DataCanbus.DATA value for slots 0 to 97.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.TypeRzcData;
import module.main.DataMain;
import module.main.HandlerMain;

import util.JumpPage;
import util.ModuleCallbackList;

public class CAR_0089_RZC2_BenTengX80 extends CanbusBase {
    public static final int U_CNT_MAX = 98;

    /**
     * CanKey holds the last raw key code. TemCanKey holds the held key's table row, or 0xff when
     * no key is held.
     */
    int CanKey = 0;
    int TemCanKey = 0xff;

    @Override
    public void onHandle(byte[] data, int off_data, int len_data) {
        switch (data[off_data + 1]) {
            case 0x10:
                // Byte 2 is the left whole part and byte 7 the right whole part. The high nibble
                // of byte 5 is the left tenth and its low nibble the right tenth. Values 0 and
                // 0xFF are sentinels, giving -2 and -3.
                int tempLHigh = (data[off_data + 2]) & 0xFF;
                int tempL = (data[off_data + 5]) & 0xFF;
                int tempFlHigh = (data[off_data + 7]) & 0xFF;
                // With sCanbusId_H equal to 1, both slots get byte 2 plus the low nibble of byte
                // 5. Example: byte 2 = 22 and byte 5 = 0x35 give 225 in both.
                if (DataCanbus.sCanbusId_H == 1) {
                    if (tempLHigh == 0) {
                        HandlerCanbus.update(27, new int[]{-2});
                        HandlerCanbus.update(28, new int[]{-2});
                    } else if (tempLHigh == 0xFF) {
                        HandlerCanbus.update(27, new int[]{-3});
                        HandlerCanbus.update(28, new int[]{-3});
                    } else {
                        HandlerCanbus.update(27, new int[]{tempLHigh * 10 + (tempL & 0xF)});
                        HandlerCanbus.update(28, new int[]{tempLHigh * 10 + (tempL & 0xF)});
                    }
                } else {
                    // When the property is true, the left reading goes to slot 28 and the right
                    // reading to slot 27.
                    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                        if (tempLHigh == 0) {
                            HandlerCanbus.update(28, new int[]{-2});
                        } else if (tempLHigh == 0xFF) {
                            HandlerCanbus.update(28, new int[]{-3});
                        } else {
                            HandlerCanbus.update(28, new int[]{tempLHigh * 10 + ((tempL >> 4) & 0xF)});
                        }
                        if (tempFlHigh == 0) {
                            HandlerCanbus.update(27, new int[]{-2});
                        } else if (tempFlHigh == 0xFF) {
                            HandlerCanbus.update(27, new int[]{-3});
                        } else {
                            HandlerCanbus.update(27, new int[]{tempFlHigh * 10 + (tempL & 0xF)});
                        }
                    } else {
                        // By default, byte 2 = 22, byte 7 = 24 and byte 5 = 0x35 give 223 in slot
                        // 27 and 245 in slot 28.
                        if (tempLHigh == 0) {
                            HandlerCanbus.update(27, new int[]{-2});
                        } else if (tempLHigh == 0xFF) {
                            HandlerCanbus.update(27, new int[]{-3});
                        } else {
                            HandlerCanbus.update(27, new int[]{tempLHigh * 10 + ((tempL >> 4) & 0xF)});
                        }
                        if (tempFlHigh == 0) {
                            HandlerCanbus.update(28, new int[]{-2});
                        } else if (tempFlHigh == 0xFF) {
                            HandlerCanbus.update(28, new int[]{-3});
                        } else {
                            HandlerCanbus.update(28, new int[]{tempFlHigh * 10 + (tempL & 0xF)});
                        }
                    }
                }
                // Each bit of byte 3 goes to its own slot. Bit 5 of byte 4 goes to slot 14, and
                // its low nibble goes to slot 21.
                int doorstate = data[off_data + 3];
                HandlerCanbus.update(65, new int[]{(doorstate >> 6) & 1});
                HandlerCanbus.update(16, new int[]{(doorstate >> 5) & 1});
                HandlerCanbus.update(11, new int[]{(doorstate >> 0) & 1});
                HandlerCanbus.update(52, new int[]{(doorstate >> 1) & 1});
                HandlerCanbus.update(20, new int[]{(doorstate >> 4) & 1});
                HandlerCanbus.update(19, new int[]{(doorstate >> 3) & 1});
                HandlerCanbus.update(13, new int[]{(doorstate >> 2) & 1});
                HandlerCanbus.update(12, new int[]{(doorstate >> 7) & 1});

                int doorstate1 = data[off_data + 4];
                HandlerCanbus.update(14, new int[]{(doorstate1 >> 5) & 1});
                HandlerCanbus.update(21, new int[]{(doorstate1 >> 0) & 0xF});
                break;

            case 0x13:
                // Slot 27 changes only when bit 7 of byte 4 is clear. Raw 0 gives -2, 255 gives -3
                // and 254 gives -1. Otherwise byte 2 = 21 with a low nibble of 4 in byte 5 gives
                // 214. Slot 28 is never touched here.
                int tempByte2 = 0xff & data[off_data + 4];
                int tempByte2F = 0x0f & data[off_data + 5];
                int tempByte1 = 0xff & data[off_data + 2];
                if ((tempByte2 & 0x80) == 0) {
                    switch (tempByte1) {
                        case 0:
                            HandlerCanbus.update(27, new int[]{-2});
                            break;
                        case 255:
                            HandlerCanbus.update(27, new int[]{-3});
                            break;
                        case 254:
                            HandlerCanbus.update(27, new int[]{-1});
                            break;
                        default:
                            HandlerCanbus.update(27, new int[]{tempByte1 * 10 + tempByte2F});
                            break;
                    }
                }
                // Byte 3 uses the same bit-to-slot layout as the 0x10 frame, and slot 21 again
                // takes the low nibble of byte 4.
                int data3 = (data[off_data + 3]);
                HandlerCanbus.update(12, new int[]{(data3 >> 7) & 1});
                HandlerCanbus.update(65, new int[]{(data3 >> 6) & 1});
                HandlerCanbus.update(16, new int[]{(data3 >> 5) & 1});
                HandlerCanbus.update(20, new int[]{(data3 >> 4) & 1});
                HandlerCanbus.update(19, new int[]{(data3 >> 3) & 1});
                HandlerCanbus.update(13, new int[]{(data3 >> 2) & 1});
                HandlerCanbus.update(52, new int[]{(data3 >> 1) & 1});
                HandlerCanbus.update(11, new int[]{(data3) & 1});
                HandlerCanbus.update(21, new int[]{tempByte2 & 0xF});
                break;
            case 0x12:
                // Here a key code of 0 means release. Its search finds no row, so no press is sent
                // and the remembered row gets the release event.
                if (DataCanbus.isAnalysisByServer()) {
                    int canKey = (data[off_data + 2]) & 0xFF;
                    CanKey = canKey;
                    int index = 0;
                    for (index = 0; index < KeyCanKeyTable.length; index++) {
                        if (CanKey == KeyCanKeyTable[index][0]) {
                            if (CanKey != 0) {
                                TemCanKey = index;
                            }
                            break;
                        }
                    }
                    if (canKey != 0) {
                        if (index < KeyCanKeyTable.length) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[index][1], 0);
                        }
                    } else {
                        if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff)
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                        TemCanKey = 0xff;
                    }
                }
                break;
            case 0x32:
                if (DataCanbus.isAnalysisByServer()) {
                    byte bF1 = data[off_data + 2];
                    byte bF2 = data[off_data + 3];
                    // The type and bar count stay in fields until the next 0x32 frame. Each of the
                    // four sensor bytes is converted with them.
                    CarRadarMessageType = 0xff & bF1;
                    CarRadarBarNum = 0xff & bF2;
                    HandlerMain.radarRl(TypeRzcData.CarGetRadarDistance(data[off_data + 4], CarRadarMessageType, CarRadarBarNum));
                    HandlerMain.radarRml(TypeRzcData.CarGetRadarDistance(data[off_data + 5], CarRadarMessageType, CarRadarBarNum));
                    HandlerMain.radarRmr(TypeRzcData.CarGetRadarDistance(data[off_data + 6], CarRadarMessageType, CarRadarBarNum));
                    HandlerMain.radarRr(TypeRzcData.CarGetRadarDistance(data[off_data + 7], CarRadarMessageType, CarRadarBarNum));
                }
                break;
            case 0x30:
                // Byte 3 is passed before byte 2. Unlike the key and radar frames, this runs
                // whatever isAnalysisByServer returns.
                HandlerCanbus.HandguijNew4(data[off_data + 3] & 0xFF, data[off_data + 2] & 0xFF, false,5000);
                break;
        }
    }

    int CarRadarMessageType = 0;
    int CarRadarBarNum = 0;
    /**
     * Each row is {CAN key code, app key code}. Codes not in the table send no press.
     */
    int[][] KeyCanKeyTable = {

            {0x11, 2},
            {0x12, 4},
            {0x13, 3},
            {0x14, 7},
            {0x15, 8},
            {0x16, 12},
            {0x30, 18},
            {0x31, 26},
    };

    private Runnable mCarBack = new Runnable() {

        @Override
        public void run() {
            // This runs on every 200 ms tick. It writes to the MCU only when the host reverse flag
            // is 1, the named camera app is on top, or the property is true.
            if (DataMain.sHostBackcar == 1 || JumpPage.isAppTop("com.valdetra.fourcamera2") || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                ToolkitDev.writeMcu(227,0x04, 0x90, 0x30);
            }
        }
    };

    @Override
    public void in() {
        // Sets the capability flags: air is shown, and there is no door display and no app to
        // launch.
        CANBUS_INFO.mAppShow = null;
        CANBUS_INFO.mExistDoor = 0;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistRotating = 0;
        // The tick added here must be removed in out(), or the command keeps firing after this
        // module is left.
        HandlerCanbus.add200msTick(mCarBack);
    }

    @Override
    public void out() {
        HandlerCanbus.remove200msTick(mCarBack);
    }

    /**
     * Every command code is ignored.
     */
    @Override
    public void cmd(int cmdCode, int[] ints, float[] floats, String[] strings) throws RemoteException {
    }

    @Override
    public ModuleObject get(int cmdCode, int[] ints, float[] floats, String[] strings) throws RemoteException {
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int cmdCode, int update) throws RemoteException {
        // A code outside 0 to 97 returns at once, so that callback gets no value.
        if (cmdCode < 0 || cmdCode >= U_CNT_MAX) {
            return;
        }
        ModuleCallbackList.update(callback, cmdCode, new int[]{DataCanbus.DATA[cmdCode]});
    }

}
