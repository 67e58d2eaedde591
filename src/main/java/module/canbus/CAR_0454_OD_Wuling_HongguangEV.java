/*
 * Translates one vehicle's CAN-bus frames into host key events, radar distances and numbered
 * status updates, and sends host commands back to the MCU. in() sets the capability flags on
 * CANBUS_INFO and subscribes the ACC handler and two display runnables to main, sound and radio
 * events; out() removes the same subscriptions and the ACC tick, so the two calls must be paired.
 * onHandle switches on each frame's type byte and reads its payload from start + 2 onward.
 * register replays a stored DataCanbus value to a new callback, and cmd forwards caller ints to
 * ToolkitDev.writeMcu. Key frames keep state across calls, so a release frame can find the key
 * that the earlier press frame named.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.EventRadio;
import module.sound.EventSound;

import util.ModuleCallbackList;

public class CAR_0454_OD_Wuling_HongguangEV extends CanbusBase {
    /**
     * Exclusive upper bound on the update codes that register will replay: codes 0..119 are
     * answered and 120 is not, which still covers 119, the highest code onHandle writes.
     */
    public static final int U_CNT_MAX = 120;

    /**
     * Update codes for the bit fields that the 0x40 case of onHandle reads, for example
     * U_CARSER_D40_D4_B54 receives (payload byte 4 >> 4) & 3.
     */
    public static final int U_CARSER_D40_D0_B4 = 98;
    public static final int U_CARSER_D40_D0_B32 = 99;
    public static final int U_CARSER_D40_D0_B10 = 100;
    public static final int U_CARSER_D40_D1_B70 = 101;
    public static final int U_CARSER_D40_D2_B70 = 102;
    public static final int U_CARSER_D40_D3_B4 = 103;
    public static final int U_CARSER_D40_D3_B3 = 104;
    public static final int U_CARSER_D40_D3_B2 = 105;
    public static final int U_CARSER_D40_D3_B10 = 106;
    public static final int U_CARSER_D40_D4_B7 = 107;
    public static final int U_CARSER_D40_D4_B6 = 108;
    public static final int U_CARSER_D40_D4_B54 = 109;
    public static final int U_CARSER_D40_D4_B3 = 110;
    public static final int U_CARSER_D40_D4_B20 = 111;
    public static final int U_CARSER_D40_D5_B1 = 112;
    public static final int U_CARSER_D40_D5_B0 = 113;
    public static final int U_CARSER_D40_D6_B70 = 114;
    /**
     * These are derived from U_CARSER_D40_D6_B70 and come out as 115..119, the same numbers the
     * 0x40 case writes by literal, so changing the base value splits the constants from the codes
     * actually sent.
     */
    public static final int U_CARSER_D40_D7_B70 = U_CARSER_D40_D6_B70 + 1;
    public static final int U_CARSER_D40_D8_B70 = U_CARSER_D40_D6_B70 + 2;
    public static final int U_CARSER_D40_D9_B70 = U_CARSER_D40_D6_B70 + 3;
    public static final int U_CARSER_D40_D10_B70 = U_CARSER_D40_D6_B70 + 4;
    public static final int U_CARSER_D40_D5_B74 = U_CARSER_D40_D6_B70 + 5;

    @Override
    public void in() {
        // Capability flags on the shared CANBUS_INFO: only the door flag is set to present, and
        // every other flag here is cleared.
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 0;
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistCarRadio = 0;
        CANBUS_INFO.mExistRotating = 0;
        CANBUS_INFO.mExistAirControl = 0;

        // The ACC-on handler belongs to Type1Xp1Data; out() removes it together with the tick
        // under CONTROL_CAR_ACCON.
        EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);

        // Volume and mute changes both run mCarDisVolume, which calls Type1Xp1Data.CarDisVolume4.
        EventSound.NE_VOL_SRC.addNotify(mCarDisVolume, 1);
        EventSound.NE_MUTE_SRC.addNotify(mCarDisVolume, 1);

        // Radio frequency, band, play time, track and app changes all run mCarDisNormal, which
        // calls CarDisNormal5.
        EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
        EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormal, 1);

        EventMain.NE_PLAY_TIME.addNotify(mCarDisNormal, 1);
        EventMain.NE_PLAY_TRACK.addNotify(mCarDisNormal, 1);
        EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
    }

    @Override
    public void out() {
        // Each removeNotify passes the same Runnable instance that in() registered, so the fields
        // must not be reassigned between in() and out().
        EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);

        HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);

        EventSound.NE_VOL_SRC.removeNotify(mCarDisVolume);
        EventSound.NE_MUTE_SRC.removeNotify(mCarDisVolume);

        EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
        EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);

        EventMain.NE_PLAY_TIME.removeNotify(mCarDisNormal);
        EventMain.NE_PLAY_TRACK.removeNotify(mCarDisNormal);
        EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update)
            throws RemoteException {
        // The range check keeps the DataCanbus.DATA index in bounds; a code outside 0..119 gets no
        // reply at all.
        if (updateCode >= 0 && updateCode < CAR_0454_OD_Wuling_HongguangEV.U_CNT_MAX)
            ModuleCallbackList.update(callback, updateCode,
                    new int[]{DataCanbus.DATA[updateCode]});

    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
        // No get code is handled, so every query returns null.
        return null;
    }

    @Override
    public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
        // Each case hands the caller's ints to writeMcu after fixed leading arguments, and the
        // third argument matches the count of ints that follow (2, 2, 6, 1). The caller must
        // supply at least that many ints or the call throws ArrayIndexOutOfBoundsException;
        // unknown command codes are ignored.
        switch (cmdCode) {
            case 0:
                ToolkitDev.writeMcu(227, -56, 2, ints[0], ints[1]);
                break;
            case 1:
                ToolkitDev.writeMcu(227, -55, 2, ints[0], ints[1]);
                break;
            case 2:
                ToolkitDev.writeMcu(227, -55, 6, ints[0], ints[1], ints[2], ints[3], ints[4], ints[5]);
                break;
            case 3:
                ToolkitDev.writeMcu(227, -112, 1, ints[0]);
                break;
        }
    }

    // CAN key code -> host key code
    int[][] KeyCanKeyTable = {{0x01, 7},
            {0x02, 8},
            {0x03,4},
            {0x04, 3},
            {0x06, 12},
            {0x07, 2},
            {0x09, 18},
            {0xA, 26}};

    /**
     * CanKey holds the key byte of the latest 0x20 frame; TemCanKey holds the KeyCanKeyTable row
     * of the pending press, with 0xFF meaning no press is pending.
     */
    int CanKey = 0;
    int TemCanKey = 0xFF;
    @Override
    public void onHandle(byte[] datas, int start, int length) {
        byte[] data = datas;
        int i = start;
        // datas[start] selects the frame type and payload byte n sits at start + 2 + n; length is
        // read only for the 0x7F version frame.
        switch (datas[start]) {
            case 0x20:
                byte B0 = datas[i + 2];
                byte B1 = datas[i + 3];
                // In a 0x20 frame, payload byte 0 is the key code and payload byte 1 is the state:
                // 1 for press, 0 for release.
                CanKey = B0 & 0XFF;

                int j;
                // Linear search; when nothing matches, j ends equal to the table length. Example:
                // press frame with key 0x06 and state 1 gives j = 4, TemCanKey = 4 and
                // keyEvent(12, 0).
                for (j = 0; j < this.KeyCanKeyTable.length; j++) {
                    if (CanKey == this.KeyCanKeyTable[j][0]) {
                        if (CanKey != 0)
                            TemCanKey = j;
                        break;
                    }
                }
                // A press emits keyEvent(code, 0) only for keys that are in the table; unknown
                // keys are dropped.
                if ((B1 & 0XFF) == 1) {
                    if (j < this.KeyCanKeyTable.length)
                        HandlerAnalysis.keyEvent(this.KeyCanKeyTable[j][1], 0);
                } else if ((B1 & 0XFF) == 0) {
                    // A release uses the remembered row, not the current frame's key byte. So a
                    // release frame carrying key 0 after the 0x06 press above still emits
                    // keyEvent(12, 1).
                    if (TemCanKey < this.KeyCanKeyTable.length) {
                        if (TemCanKey != 0XFF) {
                            HandlerAnalysis.keyEvent(this.KeyCanKeyTable[TemCanKey][1], 1);
                        }
                    }
                    // Clearing after every release keeps a repeated release frame from sending a
                    // second up event.
                    TemCanKey = 0xFF;
                }
                break;
            // 0x21 frames follow the same press/release scheme with KeyCanKeyTable2 and their own
            // CanKey2/TemCanKey2 state, except for key 5.
            case 0x21:
                byte B0_ = datas[i + 2];
                byte B1_ = datas[i + 3];
                CanKey2 = (B0_ & 0XFF);

                int j_;
                for (j_ = 0; j_ < this.KeyCanKeyTable2.length; j_++) {
                    if (CanKey2 == this.KeyCanKeyTable2[j_][0]) {
                        if (CanKey2 != 0)
                            TemCanKey2 = j_;
                        break;
                    }
                }

                // Key 5 sends a complete down-and-up pair on its press frame, and its release
                // frame does nothing.
                switch (CanKey2) {
                    case 5:
                        if ((B1_ & 0XFF) == 1) {
                            // For one canbus id the key sent depends on DataBt.sPhoneState: states
                            // 3 and 5 give 26, and state 4 or any other state gives 18. Every
                            // other id gives 12.
                            switch (DataCanbus.sCanbusId) {
                                case 5636551:
                                    switch (DataBt.sPhoneState)
                                    {
                                        case 3:
                                            HandlerAnalysis.keyEvent(26, 0);
                                            HandlerAnalysis.keyEvent(26, 1);
                                            break;
                                        case 4:
                                            HandlerAnalysis.keyEvent(18, 0);
                                            HandlerAnalysis.keyEvent(18, 1);
                                            break;
                                        case 5:
                                            HandlerAnalysis.keyEvent(26, 0);
                                            HandlerAnalysis.keyEvent(26, 1);
                                            break;
                                        default:
                                            HandlerAnalysis.keyEvent(18, 0);
                                            HandlerAnalysis.keyEvent(18, 1);
                                    }
                                    break;
                                default:
                                    HandlerAnalysis.keyEvent(12, 0);
                                    HandlerAnalysis.keyEvent(12, 1);
                                    break;
                            }
                        }
                        break;
                    default:
                        if ((B1_ & 0XFF) == 1) {
                            if (j_ < this.KeyCanKeyTable2.length)
                                HandlerAnalysis.keyEvent(this.KeyCanKeyTable2[j_][1], 0);
                        } else if ((B1_ & 0XFF) == 0) {
                            if (TemCanKey2 < this.KeyCanKeyTable2.length) {
                                if (TemCanKey2 != 0XFF) {
                                    HandlerAnalysis.keyEvent(this.KeyCanKeyTable2[TemCanKey2][1], 1);
                                }
                            }
                            TemCanKey2 = 0xFF;
                        }
                        break;
                }
                break;

            case 0x22:
                // Rear radar: payload bytes 0..3 go to the left, left-middle, right-middle and
                // right setters after CarGetRadarDistance converts each raw byte.
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(data[i + 2] & 0XFF));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(data[i + 3] & 0XFF));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(data[i + 4] & 0XFF));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(data[i + 5] & 0XFF));
                break;
            case 0x23:
                int channel_1;
                int channel_2;
                int channel_3;
                int channel_4;
                // Raw front radar bytes are kept unsigned so that they can be compared with 0xFF
                // and with the values saved from the previous frame.
                channel_1 = ((int) data[i + 2] & 0XFF);
                channel_2 = ((int) data[i + 3] & 0XFF);
                channel_3 = ((int) data[i + 4] & 0XFF);
                channel_4 = ((int) data[i + 5] & 0XFF);

                // All four channels at 0xFF call radar(0). Otherwise, when any channel differs
                // from the previous frame and sHostBackcar is 0, the code calls radar(1), sets
                // radarnum to 4 and adds the radar tick. A frame identical to the last one
                // triggers nothing.
                if (channel_1 == 0xff && channel_2 == 0xff && channel_3 == 0xff && channel_4 == 0xff) {
                    HandlerMain.radar(0);
                } else if (Type1Xp1Data.RadarFl != channel_1
                        || Type1Xp1Data.RadarFml != channel_2
                        || Type1Xp1Data.RadarFmr != channel_3
                        || Type1Xp1Data.RadarFr != channel_4) {
                    if (DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);

                        Type1Xp1Data.radarnum = 4;

                        HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);

                    }
                }

                // Saved only after the comparison above, so the next frame is compared with this
                // one; moving these lines earlier would stop any change from being detected.
                Type1Xp1Data.RadarFl = channel_1;
                Type1Xp1Data.RadarFml = channel_2;
                Type1Xp1Data.RadarFmr = channel_3;
                Type1Xp1Data.RadarFr = channel_4;

                // Distances are pushed for every 0x23 frame, including the all-0xFF case.
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(data[i + 2] & 0XFF));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(data[i + 3] & 0XFF));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(data[i + 4] & 0XFF));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(data[i + 5] & 0XFF));
                break;
            case 0x24:
                // Each bit of payload byte 0 goes to its own update code. Bit 4 is not read, and
                // masking after the shift drops sign extension, e.g. byte 0x80 >> 7 & 1 gives 1.
                HandlerCanbus.update(10, new int[]{data[i + 2] >> 7 & 1});
                HandlerCanbus.update(11, new int[]{data[i + 2] >> 6 & 1});
                HandlerCanbus.update(12, new int[]{data[i + 2] >> 5 & 1});
                HandlerCanbus.update(13, new int[]{data[i + 2] >> 3 & 1});
                HandlerCanbus.update(62, new int[]{data[i + 2] >> 2 & 1});
                HandlerCanbus.update(16, new int[]{data[i + 2] >> 1 & 1});
                HandlerCanbus.update(65, new int[]{data[i + 2] >> 0 & 1});

                int light = 0;
                int headlight = 0;
                int frontlight = 0;

                // Payload byte 1 is a value from 0 to 5 that sets up to two of the three flags,
                // e.g. 2 sets headlight and frontlight. Values 0 and above 5 leave all three at 0.
                switch (data[i + 3] & 0XFF) {
                    case 0:
                        break;
                    case 1:
                        headlight = 1;
                        break;
                    case 2:
                        headlight = 1;
                        frontlight = 1;
                        break;
                    case 3:
                        frontlight = 1;
                        break;
                    case 4:
                        frontlight = 1;
                        light = 1;
                        break;
                    case 5:
                        light = 1;
                        break;
                }

                HandlerCanbus.update(18, new int[]{light});
                HandlerCanbus.update(19, new int[]{headlight});
                HandlerCanbus.update(20, new int[]{frontlight});

                // Payload bytes 2 and 3 are passed through unsigned, as codes 21 and 27.
                HandlerCanbus.update(21, new int[]{data[i + 4] & 0XFF});

                int B3 = data[i + 5] & 0XFF;
                HandlerCanbus.update(27, new int[]{B3});
                break;
            case 0x28:
                // Bits 6 and 7 of payload byte 0 swap between codes 1 and 2 with sDriverOnRight:
                // when it is 0, bit 6 goes to code 1 and bit 7 to code 2.
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(1, new int[]{data[i + 2] >> 6 & 1});
                    HandlerCanbus.update(2, new int[]{data[i + 2] >> 7 & 1});
                } else {
                    HandlerCanbus.update(1, new int[]{data[i + 2] >> 7 & 1});
                    HandlerCanbus.update(2, new int[]{data[i + 2] >> 6 & 1});

                }
                HandlerCanbus.update(3, new int[]{data[i + 2] >> 4 & 1});
                HandlerCanbus.update(4, new int[]{data[i + 2] >> 5 & 1});
                HandlerCanbus.update(5, new int[]{data[i + 2] >> 3 & 1});
                break;
            case 0x29:
                // The two payload bytes go to HandguijNew in reverse order, byte 1 first. Two
                // canbus ids use the final argument 8981 and every other id uses 5570; the break
                // inside the if prevents the second call.
                if ((DataCanbus.sCanbusId == 5636551)
                        || (DataCanbus.sCanbusId == 5571015)) {
                    HandlerCanbus.HandguijNew((int) datas[(start + 3)] & 0XFF,
                            (int) datas[(start + 2)] & 0XFF, false, 8981);
                    break;
                }

                HandlerCanbus.HandguijNew((int) datas[(start + 3)] & 0XFF,
                        (int) datas[(start + 2)] & 0XFF, false, 5570);

                break;

            case 0x40:
                // The 0x40 frame needs payload bytes 0..10, that is 13 bytes from start. Each
                // field is shifted, then masked, e.g. byte 0x90 (-112) >> 4 gives -7, and & 1
                // gives 1, which is bit 4.
                HandlerCanbus.update(U_CARSER_D40_D0_B4, new int[]{data[i + 2] >> 4 & 1});
                HandlerCanbus.update(U_CARSER_D40_D0_B32, new int[]{data[i + 2] >> 2 & 3});
                HandlerCanbus.update(U_CARSER_D40_D0_B10, new int[]{data[i + 2] >> 0 & 3});
                HandlerCanbus.update(U_CARSER_D40_D1_B70, new int[]{data[i + 3] & 0XFF});
                HandlerCanbus.update(U_CARSER_D40_D2_B70, new int[]{data[i + 4] & 0XFF});
                HandlerCanbus.update(U_CARSER_D40_D3_B4, new int[]{data[i + 5] >> 4 & 1});
                HandlerCanbus.update(U_CARSER_D40_D3_B3, new int[]{data[i + 5] >> 3 & 1});
                HandlerCanbus.update(U_CARSER_D40_D3_B2, new int[]{data[i + 5] >> 2 & 1});
                HandlerCanbus.update(U_CARSER_D40_D3_B10, new int[]{data[i + 5] >> 0 & 3});
                HandlerCanbus.update(U_CARSER_D40_D4_B7, new int[]{data[i + 6] >> 7 & 1});
                HandlerCanbus.update(U_CARSER_D40_D4_B6, new int[]{data[i + 6] >> 6 & 1});
                HandlerCanbus.update(U_CARSER_D40_D4_B54, new int[]{data[i + 6] >> 4 & 3});
                HandlerCanbus.update(U_CARSER_D40_D4_B3, new int[]{data[i + 6] >> 3 & 1});
                HandlerCanbus.update(U_CARSER_D40_D4_B20, new int[]{data[i + 6] >> 0 & 7});
                // Code 119 is the high nibble of payload byte 5, e.g. 0xA3 gives -6 & 15 = 10.
                HandlerCanbus.update(119, new int[]{data[i + 7] >> 4 & 15});
                HandlerCanbus.update(U_CARSER_D40_D5_B1, new int[]{data[i + 7] >> 1 & 1});
                HandlerCanbus.update(U_CARSER_D40_D5_B0, new int[]{data[i + 7] >> 0 & 1});
                HandlerCanbus.update(U_CARSER_D40_D6_B70, new int[]{data[i + 8] & 0XFF});
                HandlerCanbus.update(115, new int[]{data[i + 9] & 0XFF});
                HandlerCanbus.update(116, new int[]{data[i + 10] & 0XFF});
                HandlerCanbus.update(117, new int[]{data[i + 11] & 0XFF});
                HandlerCanbus.update(118, new int[]{data[i + 12] & 0XFF});
                break;

            case 0x7F:
                // The version text is every byte after the two header bytes, decoded with the
                // platform default charset; length must be at least 2.
                HandlerCanbus.canbusVer(new String(datas, start + 2, length - 2));
                break;

            case 0x7D:
                // Only subtype 0x01 is handled. Bits 3 and 4 of payload byte 1 go to the 360-view
                // handler, and the raw byte is also sent to the MCLS callbacks under 1049,
                // preceded by 11.
                switch (datas[i + 2] & 0XFF) {
                    case 0x01:
                        Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(
                                (datas[i + 3] >> 3) & 1,
                                (datas[i + 3] >> 4) & 1,
                                0);

                        ModuleCallbackList.update(DataCanbus.MCLS,
                                1049,
                                new int[]{11, datas[i + 3] & 0XFF}, null, null);
                        break;
                }
                break;
        }
    }

    /**
     * in() registers this runnable and out() removes it by the same reference.
     */
    private Runnable mCarDisNormal = new Runnable() {

        @Override
        public void run() {
            Type1Xp1Data.CarDisNormal5();
        }
    };

    /**
     * Registered for both the volume event and the mute event, so out() must remove it from both.
     */
    private Runnable mCarDisVolume = new Runnable() {

        @Override
        public void run() {
            Type1Xp1Data.CarDisVolume4();
        }
    };

    /**
     * State for 0x21 frames with the same meaning as CanKey and TemCanKey, kept separate so that
     * presses in the two frame types do not clear each other.
     */
    int CanKey2 = 0;
    int TemCanKey2 = 0xFF;
    /**
     * Maps 0x21 key codes to host key codes; key 8 maps to host code 0. The row for key 5 only
     * sets TemCanKey2, because onHandle sends that key's events directly.
     */
    int [][] KeyCanKeyTable2 ={
            {1 , 3},
            {2 , 4},
            {3 , 2},
            {4 , 54},
            {5 , 12},
            {6 , 8},
            {7 , 7},
            {8 , 0},
            {9 , 9},
            {10 , 6},
            {11 , 55},
            {12 , 18},
            {13 , 1},
            {14 , 24},
    };
}
