/*
 * Bridges the car bus and the head unit in both directions. parseFrame decodes incoming vehicle
 * frames into numbered parameter updates, radar levels, key events and broadcasts. Runnables built
 * in the constructor push head-unit state (source text, volume, clock, phone, navigation guidance)
 * out through ToolkitDev.writeMcu as int frames that start with 227. onInit attaches those
 * Runnables to notification events and the run queue, registers NavBroadcastReceiver and replays
 * saved settings, and onRelease detaches them, so onInit has to run before any task fires. The
 * tasks and parseFrame share instance fields such as guideActive, currentLevel, phase and
 * carDirection, and static fields like mode and levelA to levelC are shared by every instance.
 */
package app.canbus;

import dev.ToolkitDev;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import module.bt.DataBt;
import app.canbus2.ControlHub;
import module.main.DataMain;
import module.main.HandlerMain;
import module.tv.DataTv;
import util.HandlerHelper;
import util.SharedPreferencesHelper;
import util.HandlerRemove;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemProperties;
import app.bluetooth.BtNotifiers;
import util.NotifyEvent;
import util.EventUtil;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.sound.EqState;
import util.ModuleCallbackList;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import app.sound.EqChannels;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import app.canbus2.BusSender;
import module.main.EventMain;
import util.HandlerUI;
import module.canbus.DataCanbus;
import module.canbus.HandlerCanbus;
import module.dvd.DataDvd;
import module.radio.DataRadio;
import module.sound.DataSound;
import module.radio.EventRadio;
import chip.DataChip;

public class CarInfoController2 extends BaseModule {
    public static String lastStatusText;
    /**
     * Last values chosen through setLevelA, setLevelB and setLevelC. Being static, they are shared
     * by every instance; each setter also mirrors its value into cache slots 1, 2 and 3 so onInit
     * can restore them.
     */
    public static int levelA;
    public static int levelB;
    public static int levelC;
    /**
     * Icon code table that autonaviTask indexes with iconIndex, so iconIndex must stay within 0 to
     * 20 or building that frame throws ArrayIndexOutOfBoundsException. It holds the same 21 values
     * as navIconCodes, which sendNavInfo reads instead.
     */
    public static int[] iconCodes = {0, 0, 7, 3, 8, 2, 6, 4, 6, 1, 9, 10, 12, 9, 9, 14, 9, 11, 13, 5, 1};
    public static int levelD = 0;
    /**
     * Receiver for navigation broadcasts, created and registered in onInit; onRelease unregisters
     * it only when it is non-null, so a release without a prior init skips that step.
     */
    public NavBroadcastReceiver navReceiver;
    /**
     * Display mode: 2 selects the short 15-character status frame.
     */
    public static int mode;
    public String lastTitle;
    public String lastSubtitle;
    /**
     * Value stepped by onSwitchCommand command 42 and sent as control 21. Its step order runs 254,
     * then 32 to 59, then 255. Frame 0x31 replaces it with the byte at offset 9, so the next step
     * starts from the car's own value.
     */
    public int lineCursor = 0;
    public int lineOffset = 0;
    public int lineCount = 0;
	/**
	 * Last rows accepted for id 172, one {slot, value} pair per slot 0 to 6. parseFrame type 0x75
	 * stores a row only when sendParamIfChanged returns true, and register replays all seven;
	 * slots stay null until first filled.
	 */
	public int[][] mirrorLevels = new int[7][];
    public int[][] levelBuffers = new int[7][];
	/**
	 * Same scheme as mirrorLevels for id 171, with 16 slots filled by frame type 0x74.
	 */
	public int[][] fieldBuffers = new int[16][];
    /**
     * Persistent store for user settings: slot 1 holds levelA, 2 levelB, 3 levelC and 5
     * volumeLevel. onInit calls addTick before reading it and onRelease calls removeTick; the
     * setters write through putDelay only when the stored value differs.
     */
    public SharedPreferencesHelper cache = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    public final int first;
    public final int second;
    public final int third;
    public final int fifth;
    /**
     * Count consumed by countdownTask; the status line is sent once it reaches zero, and the count
     * never goes below zero.
     */
    public int pendingCount;
    public int maxValue;
    public int[][] codeTable;
	/**
	 * Driving-mode index 0 to 7 taken from frame type -0x7A. Frame type 0x11 maps it to the mode
	 * code sent when key 0x0C is pressed, and it is broadcast as the driving_mode extra.
	 */
	public int counter2;
    public int elapsedTicks;
    /**
     * Key-press gate shared by frame type 0x11 and blinkTask. 9 means ready: a press of key 0x0C
     * moves it to 8 and sends one mode frame, and further presses send nothing until blinkTask has
     * counted it down through 0 back to 9.
     */
    public int phase;
    /**
     * Only frame type -0x7A assigns it, and only to true, when bit 2 of offset 2 is set; once
     * true, driving mode 3 is reported as code 8 instead of 4.
     */
    public boolean active;
    public int holdTimer;
    /**
     * prevBitA, prevBitB, prevBitC, prevBitD, prevBitF and lastKey hold the previous values of six
     * bits of frame type 0x12 offset 4, so that frame can report a rising edge on any of them.
     * They change only while mode is 6, 7 or 8.
     */
    public int prevBitA;
    public int lastKey;
    public int prevBitC;
    public int prevBitD;
    public int activeMode;
    public int prevBitF;
    /**
     * Previous value of bit 7 of frame type 0x11 offset 2; it changes only when that bit changes,
     * which makes the key 12 handling edge-triggered.
     */
    public int lastState;
    public int altMode;
    /**
     * 1 while frame type 0x11 offset 6 is nonzero in modes 6 and 7, else 0. deferredTask drops the
     * main state to 0 only when this is 0.
     */
    public int powerState;
    /**
     * Counter read by deferredTask: each run decrements it, and the refresh happens only at zero
     * or below.
     */
    public int lockCount;
    public Runnable deferredTask;
    public Runnable refreshTask;
    public Runnable countdownTask;
    public Runnable dirTask;
	/**
	 * Bit 5 of frame type -0x3F offset 3. Frame type 0x31 uses it to choose between two
	 * outside-temperature scalings.
	 */
	public int controlWord;
    /**
     * airFlag, modeCode and levelCode hold the parts of the packed value that frame type -0x18
     * sends to id 1013 in modes 11 and 21; airFlag also decides there whether the radar view is
     * switched on or off.
     */
    public int airFlag;
    public int modeCode;
    public int levelCode;
    public Runnable blinkTask;
    public Runnable pollTask;
    public final int maxLevel;
    public int levelLimit;
    public Runnable resumeTask;
    public String artist;
    public String album;
    /**
     * Coordinates packed by autonaviTask: each is multiplied by 10 and written as four big-endian
     * bytes, so 1234 goes out as 12340, bytes 0, 0, 48, 52.
     */
    public int latDeg;
    public int lonDeg;
    /**
     * Written from two places: frame type -0x18 stores a code 0 to 6 derived from offset 8, and
     * NavBroadcastReceiver stores CAR_DIRECTION. sendNavInfo converts whichever value is current
     * with directionToCode, and returns early while both this and navigating are 0.
     */
    public int carDirection;
    /**
     * Seconds that autonaviTask splits into whole hours and remaining minutes; 3725 gives 1 and 2.
     */
    public int elapsedSecs;
    /**
     * Route completion percentage computed by NavBroadcastReceiver and sent as one value by
     * autonaviTask.
     */
    public int routeProgress;
    public int iconIndex;
    /**
     * While nonzero, autonaviTask sends nothing. resetTask clears it, and autonaviTask sends it as
     * bit 7 of the fifth frame value.
     */
    public int guideFlag;
    /**
     * Starts at 1. resumeTask brings it in line with NaviInfo.naviStatus, and autonaviTask sends
     * it as bit 7 of the fourth frame value.
     */
    public int guideActive;
    public int brightnessTarget;
    public final Runnable resetTask;
    /**
     * Latest GPS heading in degrees, copied by autonaviTask through setAngle before the sector is
     * chosen.
     */
    public float angle;
    /**
     * Sector code last written by autonaviTask. Setting it to 255, which no sector code equals,
     * forces the next autonaviTask run to send even when the heading has not changed.
     */
    public int currentLevel;
    /**
     * Sector code computed on each autonaviTask run: 1 to 8, or 3 for angles outside 0 to 360.
     */
    public int statusCode;
    public Runnable autonaviTask;
    public Runnable iconTask;
    public Runnable dvdUpdater;
    public Runnable distTask;
    public Runnable modeTask;
    public String sourceLabel;
    public Runnable rerouteTask;
    public String lastText;
    public Runnable resetTask2;
    public Runnable clockTask;
    public Runnable cancelTask;
    /**
     * Set true by onInit only for model codes 6 and 7; only then does cancelTask call syncTime.
     */
    public boolean finished;
    public int sendClockBroad;
    public int tempCounter;
    public int raw_value;

    /**
     * Initialises fields and builds every task Runnable; nothing is sent or registered here, so
     * the tasks only start running once onInit attaches them.
     */
    public CarInfoController2() {
        this.first = 1;
        this.second = 2;
        this.third = 3;
        this.fifth = 5;
        this.pendingCount = 0;
        this.maxValue = 255;
        this.codeTable = new int[][]{{1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 18}, {6, 26}, {7, -1}, {8, 4}, {9, 3},
                {10, 2}, {11, 2}, {12, -1}};
        this.counter2 = 0;
        this.elapsedTicks = 9;
        this.phase = 9;
        this.active = false;
        this.holdTimer = 0;
        this.prevBitA = 0;
        this.lastKey = 0;
        this.prevBitC = 0;
        this.prevBitD = 0;
        this.activeMode = 0;
        this.prevBitF = 0;
        this.lastState = 0;
        this.altMode = 1;
        this.powerState = 0;
        this.lockCount = 0;
        // Posted by frame type 0x41 when all four front sensors read clear and RadarInfo.autoShown
        // is 1. It decrements lockCount; once the count is at or below zero it sets the main state
        // to 0 if powerState is 0, then runs refreshTask through ControlHub. With lockCount at 0,
        // a single run brings it to -1 and takes that branch.
        this.deferredTask = new Runnable() {
            @Override
            public void run() {
                CarInfoController2 carInfoController2 = CarInfoController2.this;
                carInfoController2.lockCount--;
                if (CarInfoController2.this.lockCount <= 0) {
                    if (CarInfoController2.this.powerState == 0) {
                        HandlerMain.setState(0);
                    }
                    ControlHub.runTask(CarInfoController2.this.refreshTask);
                }
            }
        };
        // Sends a short label for the current source as a long text frame of type -111, then
        // blanks the lines of types -110, -109 and -108 with a single space (sendTextFrame drops
        // the -109 blank while app 3 is active). Unlisted apps, and disc or TV states without a
        // label, send an empty label.
        this.refreshTask = new Runnable() {
            @Override
            public void run() {
                int state = DataMain.sAppId;
                String strFre = "";
                switch (state) {
                    case 1:
                        state = DataRadio.sBand;
                        // Bands 65536 to 65538 are formatted as the whole part and hundredths of
                        // sFreq, so 10170 becomes 101.70 MHZ; every other band sends sFreq with
                        // KHZ, such as 1530 KHZ.
                        if (state - 65536 == 0 || 1 == state - 65536 || 2 == state - 65536) {
                            strFre = DataRadio.sFreq / 100 + "." + (DataRadio.sFreq % 100) + " MHZ";
                        } else {
                            strFre = DataRadio.sFreq + " KHZ";
                        }
                        break;
                    case 2:
                        strFre = "BT Phone";
                        break;
                    case 4:
                        // Only a disc with tracks gets a label; with sTotalTrack 0 the label stays
                        // empty.
                        if (DataDvd.sTotalTrack != 0) {
                            strFre = "DVD " + DataDvd.sPlayTrack;
                            break;
                        }
                        break;
                    case 5:
                        strFre = "AUX";
                        break;
                    case 6:
                        if (1 == DataTv.sTvType) {
                            // Analog TV label: sFreq 1234500 on channel 5 gives TV 5-123.45 Mhz,
                            // from 1234500 / 10000 = 123 and (1234500 % 10000) / 100 = 45. Other
                            // TV types leave the label empty.
                            strFre = "TV " + DataTv.sChannel + "-" + (DataTv.sFreq / 10000) + "." + ((DataTv.sFreq % 10000) / 100) + " Mhz";
                            break;
                        }
                        break;
                    case 7:
                        strFre = "IPOD";
                        break;
                    case 10:
                        strFre = "MEDIA";
                        break;
                }
                // The label goes first, then the three blank lines, on every refreshTask run.
                CarInfoController2.this.sendLongTextFrame((byte) -111, strFre);
                CarInfoController2.this.sendTextFrame((byte) -110, " ");
                CarInfoController2.this.sendTextFrame((byte) -109, " ");
                CarInfoController2.this.sendTextFrame((byte) -108, " ");
            }
        };
        // Decrements pendingCount when positive and sends the status line once it is zero; with
        // pendingCount already 0, every run sends.
        this.countdownTask = new Runnable() {
            @Override
            public void run() {
                if (CarInfoController2.this.pendingCount > 0) {
                    CarInfoController2.this.pendingCount = CarInfoController2.this.pendingCount - 1;
                }
                if (CarInfoController2.this.pendingCount == 0) {
                    CarInfoController2.sendStatusLine();
                }
            }
        };
        this.dirTask = new Runnable() {
            @Override
            public void run() {
                CarInfoController2.this.sendVolumeText();
            }
        };
        this.controlWord = 0;
        this.airFlag = 0;
        this.modeCode = 0;
        this.levelCode = 0;
        // Counts phase down from 8 toward 0 and turns 0 back into 9 in the same run, so after a
        // key press sets phase to 8 it takes eight runs to return to 9. Phase 9 is left as it is.
        this.blinkTask = new Runnable() {
            @Override
            public void run() {
                int current = CarInfoController2.this.phase;
                if ((current != 9) & (current > 0)) {
                    CarInfoController2.this.phase = current - 1;
                }
                if (CarInfoController2.this.phase == 0) {
                    CarInfoController2.this.phase = 9;
                }
            }
        };
        // Resends the phone and source status frame; onInit attaches it to Bluetooth, time and
        // media events and queues one initial run.
        this.pollTask = new Runnable() {
            @Override
            public void run() {
                CarInfoController2.this.sendStatusFrame();
            }
        };
        this.maxLevel = 10;
        this.levelLimit = 10;
        // Reconciles guideActive with NaviInfo.naviStatus, then resends status and media text.
        // Status 0 while guideActive is 1 schedules resetTask after 50 ms; status 1 while
        // guideActive is 0 sets guideActive back to 1 and schedules the heading frame. Other
        // combinations change no guidance state.
        this.resumeTask = new Runnable() {
            @Override
            public void run() {
                int naviStatus = NaviInfo.naviStatus;
                if (naviStatus == 0 && CarInfoController2.this.guideActive == 1) {
                    HandlerHelper.postDelayed(HandlerRemove.getInstance(), CarInfoController2.this.resetTask, 50L);
                } else if (naviStatus == 1 && CarInfoController2.this.guideActive == 0) {
                    CarInfoController2.this.guideActive = 1;
                    // 255 matches no sector code, so the autonaviTask run scheduled one second
                    // later sends its frame even if the heading is unchanged.
                    CarInfoController2.setCurrentLevel(CarInfoController2.this, 255);
                    HandlerHelper.postDelayed(HandlerRemove.getInstance(), CarInfoController2.getVolumeTask(CarInfoController2.this), 1000L);
                }
                // The status frame goes out on every run, whatever the guidance outcome.
                CarInfoController2.this.sendStatusFrame();
                int appId = DataMain.sAppId;
                // Apps 8, 9 and 3 also get the title, artist and album lines; other apps keep
                // whatever the lines last held.
                if (appId == 8 || appId == 9 || appId == 3) {
                    CarInfoController2.this.sendLongTextFrame((byte) -111, DataMain.sId3Title);
                    CarInfoController2.this.sendTextFrame((byte) -110, DataMain.sId3Artist);
                    CarInfoController2.this.sendTextFrame((byte) -109, DataMain.sId3Album);
                }
            }
        };
        this.artist = "";
        this.album = "";
        this.latDeg = 0;
        this.lonDeg = 0;
        this.carDirection = 0;
        this.elapsedSecs = 0;
        this.routeProgress = 0;
        this.iconIndex = 0;
        this.guideFlag = 0;
        this.guideActive = 1;
        this.brightnessTarget = 255;
        // Clears guideActive and guideFlag, so later autonaviTask runs go ahead and report
        // guideActive as 0, then sends the route frame through flushDisplay.
        this.resetTask = new Runnable() {
            @Override
            public void run() {
                CarInfoController2.this.guideActive = 0;
                CarInfoController2.this.guideFlag = 0;
                CarInfoController2.flushDisplay(CarInfoController2.this);
            }
        };
        this.angle = 0.0f;
        this.currentLevel = 255;
        this.statusCode = 255;
        // Runs on each GPS angle event. Unless guideFlag is set, it copies the heading, picks a
        // sector code, and writes a 22-value guidance frame only when that code differs from
        // currentLevel, so repeated headings within one sector send nothing. Examples: 45 gives 8,
        // 90 gives 1, 180 gives 3, and 22.5 still gives 7.
        this.autonaviTask = new Runnable() {
            @Override
            public void run() {
                if (CarInfoController2.this.guideFlag == 0) {
                    CarInfoController2.setAngle(CarInfoController2.this, DataMain.sGpsAngle);
                    // Map the heading angle to one of eight compass sectors
                    if ((CarInfoController2.getAngle(CarInfoController2.this) <= 22.5d && CarInfoController2.getAngle(CarInfoController2.this) >= 0.0f) || (CarInfoController2.getAngle(CarInfoController2.this) >= 337.5d && CarInfoController2.getAngle(CarInfoController2.this) <= 360.0f)) {
                        CarInfoController2.this.statusCode = 7;
                    } else if (CarInfoController2.getAngle(CarInfoController2.this) > 22.5d && CarInfoController2.getAngle(CarInfoController2.this) < 67.5d) {
                        CarInfoController2.this.statusCode = 8;
                    } else if (CarInfoController2.getAngle(CarInfoController2.this) >= 67.5d && CarInfoController2.getAngle(CarInfoController2.this) <= 112.5d) {
                        CarInfoController2.this.statusCode = 1;
                    } else if (CarInfoController2.getAngle(CarInfoController2.this) > 112.5d && CarInfoController2.getAngle(CarInfoController2.this) < 157.5d) {
                        CarInfoController2.this.statusCode = 2;
                    } else if (CarInfoController2.getAngle(CarInfoController2.this) >= 157.5d && CarInfoController2.getAngle(CarInfoController2.this) <= 202.5d) {
                        CarInfoController2.this.statusCode = 3;
                    } else if (CarInfoController2.getAngle(CarInfoController2.this) > 202.5d && CarInfoController2.getAngle(CarInfoController2.this) < 247.5d) {
                        CarInfoController2.this.statusCode = 4;
                    } else if (CarInfoController2.getAngle(CarInfoController2.this) >= 247.5d && CarInfoController2.getAngle(CarInfoController2.this) <= 292.5d) {
                        CarInfoController2.this.statusCode = 5;
                    } else if (CarInfoController2.getAngle(CarInfoController2.this) <= 292.5d || CarInfoController2.getAngle(CarInfoController2.this) >= 337.5d) {
                        // Reached only for angles outside 0 to 360, such as -10 or 400, which get
                        // 3; angles strictly between 292.5 and 337.5, such as 300, fall to the
                        // final branch and get 6.
                        CarInfoController2.this.statusCode = 3;
                    } else {
                        CarInfoController2.this.statusCode = 6;
                    }
                    // Frame layout: 227, 19, 228; guideActive and guideFlag each shifted into bit
                    // 7 and narrowed to a byte (1 becomes -128); four big-endian bytes of lonDeg
                    // times 10; routeProgress; four big-endian bytes of latDeg times 10; the
                    // sector code; two zeros; hours and minutes of elapsedSecs; the icon code; two
                    // zeros.
                    if (CarInfoController2.this.statusCode != CarInfoController2.this.currentLevel) {
                        int lonDe = CarInfoController2.this.lonDeg * 10;
                        int latDe = CarInfoController2.this.latDeg * 10;
                        int[] mcuData = new int[]{227, 19, 228, (byte) (CarInfoController2.this.guideActive << 7), (byte) (CarInfoController2.this.guideFlag << 7), (lonDe >> 24) & 255, (lonDe >> 16) & 255, (lonDe >> 8) & 255, lonDe & 255, CarInfoController2.this.routeProgress, (latDe >> 24) & 255, (latDe >> 16) & 255, (latDe >> 8) & 255, latDe & 255, CarInfoController2.this.statusCode, 0, 0, CarInfoController2.this.elapsedSecs / 3600, (CarInfoController2.this.elapsedSecs % 3600) / 60, CarInfoController2.iconCodes[CarInfoController2.this.iconIndex], 0, 0};
                        ToolkitDev.writeMcu(mcuData);
                        // Recording the sent code is what suppresses further frames until the
                        // sector changes.
                        CarInfoController2.setCurrentLevel(CarInfoController2.this, CarInfoController2.this.statusCode);
                    }
                }
            }
        };
        // Sends the title line for apps 8, 9 and 3 whenever the title or the app changes; for
        // other apps it sends nothing, leaving the previous title on the line.
        this.iconTask = new Runnable() {
            @Override
            public void run() {
                int appId = DataMain.sAppId;
                if (appId == 8 || appId == 9 || appId == 3) {
                    CarInfoController2.this.sendLongTextFrame((byte) -111, DataMain.sId3Title);
                }
            }
        };
        // Album line: app 8 gets the album, and every other app gets a single space, so switching
        // away clears it. sendTextFrame also drops this line type while the app is 3.
        this.dvdUpdater = new Runnable() {
            @Override
            public void run() {
                if (DataMain.sAppId == 8) {
                    CarInfoController2.this.sendTextFrame((byte) -109, DataMain.sId3Album);
                } else {
                    CarInfoController2.this.sendTextFrame((byte) -109, " ");
                }
            }
        };
        // Artist line, cleared to a single space for any app other than 8.
        this.distTask = new Runnable() {
            @Override
            public void run() {
                if (DataMain.sAppId == 8) {
                    CarInfoController2.this.sendTextFrame((byte) -110, DataMain.sId3Artist);
                } else {
                    CarInfoController2.this.sendTextFrame((byte) -110, " ");
                }
            }
        };
        // During phone states 3, 4 and 5 it shows the phone number on the type -106 line,
        // otherwise the operator name, then resends the status frame.
        this.modeTask = new Runnable() {
            @Override
            public void run() {
                String sinfo;
                switch (DataBt.sPhoneState) {
                    case 3:
                    case 4:
                    case 5:
                        sinfo = DataBt.sPhoneNumber;
                        break;
                    default:
                        sinfo = DataBt.sPhoneOperator;
                        break;
                }
                CarInfoController2.this.setPosition(sinfo);
                CarInfoController2.this.sendStatusFrame();
            }
        };
        this.sourceLabel = "";
        // Tracks the phone number in sourceLabel and shows it on the type -106 line only when it
        // changes to a non-empty value; an empty or null number shows the operator instead. Trace:
        // number 123 arrives and is sent; 123 again sends nothing; then null becomes an empty
        // label and the operator is sent.
        this.rerouteTask = new Runnable() {
            @Override
            public void run() {
                boolean phoneNumberFlag = false;
                // String.equals(null) is false, so a null number always counts as a change and is
                // then turned into an empty label.
                if (!CarInfoController2.this.sourceLabel.equals(DataBt.sPhoneNumber)) {
                    CarInfoController2.this.sourceLabel = DataBt.sPhoneNumber;
                    if (CarInfoController2.this.sourceLabel != null) {
                        if (!CarInfoController2.this.sourceLabel.isEmpty()) {
                            phoneNumberFlag = true;
                        }
                    } else {
                        CarInfoController2.this.sourceLabel = "";
                    }
                }
                if (phoneNumberFlag) {
                    CarInfoController2.this.setPosition(CarInfoController2.this.sourceLabel);
                } else if (CarInfoController2.this.sourceLabel == null || CarInfoController2.this.sourceLabel.isEmpty()) {
                    CarInfoController2.this.setPosition(DataBt.sPhoneOperator);
                }
            }
        };
        this.lastText = "";
        // Caches the phone name in lastText, turns backslash-u escapes into characters, and writes
        // up to 24 UTF-8 bytes of it from offset 4 of a 28-value frame of type -107. A malformed
        // escape throws; the catch prints the trace and the write is skipped.
        this.resetTask2 = new Runnable() {
            @Override
            public void run() {
                if (!CarInfoController2.this.lastText.equals(DataBt.sPhoneName)) {
                    CarInfoController2.this.lastText = DataBt.sPhoneName;
                    if (CarInfoController2.this.lastText == null) {
                        CarInfoController2.this.lastText = "";
                    }
                }
                try {
                    // The decoded string replaces lastText, so on the next run the comparison
                    // above is made against decoded text.
                    CarInfoController2.this.lastText = CarInfoController2.decodeUnicodeEscapes(CarInfoController2.this.lastText);
                    byte[] contentArray = CarInfoController2.this.lastText.getBytes("utf-8");
                    // Text longer than 24 UTF-8 bytes is cut to its first 24; shorter text leaves
                    // the remaining values 0.
                    int supportBytes = 24;
                    if (contentArray.length <= 24) {
                        supportBytes = contentArray.length;
                    }
                    int[] dataArray = new int[28];
                    dataArray[0] = -29;
                    dataArray[1] = 25;
                    dataArray[2] = -107;
                    for (int i = 0; i < supportBytes; i++) {
                        dataArray[i + 4] = contentArray[i];
                    }
                    ToolkitDev.writeMcu(dataArray);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Reads local time, stores hour and minute in CanbusUtil values 456 and 457, and writes
        // the clock frame 227, 10, -53, -64, hour, minute, 0, 8, the 24-hour flag, year minus
        // 2000, month, day and 2.
        this.clockTask = new Runnable() {
            @Override
            public void run() {
                Time t = new Time(Time.getCurrentTimezone());
                t.setToNow();
                long systemTime = t.toMillis(false) / 10000L;
                // 1 when the system uses 24-hour time, else 0.
                byte time_formatFlag = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);
                byte time_year = (byte) (t.year - 2000);
                // Time.month counts from 0, hence the added 1.
                byte time_month = (byte) (t.month + 1);
                byte time_day = (byte) t.monthDay;
                int time_hour = t.hour;
                byte time_min = (byte) t.minute;
                CanbusUtil.setValue(456, time_hour);
                CanbusUtil.setValue(457, t.minute);
                ToolkitDev.writeMcu(227, 10, -53, -64, (byte) time_hour, time_min, 0, 8, time_formatFlag, time_year, time_month, time_day, 2);
            }
        };
        // Queued instead of clockTask for model codes 6 and 7; it calls syncTime only while
        // finished is true.
        this.cancelTask = new Runnable() {
            @Override
            public void run() {
                if (CarInfoController2.this.finished) {
                    CarInfoController2.this.syncTime();
                }
            }
        };
        this.finished = false;
        this.sendClockBroad = 0;
        this.tempCounter = 0;
        this.raw_value = 0;
    }

    /**
     * Stores a sector code in currentLevel and returns it; callers pass 255 to force the next
     * heading frame.
     */
    public static int setCurrentLevel(CarInfoController2 x0, int x1) {
        x0.currentLevel = x1;
        return x1;
    }

    /**
     * Returns autonaviTask; NavBroadcastReceiver and resumeTask post it after resetting
     * currentLevel.
     */
    public static Runnable getVolumeTask(CarInfoController2 x0) {
        return x0.autonaviTask;
    }

    /**
     * Forwards to sendText; the receiver uses id 229 for the next road name.
     */
    public static void dispatchText(CarInfoController2 x0, int lineIndex, String line) {
        x0.sendText(lineIndex, line);
    }

    /**
     * Forwards to sendNavInfo; resetTask uses it.
     */
    public static void flushDisplay(CarInfoController2 x0) {
        x0.sendNavInfo();
    }

    public static float getAngle(CarInfoController2 x0) {
        return x0.angle;
    }

    /**
     * Stores the heading and returns it.
     */
    public static float setAngle(CarInfoController2 x0, float x1) {
        x0.angle = x1;
        return x1;
    }

    /**
     * Unescapes Java-style sequences: backslash-u with four hex digits becomes that character,
     * backslash with t, r, n or f becomes the control character, and any other escaped character
     * stands for itself, so a doubled backslash yields one. A non-hex digit throws
     * IllegalArgumentException; a trailing backslash or fewer than four digits makes charAt throw
     * StringIndexOutOfBoundsException.
     */
    public static String decodeUnicodeEscapes(String theString) {
        int len = theString.length();
        StringBuffer outBuffer = new StringBuffer(len);
        // x is the read position; x2 is the position just past the character read, and becomes x
        // at the end of each pass.
        int x = 0;
        while (x < len) {
            int x2 = x + 1;
            char aChar = theString.charAt(x);
            if (aChar == '\\') {
                x = x2 + 1;
                aChar = theString.charAt(x2);
                if (aChar == 'u') {
                    int value = 0;
                    for (int i = 0; i < 4; i++) {
                        x2 = x + 1;
                        char next = theString.charAt(x);
                        switch (next) {
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                // Letters add 10 plus their distance from A or a. Trace for
                                // backslash-u 00e9: 0, 0, then e gives 14, then 9 gives 14 * 16 +
                                // 9 = 233, so one character with code 233 is appended.
                                value = ((value << 4) + 10) + (next - 65);
                                break;
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                value = ((value << 4) + 10) + (next - 97);
                                break;
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                value = (value << 4) + (next - 48);
                                break;
                            default:
                                throw new IllegalArgumentException("Malformed   \\uxxxx   encoding.");
                        }
                        x = x2;
                    }
                    outBuffer.append((char) value);
                    x2 = x;
                } else {
                    // After a non-u escape, reading resumes right after the escaped character.
                    x2 = x;
                    if (aChar == 't') {
                        aChar = '\t';
                    } else if (aChar == 'r') {
                        aChar = '\r';
                    } else if (aChar == 'n') {
                        aChar = '\n';
                    } else if (aChar == 'f') {
                        aChar = '\f';
                    }
                    outBuffer.append(aChar);
                }
            } else {
                outBuffer.append(aChar);
            }
            x = x2;
        }
        return outBuffer.toString();
    }

    public int fanRaw = 0;
	public int[][] laneInfo = new int[7][];

    public int[][] buffer;

    public int firstParam;

    public int secondParam;

    public int mediaInfoState;

    public boolean searchState;

    public int setByte8;

    public int uartBufIndex;

    /**
     * Builds the status line text for the car display from the current source and sends it to the MCU.
     */
    public static void sendStatusLine() {
        // Mode 2 builds a 15-value line and any other mode a 27-value line. Both start with 13 or
        // 25, then 146, then the source code, and are pre-filled with spaces (32), so positions a
        // source does not write show blank.
        int displayMode = mode;
        if (displayMode != 2) {
            int[] displayString = new int[27];
            for (int k = 0; k < 27; k++) {
                displayString[k] = 32;
            }
            // Positions 3 onward carry text per source; unlisted apps, and empty discs or track
            // lists, send only spaces after the header.
            displayString[0] = 25;
            displayString[1] = 146;
            displayString[2] = resolveSourceCode();

            switch (DataMain.sAppId) {
                case 1: {
                    int band = DataRadio.sBand;
                    int idx = 3;
                    // Same band test as refreshTask: 65536 to 65538 count as FM, everything else
                    // as AM.
                    if (band - 65536 != 0 && 1 != band - 65536 && 2 != band - 65536) {
                        // AM band: "AM1"/"AM2", preset, frequency in kHz
                        displayString[idx++] = 65;
                        displayString[idx++] = 77;
                        // Band 0 shows AM1 and any other AM band AM2; on FM, 65536 shows FM1 while
                        // 65537 and 65538 both show FM2.
                        displayString[idx++] = band == 0 ? 49 : 50;
                        displayString[idx++] = 32;
                        int preset = DataRadio.sChannel & 0xff;
                        // Preset digit: multiples of 6 other than 0 show 6, and anything else
                        // shows preset % 6, so 6 shows 6, 7 shows 1 and 0 shows 0.
                        displayString[idx++] = preset % 6 == 0 && preset != 0 ? 54 : preset % 6 + 48;
                        displayString[idx++] = 32;
                        int freq = DataRadio.sFreq;
                        // Leading zeros of the five-digit frequency become spaces (0 + 32): AM
                        // 1530 renders as a space then 1530 followed by KHZ, and 531 gets two
                        // leading spaces.
                        displayString[idx++] = freq / 10000 == 0 ? freq / 10000 + 32 : freq / 10000 + 48;
                        displayString[idx++] = freq % 10000 / 1000 == 0 ? freq % 10000 / 1000 + 32 : freq % 10000 / 1000 + 48;
                        displayString[idx++] = freq % 1000 / 100 + 48;
                        displayString[idx++] = freq % 100 / 10 + 48;
                        displayString[idx++] = freq % 10 + 48;
                        displayString[idx++] = 32;
                        displayString[idx++] = 75;
                        displayString[idx++] = 72;
                        displayString[idx] = 90;
                    } else {
                        // FM band: "FM1"/"FM2", preset, frequency in MHz
                        displayString[idx++] = 70;
                        displayString[idx++] = 77;
                        displayString[idx++] = band - 65536 == 0 ? 49 : 50;
                        displayString[idx++] = 32;
                        int preset = DataRadio.sChannel & 0xff;
                        displayString[idx++] = preset % 6 == 0 && preset != 0 ? 54 : preset % 6 + 48;
                        displayString[idx++] = 32;
                        int freq = DataRadio.sFreq;
                        // FM blanks only the first digit and puts the point before the last two:
                        // 10170 renders as 101.70 and 9850 as a space then 98.50, followed by MHZ.
                        displayString[idx++] = freq / 10000 == 0 ? freq / 10000 + 32 : freq / 10000 + 48;
                        displayString[idx++] = freq % 10000 / 1000 + 48;
                        displayString[idx++] = freq % 1000 / 100 + 48;
                        displayString[idx++] = 46;
                        displayString[idx++] = freq % 100 / 10 + 48;
                        displayString[idx++] = freq % 10 + 48;
                        displayString[idx++] = 32;
                        displayString[idx++] = 77;
                        displayString[idx++] = 72;
                        displayString[idx] = 90;
                    }
                    break;
                }
                case 2: {
                    // " BT PHONE "
                    int idx = 3;
                    displayString[idx++] = 32;
                    displayString[idx++] = 66;
                    displayString[idx++] = 84;
                    displayString[idx++] = 32;
                    displayString[idx++] = 80;
                    displayString[idx++] = 72;
                    displayString[idx++] = 79;
                    displayString[idx++] = 78;
                    displayString[idx++] = 69;
                    displayString[idx] = 32;
                    break;
                }
                case 3: {
                    // " BT AV "
                    int idx = 3;
                    displayString[idx++] = 32;
                    displayString[idx++] = 66;
                    displayString[idx++] = 84;
                    displayString[idx++] = 32;
                    displayString[idx++] = 65;
                    displayString[idx++] = 86;
                    displayString[idx] = 32;
                    break;
                }
                case 4: {
                    if (DataDvd.sTotalTrack == 0) {
                        break;
                    }
                    // "MEDIA " followed by track number and play time
                    int idx = 3;
                    // The track is always four digits with leading zeros at positions 9 to 12,
                    // then minutes at 14-15 and seconds at 17-18: track 7 at 754 s renders MEDIA
                    // 0007 12 34. Minutes wrap at 60.
                    displayString[idx++] = 77;
                    displayString[idx++] = 69;
                    displayString[idx++] = 68;
                    displayString[idx++] = 73;
                    displayString[idx++] = 65;
                    displayString[idx] = 32;
                    int trackNo = DataDvd.sPlayTrack % 10000;
                    displayString[9] = trackNo / 1000 + 48;
                    displayString[10] = trackNo % 1000 / 100 + 48;
                    displayString[11] = trackNo % 100 / 10 + 48;
                    displayString[12] = trackNo % 10 + 48;
                    int seconds = DataDvd.sPlayTime;
                    int minutes = seconds / 60 % 60;
                    displayString[13] = 32;
                    displayString[14] = minutes / 10 + 48;
                    displayString[15] = minutes % 10 + 48;
                    displayString[16] = 32;
                    int secs = seconds % 60;
                    displayString[17] = secs / 10 + 48;
                    displayString[18] = secs % 10 + 48;
                    break;
                }
                case 5: {
                    // " AUX "
                    int idx = 3;
                    displayString[idx++] = 32;
                    displayString[idx++] = 65;
                    displayString[idx++] = 85;
                    displayString[idx++] = 88;
                    displayString[idx] = 32;
                    break;
                }
                case 6:
                    if (DataTv.sTvType == 1) {
                        // "TV " followed by channel and frequency in MHz
                        int idx = 3;
                        displayString[idx++] = 84;
                        displayString[idx++] = 86;
                        displayString[idx++] = 32;
                        // The channel takes one or two digits, so every position after it shifts
                        // by one for channels of 10 or more.
                        int channel = DataTv.sChannel;
                        if (channel / 10 > 0) {
                            displayString[idx++] = channel / 10 + 48;
                        }
                        displayString[idx++] = channel % 10 + 48;
                        displayString[idx++] = 45;
                        // sFreq is first divided by 100: 1234500 becomes 12345 and renders as
                        // 123.45 followed by Mhz.
                        int freq = DataTv.sFreq / 100;
                        if (freq / 10000 > 0) {
                            displayString[idx++] = freq / 10000 + 48;
                        }
                        displayString[idx++] = freq % 10000 / 1000 + 48;
                        displayString[idx++] = freq % 1000 / 100 + 48;
                        displayString[idx++] = 46;
                        displayString[idx++] = freq % 100 / 10 + 48;
                        displayString[idx++] = freq % 10 / 1 + 48;
                        displayString[idx++] = 77;
                        displayString[idx++] = 104;
                        displayString[idx] = 122;
                    }
                    break;
                case 7: {
                    // " IPOD "
                    int idx = 3;
                    displayString[idx++] = 32;
                    displayString[idx++] = 73;
                    displayString[idx++] = 80;
                    displayString[idx++] = 79;
                    displayString[idx++] = 68;
                    displayString[idx] = 32;
                    break;
                }
                case 8:
                case 9: {
                    if (DataMain.sTrackCnt == 0) {
                        break;
                    }
                    // "MEDIA " followed by track number and play time
                    int idx = 3;
                    displayString[idx++] = 77;
                    displayString[idx++] = 69;
                    displayString[idx++] = 68;
                    displayString[idx++] = 73;
                    displayString[idx++] = 65;
                    displayString[idx] = 32;
                    int trackNo = DataMain.sTrack % 10000;
                    displayString[9] = trackNo / 1000 + 48;
                    displayString[10] = trackNo % 1000 / 100 + 48;
                    displayString[11] = trackNo % 100 / 10 + 48;
                    displayString[12] = trackNo % 10 + 48;
                    int seconds = DataMain.sPlayTime;
                    int minutes = seconds / 60 % 60;
                    displayString[13] = 32;
                    displayString[14] = minutes / 10 + 48;
                    displayString[15] = minutes % 10 + 48;
                    displayString[16] = 32;
                    int secs = seconds % 60;
                    displayString[17] = secs / 10 + 48;
                    displayString[18] = secs % 10 + 48;
                    break;
                }
                default:
                    break;
            }

            // Each value is narrowed to a byte, so 146 is sent as -110 and source codes above 127,
            // such as 254, go out negative.
            int[] packet = new int[28];
            packet[0] = 227;
            for (int k = 0; k < 27; k++) {
                packet[k + 1] = (byte) displayString[k];
            }
            ToolkitDev.writeMcu(packet);
        } else {
            // Short frame: no source name or preset, only frequency, track or channel figures.
            int[] displayString = new int[15];
            for (int k = 0; k < 15; k++) {
                displayString[k] = 32;
            }
            displayString[0] = 13;
            displayString[1] = 146;
            displayString[2] = resolveSourceCode();

            int app = DataMain.sAppId;
            if (app == 1) {
                int band = DataRadio.sBand;
                int freq = DataRadio.sFreq;
                // AM shows five digits at positions 3 to 7 with the first two blanked when zero,
                // then Khz; FM puts a point at 6 and ends with Mhz, so 10170 shows 101.70.
                if (band - 65536 != 0 && 1 != band - 65536 && 2 != band - 65536) {
                    // AM frequency in kHz
                    displayString[3] = freq / 10000 == 0 ? freq / 10000 + 32 : freq / 10000 + 48;
                    displayString[4] = freq % 10000 / 1000 == 0 ? freq % 10000 / 1000 + 32 : freq % 10000 / 1000 + 48;
                    displayString[5] = freq % 1000 / 100 + 48;
                    displayString[6] = freq % 100 / 10 + 48;
                    displayString[7] = freq % 10 + 48;
                    displayString[8] = 75;
                    displayString[9] = 104;
                    displayString[10] = 122;
                } else {
                    // FM frequency in MHz
                    displayString[3] = freq / 10000 == 0 ? freq / 10000 + 32 : freq / 10000 + 48;
                    displayString[4] = freq % 10000 / 1000 + 48;
                    displayString[5] = freq % 1000 / 100 + 48;
                    displayString[6] = 46;
                    displayString[7] = freq % 100 / 10 + 48;
                    displayString[8] = freq % 10 + 48;
                    displayString[9] = 77;
                    displayString[10] = 104;
                    displayString[11] = 122;
                }
            } else if (app == 4) {
                if (DataDvd.sTotalTrack != 0) {
                    displayString[3] = 84;
                    // A T is placed at 3 and overwritten when the track has a thousands digit.
                    int trackNo = DataDvd.sPlayTrack % 10000;
                    // leading zero digits of the track number are skipped
                    int pos = 0;
                    // Digits after the first nonzero one are always written: track 12 gives T12,
                    // track 10 gives T10, and track 0 leaves only T.
                    int thousands = trackNo / 1000;
                    if (thousands > 0) {
                        displayString[3] = thousands + 48;
                        pos = 1;
                    }
                    int hundreds = trackNo % 1000 / 100;
                    if (hundreds > 0 || pos > 0) {
                        displayString[pos + 4] = hundreds + 48;
                        pos++;
                    }
                    int tens = trackNo % 100 / 10;
                    if (tens > 0 || pos > 0) {
                        displayString[pos + 4] = tens + 48;
                        pos++;
                    }
                    int units = trackNo % 10;
                    if (units > 0 || pos > 0) {
                        displayString[pos + 4] = units / 1 + 48;
                    }
                    // Minute and second digits that are 0 are left blank while the colon always
                    // appears; 754 s renders 12:34 at positions 10 to 14.
                    int seconds = DataDvd.sPlayTime;
                    int minutes = seconds / 60 % 60;
                    int timePos = 0;
                    if (minutes / 10 > 0) {
                        displayString[10] = minutes / 10 + 48;
                        timePos = 1;
                    }
                    if (minutes % 10 > 0) {
                        displayString[timePos + 10] = minutes % 10 + 48;
                        timePos++;
                    }
                    displayString[timePos + 10] = 58;
                    timePos++;
                    int secs = seconds % 60;
                    if (secs / 10 > 0) {
                        displayString[timePos + 10] = secs / 10 + 48;
                        timePos++;
                    }
                    if (secs % 10 > 0) {
                        displayString[timePos + 10] = secs % 10 + 48;
                    }
                }
            } else if (app == 6) {
                if (DataTv.sTvType == 1) {
                    int channel = DataTv.sChannel;
                    if (channel / 10 > 0) {
                        displayString[3] = channel / 10 + 48;
                    }
                    displayString[4] = channel % 10 + 48;
                    displayString[5] = 45;
                    int freq = DataTv.sFreq / 100;
                    if (freq / 10000 > 0) {
                        displayString[6] = freq / 10000 + 48;
                    }
                    displayString[7] = freq % 10000 / 1000 + 48;
                    displayString[8] = freq % 1000 / 100 + 48;
                    displayString[9] = 46;
                    displayString[10] = freq % 100 / 10 + 48;
                    displayString[11] = freq % 10 / 1 + 48;
                    displayString[12] = 77;
                    displayString[13] = 104;
                    displayString[14] = 122;
                }
            } else if ((app == 8 || app == 9) && DataMain.sTrackCnt != 0) {
                // Same leading-zero skipping for the track as the disc branch, but minutes and
                // seconds are always two digits each, so 65 s renders 01:05.
                displayString[3] = 84;
                int trackNo = DataMain.sTrack % 10000;
                // leading zero digits of the track number are skipped
                int pos = 0;
                int thousands = trackNo / 1000;
                if (thousands > 0) {
                    displayString[3] = thousands + 48;
                    pos = 1;
                }
                int hundreds = trackNo % 1000 / 100;
                if (hundreds > 0 || pos > 0) {
                    displayString[pos + 4] = hundreds + 48;
                    pos++;
                }
                int tens = trackNo % 100 / 10;
                if (tens > 0 || pos > 0) {
                    displayString[pos + 4] = tens + 48;
                    pos++;
                }
                int units = trackNo % 10;
                if (units > 0 || pos > 0) {
                    displayString[pos + 4] = units / 1 + 48;
                }
                int seconds = DataMain.sPlayTime;
                int minutes = seconds / 60 % 60;
                displayString[10] = minutes / 10 + 48;
                displayString[11] = minutes % 10 + 48;
                displayString[12] = 58;
                int secs = seconds % 60;
                displayString[13] = secs / 10 + 48;
                displayString[14] = secs % 10 + 48;
            }

            // 16-value packet: 227 and the 15 display values, each narrowed to a byte.
            int[] packet = new int[16];
            packet[0] = 227;
            for (int k = 0; k < 15; k++) {
                packet[k + 1] = (byte) displayString[k];
            }
            ToolkitDev.writeMcu(packet);
        }
    }
    /**
     * Value of the ro.client.foreign system property read in onInit for model codes 6 and 7; true
     * sends 1 to id 293, anything else 0.
     */
    public static String foreignClient;
    /**
     * Upper 16 bits of CanBusState.lastSource, computed in onInit; it chooses the clock task and
     * the layout settings.
     */
    public static int modelCode;
    public NavBroadcastReceiver receiver;
    public String displayLine;
    public int counter = 0;
    public int rowIndex;
    public int lastValue;
    public Runnable monoTask;
    public int retryCount;
    public int volumeLevel;

    /**
     * Maps the current app to the source code at position 2 of the text frames. Radio depends on
     * band: 65536 gives 1, 65537 2, 65538 3, 0 gives 4, 1 gives 5, and any other band 0. App 4
     * gives 6 when sDeviceType is 1, else 13 like apps 8 and 10; app 0 gives 9, and unlisted apps
     * such as 9 or 11 give 0.
     */
    public static int resolveSourceCode() {
        int res = 2;
        switch (DataMain.sAppId) {
            case 0:
                res = 9;
                break;
            case 1:
                {
                    int value = DataRadio.sBand;
                    if (value == 65536) {
                        res = 1;
                        break;
                    }
                    // Band 65537 leaves res at its initial 2.
                    if (value == 65537) {
                        break;
                    }
                    if (value == 65538) {
                        res = 3;
                        break;
                    }
                    if (value == 0) {
                        res = 4;
                        break;
                    }
                    if (value == 1) {
                        res = 5;
                        break;
                    }
                }
                // no matching state: falls through to the default code
            default:
                res = 0;
                break;
            case 2:
            case 3:
                res = 10;
                break;
            case 4:
                if (DataDvd.sDeviceType == 1) {
                    res = 6;
                    break;
                }
                // otherwise handled like cases 8 and 10
            case 8:
            case 10:
                res = 13;
                break;
            case 5:
                res = 12;
                break;
            case 6:
                res = 8;
                break;
            case 7:
                res = 11;
                break;
            case 12:
                res = 254;
                break;
            case 13:
                res = 255;
                break;
        }
        // NaviInfo.appState 1 overrides every other result with 16.
        return NaviInfo.appState == 1 ? 16 : res;
    }

    /**
     * Stores text in displayLine when it differs from the current value, and null clears it to
     * null; the end state matches a plain assignment.
     */
    public final void setText(String text) {
        if (text == null) {
            if (this.displayLine != text) {
                this.displayLine = text;
            }
        } else if (!text.equals(displayLine)) {
            this.displayLine = text;
        }
    }

    /**
     * Builds a 28-value text frame: 227, 25, the line type, a 0, then up to 24 bytes of text in
     * the platform default charset from offset 4. Null is sent as empty text, and unused positions
     * stay 0.
     */
    public final void sendTextFrame(byte type, String text) {
        String value = text == null ? "" : text;
        int[] data = new int[28];
        // Bytes above 0x7F are negative in Java and are copied as negative ints.
        byte[] bytes = value.getBytes();
        int i = 0;
        data[0] = 227;
        data[1] = 25;
        data[2] = type;
        int count = 24;
        if (bytes.length <= 24) {
            count = bytes.length;
        }
        for (; i < count; i++) {
            data[i + 4] = bytes[i];
        }
        // (byte) -109 & 0xff is 147, so the album line is not written while app 3 is active; every
        // other type and app is sent.
        if (DataMain.sAppId != 3 || (type & 0xff) != 147) {
            ToolkitDev.writeMcu(data);
        }
    }

    /**
     * Like sendTextFrame but with 29 values: 227, 26, the type, two zeros, then up to 24 text
     * bytes from offset 5, and never suppressed. The title and source label lines of type -111 use
     * it.
     */
    public final void sendLongTextFrame(byte type, String text) {
        String value = text == null ? "" : text;
        int[] data = new int[29];
        byte[] bytes = value.getBytes();
        int i = 0;
        data[0] = 227;
        data[1] = 26;
        data[2] = type;
        data[3] = 0;
        data[4] = 0;
        int count = 24;
        if (bytes.length <= 24) {
            count = bytes.length;
        }
        for (; i < count; i++) {
            data[i + 5] = bytes[i];
        }
        ToolkitDev.writeMcu(data);
    }

    /**
     * Starts the hybrid driving screen unless it is already the top activity, so repeated key
     * presses do not stack copies of it.
     */
    public final void openHybridDrivingActivity() {
        if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.golf7.Golf7FunctionalHybridDrivingInfo1Acti")) {
            Intent intent = new Intent();
            intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.golf7.Golf7FunctionalHybridDrivingInfo1Acti");
            intent.addCategory("android.intent.category.DEFAULT");
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from the
            // application context rather than from an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getInstance().startActivity(intent);
        }
    }

    /**
     * Sends level A to the MCU and persists it. A request of 4 is sent and stored as 9, so
     * setLevelA(4) writes 9 to slot 1; restoring 9 in onInit passes it through unchanged.
     */
    public final void setLevelA(int level) {
        levelA = level;
        if (level == 4) {
            levelA = 9;
        }
        ToolkitDev.writeMcu(0xE3, 0x02, -14, (byte) levelA, -1);
        int oldA = cache.get(1, 0);
        // The cache is written only when the value differs from what it already holds.
        if (oldA != levelA) {
            cache.putDelay(1, levelA);
        }
    }

    /**
     * Clamps to 0..4 before sending to id 0xB7 and saving to slot 3; -3 becomes 0 and 7 becomes 4.
     */
    public final void setLevelC(int level) {
        if (level < 0) {
            level = 0;
        } else if (level > 4) {
            level = 4;
        }
        levelC = level;
        CanbusFactory.sendParam(0xB7, level);
        int oldC = cache.get(3, 0);
        if (oldC != levelC) {
            cache.putDelay(3, levelC);
        }
    }

    /**
     * Sends the value unclamped to id 0xCF and saves it to slot 2.
     */
    public final void setLevelB(int level) {
        levelB = level;
        CanbusFactory.sendParam(0xCF, level);
        int oldB = cache.get(2, 0);
        if (oldB != levelB) {
            cache.putDelay(2, levelB);
        }
    }

    /**
     * Clamps to 0..6, sends to id 0x127 and saves to slot 5; a request of 9 is sent and stored as
     * 6.
     */
    public final void setVolumeLevel(int volumeLevel) {
        if (volumeLevel < 0) {
            volumeLevel = 0;
        } else if (volumeLevel > 6) {
            volumeLevel = 6;
        }
        this.volumeLevel = volumeLevel;
        CanbusFactory.sendParam(0x127, volumeLevel);
        int oldVol = cache.get(5, 0);
        if (oldVol != this.volumeLevel) {
            cache.putDelay(5, this.volumeLevel);
        }
    }

    /**
     * Handles UI commands: values[0] is the command and values[1] its argument. Null or shorter
     * arrays, and commands other than 33, 39, 41, 42, 55 and 56, do nothing.
     */
    @Override
    public void onSwitchCommand(int[] values) {
        if (values != null && values.length >= 2) {
            switch (values[0]) {
                case 33:
                    // Command 33 sends control 2 only when the requested state differs from
                    // CanBusState.slotValues[10]: argument 1 with slot value 0 sends 1, and with
                    // slot value 1 sends nothing.
                    if (values[1] != 0) {
                        if (CanBusState.slotValues[10] == 0) {
                            sendControl(2, 1);
                        }
                    } else if (CanBusState.slotValues[10] == 1) {
                        sendControl(2, 0);
                    }
                    break;
                case 39:
                    // Fan: -2 steps down and -1 steps up within 0 to 7; any other argument is an
                    // absolute speed and is clamped, so 12 becomes 7. fanRaw also follows offset 7
                    // of frame type 0x31.
                    if (values[1] == -2) {
                        if (this.fanRaw > 0) {
                            this.fanRaw = this.fanRaw - 1;
                        }
                    } else if (values[1] == -1) {
                        if (this.fanRaw < 7) {
                            this.fanRaw = this.fanRaw + 1;
                        }
                    } else {
                        this.fanRaw = values[1];
                        if (this.fanRaw > 7) {
                            this.fanRaw = 7;
                        }
                        if (this.fanRaw < 0) {
                            this.fanRaw = 0;
                        }
                    }
                    sendControl(23, this.fanRaw);
                    break;
                case 41:
                    // A nonzero argument steps up and 0 steps down through the order 254, 32..59,
                    // 255. Up: 254 or anything below 32 goes to 32, and 59 or above goes to 255,
                    // where it stays. Down: 255 and 60..253 go to 59, 32 goes to 31, and a further
                    // step goes to 254.
                    if (values[1] != 0) {
                        int i = this.counter;
                        if (i != 254 && i >= 32) {
                            this.counter = i >= 59 ? 255 : i + 1;
                        } else {
                            this.counter = 32;
                        }
                    } else {
                        int i2 = this.counter;
                        if (i2 == 255 || (i2 < 254 && i2 > 59)) {
                            this.counter = 59;
                        } else {
                            this.counter = (i2 == 254 || i2 < 32) ? 254 : i2 - 1;
                        }
                    }
                    sendControl(20, this.counter);
                    break;
                case 42:
                    // Same stepping as command 41, applied to lineCursor and sent as control 21.
                    if (values[1] != 0) {
                        int i = this.lineCursor;
                        if (i != 254 && i >= 32) {
                            this.lineCursor = i >= 59 ? 255 : i + 1;
                        } else {
                            this.lineCursor = 32;
                        }
                    } else {
                        int i2 = this.lineCursor;
                        if (i2 == 255 || (i2 < 254 && i2 > 59)) {
                            this.lineCursor = 59;
                        } else {
                            this.lineCursor = (i2 == 254 || i2 < 32) ? 254 : i2 - 1;
                        }
                    }
                    sendControl(21, this.lineCursor);
                    break;
                case 55:
                case 56: {
                    // raw values 16..29 are doubled, 30 and above map to 255, the rest to 32
                    int raw = values[1] & 0xff;
                    int level = 32;
                    // Because of the & 0xff, an argument of -2 becomes 254 and sends 32. Command
                    // 55 goes to control 20 and 56 to control 21.
                    if (raw != 254 && raw >= 16) {
                        level = raw >= 30 ? 255 : raw * 2;
                    }
                    sendControl(values[0] == 55 ? 20 : 21, level);
                    break;
                }
            }
        }
    }

    /**
     * Writes text to the type -106 line in a 28-value frame, copying up to 24 bytes from offset 4;
     * null sends the header with every text position 0.
     */
    public final void setPosition(String text) {
        byte[] data = new byte[28];
        if (text == null) {
            int[] lines = new int[28];
            lines[0] = -29;
            lines[1] = 25;
            lines[2] = -106;
            for (int i = 0; i < 24; i++) {
                lines[4 + i] = 0;
            }
            ToolkitDev.writeMcu(lines);
        } else {
            byte[] txtBytes = text.getBytes();
            int count = txtBytes.length > 24 ? 24 : txtBytes.length;
            for (int i = 0; i < count; i++) {
                data[i] = txtBytes[i];
            }
            for (int i = count; i < 28; i++) {
                data[i] = 0;
            }
            int[] lines = new int[28];
            lines[0] = -29;
            lines[1] = 25;
            lines[2] = -106;
            for (int i = 0; i < count; i++) {
                lines[4 + i] = data[i];
            }
            ToolkitDev.writeMcu(lines);
        }
    }

    /**
     * Sets up the module: picks the clock task by model code, sends a startup frame, fills
     * settings, attaches tasks to events, restores saved levels, registers the navigation receiver
     * and queues initial text. onRelease detaches the same tasks.
     */
    @Override
    public void onInit() {
        // Upper 16 bits of lastSource; a lastSource of 0x00070012 gives model 7.
        modelCode = CanBusState.lastSource >> 16 & 0xFFFF;
        this.cache.addTick();
        // Models 6 and 7 queue cancelTask with finished set, which calls syncTime; all other
        // models queue clockTask.
        if (modelCode != 6 && modelCode != 7) {
            CanbusFactory.addToQueue(this.clockTask);
        } else {
            this.finished = true;
            CanbusFactory.addToQueue(this.cancelTask);
        }

        ToolkitDev.writeMcu(0xE3, 0x02, 0x0A, 0x01, 0x31);

        settings.packages = new String[]{"com.valdetra.canbus"};
        settings.enabledState = 1;
        settings.modeFlag = 1;
        settings.groupFlag = 1;
        // This first list is replaced at the end of onInit by a longer one that adds 66, 55 and
        // 56.
        settings.allowedCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42};

        // Title, artist and album changes resend the matching line; app changes, attached below,
        // resend all three as well.
        EventMain.NE_ID3_TITLE.addNotify(this.iconTask, 1);
        EventMain.NE_ID3_ARTIST.addNotify(this.distTask, 1);

        // rerouteTask listens to number, phone state and call log changes, so the type -106 line
        // follows the number or the operator.
        BtNotifiers.numberNotifier.addNotify(this.rerouteTask, 1);
        NotifyEvent phoneQueue = BtNotifiers.phoneStateNotifier;
        phoneQueue.addNotify(this.modeTask, 1);
        phoneQueue.addNotify(this.rerouteTask, 1);
        BtNotifiers.callLogNotifier.addNotify(this.rerouteTask, 1);

        // Connection, app and status changes rerun resumeTask, keeping guideActive in line with
        // the navigation state.
        NotifyEvent connectionQueue = SourceEvents.connectionEvents;
        connectionQueue.addNotify(this.resumeTask, 1);
        NotifyEvent channelQueue = EventMain.NE_APP_ID;
        channelQueue.addNotify(this.resumeTask, 1);
        SourceEvents.statusEvents.addNotify(this.resumeTask, 1);
        // Each GPS angle change reruns autonaviTask, which sends only when the sector changes.
        EventUtil.NE_GPS_ANGLE.addNotify(this.autonaviTask, 1);

        // 加载设置
        setLevelA(cache.get(1, 0));
        // Each setter resends its value as well as saving it, so this restore also pushes the
        // saved levels to the car at start.
        setLevelB(cache.get(2, 0));
        setLevelC(cache.get(3, 0));
        setVolumeLevel(cache.get(5, 0));
        // 广播接收器
        this.navReceiver = new NavBroadcastReceiver();
        // Only the navigation broadcast action is registered; the receiver also checks the action
        // itself.
        IntentFilter filter = new IntentFilter();
        filter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
        App.getInstance().registerReceiver(this.navReceiver, filter);

        // With navigating and carDirection still 0, as after construction, this call returns
        // without writing.
        sendNavInfo();

        EventMain.NE_ID3_ALBUM.addNotify(this.dvdUpdater, 1);
        connectionQueue.addNotify(this.blinkTask, 1);
        BtNotifiers.callerNameNotifier.addNotify(this.blinkTask, 1);
        BtNotifiers.phonebookNotifier.addNotify(this.pollTask, 1);
        BtNotifiers.callStatusNotifier.addNotify(this.pollTask, 1);
        // Queues one run of each text and status task so the display is populated right after
        // init.
        CanbusFactory.addToQueue(this.refreshTask);
        CanbusFactory.addToQueue(this.pollTask);
        CanbusFactory.addToQueue(this.dvdUpdater);
        CanbusFactory.addToQueue(this.iconTask);
        CanbusFactory.addToQueue(this.distTask);

        NotifyEvent timeFormatQueue = TimeEvents.formatEvents;
        timeFormatQueue.addNotify(this.pollTask, 1);
        NotifyEvent timeStateQueue = TimeEvents.stateEvents;
        timeStateQueue.addNotify(this.pollTask, 1);
        MediaEvents.sourceEvents.addNotify(this.pollTask, 1);
        MediaEvents.stateEvents.addNotify(this.pollTask, 1);
        // refreshTask reruns on time format, time state and app changes, rewriting the source
        // label and blanking the text lines; dvdUpdater, iconTask and distTask are also attached
        // to app changes so those lines are resent.
        timeFormatQueue.addNotify(this.refreshTask, 1);
        timeStateQueue.addNotify(this.refreshTask, 1);
        channelQueue.addNotify(this.refreshTask, 1);
        channelQueue.addNotify(this.dvdUpdater, 1);
        channelQueue.addNotify(this.iconTask, 1);
        channelQueue.addNotify(this.distTask, 1);

        // Models 1 to 5 and 9 to 11, and any unlisted model, use layout 1; models 6 and 7 use
        // layout 0 with enabledState and modeFlag cleared.
        switch (modelCode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 9:
            case 10:
            case 11:
                this.settings.layoutMode = 1;
                break;
            case 6:
            case 7: {
                this.settings.layoutMode = 0;
                this.settings.enabledState = 0;
                this.settings.modeFlag = 0;
                this.phase = 9;
                CanBusRegistry.addCallback(this.monoTask);
                // ro.client.foreign equal to true sends 1 to id 293; any other value, including
                // the default false, sends 0.
                String test = SystemProperties.get("ro.client.foreign", "false");
                foreignClient = test;
                if (test != null && test.equals("true")) {
                    CanbusFactory.sendParam(293, 1);
                    break;
                }
                CanbusFactory.sendParam(293, 0);
                break;
            }
            default:
                this.settings.layoutMode = 1;
                break;
        }

        // ready is set only after every other settings field has been filled.
        this.settings.ready = 1;
        this.settings.allowedCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 66, 55, 56};
    }
	/**
	 * Row of buffer matched by the last key press; 255 means none, and a release clears it back to
	 * 255.
	 */
	public int matchIndex = 255;
	public String displayLine2;
	public int capacity;
	/**
	 * Key code from frame type 0x11 offset 4, used for the key table lookup.
	 */
	public int brightnessLevel;
	public int prevBitB;
	/**
	 * Previous AC bit from frame type 0x31 offset 2, so screen switching happens only when it
	 * changes.
	 */
	public int lastAirState;

	/**
	 * Decodes one frame starting at frame[index]: offset 1 is the message type and the payload
	 * starts at offset 2, with all offsets below relative to index. Types are compared as signed
	 * bytes, so 0xE8 arrives as -0x18 and 0xC1 as -0x3F. No length check is made, so a frame
	 * shorter than its type's layout throws ArrayIndexOutOfBoundsException; len is used only for
	 * the version string.
	 */
	@Override
	public void parseFrame(byte[] frame, int index, int len) {
        int msgType = frame[index + 1];
        switch (msgType) {
            // Climate frame: single bits of offsets 2 to 5 go to their own ids, offset 6 becomes
            // four flags, offset 7 the fan, offsets 8 and 9 the two temperatures, and offset 13
            // the outside temperature.
            case 0x31: {
                int airStatusByte0 = frame[index + 2];
                int acFlag = (airStatusByte0 >> 7) & 0x01;
                // Screen switching is edge-triggered: when the AC bit turns on, key 62 down and up
                // is sent unless the air control screen is already on top; when it turns off, key
                // 6 is sent only if that screen is on top.
                if (lastAirState != acFlag) {
                    lastAirState = acFlag;
                    if (acFlag == 1){
                        if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.golf7.AirControlMQB_WC_Front")){
                            CanbusKeys.sendKey(62, 0);
                            CanbusKeys.sendKey(62, 1);
                        }
                    }else {
                        if (CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.golf7.AirControlMQB_WC_Front")){
                            CanbusKeys.sendKey(6, 0);
                            CanbusKeys.sendKey(6, 1);
                        }
                    }
                }
                CanbusFactory.sendParam(10, (airStatusByte0 >> 6) & 0x01);
                CanbusFactory.sendParam(53, (airStatusByte0 >> 5) & 0x01);
                CanbusFactory.sendParam(38, (airStatusByte0 >> 4) & 0x01);
                CanbusFactory.sendParam(13, (airStatusByte0 >> 3) & 0x01);
                CanbusFactory.sendParam(62, (airStatusByte0 >> 2) & 0x01);
                CanbusFactory.sendParam(43, (airStatusByte0 >> 1) & 0x01);
                byte status1 = frame[index + 3];
                CanbusFactory.sendParam(67, (status1 >> 7) & 0x01);
                CanbusFactory.sendParam(11, (status1 >> 6) & 0x01);
                // This id gets the inverted bit: 0 is sent as 1 and 1 as 0.
                CanbusFactory.sendParam(37, ((status1 >> 5) & 0x01) == 0 ? 1 : 0);
                CanbusFactory.sendParam(12, (status1 >> 4) & 0x01);
                CanbusFactory.sendParam(89, (status1 >> 2) & 0x03);
                CanbusFactory.sendParam(88, status1 & 0x03);
                byte status2 = frame[index + 4];
                CanbusFactory.sendParam(29, status2  & 0x03);
                CanbusFactory.sendParam(30, (status2 >> 2)  & 0x03);
                CanbusFactory.sendParam(31, (status2 >> 4)  & 0x03);
                CanbusFactory.sendParam(32, (status2 >> 6)  & 0x03);
                byte status3 = frame[index + 5];
                CanbusFactory.sendParam(69, (status3 >> 6) & 0x03);
                CanbusFactory.sendParam(76, (status3 >> 5) & 0x01);
                CanbusFactory.sendParam(66, (status3 >> 4) & 0x01);
                CanbusFactory.sendParam(55, (status3 >> 3) & 0x01);
                CanbusFactory.sendParam(65, (status3 >> 2) & 0x01);
                CanbusFactory.sendParam(17, (status3 >> 1) & 0x01);
                int doorStatus = frame[index + 6];
                int topLightLeft = 0;
                int topLightRight = 0;
                int bottomLightLeft = 0;
                int bottomLightRight = 0;
                // Offset 6 is a code, not a bit mask: 1, 3, 5, 6, 11, 12, 13 and 14 set one or
                // more of the four flags, and any other code, such as 2 or 4, sends all four as 0.
                switch (doorStatus) {
                    case 1:
                        topLightLeft = 1;
                        break;
                    case 3:
                        bottomLightRight = 1;
                        break;
                    case 5:
                        topLightRight = 1;
                        bottomLightRight = 1;
                        break;
                    case 6:
                        topLightRight = 1;
                        break;
                    case 11:
                        bottomLightLeft = 1;
                        break;
                    case 12:
                        bottomLightLeft = 1;
                        bottomLightRight = 1;
                        break;
                    case 13:
                        bottomLightLeft = 1;
                        topLightRight = 1;
                        break;
                    case 14:
                        bottomLightLeft = 1;
                        topLightRight = 1;
                        bottomLightRight = 1;
                        break;
                }
                CanbusFactory.sendParam(49, topLightLeft);
                CanbusFactory.sendParam(18, bottomLightLeft);
                CanbusFactory.sendParam(19, topLightRight);
                CanbusFactory.sendParam(20, bottomLightRight);
                // fanRaw is updated too, so onSwitchCommand command 39 steps from the car's
                // current fan value.
                CanbusFactory.sendParam(21, new int[]{frame[index + 7] & 0xFF});
                fanRaw = frame[index + 7] & 0xFF;
                int tempLeft = frame[index + 8] & 0xFF;
                int tempRight = frame[index + 9] & 0xFF;
                // The reverse-temperature system property swaps which byte goes to ids 27 and 28;
                // counter and lineCursor below always take offsets 8 and 9 unswapped.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp",
                        false)){
                    tempLeft = frame[index + 9] & 0xFF;
                    tempRight = frame[index + 8] & 0xFF;
                }
                CanbusFactory.sendParam(27, tempLeft);
                CanbusFactory.sendParam(28, tempRight);
                counter = frame[index + 8] & 0xFF;
                lineCursor = frame[index + 9] & 0xFF;
                CanbusFactory.sendParam(73, frame[index + 10] & 0x0F);
                CanbusFactory.sendParam(44, new int[]{frame[index + 11] >> 4 & 0x0F});
                // Low nibble 3 sets only the left flag, 5 both, 6 only the right, and any other
                // value clears both; the high nibble goes to id 44.
                switch (frame[index + 11] & 0x0F) {
                    case 3:
                        topLightLeft = 1;
                        topLightRight = 0;
                        break;
                    case 5:
                        topLightLeft = 1;
                        topLightRight = 1;
                        break;
                    case 6:
                        topLightLeft = 0;
                        topLightRight = 1;
                        break;
                    default:
                        topLightLeft = 0;
                        topLightRight = 0;
                        break;
                }
                CanbusFactory.sendParam(47, topLightLeft);
                CanbusFactory.sendParam(46, topLightRight);
                CanbusFactory.sendParam(87, frame[index + 11] & 0x0F);
                CanbusFactory.sendParam(40, frame[index + 12] & 0xFF);
                if (DataCanbus.isAnalysisByServer()){
                    int level = frame[index + 13] & 0xFF;
                    // controlWord 0 gives 32768 | (600 + level * 9), otherwise 600 + level * 5: an
                    // offset 13 of 40 yields 33728 or 800.
                    level = controlWord == 0 ? (32768 | (600 + (level * 9))) : (600 + (level * 5));
                    HandlerMain.tempOut(level);
                }
                break;
            }
            // In modes other than 11 and 21, offset 3 goes to id 1013 after mapping 0 to 255 and 9
            // to 4 and subtracting 1: 0 sends 254, 9 sends 3 and 5 sends 4. Modes 11 and 21
            // instead pack a state bit, a level code and a direction code.
            case -0x18: {
                if (mode != 11 && mode != 21) {
                    int raw = frame[index + 3] & 0xFF;
                    int value = raw == 0 ? 255 : raw;
                    if ((frame[index + 3] & 0xFF) == 9) {
                        value = 4;
                    }
                    value--;
                    CanbusFactory.sendParam(1013, value);
                } else {
                    modeCode = 0;
                    int stateBit = airFlag = frame[index + 2] >> 1 & 0x01;
                    levelCode = 0;
                    carDirection = 0;
                    // Offset 8 codes 1 to 10 map to directions 0 to 6, with 1 and 4 both giving 0;
                    // other codes keep 0. This overwrites carDirection, which NavBroadcastReceiver
                    // also writes.
                    switch (frame[index + 8] & 0xFF) {
                        case 1:
                            carDirection = 0;
                            break;
                        case 2:
                            carDirection = 3;
                            break;
                        case 3:
                            carDirection = 2;
                            break;
                        case 4:
                            carDirection = 0;
                            break;
                        case 5:
                            carDirection = 1;
                            break;
                        case 6:
                            carDirection = 2;
                            break;
                        case 7:
                            carDirection = 3;
                            break;
                        case 8:
                            carDirection = 5;
                            break;
                        case 9:
                            carDirection = 4;
                            break;
                        case 10:
                            carDirection = 6;
                            break;
                        default:
                            break;
                    }
                    // Offset 7 values 17 to 20 give level 4, and 33, 34, 35 and 36 give 0, 2, 1
                    // and 3; any other value leaves 0.
                    int levelRaw = frame[index + 7] & 0xFF;
                    switch (levelRaw) {
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                            levelCode = 4;
                            break;
                        case 33:
                            levelCode = 0;
                            break;
                        case 34:
                            levelCode = 2;
                            break;
                        case 35:
                            levelCode = 1;
                            break;
                        case 36:
                            levelCode = 3;
                            break;
                        default:
                            break;
                    }
                    // Packed value: state bit at bit 7, level code at bits 4 to 6, direction at
                    // bits 0 to 3. State 1 with offset 7 of 34 and offset 8 of 5 gives 0x80 | 0x20
                    // | 1 = 161.
                    CanbusFactory.sendParam(1013, modeCode = stateBit << 7 & 0x80 | levelCode << 4 & 0x70 | carDirection & 0x0F);
                    if ((frame[index + 7] & 0xFF) != 0) {
                        setModeActive(1);
                    } else {
                        setModeActive(0);
                    }
                    // Level code 4 turns the radar view off; otherwise the state bit decides, and
                    // each switch is made only when DataMain.sRadar differs from the target.
                    if (levelCode == 4) {
                        if (DataMain.sRadar == 1) {
                            HandlerMain.radar(0);
                        }
                    } else {
                        int flag = airFlag;
                        if (flag == 1) {
                            if (DataMain.sRadar == 0) {
                                HandlerMain.radar(1);
                            }
                        } else if (flag == 0 && DataMain.sRadar == 1) {
                            HandlerMain.radar(0);
                        }
                    }
                }
                // These three offsets are passed as signed bytes, so values of 0x80 and above
                // arrive negative.
                byte headLightWorkMode = frame[index + 4];
                byte outsideMirror = frame[index + 5];
                byte insideMirror = frame[index + 6];
                CanbusFactory.sendParam(267, headLightWorkMode);
                CanbusFactory.sendParam(268, outsideMirror);
                CanbusFactory.sendParam(266, insideMirror);
                break;
            }
            // The len - 2 bytes from offset 2 are decoded with the default charset as the bus
            // version string.
            case -0x10: {
                HandlerCanbus.canbusVer(new String(frame, index + 2, len - 2));
                break;
            }
            // Mixed status frame: single values, an edge on bit 7 of offset 2 handled below, key
            // 0x0C, and in server analysis mode the radar power, steering angle and steering wheel
            // keys.
            case 0x11: {
                CanbusFactory.sendParam(188, frame[index + 3] & 0xFF);
                CanbusFactory.sendParam(288, new int[]{(frame[index + 2] >> 1) & 0x01});
                CanbusFactory.sendParam(289, ((frame[index + 2] >> 3) & 0x01));
                CanbusFactory.sendParam(486, frame[index + 11] & 0xFF);
                int parkBit = (frame[index + 2] >> 7) & 0x01;
                // Edge-triggered on bit 7 of byte 2, and lastState changes only on an edge. A
                // rising edge sends key 12 unless DataSound.sMuteSrc is 1. A falling edge from 1
                // sends it only when loopIndex is 1.
                if (lastState != parkBit) {
                    if (parkBit == 1) {
                        if (DataSound.sMuteSrc != 1){
                            CanbusKeys.sendKey(12, 0);
                            CanbusKeys.sendKey(12, 1);
                        }
                    }else {
                        if (lastState == 1){
                            if (DataSound.sMuteSrc == 1){
                                CanbusKeys.sendKey(12, 0);
                                CanbusKeys.sendKey(12, 1);
                            }
                        }
                    }
                    lastState = parkBit;
                }
                int keyCode = frame[index + 4] & 0xFF;
                int keyState = frame[index + 5] & 0xFF;
                // A press of key 0x0C reports 1 on callback 201 every time, but sends the mode
                // frame only when phase is 9; phase 8 then blocks repeats until blinkTask restores
                // 9.
                if (keyCode == 0x0c && keyState == 1){
                    ModuleCallbackList.update(DataCanbus.MCLS, 201, new int[]{1}, null, null);
                    if (phase == 9){
                        phase = 8;
                        int p;
                        // Driving mode to code: 0 gives 3, 1 gives 5, 2 gives 1, 3 gives 8 when
                        // active and 4 otherwise, 4 gives 2, 5 and 7 give 4, 6 gives 6, and
                        // anything else 0.
                        switch (counter2) {
                            case 0:
                                p = 3;
                                break;
                            case 1:
                                p = 5;
                                break;
                            case 2:
                                p = 1;
                                break;
                            case 3:
                                p = active ? 8 : 4;
                                break;
                            case 4:
                                p = 2;
                                break;
                            case 5:
                            case 7:
                                p = 4;
                                break;
                            case 6:
                                p = 6;
                                break;
                            default:
                                p = 0;
                        }
                        ToolkitDev.writeMcu(227, 3, 139, p, 0, 0);
                    }
                }
                if (DataCanbus.isAnalysisByServer()) {
                    // Modes 6 and 7 follow offset 6 for the radar view and record it in
                    // powerState, which deferredTask checks.
                    if (mode == 6 || mode == 7){
                        if ((frame[index + 6] & 0xFF) != 0){
                            powerState = 1;
                            HandlerMain.radar(1);
                        }else {
                            powerState = 0;
                            HandlerMain.radar(0);
                        }
                    }
                    // Offsets 9 and 8, in that order, are passed with a signed flag and 540.
                    CanbusFactory.sendSteerAngleSigned16(
                            frame[index + 9] & 0xFF,
                            frame[index + 8] & 0xFF,
                            true, 500 + 40);
                    keyCode = frame[index + 4];
                    keyState = frame[index + 5];
                    // The key code is looked up in a table whose first column is the car key and
                    // whose second is the key to send; buffer must be non-null here. When nothing
                    // matches, i ends equal to table.length and a press is ignored.
                    brightnessLevel = keyCode & 0xFF;
                    int i = 0;
                    int[][] table =
                        this.buffer;
                    // A match on code 0 ends the search without changing matchIndex.
                    for (i = 0; i < table.length; i++) {
                        if (brightnessLevel == table[i][0]) { // 按过的功能就存下来
                            if (brightnessLevel != 0){
                                matchIndex = i;
                            }
                            break;
                        }
                    }
                    // Keys 5, 8, 9 and 13 act only on press (state 1) and depend on the phone
                    // state; all other keys go through the table with a press and a release.
                    switch (brightnessLevel){
                        // Key 5 sends 26 during phone states 3 and 5, else 18.
                        case 5:
                            if ((keyState & 0xFF) == 1){
                                int ps = DataBt.sPhoneState;
                                if (ps == 3 || ps == 5){
                                    CanbusKeys.sendKey(26, 0);
                                    CanbusKeys.sendKey(26, 1);
                                }else {
                                    CanbusKeys.sendKey(18, 0);
                                    CanbusKeys.sendKey(18, 1);
                                }
                            }
                            break;
                        // Key 9 sends 18 during phone state 4, else 3.
                        case 9:
                            if ((keyState & 0xFF) == 1){
                                if (DataBt.sPhoneState != 4) {
                                    CanbusKeys.sendKey(3, 0);
                                    CanbusKeys.sendKey(3, 1);
                                } else {
                                    CanbusKeys.sendKey(18, 0);
                                    CanbusKeys.sendKey(18, 1);
                                }
                            }
                            break;
                        // Key 13 opens the hybrid driving screen.
                        case 13:
                            if ((keyState & 0xFF) == 1){
                                openHybridDrivingActivity();
                            }
                            break;
                        // Key 8 sends 26 during phone states 3, 4 and 5, else 4.
                        case 8:
                            if ((keyState & 0xFF) == 1){
                                int ps = DataBt.sPhoneState;
                                if (ps == 3 || ps == 4 || ps == 5){
                                    CanbusKeys.sendKey(26, 0);
                                    CanbusKeys.sendKey(26, 1);
                                }else {
                                    CanbusKeys.sendKey(4, 0);
                                    CanbusKeys.sendKey(4, 1);
                                }
                            }
                            break;
                        // A press sends the matched row's key with 0. A later state 0 that reaches
                        // this branch sends the row stored in matchIndex with 1, whatever its own
                        // code, then clears matchIndex; with no stored row it sends nothing.
                        default:
                            if ((keyState & 0xFF) == 1){
                                if (i < table.length) {
                                    CanbusKeys.sendKey(table[i][1], 0);
                                }
                            }else if ((keyState & 0xFF) == 0){
                                if (matchIndex < table.length && matchIndex != 255) {
                                    CanbusKeys.sendKey(table[matchIndex][1], 1);
                                }
                                matchIndex = 255;
                            }
                            break;
                    }
                }
                break;
            }
            // Bits of offset 4 go to ids 0 to 5; with the driver on the right, bits 7 and 6 swap
            // between ids 1 and 2, and bits 5 and 4 swap between ids 3 and 4.
            case 0x12: {
                int keyByte3 = frame[index + 4];
                int param1Bit;
                int param2Bit;
                if (DataCanbus.sDriverOnRight == 0){
                    param1Bit = (keyByte3 >> 7) & 0x01;
                    CanbusFactory.sendParam(1, new int[]{param1Bit});
                    param2Bit = (keyByte3 >> 6) & 0x01;
                    CanbusFactory.sendParam(2, new int[]{param2Bit});
                    CanbusFactory.sendParam(3, (keyByte3 >> 5) & 0x01);
                    CanbusFactory.sendParam(4, (keyByte3 >> 4) & 0x01);
                }else {
                    param1Bit = (keyByte3 >> 6) & 0x01;
                    CanbusFactory.sendParam(1, new int[]{param1Bit});
                    param2Bit = (keyByte3 >> 7) & 0x01;
                    CanbusFactory.sendParam(2, new int[]{param2Bit});
                    CanbusFactory.sendParam(3, (keyByte3 >> 4) & 0x01);
                    CanbusFactory.sendParam(4, (keyByte3 >> 5) & 0x01);
                }
                int bit3 = (keyByte3 >> 3) & 0x01;
                CanbusFactory.sendParam(5, new int[]{bit3});
                int bit2 = (keyByte3 >> 2) & 0x01;
                CanbusFactory.sendParam(0, new int[]{bit2});
                
                int bit4 = (keyByte3 >> 4) & 0x01;
                int bit5 = (keyByte3 >> 5) & 0x01;
                // Ids 249 and 250 carry bit 7 of offset 7 moved to bit 8 (0x100), plus bit 6 or
                // bit 5 as bit 0.
                CanbusFactory.sendParam(249, new int[]{((frame[index + 7] & 0x80) << 1) | ((frame[index + 7] >> 6) & 0x01)});
                CanbusFactory.sendParam(250, ((frame[index + 7] & 0x80) << 1) | ((frame[index + 7] >> 5) & 0x01));
                // In modes 6, 7 and 8, any of the six bits rising from 0 to 1 reports 1 on
                // callback 294, all six at 0 reports 0, and other combinations report nothing; the
                // previous values are stored only in these modes.
                if ((mode == 6 || mode == 7 || mode == 8)){
                    if (prevBitB != bit4 && bit4 == 1
                            || (prevBitA != bit5 && bit5 == 1)
                            || lastKey != param2Bit && param2Bit == 1
                            || (prevBitC != param1Bit && param1Bit == 1) 
                            || (prevBitD != bit3 && bit3 == 1) 
                            || (prevBitF != bit2 && bit2 == 1)){
                        ModuleCallbackList.update(DataCanbus.MCLS, 294, new int[]{1}, null, null);
                    }else if (bit4 == 0 && bit5 == 0 && param2Bit == 0 && param1Bit == 0 && bit3 == 0 && bit2 == 0){
                        ModuleCallbackList.update(DataCanbus.MCLS, 294, new int[]{0}, null, null);
                    }
                    prevBitB = bit4;
                    prevBitA = bit5;
                    lastKey = param2Bit;
                    prevBitC = param1Bit;
                    prevBitD = bit3;
                    prevBitF = bit2;
                }
                CanbusFactory.sendParam(290, (frame[index + 8] >> 5) & 0x01);
                CanbusFactory.sendParam(278, frame[index + 9] & 0xFF);
                break;
            }
            // Four big-endian 16-bit words from offsets 2 to 9 and one byte from offset 10; bytes
            // 0x01 and 0x2C give 300.
            case 0x13: {
                CanbusFactory.sendParam(97, (frame[index + 2] << 8) & 0xFF00 | frame[index + 3] & 0xFF);
                CanbusFactory.sendParam(98, (frame[index + 4] << 8) & 0xFF00 | frame[index + 5] & 0xFF);
                CanbusFactory.sendParam(99, (frame[index + 6] << 8) & 0xFF00 | frame[index + 7] & 0xFF);
                CanbusFactory.sendParam(100, (frame[index + 8] << 8) & 0xFF00 | frame[index + 9] & 0xFF);
                CanbusFactory.sendParam(101, frame[index + 10] & 0xFF);
                break;
            }
            // Same layout as type 0x13 for ids 102 to 106.
            case 0x14: {
                CanbusFactory.sendParam(102, (frame[index + 2] << 8) & 0xFF00 | frame[index + 3] & 0xFF);
                CanbusFactory.sendParam(103, (frame[index + 4] << 8) & 0xFF00 | frame[index + 5] & 0xFF);
                CanbusFactory.sendParam(104, (frame[index + 6] << 8) & 0xFF00 | frame[index + 7] & 0xFF);
                CanbusFactory.sendParam(105, (frame[index + 8] << 8) & 0xFF00 | frame[index + 9] & 0xFF);
                CanbusFactory.sendParam(106, frame[index + 10] & 0xFF);
                break;
            }
            // Same layout as type 0x13 for ids 107 to 111.
            case 0x15: {
                CanbusFactory.sendParam(107, (frame[index + 2] << 8) & 0xFF00 | frame[index + 3] & 0xFF);
                CanbusFactory.sendParam(108, (frame[index + 4] << 8) & 0xFF00 | frame[index + 5] & 0xFF);
                CanbusFactory.sendParam(109, (frame[index + 6] << 8) & 0xFF00 | frame[index + 7] & 0xFF);
                CanbusFactory.sendParam(110, (frame[index + 8] << 8) & 0xFF00 | frame[index + 9] & 0xFF);
                CanbusFactory.sendParam(111, frame[index + 10] & 0xFF);
                break;
            }
            case 0x16: {
                CanbusFactory.sendParam(113, frame[index + 2] & 0xFF);
                CanbusFactory.sendParam(114, frame[index + 3] & 0xFF);
                CanbusFactory.sendParam(115, frame[index + 11] & 0xFF);
                break;
            }
            // Six big-endian words from offsets 2 to 13 go to ids 305 to 310.
            case 0x17: {
                CanbusFactory.sendParam(305, (frame[index + 2] << 8) & 0xFF00 | frame[index + 3] & 0xFF);
                CanbusFactory.sendParam(306, (frame[index + 4] << 8) & 0xFF00 | frame[index + 5] & 0xFF);
                CanbusFactory.sendParam(307, (frame[index + 6] << 8) & 0xFF00 | frame[index + 7] & 0xFF);
                CanbusFactory.sendParam(308, (frame[index + 8] << 8) & 0xFF00 | frame[index + 9] & 0xFF);
                CanbusFactory.sendParam(309, (frame[index + 10] << 8) & 0xFF00 | frame[index + 11] & 0xFF);
                CanbusFactory.sendParam(310, new int[]{((frame[index + 12] << 8) & 0xFF00) | (frame[index + 13] & 0xFF)});
                break;
            }
            // Words at offsets 2, 5 and 7, single bytes at 4, 9 and 10.
            case 0x18: {
                CanbusFactory.sendParam(311, (frame[index + 2] << 8) & 0xFF00 | frame[index + 3] & 0xFF);
                CanbusFactory.sendParam(312, frame[index + 4] & 0xFF);
                CanbusFactory.sendParam(313, (frame[index + 5] << 8) & 0xFF00 | frame[index + 6] & 0xFF);
                CanbusFactory.sendParam(314, (frame[index + 7] << 8) & 0xFF00 | frame[index + 8] & 0xFF);
                CanbusFactory.sendParam(315, frame[index + 9] & 0xFF);
                CanbusFactory.sendParam(321, frame[index + 10] & 0xFF);
                break;
            }
            // Offsets 8 and 9 go out unsigned; offsets 10 and 11 form one 16-bit value sent to
            // both 189 and 1032.
            case 0x19: {
                byte plus = frame[index + 8];
                byte subtract = frame[index + 9];
                CanbusFactory.sendParam(264, plus & 0xFF);
                CanbusFactory.sendParam(265, subtract & 0xFF);
                int combined = ((frame[index + 10] << 8) & 0xFF00 | frame[index + 11] & 0xFF) & 0xFFFF;
                CanbusFactory.sendParam(189, new int[]{combined});
                CanbusFactory.sendParam(1032, combined);
                break;
            }
            // Twenty bytes from offset 2 become one char each; a byte of 0x80 or more is
            // sign-extended to a char from 0xFF80 up.
            case 0x1F: {
                StringBuffer sbTopOutsideFrame = new StringBuffer(20);
                int endIndex = index + 22;
                for (int i = index + 2; i < endIndex; i++) {
                    sbTopOutsideFrame.append((char) frame[i]);
                }
                // displayLine is reset to displayLine2 before setText stores the new text, and id
                // 179 receives displayLine2 and the new text.
                displayLine = displayLine2;
                setText(sbTopOutsideFrame.toString());
                CanbusFactory.sendStringParamTrue(179, displayLine2, displayLine);
                break;
            }
            // Eight 16-bit words are paired into four 32-bit values with the later word in the
            // high half: word12 of 1 and word4 of 2 give 0x00010002, 65538.
            case 0x48: {
                byte head = frame[index + 2];
                CanbusFactory.sendParam(252, (head >> 6) & 0x03);

                byte orientationByte = frame[index + 3];
                CanbusFactory.sendParam(251, orientationByte);

                int word4 = ((frame[index + 4] << 8) & 0xFF00) | (frame[index + 5] & 0xFF);
                int word6 = ((frame[index + 6] << 8) & 0xFF00) | (frame[index + 7] & 0xFF);
                int word8 = ((frame[index + 8] << 8) & 0xFF00) | (frame[index + 9] & 0xFF);
                int word10 = ((frame[index + 10] << 8) & 0xFF00) | (frame[index + 11] & 0xFF);
                int word12 = ((frame[index + 12] << 8) & 0xFF00) | (frame[index + 13] & 0xFF);
                int word14 = ((frame[index + 14] << 8) & 0xFF00) | (frame[index + 15] & 0xFF);
                int word16 = ((frame[index + 16] << 8) & 0xFF00) | (frame[index + 17] & 0xFF);
                int word18 = ((frame[index + 18] << 8) & 0xFF00) | (frame[index + 19] & 0xFF);

                CanbusFactory.sendParam(184, (word12 << 16) | word4);
                CanbusFactory.sendParam(185, (word14 << 16) | word6);
                CanbusFactory.sendParam(186, (word16 << 16) | word8);
                CanbusFactory.sendParam(187, (word18 << 16) | word10);
                break;
            }
            // Id 123 always gets 0x100, and ids 124 and 125 carry 0x100 with bit 7 of offset 3 or
            // the whole of offset 4 below it.
            case 0x46: {
                CanbusFactory.sendParam(123, 0x100);
                CanbusFactory.sendParam(124, new int[]{0x100 | (((frame[index + 3] & 0x80)) >> 7)});
                CanbusFactory.sendParam(125, 0x100 | (frame[index + 4] & 0xFF));

                CanbusFactory.sendParam(253, new int[]{(((frame[index + 2] >> 5) & 0x01) << 8) | ((frame[index + 3] >> 5) & 0x03)});
                break;
            }
            // Each id carries one flag bit of offset 2 moved to bit 8, combined with a value. Ids
            // 117 to 120 take offsets 4 to 7 minus 1, clamped to 0..8: 0 gives 0, 5 gives 4 and 20
            // gives 8.
            case 0x45: {
                CanbusFactory.sendParam(116, new int[]{((frame[index + 2] & 0x80) << 1) | (((frame[index + 3] & 0x80)) >> 7)});
                CanbusFactory.sendParam(117, ((frame[index + 2] & 0x40) << 2) | clampToRange((frame[index + 4] & 0xFF) - 1));
                CanbusFactory.sendParam(118, ((frame[index + 2] & 0x20) << 3) | clampToRange((frame[index + 5] & 0xFF) - 1));
                CanbusFactory.sendParam(119, ((frame[index + 2] & 0x10) << 4) | clampToRange((frame[index + 6] & 0xFF) - 1));
                CanbusFactory.sendParam(120, ((frame[index + 2] & 0x08) << 5) | clampToRange((frame[index + 7] & 0xFF) - 1));
                CanbusFactory.sendParam(244, ((frame[index + 2] & 0x04) << 6) | ((frame[index + 3] & 0x40) >> 6));
                CanbusFactory.sendParam(121, new int[]{((frame[index + 2] & 0x02) << 7) | ((frame[index + 8] & 0xC0) >> 6)});
                CanbusFactory.sendParam(122, ((frame[index + 2] & 0x01) << 8) | ((frame[index + 8] & 0x20) >> 5));

                // Id 1039 is 0 when bit 3 of offset 3 is clear, otherwise 1 or 2 as bit 2 is set
                // or clear.
                if (((frame[index + 3] >> 3) & 0x01) == 1) {
                    if (((frame[index + 3] >> 2) & 0x01) == 1) {
                        CanbusFactory.sendParam(1039, 1);
                    } else if (((frame[index + 3] >> 2) & 0x01) == 0) {
                        CanbusFactory.sendParam(1039, 2);
                    }
                } else {
                    CanbusFactory.sendParam(1039, 0);
                }
                
                CanbusFactory.sendParam(276, new int[]{((frame[index + 3] & 0x20) << 3) | ((frame[index + 3] & 0x10) >> 4)});
                break;
            }
            // Flag bits from offsets 2 to 8 at bit 8, with values from offsets 9 to 15.
            case 0x47: {
                CanbusFactory.sendParam(126, new int[]{((frame[index + 2] & 0x80) << 1) | (((frame[index + 9] & 0xc0)) >> 6)});
                CanbusFactory.sendParam(127, ((frame[index + 2] & 0x40) << 2) | (((frame[index + 9] & 0x20)) >> 5));
                CanbusFactory.sendParam(128, ((frame[index + 2] & 0x40) << 2) | (frame[index + 9] & 0x1f));
                CanbusFactory.sendParam(129, new int[]{((frame[index + 3] & 0x80) << 1) | (((frame[index + 10] & 0x80)) >> 7)});
                CanbusFactory.sendParam(131, ((frame[index + 3] & 0x20) << 3) | ((frame[index + 10] >> 5) & 0x01));
                
                // Modes 3 and 9 read a two-bit value (bits 3 and 4 of offset 10) for id 130; other
                // modes read bit 6.
                if (mode == 3 || mode == 9){
                    CanbusFactory.sendParam(130, ((frame[index + 3] & 0x40) << 2) | (((frame[index + 10] & 0x18)) >> 3));
                }else {
                    CanbusFactory.sendParam(130, ((frame[index + 3] & 0x40) << 2) | (((frame[index + 10] & 0x40)) >> 6));
                }

                CanbusFactory.sendParam(132, (frame[index + 8] & 0x80) << 1 | (frame[index + 15] & 0x80) >> 7);
                CanbusFactory.sendParam(133, (frame[index + 5] & 0x80) << 1 | (frame[index + 12] & 0x80) >> 7);
                CanbusFactory.sendParam(134, new int[]{(frame[index + 6] & 0x80) << 1 | (frame[index + 13] & 0x80) >> 7});
                CanbusFactory.sendParam(245, (frame[index + 6] & 0x08) << 5 | (frame[index + 13] >> 3) & 0x01);
                CanbusFactory.sendParam(135, (frame[index + 7] & 0x80) << 1 | (frame[index + 14] & 0x80) >> 7);
                CanbusFactory.sendParam(272, new int[]{(frame[index + 4] & 0x80) << 1 | (frame[index + 11] & 0x80) >> 7});
                break;
            }
            // Raw bytes; offset 3 also goes to 443, offset 4 to 352, and offset 6 to 417, 436 and
            // 455.
            case 0x49: {
                CanbusFactory.sendParam(299, frame[index + 2] & 0x00FF);
                CanbusFactory.sendParam(300, new int[]{frame[index + 3] & 0x00FF});
                CanbusFactory.sendParam(443, frame[index + 3] & 0x00FF);
                CanbusFactory.sendParam(301, new int[]{frame[index + 4] & 0x00FF});
                CanbusFactory.sendParam(352, frame[index + 4] & 0x00FF);
                CanbusFactory.sendParam(302, frame[index + 5] & 0x00FF);
                CanbusFactory.sendParam(303, new int[]{frame[index + 6] & 0x00FF});
                CanbusFactory.sendParam(417, frame[index + 6] & 0x00FF);
                CanbusFactory.sendParam(436, frame[index + 6] & 0x00FF);
                CanbusFactory.sendParam(455, frame[index + 6] & 0x00FF);
                break;
            }
            // Flag bits of offset 2 at bit 8 combined with offsets 3 to 8 as signed bytes.
            case 0x67: {
                CanbusFactory.sendParam(202, new int[]{(frame[index + 2] & 0x80) << 1 | frame[index + 4]});
                CanbusFactory.sendParam(203, (frame[index + 2] & 0x40) << 2 | frame[index + 5]);
                CanbusFactory.sendParam(204, (frame[index + 2] & 0x20) << 3 | frame[index + 6]);
                CanbusFactory.sendParam(296, (frame[index + 2] & 0x10) << 4 | frame[index + 8]);
                CanbusFactory.sendParam(287, (frame[index + 2] & 0x04) << 6 | frame[index + 7]);
                CanbusFactory.sendParam(277, new int[]{frame[index + 3] | (frame[index + 2] & 0x08) << 5});
                break;
            }
            // Flag bits of offsets 2 to 4 at bit 8, with single bits of offset 5 or whole bytes of
            // offsets 6 to 10.
            case 0x68: {
                CanbusFactory.sendParam(205, new int[]{(frame[index + 2] & 0x80) << 1 | (frame[index + 5] & 0x80) >> 7});
                CanbusFactory.sendParam(206, (frame[index + 2] & 0x40) << 2 | (frame[index + 5] & 0x40) >> 6);
                CanbusFactory.sendParam(139, (frame[index + 2] & 0x20) << 3 | (frame[index + 5] & 0x30) >> 4);
                CanbusFactory.sendParam(140, (frame[index + 2] & 0x10) << 4 | (frame[index + 5] & 0x08) >> 3);
                CanbusFactory.sendParam(141, (frame[index + 2] & 0x08) << 5 | (frame[index + 5] & 0x04) >> 2);
                CanbusFactory.sendParam(142, (frame[index + 2] & 0x04) << 6 | (frame[index + 5] & 0x02) >> 1);
                CanbusFactory.sendParam(175, (frame[index + 2] & 0x02) << 7 | frame[index + 5] & 0x01);
                CanbusFactory.sendParam(143, new int[]{(frame[index + 3] & 0x80) << 1 | frame[index + 6] & 0xFF});
                CanbusFactory.sendParam(144, (frame[index + 3] & 0x40) << 2 | frame[index + 7] & 0xFF);
                CanbusFactory.sendParam(145, (frame[index + 3] & 0x20) << 3 | frame[index + 8] & 0xFF);
                CanbusFactory.sendParam(146, new int[]{(frame[index + 4] & 0x80) << 1 | frame[index + 9] & 0xFF});
                CanbusFactory.sendParam(147, new int[]{frame[index + 10] & 0xFF | (frame[index + 4] & 0x40) << 2});
                break;
            }
            case 0x69: {
                CanbusFactory.sendParam(148, new int[]{(frame[index + 4] & 0x80) >> 7 | (frame[index + 2] & 0x80) << 1});
                CanbusFactory.sendParam(149, (frame[index + 2] & 0x40) << 2 | (frame[index + 4] & 0x40) >> 6);
                CanbusFactory.sendParam(150, new int[]{(frame[index + 4] & 0x20) >> 5 | (frame[index + 2] & 0x20) << 3});
                CanbusFactory.sendParam(151, new int[]{(frame[index + 3] & 0x80) << 1 | (frame[index + 5] & 0x80) >> 7});
                CanbusFactory.sendParam(152, new int[]{(frame[index + 5] & 0x40) >> 6 | (frame[index + 3] & 0x40) << 2});
                break;
            }
            // List frame: offset 2 is a count capped at 16, followed by that many values. Each
            // slot is sent as {slot, value} only when it differs from what fieldBuffers holds, and
            // slots past the count are sent as 0. Count 3 fills slots 0 to 2 from offsets 3 to 5
            // and zeroes 3 to 15; count 0 zeroes all 16.
            case 0x74: {
                int count = frame[index + 2] & 0xFF;
                if (count > 16) {
                    count = 16;
                }
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        int[] entry = {i, frame[index + 3 + i] & 0xFF};
                        // The row is stored only when sendParamIfChanged returns true, so
                        // fieldBuffers tracks what was last accepted.
                        if (CanbusFactory.sendParamIfChanged(171, entry, fieldBuffers[i])) {
                            fieldBuffers[i] = entry;
                        }
                    }
                    // entries past the reported count are cleared
                    for (; count < 16; count++) {
                        int[] entry = {count, 0};
                        if (CanbusFactory.sendParamIfChanged(171, entry, fieldBuffers[count])) {
                            fieldBuffers[count] = entry;
                        }
                    }
                    break;
                }
                for (int i = 0; i < 16; i++) {
                    int[] entry = {i, 0};
                    if (CanbusFactory.sendParamIfChanged(171, entry, fieldBuffers[i])) {
                        fieldBuffers[i] = entry;
                    }
                }
                break;
            }
            // Same list handling with 7 slots for id 172, kept in mirrorLevels.
            case 0x75: {
                int count = frame[index + 2] & 0xFF;
                if (count > 7) {
                    count = 7;
                }
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        int[] entry = {i, frame[index + 3 + i] & 0xFF};
                        if (CanbusFactory.sendParamIfChanged(172, entry, mirrorLevels[i])) {
                            mirrorLevels[i] = entry;
                        }
                    }
                    for (; count < 7; count++) {
                        int[] entry = {count, 0};
                        if (CanbusFactory.sendParamIfChanged(172, entry, mirrorLevels[count])) {
                            mirrorLevels[count] = entry;
                        }
                    }
                    break;
                }
                for (int i = 0; i < 7; i++) {
                    int[] entry = {i, 0};
                    if (CanbusFactory.sendParamIfChanged(172, entry, mirrorLevels[i])) {
                        mirrorLevels[i] = entry;
                    }
                }
                break;
            }
            case 0x76: {
                CanbusFactory.sendParam(153, new int[]{(frame[index + 4] & 0x80) >> 7 | (frame[index + 2] & 0x80) << 1});
                CanbusFactory.sendParam(154, (frame[index + 2] & 0x40) << 2 | (frame[index + 4] & 0x40) >> 6);
                CanbusFactory.sendParam(155, new int[]{(frame[index + 4] & 0x20) >> 5 | (frame[index + 2] & 0x20) << 3});
                CanbusFactory.sendParam(156, (frame[index + 2] & 0x10) << 4 | (frame[index + 4] & 0x10) >> 4);
                CanbusFactory.sendParam(157, (frame[index + 2] & 0x08) << 5 | (frame[index + 4] & 0x08) >> 3);
                CanbusFactory.sendParam(158, (frame[index + 2] & 0x04) << 6 | (frame[index + 4] & 0x04) >> 2);
                CanbusFactory.sendParam(159, (frame[index + 2] & 0x02) << 7 | (frame[index + 4] & 0x02) >> 1);
                CanbusFactory.sendParam(160, (frame[index + 2] & 0x01) << 8 | frame[index + 4] & 0x01);
                CanbusFactory.sendParam(161, new int[]{(frame[index + 3] & 0x80) << 1 | (frame[index + 5] & 0x80) >> 7});
                CanbusFactory.sendParam(182, new int[]{(frame[index + 5] & 0x40) >> 6 | (frame[index + 3] & 0x40) << 2});
                break;
            }
            // Same list handling with 7 slots for id 173, kept in laneInfo.
            case 0x77: {
                int count = frame[index + 2] & 0xFF;
                if (count > 7) {
                    count = 7;
                }
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        int[] entry = {i, frame[index + 3 + i] & 0xFF};
                        if (CanbusFactory.sendParamIfChanged(173, entry, laneInfo[i])) {
                            laneInfo[i] = entry;
                        }
                    }
                    for (; count < 7; count++) {
                        int[] entry = {count, 0};
                        if (CanbusFactory.sendParamIfChanged(173, entry, laneInfo[count])) {
                            laneInfo[count] = entry;
                        }
                    }
                    break;
                }
                for (int i = 0; i < 7; i++) {
                    int[] entry = {i, 0};
                    if (CanbusFactory.sendParamIfChanged(173, entry, laneInfo[i])) {
                        laneInfo[i] = entry;
                    }
                }
                break;
            }
            case -0x7B: {
                CanbusFactory.sendParam(162, new int[]{(frame[index + 3] & 0x60) >> 5 | (frame[index + 2] & 0x20) << 3});
                break;
            }
            // Eight flag bits in offset 2 pair with eight value bits in offset 3 for ids 190 to
            // 194 and 246 to 248.
            case -0x7A: {
                byte flags = frame[index + 2];
                byte bits = frame[index + 3];
                CanbusFactory.sendParam(190, new int[]{(flags & 0x80) << 1 | (bits & 0x80) >> 7});
                CanbusFactory.sendParam(191, (flags & 0x40) << 2 | (bits & 0x40) >> 6);
                CanbusFactory.sendParam(192, (flags & 0x20) << 3 | (bits & 0x20) >> 5);
                CanbusFactory.sendParam(193, (flags & 0x10) << 4 | (bits & 0x10) >> 4);
                CanbusFactory.sendParam(194, (flags & 0x08) << 5 | (bits & 0x08) >> 3);
                CanbusFactory.sendParam(246, (flags & 0x04) << 6 | bits >> 2 & 0x01);
                CanbusFactory.sendParam(247, (flags & 0x02) << 7 | bits >> 1 & 0x01);
                CanbusFactory.sendParam(248, (flags & 0x01) << 8 | bits & 0x01);
                // Bit 2 of the flags sets active; this frame never clears it.
                if ((flags >> 2 & 0x01) == 1) {
                    active = true;
                }
                // The highest set value bit picks the driving mode: bit 7 gives 4, bit 6 gives 0,
                // bit 5 1, bit 4 2, bit 3 3, bit 2 5, bit 1 6 and bit 0 7. With no bit set,
                // counter2 keeps its previous value.
                if ((bits & 0x80) >> 7 == 1) {
                    counter2 = 4;
                } else if ((bits & 0x40) >> 6 == 1) {
                    counter2 = 0;
                } else if ((bits & 0x20) >> 5 == 1) {
                    counter2 = 1;
                } else if ((bits & 0x10) >> 4 == 1) {
                    counter2 = 2;
                } else if ((bits & 0x08) >> 3 == 1) {
                    counter2 = 3;
                } else if ((bits & 0x04) >> 2 == 1) {
                    counter2 = 5;
                } else if ((bits & 0x02) >> 1 == 1) {
                    counter2 = 6;
                } else if ((bits & 0x01) == 1) {
                    counter2 = 7;
                }
                // The driving-mode broadcast is sent on every platform except id 7.
                if (DataChip.getPlatformId() != 7) {
                    Intent intent = new Intent();
                    intent.putExtra("driving_mode", counter2);
                    intent.setAction("syu.intent.action.gaoerfu");
                    App.getInstance().sendBroadcast(intent);
                }
                // Offset 4 holds four 2-bit levels, highest bits first; bits 7 and 6 of offset 5
                // go to ids 199 and 200.
                byte levels = frame[index + 4];
                CanbusFactory.sendParam(195, new int[]{levels >> 6 & 0x03});
                CanbusFactory.sendParam(196, levels >> 4 & 0x03);
                CanbusFactory.sendParam(197, levels >> 2 & 0x03);
                CanbusFactory.sendParam(198, levels >> 0 & 0x03);
                byte extra = frame[index + 5];
                CanbusFactory.sendParam(199, new int[]{extra >> 7 & 0x01});
                CanbusFactory.sendParam(200, extra >> 6 & 0x01);
                break;
            }
            // Offset 6 goes to id 269 as a signed byte; bit 7 of offset 2 is reported on callback
            // 201, which frame type 0x11 also uses. The rest pair flag bits of offsets 7 and 8 at
            // bit 8 with bits of offsets 4 and 5.
            case -0x79: {
                byte val3 = frame[index + 4];
                byte val4 = frame[index + 5];
                byte val5 = frame[index + 6];
                byte val6 = frame[index + 7];
                byte val7 = frame[index + 8];
                CanbusFactory.sendParam(269, val5);
                int topBit = frame[index + 2] >> 7 & 0x01;
                ModuleCallbackList.update(DataCanbus.MCLS, 201, new int[]{topBit}, null, null);
                CanbusFactory.sendParam(262, (val6 >> 7 & 0x01) << 8 | val3 >> 4 & 0x03);
                CanbusFactory.sendParam(255, (val6 >> 6 & 0x01) << 8 | val3 >> 2 & 0x03);
                CanbusFactory.sendParam(263, val3 & 0x03 | (val6 >> 5 & 0x01) << 8);
                CanbusFactory.sendParam(258, (val6 >> 4 & 0x01) << 8 | val4 >> 7 & 0x01);
                CanbusFactory.sendParam(256, (val6 >> 3 & 0x01) << 8 | val4 >> 6 & 0x01);
                CanbusFactory.sendParam(257, (val6 >> 2 & 0x01) << 8 | val4 >> 5 & 0x01);
                CanbusFactory.sendParam(259, (val6 >> 1 & 0x01) << 8 | val4 >> 4 & 0x01);
                CanbusFactory.sendParam(260, (val6 >> 0 & 0x01) << 8 | val4 >> 3 & 0x01);
                CanbusFactory.sendParam(261, val4 >> 2 & 0x01 | (val7 >> 7 & 0x01) << 8);
                break;
            }
            // Five flag and value bit pairs from offsets 2 and 3.
            case -0x78: {
                CanbusFactory.sendParam(316, new int[]{(frame[index + 2] & 0x80) << 1 | (frame[index + 3] & 0x80) >> 7});
                CanbusFactory.sendParam(317, (frame[index + 2] & 0x40) << 2 | (frame[index + 3] & 0x40) >> 6);
                CanbusFactory.sendParam(318, new int[]{(frame[index + 3] & 0x20) >> 5 | (frame[index + 2] & 0x20) << 3});
                CanbusFactory.sendParam(319, (frame[index + 2] & 0x10) << 4 | (frame[index + 3] & 0x10) >> 4);
                CanbusFactory.sendParam(320, new int[]{(frame[index + 3] & 0x08) >> 3 | (frame[index + 2] & 0x08) << 5});
                break;
            }
            // Four sensor values, each with a 2-bit field from offset 3 at bits 24 and 25 and two
            // bytes at the bottom; the left and mixed values also put offset 2 at bits 16 to 23.
            // Offset 3 of 0xC0 with offsets 4 and 5 of 1 and 2 gives 0x03000102 for id 167.
            case 0x1E: {
                int valSCU_PDC_Right = (frame[index + 3] & 0xC0) << 18;
                valSCU_PDC_Right |= (frame[index + 4] & 0xFF) << 8;
                valSCU_PDC_Right |= frame[index + 5] & 0xFF;
                CanbusFactory.sendParam(167, new int[]{valSCU_PDC_Right});

                int valSCU_PDC_Left = (frame[index + 3] & 0x30) << 20;
                valSCU_PDC_Left |= (frame[index + 2] & 0xFF) << 16;
                valSCU_PDC_Left |= (frame[index + 6] & 0xFF) << 8;
                valSCU_PDC_Left |= frame[index + 7] & 0xFF;
                CanbusFactory.sendParam(168, new int[]{valSCU_PDC_Left});

                int valSCU_PDC_Right_ext = (frame[index + 3] & 0x0C) << 22;
                valSCU_PDC_Right_ext |= (frame[index + 8] & 0xFF) << 8;
                valSCU_PDC_Right_ext |= frame[index + 9] & 0xFF;
                CanbusFactory.sendParam(169, valSCU_PDC_Right_ext);

                int valSCU_PDC_Left_mixed = (frame[index + 3] & 0x03) << 24;
                valSCU_PDC_Left_mixed |= (frame[index + 2] & 0xFF) << 16;
                valSCU_PDC_Left_mixed |= (frame[index + 10] & 0xFF) << 8;
                valSCU_PDC_Left_mixed |= frame[index + 11] & 0xFF;
                CanbusFactory.sendParam(170, new int[]{valSCU_PDC_Left_mixed});
                break;
            }
            // Flag bits from offsets 2 and 3 at bit 8, paired with fields of offsets 4 and 5.
            case 0x64: {
                CanbusFactory.sendParam(136, (frame[index + 2] & 0x80) << 1 | (frame[index + 4] & 0xC0) >> 6);
                CanbusFactory.sendParam(137, new int[]{(frame[index + 3] & 0x80) << 1 | (frame[index + 5] & 0xC0) >> 6});
                CanbusFactory.sendParam(138, (frame[index + 3] & 0x40) << 2 | (frame[index + 5] & 0x20) >> 5);
                CanbusFactory.sendParam(208, (frame[index + 3] & 0x20) << 3 | (frame[index + 5] & 0x10) >> 4);
                CanbusFactory.sendParam(209, (frame[index + 3] & 0x10) << 4 | (frame[index + 5] & 0x08) >> 3);
                CanbusFactory.sendParam(297, new int[]{(frame[index + 5] & 0x04) >> 2 | (frame[index + 3] & 0x08) << 5});
                break;
            }
            // Id 69 is also written by frame type 0x31 from bits 6 and 7 of offset 5, so whichever
            // frame arrives last sets it.
            case 0x35: {
                CanbusFactory.sendParam(69, new int[]{frame[index + 4] >> 6 & 0x03});
                CanbusFactory.sendParam(210, new int[]{frame[index + 4] >> 6 & 0x03 | (frame[index + 2] & 0x80) << 1});
                CanbusFactory.sendParam(211, new int[]{(frame[index + 3] & 0x40) << 2 | frame[index + 5] >> 1 & 0x01});
                CanbusFactory.sendParam(212, new int[]{frame[index + 6] >> 4 & 0x01 | (frame[index + 3] & 0x08) << 5});
                break;
            }
            // Bits 1 and 0 of offset 3 go to ids 291 and 292; the 360-view helper receives them
            // the other way round, bit 0 first.
            case 0x36: {
                CanbusFactory.sendParam(291, new int[]{frame[index + 3] >> 1 & 0x01});
                CanbusFactory.sendParam(292, frame[index + 3] >> 0 & 0x01);
                module.canbus.analysis.Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(frame[index + 3] >> 0 & 0x01, frame[index + 3] >> 1 & 0x01, 0);
                break;
            }
            // Radar distances, handled only in server analysis mode. Rear corner sensors scale 0
            // to 59 by 6/60 and rear middle sensors 0 to 165 by 11/166, and any reading at or past
            // the limit is shown as 15: 45 gives 4 and 100 gives 6.
            case 0x41: {
                if (DataCanbus.isAnalysisByServer()) {
                    int rear1 = frame[index + 2] & 0xFF;
                    int rear2 = frame[index + 3] & 0xFF;
                    int rear3 = frame[index + 4] & 0xFF;
                    int rear4 = frame[index + 5] & 0xFF;
                    int front1 = frame[index + 6] & 0xFF;
                    int front2 = frame[index + 7] & 0xFF;
                    int front3 = frame[index + 8] & 0xFF;
                    int front4 = frame[index + 9] & 0xFF;
                    if ((frame[index + 2] & 0xFF) >= 60) {
                        HandlerMain.radarRl(15);
                    } else {
                        HandlerMain.radarRl(rear1 * 6 / 60);
                    }
                    if ((frame[index + 3] & 0xFF) >= 166) {
                        HandlerMain.radarRml(15);
                    } else {
                        HandlerMain.radarRml(rear2 * 11 / 166);
                    }
                    if ((frame[index + 4] & 0xFF) >= 166) {
                        HandlerMain.radarRmr(15);
                    } else {
                        HandlerMain.radarRmr(rear3 * 11 / 166);
                    }
                    if ((frame[index + 5] & 0xFF) >= 60) {
                        HandlerMain.radarRr(15);
                    } else {
                        HandlerMain.radarRr(rear4 * 6 / 60);
                    }
                    // Front sensors: outside modes 6 and 7 the limit is 166 and the scale 10/166;
                    // in modes 6 and 7 the corners use 60 with 6/60 and the middle pair 120 with
                    // 8/120.
                    if (mode != 6 && mode != 7) {
                        // All four front sensors at their limit set activeMode to 2 and post
                        // deferredTask when the radar view was shown automatically; any closer
                        // reading switches the view on if it is off.
                        if (front1 >= 166 && front2 >= 166 && front3 >= 166 && front4 >= 166) {
                            if (RadarInfo.autoShown == 1) {
                                activeMode = 2;
                                CanbusKeys.post(deferredTask);
                            }
                        } else if (DataMain.sRadar == 0) {
                            HandlerMain.radar(1);
                        }
                        if ((frame[index + 6] & 0xFF) >= 166) {
                            HandlerMain.radarFl(15);
                        } else {
                            HandlerMain.radarFl((frame[index + 6] & 0xFF) * 10 / 166);
                        }
                        if ((frame[index + 7] & 0xFF) >= 166) {
                            HandlerMain.radarFml(15);
                        } else {
                            HandlerMain.radarFml((frame[index + 7] & 0xFF) * 10 / 166);
                        }
                        if ((frame[index + 8] & 0xFF) >= 166) {
                            HandlerMain.radarFmr(15);
                        } else {
                            HandlerMain.radarFmr((frame[index + 8] & 0xFF) * 10 / 166);
                        }
                        if ((frame[index + 9] & 0xFF) >= 166) {
                            HandlerMain.radarFr(15);
                        } else {
                            HandlerMain.radarFr((frame[index + 9] & 0xFF) * 10 / 166);
                        }
                    } else {
                        if (front1 >= 60 && front2 >= 120 && front3 >= 120 && front4 >= 60) {
                            if (RadarInfo.autoShown == 1) {
                                activeMode = 2;
                                CanbusKeys.post(deferredTask);
                            }
                        } else if (DataMain.sRadar == 0) {
                            HandlerMain.radar(1);
                        }
                        if ((frame[index + 6] & 0xFF) >= 60) {
                            HandlerMain.radarFl(15);
                        } else {
                            HandlerMain.radarFl(front1 * 6 / 60);
                        }
                        if ((frame[index + 7] & 0xFF) >= 120) {
                            HandlerMain.radarFml(15);
                        } else {
                            HandlerMain.radarFml(front2 * 8 / 120);
                        }
                        if ((frame[index + 8] & 0xFF) >= 120) {
                            HandlerMain.radarFmr(15);
                        } else {
                            HandlerMain.radarFmr(front3 * 8 / 120);
                        }
                        if ((frame[index + 9] & 0xFF) >= 60) {
                            HandlerMain.radarFr(15);
                        } else {
                            HandlerMain.radarFr(front4 * 6 / 60);
                        }
                    }
                }
                break;
            }
            // Side sensors scale by 6/166 with no cap, so 255 gives 9.
            case 0x42: {
                HandlerMain.radarRSB((frame[index + 9] & 0xFF) * 6 / 166);
                HandlerMain.radarRSF((frame[index + 6] & 0xFF) * 6 / 166);
                HandlerMain.radarRSMB((frame[index + 8] & 0xFF) * 6 / 166);
                HandlerMain.radarRSMF((frame[index + 7] & 0xFF) * 6 / 166);
                HandlerMain.radarLSB((frame[index + 5] & 0xFF) * 6 / 166);
                HandlerMain.radarLSF((frame[index + 2] & 0xFF) * 6 / 166);
                HandlerMain.radarLSMB((frame[index + 4] & 0xFF) * 6 / 166);
                HandlerMain.radarLSMF((frame[index + 3] & 0xFF) * 6 / 166);
                break;
            }
            // Three groups of the same shape at offsets 2 to 8, 9 to 14 and 15 to 20. Each level
            // byte splits into a 7-bit value from bits 1 to 7 and bit 0, so 0x85 gives 66 and 1.
            case 0x50: {
                byte flags1 = frame[index + 2];
                CanbusFactory.sendParam(398, new int[]{flags1 >> 7 & 0x01});
                CanbusFactory.sendParam(397, flags1 >> 6 & 0x01);
                CanbusFactory.sendParam(396, flags1 >> 5 & 0x01);
                CanbusFactory.sendParam(399, frame[index + 3] & 0xFF);
                CanbusFactory.sendParam(400, frame[index + 4] & 0xFF);
                byte flags2 = frame[index + 5];
                CanbusFactory.sendParam(402, new int[]{flags2 >> 7 & 0x01});
                CanbusFactory.sendParam(403, flags2 >> 6 & 0x01);
                CanbusFactory.sendParam(404, flags2 >> 5 & 0x01);
                byte level1 = frame[index + 6];
                CanbusFactory.sendParam(413, new int[]{level1 >> 1 & 0x7F});
                CanbusFactory.sendParam(414, level1 >> 0 & 0x01);
                byte level2 = frame[index + 7];
                CanbusFactory.sendParam(415, new int[]{level2 >> 1 & 0x7F});
                CanbusFactory.sendParam(416, level2 >> 0 & 0x01);
                byte bits1 = frame[index + 8];
                CanbusFactory.sendParam(401, new int[]{bits1 >> 7 & 0x01});
                CanbusFactory.sendParam(406, bits1 >> 6 & 0x01);
                CanbusFactory.sendParam(407, bits1 >> 5 & 0x01);
                CanbusFactory.sendParam(408, bits1 >> 4 & 0x01);
                CanbusFactory.sendParam(409, bits1 >> 3 & 0x01);
                CanbusFactory.sendParam(410, bits1 >> 2 & 0x01);
                CanbusFactory.sendParam(411, bits1 >> 1 & 0x01);
                CanbusFactory.sendParam(412, bits1 >> 0 & 0x01);
                CanbusFactory.sendParam(418, frame[index + 9] & 0xFF);
                CanbusFactory.sendParam(419, frame[index + 10] & 0xFF);
                byte flags3 = frame[index + 11];
                CanbusFactory.sendParam(421, new int[]{flags3 >> 7 & 0x01});
                CanbusFactory.sendParam(422, flags3 >> 6 & 0x01);
                CanbusFactory.sendParam(423, flags3 >> 5 & 0x01);
                byte level3 = frame[index + 12];
                CanbusFactory.sendParam(432, new int[]{level3 >> 1 & 0x7F});
                CanbusFactory.sendParam(433, level3 >> 0 & 0x01);
                byte level4 = frame[index + 13];
                CanbusFactory.sendParam(434, new int[]{level4 >> 1 & 0x7F});
                CanbusFactory.sendParam(435, level4 >> 0 & 0x01);
                byte bits2 = frame[index + 14];
                CanbusFactory.sendParam(420, new int[]{bits2 >> 7 & 0x01});
                CanbusFactory.sendParam(425, bits2 >> 6 & 0x01);
                CanbusFactory.sendParam(426, bits2 >> 5 & 0x01);
                CanbusFactory.sendParam(427, bits2 >> 4 & 0x01);
                CanbusFactory.sendParam(428, bits2 >> 3 & 0x01);
                CanbusFactory.sendParam(429, bits2 >> 2 & 0x01);
                CanbusFactory.sendParam(430, bits2 >> 1 & 0x01);
                CanbusFactory.sendParam(431, bits2 >> 0 & 0x01);
                CanbusFactory.sendParam(437, frame[index + 15] & 0xFF);
                CanbusFactory.sendParam(438, frame[index + 16] & 0xFF);
                byte flags4 = frame[index + 17];
                CanbusFactory.sendParam(440, new int[]{flags4 >> 7 & 0x01});
                CanbusFactory.sendParam(441, flags4 >> 6 & 0x01);
                CanbusFactory.sendParam(442, flags4 >> 5 & 0x01);
                byte level5 = frame[index + 18];
                CanbusFactory.sendParam(451, new int[]{level5 >> 1 & 0x7F});
                CanbusFactory.sendParam(452, level5 >> 0 & 0x01);
                byte level6 = frame[index + 19];
                CanbusFactory.sendParam(453, new int[]{level6 >> 1 & 0x7F});
                CanbusFactory.sendParam(454, level6 >> 0 & 0x01);
                byte bits3 = frame[index + 20];
                CanbusFactory.sendParam(439, new int[]{bits3 >> 7 & 0x01});
                CanbusFactory.sendParam(444, bits3 >> 6 & 0x01);
                CanbusFactory.sendParam(445, bits3 >> 5 & 0x01);
                CanbusFactory.sendParam(446, bits3 >> 4 & 0x01);
                CanbusFactory.sendParam(447, bits3 >> 3 & 0x01);
                CanbusFactory.sendParam(448, bits3 >> 2 & 0x01);
                CanbusFactory.sendParam(449, bits3 >> 1 & 0x01);
                CanbusFactory.sendParam(450, bits3 >> 0 & 0x01);
                break;
            }
            // Bit 7 and the low 7 bits of offset 2, then offsets 3 to 18 unsigned to ids 470 to
            // 485.
            case 0x51: {
                byte flags = frame[index + 2];
                CanbusFactory.sendParam(468, new int[]{flags >> 7 & 0x01});
                CanbusFactory.sendParam(469, flags >> 0 & 0x7F);
                CanbusFactory.sendParam(470, frame[index + 3] & 0xFF);
                CanbusFactory.sendParam(471, frame[index + 4] & 0xFF);
                CanbusFactory.sendParam(472, frame[index + 5] & 0xFF);
                CanbusFactory.sendParam(473, frame[index + 6] & 0xFF);
                CanbusFactory.sendParam(474, frame[index + 7] & 0xFF);
                CanbusFactory.sendParam(475, frame[index + 8] & 0xFF);
                CanbusFactory.sendParam(476, frame[index + 9] & 0xFF);
                CanbusFactory.sendParam(477, frame[index + 10] & 0xFF);
                CanbusFactory.sendParam(478, frame[index + 11] & 0xFF);
                CanbusFactory.sendParam(479, frame[index + 12] & 0xFF);
                CanbusFactory.sendParam(480, frame[index + 13] & 0xFF);
                CanbusFactory.sendParam(481, frame[index + 14] & 0xFF);
                CanbusFactory.sendParam(482, frame[index + 15] & 0xFF);
                CanbusFactory.sendParam(483, frame[index + 16] & 0xFF);
                CanbusFactory.sendParam(484, frame[index + 17] & 0xFF);
                CanbusFactory.sendParam(485, frame[index + 18] & 0xFF);
                break;
            }
            // Flag bits of offset 2 at bit 8 with bits of offsets 3 and 4; id 174 gets 0 when bit
            // 5 of offset 3 is set, else 1.
            case -0x3F: {
                CanbusFactory.sendParam(180, new int[]{(frame[index + 3] & 0x80) >> 7});
                CanbusFactory.sendParam(231, new int[]{(frame[index + 2] & 0x80) << 1 | frame[index + 3] >> 7 & 0x01});
                CanbusFactory.sendParam(178, (frame[index + 2] & 0x40) << 2 | (frame[index + 3] & 0x40) >> 6);
                CanbusFactory.sendParam(181, (frame[index + 2] & 0x40) << 2 | (frame[index + 3] & 0x40) >> 6);
                CanbusFactory.sendParam(163, (frame[index + 2] & 0x20) << 3 | (frame[index + 3] & 0x20) >> 5);
                // Bit 5 of offset 3 is kept for the outside-temperature scaling in frame type
                // 0x31.
                controlWord = (frame[index + 3] & 0x20) >> 5;
                CanbusFactory.sendParam(164, (frame[index + 2] & 0x10) << 4 | (frame[index + 3] & 0x18) >> 3);
                CanbusFactory.sendParam(165, (frame[index + 2] & 0x08) << 5 | (frame[index + 3] & 0x06) >> 1);
                CanbusFactory.sendParam(166, (frame[index + 2] & 0x04) << 6 | (frame[index + 4] & 0xC0) >> 6);
                CanbusFactory.sendParam(304, (frame[index + 2] & 0x02) << 7 | (frame[index + 3] & 0x01) >> 0);
                CanbusFactory.sendParam(174, (frame[index + 3] & 0x20) != 0 ? 0 : 1);
                break;
            }
            default:
                break;
        }
    }
    /**
     * Static; a value of 2 stops sendVolumeText from sending.
     */
    public static int workMode;
    // Navigation icon id -> icon code sent to the MCU
    public static int[] navIconCodes = {0, 0, 7, 3, 8, 2, 6, 4, 6, 1, 9, 10, 12, 9, 9, 14, 9, 11, 13, 5, 1};
    public String displayText;
    public int sendState = 0;
    public int sendStep = 0;
    public int[][] rowsForId173 = new int[7][];
    public int[][] rowsForId172 = new int[7][];
    public int[][] rowsForId171 = new int[16][];
    public int displayMode;
    public Runnable radioTask;
    public Runnable volumeTask;
    public Runnable settingsListener;
    public Runnable statusTask;
    public Runnable sourceTask;
    /**
     * Route fields updated by NavBroadcastReceiver and packed by sendNavInfo; distances are
     * multiplied by 10, and the remaining time is split into hours and minutes.
     */
    public String nextRoadName;
    public int routeRemainDistance;
    public int segmentRemainDistance;
    public int routeRemainTime;
    /**
     * Index into navIconCodes; a broadcast icon of 2 or more also marks navigation as active.
     */
    public int navIcon;
    public int navigating;
    /**
     * Sent by sendNavInfo as bit 7 of the fourth value; navigating goes into bit 7 of the fifth.
     */
    public int navStatusValid;
    public Runnable syncTask;
    public Runnable displayTask;
    public Runnable configTask;
    public Runnable lightTask;
    public Runnable phoneStateTask;
    public Runnable callInfoTask;
    public Runnable callerNameTask;
    public Runnable periodicTask;
    /**
     * Cleared whenever syncTime sends.
     */
    public boolean timeSyncPending;
    public int timeSyncCount;

    /**
     * Receives navigation broadcasts and folds their extras into the route fields. KEY_TYPE 10019
     * carries a state and 10001 carries guidance data; when any field that sendNavInfo packs
     * changes, one navigation frame is sent at the end.
     */
    public class NavBroadcastReceiver extends BroadcastReceiver {
        public NavBroadcastReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            try {
                // Intents with another action or without extras are ignored.
                if ("AUTONAVI_STANDARD_BROADCAST_SEND".equals(action) && extras != null) {
                    int update = 0;
                    if (extras.getInt("KEY_TYPE") == 10019) {
                        // States 2, 39, 9, 11 and 12 end navigation and, with ACC on, force a
                        // heading frame one second later; 8 and 10 start it; other states change
                        // nothing and send nothing.
                        switch (extras.getInt("EXTRA_STATE")) {
                            case 2:
                            case 39:
                                CarInfoController2.this.navStatusValid = 1;
                                CarInfoController2.this.navigating = 0;
                                if (DataMain.sAccOn == 1) {
                                    CarInfoController2.setCurrentLevel(CarInfoController2.this, 255);
                                    HandlerHelper.postDelayed(HandlerUI.getInstance(), CarInfoController2.getVolumeTask(CarInfoController2.this), 1000L);
                                }
                                update = 1;
                                break;
                            case 8:
                            case 10:
                                CarInfoController2.this.navStatusValid = 1;
                                CarInfoController2.this.navigating = 1;
                                update = 1;
                                break;
                            case 9:
                            case 11:
                            case 12:
                                CarInfoController2.this.navStatusValid = 1;
                                CarInfoController2.this.navigating = 0;
                                if (DataMain.sAccOn == 1) {
                                    CarInfoController2.setCurrentLevel(CarInfoController2.this, 255);
                                    HandlerHelper.postDelayed(HandlerUI.getInstance(), CarInfoController2.getVolumeTask(CarInfoController2.this), 1000L);
                                }
                                update = 1;
                                break;
                        }
                    }
                    if (extras.getInt("KEY_TYPE") == 10001) {
                        if (extras.getString("NEXT_ROAD_NAME") != null && !extras.getString("NEXT_ROAD_NAME").equals(CarInfoController2.this.nextRoadName)) {
                            Log.d("LG", "NEXT_ROAD_NAME = " + CarInfoController2.this.nextRoadName);
                            CarInfoController2.this.nextRoadName = extras.getString("NEXT_ROAD_NAME");
                            CarInfoController2.dispatchText(CarInfoController2.this, 229, CarInfoController2.this.nextRoadName);
                        }
                        // Bundle.getInt returns 0 for a missing key, so a broadcast without these
                        // keys compares and stores 0.
                        if (CarInfoController2.this.segmentRemainDistance != extras.getInt("SEG_REMAIN_DIS")) {
                            CarInfoController2.this.segmentRemainDistance = extras.getInt("SEG_REMAIN_DIS");
                            update = 1;
                        }
                        if (CarInfoController2.this.routeRemainDistance != extras.getInt("ROUTE_REMAIN_DIS")) {
                            CarInfoController2.this.routeRemainDistance = extras.getInt("ROUTE_REMAIN_DIS");
                            // Navigation is treated as started when more than 100 remains, ACC is
                            // on and no state has been seen yet.
                            if (CarInfoController2.this.navStatusValid == 0 && CarInfoController2.this.routeRemainDistance > 100 && DataMain.sAccOn == 1) {
                                CarInfoController2.this.navStatusValid = 1;
                                CarInfoController2.this.navigating = 1;
                            }
                            // Worked example: total 5000 and remaining 1250 give (3750 * 100) /
                            // 5000 = 75. Bundle.getInt returns 0 for a missing key, so a broadcast
                            // without ROUTE_ALL_DIS keeps the last progress.
                            if (extras.getInt("ROUTE_ALL_DIS") != 0) {
                                CarInfoController2.this.routeProgress = ((extras.getInt("ROUTE_ALL_DIS") - extras.getInt("ROUTE_REMAIN_DIS")) * 100) / extras.getInt("ROUTE_ALL_DIS");
                            }
                            update = 1;
                        }
                        if (CarInfoController2.this.carDirection != extras.getInt("CAR_DIRECTION")) {
                            CarInfoController2.this.carDirection = extras.getInt("CAR_DIRECTION");
                            update = 1;
                        }
                        if (CarInfoController2.this.routeRemainTime != extras.getInt("ROUTE_REMAIN_TIME")) {
                            CarInfoController2.this.routeRemainTime = extras.getInt("ROUTE_REMAIN_TIME");
                            update = 1;
                        }
                        // Icon ids of 2 and up mark navigation active; sendNavInfo sends nothing
                        // for icons outside 0 to 20.
                        if (CarInfoController2.this.navIcon != extras.getInt("ICON")) {
                            CarInfoController2.this.navIcon = extras.getInt("ICON");
                            if (CarInfoController2.this.navIcon >= 2) {
                                CarInfoController2.this.navStatusValid = 1;
                                CarInfoController2.this.navigating = 1;
                            }
                            update = 1;
                        }
                    }
                    // One frame per broadcast, however many fields changed.
                    if (update == 1) {
                        CarInfoController2.this.sendNavInfo();
                    }
                }
            } catch (Exception e) {
                // Any exception while handling is printed and the broadcast is dropped.
                e.printStackTrace();
            }
        }
    }

    /**
     * Undoes onInit: stops the cache tick, takes tasks off the queue, detaches notifications and
     * unregisters the navigation receiver.
     */
    @Override
    public void onRelease() {
        this.cache.removeTick();
        CanbusFactory.removeFromQueue(this.cancelTask);
        CanbusFactory.removeFromQueue(this.pollTask);
        CanbusFactory.removeFromQueue(this.dvdUpdater);
        CanbusFactory.removeFromQueue(this.iconTask);
        CanbusFactory.removeFromQueue(this.distTask);
        EventMain.NE_ID3_TITLE.removeNotify(this.iconTask);
        EventMain.NE_ID3_ARTIST.removeNotify(this.distTask);
        EventMain.NE_ID3_ALBUM.removeNotify(this.dvdUpdater);
        BtNotifiers.numberNotifier.removeNotify(this.rerouteTask);
        BtNotifiers.phoneStateNotifier.removeNotify(this.modeTask);
        BtNotifiers.phoneStateNotifier.removeNotify(this.rerouteTask);
        BtNotifiers.callLogNotifier.removeNotify(this.rerouteTask);
        SourceEvents.connectionEvents.removeNotify(this.resumeTask);
        SourceEvents.connectionEvents.removeNotify(this.blinkTask);
        SourceEvents.statusEvents.removeNotify(this.resumeTask);
        EventMain.NE_APP_ID.removeNotify(this.resumeTask);
        EventMain.NE_APP_ID.removeNotify(this.refreshTask);
        EventMain.NE_APP_ID.removeNotify(this.dvdUpdater);
        EventMain.NE_APP_ID.removeNotify(this.iconTask);
        EventMain.NE_APP_ID.removeNotify(this.distTask);
        EventUtil.NE_GPS_ANGLE.removeNotify(this.autonaviTask);
        BtNotifiers.callerNameNotifier.removeNotify(this.blinkTask);
        BtNotifiers.phonebookNotifier.removeNotify(this.pollTask);
        BtNotifiers.callStatusNotifier.removeNotify(this.pollTask);
        TimeEvents.formatEvents.removeNotify(this.pollTask);
        TimeEvents.formatEvents.removeNotify(this.refreshTask);
        TimeEvents.stateEvents.removeNotify(this.pollTask);
        TimeEvents.stateEvents.removeNotify(this.refreshTask);
        MediaEvents.sourceEvents.removeNotify(this.pollTask);
        MediaEvents.stateEvents.removeNotify(this.pollTask);
        CanbusFactory.removeFromQueue(this.periodicTask);
        CanbusFactory.removeFromQueue(this.clockTask);
        Notifiers.displayNotifier.removeNotify(this.displayTask);
        Notifiers.lightNotifier.removeNotify(this.lightTask);
        BtNotifiers.numberNotifier.removeNotify(this.callInfoTask);
        BtNotifiers.phoneStateNotifier.removeNotify(this.phoneStateTask);
        BtNotifiers.phoneStateNotifier.removeNotify(this.callInfoTask);
        BtNotifiers.durationNotifier.removeNotify(this.callInfoTask);
        Notifiers.sourceNotifier.removeNotify(this.sourceTask);
        Notifiers.powerNotifier.removeNotify(this.sourceTask);
        Notifiers.modeNotifier.removeNotify(this.sourceTask);
        EventUtil.NE_GPS_ANGLE.removeNotify(this.syncTask);
        CanbusFactory.removeFromQueue(this.radioTask);
        EqChannels.timerD.removeNotify(this.volumeTask);
        EqChannels.timerE.removeNotify(this.volumeTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.radioTask);
        EventRadio.NE_RADIO_BAND.removeNotify(this.radioTask);
        Notifiers.configNotifier.removeNotify(this.configTask);
        Notifiers.sourceNotifier.removeNotify(this.callerNameTask);
        BtNotifiers.callerNameNotifier.removeNotify(this.callerNameTask);
        BtNotifiers.phonebookNotifier.removeNotify(this.statusTask);
        BtNotifiers.callStatusNotifier.removeNotify(this.statusTask);
        CanbusFactory.removeFromQueue(this.refreshTask);
        CanbusFactory.removeFromQueue(this.statusTask);
        CanbusFactory.removeFromQueue(this.configTask);
        CanbusFactory.removeFromQueue(this.displayTask);
        CanbusFactory.removeFromQueue(this.lightTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.statusTask);
        EventRadio.NE_RADIO_BAND.removeNotify(this.statusTask);
        EqChannels.timerD.removeNotify(this.statusTask);
        EqChannels.timerE.removeNotify(this.statusTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.refreshTask);
        EventRadio.NE_RADIO_BAND.removeNotify(this.refreshTask);
        Notifiers.powerNotifier.removeNotify(this.refreshTask);
        Notifiers.powerNotifier.removeNotify(this.configTask);
        Notifiers.powerNotifier.removeNotify(this.displayTask);
        Notifiers.powerNotifier.removeNotify(this.lightTask);
        AudioSettings.removeListener(this.settingsListener);
        // Skipped when onInit never created the receiver.
        if (this.navReceiver != null) {
            App.getInstance().unregisterReceiver(this.navReceiver);
        }
    }

    // Sends a 25 character text frame showing "VOL nn" or "MUTE"
    public void sendVolumeText() {
        int[] text = new int[25];
        // Nothing is sent while workMode is 2. Otherwise displayMode becomes 4 and the line shows
        // MUTE when muted or at volume 0, else VOL with the volume right-aligned in positions 7
        // and 8: 7 shows VOL, two spaces and 7, and 23 shows VOL 23.
        if (workMode == 2) {
            return;
        }
        this.displayMode = 4;
        for (int i = 0; i < 25; i++) {
            text[i] = 32;
        }
        text[0] = 26;
        text[1] = 145;
        // Source code from resolveSourceCode, as in the status line.
        text[2] = resolveSourceCode();
        int volume;
        if (DataSound.sMuteSrc != 1 && (volume = DataSound.sVolSrc) != 0) {
            text[3] = 86;
            text[4] = 79;
            text[5] = 76;
            if (volume >= 10) {
                text[7] = volume / 10 + 48;
            }
            text[8] = volume % 10 + 48;
        } else {
            text[3] = 77;
            text[4] = 85;
            text[5] = 84;
            text[6] = 69;
        }
        // 26 values: 227 and the 25 text values narrowed to bytes, so 145 goes out as -111.
        int[] frame = new int[26];
        frame[0] = 227;
        for (int i = 0; i < 25; i++) {
            frame[i + 1] = (byte) text[i];
        }
        ToolkitDev.writeMcu(frame);
    }

    public void sendStatusFrame() {
        // Builds a 13-value status frame: phone-active flag, audio output mode, battery, signal,
        // source code with the radio band, and a mute flag.
        int[] frame = new int[13];
        frame[0] = 227;
        frame[1] = 10;
        frame[2] = 230;
        // 64 whenever any phone state other than 0 is active.
        if (DataBt.sPhoneState == 0) {
            frame[3] = 0;
        } else {
            frame[3] = 64;
        }
        frame[4] = AudioState.outputMode;
        // A numeric battery string such as 3 gives 3; null gives 0.
        String text = DataBt.sPhoneBatry;
        if (text == null) {
            frame[5] = 0;
        } else {
            try {
                frame[5] = Integer.valueOf(text);
            } catch (Exception e) {
                // non-numeric text leaves the byte at 0
            }
        }
        frame[6] = DataBt.sSignalLevel;
        // Source 6 gives 133, 5 gives 136, 2 and 3 give 141, 8 to 10 give 134, radio gives 129 or
        // 130 with a band value, and any other source leaves 0.
        int source = DataMain.sourceMode;
        if (source == 6) {
            frame[7] = 133;
        } else if (source == 5) {
            frame[7] = 136;
        } else if (source != 2 && source != 3) {
            if (source != 9 && source != 10 && source != 8) {
                if (source == 1) {
                    int frequency = DataRadio.sBand;
                    // FM bands count from 65536 and AM from 0, both offset by 129: FM band 65537
                    // and AM band 1 each give 130.
                    if (frequency >= 65536) {
                        frame[7] = 129;
                        frame[8] = frequency + 129 - 65536;
                    } else {
                        frame[7] = 130;
                        frame[8] = frequency + 129 - 0;
                    }
                }
            } else {
                frame[7] = 134;
            }
        } else {
            frame[7] = 141;
            int callState = DataBt.sPhoneState;
            if (callState == 4 || callState == 5 || callState == 3) {
                frame[9] = 133;
            }
        }
        // Byte 9 is 128 when sound is audible and 132 when muted or at volume 0; this runs after
        // the source branch, so it decides the final value.
        if (DataSound.sMuteSrc != 1 && DataSound.sVolSrc != 0) {
            frame[9] = 128;
        } else {
            frame[9] = 132;
        }
        frame[10] = 0;
        frame[11] = 0;
        frame[12] = 0;
        ToolkitDev.writeMcu(frame);
    }

    // Sends the current date and time at the start of each minute
    public final void syncTime() {
        // Counts every call but sends only during the first two seconds of a minute (second 0 or
        // 1), so the caller has to run it at least once in that window each minute for the clock
        // to be sent. The frame matches clockTask's.
        this.timeSyncCount++;
        Time time = new Time(Time.getCurrentTimezone());
        time.setToNow();
        byte is24Hour = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);
        byte year = (byte) (time.year - 2000);
        byte month = (byte) (time.month + 1);
        byte day = (byte) time.monthDay;
        byte hour = (byte) time.hour;
        byte minute = (byte) time.minute;
        if ((byte) time.second <= 1) {
            this.timeSyncPending = false;
            ToolkitDev.writeMcu(227, 10, -53, -64, hour, minute, 0, 8, is24Hour, year, month, day, 2);
        }
    }

    /**
     * Control frame 227, 2, 58, id, value; onSwitchCommand uses ids 2, 20, 21 and 23.
     */
    public final void sendControl(int i, int i2) {
        ToolkitDev.writeMcu(227, 2, 58, i, i2);
    }

    // Maps a heading in degrees to one of eight direction codes
    public final int directionToCode(int angle) {
        // Angles above 360 are reduced modulo 360 and negative angles are counted back from 360:
        // 370 gives 10 and code 7, -90 gives 270 and code 5, and -360 gives 360 and code 7.
        if (angle > 360) {
            angle %= 360;
        }
        if (angle < 0) {
            angle = 360 - Math.abs(angle % 360);
        }
        double degrees = angle;
        // Same eight sectors as autonaviTask: 45 gives 8, 90 gives 1 and 300 gives 6.
        return degrees <= 22.5 && angle >= 0 || degrees >= 337.5 && angle <= 360 ? 7
                : degrees > 22.5 && degrees < 67.5 ? 8
                : degrees >= 67.5 && degrees <= 112.5 ? 1
                : degrees > 112.5 && degrees < 157.5 ? 2
                : degrees >= 157.5 && degrees <= 202.5 ? 3
                : degrees > 202.5 && degrees < 247.5 ? 4 : degrees >= 247.5 && degrees <= 292.5 ? 5 : degrees > 292.5 && degrees < 337.5 ? 6 : 15;
    }

    /**
     * 34-value frame: 227, 31, the id, a 0, then up to 30 bytes of text from offset 4; null
     * becomes empty text.
     */
    public final void sendText(int i, String str) {
        String text;
        if (str == null) {
            text = "";
        } else {
            text = str;
        }
        int[] frame = new int[34];
        byte[] bytes = text.getBytes();
        frame[0] = 227;
        frame[1] = 31;
        frame[2] = i;
        for (int i2 = 0; i2 < (bytes.length > 30 ? 30 : bytes.length); i2++) {
            frame[i2 + 4] = bytes[i2];
        }
        ToolkitDev.writeMcu(frame);
    }

    /**
     * Sends the route guidance frame in the same 22-value layout autonaviTask uses, filled from
     * the route fields. Nothing is sent when navIcon is outside navIconCodes, or when navigating
     * and carDirection are both 0.
     */
    public final void sendNavInfo() {
        int icon = this.navIcon;
        if (icon >= 0 && icon < navIconCodes.length) {
            int navigatingFlag = this.navigating;
            if (navigatingFlag == 0 && this.carDirection == 0) {
                return;
            }
            // Distances times 10 as four big-endian bytes: 1234 becomes 12340, giving bytes 0, 0,
            // 48, 52.
            int segmentDistance = this.segmentRemainDistance * 10;
            int routeDistance = this.routeRemainDistance * 10;
            int[] frame = new int[22];
            frame[0] = 227;
            frame[1] = 19;
            frame[2] = 228;
            // Flags in bit 7 narrowed to a byte: 1 gives -128 and 0 gives 0.
            frame[3] = (byte) (this.navStatusValid << 7);
            frame[4] = (byte) (navigatingFlag << 7);
            frame[5] = segmentDistance >> 24 & 0xff;
            frame[6] = segmentDistance >> 16 & 0xff;
            frame[7] = segmentDistance >> 8 & 0xff;
            frame[8] = segmentDistance & 0xff;
            frame[9] = 0;
            frame[10] = routeDistance >> 24 & 0xff;
            frame[11] = routeDistance >> 16 & 0xff;
            frame[12] = routeDistance >> 8 & 0xff;
            frame[13] = routeDistance & 0xff;
            frame[14] = directionToCode(this.carDirection);
            int remainTime = this.routeRemainTime;
            // Remaining time as hours and minutes, written twice: 3725 s gives 1 and 2 at
            // positions 15-16 and again at 17-18.
            frame[15] = remainTime / 3600;
            frame[16] = remainTime % 3600 / 60;
            frame[17] = remainTime / 3600;
            frame[18] = remainTime % 3600 / 60;
            frame[19] = navIconCodes[this.navIcon];
            frame[20] = 0;
            frame[21] = 0;
            ToolkitDev.writeMcu(frame);
        }
    }

    /**
     * Code 26 gets a one-value frame and drops second; every other code sends 227, 2, code, first,
     * second.
     */
    public final void sendKey(int code, int first, int second) {
        if (code != 26) {
            ToolkitDev.writeMcu(227, 2, code, first, second);
        } else {
            ToolkitDev.writeMcu(227, 1, code, first);
        }
    }

    /**
     * Replays the current value of id to a newly registered callback; ids outside 0 to 486 are
     * ignored. List ids 171, 172 and 173 send every slot row, including rows still null; 179 sends
     * displayText; every other id sends DataCanbus.DATA[id].
     */
    @Override
    public void register(IModuleCallback request, int id, int mask) {
        if (id >= 0 && id < 487) {
            switch (id) {
                case 173:
                    for (int i = 0; i < 7; i++) {
                        ModuleCallbackList.update(request, id, this.laneInfo[i]);
                    }
                    return;
                case 172:
                    for (int i2 = 0; i2 < 7; i2++) {
                        ModuleCallbackList.update(request, id, this.mirrorLevels[i2]);
                    }
                    return;
                case 171:
                    for (int i3 = 0; i3 < 16; i3++) {
                        ModuleCallbackList.update(request, id, this.fieldBuffers[i3]);
                    }
                    return;
                case 179:
                    ModuleCallbackList.update(request, id, this.displayText);
                    return;
                default:
                    ModuleCallbackList.update(request, id, DataCanbus.DATA[id]);
                    return;
            }
        }
    }

    /**
     * Clamps to 0..8: -1 gives 0, 4 stays 4 and 19 gives 8.
     */
    public final int clampToRange(int i) {
        if (i < 0) {
            return 0;
        }
        return i > 8 ? 8 : i;
    }

    /**
     * Returns null for every state query.
     */
    @Override
    public ModuleObject get(int stateId, int[] args, float[] flts, String[] strs) {
        return null;
    }

    // No file of the tree holds these; written from their callers.
    private static class SourceEvents {
        /**
         * Events to which onInit attaches resumeTask and blinkTask; onRelease detaches them again.
         */
        static final NotifyEvent connectionEvents = new NotifyEvent();
        static final NotifyEvent statusEvents = new NotifyEvent();
    }

    /**
     * Time events that rerun pollTask and refreshTask.
     */
    private static class TimeEvents {
        static final NotifyEvent formatEvents = new NotifyEvent();
        static final NotifyEvent stateEvents = new NotifyEvent();
    }

    /**
     * Media events that rerun pollTask.
     */
    private static class MediaEvents {
        static final NotifyEvent sourceEvents = new NotifyEvent();
        static final NotifyEvent stateEvents = new NotifyEvent();
    }

    /**
     * Events that onRelease detaches tasks from.
     */
    private static class Notifiers {
        static final NotifyEvent displayNotifier = new NotifyEvent();
        static final NotifyEvent lightNotifier = new NotifyEvent();
        static final NotifyEvent sourceNotifier = new NotifyEvent();
        static final NotifyEvent powerNotifier = new NotifyEvent();
        static final NotifyEvent modeNotifier = new NotifyEvent();
        static final NotifyEvent configNotifier = new NotifyEvent();
    }

    /**
     * naviStatus is read by resumeTask, and appState by resolveSourceCode, where 1 forces source
     * code 16.
     */
    private static class NaviInfo {
        static int naviStatus;
        static int appState;
    }

    /**
     * autoShown of 1 lets the all-clear radar frame post deferredTask.
     */
    private static class RadarInfo {
        static int autoShown;
    }

    /**
     * Value sent at position 4 of the status frame.
     */
    private static class AudioState {
        static int outputMode;
    }

    private static class AudioSettings {
        static void removeListener(Runnable listener) {
        }
    }

    private static class CanBusRegistry {
        static void addCallback(Runnable callback) {
        }
    }

    private static void setModeActive(int active) {
    }
}
