/*
 * Decodes incoming CAN adapter frames for one vehicle profile and sends commands back to the MCU.
 * onHandle switches on the type byte at data[flag] and reads its payload from data[flag+2] on.
 * Steering-wheel key frames become press and release events through two lookup tables, and radar
 * frames become HandlerMain distance calls. Door and climate bits become HandlerCanbus.update
 * slots. in() and out() add and remove the ACC notifier, the per-second car-type sender and, for
 * canbus id 0x35, the preference tick and restored camera mode. cmd and cmdAirToCanbus turn UI
 * requests into writeMcu frames, and register replays one stored slot to a callback.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import app.ObjApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.log.LogType;

public class CAR_0452_RZC_Bisu_T5 extends CanbusBase
{
    /**
     * Upper bound, exclusive, on the slot numbers that register() will replay from
     * DataCanbus.DATA.
     */
    public static final int U_CNT_MAX = 98;
    /**
     * Last key code read from byte flag+2 of a 0x20 frame.
     */
    int CanKey =0;
    /**
     * Each row maps an incoming key code (column 0) to the key code passed to
     * HandlerAnalysis.keyEvent (column 1); rows for codes 3 and 4 are never sent from here,
     * because the switch in onHandle handles those codes itself.
     */
    int [][] KeyCanKeyTable_bisu =
            {
                    {1, 7},
                    {2, 8},
                    {3, 4},//多媒体
                    {4, 3},//电话
                    {5 ,12},//Vol+
                    {6, 2},//Vol-
            };
    /**
     * Row index of the last pressed key in KeyCanKeyTable_bisu; 0xff means no key is held, so a
     * release with nothing pending sends nothing.
     */
    int TemCanKey = 0xff;
    int CanKey2 = 0;
    /**
     * Lookup table for 0x21 frames, used the same way as KeyCanKeyTable_bisu but with no
     * special-cased codes.
     */
    int [][] KeyCanKeyTable_bisu2 =
            {
                    {1, 7},
                    {2, 8},
                    {3, 3},
                    {4, 4},
                    {5 ,12},
                    {6, 16},
                    {7, 5},
                    {8 ,54},
                    {9, 21},
                    {10, 76},
                    {11, 18},
                    {12, 26},
                    {13, 6},
                    {14, 25},
                    {15, 38},
                    {16, 55},
                    {17, 1},
            };
    int TemCanKey2 = 0xff;
    /**
     * Passed to HandlerCanbus.addSecondTick in in(); each run sends the car-type frame that
     * matches the canbus id high byte.
     */
    private Runnable mSendCartype = new Runnable()
    {
        @Override
        public void run()
        {
            // Only ids 0x34 and 0x35 send a frame; any other id sends nothing.
            switch(DataCanbus.sCanbusId_H){
                case 0x34:
                    ToolkitDev.writeMcu(0xE3, (byte) 0xE2, 0x01, 0x04);
                    break;
                case 0x35:
                    ToolkitDev.writeMcu(0xE3, (byte) 0xE2, 0x01, 0x05);
                    break;
            }
        }
    };

    @Override
    public void onHandle(byte[] data, int flag, int length) {
        switch (data[flag])
        {

            case (byte) 0x20:
            {
                // Byte flag+2 holds the key code and flag+3 the key state, 1 for press and 0 for
                // release.
                int val = data[flag + 2];
                int key = data[flag + 3];
                CanKey = val&0xff;
                int i=0;
                // When no row matches, i ends equal to the table length, so the press branch below
                // sends nothing; for example code 9 leaves i at 6.
                for(i=0;i<KeyCanKeyTable_bisu.length;i++)
                {
                    if(CanKey == KeyCanKeyTable_bisu[i][0])
                    {
                        if(CanKey!=0)
                            TemCanKey = i;
                        break;
                    }
                }
                switch (CanKey) {

                    case 3://多媒体
                        if((key&0xff) ==0x01)
                        {
                            // Multimedia sends a full press-and-release pair on press alone, with
                            // key 0x12 when the phone state is 4 and key 0x04 otherwise; its
                            // release frame sends nothing.
                            switch (DataBt.sPhoneState) {
                                case  4:
                                    HandlerAnalysis.keyEvent(0x12,0);
                                    HandlerAnalysis.keyEvent(0x12,1);
                                    break;
                                default:
                                    HandlerAnalysis.keyEvent(0x04,0);
                                    HandlerAnalysis.keyEvent(0x04,1);
                                    break;
                            }
                        }
                        break;
                    case 4://电话
                        if((key&0xff) ==0x01)
                        {
                            // Phone states 3, 4 and 5 send key 0x1a; any other state sends key
                            // 0x03.
                            switch (DataBt.sPhoneState) {
                                case  3:
                                case 4:
                                case   5:
                                    HandlerAnalysis.keyEvent(0x1a,0);
                                    HandlerAnalysis.keyEvent(0x1a,1);
                                    break;
                                default:
                                    HandlerAnalysis.keyEvent(0x03,0);
                                    HandlerAnalysis.keyEvent(0x03,1);
                                    break;
                            }
                        }
                        break;
                    default:
                        // For other codes, press sends the mapped key with 0 and release sends the
                        // remembered row's key with 1; for example code 5 sends key 12 with 0,
                        // then on release key 12 with 1.
                        if((key&0xff) ==0x01)
                        {
                            if(i<KeyCanKeyTable_bisu.length ){
                                HandlerAnalysis.keyEvent(KeyCanKeyTable_bisu[i][1], 0);
                            }
                        }
                        else  if((key&0xff) ==0x00 )
                        {
                            if(TemCanKey < KeyCanKeyTable_bisu.length&&TemCanKey!=0xff)
                            {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable_bisu[TemCanKey][1],1);
                            }
                            // Clearing the index makes a repeated release frame send nothing.
                            TemCanKey  = 0xff;
                        }
                        break;
                }
            }
            break;

            case (byte) 0x21:
            {
                int val = data[flag + 2];
                int key = data[flag + 3];
                CanKey2=val&0xff;
                int i=0;
                // Same press and release tracking as the 0x20 frame, but applied to every code
                // through KeyCanKeyTable_bisu2.
                for(i=0;i<KeyCanKeyTable_bisu2.length;i++)
                {
                    if(CanKey2 == KeyCanKeyTable_bisu2[i][0])
                    {
                        if(CanKey2!=0)
                            TemCanKey2 = i;
                        break;
                    }
                }
                if((key&0xff) ==0x01)
                {
                    if(i<KeyCanKeyTable_bisu2.length)
                    {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable_bisu2[i][1],0);
                    }
                }
                else  if((key&0xff) ==0x00 )
                {
                    if(TemCanKey2 < KeyCanKeyTable_bisu2.length&&TemCanKey2!=0xff)
                    {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable_bisu2[TemCanKey2][1],1);
                    }
                    TemCanKey2  = 0xff;
                }

            }
            break;

            case 0x22:
                // Rear radar distances for bytes flag+2 to flag+5, each converted by
                // CarGetRadarDistance48.
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance48(data[flag+2]&0xff));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance48(data[flag+3]&0xff));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance48(data[flag+4]&0xff));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance48(data[flag+5]&0xff));
                break;

            case 0x23:
            {
                int t1,t2,t3,t4;
                t1=data[flag+2]&0xff;
                t2=data[flag+3]&0xff;
                t3=data[flag+4]&0xff;
                t4=data[flag+5]&0xff;
                // All four front readings at zero hide the radar. Otherwise any change from the
                // last stored readings shows it, but only while DataMain.sHostBackcar is 0, and
                // that also sets radarnum to 4 and adds the radar 1-second tick.
                if (t1 ==0 && t2 ==0 && t3 ==0 &&t4 == 0)
                {
                    HandlerMain.radar(0);
                }
                else if (((Type1Xp1Data.RadarFl != t1) || (Type1Xp1Data.RadarFml != t2) || (Type1Xp1Data.RadarFmr != t3) || (Type1Xp1Data.RadarFr != t4))
                        && (DataMain.sHostBackcar == 0))
                {
                    HandlerMain.radar(1);
                    Type1Xp1Data.radarnum = 4;
                    HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                }
                // Stores the raw readings so the next 0x23 frame can detect a change.
                Type1Xp1Data.RadarFl = t1;
                Type1Xp1Data.RadarFml= t2;
                Type1Xp1Data.RadarFmr = t3;
                Type1Xp1Data.RadarFr = t4;
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance48(data[flag+2]&0xff));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance48(data[flag+3]&0xff));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance48(data[flag+4]&0xff));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance48(data[flag+5]&0xff));
            }
            break;

            case (byte) 0x24:
                int val0 = data[flag+2];
                // With the driver on the right, bits 6 and 7 swap between slots 1 and 2, so each
                // slot keeps the same side of the car.
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(1, new int[]{val0>>6 & 1});
                    HandlerCanbus.update(2, new int[]{val0>>7 & 1});
                } else {
                    HandlerCanbus.update(1, new int[]{val0>>7 & 1});
                    HandlerCanbus.update(2, new int[]{val0>>6 & 1});
                }
                // Bits 4, 5, 3 and 2 of the same byte go to slots 3, 4, 5 and 0.
                HandlerCanbus.update(3, new int[]{val0>>4 & 1});
                HandlerCanbus.update(4, new int[]{val0>>5 & 1});
                HandlerCanbus.update(5, new int[]{val0>>3 & 1});
                HandlerCanbus.update(0, new int[]{val0>>2 & 1});
                break;

            case (byte) 0x26:
                HandlerCanbus.update(10, new int[]{(data[flag+2] >> 7) & 1});//A/C
                HandlerCanbus.update(11, new int[]{(data[flag+2] >> 6) & 1});//CYCLE
                HandlerCanbus.update(12, new int[]{(data[flag+2] >> 5) & 1});//方向盘加温
                HandlerCanbus.update(65, new int[]{(data[flag+2] >> 4) & 1});//空气质量
                HandlerCanbus.update(13, new int[]{(data[flag+2] >> 3) & 1});//AUTO
                HandlerCanbus.update(14, new int[]{(data[flag+2] >> 2) & 1});// auto风量
                HandlerCanbus.update(15, new int[]{(data[flag+2] >> 1) & 1});//MAX
                HandlerCanbus.update(16, new int[]{(data[flag+2] >> 0) & 1});//前窗


                HandlerCanbus.update(18, new int[]{(data[flag+3] >> 7) & 1});//关闭
                HandlerCanbus.update(19, new int[]{(data[flag+3] >> 6) & 1});//外循环
                HandlerCanbus.update(20, new int[]{(data[flag+3] >> 5) & 1});//RESET
                // Fan level takes the low four bits, so values range from 0 to 15.
                HandlerCanbus.update(21, new int[]{(data[flag+3] >> 0)&0x0f});//风量

                // The property swaps which raw byte feeds slot 27 and which feeds slot 28; it
                // defaults to false.
                if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {//左右温度处理
                    // Raw 0 is reported as -2 and raw 0x1f as -3; any other value is passed
                    // through unchanged, for example 0x10 as 16.
                    if ((data[flag+4]&0xff) == 0) {
                        HandlerCanbus.update(28, new int[]{-2});
                    }else if((data[flag+4]&0xff) == 0x1f){
                        HandlerCanbus.update(28,new int[]{-3});
                    }else {
                        HandlerCanbus.update(28, new int[]{data[flag+4]&0xff});
                    }
                    if ((data[flag+5]&0xff) == 0) {
                        HandlerCanbus.update(27, new int[]{-2});
                    }else if((data[flag+5]&0xff) == 0x1f){
                        HandlerCanbus.update(27,new int[]{-3});
                    }else {
                        HandlerCanbus.update(27, new int[]{data[flag+5]&0xff});
                    }
                }else {
                    if ((data[flag+4]&0xff) == 0) {
                        HandlerCanbus.update(27, new int[]{-2});
                    }else if((data[flag+4]&0xff) == 0x1f){
                        HandlerCanbus.update(27,new int[]{-3});
                    }else {
                        HandlerCanbus.update(27, new int[]{data[flag+4]&0xff});
                    }
                    if ((data[flag+5]&0xff) == 0) {
                        HandlerCanbus.update(28, new int[]{-2});
                    }else if((data[flag+5]&0xff) == 0x1f){
                        HandlerCanbus.update(28, new int[]{-3});
                    }else {
                        HandlerCanbus.update(28, new int[]{data[flag+5]&0xff});
                    }
                }

                HandlerCanbus.update(42, new int[]{(data[flag+6] >> 7) & 1});//温度制
                // Takes bits 4 to 6, a value from 0 to 7.
                HandlerCanbus.update(44, new int[]{(data[flag+6] >> 4) & 7});//风向
                break;

            case 0x29:
                // Passes byte flag+3 before byte flag+2.
                HandlerCanbus.HandguijNew(data[flag+3],data[flag+2],false,5820);
                break;
        }
    }
    //camera
    private static int mCameraMode = 0;
    /**
     * Preference store keyed by this class's simple name; it holds the saved camera mode under
     * CAMERA_MODE.
     */
    private SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(),
            32);
    /**
     * Publishes the mode on slot 1013 and writes it to the MCU, with value 6 for mode 0 and 5 for
     * any other mode.
     */
    private void setCameraMode(int mode){
        mCameraMode = mode;
        HandlerCanbus.update(1013,new int[]{mCameraMode});
        if(mCameraMode == 0){
            ToolkitDev.writeMcu(0xE3,(byte) 0x83,0x03,1,6,0);
        }else{
            ToolkitDev.writeMcu(0xE3,(byte) 0x83,0x03,1,5,0);
        }
        // Writes the preference only when it differs from the stored value, so restoring a saved
        // mode in in() causes no write.
        if(mSph.get(CAMERA_MODE,0) != mCameraMode){
            mSph.putDelay(CAMERA_MODE,mCameraMode);
        }
    }


    @Override
    public void in()
    {
        // Registrations made here are removed in out().
        EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
        HandlerCanbus.addSecondTick(mSendCartype);
        CANBUS_INFO.mAppShow=null;
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistParonama = 0;
        // Camera mode is handled only for id 0x35, restoring the last saved mode, or 0 if none was
        // saved.
        if(DataCanbus.sCanbusId_H==0x35) {
            mSph.addTick();
            setCameraMode(mSph.get(CAMERA_MODE,0));
        }
        // Advertises climate command 0x43, the only code cmdAirToCanbus acts on.
        CANBUS_INFO.mAirControlSupport = new int[]{0x43};
    }

    @Override
    public void out()
    {
        mSph.removeTick();
        EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
        HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
        HandlerCanbus.removeSecondTick(mSendCartype);
    }


    @Override
    public void cmdAirToCanbus(int[] cmdValues) {
        // Needs both a command code and a value; shorter or null arrays are ignored.
        if(cmdValues==null || cmdValues.length<2){
            return;
        }
        int codeCmd = cmdValues[0];
        switch (codeCmd) {
            case 0x43:
                // Air-direction values 2 to 5 become 1 to 4 in the fifth writeMcu argument; other
                // values send nothing.
                switch (cmdValues[1])
                {
                    case 2://风向0
                        ToolkitDev.writeMcu(0xE3,(byte) 0x83,0x03,1,1,0);
                        break;
                    case 3://风向1
                        ToolkitDev.writeMcu(0xE3,(byte) 0x83,0x03,1,2,0);
                        break;
                    case 4://风向2
                        ToolkitDev.writeMcu(0xE3,(byte) 0x83,0x03,1,3,0);
                        break;
                    case 5://风向3
                        ToolkitDev.writeMcu(0xE3,(byte) 0x83,0x03,1,4,0);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }


    /**
     * Preference key used by mSph for the saved camera mode.
     */
    private static final int CAMERA_MODE = 1;
    @Override
    public void cmd(int cmdCode, int[] ints, float[] floats, String[] strings) throws RemoteException {
        switch (cmdCode) {
            case 1005:
                // Acts only when intsOk accepts ints with one required value.
                if (intsOk(ints, 1)) {
                    ObjApp.getMsgView().msg(LogType.CANBUS, "C_CAMERA_MODE codeCmd = " + ints[0]);
                    // Any value of 1 or less toggles between modes 0 and 1, whatever the value is.
                    if(ints[0] <= 1) {
                        if (mCameraMode == 1) {
                            setCameraMode(0);
                        } else {
                            setCameraMode(1);
                        }
                    }
                    else {
                        // Values 4 to 7 become 1 to 4 in the same MCU frame shape that
                        // cmdAirToCanbus uses, and they do not change mCameraMode.
                        int cmdcam = 0;
                        if(ints[0]==0x04) {
                            cmdcam = 1;
                        }else if(ints[0] == 0x05){
                            cmdcam = 2;
                        }else if(ints[0] == 0x06){
                            cmdcam = 3;
                        }else if(ints[0] == 0x07){
                            cmdcam = 4;
                        }
                        ToolkitDev.writeMcu(0xE3,(byte) 0x83,0x03,1,cmdcam,0);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public ModuleObject get(int cmdCode, int[] ints, float[] floats, String[] strings) throws RemoteException {
        // No data is served through get for this profile.
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int cmdCode, int update) throws RemoteException {
        // Only slots 0 to 97 are replayed, so slots such as 1013 are not sent here.
        if(cmdCode>=0&&cmdCode<U_CNT_MAX)	{
            ModuleCallbackList.update(callback, cmdCode, new int[]{DataCanbus.DATA[cmdCode]});
        }
    }
}
