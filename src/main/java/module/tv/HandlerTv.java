/*
 * Applies incoming TV state changes. Each setter stores the value in DataTv only when it differs,
 * then pushes it out through ModuleTv.update under a fixed code: 0 type, 1 frequency, 2 channel, 3
 * format, 4 channel count, 5 search state, 6 area. ModuleTv.register replays current values under
 * these same codes. moduleId swaps the command implementation. tvType also stores the choice,
 * toggles the TV app and broadcasts its visibility.
 */
package module.tv;

import android.util.Log;

import app.DataApp;
import app.ToolkitApp;

import chip.HandlerChip;

import com.valdetra.ipc.IModuleCallback;

import module.main.HandlerMain;
import module.main.ModuleMain;

import store.DataStore;

import util.ModuleCallbackList;

public class HandlerTv {

    /**
     * Calls cmdOut on the old command object before replacing it, then cmdIn on the new one;
     * passing the current ID again does nothing. IDs 1, 2 and 3 select specific implementations,
     * and any other ID falls back to the stub.
     */
    public static void moduleId(int sTemp) {
        if (DataTv.sModuleId != sTemp) {
            Log.e("tv", ">>>>>>>>>>>>>>    moduleId: " + sTemp);
            DataTv.sModuleId = sTemp;
            DataTv.sCmd.cmdOut();
            switch (sTemp) {
                case 1:
                    DataTv.sCmd = new CmdTv();
                    break;
                case 3:
                    DataTv.sCmd = new CmdTvDTMBy8288();
                    break;
                case 2:
                    DataTv.sCmd = new CmdTvDTM();
                    break;
                default:
                    DataTv.sCmd = new ICmdTv.Stub();
                    break;
            }
            DataTv.sCmd.cmdIn();
        }
    }

    /**
     * A repeated value is dropped, so callbacks only see real changes; every setter below uses the
     * same guard.
     */
    public static void freq(int sTemp) {
        if (DataTv.sFreq != sTemp) {
            DataTv.sFreq = sTemp;
            update(1, sTemp);
        }
    }

    public static void channel(int sTemp) {
        if (DataTv.sChannel != sTemp) {
            DataTv.sChannel = sTemp;
            update(2, sTemp);
        }
    }

    public static void format(int sTemp) {
        if (DataTv.sFormat != sTemp) {
            DataTv.sFormat = sTemp;
            update(3, sTemp);
            EventTv.NE_FORMAT.onNotify();
        }
    }

    public static void channelCnt(int sTemp) {
        if (DataTv.sChannelCnt != sTemp) {
            DataTv.sChannelCnt = sTemp;
            update(4, sTemp);
        }
    }

    /**
     * Besides the update, this saves the type when local storage is on. It enables the TV app only
     * when HandlerChip.isSixCamera() is false and the type is above 0. It then broadcasts string
     * code 39 as 0 for the default type and 1 otherwise. For example, a type of -1 disables the
     * app but still broadcasts 1.
     */
    public static void tvType(int tvType) {
        if (DataTv.sTvType != tvType) {
            DataTv.sTvType = tvType;
            update(0, tvType);
            EventTv.NE_FORMAT.onNotify();

            // update store
            if (DataStore.localStore) {
                ModuleTv tv = ModuleTv.getInstnace();
                if (tv != null) {
                    tv.setOption(TvStore.TYPE.ordinal(), tvType);
                }
            }

            ToolkitApp.appEnable(DataApp.sAppTvPrefix,
                    (!(HandlerChip.isSixCamera())) && tvType > 0 ? 1 : 0
            );

            HandlerMain.updateStrs(39, tvType == DataTv.TV_TYPE_DEF ? 0 : 1, DataApp.sAppTvPrefix);
        }
    }

    /**
     * Sends code 39 with value 1 to this one callback only when a TV type above 0 is set; a null
     * callback or type 0 sends nothing.
     */
    public static void tvVisible(IModuleCallback cb){
        if(cb == null) {
            return ;
        }

        if (DataTv.sTvType > 0) {
            ModuleCallbackList userCallbackList = ModuleMain.getInstance().getCallbackList();
            if (userCallbackList != null) {
                userCallbackList.updateForCallBack(cb, 39, 1, DataApp.sAppTvPrefix);
            }
        }
    }

    public static void searchState(int sTemp) {
        if (DataTv.sSearchState != sTemp) {
            DataTv.sSearchState = sTemp;
            update(5, sTemp);
        }
    }

    public static void area(int sTemp) {
        if (DataTv.sArea != sTemp) {
            DataTv.sArea = sTemp;
            update(6, sTemp);
        }
    }

    /**
     * Hands the values to the ModuleTv singleton's update with no float or string payload.
     */
    public static void update(int commendID, int... values) {
        ModuleTv tv = ModuleTv.getInstnace();
        if (tv != null) {
            tv.update(commendID, values, null, null);
        }
    }

}
