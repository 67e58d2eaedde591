/*
 * Translates between a car-bus adapter and the head unit in both directions: parseFrame and
 * parseFrame3 turn incoming frames into slot values, key actions, radar and temperature updates,
 * while the Runnable fields push time, volume, ID3 text, phone number, radio data and compass
 * direction out through ToolkitDev.writeMcu or sendObdFrame. in() fills the settings and hooks
 * those Runnables onto notify events, and out() unhooks them, so the two must run as a pair.
 * onReceive rebuilds 0x5A 0xA5 frames from a byte stream before parsing them. The static current,
 * target and tasks fields step a value toward a volume-derived target through DelayedCommand.
 */
package module.canbus;

import module.bt.EventBt;

import module.sound.EventSound;

import module.sound.DataSound;

import app.canbus.BaseModule;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import app.bluetooth.BtNotifiers;
import module.bt.DataBt;

import module.canbus.CanbusBase;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import util.JumpPage;
import util.IReceiver;
import util.Print;
import util.ToolkitMath;
import util.HandlerNotRemove;
import util.ModuleCallbackList;
import util.NotifyEvent;
import util.ConcurrentSparseArray;
import util.EventUtil;

import app.canbus2.CanbusKeys;
import module.canbus.analysis.Type1Xp1Data;

import app.DataApp;
import app.ToolkitApp;
import app.ObjApp;


import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

import java.io.UnsupportedEncodingException;
import java.util.List;

import dev.ToolkitDev;

import module.radio.EventRadio;
import module.radio.DataRadio;

import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;


import util.log.LogType;

public class CAR_0294_WC2_TOYOTA_ALL extends BaseModule implements IReceiver {
    /**
     * Static, so every instance shares it. 255 means no app id has been seen yet; sourceStateTask
     * treats that like leaving app 13, so the first change it sees to an id other than 13 writes
     * the value 5.
     */
    public static int lastAppId = 255;
    /**
     * Index into codeTableA of the last mode matched in frame 17, kept so the release action can
     * be sent when the mode returns to 0; 255 means nothing is held.
     */
    public int lastSwitchIndex = 255;
    /**
     * Same role as lastSwitchIndex but for codeTableB in frame 33: the entry whose key is released
     * when a keyState of 0 arrives.
     */
    public int lastMatchIndex = 255;
    /**
     * Last [index, value] pair sent for each of the five entries of slot 116 by frame 22; register
     * replays these to a new listener. Entries stay null until their first frame arrives.
     */
    public int[][] slotCache = new int[5][];
    /**
     * Same cache for the thirty entries of slot 117 filled by frame 23.
     */
    public int[][] entryCache = new int[30][];
    /**
     * Set to 2 by sendStatusTask and counted down by countdownTask, which only sends track info
     * once it reaches 0: after a volume or mute change the next countdownTask run goes from 2 to 1
     * and sends nothing, and the one after goes from 1 to 0 and sends.
     */
    public int retryCount = 0;
    /**
     * Raw byte at offset+4 of the last frame 17; stopHoldTask only fires key 12 while this is
     * still 12.
     */
    public int mode = 255;
    /**
     * Last nonzero mode matched in codeTableA; when the mode drops to 0, a lastMode of 12 selects
     * the short-press path instead of the normal release. Reset to 0 after each release.
     */
    public int lastMode = 255;
    /**
     * Becomes true once stopHoldTask has counted a full hold; on release with lastMode 12 a false
     * value means the hold was short, and key 2 is sent instead.
     */
    public boolean stateFlag = false;
    /**
     * Last keyState seen for mode 12, so the hold timer only restarts on a change to 1, not on
     * repeated frames that keep reporting 1.
     */
    public int gearStep = 0;
    /**
     * Pairs of {mode byte, key code} for frame 17: the first column is searched and the second
     * goes to CanbusKeys.sendKeyAction. Modes 5 and 12 get their own handling in parseFrame, and
     * the -1 for mode 7 is passed on as it stands.
     */
    public int[][] codeTableA = {
            {1, 7},
            {2, 8},
            {3, 12},
            {4, 13},
            {5, 18},
            {6, 26},
            {7, -1},
            {8, 3},
            {9, 4},
            {12, 2},
            {13, 3},
            {14, 4},
            {15, 29},
            {16, 6}
    };
    /**
     * Raw code byte of the last frame 33, looked up in codeTableB.
     */
    public int currentCode = 255;
    /**
     * Pairs of {code, key code} for frame 33, used the same way as codeTableA.
     */
    public int[][] codeTableB = {
            {1, 0}, {2, 3}, {3, 4}, {6, 6}, {8, 53}, {9, 12}, {10, 29}, {16, 16},
            {18, 58}, {32, 1}, {36, 54}, {40, 18}, {42, 29}, {43, 5}, {44, 2}, {47, 9},
            {48, 18}, {51, 24}, {52, 18}, {53, 26}, {57, 25}, {59, 2}, {69, 7}, {70, 8},
            {75, 21}, {97, 62}
    };
    /**
     * Reassembly buffer for onReceive. Bytes from 0 up to bufferLength are valid; a chunk that
     * would overflow it resets all three positions and drops what was buffered.
     */
    public final byte[] receiveBuffer = new byte[1024];
    /**
     * Number of valid bytes at the start of receiveBuffer.
     */
    public int bufferLength = 0;
    /**
     * Index where onReceive resumes looking for the 0x5A 0xA5 header; reset to 0 whenever the
     * buffer is compacted.
     */
    public int parsePos = 0;
    /**
     * 0 when no frame is waiting. Between calls, a nonzero value is the checksum index of a
     * partial frame that compaction moved to index 0, so the next call knows how many bytes it
     * still needs.
     */
    public int frameEnd = 0;
    /**
     * Counts stopHoldTask runs during a mode-12 hold; byte-sized, but it never passes 20 because
     * it is cleared when it reaches that value.
     */
    public byte holdCounter = 0;
    /**
     * Hold timer for mode 12 of frame 17. parseFrame starts it with CanbusKeys.scheduleTask when
     * keyState changes to 1; on its 20th run it marks the hold as long in stateFlag, sends a key
     * 12 press and release if mode is still 12, hands itself to CanbusKeys.postTask and clears the
     * counter.
     */
    public Runnable stopHoldTask = new Runnable() {
        @Override
        public void run() {
            holdCounter += 1;
            // Only the 20th run acts; runs 1 to 19 just count, and a release before then resets
            // the counter, so the hold counts as short.
            if (holdCounter == 20) {
                stateFlag = true;
                if (mode == 12) {
                    CanbusKeys.sendKeyAction(12, 0);
                    CanbusKeys.sendKeyAction(12, 1);
                }
                CanbusKeys.postTask(stopHoldTask);
                holdCounter = 0;
            }
        }
    };
    /**
     * Last value of bit 7 of byte offset+2 in frame 17; key 12 is sent only when this bit changes.
     */
    public int prevFlag = 0;
    /**
     * Last rolling counter byte seen in frame 34 for type 1, stored as a signed byte value; the
     * signed-byte difference to the next counter gives how many steps to send. resetTask clears
     * it.
     */
    public int wheelCounterA = 0;
    /**
     * Same as wheelCounterA, for type 2.
     */
    public int wheelCounterB = 0;
    /**
     * Last key byte from frame -32; a frame repeating it is ignored, so a key acts once per change
     * of value.
     */
    public int lastKey = -1;
    /**
     * Copy of DataMain.sGpsAngle made by headingTask.
     */
    public float heading = 0.0f;
    /**
     * Direction last written to the MCU; starting at 255 forces the first headingTask run to
     * write.
     */
    public int displayMode = 255;
    /**
     * Sector 1 to 8 computed by headingTask; 255 until the first run.
     */
    public int direction = 255;
    /**
     * Runs on each GPS angle event and splits the compass into eight 45-degree sectors: 7 covers
     * 337.5 to 22.5 around north, then 8 around 45, 1 around 90, 2 around 135 and so on up to 6
     * around 315. Exact boundary values go to the odd-numbered sector, e.g. 67.5 gives 1, and any
     * angle outside 0 to 360 falls to 7. Example: 100 degrees gives 1, and 350 gives 7.
     */
    public Runnable headingTask = new Runnable() {
        @Override
        public void run() {
            heading = DataMain.sGpsAngle;
            if ((heading <= 22.5d && heading >= 0.0f)
                    || (heading >= 337.5d && heading <= 360.0f)) {
                direction = 7;
            } else if (heading > 22.5d && heading < 67.5d) {
                direction = 8;
            } else if (heading >= 67.5d && heading <= 112.5d) {
                direction = 1;
            } else if (heading > 112.5d && heading < 157.5d) {
                direction = 2;
            } else if (heading >= 157.5d && heading <= 202.5d) {
                direction = 3;
            } else if (heading > 202.5d && heading < 247.5d) {
                direction = 4;
            } else if (heading >= 247.5d && heading <= 292.5d) {
                direction = 5;
            } else if (heading > 292.5d && heading < 337.5d) {
                direction = 6;
            } else {
                direction = 7;
            }
            // Writes only on a sector change, so a steady heading does not resend; the sector is
            // the twelfth value after 227, 19, 228.
            if (direction != displayMode) {
                // In every writeMcu call in this class, the second value counts the values after
                // the third: 19 here, and 2 in (227, 2, 36, code, 1).
                ToolkitDev.writeMcu(
                        227, 19, 228,
                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                        direction, 0, 0, 0, 0, 0, 0, 0);
                displayMode = direction;
            }
        }
    };
    /**
     * Sends the current time and date. Time.month counts from 0, hence the +1; the year is sent as
     * its offset from 2000, cast to a byte, and the 24-hour setting as 1 or 0. For two source
     * values it also sends hour, minute and the 24-hour flag as a 0x5A 0xA5 frame whose last byte
     * sendObdFrame fills with the checksum.
     */
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            byte isFormat24h = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);
            byte byteYear = (byte) (time.year - 2000);
            byte byteMonth = (byte) (time.month + 1);
            byte byteMonthDay = (byte) time.monthDay;
            byte byteHour = (byte) time.hour;
            byte byteMinute = (byte) time.minute;
            // -53 is 0xCB read as a signed byte, the same command byte the 0x5A 0xA5 frame below
            // carries.
            ToolkitDev.writeMcu(227, 10, -53,
                    0, byteHour, byteMinute, 0, 8, isFormat24h, byteYear, byteMonth, byteMonthDay, 0);
            int source = CanBusState.lastSource;
            if (source == 8323366 || source == 8847654) {
                // A length byte of 10 puts the checksum at index 14, so the array has 15 bytes;
                // the last one must stay 0 until sendObdFrame fills it.
                byte[] frame = {0x5A, (byte) 0xA5, 0x0A, (byte) 0xCB, 0x00, byteHour, byteMinute, 0, 0, isFormat24h, 0, 0, 0, 0, 0};
                sendObdFrame(frame);
            }
        }
    };
    public int countdown = 0;
    public boolean obdReceived = false;
    /**
     * Runs on ACC on. It starts sendKeyTask, sets its countdown to 5, restarts both frame-34
     * counters from 0, and clears obdReceived so frame -126 air data is decoded again until a
     * frame 49 arrives.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.startTask(sendKeyTask);
            countdown = 5;
            wheelCounterA = 0;
            wheelCounterB = 0;
            obdReceived = false;
        }
    };
    /**
     * Started by resetTask. Each run decrements countdown; with the 5 set by resetTask, the runs
     * at 4, 3, 2 and 1 send the code chosen by CanBusState.lockState, and the run that reaches 0
     * removes the task and resets the count to 5. Every send is writeMcu(227, 2, 36, code, 1);
     * where two codes exist, orientation 1 (Configuration.ORIENTATION_PORTRAIT) picks the first.
     */
    public Runnable sendKeyTask = new Runnable() {
        @Override
        public void run() {
            countdown--;
            if (countdown > 0) {
                int lockState = CanBusState.lockState;
                // Several lockStates share one code, e.g. 26 and 74 both send 146. A state without
                // a case sends nothing but still counts down, so a new state needs its own case.
                switch (lockState) {
                    case 1:
                        ToolkitDev.writeMcu(227, 2, 36, 130, 1);
                        break;
                    case 3:
                        ToolkitDev.writeMcu(227, 2, 36, 129, 1);
                        break;
                    case 5:
                        ToolkitDev.writeMcu(227, 2, 36, 148, 1);
                        break;
                    case 7:
                    case 8:
                        ToolkitDev.writeMcu(227, 2, 36, 32, 1);
                        break;
                    case 9:
                        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                            ToolkitDev.writeMcu(227, 2, 36, 129, 1);
                        } else {
                            ToolkitDev.writeMcu(227, 2, 36, 24, 1);
                        }
                        break;
                    case 10:
                        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                            ToolkitDev.writeMcu(227, 2, 36, 130, 1);
                        } else {
                            ToolkitDev.writeMcu(227, 2, 36, 25, 1);
                        }
                        break;
                    case 11:
                    case 12:
                    case 13:
                        ToolkitDev.writeMcu(227, 2, 36, 133, 1);
                        break;
                    case 14:
                        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                            ToolkitDev.writeMcu(227, 2, 36, 134, 1);
                        } else {
                            ToolkitDev.writeMcu(227, 2, 36, 84, 1);
                        }
                        break;
                    case 15:
                        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                            ToolkitDev.writeMcu(227, 2, 36, 135, 1);
                        } else {
                            ToolkitDev.writeMcu(227, 2, 36, 48, 1);
                        }
                        break;
                    case 16:
                        ToolkitDev.writeMcu(227, 2, 36, 136, 1);
                        break;
                    case 17:
                        ToolkitDev.writeMcu(227, 2, 36, 137, 1);
                        break;
                    case 18:
                        ToolkitDev.writeMcu(227, 2, 36, 138, 1);
                        break;
                    case 19:
                        ToolkitDev.writeMcu(227, 2, 36, 139, 1);
                        break;
                    case 20:
                        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                            ToolkitDev.writeMcu(227, 2, 36, 140, 1);
                        } else {
                            ToolkitDev.writeMcu(227, 2, 36, 36, 1);
                        }
                        break;
                    case 21:
                        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                            ToolkitDev.writeMcu(227, 2, 36, 143, 1);
                        } else {
                            ToolkitDev.writeMcu(227, 2, 36, 88, 1);
                        }
                        break;
                    case 22:
                        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                            ToolkitDev.writeMcu(227, 2, 36, 141, 1);
                        } else {
                            ToolkitDev.writeMcu(227, 2, 36, 60, 1);
                        }
                        break;
                    case 23:
                        ToolkitDev.writeMcu(227, 2, 36, 142, 1);
                        break;
                    case 24:
                        ToolkitDev.writeMcu(227, 2, 36, 154, 1);
                        break;
                    case 25:
                        ToolkitDev.writeMcu(227, 2, 36, 153, 1);
                        break;
                    case 26:
                    case 74:
                        ToolkitDev.writeMcu(227, 2, 36, 146, 1);
                        break;
                    case 30:
                        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                            ToolkitDev.writeMcu(227, 2, 36, 132, 1);
                        } else {
                            ToolkitDev.writeMcu(227, 2, 36, 63, 1);
                        }
                        break;
                    case 31:
                        ToolkitDev.writeMcu(227, 2, 36, 152, 1);
                        break;
                    case 32:
                        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                            ToolkitDev.writeMcu(227, 2, 36, 131, 1);
                        } else {
                            ToolkitDev.writeMcu(227, 2, 36, 63, 1);
                        }
                        break;
                    case 33:
                        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                            ToolkitDev.writeMcu(227, 2, 36, 132, 1);
                        } else {
                            ToolkitDev.writeMcu(227, 2, 36, 61, 1);
                        }
                        break;
                    case 34:
                        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                            ToolkitDev.writeMcu(227, 2, 36, 131, 1);
                        } else {
                            ToolkitDev.writeMcu(227, 2, 36, 61, 1);
                        }
                        break;
                    case 35:
                        ToolkitDev.writeMcu(227, 2, 36, 33, 1);
                        break;
                    case 36:
                    case 37:
                        ToolkitDev.writeMcu(227, 2, 36, 159, 1);
                        break;
                    case 38:
                    case 39:
                        ToolkitDev.writeMcu(227, 2, 36, 160, 1);
                        break;
                    case 40:
                    case 41:
                    case 125:
                    case 126:
                        ToolkitDev.writeMcu(227, 2, 36, 161, 1);
                        break;
                    case 42:
                    case 43:
                        ToolkitDev.writeMcu(227, 2, 36, 162, 1);
                        break;
                    case 44:
                        ToolkitDev.writeMcu(227, 2, 36, 155, 1);
                        break;
                    case 45:
                        ToolkitDev.writeMcu(227, 2, 36, 156, 1);
                        break;
                    case 46:
                    case 47:
                        ToolkitDev.writeMcu(227, 2, 36, 165, 1);
                        break;
                    case 48:
                    case 49:
                        ToolkitDev.writeMcu(227, 2, 36, 166, 1);
                        break;
                    case 50:
                    case 51:
                        ToolkitDev.writeMcu(227, 2, 36, 167, 1);
                        break;
                    case 52:
                    case 53:
                        ToolkitDev.writeMcu(227, 2, 36, 168, 1);
                        break;
                    case 54:
                    case 55:
                    case 90:
                        ToolkitDev.writeMcu(227, 2, 36, 157, 1);
                        break;
                    case 56:
                    case 57:
                        ToolkitDev.writeMcu(227, 2, 36, 158, 1);
                        break;
                    case 58:
                    case 59:
                        ToolkitDev.writeMcu(227, 2, 36, 171, 1);
                        break;
                    case 60:
                    case 61:
                        ToolkitDev.writeMcu(227, 2, 36, 172, 1);
                        break;
                    case 62:
                    case 63:
                        ToolkitDev.writeMcu(227, 2, 36, 173, 1);
                        break;
                    case 64:
                    case 65:
                        ToolkitDev.writeMcu(227, 2, 36, 174, 1);
                        break;
                    case 66:
                    case 68:
                        ToolkitDev.writeMcu(227, 2, 36, 169, 1);
                        break;
                    case 67:
                    case 69:
                        ToolkitDev.writeMcu(227, 2, 36, 170, 1);
                        break;
                    case 70:
                    case 71:
                        ToolkitDev.writeMcu(227, 2, 36, 16, 1);
                        break;
                    case 72:
                    case 73:
                        ToolkitDev.writeMcu(227, 2, 36, 145, 1);
                        break;
                    case 75:
                    case 76:
                    case 77:
                    case 78:
                        ToolkitDev.writeMcu(227, 2, 36, 147, 1);
                        break;
                    case 79:
                    case 80:
                    case 121:
                        ToolkitDev.writeMcu(227, 2, 36, 149, 1);
                        break;
                    case 81:
                    case 82:
                        ToolkitDev.writeMcu(227, 2, 36, 150, 1);
                        break;
                    case 83:
                    case 84:
                        ToolkitDev.writeMcu(227, 2, 36, 151, 1);
                        break;
                    case 85:
                        ToolkitDev.writeMcu(227, 2, 36, 163, 1);
                        break;
                    case 86:
                        ToolkitDev.writeMcu(227, 2, 36, 164, 1);
                        break;
                    case 87:
                        ToolkitDev.writeMcu(227, 2, 36, 175, 1);
                        break;
                    case 88:
                    case 89:
                        ToolkitDev.writeMcu(227, 2, 36, 176, 1);
                        break;
                    case 91:
                        ToolkitDev.writeMcu(227, 2, 36, 177, 1);
                        break;
                    case 92:
                        ToolkitDev.writeMcu(227, 2, 36, 178, 1);
                        break;
                    case 93:
                        ToolkitDev.writeMcu(227, 2, 36, 179, 1);
                        break;
                    case 94:
                        ToolkitDev.writeMcu(227, 2, 36, 180, 1);
                        break;
                    case 95:
                        ToolkitDev.writeMcu(227, 2, 36, 181, 1);
                        break;
                    case 96:
                        ToolkitDev.writeMcu(227, 2, 36, 182, 1);
                        break;
                    case 97:
                        ToolkitDev.writeMcu(227, 2, 36, 183, 1);
                        break;
                    case 98:
                        ToolkitDev.writeMcu(227, 2, 36, 184, 1);
                        break;
                    case 99:
                    case 100:
                        ToolkitDev.writeMcu(227, 2, 36, 20, 1);
                        break;
                    case 101:
                        ToolkitDev.writeMcu(227, 2, 36, 28, 1);
                        break;
                    case 102:
                        ToolkitDev.writeMcu(227, 2, 36, 29, 1);
                        break;
                    case 103:
                        ToolkitDev.writeMcu(227, 2, 36, 40, 1);
                        break;
                    case 104:
                        ToolkitDev.writeMcu(227, 2, 36, 41, 1);
                        break;
                    case 105:
                        ToolkitDev.writeMcu(227, 2, 36, 44, 1);
                        break;
                    case 106:
                    case 128:
                        ToolkitDev.writeMcu(227, 2, 36, 62, 1);
                        break;
                    case 107:
                        ToolkitDev.writeMcu(227, 2, 36, 64, 1);
                        break;
                    case 108:
                        ToolkitDev.writeMcu(227, 2, 36, 65, 1);
                        break;
                    case 109:
                        ToolkitDev.writeMcu(227, 2, 36, 66, 1);
                        break;
                    case 110:
                        ToolkitDev.writeMcu(227, 2, 36, 68, 1);
                        break;
                    case 111:
                        ToolkitDev.writeMcu(227, 2, 36, 69, 1);
                        break;
                    case 112:
                        ToolkitDev.writeMcu(227, 2, 36, 185, 1);
                        break;
                    case 113:
                        ToolkitDev.writeMcu(227, 2, 36, 72, 1);
                        break;
                    case 114:
                        ToolkitDev.writeMcu(227, 2, 36, 76, 1);
                        break;
                    case 115:
                        ToolkitDev.writeMcu(227, 2, 36, 77, 1);
                        break;
                    case 116:
                        ToolkitDev.writeMcu(227, 2, 36, 80, 1);
                        break;
                    case 117:
                        ToolkitDev.writeMcu(227, 2, 36, 85, 1);
                        break;
                    case 118:
                        ToolkitDev.writeMcu(227, 2, 36, 92, 1);
                        break;
                    case 119:
                        ToolkitDev.writeMcu(227, 2, 36, 96, 1);
                        break;
                    case 120:
                        ToolkitDev.writeMcu(227, 2, 36, 100, 1);
                        break;
                    case 122:
                        ToolkitDev.writeMcu(227, 2, 36, 108, 1);
                        break;
                    case 123:
                        ToolkitDev.writeMcu(227, 2, 36, 104, 1);
                        break;
                    case 124:
                        ToolkitDev.writeMcu(227, 2, 36, 105, 1);
                        break;
                    case 130:
                        ToolkitDev.writeMcu(227, 2, 36, 186, 1);
                        break;
                    case 131:
                    case 132:
                        ToolkitDev.writeMcu(227, 2, 36, 188, 1);
                        break;
                    case 133:
                        ToolkitDev.writeMcu(227, 2, 36, 79, 1);
                        break;
                    case 134:
                        ToolkitDev.writeMcu(227, 2, 36, 189, 1);
                        break;
                }
            } else {
                // Count exhausted: the task takes itself off and leaves countdown at 5 for the
                // next resetTask.
                CanbusKeys.removeTask(sendKeyTask);
                countdown = 5;
            }
        }
    };
    /**
     * Hooked only for lockStates 24, 25, 44 and 45 outside portrait. On an app id change it writes
     * 4 when the new id is 13, and 5 when the old one was 13 or no id had been seen; other changes
     * only record the id.
     */
    public Runnable sourceStateTask = new Runnable() {
        @Override
        public void run() {
            if (lastAppId != DataMain.sAppId) {
                if (DataMain.sAppId == 13) {
                    ToolkitDev.writeMcu(227, 2, 243, 1, 4);
                } else if (lastAppId == 13 || lastAppId == 255) {
                    ToolkitDev.writeMcu(227, 2, 243, 1, 5);
                }
                lastAppId = DataMain.sAppId;
            }
        }
    };
    /**
     * Divisor for periodicTask: above 100, getInterval/100 runs make one cycle and the last run of
     * each cycle is skipped; with 200, every second run returns early.
     */
    public int interval = 200;
    /**
     * Scheduled by in() for lockStates 32 and 128. It recomputes target from the source volume,
     * dropping it to table[0] when ACC or MCU is off or the source is muted, and, when active,
     * asks updateDirection for one step whenever current, as reported by frame -90, differs. It
     * does nothing while the bus is disabled unless lockState is 32 or 34.
     */
    public Runnable periodicTask = new Runnable() {
        @Override
        public void run() {
            if (!CanBusState.isEnabled() && CanBusState.lockState != 32 && CanBusState.lockState != 34) {
                return;
            }
            // Trace with interval 200: retry goes from 0 to 1 and the run continues; on the next
            // run it reaches 2, is reset to 0 and the run returns, so half the runs do the work.
            if (getInterval(CAR_0294_WC2_TOYOTA_ALL.this) > 100) {
                retry++;
                if (retry == getInterval(CAR_0294_WC2_TOYOTA_ALL.this) / 100) {
                    retry = 0;
                    return;
                }
            }
            int accState = DataMain.sAccOn;
            int mcuState = DataMain.sMcuOn;
            int page = DataSound.sMuteSrc;
            if (accState == 0 || mcuState == 0 || page == 1) {
                target = table[0];
            } else {
                // Source volume clamped to 0..36, the index range of table, e.g. 40 becomes 36 and
                // gives a target of 63.
                int channel = ToolkitMath.clamp(DataSound.sVolSrc, 0, 36);
                target = table[channel];
            }
            if (settings.active == 1 && getCurrent() != getTarget()) {
                refreshStep(CAR_0294_WC2_TOYOTA_ALL.this);
            }
        }
    };
    /**
     * Skip counter for periodicTask; see interval.
     */
    public int retry = 0;
    /**
     * Runs on ACC on, app id changes and radio frequency or band changes, and sends the track info
     * through sendTrackInfo once retryCount has drained; see retryCount for the run skipped after
     * a volume change.
     */
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (retryCount > 0) {
                retryCount--;
            }
            if (retryCount == 0) {
                sendTrackInfo();
            }
        }
    };
    /**
     * Runs on source volume and mute events. It writes the volume as two ASCII digits, e.g. 25
     * becomes 0x32 0x35, or 0x30 0x30 when muted or zero, and sets retryCount so the next
     * countdownTask run sends no track info. The remaining payload slots stay 0.
     */
    public Runnable sendStatusTask = new Runnable() {
        @Override
        public void run() {
            retryCount = 2;
            int[] payload = new int[16];
            payload[0] = 0xE3;
            payload[1] = 0x0D;
            payload[2] = 0x91;
            payload[3] = 0x20;
            int value = DataSound.sVolDst;
            if (DataSound.sMuteSrc == 1 || value == 0) {
                payload[4] = 0x30;
                payload[5] = 0x30;
            } else {
                payload[4] = (value / 10) + 0x30;
                payload[5] = (value % 10) + 0x30;
            }
            ToolkitDev.writeMcu(payload);
        }
    };
    /**
     * sendText1Task, sendText2Task and sendText3Task each send one ID3 field when it changes, with
     * type byte 0x92 for title, 0x94 for artist and 0x93 for album; sendTextPacket does the
     * packing.
     */
    public Runnable sendText1Task = new Runnable() {
        @Override
        public void run() {
            sendText(CAR_0294_WC2_TOYOTA_ALL.this, (byte) 0x92, DataMain.sId3Title);
        }
    };
    public Runnable sendText2Task = new Runnable() {
        @Override
        public void run() {
            sendText(CAR_0294_WC2_TOYOTA_ALL.this, (byte) 0x94, DataMain.sId3Artist);
        }
    };
    public Runnable sendText3Task = new Runnable() {
        @Override
        public void run() {
            sendText(CAR_0294_WC2_TOYOTA_ALL.this, (byte) 0x93, DataMain.sId3Album);
        }
    };
    /**
     * Last phone number taken by textTask; empty when DataBt.sPhoneNumber is null.
     */
    public String text = "";
    /**
     * Runs on phone number and phone state changes, so a state change resends the number with a
     * new state byte from getAirMode. A null number sends nothing, while an empty string is still
     * sent.
     */
    public Runnable textTask = new Runnable() {
        @Override
        public void run() {
            text = DataBt.sPhoneNumber;
            boolean empty = text == null;
            if (empty) {
                text = "";
            }
            boolean shouldShow = !empty;
            if (shouldShow) {
                showText(CAR_0294_WC2_TOYOTA_ALL.this, text);
            }
        }
    };

    /**
     * Fills the last byte with the sum of all bytes and writes the frame.
     */
    public static void sendObdFrame(byte[] frame) {
        // Frames of two bytes or fewer are not sent.
        if (frame == null || frame.length <= 2) {
            return;
        }
        // The loop runs up to checkIndex inclusive, so the checksum slot itself is added; both
        // callers here leave it 0. Since 0x5A + 0xA5 is 0xFF, the result equals the sum from index
        // 2 minus one, which is what onReceive checks. Example {90, -91, 2, 61, 1, 1, 0}: 2 + 61 +
        // 1 + 1 = 65, minus 1 gives 64.
        int checkIndex = frame.length - 1;
        byte checksum = (byte) (frame[0] + frame[1]);
        int i = 2;
        while (i <= checkIndex) {
            checksum = (byte) (checksum + frame[i]);
            i++;
        }
        frame[checkIndex] = (byte) (checksum & 0xFF);
        ToolkitDev.writeCanbusDirect(frame);
        ObjApp.getMsgView().log(LogType.CANBUS, "WR OBD---->: " + Print.hex(frame, 0, frame.length));
    }

    /**
     * Builds a 13-value track frame: 15 slots filled with 32 (an ASCII space), then count 13 and
     * command 145 first, followed by the source code from resolveCode. Only radio (app id 1) fills
     * digits; other sources keep the spaces. The values are shifted one place to follow 0xE3 and
     * cast to byte, so 145 becomes -111 in the int array.
     */
    public static void sendTrackInfo() {
        int[] buffer = new int[15];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 32;
        }
        buffer[0] = 13;
        buffer[1] = 145;
        buffer[2] = resolveCode();
        if (DataMain.sAppId == 1) {
            int clockFlag = DataRadio.sBand;
            // Bands 65536 to 65538 show the channel as two digits and the frequency as three
            // digits, a point and one digit. Example: channel 3 with frequency 10170 gives '0',
            // '3' and then '1', '0', '1', '.', '7', i.e. 101.7.
            if ((clockFlag - 65536 == 0) || (1 == clockFlag - 65536) || (2 == clockFlag - 65536)) {
                int hour = DataRadio.sChannel;
                int digits = DataRadio.sFreq;
                buffer[3] = (hour & 0xFF) / 10 + 0x30;
                buffer[4] = (hour & 0xFF) % 10 + 0x30;
                buffer[10] = digits % 100000 / 10000 + 0x30;
                buffer[11] = digits % 10000 / 1000 + 0x30;
                buffer[12] = digits % 1000 / 100 + 0x30;
                buffer[13] = 0x2E;
                buffer[14] = digits % 100 / 10 + 0x30;
            } else {
                // Other bands show two channel digits, each raised by one, and five frequency
                // digits. Example: channel 3 with frequency 1026 gives '1', '4' and then '0', '1',
                // '0', '2', '6'.
                int value = DataRadio.sChannel;
                int code = DataRadio.sFreq;
                buffer[3] = value / 10 + 1 + 0x30;
                buffer[4] = value % 10 + 1 + 0x30;
                buffer[10] = code / 10000 + 0x30;
                buffer[11] = code % 10000 / 1000 + 0x30;
                buffer[12] = code % 1000 / 100 + 0x30;
                buffer[13] = code % 100 / 10 + 0x30;
                buffer[14] = code % 10 + 0x30;
            }
        }
        int[] outgoing = new int[16];
        outgoing[0] = 0xE3;
        for (int j = 0; j < buffer.length; j++) {
            outgoing[j + 1] = (byte) buffer[j];
        }
        ToolkitDev.writeMcu(outgoing);
    }

    /**
     * Maps DataMain.sAppId to the source code placed third in sendTrackInfo. Radio splits on
     * DataRadio.sBand: 65536, 65537 and 65538 give 1, 2 and 3, plain 0 and 1 give 4 and 5, and
     * anything else gives 0. App 4 gives 6 only when DvdState.format24 is 1 and otherwise falls
     * through to 13, like apps 8 and 10. Unlisted ids give 0, and a DataMain.sHostBackcar of 1
     * replaces any result with 0x10.
     */
    public static int resolveCode() {
        int result;
        switch (DataMain.sAppId) {
            case 1:
                int clockFlag = DataRadio.sBand;
                if (clockFlag - 65536 == 0) {
                    result = 1;
                } else if (1 == clockFlag - 65536) {
                    result = 2;
                } else if (2 == clockFlag - 65536) {
                    result = 3;
                } else if (clockFlag == 0) {
                    result = 4;
                } else if (clockFlag == 1) {
                    result = 5;
                } else {
                    result = 0;
                }
                break;
            case 2:
                result = 10;
                break;
            case 3:
                result = 133;
                break;
            case 4:
                if (DvdState.format24 == 1) {
                    result = 6;
                    break;
                }
            case 8:
            case 10:
                result = 13;
                break;
            case 5:
                result = 12;
                break;
            case 6:
                result = 8;
                break;
            case 7:
                result = 11;
                break;
            case 12:
                result = 254;
                break;
            case 13:
                result = 255;
                break;
            default:
                result = 0;
                break;
        }
        if (DataMain.sHostBackcar == 1) {
            result = 0x10;
        }
        return result;
    }

    /**
     * Maps a source volume of 0..36 to a value of 0..63: steps of 3 up to 12, steps of 2 up to 50,
     * then steps of 1, e.g. 10 gives 24 and 36 gives 63. Its 37 entries match the clamp in
     * periodicTask and vol2Ic, and its top value matches the clamp frame -90 puts on current.
     */
    public static final int[] table = new int[]{
            0, 3, 6, 9, 12, 14, 16, 18, 20, 22,
            24, 26, 28, 30, 32, 34, 36, 38, 40, 42,
            44, 46, 48, 50, 51, 52, 53, 54, 55, 56,
            57, 58, 59, 60, 61, 62, 63
    };
    /**
     * Value last reported by frame -90, clamped to 0..63; updateDirection compares it with target.
     */
    public static int current;
    /**
     * Value derived from the source volume through table by periodicTask and vol2Ic.
     */
    public static int target;

    public static int getTarget() {
        return target;
    }

    public static int setTarget(int value) {
        target = value;
        return value;
    }

    public static int getInterval(CAR_0294_WC2_TOYOTA_ALL canBusModule) {
        return canBusModule.interval;
    }

    public static int[] getTable() {
        return table;
    }

    /**
     * Maps DataBt.sPhoneState to the byte placed at index 3 of sendTextShort's packet: 3 gives 2,
     * 5 gives 4, 4 gives 1, 0 gives 6, and any other state 7.
     */
    public final byte getAirMode() {
        int phoneState = DataBt.sPhoneState;
        if (phoneState == 3) {
            return 2;
        }
        if (phoneState == 5) {
            return 4;
        }
        if (phoneState == 4) {
            return 1;
        }
        if (phoneState == 0) {
            return 6;
        }
        return 7;
    }

    /**
     * Asks ActivityManager for up to two running tasks and returns the class of the first one's
     * top activity. Returns null when the list is null or empty or reading it throws.
     * launchRadioActivity and frame -32 put the constant on the left of equals, so null counts as
     * a mismatch; launchCdActivity calls equals on the result inside its try, so null lands in its
     * catch and nothing starts.
     */
    public String getTopActivityClass() {
        List<ActivityManager.RunningTaskInfo> runningTasks = ObjApp.getActivityManager().getRunningTasks(2);
        if (runningTasks != null && runningTasks.size() > 0) {
            try {
                return runningTasks.get(0).topActivity.getClassName();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Static bridges through which the Runnable fields reach the instance packing methods
     * sendTextPacket and sendTextShort.
     */
    public static void sendText(CAR_0294_WC2_TOYOTA_ALL canBusModule, byte type, String value) {
        canBusModule.sendTextPacket(type, value);
    }

    public static void showText(CAR_0294_WC2_TOYOTA_ALL canBusModule, String value) {
        canBusModule.sendTextShort(value);
    }

    /**
     * getHoldTask through setDisplayMode only read or write one field of the given instance; the
     * setters return the value they stored.
     */
    public static Runnable getHoldTask(CAR_0294_WC2_TOYOTA_ALL canBusModule) {
        return canBusModule.stopHoldTask;
    }

    public static float getHeading(CAR_0294_WC2_TOYOTA_ALL canBusModule) {
        return canBusModule.heading;
    }

    public static int getRetry(CAR_0294_WC2_TOYOTA_ALL canBusModule) {
        return canBusModule.retry;
    }

    public static int incrementRetry(CAR_0294_WC2_TOYOTA_ALL canBusModule) {
        return canBusModule.retry++;
    }

    public static int setRetry(CAR_0294_WC2_TOYOTA_ALL canBusModule, int retry) {
        canBusModule.retry = retry;
        return retry;
    }

    public static float setHeading(CAR_0294_WC2_TOYOTA_ALL canBusModule, float heading) {
        canBusModule.heading = heading;
        return heading;
    }

    public static String getText(CAR_0294_WC2_TOYOTA_ALL canBusModule) {
        return canBusModule.text;
    }

    public static String setText(CAR_0294_WC2_TOYOTA_ALL canBusModule, String text) {
        canBusModule.text = text;
        return text;
    }

    public static int getDirection(CAR_0294_WC2_TOYOTA_ALL canBusModule) {
        return canBusModule.direction;
    }

    public static int setDirection(CAR_0294_WC2_TOYOTA_ALL canBusModule, int direction) {
        canBusModule.direction = direction;
        return direction;
    }

    public static int getDisplayMode(CAR_0294_WC2_TOYOTA_ALL canBusModule) {
        return canBusModule.displayMode;
    }

    public static int setDisplayMode(CAR_0294_WC2_TOYOTA_ALL canBusModule, int displayMode) {
        canBusModule.displayMode = displayMode;
        return displayMode;
    }

    public static int getCurrent() {
        return current;
    }

    /**
     * Called by periodicTask only after it has found current different from target.
     */
    public static void refreshStep(CAR_0294_WC2_TOYOTA_ALL canBusModule) {
        canBusModule.updateDirection();
    }

    /**
     * Looks up the DelayedCommand registered under key; does nothing when init has not run, which
     * is the case unless in() saw lockState 32 or 128 with the bus enabled.
     */
    public static void notifyListener(int key, int value) {
        CAR_0294_WC2_TOYOTA_ALL.DelayedCommand command = tasks.get(key);
        if (command != null) {
            command.schedule(value);
        }

    }

    /**
     * Static map of delayed write commands, shared by all instances; init stores its only entry,
     * under key 1.
     */
    public static final ConcurrentSparseArray<DelayedCommand> tasks = new ConcurrentSparseArray<>();

    public CAR_0294_WC2_TOYOTA_ALL() {
    }

    /**
     * Sets the module settings from CanBusState.lockState and the screen orientation, and hooks
     * every notify Runnable. lockState 6 clears the package list. The time sync is queued unless
     * the source is 8454438, the same source onReceive ignores.
     */
    @Override
    public void in() {
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        if (CanBusState.lockState == 6) {
            this.settings.packages = null;
        }

        this.settings.priority = 1;
        this.settings.layer = 1;
        this.settings.slot = 1;
        this.settings.rank = 0;
        this.settings.mode = 0;
        this.settings.active = 0;
        if (CanBusState.lastSource != 8454438) {
            CanbusFactory.addToQueueJ(timeSyncTask);
        }

        // Each addNotify here has a matching removeNotify in out(); a new hook has to be added in
        // both places.
        NotifyEvent eventQueue = EventMain.NE_ACC_ON;
        eventQueue.addNotify(resetTask, 1);
        eventQueue.addNotify(countdownTask, 1);
        EventMain.NE_APP_ID.addNotify(countdownTask, 1);
        EventRadio.NE_RADIO_FREQ.addNotify(countdownTask, 1);
        EventRadio.NE_RADIO_BAND.addNotify(countdownTask, 1);
        EventSound.NE_VOL_SRC.addNotify(sendStatusTask, 1);
        EventSound.NE_MUTE_SRC.addNotify(sendStatusTask, 1);
        EventMain.NE_ID3_TITLE.addNotify(sendText1Task, 1);
        EventMain.NE_ID3_ARTIST.addNotify(sendText2Task, 1);
        EventMain.NE_ID3_ALBUM.addNotify(sendText3Task, 1);
        EventBt.NE_PHONE_NUMBER.addNotify(textTask, 1);
        EventBt.NE_PHONE_STATE.addNotify(textTask, 1);
        EventUtil.NE_GPS_ANGLE.addNotify(headingTask, 1);
        // lockStates 32 and 128 turn on the stepping logic. init has to run before periodicTask is
        // scheduled so notifyListener finds its DelayedCommand, and applyChannelTemp sets target
        // from the current volume at once instead of waiting for the first periodic run.
        switch (CanBusState.lockState) {
            case 32:
            case 128:
                this.settings.active = 1;
                if (CanBusState.isEnabled()) {
                    init();
                    CanbusKeys.scheduleTask(periodicTask);
                    applyChannelTemp();
                }
                break;
            // These lockStates set mode 2; any other state leaves it at 0.
            case 37:
            case 39:
            case 41:
            case 43:
            case 47:
            case 49:
            case 51:
            case 126:
                this.settings.mode = 2;
                break;
            default:
                this.settings.mode = 0;
        }

        // sourceStateTask is hooked only for these four lockStates and only when the orientation
        // is not portrait.
        if (CanBusState.lockState == 24 || CanBusState.lockState == 25 || CanBusState.lockState == 44 || CanBusState.lockState == 45) {
            if (App.getInstance().getResources().getConfiguration().orientation != 1) {
                EventMain.NE_APP_ID.addNotify(sourceStateTask, 1);
            }
        }

        // orientation 1 is Configuration.ORIENTATION_PORTRAIT; portrait stores 0, and anything
        // else stores 1.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.orientation = 0;
        } else {
            this.settings.orientation = 1;
        }

        this.settings.sortKey = 1;
        // Holds every command value cmdAirToCanbus acts on (33 to 39, 41, 42 and 68), plus 67, 55
        // and 56.
        this.settings.codes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 68, 67, 55, 56};
    }

    /**
     * Undoes in(): removes each notify hook, stops sendKeyTask and takes timeSyncTask off the
     * queue.
     */
    @Override
    public void out() {
        CanbusKeys.postTask(this.periodicTask);
        NotifyEvent eventQueue = EventMain.NE_ACC_ON;
        eventQueue.removeNotify(countdownTask);
        EventMain.NE_APP_ID.removeNotify(countdownTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(countdownTask);
        EventRadio.NE_RADIO_BAND.removeNotify(countdownTask);
        EventMain.NE_APP_ID.removeNotify(sourceStateTask);
        EventMain.NE_ID3_TITLE.removeNotify(sendText1Task);
        EventMain.NE_ID3_ARTIST.removeNotify(sendText2Task);
        EventMain.NE_ID3_ALBUM.removeNotify(sendText3Task);
        EventSound.NE_VOL_SRC.removeNotify(sendStatusTask);
        EventSound.NE_MUTE_SRC.removeNotify(sendStatusTask);
        EventBt.NE_PHONE_NUMBER.removeNotify(textTask);
        EventBt.NE_PHONE_STATE.removeNotify(textTask);
        eventQueue.removeNotify(resetTask);
        CanbusKeys.removeTask(sendKeyTask);
        CanbusFactory.removeFromQueueJ(timeSyncTask);
        EventUtil.NE_GPS_ANGLE.removeNotify(headingTask);
    }

    /**
     * Sets target directly from a volume, with the same table and 0..36 clamp as periodicTask;
     * ignored unless the bus is enabled and settings.active is 1, which in() sets only for
     * lockStates 32 and 128.
     */
    @Override
    public void vol2Ic(int value) {
        if (CanBusState.isEnabled() && this.settings.active == 1) {
            target = table[ToolkitMath.clamp(value, 0, 36)];
        }

    }

    /**
     * Receives raw bytes from a second channel. After logging them and, for two sources,
     * publishing them, it appends them to receiveBuffer, finishes a frame left partial by the
     * previous call, then scans for 0x5A 0xA5 headers. A frame is the header, a length byte L, L+1
     * more bytes, and a checksum at index L+4 from its start; the checksum is the byte sum from
     * the length byte up to it, minus one. Good frames go to parseFrame3, and consumed bytes are
     * dropped by moving the rest to index 0.
     */
    @Override
    public void onReceive(byte[] data) {
        // This source is ignored here entirely, matching in(), which skips the time sync for it.
        if (CanBusState.lastSource == 8454438) {
            return;
        }
        if (data != null) {
            ObjApp.getMsgView().log(LogType.CANBUS, "OBD Rcv--> " + Print.hex(data, 0, data.length));
            int source = CanBusState.lastSource;
            // For these two sources the bytes are also published under 1052 as unsigned ints; the
            // last element stays 0 because the loop stops one short of data.length.
            if (source == 8323366 || source == 8847654) {
                int[] values = new int[data.length];
                int last = data.length - 1;
                for (int i = 0; i < last; i++) {
                    values[i] = data[i] & 255;
                }

                ModuleCallbackList.update(CanBusState.widgetSlots, 1052, values);
            }
        }

        if (data != null && data.length > 0) {
            // A chunk larger than the whole buffer is dropped without touching any state.
            if (data.length > this.receiveBuffer.length) {
                return;
            }

            // Overflow drops everything buffered, including any partial frame, and starts over
            // with this chunk.
            if (this.bufferLength + data.length > 1024) {
                this.bufferLength = 0;
                this.parsePos = 0;
                this.frameEnd = 0;
            }

            System.arraycopy(data, 0, this.receiveBuffer, this.bufferLength, data.length);
            this.bufferLength += data.length;
            // A frame split across two reads was moved to the start of the buffer.
            if (this.frameEnd != 0) {
                // Still short of the checksum byte, so it keeps waiting without scanning. Example:
                // a frame with L = 10 leaves frameEnd at 14, so it waits until at least 15 bytes
                // are buffered.
                if (this.frameEnd >= this.bufferLength) {
                    return;
                }

                // Same checksum rule as the main scan, with the frame starting at index 0. On a
                // match, parsing resumes just past the checksum; on a mismatch it resumes at index
                // 2, skipping only the header.
                int checksum = this.receiveBuffer[2];
                for (int i = 3; i < this.frameEnd; i++) {
                    checksum = (byte) (checksum + this.receiveBuffer[i]);
                }
                checksum--;

                if ((byte) (checksum & 255) == this.receiveBuffer[this.frameEnd]) {
                    this.parseFrame3(this.receiveBuffer, 2, this.receiveBuffer[2]);
                    this.parsePos = this.frameEnd + 1;
                } else {
                    this.parsePos = 2;
                }

                this.frameEnd = 0;
            }

            // The scan stops while three bytes remain, so reading the header and length byte at
            // pos, pos+1 and pos+2 stays in range; a header in the last three bytes is kept for
            // the next call by the compaction below.
            int limit = this.bufferLength - 3;
            int pos;
            while (true) {
                pos = this.parsePos;
                if (pos >= limit) {
                    break;
                }
                // 90 and -91 are 0x5A and 0xA5 read as signed bytes.
                if (this.receiveBuffer[pos] == 90 && this.receiveBuffer[pos + 1] == -91) {
                    if (this.frameEnd <= 512) {
                        // Index of the checksum byte. Example: a header at 6 with L = 10 gives 20.
                        int end = (this.receiveBuffer[pos + 2] & 0xFF) + pos + 4;
                        this.frameEnd = end;
                        // Partial frame: frameEnd becomes its checksum index relative to the frame
                        // start, and the break leaves pos at that start, so the compaction below
                        // moves the frame to index 0. Example: pos 6, end 20 and 12 bytes buffered
                        // give frameEnd 14, with 6 bytes kept.
                        if (end >= this.bufferLength) {
                            // keep the frame length relative to its start until the rest arrives
                            this.frameEnd = end - pos;
                            break;
                        }

                        // Checksum over the length byte through the byte before the checksum,
                        // minus one, truncated to a byte.
                        int checksum = this.receiveBuffer[pos + 2];
                        for (int i = pos + 3; i < this.frameEnd; i++) {
                            checksum = (byte) (checksum + this.receiveBuffer[i]);
                        }
                        checksum--;

                        // parseFrame3 gets the offset of the length byte, so its data[offset+1] is
                        // the command byte. parsePos is set to the checksum index, and the
                        // increment at the end of the loop moves it past; on a mismatch the two
                        // increments skip the header pair.
                        if ((byte) (checksum & 255) == this.receiveBuffer[this.frameEnd]) {
                            int start = this.parsePos;
                            this.parseFrame3(this.receiveBuffer, start + 2, this.receiveBuffer[start + 2]);
                            this.parsePos = this.frameEnd;
                        } else {
                            ++this.parsePos;
                        }

                        this.frameEnd = 0;
                    } else {
                        this.frameEnd = 0;
                    }
                }

                ++this.parsePos;
            }

            // Compaction: the bytes before pos are consumed or unusable. When the loop ran to its
            // limit, pos is the scan position, so at most three tail bytes survive; when it broke
            // on a partial frame, pos is that frame's start.
            if (pos != 0) {
                int remaining = this.bufferLength - pos;
                this.bufferLength = remaining;
                if (remaining != 0) {
                    System.arraycopy(this.receiveBuffer, pos, this.receiveBuffer, 0, remaining);
                }

                this.parsePos = 0;
            }
        }
    }

    /**
     * Pushes the current source volume through vol2Ic so target is right before the first
     * periodicTask run.
     */
    public final void applyChannelTemp() {
        int channel = DataSound.sVolSrc;
        this.vol2Ic(channel);
    }

    /**
     * Starts the CD activity unless it is already on top. FLAG_ACTIVITY_NEW_TASK is required
     * because the start comes from the application context, not from an activity.
     */
    public final void launchCdActivity() {
        try {
            if (!getTopActivityClass().equals("com.valdetra.carinfo.wccamry.Wc09LexusESCarCDActi")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.wccamry.Wc09LexusESCarCDActi");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same for the radio activity; with the constant on the left of equals, a null top class also
     * leads to a start.
     */
    public final void launchRadioActivity() {
        if (!"com.valdetra.carinfo.wccamry.Wc09LexusESCarRadioActi".equals(getTopActivityClass())) {
            Intent intent = new Intent();
            intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.wccamry.Wc09LexusESCarRadioActi");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getInstance().startActivity(intent);
        }
    }

    /**
     * Same for the air activity, but it checks the top class through
     * CanbusFactory.getTopActivityClassName instead of getTopActivityClass.
     */
    public final void launchAirActivity() {
        if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.air.Air_Activity_WC_YL_Toyota_UI")) {
            Intent intent = new Intent();
            intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.air.Air_Activity_WC_YL_Toyota_UI");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getInstance().startActivity(intent);
        }
    }

    /**
     * Applies an air-conditioning request: values[0] is the command and values[1] the wanted
     * state, and fewer than two values are ignored. For commands 33 to 38, sendAirCommand runs
     * only when the slot value in CanBusState.slotValues differs from the wanted state, so
     * resending the current state does nothing. Example: command 33 with values[1] 1 and slot 10
     * at 0 sends command 1; with slot 10 at 1 it sends nothing.
     */
    @Override
    public void cmdAirToCanbus(int[] values) {
        if (values != null && values.length >= 2) {
            int command = values[0];
            ObjApp.getMsgView().log(LogType.CANBUS, "Air codeCmd = " + values[0] + "      value = " + values[1]);
            // The nesting tests 41, then 42, then 68 before the switch: 41 sends 14 for 0 and 13
            // otherwise, and 42 sends 16 for 0 and 15 otherwise.
            if (command != 41) {
                if (command != 42) {
                    if (command != 68) {
                        switch (command) {
                            // Any nonzero wanted state counts as on; it is checked against slot 10
                            // here, and 34 to 37 use slots 11, 13, 65 and 16 the same way.
                            case 33:
                                if (values[1] == 0) {
                                    if (CanBusState.slotValues[10] == 1) {
                                        this.sendAirCommand(1);
                                    }
                                } else if (CanBusState.slotValues[10] == 0) {
                                    this.sendAirCommand(1);
                                }
                                break;
                            case 34:
                                if (values[1] == 0) {
                                    if (CanBusState.slotValues[11] == 1) {
                                        this.sendAirCommand(2);
                                    }
                                } else if (CanBusState.slotValues[11] == 0) {
                                    this.sendAirCommand(2);
                                }
                                break;
                            case 35:
                                if (values[1] == 0) {
                                    if (CanBusState.slotValues[13] == 1) {
                                        this.sendAirCommand(4);
                                    }
                                } else if (CanBusState.slotValues[13] == 0) {
                                    this.sendAirCommand(4);
                                }
                                break;
                            case 36:
                                if (values[1] == 0) {
                                    if (CanBusState.slotValues[65] == 1) {
                                        this.sendAirCommand(5);
                                    }
                                } else if (CanBusState.slotValues[65] == 0) {
                                    this.sendAirCommand(5);
                                }
                                break;
                            case 37:
                                if (values[1] == 0) {
                                    if (CanBusState.slotValues[16] == 1) {
                                        this.sendAirCommand(6);
                                    }
                                } else if (CanBusState.slotValues[16] == 0) {
                                    this.sendAirCommand(6);
                                }
                                break;
                            // Unlike 33 to 37, command 38 acts only on wanted states of exactly 0
                            // or 1.
                            case 38:
                                if (values[1] == 1) {
                                    if (CanBusState.slotValues[12] == 0) {
                                        this.sendAirCommand(7);
                                    }
                                } else if (values[1] == 0 && CanBusState.slotValues[12] == 1) {
                                    this.sendAirCommand(7);
                                }
                                break;
                            case 39:
                                // 39 sends 11 for -1 and 12 for any other value, without checking
                                // any slot.
                                if (values[1] == -1) {
                                    this.sendAirCommand(11);
                                } else {
                                    this.sendAirCommand(12);
                                }
                        }
                    } else if (values[1] == 1) {
                        // Command 68 writes a setting directly as (227, 3, 106, 6, item, value): 1
                        // and 2 give item 1 with 0 and 1, 9 and 10 give item 16, and 11 and 12
                        // give item 15; other values send nothing.
                        ToolkitDev.writeMcu(227, 3, 106, 6, 1, 0);
                    } else if (values[1] == 2) {
                        ToolkitDev.writeMcu(227, 3, 106, 6, 1, 1);
                    } else if (values[1] == 9) {
                        ToolkitDev.writeMcu(227, 3, 106, 6, 16, 0);
                    } else if (values[1] == 10) {
                        ToolkitDev.writeMcu(227, 3, 106, 6, 16, 1);
                    } else if (values[1] == 11) {
                        ToolkitDev.writeMcu(227, 3, 106, 6, 15, 0);
                    } else if (values[1] == 12) {
                        ToolkitDev.writeMcu(227, 3, 106, 6, 15, 1);
                    }
                } else if (values[1] == 0) {
                    this.sendAirCommand(16);
                } else {
                    this.sendAirCommand(15);
                }
            } else if (values[1] == 0) {
                this.sendAirCommand(14);
            } else {
                this.sendAirCommand(13);
            }

        }
    }

    /**
     * Same setting format that command 68 of cmdAirToCanbus writes directly: group, item and value
     * after 227, 3, 106.
     */
    public final void sendCommand(byte group, byte item, byte value) {
        ToolkitDev.writeMcu(227, 3, 106, group, item, value);
    }

    /**
     * Handles commands by code. Codes 0 to 10 turn any nonzero values[0] into 1 and write it with
     * sendCommand: 0 to 4 as group 1 items 1 to 5, 5 to 8 as group 2 items 1 to 4, and 9 and 10 as
     * group 1 items 6 and 7. Codes 13, 21, 24 to 26, 28 to 35, 1003 and 1005 index values without
     * a null or length check, so callers must pass enough values. Codes 17, 18, 22, 23 and unknown
     * codes do nothing.
     */
    @Override
    public void cmd(int code, int[] values, float[] floats, String[] strings) {
        switch (code) {
            case 0:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }

                    this.sendCommand((byte) 1, (byte) 1, (byte) values[0]);
                }
                break;
            case 1:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }

                    this.sendCommand((byte) 1, (byte) 2, (byte) values[0]);
                }
                break;
            case 2:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }

                    this.sendCommand((byte) 1, (byte) 3, (byte) values[0]);
                }
                break;
            case 3:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }

                    this.sendCommand((byte) 1, (byte) 4, (byte) values[0]);
                }
                break;
            case 4:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }

                    this.sendCommand((byte) 1, (byte) 5, (byte) values[0]);
                }
                break;
            case 5:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }

                    this.sendCommand((byte) 2, (byte) 1, (byte) values[0]);
                }
                break;
            case 6:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }

                    this.sendCommand((byte) 2, (byte) 2, (byte) values[0]);
                }
                break;
            case 7:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }

                    this.sendCommand((byte) 2, (byte) 3, (byte) values[0]);
                }
                break;
            case 8:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }

                    this.sendCommand((byte) 2, (byte) 4, (byte) values[0]);
                }
                break;
            case 9:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }

                    this.sendCommand((byte) 1, (byte) 6, (byte) values[0]);
                }
                break;
            case 10:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }

                    this.sendCommand((byte) 1, (byte) 7, (byte) values[0]);
                }
                break;
            case 11:
                if (values != null && values.length > 0) {
                    // Clamped to 0..4 before sending; code 12 clamps to 0..3, while code 13 sends
                    // the same group 3 item 2 without a clamp.
                    if (values[0] < 0) {
                        values[0] = 0;
                    } else if (values[0] > 4) {
                        values[0] = 4;
                    }

                    this.sendCommand((byte) 3, (byte) 1, (byte) values[0]);
                }
                break;
            case 12:
                if (values != null && values.length > 0) {
                    if (values[0] < 0) {
                        values[0] = 0;
                    } else if (values[0] > 3) {
                        values[0] = 3;
                    }

                    this.sendCommand((byte) 3, (byte) 2, (byte) values[0]);
                }
                break;
            case 13:
                this.sendCommand((byte) 3, (byte) 2, (byte) values[0]);
                break;
            case 14:
                // Codes 14 to 16 send fixed values: group 4 item 1 with 1, and group 4 item 2 with
                // 2 or 1.
                this.sendCommand((byte) 4, (byte) 1, (byte) 1);
                break;
            case 15:
                this.sendCommand((byte) 4, (byte) 2, (byte) 2);
                break;
            case 16:
                this.sendCommand((byte) 4, (byte) 2, (byte) 1);
                break;
            case 17:
            case 18:
            default:
                break;
            case 19:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }

                    // Codes 19 and 20 send 0 or 1 through sendAirValue as items 7 and 8.
                    this.sendAirValue(7, values[0]);
                }
                break;
            case 20:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }

                    this.sendAirValue(8, values[0]);
                }
                break;
            case 21:
                this.sendCommand((byte) 3, (byte) 3, (byte) values[0]);
                break;
            case 22:
                break;
            case 23:
                break;
            case 24:
                this.sendCommand((byte) 1, (byte) 8, (byte) values[0]);
                break;
            case 25:
                this.sendCommand((byte) 1, (byte) 9, (byte) values[0]);
                break;
            case 26:
                this.sendCommand((byte) 1, (byte) 10, (byte) values[0]);
                break;
            case 27:
                if (!intsOk(values, 2)) {
                    break;
                }

                // With CanBusState.reverseFlag set, the item pairs 13/15, 14/16 and 17/18 are
                // swapped before sending, e.g. 13 goes out as 15; other items pass unchanged.
                if (CanBusState.reverseFlag == 0) {
                    ToolkitDev.writeMcu(227, 2, 61, (byte) values[0], (byte) values[1]);
                } else {
                    switch (values[0]) {
                        case 13:
                            values[0] = 15;
                            break;
                        case 14:
                            values[0] = 16;
                            break;
                        case 15:
                            values[0] = 13;
                            break;
                        case 16:
                            values[0] = 14;
                            break;
                        case 17:
                            values[0] = 18;
                            break;
                        case 18:
                            values[0] = 17;
                    }

                    ToolkitDev.writeMcu(227, 2, 61, (byte) values[0], (byte) values[1]);
                }
                break;
            case 28:
                // Same bytes as sendAirValue, with both values taken from the caller.
                ToolkitDev.writeMcu(227, 2, -83, (byte) values[0], (byte) values[1]);
                break;
            case 29:
                ToolkitDev.writeMcu(227, 3, 106, (byte) values[0], (byte) values[1], (byte) values[2]);
                break;
            case 30:
                ToolkitDev.writeMcu(227, 2, -14, values[0], values[1]);
                break;
            case 31:
                ToolkitDev.writeMcu(227, 2, 42, values[0], values[1]);
                break;
            case 32:
                ToolkitDev.writeMcu(227, 2, -102, values[0], values[1]);
                break;
            case 33:
                // Goes out on the 0x5A 0xA5 channel; L = 2 puts the checksum at index 6, which
                // sendObdFrame fills.
                byte[] frame = new byte[]{90, -91, 2, 61, (byte) values[0], (byte) values[1], 0};
                sendObdFrame(frame);
                break;
            case 34:
                // 1 opens the air activity unless it is already on top, and 0 sends a key 62 press
                // and release; other values do nothing.
                if (values[0] == 1) {
                    if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.air.Air_Activity_WC_YL_Toyota_UI")) {
                        this.launchAirActivity();
                    }
                } else if (values[0] == 0) {
                    CanbusKeys.sendKeyAction(62, 0);
                    CanbusKeys.sendKeyAction(62, 1);
                }
                break;
            case 35:
                CanbusFactory.setSlotValue(200, values[0]);
                break;
            case 1003:
                ObjApp.getMsgView().log(LogType.CANBUS, "FinalCanbus.C_CHANGE_PANORAMA == ints[0] = " + values[0]);
                // Pulses the setting to 1 and then 0 with a 100 ms sleep between, blocking the
                // calling thread; values[0] is only logged.
                ToolkitDev.writeMcu(227, 3, 250, 255, 6, 1);
                ToolkitApp.threadSleep(100L);
                ToolkitDev.writeMcu(227, 3, 250, 255, 6, 0);
                break;
            case 1005:
                // values[0] is raised by one to form the item byte.
                ToolkitDev.writeMcu(227, 3, 250, 255, values[0] + 1, values[1]);
                break;
            case 1029: {
                if (!intsOk(values, 3)) {
                    break;
                }
                // Scales a screen touch to a 1024 by 1000 grid: on a 1280 by 720 screen, x 640
                // becomes 512 and y 360 becomes 500, sent as high and low bytes 2, 0 and 1, 244.
                int touchX = values[1] * 1024 / ObjApp.getWidth();
                int touchY = values[2] * 1000 / ObjApp.getHeight();
                ObjApp.getMsgView().log(LogType.CANBUS,
                        "touch_state = " + values[0] + "__touch_x = " + touchX + "__touch_y ==" + touchY
                                + "__ObjApp.getHeight()" + ObjApp.getHeight());
                // lockState 126 forwards every touch state; other states send only when values[0]
                // is 0, and then send state 1.
                if (CanBusState.lockState == 126) {
                    ToolkitDev.writeMcu(227, 6, 44, (byte) values[0], touchX >> 8 & 0xff, touchX & 0xff,
                            touchY >> 8 & 0xff, touchY & 0xff, 0);
                } else if (values[0] == 0) {
                    ToolkitDev.writeMcu(227, 6, 44, 1, touchX >> 8 & 0xff, touchX & 0xff,
                            touchY >> 8 & 0xff, touchY & 0xff, 0);
                }
                break;
            }
        }

    }

    /**
     * Decodes one frame chosen by the byte at offset+1; negative cases are command bytes of 0x80
     * and above read as signed bytes, e.g. -126 is 0x82. Most cases unpack bit fields or bytes
     * into CanbusFactory slots, and others raise key actions, radar updates or activity starts.
     * Each case reads fixed offsets, so frames must be long enough for them.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        switch (data[offset + 1]) {
            case -126: {
                // Once a frame 49 has arrived (obdReceived), these air values are left to it until
                // the next ACC on clears the flag.
                if (obdReceived) {
                    break;
                }
                int pos2 = offset + 2;
                CanbusFactory.setSlotArray(10, new int[]{data[pos2] >> 6 & 1});
                CanbusFactory.setSlotValue(43, data[pos2] >> 5 & 1);
                CanbusFactory.setSlotValue(42, data[pos2] >> 4 & 1);
                CanbusFactory.setSlotValue(13, data[pos2] >> 3 & 1);
                CanbusFactory.setSlotValue(37, data[pos2] >> 0 & 1);
                int pos3 = offset + 3;
                CanbusFactory.setSlotArray(67, new int[]{data[pos3] >> 7 & 1});
                CanbusFactory.setSlotValue(11, data[pos3] >> 6 & 1);
                CanbusFactory.setSlotValue(65, data[pos3] >> 4 & 1);
                CanbusFactory.setSlotValue(16, data[pos3] >> 5 & 1);
                CanbusFactory.setSlotValue(12, data[pos3] >> 3 & 1);
                CanbusFactory.setSlotValue(14, data[pos3] >> 2 & 1);
                CanbusFactory.setSlotValue(54, data[pos3] >> 0 & 1);
                CanbusFactory.setSlotValue(52, data[pos3] >> 1 & 1);
                // Temperature byte: 1 maps to -2, 255 to -3, 116..144 to value*5-400 (e.g. 120
                // gives 200), and anything else to -1. The right and rear temperatures below
                // follow the same rule.
                int leftTemp = data[offset + 4] & 0xff;
                if (leftTemp == 1) {
                    CanbusFactory.setSlotValue(27, -2);
                } else if (leftTemp == 255) {
                    CanbusFactory.setSlotValue(27, -3);
                } else if (leftTemp != 0 && leftTemp >= 116 && leftTemp <= 144) {
                    CanbusFactory.setSlotValue(27, leftTemp * 5 - 400);
                } else {
                    CanbusFactory.setSlotValue(27, -1);
                }
                int rightTemp = data[offset + 5] & 0xff;
                if (rightTemp == 1) {
                    CanbusFactory.setSlotValue(28, -2);
                } else if (rightTemp == 255) {
                    CanbusFactory.setSlotValue(28, -3);
                } else if (rightTemp != 0 && rightTemp >= 116 && rightTemp <= 144) {
                    CanbusFactory.setSlotValue(28, rightTemp * 5 - 400);
                } else {
                    CanbusFactory.setSlotValue(28, -1);
                }
                int pos6 = offset + 6;
                CanbusFactory.setSlotArray(20, new int[]{data[pos6] >> 6 & 1});
                CanbusFactory.setSlotValue(19, data[pos6] >> 5 & 1);
                CanbusFactory.setSlotValue(18, data[pos6] >> 4 & 1);
                CanbusFactory.setSlotValue(21, data[pos6] & 0xf);
                int pos7 = offset + 7;
                CanbusFactory.setSlotArray(46, new int[]{data[pos7] >> 1 & 1});
                CanbusFactory.setSlotValue(47, data[pos7] >> 0 & 1);
                CanbusFactory.setSlotValue(44, data[offset + 8] & 0xf);
                int rearTemp = data[offset + 9] & 0xff;
                if (rearTemp == 1) {
                    CanbusFactory.setSlotValue(40, -2);
                    break;
                }
                if (rearTemp == 255) {
                    CanbusFactory.setSlotValue(40, -3);
                    break;
                }
                if (rearTemp != 0 && rearTemp >= 116 && rearTemp <= 144) {
                    CanbusFactory.setSlotValue(40, rearTemp * 5 - 400);
                    break;
                }
                CanbusFactory.setSlotValue(40, -1);
                break;
            }
            case -124: {
                // Slot 177 is a 16-bit value with its high byte at offset+4: 0x02 at +3 and 0x01
                // at +4 give 258.
                CanbusFactory.setSlotValue(176, data[offset + 2] & 0xff);
                CanbusFactory.setSlotValue(177, 0xff00 & data[offset + 4] << 8 | data[offset + 3] & 0xff);
                CanbusFactory.setSlotValue(178, data[offset + 5] & 0xff);
                int pos6 = offset + 6;
                CanbusFactory.setSlotArray(179, new int[]{data[pos6] >> 7 & 1});
                CanbusFactory.setSlotValue(180, data[pos6] >> 6 & 1);
                CanbusFactory.setSlotValue(181, data[offset + 7] & 0xff);
                break;
            }
            case -122: {
                // Upper nibble of byte 2, single bits of bytes 3 and 8, and the raw bytes 5 to 7
                // and 9, each to its own slot.
                CanbusFactory.setSlotValue(138, data[offset + 2] >> 4 & 0xf);
                int pos3 = offset + 3;
                CanbusFactory.setSlotArray(139, new int[]{data[pos3] >> 0 & 1});
                CanbusFactory.setSlotValue(140, data[pos3] >> 1 & 1);
                CanbusFactory.setSlotValue(141, data[pos3] >> 2 & 1);
                CanbusFactory.setSlotValue(142, data[pos3] >> 3 & 1);
                CanbusFactory.setSlotValue(143, data[pos3] >> 4 & 1);
                CanbusFactory.setSlotValue(144, data[pos3] >> 5 & 1);
                int pos8 = offset + 8;
                CanbusFactory.setSlotArray(145, new int[]{data[pos8] >> 7 & 1});
                CanbusFactory.setSlotValue(146, data[pos8] >> 6 & 1);
                CanbusFactory.setSlotValue(147, data[pos8] >> 5 & 1);
                CanbusFactory.setSlotValue(148, data[pos8] >> 4 & 1);
                CanbusFactory.setSlotValue(149, data[pos8] >> 3 & 1);
                CanbusFactory.setSlotValue(150, data[pos8] >> 2 & 1);
                CanbusFactory.setSlotValue(151, data[offset + 9] & 0xff);
                CanbusFactory.setSlotValue(152, data[offset + 5] & 0xff);
                CanbusFactory.setSlotValue(153, data[offset + 6] & 0xff);
                CanbusFactory.setSlotValue(154, data[offset + 7] & 0xff);
                break;
            }
            case -90:
                // Only while the bus is enabled: the first byte becomes current, clamped to 0..63
                // to match table, and is also stored raw in slot 161.
                if (CanBusState.isEnabled()) {
                    int pos2 = offset + 2;
                    current = ToolkitMath.clamp(data[pos2] & 0xff, 0, 63);
                    CanbusFactory.setSlotValue(161, data[pos2] & 0xff);
                    CanbusFactory.setSlotValue(157, data[offset + 3] & 0xff);
                    CanbusFactory.setSlotValue(156, data[offset + 4] & 0xff);
                    CanbusFactory.setSlotValue(158, data[offset + 5] & 0xff);
                    CanbusFactory.setSlotValue(160, data[offset + 6] & 0xff);
                    CanbusFactory.setSlotValue(159, data[offset + 7] & 0xff);
                    int pos8 = offset + 8;
                    CanbusFactory.setSlotArray(126, new int[]{data[pos8] >> 1 & 1});
                    CanbusFactory.setSlotValue(127, data[pos8] & 1);
                }
                break;
            case -88:
                try {
                    int pos2 = offset + 2;
                    // Reads 32 bytes from offset+2 as UTF-16LE, i.e. 16 characters, so the frame
                    // must hold them or the constructor throws; the first byte is also passed on
                    // as an int array. Java requires every runtime to support UTF-16LE, so the
                    // catch is not expected to run.
                    String name = new String(data, pos2, 32, "UTF-16LE");
                    CanbusFactory.sendIntArrayString(155, new int[]{data[pos2]}, name);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            case -32: {
                int pos2 = offset + 2;
                // Repeats of the same key byte are ignored, so a key must change value before it
                // acts again.
                if (lastKey != data[pos2]) {
                    lastKey = data[pos2];
                    switch (data[pos2]) {
                        case 32: {
                            // Keys 32 and 33 send keys 75 and 74, except for lockStates 24, 25, 44
                            // and 45, where both open the radio activity instead.
                            int lockState = CanBusState.lockState;
                            if (lockState != 24 && lockState != 25 && lockState != 44 && lockState != 45) {
                                CanbusKeys.sendKeyAction(75, 0);
                                CanbusKeys.sendKeyAction(75, 1);
                                break;
                            }
                            if (!"com.valdetra.carinfo.wccamry.Wc09LexusESCarRadioActi".equals(getTopActivityClass())) {
                                launchRadioActivity();
                            }
                            break;
                        }
                        case 33: {
                            int lockState = CanBusState.lockState;
                            if (lockState != 24 && lockState != 25 && lockState != 44 && lockState != 45) {
                                CanbusKeys.sendKeyAction(74, 0);
                                CanbusKeys.sendKeyAction(74, 1);
                                break;
                            }
                            if (!"com.valdetra.carinfo.wccamry.Wc09LexusESCarRadioActi".equals(getTopActivityClass())) {
                                launchRadioActivity();
                            }
                            break;
                        }
                        case 34:
                            CanbusKeys.sendKeyAction(54, 0);
                            CanbusKeys.sendKeyAction(54, 1);
                            break;
                        case 35:
                            CanbusKeys.sendKeyAction(76, 0);
                            CanbusKeys.sendKeyAction(76, 1);
                            break;
                        case 37:
                            CanbusKeys.sendKeyAction(52, 0);
                            CanbusKeys.sendKeyAction(52, 1);
                            break;
                        case 38:
                            // Key 38 opens the CD activity unless DataMain.sAppId is 13.
                            if (DataMain.sAppId != 13) {
                                launchCdActivity();
                            }
                            break;
                        case 39:
                            CanbusKeys.sendKeyAction(53, 0);
                            CanbusKeys.sendKeyAction(53, 1);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case -24:
                // Any nonzero byte at offset+5 sets the arm back-car state to 1, and zero sets 0.
                if ((data[offset + 5] & 0xff) != 0) {
                    CanbusFactory.setArmBackCar(1);
                    break;
                }
                CanbusFactory.setArmBackCar(0);
                break;
            case -16:
                // Builds the text from length-2 bytes after the command byte, using the platform
                // default charset as new String(byte[], int, int) does.
                CanbusFactory.setInfoText(new String(data, offset + 2, length - 2));
                break;
            case 17: {
                // Key 12 is sent on a 0 to 1 change of bit 7 unless DataSound.sMuteSrc is already
                // 1, and on a 1 to 0 change only when it is 1; an unchanged bit sends nothing.
                int flag = data[offset + 2] >> 7 & 1;
                int previous = prevFlag;
                if (previous != flag) {
                    if (flag != 0) {
                        if (DataSound.sMuteSrc != 1) {
                            CanbusKeys.sendKeyAction(12, 0);
                            CanbusKeys.sendKeyAction(12, 1);
                        }
                    } else if (previous == 1 && flag == 0 && DataSound.sMuteSrc == 1) {
                        CanbusKeys.sendKeyAction(12, 0);
                        CanbusKeys.sendKeyAction(12, 1);
                    }
                    prevFlag = flag;
                }
                byte keys = data[offset + 6];
                CanbusFactory.setSlotValue(0, keys >> 2 & 1);
                CanbusFactory.setSlotValue(5, keys >> 3 & 1);
                CanbusFactory.setSlotValue(3, keys >> 4 & 1);
                CanbusFactory.setSlotValue(4, keys >> 5 & 1);
                // Bits 2 to 7 of offset+6 go to slots 0, 5, 3, 4, then 1 and 2; a set
                // CanBusState.reverseFlag swaps the last two.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.setSlotValue(1, keys >> 6 & 1);
                    CanbusFactory.setSlotValue(2, keys >> 7 & 1);
                } else {
                    CanbusFactory.setSlotValue(2, keys >> 6 & 1);
                    CanbusFactory.setSlotValue(1, keys >> 7 & 1);
                }
                // The search leaves index equal to codeTableA.length when mode has no entry, and
                // every later use checks for that before indexing.
                mode = data[offset + 4] & 0xff;
                int keyState = data[offset + 5] & 0xff;
                int index = 0;
                while (index < codeTableA.length) {
                    if (mode != codeTableA[index][0]) {
                        index++;
                        continue;
                    }
                    if (mode != 0) {
                        lastSwitchIndex = index;
                        lastMode = mode;
                    }
                    break;
                }
                // Mode 0 means release. Modes other than 5 and 12 press their key on keyState 1
                // and release the remembered key on keyState 0. Example: mode 1 with keyState 1
                // sends key 7 with 0 and remembers index 0; a later keyState 0 sends key 7 with 1.
                if (mode != 0) {
                    if (mode != 5) {
                        if (mode != 12) {
                            if (keyState == 1) {
                                if (index < codeTableA.length) {
                                    CanbusKeys.sendKeyAction(codeTableA[index][1], 0);
                                }
                            } else if (keyState == 0) {
                                int last = lastSwitchIndex;
                                if (last < codeTableA.length && last != 255) {
                                    CanbusKeys.sendKeyAction(codeTableA[last][1], 1);
                                }
                                lastSwitchIndex = 255;
                            }
                        } else if (gearStep != keyState) {
                            // Mode 12 reacts only to a change of keyState; a change to 1 clears
                            // the hold state and starts stopHoldTask.
                            gearStep = keyState;
                            if (keyState == 1) {
                                stateFlag = false;
                                holdCounter = 0;
                                CanbusKeys.scheduleTask(stopHoldTask);
                            }
                        }
                    } else if (keyState == 1) {
                        // Mode 5 sends a full press and release of key 18, or of key 26 when the
                        // phone state is 3 or 5.
                        int phoneState = DataBt.sPhoneState;
                        if (phoneState != 3 && phoneState != 5) {
                            CanbusKeys.sendKeyAction(18, 0);
                            CanbusKeys.sendKeyAction(18, 1);
                        } else {
                            CanbusKeys.sendKeyAction(26, 0);
                            CanbusKeys.sendKeyAction(26, 1);
                        }
                    }
                } else {
                    // Release: after mode 12, a hold shorter than stopHoldTask's 20 runs sends key
                    // 2 once; otherwise the remembered key is released when keyState is 0. Either
                    // way the hold timer is handed to CanbusKeys.postTask and the hold state is
                    // cleared.
                    if (lastMode != 12) {
                        if (keyState == 0) {
                            int last = lastSwitchIndex;
                            if (last < codeTableA.length && last != 255) {
                                CanbusKeys.sendKeyAction(codeTableA[last][1], 1);
                            }
                            lastSwitchIndex = 255;
                        }
                    } else if (!stateFlag) {
                        CanbusKeys.sendKeyAction(2, 0);
                        CanbusKeys.sendKeyAction(2, 1);
                    }
                    CanbusKeys.postTask(stopHoldTask);
                    stateFlag = false;
                    holdCounter = 0;
                    gearStep = 0;
                    lastMode = 0;
                }
                // Passes byte offset+9 before byte offset+8, with the fixed true and 540, to
                // CanbusFactory.setTrackData.
                CanbusFactory.setTrackData(data[offset + 9] & 0xff, data[offset + 8] & 0xff, true, 540);
                break;
            }
            case 18:
                // Only for lockState 90 and while DataMain.sHostBackcar is 0: a set bit 7 opens
                // the right camera unless its app is on top, and a clear bit closes it if it is on
                // top.
                if (CanBusState.lockState == 90) {
                    int flag = data[offset + 2] >> 7 & 1;
                    if (DataMain.sHostBackcar == 0) {
                        if (flag != 0) {
                            if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                CanbusFactory.openRightCamera();
                            }
                            break;
                        }
                        if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                            CanbusFactory.closeRightCamera();
                        }
                    }
                }
                break;
            case 19: {
                int pos12 = offset + 12;
                // Each slot is a big-endian 16-bit value with an extra byte in bits 24 to 31: byte
                // 12 tops slots 98 and 118, byte 13 tops 99, and slots 100 and 101 have none.
                // Example: 0x01, 0x2C at +2 and +3 with 0 at +12 give 300 in slot 98.
                int high1 = (data[pos12] & 0xff) << 24;
                int pos13 = offset + 13;
                int high2 = (data[pos13] & 0xff) << 24;
                CanbusFactory.setSlotValue(98, (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff | high1);
                CanbusFactory.setSlotValue(99, high2 | ((data[offset + 4] & 0xff) << 8 | data[offset + 5] & 0xff));
                CanbusFactory.setSlotValue(118, high1 | ((data[offset + 6] & 0xff) << 8 | data[offset + 7] & 0xff));
                CanbusFactory.setSlotValue(101, (data[offset + 8] & 0xff) << 8 | data[offset + 9] & 0xff);
                CanbusFactory.setSlotValue(100, (data[offset + 10] & 0xff) << 8 | data[offset + 11] & 0xff);
                CanbusFactory.setSlotValue(189, data[pos12] & 0xff);
                CanbusFactory.setSlotValue(190, data[pos13] & 0xff);
                break;
            }
            case 22: {
                // Byte 14 becomes bits 24 to 31 of slot 115 and of all five entries. Entry i is
                // [i, value], with its value big-endian at offset+4+2i and offset+5+2i; it is sent
                // through setSlotIfChanged against the cached pair and cached only when that call
                // returns true.
                int high = (data[offset + 14] & 0xff) << 24;
                CanbusFactory.setSlotValue(115, (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff | high);
                for (int i = 0; i < 5; i++) {
                    int[] entry = new int[2];
                    entry[0] = i;
                    int base = offset + i * 2;
                    int upper = (data[base + 4] & 0xff) << 8;
                    entry[1] = data[base + 5] & 0xff | upper | high;
                    if (CanbusFactory.setSlotIfChanged(116, entry, slotCache[i])) {
                        slotCache[i] = entry;
                    }
                }
                break;
            }
            case 23: {
                // Thirty entries at offset+2+2i and offset+3+2i, with byte 62 on top, so the frame
                // needs 63 bytes after offset; caching works as for frame 22.
                int high = (data[offset + 62] & 0xff) << 24;
                for (int i = 0; i < 30; i++) {
                    int[] entry = new int[2];
                    entry[0] = i;
                    int base = offset + i * 2;
                    int upper = (data[base + 2] & 0xff) << 8;
                    entry[1] = data[base + 3] & 0xff | upper | high;
                    if (CanbusFactory.setSlotIfChanged(117, entry, entryCache[i])) {
                        entryCache[i] = entry;
                    }
                }
                break;
            }
            case 24: {
                int pos3 = offset + 3;
                // Bit 7 of byte 3 becomes bit 3 of flags, bit 6 becomes bit 4, and bit 0 of
                // DataMain.sLamplet becomes bit 6. Example: byte 0xC0 with sLamplet 1 gives 8 + 16
                // + 64 = 88.
                int flags = (data[pos3] >> 7 & 1) << 3 & 8 | (data[pos3] >> 6 & 1) << 4 & 0x10 | DataMain.sLamplet << 6 & 0x40;
                ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{11, flags}, null, null);
                Type1Xp1Data.WCCanbusRightAndLeft360View(data[pos3] >> 7 & 1, data[pos3] >> 6 & 1, data[pos3] >> 3 & 1);
                CanbusFactory.setSlotValue(194, data[offset + 4] & 0xff);
                CanbusFactory.setSlotValue(195, data[offset + 5] & 0xff);
                CanbusFactory.setSlotValue(196, data[offset + 6] & 0xff);
                CanbusFactory.setSlotValue(197, data[offset + 7] & 0xff);
                CanbusFactory.setSlotValue(198, data[offset + 11] & 0xff);
                break;
            }
            case 26:
                // Publishes bit 7 of byte 4 under 1049 with tag 12, beside the tag 11 that frame
                // 24 uses.
                ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{12, data[offset + 4] >> 7 & 1}, null, null);
                break;
            case 31: {
                int pos2 = offset + 2;
                CanbusFactory.setSlotArray(128, new int[]{data[pos2] >> 7 & 1});
                CanbusFactory.setSlotValue(130, data[pos2] & 0xf);
                CanbusFactory.setSlotValue(129, data[offset + 3] & 0xff);
                break;
            }
            case 33: {
                // Works like the table part of frame 17, but with codeTableB: keyState 1 sends the
                // matched key with 0, and keyState 0 releases the remembered one. Example: code 8
                // with keyState 1 sends key 53; an unknown code sends nothing but still lets a
                // later 0 release the previous key.
                currentCode = data[offset + 2] & 0xff;
                int keyState = data[offset + 3] & 0xff;
                int index = 0;
                while (index < codeTableB.length) {
                    if (currentCode != codeTableB[index][0]) {
                        index++;
                        continue;
                    }
                    if (currentCode != 0) {
                        lastMatchIndex = index;
                    }
                    break;
                }
                if (keyState == 1) {
                    if (index < codeTableB.length) {
                        CanbusKeys.sendKeyAction(codeTableB[index][1], 0);
                    }
                    break;
                }
                if (keyState == 0) {
                    int last = lastMatchIndex;
                    if (last < codeTableB.length && last != 255) {
                        CanbusKeys.sendKeyAction(codeTableB[last][1], 1);
                    }
                    lastMatchIndex = 255;
                }
                break;
            }
            case 34: {
                // Byte 3 is a rolling counter; its difference to the stored one is taken as a
                // signed byte, so it survives wraparound. Type 1 sends key 7 that many times with
                // 0 for an increase, or key 8 for a decrease, then one action with 1; type 2 uses
                // keys 31 and 30. Example: stored 126 and new -126 (0x82) give (byte) -252 = 4, so
                // four key-7 actions. Other types are ignored.
                byte type = data[offset + 2];
                byte count = data[offset + 3];
                if (type != 1) {
                    if (type != 2) {
                        break;
                    }
                    int previous = wheelCounterB;
                    if (count != previous) {
                        if ((byte) (count - previous) > 0) {
                            for (int i = 0; i < (byte) (count - wheelCounterB); i++) {
                                CanbusKeys.sendKeyAction(31, 0);
                            }
                            CanbusKeys.sendKeyAction(31, 1);
                        } else if ((byte) (count - previous) < 0) {
                            for (int i = 0; i < (byte) (wheelCounterB - count); i++) {
                                CanbusKeys.sendKeyAction(30, 0);
                            }
                            CanbusKeys.sendKeyAction(30, 1);
                        }
                        wheelCounterB = count;
                    }
                    break;
                }
                int previous = wheelCounterA;
                if (count != previous) {
                    if ((byte) (count - previous) > 0) {
                        for (int i = 0; i < (byte) (count - wheelCounterA); i++) {
                            CanbusKeys.sendKeyAction(7, 0);
                        }
                        CanbusKeys.sendKeyAction(7, 1);
                    } else if ((byte) (count - previous) < 0) {
                        for (int i = 0; i < (byte) (wheelCounterA - count); i++) {
                            CanbusKeys.sendKeyAction(8, 0);
                        }
                        CanbusKeys.sendKeyAction(8, 1);
                    }
                    wheelCounterA = count;
                }
                break;
            }
            case 35:
                CanbusFactory.setSlotValue(186, data[offset + 2] & 0xff);
                break;
            case 49: {
                // Ignored for lockStates 127 and 135. Otherwise it sets obdReceived, so frame -126
                // stops overwriting these air slots.
                int lockState = CanBusState.lockState;
                if (lockState != 127 && lockState != 135) {
                    obdReceived = true;
                    int outside = data[offset + 13] & 0xff;
                    int pos2 = offset + 2;
                    int unit = data[pos2] >> 0 & 1;
                    // Outside temperature: 0 sends 0; otherwise a unit bit of 1 gives value*9+600
                    // with bit 28 set, and a unit bit of 0 gives value*5+600, e.g. 100 gives 1100.
                    if (outside == 0) {
                        HandlerMain.tempOut(0);
                    } else {
                        HandlerMain.tempOut2(unit == 1 ? (outside * 9 + 600) | 0x10000000 : outside * 5 + 600);
                    }
                    CanbusFactory.setSlotValue(10, data[pos2] >> 6 & 1);
                    CanbusFactory.setSlotValue(53, data[pos2] >> 5 & 1);
                    CanbusFactory.setSlotValue(42, data[pos2] >> 4 & 1);
                    CanbusFactory.setSlotValue(13, data[pos2] >> 3 & 1);
                    CanbusFactory.setSlotValue(92, data[pos2] >> 1 & 1);
                    CanbusFactory.setSlotValue(37, data[pos2] >> 0 & 1);
                    int pos3 = offset + 3;
                    CanbusFactory.setSlotArray(67, new int[]{data[pos3] >> 7 & 1});
                    CanbusFactory.setSlotValue(11, data[pos3] >> 6 & 1);
                    CanbusFactory.setSlotValue(12, data[pos3] >> 4 & 1);
                    CanbusFactory.setSlotValue(54, data[pos3] >> 3 & 1);
                    CanbusFactory.setSlotValue(14, data[pos3] >> 2 & 1);
                    CanbusFactory.setSlotValue(52, data[pos3] >> 1 & 1);
                    CanbusFactory.setSlotValue(34, data[pos3] >> 0 & 1);
                    int pos4 = offset + 4;
                    CanbusFactory.setSlotArray(43, new int[]{data[pos4] >> 7 & 1});
                    CanbusFactory.setSlotValue(16, data[pos4] >> 5 & 1);
                    CanbusFactory.setSlotValue(65, data[pos4] >> 4 & 1);
                    CanbusFactory.setSlotValue(30, data[pos4] >> 2 & 3);
                    CanbusFactory.setSlotValue(29, data[pos4] >> 0 & 3);
                    int pos5 = offset + 5;
                    CanbusFactory.setSlotArray(32, new int[]{data[pos5] >> 6 & 3});
                    CanbusFactory.setSlotValue(31, data[pos5] >> 4 & 3);
                    CanbusFactory.setSlotValue(17, data[pos5] >> 3 & 1);
                    CanbusFactory.setSlotValue(63, data[pos5] >> 2 & 1);
                    CanbusFactory.setSlotValue(76, data[pos5] >> 1 & 1);
                    int pos6 = offset + 6;
                    CanbusFactory.setSlotArray(77, new int[]{data[pos6] >> 0 & 0xf});
                    // The low nibble of byte 6 sets three slots: 3 gives 20 only, 5 gives 20 and
                    // 19, 6 gives 19, 12 gives 20 and 18, 13 gives 19 and 18, and 14 all three;
                    // any other value clears them.
                    int blowMode = data[pos6] >> 0 & 0xf;
                    int blowA;
                    int blowB;
                    int blowC;
                    switch (blowMode) {
                        case 3:
                            blowA = 1;
                            blowB = 0;
                            blowC = 0;
                            break;
                        case 5:
                            blowA = 1;
                            blowB = 1;
                            blowC = 0;
                            break;
                        case 6:
                            blowA = 0;
                            blowB = 1;
                            blowC = 0;
                            break;
                        case 12:
                            blowA = 1;
                            blowB = 0;
                            blowC = 1;
                            break;
                        case 13:
                            blowA = 0;
                            blowB = 1;
                            blowC = 1;
                            break;
                        case 14:
                            blowA = 1;
                            blowB = 1;
                            blowC = 1;
                            break;
                        default:
                            blowA = 0;
                            blowB = 0;
                            blowC = 0;
                            break;
                    }
                    CanbusFactory.setSlotValue(20, blowA);
                    CanbusFactory.setSlotValue(19, blowB);
                    CanbusFactory.setSlotValue(18, blowC);
                    // lockState 21 takes slot 22 from the high nibble instead, decoded the same
                    // way into slots 24, 23 and 22, and stores that nibble in slot 87; other
                    // states copy the third low-nibble flag to slot 22.
                    if (CanBusState.lockState != 21) {
                        CanbusFactory.setSlotValue(22, blowC);
                    }
                    if (CanBusState.lockState == 21) {
                        CanbusFactory.setSlotValue(87, data[pos6] >> 4 & 0xf);
                        int rightMode = data[pos6] >> 4 & 0xf;
                        int rightA;
                        int rightB;
                        int rightC;
                        switch (rightMode) {
                            case 3:
                                rightA = 1;
                                rightB = 0;
                                rightC = 0;
                                break;
                            case 5:
                                rightA = 1;
                                rightB = 1;
                                rightC = 0;
                                break;
                            case 6:
                                rightA = 0;
                                rightB = 1;
                                rightC = 0;
                                break;
                            case 12:
                                rightA = 1;
                                rightB = 0;
                                rightC = 1;
                                break;
                            case 13:
                                rightA = 0;
                                rightB = 1;
                                rightC = 1;
                                break;
                            case 14:
                                rightA = 1;
                                rightB = 1;
                                rightC = 1;
                                break;
                            default:
                                rightA = 0;
                                rightB = 0;
                                rightC = 0;
                                break;
                        }
                        CanbusFactory.setSlotValue(24, rightA);
                        CanbusFactory.setSlotValue(23, rightB);
                        CanbusFactory.setSlotValue(22, rightC);
                    }
                    CanbusFactory.setSlotValue(21, data[offset + 7] & 0xf);
                    // The boolean system property read here swaps which of bytes 8 and 9 feeds
                    // slot 27 and which feeds slot 28.
                    int leftTemp = (!SystemProperties.getBoolean("persist.fyt.reversetemp", false) ? data[offset + 8]
                            : data[offset + 9]) & 0xff;
                    // 254 maps to -2, 255 to -3, and any other byte to value*5, e.g. 44 gives 220;
                    // unlike frame -126, there is no range check or offset.
                    if (leftTemp == 254) {
                        CanbusFactory.setSlotValue(27, -2);
                    } else if (leftTemp == 255) {
                        CanbusFactory.setSlotValue(27, -3);
                    } else {
                        CanbusFactory.setSlotValue(27, leftTemp * 5);
                    }
                    int rightTemp = (!SystemProperties.getBoolean("persist.fyt.reversetemp", false) ? data[offset + 9]
                            : data[offset + 8]) & 0xff;
                    if (rightTemp == 254) {
                        CanbusFactory.setSlotValue(28, -2);
                    } else if (rightTemp == 255) {
                        CanbusFactory.setSlotValue(28, -3);
                    } else {
                        CanbusFactory.setSlotValue(28, rightTemp * 5);
                    }
                    int cycle = data[offset + 10] & 0xff;
                    int cycleA;
                    int cycleB;
                    // Byte 10: 1 sets slot 47, 2 sets slot 46, 3 sets both, and anything else
                    // clears both.
                    if (cycle == 1) {
                        cycleA = 1;
                        cycleB = 0;
                    } else if (cycle == 2) {
                        cycleA = 0;
                        cycleB = 1;
                    } else if (cycle == 3) {
                        cycleA = 1;
                        cycleB = 1;
                    } else {
                        cycleA = 0;
                        cycleB = 0;
                    }
                    CanbusFactory.setSlotValue(47, cycleA);
                    CanbusFactory.setSlotValue(46, cycleB);
                    CanbusFactory.setSlotValue(44, data[offset + 11] & 0xf);
                    int rearTemp = data[offset + 12] & 0xff;
                    if (rearTemp == 254) {
                        CanbusFactory.setSlotValue(40, -2);
                        break;
                    }
                    if (rearTemp == 255) {
                        CanbusFactory.setSlotValue(40, -3);
                        break;
                    }
                    CanbusFactory.setSlotValue(40, rearTemp * 5);
                }
                break;
            }
            case 50: {
                // Slot 201 is big-endian, with byte 14 high and byte 15 low.
                CanbusFactory.setSlotValue(199, data[offset + 11] & 0xff);
                int upper = 0xff00 & data[offset + 14] << 8;
                CanbusFactory.setSlotArray(201, new int[]{data[offset + 15] & 0xff | upper});
                break;
            }
            case 55:
                // Skipped for lockState 21, where frame 49 already fills slots 87, 24 and 23 from
                // its high nibble. Only modes 3, 5 and 6 set slots 24 and 23, and the temperature
                // follows the 254/255/value*5 rule.
                if (CanBusState.lockState != 21) {
                    int pos2 = offset + 2;
                    CanbusFactory.setSlotArray(87, new int[]{data[pos2] & 0xff});
                    int blowMode = data[pos2] & 0xff;
                    int blowA;
                    int blowB;
                    if (blowMode == 3) {
                        blowA = 1;
                        blowB = 0;
                    } else if (blowMode == 5) {
                        blowA = 1;
                        blowB = 1;
                    } else if (blowMode == 6) {
                        blowA = 0;
                        blowB = 1;
                    } else {
                        blowA = 0;
                        blowB = 0;
                    }
                    CanbusFactory.setSlotValue(24, blowA);
                    CanbusFactory.setSlotValue(23, blowB);
                    int temp = data[offset + 3] & 0xff;
                    if (temp == 254) {
                        CanbusFactory.setSlotValue(41, -2);
                    } else if (temp == 255) {
                        CanbusFactory.setSlotValue(41, -3);
                    } else {
                        CanbusFactory.setSlotValue(41, temp * 5);
                    }
                    int pos4 = offset + 4;
                    CanbusFactory.setSlotArray(88, new int[]{data[pos4] >> 0 & 3});
                    CanbusFactory.setSlotValue(89, data[pos4] >> 2 & 3);
                    CanbusFactory.setSlotValue(90, data[pos4] >> 4 & 3);
                    CanbusFactory.setSlotValue(91, data[pos4] >> 6 & 3);
                }
                break;
            case 65: {
                // Rear distances go through Type1Xp1Data.CarGetRadarDistance, except the
                // middle-right one for the listed sources, which goes through convertAltValue.
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(data[offset + 2] & 0xff));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(data[offset + 3] & 0xff));
                switch (CanBusState.lastSource) {
                    case 2621734:
                    case 2687270:
                    case 2752806:
                    case 2818342:
                    case 3670310:
                    case 3735846:
                    case 8519974:
                    case 8782118:
                        HandlerMain.radarRmr(convertAltValue(data[offset + 4] & 0xff));
                        break;
                    default:
                        HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(data[offset + 4] & 0xff));
                        break;
                }
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(data[offset + 5] & 0xff));
                int pos6 = offset + 6;
                int status1 = data[pos6] & 0xff;
                int pos7 = offset + 7;
                int status2 = data[pos7] & 0xff;
                int status3 = data[offset + 8] & 0xff;
                int pos9 = offset + 9;
                int status4 = data[pos9] & 0xff;
                // All four front bytes at 0 clear the radar display. When any front byte differs
                // from the stored one and DataMain.sHostBackcar is 0, the radar is shown and
                // Type1Xp1Data.CONTROL_CAR_RADAR is started. The stored values are updated on
                // every frame, so only changes trigger this.
                if (status1 == 0 && status2 == 0 && status3 == 0 && status4 == 0) {
                    HandlerMain.radar(0);
                } else if ((Type1Xp1Data.RadarFl != status1 || Type1Xp1Data.RadarFml != status2
                        || Type1Xp1Data.RadarFmr != status3 || Type1Xp1Data.RadarFr != status4)
                        && DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    Type1Xp1Data.radarnum = 4;
                    CanbusKeys.startTask(Type1Xp1Data.CONTROL_CAR_RADAR);
                }
                Type1Xp1Data.RadarFl = status1;
                Type1Xp1Data.RadarFml = status2;
                Type1Xp1Data.RadarFmr = status3;
                Type1Xp1Data.RadarFr = status4;
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(data[pos6] & 0xff));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(data[pos7] & 0xff));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(data[offset + 8] & 0xff));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(data[pos9] & 0xff));
                break;
            }
            case 72: {
                CanbusFactory.setSlotValue(132, data[offset + 2] >> 6 & 1);
                // Slots 133 to 136 pair the high bytes 4 to 7 with the low bytes 9 to 12 into
                // 16-bit values, e.g. 0x01 at +4 and 0x10 at +9 give 272 in slot 133.
                CanbusFactory.setSlotValue(133, (data[offset + 4] << 8 & 0xff00 | data[offset + 9] & 0xff) & 0xffff);
                CanbusFactory.setSlotValue(134, (data[offset + 5] << 8 & 0xff00 | data[offset + 10] & 0xff) & 0xffff);
                CanbusFactory.setSlotValue(135, (data[offset + 6] << 8 & 0xff00 | data[offset + 11] & 0xff) & 0xffff);
                int upper = 0xff00 & data[offset + 7] << 8;
                CanbusFactory.setSlotArray(136, new int[]{(data[offset + 12] & 0xff | upper) & 0xffff});
                break;
            }
            case 97: {
                int pos2 = offset + 2;
                CanbusFactory.setSlotArray(202, new int[]{data[pos2] >> 6 & 3});
                CanbusFactory.setSlotValue(203, data[pos2] >> 4 & 3);
                CanbusFactory.setSlotValue(204, data[pos2] >> 2 & 3);
                CanbusFactory.setSlotValue(205, data[pos2] >> 0 & 3);
                int pos3 = offset + 3;
                CanbusFactory.setSlotArray(206, new int[]{data[pos3] >> 7 & 1});
                CanbusFactory.setSlotValue(207, data[pos3] >> 6 & 1);
                break;
            }
            case 98: {
                byte byte2 = data[offset + 2];
                // Several slots get the masked bit in place rather than 0 or 1: slot 119 gets 0 or
                // 128, slot 103 gets 0 or 64, and slot 105 gets 0 or 8. Only slot 113 is turned
                // into 1, so readers of the others must test for nonzero.
                CanbusFactory.setSlotValue(119, byte2 & 0x80);
                CanbusFactory.setSlotValue(120, (byte2 & 0x70) >> 4);
                CanbusFactory.setSlotValue(122, (byte2 & 0xc) >> 2);
                CanbusFactory.setSlotValue(123, byte2 & 3);
                byte byte3 = data[offset + 3];
                CanbusFactory.setSlotValue(103, byte3 & 0x40);
                CanbusFactory.setSlotValue(113, (byte3 & 0x20) != 0 ? 1 : 0);
                CanbusFactory.setSlotValue(111, byte3 & 0x10);
                CanbusFactory.setSlotValue(105, byte3 & 8);
                CanbusFactory.setSlotValue(104, byte3 & 4);
                CanbusFactory.setSlotValue(106, byte3 & 2);
                CanbusFactory.setSlotValue(107, byte3 & 1);
                byte byte4 = data[offset + 4];
                CanbusFactory.setSlotValue(112, byte4 & 0x80);
                CanbusFactory.setSlotValue(108, byte4 & 0x40);
                CanbusFactory.setSlotValue(114, byte4 & 0x20);
                CanbusFactory.setSlotValue(110, byte4 & 0x10);
                CanbusFactory.setSlotValue(170, byte4 >> 1 & 7);
                CanbusFactory.setSlotValue(191, byte4 >> 0 & 1);
                byte byte5 = data[offset + 5];
                CanbusFactory.setSlotValue(109, byte5 & 7);
                CanbusFactory.setSlotValue(102, (byte5 & 0x18) >> 3);
                CanbusFactory.setSlotValue(131, byte5 >> 5 & 3);
                CanbusFactory.setSlotValue(171, byte5 >> 7 & 1);
                byte byte6 = data[offset + 6];
                CanbusFactory.setSlotValue(172, byte6 >> 5 & 7);
                CanbusFactory.setSlotValue(173, byte6 >> 2 & 7);
                CanbusFactory.setSlotValue(174, byte6 >> 0 & 3);
                CanbusFactory.setSlotValue(175, data[offset + 7] & 0xff);
                int pos8 = offset + 8;
                CanbusFactory.setSlotArray(182, new int[]{data[pos8] >> 6 & 3});
                CanbusFactory.setSlotValue(183, data[pos8] >> 4 & 3);
                CanbusFactory.setSlotValue(184, data[pos8] >> 3 & 1);
                CanbusFactory.setSlotValue(185, data[pos8] >> 2 & 1);
                int pos9 = offset + 9;
                CanbusFactory.setSlotArray(192, new int[]{data[pos9] >> 4 & 0xf});
                CanbusFactory.setSlotValue(193, data[pos9] >> 0 & 0xf);
                int pos10 = offset + 10;
                CanbusFactory.setSlotArray(187, new int[]{data[pos10] >> 2 & 3});
                CanbusFactory.setSlotValue(188, data[pos10] >> 0 & 3);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Sends a command with 1 and then with 0 after a 100 ms sleep, blocking the calling thread for
     * that time; cmdAirToCanbus relies on this press-and-release pair.
     */
    public final void sendAirCommand(int command) {
        ToolkitDev.writeMcu(227, 2, 61, command, 1);
        ToolkitApp.threadSleep(100L);
        ToolkitDev.writeMcu(227, 2, 61, command, 0);
    }

    /**
     * Both values are cut to a byte; -83 is 0xAD read as a signed byte.
     */
    public final void sendAirValue(int item, int value) {
        ToolkitDev.writeMcu(227, 2, -83, (byte) item, (byte) value);
    }

    /**
     * Packs up to 12 characters into 30 ints after -29, 27, -51 and the getAirMode byte: character
     * i goes little-endian into indices 6+2i and 7+2i, and the rest stay 0. Each value is
     * codePointAt at char index i, with only its low 16 bits kept. Example: "12" gives 0x31, 0,
     * 0x32, 0 from index 6 on. A null string sends nothing.
     */
    public final void sendTextShort(String value) {
        if (value != null) {
            int[] packet = new int[30];
            packet[0] = -29;
            packet[1] = 27;
            packet[2] = -51;
            packet[3] = this.getAirMode();
            packet[4] = 0;
            packet[5] = 0;
            int count = value.length();
            if (count > 12) {
                count = 12;
            }

            for (int i = 0; i < count; ++i) {
                int codePoint = value.codePointAt(i);
                int index = i << 1;
                packet[index + 7] = (codePoint >> 8) & 255;
                packet[index + 6] = codePoint & 255;
            }

            ToolkitDev.writeMcu(packet);
        }

    }

    public final void sendTextPacket(byte type, String value) {
        String text = value;
        if (value == null) {
            text = "";
        }

        // Packs up to 15 characters little-endian from index 3, after 227, 32 and the type byte;
        // indices 33 and 34 are always 0. A null value becomes empty, so the header still goes out
        // with an all-zero text field.
        int[] packet = new int[35];
        packet[0] = 227;
        packet[1] = 32;
        packet[2] = type;
        int count = 15;
        if (text.length() < 15) {
            count = text.length();
        }

        for (int i = 0; i < count; ++i) {
            int codePoint = text.codePointAt(i);
            int index = i << 1;
            packet[index + 4] = (codePoint >> 8) & 255;
            packet[index + 3] = codePoint & 255;
        }

        ToolkitDev.writeMcu(packet);
    }

    /**
     * Computes one step toward target, +1, -1 or 0 (e.g. current 20 with target 24 gives +1), and
     * hands it to the DelayedCommand under key 1. Nothing is sent while settings.active is 0.
     */
    public final synchronized void updateDirection() {
        if (this.settings.active != 0) {
            int step;
            if (current < target) {
                step = 1;
            } else if (current > target) {
                step = -1;
            } else {
                step = 0;
            }
            notifyListener(1, step);
        }
    }

    /**
     * Decodes frames from onReceive; offset is the length byte, so data[offset+1] is the command.
     * Only command 49 from the two listed sources is handled, with the same layout as frame 49 in
     * parseFrame, except that bits 2 and 1 of byte 5 go to slots 75 and 80, there is no lockState
     * check or lockState-21 right side, slot 22 is not set separately, and obdReceived is left
     * unchanged.
     */
    public void parseFrame3(byte[] data, int offset, int length) {
        int source = CanBusState.lastSource;
        if ((source == 8323366 || source == 8847654) && data[offset + 1] == 49) {
            int outside = data[offset + 13] & 255;
            int pos2 = offset + 2;
            int unit = data[pos2] >> 0 & 1;
            if (outside == 0) {
                HandlerMain.tempOut(0);
            } else {
                HandlerMain.tempOut2(unit == 1 ? (outside * 9 + 600) | 0x10000000 : outside * 5 + 600);
            }

            CanbusFactory.setSlotValue(10, data[pos2] >> 6 & 1);
            CanbusFactory.setSlotValue(53, data[pos2] >> 5 & 1);
            CanbusFactory.setSlotValue(42, data[pos2] >> 4 & 1);
            CanbusFactory.setSlotValue(13, data[pos2] >> 3 & 1);
            CanbusFactory.setSlotValue(92, data[pos2] >> 1 & 1);
            CanbusFactory.setSlotValue(37, data[pos2] >> 0 & 1);
            int pos3 = offset + 3;
            CanbusFactory.setSlotArray(67, new int[]{data[pos3] >> 7 & 1});
            CanbusFactory.setSlotValue(11, data[pos3] >> 6 & 1);
            CanbusFactory.setSlotValue(12, data[pos3] >> 4 & 1);
            CanbusFactory.setSlotValue(54, data[pos3] >> 3 & 1);
            CanbusFactory.setSlotValue(14, data[pos3] >> 2 & 1);
            CanbusFactory.setSlotValue(52, data[pos3] >> 1 & 1);
            CanbusFactory.setSlotValue(34, data[pos3] >> 0 & 1);
            int pos4 = offset + 4;
            CanbusFactory.setSlotArray(43, new int[]{data[pos4] >> 7 & 1});
            CanbusFactory.setSlotValue(16, data[pos4] >> 5 & 1);
            CanbusFactory.setSlotValue(65, data[pos4] >> 4 & 1);
            CanbusFactory.setSlotValue(30, data[pos4] >> 2 & 3);
            CanbusFactory.setSlotValue(29, data[pos4] >> 0 & 3);
            int pos5 = offset + 5;
            CanbusFactory.setSlotArray(32, new int[]{data[pos5] >> 6 & 3});
            CanbusFactory.setSlotValue(31, data[pos5] >> 4 & 3);
            CanbusFactory.setSlotValue(17, data[pos5] >> 3 & 1);
            CanbusFactory.setSlotValue(75, data[pos5] >> 2 & 1);
            CanbusFactory.setSlotValue(80, data[pos5] >> 1 & 1);
            int pos6 = offset + 6;
            CanbusFactory.setSlotArray(77, new int[]{data[pos6] >> 0 & 15});
            int blowMode = data[pos6] >> 0 & 15;
            int blowA;
            int blowB;
            int blowC;
            switch (blowMode) {
                case 3:
                    blowA = 1;
                    blowB = 0;
                    blowC = 0;
                    break;
                case 5:
                    blowA = 1;
                    blowB = 1;
                    blowC = 0;
                    break;
                case 6:
                    blowA = 0;
                    blowB = 1;
                    blowC = 0;
                    break;
                case 12:
                    blowA = 1;
                    blowB = 0;
                    blowC = 1;
                    break;
                case 13:
                    blowA = 0;
                    blowB = 1;
                    blowC = 1;
                    break;
                case 14:
                    blowA = 1;
                    blowB = 1;
                    blowC = 1;
                    break;
                default:
                    blowA = 0;
                    blowB = 0;
                    blowC = 0;
                    break;
            }

            CanbusFactory.setSlotValue(20, blowA);
            CanbusFactory.setSlotValue(19, blowB);
            CanbusFactory.setSlotValue(18, blowC);
            CanbusFactory.setSlotValue(21, data[offset + 7] & 15);
            int leftTemp = ((!SystemProperties.getBoolean("persist.fyt.reversetemp", false)) ? data[offset + 8] : data[offset + 9]) & 255;
            if (leftTemp == 254) {
                CanbusFactory.setSlotValue(27, -2);
            } else if (leftTemp == 255) {
                CanbusFactory.setSlotValue(27, -3);
            } else {
                CanbusFactory.setSlotValue(27, leftTemp * 5);
            }

            int rightTemp = ((!SystemProperties.getBoolean("persist.fyt.reversetemp", false)) ? data[offset + 9] : data[offset + 8]) & 255;
            if (rightTemp == 254) {
                CanbusFactory.setSlotValue(28, -2);
            } else if (rightTemp == 255) {
                CanbusFactory.setSlotValue(28, -3);
            } else {
                CanbusFactory.setSlotValue(28, rightTemp * 5);
            }

            int cycle = data[offset + 10] & 255;
            int cycleA;
            int cycleB;
            if (cycle == 1) {
                cycleA = 1;
                cycleB = 0;
            } else if (cycle == 2) {
                cycleA = 0;
                cycleB = 1;
            } else if (cycle == 3) {
                cycleA = 1;
                cycleB = 1;
            } else {
                cycleA = 0;
                cycleB = 0;
            }

            CanbusFactory.setSlotValue(47, cycleA);
            CanbusFactory.setSlotValue(46, cycleB);
            CanbusFactory.setSlotValue(44, data[offset + 11] & 15);
            int rearTemp = data[offset + 12] & 255;
            if (rearTemp == 254) {
                CanbusFactory.setSlotValue(40, -2);
            } else if (rearTemp == 255) {
                CanbusFactory.setSlotValue(40, -3);
            } else {
                CanbusFactory.setSlotValue(40, rearTemp * 5);
            }
        }
    }

    /**
     * Replays stored values to a new listener for codes 0 to 207: the cached entries for 116 and
     * 117, which can still be null before their frames arrive, and CanBusState.slotValues[code]
     * for every other code; codes outside that range are ignored.
     */
    @Override
    public void register(IModuleCallback request, int code, int mask) {
        if (code >= 0 && code < 208) {
            switch (code) {
                case 116:
                    for (int i = 0; i < 5; ++i) {
                        ModuleCallbackList.update(request, 116, this.slotCache[i]);
                    }
                    break;
                case 117:
                    for (int i = 0; i < 30; ++i) {
                        ModuleCallbackList.update(request, 117, this.entryCache[i]);
                    }
                    break;
                default:
                    ModuleCallbackList.update(request, code, CanBusState.slotValues[code]);
            }

        }
    }

    /**
     * Nothing is served here; every request returns null.
     */
    @Override
    public ModuleObject get(int code, int[] values, float[] floats, String[] strings) {
        return null;
    }

    /**
     * Registers the single DelayedCommand under key 1 with a 100 ms delay; notifyListener does
     * nothing until this has run.
     */
    public final void init() {
        tasks.put(1, new CAR_0294_WC2_TOYOTA_ALL.DelayedCommand(1, 100));
    }

    /**
     * Coalesces rapid steps into one write: schedule records the newest value and posts the
     * command only if none is pending, and run writes (227, 2, 173, code, value) after the delay
     * and clears pending. Both methods are synchronized, so a schedule during a run waits for it.
     * Example: steps +1, +1 and -1 within 100 ms lead to one write carrying -1.
     */
    public static class DelayedCommand implements Runnable {
        public final int code;
        public final int delay;
        public int value;
        /**
         * True from the first schedule until run finishes; later schedules only replace value.
         */
        public boolean pending = false;

        public DelayedCommand(int code, int delay) {
            this.code = code;
            this.delay = delay;
        }

        public synchronized void schedule(int newValue) {
            value = newValue;
            if (!pending) {
                pending = true;
                HandlerNotRemove.getInstance().postDelayed(this, delay);
            }
        }

        @Override
        public synchronized void run() {
            ToolkitDev.writeMcu(227, 2, 173, code, value);
            pending = false;
        }
    }

    // No file of the tree holds these; written from their callers. convertAltValue hands on to
    // the converter the same frame uses for its other sensors.
    private static int convertAltValue(int value) {
        return Type1Xp1Data.CarGetRadarDistance(value);
    }

    private static final class DvdState {
        static int format24;
    }
}
