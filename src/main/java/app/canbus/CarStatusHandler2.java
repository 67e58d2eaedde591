/*
 * Decodes CAN frames from the vehicle into system key events and numbered parameters, and writes
 * status bytes back to the MCU under register 0xE3. parseFrame dispatches on the command byte at
 * frame[offset] and reads payload bytes from offset+2 onward. Key frames are looked up in keyMap,
 * and tapCount and activeIndex pair each press with its release. Tasks hooked to main and sound
 * events in onInit keep lampFlags and app-mode state in step with the MCU, mostly only while
 * sAppId is 13. register replays a cached value from CanBusState.slotValues to a new callback.
 */
package app.canbus;

import module.main.DataMain;
import module.main.EventMain;

import dev.ToolkitDev;
import android.os.SystemProperties;
import util.JumpPage;
import util.ModuleCallbackList;
import app.canbus2.BusSender;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.CanbusState;
import module.sound.EventSound;
import module.sound.DataSound;
import module.canbus.analysis.HandlerAnalysis;
import module.bt.DataBt;

public class CarStatusHandler2 extends BaseModule {

    /**
     * cmdType is the unsigned key code of the latest key frame; activeIndex is the keyMap row of
     * the last mapped key seen, and 255 means no press is waiting for its release.
     */
    public int cmdType = 0x00, activeIndex = 255;
    // CAN key code -> system key code
    public int[][] keyMap = new int[][]{
            {1, 0x07}, {2, 0x08}, {3, 0x04}, {4, 0x03},
            {7, 0x02}, {8, 0x0d}, {9, 0x12}, {10, 0x1a}
    };

    /**
     * Last low nibble of frame 0x03, kept so param 98 and the mode key fire only when it changes.
     */
    public int stateCode = 0;

    /**
     * 0 means no press is outstanding; a mapped press sets it to 1, and further presses are
     * dropped until it returns to 0.
     */
    public byte tapCount = 0;

    /**
     * Runs on each tick after a press. From 1 it counts to 2, 3, 4, 5, 6, so on the fifth run it
     * unregisters itself and clears the count, and a held key can then send another press.
     */
    public Runnable tapTimeoutTask = new Runnable() {
        @Override
        public void run() {
            tapCount++;
            if (tapCount > 5) {
                HandlerAnalysis.remove1STick(CarStatusHandler2.this.tapTimeoutTask);
                tapCount = 0;
            }
        }
    };

    /**
     * Bit 0 mirrors navigation sound and bit 1 mirrors audio occupancy; the whole byte goes to MCU
     * register 0x84.
     */
    public int lampFlags = 0;

    public int statusValue = 0;
    /**
     * Static, so it is shared by every instance; starting at 255 makes the first app id
     * notification count as a change.
     */
    public static int lastMode = 255;

    /**
     * Mirrors sNaviSoundOn into bit 0 of lampFlags; values other than 0 and 1 change nothing.
     */
    public Runnable statusSyncTask = new Runnable() {
        @Override
        public void run() {
            statusValue = DataSound.sNaviSoundOn;

            if (DataMain.sAppId == 13) {
                switch (DataSound.sNaviSoundOn) {
                    case 0:
                        // Clears only bit 0, e.g. 0x03 becomes 0x02, so the audio bit is kept.
                        lampFlags &= 0xFE;
                        ToolkitDev.writeMcu(0xE3, 0x84, 1, lampFlags);
                        break;
                    case 1:
                        lampFlags |= 0x01;
                        ToolkitDev.writeMcu(0xE3, 0x84, 1, lampFlags);
                        break;
                }
            }
        }
    };

    public int lastValue = 0;
    /**
     * Skips repeats of the same occupancy value; lastValue is updated before the app check, so a
     * change seen while sAppId is not 13 is not sent later.
     */
    public Runnable valueSyncTask = new Runnable() {
        @Override
        public void run() {
            if (lastValue == DataMain.sVaAudioOccupeid) {
                return;
            }
            lastValue = DataMain.sVaAudioOccupeid;

            if (DataMain.sAppId == 13) {

                switch (DataMain.sVaAudioOccupeid) {
                    case 0:
                        // Clears only bit 1, e.g. 0x03 becomes 0x01.
                        lampFlags &= 0xFD;
                        ToolkitDev.writeMcu(0xE3, 0x84, 1, lampFlags);
                        break;
                    case 1:
                        lampFlags |= 0x02;
                        ToolkitDev.writeMcu(0xE3, 0x84, 1, lampFlags);
                        break;
                }
            }
        }
    };

    public Runnable cameraCheckTask = new Runnable() {
        @Override
        public void run() {
            // Sends 0x0F to 0xFF when the reverse flag is 1, the four-camera app is on top, or the
            // persisted property is true; otherwise it writes nothing.
            if (DataMain.sHostBackcar == 1 || JumpPage.isAppTop("com.valdetra.fourcamera2") || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                ToolkitDev.writeMcu(0xE3, 0xFF, 1, 0x0F);
            }
        }
    };
    /**
     * Ticks left in the ACC burst; while above 0, parseFrame holds back param 98.
     */
    public int countdown = 0;

    /**
     * Registers countdownTask and arms it with 8.
     */
    public Runnable startTimerTask = new Runnable() {
        @Override
        public void run() {
            HandlerAnalysis.add1STick(CarStatusHandler2.this.countdownTask);
            countdown = 8;
        }
    };

    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Pre-decrement gives seven writes (7 down to 1); the eighth run reaches 0 and
            // unregisters the task.
            if (--countdown > 0) {
                ToolkitDev.writeMcu(0xE3, 0x81, 1, DataMain.sAccOn);
                // Register 0x83 gets 2 only while ACC is on and the app is not 13.
                if (DataMain.sAccOn == 1 && DataMain.sAppId != 13) {
                    ToolkitDev.writeMcu(0xE3, 0x83, 1, 2);
                }
            } else {
                HandlerAnalysis.remove1STick(CarStatusHandler2.this.countdownTask);
                countdown = 0;
            }
        }
    };

    public Runnable modeWatchTask = new Runnable() {
        @Override
        public void run() {
            // Acts only on a real change; switching into app 13 records the mode without writing.
            if (lastMode != DataMain.sAppId) {
                if (DataMain.sAppId != 13) {
                    ToolkitDev.writeMcu(0xE3, 0x83, 1, 2);
                }
                CarStatusHandler2.lastMode = DataMain.sAppId;
            }
        }
    };

    @Override
    public void onInit() {
        // Hooks the event tasks; each one must be removed again in onRelease with the same object.
        EventMain.NE_ACC_ON.addNotify(CanCommands.CanbusState.repeatStartTask, 1);
        EventMain.NE_APP_ID.addNotify(modeWatchTask, 1);
        EventSound.NE_NAVI_SOUND_ON.addNotify(statusSyncTask, 1);
        EventMain.NE_AUDIO_OCCUPEID.addNotify(valueSyncTask, 1);
        // The camera check is queued rather than tied to an event, so it runs on the queue's
        // schedule.
        CanbusFactory.addToQueueH(cameraCheckTask);

        // Module settings are written in place on the inherited settings object.
        ModuleConfig settings = this.settings;
        settings.packages = new String[]{"com.valdetra.canbus"};
        settings.enabled = 1;
        settings.visible = 1;
        settings.autoStart = 1;
        settings.debugMode = 0;
        settings.keepAlive = 1;
    }

    @Override
    public void onRelease() {
        // Undoes the registrations made in onInit and also stops the repeat task that the ACC
        // notification may have started.
        CanbusFactory.removeFromQueueH(cameraCheckTask);
        EventMain.NE_ACC_ON.removeNotify(CanCommands.CanbusState.repeatStartTask);

        HandlerAnalysis.remove1STick(CanCommands.CanbusState.repeatTask);
        EventSound.NE_NAVI_SOUND_ON.removeNotify(statusSyncTask);
        EventMain.NE_AUDIO_OCCUPEID.removeNotify(valueSyncTask);
        EventMain.NE_APP_ID.removeNotify(modeWatchTask);
    }

    @Override
    public void cmd(int opType, int[] params, float[] floats, String[] strings) {
        // opType 0 needs two params (register 0x82) and opType 1 needs one (register 0x83); other
        // opTypes write nothing.
        switch (opType) {
            case 0:
                ToolkitDev.writeMcu(0xE3, 0x82, 2, params[0], params[1]);
                break;
            case 1:
                ToolkitDev.writeMcu(0xE3, 0x83, 1, params[0]);
                break;
        }
    }

    @Override
    public ModuleObject get(int modeId, int[] params, float[] floats, String[] strings) {
        // No query is served; every call returns null.
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Rejects any updateCode outside 0..0x93 before indexing slotValues; 0x93 is the highest param id
        // parseFrame writes.
        if (updateCode < 0 || updateCode >= 0x94) return;
        // Pushes the slot's current cached value to the new callback at once.
        ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int len) {
        // The command byte selects the decoder; frame[offset + 1] is never read, and len is used
        // only by the string commands.
        int cmd = frame[offset];
        switch (cmd) {
            case 0x01: {
                int b2 = frame[offset + 2];
                int b3 = frame[offset + 3];
                cmdType = 0xFF & b2;
                // found stays at keyMap.length when the code has no mapping, which the default
                // branch treats as unmapped.
                int i, found = keyMap.length;
                for (i = 0; i < keyMap.length; i++) {
                    if (cmdType == keyMap[i][0]) {
                        // keyMap holds no code 0, so every match sets activeIndex, release frames
                        // included.
                        if (cmdType != 0)
                            activeIndex = i;
                        found = i;  // 保存找到的索引
                        break;
                    }
                }

                switch (cmdType) {
                    // Codes 0x03, 0x04 and 0x0A act on press only and do not use keyMap's press
                    // and release pairing.
                    case 0x03:
                        if ((b3 & 0xFF) == 1) {
                            if (DataMain.sAppId == 13) {
                                // In app 13 the key goes to the MCU as a pressed then released
                                // pair on register 0x82.
                                ToolkitDev.writeMcu(0xE3, 0x82, 2, 0x03, 1);
                                ToolkitDev.writeMcu(0xE3, 0x82, 2, 0x03, 0);
                            } else {
                                // Second argument 0 is key down and 1 is key up, as the default
                                // branch shows, so this sends a full click.
                                CanCommands.BusSender.sendKey(4, 0);
                                CanCommands.BusSender.sendKey(4, 1);
                            }
                        }
                        break;
                    case 0x04:
                        if ((b3 & 0xFF) == 1) {
                            if (DataMain.sAppId == 13) {
                                ToolkitDev.writeMcu(0xE3, 0x82, 2, 0x04, 1);
                                ToolkitDev.writeMcu(0xE3, 0x82, 2, 0x04, 0);
                            } else {
                                CanCommands.BusSender.sendKey(3, 0);
                                CanCommands.BusSender.sendKey(3, 1);
                            }
                        }
                        break;
                    case 0x0A:
                        if ((b3 & 0xFF) == 1) {
                            int phone = DataBt.sPhoneState;
                            // Phone states 3, 4 and 5 send key 26; any other state sends key 6,
                            // and the inner break skips the second pair.
                            if (phone != 3 && phone != 4 && phone != 5) {
                                CanCommands.BusSender.sendKey(6, 0);
                                CanCommands.BusSender.sendKey(6, 1);
                                break;
                            }
                            CanCommands.BusSender.sendKey(26, 0);
                            CanCommands.BusSender.sendKey(26, 1);
                        }
                        break;
                    default: {
                        int state = 0xFF & b3;
                        if (state == 1) {
                            // Only the first press frame sends key down; later frames for a held
                            // key are dropped while tapCount is nonzero.
                            if (found < keyMap.length && tapCount == 0) {
                                tapCount++;
                                CanCommands.BusSender.sendKey(keyMap[found][1], 0);
                                HandlerAnalysis.add1STick(tapTimeoutTask);
                                return;
                            }
                            return;
                        }
                        if (state == 0) {
                            // Releases the key at activeIndex, not this frame's code. For example,
                            // key 7 maps to row 4, so the press sends 0x02 down and the release
                            // sends 0x02 up.
                            if (activeIndex < keyMap.length && activeIndex != 255) {
                                CanCommands.BusSender.sendKey(keyMap[activeIndex][1], 1);
                                HandlerAnalysis.remove1STick(tapTimeoutTask);
                                tapCount = 0;
                            }
                            // Resets after every release frame, so a second release sends nothing.
                            activeIndex = 255;
                            return;
                        }
                        break;
                    }
                }
                return;
            }
            case 0x02: {
                int b2 = frame[offset + 2];
                int b3 = frame[offset + 3];
                int valLeft = frame[offset + 4];
                int valRight = frame[offset + 5];

                // b2 is sign-extended from a byte, but masking with 1 after the shift still yields
                // the raw bit.
                CanbusFactory.sendParam(0x0a, (b2 >> 7) & 1);
                CanbusFactory.sendParam(0x0b, (b2 >> 6) & 1);
                CanbusFactory.sendParam(0x0d, (b2 >> 3) & 1);

                CanbusFactory.sendParam(0x12, (b3 >> 7) & 1);
                CanbusFactory.sendParam(0x13, (b3 >> 6) & 1);
                CanbusFactory.sendParam(0x14, (b3 >> 5) & 1);
                CanbusFactory.sendParam(0x15, b3 & 0xF);

                // The property swaps which byte feeds params 0x1b and 0x1c.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    valLeft = frame[offset + 5] & 0xFF;
                    valRight = frame[offset + 4] & 0xFF;
                }
                int magLeft = valLeft & 255;
                // A raw byte of 0x01 is sent as -2 and 0xFF (signed -1) as -3; other values go out
                // unsigned, e.g. 0x30 as 48.
                if (valLeft == 1) {
                    CanbusFactory.sendParam(0x1b, -2);
                } else if (valLeft == -1) {
                    CanbusFactory.sendParam(0x1b, -3);
                } else {
                    CanbusFactory.sendParam(0x1b, magLeft);
                }

                int magRight = valRight & 255;
                if (valRight == 1) {
                    CanbusFactory.sendParam(0x1c, -2);
                } else if (valRight == -1) {
                    CanbusFactory.sendParam(0x1c, -3);
                } else {
                    CanbusFactory.sendParam(0x1c, magRight);
                }
                break;
            }
            case 0x03: {
                CanbusFactory.sendParam(0x8B, (frame[offset + 2] >> 6) & 0x1);
                // Uses only the low nibble; bit 6 goes to 0x8B above whether or not the nibble
                // changed.
                if (stateCode != (frame[offset + 2] & 0xf)) {
                    stateCode = (frame[offset + 2] & 0xf);
                    // While the ACC countdown runs, the change is recorded in stateCode but param
                    // 98 is not sent, so it is not sent later either.
                    if (countdown <= 0) {
                        // Sends the nibble plus one, e.g. 2 becomes 3.
                        CanbusFactory.sendParam(98, (frame[offset + 2] & 0xf) + 1);
                    }

                    // A change to state 2 in app 13 clicks key 5 and sets the app id to 0.
                    if (stateCode == 2 && DataMain.sAppId == 13) {
                        CanCommands.BusSender.sendKey(5, 0);
                        CanCommands.BusSender.sendKey(5, 1);
                        DataMain.sCmd.appId(0);
                    }
                }
                CanbusFactory.sendParam(0x84, frame[offset + 3] & 0x7F);
                break;
            }
            case 0x04:
                CanbusFactory.sendParam(0x73, frame[offset + 2] & 0xFF);
                CanbusFactory.sendParam(0x74, frame[offset + 5] & 0xFF);
                // Byte 5 selects which of params 0x77 to 0x7d gets the 16-bit value; selectors
                // above 6 send none.
                switch (frame[offset + 5] & 0xFF) {
                    case 0:
                        // Big-endian from bytes 3 and 4; the masks drop the sign extension, so
                        // 0x01 and 0x2C give 300.
                        CanbusFactory.sendParam(0x77, 0xFF00 & (frame[offset + 3] << 8) | 0xFF & frame[offset + 4]);
                        break;
                    case 1:
                        CanbusFactory.sendParam(0x78, 0xFF00 & (frame[offset + 3] << 8) | 0xFF & frame[offset + 4]);
                        break;
                    case 2:
                        CanbusFactory.sendParam(0x79, 0xFF00 & (frame[offset + 3] << 8) | 0xFF & frame[offset + 4]);
                        break;
                    case 3:
                        CanbusFactory.sendParam(0x7a, 0xFF00 & (frame[offset + 3] << 8) | 0xFF & frame[offset + 4]);
                        break;
                    case 4:
                        CanbusFactory.sendParam(0x7b, 0xFF00 & (frame[offset + 3] << 8) | 0xFF & frame[offset + 4]);
                        break;
                    case 5:
                        CanbusFactory.sendParam(0x7c, 0xFF00 & (frame[offset + 3] << 8) | 0xFF & frame[offset + 4]);
                        break;
                    case 6:
                        CanbusFactory.sendParam(0x7d, 0xFF00 & (frame[offset + 3] << 8) | 0xFF & frame[offset + 4]);
                        break;
                }

                // Byte 6 carries a flag in bit 7 and a 4-bit value in its low nibble.
                CanbusFactory.sendParam(0x76, (frame[offset + 6] >> 7) & 0x1);
                CanbusFactory.sendParam(0x75, frame[offset + 6] & 0xf);
                break;
            case 0x05:
                CanbusFactory.sendParam(0x71, frame[offset + 2] & 0xFF);
                CanbusFactory.sendParam(0x72, frame[offset + 3] & 0xf);
                CanbusFactory.sendParam(0x66, (frame[offset + 3] >> 4) & 0xf);

                // Big-endian 16-bit value from bytes 6 and 7; bytes 4 and 5 are not read.
                CanbusFactory.sendParam(0x65, 0xFF00 & (frame[offset + 6] << 8) | 0xFF & frame[offset + 7]);
                CanbusFactory.sendParam(0x63, (frame[offset + 8] & 0xFF));
                CanbusFactory.sendParam(0x64, (frame[offset + 9] & 0xFF));
                break;
            case 0x06:
                // Each of bytes 2 to 4 splits into two nibbles, high nibble to the lower-numbered
                // param.
                CanbusFactory.sendParam(0x6a, (frame[offset + 2] >> 4) & 0xf);
                CanbusFactory.sendParam(0x6b, (frame[offset + 2] >> 0) & 0xf);

                CanbusFactory.sendParam(0x6c, (frame[offset + 3] >> 4) & 0xf);
                CanbusFactory.sendParam(0x6d, (frame[offset + 3] >> 0) & 0xf);

                CanbusFactory.sendParam(0x6e, (frame[offset + 4] >> 4) & 0xf);
                CanbusFactory.sendParam(0x6f, (frame[offset + 4] >> 0) & 0xf);
                break;
            case 0x07:
                // The text runs from offset+3 to the end of the frame and is decoded with the
                // platform default charset; it is built before the selector is checked.
                String str = new String(frame, offset + 3, len - 3);
                // Selectors 0, 1 and 3 route the text; 2 and other values drop it.
                switch (frame[offset + 2]) {
                    case 0:
                        CanbusFactory.sendStringParam(0x68, str);
                        break;
                    case 1:
                        CanbusFactory.sendStringParam(0x67, str);
                        break;
                    case 3:
                        CanbusFactory.sendStringParam(0x69, str);
                        break;
                }
                break;
            case 9: {
                CanbusFactory.sendParam(0x8a, frame[offset + 2] & 0xff);
                // Three fixed 16-byte fields at offsets 3, 19 and 35 are read without regard to
                // len, so the frame must hold 51 bytes from offset.
                CanbusFactory.sendStringParam(0x87, new String(frame, offset + 3, 16));
                CanbusFactory.sendStringParam(0x88, new String(frame, offset + 19, 16));
                CanbusFactory.sendStringParam(0x89, new String(frame, offset + 35, 16));
                break;
            }
            case 0x0e:
                CanbusFactory.sendParam(0x8c, frame[offset + 2] & 0xFF);
                // Unlike command 0x04, these pairs are little-endian, low byte first.
                CanbusFactory.sendParam(0x8d, 0xFF00 & (frame[offset + 4] << 8) | 0xFF & frame[offset + 3]);
                CanbusFactory.sendParam(0x8e, 0xFF00 & (frame[offset + 6] << 8) | 0xFF & frame[offset + 5]);
                CanbusFactory.sendParam(0x8f, frame[offset + 7] & 0xFF);
                CanbusFactory.sendParam(0x90, frame[offset + 8] & 0xFF);
                CanbusFactory.sendParam(0x91, frame[offset + 9] & 0xFF);
                CanbusFactory.sendParam(0x92, 0xFF00 & (frame[offset + 11] << 8) | 0xFF & frame[offset + 10]);
                // 24-bit little-endian value from bytes 12 to 14, e.g. 0x10, 0x27, 0x00 give
                // 10000.
                CanbusFactory.sendParam(0x93, 0xFF0000 & (frame[offset + 14] << 16) | 0xFF00 & (frame[offset + 13] << 8) | 0xFF & frame[offset + 12]);
                break;
            case 0x0f:
                // The two raw angle bytes and fixed arguments are passed through unchanged.
                CanbusFactory.sendSteerAngleSigned16(frame[offset + 2], frame[offset + 3], false, 480);
                break;
            case 0x10:
                // Byte 2 splits into a 3-bit field (top bits) and a 5-bit field (low bits).
                CanbusFactory.sendParam(0x85, (frame[offset + 2] >> 5) & 0x7);
                CanbusFactory.sendParam(0x86, (frame[offset + 2] >> 0) & 0x1f);
                break;
            case 0x11: {
                int b = frame[offset + 2] & 0xFF;
                // reverseFlag swaps which of bits 7 and 6 feeds params 0x02 and 0x01; bits 5 to 3
                // map the same either way.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(0x02, (b >> 7) & 0x01);
                    CanbusFactory.sendParam(0x01, (b >> 6) & 0x01);
                } else {
                    CanbusFactory.sendParam(0x02, (b >> 6) & 0x01);
                    CanbusFactory.sendParam(0x01, (b >> 7) & 0x01);
                }

                CanbusFactory.sendParam(0x04, (b >> 5) & 0x01);
                CanbusFactory.sendParam(0x03, (b >> 4) & 0x01);
                CanbusFactory.sendParam(0x05, (b >> 3) & 0x01);
                break;
            }
            case 0x7f:
                // The display name is the rest of the frame after the command and length
                // positions.
                CanbusFactory.setDisplayName(new String(frame, offset + 2, len - 2));
                break;
            // Unknown command bytes are ignored.
            default:
        }
    }
}
