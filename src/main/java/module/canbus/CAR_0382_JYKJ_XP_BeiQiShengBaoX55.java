/*
 * Handles one vehicle's frames. in() marks doors as present and air, outside temperature and
 * rotation as absent. register replays a cached DataCanbus.DATA entry to a new callback. onHandle
 * decodes the version string, the door byte and frame 0x29 by the type byte at datas[start]; cmd,
 * get and out do nothing.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import util.ModuleCallbackList;
import com.valdetra.ipc.ModuleObject;

public class CAR_0382_JYKJ_XP_BeiQiShengBaoX55 extends CanbusBase {
    public static final int U_CNT_MAX = 98;

    @Override
    public void in() {
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 0;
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
        // Message numbers outside 0 to U_CNT_MAX - 1 are ignored, so no callback is updated for
        // them.
        if (msg >= 0
                && msg < U_CNT_MAX) {
            ModuleCallbackList.update(cb, msg, DataCanbus.DATA[msg]);
        }
    }

    @Override
    public void onHandle(byte[] datas, int start, int length) {
        switch (datas[start]) {
            case 0x7F:
                // The payload starts two bytes after start, so its length is length - 2.
                HandlerCanbus.canbusVer(new String(datas, start + 2, length - 2));
                break;
            case 0x24:
                // Bits 7 and 6 go to slots 2 and 1 when sDriverOnRight is 0, and the other way
                // round otherwise; bits 5, 4 and 3 go to slots 4, 3 and 5. For example, 0x80 with
                // the driver on the left sets slot 2 to 1 and slot 1 to 0. Bits 2 to 0 are not
                // read.
                int data0 = datas[start+2]&0xFF;
                if(DataCanbus.sDriverOnRight==0){
                    HandlerCanbus.update(2,new int[]{data0>>7&1});
                    HandlerCanbus.update(1,new int[]{data0>>6&1});
                }
                else{
                    HandlerCanbus.update(1,new int[]{data0>>7&1});
                    HandlerCanbus.update(2,new int[]{data0>>6&1});
                }
                HandlerCanbus.update(4,new int[]{data0>>5&1});
                HandlerCanbus.update(3,new int[]{data0>>4&1});
                HandlerCanbus.update(5,new int[]{data0>>3&1});

                break;
            case 0x29:
                // The two data bytes go in reverse order, datas[start + 3] first.
                HandlerCanbus.HandguijNew5(datas[start + 3] , datas[start + 2]
                        , 0x1E80, false, 0x170C);
                break;
        }
    }
}
