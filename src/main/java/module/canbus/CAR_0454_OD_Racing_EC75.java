/*
 * Decodes frames from one car's CAN adapter into key events, status updates, radar distances and
 * mirror or camera calls, and turns host commands into MCU writes. onHandle picks a case from the
 * frame's first byte and reads the payload starting two bytes later, so the byte in between is
 * never read. Key handling keeps state across frames in CanKey and TemCanKey. Front radar frames
 * keep their last raw readings in Type1Xp1Data's static fields so the next frame can tell whether
 * anything changed. in() and out() add and remove the same ACC-on listener, and register() reads
 * DataCanbus.DATA at the same code numbers that onHandle passes to HandlerCanbus.update.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0454_OD_Racing_EC75 extends CanbusBase {
    /**
     * Upper bound of update codes; register() accepts only codes 0 to 99, the same bound written
     * there as a literal.
     */
    public static final int U_CNT_MAX = 100;
    /**
     * The two highest codes in that range carry the raw bytes of frame 0x40, so register() can
     * replay them.
     */
    public static final int U_CARSET_D40_D0_B70 = 98;
    public static final int U_CARSET_D40_D1_B70 = 99;
    /**
     * Each row pairs a code from frame 0x20 with the key code passed to HandlerAnalysis.keyEvent;
     * no row uses code 0x00, so a zero key byte never matches.
     */
    int[][] KeyCanKeyTable = { //Canbus 按键码，系统按键码
            {0x01,  7,}, //D38
            {0x02,  8,}, //D38
            {0x03,  4,}, //D38
            {0x04,  3,}, //D38
            {0x05, 12,}, //D38
            {0x06,  2,}, //D38
            {0x07, 18,}, //D38
            {0x08, 26,}, //D38
            //-----------
            {0x09, 21,}, //D64
            {0x0A,  0,}, //D64
            {0x14, 13,}, //D38
            //-----------
    };
    /**
     * Last key byte received; every 0x20 frame rewrites it, and no other method in this class
     * reads it.
     */
    int CanKey = 0x00;
    /**
     * Table row of the key being held, or 0xFF when none is held; it lasts across frames so a
     * release frame can report the key from the press.
     */
    int TemCanKey = 0xFF;

    @Override
    public void onHandle(byte[] data, int offset, int size) {
        int D2, D3, D4, D5;
        int i;
        // Unknown frame ids do nothing, since the switch has no default. Int labels such as 0x3C
        // match the signed byte only because they are below 0x80.
        switch (data[offset + 0]) {
            /******************************************************************/
            case (byte) 0xFF: //版本号
                // The text runs from the payload start to the end of the frame and is decoded with
                // the platform default charset.
                HandlerCanbus.canbusVer(new String(data, offset + 2, size - 2));
                break;
            /******************************************************************/
            case (byte) 0x20: //方向盘按键处理
                CanKey = data[offset + 2] & 0xff;
                D3 = data[offset + 3] & 0xff;
                // After the loop, i is the matching row, or KeyCanKeyTable.length when the code is
                // unknown.
                for (i = 0; i < KeyCanKeyTable.length; i++) {
                    if (CanKey == KeyCanKeyTable[i][0]) {
                        if (CanKey != 0x00) {
                            TemCanKey = i;
                        }
                        break;
                    }
                }
                // State 1 sends a press (second argument 0) and state 0 a release (argument 1);
                // any other state only updates TemCanKey. Example: key 0x03 with state 1 finds row
                // 2 and sends keyEvent(4, 0); a later frame with key 0x00 and state 0 matches
                // nothing, leaves TemCanKey at 2 and sends keyEvent(4, 1).
                if (D3 == 0x01) {
                    if (i < KeyCanKeyTable.length) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                    }
                } else if (D3 == 0x00) {
                    if (TemCanKey < KeyCanKeyTable.length
                            && TemCanKey != 0xFF) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],
                                1);
                    }
                    // Clearing after the release keeps a second release frame from repeating the
                    // event.
                    TemCanKey = 0xFF;
                }
                break;
            /******************************************************************/
            case (byte) 0x21: //CAR信息回显
                D2 = data[offset + 2] & 0xff;
                // Each flag is one bit of byte 2; bits 6 and 4 are not read.
                HandlerCanbus.update(10, new int[]{(D2 >> 7) & 0x0001});//CAN_OP_DOOR_LF,      //D07b0-左前车门
                HandlerCanbus.update(53, new int[]{(D2 >> 5) & 0x0001});//CAN_OP_DOOR_LR,      //D07b2-左后车门
                HandlerCanbus.update(11, new int[]{(D2 >> 3) & 0x0001});//CAN_OP_DOOR_BACK,    //D07b4-D07b4
                HandlerCanbus.update(12, new int[]{(D2 >> 2) & 0x0001});//CAN_OP_DOOR_FRONT,   //D07b5-D07b5
                HandlerCanbus.update(15, new int[]{(D2 >> 1) & 0x0001});//CAN_OP_SAFETY_BELT,  //D07b6-D07b6
                HandlerCanbus.update(63, new int[]{(D2 >> 0) & 0x0001});   //D07b7-D07b7
                //**************************************************************************
                D2 = data[offset + 3] & 0xff;
                HandlerCanbus.update(21, new int[]{D2});//CAN_OP_Vol,                 //D08b0-D08b7 音量
                //***************************************************************************
                i = 0;
                int LightPose = 0, LightPosi = 0;
                // Byte 4 is a mode from 0 to 4 that sets up to two of three flags, with i reused
                // as the code 18 flag. Mode 1 sets 19 and 20, mode 4 sets 18 and 20, and any other
                // value, including bytes above 0x7F that read as negative, clears all three.
                switch (data[offset + 4]) {
                    case 0:
                        LightPosi = 1;
                        break;
                    case 1:
                        LightPosi = 1;
                        LightPose = 1;
                        break;
                    case 2:
                        LightPose = 1;
                        break;
                    case 3:
                        i = 1;
                        break;
                    case 4:
                        i = 1;
                        LightPose = 1;
                        break;

                    default:
                        break;
                }
                HandlerCanbus.update(18, new int[]{i});//CAN_OP_BACK_LIGHT_F,         //D50b0-后车灯前
                HandlerCanbus.update(19, new int[]{LightPosi});//CAN_OP_BACK_LIGHT_D,         //D50b1-后车灯大灯
                HandlerCanbus.update(20, new int[]{LightPose});//CAN_OP_BACK_LIGHT_E,         //D50b2-后车灯后
                //***************************************************************************
                D2 = data[offset + 5] & 0xff;
                // Zero and 0x1E are sent as the markers -2 and -3, so code 27 never holds those
                // two raw numbers; any other byte, such as 0x0A, passes through as 10.
                switch (D2) {
                    case 0:
                        HandlerCanbus.update(27, new int[]{-2});//CAN_OP_CLEANCAR_DIST,     //D51b0-7 洗车模式
                        break;
                    case 0x1E:
                        HandlerCanbus.update(27, new int[]{-3});//CAN_OP_CLEANCAR_DIST,     //D51b0-7 洗车模式
                        break;

                    default:
                        HandlerCanbus.update(27, new int[]{D2});//CAN_OP_CLEANCAR_DIST,     //D51b0-7 洗车模式
                        break;
                }
                //***************************************************************************
                break;
            /******************************************************************/
            case (byte) 0x22: //后倒车雷达
                // Rear readings are only converted and forwarded; unlike the front frame, they
                // never change the radar display state.
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance34(data[offset + 2] & 0xFF));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance34(data[offset + 3] & 0xFF));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance34(data[offset + 4] & 0xFF));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance34(data[offset + 5] & 0xFF));
                break;
            /******************************************************************/
            case (byte) 0x23: { //前倒车雷达
                D2 = data[offset + 2] & 0xFF;
                D3 = data[offset + 3] & 0xFF;
                D4 = data[offset + 4] & 0xFF;
                D5 = data[offset + 5] & 0xFF;
                // All four bytes at zero turn the radar display off, whatever the earlier readings
                // were.
                if (D2 == 0x00 && D3 == 0x00 && D4 == 0x00 && D5 == 0x00) {
                    HandlerMain.radar(0);
                } else {
                    // The radar is shown only when a reading has changed since the last frame and
                    // the host's reverse state is 0, so repeating the same nonzero frame leaves
                    // the display as it is.
                    if ((Type1Xp1Data.RadarFl != D2
                            || Type1Xp1Data.RadarFml != D3
                            || Type1Xp1Data.RadarFmr != D4
                            || Type1Xp1Data.RadarFr != D5)
                            && DataMain.sHostBackcar == 0) {

                        HandlerMain.radar(1);
                        Type1Xp1Data.radarnum = 4;
                        HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                    }
                }
                // These are stored after the comparison so the next frame is compared with this
                // one; storing them first would make every frame look unchanged.
                Type1Xp1Data.RadarFl = D2;
                Type1Xp1Data.RadarFml = D3;
                Type1Xp1Data.RadarFmr = D4;
                Type1Xp1Data.RadarFr = D5;
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance34(data[offset + 2] & 0xFF));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance34(data[offset + 3] & 0xFF));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance34(data[offset + 4] & 0xFF));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance34(data[offset + 5] & 0xFF));
                break;
            }
            /******************************************************************/
            case (byte) 0x29: //左镜
                // Byte 3 is passed before byte 2, the reverse of payload order.
                HandlerCanbus.HandguijNew(data[offset + 3], data[offset + 2], false, 5500);
                break;
            /******************************************************************/
            case (byte) 0x3A:
                D2 = data[offset + 2] & 0xff;
                // With the driver on the right, bits 5 and 4 swap codes, so codes 1 and 2 follow
                // the driver's side rather than a fixed bit.
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(1, new int[]{(D2 >> 5) & 0x0001});          //D04b5-左三角镜
                    HandlerCanbus.update(2, new int[]{(D2 >> 4) & 0x0001});          //D04b4-左三角镜
                } else {
                    HandlerCanbus.update(1, new int[]{(D2 >> 4) & 0x0001});          //D04b5-右三角镜
                    HandlerCanbus.update(2, new int[]{(D2 >> 5) & 0x0001});          //D04b4-右三角镜
                }
                HandlerCanbus.update(4, new int[]{(D2 >> 2) & 0x0001});          //D04b2-BSD_L Disconnect
                HandlerCanbus.update(3, new int[]{(D2 >> 3) & 0x0001});          //D04b3-CAM_BSD_WARN_RIGHTq

                HandlerCanbus.update(5, new int[]{(D2 >> 1) & 0x0001});          //D04b1-BSD_R Disconnect
                HandlerCanbus.update(0, new int[]{(D2 >> 0) & 0x0001});          //D04b0-CAM_BSD_WARN_LEFT
                break;
            /******************************************************************/
            case 0x3C:
                D2 = data[offset + 2] & 0xff;
                // Only bits 6 and 5 are read, and 0 is always passed as the third argument.
                Type1Xp1Data.WCCanbusRightAndLeft360View((D2 >> 6) & 0x0001, (D2 >> 5) & 0x0001, 0);
                break;
            /******************************************************************/
            case 0x40:
                HandlerCanbus.update(U_CARSET_D40_D0_B70, new int[]{data[offset + 2] & 0xff});
                HandlerCanbus.update(U_CARSET_D40_D1_B70, new int[]{data[offset + 3] & 0xff});
                break;
        }
    }

    @Override
    public void in() {
        // Paired with out(), which removes this same listener.
        EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistAirControl = 1;
    }

    @Override
    public void out() {
        // Undoes in() by removing its listener, and also removes the CONTROL_CAR_ACCON tick from
        // HandlerAnalysis.
        EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
        HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
    }

    @Override
    public void cmd(int cmdCode, int[] value, float[] fvalue, String[] svalue) {
        switch (cmdCode) {
            case 0: //空调
                // Each command sends a sub id, then the count of the values that follow, then the
                // values themselves. value must hold at least that many entries (six here, two for
                // codes 1 and 2), or an ArrayIndexOutOfBoundsException is thrown. Unknown codes
                // send nothing.
                ToolkitDev.writeMcu(0xE3, 0x86//00,
                        , 0x06//01,
                        , value[0]//02
                        , value[1]//03
                        , value[2]//04
                        , value[3]//05
                        , value[4]//06
                        , value[5]//07
                );
                break;
            case 1: //LVDS
                ToolkitDev.writeMcu(0xE3, 0x90//00,
                        , 0x02//01,
                        , value[0]//02
                        , value[1]//03
                );
                break;
            case 2: //管理通道
                ToolkitDev.writeMcu(0xE3, 0xC6//00,
                        , 0x02//01,
                        , value[0]//02
                        , value[1]//03
                );
                break;
            default:
                break;
        }
    }

    @Override
    public ModuleObject get(int cmdCode, int[] value, float[] fvalue, String[] svalue) throws RemoteException {
        // No query is answered; every call returns null.
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int cmdArg) throws RemoteException {
        int[] DATA = DataCanbus.DATA;
        // Codes outside 0 to 99 are ignored. A valid code is answered at once with the single
        // current value from DataCanbus.DATA; for example code 98 is the code onHandle updates
        // from frame 0x40.
        if (updateCode >= 0 && updateCode < 100) {
            ModuleCallbackList.update(callback, updateCode, new int[]{DATA[updateCode]});
        }
    }
}
