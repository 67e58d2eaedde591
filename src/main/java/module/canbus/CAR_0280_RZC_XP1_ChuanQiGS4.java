/*
 * Decodes the car's CAN frames for the host and turns host commands back into MCU frames.
 * parseFrame switches on the frame id. It reports climate, door, radar, steering, text and setting
 * values through CanbusFactory.sendParam or HandlerMain, and turns steering-wheel key frames into
 * CanbusKeys presses and releases. cmd and cmdAirToCanbus build frames that start with 0xE3 and
 * pass them to ToolkitDev.writeMcu. onInit restores the fan and dual levels and queues the
 * periodic tasks, which onRelease removes again. Fields carry state between frames, such as
 * pending key indexes, radar scale settings and cameraActive.
 */
package module.canbus;

import app.canbus.*;

import dev.ToolkitDev;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import module.radio.DataRadio;
import module.bt.DataBt;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import module.main.ModuleMain;
import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.EventUtil;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import base.event.KeyEventManager;
import app.ObjApp;
import util.Utils;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class CAR_0280_RZC_XP1_ChuanQiGS4 extends BaseModule {

    /**
     * Holds the frame code sent by setFanMode (1, 2, 7 or 8), not the 0..3 level.
     */
    public static int savedFanMode;
    /**
     * Last dual level passed through setDualMode, always 0 or 1 after clamping. Because it is
     * static, every instance of this class reads and overwrites the same value.
     */
    public static int savedDualMode;

    /**
     * Wraps the static sendStatusFrame so that onInit can hand it to CanbusKeys.addToQueue.
     * onRelease passes this same object to removeFromQueue, so each run of the queue rebuilds and
     * sends one status frame for the source active at that moment.
     */
    public Runnable sendStatusTask = new Runnable() {
        @Override
        public void run() {
            CAR_0280_RZC_XP1_ChuanQiGS4.sendStatusFrame();
        }
    };

    /**
     * Queued through CanbusFactory.addToQueueJ in onInit and removed in onRelease. Each run reads
     * the clock anew, so the frame always carries the current minute and hour, however often the
     * queue calls it.
     */
    public Runnable timeTask = new Runnable() {
        @Override
        public void run() {
            // Time.hour is 0..23 whatever the user's 12/24-hour setting, so the hour byte is
            // always in 24-hour form. The separate flag carries only the user's display
            // preference, and the PM flag repeats what the hour already implies.
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();
            boolean is24Hour = DateFormat.is24HourFormat(App.getInstance());
            Calendar cal = Calendar.getInstance(TimeZone.getDefault());
            // AM_PM is 0 before noon, so the flag is 1 only in the afternoon.
            byte isPm = (byte) (cal.get(Calendar.AM_PM) == 0 ? 0 : 1);
            // Sends minute, hour, a 24-hour flag and a PM flag. Minute and hour come from Time and
            // the PM flag from Calendar, each read separately at the moment of the call.
            ToolkitDev.writeMcu(0xE3, 200, 4, now.minute, now.hour, is24Hour ? 1 : 0, isPm);
        }
    };
    /**
     * Row of keyMap matched by the last nonzero press in frame 0x12. 255 means nothing is pending.
     * It is reset to 255 after every release, so one release frame finishes one press and a second
     * release finds nothing to send.
     */
    public int lastIndex = 255;
    /**
     * Pairs of incoming key code and key to send. The first match wins, and the position found is
     * remembered so the release can send the same key.
     */
    public int[][] keyMap = {new int[]{17, 2}, new int[]{18, 4}, new int[]{19, 3}, new int[]{20, 7}, new int[]{21, 8}, new int[]{22, 12}, new int[]{23, 29}, new int[]{24, 6}, new int[]{48, 18}, new int[]{49, 26}, new int[]{50, 13}};
    /**
     * Plays the same role for commandMap in frame 80 (0x50). It is set to the matching row on a
     * nonzero code, read when the state byte is 0, and then reset to 255.
     */
    public int secondaryIndex = 255;
    /**
     * Same pending-row marker for commandMap2, used by the 0x80 sub-frame of frame 125 (0x7D). It
     * is kept apart from the other two markers, so a press on one path never releases a key
     * pressed on another.
     */
    public int lastIndex2 = 255;
    /**
     * Unsigned key code of the latest 0x12 frame. Together with lastKey it decides whether the
     * frame is the release of key 17 or a new press.
     */
    public int currentKey = 0;
    /**
     * Changed only on a keyMap match or at the end of the key-17 release path. Codes missing from
     * keyMap, such as 51 and 0, leave it as it was.
     */
    public int lastKey = 0;
    /**
     * Unsigned command code of the latest frame 80. Its switch chooses between the fixed cases
     * 0x0E and 0x10 to 0x13 and the generic commandMap lookup.
     */
    public int currentCommand = 0;
    /**
     * Unsigned code of the latest 0x80 sub-frame of frame 125, looked up in commandMap2 and
     * switched on to catch codes 0x16 and 0x18.
     */
    public int currentCommand2 = 0;
    /**
     * Pairs of command code from frame 80 and the key sent for it, where the first matching row
     * wins. Codes 16 to 19 are absent because their own cases send keys directly. Code 14 matches
     * a row, which only moves secondaryIndex, while its own case sends the key.
     */
    public int[][] commandMap = {new int[]{1, 25}, new int[]{2, 11}, new int[]{3, 5}, new int[]{4, 2}, new int[]{5, 21}, new int[]{6, 3}, new int[]{7, 4}, new int[]{8, 55}, new int[]{9, 12}, new int[]{10, 1}, new int[]{11, 38}, new int[]{12, 6}, new int[]{13, 18}, new int[]{14, 13}, new int[]{33, 40}, new int[]{34, 41}, new int[]{35, 42}, new int[]{36, 43}, new int[]{37, 44}, new int[]{38, 45}, new int[]{39, 39}, new int[]{40, 64}, new int[]{41, 18}, new int[]{42, 13}, new int[]{43, 25}, new int[]{44, 16}, new int[]{45, 66}, new int[]{46, 65}, new int[]{47, 63}};
    /**
     * An output of -1 marks codes that are handled by their own cases and never looked up for a
     * key.
     */
    public int[][] commandMap2 = {new int[]{1, 0}, new int[]{2, 5}, new int[]{3, 21}, new int[]{4, 2}, new int[]{5, 1}, new int[]{6, 25}, new int[]{7, 3}, new int[]{8, 4}, new int[]{9, 7}, new int[]{10, 8}, new int[]{11, 29}, new int[]{12, 12}, new int[]{13, 18}, new int[]{14, 53}, new int[]{15, 18}, new int[]{16, 26}, new int[]{17, 13}, new int[]{18, 54}, new int[]{19, 6}, new int[]{20, 5}, new int[]{21, 62}, new int[]{22, -1}, new int[]{23, 63}, new int[]{24, -1}, new int[]{25, 55}, new int[]{26, 16}, new int[]{27, 54}, new int[]{28, 38}, new int[]{51, 18}};
    /**
     * Set by a state-2 press of key 17 on car types 36 and 38, and cleared either by the next
     * state-1 press or by the release it swallowed. It stays false for all other car types.
     */
    public boolean suppressRelease = false;
    /**
     * Last state byte seen for key 17 on car types 36 and 38. Only a change of state acts, so a
     * repeated frame with the same state sends nothing. Starting at 0, the first state-1 frame
     * already counts as a change.
     */
    public int lastPressState = 0;
    /**
     * Last climate power bit from frame 16, compared only for the five listed canbus ids. It
     * starts at 0, so the first frame with power 1 opens the activity and a first frame with power
     * 0 does nothing.
     */
    public int lastAirState = 0;
    /**
     * 1 only after frame 16 asked startAirControlActivity to open the activity. Power-off closes
     * the activity only while this is 1. Both the power-off path and cmd 1 with an item other than
     * 27 clear it.
     */
    public int airControlOpened = 0;
    /**
     * Mode and range bytes of the latest 0x32 frame. scaleFrontSensor reads them, so they have to
     * be stored before the front distances are scaled, as the 0x32 case does at its start.
     */
    public int frontSensorMode = 0;
    public int frontSensorRange = 0;
    /**
     * Rear counterparts of the front mode and range, stored from frame 0x33 and read only by
     * scaleRearSensor.
     */
    public int rearSensorMode = 0;
    public int rearSensorRange = 0;
    /**
     * Queued through CanbusFactory.addToQueueI in onInit and removed in onRelease. When none of
     * the three conditions holds, a run sends nothing, so the two frames repeat only for as long
     * as a condition lasts.
     */
    public Runnable cameraCheckTask = new Runnable() {
        @Override
        public void run() {
            // While reversing, while the camera app is in front, or while its show property is
            // set, two frames go out on every run of this task.
            if (DataMain.sHostBackcar == 1 || JumpPage.isAppTop("com.valdetra.fourcamera2") || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                // Both frames use the 0x90 head with length 2, the same head cmd 48 uses, and
                // differ only in the sub-code byte.
                ToolkitDev.writeMcu(0xE3, 0x90, 0x02, 0x31, 0x00);
                ToolkitDev.writeMcu(0xE3, 0x90, 0x02, 0x32, 0x00);
            }
        }
    };
    public final int stateOn = 0x1;
    public final int stateOff = 0x2;
    /**
     * The two bytes alternate between calls for the 0x33 frame, selected through alternateIndex.
     */
    public int[] alternatingValues = {0x22, 0xCC};
    /**
     * Index into alternatingValues, advanced once per cmd 32 call. It starts at 0, so the first
     * call after construction uses 0x22.
     */
    public int alternateIndex = 0;
    /**
     * Set by the 0x08 sub-frame of frame 125 and read by frame 0x31, which stops forwarding its
     * own angle once this is true.
     */
    public boolean cameraActive = false;
    /**
     * Holds the last DataMain.sGpsAngle read by angleTask. The bucket chain compares it as degrees
     * in 0..360.
     */
    public float steerAngle = 0.0F;
    /**
     * Bucket last sent to the MCU. Its start value 0xFF lies outside 0..0x1F, so the first run of
     * angleTask always sends.
     */
    public int lastSource = 0xFF;
    public int angleBucket = 0xFF;
    /**
     * Registered with EventUtil.NE_GPS_ANGLE in onInit, so it runs on angle notifications rather
     * than on a queue. Each run maps the angle to a bucket and writes it only when it differs from
     * the bucket last sent.
     */
    public Runnable angleTask = new Runnable() {
        @Override
        public void run() {
            steerAngle = DataMain.sGpsAngle;
            // Buckets run in roughly 10-degree steps from 0 to 0x1F. The steps widen to 20 degrees
            // around 90, 180 and 270, and 0..10 joins 350..360 in bucket 0.
            if (steerAngle <= 10.0f && steerAngle >= 0.0f || steerAngle >= 350.0 && steerAngle <= 360.0f) {
                // For example 355 and 5 degrees both give bucket 0, 95 degrees gives 8, and 185
                // degrees gives 0x10.
                angleBucket = 0;
            } else if (steerAngle > 10.0f && steerAngle < 20.0f) {
                angleBucket = 1;
            } else if (steerAngle > 20.0f && steerAngle < 30.0f) {
                angleBucket = 2;
            } else if (steerAngle > 30.0f && steerAngle < 40.0f) {
                angleBucket = 3;
            } else if (steerAngle > 40.0f && steerAngle < 50.0f) {
                angleBucket = 4;
            } else if (steerAngle > 50.0f && steerAngle < 60.0f) {
                angleBucket = 5;
            } else if (steerAngle > 60.0f && steerAngle < 70.0f) {
                angleBucket = 6;
            } else if (steerAngle > 70.0f && steerAngle < 80.0f) {
                angleBucket = 7;
            } else if (steerAngle > 80.0f && steerAngle < 100.0f) {
                angleBucket = 8;
            } else if (steerAngle > 100.0f && steerAngle < 110.0f) {
                angleBucket = 9;
            } else if (steerAngle > 110.0f && steerAngle < 120.0f) {
                angleBucket = 0xA;
            } else if (steerAngle > 120.0f && steerAngle < 130.0f) {
                angleBucket = 0xB;
            } else if (steerAngle > 130.0f && steerAngle < 140.0f) {
                angleBucket = 0xC;
            } else if (steerAngle > 140.0f && steerAngle < 150.0f) {
                angleBucket = 0xD;
            } else if (steerAngle > 150.0f && steerAngle < 160.0f) {
                angleBucket = 0xE;
            } else if (steerAngle > 160.0f && steerAngle < 170.0f) {
                angleBucket = 0xF;
            } else if (steerAngle > 170.0f && steerAngle < 190.0f) {
                angleBucket = 0x10;
            } else if (steerAngle > 190.0f && steerAngle < 200.0f) {
                angleBucket = 0x11;
            } else if (steerAngle > 200.0f && steerAngle < 210.0f) {
                angleBucket = 0x12;
            } else if (steerAngle > 210.0f && steerAngle < 220.0f) {
                angleBucket = 0x13;
            } else if (steerAngle > 220.0f && steerAngle < 230.0f) {
                angleBucket = 0x14;
            } else if (steerAngle > 230.0f && steerAngle < 240.0f) {
                angleBucket = 0x15;
            } else if (steerAngle > 240.0f && steerAngle < 250.0f) {
                angleBucket = 0x16;
            } else if (steerAngle > 250.0f && steerAngle < 260.0f) {
                angleBucket = 0x17;
            } else if (steerAngle > 260.0f && steerAngle < 280.0f) {
                angleBucket = 0x18;
            } else if (steerAngle > 280.0f && steerAngle < 290.0f) {
                angleBucket = 0x19;
            } else if (steerAngle > 290.0f && steerAngle < 300.0f) {
                angleBucket = 0x1A;
            } else if (steerAngle > 300.0f && steerAngle < 310.0f) {
                angleBucket = 0x1B;
            } else if (steerAngle > 310.0f && steerAngle < 320.0f) {
                angleBucket = 0x1C;
            } else if (steerAngle > 320.0f && steerAngle < 330.0f) {
                angleBucket = 0x1D;
            } else if (steerAngle > 330.0f && steerAngle < 340.0f) {
                angleBucket = 0x1E;
            } else if (steerAngle > 340.0f && steerAngle < 350.0f) {
                angleBucket = 0x1F;
            } else {
                angleBucket = 3;
            }
            // only send when the bucket changes
            if (angleBucket != lastSource) {
                // Length byte 2 covers the bucket and the trailing 0.
                ToolkitDev.writeMcu(0xE3, 134, 2, angleBucket, 0);
                // Updated only after a send, so an unchanged bucket on later runs causes no write
                // at all.
                lastSource = angleBucket;
            }
        }
    };

    /**
     * Queued by CanbusKeys.addToQueue in onInit and removed in onRelease. It reads sCanbusId_H on
     * every run, so a change of car type is sent on the next run without re-registering.
     */
    public Runnable modeSyncTask = new Runnable() {
        @Override
        public void run() {
            // Maps the car type to the mode byte. Several types share a code: 10 and 17, 25 and
            // 34, 31 and 35, and 27 and 39. Unlisted types send nothing.
            switch (DataCanbus.sCanbusId_H) {
                // Every case sends the same frame head, and only the last byte differs. Supporting
                // another car type means adding one case with its code here.
                case 9:
                    ToolkitDev.writeMcu(0xE3, -18, 0x2, 0x2, 0x2);
                    break;
                case 10:
                case 17:
                    ToolkitDev.writeMcu(0xE3, -18, 0x2, 0x2, 0x4);
                    break;
                case 11:
                    ToolkitDev.writeMcu(0xE3, -18, 0x2, 0x2, 0x1);
                    break;
                case 12:
                    ToolkitDev.writeMcu(0xE3, -18, 0x2, 0x2, 0x3);
                    break;
                case 18:
                    ToolkitDev.writeMcu(0xE3, -18, 0x2, 0x2, 0x5);
                    break;
                case 20:
                    ToolkitDev.writeMcu(0xE3, -18, 0x2, 0x2, 0x6);
                    break;
                case 22:
                    ToolkitDev.writeMcu(0xE3, -18, 0x2, 0x2, 0x7);
                    break;
                case 23:
                    ToolkitDev.writeMcu(0xE3, -18, 0x2, 0x2, 0x8);
                    break;
                case 24:
                    ToolkitDev.writeMcu(0xE3, -18, 0x2, 0x2, 0x9);
                    break;
                case 25:
                case 34:
                    ToolkitDev.writeMcu(0xE3, -18, 0x2, 0x2, 0xA);
                    break;
                case 26:
                    ToolkitDev.writeMcu(0xE3, -18, 0x2, 0x2, 0xC);
                    break;
                case 27:
                    ToolkitDev.writeMcu(0xE3, -18, 0x2, 0x2, 0xB);
                    break;
                case 28:
                    ToolkitDev.writeMcu(0xE3, -18, 0x2, 0x2, 0xD);
                    break;
                case 30:
                    ToolkitDev.writeMcu(0xE3, -18, 0x2, 0x2, 0xE);
                    break;
                case 31:
                case 35:
                    ToolkitDev.writeMcu(0xE3, -18, 0x2, 0x2, 0xF);
                    break;
                case 33:
                    ToolkitDev.writeMcu(0xE3, -18, 0x2, 0x2, 0x10);
                    break;
                case 36:
                    ToolkitDev.writeMcu(0xE3, -18, 0x2, 0x2, 0x41);
                    break;
                case 37:
                    ToolkitDev.writeMcu(0xE3, -18, 0x2, 0x2, 0x81);
                    break;
                case 38:
                    ToolkitDev.writeMcu(0xE3, -18, 0x2, 0x2, 0x42);
                    break;
                case 39:
                    ToolkitDev.writeMcu(0xE3, -18, 0x2, 0x2, 0xB);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Preference key 1 holds the fan level and key 2 holds the dual mode.
     */
    public SharedPreferencesHelper prefs = new SharedPreferencesHelper(getClass().getSimpleName(), 32);

    public CAR_0280_RZC_XP1_ChuanQiGS4() {
    }

    /**
     * Builds one status frame from the active source. Source 1 sends the 7-byte frame, sources 8
     * and 10 the 12-byte frame, and every other source the 4-byte frame.
     */
    public static void sendStatusFrame() {
        // Read once, so every branch below builds its frame for the same source even if sAppId
        // changes while the frame is built.
        int source = DataMain.sAppId;
        switch (source) {
            case 1: {
                // Layout: byte 0 is 0xC0, byte 1 the count of bytes after it, and byte 2 the
                // source code. Then come the band, the frequency low and high bytes, and the
                // channel.
                int[] auxStatusFrame = new int[7];
                auxStatusFrame[0] = 0xC0;
                auxStatusFrame[1] = 0x05;
                auxStatusFrame[2] = 0x01;

                // Modes not listed leave byte 3 at the array default of 0, which is the same as
                // mode 0x10000.
                switch (DataRadio.sBand) {
                    case 0x10000:
                        auxStatusFrame[3] = 0x00;
                        break;
                    case 0x10001:
                        auxStatusFrame[3] = 0x01;
                        break;
                    case 0x10002:
                        auxStatusFrame[3] = 0x02;
                        break;
                    case 0x00000:
                        auxStatusFrame[3] = 0x10;
                        break;
                    case 0x00001:
                        auxStatusFrame[3] = 0x11;
                        break;
                }

                // For example a frequency of 9800 = 0x2648 goes out as 0x48, 0x26. Bits above 16
                // are dropped by the masks.
                int tempSet = DataRadio.sFreq;
                // Little-endian, low byte first. For example 500 = 0x01F4 goes out as 0xF4, 0x01.
                // This is the reverse of the mirror and radar values in the 12-byte frame, which
                // go high byte first.
                auxStatusFrame[4] = tempSet & 0xFF;
                auxStatusFrame[5] = (tempSet >> 8) & 0xFF;

                int defaultValue = DataRadio.sChannel;
                // Reduces the count to 0..6, with nonzero multiples of 6 reported as 6 rather than
                // 0. For example 12 gives 6, 7 gives 1, and 0 gives 0. A negative count leaves a
                // negative remainder, as Java's % does.
                if (defaultValue % 6 == 0 && defaultValue != 0) {
                    auxStatusFrame[6] = 0x06;
                } else {
                    auxStatusFrame[6] = defaultValue % 6;
                }

                // Byte 1 of each status frame equals the number of bytes that follow it: 5 here,
                // 0x0A for the 12-byte frame, and 0x02 for the 4-byte frame. Change it together
                // with the array length. The copied array is prefixed with 0xE3, the same leading
                // value every other sendMcuData call passes.
                int[] output = new int[auxStatusFrame.length + 1];
                output[0] = 0xE3;
                for (int i = 0; i < auxStatusFrame.length; i++) {
                    output[i + 1] = auxStatusFrame[i];
                }
                ToolkitDev.writeMcu(output);
                break;
            }
            case 8:
            case 10: {
                // For sources 8 and 10 this sends the four 16-bit values high byte first, each
                // masked to 16 bits.
                int[] dvrStatusFrame = new int[12];
                // Byte 3 is always 0 here. Bytes 4 to 11 hold four 16-bit values, taken from
                // DataMain.valueA to valueD in that order.
                dvrStatusFrame[0] = 0xC0;
                dvrStatusFrame[1] = 0x0A;
                dvrStatusFrame[2] = 0x08;
                dvrStatusFrame[3] = 0x00;

                int leftMirror = DataMain.valueA;
                // For example 0x1234 gives 0x12, 0x34. A value of -1 gives 0xFF, 0xFF because the
                // masks keep only its low 16 bits.
                dvrStatusFrame[4] = (leftMirror >> 8) & 0xFF;
                dvrStatusFrame[5] = leftMirror & 0xFF;

                int rightMirror = DataMain.valueB;
                dvrStatusFrame[6] = (rightMirror >> 8) & 0xFF;
                dvrStatusFrame[7] = rightMirror & 0xFF;

                int upperRadar = DataMain.valueC;
                dvrStatusFrame[8] = (upperRadar >> 8) & 0xFF;
                dvrStatusFrame[9] = upperRadar & 0xFF;

                int lowerRadar = DataMain.valueD;
                dvrStatusFrame[10] = (lowerRadar >> 8) & 0xFF;
                dvrStatusFrame[11] = lowerRadar & 0xFF;

                int[] output = new int[dvrStatusFrame.length + 1];
                output[0] = 0xE3;
                for (int i = 0; i < dvrStatusFrame.length; i++) {
                    output[i + 1] = dvrStatusFrame[i];
                }
                ToolkitDev.writeMcu(output);
                break;
            }
            default: {
                // Byte 2 starts as 0x0C for any source without its own case, and byte 3 stays at
                // the array default of 0 unless the source-2 branch sets it.
                int[] engineerModeState = new int[4];
                engineerModeState[0] = 0xC0;
                engineerModeState[1] = 0x02;
                engineerModeState[2] = 0x0C;

                // Source 2 switches byte 2 to 0x05 and fills byte 3. Source 3 only switches byte 2
                // to 0x0B.
                if (source == 2) {
                    engineerModeState[2] = 0x05;
                    switch (DataBt.sPhoneState) {
                        case 3:
                            engineerModeState[3] = 3;
                            break;
                        case 4:
                            engineerModeState[3] = 1;
                            break;
                        case 5:
                            engineerModeState[3] = 4;
                            break;
                        default:
                            engineerModeState[3] = 0;
                            break;
                    }
                    engineerModeState[3] = 0x40;
                } else if (source == 3) {
                    engineerModeState[2] = 0x0B;
                }

                // A disabled source overrides byte 2 with 0, whatever the active source is.
                if (DataMain.sourceEnabled == 0) {
                    engineerModeState[2] = 0x00;
                }

                int[] output = new int[engineerModeState.length + 1];
                output[0] = 0xE3;
                for (int i = 0; i < engineerModeState.length; i++) {
                    output[i + 1] = engineerModeState[i];
                }
                ToolkitDev.writeMcu(output);
                break;
            }
        }
    }

    /**
     * Turns a climate control from the host into an MCU request. keys[0] picks the control and
     * keys[1] gives its state. Car types 1 and 2 send through sendMode, and so through cmd 32.
     * Every other type sends through sendKeyFeedback, which blocks the caller for about 100 ms.
     * Codes 33 to 37 first check a DATA entry, so a request goes out only when the reported state
     * allows it, and unknown codes do nothing.
     */
    @Override
    public void cmdAirToCanbus(int[] keys) {
        // Needs a key code in keys[0] and a state in keys[1]. Shorter or null arrays are ignored.
        if (keys == null || keys.length < 2) {
            return;
        }
        // The handled codes are the ones listed in settings.keyCodes in onInit: 33 to 39, 41, 42
        // and 68.
        switch (keys[0]) {
            case 33: {
                // On press a request goes out only while values[21] is 0, and on release only
                // while it is nonzero, so each edge asks for the opposite of the current state.
                // Car types 1 and 2 use sendMode and all others use sendKeyFeedback.
                if (keys[1] != 0) {
                    if (DataCanbus.DATA[21] == 0) {
                        int type = DataCanbus.sCanbusId_H;
                        if (type != 1 && type != 2) {
                            sendKeyFeedback(1);
                        } else {
                            sendMode(1);
                        }
                    }
                } else if (DataCanbus.DATA[21] != 0) {
                    int type = DataCanbus.sCanbusId_H;
                    if (type != 1 && type != 2) {
                        sendKeyFeedback(0);
                    } else {
                        sendMode(1);
                    }
                }
                break;
            }
            // On both edges this case sends the same value, 1 or mode 16, so the DATA[11] check
            // alone decides whether anything goes out. A press needs 0 and a release needs 1, and
            // any other stored value blocks both.
            case 34: {
                if (keys[1] != 0) {
                    if (DataCanbus.DATA[11] == 0) {
                        int type = DataCanbus.sCanbusId_H;
                        if (type != 1 && type != 2) {
                            sendKeyFeedback(1);
                        } else {
                            sendMode(16);
                        }
                    }
                } else if (DataCanbus.DATA[11] == 1) {
                    int type = DataCanbus.sCanbusId_H;
                    if (type != 1 && type != 2) {
                        sendKeyFeedback(1);
                    } else {
                        sendMode(16);
                    }
                }
                break;
            }
            // Follows the pattern of code 34, with DATA[13], feedback 2 and mode 2.
            case 35: {
                if (keys[1] != 0) {
                    if (DataCanbus.DATA[13] == 0) {
                        int type = DataCanbus.sCanbusId_H;
                        if (type != 1 && type != 2) {
                            sendKeyFeedback(2);
                        } else {
                            sendMode(2);
                        }
                    }
                } else if (DataCanbus.DATA[13] == 1) {
                    int type = DataCanbus.sCanbusId_H;
                    if (type != 1 && type != 2) {
                        sendKeyFeedback(2);
                    } else {
                        sendMode(2);
                    }
                }
                break;
            }
            // Same pattern again, with DATA[65], feedback 6 and mode 38.
            case 36: {
                if (keys[1] != 0) {
                    if (DataCanbus.DATA[65] == 0) {
                        int type = DataCanbus.sCanbusId_H;
                        if (type != 1 && type != 2) {
                            sendKeyFeedback(6);
                        } else {
                            sendMode(38);
                        }
                    }
                } else if (DataCanbus.DATA[65] == 1) {
                    int type = DataCanbus.sCanbusId_H;
                    if (type != 1 && type != 2) {
                        sendKeyFeedback(6);
                    } else {
                        sendMode(38);
                    }
                }
                break;
            }
            // Same pattern, with DATA[16], feedback 23 and mode 4.
            case 37: {
                if (keys[1] != 0) {
                    if (DataCanbus.DATA[16] == 0) {
                        int type = DataCanbus.sCanbusId_H;
                        if (type != 1 && type != 2) {
                            sendKeyFeedback(23);
                        } else {
                            sendMode(4);
                        }
                    }
                } else if (DataCanbus.DATA[16] == 1) {
                    int type = DataCanbus.sCanbusId_H;
                    if (type != 1 && type != 2) {
                        sendKeyFeedback(23);
                    } else {
                        sendMode(4);
                    }
                }
                break;
            }
            // Only car types 1 and 2 act on this code, and only for states 1 and 0. Other types
            // and any other state send nothing.
            case 38: {
                if (keys[1] == 1) {
                    int type = DataCanbus.sCanbusId_H;
                    if (type == 1 || type == 2) {
                        int[] values = DataCanbus.DATA;
                        if (values[12] == 1) {
                            sendMode(35);
                        } else if (values[12] == 1) {
                            sendKeyFeedback(21);
                        }
                    }
                } else if (keys[1] == 0) {
                    int type = DataCanbus.sCanbusId_H;
                    if (type == 1 || type == 2) {
                        int[] values = DataCanbus.DATA;
                        if (values[12] == 2) {
                            sendMode(35);
                        } else if (values[12] == 0) {
                            sendKeyFeedback(21);
                        }
                    }
                }
                break;
            }
            // For example state -1 on type 1 sends mode 20 and state 1 sends mode 21. On type 5
            // the same states send feedback 11 and 12.
            case 39: {
                int type = DataCanbus.sCanbusId_H;
                // A state of -1 selects one direction. Every other state, including 0, selects the
                // other.
                if (keys[1] == -1) {
                    if (type != 1 && type != 2) {
                        sendKeyFeedback(11);
                    } else {
                        sendMode(20);
                    }
                } else if (type != 1 && type != 2) {
                    sendKeyFeedback(12);
                } else {
                    sendMode(21);
                }
                break;
            }
            // A nonzero state picks the first value of each pair and 0 picks the second: feedback
            // 13 or 14, or mode 9 or 10 for types 1 and 2. No DATA check is made, so every call
            // sends.
            case 41: {
                int type = DataCanbus.sCanbusId_H;
                if (keys[1] != 0) {
                    if (type != 1 && type != 2) {
                        sendKeyFeedback(13);
                    } else {
                        sendMode(9);
                    }
                } else if (type != 1 && type != 2) {
                    sendKeyFeedback(14);
                } else {
                    sendMode(10);
                }
                break;
            }
            // Works like code 41, with feedback 15 or 16 and mode 11 or 12.
            case 42: {
                int type = DataCanbus.sCanbusId_H;
                if (keys[1] != 0) {
                    if (type != 1 && type != 2) {
                        sendKeyFeedback(15);
                    } else {
                        sendMode(11);
                    }
                } else if (type != 1 && type != 2) {
                    sendKeyFeedback(16);
                } else {
                    sendMode(12);
                }
                break;
            }
            case 68:
                // State values 1 to 12 each select one frame. Any other state sends nothing.
                if (keys[1] == 10) {
                    // States 9 and 10 send a frame with length byte 3 and three bytes after it.
                    // States 1 to 8, 11 and 12 use length byte 4, so the length has to change
                    // together with the number of values.
                    ToolkitDev.writeMcu(0xE3, -17, 3, 125, 1, 1);
                } else if (keys[1] == 9) {
                    ToolkitDev.writeMcu(0xE3, -17, 3, 125, 1, 0);
                } else if (keys[1] == 1) {
                    // Odd states send 1 in the last byte and even states send 11. Each pair shares
                    // the byte before it, for example 2 for states 1 and 2, 0 for states 3 and 4,
                    // and 16 for states 11 and 12.
                    ToolkitDev.writeMcu(0xE3, -17, 4, 125, 2, 2, 1);
                } else if (keys[1] == 2) {
                    ToolkitDev.writeMcu(0xE3, -17, 4, 125, 2, 2, 11);
                } else if (keys[1] == 3) {
                    ToolkitDev.writeMcu(0xE3, -17, 4, 125, 2, 0, 1);
                } else if (keys[1] == 4) {
                    ToolkitDev.writeMcu(0xE3, -17, 4, 125, 2, 0, 11);
                } else if (keys[1] == 5) {
                    ToolkitDev.writeMcu(0xE3, -17, 4, 125, 2, 3, 1);
                } else if (keys[1] == 6) {
                    ToolkitDev.writeMcu(0xE3, -17, 4, 125, 2, 3, 11);
                } else if (keys[1] == 7) {
                    ToolkitDev.writeMcu(0xE3, -17, 4, 125, 2, 1, 1);
                } else if (keys[1] == 8) {
                    ToolkitDev.writeMcu(0xE3, -17, 4, 125, 2, 1, 11);
                } else if (keys[1] == 11) {
                    ToolkitDev.writeMcu(0xE3, -17, 4, 125, 2, 16, 1);
                } else if (keys[1] == 12) {
                    ToolkitDev.writeMcu(0xE3, -17, 4, 125, 2, 16, 11);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends the callback the value DataCanbus.DATA holds at index, so a newly registered listener
     * starts from the present state instead of waiting for the next frame. flags is not read.
     */
    @Override
    public void register(IModuleCallback service, int index, int flags) {
        // Indices outside 0..220 are ignored, so values[index] is read only inside that range.
        if (index < 0 || index >= 221) return;
        ModuleCallbackList.update(service, index, DataCanbus.DATA[index]);
    }

    /**
     * Decodes one frame from the car. Each case reports fields through CanbusFactory.sendParam
     * under numeric ids, and several of them (11, 12, 13, 16, 21, 65) are the DATA indexes that
     * cmdAirToCanbus reads. The key frames 0x12, 80 and the 0x80 sub-frame of 125 keep
     * pending-press indexes in fields between calls. The radar frames 0x32 and 0x33 share the
     * stored front and rear values in CommandPackets. Cases guarded by
     * DataCanbus.isAnalysisByServer do nothing while it is false.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // data[offset] selects the frame type and the payload starts at offset+2. No length is
        // checked, so the caller must supply every byte a branch reads. For example the 0x53 frame
        // reads up to offset+16.
        switch (data[offset]) {
            // Climate status frame. Byte 2 is passed on as it is, byte 3 holds eight flags, and
            // byte 4 holds two flags, the power bit, another flag and the level nibble. Bytes 5
            // and 6 carry the two temperatures.
            case 16: {
                byte ZhunJu = data[offset + 2];
                byte YouBiao = data[offset + 3];
                byte status = data[offset + 4];
                // Only the low nibble of the status byte is used. When it is 0, parameter 21 is
                // still reported but the rest of the frame is skipped.
                int GangWei = status & 0xF;
                CanbusFactory.sendParam(21, new int[]{GangWei});

                if (GangWei == 0) {
                    break;
                }
                // ZhunJu is sent as a signed byte, so values of 0x80 and above arrive negative.
                CanbusFactory.sendParam(25, ZhunJu);
                // The arithmetic shift of a negative byte fills with ones, but & 1 keeps only the
                // bit asked for, so bit 7 still reads 0 or 1.
                CanbusFactory.sendParam(12, (YouBiao >> 7) & 1);
                CanbusFactory.sendParam(65, (YouBiao >> 6) & 1);
                CanbusFactory.sendParam(16, (YouBiao >> 5) & 1);
                CanbusFactory.sendParam(20, (YouBiao >> 4) & 1);
                CanbusFactory.sendParam(18, (YouBiao >> 3) & 1);
                CanbusFactory.sendParam(13, (YouBiao >> 2) & 1);
                CanbusFactory.sendParam(58, (YouBiao >> 1) & 1);
                CanbusFactory.sendParam(11, (YouBiao >> 0) & 1);
                // Bits 7 and 6 of the status byte go out here and bits 5 and 4 after the
                // temperatures. Bits 0 to 3 already went out as parameter 21.
                CanbusFactory.sendParam(53, (status >> 7) & 1);
                CanbusFactory.sendParam(14, (status >> 6) & 1);

                byte tempDriver = data[offset + 5];
                byte tempPassenger = data[offset + 6];

                // The property swaps the driver and passenger bytes before conversion. The same
                // swap is applied in the 0x55 frame.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    tempDriver = data[offset + 6];
                    tempPassenger = data[offset + 5];
                }

                // raw level 3..55 is converted with ((level - 1) * 2.5 + 180) * 10
                if (tempDriver == 1) {
                    CanbusFactory.sendParam(27, -2);
                } else if (tempDriver == 57) {
                    CanbusFactory.sendParam(27, -3);
                } else if (tempDriver >= 3 && tempDriver <= 55) {
                    // Worked values: level 3 gives ((3 - 1) * 2.5 + 180) * 10 = 1850 and level 55
                    // gives 3150, in steps of 25 per level. Level 1 is sent as -2, level 57 as -3,
                    // and every other byte as -1. That includes 2, 56 and bytes of 0x80 and above,
                    // which are negative as signed bytes.
                    CanbusFactory.sendParam(27, (int) ((((tempDriver - 1) * 2.5d) + 180.0d) * 10.0d));
                } else {
                    CanbusFactory.sendParam(27, -1);
                }

                if (tempPassenger == 1) {
                    CanbusFactory.sendParam(28, -2);
                } else if (tempPassenger == 57) {
                    CanbusFactory.sendParam(28, -3);
                } else if (tempPassenger >= 3 && tempPassenger <= 55) {
                    CanbusFactory.sendParam(28, (int) ((((tempPassenger - 1) * 2.5d) + 180.0d) * 10.0d));
                } else {
                    CanbusFactory.sendParam(28, -1);
                }

                CanbusFactory.sendParam(57, (status >> 5) & 1);
                int airPower = (status >> 4) & 1;
                // Sent as a one-element array, the same form used for parameter 21. The local
                // value is kept for the activity check below.
                CanbusFactory.sendParam(38, new int[]{airPower});

                // Only the five canbus ids listed here open and close the air control activity.
                // Any other id only reports the power bit.
                switch (DataCanbus.sCanbusId) {
                    case 262424:
                    case 524568:
                    case 1245464:
                    case 1573144:
                    case 1835288:
                        // The activity is opened or closed only when the power bit changes and the
                        // property is unset, so repeated frames with the same state do nothing.
                        if (!SystemProperties.getBoolean("persist.fyt.showduduair", false) && this.lastAirState != airPower) {
                            this.lastAirState = airPower;
                            if (airPower == 1) {
                                if (!getTopActivityName().equals("com.valdetra.carinfo.rzc.gs4.Rzc_Gs8_AirControlAct")) {
                                    // startAirControlActivity repeats the top-activity check and
                                    // drops any exception, so the flag below is set even when no
                                    // activity was started.
                                    startAirControlActivity();
                                    this.airControlOpened = 1;
                                }
                            } else if (airPower == 0) {
                                // The activity is closed only if this class opened it and it is
                                // still in front. The key is sent with 0 and then 1.
                                if (this.airControlOpened == 1 && getTopActivityName().equals("com.valdetra.carinfo.rzc.gs4.Rzc_Gs8_AirControlAct")) {
                                    CanbusKeys.sendKey(6, 0);
                                    CanbusKeys.sendKey(6, 1);
                                }
                                this.airControlOpened = 0;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            // Byte 2 holds three flags and a 4-bit value. Byte 3 is a temperature in the level
            // scheme of frame 16. For example byte 3 = 0x0B (11) gives ((11 - 1) * 2.5 + 180) * 10
            // = 2050.
            case 0x11: { // 17
                int TouPingLED = data[offset + 2];
                int ChaoCanLED = data[offset + 3];
                CanbusFactory.sendParam(47, (TouPingLED >> 7) & 1);
                CanbusFactory.sendParam(46, (TouPingLED >> 6) & 1);
                CanbusFactory.sendParam(43, (TouPingLED >> 5) & 1);
                // The low nibble is taken as a 4-bit value, while bits 5 to 7 are separate flags.
                CanbusFactory.sendParam(44, TouPingLED & 0xF);

                int temp = ChaoCanLED & 0xFF;
                switch (temp) {
                    case 1:
                        CanbusFactory.sendParam(40, -2);
                        break;
                    case 0x39:
                        CanbusFactory.sendParam(40, -3);
                        break;
                    default: {
                        // Same conversion as the cabin temperatures, but applied to the unsigned
                        // byte, so bytes of 0x80 and above land in the -1 branch.
                        if (temp <= 55 && temp >= 3) {
                            CanbusFactory.sendParam(40, (int) ((((temp - 1) * 2.5d) + 180.0d) * 10.0d));
                        } else {
                            CanbusFactory.sendParam(40, -1);
                        }
                        break;
                    }
                }
                break;
            }
            case 0x12: { // 18
                // With server analysis off the whole frame is ignored, so no key is sent and none
                // of the key fields changes.
                if (DataCanbus.isAnalysisByServer()) {
                    byte keyCode = data[offset + 2];
                    byte keyState = data[offset + 3];
                    // Masked to unsigned, so a code of 0xFF compares as 255 rather than -1 against
                    // the keyMap entries.
                    this.currentKey = keyCode & 0xFF;
                    int index = 0;
                    // Linear search for the incoming code in keyMap. If nothing matches, index
                    // ends equal to keyMap.length, and the bounds checks below then skip the
                    // press. lastIndex is only moved by a matching nonzero code.
                    while (index < this.keyMap.length) {
                        if (this.currentKey == this.keyMap[index][0]) {
                            if (this.currentKey != 0) {
                                this.lastIndex = index;
                            }
                            this.lastKey = this.currentKey;
                            break;
                        }
                        index++;
                    }
                    // currentKey 0 is not in keyMap, so the search above leaves lastKey at 17. A
                    // release therefore arrives here with lastKey 17 and currentKey 0.
                    if (this.lastKey == 17 && this.currentKey == 0) {
                        // A long press (state 2) on car types 36 and 38 sets suppressRelease. The
                        // release that follows then sends nothing and clears the flag, so the
                        // short-press key does not fire after a long press.
                        if (!this.suppressRelease) {
                            CanbusKeys.sendKey(2, 0);
                            CanbusKeys.sendKey(2, 1);
                        } else {
                            this.suppressRelease = false;
                        }
                        this.lastKey = this.currentKey;
                    } else if (this.currentKey == 17) {
                        int type = DataCanbus.sCanbusId_H;
                        if (type != 36 && type != 38) {
                            if (keyState == 1) {
                                CanbusKeys.sendKey(2, 0);
                                CanbusKeys.sendKey(2, 1);
                            }
                        } else if (this.lastPressState != keyState) {
                            this.lastPressState = keyState;
                            if (keyState == 1) {
                                this.suppressRelease = false;
                            } else if (keyState == 2) {
                                this.suppressRelease = true;
                                CanbusKeys.sendKey(12, 0);
                                CanbusKeys.sendKey(12, 1);
                            }
                        }
                    } else if (this.currentKey == 49) {
                        int type = DataCanbus.sCanbusId_H;
                        if (type != 36 && type != 38) {
                            if (keyState == 1) {
                                CanbusKeys.sendKey(26, 0);
                                CanbusKeys.sendKey(26, 1);
                            }
                        } else if (keyState == 1) {
                            int phoneState = DataBt.sPhoneState;
                            if (phoneState != 3 && phoneState != 5) {
                                if (ModuleMain.getInstance().isExtraCalling()) {
                                    CanbusKeys.sendKey(18, 0);
                                    CanbusKeys.sendKey(18, 1);
                                } else {
                                    CanbusKeys.sendKey(18, 0);
                                    CanbusKeys.sendKey(18, 1);
                                }
                            } else {
                                CanbusKeys.sendKey(26, 0);
                                CanbusKeys.sendKey(26, 1);
                            }
                        }
                    } else if (this.currentKey == 51) {
                        if (keyState == 1) {
                            int phoneState = DataBt.sPhoneState;
                            if (phoneState != 3 && phoneState != 5) {
                                if (ModuleMain.getInstance().isExtraCalling()) {
                                    CanbusKeys.sendKey(18, 0);
                                    CanbusKeys.sendKey(18, 1);
                                } else {
                                    CanbusKeys.sendKey(18, 0);
                                    CanbusKeys.sendKey(18, 1);
                                }
                            } else {
                                CanbusKeys.sendKey(26, 0);
                                CanbusKeys.sendKey(26, 1);
                            }
                        }
                    } else {
                        // State 1 sends the mapped key with 0, and state 0 sends the key stored
                        // from the last press with 1. After a release lastIndex is set to 255, so
                        // a second release frame sends nothing.
                        int state = keyState & 0xFF;
                        if (state == 1) {
                            if (index < this.keyMap.length) {
                                CanbusKeys.sendKey(this.keyMap[index][1], 0);
                            }
                        } else if (state == 0) {
                            int last = this.lastIndex;
                            // Both checks are needed. A value of 255 marks "no pending press", and
                            // the length check keeps any other stale index inside keyMap.
                            if (last < this.keyMap.length && last != 255) {
                                CanbusKeys.sendKey(this.keyMap[last][1], 1);
                            }
                            this.lastIndex = 255;
                        }
                    }
                }
                break;
            }
            case 20: {
                int value = data[offset + 2] & 0xFF;
                // 0 is sent as -2, 255 as -1, and 1 to 8 unchanged. Values from 9 to 254 send
                // nothing.
                if (value == 0) {
                    CanbusFactory.sendParam(99, -2);
                } else if (value == 255) {
                    CanbusFactory.sendParam(99, -1);
                } else if (value >= 0 && value <= 8) {
                    CanbusFactory.sendParam(99, value);
                }
                break;
            }
            // Door byte. Bits 6 and 7 go to parameters 1 and 2 in an order set by sDriverOnRight.
            // Bits 4, 5 and 3 go to parameters 3, 4 and 5, and bit 2 goes to parameter 0.
            case 0x24: { // 36
                byte doors = data[offset + 2];
                // The door layout swaps which of bits 6 and 7 is reported as parameter 1 and which
                // as parameter 2.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusFactory.sendParam(1, (doors >> 6) & 1);
                    CanbusFactory.sendParam(2, (doors >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (doors >> 7) & 1);
                    CanbusFactory.sendParam(2, (doors >> 6) & 1);
                }
                CanbusFactory.sendParam(3, (doors >> 4) & 1);
                CanbusFactory.sendParam(4, (doors >> 5) & 1);
                CanbusFactory.sendParam(5, (doors >> 3) & 1);
                CanbusFactory.sendParam(0, (doors >> 2) & 1);
                break;
            }
            // The loop stops at the first position where byte 47 is followed by byte 48. For
            // example a frame of length 6 or more whose payload starts 'A', 'B', '/', '0' gives
            // text length 2 and the string "AB". A length of 3 or less gives an empty string.
            case 48: {
                // the text ends before the "/0" marker when one is found
                int textLength = 0;
                // Without the marker, the text covers length - 3 bytes starting at offset + 2. The
                // String constructor decodes them with the platform default charset.
                for (; textLength < length - 3; textLength++) {
                    if (data[offset + textLength + 2] == 47 && data[offset + textLength + 3] == 48) {
                        break;
                    }
                }
                CanbusFactory.sendText(new String(data, offset + 2, textLength));
                break;
            }
            // Byte 3 is passed to sendSteerAngle ahead of byte 2. The remaining arguments are
            // fixed values for this car.
            case 0x31: { // 49
                if (DataCanbus.isAnalysisByServer()) {
                    byte angleLow = data[offset + 2];
                    byte angleHigh = data[offset + 3];
                    if (!this.cameraActive) {
                        // Skipped once the 0x7D/0x08 angle frame has been seen, so the two sources
                        // do not compete.
                        CanbusFactory.sendSteerAngle(angleHigh, angleLow, 7680, true, 4864);
                    }
                }
                break;
            }
            // Byte 2 is the mode and byte 3 the range. Both are stored even when the mode is
            // nonzero. In that case the distances are not read, and the CommandPackets front
            // values and the display keep their previous state.
            case 0x32: { // 50
                if (DataCanbus.isAnalysisByServer()) {
                    byte mode = data[offset + 2];
                    byte range = data[offset + 3];
                    this.frontSensorMode = mode & 255;
                    this.frontSensorRange = range & 255;
                    if (data[offset + 2] == 0) {
                        // Distances are bytes 4 to 7 made unsigned and scaled with this frame's
                        // mode and range. For example range 4 and raw distance 2 give 2 * (10 / 4)
                        // = 4.
                        int frontLeft = scaleFrontSensor(data[offset + 4] & 255);
                        int frontLeftMid = scaleFrontSensor(data[offset + 5] & 255);
                        int frontRightMid = scaleFrontSensor(data[offset + 6] & 255);
                        int frontRight = scaleFrontSensor(data[offset + 7] & 255);
                        // The radar is hidden only when all eight sensors, front and rear, read 10
                        // or more. It is shown only when a front value actually changed and the
                        // car is not reversing. The comparison uses the previous front values, so
                        // it must run before they are overwritten just below.
                        if (frontLeft >= 10 && frontLeftMid >= 10 && frontRightMid >= 10 && frontRight >= 10 && CommandPackets.RadarRl >= 10 && CommandPackets.RadarRml >= 10 && CommandPackets.RadarRmr >= 10 && CommandPackets.RadarRr >= 10) {
                            HandlerMain.radar(0);
                        } else if ((CommandPackets.RadarFl != frontLeft || CommandPackets.RadarFml != frontLeftMid || CommandPackets.RadarFmr != frontRightMid || CommandPackets.RadarFr != frontRight) && DataMain.sHostBackcar == 0) {
                            HandlerMain.radar(1);
                        }
                        // The stored front values are read when the rear frame is handled. They
                        // must stay in the same 0..15 scale that scaleFrontSensor produces.
                        CommandPackets.RadarFl = frontLeft;
                        CommandPackets.RadarFml = frontLeftMid;
                        CommandPackets.RadarFmr = frontRightMid;
                        CommandPackets.RadarFr = frontRight;
                        // The values are scaled again here. The mode and range fields are not
                        // changed in between, so the result equals the values just stored.
                        HandlerMain.radarFl(scaleFrontSensor(data[offset + 4] & 255));
                        HandlerMain.radarFml(scaleFrontSensor(data[offset + 5] & 255));
                        HandlerMain.radarFmr(scaleFrontSensor(data[offset + 6] & 255));
                        HandlerMain.radarFr(scaleFrontSensor(data[offset + 7] & 255));
                    }
                }
                break;
            }
            // Rear radar frame (0x33), handled like 0x32 but with the rear fields, scaleRearSensor
            // and the RadarR* values. Its all-clear test reads the front values that the last 0x32
            // frame stored.
            case 51: {
                if (DataCanbus.isAnalysisByServer()) {
                    byte mode = data[offset + 2];
                    byte range = data[offset + 3];
                    this.rearSensorMode = mode & 255;
                    this.rearSensorRange = range & 255;
                    if (data[offset + 2] == 0) {
                        int rearLeft = scaleRearSensor(data[offset + 4] & 255);
                        int rearLeftMid = scaleRearSensor(data[offset + 5] & 255);
                        int rearRightMid = scaleRearSensor(data[offset + 6] & 255);
                        int rearRight = scaleRearSensor(data[offset + 7] & 255);
                        // This mirrors the front-sensor check. Rear values are compared with their
                        // previous copies before these are overwritten, and the stored front
                        // values take part in the all-clear test.
                        if (rearLeft >= 10 && rearLeftMid >= 10 && rearRightMid >= 10 && rearRight >= 10 && CommandPackets.RadarFl >= 10 && CommandPackets.RadarFml >= 10 && CommandPackets.RadarFmr >= 10 && CommandPackets.RadarFr >= 10) {
                            HandlerMain.radar(0);
                        } else if ((CommandPackets.RadarRl != rearLeft || CommandPackets.RadarRml != rearLeftMid || CommandPackets.RadarRmr != rearRightMid || CommandPackets.RadarRr != rearRight) && DataMain.sHostBackcar == 0) {
                            HandlerMain.radar(1);
                        }
                        CommandPackets.RadarRl = rearLeft;
                        CommandPackets.RadarRml = rearLeftMid;
                        CommandPackets.RadarRmr = rearRightMid;
                        CommandPackets.RadarRr = rearRight;

                        HandlerMain.radarRl(scaleRearSensor(data[offset + 4] & 255));
                        HandlerMain.radarRml(scaleRearSensor(data[offset + 5] & 255));
                        HandlerMain.radarRmr(scaleRearSensor(data[offset + 6] & 255));
                        HandlerMain.radarRr(scaleRearSensor(data[offset + 7] & 255));
                    }
                }
                break;
            }
            // Frame 65 (0x41). A byte 2 of exactly 1 arms the back-car state, and any other value
            // disarms it.
            case 65:
                if (data[offset + 2] == 1) {
                    CanbusFactory.setArmBackCar(1);
                } else {
                    CanbusFactory.setArmBackCar(0);
                }
                break;
            // Frame 80 (0x50). Byte 2 is the command code, and byte 3 is its state or, for codes
            // 0x10 to 0x13, a repeat count.
            case 80: {
                byte keyCode = data[offset + 2];
                byte keyState = data[offset + 3];
                this.currentCommand = keyCode & 255;
                int index = 0;
                // Same lookup as for frame 0x12. On no match index equals commandMap.length, and the
                // default branch then sends no press.
                while (index < this.commandMap.length) {
                    if (this.currentCommand == this.commandMap[index][0]) {
                        if (this.currentCommand != 0) {
                            this.secondaryIndex = index;
                        }
                        break;
                    }
                    index++;
                }
                // The switch uses the code itself, so a fixed case runs even when the code also
                // matched a commandMap row, as 14 does.
                switch (this.currentCommand) {
                    // Acts only on state 1. Type 35 sends key 16 and every other type key 13, each
                    // pressed and released at once.
                    case 0x0E:
                        if (DataCanbus.sCanbusId_H == 35) {
                            if ((keyState & 255) == 1) {
                                CanbusKeys.sendKey(16, 0);
                                CanbusKeys.sendKey(16, 1);
                            }
                            break;
                        }
                        if ((keyState & 255) == 1) {
                            CanbusKeys.sendKey(13, 0);
                            CanbusKeys.sendKey(13, 1);
                        }
                        break;

                    // For example a count of 3 sends key 7 with 0 three times and then once with
                    // 1.
                    case 0x10: {
                        int ShangYi = keyState & 255;
                        // keyState is a step count. The key is sent with 0 once per step, then
                        // sent once with 1. A count of 0 sends only the final call with 1.
                        for (int i9 = 0; i9 < ShangYi; i9++) {
                            CanbusKeys.sendKey(7, 0);
                        }
                        CanbusKeys.sendKey(7, 1);
                        break;
                    }

                    case 0x11: {
                        int XiaYi = keyState & 255;
                        for (int i10 = 0; i10 < XiaYi; i10++) {
                            CanbusKeys.sendKey(8, 0);
                        }
                        CanbusKeys.sendKey(8, 1);
                        break;
                    }

                    // Codes 0x12 and 0x13 send keys 4 and 3 on type 35 and keys 31 and 30 on other
                    // types. Each is repeated by the count, as for 0x10.
                    case 0x12: {
                        int ZuoFen = keyState & 255;
                        // Car type 35 uses different key codes for the same pair of commands.
                        if (DataCanbus.sCanbusId_H == 35) {
                            for (int i10 = 0; i10 < ZuoFen; i10++) {
                                CanbusKeys.sendKey(4, 0);
                            }
                            CanbusKeys.sendKey(4, 1);
                            break;
                        }
                        for (int i10 = 0; i10 < ZuoFen; i10++) {
                            CanbusKeys.sendKey(31, 0);
                        }
                        CanbusKeys.sendKey(31, 1);
                        break;
                    }

                    case 0x13: {
                        int YouYin = keyState & 255;
                        if (DataCanbus.sCanbusId_H == 35) {
                            for (int i10 = 0; i10 < YouYin; i10++) {
                                CanbusKeys.sendKey(3, 0);
                            }
                            CanbusKeys.sendKey(3, 1);
                            break;
                        }
                        for (int i10 = 0; i10 < YouYin; i10++) {
                            CanbusKeys.sendKey(30, 0);
                        }
                        CanbusKeys.sendKey(30, 1);
                        break;
                    }

                    // Only state 1 presses and only state 0 releases. Any other state neither
                    // presses nor clears secondaryIndex.
                    default: {
                        int MoShi = keyState & 255;
                        if (MoShi == 1) {
                            if (index < this.commandMap.length) {
                                CanbusKeys.sendKey(this.commandMap[index][1], 0);
                            }
                        } else if (MoShi == 0) {
                            int pressedIndex = this.secondaryIndex;
                            // secondaryIndex is reset to 255 after each release, so a repeated
                            // release frame sends nothing.
                            if (pressedIndex < this.commandMap.length && pressedIndex != 255) {
                                CanbusKeys.sendKey(this.commandMap[pressedIndex][1], 1);
                            }
                            this.secondaryIndex = 255;
                        }
                        break;
                    }
                }
                break;
            }
            case 81: { //51
                int TuJing = data[offset + 2];
                // Only a value of 2 is reported as 1. Every other byte is reported as 0.
                CanbusFactory.sendParam(101, TuJing == 2 ? 1 : 0);
                break;
            }

            // Settings item frame: byte 2 names the item and byte 3 gives its value. Every frame
            // reports the combined word under id 98, and items 1 to 0x3E also report the signed
            // value under their own id.
            case 0x52: { // 82
                byte item = data[offset + 2];
                byte value = data[offset + 3];
                // The item is packed into the high byte and the value into the low byte of one
                // 16-bit parameter. For example item 0x05 and value 0x3C give 0x053C = 1340. The
                // per-item parameters below receive the raw signed byte, so values of 0x80 and
                // above arrive negative there.
                int combined = ((item << 8) & 65280) | (value & 255);
                CanbusFactory.sendParam(98, combined & 65535);

                // The switch is on the signed byte, so item bytes of 0x80 and above are negative,
                // match no case, and are reported only through the combined parameter.
                switch (item) {
                    // The ids skip 163, which setDualMode reports, and 177 and 178, which frame
                    // 0x53 reports. Items 0x16 and 0x17 share ids 29 and 30 with the two fan
                    // levels of frame 85.
                    case 0x01:
                        CanbusFactory.sendParam(106, value);
                        break;
                    case 0x02:
                        CanbusFactory.sendParam(131, value);
                        break;
                    case 0x03:
                        CanbusFactory.sendParam(107, value);
                        break;
                    case 0x04:
                        CanbusFactory.sendParam(108, value);
                        break;
                    case 0x05:
                        CanbusFactory.sendParam(109, value);
                        break;
                    case 0x06:
                        CanbusFactory.sendParam(110, value);
                        break;
                    case 0x07:
                        CanbusFactory.sendParam(111, value);
                        break;
                    case 0x08:
                        CanbusFactory.sendParam(112, value);
                        break;
                    case 0x09:
                        CanbusFactory.sendParam(113, value);
                        break;
                    case 0x0A:
                        CanbusFactory.sendParam(114, value);
                        break;
                    case 0x0B:
                        CanbusFactory.sendParam(115, value);
                        break;
                    case 0x0C:
                        CanbusFactory.sendParam(116, value);
                        break;
                    case 0x0D:
                        CanbusFactory.sendParam(117, value);
                        break;
                    case 0x0E:
                        CanbusFactory.sendParam(118, value);
                        break;
                    case 0x0F:
                        CanbusFactory.sendParam(119, value);
                        break;
                    case 0x10:
                        CanbusFactory.sendParam(120, value);
                        break;
                    case 0x11:
                        CanbusFactory.sendParam(121, value);
                        break;
                    case 0x12:
                        CanbusFactory.sendParam(123, value);
                        break;
                    case 0x13:
                        CanbusFactory.sendParam(124, value);
                        break;
                    case 0x14:
                        CanbusFactory.sendParam(125, value);
                        break;
                    case 0x15:
                        CanbusFactory.sendParam(126, value);
                        break;
                    case 0x16:
                        CanbusFactory.sendParam(29, value);
                        break;
                    case 0x17:
                        CanbusFactory.sendParam(30, value);
                        break;
                    case 0x18:
                        CanbusFactory.sendParam(127, value);
                        break;
                    case 0x19:
                        CanbusFactory.sendParam(128, value);
                        break;
                    case 0x1A:
                        CanbusFactory.sendParam(129, value);
                        break;
                    case 0x1B:
                        CanbusFactory.sendParam(130, value);
                        break;
                    case 0x1C:
                        CanbusFactory.sendParam(152, value);
                        break;
                    case 0x1D:
                        CanbusFactory.sendParam(153, value);
                        break;
                    case 0x1E:
                        CanbusFactory.sendParam(154, value);
                        break;
                    case 0x1F:
                        CanbusFactory.sendParam(155, value);
                        break;
                    case 0x20:
                        CanbusFactory.sendParam(156, value);
                        break;
                    case 0x21:
                        CanbusFactory.sendParam(157, value);
                        break;
                    case 0x22:
                        CanbusFactory.sendParam(158, value);
                        break;
                    case 0x23:
                        CanbusFactory.sendParam(159, value);
                        break;
                    case 0x24:
                        CanbusFactory.sendParam(160, value);
                        break;
                    case 0x25:
                        CanbusFactory.sendParam(161, value);
                        break;
                    case 0x26:
                        CanbusFactory.sendParam(162, value);
                        break;
                    case 0x27:
                        CanbusFactory.sendParam(164, value);
                        break;
                    case 0x28:
                        CanbusFactory.sendParam(165, value);
                        break;
                    case 0x29:
                        CanbusFactory.sendParam(166, value);
                        break;
                    case 0x2A:
                        CanbusFactory.sendParam(167, value);
                        break;
                    case 0x2B:
                        CanbusFactory.sendParam(168, value);
                        break;
                    case 0x2C:
                        CanbusFactory.sendParam(169, value);
                        break;
                    case 0x2D:
                        CanbusFactory.sendParam(170, value);
                        break;
                    case 0x2E:
                        CanbusFactory.sendParam(171, value);
                        break;
                    case 0x2F:
                        CanbusFactory.sendParam(172, value);
                        break;
                    case 0x30:
                        CanbusFactory.sendParam(173, value);
                        break;
                    case 0x31:
                        CanbusFactory.sendParam(174, value);
                        break;
                    case 0x32:
                        CanbusFactory.sendParam(175, value);
                        break;
                    case 0x33:
                        CanbusFactory.sendParam(176, value);
                        break;
                    case 0x34:
                        CanbusFactory.sendParam(179, value);
                        break;
                    case 0x35:
                        CanbusFactory.sendParam(180, value);
                        break;
                    case 0x36:
                        CanbusFactory.sendParam(181, value);
                        break;
                    case 0x37:
                        CanbusFactory.sendParam(182, value);
                        break;
                    case 0x38:
                        CanbusFactory.sendParam(183, value);
                        break;
                    case 0x39:
                        CanbusFactory.sendParam(184, value);
                        break;
                    case 0x3A:
                        CanbusFactory.sendParam(185, value);
                        break;
                    case 0x3B:
                        CanbusFactory.sendParam(186, value);
                        break;
                    case 0x3C:
                        CanbusFactory.sendParam(187, value);
                        break;
                    case 0x3D:
                        CanbusFactory.sendParam(0xda, value);
                        break;
                    case 0x3E:
                        CanbusFactory.sendParam(0xdb, value);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 0x53: { // 83
                // Big-endian word: byte offset+2 is high and offset+3 is low. For example 0x01,
                // 0xF4 gives 500. The masks keep both bytes unsigned after Java's sign extension.
                int word = ((data[offset + 2] << 8) & 65280) | (data[offset + 3] & 255);
                CanbusFactory.sendParam(136, word & 65535);

                // Bytes 4 and 5 form a second big-endian word, sent as a one-element array under
                // id 137.
                int[] param = new int[]{(((data[offset + 4] << 8) & 65280) | (data[offset + 5] & 255)) & 65535};
                CanbusFactory.sendParam(137, param);

                // Bits 0 to 7 of byte 6 go to ids 138 to 145 in order, starting with bit 0.
                int[] flags = new int[]{(data[offset + 6] >> 0) & 1};
                CanbusFactory.sendParam(138, flags);
                CanbusFactory.sendParam(139, (data[offset + 6] >> 1) & 1);
                CanbusFactory.sendParam(140, (data[offset + 6] >> 2) & 1);
                CanbusFactory.sendParam(141, (data[offset + 6] >> 3) & 1);
                CanbusFactory.sendParam(142, (data[offset + 6] >> 4) & 1);
                CanbusFactory.sendParam(143, (data[offset + 6] >> 5) & 1);
                CanbusFactory.sendParam(144, (data[offset + 6] >> 6) & 1);
                CanbusFactory.sendParam(145, (data[offset + 6] >> 7) & 1);

                // Bytes 7 and 8 form a third big-endian word. Bytes 9 and 10 go out as single
                // unsigned bytes.
                word = ((data[offset + 7] << 8) & 65280) | (data[offset + 8] & 255);
                CanbusFactory.sendParam(146, word & 65535);

                CanbusFactory.sendParam(147, data[offset + 9] & 255);
                CanbusFactory.sendParam(148, data[offset + 10] & 255);
                // Bit 7 of byte 11 goes to id 150 for every car type. The rest of byte 11 is read
                // according to the type below.
                int[] flags7 = new int[]{(data[offset + 11] >> 7) & 1};
                CanbusFactory.sendParam(150, flags7);

                int carType = DataCanbus.sCanbusId_H;
                // Car types 34 and 39 read bytes offset+11 to offset+13 with a different bit
                // layout. Other types read up to offset+16, so their frames must be longer.
                if (carType == 34 || carType == 39) {
                    // For these types bits 6, 5 and 4 are single flags and bits 0 and 1 form a
                    // 2-bit value, so bits 2 and 3 are not reported.
                    CanbusFactory.sendParam(204, (data[offset + 11] >> 6) & 1);
                    CanbusFactory.sendParam(205, (data[offset + 11] >> 5) & 1);
                    CanbusFactory.sendParam(206, (data[offset + 11] >> 4) & 1);
                    CanbusFactory.sendParam(207, (data[offset + 11] >> 0) & 3);
                    CanbusFactory.sendParam(208, data[offset + 12] & 255);
                    CanbusFactory.sendParam(220, data[offset + 13] & 255);
                } else {
                    CanbusFactory.sendParam(177, (data[offset + 11] >> 6) & 1);
                    // Bits 2 to 5 form a 4-bit value, and bits 0 and 1 form a separate 2-bit value
                    // reported as parameter 149.
                    CanbusFactory.sendParam(178, (data[offset + 11] >> 2) & 15);
                    CanbusFactory.sendParam(149, data[offset + 11] & 3);

                    // Byte 12 holds four flags in bits 7 to 4 and a 4-bit value in bits 0 to 3.
                    // Bytes 13 to 16 are single unsigned values.
                    int[] flags12 = new int[]{(data[offset + 12] >> 7) & 1};
                    CanbusFactory.sendParam(209, flags12);
                    CanbusFactory.sendParam(210, (data[offset + 12] >> 6) & 1);
                    CanbusFactory.sendParam(211, (data[offset + 12] >> 5) & 1);
                    CanbusFactory.sendParam(212, (data[offset + 12] >> 4) & 1);
                    CanbusFactory.sendParam(213, (data[offset + 12] >> 0) & 15);
                    CanbusFactory.sendParam(214, data[offset + 13] & 255);
                    CanbusFactory.sendParam(215, data[offset + 14] & 255);
                    CanbusFactory.sendParam(216, data[offset + 15] & 255);
                    CanbusFactory.sendParam(217, data[offset + 16] & 255);
                }
                break;
            }
            case 85: { // 0x55
                int type = DataCanbus.sCanbusId_H;
                // The same frame id carries setting items for most car types and the climate
                // status for car types 1 and 2.
                if (type != 1 && type != 2) {
                    // Setting items 1 to 8 go to ids 188 to 195 with the signed value byte. Any
                    // other item, including bytes of 0x80 and above, is dropped.
                    byte item = data[offset + 2];
                    byte value = data[offset + 3];
                    switch (item) {
                        case 0x1:
                            CanbusFactory.sendParam(188, value);
                            break;
                        case 0x2:
                            CanbusFactory.sendParam(189, value);
                            break;
                        case 0x3:
                            CanbusFactory.sendParam(190, value);
                            break;
                        case 0x4:
                            CanbusFactory.sendParam(191, value);
                            break;
                        case 0x5:
                            CanbusFactory.sendParam(192, value);
                            break;
                        case 0x6:
                            CanbusFactory.sendParam(193, value);
                            break;
                        case 0x7:
                            CanbusFactory.sendParam(194, value);
                            break;
                        case 0x8:
                            CanbusFactory.sendParam(195, value);
                            break;
                        default:
                            break;
                    }
                } else {
                    byte tempDriver = data[offset + 2];
                    byte tempPassenger = data[offset + 3];
                    byte mode = data[offset + 4];
                    byte fan = data[offset + 5];
                    byte flags = data[offset + 6];
                    byte flags2 = data[offset + 7];
                    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                        tempDriver = data[offset + 3];
                        tempPassenger = data[offset + 2];
                    }
                    // Unlike frame 16, these temperatures are sent without conversion. For example
                    // 0x30 (48) is sent as 48 and 0x0A as -2.
                    int driver = tempDriver & 0xFF;
                    // 16 and anything below it are sent as -2, and 80 as -3. Every other value
                    // from 17 to 255 is passed through unchanged, with no conversion.
                    if (driver == 16) {
                        CanbusFactory.sendParam(27, -2);
                    } else if (driver == 80) {
                        CanbusFactory.sendParam(27, -3);
                    } else if (driver < 16) {
                        CanbusFactory.sendParam(27, -2);
                    } else {
                        CanbusFactory.sendParam(27, driver);
                    }
                    int passenger = tempPassenger & 0xFF;
                    if (passenger == 16) {
                        CanbusFactory.sendParam(28, -2);
                    } else if (passenger == 80) {
                        CanbusFactory.sendParam(28, -3);
                    } else if (passenger < 16) {
                        CanbusFactory.sendParam(28, -2);
                    } else {
                        CanbusFactory.sendParam(28, passenger);
                    }
                    // The low nibble of byte 4 is the level, sent under id 21 as in frame 16, and
                    // the high nibble is the blow mode. For example 0x23 gives level 3 and blow
                    // mode 2, so upper and middle are 1 and lower is 0.
                    int level = mode & 0xF;
                    CanbusFactory.sendParam(21, level & 0xFF);
                    int blowMode = (mode >> 4) & 0xF;
                    int upper = 0;
                    int middle = 0;
                    int lower = 0;
                    // Blow mode 1 sets upper only, 2 sets upper and middle, 3 sets middle only,
                    // and 4 sets middle and lower. Any other mode clears all three while still
                    // reporting the raw mode.
                    switch (blowMode) {
                        case 1:
                            upper = 1;
                            break;
                        case 2:
                            upper = 1;
                            middle = 1;
                            break;
                        case 3:
                            middle = 1;
                            break;
                        case 4:
                            middle = 1;
                            lower = 1;
                            break;
                        default:
                            break;
                    }
                    // Ids 20 and 18 are the same ids frame 16 fills from bits 4 and 3 of its flag
                    // byte, so both frames feed one set of values.
                    CanbusFactory.sendParam(19, upper);
                    CanbusFactory.sendParam(20, middle);
                    CanbusFactory.sendParam(18, lower);
                    CanbusFactory.sendParam(77, blowMode);
                    // The fan byte holds two 2-bit levels, one in bits 0 and 1 and one in bits 4
                    // and 5.
                    CanbusFactory.sendParam(29, fan & 3);
                    CanbusFactory.sendParam(30, (fan >> 4) & 3);
                    // Bits 0, 1, 5, 6 and 7 of byte 6 are single flags, and bits 2 to 4 are not
                    // reported. Ids 13, 11, 65 and 16 are the entries cmdAirToCanbus checks before
                    // it sends a request.
                    CanbusFactory.sendParam(13, (flags >> 0) & 1);
                    CanbusFactory.sendParam(11, (flags >> 1) & 1);
                    CanbusFactory.sendParam(65, (flags >> 5) & 1);
                    CanbusFactory.sendParam(16, (flags >> 6) & 1);
                    CanbusFactory.sendParam(15, (flags >> 7) & 1);
                    CanbusFactory.sendParam(12, (flags2 >> 0) & 3);
                    CanbusFactory.sendParam(80, (flags2 >> 5) & 1);
                    if (DataCanbus.isAnalysisByServer()) {
                        // Byte offset+9 is read only when CanBusState.isReady() is true. So this
                        // branch needs at least offset+10 bytes, while the fields before it need
                        // offset+8.
                        int raw = data[offset + 9] & 0xFF;
                        if (raw != 255) {
                            int adjust = 0;
                            if (raw < 40) {
                                // Below 40 the level drops 10 per step under 1000: raw 0 gives 600
                                // and raw 39 gives 990. Raw values from 40 to 200 rise from 1000
                                // to 2600. Raw values from 201 to 254 leave adjust at 0, and that
                                // 0 is still sent. Only 255 skips the update.
                                adjust = 1000 - (40 - raw) * 10;
                            } else if (raw >= 40 && raw <= 200) {
                                // For example raw 100 gives (100 - 40) * 10 + 1000 = 1600, and raw
                                // 200 gives 2600.
                                adjust = (raw - 40) * 10 + 1000;
                            }
                            HandlerMain.tempOut(adjust);
                        }
                    }
                }
                break;
            }
            // Frame 88 (0x58). Items 1 to 8, read unsigned, go to ids 196 to 203 with the signed
            // value byte, and other items are dropped.
            case 88: {
                byte item = data[offset + 2];
                byte value = data[offset + 3];
                switch (item & 255) {
                    case 1:
                        CanbusFactory.sendParam(196, value);
                        break;
                    case 2:
                        CanbusFactory.sendParam(197, value);
                        break;
                    case 3:
                        CanbusFactory.sendParam(198, value);
                        break;
                    case 4:
                        CanbusFactory.sendParam(199, value);
                        break;
                    case 5:
                        CanbusFactory.sendParam(200, value);
                        break;
                    case 6:
                        CanbusFactory.sendParam(201, value);
                        break;
                    case 7:
                        CanbusFactory.sendParam(202, value);
                        break;
                    case 8:
                        CanbusFactory.sendParam(203, value);
                        break;
                }
                break;
            }
            case 0x68: { // 104
                // Little-endian: byte offset+2 is the low byte and offset+3 the high byte. For
                // example 0x34, 0x12 gives 0x1234 = 4660. Without the 65280 mask a high byte of
                // 0xFF would widen to -1 and give -256 instead of 0xFF00.
                int value = ((data[offset + 3] << 8) & 65280) | (data[offset + 2] & 255);
                int[] values = {value};
                // The same word goes out twice: as an array under id 105 and as a plain int under
                // id 1032, an id the 0x0A sub-frame of frame 125 also writes.
                CanbusFactory.sendParam(105, values);
                CanbusFactory.sendParam(1032, value);
                break;
            }
            case 0x6A: { // 106
                // Same little-endian layout as the 0x68 frame, reported under a different pair of
                // parameter ids.
                int voltage = ((data[offset + 3] << 8) & 65280) | (data[offset + 2] & 255);
                int[] DianYa = {voltage};
                // Id 1031 is shared with the 0x03 sub-frame of frame 125, which sends its own word
                // divided by 100.
                CanbusFactory.sendParam(104, DianYa);
                CanbusFactory.sendParam(1031, voltage);
                break;
            }
            case 125: {
                // Byte 2 is the sub-frame id, read unsigned so that 0x80 can match its case.
                switch (data[offset + 2] & 0xFF) {
                    case 0x01:
                        // The property selects which turn-light routine receives bits 3 and 4.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            // Bits 3 and 4 of byte 3 go to the chosen routine, with a fixed third
                            // argument of 0.
                            CommandPackets.applyLightStates((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                        } else {
                            CommandPackets.updateLightTimers((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                        }
                        break;
                    case 0x03: {
                        // Little-endian word with the low byte first, then integer division by
                        // 100, which drops the remainder. For example 0x10, 0x27 gives 0x2710 =
                        // 10000 and then 100, and 10099 also gives 100. The 0xFF00 mask removes
                        // the sign bits that Java adds when it widens a byte.
                        int scaledValue = ((((data[offset + 4]) << 8) & 0xFF00) | (data[offset + 3] & 0xFF)) / 100;
                        CanbusFactory.sendParam(1031, scaledValue);
                        ModuleCallbackList.update(DataCanbus.MCLS, 0x419, new int[]{1, scaledValue}, null, null);
                        break;
                    }
                    case 0x08:
                        // After the first angle arrives in this frame, cameraActive stays set. The
                        // 0x31 steering frame then no longer forwards its angle, and nothing in
                        // this class resets the flag.
                        CanbusFactory.sendSteerAngleSigned16(data[offset + 3], data[offset + 4], true, 0x21C);
                        this.cameraActive = true;
                        break;
                    case 0x0A: {
                        // Little-endian word with the low byte at offset+3. This matches the 0x68
                        // frame and is the reverse of the big-endian words in the 0x53 frame.
                        int[] values = new int[]{(data[offset + 3] & 255) | ((data[offset + 4] << 8) & 0xFF00)};
                        CanbusFactory.sendParam(1032, values);
                        break;
                    }
                    // Key sub-frame: byte 3 is the code and byte 4 the state, both unsigned. The
                    // release uses lastIndex2 in the way frame 80 uses secondaryIndex.
                    case 0x80: {
                        int keyCode = data[offset + 3] & 255;
                        int keyState = data[offset + 4] & 255;
                        this.currentCommand2 = keyCode & 255;
                        int index = 0;
                        // Same lookup pattern as commandMap, kept in lastIndex2. On no match index
                        // equals commandMap2.length.
                        while (index < this.commandMap2.length) {
                            if (this.currentCommand2 == this.commandMap2[index][0]) {
                                if (this.currentCommand2 != 0) {
                                    this.lastIndex2 = index;
                                }
                                break;
                            }
                            index++;
                        }
                        switch (this.currentCommand2) {
                            case 0x16:
                                // Launches the package only on press (state 1) and only when it is
                                // not already in front, so repeated frames do not relaunch it.
                                if ((keyState & 255) == 1 && !JumpPage.isAppTop("com.valdetra.carlink")) {
                                    JumpPage.activityByPackageName("com.valdetra.carlink");
                                }
                                break;

                            case 0x18:
                                if ((keyState & 255) == 1) {
                                    // When the 360-camera feature is enabled, a press dispatches a
                                    // key event unless the camera app is already on top or its
                                    // show property is set. Otherwise the press flips the
                                    // reverse-camera state, arming it only while the car is not
                                    // reversing.
                                    if (CanbusFactory.isCamera360Enabled()) {
                                        if (!JumpPage.isAppTop("com.valdetra.fourcamera2")
                                                && !SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                                            KeyEventManager.getInstance().disphandleEvent(591);
                                        }
                                    } else if (DataMain.sHostBackcar == 0) {
                                        CanbusFactory.setArmBackCar(1);
                                    } else {
                                        CanbusFactory.setArmBackCar(0);
                                    }
                                }
                                break;

                            default:
                                // Any nonzero state counts as a press here, whereas frames 0x12
                                // and 80 press only on state 1.
                                if ((keyState & 255) != 0) {
                                    // Codes 22 and 24 map to -1 in commandMap2. They are handled
                                    // by the cases above and never reach this branch.
                                    if (index < this.commandMap2.length) {
                                        CanbusKeys.sendKey(this.commandMap2[index][1], 0);
                                    }
                                } else {
                                    int pressedIndex = this.lastIndex2;
                                    if (pressedIndex < this.commandMap2.length && pressedIndex != 255) {
                                        CanbusKeys.sendKey(this.commandMap2[pressedIndex][1], 1);
                                    }
                                    this.lastIndex2 = 255;
                                }
                                break;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Dispatches a host command by number. Cases 0, 1, 4 and 32 index iValues without checking its
     * length, so the caller has to pass enough values. Cases 2, 48, 1003, 1005 and 1029 return
     * early on a short or null array. Unknown numbers do nothing, and fValues and sValues are
     * never read.
     */
    @Override
    public void cmd(int cmd, int[] iValues, float[] fValues, String[] sValues) {
        switch (cmd) {
            case 0:
                // Passes iValues[0] and iValues[1] to sendCommand, which cuts each to a byte.
                sendCommand(iValues[0], iValues[1]);
                break;
            case 1:
                // Any item other than 27 clears airControlOpened. A later climate power-off will
                // then leave the air control activity open.
                if (iValues[0] != 27) {
                    airControlOpened = 0;
                }
                // Uses the same frame head as sendKeyFeedback, but sends it once with the caller's
                // state instead of as a 1-then-0 pair.
                ToolkitDev.writeMcu(0xE3, 0xA8, 2, iValues[0], iValues[1]);
                break;
            case 2:
                if (!hasMinLength(iValues, 1)) return;
                // sendPowerFrame blocks the calling thread for about 100 ms between its two
                // frames.
                sendPowerFrame(iValues[0]);
                break;
            case 4:
                // Item 2 carries six values and every other item carries two. The length byte must
                // match the number of values that follow it.
                if (iValues[0] != 2) {
                    // For example item 3 with value 1 sends 3, 1 after length byte 2. Item 2 needs
                    // iValues[0] to iValues[5].
                    ToolkitDev.writeMcu(0xE3, 0xA9, 2, iValues[0], iValues[1]);
                } else {
                    ToolkitDev.writeMcu(0xE3, 0xA9, 6,
                            iValues[0], iValues[1], iValues[2], iValues[3], iValues[4], iValues[5]);
                }
                break;
            // Also reached from sendMode, which puts its value into iValues[0].
            case 32:
                // the frame is sent three times, alternating the second byte each call
                ToolkitDev.writeMcu(0xE3, 0x33, 5,
                        iValues[0], alternatingValues[alternateIndex % alternatingValues.length], 37, 33, 0xAA);
                ToolkitDev.writeMcu(0xE3, 0x33, 5,
                        iValues[0], alternatingValues[alternateIndex % alternatingValues.length], 37, 33, 0xAA);
                ToolkitDev.writeMcu(0xE3, 0x33, 5,
                        iValues[0], alternatingValues[alternateIndex % alternatingValues.length], 37, 33, 0xAA);
                // All three copies of the frame carry the same alternating byte. The index only
                // advances after the third send, and the modulo keeps it at 0 or 1.
                alternateIndex = ++alternateIndex % alternatingValues.length;
                break;
            case 48:
                if (!hasMinLength(iValues, 1)) return;
                // Only the presence of one value is checked. iValues[0] itself does not enter the
                // frame.
                ToolkitDev.writeMcu(0xE3, 0x90, 2, 83, 0);
                break;
            case 1003:
                if (!hasMinLength(iValues, 1)) return;
                // The flag is inverted: a nonzero input sends 0 and zero sends 255.
                ToolkitDev.writeMcu(0xE3, 0x84, 1, ((iValues[0] != 0) ? 0 : 255));
                break;
            case 1005:
                if (iValues == null || iValues.length < 1) return;
                // These two canbus ids use the value as a seat level. All others treat it as a fan
                // level.
                if (DataCanbus.sCanbusId == 327960 || DataCanbus.sCanbusId == 393496) {
                    sendSeatLevel(iValues[0]);
                } else {
                    setFanMode(iValues[0]);
                }
                break;
            case 1029:
                if (!intsOk(iValues, 3)) return;
                // Scales screen coordinates to a 1280 x 720 grid using integer division. For
                // example x = 960 on a 1920-pixel-wide screen becomes 640.
                int xAlt = (iValues[1] * 1280) / ObjApp.getWidth();
                int yAlt = (iValues[2] * 720) / ObjApp.getHeight();
                ToolkitDev.writeMcu(0xE3, 0xC9, 4, 2, ((yAlt >> 4) & 255), ((yAlt & 0xF) << 4) | ((xAlt >> 8) & 15), (xAlt) & 255);
                break;
            default:
                break;
        }
    }

    /**
     * Always returns null, whatever code is asked for.
     */
    @Override
    public ModuleObject get(int code, int[] iValues, float[] fValues, String[] sValues) {
        return null;
    }

    /**
     * Restores the stored levels, registers tasks and listeners, and fills the settings object for
     * the car type. setFanMode and setDualMode run first, so their frame and parameters go out
     * before any task is queued. Everything added here is removed in onRelease, so a new task has
     * to be added to both.
     */
    @Override
    public void onInit() {
        // prefs must be registered before the stored levels are read. Fan mode defaults to level 1
        // and dual mode to 0.
        prefs.addTick();
        // When nothing is stored yet, this read gives the default 1, while setFanMode's own check
        // reads with default 0. The first start therefore stores level 1.
        setFanMode(prefs.get(1, 1));
        setDualMode(prefs.get(2, 0));
        EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);
        CanbusKeys.addToQueue(modeSyncTask);
        EventUtil.NE_GPS_ANGLE.addNotify(angleTask, 1);

        // Types 15, 16 and 32 have this list cleared again further down.
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.enabled = 1;
        settings.visible = 1;
        settings.mode = 0;
        settings.persistent = 1;

        // Car types in this list get extended settings and all others do not.
        if (DataCanbus.sCanbusId_H == 4 || DataCanbus.sCanbusId_H == 7 || DataCanbus.sCanbusId_H == 8 || DataCanbus.sCanbusId_H == 9 || DataCanbus.sCanbusId_H == 10 || DataCanbus.sCanbusId_H == 11 || DataCanbus.sCanbusId_H == 12 ||
                DataCanbus.sCanbusId_H == 17 || DataCanbus.sCanbusId_H == 19 || DataCanbus.sCanbusId_H == 20 || DataCanbus.sCanbusId_H == 21 || DataCanbus.sCanbusId_H == 23 || DataCanbus.sCanbusId_H == 24 ||
                DataCanbus.sCanbusId_H == 25 || DataCanbus.sCanbusId_H == 26 || DataCanbus.sCanbusId_H == 27 || DataCanbus.sCanbusId_H == 28 || DataCanbus.sCanbusId_H == 30 || DataCanbus.sCanbusId_H == 31 ||
                DataCanbus.sCanbusId_H == 33 || DataCanbus.sCanbusId_H == 34 || DataCanbus.sCanbusId_H == 35 || DataCanbus.sCanbusId_H == 36 || DataCanbus.sCanbusId_H == 37 || DataCanbus.sCanbusId_H == 38 || DataCanbus.sCanbusId_H == 39) {
            settings.extended = 1;
        } else {
            settings.extended = 0;
        }

        // This must come after packageNames is set above, otherwise the assignment would undo the
        // clearing for types 15, 16 and 32.
        switch (DataCanbus.sCanbusId_H) {
            case 15:
            case 16:
            case 32:
                settings.packageNames = null;
                break;
            default:
                break;
        }
        // Only canbus id 393496 sets special to 1. It is also one of the two ids for which cmd
        // 1005 sends a seat level.
        settings.special = 0;
        if (DataCanbus.sCanbusId == 393496) {
            settings.special = 1;
        }
        // Must list exactly the key codes handled in onKeyEvent.
        settings.keyCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 68};

        // These three tasks are removed in onRelease, together with the listener and the other
        // tasks added above.
        CanbusFactory.addToQueueI(cameraCheckTask);
        CanbusFactory.addToQueueJ(timeTask);
        CanbusKeys.addToQueue(sendStatusTask);
    }

    /**
     * Undoes onInit by stopping the prefs tick and removing each task and listener registered
     * there, each by the same object that was added.
     */
    @Override
    public void onRelease() {
        prefs.removeTick();
        CanbusFactory.removeFromQueueJ(timeTask);
        CanbusFactory.removeFromQueueI(cameraCheckTask);
        EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
        CanbusKeys.removeFromQueue(CommandPackets.repeatTask);
        CanbusKeys.removeFromQueue(modeSyncTask);
        EventUtil.NE_GPS_ANGLE.removeNotify(angleTask);
        CanbusKeys.removeFromQueue(sendStatusTask);
    }

    /**
     * Converts a raw front distance into the 0..15 scale used by the radar display, using the mode
     * and range taken from the most recent 0x32 frame. Any mode other than 0 always returns 0.
     */
    public final int scaleFrontSensor(int distance) {
        // Before any 0x32 frame, mode and range are both 0. That falls through to the coefficient
        // check and returns 0.
        if (this.frontSensorMode == 0) {
            int sensorLimit = this.frontSensorRange;
            if (sensorLimit <= 10 && sensorLimit > 0) {
                // With a range of 1 to 10, the distance is scaled by the integer factor 10 /
                // range, and any distance at or past the range gives 0xF. For example range 4
                // gives factor 2, so distance 3 becomes 6 and distance 4 becomes 15. A range of 3
                // gives factor 3, so the result can reach 6 before it jumps to 15.
                return distance >= sensorLimit ? 0xF : distance * (10 / sensorLimit);
            }
            // A range above 10 divides by range / 10. For example range 50 gives coefficient 5, so
            // distance 25 becomes 5. A range of 0 gives coefficient 0 and the method returns 0, so
            // a zero range never divides by zero.
            int coefficient = sensorLimit / 10;
            if (coefficient != 0) {
                return distance / coefficient;
            }
        }
        return 0;
    }

    /**
     * Same scaling as scaleFrontSensor, but driven by the mode and range taken from the most
     * recent 0x33 frame.
     */
    public final int scaleRearSensor(int distance) {
        // Reads rearSensorMode and rearSensorRange, so the 0x33 frame stores them before calling,
        // as it does.
        if (this.rearSensorMode == 0) {
            int sensorLimit = this.rearSensorRange;
            if (sensorLimit <= 10 && sensorLimit > 0) {
                return distance >= sensorLimit ? 0xF : distance * (10 / sensorLimit);
            }
            int coefficient = sensorLimit / 10;
            if (coefficient != 0) {
                return distance / coefficient;
            }
        }
        return 0;
    }

    /**
     * Goes through cmd case 32, so each call sends three identical frames and advances
     * alternateIndex once.
     */
    public final void sendMode(int value) {
        cmd(32, new int[]{value}, null, null);
    }

    /**
     * Sends the key with 1, waits about 100 ms on the calling thread, then sends it with 0.
     * Callers in onKeyEvent are blocked for that time.
     */
    public final void sendKeyFeedback(int key) {
        // Uses the same frame head as cmd case 1. Only the state byte differs between the two
        // writes.
        ToolkitDev.writeMcu(0xE3, 0xA8, 2, key, 1);
        Utils.sleep(100L);
        ToolkitDev.writeMcu(0xE3, 0xA8, 2, key, 0);
    }

    /**
     * Used by cmd case 0 to send a two-byte command on its own frame head.
     */
    public final void sendCommand(int commandType, int value) {
        // Both arguments are cut to their low byte, so for example 0x1FF goes out as 0xFF.
        ToolkitDev.writeMcu(0xE3, -125, 2, (byte) commandType, (byte) value);
    }

    /**
     * Returns null when no task is listed or when reading the top activity's class name throws.
     */
    public String getTopActivityName() {
        ActivityManager am = ObjApp.getActivityManager();
        // Asks for up to two running tasks but reads only the first, which holds the activity
        // currently in front.
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(2);
        if (list != null && list.size() > 0) {
            String cn = null;
            try {
                cn = list.get(0).topActivity.getClassName();
            } catch (Exception e2) {
                e2.printStackTrace();
                return null;
            }
            return cn;
        }
        return null;
    }

    /**
     * Shared by several cmd cases. A null array fails the check instead of throwing.
     */
    public final boolean hasMinLength(int[] arr, int min) {
        return arr != null && arr.length >= min;
    }

    /**
     * Starts the air control activity in the canbus package unless it is already in front. Any
     * exception is printed and dropped, including the one thrown when getTopActivityName returns
     * null, and then no activity starts.
     */
    public final void startAirControlActivity() {
        try {
            if (!getTopActivityName().equals("com.valdetra.carinfo.rzc.gs4.Rzc_Gs8_AirControlAct")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.rzc.gs4.Rzc_Gs8_AirControlAct");
                intent.addCategory("android.intent.category.DEFAULT");
                // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK. Starting an activity from the
                // application context requires it.
                intent.setFlags(268435456);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * The value is cut to its low byte before sending. It is sent with 1 and then, after a 100 ms
     * block, with 0.
     */
    public final void sendPowerFrame(int value) {
        // Follows the 1-then-0 pattern of sendKeyFeedback on a different frame head, with the
        // value cut to a byte. For example 260 becomes 4.
        byte code = (byte) value;
        ToolkitDev.writeMcu(0xE3, 0xE0, 2, code, 1);
        Utils.sleep(100L);
        ToolkitDev.writeMcu(0xE3, 0xE0, 2, code, 0);
    }

    /**
     * Clamps the level to 0..3 and sends the matching frame code: 0 becomes 1, 1 becomes 2, 2
     * becomes 7, and 3 becomes 8. The parameter reports the clamped level, not the code.
     */
    public final void setFanMode(int level) {
        if (level < 0) {
            level = 0;
        } else if (level > 3) {
            level = 3;
        }
        // the cache holds the clamped level, which onInit passes back to setFanMode
        int cache = prefs.get(1, 0);
        // Writing only on a change keeps putDelay from running on every call, including onInit's
        // call that restores an already stored level.
        if (cache != level) {
            prefs.putDelay(1, level);
        }
        // For example level 2 sets savedFanMode to 7, and 7 goes out after length byte 1 while
        // parameter 1013 reports 2.
        if (level == 0) {
            savedFanMode = 1;
        }
        if (level == 1) {
            savedFanMode = 2;
        }
        if (level == 2) {
            savedFanMode = 7;
        }
        if (level == 3) {
            savedFanMode = 8;
        }
        ToolkitDev.writeMcu(0xE3, 0xA7, 1, ((byte) savedFanMode));
        CanbusFactory.sendParam(1013, level);
    }

    /**
     * Sends the value cut to one byte, with no clamp and without touching prefs, unlike
     * setFanMode. cmd 1005 calls it for two canbus ids.
     */
    public final void sendSeatLevel(int value) {
        byte seatMode = (byte) value;
        ToolkitDev.writeMcu(0xE3, 0xC7, 1, seatMode);
    }

    /**
     * Clamps the level to 0 or 1. As in setFanMode, the cache holds the current level.
     */
    public final void setDualMode(int level) {
        if (level < 0) {
            level = 0;
        } else if (level > 1) {
            level = 1;
        }
        // Sends no MCU frame. The level is only reported as parameter 163 and stored.
        savedDualMode = level;
        CanbusFactory.sendParam(163, level);
        // Stored only when it differs, so onInit's call with an already stored value writes
        // nothing.
        int cache2 = prefs.get(2, 0);
        if (cache2 != savedDualMode) {
            prefs.putDelay(2, savedDualMode);
        }
    }
}
