/*
 * Decodes incoming CAN frames for one vehicle protocol and turns them into key events, climate and
 * status values, radar distances and a version string for the rest of the system. `onHandle`
 * branches on the frame type byte at `offset` and reads the payload starting two bytes later. Key
 * handling keeps the last matched key in `TemCanKey` between frames, so a release frame can report
 * the same key as its press. `in` and `out` must be called as a pair: `in` adds the display
 * notifiers and the 500 ms tick, and `out` removes them again.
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
import module.radio.EventRadio;
import module.sound.EventSound;

import util.ModuleCallbackList;

public class CAR_0174_XP1_MengDiOu extends CanbusBase{
    /**
     * Upper bound, exclusive, on the slot index that `register` will read from `DataCanbus.DATA`.
     */
    public static final int U_CNT_MAX = 98;

    int CanKey = 0;
    /**
     * 0xff means no key is held. Any other value is a row index into `KeyCanKeyTable`, not a key
     * code.
     */
    int TemCanKey = 0xff;
    // {canbus key code, local key code}
    int[][] KeyCanKeyTable = {
                                {1, 7},
                                {2, 8},
                                {3, 4},
                                {4, 3},
                                {5, 18},
                                {7, 2},
                                {10, 26},
                                {11, 9},
                               };

    /**
     * Scheduled on the 500 ms tick between `in` and `out`. It sends its two MCU writes on every
     * tick while `DataMain.sHostBackcar` is 1.
     */
    private Runnable mCarBack = new Runnable() {
        @Override
        public void run() {
            if(DataMain.sHostBackcar == 1) {
                ToolkitDev.writeMcu(0xE3, 0x90, 2, 0x22, 0);//车镜识别辅助线
                ToolkitDev.writeMcu(0xE3, 0x90, 2, 0x23, 0);                //楼兰后车镜倒车状态请求
            }
        }
    };

    
    /**
     * The switch on `data[offset]` compares a signed byte, which is why the cases above 0x7F would
     * need the `(byte)` casts. Payload bytes are read from `offset + 2` onward.
     */
    @Override
    public void onHandle(byte[] data, int offset, int size) {
        byte B0, B1;
        int value;
        switch(data[offset]) {
            case 0x20: {// key event
                if(DataCanbus.isAnalysisByServer()) {
                    B0 = data[offset + 2];
                    B1 = data[offset + 3];

                    // If no row matches, the loop ends with `value` equal to the table length, and
                    // that is how an unknown code is detected below.
                    CanKey = B0  & 0xff;
                     for (value = 0;value < KeyCanKeyTable.length;value++){
                    	 if (CanKey == KeyCanKeyTable[value][0]){
                    		 // remember the pressed key so its release can be reported
                    		 if (CanKey != 0){
                    			 TemCanKey = value;
                    		 }
                    		 break;
                    	 }
                     }
                     
                    // For a nonzero `B1`, a matched code sends press state 0. For example, `B0` =
                    // 3 is found at row 2 and sends `keyEvent(4, 0)`. A code that is not in the
                    // table sends nothing.
                    if ((B1 & 0Xff) != 0)
                    {
                   	 if ((value < KeyCanKeyTable.length))
       				{
       					HandlerAnalysis.keyEvent(KeyCanKeyTable[value][1], 0);
       				}
                    } else{
                   	 // When `B1` is zero, the release is reported for the remembered row rather
                   	 // than the current `B0`. After the example press, this sends `keyEvent(4, 1)`
                   	 // and clears the remembered row.
                   	 if ((TemCanKey < KeyCanKeyTable.length) && (TemCanKey != 0xff))
                   	 {
    							 HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
    					}
                   	 TemCanKey = 0xff;
                    }
                }
                break;
            }
            case (byte)0x21:{
                B0 = data[offset + 2];
                B1 = data[offset + 3];
                // Each flag is isolated by shifting and masking with 1, so sign extension of the
                // byte does not leak into the result. Bits 4 and 0 of `B0` are not forwarded.
                HandlerCanbus.update(10,new int[]{B0>>7&0x01});
                HandlerCanbus.update(11,new int[]{B0>>6&0x01});
                HandlerCanbus.update(12,new int[]{B0>>5&0x01});
                HandlerCanbus.update(13,new int[]{B0>>3&0x01});
                HandlerCanbus.update(62,new int[]{B0>>2&0x01});
                HandlerCanbus.update(15,new int[]{B0>>1&0x01});
                HandlerCanbus.update(18,new int[]{B1>>7&0x01});
                HandlerCanbus.update(19,new int[]{B1>>6&0x01});
                HandlerCanbus.update(20,new int[]{B1>>5&0x01});
                // The low four bits of `B1` go out as a single value from 0 to 15, not as separate
                // flags.
                HandlerCanbus.update(21,new int[]{B1&0x0f});
                
                byte B5 = data[offset + 4];
                byte B6 = data[offset + 5];
                // When this system property is true, bytes 4 and 5 swap roles, so the copilot byte
                // feeds slot 27 and the main byte feeds slot 28.
                boolean isReverseTemp = SystemProperties.getBoolean ("persist.fyt.reversetemp", false);

                if(isReverseTemp == true) {
                	B5 = data[offset + 5];
                	B6 = data[offset + 4];
                }
                
                switch (B5){
                case 0x1F:
                    value=-2; //LO
                    break;
                case 0x39:
                    value=-3; //HI
                    break;
                default:
                    // Raw values 0x10 through 0x38 are scaled linearly. For example, 0x24 (36)
                    // gives (36 - 32) * 5 + 160 = 180. Any other value, including bytes above 0x7F
                    // that read as negative, gives -1.
                    if(B5>0X0F&&B5<0x39)
                    {
                        value=(B5 - 32)*5 + 160;
                    } else {
                        value=-1;
                    }

                }
                HandlerCanbus.update(27,new int[]{value}); // TEM main

                // Uses the same mapping as the main side: 0x1F gives -2, 0x39 gives -3, and the
                // linear range in between is scaled the same way.
                switch (B6){
                    case 0x1F:
                        value=-2; //LO
                        break;
                    case 0x39:
                        value=-3; //HI
                        break;
                    default:
                        if(B6>0X0F && B6<0x39){
                            value=(B6- 32)*5 + 160;
                        } else {
                            value=-1;
                        }
                }
                HandlerCanbus.update(28,new int[]{value}); // TEM copilot
                
                break;
            }           
            case (byte)0x22:{ // 后雷达障碍物数据
            	if(DataCanbus.isAnalysisByServer()) {
            		// Each radar byte is masked to 0..255 before `CarGetRadarDistance2` converts
            		// it for the rear sensor calls. The frame is ignored unless server analysis is
            		// on.
            		HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance2(data[offset + 2] & 0xFF));
                    HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance2(data[offset + 3] & 0xFF));
                    HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance2(data[offset + 4] & 0xFF));
                    HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance2(data[offset + 5] & 0xFF));
            	}
                break;
            }
            case (byte)0x23:{ // 前雷达障碍物数据
                if(DataCanbus.isAnalysisByServer()) {
                    HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance2(data[offset + 2] & 0xFF));
                    HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance2(data[offset + 3] & 0xFF));
                    HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance2(data[offset + 4] & 0xFF));
                    HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance2(data[offset + 5] & 0xFF));
                }
                break;
            }
            case (byte)0x25:{ // 雷达有效数据，该数据位为1时，指示障碍物数据有效
            	if(DataCanbus.isAnalysisByServer()) {
            		B0 = data[offset + 2];
            		// Only bit 1 of the payload byte is passed on as the radar on/off state.
            		HandlerMain.radar((B0>>1) & 1);
            	}
                break;
            }
            case 0x26:{//方向盘控制数据
                HandlerCanbus.HandguijNew(data[offset + 2], data[offset + 3], false, 1260);
                break;
            }
            case (byte)0x30:{
                // Everything after the two header bytes is decoded with the platform default
                // charset. This requires `size` to be at least 2.
                HandlerCanbus.canbusVer(new String(data,offset+2,size-2));
                break;
            }
        }
    }

    @Override
    public void in() {
        // These settings describe which features this vehicle has: air conditioning is marked
        // present, while doors, outside temperature and rotation speed are marked absent.
        CANBUS_INFO.mAppShow = null;
        CANBUS_INFO.mExistDoor = 0;             //车门，0-无，1-有
        CANBUS_INFO.mExistAir = 1;              //空调，0-无，1-有
        CANBUS_INFO.mExistTempOut = 0;          //室外温度，0-无，1-有
        CANBUS_INFO.mExistRotating = 0;         //转速，0-无，1-有

        // The volume and media notifiers are attached only when server analysis is on. `out`
        // removes the same set under the same check.
        if(DataCanbus.isAnalysisByServer()) {
            EventSound.NE_VOL_SRC.addNotify(Type1Xp1Data.mCarDisVolume2, 1);
            EventSound.NE_MUTE_SRC.addNotify(Type1Xp1Data.mCarDisVolume2, 1);

            EventRadio.NE_RADIO_FREQ.addNotify(Type1Xp1Data.mCarDisNormal2, 1);
            EventRadio.NE_RADIO_BAND.addNotify(Type1Xp1Data.mCarDisNormal2, 1);

            EventMain.NE_APP_ID.addNotify(Type1Xp1Data.mCarDisNormal2, 1);
            EventMain.NE_PLAY_TIME.addNotify(Type1Xp1Data.mCarDisNormal2, 1);
            EventMain.NE_PLAY_TRACK.addNotify(Type1Xp1Data.mCarDisNormal2, 1);
        }

        // Starts the periodic `mCarBack` check. The matching removal is in `out`.
        HandlerCanbus.add500msTick(mCarBack);
    }

    @Override
    public void out() {
        if(DataCanbus.isAnalysisByServer()) {
            EventSound.NE_VOL_SRC.removeNotify(Type1Xp1Data.mCarDisVolume2);
            EventSound.NE_MUTE_SRC.removeNotify(Type1Xp1Data.mCarDisVolume2);

            EventRadio.NE_RADIO_FREQ.removeNotify(Type1Xp1Data.mCarDisNormal2);
            EventRadio.NE_RADIO_BAND.removeNotify(Type1Xp1Data.mCarDisNormal2);

            EventMain.NE_APP_ID.removeNotify(Type1Xp1Data.mCarDisNormal2);
            EventMain.NE_PLAY_TIME.removeNotify(Type1Xp1Data.mCarDisNormal2);
            EventMain.NE_PLAY_TRACK.removeNotify(Type1Xp1Data.mCarDisNormal2);
        }

        HandlerCanbus.remove500msTick(mCarBack);
    }

    @Override
    public void cmd(int cmdCode, int[] ints, float[] floats, String[] strings) throws RemoteException {

    }
    @Override
    public ModuleObject get(int cmdCode, int[] ints, float[] floats, String[] strings) throws RemoteException {
        // No queries are answered by this module.
        return null;
    }
    @Override
    public void register(IModuleCallback callBack, final int what, int cmdCode) throws RemoteException {
        // A `what` outside 0 to 97 is ignored. Otherwise the callback immediately receives the
        // current stored value for that slot.
        if(what >= 0 && what < U_CNT_MAX) {
            ModuleCallbackList.update(callBack, what, new int[]{DataCanbus.DATA[what]});
        }
    }
}
