/*
 * Decodes one model's CAN frames: a fuel-consumption value, and steering-wheel keys mapped through
 * KeyCanKeyTable into key events. When analysis by server is on, in() switches the car display on
 * and redraws it through Type1Xp1Data.CarDisNormal8 whenever radio frequency or band, play time,
 * track or app id change. out() checks the same flag before removing those listeners and switching
 * the display off. cmd and register do nothing and get returns null.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;
import module.radio.EventRadio;

public class CAR_0286_BG_XP1_Audi extends CanbusBase {
    public static final int U_CARINFO_BEGIN = 0;
    public static final int U_CNT_MAX = 2;
    public static final int U_CUR_OIL_EXPEND = 1;
    int TemCanKey;
    int CanKey = 0;
    /**
     * Pairs raw key codes with the codes passed to HandlerAnalysis.keyEvent; the first match wins.
     */
    int[][] KeyCanKeyTable = {new int[]{2, 18}, new int[]{3, 13}, new int[]{4, 7}, new int[]{5, 8}, new int[]{6, 12}, new int[]{8, 3}, new int[]{9, 4}, new int[]{10, 38}};
    private Runnable mCarDisNormal = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            Type1Xp1Data.CarDisNormal8();
        }
    };

    @Override // module.canbus.CanbusBase
    public void onHandle(byte[] data, int start, int len) {
        switch (data[start]) {
            case 22:
                // Low byte first; for example, 0x2C and 0x01 give 300. The 0xffff mask drops the
                // sign extension of the high byte.
                HandlerCanbus.update(U_CUR_OIL_EXPEND, new int[]{(data[start + 2] & 255) | ((data[start + 3] << 8) & 0xffff)});
                return;
            case 35:
                if (!DataCanbus.isAnalysisByServer()) {
                    return;
                }
                byte B0 = data[start + 2];
                byte B1 = data[start + 3];
                this.CanKey = B0 & 255;
                int i = 0;
                while (true) {
                    if (i >= this.KeyCanKeyTable.length) {
                        break;
                    } else if (this.CanKey != this.KeyCanKeyTable[i][0]) {
                        i++;
                    } else {
                        if (this.CanKey != 0) {
                            this.TemCanKey = i;
                        }
                        break;
                    }
                }
                // A nonzero state is a press and emits state 0 for a matched key. Zero is a
                // release and emits state 1 for TemCanKey, the last matched row. Since TemCanKey
                // starts at 0, a release before any press emits key 18.
                if ((B1 & 255) != 0) {
                    if (i < this.KeyCanKeyTable.length) {
                        HandlerAnalysis.keyEvent(this.KeyCanKeyTable[i][1], 0);
                        return;
                    }
                    return;
                } else if (i <= this.KeyCanKeyTable.length) {
                    HandlerAnalysis.keyEvent(this.KeyCanKeyTable[this.TemCanKey][1], 1);
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    private void CarDisPowerOnOff(int state) {
        // Sends 1 to switch the car display on and 0 to switch it off.
        ToolkitDev.writeMcu(227, 129, 1, state);
    }

    @Override // module.canbus.CanbusBase
    public void in() {
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 0;
        CANBUS_INFO.mExistAir = 0;
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistRotating = 0;
        if (DataCanbus.isAnalysisByServer()) {
            CarDisPowerOnOff(1);
            EventRadio.NE_RADIO_FREQ.addNotify(this.mCarDisNormal, 1);
            EventRadio.NE_RADIO_BAND.addNotify(this.mCarDisNormal, 1);
            EventMain.NE_PLAY_TIME.addNotify(this.mCarDisNormal, 1);
            EventMain.NE_PLAY_TRACK.addNotify(this.mCarDisNormal, 1);
            EventMain.NE_APP_ID.addNotify(this.mCarDisNormal, 1);
        }
    }

    @Override // module.canbus.CanbusBase
    public void out() {
        if (DataCanbus.isAnalysisByServer()) {
            EventRadio.NE_RADIO_FREQ.removeNotify(this.mCarDisNormal);
            EventRadio.NE_RADIO_BAND.removeNotify(this.mCarDisNormal);
            EventMain.NE_PLAY_TIME.removeNotify(this.mCarDisNormal);
            EventMain.NE_PLAY_TRACK.removeNotify(this.mCarDisNormal);
            EventMain.NE_APP_ID.removeNotify(this.mCarDisNormal);
            CarDisPowerOnOff(0);
        }
    }

    @Override // module.canbus.CanbusBase
    public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
    }

    @Override // module.canbus.CanbusBase
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
        return null;
    }

    @Override // module.canbus.CanbusBase
    public void register(IModuleCallback cb, int updateCode, int update) throws RemoteException {
    }
}
