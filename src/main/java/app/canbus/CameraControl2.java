/*
 * Links an MCU to the app in both directions. parseFrame reads the type byte of each incoming
 * frame and turns the payload into CanbusFactory parameters, radar levels, key events or page
 * jumps. cmd and the runnables registered in onInit send commands back with ToolkitDev.writeMcu.
 * The byte fields are scratch storage reused by several frame types, so they hold only what the
 * last frame that wrote them stored. The static uTurnState and rightEnterCamera are shared by
 * every instance, and rightEnterCamera is persisted under modeCache key 1 and reloaded in onInit.
 */
package app.canbus;

import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemProperties;
import android.util.Log;

import app.DataApp;
import app.ToolkitApp;
import app.ObjApp;
import com.valdetra.jni.ToolsJni;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;
import module.radio.HandlerRadio;
import app.sound.EqChannels;
import module.sound.DataSound;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import module.steer.HandlerSteer;
import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.HandlerRemove;
import util.NotifyEvent;

public class CameraControl2 extends BaseModule {
    /**
     * Last seen bit 7 of a type-37 frame; static, so every instance shares it, and
     * reverseDetectTask reads it to decide whether to keep polling.
     */
    public static int uTurnState;
    /**
     * Holds 0 or 1 once setRightEnterCamera has clamped it; while it is 0, type-38 frames are
     * ignored completely.
     */
    public static int rightEnterCamera;
    public final int protocolVersion = 1;
    public int cameraIndex;
    /**
     * Low nibble of the last type-37 frame; only a change into 4 can launch the camera activity,
     * so repeated 4s do nothing.
     */
    public int gpsSpeedState;
    /**
     * Set when uTurnState changes and cleared by reverseDetectTask when it launches the car-video
     * page; together with reverseActive it decides whether that page is sent back later.
     */
    public boolean signalOn;
    public boolean reverseActive;
    /**
     * Bit 0 of the last type-4 frame; reverseDetectTask does nothing unless it is 0.
     */
    public int modeFlag;

    /**
     * Scratch bytes shared by several frame types; each holds whatever the most recent frame that
     * wrote it stored there, sometimes masked and sometimes raw.
     */
    public byte statusFlags;
    public byte statusByte2;
    public byte statusByte3;
    public byte stepA;
    public byte stepB;
    public byte stepC;

    /**
     * Last display mode, 0..127, forwarded from a type-35 frame.
     */
    public int lastSettings = 0;

    /**
     * Key 1 stores rightEnterCamera; addTick in onInit and removeTick in onRelease bracket its
     * use.
     */
    public SharedPreferencesHelper modeCache = new SharedPreferencesHelper(getClass().getSimpleName(), 32);

    /**
     * Fills the inherited settings object and starts gpsSpeedState at 0, so the first nonzero
     * speed nibble counts as a change.
     */
    public CameraControl2() {
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.type = 1;
        this.settings.level = 1;
        this.gpsSpeedState = 0;
    }

    @Override
    public void cmd(int op, int[] ints, float[] floats, String[] strings) {
        int cmd;
        switch (op) {
            case 0:
                if (hasMinLength(ints, 1)) {
                    cmd = ints[0];
                    sendCameraCommand(cmd);
                    break;
                }
                break;
            case 1:
                if (hasMinLength(ints, 1)) {
                    ToolkitDev.writeMcu(227, 132, 1, ints[0]);
                    break;
                }
                break;
            case 2:
                if (ints != null && ints.length > 0) {
                    setRightEnterCamera(ints[0]);
                    ToolkitDev.writeMcu(227, 135, 1, ints[0]);
                    break;
                }
                break;
        }
    }

    @Override
    public void parseFrame(byte[] buffer, int offset, int length) {
        if (!hasFrameBytes(buffer, offset, length, 1)) {
            return;
        }
        // The type byte sits at buffer[offset], payloads start at offset + 2 and the byte at
        // offset + 1 is never read; each case first checks that length and the buffer both cover
        // the bytes it reads and skips the frame otherwise.
        switch (buffer[offset]) {
            case 4:
                if (!hasFrameBytes(buffer, offset, length, 3)) {
                    break;
                }
                statusFlags = buffer[offset + 2];
                // Example: status 0x03 gives modeFlag 1, which stops reverseDetectTask from
                // acting.
                modeFlag = statusFlags & 1;
                CanbusFactory.sendParam(51, statusFlags & 1);
                break;
            case 5:
                if (!hasFrameBytes(buffer, offset, length, 3)) {
                    break;
                }
                statusFlags = buffer[offset + 2];
                CanBusState.doorState = (statusFlags >> 1) & 1;
                // Lamp state is bit 0 inverted: bit 0 = 1 reports 0 and bit 0 = 0 reports 1.
                CanBusState.lampState = ((statusFlags & 1) == 1) ? 0 : 1;
                CanbusFactory.sendParam(1025, CanBusState.doorState);
                CanbusFactory.sendParam(1026, CanBusState.lampState);
                break;
            case 32:
                if (!hasFrameBytes(buffer, offset, length, 4)) {
                    break;
                }
                // Key and state stay signed bytes, so key values above 127 arrive negative and
                // match no key case.
                int key = buffer[offset + 2];
                int state = buffer[offset + 3];
                handleKeyEvent(key, state);
                break;
            case 33:
                if (!hasFrameBytes(buffer, offset, length, 8)) {
                    break;
                }
                statusFlags = buffer[offset + 2];
                statusByte2 = buffer[offset + 3];
                statusByte3 = buffer[offset + 4];
                stepA = buffer[offset + 5];
                stepB = buffer[offset + 6];
                stepC = buffer[offset + 7];
                // Bits 7 down to 1 go to params 11..17 in that order, and bit 0 goes to param 32.
                CanbusFactory.sendParam(11, (statusFlags >> 7) & 1);
                CanbusFactory.sendParam(12, (statusFlags >> 6) & 1);
                CanbusFactory.sendParam(13, (statusFlags >> 5) & 1);
                CanbusFactory.sendParam(14, (statusFlags >> 4) & 1);
                CanbusFactory.sendParam(15, (statusFlags >> 3) & 1);
                CanbusFactory.sendParam(16, (statusFlags >> 2) & 1);
                CanbusFactory.sendParam(17, (statusFlags >> 1) & 1);
                CanbusFactory.sendParam(32, statusFlags & 1);
                // Sent raw and signed, so 0xC8 arrives as -56.
                CanbusFactory.sendParam(19, statusByte2);
                CanbusFactory.sendParam(20, (statusByte3 >> 7) & 1);
                // Param 25 takes the whole low nibble, which overlaps the single bits sent to
                // params 21, 24, 22 and 23.
                CanbusFactory.sendParam(25, statusByte3 & 15);
                CanbusFactory.sendParam(21, (statusByte3 >> 3) & 1);
                CanbusFactory.sendParam(24, (statusByte3 >> 2) & 1);
                CanbusFactory.sendParam(22, (statusByte3 >> 1) & 1);
                CanbusFactory.sendParam(23, statusByte3 & 1);
                // -128, -1 and 0 are special markers; other values carry half steps in bit 6
                switch (stepA) {
                    case Byte.MIN_VALUE:
                        CanbusFactory.sendParam(26, -2);
                        break;
                    case -1:
                        CanbusFactory.sendParam(26, -3);
                        break;
                    case 0:
                        CanbusFactory.sendParam(26, -1);
                        break;
                    default:
                        // Example: 0x45 has bit 6 = 1 and low six bits 5, giving 1 + 5 * 2 = 11;
                        // bit 7 of other values does not change the result.
                        CanbusFactory.sendParam(26, ((stepA >> 6) & 1) + ((stepA & 63) * 2));
                        break;
                }
                switch (stepB) {
                    case Byte.MIN_VALUE:
                        CanbusFactory.sendParam(27, -2);
                        break;
                    case -1:
                        CanbusFactory.sendParam(27, -3);
                        break;
                    case 0:
                        CanbusFactory.sendParam(27, -1);
                        break;
                    default:
                        CanbusFactory.sendParam(27, ((stepB >> 6) & 1) + ((stepB & 63) * 2));
                        break;
                }
                // Byte 7 packs a flag in bit 7, a 3-bit field in bits 4..6, a flag in bit 3 and a
                // 3-bit field in bits 0..2.
                CanbusFactory.sendParam(28, (stepC >> 7) & 1);
                CanbusFactory.sendParam(30, (stepC >> 4) & 7);
                CanbusFactory.sendParam(29, (stepC >> 3) & 1);
                CanbusFactory.sendParam(31, stepC & 7);
                break;
            case 34:
                if (!hasFrameBytes(buffer, offset, length, 7)) {
                    break;
                }
                // Applied only when both flags are 1; otherwise the frame leaves the stored fields
                // untouched. Each level is a low nibble, 0..15, and bit 0 of the flags picks the
                // front (0) or the rear (1) sensors.
                if (DataMain.systemReady == 1 && DataMain.panelEnabled == 1) {
                    statusFlags = buffer[offset + 2];
                    statusByte2 = (byte) (buffer[offset + 3] & 15);
                    statusByte3 = (byte) (buffer[offset + 4] & 15);
                    stepA = (byte) (buffer[offset + 5] & 15);
                    stepB = (byte) (buffer[offset + 6] & 15);
                    // Radar flag 0 is set before any level setter is called.
                    HandlerMain.radar(0);
                    if ((statusFlags & 1) == 0) {
                        HandlerMain.radarFl(statusByte2);
                        HandlerMain.radarFml(statusByte3);
                        HandlerMain.radarFmr(stepA);
                        HandlerMain.radarFr(stepB);
                    } else {
                        HandlerMain.radarRl(statusByte2);
                        HandlerMain.radarRml(statusByte3);
                        HandlerMain.radarRmr(stepA);
                        HandlerMain.radarRr(stepB);
                    }
                    break;
                }
                break;
            case 35:
                if (!hasFrameBytes(buffer, offset, length, 3)) {
                    break;
                }
                // Needs both systemReady and sourceEnabled at 1; bit 7 is dropped, so 0x83 selects
                // mode 3, which is also kept in lastSettings.
                if (DataMain.systemReady == 1 && DataMain.sourceEnabled == 1) {
                    statusFlags = buffer[offset + 2];
                    HandlerMain.setDisplayMode(statusFlags & 0x7f);
                    lastSettings = statusFlags & 0x7f;
                    break;
                }
                break;
            case 36:
                if (!hasFrameBytes(buffer, offset, length, 3)) {
                    break;
                }
                statusFlags = buffer[offset + 2];
                // When reverseFlag is nonzero the two bits swap targets: bit 2 goes to param 1 and
                // bit 3 to param 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (statusFlags >> 3) & 1);
                    CanbusFactory.sendParam(2, (statusFlags >> 2) & 1);
                } else {
                    CanbusFactory.sendParam(1, (statusFlags >> 2) & 1);
                    CanbusFactory.sendParam(2, (statusFlags >> 3) & 1);
                }
                CanbusFactory.sendParam(3, (statusFlags >> 1) & 1);
                CanbusFactory.sendParam(4, statusFlags & 1);
                CanbusFactory.sendParam(0, (statusFlags >> 5) & 1);
                CanbusFactory.sendParam(5, (statusFlags >> 4) & 1);
                break;
            case 37:
                if (!hasFrameBytes(buffer, offset, length, 3)) {
                    break;
                }
                statusFlags = buffer[offset + 2];
                int uTurn = (statusFlags >> 7) & 1;
                // Only a change of bit 7 counts; it marks signalOn and posts reverseDetectTask,
                // which then re-posts itself while the bit stays 1.
                if (uTurnState != uTurn) {
                    signalOn = true;
                    uTurnState = uTurn;
                    HandlerRemove.getInstance().post(reverseDetectTask);
                }
                int uspeed = statusFlags & 15;
                if (gpsSpeedState != uspeed) {
                    gpsSpeedState = uspeed;
                    // A launch happens only on a transition into 4, when the persist.fyt.gps_speed
                    // property is nonzero and the app matching DataApp.sAppFrontCameraPrefix is
                    // not already on top.
                    if (gpsSpeedState == 4 && SystemProperties.getInt("persist.fyt.gps_speed", 0) != 0) {
                        if (!JumpPage.isAppTop(DataApp.sAppFrontCameraPrefix)) {
                            Intent intent = new Intent("android.intent.action.ay");
                            intent.setPackage("com.valdetra.frontvideo");
                            intent.setComponent(new ComponentName("com.valdetra.frontvideo", "com.valdetra.exdvr.ActivityLaunch"));
                            JumpPage.activityByIntent(intent);
                            break;
                        }
                    }
                }
                break;
            case 38:
                if (!hasFrameBytes(buffer, offset, length, 3)) {
                    break;
                }
                // With the flag at 0 nothing happens. Otherwise bit 0 = 1 opens the right-camera
                // page and signals 1 only if it is not on top, and bit 0 = 0 closes it and signals
                // 0 only if it is on top, so repeated frames cause no extra jumps.
                if (rightEnterCamera != 0) {
                    statusFlags = buffer[offset + 2];
                    if ((statusFlags & 1) != 1) {
                        if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                            JumpPage.bringFrontToBack();
                            HandlerMain.setMenuState(6, 0);
                            sendReverseSignal(0);
                            CanbusFactory.sendParam(1017, 0);
                            break;
                        }
                    } else if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                        JumpPage.rightCamera();
                        sendReverseSignal(1);
                        CanbusFactory.sendParam(1017, 1);
                        break;
                    }
                }
                break;
            case 39:
                if (!hasFrameBytes(buffer, offset, length, 6)) {
                    break;
                }
                // Each byte is masked to 0..255, so values above 127 are not sent as negatives.
                CanbusFactory.sendParam(90, buffer[offset + 2] & 255);
                CanbusFactory.sendParam(91, buffer[offset + 3] & 255);
                CanbusFactory.sendParam(92, buffer[offset + 4] & 255);
                CanbusFactory.sendParam(93, buffer[offset + 5] & 255);
                break;
            case 40:
                if (!hasFrameBytes(buffer, offset, length, 11)) {
                    break;
                }
                // Logs the whole frame with a fixed label before decoding it.
                ObjApp.getMsgView().msgHex("胎压数据：", buffer, offset, length);
                CanbusFactory.sendParam(89, buffer[offset + 2] & 255);
                // Big-endian 16-bit value; the 0xFF00 mask drops the sign extension of the high
                // byte. Example: 0x01, 0x2C gives 300.
                int valueInt02 = ((buffer[offset + 3] << 8) & 65280) | (buffer[offset + 4] & 255);
                CanbusFactory.sendParam(81, valueInt02);
                int valueInt03 = ((buffer[offset + 5] << 8) & 65280) | (buffer[offset + 6] & 255);
                CanbusFactory.sendParam(83, valueInt03);
                int valueInt04 = ((buffer[offset + 7] << 8) & 65280) | (buffer[offset + 8] & 255);
                CanbusFactory.sendParam(85, valueInt04);
                int valueInt05 = ((buffer[offset + 9] << 8) & 65280) | (buffer[offset + 10] & 255);
                CanbusFactory.sendParam(87, valueInt05);
                break;
            case -16:
                // Needs at least the two header bytes, and all length bytes must be in the buffer
                // from offset on; a length of 2 yields an empty name.
                if (length < 2 || !hasFrameBytes(buffer, offset, length, length)) {
                    break;
                }
                // Decoded with the platform default charset.
                String deviceName = new String(buffer, offset + 2, length - 2);
                CanbusFactory.setDisplayName(deviceName);
                break;
        }
    }

    @Override
    public void onInit() {
        this.modeCache.addTick();
        int mode = this.modeCache.get(1, 1);
        setRightEnterCamera(mode);
        EventMain.NE_APP_ID.addNotify(this.modeTask, 1);
        EventMain.NE_ACC_ON.addNotify(this.modeTask, 1);
        EventMain.runnableQueue.addNotify(this.muteAmpTask, 1);
        EventMain.dispatcher.addNotify(this.muteTask, 1);
        EqChannels.timerW.addNotify(this.syncRightCameraTask, 1);
    }

    public Runnable syncRightCameraTask = new Runnable() {
        @Override
        public void run() {
            // Any value other than 1 sends 0.
            if (DataSound.sSoundNaviMix == 1) {
                ToolkitDev.writeMcu(227, 133, 1, 1);
            } else {
                ToolkitDev.writeMcu(227, 133, 1, 0);
            }
        }
    };

    public Runnable muteAmpTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.ampOn == 1) {
                ToolsJni.cmd_6_mute_amp(1);
            }
        }
    };

    public Runnable muteTask = new Runnable() {
        @Override
        public void run() {
            // Requires both ampOn and sMcuOn to be 1; otherwise the event is ignored.
            if (DataMain.ampOn == 1 && DataMain.sMcuOn == 1) {
                HandlerMain.mcuKeyVolMute();
            }
        }
    };

    public Runnable modeTask = new Runnable() {
        @Override
        public void run() {
            // Skipped while sAccOn is 0. Otherwise the current app id maps to a camera command,
            // for example app 3 sends 12 and app 13 sends 4; ids not listed send 128.
            if (DataMain.sAccOn == 0) {
                return;
            }
            switch (DataMain.sAppId) {
                case 2:
                    sendCameraCommand(2);
                    return;
                case 3:
                    sendCameraCommand(12);
                    return;
                case 5:
                    sendCameraCommand(7);
                    return;
                case 6:
                    sendCameraCommand(6);
                    return;
                case 7:
                    sendCameraCommand(8);
                    return;
                case 8:
                    sendCameraCommand(9);
                    return;
                case 9:
                    sendCameraCommand(10);
                    return;
                case 13:
                    sendCameraCommand(4);
                    return;
                case 14:
                    sendCameraCommand(11);
                    return;
                default:
                    sendCameraCommand(128);
                    return;
            }
        }
    };

    public final boolean hasMinLength(int[] args, int n) {
        return args != null && args.length >= n;
    }

    private static boolean hasFrameBytes(byte[] buffer, int offset, int length, int count) {
        // Comparing count with buffer.length - offset, rather than offset + count with
        // buffer.length, avoids int overflow for large offsets; an offset past the end makes the
        // difference negative, so the check fails.
        return buffer != null && offset >= 0 && count >= 0 && length >= count && count <= buffer.length - offset;
    }

    public final void sendCameraCommand(int cmd) {
        ToolkitDev.writeMcu(227, 130, 1, cmd);
    }

    public final void handleKeyEvent(int key, int down) {
        // Any state other than 1 is treated as released, so keyUp becomes 1.
        int keyUp = down == 1 ? 0 : 1;
        // Paired cases such as 14/15 and 19/20 share one steer key. The page-jump, radio and
        // custom-key cases ignore the state, so they fire on both press and release frames if both
        // are sent. Unlisted keys are dropped.
        switch (key) {
            case 1:
                HandlerSteer.dispatchMcuKey(0, keyUp);
                break;
            case 4:
                HandlerSteer.dispatchMcuKey(9, keyUp);
                break;
            case 10:
                HandlerSteer.dispatchMcuKey(7, keyUp);
                break;
            case 11:
                HandlerSteer.dispatchMcuKey(8, keyUp);
                break;
            case 12:
                HandlerSteer.dispatchMcuKey(3, keyUp);
                break;
            case 13:
                HandlerSteer.dispatchMcuKey(4, keyUp);
                break;
            case 14:
            case 15:
                HandlerSteer.dispatchMcuKey(18, keyUp);
                break;
            case 16:
                HandlerSteer.dispatchMcuKey(2, keyUp);
                break;
            case 17:
                HandlerSteer.dispatchMcuKey(19, keyUp);
                break;
            case 18:
                HandlerSteer.dispatchMcuKey(20, keyUp);
                break;
            case 19:
            case 20:
                HandlerSteer.dispatchMcuKey(16, keyUp);
                break;
            case 28:
                HandlerSteer.dispatchMcuKey(6, keyUp);
                break;
            case 29:
                HandlerSteer.dispatchMcuKey(11, keyUp);
                break;
            case 30:
                HandlerSteer.dispatchMcuKey(5, keyUp);
                break;
            case 31:
            case 32:
                HandlerSteer.dispatchMcuKey(1, keyUp);
                break;
            case 33:
                JumpPage.rightCamera();
                break;
            case 34:
                JumpPage.carUI();
                break;
            case 35:
                JumpPage.aux();
                break;
            case 36:
                JumpPage.btPageBtAvForce();
                break;
            case 37:
                JumpPage.tv();
                break;
            case 39:
            case 40:
                JumpPage.audioPlayer();
                break;
            case 41:
                JumpPage.launchBtVideo();
                break;
            case 42:
                JumpPage.launchHomeApp();
                break;
            case 43:
                HandlerSteer.dispatchMcuKey(21, keyUp);
                break;
            case 44:
                JumpPage.videoPlayer();
                break;
            case 47:
                HandlerRadio.scan(1);
                HandlerRadio.stereo(0);
                break;
            case 48:
                JumpPage.settings();
                break;
            case 52:
                // Keys 52..61 send custom key index key - 52 to the app named by DataMain.sAppId.
                ToolkitApp.sendCustomKey(DataMain.sAppId, 0);
                break;
            case 53:
                ToolkitApp.sendCustomKey(DataMain.sAppId, 1);
                break;
            case 54:
                ToolkitApp.sendCustomKey(DataMain.sAppId, 2);
                break;
            case 55:
                ToolkitApp.sendCustomKey(DataMain.sAppId, 3);
                break;
            case 56:
                ToolkitApp.sendCustomKey(DataMain.sAppId, 4);
                break;
            case 57:
                ToolkitApp.sendCustomKey(DataMain.sAppId, 5);
                break;
            case 58:
                ToolkitApp.sendCustomKey(DataMain.sAppId, 6);
                break;
            case 59:
                ToolkitApp.sendCustomKey(DataMain.sAppId, 7);
                break;
            case 60:
                ToolkitApp.sendCustomKey(DataMain.sAppId, 8);
                break;
            case 61:
                ToolkitApp.sendCustomKey(DataMain.sAppId, 9);
                break;
        }
    }

    public void sendReverseSignal(int flag) {
        // Any nonzero flag writes 121; only 0 writes 120.
        if (flag != 0) {
            ToolkitDev.writeMcu(1, 0, 121);
        } else {
            ToolkitDev.writeMcu(1, 0, 120);
        }
    }

    /**
     * Clamps to 0..1, so 5 becomes 1 and -3 becomes 0. It then broadcasts the result as param 95
     * and writes it to modeCache only when it differs from the stored value, which reads as 0 when
     * absent.
     */
    public final void setRightEnterCamera(int value) {
        if (value < 0) {
            rightEnterCamera = 0;
        } else if (value > 1) {
            rightEnterCamera = 1;
        } else {
            rightEnterCamera = value;
        }
        CanbusFactory.sendParam(95, rightEnterCamera);
        Log.d("right", " *** mainserver   U_TURN_RIGHT_ENTER_CAMERA mRightEnterCamera = " + rightEnterCamera);
        if (this.modeCache.get(1, 0) != rightEnterCamera) {
            this.modeCache.putDelay(1, rightEnterCamera);
        }
    }

    public Runnable reverseDetectTask = new Runnable() {
        @Override
        public void run() {
            // Acts only when modeFlag is 0. While uTurnState is 1 it polls every second: if the
            // page matching sAppCarVideoPrefix is not on top, it clears both flags and launches
            // it, and if that page is on top with signalOn still set, it marks reverseActive. A
            // launch clears signalOn, so reverseActive becomes true only when the page was already
            // on top when the bit changed. Once uTurnState is 0 the loop ends, and the page is
            // sent back unless sAppIdPre is 13 or reverseActive is set.
            if (getMode(CameraControl2.this) == 0) {
                if (CameraControl2.uTurnState != 0) {
                    if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                        setSignalOn(CameraControl2.this, false);
                        setReverseActive(CameraControl2.this, false);
                        JumpPage.activityByIntentName(DataApp.sActionCarVideo);
                    } else if (isSignalOn(CameraControl2.this)) {
                        setReverseActive(CameraControl2.this, true);
                    }
                    HandlerRemove.getInstance().postDelayed(this, 1000L);
                } else if (DataMain.sAppIdPre != 13 && JumpPage.isAppTop(DataApp.sAppCarVideoPrefix) && !isReverseActive(CameraControl2.this)) {
                    JumpPage.bringFrontToBack();
                }
            }
        }
    };

    /**
     * Static helpers that read or set instance fields for callers holding an instance; each setter
     * returns the value it stored.
     */
    public static void requestCameraCommand(CameraControl2 self, int cmd) {
        self.sendCameraCommand(cmd);
    }

    public static int getMode(CameraControl2 self) {
        return self.modeFlag;
    }

    public static boolean isSignalOn(CameraControl2 self) {
        return self.signalOn;
    }

    public static boolean setSignalOn(CameraControl2 self, boolean value) {
        self.signalOn = value;
        return value;
    }

    public static boolean isReverseActive(CameraControl2 self) {
        return self.reverseActive;
    }

    public static boolean setReverseActive(CameraControl2 self, boolean value) {
        self.reverseActive = value;
        return value;
    }

    public Runnable cameraCycleTask = new Runnable() {
        public byte frameCount = 0;

        @Override
        public void run() {
            int idx = CameraControl2.this.cameraIndex;
            CameraControl2.this.cameraIndex = idx + 1;
            if (CameraControl2.this.cameraIndex > 8) {
                CameraControl2.this.cameraIndex = 0;
            }
            CanbusFactory.sendParam(19, CameraControl2.this.cameraIndex);
            CanbusFactory.sendParam(20, CameraControl2.this.cameraIndex % 2);
        }
    };

    @Override
    public void onRelease() {
        this.modeCache.removeTick();
        EventMain.NE_APP_ID.removeNotify(this.modeTask);
        EventMain.NE_ACC_ON.removeNotify(this.modeTask);
        NotifyEvent runnableQueue = EventMain.runnableQueue;
        runnableQueue.removeNotify(this.muteAmpTask);
        EventMain.dispatcher.removeNotify(this.muteTask);
        runnableQueue.removeNotify(this.muteTask);
        EqChannels.timerW.removeNotify(this.syncRightCameraTask);
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Only codes 0..95 are answered, each with its current CanBusState.slotValues entry; other
        // codes are ignored.
        if (updateCode >= 0 && updateCode < 96) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override
    public ModuleObject get(int function, int[] args, float[] values, String[] strings) {
        // Returns null for every query.
        return null;
    }
}
