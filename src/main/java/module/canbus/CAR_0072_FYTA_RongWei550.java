/*
 * Decodes two kinds of short frames for this vehicle, but only when analysis is done on the server
 * side. Steering-wheel key frames become key actions, and outside-temperature frames go to
 * HandlerMain.tempOut. The constructor sets the CANBUS_INFO capability flags once. Registration,
 * commands and the in/out lifecycle hooks do nothing here.
 */
package module.canbus;

import android.os.RemoteException;

import bsp.HandlerBspKey;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;
import module.main.HandlerMain;

public class CAR_0072_FYTA_RongWei550 extends CanbusBase{

    public CAR_0072_FYTA_RongWei550(){
        CANBUS_INFO.mAppShow = null;

        CANBUS_INFO.mExistDoor = 0;
        CANBUS_INFO.mExistAir = 0;

        CANBUS_INFO.mExistTempOut = 1;

        CANBUS_INFO.mExistRotating = 0;
    }

    @Override
    public void register(IModuleCallback callback, int what, int update) throws RemoteException {

    }

    @Override
    public void onHandle(byte[] msg, int off, int act) {
        // Every frame is ignored unless DataCanbus.isAnalysisByServer() is true. The third
        // parameter is not read, so msg must hold at least off + 4 bytes.
        if(DataCanbus.isAnalysisByServer()){
            int value = 0;

            // A frame F0 66 77 carries the key code in its fourth byte.
            if ((msg[off + 0] & 0xFF) == 0xF0) {
                if ((msg[off + 1] & 0xFF) == 0x66) {
                    if ((msg[off + 2] & 0xFF) == 0x77) {
                        value = (msg[off + 3] & 0xFF);
                        CarKeyRoweProc(value);
                    }
                }
            }else if ((msg[off + 0] & 0xFF) == 0xF2) {
                if ((msg[off + 1] & 0xFF) == 0x55){
                    if ((msg[off + 2] & 0xFF) == 0x66){
                        // The fourth byte is sign-magnitude: bit 7 is the sign and the rest is
                        // scaled by 10 around 1000. For example, 0x85 gives 1000 - 50 = 950 and
                        // 0x05 gives 1000 + 50 = 1050.
                        if (((msg[off + 3] & 0xFF) & 0x80) != 0)
                            value = 1000 - (((msg[off + 3] & 0xFF) & 0x7F) * 10);
                        else
                            value = 1000 + ((msg[off + 3] & 0xFF) * 10);
                        // Results of 600 or less are dropped, which happens when the sign bit is
                        // set and the magnitude is 40 or more.
                        if(value > 600)
                            HandlerMain.tempOut(value);
                    }
                }
            }
        }
    }

    /**
     * Each recognised code calls its handler twice, first with 0 and then with 1. Codes 3 and 4
     * both map to mute, and any code outside 1 to 8 does nothing.
     */
    void CarKeyRoweProc(int code) {
        switch (code) {
            case 0x01:
                HandlerBspKey.bspKeyVolUp(0);
                HandlerBspKey.bspKeyVolUp(1);
                break;

            case 0x02:
                HandlerBspKey.bspKeyVolDown(0);
                HandlerBspKey.bspKeyVolDown(1);
                break;

            case 0x03:
                HandlerBspKey.bspKeyMute(0);
                HandlerBspKey.bspKeyMute(1);
                break;

            case 0x04:
                HandlerBspKey.bspKeyMute(0);
                HandlerBspKey.bspKeyMute(1);
                break;

            case 0x05:
                HandlerBspKey.bspKeyBack(0);
                HandlerBspKey.bspKeyBack(1);
                break;

            case 0x06:
                HandlerAnalysis.canbusKeyEnter(0);
                HandlerAnalysis.canbusKeyEnter(1);
                break;

            case 0x07:
                HandlerAnalysis.canbusKeyNext(0);
                HandlerAnalysis.canbusKeyNext(1);
                break;

            case 0x08:
                HandlerAnalysis.canbusKeyPrev(0);
                HandlerAnalysis.canbusKeyPrev(1);
                break;
        }
    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {

    }

    @Override
    public void in() {

    }

    @Override
    public void out() {

    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
        return null;
    }
}
