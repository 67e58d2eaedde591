package module.canbus;

import android.app.ActivityManager;
import android.os.SystemProperties;
import app.DataApp;
import app.ObjApp;
import app.ToolkitApp;
import chip.DataChip;

import com.valdetra.ipc.IModuleCallback;

import dev.ToolkitDev;
import java.util.List;
import module.canbus.analysis.HandlerAnalysis;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.main.ModuleMain;
import module.sound.DataSound;
import module.sound.HandlerSound;
import store.HandlerStore;

import util.ComparableSparseIntArray;
import util.JumpPage;
import util.ModuleCallbackList;
import util.log.LogType;

public class HandlerCanbus {
	public static boolean recxzm_flag = false;
	public static boolean recwc_flag = false;
	public static int pre_WheelAngle;
public static void canbusAirVer(String str) {
        // A null version always publishes with 0, even when repeated. A non-null version publishes
        // with 1 only when it differs from the stored value.
        if (str == null) {
            DataCanbus.sCanbusAirVer = str;
            update(1023, 0, str);
        } else if(!str.equals(DataCanbus.sCanbusAirVer)) {
            DataCanbus.sCanbusAirVer = str;
            update(1023, 1, str);
        }
    }
    public static void airWindowEnable(int status) {
        // Each of these setters publishes and stores only on a change, so a repeated value causes
        // no update and no store write.
        if (DataCanbus.sAirWindowEnable != status) {
            DataCanbus.sAirWindowEnable = status;
            update(1001, new int[] {DataCanbus.sAirWindowEnable});
            HandlerStore.armStoreDelay(137, status);
        }
    }

    public static void doorWindowEnable(int status) {
        if (DataCanbus.sDoorWindowEnable != status) {
            DataCanbus.sDoorWindowEnable = status;
            update(1002, new int[] {DataCanbus.sDoorWindowEnable});
            HandlerStore.armStoreDelay(142, status);
        }
    }

    public static void syncEnable(int status) {
        if (DataCanbus.sExistSync != status) {
            DataCanbus.sExistSync = status;
            update(1022, new int[] {DataCanbus.sExistSync});
            HandlerStore.armStoreDelay(151, status);
        }
    }
    public static void driverOnRight(int status) {
        if (DataCanbus.sDriverOnRight != status) {
            DataCanbus.sDriverOnRight = status;
            update(1003, new int[] {DataCanbus.sDriverOnRight});
            // Listeners for the driver side are notified before the value is queued for storage.
            EventCanbus.NE_DRIVER_RIGHT.onNotify();
            HandlerStore.armStoreDelay(136, status);
        }
    }

    public static void existCarVol(int status) {
        if (DataCanbus.sExistCarVol != status) {
            DataCanbus.sExistCarVol = status;
            calcUseCarVol();
        }
    }

    public static void existCarField(int status) {
        if (DataCanbus.sExistCarField != status) {
            DataCanbus.sExistCarField = status;
            calcUseCarField();
        }
    }

    public static void existCarEq(int status) {
        if (DataCanbus.sExistCarEq != status) {
            DataCanbus.sExistCarEq = status;
            calcUseCarEq();
        }
    }

    public static void frozenCarVol(int status) {
        if (DataCanbus.sFrozenCarVol != status) {
            DataCanbus.sFrozenCarVol = status;
            calcUseCarVol();
        }
    }

    public static void frozenCarField(int status) {
        if (DataCanbus.sFrozenCarField != status) {
            DataCanbus.sFrozenCarField = status;
            calcUseCarField();
        }
    }

    public static void frozenCarEq(int status) {
        if (DataCanbus.sFrozenCarEq != status) {
            DataCanbus.sFrozenCarEq = status;
            calcUseCarEq();
        }
    }

    public static void calcUseCarVol() {
        int value = 0;
        // Car volume is in use only when it exists and is not frozen. Any other combination gives
        // 0.
        if(!(DataCanbus.sExistCarVol == 0 || DataCanbus.sFrozenCarVol != 0)) {
            value = 1;
        }

        if(DataCanbus.sUseCarVol != value) {
            DataCanbus.sUseCarVol = value;
        }
    }

    public static void calcUseCarField() {
        int value = 0;
        if(!(DataCanbus.sExistCarField == 0 || DataCanbus.sFrozenCarField != 0)) {
            value = 1;
        }

        if(DataCanbus.sUseCarField != value) {
            DataCanbus.sUseCarField = value;
        }
    }

    public static void calcUseCarEq() {
        int value = 0;
        if(!(DataCanbus.sExistCarEq == 0 || DataCanbus.sFrozenCarEq != 0)) {
            value = 1;
        }

        // When EQ turns on, the three MCU gains (indexes 0..2) are pushed again so the sound
        // module starts from the stored values.
        if(DataCanbus.sUseCarEq != value) {
            DataCanbus.sUseCarEq = value;
            HandlerSound.update(17, value);
            if(value != 0) {
                int i = 0;

                while(i < 3) {
                    HandlerSound.eqGainSrc(i, DataSound.EQ_GAIN_MCU[i]);
                    ++i;
                }
            }
        }
    }

    public static void fixVol() {
        // Volume is forwarded to the canbus only when the server does the analysis.
        if(DataCanbus.isAnalysisByServer()) {
            DataCanbus.sCanbus.vol2Ic(DataSound.sVolSrc);
        }

    }

    public static void existDoor(int status) {
        if (DataCanbus.sExistDoor != status) {
            DataCanbus.sExistDoor = status;
            update(1004, new int[] {DataCanbus.sExistDoor});
        }
    }

    public static void existRatating(int status) {
        if (DataCanbus.sExistRotating != status) {
            DataCanbus.sExistRotating = status;
            update(1035, new int[] {DataCanbus.sExistRotating});
        }
    }

    public static void existNewAirSP(int status) {
        if (DataCanbus.sExistNewAirControlSP != status) {
            DataCanbus.sExistNewAirControlSP = status;
            update(1041, new int[] {DataCanbus.sExistNewAirControlSP});
        }
    }

    public static void existSideRadar(int status) {
        if (DataCanbus.sExistSideRadar != status) {
            DataCanbus.sExistSideRadar = status;
            update(1046, new int[] {DataCanbus.sExistSideRadar});
        }
    }

    public static void existCarTire(int status) {
        if (DataCanbus.sExistCarTire != status) {
            DataCanbus.sExistCarTire = status;
            update(1050, new int[] {DataCanbus.sExistCarTire});
        }
    }

    public static void existAir(int status) {
        if (DataCanbus.sExistAir != status) {
            DataCanbus.sExistAir = status;
            update(1007, new int[] {DataCanbus.sExistAir});
        }
    }

    public static void existTempOut(int status) {
        if (DataCanbus.sExistTempOut != status) {
            DataCanbus.sExistTempOut = status;
            update(1012, new int[] {DataCanbus.sExistTempOut});
        }
    }

    public static void existAirControl(int status) {
        if (DataCanbus.sExistAirControl != status) {
            DataCanbus.sExistAirControl = status;
            update(1018, new int[] {DataCanbus.sExistAirControl});
        }
    }

    public static void existPanorama(int status) {
        if (DataCanbus.sExistPanorama != status) {
            DataCanbus.sExistPanorama = status;
            update(1009, new int[] {DataCanbus.sExistPanorama});
        }
    }

    public static void existCarRadio(int status) {
        if (DataCanbus.sExistCarRadio != status) {
            DataCanbus.sExistCarRadio = status;
            update(1016, new int[] {DataCanbus.sExistCarRadio});
            updateVisibility(null);
        }
    }

    public static void HideRadio(int status) {
        if (DataCanbus.sHideRadio != status) {
            DataCanbus.sHideRadio = status;
            update(1036, new int[] {DataCanbus.sHideRadio});
            updateVisibility(null);
        }
    }

    public static void existCarDVR(int status) {
        if (DataCanbus.sExistCarDvr != status) {
            DataCanbus.sExistCarDvr = status;
            update(1034, new int[] {DataCanbus.sExistCarDvr});
            // The DVR app is hidden exactly when the flag is 0.
            ModuleMain.getInstance().hideApp("com.valdetra.canbusdvr", DataCanbus.sExistCarDvr == 0);
        }
    }

    public static void existCarui(int status) {
        if (DataCanbus.sExistCarUI != status) {
            DataCanbus.sExistCarUI = status;
            updateVisibility(null);
        }
    }

    public static void updateVisibility(IModuleCallback callback) {
        ModuleMain.getInstance().hideApp(DataApp.sAppCarRadioPrefix, DataCanbus.sExistCarRadio == 0, callback);
        ModuleMain.getInstance().hideApp(DataApp.sAppCarVideoPrefix, DataCanbus.sExistCarUI == 0, callback);
    }

    public static void existRightCamera(int status) {
        if (DataCanbus.sExistRightCamera != status) {
            DataCanbus.sExistRightCamera = status;
        }
    }

    public static void cameraMode(int status) {
        if (DataCanbus.sCameraMode != status) {
            DataCanbus.sCameraMode = status;
            update(1013, new int[] {DataCanbus.sCameraMode});
        }
    }

    public static void appVisibility() {
        appVisibility(null);
    }

    public static void appVisibility(IModuleCallback callback) {
        // Does nothing until a canbus id has arrived, because CANBUS_INFO belongs to that canbus.
        if(DataCanbus.sCanbusIdReceived == 0) {
            return;
        }
        if(callback == null) {
            // Hide every known app first, then show the ones the canbus supports
            ComparableSparseIntArray<String> array = new ComparableSparseIntArray<>(-1);
            for (String app : DataCanbus.APP_LIST) {
                array.put(app, 0);
            }
            // Written after the APP_LIST entries, so an app present in both lists ends up shown
            // (1).
            String[] shown = DataCanbus.sCanbus.CANBUS_INFO.mAppShow;
            if(shown != null) {
                for (String app : shown) {
                    array.put(app, 1);
                }
            }
            int size = array.size();
            for (int i = 0; i < size; i++) {
                ModuleMain.getInstance().hideApp(array.keyAt(i), array.valueAt(i) == 0);
            }
            if(DataCanbus.sEventHandlerVisibility != null) {
                DataCanbus.sEventHandlerVisibility.onHandle(0, null, null, null, array);
            }
            ToolkitApp.appEnable("com.valdetra.canbusdvr", DataCanbus.sExistCarDvr);
            ToolkitApp.appEnable(DataApp.sAppCarVideoPrefix, DataCanbus.sExistCarUI);
            return;
        }
        // With a callback, only the shown apps are reported to that one callback. Hidden apps are
        // not sent.
        String[] shown = DataCanbus.sCanbus.CANBUS_INFO.mAppShow;
        ModuleCallbackList callbackList = ModuleMain.getInstance().getCallbackList();
        if(shown != null) {
            for (String app : shown) {
                if(callbackList != null) {
                    callbackList.updateForCallBack(callback, 39, 1, app);
                }
            }
        }
    }

    public static String getTopActivityName() {
        // The first task is the top one. Returns null when no task is listed or reading it throws.
        List<ActivityManager.RunningTaskInfo> tasks = ObjApp.getActivityManager().getRunningTasks(2);
        if(tasks != null && tasks.size() > 0) {
            try {
                return tasks.get(0).topActivity.getClassName();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }



    public static void airControl() {
        if(DataCanbus.sCanbusIdReceived != 0) {
            int[] support = DataCanbus.sCanbus.CANBUS_INFO.mAirControlSupport;
            if(support != null && support.length > 0) {
                HandlerMain.update(72, support);
            }
        }

    }
            // Decodes a two-digit BCD byte; invalid nibbles count as 0
            public static int CalcBCD(int data) {
                // Example: 0x25 gives 25, and 0x3A gives 30 because the low nibble is not a
                // decimal digit.
                int high = data >> 4;
                int low = data & 0x0F;

                if (high > 9) {
                    high = 0;
                }

                if (low > 9) {
                    low = 0;
                }

                return high * 10 + low;
            }
    public static boolean isIntOk(int[] ints, int len) {
        // A null array gives false rather than throwing.
        return ints != null && ints.length >= len;


    }

    public static void OpenRightCamera() {
        // Only launches and sends 121 when the camera app is not already on top, so repeated calls
        // do not relaunch it.
        if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
            JumpPage.activityByIntentName(DataApp.sAppRightCameraPrefix);
            ToolkitDev.writeMcu(1, 0, 121);
            ObjApp.getMsgView().msg(LogType.CANBUS, "Updata   FinalMain.U_RIGHTCAMERA_7870_ONOFF ---> 1");
            update(1017, new int[] {1});
            DataMain.s7870RightCamera = 1;
            HandlerMain.update(199, new int[] {DataMain.s7870RightCamera});
        }
    }

    public static void CloseRightCamera() {
        if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
            int chipId = DataChip.getChipId();
            // Chips 11, 12 and 13 clear the right-camera state without leaving the page. Other
            // chips leave the page according to sLanguage.
            if (chipId != 11 && chipId != 12 && chipId != 13) {
                if (DataMain.sLanguage == 2) {
                    JumpPage.bringFrontToBack();
                } else if (DataMain.sLanguage == 1) {
                    // Sends key 6 with 0 and then with 1.
                    HandlerAnalysis.keyEvent(6, 0);
                    HandlerAnalysis.keyEvent(6, 1);
                } else {
                    JumpPage.bringFrontToBack();
                }
            } else {
                ObjApp.getMsgView().msg(LogType.CANBUS, "Updata   FinalMain.U_RIGHTCAMERA_7870_ONOFF ---> 0");
                update(1017, new int[] {0});
                DataMain.s7870RightCamera = 0;
                HandlerMain.update(199, new int[] {DataMain.s7870RightCamera});
            }
            // Sent on every close while the app is on top, whichever branch ran above.
            ToolkitDev.writeMcu(1, 0, 120);
        }
    }

	public static void handguij(int data1) {
        // Track type 1 uses a 0..70 range centred on 35; other types use 0..40 centred on 20.
        // Static track forces the centre value.
        if(DataCanbus.mTrackType == 1){
            if( ModuleMain.getInstance().staticTrackEnable == 1){
                data1 = 35;
            }
        }else{
            if( ModuleMain.getInstance().staticTrackEnable == 1){
                data1 = 20;
            }
        }

        // Reversal mirrors within the same range, e.g. 50 becomes 70-50 = 20 for type 1.
        if(DataMain.sTrcakReverseEnable==1){
            if(DataCanbus.mTrackType == 1){
                data1 = 70 - data1;
            }
            else {
                data1 = 40 - data1;
            }
            HandlerMain.update(41, new int[]{data1});
        }else{
            HandlerMain.update(41, new int[]{data1});
        }

        // Rescales to about -32..32. Example: 70 gives (70-35)*32/35 = 32. The value stored in
        // sSteerAngle is this scaled one, not the 0..cntnum value HandguijNew stores.
        if(DataCanbus.mTrackType==1){
            data1 = data1-35;
            data1 = data1 *32/35;
            update(1049, new int[] {0,data1}, null, null);
        }else{
            data1 = data1-20;
            data1 = data1 *32/20;
            update(1049, new int[] {0,data1}, null, null);
        }

        ObjApp.getMsgView().msg(LogType.CANBUS, "Update steer  FinalMain.U_STEER_ANGLE === " + data1);
        if (DataMain.sSteerAngle != data1) {
            DataMain.sSteerAngle = data1;
            EventMain.NE_STEER_ANGLE.onNotify();
        }
    }

	 public static void HandguijNew(int LSBData,int MsbData,boolean RightMaxZero,int Maxvalue) {

	    // While either flag is set, incoming angle frames are ignored and no state changes.
	    if(recxzm_flag)return;
		if(recwc_flag)return;
        // A zero property falls back to 40, so cntnum is never 0 in the divisions below. The
        // default 40 gives cntnum 160.
        int cntmax=SystemProperties.getInt("persist.fyt.track_angle_max", 40);
        if(cntmax==0)cntmax=40;
        int cntnum=cntmax*4;
        int WheelAngle = 0;
        int SIGN_NUM = 0;

        // Builds an unsigned 16-bit value from the two bytes. Only the low 8 bits of each argument
        // count.
        WheelAngle = ((MsbData<<8)&0xff00)|(LSBData&0xff);
        WheelAngle &=0xffff;
        // Negative 16-bit angle: keep the magnitude, remember the sign
        if((WheelAngle&0x8000)!=0)
        {
            SIGN_NUM = 1;
            // Two's-complement magnitude. For example, 0xFFF6 becomes 65536-65526 = 10 with
            // SIGN_NUM 1.
            WheelAngle = 65536-WheelAngle;
        }

        // Scales the raw magnitude onto half the track range. Example with the default cntnum 160
        // and Maxvalue 540: a raw 270 gives 270*160/1080 = 40. Maxvalue must be non-zero because
        // it is the divisor.
        WheelAngle = (WheelAngle*cntnum)/(Maxvalue*2);
        // Clamps to one side of the range, so readings above Maxvalue still stay within 0..cntnum
        // once the centre offset is added.
        if(WheelAngle>(cntnum/2))
            WheelAngle = cntnum/2;

        // RightMaxZero chooses which sign lands above the centre cntnum/2. Example: magnitude 40
        // with cntnum 160 gives 120 on one side and 40 on the other.
        if(RightMaxZero) {
            if(SIGN_NUM==0)
                WheelAngle = WheelAngle+(cntnum/2);
            else
                WheelAngle = (cntnum/2)-WheelAngle;
        }else{
            if(SIGN_NUM==1)
                WheelAngle = WheelAngle+(cntnum/2);
            else
                WheelAngle = (cntnum/2)-WheelAngle;
        }

        // Only the value sent as 41 is pinned to the centre here. data2 and sSteerAngle below
        // still use the computed angle.
        if (ModuleMain.getInstance().staticTrackEnable == 1) {
            HandlerMain.update(41, new int[]{cntnum/2, cntnum, cntmax*2});
            ObjApp.getMsgView().msg(LogType.CANBUS, "Update  U_STEER_ANGLE ---> staticTrackEnable = "
                    +ModuleMain.getInstance().staticTrackEnable);
        }else{
            if(DataMain.sTrcakReverseEnable ==1 ) {
                // Mirrors the angle around the centre. With cntnum 160, 120 becomes 40.
                WheelAngle = cntnum-WheelAngle;
                HandlerMain.update(41, new int[]{WheelAngle, cntnum, cntmax*2});
            } else {
                HandlerMain.update(41, new int[]{WheelAngle, cntnum, cntmax*2});
            }
            ObjApp.getMsgView().msg(LogType.CANBUS, "Update  U_STEER_ANGLE ---> WheelAngle = "
                    +WheelAngle+"------ cntnum = "+cntnum);
        }
        // Recentres to a range of about -32..32. Example: (120-80)*64/160 = 16. Integer division
        // truncates toward zero.
        int data2 = WheelAngle-cntnum/2;
        data2 = data2*64/cntnum;
        update(1049, new int[] {0,data2}, null, null);

        if (DataMain.sSteerAngle != WheelAngle) {
            DataMain.sSteerAngle = WheelAngle;
            EventMain.NE_STEER_ANGLE.onNotify();
        }
        pre_WheelAngle = WheelAngle;
    }



	    public static void HandguijNew2(int LSBData,int MsbData,int flag,int Maxvalue) {

	    if(recxzm_flag)return;
		if(recwc_flag)return;

        int cntmax= SystemProperties.getInt("persist.fyt.track_angle_max", 40);
        if(cntmax==0)cntmax=40;
        int cntnum=cntmax*4;
        int WheelAngle = 0;
        WheelAngle = ((MsbData<<8)&0xff00)|(LSBData&0xff);
        WheelAngle &=0xffff;
        // Unlike HandguijNew, the raw value is treated as unsigned. The side comes only from flag
        // (1 = above centre).
        WheelAngle = (WheelAngle*cntnum)/(Maxvalue*2);
        if(WheelAngle>(cntnum/2))
            WheelAngle = cntnum/2;

        // Any flag other than 1 maps below the centre.
        if(flag==1)
            WheelAngle = WheelAngle+(cntnum/2);
        else
            WheelAngle = (cntnum/2)-WheelAngle;

        if (ModuleMain.getInstance().staticTrackEnable == 1) {
            HandlerMain.update(41, new int[]{cntnum/2, cntnum, cntmax*2});
            ObjApp.getMsgView().msg(LogType.CANBUS, "Update  U_STEER_ANGLE ---> staticTrackEnable = "
                    +ModuleMain.getInstance().staticTrackEnable);
        }else{
            if(DataMain.sTrcakReverseEnable ==1 ) {
                WheelAngle = cntnum-WheelAngle;
                HandlerMain.update(41, new int[]{WheelAngle, cntnum, cntmax*2});
            } else {
                HandlerMain.update(41, new int[]{WheelAngle, cntnum, cntmax*2});
            }
            ObjApp.getMsgView().msg(LogType.CANBUS, "Update  U_STEER_ANGLE ---> WheelAngle = "
                    +WheelAngle+"------ cntnum = "+cntnum);
        }

        int data2 = WheelAngle-cntnum/2;
        data2 = data2*64/cntnum;
        update(1049, new int[] {0,data2}, null, null);
        if (DataMain.sSteerAngle != WheelAngle) {
            DataMain.sSteerAngle = WheelAngle;
            EventMain.NE_STEER_ANGLE.onNotify();
        }
    }
}
