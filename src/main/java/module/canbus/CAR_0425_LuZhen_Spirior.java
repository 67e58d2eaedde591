/*
 * Decodes frames from one vehicle's car bus and publishes the values. onHandle switches on the
 * byte at offset and sends speed, mileage, lamps, doors, climate, outside temperature, radar and
 * steering-wheel keys to HandlerCanbus, HandlerMain and HandlerAnalysis. Key handling keeps
 * TemCanKey across frames, so a frame with a zero state byte reports the release of the last
 * matched key. in() sets the capability flags and hooks two runnables that rebuild display data
 * through TypeLuZhen_Data on sound, app, radio and playback events, and out() removes those hooks.
 * register() replays a stored DataCanbus value to a new callback, and cmd() forwards one command
 * type to the MCU.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.TypeLuZhen_Data;
import module.canbus.analysis.TypeWC2_Data;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.EventRadio;
import module.sound.EventSound;

import util.ModuleCallbackList;

public class CAR_0425_LuZhen_Spirior extends CanbusBase {

    /**
     * Row index of the last matched key, or 0xFF after a release. It starts at 0xFF, so a release
     * before any matched code reports nothing.
     */
    int TemCanKey = 0xFF;
    /**
     * Key code of the most recent key frame: the byte at offset+2, masked to 0..255. Every 0x06
     * frame overwrites it.
     */
    int CanKey = 0;
    /**
     * Maps a bus key code (column 0) to the key id passed to HandlerAnalysis.keyEvent (column 1).
     * The lookup is a linear scan and the first matching row wins, so a code with no row sends no
     * press.
     */
    int[][] KeyCanKeyTable = new int[][]{
            {0x01, 7},
            {0x02, 8},
            {0x03, 2},
            {0x04, 12},
            {0x05, 4},
            {0x06, 3},
            {0x07, 13},
            {0x08, 18}};

    /**
     * Ids 98 to 107 are this car's own DataCanbus ids. U_CNT_MAX is one past the last and bounds
     * register().
     */
    public static final int U_CUR_SPEED = 98;
    public static final int U_ENGINE_SPEED = 99;
    public static final int U_TOTAL_MILEAGE = 100;
    public static final int U_HIGH_BEAM = 101;
    public static final int U_LOW_BEAM_LIGHTS = 102;
    public static final int U_FRONT_FOG_LIGHTS = 103;
    public static final int U_REAR_FOG_LAMPS = 104;
    public static final int U_BRAKE_LIGHT = 105;
    public static final int U_TURN_LEFT_LIGHT = 106;
    public static final int U_TURN_RIGHT_LIGHT = 107;
    public static final int U_CNT_MAX = 108;

    @Override
    public void onHandle(byte[] buf, int offset, int size) {
        // The frame type is the byte at offset and payload fields start at offset+2. The labels
        // are compared against a signed byte, so types up to 0x7F match as written.
        switch (buf[offset]) {
            case 0x03:
                // Engine speed is a big-endian 16-bit value from offset+2 and offset+3, posted
                // both to U_ENGINE_SPEED and to id 1032. For example, 0x0B and 0xB8 give 3000.
                HandlerCanbus.update(U_ENGINE_SPEED, new int[]{(buf[offset + 2] & 0xff) << 8 | buf[offset + 3] & 0xff});
                HandlerCanbus.update(1032, new int[]{(buf[offset + 2] & 0xff) << 8 | buf[offset + 3] & 0xff});
                HandlerCanbus.update(U_CUR_SPEED, new int[]{(buf[offset + 6] & 0xff) << 8 | buf[offset + 7] & 0xff});
                // Mileage is a 24-bit big-endian value from offset+8 to offset+10. Each byte is
                // masked after shifting so that sign extension of the signed bytes cannot reach
                // the higher bits.
                HandlerCanbus.update(U_TOTAL_MILEAGE, new int[]{(buf[offset + 8] << 16) & 0xff0000 | (buf[offset + 9] << 8) & 0xff00 | (buf[offset + 10] & 0xff)});
                // Bits 7 down to 1 of the byte at offset+12 carry the seven lamp states, each
                // posted as 0 or 1. Bit 0 is not read.
                HandlerCanbus.update(U_HIGH_BEAM, new int[]{(buf[offset + 12] >> 7) & 0x01});
                HandlerCanbus.update(U_LOW_BEAM_LIGHTS, new int[]{(buf[offset + 12] >> 6) & 0x01});
                HandlerCanbus.update(U_FRONT_FOG_LIGHTS, new int[]{(buf[offset + 12] >> 5) & 0x01});
                HandlerCanbus.update(U_REAR_FOG_LAMPS, new int[]{(buf[offset + 12] >> 4) & 0x01});
                HandlerCanbus.update(U_BRAKE_LIGHT, new int[]{(buf[offset + 12] >> 3) & 0x01});
                HandlerCanbus.update(U_TURN_LEFT_LIGHT, new int[]{(buf[offset + 12] >> 2) & 0x01});
                HandlerCanbus.update(U_TURN_RIGHT_LIGHT, new int[]{(buf[offset + 12] >> 1) & 0x01});
                break;
            case 0x06:
                byte datay = buf[offset + 2];
                byte datan = buf[offset + 3];
                int i;

                // A key frame holds the code at offset+2 and a state at offset+3. A nonzero state
                // sends keyEvent(id, 0) for the matched row; a zero state sends keyEvent(id, 1)
                // for the row saved in TemCanKey and clears it. Example: code 0x03 with state 1
                // matches row 2 and sends keyEvent(2, 0). A later frame with state 0 sends
                // keyEvent(2, 1) even if its code is 0, and TemCanKey returns to 0xFF.
                CanKey = datay & 0xFF;

                for (i = 0; i < KeyCanKeyTable.length; i++) {
                    if (CanKey == KeyCanKeyTable[i][0]) {
                        if (CanKey != 0) {
                            TemCanKey = i;
                        }

                        break;
                    }
                }
                // When nothing matched, the loop leaves i equal to the table length, which is why
                // the press branch checks i before indexing.
                if ((datan & 0xFF) != 0) {
                    if (i < KeyCanKeyTable.length) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                    }
                } else {
                    if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                    }
                    TemCanKey = 0xFF;
                }
                break;
            case 0x08:
                // Door bits 7 to 3 of the byte at offset+2 go to ids 1 to 5, one bit each.
                byte doors = buf[offset + 2];
                // The two front door bits swap when the driver sits on the right
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(1, new int[]{(doors >> 7) & 1});
                    HandlerCanbus.update(2, new int[]{(doors >> 6) & 1});
                } else {
                    HandlerCanbus.update(1, new int[]{(doors >> 6) & 1});
                    HandlerCanbus.update(2, new int[]{(doors >> 7) & 1});
                }
                HandlerCanbus.update(3, new int[]{(doors >> 5) & 1});
                HandlerCanbus.update(4, new int[]{(doors >> 4) & 1});
                HandlerCanbus.update(5, new int[]{(doors >> 3) & 1});
                break;
            case 0x62:
                // Climate frame. The byte at offset+2 holds flags in bits 7, 6, 5, 3, 2 and 0.
                // Bits 7 to 5 of offset+3 go to ids 18 to 20, and offset+4 goes to id 21 as
                // 0..255.
                byte data0 = buf[offset + 2];
                byte data3 = buf[offset + 3];
                byte data4 = buf[offset + 4];
                byte data5 = buf[offset + 5];
                byte data6 = buf[offset + 6];
                // data7 and data8 read offset+8 and offset+9, skipping offset+7, and data9 reads
                // offset+10.
                byte data7 = buf[offset + 8];
                byte data8 = buf[offset + 9];
                byte data9 = buf[offset + 10];
                HandlerCanbus.update(10, new int[]{(data0 >> 7) & 1});
                HandlerCanbus.update(11, new int[]{(data0 >> 6) & 1});
                HandlerCanbus.update(13, new int[]{(data0 >> 5) & 1});
                HandlerCanbus.update(65, new int[]{(data0 >> 3) & 1});
                HandlerCanbus.update(16, new int[]{(data0 >> 2) & 1});
                HandlerCanbus.update(12, new int[]{data0 & 1});

                HandlerCanbus.update(18, new int[]{(data3 >> 7) & 1});
                HandlerCanbus.update(19, new int[]{(data3 >> 6) & 1});
                HandlerCanbus.update(20, new int[]{(data3 >> 5) & 1});
                HandlerCanbus.update(21, new int[]{data4 & 0xFF});
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {//左右温度的互换
                    data5 = buf[offset + 6];
                    data6 = buf[offset + 5];
                }
                // Each set-temperature byte maps 0x00 to -2 and 0x7F to -3, and passes every other
                // value 0..255 unchanged. Id 27 takes offset+5 and id 28 takes offset+6 unless the
                // property swapped them.
                switch (data5 & 0xff) {
                    case 0x00:
                        HandlerCanbus.update(27, new int[]{-2});
                        break;
                    case 0x7F:
                        HandlerCanbus.update(27, new int[]{-3});
                        break;
                    default:
                        HandlerCanbus.update(27, new int[]{data5 & 0xff});
                        break;
                }
                switch (data6 & 0xff) {
                    case 0x00:
                        HandlerCanbus.update(28, new int[]{-2});
                        break;
                    case 0x7F:
                        HandlerCanbus.update(28, new int[]{-3});
                        break;
                    default:
                        HandlerCanbus.update(28, new int[]{data6 & 0xff});
                        break;
                }
                int temperaturezs;
                int data10;
                int data11;
                // Outside temperature is sent as 1000 plus 5 per count of the 16-bit value in
                // offset+8 and offset+9. Example: 0x00, 0x32 gives count 50, half 25, remainder 0,
                // so 1000 + 250 = 1250. For 0xFF, 0xFE the sign branch runs: the combined int is
                // -2, its half -1 is negated to 1, and 1000 - 10 = 990.
                if ((data7 & 0x80) == 0x80) {
                    data10 = data7;
                    data11 = data8;
                    temperaturezs = (((data10 << 8) | data11) / 2);
                    int retemp2 = ((data10 << 8) | data11) % 2;
                    if (retemp2 != 0) {
                        // An odd negative count leaves a remainder of -1, and the +2 here together
                        // with the -retemp2*5 below restores the half step. Example: 0xFF, 0xFF
                        // gives count -1 and half 0, which becomes 1 after the +2, so 1000 - 10 +
                        // 5 = 995.
                        temperaturezs = (~temperaturezs) + 2;
                        temperaturezs = temperaturezs & 0xffff;
                    } else {
                        temperaturezs = ((~temperaturezs) + 1);
                        temperaturezs = temperaturezs & 0xffff;
                    }
                    temperaturezs = (1000 - temperaturezs * 10 - retemp2 * 5);
                } else {
                    data10 = (data7 & 0x7f);
                    data11 = data8;

                    temperaturezs = (((data10 << 8) | data11) / 2);
                    int retemp2 = (((data10 << 8) | data11) % 2);
                    temperaturezs = (1000 + temperaturezs * 10 + retemp2 * 5);
                }
                HandlerMain.tempOut(temperaturezs);

                // The byte at offset+10 goes to id 37 as 0..255.
                HandlerCanbus.update(37, new int[]{data9 & 0xff});
                break;
            case 0x63:
                // Bytes offset+3 to offset+6 feed the four front radar calls and offset+7 to
                // offset+10 the four rear ones, each scaled by CarGetRadarDistance4.
                HandlerMain.radarFl(CarGetRadarDistance4(buf[offset + 3] & 0xff));
                HandlerMain.radarFml(CarGetRadarDistance4(buf[offset + 4] & 0xff));
                HandlerMain.radarFmr(CarGetRadarDistance4(buf[offset + 5] & 0xff));
                HandlerMain.radarFr(CarGetRadarDistance4(buf[offset + 6] & 0xff));
                HandlerMain.radarRl(CarGetRadarDistance4(buf[offset + 7] & 0xff));
                HandlerMain.radarRml(CarGetRadarDistance4(buf[offset + 8] & 0xff));
                HandlerMain.radarRmr(CarGetRadarDistance4(buf[offset + 9] & 0xff));
                HandlerMain.radarRr(CarGetRadarDistance4(buf[offset + 10] & 0xff));
                break;
            case 0x64:
                // The byte at offset+3 is passed before the one at offset+2, followed by true and
                // a fixed 4600.
                HandlerCanbus.HandguijNew(buf[offset + 3], buf[offset + 2], true, 4600);
                break;
            case 0x71:
                // The bytes after the two header bytes, size-2 of them, are decoded with the
                // platform default charset as the version text. The length size-2 assumes size
                // counts bytes from offset.
                HandlerCanbus.canbusVer(new String(buf, offset + 2, size - 2));
                break;
            default:
                break;
        }
    }

    @Override
    public void in() {
        // Declares door, air and rotation support with outside temperature set to 0. It hooks
        // mCarDisVolume2 to volume-source changes and mCarDisNormal to app, radio and playback
        // changes, each with 1 as the second argument.
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistRotating = 1;

        EventSound.NE_VOL_SRC.addNotify(mCarDisVolume2, 1);
        EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
        EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
        EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormal, 1);
        EventRadio.NE_RADIO_TYPE.addNotify(mCarDisNormal, 1);
        EventMain.NE_PLAY_STATUS.addNotify(mCarDisNormal, 1);
        EventMain.NE_PLAY_TRACK.addNotify(mCarDisNormal, 1);
        EventMain.NE_PLAY_TIME.addNotify(mCarDisNormal, 1);
    }

    @Override
    public void out() {
        // Removes the second-tick entry held in TypeWC2_Data.mCarDisNormal, then unhooks each
        // notification in() added, using the same runnable references.
        HandlerCanbus.removeSecondTick(TypeWC2_Data.mCarDisNormal);
        EventSound.NE_VOL_SRC.removeNotify(mCarDisVolume2);
        EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
        EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
        EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);
        EventRadio.NE_RADIO_TYPE.removeNotify(mCarDisNormal);
        EventMain.NE_PLAY_STATUS.removeNotify(mCarDisNormal);
        EventMain.NE_PLAY_TRACK.removeNotify(mCarDisNormal);
        EventMain.NE_PLAY_TIME.removeNotify(mCarDisNormal);
    }

    /**
     * Rebuilds the normal display data through TypeLuZhen_Data on each hooked event. out() must
     * pass this same object to removeNotify for the unhook to match.
     */
    private Runnable mCarDisNormal = new Runnable() {

        @Override
        public void run() {
            TypeLuZhen_Data.CarDisNormal10();
        }
    };
    /**
     * Static, so all instances of this class share one volume runnable.
     */
    public static Runnable mCarDisVolume2 = new Runnable() {

        @Override
        public void run() {
            TypeLuZhen_Data.CarDisVolume2();
        }
    };

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
        switch (what) {
            case 0:
                if (ints != null && ints.length >= 2) {
                    int value = ints[1];
                }
                break;
            // Command 1 needs at least two ints. ints[0] is truncated to a byte and ints[1] is
            // passed as is, in an MCU write with the fixed header 0xE3, 0x83, 2. Shorter or null
            // arrays send nothing.
            case 1:
                if (ints != null && ints.length >= 2) {
                    ToolkitDev.writeMcu(0xE3, 0x83, 2, (byte) ints[0], ints[1]);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps a radar step code to a distance. Codes 1, 2, 3 and 4 give 0, 3, 6 and 9; every other
     * code, including 0, gives 15.
     */
    static int CarGetRadarDistance4(final int DisCount) {
        int Dis = 0;
        switch (DisCount) {
            case 0x01:
                Dis = 0;
                break;
            case 0x02:
                Dis = 3;
                break;
            case 0x03:
                Dis = 6;
                break;
            case 0x04:
                Dis = 9;
                break;
            default:
                Dis = 15;
                break;
        }

        return Dis;
    }

    /**
     * Uses the same shape with another table: codes 0, 1 and 4 give 0, 5 and 9, and every other
     * code gives 15.
     */
    static int CarGetRadarDistance3(final int DisCount) {
        int Dis = 0;
        switch (DisCount) {
            case 0x00:
                Dis = 0;
                break;
            case 0x01:
                Dis = 5;
                break;
            case 0x04:
                Dis = 9;
                break;
            default:
                Dis = 15;
                break;
        }

        return Dis;
    }

    @Override
    public void register(IModuleCallback callback, int what, int moduleCode)
            throws RemoteException {

        // Ids outside 0..U_CNT_MAX-1 are ignored. Otherwise the stored DataCanbus value is sent at
        // once as a one-element array, so a new listener starts with the current state.
        if (what >= 0 && what < U_CNT_MAX) {
            ModuleCallbackList.update(callback, what, new int[]{
                    DataCanbus.DATA[what]
            });
        }
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
        // Returns null for every request.
        return null;
    }
}
