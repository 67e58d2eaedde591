/*
 * Translates between a vehicle CAN adapter and the head unit in both directions. parseFrame picks
 * a branch from the frame type byte at offset+1, then turns the payload into numbered parameters
 * through CanbusFactory.sendParam, key events through HandlerAnalysis.keyEvent, radio commands and
 * radar distances. The runnables registered in onInit react to head-unit events: ID3 text, phone
 * number and state, the clock, GPS heading, audio focus and source display. Each builds an int
 * frame that starts with 227 and sends it through ToolkitDev.writeMcu. onRelease must remove
 * exactly the listeners onInit added. The instance fields carry state between calls: key-press
 * tracking across frames, the retry counter shared by retryStarter and retryTask, and lastMode and
 * displayMode, which setBrightness combines.
 */
package module.canbus;

import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import module.bt.EventBt;
import module.bt.DataBt;
import util.ModuleCallbackList;
import util.EventUtil;
import util.JumpPage;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.TypeWC2_Data;
import module.canbus.analysis.Type1Xp1Data;
import app.ObjApp;
import app.ToolkitApp;
import module.dvd.DataDvd;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;
import module.radio.HandlerRadio;
import module.radio.EventRadio;
import module.radio.DataRadio;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import module.sound.DataSound;

import java.nio.charset.Charset;

import util.log.LogType;

public class CAR_0443_WC2_Ford_Lincoin_All extends BaseModule {
    /**
     * Index into wheelKeyMap of the last wheel key found on a press frame; 255 means none, and the
     * release branch of frame 17 checks for it before sending a release event.
     */
    public int wheelKeyIndex = 255;
    /**
     * Raw wheel key code taken from byte offset+4 of frame 17, masked to 0..255.
     */
    public int wheelKeyCode;
    /**
     * Raw panel key code taken from byte offset+2 of frame 33; 0 marks a release frame, 1 is the
     * long-press key.
     */
    public int panelKeyCode;
    /**
     * Index into panelKeyMap of the last panel key pressed; 255 means none, and it is reset to 255
     * after each release event.
     */
    public int panelKeyIndex = 255;
    public boolean isActive = false;
    /**
     * Last press state seen for panel key 1, so a repeated "pressed" frame does not register the
     * long-press tick again.
     */
    public int lastState = 0;
    /**
     * Set to the panel key code (only ever 1) when key 1 goes down, and reset to 0 on release;
     * tickTask turns the screen off only while it is still 1.
     */
    public int currentState = 255;
    /**
     * Pairs of {code from frame 17, key passed to HandlerAnalysis.keyEvent}, searched from the
     * start and first match wins, so {4, 13} wins over {40, 13} only for code 4. Example: wheel
     * code 8 gives key 32. Codes 4, 5 and 6 are handled by their own branches before this table is
     * used.
     */
    public int[][] wheelKeyMap = {{1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 4}, {6, 3}, {7, -1}, {8, 32}, {9, 33}, {10, 18}, {11, 2},
            {12, 25}, {13, 34}, {14, 35}, {15, 29}, {23, 1}, {27, 26}, {40, 13}, {45, 54}, {48, 58}, {49, 5}, {55, 55},
            {98, 16}, {101, 11}};
    /**
     * Pairs of {code from frame 33, key passed to HandlerAnalysis.keyEvent}, searched linearly.
     * Example: panel code 17 gives key 11. Code 1 is in the table but goes through the long-press
     * logic instead of its mapped key.
     */
    public int[][] panelKeyMap = {{1, 0}, {2, 3}, {3, 4}, {5, 38}, {6, 6}, {9, 12}, {10, 40}, {11, 41}, {12, 42}, {13, 43},
            {14, 44}, {15, 45}, {16, 16}, {17, 11}, {18, 1}, {19, 56}, {23, 34}, {24, 35}, {25, 32}, {26, 33}, {31, 53},
            {32, 1}, {33, 1}, {36, 54}, {40, 18}, {42, 29}, {44, 2}, {45, 24}, {46, 39}, {48, 46}, {49, 47}, {50, 48},
            {51, 49}, {52, 50}, {53, 51}, {54, 2}, {55, 24}, {56, 18}, {57, 54}, {58, 22}, {59, 54}, {60, 31}, {61, 30},
            {62, 39}, {63, 55}, {64, 25}};
    public int pendingCount = 0;
    public int pendingLevel = 0;
    /**
     * Byte offset+13 of frame 49, kept so frame 104 can recompute brightness after it changes
     * displayMode.
     */
    public int lastMode = 0;
    /**
     * Bit 4 of byte offset+3 of frame 104 (0 or 1); it selects which formula setBrightness uses.
     */
    public int displayMode = 1;
    /**
     * Sends the ID3 title as text type -110; when the app id is 9, a second frame with no
     * characters follows straight after.
     */
    public Runnable titleSender = new Runnable() {
        @Override
        public void run() {
            sendTextBytes((byte) -110, DataMain.sId3Title);
            if (DataMain.sAppId == 9) {
                sendTextBytes((byte) -110, "");
            }
        }
    };
    /**
     * Only app id 8 sends the real artist; every other app sends a single space under the same
     * text type.
     */
    public Runnable artistSender = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sAppId == 8) {
                sendTextBytes((byte) -109, DataMain.sId3Artist);
            } else {
                sendTextBytes((byte) -109, " ");
            }
        }
    };
    /**
     * Same rule as artistSender, for the album under text type -106.
     */
    public Runnable albumSender = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sAppId == 8) {
                sendTextBytes((byte) -106, DataMain.sId3Album);
            } else {
                sendTextBytes((byte) -106, " ");
            }
        }
    };
    /**
     * Phone number last passed to sendDisplayText, or "" when there is none; textUpdater compares
     * against it to skip unchanged numbers.
     */
    public String displayText = "";
    /**
     * Sends the phone number only when it differs from the last one sent. A null number resets
     * displayText to "" without sending, so the next real number counts as a change.
     */
    public Runnable textUpdater = new Runnable() {
        @Override
        public void run() {
            boolean hasUpdate = false;
            // equals(null) is false, so a null number always enters this branch and is caught by
            // the null check below.
            if (!displayText.equals(DataBt.sPhoneNumber)) {
                displayText = DataBt.sPhoneNumber;
                if (displayText != null) {
                    hasUpdate = true;
                } else {
                    displayText = "";
                }
            }
            if (hasUpdate) {
                sendDisplayText(displayText);
            }
        }
    };
    /**
     * Resends the current number with no duplicate check, so a phone-state change refreshes the
     * state byte that sendDisplayText puts in the frame even when the number is unchanged.
     */
    public Runnable textSyncSender = new Runnable() {
        @Override
        public void run() {
            sendDisplayText(DataBt.sPhoneNumber);
        }
    };
    /**
     * Writes the local time to the adapter: hour, minute, a 24-hour flag, then year, month and
     * day.
     */
    public Runnable timeSender = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // 1 when the system clock uses 24-hour format, otherwise 0.
            byte f24H = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);
            // The year goes out as its offset from 2000 in one byte.
            byte year = (byte) (time.year - 2000);
            // Time.month counts from 0, so 1 is added: January (0) is sent as 1.
            byte month = (byte) (time.month + 1);
            byte day = (byte) time.monthDay;
            ToolkitDev.writeMcu(227, 10, -53, 0, (byte) time.hour, (byte) time.minute, 0, 0, f24H, year, month, day, 0);
        }
    };
    /**
     * Countdown shared by retryStarter and retryTask; set to 5 both when a run starts and when it
     * ends.
     */
    public int retryCount = 0;
    /**
     * Runs on every NE_MCU_ON notification: it clears the pending counters and puts retryTask on
     * the 1-second tick with a count of 5.
     */
    public Runnable retryStarter = new Runnable() {
        @Override
        public void run() {
            pendingCount = 0;
            pendingLevel = 0;
            HandlerAnalysis.add1STick(retryTask);
            retryCount = 5;
        }
    };
    // Sends the car model to the MCU a limited number of times
    public Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            // Pre-decrement: counts 5→4, 4→3, 3→2 and 2→1 send frames, and the tick that reaches 0
            // removes the task, so each start yields four rounds of sends.
            if (--retryCount > 0) {
                // The frame sent depends on CanBusState.lastSource. A value not listed falls to
                // default and sends nothing, but the countdown still runs and the task still
                // removes itself.
                switch (CanBusState.lastSource) {
                    case 2687420:
                        ToolkitDev.writeMcu(227, 2, 36, 80, 3);
                        break;
                    case 4981179:
                        ToolkitDev.writeMcu(227, 2, 36, 37, 3);
                        break;
                    case 5046715:
                    case 5177787:
                        ToolkitDev.writeMcu(227, 2, 36, 38, 3);
                        break;
                    case 5112251:
                        ToolkitDev.writeMcu(227, 2, 36, 39, 3);
                        break;
                    case 6685115:
                        ToolkitDev.writeMcu(227, 2, 36, 41, 3);
                        break;
                    case 6750651:
                        ToolkitDev.writeMcu(227, 2, 36, 42, 3);
                        break;
                    case 7274940:
                        ToolkitDev.writeMcu(227, 2, 36, 69, 3);
                        break;
                    case 7340476:
                        ToolkitDev.writeMcu(227, 2, 36, 70, 3);
                        break;
                    case 7406012:
                        ToolkitDev.writeMcu(227, 2, 36, 71, 3);
                        break;
                    case 7733692:
                        ToolkitDev.writeMcu(227, 2, 36, 64, 3);
                        break;
                    case 7799228:
                        ToolkitDev.writeMcu(227, 2, 36, 65, 3);
                        break;
                    case 7864764:
                        ToolkitDev.writeMcu(227, 2, 36, 66, 3);
                        break;
                    case 7930300:
                        ToolkitDev.writeMcu(227, 2, 36, 67, 3);
                        break;
                    case 7995836:
                        ToolkitDev.writeMcu(227, 2, 36, 69, 3);
                        break;
                    case 8061372:
                        ToolkitDev.writeMcu(227, 2, 36, 70, 3);
                        break;
                    case 8126908:
                        ToolkitDev.writeMcu(227, 2, 36, 71, 3);
                        break;
                    case 8192444:
                        ToolkitDev.writeMcu(227, 2, 36, 68, 3);
                        break;
                    case 8257980:
                        ToolkitDev.writeMcu(227, 2, 36, 11, 3);
                        break;
                    case 8323516:
                        ToolkitDev.writeMcu(227, 2, 36, 69, 3);
                        break;
                    case 8389052:
                        ToolkitDev.writeMcu(227, 2, 36, 70, 3);
                        break;
                    case 8454588:
                        ToolkitDev.writeMcu(227, 2, 36, 71, 3);
                        break;
                    case 8520124:
                        ToolkitDev.writeMcu(227, 2, 36, 72, 3);
                        break;
                    case 8585660:
                        ToolkitDev.writeMcu(227, 2, 36, 69, 3);
                        break;
                    case 8651196:
                        ToolkitDev.writeMcu(227, 2, 36, 70, 3);
                        break;
                    case 8716732:
                        ToolkitDev.writeMcu(227, 2, 36, 71, 3);
                        break;
                    case 8782268:
                        ToolkitDev.writeMcu(227, 2, 36, 45, 3);
                        break;
                    case 8847804:
                        ToolkitDev.writeMcu(227, 2, 36, 46, 3);
                        break;
                    case 8913340:
                        ToolkitDev.writeMcu(227, 2, 36, 49, 3);
                        break;
                    case 8978876:
                        ToolkitDev.writeMcu(227, 2, 36, 22, 3);
                        break;
                    case 9044412:
                        ToolkitDev.writeMcu(227, 2, 36, 44, 3);
                        break;
                    case 9109948:
                        ToolkitDev.writeMcu(227, 2, 36, 62, 3);
                        break;
                    case 9175484:
                        ToolkitDev.writeMcu(227, 2, 36, 33, 3);
                        break;
                    case 9241020:
                        ToolkitDev.writeMcu(227, 2, 36, 69, 3);
                        break;
                    case 9306556:
                        ToolkitDev.writeMcu(227, 2, 36, 70, 3);
                        break;
                    case 9372092:
                        ToolkitDev.writeMcu(227, 2, 36, 71, 3);
                        break;
                    case 9437628:
                        ToolkitDev.writeMcu(227, 2, 36, 69, 3);
                        break;
                    case 9503164:
                        ToolkitDev.writeMcu(227, 2, 36, 70, 3);
                        break;
                    case 9568700:
                        ToolkitDev.writeMcu(227, 2, 36, 71, 3);
                        break;
                    case 9634236:
                        ToolkitDev.writeMcu(227, 2, 36, 69, 3);
                        break;
                    case 9699772:
                        ToolkitDev.writeMcu(227, 2, 36, 70, 3);
                        break;
                    case 9765308:
                        ToolkitDev.writeMcu(227, 2, 36, 71, 3);
                        break;
                    case 9896380:
                        ToolkitDev.writeMcu(227, 2, 36, 69, 3);
                        break;
                    case 9961916:
                        ToolkitDev.writeMcu(227, 2, 36, 70, 3);
                        break;
                    case 10027452:
                        ToolkitDev.writeMcu(227, 2, 36, 71, 3);
                        break;
                    case 10092988:
                        ToolkitDev.writeMcu(227, 2, 36, 40, 3);
                        break;
                    case 10158524:
                        ToolkitDev.writeMcu(227, 2, 36, 43, 3);
                        break;
                    case 15401403:
                        ToolkitDev.writeMcu(227, 2, 36, 47, 3);
                        // These four sources also send a second frame under command 42; every
                        // other case sends a single frame.
                        ToolkitDev.writeMcu(227, 2, 42, 5, 1);
                        break;
                    case 15466939:
                        ToolkitDev.writeMcu(227, 2, 36, 48, 3);
                        ToolkitDev.writeMcu(227, 2, 42, 5, 1);
                        break;
                    case 15729083:
                        ToolkitDev.writeMcu(227, 2, 36, 50, 3);
                        ToolkitDev.writeMcu(227, 2, 42, 6, 1);
                        break;
                    case 15794619:
                        ToolkitDev.writeMcu(227, 2, 36, 51, 3);
                        ToolkitDev.writeMcu(227, 2, 42, 6, 1);
                        break;
                    case 15860155:
                        ToolkitDev.writeMcu(227, 2, 36, 52, 3);
                        break;
                    case 15925691:
                        ToolkitDev.writeMcu(227, 2, 36, 53, 3);
                        break;
                    case 15991227:
                        ToolkitDev.writeMcu(227, 2, 36, 54, 3);
                        break;
                    case 16056763:
                        ToolkitDev.writeMcu(227, 2, 36, 55, 3);
                        break;
                    case 16122299:
                        ToolkitDev.writeMcu(227, 2, 36, 56, 3);
                        break;
                    case 16187835:
                        ToolkitDev.writeMcu(227, 2, 36, 57, 3);
                        break;
                    case 16253371:
                        ToolkitDev.writeMcu(227, 2, 36, 58, 3);
                        break;
                    case 16318907:
                        ToolkitDev.writeMcu(227, 2, 36, 59, 3);
                        break;
                    case 16384443:
                        ToolkitDev.writeMcu(227, 2, 36, 60, 3);
                        break;
                    default:
                        break;
                }
            } else {
                // Removing the task and restoring 5 lets a later NE_MCU_ON begin the same
                // four-round run again.
                HandlerAnalysis.remove1STick(retryTask);
                retryCount = 5;
            }
        }
    };
    public float heading = 0.0f;
    /**
     * Last direction sector sent; starting at 255 means the first fix with enough satellites
     * always sends.
     */
    public int lastDirection = 255;
    public int direction = 255;
    /**
     * Turns the GPS angle into eight 45-degree sectors centred on multiples of 45 degrees: north
     * (0 or 360) gives 7, 45 gives 8, 90 gives 1, 180 gives 3 and 270 gives 5. Example: 100
     * degrees falls in 67.5..112.5 and gives 1. Exact boundaries such as 22.5 or 67.5 go to the
     * sector with inclusive bounds (7 and 1 here). Angles outside 0..360 reach the final else and
     * give 3.
     */
    public Runnable headingUpdater = new Runnable() {
        @Override
        public void run() {
            heading = DataMain.sGpsAngle;
            if (heading <= 22.5f && heading >= 0.0f || heading >= 337.5f && heading <= 360.0f) {
                direction = 7;
            } else if (heading > 22.5f && heading < 67.5f) {
                direction = 8;
            } else if (heading >= 67.5f && heading <= 112.5f) {
                direction = 1;
            } else if (heading > 112.5f && heading < 157.5f) {
                direction = 2;
            } else if (heading >= 157.5f && heading <= 202.5f) {
                direction = 3;
            } else if (heading > 202.5f && heading < 247.5f) {
                direction = 4;
            } else if (heading >= 247.5f && heading <= 292.5f) {
                direction = 5;
            } else if (heading > 292.5f && heading < 337.5f) {
                direction = 6;
            } else {
                direction = 3;
            }
            // A change is sent only with more than 5 satellites. lastDirection is not updated
            // otherwise, so a change seen during poor reception is sent as soon as the satellite
            // count rises.
            if (direction != lastDirection && DataMain.sGpsStarNo > 5) {
                // Fixed-length frame in which direction is the only field that is not zero.
                ToolkitDev.writeMcu(227, 19, 228, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, direction, 0, 0, 0, 0, 0, 0, 0);
                lastDirection = direction;
            }
        }
    };
    /**
     * Last DataMain.sVaAudioOccupeid value seen; the updater acts only when it changes.
     */
    public int lastAudioOccupied = 0;
    /**
     * Slot 111 value captured when audio becomes occupied (1) and written back when it returns to
     * 0; it starts at 0, so a 0 that arrives first writes 0.
     */
    public int audioSavedValue = 0;
    public boolean isRunning = false;
    /**
     * Each change is recorded whatever the app is, but frames go out only while the app id is 11
     * or 13. A change that happens under another app is not replayed when the app switches back.
     */
    public Runnable audioOccupiedUpdater = new Runnable() {
        @Override
        public void run() {
            ObjApp.getMsgView().log(LogType.CANBUS, "sVaAudioOccupeid =  " + DataMain.sVaAudioOccupeid);
            int audioOccupied = DataMain.sVaAudioOccupeid;
            if (lastAudioOccupied != audioOccupied) {
                lastAudioOccupied = audioOccupied;
                int appId = DataMain.sAppId;
                if (appId == 11 || appId == 13) {
                    switch (DataMain.sVaAudioOccupeid) {
                        case 0:
                            ToolkitDev.writeMcu(227, 2, 173, 1, audioSavedValue);
                            break;
                        case 1:
                            // The current value is saved before 0 is written, so the later case 0
                            // can restore it.
                            audioSavedValue = CanBusState.slotValues[111];
                            ToolkitDev.writeMcu(227, 2, 173, 1, 0);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    };
    public Runnable screenUpdater = new Runnable() {
        @Override
        public void run() {
            sendScreenFrame();
        }
    };
    /**
     * Number of 100 ms ticks since panel key 1 went down; 20 ticks is about two seconds. Frame 33
     * resets it on release.
     */
    public byte tickCount = 0;
    // Counts how long the panel key 1 is held; a long press turns the screen off
    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            // The check is equality, so the screen-off can fire only once per hold. The screen
            // must still be on: if it is already off, the tick is not removed and keeps counting
            // until the key is released.
            if (++tickCount == 20 && currentState == 1 && DataMain.sScreenOn != 0) {
                HandlerMain.screenOn(0);
                HandlerAnalysis.remove100msTick(tickTask);
            }
        }
    };

    /**
     * Builds a 16-byte status line for the current source and sends it prefixed with 227. Digits
     * are ASCII (48 is '0', 32 a space, 46 '.'), and every position not written stays a space.
     * j[0] and j[1] are fixed header values, j[2] the source code and j[3] the mute flag. Then
     * come per-source fields: radio band and frequency, call time, DVD track and time, or media
     * track and count. Values above 127, such as 145, become negative when cast to byte for
     * sending.
     */
    public static void sendScreenFrame() {
        int i;
        int[] j = new int[16];
        for (i = 0; i < 16; i++) {
            j[i] = 32;
        }
        j[0] = 14;
        j[1] = 145;
        j[2] = getSourceCode();
        if (DataSound.sMuteSrc == 1) {
            // 2 marks the source as muted, 0 as not muted.
            j[3] = 2;
        } else {
            j[3] = 0;
        }
        switch (DataMain.sAppId) {
            case 1: {
                int band = DataRadio.sBand;
                // Bands other than 65536..65538 (the same set getSourceCode maps to 4 or 5) print
                // "10 " and the frequency as whole digits. Example: sFreq 1530 gives
                // '1','5','3','0'; sFreq 999 has no thousands digit and gives '9','9','9'.
                if (band - 65536 != 0 && 1 != band - 65536 && 2 != band - 65536) {
                    j[4] = 49;
                    j[5] = 48;
                    j[6] = 32;
                    i = DataRadio.sFreq;
                    if (i / 1000 == 0) {
                        j[7] = i / 100 + 48;
                        j[8] = i % 100 / 10 + 48;
                        j[9] = i % 10 + 48;
                    } else {
                        j[7] = i / 1000 + 48;
                        j[8] = i % 1000 / 100 + 48;
                        j[9] = i % 100 / 10 + 48;
                        j[10] = i % 10 + 48;
                    }
                } else {
                    // Bands 65536..65538 print "01 " and the frequency with a decimal point after
                    // the third digit; the last digit is dropped. Example: 8750 gives '
                    // ','8','7','.','5' and 10170 gives '1','0','1','.','7'.
                    j[4] = 48;
                    j[5] = 49;
                    j[6] = 32;
                    i = DataRadio.sFreq;
                    j[7] = i / 10000 != 0 ? i / 10000 + 48 : 32;
                    j[8] = i % 10000 / 1000 + 48;
                    j[9] = i % 1000 / 100 + 48;
                    j[10] = 46;
                    j[11] = i % 100 / 10 + 48;
                }
                break;
            }
            case 2:
                // Only phone state 5 shows the talk time, as four digits mm ss in j[8..11] with no
                // separator. Example: 125000 ms is 125 s, which gives "02" and "05".
                if (DataBt.sPhoneState == 5) {
                    i = DataBt.sTalkTime / 1000;
                    int minutes = i / 60;
                    j[8] = minutes / 10 + 48;
                    j[9] = minutes % 10 + 48;
                    int seconds = (byte) (i % 60);
                    j[10] = seconds / 10 + 48;
                    j[11] = seconds % 10 + 48;
                }
                break;
            case 4:
                // DVD shows 'T', a four-digit track, then minutes and seconds, only while a track
                // count exists. Example: track 12 at 754 s gives "T0012 12 34". Minutes wrap at 60
                // because of the % 60.
                if (DataDvd.sTotalTrack != 0) {
                    j[4] = 84;
                    i = DataDvd.sPlayTrack % 10000;
                    j[5] = i / 1000 + 48;
                    int digitSeven = i % 100 / 10;
                    int digitSix = i % 1000 / 100;
                    j[6] = digitSix + 48;
                    j[7] = digitSeven + 48;
                    j[8] = i % 10 + 48;
                    int playTime = DataDvd.sPlayTime;
                    int minutes = playTime / 60 % 60;
                    j[9] = 32;
                    j[10] = minutes / 10 + 48;
                    j[11] = minutes % 10 + 48;
                    j[12] = 32;
                    int seconds = playTime % 60;
                    j[13] = seconds / 10 + 48;
                    j[14] = seconds % 10 + 48;
                }
                break;
            case 8:
            case 9:
                // Both ternaries yield 48 for a zero digit, the same as the digit + 48. Track and
                // track count each print as three digits; example: track 7 of 123 gives "007" in
                // j[4..6] and "123" in j[13..15].
                if (DataMain.sTrackCnt != 0) {
                    i = DataMain.sTrack % 1000;
                    j[4] = i / 100 == 0 ? 48 : i / 100 + 48;
                    j[5] = i % 100 / 10 == 0 ? 48 : i % 100 / 10 + 48;
                    j[6] = i % 10 == 0 ? 48 : i % 10 + 48;
                    i = DataMain.sTrackCnt % 1000;
                    j[13] = i / 100 == 0 ? 48 : i / 100 + 48;
                    j[14] = i % 100 / 10 == 0 ? 48 : i % 100 / 10 + 48;
                    j[15] = i % 10 == 0 ? 48 : i % 10 + 48;
                }
                break;
            default:
                break;
        }
        // Element 0 is the 227 prefix and the 16 status bytes follow in order, each narrowed to a
        // signed byte.
        int[] send_mcu_data_list = new int[17];
        send_mcu_data_list[0] = 227;
        for (int i1 = 0; i1 < 16; i1++) {
            send_mcu_data_list[i1 + 1] = (byte) j[i1];
        }
        ToolkitDev.writeMcu(send_mcu_data_list);
    }

    /**
     * Maps the current app id to the source byte placed in j[2] of the status frame. For radio the
     * band chooses: 65536 gives 1, 65537 or 65538 give 2, 0 gives 4 and 1 gives 5. For DVD the
     * disc type chooses 7, 14 or 13. An unlisted app id, band or disc type falls through to 0.
     */
    public static byte getSourceCode() {
        switch (DataMain.sAppId) {
            case 0:
                return 9;
            case 1: {
                int band = DataRadio.sBand;
                if (band - 65536 == 0) {
                    return 1;
                }
                if (1 == band - 65536 || 2 == band - 65536) {
                    return 2;
                }
                if (band == 0) {
                    return 4;
                }
                if (band == 1) {
                    return 5;
                }
                break;
            }
            case 2:
                return 10;
            case 3:
                return -123;
            case 4:
                switch (DataDvd.sDiscType) {
                    case 1:
                        return 7;
                    case 2:
                        return 14;
                    case 3:
                        return 13;
                    default:
                        break;
                }
                break;
            case 5:
                return 12;
            case 6:
                return 8;
            case 7:
                return 11;
            case 8:
            case 10:
                return 13;
            case 11:
                return -3;
            case 12:
                return -2;
            case 13:
                return -4;
            default:
                break;
        }
        return 0;
    }

    /**
     * Needs at least two values: values[0] picks the switch and values[1] its setting. Each
     * accepted pair becomes one sendToggle pulse. Example: {39, -2} sends toggle 12, and {38, 0}
     * sends nothing. Any other values[0], including 68, which commandIds lists, is ignored.
     */
    @Override
    public void onSwitchCommand(int[] values) {
        if (values != null && values.length >= 2) {
            switch (values[0]) {
                case 33:
                    sendToggle(1);
                    return;
                case 34:
                    sendToggle(2);
                    return;
                case 35:
                    sendToggle(4);
                    return;
                case 36:
                    sendToggle(5);
                    return;
                case 37:
                    sendToggle(6);
                    return;
                case 38:
                    if (values[1] != 0) {
                        sendToggle(7);
                        return;
                    }
                    return;
                case 39:
                    if (values[1] == -1) {
                        sendToggle(11);
                        return;
                    } else if (values[1] == -2) {
                        sendToggle(12);
                        return;
                    } else {
                        return;
                    }
                case 41:
                    if (values[1] == 1) {
                        sendToggle(13);
                        return;
                    } else if (values[1] == 0) {
                        sendToggle(14);
                        return;
                    } else {
                        return;
                    }
                case 42:
                    if (values[1] == 1) {
                        sendToggle(15);
                        return;
                    } else if (values[1] == 0) {
                        sendToggle(16);
                        return;
                    } else {
                        return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Fills the module settings and registers the listeners and queued jobs. Every registration
     * here has a matching removal in onRelease.
     */
    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.enabled = 1;
        this.settings.active = 1;
        this.settings.visible = 1;
        this.settings.autoStart = 1;
        this.settings.landscape = 1;
        int orientation = App.getInstance().getResources().getConfiguration().orientation;
        // Configuration.ORIENTATION_PORTRAIT is 1, so a portrait device clears the landscape flag.
        if (orientation == 1) {
            this.settings.landscape = 0;
        }
        // This source value also forces landscape off, whatever the orientation. The wheel-key
        // branch for code 4 tests the same value.
        if (CanBusState.lastSource == 2687420) {
            this.settings.landscape = 0;
        }
        EventMain.NE_MCU_ON.addNotify(this.retryStarter, 1);
        CanbusFactory.addToQueueJ(this.screenUpdater);
        EventBt.NE_PHONE_NUMBER.addNotify(this.textUpdater, 1);
        EventBt.NE_PHONE_STATE.addNotify(this.textSyncSender, 1);
        EventBt.NE_PHONE_STATE.addNotify(this.textUpdater, 1);
        EventMain.NE_ID3_TITLE.addNotify(this.titleSender, 1);
        EventMain.NE_ID3_ALBUM.addNotify(this.albumSender, 1);
        // An app change resends title, album and artist, so the text types follow the rules each
        // sender applies for app ids 8 and 9.
        EventMain.NE_APP_ID.addNotify(this.artistSender, 1);
        EventMain.NE_APP_ID.addNotify(this.titleSender, 1);
        EventMain.NE_APP_ID.addNotify(this.albumSender, 1);
        // Band and frequency changes rebuild the whole status frame through sendScreenFrame.
        EventRadio.NE_RADIO_BAND.addNotify(this.screenUpdater, 1);
        EventRadio.NE_RADIO_FREQ.addNotify(this.screenUpdater, 1);
        EventMain.NE_AUDIO_OCCUPEID.addNotify(this.audioOccupiedUpdater, 1);
        CanbusFactory.addToQueueJ(this.timeSender);
        EventUtil.NE_GPS_ANGLE.addNotify(this.headingUpdater, 1);
        // These ids match the cases onSwitchCommand handles, plus 68, which that switch ignores.
        this.settings.commandIds = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 68};
    }

    /**
     * Turns a numbered command into a fixed adapter frame prefixed with 227. The caller must
     * supply enough values for the id; none of these cases checks the length first.
     */
    @Override
    public void cmd(int id, int[] values, float[] values2, String[] values3) {
        switch (id) {
            case 0:
                // Id 0 forwards raw fields: four values when values[4] is 0, otherwise six, so
                // values needs at least five entries and six when values[4] is not 0.
                if (values[4] == 0) {
                    ToolkitDev.writeMcu(227, values[0], values[1], values[2], values[3]);
                    return;
                } else {
                    ToolkitDev.writeMcu(227, values[0], values[1], values[2], values[3], values[4], values[5]);
                    return;
                }
            case 1:
                ToolkitDev.writeMcu(227, 2, 61, values[0], values[1]);
                return;
            case 2:
                ToolkitDev.writeMcu(227, 2, 175, values[0], values[1]);
                return;
            case 3:
                ToolkitDev.writeMcu(227, 2, 173, values[0], values[1]);
                return;
            case 4:
                // The unit mode is applied locally only when the CAN bus is enabled, but parameter
                // 108 is always reported. register also reports 108 from DataMain.unitMode.
                if (CanBusState.isEnabled()) {
                    SystemControl.setUnitMode(values[0]);
                }
                CanbusFactory.sendParam(108, values[0]);
                return;
            case 5:
                ToolkitDev.writeMcu(227, 4, 111, values[0], values[1], values[2], values[3]);
                return;
            case 6:
                ToolkitDev.writeMcu(227, 4, 241, values[0], values[1], values[2], 0);
                return;
            case 7:
                ToolkitDev.writeMcu(227, 2, 154, 1, values[0]);
                return;
            case 1005:
                ObjApp.getMsgView().log(LogType.CANBUS, "FinalCanbus.C_CAMERA_MODE = " + values[0]);
                if (values.length > 0) {
                    switch (values[0]) {
                        case 0:
                            // Camera mode 0 writes sub-item 8 and camera mode 2 writes sub-item 9.
                            // The last value is 0 when slotValues[1013] already equals the
                            // requested mode and 1 otherwise. Frame -24 reports parameter 1013 as
                            // 0, 2 or -1.
                            ToolkitDev.writeMcu(227, 2, -14, 8, CanBusState.slotValues[1013] == 0 ? 0 : 1);
                            return;
                        case 2:
                            ToolkitDev.writeMcu(227, 2, -14, 9, CanBusState.slotValues[1013] == 2 ? 0 : 1);
                            return;
                        default:
                            return;
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * brr[offset + 1] is the frame type, and payload bytes start at offset + 2; the -91 branch
     * also reads brr[offset] as a byte count. The guard only ensures the type byte exists, so each
     * case relies on the frame being long enough for the fixed positions it reads.
     */
    @Override
    public void parseFrame(byte[] brr, int offset, int length) {
        if (brr == null || offset < 0 || offset + 1 >= brr.length) {
            return;
        }
        // The type is a signed byte, so cases such as -124 match type 0x84 on the wire.
        switch (brr[offset + 1]) {
            case -124:
                CanbusFactory.sendParam(147, brr[offset + 2] & 0xff);
                // 16-bit little-endian value, high byte at offset+4 and low byte at offset+3.
                // Example: 0x34 then 0x12 gives 0x1234 = 4660.
                CanbusFactory.sendParam(122, brr[offset + 4] << 8 & 0xff00 | brr[offset + 3] & 0xff);
                // Only the low three bits of byte offset+6 are reported.
                CanbusFactory.sendParam(142, brr[offset + 6] & 7);
                return;
            // One byte goes to parameter 121, then seventeen little-endian words from offset+3 to
            // offset+36 go to parameters 123..139. A last word from offset+37 and offset+38 goes
            // to parameter 140, wrapped in an int array.
            case -120:
                CanbusFactory.sendParam(121, brr[offset + 2] & 0xff);
                CanbusFactory.sendParam(123, brr[offset + 4] << 8 & 0xff00 | brr[offset + 3] & 0xff);
                CanbusFactory.sendParam(124, brr[offset + 6] << 8 & 0xff00 | brr[offset + 5] & 0xff);
                CanbusFactory.sendParam(125, brr[offset + 8] << 8 & 0xff00 | brr[offset + 7] & 0xff);
                CanbusFactory.sendParam(126, brr[offset + 10] << 8 & 0xff00 | brr[offset + 9] & 0xff);
                CanbusFactory.sendParam(127, brr[offset + 12] << 8 & 0xff00 | brr[offset + 11] & 0xff);
                CanbusFactory.sendParam(128, brr[offset + 14] << 8 & 0xff00 | brr[offset + 13] & 0xff);
                CanbusFactory.sendParam(129, brr[offset + 16] << 8 & 0xff00 | brr[offset + 15] & 0xff);
                CanbusFactory.sendParam(130, brr[offset + 18] << 8 & 0xff00 | brr[offset + 17] & 0xff);
                CanbusFactory.sendParam(131, brr[offset + 20] << 8 & 0xff00 | brr[offset + 19] & 0xff);
                CanbusFactory.sendParam(132, brr[offset + 22] << 8 & 0xff00 | brr[offset + 21] & 0xff);
                CanbusFactory.sendParam(133, brr[offset + 24] << 8 & 0xff00 | brr[offset + 23] & 0xff);
                CanbusFactory.sendParam(134, brr[offset + 26] << 8 & 0xff00 | brr[offset + 25] & 0xff);
                CanbusFactory.sendParam(135, brr[offset + 28] << 8 & 0xff00 | brr[offset + 27] & 0xff);
                CanbusFactory.sendParam(136, brr[offset + 30] << 8 & 0xff00 | brr[offset + 29] & 0xff);
                CanbusFactory.sendParam(137, brr[offset + 32] << 8 & 0xff00 | brr[offset + 31] & 0xff);
                CanbusFactory.sendParam(138, brr[offset + 34] << 8 & 0xff00 | brr[offset + 33] & 0xff);
                CanbusFactory.sendParam(139, brr[offset + 36] << 8 & 0xff00 | brr[offset + 35] & 0xff);
                CanbusFactory.sendParam(140, new int[]{brr[offset + 37] & 0xff | brr[offset + 38] << 8 & 0xff00});
                return;
            case -91: {
                String textF1;
                // Text length is brr[offset] - 1 bytes, capped at what remains after offset+3.
                // Example: brr[offset] = 7 gives 6 bytes. "unicode" is a Java alias of UTF-16, so
                // those 6 bytes decode to three characters, big-endian unless a byte-order mark
                // says otherwise.
                int textLength = Math.min(brr[offset] - 1, brr.length - (offset + 3));
                if (brr[offset] > 2 && textLength > 0) {
                    textF1 = new String(brr, offset + 3, textLength, Charset.forName("unicode"));
                } else {
                    textF1 = "";
                }
                // Text type 1 goes to string parameter 156 and type 2 to 157; any other type drops
                // the text.
                byte textType = brr[offset + 2];
                if (textType == 1) {
                    CanbusFactory.sendStringParam(156, textF1);
                } else if (textType == 2) {
                    CanbusFactory.sendStringParam(157, textF1);
                }
            }
                // falls through: this frame also updates parameter 104
            case -108:
                // For frame -91 this reports the text type byte itself, since both frames read
                // offset+2.
                CanbusFactory.sendParam(104, brr[offset + 2] & 0xff);
                return;
            // Reports a nibble, two single bits and four 16-bit values. Unlike frames -124 and
            // -120, these values are big-endian, high byte first. Example: 0x01 then 0x2C gives
            // 300.
            case -82: {
                byte byte5 = brr[offset + 5];
                byte byte6 = brr[offset + 6];
                byte byte7 = brr[offset + 7];
                byte byte8 = brr[offset + 8];
                byte byte9 = brr[offset + 9];
                byte byte10 = brr[offset + 10];
                byte byte11 = brr[offset + 11];
                byte byte12 = brr[offset + 12];
                byte byte13 = brr[offset + 13];
                byte byte14 = brr[offset + 14];
                CanbusFactory.sendParam(149, byte5 >> 0 & 0xf);
                CanbusFactory.sendParam(150, byte6 >> 1 & 1);
                CanbusFactory.sendParam(151, byte6 >> 0 & 1);
                CanbusFactory.sendParam(155, byte7 << 8 & 0xff00 | byte8 & 0xff);
                CanbusFactory.sendParam(154, byte9 << 8 & 0xff00 | byte10 & 0xff);
                CanbusFactory.sendParam(153, byte11 << 8 & 0xff00 | byte12 & 0xff);
                CanbusFactory.sendParam(152, byte14 & 0xff | byte13 << 8 & 0xff00);
                return;
            }
            // Remote radio and media control: byte offset+2 selects the action and byte offset+3
            // carries its argument.
            case -32:
                switch (brr[offset + 2]) {
                    // Sub-values 1..5 become radio commands 27, 28, 30, 31 and 29; other values do
                    // nothing. If radio is not the current app, the radio page is opened and the
                    // command is not sent.
                    case 1: {
                        int command;
                        switch (brr[offset + 3]) {
                            case 1:
                                command = 27;
                                break;
                            case 2:
                                command = 28;
                                break;
                            case 3:
                                command = 30;
                                break;
                            case 4:
                                command = 31;
                                break;
                            case 5:
                                command = 29;
                                break;
                            default:
                                return;
                        }
                        if (DataMain.sAppId != 1) {
                            JumpPage.radio();
                            return;
                        }
                        HandlerRadio.update(28, command);
                        return;
                    }
                    case 2: {
                        // Frequency is two decimal halves: 87 and 50 give 8750.
                        int frequency = brr[offset + 3] * 100 + brr[offset + 4];
                        int band = DataRadio.sBand;
                        // Direct tuning applies only in bands 0 or 1; in any other band command 30
                        // is sent instead. Sub-command 3 does the same for bands 65536..65538,
                        // falling back to command 27.
                        if (band != 0 && band != 1) {
                            HandlerRadio.update(28, 30);
                            return;
                        }
                        HandlerRadio.update(28, 13, frequency);
                        return;
                    }
                    case 3: {
                        int frequency = brr[offset + 3] * 100 + brr[offset + 4];
                        int band = DataRadio.sBand;
                        if (band != 65536 && band != 65537 && band != 65538) {
                            HandlerRadio.update(28, 27);
                            return;
                        }
                        HandlerRadio.update(28, 13, frequency);
                        return;
                    }
                    case 4:
                        HandlerRadio.update(28, 7, brr[offset + 3]);
                        return;
                    case 5:
                        switch (brr[offset + 3]) {
                            case 1:
                                // Each action is a press (0) followed at once by a release (1),
                                // the same pairing the key maps use.
                                HandlerAnalysis.keyEvent(3, 0);
                                HandlerAnalysis.keyEvent(3, 1);
                                return;
                            case 2:
                                HandlerAnalysis.keyEvent(4, 0);
                                HandlerAnalysis.keyEvent(4, 1);
                                return;
                            default:
                                return;
                        }
                    case 6:
                        // Forwards the raw key byte to the current app.
                        ToolkitApp.sendCustomKey(DataMain.sAppId, brr[offset + 3]);
                        return;
                    case 7:
                        switch (brr[offset + 3]) {
                            case 1:
                                HandlerAnalysis.keyEvent(36, 0);
                                HandlerAnalysis.keyEvent(36, 1);
                                return;
                            case 2:
                                HandlerAnalysis.keyEvent(37, 0);
                                HandlerAnalysis.keyEvent(37, 1);
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            // Reports bit 0 of offset+4 and bits 3 and 2 of offset+2. The low two bits of offset+2
            // pick parameter 1013: 2 gives 0, 1 gives 2, and 0 or 3 give -1. The camera branch of
            // cmd compares against this value.
            case -24: {
                CanbusFactory.sendParam(107, brr[offset + 4] & 1);
                int index = offset + 2;
                CanbusFactory.sendParam(159, new int[]{brr[index] >> 3 & 1});
                CanbusFactory.sendParam(160, brr[index] >> 2 & 1);
                if ((brr[index] & 3) == 2) {
                    CanbusFactory.sendParam(1013, 0);
                    return;
                }
                if ((brr[index] & 3) == 1) {
                    CanbusFactory.sendParam(1013, 2);
                    return;
                }
                CanbusFactory.sendParam(1013, -1);
                return;
            }
            // Unpacks bit fields from bytes offset+2 to offset+12 into parameters and stores byte
            // offset+13 as lastMode. Brightness is recalculated at the end, so it always follows
            // the newest lastMode.
            case 49: {
                byte byte2 = brr[offset + 2];
                byte byte3 = brr[offset + 3];
                byte byte4 = brr[offset + 4];
                byte byte5 = brr[offset + 5];
                byte byte6 = brr[offset + 6];
                byte byte7 = brr[offset + 7];
                byte byte8 = brr[offset + 8];
                byte byte9 = brr[offset + 9];
                byte byte10 = brr[offset + 10];
                byte byte11 = brr[offset + 11];
                byte byte12 = brr[offset + 12];
                this.lastMode = brr[offset + 13] & 0xff;
                CanbusFactory.sendParam(10, byte2 >> 6 & 1);
                CanbusFactory.sendParam(14, byte2 >> 2 & 1);
                CanbusFactory.sendParam(53, byte3 >> 6 & 1);
                CanbusFactory.sendParam(66, byte3 >> 5 & 1);
                CanbusFactory.sendParam(12, byte3 >> 4 & 1);
                CanbusFactory.sendParam(13, byte3 >> 3 & 1);
                CanbusFactory.sendParam(17, byte3 >> 1 & 1);
                CanbusFactory.sendParam(11, byte3 >> 0 & 1);
                CanbusFactory.sendParam(16, byte4 >> 5 & 1);
                CanbusFactory.sendParam(65, byte4 >> 4 & 1);
                CanbusFactory.sendParam(30, byte4 >> 2 & 3);
                CanbusFactory.sendParam(29, byte4 >> 0 & 3);
                CanbusFactory.sendParam(31, byte5 >> 0 & 3);
                CanbusFactory.sendParam(32, byte5 >> 2 & 3);
                int mode = byte6 & 0xff;
                int param19;
                int param20;
                int param18;
                // Splits the mode byte into the three flags 19, 20 and 18
                switch (mode) {
                    case 2:
                    case 11:
                        param19 = 0;
                        param20 = 0;
                        param18 = 1;
                        break;
                    case 3:
                        param19 = 0;
                        param20 = 1;
                        param18 = 0;
                        break;
                    case 5:
                        param19 = 1;
                        param20 = 1;
                        param18 = 0;
                        break;
                    case 6:
                        param19 = 1;
                        param20 = 0;
                        param18 = 0;
                        break;
                    case 12:
                        param19 = 0;
                        param20 = 1;
                        param18 = 1;
                        break;
                    case 13:
                        param19 = 1;
                        param20 = 0;
                        param18 = 1;
                        break;
                    case 14:
                        param19 = 1;
                        param20 = 1;
                        param18 = 1;
                        break;
                    // Any mode value not listed clears all three flags.
                    default:
                        param19 = 0;
                        param20 = 0;
                        param18 = 0;
                        break;
                }
                CanbusFactory.sendParam(19, param19);
                CanbusFactory.sendParam(20, param20);
                CanbusFactory.sendParam(18, param18);
                // The raw mode byte is also reported unchanged as parameter 77.
                CanbusFactory.sendParam(77, mode);
                CanbusFactory.sendParam(21, byte7 & 0xff);
                CanbusFactory.sendParam(27, byte8 & 0xff);
                CanbusFactory.sendParam(28, byte9 & 0xff);
                CanbusFactory.sendParam(42, byte10 >> 6 & 1);
                CanbusFactory.sendParam(67, byte10 >> 7 & 1);
                CanbusFactory.sendParam(44, byte11 & 0xff);
                CanbusFactory.sendParam(40, 0xff & byte12);
                setBrightness(this.lastMode);
                return;
            }
            // Front sensors are converted and reported directly. Rear raw values are compared
            // against the cached copy in Type1Xp1Data and stored when any differ. If reverse is
            // not engaged (sHostBackcar 0), a change also shows the radar, sets four sensors and
            // schedules CONTROL_CAR_RADAR on the 1-second tick. The rear distances are reported on
            // every frame either way.
            case 65: {
                HandlerMain.radarFl(TypeWC2_Data.CarGetRadarDistance(brr[offset + 2] & 0xff));
                HandlerMain.radarFml(TypeWC2_Data.CarGetRadarDistance(brr[offset + 3] & 0xff));
                HandlerMain.radarFmr(TypeWC2_Data.CarGetRadarDistance(brr[offset + 4] & 0xff));
                HandlerMain.radarFr(TypeWC2_Data.CarGetRadarDistance(brr[offset + 5] & 0xff));
                int rearLeft = brr[offset + 6] & 0xff;
                int rearMidLeft = brr[offset + 7] & 0xff;
                int rearMidRight = brr[offset + 8] & 0xff;
                int rearRight = brr[offset + 9] & 0xff;
                if (Type1Xp1Data.RadarRl != rearLeft || Type1Xp1Data.RadarRml != rearMidLeft
                        || Type1Xp1Data.RadarRmr != rearMidRight || Type1Xp1Data.RadarRr != rearRight) {
                    Type1Xp1Data.RadarRl = rearLeft;
                    Type1Xp1Data.RadarRml = rearMidLeft;
                    Type1Xp1Data.RadarRmr = rearMidRight;
                    Type1Xp1Data.RadarRr = rearRight;
                    if (DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        Type1Xp1Data.radarnum = 4;
                        HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                    }
                }
                HandlerMain.radarRl(TypeWC2_Data.CarGetRadarDistance(brr[offset + 6] & 0xff));
                HandlerMain.radarRml(TypeWC2_Data.CarGetRadarDistance(brr[offset + 7] & 0xff));
                HandlerMain.radarRmr(TypeWC2_Data.CarGetRadarDistance(brr[offset + 8] & 0xff));
                HandlerMain.radarRr(TypeWC2_Data.CarGetRadarDistance(brr[offset + 9] & 0xff));
                return;
            }
            // Reports raw bytes from offsets 4, 5 and 11, single bits from offset+2, and nibble or
            // two-bit fields from offsets 7 to 10. The first value of each byte group is sent
            // wrapped in an int array.
            case 97: {
                CanbusFactory.sendParam(106, brr[offset + 4] & 0xff);
                CanbusFactory.sendParam(109, brr[offset + 5] & 0xff);
                CanbusFactory.sendParam(161, brr[offset + 11] & 0xff);
                int index2 = offset + 2;
                CanbusFactory.sendParam(162, new int[]{brr[index2] >> 5 & 1});
                CanbusFactory.sendParam(163, brr[index2] >> 4 & 1);
                CanbusFactory.sendParam(164, brr[index2] >> 1 & 1);
                CanbusFactory.sendParam(165, brr[index2] >> 0 & 1);
                int index7 = offset + 7;
                CanbusFactory.sendParam(166, new int[]{brr[index7] >> 4 & 0xf});
                CanbusFactory.sendParam(167, brr[index7] >> 0 & 0xf);
                int index8 = offset + 8;
                CanbusFactory.sendParam(168, new int[]{brr[index8] >> 4 & 0xf});
                CanbusFactory.sendParam(169, brr[index8] >> 2 & 3);
                CanbusFactory.sendParam(170, brr[index8] >> 0 & 3);
                int index9 = offset + 9;
                CanbusFactory.sendParam(171, new int[]{brr[index9] >> 4 & 0xf});
                CanbusFactory.sendParam(172, brr[index9] >> 0 & 0xf);
                int index10 = offset + 10;
                CanbusFactory.sendParam(173, new int[]{brr[index10] >> 4 & 0xf});
                CanbusFactory.sendParam(174, brr[index10] >> 2 & 3);
                CanbusFactory.sendParam(175, brr[index10] >> 0 & 3);
                return;
            }
            case -90: {
                byte byte2 = brr[offset + 2];
                byte byte3 = brr[offset + 3];
                byte byte4 = brr[offset + 4];
                byte byte5 = brr[offset + 5];
                byte byte6 = brr[offset + 6];
                byte byte7 = brr[offset + 7];
                byte byte8 = brr[offset + 8];
                // Only the low six bits of byte offset+2 count for parameter 111, the slot
                // audioOccupiedUpdater saves and restores.
                CanbusFactory.sendParam(111, byte2 & 0x3f);
                CanbusFactory.sendParam(112, byte3 & 0xff);
                CanbusFactory.sendParam(113, byte4 & 0xff);
                CanbusFactory.sendParam(114, byte5 & 0xff);
                CanbusFactory.sendParam(115, byte6 & 0xff);
                CanbusFactory.sendParam(116, byte7 & 0xff);
                CanbusFactory.sendParam(117, byte8 >> 1 & 3);
                CanbusFactory.sendParam(118, byte8 >> 0 & 1);
                return;
            }
            // A panel key press reports its code in offset+2 and a state in offset+3; a release
            // arrives as code 0. Keys other than 1 send a press event here and their release event
            // on the code-0 frame, using panelKeyIndex. Key 1 is timed instead: tickTask handles a
            // long press, and a short press is decided on release.
            case 33: {
                this.panelKeyCode = brr[offset + 2] & 0xff;
                byte keyState = brr[offset + 3];
                int j = 0;
                while (j < this.panelKeyMap.length) {
                    if (this.panelKeyCode != this.panelKeyMap[j][0]) {
                        j++;
                        continue;
                    }
                    // Code 0 is not in the table, so the loop runs to the end and panelKeyIndex is
                    // left untouched for the release branch.
                    if (this.panelKeyCode != 0) {
                        this.panelKeyIndex = j;
                    }
                    break;
                }
                if (this.panelKeyCode != 0) {
                    if (this.panelKeyCode != 1) {
                        // j equals the table length when the code was not found, so unknown keys
                        // send nothing; a zero state also sends nothing.
                        if ((keyState & 0xff) != 0 && j < this.panelKeyMap.length) {
                            HandlerAnalysis.keyEvent(this.panelKeyMap[j][1], 0);
                        }
                        return;
                    }
                    // Key 1 starts the long-press timer
                    if (this.lastState != keyState) {
                        this.lastState = keyState;
                        // Only the change to state 1 starts the timer; a repeated pressed frame
                        // matches lastState and is ignored.
                        if (keyState == 1) {
                            HandlerAnalysis.add100msTick(this.tickTask);
                            this.currentState = this.panelKeyCode;
                            return;
                        }
                    }
                    return;
                }
                // Key released
                if (this.currentState != 1) {
                    // The 255 check skips releases with no recorded press, for example a second
                    // code-0 frame.
                    if (this.panelKeyIndex < this.panelKeyMap.length && this.panelKeyIndex != 255) {
                        HandlerAnalysis.keyEvent(this.panelKeyMap[this.panelKeyIndex][1], 1);
                    }
                    this.panelKeyIndex = 255;
                } else if (this.tickCount < 20) {
                    if (DataMain.sScreenOn == 0) {
                        HandlerMain.screenOn(1);
                    } else {
                        HandlerAnalysis.keyEvent(12, 0);
                        HandlerAnalysis.keyEvent(12, 1);
                    }
                }
                // Resetting all three fields and removing the tick makes every release a clean
                // start, whichever branch ran.
                this.tickCount = 0;
                this.lastState = 0;
                this.currentState = 0;
                HandlerAnalysis.remove100msTick(this.tickTask);
                return;
            }
            // Knob 1 maps to keys 7 (positive steps) and 8 (negative); knob 2 maps to 31 and 30.
            // Each step sends one press, then a single release closes the burst. Example: knob 1
            // with steps -3 sends three presses of 8 and one release of 8. Zero steps send
            // nothing.
            case 34: {
                byte knob = brr[offset + 2];
                byte steps = brr[offset + 3];
                if (knob == 1) {
                    if (steps > 0) {
                        for (int i = 0; i < steps; i++) {
                            HandlerAnalysis.keyEvent(7, 0);
                        }
                        HandlerAnalysis.keyEvent(7, 1);
                        return;
                    }
                    if (steps < 0) {
                        for (int i = 0; i < 0 - steps; i++) {
                            HandlerAnalysis.keyEvent(8, 0);
                        }
                        HandlerAnalysis.keyEvent(8, 1);
                    }
                    return;
                }
                if (knob == 2) {
                    if (steps > 0) {
                        for (int i = 0; i < steps; i++) {
                            HandlerAnalysis.keyEvent(31, 0);
                        }
                        HandlerAnalysis.keyEvent(31, 1);
                        return;
                    }
                    if (steps < 0) {
                        for (int i = 0; i < 0 - steps; i++) {
                            HandlerAnalysis.keyEvent(30, 0);
                        }
                        HandlerAnalysis.keyEvent(30, 1);
                    }
                }
                return;
            }
            case 103:
                // Reports bit 2 of byte offset+3.
                CanbusFactory.sendParam(105, brr[offset + 3] >> 2 & 1);
                return;
            case 104:
                // The same bit becomes both parameter 37 and displayMode, and brightness is
                // recomputed with the stored lastMode so the change takes effect without waiting
                // for frame 49.
                CanbusFactory.sendParam(37, brr[offset + 3] >> 4 & 1);
                this.displayMode = brr[offset + 3] >> 4 & 1;
                setBrightness(this.lastMode);
                return;
            // Wheel key frame: byte offset+4 is the code and offset+5 the state. Codes 4, 5 and 6
            // act only on state 1 and choose their key from the phone state. Other codes send a
            // press for a nonzero state and, on a zero state, the release for the key stored in
            // wheelKeyIndex. Every frame also carries the steering angle.
            case 17: {
                byte keyCode = brr[offset + 4];
                byte keyState = brr[offset + 5];
                this.wheelKeyCode = keyCode & 0xff;
                int i = 0;
                while (i < this.wheelKeyMap.length) {
                    if (this.wheelKeyCode != this.wheelKeyMap[i][0]) {
                        i++;
                        continue;
                    }
                    // wheelKeyIndex is also set for codes 4, 5 and 6. A release frame with any
                    // other code therefore sends the mapped release for them (13, 4 or 3).
                    if (this.wheelKeyCode != 0) {
                        this.wheelKeyIndex = i;
                    }
                    break;
                }
                if (this.wheelKeyCode == 4) {
                    if ((keyState & 0xff) == 1) {
                        // Only for the source value that onInit uses to force portrait does code 4
                        // depend on the call: phone state 3 or 5 gives key 26, state 4 gives 18,
                        // and anything else gives the usual 13.
                        if (CanBusState.lastSource != 2687420) {
                            HandlerAnalysis.keyEvent(13, 0);
                            HandlerAnalysis.keyEvent(13, 1);
                        } else {
                            switch (DataBt.sPhoneState) {
                                case 3:
                                    HandlerAnalysis.keyEvent(26, 0);
                                    HandlerAnalysis.keyEvent(26, 1);
                                    break;
                                case 4:
                                    HandlerAnalysis.keyEvent(18, 0);
                                    HandlerAnalysis.keyEvent(18, 1);
                                    break;
                                case 5:
                                    HandlerAnalysis.keyEvent(26, 0);
                                    HandlerAnalysis.keyEvent(26, 1);
                                    break;
                                default:
                                    HandlerAnalysis.keyEvent(13, 0);
                                    HandlerAnalysis.keyEvent(13, 1);
                                    break;
                            }
                        }
                    }
                } else if (this.wheelKeyCode == 5) {
                    if ((keyState & 0xff) == 1) {
                        // During phone states 3..5, code 5 sends key 26; otherwise it sends key 4.
                        switch (DataBt.sPhoneState) {
                            case 3:
                            case 4:
                            case 5:
                                HandlerAnalysis.keyEvent(26, 0);
                                HandlerAnalysis.keyEvent(26, 1);
                                break;
                            default:
                                HandlerAnalysis.keyEvent(4, 0);
                                HandlerAnalysis.keyEvent(4, 1);
                                break;
                        }
                    }
                } else if (this.wheelKeyCode == 6) {
                    if ((keyState & 0xff) == 1) {
                        // Code 6 sends key 3, except in phone state 4, where it sends 18.
                        if (DataBt.sPhoneState != 4) {
                            HandlerAnalysis.keyEvent(3, 0);
                            HandlerAnalysis.keyEvent(3, 1);
                        } else {
                            HandlerAnalysis.keyEvent(18, 0);
                            HandlerAnalysis.keyEvent(18, 1);
                        }
                    }
                } else if ((keyState & 0xff) != 0) {
                    if (i < this.wheelKeyMap.length) {
                        HandlerAnalysis.keyEvent(this.wheelKeyMap[i][1], 0);
                    }
                } else {
                    if (this.wheelKeyIndex < this.wheelKeyMap.length && this.wheelKeyIndex != 255) {
                        HandlerAnalysis.keyEvent(this.wheelKeyMap[this.wheelKeyIndex][1], 1);
                    }
                    this.wheelKeyIndex = 255;
                }
                // Bytes offset+9 and offset+8 are passed in that order with true and 540, on every
                // frame 17 whatever the key branch did.
                CanbusFactory.updateSteeringAngle(brr[offset + 9], brr[offset + 8], true, 540);
                return;
            }
            case 18: {
                byte byte4 = brr[offset + 4];
                // With reverseFlag set, bits 7 and 6 swap between parameters 1 and 2; bits 5..3
                // map the same way either way.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, byte4 >> 7 & 1);
                    CanbusFactory.sendParam(2, byte4 >> 6 & 1);
                } else {
                    CanbusFactory.sendParam(1, byte4 >> 6 & 1);
                    CanbusFactory.sendParam(2, byte4 >> 7 & 1);
                }
                CanbusFactory.sendParam(3, byte4 >> 5 & 1);
                CanbusFactory.sendParam(4, byte4 >> 4 & 1);
                CanbusFactory.sendParam(5, byte4 >> 3 & 1);
                return;
            }
            case 19:
                // Six raw bytes from offset+2 to offset+7 go to parameters 98..103, masked to
                // 0..255.
                CanbusFactory.sendParam(98, brr[offset + 2] & 0xff);
                CanbusFactory.sendParam(99, brr[offset + 3] & 0xff);
                CanbusFactory.sendParam(100, brr[offset + 4] & 0xff);
                CanbusFactory.sendParam(101, brr[offset + 5] & 0xff);
                CanbusFactory.sendParam(102, brr[offset + 6] & 0xff);
                CanbusFactory.sendParam(103, brr[offset + 7] & 0xff);
                return;
            default:
                return;
        }
    }

    /**
     * Undoes every registration made in onInit and also stops any retryTask run that is still
     * counting down.
     */
    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueJ(this.screenUpdater);
        EventBt.NE_PHONE_NUMBER.removeNotify(this.textUpdater);
        EventBt.NE_PHONE_STATE.removeNotify(this.textSyncSender);
        EventBt.NE_PHONE_STATE.removeNotify(this.textUpdater);
        EventMain.NE_ID3_TITLE.removeNotify(this.titleSender);
        EventMain.NE_ID3_ALBUM.removeNotify(this.albumSender);
        EventMain.NE_APP_ID.removeNotify(this.artistSender);
        EventMain.NE_APP_ID.removeNotify(this.titleSender);
        EventMain.NE_APP_ID.removeNotify(this.albumSender);
        EventRadio.NE_RADIO_BAND.removeNotify(this.screenUpdater);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.screenUpdater);
        EventUtil.NE_GPS_ANGLE.removeNotify(this.headingUpdater);
        EventMain.NE_AUDIO_OCCUPEID.removeNotify(this.audioOccupiedUpdater);
        CanbusFactory.removeFromQueueJ(this.timeSender);
        EventMain.NE_MCU_ON.removeNotify(this.retryStarter);
        HandlerAnalysis.remove1STick(this.retryTask);
    }

    /**
     * Sends the same setting id under command 61 with 1 and then 0, a pulse. cmd id 1 writes the
     * same command with caller-given values.
     */
    public final void sendToggle(int id) {
        ToolkitDev.writeMcu(227, 2, 61, id, 1);
        ToolkitDev.writeMcu(227, 2, 61, id, 0);
    }

    /**
     * Frame of 35 ints: 227, 32, the text type, then up to 15 characters as two bytes each, high
     * byte first, in positions 3..32. Positions not written, including 33 and 34, stay 0. Example:
     * "Hi" gives 0x00 0x48 0x00 0x69. A null text sends nothing; an empty text sends a frame with
     * only the header.
     */
    public final void sendTextBytes(byte type, String text) {
        if (text != null) {
            int[] send_mcu_data_list = new int[35];
            send_mcu_data_list[0] = 227;
            send_mcu_data_list[1] = 32;
            send_mcu_data_list[2] = type;
            int len = text.length() < 15 ? text.length() : 15;
            for (int i5 = 0; i5 < len; i5++) {
                int c = text.codePointAt(i5);
                send_mcu_data_list[(i5 << 1) + 3] = (c >> 8) & 0xff;
                send_mcu_data_list[(i5 << 1) + 4] = c & 0xff;
            }

            ToolkitDev.writeMcu(send_mcu_data_list);
        }
    }

    /**
     * Always pushes the current unit mode as parameter 108 first. Ids 0..175 then get their stored
     * slot value reported to the callback; other ids receive nothing more.
     */
    @Override
    public void register(IModuleCallback callback, int id, int arg) {
        CanbusFactory.sendParam(108, DataMain.unitMode);
        if (id >= 0 && id < 176) {
            ModuleCallbackList.update(callback, id, CanBusState.slotValues[id]);
        }
    }

    /**
     * In display mode 0 the value is level*9 + 600 with bit 15 set; in mode 1 it is level*5 + 600.
     * Example: level 10 gives 32768 | 690 = 33458 in mode 0 and 650 in mode 1.
     */
    public final void setBrightness(int level) {
        if (this.displayMode == 0) {
            HandlerMain.tempOut2(32768 | ((level * 9) + 600));
        } else {
            HandlerMain.tempOut2((level * 5) + 600);
        }
    }

    /**
     * Frame of 31 ints: a three-value header, a phone-state byte, a 0, the signal level, then up
     * to 24 bytes of text from index 6. Longer text is cut to 24 characters, and indices after the
     * text stay 0.
     */
    public final void sendDisplayText(String text) {
        if (text != null) {
            int textLength = text.length();
            int effectiveLength = textLength <= 24 ? text.length() : 24;
            byte[] txtBuffer = new byte[30];
            byte[] textBytes = text.getBytes();

            for (int i = effectiveLength; i < 30; ++i) {
                txtBuffer[i] = 32;
            }

            for (int i = 0; i < effectiveLength; ++i) {
                txtBuffer[i] = textBytes[i];
            }

            int[] send_mcu_data_list = new int[31];
            // -29 is 227 read as a signed byte, the prefix the other frames write as 227.
            send_mcu_data_list[0] = -29;
            send_mcu_data_list[1] = 27;
            send_mcu_data_list[2] = -51;
            // Phone states 0, 1 and 6 send 6; 2 sends 0; 3 sends 2; 4 sends 1; 5 sends 4; any
            // other state sends -51.
            switch (DataBt.sPhoneState) {
                case 0:
                    send_mcu_data_list[3] = 6;
                    break;
                case 1:
                    send_mcu_data_list[3] = 6;
                    break;
                case 2:
                    send_mcu_data_list[3] = 0;
                    break;
                case 3:
                    send_mcu_data_list[3] = 2;
                    break;
                case 4:
                    send_mcu_data_list[3] = 1;
                    break;
                case 5:
                    send_mcu_data_list[3] = 4;
                    break;
                case 6:
                    send_mcu_data_list[3] = 6;
                    break;
                default:
                    send_mcu_data_list[3] = -51;
            }

            send_mcu_data_list[4] = 0;
            // The signal level goes into index 5 after a round trip through its string form.
            String signal = String.valueOf(DataBt.sSignalLevel);
            if (signal == null) {
                send_mcu_data_list[5] = 0;
            } else {
                send_mcu_data_list[5] = Integer.valueOf(signal);
            }

            for (int i = 0; i < effectiveLength; ++i) {
                send_mcu_data_list[6 + i] = txtBuffer[i];
            }

            ToolkitDev.writeMcu(send_mcu_data_list);
        }
    }

    // No file of the tree holds this; written from its callers.
    private static final class SystemControl {
        static void setUnitMode(int mode) {
        }
    }
}
