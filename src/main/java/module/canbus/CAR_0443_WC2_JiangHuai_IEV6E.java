/*
 * Decodes frames from a CAN adapter and publishes what they carry, then sends commands and clock
 * updates back to the MCU. onHandle switches on the frame type byte at ofset+1 and reads the
 * payload from ofset+2. It stores most values in numbered slots through HandlerCanbus.update, and
 * feeds keys, radar, reverse state and outside temperature to HandlerAnalysis, HandlerMain and
 * Type1Xp1Data. Going out, cmd turns numbered UI commands into ToolkitDev.writeMcu frames,
 * mSendTime pushes hour and minute on a second tick, and after ACC on CONTROL_CAR_ACCON repeats a
 * command chosen by DataCanbus.sCanbusId. in() registers the tick and the ACC listener and out()
 * removes them, so the two calls must be paired. TemCanKey, TemCanKey2, turnvalue and turnvalue2
 * carry state from one frame to the next, so the order in which frames arrive matters.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.ObjApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0443_WC2_JiangHuai_IEV6E extends CanbusBase {

    /**
     * Holds the raw key code from the last 0x11 frame. The table below is scanned from the top and
     * the first matching row wins; codes 11 and 12 both map to event 2.
     */
    int CanKey = 0;
    // {CAN key code, key event}
    int[][] KeyCanKeyTable = {
            {1, 7},
            {2, 8},
            {3, 12},
            {5, 18},
            {6, 26},
            {8, 3},
            {9, 4},
            {11, 2},
            {12, 2},
    };
    /**
     * Tire slots are offsets from 98: temperatures take 99..102, pressures 103..106, temperature
     * warnings 107..110 and the system warning 111.
     */
    public static final int U_TIRE_BEGIN = 98;
    public static final int U_TEMP_FL = U_TIRE_BEGIN + 1;
    public static final int U_TEMP_FR = U_TIRE_BEGIN + 2;
    public static final int U_TEMP_RL = U_TIRE_BEGIN + 3;
    public static final int U_TEMP_RR = U_TIRE_BEGIN + 4;

    public static final int U_PRESSURE_FL = U_TIRE_BEGIN + 5;
    public static final int U_PRESSURE_FR = U_TIRE_BEGIN + 6;
    public static final int U_PRESSURE_RL = U_TIRE_BEGIN + 7;
    public static final int U_PRESSURE_RR = U_TIRE_BEGIN + 8;

    public static final int U_TEMP_WARN_FLW = U_TIRE_BEGIN + 9;
    public static final int U_TEMP_WARN_FRW = U_TIRE_BEGIN + 10;
    public static final int U_TEMP_WARN_RLW = U_TIRE_BEGIN + 11;
    public static final int U_TEMP_WARN_RRW = U_TIRE_BEGIN + 12;

    public static final int U_SYSTEM_UNWORK_WARN = U_TIRE_BEGIN + 13;

    /**
     * Equals 112 and closes the tire block. The vehicle values that follow take 113..125, so the
     * hard-coded U_CARSET numbers continue from 126 without a gap.
     */
    public static final int U_TEMP_END= U_TIRE_BEGIN + 14;

    public static final int U_CAR_DRIVE_MODE = U_TEMP_END + 1;       //驾驶模式
    public static final int U_CAR_GEAR = U_TEMP_END + 2;       //档位
    public static final int U_CAR_CURRENT = U_TEMP_END + 3;
    public static final int U_CAR_VOLTAGE = U_TEMP_END + 4;
    public static final int U_CAR_MILEAGE = U_TEMP_END + 5;
    public static final int U_CAR_REMAIN_MILEAGE = U_TEMP_END + 6;
    public static final int U_CAR_ELECTRICITY = U_TEMP_END + 7;
    public static final int U_CAR_ENERGY_FLOW = U_TEMP_END + 8;
    public static final int U_CAR_ENERGY_AVG = U_TEMP_END + 9;
    public static final int U_CAR_ENERGY_CUR = U_TEMP_END + 10;
    public static final int U_CAR_ENERGY_AIR = U_TEMP_END + 11;
    public static final int U_CAR_ENERGY_RECYCLE = U_TEMP_END + 12;
    public static final int U_CAR_ENERGY_DRIVE = U_TEMP_END + 13;

    /**
     * Each name gives the frame type, the payload byte and the bit range. For example, D87_D5_B74
     * is bits 7..4 of payload byte 5, which onHandle reads at ofset+7 because payload byte n sits
     * at ofset+2+n.
     */
    public static final int U_CARSET_D87_D5_B74 = 126;
    public static final int U_CARSET_D87_D5_B30 = 127;
    public static final int U_CARSET_D87_D6_B70 = 128;
    public static final int U_CARSET_D87_D7_B70 = 129;
    public static final int U_CARSET_DE8_D0_B74 = 130;
    public static final int U_CARSET_DE8_D0_B32 = 131;
    public static final int U_CARSET_DE8_D1_B70 = 132;
    public static final int U_CARSET_D87_D0_B75 = 133;
    public static final int U_CARSET_D87_D0_B42 = 134;
    public static final int U_CARSET_D87_D0_B10 = 135;
    public static final int U_CARSET_D87_D1_B7 = 136;
    public static final int U_CARSET_D87_D1_B65 = 137;
    public static final int U_CARSET_D87_D1_B4 = 138;
    public static final int U_CARSET_D87_D1_B3 = 139;
    public static final int U_CARSET_D87_D1_B2 = 140;
    public static final int U_CARSET_D87_D1_B1 = 141;
    public static final int U_CARSET_D87_D1_B0 = 142;
    public static final int U_CARSET_D87_D2_B74 = 143;
    public static final int U_CARSET_D87_D2_B3 = 144;
    public static final int U_CARSET_D87_D2_B2 = 145;
    public static final int U_CARSET_D87_D2_B1 = 146;
    public static final int U_CARSET_D87_D2_B0 = 147;
    public static final int U_CARSET_D87_D3_B7 = 148;
    public static final int U_CARSET_D87_D3_B6 = 149;
    public static final int U_CARSET_D87_D3_B5 = 150;
    public static final int U_CARSET_D87_D3_B4 = 151;

    /**
     * Comes to 152, the same exclusive upper bound that register checks before it reads
     * DataCanbus.DATA.
     */
    public static final int U_CNT_MAX = U_CARSET_D87_D3_B4 +1;

    /**
     * Key code from the last 0x21 frame. It is matched against KeyCanKeyTable2 the same way CanKey
     * is matched against KeyCanKeyTable.
     */
    int CanKey2;
    // {CAN key code, key event}
    int[][] KeyCanKeyTable2 =
            {
                    {1,0},
                    {2,3},
                    {3,4},
                    {6,6},
                    {9,12},
                    {32,1},
                    {36,54},
                    {37,1},
                    {40,18},
                    {47,9},
                    {51,21},
                    {55,55},
                    {57,25},
            };
    /**
     * No case checks count against the bytes it reads, so each frame must be long enough for its
     * case. For example, 0x3E reads up to ofset+13. Only 0xF0 uses count.
     */
    @Override
    public void onHandle(byte[] datas, int ofset, int count) {

        switch (datas[ofset+1]) {//判断信号
            case (byte) 0x87: {
                // Worked example: payload byte 0xA4 (1010 0100) gives 5 for bits 7..5, 1 for bits
                // 4..2 and 0 for bits 1..0.
                HandlerCanbus.update(U_CARSET_D87_D0_B75, new int[]{(datas[ofset + 2] >> 5) & 0x07});
                HandlerCanbus.update(U_CARSET_D87_D0_B42, new int[]{(datas[ofset + 2] >> 2) & 0x07});
                HandlerCanbus.update(U_CARSET_D87_D0_B10, new int[]{(datas[ofset + 2] >> 0) & 0x03});
                HandlerCanbus.update(U_CARSET_D87_D1_B7, new int[]{(datas[ofset + 3] >> 7) & 0x01});
                HandlerCanbus.update(U_CARSET_D87_D1_B65, new int[]{(datas[ofset + 3] >> 5) & 0x03});
                HandlerCanbus.update(U_CARSET_D87_D1_B4, new int[]{(datas[ofset + 3] >> 4) & 0x01});
                HandlerCanbus.update(U_CARSET_D87_D1_B3, new int[]{(datas[ofset + 3] >> 3) & 0x01});
                HandlerCanbus.update(U_CARSET_D87_D1_B2, new int[]{(datas[ofset + 3] >> 2) & 0x01});
                HandlerCanbus.update(U_CARSET_D87_D1_B1, new int[]{(datas[ofset + 3] >> 1) & 0x01});
                HandlerCanbus.update(U_CARSET_D87_D1_B0, new int[]{(datas[ofset + 3] >> 0) & 0x01});
                HandlerCanbus.update(U_CARSET_D87_D2_B74, new int[]{(datas[ofset + 4] >> 4) & 0x0f});
                HandlerCanbus.update(U_CARSET_D87_D2_B3, new int[]{(datas[ofset + 4] >> 3) & 0x01});
                HandlerCanbus.update(U_CARSET_D87_D2_B2, new int[]{(datas[ofset + 4] >> 2) & 0x01});
                HandlerCanbus.update(U_CARSET_D87_D2_B1, new int[]{(datas[ofset + 4] >> 1) & 0x01});
                HandlerCanbus.update(U_CARSET_D87_D2_B0, new int[]{(datas[ofset + 4] >> 0) & 0x01});
                HandlerCanbus.update(U_CARSET_D87_D3_B7, new int[]{(datas[ofset + 5] >> 7) & 0x01});
                HandlerCanbus.update(U_CARSET_D87_D3_B6, new int[]{(datas[ofset + 5] >> 6) & 0x01});
                HandlerCanbus.update(U_CARSET_D87_D3_B5, new int[]{(datas[ofset + 5] >> 5) & 0x01});
                HandlerCanbus.update(U_CARSET_D87_D3_B4, new int[]{(datas[ofset + 5] >> 4) & 0x01});
                HandlerCanbus.update(U_CARSET_D87_D5_B74, new int[]{(datas[ofset + 7] >> 4) & 0x0f});
                HandlerCanbus.update(U_CARSET_D87_D5_B30, new int[]{(datas[ofset + 7] >> 0) & 0x0f});
                // Whole bytes are masked with 0xff so that a byte such as 0xC8 is published as 200
                // rather than the sign-extended -56.
                HandlerCanbus.update(U_CARSET_D87_D6_B70, new int[]{datas[ofset + 8] & 0xff});
                HandlerCanbus.update(U_CARSET_D87_D7_B70, new int[]{datas[ofset + 9] & 0xff});
            }
            break;
            case (byte) 0xE8: {
                HandlerCanbus.update(U_CARSET_DE8_D0_B74, new int[]{(datas[ofset + 2] >> 4) & 0x0f});
                HandlerCanbus.update(U_CARSET_DE8_D0_B32, new int[]{(datas[ofset + 2] >> 2) & 0x03});
                HandlerCanbus.update(U_CARSET_DE8_D1_B70, new int[]{(datas[ofset + 3] >> 0) & 0xff});
                // bytes 4..8 all zero: back car off
                if (datas[ofset + 4] == 0 && datas[ofset + 5] == 0 && datas[ofset + 6] == 0
                        && datas[ofset + 7] == 0 && datas[ofset + 8] == 0) {
                    // The three settings values above are published first, then ArmBackCar gets 0
                    // when bytes 4..8 are all zero and 1 otherwise.
                    HandlerCanbus.ArmBackCar(0);
                } else {
                    HandlerCanbus.ArmBackCar(1);
                }
            }
            break;
            case (byte) 0xF0:
                // The string takes count-2 bytes starting at ofset+2 and uses the platform default
                // charset, so count must include the type byte and the byte before it.
                HandlerCanbus.canbusVer(new String(datas, ofset + 2, count-2));
                break;
            case 0x11: {
                byte B0 = datas[ofset + 4];
                byte B1 = datas[ofset + 5];

                // Masking turns a byte such as 0xF0 into 240 rather than -16 before it is compared
                // with the table.
                CanKey = B0 & 0xff;
                int i = 0;
                // If the code is not in the table, the loop leaves i equal to the table length.
                // The state-1 branch then sends nothing and TemCanKey is left unchanged.
                for (i = 0; i < KeyCanKeyTable.length; i++) {
                    if (CanKey == KeyCanKeyTable[i][0]) {
                        if (CanKey != 0) {
                            // Remembers the matched row so that the closing event on state 0 uses
                            // this key even if the state-0 frame carries another code.
                            TemCanKey = i;
                        }
                        break;
                    }
                }
                // State byte 1 sends the mapped event with flag 0, and only for a code that was
                // found in the table.
                if ((B1 & 0xff) == 1)
                {
                    if (i < KeyCanKeyTable.length)
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                } else if ((B1 & 0xff) == 0)
                {
                    // State byte 0 sends flag 1 for the remembered row. TemCanKey is then reset to
                    // 0xFF, so a repeated state-0 frame sends nothing.
                    if ((TemCanKey < KeyCanKeyTable.length) && (TemCanKey != 255))
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                    TemCanKey = 0xFF;
                }
                // Passes the bytes at ofset+9 and ofset+8 in that order, together with the fixed
                // arguments true and 540.
                HandlerCanbus.HandguijNew(datas[ofset + 9], datas[ofset + 8], true, 540);
            }
            break;

            case (byte) 0x12: {
                byte B2 = datas[ofset + 4];
                // Bits 7 and 6 go to slots 1 and 2 when sDriverOnRight is 0 and are swapped
                // otherwise. Slots 3, 4 and 5 always take bits 5, 4 and 3.
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(1,
                            new int[] {(B2 >> 7) & 0x01 });
                    HandlerCanbus.update(2,
                            new int[] { (B2 >> 6) & 0x01 });
                } else {
                    HandlerCanbus.update(1,
                            new int[] {(B2 >> 6) & 0x01 });
                    HandlerCanbus.update(2,
                            new int[] { (B2 >> 7) & 0x01 });
                }
                HandlerCanbus.update(3, new int[] { (B2 >> 5) & 0x01 });

                HandlerCanbus.update(4, new int[] { (B2 >> 4) & 0x01 });

                HandlerCanbus.update(5, new int[] { (B2>>3 ) & 0x01 });

                // Drive mode and gear are published as unsigned whole bytes, with no further
                // decoding.
                HandlerCanbus.update(U_CAR_DRIVE_MODE,new int[]{datas[ofset + 2]& 0xFF});//驾驶模式
                HandlerCanbus.update(U_CAR_GEAR,new int[]{datas[ofset + 3]& 0xFF});//档位

            }
            break;

            case  0x1a:{
                // Bit 1 of the first payload byte gates this block. When the bit is clear, the
                // byte at ofset+4 is ignored.
                if(((datas[ofset+2]>>1) &0x01) ==1){
                    byte data4=datas[ofset+4];
                    int Right=((data4>>0)&0x01)<<3 &0x08;
                    int Left=((data4>>1)&0x01)<<4&0x10;
                    int Led=(DataMain.sLamplet<<6)&0x40;
                    // Worked example: Right 1, Left 0 and sLamplet 1 give 0x08 | 0x40 = 0x48. Only
                    // the lowest bit of sLamplet survives the 0x40 mask.
                    int AllByte= Right| Left | Led;
                    ModuleCallbackList.update(DataCanbus.MCLS, 1049,new int[]{11,AllByte},null,null);
                    // The same two raw bits also go to the 360-view handler, with a fixed third
                    // argument of 0.
                    Type1Xp1Data.WCCanbusRightAndLeft360View((data4>>0)&0x01,(data4>>1)&0x01,0);
                }
                // Bit 5 of the first payload byte gates the reverse update. When the bit is set,
                // ArmBackCar takes bit 1 of the byte at ofset+3.
                if(((datas[ofset+2]>>5) &0x01) ==1){
                    HandlerCanbus.ArmBackCar(((datas[ofset+3]>>1) &0x01));
                }
            }
            break;
            case  0x3F:{
                HandlerCanbus.update(U_CAR_CURRENT,new int[] {(datas[ofset+2] & 0xff)}); // 电流

                // Big-endian 16-bit value: the bytes 0x01 and 0x2C give 0x012C = 300.
                HandlerCanbus.update(U_CAR_VOLTAGE,new int[] {((datas[ofset+3] << 8 & 0x00ff00) | datas[ofset+4]& 0xff) & 0xffff}); // 电压
            }
            break;
            case  0x3E:{
                // Big-endian 24-bit mileage: 0x00, 0x10, 0x00 give 4096. The remaining-range value
                // that follows is a 16-bit value built the same way from the bytes at ofset+5 and
                // ofset+6.
                HandlerCanbus.update(U_CAR_MILEAGE,new int[] {((datas[ofset+2] << 16 & 0xff0000)
                        | (datas[ofset+3] << 8 & 0x00ff00) | datas[ofset+4] & 0xff) & 0xffffff});
                HandlerCanbus.update(U_CAR_REMAIN_MILEAGE,new int[] {((datas[ofset+5] << 8 & 0x00ff00) | datas[ofset+6]& 0xff) & 0xffff});
                HandlerCanbus.update(U_CAR_ELECTRICITY,new int[] {datas[ofset+7] & 0xff});
                HandlerCanbus.update(U_CAR_ENERGY_FLOW,new int[] {datas[ofset+8] & 0xff});
                HandlerCanbus.update(U_CAR_ENERGY_AVG,new int[] {datas[ofset+9] & 0xff});
                HandlerCanbus.update(U_CAR_ENERGY_CUR,new int[] {datas[ofset+10] & 0xff});
                HandlerCanbus.update(U_CAR_ENERGY_AIR,new int[] {datas[ofset+11] & 0xff});
                HandlerCanbus.update(U_CAR_ENERGY_RECYCLE,new int[] {datas[ofset+12] & 0xff});
                HandlerCanbus.update(U_CAR_ENERGY_DRIVE,new int[] {datas[ofset+13] & 0xff});
            }
            break;
            case  0x49:{
                // The four wheel warnings are read from alternate bytes, ofset+3, +5, +7 and +9.
                // The bytes between them are not read here.
                HandlerCanbus.update(U_SYSTEM_UNWORK_WARN,new int[]{(datas[ofset + 2] & 0xff)}); // 系统不工作提示
                HandlerCanbus.update(U_TEMP_WARN_FLW,new int[]{(datas[ofset + 3] & 0xff)}); // 驾驶前轮胎温度报警
                HandlerCanbus.update(U_TEMP_WARN_FRW,new int[]{(datas[ofset + 5] & 0xff)}); // 乘客前轮胎温度报警
                HandlerCanbus.update(U_TEMP_WARN_RLW,new int[]{(datas[ofset + 7] & 0xff)}); // 驾驶后轮胎温度报警
                HandlerCanbus.update(U_TEMP_WARN_RRW,new int[]{(datas[ofset + 9] & 0xff)}); // 乘客后轮胎温度报警
            }
            break;
            case  0x48:{//0x48
                HandlerCanbus.update(U_TEMP_FL,new int[]{(datas[ofset + 2] & 0xff)}); // 前左轮胎
                HandlerCanbus.update(U_TEMP_FR,new int[]{(datas[ofset + 3] & 0xff)}); // 前右轮胎
                HandlerCanbus.update(U_TEMP_RL,new int[]{(datas[ofset + 4] & 0xff)}); // 后左轮胎
                HandlerCanbus.update(U_TEMP_RR,new int[]{(datas[ofset + 5] & 0xff)}); // 后右轮胎
                HandlerCanbus.update(U_PRESSURE_FL,new int[]{(datas[ofset + 6] & 0xff)}); // 前左胎压
                HandlerCanbus.update(U_PRESSURE_FR,new int[]{(datas[ofset + 7] & 0xff)}); // 前右胎压
                HandlerCanbus.update(U_PRESSURE_RL,new int[]{(datas[ofset + 8] & 0xff)}); // 后左胎压
                HandlerCanbus.update(U_PRESSURE_RR,new int[]{(datas[ofset + 9] & 0xff)}); // 后右胎压

            }
            break;
            case  0x41:{//0x41
                int data0 = (datas[ofset+2] & 0xff);
                // The outer rear sensors go through CarGetRadarDistance4, while the two middle
                // rear sensors are passed on as raw bytes.
                int canValue = CarGetRadarDistance4(data0);
                HandlerMain.radarRl(canValue);
                HandlerMain.radarRml(datas[ofset+3] & 0xff);
                HandlerMain.radarRmr(datas[ofset+4] & 0xff);
                canValue = CarGetRadarDistance4(datas[ofset+5] & 0xff);
                HandlerMain.radarRr(canValue);
                int fl = datas[ofset + 6] & 0xFF;
                int fml = datas[ofset + 7] & 0xFF;
                int fmr = datas[ofset + 8] & 0xFF;
                int fr = datas[ofset + 9] & 0xFF;
                // Raw front values are cached in Type1Xp1Data. When they are unchanged, the radar
                // view is not raised again and no tick is added.
                if ((Type1Xp1Data.RadarFl != fl) || (Type1Xp1Data.RadarFml != fml) ||
                        (Type1Xp1Data.RadarFmr != fmr) || (Type1Xp1Data.RadarFr != fr)) {
                    Type1Xp1Data.RadarFl = fl;
                    Type1Xp1Data.RadarFml = fml;
                    Type1Xp1Data.RadarFmr = fmr;
                    Type1Xp1Data.RadarFr = fr;
                    // Raises the radar view only when DataMain.sHostBackcar is 0, then schedules
                    // CONTROL_CAR_RADAR on the one-second tick.
                    if (DataMain.sHostBackcar == 0) {//非倒车
                        HandlerMain.radar(1);
                        Type1Xp1Data.radarnum = 4;
                        HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                    }
                }
                // The cache above holds raw bytes, but the outer front values sent here go through
                // the distance mapping, for example raw 3 becomes 7.
                canValue = CarGetRadarDistance4(datas[ofset+6] & 0xff);
                HandlerMain.radarFl(canValue);
                HandlerMain.radarFml(datas[ofset+7] & 0xff);
                HandlerMain.radarFmr(datas[ofset+8] & 0xff);
                canValue = CarGetRadarDistance4(datas[ofset+9] & 0xff);
                HandlerMain.radarFr(canValue);
            }
            break;
            case 0x31: {
                byte B0 = datas[ofset + 2];
                byte B1 = datas[ofset + 3];
                byte B2 = datas[ofset + 4];
                byte B4 = datas[ofset + 6];
                byte B5 = datas[ofset + 7];
                byte B6 = datas[ofset + 8];
                byte B7 = datas[ofset + 9];

                // Each slot takes a single bit or a 2-bit field. The byte at ofset+5 is not read.
                HandlerCanbus.update(10, new int[]{(B0>>6)&1});
                HandlerCanbus.update(62, new int[]{(B0>>2)&1});
                HandlerCanbus.update(11, new int[]{(B0>>0)&3});
                HandlerCanbus.update(12, new int[]{(B1>>4)&1});
                HandlerCanbus.update(13, new int[]{(B1>>3)&1});
                HandlerCanbus.update(16, new int[]{(B2>>5)&1});
                HandlerCanbus.update(65, new int[]{(B2>>4)&1});
                HandlerCanbus.update(30, new int[]{(B2>>2)&3});
                HandlerCanbus.update(29, new int[]{(B2>>0)&3});

                int Auto = 0, Head = 0, Foot = 0, Win = 0;


                // Only the listed mode values set any flag. Values such as 0, 2 and 7..0xA, and
                // any value outside 0..0xF, leave all four at 0. For example, 0x0E sets Win, Head
                // and Foot.
                switch (B4) {
                    case 0x0:
                        break;
                    case 0x1:
                        Auto = 1;
                        break;
                    case 0x2:
                        break;
                    case 0x3:
                        Foot = 1;
                        break;
                    case 0x4:
                        break;
                    case 0x5:
                        Head = 1;
                        Foot = 1;
                        break;
                    case 0x6:
                        Head = 1;
                        break;
                    case 0x7:
                        break;
                    case 0x8:
                        break;
                    case 0x9:
                        break;
                    case 0xA:
                        break;

                    case 0xB:
                        Win = 1;
                        break;
                    case 0x0C:
                        Win = 1;
                        Foot = 1;
                        break;
                    case 0xD:
                        Win = 1;
                        Head = 1;
                        break;
                    case 0xE:
                        Win = 1;
                        Head = 1;
                        Foot = 1;
                        break;
                    case 0x0F:
                        break;
                    default:
                        break;
                }

                // All four flags are published on every 0x31 frame, so a mode that sets no flag
                // clears the earlier ones.
                HandlerCanbus.update(49,
                        new int[] { Auto });
                HandlerCanbus.update(19,
                        new int[] { Head });
                HandlerCanbus.update(20,
                        new int[] { Foot });
                HandlerCanbus.update(18,
                        new int[] { Win });

                HandlerCanbus.update(21,
                        new int[] {B5 & 0xff});

                // When the persist.fyt.reversetemp property is true, the bytes at ofset+8 and
                // ofset+9 are swapped before the inside and outside values are read.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp",false)){
                    B6 = datas[ofset + 9];
                    B7 = datas[ofset + 8];
                }
                // 0xFE and 0xFF are reported as -2 and -3
                int inCarTempVal = B6 & 0xff;
                if (inCarTempVal == 0xFE) {
                    HandlerCanbus.update(27, new int[] { -2 });
                } else if(inCarTempVal == 0xFF){
                    HandlerCanbus.update(27, new int[] { -3 });
                }else{
                    HandlerCanbus.update(27, new int[] { inCarTempVal });
                }

                int outCarTempVal = B7 & 0xff;
                if (outCarTempVal== 0xFE) {
                    HandlerCanbus.update(28, new int[] { -2 });
                } else if(outCarTempVal == 0xFF){
                    HandlerCanbus.update(28, new int[] { -3 });
                }else {
                    HandlerCanbus.update(28, new int[] { outCarTempVal });
                }

                 // The byte at ofset+13 is scaled by 5 and offset by 600. For example, 0x28 (40)
                 // gives 40*5+600 = 800. The %256 leaves a masked byte unchanged.
                 int iOutCarTemp = (datas[ofset+13] & 0xFF) % 256 * 5 + 600;
                HandlerMain.tempOut(iOutCarTemp);

            }
            break;

            case 0x22: {
                int key = datas[ofset + 2] & 0xff;
                // keyState is not masked, so bytes of 0x80 and above read as negative values when
                // they are compared with turnvalue.
                int keyState = datas[ofset + 3];

                switch(key){
                    case 1:

                        // Sends one flag-0 event per step of the difference and then a single
                        // flag-1 event. For example, turnvalue 3 and keyState 5 give two
                        // keyEvent(7,0) calls and then keyEvent(7,1).
                        if(keyState != this.turnvalue){

                            if (keyState > this.turnvalue) {

                                for (int i = 0; i < (keyState - this.turnvalue); i++) {
                                    HandlerAnalysis.keyEvent(7, 0);
                                }
                                HandlerAnalysis.keyEvent(7, 1);

                            } else if (keyState < this.turnvalue) {

                                for (int i = 0; i < (this.turnvalue - keyState); i++) {
                                    HandlerAnalysis.keyEvent(8, 0);
                                }
                                HandlerAnalysis.keyEvent(8, 1);
                            }
                            // Storing the new count makes the next frame send only the change from
                            // this one. An unchanged count sends nothing.
                            this.turnvalue = keyState;
                        }

                        break;

                    case 2:
                    case 3:

                        // Keys 2 and 3 share turnvalue2, so steps from either one are counted
                        // against the same baseline.
                        if(keyState != this.turnvalue2){

                            if (keyState > this.turnvalue2) {

                                for (int i = 0; i < (keyState - this.turnvalue2); i++) {
                                    HandlerAnalysis.keyEvent(31, 0);
                                }
                                HandlerAnalysis.keyEvent(31, 1);

                            } else if (keyState < this.turnvalue2) {

                                for (int i = 0; i < (this.turnvalue2 - keyState); i++) {
                                    HandlerAnalysis.keyEvent(30, 0);
                                }
                                HandlerAnalysis.keyEvent(30, 1);
                            }
                            this.turnvalue2 = keyState;
                        }

                        break;
                    default:

                        break;

                }


            }
            break;
            case 0x21: {
                // Works like the 0x11 case, but the code is at ofset+2 and the state at ofset+3,
                // it uses KeyCanKeyTable2 and TemCanKey2, and there is no trailing HandguijNew
                // call.
                CanKey2 = datas[ofset + 2] & 0xff;
                byte B1 = datas[ofset + 3];

                int i = 0;
                for (i = 0; i < KeyCanKeyTable2.length; i++) {
                    if (CanKey2 == KeyCanKeyTable2[i][0]) {
                        if (CanKey2 != 0) {
                            TemCanKey2 = i;
                        }
                        break;
                    }
                }
                if ((B1 & 0xff) == 1)
                {
                    if (i < KeyCanKeyTable2.length)
                        HandlerAnalysis.keyEvent(KeyCanKeyTable2[i][1], 0);
                } else if ((B1 & 0xff) == 0)
                {
                    // The 255 check and the reset to 0xFF keep a state-0 frame with no remembered
                    // row from sending an event.
                    if ((TemCanKey2 < KeyCanKeyTable2.length) && (TemCanKey2 != 255))
                        HandlerAnalysis.keyEvent(KeyCanKeyTable2[TemCanKey2][1], 1);
                    TemCanKey2 = 0xFF;
                }
            }
            break;
            default:
                break;

        }
    }

    /**
     * Maps codes 1, 2, 3 and 4 to 0, 4, 7 and 9. Every other input, including 0, maps to 15.
     */
    static int  CarGetRadarDistance4( int data)
    {
        int distance;

        switch(data)
        {
            case 1:
                distance = 0;
                break;
            case 2:
                distance = 4;
                break;
            case 3:
                distance = 7;
                break;
            case 4:
                distance = 9;
                break;
            default:
                distance = 15;
                break;
        }
        return distance;
    }

    /**
     * 0xFF means no key is remembered. It is set here and after each state-0 frame, and a matched
     * row index replaces it.
     */
    int TemCanKey = 0xFF;
    int TemCanKey2 = 0xFF;

    /**
     * Running counts for the 0x22 knob keys. mAccOnOff resets both to 0 on ACC on, so the first
     * frame after that is measured from zero.
     */
    int turnvalue = 0;
    int turnvalue2 = 0;

    /**
     * Sets the feature flags, starts the clock tick and listens for ACC on. Air control is
     * switched on only for the four listed sCanbusId values and stays 0 for every other value.
     */
    @Override
    public void in() {
        CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir=1;
        CANBUS_INFO.mExistTempOut=1;
        CANBUS_INFO.mExistCarVol=0;
        CANBUS_INFO.mExistCarField=0;
        CANBUS_INFO.mExistCarEq=0;
        CANBUS_INFO.mExistRotating=0;
        CANBUS_INFO.mExistAirControl = 0;
        HandlerCanbus.addSecondTick(mSendTime);
        EventMain.NE_ACC_ON.addNotify(mAccOnOff,1);
        switch (DataCanbus.sCanbusId){
            case 0x4301BC:
            case 0x4401BC:
            case 0x4501BC:
            case 0x4601BC:
                CANBUS_INFO.mExistAirControl = 1;
                break;
            default:
                break;
        }
    }

    @Override
    public void out() {

        HandlerCanbus.removeSecondTick(mSendTime);
        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
    }

    /**
     * Codes 0, 1 and 2 forward two ints with different third arguments. Code 1005 maps 0..3 to a
     * last byte of 4..7, and 1029 forwards a touch point. Any other code does nothing.
     */
    @Override
    public void cmd(int cmdCode, int[] ints, float[] floats, String[] strings) throws RemoteException {
        switch (cmdCode) {
            case 0:
                if (HandlerCanbus.isIntOk(ints, 2)) {
                    ToolkitDev.writeMcu(227, 2, 61, ints[0], ints[1]);
                }
                break;
            case 1:
                if (HandlerCanbus.isIntOk(ints, 2)) {
                    ToolkitDev.writeMcu(227,  2, 253, ints[0], ints[1]);
                }
                break;
            case 2:
                // Unlike codes 0 and 1, this case checks null and length directly instead of
                // calling isIntOk.
                if (ints != null && ints.length >= 2) {
                    ToolkitDev.writeMcu(227, 2, -116, ints[0], ints[1]);
                    break;
                }
                break;
            case 1005:
                if(ints != null && ints.length >= 1){
                    // Only the low byte of ints[0] is switched on, so 256 acts like 0 and sends a
                    // last byte of 4.
                    switch (ints[0] & 0xff){
                        case 0:
                            ToolkitDev.writeMcu(227, 2, -3, 3, 4);
                            break;
                        case 1:
                            ToolkitDev.writeMcu(227, 2, -3, 3, 5);
                            break;
                        case 2:
                            ToolkitDev.writeMcu(227, 2, -3, 3, 6);
                            break;
                        case 3:
                            ToolkitDev.writeMcu(227, 2, -3, 3, 7);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 1029://触屏
                if (this.intsOk(ints, 3)) {
                    // Scales the screen point to an 800x480 grid. For example, x 512 on a
                    // 1024-wide screen gives 400, sent as the bytes 0x01 and 0x90.
                    int touch_x = ints[1]*800/ObjApp.getWidth();
                    int touch_y = ints[2]*480/ObjApp.getHeight();
                    // ints[0] 0 sends flag 0x01 and ints[0] 1 sends 0x00. Any other value sends
                    // nothing.
                    if (ints[0] == 0) {
                        ToolkitDev.writeMcu(227, 0x06, 0x2C, 0x01, (touch_x >> 8)&0xFF, (touch_x)&0xFF,
                                (touch_y >> 8)&0xFF, (touch_y)&0xFF, 0x00);
                    }else if (ints[0] == 1) {
                        ToolkitDev.writeMcu(227, 0x06, 0x2C, 0x00, (touch_x >> 8)&0xFF, (touch_x)&0xFF,
                                (touch_y >> 8)&0xFF, (touch_y)&0xFF, 0x00);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] floats, String[] strings) throws RemoteException {
        return null;
    }

    /**
     * Replies at once with the current DataCanbus.DATA value for any code from 0 to 151. Codes
     * outside that range are ignored.
     */
    @Override
    public void register(IModuleCallback iModuleCallback, int code, int count) throws RemoteException {
        if(code>= 0 && code< 152)
            ModuleCallbackList.update(iModuleCallback, code, new int[]{DataCanbus.DATA[code]});
    }

    /**
     * Both fields start at -1, so the first run of mSendTime always sends a frame.
     */
    private int mLastFormat = -1;
    private long mLastMillis = -1;

    // Sends the clock whenever the 10-second slot or the 12/24h format changes
    private Runnable mSendTime = new Runnable() {
        @Override
        public void run() {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            long totail = t.toMillis(false);
            // Integer division groups the time into 10-second slots. For example, 1,234,567 ms and
            // 1,239,999 ms both fall in slot 123.
            long current = totail / (10000);
            boolean is24Hour = DateFormat.is24HourFormat(App.getInstance());
            int format = is24Hour ? 1 : 0;
            if ((mLastMillis != current) || (mLastFormat != format)) {
                mLastMillis = current;
                mLastFormat = format;
                // t.hour runs from 0 to 23 whatever the display format, and the format is sent as
                // its own flag.
                byte val1= (byte) t.hour;
                byte val2= (byte) t.minute;
                ToolkitDev.writeMcu(0xe3,0x0a,-53, 0x00, val1,val2, 0x00, 0x00, format, 0x00, 0x00,0x00, 0x00);
            }
        }
    };

    /**
     * Countdown shared by mAccOnOff and CONTROL_CAR_ACCON.
     */
    int Recvflag = 0;


    Runnable mAccOnOff = new Runnable() {
        @Override
        public void run() {

            // Resets the knob baselines and arms a countdown of 5 for CONTROL_CAR_ACCON on the
            // one-second tick.
            turnvalue = 0;
            turnvalue2 = 0;

            HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
            Recvflag = 5;

        }
    };


    // Repeats the ACC-on command on each tick until Recvflag runs out
    Runnable CONTROL_CAR_ACCON = new Runnable() {
        @Override
        public void run() {
            {
                // Decrements before testing, so a countdown of 5 sends on the values 4, 3, 2 and
                // 1, which is four sends at most, and only when sAccOn is 1 and the id matches a
                // case.
                Recvflag--;

                if(Recvflag>0) {

                    if (DataMain.sAccOn == 1) {
                        switch (DataCanbus.sCanbusId) {
                            case 0x1101BB:
                                ToolkitDev.writeMcu(0xe3, 2, 0x24, 4, 0x1f);
                                break;

                            case 0x4301BC:
                            case 0x4401BC:
                                ToolkitDev.writeMcu(0xe3, 2, 0x24, 6, 0x1f);
                                break;

                            case 0x4501BC:
                            case 0x4601BC:
                                ToolkitDev.writeMcu(0xe3, 2, 0x24, 7, 0x1f);
                                break;

                            case 0x5601BB:
                            case 0x5701BB:
                                ToolkitDev.writeMcu(0xe3, 2, 0x24, 5, 0x1f);
                                break;

                            default:
                                break;
                        }
                    }
                }else{
                    // At 0 the task removes itself and restores the count to 5, so the next ACC on
                    // starts a full series.
                    HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
                    Recvflag = 5;
                }
            }
        }
    };

}
