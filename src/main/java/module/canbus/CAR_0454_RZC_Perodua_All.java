/*
 * Decodes frames from a car CAN adapter into door, trip, fuel, speed, radar, camera and
 * steering-key state, and sends settings and ACC status back to the MCU. in() subscribes to the
 * ACC-on event and declares which car features exist; out() removes that subscription and the ACC
 * tick. onHandle switches on the first byte of each frame and reads data from start+2 onward,
 * pushing values through HandlerCanbus, HandlerMain, ModuleCallbackList and key events. An ACC-on
 * event starts a repeated tick that resends the ACC state and reapplies the saved driver position
 * a few times. cmd forwards app requests to the MCU, and register replays the cached value for any
 * update code below U_CNT_MAX.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.main.ModuleMain;

import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

public class CAR_0454_RZC_Perodua_All extends CanbusBase {


    /**
     * Update codes 98 to 106 used by this class; U_CNT_MAX is the exclusive bound register()
     * checks before indexing DataCanbus.DATA.
     */
    public static final int U_AVERAGE_SPEED = 98;
    public static final int U_DRIVING_TIME = 99;
    public static final int U_DRIVING_MILEAGE = 100;
    public static final int U_CUR_OIL_EXPEND = 101;
    public static final int U_CUR_TRIP_OIL_EXPEND = 102;
    public static final int U_TRIP_OIL_EXPEND = 103;
    public static final int U_CARSET_OIL_UNIT = 104;
    public static final int U_LAST_N_MINUTE_OIL_EXPEND = 105;
    public static final int U_CAR_DRIVER_POSTION = 106;
    public static final int U_CNT_MAX = 107;
    /**
     * Last camera bit seen in a 0x32 frame; static, so it is shared by all instances, and the
     * camera switch happens only when the bit changes.
     */
    private static int isFlagCamera = 0;

    /**
     * Preference key for the driver position; the stored value defaults to 1 when absent.
     */
    private final int CAR_DRIVER_POSTION = 1;
    private static int mCarDriverPostion = 1;
    private SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    /**
     * Last array sent for each of the five trip slots; rows start null and are replaced only when
     * HandlerCanbus.update reports a change.
     */
    private int[][] mTripoilexpend = new int[5][];
    /**
     * Same caching as the trip slots, for fifteen per-minute fuel slots.
     */
    private int[][] mMinuteoilexpend = new int[15][];

    /**
     * CanKey is the last raw key code; TemCanKey is the table row of the key now held, with 255
     * meaning none.
     */
    int CanKey=0;
    int TemCanKey = 255;
    /**
     * Column 0 is the raw key code from a 0x20 frame and column 1 the key event sent; lookup is
     * linear and the first matching row wins.
     */
    int[][] KeyCanKeyTable=new int[][] {
                    { 0x1, 7 },//左方向盘VOL-
                    { 0x2, 8 },//左方向盘VIL+
                    { 0x3, 0x21},//左方向盘 SOURCE
                    { 0x4, 0x20},//左方向盘 OK
                    { 0x7, 2 },//左方向盘 MODE
                    { 0x8, 13 },//左方向盘 FAST BACK
                    { 0x9, 18 },//左方向盘 FAST FORWARD
                    { 0xa, 26 },//左方向盘 VOICE
                    { 0xb, 15 },//左方向盘 MUTE
                    { 0x13, 34 },//左方向盘 MENU
                    { 0x14, 35 },//左方向盘 BAC
                    { 0x15, 6 },//左方向盘 CALL
                    { 0x16, 29},//左方向盘 HMI
                    { 0x81, 7 },//右方向盘VOL-
                    { 0x82, 8 },//右方向盘VIL+
                    { 0x83, 3},//右方向盘 SOURCE
                    { 0x84, 4},//右方向盘 OK
                    { 0x85, 3 },
                    { 0x86, 4 },
                    { 0x87, 0 },
                    { 0x88, 2 },

            };

    @Override
    public void in() {
        EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);

        String[] mShow = {"com.valdetra.canbus"};
        CANBUS_INFO.mAppShow = mShow;

        // Only doors are flagged present; air, outside temperature, car volume, field and EQ are
        // flagged absent.
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 0;
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistAirControl = 0;
        CANBUS_INFO.mExistCarVol = 0;
        CANBUS_INFO.mExistCarField = 0;
        CANBUS_INFO.mExistCarEq = 0;
    }

    /**
     * Recvflag counts the ticks left for CONTROL_CAR_ACCON; handguijReceived, once a 0x7d/8 frame
     * arrives, makes later 0x29 frames ignored.
     */
    int Recvflag=0;
    boolean handguijReceived =false;
    @Override
    public void out() {
        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
        // The tick is removed here so it stops writing to the MCU once the module is out.
        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
    }
    
    @Override
    public void onHandle(byte[] b, int start, int length) {
        switch (b[start]) {
            case 0x30:
                // Everything after the two header bytes becomes the version string, length-2
                // bytes, decoded with the platform default charset.
                HandlerCanbus.canbusVer(new String(b, start + 2, length - 2));
                break;
            case 0x29:
                if(handguijReceived ==false){
                    HandlerCanbus.HandguijNew3(b[start + 2]&0xff,b[start + 3]&0xff,false,500);
                }
                break;
            case 0x24: {//车门开关
                int tmp1 = b[start + 2] & 0xff;
                // Bits 7 and 6 swap between codes 2 and 1 when the driver sits on the right; e.g.
                // tmp1=0x80 with driver on the left gives code 2 = 1 and code 1 = 0.
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(2, new int[]{(tmp1 >> 7) & 1});//主驾
                    HandlerCanbus.update(1, new int[]{(tmp1 >> 6) & 1});//副驾

                } else {
                    HandlerCanbus.update(2, new int[]{(tmp1 >> 6) & 1});//主驾
                    HandlerCanbus.update(1, new int[]{(tmp1 >> 7) & 1});//副驾

                }
                // Bits 5, 4 and 3 go to codes 4, 3 and 5 regardless of driver side.
                HandlerCanbus.update(4, new int[]{(tmp1 >> 5) & 1});//左后排
                HandlerCanbus.update(3, new int[]{(tmp1 >> 4) & 1});//右后排
                HandlerCanbus.update(5, new int[]{(tmp1 >> 3) & 1});//trunk
            }
            break;
            case 0x7d:
                // Byte 2 selects the sub-frame; its data starts at byte 3, and each 1049 update
                // carries an item index followed by a value.
                switch (b[start + 2] & 0xff) {
                    case 6: {
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{12, (b[start + 3] >> 6) & 1}, null, null);//safe
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{3, (b[start + 3] >> 0) & 1}, null, null);//behaelt
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{4, (b[start + 4] >> 0) & 0x0f}, null, null);//sport Mode
                    }
                    break;
                    case 8: {
                        byte d0 = b[start + 3];
                        byte d1 = b[start + 4];

                        HandlerCanbus.HandguijNew(d0, d1,true,540);
                        handguijReceived =true;
                    }
                    break;
                    case 4: {
                        // Byte 7 is the high byte and byte 6 the low; the 0xff00 mask drops sign
                        // extension from the shift, and integer division truncates, e.g. 0x30,0x39
                        // gives 12345, reported as 1234.
                        int drivevalue = ((b[start + 7] << 8) & 0xff00 | b[start + 6] & 0xff) / 10;

                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{5, drivevalue}, null, null);//driving distace
                    }
                    break;
                    case 3: {
                        // Built the same way from bytes 4 and 3, divided by 100; e.g. 0x27,0x10
                        // gives 10000, reported as 100, to both code 1031 and item 1.
                        int speedvalue = ((b[start + 4] << 8) & 0xff00 | b[start + 3] & 0xff) / 100;
                        HandlerCanbus.update(1031, new int[]{speedvalue});//speed
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{1, speedvalue}, null, null);

                    }
                    break;
                    case 1: {
                        // A system property chooses which 360-view helper gets bits 3 and 4 of
                        // byte 3; the whole byte is then also sent as item 11.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {

                            Type1Xp1Data.CanbusRightAndLeft360View((b[start + 3] >> 3) & 1, (b[start + 3] >> 4) & 1, 0);
                        } else {
                            Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((b[start + 3] >> 3) & 1, (b[start + 3] >> 4) & 1, 0);
                        }
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{11, b[start + 3] & 0xff}, null, null);//maxture

                    }
                    break;
                }
                break;

            case 0x1d: {//雷达
                int radarFl = b[start + 2] & 0xff;
                int radarFml = b[start + 3] & 0xff;
                int radarFmr = b[start + 4] & 0xff;
                int radarFr = b[start + 5] & 0xff;
                // All four sensors at zero hides the radar; otherwise it is shown only when a
                // reading differs from the stored one while sHostBackcar is 0, which also starts
                // the radar tick.
                if (radarFl == 0 && radarFml == 0 && radarFmr == 0 && radarFr == 0) {
                    HandlerMain.radar(0);

                } else {
                    if ((Type1Xp1Data.RadarFl != radarFl || Type1Xp1Data.RadarFml != radarFml || Type1Xp1Data.RadarFmr != radarFmr
                            || Type1Xp1Data.RadarFr != radarFr) && DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);

                        Type1Xp1Data.radarnum = 4;
                        HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                    }
                }
                // Stored readings are overwritten only after the comparison above, so each frame
                // is compared with the previous one.
                Type1Xp1Data.RadarFl = radarFl;
                Type1Xp1Data.RadarFml = radarFml;
                Type1Xp1Data.RadarFmr = radarFmr;
                Type1Xp1Data.RadarFr = radarFr;
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance29(b[start + 2] & 0xff));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance29(b[start + 3] & 0xff));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance29(b[start + 4] & 0xff));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance29(b[start + 5] & 0xff));
            }
            break;
            case 0x1e: {
                // Rear readings are only converted and forwarded; showing or hiding the radar
                // depends on 0x1d frames alone.
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance29(b[start + 2] & 0xff));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance29(b[start + 3] & 0xff));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance29(b[start + 4] & 0xff));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance29(b[start + 5] & 0xff));
            }
            break;
            case 0x20:{//方向盘按键

                // Byte 2 is the key code and byte 3 the state, 1 for press and 0 for release; key
                // code 0 is absent from the table, so TemCanKey keeps the held row.
                CanKey = b[start + 2] & 0xff;
                int i;
                for(i = 0; i < KeyCanKeyTable.length; i++){
                    if(CanKey == KeyCanKeyTable[i][0]){
                        if (CanKey != 0x00) {
                            TemCanKey = i;
                        }
                        break;
                    }
                }

                // On press the matching event is sent with 0 and the break leaves the switch; e.g.
                // 0x15 matches row 11 and sends key 6.
                if((b[start + 3] & 0xff) == 0x1){
                    if(i < KeyCanKeyTable.length){

                        HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                        break;
                    }
                }
                // On release the row saved at press is used, so a release frame carrying key code
                // 0 still ends the held key, e.g. sending key 6 with 1, and the row is then
                // cleared.
                if((b[start + 3] & 0xff) == 0x0){
                    if(TemCanKey < KeyCanKeyTable.length && TemCanKey != 255){

                        HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                    }
                    TemCanKey = 255;
                }
            }
            break;

            case 0x21: {//平均车速 行驶里程 行驶时间
                // Byte 8 becomes the top byte of average speed and mileage but not of driving
                // time; e.g. byte 8 = 1 with bytes 2-3 = 0x00,0x64 gives 0x01000064.
                int tmp1 = b[start + 8] & 0xff;
                tmp1 = tmp1 << 24;
                HandlerCanbus.update(
                        U_AVERAGE_SPEED,
                        new int[]{
                                (b[start + 2] & 0xff) << 8 | b[start + 3] & 0xff | tmp1
                        }
                );
                HandlerCanbus.update(
                        U_DRIVING_TIME,
                        new int[]{
                                (b[start + 4] & 0xff) << 8 | b[start + 5] & 0xff
                        }
                );
                HandlerCanbus.update(
                        U_DRIVING_MILEAGE,
                        new int[]{
                                (b[start + 6] & 0xff) << 8 | b[start + 7] & 0xff | tmp1
                        }
                );
            }
            break;
            case 0x22: {//瞬时油耗
                int tmp1 = b[start + 2] & 0xff;
                tmp1 = tmp1 << 24;
                int tmp2 = (b[start + 3] & 0xff) << 8 | b[start + 4] & 0xff;
                // 0xFFFF becomes 0 before the unit byte is packed in; byte 2 is also sent alone as
                // the oil unit.
                if (tmp2 == 65535) tmp2 = 0;
                HandlerCanbus.update(U_CUR_OIL_EXPEND, new int[]{tmp2 | tmp1});
                HandlerCanbus.update(U_CARSET_OIL_UNIT, new int[]{b[start + 2] & 0xff});
            }
            break;
            case 0x23: {//当前平均油耗
                int tmp1 = b[start + 2] & 0xff;
                tmp1 = tmp1 << 24;
                int tmp2 = (b[start + 3] & 0xff) << 8 | b[start + 4] & 0xff;
                if (tmp2 == 65535) tmp2 = 0;
                HandlerCanbus.update(
                        U_CUR_TRIP_OIL_EXPEND,
                        new int[]{
                                tmp2 | tmp1
                        }
                );

                // Five big-endian pairs from bytes 5 to 14, each sent as [slot, value with the
                // unit byte on top].
                for (int i_23 = 0; i_23 < 5; i_23++) {
                    int[] i_int_23 = new int[2];
                    i_int_23[0] = i_23;
                    int tmp3 = (b[start + (i_23 * 2) + 5] & 0xff) << 8 | b[start + (i_23 * 2) + 6] & 0xff;
                    i_int_23[1] = tmp3 | tmp1;
                    // The previous array is passed for comparison, and the cache keeps the new one
                    // only when update returns true.
                    if (HandlerCanbus.update(U_TRIP_OIL_EXPEND, i_int_23, mTripoilexpend[i_23])) {
                        mTripoilexpend[i_23] = i_int_23;
                    }
                }
            }
            break;
            case 0x27: {//最近15分钟油耗
                int tmp1 = b[start + 2] & 0xff;
                tmp1 = tmp1 << 24;
                // Fifteen big-endian pairs from bytes 3 to 32, packed and cached the same way as
                // the trip slots.
                for (int i_32 = 0; i_32 < 15; i_32++) {
                    int[] i_int_23 = new int[2];
                    i_int_23[0] = i_32;
                    int tmp3 = (b[start + (i_32 * 2) + 3] & 0xff) << 8 | b[start + (i_32 * 2) + 4] & 0xff;
                    i_int_23[1] = tmp3 | tmp1;
                    if (HandlerCanbus.update(U_LAST_N_MINUTE_OIL_EXPEND, i_int_23, mMinuteoilexpend[i_32])) {
                        mMinuteoilexpend[i_32] = i_int_23;
                    }
                }

            }
            break;

            case 0x32: {//摄像头开关
                // Acts only when bit 3 of byte 2 changes; with 360 support it toggles option
                // 0x20000, otherwise it drives the reverse camera directly.
                byte x = b[start + 2];
                if (isFlagCamera != ((x >> 3) & 1)) {
                    isFlagCamera = ((x >> 3) & 1);
                    if (HandlerCanbus.has360()) {
                        if (isFlagCamera == 1) {
                            ModuleMain.getInstance().turnOptions(0x20000, true);
                        } else {
                            ModuleMain.getInstance().turnOptions(0x20000, false);
                        }
                    } else {
                        if (isFlagCamera == 1) {
                            HandlerCanbus.ArmBackCar(1);
                        } else {
                            HandlerCanbus.ArmBackCar(0);
                        }
                    }
                }
            }
            break;


        }
    }

    /**
     * Runs on the ACC event; starts the tick and arms it for four sends.
     */
    Runnable mAccOnOff = new Runnable() {

        @Override
        public void run() {
            HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
            Recvflag = 5;
        }
    };
    Runnable CONTROL_CAR_ACCON = new Runnable() {

        @Override
        public void run() {
            // With Recvflag at 5 the sends happen at 4, 3, 2 and 1; at 0 the tick removes itself.
            Recvflag--;
            if (Recvflag > 0) {
                // Reports the current ACC state; when ACC is on, the saved driver position,
                // default 1, is reapplied on each send.
                ToolkitDev.writeMcu(0xe3, 0x81, (byte) 1, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
                    setCarDriverPostion(mSph.get(CAR_DRIVER_POSTION, 1));
                }
            } else {
                HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
                Recvflag = 6;
            }
        }
    };

    /**
     * Type and value are cast to bytes in a two-byte 0x83 frame.
     */
    private void sendSettingCmd(int type, int val) {
        ToolkitDev.writeMcu(0xe3, (byte) 0x83, (byte) 2, (byte) type, (byte) val);
    }

    /**
     * Updates the UI code, sends item 57, and persists with putDelay only when the stored value
     * differs.
     */
    private void setCarDriverPostion(int val) {
        HandlerCanbus.update(U_CAR_DRIVER_POSTION, new int[]{val});
        mCarDriverPostion = val;
        ToolkitDev.writeMcu(0xe3, 0x83, (byte) 2,
                57,
                mCarDriverPostion);
        if (mSph.get(CAR_DRIVER_POSTION, 1) != mCarDriverPostion) {
            mSph.putDelay(CAR_DRIVER_POSTION, mCarDriverPostion);
        }
    }

    @Override
    public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
        switch (cmdCode) {
            // ints must hold at least an item and a value; item 57 goes through
            // setCarDriverPostion so it is also cached and saved, while other items are written
            // directly.
            case 0:// 发送mcu数据
                switch (ints[0]) {
                    case 57:
                        setCarDriverPostion(ints[1]);
                        break;
                    default:
                        ToolkitDev.writeMcu(0xe3, 0x83, (byte) 2, ints[0], ints[1]);
                        break;
                }
                break;

            // Commands 8, 9 and 10 each send their own code as the type with value 0.
            case 8:
                sendSettingCmd(8, 0);
                break;
            case 9:
                sendSettingCmd(9, 0);
                break;
            case 10:
                sendSettingCmd(10, 0);
                break;
        }
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
        // Returns null for every code.
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
        // Codes outside 0 to 106 receive no initial value.
        if (updateCode >= 0 && updateCode < U_CNT_MAX) {// canbus监听的公共状态值
            ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
        }
    }
}
