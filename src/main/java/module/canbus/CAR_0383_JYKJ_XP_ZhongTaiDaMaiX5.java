/*
 * Decodes frames for one vehicle by the type byte at datas[start]. 0x7F is the version string;
 * 0x21 is a climate frame whose flag bits and two temperature bytes go to HandlerCanbus.update and
 * whose outside temperature goes to HandlerMain.tempOut; 0x24 is the door byte. register replays
 * the cached DataCanbus.DATA value as a one-element array for message numbers 0 to U_CNT_MAX - 1.
 * in() sets the presence flags, while cmd, get and out do nothing.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0383_JYKJ_XP_ZhongTaiDaMaiX5 extends CanbusBase {
    public static final int U_CNT_MAX = 98;
    @Override
    public void in() {
        CANBUS_INFO.mAppShow = null;
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistRotating = 0;
    }

    @Override
    public void out() {

    }

    @Override
    public void cmd(int cmd, int[] ints, float[] values, String[] strings) throws RemoteException {
    }

    @Override
    public ModuleObject get(int cmd, int[] ints, float[] values, String[] strings) throws RemoteException {
        return null;
    }

    @Override
    public void register(IModuleCallback cb, int msg, int type) throws RemoteException {
        if (msg >= 0
                && msg < U_CNT_MAX) {
            // The cached value is wrapped in a new one-element array before being handed to
            // ModuleCallbackList.update.
            ModuleCallbackList.update(cb, msg, new int[] { DataCanbus.DATA[msg] });
        }
    }

    @Override
    public void onHandle(byte[] datas, int start, int length) {
        switch (datas[start]) {
            case 0x7F:
                HandlerCanbus.canbusVer(new String(datas, start + 2, length - 2));
                break;
            case 0x21:
                int data0 = datas[start+2]&0xFF;
                int data1 = datas[start+3]&0xFF;
                // These two bytes are not masked, so values of 0x80 and up become negative and
                // fall into the LO branch below; for example, 0x90 reads as -112.
                int data2 = datas[start+4];
                int data3 = datas[start+5];
                HandlerCanbus.update(10,new int[]{data0>>7&1});
                HandlerCanbus.update(11,new int[]{data0>>6&1});
                HandlerCanbus.update(12,new int[]{data0>>5&1});
                HandlerCanbus.update(65,new int[]{data0>>1&1});
                HandlerCanbus.update(16,new int[]{data0>>0&1});

                HandlerCanbus.update(18,new int[]{data1>>7&1});
                HandlerCanbus.update(19,new int[]{data1>>6&1});
                HandlerCanbus.update(20,new int[]{data1>>5&1});
                // The low four bits of data1 go to slot 21 as a value from 0 to 15.
                HandlerCanbus.update(21,new int[]{data1>>0&0xF});

                // When the system property persist.fyt.reversetemp is true, the two temperature
                // bytes swap, so start+5 feeds slot 27 and start+4 feeds slot 28. The default is
                // false.
                if(SystemProperties.getBoolean("persist.fyt.reversetemp",false)){
                    data2 = datas[start+5];
                    data3 = datas[start+4];
                }
                // -2 = LO, -3 = HI
                if(data2<=0x12){
                    HandlerCanbus.update(27,new int[]{-2});
                }else if(data2>=0x20){
                    HandlerCanbus.update(27,new int[]{-3});
                }else if(data2>0x12&&data2<0x20) {
                    // Only 0x13 to 0x1F pass through unchanged; for example, 0x18 stores 24. The
                    // three branches cover every value, so each frame updates both slots.
                    HandlerCanbus.update(27,new int[]{data2});
                }
                if(data3<=0x12){
                    HandlerCanbus.update(28,new int[]{-2});
                }else if(data3>=0x20){
                    HandlerCanbus.update(28,new int[]{-3});
                }else if(data3>0x12&&data3<0x20){
                    HandlerCanbus.update(28,new int[]{data3});
                }
                // Only the outside temperature waits on this check; the climate slots above update
                // either way.
                if (DataCanbus.isAnalysisByServer()) {
                    int outData = 0;
                    int outSide = datas[start+7]&0xFF;
                    if((outSide&0x80) != 0) {
                        // Byte start+7 is read as a signed value and scaled by 10 around 1000:
                        // 0xFE gives 1000 - 2*10 = 980, and 0x05 gives 1050.
                        outData = 1000 - (255- (outSide)+1)*10;
                    } else {
                        outData = 1000 + (outSide)*10;
                    }
                    HandlerMain.tempOut(outData);
                }
                break;
            case 0x24:
                int door5 = datas[start+2]&0xFF;
                // Bits 7 and 6 go to slots 2 and 1 with the driver on the left and swap otherwise;
                // bits 5, 4 and 3 feed slots 4, 3 and 5.
                if(DataCanbus.sDriverOnRight==0){
                    HandlerCanbus.update(2,new int[]{door5>>7&1});
                    HandlerCanbus.update(1,new int[]{door5>>6&1});
                }
                else{
                    HandlerCanbus.update(1,new int[]{door5>>7&1});
                    HandlerCanbus.update(2,new int[]{door5>>6&1});
                }
                HandlerCanbus.update(4,new int[]{door5>>5&1});
                HandlerCanbus.update(3,new int[]{door5>>4&1});
                HandlerCanbus.update(5,new int[]{door5>>3&1});

                break;
        }
    }
}
