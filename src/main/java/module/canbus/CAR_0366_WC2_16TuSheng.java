/*
 * Decodes frames from a vehicle CAN box and republishes them: body status and climate go to
 * numbered HandlerCanbus update slots, outside temperature and parking radar go to HandlerMain,
 * and steering-wheel keys and knob turns become HandlerAnalysis key events. onHandle picks a
 * decoder from the frame-type byte at start+1. Key and knob decoding keeps state between frames:
 * the held table index for each key frame type, and a running counter for each knob. in()
 * registers the tick, radio and ACC notifications when DataCanbus.isAnalysisByServer() is true,
 * and out() removes them. The ACC-on callback resets the knob counters.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.TypeWC1_Data;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.EventRadio;

import util.ModuleCallbackList;

public class CAR_0366_WC2_16TuSheng extends CanbusBase {

    /**
     * Upper bound for register(): only update codes 0 to 97 are answered.
     */
    public static final int U_CNT_MAX = 98;
    /**
     * Last key code read from a 0x11 frame, with bit 7 forced on before the table lookup.
     */
    int CanKey;

    /**
     * Last raw key code read from a 0x21 frame.
     */
    int CanKey2 = 0;
    /**
     * Row index into KeyCanKeyTable of the key currently held in 0x11 frames; 0xFF means no key is
     * held.
     */
    int TemCanKey = 0xFF;
    /**
     * Same held-key index, kept separately for 0x21 frames so the two frame types never release
     * each other's keys.
     */
    int TemCanKey2 = 0xFF;
    int TemCanKey3;

    // {CAN key code, key event code}
    int[][] KeyCanKeyTable = new int[][]{
            {0x83, 0xc},
            {0x88, 0x3},
            {0x89, 0x4},
            {0x8a, 0x2},
            {0xa0, 0x1b},
            {0xa1, 0x1c},
            {0x81, 0x7},
            {0x82, 0x8},
            {0x85, 0x12},
            {0x86, 0x1a},
            {0xc5, 0x4c},
            {0xc6, 0x1},
            {0xc7, 0x12},
            {0x1, 0x0},
            {0x2, 0x3},
            {0x3, 0x4},
            {0x16, 0xd},
            {0x24, 0x02},
            {0x28, 0x12},
            {0x36, 0x05},
            {0x37, 0x10},
            {0x38, 0x27},
            {0x39, 0x01},
            {0x4a, 0x26},
            {0x4b, 0x15},
            {0x2b, 0x05},
            {0x35, 0x01},
            {0x84, 0x0d},
            {0x8b, 0x0c},
            {0x2f, 0x37},
            {0x47, 0x4a},
            {0x48, 0x4b},
            {0x49, 0xf},
    };

    /**
     * Running knob position for track type 1; turnvalue2 does the same for types 2 and 3. Neither
     * is wrapped to a byte, so they can grow past 127 or below -128.
     */
    int turnvalue = 0;
    int CarTurboStpValueTemp;
    int CarAroundCam;
    int turnvalue2 = 0;

    @Override
    public void in() {
        // Capability flags: air and outside temperature are set to 1, door and rotating to 0.
        CANBUS_INFO.mAppShow = null;
        CANBUS_INFO.mExistDoor = 0;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistRotating = 0;

        // The four registrations happen only in this mode, but out() removes all four regardless.
        if (DataCanbus.isAnalysisByServer()) {
            HandlerCanbus.addSecondTick(TypeWC1_Data.mCarDisNormal);
            EventRadio.NE_RADIO_FREQ.addNotify(TypeWC1_Data.mCarDisNormal, 1);
            EventRadio.NE_RADIO_BAND.addNotify(TypeWC1_Data.mCarDisNormal, 1);
            EventMain.NE_ACC_ON.addNotify(mAccOnOffInit, 1);
        }

        // Fixed command bytes written to the MCU on every in(), whatever the analysis mode.
        ToolkitDev.writeMcu(0xe3, 2, 36, 37, 9);

    }

    @Override
    public void out() {
        // Removal is unconditional, so this also runs when in() registered nothing.
        HandlerCanbus.removeSecondTick(TypeWC1_Data.mCarDisNormal);
        EventRadio.NE_RADIO_FREQ.removeNotify(TypeWC1_Data.mCarDisNormal);
        EventRadio.NE_RADIO_BAND.removeNotify(TypeWC1_Data.mCarDisNormal);
        EventMain.NE_ACC_ON.removeNotify(mAccOnOffInit);
    }

    /**
     * No commands are handled here.
     */
    @Override
    public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {

    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs)
            throws RemoteException {
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
        // Out-of-range codes are ignored silently; a valid code gets its current DataCanbus.DATA
        // value pushed at once as a one-element array.
        if (updateCode >= 0 && updateCode < U_CNT_MAX) {
            ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
        }
    }


    @Override
    public void onHandle(byte[] data, int start, int len) {
        // data is signed, so frame type 0xf0 needs the byte cast to match; unlisted frame types
        // are ignored.
        switch (data[start + 1]) {
            /******************************** 模块版本 ********************************/
            case (byte) 0xf0:
                // The version text is every byte after the type byte, len - 2 of them, decoded
                // with the platform default charset.
                HandlerCanbus.canbusVer(new String(data, start + 2, len - 2));
            break;
            /******************************** 模块版本 ********************************/


            /******************************** 车身状态/空调 ********************************/
            case 0x31: {
                // Bytes are read signed, but every flag below is masked to one or two bits, so the
                // sign does not matter here.
                int data0 = data[start + 2];
                int data1 = data[start + 3];
                int leftRunning = (data0 >> 2) & 0x1;
                int rightRunning = (data0 >> 3) & 0x1;
                int handBrake = (data0 >> 6) & 0x1;
                // The door value is the two low bits taken together, 0 to 3.
                int door = data0 & 0x3;
                // Inverted bit: bit 4 set publishes 0, clear publishes 1.
                int safeBelt = ((data1 >> 4) & 0x1) == 1 ? 0 : 1;

                int data2 = data[start + 4];
                int absWarn = (data2 >> 4) & 0x1;
                HandlerCanbus.update(10, new int[]{handBrake});
                HandlerCanbus.update(13, new int[]{rightRunning});
                HandlerCanbus.update(62, new int[]{leftRunning});
                HandlerCanbus.update(11, new int[]{door});
                HandlerCanbus.update(12, new int[]{safeBelt});
                HandlerCanbus.update(65, new int[]{absWarn});

                // 出风模式
                int up = 0;
                int foot = 0;
                int body = 0;
                int auto = 0;
                int win = 0;
                int data3 = data[start + 6];
                // Each mode code sets one or more of the five flags, for example 0x0d sets up and
                // body. Any unlisted code publishes all five as 0.
                switch (data3) {
                    case 0x01:
                        auto = 1;
                        break;
                    case 0x02:
                        win = 1;
                        break;

                    case 0x03:
                        foot = 1;
                        break;
                    case 0x05:
                        foot = 1;
                        body = 1;
                        break;
                    case 0x06:
                        body = 1;
                        break;
                    case 0x0b:
                        up = 1;
                        break;
                    case 0x0c:
                        up = 1;
                        foot = 1;
                        break;
                    case 0x0d:
                        up = 1;
                        body = 1;
                        break;
                    case 0x0e:
                        up = 1;
                        body = 1;
                        foot = 1;
                        break;
                }

                HandlerCanbus.update(15, new int[]{win});
                HandlerCanbus.update(18, new int[]{up});
                HandlerCanbus.update(20, new int[]{foot});
                HandlerCanbus.update(19, new int[]{body});
                HandlerCanbus.update(49, new int[]{auto});

                // Passed on as the raw signed byte, unmasked.
                HandlerCanbus.update(21, new int[]{data[start + 7]});

                // The property swaps which byte feeds slots 27 and 28: when true, byte 9 goes to
                // 27 and byte 8 to 28; otherwise byte 8 goes to 27 and byte 9 to 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    int data4 = data[start + 9] & 0xff;
                    switch (data4) {
                        case 0xff:
                            HandlerCanbus.update(27, new int[]{-3});
                            break;
                        case 0xfe:
                            HandlerCanbus.update(27, new int[]{-2});
                            break;
                        default:
                            HandlerCanbus.update(27, new int[]{data4 * 5});
                            break;
                    }
                    int data5 = data[start + 8] & 0xff;
                    switch (data5) {
                        case 0xff:
                            HandlerCanbus.update(28, new int[]{-3});
                            break;
                        case 0xfe:
                            HandlerCanbus.update(28, new int[]{-2});
                            break;
                        default:
                            HandlerCanbus.update(28, new int[]{data5 * 5});
                            break;
                    }

                } else {
                    // 0xff maps to -3 and 0xfe to -2; any other value is multiplied by 5, so 0x2E
                    // (46) publishes 230.
                    int data4 = data[start + 8] & 0xff;
                    switch (data4) {
                        case 0xff:
                            HandlerCanbus.update(27, new int[]{-3});
                            break;
                        case 0xfe:
                            HandlerCanbus.update(27, new int[]{-2});
                            break;
                        default:
                            HandlerCanbus.update(27, new int[]{data4 * 5});
                            break;
                    }
                    int data5 = data[start + 9] & 0xff;
                    switch (data5) {
                        case 0xff:
                            HandlerCanbus.update(28, new int[]{-3});
                            break;
                        case 0xfe:
                            HandlerCanbus.update(28, new int[]{-2});
                            break;
                        default:
                            HandlerCanbus.update(28, new int[]{data5 * 5});
                            break;
                    }
                }


                // A raw 0 publishes 0; otherwise the value is 5 * raw + 600, so raw 80 gives 1000
                // and raw 1 gives 605.
                if (DataCanbus.isAnalysisByServer()) {
                    int data10 = data[start + 13] & 0xFF;
                    if (data10 == 0) {
                        HandlerMain.tempOut(0);
                    } else {
                        int tempature = 5 * data10 + 600;
                        HandlerMain.tempOut(tempature);
                    }
                }
            }
            break;
            /******************************** 车身状态/空调 ********************************/


            /******************************** 按键 ********************************/
            case 0x11:
            // Code at start+4 with 0x80 OR'd in, state at start+5. Because of the OR, only table
            // rows whose code is 0x80 or above can match; raw 0x03 becomes 0x83 and maps to event
            // 0xc. The linear search stops at the first matching row.
            if (DataCanbus.isAnalysisByServer()) {
                int data3 = (data[start + 5]) & 0xFF;
                CanKey = ((data[start + 4]) & 0xFF) | 0x80;
                int keyIndex = 0;
                while (keyIndex < KeyCanKeyTable.length) {
                    if (CanKey == KeyCanKeyTable[keyIndex][0]) {
                        if (CanKey != 0) {
                            TemCanKey = keyIndex;
                        }
                        break;
                    }
                    keyIndex++;
                }
                // A non-zero state is a press: it sends event state 0 for the matched row and
                // leaves TemCanKey holding that row. An unmatched code sends nothing.
                if ((data3 & 0xFF) != 0) {
                    if (keyIndex < KeyCanKeyTable.length) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[keyIndex][1], 0);
                    }
                } else {
                    // A release sends state 1 for the row remembered from the last matched press,
                    // whatever code the release frame carries. There are 33 rows, so the bounds
                    // check alone already excludes 0xFF.
                    if (TemCanKey < KeyCanKeyTable.length) {
                        if (TemCanKey != 0xFF) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                        }

                    }
                    // Clearing the index here means repeated release frames send nothing.
                    TemCanKey = 0xFF;
                }
            }
            break;
            case 0x21:
                // Code at start+2 used unmodified and state at start+3, so low table rows such as
                // 0x16 can match here as well as the high ones. Press and release work as in 0x11
                // frames but use TemCanKey2.
                if (DataCanbus.isAnalysisByServer()) {
                    int data3 = data[start + 2];
                    CanKey2 = (data3 & 0xFF);
                    int data4 = data[start + 3];
                    int keyIndex = 0;
                    while (keyIndex < KeyCanKeyTable.length) {
                        if (CanKey2 == KeyCanKeyTable[keyIndex][0]) {
                            if (CanKey2 != 0) {
                                TemCanKey2 = keyIndex;
                            }
                            break;
                        }
                        keyIndex++;
                    }
                    if ((data4 & 0xFF) != 0) {
                        if (keyIndex < KeyCanKeyTable.length) {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[keyIndex][1], 0);
                        }
                    } else {
                        if (TemCanKey2 < KeyCanKeyTable.length) {
                            if (TemCanKey2 != 0xFF) {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey2][1], 1);
                            }
                        }
                        TemCanKey2 = 0xFF;
                    }
                }
                break;
            case 0x22:
                // knob rotation: one key press per step of change
                if (DataCanbus.isAnalysisByServer()) {
                    // Type 1 uses turnvalue and sends 0x07 when the count goes up and 0x08 when it
                    // goes down. Types 2 and 3 share turnvalue2 and send 0x1F and 0x1E. Other
                    // types are ignored.
                    int tracktype = data[start + 2];
                    // The counter is read as a signed byte, and each change is taken as the
                    // shortest step across the byte boundary.
                    int valuet = data[start + 3];
                    switch (tracktype) {
                        case 0x01:
                            // The byte cast makes the step the shortest signed distance, so wraps
                            // are handled. Example: turnvalue 126 and raw 0x82 (-126) give
                            // (byte)(-252) = 4, so valuet becomes 130.
                            valuet = turnvalue + (byte) (valuet - turnvalue);
                            if (valuet != turnvalue) {
                                if (valuet > turnvalue) {
                                    // One press event for each step, then a single release; a step
                                    // of 3 sends three presses and one release.
                                    for (int i = 0; i < valuet - turnvalue; i++) {
                                        HandlerAnalysis.keyEvent(0x07, 0);
                                    }
                                    HandlerAnalysis.keyEvent(0x07, 1);
                                } else if (valuet < turnvalue) {
                                    for (int i = 0; i < turnvalue - valuet; i++) {
                                        HandlerAnalysis.keyEvent(0x08, 0);
                                    }
                                    HandlerAnalysis.keyEvent(0x08, 1);
                                }
                                // The unwrapped total is stored so the next frame's step is
                                // measured from it.
                                turnvalue = valuet;
                            }
                            break;
                        case 0x02:
                        case 0x03:
                            // Types 2 and 3 share one counter, so a frame of one type is measured
                            // against the last frame of the other.
                            valuet = turnvalue2 + (byte) (valuet - turnvalue2);
                            if (valuet != turnvalue2) {
                                if (valuet > turnvalue2) {
                                    for (int i = 0; i < valuet - turnvalue2; i++) {
                                        HandlerAnalysis.keyEvent(0x1F, 0);
                                    }
                                    HandlerAnalysis.keyEvent(0x1F, 1);
                                } else if (valuet < turnvalue2) {
                                    for (int i = 0; i < turnvalue2 - valuet; i++) {
                                        HandlerAnalysis.keyEvent(0x1E, 0);
                                    }
                                    HandlerAnalysis.keyEvent(0x1E, 1);
                                }
                                turnvalue2 = valuet;
                            }
                            break;
                    }//end switch
                }
                break;
            /******************************** 按键 ********************************/


            /******************************** 雷达 ********************************/
            case 0x41: {
                // Bytes start+2 to start+5 feed the rear sensors, left to right, and start+6 to
                // start+9 feed the front sensors in the same order. Each byte is converted by
                // CarGetRadarDistance.
                if (DataCanbus.isAnalysisByServer()) {
                    int datatrl = data[start + 2] & 0xFF;
                    int datatrrl = data[start + 3] & 0xFF;
                    int datatrrr = data[start + 4] & 0xFF;
                    int datatrr = data[start + 5] & 0xFF;
                    int datatfl = data[start + 6] & 0xFF;
                    int datatfrl = data[start + 7] & 0xFF;
                    int datatfrr = data[start + 8] & 0xFF;
                    int datatfr = data[start + 9] & 0xFF;

                    HandlerMain.radarRl(CarGetRadarDistance(datatrl));
                    HandlerMain.radarRml(CarGetRadarDistance(datatrrl));
                    HandlerMain.radarRmr(CarGetRadarDistance(datatrrr));
                    HandlerMain.radarRr(CarGetRadarDistance(datatrr));
                    HandlerMain.radarFl(CarGetRadarDistance(datatfl));
                    HandlerMain.radarFml(CarGetRadarDistance(datatfrl));
                    HandlerMain.radarFmr(CarGetRadarDistance(datatfrr));
                    HandlerMain.radarFr(CarGetRadarDistance(datatfr));
                }
            }
            break;
            /******************************** 雷达 ********************************/

        }
    }


    static int CarGetRadarDistance(int datatr) {
        // Maps the raw levels 0 to 15, 1 to 0, 2 to 6 and 3 to 9. The default of 15 also covers
        // every other input.
        int res = 15;

        switch (datatr) {
            case 0://000
                res = 15;
                break;
            case 1://001
                res = 0;
                break;
            case 2://010
                res = 6;
                break;
            case 3://011
                res = 9;
                break;
            default:
                break;
        }

        return res;
    }


    /**
     * Runs on ACC on. Zeroing both counters means the first knob frame afterwards is measured from
     * 0: a raw count of 5 on that frame sends five presses.
     */
    Runnable mAccOnOffInit = new Runnable() {
        public void run() {
            turnvalue = 0;
            turnvalue2 = 0;
        }
    };


}
