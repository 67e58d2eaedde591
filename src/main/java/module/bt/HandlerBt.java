/*
 * Collects Bluetooth module reports into the static fields of DataBt and pushes each change to
 * ModuleBt through the update overloads, often also firing an EventBt notification. Most setters
 * act only when the value differs from the stored one, so repeated reports cause no update or
 * event. moduleId swaps the ICmdBt implementation, calling cmdOut on the old one before cmdIn on
 * the new one, and builds the pattern that needShowPip consults. btPhoneState drives the call
 * lifecycle: it saves and restores app and standby state, sets and clears mute flag 8 through
 * muteHandle, and starts or stops the talk-time and auto-pickup runnables on the HandlerRemove
 * handler. Steering-key mappings are loaded from a JSON config file and looked up by handleSteer.
 */
package module.bt;

import module.bluetooth.CmdBtSG9832;

import android.os.SystemClock;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import app.App;
import app.ObjApp;
import app.ToolkitApp;

import base.event.KeyEventManager;

import chip.DataChip;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Pattern;

import module.canbus.HandlerCanbus;
import module.customer.HandlerCustomer;
import module.main.DataMain;
import module.main.HandlerMain;
import module.sound.DataSound;
import module.sound.HandlerSound;

import org.json.JSONArray;
import org.json.JSONObject;

import plugins.CarLink;
import plugins.ZLink;

import store.HandlerStore;

import util.HandlerHelper;
import util.HandlerRemove;
import util.ITopListener;
import util.JumpPage;
import util.Tick;
import util.ToolkitMath;
import util.ToolkitMisc;
import util.Utils;
import util.log.FileUtils;

public class HandlerBt {

    /**
     * Compiled from an asset pattern plus an optional system property, and rebuilt only when
     * moduleId sees a new id; while it is null, needShowPip does not choose the pip from this
     * check.
     */
    static Pattern btShowPage;

    /**
     * Synchronized so two threads cannot swap sCmd at once; the old command gets cmdOut before it
     * is replaced, and the new one gets cmdIn only after the pattern is rebuilt. Ids 1, 3, 4 and 5
     * pick concrete classes, and any other id gets the empty Stub.
     */
    public synchronized static void moduleId(int moduleId) {
        if (DataBt.sModuleId != moduleId) {
            DataBt.sModuleId = moduleId;

            DataBt.sCmd.cmdOut();

            switch (moduleId) {
            case 1:
                DataBt.sCmd = new CmdRda();
                break;
            case 3:
                DataBt.sCmd = new CmdBtSofia();
                break;
            case 4:
                DataBt.sCmd = new CmdBtSG9832();
                break;
            case 5:
                DataBt.sCmd = new CmdIvt();
                break;
            default:
                DataBt.sCmd = new ICmdBt.Stub();
                break;
            }
            try {
                // The system property is joined as an extra regex alternative, so with an asset
                // pattern "a|b" and a property "c" the result is "a|b|c".
                String pattern = FileUtils.readPattern(App.getInstance().getAssets().open("property/calling_show_btapp.txt"));
                String pk = SystemProperties.get("com.lsec.calling_showapp", "");
                if (!pk.isEmpty()) {
                    pattern = pattern + "|" + pk;
                }
                if (pattern != null && !pattern.isEmpty()) {
                    btShowPage = Pattern.compile(pattern);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            DataBt.sCmd.cmdIn();

        }
    }

    public static void autoPickCmd(int autoPickCmd) {
        autoPick(autoPickCmd);
    }

    /**
     * The store and notify steps run only on a change, but the forward to HandlerMain runs on
     * every call while sAppId is 3, so the main screen sees repeated titles too.
     */
    public static void btAvId3Title(String title) {
        if (!Utils.equals(DataBt.sBtAvId3Title, title)) {
            DataBt.sBtAvId3Title = title;
            EventBt.NE_BTAV_TITLE.onNotify();
            update(0, DataBt.sBtAvId3Title);
        }
        if (DataMain.sAppId == 3) {
            HandlerMain.id3Title(title);
        }
    }

    public static void btAvId3Album(String album) {
        if (!ToolkitMisc.strEqual(DataBt.sBtAvId3Album, album)) {
            DataBt.sBtAvId3Album = album;
            update(26, DataBt.sBtAvId3Album);
        }
        if (DataMain.sAppId == 3) {
            HandlerMain.id3Album(album, "");
        }
    }

    public static void btAvId3Artist(String artist) {
        if (!ToolkitMisc.strEqual(DataBt.sBtAvId3Artist, artist)) {
            DataBt.sBtAvId3Artist = artist;
            update(1, DataBt.sBtAvId3Artist);
        }
        if (DataMain.sAppId == 3) {
            HandlerMain.id3Artist(artist);
        }
    }

    public static void btAvGenre(String ganre) {
        if (!ToolkitMisc.strEqual(DataBt.sBtAvGenre, ganre)) {
            DataBt.sBtAvGenre = ganre;
            update(27, DataBt.sBtAvGenre);
        }

    }

    public static void btAvPlayTime(int playTime) {
        if (DataBt.sBtAvPlayTime != playTime) {
            DataBt.sBtAvPlayTime = playTime;
            update(28, DataBt.sBtAvPlayTime);
        }
    }

    /**
     * A shorter total can leave the position past the end; for example, if the total drops from
     * 300 to 200 while playTime is 250, playTime is reset to 0 and pushed again.
     */
    public static void btAvTotalTime(int totalTime) {
        if (DataBt.sBtAvTotalTime != totalTime) {
            DataBt.sBtAvTotalTime = totalTime;
            update(2, DataBt.sBtAvTotalTime);
            if (DataBt.sBtAvPlayTime > DataBt.sBtAvTotalTime) {
                btAvPlayTime(0);
            }
        }
    }

    public static void btAvPlayTrack(int playTrack) {
        if (DataBt.sBtAvPlayTrack != playTrack) {
            DataBt.sBtAvPlayTrack = playTrack;
            update(3, DataBt.sBtAvPlayTrack);
        }
    }

    public static void btAvTotalTrack(int totalTrack) {
        if (DataBt.sBtAvTotalTrack != totalTrack) {
            DataBt.sBtAvTotalTrack = totalTrack;
            update(4, DataBt.sBtAvTotalTrack);
        }
    }

    /**
     * The phone status setters below share one shape: they compare with the stored value, store
     * it, push it with its own update code, then fire their EventBt notification.
     */
    public static void phoneName(String name) {
        if (!ToolkitMisc.strEqual(name, DataBt.sPhoneName)) {
            DataBt.sPhoneName = name;

            update(7, DataBt.sPhoneName);
            EventBt.NE_PHONE_NAME.onNotify();
        }
    }

    public static void phoneBattery(String battery) {
        if (!ToolkitMisc.strEqual(battery, DataBt.sPhoneBatry)) {
            DataBt.sPhoneBatry = battery;

            update(44, DataBt.sPhoneBatry);
            EventBt.NE_PHONE_BATTERY.onNotify();
        }
    }

    public static void phoneSignalLevel(int signalLevel) {
        if (DataBt.sSignalLevel != signalLevel) {
            DataBt.sSignalLevel = signalLevel;

            update(45, DataBt.sSignalLevel);
            EventBt.NE_PHONE_SIGNAL.onNotify();
        }
    }

    public static void phoneOperator(String operator) {
        if (!ToolkitMisc.strEqual(operator, DataBt.sPhoneOperator)) {
            DataBt.sPhoneOperator = operator;

            update(46, DataBt.sPhoneOperator);
            EventBt.NE_PHONE_OPERATOR.onNotify();
        }
    }

    public static void phoneMacAddr(String addr) {
        if (!ToolkitMisc.strEqual(addr, DataBt.sPhoneMacAddr)) {
            DataBt.sPhoneMacAddr = addr;

            EventBt.NE_PHONE_MAC.onNotify();
            update(6, DataBt.sPhoneMacAddr);
        }
    }

    /**
     * Reopens the Bluetooth activity when the foreground goes to the background during a call, but
     * not while the host reports the backcar state, while either projection plugin is in use, or
     * when the jump flags say not to.
     */
    public static final ITopListener TL_BTPHONE = new ITopListener() {

        @Override
        public void topChanged(boolean bFore) {
            if (!bFore && (DataBt.sPhoneWork != 0) && DataMain.sHostBackcar == 0 && DataBt.jumpBtPage && !DataBt.jumpBtPageEnable && !ZLink.getInstance().isUsing() && !CarLink
                    .getInstance().isUsing())
                JumpPage.activityByIntentName("com.valdetra.bt");
        }
    };

    /**
     * Returns true when a navigation app is on top, when DataBt.isCallShowPip is set, or, for
     * customers other than 95 and 107, when the top app passes the btShowPage test. topApp is read
     * once for the navigation test, and JumpPage.topApp is queried again for the pattern checks.
     */
    public static boolean needShowPip() {
        String topApp = JumpPage.topApp();
        boolean show = DataBt.isCallShowPip;
        if (!show) {
            show = !HandlerCustomer.isCustomer(95) && !HandlerCustomer.isCustomer(107);
            if (show)
            {
                if (btShowPage == null)
                {
                    show = false;
                } else {
                    if ("com.valdetra.fourcamera2".equals(JumpPage.topApp())) {
                        show = true;
                    } else {
                        // The pip is shown only when the top app does not match btShowPage.
                        // com.valdetra.fourcamera2 is always let through.
                        show = !btShowPage.matcher(JumpPage.topApp()).find();
                    }
                }
            }
        }
        if (ToolkitApp.isNaviApp(topApp) || show) {
            return true;
        }
        return false;
    }

    /**
     * Every distinct state change is logged, stored with its predecessor, pushed as update 9 and
     * notified, and a repeated state does nothing past the log. For example, 4 to 5 stays in the
     * in-call branch with sPhoneWork already 1, so only the talk timer starts, and the pre-state
     * check then stops the auto-pickup tick.
     */
    public static void btPhoneState(int phoneState) {
        Log.e("BT", "btPhoneState ---------->> " + phoneState);
        if (DataBt.sPhoneState != phoneState) {

            DataBt.sPhoneStatePre = DataBt.sPhoneState;
            DataBt.sPhoneState = phoneState;

            // 3、4、5、7 视为通话进行中
            if ((phoneState == 3) || (phoneState == 4) || (phoneState == 5) || (phoneState == 7)) {
                // Ringing records the wall-clock ring time for the UI and an uptime start for the
                // countdown; the tick is removed before being posted so only one copy runs.
                if (phoneState == 4) {
                    ringTime(System.currentTimeMillis());
                    DataBt.sStartRingMillis = SystemClock.uptimeMillis();
                    HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), sTickForAutoPickRemain);
                    HandlerHelper.postDelayed(HandlerRemove.getInstance(), sTickForAutoPickRemain, 0);
                } else if (phoneState == 5) {
                    DataBt.sTalkStartMillis = SystemClock.uptimeMillis();
                    HandlerHelper.postDelayed(HandlerRemove.getInstance(), sTickForTalkTime, 0);
                }
                // Entry work happens once per call: later in-call states such as 4 to 5 skip it
                // because sPhoneWork is already set.
                if (DataBt.sPhoneWork == 0) {
                    HandlerHelper.removeCallbacks(fixVolume);
                    // fixVolume clears mute flag 8 one second after the call starts.
                    HandlerHelper.postDelayed(fixVolume, 1000);
                    DataBt.sPhoneWork = 1;
                    HandlerSound.fixVol();
                    if (!DataChip.isPlatform(61) || !HandlerCustomer.isCustomer(1)) {
                        HandlerMain.blackScreenCmd(0);
                    }
                    EventBt.NE_PHONE_WORK.onNotify();
                    // The app id and standby state are saved so the call-end branch can restore
                    // them.
                    DataBt.sAppIdBeforeBtPhoneWork = DataMain.sAppId;
                    DataBt.sStandbyBeforeBtPhoneWork = DataMain.sStandby;
                    if (DataMain.sStandby != 0) {
                        HandlerMain.standbyCmd(0);
                    }

                    boolean needshowPip = needShowPip();
                    if (needshowPip)
                        SystemProperties.set("syu.bt.show.pip", "true");
                    if (DataBt.jumpBtPage) {
                        if (needshowPip) {
                            JumpPage.btShowPip();
                        } else {
                            JumpPage.btPageDialByWork();
                        }
                    }
                    // When source mute is active, the source volume is adjusted and a property
                    // records it, so the call-end branch knows to reverse it exactly once.
                    if (DataSound.sMuteSrc == 1 && !Utils.getPropForBoolean("syu.bt.calling.unmute", false)) {
                        Utils.writeSystemProperties("syu.bt.calling.unmute", "true");
                        HandlerSound.volSrcCmd(-4);
                    }
                }
            } else {
                if (DataBt.sPhoneWork != 0) {
                    // Flag 8 stays muted until fixVolume runs two seconds later, so audio is held
                    // muted briefly after the call ends.
                    muteHandle(8, true);
                    DataBt.sPhoneWork = 0;
                    if (Utils.getPropForBoolean("syu.bt.calling.unmute", false)) {
                        Utils.writeSystemProperties("syu.bt.calling.unmute", "false");
                        HandlerSound.volSrcCmd(-3);
                    }
                    SystemProperties.set("syu.bt.show.pip", "false");
                    EventBt.NE_PHONE_WORK.onNotify();
                    HandlerSound.fixVol();
                    // The saved app is restored only while the current app id is 2; if the user
                    // has moved elsewhere it is left alone.
                    if (DataMain.sAppId == 2) {
                        DataMain.sCmd.appId(DataBt.sAppIdBeforeBtPhoneWork);
                    }
                    if (DataMain.sAccOn != 0 && DataMain.sMcuOn != 0 && DataBt.sStandbyBeforeBtPhoneWork != 0) {
                        HandlerMain.standbyCmd(1);
                    }
                    // jumpBtPage is reset so the next call can jump to the Bluetooth page again.
                    DataBt.jumpBtPage = true;
                    HandlerHelper.removeCallbacks(fixVolume);
                    HandlerHelper.postDelayed(fixVolume, 2000);
                }
            }
            // The runnable tied to the state being left is stopped here; this is the only place
            // the talk-time loop is halted.
            if (DataBt.sPhoneStatePre == 5) {
                HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), sTickForTalkTime);
            } else if (DataBt.sPhoneStatePre == 4) {
                HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), sTickForAutoPickRemain);
            }

            update(9, phoneState);
            EventBt.NE_PHONE_STATE.onNotify();
        }
    }

    /**
     * Kept as one shared instance because removeCallbacks matches by identity; a new Runnable
     * would not cancel a pending one.
     */
    private static Runnable fixVolume = new Runnable() {

        @Override
        public void run() {
            muteHandle(8, false);
        }
    };

    /**
     * Hands out the same instance so other code can cancel or post the pending unmute.
     */
    public static Runnable getFixVolume() {
        return fixVolume;
    }

    public static void ringTime(long ringTime) {
        if (DataBt.sRingTime != ringTime) {
            DataBt.sRingTime = ringTime;
            // 高 32 位与低 32 位分开传
            update(11, (int) (ringTime >> 32), (int) (ringTime));
        }
    }

    public static void btAvPlayState(int playState) {
        if (DataBt.sBtAvPlayState != playState) {

            DataBt.sBtAvPlayState = playState;
            EventBt.NE_BTAV_PLAY_STATE.onNotify();
            update(13, DataBt.sBtAvPlayState);
            HandlerSound.fixVol();
            ObjApp.getMsgView().msg("蓝牙音乐播放状态 = " + playState);
        }
    }

    /**
     * No change check, so every report is pushed even when the state repeats.
     */
    public static void pbapState(int state) {
        DataBt.sPbapState = state;
        update(29, DataBt.sPbapState);
    }

    public static void a2dpState(int a2dpState) {
        if (DataBt.sA2dpState != a2dpState) {
            DataBt.sA2dpState = a2dpState;
            update(34, DataBt.sA2dpState);

            Log.d("bt", "A2DP状态发给UI显示 = " + a2dpState);
        }
    }

    public static void localMacAddr(String localMacAddr) {
        if (!ToolkitMisc.strEqual(DataBt.sLocalMacAddr, localMacAddr)) {
            DataBt.sLocalMacAddr = localMacAddr;

            update(14, DataBt.sLocalMacAddr);
            // Only for chip ids 1 and 3 is the address also published as a system property; any
            // failure there is ignored.
            if (DataChip.getChipId() == 3 || DataChip.getChipId() == 1) {
                try {
                    // 每两个字符后插入冒号
                    StringBuilder sb = new StringBuilder();
                    char[] chars = localMacAddr.toCharArray();
                    for (int i = 0; i < chars.length; i++) {
                        // A colon follows each odd index except the last, so "001122334455"
                        // becomes "00:11:22:33:44:55" and an odd-length "abcde" becomes "ab:cd:e".
                        sb.append((i % 2 != 0 && i != chars.length - 1) ? (chars[i] + ":") : chars[i]);
                    }
                    SystemProperties.set("sys.bt.address", sb.toString());
                } catch (Exception e) {
                }
            }
        }
    }

    public static void localName(String localName) {
        if (!ToolkitMisc.strEqual(DataBt.sLocalName, localName)) {
            DataBt.sLocalName = localName;

            update(15, DataBt.sLocalName);
        }
    }

    public static void pinCode(String pinCode) {
        if (!ToolkitMisc.strEqual(DataBt.sPinCode, pinCode)) {
            DataBt.sPinCode = pinCode;

            update(16, DataBt.sPinCode);
        }
    }

    public static void hfp(int hfpState) {
        if (DataBt.sHfp != hfpState) {
            DataBt.sHfp = hfpState;

            update(18, DataBt.sHfp);
        }
    }

    public static void btVer(String btVer) {
        if (!ToolkitMisc.strEqual(DataBt.sBtVer, btVer)) {
            DataBt.sBtVer = btVer;

            update(17, DataBt.sBtVer);
            SystemProperties.set("sys.fyt.bt_version", btVer);
        }
    }

    public static void phoneType(String phoneType) {
        if (!ToolkitMisc.strEqual(DataBt.sPhoneType, phoneType)) {
            DataBt.sPhoneType = phoneType;

            update(23, DataBt.sPhoneType);
        }
    }

    /**
     * Also queues the new value through HandlerStore.armStoreDelay; sTickForAutoPickRemain reads
     * sAutoPick as seconds to wait, with 0 meaning answer at once.
     */
    public static void autoPick(int autoPick) {
        if (DataBt.sAutoPick != autoPick) {
            DataBt.sAutoPick = autoPick;

            update(20, DataBt.sAutoPick);
            HandlerStore.armStoreDelay(141, autoPick);
        }
    }

    public static void autoReconnectionEnable(int autoReConnectionEnable) {
        if (DataBt.sAutoReConnectionEnable != autoReConnectionEnable) {
            DataBt.sAutoReConnectionEnable = autoReConnectionEnable;

            update(68, DataBt.sAutoReConnectionEnable);
        }
    }

    /**
     * Always pushes and notifies, even for a repeated number, and clears the three-way flag. An
     * empty number sets sPhoneNumbers to null, and the system property is written only for a
     * non-empty number, so it keeps the last real one.
     */
    public static void btPhoneNumber(String btPhoneNumber) {
        DataBt.sPhoneNumber = btPhoneNumber;
        if (!Utils.isEmptyStr(DataBt.sPhoneNumber)) {
            DataBt.sPhoneNumbers = new String[] { btPhoneNumber };
        } else {
            DataBt.sPhoneNumbers = null;
        }
        DataBt.isThreeWayCalling = false;
        update(8, btPhoneNumber);
        EventBt.NE_PHONE_NUMBER.onNotify();
        ObjApp.getMsgView().msg("PHONE TO UI NUMBER = " + btPhoneNumber);

        if (!TextUtils.isEmpty(DataBt.sPhoneNumber)) {
            try {
                SystemProperties.set("sys.btphone.number", DataBt.sPhoneNumber);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs an array of at least two entries, because index 1 is taken as the current number.
     */
    public static void btPhoneNumber3Talk(String[] btPhoneNumbers) {
        DataBt.sPhoneNumber = btPhoneNumbers[1];
        DataBt.sPhoneNumbers = btPhoneNumbers;
        DataBt.isThreeWayCalling = btPhoneNumbers.length>1;
        update(8, btPhoneNumbers);
        EventBt.NE_PHONE_NUMBER.onNotify();
        ObjApp.getMsgView().msg("PHONE TO UI NUMBER = " + btPhoneNumbers[1]);
        if (!TextUtils.isEmpty(DataBt.sPhoneNumber)) {
            SystemProperties.set("sys.btphone.number", DataBt.sPhoneNumber);
        }
    }

    /**
     * 0 and 1 set the value directly and 2 recurses with the opposite of the stored value; any
     * other input is ignored.
     */
    public static void hangClearNumCmd(int hangClearNum) {
        switch (hangClearNum) {
        case 0:// off
            hangClearNum(0);
            break;
        case 1:// on
            hangClearNum(1);
            break;
        case 2:// toggle
            if (DataBt.sHangClearNum == 0) {
                hangClearNumCmd(1);
            } else {
                hangClearNumCmd(0);
            }
            break;
        }
    }

    private static void hangClearNum(int hangClearNum) {
        if (DataBt.sHangClearNum != hangClearNum) {
            DataBt.sHangClearNum = hangClearNum;

            update(10, DataBt.sHangClearNum);
        }
    }

    /**
     * The input must hold at least five entries, or the copy throws; only the first five are kept
     * and sent to HandlerCanbus as one string array.
     */
    static void GetRecord5List(String[] RecordList) {

        for (int i = 0; i < 5; i++) {
            DataBt.sPhoneRecord[i] = null;
        }
        for (int i = 0; i < 5; i++) {
            DataBt.sPhoneRecord[i] = RecordList[i];
        }

        HandlerCanbus.update(1045, null, null, new String[] { DataBt.sPhoneRecord[0], DataBt.sPhoneRecord[1], DataBt.sPhoneRecord[2],
                DataBt.sPhoneRecord[3], DataBt.sPhoneRecord[4] });
        EventBt.NE_PHONE_RECORD.onNotify();
    }

    static void GetBtNumberName(String numberName) {
        // 号码名称；
        DataBt.sPhoneNumberName = numberName;
        EventBt.NE_PHONE_NUMBERNAME.onNotify();
    }

    public static void btPowerOn(int powerOn) {
        if (DataBt.sPowerOn != powerOn) {
            DataBt.sPowerOn = powerOn;
            update(31, DataBt.sPowerOn);
        }
    }

    /**
     * Unlike the ring percent, the level is handed to HandlerStore.armStore rather than
     * armStoreDelay.
     */
    public static void micLevel(int micLevel) {
        if (DataBt.sMicLevel != micLevel) {
            DataBt.sMicLevel = micLevel;
            update(32, DataBt.sMicLevel);
            HandlerStore.armStore(382, micLevel);
        }
    }

    public static void btRingPercent(int percent) {
        // Clamped before comparing, so with a maximum of 15 an input of 20 is stored as 15 and an
        // input of -3 as 0.
        percent = ToolkitMath.clamp(percent, 0, DataBt.sRingPercentMax);
        if (DataBt.sRingPercent != percent) {
            DataBt.sRingPercent = percent;

            update(33, DataBt.sRingPercent);
            HandlerSound.fixVol();
            HandlerStore.armStoreDelay(154, percent);
        }
    }

    public static void bleSteerState(int state) {
        // Any value other than 1, such as 2 or -1, is stored as 0.
        int _state = (state == 1) ? 1 : 0;
        if (DataBt.bleSteerState != _state) {
            DataBt.bleSteerState = _state;

            update(58, DataBt.bleSteerState);
        }
    }
    
    /**
     * Reschedules itself every 100 ms and pushes elapsed milliseconds since the talk began; it
     * keeps running until btPhoneState leaves state 5.
     */
    private static Runnable sTickForTalkTime = new Runnable() {

        @Override
        public void run() {
            DataBt.sTalkTime = (int) (SystemClock.uptimeMillis() - DataBt.sTalkStartMillis);
            update(12, DataBt.sTalkTime);
            EventBt.NE_PHONE_TALK_TIME.onNotify();
            HandlerRemove.getInstance().postDelayed(this, 100);
        }
    };

    /**
     * A negative sAutoPick does nothing and stops the loop, and 0 answers at once. A positive
     * value counts down in seconds: with 3 and 1200 ms elapsed, it pushes 1800 and runs again in
     * 100 ms, and it answers once the remainder reaches 0 or below.
     */
    private static Runnable sTickForAutoPickRemain = new Runnable() {

        @Override
        public void run() {
            int pickupConf = DataBt.sAutoPick;
            if (pickupConf <= 0) {
                if (pickupConf == 0)
                    DataBt.sCmd.pickup();
            } else {
                int timePass = (int) (SystemClock.uptimeMillis() - DataBt.sStartRingMillis);
                int remain = pickupConf * 1000 - timePass;
                update(21, remain);
                if(remain>0){
                    HandlerRemove.getInstance().postDelayed(this, 100);
                }else{
                    DataBt.sCmd.pickup();
                }
            }
        }
    };
    

    /**
     * Logs the low 16 bits of the flag and of mMuteFlag in binary before and after, then routes to
     * mute or unmute.
     */
    public final static void muteHandle(int flag, boolean mute) {
        Log.e("BT", "  ==============>>> 00 BT Handle mute flag : " + Integer.toBinaryString(flag & 0xFFFF) + " mute " + mute + " DataBt.mMuteFlag: "
                + Integer.toBinaryString(DataBt.mMuteFlag & 0xFFFF));
        if (mute)
            HandlerBt.mute(flag);
        else
            HandlerBt.unmute(flag);
        Log.e("BT", "  ==============>>> 01 BT Handle mute DataBt.mMuteFlag: " + Integer.toBinaryString(DataBt.mMuteFlag & 0xFFFF));
    }

    /**
     * Remembers whether any low-byte bit was set, ORs the flag in, and calls fixVol only if the
     * recomputed test differs, so muting while already muted does not reapply volume.
     */
    static final synchronized void mute(int flag) {
        boolean changed = ((DataBt.mMuteFlag & 0xFF) != 0);
        DataBt.mMuteFlag |= flag;
        if (changed != ((DataBt.mMuteFlag & 0xFF | flag) != 0))
            HandlerSound.fixVol();
    }

    /**
     * Clearing also masks mMuteFlag to 16 bits, and fixVol runs only when the last bit goes. With
     * flags 8 and 2 set, unmute(8) leaves 2 and skips fixVol, and a later unmute(2) calls it.
     */
    static final synchronized void unmute(int flag) {
        boolean changed = ((DataBt.mMuteFlag & 0xFFFF) != 0);
        DataBt.mMuteFlag &= (~flag) & 0xFFFF;
        if (changed != ((DataBt.mMuteFlag & 0xFFFF) != 0))
            HandlerSound.fixVol();
    }

    /**
     * True if any bit of the given mask is currently set.
     */
    public final static boolean checkMuteFlag(int flag) {
        return (DataBt.mMuteFlag & flag) != 0;
    }

    public final static boolean isMute() {
        return (DataBt.mMuteFlag & 0xFFFF) != 0;
    }

    public static void update(int updateCode, int... ints) {
        update(updateCode, ints, null, null);
    }

    public static void update(int updateCode, String... strs) {
        update(updateCode, null, null, strs);
    }

    public static void updateWithIndex(int updateCode, int index, String... strs) {
        update(updateCode, new int[] { index }, null, strs);
    }

    /**
     * The int and String overloads all end here; if ModuleBt has no instance yet, the update is
     * dropped without error.
     */
    public static void update(int updateCode, int[] ints, float[] flts, String[] strs) {
        ModuleBt module = ModuleBt.getInstance();
        if (module != null) {
            module.update(updateCode, ints, flts, strs);
        }
    }

    /**
     * Tries the oem path first, then the app path, and each must exist as a regular file. The JSON
     * must hold a "bleStreer" array of objects with "keyCode" and "func". For example,
     * {"bleStreer":[{"keyCode":"A","func":5}]} maps "A" to 5. Entries missing either field are
     * skipped, and a duplicate keyCode keeps the last one.
     */
    public static void loadSteerConfig() {
        File f = new File(ObjApp.platformSysPath() + "/oem/ble_steers.config");
        if (!f.exists() || !f.isFile()) {
            f = new File(ObjApp.platformSysPath() + "/app/ble_steers.config");
            if (!f.exists() || !f.isFile()) {
                return;
            }
        }
        try {
            String jsonStr = android.os.FileUtils.readTextFile(f, 0, null);
            Log.e("BT", "load Str: " + jsonStr);
            if (jsonStr != null && !jsonStr.isEmpty()) {
                HashMap<String, Integer> funcMap = new HashMap<>();
                JSONObject jo = new JSONObject(jsonStr);
                if (jo.has("bleStreer")) {
                    JSONArray jar = jo.getJSONArray("bleStreer");
                    int len = jar != null ? jar.length() : 0;
                    for (int i = 0; i < len; i++) {
                        JSONObject inJo = jar.getJSONObject(i);
                        if (inJo.has("keyCode") && inJo.has("func")) {
                            funcMap.put(inJo.getString("keyCode"), inJo.getInt("func"));
                        }
                    }
                }
                Log.e("BT", "load funcMap size : " + funcMap.size());
                // The stored map is replaced only when at least one entry was parsed, so an empty
                // or unparsable file keeps the previous mapping.
                if (funcMap.size() > 0) {
                    DataBt.mSteers = funcMap;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true once the mapped function is dispatched to KeyEventManager, and false when no
     * map is loaded or the key is not in it, leaving the caller to handle the key.
     */
    public static boolean handleSteer(String keyCode) {
        if (DataBt.mSteers != null) {
            if (DataBt.mSteers.containsKey(keyCode)) {
                KeyEventManager.getInstance().disphandleEvent(DataBt.mSteers.get(keyCode).intValue());
                return true;
            }
        }
        return false;
    }
    
    /**
     * These delegate to Tick.$1S; the same Runnable instance must be passed to remove it later.
     */
    public static void addSecondTick(Runnable run) {
        Tick.$1S.addTick(run);
    }

    public static void removeSecondTick(Runnable run) {
        Tick.$1S.removeTick(run);
    }
}
