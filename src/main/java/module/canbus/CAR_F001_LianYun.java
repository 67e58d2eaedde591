/*
 * Decodes vehicle bus frames for climate, keyless-entry alarms, tyre pressure, vehicle speed and a
 * 360 camera into numbered status slots published through HandlerCanbus.update, and turns UI
 * commands into MCU writes. onHandle dispatches on the frame type at data[len] and reads the
 * payload from data[len+2] onward into shared byte fields. Tyre frames are cached per wheel in
 * tpms_States and compared against that cache to decide whether to raise a warning; mSendWarn then
 * opens the tyre page and re-arms itself ten minutes later. in() must run before any alarm sound
 * plays because it creates the SoundPool, and out() drops the language listener and any pending
 * warning.
 */
package module.canbus;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.RemoteException;
import android.util.Log;

import app.App;
import app.ObjApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ms.R;

import dev.ToolkitDev;

import java.util.List;

import module.main.DataMain;
import module.main.EventMain;
import module.sound.DataSound;
import module.sound.ModuleSound;

import util.HandlerRemove;
import util.JumpPage;
import util.ModuleCallbackList;
import util.Print;

public class CAR_F001_LianYun extends CanbusBase {

    /**
     * Delay of 600000 ms between repeated tyre warnings posted by mSendWarn.
     */
    public static final int MINITE_10 = 10 * 60 * 1000;
    /**
     * The C_CMD_ values are the `what` codes that cmd() accepts.
     */
    public static final int C_CMD_AIR = 0;
    public static final int C_CMD_REQUEST = 1;
    public static final int C_CMD_360_TOUCH = 2;
    public static final int C_CMD_360_ENTRY = 3;
    public static final int C_CMD_UPDATE_TPMS = 4;

    /**
     * Payload bytes of the most recent frame. They are shared by every frame type, so a 0x22 frame
     * refreshes only bytes 0 and 1 and the rest keep older values.
     */
    byte frameByte0;
    byte frameByte1;
    byte frameByte2;
    byte frameByte3;
    byte frameByte4;
    byte frameByte5;
    byte frameByte6;
    byte frameByte7;

    /**
     * Airflow direction flags, cleared and rebuilt on each 0x21 frame.
     */
    int win, body, foot;
    int m360Camera;
    int mPEPS;
    int mTPMS;

    //轮胎压力状态
    int tpmsId, tempState, tpmsState, value, tireState, singleState;
    //电池电量状态
    int batteryState;
    /**
     * Press and release times, used only to log how long an air-control key was held.
     */
    long downTime, upTime;
    /**
     * Created in in(), so it is null until in() has run.
     */
    SoundPool mSoundPool;
    /**
     * Step counter for requestAudio. The 0x22 handler resets it to 0 before posting, and the
     * runnable advances it.
     */
    int count;

    /**
     * The U_ values index DataCanbus.DATA. register() accepts only 0 to U_CNT_MAX - 1, so index 73
     * is never served.
     */
    public static final int U_DOOR_BEGIN = 0;
    public static final int U_CUR_SPEED = 7;
    public static final int U_AIR_BEGIN = 10;
    public static final int U_AIR_AUTO = 11;
    public static final int U_AIR_CYCLE = 12;
    public static final int U_AIR_FRONT_DEFROST = 13;
    public static final int U_AIR_REAR_DEFROST = 14;
    public static final int U_AIR_AC = 15;
    public static final int U_AIR_BLOW_BODY_LEFT = 16;
    public static final int U_AIR_BLOW_FOOT_LEFT = 17;
    public static final int U_AIR_BLOW_WIN_LEFT = 18;
    public static final int U_AIR_BLOW_MODE_LEFT = 19;
    public static final int U_AIR_ACMAX = 20;
    public static final int U_AIR_WIND_LEVEL_LEFT = 21;
    public static final int U_AIR_TEMP_LEFT = 22;
    public static final int U_AIR_TEMP_RIGHT = 23;
    public static final int U_AIR_POWER = 24;
    public static final int U_AIR_DUAL = 25;
    public static final int U_AIR_FRONT_WIND_MODE = 26;
    public static final int U_AIR_CARSTATE = 27;
    public static final int U_AIR_END = 28;
    public static final int U_CARINFO_BEGIN = 50;
    public static final int U_CARINFO_TPMS_TEMP = 52;
    public static final int U_CARINFO_TPMS_TIRE = 53;
    public static final int U_CARINFO_TPMS_BATTERY = 62;
    public static final int U_CARINFO_PEPS_IND = 64;
    public static final int U_CARINFO_PEPS_ALARM = 63;
    public static final int U_CARINFO_LANGUAGE = 65;
    public static final int U_CARINFO_360_DISPLAY_STATE = 66;//360显示状态
    public static final int U_CARINFO_360_WORK_STATE = 67;//360工作状态
    public static final int U_CARINFO_360_EXIST = 68;//360存在状态
    public static final int U_CARINFO_PEPS_EXIST = 69;//PEPS
    public static final int U_CARINFO_TPMS_EXIST = 70;//TPMS
    public static final int U_CARINFO_TPMS_DETECT = 71;//存在胎压状态
    public static final int U_CARINFO_TPMS_SINGLE_STATE = 72;//单次检测状态
    public static final int U_CARINFO_END = 73;
    public static final int U_CNT_MAX = 73;

    /**
     * Set when a tyre frame needs a warning and consumed, then cleared, by the next mSendWarn run.
     */
    boolean isNeedWarn;
    int keyState, x, y;
    /**
     * Last keyless alarm nibble, kept so the sound starts only when the value changes.
     */
    int pepsAlarmSate;
    int pepsLastState;
    int nonNaviMixPercent;
    int leakstate;

    /**
     * Declares climate, outside temperature and climate control as present, and car UI and doors
     * as absent.
     */
    public CAR_F001_LianYun() {
        CANBUS_INFO.mExistAir = 1;

        CANBUS_INFO.mExistCarUI = 0;

        CANBUS_INFO.mExistTempOut = 1;

        CANBUS_INFO.mExistDoor = 0;

        CANBUS_INFO.mExistAirControl = 1;
    }

    @Override
    public void onHandle(byte[] data, int len, int size) {
        // data[len] is the frame type and the payload starts two bytes later; unknown types are
        // ignored.
        switch (data[len]) {
            case 0x21:
                frameByte0 = data[len + 2];
                frameByte1 = data[len + 3];
                frameByte2 = data[len + 4];
                frameByte3 = data[len + 5];
                frameByte4 = data[len + 6];
                frameByte5 = data[len + 7];
                frameByte6 = data[len + 8];
                frameByte7 = data[len + 9];

                HandlerCanbus.update(U_AIR_CYCLE, new int[]{(frameByte0 >> 6) & 0x1});// 内外循环
                // 风向
                win = 0;
                body = 0;
                foot = 0;
                // Bits 3 to 5 of byte 0 give the airflow code. 0 is body, 1 is body plus foot, 2
                // is foot, and 3 is window plus foot; any other value leaves all three flags at 0.
                // For example, byte 0 = 0x18 gives (0x18 >> 3) & 7 = 3, so win and foot are set.
                switch ((frameByte0 >> 3) & 0x7) {
                    case 0:
                        body = 1;
                        break;
                    case 1:
                        body = 1;
                        foot = 1;
                        break;
                    case 2:
                        foot = 1;
                        break;
                    case 3:
                        win = 1;
                        foot = 1;
                        break;

                }
                HandlerCanbus.update(U_AIR_FRONT_DEFROST, new int[]{(frameByte0 >> 5) & 0x1});// 前除霜
                // Only bits 3 and 4 are reported here, so the mode value ranges from 0 to 3.
                HandlerCanbus.update(U_AIR_BLOW_MODE_LEFT, new int[]{(frameByte0 >> 3) & 0x3});// 吹风模式
                HandlerCanbus.update(U_AIR_BLOW_WIN_LEFT, new int[]{win});//吹风窗户
                HandlerCanbus.update(U_AIR_BLOW_BODY_LEFT, new int[]{body});//吹风身体
                HandlerCanbus.update(U_AIR_BLOW_FOOT_LEFT, new int[]{foot});//吹风脚部
                HandlerCanbus.update(U_AIR_POWER, new int[]{(frameByte0 >> 2) & 0x1});//空调开关
                HandlerCanbus.update(U_AIR_REAR_DEFROST, new int[]{(frameByte0 >> 1) & 0x1});

                HandlerCanbus.update(U_AIR_AC, new int[]{(frameByte3 >> 5) & 0x1});//AC
                // Temperature and fan level are raw 4-bit values from 0 to 15.
                HandlerCanbus.update(U_AIR_TEMP_LEFT, new int[]{(frameByte3 & 0xF)});//温度
                HandlerCanbus.update(U_AIR_WIND_LEVEL_LEFT, new int[]{(frameByte4 & 0xF)});//风量

                HandlerCanbus.update(U_AIR_AUTO, new int[]{(frameByte5 >> 3) & 0x1});//自动

                break;

            case 0x22:
                // Any 0x22 frame marks keyless entry as present, undoing the 0 written in in().
                HandlerCanbus.update(U_CARINFO_PEPS_EXIST, new int[]{1});
                frameByte0 = data[len + 2];
                frameByte1 = data[len + 3];
                // The alarm sound starts only on a change into value 3 or 4, so repeated frames
                // with the same value don't restart it.
                if (pepsAlarmSate != ((frameByte0 >> 4) & 0xF)) {
                    if (((frameByte0 >> 4) & 0xF) == 3 || ((frameByte0 >> 4) & 0xF) == 4) {
                        count = 0;
                        HandlerRemove.getInstance().post(requestAudio);
                    }
                }
                pepsAlarmSate = (frameByte0 >> 4) & 0xF;

                // indTest only suppresses duplicate log lines for the indicator nibble.
                if (indTest != (frameByte1 & 0xF)) {
                    Print.screenMsg(", " + "标志警告：" + (frameByte1 & 0xF));
                    indTest = (frameByte1 & 0xF);
                }

                HandlerCanbus.update(U_CARINFO_PEPS_ALARM, new int[]{(frameByte0 >> 4) & 0xF});
                HandlerCanbus.update(U_CARINFO_PEPS_IND, new int[]{frameByte1 & 0xF});
                break;

            case 0x23:
                // Tyre frame. isNeedWarn must compare bytes 0 and 1 against the cache before the
                // cache row is overwritten below; otherwise the comparison would always find them
                // equal.
                Print.screenHex(data, len, size);

                HandlerCanbus.update(U_CARINFO_TPMS_EXIST, new int[]{1});

                frameByte0 = data[len + 2];
                frameByte1 = data[len + 3];
                frameByte2 = data[len + 4];
                frameByte3 = data[len + 5];
                frameByte4 = data[len + 6];
                frameByte5 = data[len + 7];
                frameByte6 = data[len + 8];
                frameByte7 = data[len + 9];

                if (isNeedWarn(frameByte0, frameByte1)) {
                    isNeedWarn = true;
                    Print.screenMsg("新的警报信息，需要提醒");
                    HandlerRemove.getInstance().post(mSendWarn);
                }
                // tpmsState (bits 5 to 7) and singleState (bit 4) stay in fields because
                // tpmsAnalysis reads them to decide whether to publish values.
                tpmsId = frameByte0 & 0x0f;
                tpmsState = (frameByte0 >> 5) & 0x07;
                singleState = (frameByte0 >> 4) & 0x01;

                // Only wheel ids 0 to 3 are cached. Byte 7 is not stored because each cache row
                // holds seven bytes.
                if (tpmsId <= 3) {
                    tpms_States[tpmsId][0] = frameByte0;
                    tpms_States[tpmsId][1] = frameByte1;
                    tpms_States[tpmsId][2] = frameByte2;
                    tpms_States[tpmsId][3] = frameByte3;
                    tpms_States[tpmsId][4] = frameByte4;
                    tpms_States[tpmsId][5] = frameByte5;
                    tpms_States[tpmsId][6] = frameByte6;
                    tpmsAnalysis(tpms_States[tpmsId], false);
                }

                break;

            case 0x24:
                // Big-endian 16-bit speed: << binds before & and & before |, so bytes 0x01,0x2C
                // give 256 + 44 = 300, with sign extension masked off.
                HandlerCanbus.update(U_CUR_SPEED, new int[]{data[len + 2] << 8 & 0xff00 | data[len + 3] & 0x00ff});
                break;

            case 0x25:
                frameByte0 = data[len + 2];

                HandlerCanbus.update(U_CARINFO_360_EXIST, new int[]{1});
                // High nibble is the display state and low nibble is the work state.
                HandlerCanbus.update(U_CARINFO_360_DISPLAY_STATE, new int[]{(frameByte0 >> 4) & 0x0f});
                HandlerCanbus.update(U_CARINFO_360_WORK_STATE, new int[]{frameByte0 & 0x0f});
                break;
        }
    }

    /**
     * Starts at -1 so the first indicator value is always logged.
     */
    int indTest = -1;

    /**
     * Runs four times, 1 s apart. Each run re-requests audio from the sound module (command 22),
     * and only the second run, about 1 s after the first, plays the clip. DataMain.sLanguage is
     * used directly as the SoundPool sound ID, so it must match an ID returned by the loads in
     * in(). A loop value of 1 makes the clip play twice. The count steps are 0 → 1, 1 → 2 (plays),
     * 2 → 3 and 3 → 4, after which it is not reposted.
     */
    Runnable requestAudio = new Runnable() {
        @Override
        public void run() {
            try {
                ModuleSound.getInstance().cmd(22, new int[]{1}, null, null);
                Log.d("tag", "-------申请播放提示音---");
                if (count == 1) {
                    mSoundPool.play(DataMain.sLanguage, 1, 1, 0, 1, 1);
                    Log.d("sound", "播放提示音---");
                }
                count++;
                if (count <= 3) {
                    HandlerRemove.getInstance().postDelayed(this, 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Sends the value to sound-module command 10; any exception is printed and swallowed.
     */
    private void setMixPercent(int cmd) {
        try {
            ModuleSound.getInstance().cmd(10, new int[]{cmd}, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Single-shot version of the requestAudio runnable: it requests audio and plays at once, with
     * no retries.
     */
    private void requestAudio() {
        try {
            ModuleSound.getInstance().cmd(22, new int[]{1}, null, null);
            mSoundPool.play(DataMain.sLanguage, 1, 1, 0, 1, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void in() {
        // Clears the tyre slots and marks the 360 camera and keyless entry as absent until their
        // frames arrive. Tyre pressure is marked present straight away.
        resetTpms();
        HandlerCanbus.update(U_CARINFO_360_EXIST, new int[]{0});
        HandlerCanbus.update(U_CARINFO_PEPS_EXIST, new int[]{0});
        HandlerCanbus.update(U_CARINFO_TPMS_EXIST, new int[]{1});

        nonNaviMixPercent = DataSound.sNonNaviMixPercent;

        // Up to 5 simultaneous streams on the music stream; both key-reminder clips are loaded up
        // front.
        mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 5);
        mSoundPool.load(App.getInstance(), R.raw.please_mind_your_keys_cn, 1);
        mSoundPool.load(App.getInstance(), R.raw.please_mind_your_keys_en, 1);

        EventMain.NE_LANGUAGE.addNotify(mLanguage, 1);
    }

    /**
     * -1 marks each tyre slot as having no data yet.
     */
    private void resetTpms() {
        HandlerCanbus.update(U_CARINFO_TPMS_TEMP, new int[]{-1});
        HandlerCanbus.update(U_CARINFO_TPMS_TIRE, new int[]{-1});
        HandlerCanbus.update(U_CARINFO_TPMS_BATTERY, new int[]{-1});
        HandlerCanbus.update(U_CARINFO_TPMS_DETECT, new int[]{-1});
    }

    /**
     * Republishes the current language whenever NE_LANGUAGE notifies.
     */
    private Runnable mLanguage = new Runnable() {
        @Override
        public void run() {
            HandlerCanbus.update(U_CARINFO_LANGUAGE, new int[]{DataMain.sLanguage});
        }
    };

    @Override
    public void out() {
        EventMain.NE_LANGUAGE.removeNotify(mLanguage);
        HandlerRemove.getInstance().removeCallbacks(mSendWarn);
    }

    /**
     * One row per wheel id 0 to 3. A first byte of 0xff means no frame has been received for that
     * wheel yet, which isNeedWarn and C_CMD_UPDATE_TPMS test for.
     */
    byte[][] tpms_States = {
            {(byte) 0xff, 0, 0, 0, 0, 0, 0},
            {(byte) 0xff, 0, 0, 0, 0, 0, 0},
            {(byte) 0xff, 0, 0, 0, 0, 0, 0},
            {(byte) 0xff, 0, 0, 0, 0, 0, 0}
    };
    /**
     * After isNeedWarn runs, this refers to a row of tpms_States rather than a separate copy.
     */
    byte[] tpms_State = new byte[2];

    /**
     * Always publishes the detect slot as (byte0 << 8) | byte1. The value slots pack wheel id <<
     * 24 | state << 16 | reading. Temperature and pressure readings are 12 bits: the whole of one
     * byte plus the high nibble of the next. For example, id 2, state 1, data[4] = 0x12 and
     * data[5] = 0x30 give 0x02010123. Returns false for short input or a skipped update.
     */
    private boolean tpmsAnalysis(byte[] data, boolean isQuery) {
        if (data == null || data.length < 7) {
            return false;
        }

        tpmsId = data[0] & 0x0f;
        tempState = (data[1] >> 4) & 0x03;
        tireState = (data[1] >> 2) & 0x03;
        batteryState = (data[1] >> 6) & 0x03;


        HandlerCanbus.update(U_CARINFO_TPMS_DETECT, new int[]{(data[0] << 8 & 0xff00 | data[1] & 0x00ff)});

        // tpmsState and singleState come from the latest received frame, not from `data`, so a
        // replay from cmd() is filtered by the last live frame.
        if (tpmsState == 1 || tpmsState == 2 || singleState == 1) {
            return false;
        }

        HandlerCanbus.update(U_CARINFO_TPMS_TEMP, new int[]{tpmsId << 24 | tempState << 16 | (((data[4] & 0xff) << 4) | ((data[5] & 0xf0) >> 4))});
        HandlerCanbus.update(U_CARINFO_TPMS_TIRE, new int[]{tpmsId << 24 | tireState << 16 | (((data[2] & 0xff) << 4) | ((data[3] & 0xf0) >> 4))});
        HandlerCanbus.update(U_CARINFO_TPMS_BATTERY, new int[]{tpmsId << 24 | batteryState << 16 | data[6] & 0xff});

        return true;
    }

    /**
     * Ids above 3 never warn. A warning is raised only on the first frame for a wheel or when byte
     * 0 or byte 1 differs from the cached row, and then only if the new bytes themselves signal a
     * fault.
     */
    private boolean isNeedWarn(byte data0, byte data1) {
        if ((data0 & 0x0f) > 3) {
            return false;
        }
        int id = data0 & 0x03;
        tpms_State = tpms_States[id];

        if (tpms_States[id][0] == (byte) 0xff || data0 != tpms_State[0] || data1 != tpms_State[1]) {

            if (tpms_States[id][0] == (byte) 0xff) {
                Print.screenMsg("-----------第一次赋值");
            } else {
                Print.screenMsg("------------状态发生改变");
            }

            return isTpmsSysWarn(data0, data1);
        }

        return false;
    }

    /**
     * Fields checked: byte 0 bits 5 to 7 (system, fault value 2) and byte 1 bits 6 and 7 (battery,
     * fault value 1). Bits 4 and 5 (temperature), 2 and 3 (pressure), and 0 and 1 (leak) are
     * faults at value 1 or 2. For example, byte 1 = 0x04 gives a pressure field of 1, so the
     * result is true.
     */
    private boolean isTpmsSysWarn(byte data0, byte data1) {

        Print.screenMsg("系统状态：" + isSysError((data0 >> 5) & 0X07) + " 电池电量：" + isBatteryWarn((data1 >> 6) & 0x03) +
                " 温度：" + isTempWarn((data1 >> 4) & 0x03) + " 胎压：" +
                isTireWarn((data1 >> 2) & 0x03) + " 是否漏气：" + isLeakWarn(data1 & 0x03));

        if (isSysError((data0 >> 5) & 0X07) || isBatteryWarn((data1 >> 6) & 0x03) || isTempWarn((data1 >> 4) & 0x03) ||
                isTireWarn((data1 >> 2) & 0x03) || isLeakWarn(data1 & 0x03)) {
            return true;
        }
        return false;
    }

    /**
     * Only system value 2 counts as a fault.
     */
    private boolean isSysError(int data) {
        if (data == 2) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isTempWarn(int data) {
        if (data == 1 || data == 2) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isTireWarn(int data) {
        if (data == 1 || data == 2) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isLeakWarn(int data) {
        if (data == 1 || data == 2) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isBatteryWarn(int data) {
        if (data == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens the tyre activity unless it is already on top. Each jump flips `value` between 0 and 1
     * and publishes it, so the single-state slot changes on every jump.
     */
    private void toTpmsUi() {
        if (!"com.valdetra.canbus.lianyun.ActivityTpms".equals(getTopActivityName())) {
            Print.screenMsg("=====================跳转胎压界面");
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.valdetra.canbus", "com.valdetra.canbus.lianyun.ActivityTpms"));
            JumpPage.activityByIntent(intent);

            if (value == 0) {
                value = 1;
            } else {
                value = 0;
            }

            HandlerCanbus.update(U_CARINFO_TPMS_SINGLE_STATE, new int[]{value});
        } else {
            Print.screenMsg("已经在胎压界面");
        }
    }

    /**
     * Returns the class name of the top activity of the most recent task. Returns null when no
     * task is reported or the lookup throws.
     */
    public String getTopActivityName() {
        List<ActivityManager.RunningTaskInfo> appTask = ObjApp.getActivityManager().getRunningTasks(2);
        String topActivity = null;
        if (appTask != null && appTask.size() > 0) {
            try {
                topActivity = appTask.get(0).topActivity.getClassName();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return topActivity;
    }

    /**
     * Generates test frames through onHandle. Runs 1 to 19 do nothing. Runs 20 to 40 feed a 0x23
     * frame with wheel id count % 4 and byte 1 = 1, which is a leak warning. Runs 41 to 59 feed
     * byte 1 = 0, runs 60 and later do nothing, and the count wraps to 0 at 100. Its count and
     * frameByte1 shadow the outer fields.
     */
    private Runnable mSendDate = new Runnable() {

        byte[] dates;
        byte frameByte1 = 0x00;
        int count;

        @Override
        public void run() {
            count++;
            if (count >= 20) {
                if (count <= 40) {
                    dates = new byte[]{(byte) 0x23, 8, (byte) (count % 4), 1, 0, 0, 0, 0, 0, 0};
                } else if (count >= 60) {
                    if (count >= 100) {
                        count = 0;
                    }
                    return;
                } else {
                    dates = new byte[]{(byte) 0x23, 8, (byte) (count % 4), 0, 0, 0, 0, 0, 0, 0};
                }
                onHandle(dates, 0, dates.length);
            }


        }
    };

    /**
     * If a new warning is pending, it shows the tyre page and schedules itself 10 minutes later.
     * Otherwise it cancels any pending run and rescans the cached wheels, showing the page and
     * rescheduling for each wheel that still warns, so reminders continue until no wheel warns.
     */
    private Runnable mSendWarn = new Runnable() {

        @Override
        public void run() {
            if (isNeedWarn) {
                isNeedWarn = false;

                toTpmsUi();
                Print.screenMsg("十分钟计时---");
                // 10分钟之后再次提醒
                HandlerRemove.getInstance().removeCallbacks(mSendWarn);
                HandlerRemove.getInstance().postDelayed(mSendWarn, MINITE_10);
            } else {
                HandlerRemove.getInstance().removeCallbacks(mSendWarn);

                for (int i = 0; i < tpms_States.length; i++) {
                    if (isTpmsSysWarn(tpms_States[i][0], tpms_States[i][1])) {
                        toTpmsUi();
                        Print.screenMsg("十分钟计时---");

                        // 10分钟之后再次提醒
                        HandlerRemove.getInstance().postDelayed(mSendWarn, MINITE_10);
                    }
                }
            }
        }
    };

    /**
     * True only for a non-null array with at least `number` elements.
     */
    private boolean isIntOk(int[] ints, int number) {
        if (ints != null) {
            if (ints.length >= number) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void cmd(int what, int[] ints, float[] flts, String[] strs) throws RemoteException {
        Print.screenMsg("cmdcode:" + what);
        switch (what) {
            case C_CMD_AIR:
                if (isIntOk(ints, 2)) {
                    if (ints[1] == 1) {
                        downTime = System.currentTimeMillis();
                        Print.screenMsg("按下时间：" + downTime);
                    } else if (ints[1] == 0) {
                        upTime = System.currentTimeMillis();
                        Print.screenMsg("-------抬起时间：" + upTime + " 间隔时间：" + (upTime - downTime));
                    }
                    Print.screenMsg("发送空调命令：" + ints[0] + ", 触摸状态：" + ints[1]);
                    ToolkitDev.writeMcu(227, 129, 2, ints[0], ints[1]);
                }
                break;
            default:
                if (what == C_CMD_REQUEST) {
                    if (isIntOk(ints, 1)) {
                        ToolkitDev.writeMcu(227, 145, 1, ints[0]);
                    }
                } else if (what == C_CMD_360_TOUCH) {
                    if (isIntOk(ints, 3)) {
                        keyState = ints[0];
                        // Scales touch coordinates from a 1024x600 space to 800x480. Multiplying
                        // before dividing keeps precision, so x = 512 becomes 400 and y = 300
                        // becomes 240.
                        x = ints[1] * 800 / 1024;
                        y = ints[2] * 480 / 600;

                        Print.screenMsg("发送坐标 x：" + ints[1] + " y:" + ints[2] + " 触摸状态：" + ints[0]);
                        cmdTouch(ints[0], x, y);

                        // A touch inside x 510 to 580 and y 530 to 580, in the unscaled input
                        // coordinates, also sends the camera-off write.
                        if (ints[1] >= 510 && ints[1] <= 580 && ints[2] >= 530 && ints[2] <= 580) {
                            setRightCameraOn(0);
                        }
                    }
                } else if (what == C_CMD_360_ENTRY) {
                    Print.screenMsg("打开360全景");
                    setRightCameraOn(1);
                } else if (what == C_CMD_UPDATE_TPMS) {
                    // Republishes the cached wheels 500 ms apart, blocking the calling thread. It
                    // stops and resets the tyre slots at the first wheel with no data, so wheels
                    // after it are not sent.
                    for (int i = 0; i < tpms_States.length; i++) {
                        if (tpms_States[i][0] == (byte) 0xff) {
                            resetTpms();
                            break;
                        }
                        Log.d("ui", "C_CMD_UPDATE_TPMS " + i);
                        tpmsAnalysis(tpms_States[i], true);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
        }
    }

    /**
     * The key status goes in the high nibble of one byte, then X and Y follow as big-endian 16-bit
     * pairs; for example, X = 400 is sent as 0x01, 0x90.
     */
    private void cmdTouch(int keyStatus, int X, int Y) {
        ToolkitDev.writeMcu(227, 130, 6, 0, (keyStatus << 4), (byte) ((X >> 8) & 0xff), (byte) (X & 0xff),
                (byte) ((Y >> 8) & 0xff), (byte) (Y & 0xff));
    }

    /**
     * 0 sends the off write; any other value sends the on write.
     */
    public void setRightCameraOn(int is) {
        if (is == 0) {
            ToolkitDev.writeMcu(1, 0, 0x78);
        } else {
            ToolkitDev.writeMcu(1, 0, 0x79);
        }
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] flts, String[] strs) throws RemoteException {
        return null;
    }

    /**
     * Immediately sends a new callback the current stored value for its slot; out-of-range codes
     * are ignored.
     */
    @Override
    public void register(IModuleCallback cb, int what, int type) throws RemoteException {
        if (what >= U_DOOR_BEGIN && what < U_CNT_MAX) {
            ModuleCallbackList.update(cb, what, new int[]{DataCanbus.DATA[what]});
        }
    }

}
