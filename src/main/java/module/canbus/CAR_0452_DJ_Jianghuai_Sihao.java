/*
 * Decodes CAN frames for this model into HandlerCanbus update codes and radar calls on
 * HandlerMain. It has no outgoing commands. in() sets the feature flags and subscribes to ACC-on
 * notifications, and out() removes that notification and the CONTROL_CAR_ACCON one-second tick.
 * onHandle switches on the frame's first byte and publishes keys from two separate key frames, air
 * settings, doors, multi-byte car values, radar distances and the version string. Each key frame
 * keeps its own held-key state, and the radar branch stores its front readings in shared
 * Type1Xp1Data fields to compare against the next frame.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0452_DJ_Jianghuai_Sihao extends CanbusBase {
    public static final int U_CARINF_D05_D50 = 98;
    public static final int U_CARINF_D05_D51 = 99;
    public static final int U_CARINF_D05_D52 = 100;
    /**
     * This count is the same bound that register checks against.
     */
    public static final int U_CNT_MAX = 101;
    int CanKey = 0;
    /**
     * Holds the KeyCanKeyTable index of the key held on frame type 1, with 255 meaning none is
     * held.
     */
    int TemCanKey = 255;
    /**
     * Holds the KeyCanKeyTable2 index of the key held on frame type 2, kept apart so a release on
     * one frame cannot release a key held on the other.
     */
    int TemCanKey2 = 255;
    int CanKey2 = 0;
    // Pairs of {CAN key code, key event code}
    int[][] KeyCanKeyTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 3}, new int[]{4, 4}, new int[]{5, 2}, new int[]{6, 13}, new int[]{7, 12}};
    /**
     * Has the same pairs as KeyCanKeyTable except for CAN code 6, so code 6 is ignored on frame
     * type 2.
     */
    int[][] KeyCanKeyTable2 = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 3}, new int[]{4, 4}, new int[]{5, 2}, new int[]{7, 12}};

    @Override
    public void in() {
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistAirControl = 0;
        CANBUS_INFO.mExistCarUI = 0;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistRotating = 0;
        EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
    }

    @Override
    public void out() {
        EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
        HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
    }

    /**
     * Every command code is accepted and ignored.
     */
    @Override
    public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
        // The range check keeps the DATA index inside 0..100; the update argument is not used.
        if (updateCode >= 0 && updateCode < 101) {
            ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
        }
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
        return null;
    }

    @Override
    public void onHandle(byte[] data, int start, int length) {
        // The first byte selects the frame type, and the payload begins two bytes after it.
        switch (data[start]) {
            case 1:
                // Key frame: start+2 is the key code and start+3 the state, where 1 is press, 0 is
                // release and any other value is ignored.
                byte key = data[start + 2];
                byte state = data[start + 3];
                this.CanKey = key & 255;
                int i = 0;
                while (true) {
                    if (i >= this.KeyCanKeyTable.length) {
                        break;
                    } else if (this.CanKey != this.KeyCanKeyTable[i][0]) {
                        i++;
                    } else {
                        int match = i;
                        // Remember the pressed key so its release can be reported
                        if (this.CanKey != 0) {
                            this.TemCanKey = match;
                        }
                        break;
                    }
                }
                // On a press, code 6 matches row 5 and emits key event 13 with action 0; a code
                // that matches no row emits nothing.
                if ((state & 255) == 1) {
                    if (i < this.KeyCanKeyTable.length) {
                        HandlerAnalysis.keyEvent(this.KeyCanKeyTable[i][1], 0);
                        return;
                    }
                    return;
                } else if ((state & 255) == 0) {
                    // A release uses the remembered index, so it works even when the frame's own
                    // code is 0, and the reset stops a repeated release.
                    if (this.TemCanKey < this.KeyCanKeyTable.length && this.TemCanKey != 255) {
                        HandlerAnalysis.keyEvent(this.KeyCanKeyTable[this.TemCanKey][1], 1);
                    }
                    this.TemCanKey = 255;
                    return;
                } else {
                    return;
                }
            case 2:
                // Decodes the same way as frame type 1, but against KeyCanKeyTable2 with its own
                // CanKey2 and TemCanKey2.
                byte key2 = data[start + 2];
                byte state2 = data[start + 3];
                this.CanKey2 = key2 & 255;
                int index2 = 0;
                while (true) {
                    if (index2 >= this.KeyCanKeyTable2.length) {
                        break;
                    } else if (this.CanKey2 != this.KeyCanKeyTable2[index2][0]) {
                        index2++;
                    } else {
                        int match2 = index2;
                        if (this.CanKey2 != 0) {
                            this.TemCanKey2 = match2;
                        }
                        break;
                    }
                }
                if ((state2 & 255) == 1) {
                    if (index2 < this.KeyCanKeyTable2.length) {
                        HandlerAnalysis.keyEvent(this.KeyCanKeyTable2[index2][1], 0);
                        return;
                    }
                    return;
                } else if ((state2 & 255) == 0) {
                    if (this.TemCanKey2 < this.KeyCanKeyTable2.length && this.TemCanKey2 != 255) {
                        HandlerAnalysis.keyEvent(this.KeyCanKeyTable2[this.TemCanKey2][1], 1);
                    }
                    this.TemCanKey2 = 255;
                    return;
                } else {
                    return;
                }
            case 3:
                // In this frame, codes 12 and 11 are 2-bit fields (0..3) and code 21 is the low
                // nibble; every other code is a single bit.
                HandlerCanbus.update(10, new int[]{(data[start + 2] >> 7) & 1});
                HandlerCanbus.update(12, new int[]{(data[start + 2] >> 5) & 3});
                HandlerCanbus.update(21, new int[]{(data[start + 2] >> 0) & 15});
                HandlerCanbus.update(65, new int[]{(data[start + 3] >> 7) & 1});
                HandlerCanbus.update(18, new int[]{(data[start + 3] >> 6) & 1});
                HandlerCanbus.update(19, new int[]{(data[start + 3] >> 5) & 1});
                HandlerCanbus.update(20, new int[]{(data[start + 3] >> 4) & 1});
                HandlerCanbus.update(16, new int[]{(data[start + 3] >> 3) & 1});
                HandlerCanbus.update(13, new int[]{(data[start + 4] >> 7) & 1});
                HandlerCanbus.update(14, new int[]{(data[start + 4] >> 6) & 1});
                HandlerCanbus.update(11, new int[]{(data[start + 4] >> 4) & 3});
                // Bit 7 of start+5 is published on its own, so the temperature reads below mask it
                // off.
                HandlerCanbus.update(56, new int[]{(data[start + 5] >> 7) & 1});
                int tempLeft = data[start + 5] & 127;
                int tempRight = data[start + 6] & 127;
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    tempLeft = data[start + 6] & 127;
                    tempRight = data[start + 5] & 127;
                }
                // After masking, 0 gives -2, 127 gives -3 and any other value passes through; a
                // raw 0x96 gives 1 for code 56 and a temperature of 22.
                switch (tempLeft) {
                    case 0:
                        HandlerCanbus.update(27, new int[]{-2});
                        break;
                    case 127:
                        HandlerCanbus.update(27, new int[]{-3});
                        break;
                    default:
                        HandlerCanbus.update(27, new int[]{tempLeft});
                        break;
                }
                switch (tempRight) {
                    case 0:
                        HandlerCanbus.update(28, new int[]{-2});
                        break;
                    case 127:
                        HandlerCanbus.update(28, new int[]{-3});
                        break;
                    default:
                        HandlerCanbus.update(28, new int[]{tempRight});
                        break;
                }
                // The high and low nibbles of start+7 each give 0..15.
                HandlerCanbus.update(29, new int[]{(data[start + 7] >> 4) & 15});
                HandlerCanbus.update(30, new int[]{(data[start + 7] >> 0) & 15});
                return;
            case 5:
                // The byte at start+2 is a sub-type; values other than 5, 80, 81 and 82 are
                // dropped.
                int value = data[start + 2] & 255;
                switch (value) {
                    case 5:
                        if (DataCanbus.sDriverOnRight == 0) {
                            HandlerCanbus.update(1, new int[]{(data[start + 3] >> 7) & 1});
                            HandlerCanbus.update(2, new int[]{(data[start + 3] >> 6) & 1});
                        } else {
                            HandlerCanbus.update(1, new int[]{(data[start + 3] >> 6) & 1});
                            HandlerCanbus.update(2, new int[]{(data[start + 3] >> 7) & 1});
                        }
                        HandlerCanbus.update(3, new int[]{(data[start + 3] >> 5) & 1});
                        HandlerCanbus.update(4, new int[]{(data[start + 3] >> 4) & 1});
                        // Here code 5 comes from bit 2 and code 0 from bit 3.
                        HandlerCanbus.update(5, new int[]{(data[start + 3] >> 2) & 1});
                        HandlerCanbus.update(0, new int[]{(data[start + 3] >> 3) & 1});
                        return;
                    case 80:
                        // Builds a 24-bit big-endian value, with each mask removing sign
                        // extension; bytes 0x01, 0x02, 0x03 give 66051.
                        HandlerCanbus.update(U_CARINF_D05_D50, new int[]{(((data[start + 3] << 16) & 16711680) | ((data[start + 4] << 8) & 65280)) | (data[start + 5] & 255)});
                        return;
                    case 81:
                        // Builds a 16-bit big-endian value, so bytes 0x12, 0x34 give 4660.
                        HandlerCanbus.update(U_CARINF_D05_D51, new int[]{((data[start + 3] << 8) & 65280) | (data[start + 4] & 255)});
                        return;
                    case 82:
                        HandlerCanbus.update(U_CARINF_D05_D52, new int[]{data[start + 3] & 255});
                        return;
                    default:
                        return;
                }
            case 6:
                // Passes start+7 before start+6, the reverse of the frame order.
                HandlerCanbus.HandguijNew(data[start + 7], data[start + 6], true, 540);
                return;
            case 7:
                // The four front readings decide whether the radar display is switched on or off.
                int fl = data[start + 2] & 255;
                int fml = data[start + 3] & 255;
                int fmr = data[start + 4] & 255;
                int fr = data[start + 5] & 255;
                // All four front readings being zero turns the display off; otherwise it is turned
                // on only when a reading changed from the last frame and sHostBackcar is 0.
                if (fl == 0 && fml == 0 && fmr == 0 && fr == 0) {
                    HandlerMain.radar(0);
                } else if (!(Type1Xp1Data.RadarFl == fl && Type1Xp1Data.RadarFml == fml && Type1Xp1Data.RadarFmr == fmr && Type1Xp1Data.RadarFr == fr) && DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    // Sets radarnum to 4 and adds the CONTROL_CAR_RADAR one-second tick, handing
                    // the rest of the display's timing to HandlerAnalysis.
                    Type1Xp1Data.radarnum = 4;
                    HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                }
                // The readings are stored after the comparison, so the next frame is compared
                // against this one; storing them first would hide every change.
                Type1Xp1Data.RadarFl = fl;
                Type1Xp1Data.RadarFml = fml;
                Type1Xp1Data.RadarFmr = fmr;
                Type1Xp1Data.RadarFr = fr;
                // All eight bytes from start+2 to start+9 go through CarGetRadarDistance16, so
                // this frame needs at least ten bytes from start.
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance16(data[start + 2] & 255));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance16(data[start + 3] & 255));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance16(data[start + 4] & 255));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance16(data[start + 5] & 255));
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance16(data[start + 6] & 255));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance16(data[start + 7] & 255));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance16(data[start + 8] & 255));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance16(data[start + 9] & 255));
                return;
            case 48:
                // Decodes the length-2 bytes after the type and length bytes with the platform
                // default charset.
                HandlerCanbus.canbusVer(new String(data, start + 2, length - 2));
                return;
            default:
                return;
        }
    }
}
