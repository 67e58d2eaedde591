/*
 * Decodes frames for one vehicle, keyed on the byte at datas[start + 1] rather than datas[start].
 * 0xF0 carries the version string, 0x76 climate flags and a temperature byte, and 0x7A a door
 * byte, each stored through HandlerCanbus.update. in() sets presence flags by the high canbus id.
 * register replays cached DataCanbus.DATA values for message numbers 0 to U_CNT_MAX - 1.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import util.ModuleCallbackList;

public class CAR_0384_DJ_ZhongTaiDaMaiX5 extends CanbusBase {
    public static final int U_CNT_MAX = 98;
    @Override
    public void in() {
        CANBUS_INFO.mAppShow = null;
        CANBUS_INFO.mExistDoor = 0;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistRotating = 0;

        // Id 0 repeats the defaults above (air only), 1 switches to doors only, and any other id
        // keeps the defaults.
        switch (DataCanbus.sCanbusId_H){
            case 0:
                CANBUS_INFO.mExistDoor = 0;
                CANBUS_INFO.mExistAir = 1;
                break;
            case 1:
                CANBUS_INFO.mExistDoor = 1;
                CANBUS_INFO.mExistAir = 0;
                break;
            default:
                break;
        }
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
            ModuleCallbackList.update(cb, msg, new int[] { DataCanbus.DATA[msg] });
        }
    }

    @Override
    public void onHandle(byte[] datas, int start, int length) {
        switch (datas[start+1]) {
            // datas[start + 1] is a byte, so 0xF0 must be cast to its byte value (-16) to be a valid
            // label and to match.
            case (byte)0xf0:
                // The version text is every byte from start+2 to the end of the frame.
                HandlerCanbus.canbusVer(new String(datas, start + 2, length - 2));
                break;

            case 0x76:
                int data0 = datas[start+2]&0xFF;
                int data1 = datas[start+3]&0xFF;
                int data2 = datas[start+4]&0xFF;
                // The byte at start+5 is not read.
                int data4 = datas[start+6]&0xFF;
                HandlerCanbus.update(10,new int[]{data0>>6&1});
                HandlerCanbus.update(12,new int[]{data0>>4&1});
                HandlerCanbus.update(16,new int[]{data1>>7&1});
                HandlerCanbus.update(11,new int[]{data1>>6&1});
                // The temperature byte goes to slot 27 as its raw unsigned value, with no LO or HI
                // mapping and no second temperature slot.
                HandlerCanbus.update(27,new int[]{data2&0xff});

                HandlerCanbus.update(65,new int[]{data4>>7&1});
                HandlerCanbus.update(20,new int[]{data4>>6&1});
                HandlerCanbus.update(19,new int[]{data4>>5&1});
                HandlerCanbus.update(18,new int[]{data4>>4&1});
                HandlerCanbus.update(21,new int[]{data4>>0&0xF});

                break;
            case 0x7A:
                // Door bits come from byte start+4. With the driver on the left, bit 7 goes to
                // slot 1 and bit 6 to slot 2, swapped otherwise; bits 5, 4, 3 and 2 go to slots 3,
                // 4, 5 and 0.
                int door5 = datas[start+4]&0xFF;
                if(DataCanbus.sDriverOnRight==0){
                    HandlerCanbus.update(1,new int[]{door5>>7&1});
                    HandlerCanbus.update(2,new int[]{door5>>6&1});
                }
                else{
                    HandlerCanbus.update(1,new int[]{door5>>6&1});
                    HandlerCanbus.update(2,new int[]{door5>>7&1});
                }
                HandlerCanbus.update(3,new int[]{door5>>5&1});
                HandlerCanbus.update(4,new int[]{door5>>4&1});
                HandlerCanbus.update(5,new int[]{door5>>3&1});
                HandlerCanbus.update(0,new int[]{door5>>2&1});

                break;
        }
    }
}
