/*
 * Handles one CAN protocol variant shared by a family of cars. parseFrame decodes incoming frames
 * by the type byte at array[n+1] into numbered parameters, radar readings, key events and outside
 * temperature, and cmd turns UI requests into MCU writes through ToolkitDev.writeMcu.
 * CanBusState.lastSource tells which car in the family is running; it sets air-panel mode in
 * onInit, picks the per-source message in pollTask and decides whether image settings are kept
 * locally. A navigation broadcast receiver, a GPS heading listener and a clock task feed shared
 * navigation and time fields into one fixed-layout guidance frame. onInit registers every
 * listener, task and receiver, and onRelease must remove the same set.
 */
package module.canbus;

import app.canbus2.ControlHub.DisplayCommands;
import com.valdetra.ipc.ModuleObject;
import app.canbus.*;

import dev.ToolkitDev;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus2.ControlHub;
import base.event.KeyEventManager;
import com.valdetra.ipc.IModuleCallback;
import module.radio.EventRadio;
import module.canbus.analysis.TypeWC2_Data;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.JumpPage;
import util.HandlerHelper;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.HandlerRemove;
import util.EventUtil;
import util.log.LogType;

/**
 * Instance fields hold decoding and navigation state for one handler's lifetime. The image-setting
 * and panorama fields are static, so every instance and class-level reader sees the last applied
 * value.
 */
public class CAR_0443_WC_Xiandai_All extends BaseModule
{
    /**
     * Indexed by the navigation ICON extra (navIcon). sendNaviInfo and directionTask refuse to
     * send when navIcon is outside the array, so its length bounds the accepted icons.
     */
    public static int[] ICON_MAP;
    public static int panoramaMode;
    /**
     * These static mirrors hold the last value passed to the matching setter. The static block
     * gives them the same defaults the cache reads fall back to.
     */
    public static int sharpnessLevel;
    public static int saturationLevel;
    public static int gammaLevel;
    public static int hueLevel;
    public static int contrastLevel;
    public static int brightnessLevel;
    public static int displayMode;
    /**
     * Code from the latest type-33 frame, looked up in lampTable.
     */
    public int lastState;
    /**
     * Last level of bit 7 of byte n+2 in frame 49. Only a change of that bit, not its level,
     * triggers the air-screen key.
     */
    public int lastAux;
    /**
     * Absolute counts last reported by frame 34 for selector 1 (frontSteps) and selectors 2 and 3
     * (rearSteps). New frames become key repeats by difference, and resumeTask zeroes both on ACC
     * on.
     */
    public int frontSteps;
    public int rearSteps;
    /**
     * Pairs of {button code from frame 17 byte n+4, key code for CanbusKeys.sendKey}. The table is
     * searched linearly and the first match wins.
     */
    public int[][] routeIconTable;
    /**
     * Pairs of {code from frame 33 byte n+2, key code for CanbusKeys.sendKey}, searched the same
     * way as routeIconTable.
     */
    public int[][] lampTable;
    /**
     * Row of lampTable last matched with a non-zero code, or 255 when none is pending. A
     * zero-state frame releases this row, so the key released is the one pressed even when the
     * release carries code 0.
     */
    public int lampIndex = 255;
    public int lastCode;
    /**
     * Row of routeIconTable last matched with a non-zero code, or 255 when none is pending; used
     * like lampIndex for frame 17.
     */
    public int iconIndex = 255;
    /**
     * Copy of DataMain.sGpsAngle in degrees, taken on each directionTask run.
     */
    public float heading;
    /**
     * Direction sector last sent by directionTask. 255 matches no sector, so setting it to 255
     * forces the next run to send.
     */
    public int alphaLevel;
    /**
     * Sector 1..8 computed from heading on the latest directionTask run.
     */
    public int dimLevel;
    /**
     * Runs on every GPS-angle notification, and once 1 s after the navigation broadcast reports a
     * guidance-ending state. While guidance is off it sends the guidance frame with the GPS
     * compass sector in the direction slot, in place of the navigation's own direction.
     */
    public Runnable directionTask;
    public String roadName;
    public String statusText;
    public int routeRemainDis;
    public int segRemainDis;
    public int carDirection;
    public int routeRemainTime;
    public int routeProgress;
    public int navIcon;
    public int navActive;
    public int routeActive;
    public int maxAlpha;
    public NaviReceiver receiver;
    public final Runnable resetTask;
    public SharedPreferencesHelper cache;
    public final int slotOne;
    public final int slotTwo;
    public final int slotThree;
    public final int slotFour;
    public final int slotFive;
    public final int slotSix;
    public final int slotSeven;
    public final int slotEight;
    public long timeSlot;
    public int hourFormat;
    public Runnable timeTask;
    public int pollCount;
    public Runnable resumeTask;
    public Runnable pollTask;
    
    public CAR_0443_WC_Xiandai_All() {
        this.lastState = 0;
        this.routeIconTable = new int[][] { { 1, 7 }, { 2, 8 }, { 3, 12 }, { 4, 13 }, { 5, 18 }, { 6, 26 }, { 8, 3 }, { 9, 4 }, { 10, 2 }, { 11, 2 }, { 32, 27 }, { 33, 28 }, { 69, 76 }, { 70, 1 }, { 71, 18 } };
        this.lampTable = new int[][] { { 1, 0 }, { 2, 3 }, { 3, 4 }, { 6, 6 }, { 9, 12 }, { 16, 16 }, { 18, 58 }, { 22, 29 }, { 31, 53 }, { 32, 1 }, { 33, 1 }, { 36, 2 }, { 40, 18 }, { 43, 5 }, { 44, 2 }, { 45, 54 }, { 47, 5 }, { 51, 24 }, { 53, 25 }, { 54, 55 }, { 55, 16 }, { 56, 39 }, { 57, 1 }, { 71, 74 }, { 72, 75 }, { 73, 15 }, { 74, 38 }, { 75, 21 }, { 91, 3 }, { 92, 4 }, { 100, 1 }, { 101, -1 } };
        this.frontSteps = 0;
        this.rearSteps = 0;
        this.lastAux = 0;
        this.heading = 0.0f;
        this.alphaLevel = 255;
        this.dimLevel = 255;
        this.directionTask = new Runnable() {
            @Override
            public void run() {
                if (CAR_0443_WC_Xiandai_All.this.navActive == 0) {
                    // Map the GPS bearing onto one of eight compass sectors
                    CAR_0443_WC_Xiandai_All.this.heading = DataMain.sGpsAngle;
                    // Sector 7 spans 337.5 to 22.5 across north, and each 45-degree band then
                    // steps clockwise: 1 is centred on 90, 3 on 180 and 5 on 270. For example,
                    // heading 100 lies in 67.5..112.5 and gives 1, while 350 gives 7. The boundary
                    // values 22.5, 112.5, 202.5 and 292.5 fall to the odd sectors because those
                    // tests are inclusive.
                    if ((CAR_0443_WC_Xiandai_All.this.heading <= 22.5 && CAR_0443_WC_Xiandai_All.this.heading >= 0.0f) || (CAR_0443_WC_Xiandai_All.this.heading >= 337.5 && CAR_0443_WC_Xiandai_All.this.heading <= 360.0f)) {
                        CAR_0443_WC_Xiandai_All.this.dimLevel = 7;
                    }
                    else if (CAR_0443_WC_Xiandai_All.this.heading > 22.5 && CAR_0443_WC_Xiandai_All.this.heading < 67.5) {
                        CAR_0443_WC_Xiandai_All.this.dimLevel = 8;
                    }
                    else if (CAR_0443_WC_Xiandai_All.this.heading >= 67.5 && CAR_0443_WC_Xiandai_All.this.heading <= 112.5) {
                        CAR_0443_WC_Xiandai_All.this.dimLevel = 1;
                    }
                    else if (CAR_0443_WC_Xiandai_All.this.heading > 112.5 && CAR_0443_WC_Xiandai_All.this.heading < 157.5) {
                        CAR_0443_WC_Xiandai_All.this.dimLevel = 2;
                    }
                    else if (CAR_0443_WC_Xiandai_All.this.heading >= 157.5 && CAR_0443_WC_Xiandai_All.this.heading <= 202.5) {
                        CAR_0443_WC_Xiandai_All.this.dimLevel = 3;
                    }
                    else if (CAR_0443_WC_Xiandai_All.this.heading > 202.5 && CAR_0443_WC_Xiandai_All.this.heading < 247.5) {
                        CAR_0443_WC_Xiandai_All.this.dimLevel = 4;
                    }
                    else if (CAR_0443_WC_Xiandai_All.this.heading >= 247.5 && CAR_0443_WC_Xiandai_All.this.heading <= 292.5) {
                        CAR_0443_WC_Xiandai_All.this.dimLevel = 5;
                    }
                    else if (CAR_0443_WC_Xiandai_All.this.heading > 292.5 && CAR_0443_WC_Xiandai_All.this.heading < 337.5) {
                        CAR_0443_WC_Xiandai_All.this.dimLevel = 6;
                    }
                    else {
                        // Reached only for a heading below 0 or above 360.
                        CAR_0443_WC_Xiandai_All.this.dimLevel = 3;
                    }
                    // Sends only when the sector differs from the one last sent, so GPS updates
                    // within one band cause no traffic. The navIcon range check guards the
                    // ICON_MAP lookup.
                    if (CAR_0443_WC_Xiandai_All.this.dimLevel != CAR_0443_WC_Xiandai_All.this.alphaLevel && CAR_0443_WC_Xiandai_All.this.navIcon >= 0 && CAR_0443_WC_Xiandai_All.this.navIcon < CAR_0443_WC_Xiandai_All.ICON_MAP.length) {
                        // Distances are multiplied by 10 and split big-endian into four bytes. For
                        // example, segRemainDis 350 gives 3500, sent as bytes 0, 0, 13, 172.
                        final int n = CAR_0443_WC_Xiandai_All.this.segRemainDis * 10;
                        final int n2 = CAR_0443_WC_Xiandai_All.this.routeRemainDis * 10;
                        // Frame layout: route flag and guidance flag in bit 7, segment distance,
                        // progress, total distance, direction code, remaining time as hours then
                        // minutes (sent twice), the mapped icon and two zeros. For example, 3725 s
                        // gives 1 h and 125 / 60 = 2 min.
                        ToolkitDev.writeMcu(new int[] { 227, 19, 228, (byte)(CAR_0443_WC_Xiandai_All.this.routeActive << 7), (byte)(CAR_0443_WC_Xiandai_All.this.navActive << 7), n >> 24 & 0xFF, n >> 16 & 0xFF, n >> 8 & 0xFF, n & 0xFF, CAR_0443_WC_Xiandai_All.this.routeProgress, n2 >> 24 & 0xFF, n2 >> 16 & 0xFF, n2 >> 8 & 0xFF, n2 & 0xFF, CAR_0443_WC_Xiandai_All.this.dimLevel, CAR_0443_WC_Xiandai_All.this.routeRemainTime / 3600, CAR_0443_WC_Xiandai_All.this.routeRemainTime % 3600 / 60, CAR_0443_WC_Xiandai_All.this.routeRemainTime / 3600, CAR_0443_WC_Xiandai_All.this.routeRemainTime % 3600 / 60, CAR_0443_WC_Xiandai_All.ICON_MAP[CAR_0443_WC_Xiandai_All.this.navIcon], 0, 0 });
                        // Recorded only after a write. When the navIcon check blocks the send, the
                        // old value stays and a later run retries.
                        CAR_0443_WC_Xiandai_All.this.alphaLevel = CAR_0443_WC_Xiandai_All.this.dimLevel;
                    }
                }
            }
        };
        this.roadName = "";
        this.statusText = "";
        this.routeRemainDis = 0;
        this.segRemainDis = 0;
        this.carDirection = 0;
        this.routeRemainTime = 0;
        this.routeProgress = 0;
        this.navIcon = 0;
        this.navActive = 0;
        // routeActive starts at 1 and navActive at 0. With carDirection also 0, sendNaviInfo sends
        // nothing until a broadcast changes one of them.
        this.routeActive = 1;
        this.maxAlpha = 255;
        // Posted 20 s after each navigation broadcast that changed something, and cancelled by the
        // next such broadcast, so it runs only after 20 s without changes. It clears both flags;
        // sendNaviInfo then writes only if carDirection is non-zero, because both-zero returns
        // early.
        this.resetTask = new Runnable() {
            @Override
            public void run() {
                CAR_0443_WC_Xiandai_All.this.routeActive = 0;
                CAR_0443_WC_Xiandai_All.this.navActive = 0;
                CAR_0443_WC_Xiandai_All.this.sendNaviInfo();
            }
        };
        // Persistent store keyed by small integers: 1 is panorama, 2 to 7 are the image levels as
        // the setters use them, and 8 is display mode. Every read passes the default for an absent
        // key, and writes go through putDelay only when the stored value differs.
        this.cache = new SharedPreferencesHelper(this.getClass().getSimpleName(), 32);
        // Constant slot numbers 1 to 8; the cache calls in this class use the same numbers as
        // literals.
        this.slotOne = 1;
        this.slotTwo = 2;
        this.slotThree = 3;
        this.slotFour = 4;
        this.slotFive = 5;
        this.slotSix = 6;
        this.slotSeven = 7;
        this.slotEight = 8;
        // -1 matches no real 10-second bucket or format flag, so the first timeTask run always
        // sends.
        this.timeSlot = -1L;
        this.hourFormat = -1;
        // Queued with CanbusFactory.addToQueueJ in onInit. It writes the clock to the MCU only
        // when the 10-second bucket or the 12/24-hour setting has changed, so however often it
        // runs it sends at most once per 10 s, plus once per format change.
        this.timeTask = new Runnable() {
            @Override
            public void run() {
                final Time time = new Time(Time.getCurrentTimezone());
                time.setToNow();
                // Milliseconds divided by 10000 give a counter that steps once every 10 seconds.
                final long n = time.toMillis(false) / 10000L;
                final int n2 = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
                if (CAR_0443_WC_Xiandai_All.this.timeSlot != n || CAR_0443_WC_Xiandai_All.this.hourFormat != n2) {
                    CAR_0443_WC_Xiandai_All.this.timeSlot = n;
                    CAR_0443_WC_Xiandai_All.this.hourFormat = n2;
                    // The frame carries hour (0..23 whatever the format flag), minute, the 24-hour
                    // flag, year minus 2000, month plus 1 because Time.month counts from 0, and
                    // day of month.
                    ToolkitDev.writeMcu(227, 10, -53, 0, (byte)time.hour, (byte)time.minute, 0, 0, n2, (byte)(time.year - 2000), (byte)(time.month + 1), (byte)time.monthDay, 2);
                }
            }
        };
        // Run budget for pollTask; resumeTask arms it at 5.
        this.pollCount = 0;
        // Registered for the ACC-on event. It zeroes both knob counters so the next frame 34 is
        // measured from zero, posts pollTask on the CanbusKeys handler and arms pollCount at 5.
        this.resumeTask = new Runnable() {
            @Override
            public void run() {
                CAR_0443_WC_Xiandai_All.this.frontSteps = 0;
                CAR_0443_WC_Xiandai_All.this.rearSteps = 0;
                ControlHub.CanbusKeys.post(CAR_0443_WC_Xiandai_All.this.pollTask);
                CAR_0443_WC_Xiandai_All.this.pollCount = 5;
            }
        };
        // Each run decrements pollCount. The run that brings it to 0 or below removes the task and
        // rearms the count at 5, doing nothing else. Earlier runs with ACC on reapply the cached
        // image settings for source 7143868 and then send the single message chosen by lastSource.
        this.pollTask = new Runnable() {
            @Override
            public void run() {
                --CAR_0443_WC_Xiandai_All.this.pollCount;
                if (CAR_0443_WC_Xiandai_All.this.pollCount <= 0) {
                    ControlHub.CanbusKeys.remove(CAR_0443_WC_Xiandai_All.this.pollTask);
                    CAR_0443_WC_Xiandai_All.this.pollCount = 5;
                }
                else if (DataMain.sAccOn == 1) {
                    // Source 7143868 keeps its image settings in the cache, so they are replayed
                    // to the MCU after power-up. Defaults are 10 for brightness, 16 for the other
                    // levels and 0 for display mode.
                    if (CanBusState.lastSource == 7143868) {
                        CAR_0443_WC_Xiandai_All.this.setBrightness(CAR_0443_WC_Xiandai_All.this.cache.get(7, 10));
                        CAR_0443_WC_Xiandai_All.this.setContrast(CAR_0443_WC_Xiandai_All.this.cache.get(6, 16));
                        CAR_0443_WC_Xiandai_All.this.setHue(CAR_0443_WC_Xiandai_All.this.cache.get(5, 16));
                        CAR_0443_WC_Xiandai_All.this.setSaturation(CAR_0443_WC_Xiandai_All.this.cache.get(2, 16));
                        CAR_0443_WC_Xiandai_All.this.setSharpness(CAR_0443_WC_Xiandai_All.this.cache.get(3, 16));
                        CAR_0443_WC_Xiandai_All.this.setGamma(CAR_0443_WC_Xiandai_All.this.cache.get(4, 16));
                        CAR_0443_WC_Xiandai_All.this.setDisplayMode(CAR_0443_WC_Xiandai_All.this.cache.get(8, 0));
                    }
                    // Each known source maps to one value in the fourth data byte of the same
                    // five-value message, and some sources share a value. Unlisted sources send
                    // nothing. A few cases also call sendAck, before or after the message as
                    // written.
                    switch (CanBusState.lastSource) {
                        case 65982: {
                            ToolkitDev.writeMcu(227, 2, 36, 135, 9);
                            break;
                        }
                        case 131518: {
                            ToolkitDev.writeMcu(227, 2, 36, 136, 9);
                            break;
                        }
                        case 197054: {
                            ToolkitDev.writeMcu(227, 2, 36, 137, 9);
                            break;
                        }
                        case 328124:
                        case 393660:
                        case 2097596:
                        case 2163132:
                        case 3539388: {
                            ToolkitDev.writeMcu(227, 2, 36, 60, 9);
                            break;
                        }
                        case 1966523: {
                            ToolkitDev.writeMcu(227, 2, 36, 32, 9);
                            break;
                        }
                        case 1966524:
                        case 2032060: {
                            ToolkitDev.writeMcu(227, 2, 36, 64, 9);
                            break;
                        }
                        case 2032059: {
                            ToolkitDev.writeMcu(227, 2, 36, 32, 9);
                            CAR_0443_WC_Xiandai_All.this.sendAck();
                            break;
                        }
                        case 2097595: {
                            ToolkitDev.writeMcu(227, 2, 36, 33, 9);
                            break;
                        }
                        case 2163131: {
                            CAR_0443_WC_Xiandai_All.this.sendAck();
                            ToolkitDev.writeMcu(227, 2, 36, 33, 9);
                            break;
                        }
                        case 2228667: {
                            ToolkitDev.writeMcu(227, 2, 36, 34, 9);
                            break;
                        }
                        case 2228668: {
                            ToolkitDev.writeMcu(227, 2, 36, 61, 9);
                            break;
                        }
                        case 2294203: {
                            CAR_0443_WC_Xiandai_All.this.sendAck();
                            ToolkitDev.writeMcu(227, 2, 36, 34, 9);
                            break;
                        }
                        case 2294204: {
                            ToolkitDev.writeMcu(227, 2, 36, 62, 9);
                            break;
                        }
                        case 2359739: {
                            ToolkitDev.writeMcu(227, 2, 36, 35, 9);
                            break;
                        }
                        case 2359740: {
                            ToolkitDev.writeMcu(227, 2, 36, 57, 9);
                            break;
                        }
                        case 2425275: {
                            CAR_0443_WC_Xiandai_All.this.sendAck();
                            ToolkitDev.writeMcu(227, 2, 36, 62, 9);
                            break;
                        }
                        case 2425276: {
                            ToolkitDev.writeMcu(227, 2, 36, 63, 9);
                            break;
                        }
                        case 2490811: {
                            ToolkitDev.writeMcu(227, 2, 36, 36, 9);
                            break;
                        }
                        case 2556347: {
                            CAR_0443_WC_Xiandai_All.this.sendAck();
                            ToolkitDev.writeMcu(227, 2, 36, 36, 9);
                            break;
                        }
                        case 2621883: {
                            ToolkitDev.writeMcu(227, 2, 36, 37, 9);
                            break;
                        }
                        case 2687419: {
                            ToolkitDev.writeMcu(227, 2, 36, 38, 9);
                            break;
                        }
                        case 2752955: {
                            ToolkitDev.writeMcu(227, 2, 36, 39, 9);
                            break;
                        }
                        case 2818491: {
                            ToolkitDev.writeMcu(227, 2, 36, 40, 9);
                            break;
                        }
                        case 2884027: {
                            ToolkitDev.writeMcu(227, 2, 36, 41, 9);
                            break;
                        }
                        case 2949563: {
                            ToolkitDev.writeMcu(227, 2, 36, 42, 9);
                            break;
                        }
                        case 2949564:
                        case 3015100:
                        case 3211708:
                        case 3998140: {
                            ToolkitDev.writeMcu(227, 2, 36, 65, 9);
                            break;
                        }
                        case 3015099: {
                            ToolkitDev.writeMcu(227, 2, 36, 43, 9);
                            break;
                        }
                        case 3080635: {
                            ToolkitDev.writeMcu(227, 2, 36, 44, 9);
                            break;
                        }
                        case 3146171: {
                            CAR_0443_WC_Xiandai_All.this.sendAck();
                            ToolkitDev.writeMcu(227, 2, 36, 44, 9);
                            break;
                        }
                        case 3211707: {
                            ToolkitDev.writeMcu(227, 2, 36, 45, 9);
                            break;
                        }
                        case 3277243: {
                            ToolkitDev.writeMcu(227, 2, 36, 46, 9);
                            break;
                        }
                        case 3342779: {
                            ToolkitDev.writeMcu(227, 2, 36, 47, 9);
                            break;
                        }
                        case 3342780: {
                            ToolkitDev.writeMcu(227, 2, 36, 66, 9);
                            break;
                        }
                        case 3408315: {
                            ToolkitDev.writeMcu(227, 2, 36, 48, 9);
                            break;
                        }
                        case 3408316: {
                            ToolkitDev.writeMcu(227, 2, 36, 67, 9);
                            break;
                        }
                        case 3473851:
                        case 3867067:
                        case 4063676: {
                            // This group also reapplies the cached panorama setting (default 0)
                            // before its message.
                            CAR_0443_WC_Xiandai_All.this.setPanorama(CAR_0443_WC_Xiandai_All.this.cache.get(1, 0));
                            ToolkitDev.writeMcu(227, 2, 36, 49, 9);
                            break;
                        }
                        case 3473852: {
                            ToolkitDev.writeMcu(227, 2, 36, 128, 9);
                            break;
                        }
                        case 3670460: {
                            ToolkitDev.writeMcu(227, 2, 36, 68, 9);
                            break;
                        }
                        case 3735996: {
                            ToolkitDev.writeMcu(227, 2, 36, 69, 9);
                            break;
                        }
                        case 6422971: {
                            ToolkitDev.writeMcu(227, 2, 36, 52, 9);
                            break;
                        }
                        case 6488507: {
                            ToolkitDev.writeMcu(227, 2, 36, 53, 9);
                            break;
                        }
                        case 7143868: {
                            ToolkitDev.writeMcu(227, 2, 36, 32, 9);
                            break;
                        }
                        case 7471548: {
                            ToolkitDev.writeMcu(227, 2, 36, 49, 9);
                            break;
                        }
                        case 7537084: {
                            ToolkitDev.writeMcu(227, 2, 36, 43, 9);
                            break;
                        }
                        case 7602620: {
                            ToolkitDev.writeMcu(227, 2, 36, 33, 9);
                            break;
                        }
                        case 7668156: {
                            ToolkitDev.writeMcu(227, 2, 36, 52, 9);
                            break;
                        }
                        case 9961915: {
                            ToolkitDev.writeMcu(227, 2, 36, 51, 9);
                            break;
                        }
                        case 10027451: {
                            ToolkitDev.writeMcu(227, 2, 36, 54, 9);
                            break;
                        }
                        case 10092987: {
                            ToolkitDev.writeMcu(227, 2, 36, 55, 9);
                            break;
                        }
                        case 10158523: {
                            ToolkitDev.writeMcu(227, 2, 36, 56, 9);
                            break;
                        }
                        case 11993532:
                        case 12059068:
                        case 12124604:
                        case 12190140: {
                            ToolkitDev.writeMcu(227, 2, 36, 90, 9);
                            break;
                        }
                        case 12255676: {
                            ToolkitDev.writeMcu(227, 2, 36, 2, 9);
                            break;
                        }
                        case 12321212: {
                            ToolkitDev.writeMcu(227, 2, 36, 38, 9);
                            break;
                        }
                        case 12386748: {
                            ToolkitDev.writeMcu(227, 2, 36, 3, 9);
                            break;
                        }
                        case 12452284: {
                            ToolkitDev.writeMcu(227, 2, 36, 4, 9);
                            break;
                        }
                        case 12517820:
                        case 12583356: {
                            ToolkitDev.writeMcu(227, 2, 36, 1, 9);
                            break;
                        }
                        case 12648892: {
                            ToolkitDev.writeMcu(227, 2, 36, 32, 9);
                            break;
                        }
                        case 12714428: {
                            ToolkitDev.writeMcu(227, 2, 36, 44, 9);
                            break;
                        }
                        case 12779964: {
                            ToolkitDev.writeMcu(227, 2, 36, 5, 9);
                            break;
                        }
                        case 12845500: {
                            ToolkitDev.writeMcu(227, 2, 36, 38, 9);
                            break;
                        }
                        case 12911036: {
                            ToolkitDev.writeMcu(227, 2, 36, 65, 9);
                            break;
                        }
                        case 12976572: {
                            ToolkitDev.writeMcu(227, 2, 36, 32, 9);
                            break;
                        }
                        case 13042108: {
                            ToolkitDev.writeMcu(227, 2, 36, 6, 9);
                            break;
                        }
                        case 13107644: {
                            ToolkitDev.writeMcu(227, 2, 36, 7, 9);
                            break;
                        }
                        case 13173180:
                        case 13238716: {
                            ToolkitDev.writeMcu(227, 2, 36, 8, 9);
                            break;
                        }
                        case 13304252: {
                            ToolkitDev.writeMcu(227, 2, 36, 9, 9);
                            break;
                        }
                        case 13369788: {
                            ToolkitDev.writeMcu(227, 2, 36, 10, 9);
                            break;
                        }
                        case 13435324: {
                            ToolkitDev.writeMcu(227, 2, 36, 70, 9);
                            break;
                        }
                        case 13500860: {
                            ToolkitDev.writeMcu(227, 2, 36, 47, 9);
                            break;
                        }
                        case 13566396: {
                            ToolkitDev.writeMcu(227, 2, 36, 11, 9);
                            break;
                        }
                        case 13631932: {
                            ToolkitDev.writeMcu(227, 2, 36, 72, 9);
                            break;
                        }
                        case 13697468: {
                            ToolkitDev.writeMcu(227, 2, 36, 73, 9);
                            break;
                        }
                        case 13763004: {
                            ToolkitDev.writeMcu(227, 2, 36, 74, 9);
                            break;
                        }
                        case 13828540: {
                            ToolkitDev.writeMcu(227, 2, 36, 18, 9);
                            break;
                        }
                        case 13894076: {
                            ToolkitDev.writeMcu(227, 2, 36, 19, 9);
                            break;
                        }
                        case 13959612: {
                            ToolkitDev.writeMcu(227, 2, 36, 16, 9);
                            break;
                        }
                        case 14025148: {
                            ToolkitDev.writeMcu(227, 2, 36, 17, 9);
                            break;
                        }
                        case 14090684: {
                            ToolkitDev.writeMcu(227, 2, 36, 20, 9);
                            break;
                        }
                        case 14156220: {
                            ToolkitDev.writeMcu(227, 2, 36, 21, 9);
                            break;
                        }
                        case 14221756: {
                            ToolkitDev.writeMcu(227, 2, 36, 22, 9);
                            break;
                        }
                        case 14287292: {
                            ToolkitDev.writeMcu(227, 2, 36, 23, 9);
                            break;
                        }
                        case 14352828: {
                            ToolkitDev.writeMcu(227, 2, 36, 24, 9);
                            break;
                        }
                        case 14418364: {
                            ToolkitDev.writeMcu(227, 2, 36, 25, 9);
                            break;
                        }
                        case 14483899:
                        case 14549435: {
                            ToolkitDev.writeMcu(227, 2, 36, 58, 9);
                            break;
                        }
                        case 14483900: {
                            ToolkitDev.writeMcu(227, 2, 36, 44, 9);
                            break;
                        }
                        case 14549436: {
                            ToolkitDev.writeMcu(227, 2, 36, 26, 9);
                            break;
                        }
                        case 14614972: {
                            ToolkitDev.writeMcu(227, 2, 36, 53, 9);
                            break;
                        }
                        case 14680508: {
                            ToolkitDev.writeMcu(227, 2, 36, 27, 9);
                            break;
                        }
                        case 14746044: {
                            ToolkitDev.writeMcu(227, 2, 36, 28, 9);
                            break;
                        }
                        case 14811580: {
                            ToolkitDev.writeMcu(227, 2, 36, 40, 9);
                            break;
                        }
                        case 14942652: {
                            ToolkitDev.writeMcu(227, 2, 36, 51, 9);
                            break;
                        }
                        case 15008188: {
                            ToolkitDev.writeMcu(227, 2, 36, 48, 9);
                            break;
                        }
                        case 15073723: {
                            ToolkitDev.writeMcu(227, 2, 36, 59, 9);
                            break;
                        }
                        case 15073724: {
                            ToolkitDev.writeMcu(227, 2, 36, 30, 9);
                            break;
                        }
                        case 15139260: {
                            ToolkitDev.writeMcu(227, 2, 36, 31, 9);
                            break;
                        }
                        case 15204796: {
                            ToolkitDev.writeMcu(227, 2, 36, 80, 9);
                            break;
                        }
                        case 15270332: {
                            ToolkitDev.writeMcu(227, 2, 36, 81, 9);
                            break;
                        }
                        case 15335868: {
                            ToolkitDev.writeMcu(227, 2, 36, 82, 9);
                            break;
                        }
                        case 15401404: {
                            ToolkitDev.writeMcu(227, 2, 36, 83, 9);
                            break;
                        }
                        case 15466940: {
                            ToolkitDev.writeMcu(227, 2, 36, 84, 9);
                            break;
                        }
                        case 15532476: {
                            ToolkitDev.writeMcu(227, 2, 36, 85, 9);
                            break;
                        }
                        case 15598012: {
                            ToolkitDev.writeMcu(227, 2, 36, 86, 9);
                            break;
                        }
                        case 15663548: {
                            ToolkitDev.writeMcu(227, 2, 36, 87, 9);
                            break;
                        }
                        case 15729084: {
                            ToolkitDev.writeMcu(227, 2, 36, 88, 9);
                            break;
                        }
                        case 15794620: {
                            ToolkitDev.writeMcu(227, 2, 36, 89, 9);
                            break;
                        }
                        case 15925692: {
                            ToolkitDev.writeMcu(227, 2, 36, 12, 9);
                            break;
                        }
                        case 15991228: {
                            ToolkitDev.writeMcu(227, 2, 36, 13, 9);
                            break;
                        }
                        case 16056764: {
                            ToolkitDev.writeMcu(227, 2, 36, 14, 9);
                            break;
                        }
                        case 16122300: {
                            ToolkitDev.writeMcu(227, 2, 36, 75, 9);
                            break;
                        }
                        case 16187836: {
                            ToolkitDev.writeMcu(227, 2, 36, 76, 9);
                            break;
                        }
                        case 16253372: {
                            ToolkitDev.writeMcu(227, 2, 36, 77, 9);
                            break;
                        }
                        case 16318908: {
                            ToolkitDev.writeMcu(227, 2, 36, 129, 9);
                            break;
                        }
                        case 16384444: {
                            ToolkitDev.writeMcu(227, 2, 36, 130, 9);
                            break;
                        }
                        case 16449980: {
                            ToolkitDev.writeMcu(227, 2, 36, 131, 9);
                            break;
                        }
                        case 16515516: {
                            ToolkitDev.writeMcu(227, 2, 36, 132, 9);
                            break;
                        }
                        case 16581052: {
                            ToolkitDev.writeMcu(227, 2, 36, 133, 9);
                            break;
                        }
                        case 16646588: {
                            ToolkitDev.writeMcu(227, 2, 36, 134, 9);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        };
    }
    
    /**
     * Clamps to 0..1 (5 becomes 1, -2 becomes 0), publishes the value as parameter 105 and
     * persists it under cache key 1 when it differs from the stored value. Called from cmd 2 and
     * from pollTask for three sources.
     */
    public final void setPanorama(int n) {
        if (n < 0) {
            n = 0;
        }
        else if (n > 1) {
            n = 1;
        }
        CAR_0443_WC_Xiandai_All.panoramaMode = n;
        CanbusFactory.sendParam(105, n);
        if (this.cache.get(1, 0) != CAR_0443_WC_Xiandai_All.panoramaMode) {
            this.cache.putDelay(1, CAR_0443_WC_Xiandai_All.panoramaMode);
        }
    }
    
    /**
     * Sets feature flags for the UI, then adjusts them per source. Sources 14483899 and 14549435
     * clear packageNames and skip all of the navigation, clock and radio setup, so receiver stays
     * null for them. Every other source registers those listeners, and onRelease removes them.
     */
    @Override
    public void onInit() {
        this.settings.packageNames = new String[] { "com.valdetra.canbus" };
        this.settings.doorEnabled = 1;
        this.settings.radarEnabled = 1;
        this.settings.airEnabled = 1;
        this.settings.tireEnabled = 0;
        this.settings.steerEnabled = 0;
        this.settings.airPanelMode = 0;
        this.settings.infoEnabled = 0;
        // Hooks resumeTask to ACC on; pollTask starts only from there.
        EventMain.NE_ACC_ON.addNotify(this.resumeTask, 1);
        // Paired with removeTick in onRelease.
        this.cache.addTick();
        // The listed sources get airPanelMode 1, which frame 49 checks before sending the
        // air-screen keys.
        switch (CanBusState.lastSource) {
            case 15073723:
            case 12190140:
            case 12124604:
            case 12059068:
            case 11993532:
            case 3998140:
            case 3539388:
            case 3473852:
            case 3408316:
            case 3342780:
            case 3211708:
            case 3015100:
            case 2949564:
            case 2163132:
            case 2097596:
            case 2032060:
            case 1966524:
            case 393660:
            case 328124: {
                this.settings.airPanelMode = 1;
                break;
            }
            case 14549435: {
                this.settings.packageNames = null;
                this.settings.layoutType = 2;
                break;
            }
            case 14483899: {
                this.settings.packageNames = null;
                break;
            }
        }
        if (CanBusState.lastSource != 14483899 && CanBusState.lastSource != 14549435) {
            CanbusFactory.addToQueueJ(TypeWC2_Data.mCarDisNormal);
            EventRadio.NE_RADIO_FREQ.addNotify(TypeWC2_Data.mCarDisNormal, 1);
            EventRadio.NE_RADIO_BAND.addNotify(TypeWC2_Data.mCarDisNormal, 1);
            CanbusFactory.addToQueueJ(this.timeTask);
            EventUtil.NE_GPS_ANGLE.addNotify(this.directionTask, 1);
            // A new receiver is created on each onInit and registered with the application
            // instance. onRelease unregisters it and clears the field.
            this.receiver = new NaviReceiver();
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
            App.getInstance().registerReceiver(this.receiver, intentFilter);
            // With the constructor's values (navActive 0, carDirection 0) this returns without
            // writing. It sends only if those fields were changed before onInit.
            this.sendNaviInfo();
        }
    }
    
    @Override
    public void cmd(final int n, final int[] array, final float[] array2, final String[] array3) {
        switch (n) {
            case 0: {
                // Requires array to hold at least two values; of the raw two-value cases, only
                // case 1 checks.
                ToolkitDev.writeMcu(227, 2, 61, array[0], array[1]);
                break;
            }
            case 1: {
                if (array != null && array.length >= 2) {
                    ToolkitDev.writeMcu(227, 2, -7, array[0], array[1]);
                }
                break;
            }
            case 2: {
                this.setPanorama(array[0]);
                break;
            }
            case 3: {
                // For source 7143868, image settings are applied locally through the setters and
                // cached, chosen by selector array[0] from 1 to 7; an unknown selector does
                // nothing. Other sources forward selector and value unchanged.
                if (CanBusState.lastSource == 7143868) {
                    switch (array[0]) {
                        case 1: {
                            this.setBrightness(array[1]);
                            break;
                        }
                        case 4: {
                            this.setSaturation(array[1]);
                            break;
                        }
                        case 5: {
                            this.setSharpness(array[1]);
                            break;
                        }
                        case 6: {
                            this.setGamma(array[1]);
                            break;
                        }
                        case 3: {
                            this.setHue(array[1]);
                            break;
                        }
                        case 7: {
                            this.setDisplayMode(array[1]);
                            break;
                        }
                        case 2: {
                            this.setContrast(array[1]);
                            break;
                        }
                    }
                }
                else {
                    ToolkitDev.writeMcu(227, 2, -83, array[0], array[1]);
                }
                break;
            }
            case 4: {
                ToolkitDev.writeMcu(227, 4, 111, array[0], array[1], array[2], array[3]);
                break;
            }
            case 5: {
                ToolkitDev.writeMcu(227, 2, -102, array[0], array[1]);
                break;
            }
            case 6: {
                // Only array[0] == 1 sends key 5, as action 0 then action 1; other values are
                // ignored.
                if (array[0] == 1) {
                    ControlHub.CanbusKeys.sendKey(5, 0);
                    ControlHub.CanbusKeys.sendKey(5, 1);
                }
                break;
            }
            case 1003: {
                app.ObjApp.getMsgView().log(LogType.CANBUS, "FinalCanbus.C_CHANGE_PANORAMA == ints[0] = " + array[0]);
                // Pulses the value: writes 1, blocks the calling thread for 100 ms, then writes 0.
                ToolkitDev.writeMcu(227, 2, 249, 6, 1);
                app.ToolkitApp.threadSleep(100L);
                ToolkitDev.writeMcu(227, 2, 249, 6, 0);
                break;
            }
            case 1005: {
                app.ObjApp.getMsgView().log(LogType.CANBUS, "FinalCanbus.C_CAMERA_MODE == ints[0] = " + array[0]);
                // Values up to 4, negatives included, pass through unchanged, 9 becomes 5 and 10
                // stays 10. All others are sent as value + 1, so 5 becomes 6 and 8 becomes 9.
                if (array.length > 0) {
                    if (array[0] <= 4) {
                        ToolkitDev.writeMcu(227, 2, -7, 1, array[0]);
                    }
                    else if (array[0] == 9) {
                        ToolkitDev.writeMcu(227, 2, -7, 1, 5);
                    }
                    else if (array[0] == 10) {
                        ToolkitDev.writeMcu(227, 2, -7, 1, 10);
                    }
                    else {
                        ToolkitDev.writeMcu(227, 2, -7, 1, array[0] + 1);
                    }
                }
                break;
            }
            case 1029: {
                // Needs the touch action in array[0] and x, y in array[1] and array[2].
                if (array == null || array.length < 3) {
                    break;
                }
                // Scale the touch point to a 1024 x 1000 grid
                final int n2 = array[1] * 1024 / app.ObjApp.getWidth();
                final int n3 = array[2] * 1000 / app.ObjApp.getHeight();
                app.ObjApp.getMsgView().log(LogType.CANBUS, "touch_x = " + n2 + "touch_y ==" + n3 + " ObjApp.getHeight()" + app.ObjApp.getHeight());
                if (this.hasLength(array, 2)) {
                    // Action 0 is sent as flag 1 and any other action as flag 0, followed by x and
                    // y as big-endian 16-bit pairs.
                    if (array[0] == 0) {
                        ToolkitDev.writeMcu(227, 6, 44, 1, n2 >> 8 & 0xFF, n2 & 0xFF, n3 >> 8 & 0xFF, n3 & 0xFF, 0);
                    }
                    else {
                        ToolkitDev.writeMcu(227, 6, 44, 0, n2 >> 8 & 0xFF, n2 & 0xFF, n3 >> 8 & 0xFF, n3 & 0xFF, 0);
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * array[n+1] is the frame type byte and payload fields start at array[n+2]; n2 is used only as
     * the length of the name frame. Types are Java bytes, so codes of 128 and up appear negative:
     * -90 is 0xA6, -23 is 0xE9 and -16 is 0xF0.
     */
    @Override
    public void parseFrame(final byte[] array, final int n, final int n2) {
        switch (array[n + 1]) {
            case -90: {
                // Skipped for source 7143868, whose setters publish the same parameters 106..112
                // from the local cache instead.
                if (CanBusState.lastSource != 7143868) {
                    CanbusFactory.sendParam(106, array[n + 2] & 0xFF);
                    CanbusFactory.sendParam(107, array[n + 3] & 0xFF);
                    CanbusFactory.sendParam(108, array[n + 4] & 0xFF);
                    CanbusFactory.sendParam(109, array[n + 5] & 0xFF);
                    CanbusFactory.sendParam(110, array[n + 6] & 0xFF);
                    CanbusFactory.sendParam(111, array[n + 7] & 0xFF);
                    CanbusFactory.sendParam(112, array[n + 8] & 0xFF);
                }
                break;
            }
            case -23: {
                // Two-bit fields use shift and mask, and the mask removes the sign extension of a
                // negative byte. For example, byte 0xD0 gives 3 at shift 6 and 1 at shift 4.
                CanbusFactory.sendParam(102, array[n + 2] >> 6 & 0x3);
                CanbusFactory.sendParam(101, array[n + 2] >> 4 & 0x3);
                CanbusFactory.sendParam(100, array[n + 3] >> 5 & 0x1);
                CanbusFactory.sendParam(99, array[n + 3] >> 4 & 0x1);
                // Bit 6 of byte n+3 is passed to setArmBackCar as 1 or 0.
                if ((array[n + 3] >> 6 & 0x1) == 0x1) {
                    CanbusFactory.setArmBackCar(1);
                }
                else {
                    CanbusFactory.setArmBackCar(0);
                }
                // The low nibble of byte n+3 collapses into three levels for parameter 1013: 0
                // gives 0, 1..5 give 2, 6..10 give 1 and 11..15 give 0.
                final int n3 = array[n + 3] & 0xF;
                if (n3 == 0) {
                    CanbusFactory.sendParam(1013, 0);
                }
                else if (n3 <= 5) {
                    CanbusFactory.sendParam(1013, 2);
                }
                else if (n3 <= 10) {
                    CanbusFactory.sendParam(1013, 1);
                }
                else {
                    CanbusFactory.sendParam(1013, 0);
                }
                break;
            }
            case -16: {
                // Bytes from n+2 to the frame end (n2 - 2 of them) become the display name,
                // decoded with the platform default charset.
                CanbusFactory.setDisplayName(new String(array, n + 2, n2 - 2));
                break;
            }
            case 63: {
                // 16-bit values are built big-endian from two bytes, and masking with 0xFF00 and
                // 0xFF drops the sign extension. For example, bytes 0x01, 0x2C give 300.
                CanbusFactory.sendParam(123, (array[n + 2] << 8 & 0xFF00) | (array[n + 3] & 0xFF));
                CanbusFactory.sendParam(124, (array[n + 4] << 8 & 0xFF00) | (array[n + 5] & 0xFF));
                CanbusFactory.sendParam(125, array[n + 6] & 0xFF);
                CanbusFactory.sendParam(126, array[n + 7] & 0xFF);
                CanbusFactory.sendParam(127, array[n + 8] >> 6 & 0x3);
                CanbusFactory.sendParam(128, array[n + 8] >> 4 & 0x3);
                CanbusFactory.sendParam(129, array[n + 8] >> 2 & 0x3);
                CanbusFactory.sendParam(130, array[n + 8] >> 0 & 0x3);
                CanbusFactory.sendParam(131, array[n + 9] >> 0 & 0xF);
                break;
            }
            case 65: {
                // Front readings in bytes n+2..n+5 are passed on every frame.
                HandlerMain.radarFl(ControlHub.CommandPackets.encodeAngle(array[n + 2] & 0xFF));
                HandlerMain.radarFml(ControlHub.CommandPackets.encodeAngle(array[n + 3] & 0xFF));
                HandlerMain.radarFmr(ControlHub.CommandPackets.encodeAngle(array[n + 4] & 0xFF));
                HandlerMain.radarFr(ControlHub.CommandPackets.encodeAngle(array[n + 5] & 0xFF));
                final int n28 = array[n + 6] & 0xFF;
                final int n29 = array[n + 7] & 0xFF;
                final int n30 = array[n + 8] & 0xFF;
                final int n31 = array[n + 9] & 0xFF;
                // When all four rear readings are zero, radar(0) is called. Otherwise, if any rear
                // reading differs from the previous frame's stored value and DataMain.sHostBackcar
                // is 0, it calls radar(1), sets radarnum to 4 and posts countdownTask. Unchanged
                // readings leave the radar state alone.
                if (n28 == 0 && n29 == 0 && n30 == 0 && n31 == 0) {
                    HandlerMain.radar(0);
                }
                else if ((ControlHub.CommandPackets.RadarRl != n28 || ControlHub.CommandPackets.RadarRml != n29 || ControlHub.CommandPackets.RadarRmr != n30 || ControlHub.CommandPackets.RadarRr != n31) && DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    ControlHub.CommandPackets.radarnum = 4;
                    ControlHub.CanbusKeys.post(ControlHub.CommandPackets.countdownTask);
                }
                // Stored after the comparison, so the next frame compares against this one.
                ControlHub.CommandPackets.RadarRl = n28;
                ControlHub.CommandPackets.RadarRml = n29;
                ControlHub.CommandPackets.RadarRmr = n30;
                ControlHub.CommandPackets.RadarRr = n31;
                HandlerMain.radarRl(ControlHub.CommandPackets.encodeAngle(array[n + 6] & 0xFF));
                HandlerMain.radarRml(ControlHub.CommandPackets.encodeAngle(array[n + 7] & 0xFF));
                HandlerMain.radarRmr(ControlHub.CommandPackets.encodeAngle(array[n + 8] & 0xFF));
                HandlerMain.radarRr(ControlHub.CommandPackets.encodeAngle(array[n + 9] & 0xFF));
                break;
            }
            case 97: {
                CanbusFactory.sendParam(113, array[n + 2] >> 7 & 0x1);
                CanbusFactory.sendParam(120, array[n + 2] >> 6 & 0x1);
                CanbusFactory.sendParam(121, array[n + 2] >> 5 & 0x1);
                CanbusFactory.sendParam(173, array[n + 2] >> 4 & 0x1);
                CanbusFactory.sendParam(114, array[n + 3] >> 7 & 0x1);
                CanbusFactory.sendParam(115, array[n + 3] >> 6 & 0x1);
                CanbusFactory.sendParam(116, array[n + 3] >> 5 & 0x1);
                CanbusFactory.sendParam(117, array[n + 3] >> 4 & 0x1);
                CanbusFactory.sendParam(118, array[n + 4] >> 4 & 0xF);
                CanbusFactory.sendParam(179, array[n + 4] >> 3 & 0x1);
                CanbusFactory.sendParam(119, array[n + 5] & 0xFF);
                CanbusFactory.sendParam(174, array[n + 6] >> 6 & 0x3);
                CanbusFactory.sendParam(175, array[n + 6] >> 4 & 0x3);
                CanbusFactory.sendParam(176, array[n + 6] >> 3 & 0x1);
                CanbusFactory.sendParam(177, array[n + 6] >> 2 & 0x1);
                CanbusFactory.sendParam(178, array[n + 6] >> 1 & 0x1);
                break;
            }
            case 17: {
                // Byte n+4 is a button code and byte n+5 its state. A non-zero state sends the
                // mapped key with action 0; a zero state sends action 1 for the remembered row and
                // forgets it. For example, code 3 with state 1 sends key 12 action 0, and a
                // following frame with code 0 and state 0 still sends key 12 action 1 through
                // iconIndex.
                final byte b = array[n + 5];
                this.lastCode = (array[n + 4] & 0xFF);
                int int1 = 0;
                // If the code is not in routeIconTable, int1 ends at the table length and a press
                // sends no key.
                while (int1 < this.routeIconTable.length && this.lastCode != this.routeIconTable[int1][0]) {
                    ++int1;
                }
                // Code 0 never updates iconIndex, so a release frame with code 0 keeps pointing at
                // the pressed button.
                if (int1 < this.routeIconTable.length && this.lastCode != 0) {
                    this.iconIndex = int1;
                }
                if (this.lastCode != 6) {
                    if ((b & 0xFF) != 0x0) {
                        if (int1 < this.routeIconTable.length) {
                            ControlHub.CanbusKeys.sendKey(this.routeIconTable[int1][1], 0);
                        }
                    }
                    else {
                        if (this.iconIndex < this.routeIconTable.length && this.iconIndex != 255) {
                            ControlHub.CanbusKeys.sendKey(this.routeIconTable[this.iconIndex][1], 1);
                        }
                        this.iconIndex = 255;
                    }
                }
                else if ((b & 0xFF) == 0x1) {
                    if (CanBusState.lastSource == 3998140) {
                        KeyEventManager.getInstance().disphandleEvent(633);
                    }
                    else {
                        ControlHub.CanbusKeys.sendKey(26, 0);
                        ControlHub.CanbusKeys.sendKey(26, 1);
                    }
                }
                // Every type-17 frame also ends in steering data: byte n+9 and byte n+8 are
                // passed, in that order, to sendSteerAngleSigned16 together with 540.
                CanbusFactory.sendSteerAngleSigned16(array[n + 9] & 0xFF, array[n + 8] & 0xFF, true, 540);
                break;
            }
            case 18: {
                // CanBusState.reverseFlag swaps which of bits 7 and 6 of byte n+4 feed parameters
                // 1 and 2; the other bits keep fixed parameters.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, array[n + 4] >> 7 & 0x1);
                    CanbusFactory.sendParam(2, array[n + 4] >> 6 & 0x1);
                }
                else {
                    CanbusFactory.sendParam(2, array[n + 4] >> 7 & 0x1);
                    CanbusFactory.sendParam(1, array[n + 4] >> 6 & 0x1);
                }
                CanbusFactory.sendParam(3, array[n + 4] >> 5 & 0x1);
                CanbusFactory.sendParam(4, array[n + 4] >> 4 & 0x1);
                CanbusFactory.sendParam(5, array[n + 4] >> 3 & 0x1);
                CanbusFactory.sendParam(0, array[n + 4] >> 2 & 0x1);
                CanbusFactory.sendParam(122, array[n + 5] & 0xFF);
                break;
            }
            case 22: {
                // Twenty big-endian 16-bit values from bytes n+2..n+41 fill parameters 132..141
                // and 153..162, and byte n+42 fills 142. The frame must hold bytes up to n+42.
                CanbusFactory.sendParam(132, (array[n + 2] << 8 & 0xFF00) | (array[n + 3] & 0xFF));
                CanbusFactory.sendParam(133, (array[n + 4] << 8 & 0xFF00) | (array[n + 5] & 0xFF));
                CanbusFactory.sendParam(134, (array[n + 6] << 8 & 0xFF00) | (array[n + 7] & 0xFF));
                CanbusFactory.sendParam(135, (array[n + 8] << 8 & 0xFF00) | (array[n + 9] & 0xFF));
                CanbusFactory.sendParam(136, (array[n + 10] << 8 & 0xFF00) | (array[n + 11] & 0xFF));
                CanbusFactory.sendParam(137, (array[n + 12] << 8 & 0xFF00) | (array[n + 13] & 0xFF));
                CanbusFactory.sendParam(138, (array[n + 14] << 8 & 0xFF00) | (array[n + 15] & 0xFF));
                CanbusFactory.sendParam(139, (array[n + 16] << 8 & 0xFF00) | (array[n + 17] & 0xFF));
                CanbusFactory.sendParam(140, (array[n + 18] << 8 & 0xFF00) | (array[n + 19] & 0xFF));
                CanbusFactory.sendParam(141, (array[n + 20] << 8 & 0xFF00) | (array[n + 21] & 0xFF));
                CanbusFactory.sendParam(153, (array[n + 22] << 8 & 0xFF00) | (array[n + 23] & 0xFF));
                CanbusFactory.sendParam(154, (array[n + 24] << 8 & 0xFF00) | (array[n + 25] & 0xFF));
                CanbusFactory.sendParam(155, (array[n + 26] << 8 & 0xFF00) | (array[n + 27] & 0xFF));
                CanbusFactory.sendParam(156, (array[n + 28] << 8 & 0xFF00) | (array[n + 29] & 0xFF));
                CanbusFactory.sendParam(157, (array[n + 30] << 8 & 0xFF00) | (array[n + 31] & 0xFF));
                CanbusFactory.sendParam(158, (array[n + 32] << 8 & 0xFF00) | (array[n + 33] & 0xFF));
                CanbusFactory.sendParam(159, (array[n + 34] << 8 & 0xFF00) | (array[n + 35] & 0xFF));
                CanbusFactory.sendParam(160, (array[n + 36] << 8 & 0xFF00) | (array[n + 37] & 0xFF));
                CanbusFactory.sendParam(161, (array[n + 38] << 8 & 0xFF00) | (array[n + 39] & 0xFF));
                CanbusFactory.sendParam(162, (array[n + 40] << 8 & 0xFF00) | (array[n + 41] & 0xFF));
                CanbusFactory.sendParam(142, array[n + 42] & 0xFF);
                break;
            }
            case 23: {
                // Same layout as type 22, filling parameters 143..152 and 163..172, with no
                // trailing byte.
                CanbusFactory.sendParam(143, (array[n + 2] << 8 & 0xFF00) | (array[n + 3] & 0xFF));
                CanbusFactory.sendParam(144, (array[n + 4] << 8 & 0xFF00) | (array[n + 5] & 0xFF));
                CanbusFactory.sendParam(145, (array[n + 6] << 8 & 0xFF00) | (array[n + 7] & 0xFF));
                CanbusFactory.sendParam(146, (array[n + 8] << 8 & 0xFF00) | (array[n + 9] & 0xFF));
                CanbusFactory.sendParam(147, (array[n + 10] << 8 & 0xFF00) | (array[n + 11] & 0xFF));
                CanbusFactory.sendParam(148, (array[n + 12] << 8 & 0xFF00) | (array[n + 13] & 0xFF));
                CanbusFactory.sendParam(149, (array[n + 14] << 8 & 0xFF00) | (array[n + 15] & 0xFF));
                CanbusFactory.sendParam(150, (array[n + 16] << 8 & 0xFF00) | (array[n + 17] & 0xFF));
                CanbusFactory.sendParam(151, (array[n + 18] << 8 & 0xFF00) | (array[n + 19] & 0xFF));
                CanbusFactory.sendParam(152, (array[n + 20] << 8 & 0xFF00) | (array[n + 21] & 0xFF));
                CanbusFactory.sendParam(163, (array[n + 22] << 8 & 0xFF00) | (array[n + 23] & 0xFF));
                CanbusFactory.sendParam(164, (array[n + 24] << 8 & 0xFF00) | (array[n + 25] & 0xFF));
                CanbusFactory.sendParam(165, (array[n + 26] << 8 & 0xFF00) | (array[n + 27] & 0xFF));
                CanbusFactory.sendParam(166, (array[n + 28] << 8 & 0xFF00) | (array[n + 29] & 0xFF));
                CanbusFactory.sendParam(167, (array[n + 30] << 8 & 0xFF00) | (array[n + 31] & 0xFF));
                CanbusFactory.sendParam(168, (array[n + 32] << 8 & 0xFF00) | (array[n + 33] & 0xFF));
                CanbusFactory.sendParam(169, (array[n + 34] << 8 & 0xFF00) | (array[n + 35] & 0xFF));
                CanbusFactory.sendParam(170, (array[n + 36] << 8 & 0xFF00) | (array[n + 37] & 0xFF));
                CanbusFactory.sendParam(171, (array[n + 38] << 8 & 0xFF00) | (array[n + 39] & 0xFF));
                CanbusFactory.sendParam(172, (array[n + 40] << 8 & 0xFF00) | (array[n + 41] & 0xFF));
                break;
            }
            case 33: {
                // Same press/release scheme as type 17, using lampTable, lampIndex and byte n+3 as
                // the state. For example, code 2 with state 1 sends key 3 action 0; the next
                // zero-state frame sends key 3 action 1 and resets lampIndex to 255.
                this.lastState = (array[n + 2] & 0xFF);
                final int n5 = array[n + 3] & 0xFF;
                int n6;
                for (n6 = 0; n6 < this.lampTable.length && this.lastState != this.lampTable[n6][0]; ++n6) {}
                if (n6 < this.lampTable.length && this.lastState != 0) {
                    this.lampIndex = n6;
                }
                // Code 101 skips the key path. A state of exactly 1 opens an activity by name, and
                // any other state is ignored.
                if (this.lastState != 101) {
                    if (n5 != 0) {
                        if (n6 < this.lampTable.length) {
                            ControlHub.CanbusKeys.sendKey(this.lampTable[n6][1], 0);
                        }
                    }
                    else {
                        if (this.lampIndex < this.lampTable.length && this.lampIndex != 255) {
                            ControlHub.CanbusKeys.sendKey(this.lampTable[this.lampIndex][1], 1);
                        }
                        this.lampIndex = 255;
                    }
                }
                else if (n5 == 1) {
                    JumpPage.activityByIntentName("com.valdetra.carlink");
                }
                break;
            }
            case 34: {
                // Byte n+2 selects the counter (1 uses frontSteps; 2 or 3 use rearSteps), and byte
                // n+3 is its absolute count as a signed byte, -128..127. The difference from the
                // stored count is sent as that many action-0 key events and then one action-1
                // event: keys 7/8 for selector 1 up/down, 31/30 for the others. For example,
                // frontSteps 3 and count 5 send key 7 action 0 twice, then action 1 once, and
                // store 5.
                final byte n3 = array[n + 3];
                if (array[n + 2] == 1) {
                    if (this.frontSteps != n3) {
                        if (n3 > this.frontSteps) {
                            for (int i = 0; i < n3 - this.frontSteps; ++i) {
                                ControlHub.CanbusKeys.sendKey(7, 0);
                            }
                            ControlHub.CanbusKeys.sendKey(7, 1);
                        }
                        else if (n3 < this.frontSteps) {
                            for (int j = 0; j < this.frontSteps - n3; ++j) {
                                ControlHub.CanbusKeys.sendKey(8, 0);
                            }
                            ControlHub.CanbusKeys.sendKey(8, 1);
                        }
                        this.frontSteps = n3;
                    }
                }
                else if (array[n + 2] == 2 || array[n + 2] == 3) {
                    if (this.rearSteps != n3) {
                        if (n3 > this.rearSteps) {
                            for (int k = 0; k < n3 - this.rearSteps; ++k) {
                                ControlHub.CanbusKeys.sendKey(31, 0);
                            }
                            ControlHub.CanbusKeys.sendKey(31, 1);
                        }
                        else if (n3 < this.rearSteps) {
                            for (int l = 0; l < this.rearSteps - n3; ++l) {
                                ControlHub.CanbusKeys.sendKey(30, 0);
                            }
                            ControlHub.CanbusKeys.sendKey(30, 1);
                        }
                        this.rearSteps = n3;
                    }
                }
                break;
            }
            case 49: {
                // Only a change of bit 7 against lastAux triggers a key. The new level is stored
                // even when airPanelMode is 0, so a later switch of mode does not replay an old
                // change.
                final int n7 = array[n + 2] >> 7 & 0x1;
                final byte n11 = array[n + 7];
                if (this.lastAux != n7) {
                    if (this.settings.airPanelMode == 1) {
                        // When the named air activity is not on top, key 62 is sent as action 0
                        // then 1; otherwise key 6 is sent. The else-if reads the top activity a
                        // second time, so if it changed between the two reads, nothing is sent.
                        if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.air.Air_Activity_All_NewAdd_HP")) {
                            ControlHub.CanbusKeys.sendKey(62, 0);
                            ControlHub.CanbusKeys.sendKey(62, 1);
                        }
                        else if (CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.air.Air_Activity_All_NewAdd_HP")) {
                            ControlHub.CanbusKeys.sendKey(6, 0);
                            ControlHub.CanbusKeys.sendKey(6, 1);
                        }
                    }
                    this.lastAux = n7;
                }
                // Bits 6 and 4 are also kept in n12 and n13 because they gate temperature
                // parameters 27/28 and 40 below.
                final int n12 = array[n + 2] >> 6 & 0x1;
                CanbusFactory.sendParam(10, n12);
                final int n13 = array[n + 2] >> 4 & 0x1;
                CanbusFactory.sendParam(42, n13);
                final int n14 = array[n + 2] >> 3 & 0x1;
                CanbusFactory.sendParam(13, n14);
                final int n15 = array[n + 2] >> 2 & 0x1;
                CanbusFactory.sendParam(62, n15);
                final int n16 = array[n + 2] >> 0 & 0x3;
                CanbusFactory.sendParam(11, n16);
                CanbusFactory.sendParam(67, array[n + 3] >> 7 & 0x1);
                CanbusFactory.sendParam(12, array[n + 3] >> 4 & 0x1);
                CanbusFactory.sendParam(76, array[n + 3] >> 5 & 0x1);
                CanbusFactory.sendParam(36, array[n + 3] >> 3 & 0x1);
                CanbusFactory.sendParam(65, array[n + 4] >> 4 & 0x1);
                CanbusFactory.sendParam(43, array[n + 4] >> 7 & 0x1);
                int n17 = 0;
                int n18 = 0;
                int n19 = 0;
                int n20 = 0;
                // Byte n+6 is a code that sets up to three of four flags, sent as parameters 18,
                // 20, 19 and 49. Code 1 sets n19; 3, 5 and 6 set n17 and n18 singly or together;
                // 11..14 set n20 plus the same n17/n18 pattern. For example, 13 sends 18=1, 20=0,
                // 19=1, 49=0. Any other code clears all four.
                switch (array[n + 6]) {
                    case 1: {
                        n19 = 1;
                        break;
                    }
                    case 3: {
                        n17 = 1;
                        break;
                    }
                    case 5: {
                        n17 = 1;
                        n18 = 1;
                        break;
                    }
                    case 6: {
                        n18 = 1;
                        break;
                    }
                    case 11: {
                        n20 = 1;
                        break;
                    }
                    case 12: {
                        n20 = 1;
                        n17 = 1;
                        break;
                    }
                    case 13: {
                        n20 = 1;
                        n18 = 1;
                        break;
                    }
                    case 14: {
                        n20 = 1;
                        n17 = 1;
                        n18 = 1;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                CanbusFactory.sendParam(18, n20);
                CanbusFactory.sendParam(20, n17);
                CanbusFactory.sendParam(19, n18);
                CanbusFactory.sendParam(49, n19);
                // Byte n+7 is passed as a signed Java byte, so raw values of 128 and up arrive
                // negative.
                CanbusFactory.sendParam(21, n11);
                int n21 = array[n + 8] & 0xFF;
                // The system property swaps the source bytes of parameters 27 and 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    n21 = (array[n + 9] & 0xFF);
                }
                // 254 gives -2 and 255 gives -3. Otherwise the result is -1 when bit 6 of byte n+2
                // is 0, else the raw value times 5; for example, 44 gives 220.
                if (n21 != 254) {
                    if (n21 != 255) {
                        if (n12 == 0) {
                            CanbusFactory.sendParam(27, -1);
                        }
                        else {
                            CanbusFactory.sendParam(27, n21 * 5);
                        }
                    }
                    else {
                        CanbusFactory.sendParam(27, -3);
                    }
                }
                else {
                    CanbusFactory.sendParam(27, -2);
                }
                // Mirror of the block above for parameter 28.
                int n22 = array[n + 9] & 0xFF;
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    n22 = (array[n + 8] & 0xFF);
                }
                if (n22 != 254) {
                    if (n22 != 255) {
                        if (n12 == 0) {
                            CanbusFactory.sendParam(28, -1);
                        }
                        else {
                            CanbusFactory.sendParam(28, n22 * 5);
                        }
                    }
                    else {
                        CanbusFactory.sendParam(28, -3);
                    }
                }
                else {
                    CanbusFactory.sendParam(28, -2);
                }
                int n24;
                int n23;
                // Byte n+10 of 1 sets only parameter 47, 2 sets only 46, and 3 sets both; anything
                // else clears both.
                switch (array[n + 10] & 0xFF) {
                    case 3: {
                        n23 = 1;
                        n24 = 1;
                        break;
                    }
                    case 1: {
                        n23 = 1;
                        n24 = 0;
                        break;
                    }
                    case 2: {
                        n23 = 0;
                        n24 = 1;
                        break;
                    }
                    default: {
                        n23 = 0;
                        n24 = 0;
                        break;
                    }
                }
                CanbusFactory.sendParam(47, n23);
                CanbusFactory.sendParam(46, n24);
                CanbusFactory.sendParam(44, array[n + 11] & 0xFF);
                final int n25 = array[n + 12] & 0xFF;
                // Same encoding as parameters 27 and 28, but gated by bit 4 of byte n+2 (n13).
                if (n25 != 254) {
                    if (n25 != 255) {
                        if (n13 == 0) {
                            CanbusFactory.sendParam(40, -1);
                        }
                        else {
                            CanbusFactory.sendParam(40, n25 * 5);
                        }
                    }
                    else {
                        CanbusFactory.sendParam(40, -3);
                    }
                }
                else {
                    CanbusFactory.sendParam(40, -2);
                }
                final int n26 = array[n + 13] & 0xFF;
                // Outside temperature is value * 5 + 600; for example, 80 gives 1000. Raw 0 and
                // 255 are sent as 0.
                final int n27 = n26 * 5 + 600;
                if (n26 != 0 && n26 != 255) {
                    HandlerMain.tempOut(n27);
                }
                else {
                    HandlerMain.tempOut(0);
                }
                break;
            }
            case 50: {
                // Only byte n+15 is read: a 3-bit field from bits 7..5 and a 2-bit field from bits
                // 4..3.
                CanbusFactory.sendParam(103, array[n + 15] >> 5 & 0x7);
                CanbusFactory.sendParam(104, array[n + 15] >> 3 & 0x3);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Undoes onInit by removing the tick, queued tasks, notifications, any pending pollTask and
     * the receiver. The null check on receiver covers the two sources that never registered one;
     * the other removals still run for them.
     */
    @Override
    public void onRelease() {
        this.cache.removeTick();
        CanbusFactory.removeFromQueueJ(this.timeTask);
        CanbusFactory.removeFromQueueJ(TypeWC2_Data.mCarDisNormal);
        EventRadio.NE_RADIO_FREQ.removeNotify(TypeWC2_Data.mCarDisNormal);
        EventRadio.NE_RADIO_BAND.removeNotify(TypeWC2_Data.mCarDisNormal);
        EventMain.NE_ACC_ON.removeNotify(this.resumeTask);
        ControlHub.CanbusKeys.remove(this.pollTask);
        EventUtil.NE_GPS_ANGLE.removeNotify(this.directionTask);
        if (this.receiver != null) {
            App.getInstance().unregisterReceiver(this.receiver);
            this.receiver = null;
        }
    }
    
    /**
     * Writes the same bytes setDisplayMode(0) would, without changing displayMode or the cache;
     * several pollTask cases call it.
     */
    public final void sendAck() {
        ToolkitDev.writeMcu(227, 2, 173, 7, 0);
    }
    
    /**
     * Normalises an angle into 0..360 and returns the same eight sector codes as directionTask.
     * Values above 360 are taken modulo 360 (370 gives 10), and negatives wrap from 360 (-30 gives
     * 330, sector 6); 360 itself stays and gives 7. Because n is an int, no value lands on a .5
     * boundary: 22 gives 7 and 23 gives 8.
     */
    public final int toIconCode(int n) {
        if (n > 360) {
            n %= 360;
        }
        if (n < 0) {
            n = 360 - Math.abs(n % 360);
        }
        if ((n <= 22.5 && n >= 0) || (n >= 337.5 && n <= 360)) {
            return 7;
        }
        if (n > 22.5 && n < 67.5) {
            return 8;
        }
        if (n >= 67.5 && n <= 112.5) {
            return 1;
        }
        if (n > 112.5 && n < 157.5) {
            return 2;
        }
        if (n >= 157.5 && n <= 202.5) {
            return 3;
        }
        if (n > 202.5 && n < 247.5) {
            return 4;
        }
        if (n >= 247.5 && n <= 292.5) {
            return 5;
        }
        if (n > 292.5 && n < 337.5) {
            return 6;
        }
        return 15;
    }
    
    /**
     * Each image setter follows one pattern: store the static mirror, write the value to the MCU
     * with its selector byte, publish its parameter from 106 to 112, and persist only when the
     * cache holds a different value. Unlike setPanorama, no range check is applied. Contrast uses
     * selector 2, parameter 107 and cache key 6 with default 16.
     */
    public final void setContrast(final int contrastLevel) {
        CAR_0443_WC_Xiandai_All.contrastLevel = contrastLevel;
        ToolkitDev.writeMcu(227, 2, 173, 2, CAR_0443_WC_Xiandai_All.contrastLevel);
        CanbusFactory.sendParam(107, CAR_0443_WC_Xiandai_All.contrastLevel);
        if (this.cache.get(6, 16) != CAR_0443_WC_Xiandai_All.contrastLevel) {
            this.cache.putDelay(6, CAR_0443_WC_Xiandai_All.contrastLevel);
        }
    }
    
    /**
     * Stores into sharpnessLevel with selector 4, parameter 109 and cache key 2 (default 16); cmd
     * selector 4 and pollTask call it.
     */
    public final void setSaturation(final int sharpnessLevel) {
        CAR_0443_WC_Xiandai_All.sharpnessLevel = sharpnessLevel;
        ToolkitDev.writeMcu(227, 2, 173, 4, CAR_0443_WC_Xiandai_All.sharpnessLevel);
        CanbusFactory.sendParam(109, CAR_0443_WC_Xiandai_All.sharpnessLevel);
        if (this.cache.get(2, 16) != CAR_0443_WC_Xiandai_All.sharpnessLevel) {
            this.cache.putDelay(2, CAR_0443_WC_Xiandai_All.sharpnessLevel);
        }
    }
    
    /**
     * Selector 3, parameter 108, cache key 5 with default 16.
     */
    public final void setHue(final int hueLevel) {
        CAR_0443_WC_Xiandai_All.hueLevel = hueLevel;
        ToolkitDev.writeMcu(227, 2, 173, 3, CAR_0443_WC_Xiandai_All.hueLevel);
        CanbusFactory.sendParam(108, CAR_0443_WC_Xiandai_All.hueLevel);
        if (this.cache.get(5, 16) != CAR_0443_WC_Xiandai_All.hueLevel) {
            this.cache.putDelay(5, CAR_0443_WC_Xiandai_All.hueLevel);
        }
    }
    
    /**
     * Stores into saturationLevel with selector 5, parameter 110 and cache key 3 (default 16); cmd
     * selector 5 and pollTask call it.
     */
    public final void setSharpness(final int saturationLevel) {
        CAR_0443_WC_Xiandai_All.saturationLevel = saturationLevel;
        ToolkitDev.writeMcu(227, 2, 173, 5, CAR_0443_WC_Xiandai_All.saturationLevel);
        CanbusFactory.sendParam(110, CAR_0443_WC_Xiandai_All.saturationLevel);
        if (this.cache.get(3, 16) != CAR_0443_WC_Xiandai_All.saturationLevel) {
            this.cache.putDelay(3, CAR_0443_WC_Xiandai_All.saturationLevel);
        }
    }
    
    /**
     * Selector 7, parameter 112, cache key 8 with default 0; with value 0 the MCU bytes equal
     * those of sendAck.
     */
    public final void setDisplayMode(final int displayMode) {
        CAR_0443_WC_Xiandai_All.displayMode = displayMode;
        ToolkitDev.writeMcu(227, 2, 173, 7, CAR_0443_WC_Xiandai_All.displayMode);
        CanbusFactory.sendParam(112, CAR_0443_WC_Xiandai_All.displayMode);
        if (this.cache.get(8, 0) != CAR_0443_WC_Xiandai_All.displayMode) {
            this.cache.putDelay(8, CAR_0443_WC_Xiandai_All.displayMode);
        }
    }
    
    /**
     * Selector 6, parameter 111, cache key 4 with default 16.
     */
    public final void setGamma(final int gammaLevel) {
        CAR_0443_WC_Xiandai_All.gammaLevel = gammaLevel;
        ToolkitDev.writeMcu(227, 2, 173, 6, CAR_0443_WC_Xiandai_All.gammaLevel);
        CanbusFactory.sendParam(111, CAR_0443_WC_Xiandai_All.gammaLevel);
        if (this.cache.get(4, 16) != CAR_0443_WC_Xiandai_All.gammaLevel) {
            this.cache.putDelay(4, CAR_0443_WC_Xiandai_All.gammaLevel);
        }
    }
    
    /**
     * Selector 1, parameter 106, cache key 7 with default 10, the only level whose default is not
     * 16.
     */
    public final void setBrightness(final int brightnessLevel) {
        CAR_0443_WC_Xiandai_All.brightnessLevel = brightnessLevel;
        ToolkitDev.writeMcu(227, 2, 173, 1, CAR_0443_WC_Xiandai_All.brightnessLevel);
        CanbusFactory.sendParam(106, CAR_0443_WC_Xiandai_All.brightnessLevel);
        if (this.cache.get(7, 10) != CAR_0443_WC_Xiandai_All.brightnessLevel) {
            this.cache.putDelay(7, CAR_0443_WC_Xiandai_All.brightnessLevel);
        }
    }
    
    /**
     * Sends the guidance frame from the latest broadcast fields, with the navigation's own
     * CAR_DIRECTION mapped through toIconCode into the direction slot. It sends nothing when
     * navIcon is outside ICON_MAP, or when guidance is off and carDirection is 0.
     */
    public final void sendNaviInfo() {
        if (this.navIcon < 0 || this.navIcon >= CAR_0443_WC_Xiandai_All.ICON_MAP.length) {
            return;
        }
        if (this.navActive == 0 && this.carDirection == 0) {
            return;
        }
        // Same encoding as directionTask. For example, routeRemainDis 12000 becomes 120000, sent
        // as bytes 0, 1, 212, 192.
        final int n = this.segRemainDis * 10;
        final int n2 = this.routeRemainDis * 10;
        ToolkitDev.writeMcu(new int[] { 227, 19, 228, (byte)(this.routeActive << 7), (byte)(this.navActive << 7), n >> 24 & 0xFF, n >> 16 & 0xFF, n >> 8 & 0xFF, n & 0xFF, this.routeProgress, n2 >> 24 & 0xFF, n2 >> 16 & 0xFF, n2 >> 8 & 0xFF, n2 & 0xFF, this.toIconCode(this.carDirection), this.routeRemainTime / 3600, this.routeRemainTime % 3600 / 60, this.routeRemainTime / 3600, this.routeRemainTime % 3600 / 60, CAR_0443_WC_Xiandai_All.ICON_MAP[this.navIcon], 0, 0 });
    }
    
    /**
     * Immediately pushes the current value of the requested slot to the callback. Slot numbers
     * outside 0..179 are ignored, and n2 is not used.
     */
    @Override
    public void register(final IModuleCallback request, final int n, final int n2) {
        if (n >= 0 && n < 180) {
            ModuleCallbackList.update(request, n, CanBusState.slotValues[n]);
        }
    }
    
    /**
     * Always returns null; this handler answers no queries.
     */
    @Override
    public ModuleObject get(final int n, final int[] array, final float[] array2, final String[] array3) {
        return null;
    }
    
    static {
        // ICON_MAP holds 21 entries, so navIcon values 0..20 can be sent. The image defaults match
        // the cache read defaults (brightness 10, the other levels 16, display mode and panorama
        // 0), so the mirrors agree with the cache before any setter runs.
        CAR_0443_WC_Xiandai_All.ICON_MAP = new int[] { 0, 0, 7, 3, 8, 2, 6, 4, 6, 1, 9, 10, 12, 9, 9, 14, 9, 11, 13, 5, 1 };
        CAR_0443_WC_Xiandai_All.panoramaMode = 0;
        CAR_0443_WC_Xiandai_All.brightnessLevel = 10;
        CAR_0443_WC_Xiandai_All.contrastLevel = 16;
        CAR_0443_WC_Xiandai_All.hueLevel = 16;
        CAR_0443_WC_Xiandai_All.saturationLevel = 16;
        CAR_0443_WC_Xiandai_All.sharpnessLevel = 16;
        CAR_0443_WC_Xiandai_All.gammaLevel = 16;
        CAR_0443_WC_Xiandai_All.displayMode = 0;
    }
    
    /**
     * Updates the navigation fields from the broadcast extras. If anything that goes into the
     * frame changed, it sends the frame and restarts the 20 s resetTask timer.
     */
    public class NaviReceiver extends BroadcastReceiver
    {
        public NaviReceiver() {}

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final Bundle extras = intent.getExtras();
            // Other actions and intents without extras are ignored. Any exception while reading
            // extras is printed and the broadcast is dropped.
            if ("AUTONAVI_STANDARD_BROADCAST_SEND".equals(action) && extras != null) {
                try {
                    boolean b = false;
                    // KEY_TYPE 10019 carries a state. States 8 and 10 turn guidance on. States 2,
                    // 9, 11, 12 and 39 keep the route flag but turn guidance off, and with ACC on
                    // they run directionTask after 1 s so the GPS-heading frame takes over.
                    if (extras.getInt("KEY_TYPE") == 10019) {
                        switch (extras.getInt("EXTRA_STATE")) {
                            case 8:
                            case 10: {
                                CAR_0443_WC_Xiandai_All.this.routeActive = 1;
                                CAR_0443_WC_Xiandai_All.this.navActive = 1;
                                b = true;
                                break;
                            }
                            case 2:
                            case 9:
                            case 11:
                            case 12:
                            case 39: {
                                CAR_0443_WC_Xiandai_All.this.routeActive = 1;
                                CAR_0443_WC_Xiandai_All.this.navActive = 0;
                                if (DataMain.sAccOn == 1) {
                                    // 255 matches no sector, so directionTask sends even if the
                                    // heading has not changed.
                                    CAR_0443_WC_Xiandai_All.this.alphaLevel = 255;
                                    HandlerHelper.postDelayed(HandlerRemove.getInstance(), CAR_0443_WC_Xiandai_All.this.directionTask, 1000L);
                                }
                                b = true;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    // KEY_TYPE 10001 carries guidance data, and each field marks a change only
                    // when it differs from the stored value. Bundle.getInt returns 0 for a missing
                    // key, so a broadcast lacking a field resets that field to 0.
                    if (extras.getInt("KEY_TYPE") == 10001) {
                        // A null road name leaves the stored one, and a road-name change never
                        // sets b.
                        if (!CAR_0443_WC_Xiandai_All.this.roadName.equals(extras.getString("CUR_ROAD_NAME")) && extras.getString("CUR_ROAD_NAME") != null) {
                            CAR_0443_WC_Xiandai_All.this.roadName = extras.getString("CUR_ROAD_NAME");
                        }
                        if (CAR_0443_WC_Xiandai_All.this.segRemainDis != extras.getInt("SEG_REMAIN_DIS")) {
                            CAR_0443_WC_Xiandai_All.this.segRemainDis = extras.getInt("SEG_REMAIN_DIS");
                            b = true;
                        }
                        if (CAR_0443_WC_Xiandai_All.this.routeRemainDis != extras.getInt("ROUTE_REMAIN_DIS")) {
                            CAR_0443_WC_Xiandai_All.this.routeRemainDis = extras.getInt("ROUTE_REMAIN_DIS");
                            // A remaining distance above 100 with ACC on turns guidance back on
                            // after resetTask cleared it.
                            if (CAR_0443_WC_Xiandai_All.this.routeActive == 0 && CAR_0443_WC_Xiandai_All.this.routeRemainDis > 100 && DataMain.sAccOn == 1) {
                                CAR_0443_WC_Xiandai_All.this.routeActive = 1;
                                CAR_0443_WC_Xiandai_All.this.navActive = 1;
                            }
                            if (extras.getInt("ROUTE_ALL_DIS") != 0) {
                                // Progress is a percentage of the whole route, truncated to an
                                // integer; for example, total 5000 and remaining 1250 give 75. A
                                // total of 0 skips the division and keeps the previous value.
                                CAR_0443_WC_Xiandai_All.this.routeProgress = (extras.getInt("ROUTE_ALL_DIS") - extras.getInt("ROUTE_REMAIN_DIS")) * 100 / extras.getInt("ROUTE_ALL_DIS");
                            }
                            b = true;
                        }
                        if (CAR_0443_WC_Xiandai_All.this.carDirection != extras.getInt("CAR_DIRECTION")) {
                            CAR_0443_WC_Xiandai_All.this.carDirection = extras.getInt("CAR_DIRECTION");
                            b = true;
                        }
                        if (CAR_0443_WC_Xiandai_All.this.routeRemainTime != extras.getInt("ROUTE_REMAIN_TIME")) {
                            CAR_0443_WC_Xiandai_All.this.routeRemainTime = extras.getInt("ROUTE_REMAIN_TIME");
                            b = true;
                        }
                        if (CAR_0443_WC_Xiandai_All.this.navIcon != extras.getInt("ICON")) {
                            CAR_0443_WC_Xiandai_All.this.navIcon = extras.getInt("ICON");
                            b = true;
                            // Any icon of 2 or more switches both flags on.
                            if (CAR_0443_WC_Xiandai_All.this.navIcon >= 2) {
                                CAR_0443_WC_Xiandai_All.this.routeActive = 1;
                                CAR_0443_WC_Xiandai_All.this.navActive = 1;
                            }
                        }
                    }
                    // Changes from both key types lead to one send. The reset timer is cancelled
                    // and reposted, so it fires only 20 s after the last change.
                    if (b) {
                        CAR_0443_WC_Xiandai_All.this.sendNaviInfo();
                        HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), CAR_0443_WC_Xiandai_All.this.resetTask);
                        HandlerHelper.postDelayed(HandlerRemove.getInstance(), CAR_0443_WC_Xiandai_All.this.resetTask, 20000L);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
