/*
 * Decodes incoming vehicle bus frames and turns command actions into MCU writes. parseFrame
 * switches on the frame's first byte, and each frame's payload starts at offset + 2. Payload bits
 * become numbered params through CanbusFactory.sendParam, steering-wheel keys become sendKey
 * press/release pairs looked up in codeTableA, and radar and outside temperature go to
 * HandlerMain. Some state carries over between frames: tableIndex links a key press to its later
 * release, suppressKeyEvents is set by frame 125 subtype 8 and checked by frame 38, and
 * onstarActive with prevMode links successive handleOnStarState calls. onInit fills the module
 * settings and pushes the initial flag params, and every frame, known or not, ends in
 * super.parseFrame.
 */
package app.canbus;
import module.bt.DataBt;
import module.sound.DataSound;
import module.sound.HandlerSound;
import module.canbus.DataCanbus;
import module.canbus.analysis.Type1Xp1Data;
import app.canbus2.BusSender;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

import util.ModuleCallbackList;
import module.main.DataMain;
import module.main.HandlerMain;

import dev.ToolkitDev;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemProperties;

import app.App;
import util.JumpPage;

/**
 * CAN bus handler for the Ying Lang protocol.
 * Parses incoming frames and sends control commands.
 */
public class CanbusHandler10 extends BaseModule {

    /**
     * Set to true only by frame 125 subtype 8. Once set, frame 38 steering angles are dropped, and
     * nothing in this class sets it back to false. Going by the code, it gates only the
     * steering-angle path, not key events.
     */
    public boolean suppressKeyEvents = false;
    /**
     * Number last decoded from frame 8. It changes only when sendStringParamTrue returns true for
     * the new number compared against this one.
     */
    public String phoneNumber;
    /**
     * 1 while handleOnStarState has switched to app 12 for a state of 1 to 4, otherwise 0. It
     * keeps repeated non-zero states from starting the switch again and gates the restore when
     * state 0 arrives.
     */
    public int onstarActive = 0;
    /**
     * App id that was current when the switch to app 12 began. State 0 restores it unless it was
     * 12 itself.
     */
    public int prevMode;

    /**
     * Key code of the most recent key frame. Frame 1 stores it with bit 7 forced on, so it is
     * always 128 to 255 there. Frame 2 stores the raw byte.
     */
    public int lastCode = 0;

    /**
     * Row of codeTableA for the key last pressed, kept so the release frame can send the same key
     * id. 255 is out of range for every table, so it fails the release checks.
     */
    public int tableIndex = 255;

    // Pairs of incoming key code and key id sent to the system
    public int[][] codeTableA = {
        { 129, 7 }, { 130, 8 }, { 131, 4 }, { 132, 3 },
        { 133, 2 }, { 134, 13 }, { 135, 12 }, { 1, 25 },
        { 2, 3 }, { 3, 4 }, { 5, 38 }, { 6, 6 }, { 7, 21 },
        { 8, 22 }, { 9, 12 }, { 10, 40 }, { 11, 41 }, { 12, 42 },
        { 13, 43 }, { 14, 44 }, { 15, 45 }, { 16, 11 }, { 17, 11 },
        { 18, 1 }, { 19, 56 }, { 20, 2 }, { 21, 39 }, { 22, 5 },
        { 23, 7 }, { 24, 8 }, { 25, 33 }, { 26, 32 }, { 27, 16 },
        { 28, 33 }, { 29, 32 }, { 52, 33 }, { 53, 32 }, { 64, 53 },
        { 80, 5 }, { 81, 2 }, { 82, 36 }, { 83, 5 }, { 84, 2 },
        { 85, 1 }
    };

    /**
     * Same {incoming code, key id} layout as codeTableA, but several codes map to other ids here.
     * For example, 131 maps to 27 here and to 4 in codeTableA.
     */
    public int[][] codeTableB = {
        { 129, 7 }, { 130, 8 }, { 131, 27 }, { 132, 28 },
        { 133, 2 }, { 134, 13 }, { 135, 12 }, { 1, 41 },
        { 2, 12 }, { 3, 6 }, { 5, 24 }, { 6, 4 },
        { 7, 0 }, { 9, 1 }, { 10, 42 }, { 11, 43 },
        { 12, 44 }, { 13, 45 }, { 16, 39 }, { 17, 11 },
        { 20, 38 }, { 21, 40 }, { 22, 3 }, { 27, 36 },
        { 54, 22 }
    };

    /**
     * Same {incoming code, key id} layout again with its own ids. For example, 129 maps to 33 here
     * and to 7 in codeTableA.
     */
    public int[][] codeTableC= {
        { 129, 33 }, { 130, 32 }, { 131, 4 }, { 132, 3 },
        { 133, 13 }, { 134, 18 }, { 135, 26 }, { 1, 4 },
        { 2, 44 }, { 3, 43 }, { 4, 42 }, { 5, 0 }, { 6, 1 },
        { 7, 39 }, { 8, 40 }, { 9, 41 }, { 10, 3 }, { 12, 6 },
        { 13, 38 }, { 14, 11 }, { 15, 11 }, { 18, 13 },
        { 19, 36 }, { 20, 24 }, { 21, 12 }, { 22, 45 },
        { 23, 33 }, { 24, 32 }, { 25, 27 }, { 52, 27 },
        { 26, 28 }, { 53, 28 }
    };

    /**
     * Maps an action number to one MCU write. The first argument is always 227, the second is a
     * per-action sub-command, and then come a count and the values. Calls that fail the length
     * guard, and any unlisted action, send nothing.
     */
    @Override
    public void cmd(int action, int[] values, float[] floats, String[] strings) {
        switch (action) {
            case 3:
                if (hasLength(values, 2)) {
                    ToolkitDev.writeMcu(227, 131, 2, values[0], values[1]);
                }
                return;

            case 4:
                if (hasLength(values, 1)) {
                    ToolkitDev.writeMcu(227, 132, 1, values[0]);
                }
                return;

            case 5:
                if (hasLength(values, 1)) {
                    ToolkitDev.writeMcu(227, 133, 1, values[0]);
                }
                return;

            case 6:
                // Unlike the other cases there is no length guard here. sendPacket copies up to
                // ten values, and a null array throws at values.length inside it.
                sendPacket(134, (byte) 10, values);
                return;

            case 7:
                if (hasLength(values, 1)) {
                    ToolkitDev.writeMcu(227, 136, 1, values[0]);
                }
                return;

            case 8:
                if (hasLength(values, 1)) {
                    ToolkitDev.writeMcu(227, 144, 1, values[0]);
                }
                return;

            case 9:
                if (hasLength(values, 1)) {
                    ToolkitDev.writeMcu(227, 139, 1, values[0]);
                }
                return;

            case 96:
                // This case checks null and length inline instead of using hasLength. A null or
                // empty array sends nothing.
                if (values != null && values.length > 0) {
                    ToolkitDev.writeMcu(227, 135, 1, values[0]);
                }
                return;

            case 1:
                if (hasLength(values, 2)) {
                    ToolkitDev.writeMcu(227, 130, 2, values[0], values[1]);
                }
                return;

            default:
                return;
        }
    }

    /**
     * Runs once at start: sets the package name and five enable fields on the shared settings
     * object, then pushes the initial flag values.
     */
    @Override
    public void onInit() {
        ModuleConfig config = this.settings;
        config.packageNames = new String[] { "com.valdetra.canbus" };
        config.statusEnabled = 1;
        config.reportEnabled = 1;
        config.syncEnabled = 1;
        config.eventsEnabled = 1;
        config.controlsEnabled = 1;
        enableAllFlags();
    }

    public final int convertLevel(int raw) {
        // A raw level of 0 maps to 10. Other levels scale by 10/7 in integer math and then
        // subtract one. Worked values: 1 gives 10/7 = 1, then 0; 7 gives 10 - 1 = 9; 14 gives 19.
        // Frames 34 and 35 run every radar byte through this.
        return raw != 0 ? (raw * 10 / 7) - 1 : 10;
    }

    /**
     * Sends 1 to the flag params that frame 26 later overwrites bit by bit, so each flag starts as
     * 1 until the vehicle reports its actual value. The list repeats 172 and has no 176, while
     * frame 26 also writes 186.
     */
    public final void enableAllFlags() {
        CanbusFactory.sendParam(154, 1);
        CanbusFactory.sendParam(155, 1);
        CanbusFactory.sendParam(156, 1);
        CanbusFactory.sendParam(157, 1);
        CanbusFactory.sendParam(158, 1);
        CanbusFactory.sendParam(159, 1);
        CanbusFactory.sendParam(160, 1);
        CanbusFactory.sendParam(161, 1);
        CanbusFactory.sendParam(162, 1);
        CanbusFactory.sendParam(163, 1);
        CanbusFactory.sendParam(164, 1);
        CanbusFactory.sendParam(165, 1);
        CanbusFactory.sendParam(166, 1);
        CanbusFactory.sendParam(167, 1);
        CanbusFactory.sendParam(168, 1);
        CanbusFactory.sendParam(169, 1);
        CanbusFactory.sendParam(170, 1);
        CanbusFactory.sendParam(171, 1);
        CanbusFactory.sendParam(172, 1);
        CanbusFactory.sendParam(173, 1);
        CanbusFactory.sendParam(174, 1);
        CanbusFactory.sendParam(175, 1);
        CanbusFactory.sendParam(172, 1);
        CanbusFactory.sendParam(177, 1);
        CanbusFactory.sendParam(178, 1);
        CanbusFactory.sendParam(179, 1);
        CanbusFactory.sendParam(180, 1);
        CanbusFactory.sendParam(181, 1);
        CanbusFactory.sendParam(182, 1);
        CanbusFactory.sendParam(183, 1);
    }

    public final String readString(byte[] data, int offset, int length) {
        int len = 0;
        // Reads at most length bytes and stops at the first zero byte. For example, bytes 41 42 00
        // 43 with length 4 give a two-character string. The zero check runs before the index could
        // pass offset + length.
        while (len < length && data[len + offset] != 0) {
            len++;
        }
        // The bytes are decoded with the platform default charset, because no charset is passed.
        return new String(data, offset, len);
    }

    public final void decodePhoneNumber(byte[] data, int offset, int length) {
        StringBuffer sb = new StringBuffer();
        // Each byte holds two digits, high nibble first. For a byte 0x3F, the high nibble 3
        // appends '3' and the low nibble 15 ends the whole number. Nibble 10 becomes '*', 11
        // becomes '#', and 12 to 14 add nothing.
        for (int i = 0; i < length; i++) {
            // The 240 mask keeps this in 0 to 15 even for negative bytes, so the <= -1 test below
            // never holds.
            int high = (data[offset + i] & 240) >> 4 & 255;
            if (high == 15) {
                break;
            }
            if (high <= -1 || high >= 10) {
                if (high == 10) {
                    sb.append('*');
                } else if (high == 11) {
                    sb.append('#');
                }
            } else {
                sb.append((char) (high + 48));
            }
            int low = (data[offset + i] & 15) & 255;
            if (low == 15) {
                break;
            }
            if (low <= -1 || low >= 10) {
                if (low == 10) {
                    sb.append('*');
                } else if (low == 11) {
                    sb.append('#');
                }
            } else {
                sb.append((char) (low + 48));
            }
        }
        String number = sb.toString();
        // Param 115 receives the new number together with the cached one. The cache is replaced
        // only when the call reports true.
        if (CanbusFactory.sendStringParamTrue(115, number, this.phoneNumber)) {
            this.phoneNumber = number;
        }
    }

    public final void handleOnStarState(int state) {
        // Param 116 receives the raw state first, for every value, including ones neither branch
        // handles, such as negatives from bytes above 127.
        CanbusFactory.sendParam(116, state);
        if (state == 0) {
            // State 0 returns to the remembered app only if a switch actually happened and the
            // remembered app was not 12 itself. The flag is then cleared in both cases.
            if (this.onstarActive == 1 && this.prevMode != 12) {
                DataMain.sCmd.appId(this.prevMode);
            }
            this.onstarActive = 0;
        } else if (state == 1 || state == 2 || state == 3 || state == 4) {
            // The switch starts only when DataBt.sPhoneWork is 0 and no switch is already active.
            // prevMode is captured before the app id changes to 12.
            if (DataBt.sPhoneWork == 0 && this.onstarActive == 0) {
                this.onstarActive = 1;
                this.prevMode = DataMain.sAppId;
                // A black screen is turned off before switching, so the new page is visible.
                if (DataMain.sBlackScreen != 0) {
                    HandlerMain.blackScreen(0);
                }
                // Runs only when the app was already 12 and a mute source is set; onstarActive was
                // set to 1 just above.
                if (DataMain.sAppId == 12 && this.onstarActive != 0
                        && DataSound.sMuteSrc != 0) {
                    HandlerSound.volSrcCmd(-4);
                }
                if (DataMain.sAppId != 12) {
                    DataMain.sCmd.appId(12);
                }
                // When the navigation package is on top, an ordered broadcast is sent instead of
                // starting the activity, and the method returns without launching it.
                if (JumpPage.isAppTop(DataMain.sNaviPackage)) {
                    App.getInstance().sendOrderedBroadcast(new Intent("com.valdetra.onstar.xp.yinglang.showpip"), "com.valdetra.canbus");
                    return;
                }
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.valdetra.canbus", "com.valdetra.carinfo.xp.yinglang.YLOnStarAct"));
                intent.putExtra("onstar", "on");
                intent.setFlags(intent.getFlags() & -2097153 | 268435456);
                // Any exception from startActivity is swallowed. onstarActive stays 1 and prevMode
                // stays recorded even if the launch fails.
                try {
                    App.getInstance().startActivity(intent);
                } catch (Exception e) {
                }
            } else if (DataBt.sPhoneWork != 0 && this.onstarActive == 0) {
                // When DataBt.sPhoneWork is non-zero and no switch is active, an MCU write is sent
                // instead of switching, and onstarActive stays 0.
                ToolkitDev.writeMcu(227, 186, 2, 3, 0);
            }
        }
    }

    /**
     * Builds a 13-entry array with a fixed three-entry header and passes it whole to
     * ToolkitDev.writeMcu.
     */
    public final void sendPacket(int protocol, byte data, int... values) {
        int[] payload = new int[13];
        // At most ten values fit after the three header entries. Extra values are dropped, so 12
        // values send only the first 10.
        byte length = (byte) (values.length > 10 ? 10 : values.length);
        payload[0] = -29;
        payload[1] = -122;
        payload[2] = 10;
        for (int i = 0; i < length; i++) {
            // Each value is masked to 8 bits and then cast to byte, so values 128 to 255 are
            // stored negative: 200 is stored as -56.
            payload[3 + i] = (byte) (values[i] & 255);
        }
        // Pads every entry after the copied values with 0, so the array always holds exactly 13
        // entries.
        for (int i = length + 3; i < 13; i++) {
            payload[i] = 0;
        }
        ToolkitDev.writeMcu(payload);
    }

    @Override
    public ModuleObject get(int action, int[] values, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void register(IModuleCallback busBuffer, int slot, int mask) {
        // Only slots 0 to 190 are answered, each with the current value from
        // CanBusState.slotValues. Any other slot gets no callback.
        if (slot >= 0 && slot < 191) {
            ModuleCallbackList.update(busBuffer, slot, CanBusState.slotValues[slot]);
        }
    }

    @Override
    public void onRelease() {
    }

    /**
     * data[offset] is the frame type, and each case reads fixed positions after offset + 2 without
     * checking length first. A type byte above 127 is negative as a Java byte, so no case matches
     * it.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        switch (data[offset]) {
            case 1:
                if (CanBusState.isEnabled()) {
                    byte code = data[2 + offset];
                    byte pressed = data[3 + offset];
                    // Forcing bit 7 turns code 1 into 129, so only the 129 to 135 rows of
                    // codeTableA can match in this frame. For example, code 3 becomes 131, which
                    // maps to key id 4.
                    lastCode = (code | 128)&0xff;
                    int i = 0;
                    // On exit, i is the matching row, or codeTableA.length when no row matches.
                    // The default branch below relies on that to skip unknown codes.
                    for (i = 0; i < codeTableA.length; i++) {
                        if(lastCode == codeTableA[i][0]) {
                            if(lastCode!=0)
                                tableIndex = i;
                            break;
                        }
                    }
                    switch (lastCode) {
                        case 134:
                            // Code 134 sends a press and release of key 13 on press, or key 18
                            // when DataBt.sPhoneState is 4. Its release frame sends nothing, so
                            // tableIndex keeps the row set by the lookup.
                            if ((pressed&0xff) == 1) {
                                if(DataBt.sPhoneState!=4) {
                                    CanCommands.BusSender.sendKey(13, 0);
                                    CanCommands.BusSender.sendKey(13, 1);
                                }else {
                                    CanCommands.BusSender.sendKey(18, 0);
                                    CanCommands.BusSender.sendKey(18, 1);
                                }
                            }
                            break;
                        case 135:
                            if ((pressed&0xff) == 1) {
                                // Code 135 chooses its key by phone state: 26 for states 3 and 5,
                                // 18 for state 4, and 12 for anything else. It sends a full press
                                // and release on press only.
                                switch (DataBt.sPhoneState) {
                                    case 3:
                                        CanCommands.BusSender.sendKey(26, 0);
                                        CanCommands.BusSender.sendKey(26, 1);
                                        break;
                                    case 4:
                                        CanCommands.BusSender.sendKey(18, 0);
                                        CanCommands.BusSender.sendKey(18, 1);
                                        break;
                                    case 5:
                                        CanCommands.BusSender.sendKey(26, 0);
                                        CanCommands.BusSender.sendKey(26, 1);
                                        break;
                                    default:
                                        CanCommands.BusSender.sendKey(12, 0);
                                        CanCommands.BusSender.sendKey(12, 1);
                                        break;
                                }
                            }
                            break;
                        default:
                            // Other codes send only the press (0) when pressed and only the
                            // release (1) when let go. The release uses the row saved at press
                            // time, so it can send a key id even when the release frame's own code
                            // matches no row.
                            int pressState = pressed&0xff;
                            if(pressState == 1) {
                                if ((i < codeTableA.length)) {
                                    CanCommands.BusSender.sendKey(codeTableA[i][1], 0);
                                }
                            } else if (pressState == 0) {
                                // 255 marks that no key is held
                                if (tableIndex < codeTableA.length && tableIndex != 255)
                                    CanCommands.BusSender.sendKey(codeTableA[tableIndex][1], 1);
                                // Reset after every release, so a second release with no press in
                                // between sends nothing.
                                tableIndex=255;
                            }
                            break;
                    }
                }
                break;
            case 2:
                int d0 = data[2 + offset] & 255;
                int d1 = data[3 + offset] & 255;
                // Payload bytes 4 then 1 open the page through JumpPage.canbus(). This happens
                // before, and regardless of, the CanBusState.isEnabled() check.
                if (d1 == 1 && d0 == 4) {
                    JumpPage.canbus();
                }
                if (CanBusState.isEnabled()) {
                    byte code = data[2 + offset];
                    byte pressed = data[3 + offset];
                    // No bit is forced here, so the lower-numbered codeTableA rows, such as 1 to
                    // 85, can match, as can 129 to 135 for high code bytes.
                    lastCode = code & 255;
                    int i = 0;
                    for (i = 0; i < codeTableA.length; i++) {
                        if(lastCode == codeTableA[i][0]) {
                            if(lastCode!=0)
                                tableIndex = i;
                            break;
                        }
                    }
                    // Any non-zero press byte counts as pressed here, whereas frame 1 acts only on
                    // exactly 1.
                    if ((pressed&0xff) != 0) {
                        if ((i < codeTableA.length)) {
                            CanCommands.BusSender.sendKey(codeTableA[i][1], 0);
                        }
                    } else {
                        // The release uses the row saved by the last matching press. tableIndex is
                        // not reset in this frame, so it keeps that row after the release.
                        if (i <= codeTableA.length && tableIndex < codeTableA.length) {
                            CanCommands.BusSender.sendKey(codeTableA[tableIndex][1], 1);
                        }
                    }
                }
                break;
            case 3:
                byte flags = data[2 + offset];
                byte modeByte = data[3 + offset];
                byte leftTemp = data[4 + offset];
                byte rightTemp = data[5 + offset];
                byte nibbles = data[6 + offset];
                // Java byte shifts sign-extend, so the & 1 mask is what keeps each extracted bit 0
                // or 1 even when flags is negative.
                int bit7 = (flags >> 7) & 1;
                int bit6 = (flags >> 6) & 1;
                // Param 12 gets the inverse of bit 5: a clear bit sends 1 and a set bit sends 0.
                int bit5Inverted = ((flags >> 5) & 1) == 0 ? 1 : 0;
                int bit4 = (flags >> 4) & 1;
                int bit3 = (flags >> 3) & 1;
                int modeBit6 = (modeByte >> 6) & 1;
                int modeBit5 = (modeByte >> 5) & 1;
                int low3 = (flags >> 0) & 7;
                CanbusFactory.sendParam(10, bit7);
                CanbusFactory.sendParam(11, bit6);
                CanbusFactory.sendParam(12, bit5Inverted);
                CanbusFactory.sendParam(16, bit4);
                CanbusFactory.sendParam(54, bit3);
                // Bit 4 of the mode byte decides param 21. When clear, it gets bits 0 to 2 of the
                // flags byte (0 to 7); when set, it gets 8, a value the 3-bit field cannot
                // produce.
                if (((modeByte >> 4) & 1) == 0) {
                    CanbusFactory.sendParam(21, low3);
                } else if (((modeByte >> 4) & 1) == 1) {
                    CanbusFactory.sendParam(21, 8);
                }
                CanbusFactory.sendParam(52, modeBit6);
                CanbusFactory.sendParam(62, modeBit5);
                int kind = (modeByte&0xff) & 15;
                boolean bval = true;
                boolean param20 = false;
                boolean param49 = false;
                boolean param15 = false;
                boolean param18 = false;
                boolean param19 = false;
                // The low nibble of the mode byte selects which of params 49, 15, 18, 19 and 20
                // are set. For example, kind 6 sets 18 and 19 and clears the other three. Kind 0,
                // and any kind above 9, sends 0 to all five.
                switch (kind) {
                    case 1:
                        param49 = true;
                        break;
                    case 2:
                        param15 = true;
                        break;
                    case 3:
                        param20 = true;
                        break;
                    case 4:
                        param19 = param20 = true;
                        break;
                    case 5:
                        param19 = true;
                        break;
                    case 6:
                        param18 = param19 = true;
                        break;
                    case 7:
                        param18 = true;
                        break;
                    case 8:
                        param20 = param18 = true;
                        break;
                    case 9:
                        param18 = param19 = param20 = bval;
                        break;
                }

                CanbusFactory.sendParam(49, param49 ? 1 : 0);
                CanbusFactory.sendParam(15, param15 ? 1 : 0);
                CanbusFactory.sendParam(18, param18 ? 1 : 0);
                CanbusFactory.sendParam(19, param19 ? 1 : 0);
                CanbusFactory.sendParam(20, param20 ? 1 : 0);

                // When the system property is true, the left and right source bytes are swapped
                // before decoding.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = data[5 + offset];
                    rightTemp = data[4 + offset];
                }
                // The byte is read unsigned. 0 and 29 to 34 send fixed values, and 255 leaves
                // param 27 unchanged.
                switch (leftTemp&0xff) {
                    case 0:
                        CanbusFactory.sendParam(27, 0);
                        break;
                    case 29:
                        CanbusFactory.sendParam(27, 160);
                        break;
                    case 30:
                        CanbusFactory.sendParam(27, 30);
                        break;
                    case 31:
                        CanbusFactory.sendParam(27, 165);
                        break;
                    case 32:
                        CanbusFactory.sendParam(27, 150);
                        break;
                    case 33:
                        CanbusFactory.sendParam(27, 155);
                        break;
                    case 34:
                        CanbusFactory.sendParam(27, 310);
                        break;
                    case 255:
                        break;
                    default:
                        // leftTemp is a signed byte, so values 128 to 254 are negative and, like
                        // 35 to 127, send nothing. In the range 1 to 28 the param is raw * 5 +
                        // 165, so 10 gives 215.
                        if (leftTemp < 1 || leftTemp > 28) {
                        } else {
                            CanbusFactory.sendParam(27, (leftTemp * 5) + 165);
                        }
                }
                // Same mapping as the left side, applied to param 28.
                switch (rightTemp&0xff) {
                    case 0:
                        CanbusFactory.sendParam(28, 0);
                        break;
                    case 29:
                        CanbusFactory.sendParam(28, 160);
                        break;
                    case 30:
                        CanbusFactory.sendParam(28, 30);
                        break;
                    case 31:
                        CanbusFactory.sendParam(28, 165);
                        break;
                    case 32:
                        CanbusFactory.sendParam(28, 150);
                        break;
                    case 33:
                        CanbusFactory.sendParam(28, 155);
                        break;
                    case 34:
                        CanbusFactory.sendParam(28, 310);
                        break;
                    case 255:
                        break;
                    default:
                        if (rightTemp < 1 || rightTemp > 28) {
                        } else {
                            CanbusFactory.sendParam(28, (rightTemp * 5) + 165);
                        }
                }
                // Byte 6 carries two 4-bit values: the high nibble goes to param 29 and the low
                // nibble to param 30.
                CanbusFactory.sendParam(29, (nibbles >> 4) & 15);
                CanbusFactory.sendParam(30, nibbles & 15);

                if (CanBusState.isEnabled()) {
                    // Signed offset around 1000, in steps of 10
                    int boundary = data[7 + offset];
                    if ((boundary & 128) > 0) {
                        // This recovers the magnitude of a negative two's-complement byte. For
                        // 0xFB (251): 251 - 1 = 250, inverted within 8 bits gives 5, and 1000 - 5
                        // * 10 gives 950. 0x80 gives 128, so the result is -280.
                        boundary = (~((boundary & 255) - 1)) & 255;
                        boundary = 1000 - (boundary * 10);
                    } else {
                        // A non-negative byte scales directly: 0x05 gives 1000 + 50 = 1050.
                        boundary = 1000 + ((boundary & 255) * 10);
                    }
                    HandlerMain.tempOut(boundary);
                }
                // Param 13 is sent whether or not the bus is enabled, after the temperature block.
                CanbusFactory.sendParam(13, ((data[8 + offset] >> 0) & 1));
                break;
            case 5:
                byte frame5Byte1 = data[2 + offset];
                byte frame5Byte2 = data[3 + offset];
                // Two-bit fields are masked with 3, and single bits with 1.
                int param97 = (frame5Byte1 >> 6) & 3;
                int param98 = (frame5Byte1 >> 4) & 3;
                int param99 = (frame5Byte1 >> 2) & 3;
                int param100 = (frame5Byte1 >> 1) & 1;
                int param101 = (frame5Byte1 >> 0) & 1;
                int param102 = (frame5Byte2 >> 3) & 1;
                int param103 = (frame5Byte2 >> 0) & 3;
                CanbusFactory.sendParam(97, param97);
                CanbusFactory.sendParam(98, param98);
                CanbusFactory.sendParam(99, param99);
                CanbusFactory.sendParam(100, param100);
                CanbusFactory.sendParam(101, param101);
                CanbusFactory.sendParam(102, param102);
                CanbusFactory.sendParam(103, param103);
                break;
            case 6:
                byte frame6Byte1 = data[2 + offset];
                byte frame6Byte2 = data[3 + offset];
                // Frame 6 splits its two bytes into eleven fields for params 104 to 114. The 2-bit
                // fields read bits 5 to 6 and 1 to 2.
                int param104 = (frame6Byte1 >> 7) & 1;
                int param105 = (frame6Byte1 >> 5) & 3;
                int param106 = (frame6Byte1 >> 4) & 1;
                int param107 = (frame6Byte1 >> 3) & 1;
                int param108 = (frame6Byte1 >> 1) & 3;
                int param109 = (frame6Byte1 >> 0) & 1;
                int param110 = (frame6Byte2 >> 7) & 1;
                int param111 = (frame6Byte2 >> 5) & 3;
                int param112 = (frame6Byte2 >> 4) & 1;
                int param113 = (frame6Byte2 >> 3) & 1;
                int param114 = frame6Byte2 & 1;
                CanbusFactory.sendParam(104, param104);
                CanbusFactory.sendParam(105, param105);
                CanbusFactory.sendParam(106, param106);
                CanbusFactory.sendParam(107, param107);
                CanbusFactory.sendParam(108, param108);
                CanbusFactory.sendParam(109, param109);
                CanbusFactory.sendParam(110, param110);
                CanbusFactory.sendParam(111, param111);
                CanbusFactory.sendParam(112, param112);
                CanbusFactory.sendParam(113, param113);
                CanbusFactory.sendParam(114, param114);
                break;
            case 8:
                // Everything after the two leading bytes counts as phone digits.
                decodePhoneNumber(data, 2 + offset, length - 2);
                break;
            case 9:
                // The handler runs only when DataCanbus.sExistSync is non-zero. It receives the
                // payload byte signed, so values above 127 arrive negative.
                if (DataCanbus.sExistSync != 0) {
                    handleOnStarState(data[2 + offset]);
                    break;
                }
                break;
            case 10:
                byte frame10Byte1 = data[2 + offset];
                byte frame10Byte2 = data[3 + offset];
                byte frame10Byte3 = data[4 + offset];
                int param117 = (frame10Byte1 >> 7) & 1;
                int param118 = (frame10Byte1 >> 6) & 1;
                int param119 = (frame10Byte1 >> 5) & 1;
                int param120 = (frame10Byte1 >> 4) & 1;
                int param121 = (frame10Byte2 >> 4) & 1;
                int param128 = (frame10Byte3 >> 4) & 1;
                // Bits 6 and 7 of the second byte form param 185, while bit 6 alone also goes to
                // param 125.
                int param185 = (frame10Byte2 >> 6) & 3;
                int param126 = (frame10Byte3 >> 1) & 1;
                int param122 = (frame10Byte1 >> 2) & 1;
                int param123 = (frame10Byte1 >> 0) & 3;
                int param124 = (frame10Byte2 >> 7) & 1;
                int param125 = (frame10Byte2 >> 6) & 1;
                int param129 = (frame10Byte3 >> 5) & 1;
                CanbusFactory.sendParam(117, param117);
                CanbusFactory.sendParam(118, param118);
                CanbusFactory.sendParam(119, param119);
                CanbusFactory.sendParam(120, param120);
                // Params 121 and 185 are sent in array form. The value of 121 is sent again as a
                // plain int to param 127.
                CanbusFactory.sendParam(121, new int[]{param121});
                CanbusFactory.sendParam(128, param128);
                CanbusFactory.sendParam(185, new int[]{param185});
                CanbusFactory.sendParam(126, param126);
                CanbusFactory.sendParam(122, param122);
                CanbusFactory.sendParam(123, param123);
                CanbusFactory.sendParam(124, param124);
                CanbusFactory.sendParam(125, param125);
                CanbusFactory.sendParam(127, param121);
                CanbusFactory.sendParam(129, param129);
                break;
            case 11:
                // Big-endian 16-bit value divided by 16 in integer math. For example, bytes 0x03
                // 0x20 give 800, which becomes 50.
                int air = (((data[2 + offset] & 255) << 8) | (data[3 + offset] & 255)) / 16;
                CanbusFactory.sendParam(130, air);
                break;
            case 13:
                // The byte is passed signed, so raw values above 127 arrive negative.
                CanbusFactory.sendParam(131, data[2 + offset]);
                break;
            case 26:
                byte group = data[2 + offset];
                byte bits = data[3 + offset];
                // The group byte selects which params the bit byte updates, one bit per param
                // starting at bit 0. Groups other than 0 to 5 update nothing.
                switch (group & 255) {
                    case 0:
                        CanbusFactory.sendParam(154, bits & 1);
                        CanbusFactory.sendParam(155, (bits >> 1) & 1);
                        CanbusFactory.sendParam(156, (bits >> 2) & 1);
                        CanbusFactory.sendParam(157, (bits >> 3) & 1);
                        CanbusFactory.sendParam(158, (bits >> 4) & 1);
                        CanbusFactory.sendParam(159, (bits >> 5) & 1);
                        CanbusFactory.sendParam(160, (bits >> 6) & 1);
                        CanbusFactory.sendParam(161, (bits >> 7) & 1);
                        break;
                    case 1:
                        CanbusFactory.sendParam(162, bits & 1);
                        CanbusFactory.sendParam(163, (bits >> 1) & 1);
                        CanbusFactory.sendParam(186, (bits >> 2) & 1);
                        break;
                    case 2:
                        CanbusFactory.sendParam(164, bits & 1);
                        CanbusFactory.sendParam(165, (bits >> 1) & 1);
                        CanbusFactory.sendParam(166, (bits >> 2) & 1);
                        CanbusFactory.sendParam(167, (bits >> 3) & 1);
                        CanbusFactory.sendParam(168, (bits >> 4) & 1);
                        CanbusFactory.sendParam(169, (bits >> 5) & 1);
                        CanbusFactory.sendParam(170, (bits >> 6) & 1);
                        break;
                    case 3:
                        CanbusFactory.sendParam(171, bits & 1);
                        CanbusFactory.sendParam(172, (bits >> 1) & 1);
                        break;
                    case 4:
                        CanbusFactory.sendParam(173, bits & 1);
                        CanbusFactory.sendParam(174, (bits >> 1) & 1);
                        CanbusFactory.sendParam(175, (bits >> 2) & 1);
                        // In group 4, bit 3 writes param 172, the same id group 3 writes from bit
                        // 1, so the last of those frames decides 172.
                        CanbusFactory.sendParam(172, (bits >> 3) & 1);
                        break;
                    case 5:
                        CanbusFactory.sendParam(177, bits & 1);
                        CanbusFactory.sendParam(178, (bits >> 1) & 1);
                        CanbusFactory.sendParam(179, (bits >> 2) & 1);
                        CanbusFactory.sendParam(180, (bits >> 3) & 1);
                        CanbusFactory.sendParam(181, (bits >> 4) & 1);
                        CanbusFactory.sendParam(182, (bits >> 5) & 1);
                        CanbusFactory.sendParam(183, (bits >> 6) & 1);
                        break;
                }
                break;
            case 34:
                if (CanBusState.isEnabled()) {
                    // Rear radar: four bytes, left to right, each scaled through convertLevel.
                    // Frame 35 does the same for the front sensors.
                    HandlerMain.radarRl(convertLevel(data[2 + offset] & 255));
                    HandlerMain.radarRml(convertLevel(data[3 + offset] & 255));
                    HandlerMain.radarRmr(convertLevel(data[4 + offset] & 255));
                    HandlerMain.radarRr(convertLevel(data[5 + offset] & 255));
                    break;
                }
                break;
            case 35:
                if (CanBusState.isEnabled()) {
                    HandlerMain.radarFl(convertLevel(data[2 + offset] & 255));
                    HandlerMain.radarFml(convertLevel(data[3 + offset] & 255));
                    HandlerMain.radarFmr(convertLevel(data[4 + offset] & 255));
                    HandlerMain.radarFr(convertLevel(data[5 + offset] & 255));
                    break;
                }
                break;
            case 36:
                byte driveStatus = data[2 + offset];
                // When reverseFlag is non-zero, bits 7 and 6 trade places between params 2 and 1.
                // Bits 5, 4 and 3 always go to the same params.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, (driveStatus >> 7) & 1);
                    CanbusFactory.sendParam(1, (driveStatus >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(2, (driveStatus >> 6) & 1);
                    CanbusFactory.sendParam(1, (driveStatus >> 7) & 1);
                }
                CanbusFactory.sendParam(4, (driveStatus >> 5) & 1);
                CanbusFactory.sendParam(3, (driveStatus >> 4) & 1);
                CanbusFactory.sendParam(5, (driveStatus >> 3) & 1);
                break;
            case 38:
                // Dropped once frame 125 subtype 8 has supplied an angle, so the two sources never
                // alternate. The two bytes and 7700 are passed to the shared signed 16-bit
                // converter.
                if (!this.suppressKeyEvents) {
                    CanbusFactory.sendSteerAngleSigned16(data[2 + offset], data[3 + offset], false, 7700);
                }
                break;
            case 49:
                byte frame49Byte1 = data[3 + offset];
                byte frame49Byte2 = data[4 + offset];
                byte frame49Byte3 = data[6 + offset];
                byte frame49Byte4 = data[7 + offset];
                byte frame49Byte5 = data[8 + offset];
                byte frame49Byte6 = data[9 + offset];
                CanbusFactory.sendParam(132, frame49Byte1 & 255);
                // A sign-and-magnitude byte: bit 7 set turns low bits of 5 (0x85) into 255 - 5 =
                // 250. A clear bit 7 passes the low 7 bits unchanged.
                int param133 = (frame49Byte2 >> 0) & Byte.MAX_VALUE;
                if (((frame49Byte2 >> 7) & 1) == 1) {
                    param133 = 255 - param133;
                }
                CanbusFactory.sendParam(133, param133);
                // Four bytes are combined big-endian into one int. A first byte of 128 or more
                // makes the result negative. Payload bytes at offset + 2 and offset + 5 are not
                // read in this frame.
                CanbusFactory.sendParam(134, ((frame49Byte3 & 255) << 24) | ((frame49Byte4 & 255) << 16) | ((frame49Byte5 & 255) << 8) | (frame49Byte6 & 255));
                break;
            case 50:
                byte frame50Byte1 = data[2 + offset];
                byte frame50Byte2 = data[3 + offset];
                byte frame50Byte3 = data[4 + offset];
                byte frame50Byte4 = data[5 + offset];
                byte frame50Byte5 = data[6 + offset];
                // The same 16-bit value goes out twice: in array form to param 135 and as a plain
                // int to param 1032.
                int combined = ((frame50Byte1 & 255) << 8) | (frame50Byte2 & 255);
                CanbusFactory.sendParam(135, new int[]{combined});
                CanbusFactory.sendParam(1032, combined);
                CanbusFactory.sendParam(136, ((frame50Byte3 & 255) << 8) | (frame50Byte4 & 255));
                CanbusFactory.sendParam(137, frame50Byte5 & 255);
                break;
            case 51:
                byte frame51Byte1 = data[2 + offset];
                byte frame51Byte2 = data[3 + offset];
                byte frame51Byte3 = data[4 + offset];
                byte frame51Byte4 = data[5 + offset];
                byte frame51Byte5 = data[6 + offset];
                byte frame51Byte6 = data[7 + offset];
                byte frame51Byte7 = data[8 + offset];
                byte frame51Byte8 = data[9 + offset];
                // The bytes at offset + 10 and offset + 11 are skipped. The last four bytes each
                // give three flag bits, 0 to 2, to params 142 to 153 in order.
                byte frame51Byte9 = data[12 + offset];
                byte frame51Byte10 = data[13 + offset];
                byte frame51Byte11 = data[14 + offset];
                byte frame51Byte12 = data[15 + offset];
                CanbusFactory.sendParam(138, ((frame51Byte1 & 255) << 8) | (frame51Byte2 & 255));
                CanbusFactory.sendParam(139, ((frame51Byte3 & 255) << 8) | (frame51Byte4 & 255));
                CanbusFactory.sendParam(140, ((frame51Byte5 & 255) << 8) | (frame51Byte6 & 255));
                CanbusFactory.sendParam(141, ((frame51Byte7 & 255) << 8) | (frame51Byte8 & 255));
                CanbusFactory.sendParam(142, (frame51Byte9 >> 0) & 1);
                CanbusFactory.sendParam(143, (frame51Byte9 >> 1) & 1);
                CanbusFactory.sendParam(144, (frame51Byte9 >> 2) & 1);
                CanbusFactory.sendParam(145, (frame51Byte10 >> 0) & 1);
                CanbusFactory.sendParam(146, (frame51Byte10 >> 1) & 1);
                CanbusFactory.sendParam(147, (frame51Byte10 >> 2) & 1);
                CanbusFactory.sendParam(148, (frame51Byte11 >> 0) & 1);
                CanbusFactory.sendParam(149, (frame51Byte11 >> 1) & 1);
                CanbusFactory.sendParam(150, (frame51Byte11 >> 2) & 1);
                CanbusFactory.sendParam(151, (frame51Byte12 >> 0) & 1);
                CanbusFactory.sendParam(152, (frame51Byte12 >> 1) & 1);
                CanbusFactory.sendParam(153, (frame51Byte12 >> 2) & 1);
                break;
            case 65:
                // The text runs from offset + 2 up to length - 2 bytes or the first zero byte, and
                // goes straight to widget slot 187. Frame 66 does the same for slot 188.
                String str = readString(data, 2 + offset, length - 2);
                ModuleCallbackList.update(CanBusState.widgetSlots, 187, str);
                break;
            case 66:
                str = readString(data, 2 + offset, length - 2);
                ModuleCallbackList.update(CanBusState.widgetSlots, 188, str);
                break;
            case 67:
                int track = (data[2 + offset] >> 7) & 1;
                CanbusFactory.sendParam(189, track);
                break;
            case 70:
                // leftTemp is reused here as scratch. Only the value 1 pushes {1} to slot 190, and
                // other values send nothing.
                leftTemp = data[2 + offset];
                if (leftTemp == 1) {
                    ModuleCallbackList.update(CanBusState.widgetSlots, 190, new int[]{1}, null, null);
                }
                break;
            case 125:
                int subType = data[2 + offset] & 255;
                switch (subType) {
                    case 1:
                        int lightBit3 = (data[3 + offset] >> 3) & 1;
                        int lightBit4 = (data[3 + offset] >> 4) & 1;
                        // The system property selects which of the two Type1Xp1Data calls receives
                        // bits 3 and 4 of the next byte.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            Type1Xp1Data.CanbusRightAndLeft360View(lightBit3, lightBit4, 0);
                            break;
                        } else {
                            Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(lightBit3, lightBit4, 0);
                            break;
                        }
                    case 3:
                        int low = data[3 + offset] & 255;
                        int value = data[4 + offset] & 255;
                        // Little-endian 16-bit value divided by 100 in integer math. For example,
                        // bytes 0x10 0x27 give 10000, which becomes 100. The value goes to param
                        // 1031 and to slot 1049 as {1, value}.
                        value = 256 * value | low;
                        value /= 100;
                        CanbusFactory.sendParam(1031, value);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, value}, null, null);
                        break;
                    case 8:
                        byte angleFirst = data[3 + offset];
                        byte angleSecond = data[4 + offset];
                        CanbusFactory.sendSteerAngleSigned16(angleFirst, angleSecond, true, 540);
                        // After the first angle from this subtype, frame 38 angles are ignored for
                        // the rest of the run.
                        this.suppressKeyEvents = true;
                        break;
                }
                break;
        }
        // Reached after every frame type, including unmatched ones.
        super.parseFrame(data, offset, length);
    }
}
