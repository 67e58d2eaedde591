/*
 * Turns steering-wheel key frames (first byte 0x20) into HandlerAnalysis.keyEvent calls and
 * handles a 360-view status frame (0x7D); all other frames are ignored. Most keys go through
 * KeyCanKeyTable: a state byte of 0x01 sends the mapped code with argument 0, and 0x00 sends
 * argument 1 for the key remembered in TemCanKey. Key 9 instead picks its output from the
 * Bluetooth phone state. in() sets capability flags and registers the ACC-on notifier, and out()
 * removes it along with the matching one-second tick.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;

import util.ModuleCallbackList;

public class CAR_0452_OD_Hummer_All extends CanbusBase {

    /**
     * TemCanKey stores the table index of the last recognised key, with 0xff meaning none. A
     * state-0x00 frame can then send the paired call for that key even when it carries a different
     * code.
     */
    int CanKey = 0, TemCanKey = 0xff;
    /**
     * Each row maps a CAN key code to a keyEvent code. Key 9 has its own case, so its row is not
     * used for mapping.
     */
    int[][] KeyCanKeyTable ={
            {1,7},{2,8},{3,4},{4,3},{5,12},
            {7,2},{8,13},{9,18},
    };

    @Override
    public void onHandle(byte[] data, int start, int length) {
        // data[start] is compared as a signed byte; both case constants are below 0x80, so they
        // can match.
        switch(data[start]) {
            case 0x20:
                byte key =data[start + 2];
                byte key_break =data[start + 3];

                CanKey = key&0xff;
                int i;

                // When no row matches, i ends equal to KeyCanKeyTable.length and TemCanKey keeps
                // its old value.
                for (i = 0; i < KeyCanKeyTable.length; i++) {
                    if (CanKey == KeyCanKeyTable[i][0]) {
                        if (CanKey != 0)
                        {
                            TemCanKey = i;

                        }
                        break;
                    }
                }

                switch (CanKey)
                {
                    case 0x09:
                    {
                        // key action depends on the current phone state
                        if((key_break&0xff)==0x01)
                        {
                            // Phone states 3 and 5 send code 26; every other state, 4 included,
                            // sends code 18. Each choice sends argument 0 and then 1 at once, and
                            // a state byte other than 0x01 does nothing.
                            switch(DataBt.sPhoneState)
                            {
                                case 3:
                                case 5:
                                {
                                    HandlerAnalysis.keyEvent(26,0);
                                    HandlerAnalysis.keyEvent(26,1);
                                }
                                break;
                                case 4:
                                {
                                    HandlerAnalysis.keyEvent(18,0);
                                    HandlerAnalysis.keyEvent(18,1);
                                }
                                break;
                                default:
                                {
                                    HandlerAnalysis.keyEvent(18,0);
                                    HandlerAnalysis.keyEvent(18,1);
                                }
                                break;
                            }

                        }

                    }
                    break;
                    default:
                    {

                        // State 0x01 sends the mapped code with argument 0, for example key 5
                        // sends keyEvent(12, 0). An unknown key sends nothing.
                        if((key_break&0xff)==0x01){
                            if (i < KeyCanKeyTable.length) {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                            }
                        }
                        else if((key_break&0xff)==0x00){

                            // After key 5, a state-0x00 frame sends keyEvent(12, 1) whatever its
                            // own key code is, then TemCanKey returns to 0xff.
                            if (TemCanKey < KeyCanKeyTable.length&&TemCanKey!=0xff) {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                            }
                            TemCanKey=0xff;
                        }
                        break;
                    }
                }
                break;
            case 0x7D:
                // Only sub-type 0x01 is handled. Bits 3 and 4 of byte 3 go to the 360-view helper,
                // and the whole byte is broadcast on code 1049 tagged 0x0B.
                switch (data[start + 2] & 0xFF) {
                    case 0x01:
                        Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((data[start + 3] >> 3 ) & 0x01 , ((data[start + 3] >> 4) & 0x01), 0x0);
                        ModuleCallbackList.update(DataCanbus.MCLS,1049, new int[]{0x0B, data[start + 3] & 0xFF,}, null, null);
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void in() {
        // Flags not assigned here, such as mExistAirControl, keep whatever value they already
        // hold.
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistRotating = 0;

        EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
    }

    @Override
    public void out() {
        EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
        // Also drops the one-second tick registered under CONTROL_CAR_ACCON.
        HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
    }

    /**
     * No command codes are handled.
     */
    @Override
    public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)
            throws RemoteException {

    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts,
                            String[] strs) throws RemoteException {

        // Always returns null.
        return null;
    }

    /**
     * Nothing is sent back, so a newly registered callback receives no initial value.
     */
    @Override
    public void register(IModuleCallback callback, int updateCode, int update)
            throws RemoteException {

    }

}
