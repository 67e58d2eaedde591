/*
 * Decodes CAN frames from the vehicle bus and picks a branch from the first byte of each frame:
 * key frames become key events, radar frames become distances, and status frames become numbered
 * values published through HandlerCanbus.update. Key codes are looked up in KeyCanKeyTable.
 * TemCanKey remembers the row of the last pressed key, so a later release can report the same
 * event. in() must run first: it registers the ACC and app-id listeners and sets the MCU value
 * that mCarDisNormalAppId keeps in step with app id 13, and out() removes the listeners. A held
 * key of 130 starts CONTROL_BUTTOM_LONG, which counts Longtime down once per tick and then fires
 * the id 98 callback.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0439_HC_Volvo extends CanbusBase {
    /**
     * Same value as the literal upper bound that register() uses for callback ids.
     */
    public static final int U_CNT_MAX = 99;
    public static final int U_JUMP_CARINFO = 98;

    @Override
    public void onHandle(byte[] data, int offset, int len) {
        switch (data[offset + 0]) {
            case (byte) 0x25:
                // Bytes 2 and 3 are passed on unparsed, together with a fixed 540 argument.
                HandlerCanbus.HandguijNew(data[offset + 2], data[offset + 3], true, 540);
                break;
            case (byte) 0x26:
                byte canKeyHigh = data[offset + 2];
                byte canKeyLow = data[offset + 3];
                // The high byte is masked to 0..255, so this frame can only match table rows below
                // 128.
                this.CanKey = canKeyHigh & 255;
                // i ends at KeyCanKeyTable.length when the key is not in the table
                int i = 0;
                while (i < this.KeyCanKeyTable.length) {
                    if (this.CanKey != this.KeyCanKeyTable[i][0]) {
                        i++;
                    } else {
                        if (this.CanKey != 0) {
                            this.TemCanKey = i;
                        }
                        break;
                    }
                }
                switch (this.CanKey) {
                    case 8:
                        // Byte 3 is a repeat count: a value of 3 sends three presses followed by
                        // one release, and 0 sends only the release.
                        for (int n = 0; n < (canKeyLow & 255); n++) {
                            HandlerAnalysis.keyEvent(30, 0);
                        }
                        HandlerAnalysis.keyEvent(30, 1);
                        return;
                    case 9:
                        for (int n = 0; n < (canKeyLow & 255); n++) {
                            HandlerAnalysis.keyEvent(31, 0);
                        }
                        HandlerAnalysis.keyEvent(31, 1);
                        return;
                    default:
                        if ((canKeyLow & 255) == 1) {
                            // A key is pressed only when the search found a row; unknown codes are
                            // ignored.
                            if (i < this.KeyCanKeyTable.length) {
                                HandlerAnalysis.keyEvent(this.KeyCanKeyTable[i][1], 0);
                                return;
                            }
                            return;
                        }
                        if ((canKeyLow & 255) == 0 && i <= this.KeyCanKeyTable.length
                                && this.TemCanKey < this.KeyCanKeyTable.length) {
                            HandlerAnalysis.keyEvent(this.KeyCanKeyTable[this.TemCanKey][1], 1);
                            return;
                        }
                        return;
                }
            case (byte) 0x27:
                // Each of bytes 2 to 5 is masked to 0..255 and converted by CarGetRadarDistance20
                // before it is sent to its rear sensor.
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance20(data[offset + 2] & 255));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance20(data[offset + 3] & 255));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance20(data[offset + 4] & 255));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance20(data[offset + 5] & 255));
                break;
            case (byte) 0x28:
                // These are the same conversion and byte layout as frame 0x27, applied to the four
                // front sensors.
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance20(data[offset + 2] & 255));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance20(data[offset + 3] & 255));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance20(data[offset + 4] & 255));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance20(data[offset + 5] & 255));
                break;
            case (byte) 0x2d:
                int data0 = data[offset + 2] & 255;
                // Bits 7 and 6 of byte 2 go to ids 2 and 1. When DataCanbus.sDriverOnRight is
                // nonzero the two bits are swapped between those ids.
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(2, new int[]{(data0 >> 7) & 1});
                    HandlerCanbus.update(1, new int[]{(data0 >> 6) & 1});
                } else {
                    HandlerCanbus.update(2, new int[]{(data0 >> 6) & 1});
                    HandlerCanbus.update(1, new int[]{(data0 >> 7) & 1});
                }
                HandlerCanbus.update(4, new int[]{(data0 >> 5) & 1});
                HandlerCanbus.update(3, new int[]{(data0 >> 4) & 1});
                HandlerCanbus.update(5, new int[]{(data0 >> 3) & 1});
                HandlerCanbus.update(0, new int[]{(data0 >> 2) & 1});
                // Bit 4 of byte 3 alone switches the radar on or off. The other bits are ignored.
                if (((data[offset + 3] & 255) & 16) == 16) {
                    HandlerMain.radar(1);
                    return;
                } else {
                    HandlerMain.radar(0);
                    return;
                }
            case (byte) 0x30:
                byte canKeyHigh2 = data[offset + 2];
                byte canKeyLow2 = data[offset + 3];
                // Setting bit 7 moves these codes into the 128+ rows of the table, so they never
                // collide with frame 0x26 codes. For example, a high byte of 2 becomes 130.
                this.CanKey = (canKeyHigh2 & 255) | 128;
                // keyIndex ends at KeyCanKeyTable.length when the key is not in the table
                int keyIndex = 0;
                while (keyIndex < this.KeyCanKeyTable.length) {
                    if (this.CanKey != this.KeyCanKeyTable[keyIndex][0]) {
                        keyIndex++;
                    } else {
                        if (this.CanKey != 0) {
                            this.TemCanKey = keyIndex;
                        }
                        break;
                    }
                }
                // While the app id is 13, every key from this frame is dropped, including the
                // pending release.
                if (DataMain.sAppId != 13) {
                    switch (this.CanKey) {
                        case 129:
                        case 132:
                            if ((canKeyLow2 & 255) == 1) {
                                // A press of 129 or 132 sends value 1 under id 98 (U_JUMP_CARINFO)
                                // straight away, while a release does nothing.
                                ModuleCallbackList.update(DataCanbus.MCLS, 98, new int[]{1}, null, null);
                                return;
                            }
                            return;
                        case 130:
                            if ((canKeyLow2 & 255) == 1) {
                                if (keyIndex < this.KeyCanKeyTable.length) {
                                    // A press re-arms the countdown at 3 and starts the tick.
                                    // Holding the key for three ticks therefore causes the same id
                                    // 98 jump as key 129.
                                    this.Longtime = (byte) 3;
                                    HandlerAnalysis.add1STick(this.CONTROL_BUTTOM_LONG);
                                    return;
                                }
                                return;
                            } else if ((canKeyLow2 & 255) == 0 && keyIndex <= this.KeyCanKeyTable.length) {
                                // A release before the countdown ends stops the tick, so no jump
                                // is sent.
                                this.Longtime = (byte) 0;
                                HandlerAnalysis.remove1STick(this.CONTROL_BUTTOM_LONG);
                                return;
                            } else {
                                return;
                            }
                        case 142:
                            for (int n = 0; n < (canKeyLow2 & 255); n++) {
                                HandlerAnalysis.keyEvent(8, 0);
                            }
                            HandlerAnalysis.keyEvent(8, 1);
                            return;
                        case 143:
                            for (int n = 0; n < (canKeyLow2 & 255); n++) {
                                HandlerAnalysis.keyEvent(7, 0);
                            }
                            HandlerAnalysis.keyEvent(7, 1);
                            return;
                        case 144:
                            for (int n = 0; n < (canKeyLow2 & 255); n++) {
                                HandlerAnalysis.keyEvent(30, 0);
                            }
                            HandlerAnalysis.keyEvent(30, 1);
                            return;
                        case 145:
                            for (int n = 0; n < (canKeyLow2 & 255); n++) {
                                HandlerAnalysis.keyEvent(31, 0);
                            }
                            HandlerAnalysis.keyEvent(31, 1);
                            return;
                        case 188:
                            if ((canKeyLow2 & 255) == 1) {
                                // Code 188 maps to -1 in the table, so it is handled here instead.
                                // Each press toggles the back-car state: 1 when
                                // DataMain.sHostBackcar is 0, otherwise 0.
                                if (DataMain.sHostBackcar == 0) {
                                    HandlerCanbus.ArmBackCar(1);
                                    return;
                                } else {
                                    HandlerCanbus.ArmBackCar(0);
                                    return;
                                }
                            } else {
                                return;
                            }
                        default:
                            if ((canKeyLow2 & 255) == 1) {
                                if (keyIndex < this.KeyCanKeyTable.length) {
                                    HandlerAnalysis.keyEvent(this.KeyCanKeyTable[keyIndex][1], 0);
                                    return;
                                }
                                return;
                            } else if ((canKeyLow2 & 255) == 0) {
                                // A release reports the stored row and then resets TemCanKey to
                                // 255. Because of that reset, a repeated release frame does not
                                // send a second release event.
                                if (this.TemCanKey < this.KeyCanKeyTable.length && this.TemCanKey != 255) {
                                    HandlerAnalysis.keyEvent(this.KeyCanKeyTable[this.TemCanKey][1], 1);
                                }
                                this.TemCanKey = 255;
                                return;
                            } else {
                                return;
                            }
                    }
                } else {
                    return;
                }
            case (byte) 0x3a:
                // The bytes stay signed here. The bit tests below still work, because the shift
                // followed by "& 1" takes the right bit even after sign extension.
                int data2 = data[offset + 2];
                int data3 = data[offset + 3];
                int data4 = data[offset + 4];
                int data5 = data[offset + 5];
                int data6 = data[offset + 6];
                int data7 = data[offset + 7];
                int data8 = data[offset + 8];
                HandlerCanbus.update(10, new int[]{(data2 >> 7) & 1});
                HandlerCanbus.update(11, new int[]{(data2 >> 6) & 1});
                HandlerCanbus.update(12, new int[]{(data2 >> 5) & 1});
                HandlerCanbus.update(13, new int[]{(data2 >> 3) & 1});
                HandlerCanbus.update(14, new int[]{(data2 >> 2) & 1});
                HandlerCanbus.update(18, new int[]{(data3 >> 7) & 1});
                HandlerCanbus.update(19, new int[]{(data3 >> 6) & 1});
                HandlerCanbus.update(20, new int[]{(data3 >> 5) & 1});
                // When this system property is true, bytes 4 and 5 are exchanged before they are
                // reported, so ids 27 and 28 trade sources.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    int swap = data5 & 255;
                    data5 = data4 & 255;
                    data4 = swap;
                }
                // Raw values 0 and 31 are reported as the markers -2 and -3. Every other value is
                // passed through as 0..255.
                if ((data4 & 255) == 0) {
                    HandlerCanbus.update(27, new int[]{-2});
                } else if ((data4 & 255) == 31) {
                    HandlerCanbus.update(27, new int[]{-3});
                } else {
                    HandlerCanbus.update(27, new int[]{data4 & 255});
                }
                if ((data5 & 255) == 0) {
                    HandlerCanbus.update(28, new int[]{-2});
                } else if ((data5 & 255) == 31) {
                    HandlerCanbus.update(28, new int[]{-3});
                } else {
                    HandlerCanbus.update(28, new int[]{data5 & 255});
                }
                HandlerCanbus.update(65, new int[]{(data6 >> 7) & 1});
                HandlerCanbus.update(16, new int[]{(data6 >> 6) & 1});
                HandlerCanbus.update(37, new int[]{(data6 >> 0) & 1});
                // Byte 7 holds two 3-bit fields: bits 4 to 6 go to id 29 and bits 0 to 2 go to id
                // 30. For example, 0x52 gives 5 and 2.
                HandlerCanbus.update(29, new int[]{(data7 >> 4) & 7});
                HandlerCanbus.update(30, new int[]{(data7 >> 0) & 7});
                HandlerCanbus.update(21, new int[]{data8 & 255});
                return;
            case Byte.MAX_VALUE:
                // The version text is the len-2 bytes after the two-byte header, decoded with the
                // platform default charset.
                HandlerCanbus.canbusVer(new String(data, offset + 2, len - 2));
                if (DataMain.sAppId == 13) {
                    // The same MCU write as in in(), using 0 for app id 13 and 1 otherwise, is
                    // repeated each time a version frame arrives.
                    ToolkitDev.writeMcu(227, -126, 2, 16, 0);
                    return;
                } else if (DataMain.sAppId != 13) {
                    ToolkitDev.writeMcu(227, -126, 2, 16, 1);
                    return;
                } else {
                    return;
                }
        }
    }

    /**
     * Each row pairs a CAN key code with a key event code. Rows 128 and above come from frame
     * 0x30, and lower rows come from frame 0x26. The linear search takes the first matching row.
     */
    int[][] KeyCanKeyTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 4}, new int[]{4, 3}, new int[]{5, 13}, new int[]{6, 6}, new int[]{7, 29}, new int[]{8, 30}, new int[]{9, 31}, new int[]{129, 61}, new int[]{130, 60}, new int[]{131, 18}, new int[]{132, 55}, new int[]{134, 3}, new int[]{135, 4}, new int[]{136, 9}, new int[]{137, 6}, new int[]{138, 0}, new int[]{140, 1}, new int[]{141, 58}, new int[]{142, 8}, new int[]{143, 7}, new int[]{144, 30}, new int[]{145, 31}, new int[]{176, 49}, new int[]{177, 40}, new int[]{178, 41}, new int[]{179, 42}, new int[]{180, 43}, new int[]{181, 44}, new int[]{182, 45}, new int[]{183, 46}, new int[]{184, 47}, new int[]{185, 48}, new int[]{186, 51}, new int[]{187, 50}, new int[]{188, -1}};
    int CanKey = 0;
    int temp_unit = 0;
    /**
     * 255 means no key is held. It is greater than the table length, so every release check skips
     * it.
     */
    int TemCanKey = 255;
    int Vol_dis_cnt = 0;
    /**
     * This is the last app id seen by the listener, starting at 0. Going from 0 to 13 writes 0,
     * from 13 to 5 writes 1, and from 5 to 7 writes nothing but still records 7.
     */
    int mAppIdpre = 0;
    private Runnable mCarDisNormalAppId = new Runnable() {
        @Override
        public void run() {
            if (CAR_0439_HC_Volvo.this.mAppIdpre != DataMain.sAppId) {
                if (DataMain.sAppId == 13 && CAR_0439_HC_Volvo.this.mAppIdpre != 13) {
                    ToolkitDev.writeMcu(227, -126, 2, 16, 0);
                } else if (DataMain.sAppId != 13 && CAR_0439_HC_Volvo.this.mAppIdpre == 13) {
                    ToolkitDev.writeMcu(227, -126, 2, 16, 1);
                }
                CAR_0439_HC_Volvo.this.mAppIdpre = DataMain.sAppId;
            }
        }
    };

    @Override // module.canbus.CanbusBase
    public void cmd(int cmd, int[] ints, float[] floats, String[] strs) throws RemoteException {
    }

    @Override // module.canbus.CanbusBase
    public ModuleObject get(int cmd, int[] ints, float[] floats, String[] strs) throws RemoteException {
        return null;
    }

    @Override // module.canbus.CanbusBase
    public void register(IModuleCallback callback, int fun, int cmd) throws RemoteException {
        // Ids 0 to 98 immediately get their current DataCanbus.DATA value. Any other id is
        // ignored.
        if (fun >= 0 && fun < 99) {
            ModuleCallbackList.update(callback, fun, new int[]{DataCanbus.DATA[fun]});
        }
    }

    @Override // module.canbus.CanbusBase
    public void in() {
        CANBUS_INFO.mAppShow = null;
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistCarRadio = 0;
        CANBUS_INFO.mExistRotating = 0;
        CANBUS_INFO.mExistCarVol = 1;
        EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
        EventMain.NE_APP_ID.addNotify(this.mCarDisNormalAppId, 1);
        // This write makes the MCU value match the current app id without waiting for the first
        // app-id change.
        if (DataMain.sAppId == 13) {
            ToolkitDev.writeMcu(227, -126, 2, 16, 0);
        } else if (DataMain.sAppId != 13) {
            ToolkitDev.writeMcu(227, -126, 2, 16, 1);
        }
    }

    @Override // module.canbus.CanbusBase
    public void out() {
        EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
        EventMain.NE_APP_ID.removeNotify(this.mCarDisNormalAppId);
        // The ACC tick is cleared together with the two listeners.
        HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
    }

    /**
     * This field counts the remaining ticks before a long press on key 130 fires. Each press
     * resets it to 3.
     */
    byte Longtime = 3;
    private Runnable CONTROL_BUTTOM_LONG = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            // The decrement reaches 0 on the third tick after a press. The runnable then sends the
            // id 98 jump once and removes itself, so a long hold jumps only once.
            CAR_0439_HC_Volvo.this.Longtime = (byte) (CAR_0439_HC_Volvo.this.Longtime - 1);
            if (CAR_0439_HC_Volvo.this.Longtime <= 0) {
                ModuleCallbackList.update(DataCanbus.MCLS, CAR_0439_HC_Volvo.U_JUMP_CARINFO, new int[]{1}, null, null);
                HandlerAnalysis.remove1STick(CAR_0439_HC_Volvo.this.CONTROL_BUTTOM_LONG);
            }
        }
    };
}
