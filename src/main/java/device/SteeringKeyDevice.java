/*
 * Decodes steering-wheel keys from a two-byte serial stream and turns each key into an app action,
 * with a learning mode that assigns actions to keys. KeyFrameDecoder collects fixed 2-byte frames.
 * handleFrame pairs each code byte with its check byte (code XOR 0xA5), splits the code into low
 * and high bits, and calls applyKey. applyKey either records a key→command mapping while learning
 * or looks the key up in mCode2CmdMap and runs that command. Commands 200-202 control learning;
 * the map is saved to seven preference slots when learning ends and reloaded by loadKeyMap at
 * construction.
 */
package device;

import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.util.SparseIntArray;

import app.util.AppLauncher;
import app.util.HandlerTask;
import app.util.ModuleCallbackList;
import app.util.PrefsWorker;
import app.util.RemovableHandler;
import app.bluetooth.BtState;
import app.settings.MainControl;
import app.ipc.Request;
import state.ControlState;

public class SteeringKeyDevice extends BaseDevice<SteeringKeyDevice.KeyFrameDecoder> {

    /** 当前待学习的目标命令，0xFF 表示无 */
    public int brightness = 0xFF;
    /**
     * Time of the last accepted pair; pairs arriving within 200 ms of it are dropped.
     */
    public long btnLastClickTime = 0;
    /** 帧解析结果：低 4 位 / 高 4 位 */
    public int btnRes = 0;
    public int btnRes2 = 0;
    /** 上一次分发的低 4 位 / 高 4 位，用于去重 */
    public int btnLastRes = 0;
    public int btnLastRes2 = 0;
    /** 是否启用自定义个性化映射模式 */
    public boolean personalized = false;
    /** 方向盘按键持久化配置 */
    public PrefsWorker mSettings = new PrefsWorker("wireless_steer");
    /**
     * 存储当前映射关系<br>关键值：方向盘底层码（低 4 位或高 4 位）<br>映射值：交互命令
     */
    public SparseIntArray mCode2CmdMap = new SparseIntArray();

    /**
     * 重置上次分发的码值，使同一按键可再次触发
     */
    public Runnable mRemoveFunc = new Runnable() {

        @Override
        public void run() {
            // Zero never matches a real key, since applyKey runs only when both nibbles are
            // nonzero. After this runs, the same key passes the repeat check again.
            btnLastRes = btnLastRes2 = 0;
        }
    };
    /**
     * rcdata[0] holds a pending code byte kept across handleFrame calls, so one pair can span two
     * frames.
     */
    public Integer[] rcdata = new Integer[2];
    public long lastUpdate = 0;

    /**
     * 方向盘按键模块
     *
     * @param rxPro 接收标识
     * @param txPro 发送标识
     */
    public SteeringKeyDevice(int rxPro, int txPro) {
        super(rxPro, txPro);
        protocol = new KeyFrameDecoder();
        protocol.loadHeader();
        // Loading in the constructor means saved assignments apply before any command arrives.
        loadKeyMap();
    }

    @Override
    public StateSlot getState(int cmd) {
        // 只有指定码支持向外部透传更新。
        if (cmd == 101
                || cmd == 100) {
            return super.getState(cmd);
        }
        return null;
    }

    @Override
    public boolean handleUpdate(int cmdCode, int[] params, float[] fParams,
                                String[] sParams) {

        boolean res = true;
        switch (cmdCode) {
            case 200:
                if (params != null && params.length > 0) {
                    // Only 1 enters learning; any other value leaves learning and saves the map.
                    if (params[0] == 1) {
                        // 方向盘按键将映射为自定义命令
                        personalized = true;
                    } else {
                        // 退出自定义模式并保存映射
                        brightness = 0xFF;
                        personalized = false;
                        if (mCode2CmdMap.size() > 0) {
                            // Slot order is 0←key 9, 1←8, 2←5, 3←6, 4←1, 5←128, 6←144, the inverse
                            // of putKeyMapping. Unassigned keys are written as -1.
                            mSettings.putInt2(0, mCode2CmdMap.get(9, -1));
                            mSettings.putInt2(1, mCode2CmdMap.get(8, -1));
                            mSettings.putInt2(2, mCode2CmdMap.get(5, -1));
                            mSettings.putInt2(3, mCode2CmdMap.get(6, -1));
                            mSettings.putInt2(4, mCode2CmdMap.get(1, -1));
                            mSettings.putInt2(5, mCode2CmdMap.get(128, -1));
                            mSettings.putInt2(6, mCode2CmdMap.get(144, -1));
                        } else {
                            // With an empty map every slot gets 0xFF, which loadKeyMap skips, so
                            // nothing is restored.
                            mSettings.putInt2(0, 0xFF);
                            mSettings.putInt2(1, 0xFF);
                            mSettings.putInt2(2, 0xFF);
                            mSettings.putInt2(3, 0xFF);
                            mSettings.putInt2(4, 0xFF);
                            mSettings.putInt2(5, 0xFF);
                            mSettings.putInt2(6, 0xFF);
                        }
                        // Flushed once, after all seven writes.
                        mSettings.flushAll();
                    }
                } else {
                    res = false;
                }
                break;
            case 201:
                if (params != null && params.length > 0) {
                    // The target is not range-checked; applyKey stores whatever value it holds.
                    brightness = params[0];
                } else {
                    res = false;
                }
                break;
            case 202:
                brightness = 0xFF;
                // Clears the map in memory only. Preferences keep their values until 200 leaves
                // learning mode.
                mCode2CmdMap.clear();
                break;
            default:
                res = false;
                break;
        }
        return res;
    }

    @Override
    public void handleFrame(int[] data) {

        if (data != null && data.length > 0) {
            for (int i : data) {
                // The first byte becomes the pending code.
                if (rcdata[0] == null) {
                    rcdata[0] = i;
                } else {
                    // A pair is valid when the second byte equals the code XOR 0xA5. Example: 0x19
                    // then 0xBC gives btnRes 9 and btnRes2 0x10.
                    if ((rcdata[0] ^ 0xA5) == i) {
                        rcdata[1] = i;
                        btnRes = rcdata[0] & 0x0f;
                        btnRes2 = rcdata[0] & 0xf0;

                        long curTime = SystemClock.elapsedRealtime();
                        // A pair is consumed but ignored when it comes within 200 ms of the last
                        // accepted one. Example: pairs at 0, 150 and 250 ms: 150 is dropped, 250
                        // is applied.
                        if (curTime - btnLastClickTime >= 200) { //过滤键值
                            btnLastClickTime = curTime;
                            // Both parts must be nonzero; for example, code 0x09 is discarded.
                            if (btnRes != 0 && btnRes2 != 0)
                                applyKey();
                        }
                        rcdata[0] = null;
                        rcdata[1] = null;

                    } else {
                        // On a mismatch this byte becomes the new pending code, so a lost byte
                        // resynchronises at the next pair.
                        rcdata[0] = i;
                        rcdata[1] = null;
                    }
                }

            }
        }
    }

    @Override
    public boolean handleRead(final Request request, int cmdCode, final int id) {
        boolean res = true;
        switch (cmdCode) {
            case 100:
                // Each entry is sent as (cmdCode, key, command); negative commands are skipped.
                final int size = mCode2CmdMap.size();
                for (int i = 0; i < size; i++) {
                    // 按压码
                    final int code = mCode2CmdMap.keyAt(i);
                    // 功能码
                    final int pos = mCode2CmdMap.get(code);
                    if (pos >= 0) {
                        ModuleCallbackList.sendInts(request, cmdCode, code, pos);
                    }
                }
                break;
            default:
                res = false;
                break;
        }
        return res;
    }

    /**
     * 下发按键事件，若存在自定义映射则优先下发
     */
    public final void applyKey() {
        if (personalized) {
            if (brightness == 0xFF) {
                // Learning with no target reports 0xff,0 on 101 and leaves the map unchanged.
                ModuleCallbackList.dispatchTwoInts(
                        ControlState.rt, 101, 0xff, 0);
            } else {
                // High bits 0x10 mean the low nibble names the key (0x19 → key 9). Other high bits
                // name the key themselves (0x81 → key 128). An existing mapping is overwritten.
                if (btnRes2 != 0x10) {
                    mCode2CmdMap.put(btnRes2, brightness);
                    ModuleCallbackList.dispatchTwoInts(
                            ControlState.rt, 101, btnRes2, brightness);
                } else {
                    mCode2CmdMap.put(btnRes, brightness);
                    ModuleCallbackList.dispatchTwoInts(
                            ControlState.rt, 101, btnRes, brightness);
                }
            }
        } else {
            // The same pair repeated before the 300 ms cleanup is ignored; a different pair always
            // runs.
            if (btnLastRes2 != btnRes2 || btnLastRes != btnRes) {
                btnLastRes2 = btnRes2;
                btnLastRes = btnRes;

                // The cleanup is reposted on every new pair, so the remembered pair clears 300 ms
                // after the latest one.
                HandlerTask.postCancelable(RemovableHandler.getInstance(), mRemoveFunc);
                HandlerTask.post(RemovableHandler.getInstance(), mRemoveFunc, 300);
                // High bits are looked up first, then the low nibble. Example: for 0x19, 0x10 is
                // not a key, so key 9 is used.
                int value = mCode2CmdMap.get(btnRes2 & 0xff, -1);
                if (value == -1) {
                    value = mCode2CmdMap.get(btnRes, -1);
                }
                // Commands 0-21 run actions; any other value, including -1, does nothing.
                switch (value) {
                    case 0:
                        MainControl.switchMode(2);
                        break;
                    case 1:
                        MainControl.openRadio();
                        break;
                    case 2:
                        MainControl.openMusic();
                        break;
                    case 3:
                        MainControl.openBluetooth();
                        break;
                    case 4:
                        MainControl.openVideo();
                        break;
                    case 5:
                        MainControl.openSettings();
                        break;
                    case 6:
                        MainControl.openNavigation();
                        break;
                    case 7:
                        MainControl.openHome();
                        break;
                    case 8:
                        Intent intent = new Intent();
                        // Command 8 starts a fixed external activity by component name.
                        intent.setComponent(new ComponentName("net.easyconn",
                                "net.easyconn.MainActivity"));
                        AppLauncher.startActivityFlagged(intent);
                        break;
                    case 9:
                        MainControl.openApps();
                        break;
                    case 10:
                        MainControl.openDvr();
                        break;
                    case 11:
                        MainControl.openEqualizer();
                        break;
                    case 12:
                        MainControl.openFileManager();
                        break;
                    case 13:
                        BtState.btListener.onKey(1);
                        break;
                    case 14:
                        MainControl.openGallery();
                        break;
                    case 15:
                        AppLauncher.launchVoiceFallback();
                        break;
                    case 16:
                        MainControl.openPhone();
                        break;
                    case 17:
                        MainControl.openAux();
                        break;
                    case 18:
                        MainControl.sendKeyCommand(60, 5);
                        break;
                    case 19:
                        MainControl.sendKeyCommand(60, 6);
                        break;
                    case 20:
                        MainControl.sendKeyCommand(60, 0);
                        break;
                    case 21:
                        // Command 21 returns to the previous app when isMTop is true, and
                        // otherwise launches navigation.
                        if (AppLauncher.isMTop()) {
                            AppLauncher.returnToPreviousApp();
                        } else {
                            AppLauncher.launchNaviApp();
                        }
                        break;
                    default:
                        break;
                }

            }
        }
    }

    /**
     * 加载已保存的按键映射关系
     */
    public final void loadKeyMap() {
        // A default of 255 means the slot is unassigned, and putKeyMapping skips it.
        putKeyMapping(0, mSettings.getInt(0, 255));
        putKeyMapping(1, mSettings.getInt(1, 255));
        putKeyMapping(2, mSettings.getInt(2, 255));
        putKeyMapping(3, mSettings.getInt(3, 255));
        putKeyMapping(4, mSettings.getInt(4, 255));
        putKeyMapping(5, mSettings.getInt(5, 255));
        putKeyMapping(6, mSettings.getInt(6, 255));
    }

    /**
     * 配置按键映射关系
     *
     * @param keyPos 按键位置（从0开始）
     * @param target 映射后的指令，0xFF 表示不映射
     */
    public void putKeyMapping(int keyPos, int target) {
        int value = 0;
        // Maps keyPos to key code: 0→9, 1→8, 2→5, 3→6, 4→1, 5→128, 6→144. Any other position
        // leaves 0, so the target maps key 0.
        switch (keyPos) {
            case 0:
                value = 9;
                break;
            case 1:
                value = 8;
                break;
            case 2:
                value = 5;
                break;
            case 3:
                value = 6;
                break;
            case 4:
                value = 1;
                break;
            case 5:
                value = 128;
                break;
            case 6:
                value = 144;
                break;
        }
        // Only 0xFF is skipped; every other target, including negative ones, is stored.
        if (target != 0xFF) {
            mCode2CmdMap.put(value, target);
        }
    }

    /**
     * 方向盘按键帧解析器<br>
     * <br>
     * 无帧头，按两字节定长收集数据
     */
    public static class KeyFrameDecoder extends FrameParser {

        /**
         * No header; feed's fixed-length path never reads it.
         */
        @Override
        public int[] getHeader() {
            return null;
        }

        @Override
        public boolean isVariableLength() {
            // feed calls this on every byte, so frameLength is 2 before the first byte is stored.
            // Returning false selects fixed-length collection, so feed returns 1 after two bytes
            // with no checksum.
            frameLength = 2;
            return false;
        }

        @Override
        public boolean readLength(int cursor) {
            // Not called on the fixed-length path; it only reports whether the length is set, as
            // does verifyChecksum.
            return frameLength != null;
        }

        @Override
        public boolean verifyChecksum(int checksum) {
            return frameLength != null;
        }
    }
}
