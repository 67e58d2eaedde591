/*
 * Decodes bus frames for another car model. Key frames 0x20 map through a seven-row table into
 * press and release events, frame 0x22 gives door flags, 0x30 and 0x31 feed HandlerCanbus, and
 * 0x7f carries the version text. When NE_ACC_ON notifies, mAccOnOff starts the CONTROL_CAR_ACCON
 * tick. That tick reports DataMain.sAccOn to the MCU while the shared Recvflag counts down, then
 * removes itself. cmd() turns reverse-signal and touch commands into MCU writes, with touch points
 * rescaled to 1280x720.
 */
package module.canbus;

import android.os.RemoteException;

import app.ObjApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.main.DataMain;
import module.main.EventMain;

import util.ModuleCallbackList;
import util.log.LogType;

public class CAR_0453_LZ_Toyota_Vios extends CanbusBase {
    public static final int U_CNT_MAX = 7;

    int TemCanKey = 0xff;
    int CanKey = 0;
     /**
      * src is the bus key code and dst the event code; keys are looked up by a linear search of
      * src.
      */
     int KeyCanKeyTable[][] = {
             //src  dst
             {0x01, 7},
             {0x02, 8},
             {0x03, 4},
             {0x04, 3},
             {0x05, 12},
             {0x06, 2},
             {0x07, 18},
     };

    @Override
    public void onHandle(byte[] data, int start, int len) {
        switch (data[start]) {
            case 0x20: {
                int state = data[start + 3];
                int key = data[start + 2];
                CanKey = key & 0xff;
                int i;
                for (i = 0; i < KeyCanKeyTable.length; i++) {

                    if (CanKey == KeyCanKeyTable[i][0]) {
                        break;
                    }
                }  //通过协议返回key值，与table中比较，找到发送的key

                // Key 0 and unknown keys leave the stored row alone, so a release frame that
                // carries key 0 still releases the key pressed before it.
                if (CanKey != 0 && i < KeyCanKeyTable.length) {//保存按键，如果是0，说明直接松手
                    TemCanKey = i;//临时的i
                }
                // State 1 sends the found row's code with 0; state 0 sends the stored row's code
                // with 1 and clears the store. Example: a press of key 0x03 sends keyEvent(4, 0),
                // and the following release sends keyEvent(4, 1).
                if ((state & 0xff) == 1) {
                    if (i < KeyCanKeyTable.length)
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                } else if ((state & 0xff) == 0) {

                    if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff)
                    {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                    }
                    TemCanKey = 0xff;

                }

            }
            break;

            case 0x22: {
                int data1 = data[start+2] & 0xff;
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(1, new int[]{data1>>7&1});
                    HandlerCanbus.update(2, new int[]{data1>>6&1});
                } else {
                    HandlerCanbus.update(1, new int[]{data1>>6&1});
                    HandlerCanbus.update(2, new int[]{data1>>7&1});
                }
                HandlerCanbus.update(3, new int[]{data1>>5&1});
                HandlerCanbus.update(4, new int[]{data1>>4&1});
                HandlerCanbus.update(5, new int[]{data1>>3&1});
                // Bit 2 of the door byte is decoded here as well and goes to code 0.
                HandlerCanbus.update(0, new int[]{data1>>2&1});
            }
            break;


            case 0x7f: {
                HandlerCanbus.canbusVer(new String(data, start + 2, len - 2));
            }
            break;

            case 0x30: {
                int data1 = data[start + 3];
                int data0 = data[start + 2];

                // Byte 3 is passed first and byte 2 second, both masked to 0 to 255, together with
                // the fixed false and 5445.
                HandlerCanbus.HandguijNew(data1 & 0xff, data0 & 0xff, false, 5445);
            }
            break;

            case 0x31: {
                if(data[start+2] !=0x00)
                {
                    HandlerCanbus.ArmBackCar(1);
                }
                else {
                    HandlerCanbus.ArmBackCar(0);
                }
            }
            break;

            default:
                break;
        }
    }

    @Override
    public void in() {
        CANBUS_INFO.mAppShow = null;
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 0;                // 车空调
        CANBUS_INFO.mExistAirControl = 0;        // 车空调总控
        CANBUS_INFO.mExistTempOut = 0;            // 车外部温度
        CANBUS_INFO.mExistCarRadio = 0;            // 车收音机
        CANBUS_INFO.mExistRotating = 0;
        if(DataCanbus.sCanbusId_H == 0xc0) {
            CANBUS_INFO.mExistParonama = 2;            // 全景
        } else {
            CANBUS_INFO.mExistParonama = 0;            // 全景
        }

        EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);

    }
    /**
     * Countdown shared by the two runnables. mAccOnOff sets it to 5, and each tick decrements it
     * before testing, so ticks send at 4, 3, 2 and 1 (four MCU writes). The fifth tick removes
     * itself and restores 5.
     */
    int Recvflag = 0;
    Runnable mAccOnOff = new Runnable() {

        public void run() {
            HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
            Recvflag = 5;

        }
    };

    Runnable CONTROL_CAR_ACCON = new Runnable() {
        public void run() {
            Recvflag--;
            if (Recvflag > 0) {
                // Reports the ACC state in DataMain.sAccOn to the MCU on each tick while the count
                // is still positive.
                ToolkitDev.writeMcu(227, 0x81, 1, DataMain.sAccOn);
            } else {
                HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
                Recvflag = 5;
            }
        }
    };

    @Override
    public void out() {
        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);

    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
        switch (what) {
            case 1003:
                // The contents of ints are not read, only a non-empty array is required; 0 is sent
                // when DataMain.sHostBackcar is 1 and 1 otherwise.
                if (null != ints && ints.length > 0) {
                    if (DataMain.sHostBackcar == 1) {
                        // 本车的倒车信号是取反的
                        ToolkitDev.writeMcu(0xe3, -91, 1, 0x00);
                    } else {
                        ToolkitDev.writeMcu(0xe3, -91, 1, 0x01);
                    }
                }
                break;

            case 1029:
                // ints holds the action in [0] and the screen point in [1] and [2]. Each
                // coordinate is multiplied before the integer division; for example, x 512 on a
                // 1024-wide screen gives 512*1280/1024 = 640.
                if (intsOk(ints, 3)) {
                    // 触摸坐标换算到 1280x720
                    int x = (ints[1] * 1280) / ObjApp.getWidth();


                    int y = (ints[2] * 720) / ObjApp.getHeight();
                    ObjApp.getMsgView().msg(LogType.CANBUS, " touch_x = " + x + "touch_y ==" + y + " ObjApp.getHeight()" + ObjApp.getHeight());

                    // Action 0 sends flag 1 and action 1 sends flag 0, each followed by x and y as
                    // high then low bytes, so 640 goes out as 0x02, 0x80. Any other action sends
                    // nothing.
                    if (ints[0] == 0) {
                        ToolkitDev.writeMcu(0xe3, 0xa4, 5, 1, (x >> 8) & 0xff, x & 0xff, (y >> 8) & 0xff, y & 0xff);

                    } else if (ints[0] == 1) {

                        ToolkitDev.writeMcu(0xe3, 0xa4, 5, 0, (x >> 8) & 0xff, x & 0xff, (y >> 8) & 0xff, y & 0xff);

                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public ModuleObject get(int get, int[] ints, float[] floats, String[] strings) throws RemoteException {
        // Every query is answered with null.
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {
        // Only codes 0 to 6 replay their stored DataCanbus value to a new callback.
        if (updateCode >= 0 && updateCode < U_CNT_MAX) {
            ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
        }
    }
}
