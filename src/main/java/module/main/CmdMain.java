/*
 * Turns UI application IDs into MCU source-state codes written with ToolkitDev.writeMcu on channel
 * 1, and keeps the MCU link and the Bluetooth phone state in step. cmdIn starts a handshake loop
 * that repeats every second and subscribes to phone-state events; cmdOut undoes both. appId,
 * serialized by lock, first forces the phone or extra-call channel during calls. It then pauses
 * and kills a mutex third-party player, and passes the ID to HandlerMain, the MCU and the sound
 * module. checkMcuState also arms syncMcuState, which later compares the requested state with the
 * one the MCU reports.
 */
package module.main;

import android.os.SystemProperties;
import android.util.Log;

import app.ObjApp;
import app.ToolkitApp;

import dev.ToolkitDev;

import module.amp.DataAmp;
import module.bt.DataBt;
import module.bt.EventBt;
import module.sound.DataSound;
import module.sound.HandlerSound;

import util.HandlerHelper;
import util.HandlerNotRemove;
import util.Utils;

public class CmdMain implements ICmdMain {

    /**
     * The length of APP_ID_MAP_MCU_STATE; appId only maps IDs 0 to 19, which is the range of this
     * table.
     */
    public static final int MCU_STATE_CNT_MAX = 20;

    public final static int MCU_STATE_RADIO = 0x12,
            MCU_STATE_TV = 0x11,
            MCU_STATE_BTPHONE = 0x17,
            MCU_STATE_IPOD = 0x18,
            MCU_STATE_MP3 = 0x1a,
            MCU_STATE_AV1 = 0x15,
            MCU_STATE_BTAV = 0x19,
            MCU_STATE_DVD = 0x10,
            MCU_STATE_RSV1 = 0x28,
            MCU_STATE_RSV2 = 0x29,
            MCU_STATE_RSV3 = 0x2a,
            MCU_STATE_RSV4 = 0x2b,
            MCU_STATE_RSV5 = 0x2c,
            MCU_STATE_CAR_RADIO = 0x23,
            MCU_STATE_CAR_BTPHONE = 0x24,
            MCU_STATE_CAR_USB = 0x25,
            MCU_STATE_DVR = 0x27,
            MCU_STATE_NULL = 0x1b,
            MCU_STATE_CAR_SD = 0x26;

    /**
     * Indexed by app ID and first filled with MCU_STATE_NULL; defCfg then sets IDs 1 to 17, so IDs
     * 0, 18 and 19 stay MCU_STATE_NULL.
     */
    public static final int[] APP_ID_MAP_MCU_STATE = new int[MCU_STATE_CNT_MAX];
    static {
        for (int i = 0; i < MCU_STATE_CNT_MAX; i++) {
            APP_ID_MAP_MCU_STATE[i] = MCU_STATE_NULL;
        }
        defCfg();
    }

    /**
     * Rewrites only entries 1 to 17 and leaves 0, 18 and 19 untouched. For example, app ID 7 maps
     * to 0x18.
     */
    public static void defCfg() {
        APP_ID_MAP_MCU_STATE[1] = MCU_STATE_RADIO;
        APP_ID_MAP_MCU_STATE[2] = MCU_STATE_BTPHONE;
        APP_ID_MAP_MCU_STATE[3] = MCU_STATE_BTAV;
        APP_ID_MAP_MCU_STATE[4] = MCU_STATE_DVD;
        APP_ID_MAP_MCU_STATE[5] = MCU_STATE_AV1;
        APP_ID_MAP_MCU_STATE[6] = MCU_STATE_TV;
        APP_ID_MAP_MCU_STATE[7] = MCU_STATE_IPOD;
        APP_ID_MAP_MCU_STATE[8] = MCU_STATE_MP3;
        APP_ID_MAP_MCU_STATE[9] = MCU_STATE_RSV1;
        APP_ID_MAP_MCU_STATE[10] = MCU_STATE_RSV2;
        APP_ID_MAP_MCU_STATE[11] = MCU_STATE_CAR_RADIO;
        APP_ID_MAP_MCU_STATE[12] = MCU_STATE_CAR_BTPHONE;
        APP_ID_MAP_MCU_STATE[13] = MCU_STATE_CAR_USB;
        APP_ID_MAP_MCU_STATE[14] = MCU_STATE_DVR;
        APP_ID_MAP_MCU_STATE[15] = MCU_STATE_RSV3;
        APP_ID_MAP_MCU_STATE[16] = MCU_STATE_RSV4;
        APP_ID_MAP_MCU_STATE[17] = MCU_STATE_RSV5;
    }


    @Override
    public void cmdIn() {
        // A delay of 0 runs the handshake at once; it then reposts itself every second until
        // cmdOut removes it.
        HandlerHelper.postDelayed(HandlerNotRemove.getInstance(), mHandshakeMcu, 0L);
        EventBt.NE_PHONE_STATE.addNotify(mNotifyPhoneState, 1);
    }

    @Override
    public void cmdOut() {
        HandlerHelper.removeCallbacks(HandlerNotRemove.getInstance(), mHandshakeMcu);
        EventBt.NE_PHONE_STATE.removeNotify(mNotifyPhoneState);
    }

    private Runnable mHandshakeMcu = new Runnable() {

        @Override
        public void run() {
            // While the MCU is not connected, each run sends 0xaa 0x55, plus 0xf5 or 0xf6
            // depending on mBeepType when beepTypeSetting is on. After connection the loop keeps
            // running but writes nothing.
            if (DataMain.sConnectMcu != 1) {
                ToolkitDev.writeMcu(1, 0xaa, 0x55);
                if (DataSound.beepTypeSetting) {
                    ToolkitDev.writeMcu(1, 0, DataSound.mBeepType == 0 ? 0xf5 : 0xf6);
                }
            }
            HandlerNotRemove.getInstance().postDelayed(this, 1000L);
        }
    };

    private Runnable mNotifyPhoneState = new Runnable() {

        // This field keeps its value between runs, so a phone state the switch does not list
        // resends the previous value; before any mapping it is 7.
        int param = 7;

        @Override
        public void run() {
            // maps the bluetooth phone state to the value reported to the MCU
            switch (DataBt.sPhoneState) {
                case 1:
                    param = 3;
                    break;
                case 0:
                    param = 0;
                    break;
                case 2:
                    param = 1;
                    break;
                case 5:
                    param = 5;
                    break;
                case 6:
                    param = 2;
                    break;
                case 3:
                    param = 6;
                    break;
                case 4:
                    param = 4;
                    break;

                default:
                    break;
            }
            // For example, sPhoneState 6 gives param 2 and writes (1, 0x37, 2).
            ToolkitDev.writeMcu(1, 0x37, param);
            // While the phone is working, any other current app is switched to channel 2.
            if (DataBt.sPhoneWork == 1 && DataMain.sAppId != 2) {
                appId(2);
            }
        }
    };

    @Override
    public void appId(int appId) {
        Log.e("Qin", "========>>>> to Appid : " + appId);
        Log.e("Qin", "========>>>> Appid DataBt.sPhoneWork: " + DataBt.sPhoneWork + " DataBt.weCatState: " + DataBt.weCatState + " DataBt.phoneVoice: " + DataBt.phoneVoice);
        synchronized (lock) {
            boolean btshowPip = SystemProperties.getBoolean("syu.bt.show.pip", false);
            // A call of any kind forces ID 2; otherwise an extra call forces 15.
            boolean isCalling = DataBt.sPhoneWork == 1 || DataBt.weCatState || DataBt.phoneVoice == 1;
            // This is true only when leaving app 10 for a different ID with no call in progress
            // and the last third-party player marked as mutex.
            boolean killThird = !ModuleMain.getInstance().isExtraCalling && !isCalling && (DataMain.sAppId == 10 && appId != DataMain.sAppId && DataMain.sLastTopThirdPlayerIsMutex);
            if (isCalling) {
                appId = 2;
            } else if (ModuleMain.getInstance().isExtraCalling) {
                appId = 15;
            }
            // The request is recorded even when the switch is refused just below.
            DataMain.sAppIdUIRequest = appId;
            if (DataMain.sMcuOn == 0 || DataMain.sAccOn == 0
                    || (DataMain.sStandbyType == 0 && DataMain.sStandby != 0)) {
                ObjApp.getMsgView().msg(
                        "切换通道条件不满足，返回！！！DataMain.sMcuOn = " + DataMain.sMcuOn
                                + " DataMain.sAccOn = " + DataMain.sAccOn);
                return;
            }
            ObjApp.getMsgView().msg("CmdMain appId = " + appId + "  last : " + DataMain.sAppIdPre);
            // The player is killed only when the pip property is false; when it is true and the
            // target is 10, the property is reset to false instead.
            if (!btshowPip && killThird) {
                ToolkitApp.mediaPause(10);
                ToolkitApp.killApp(DataMain.sLastTopThirdPlayer);
                DataMain.sLastTopThirdPlayerIsMutex = false;
                if (DataMain.sCmd instanceof CmdMain) {
                    ((CmdMain) DataMain.sCmd).setThirdPlayer(null);
                }
            } else if (btshowPip && appId == 10) {
                SystemProperties.set("syu.bt.show.pip", "false");
            }
            // An ID of -1 returns to the previous app; the inequality check stops recursion when
            // sAppIdPre is also -1. IDs below -1 or above 19 do nothing.
            if (appId == -1) {
                if (appId != DataMain.sAppIdPre) {
                    appId(DataMain.sAppIdPre);
                }
            } else if (appId >= 0 && appId < 20) {
                HandlerMain.appId(appId);
                DataMain.resumeChannel = null;
                // Both branches write the MCU state, wait 200 ms while still holding lock, and
                // then pass the ID to the sound module; only the second branch also notifies
                // NE_CHANDE_APP_ID listeners.
                if (DataSound.sModuleId == 2 && DataAmp.sAmpExist == 1) {
                    checkMcuState(appId);
                    ToolkitApp.threadSleep(200L);
                    DataSound.sCmd.appId(appId);
                } else {
                    Log.e("Qin", "-------------UI Change AppId to " + appId);
                    checkMcuState(appId);
                    ToolkitApp.threadSleep(200L);
                    DataSound.sCmd.appId(appId);
                    if (EventMain.NE_CHANDE_APP_ID.notifyCnt() > 0) {
                        EventMain.NE_CHANDE_APP_ID.onNotify(new Integer(appId));
                    }
                }
            }
        }
    }

    private final Object lock = new Object();

    private void checkMcuState(int appId) {
        // appId must be in 0 to 19, which the caller checks.
        int mcuState = APP_ID_MAP_MCU_STATE[appId];
        ToolkitDev.writeMcu(1, 0, mcuState);
        // When sMcuStateFrom is 0, stores the target, sets the tick to 5 and replaces any pending
        // sync run with one after syncDelay.
        if (0 == DataMain.sMcuStateFrom) {
            synchronized (syncMcuState) {
                sMcuState = mcuState;
                sSyncMcuStateTick = 5;
                HandlerNotRemove.getInstance().removeCallbacks(syncMcuState);
                HandlerNotRemove.getInstance().postDelayed(syncMcuState, syncDelay);
            }
        }
    }

    /**
     * Null or empty clears the remembered player and stores an empty property. A player package is
     * remembered, and any other package changes nothing. The carlink type is reset to 0 unless the
     * package is com.valdetra.carlink, compared ignoring case.
     */
    public void setThirdPlayer(String pkg) {
        boolean isThird = pkg == null || pkg.isEmpty() || ToolkitApp.isPlayerApp(pkg);
        if (isThird) {
            if (pkg == null || pkg.isEmpty()) {
                DataMain.sLastTopThirdPlayer = null;
                pkg = "";
            } else if (ToolkitApp.isPlayerApp(pkg)) {
                DataMain.sLastTopThirdPlayer = pkg;
            }
            SystemProperties.set("persist.sys.syu.thirdplayer", pkg);
            if (!pkg.equalsIgnoreCase("com.valdetra.carlink")) {
                Utils.writeSystemProperties("sys.carlink.type", "0");
            }
        }
    }

    /**
     * syncDelay is the wait in ms between sync runs, the tick counts runs left, and -1 in
     * sMcuState means no state has been requested.
     */
    long syncDelay = 1000L;
    private int sSyncMcuStateTick = 0;
    private volatile int sMcuState = -1;

    public final Runnable syncMcuState = new Runnable() {

        @Override
        public void run() {
            // Each run lowers the tick. The state is rewritten and the runnable reposted only when
            // the tick reaches 0 while the MCU-reported state still differs; otherwise the run
            // checks the main volume and does not repost. For example, after checkMcuState the
            // first run leaves the tick at 4 and takes the volume branch.
            if (sSyncMcuStateTick > 0) {
                sSyncMcuStateTick--;
                HandlerNotRemove.getInstance().removeCallbacks(syncMcuState);
                if (sSyncMcuStateTick <= 0 && sMcuState != -1 && sMcuState != DataMain.sMcuState) {
                    Log.d("Qin", "to mcu <------2-----= " + String.format("%02X ", sMcuState));
                    ToolkitDev.writeMcu(1, 0, sMcuState);
                    HandlerNotRemove.getInstance().postDelayed(this, syncDelay);
                } else {
                    HandlerSound.checkMainVolume();
                    Log.d("Qin", "syncMcuState =======last :"
                            + String.format("%02X ", DataMain.sMcuState) + " to sMcuState "
                            + String.format("%02X ", sMcuState));
                }
            }

        }
    };

}
