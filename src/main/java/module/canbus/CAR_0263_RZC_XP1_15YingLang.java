/*
 * Decodes bus frames into numbered value slots, radar updates and key events, and turns app
 * requests into MCU writes. Inbound, parseFrame picks a decoder by frame type. Most decoders push
 * bit fields through CanbusFactory.updateValue, while key frames look codes up in codeMap or
 * codeMapAlt and send press and release pairs through BusSender; every frame then reaches
 * super.parseFrame. Outbound, onSwitchCommand presses air keys after checking slotValues, and cmd
 * maps each paramId to one command. onInit registers queued tasks and an ACC-on listener that
 * onRelease removes, and fields such as lastIndex and onStarActive carry state between frames.
 */
package module.canbus;

import app.bluetooth.BtState;

import app.canbus2.CommandPackets;

import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;
import app.canbus.ModuleConfig;

import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemProperties;

import app.App;

import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.BusSender;
import module.canbus.analysis.Type1Xp1Data;
import app.ToolkitApp;
import app.ObjApp;
import dev.ToolkitDev;
import util.JumpPage;
import util.ModuleCallbackList;
import module.bt.DataBt;
import module.sound.HandlerSound;
import module.sound.DataSound;

import util.log.LogType;

/**
 * CAN Bus空调控制
 * 处理空调按钮、方向盘按键及车身状态数据
 */
public class CAR_0263_RZC_XP1_15YingLang extends BaseModule {

    // CAN按键码映射 {CAN按键码, 系统按键码}，lockState != 4 时使用
    public int[][] codeMap = {
        {129,7},{0x82,8},{131,4},{0x84,3},{0x85,2},{0x86,13},{135,12},
        {1,0},{2,3},{3,4},{5,38},{6,6},{7,21},{8,22},{9,12},
        {10,0x28},{11,0x29},{12,0x2A},{13,0x2B},{14,0x2C},{15,0x2D},{16,0x0B},{17,0x0B},
        {18,1},{19,0x38},{20,2},{21,0x27},{22,5},{23,7},{24,8},{25,0x21},{26,0x20},{27,0x10},
        {28,0x21},{29,0x20},{0x34,0x21},{0x35,0x20},{0x40,0x35},{0x43,1},{0x44,6},{0x45,9},{0x46,0x12},
        {0x50,5},{0x51,2},{0x52,0x24},{0x53,5},{0x54,2},{0x55,1}
    };

    // CAN按键码映射，lockState == 4 时使用
    public int[][] codeMapAlt = {
        {0x81,7},{0x82,8},{0x83,4},{0x84,3},{0x85,2},{0x86,0x12},{0x87,12},
        {1,3},{2,0x2C},{3,0x2B},{4,0x2A},{5,0},{6,0x37},{7,13},{8,0x28},{9,0x29},{10,4},{11,0x1D},{12,6},{13,0x26},{14,0x0B},{15,-1},{16,-1},{17,0x37},
        {18,1},{19,0x1D},{20,0x15},{21,12},{22,0x2D},{23,7},{24,8},{25,0x1F},{26,0x1E},{27,-1},{28,-1},{29,-1},{0x34,0x1B},{0x35,0x1C},{0x36,-1},{0x40,-1},{0x43,1},{0x44,6},{0x45,9},{0x46,0x12},
        {0x50,9},{0x51,2},{0x53,9},{0x54,0x36},{0x60,0x12}
    };

    /**
     * It starts null and is written only by parsePhoneNumber, which passes it to
     * CanbusFactory.update along with the newly decoded number.
     */
    public String phoneNumber;
    /**
     * This is an index into whichever key table matched the last press, not a key code; 255 means
     * no key is held. Press and release must be looked up in the same table, because one index
     * means a different key in codeMap and codeMapAlt.
     */
    public int lastIndex = 255;
    /**
     * This counts the ticks left before the long press of key 0x05 fires; it is -1 while no long
     * press is being timed.
     */
    public int countdown;

    /**
     * This is 1 only while an OnStar session started by handleOnStar is running. It gates both
     * restoring the saved source and starting a second session.
     */
    public int onStarActive = 0;
    /**
     * Holds the key code of the last frame 1 or 2, with bit 7 forced on for frame 1. It is written
     * and read only within parseFrame, so its value between frames is never used.
     */
    public int cmdId = 0;

    /**
     * Its run body is empty, so running it does nothing. onInit adds it to queue J and onRelease
     * removes it from the same queue.
     */
    public Runnable emptyTask = new Runnable() {
        @Override
        public void run() {}
    };

    /**
     * This is the source that was current when the OnStar session started. It is restored when the
     * session ends, unless it was source 12.
     */
    public int savedMode;
    /**
     * lockStates 8, 9, 0x0B and 0x0C each send their own 0xE2 value; any other lockState sends
     * none of them.
     */
    public Runnable sourceTask = new Runnable() {
        @Override
        public void run() {
            // lockState and lastSource are read each time the task runs, not captured when onInit
            // queues it, so later changes show up on the next run. In every writeMcu call here,
            // the third argument equals the number of data values that follow.
            switch (CanBusState.lockState) {
                case 0x08:
                    ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x46);
                    break;
                case 0x09:
                    ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x47);
                    break;
                case 0x0B:
                    ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x48);
                    break;
                case 0x0C:
                    ToolkitDev.writeMcu(0xE3, 0xE2, 1, 0x49);
                    break;
            }
            // lastSource 0x135 sends no 0x83 command; 0xA0107 sends value 1, and every other
            // source sends value 0.
            if (CanBusState.lastSource != 0x135) {
                if (CanBusState.lastSource != 0xA0107) {
                    ToolkitDev.writeMcu(0xE3, 0x83, 2, 0x81, 0);
                } else {
                    ToolkitDev.writeMcu(0xE3, 0x83, 2, 0x81, 1);
                }
            }
        }
    };

    /**
     * This is set by frame 125 sub-command 8, and while it is true, frame 38 steering angles are
     * dropped. Nothing in this class sets it back to false.
     */
    public boolean busy = false;

    public Runnable mainTask = new Runnable() {
        @Override
        public void run() {
            // The command is sent only while sHostBackcar is 1.
            if (DataMain.sHostBackcar == 1) {
                ToolkitDev.writeMcu(0xE3, 0x90, 1, 0x26);
            }
        }
    };

    /**
     * This becomes true once the long-press key 0x19 has fired for the current hold of key 0x05,
     * so the release does not also send the short-press key 12.
     */
    public boolean keyPending = false;
    /**
     * This holds the last state byte of key 0x05. A repeat of the same state is ignored, so each
     * state change is acted on once.
     */
    public int lastKey = 0;

    /**
     * Setup runs in a fixed order: defaults, then per-lockState overrides, then the queue
     * registrations, then the portrait override, then airCodes. Every registration made here, the
     * ACC-on listener and three queued tasks, has a matching removal in onRelease.
     */
    @Override
    public void onInit() {
        // Defaults are set first, and the lockState switch below overrides them.
        ModuleConfig s = this.settings;
        // Every branch of the switch below assigns packages again, so this first value is always
        // replaced; under lockState 1 the result is null.
        s.packages = new String[]{"com.valdetra.canbus"};
        // No branch of the switch clears these flags and case 4 sets them again, so they end as 1
        // for every lockState; only panelEnabled can change afterwards.
        s.airEnabled = 1; s.doorEnabled = 1; s.radarEnabled = 1;
        s.panelEnabled = 1;
        // No later step touches extraEnabled, so it stays 0 for every lockState.
        s.extraEnabled = 0;

        // startTask runs on this event and restarts the sync burst of repeatTask.
        EventMain.NE_ACC_ON.addNotify(this.startTask, 1);

        // lockState is read once here, so a later change does not redo this setup. sourceTask and
        // frames 2 and 3 in parseFrame read it afresh each time.
        int __lockState = CanBusState.lockState;
        switch (__lockState) {
            case 1: {
                // lockState 1 leaves the module with no package list.
                s.packages = null;
                break;
            }
            case 4: {
                // Slots 154 to 183 are the ones frame 26 writes. Under lockState 4 they start at 1
                // until a frame 26 arrives.
                for (int i = 154; i <= 183; ++i) {
                    CanbusFactory.updateValue(i, 1);
                }
                s.packages = new String[]{"com.valdetra.canbus"};
                s.airEnabled = 1; s.doorEnabled = 1; s.radarEnabled = 1;
                s.panelEnabled = 1;
                break;
            }
            default: {
                s.packages = new String[]{"com.valdetra.canbus"};
                break;
            }
        }

        // sourceTask goes on queue J and mainTask on queue I; onRelease removes each from the
        // queue it was added to.
        CanbusFactory.addToQueueJ(this.sourceTask);
        CanbusFactory.addToQueueI(this.mainTask);

        // 竖屏时关闭
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            // This must stay after the lockState switch, because case 4 sets panelEnabled back to
            // 1. Orientation 1 is Configuration.ORIENTATION_PORTRAIT.
            s.panelEnabled = 0;
        }

        CanbusFactory.addToQueueJ(this.emptyTask);

        // These are command codes 0x21 to 0x27, 0x29 and 0x2A, that is 33 to 39, 41 and 42, the
        // codes onSwitchCommand handles; 0x28 (40) has no case there.
        int[] m_data = new int[9];
        m_data[0] = 0x21; m_data[1] = 0x22; m_data[2] = 0x23; m_data[3] = 0x24;
        m_data[4] = 0x25; m_data[5] = 0x26; m_data[6] = 0x27; m_data[7] = 0x29;
        m_data[8] = 0x2A;
        // airCodes is assigned after the switch, so it holds the same nine codes for every
        // lockState.
        s.airCodes = m_data;
    }

    /**
     * Answers one slot per call: only offset is used and length is ignored. The reply carries the
     * slotValues entry as it stands at that moment.
     */
    @Override
    public void register(IModuleCallback buf, int offset, int length) {
        // Offsets outside 0 to 196 get no reply.
        if (offset >= 0 && offset < 197) {
            ModuleCallbackList.update(buf, offset, CanBusState.slotValues[offset]);
        }
    }

    @Override
    public ModuleObject get(int paramId, int[] intArr, float[] floatArr, String[] strArr) {
        // No query ids are supported, so every call returns null.
        return null;
    }

    /**
     * Orientation is read on each call, so rotating the screen changes which key family the next
     * request uses. Portrait sends command 0xE0 through pressAirKey, and landscape sends command
     * 0x82 through pressPanelKey. Each press blocks the caller for the 50 ms between press and
     * release.
     */
    @Override
    public void onSwitchCommand(int[] params) {
        // A code and a value are both required; shorter input is ignored without logging.
        if (params == null || params.length < 2) return;
        int codeCmd = params[0];

        // Logging happens before any code is checked, so codes that no case handles, such as 40,
        // are still logged.
        ObjApp.getMsgView().log(LogType.CANBUS, "Air codeCmd = " + params[0] + "      value = " + params[1]);

        // 竖屏与横屏使用不同的按键命令
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            // Keys act as toggles. Each on/off case sends a key only when the slot disagrees with
            // the requested state, so a repeated request does not flip it back. A slot value other
            // than 0 or 1 sends nothing.
            switch (codeCmd) {
                // slotValues[0x0a] is index 10, which frame 3 fills from bit 7 of its byte2. For
                // example, request 33 with value 1 while that slot is 0 presses key 1 once, and
                // the same request again after the frame reports 1 sends nothing.
                case 33:
                    if (params[1] != 0) {
                        if (CanBusState.slotValues[0x0a] == 0) { pressAirKey(1); }
                    } else {
                        if (CanBusState.slotValues[0x0a] == 1) { pressAirKey(1); }
                    }
                    break;
                // Index 0x0b is 11, written by frame 3 from bit 6 of byte2.
                case 34:
                    if (params[1] != 0) {
                        if (CanBusState.slotValues[0x0b] == 0) { pressAirKey(0x17); }
                    } else {
                        if (CanBusState.slotValues[0x0b] == 1) { pressAirKey(0x17); }
                    }
                    break;
                // Index 0x0d is 13, written by frame 3 from bit 4 of byte8.
                case 35:
                    if (params[1] != 0) {
                        if (CanBusState.slotValues[0x0d] == 0) { pressAirKey(0x15); }
                    } else {
                        if (CanBusState.slotValues[0x0d] == 1) { pressAirKey(0x15); }
                    }
                    break;
                // Index 0x10 is 16, written by frame 3 from bit 4 of byte2.
                case 37:
                    if (params[1] != 0) {
                        if (CanBusState.slotValues[0x10] == 0) { pressAirKey(0x14); }
                    } else {
                        if (CanBusState.slotValues[0x10] == 1) { pressAirKey(0x14); }
                    }
                    break;
                // Index 0x0c is 12, which frame 3 writes inverted from bit 5 of byte2, so the
                // value compared here is 1 when that bit is clear.
                case 38:
                    if (params[1] != 0) {
                        if (CanBusState.slotValues[0x0c] == 0) { pressAirKey(0x22); }
                    } else {
                        // Switching off uses key 0x23, not the 0x22 used to switch on.
                        if (CanBusState.slotValues[0x0c] == 1) { pressAirKey(0x23); }
                    }
                    break;
                case 39:
                    switch (params[1]) {
                        // Only -2 and -1 (0xfffffffe and 0xffffffff as int) are acted on; any
                        // other value is ignored.
                        case 0xfffffffe: pressAirKey(0x09); break;
                        case 0xffffffff: pressAirKey(0x0a); break;
                    }
                    break;
                // Codes 41 and 42 read no slot. Each value picks its own key: nonzero picks the
                // higher one (3 or 5) and zero the lower (2 or 4), so a repeated request presses
                // the same key again.
                case 41:
                    if (params[1] != 0) { pressAirKey(3); } else { pressAirKey(2); }
                    break;
                case 42:
                    if (params[1] != 0) { pressAirKey(5); } else { pressAirKey(4); }
                    break;
            }
        } else {
            // Landscape uses the panel command in pressPanelKey with its own key numbers, and case
            // 36 exists only here.
            switch (codeCmd) {
                // Codes 33 and 34 both check index 0x0b and press panel key 1, so in landscape
                // they behave the same.
                case 33:
                    if (params[1] != 0) {
                        if (CanBusState.slotValues[0x0b] == 0) { pressPanelKey(1); }
                    } else {
                        if (CanBusState.slotValues[0x0b] == 1) { pressPanelKey(1); }
                    }
                    break;
                case 34:
                    if (params[1] != 0) {
                        if (CanBusState.slotValues[0x0b] == 0) { pressPanelKey(1); }
                    } else {
                        if (CanBusState.slotValues[0x0b] == 1) { pressPanelKey(1); }
                    }
                    break;
                case 35:
                    if (params[1] != 0) {
                        if (CanBusState.slotValues[0x0d] == 0) { pressPanelKey(2); }
                    } else {
                        if (CanBusState.slotValues[0x0d] == 1) { pressPanelKey(2); }
                    }
                    break;
                // Only landscape handles code 36; in portrait the request is logged and nothing is
                // sent.
                case 36:
                    if (params[1] != 0) {
                        if (CanBusState.slotValues[0x41] == 0) { pressPanelKey(0x0c); }
                    } else {
                        if (CanBusState.slotValues[0x41] == 1) { pressPanelKey(0x0c); }
                    }
                    break;
                case 37:
                    if (params[1] != 0) {
                        if (CanBusState.slotValues[0x10] == 0) { pressPanelKey(0x1b); }
                    } else {
                        if (CanBusState.slotValues[0x10] == 1) { pressPanelKey(0x1b); }
                    }
                    break;
                // Portrait switches off with a different key, but here both directions press panel
                // key 3.
                case 38:
                    if (params[1] != 0) {
                        if (CanBusState.slotValues[0x0c] == 0) { pressPanelKey(3); }
                    } else {
                        if (CanBusState.slotValues[0x0c] == 1) { pressPanelKey(3); }
                    }
                    break;
                // -2 presses panel key 7 and -1 presses panel key 6; any other value sends
                // nothing.
                case 39:
                    switch (params[1]) {
                        case 0xfffffffe: pressPanelKey(7); break;
                        case 0xffffffff: pressPanelKey(6); break;
                    }
                    break;
                // Here nonzero picks 4 or 0x14 and zero picks 5 or 0x15. This is the opposite
                // pairing to portrait, where nonzero picks the higher key.
                case 41:
                    if (params[1] != 0) { pressPanelKey(4); } else { pressPanelKey(5); }
                    break;
                case 42:
                    if (params[1] != 0) { pressPanelKey(0x14); } else { pressPanelKey(0x15); }
                    break;
            }
        }
    }

    /**
     * paramId to command: 1 sends 0x82 and 3 sends 0x83, each with two values. 4, 5, 7, 8, 9 and
     * 0x60 send 0x84, 0x85, 0x88, 0x90, 0x8B and 0x87 with one value. 6 sends 0x86 through
     * sendPacket with length 10. Values beyond what a command takes are not sent.
     */
    @Override
    public void cmd(int paramId, int[] values, float[] floats, String[] extras) {
        // Each paramId maps to one command byte after 0xE3. Unknown ids send nothing, and so does
        // a values array shorter than the command needs.
        if (paramId != 1) {
            // -121 in the 0x60 branch below is the byte 0x87.
            if (paramId != 0x60) {
                switch (paramId) {
                    case 3:
                        if (hasLength(values, 2)) { ToolkitDev.writeMcu(0xE3, 0x83, 2, values[0], values[1]); }
                        break;
                    case 4:
                        if (hasLength(values, 1)) { ToolkitDev.writeMcu(0xE3, 0x84, 1, values[0]); }
                        break;
                    case 5:
                        if (hasLength(values, 1)) { ToolkitDev.writeMcu(0xE3, 0x85, 1, values[0]); }
                        break;
                    case 6:
                        // This goes through sendPacket, so values must be non-null and hold at
                        // most 10 entries, or it throws. Missing bytes are sent as 0.
                        sendPacket(0x86, (byte) 10, values);
                        break;
                    case 7:
                        if (hasLength(values, 1)) { ToolkitDev.writeMcu(0xE3, 0x88, 1, values[0]); }
                        break;
                    case 8:
                        if (hasLength(values, 1)) { ToolkitDev.writeMcu(0xE3, 0x90, 1, values[0]); }
                        break;
                    case 9:
                        if (hasLength(values, 1)) { ToolkitDev.writeMcu(0xE3, 0x8B, 1, values[0]); }
                        break;
                }
            } else if (hasLength(values, 1)) { ToolkitDev.writeMcu(0xE3, -121, 1, values[0]); }
        } else if (hasLength(values, 2)) { ToolkitDev.writeMcu(0xE3, 0x82, 2, values[0], values[1]); }
    }

    /**
     * Most decoders only write slots and keep nothing. Key frames, frame 35, frame 125 and the
     * OnStar path leave state in fields that later frames read, so their results can depend on the
     * frames that came before.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // data[offset] is the frame type and the payload starts at offset + 2; byte offset + 1 is
        // not read here. Payload sizes are not checked against length, so a buffer shorter than
        // what a frame type reads throws ArrayIndexOutOfBoundsException.
        switch (data[offset]) {
            // Frame 1 is dropped entirely while CanBusState.isEnabled() is false, unlike frame 2,
            // which keeps one fallback key.
            case 1:
                if (CanBusState.isEnabled()) {
                    byte keyByte = data[offset + 2];
                    byte stateByte = data[offset + 3];
                    // Bit 7 is forced on, so key byte 0x06 looks up 0x86 (134). This frame only
                    // ever reaches the 0x81 to 0x87 entries, and cmdId is never 0 here.
                    this.cmdId = (keyByte | 0x80) & 0xFF;

                    // 查找命令映射
                    int matchIndex = 0;
                    // When nothing matches, matchIndex ends equal to the table length and
                    // lastIndex keeps its old value.
                    while (matchIndex < this.codeMap.length) {
                        if (this.cmdId == this.codeMap[matchIndex][0]) {
                            if (this.cmdId != 0) {
                                this.lastIndex = matchIndex;
                            }
                            break;
                        }
                        matchIndex++;
                    }

                    switch (this.cmdId) {
                        // 134 is 0x86, the key byte 0x06 with bit 7 set. It sends key 13, or key
                        // 18 while sPhoneState is 4, as an immediate press then release.
                        case 134:
                            // Keys 134 and 135 fire a full press and release on the press edge
                            // only. Their release frame sends nothing and leaves lastIndex on
                            // their entry.
                            if ((stateByte & 0xFF) == 1) {
                                if (DataBt.sPhoneState != 4) {
                                    BusSender.sendKey(13, 0);
                                    BusSender.sendKey(13, 1);
                                } else {
                                    BusSender.sendKey(18, 0);
                                    BusSender.sendKey(18, 1);
                                }
                            }
                            break;
                        // 135 is 0x87; sPhoneState 3, 4 or 5 selects key 0x1a, and any other state
                        // selects key 12.
                        case 135:
                            if ((stateByte & 0xFF) == 1) {
                                if (DataBt.sPhoneState == 4 || DataBt.sPhoneState == 5 || DataBt.sPhoneState == 3) {
                                    BusSender.sendKey(0x1a, 0);
                                    BusSender.sendKey(0x1a, 1);
                                } else {
                                    BusSender.sendKey(12, 0);
                                    BusSender.sendKey(12, 1);
                                }
                            }
                            break;
                        default:
                            // 按下发送映射键，松开时释放上次按下的键
                            if ((stateByte & 0xFF) != 0) {
                                // A press of a key missing from the table sends nothing, because
                                // matchIndex ended at the table length.
                                if (matchIndex < this.codeMap.length) {
                                    BusSender.sendKey(this.codeMap[matchIndex][1], 0);
                                }
                            } else {
                                // On release, the scan above has already pointed lastIndex at this
                                // frame's key if the table holds it, so only a release of an
                                // unknown key falls back to the last matched press. For example,
                                // key byte 0x01 with state 1 sends codeMap[0][1] = 7 down, and a
                                // release frame with key byte 0x7F then sends 7 up.
                                if (this.lastIndex < this.codeMap.length && this.lastIndex != 255) {
                                    BusSender.sendKey(this.codeMap[this.lastIndex][1], 1);
                                }
                                // lastIndex is reset after every release, even one that sent
                                // nothing.
                                this.lastIndex = 255;
                            }
                            break;
                    }
                }
                break;
            // lockState is read per frame, so codeMapAlt replaces codeMap from the next frame 2
            // after lockState becomes 4; lastIndex is shared by both tables.
            case 2:
                if (CanBusState.isEnabled()) {
                    byte keyByte = data[offset + 2];
                    // The second byte serves three roles. It is a repeat count for keys 0x17 to
                    // 0x1A, a state for key 0x05 under lockState 4, and press (nonzero) or release
                    // (zero) for the rest.
                    byte countByte = data[offset + 3];
                    // Unlike frame 1, the key byte is used as is, so it matches the low entries of
                    // the table.
                    this.cmdId = keyByte & 255;
                    if (CanBusState.lockState != 4) {
                        int matchIndex = 0;
                        while (true) {
                            if (matchIndex >= this.codeMap.length) break;
                            if (this.cmdId != this.codeMap[matchIndex][0]) {
                                matchIndex++;
                            } else {
                                if (this.cmdId != 0) this.lastIndex = matchIndex;
                                break;
                            }
                        }

                        switch (this.cmdId) {
                            // These four keys send fixed codes rather than their table values; for
                            // example, 0x19 sends 0x1f while codeMap maps 25 to 0x21. The scan
                            // above has still set lastIndex to their entry, and they leave it
                            // there.
                            case 0x17:
                                // countByte is a repeat count: 3 sends three presses of key 7 and
                                // then one release, while 0 sends only the release.
                                for (int k = 0; k < (countByte & 255); k++) {
                                    BusSender.sendKey(7, 0);
                                }
                                BusSender.sendKey(7, 1);
                                break;
                            case 0x18:
                                for (int k = 0; k < (countByte & 255); k++) {
                                    BusSender.sendKey(8, 0);
                                }
                                BusSender.sendKey(8, 1);
                                break;
                            case 0x19:
                                for (int k = 0; k < (countByte & 255); k++) {
                                    BusSender.sendKey(0x1f, 0);
                                }
                                BusSender.sendKey(0x1f, 1);
                                break;
                            case 0x1A:
                                for (int k = 0; k < (countByte & 255); k++) {
                                    BusSender.sendKey(0x1e, 0);
                                }
                                BusSender.sendKey(0x1e, 1);
                                break;
                            default:
                                // As in frame 1, a nonzero count presses the mapped key, and zero
                                // releases the key at lastIndex before clearing it.
                                if ((countByte & 255) != 0) {
                                    if (matchIndex < this.codeMap.length) {
                                        BusSender.sendKey(this.codeMap[matchIndex][1], 0);
                                    }
                                } else {
                                    if (this.lastIndex < this.codeMap.length && this.lastIndex != 255) {
                                        BusSender.sendKey(this.codeMap[this.lastIndex][1], 1);
                                    }
                                    this.lastIndex = 255;
                                }
                                break;
                        }
                    } else {
                        // Under lockState 4 the same scan runs over codeMapAlt, so lastIndex now
                        // indexes that table.
                        int matchIndex = 0;
                        while (true) {
                            if (matchIndex >= this.codeMapAlt.length) break;
                            if (this.cmdId != this.codeMapAlt[matchIndex][0]) {
                                matchIndex++;
                            } else {
                                if (this.cmdId != 0) this.lastIndex = matchIndex;
                                break;
                            }
                        }

                        switch (this.cmdId) {
                            // For example, states 1, 2 and then 0 after 10 timer ticks send key 12
                            // down and up. If the 0 arrives after 20 ticks instead, countdownTask
                            // sends 0x19 at tick 15 and the release sends nothing.
                            case 0x05:
                                // 状态 1 按下，2 长按计时，0 松开（未触发长按时发送短按键）
                                if (this.lastKey != countByte) {
                                    // lastKey holds the raw signed byte. A state other than 0, 1
                                    // or 2 is recorded here but starts or stops nothing.
                                    this.lastKey = countByte;
                                    if (countByte == 1) {
                                        // State 1 clears keyPending and cancels any countdown, so
                                        // every new hold can still end in a short press.
                                        this.keyPending = false;
                                        this.countdown = -1;
                                        BusSender.stopTimer(this.countdownTask);
                                    } else if (countByte == 2) {
                                        // The long press fires after 15 ticks of countdownTask.
                                        this.countdown = 15;
                                        BusSender.startTimer(this.countdownTask);
                                    } else if (countByte == 0) {
                                        // A release before the long press fired sends the
                                        // short-press key 12. After the long press has fired, the
                                        // release only clears the flag.
                                        if (!this.keyPending) {
                                            // Key 12 goes out as an immediate press and release
                                            // pair here, because the hold itself has already
                                            // ended.
                                            BusSender.sendKey(12, 0);
                                            BusSender.sendKey(12, 1);
                                        } else {
                                            this.keyPending = false;
                                        }
                                        this.countdown = -1;
                                        BusSender.stopTimer(this.countdownTask);
                                    }
                                }
                                break;
                            // Keys 0x17 to 0x1A behave exactly as under the other lockStates,
                            // sending repeated presses and then one release.
                            case 0x17:
                                for (int k = 0; k < (countByte & 255); k++) {
                                    BusSender.sendKey(7, 0);
                                }
                                BusSender.sendKey(7, 1);
                                break;
                            case 0x18:
                                for (int k = 0; k < (countByte & 255); k++) {
                                    BusSender.sendKey(8, 0);
                                }
                                BusSender.sendKey(8, 1);
                                break;
                            case 0x19:
                                for (int k = 0; k < (countByte & 255); k++) {
                                    BusSender.sendKey(0x1f, 0);
                                }
                                BusSender.sendKey(0x1f, 1);
                                break;
                            case 0x1A:
                                for (int k = 0; k < (countByte & 255); k++) {
                                    BusSender.sendKey(0x1e, 0);
                                }
                                BusSender.sendKey(0x1e, 1);
                                break;
                            default:
                                if ((countByte & 255) != 0) {
                                    // Entries mapped to -1 in codeMapAlt, such as keys 15 and 16,
                                    // are passed on as -1 too.
                                    if (matchIndex < this.codeMapAlt.length) {
                                        BusSender.sendKey(this.codeMapAlt[matchIndex][1], 0);
                                    }
                                } else {
                                    if (this.lastIndex < this.codeMapAlt.length && this.lastIndex != 255) {
                                        BusSender.sendKey(this.codeMapAlt[this.lastIndex][1], 1);
                                    }
                                    this.lastIndex = 255;
                                }
                                break;
                        }
                    }
                } else {
                    // With the bus disabled, only key code 4 with state 1 is handled.
                    int keyCode = data[offset + 2] & 0xFF;
                    if ((data[offset + 3] & 0xFF) == 1 && keyCode == 4) {
                        JumpPage.canbus();
                    }
                }
                break;
            // Frame 3 reads payload bytes 2 to 8 after offset and writes its slots, which run from
            // 10 to 80, whether or not the bus is enabled. The signed bytes are shifted, but each
            // field is masked, so sign extension never reaches a stored value.
            case 3: {
                byte byte2 = data[offset + 2];
                byte byte3 = data[offset + 3];
                byte byte6 = data[offset + 6];
                byte byte8 = data[offset + 8];
                CanbusFactory.updateValue(10, byte2 >> 7 & 1);
                CanbusFactory.updateValue(11, byte2 >> 6 & 1);
                // Bit 5 is stored inverted, so a set bit gives 0 in slot 12.
                CanbusFactory.updateValue(12, (byte2 >> 5 & 1) == 0 ? 1 : 0);
                CanbusFactory.updateValue(16, byte2 >> 4 & 1);
                CanbusFactory.updateValue(54, byte2 >> 3 & 1);
                int fanHigh = byte3 >> 4 & 1;
                // Without bit 4 of byte3, the fan level is the low three bits of byte2. With bit 4
                // set, lockState 4 adds 8 (bits 3 give 11), and every other lockState stores 8.
                if (fanHigh == 0) {
                    CanbusFactory.updateValue(21, byte2 & 7);
                } else if (fanHigh == 1) {
                    if (CanBusState.lockState == 4) {
                        CanbusFactory.updateValue(21, (byte2 & 7) + 8);
                    } else {
                        CanbusFactory.updateValue(21, 8);
                    }
                }
                CanbusFactory.updateValue(52, byte3 >> 6 & 1);
                // Modes 1 to 9 set slots 49, 15, 18, 19 and 20 as a group; for example, 6 sets 18
                // and 19. Any other mode clears all five, and slot 77 always gets the raw mode.
                int airMode = byte3 & 0xF & 0xFF;
                int slot49 = 0;
                int slot15 = 0;
                int slot18 = 0;
                int slot19 = 0;
                int slot20 = 0;
                switch (airMode) {
                    case 1:
                        slot49 = 1;
                        break;
                    case 2:
                        slot15 = 1;
                        break;
                    case 3:
                        slot20 = 1;
                        break;
                    case 4:
                        slot19 = 1;
                        slot20 = 1;
                        break;
                    case 5:
                        slot19 = 1;
                        break;
                    case 6:
                        slot18 = 1;
                        slot19 = 1;
                        break;
                    case 7:
                        slot18 = 1;
                        break;
                    case 8:
                        slot18 = 1;
                        slot20 = 1;
                        break;
                    case 9:
                        slot18 = 1;
                        slot19 = 1;
                        slot20 = 1;
                        break;
                    default:
                        break;
                }
                CanbusFactory.updateValue(49, slot49);
                CanbusFactory.updateValue(15, slot15);
                CanbusFactory.updateValue(18, slot18);
                CanbusFactory.updateValue(19, slot19);
                CanbusFactory.updateValue(20, slot20);
                CanbusFactory.updateValue(77, airMode);
                CanbusFactory.updateValue(14, byte3 >> 5 & 1);
                byte driverTemp = data[offset + 4];
                byte copilotTemp = data[offset + 5];
                // With persist.fyt.reversetemp true, the driver and passenger bytes trade places
                // before decoding.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    byte swapped = data[offset + 5];
                    copilotTemp = data[offset + 4];
                    driverTemp = swapped;
                }
                // Raw 1 to 28 becomes raw * 5 + 165, so 1 gives 170 and 28 gives 305. Raw 29 to 34
                // map to fixed values, with 30 stored as 30. Raw 0 is stored as 0, and anything
                // above 34 leaves the slot unchanged.
                if ((driverTemp & 255) != 0) {
                    switch (driverTemp & 255) {
                        case 29: CanbusFactory.updateValue(0x1b, 160); break;
                        case 30: CanbusFactory.updateValue(0x1b, (driverTemp & 255)); break;
                        case 31: CanbusFactory.updateValue(0x1b, 165); break;
                        case 32: CanbusFactory.updateValue(0x1b, 150); break;
                        case 33: CanbusFactory.updateValue(0x1b, 155); break;
                        case 34: CanbusFactory.updateValue(0x1b, 310); break;
                        default:
                            if ((driverTemp & 255) >= 1 && (driverTemp & 255) <= 28) {
                                // For example, raw 12 gives 12 * 5 + 165 = 225.
                                CanbusFactory.updateValue(0x1b, ((driverTemp & 255) * 5) + 165);
                                break;
                            }
                            break;
                    }
                } else {
                    CanbusFactory.updateValue(0x1b, (driverTemp & 255));
                }
                // The passenger byte uses the same table as the driver byte and writes slot 0x1c.
                if ((copilotTemp & 255) != 0) {
                    switch (copilotTemp & 255) {
                        case 29: CanbusFactory.updateValue(0x1c, 160); break;
                        case 30: CanbusFactory.updateValue(0x1c, (copilotTemp & 255)); break;
                        case 31: CanbusFactory.updateValue(0x1c, 165); break;
                        case 32: CanbusFactory.updateValue(0x1c, 150); break;
                        case 33: CanbusFactory.updateValue(0x1c, 155); break;
                        case 34: CanbusFactory.updateValue(0x1c, 310); break;
                        default:
                            if ((copilotTemp & 255) >= 1 && (copilotTemp & 255) <= 28) {
                                CanbusFactory.updateValue(0x1c, ((copilotTemp & 255) * 5) + 165);
                                break;
                            }
                            break;
                    }
                } else {
                    CanbusFactory.updateValue(0x1c, (copilotTemp & 255));
                }
                // byte6 holds two 4-bit fields, so 0x35 stores 3 in slot 0x1d and 5 in slot 0x1e.
                CanbusFactory.updateValue(0x1d, byte6 >> 4 & 15);
                CanbusFactory.updateValue(0x1e, byte6 & 15);
                // From byte8, bit 1 goes to slot 0x50 and bit 0 to slot 0x4a. Bit 4 goes to slot
                // 0x0d, the index onSwitchCommand reads for code 35.
                CanbusFactory.updateValue(0x50, byte8 >> 1 & 1);
                CanbusFactory.updateValue(0x4a, byte8 & 1);
                CanbusFactory.updateValue(0x0d, byte8 >> 4 & 1);
                // Outside temperature is updated only while the bus is enabled, unlike the rest of
                // this frame.
                if (CanBusState.isEnabled()) {
                    // 有符号温度值，转换为 1000 为零点、单位 0.1
                    byte outsideTemp = data[offset + 7];
                    // This is the two's complement of the byte. 0x19 gives 1000 + 250 = 1250; 0xF6
                    // gives magnitude 10 and 1000 - 100 = 900.
                    HandlerMain.tempOut((outsideTemp & 0x80) > 0
                            ? 1000 - (~(outsideTemp & 0xff) + 1 & 0xff) * 10
                            : (outsideTemp & 0xff) * 10 + 1000);
                }
                break;
            }
            // For example, byte2 0xE4 (binary 11100100) stores 3, 2, 1, 0 and 0 in slots 97 to
            // 101.
            case 5: {
                byte byte2 = data[offset + 2];
                byte byte3 = data[offset + 3];
                CanbusFactory.updateValue(97, byte2 >> 6 & 3);
                CanbusFactory.updateValue(98, byte2 >> 4 & 3);
                CanbusFactory.updateValue(99, byte2 >> 2 & 3);
                CanbusFactory.updateValue(100, byte2 >> 1 & 1);
                CanbusFactory.updateValue(101, byte2 & 1);
                // Bit 6 of byte3 picks the source of slot 102: when clear it reads the single bit
                // 3, and when set it reads the two bits 5 and 4.
                if ((byte3 >> 6 & 1) == 0) {
                    CanbusFactory.updateValue(102, byte3 >> 3 & 1);
                } else {
                    CanbusFactory.updateValue(102, byte3 >> 4 & 3);
                }
                CanbusFactory.updateValue(103, byte3 & 3);
                break;
            }
            // Every bit of byte2 is used, while bits 2 and 1 of byte3 are not read.
            case 6: {
                byte byte2 = data[offset + 2];
                byte byte3 = data[offset + 3];
                CanbusFactory.updateValue(104, byte2 >> 7 & 1);
                CanbusFactory.updateValue(105, byte2 >> 5 & 3);
                CanbusFactory.updateValue(106, byte2 >> 4 & 1);
                CanbusFactory.updateValue(107, byte2 >> 3 & 1);
                CanbusFactory.updateValue(108, byte2 >> 1 & 3);
                CanbusFactory.updateValue(109, byte2 & 1);
                CanbusFactory.updateValue(110, byte3 >> 7 & 1);
                CanbusFactory.updateValue(111, byte3 >> 5 & 3);
                CanbusFactory.updateValue(112, byte3 >> 4 & 1);
                CanbusFactory.updateValue(113, byte3 >> 3 & 1);
                CanbusFactory.updateValue(114, byte3 & 1);
                break;
            }
            case 7:
                // Only bit 0 of the first payload byte is kept, in slot 184; the rest of the frame
                // is ignored.
                CanbusFactory.updateValue(184, data[offset + 2] & 1);
                break;
            case 8:
                // length - 2 counts the bytes after the type and the unread second byte. A length
                // of 2 or less makes the count zero or negative, so an empty number goes to
                // CanbusFactory.update.
                parsePhoneNumber(data, offset + 2, length - 2);
                break;
            case 9:
                // OnStar frames are ignored while stepA is 0.
                if (DataCanbus.sExistSync != 0) {
                    // The argument is the signed byte, so 0x80 and above arrive negative and,
                    // being outside 0 to 4, only update slot 0x74. This call is made only while
                    // DataCanbus.sExistSync is nonzero.
                    handleOnStar(data[offset + 2]);
                }
                break;
            case 10: {
                byte byte2 = data[offset + 2];
                byte byte3 = data[offset + 3];
                byte byte4 = data[offset + 4];
                // Bits 7 to 4 of byte2 go to slots 117 to 120, bit 2 to slot 122, and bits 1 and 0
                // to slot 123; bit 3 is not read.
                CanbusFactory.updateValue(117, byte2 >> 7 & 1);
                CanbusFactory.updateValue(118, byte2 >> 6 & 1);
                CanbusFactory.updateValue(119, byte2 >> 5 & 1);
                CanbusFactory.updateValue(120, byte2 >> 4 & 1);
                int bit4 = byte3 >> 4 & 1;
                // Bit 4 of byte3 goes to slot 121 through updateValues and also to slot 127; bits
                // 7 and 6 of byte3 feed slots 185 and 125. byte3 is signed, so the shift by 6 can
                // give a negative number, which the masks keep within 0 to 3.
                CanbusFactory.updateValues(121, new int[]{bit4});
                // From byte4, bit 4 goes to slot 128, bit 1 to slot 126 and bit 5 to slot 129.
                CanbusFactory.updateValue(128, byte4 >> 4 & 1);
                int high = byte3 >> 6;
                CanbusFactory.updateValues(185, new int[]{high & 3});
                CanbusFactory.updateValue(126, byte4 >> 1 & 1);
                CanbusFactory.updateValue(122, byte2 >> 2 & 1);
                CanbusFactory.updateValue(123, byte2 & 3);
                CanbusFactory.updateValue(124, byte3 >> 7 & 1);
                // For example, byte3 0x80 is -128, and -128 >> 6 is -2, so slot 185 gets 2, slot
                // 124 gets 1 and slot 125 gets 0.
                CanbusFactory.updateValue(125, high & 1);
                CanbusFactory.updateValue(127, bit4);
                CanbusFactory.updateValue(129, byte4 >> 5 & 1);
                break;
            }
            case 11:
                // This is a big-endian 16-bit value divided by 16, so 0x01 0x00 gives 256 / 16 =
                // 16.
                CanbusFactory.updateValue(130, ((data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff) / 16);
                break;
            case 13:
                // The byte is stored signed, so 0xFF arrives as -1.
                CanbusFactory.updateValue(131, data[offset + 2]);
                break;
            // Bits 5 and 4 go to slot 31 and bits 1 and 0 to slot 32, so 0x21 stores 2 and 1; bits
            // 7, 6, 3 and 2 are not read.
            case 19: {
                byte byte2 = data[offset + 2];
                CanbusFactory.updateValue(31, byte2 >> 4 & 3);
                CanbusFactory.updateValue(32, byte2 >> 0 & 3);
                break;
            }
            case 26: {
                // The first byte picks a group and the second carries its bits. Group 1 also
                // writes slot 186, outside the 154 to 183 range that onInit seeds.
                int group = data[offset + 2] & 0xff;
                byte bits = data[offset + 3];
                if (group == 0) {
                    // In group 0, bits 0 to 7 go to slots 154 to 161; unknown groups are ignored.
                    CanbusFactory.updateValue(154, bits & 1);
                    CanbusFactory.updateValue(155, bits >> 1 & 1);
                    CanbusFactory.updateValue(156, bits >> 2 & 1);
                    CanbusFactory.updateValue(157, bits >> 3 & 1);
                    CanbusFactory.updateValue(158, bits >> 4 & 1);
                    CanbusFactory.updateValue(159, bits >> 5 & 1);
                    CanbusFactory.updateValue(160, bits >> 6 & 1);
                    CanbusFactory.updateValue(161, bits >> 7 & 1);
                } else if (group == 1) {
                    CanbusFactory.updateValue(162, (bits & 1) == 0 ? 0 : 1);
                    CanbusFactory.updateValue(163, (bits >> 1 & 1) == 0 ? 0 : 1);
                    CanbusFactory.updateValue(186, (bits >> 2 & 1) == 0 ? 0 : 1);
                } else if (group == 2) {
                    // Group 2 uses bits 0 to 6 and leaves bit 7 unread.
                    CanbusFactory.updateValue(164, (bits & 1) == 0 ? 0 : 1);
                    CanbusFactory.updateValue(165, (bits >> 1 & 1) == 0 ? 0 : 1);
                    CanbusFactory.updateValue(166, (bits >> 2 & 1) == 0 ? 0 : 1);
                    CanbusFactory.updateValue(167, (bits >> 3 & 1) == 0 ? 0 : 1);
                    CanbusFactory.updateValue(168, (bits >> 4 & 1) == 0 ? 0 : 1);
                    CanbusFactory.updateValue(169, (bits >> 5 & 1) == 0 ? 0 : 1);
                    CanbusFactory.updateValue(170, (bits >> 6 & 1) == 0 ? 0 : 1);
                } else if (group == 3) {
                    CanbusFactory.updateValue(171, (bits & 1) == 0 ? 0 : 1);
                    CanbusFactory.updateValue(172, (bits >> 1 & 1) == 0 ? 0 : 1);
                } else if (group == 4) {
                    CanbusFactory.updateValue(173, (bits & 1) == 0 ? 0 : 1);
                    CanbusFactory.updateValue(174, (bits >> 1 & 1) == 0 ? 0 : 1);
                    CanbusFactory.updateValue(175, (bits >> 2 & 1) == 0 ? 0 : 1);
                    CanbusFactory.updateValue(176, (bits >> 3 & 1) == 0 ? 0 : 1);
                } else if (group == 5) {
                    CanbusFactory.updateValue(177, (bits & 1) == 0 ? 0 : 1);
                    CanbusFactory.updateValue(178, (bits >> 1 & 1) == 0 ? 0 : 1);
                    CanbusFactory.updateValue(179, (bits >> 2 & 1) == 0 ? 0 : 1);
                    CanbusFactory.updateValue(180, (bits >> 3 & 1) == 0 ? 0 : 1);
                    CanbusFactory.updateValue(181, (bits >> 4 & 1) == 0 ? 0 : 1);
                    CanbusFactory.updateValue(182, (bits >> 5 & 1) == 0 ? 0 : 1);
                    CanbusFactory.updateValue(183, (bits >> 6 & 1) == 0 ? 0 : 1);
                }
                break;
            }
            case 34:
                // Rear distances are passed on for every enabled frame with no change check, and
                // they never call radar(1), unlike frame 35.
                if (CanBusState.isEnabled()) {
                    // convertLevel maps 0 to 10.
                    HandlerMain.radarRl(convertLevel(data[offset + 2] & 0xff));
                    HandlerMain.radarRml(convertLevel(data[offset + 3] & 0xff));
                    HandlerMain.radarRmr(convertLevel(data[offset + 4] & 0xff));
                    HandlerMain.radarRr(convertLevel(data[offset + 5] & 0xff));
                }
                break;
            case 35:
                if (CanBusState.isEnabled()) {
                    int left = data[offset + 2] & 0xff;
                    int leftMid = data[offset + 3] & 0xff;
                    int rightMid = data[offset + 4] & 0xff;
                    int right = data[offset + 5] & 0xff;
                    // 数值变化时显示雷达界面
                    if (left == 0 && leftMid == 0 && rightMid == 0 && right == 0) {
                        // All four distances at zero calls radar(0) regardless of sHostBackcar.
                        HandlerMain.radar(0);
                    } else if ((Type1Xp1Data.RadarFl != left || Type1Xp1Data.RadarFml != leftMid
                            || Type1Xp1Data.RadarFmr != rightMid || Type1Xp1Data.RadarFr != right)
                            && DataMain.sHostBackcar == 0) {
                        // For example, a frame repeating the last four values, or any frame while
                        // sHostBackcar is not 0, does not call radar(1). A changed frame with
                        // sHostBackcar 0 calls it and sets radarnum to 4.
                        HandlerMain.radar(1);
                        Type1Xp1Data.radarnum = 4;
                        BusSender.startRepeating(Type1Xp1Data.CONTROL_CAR_RADAR);
                    }
                    // These are stored only after the comparison above. Moving them earlier would
                    // make every frame look unchanged, so the view would never be shown.
                    Type1Xp1Data.RadarFl = left;
                    Type1Xp1Data.RadarFml = leftMid;
                    Type1Xp1Data.RadarFmr = rightMid;
                    Type1Xp1Data.RadarFr = right;
                    // Front levels are forwarded on every enabled frame, whether or not radar(1)
                    // was just called.
                    HandlerMain.radarFl(convertLevel(data[offset + 2] & 0xff));
                    HandlerMain.radarFml(convertLevel(data[offset + 3] & 0xff));
                    HandlerMain.radarFmr(convertLevel(data[offset + 4] & 0xff));
                    HandlerMain.radarFr(convertLevel(data[offset + 5] & 0xff));
                }
                break;
            case 36: {
                byte byte2 = data[offset + 2];
                // doorSwap trades bits 7 and 6 between slots 2 and 1.
                if (DataCanbus.sDriverOnRight == 0) {
                    // With sDriverOnRight 0, byte2 0x80 sets slot 2; with any other value the same
                    // byte sets slot 1.
                    CanbusFactory.updateValue(2, byte2 >> 7 & 1);
                    CanbusFactory.updateValue(1, byte2 >> 6 & 1);
                } else {
                    CanbusFactory.updateValue(2, byte2 >> 6 & 1);
                    CanbusFactory.updateValue(1, byte2 >> 7 & 1);
                }
                // Bits 5, 4 and 3 go to slots 4, 3 and 5 whichever side the driver is on.
                CanbusFactory.updateValue(4, byte2 >> 5 & 1);
                CanbusFactory.updateValue(3, byte2 >> 4 & 1);
                CanbusFactory.updateValue(5, byte2 >> 3 & 1);
                break;
            }
            case 38:
                if (!this.busy) {
                    // This is skipped once busy is set by frame 125 sub-command 8, which sends its
                    // angle with different arguments.
                    CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], false, 8640);
                }
                break;
            // A length below 2 gives a negative count, and the String constructor then throws
            // IndexOutOfBoundsException; a length of exactly 2 gives an empty text.
            case 48:
                // The text is decoded with the platform default charset.
                CanbusFactory.updateText(new String(data, offset + 2, length - 2));
                break;
            // Bytes 2 and 5 of this frame are not read.
            case 49: {
                byte byte3 = data[offset + 3];
                byte byte4 = data[offset + 4];
                byte byte6 = data[offset + 6];
                byte byte7 = data[offset + 7];
                byte byte8 = data[offset + 8];
                byte byte9 = data[offset + 9];
                // Slot 132 takes byte3 unsigned. For slot 134, the bytes 00 01 00 00 give 65536.
                CanbusFactory.updateValue(132, byte3 & 0xff);
                int magnitude = byte4 & 0x7f;
                // Bit 7 is a flag: 0x85 stores 255 - 5 = 250, while 0x05 stores 5.
                CanbusFactory.updateValue(133, (byte4 >> 7 & 1) == 1 ? 255 - magnitude : magnitude);
                // These are big-endian 32 bits; a byte6 of 0x80 or more gives a negative int.
                CanbusFactory.updateValue(134,
                        (byte6 & 0xff) << 24 | (byte7 & 0xff) << 16
                        | (byte8 & 0xff) << 8 | byte9 & 0xff);
                break;
            }
            // Two big-endian 16-bit values go to slots 135 and 136, and one unsigned byte goes to
            // slot 137; 0x01 0x2C stores 300.
            case 50: {
                byte byte2 = data[offset + 2];
                byte byte3 = data[offset + 3];
                byte byte4 = data[offset + 4];
                byte byte5 = data[offset + 5];
                byte byte6 = data[offset + 6];
                CanbusFactory.updateValue(135, (byte2 & 0xff) << 8 | byte3 & 0xff);
                CanbusFactory.updateValue(136, (byte4 & 0xff) << 8 | byte5 & 0xff);
                CanbusFactory.updateValue(137, byte6 & 0xff);
                break;
            }
            case 51: {
                // start is the first payload byte, so byte0 here is data[offset + 2]; bytes 8 and
                // 9 after start are not read.
                int start = offset + 2;
                byte byte0 = data[start];
                byte byte1 = data[start + 1];
                byte byte2 = data[start + 2];
                byte byte3 = data[start + 3];
                byte byte4 = data[start + 4];
                byte byte5 = data[start + 5];
                byte byte6 = data[start + 6];
                byte byte7 = data[start + 7];
                byte byte10 = data[start + 10];
                byte byte11 = data[start + 11];
                byte byte12 = data[start + 12];
                byte byte13 = data[start + 13];
                // These are four big-endian 16-bit values. They are also sent to the widgets
                // scaled by 4/10, with the tags 0x21 to 0x24 ORed into the high byte: 500 becomes
                // 200, and 0x2100 | 200 = 0x21C8. The tag stays separate only while the raw value
                // is below 640.
                int first = (byte0 & 0xff) << 8 | byte1 & 0xff;
                CanbusFactory.updateValues(138, new int[]{first});
                int second = byte3 & 0xff | (byte2 & 0xff) << 8;
                CanbusFactory.updateValues(139, new int[]{second});
                int third = byte5 & 0xff | (byte4 & 0xff) << 8;
                CanbusFactory.updateValues(140, new int[]{third});
                int fourth = byte7 & 0xff | (byte6 & 0xff) << 8;
                CanbusFactory.updateValues(141, new int[]{fourth});
                // The four widget updates share id 1049 with first element 8, and only the tag in
                // the second element tells them apart. Frame 125 uses the same id with first
                // element 1.
                ModuleCallbackList[] slots = CanBusState.widgetSlots;
                ModuleCallbackList.update(slots, 1049, new int[]{8, first * 4 / 10 | 0x2100}, null, null);
                ModuleCallbackList.update(slots, 1049, new int[]{8, 0x2200 | second * 4 / 10}, null, null);
                ModuleCallbackList.update(slots, 1049, new int[]{8, 0x2300 | third * 4 / 10}, null, null);
                ModuleCallbackList.update(slots, 1049, new int[]{8, fourth * 4 / 10 | 0x2400}, null, null);
                // The low three bits of byte10 to byte13 fill slots 142 to 153, three per byte in
                // that order; higher bits are not read.
                CanbusFactory.updateValue(142, byte10 & 1);
                CanbusFactory.updateValue(143, byte10 >> 1 & 1);
                CanbusFactory.updateValue(144, byte10 >> 2 & 1);
                CanbusFactory.updateValue(145, byte11 & 1);
                CanbusFactory.updateValue(146, byte11 >> 1 & 1);
                CanbusFactory.updateValue(147, byte11 >> 2 & 1);
                CanbusFactory.updateValue(148, byte12 & 1);
                CanbusFactory.updateValue(149, byte12 >> 1 & 1);
                CanbusFactory.updateValue(150, byte12 >> 2 & 1);
                CanbusFactory.updateValue(151, byte13 & 1);
                CanbusFactory.updateValue(152, byte13 >> 1 & 1);
                CanbusFactory.updateValue(153, byte13 >> 2 & 1);
                break;
            }
            case 67: {
                byte byte2 = data[offset + 2];
                // Bits 7 and 6 go to slots 192 and 187, and the whole next byte, unsigned, goes to
                // slot 195.
                CanbusFactory.updateValue(192, byte2 >> 7 & 1);
                CanbusFactory.updateValue(187, byte2 >> 6 & 1);
                CanbusFactory.updateValue(195, data[offset + 3] & 0xff);
                break;
            }
            case 68: {
                byte byte2 = data[offset + 2];
                // Bits 7, 6 and 5 go to slots 191, 190 and 189, and bits 4 and 3 go to slot 188;
                // bits 2 to 0 are not read.
                CanbusFactory.updateValue(191, byte2 >> 7 & 1);
                CanbusFactory.updateValue(190, byte2 >> 6 & 1);
                CanbusFactory.updateValue(189, byte2 >> 5 & 1);
                CanbusFactory.updateValue(188, byte2 >> 3 & 3);
                break;
            }
            case 69: {
                byte byte2 = data[offset + 2];
                byte byte3 = data[offset + 3];
                CanbusFactory.updateValue(40, byte2 & 0xff);
                CanbusFactory.updateValue(44, byte3 >> 4 & 0xf);
                int state = byte3 & 0xf;
                int slot43;
                int slot46;
                int slot47;
                // The state nibble maps 1 to slot 43, 2 to slot 46, 3 to slots 46 and 47, and 4 to
                // slot 47; any other value clears all three.
                if (state == 1) {
                    slot43 = 1;
                    slot46 = 0;
                    slot47 = 0;
                } else if (state == 2) {
                    slot43 = 0;
                    slot46 = 1;
                    slot47 = 0;
                } else if (state == 3) {
                    slot43 = 0;
                    slot46 = 1;
                    slot47 = 1;
                } else if (state == 4) {
                    slot43 = 0;
                    slot46 = 0;
                    slot47 = 1;
                } else {
                    slot43 = 0;
                    slot46 = 0;
                    slot47 = 0;
                }
                CanbusFactory.updateValue(43, slot43);
                CanbusFactory.updateValue(46, slot46);
                CanbusFactory.updateValue(47, slot47);
                // Slot 188 below takes bits 4 and 3, which straddle both nibbles: byte3 0x18
                // stores 1 in slot 44, 8 in slot 86 and 3 in slot 188.
                CanbusFactory.updateValue(86, state);
                // This writes slot 188, which frame 68 also writes from bits 4 and 3 of its byte2;
                // the last frame of either type wins.
                CanbusFactory.updateValue(188, byte3 >> 3 & 3);
                break;
            }
            case 70: {
                int state = data[offset + 2] & 1;
                CanbusFactory.updateValues(196, new int[]{state});
                // The same value goes to slot 196 and directly to the widgets.
                ModuleCallbackList.update(CanBusState.widgetSlots, 196, new int[]{state}, null, null);
                break;
            }
            case 74:
                // The sub-command is compared as a signed byte, so only exactly 1 or 2 writes
                // anything.
                if (data[offset + 2] == 1) {
                    // Sub-command 1 writes slots 138 to 141 as byte * 4; frame 51 fills the same
                    // slots with 16-bit values.
                    CanbusFactory.updateValue(138, (data[offset + 4] & 0xff) * 4);
                    // For example, a byte of 0x19 stores 25 * 4 = 100.
                    CanbusFactory.updateValue(139, (data[offset + 5] & 0xff) * 4);
                    CanbusFactory.updateValue(140, (data[offset + 6] & 0xff) * 4);
                    CanbusFactory.updateValue(141, (data[offset + 7] & 0xff) * 4);
                } else if (data[offset + 2] == 2) {
                    // The & 0xff00 mask removes the sign extension of the high byte, so 0x80 0x00
                    // gives 32768 rather than a negative number.
                    CanbusFactory.updateValue(193, data[offset + 3] << 8 & 0xff00 | data[offset + 4] & 0xff);
                    CanbusFactory.updateValue(194, data[offset + 5] << 8 & 0xff00 | data[offset + 6] & 0xff);
                }
                break;
            case 125: {
                int subCmd = data[offset + 2] & 0xff;
                if (subCmd == 1) {
                    // flags is an index into data, offset + 3, and both light calls read their
                    // bits from data[flags]. The property is read again on every sub-command 1
                    // frame.
                    int flags = offset + 3;
                    if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                        // persist.fyt.leftrightlighttype picks the update call; bits 3 and 4 of
                        // byte3 are passed either way.
                        CommandPackets.updateLightTimers(data[flags] >> 3 & 1, data[flags] >> 4 & 1, 0);
                    } else {
                        CommandPackets.applyLightStates(data[flags] >> 3 & 1, data[flags] >> 4 & 1, 0);
                    }
                } else if (subCmd == 3) {
                    // This is little-endian, with byte3 low and byte4 high, divided by 100; for
                    // example, 0x10 0x27 gives 10000 / 100 = 100.
                    int value = (data[offset + 4] << 8 & 0xff00 | data[offset + 3] & 0xff) / 100;
                    CanbusFactory.updateValue(1031, value);
                    // Slot 1031 lies outside the 0 to 196 offsets that register answers. The
                    // widgets get the value under id 1049 with first element 1.
                    ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, value}, null, null);
                } else if (subCmd == 8) {
                    // The angle goes out before busy is set, so the frame that sets busy still
                    // sends its own angle. Frames 125 with other sub-commands leave busy alone.
                    CanbusFactory.sendSteerAngleSigned16(data[offset + 3], data[offset + 4], true, 540);
                    this.busy = true;
                }
                break;
            }
        }
        // Every frame, including types not handled above, goes on to the base class after this
        // switch.
        super.parseFrame(data, offset, length);
    }

    @Override
    public void onRelease() {
        // This undoes the queue and listener registrations made in onInit.
        CanbusFactory.removeFromQueueI(this.mainTask);
        CanbusFactory.removeFromQueueJ(this.sourceTask);
        CanbusFactory.removeFromQueueJ(this.emptyTask);
        EventMain.NE_ACC_ON.removeNotify(this.startTask);
        // startTask is unregistered on the line before, so repeatTask is stopped after the only
        // path here that starts it is gone; repeatCount is left as it is.
        BusSender.stopRepeating(this.repeatTask);
    }

    // ==================== 辅助方法 ====================

    /** 空调按钮点击 - 发送按键后延迟50ms再松开 */
    public final void pressAirKey(int keyCode) {
        // -32 is the byte 0xE0. The call blocks the calling thread for 50 ms between press and
        // release.
        ToolkitDev.writeMcu(0xE3, -32, 2, keyCode, 1);
        // Press and release differ only in the last data byte, 1 then 0, and the release always
        // follows the sleep.
        ToolkitApp.threadSleep(50);
        ToolkitDev.writeMcu(0xE3, -32, 2, keyCode, 0);
    }

    /** 空调按钮点击（横屏命令） - 发送按键后延迟50ms再松开 */
    public final void pressPanelKey(int keyCode) {
        // -126 is the byte 0x82, the same command sendValues uses for paramId 1. The key goes in
        // the second data byte, and 0 releases it.
        ToolkitDev.writeMcu(0xE3, -126, 2, 7, keyCode);
        // The first data byte is 7 for both writes; only the second changes, from the key to 0.
        ToolkitApp.threadSleep(50);
        ToolkitDev.writeMcu(0xE3, -126, 2, 7, 0);
    }

    // 解析BCD编码的电话号码：0xF 结束，0xA 为 '*'，0xB 为 '#'
    public final void parsePhoneNumber(byte[] data, int start, int count) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < count; i++) {
            // The high nibble comes first, so 0x13 0x8F gives "138". Nibbles 0xC to 0xE are
            // dropped, and 0xF ends the number.
            int j = ((data[start + i] & 240) >> 4) & 255;
            if (j == 15) break;
            if (j > -1 && j < 10) {
                // (char)(j + 48) turns 0 to 9 into the characters '0' to '9'.
                sb.append((char)(j + 48));
            } else if (j == 10) {
                sb.append('*');
            } else if (j == 11) {
                sb.append('#');
            }
            // The low nibble follows the same rules, so 0xF in either half ends the number: bytes
            // 0x1F 0x23 give just "1".
            j = (data[start + i] & 15) & 255;
            if (j == 15) break;
            if (j > -1 && j < 10) {
                sb.append((char)(j + 48));
            } else if (j == 10) {
                sb.append('*');
            } else if (j == 11) {
                sb.append('#');
            }
        }
        // The result is empty when the first nibble is 0xF or the count is zero or less.
        String phoneNumber_new = sb.toString();
        // phoneNumber advances only when updateStringValue returns true, so the next call compares
        // against the last accepted number.
        if (!CanbusFactory.update(0x73, phoneNumber_new, this.phoneNumber)) {
            return;
        }
        this.phoneNumber = phoneNumber_new;
    }

    // OnStar 状态：0 结束并恢复之前的音源，1-4 激活
    public final void handleOnStar(int value) {
        // The raw value is always stored, even when it starts or stops nothing. Values outside 0
        // to 4 do nothing else.
        CanbusFactory.updateValue(0x74, value);
        if (value == 0) {
            // 停止
            if (this.onStarActive == 1 && this.savedMode != 12) {
                DataMain.sCmd.appId(this.savedMode);
            }
            // onStarActive is cleared even when no session was running, so repeated 0 values
            // change nothing beyond slot 0x74.
            this.onStarActive = 0;
        } else if (value == 1 || value == 2 || value == 3 || value == 4) {
            // 开始
            int ov = DataBt.sPhoneWork;
            // A session starts only when busyState is 0 and none is running; a repeat of 1 to 4
            // while a session is active does nothing.
            if (ov == 0 && this.onStarActive == 0) {
                // onStarActive is set before the source switch and the activity start, so a repeat
                // of 1 to 4 arriving later finds a session already running.
                this.onStarActive = 1;
                // The source is saved before the switch to source 12 below; otherwise ending the
                // session would restore 12.
                this.savedMode = DataMain.sAppId;
                if (DataMain.sBlackScreen != 0) {
                    HandlerMain.blackScreen(0);
                }
                // onStarActive is already 1 here, so the volume call depends only on sAppId being
                // 12 and sMuteSrc being nonzero.
                if (DataMain.sAppId == 12 && this.onStarActive != 0 && DataSound.sMuteSrc != 0) {
                    HandlerSound.volSrcCmd(-4);
                }
                // A source already at 12 is not switched again. savedMode then holds 12, so the
                // end of this session restores nothing.
                if (DataMain.sAppId != 12) {
                    DataMain.sCmd.appId(12);
                }
                // Either the broadcast or the activity start happens, never both, depending on
                // whether JumpPage.isAppTop reports sNaviPackage on top.
                if (JumpPage.isAppTop(DataMain.sNaviPackage)) {
                    // The broadcast is ordered and reaches only receivers holding the
                    // com.valdetra.canbus permission.
                    Intent showIntent = new Intent("com.valdetra.onstar.xp.yinglang.showpip");
                    App.getInstance().sendOrderedBroadcast(showIntent, "com.valdetra.canbus");
                } else {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.valdetra.canbus", "com.valdetra.carinfo.xp.yinglang.YLOnStarAct"));
                    intent.putExtra("onstar", "on");
                    // This clears bit 0x200000 and sets FLAG_ACTIVITY_NEW_TASK (0x10000000), which
                    // starting an activity from the application context requires.
                    intent.setFlags((intent.getFlags() & -2097153) | 268435456);
                    // A failed start is swallowed; the source switch above still stands.
                    try {
                        App.getInstance().startActivity(intent);
                    } catch (Exception ignored) {}
                }
            } else {
                // A request while busyState is nonzero and no session is running sends command
                // 0xBA with 3, 0 instead of starting a session.
                if (ov != 0 && this.onStarActive == 0) {
                    ToolkitDev.writeMcu(0xE3, 0xBA, 2, 3, 0);
                }
            }
        }
    }

    // 组包发送：头、长度、命令、数据，不足长度部分补 0
    public final void sendPacket(int cmd, byte length, int... data) {
        // A packet is 0xE3, length, cmd, then the data, zero padded to len + 4 entries, so length
        // 10 gives 14. Data values are cast to byte, so 0x90 is sent as -112.
        int i, len = length & 255;
        // len is the unsigned length, so a length of (byte) 200 allows up to 200 values even
        // though it is negative as a Java byte.
        if (len < data.length) {
            throw new IllegalArgumentException("params data length > size!");
        }
        // len + 4 entries leave one more entry than the three header entries and len data values
        // need, so the last entry is always 0.
        int[] sendData = new int[len + 4];
        // -29 is the byte 0xE3, the same header the other send calls use.
        sendData[0] = -29;
        // sendData[1] keeps the signed length, so a length above 127 is stored negative, while
        // len, used for sizing, stays positive.
        sendData[1] = length;
        sendData[2] = (byte) cmd;
        for (int i2 = 0; i2 < data.length; i2++) {
            // For example, 0x1FF & 255 is 255, which the byte cast sends as -1.
            sendData[3 + i2] = (byte) (data[i2] & 255);
        }
        for (i = data.length + 3; i < sendData.length; i++) {
            sendData[i] = 0;
        }
        // Unlike the other sends, the whole array goes in one call, with cmd placed after the
        // length rather than before it.
        ToolkitDev.writeMcu(sendData);
    }

    /**
     * Frames 34 and 35 pass unsigned bytes, so v is 0 to 255 there, and 255 gives 2550 / 7 - 1 =
     * 363.
     */
    public final int convertLevel(int v) {
        // This uses integer math: 0 gives 10, 1 gives 0, 7 gives 9, and 14 gives 19.
        return v != 0 ? ((v * 10) / 7) - 1 : 10;
    }

    /** 空调按键长按定时器 */
    public Runnable countdownTask = new Runnable() {
        @Override public void run() {
            // The count runs down to 0 and stays there; -1 never fires.
            if (CAR_0263_RZC_XP1_15YingLang.this.countdown > 0) {
                // Ticks come from the BusSender timer that frame 2 starts on state 2. After
                // firing, countdown stays 0 and keyPending keeps later ticks quiet until frame 2
                // calls stopTimer.
                CAR_0263_RZC_XP1_15YingLang.this.countdown--;
            }
            // This fires once per hold, because keyPending stops later ticks from sending 0x19
            // again.
            if (CAR_0263_RZC_XP1_15YingLang.this.countdown == 0 && !CAR_0263_RZC_XP1_15YingLang.this.keyPending) {
                CAR_0263_RZC_XP1_15YingLang.this.keyPending = true;
                BusSender.sendKey(0x19, 0);
                BusSender.sendKey(0x19, 1);
            }
        }
    };

    /**
     * Counts the sync sends left in a burst. startTask sets it to 5 and repeatTask puts it back to
     * 5 when it stops, so after the first burst it rests at 5.
     */
    public int repeatCount = 0;

    // 启动后重复发送同步命令
    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            // Each ACC-on event sets the count back to 5, so an event during a running burst
            // refills it.
            BusSender.startRepeating(CAR_0263_RZC_XP1_15YingLang.this.repeatTask);
            CAR_0263_RZC_XP1_15YingLang.this.repeatCount = 5;
        }
    };

    /**
     * Runs under BusSender.startRepeating until its own count runs out or onRelease stops it.
     */
    public Runnable repeatTask = new Runnable() {
        @Override
        public void run() {
            // This is a pre-decrement. Starting from 5, the command goes out 4 times, at counts 4,
            // 3, 2 and 1; then the task stops and the count is reset to 5.
            if (--CAR_0263_RZC_XP1_15YingLang.this.repeatCount > 0) {
                // DataMain.sAccOn is read at each send, so every send carries its value at that
                // moment.
                ToolkitDev.writeMcu(0xE3, 0x81, 1, DataMain.sAccOn);
                // An sAccOn of 1 also sends 0x90 with 0x30 and then 0x33.
                if (DataMain.sAccOn == 1) {
                    ToolkitDev.writeMcu(0xE3, 0x90, 1, 0x30);
                    ToolkitDev.writeMcu(0xE3, 0x90, 1, 0x33);
                }
            } else {
                // This branch runs on the fifth call, which sends nothing.
                BusSender.stopRepeating(CAR_0263_RZC_XP1_15YingLang.this.repeatTask);
                CAR_0263_RZC_XP1_15YingLang.this.repeatCount = 5;
            }
        }
    };
}
