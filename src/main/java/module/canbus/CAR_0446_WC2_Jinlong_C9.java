/*
 * Turns steering-wheel key frames (type 0x11) into press and release key events, and turns the
 * 0xF0 frame into canbus version text; other frame types are ignored. A view value is kept in
 * viewstate: cmd 0 stores it and sends it to the MCU, cmd 1003 sends it again during reverse, and
 * the reverse event uses it to decide what to publish on update code 1009. Each ACC-on event
 * clears viewstate and starts a five-step countdown, and out() removes both event handlers and the
 * countdown.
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

public class CAR_0446_WC2_Jinlong_C9 extends CanbusBase {

    public static final int U_CNT_MAX = 98;


    /**
     * Starts at 0xFF, which matches no table row.
     */
    int CanKey = 0xFF;
    int TemCanKey = 0xFF;
    /**
     * Maps the wheel key codes from byte 4 to keyEvent codes, so code 16 gives 6; a code that is
     * not listed produces no press.
     */
    int[][] KeyCanKeyTable = {
            // canbus, android
            {1, 7},
            {2, 8},
            {3, 12},
            {8, 3},
            {9, 4},
            {12, 2},
            {15, 29},
            {16, 6},
    };

    @Override
    public void onHandle(byte[] data, int offset, int bLen) {
        switch (data[offset + 1]) {
            case (byte) 0xF0: { // 版本信息
                HandlerCanbus.canbusVer(new String(data, offset + 2, bLen - 2));
            }
            break;
            case 0x11: //方向盘
            {

                CanKey = data[offset + 4] & 0xFF;
                int TemKey = CanKey - 1;
                int i;
                // After the loop, i is the matched row, or the table length when nothing matched;
                // code 15 stops at row 6, and 6 is remembered in TemCanKey.
                for (i = 0; i < KeyCanKeyTable.length; i++) {
                    if (CanKey == KeyCanKeyTable[i][0]) {
                        TemKey = i;
                        if (CanKey != 0) {
                            TemCanKey = TemKey;
                        }
                        break;
                    }
                }
                if ((data[offset + 5] & 0xFF) == 1) {
                    if (i < KeyCanKeyTable.length) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                    }
                } else if ((data[offset + 5] & 0xFF) == 0) {
                    // Release reports the remembered row, so an earlier press of code 15 gives
                    // keyEvent(29, 1); the reset to 0xFF keeps a second release from repeating it.
                    if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],
                                1);
                    }
                    TemCanKey = 0xFF;
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void in() {
        EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus",};
        CANBUS_INFO.mExistDoor = 0;
        CANBUS_INFO.mExistAir = 0;
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistAirControl = 0;
        CANBUS_INFO.mExistRotating = 0;
        CANBUS_INFO.mExistRotating = 0;
        EventMain.NE_BACKCAR.addNotify(mBackCar, 1);
    }

    private Runnable mBackCar = new Runnable() {
        @Override
        public void run() {
            // On entering reverse, 2 is published only if a nonzero view was chosen; on leaving
            // reverse, 0 is always published.
            if (DataMain.sHostBackcar == 1) {
                if (viewstate != 0) {
                    update(1009, new int[]{2});
                }
            } else {
                update(1009, new int[]{0});
            }
        }
    };


    int viewstate = 0;

    @Override
    public void cmd(int what, int[] ints, float[] values, String[] strings) throws RemoteException {
        switch (what) {
            case 1003: {
                if (ints != null && ints.length > 0 && DataMain.sHostBackcar == 1) {
                    // Sends the stored view again with 0 as the last value, but only while
                    // reversing and only when ints is non-empty; the ints values themselves are
                    // not used.
                    ToolkitDev.writeMcu(0xE3, 0x02, -3, viewstate, 0x00);
                }
            }
            break;
            case 0: {
                // ints must hold at least two values: the first is stored and sent, and the second
                // is only sent.
                viewstate = ints[0];
                ToolkitDev.writeMcu(0xE3, 0x02, -3, ints[0], ints[1]);
            }
            break;
            default:
                break;

        }
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] values, String[] strings) throws RemoteException {
        return null;
    }

    @Override
    public void register(IModuleCallback cb, int updateCode, int flag) throws RemoteException {
        // Codes 0 to 97 get the current DATA value replayed to the new callback; any other code is
        // ignored.
        if (updateCode >= 0 && updateCode < U_CNT_MAX) {
            ModuleCallbackList.update(cb, updateCode, new int[]{DataCanbus.DATA[updateCode]});
        }
    }

    int Recvflag = 0;
    Runnable mAccOnOff = new Runnable() {
        @Override
        public void run() {
            HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
            Recvflag = 5;
            // Each ACC on forgets the chosen view, so entering reverse publishes nothing until cmd
            // 0 sets a view again.
            viewstate = 0;
        }
    };

    Runnable CONTROL_CAR_ACCON = new Runnable() {
        @Override
        public void run() {
            // Counts 4, 3, 2 and 1 over four ticks, then removes itself at 0 and resets to 5 for
            // the next ACC on.
            Recvflag--;
            if (Recvflag > 0) {
                switch (DataMain.sAccOn) {
                    case 1:
                        break;


                }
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
        EventMain.NE_BACKCAR.removeNotify(mBackCar);
    }


}
