/*
 * Translates incoming CAN frames of one protocol into key presses, panel readings, alert state and
 * numbered parameters, and turns camera commands from the app side into serial packets. parseFrame
 * switches on the frame type at offset and reads its payload from offset+2, writing through
 * CanbusKeys, MainControl, CanbusFactory and the shared static levels in CommandPackets. onInit
 * has to run before frames or commands arrive: it registers the repeat start task, queues
 * modeRunnable and, when lockState is 53, restores the saved camera mode. onRelease undoes those
 * steps. The camera mode is held in a static field and saved under key 1 of settingStore.
 */
package app.canbus;

import android.os.SystemProperties;

import app.bluetooth.BtState;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.core.SystemServices;
import app.ipc.ModuleData;
import app.ipc.Request;
import protocol.SerialDeviceSetup;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;
import app.util.ModuleCallbackList;
import app.util.PrefIntStringCache;
import util.log.LogType;

public class CanCameraHandler extends BaseModule {
    public final int channel = 1;
    /**
     * Per-class int store; key 1 holds the camera mode that setCameraMode writes and onInit
     * restores.
     */
    public PrefIntStringCache settingStore = new PrefIntStringCache(getClass().getSimpleName(), 32);
    /**
     * Last phone key code seen, paired with dIndex, the tableD row of the key being held; 255
     * means no held key and is restored after each release.
     */
    public int dKey = 0;
    public int dIndex = 255;
    /**
     * Each row maps an incoming phone key code to the code passed to CanbusKeys.sendKey. Rows for
     * keys 3 and 4 are matched, but their second column is never sent because those keys take
     * dedicated branches in parseFrame.
     */
    public int[][] tableD = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 4}, new int[]{4, 3}, new int[]{5, 12}, new int[]{6, 2}};
    /**
     * Same held-key tracking as dKey and dIndex, for music frames and tableG.
     */
    public int gKey = 0;
    public int gIndex = 255;
    /**
     * Static, so all instances share one mode; in this class only setCameraMode writes it, and
     * sendValues toggles on it.
     */
    public static int cameraMode;
    /**
     * Music key table with the same layout as tableD; every row goes through the generic press and
     * release path.
     */
    public int[][] tableG = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 3}, new int[]{4, 4}, new int[]{5, 12}, new int[]{6, 16}, new int[]{7, 5}, new int[]{8, 54}, new int[]{9, 21}, new int[]{10, 76}, new int[]{11, 18}, new int[]{12, 26}, new int[]{13, 6}, new int[]{14, 25}, new int[]{15, 38}, new int[]{16, 55}, new int[]{17, 1}};
    /**
     * Queued in onInit and removed in onRelease; when run it sends a one-value packet chosen by
     * lockState, 4 for 52 and 5 for 53, and sends nothing for any other state.
     */
    public Runnable modeRunnable = new Runnable() {
        @Override
        public void run() {
            switch (CanBusState.lockState) {
                case 52:
                    SerialDeviceSetup.sendMcuData(227, -30, 1, 4);
                    break;
                case 53:
                    SerialDeviceSetup.sendMcuData(227, -30, 1, 5);
                    break;
            }
        }
    };

    /**
     * Acts only on command 67 with a sub-command in args[1]. Sub-commands 2 to 5 send the same
     * packet with the sub-command minus one as the middle value, so 3 sends 1, 2, 0. Null, short
     * args and other sub-commands are ignored.
     */
    @Override
    public void onSwitchCommand(int[] args) {
        if (args != null && args.length >= 2 && args[0] == 67) {
            switch (args[1]) {
                case 2:
                    SerialDeviceSetup.sendMcuData(227, -125, 3, 1, 1, 0);
                    break;
                case 3:
                    SerialDeviceSetup.sendMcuData(227, -125, 3, 1, 2, 0);
                    break;
                case 4:
                    SerialDeviceSetup.sendMcuData(227, -125, 3, 1, 3, 0);
                    break;
                case 5:
                    SerialDeviceSetup.sendMcuData(227, -125, 3, 1, 4, 0);
                    break;
            }
        }
    }

    /**
     * Registers the repeat start task with the value 1 and queues modeRunnable before filling the
     * settings. The store is registered and the saved mode (key 1, default 0) re-applied only when
     * lockState is 53; setCameraMode then also resends the camera packet and publishes parameter
     * 1013.
     */
    @Override
    public void onInit() {
        ChannelTable.EventBus.register(CommandPackets.repeatStartTask, 1);
        CanbusFactory.addToQueueJ(this.modeRunnable);
        this.settings.packageNames = null;
        this.settings.enabled = 1;
        this.settings.autoStart = 1;
        this.settings.showStatus = 0;
        this.settings.keepState = 0;
        if (CanBusState.lockState == 53) {
            this.settingStore.register();
            setCameraMode(this.settingStore.loadInt(1, 0));
        }
        this.settings.commandIds = new int[]{67};
    }

    /**
     * Each case reads fixed positions after offset without consulting length, and unknown frame
     * types are ignored.
     */
    @Override
    public void parseFrame(byte[] frameBuf, int offset, int length) {
        switch (frameBuf[offset]) {
            case 32:
                // Payload byte 0 is the key code and byte 1 its state: 1 is a press, 0 a release,
                // other values are ignored; masking with 255 reads both as 0 to 255.
                int PhoneKey = frameBuf[offset + 2] & 255;
                int PhoneState = frameBuf[offset + 3] & 255;
                int i = 0;
                this.dKey = PhoneKey;
                // Find the table row of the key; remember it so the release can be matched
                while (i < this.tableD.length) {
                    if (this.dKey != this.tableD[i][0]) {
                        i++;
                    } else {
                        if (this.dKey != 0) {
                            this.dIndex = i;
                        }
                        break;
                    }
                }
                // Key 3 acts only on press and sends a full press-release pair at once: key 18
                // while the phone state is 4, key 4 in any other state.
                if (this.dKey == 3) {
                    if (PhoneState == 1) {
                        if (BtState.phoneState != 4) {
                            CanbusKeys.sendKey(4, 0);
                            CanbusKeys.sendKey(4, 1);
                            return;
                        }
                        CanbusKeys.sendKey(18, 0);
                        CanbusKeys.sendKey(18, 1);
                        return;
                    }
                    return;
                } else if (this.dKey == 4) {
                    if (PhoneState == 1) {
                        switch (BtState.phoneState) {
                            case 3:
                            case 4:
                            case 5:
                                CanbusKeys.sendKey(26, 0);
                                CanbusKeys.sendKey(26, 1);
                                return;
                            default:
                                CanbusKeys.sendKey(3, 0);
                                CanbusKeys.sendKey(3, 1);
                                return;
                        }
                    }
                    return;
                } else if (PhoneState == 1) {
                    if (i < this.tableD.length) {
                        CanbusKeys.sendKey(this.tableD[i][1], 0);
                    }
                    return;
                } else if (PhoneState == 0) {
                    if (this.dIndex < this.tableD.length && this.dIndex != 255) {
                        CanbusKeys.sendKey(this.tableD[this.dIndex][1], 1);
                    }
                    // Reset even when nothing was sent, so a second release without a new press
                    // sends nothing.
                    this.dIndex = 255;
                    return;
                } else {
                    return;
                }
            case 33:
                int MusicKey = frameBuf[offset + 2] & 255;
                int MusicState = frameBuf[offset + 3] & 255;
                int i2 = 0;
                this.gKey = MusicKey;
                // Find the table row of the key; remember it so the release can be matched
                while (i2 < this.tableG.length) {
                    if (this.gKey != this.tableG[i2][0]) {
                        i2++;
                    } else {
                        if (this.gKey != 0) {
                            this.gIndex = i2;
                        }
                        break;
                    }
                }
                // Same pairing as the phone keys: music key 8 sends 54 with 0 on press and,
                // through gIndex, 54 with 1 on release.
                if (MusicState == 1) {
                    if (i2 < this.tableG.length) {
                        CanbusKeys.sendKey(this.tableG[i2][1], 0);
                    }
                    return;
                } else if (MusicState == 0) {
                    if (this.gIndex < this.tableG.length && this.gIndex != 255) {
                        CanbusKeys.sendKey(this.tableG[this.gIndex][1], 1);
                    }
                    this.gIndex = 255;
                    return;
                }
                return;
            case 34:
                // Each of the four payload bytes is converted by encodeTimer into one reading.
                MainControl.setFirstReading(CommandPackets.encodeTimer(frameBuf[offset + 2] & 255));
                MainControl.setSecondReading(CommandPackets.encodeTimer(frameBuf[offset + 3] & 255));
                MainControl.setThirdReading(CommandPackets.encodeTimer(frameBuf[offset + 4] & 255));
                MainControl.setFourthReading(CommandPackets.encodeTimer(frameBuf[offset + 5] & 255));
                return;
            case 35:
                int initG = frameBuf[offset + 2] & 255;
                int initH = frameBuf[offset + 3] & 255;
                int initI = frameBuf[offset + 4] & 255;
                int initJ = frameBuf[offset + 5] & 255;
                // All zero clears the alert; a change of any level raises it again
                if (initG == 0 && initH == 0 && initI == 0 && initJ == 0) {
                    MainControl.setAlertState(0);
                } else if ((CommandPackets.defaultLevelG != initG || CommandPackets.defaultLevelH != initH || CommandPackets.defaultLevelI != initI || CommandPackets.defaultLevelJ != initJ) && DataState.alertMuted == 0) {
                    MainControl.setAlertState(1);
                    CommandPackets.countdownK = 4;
                    CanbusKeys.postTask(CommandPackets.countdownTask);
                }
                // Saved for the next frame's comparison whichever branch ran, including the
                // all-zero and muted cases.
                CommandPackets.defaultLevelG = initG;
                CommandPackets.defaultLevelH = initH;
                CommandPackets.defaultLevelI = initI;
                CommandPackets.defaultLevelJ = initJ;
                MainControl.setFirstLevel(CommandPackets.encodeTimer(frameBuf[offset + 2] & 255));
                MainControl.setSecondLevel(CommandPackets.encodeTimer(frameBuf[offset + 3] & 255));
                MainControl.setThirdLevel(CommandPackets.encodeTimer(frameBuf[offset + 4] & 255));
                MainControl.setFourthLevel(CommandPackets.encodeTimer(frameBuf[offset + 5] & 255));
                return;
            case 36:
                // Not masked, so a byte with bit 7 set is sign-extended; shifts of at most 7
                // masked with 1 still give the byte's own bits.
                int info = frameBuf[offset + 2];
                // Bits 6 and 7 feed parameters 1 and 2 and swap when reverseFlag is nonzero: info
                // 0x40 sends 1 to parameter 1 and 0 to parameter 2, and the opposite with the flag
                // set.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (info >> 6) & 1);
                    CanbusFactory.sendParam(2, (info >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (info >> 7) & 1);
                    CanbusFactory.sendParam(2, (info >> 6) & 1);
                }
                // Bits 5, 4, 3 and 2 go to parameters 4, 3, 5 and 0; bits 1 and 0 are not read.
                CanbusFactory.sendParam(3, (info >> 4) & 1);
                CanbusFactory.sendParam(4, (info >> 5) & 1);
                CanbusFactory.sendParam(5, (info >> 3) & 1);
                CanbusFactory.sendParam(0, (info >> 2) & 1);
                return;
            case 38:
                // Byte 2 is spread over eight parameters, high bit first; byte 3 gives its top
                // three bits and its low nibble, 0 to 15, with bit 4 unread.
                CanbusFactory.sendParam(10, new int[]{(frameBuf[offset + 2] >> 7) & 1});
                CanbusFactory.sendParam(11, (frameBuf[offset + 2] >> 6) & 1);
                CanbusFactory.sendParam(12, (frameBuf[offset + 2] >> 5) & 1);
                CanbusFactory.sendParam(65, (frameBuf[offset + 2] >> 4) & 1);
                CanbusFactory.sendParam(13, (frameBuf[offset + 2] >> 3) & 1);
                CanbusFactory.sendParam(14, (frameBuf[offset + 2] >> 2) & 1);
                CanbusFactory.sendParam(15, (frameBuf[offset + 2] >> 1) & 1);
                CanbusFactory.sendParam(16, (frameBuf[offset + 2] >> 0) & 1);
                CanbusFactory.sendParam(18, new int[]{(frameBuf[offset + 3] >> 7) & 1});
                CanbusFactory.sendParam(19, (frameBuf[offset + 3] >> 6) & 1);
                CanbusFactory.sendParam(20, (frameBuf[offset + 3] >> 5) & 1);
                CanbusFactory.sendParam(21, (frameBuf[offset + 3] >> 0) & 15);
                // 0 and 31 are the low and high limits of the temperature
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    if ((frameBuf[offset + 4] & 255) == 0) {
                        CanbusFactory.sendParam(28, -2);
                    } else if ((frameBuf[offset + 4] & 255) == 31) {
                        CanbusFactory.sendParam(28, -3);
                    } else {
                        CanbusFactory.sendParam(28, frameBuf[offset + 4] & 255);
                    }
                    if ((frameBuf[offset + 5] & 255) == 0) {
                        CanbusFactory.sendParam(27, -2);
                    } else if ((frameBuf[offset + 5] & 255) == 31) {
                        CanbusFactory.sendParam(27, -3);
                    } else {
                        CanbusFactory.sendParam(27, frameBuf[offset + 5] & 255);
                    }
                } else {
                    if ((frameBuf[offset + 4] & 255) == 0) {
                        CanbusFactory.sendParam(27, -2);
                    } else if ((frameBuf[offset + 4] & 255) == 31) {
                        CanbusFactory.sendParam(27, -3);
                    } else {
                        CanbusFactory.sendParam(27, frameBuf[offset + 4] & 255);
                    }
                    if ((frameBuf[offset + 5] & 255) == 0) {
                        CanbusFactory.sendParam(28, -2);
                    } else if ((frameBuf[offset + 5] & 255) == 31) {
                        CanbusFactory.sendParam(28, -3);
                    } else {
                        CanbusFactory.sendParam(28, frameBuf[offset + 5] & 255);
                    }
                }
                // Bit 7 goes to parameter 42 and bits 4 to 6 to parameter 44 as 0 to 7: byte 0xD0
                // sends 1 and 5.
                CanbusFactory.sendParam(42, new int[]{(frameBuf[offset + 6] >> 7) & 1});
                CanbusFactory.sendParam(44, (frameBuf[offset + 6] >> 4) & 7);
                return;
            case 41:
                // Payload byte 1 is passed before payload byte 0, both unmasked.
                CanbusFactory.sendSteerAngleSigned16(frameBuf[offset + 3], frameBuf[offset + 2], false, 5820);
                return;
            default:
                return;
        }
    }

    /**
     * Undoes onInit: releases the store, unregisters the repeat start task, removes any pending
     * repeat task and takes modeRunnable off the queue.
     */
    @Override
    public void onRelease() {
        this.settingStore.release();
        ChannelTable.EventBus.unregister(CommandPackets.repeatStartTask);
        CanbusKeys.removeTask(CommandPackets.repeatTask);
        CanbusFactory.removeFromQueueJ(this.modeRunnable);
    }

    /**
     * Keeps the mode in the static field, publishes it as parameter 1013 and sends the camera
     * packet with 6 for mode 0 and 5 for any other mode. The store is written only when its key-1
     * value differs, so re-applying the saved mode at init causes no write.
     */
    public final void setCameraMode(int mode) {
        cameraMode = mode;
        CanbusFactory.sendParam(1013, mode);
        if (cameraMode == 0) {
            SerialDeviceSetup.sendMcuData(227, -125, 3, 1, 6, 0);
        } else {
            SerialDeviceSetup.sendMcuData(227, -125, 3, 1, 5, 0);
        }
        if (this.settingStore.loadInt(1, 0) != cameraMode) {
            this.settingStore.setCachedInt(1, cameraMode);
        }
    }

    /**
     * Replies with the current slot value for keys 0 to 97; any other key gets no reply.
     */
    @Override
    public void registerCallbackWithMask(Request who, int key, int callbackMask) {
        if (key >= 0 && key < 98) {
            ModuleCallbackList.sendInts(who, key, CanBusState.slotValues[key]);
        }
    }

    /**
     * No state query is served here; each call returns null.
     */
    @Override
    public ModuleData queryState(int resultCode, int[] intArgs, float[] floatArgs, String[] stringArgs) {
        return null;
    }

    /**
     * Only module 1005 with at least one int is handled, and the code is logged before it is acted
     * on.
     */
    @Override
    public void sendValues(int moduleId, int[] intArgs, float[] floatArgs, String[] stringArgs) {
        if (moduleId == 1005) {
            if (hasLength(intArgs, 1)) {
                SystemServices.getSettingsStore().log(LogType.CANBUS, "C_CAMERA_MODE codeCmd = " + intArgs[0]);
                // Codes 1 and below toggle: mode 1 becomes 0, and any other mode becomes 1.
                if (intArgs[0] <= 1) {
                    if (cameraMode == 1) {
                        setCameraMode(0);
                    } else {
                        setCameraMode(1);
                    }
                } else {
                    // Codes 4 to 7 become 1 to 4 in the packet, so 6 sends 3; codes 2, 3 and
                    // anything above 7 send 0.
                    int i;
                    if (intArgs[0] == 4) {
                        i = 1;
                    } else if (intArgs[0] == 5) {
                        i = 2;
                    } else if (intArgs[0] == 6) {
                        i = 3;
                    } else if (intArgs[0] == 7) {
                        i = 4;
                    } else {
                        i = 0;
                    }
                    SerialDeviceSetup.sendMcuData(227, -125, 3, 1, i, 0);
                }
            }
        }
    }
}
