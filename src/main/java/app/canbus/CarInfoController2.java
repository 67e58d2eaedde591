package app.canbus;

import dev.ToolkitDev;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import audio.AudioSettings;
import bluetooth.AppState;
import canbus2.ControlHub;
import dvd.AlarmState;
import module.main.DataMain;
import module.main.HandlerMain;
import tuner.PowerState;
import util.HandlerHelper;
import util.SharedPreferencesHelper;
import util.HandlerRemove;

/**
 * Holds head-unit and navigation state and posts Runnables that push text lines, addressed by byte
 * codes -111 to -108, and raw MCU frames through CanSender. The static accessors below read and
 * write its fields.
 */
public class CarInfoController2 extends BaseModule {
    public static String lastStatusText;
    public static int levelA;
    public static int levelB;
    public static int levelC;
    public static int[] iconCodes = {0, 0, 7, 3, 8, 2, 6, 4, 6, 1, 9, 10, 12, 9, 9, 14, 9, 11, 13, 5, 1};
    public static int levelD = 0;
    public NavBroadcastReceiver navReceiver;
    public int mode;
    public String lastTitle;
    public String lastSubtitle;
    public int lineCursor = 0;
    public int lineOffset = 0;
    public int lineCount = 0;
    public int[][] mirrorLevels = new int[7][];
    public int[][] levelBuffers = new int[7][];
    public int[][] fieldBuffers = new int[16][];
    public SharedPreferencesHelper cache = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    public final int first;
    public final int second;
    public final int third;
    public final int fifth;
    public int pendingCount;
    public int maxValue;
    public int[][] codeTable;
    public int counter2;
    public int elapsedTicks;
    public int phase;
    public boolean active;
    public int holdTimer;
    public int prevBitA;
    public int lastKey;
    public int prevBitC;
    public int prevBitD;
    public int activeMode;
    public int prevBitF;
    public int lastState;
    public int altMode;
    public int powerState;
    public int lockCount;
    public Runnable deferredTask;
    public Runnable refreshTask;
    public Runnable countdownTask;
    public Runnable dirTask;
    public int controlWord;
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
    public int latDeg;
    public int lonDeg;
    public int carDirection;
    public int elapsedSecs;
    public int routeProgress;
    public int iconIndex;
    public int guideFlag;
    public int guideActive;
    public int brightnessTarget;
    public final Runnable resetTask;
    public float angle;
    public int currentLevel;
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
    public boolean finished;
    public int sendClockBroad;
    public int tempCounter;
    public int raw_value;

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
        this.deferredTask = new Runnable() {
            @Override
            public void run() {
                CarInfoController2 carInfoController2 = CarInfoController2.this;
                // Each run undoes one pending lock. Only a run that brings lockCount to 0 or below
                // acts, so overlapping posts end in one refresh. With powerState 0 the main state
                // is also set to 0 before the refresh.
                carInfoController2.lockCount--;
                if (CarInfoController2.this.lockCount <= 0) {
                    if (CarInfoController2.this.powerState == 0) {
                        HandlerMain.setState(0);
                    }
                    ControlHub.runTask(CarInfoController2.getRefreshTask(CarInfoController2.this));
                }
            }
        };
        this.refreshTask = new Runnable() {
            @Override
            public void run() {
                int state = DataMain.currentAppId;
                String strFre = "";
                switch (state) {
                    case 1:
                        state = AudioSettings.band;
                        // Bands 65536 to 65538 are shown in MHz with the frequency in hundredths,
                        // so 10130 gives "101.30 MHZ". Any other band shows the raw value in KHZ.
                        if (state - 65536 == 0 || 1 == state - 65536 || 2 == state - 65536) {
                            strFre = AudioSettings.frequency / 100 + "." + (AudioSettings.frequency % 100) + " MHZ";
                        } else {
                            strFre = AudioSettings.frequency + " KHZ";
                        }
                        break;
                    case 2:
                        strFre = "BT Phone";
                        break;
                    case 4:
                        if (AlarmState.discState != 0) {
                            strFre = "DVD " + AlarmState.trackInfo;
                            break;
                        }
                        break;
                    case 5:
                        strFre = "AUX";
                        break;
                    case 6:
                        if (1 == PowerState.tvMode) {
                            // The TV frequency is in units of 1/10000 MHz, so 5552500 shows as
                            // "555.25 Mhz".
                            strFre = "TV " + PowerState.channel + "-" + (PowerState.frequency / 10000) + "." + ((PowerState.frequency % 10000) / 100) + " Mhz";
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
                // Unlisted app ids, a disc state of 0 or a tvMode other than 1 leave strFre empty,
                // so line -111 is sent blank. Lines -110 to -108 are always cleared with a single
                // space.
                CarInfoController2.sendMessage(CarInfoController2.this, (byte) -111, strFre);
                CarInfoController2.sendExtraMessage(CarInfoController2.this, (byte) -110, " ");
                CarInfoController2.sendExtraMessage(CarInfoController2.this, (byte) -109, " ");
                CarInfoController2.sendExtraMessage(CarInfoController2.this, (byte) -108, " ");
            }
        };
        this.countdownTask = new Runnable() {
            @Override
            public void run() {
                // pendingCount never drops below 0. The status line is sent whenever the count is
                // 0, including runs that start at 0.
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
                CarInfoController2.this.sendStatusText();
            }
        };
        this.controlWord = 0;
        this.airFlag = 0;
        this.modeCode = 0;
        this.levelCode = 0;
        this.blinkTask = new Runnable() {
            @Override
            public void run() {
                // 9 is the idle value and is left alone. Values 1 to 8 count down once per run,
                // and reaching 0 snaps back to 9. Negative phases stay unchanged.
                int current = CarInfoController2.this.phase;
                if ((current != 9) & (current > 0)) {
                    CarInfoController2.this.phase = current - 1;
                }
                if (CarInfoController2.this.phase == 0) {
                    CarInfoController2.this.phase = 9;
                }
            }
        };
        this.pollTask = new Runnable() {
            @Override
            public void run() {
                CarInfoController2.this.sendSettings();
            }
        };
        this.maxLevel = 10;
        this.levelLimit = 10;
        this.resumeTask = new Runnable() {
            @Override
            public void run() {
                int naviStatus = DataMain.naviStatus;
                // If navigation stops while guidance is active, the update task is scheduled in 50
                // ms. If navigation starts while guidance is inactive, guidance is marked active,
                // currentLevel is reset to 255 and autonaviTask is scheduled in one second.
                // Settings are sent in every case.
                if (naviStatus == 0 && CarInfoController2.this.guideActive == 1) {
                    HandlerHelper.post(HandlerRemove.getInstance(), CarInfoController2.getUpdateTask(CarInfoController2.this), 50L);
                } else if (naviStatus == 1 && CarInfoController2.this.guideActive == 0) {
                    CarInfoController2.this.guideActive = 1;
                    CarInfoController2.setCurrentLevel(CarInfoController2.this, 255);
                    HandlerHelper.post(HandlerRemove.getInstance(), CarInfoController2.getVolumeTask(CarInfoController2.this), 1000L);
                }
                CarInfoController2.this.sendSettings();
                int appId = DataMain.currentAppId;
                // Road name and distances go out only for app ids 8, 9 and 3.
                if (appId == 8 || appId == 9 || appId == 3) {
                    CarInfoController2.sendMessage(CarInfoController2.this, (byte) -111, DataMain.roadName);
                    CarInfoController2.sendExtraMessage(CarInfoController2.this, (byte) -110, DataMain.segmentRemain);
                    CarInfoController2.sendExtraMessage(CarInfoController2.this, (byte) -109, DataMain.remainDistance);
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
        this.resetTask = new Runnable() {
            @Override
            public void run() {
                // Both guidance flags are cleared before flushDisplay calls sendGuide.
                CarInfoController2.this.guideActive = 0;
                CarInfoController2.this.guideFlag = 0;
                CarInfoController2.flushDisplay(CarInfoController2.this);
            }
        };
        this.angle = 0.0f;
        this.currentLevel = 255;
        this.statusCode = 255;
        this.autonaviTask = new Runnable() {
            @Override
            public void run() {
                // Heading is tracked only while guideFlag is 0.
                if (CarInfoController2.this.guideFlag == 0) {
                    CarInfoController2.setAngle(CarInfoController2.this, DataMain.carDirection);
                    // Map the heading angle to one of eight compass sectors
                    if ((CarInfoController2.getAngle(CarInfoController2.this) <= 22.5d && CarInfoController2.getAngle(CarInfoController2.this) >= 0.0f) || (CarInfoController2.getAngle(CarInfoController2.this) >= 337.5d && CarInfoController2.getAngle(CarInfoController2.this) <= 360.0f)) {
                        CarInfoController2.setStatusCode(CarInfoController2.this, 7);
                    } else if (CarInfoController2.getAngle(CarInfoController2.this) > 22.5d && CarInfoController2.getAngle(CarInfoController2.this) < 67.5d) {
                        CarInfoController2.setStatusCode(CarInfoController2.this, 8);
                    } else if (CarInfoController2.getAngle(CarInfoController2.this) >= 67.5d && CarInfoController2.getAngle(CarInfoController2.this) <= 112.5d) {
                        CarInfoController2.setStatusCode(CarInfoController2.this, 1);
                    } else if (CarInfoController2.getAngle(CarInfoController2.this) > 112.5d && CarInfoController2.getAngle(CarInfoController2.this) < 157.5d) {
                        CarInfoController2.setStatusCode(CarInfoController2.this, 2);
                    } else if (CarInfoController2.getAngle(CarInfoController2.this) >= 157.5d && CarInfoController2.getAngle(CarInfoController2.this) <= 202.5d) {
                        CarInfoController2.setStatusCode(CarInfoController2.this, 3);
                    } else if (CarInfoController2.getAngle(CarInfoController2.this) > 202.5d && CarInfoController2.getAngle(CarInfoController2.this) < 247.5d) {
                        CarInfoController2.setStatusCode(CarInfoController2.this, 4);
                    } else if (CarInfoController2.getAngle(CarInfoController2.this) >= 247.5d && CarInfoController2.getAngle(CarInfoController2.this) <= 292.5d) {
                        CarInfoController2.setStatusCode(CarInfoController2.this, 5);
                    } else if (CarInfoController2.getAngle(CarInfoController2.this) <= 292.5d || CarInfoController2.getAngle(CarInfoController2.this) >= 337.5d) {
                        CarInfoController2.setStatusCode(CarInfoController2.this, 3);
                    } else {
                        CarInfoController2.setStatusCode(CarInfoController2.this, 6);
                    }
                    // The frame goes out only when the sector code differs from getLastValue;
                    // after sending, currentLevel takes the new code.
                    if (CarInfoController2.getStatusCode(CarInfoController2.this) != CarInfoController2.getLastValue(CarInfoController2.this)) {
                        // Coordinates are scaled by ten and sent big-endian in four bytes each;
                        // lonDeg 12 gives 120, packed as 0, 0, 0, 120.
                        int lonDe = CarInfoController2.this.lonDeg * 10;
                        int latDe = CarInfoController2.this.latDeg * 10;
                        // After the three header ints come two flag bytes with the flag in bit 7,
                        // then longitude, routeProgress, latitude and the sector code. Two zeros
                        // follow, then hours and minutes from elapsedSecs, the mapped icon and two
                        // more zeros. 3725 seconds sends 1 and 2. The (byte) cast stores a flag of
                        // 1 as -128 in the array. iconIndex must be a valid index into
                        // getMapTable().
                        int[] mcuData = new int[]{227, 19, 228, (byte) (CarInfoController2.this.guideActive << 7), (byte) (CarInfoController2.this.guideFlag << 7), (lonDe >> 24) & 255, (lonDe >> 16) & 255, (lonDe >> 8) & 255, lonDe & 255, CarInfoController2.this.routeProgress, (latDe >> 24) & 255, (latDe >> 16) & 255, (latDe >> 8) & 255, latDe & 255, CarInfoController2.getStatusCode(CarInfoController2.this), 0, 0, CarInfoController2.this.elapsedSecs / 3600, (CarInfoController2.this.elapsedSecs % 3600) / 60, CarInfoController2.getMapTable()[CarInfoController2.this.iconIndex], 0, 0};
                        ToolkitDev.sendMcuData(mcuData);
                        CarInfoController2.setCurrentLevel(CarInfoController2.this, CarInfoController2.getStatusCode(CarInfoController2.this));
                    }
                }
            }
        };
        this.iconTask = new Runnable() {
            @Override
            public void run() {
                int appId = DataMain.currentAppId;
                if (appId == 8 || appId == 9 || appId == 3) {
                    CarInfoController2.sendMessage(CarInfoController2.this, (byte) -111, DataMain.roadName);
                }
            }
        };
        this.dvdUpdater = new Runnable() {
            @Override
            public void run() {
                // Only app id 8 shows the remaining distance on line -109; any other app gets a
                // single space there.
                if (DataMain.currentAppId == 8) {
                    CarInfoController2.sendExtraMessage(CarInfoController2.this, (byte) -109, DataMain.remainDistance);
                } else {
                    CarInfoController2.sendExtraMessage(CarInfoController2.this, (byte) -109, " ");
                }
            }
        };
        this.distTask = new Runnable() {
            @Override
            public void run() {
                // Only app id 8 shows the segment distance on line -110; any other app gets a
                // single space there.
                if (DataMain.currentAppId == 8) {
                    CarInfoController2.sendExtraMessage(CarInfoController2.this, (byte) -110, DataMain.segmentRemain);
                } else {
                    CarInfoController2.sendExtraMessage(CarInfoController2.this, (byte) -110, " ");
                }
            }
        };
        this.modeTask = new Runnable() {
            @Override
            public void run() {
                String sinfo;
                // Phone states 3 to 5 show the number; every other state shows the call log.
                switch (AppState.phoneState) {
                    case 3:
                    case 4:
                    case 5:
                        sinfo = AppState.phoneNumber;
                        break;
                    default:
                        sinfo = AppState.callLog;
                        break;
                }
                CarInfoController2.sendPhoneMessage(CarInfoController2.this, sinfo);
                CarInfoController2.this.sendSettings();
            }
        };
        this.sourceLabel = "";
        this.rerouteTask = new Runnable() {
            @Override
            public void run() {
                boolean phoneNumberFlag = false;
                // A changed phone number is stored, with null kept as "", and is sent only if
                // non-empty. An empty stored number sends the call log instead. An unchanged
                // non-empty number sends nothing.
                if (!CarInfoController2.getTag(CarInfoController2.this).equals(AppState.phoneNumber)) {
                    CarInfoController2.setTag(CarInfoController2.this, AppState.phoneNumber);
                    if (CarInfoController2.getTag(CarInfoController2.this) != null) {
                        if (!CarInfoController2.getTag(CarInfoController2.this).isEmpty()) {
                            phoneNumberFlag = true;
                        }
                    } else {
                        CarInfoController2.setTag(CarInfoController2.this, "");
                    }
                }
                if (phoneNumberFlag) {
                    CarInfoController2.sendPhoneMessage(CarInfoController2.this, CarInfoController2.getTag(CarInfoController2.this));
                } else if (CarInfoController2.getTag(CarInfoController2.this) == null || CarInfoController2.getTag(CarInfoController2.this).isEmpty()) {
                    CarInfoController2.sendPhoneMessage(CarInfoController2.this, AppState.callLog);
                }
            }
        };
        this.lastText = "";
        this.resetTask2 = new Runnable() {
            @Override
            public void run() {
                // lastText follows callerName only when the two differ; a null name is stored as
                // "" before translation.
                if (!CarInfoController2.getLastText(CarInfoController2.this).equals(AppState.callerName)) {
                    CarInfoController2.setLastText(CarInfoController2.this, AppState.callerName);
                    if (CarInfoController2.getLastText(CarInfoController2.this) == null) {
                        CarInfoController2.setLastText(CarInfoController2.this, "");
                    }
                }
                try {
                    CarInfoController2.setLastText(CarInfoController2.this, CarInfoController2.translateString(CarInfoController2.getLastText(CarInfoController2.this)));
                    byte[] contentArray = CarInfoController2.getLastText(CarInfoController2.this).getBytes("utf-8");
                    // The caller name is cut to at most 24 UTF-8 bytes so it fits slots 4 to 27 of
                    // the 28-int frame. Index 3 and unused slots stay 0. Java bytes are signed, so
                    // bytes above 127 land as negative ints.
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
                    ToolkitDev.sendMcuData(dataArray);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        this.clockTask = new Runnable() {
            @Override
            public void run() {
                Time t = new Time(Time.getCurrentTimezone());
                t.setToNow();
                long systemTime = t.toMillis(false) / 10000L;
                byte time_formatFlag = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);
                // Time.month is zero-based, hence the +1. The year goes as an offset from 2000 in
                // one byte. The 24-hour setting is sent as 1, otherwise 0.
                byte time_year = (byte) (t.year - 2000);
                byte time_month = (byte) (t.month + 1);
                byte time_day = (byte) t.monthDay;
                int time_hour = t.hour;
                byte time_min = (byte) t.minute;
                CanbusUtil.setValue(456, time_hour);
                CanbusUtil.setValue(457, t.minute);
                ToolkitDev.sendMcuData(227, 10, -53, -64, (byte) time_hour, time_min, 0, 8, time_formatFlag, time_year, time_month, time_day, 2);
            }
        };
        this.cancelTask = new Runnable() {
            @Override
            public void run() {
                // Frame updates run only once finished is true; earlier runs do nothing.
                if (CarInfoController2.this.finished) {
                    CarInfoController2.runFrameUpdate(CarInfoController2.this);
                }
            }
        };
        this.finished = false;
        this.sendClockBroad = 0;
        this.tempCounter = 0;
        this.raw_value = 0;
    }

    /**
     * Returns the assigned value so the call can sit inside an expression; setAngle works the same
     * way.
     */
    public static int setCurrentLevel(CarInfoController2 x0, int x1) {
        x0.currentLevel = x1;
        return x1;
    }

    public static Runnable getVolumeTask(CarInfoController2 x0) {
        return x0.autonaviTask;
    }

    public static void dispatchText(CarInfoController2 x0, int lineIndex, String line) {
        x0.sendText(lineIndex, line);
    }

    public static void flushDisplay(CarInfoController2 x0) {
        x0.sendGuide();
    }

    public static float getAngle(CarInfoController2 x0) {
        return x0.angle;
    }

    public static float setAngle(CarInfoController2 x0, float x1) {
        x0.angle = x1;
        return x1;
    }

    public static String decodeUnicodeEscapes(String theString) {
        int len = theString.length();
        StringBuffer outBuffer = new StringBuffer(len);
        int x = 0;
        while (x < len) {
            int x2 = x + 1;
            char aChar = theString.charAt(x);
            if (aChar == '\\') {
                // x now points past the backslash and its letter; x2 carries the position the
                // outer loop resumes from.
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
                                // Letters add 10 plus their offset from 'A' or 'a', so 'C' adds
                                // 12.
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
}
