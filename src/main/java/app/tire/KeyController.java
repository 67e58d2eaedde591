/*
 * Decodes key bytes that arrive as raw chunks and turns each one into a key id and a key state.
 * Outside learning mode it runs the action bound to that key; in learning mode it records a new
 * binding instead. onBytes and onData collect bytes in a 16-byte buffer until a byte pair
 * validates, onKey splits the accepted byte, and handleKey looks it up in the static keyMap.
 * sendValues turns learning on and off, picks the action to bind and clears the map. Leaving
 * learning writes seven known keys back to prefs, and onInit reads them in again through init and
 * loadMapping.
 */
package app.tire;

import android.content.ComponentName;
import android.content.Intent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.bluetooth.BtState;
import app.core.SystemController;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.settings.MainControl;
import app.util.AppLauncher;
import app.util.ByteArrayListener;
import app.util.HandlerTask;
import app.util.HexFormatter;
import app.util.ModuleCallbackList;
import app.util.PrefIntStringCache;
import app.util.RemovableHandler;

/**
 * 通用键位控制器类。
 * 该类处理接收到的按键事件，并根据当前配置执行相应的操作。它还支持学习模式，允许用户绑定自定义键位到特定动作。
 */
public class KeyController extends FrameHandlerBase implements ByteArrayListener {
    /**
     * buffer: 字节数组，用于存储接收到的数据包，长度为16。
     * pendingAction: 学习模式下待绑定的动作，默认为255（表示未选择动作）。
     * bufferLength: 缓冲区位置索引，用于处理串口数据的不完整包问题。
     * keyId: 当前按下的键ID。
     * keyState: 当前按键的状态。
     * lastKeyId: 上一次按下的键ID。
     * lastKeyState: 上一次按键的状态。
     * learning: 是否处于学习模式的标志位。
     * prefs: 存储用户自定义键位设置的缓存对象，最多可以存储7个设置项。
     * resetLastKey: Runnable 对象，用于重置上一次的按键记录。
     * keyMap: 存储键位与动作之间的映射关系。
     */
    public final byte[] buffer = new byte[16];
    /**
     * 255 marks that no action is picked. sendValues case 1 sets it, and handleKey in learning
     * mode binds it to the next key.
     */
    public int pendingAction = 255;
    public int bufferLength = 0;
    public int keyId = 0;
    public int keyState = 0;
    public int lastKeyId = 0;
    public int lastKeyState = 0;
    public boolean learning = false;
    /**
     * Slots 0 to 6 are the indexes loadMapping translates into key values. An unset slot reads as
     * 255, which loadMapping skips.
     */
    public PrefIntStringCache prefs = new PrefIntStringCache(getClass().getName(), 7);
    /**
     * handleKey posts this with a 300 ms delay. Once it runs, a press with the same id and state
     * counts as a new press again.
     */
    public Runnable resetLastKey = new Runnable() {
        @Override
        public void run() {
            KeyController.this.lastKeyId = 0;
            KeyController.this.lastKeyState = 0;
        }
    };
    /**
     * Static, so every instance shares it. Keys are either a keyState value (high nibble, e.g.
     * 128) or a keyId value (low nibble, e.g. 9), and values are the action codes 0 to 21 that
     * handleKey reads. Only keys 9, 8, 5, 6, 1, 128 and 144 are written to prefs, so a binding on
     * any other key lasts only in memory.
     */
    public static HashMap<Integer, Integer> keyMap = new HashMap<>();

    @Override
    public void reset() {
        // Releases the pref cache that onInit registers.
        this.prefs.release();
    }

    public final void handleKey() {
        // Outside learning mode a press acts only when its id or state differs from the last
        // handled one, so an identical byte repeated within 300 ms is ignored.
        if (!this.learning) {
            if (this.lastKeyState != this.keyState || this.lastKeyId != this.keyId) {
                this.lastKeyState = this.keyState;
                this.lastKeyId = this.keyId;
                // The reset task is posted again on each accepted press, so the 300 ms window
                // restarts from the latest key.
                HandlerTask.postCancelable(RemovableHandler.getInstance(), this.resetLastKey);
                HandlerTask.post(RemovableHandler.getInstance(), this.resetLastKey, 300);
                // The state is looked up first. A state bound to a code from 0 to 21 runs that
                // action and returns, so any id binding is skipped. An unbound state, or a code
                // outside 0 to 21, falls through to the id lookup.
                if (keyMap.get(Integer.valueOf(this.keyState)) != null) {
                    switch (keyMap.get(Integer.valueOf(this.keyState)).intValue()) {
                        case 0:
                            MainControl.showPage(2);
                            return;
                        case 1:
                            MainControl.nextTrack();
                            return;
                        case 2:
                            MainControl.previousTrack();
                            return;
                        case 3:
                            MainControl.volumeUp();
                            return;
                        case 4:
                            MainControl.volumeDown();
                            return;
                        case 5:
                            MainControl.toggleMute();
                            return;
                        case 6:
                            MainControl.answerCall();
                            return;
                        case 7:
                            MainControl.hangUpCall();
                            return;
                        case 8:
                            // Opens a fixed external activity by its explicit component name.
                            Intent intent = new Intent();
                            intent.setComponent(new ComponentName("net.easyconn", "net.easyconn.MainActivity"));
                            AppLauncher.startActivityFlagged(intent);
                            return;
                        case 9:
                            MainControl.openHome();
                            return;
                        case 10:
                            MainControl.openMusic();
                            return;
                        case 11:
                            MainControl.openRadio();
                            return;
                        case 12:
                            MainControl.openBluetoothMusic();
                            return;
                        case 13:
                            BtState.btListener.requestAction(1);
                            return;
                        case 14:
                            MainControl.openPhone();
                            return;
                        case 15:
                            AppLauncher.launchVoiceFallback();
                            return;
                        case 16:
                            MainControl.openSettings();
                            return;
                        case 17:
                            MainControl.openVideo();
                            return;
                        case 18:
                            // Codes 18 to 20 pass 60 together with 5, 6 or 0 to
                            // MainControl.setValue.
                            MainControl.setValue(60, 5);
                            return;
                        case 19:
                            MainControl.setValue(60, 6);
                            return;
                        case 20:
                            MainControl.setValue(60, 0);
                            return;
                        case 21:
                            // Returns to the previous app when isMTop reports true; otherwise
                            // launches the navigation app.
                            if (AppLauncher.isMTop()) {
                                AppLauncher.returnToPreviousApp();
                            } else {
                                AppLauncher.launchNaviApp();
                            }
                            return;
                        default:
                            break;
                    }
                }
                // Uses the same action codes as the state switch; a code with no case does
                // nothing.
                if (keyMap.get(Integer.valueOf(this.keyId)) != null) {
                    switch (keyMap.get(Integer.valueOf(this.keyId)).intValue()) {
                        case 0:
                            MainControl.showPage(2);
                            break;
                        case 1:
                            MainControl.nextTrack();
                            break;
                        case 2:
                            MainControl.previousTrack();
                            return;
                        case 3:
                            MainControl.volumeUp();
                            break;
                        case 4:
                            MainControl.volumeDown();
                            break;
                        case 5:
                            MainControl.toggleMute();
                            break;
                        case 6:
                            MainControl.answerCall();
                            break;
                        case 7:
                            MainControl.hangUpCall();
                            break;
                        case 8:
                            Intent intent2 = new Intent();
                            intent2.setComponent(new ComponentName("net.easyconn", "net.easyconn.MainActivity"));
                            AppLauncher.startActivityFlagged(intent2);
                            break;
                        case 9:
                            MainControl.openHome();
                            break;
                        case 10:
                            MainControl.openMusic();
                            break;
                        case 11:
                            MainControl.openRadio();
                            break;
                        case 12:
                            MainControl.openBluetoothMusic();
                            break;
                        case 13:
                            BtState.btListener.requestAction(1);
                            break;
                        case 14:
                            MainControl.openPhone();
                            break;
                        case 15:
                            AppLauncher.launchVoiceFallback();
                            break;
                        case 16:
                            MainControl.openSettings();
                            break;
                        case 17:
                            MainControl.openVideo();
                            break;
                        case 18:
                            MainControl.setValue(60, 5);
                            return;
                        case 19:
                            MainControl.setValue(60, 6);
                            break;
                        case 20:
                            MainControl.setValue(60, 0);
                            break;
                        case 21:
                            if (AppLauncher.isMTop()) {
                                AppLauncher.returnToPreviousApp();
                            } else {
                                AppLauncher.launchNaviApp();
                            }
                            break;
                    }
                }
            }
        } else if (this.pendingAction == 255) {
            // 作业模式
            ModuleCallbackList.broadcastInts(GameState.slots, 101, 255, 0);
        } else if (this.keyState != 16) {
            // A key state other than 16 is bound by itself, so byte 0x81 binds state 128. State 16
            // binds the low-nibble id instead, so byte 0x12 binds key 2. Each binding overwrites
            // any earlier one and is broadcast as message 101 with the key and the action; with no
            // action picked, message 101 carries 255 and 0 instead.
            keyMap.put(Integer.valueOf(this.keyState), Integer.valueOf(this.pendingAction));
            ModuleCallbackList.broadcastInts(GameState.slots, 101, this.keyState, this.pendingAction);

        } else {
            keyMap.put(Integer.valueOf(this.keyId), Integer.valueOf(this.pendingAction));
            ModuleCallbackList.broadcastInts(GameState.slots, 101, this.keyId, this.pendingAction);
        }
    }

    public final void onKey(byte b2) {
        // 低4位为按键ID，高4位为按键状态
        this.keyId = b2 & 15;
        // Example: byte 0x12 gives keyId 2 and keyState 0x10 (16). handleKey runs before the log
        // call, so the logged values are the ones just handled.
        this.keyState = b2 & 240;
        handleKey();
        HexFormatter.log("**** 获取到正确数据   键值mKeyID = " + this.keyId + "  按键状态mKeyState = " + this.keyState + "  ** 原始数据this.DATA[mStart]= " + String.format("%02X ", new Object[]{Byte.valueOf(b2)}));
    }

    /**
     * 加载已保存的键位映射
     */
    @Override
    public void onInit() {
        // Registers the cache before init reads from it.
        this.prefs.register();

        init();
    }

    @Override
    public void onBytes(byte[] bArr) {
        // A null or empty read pauses 100 ms through sleepQuietly and adds nothing to the buffer.
        if (bArr == null || bArr.length <= 0) {
            SystemController.sleepQuietly(100);
            return;
        }
        onData(bArr, 0, bArr.length);
    }

    public void onData(byte[] bArr, int i2, int i3) {
        int i4 = this.bufferLength + i3;
        byte[] bArr2 = this.buffer;
        // If the new chunk would overflow the 16-byte buffer, all earlier bytes are dropped and
        // the chunk (only its last 16 bytes when it is longer) is stored from index 0.
        if (i4 > bArr2.length) {
            this.bufferLength = 0;
            if (i3 > bArr2.length) {
                // Example: with 10 bytes already held, a 20-byte chunk resets bufferLength to 0,
                // skips its first 4 bytes and copies the last 16.
                i2 += i3 - bArr2.length;
                i3 = bArr2.length;
            }
        }
        System.arraycopy(bArr, i2, bArr2, this.bufferLength, i3);
        this.bufferLength += i3;
        // Scans adjacent pairs from the start for the first valid frame: a non-zero byte followed
        // by a byte equal to it XOR 0xA5. Example: 0x12 then 0xB7 matches, since 0x12 ^ 0xA5 =
        // 0xB7.
        int i5 = 0;
        while (true) {
            int i6 = i5 + 1;
            if (i6 < this.bufferLength) {
                byte[] bArr3 = this.buffer;
                if (bArr3[i5] == ((byte) (bArr3[i6] ^ -91)) && this.buffer[i5] != 0) {
                    break;
                }
                i5 = i6;
            } else {
                // With no valid pair the bytes stay in the buffer, so a frame split across two
                // chunks can still match on the next call.
                return;
            }
        }
        // Only the first valid frame is used. The whole buffer, including any bytes after that
        // frame, is then cleared.
        onKey(this.buffer[i5]);
        Arrays.fill(this.buffer, (byte) 0);
        this.bufferLength = 0;
    }


    // 自定义键位逻辑------------------------------------------------------------------------------------->>>>
    public static void loadMapping(int i2, int i3) {
        int i4;
        // Translates pref slots 0 to 6 into key values 9, 8, 5, 6, 1, 128 and 144; any other slot
        // maps to key 0.
        switch (i2) {
            case 0:
                i4 = 9;
                break;
            case 1:
                i4 = 8;
                break;
            case 2:
                i4 = 5;
                break;
            case 3:
                i4 = 6;
                break;
            case 4:
                i4 = 1;
                break;
            case 5:
                i4 = 128;
                break;
            case 6:
                i4 = 144;
                break;
            default:
                i4 = 0;
                break;
        }
        // 255 means the slot was never bound, so no entry is added. Existing entries are never
        // removed here.
        if (i3 != 255) {
            keyMap.put(Integer.valueOf(i4), Integer.valueOf(i3));
        }
    }

    // 未绑定的键位按255保存
    private static int mappedAction(int key) {
        Integer action = keyMap.get(Integer.valueOf(key));
        // Returns 255 for a key with no entry, the same value loadMapping skips on reload, so
        // saving and reloading give back the same map for these keys.
        return action != null ? action.intValue() : 255;
    }

    @Override
    public void sendValues(int msgId, int[] params, float[] floatData, String[] stringData) {
        switch (msgId) {
            case 0:
                if (params != null && params.length > 0) {
                    // A params[0] of 1 enters learning. Any other value leaves learning, drops the
                    // pending action and saves the map. Null or empty params change nothing.
                    if (params[0] != 1) {
                        // 退出作业模式
                        this.pendingAction = 255;
                        // 解除掉自定义按键
                        this.learning = false;
                        // An empty map writes 255 to every slot.
                        if (keyMap.isEmpty()) {
                            this.prefs.setCachedInt(0, 255);
                            this.prefs.setCachedInt(1, 255);
                            this.prefs.setCachedInt(2, 255);
                            this.prefs.setCachedInt(3, 255);
                            this.prefs.setCachedInt(4, 255);
                            this.prefs.setCachedInt(5, 255);
                            this.prefs.setCachedInt(6, 255);
                            return;
                        }
                        // Slot order here must mirror loadMapping, with slot i holding the key
                        // that loadMapping gives for i. Otherwise a reload would put the actions
                        // on other keys.
                        this.prefs.setCachedInt(0, mappedAction(9));
                        this.prefs.setCachedInt(1, mappedAction(8));
                        this.prefs.setCachedInt(2, mappedAction(5));
                        this.prefs.setCachedInt(3, mappedAction(6));
                        this.prefs.setCachedInt(4, mappedAction(1));
                        this.prefs.setCachedInt(5, mappedAction(128));
                        this.prefs.setCachedInt(6, mappedAction(144));
                        return;
                    }
                    // 自定义按键映射
                    this.learning = true;
                    return;
                }
                return;
            case 1:
                if (params != null && params.length > 0) {
                    // The chosen action stays set after a binding, so each later press in learning
                    // mode binds it again until it is changed.
                    this.pendingAction = params[0];
                    return;
                }
                return;
            case 2:
                this.pendingAction = 255;
                // Clears only the in-memory map. The prefs keep the old slots until learning is
                // left through case 0.
                keyMap.clear();
                return;
            default:
                return;
        }
    }

    @Override
    public void registerCallbackWithMask(Request request, int what, int mask) {
        // For message 100, sends one reply per binding with the key and then the action, in
        // HashMap iteration order.
        if (what == 100) {
            for (Map.Entry<Integer, Integer> item : keyMap.entrySet()) {
                ModuleCallbackList.sendInts(request, what, item.getKey().intValue(), item.getValue().intValue());
            }
        }
    }

    @Override
    public ModuleData queryState(int msgType, int[] intData, float[] floatData, String[] stringData) {
        // Reports no state for any query.
        return null;
    }

    public final void init() {
        // Called from onInit after prefs.register, reading each slot with 255 as the default.
        loadMapping(0, this.prefs.getCachedInt(0, 255));
        loadMapping(1, this.prefs.getCachedInt(1, 255));
        loadMapping(2, this.prefs.getCachedInt(2, 255));
        loadMapping(3, this.prefs.getCachedInt(3, 255));
        loadMapping(4, this.prefs.getCachedInt(4, 255));
        loadMapping(5, this.prefs.getCachedInt(5, 255));
        loadMapping(6, this.prefs.getCachedInt(6, 255));
    }

    // 自定义键位逻辑------------------------------------------------------------------------------------<<<<
}
