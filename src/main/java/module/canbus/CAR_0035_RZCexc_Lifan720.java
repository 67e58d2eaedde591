/*
 * Decodes frames from a CAN bus adapter into steering-key events, climate state, rear radar
 * distances and a version string, and sends two settings back to the MCU. onHandle picks a branch
 * from the frame type byte at data[independent] and publishes most values through
 * HandlerCanbus.update under numeric codes. Some branches run only when
 * DataCanbus.isAnalysisByServer() is true. Key handling keeps state across calls in CanKey and
 * TemCanKey, so a release frame ends the key last pressed. in() sets capability flags, and
 * register() gives a new callback the current DataCanbus.DATA value for its code.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.canbus.analysis.TypeTemperture;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0035_RZCexc_Lifan720 extends CanbusBase {
    /***********************************************方向盘键值**********************************************/

    public static final int U_SET_WARN_VOL = 98;//= 0x62
    /**
     * Published from frame type 0x07 with the raw payload byte.
     */
    public static final int U_SET_RADAR_ON_OFF = 99;

    /**
     * Upper bound, exclusive, for codes accepted by register; 98 and 99 fall below it.
     */
    public static final int U_CNT_MAX = 100;

    int CanKey = 0 ;
    /**
     * Table row of the last pressed key; 255 means no press is waiting for its release.
     */
    int TemCanKey = 255;
    /**
     * Rows of CAN key number and the key code passed to HandlerAnalysis.keyEvent. The lookup is a
     * linear search on the first column and the first match wins; keys 8 and 29 both give 53.
     */
    int [][] KeyCanKeyTable ={
            //  CanKey 	KEYCODE
            {1,	25},
            {2,	3},
            {3,	4},
            {5,	38},
            {6,	6},
            {7,	21},
            {8,	53},
            {9,	12},
            {10,	40},
            {11,	41},
            {12,	42},
            {13,	43},
            {14,	44},
            {15,	45},
            {16,	16},
            {17,	11},
            {18,	58},
            {19,	56},
            {22,	5},
            {23,	7},
            {24,	8},
            {27,	34},
            {28,	35},
            {29,	53},
            {32,	1},
            {33,	2},
            {34,	64},
    };


    @Override
    public void onHandle(byte[] data, int independent, int len) {

        // Payload bytes start at independent + 2; frame types without a case are ignored.
        switch (data[independent]) {
            case 0x02:
                if(DataCanbus.isAnalysisByServer()){
                    int key_type = data[independent + 2] & 0xFF ;
                    int key_state = data[independent + 3] & 0xFF;
                    int i;
                    CanKey = key_type;
                    // If nothing matches, the loop leaves i equal to the table length. For example
                    // key_type 4 is absent, so i ends at 27 and a press sends nothing.
                    for(i=0 ;i<KeyCanKeyTable.length ;i++){
                        if(key_type == KeyCanKeyTable[i][0]){
                            if(CanKey != 0)TemCanKey = i;

                            break;
                        }
                    }
                    // State 1 is a press and sends keyEvent with 0. State 0 is a release and sends
                    // 1 for the remembered row, whatever key number the release frame carries. Any
                    // other state does nothing.
                    if(key_state == 0x01){
                        if(i<KeyCanKeyTable.length){
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                        }
                    }else if((data[independent + 3] & 0xFF) == 0x00){
                        if(TemCanKey<KeyCanKeyTable.length&&TemCanKey!=255)     {
                            HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                        }
                        // Cleared so a repeated release frame sends no second event.
                        TemCanKey = 255;
                    }

                }
                break;

            case 0x03:
            {

                int cmd1 = data[independent + 2] & 0xFF;
                int cmd2 = data[independent + 3] & 0xFF;
                int temp1 = data[independent + 6] & 0xFF;
                // The top five bits of cmd1, from bit 7 down to bit 3, go to codes 10, 11, 12, 16
                // and 54.
                HandlerCanbus.update(10, new int[]{(cmd1 >> 7) & 1});
                HandlerCanbus.update(11, new int[]{(cmd1 >> 6) & 1});
                HandlerCanbus.update(12, new int[]{((cmd1 >> 5) & 1) ==0? 0:1});
                HandlerCanbus.update(16, new int[]{(cmd1 >> 4) & 1});
                HandlerCanbus.update(54, new int[]{(cmd1 >> 3) & 1});
                // Low three bits of cmd1 joined with bit 7 of cmd2 moved to bit 3; cmd1 0x05 with
                // cmd2 0x80 gives 5 | 8 = 13.
                HandlerCanbus.update(21, new int[]{((cmd1 >> 0) & 7) | ((cmd2 & (1 << 7)) >> 4)});
                // Drops the top two bits so the mode switch sees six bits; 0x86 becomes 0x06.
                cmd2 = cmd2 & 0x3F;
                // 分类
                int temp = 0;
                int groupauto = 0, group_light = 0, group_up = 0, group_body = 0, group_foot = 0;
                // Mode values 1 to 9 set one or more of five airflow flags; 0 or any value above 9
                // leaves all five at 0.
                switch (cmd2 & 0xFF) {
                    case 0x01:
                        groupauto = 1;
                        break;

                    case 0x02:
                        group_light = 1;
                        break;

                    case 0x03:
                        group_foot = 1;
                        break;

                    case 0x04:
                        group_body = 1;
                        group_foot = 1;
                        break;

                    case 0x05:
                        group_body = 1;
                        break;

                    case 0x06:
                        group_up = 1;
                        group_body = 1;
                        break;

                    case 0x07:
                        group_up = 1;
                        break;

                    case 0x08:
                        group_up = 1;
                        group_foot = 1;
                        break;

                    case 0x09:
                        group_up = 1;
                        group_body = 1;
                        group_foot = 1;
                        break;
                    default:
                        break;
                }
                HandlerCanbus.update(49, new int[]{groupauto});
                HandlerCanbus.update(15, new int[]{group_light});
                HandlerCanbus.update(18, new int[]{group_up});
                HandlerCanbus.update(19, new int[]{group_body});
                HandlerCanbus.update(20, new int[]{group_foot});
                temp = data[independent+4] & 0xFF;
                int temp2 = data[independent+5] & 0xFF ;
                // When this system property is true, the two temperature bytes swap before going
                // to codes 27 and 28.
                if(SystemProperties.getBoolean("persist.fyt.reversetemp",false)){
                    temp = data[independent+5] & 0xFF;
                    temp2 = data[independent+4] & 0xFF;
                }
                HandlerCanbus.update(27, new int[]{ temp });
                HandlerCanbus.update(28, new int[]{ temp2 });
                // Fan level is the high nibble and cycle mode the low nibble; temp1 0x52 gives 5
                // and 2.
                HandlerCanbus.update(29, new int[]{ (temp1 >> 4) & 0x0f });      //风量
                HandlerCanbus.update(30, new int[]{ temp1 & 0x0f });           //循环模式
                // Outside temperature from byte 7 is decoded only in server analysis mode.
                if(DataCanbus.isAnalysisByServer())
                    TypeTemperture.temperture8(data[independent+7]);
            }break;

            case 0x07:
                HandlerCanbus.update(U_SET_RADAR_ON_OFF, new int[] { (data[independent + 2] & 0xFF)});
                break;
            case 0x0d:
                HandlerCanbus.update(U_SET_WARN_VOL, new int[] { (data[independent + 2] & 0xFF)});
                break;

            case 0x22:

                if(DataCanbus.isAnalysisByServer()){
                    // For id 0x23, byte 2 feeds both left sensors and byte 3 both right ones
                    // through CarGetRadarDistance50. Id 0x10023 reads four bytes through
                    // CarGetRadarDistance51. Other ids send no radar values.
                    if(DataCanbus.sCanbusId == 0x23){
                        HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance50(data[independent + 2] & 0xFF));
                        HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance50(data[independent + 2] & 0xFF));
                        HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance50(data[independent + 3] & 0xFF));
                        HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance50(data[independent + 3] & 0xFF));
                    }else if(DataCanbus.sCanbusId == 0x10023){
                        HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance51(data[independent + 2] & 0xFF));
                        HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance51(data[independent + 3] & 0xFF));
                        HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance51(data[independent + 4] & 0xFF));
                        HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance51(data[independent + 5] & 0xFF));
                    }
                }
                break;
            case 0x30:
                // Version text is len - 2 bytes from independent + 2, decoded with the platform
                // default charset; data must hold that many bytes.
                HandlerCanbus.canbusVer(new String(data, independent + 2, (len - 2)));
                break;
        }

    }

    public CAR_0035_RZCexc_Lifan720() {

    }

    @Override
    public void in() {
        // A high id of 1 shows no app; any other value lists one package.
        if(DataCanbus.sCanbusId_H == 1){
            CANBUS_INFO.mAppShow = null;
        }else{
            CANBUS_INFO.mAppShow = new String[]{
                    "com.valdetra.canbus",
            };
        }
        // The frames decoded here give air and outside temperature, so door and rotating displays
        // are off.
        CANBUS_INFO.mExistDoor = 0 ;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistRotating = 0;
    }

    @Override
    public void out() {

    }

    @Override
    public void cmd(int cmdCode, int[] values, float[] cmds, String[] strings) throws RemoteException {
        switch(cmdCode){
            // Each case sends only when values holds at least one entry. After case 1, control
            // continues into default, which only breaks.
            case 0:
                if (intOk(values, 1))
                {
                    cmdMcu(0x88, values[0]);//倒车开启关闭雷达
                }
                break;

            case 1:
                if (intOk(values, 1)){
                    cmdMcu(0x84, values[0]);//电动窗灵敏度调节

                }
            default:
                break;
        }
    }
    /**
     * Guards the values[0] reads in cmd against a null or empty array.
     */
    private boolean intOk(int[] data, int len) {
        return data != null && data.length >= len;
    }
    private void cmdMcu(int key, int value) {
        // Payload is one byte, so values above 255 keep only their low eight bits; 300 sends 44.
        ToolkitDev.writeMcu(227,(byte)key,1,(byte)value);
    }
    @Override
    public ModuleObject get(int getCode, int[] values, float[] cmds, String[] strings) throws RemoteException {
        // Returns null for every code.
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int callbackCode) throws RemoteException {
        // Codes outside 0 to 99 get no immediate value; inside the range the callback gets the
        // stored DataCanbus.DATA entry at once.
        if (updateCode >= 0 && updateCode < U_CNT_MAX) {
            ModuleCallbackList.update(callback, updateCode, new int[]{
                    DataCanbus.DATA[updateCode]
            });
        }

    }
}
