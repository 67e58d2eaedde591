/*
 * Translates between a car adapter's byte frames and the app. parseFrame reads each frame by its
 * type byte and publishes its fields as numbered params, key codes, radar levels and temperatures,
 * while cmd turns numbered UI events into ToolkitDev.writeMcu writes, mostly through sendCommand.
 * onInit hooks Runnables to events and onRelease unhooks them: ACC on starts a retry burst of mode
 * and startup frames, GPS heading changes send a compass sector, and volume changes send a step
 * from steps. Frame 50 sets the static camera fields that cmd reads, frames 35 and 39 fill the
 * tables that register replays, and key frames keep the pressed entry for the release.
 */
package module.canbus;

import app.canbus.*;

import app.ObjApp;
import module.main.DataMain;
import module.main.HandlerMain;

import android.content.Intent;
import android.os.SystemProperties;

import app.App;
import app.canbus2.ControlHub;
import com.valdetra.ipc.ModuleObject;
import module.main.EventMain;
import util.ToolkitMath;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.EventUtil;
import dev.ToolkitDev;
import util.log.LogType;
import util.JumpPage;
import module.sound.DataSound;
import module.sound.EventSound;
import com.valdetra.ipc.IModuleCallback;

/**
 * The static fields mode, leftRightLightType and cameraFlag are shared by every instance. The
 * other state belongs to one instance and is touched by parseFrame, cmd and the Runnables.
 */
public class CAR_0214_RZC_XP1_14Prado extends BaseModule {
    /**
     * Starts at 1, the same default that setMode and timeoutTask read from slot 2 of mSph. Only
     * setMode overwrites it.
     */
    public static int mode = 1;
    /**
     * Written from bit 2 of byte 2 in frame 50. Together with cameraFlag it decides whether the
     * arm-back state is switched on.
     */
    public static int leftRightLightType;
    /**
     * Bit 3 of byte 2 in frame 50. Event 1005 in cmd reads it to choose between its two camera
     * mappings, so a frame 50 must arrive before that mapping is meaningful.
     */
    public static int cameraFlag;
    public static final int[] steps;
    static {
        // The table has 37 entries, indexed 0..36, and ledTask clamps its index to exactly that
        // range. The steps rise by 3, then by 2, then by 1 up to 63: index 5 gives 14, and any
        // count of 36 or more gives 63.
        steps = new int[]{0, 3, 6, 9, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 38, 40, 42, 44, 46, 48, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63};
    }

    /**
     * One row per index of the five-pair table in frame 35. syncParam replays the rows for id 105.
     */
    public int[][] angleTables = new int[5][];
    /**
     * One row per index of the fifteen-pair table in frame 39. syncParam replays the rows for id
     * 134.
     */
    public int[][] angleTablesB = new int[15][];
    /**
     * Index into functionKeys of the last pressed steering code, or 255 once its release has been
     * sent. It starts at 0, so in the general path a release frame before any press sends the
     * key-up of entry 0, key 7.
     */
    public int lastFunctionIndex;
    /**
     * Index into seekCodes of the last matched frame-42 code. The starting value 255 means nothing
     * is held, so a release that arrives first sends nothing.
     */
    public int currentIndex = 255;
    /**
     * Latest function code from frame 32, masked to 0..255. In the path for car id 196822 a value
     * of 0 marks a release.
     */
    public int lastFunctionCode = 0;
    // Pairs of {steering wheel function code, key code}
    public int[][] functionKeys = {{1, 7}, {2, 8}, {3, 4}, {4, 3}, {7, 2}, {8, 12}, {9, 18}, {10, 26}, {19, 4}, {20, 3}, {21, 6},
            {22, 16}, {129, 7}, {130, 8}, {131, 3}, {132, 4}, {133, 34}, {134, 35}, {135, 25}, {136, 2}, {11, 13}};
    public int lastPanelCode = 0;
    public int[][] panelKeys = {{22, 29}, {129, 7}, {130, 8}, {133, 31}, {134, 30}, {135, 25}};
    /**
     * Latest panel code from frame 42, masked to 0..255. Its value chooses between launching an
     * activity and sending a key.
     */
    public int lastSeekCode = 0;
    // Pairs of {panel button code, key code}
    public int[][] seekCodes = {{1, 7}, {2, 8}, {3, 0}, {4, 34}, {5, 35}, {6, 32}, {7, 33}, {8, 29}, {9, 6}, {10, 21}, {11, 5},
            {12, 22}, {13, 56}, {14, 54}, {15, 1}, {16, 38}, {17, 63}, {18, 72}, {19, 71}, {20, 55}, {21, 13}, {22, 2},
            {23, 18}, {24, 26}, {25, 12}, {26, 5}, {27, 5}, {33, 16}, {34, -1}, {35, 62}, {36, 18}};
    public boolean lightOffPending = false;
    /**
     * Remaining runs of eqCloseTask before it closes the EQ screen. Only launchEqActivity raises
     * it, and only eqCloseTask lowers it.
     */
    public int eqCountdown = 0;
    // Counts down after the EQ screen was opened and closes it once the countdown is over
    public Runnable eqCloseTask = new Runnable() {
        @Override
        public void run() {
            // launchEqActivity sets the countdown to 4, and every run lowers it by one. Once it is
            // 0, the next run dismisses the EQ activity if it is still on top and stops the
            // repeat. A new EQ press resets the count and so keeps the screen open longer.
            if (CAR_0214_RZC_XP1_14Prado.this.eqCountdown <= 0) {
                // The close runs only while the EQ activity is still on top. If another screen has
                // been opened in the meantime, it is left alone and the task still removes itself.
                if (CanbusFactory.getTopActivity().equals("com.valdetra.carinfo.camry2012.xp.ToyotaLexusEQActi")) {
                    JumpPage.bringFrontToBack();
                }
                HandlerCanbus.removeSecondTick(CAR_0214_RZC_XP1_14Prado.this.eqCloseTask);
            }
            // Example: from 4, runs one to four lower the count to 0 and the fifth run closes the
            // screen. The decrement is skipped at 0, so the count never goes negative.
            if (CAR_0214_RZC_XP1_14Prado.this.eqCountdown > 0) {
                CAR_0214_RZC_XP1_14Prado.this.eqCountdown--;
            }
        }
    };
    public final int variant;

    /**
     * Only sets variant. Event hooks and timers are set up in onInit, not here.
     */
    public CAR_0214_RZC_XP1_14Prado() {
        variant = 2;
    }

    /**
     * Entry point for UI commands. Each case checks the input array, normalises or clamps ints[0]
     * in place and forwards it, mostly through sendCommand. A few cases write raw frames directly.
     * Unknown events, null arrays and short arrays end the call without sending anything, and
     * nothing is reported back.
     */
    @Override
    public void cmd(int event, int[] ints, float[] flts, String[] strs) {
        // Event numbers and command prefixes differ. Event 0 sends prefix 6, events 1..6 send
        // 0..5, events 7..10 keep their number, events 11..18 send 12..19, and events 19 and 21
        // send 35 and 34.
        switch (event) {
            case 0:
                // A null or empty array ends the call without sending. The same guard precedes
                // every case below that reads ints[0].
                if (ints == null || ints.length <= 0) return;
                // Values are clamped into the caller's array, so the caller sees the clamped value
                // afterwards.
                if (ints[0] < 0) ints[0] = 0;
                else if (ints[0] > 4) ints[0] = 4;
                // Example: 7 is clamped to 4 and goes out as prefix 6 with value 4. -3 is clamped
                // to 0.
                sendCommand(6, ints[0]);
                return;
            case 1:
                if (ints == null || ints.length <= 0) return;
                // Any nonzero value becomes 1. The normalised value is written back into the
                // caller's array.
                if (ints[0] != 0) ints[0] = 1;
                sendCommand(0, ints[0]);
                return;
            case 2:
                if (ints == null || ints.length <= 0) return;
                if (ints[0] != 0) ints[0] = 1;
                sendCommand(1, ints[0]);
                return;
            case 3:
                if (ints == null || ints.length <= 0) return;
                if (ints[0] != 0) ints[0] = 1;
                sendCommand(2, ints[0]);
                return;
            case 4:
                if (ints == null || ints.length <= 0) return;
                if (ints[0] != 0) ints[0] = 1;
                sendCommand(3, ints[0]);
                return;
            case 5:
                if (ints == null || ints.length <= 0) return;
                if (ints[0] != 0) ints[0] = 1;
                sendCommand(4, ints[0]);
                return;
            case 6:
                if (ints == null || ints.length <= 0) return;
                // Range 0..6, so 9 becomes 6 before it is sent with prefix 5.
                if (ints[0] < 0) ints[0] = 0;
                else if (ints[0] > 6) ints[0] = 6;
                sendCommand(5, ints[0]);
                return;
            case 7:
                if (ints == null || ints.length <= 0) return;
                if (ints[0] < 0) ints[0] = 0;
                else if (ints[0] > 3) ints[0] = 3;
                sendCommand(7, ints[0]);
                return;
            case 8:
                // Events 8, 9 and 10 ignore ints and always send value 0, so a null array is
                // accepted for them.
                sendCommand(8, 0);
                return;
            case 9:
                sendCommand(9, 0);
                return;
            case 10:
                sendCommand(10, 0);
                return;
            case 11:
                if (ints == null || ints.length <= 0) return;
                if (ints[0] < 0) ints[0] = 0;
                else if (ints[0] > 3) ints[0] = 3;
                sendCommand(12, ints[0]);
                return;
            case 12:
                if (ints == null || ints.length <= 0) return;
                if (ints[0] != 0) ints[0] = 1;
                sendCommand(13, ints[0]);
                return;
            case 13:
                if (ints == null || ints.length <= 0) return;
                if (ints[0] != 0) ints[0] = 1;
                sendCommand(14, ints[0]);
                return;
            case 14:
                if (ints == null || ints.length <= 0) return;
                // Only 0 and 1 are accepted here. Other values are dropped rather than normalised.
                switch (ints[0]) {
                    case 0:
                        sendCommand(15, 0);
                        return;
                    case 1:
                        sendCommand(15, 1);
                        return;
                    default:
                        return;
                }
            case 15:
                if (ints == null || ints.length <= 0) return;
                if (ints[0] != 0) ints[0] = 1;
                sendCommand(16, ints[0]);
                return;
            case 16:
                if (ints == null || ints.length <= 0) return;
                if (ints[0] != 0) ints[0] = 1;
                sendCommand(17, ints[0]);
                return;
            case 17:
                if (ints == null || ints.length <= 0) return;
                if (ints[0] != 0) ints[0] = 1;
                sendCommand(18, ints[0]);
                return;
            case 18:
                if (ints == null || ints.length <= 0) return;
                if (ints[0] != 0) ints[0] = 1;
                sendCommand(19, ints[0]);
                return;
            case 19:
                if (ints == null || ints.length <= 0) return;
                // The value is forwarded unclamped. sendCommand truncates it to a byte, so 300
                // goes out as 44.
                sendCommand(35, ints[0]);
                return;
            case 20:
                if (ints == null || ints.length <= 0) return;
                // Only 65 and 31 are recognised. 65 sends three frames that differ only in the
                // last byte (1, 2 and 3).
                if (ints[0] == 65) {
                    ToolkitDev.writeMcu(227, -112, 2, 65, 1);
                    ToolkitDev.writeMcu(227, -112, 2, 65, 2);
                    ToolkitDev.writeMcu(227, -112, 2, 65, 3);
                    return;
                } else if (ints[0] == 31) {
                    ToolkitDev.writeMcu(227, -112, 2, 31, 0);
                    return;
                } else {
                    return;
                }
            case 21:
                if (ints == null || ints.length <= 0) return;
                // Forwarded without clamping, like event 19. sendCommand keeps only the low byte.
                sendCommand(34, ints[0]);
                return;
            case 30:
                // Raw passthrough: ints[0] is the command prefix and ints[1] its value, both truncated
                // to a byte by sendCommand.
                if (!hasLength(ints, 2)) return;
                sendCommand(ints[0], ints[1]);
                return;
            case 40:
                if (!hasLength(ints, 2)) return;
                // Uses the same -125 header as sendCommand, but the two values are passed as ints,
                // without the byte cast that sendCommand applies.
                ToolkitDev.writeMcu(227, -125, 2, ints[0], ints[1]);
                return;
            case 44:
                if (!hasLength(ints, 2)) return;
                // Header 132 is the one ledTask and timeoutTask also use for their frames. Here
                // the caller chooses both bytes.
                ToolkitDev.writeMcu(227, 132, 2, ints[0], ints[1]);
                return;
            case 50:
                if (!hasLength(ints, 1)) return;
                // No range check is made: any int becomes the shared mode, is published as param
                // 239 and is persisted if it differs.
                setMode(ints[0]);
                return;
            case 1005:
                if (!hasLength(ints, 2)) return;
                ObjApp.getMsgView().log(LogType.CANBUS, "C_CAMERA_MODE = " + ints[0] + "=========== " + ints[1]);
                // Nothing is sent while ints[1] is 0. The log line is written first, so ignored
                // requests are still logged.
                if (ints[1] == 0 || ints.length <= 0) return;
                // The mapping depends on the camera bit from frame 50. With the bit set, 0, 2 and
                // 3 send 2, 1 and 3, and 4 turns off the arm-back state. Without it, 0, 2 and 3
                // send 4, 7 and 3, and 4 is ignored.
                if (cameraFlag != 0) {
                    if (ints[0] == 0) {
                        sendCommand(33, 2);
                        return;
                    } else if (ints[0] == 2) {
                        sendCommand(33, 1);
                        return;
                    } else if (ints[0] == 3) {
                        sendCommand(33, 3);
                        return;
                    } else if (ints[0] == 4) {
                        // Mode 4 sends no frame here. It only clears the arm-back state that frame
                        // 50 may have set.
                        CanbusFactory.setArmBackCar(0);
                        return;
                    } else {
                        return;
                    }
                } else if (ints[0] == 0) {
                    sendCommand(33, 4);
                    return;
                } else if (ints[0] == 2) {
                    sendCommand(33, 7);
                    return;
                } else if (ints[0] != 3) {
                    return;
                } else {
                    sendCommand(33, 3);
                    return;
                }
            case 1029:
                if (!hasLength(ints, 3)) return;
                // Scale the touch point to the 1023 x 1000 range of the car screen
                int x = (ints[1] * 1023) / ObjApp.getWidth();
                // Integer division truncates. With a screen width of 1024, a touch at x = 512
                // gives 512*1023/1024 = 511.
                int y = (ints[2] * 1000) / ObjApp.getHeight();
                // The flag byte is the inverse of ints[0]: 0 sends 1 and 1 sends 0. Any other value
                // sends nothing. Each coordinate is sent as a high byte followed by a low byte.
                if (ints[0] == 0) {
                    // For x = 511, x >> 8 is 1 and x & 255 is 255. The split holds while the
                    // scaled value fits in 16 bits, which the 1023 and 1000 ranges keep for points
                    // inside the screen.
                    ToolkitDev.writeMcu(227, 152, 6, 1, x >> 8, x & 255, y >> 8, y & 255, 0);
                    return;
                } else if (ints[0] == 1) {
                    ToolkitDev.writeMcu(227, 152, 6, 0, x >> 8, x & 255, y >> 8, y & 255, 0);
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * mode is static, so every instance shares it. The value is persisted in slot 2 of mSph, with
     * a default of 1, only when it differs from what is stored, which avoids a write on every
     * retry from timeoutTask.
     */
    public final void setMode(int mode2) {
        mode = mode2;
        // The mode is published as param 239 before the stored copy is checked, so listeners see
        // it even when nothing is written.
        CanbusFactory.sendParam(239, mode2);
        // Reading back with default 1 means that, on a fresh store, a first call with 1 writes
        // nothing.
        int mode3 = mSph.get(2, 1);
        if (mode3 != mode) mSph.putDelay(2, mode);
    }

    /**
     * Last GPS heading copied in by compassTask. Only that task reads it.
     */
    public float angle = 0.0f;
    public int brightness = 255;
    /**
     * Sector 0..7 computed on each compassTask run. It starts at 255, which no sector produces.
     */
    public int direction = 255;
    // Maps the compass angle to one of eight sectors and sends it when it changes
    public Runnable compassTask = new Runnable() {
        @Override
        public void run() {
            // Runs on every NE_GPS_ANGLE notification registered in onInit. The shared angle is
            // copied once into the field, and all tests below read that copy.
            CAR_0214_RZC_XP1_14Prado.this.angle = DataMain.sGpsAngle;
            // The angle is split into eight 45-degree sectors centred on the multiples of 45. Even
            // sectors include both edges, so 22.5 and 337.5 give 4, and 67.5 and 112.5 give 6.
            // Angles outside 0..360, or NaN, fall through to 4. For example, 45 gives 5 and 90
            // gives 6.
            if (CAR_0214_RZC_XP1_14Prado.this.angle <= 22.5d && CAR_0214_RZC_XP1_14Prado.this.angle >= 0.0f) {
                CAR_0214_RZC_XP1_14Prado.this.direction = 4;
            } else if (CAR_0214_RZC_XP1_14Prado.this.angle >= 337.5d && CAR_0214_RZC_XP1_14Prado.this.angle <= 360.0f) {
                CAR_0214_RZC_XP1_14Prado.this.direction = 4;
            } else if (CAR_0214_RZC_XP1_14Prado.this.angle > 22.5d && CAR_0214_RZC_XP1_14Prado.this.angle < 67.5d) {
                CAR_0214_RZC_XP1_14Prado.this.direction = 5;
            } else if (CAR_0214_RZC_XP1_14Prado.this.angle >= 67.5d && CAR_0214_RZC_XP1_14Prado.this.angle <= 112.5d) {
                CAR_0214_RZC_XP1_14Prado.this.direction = 6;
            } else if (CAR_0214_RZC_XP1_14Prado.this.angle > 112.5d && CAR_0214_RZC_XP1_14Prado.this.angle < 157.5d) {
                CAR_0214_RZC_XP1_14Prado.this.direction = 7;
            } else if (CAR_0214_RZC_XP1_14Prado.this.angle >= 157.5d && CAR_0214_RZC_XP1_14Prado.this.angle <= 202.5d) {
                CAR_0214_RZC_XP1_14Prado.this.direction = 0;
            } else if (CAR_0214_RZC_XP1_14Prado.this.angle > 202.5d && CAR_0214_RZC_XP1_14Prado.this.angle < 247.5d) {
                CAR_0214_RZC_XP1_14Prado.this.direction = 1;
            } else if (CAR_0214_RZC_XP1_14Prado.this.angle >= 247.5d && CAR_0214_RZC_XP1_14Prado.this.angle <= 292.5d) {
                CAR_0214_RZC_XP1_14Prado.this.direction = 2;
            } else if (CAR_0214_RZC_XP1_14Prado.this.angle > 292.5d && CAR_0214_RZC_XP1_14Prado.this.angle < 337.5d) {
                CAR_0214_RZC_XP1_14Prado.this.direction = 3;
            } else {
                CAR_0214_RZC_XP1_14Prado.this.direction = 4;
            }
            // brightness holds the last direction sent. It starts at 255, which no sector uses, so
            // the first run always sends.
            if (CAR_0214_RZC_XP1_14Prado.this.direction == CAR_0214_RZC_XP1_14Prado.this.brightness) return;
            // Header 131 with selector 48 carries the sector. It is sent only on a change, so a
            // steady heading produces no frames.
            ToolkitDev.writeMcu(227, 131, 2, 48, CAR_0214_RZC_XP1_14Prado.this.direction);
            CAR_0214_RZC_XP1_14Prado.this.brightness = CAR_0214_RZC_XP1_14Prado.this.direction;
        }
    };
    /**
     * Runs on each NE_VOL_SRC notification, which onInit registers only when sCanbusId_H is 2 and
     * isAnalysisByServer is true. Example: source volume 24 sends steps[24] = 51, and a volume of
     * 40 is clamped to 36 and sends 63.
     */
    public Runnable ledTask = new Runnable() {
        @Override
        public void run() {
            ToolkitDev.writeMcu(227, 132, 2, 7, CAR_0214_RZC_XP1_14Prado.steps[ToolkitMath.clamp(DataSound.sVolSrc, 0, 36)]);
        }
    };
    /**
     * The store is named after getClass().getSimpleName(), so a subclass would use its own store.
     * Slot 2 holds the mode. addTick in onInit and removeTick in onRelease must stay paired.
     */
    public SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    /**
     * Retry counter for timeoutTask, kept as a byte. pollTask and timeoutTask itself reset it to
     * 8.
     */
    public byte tick = 8;
    /**
     * Registered on NE_ACC_ON in onInit. It does not check the ACC state itself; timeoutTask tests
     * sAccOn on each run.
     */
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // Each poll restarts the retry window by rescheduling timeoutTask with a fresh count.
            ControlHub.CanbusKeys.schedule(CAR_0214_RZC_XP1_14Prado.this.timeoutTask);
            CAR_0214_RZC_XP1_14Prado.this.tick = 8;
        }
    };
    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // tick is reset to 8 by pollTask, so after a poll this task sends its frames on up to
            // seven runs. It cancels itself when the count reaches 0, and only while accOn is 1
            // does it resend the stored mode and the startup frames.
            CAR_0214_RZC_XP1_14Prado.this.tick = (byte) (CAR_0214_RZC_XP1_14Prado.this.tick - 1);
            // Trace from 8: runs one to seven see 7 down to 1 and send. Run eight sees 0, cancels
            // the task and resets the count to 8 for the next cycle.
            if (CAR_0214_RZC_XP1_14Prado.this.tick > 0) {
                if (DataMain.sAccOn == 1) {
                    // The persisted mode is resent through setMode, so param 239 is republished on
                    // every retry.
                    CAR_0214_RZC_XP1_14Prado.this.setMode(CAR_0214_RZC_XP1_14Prado.this.mSph.get(2, 1));
                    // Three fixed frames with headers 129, 132 and 144 follow the mode, in this
                    // order, on every retry.
                    ToolkitDev.writeMcu(227, 129, 1, 1);
                    ToolkitDev.writeMcu(227, 132, 2, 8, 1);
                    ToolkitDev.writeMcu(227, 144, 2, 48, 0);
                }
            } else {
                ControlHub.CanbusKeys.cancel(CAR_0214_RZC_XP1_14Prado.this.timeoutTask);
                CAR_0214_RZC_XP1_14Prado.this.tick = 8;
            }
        }
    };

    /**
     * Dispatches on the frame type. Each case reads fixed offsets and publishes values through
     * CanbusFactory.sendParam, key codes, radar handlers or tempOut. Some cases also update state
     * that later frames, cmd or register read: the function and seek indices, the angle tables,
     * lightOffPending, cameraFlag and leftRightLightType. Unknown types return without effect.
     */
    @Override
    public void parseFrame(byte[] array, int start, int length) {
        // array[start] is the frame type, and fields begin at start + 2. The frame must be long
        // enough for every offset a case reads; no length check is made here.
        switch (array[start]) {
            case 26:
                // Only bit 6 of byte 3 is read, into param 133.
                CanbusFactory.sendParam(133, (array[start + 3] >> 6) & 1);
                return;
            // Frame bytes are signed, so a shift keeps the sign bits, but the mask removes them:
            // (byte) 0x80 is -128, and -128 >> 7 is -1, which & 1 gives 1. Every bit read in this
            // method relies on that mask.
            case 29:
                // Radar decoding runs only when isAnalysisByServer is true. Otherwise frame 29
                // does nothing at all.
                if (DataCanbus.isAnalysisByServer()) {
                    // The bytes at +2..+5 are compared, stored and passed to the handlers in one
                    // fixed order: +2 goes to RadarFl and radarFl, and so on through +5 to RadarFr
                    // and radarFr.
                    int levelBL = array[start + 2] & 255;
                    int levelBR = array[start + 3] & 255;
                    int levelFL = array[start + 4] & 255;
                    int levelFR = array[start + 5] & 255;
                    // Compare against the stored levels before they are overwritten below. The
                    // change handling runs only when a level differs and busyFlag is 0. All-zero
                    // levels start a two-step countdown, but only when sRadar is 1; any other
                    // change raises the change flag.
                    if ((ControlHub.CommandPackets.RadarFl != levelBL || ControlHub.CommandPackets.RadarFml != levelBR || ControlHub.CommandPackets.RadarFmr != levelFL || ControlHub.CommandPackets.RadarFr != levelFR) && DataMain.sHostBackcar == 0) {
                        if (levelBL == 0 && levelBR == 0 && levelFL == 0 && levelFR == 0) {
                            if (DataMain.sRadar == 1) {
                                ControlHub.CommandPackets.radarnum = 2;
                                ControlHub.CanbusKeys.schedule(ControlHub.CommandPackets.countdownTask);
                            }
                        } else {
                            // Any change that leaves at least one level nonzero calls radar(1),
                            // even if only one sensor moved.
                            HandlerMain.radar(1);
                        }
                    }
                    // Stored unconditionally, so the next frame is compared against this one even
                    // if busyFlag blocked the change handling.
                    ControlHub.CommandPackets.RadarFl = levelBL;
                    ControlHub.CommandPackets.RadarFml = levelBR;
                    ControlHub.CommandPackets.RadarFmr = levelFL;
                    ControlHub.CommandPackets.RadarFr = levelFR;
                    // encodeDirection converts the raw bytes before they reach the handlers. The
                    // stored Radar fields keep the raw values used for the next comparison.
                    HandlerMain.radarFl(ControlHub.CommandPackets.encodeDirection(array[start + 2] & 255));
                    HandlerMain.radarFml(ControlHub.CommandPackets.encodeDirection(array[start + 3] & 255));
                    HandlerMain.radarFmr(ControlHub.CommandPackets.encodeDirection(array[start + 4] & 255));
                    HandlerMain.radarFr(ControlHub.CommandPackets.encodeDirection(array[start + 5] & 255));
                    return;
                }
                return;
            case 30:
                // The rear levels are neither stored nor compared, so no change handling runs for
                // them.
                if (DataCanbus.isAnalysisByServer()) {
                    HandlerMain.radarRl(ControlHub.CommandPackets.encodeDirection(array[start + 2] & 255));
                    HandlerMain.radarRml(ControlHub.CommandPackets.encodeDirection(array[start + 3] & 255));
                    HandlerMain.radarRmr(ControlHub.CommandPackets.encodeDirection(array[start + 4] & 255));
                    HandlerMain.radarRr(ControlHub.CommandPackets.encodeDirection(array[start + 5] & 255));
                }
                // The byte-6 flags are published even when server analysis is off. Bits 6 and 7 go
                // out as single flags, and bits 0..2 form a 0..7 value.
                CanbusFactory.sendParam(159, (array[start + 6] >> 6) & 1);
                CanbusFactory.sendParam(160, (array[start + 6] >> 7) & 1);
                CanbusFactory.sendParam(161, (array[start + 6] >> 0) & 7);
                return;
            case 31:
                // The low nibble of byte 2 goes to param 97, which sub-frame 2 of frame 65 and
                // sub-frame 3 of frame 125 also write, with wider values.
                CanbusFactory.sendParam(97, (array[start + 2] >> 0) & 15);
                CanbusFactory.sendParam(98, (array[start + 2] >> 7) & 1);
                CanbusFactory.sendParam(99, array[start + 3] & 255);
                return;
            case 32: {
                if (DataCanbus.isAnalysisByServer()) {
                    // This car id reads the function code from offset 4 and searches only the
                    // first ten table entries. A code of 0 means release: it repeats the last
                    // pressed key with state 1.
                    if (DataCanbus.sCanbusId == 196822) {
                        this.lastFunctionCode = array[start + 4] & 255;
                        int index = 0;
                        // The scan stops at the first match. With no match, index ends at 10 and a
                        // press sends nothing.
                        while (index < 10) {
                            if (this.lastFunctionCode == this.functionKeys[index][0]) {
                                if (this.lastFunctionCode != 0) this.lastFunctionIndex = index;
                                break;
                            }
                            index++;
                        }
                        if (this.lastFunctionCode != 0) {
                            if (index < 10) ControlHub.CanbusKeys.sendKeyCode(this.functionKeys[index][1], 0);
                            return;
                        } else {
                            // Example: code 2 matches entry 1 and sends key 8 down, and a
                            // following code 0 sends key 8 up. Code 0 is not in the table, so the
                            // search leaves lastFunctionIndex at the pressed entry.
                            ControlHub.CanbusKeys.sendKeyCode(this.functionKeys[this.lastFunctionIndex][1], 1);
                            return;
                        }
                    }
                    // In this layout, offset 2 holds the code and offset 3 the state.
                    int type = array[start + 2];
                    int state = array[start + 3];
                    this.lastFunctionCode = type & 255;
                    int index = 0;
                    // The whole table is searched here, so codes 21, 22, 129..136 and 11 are
                    // recognised only in this path.
                    while (index < this.functionKeys.length) {
                        if (this.lastFunctionCode == this.functionKeys[index][0]) {
                            if (this.lastFunctionCode != 0) this.lastFunctionIndex = index;
                            break;
                        }
                        index++;
                    }
                    // A nonzero state is a press. An unknown code sends nothing, and
                    // lastFunctionIndex keeps its previous value because the search did not match.
                    if ((state & 255) != 0) {
                        if (index < this.functionKeys.length) {
                            ControlHub.CanbusKeys.sendKeyCode(this.functionKeys[index][1], 0);
                        }
                    } else {
                        // 255 is the "nothing held" sentinel. It stops a second release frame from
                        // sending a key-up again.
                        if (this.lastFunctionIndex < this.functionKeys.length && this.lastFunctionIndex != 255) {
                            ControlHub.CanbusKeys.sendKeyCode(this.functionKeys[this.lastFunctionIndex][1], 1);
                        }
                        this.lastFunctionIndex = 255;
                    }
                }
                return;
            }
            case 33:
                // The byte at offset 8 is shifted into bits 24..31 and merged into params 100 and
                // 102 but not into 101. For example, bytes 0x01 at +8 and 0x02, 0x03 at +2, +3
                // give 0x01000203.
                int a = (array[start + 8] & 255) << 24;
                CanbusFactory.sendParam(100, a | ((array[start + 2] & 255) << 8) | (array[start + 3] & 255));
                CanbusFactory.sendParam(101, ((array[start + 4] & 255) << 8) | (array[start + 5] & 255));
                CanbusFactory.sendParam(102, ((((array[start + 6] & 255) << 8) | a) | (array[start + 7] & 255)));
                return;
            case 34:
                // Same packing as param 104 in frame 35: the flag byte in bits 24..31 and a
                // big-endian 16-bit value below it.
                int a2 = (array[start + 2] & 255) << 24;
                int b = ((array[start + 3] & 255) << 8) | (array[start + 4] & 255);
                // 0xFFFF is treated as "no value" and reported as 0.
                if (b == 65535) b = 0;
                // Example: bytes 1, 0xFF, 0xFF give 0x01000000, because the flag is kept while the
                // value is zeroed.
                CanbusFactory.sendParam(103, a2 | b);
                return;
            case 35:
                // Car id 196822 uses a bit-field layout for frame 35 that publishes params 10..28,
                // 37, 65 and 77 instead of param 104 and the table for id 105.
                if (DataCanbus.sCanbusId == 196822) {
                    int unlcok = array[start + 2];
                    int lock = array[start + 3];
                    int reset = array[start + 6];
                    CanbusFactory.sendParam(10, (unlcok >> 7) & 1);
                    CanbusFactory.sendParam(11, (unlcok >> 6) & 1);
                    // Param 12 takes bits 4..5 as a 0..3 value while param 13 takes bit 4 alone,
                    // so bit 4 feeds both.
                    CanbusFactory.sendParam(12, (unlcok >> 4) & 3);
                    CanbusFactory.sendParam(13, (unlcok >> 4) & 1);
                    CanbusFactory.sendParam(26, (unlcok >> 3) & 1);
                    CanbusFactory.sendParam(14, (unlcok >> 2) & 1);
                    CanbusFactory.sendParam(18, (lock >> 7) & 1);
                    CanbusFactory.sendParam(19, (lock >> 6) & 1);
                    CanbusFactory.sendParam(20, (lock >> 5) & 1);
                    // Param 77 reads bits 5..7 as a three-bit value, overlapping the single bits
                    // sent as params 18, 19 and 20.
                    CanbusFactory.sendParam(77, (lock >> 5) & 7);
                    int tmp2 = lock & 15;
                    // The low nibble is capped at 7, so 12 reports 7.
                    if (tmp2 > 7) tmp2 = 7;
                    CanbusFactory.sendParam(21, tmp2);
                    int leftTemp = array[start + 4];
                    int rightTemp = array[start + 5];
                    // The system property swaps the left and right bytes before they are decoded,
                    // so params 27 and 28 trade sources.
                    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                        leftTemp = array[start + 5];
                        rightTemp = array[start + 4];
                    }
                    // Example: 22 is reported as 22, 30 as -1, 31 as -3 and 0 as -2.
                    if (leftTemp != 0) {
                        if (leftTemp != 31) {
                            // Unlike frame 40, these bytes are not masked, so a byte of 128 or
                            // more is negative here and reports -1. Accepted codes are passed
                            // through unconverted.
                            if ((leftTemp < 1 || leftTemp > 29) && (leftTemp < 32 || leftTemp > 36)) {
                                CanbusFactory.sendParam(27, -1);
                            } else {
                                CanbusFactory.sendParam(27, leftTemp);
                            }
                        } else {
                            CanbusFactory.sendParam(27, -3);
                        }
                    } else {
                        CanbusFactory.sendParam(27, -2);
                    }
                    if (rightTemp != 0) {
                        if (rightTemp != 31) {
                            if ((rightTemp < 1 || rightTemp > 29) && (rightTemp < 32 || rightTemp > 36)) {
                                CanbusFactory.sendParam(28, -1);
                            } else {
                                CanbusFactory.sendParam(28, rightTemp);
                            }
                        } else {
                            CanbusFactory.sendParam(28, -3);
                        }
                    } else {
                        CanbusFactory.sendParam(28, -2);
                    }
                    // Bits 7, 6 and 0 of byte 6 go to params 65, 16 and 37. Frame 40 also writes
                    // param 37 from bit 0 of its byte 6.
                    CanbusFactory.sendParam(65, (reset >> 7) & 1);
                    CanbusFactory.sendParam(16, (reset >> 6) & 1);
                    CanbusFactory.sendParam(37, (reset >> 0) & 1);
                    return;
                }
                // Outside car id 196822, byte 2 is a flag shifted into bits 24..31 and shared by
                // param 104 and every table row.
                int a3 = (array[start + 2] & 255) << 24;
                int b2 = ((array[start + 3] & 255) << 8) | (array[start + 4] & 255);
                if (b2 == 65535) b2 = 0;
                CanbusFactory.sendParam(104, a3 | b2);
                // Five big-endian pairs are read from offsets 5..14, each tagged with its row
                // index and carrying the byte-2 flag in bits 24..31. A row is replaced only when
                // CanbusFactory.sendCommand returns true. Rows stay null until the first such
                // frame.
                for (int i = 0; i < 5; i++) {
                    // Example for row 1: 0x12 at +7 and 0x34 at +8 with a zero flag give {1,
                    // 0x1234}.
                    int[] tmp = {i, (((array[(i * 2) + start + 5] & 255) << 8) | a3 | (array[((i * 2) + start) + 6] & 255))};
                    // The previous row is passed as the third argument and is null before the
                    // first accepted frame. Only the boolean result decides whether the new row is
                    // kept.
                    if (CanbusFactory.sendCommand(105, tmp, this.angleTables[i])) this.angleTables[i] = tmp;
                }
                return;
            case 36:
                int doorBits = array[start + 2];
                // reverseFlag swaps which bit feeds params 1 and 2. The other bits map the same
                // way either way.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusFactory.sendParam(1, (doorBits >> 6) & 1);
                    CanbusFactory.sendParam(2, (doorBits >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (doorBits >> 7) & 1);
                    CanbusFactory.sendParam(2, (doorBits >> 6) & 1);
                }
                CanbusFactory.sendParam(3, (doorBits >> 4) & 1);
                CanbusFactory.sendParam(4, (doorBits >> 5) & 1);
                CanbusFactory.sendParam(5, (doorBits >> 3) & 1);
                // Only bit 7 of byte 3 is read, into param 0. Sub-frame 1 of frame 65 writes param
                // 0 from bit 5 of its own byte.
                CanbusFactory.sendParam(0, (array[start + 3] >> 7) & 1);
                return;
            case 37:
                int a4 = array[start + 2] & 255;
                CanbusFactory.sendParam(106, (a4 & 128) == 0 ? 0 : 1);
                CanbusFactory.sendParam(107, (a4 & 64) == 0 ? 0 : 1);
                CanbusFactory.sendParam(108, (a4 & 32) == 0 ? 0 : 1);
                CanbusFactory.sendParam(109, (a4 & 4) == 0 ? 0 : 1);
                // The low two bits of byte 2 are a value shared by all five readings that follow.
                // Bit 2 is sent separately as param 109.
                int b3 = a4 & 3;
                int c = b3 << 24;
                int d = array[start + 3] & 255;
                // 255 marks an absent reading and is widened to 0xFFFFFF. The unit bits in c stay
                // in bits 24..25, so b3 = 1 and d = 40 send 0x01000028.
                if (d == 255) d = 16777215;
                CanbusFactory.sendParam(110, c | d);
                // The value dispatched to the callbacks packs b3 into bits 12..13, the slot number
                // into bits 8..11 (256, 512, 768 and 1024 are slots 1 to 4) and the raw byte into
                // bits 0..7. For b3 = 1 and d = 40 this gives 0x1128. A 255 byte stays 255 here,
                // because only the low byte of 0xFFFFFF survives the mask.
                ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{8, (b3 << 12 & 61440) | 256 | (d & 255)}, null, null);
                int d2 = array[start + 4] & 255;
                if (d2 == 255) d2 = 16777215;
                CanbusFactory.sendParam(111, c | d2);
                ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{8, (b3 << 12 & 61440) | 512 | (d2 & 255)}, null, null);
                int d3 = array[start + 5] & 255;
                if (d3 == 255) d3 = 16777215;
                CanbusFactory.sendParam(112, c | d3);
                ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{8, (b3 << 12 & 61440) | 768 | (d3 & 255)}, null, null);
                int d4 = array[start + 6] & 255;
                if (d4 == 255) d4 = 16777215;
                CanbusFactory.sendParam(113, c | d4);
                ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{8, (b3 << 12 & 61440) | 1024 | (d4 & 255)}, null, null);
                // The fifth value is published only as param 114 and is never dispatched to the
                // callbacks.
                int d5 = array[start + 7] & 255;
                CanbusFactory.sendParam(114, c | (d5 == 255 ? 16777215 : d5));
                return;
            case 38:
                int a5 = array[start + 2] & 255;
                CanbusFactory.sendParam(115, (a5 & 128) == 0 ? 0 : 1);
                // Bits 4..6 give a 0..7 value, and bits 2..3 and 0..1 give 0..3 each. Example:
                // 0xB6 gives 1, 3, 1 and 2 for params 115 to 118.
                CanbusFactory.sendParam(116, (a5 & 112) >> 4);
                CanbusFactory.sendParam(117, (a5 & 12) >> 2);
                CanbusFactory.sendParam(118, a5 & 3);
                int b4 = array[start + 3] & 255;
                CanbusFactory.sendParam(119, (b4 & 128) == 0 ? 0 : 1);
                CanbusFactory.sendParam(120, (b4 & 64) == 0 ? 0 : 1);
                CanbusFactory.sendParam(121, (b4 & 32) == 0 ? 0 : 1);
                CanbusFactory.sendParam(122, (b4 & 16) == 0 ? 0 : 1);
                CanbusFactory.sendParam(123, b4 & 7);
                int c2 = array[start + 4] & 255;
                CanbusFactory.sendParam(124, (c2 & 128) == 0 ? 0 : 1);
                CanbusFactory.sendParam(125, (c2 & 64) == 0 ? 0 : 1);
                CanbusFactory.sendParam(126, (c2 & 32) == 0 ? 0 : 1);
                CanbusFactory.sendParam(127, (c2 & 16) == 0 ? 0 : 1);
                CanbusFactory.sendParam(128, (c2 & 8) == 0 ? 0 : 1);
                CanbusFactory.sendParam(129, c2 & 7);
                int d6 = array[start + 5] & 255;
                CanbusFactory.sendParam(130, (d6 & 128) == 0 ? 0 : 1);
                CanbusFactory.sendParam(131, (d6 & 64) == 0 ? 0 : 1);
                // Bits 2..3 of byte 5 form a 0..3 value. Bits 0..1 are not read.
                CanbusFactory.sendParam(132, (d6 >> 2) & 3);
                return;
            case 39:
                int a6 = (array[start + 2] & 255) << 24;
                int i2 = 0;
                // Fifteen pairs are read from offsets 3..32, using the same tagging and
                // replace-on-true rule as the five-row table.
                while (i2 < 15) {
                    int[] tmp = {i2, (((array[(i2 * 2) + start + 3] & 255) << 8) | a6 | (array[((i2 * 2) + start) + 4] & 255))};
                    if (CanbusFactory.sendCommand(134, tmp, this.angleTablesB[i2])) this.angleTablesB[i2] = tmp;
                    i2++;
                }
                return;
            case 40:
                // Frame 40 fills most of the params that the 196822 layout of frame 35 fills. Here
                // param 12 is a single bit, bit 1 feeds param 15, and params 65, 16 and 77 are not
                // sent.
                int t0 = array[start + 2];
                int t1 = array[start + 3];
                CanbusFactory.sendParam(10, (t0 >> 7) & 1);
                CanbusFactory.sendParam(11, (t0 >> 6) & 1);
                CanbusFactory.sendParam(12, (t0 >> 5) & 1);
                CanbusFactory.sendParam(13, (t0 >> 4) & 1);
                CanbusFactory.sendParam(26, (t0 >> 3) & 1);
                CanbusFactory.sendParam(14, (t0 >> 2) & 1);
                CanbusFactory.sendParam(15, (t0 >> 1) & 1);
                CanbusFactory.sendParam(18, (t1 >> 7) & 1);
                CanbusFactory.sendParam(19, (t1 >> 6) & 1);
                CanbusFactory.sendParam(20, (t1 >> 5) & 1);
                int t3 = t1 & 15;
                if (t3 > 7) t3 = 7;
                CanbusFactory.sendParam(21, t3);
                CanbusFactory.sendParam(37, (array[start + 6] >> 0) & 1);
                int leftTemp = array[start + 4] & 255;
                int rightTemp = array[start + 5] & 255;
                // Same left/right swap as in the other layout. It must happen before the
                // flag-dependent decoding below.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = array[start + 5] & 255;
                    rightTemp = array[start + 4] & 255;
                }
                // Bit 0 of byte 6 selects how both temperature bytes are decoded. When it is
                // clear, the codes map as follows: 1..29 becomes t*5+175 (1 gives 180, 29 gives
                // 320), 32..35 becomes 160..175, and 36..37 becomes 150..155. A zero byte gives
                // -2, 31 gives -3 and any other code gives -1.
                if (((array[start + 6] >> 0) & 1) == 0) {
                    if (leftTemp != 0) {
                        if (leftTemp != 31) {
                            if (leftTemp < 1 || leftTemp > 29) {
                                if (leftTemp < 32 || leftTemp > 35) {
                                    if (leftTemp < 36 || leftTemp > 37) {
                                        CanbusFactory.sendParam(27, -1);
                                    } else {
                                        CanbusFactory.sendParam(27, (((leftTemp - 36) * 5) + 150));
                                    }
                                } else {
                                    // Example: 33 gives (33-32)*5+160 = 165, and 35 gives 175.
                                    CanbusFactory.sendParam(27, (((leftTemp - 32) * 5) + 160));
                                }
                            } else {
                                CanbusFactory.sendParam(27, (leftTemp * 5) + 175);
                            }
                        } else {
                            CanbusFactory.sendParam(27, -3);
                        }
                    } else {
                        CanbusFactory.sendParam(27, -2);
                    }
                    if (rightTemp != 0) {
                        if (rightTemp != 31) {
                            if (rightTemp < 1 || rightTemp > 29) {
                                if (rightTemp < 32 || rightTemp > 35) {
                                    if (rightTemp < 36 || rightTemp > 37) {
                                        CanbusFactory.sendParam(28, -1);
                                    } else {
                                        CanbusFactory.sendParam(28, (((rightTemp - 36) * 5) + 150));
                                    }
                                } else {
                                    CanbusFactory.sendParam(28, (((rightTemp - 32) * 5) + 160));
                                }
                            } else {
                                CanbusFactory.sendParam(28, (rightTemp * 5) + 175);
                            }
                        } else {
                            CanbusFactory.sendParam(28, -3);
                        }
                    } else {
                        CanbusFactory.sendParam(28, -2);
                    }
                } else {
                    // When the flag bit is set, the raw byte is simply multiplied by ten, so 22
                    // gives 220. Here 255 gives -3 and 0 gives -2, as in the other encoding.
                    if (leftTemp != 0) {
                        if (leftTemp != 255) {
                            CanbusFactory.sendParam(27, leftTemp * 10);
                        } else {
                            CanbusFactory.sendParam(27, -3);
                        }
                    } else {
                        CanbusFactory.sendParam(27, -2);
                    }
                    if (rightTemp != 0) {
                        if (rightTemp != 255) {
                            CanbusFactory.sendParam(28, rightTemp * 10);
                        } else {
                            CanbusFactory.sendParam(28, -3);
                        }
                    } else {
                        CanbusFactory.sendParam(28, -2);
                    }
                }
                int t6 = array[start + 7] & 255;
                if (t6 == 255 || t6 == 0) {
                    HandlerMain.tempOut(0);
                    return;
                } else {
                    // Byte 7 uses the same flag. With the bit set, the result is t6*9+600 with bit
                    // 28 set, so 20 gives 0x10000000 | 780. With the bit clear, it is t6*5+600, so
                    // 20 gives 700. Bytes 0 and 255 clear the value instead.
                    HandlerMain.tempOut(((array[start + 6] >> 0) & 1) == 1 ? (0x10000000 | ((t6 * 9) + 600)) & ~0 : (t6 * 5) + 600);
                    return;
                }
            case 41:
                // Once a 125/8 frame has set lightOffPending, this frame's angle is ignored in
                // favour of that one. Nothing in this class clears the flag.
                if (this.lightOffPending) {
                    return;
                }
                // The signed 12-bit angle from bytes 2 and 3 is sent with false and 500. Sub-frame
                // 8 of frame 125 sends its angle through sendSteerAngle with true and 540.
                CanbusFactory.sendSteerAngleSigned12(array[start + 2], array[start + 3], false, 500);
                return;
            case 42: {
                int t0b = array[start + 2];
                int t1b = array[start + 3];
                // Only the low byte is kept, so the search compares values 0..255.
                this.lastSeekCode = t0b & 255;
                int index = 0;
                // The first matching row wins. An unknown code leaves index at the table length
                // and currentIndex unchanged.
                while (index < this.seekCodes.length) {
                    if (this.lastSeekCode == this.seekCodes[index][0]) {
                        if (this.lastSeekCode != 0) this.currentIndex = index;
                        break;
                    }
                    index++;
                }
                // Codes 12, 34 and 32 open activities on press instead of sending a key. No
                // key-down is sent for them, so their release sends no key-up either.
                switch (this.lastSeekCode) {
                    case 12:
                    case 34:
                        // Only state 1 counts as a press for these codes. Any other state does
                        // nothing.
                        if ((t1b & 255) == 1) {
                            launchCdActivity();
                            return;
                        }
                        return;
                    case 32:
                        if ((t1b & 255) == 1) {
                            launchEqActivity();
                            return;
                        }
                        return;
                    default:
                        // States other than 0 and 1 are ignored for every code.
                        if ((t1b & 255) == 1) {
                            if (index < this.seekCodes.length) {
                                // Example: code 9 matches {9, 6} and sends key 6 down, and the
                                // next state 0 sends key 6 up.
                                ControlHub.CanbusKeys.sendKeyCode(this.seekCodes[index][1], 0);
                                return;
                            }
                            return;
                        } else if ((t1b & 255) == 0) {
                            // A release sends the key-up for the last matched code, then clears
                            // the index to 255 so repeated release frames send nothing.
                            if (this.currentIndex < this.seekCodes.length && this.currentIndex != 255) {
                                ControlHub.CanbusKeys.sendKeyCode(this.seekCodes[this.currentIndex][1], 1);
                            }
                            this.currentIndex = 255;
                            return;
                        } else {
                            return;
                        }
                }
            }
            case 48:
                // The name is decoded with the platform default charset from offset 2 to the end
                // of the frame. A frame shorter than two bytes makes the length negative and the
                // constructor throws.
                CanbusFactory.setDisplayName(new String(array, start + 2, length - 2));
                return;
            case 49:
                // Bytes 2, 3 and 4 each split into a high and a low nibble, published as params
                // 183..188. Byte 5 goes out whole and bit 0 of byte 6 as a flag. Example: 0x5A
                // gives 5 for param 183 and 10 for param 184.
                int t0c = (array[start + 2] >> 4) & 15;
                CanbusFactory.sendParam(183, t0c);
                CanbusFactory.sendParam(184, (array[start + 2] >> 0) & 15);
                int t1c = (array[start + 3] >> 4) & 15;
                CanbusFactory.sendParam(185, t1c);
                CanbusFactory.sendParam(186, (array[start + 3] >> 0) & 15);
                int t2b = (array[start + 4] >> 4) & 15;
                CanbusFactory.sendParam(187, t2b);
                CanbusFactory.sendParam(188, (array[start + 4] >> 0) & 15);
                CanbusFactory.sendParam(189, (array[start + 5] >> 0) & 255);
                CanbusFactory.sendParam(190, (array[start + 6] >> 0) & 1);
                return;
            case 50:
                // Both static fields are written before any check, so cmd event 1005 sees the new
                // camera bit even when server analysis is off.
                leftRightLightType = (array[start + 2] & 4) == 0 ? 0 : 1;
                int cameraBit = (array[start + 2] & 8) == 0 ? 0 : 1;
                cameraFlag = cameraBit;
                CanbusFactory.sendParam(1013, cameraBit);
                if (DataCanbus.isAnalysisByServer()) {
                    // Param 1013 always gets the camera bit. The arm-back state is switched on
                    // only when both bit 2 and bit 3 of byte 2 are set.
                    if (leftRightLightType == 0 || cameraFlag != 1) {
                        CanbusFactory.setArmBackCar(0);
                        return;
                    } else {
                        CanbusFactory.setArmBackCar(1);
                        return;
                    }
                } else {
                    return;
                }
            case 65: {
                // Sub-frame 1 holds bit fields, 2 holds big-endian multi-byte values, and 3 holds
                // a 16-bit value and one byte. Any other sub number publishes nothing.
                int sub = array[start + 2];
                if (sub == 1) {
                    int doors = array[start + 3];
                    // The bit layout differs from frame 36: here bits 5, 4, 3 and 2 feed params 0,
                    // 5, 4 and 3.
                    CanbusFactory.sendParam(0, (doors >> 5) & 1);
                    CanbusFactory.sendParam(5, (doors >> 4) & 1);
                    CanbusFactory.sendParam(4, (doors >> 3) & 1);
                    CanbusFactory.sendParam(3, (doors >> 2) & 1);
                    // Same swap as in frame 36, but here it applies to bits 0 and 1.
                    if (DataCanbus.sDriverOnRight == 0) {
                        CanbusFactory.sendParam(1, (doors >> 0) & 1);
                        CanbusFactory.sendParam(2, (doors >> 1) & 1);
                    } else {
                        CanbusFactory.sendParam(2, (doors >> 0) & 1);
                        CanbusFactory.sendParam(1, (doors >> 1) & 1);
                    }
                    int lights = array[start + 6];
                    int lights2 = array[start + 7];
                    CanbusFactory.sendParam(135, (lights >> 7) & 1);
                    CanbusFactory.sendParam(136, (lights >> 6) & 1);
                    CanbusFactory.sendParam(137, (lights >> 5) & 1);
                    CanbusFactory.sendParam(138, (lights2 >> 7) & 1);
                    CanbusFactory.sendParam(139, (lights2 >> 6) & 1);
                    CanbusFactory.sendParam(140, (lights2 >> 5) & 1);
                    CanbusFactory.sendParam(141, (lights2 >> 4) & 1);
                    CanbusFactory.sendParam(142, (lights2 >> 3) & 1);
                    CanbusFactory.sendParam(143, (lights2 >> 2) & 1);
                    CanbusFactory.sendParam(144, (lights2 >> 1) & 1);
                    int gear = array[start + 8];
                    int gear2 = array[start + 9];
                    // Param 145 takes bits 2..3 as a 0..3 value, while 146 and 147 take bits 1 and
                    // 0.
                    CanbusFactory.sendParam(145, (gear >> 2) & 3);
                    CanbusFactory.sendParam(146, (gear >> 1) & 1);
                    CanbusFactory.sendParam(147, gear & 1);
                    // Only bits 5..6 of byte 9 are read, as a 0..3 value.
                    CanbusFactory.sendParam(148, (gear2 >> 5) & 3);
                } else if (sub == 2) {
                    // Sub-frame 2 carries big-endian values, high byte first, in 24-bit and 16-bit
                    // fields.
                    CanbusFactory.sendParam(149, ((array[start + 3] & 255) << 16) | ((array[start + 4] & 255) << 8) | ((array[start + 5] & 255) << 0));
                    // Example for param 149 above: 0x01, 0x02, 0x03 at +3..+5 give 0x010203 =
                    // 66051.
                    CanbusFactory.sendParam(150, ((array[start + 6] & 255) << 8) | ((array[start + 7] & 255) << 0));
                    CanbusFactory.sendParam(151, ((array[start + 8] & 255) << 16) | ((array[start + 9] & 255) << 8) | ((array[start + 10] & 255) << 0));
                    CanbusFactory.sendParam(152, ((array[start + 11] & 255) << 16) | ((array[start + 12] & 255) << 8) | ((array[start + 13] & 255) << 0));
                    CanbusFactory.sendParam(153, ((array[start + 14] & 255) << 8) | ((array[start + 15] & 255) << 0));
                    // Param 97 also receives values from frames 31 and 125, so whichever of these
                    // frames arrives last sets it.
                    CanbusFactory.sendParam(97, ((array[start + 16] & 255) << 8) | ((array[start + 17] & 255) << 0));
                } else if (sub == 3) {
                    int i4 = ((array[start + 3] & 255) << 8) | ((array[start + 4] & 255) << 0);
                    CanbusFactory.sendParam(154, i4);
                    // The same 16-bit value goes to both params 154 and 1032. Bytes 5..8 are
                    // skipped, and byte 9 is read on its own.
                    CanbusFactory.sendParam(1032, i4);
                    CanbusFactory.sendParam(155, array[start + 9] & 255);
                }
                return;
            }
            case 80:
                // Two 2-bit fields from byte 2: bits 2..3 go to param 167 and bits 0..1 to param
                // 168.
                CanbusFactory.sendParam(167, (array[start + 2] >> 2) & 3);
                CanbusFactory.sendParam(168, (array[start + 2] >> 0) & 3);
                CanbusFactory.sendParam(165, array[start + 3] & 255);
                return;
            case 82:
                CanbusFactory.sendParam(162, (array[start + 2] >> 7) & 1);
                CanbusFactory.sendParam(163, (array[start + 4] >> 0) & 7);
                return;
            case 88:
                int t0k = array[start + 5];
                // Only byte 5 is read, bits 4..7.
                CanbusFactory.sendParam(34, (t0k >> 7) & 1);
                CanbusFactory.sendParam(35, (t0k >> 6) & 1);
                CanbusFactory.sendParam(76, (t0k >> 5) & 1);
                CanbusFactory.sendParam(17, (t0k >> 4) & 1);
                return;
            case 102:
                // Bits 7 and 6 of byte 4 go to params 261 and 262, inside the 0..262 range that
                // register answers.
                CanbusFactory.sendParam(261, (array[start + 4] >> 7) & 1);
                CanbusFactory.sendParam(262, (array[start + 4] >> 6) & 1);
                return;
            case 125: {
                // The sub number is masked, so a byte 0x81 becomes 129 rather than -127 and
                // matches no case.
                int sub = array[start + 2] & 255;
                switch (sub) {
                    case 1:
                        // The system property chooses which light-timer update receives bits 3 and
                        // 4.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            ControlHub.CommandPackets.updateLightTimers((array[start + 3] >> 3) & 1, (array[start + 3] >> 4) & 1, 0);
                        } else {
                            ControlHub.CommandPackets.applyLightStates((array[start + 3] >> 3) & 1, (array[start + 3] >> 4) & 1, 0);
                        }
                        // The bit order differs from sub-frame 1 of frame 65, where bit 7 feeds
                        // param 135 and bit 5 feeds param 137.
                        CanbusFactory.sendParam(135, (array[start + 3] >> 6) & 1);
                        CanbusFactory.sendParam(136, (array[start + 3] >> 5) & 1);
                        CanbusFactory.sendParam(137, (array[start + 3] >> 7) & 1);
                        CanbusFactory.sendParam(140, (array[start + 3] >> 3) & 1);
                        CanbusFactory.sendParam(141, (array[start + 3] >> 4) & 1);
                        CanbusFactory.sendParam(143, (array[start + 3] >> 1) & 1);
                        CanbusFactory.sendParam(144, (array[start + 3] >> 2) & 1);
                        return;
                    case 3: {
                        // Raw value is also sent divided by 100
                        int scaled = ((array[start + 4] << 8 & 0xff00) | (array[start + 3] & 255)) / 100;
                        CanbusFactory.sendParam(1031, scaled);
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{1, scaled}, null, null);
                        CanbusFactory.sendParam(153, (array[start + 4] << 8 & 0xff00) | (array[start + 3] & 255));
                        CanbusFactory.sendParam(97, (array[start + 6] << 8 & 0xff00) | (array[start + 5] & 255));
                        return;
                    }
                    case 4:
                        // Three 24-bit little-endian values go into params 149, 151 and 152, which
                        // sub-frame 2 of frame 65 fills big-endian. Bytes +6 and +7 are skipped.
                        CanbusFactory.sendParam(149, (array[start + 5] << 16 & 0xff0000) | (array[start + 4] << 8 & 0xff00) | (array[start + 3] & 255));
                        CanbusFactory.sendParam(151, (array[start + 10] << 16 & 0xff0000) | (array[start + 9] << 8 & 0xff00) | (array[start + 8] & 255));
                        CanbusFactory.sendParam(152, (array[start + 13] << 16 & 0xff0000) | (array[start + 12] << 8 & 0xff00) | (array[start + 11] & 255));
                        return;
                    case 6:
                        CanbusFactory.sendParam(138, (array[start + 3] >> 1) & 1);
                        CanbusFactory.sendParam(139, (array[start + 3] >> 0) & 1);
                        return;
                    case 8:
                        CanbusFactory.sendSteerAngle(array[start + 3], array[start + 4], true, 540);
                        this.lightOffPending = true;
                        return;
                    case 10:
                        // A little-endian 16-bit value for param 154, which sub-frame 3 of frame
                        // 65 fills big-endian.
                        CanbusFactory.sendParam(154, (array[start + 4] << 8 & 0xff00) | (array[start + 3] & 255));
                        return;
                    case 13: {
                        // Here bits 4 and 5 feed params 146 and 147, whereas sub-frame 1 of frame
                        // 65 uses bits 1 and 0.
                        int gear = array[start + 3] & 255;
                        CanbusFactory.sendParam(146, (gear >> 4) & 1);
                        CanbusFactory.sendParam(147, (gear >> 5) & 1);
                        CanbusFactory.sendParam(145, (gear >> 2) & 3);
                        CanbusFactory.sendParam(148, (gear >> 6) & 3);
                        return;
                    }
                    default:
                        return;
                }
            }
            default:
                return;
        }
    }

    /**
     * Registers pollTask and compassTask for every car type and starts the mSph tick, then fills
     * settings. onRelease undoes each registration and also cancels timeoutTask, which only
     * pollTask schedules.
     */
    @Override
    public void onInit() {
        EventMain.NE_ACC_ON.addNotify(this.pollTask, 1);
        EventUtil.NE_GPS_ANGLE.addNotify(this.compassTask, 1);
        this.mSph.addTick();
        // Both branches publish the same package and flags except canMode. The LED task runs only
        // for carType 2 and only when CarConfig is enabled.
        if (DataCanbus.sCanbusId_H != 2) {
            this.settings.packageNames = new String[]{"com.valdetra.canbus"};
            this.settings.enabledA = 1;
            this.settings.enabledB = 1;
            this.settings.enabledC = 1;
            this.settings.canMode = 0;
            this.settings.optionC = 0;
            this.settings.optionD = 0;
            return;
        }
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.enabledA = 1;
        this.settings.enabledB = 1;
        this.settings.enabledC = 1;
        this.settings.canMode = 1;
        this.settings.optionC = 0;
        this.settings.optionD = 0;
        if (!DataCanbus.isAnalysisByServer()) return;
        EventSound.NE_VOL_SRC.addNotify(this.ledTask, 1);
    }

    /**
     * Cancelling timeoutTask stops any retry cycle that pollTask started, so no mode or startup
     * frames are sent after release.
     */
    @Override
    public void onRelease() {
        this.mSph.removeTick();
        EventMain.NE_ACC_ON.removeNotify(this.pollTask);
        ControlHub.CanbusKeys.cancel(this.timeoutTask);
        EventSound.NE_VOL_SRC.removeNotify(this.ledTask);
        EventUtil.NE_GPS_ANGLE.removeNotify(this.compassTask);
    }

    /**
     * The destination volume is 36 when sCanbusId_H is 2, matching the top index of the steps
     * table that ledTask uses for that car type, and 18 otherwise.
     */
    @Override
    public void initVolume() {
        if (DataCanbus.sCanbusId_H != 2) {
            DataSound.sVolDst = 18;
        } else {
            DataSound.sVolDst = 36;
        }
    }

    public final void launchCdActivity() {
        // Exceptions are caught, so a missing or failing activity cannot break frame parsing. The
        // start is skipped when the CD activity is already on top.
        try {
            if (!CanbusFactory.getTopActivity().equals("com.valdetra.carinfo.camry2012.xp.ToyotaLexusActivityCarCD")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.camry2012.xp.ToyotaLexusActivityCarCD");
                intent.addCategory("android.intent.category.DEFAULT");
                // This is Intent.FLAG_ACTIVITY_NEW_TASK, which is needed to start an activity from
                // the application context.
                intent.setFlags(268435456);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on a press of panel code 32 in frame 42. It works with eqCloseTask, which it
     * registers as a second tick before starting the activity.
     */
    public final void launchEqActivity() {
        try {
            // The countdown is reset before the top-activity check, so a press while the EQ screen
            // is already showing extends its time without scheduling a second task.
            this.eqCountdown = 4;
            if (!CanbusFactory.getTopActivity().equals("com.valdetra.carinfo.camry2012.xp.ToyotaLexusEQActi")) {
                // The tick is added before startActivity. If the start throws, the tick still
                // counts down, then finds the EQ screen not on top and only removes itself.
                HandlerCanbus.addSecondTick(this.eqCloseTask);
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.camry2012.xp.ToyotaLexusEQActi");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setFlags(268435456);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void register(IModuleCallback callback, int id, int extra) {
        // Only ids 0..262 are answered. Ids 105 and 134 send one message per table row, five and
        // fifteen respectively, and rows may still be null before their frame has arrived.
        if (id >= 0 && id < 263) {
            int index = 0;
            if (id != 105) {
                if (id != 134) {
                    ModuleCallbackList.update(callback, id, DataCanbus.DATA[id]);
                } else {
                    for (; index < 15; index++) {
                        ModuleCallbackList.update(callback, id, this.angleTablesB[index]);
                    }
                }
            } else {
                for (; index < 5; index++) {
                    ModuleCallbackList.update(callback, id, this.angleTables[index]);
                }
            }
        }
    }

    /**
     * Always returns null, so no query is answered by this module.
     */
    @Override
    public ModuleObject get(int event, int[] ints, float[] flts, String[] strs) {
        return null;
    }

    /**
     * Both arguments are narrowed to a byte, so values above 127 wrap: 200 goes out as -56.
     */
    public final void sendCommand(int prefix, int command) {
        // In every writeMcu call in this class the third argument equals the count of values that
        // follow it, here 2.
        ToolkitDev.writeMcu(227, -125, 2, (byte) prefix, (byte) command);
    }
}
