/*
 * Decodes bus frames for a further car model. Key frames 0x02 become press and release events
 * through KeyCanKeyTable, frame 0x06 gives door flags, 0x0A feeds HandguijNew2, and 0x7f carries
 * the version text. When NE_ACC_ON notifies, mAccOnOff starts the CONTROL_CAR_ACCON tick. That
 * tick writes the ACC state to the MCU while the shared Recvflag counts down from 5, then removes
 * itself. out() removes both the listener and the tick.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.main.DataMain;
import module.main.EventMain;

import util.ModuleCallbackList;

public class CAR_0453_LZ_Volvo_XC90 extends CanbusBase {
    public static final int U_CNT_MAX = 7;

    int TemCanKey = 0xff;
    int CanKey = 0;
     /**
      * Bus codes 0x07 and 0x08 both map to event 18. Codes 0x0C and 14 to 24 have no row, so they
      * send no press.
      */
     int KeyCanKeyTable[][] = {
                {0x01, 7},
                {0x02, 8},
                {0x03, 4},
                {0x04, 3},
                {0x05, 2},
                {0x06, 12},
                {0x07, 18},
                {0x08, 18},
                {0x09, 26},
                {0x0A, 34},
                {0x0B, 35},
                {13, 29},
                {25, 13},
     };

    @Override
    public void onHandle(byte[] data, int start, int len) {
        switch (data[start]) {
            case 0x02: {
                int state = data[start + 3];
                int key = data[start + 2];
            	CanKey = key & 0xff;
            	int i;
            	for (i = 0;i < KeyCanKeyTable.length;i++) {

                	if (CanKey == KeyCanKeyTable[i][0]) {
                		break;
                	}
            	}  //通过协议返回key值，与table中比较，找到发送的key

            	// Key 0 and unmatched keys leave the stored row alone. Example: a press of key
            	// 0x09 sends keyEvent(26, 0), and a following release frame with key 0 sends
            	// keyEvent(26, 1).
            	if (CanKey != 0 && i < KeyCanKeyTable.length) {//保存按键，如果是0，说明直接松手
                	TemCanKey = i;//临时的i
            	}
            	if ((state&0xff) == 1) {
                		if (i < KeyCanKeyTable.length)
                			HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
            	} else if ((state&0xff) == 0){

                	if (TemCanKey < KeyCanKeyTable.length&&TemCanKey!=0xff)
                	{
                		HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                	}
                	TemCanKey = 0xff;

            	}

            }
            break;


            case 0x06: {
                int data1 = data[start + 2];
                // Here bit 7 goes to code 2 and bit 6 to code 1, swapped when
                // DataCanbus.sDriverOnRight is nonzero; bits 5 and 4 go to codes 4 and 3.
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(2, new int[]{data1>>7&1});
                    HandlerCanbus.update(1, new int[]{data1>>6&1});
                } else {
                    HandlerCanbus.update(2, new int[]{data1>>6&1});
                    HandlerCanbus.update(1, new int[]{data1>>7&1});
                }
                HandlerCanbus.update(4, new int[]{data1>>5&1});
                HandlerCanbus.update(3, new int[]{data1>>4&1});
                HandlerCanbus.update(5, new int[]{data1>>3&1});
            }
            break;

            case 0x7f: {
                HandlerCanbus.canbusVer(new String(data, start + 2, len - 2));
            }
            break;

            case 0xA:{
            	int data1 = data[start + 3+0];
                int data0 = data[start + 4];

                // A set bit 0 in byte 2 gives 0 and a clear one gives 1, so the flag passed on is
                // the inverse of that bit. Bytes 3 and 4 follow as the first two arguments, with
                // the fixed 480.
                int onOrOff = (data[start+2]&0x01)==0x01?0:1;
                HandlerCanbus.HandguijNew2(data1, data0, onOrOff, 480);
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void in() {
        EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);

        CANBUS_INFO.mAppShow = null;
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 0;                // 车空调
        CANBUS_INFO.mExistAirControl = 0;        // 车空调总控
        CANBUS_INFO.mExistCarVol = 0;
        CANBUS_INFO.mExistCarField = 0;             // 车场效
        CANBUS_INFO.mExistCarEq = 0;             // EQ
        CANBUS_INFO.mExistRotating = 0;
        CANBUS_INFO.mExistParonama = 0;            // 全景
        CANBUS_INFO.mHideRadio = 0;            // 隐藏收音机

    }
    /**
     * Countdown shared with the tick below: of the five ticks after mAccOnOff runs, four report
     * the ACC state, and the fifth removes the tick and restores 5.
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
                ToolkitDev.writeMcu(227, 0x81, 1, DataMain.sAccOn);
                // When DataMain.sAccOn is 1, each reporting tick also writes 0x7f under 0xff after
                // the ACC state.
                if (DataMain.sAccOn == 1){
                    ToolkitDev.writeMcu(227,0xff,1,0x7f);
                }
            } else {
                HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
                Recvflag = 5;
            }
        }
    };


    @Override
    public void out() {
        // Must follow in(): removes the ACC listener and stops a tick that is still counting down.
        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);

    }

    /**
     * Commands are ignored for this model.
     */
    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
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
