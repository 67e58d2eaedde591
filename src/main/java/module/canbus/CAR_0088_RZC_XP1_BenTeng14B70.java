/*
 * Turns incoming CAN frames into app-side state and sends some commands back to the MCU. onHandle
 * picks a handler from the frame type in the first byte. Steering keys become press and release
 * events, and radar bytes become distances. Door and air-conditioning bits go into numbered
 * HandlerCanbus slots, and speed and trajectory values go out too. Key handling keeps the held key
 * between frames in TemCanKey. Trajectory handling uses guijReceived, so the order in which
 * 0x20-range and 0x7D frames arrive matters. register gives a new callback the current
 * DataCanbus.DATA value for its slot.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0088_RZC_XP1_BenTeng14B70 extends CanbusBase {
    /**
     * register rejects any cmdCode outside 0 to 97, because it uses the code as an index into
     * DataCanbus.DATA.
     */
    public static final int U_CNT_MAX = 98;

    /**
     * CanKey holds the last raw key code. TemCanKey holds the table row of the key now held, or
     * 0xff when none is held, because the release frame only carries a value of zero.
     */
    int CanKey = 0;
    int TemCanKey = 0xff;

    @Override
    public void onHandle(byte[] data, int off_data, int len_data) {
        // The frame type is at off_data, and the payload starts at off_data + 2.
        switch (data[off_data]) {

            case 0x20:
                // Key, front radar and rear radar frames are decoded only when isAnalysisByServer
                // is true; otherwise they are skipped.
                if (DataCanbus.isAnalysisByServer()){
                    int canKey = ((data[off_data + 2]) & 0xFF);
                    int canKeyValue = ((data[off_data + 3]) & 0xFF);

                    CanKey = canKey;
                    int index = 0;
                    // This is a linear search. When nothing matches, index ends equal to the table
                    // length, which the later check treats as not found. Code 0 is never
                    // remembered as held.
                    for (index = 0; index < KeyCanKeyTable.length; index++) {
                        if (CanKey == KeyCanKeyTable[index][0]) {
                            if (CanKey != 0) {
                                TemCanKey = index;
                            }
                            break;
                        }
                    }

                    // A nonzero value sends a press (second argument 0) for the matched key. Zero
                    // sends a release (1) for the remembered row and then clears it. Example: key
                    // 3 with value 1 matches row 2, sends keyEvent(4, 0) and sets TemCanKey to 2;
                    // the next frame with value 0 sends keyEvent(4, 1).
                    if (canKeyValue != 0) {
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
            case 0x23:
                if (DataCanbus.isAnalysisByServer()){
                    // The four front sensors each go through CarGetRadarDistance before
                    // HandlerMain gets them.
                    int fl = CarGetRadarDistance(data[off_data + 2] & 0xFF);
                    int fml = CarGetRadarDistance(data[off_data + 3] & 0xFF);
                    int fmr = CarGetRadarDistance(data[off_data + 4] & 0xFF);
                    int fr = CarGetRadarDistance(data[off_data + 5] & 0xFF);
                    HandlerMain.radarFl(fl);
                    HandlerMain.radarFml(fml);
                    HandlerMain.radarFmr(fmr);
                    HandlerMain.radarFr(fr);
                }
                break;
            case 0x22:
                if (DataCanbus.isAnalysisByServer()){
                    int rl = CarGetRadarDistance(data[off_data + 2] & 0xFF);
                    int rml = CarGetRadarDistance(data[off_data + 3] & 0xFF);
                    int rmr = CarGetRadarDistance(data[off_data + 4] & 0xFF);
                    int rr = CarGetRadarDistance(data[off_data + 5] & 0xFF);
                    HandlerMain.radarRl(rl);
                    HandlerMain.radarRml(rml);
                    HandlerMain.radarRmr(rmr);
                    HandlerMain.radarRr(rr);
                }
                break;
            case 0x24:
                // The byte is sign-extended, but each flag takes one bit with & 1, so the sign
                // makes no difference.
                int value = (data[off_data + 2]);
                int leftTemp,rightTemp;
                // the first two bits swap with the driver's side
                if (DataCanbus.sDriverOnRight == 0) {
                    leftTemp = (value >> 6) & 1;
                    rightTemp = (value >> 7) & 1;
                }else{
                    leftTemp = (value >> 7) & 1;
                    rightTemp = (value >> 6) & 1;
                }
                // Only slots 1 and 2 depend on the driver side; bits 4, 5, 3 and 0 always go to
                // slots 3, 4, 5 and 0.
                HandlerCanbus.update(1, new int[]{leftTemp});
                HandlerCanbus.update(2, new int[]{rightTemp});
                HandlerCanbus.update(3, new int[]{(value >> 4) & 1});
                HandlerCanbus.update(4, new int[]{(value >> 5) & 1});
                HandlerCanbus.update(5, new int[]{(value >> 3) & 1});
                HandlerCanbus.update(0, new int[]{(value >> 0) & 1});

                break;
            case 0x60:
                // 0x60 trajectory frames count only until a 0x7D/0x08 frame sets guijReceived.
                // After that they are ignored for the life of this object.
                if(!guijReceived){
                    HandlerCanbus.HandguijNew4(data[off_data + 2], data[off_data + 3],true, 5400);
                }
                break;
            case 0x21:

                // Bits 7, 6, 5 and 3 of byte 2 go to slots 10 to 13. Bits 7, 6 and 5 of byte 3 go
                // to slots 18 to 20, and its low three bits go to slot 21 as a value from 0 to 7.
                value = (data[off_data + 2]);
                HandlerCanbus.update(10, new int[]{(value >> 7) & 1});
                HandlerCanbus.update(11, new int[]{(value >> 6) & 1});
                HandlerCanbus.update(12, new int[]{(value >> 5) & 1});
                HandlerCanbus.update(13, new int[]{(value >> 3) & 1});
                value = (data[off_data + 3]);
                HandlerCanbus.update(18, new int[]{(value >> 7) & 1});
                HandlerCanbus.update(19, new int[]{(value >> 6) & 1});
                HandlerCanbus.update(20, new int[]{(value >> 5) & 1});
                HandlerCanbus.update(21, new int[]{value & 0x07});

                value = (data[off_data + 4]);
                int temp = (data[off_data + 5]);
                // When this property is true, byte 5 feeds slot 27 and byte 4 feeds slot 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    value = (data[off_data + 5]);
                    temp = (data[off_data + 4]);
                }
                // Raw 0 gives -2 and raw 28 gives -3. Raw 1 to 27 rises in steps of 5 from 185, so
                // 1 gives 185, 10 gives 230 and 27 gives 315. Any other value leaves the slot
                // unchanged.
                switch (value & 0xFF) {
                    case 0x00:
                        HandlerCanbus.update(27, new int[]{-2});
                        break;
                    case 28:
                        HandlerCanbus.update(27, new int[]{-3});
                        break;
                    default:
                        if (((value & 0xFF) >= 1) && ((value &0xFF) <= 27)) {
                            int val = ((((value &0xFF) - 1) * 5) + 185);
                            HandlerCanbus.update(27, new int[]{val});
                        }
                        break;
                }
                switch (temp & 0xFF) {
                    case 0x00:
                        HandlerCanbus.update(28, new int[]{-2});
                        break;
                    case 28:
                        HandlerCanbus.update(28, new int[]{-3});
                        break;

                    default:
                        if (((temp & 0xFF) >= 1) && ((temp & 0xFF) <= 27)) {
                            int val = ((((temp & 0xFF) - 1) * 5) + 185);
                            HandlerCanbus.update(28, new int[]{val});
                        }
                        break;
                }

                value = (data[off_data + 6]);
                temp = (data[off_data + 7]);
                HandlerCanbus.update(65, new int[]{(value >> 7) & 1});
                HandlerCanbus.update(16, new int[]{(value >> 6) & 1});
                HandlerCanbus.update(52, new int[]{((value >> 4) & 1)});
                HandlerCanbus.update(30, new int[]{(temp >> 7) & 1});
                HandlerCanbus.update(29, new int[]{(temp >> 6) & 1});
                break;
            case 0x7D:
                switch (data[off_data + 2]&0xFF) {
                    case 0x03:
                        // This reads a little-endian 16-bit value. Masking with 0xFF00 removes the
                        // sign bits from shifting a negative byte. Example: bytes 0x10 and 0x27
                        // give 10000, so 100 goes to slot 1031 and to the callbacks under 1049
                        // with tag 1.
                        int speed = ((data[off_data + 3]) & 0xFF) | (((data[off_data + 4]<<8) & 0xFF00));
                        HandlerCanbus.update(1031, new int[]{speed/100});
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{1,speed/100}, null, null);
                        break;
                    case 0x08:
                        byte guijFirst = data[off_data + 3];
                        byte guijSecond = data[off_data + 4];
                        HandlerCanbus.HandguijNew(guijFirst, guijSecond,true, 540);
                        // Once this is set, the 0x60 trajectory path stops for good.
                        guijReceived = true;
                        break;
                    case 0x01:
                        // The property picks which Type1Xp1Data handler gets bits 3 and 4 of byte
                        // 3. The whole byte is also passed on under 1049 with tag 11.
                        if(SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0){
                            Type1Xp1Data.CanbusRightAndLeft360View((data[off_data + 3] >> 3) & 1,(data[off_data + 3] >> 4) & 1,0);
                        }else{
                            Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((data[off_data + 3] >> 3) & 1,(data[off_data + 3] >> 4) & 1,0);
                        }
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{11,data[off_data + 3]&0xFF}, null, null);
                        break;
                }
                break;
        }
    }

    /**
     * Raw 0 maps to 15, 1 to 7 and 4 to 0. Every other raw value, 2 and 3 included, maps to 15
     * like 0.
     */
    private int CarGetRadarDistance(int Distance) {
        int result_dis;
        switch (Distance) {
            case 0:
                result_dis = 15;
                break;
            case 1:
                result_dis = 7;
                break;
            case 4:
                result_dis = 0;
                break;
            default:
                result_dis = 15;
                break;
        }
        return result_dis;
    }

    @Override
    public void in() {
        // Sets the capability flags read elsewhere. Air control is reported only when sCanbusId_H
        // is 1.
        CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistRotating = 0;
        if (DataCanbus.sCanbusId_H == 1) {
            CANBUS_INFO.mExistAirControl = 1;
        } else {
            CANBUS_INFO.mExistAirControl = 0;
        }
    }

    @Override
    public void out() {
    }

    @Override
    public void cmd(int cmdCode, int[] ints, float[] floats, String[] strings) throws RemoteException {
        // Code 1 forwards an address and value pair. Code 2 sends ints[0] as one byte only when
        // intsOk(ints, 1) accepts the array. Other codes are ignored.
        switch (cmdCode) {
            case 1:
                setToCmd(ints[0], ints[1]);
                break;
            case 2:
                if (intsOk(ints, 1)) {
                    ToolkitDev.writeMcu(227, -122, 2, 7, (byte) ints[0]);
                    break;
                }
        }
    }

    @Override
    public ModuleObject get(int cmdCode, int[] ints, float[] floats, String[] strings) throws RemoteException {
        return null;
    }

    /**
     * The byte casts keep only the low 8 bits, so an address of 300 is sent as 44.
     */
    private void setToCmd(int addr, int value) {
        ToolkitDev.writeMcu(227, -125, 2, (byte) addr, (byte) value);
    }

    @Override
    public void register(IModuleCallback callback, int cmdCode, int update) throws RemoteException {
        // A code out of range returns at once, so that callback gets no value.
        if (cmdCode < 0 || cmdCode >= U_CNT_MAX) {
            return;
        }
        ModuleCallbackList.update(callback, cmdCode, new int[]{DataCanbus.DATA[cmdCode]});
    }

    /**
     * Each row is {CAN key code, app key code}, and the first matching row wins. A code not in the
     * table sends no press.
     */
    int[][] KeyCanKeyTable = {
            // CanKey,AppKey
            {1, 7},
            {2, 8},
            {3, 4},
            {4, 3},
            {7, 2},
            {8, 13},
            {9, 18},
            {10, 26},
            {23, 9},
            {25, 12},
    };
    boolean guijReceived = false;
}
