/*
 * Turns vehicle frames into key events, data-slot updates, steering angle and radar distances,
 * choosing the decoding by the type byte at datas[flag]. Two tables map raw key codes to key
 * values, and per-table fields remember which key is held, so a press frame and its later release
 * frame send matching keyEvent calls. cmd passes UI requests on to the MCU through
 * ToolkitDev.writeMcu. in() sets the capability flags and subscribes mAppId to app-id changes,
 * which sends one MCU write that depends on DataMain.sAppId; out() unsubscribes it, so both must
 * be paired.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.TypeWC2_Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

public class CAR_0452_XC_TianLai_GJ extends CanbusBase {
    public static final int U_CAREQ_BAL = 111;
    public static final int U_CAREQ_BASS = 113;
    public static final int U_CAREQ_FAD = 112;
    public static final int U_CAREQ_MID = 114;
    public static final int U_CAREQ_TREB = 115;
    public static final int U_CAREQ_VOL = 110;
    public static final int U_CAR_BEGIN = 98;
    public static final int U_CAR_CD_BEGIN = 104;
    public static final int U_CAR_CD_END = 109;
    public static final int U_CAR_CD_PLAYSTATE = 105;
    public static final int U_CAR_CD_STATE = 104;
    public static final int U_CAR_CD_TIME_M = 107;
    public static final int U_CAR_CD_TIME_S = 108;
    public static final int U_CAR_CD_TRACK = 106;
    public static final int U_CAR_END = 103;
    public static final int U_CAR_HEADLIGHTS_OFF_DELAY = 102;
    public static final int U_CAR_HEADLIGHTS_SENSITIVITY = 99;
    public static final int U_CAR_INTELLIGENT_KEY_LOCK = 101;
    public static final int U_CAR_INTERIOR_Ill = 98;
    public static final int U_CAR_SPEED_SENS_WIPER_INTER = 100;
    public static final int U_CNT_MAX = 116;
    /**
     * 255 means no key from the first table is held; otherwise this is the table index of the last
     * key found.
     */
    int TemCanKey = 255;
    int TemCanKey2 = 255;
    int CanKey = 0;
    /**
     * Each row is {raw code, key value passed to keyEvent}; the search is linear and the first
     * match wins. No row has code 0.
     */
    int[][] KeyCanKeyTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 67}, new int[]{4, 68}, new int[]{5, 2}, new int[]{8, 18}, new int[]{9, 26}};
    int CanKey2 = 0;
    /**
     * Same layout as the first table, for type-2 frames; rows holding -1 pass -1 to keyEvent as it
     * stands.
     */
    int[][] KeyCanKeyTable2 = {new int[]{1, 40}, new int[]{2, 41}, new int[]{3, 42}, new int[]{4, 43}, new int[]{5, 44}, new int[]{6, 45}, new int[]{7, 21}, new int[]{8, -1}, new int[]{9, 53}, new int[]{10, 64}, new int[]{11, -1}, new int[]{12, -1}, new int[]{13, -1}, new int[]{14, 0}, new int[]{15, -1}, new int[]{16, 11}, new int[]{17, -1}, new int[]{18, 5}, new int[]{32, 29}, new int[]{33, 34}, new int[]{34, 35}, new int[]{35, 32}, new int[]{36, 33}, new int[]{37, 2}, new int[]{38, 66}, new int[]{39, 55}, new int[]{40, 25}, new int[]{41, 72}, new int[]{42, 71}, new int[]{43, 68}, new int[]{44, 67}, new int[]{45, -1}, new int[]{46, -1}, new int[]{48, 31}, new int[]{49, 30}, new int[]{50, 19}, new int[]{51, 20}};
    /**
     * Runs on each NE_APP_ID notification and sends 128 when sAppId is 13, or 0 otherwise, in the
     * fourth byte of the same 162 command that cmd 2 sends.
     */
    Runnable mAppId = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            if (DataMain.sAppId == 13) {
                ToolkitDev.writeMcu(227, 162, 2, 128, 0);
            } else {
                ToolkitDev.writeMcu(227, 162, 2, 0, 0);
            }
        }
    };

    @Override
    public void onHandle(byte[] datas, int flag, int dataLen) {
        // Payloads begin at flag+2, except in case 4, which reads its flags from flag+3.
        switch (datas[flag]) {
            case 1:
                // Press and release are tracked as a pair. With code 3 and a nonzero state, the
                // search finds index 2, stores it in TemCanKey, and sends keyEvent(67, 0). A later
                // frame with state 0 and code 0 finds no row, so TemCanKey keeps 2 and
                // keyEvent(67, 1) is sent.
                byte keyCode = datas[flag + 2];
                byte keyState = datas[flag + 3];
                this.CanKey = keyCode & 255;
                int i = 0;
                while (i < this.KeyCanKeyTable.length) {
                    if (this.CanKey == this.KeyCanKeyTable[i][0]) {
                        if (this.CanKey != 0) {
                            this.TemCanKey = i;
                        }
                        break;
                    }
                    i++;
                }
                // A press with an unknown code sends nothing and leaves TemCanKey unchanged.
                if ((keyState & 255) != 0) {
                    if (i < this.KeyCanKeyTable.length) {
                        HandlerAnalysis.keyEvent(this.KeyCanKeyTable[i][1], 0);
                        return;
                    }
                    return;
                }
                // On release, the remembered index is used, not the code in the frame, and the
                // field is then reset to 255 so a second release sends nothing.
                if (this.TemCanKey < this.KeyCanKeyTable.length && this.TemCanKey != 255) {
                    HandlerAnalysis.keyEvent(this.KeyCanKeyTable[this.TemCanKey][1], 1);
                }
                this.TemCanKey = 255;
                return;
            case 2:
                // Works the same way as case 1, but uses KeyCanKeyTable2 and its own held-key
                // field, so keys from the two tables do not clear each other.
                byte keyCode2 = datas[flag + 2];
                byte keyState2 = datas[flag + 3];
                this.CanKey2 = keyCode2 & 255;
                int i2 = 0;
                while (i2 < this.KeyCanKeyTable2.length) {
                    if (this.CanKey2 == this.KeyCanKeyTable2[i2][0]) {
                        if (this.CanKey2 != 0) {
                            this.TemCanKey2 = i2;
                        }
                        break;
                    }
                    i2++;
                }
                if ((keyState2 & 255) != 0) {
                    if (i2 < this.KeyCanKeyTable2.length) {
                        HandlerAnalysis.keyEvent(this.KeyCanKeyTable2[i2][1], 0);
                        return;
                    }
                    return;
                }
                if (this.TemCanKey2 < this.KeyCanKeyTable2.length && this.TemCanKey2 != 255) {
                    HandlerAnalysis.keyEvent(this.KeyCanKeyTable2[this.TemCanKey2][1], 1);
                }
                this.TemCanKey2 = 255;
                return;
            case 4:
                byte byt3 = datas[flag + 3];
                // Bits 7 and 6 trade places between slots 1 and 2 depending on which side the
                // driver sits.
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(1, new int[]{(byt3 >> 7) & 1});
                    HandlerCanbus.update(2, new int[]{(byt3 >> 6) & 1});
                } else {
                    HandlerCanbus.update(1, new int[]{(byt3 >> 6) & 1});
                    HandlerCanbus.update(2, new int[]{(byt3 >> 7) & 1});
                }
                HandlerCanbus.update(3, new int[]{(byt3 >> 5) & 1});
                HandlerCanbus.update(4, new int[]{(byt3 >> 4) & 1});
                HandlerCanbus.update(5, new int[]{(byt3 >> 3) & 1});
                return;
            case 5:
                byte byt4 = datas[flag + 2];
                byte byt5 = datas[flag + 3];
                byte byt6 = datas[flag + 4];
                byte byt7 = datas[flag + 5];
                // The flag bits of flag+2 go to separate slots; the high and low nibbles of flag+3
                // go to slots 77 and 21.
                HandlerCanbus.update(11, new int[]{(byt4 >> 7) & 1});
                HandlerCanbus.update(13, new int[]{(byt4 >> 6) & 1});
                HandlerCanbus.update(14, new int[]{(byt4 >> 5) & 1});
                HandlerCanbus.update(65, new int[]{(byt4 >> 4) & 1});
                HandlerCanbus.update(16, new int[]{(byt4 >> 3) & 1});
                HandlerCanbus.update(12, new int[]{(byt4 >> 2) & 1});
                HandlerCanbus.update(77, new int[]{(byt5 >> 4) & 15});
                HandlerCanbus.update(21, new int[]{byt5 & 15});
                // The swap happens before the values are stored, so slot 27 then receives flag+5
                // and slot 28 receives flag+4; both are stored as raw 0..255.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    byt6 = datas[flag + 5];
                    byt7 = datas[flag + 4];
                }
                HandlerCanbus.update(27, new int[]{byt6 & 255});
                HandlerCanbus.update(28, new int[]{byt7 & 255});
                // Bit 6 of flag+2 is also written to slot 13 above, so both slots carry the same
                // bit.
                HandlerCanbus.update(10, new int[]{(byt4 >> 6) & 1});
                return;
            case 9:
                // The low 7 bits give the magnitude and bit 7 is passed separately; for example
                // 0x85 gives 5 with bit value 1.
                HandlerCanbus.HandguijNew2(datas[flag + 2] & Byte.MAX_VALUE, 0, (datas[flag + 2] >> 7) & 1, 50);
                return;
            case 18:
                byte byt8 = datas[flag + 2];
                byte byt9 = datas[flag + 3];
                byte byt10 = datas[flag + 4];
                byte byt11 = datas[flag + 5];
                byte byt12 = datas[flag + 6];
                // Slot 104 takes bit 7, the play state takes the top two bits (0..3), and track,
                // minutes and seconds are stored as raw bytes.
                HandlerCanbus.update(104, new int[]{(byt8 >> 7) & 1});
                HandlerCanbus.update(U_CAR_CD_PLAYSTATE, new int[]{(byt9 >> 6) & 3});
                HandlerCanbus.update(U_CAR_CD_TRACK, new int[]{byt10 & 255});
                HandlerCanbus.update(U_CAR_CD_TIME_M, new int[]{byt11 & 255});
                HandlerCanbus.update(U_CAR_CD_TIME_S, new int[]{byt12 & 255});
                return;
            case 19:
                byte byt13 = datas[flag + 2];
                byte byt14 = datas[flag + 3];
                byte byt15 = datas[flag + 4];
                byte byt16 = datas[flag + 5];
                byte byt17 = datas[flag + 6];
                byte byt18 = datas[flag + 7];
                // The bytes arrive in the order volume, bass, treble, balance, fader, mid, which
                // differs from the slot numbering, where balance is 111 and fader is 112.
                HandlerCanbus.update(U_CAREQ_VOL, new int[]{byt13 & 255});
                HandlerCanbus.update(U_CAREQ_BASS, new int[]{byt14 & 255});
                HandlerCanbus.update(U_CAREQ_TREB, new int[]{byt15 & 255});
                HandlerCanbus.update(U_CAREQ_BAL, new int[]{byt16 & 255});
                HandlerCanbus.update(U_CAREQ_FAD, new int[]{byt17 & 255});
                HandlerCanbus.update(U_CAREQ_MID, new int[]{byt18 & 255});
                return;
            case 48:
                byte byt19 = datas[flag + 2];
                byte byt20 = datas[flag + 3];
                HandlerCanbus.update(98, new int[]{(byt19 >> 7) & 1});
                HandlerCanbus.update(U_CAR_HEADLIGHTS_SENSITIVITY, new int[]{(byt19 >> 5) & 3});
                HandlerCanbus.update(U_CAR_SPEED_SENS_WIPER_INTER, new int[]{(byt19 >> 4) & 1});
                HandlerCanbus.update(U_CAR_INTELLIGENT_KEY_LOCK, new int[]{(byt19 >> 3) & 1});
                HandlerCanbus.update(U_CAR_HEADLIGHTS_OFF_DELAY, new int[]{byt20 & 7});
                return;
            case 65:
                // Six raw bytes are converted by CarGetRadarDistancef4; bytes flag+7 and flag+8
                // are skipped, and flag+9 feeds the front-right value.
                HandlerMain.radarRl(TypeWC2_Data.CarGetRadarDistancef4(datas[flag + 2] & 255));
                HandlerMain.radarRml(TypeWC2_Data.CarGetRadarDistancef4(datas[flag + 3] & 255));
                HandlerMain.radarRmr(TypeWC2_Data.CarGetRadarDistancef4(datas[flag + 4] & 255));
                HandlerMain.radarRr(TypeWC2_Data.CarGetRadarDistancef4(datas[flag + 5] & 255));
                HandlerMain.radarFl(TypeWC2_Data.CarGetRadarDistancef4(datas[flag + 6] & 255));
                HandlerMain.radarFr(TypeWC2_Data.CarGetRadarDistancef4(datas[flag + 9] & 255));
                return;
            default:
                return;
        }
    }

    @Override
    public void cmd(int cmd, int[] ints, float[] flts, String[] strs) throws RemoteException {
        // Each case forwards caller values directly as MCU payload bytes; any other cmd does
        // nothing.
        switch (cmd) {
            case 0:
                // ints must hold at least one entry, and cases 1 and 2 need two; a shorter array
                // throws ArrayIndexOutOfBoundsException.
                ToolkitDev.writeMcu(227, 163, 2, ints[0]);
                return;
            case 1:
                ToolkitDev.writeMcu(227, 149, 2, ints[0], ints[1]);
                return;
            case 2:
                // This uses the same 162 command that mAppId writes, so a later app-id change
                // overwrites what was sent here.
                ToolkitDev.writeMcu(227, 162, 2, ints[0], ints[1]);
                return;
            default:
                return;
        }
    }

    @Override
    public void in() {
        // Unlike the sibling Nissan class, this one enables outside temperature, rotation and air
        // control.
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistRotating = 1;
        CANBUS_INFO.mExistAirControl = 1;
        EventMain.NE_APP_ID.addNotify(this.mAppId, 1);
    }

    @Override
    public void out() {
        // Without this removal, mAppId would keep writing to the MCU after another vehicle class
        // takes over.
        EventMain.NE_APP_ID.removeNotify(this.mAppId);
    }
}
