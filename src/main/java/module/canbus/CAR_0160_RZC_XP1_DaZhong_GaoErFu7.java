/*
 * Reassembles a checksummed serial stream into frames and decodes them into parameters, radar
 * levels, key events, slot caches and activity launches; it also turns UI commands into MCU
 * writes. onReceive buffers incoming bytes in frameBuffer, checks each frame's checksum,
 * acknowledges good frames and passes them to parseFrame. parseFrame dispatches on the type byte
 * and hands settings and profile frames to helpers. onInit attaches many runnables to queues and
 * notifiers, some only when CanBusState is enabled, and onRelease must detach each one. Left
 * temperature, right temperature and fan speed are saved in prefs slots 1–3 by their set methods.
 */
package module.canbus;

import app.canbus.*;

import util.ModuleCallbackList;

import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import dev.ToolkitDev;
import dev.DataDev;
import android.content.Intent;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.ObjApp;
import app.ToolkitApp;

import app.canbus2.ControlHub;
import module.bt.DataBt;
import module.bt.EventBt;
import module.sound.DataSound;
import module.canbus.analysis.Type1Xp1Data;
import util.log.LogType;
import util.EventUtil;
import util.HandlerHelper;
import util.HandlerRemove;
import util.IReceiver;
import util.JumpPage;
import util.SharedPreferencesHelper;
import util.ToolkitMath;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.radio.EventRadio;
import module.sound.EventSound;

public class CAR_0160_RZC_XP1_DaZhong_GaoErFu7 extends BaseModule implements IReceiver {

    /**
     * Static and so shared by all instances: the last bucket (0–5) and percentage computed from
     * frame 80 subtype 96.
     */
    public static int levelIndex;
    public static int percentValue;
    /**
     * Reversing state last seen by onSeatChange. It starts at −1 so that the first event always
     * counts as a change.
     */
    public static int lastSyncState = -1;
    /**
     * Level that flushOutlet writes. setTempValue fills it from levelTable.
     */
    public static int outletValue;
    /**
     * Maps a clamped input of 0–36 to an output level. Inputs 1 and 2 both give 1, each later
     * input adds one, and inputs 32 and above all give 30. For example, 10 gives 9.
     */
    public static final int[] levelTable = {0, 1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
            23, 24, 25, 26, 27, 28, 29, 30, 30, 30, 30, 30, 30};
    /**
     * Static copies of the last values the set methods wrote. They are kept in step with prefs
     * slots 1, 2 and 3.
     */
    public static int leftTempSetting = 0;
    public static int rightTempSetting = 0;
    public static int fanSpeedSetting = 10;
    /**
     * Text from the latest frame 99 of kind 0. previousText keeps the value before it, and both
     * are sent together for parameter 179.
     */
    public String currentText;
    public String previousText;
    /**
     * Row of the held key in keyTable, with 255 meaning none. activePanelRow does the same for
     * panelKeyTable.
     */
    public int activeRow = 255;
    public int activePanelRow = 255;
    /**
     * Last entry sent per slot for parameters 173, 172 and 171, with 3, 6 and 7 slots. register
     * replays them to each new listener, and an entry is replaced only when
     * CanbusFactory.sendCommand returns true.
     */
    public int[][] threeSlotValues = new int[3][];
    public int[][] sixSlotValues = new int[6][];
    public int[][] sevenSlotValues = new int[7][];
    public SharedPreferencesHelper prefs = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    public final int levelOne;
    public final int levelTwo;
    public final int levelThree;
    /**
     * Code from the latest frame-32 key frame. keyTable rows are {bus code, key code}.
     */
    public int lastCode;
    public int[][] keyTable;
    public int lastPanelCode;
    public int[][] panelKeyTable;
    /**
     * Last value of bit 2 of byte 8 in the full air frame. Key events fire only when this bit
     * changes.
     */
    public int duduFlag;
    /**
     * Reassembly buffer of 1024 bytes. frameLength counts the valid bytes and frameStart is the
     * next scan position. A nonzero frameEnd marks the checksum index of a frame that was
     * incomplete at the end of the previous call, counted from the buffer start after compaction.
     */
    public final byte[] frameBuffer;
    public int frameLength;
    public int frameStart;
    public int frameEnd;
    public final int stepTen;
    public final int stepSixty;
    public final int stepOneTwenty;
    public final int stepOneSixtyFive;
    /**
     * powerState is bit 1 of the last frame 37. countdown holds the tickTimer ticks left, with −1
     * meaning idle. lastSwitchState is the last frame-105 byte.
     */
    public int pendingState;
    public int powerState;
    public int countdown;
    public int lastSwitchState;

    /**
     * Runs on queue J and on volume, radio-frequency and power events.
     */
    public Runnable refreshPanel = new Runnable() {
        @Override
        public void run() {
            ControlHub.CommandPackets.sendExtendedStatus();
        }
    };

    /**
     * Runs on volume-source and mute-source events.
     */
    public Runnable refreshTemperature = new Runnable() {
        @Override
        public void run() {
            ControlHub.CommandPackets.sendCappedLevelAlt();
        }
    };

    /**
     * Runs on queue I, which onInit uses only when CanBusState is enabled.
     */
    public Runnable tickTimer = new Runnable() {
        @Override
        public void run() {
            // While the host is reversing, every tick writes this command.
            if (DataMain.sHostBackcar == 1) {
                ToolkitDev.writeMcu(227, 144, 2, 0x29, 0);
            }
            // Decrements only positive values, so −1 stays idle and the count stops at 0.
            if (countdown > 0) {
                countdown--;
            }
            // Frame 37 sets countdown to 6 when its bit 1 rises. From the sixth tick on, this
            // command is written every tick until the bit falls or a rear radar frame resets
            // countdown to −1.
            if (powerState == 1 && countdown == 0) {
                ToolkitDev.writeMcu(227, 144, 2, 0x22, 0);
            }
        }
    };

    public Runnable onSeatChange = new Runnable() {
        @Override
        public void run() {
            // Acts only for lock states 0x35 and 0x3a. When the reversing state changes to 0 and
            // the radar is off, it turns the radar on.
            int lockState = CanBusState.lockState;
            if (lockState == 0x35 || lockState == 0x3a) {
                int sourceId = DataMain.sHostBackcar;
                if (lastSyncState != sourceId) {
                    lastSyncState = sourceId;
                    if (sourceId == 0 && DataMain.sRadar == 0) {
                        HandlerMain.radar(1);
                    }
                }
            }
        }
    };

    public int restartDelay;
    /**
     * restartDelay counts down once per run. The first run at or below 0 sends the activity
     * started by launchDrivingInfo to the back if it is still in front, and removes this task from
     * queue J. With a delay of 8 this happens on the ninth run.
     */
    public Runnable restartCheck = new Runnable() {
        @Override
        public void run() {
            if (restartDelay <= 0) {
                if (CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.golf7.Golf7FunctionalDrivingInfo1Acti")) {
                    JumpPage.bringFrontToBack();
                }
                CanbusFactory.removeFromQueueJ(this);
            }
            if (restartDelay > 0) {
                restartDelay--;
            }
        }
    };

    // set once the extended steering frame has been seen; the basic steering frame is ignored afterwards
    public boolean steerFromExtendedFrame;
    /**
     * Counts pollRunnable runs since a press was sent. While it is nonzero, further press frames
     * send nothing.
     */
    public byte holdCount;
    public Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // A press sets holdCount to 1, so this task stops itself on its fifth run, when the
            // count reaches 6. It then clears the count, which lets the next press frame send the
            // key again.
            holdCount++;
            if (holdCount > 5) {
                ControlHub.CanbusKeys.stopTask(pollRunnable);
                holdCount = 0;
            }
        }
    };

    public Runnable flushOutletRunnable = new Runnable() {
        @Override
        public void run() {
            flushOutlet();
        }
    };

    public float windAngle = 0.0F;
    public int displayLevel = 255;
    public int windSector = 255;
    /**
     * Sorts the GPS angle into eight 45-degree sectors with sector 0 centred on 0. For example,
     * 100 gives sector 2 and 350 gives 0. Even sectors include their boundary angles, and any
     * angle outside 0–360 falls back to sector 0.
     */
    public Runnable updateWindDirection = new Runnable() {
        @Override
        public void run() {
            windAngle = (float) DataMain.sGpsAngle;
            if (windAngle <= 22.5D && windAngle >= 0.0F || windAngle >= 337.5D && windAngle <= 360.0F) {
                windSector = 0;
            } else if (windAngle > 22.5D && windAngle < 67.5D) {
                windSector = 1;
            } else if (windAngle >= 67.5D && windAngle <= 112.5D) {
                windSector = 2;
            } else if (windAngle > 112.5D && windAngle < 157.5D) {
                windSector = 3;
            } else if (windAngle >= 157.5D && windAngle <= 202.5D) {
                windSector = 4;
            } else if (windAngle > 202.5D && windAngle < 247.5D) {
                windSector = 5;
            } else if (windAngle >= 247.5D && windAngle <= 292.5D) {
                windSector = 6;
            } else if (windAngle > 292.5D && windAngle < 337.5D) {
                windSector = 7;
            } else {
                windSector = 0;
            }
            int angle = DataMain.sGpsAngle;
            // Sends the sector and then the angle as a low byte and a high byte. For example, 300
            // is sent as 44 and 1.
            ToolkitDev.writeMcu(227, 167, 3, windSector, angle & 255, angle >> 8 & 255);
            displayLevel = windSector;
        }
    };

    public Runnable sendTempText = new Runnable() {
        @Override
        public void run() {
            // Title, artist and album each go out under their own command byte, cut to 10
            // characters by sendTextCommand.
            sendTextCommand((byte) 0x70, DataMain.sId3Title);
            sendTextCommand((byte) 0x71, DataMain.sId3Artist);
            sendTextCommand((byte) 0x72, DataMain.sId3Album);
        }
    };

    public Runnable sendTimeRunnable = new Runnable() {
        @Override
        public void run() {
            // Formats the play time as two-digit hours, minutes and seconds. For example, 3725
            // seconds becomes "01:02:05".
            int totalSeconds = DataMain.sPlayTime;
            int hours = totalSeconds / 3600;
            int minutes = totalSeconds % 3600 / 60;
            int secs = totalSeconds % 60;
            String text = "" + hours / 10 + hours % 10 + ":" + minutes / 10 + minutes % 10 + ":" + secs / 10 + secs % 10;
            sendTextCommand((byte) 0x73, text);
        }
    };

    public Runnable driveModeRunnable = new Runnable() {
        @Override
        public void run() {
            int code;
            int mode = DataBt.sPhoneState;
            boolean groupedMode = mode == 5 || mode == 3 || mode == 4;

            // Maps the phone state to a code: 3 gives 2, 4 and 5 give 1, 1, 2 and 6 give 3, and
            // any other state gives 0.
            switch (mode) {
                case 3:
                    code = 2;
                    break;
                case 4:
                case 5:
                    code = 1;
                    break;
                case 1:
                case 2:
                case 6:
                    code = 3;
                    break;
                default:
                    code = 0;
                    break;
            }

            // changed becomes true when the code, number or name differs from the last stored one.
            // A null number or name is stored without counting as a change.
            boolean changed = false;
            if (driveModeCode != code) {
                driveModeCode = code;
                changed = true;
            }

            if (!mainLabel.equals(DataBt.sPhoneNumber)) {
                mainLabel = DataBt.sPhoneNumber;
                if (mainLabel == null) {
                    mainLabel = "";
                } else {
                    changed = true;
                }
            }

            if (!subLabel.equals(DataBt.sPhoneNumberName)) {
                subLabel = DataBt.sPhoneNumberName;
                if (subLabel == null) {
                    subLabel = "";
                } else {
                    changed = true;
                }
            }

            // After a change, a nonzero code sends the driver state. When the grouped states 3–5
            // flip against syncFlag, driveModeCode is cleared, so the next run with a nonzero code
            // counts as a change and sends again.
            if (changed) {
                if (driveModeCode != 0) {
                    sendDriverState();
                }
                if (syncFlag != groupedMode) {
                    syncFlag = groupedMode;
                    driveModeCode = 0;
                }
            }
        }
    };

    public final Runnable updateLabel = new Runnable() {
        @Override
        public void run() {
            // Sends the contact name when it is present and the number otherwise. sendDriverState
            // schedules this 1200 ms after each nonzero phone state.
            if (DataBt.sPhoneNumberName == null || DataBt.sPhoneNumberName.isEmpty()) {
                sendTextFrame(DataBt.sPhoneNumber);
            } else {
                sendTextFrame(DataBt.sPhoneNumberName);
            }
        }
    };

    /**
     * Starts at −1 so that the first driveModeRunnable run always differs.
     */
    public int driveModeCode = -1;
    public boolean syncFlag = false;
    public String mainLabel = "";
    public String subLabel = "";

    public Runnable syncClock = new Runnable() {
        @Override
        public void run() {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            // Bit 7 of the hour byte marks the 12-hour setting while the hour stays 0–23. For
            // example, 14:00 in 12-hour mode becomes 0x8E. The year is sent from 2000, the month
            // from 1, and hour and minute are also published as parameters 456 and 457.
            t.toMillis(false);

            boolean twelveHourClock = false;
            if (!DateFormat.is24HourFormat(App.getInstance())) {
                twelveHourClock = true;
            }

            CanbusFactory.sendParam(456, t.hour);
            CanbusFactory.sendParam(457, t.minute);

            byte hourFlag = (byte) (((twelveHourClock ? 1 : 0) << 7 | t.hour) & 255);

            ToolkitDev.writeMcu(227, 166,
                    7, (byte) (t.year - 2000), (byte) (t.month + 1), (byte) t.monthDay, hourFlag, (byte) t.minute,
                    (byte) t.second, 1);
        }
    };

    public int[] wakeCodes;
    public int lastCommand;
    public int parkingState;
    public int textDelay;
    /**
     * Attached to ACC-on only for lock states 7 and 8. It schedules clearDelayRunnable.
     */
    public Runnable sendPendingRunnable = new Runnable() {
        @Override
        public void run() {
            ControlHub.CanbusKeys.scheduleTask(clearDelayRunnable);
        }
    };
    public byte repeatCount;
    /**
     * Attached to ACC-on when CanBusState is enabled. It schedules repeatRunnable and resets
     * repeatCount to 5.
     */
    public Runnable resetStateRunnable = new Runnable() {
        @Override
        public void run() {
            ControlHub.CanbusKeys.scheduleTask(repeatRunnable);
            repeatCount = 5;
        }
    };
    public Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {
            // The runs see 4, 3, 2 and 1, so four rounds are sent; at 0 the task cancels itself
            // and resets the count. Each round writes the ACC state and a fixed command, and
            // reapplies the right temperature from slot 2 (default 1). Under lock state 2 it also
            // reapplies the fan speed from slot 3 (default 10). Because these values come from
            // prefs, their save step finds nothing changed.
            repeatCount--;
            if (repeatCount > 0) {
                ToolkitDev.writeMcu(227,
                        129, 1, DataMain.sAccOn);
                ToolkitDev.writeMcu(227,
                        128 + 16, 1, 0x30);
                setRightTemp(prefs.get(2, 1));
                if (CanBusState.lockState == 2) {
                    setFanSpeed(prefs.get(3, 10));
                }
            } else {
                ControlHub.CanbusKeys.cancelTask(repeatRunnable);
                repeatCount = 5;
            }
        }
    };
    public Runnable clearDelayRunnable = new Runnable() {
        @Override
        public void run() {
            // Calls sendFrame with an empty array once textDelay is 0; until then each run counts
            // textDelay down. Alias 140 sets textDelay to 1.
            if (textDelay == 0) {
                sendFrame(new byte[]{});
            }
            if (textDelay > 0) {
                textDelay--;
            }
        }
    };

    /**
     * countdown starts at −1 so tickTimer stays idle, and repeatCount starts at 5 to match the
     * reset value the tasks use.
     */
    public CAR_0160_RZC_XP1_DaZhong_GaoErFu7() {
        this.levelOne = 1;
        this.levelTwo = 2;
        this.levelThree = 3;
        this.lastCode = 0;
        this.keyTable = new int[][]{};
        this.lastPanelCode = 0;
        this.panelKeyTable = new int[][]{};
        this.duduFlag = 0;
        this.frameBuffer = new byte[1024];
        this.frameLength = 0;
        this.frameStart = 0;
        this.frameEnd = 0;
        this.stepTen = 10;
        this.stepSixty = 60;
        this.stepOneTwenty = 120;
        this.stepOneSixtyFive = 165;
        this.pendingState = 0;
        this.powerState = 0;
        this.countdown = -1;
        this.lastSwitchState = 0;
        this.restartDelay = 0;
        this.steerFromExtendedFrame = false;
        this.holdCount = 0;
        this.wakeCodes = new int[]{0x22, 0xcc};
        this.lastCommand = 0;
        this.parkingState = 0;
        this.textDelay = 0;
        this.repeatCount = 5;
    }

    /**
     * Frames of two bytes or fewer are ignored. The byte sum runs from index 1 through the last
     * index, including the trailing slot, and its inverse then replaces that slot. Callers pass 0
     * there so the checksum covers only header and payload, which matches what onReceive checks on
     * incoming frames.
     */
    public static void sendFrame(byte[] frame) {
        if (frame != null && frame.length > 2) {
            int subLength = frame.length - 1;
            byte sum = 0;

            for (int i = 1; i <= subLength; i++) {
                sum = (byte) (sum + frame[i]);
            }

            frame[subLength] = (byte) (sum ^ 255);

            ToolkitDev.writeCanbusDirect(frame);
        }
    }

    public final void setText(String text) {
        // A null text is compared by reference and a non-null one with equals, so currentText
        // changes only when the value really differs.
        if (text == null) {
            if (currentText != text) {
                currentText = text;
            }
        } else if (!text.equals(currentText)) {
            currentText = text;
        }
    }

    public final void sendTextCommand(byte command, String text) {
        if (text == null) {
            text = "";
        }
        // Sends at most 10 characters, two bytes each with the high byte first. The length byte
        // also counts the fixed 16 marker. For example, "AB" gives 227, cmd, 5, 16, 0, 65, 0, 66.
        // A null text sends only the header with length 1.
        int count = 10;
        if (text.length() <= 10) {
            count = text.length();
        }
        int byteCount = count * 2;
        int[] data = new int[byteCount + 4];
        data[0] = 227;
        data[1] = command;
        data[2] = byteCount + 1;
        data[3] = 16;
        for (int i = 0; i < count; i++) {
            int codePoint = text.codePointAt(i);
            int offset = i << 1;
            data[offset + 4] = codePoint >> 8 & 0xff;
            data[offset + 5] = codePoint & 0xff;
        }
        ToolkitDev.writeMcu(data);
    }

    /**
     * Starts an activity by class name with the default category and the given flag set. No
     * exception is caught here.
     */
    public final void launchActivity(String activityClassName) {
        Intent intent = new Intent();
        intent.setClassName("", activityClassName);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setFlags(274857984);
        App.getInstance().startActivity(intent);
    }

    /**
     * Sets the delay restartCheck counts down and starts the activity only if it is not already in
     * front. If it is already in front, only the delay is refreshed, which postpones a pending
     * send-to-back. Exceptions are printed and swallowed.
     */
    public final void launchDrivingInfo() {
        try {
            this.restartDelay = 8;
            String activity = CanbusFactory.getTopActivityClassName();
            if (!activity.equals("com.valdetra.carinfo.golf7.Golf7FunctionalDrivingInfo1Acti")) {
                CanbusFactory.addToQueueJ(this.restartCheck);
                Intent intent = new Intent();
                intent.setClassName("", "com.valdetra.carinfo.golf7.Golf7FunctionalDrivingInfo1Acti");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setFlags(268435456);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setLeftTemp(int value) {
        leftTempSetting = value;
        // Writes under sub-byte 70 and saves to slot 1 only when the value changed. Unlike the
        // right-temperature and fan setters, it publishes no parameter.
        ToolkitDev.writeMcu(227, 198, 2, 70, (byte) value);
        int stored = prefs.get(1, 0);
        int current = leftTempSetting;
        if (stored != current) {
            prefs.putDelay(1, current);
        }
    }

    public final void setRightTemp(int value) {
        rightTempSetting = value;
        // Writes under sub-byte 75, publishes parameter 377 and saves to slot 2 when the value
        // changed.
        ToolkitDev.writeMcu(227, 198, 2, 75, (byte) value);
        CanbusFactory.sendParam(377, rightTempSetting);
        int stored = prefs.get(2, 0);
        int current = rightTempSetting;
        if (stored != current) {
            prefs.putDelay(2, current);
        }
    }

    public final void setFanSpeed(int value) {
        fanSpeedSetting = value;
        // Writes under 168 with sub 0, publishes parameter 461 and saves to slot 3 when the value
        // changed.
        ToolkitDev.writeMcu(227, 168, 2, 0, (byte) value);
        CanbusFactory.sendParam(461, fanSpeedSetting);
        int stored = prefs.get(3, 0);
        int current = fanSpeedSetting;
        if (stored != current) {
            prefs.putDelay(3, current);
        }
    }

    public final synchronized void flushOutlet() {
        // Writes nothing while settings.active is 0. It is synchronized so a write and a change of
        // outletValue cannot interleave.
        if (settings.active == 0) {
            return;
        }
        ToolkitDev.writeMcu(227, 168, 2, 0x00, outletValue);
    }

    public final void sendTextFrame(String text) {
        if (text == null) {
            return;
        }
        // Each char is cast to a byte, so only its low 8 bits are sent. The length byte counts the
        // characters plus the two header bytes 3 and 1. For example, "123" gives −29, −54, 5, 3,
        // 1, '1', '2', '3'.
        char[] chars = text.toCharArray();
        int msgLength = chars.length + 2;
        byte[] testDot = new byte[]{-29, -54, (byte) msgLength, 3, 1};
        int[] sendData = new int[testDot.length + text.length()];

        int j;
        for (j = 0; j < testDot.length; ++j) {
            sendData[j] = testDot[j];
        }

        for (j = 0; j < text.length(); ++j) {
            sendData[testDot.length + j] = (byte) chars[j];
        }

        ToolkitDev.writeMcu(sendData);
    }

    public final void sendDriverState() {
        int[] testDot = new int[5];
        testDot[0] = -29;
        testDot[1] = -59;
        testDot[2] = 2;
        testDot[3] = 0;

        // Maps the phone state to a status byte: 0 gives 0, 1, 2 and 6 give 16, 3 gives 18, 4
        // gives 17 and 5 gives 20. Any other state sends 0 because the array starts zeroed.
        switch (DataBt.sPhoneState) {
            case 0:
                testDot[4] = 0;
                break;
            case 1:
            case 2:
            case 6:
                testDot[4] = 16;
                break;
            case 3:
                testDot[4] = 18;
                break;
            case 4:
                testDot[4] = 17;
                break;
            case 5:
                testDot[4] = 20;
                break;
            default:
                break;
        }

        ToolkitDev.writeMcu(testDot);

        // Removes any pending updateLabel before posting a new one, so only the most recent state
        // sends the name or number 1200 ms later.
        if (DataBt.sPhoneState != 0) {
            HandlerHelper.removeCallbacks
                    (HandlerRemove.getInstance(), this.updateLabel);
            HandlerHelper.postDelayed(
                    HandlerRemove.getInstance(),
                    this.updateLabel, 1200L);
        }

    }

    @Override
    public void initVolume() {
        // Lock state 2 sets the target volume to 10; every other lock state sets 18.
        if (CanBusState.lockState != 2) {
            DataSound.sVolDst = 18;
        } else {
            DataSound.sVolDst = 10;
        }
    }

    @Override
    public void onSwitchCommand(int[] data) {
        // Needs at least two entries. Codes 0x21, 0x22 and 0x24 treat any nonzero value as 1.
        // Codes 0x26, 0x29 and 0x2a accept only exactly 0 or 1. Code 0x27 passes its value through
        // unless it is −1 or −2. Other codes do nothing.
        if (data != null && data.length >= 2) {
            int codeCmd = data[0];
            ObjApp.getMsgView().log(LogType.CANBUS, "Air codeCmd = " + data[0] + "      value = " + data[1]);
            switch (codeCmd) {
                case 0x21:
                    if (data[1] != 0) {
                        this.sendRawCommand(0xb2, 1);
                    } else {
                        this.sendRawCommand(0xb2, 0);
                    }
                    return;
                case 0x22:
                    if (data[1] != 0) {
                        this.sendRawCommand(0xbd, 1);
                    } else {
                        this.sendRawCommand(0xbd, 0);
                    }
                    return;
                case 0x24:
                    if (data[1] != 0) {
                        this.sendRawCommand(0xcd, 1);
                    } else {
                        this.sendRawCommand(0xcd, 0);
                    }
                    return;
                case 0x26:
                    if (data[1] == 1) {
                        this.sendRawCommand(0xbe, 1);
                    } else if (data[1] == 0) {
                        this.sendRawCommand(0xbe, 0);
                    }
                    return;
                case 0x27:
                    if (data[1] != -1 && data[1] != -2) {
                        this.sendRawCommand(0xb7, data[1]);
                    }
                    return;
                case 0x29:
                    if (data[1] == 0) {
                        this.sendRawCommand(0xb8, 0);
                    } else if (data[1] == 1) {
                        this.sendRawCommand(0xb8, 1);
                    }
                    return;
                case 0x2a:
                    if (data[1] == 0) {
                        this.sendRawCommand(0xb9, 0);
                    } else if (data[1] == 1) {
                        this.sendRawCommand(0xb9, 1);
                    }
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public void onInit() {
        // Starts the prefs tick and then reapplies the saved left temperature, which writes it to
        // the MCU again.
        this.prefs.addTick();
        setLeftTemp(this.prefs.get(1, 0));
        // These refresh, tick and ACC-on hooks are attached only when CanBusState is enabled.
        // onRelease removes them regardless.
        if (CanBusState.isEnabled()) {
            CanbusFactory.addToQueueJ(this.refreshPanel);
            EventSound.NE_VOL_SRC.addNotify(this.refreshTemperature, 1);
            EventSound.NE_MUTE_SRC.addNotify(this.refreshTemperature, 1);
            EventRadio.NE_RADIO_FREQ.addNotify(this.refreshPanel, 1);
            EventMain.powerEvents.addNotify(this.refreshPanel, 1);
            CanbusFactory.addToQueueI(this.tickTimer);
            EventMain.NE_ACC_ON.addNotify(this.resetStateRunnable, 1);
        }

        this.settings.names = new String[]{""};
        this.settings.modeA = 1;
        this.settings.modeB = 1;
        this.settings.modeC = 1;
        this.settings.flagO = 0;
        this.settings.flagQ = 0;
        this.settings.active = 0;
        // settings.active is already 0. Lock states 3, 4 and any unlisted state set flagI. States
        // 7 and 8 set flagQ and attach sendPendingRunnable to ACC-on.
        switch (CanBusState.lockState) {
            case 2:
                settings.active = 0;
                break;
            case 3:
            case 4:
                settings.flagI = 1;
                break;
            case 0x7:
            case 0x8:
                settings.flagQ = 1;
                EventMain.NE_ACC_ON.addNotify(this.sendPendingRunnable, 1);
                break;
            default:
                settings.flagI = 1;
                break;
        }
        this.settings.flagR = 1;
        // These registrations happen for every lock state, and onRelease removes each of them.
        CanbusFactory.addToQueueJ(this.syncClock);
        EventBt.NE_PHONE_STATE.addNotify(this.driveModeRunnable, 1);
        EventBt.NE_PHONE_NUMBER.addNotify(this.driveModeRunnable, 1);
        EventBt.NE_PHONE_NUMBERNAME.addNotify(this.driveModeRunnable, 1);
        EventMain.NE_ID3_TITLE.addNotify(this.sendTempText, 1);
        EventMain.NE_ID3_ARTIST.addNotify(this.sendTempText, 1);
        EventMain.NE_PLAY_TIME.addNotify(this.sendTimeRunnable, 1);
        EventUtil.NE_GPS_ANGLE.addNotify(this.updateWindDirection, 1);
        EventMain.NE_BACKCAR.addNotify(this.onSeatChange, 1);
        this.settings.codes = new int[]{};
    }

    @Override
    public void cmd(int alias, int[] value, float[] floatV, String[] strV) {
        // Most aliases send one command through sendCommand. Boolean aliases first turn any
        // nonzero value into 1 in the caller's own array, so 5 is sent as 1 and the array is left
        // holding 1.
        switch (alias) {
            case 0:
                if (value != null && value.length > 0) {
                    if (value[0] != 0) {
                        value[0] = 1;
                    }
                    this.sendCommand(137, value[0]);
                }
                return;
            case 1:
                if (value != null && value.length > 0) {
                    if (value[0] != 0) {
                        value[0] = 1;
                    }
                    this.sendCommand(144, value[0]);
                }
                return;
            case 2:
                if (value != null && value.length > 0) {
                    if (value[0] != 0) {
                        value[0] = 1;
                    }
                    this.sendCommand(145, value[0]);
                }
                return;
            case 13:
                if (value != null && value.length > 0) {
                    if (value[0] != 0) {
                        value[0] = 1;
                    }
                    this.sendCommand(200, value[0]);
                }
                return;
            case 53:
                if (value != null && value.length > 0) {
                    if (value[0] != 0) {
                        value[0] = 1;
                    }
                    this.sendCommand(49, value[0]);
                }
                return;
            case 96:
                if (value != null && value.length > 0) {
                    // Aliases 96, 103, 107 and several others pass their values through unchanged.
                    this.sendCommand(0, value[0]);
                }
                return;
            case 98:
                if (value != null && value.length > 0) {
                    // Value 0–5 chooses a fixed sequence of two-byte requests under 0x90, and 255
                    // sends one closing request. Any other value sends nothing.
                    if (value[0] == 0) {
                        ToolkitDev.writeMcu(227, -112, 2, 64, 0);
                        ToolkitDev.writeMcu(227, -112, 2, 64, 16);
                        ToolkitDev.writeMcu(227, -112, 2, 64, 32);
                        ToolkitDev.writeMcu(227, -112, 2, 64, 48);
                        ToolkitDev.writeMcu(227, -112, 2, 64, 49);
                        ToolkitDev.writeMcu(227, -112, 2, 64, 64);
                        ToolkitDev.writeMcu(227, -112, 2, 64, 80);
                        ToolkitDev.writeMcu(227, -112, 2, 64, 81);
                        ToolkitDev.writeMcu(227, -112, 2, 64, 96);
                        ToolkitDev.writeMcu(227, -112, 2, 64, 112);
                        ToolkitDev.writeMcu(227, -112, 2, 64, -128);
                        ToolkitDev.writeMcu(227, -112, 2, 64, -112);
                        ToolkitDev.writeMcu(227, -112, 2, 64, -96);
                        ToolkitDev.writeMcu(227, -112, 2, 64, -80);
                    } else if (value[0] == 1) {
                        ToolkitDev.writeMcu(227, -112, 2, 65, 0);
                        ToolkitDev.writeMcu(227, -112, 2, 65, 16);
                        ToolkitDev.writeMcu(227, -112, 2, 65, 32);
                        ToolkitDev.writeMcu(227, -112, 2, 65, 48);
                        ToolkitDev.writeMcu(227, -112, 2, 65, 49);
                        ToolkitDev.writeMcu(227, -112, 2, 65, 64);
                        ToolkitDev.writeMcu(227, -112, 2, 65, 80);
                        ToolkitDev.writeMcu(227, -112, 2, 65, 81);
                        ToolkitDev.writeMcu(227, -112, 2, 65, 96);
                        ToolkitDev.writeMcu(227, -112, 2, 65, 112);
                        ToolkitDev.writeMcu(227, -112, 2, 65, -128);
                        ToolkitDev.writeMcu(227, -112, 2, 65, -112);
                        ToolkitDev.writeMcu(227, -112, 2, 65, -80);
                    } else if (value[0] == 2) {
                        ToolkitDev.writeMcu(227, -112, 2, 80, -1);
                    } else if (value[0] == 3) {
                        ToolkitDev.writeMcu(227, -112, 2, 99, 0);
                        ToolkitDev.writeMcu(227, -112, 2, 99, 16);
                        ToolkitDev.writeMcu(227, -112, 2, 99, 17);
                        ToolkitDev.writeMcu(227, -112, 2, 99, 32);
                        ToolkitDev.writeMcu(227, -112, 2, 99, 33);
                        ToolkitDev.writeMcu(227, -112, 2, 80, -128);
                    } else if (value[0] == 4) {
                        ToolkitDev.writeMcu(227, -112, 2, 102, 0);
                    } else if (value[0] == 5) {
                        ToolkitDev.writeMcu(227, -112, 2, 64, -64);
                    } else if (value[0] == 255) {
                        ToolkitDev.writeMcu(227, -112, 2, -1, 0);
                    }
                }
                return;
            case 103:
                if (value != null && value.length > 1) {
                    this.sendCommand(value[0], value[1]);
                }
                return;
            case 133:
                if (value != null && value.length > 0) {
                    this.sendCommand(95, value[0]);
                }
                return;
            case 140:
                // Packs six values into a bus frame with header 46, type −57, length 6 and a zero
                // checksum slot for sendFrame to fill. All six entries are read without a check.
                // An all-zero set adds a 100 ms pause and a call with an empty array, and
                // textDelay is then set to 1.
                sendFrame(new byte[]{46, -57, 6, (byte) value[0], (byte) value[1], (byte) value[2],
                        (byte) value[3], (byte) value[4], (byte) value[5], 0});
                if (value[0] == 0 && value[1] == 0 && value[2] == 0 && value[3] == 0 && value[4] == 0
                        && value[5] == 0) {
                    ToolkitApp.threadSleep(100L);
                    sendFrame(new byte[]{});
                }
                textDelay = 1;
                return;
            case 160:
                if (value != null && value.length > 1) {
                    // Subcode 75 goes through setRightTemp, so it is published and saved. Any
                    // other subcode is written raw under 198.
                    if (value[0] == 75) {
                        setRightTemp(value[1]);
                    } else {
                        ToolkitDev.writeMcu(227, 198, 2, (byte) value[0], (byte) value[1]);
                    }
                }
                return;
            case 1005:
                if (value != null && value.length > 0) {
                    // For lock states other than 0x35 and 0x3a, the value is clamped to 0–3 and
                    // applied through setLeftTemp. For those two states, 0–6 are written raw under
                    // 70. 7 sends 5 or 4 depending on whether the radar flag is 1 or 0, 8–11
                    // become 0–3 under 0x45 (so 10 sends 2), and 12 sends 6.
                    int lockState = CanBusState.lockState;
                    if (lockState != 0x35 && lockState != 0x3a) {
                        if (value[0] < 0) {
                            value[0] = 0;
                        } else if (value[0] > 3) {
                            value[0] = 3;
                        }
                        setLeftTemp(value[0]);
                    } else if (value[0] <= 6) {
                        ToolkitDev.writeMcu(227, 198, 2, 70, (byte) value[0]);
                    } else if (value[0] == 7) {
                        int acFlag = DataMain.sRadar;
                        if (acFlag == 1) {
                            ToolkitDev.writeMcu(227, 198, 2, 0x45, 5);
                        } else if (acFlag == 0) {
                            ToolkitDev.writeMcu(227, 198, 2, 0x45, 4);
                        }
                    } else if (value[0] <= 11) {
                        ToolkitDev.writeMcu(227, 198, 2, 0x45, (byte) value[0] - 8);
                    } else if (value[0] == 12) {
                        ToolkitDev.writeMcu(227, 198, 2, 0x45, 6);
                    }
                }
                return;
            case 30:
                break;
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
                // These aliases need a non-empty array but always send value 1 with a fixed
                // command each.
                if (value != null && value.length > 0) {
                    switch (alias) {
                        case 31:
                            this.sendCommand(199, 1);
                            return;
                        case 32:
                            this.sendCommand(193, 1);
                            return;
                        case 33:
                            this.sendCommand(194, 1);
                            return;
                        case 34:
                            this.sendCommand(195, 1);
                            return;
                        case 35:
                            this.sendCommand(196, 1);
                            return;
                        case 36:
                            this.sendCommand(197, 1);
                            return;
                        case 37:
                            this.sendCommand(198, 1);
                            return;
                        default:
                            return;
                    }
                }
                return;
            case 38:
                if (value != null && value.length > 0) {
                    if (value[0] != 0) {
                        value[0] = 1;
                    }
                    this.sendCommand(178, value[0]);
                }
                return;
            case 39:
                if (value != null && value.length > 0) {
                    if (value[0] != 0) {
                        value[0] = 1;
                    }
                    this.sendCommand(64, value[0]);
                }
                return;
            case 40:
                if (value != null && value.length > 0) {
                    // The UI value is shifted up by one and clamped to 1–9. For example, 0 sends
                    // 1, 7 sends 8, and 9 or more send 9.
                    value[0] += 1;
                    if (value[0] < 1) {
                        value[0] = 1;
                    } else if (value[0] > 9) {
                        value[0] = 9;
                    }
                    this.sendCommand(65, value[0]);
                }
                return;
            case 41:
                if (value != null && value.length > 0) {
                    value[0] += 1;
                    if (value[0] < 1) {
                        value[0] = 1;
                    } else if (value[0] > 9) {
                        value[0] = 9;
                    }
                    this.sendCommand(66, value[0]);
                }
                return;
            case 42:
                if (value != null && value.length > 0) {
                    value[0] += 1;
                    if (value[0] < 1) {
                        value[0] = 1;
                    } else if (value[0] > 9) {
                        value[0] = 9;
                    }
                    this.sendCommand(67, value[0]);
                }
                return;
            case 43:
                if (value != null && value.length > 0) {
                    value[0] += 1;
                    if (value[0] < 1) {
                        value[0] = 1;
                    } else if (value[0] > 9) {
                        value[0] = 9;
                    }
                    this.sendCommand(68, value[0]);
                }
                return;
            case 44:
                if (value != null && value.length > 0 && value[0] != 0) {
                    value[0] = 1;
                }
                break;
            case 45:
                this.sendCommand(34, 1);
                return;
            case 46:
                if (value != null && value.length > 0) {
                    if (value[0] != 0) {
                        value[0] = 1;
                    }
                    this.sendCommand(32, value[0]);
                }
                return;
            case 47:
                if (value != null && value.length > 0) {
                    this.sendCommand(33, value[0]);
                }
                return;
            case 48:
                if (value != null && value.length > 0) {
                    if (value[0] != 0) {
                        value[0] = 1;
                    }
                    this.sendCommand(51, value[0]);
                }
                return;
            case 49:
                if (value != null && value.length > 0) {
                    if (value[0] != 0) {
                        value[0] = 1;
                    }
                    this.sendCommand(52, value[0]);
                }
                return;
            case 50:
                if (value != null && value.length > 0) {
                    if (value[0] != 0) {
                        value[0] = 1;
                    }
                    this.sendCommand(53, value[0]);
                }
                return;
            case 51:
                if (value != null && value.length > 0) {
                    if (value[0] != 0) {
                        value[0] = 1;
                    }
                    this.sendCommand(54, value[0]);
                }
                return;
            case 55:
                if (value != null && value.length > 0) {
                    // Alias 55 clamps to 0–4 and sends command 56, while alias 56 clamps to 1–3
                    // and sends command 55.
                    if (value[0] < 0) {
                        value[0] = 0;
                    } else if (value[0] > 4) {
                        value[0] = 4;
                    }
                    this.sendCommand(56, value[0]);
                }
                return;
            case 56:
                if (value != null && value.length > 0) {
                    if (value[0] < 1) {
                        value[0] = 1;
                    } else if (value[0] > 3) {
                        value[0] = 3;
                    }
                    this.sendCommand(55, value[0]);
                }
                return;
            case 57:
                if (value != null && value.length > 0) {
                    if (value[0] != 0) {
                        value[0] = 1;
                    }
                    this.sendCommand(50, value[0]);
                }
                return;
            case 58:
                if (value != null && value.length > 0) {
                    this.sendCommand(80, value[0]);
                }
                return;
            case 59:
                if (value != null && value.length > 0) {
                    if (value[0] != 0) {
                        value[0] = 1;
                    }
                    this.sendCommand(81, value[0]);
                }
                return;
            case 60:
                if (value != null && value.length > 0) {
                    if (value[0] != 0) {
                        value[0] = 1;
                    }
                    this.sendCommand(82, value[0]);
                }
                return;
            case 61:
                if (value != null && value.length > 0) {
                    if (value[0] != 0) {
                        value[0] = 1;
                    }
                    this.sendCommand(86, value[0]);
                }
                return;
            case 62:
                if (value != null && value.length > 0) {
                    this.sendCommand(83, value[0]);
                }
                return;
            case 63:
                if (value != null && value.length > 0) {
                    this.sendCommand(87, value[0]);
                }
                return;
            case 64:
                if (value != null && value.length > 0) {
                    this.sendCommand(88, value[0]);
                }
                return;
            case 65:
                if (value != null && value.length > 0) {
                    this.sendCommand(84, value[0]);
                }
                return;
            case 66:
                if (value != null && value.length > 0) {
                    this.sendCommand(85, value[0]);
                }
                return;
            case 67:
                if (value != null && value.length > 0) {
                    if (value[0] != 0) {
                        value[0] = 1;
                    }
                    this.sendCommand(96, value[0]);
                }
                return;
            case 68:
                if (value != null && value.length > 0) {
                    if (value[0] != 0) {
                        value[0] = 1;
                    }
                    this.sendCommand(97, value[0]);
                }
                return;
            case 69:
                if (value != null && value.length > 0) {
                    if (value[0] != 0) {
                        value[0] = 1;
                    }
                    this.sendCommand(100, value[0]);
                }
                return;
            case 70:
                if (value != null && value.length > 0) {
                    if (value[0] != 0) {
                        value[0] = 1;
                    }
                    this.sendCommand(98, value[0]);
                }
                return;
            case 71:
                if (value != null && value.length > 0) {
                    if (value[0] != 0) {
                        value[0] = 1;
                    }
                    this.sendCommand(99, value[0]);
                }
                return;
            case 72:
                if (value != null && value.length > 0) {
                    this.sendCommand(112, value[0]);
                }
                return;
            case 73:
                if (value != null && value.length > 0) {
                    this.sendCommand(113, value[0]);
                }
                return;
            case 74:
                if (value != null && value.length > 0) {
                    if (value[0] != 0) {
                        value[0] = 1;
                    }
                    this.sendCommand(114, value[0]);
                }
                return;
            case 75:
                if (value != null && value.length > 0) {
                    if (value[0] != 0) {
                        value[0] = 1;
                    }
                    this.sendCommand(128, value[0]);
                }
                return;
            case 76:
                if (value != null && value.length > 0) {
                    if (value[0] != 0) {
                        value[0] = 1;
                    }
                    this.sendCommand(129, value[0]);
                }
                return;
            case 77:
                if (value != null && value.length > 0) {
                    if (value[0] != 0) {
                        value[0] = 1;
                    }
                    this.sendCommand(130, value[0]);
                }
                return;
            case 78:
                if (value != null && value.length > 0) {
                    if (value[0] != 0) {
                        value[0] = 1;
                    }
                    this.sendCommand(131, value[0]);
                }
                return;
            case 79:
                if (value != null && value.length > 0) {
                    if (value[0] != 0) {
                        value[0] = 1;
                    }
                    this.sendCommand(132, value[0]);
                }
                return;
            case 80:
                if (value != null && value.length > 0) {
                    if (value[0] != 0) {
                        value[0] = 1;
                    }
                    this.sendCommand(133, value[0]);
                }
                return;
            case 81:
                if (value != null && value.length > 0) {
                    if (value[0] != 0) {
                        value[0] = 1;
                    }
                    this.sendCommand(134, value[0]);
                }
                return;
            case 82:
                if (value != null && value.length > 0) {
                    if (value[0] != 0) {
                        value[0] = 1;
                    }
                    this.sendCommand(135, value[0]);
                }
                return;
            case 83:
                if (value != null && value.length > 0) {
                    if (value[0] != 0) {
                        value[0] = 1;
                    }
                    this.sendCommand(136, value[0]);
                }
                return;
            case 84:
                if (value != null && value.length > 0) {
                    this.sendCommand(138, value[0]);
                }
                return;
            case 85:
                if (value != null && value.length > 0) {
                    this.sendCommand(139, value[0]);
                }
                return;
            case 86:
                if (value != null && value.length > 0) {
                    this.sendCommand(16, value[0]);
                }
                return;
            case 87:
                if (value != null && value.length > 0) {
                    if (value[0] != 0) {
                        value[0] = 1;
                    }
                    this.sendCommand(146, value[0]);
                }
                return;
            case 88:
                if (value != null && value.length > 0) {
                    // Aliases 88 and 90 clamp to 0–2, and alias 89 clamps to 0–3.
                    if (value[0] < 0) {
                        value[0] = 0;
                    } else if (value[0] > 2) {
                        value[0] = 2;
                    }
                    this.sendCommand(147, value[0]);
                }
                return;
            case 89:
                if (value != null && value.length > 0) {
                    if (value[0] < 0) {
                        value[0] = 0;
                    } else if (value[0] > 3) {
                        value[0] = 3;
                    }
                    this.sendCommand(148, value[0]);
                }
                return;
            case 90:
                if (value != null && value.length > 0) {
                    if (value[0] < 0) {
                        value[0] = 0;
                    } else if (value[0] > 2) {
                        value[0] = 2;
                    }
                    this.sendCommand(149, value[0]);
                }
                return;
            case 105:
                if (value != null && value.length > 1) {
                    // Subcodes 1, 2, 12–15 and 32–34 pick the command, and value[1] is the
                    // setting. Unknown subcodes send nothing.
                    if (value[0] == 1) {
                        this.sendCommand(90, value[1]);
                    } else if (value[0] == 2) {
                        this.sendCommand(89, value[1]);
                    } else if (value[0] == 12) {
                        this.sendCommand(94, value[1]);
                    } else if (value[0] == 13) {
                        this.sendCommand(91, value[1]);
                    } else if (value[0] == 14) {
                        this.sendCommand(92, value[1]);
                    } else if (value[0] == 15) {
                        this.sendCommand(93, value[1]);
                    } else if (value[0] == 32) {
                        this.sendCommand(71, value[1]);
                    } else if (value[0] == 33) {
                        this.sendCommand(72, value[1]);
                    } else if (value[0] == 34) {
                        this.sendCommand(73, value[1]);
                    }
                }
                return;
            case 106:
                // Turns value[1] into 0 or 1 first. Subcode 4 sends command 0xcb and subcode 5
                // sends 116.
                if (value != null && value.length > 1) {
                    if (value[1] != 0) {
                        value[1] = 1;
                    }
                    if (value[0] == 4) {
                        this.sendCommand(0xcb, value[1]);
                    } else if (value[0] == 5) {
                        this.sendCommand(116, value[1]);
                    }
                }
                return;
            case 107:
                if (value != null && value.length > 1) {
                    this.sendCommand(value[0], value[1]);
                }
                return;
            case 142:
                if (value != null && value.length > 1) {
                    // Raw writes under 0xA5: alias 142 sends two values and alias 143 sends ten,
                    // and each needs that many entries.
                    ToolkitDev.writeMcu(227, 0xA5, 2, value[0], value[1]);
                }
                return;
            case 143:
                if (value != null && value.length > 9) {
                    ToolkitDev.writeMcu(227, 0xA5, 10, value[0], value[1], value[2], value[3], value[4],
                            value[5], value[6], value[7], value[8], value[9]);
                }
                return;
            case 144:
                if (value != null && value.length > 1) {
                    // Subcode 0 goes through setFanSpeed, so it is published and saved. Other
                    // subcodes are written raw under 0xA8.
                    if (value[0] == 0) {
                        setFanSpeed(value[1]);
                        return;
                    }
                    ToolkitDev.writeMcu(227, 0xA8, 2, value[0], value[1]);
                }
                return;
            default:
                return;
        }

        // aliases 30 and 44 end up here
        if (value != null && value.length > 0) {
            if (value[0] != 0) {
                value[0] = 1;
            }
            this.sendCommand(171, value[0]);
        }
    }

    @Override
    public void parseFrame(byte[] frame, int index, int frameLength) {
        // The type byte is at index, the declared length at index+1 and the payload from index+2.
        // frameLength counts the type, length and payload bytes. Cases read fixed offsets without
        // comparing them to frameLength, so each needs a payload at least as long as it reads.
        switch (frame[index]) {
            case -14: {
                // Subtype 1 turns byte 3's value 1 or 2 into a press and release of key 72 or 71.
                // Subtypes 2 and 3 publish byte 3 as parameter 458 or 459.
                int pos = index + 2;
                if (frame[pos] == 1) {
                    int keyPos = index + 3;
                    if (frame[keyPos] == 1) {
                        ControlHub.CanbusKeys.sendKey(72, 0);
                        ControlHub.CanbusKeys.sendKey(72, 1);
                    } else if (frame[keyPos] == 2) {
                        ControlHub.CanbusKeys.sendKey(71, 0);
                        ControlHub.CanbusKeys.sendKey(71, 1);
                    }
                } else if (frame[pos] == 2) {
                    CanbusFactory.sendParam(458, frame[index + 3] & 255);
                } else if (frame[pos] == 3) {
                    CanbusFactory.sendParam(459, frame[index + 3] & 255);
                }
                break;
            }
            case 32:
                if (CanBusState.isEnabled()) {
                    byte code = frame[index + 2];
                    byte state = frame[index + 3];
                    // The row loop leaves row at the table length when nothing matches. A matched
                    // nonzero code is kept in activeRow so the release can find it.
                    lastCode = code & 255;

                    int row;
                    for (row = 0; row < keyTable.length; ++row) {
                        if (lastCode == keyTable[row][0]) {
                            if (lastCode != 0) {
                                activeRow = row;
                            }
                            break;
                        }
                    }

                    if (lastCode != 5) {
                        int pressed = state & 255;
                        // A press sends only when holdCount is 0, and then starts pollRunnable. A
                        // release sends the key-up for the stored row, stops polling, clears
                        // holdCount and clears activeRow.
                        if (pressed == 1) {
                            if (row < keyTable.length) {
                                if (holdCount == 0) {
                                    ++holdCount;
                                    ControlHub.CanbusKeys.sendKey(keyTable[row][1], 0);
                                    ControlHub.CanbusKeys.startTask(pollRunnable);
                                }
                            }
                        } else if (pressed == 0) {
                            if (activeRow < keyTable.length && activeRow != 255) {
                                ControlHub.CanbusKeys.sendKey(keyTable[activeRow][1], 1);
                                ControlHub.CanbusKeys.stopTask(pollRunnable);
                                holdCount = 0;
                            }

                            activeRow = 255;
                        }
                        break;
                    }

                    // Code 5 is handled apart from the table. On press it sends key 26 during
                    // phone states 3 or 5, and key 18 otherwise.
                    if ((state & 255) == 1) {
                        int mode = DataBt.sPhoneState;
                        if (mode != 3 && mode != 5) {
                            ControlHub.CanbusKeys.sendKey(18, 0);
                            ControlHub.CanbusKeys.sendKey(18, 1);
                        } else {
                            ControlHub.CanbusKeys.sendKey(26, 0);
                            ControlHub.CanbusKeys.sendKey(26, 1);
                        }
                    }
                }
                break;
            case 33: {
                // Every bus id except 458912 and 524448 uses the full layout below. Those two ids
                // fall through to the compact layout after the break.
                int carType = DataCanbus.sCanbusId;
                if (carType != 458912 && carType != 524448) {
                    byte data2 = frame[index + 2];
                    byte data3 = frame[index + 3];
                    byte data6 = frame[index + 6];
                    byte data7 = frame[index + 7];
                    int pos8 = index + 8;
                    byte data8 = frame[pos8];
                    byte data9 = frame[index + 9];
                    // Flags are published as the masked bit, not shifted down, so parameter 10
                    // receives 128 or 0.
                    CanbusFactory.sendParam(10, data2 & 0x80);
                    CanbusFactory.sendParam(11, data2 & 0x40);
                    CanbusFactory.sendParam(12, data2 & 0x20);
                    CanbusFactory.sendParam(13, data2 & 8);
                    CanbusFactory.sendParam(14, data2 & 4);
                    CanbusFactory.sendParam(15, data2 & 2);
                    CanbusFactory.sendParam(67, data2 & 1);
                    CanbusFactory.sendParam(18, data3 & 0x80);
                    CanbusFactory.sendParam(19, data3 & 0x40);
                    CanbusFactory.sendParam(20, data3 & 0x20);
                    CanbusFactory.sendParam(21, data3 & 0xf);
                    int leftPos = index + 4;
                    int leftTemp = frame[leftPos] & 0xff;
                    int rightPos = index + 5;
                    int rightTemp = frame[rightPos] & 0xff;
                    // When this system property is true, the left and right raw temperatures swap.
                    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                        leftTemp = frame[rightPos] & 0xff;
                        rightTemp = frame[leftPos] & 0xff;
                    }
                    int[] unit = new int[1];
                    int fahrenheit = data6 & 1;
                    unit[0] = fahrenheit;
                    CanbusFactory.sendParam(37, unit);
                    // A raw value of 0 sends −2 and 31 sends −3. Any other value is converted, so
                    // raw 10 gives 205, or 690 when the Fahrenheit bit is set, or 669 when the
                    // temperature property equals 1.
                    if (leftTemp != 0) {
                        if (leftTemp != 31) {
                            int temp = leftTemp * 5 + 155;
                            if (fahrenheit == 1) {
                                temp = leftTemp * 10 + 590;
                            } else if (SystemProperties.getInt("persist.fyt.temperature", 0) == 1) {
                                temp = leftTemp * 9 + 579;
                            }
                            CanbusFactory.sendParam(27, temp);
                        } else {
                            CanbusFactory.sendParam(27, -3);
                        }
                    } else {
                        CanbusFactory.sendParam(27, -2);
                    }
                    if (rightTemp != 0) {
                        if (rightTemp != 31) {
                            int temp = rightTemp * 5 + 155;
                            if (fahrenheit == 1) {
                                temp = rightTemp * 10 + 590;
                            } else if (SystemProperties.getInt("persist.fyt.temperature", 0) == 1) {
                                temp = rightTemp * 9 + 579;
                            }
                            CanbusFactory.sendParam(28, temp);
                        } else {
                            CanbusFactory.sendParam(28, -3);
                        }
                    } else {
                        CanbusFactory.sendParam(28, -2);
                    }
                    CanbusFactory.sendParam(65, data6 >> 7 & 1);
                    CanbusFactory.sendParam(54, data6 & 0x20);
                    CanbusFactory.sendParam(53, data6 & 8);
                    CanbusFactory.sendParam(76, 4 & data6);
                    CanbusFactory.sendParam(66, data7 & 0x80);
                    CanbusFactory.sendParam(29, data7 >> 4 & 3);
                    CanbusFactory.sendParam(72, data7 >> 3 & 1);
                    CanbusFactory.sendParam(30, data7 & 3);
                    CanbusFactory.sendParam(31, data8 >> 6 & 3);
                    CanbusFactory.sendParam(32, data8 >> 4 & 3);
                    // A change of bit 2 sends key events unless a property suppresses them. A rise
                    // sends key 62 unless the air activity is in front, and a fall sends key 6
                    // only when it is in front.
                    int dudu = frame[pos8] >> 2 & 1;
                    if (duduFlag != dudu) {
                        duduFlag = dudu;
                        if (!SystemProperties.getBoolean("persist.fyt.showduduair", false)) {
                            if (duduFlag == 1) {
                                if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.air.Air_Activity_All_NewAdd_HP")) {
                                    ControlHub.CanbusKeys.sendKey(62, 0);
                                    ControlHub.CanbusKeys.sendKey(62, 1);
                                }
                            } else if (duduFlag == 0 && CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.air.Air_Activity_All_NewAdd_HP")) {
                                ControlHub.CanbusKeys.sendKey(6, 0);
                                ControlHub.CanbusKeys.sendKey(6, 1);
                            }
                        }
                    }
                    CanbusFactory.sendParam(69, data8 & 3);
                    int[] rear = new int[1];
                    int pos10 = index + 10;
                    // Bit 7 of byte 10 goes to parameter 358 and bits 5–6 to parameter 359.
                    rear[0] = frame[pos10] >> 7 & 1;
                    CanbusFactory.sendParam(358, rear);
                    CanbusFactory.sendParam(359, frame[pos10] >> 5 & 3);
                    break;
                }
                int status = frame[index + 2] & 255;
                int flowMode = status >> 5 & 7;
                int upFlow;
                int bodyFlow;
                int footFlow;
                // The three-bit mode in bits 5–7 sets the up, body and foot outputs. 1 is body, 2
                // is body and foot, 3 is foot, 4 is up and foot, 5 is up, and any other value
                // clears all three. The raw mode is also published as parameter 77.
                if (flowMode == 1) {
                    upFlow = 0;
                    footFlow = 0;
                    bodyFlow = 1;
                } else if (flowMode == 2) {
                    upFlow = 0;
                    bodyFlow = 1;
                    footFlow = 1;
                } else if (flowMode == 3) {
                    upFlow = 0;
                    bodyFlow = 0;
                    footFlow = 1;
                } else if (flowMode == 4) {
                    bodyFlow = 0;
                    upFlow = 1;
                    footFlow = 1;
                } else if (flowMode == 5) {
                    bodyFlow = 0;
                    footFlow = 0;
                    upFlow = 1;
                } else {
                    upFlow = 0;
                    bodyFlow = 0;
                    footFlow = 0;
                }

                CanbusFactory.sendParam(18, upFlow);
                CanbusFactory.sendParam(19, bodyFlow);
                CanbusFactory.sendParam(20, footFlow);
                CanbusFactory.sendParam(77, flowMode);
                CanbusFactory.sendParam(13, status >> 4 & 1);
                // A set bit 3 sends 0, otherwise a set bit 2 sends 1, and with neither set
                // parameter 12 is left unchanged.
                if ((status >> 3 & 1) == 1) {
                    CanbusFactory.sendParam(12, 0);
                } else if ((status >> 2 & 1) == 1) {
                    CanbusFactory.sendParam(12, 1);
                }

                CanbusFactory.sendParam(11, status >> 1 & 1);
                // Parameter 10 is the inverse of bit 0.
                if ((status >> 0 & 1) == 1) {
                    CanbusFactory.sendParam(10, 0);
                } else {
                    CanbusFactory.sendParam(10, 1);
                }

                int extra = frame[index + 3] & 255;
                CanbusFactory.sendParam(21, extra >> 4 & 15);
                CanbusFactory.sendParam(53, extra >> 3 & 1);
                CanbusFactory.sendParam(65, extra >> 2 & 1);
                CanbusFactory.sendParam(38, extra >> 1 & 1);
                CanbusFactory.sendParam(14, extra >> 0 & 1);
                // Bits 2–7 of bytes 4 and 5 are the temperatures, swapped by the property. Their
                // low two bits go to parameters 29 and 30 and are never swapped.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    CanbusFactory.sendParam(27, frame[index + 5] >> 2 & 63);
                    CanbusFactory.sendParam(28, frame[index + 4] >> 2 & 63);
                } else {
                    CanbusFactory.sendParam(27, frame[index + 4] >> 2 & 63);
                    CanbusFactory.sendParam(28, frame[index + 5] >> 2 & 63);
                }

                CanbusFactory.sendParam(29, frame[index + 4] >> 0 & 3);
                CanbusFactory.sendParam(30, frame[index + 5] >> 0 & 3);
                break;
            }
            case 34:
                if (CanBusState.isEnabled()) {
                    byte data2 = frame[index + 2];
                    byte data3 = frame[index + 3];
                    byte data4 = frame[index + 4];
                    byte data5 = frame[index + 5];
                    // Corner sensors are scaled over 60 and middle sensors over 165, then capped
                    // at 10. For example, corner 30 gives 5 and corner 200 gives 33, capped to 10.
                    int level = (data2 & 255) * 10 / 60;
                    HandlerMain.radarRl(level > 10 ? 10 : level);
                    level = (data3 & 255) * 10 / 165;
                    HandlerMain.radarRml(level > 10 ? 10 : level);
                    level = (data4 & 255) * 10 / 165;
                    HandlerMain.radarRmr(level > 10 ? 10 : level);
                    level = (data5 & 255) * 10 / 60;
                    HandlerMain.radarRr(level > 10 ? 10 : level);
                    // A rear radar frame stops a running tickTimer countdown by setting it to −1.
                    if (countdown > 0) {
                        countdown = -1;
                    }
                }
                break;
            case 35:
                if (CanBusState.isEnabled()) {
                    byte data2 = frame[index + 2];
                    byte data3 = frame[index + 3];
                    byte data4 = frame[index + 4];
                    byte data5 = frame[index + 5];
                    // When all four front readings are above 60, 120, 120 and 60, the radar view
                    // is hidden. Otherwise any change from the stored readings while not reversing
                    // shows it and starts the shared countdown with radarnum 4.
                    if ((data2 & 255) > 60 && (data3 & 255) > 120 && (data4 & 255) > 120 && (data5 & 255) > 60) {
                        HandlerMain.radar(0);
                    } else if ((ControlHub.CommandPackets.RadarFl != data2 || ControlHub.CommandPackets.RadarFml != data3
                            || ControlHub.CommandPackets.RadarFmr != data4 || ControlHub.CommandPackets.RadarFr != data5)
                            && DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        ControlHub.CommandPackets.radarnum = 4;
                        ControlHub.CanbusKeys.scheduleTask(ControlHub.CommandPackets.countdownTask);
                    }

                    // The readings are stored before scaling so the next frame can compare against
                    // them. The scaling is over 60 for corners and 120 for middles, capped at 10.
                    ControlHub.CommandPackets.RadarFl = data2;
                    ControlHub.CommandPackets.RadarFml = data3;
                    ControlHub.CommandPackets.RadarFmr = data4;
                    ControlHub.CommandPackets.RadarFr = data5;
                    int level = (data2 & 255) * 10 / 60;
                    HandlerMain.radarFl(level > 10 ? 10 : level);
                    level = (data3 & 255) * 10 / 120;
                    HandlerMain.radarFml(level > 10 ? 10 : level);
                    level = (data4 & 255) * 10 / 120;
                    HandlerMain.radarFmr(level > 10 ? 10 : level);
                    level = (data5 & 255) * 10 / 60;
                    HandlerMain.radarFr(level > 10 ? 10 : level);
                }
                break;
            case 36: {
                // Bits 6 and 7 go to parameters 1 and 2, swapped when reverseFlag is nonzero. Bits
                // 4, 5, 3 and 2 go to parameters 3, 4, 5 and 0.
                byte doors = frame[index + 2];
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, doors >> 6 & 1);
                    CanbusFactory.sendParam(2, doors >> 7 & 1);
                } else {
                    CanbusFactory.sendParam(1, doors >> 7 & 1);
                    CanbusFactory.sendParam(2, doors >> 6 & 1);
                }

                CanbusFactory.sendParam(3, doors >> 4 & 1);
                CanbusFactory.sendParam(4, doors >> 5 & 1);
                CanbusFactory.sendParam(5, doors >> 3 & 1);
                CanbusFactory.sendParam(0, doors >> 2 & 1);
                break;
            }
            case 37: {
                int[] gear = new int[1];
                int pos = index + 2;
                // Parameter 121 receives bit 1 still in place, as 2 or 0, and parameter 122
                // receives bit 0.
                gear[0] = 2 & frame[pos];
                CanbusFactory.sendParam(121, gear);
                CanbusFactory.sendParam(122, frame[pos] & 1);
                if (CanBusState.isEnabled()) {
                    // A rise of bit 1 starts the tickTimer countdown at 6, and a fall idles it at
                    // −1. Frames with no change leave a running count alone.
                    int now = frame[pos] >> 1 & 1;
                    if (powerState != now) {
                        powerState = now;
                        if (now == 1) {
                            countdown = 6;
                        } else {
                            countdown = -1;
                        }
                    }
                }

                // Under lock state 0x10, bit 1 arms or disarms the back car. Under 0x35 or 0x3a it
                // shows or hides the radar instead.
                int lockState = CanBusState.lockState;
                if (lockState == 0x10) {
                    if ((frame[pos] >> 1 & 1) == 1) {
                        CanbusFactory.setArmBackCar(1);
                    } else {
                        CanbusFactory.setArmBackCar(0);
                    }
                } else if (lockState == 0x35 || lockState == 0x3a) {
                    if ((frame[pos] >> 1 & 1) == 1) {
                        HandlerMain.radar(1);
                    } else {
                        HandlerMain.radar(0);
                    }
                }
                break;
            }
            case 39: {
                int[] empty = new int[1];
                int pos = index + 2;
                // Parameter 174 is 1 when byte 2 is zero.
                empty[0] = (frame[pos] & 0xff) == 0 ? 1 : 0;
                CanbusFactory.sendParam(174, empty);
                if (CanBusState.isEnabled()) {
                    byte flags = frame[pos];
                    byte low = frame[index + 3];
                    // Byte 4 is the high byte and byte 3 the low byte of a signed 16-bit value,
                    // and the result is 1000 plus that value. For example, 0xFFCE is −50 and gives
                    // 950, and 235 gives 1235. When bit 0 of byte 2 is set, bit 28 is also set on
                    // the result.
                    int raw = frame[index + 4] << 8 & 0xff00 | low & 0xff;
                    int result;
                    if ((0x8000 & raw) != 0) {
                        if ((flags & 1) != 1) {
                            int negative = 65536 - raw;
                            int remainder = negative % 10;
                            result = 1000 - negative / 10 * 10 - remainder;
                        } else {
                            raw = 1000 - (65536 - raw);
                            result = (raw | 0x10000000) & ~0;
                        }
                    } else if ((flags & 1) != 1) {
                        int remainder = raw % 10;
                        result = raw / 10 * 10 + 1000 + remainder;
                    } else {
                        raw += 1000;
                        result = (raw | 0x10000000) & ~0;
                    }
                    HandlerMain.tempOut(result);
                }
                break;
            }
            case 40: {
                byte data2 = frame[index + 2];
                byte data3 = frame[index + 3];
                byte data4 = frame[index + 4];
                byte data5 = frame[index + 5];
                // Byte 2 bits 7 and 3, byte 3 bits 6 and 5 and its low nibble, and byte 4 bits 4–5
                // and 0–1 each go to their own parameter.
                CanbusFactory.sendParam(38, data2 >> 7 & 1);
                CanbusFactory.sendParam(43, data2 >> 3 & 1);
                CanbusFactory.sendParam(46, data3 >> 6 & 1);
                CanbusFactory.sendParam(47, data3 >> 5 & 1);
                CanbusFactory.sendParam(44, data3 & 0xf);
                CanbusFactory.sendParam(88, data4 >> 4 & 3);
                CanbusFactory.sendParam(89, data4 & 3);
                // Byte 5 uses the frame-33 codes: 0 gives −2, 31 gives −3, and any other value
                // gives value×5+155. A stored slot 37 of 1 switches to ×10+590, and the
                // temperature property to ×9+579.
                if (data5 != 0) {
                    if (data5 != 31) {
                        int temp = data5 * 5 + 155;
                        if (CanBusState.slotValues[37] == 1) {
                            temp = data5 * 10 + 590;
                        } else if (SystemProperties.getInt("persist.fyt.temperature", 0) == 1) {
                            temp = data5 * 9 + 579;
                        }
                        CanbusFactory.sendParam(40, temp);
                        break;
                    }
                    CanbusFactory.sendParam(40, -3);
                    break;
                }
                CanbusFactory.sendParam(40, -2);
                break;
            }
            case 41:
                // Once frame 125 kind 8 has set the flag, this basic steering frame is ignored for
                // the rest of the module's life.
                if (!steerFromExtendedFrame) {
                    CanbusFactory.sendSteerAngleSigned16(frame[index + 2], frame[index + 3], true, 19918);
                }
                break;
            case 47:
                if (CanBusState.isEnabled()) {
                    // A nonzero code sends a press for its row and returns. Code 0 sends the
                    // release for the stored row and clears it.
                    int code = lastPanelCode = frame[index + 2] & 0xff;
                    int row;
                    for (row = 0; row < panelKeyTable.length; ++row) {
                        if (lastPanelCode == panelKeyTable[row][0]) {
                            if (lastPanelCode != 0) {
                                activePanelRow = row;
                            }
                            break;
                        }
                    }
                    if (code != 0) {
                        if (row < panelKeyTable.length) {
                            ControlHub.CanbusKeys.sendKey(panelKeyTable[row][1], 0);
                        }
                        return;
                    }
                    int active = activePanelRow;
                    if (active < panelKeyTable.length && active != 255) {
                        ControlHub.CanbusKeys.sendKey(panelKeyTable[active][1], 1);
                    }
                    activePanelRow = 255;
                }
                break;
            case 48:
                // frameLength minus 2 is exactly the declared payload length, so a declared length
                // of 5 gives a five-byte string decoded with the platform's default charset.
                HandlerCanbus.canbusVer(new String(frame, index + 2, frameLength - 2));
                break;
            case 50: {
                byte data2 = frame[index + 2];
                byte data3 = frame[index + 3];
                byte data4 = frame[index + 4];
                byte data5 = frame[index + 5];
                // Side sensors are scaled over 90 and capped at 10. For example, 45 gives 5.
                int level = (data2 & 0xff) * 10 / 90;
                HandlerMain.radarLSF(level > 10 ? 10 : level);
                level = (data3 & 0xff) * 10 / 90;
                HandlerMain.radarLSMF(level > 10 ? 10 : level);
                level = (data4 & 0xff) * 10 / 90;
                HandlerMain.radarLSMB(level > 10 ? 10 : level);
                level = (data5 & 0xff) * 10 / 90;
                HandlerMain.radarLSB(level > 10 ? 10 : level);
                break;
            }
            case 51: {
                byte data2 = frame[index + 2];
                byte data3 = frame[index + 3];
                byte data4 = frame[index + 4];
                byte data5 = frame[index + 5];
                int level = (data2 & 0xff) * 10 / 90;
                HandlerMain.radarRSF(level > 10 ? 10 : level);
                level = (data3 & 0xff) * 10 / 90;
                HandlerMain.radarRSMF(level > 10 ? 10 : level);
                level = (data4 & 0xff) * 10 / 90;
                HandlerMain.radarRSMB(level > 10 ? 10 : level);
                level = (data5 & 0xff) * 10 / 90;
                HandlerMain.radarRSB(level > 10 ? 10 : level);
                break;
            }
            case 64:
                parseSettingsFrame(frame, index);
                break;
            case 80:
                // Byte 2 is the subtype. Most values are 16-bit with byte 4 as the low byte and
                // byte 5 as the high byte, and some are divided by 10.
                switch (frame[index + 2]) {
                    case -128:
                        CanbusFactory.sendParam(380, frame[index + 3] & 255);
                        break;
                    case 16: {
                        // Bit 0 of byte 3 moves to bit 29 above the 16-bit value, and the same
                        // combined value goes to parameters 98, 103 and 108.
                        int pos = (frame[index + 4] & 255 | frame[index + 5] << 8 & 0xff00) & 0xffff;
                        int combined = frame[index + 3] << 29 & 0x20000000 | pos;
                        CanbusFactory.sendParam(98, combined);
                        CanbusFactory.sendParam(103, combined);
                        CanbusFactory.sendParam(108, combined);
                        break;
                    }
                    case 32: {
                        // The value is divided by 10 before the bit-29 flag is added. For example,
                        // 0x03E8 (1000) with byte 3 equal to 1 gives 0x20000064.
                        int pos = (frame[index + 4] & 255 | frame[index + 5] << 8 & 0xff00) / 10 & 0x1fffffff;
                        CanbusFactory.sendParam(99, frame[index + 3] << 29 & 0x20000000 | pos);
                        break;
                    }
                    case 33: {
                        int pos = (frame[index + 4] & 255 | frame[index + 5] << 8 & 0xff00) / 10 & 0x1fffffff;
                        CanbusFactory.sendParam(109, frame[index + 3] << 29 & 0x20000000 | pos);
                        break;
                    }
                    case 34: {
                        int pos = (frame[index + 4] & 255 | frame[index + 5] << 8 & 0xff00) / 10 & 0x1fffffff;
                        CanbusFactory.sendParam(104, frame[index + 3] << 29 & 0x20000000 | pos);
                        break;
                    }
                    case 48: {
                        int pos = (frame[index + 4] & 255 | frame[index + 5] << 8 & 0xff00) & 0xffff;
                        // Bits 0–2 of byte 3 move to bits 29–31, so byte 3 equal to 5 gives
                        // 0xA0000000 plus the value, which is a negative int.
                        CanbusFactory.sendParam(97, frame[index + 3] << 29 & 0xe0000000 | pos);
                        break;
                    }
                    case 49: {
                        int pos = (frame[index + 4] & 255 | frame[index + 5] << 8 & 0xff00) & 0xffff;
                        CanbusFactory.sendParam(107, frame[index + 3] << 29 & 0xe0000000 | pos);
                        break;
                    }
                    case 50: {
                        int pos = (frame[index + 4] & 255 | frame[index + 5] << 8 & 0xff00) & 0xffff;
                        CanbusFactory.sendParam(102, frame[index + 3] << 29 & 0xe0000000 | pos);
                        break;
                    }
                    case 64: {
                        int pos = (frame[index + 4] & 255 | frame[index + 5] << 8 & 0xff00) / 10 & 0xffff;
                        CanbusFactory.sendParam(101, frame[index + 3] << 29 & 0x20000000 | pos);
                        break;
                    }
                    case 65: {
                        int pos = (frame[index + 4] & 255 | frame[index + 5] << 8 & 0xff00) / 10 & 0xffff;
                        CanbusFactory.sendParam(111, frame[index + 3] << 29 & 0x20000000 | pos);
                        break;
                    }
                    case 66: {
                        int pos = (frame[index + 4] & 255 | frame[index + 5] << 8 & 0xff00) / 10 & 0xffff;
                        CanbusFactory.sendParam(106, frame[index + 3] << 29 & 0x20000000 | pos);
                        break;
                    }
                    case 80: {
                        // A 24-bit value from bytes 3, 4 and 5, with the low byte first.
                        int pos = frame[index + 3] & 255 | frame[index + 4] << 8 & 0xff00;
                        CanbusFactory.sendParam(100, (frame[index + 5] << 16 & 0xff0000 | pos) & 0xffffff);
                        break;
                    }
                    case 81: {
                        int pos = frame[index + 3] & 255 | frame[index + 4] << 8 & 0xff00;
                        CanbusFactory.sendParam(110, (frame[index + 5] << 16 & 0xff0000 | pos) & 0xffffff);
                        break;
                    }
                    case 82: {
                        int pos = frame[index + 3] & 255 | frame[index + 4] << 8 & 0xff00;
                        CanbusFactory.sendParam(105, (frame[index + 5] << 16 & 0xff0000 | pos) & 0xffffff);
                        break;
                    }
                    case 96: {
                        int unitPos = index + 3;
                        // Bit 0 of byte 3 picks the scale. With 0, buckets are 41 wide and the
                        // percentage is capped at 250. With 1, buckets are 166 wide and the cap is
                        // 1000. For example, 100 on scale 0 gives bucket 2 and 40 percent.
                        int unit = (frame[unitPos] & 1) == 0 ? 0 : 1;
                        CanbusFactory.sendParam(115, frame[unitPos] & 1);
                        int low = frame[index + 4] & 255;
                        int raw = (frame[index + 5] << 8 & 0xff00 | low) & 0xffff;
                        if (unit == 0) {
                            if (raw > -1 && raw < 41) {
                                levelIndex = 0;
                            } else if (raw >= 41 && raw < 82) {
                                levelIndex = 1;
                            } else if (raw >= 82 && raw < 123) {
                                levelIndex = 2;
                            } else if (raw >= 123 && raw < 164) {
                                levelIndex = 3;
                            } else if (raw >= 164 && raw < 205) {
                                levelIndex = 4;
                            } else if (raw >= 205) {
                                levelIndex = 5;
                            }

                            CanbusFactory.sendParam(113, levelIndex);
                            percentValue = (raw > 250 ? 250 : raw) * 100 / 250;
                            CanbusFactory.sendParam(114, percentValue);
                            break;
                        }
                        if (raw > -1 && raw < 166) {
                            levelIndex = 0;
                        } else if (raw >= 166 && raw < 332) {
                            levelIndex = 1;
                        } else if (raw >= 332 && raw < 498) {
                            levelIndex = 2;
                        } else if (raw >= 498 && raw < 664) {
                            levelIndex = 3;
                        } else if (raw >= 664 && raw < 830) {
                            levelIndex = 4;
                        } else if (raw >= 830) {
                            levelIndex = 5;
                        }

                        CanbusFactory.sendParam(113, levelIndex);
                        percentValue = (raw > 1000 ? 1000 : raw) * 100 / 1000;
                        CanbusFactory.sendParam(114, percentValue);
                        break;
                    }
                    case 112: {
                        // Each subtype publishes byte 3 and then a 16-bit amount with byte 4 as
                        // the low byte.
                        CanbusFactory.sendParam(381, frame[index + 3] & 255);
                        int[] amount = new int[1];
                        int low = frame[index + 4] & 255;
                        amount[0] = frame[index + 5] << 8 & 0xff00 | low;
                        CanbusFactory.sendParam(382, amount);
                        break;
                    }
                    case 113: {
                        CanbusFactory.sendParam(383, frame[index + 3] & 255);
                        int[] amount = new int[1];
                        int low = frame[index + 4] & 255;
                        amount[0] = frame[index + 5] << 8 & 0xff00 | low;
                        CanbusFactory.sendParam(384, amount);
                        break;
                    }
                    case 114: {
                        CanbusFactory.sendParam(385, frame[index + 3] & 255);
                        int[] amount = new int[1];
                        int low = frame[index + 4] & 255;
                        amount[0] = frame[index + 5] << 8 & 0xff00 | low;
                        CanbusFactory.sendParam(386, amount);
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 81:
                // Bytes 3–8 go to parameters 462–467 unchanged.
                CanbusFactory.sendParam(462, frame[index + 3] & 255);
                CanbusFactory.sendParam(463, frame[index + 4] & 255);
                CanbusFactory.sendParam(464, frame[index + 5] & 255);
                CanbusFactory.sendParam(465, frame[index + 6] & 255);
                CanbusFactory.sendParam(466, frame[index + 7] & 255);
                CanbusFactory.sendParam(467, frame[index + 8] & 255);
                break;
            case 82: {
                // Unlike frame 80, these 16-bit pairs put the high byte first, so bytes 2 and 3
                // set to 1 and 0 give 256.
                CanbusFactory.sendParam(365, frame[index + 2] << 8 & 0xff00 | frame[index + 3] & 255);
                CanbusFactory.sendParam(366, frame[index + 4] << 8 & 0xff00 | frame[index + 5] & 255);
                int[] mode = new int[1];
                int pos = index + 6;
                mode[0] = 3 & frame[pos] >> 6;
                CanbusFactory.sendParam(367, mode);
                CanbusFactory.sendParam(368, frame[pos] >> 5 & 1);
                CanbusFactory.sendParam(369, frame[pos] >> 2 & 7);
                CanbusFactory.sendParam(370, frame[index + 7] & 255);
                CanbusFactory.sendParam(371, frame[index + 8] << 8 & 0xff00 | frame[index + 9] & 255);
                CanbusFactory.sendParam(372, frame[index + 10] << 8 & 0xff00 | frame[index + 11] & 255);
                CanbusFactory.sendParam(373, frame[index + 12] & 255);
                break;
            }
            case 83: {
                // Kind 0 publishes one 16-bit value with the low byte first. Kinds 16 and 17 each
                // publish fifteen {index, value} pairs to slots 375 or 376, read from bytes 3–32.
                // Other kinds are ignored.
                int kind = frame[index + 2] & 0xff;
                if (kind != 0) {
                    if (kind != 16) {
                        if (kind != 17) {
                            break;
                        }
                        for (int i = 0; i < 15; ++i) {
                            int[] entry = new int[2];
                            entry[0] = i;
                            int pos = index + i * 2;
                            int high = frame[pos + 4] << 8 & 0xff00;
                            entry[1] = frame[pos + 3] & 0xff | high;
                            ModuleCallbackList.update(CanBusState.widgetSlots, 376, entry, null, null);
                        }
                        break;
                    }
                    for (int i = 0; i < 15; ++i) {
                        int[] entry = new int[2];
                        entry[0] = i;
                        int pos = index + i * 2;
                        int high = frame[pos + 4] << 8 & 0xff00;
                        entry[1] = frame[pos + 3] & 0xff | high;
                        ModuleCallbackList.update(CanBusState.widgetSlots, 375, entry, null, null);
                    }
                    break;
                }
                int[] single = new int[1];
                int high = frame[index + 4] << 8 & 0xff00;
                single[0] = frame[index + 3] & 0xff | high;
                CanbusFactory.sendParam(374, single);
                break;
            }
            case 84:
                parseProfileFrame(frame, index);
                break;
            case 96: {
                int pos = index + 2;
                // Slot 0 is always sent, as 50 when byte 9 is 0 and 49 otherwise. Slots 1 up to
                // the count minus one, with the count capped at 6, take bytes 3 onward plus one.
                // For example, a count of 3 fills slots 1 and 2 and leaves slots 3–5 as they were.
                int count = frame[pos] & 255;
                int limit = count > 6 ? 6 : count;
                int[] first = new int[]{0, (frame[index + 9] & 255) == 0 ? 50 : 49};
                if (CanbusFactory.sendCommand(172, first, this.sixSlotValues[0])) {
                    this.sixSlotValues[0] = first;
                }

                for (int i = 1; i < limit; ++i) {
                    int[] entry = new int[]{i, frame[pos + i] + 1 & 255};
                    if (CanbusFactory.sendCommand(172, entry, this.sixSlotValues[i])) {
                        this.sixSlotValues[i] = entry;
                    }
                }
                break;
            }
            case 97: {
                // The count is 16-bit with the low byte first, capped at 7. Slot i takes byte 4+2i
                // plus one, and the slots above the count are sent as 0. For example, a count of 2
                // fills slots 0 and 1 from bytes 4 and 6 and zeroes slots 2–6. A count of 0 zeroes
                // all seven.
                int high = (frame[index + 3] & 255) << 8;
                int pos = index + 2;
                int count = high | frame[pos] & 255;
                if (count > 7) {
                    count = 7;
                }

                if (count > 0) {
                    for (int i = 0; i < count; ++i) {
                        int[] entry = new int[]{i, (frame[(i + 1) * 2 + pos] & 255) + 1};
                        if (CanbusFactory.sendCommand(171, entry, this.sevenSlotValues[i])) {
                            this.sevenSlotValues[i] = entry;
                        }
                    }

                    for (; count < 7; ++count) {
                        int[] entry = new int[]{count, 0};
                        if (CanbusFactory.sendCommand(171, entry, this.sevenSlotValues[count])) {
                            this.sevenSlotValues[count] = entry;
                        }
                    }
                    break;
                }

                for (int i = 0; i < 7; ++i) {
                    int[] entry = new int[]{i, 0};
                    if (CanbusFactory.sendCommand(171, entry, this.sevenSlotValues[i])) {
                        this.sevenSlotValues[i] = entry;
                    }
                }
                break;
            }
            case 98: {
                // The count is capped at 3, and 0 sends nothing. Slots up to the count take bytes
                // 3 onward, and the remaining slots of the three are sent as 0.
                int count = frame[index + 2] & 255;
                if (count > 0) {
                    if (count > 3) {
                        count = 3;
                    }

                    if (count == 1) {
                        int[] entry = new int[2];
                        entry[0] = 0;
                        int pos = index + 3;
                        entry[1] = frame[pos] & 255;
                        if (CanbusFactory.sendCommand(173, entry, this.threeSlotValues[0])) {
                            this.threeSlotValues[0] = new int[]{0, frame[pos] & 255};
                        }

                        for (int i = 1; i < 3; ++i) {
                            int[] empty = new int[]{i, 0};
                            if (CanbusFactory.sendCommand(173, empty, this.threeSlotValues[i])) {
                                this.threeSlotValues[i] = empty;
                            }
                        }
                    } else if (count == 2) {
                        for (int i = 0; i < 2; ++i) {
                            int[] entry = new int[]{i, frame[index + 3 + i] & 255};
                            if (CanbusFactory.sendCommand(173, entry, this.threeSlotValues[i])) {
                                this.threeSlotValues[i] = entry;
                            }

                            if (CanbusFactory.sendCommand(173, new int[]{2, 0}, this.threeSlotValues[2])) {
                                this.threeSlotValues[2] = new int[]{2, 0};
                            }
                        }
                    } else if (count == 3) {
                        for (int i = 0; i < 3; ++i) {
                            int[] entry = new int[]{i, frame[index + 3 + i] & 255};
                            if (CanbusFactory.sendCommand(173, entry, this.threeSlotValues[i])) {
                                this.threeSlotValues[i] = entry;
                            }
                        }
                    } else {
                        for (int i = 0; i < 3; ++i) {
                            int[] entry = new int[]{i, 0};
                            if (CanbusFactory.sendCommand(173, entry, this.threeSlotValues[i])) {
                                this.threeSlotValues[i] = entry;
                            }
                        }
                    }
                }
                break;
            }
            case 99: {
                // Kind 0 reads frameLength−3 characters after the kind byte, so a declared length
                // of 6 gives 5 characters. Kinds 16 and 32 put the low nibble of byte 3 in bits
                // 24–27 and bytes 5 and 4 below it. Kinds 17 and 33 also put its high nibble in
                // bits 16–19. For example, kind 16 with bytes 0x02, 0x34 and 0x12 gives
                // 0x02001234.
                byte kind = frame[index + 2];
                if (kind == 0) {
                    StringBuilder text = new StringBuilder();

                    for (int i = 0; i < frameLength - 3; ++i) {
                        text.append((char) frame[index + 3 + i]);
                    }

                    previousText = currentText;
                    setText(text.toString());
                    CanbusFactory.sendStringParamTrue(179, currentText, previousText);
                } else if (kind == 16) {
                    int high = (frame[index + 3] & 15) << 24;
                    int low = frame[index + 4] & 255;
                    CanbusFactory.sendParam(167, (frame[index + 5] & 255) << 8 | low | high);
                } else if (kind == 17) {
                    int pos = index + 3;
                    int high = (frame[pos] & 15) << 24;
                    int middle = (frame[pos] & 240) << 12 | high;
                    int low = frame[index + 4] & 255;
                    CanbusFactory.sendParam(168, (frame[index + 5] & 255) << 8 | low | middle);
                } else if (kind == 32) {
                    int high = (frame[index + 3] & 15) << 24;
                    int low = frame[index + 4] & 255;
                    CanbusFactory.sendParam(169, (frame[index + 5] & 255) << 8 | low | high);
                } else if (kind == 33) {
                    int pos = index + 3;
                    int high = (frame[pos] & 15) << 24;
                    int middle = (frame[pos] & 240) << 12 | high;
                    int low = frame[index + 4] & 255;
                    CanbusFactory.sendParam(170, (frame[index + 5] & 255) << 8 | low | middle);
                }
                break;
            }
            case 101: {
                byte data2 = frame[index + 2];
                byte data3 = frame[index + 3];
                byte data4 = frame[index + 4];
                byte data5 = frame[index + 5];
                // The signed bytes are published as they are, so 0xFF arrives as −1.
                CanbusFactory.sendParam(184, data2);
                CanbusFactory.sendParam(185, data3);
                CanbusFactory.sendParam(186, data4);
                CanbusFactory.sendParam(187, data5);
                break;
            }
            case 102: {
                byte data2 = frame[index + 2];
                byte data3 = frame[index + 3];
                byte data4 = frame[index + 4];
                byte data5 = frame[index + 5];
                byte data6 = frame[index + 6];
                byte data7 = frame[index + 7];
                CanbusFactory.sendParam(251, data2);
                CanbusFactory.sendParam(184, data3);
                CanbusFactory.sendParam(185, data4);
                CanbusFactory.sendParam(186, data5);
                CanbusFactory.sendParam(187, data6);
                // The unit from bits 0–1 of byte 7 picks the scaling: unchanged, halved or times
                // four. Each widget value also carries its position 1–4 in bits 8–11 and the unit
                // in bits 12–13. For example, unit 1 with byte 3 equal to 100 gives 0x1132.
                int[] unitArray = new int[1];
                int unit = data7 & 3;
                unitArray[0] = unit;
                CanbusFactory.sendParam(252, unitArray);
                switch (unit) {
                    case 0:
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{8, (data3 & 0xff) | 0x100}, null, null);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{8, (data4 & 0xff) | 0x200}, null, null);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{8, (data5 & 0xff) | 0x300}, null, null);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{8, (data6 & 0xff) | 0x400}, null, null);
                        break;
                    case 1:
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{8, (data3 & 0xff) * 5 / 10 | 0x1100}, null, null);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{8, (data4 & 0xff) * 5 / 10 | 0x1200}, null, null);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{8, (data5 & 0xff) * 5 / 10 | 0x1300}, null, null);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{8, (data6 & 0xff) * 5 / 10 | 0x1400}, null, null);
                        break;
                    case 2:
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{8, (data3 & 0xff) * 4 | 0x2100}, null, null);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{8, (data4 & 0xff) * 4 | 0x2200}, null, null);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{8, (data5 & 0xff) * 4 | 0x2300}, null, null);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{8, (data6 & 0xff) * 4 | 0x2400}, null, null);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 104:
                CanbusFactory.sendParam(378, frame[index + 2] & 255);
                CanbusFactory.sendParam(379, frame[index + 3] & 255);
                break;
            case 105: {
                int pos = index + 2;
                // Acts only when the byte changes. A change to 1 while not muted, or from 1 to 0
                // while muted, sends key 12. The new byte is then published and stored.
                int newState = frame[pos] & 255;
                int last = lastSwitchState;
                if (last != newState) {
                    if (newState == 1) {
                        if (DataSound.sMuteSrc != 1) {
                            ControlHub.CanbusKeys.sendKey(12, 0);
                            ControlHub.CanbusKeys.sendKey(12, 1);
                        }
                    } else if (last == 1 && newState == 0 && DataSound.sMuteSrc == 1) {
                        ControlHub.CanbusKeys.sendKey(12, 0);
                        ControlHub.CanbusKeys.sendKey(12, 1);
                    }

                    CanbusFactory.sendParam(460, frame[pos] & 255);
                    lastSwitchState = newState;
                }
                break;
            }
            case 125: {
                // Kind 1 passes bits 3 and 4 to one of two view helpers chosen by a property. Kind
                // 3 publishes a 16-bit value divided by 100, so 10000 gives 100. Kind 8 sets the
                // extended-steering flag. Kind 9 subtracts 40, so 65 gives 25.
                int kind = frame[index + 2] & 0xff;
                if (kind == 1) {
                    int pos = index + 3;
                    if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                        Type1Xp1Data.CanbusRightAndLeft360View(frame[pos] >> 3 & 1, frame[pos] >> 4 & 1, 0);
                    } else {
                        Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(frame[pos] >> 3 & 1, frame[pos] >> 4 & 1, 0);
                    }
                } else if (kind == 6) {
                    ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{3, frame[index + 3] >> 0 & 1}, null, null);
                    ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{4, frame[index + 4] >> 0 & 0xf}, null, null);
                } else if (kind == 3) {
                    int high = frame[index + 4] << 8 & 0xff00;
                    int speed = (frame[index + 3] & 0xff | high) / 100;
                    CanbusFactory.sendParam(1031, speed);
                    ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, speed}, null, null);
                } else if (kind == 4) {
                    int high = frame[index + 7] << 8 & 0xff00;
                    int reading = (frame[index + 6] & 0xff | high) / 10;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{5, reading}, null, null);
                } else if (kind == 8) {
                    byte angleLow = frame[index + 3];
                    byte angleHigh = frame[index + 4];
                    steerFromExtendedFrame = true;
                    CanbusFactory.sendSteerAngleSigned16(angleLow, angleHigh, true, 540);
                } else if (kind == 9) {
                    int temperature = (frame[index + 4] & 0xff) - 40;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{2, temperature}, null, null);
                }
                break;
            }
            default:
                break;
        }
    }

    private void parseSettingsFrame(byte[] frame, int index) {
        // Byte 2 is the subtype, and most cases publish single bits or nibbles of bytes 3–6 as
        // separate parameters.
        switch (frame[index + 2]) {
            case -128: {
                int[] first = new int[1];
                int pos = index + 3;
                first[0] = frame[pos] & 1;
                CanbusFactory.sendParam(153, first);
                CanbusFactory.sendParam(154, frame[pos] & 2);
                CanbusFactory.sendParam(155, frame[pos] & 4);
                CanbusFactory.sendParam(156, frame[pos] & 8);
                CanbusFactory.sendParam(157, frame[pos] & 0x10);
                CanbusFactory.sendParam(158, frame[pos] & 0x20);
                CanbusFactory.sendParam(159, frame[pos] & 0x40);
                CanbusFactory.sendParam(160, frame[pos] & 0x80);
                int[] second = new int[1];
                int pos1 = index + 4;
                second[0] = frame[pos1] & 1;
                CanbusFactory.sendParam(161, second);
                CanbusFactory.sendParam(182, frame[pos1] & 2);
                break;
            }
            case -112: {
                int[] first = new int[1];
                int pos = index + 3;
                first[0] = frame[pos] & 1;
                CanbusFactory.sendParam(180, first);
                CanbusFactory.sendParam(181, (frame[pos] & 2) >> 1);
                CanbusFactory.sendParam(163, (frame[pos] & 4) >> 2 == 0 ? 0 : 1);
                CanbusFactory.sendParam(335, (frame[pos] & 8) >> 3);
                CanbusFactory.sendParam(164, (frame[pos] & 0xf0) >> 4 & 0xff);
                int[] second = new int[1];
                int pos1 = index + 4;
                second[0] = frame[pos1] & 0xf & 0xff;
                CanbusFactory.sendParam(165, second);
                CanbusFactory.sendParam(166, (frame[pos1] & 0xf0) >> 4 & 0xff);
                break;
            }
            case -96: {
                byte data3 = frame[index + 3];
                byte data4 = frame[index + 4];
                byte data5 = frame[index + 5];
                // If bit 4 or bit 5 of byte 3 is set, launchDrivingInfo runs before the nibbles
                // are published.
                if ((data3 >> 4 & 1 | data3 >> 5 & 1) == 1) {
                    launchDrivingInfo();
                }
                CanbusFactory.sendParam(190, data3 & 0xf);
                CanbusFactory.sendParam(191, data4 >> 4 & 0xf);
                CanbusFactory.sendParam(192, data4 & 0xf);
                CanbusFactory.sendParam(193, data5 >> 4 & 0xf);
                CanbusFactory.sendParam(194, data5 & 0xf);
                CanbusFactory.sendParam(336, frame[index + 6] & 7);
                break;
            }
            case -48:
                CanbusFactory.sendParam(1013, frame[index + 3] & 0xff);
                CanbusFactory.sendParam(213, frame[index + 4] & 0xff);
                CanbusFactory.sendParam(214, frame[index + 5] & 0xff);
                CanbusFactory.sendParam(215, frame[index + 6] & 0xff);
                break;
            case 0:
                CanbusFactory.sendParam(362, frame[index + 3] & 0xff);
                break;
            case 16:
                CanbusFactory.sendParam(162, frame[index + 3] & 3);
                CanbusFactory.sendParam(388, frame[index + 4] & 0xff);
                break;
            case 32: {
                int[] first = new int[1];
                int pos = index + 3;
                // Bit 1 of byte 3 becomes bit 8 above byte 4, so 2 and 0x2C give 300.
                int high = (frame[pos] & 2) << 7;
                first[0] = 0xff & frame[index + 4] | high;
                CanbusFactory.sendParam(125, first);
                CanbusFactory.sendParam(124, frame[pos] & 1);
                CanbusFactory.sendParam(253, frame[index + 5] & 3);
                break;
            }
            case 64: {
                int[] first = new int[1];
                int pos = index + 3;
                first[0] = frame[pos] & 1;
                CanbusFactory.sendParam(116, first);
                int[] second = new int[1];
                int pos1 = index + 4;
                // clampLevel minus one maps a nibble to 0–8. For example, 0 gives 0, 5 gives 4,
                // and 15 gives 8.
                second[0] = clampLevel(frame[pos1] & 0xf) - 1;
                CanbusFactory.sendParam(117, second);
                CanbusFactory.sendParam(118, clampLevel((frame[pos1] & 0xf0) >> 4) - 1);
                int[] third = new int[1];
                int pos2 = index + 5;
                third[0] = clampLevel(frame[pos2] & 0xf) - 1;
                CanbusFactory.sendParam(119, third);
                CanbusFactory.sendParam(120, clampLevel((frame[pos2] & 0xf0) >> 4) - 1);
                CanbusFactory.sendParam(327, frame[pos] >> 1 & 1);
                CanbusFactory.sendParam(328, frame[pos] >> 2 & 1);
                CanbusFactory.sendParam(329, frame[pos] >> 3 & 1);
                CanbusFactory.sendParam(390, frame[pos] >> 7 & 1);
                // A set bit 7 starts the parking activity on every such frame, not only when the
                // bit rises.
                if ((frame[pos] >> 7 & 1) == 1) {
                    launchActivity("com.valdetra.carinfo.golf7.Golf7FunctionalParkingAndManoeurvrinActi");
                }
                int[] fourth = new int[1];
                int pos3 = index + 6;
                fourth[0] = frame[pos3] & 0xf;
                CanbusFactory.sendParam(330, fourth);
                int lockState = CanBusState.lockState;
                // Only under lock states 0x35 and 0x3a: a parking state of 7 in bits 4–6 disarms
                // the back car, and any other value arms it. State 4 then turns the radar off.
                // Otherwise bit 7 of byte 6 turns the radar on when set and off when clear,
                // sending only when the radar flag differs.
                if (lockState == 0x35 || lockState == 0x3a) {
                    CanbusFactory.sendParam(1013, frame[pos3] & 0xff);
                    if ((parkingState = frame[pos3] >> 4 & 7) == 7) {
                        CanbusFactory.setArmBackCar(0);
                    } else {
                        CanbusFactory.setArmBackCar(1);
                        if ((frame[pos3] >> 4 & 7) == 4) {
                            if (DataMain.sRadar == 1) {
                                HandlerMain.radar(0);
                            }
                        } else if ((frame[pos3] >> 7 & 1) == 1) {
                            if (DataMain.sRadar == 0) {
                                HandlerMain.radar(1);
                            }
                        } else if ((frame[pos3] >> 7 & 1) == 0 && DataMain.sRadar == 1) {
                            HandlerMain.radar(0);
                        }
                    }
                }
                break;
            }
            case 96: {
                int[] first = new int[1];
                int pos = index + 3;
                first[0] = frame[pos] & 1;
                CanbusFactory.sendParam(148, first);
                CanbusFactory.sendParam(149, frame[pos] & 2);
                CanbusFactory.sendParam(151, frame[pos] & 4);
                CanbusFactory.sendParam(152, frame[pos] & 8);
                CanbusFactory.sendParam(150, frame[index + 4] & 1);
                break;
            }
            case 112: {
                int[] first = new int[1];
                int pos = index + 3;
                first[0] = frame[pos] & 0xf & 0xff;
                CanbusFactory.sendParam(136, first);
                CanbusFactory.sendParam(137, (frame[pos] & 0xf0) >> 4 & 0xff);
                int[] second = new int[1];
                int pos1 = index + 4;
                second[0] = frame[pos1] & 1;
                CanbusFactory.sendParam(138, second);
                CanbusFactory.sendParam(209, frame[pos1] >> 1 & 1);
                CanbusFactory.sendParam(332, frame[pos1] >> 2 & 1);
                CanbusFactory.sendParam(333, frame[pos1] >> 3 & 1);
                CanbusFactory.sendParam(334, frame[pos1] >> 4 & 1);
                CanbusFactory.sendParam(360, frame[pos1] >> 5 & 1);
                CanbusFactory.sendParam(361, frame[pos1] >> 6 & 1);
                break;
            }
            case -64:
                CanbusFactory.sendParam(349, frame[index + 3] >> 0 & 3);
                CanbusFactory.sendParam(350, frame[index + 5] >> 7 & 1);
                CanbusFactory.sendParam(351, frame[index + 6] & 0xff);
                CanbusFactory.sendParam(352, frame[index + 4] & 0xff);
                break;
            case -63:
                CanbusFactory.sendParam(353, frame[index + 3] & 0xff);
                CanbusFactory.sendParam(354, frame[index + 4] & 0xff);
                CanbusFactory.sendParam(355, frame[index + 5] & 0xff);
                break;
            case 48: {
                int[] first = new int[1];
                int pos = index + 3;
                first[0] = frame[pos] & 1;
                CanbusFactory.sendParam(323, first);
                CanbusFactory.sendParam(134, frame[pos] & 2);
                // A set bit 7 starts the driver-assistance activity on every such frame and is
                // also published as parameter 389.
                if ((frame[pos] >> 7 & 1) == 1) {
                    launchActivity("com.valdetra.carinfo.golf7.Golf7FunctionalDriverAssistanceActi");
                }
                CanbusFactory.sendParam(389, frame[pos] >> 7 & 1);
                int[] second = new int[1];
                int pos1 = index + 4;
                second[0] = frame[pos1] & 1;
                CanbusFactory.sendParam(132, second);
                CanbusFactory.sendParam(356, frame[pos1] >> 1 & 1);
                break;
            }
            case 49: {
                int[] first = new int[1];
                int pos = index + 3;
                first[0] = frame[pos] & 1;
                CanbusFactory.sendParam(127, first);
                CanbusFactory.sendParam(129, frame[pos] & 2);
                CanbusFactory.sendParam(130, frame[pos] & 4);
                CanbusFactory.sendParam(131, frame[pos] & 8);
                int[] second = new int[1];
                int pos1 = index + 4;
                second[0] = frame[pos1] & 0xf;
                CanbusFactory.sendParam(126, second);
                CanbusFactory.sendParam(128, (frame[pos1] & 0xf0) >> 4 & 0xff);
                int[] third = new int[1];
                int pos2 = index + 5;
                third[0] = 3 & frame[pos2] >> 2;
                CanbusFactory.sendParam(324, third);
                CanbusFactory.sendParam(325, frame[pos2] >> 1 & 1);
                CanbusFactory.sendParam(326, frame[pos2] >> 0 & 1);
                CanbusFactory.sendParam(357, frame[pos2] >> 4 & 0xf);
                break;
            }
            case -80: {
                int[] first = new int[1];
                int pos = index + 3;
                first[0] = frame[pos] & 4;
                CanbusFactory.sendParam(337, first);
                CanbusFactory.sendParam(208, frame[pos] & 2);
                CanbusFactory.sendParam(338, frame[pos] & 1);
                break;
            }
            case -79: {
                int[] first = new int[1];
                int pos = index + 3;
                first[0] = frame[pos] >> 4 & 0xf;
                CanbusFactory.sendParam(339, first);
                CanbusFactory.sendParam(340, frame[pos] >> 0 & 0xf);
                int[] second = new int[1];
                int pos1 = index + 4;
                second[0] = frame[pos1] >> 4 & 0xf;
                CanbusFactory.sendParam(341, second);
                CanbusFactory.sendParam(342, frame[pos1] >> 0 & 0xf);
                int[] third = new int[1];
                int pos2 = index + 5;
                third[0] = frame[pos2] >> 7 & 1;
                CanbusFactory.sendParam(343, third);
                CanbusFactory.sendParam(344, frame[pos2] >> 6 & 1);
                break;
            }
            case -78: {
                int[] first = new int[1];
                int pos = index + 3;
                first[0] = frame[pos] >> 7 & 1;
                CanbusFactory.sendParam(345, first);
                CanbusFactory.sendParam(346, frame[pos] >> 4 & 7);
                CanbusFactory.sendParam(347, frame[pos] >> 3 & 1);
                CanbusFactory.sendParam(348, frame[index + 4] >> 6 & 3);
                break;
            }
            case 80: {
                int[] first = new int[1];
                int pos = index + 3;
                first[0] = frame[pos] & 0xf;
                CanbusFactory.sendParam(139, first);
                CanbusFactory.sendParam(140, frame[pos] & 0x10);
                CanbusFactory.sendParam(141, frame[pos] & 0x20);
                CanbusFactory.sendParam(175, frame[pos] & 0x40);
                CanbusFactory.sendParam(143, frame[index + 4] & 0xff);
                CanbusFactory.sendParam(146, frame[index + 5] & 0xff);
                CanbusFactory.sendParam(147, frame[index + 6] & 0xff);
                break;
            }
            case 81: {
                int[] first = new int[1];
                int pos = index + 3;
                first[0] = frame[pos] & 1;
                CanbusFactory.sendParam(142, first);
                CanbusFactory.sendParam(277, frame[pos] >> 1 & 7);
                CanbusFactory.sendParam(144, frame[index + 4] & 0xff);
                CanbusFactory.sendParam(145, frame[index + 5] & 0xff);
                int[] second = new int[1];
                int pos1 = index + 6;
                second[0] = frame[pos1] >> 1 & 1;
                CanbusFactory.sendParam(205, second);
                CanbusFactory.sendParam(206, frame[pos1] >> 0 & 1);
                CanbusFactory.sendParam(363, frame[pos1] >> 3 & 1);
                CanbusFactory.sendParam(364, frame[pos1] >> 4 & 0xf);
                break;
            }
            case 82: {
                CanbusFactory.sendParam(203, frame[index + 3] & 0xff);
                CanbusFactory.sendParam(204, frame[index + 4] & 0xff);
                int[] first = new int[1];
                int pos = index + 5;
                first[0] = frame[pos] & 0x3f;
                CanbusFactory.sendParam(202, first);
                CanbusFactory.sendParam(331, frame[pos] >> 6 & 3);
                CanbusFactory.sendParam(207, frame[index + 6] & 0xff);
                break;
            }
            case 83: {
                CanbusFactory.sendParam(387, frame[index + 3] & 0xff);
                int[] first = new int[1];
                int pos = index + 4;
                first[0] = frame[pos] >> 7 & 1;
                CanbusFactory.sendParam(391, first);
                CanbusFactory.sendParam(392, frame[pos] >> 0 & 0xf);
                CanbusFactory.sendParam(393, frame[index + 5] >> 0 & 0x3f);
                CanbusFactory.sendParam(394, frame[index + 6] >> 0 & 0x3f);
                break;
            }
            default:
                break;
        }
    }

    private void parseProfileFrame(byte[] frame, int index) {
        int[] kindArray = new int[1];
        int kindPos = index + 2;
        // The profile kind is published as parameter 395 before any decoding. Kinds 1, 2 and 3
        // start their blocks at 399, 418 and 437, each nineteen parameters apart.
        kindArray[0] = frame[kindPos] & 0xff;
        CanbusFactory.sendParam(395, kindArray);
        switch (frame[kindPos]) {
            case 0: {
                int[] first = new int[1];
                int pos = index + 3;
                first[0] = frame[pos] >> 2 & 1;
                CanbusFactory.sendParam(396, first);
                CanbusFactory.sendParam(397, frame[pos] >> 1 & 1);
                CanbusFactory.sendParam(398, frame[pos] >> 0 & 1);
                break;
            }
            case 1:
                sendProfile(frame, index, 399);
                break;
            case 2:
                sendProfile(frame, index, 418);
                break;
            case 3:
                sendProfile(frame, index, 437);
                break;
            default:
                break;
        }
    }

    // sends the nineteen values of one profile block starting at the given parameter id
    private void sendProfile(byte[] frame, int index, int firstId) {
        // Bytes 3 and 4 are whole values, and bytes 5 and 6 are split into bits. Byte 5's bits 7–4
        // and 1–0 fill ids +2 to +6, and byte 6's bits 7–1 fill +7 to +13. Bytes 7–11 fill +14 to
        // +18.
        CanbusFactory.sendParam(firstId, frame[index + 3] & 0xff);
        CanbusFactory.sendParam(firstId + 1, frame[index + 4] & 0xff);
        int[] first = new int[1];
        int pos = index + 5;
        first[0] = frame[pos] >> 7 & 1;
        CanbusFactory.sendParam(firstId + 2, first);
        CanbusFactory.sendParam(firstId + 3, frame[pos] >> 6 & 1);
        CanbusFactory.sendParam(firstId + 4, frame[pos] >> 5 & 1);
        CanbusFactory.sendParam(firstId + 5, frame[pos] >> 4 & 1);
        CanbusFactory.sendParam(firstId + 6, frame[pos] >> 0 & 3);
        int[] second = new int[1];
        int pos1 = index + 6;
        second[0] = frame[pos1] >> 7 & 1;
        CanbusFactory.sendParam(firstId + 7, second);
        CanbusFactory.sendParam(firstId + 8, frame[pos1] >> 6 & 1);
        CanbusFactory.sendParam(firstId + 9, frame[pos1] >> 5 & 1);
        CanbusFactory.sendParam(firstId + 10, frame[pos1] >> 4 & 1);
        CanbusFactory.sendParam(firstId + 11, frame[pos1] >> 3 & 1);
        CanbusFactory.sendParam(firstId + 12, frame[pos1] >> 2 & 1);
        CanbusFactory.sendParam(firstId + 13, frame[pos1] >> 1 & 1);
        CanbusFactory.sendParam(firstId + 14, frame[index + 7] & 0xff);
        CanbusFactory.sendParam(firstId + 15, frame[index + 8] & 0xff);
        CanbusFactory.sendParam(firstId + 16, frame[index + 9] & 0xff);
        CanbusFactory.sendParam(firstId + 17, frame[index + 10] & 0xff);
        CanbusFactory.sendParam(firstId + 18, frame[index + 11] & 0xff);
    }

    @Override
    public void onRelease() {
        // Detaches everything onInit may have attached, including both ACC-on runnables, and
        // cancels a repeatRunnable burst that may still be running.
        CanbusFactory.removeFromQueueJ(this.refreshPanel);
        EventSound.NE_VOL_SRC.removeNotify(this.refreshTemperature);
        EventSound.NE_MUTE_SRC.removeNotify(this.refreshTemperature);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.refreshPanel);
        EventMain.powerEvents.removeNotify(this.refreshPanel);
        CanbusFactory.removeFromQueueI(this.tickTimer);
        this.prefs.removeTick();
        CanbusFactory.removeFromQueueJ(this.syncClock);
        EventBt.NE_PHONE_STATE.removeNotify(this.driveModeRunnable);
        EventBt.NE_PHONE_NUMBER.removeNotify(this.driveModeRunnable);
        EventBt.NE_PHONE_NUMBERNAME.removeNotify(this.driveModeRunnable);
        EventMain.NE_ID3_TITLE.removeNotify(this.sendTempText);
        EventMain.NE_ID3_ARTIST.removeNotify(this.sendTempText);
        EventMain.NE_PLAY_TIME.removeNotify(this.sendTimeRunnable);
        EventUtil.NE_GPS_ANGLE.removeNotify(this.updateWindDirection);
        util.NotifyEvent musicEvents = EventMain.NE_ACC_ON;
        musicEvents.removeNotify(this.sendPendingRunnable);
        musicEvents.removeNotify(this.resetStateRunnable);
        ControlHub.CanbusKeys.cancelTask(this.repeatRunnable);
        EventMain.NE_BACKCAR.removeNotify(this.onSeatChange);
    }

    @Override
    public void setTempValue(int value) {
        // Runs only when CanBusState is enabled and settings.active is 1. The input is clamped to
        // 0–36 and looked up, so 40 gives 30 and 2 gives 1. The result is only stored here;
        // flushOutlet writes it.
        if (CanBusState.isEnabled() && settings.active == 1) {
            outletValue = levelTable[ToolkitMath.clamp(value, 0, 36)];
        }
    }

    @Override
    public void onReceive(byte[] data) {
        // Logs every chunk as hex, including empty ones.
        if (data != null) {
            ObjApp.getMsgView().log(LogType.CANBUS, "" + util.Print.hex(data, 0, data.length));
        }

        if (data != null && data.length > 0) {
            // If the chunk would overflow 1024 bytes, all buffered bytes are dropped, including a
            // pending partial frame, and the chunk is stored from position 0.
            if (frameLength + data.length > 1024) {
                frameLength = 0;
                frameStart = 0;
                frameEnd = 0;
            }

            System.arraycopy(data, 0, frameBuffer, frameLength, data.length);
            frameLength += data.length;
            byte crc;
            // The previous call left an incomplete frame at position 0 whose checksum is at
            // frameEnd. It stays pending until the checksum byte arrives. A good frame is parsed
            // from index 1 and the scan resumes after it; a bad one makes the scan restart at byte
            // 1.
            if (frameEnd != 0) {
                if (frameEnd >= frameLength) {
                    return;
                }

                crc = frameBuffer[1];

                for (int k = 2; k < frameEnd; ++k) {
                    crc = (byte) (crc + frameBuffer[k]);
                }

                if ((byte) (crc ^ 255) == frameBuffer[frameEnd]) {
                    parseFrame(frameBuffer, 1, frameEnd - 1);
                    DataDev.SERIAL_CANBUS.write(new byte[]{-1});
                    frameStart = frameEnd + 1;
                } else {
                    frameStart = 1;
                }

                frameEnd = 0;
            }

            // A frame is 46, type, length, payload and then a checksum at start+3+length. The
            // checksum is the inverse of the byte sum from type through payload. For example, 46,
            // 0x24, 2, 0x10, 0x20 needs checksum −87 at offset 5.
            int limit = frameLength - 2;

            int start;
            while (true) {
                start = frameStart;
                if (start >= limit) {
                    break;
                }
                // Stops while three bytes are still needed to read the length. An incomplete frame
                // keeps frameEnd relative to its start, because the compaction below moves that
                // start to 0.
                if (frameBuffer[start] == 46) {
                    frameEnd = (frameBuffer[start + 2] & 255) + (start + 3);
                    if (frameEnd >= frameLength) {
                        frameEnd -= start;
                        break;
                    }

                    crc = frameBuffer[start + 1];

                    for (int k = start + 2; k < frameEnd; ++k) {
                        crc = (byte) (crc + frameBuffer[k]);
                    }

                    // Every good frame is acknowledged with one byte of −1. A bad checksum
                    // advances the scan two bytes, counting the increment after this block.
                    if ((byte) (crc ^ 255) == frameBuffer[frameEnd]) {
                        parseFrame(frameBuffer, frameStart + 1, frameEnd - frameStart - 1);
                        DataDev.SERIAL_CANBUS.write(new byte[]{-1});
                        frameStart = frameEnd;
                    } else {
                        ++frameStart;
                    }

                    frameEnd = 0;
                }

                ++frameStart;
            }

            // Shifts the unread tail to position 0, so buffer positions stay relative to the first
            // unscanned byte.
            if (start != 0) {
                frameLength -= start;
                if (frameLength != 0) {
                    System.arraycopy(frameBuffer, start, frameBuffer, 0, frameLength);
                }

                frameStart = 0;
            }
            return;
        }
        // A null or empty chunk makes the calling thread sleep 100 ms.
        ToolkitApp.threadSleep(100L);
    }

    public final void sendCommand(int command, int value) {
        // Casts both values to bytes, so 200 goes out as −56. sendRawCommand passes the ints
        // unchanged.
        ToolkitDev.writeMcu(227, 198, 2, (byte) command, (byte) value);
    }

    public final void sendRawCommand(int command, int value) {
        ToolkitDev.writeMcu(227, 198, 2, command, value);
    }

    @Override
    public void register(IModuleCallback request, int code, int mask) {
        // Codes outside 0–467 are ignored. Text and the three slot caches are replayed entry by
        // entry, and every other code is answered from CanBusState.slotValues.
        if (code >= 0 && code < 468) {
            if (code == 179) {
                ModuleCallbackList.update(request, code, this.currentText);
            } else if (code == 173) {
                for (int i = 0; i < 3; ++i) {
                    ModuleCallbackList.update(request, code, this.threeSlotValues[i]);
                }
            } else if (code == 172) {
                for (int i = 0; i < 6; ++i) {
                    ModuleCallbackList.update(request, code, this.sixSlotValues[i]);
                }
            } else if (code == 171) {
                for (int i = 0; i < 7; ++i) {
                    ModuleCallbackList.update(request, code, this.sevenSlotValues[i]);
                }
            } else {
                ModuleCallbackList.update(request, code, CanBusState.slotValues[code]);
            }

        }
    }

    public final int clampLevel(int value) {
        // Clamps to 1–9: 0 gives 1, 12 gives 9.
        if (value < 1) {
            return 1;
        }
        if (value > 9) {
            return 9;
        }
        return value;
    }

    @Override
    public ModuleObject get(int alias, int[] value, float[] floatV, String[] strV) {
        return null;
    }
}
