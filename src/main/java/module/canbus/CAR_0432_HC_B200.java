/*
 * Turns frames from the CAN box into key events, radar levels, climate and door params, steering
 * angle and wheel buttons, and keeps a few timers in step with sound and main events. parseFrame
 * dispatches on the first byte of each frame. Key frames pair each press with the next release
 * through selectedIndex, while longPressTask counts a held key up to five runs through pressCount.
 * Volume and mute events drive level from 4 down to 0 through levelUpTask and levelDownTask, and
 * resetTask sends the full status only once level is back at 0. onInit attaches every listener and
 * periodic task, and onRelease detaches them.
 */
package module.canbus;

import app.canbus.*;

import android.os.SystemProperties;
import module.sound.EventSound;
import module.main.DataMain;
import module.main.HandlerMain;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import module.main.EventMain;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;
import util.JumpPage;
import util.ModuleCallbackList;

public class CAR_0432_HC_B200 extends BaseModule {
    /**
     * Unsigned code from byte 2 of the last key frame. A value of 0 is read as a release, and any
     * other value as a press or a held key.
     */
    public int CanKey = 0;
    /**
     * Row of KeyCanKeyTable saved at the last matching press. The release frame carries code 0, so
     * this saved row is what names the key to release. A value of 255 means no press is pending.
     */
    public int selectedIndex = 255;

    /**
     * Rows of incoming code and local key, searched from the top, so the first match wins. Several
     * codes share a local key: 0x27, 0x2A and 0x50 all give 18. The rows for 0x12 and 0x13 (18 and
     * 19) only feed selectedIndex, because parseFrame handles those two codes directly.
     */
    public int[][] KeyCanKeyTable = {
        {0x12, 3}, {0x13, 4}, {0x14, 7}, {0x15, 8},
        {0x16, 12}, {0x17, 13}, {0x21, 0}, {0x22, 1},
        {0x23, 5}, {0x24, 6}, {0x25, 2}, {0x26, 26},
        {0x27, 18}, {0x28, 12}, {0x29, 24}, {0x2A, 18},
        {0x2B, 38}, {0x2C, 3}, {0x2D, 4}, {0x50, 18},
        {0x51, 26}
    };

    public int pendingState = 0;
    public int cachedState = 0;
    public int storedState = 0;
    public int savedState = 0;

    /**
     * Runs on app id, ACC on, track and play-time events, and is also started as a timer in
     * onInit. Status is therefore refreshed both on each change and by the timer, but only while
     * level is 0.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            // The full status goes out only while level is 0, that is, not during the countdown
            // started by levelUpTask.
            if (level == 0) {
                CommandPackets.sendFullStatus();
            }
        }
    };

    /**
     * Stays 0 while idle. levelUpTask raises it to 4 and levelDownTask lowers it by one per timer
     * run, so it always stays within 0..4.
     */
    public int level = 0;
    /**
     * Registered for volume-source and mute-source events in onInit. Example: with level at 2, a
     * volume change sets it to 4, restarts levelDownTask and sends the digits. With level already
     * at 4, only the digits go out again and the running countdown is left alone.
     */
    public Runnable levelUpTask = new Runnable() {
        @Override
        public void run() {
            // Any level change resets level to 4 and restarts the countdown timer. The digits are
            // sent on every call, since level is above 0 after this.
            if (level != 4) {
                level = 4;
                CanbusKeys.stopTimer(levelDownTask);
                CanbusKeys.startTimer(levelDownTask);
            }
            if (level > 0) {
                CommandPackets.sendLevelDigits();
            }
        }
    };

    /**
     * Started only by levelUpTask, and it stops itself once level reaches 0. While it is counting
     * down, resetTask sends nothing.
     */
    public Runnable levelDownTask = new Runnable() {
        @Override
        public void run() {
            // Each timer run lowers level by one. When it reaches 0, a zeroed 7-byte frame goes
            // out and the timer stops, so this happens on the fourth run after the last change.
            if (level > 0) {
                level--;
            }
            if (level == 0) {
                ToolkitDev.writeMcu(
                    227,
                    132,
                    7,
                    0, 0, 0, 0, 0, 0, 0
                );
                CanbusKeys.stopTimer(levelDownTask);
            }
        }
    };

    /**
     * Runs on every EQ mode event registered in onInit and re-sends the display name through
     * CommandPackets.
     */
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            CommandPackets.sendDisplayName();
        }
    };

    /**
     * Added as a periodic task in onInit and removed in onRelease. Nothing records that the frame
     * was sent, so it goes out again on every periodic run while the condition holds.
     */
    public Runnable cameraCheckTask = new Runnable() {
        @Override
        public void run() {
            // The frame is sent when the named package is on top or the property is true.
            if (JumpPage.isAppTop("com.valdetra.fourcamera2") ||
                SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                ToolkitDev.writeMcu(227, 144, 2, 36, 0);
            }
        }
    };

    /**
     * A value of 0 means no long press is running. parseFrame starts a press only while this is 0,
     * so extra press frames that arrive while a key is held send nothing more.
     */
    public byte pressCount = 0;
    /**
     * Started as a repeat by parseFrame on a fresh press. It is stopped either here, after enough
     * runs, or by the release frame, which also clears pressCount.
     */
    public Runnable longPressTask = new Runnable() {
        @Override
        public void run() {
            // parseFrame sets the count to 1 before starting the repeat. The fifth run pushes it
            // past 5, which stops the repeat and clears the count for the next press.
            pressCount++;
            if (pressCount > 5) {
                CanbusKeys.stopRepeat(longPressTask);
                pressCount = 0;
            }
        }
    };

    /**
     * Sets the settings flags before anything is registered. It then attaches the ACC-on repeat
     * start, the status timer, the volume and mute listeners, the status events, the EQ listener
     * and the periodic camera check.
     */
    @Override
    public void onInit() {
        this.settings.featureEnabled = 1;
        this.settings.uiEnabled = 1;
        this.settings.extendedEnabled = 1;
        this.settings.packageNames = null;
        this.settings.reportEnabled = 1;

        // Every callback registered here is removed in onRelease. resetTask is also started as a
        // timer and stopped there.
        EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);
        CanbusKeys.startTimer(this.resetTask);
        EventSound.NE_VOL_SRC.addNotify(this.levelUpTask, 1);
        EventSound.NE_MUTE_SRC.addNotify(this.levelUpTask, 1);

        // Event listeners
        EventMain.NE_APP_ID.addNotify(this.resetTask, 1);
        EventMain.NE_ACC_ON.addNotify(this.resetTask, 1);
        EventMain.NE_PLAY_TRACK.addNotify(this.resetTask, 1);
        EventMain.NE_APP_ID.addNotify(this.resetTask, 1);
        EventMain.NE_PLAY_TIME.addNotify(this.resetTask, 1);
        EventSound.NE_EQ_MODE.addNotify(this.pollTask, 1);

        CanbusFactory.addPeriodicTask(this.cameraCheckTask);
    }

    /**
     * Detaches the same groups that onInit attached. Besides removing the ACC-on hook for
     * repeatStartTask, it also stops CommandPackets.repeatTask as a timer.
     */
    @Override
    public void onRelease() {
        EventSound.NE_VOL_SRC.removeNotify(this.levelUpTask);
        EventSound.NE_MUTE_SRC.removeNotify(this.levelUpTask);

        EventMain.NE_APP_ID.removeNotify(this.resetTask);
        EventMain.NE_ACC_ON.removeNotify(this.resetTask);
        EventMain.NE_PLAY_TRACK.removeNotify(this.resetTask);
        EventMain.NE_APP_ID.removeNotify(this.resetTask);
        EventMain.NE_PLAY_TIME.removeNotify(this.resetTask);
        EventSound.NE_EQ_MODE.removeNotify(this.pollTask);
        
        EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
        CanbusKeys.stopTimer(this.resetTask);
        CanbusKeys.stopTimer(CommandPackets.repeatTask);

        CanbusFactory.removePeriodicTask(this.cameraCheckTask);
    }

    @Override
    public void cmd(int type, int[] intValues, float[] floatValues, String[] strValues) {
        // Empty
    }

    /**
     * The byte at offset is the frame type, and the payload starts at offset + 2. The byte at
     * offset + 1 is never read. Types that are not listed end in the default return.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // button stays 0 unless frame 103 carries state 3.
        int button = 0;
        switch (data[offset]) {
            case 1:
                // Key frames are dropped entirely while CanBusState.isEnabled() is false, and
                // CanKey and selectedIndex are left untouched.
                if (CanBusState.isEnabled()) {
                    this.CanKey = data[offset + 2] & 255;
                    // matchIndex starts at length to mean "no row matched". A nonzero match is
                    // remembered in selectedIndex for the release.
                    int matchIndex = this.KeyCanKeyTable.length;
                    for (int i = 0; i < this.KeyCanKeyTable.length; i++) {
                        if (this.CanKey == this.KeyCanKeyTable[i][0]) {
                            matchIndex = i;
                            if (this.CanKey != 0) {
                                this.selectedIndex = i;
                            }
                            break;
                        }
                    }
                    switch (this.CanKey) {
                        // Codes 18 and 19 send press and release together, unless lockState is 16.
                        // Their table rows only update selectedIndex.
                        case 18:
                            // The table lookup has already stored the row for these codes. A later
                            // release frame therefore sends one more release of key 3 or 4 through
                            // the default path.
                            if (CanBusState.lockState != 16) {
                                CanbusKeys.sendKey(3, 0);
                                CanbusKeys.sendKey(3, 1);
                                return;
                            }
                            return;
                        case 19:
                            if (CanBusState.lockState != 16) {
                                CanbusKeys.sendKey(4, 0);
                                CanbusKeys.sendKey(4, 1);
                                return;
                            }
                            return;
                        default:
                            if (this.CanKey == 0) {
                                // 255 marks "nothing held", so a second release in a row sends no
                                // key. selectedIndex starts at 255, so a release before any press
                                // sends nothing.
                                if (this.selectedIndex < this.KeyCanKeyTable.length && this.selectedIndex != 255) {
                                    CanbusKeys.sendKey(this.KeyCanKeyTable[this.selectedIndex][1], 1);
                                    CanbusKeys.stopRepeat(this.longPressTask);
                                    this.pressCount = 0;
                                }
                                this.selectedIndex = 255;
                                return;
                            } else if (matchIndex < this.KeyCanKeyTable.length && this.pressCount == 0) {
                                this.pressCount = (byte)(this.pressCount + 1);
                                CanbusKeys.sendKey(this.KeyCanKeyTable[matchIndex][1], 0);
                                CanbusKeys.startRepeat(this.longPressTask);
                                return;
                            } else if (matchIndex < this.KeyCanKeyTable.length) {
                                return;
                            } else {
                                return;
                            }
                    }
                }
                break;
            case 4:
                // Rear sensors: bytes 2 to 5 give left, middle-left, middle-right and right, and
                // each is passed through CommandPackets.encodeSensor.
                HandlerMain.radarRl(CommandPackets.encodeSensor(data[offset + 2] & 255));
                HandlerMain.radarRml(CommandPackets.encodeSensor(data[offset + 3] & 255));
                HandlerMain.radarRmr(CommandPackets.encodeSensor(data[offset + 4] & 255));
                HandlerMain.radarRr(CommandPackets.encodeSensor(data[offset + 5] & 255));
                return;
            case 5:
                // Front sensor bytes as unsigned values. They are used here for the change test,
                // and the same bytes are read again below for the levels that are sent.
                int h1 = data[offset + 2] & 255;
                int h2 = data[offset + 3] & 255;
                int h3 = data[offset + 4] & 255;
                int h4 = data[offset + 5] & 255;
                // All four zero hides the radar. Any change from the previous frame while
                // DataMain.sHostBackcar is 0 shows it and restarts the countdown at 4. The last values
                // are stored afterwards, so the comparison always uses the previous frame.
                if (h1 == 0 && h2 == 0 && h3 == 0 && h4 == 0) {
                    HandlerMain.radar(0);
                } else if ((CommandPackets.RadarFl != h1 ||
                        CommandPackets.RadarFml != h2 ||
                        CommandPackets.RadarFmr != h3 ||
                        CommandPackets.RadarFr != h4) &&
                        DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    CommandPackets.radarnum = 4;
                    CanbusKeys.startTimer(CommandPackets.countdownTask);
                }
                CommandPackets.RadarFl = h1;
                CommandPackets.RadarFml = h2;
                CommandPackets.RadarFmr = h3;
                CommandPackets.RadarFr = h4;
                // The four front levels are sent on every type-5 frame, including when all four
                // are zero and the radar has just been hidden.
                HandlerMain.radarFl(CommandPackets.encodeSensor(data[offset + 2] & 255));
                HandlerMain.radarFml(CommandPackets.encodeSensor(data[offset + 3] & 255));
                HandlerMain.radarFmr(CommandPackets.encodeSensor(data[offset + 4] & 255));
                HandlerMain.radarFr(CommandPackets.encodeSensor(data[offset + 5] & 255));
                return;
            case 33:
                // These bytes are kept signed. Shifting a negative byte sign-extends it, but
                // masking with 1 or 15 still gives the intended bit or nibble, so the bit params
                // are correct.
                int a = data[offset + 2];
                int b = data[offset + 3];
                int c = data[offset + 4];
                int d = data[offset + 5];
                int e = data[offset + 6];
                // The bits of byte 2 go out from bit 7 down to params 10, 11, 12, 13, 16, 14, 42
                // and 65, so the param order does not follow the bit order. Byte 5 is never read.
                CanbusFactory.sendParam(10, (a >> 7) & 1);
                CanbusFactory.sendParam(11, (a >> 6) & 1);
                CanbusFactory.sendParam(12, (a >> 5) & 1);
                CanbusFactory.sendParam(13, (a >> 4) & 1);
                CanbusFactory.sendParam(16, (a >> 3) & 1);
                CanbusFactory.sendParam(14, (a >> 2) & 1);
                CanbusFactory.sendParam(42, (a >> 1) & 1);
                CanbusFactory.sendParam(65, (a >> 0) & 1);
                CanbusFactory.sendParam(18, (b >> 7) & 1);
                CanbusFactory.sendParam(19, (b >> 6) & 1);
                CanbusFactory.sendParam(20, (b >> 5) & 1);
                // The low nibble of byte 3 is sent as one value, 0..15. Only bit 7 of byte 6 is
                // used, for param 55.
                CanbusFactory.sendParam(21, b & 15);
                CanbusFactory.sendParam(55, (e >> 7) & 1);
                // When the property is true, c and d are swapped before either goes out.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    int temp = c;
                    c = d;
                    d = temp;
                }
                // c is a signed byte. 0xFF (-1) gives -3 and 0 gives -2. Anything outside 30..64,
                // including other negatives, gives -1. Otherwise c * 5 is sent, for example 40
                // gives 200.
                if (c != -1) {
                    if (c == 0) {
                        CanbusFactory.sendParam(27, -2);
                    } else if (c <= 29 || c >= 65) {
                        CanbusFactory.sendParam(27, -1);
                    } else {
                        CanbusFactory.sendParam(27, c * 5);
                    }
                } else {
                    CanbusFactory.sendParam(27, -3);
                }
                // Same rule as for c, applied to param 28. Every branch returns, which ends the
                // frame.
                if (d != -1) {
                    if (d == 0) {
                        CanbusFactory.sendParam(28, -2);
                        return;
                    } else if (d <= 29 || d >= 65) {
                        CanbusFactory.sendParam(28, -1);
                        return;
                    } else {
                        CanbusFactory.sendParam(28, d * 5);
                        return;
                    }
                } else {
                    CanbusFactory.sendParam(28, -3);
                    return;
                }
            case 34:
                // Bits 0 to 5 of byte 2 go to params 1, 2, 3, 4, 5 and 0 in that order.
                int e2 = data[offset + 2] & 255;
                // reverseFlag only changes the order in which params 1 and 2 go out. Their values
                // are the same in both branches.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, e2 >> 0 & 1);
                    CanbusFactory.sendParam(2, e2 >> 1 & 1);
                } else {
                    CanbusFactory.sendParam(2, e2 >> 1 & 1);
                    CanbusFactory.sendParam(1, e2 >> 0 & 1);
                }
                CanbusFactory.sendParam(3, e2 >> 2 & 1);
                CanbusFactory.sendParam(4, e2 >> 3 & 1);
                CanbusFactory.sendParam(5, e2 >> 4 & 1);
                CanbusFactory.sendParam(0, e2 >> 5 & 1);
                return;
            case 36:
                int steering = data[offset + 2] & 255;
                // Bytes 128 and above take the delta path with 128; lower bytes take the signed
                // path.
                if (steering >= 128) {
                    // Both paths get the raw signed byte rather than steering, so 0x90 arrives as
                    // -112 in the delta call.
                    CanbusFactory.sendSteerAngleDelta(data[offset + 2], 0, 128, true, 50);
                    return;
                } else {
                    CanbusFactory.sendSteerAngleSigned16(data[offset + 2], 0, false, 50);
                    return;
                }
            case 38:
                // Unsigned bytes 2 to 6. Byte 7 is read further down only for sources that are not
                // listed.
                int w1 = data[offset + 2] & 255;
                int w2 = data[offset + 3] & 255;
                int w3 = data[offset + 4] & 255;
                int w4 = data[offset + 5] & 255;
                int speedEnc = data[offset + 6] & 255;
                // Two big-endian 16-bit values: bytes 2-3 go to 98, bytes 4-5 to 99 and 1032. For
                // example, 0x00, 0x64 gives 100.
                CanbusFactory.sendParam(98, ((w1 << 8) | w2) & 65535);
                // Param 99 goes out as a one-element array, while 1032 gets the same value as a
                // plain int.
                int[] values = new int[1];
                values[0] = ((w3 << 8) | w4) & 65535;
                CanbusFactory.sendParam(99, values);
                CanbusFactory.sendParam(1032, ((w3 << 8) | w4) & 65535);
                // A nonzero byte maps to speedEnc * 5 + 600, for example 20 gives 700. 0 sends 0.
                if (speedEnc != 0) {
                    HandlerMain.tempOut((speedEnc * 5) + 600);
                } else {
                    HandlerMain.tempOut(0);
                }
                // For the listed sources, buttons come from frame 103. Other sources read bits 5
                // and 6 of byte 7 here.
                switch (CanBusState.lastSource) {
                    case 262576:
                    case 328112:
                    case 393648:
                    case 459184:
                    case 524720:
                    case 590256:
                    case 655792:
                    case 721328:
                    case 1049008:
                        break;
                    default:
                        // This byte is read signed, but bits 5 and 6 survive sign extension
                        // unchanged.
                        int btnState = data[offset + 7];
                        int forward = (btnState >> 5) & 1;
                        int back = (btnState >> 6) & 1;
                        CommandPackets.handleButtons(forward, back, 0);
                        return;
                }
                return;
            // For sources that are not listed, the inner switch matches nothing and control falls
            // into default, so the frame is ignored. Example: state 2 calls handleButtons(1, 0,
            // 0), and state 3 calls handleButtons(0, 0, 1).
            case 103:
                switch (CanBusState.lastSource) {
                    case 262576:
                    case 328112:
                    case 393648:
                    case 459184:
                    case 524720:
                    case 590256:
                    case 655792:
                    case 721328:
                    case 1049008:
                        // State 1 sets the second argument, 2 the first, and 3 the third.
                        int wheelState = data[offset + 2];
                        int wheelOne = wheelState == 1 ? 1 : 0;
                        int wheelTwo = wheelState == 2 ? 1 : 0;
                        if (wheelState == 3) {
                            button = 1;
                        }
                        CommandPackets.handleButtons(wheelTwo, wheelOne, button);
                        break;
                }
            default:
                return;
        }
    }

    @Override
    public ModuleObject get(int type, int[] intValues, float[] floatValues, String[] strValues) {
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int index, int mask) {
        // Only indexes 0..99 are answered, and other indexes get no reply.
        if (index >= 0 && index < 100) {
            ModuleCallbackList.update(callback, index, CanBusState.slotValues[index]);
        }
    }
}
