/*
 * Decodes incoming CAN frames for one vehicle and turns user air-conditioning requests into MCU
 * commands. onHandle dispatches on the frame id in the first byte and reads its payload from
 * offset+2. It turns payload bits into key events, radar distances, outside temperature and
 * numbered status slots. Those slots are published through HandlerCanbus.update, and
 * cmdAirToCanbus reads them back from DataCanbus.DATA to decide whether a toggle command is
 * needed. register answers a new listener at once with the current value of one slot.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0455_LZ_Havla_M6 extends CanbusBase {
    /**
     * Extra status slot indices filled only from frames 0x35 and 0x38, kept below U_CNT_MAX, which
     * register uses as its exclusive upper bound (107).
     */
    public static final int U_CARINF_D35_D10_B70 = 98;
    public static final int U_CARINF_D35_D11_B70 = 99;
    public static final int U_CARINF_D35_D12_B70 = 100;
    public static final int U_CARINF_D35_D13_B6 = 102;
    public static final int U_CARINF_D35_D13_B7 = 101;
    public static final int U_CARINF_D38_D0_B21 = 106;
    public static final int U_CARINF_D38_D0_B43 = 105;
    public static final int U_CARINF_D38_D0_B65 = 104;
    public static final int U_CARINF_D38_D0_B7 = 103;
    public static final int U_CNT_MAX = 107;

    /**
     * Code of the most recent key frame, read and written only inside the 0x20 branch.
     */
    int CanKey=0;
    // {canbus key code, key event code}
    int[][] KeyCanKeyTable = {
            {1,7},{2,8},{3,4},{4,3},
            {5,2},{6,18},{7,26},{8,13},
            {9,12},{10,62},{11,7},{12,8},
    };
    // Table index of the key last pressed, 0xFF when none is held
    int TemCanKey = 0xFF;



    @Override
    public void onHandle(byte[] data, int offset, int length) {
        // The second byte is skipped by every branch; each payload read starts at offset+2.
        switch (data[offset]) {// Canbus Info id
            case 0x20:
                int keyCmd = data[offset+2];
                int keyAccion = data[offset+3];
                CanKey = keyCmd & 0xFF;
                // Starts at the table length, which means "not found"; every later table access is
                // guarded by this sentinel or by the case labels.
                int CanKeyT = KeyCanKeyTable.length;
                for(int i=0;i<KeyCanKeyTable.length;i++)
                {

                    if(CanKey == KeyCanKeyTable[i][0])
                    { CanKeyT = i;
                        break;}
                }
                // Key code 0 or an unknown code leaves TemCanKey alone, so a release frame with
                // key 0 still releases the key pressed earlier. For example, key 3 with action 1
                // stores index 2 and presses event 4; a following frame with key 0 and action 0
                // releases event 4.
                if(CanKey != 0 && CanKeyT < KeyCanKeyTable.length)TemCanKey = CanKeyT;
                switch(CanKey)
                {
                    // Codes 11 and 12 share events 7 and 8 with codes 1 and 2. The action byte is
                    // a repeat count: action 3 gives three press events and then one release.
                    // Action 0 gives only the release.
                    case 11:
                        for(int i=0;i<(keyAccion & 0xFF);i++)
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[CanKeyT][1], 0);
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[CanKeyT][1], 1);
                        break;
                    case 12:
                        for(int i=0;i<(keyAccion & 0xFF);i++)
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[CanKeyT][1], 0);
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[CanKeyT][1], 1);
                        break;
                    default:
                    {
                        // Any action other than 0 or 1 sends nothing.
                        if (((keyAccion & 0xFF) == 0x01))
                            if(CanKeyT<KeyCanKeyTable.length)HandlerAnalysis.keyEvent(KeyCanKeyTable[CanKeyT][1],0);
                        if (((keyAccion & 0xFF) == 0x0))
                        {
                            // The release goes to the remembered key rather than the current one,
                            // and the reset to 0xFF stops a second release.
                            if(TemCanKey<KeyCanKeyTable.length)if(TemCanKey != 0xFF)HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],1);
                            TemCanKey = 0xFF;
                        }
                    }
                    break;

                }
                break;
            case 0x22:
                // The four rear sensors are forwarded on every frame, with no change check.
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance16(data[offset + 2] & 0xFF));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance16(data[offset + 3] & 0xFF));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance16(data[offset + 4] & 0xFF));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance16(data[offset + 5] & 0xFF));
                int Fl = (data[offset+6] & 0xFF);
                int Fml = (data[offset+7] & 0xFF);
                int Fmr = (data[offset+8] & 0xFF);
                int Fr = (data[offset+9] & 0xFF);
               // All four front bytes zero hides the radar view. Otherwise the view is raised only
               // when a front value differs from the previous frame and sHostBackcar is 0.
               if((Fl==0)&&(Fml==0)&&(Fmr==0)&&(Fr==0))
                {HandlerMain.radar(0);
              }
                else if(((Type1Xp1Data.RadarFl!=Fl) || (Type1Xp1Data.RadarFml!=Fml) || (Type1Xp1Data.RadarFmr!=Fmr) || (Type1Xp1Data.RadarFr!=Fr))
                        && DataMain.sHostBackcar == 0)
                {
                        HandlerMain.radar(1);
                        // Sets radarnum to 4 and adds the CONTROL_CAR_RADAR one-second tick; both
                        // are handled outside this class.
                        Type1Xp1Data.radarnum=4;
                        HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                }
                // The new values are stored only after the comparison above, so the next frame is
                // compared against this one.
                Type1Xp1Data.RadarFl=Fl;
                Type1Xp1Data.RadarFml=Fml;
                Type1Xp1Data.RadarFmr=Fmr;
                Type1Xp1Data.RadarFr=Fr;
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance16(Fl));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance16(Fml));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance16(Fmr));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance16(Fr));
                break;
            case 0x24:
                int datax = data[offset+2];
                // For right-hand drive, bits 7 and 6 go to the opposite slots (1 and 2).
                if(DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(2, new int[]{datax >> 7 & 0x01});
                    HandlerCanbus.update(1, new int[]{datax >> 6 & 0x01});
                }
                else
                {
                    HandlerCanbus.update(2, new int[]{datax >> 6 & 0x01});
                    HandlerCanbus.update(1, new int[]{datax >> 7 & 0x01});
                }
                HandlerCanbus.update(4, new int[]{datax >> 5 & 0x01});
                HandlerCanbus.update(3, new int[]{datax >> 4 & 0x01});
                HandlerCanbus.update(5, new int[]{datax >> 3 & 0x01});
                HandlerCanbus.update(0, new int[]{datax >> 2 & 0x01});
                break;
            case 0x29:			//状态
                // Byte 3 goes in as the first argument and byte 2 as the second, the reverse of
                // their order in the frame.
                HandlerCanbus.HandguijNew(data[offset+3], data[offset+2],false,555);
                break;
            case 0x30:       //canbus version
                // The version text is every byte after the two header bytes, decoded with the
                // platform default charset.
                HandlerCanbus.canbusVer(new String(data,offset + 2,length-2));
                break;
            case 0x35:			//温度
                Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(data[offset+2] >> 5 & 0x01,data[offset+2] >> 4 & 0x01,0);
                int Temperature =data[offset + 8] & 0xFF;
                // Raw 0x00 and 0xFF mean no reading and publish 0 through tempOut instead of
                // tempOut2. Otherwise, with the default scale, raw 80 becomes 80*5+600 = 1000.
                if ((Temperature != 0xFF)&&(Temperature != 0x00)) {
                    // Slot 37 is set from bit 3 of byte 6 in frame 0x27, so that frame or the
                    // system property selects the *9 scale. That result also gets bit 0x10000000
                    // set, for example raw 80 gives 1320 with that bit.
                    if ((DataCanbus.DATA[37] == 1) || (SystemProperties.getInt("persist.fyt.temperature", 0) == 1)) {
                        Temperature = Temperature * 9 + 600;
                        Temperature = ((Temperature) | 0x10000000) & ~0;
                    }
                    else Temperature = Temperature * 5 +600;
                    HandlerMain.tempOut2(Temperature);
                } else  {
                    HandlerMain.tempOut(0);
                }
                HandlerCanbus.update(U_CARINF_D35_D10_B70, new int[] {data[offset + 12] & 0xFF});
                HandlerCanbus.update(U_CARINF_D35_D11_B70, new int[] {data[offset + 13] & 0xFF});
                HandlerCanbus.update(U_CARINF_D35_D12_B70, new int[] {data[offset + 14] & 0xFF});
                // Bit 7 of byte 15 goes to slot 101 and bit 6 goes to slot 102.
                HandlerCanbus.update(U_CARINF_D35_D13_B7, new int[] {data[offset + 15] >> 7 & 0x01});
                HandlerCanbus.update(U_CARINF_D35_D13_B6, new int[] {data[offset + 15] >> 6 & 0x01});
                break;
            case 0x38:
                // Byte 2 holds one single-bit field (bit 7) and three 2-bit fields (bits 6-5, 4-3,
                // 2-1). Bit 0 is not read.
                HandlerCanbus.update(U_CARINF_D38_D0_B7, new int[] {data[offset + 2] >> 7 & 0x01});
                HandlerCanbus.update(U_CARINF_D38_D0_B65, new int[] {data[offset + 2] >> 5 & 0x03});
                HandlerCanbus.update(U_CARINF_D38_D0_B43, new int[] {data[offset + 2] >> 3 & 0x03});
                HandlerCanbus.update(U_CARINF_D38_D0_B21, new int[] {data[offset + 2] >> 1 & 0x03});
                break;
            case 0x27:
                int _7 = data[offset + 2] & 0xFF;
                int _6 = data[offset + 3] & 0xFF;
                int _5 = data[offset + 4] & 0xFF;
                int _4 = data[offset + 5] & 0xFF;
                int _3 = data[offset + 6] & 0xFF;
                // These bits become the toggle states that cmdAirToCanbus compares against, for
                // example slot 10 for request 33 and slot 65 for request 36.
                HandlerCanbus.update(10, new int[] {_7 >> 7 & 0x01});
                HandlerCanbus.update(11, new int[] {_7 >> 6 & 0x01});
                HandlerCanbus.update(12, new int[] {_7 >> 5 & 0x01});
                HandlerCanbus.update(13, new int[] {_7 >> 4 & 0x01});
                HandlerCanbus.update(65, new int[] {_7 >> 1 & 0x01});
                HandlerCanbus.update(16, new int[] {_7 >> 0 & 0x01});
                HandlerCanbus.update(18, new int[] {_6 >> 7 & 0x01});
                HandlerCanbus.update(19, new int[] {_6 >> 6 & 0x01});
                HandlerCanbus.update(20, new int[] {_6 >> 5 & 0x01});
                // The low four bits of byte 3 form a number from 0 to 15, unlike the single-bit
                // slots around it.
                HandlerCanbus.update(21, new int[] {_6 & 0x0F});
                HandlerCanbus.update(37, new int[] {_3 >> 3 & 0x01});
                // Swap left and right temperature bytes when configured
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false))
                {
                    // Rereading the bytes into swapped variables sends byte 5 to slot 27 and byte
                    // 4 to slot 28.
                    _5 = data[offset + 5] & 0xff;
                    _4 = data[offset + 4] & 0xff;
                }
                // 0, 127 and 255 become the markers -2, -1 and -3. Any other raw value is
                // multiplied by 5, so raw 44 publishes 220.
                switch (_5)
                {
                    case 0:
                        HandlerCanbus.update(27, new int[]{-2});
                        break;
                    case 127:
                        HandlerCanbus.update(27, new int[]{-1});
                        break;
                    case 255:
                        HandlerCanbus.update(27, new int[]{-3});
                        break;
                    default:
                        HandlerCanbus.update(27, new int[]{(_5 * 5)});
                        break;
                }
                switch (_4)
                {
                    case 0:
                        HandlerCanbus.update(28, new int[]{-2});
                        break;
                    case 127:
                        HandlerCanbus.update(28, new int[]{-1});
                        break;
                    case 255:
                        HandlerCanbus.update(28, new int[]{-3});
                        break;
                    default:
                        HandlerCanbus.update(28, new int[]{(_4 * 5)});
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void in() {
        // Registers the shared ACC-on listener; out removes the same listener.
        EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistAirControl = 1;
        CANBUS_INFO.mExistCarVol = 0;
        CANBUS_INFO.mExistCarField = 0;
        CANBUS_INFO.mExistCarEq = 0;
        CANBUS_INFO.mExistRotating = 0;
        CANBUS_INFO.mExistParonama = 0;
        CANBUS_INFO.mHideRadio = 0;
        // Lists the request codes cmdAirToCanbus handles; any other code falls through its switch
        // and sends nothing.
        CANBUS_INFO.mAirControlSupport = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 68};
    }

    @Override
    public void out() {
        EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
        // Also removes the CONTROL_CAR_ACCON one-second tick.
        HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
    }

    @Override
    public void cmdAirToCanbus(int[] value) {
        // Needs a request code and a value; shorter or null arrays are ignored.
        if (value == null || value.length < 2) return;
        switch (value[0]) {
            case 33:
                // Each panel command acts as a toggle, so it is sent only when the slot filled by
                // frame 0x27 differs from the request. Asking to turn 33 on while slot 10 is
                // already 1 sends nothing. The pairs are 33/slot 10/command 7, 34/11/9, 35/13/11,
                // 36/65/12, 37/16/13 and 38/12/10.
                if (value[1] != 0) {
                    if (DataCanbus.DATA[10] == 0){
                        CarAir_cmd(7);
                    }

                } else {
                    if (DataCanbus.DATA[10] == 1){
                        CarAir_cmd(7);
                    }
                }

                break;
            case 34:
                if (value[1] != 0) {
                    if (DataCanbus.DATA[11] == 0){
                        CarAir_cmd(9);
                    }

                } else {
                    if (DataCanbus.DATA[11] == 1){
                        CarAir_cmd(9);
                    }
                }

                break;
            case 35:
                if (value[1] != 0) {
                    if (DataCanbus.DATA[13] == 0){
                        CarAir_cmd(11);
                    }
                } else {
                    if (DataCanbus.DATA[13] == 1){
                        CarAir_cmd(11);
                    }
                }

                break;
            case 36:
                if (value[1] != 0) {
                    if (DataCanbus.DATA[65] == 0){
                        CarAir_cmd(12);
                    }

                } else {
                    if (DataCanbus.DATA[65] == 1){
                        CarAir_cmd(12);
                    }
                }

                break;
            case 37:
                if (value[1] != 0) {
                    if (DataCanbus.DATA[16] == 0){
                        CarAir_cmd(13);
                    }
                } else {
                    if (DataCanbus.DATA[16] == 1){
                        CarAir_cmd(13);
                    }
                }

                break;

            case 38:
                if (value[1] != 0) {
                    if (DataCanbus.DATA[12] == 0){
                        CarAir_cmd(10);
                    }
                } else {
                    if (DataCanbus.DATA[12] == 1){
                        CarAir_cmd(10);
                    }
                }

                break;
            case 39:
                // Only -2 and -1 send a command (6 and 5); other values are ignored.
                switch (value[1]) {
                    case -2:
                        CarAir_cmd(6);
                        break;
                    case -1:
                        CarAir_cmd(5);
                        break;
                    default:
                        break;
                }

                break;
            case 41:
                // Unlike the toggles, these send a fixed command for either state with no slot
                // check.
                if (value[1] != 0)CarAir_cmd(1);
                else CarAir_cmd(2);

                break;
            case 42:
                if (value[1] != 0)CarAir_cmd(3);
                else CarAir_cmd(4);
                break;
            case 68:
                // Sent as one write with no release. Only values 9 and 10 act, writing 0 or 1 in
                // the last field.
                if(value[1] == 9)  ToolkitDev.writeMcu(227, -58, 2, 5, 0);
                else if(value[1] == 10)  ToolkitDev.writeMcu(227, -58, 2, 5, 1);
                break;
        }
    }
    // Sends a momentary air panel command followed by a release
    private void CarAir_cmd(int value)
    {ToolkitDev.writeMcu(227, -58, 2,0, value);
        ToolkitApp.threadSleep(200);
        ToolkitDev.writeMcu(227, -58, 2, 0, 0);
    }

    @Override
    public void cmd(int what, int[] ints, float[] values, String[] strings) throws RemoteException {
        switch (what) {
            case 0:
                if (ints != null && ints.length > 1) {
                    // Passes the first two ints through unchanged; extra elements, floats and
                    // strings are ignored.
                    ToolkitDev.writeMcu(227, 198, 2, ints[0], ints[1]);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] values, String[] strings) throws RemoteException {
        // No queries are supported; every call returns null.
        return null;
    }

    @Override
    public void register(IModuleCallback cb, int what, int id) throws RemoteException {
        // Out-of-range ids are ignored. A valid id gets the slot's current value pushed to the
        // callback immediately, so it needs no new frame first.
        if (what >= 0 && what < U_CNT_MAX)
            ModuleCallbackList.update(cb, what, new int[]{DataCanbus.DATA[what]});
    }
}
