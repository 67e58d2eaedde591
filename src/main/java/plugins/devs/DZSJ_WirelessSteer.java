/*
 * Decodes remote button frames and either learns which function a button should trigger or runs
 * the learned function. onHandle pairs each byte with a following byte equal to it XOR 0xA5. It
 * splits the first byte into a low-nibble ID and a high-nibble state, and drops frames closer than
 * 200 ms before calling handlerData. handleCmd turns learning on or off, picks the function to
 * learn and clears mappings; leaving learning saves seven slots through SharedPreferencesUtils,
 * which init loads back into keyEventMap during construction. register reports the learned pairs
 * to a caller.
 */
package plugins.devs;

import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.util.SparseIntArray;

import com.valdetra.ipc.IModuleCallback;

import module.bt.DataBt;
import module.main.HandlerMain;
import module.tpms.DataTpms;

import util.HandlerHelper;
import util.HandlerRemove;
import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesUtils;

/**
 * 电装定制硬件-无线方向盘 COM--ROX57
 */
public class DZSJ_WirelessSteer extends PluginDevice<DZSJ_WirelessSteer.Pack> {

    /**
     * Offsets the handleCmd command codes: 200 learn, 201 post the function to learn, 202 reset.
     */
    final static int BASE_INDEX = 200;
    /**
     * 学习按键
     */
    public final static int C_LEARN_KEY = BASE_INDEX;
    /**
     * 学习之后删除按键
     */
    public final static int C_KEY_RESET = BASE_INDEX + 2;
    /**
     * 返回最后学习按键代码
     */
    public final static int C_KEY_POST = BASE_INDEX + 1;

    /**
     * 返回已学习的按键代码
     */
    public final static int U_LERAN_KEYID = 100;
    /**
     * 学习过程中返回学习到的按键及其功能
     */
    public final static int U_LEARN_STATE = 101;

    //键值
    /**
     * 0 POWER
     */
    public static final int KEY_POWER = 0;
    /**
     * 1 HOME 左
     */
    public static final int KEY_HOME = 1;
    /**
     * 2 MENU
     */
    public static final int KEY_MENU = 2;
    /**
     * 3 音频
     */
    public static final int KEY_AUDIO = 3;
    /**
     * 4 Back
     */
    public static final int KEY_BACK = 4;
    /**
     * 5 VOL+
     */
    public static final int KEY_VOL_UP = 5;
    /**
     * 6 VOL-
     */
    public static final int KEY_VOL_DOWN = 6;
    /**
     * 7 静音
     */
    public static final int KEY_MUTE = 7;
    /**
     * 8 EASYCONN
     */
    public static final int KEY_EASYCONN = 8;
    /**
     * 9 Prev
     */
    public static final int KEY_PREV = 9;
    /**
     * 10 Play/Pause
     */
    public static final int KEY_PLAYPAUSE = 10;
    /**
     * 11 Nxt
     */
    public static final int KEY_NEXT = 11;
    /**
     * 12 Phone
     */
    public static final int KEY_PHONE = 12;
    /**
     * 13 挂断
     */
    public static final int KEY_HANG = 13;
    /**
     * 14 模式
     */
    public static final int KEY_MODE = 14;
    /**
     * 15 VA
     */
    public static final int KEY_VA = 15;
    /**
     * 16 收声
     */
    public static final int KEY_RADIO = 16;
    /**
     * 17 导航
     */
    public static final int KEY_NAVI = 17;

    /**
     * 18滚轮向左
     */
    public static final int KEY_ROLLLEFT = 18;

    /**
     * 19滚轮向右
     */
    public static final int KEY_ROLLRIGHT = 19;

    /**
     * 20 滚轮确定
     */
    public static final int KEY_ROLLENTER = 20;
    /**
     * 21 显示/收起DVD
     */
    public static final int KEY_DVD = 21;
    /**
     * 5 学习模式
     */
    public static final int KEY_5 = 1;
    /**
     * 3 学习模式
     */

    public static final int KEY_3 = 5;
    /**
     * 1 学习模式
     */
    public static final int KEY_1 = 9;
    /**
     * 2 学习模式
     */
    public static final int KEY_2 = 8;
    /**
     * 4 学习模式
     */
    public static final int KEY_4 = 6;
    /**
     * 6 学习模式
     */
    public static final int KEY_6 = 0x80;
    /**
     * 7 学习模式
     */
    public static final int KEY_7 = 0x90;
    /**
     * 可学习按键数量
     */
    public static final int INDEX_CNT = 7;

    /**
     * Storage slots 0 to 6 used as preference keys; initDataMap maps them to button codes 9, 8, 5,
     * 6, 1, 0x80 and 0x90. Slots 0 to 4 hold low-nibble IDs and slots 5 and 6 hold high-nibble
     * states, the two kinds of key handlerData learns under. These button codes are separate from
     * the KEY_POWER..KEY_DVD function codes stored as values, so KEY_5 equal to KEY_HOME does not
     * clash.
     */
    public static final int ARM_Steer1 = 0;
    public static final int ARM_Steer2 = 1;
    public static final int ARM_Steer3 = 2;
    public static final int ARM_Steer4 = 3;
    public static final int ARM_Steer5 = 4;
    public static final int ARM_Steer6 = 5;
    public static final int ARM_Steer7 = 6;


    /**
     * Function code the next learned button will be bound to; 0xFF means none has been chosen.
     */
    private int mKeyPress = 0xFF;
    /**
     * Elapsed-realtime stamp of the last frame that passed the 200 ms gate, whether or not it was
     * dispatched.
     */
    long eventTime = 0;
    /**
     * Low and high nibble of the first byte of the latest matched frame.
     */
    private int mKeyID = 0;
    private int mKeyState = 0;

    /**
     * Last dispatched ID and state. A frame equal to them is ignored until mKeyRun zeroes them,
     * 300 ms after the last new press. Example with one button sending every 100 ms: the frame at
     * 0 dispatches, 100 and 300 fail the gate, 200 matches the backup, and mKeyRun clears at 300,
     * so the frame at 400 dispatches again.
     */
    private int mKeyID_Bak = 0;
    private int mKeyState_Bak = 0;

    // 学习按键状态
    private boolean mStudyState = false;
    // 本地按键存储
    private SharedPreferencesUtils mSph = new SharedPreferencesUtils("wireless_steer");


    /**
     * 键值 索引 keyID
     */
    SparseIntArray keyEventMap = new SparseIntArray();

    /**
     * Zeroing both backups lets the same button dispatch again on its next accepted frame.
     */
    Runnable mKeyRun = new Runnable() {

        @Override
        public void run() {
            mKeyID_Bak = 0;
            mKeyState_Bak = 0;
        }
    };


    /**
     * pack must exist before ready() caches its header, which is null for this pack; init then
     * loads saved mappings.
     */
    public DZSJ_WirelessSteer(int ccid, int cmdid) {
        super(ccid, cmdid);
        pack = new Pack();
        pack.ready();
        init();
    }

    @Override
    public void sendCommand(int... params) {

    }

    /**
     * Holds a waiting first byte in [0] and its complement in [1]; it lives across onHandle calls,
     * so a pair split between two calls still matches.
     */
    Integer[] array = new Integer[2];


    @Override
    public void onHandle(int[] data) {
        // Null or empty input is ignored and leaves any waiting byte in place.
        if (data == null || data.length <= 0) {
            return;
        }
        for (int temp : data) {
            if (array[0] == null) {
                array[0] = temp;
            } else if ((array[0] ^ 0xA5) == temp) {
                // Matched pair. Example: 0x25 followed by 0x80 (0x25 XOR 0xA5) gives ID 5 and
                // state 0x20.
                array[1] = temp;
                mKeyID = array[0] & 0xF;
                mKeyState = array[0] & 0xF0 ;

                long curEventTime = SystemClock.elapsedRealtime();
                long diff = curEventTime - eventTime;

                // Frames within 200 ms of the last accepted one are dropped without updating
                // eventTime.
                if (diff >= 200) {// use 200 ms here
                    eventTime = curEventTime;
                    // A frame whose ID or state nibble is zero still resets the 200 ms window but
                    // triggers nothing.
                    if (mKeyID != 0 && mKeyState != 0) {
                        handlerData();
                    }
                }
                // The pair is cleared whether or not it was handled, so the next byte starts a new
                // frame.
                array[0] = null;
                array[1] = null;
            } else {
                //如果两个之间不是异或的值，证明都是单独的值。
                array[0] = temp;
                // A byte that does not complete the waiting one becomes the new candidate, so a
                // lost byte costs one frame.
                array[1] = null;
            }
        }
    }


    /**
     * Returns true only for a known command with the arguments it needs. For C_LEARN_KEY, ints[0]
     * of 1 enters learning and any other value leaves it and saves the map.
     */
    @Override
    public boolean handleCmd(int cmdCode, int[] ints, float[] flo, String[] str) {
        boolean result = false;
        switch (cmdCode) {
            // 学习按键
            case C_LEARN_KEY:
                if (ints != null && ints.length > 0) {
                    if (ints[0] == 1) {
                        mStudyState = true;
                    } else {
                        mKeyPress = 0xFF;
                        mStudyState = false;
                        // Each slot gets its learned function, or -1 if its button code was never
                        // learned. An empty map writes 0xFF everywhere, which init skips. Only
                        // these seven button codes are written; codes learned under other states
                        // or IDs stay in memory only.
                        if (keyEventMap.size() > 0) {
                            // 存储数据到本地
                            mSph.putInt(ARM_Steer1, keyEventMap.get(KEY_1, -1));//
                            mSph.putInt(ARM_Steer2, keyEventMap.get(KEY_2, -1));//
                            mSph.putInt(ARM_Steer3, keyEventMap.get(KEY_3, -1));//
                            mSph.putInt(ARM_Steer4, keyEventMap.get(KEY_4, -1));//
                            mSph.putInt(ARM_Steer5, keyEventMap.get(KEY_5, -1));//
                            mSph.putInt(ARM_Steer6, keyEventMap.get(KEY_6, -1));//
                            mSph.putInt(ARM_Steer7, keyEventMap.get(KEY_7, -1));//
                        } else {
                            mSph.putInt(ARM_Steer1, 0xFF);
                            mSph.putInt(ARM_Steer2, 0xFF);
                            mSph.putInt(ARM_Steer3, 0xFF);
                            mSph.putInt(ARM_Steer4, 0xFF);
                            mSph.putInt(ARM_Steer5, 0xFF);
                            mSph.putInt(ARM_Steer6, 0xFF);
                            mSph.putInt(ARM_Steer7, 0xFF);
                        }
                        mSph.flush();
                    }
                    result = true;
                }
                break;
            case C_KEY_POST:
                if (ints != null && ints.length > 0) {
                    // No range check: any value, including 0xFF, is taken as the function to bind
                    // next.
                    mKeyPress = ints[0];
                    result = true;
                }
                break;
            // 删除键值
            case C_KEY_RESET:
                // Clears the selection and the in-memory map but not the saved slots, which keep
                // their values until learning is next ended.
                mKeyPress = 0xFF;
                keyEventMap.clear();
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * For U_LERAN_KEYID, sends each learned pair as {button code, function code} to mcb, skipping
     * -1 values that come from saved unlearned slots; other ids return false.
     */
    @Override
    public boolean register(IModuleCallback mcb, int cmid, int ccmd) {
        boolean result = false;
        switch (cmid) {
            // 已学习的按键返回
            case U_LERAN_KEYID:
                int size = keyEventMap.size();
                for (int i = 0; i < size; i++) {
                    int key = keyEventMap.keyAt(i);
                    int value = keyEventMap.get(key);
                    if (value >= 0) {
                        ModuleCallbackList.update(mcb, cmid, new int[]{key, value});
                    }
                }
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * While learning, a frame binds the selected function to a button and reports it on the
     * DataTpms.MCLS list. Otherwise it runs the mapped function once per new press.
     */
    private void handlerData() {
        if (mStudyState) {
            if (mKeyPress == 0xFF) {
                // 未选择要学习的功能
                ModuleCallbackList.update(DataTpms.MCLS, U_LEARN_STATE, 0xFF, 0);
            } else {
                // 学习键值, 状态为0x10时以按键ID为键
                if (mKeyState != 0x10) {
                    // Frames with state 0x10 are bound by their ID nibble and all others by their
                    // state. Example: first byte 0x19 stores under ID 9, the KEY_1 slot; 0x81
                    // stores under state 0x80, the KEY_6 slot.
                    keyEventMap.put(mKeyState, mKeyPress);
                    ModuleCallbackList.update(DataTpms.MCLS, U_LEARN_STATE, mKeyState, mKeyPress);
                } else {
                    keyEventMap.put(mKeyID, mKeyPress);
                    ModuleCallbackList.update(DataTpms.MCLS, U_LEARN_STATE, mKeyID, mKeyPress);
                }
            }
        } else {
            // 判断连续按键
            if (mKeyState_Bak != mKeyState || mKeyID_Bak != mKeyID) {
                mKeyState_Bak = mKeyState;
                mKeyID_Bak = mKeyID;
                // 延迟清除长按状态
                HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), mKeyRun);
                // The 300 ms clear is re-armed only when a new ID or state arrives; repeats of the
                // same frame do not push it back.
                HandlerHelper.postDelayed(HandlerRemove.getInstance(), mKeyRun, 300);
                // 逻辑事件
                //功能逻辑
                int value = keyEventMap.get(mKeyState & 0xFF, -1);
                // The state key is tried first and the ID second. Example: 0x15 finds nothing
                // under 0x10, since learning stores state 0x10 by ID, and falls back to ID 5.
                if (value == -1) {
                    value = keyEventMap.get(mKeyID, -1);
                }
                // -1 (unmapped) and unknown codes fall to default and do nothing.
                switch (value) {
                    case KEY_POWER: {
                        HandlerMain.mcuOnCmd(0x02);
                        break;
                    }
                    case KEY_HOME: {
                        HandlerMain.mcuKeyHome();
                        break;
                    }
                    case KEY_MENU: {
                        HandlerMain.mcuKeyMenu();
                        break;
                    }
                    case KEY_AUDIO: {
                        HandlerMain.mcuKeyAudio();
                        break;
                    }
                    case KEY_BACK: {
                        HandlerMain.mcuKeyBack();
                        break;
                    }
                    case KEY_VOL_UP: {
                        HandlerMain.mcuKeyVolUp();
                        break;
                    }
                    case KEY_VOL_DOWN: {
                        HandlerMain.mcuKeyVolDown();
                        break;
                    }
                    case KEY_MUTE: {
                        /// 静音
                        HandlerMain.mcuKeyVolMute();
                        break;
                    }
                    // Starts an external app by explicit component through JumpPage.
                    case KEY_EASYCONN: {//毫米网联
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName("net.easyconn", "net.easyconn.MainActivity"));
                        JumpPage.activityByIntent(intent);
                        break;
                    }
                    case KEY_PREV: {
                        HandlerMain.mcuKeyLeft();
                        break;
                    }
                    case KEY_PLAYPAUSE: {
                        HandlerMain.mcuKeyEnter();
                        break;
                    }
                    case KEY_NEXT: {
                        HandlerMain.mcuKeyRight();
                        break;
                    }
                    case KEY_PHONE: {
                        HandlerMain.mcuKeyBtPhone();
                        break;
                    }
                    case KEY_HANG: {
                        DataBt.sCmd.key(1);
                        break;
                    }
                    case KEY_MODE: {
                        HandlerMain.mcuKeyMode();
                        break;
                    }
                    case KEY_VA: {
                        JumpPage.va();
                        break;
                    }
                    case KEY_RADIO: {
                        HandlerMain.mcuKeyBand();
                        break;
                    }
                    case KEY_NAVI: {
                        HandlerMain.mcuKeyNavi();
                        break;
                    }
                    case KEY_ROLLLEFT: {
                        // The roll-left, roll-right and roll-enter keys all go through
                        // HandlerMain.update code 60 and differ only in the argument.
                        HandlerMain.update(60, new int[]{5});
                        break;
                    }
                    case KEY_ROLLRIGHT: {
                        HandlerMain.update(60, new int[]{6});
                        break;
                    }
                    case KEY_ROLLENTER: {
                        HandlerMain.update(60, new int[]{0});
                        break;
                    }
                    case KEY_DVD: {//显示  收起Dvd
                        // Toggles: hides the DVD view if it is on top, otherwise shows it.
                        if (JumpPage.isDvdTop()) {
                            JumpPage.bringFrontToBack();
                        } else {
                            JumpPage.dvd();
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Each slot defaults to 0xFF when never saved, and initDataMap skips that value.
     */
    private void init() {
        initDataMap(ARM_Steer1, mSph.getInt(ARM_Steer1, 0xFF));
        initDataMap(ARM_Steer2, mSph.getInt(ARM_Steer2, 0xFF));
        initDataMap(ARM_Steer3, mSph.getInt(ARM_Steer3, 0xFF));
        initDataMap(ARM_Steer4, mSph.getInt(ARM_Steer4, 0xFF));
        initDataMap(ARM_Steer5, mSph.getInt(ARM_Steer5, 0xFF));
        initDataMap(ARM_Steer6, mSph.getInt(ARM_Steer6, 0xFF));
        initDataMap(ARM_Steer7, mSph.getInt(ARM_Steer7, 0xFF));
    }

    /**
     * An index outside 0 to 6 leaves keyValue at 0, so a keyID other than 0xFF would then be
     * stored under button code 0.
     */
    public void initDataMap(int index, int keyID) {
        int keyValue = 0;
        switch (index) {
            case ARM_Steer1: {
                keyValue = KEY_1;
                break;
            }
            case ARM_Steer2: {
                keyValue = KEY_2;
                break;
            }
            case ARM_Steer3: {
                keyValue = KEY_3;
                break;
            }
            case ARM_Steer4: {
                keyValue = KEY_4;
                break;
            }
            case ARM_Steer5: {
                keyValue = KEY_5;
                break;
            }
            case ARM_Steer6: {
                keyValue = KEY_6;
                break;
            }
            case ARM_Steer7: {
                keyValue = KEY_7;
                break;
            }
            default:
                break;
        }
        // 0xFF marks an empty slot, so a function code of 0xFF cannot be stored here.
        if (keyID != 0xFF) {
            keyEventMap.put(keyValue, keyID);
        }
    }

    /**
     * Only the two report ids get a status object; every other id returns null.
     */
    @Override
    public PluginDevice<Pack>.Status findOrCreateStatus(int id) {
        switch (id) {
            // 学习检测
            case U_LEARN_STATE:
                // 按键键值
            case U_LERAN_KEYID:
                break;
            default:
                return null;
        }
        return super.findOrCreateStatus(id);
    }


    /**
     * Headerless pack of two bytes: execCheck sets len to 2 and returns false, so loading stores
     * raw bytes and returns 1 at the second. dataCount and checksum run only on the header path
     * and just report whether len is set.
     */
    public static class Pack extends DataPack {
        /**
         * 无帧头
         */
        @Override
        public int[] header() {
            return null;
        }

        @Override
        protected boolean execCheck() {
            len = 0x2;
            return false;
        }

        @Override
        public boolean dataCount(int ch) {
            return len != null;
        }

        @Override
        public boolean checksum(int ch) {
            return len != null;
        }
    }
}
